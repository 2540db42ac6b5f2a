/*
 * Holds the settings for rendering an invoice: target format, number and date formatting,
 * language, several display modes kept as free strings, and how attachments are embedded. Each
 * option is a plain field with a getter and setter, and only the decimal separator setter changes
 * its input. getApplicableAttachmentsEmbedMode reads both the format and the configured embed mode
 * when it is called, so its result follows whatever was set last.
 */
package org.brarilio.tools.commons.invoice;

public class OutputOptions {
	/**
	 * Null is allowed here and takes its own branch in getApplicableAttachmentsEmbedMode.
	 */
	protected String format;
	/**
	 * Defaults to a comma, and setDecimalSeparator puts the comma back whenever it receives null
	 * or a blank string.
	 */
	protected String decimalSeparator = ",";
	/**
	 * Empty by default; unlike the decimal separator, its setter stores any value as given,
	 * including null.
	 */
	protected String thousandsSeparator = "";
	protected String dateFormat = "dd.mm.yyyy";
	protected String langCode;
	/**
	 * This and the other display and embed modes below are raw strings; this class does not check
	 * them against any set of allowed values.
	 */
	protected String quantityUnitDisplayMode;
	protected String taxCategoryDisplayMode;
	protected String taxDisplayMode;
	protected String taxExemptionReasonsDisplayMode;
	protected String logoDisplayMode;
	protected String paymentQrCodeDisplayMode;
	protected String pageNumbersDisplayMode;
	protected String attachmentsEmbedMode;
	protected String roundingAmountDisplayMode;

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getDecimalSeparator() {
		return decimalSeparator;
	}

	public void setDecimalSeparator(String decimalSeparator) {
		// A blank input such as "  " counts the same as null, so this setter can never clear the
		// separator to an empty value.
		if (decimalSeparator == null || decimalSeparator.isBlank()) {
			decimalSeparator = ",";
		}
		this.decimalSeparator = decimalSeparator;
	}

	public String getThousandsSeparator() {
		return thousandsSeparator;
	}

	public void setThousandsSeparator(String thousandsSeparator) {
		this.thousandsSeparator = thousandsSeparator;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getLangCode() {
		return langCode;
	}

	public void setLangCode(String langCode) {
		this.langCode = langCode;
	}

	public String getQuantityUnitDisplayMode() {
		return quantityUnitDisplayMode;
	}

	public void setQuantityUnitDisplayMode(String quantityUnitDisplayMode) {
		this.quantityUnitDisplayMode = quantityUnitDisplayMode;
	}

	public String getTaxCategoryDisplayMode() {
		return taxCategoryDisplayMode;
	}

	public void setTaxCategoryDisplayMode(String taxCategoryDisplayMode) {
		this.taxCategoryDisplayMode = taxCategoryDisplayMode;
	}

	public String getTaxDisplayMode() {
		return taxDisplayMode;
	}

	public void setTaxDisplayMode(String taxDisplayMode) {
		this.taxDisplayMode = taxDisplayMode;
	}

	public String getTaxExemptionReasonsDisplayMode() {
		return taxExemptionReasonsDisplayMode;
	}

	public void setTaxExemptionReasonsDisplayMode(String taxExemptionReasonsDisplayMode) {
		this.taxExemptionReasonsDisplayMode = taxExemptionReasonsDisplayMode;
	}

	public String getLogoDisplayMode() {
		return logoDisplayMode;
	}

	public void setLogoDisplayMode(String logoDisplayMode) {
		this.logoDisplayMode = logoDisplayMode;
	}

	public String getPaymentQrCodeDisplayMode() {
		return paymentQrCodeDisplayMode;
	}

	public void setPaymentQrCodeDisplayMode(String paymentQrCodeDisplayMode) {
		this.paymentQrCodeDisplayMode = paymentQrCodeDisplayMode;
	}

	public String getPageNumbersDisplayMode() {
		return pageNumbersDisplayMode;
	}

	public void setPageNumbersDisplayMode(String pageNumbersDisplayMode) {
		this.pageNumbersDisplayMode = pageNumbersDisplayMode;
	}

	public String getAttachmentsEmbedMode() {
		return attachmentsEmbedMode;
	}

	public void setAttachmentsEmbedMode(String attachmentsEmbedMode) {
		this.attachmentsEmbedMode = attachmentsEmbedMode;
	}

	/*
	 * Returns the embed mode accepted by the output format: non-ZUGFeRD formats always get XML,
	 * otherwise the configured mode applies, defaulting to BOTH.
	 */
	public FileEmbedMode getApplicableAttachmentsEmbedMode() {
		// With no format set, the configured mode is still used when present; forName only gets a
		// non-null name on this path, and otherwise BOTH is returned directly.
		if (format == null) {
			if (attachmentsEmbedMode != null) {
				return FileEmbedMode.forName(attachmentsEmbedMode, FileEmbedMode.BOTH);
			}
			return FileEmbedMode.BOTH;
		}
		// The test is a case-insensitive substring match, so "PDF-ZUGFeRD" and "zugferd-xml" both
		// count as ZUGFeRD, while "xrechnung" takes the XML branch.
		final boolean isZugferd = (format.toLowerCase().indexOf("zugferd") >= 0);
		if (!isZugferd) {
			return FileEmbedMode.XML;
		} else {
			return FileEmbedMode.forName(attachmentsEmbedMode, FileEmbedMode.BOTH);
		}
	}

	public String getRoundingAmountDisplayMode() {
		return roundingAmountDisplayMode;
	}

	public void setRoundingAmountDisplayMode(String roundingAmountDisplayMode) {
		this.roundingAmountDisplayMode = roundingAmountDisplayMode;
	}
}
