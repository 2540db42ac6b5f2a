package org.brarilio.tools.commons.zugferd;

/**
 * Options defining the exact output of an invoice.
 */
public class OutputOptions {
    /**
     * Document format
     */
    protected String format;

    /**
     * Decimal separator used for formatting numbers, any String, default: ","
     */
    protected String decimalSeparator = ",";

    /**
     * String used to separate groups of thousands e.g. "," for formatting: 1,000,000, default: ""
     */
    protected String thousandsSeparator = "";

    /**
     * Used date format, default: "dd.mm.yyyy"
     */
    protected String dateFormat = "dd.mm.yyyy";

    /**
     * Predefined formatting language, default: not set
     */
    protected String langCode;

    /**
     * Display mode of the quantity unit
     */
    protected String quantityUnitDisplayMode;

    /**
     * Display mode of the tax category codes
     */
    protected String taxCategoryDisplayMode;

    /**
     * Display mode of the taxes
     */
    protected String taxDisplayMode;

    /**
     * Display mode of the tax exemption reasons
     */
    protected String taxExemptionReasonsDisplayMode;

    /**
     * Display mode of the company logo
     */
    protected String logoDisplayMode;

    /**
     * Display mode of the payment QR code
     */
    protected String paymentQrCodeDisplayMode;

    /**
     * Display mode of the page numbers
     */
    protected String pageNumbersDisplayMode;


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
        // Null or blank input falls back to ",", so the separator is never empty or blank.
        if (decimalSeparator == null || decimalSeparator.isBlank()) {
            decimalSeparator = ",";
        }
        this.decimalSeparator = decimalSeparator;
    }

    public String getThousandsSeparator() {
        return thousandsSeparator;
    }

    /**
     * Unlike the decimal separator, this keeps null and blank values as given.
     */
    public void setThousandsSeparator(String thousandsSeparator) {
        this.thousandsSeparator = thousandsSeparator;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    /**
     * The pattern is stored unchecked. Its letters mean whatever the formatter that reads it
     * defines.
     */
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getLangCode() {
        return langCode;
    }

    /**
     * Stored as given. This setter does not change the separators or the date format.
     */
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
}
