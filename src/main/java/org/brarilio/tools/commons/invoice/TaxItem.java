/*
 * Accumulates net, tax and gross amounts for one tax code and rate, with an optional exemption
 * reason, reason code and due date. The add and subtract methods sum into the amounts, and
 * calculateAmounts fills in missing tax and gross values. getTaxCodeRate rebuilds the key from the
 * current code and rate, which is how TaxBreakdown and TaxItems find the item.
 */
package org.brarilio.tools.commons.invoice;

import java.util.Date;

public class TaxItem {

	private String taxCode;
    private BigDec taxRate;
	private BigDec netAmount;
	private BigDec taxAmount;
	private BigDec grossAmount;
	private String exemptionReason;
	private String exemptionReasonCode;
	private Date dueDate;
	
	public TaxItem() {
	}

	public TaxItem(TaxCodeRate taxCodeRate) {
		this(taxCodeRate.getCode(), taxCodeRate.getRate());
	}

	/**
	 * Goes through the setter, so a null code becomes "S"; only the no-argument constructor can
	 * leave the code null.
	 */
	public TaxItem(String taxCode, BigDec taxRate) {
		this.setTaxCode(taxCode);
		this.setTaxRate(taxRate);
	}

	public BigDec getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(BigDec taxRate) {
		this.taxRate = taxRate;
	}

	public void setTaxRate(double taxRate) {
		setTaxRate(new BigDec(taxRate));
	}

	public BigDec getNetAmount() {
		return netAmount;
	}

	public void setNetAmount(BigDec netAmount) {
		this.netAmount = netAmount;
	}

	public void setNetAmount(double netAmount) {
		setNetAmount(new BigDec(netAmount));
	}

	public BigDec getTaxAmount() {
		return taxAmount;
	}

	public void setTaxAmount(BigDec taxAmount) {
		this.taxAmount = taxAmount;
	}

	public void setTaxAmount(double taxAmount) {
		setTaxAmount(new BigDec(taxAmount));
	}

	public BigDec getGrossAmount() {
		return grossAmount;
	}

	public void setGrossAmount(BigDec grossAmount) {
		this.grossAmount = grossAmount;
	}

	public String getTaxCode() {
		return taxCode;
	}

	public void setTaxCode(String taxCode) {
		if (taxCode == null) {
			taxCode = TaxCategoryCodes.STANDARD_RATE;
		}
		this.taxCode = taxCode;
	}
	
	public String getExemptionReason() {
		return exemptionReason;
	}

	public String getExemptionReason(String defaultReason) {
		return exemptionReason == null || exemptionReason.isBlank() ? defaultReason : exemptionReason;
	}

	public void setExemptionReason(String exemptionReason) {
		this.exemptionReason = exemptionReason;
	}

	public String getExemptionReasonCode() {
		return exemptionReasonCode;
	}

	public void setExemptionReasonCode(String exemptionReasonCode) {
		this.exemptionReasonCode = exemptionReasonCode;
	}

	public TaxCodeRate getTaxCodeRate() {
		return new TaxCodeRate(this.taxCode, this.taxRate);
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date taxDueDate) {
		this.dueDate = taxDueDate;
	}
	
	public void addNetAmount(BigDec amount) {
		// A null argument is ignored, and a null total is first set to BigDec.V0 and then has the
		// amount added with plus.
		if (amount == null) return;
		if (netAmount == null) netAmount = BigDec.V0;
		netAmount = netAmount.plus(amount);
	}
	
	public void addTaxAmount(BigDec amount) {
		if (amount == null) return;
		if (taxAmount == null) taxAmount = BigDec.V0;
		taxAmount = taxAmount.plus(amount);
	}

	public void addGrossAmount(BigDec amount) {
		if (amount == null) return;
		if (grossAmount == null) grossAmount = BigDec.V0;
		grossAmount = grossAmount.plus(amount);
	}
	
	public void subtractNetAmount(BigDec netAmount) {
		// Unlike the add methods, a null argument throws here, because negate runs before
		// addNetAmount can check for null.
		addNetAmount(netAmount.negate());
	}

	public void subtractTaxAmount(BigDec taxAmount) {
		addTaxAmount(taxAmount.negate());
	}

	public void subtractGrossAmount(BigDec grossAmount) {
		addGrossAmount(grossAmount.negate());
	}
	
	/**
	 * Null amounts in other are skipped, so merging an item that has only a net amount changes
	 * only the net total.
	 */
	public void addAmounts(TaxItem other) {
		addNetAmount(other.getNetAmount());
		addTaxAmount(other.getTaxAmount());
		addGrossAmount(other.getGrossAmount());
	}
	
	/**
	 * Every amount of other must be non-null, since the subtract methods negate before delegating.
	 */
	public void subtractAmounts(TaxItem other) {
		subtractNetAmount(other.getNetAmount());
		subtractTaxAmount(other.getTaxAmount());
		subtractGrossAmount(other.getGrossAmount());
	}

	/**
	 * Calculates amounts basing on the net amount and tax rate
	 */
	public void calculateAmounts() {
		// Only missing amounts are computed, so values set earlier stay as they are; netAmount and
		// taxRate must be set. Tax comes before gross because gross adds the tax amount, and both
		// results pass through roundAmount.
		if (taxAmount == null) {
			taxAmount = netAmount.percentVal(taxRate).roundAmount();
		}
		if (grossAmount == null) {
			grossAmount = netAmount.add(taxAmount).roundAmount();
		}
	}
}
