package org.brarilio.tools.commons.zugferd;

/**
 * Product definition
 */
public class Product {

    /**
     * Possible ID of the seller
     */
    protected String sellerAssignedId;

    /**
     * Possible ID of the buyer
     */
    protected String buyerAssignedId;

    /**
     * Product name
     */
    protected String name;

    /**
     * Product description
     */
    protected String description;

    /**
     * Tax category code, see {@link TaxCategoryCodes}
     */
    protected String taxCode;

    /**
     * VAT rate in % (e.g. 21)
     */
    protected BigDec taxRate;

    /**
     * Unit that is billed, e.g. "C62"
     */
    protected String unit;

    /**
     * Leaves taxCode null, while the other constructor sets the standard rate.
     */
    public Product() {
    }

    /**
     * @param name        product name
     * @param description product description
     * @param unit        unit to be billed
     * @param taxRate     VAT rate in % (e.g. 21)
     */
    public Product(String name, String description, String unit, BigDec taxRate) {
        this.unit = unit;
        this.name = name;
        this.description = description;
        this.taxRate = taxRate;
        // New products default to the standard-rate category. Call setTaxCode for other
        // categories.
        this.taxCode = TaxCategoryCodes.STANDARD_RATE;
    }

    public String getSellerAssignedId() {
        return sellerAssignedId;
    }

    public void setSellerAssignedId(String sellerAssignedID) {
        this.sellerAssignedId = sellerAssignedID;
    }

    public String getBuyerAssignedId() {
        return buyerAssignedId;
    }

    public void setBuyerAssignedId(String buyerAssignedID) {
        this.buyerAssignedId = buyerAssignedID;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public BigDec getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDec vatRate) {
        this.taxRate = vatRate;
    }

    public void setTaxRate(double taxRate) {
        setTaxRate(new BigDec(taxRate));
    }

    public String getTaxCode() {
        return taxCode;
    }

    /**
     * Falls back only when taxCode is null, not when it is empty.
     */
    public String getTaxCode(String defaultCode) {
        return taxCode == null ? defaultCode : taxCode;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    /**
     * Builds a new key on each call. Equal code and rate pairs give equal keys for TaxBreakdown.
     */
    public TaxCodeRate getTaxCodeRate() {
        return new TaxCodeRate(taxCode, taxRate);
    }

}
