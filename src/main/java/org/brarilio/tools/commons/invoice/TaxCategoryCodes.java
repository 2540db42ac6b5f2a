/*
 * Names the tax category code strings and tells which categories take an exemption reason.
 */
package org.brarilio.tools.commons.invoice;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TaxCategoryCodes {

	public static final String STANDARD_RATE = "S";
	public static final String REVERSE_CHARGE = "AE";
	public static final String TAX_EXEMPT = "E";
	public static final String ZERO_TAX_PRODUCTS = "Z";
	public static final String UNTAXED_SERVICE = "O";
	public static final String INTRA_COMMUNITY = "K";
	public static final String FREE_EXPORT_ARTICLE = "G";

	public static Set<String> CATEGORY_CODES_WITH_EXEMPTION_REASON;
	static {
		// Four categories take a reason: E, K, AE and G; S, Z and O do not.
		CATEGORY_CODES_WITH_EXEMPTION_REASON = Stream.of(TAX_EXEMPT, INTRA_COMMUNITY, REVERSE_CHARGE, FREE_EXPORT_ARTICLE)
				.collect(Collectors.toSet());
	}

	/**
	 * Exact, case-sensitive set lookup, so "ae" or null returns false.
	 */
	public static boolean hasExemptionReason(String code) {
		return CATEGORY_CODES_WITH_EXEMPTION_REASON.contains(code);
	}
}
