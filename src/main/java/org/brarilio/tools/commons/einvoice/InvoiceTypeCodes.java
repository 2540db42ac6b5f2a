package org.brarilio.tools.commons.einvoice;

/**
 * UNTDID 1001 document type codes.
 */
public class InvoiceTypeCodes {
    public static final String INVOICE = "380";
    public static final String CREDITNOTE = "381";
    public static final String DEBITNOTE = "383";
    public static final String CORRECTEDINVOICE = "384";
    public static final String PARTIAL_BILLING = "326"; // partial invoice, interim billing
}
