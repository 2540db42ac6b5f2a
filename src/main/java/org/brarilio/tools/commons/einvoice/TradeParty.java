/*
 * Holds a trading party's identity, tax ids, address, contact and presentation data, mostly as
 * plain get/set pairs. The exceptions are getNameFormat, which renders the name either for HTML or
 * as a single line; the global-id list, managed through add, get, has and clear methods; and the
 * electronic-address scheme, which can be read with a fallback. The global-id list starts empty
 * and is never null, while every other field starts null.
 */
package org.brarilio.tools.commons.einvoice;

import java.util.ArrayList;

import org.brarilio.tools.commons.misc.XmlTools;

public class TradeParty  {

	protected String name;
	protected String tradeName;
	protected String id;
	protected String idTypeCode;
	/**
	 * Created once and never replaced, so the add, get, has and clear methods always work on this
	 * one list.
	 */
	protected ArrayList<GlobalId> globalIds=new ArrayList<GlobalId>();
	protected String tradeId;
	protected String tradeIdTypeCode;
	protected String vatId;
	protected String taxId;
	protected Address address;
	protected Contact contact;
	protected BinaryObject logo;
	protected String legalInfo;
	protected String electronicAddress;
	protected String electronicAddressScheme;
	protected String websiteText;
	protected String websiteUrl;
	protected String applicableRule;
	protected String weeeId;
	protected String creditorId;
	protected String managingDirector;
	protected String managingDirectorRole;
	protected String supervisoryBoardChair;
	protected String footerInfo;

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public Contact getContact() {
		return contact;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public String getTaxId() {
		return taxId;
	}

	public void setTaxId(String tax) {
		this.taxId = tax;
	}

	public String getName() {
		return name;
	}

	public String getNameFormat(String format) {
		// A null name is returned as null for every format.
		if (name==null) return name;
		// For "html", special characters are encoded first and only then is each two-character
		// sequence backslash-n turned into <br>, so the inserted tags are not escaped; real
		// newline characters are left unchanged.
		if ("html".equals(format)) return XmlTools.encodeSpecialChars(name).replace("\\n", "<br>");
		// Any other format, including null, turns both the backslash-n sequence and real newlines
		// into spaces and then collapses runs of spaces, so "Acme\nGmbH" with a real newline, or
		// "Acme  GmbH" with two spaces, becomes "Acme GmbH".
		return name.replace("\\n", " ").replace("\n", " ").replaceAll(" +", " ");
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTradeName() {
		return tradeName;
	}

	public void setTradeName(String tradeName) {
		this.tradeName = tradeName;
	}

	public String getTradeId() {
		return tradeId;
	}

	public void setTradeId(String tradeId) {
		this.tradeId = tradeId;
	}

	public String getTradeIdTypeCode() {
		return tradeIdTypeCode;
	}

	public void setTradeIdTypeCode(String tradeIdTypeCode) {
		this.tradeIdTypeCode = tradeIdTypeCode;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Reads the idTypeCode field that setIdTypeCode writes; only the accessor names differ.
	 */
	public String getIdScheme() {
		return idTypeCode;
	}

	public void setIdTypeCode(String idTypeCode) {
		this.idTypeCode = idTypeCode;
	}

	//global location numbers etc.
	public void addGlobalId(GlobalId globalId) {
		globalIds.add(globalId);
	}

	/**
	 * A null or empty array is ignored; duplicates are not filtered, and elements are appended in
	 * array order.
	 */
	public void addGlobalIds(GlobalId[] globalIds) {
		if (globalIds==null || globalIds.length==0) return;
		for (GlobalId gid:globalIds) addGlobalId(gid);
	}

	public GlobalId[] getGlobalIds() {
		// Builds a new array from the list, so changing the returned array does not change the
		// party's ids.
		return globalIds.toArray(new GlobalId[]{});
	}

	public boolean hasGlobalIds() {
		return globalIds.size()>0;
	}

	public void clearGlobalIds() {
		globalIds.clear();
	}

	public String getVatId() {
		return vatId;
	}

	public void setVatId(String vatId) {
		this.vatId = vatId;
	}

	public BinaryObject getLogo() {
		return logo;
	}

	public void setLogo(BinaryObject logo) {
		this.logo = logo;
	}

	public String getLegalInfo() {
		return legalInfo;
	}

	public void setLegalInfo(String legalInfo) {
		this.legalInfo = legalInfo;
	}

	public String getElectronicAddress() {
		return electronicAddress;
	}

	public void setElectronicAddress(String electronicAddress) {
		this.electronicAddress = electronicAddress;
	}

	/**
	 * Sets the address and scheme together; unlike the one-argument setter, it always overwrites
	 * the scheme, even with null.
	 */
	public void setElectronicAddress(String electronicAddress, String scheme) {
		this.electronicAddress=electronicAddress;
		this.electronicAddressScheme=scheme;
	}

	public String getElectronicAddressScheme() {
		return electronicAddressScheme;
	}

	public String getElectronicAddressScheme(String defaultValue) {
		// A null or whitespace-only scheme falls back to defaultValue, so a scheme of " " with
		// default "D" returns "D".
		return electronicAddressScheme!=null && !electronicAddressScheme.isBlank()?electronicAddressScheme:defaultValue;
	}

	public void setElectronicAddressScheme(String electronicAddressScheme) {
		this.electronicAddressScheme = electronicAddressScheme;
	}

	public String getWebsiteText() {
		return websiteText;
	}

	public void setWebsiteText(String websiteText) {
		this.websiteText = websiteText;
	}

	public String getWebsiteUrl() {
		return websiteUrl;
	}

	public void setWebsiteUrl(String websiteUrl) {
		this.websiteUrl = websiteUrl;
	}

	public String getApplicableRule() {
		return applicableRule;
	}

	public void setApplicableRule(String applicableRule) {
		this.applicableRule = applicableRule;
	}

	public String getWeeeId() {
		return weeeId;
	}

	public void setWeeeId(String weeeId) {
		this.weeeId = weeeId;
	}

	public String getCreditorId() {
		return creditorId;
	}

	public void setCreditorId(String creditorId) {
		this.creditorId = creditorId;
	}

	public String getManagingDirector() {
		return managingDirector;
	}

	public void setManagingDirector(String managingDirector) {
		this.managingDirector = managingDirector;
	}

	public String getManagingDirectorRole() {
		return managingDirectorRole;
	}

	public void setManagingDirectorRole(String managingDirectorRole) {
		this.managingDirectorRole = managingDirectorRole;
	}

	public String getSupervisoryBoardChair() {
		return supervisoryBoardChair;
	}

	public void setSupervisoryBoardChair(String supervisoryBoardChair) {
		this.supervisoryBoardChair = supervisoryBoardChair;
	}

	public String getFooterInfo() {
		return footerInfo;
	}

	public void setFooterInfo(String footerInfo) {
		this.footerInfo = footerInfo;
	}

}
