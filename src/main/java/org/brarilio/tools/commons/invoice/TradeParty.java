/*
 * Plain data holder for one party of a trade document: names, several identifier and scheme pairs,
 * tax and VAT ids, address, contact, electronic address and other descriptive strings. Every
 * accessor reads or writes its field directly with no validation, so fields that are never set
 * stay null. The only logic is getElectronicAddressScheme(String), which falls back to a caller
 * default, and the two global-id getters, which return null.
 */
package org.brarilio.tools.commons.invoice;

public class TradeParty {
	
	public void setContact(Contact contact) {
		this.contact = contact;
	}
	
	public Contact getContact() {
		return this.contact;
	}

	protected String name;
	protected String tradeName;
	/**
	 * Each identifier has its own scheme field and the two are set independently; setting an id
	 * does not clear or check its scheme.
	 */
	protected String id, idScheme, idTypeCode;
	protected String tradeId, tradeIdScheme;
	protected String vatId;
	protected String taxId;
	protected Address address;
	protected Contact contact;
	protected String logoData;
	protected String legalInfo;
	protected String electronicAddress, electronicAddressScheme;
	protected String websiteText, websiteUrl;
	protected String applicableRule;
	protected String weeeId;
	protected String creditorId;
	
	public Address getAddress() {
		return this.address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}
	
	public String getTaxId() {
		return this.taxId;
	}
	
	public void setTaxId(String tax) {
		this.taxId = tax;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getTradeName() {
		return this.tradeName;
	}

	public void setTradeName(String tradeName) {
		this.tradeName = tradeName;
	}
	
	public String getTradeId() {
		return this.tradeId;
	}

	public void setTradeId(String tradeId) {
		this.tradeId = tradeId;
	}
	
	public String getTradeIdScheme() {
		return this.tradeIdScheme;
	}

	public void setTradeIdScheme(String tradeIdScheme) {
		this.tradeIdScheme = tradeIdScheme;
	}
	
	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getIdScheme() {
		return this.idScheme;
	}

	public void setIdScheme(String idScheme) {
		this.idScheme = idScheme;
	}

	public String getVatId() {
		return this.vatId;
	}

	public void setVatId(String vatId) {
		this.vatId = vatId;
	}
	
	/**
	 * Always returns null, whatever id, idScheme or tradeId hold.
	 */
	public String getGlobalId() {
		return null;
	}
	
	/**
	 * Returns null in every case, like getGlobalId.
	 */
	public String getGlobalIdScheme() {
		return null;
	}

	public String getLogoData() {
		return this.logoData;
	}

	public void setLogoData(String logoData) {
		this.logoData = logoData;
	}

	public String getLegalInfo() {
		return this.legalInfo;
	}

	public void setLegalInfo(String legalInfo) {
		this.legalInfo = legalInfo;
	}

	public String getElectronicAddress() {
		return this.electronicAddress;
	}

	/**
	 * Leaves electronicAddressScheme untouched, so a scheme set earlier stays paired with the new
	 * address.
	 */
	public void setElectronicAddress(String electronicAddress) {
		this.electronicAddress = electronicAddress;
	}
	
	/**
	 * Sets address and scheme together; a null scheme here clears any earlier one, unlike the
	 * one-argument overload.
	 */
	public void setElectronicAddress(String electronicAddress, String scheme) 
	{
		this.electronicAddress = electronicAddress;
		this.electronicAddressScheme = scheme;
	}

	public String getElectronicAddressScheme() {
		return this.electronicAddressScheme;
	}
	
	/**
	 * A scheme that is null, empty or only whitespace counts as missing. With scheme "  " and
	 * default "A" the result is "A"; with scheme "B" it is "B".
	 */
	public String getElectronicAddressScheme(String defaultValue) {
		return this.electronicAddressScheme!=null && !this.electronicAddressScheme.isBlank() ? this.electronicAddressScheme : defaultValue;
	}

	public void setElectronicAddressScheme(String electronicAddressScheme) {
		this.electronicAddressScheme = electronicAddressScheme;
	}

	public String getWebsiteText() {
		return this.websiteText;
	}

	public void setWebsiteText(String websiteText) {
		this.websiteText = websiteText;
	}

	public String getWebsiteUrl() {
		return this.websiteUrl;
	}

	public void setWebsiteUrl(String websiteUrl) {
		this.websiteUrl = websiteUrl;
	}

	public String getApplicableRule() {
		return this.applicableRule;
	}

	public void setApplicableRule(String applicableRule) {
		this.applicableRule = applicableRule;
	}

	public String getIdTypeCode() {
		return this.idTypeCode;
	}

	public void setIdTypeCode(String idTypeCode) {
		this.idTypeCode = idTypeCode;
	}

	public String getWeeeId() {
		return this.weeeId;
	}

	public void setWeeeId(String weeeId) {
		this.weeeId = weeeId;
	}
	
	public String getCreditorId() {
		return this.creditorId;
	}

	public void setCreditorId(String creditorId) {
		this.creditorId = creditorId;
	}	
}
