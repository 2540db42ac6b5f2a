/*
 * Describes a product sold on an invoice line: names, seller, buyer and global identifiers, origin
 * country, unit and a tax category code with its rate. Fields are protected and set through
 * setters or the four-argument constructor. The tax code and rate can be read together as a
 * TaxCodeRate for grouping tax totals.
 */
package org.brarilio.tools.commons.einvoice;

public class Product {

    protected String name;
    protected String description;
    // product Id
    protected String sellerAssignedId; // BT-155
    protected String buyerAssignedId; // BT-156

    protected GlobalId globalId; // BT-157
    protected String originCountry; // BT-159

    // tax category code (UNTDID 5305)
    protected String taxCode;
    // tax category rate
    protected BigDec taxRate;

    // unit of measure
    protected String unit;



    public Product() {
    }

    /**
     * Unlike the no-argument constructor, this one sets the tax category to the standard rate code
     * S, so a product built here starts with a code; ids, global id and origin country stay null.
     */
    public Product(String name, String description, String unit, BigDec taxRate) {
        this.unit = unit;
        this.name = name;
        this.description = description;
        this.taxRate = taxRate;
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

    /**
     * Gives defaultValue only when no rate was set; a set rate is returned unchanged.
     */
    public BigDec getTaxRate(BigDec defaultValue) {
        return taxRate == null ? defaultValue : taxRate;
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

    public String getTaxCode(String defaultCode) {
        return taxCode == null ? defaultCode : taxCode;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    /**
     * Builds a new pair on each call from the current code and rate, either possibly null;
     * TaxCodeRate compares by value, so pairs from separate calls still match as keys.
     */
    public TaxCodeRate getTaxCodeRate() {
        return new TaxCodeRate(taxCode, taxRate);
    }

    public GlobalId getGlobalId() {
        return globalId;
    }

    public void setGlobalId(GlobalId globalId) {
        this.globalId = globalId;
    }

    public String getOriginCountry() {
        return originCountry;
    }

    public void setOriginCountry(String originCountry) {
        this.originCountry = originCountry;
    }
}
