/*
 * Describes one way to pay, identified by a type code string, together with account data and
 * direct-debit fields. Type code "59" drives isDirectDebit and Payment's mandate assignment, and
 * getDefaultInformationForType turns a few known codes into fallback text for when no information
 * is set.
 */
package org.brarilio.tools.commons.invoice;

public class PaymentMethod {
	private String typeCode;
	private String information;
	private String iban;
	private String ban;
	private String bic;
	private String accountName;
	private String directDebitMandate;
	private String creditorId;
	private String bankName;

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

	public String getIban() {
		return iban;
	}

	/**
	 * Trims, then removes every plain space, so " DE12 3456 7890 " becomes "DE1234567890"; tabs
	 * and other whitespace inside the value are kept, and null stays null.
	 */
	public String getIbanNoSpaces() {
		if (iban == null) return null;
		return iban.trim().replace(" ", "");
	}

	public void setIban(String iban) {
		this.iban = iban;
	}

	public String getBic() {
		return bic;
	}

	public void setBic(String bic) {
		this.bic = bic;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getDirectDebitMandate() {
		return directDebitMandate;
	}

	public void setDirectDebitMandate(String directDebitMandate) {
		this.directDebitMandate = directDebitMandate;
	}

	public String getInformation() {
		return information;
	}

	/**
	 * Falls back to defaultValue for blank text as well, so "   " is treated like null.
	 */
	public String getInformation(String defaultValue) {
		return information == null || information.isBlank() ? defaultValue : information;
	}

	public void setInformation(String information) {
		this.information = information;
	}

	/**
	 * Only codes 30, 42, 58 and 59 have text; null and any other code give "", which suits passing
	 * the result to getInformation(String) as the fallback.
	 */
	public String getDefaultInformationForType() {
		final String typeCode = getTypeCode();
		if (typeCode == null) return "";
		if (typeCode.equals("30")) return "Credit transfer";
		if (typeCode.equals("42")) return "Payment to bank account";
		if (typeCode.equals("58")) return "SEPA credit transfer";
		if (typeCode.equals("59")) return "SEPA direct debit";
		return "";
	}

	public String getCreditorId() {
		return creditorId;
	}

	public void setCreditorId(String creditorId) {
		this.creditorId = creditorId;
	}

	public String getBan() {
		return ban;
	}

	public String getBanNoSpaces() {
		if (ban == null) return null;
		return ban.trim().replace(" ", "");
	}

	public void setBan(String ban) {
		this.ban = ban;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	/**
	 * Both this and isSepaDirectDebit are true only for type code "59".
	 */
	public boolean isDirectDebit() {
		return "59".equals(typeCode);
	}

	public boolean isSepaDirectDebit() {
		return "59".equals(typeCode);
	}
}
