/*
 * Resolves a currency code to a display symbol through a fixed, immutable table built once when
 * the class loads. Callers use the static forCode method: it trims and upper-cases the input
 * before the lookup. A non-blank code missing from the table comes back as the trimmed input, so a
 * caller always gets a printable string for it.
 */
package org.brarilio.tools.commons.einvoice;

import java.util.Locale;
import java.util.Map;

/**
 * Lookup table mapping ISO 4217 currency codes to their conventional symbol (or the code itself
 * where none is commonly used).
 */
public final class CurrencySymbols {

    /**
     * Keys are upper-case three-letter codes, the form forCode converts its input to before the
     * lookup, so an entry written in lower case could never be found. Map.ofEntries throws during
     * class initialisation on a duplicate key or on a null key or value, so a repeated code here
     * makes the whole class unusable. Several codes share one symbol, so the table cannot be read
     * in reverse to recover a code from a symbol.
     */
    private static final Map<String, String> SYMBOLS = Map.ofEntries(
            Map.entry("AED", "\u062f.\u0625."), Map.entry("AFN", "Af"), Map.entry("ALL", "L"),
            Map.entry("AMD", "\u058f"), Map.entry("ANG", "\u0192"), Map.entry("AOA", "Kz"),
            Map.entry("ARS", "AR$"), Map.entry("AUD", "AU$"), Map.entry("AWG", "\u0192"),
            Map.entry("AZN", "\u043c\u0430\u043d"), Map.entry("BAM", "KM"), Map.entry("BBD", "BBD$"),
            Map.entry("BDT", "\u09f3"), Map.entry("BGN", "\u043b\u0432."), Map.entry("BHD", "BD"),
            Map.entry("BIF", "FBu"), Map.entry("BMD", "$"), Map.entry("BND", "B$"),
            Map.entry("BOB", "Bs."), Map.entry("BRL", "R$"), Map.entry("BSD", "$"),
            Map.entry("BTN", "Nu."), Map.entry("BWP", "P"), Map.entry("BYN", "Br"),
            Map.entry("BZD", "BZ$"), Map.entry("CAD", "CA$"), Map.entry("CDF", "FC"),
            Map.entry("CHF", "Fr."), Map.entry("CKD", "$"), Map.entry("CLP", "CL$"),
            Map.entry("CNY", "CN\u00a5"), Map.entry("COP", "CO$"), Map.entry("CRC", "\u20a1"),
            Map.entry("CUC", "CUC$"), Map.entry("CUP", "$MN"), Map.entry("CVE", "CV$"),
            Map.entry("CZK", "K\u010d"), Map.entry("DJF", "Fdj"), Map.entry("DKK", "kr."),
            Map.entry("DOP", "RD$"), Map.entry("DZD", "DA"), Map.entry("EGP", "E\u00a3"),
            Map.entry("EHP", "Ptas."), Map.entry("ERN", "Nkf"), Map.entry("ETB", "Br"),
            Map.entry("EUR", "\u20ac"), Map.entry("FJD", "FJ$"), Map.entry("FKP", "FK\u00a3"),
            Map.entry("FOK", "kr"), Map.entry("GBP", "\u00a3"), Map.entry("GEL", "\u20be"),
            Map.entry("GGP", "\u00a3"), Map.entry("GHS", "GH\u20b5"), Map.entry("GIP", "\u00a3"),
            Map.entry("GMD", "D"), Map.entry("GNF", "FG"), Map.entry("GTQ", "Q"),
            Map.entry("GYD", "G$"), Map.entry("HKD", "HK$"), Map.entry("HNL", "L"),
            Map.entry("HRK", "kn"), Map.entry("HTG", "G"), Map.entry("HUF", "Ft"),
            Map.entry("IDR", "Rp"), Map.entry("ILS", "\u20aa"), Map.entry("IMP", "\u00a3"),
            Map.entry("INR", "Rs."), Map.entry("IQD", "\u062f.\u0639."), Map.entry("IRR", "\ufdfc"),
            Map.entry("ISK", "kr"), Map.entry("JEP", "\u00a3"), Map.entry("JMD", "J$"),
            Map.entry("JOD", "JD"), Map.entry("JPY", "\u00a5"), Map.entry("KES", "KSh"),
            Map.entry("KGS", "\u0441"), Map.entry("KHR", "\u17db"), Map.entry("KID", "$"),
            Map.entry("KMF", "CF"), Map.entry("KPW", "\u20a9"), Map.entry("KRW", "\u20a9"),
            Map.entry("KWD", "KD"), Map.entry("KYD", "CI$"), Map.entry("KZT", "\u20b8"),
            Map.entry("LAK", "\u20adN"), Map.entry("LBP", "LL."), Map.entry("LKR", "Rs."),
            Map.entry("LRD", "L$"), Map.entry("LSL", "L"), Map.entry("LYD", "LD"),
            Map.entry("MAD", "DH"), Map.entry("MDL", "L"), Map.entry("MGA", "Ar"),
            Map.entry("MKD", "den"), Map.entry("MMK", "Ks"), Map.entry("MNT", "\u20ae"),
            Map.entry("MOP", "MOP$"), Map.entry("MRU", "UM"), Map.entry("MUR", "Rs."),
            Map.entry("MVR", "MRf"), Map.entry("MWK", "MK"), Map.entry("MXN", "MX$"),
            Map.entry("MYR", "RM"), Map.entry("MZN", "MTn"), Map.entry("NAD", "N$"),
            Map.entry("NGN", "\u20a6"), Map.entry("NIO", "C$"), Map.entry("NOK", "kr"),
            Map.entry("NPR", "Rs."), Map.entry("NZD", "NZ$"), Map.entry("OMR", "OR"),
            Map.entry("PAB", "B/."), Map.entry("PEN", "S/."), Map.entry("PGK", "K"),
            Map.entry("PHP", "\u20b1"), Map.entry("PKR", "Rs."), Map.entry("PLN", "z\u0142"),
            Map.entry("PND", "$"), Map.entry("PRB", "\u0440."), Map.entry("PYG", "\u20b2"),
            Map.entry("QAR", "QR"), Map.entry("RON", "L"), Map.entry("RSD", "din"),
            Map.entry("RUB", "\u20bd"), Map.entry("RWF", "FRw"), Map.entry("SAR", "SR"),
            Map.entry("SBD", "SI$"), Map.entry("SCR", "Rs."), Map.entry("SDG", "\u00a3SD"),
            Map.entry("SEK", "kr"), Map.entry("SGD", "S$"), Map.entry("SHP", "\u00a3"),
            Map.entry("SLE", "Le"), Map.entry("SLL", "Le"), Map.entry("SLS", "Sl"),
            Map.entry("SOS", "Sh.So."), Map.entry("SRD", "Sr$"), Map.entry("SSP", "SS\u00a3"),
            Map.entry("STN", "Db"), Map.entry("SVC", "\u20a1"), Map.entry("SYP", "LS"),
            Map.entry("SZL", "L"), Map.entry("THB", "\u0e3f"), Map.entry("TJS", "SM"),
            Map.entry("TMT", "m."), Map.entry("TND", "DT"), Map.entry("TOP", "T$"),
            Map.entry("TRY", "TL"), Map.entry("TTD", "TT$"), Map.entry("TVD", "$"),
            Map.entry("TWD", "NT$"), Map.entry("TZS", "TSh"), Map.entry("UAH", "\u20b4"),
            Map.entry("UGX", "USh"), Map.entry("USD", "$"), Map.entry("UYU", "$U"),
            Map.entry("UZS", "\u0441\u0443\u043c"), Map.entry("VED", "Bs."), Map.entry("VES", "Bs.F"),
            Map.entry("VND", "\u20ab"), Map.entry("VUV", "VT"), Map.entry("WST", "T"),
            Map.entry("XAF", "Fr"), Map.entry("XCD", "$"), Map.entry("XOF", "\u20a3"),
            Map.entry("XPF", "\u20a3"), Map.entry("YER", "YR"), Map.entry("ZAR", "R"),
            Map.entry("ZMW", "ZK"), Map.entry("ZWG", "ZiG"), Map.entry("ZWL", "Z$")
    );

    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private CurrencySymbols() {
    }

    /**
     * Returns the conventional symbol for a currency code.
     *
     * @param code ISO 4217 currency code (case-insensitive)
     * @return the symbol, or the code itself if no symbol is known or the code is blank
     */
    public static String forCode(String code) {
        // Null and blank input skip the lookup, because trim would fail on null and a blank code
        // can match no key.
        if (code == null || code.isBlank()) {
            // The input is returned unchanged, not trimmed: null stays null, and a string of three
            // spaces comes back as three spaces, so callers must handle both.
            return code;
        }

        String symbol = SYMBOLS.get(code.trim().toUpperCase(Locale.ROOT));
        // An unknown code falls back to the trimmed input in its original case, not upper-cased: "
        // xyz " yields "xyz".
        return symbol != null ? symbol : code.trim();
    }
}
