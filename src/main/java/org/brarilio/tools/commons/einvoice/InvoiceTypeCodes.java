package org.brarilio.tools.commons.einvoice;

/**
 * UNTDID 1001 document type codes.
 */
public class InvoiceTypeCodes {
    public static final String INVOICE = "380";
    public static final String CREDITNOTE = "381";
    /**
     * Unlike the other codes this one has two digits.
     */
    public static final String DEBITNOTE = "84";
    public static final String CORRECTEDINVOICE = "384";
    public static final String PARTIAL_BILLING = "326"; // partial invoice, interim billing
}
