package org.brarilio.tools.commons.einvoice;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * VAT category code from UNTDID 5305
 */
public class TaxCategoryCodes {

    // UNTDID 5305 code list
    public static final String STANDARD_RATE = "S"; // Standard rate
    public static final String REVERSE_CHARGE = "AE"; // VAT reverse charge
    public static final String TAX_EXEMPT = "E"; // Exempt from tax
    public static final String ZERO_TAX_PRODUCTS = "Z"; // Zero rated goods
    public static final String UNTAXED_SERVICE = "O"; // Services outside scope of tax
    public static final String INTRA_COMMUNITY = "K"; // VAT exempt for EEA intra-community supply of goods and services
    public static final String FREE_EXPORT_ARTICLE = "G"; // Free export item, VAT not charged

    // send exemption reason if a tax category code is either
    // E - Exempt from Tax
    // AE - VAT Reverse Charge
    // K - VAT exempt for EEA intra-community supply of goods and services
    // G - Free export item, VAT not charged
    // O - Services outside scope of tax
    public static Set<String> CATEGORY_CODES_WITH_EXEMPTION_REASON =
            Stream.of("E", "K", "AE", "G", "O")
            .collect(Collectors.toSet());

    /**
     * Exact, case-sensitive match; "ae" or a null code gives false.
     */
    public static boolean needsExemptionReason(String code) {
        return CATEGORY_CODES_WITH_EXEMPTION_REASON.contains(code);
    }

    /**
     * Only O can go without a rate. A null code still counts as needing one.
     */
    public static boolean needsTaxRate(String code) {
        return !UNTAXED_SERVICE.equals(code);
    }
}
