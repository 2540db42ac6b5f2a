package org.brarilio.tools.commons.invoice;

/**
 * Invoice type codes, kept as strings for the type-code element of the XML output.
 */
public class InvoiceTypeCodes {

    /**
     * Commercial invoice
     */
    public static final String INVOICE = "380";

    /**
     * Credit note
     *     
     * Note to "credit note":
     * Don't use for reducing a invoice total amount with price reductions etc.
     * You can add this information as "info text" to the invoice below the (regular)
     * invoice line items.
     * This invoice type is for e.g. returned items or real credits.
     */
    public static final String CREDITNOTE = "381";

    /**
     * Debit note
     */
    public static final String DEBITNOTE = "383";

    /**
     * Corrected invoice
     */
    public static final String CORRECTEDINVOICE = "384";

    /**
     * Partial billing
     */
    public static final String PARTIAL_BILLING = "326";
}
