/*
 * Describes a sold item with name, description, unit, buyer and seller ids, and a tax code and
 * rate that getTaxCodeRate combines into a TaxCodeRate, the type TaxBreakdown and TaxItems use as
 * key.
 */
package org.brarilio.tools.commons.invoice;

public class Product {

	protected String name;
	protected String description;
	protected String sellerAssignedId;
	protected String buyerAssignedId;
	protected String taxCode;
	protected BigDec taxRate;
	protected String unit;

	public Product() {
	}

	/**
	 * This constructor presets the tax code to "S", the standard-rate code; the no-argument
	 * constructor leaves the code null.
	 */
	public Product(String name, String description, String unit, BigDec taxRate) {
		this.unit = unit;
		this.name = name;
		this.description = description;
		this.taxRate = taxRate;
		this.taxCode = "S";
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
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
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
	 * Only null falls back to defaultCode; an empty or blank code is returned as it is.
	 */
	public String getTaxCode(String defaultCode) {
		return taxCode == null ? defaultCode : taxCode;
	}
	
	public void setTaxCode(String taxCode) {
		this.taxCode = taxCode;
	}

    /**
     * Builds a new key on each call from the current code and rate, so it reflects later setter
     * calls; a null code is passed through unchanged.
     */
    public TaxCodeRate getTaxCodeRate() {
    	return new TaxCodeRate(taxCode, taxRate);
    }
}
