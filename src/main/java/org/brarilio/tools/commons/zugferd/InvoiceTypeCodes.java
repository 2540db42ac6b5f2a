/*
 * Document type codes, one constant per kind of invoice. They are kept as strings, not numbers.
 */
package org.brarilio.tools.commons.zugferd;

public class InvoiceTypeCodes {

    public static final String INVOICE = "380";

    public static final String CREDITNOTE = "381";

    public static final String DEBITNOTE = "383";

    public static final String CORRECTEDINVOICE = "384";

    public static final String PARTIAL_BILLING = "326";
    
}
