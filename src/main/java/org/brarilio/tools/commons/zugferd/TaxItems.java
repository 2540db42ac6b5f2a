package org.brarilio.tools.commons.zugferd;

import java.util.ArrayList;

/**
 * Used to manage information about different tax rates and the net/gross/total sum of all items with the same tax rate.
 */
public class TaxItems {

    /**
     * Detailed information about the different items tax rates
     */
    private ArrayList<TaxItem> taxItems = new ArrayList<>();


    /**
     * Creates an new instance.
     */
    public TaxItems() {
    }


    /**
     * Gets the tax item for the given tax code and rate, creates a new entry if it does not exist.
     *
     * @param taxCodeRate the tax code/rate
     * @return the existing or new tax item
     */
    public TaxItem get(TaxCodeRate taxCodeRate) {
        // The search is linear, so each distinct code/rate pair yields exactly one entry, in
        // first-use order.
        for (TaxItem ti : taxItems) {
            if (ti.getTaxCodeRate().equals(taxCodeRate)) {
                return ti;
            }
        }
        // An unknown pair is added as a new zero-amount entry, so calling get alone changes the
        // list.
        TaxItem ti = new TaxItem(taxCodeRate);
        taxItems.add(ti);
        return ti;
    }


    /**
     * Gets the list of tax items.
     *
     * @return an array of tax items (not null)
     */
    public TaxItem[] getTaxItems() {
        // A copy is returned; changing the array does not change the maintained list.
        return taxItems.toArray(new TaxItem[0]);
    }
}
