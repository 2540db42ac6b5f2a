/*
 * Collects one TaxItem per distinct tax code and rate, keyed by TaxCodeRate value equality.
 * Putting an item whose code and rate match an existing one replaces that item rather than adding
 * the amounts; the array getters return fresh arrays in no fixed order.
 */
package org.brarilio.tools.commons.einvoice;

import java.util.HashMap;
import java.util.Map;

public class TaxBreakdown {

    private Map<TaxCodeRate, TaxItem> items = new HashMap<>();

    public void put(TaxItem item) {
        items.put(item.getTaxCodeRate(), item);
    }

    public TaxItem get(TaxCodeRate key) {
        return items.get(key);
    }

    public TaxCodeRate[] getTaxCodeRates() {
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
            if (taxItem.hasExemptionReason()) {
                ++numExceptionReasons;
            }
        }
        return numExceptionReasons;
    }
}
