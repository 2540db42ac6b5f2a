package org.brarilio.tools.commons.einvoice;

import java.util.ArrayList;
import java.util.Date;

/**
 * Payment received ahead of the final invoice. Holds the gross paid amount and an optional
 * breakdown into tax items, one per tax rate.
 */
public class AdvancePayment {

	private BigDec paidAmount;
	private Date receivedDate;
	private DocumentReference invoiceReference;
	private ArrayList<TaxItem> taxes = new ArrayList<>();

	public BigDec getPaidAmount() {
		return paidAmount;
	}

	public void setPaidAmount(BigDec paidAmount) {
		this.paidAmount = paidAmount;
	}

	public Date getReceivedDate() {
		return receivedDate;
	}

	public void setReceivedDate(Date receivedDate) {
		this.receivedDate = receivedDate;
	}

	public DocumentReference getInvoiceReference() {
		return invoiceReference;
	}

	public void setInvoiceReference(DocumentReference invoiceReference) {
		this.invoiceReference = invoiceReference;
	}

	public String getInvoiceId() {
		return invoiceReference == null ? null : invoiceReference.getId();
	}

	public Date getInvoiceIssueDate() {
		return invoiceReference == null ? null :invoiceReference.getIssueDate();
	}

	/**
	 * The list is copied into a new array, so changes to the returned array do not reach this
	 * payment.
	 */
	public TaxItem[] getTaxes() {
		return taxes.toArray(new TaxItem[taxes.size()]);
	}

	public boolean hasTaxes() {
		return taxes.size() > 0;
	}

	/**
	 * Null is ignored, so the list never holds null items.
	 */
	public void addTax(TaxItem tax) {
		if (tax != null) {
			taxes.add(tax);
		}
	}

	/**
	 * Fills in the missing net, tax and gross amounts of each item, then derives paidAmount if it
	 * is unset.
	 */
	public void calculateAmounts() {
		// If there is a single tax item without an amount, we
		// can use the overall gross amount (paidAmount) to calculate
		// the net and tax amounts for this item. if there are multiple
		// tax items, there is no way to decide how much of the
		// gross amount applies to the single items.
		boolean single = taxes.size() == 1;
		for (TaxItem t : taxes) {
			BigDec rate = t.getTaxRate() == null ? BigDec.ZERO : t.getTaxRate();
			if (t.getNetAmount() != null) {
				// net amount given, calculate missing tax and gross amounts
				if (t.getTaxAmount() == null) {
					t.setTaxAmount(t.getNetAmount().percentVal(rate).roundAmount());
				}
				if (t.getGrossAmount() == null) {
					t.setGrossAmount(t.getNetAmount().add(t.getTaxAmount()).roundAmount());
				}
			} else if (t.getGrossAmount() != null || (single && paidAmount != null)) {
				// gross amount given or (for single tax item) gross amount / paid amount given
				// --> calculate missing tax and net amounts
				BigDec gross = t.getGrossAmount() != null ? t.getGrossAmount() : paidAmount;
				if (t.getTaxAmount() == null) {
					// Takes the tax back out of the gross amount. Example: gross 119, rate 19
					// gives 119*19/119 = 19.00 tax and 100.00 net.
					t.setTaxAmount(gross.multiply(rate).divide(BigDec.V100.add(rate)).roundAmount());
				}
				t.setNetAmount(gross.subtract(t.getTaxAmount()).roundAmount());
				t.setGrossAmount(gross);
			} else if (t.getTaxAmount() != null) {
				// only tax amount given, calculate net amount
				t.setNetAmount(rate.isZero() ? BigDec.ZERO : t.getTaxAmount().multiply(BigDec.V100).divide(rate).roundAmount());
				t.setGrossAmount(t.getNetAmount().add(t.getTaxAmount()).roundAmount());
			} else {
				// nothing given --> use zero amounts
				t.setZeroAmounts();
			}
		}
		// This must stay after the loop so that gross amounts derived there are included in the
		// sum.
		if (paidAmount == null) {
			BigDec sum = BigDec.V0;
			for (TaxItem t : taxes) {
				sum = sum.add(t.getGrossAmount());
			}
			paidAmount = sum.roundAmount();
		}
	}

	/**
	 * Items without a net amount are skipped. An empty list gives 0.00.
	 */
	public BigDec getNetAmount() {
		BigDec sum = BigDec.V0;
		for (TaxItem t : taxes)
			if (t.getNetAmount() != null)
				sum = sum.add(t.getNetAmount());
		return sum.roundAmount();
	}

	public BigDec getTaxAmount() {
		BigDec sum = BigDec.V0;
		for (TaxItem t : taxes)
			if (t.getTaxAmount() != null)
				sum = sum.add(t.getTaxAmount());
		return sum.roundAmount();
	}

}
