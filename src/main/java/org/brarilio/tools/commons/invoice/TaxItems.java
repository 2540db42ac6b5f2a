package org.brarilio.tools.commons.invoice;

import java.util.ArrayList;

/**
 * Keeps insertion order and does a linear search, unlike the hash-based TaxBreakdown.
 */
public class TaxItems {

	private ArrayList<TaxItem> taxItems = new ArrayList<TaxItem>();

	/**
	 * Return the tax item with specified code and tax rate. If no tax item exists, it will be created
	 * 
	 * @param taxCodeRate
	 *            Tax code and tax rate
	 * @return Tax item
	 */
	public TaxItem get(TaxCodeRate taxCodeRate) {
		// Matches by code and rate equality, so items with rates 19 and 19.0 share one entry.
		for (TaxItem ti : taxItems) {
			if (ti.getTaxCodeRate().equals(taxCodeRate)) {
				return ti;
			}
		}
		TaxItem ti = new TaxItem(taxCodeRate);
		taxItems.add(ti);
		return ti;
	}

	/**
	 * Return array of tax items
	 * 
	 * @return Array of tax items
	 */
	public TaxItem[] getTaxItems() {
		return taxItems.toArray(new TaxItem[0]);
	}
}
