/*
 * Keeps one TaxItem per tax code and rate, keyed by the item's TaxCodeRate, so lookups depend on
 * that class's equals and hashCode.
 */
package org.brarilio.tools.commons.invoice;

import java.util.HashMap;
import java.util.Map;

public class TaxBreakdown {

	private Map<TaxCodeRate, TaxItem> items = new HashMap<TaxCodeRate, TaxItem>();

	/**
	 * An item whose code and rate match an existing key replaces that entry instead of adding to
	 * its amounts.
	 */
	public void put(TaxItem item) {
		items.put(item.getTaxCodeRate(), item);
	}

	public TaxItem get(TaxCodeRate key) {
		return items.get(key);
	}

	/**
	 * The order of keys here and of items in getTaxItems follows the HashMap and is unspecified.
	 */
	public TaxCodeRate[] getEntries() {
		return items.keySet().toArray(new TaxCodeRate[0]);
	}

	public TaxItem[] getTaxItems() {
		return items.values().toArray(new TaxItem[0]);
	}

	public int size() {
		return items.size();
	}

	/**
	 * Returns number of tax items with exemption reason defined
	 * 
	 * @return Number of items
	 */
	public int numWithExemptionReason() {
		// Blank reasons such as "  " are not counted.
		int numExceptionReasons = 0;
		for (TaxItem taxItem : getTaxItems()) {
			String exceptionReason = taxItem.getExemptionReason();
			if (exceptionReason != null && !exceptionReason.isBlank()) numExceptionReasons++;
		}
		return numExceptionReasons;
	}
}
