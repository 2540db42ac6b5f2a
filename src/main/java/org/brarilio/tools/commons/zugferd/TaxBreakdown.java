/*
 * Keeps one tax item per tax code and rate, keyed by TaxCodeRate, and counts the items that carry
 * a non-blank exemption reason.
 */
package org.brarilio.tools.commons.zugferd;

import java.util.HashMap;
import java.util.Map;

/**
 * List of all tax rates items with their totals.
 */
public class TaxBreakdown {
    private Map<TaxCodeRate, TaxItem> items = new HashMap<>();


    public void put(TaxItem item) {
        // A later item with an equal code and rate replaces the earlier one rather than adding to
        // it.
        items.put(item.getTaxCodeRate(), item);
    }

    public TaxItem get(TaxCodeRate taxCodeRate) {
        return items.get(taxCodeRate);
    }

    public TaxCodeRate[] getEntries() {
        // The order follows the HashMap and is not defined.
        return items.keySet().toArray(new TaxCodeRate[0]);
    }

    public TaxItem[] getTaxItems() {
        return items.values().toArray(new TaxItem[0]);
    }

    public int size() {
        return items.size();
    }

    public int numWithExemptionReason() {
        int numExceptionReasons = 0;
        for (TaxItem taxItem : getTaxItems()) {
            String exceptionReason = taxItem.getExemptionReason();
            if (exceptionReason != null && !exceptionReason.isBlank()) {
                numExceptionReasons++;
            }
        }
        return numExceptionReasons;
    }

}
