/*
 * Collects payment fields and writes them as twelve newline-terminated lines beginning with BCD.
 * Callers fill the fields through the setters, then call build. build first validates that
 * recipient, IBAN, currency, amount and purpose text are non-null, and that version 001 has a BIC.
 * It then writes each field trimmed, with null optional fields as empty lines so every field keeps
 * its line position.
 */
package org.brarilio.tools.commons.misc;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class EpcStringBuilder {
	
	public static final String V_001 = "001";
	public static final String V_002 = "002";
	
	public static final String C_EUR = "EUR"; // Euro
	
	private String version = V_002;
	private String currency = C_EUR;
	private String bic;
	private String recipient;
	private String iban;
	private BigDecimal paymentAmount;
	private String purposeCode;
	private String structuredReference;
	private String purposeText;
	private String note;
	
	private final DecimalFormat numberFormat;
	
	public EpcStringBuilder() {
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ROOT);
		symbols.setDecimalSeparator('.');
		// Locale.ROOT symbols with '.' make the decimal point independent of the default locale.
		// The pattern "0.##" prints at most two decimals, no grouping and no trailing zeros, so
		// 100 prints as 100 and 12.5 as 12.5.
		numberFormat = new DecimalFormat("0.##", symbols);
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getBic() {
		return bic;
	}

	public void setBic(String bic) {
		this.bic = bic;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getIban() {
		return iban;
	}

	public void setIban(String iban) {
		if (iban != null) {
			// Only spaces are stripped, so "AB12 3456" becomes "AB123456"; tabs and other
			// whitespace stay.
			iban = iban.replace(" ", "");
		}
		this.iban = iban;
	}

	public BigDecimal getPaymentAmount() {
		return paymentAmount;
	}

	public void setPaymentAmount(BigDecimal paymentAmount) {
		this.paymentAmount = paymentAmount;
	}
	
	public void setPaymentAmount(double paymentAmount) {
		// BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 stays exactly 0.1.
		this.paymentAmount = BigDecimal.valueOf(paymentAmount);
	}

	public String getPurposeCode() {
		return purposeCode;
	}

	public void setPurposeCode(String purposeCode) {
		this.purposeCode = purposeCode;
	}

	public String getStructuredReference() {
		return structuredReference;
	}

	public void setStructuredReference(String structuredReference) {
		this.structuredReference = structuredReference;
	}

	public String getPurposeText() {
		return purposeText;
	}

	public void setPurposeText(String purposeText) {
		this.purposeText = purposeText;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * Returns the same instance that build uses, so changing its pattern or symbols changes the
	 * amount line.
	 */
	public DecimalFormat getNumberFormat() {
		return numberFormat;
	}
	
	/**
	 * Throws with the key in the message, such as "iban must not be null". Empty strings pass this
	 * check.
	 */
	private void checkValueSet(String key, Object value) {
		if (value == null) {
			throw new RuntimeException(String.format("%s must not be null", key));
		}
	}
	
	private void validate() {
		
		// Runs before the null checks, so version 001 without a BIC fails with this message even
		// when other fields are also missing.
		if (V_001.equals(version) && bic == null) {
			throw new RuntimeException("BIC must be set when using Version 001");
		}
		
		checkValueSet("recipient", recipient);
		checkValueSet("iban", iban);
		checkValueSet("currency", currency);
		checkValueSet("paymentAmount", paymentAmount);
		checkValueSet("purposeText", purposeText);
	}
	
	/**
	 * Null becomes an empty string so the line is still written and later fields do not shift up.
	 */
	private String toString(String value) {
		if (value == null) {
			return "";
		}
		return value.trim();
	}
	
	private String toCurrencyAmount(String currency, BigDecimal value) {
		if (currency == null || value == null) {
			throw new RuntimeException("Currency and value are required");
		}
		// The amount passes through double before formatting, so currency EUR with 12.50 gives
		// "EUR12.5".
		return String.format("%s%s", currency, numberFormat.format(value.doubleValue()));
	}
	
	public String build() {
		
		validate();
		
		final StringBuilder sb = new StringBuilder();
		sb.append("BCD").append("\n");
		sb.append(toString(version)).append("\n");
		sb.append("1").append("\n"); // character set
		sb.append("SCT").append("\n"); // Business Identifier
		sb.append(toString(bic)).append("\n");
		sb.append(toString(recipient)).append("\n");
		sb.append(toString(iban)).append("\n");
		sb.append(toCurrencyAmount(currency, paymentAmount)).append("\n");
		sb.append(toString(purposeCode)).append("\n");
		sb.append(toString(structuredReference)).append("\n");
		sb.append(toString(purposeText)).append("\n");
		// Every line, including the last, ends with a newline.
		sb.append(toString(note)).append("\n");
		
		return sb.toString();
	}

}
