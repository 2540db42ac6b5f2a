package org.brarilio.tools.commons.zugferd;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TaxCategoryCodes {

    /**
     * Standard rate
     */
    public static final String STANDARD_RATE = "S";

    /**
     * Reverse charge
     */
    public static final String REVERSE_CHARGE = "AE";

    /**
     * Tax exempt
     */
    public static final String TAX_EXEMPT = "E";

    /**
     * Zero rated goods
     */
    public static final String ZERO_TAX_PRODUCTS = "Z";

    /**
     * Services outside scope of tax
     */
    public static final String UNTAXED_SERVICE = "O";

    /**
     * Intra-community supply
     */
    public static final String INTRA_COMMUNITY = "K";

    /**
     * Free export item
     */
    public static final String FREE_EXPORT_ARTICLE = "G";

    /**
     * Tax categories that carry an exemption reason
     */
    public static Set<String> CATEGORY_CODES_WITH_EXEMPTION_REASON = Stream.of(
            TAX_EXEMPT,
            INTRA_COMMUNITY,
            REVERSE_CHARGE,
            FREE_EXPORT_ARTICLE
    ).collect(Collectors.toSet());


    /**
     * A null code returns false here because Collectors.toSet yields a HashSet.
     */
    public static boolean hasExemptionReason(String code) {
        return CATEGORY_CODES_WITH_EXEMPTION_REASON.contains(code);
    }

}
