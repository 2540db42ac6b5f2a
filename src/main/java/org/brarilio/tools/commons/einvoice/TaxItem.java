/*
 * Holds the tax totals for one tax category and rate: net, tax and gross amounts, the exemption
 * reason and its code, and a due date. Amounts are built up by add and subtract calls, with null
 * arguments ignored, and then completed by calculateAmounts, which only fills gaps, or
 * recalculateAmounts, which derives tax and gross again from net. Code and rate can be read back
 * as a TaxCodeRate so the item can be found in TaxItems or TaxBreakdown.
 */
package org.brarilio.tools.commons.einvoice;

import java.util.Date;

public class TaxItem implements Cloneable {

    // BG-23, BT-116, BT-117, BT-118, BT-119
    // BT-118 Code of a vat/tax type in this line item, BT-119 rate of this vat/tax type
    private String taxCode; // BT-118 (resp. BT-151)
    private BigDec taxRate; // BT-119 (resp. BT-152)

    // Sum of the net amounts of all invoice line items in this tax rate. BT-116
    private BigDec netAmount;

    // BT-117
    private BigDec taxAmount;

    // Amount in this tax type, including tax. (The gross amount can be separate or calculated from the sum of net and tax amount)
    private BigDec grossAmount;

    // BT-120 Reason for exemption if the VAT amount is 0,-
    private String exemptionReason;

    // BT-121 Reason code for the exemption
    private String exemptionReasonCode;

    // tax due date
    private Date dueDate;

    public TaxItem() {
    }

    /**
     * Copies code and rate out of the pair; a null code becomes S through setTaxCode.
     */
    public TaxItem(TaxCodeRate taxCodeRate) {
        this(taxCodeRate.getCode(), taxCodeRate.getRate());
    }


    public TaxItem(String taxCode, BigDec taxRate) {
        setTaxCode(taxCode);
        setTaxRate(taxRate);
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

    public void setGrossAmount(double grossAmount) {
        setGrossAmount(new BigDec(grossAmount));
    }

    public String getTaxCode() {
        return taxCode;
    }

    /**
     * A null code is stored as S, the standard rate code, so getTaxCode returns null only on an
     * item from the no-argument constructor whose code was never set.
     */
    public void setTaxCode(String taxCode) {
        if (taxCode == null) {
            taxCode = "S";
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

    /**
     * True when either the text or the code is non-blank; TaxBreakdown.numWithExemptionReason
     * counts items by this.
     */
    public boolean hasExemptionReason() {
        if (exemptionReason != null && !exemptionReason.isBlank()) return true;
        if (exemptionReasonCode != null && !exemptionReasonCode.isBlank()) return true;
        return false;
    }

    public TaxCodeRate getTaxCodeRate() {
        return new TaxCodeRate(taxCode, taxRate);
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date taxDueDate) {
        this.dueDate = taxDueDate;
    }

    /**
     * A null amount changes nothing; otherwise a null total first starts from V0, so the first
     * amount added does not fail on null. addTaxAmount and addGrossAmount work the same way.
     */
    public void addNetAmount(BigDec amount) {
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

    /**
     * Negates and delegates to addNetAmount, keeping its null handling; a null argument is skipped
     * before negate would be called on it.
     */
    public void subtractNetAmount(BigDec netAmount) {
        if (netAmount == null) return;
        addNetAmount(netAmount.negate());
    }

    public void subtractTaxAmount(BigDec taxAmount) {
        if (taxAmount == null) return;
        addTaxAmount(taxAmount.negate());
    }

    public void subtractGrossAmount(BigDec grossAmount) {
        if (grossAmount == null) return;
        addGrossAmount(grossAmount.negate());
    }

    public void addAmounts(TaxItem other) {
        addNetAmount(other.getNetAmount());
        addTaxAmount(other.getTaxAmount());
        addGrossAmount(other.getGrossAmount());
    }

    public void subtractAmounts(TaxItem other) {
        subtractNetAmount(other.getNetAmount());
        subtractTaxAmount(other.getTaxAmount());
        subtractGrossAmount(other.getGrossAmount());
    }

    /**
     * Fills only missing values: an explicitly set tax or gross amount is kept even if it no
     * longer matches net. Tax is percentVal of net by the rate, or zero without a rate, and gross
     * is net plus tax; netAmount must be set whenever either value has to be derived.
     */
    public void calculateAmounts() {
        if (taxAmount == null) {
            if (taxRate == null) {
                taxAmount = BigDec.ZERO;
            } else {
                this.taxAmount = this.netAmount.percentVal(this.taxRate).roundAmount();
            }
        }
        if (grossAmount == null) {
            this.grossAmount = this.netAmount.add(this.taxAmount).roundAmount();
        }
    }

    /**
     * Always overwrites tax and gross from the net amount and rate, discarding any set values;
     * netAmount must be set.
     */
    public void recalculateAmounts() {
        if (this.taxRate == null) {
            this.taxAmount = BigDec.ZERO;
        } else {
            this.taxAmount = this.netAmount.percentVal(this.taxRate).roundAmount();
        }
        this.grossAmount = this.netAmount.add(this.taxAmount).roundAmount();
    }

    public void setZeroAmounts() {
        setNetAmount(0.0);
        setGrossAmount(0.0);
        setTaxAmount(0.0);
    }

    /**
     * Shallow copy from Object.clone: the copy refers to the same amount and Date objects as the
     * original.
     */
    @Override
    protected TaxItem clone() {
        try {
            return (TaxItem)super.clone();
        } catch (CloneNotSupportedException e) {
            // should not happen
            throw new RuntimeException(e);
        }
    }
}
