package org.brarilio.tools.commons.einvoice;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Output options to generate the invoice with
 * 
 * Renderer command renders the invoice based on arguments passed with this
 * class
 */

public class OutputOptions {
    /**
     * Output format
     */
    protected String format;

    /**
     * The default output uses a decimal comma with no grouping, which gives 1230,00.
     */
    protected String decimalSeparator = ",";

    protected String thousandsSeparator = "";

    /**
     * Lowercase "mm" is a key matched in formatDate(), not a SimpleDateFormat pattern.
     */
    protected String dateFormat = "dd.mm.yyyy";

    protected String taxDisplayMode;
    protected String taxExemptionReasonsDisplayMode;

    /**
     * Two letter lang code:
     * 
     * de, fr, en, es
     */
    protected String langCode;

    /**
     * Quantity unit display mode:
     * 
     * auto - display the quantity unit symbol only if unit attribute does not exist
     */
    protected String quantityUnitDisplayMode;

    /**
     * Attachments embed mode
     * 
     * xml - embed invoice XML file only
     * 
     * pdf - embed invoice PDF file only
     * 
     * both - embed both files
     */
    protected String attachmentsEmbedMode;

    protected String taxCategoryDisplayMode;
    protected String logoDisplayMode;
    protected String logoSizeMode;
    protected String rowNumberDisplayMode;
    protected String addressWindowMode;
    protected String paymentQrCodeDisplayMode;
    protected String notesSubjectCodeDisplayMode;
    protected String quantityDisplayMode;

    protected String pageNumbersDisplayMode;
    protected String roundingAmountDisplayMode;

    /**
     * Generated PDF/A file
     */
    protected BinaryObject pdfaFile;

    /**
     * Non-PDF/A file
     */
    protected BinaryObject pdfFile;

    /**
     * Optional XML file when generating zugferd hybrid formats
     */
    protected BinaryObject xmlFile;

    /**
     * Preview HTML
     */
    protected String html;

    /**
     * Return PDF/A format
     * 
     * Possible values:
     * 
     * xrechnung, ubl, zugferd-basic, zugferd-minimum, zugferd-extended,
     * zugferd-en16931, zugferd-ubl21-basic, zugferd-ubl21-en16931,
     * zugferd-ubl21-extended, xrechnung-3.0, xrechnung-2.3,
     * xrechnung-2.2, xrechnung-2.1, xrechnung-2.0, xrechnung-1.2,
     * xrechnung-1.1, xrechnung-1.0
     * 
     * @return String
     */
    public String getFormat() {
        return format;
    }

    /**
     * Set PDF/A format
     * 
     * Possible values:
     * 
     * xrechnung, ubl, zugferd-basic, zugferd-minimum, zugferd-extended,
     * zugferd-en16931, zugferd-ubl21-basic, zugferd-ubl21-en16931,
     * zugferd-ubl21-extended, xrechnung-3.0, xrechnung-2.3,
     * xrechnung-2.2, xrechnung-2.1, xrechnung-2.0, xrechnung-1.2,
     * xrechnung-1.1, xrechnung-1.0
     * 
     * @param format
     */
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Return decimal separator
     * 
     * Standard is a comma "," like 1,23
     * 
     * But you could also use a "." like 1.23
     * 
     * @return
     */
    public String getDecimalSeparator() {
        return this.decimalSeparator;
    }

    public void setDecimalSeparator(String decimalSeparator) {
        // Null or blank input falls back to the comma, so the separator is never empty.
        if (decimalSeparator == null || decimalSeparator.isBlank()) {
            decimalSeparator = ",";
        }
        this.decimalSeparator = decimalSeparator;
    }

    /**
     * Get thousands separator
     * 
     * Standard is no thousands separator, so empty string
     * 
     * Standard would be "." which splits 1230 into "1.230,00"
     * 
     * But send "," as separator the invoice values are displayed as
     * "1,230" or "1,230,00"
     * 
     * @return
     */
    public String getThousandsSeparator() {
        return thousandsSeparator;
    }

    /**
     * Set thousands separator
     * 
     * Available values:
     * 
     * "," => displays 1,230 or 1,230,00
     * 
     * "." => displays 1.230 or 1.230,00
     * 
     * " " => displays 1 230 or 1 230,00
     * 
     * "'" => displays 1'230 or 1'230,00
     * 
     * "" => displays 1230 or 1230,00 [default]
     * 
     * @param thousandsSeparator
     */
    public void setThousandsSeparator(String thousandsSeparator) {
        this.thousandsSeparator = thousandsSeparator;
    }

    /**
     * Return date format
     * 
     * Available values are:
     * 
     * dd.mm.yyyy (standard)
     * 
     * dd/mm/yyyy
     * 
     * mm/dd/yyyy
     * 
     * yyyy-mm-dd
     * 
     * yyyy/mm/dd
     * 
     * @return
     */
    public String getDateFormat() {
        return dateFormat;
    }

    /**
     * Set date format for invoice output
     * 
     * Available values are:
     * 
     * dd.mm.yyyy => 24.12.2020
     * 
     * dd/mm/yyyy => 24/12/2020
     * 
     * mm/dd/yyyy => 12/24/2020
     * 
     * yyyy-mm-dd => 2020-12-24
     * 
     * yyyy/mm/dd => 2020/12/24
     * 
     * @param dateFormat
     */
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * Return language code
     * 
     * Possible values:
     * 
     * en, de, fr, es
     * 
     * @return
     */
    public String getLangCode() {
        return langCode;
    }

    /**
     * Set invoice output language
     * 
     * Supported language codes:
     * 
     * en, de, fr, es
     * 
     * @param langCode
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

    /**
     * Possible values:
     * 
     * auto, always, never
     * 
     * @return
     */
    public String getTaxDisplayMode() {
        return taxDisplayMode;
    }

    /**
     * Possible values:
     * 
     * auto, always, never
     * 
     * @param taxDisplayMode
     */
    public void setTaxDisplayMode(String taxDisplayMode) {
        this.taxDisplayMode = taxDisplayMode;
    }

    /**
     * Possible values:
     * 
     * auto, always, never
     * 
     * @return
     */
    public String getTaxExemptionReasonsDisplayMode() {
        return taxExemptionReasonsDisplayMode;
    }

    /**
     * Rules for tax exemption reasons display
     * 
     * Possible values:
     * 
     * auto, always, never
     * 
     * @param taxExemptionReasonsDisplayMode
     */
    public void setTaxExemptionReasonsDisplayMode(String taxExemptionReasonsDisplayMode) {
        this.taxExemptionReasonsDisplayMode = taxExemptionReasonsDisplayMode;
    }

    public String getLogoDisplayMode() {
        return logoDisplayMode;
    }

    public void setLogoDisplayMode(String logoDisplayMode) {
        this.logoDisplayMode = logoDisplayMode;
    }

    public String getLogoSizeMode() {
        return logoSizeMode;
    }

    public void setLogoSizeMode(String logoSizeMode) {
        this.logoSizeMode = logoSizeMode;
    }

    /**
     * Return "address window" mode which selects the fields that are shown in the "address window".
     * 
     * When set to "auto", the format of the invoice determines the expected behavior.
     * 
     * @return
     */
    public String getAddressWindowMode() {
        return addressWindowMode;
    }

    /**
     * Set "address window" mode which selects the fields that are shown in the "address window".
     * 
     * When set to "auto", the format of the invoice determines the expected behavior.
     *
     * @param addressWindowMode
     */
    public void setAddressWindowMode(String addressWindowMode) {
        this.addressWindowMode = addressWindowMode;
    }

    /**
     * Possible values:
     * 
     * auto, always, never
     * 
     * @return
     */
    public String getPaymentQrCodeDisplayMode() {
        return paymentQrCodeDisplayMode;
    }

    /**
     * Possible values:
     * 
     * auto, always, never
     * 
     * @param paymentQrCodeDisplayMode
     */
    public void setPaymentQrCodeDisplayMode(String paymentQrCodeDisplayMode) {
        this.paymentQrCodeDisplayMode = paymentQrCodeDisplayMode;
    }

    /**
     * Possible values:
     * 
     * auto, always, never
     * 
     * @return
     */
    public String getPageNumbersDisplayMode() {
        return pageNumbersDisplayMode;
    }

    /**
     * Possible values:
     * 
     * auto, always, never
     * 
     * @param pageNumbersDisplayMode
     */
    public void setPageNumbersDisplayMode(String pageNumbersDisplayMode) {
        this.pageNumbersDisplayMode = pageNumbersDisplayMode;
    }

    /**
     * Return XML embed mode
     * 
     * Applicable only for Zugferd formats.
     * 
     * Possible values:
     * 
     * xml - embeds only the XML file
     * 
     * none - does not embed the XML file
     * 
     * both - embeds both the UBL and the Zugferd file
     * 
     * @return
     */
    public String getAttachmentsEmbedMode() {
        return attachmentsEmbedMode;
    }

    /**
     * Set XML embed mode
     * 
     * Applicable only for Zugferd formats.
     * 
     * Possible values:
     * 
     * xml - embeds only the outer XML file (UBL)
     * 
     * zugferd - embeds the inner XML file (Zugferd)
     * 
     * both - embeds both the outer and the inner XML file
     * 
     * supplements - embed additional supplement files
     * 
     * none - does not embed any XML file
     * 
     * original - embed original provided attachments
     * 
     * @param attachmentsEmbedMode
     */
    public void setAttachmentsEmbedMode(String attachmentsEmbedMode) {
        this.attachmentsEmbedMode = attachmentsEmbedMode;
    }

    /**
     * XML embed mode
     * 
     * @return
     */
    public FileEmbedMode getApplicableAttachmentsEmbedMode() {
        // Without a format, the requested embed mode is used, and unknown or missing names fall
        // back to BOTH.
        if (format == null) {
            // No format set
            if (attachmentsEmbedMode != null) {
                return FileEmbedMode.forName(attachmentsEmbedMode, FileEmbedMode.BOTH);
            } else {
                return FileEmbedMode.BOTH;
            }
        }

        // Any format containing "zugferd", in any case, counts as Zugferd. Every other format
        // always embeds only the XML, whatever attachmentsEmbedMode says.
        boolean isZugferd = format.toLowerCase(Locale.ROOT).indexOf("zugferd") >= 0;
        if (!isZugferd) {
            // Non-zugferd format, embed XML only.
            return FileEmbedMode.XML;
        }

        // For Zugferd formats a null or unknown mode name falls back to BOTH.
        return FileEmbedMode.forName(attachmentsEmbedMode, FileEmbedMode.BOTH);
    }

    /**
     * Return rounding in amounts mode
     * 
     * @return
     */
    public String getRoundingAmountDisplayMode() {
        return roundingAmountDisplayMode;
    }

    /**
     * Set rounding amount display mode
     * 
     * "off": rendering program works as usual
     * 
     * "cash": invoice is rendered in cash rounding mode if the document settings have cash rounding activated.
     * 
     * @param roundingAmountDisplayMode
     */
    public void setRoundingAmountDisplayMode(String roundingAmountDisplayMode) {
        this.roundingAmountDisplayMode = roundingAmountDisplayMode;
    }

    /**
     * Get notes subject code display mode
     * 
     * @return
     */
    public String getNotesSubjectCodeDisplayMode() {
        return notesSubjectCodeDisplayMode;
    }

    /**
     * Set share of notes for a subject code to render in invoice summary.
     * 
     * Possible values are:
     * 
     * off/none/no - no notes will be displayed for subject codes
     * 
     * all/every - every note with a subject code will be displayed
     * 
     * share: a certain percentage of notes will be displayed
     * 
     * Example: share:10 -> 10% of all notes with a BusinessTermCode will be displayed
     * 
     * Sample: display every note with a UN/ECE 4451 Business Term code:
     * 
     * all
     * 
     * Sample: Display only half of these notes
     * 
     * share:50
     * 
     * @param notesSubjectCodeDisplayMode
     */
    public void setNotesSubjectCodeDisplayMode(String notesSubjectCodeDisplayMode) {
        this.notesSubjectCodeDisplayMode = notesSubjectCodeDisplayMode;
    }

    /**
     * Get number of first rendered row in invoice
     * 
     * @return
     */
    public String getRowNumberDisplayMode() {
        return rowNumberDisplayMode;
    }

    /**
     * Set number of first rendered item row
     * 
     * Pass "0" if you don't want to render row numbers at all
     * 
     * Pass "1" to render each item with a line number, starting with the first one
     * 
     * Pass "10" to start with number 10, then 11, then 12 and so on
     * 
     * @param rowNumberDisplayMode
     */
    public void setRowNumberDisplayMode(String rowNumberDisplayMode) {
        this.rowNumberDisplayMode = rowNumberDisplayMode;
    }

    /**
     * Get quantity display mode
     * 
     * @return
     */
    public String getQuantityDisplayMode() {
        return quantityDisplayMode;
    }

    /**
     * Set quantity display mode
     * 
     * Possible values:
     * 
     * Standard Zugferd-style mode: "qty-unit"
     * 
     * 1:1 quantity/unit strings: "qty/unit" (eg 3/kg for 3kg)
     * 
     * @param quantityDisplayMode
     */
    public void setQuantityDisplayMode(String quantityDisplayMode) {
        this.quantityDisplayMode = quantityDisplayMode;
    }

    /**
     * Format date value with the configured date format
     * 
     * @param date
     * @return
     */
    public String formatDate(Date date) {
        if (date == null) {
            return "";
        }

        // In SimpleDateFormat, "mm" means minutes. Each option key is therefore mapped to an
        // explicit pattern that uses "MM" for months, instead of passing the key through.
        String df = getDateFormat();
        if (df == null) {
            df = "dd.MM.yyyy";
        }

        // Allowed formats are:
        //
        // dd.mm.yyyy (standard)
        //
        // dd/mm/yyyy
        //
        // mm/dd/yyyy
        //
        // yyyy-mm-dd
        //
        // yyyy/mm/dd
        if (df.equals("dd/mm/yyyy")) {
            return new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(date);
        }

        if (df.equals("mm/dd/yyyy")) {
            return new SimpleDateFormat("MM/dd/yyyy", Locale.ROOT).format(date);
        }

        if (df.equals("yyyy-mm-dd")) {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(date);
        }

        if (df.equals("yyyy/mm/dd")) {
            return new SimpleDateFormat("yyyy/MM/dd", Locale.ROOT).format(date);
        }

        // All other values fallback to "dd.mm.yyyy"
        return new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(date);
    }

    /**
     * Get decimal format for current invoice numbers
     * 
     * Should be used as method to format decimal numbers
     * 
     * @return
     */
    public DecimalFormat getDecimalFormat() {
        // The pattern groups digits in threes and allows up to 3 fraction digits. The format*
        // methods override the fraction digits afterwards.
        DecimalFormat df = new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
        DecimalFormatSymbols dfsym = DecimalFormatSymbols.getInstance(Locale.ROOT);

        String decimalSep = getDecimalSeparator();
        if (decimalSep == null || decimalSep.isBlank()) {
            decimalSep = ",";
        }
        // Only the first character is used, so a separator longer than one character is cut down.
        dfsym.setDecimalSeparator(decimalSep.charAt(0));

        String thousandsSep = getThousandsSeparator();
        // An empty separator turns grouping off. A blank " " is not empty, so it groups with a
        // space.
        if (thousandsSep == null || thousandsSep.isEmpty()) {
            df.setGroupingUsed(false);
        } else {
            df.setGroupingUsed(true);
            // Only the first character is used as the grouping separator.
            dfsym.setGroupingSeparator(thousandsSep.charAt(0));
        }

        // The symbols must be set after they are changed, because the DecimalFormat works with the
        // symbols it is given at this call.
        df.setDecimalFormatSymbols(dfsym);
        return df;
    }

    /**
     * Format quantity value
     * 
     * @param value
     * @return
     */
    public String formatQuantity(BigDec value) {
        if (value == null) {
            return "";
        }

        DecimalFormat df = getDecimalFormat();
        // Trailing zeros are dropped. For example, 1234.5 with "." grouping and "," decimals gives
        // "1.234,5".
        df.setMinimumFractionDigits(0);
        df.setMaximumFractionDigits(4);
        return value.round(4).format(df);
    }

    /**
     * Format percent value
     * 
     * @param value
     * @return
     */
    public String formatPercent(BigDec value) {
        if (value == null) {
            // A null value still yields the bare percent sign, so templates show "%" rather than
            // nothing.
            return "%";
        }

        DecimalFormat df = getDecimalFormat();
        df.setMinimumFractionDigits(0);
        df.setMaximumFractionDigits(2);
        return value.round(2).format(df) + "%";
    }

    /**
     * Format amount with 2 to 2 fraction digits
     * 
     * @param value
     * @param symbol Currency symbol to append to amount
     * @return
     */
    public String formatAmount22(BigDec value, String symbol) {
        if (value == null) {
            // A null value returns only the symbol, which may itself be null.
            return symbol;
        }

        DecimalFormat df = getDecimalFormat();
        // Exactly two decimals are shown. For example, 12.5 with symbol "EUR" gives "12,50 EUR".
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);

        String str = value.round(2).format(df);

        if (symbol != null) {
            str += " " + symbol;
        }

        return str;
    }

    /**
     * Format amount with 2 to 4 fraction digits
     * 
     * @param value
     * @param symbol Currency symbol to append to amount
     * @return
     */
    public String formatAmount24(BigDec value, String symbol) {
        if (value == null) {
            return symbol;
        }

        DecimalFormat df = getDecimalFormat();
        df.setMinimumFractionDigits(2);
        // Between 2 and 4 decimals are shown. For example, 1.23456 gives "1,2346" and 3 gives
        // "3,00".
        df.setMaximumFractionDigits(4);
        String str = value.round(4).format(df);

        if (symbol != null) {
            str += " " + symbol;
        }

        return str;
    }

    /**
     * Return generated PDF/A file
     * 
     * @return
     */
    public BinaryObject getPdfaFile() {
        return pdfaFile;
    }

    /**
     * Set Generated PDF/A file
     * 
     * @param pdfaFile
     */
    public void setPdfaFile(BinaryObject pdfaFile) {
        this.pdfaFile = pdfaFile;
    }

    /**
     * Return normal PDF file
     * 
     * @return
     */
    public BinaryObject getPdfFile() {
        return pdfFile;
    }

    /**
     * Set normal PDF file
     * 
     * @param pdfFile
     */
    public void setPdfFile(BinaryObject pdfFile) {
        this.pdfFile = pdfFile;
    }

    /**
     * Get rendered XML file in hybrid Zugferd formats
     * 
     * @return
     */
    public BinaryObject getXmlFile() {
        return this.xmlFile;
    }

    /**
     * Set rendered XML file in hybrid Zugferd formats
     * 
     * @param xmlFile
     */
    public void setXmlFile(BinaryObject xmlFile) {
        this.xmlFile = xmlFile;
    }

    /**
     * Return HTML for preview page
     * 
     * @return
     */
    public String getHtml() {
        return html;
    }

    /**
     * Set HTML for preview page
     * 
     * @param html
     */
    public void setHtml(String html) {
        this.html = html;
    }

}
