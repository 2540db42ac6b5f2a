/*
 * Holds one invoice allowance or charge: a percentage, basis, net, tax and gross amounts, a reason
 * with its code, and a tax code and rate. The isCharge flag tells the two kinds apart. asAllowance
 * and asCharge copy every field into the subclass of the matching fixed kind. calculateAmounts
 * fills the missing amounts in the order basis, net, tax, gross, with each step using the ones
 * before it. Each double setter wraps its value in a new BigDec.
 */
package org.brarilio.tools.commons.invoice;

public class AllowanceCharge {

    protected BigDec percent;

    protected BigDec basisAmount;
    protected BigDec netAmount;
    protected BigDec grossAmount;
    protected BigDec taxAmount;

    protected String reason;
    protected String reasonCode;

    /**
     * Defaults to BigDec.V0, so calculateAmounts has a rate to apply when none was set; only an
     * explicit setTaxRate(null) leaves it null.
     */
    protected BigDec taxRate = BigDec.V0;
    protected String taxCode;

    protected boolean isCharge;

    /**
     * The no-argument constructor yields an allowance, because it passes false for isCharge.
     */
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

    /**
     * Allowance and Charge override this to reject switching to the other kind, so the flag can
     * only change on a plain AllowanceCharge.
     */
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

    public void setPercent(BigDec percent) {
        this.percent = percent;
    }

    public void setPercent(double percent) {
        setPercent(new BigDec(percent));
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
     * Falls back to defaultCode only when taxCode is null; an empty string is returned as it is.
     */
    public String getTaxCode(String defaultCode) {
        return (taxCode == null) ? defaultCode : taxCode;
    }

    /**
     * Creates a fresh TaxCodeRate on each call from the current taxCode and taxRate; the code may
     * be null and the rate may be the V0 default.
     */
    public TaxCodeRate getTaxCodeRate() {
        return new TaxCodeRate(taxCode, taxRate);
    }

    public BigDec getBasisAmount() {
        return basisAmount;
    }

    public BigDec getBasisAmount(BigDec defaultvalue) {
        return (basisAmount == null) ? defaultvalue : basisAmount;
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
     * Assigns the field references to a new Allowance, so the BigDec values are shared rather than
     * copied. isCharge is written directly, bypassing the overridden setter.
     */
    public Allowance asAllowance() {
        final Allowance allowance = new Allowance();
        allowance.percent = percent;
        allowance.basisAmount = basisAmount;
        allowance.netAmount = netAmount;
        allowance.grossAmount = grossAmount;
        allowance.taxAmount = taxAmount;
        allowance.reason = reason;
        allowance.reasonCode = reasonCode;
        allowance.taxRate = taxRate;
        allowance.taxCode = taxCode;
        allowance.isCharge = false;
        return allowance;
    }

    /**
     * Mirrors asAllowance but produces a Charge with isCharge set true.
     */
    public Charge asCharge() {
        final Charge charge = new Charge();
        charge.percent = percent;
        charge.basisAmount = basisAmount;
        charge.netAmount = netAmount;
        charge.grossAmount = grossAmount;
        charge.taxAmount = taxAmount;
        charge.reason = reason;
        charge.reasonCode = reasonCode;
        charge.taxRate = taxRate;
        charge.taxCode = taxCode;
        charge.isCharge = true;
        return charge;
    }

    /**
     * Fills in the amounts that are not set yet: basis, net, tax and gross amount.
     */
    public void calculateAmounts(BigDec defaultBasisAmount) {
        // Each step fills only a null field, so amounts set explicitly are kept even if they
        // disagree with the others. defaultBasisAmount must be non-null whenever basisAmount is
        // null, since roundAmount is called on it.
        if (basisAmount == null) {
            // Der Basisbetrag ist der Betrag auf den der Abschlag/Zuschlag bezogen wird.
            basisAmount = defaultBasisAmount.roundAmount();
        }
        // Nettobetrag falls nicht angegeben = Basisbetrag mal Prozentsatz
        if ((netAmount == null) && (basisAmount != null) && (percent != null)) {
            netAmount = basisAmount.percentVal(percent).roundAmount();
        }
        // For example, with net set to 15 and no rate set, tax comes from percentVal(V0) and gross
        // then becomes 15 plus that tax.
        if ((taxAmount == null) && (netAmount != null)) {
            taxAmount = netAmount.percentVal(taxRate).roundAmount();
        }
        // Gross is computed only once net and tax both exist; without a percent or a preset net,
        // net, tax and gross all stay null.
        if ((grossAmount == null) && (netAmount != null) && (taxAmount != null)) {
            grossAmount = netAmount.plus(taxAmount).roundAmount();
        }
    }
}
