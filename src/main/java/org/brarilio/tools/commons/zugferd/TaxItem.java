package org.brarilio.tools.commons.zugferd;

/**
 * Maintains a tax item.
 */
public class TaxItem {

    /**
     * The tax code
     */
    private String taxCode;

    /**
     * The tax rate
     */
    private BigDec taxRate;

    /**
     * The total net amount of all items with this tax rate
     */
    private BigDec netAmount;

    /**
     * The total tax amount of all items
     */
    private BigDec taxAmount;

    /**
     * The total gross amount
     */
    private BigDec grossAmount;

    /**
     * The exemption reason
     */
    private String exemptionReason;


    /**
     * Creates an new instance.
     */
    public TaxItem() {
    }


    /**
     * Creates an new instance.
     *
     * @param taxCodeRate the tax code/rate
     */
    public TaxItem(TaxCodeRate taxCodeRate) {
        // A null taxCodeRate throws a NullPointerException here; a null code inside it becomes "S"
        // through setTaxCode.
        this(taxCodeRate.getCode(), taxCodeRate.getRate());
    }


    /**
     * Creates an new instance.
     *
     * @param taxCode the tax code
     * @param taxRate the tax rate
     */
    public TaxItem(String taxCode, BigDec taxRate) {
        // Amounts start at BigDec.V0, not null, so the lazy calculation in getTaxAmount and
        // getGrossAmount does not run for an item built here until those fields are set back to
        // null.
        setTaxCode(taxCode);
        setTaxRate(taxRate);
        resetAmounts();
    }


    /**
     * Gets the tax rate of all items with this tax rate.
     *
     * @return the tax rate
     */
    public BigDec getTaxRate() {
        return taxRate;
    }


    /**
     * Sets the tax rate of all items with this tax rate.
     *
     * @param taxRate the tax rate
     */
    public void setTaxRate(BigDec taxRate) {
        this.taxRate = taxRate;
    }


    /**
     * Sets the tax rate of all items with this tax rate.
     *
     * @param taxRate the tax rate
     */
    public void setTaxRate(double taxRate) {
        setTaxRate(new BigDec(taxRate));
    }


    /**
     * Gets the total net amount of all items with this tax rate.
     *
     * @return the total net amount of all items with this tax rate
     */
    public BigDec getNetAmount() {
        return netAmount;
    }


    /**
     * Sets the total net amount of all items with this tax rate.
     *
     * @param netAmount the total net amount of all items with this tax rate
     */
    public void setNetAmount(BigDec netAmount) {
        this.netAmount = netAmount;
    }


    /**
     * Sets the total net amount of all items with this tax rate.
     *
     * @param netAmount the total net amount of all items with this tax rate
     */
    public void setNetAmount(double netAmount) {
        setNetAmount(new BigDec(netAmount));
    }


    /**
     * Calculates the tax amount within the net amount for all items with this rate.
     *
     * @return the calculated tax amount
     */
    public BigDec calcTaxAmount() {
        // Unlike getTaxAmount, this always recalculates and ignores any stored tax amount, so it
        // fails fast when the inputs are missing.
        if (taxRate == null || netAmount == null) {
            throw new RuntimeException("Tax rate and net amount is required");
        }
        // The tax is the rate taken as a percentage of the net amount, then rounded; for example a
        // net of 100.00 at rate 19 gives 19.00.
        return netAmount.percentVal(taxRate).roundAmount();
    }


    /**
     * Gets the tax amount within the net amount for all items with this rate. If the
     * tax amount is not available, it will be calculated.
     *
     * @return the maintained or calculated tax amount
     */
    public BigDec getTaxAmount() {
        // A stored tax amount, even zero, wins over the calculated one; only a null field with
        // both inputs present is calculated, and the result is not stored.
        if (taxAmount == null && taxRate != null && netAmount != null) {
            // The calculated result is not stored, so later changes to the net amount or rate are
            // reflected on the next call.
            return netAmount.percentVal(taxRate).roundAmount();
        }
        return taxAmount;
    }


    /**
     * Sets the tax amount within the net amount for all items with this rate.
     *
     * @param taxAmount the tax amount
     */
    public void setTaxAmount(BigDec taxAmount) {
        this.taxAmount = taxAmount;
    }


    /**
     * Sets the tax amount within the net amount for all items with this rate.
     *
     * @param taxAmount the tax amount
     */
    public void setTaxAmount(double taxAmount) {
        setTaxAmount(new BigDec(taxAmount));
    }


    /**
     * Calculates the gross amount for all items with this rate by adding the
     * net amount and the tax amount. All values should be non-null.
     *
     * @return the calculated gross amount
     */
    public BigDec calcGrossAmount() {
        // This check repeats the one in calcTaxAmount so the error is raised before the addition
        // is attempted.
        if (taxRate == null || netAmount == null) {
            throw new RuntimeException("Tax rate and net amount is required");
        }
        // The gross is derived from the freshly calculated tax, never from a stored tax or gross
        // amount.
        return netAmount.add(calcTaxAmount());
    }


    /**
     * Gets the gross amount for all items with this rate. If the gross amount is
     * not available, it will be calculated by adding the net amount and the tax
     * amount. All values should be non-null if gross amount is null.
     *
     * @return the maintained or the calculated gross amount
     */
    public BigDec getGrossAmount() {
        // Only a null gross is calculated, and then from getTaxAmount, so a stored tax amount is
        // used in the sum when present.
        if (grossAmount == null && taxRate != null && netAmount != null) {
            return netAmount.add(getTaxAmount());
        }
        return grossAmount;
    }


    /**
     * Sets the gross amount for all items with this rate.
     *
     * @param grossAmount the gross amount
     */
    public void setGrossAmount(BigDec grossAmount) {
        this.grossAmount = grossAmount;
    }


    /**
     * Gets the tax code.
     *
     * @return the tax code
     */
    public String getTaxCode() {
        return taxCode;
    }


    /**
     * Sets the tax code.
     *
     * @param taxCode the tax code
     */
    public void setTaxCode(String taxCode) {
        // A null code falls back to the standard VAT code, so getTaxCode never returns null once a
        // code has been set.
        if (taxCode == null) {
            // Standard VAT
            taxCode = "S";
        }
        this.taxCode = taxCode;
    }


    /**
     * Gets the Exemption Reason, if set.
     *
     * @return the exemption reason or null
     */
    public String getExemptionReason() {
        return exemptionReason;
    }


    /**
     * Gets the Exemption Reason or the given default reason, if not set.
     *
     * @param defaultReason the reason returned if no exemption reason is set
     * @return the exemption reason or the default reason
     */
    public String getExemptionReason(String defaultReason) {
        // Blank reasons count as unset, so whitespace-only text also yields the default.
        return exemptionReason == null || exemptionReason.isBlank() ? defaultReason : exemptionReason;
    }


    /**
     * Sets the Exemption Reason.
     *
     * @param exemptionReason the reason
     */
    public void setExemptionReason(String exemptionReason) {
        this.exemptionReason = exemptionReason;
    }


    /**
     * Gets the tax code/rate of this entry.
     *
     * @return the tax code/rate
     */
    public TaxCodeRate getTaxCodeRate() {
        // A new object is built on each call, so TaxItems matching relies on TaxCodeRate.equals,
        // not identity.
        return new TaxCodeRate(taxCode, taxRate);
    }


    /**
     * Resets all amounts (net, tax, gross) of this entry.
     */
    public void resetAmounts() {
        // Zero rather than null keeps the add methods and stored getters returning numbers, but it
        // also disables the lazy tax and gross calculation.
        netAmount = BigDec.V0;
        taxAmount = BigDec.V0;
        grossAmount = BigDec.V0;
    }


    /**
     * Adds the given amount to the net total of this entry.
     *
     * @param netAmount an amount to add
     */
    public void addNetAmount(BigDec netAmount) {
        // A null total is treated as zero so that accumulation can start after a setter has
        // cleared it.
        if (this.netAmount == null) {
            this.netAmount = BigDec.V0;
        }
        this.netAmount = this.netAmount.plus(netAmount);
    }


    /**
     * Adds the given amount to the tax total of this entry.
     *
     * @param taxAmount an amount to add
     */
    public void addTaxAmount(BigDec taxAmount) {
        if (this.taxAmount == null) {
            this.taxAmount = BigDec.V0;
        }
        this.taxAmount = this.taxAmount.plus(taxAmount);
    }


    /**
     * Adds the given amount to the gross total of this entry.
     *
     * @param grossAmount an amount to add
     */
    public void addGrossAmount(BigDec grossAmount) {
        if (this.grossAmount == null) {
            this.grossAmount = BigDec.V0;
        }
        this.grossAmount = this.grossAmount.plus(grossAmount);
    }


    /**
     * Subtracts the given amount from the net total of this entry.
     *
     * @param netAmount an amount to subtract
     */
    public void subtractNetAmount(BigDec netAmount) {
        // A null amount to subtract throws here, because negate is called before any null check.
        addNetAmount(netAmount.negate());
    }


    /**
     * Subtracts the given amount from the tax total of this entry.
     *
     * @param taxAmount an amount to subtract
     */
    public void subtractTaxAmount(BigDec taxAmount) {
        addTaxAmount(taxAmount.negate());
    }


    /**
     * Subtracts the given amount from the gross total of this entry.
     *
     * @param grossAmount an amount to subtract
     */
    public void subtractGrossAmount(BigDec grossAmount) {
        addGrossAmount(grossAmount.negate());
    }


    /**
     * Adds the given new tax item [totals] to this tax item by adding the net,
     * tax and gross amount.
     *
     * @param other the other tax item
     */
    public void addAmounts(TaxItem other) {
        // The other item's getters may return calculated values, so lazily derived tax and gross
        // amounts of the other item are added as well.
        addNetAmount(other.getNetAmount());
        addTaxAmount(other.getTaxAmount());
        addGrossAmount(other.getGrossAmount());
    }


    /**
     * Subtracts the given new tax item [totals] from this tax item by subtracting
     * the net, tax and gross amount.
     *
     * @param other the other tax item
     */
    public void subtractAmounts(TaxItem other) {
        // This mirrors addAmounts; the stored totals of this item may turn negative.
        subtractNetAmount(other.getNetAmount());
        subtractTaxAmount(other.getTaxAmount());
        subtractGrossAmount(other.getGrossAmount());
    }

}
