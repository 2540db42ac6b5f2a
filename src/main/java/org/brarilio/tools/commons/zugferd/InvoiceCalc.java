/*
 * Derives invoice totals from an Invoice's line items, document-level allowances and charges, and
 * its prepaid and rounding amounts. Line net amounts come from LineCalc, and percent-based
 * allowances and charges use the line total as their fallback basis. getTaxAmounts groups amounts
 * per TaxCodeRate, and the grand, tax and due totals build on those groups. Nothing is cached, so
 * every call reads the invoice's current state.
 */
package org.brarilio.tools.commons.zugferd;

import java.util.HashMap;

public class InvoiceCalc {
	
	protected Invoice invoice;
	
	public InvoiceCalc(Invoice invoice) {
		this.invoice = invoice;
	}

	/**
	 * Returns the Total prepaid amount (BT-113)
	 */
	protected BigDec getPrepaidTotal() {
		// A missing prepaid or rounding amount counts as zero, so getDueTotal can always combine
		// both.
		if (invoice.getTotalPrepaidAmount() == null)
			return BigDec.V0;
		else
			return invoice.getTotalPrepaidAmount();
	}
	
	/**
	 * Returns the sum of rounding amount (BT-114)
	 */
	protected BigDec getRoundingTotal() {
		if (invoice.getTotalRoundingAmount() == null)
			return BigDec.V0;
		else
			return invoice.getTotalRoundingAmount();
	}
	
	public BigDec getLineTotal() {
		BigDec total = BigDec.V0;
		for (LineItem lineItem : this.invoice.getItems()) {
			LineCalc lc = new LineCalc(lineItem);
			total = total.add(lc.getNetAmount());
		}
		return total;
	}
	
	public BigDec getChargeTotal(TaxCodeRate taxCodeRate) {
		BigDec sum = BigDec.V0;
		for (Charge charge : this.invoice.getCharges()) {
			// A null filter matches every charge; otherwise the rate is matched with
			// TaxCodeRate.equals. The line total is recomputed for each matching charge and serves
			// as the basis when the charge cannot derive its net amount itself.
			if (taxCodeRate == null || taxCodeRate.equals(charge.getTaxCodeRate()))
				sum = sum.add(charge.getNetAmount(this.getLineTotal()));
		}
		return sum;
	}
	
	public BigDec getChargeTotal() {
		return this.getChargeTotal(null);
	}

	public BigDec getAllowanceTotal(TaxCodeRate taxCodeRate) {
		BigDec sum = BigDec.V0;
		for (Allowance allowance : this.invoice.getAllowances()) {
			if (taxCodeRate == null || taxCodeRate.equals(allowance.getTaxCodeRate()))
				sum = sum.add(allowance.getNetAmount(this.getLineTotal()));
		}
		return sum;
	}
	
	public BigDec getAllowanceTotal() {
		return this.getAllowanceTotal(null);
	}
	
	public BigDec getTaxBasisTotal() {
		BigDec total = this.getLineTotal();
		total = total.add(this.getChargeTotal());
		// Example: a line total of 100, charges of 10 and allowances of 5 give a tax basis of 105.
		total = total.subtract(this.getAllowanceTotal());
		return total;
	}

	/**
	 * Calculates and returns the grand total.
	 */
	public BigDec getGrandTotal() {
		BigDec total = this.getTaxBasisTotal();
		
		// Each group's tax comes from calcTaxAmount, so the grand total is the tax basis plus the
		// sum over all TaxCodeRate groups.
		HashMap<TaxCodeRate, TaxItem> taxAmounts = this.getTaxAmounts();
		for (TaxCodeRate taxCodeRate : taxAmounts.keySet()) {
			TaxItem taxItem = taxAmounts.get(taxCodeRate);
			total = total.add(taxItem.calcTaxAmount());
		}
		
		return total;
	}
	
	/**
	 * Calculates and returns the due amount to be paid.
	 */
	public BigDec getDueTotal() {
		// Example: a grand total of 119, a prepaid amount of 20 and a rounding amount of 0.01 give
		// 99.01 due.
		return this.getGrandTotal().subtract(this.getPrepaidTotal()).add(this.getRoundingTotal());
	}
	
	public BigDec getTaxTotal() {
		// Recomputes both totals, so the result equals the sum of calcTaxAmount over all groups.
		return this.getGrandTotal().subtract(this.getTaxBasisTotal());
	}
	
	/**
	 * Calculates the total due tax amounts, with respect to allowances and charges.
	 * @return Sums of tax amounts for every TaxCodeRate
	 */
	public HashMap<TaxCodeRate,TaxItem> getTaxAmounts() {
		HashMap<TaxCodeRate,TaxItem> hm = new HashMap<TaxCodeRate,TaxItem>();

		// Add up for every item
		for (LineItem item : this.invoice.getItems()) {
			// Items are grouped by their product's TaxCodeRate, and a group is created the first
			// time a rate appears.
			TaxCodeRate taxCodeRate = item.getProduct().getTaxCodeRate();
			LineCalc lc = new LineCalc(item);
			
			TaxItem currItem = hm.get(taxCodeRate);
			if (currItem == null) {
				currItem = new TaxItem(taxCodeRate);
				hm.put(taxCodeRate,currItem);
			}
			
			currItem.addNetAmount(lc.getNetAmount());
			currItem.addTaxAmount(lc.getTaxAmount());
			currItem.addGrossAmount(lc.getGrossAmount());
		}
		
		// Computed once here and passed as the fallback basis for percent-based allowances and
		// charges.
		BigDec lineTotal = this.getLineTotal();
		
		// Handle allowances
		for (Allowance allowance : this.invoice.getAllowances()) {
			// Allowances and charges can open groups for rates that no line item uses. Allowance
			// amounts are subtracted and charge amounts added, and these calls throw
			// RuntimeException when an entry lacks the data to derive its amounts.
			TaxCodeRate taxCodeRate = allowance.getTaxCodeRate();
			TaxItem currItem = hm.get(taxCodeRate);
			if (currItem == null) {
				currItem = new TaxItem(taxCodeRate);
				hm.put(taxCodeRate,currItem);
			}
			currItem.subtractNetAmount(allowance.getNetAmount(lineTotal));
			currItem.subtractTaxAmount(allowance.getTaxAmount(lineTotal));
			currItem.subtractGrossAmount(allowance.getGrossAmount(lineTotal));
		}
		
		// Handle charges
		for (Charge charge : this.invoice.getCharges()) {
			TaxCodeRate taxCodeRate = charge.getTaxCodeRate();
			TaxItem currItem = hm.get(taxCodeRate);
			if (currItem == null) {
				currItem = new TaxItem(taxCodeRate);
				hm.put(taxCodeRate,currItem);
			}
			currItem.addNetAmount(charge.getNetAmount(lineTotal));
			currItem.addTaxAmount(charge.getTaxAmount(lineTotal));
			currItem.addGrossAmount(charge.getGrossAmount(lineTotal));
		}
		
		return hm;
	}

}
