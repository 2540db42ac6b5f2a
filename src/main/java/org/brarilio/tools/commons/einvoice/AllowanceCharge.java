/*
 * Holds one allowance or charge with its basis, percent, net, tax and gross amounts plus a tax
 * code and rate. calculateAmounts fills missing amounts along the chain basis, net, tax, gross,
 * and uses each derived value in the next step. asAllowance and asCharge copy every field into the
 * matching subtype and force its flag.
 */
package org.brarilio.tools.commons.einvoice;

public class AllowanceCharge {

	protected BigDec percent;
	protected BigDec basisAmount;
	protected BigDec netAmount;
	protected BigDec grossAmount;
	protected BigDec taxAmount;
	protected String reason;
	protected String reasonCode;
	/**
	 * Defaults to zero, so a derived tax comes out as zero unless a rate is set; a rate set to
	 * null is also treated as zero in calculateAmounts.
	 */
	protected BigDec taxRate = BigDec.V0;
	protected String taxCode;
	protected boolean isCharge;

	public AllowanceCharge() {
		this(false);
	}

	public AllowanceCharge(boolean isCharge) {
		this.isCharge = isCharge;
	}

	public boolean isCharge() {
		return isCharge;
	}

	public boolean isAllowance() {
		return !isCharge;
	}

	public void setIsCharge(boolean isCharge) {
		this.isCharge = isCharge;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(String reasonCode) {
		this.reasonCode = reasonCode;
	}

	public void setPercent(BigDec rate) {
		this.percent = rate;
	}

	public void setPercent(double rate) {
		setPercent(new BigDec(rate));
	}

	public BigDec getPercent() {
		return percent;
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

	/**
	 * Returns the fallback only when no tax code was set.
	 */
	public String getTaxCode(String defaultCode) {
		return taxCode == null ? defaultCode : taxCode;
	}

	/**
	 * Builds a new key on each call from the current code and rate, so later changes to either
	 * give a different key.
	 */
	public TaxCodeRate getTaxCodeRate() {
		return new TaxCodeRate(taxCode, taxRate);
	}

	public BigDec getBasisAmount() {
		return basisAmount;
	}

	public BigDec getBasisAmount(BigDec defaultvalue) {
		return basisAmount == null ? defaultvalue : basisAmount;
	}

	public void setBasisAmount(BigDec basisAmount) {
		this.basisAmount = basisAmount;
	}

	public void setBasisAmount(double basisAmount) {
		setBasisAmount(new BigDec(basisAmount));
	}

	public void setNetAmount(BigDec netAmount) {
		this.netAmount = netAmount;
	}

	public void setNetAmount(double netAmount) {
		setNetAmount(new BigDec(netAmount));
	}

	public BigDec getNetAmount() {
		return netAmount;
	}

	public void setTaxAmount(BigDec taxAmount) {
		this.taxAmount = taxAmount;
	}

	public void setTaxAmount(double taxAmount) {
		setTaxAmount(new BigDec(taxAmount));
	}

	public BigDec getTaxAmount() {
		return taxAmount;
	}

	public void setGrossAmount(BigDec grossAmount) {
		this.grossAmount = grossAmount;
	}

	public void setGrossAmount(double grossAmount) {
		setGrossAmount(new BigDec(grossAmount));
	}

	public BigDec getGrossAmount() {
		return grossAmount;
	}

	/**
	 * The BigDec fields are shared, not copied; BigDec exposes no method that changes its value.
	 * isCharge is forced to false whatever the source holds.
	 */
	public Allowance asAllowance() {
		Allowance allowance = new Allowance();
		allowance.percent = this.percent;
		allowance.basisAmount = this.basisAmount;
		allowance.netAmount = this.netAmount;
		allowance.grossAmount = this.grossAmount;
		allowance.taxAmount = this.taxAmount;
		allowance.reason = this.reason;
		allowance.reasonCode = this.reasonCode;
		allowance.taxRate = this.taxRate;
		allowance.taxCode = this.taxCode;
		allowance.isCharge = false;
		return allowance;
	}

	public Charge asCharge() {
		Charge charge = new Charge();
		charge.percent = this.percent;
		charge.basisAmount = this.basisAmount;
		charge.netAmount = this.netAmount;
		charge.grossAmount = this.grossAmount;
		charge.taxAmount = this.taxAmount;
		charge.reason = this.reason;
		charge.reasonCode = this.reasonCode;
		charge.taxRate = this.taxRate;
		charge.taxCode = this.taxCode;
		charge.isCharge = true;
		return charge;
	}

	/**
	 * Check AllowanceCharge fields and, if missing, try to calculate.
	 * @param defaultBasisAmount used only if basisAmount is null
	 */
	public void calculateAmounts(BigDec defaultBasisAmount) {
		// here we need to set the basis amount to the passed in default here, because some calculation need the value
		if (this.basisAmount == null) {
			// defaultBasisAmount must be non-null whenever no basis is set, since it is rounded
			// here; a basis that was already set is never replaced.
			this.basisAmount = defaultBasisAmount.roundAmount();
		}

		// An explicit net amount wins over the percent. Example: basis 200.00 at percent 10 gives
		// net 200 × 10 / 100 = 20.00.
		if (this.netAmount == null && this.basisAmount != null && this.percent != null) {
			this.netAmount = this.basisAmount.percentVal(this.percent).roundAmount();
		}

		// ensure tax amounts is set for grossAmount calculation
		if (this.taxAmount == null && this.netAmount != null) {
			if (this.taxRate == null) {
				this.taxAmount = BigDec.ZERO;
			}
			else {
				// Example: net 20.00 at rate 19 gives tax 20.00 × 19 / 100 = 3.80.
				this.taxAmount = this.netAmount.percentVal(this.taxRate).roundAmount();
			}
		}

		// ensure gross amount
		if (this.grossAmount == null && this.netAmount != null && this.taxAmount != null) {
			// Example: 20.00 + 3.80 gives gross 23.80; if no net could be derived, tax and gross
			// stay null.
			this.grossAmount = this.netAmount.plus(this.taxAmount).roundAmount();
		}
	}
}
