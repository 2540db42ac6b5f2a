/*
 * Maps unit-of-measure constants to their short code strings and back; forCode scans every
 * constant in declaration order and returns the first whose code text matches.
 */
package org.brarilio.tools.commons.zugferd;

public enum UnitCode {
    ARTICLE("NAR"),
    PIECE("H87"),
    UNIT("C62"),
    SET("SET"),
    PAIR("NPR"),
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
    MILE("SMI"),
    ;

    private final String code;

    UnitCode(String code) { this.code = code; }

    public String getCode() { return code; }

    public static UnitCode forCode(String code) {
        for (UnitCode v : values()) {
            // Interning both strings lets == match equal text; a null code throws
            // NullPointerException here.
            if (v.getCode().intern() == code.intern()) {
                return v;
            }
        }
        // Unknown codes yield null, so callers must check.
        return null;
    }
}
