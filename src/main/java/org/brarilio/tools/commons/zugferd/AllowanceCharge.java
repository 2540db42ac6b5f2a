/*
 * Models an allowance or charge whose percent, net, tax and gross amounts can each be set directly
 * or derived from the others. Each getter returns an explicitly set value first and otherwise
 * derives it: percent from net over basis, net from basis and percent, tax from net and taxRate,
 * and gross from net plus tax. The overloads that take a basis amount use that outside basis when
 * the object's own basisAmount cannot produce a result, and they throw RuntimeException instead of
 * returning null. Subclasses only decide whether an instance is a charge or an allowance.
 */
package org.brarilio.tools.commons.zugferd;

public abstract class AllowanceCharge {

	/**
	 * Subclasses decide the kind; Charge answers true here and false from isAllowance.
	 */
	public abstract boolean isCharge();
	public abstract boolean isAllowance();
	
	protected BigDec percent;
	protected BigDec basisAmount;
	protected BigDec netAmount;
	protected BigDec grossAmount;
	protected BigDec taxAmount;
	/**
	 * Defaults to zero rather than null, so getTaxAmount derives a tax of zero from the net amount
	 * unless the rate is explicitly set to null.
	 */
	protected BigDec taxRate = BigDec.V0;
	protected String taxCode;
	protected String reason;
	
	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setPercent(BigDec percent) {
		this.percent = percent;
	}
	
	public void setPercent(double percent) {
		setPercent(new BigDec(percent));
	}
	
	/**
	 * Returns the percent value. If it wasn't explicitly set,
	 * it will be calculated by basisAmount and netAmount.
	 */
	public BigDec getPercent() {
		// An explicit percent is returned unrounded; only a derived one goes through roundPercent.
		// Example: net 5 and basis 50 give 5 / 50 * 100 = 10.
		if (percent != null)
			return percent;
		// A zero basis is rejected before the division, and missing inputs give null rather than
		// an exception.
		if (basisAmount == null || netAmount == null || basisAmount.isZero())
			return null;
		return netAmount.divide(basisAmount).multiply(BigDec.V100).roundPercent();
	}
	
	/**
	 * Returns the percent value. If it wasn't explicitly set,
	 * it will be calculated by basisAmount and netAmount.
	 * @param basisAmount Used as basis if the percent can't be calculated from the basis amount of this object.
	 */
	public BigDec getPercent(BigDec basisAmount) {
		// The object's own percent or own basis wins; the argument is only used when the
		// no-argument overload returns null.
		BigDec percent = this.getPercent();
		if (percent != null)
			return percent;
		if (basisAmount == null || netAmount == null || basisAmount.isZero())
			throw new RuntimeException("Either percent or netAmount is required");
		return netAmount.divide(basisAmount).multiply(BigDec.V100).roundPercent();
	}

	public BigDec getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(BigDec taxRate) {
		this.taxRate = taxRate;
	}

	public void setTaxRate(double taxRate) {
		this.taxRate = new BigDec(taxRate);
	}

	public String getTaxCode() {
		return taxCode;
	}

	public void setTaxCode(String taxCode) {
		this.taxCode = taxCode;
	}
	
	public String getTaxCode(String defaultCode) {
		return (taxCode == null) ? defaultCode : taxCode;
	}

	/**
	 * A new TaxCodeRate is built on every call; InvoiceCalc compares these with equals and uses
	 * them as HashMap keys to group amounts.
	 */
	public TaxCodeRate getTaxCodeRate() {
		return new TaxCodeRate(taxCode, taxRate);
	}

	public BigDec getBasisAmount() {
		return basisAmount;
	}

	public void setBasisAmount(BigDec basisAmount) {
		this.basisAmount = basisAmount;
	}
	
	public void setBasisAmount(double basisAmount) {
		this.setBasisAmount(new BigDec(basisAmount));
	}

	public void setTaxAmount(BigDec taxAmount) {
		this.taxAmount = taxAmount;
	}

	public void setTaxAmount(double taxAmount) {
		this.setTaxAmount(new BigDec(taxAmount));
	}

	public void setNetAmount(BigDec netAmount) {
		this.netAmount = netAmount;
	}

	public void setNetAmount(double netAmount) {
		this.setNetAmount(new BigDec(netAmount));
	}

	public void setGrossAmount(BigDec grossAmount) {
		this.grossAmount = grossAmount;
	}

	public void setGrossAmount(double grossAmount) {
		this.setGrossAmount(new BigDec(grossAmount));
	}

	public BigDec getNetAmount() {
		// An explicit net amount takes precedence and is rounded on every read; otherwise it is
		// derived from basisAmount and percent, and null means neither path is available.
		if (netAmount != null)
			return netAmount.roundAmount();
		if (basisAmount == null || percent == null)
			return null;
		return basisAmount.percentVal(percent).roundAmount();
	}

	public BigDec getNetAmount(BigDec basisAmount) {
		BigDec netAmount = this.getNetAmount();
		if (netAmount != null)
			return netAmount;
		// Only an explicitly set percent can be combined with the outside basis, since deriving a
		// percent itself needs a net amount.
		if (percent != null)
			return basisAmount.percentVal(percent).roundAmount();
		throw new RuntimeException("Either netAmount or percent is required");
	}

	public BigDec getTaxAmount() {
		if (taxAmount != null)
			return taxAmount.roundAmount();
		// With the default zero rate, this derives a tax of zero whenever a net amount is known.
		if (taxRate != null) {
			BigDec netAmount = this.getNetAmount();
			if (netAmount != null)
				return netAmount.percentVal(taxRate).roundAmount();
		}
		return null;
	}

	public BigDec getTaxAmount(BigDec basisAmount) {
		BigDec taxAmount = this.getTaxAmount();
		if (taxAmount != null)
			return taxAmount;
		if (taxRate != null) {
			// Net comes from the basis-aware overload, so this throws that method's exception when
			// neither a net amount nor a percent is set.
			BigDec netAmount = this.getNetAmount(basisAmount);
			if (netAmount != null)
				return netAmount.percentVal(taxRate).roundAmount();
		}
		throw new RuntimeException("Either taxAmount or taxRate is required");
	}

	public BigDec getGrossAmount() {
		// Gross is not rounded again after the sum; both operands were already rounded by their
		// getters.
		if (grossAmount != null)
			return grossAmount.roundAmount();
		BigDec netAmount = this.getNetAmount();
		BigDec taxAmount = this.getTaxAmount();
		if (netAmount != null && taxAmount != null)
			return netAmount.plus(taxAmount);
		return null;
	}

	public BigDec getGrossAmount(BigDec basisAmount) {
		BigDec grossAmount = this.getGrossAmount();
		if (grossAmount != null)
			return grossAmount;
		// Either of these calls throws its own exception when its inputs are missing, before the
		// final throw is reached.
		BigDec netAmount = this.getNetAmount(basisAmount);
		BigDec taxAmount = this.getTaxAmount(basisAmount);
		if (netAmount != null && taxAmount != null)
			return netAmount.plus(taxAmount);
		throw new RuntimeException("Either grossAmount or netAmount and taxAmount is required");
	}
	
}
