/*
 * Keeps tax items in insertion order and, by linear search on code and rate, returns the matching
 * item or creates, adds and returns a new one, so get never gives null.
 */
package org.brarilio.tools.commons.einvoice;

import java.util.ArrayList;

public class TaxItems {

    private ArrayList<TaxItem> taxItems = new ArrayList<>();

    public TaxItem get(TaxCodeRate taxCodeRate) {
        for (TaxItem ti : taxItems) {
            if (ti.getTaxCodeRate().equals(taxCodeRate)) {
                return ti;
            }
        }
        TaxItem ti = new TaxItem(taxCodeRate);
        taxItems.add(ti);
        return ti;
    }

    public TaxItem[] getTaxItems() {
        return taxItems.toArray(new TaxItem[0]);
    }

}
