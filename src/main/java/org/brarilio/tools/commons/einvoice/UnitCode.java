/*
 * Maps a fixed set of unit names to short unit codes; forCode scans every constant in declaration
 * order and returns null when no code matches.
 */
package org.brarilio.tools.commons.einvoice;

/**
 * UBL Unit Codes UN/ECE Recommendation 20.
 */
public enum UnitCode {

	ARTICLE("NAR"),
	PIECE("H87"),
	UNIT("C62"),
	SET("SET"),
	PAIR("PR"),
	HECTARE("HAR"),
	HOUR("HUR"),
	KILOGRAM("KGM"),
	KILOMETER("KMT"),
	KILOWATT_HOUR("KWH"),
	LUMP_SUM("LS"),
	LITRE("LTR"),
	MINUTE("MIN"),
	MILLIMETER_SQUARE("MMK"),
	MILLIMETER("MMT"),
	METER_SQUARE("MTK"),
	METER_CUBIC("MTQ"),
	METER("MTR"),
	SECOND("SEC"),
	PERCENT("P1"),
	TON_METRIC("TNE"),
	DAY("DAY"),
	WEEK("WEE"),
	MONTH("MON"),
	MILE("SMI");

	private final String code;

	UnitCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public static UnitCode forCode(String code) {
		for (UnitCode v : values()) {
			// Interned strings compare by identity exactly when their contents are equal, so
			// forCode("HUR") returns HOUR; a null code throws NullPointerException when intern is
			// called on it.
			if (v.getCode().intern()==code.intern()) return v;
		}
		return null;
	}

}
