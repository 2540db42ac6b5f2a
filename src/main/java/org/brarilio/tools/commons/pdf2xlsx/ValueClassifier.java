package org.brarilio.tools.commons.pdf2xlsx;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classifies cell strings and coerces each value to an Excel-ready {@link CellValue}: dates, numbers,
 * percentages and currency amounts, with values that do not parse cleanly left as text.
 */
final class ValueClassifier {

    private static final int MAX_GROUPED_INT_DIGITS = 11;
    private static final int MAX_PLAIN_INT_DIGITS = 10;

    /** Locale inferred for a column's numeric text. */
    enum Locale {

        GERMAN,
        US,
        NEUTRAL
    }

    /**
     * Month-vs-day order of the document's dates, inferred from tokens with an unambiguous side (a value
     * above 12, which cannot be a month).
     */
    enum DateOrder {

        DAY_FIRST,
        MONTH_FIRST,
        UNKNOWN
    }

    private static final Pattern DE_NUMBER = Pattern.compile("[+-]?(\\d{1,3}(\\.\\d{3})+|\\d+)(,\\d+)?");
    private static final Pattern DE_SPACE = Pattern.compile("[+-]?\\d{1,3}( \\d{3})+(,\\d+)?");
    private static final Pattern US_NUMBER = Pattern.compile("[+-]?(\\d{1,3}(,\\d{3})+|\\d+)(\\.\\d+)?");
    private static final Pattern US_SPACE = Pattern.compile("[+-]?\\d{1,3}( \\d{3})+(\\.\\d+)?");
    static final Pattern OUT_OF =
            Pattern.compile("(\\d{1,2}[.,]\\d{1,3})\\s?/\\s?(10|20|100)");

    static final Pattern LEADING_COLONS =
            Pattern.compile("^(?::\\s*)+(?=\\d)");
    static final Pattern DOT_SPACE_GROUPED =
            Pattern.compile("[+-]?\\d{1,3}(\\. \\d{3})+(,\\d+)?");
    private static final Pattern TWO_DECIMAL_TAIL =
            Pattern.compile("\\d[.,]\\d{2}$");

    static final Pattern LONG_HEAD_THREE_PLACES =
            Pattern.compile("[+-]?[1-9]\\d{3,}[.,]\\d{3}");
    static final Pattern APOSTROPHE_GROUPED =
            Pattern.compile("[+-]?\\d{1,3}(['’]\\d{3})+([.,]\\d+)?");
    private static final Pattern INDIAN_NUMBER =
            Pattern.compile("[+-]?\\d{1,2}(,\\d{2})*,\\d{3}(\\.\\d+)?");
    private static final Pattern ODD_TAIL_DECIMAL =
            Pattern.compile("[-+(]?\\d[\\d.,]*[.,]\\d{1,2}\\)?");
    private static final Pattern CURRENCY_LEAD =
            Pattern.compile("^[A-Za-z]{0,2}\\p{Sc}\\s*");
    private static final Pattern CURRENCY_TRAIL =
            Pattern.compile("\\s*[A-Za-z]{0,2}\\p{Sc}$");
    private static final Set<String> CURRENCY_CODES = new HashSet<>(Arrays.asList(
            "KR", "QR", "TL", "RS", "RP",
            "DKK", "SEK", "NOK", "ISK", "QAR", "AED", "SAR", "KWD", "BHD", "OMR", "JOD", "ILS",
            "CHF", "PLN", "CZK", "HUF", "RON", "BGN", "TRY", "RSD", "UAH", "RUB", "MDL", "ALL",
            "ZAR", "NGN", "KES", "EGP", "MAD", "TND", "DZD", "GHS", "AOA", "MZN", "XOF", "XAF",
            "INR", "PKR", "BDT", "LKR", "NPR", "AFN", "IRR", "IQD", "LBP",
            "THB", "IDR", "MYR", "PHP", "SGD", "HKD", "TWD", "KRW", "JPY", "CNY", "RMB", "VND",
            "USD", "EUR", "GBP", "CAD", "AUD", "NZD", "MXN", "BRL", "ARS", "CLP", "COP", "PEN",
            "UYU", "BOB", "PYG", "CRC", "GTQ", "DOP"));

    private static final Pattern CODE_TRAIL =
            Pattern.compile("\\s+([A-Za-z]{2,4}\\.?)$");

    private static final Pattern CODE_LEAD =
            Pattern.compile("^([A-Za-z]{2,4}\\.?)\\s+");

    private static final Pattern ACCOUNTING_TRAIL =
            Pattern.compile("\\s*(?i:Cr|Dr)\\.?$");

    private static final Pattern DEBIT_CREDIT_LETTER =
            Pattern.compile("(?<=\\d[.,]\\d{2})\\s?[DC]$");

    private static final Pattern TRAILING_MINUS =
            Pattern.compile("(?<=\\d[.,]\\d{2})\\s?-$");

    private static final Pattern TRAILING_PLUS =
            Pattern.compile("(?<=\\d[.,]\\d{2})\\s?\\+$");

    private static final Pattern LEADING_PERCENT =
            Pattern.compile("^%\\s?\\d");

    private static final Pattern LEADING_COLON =
            Pattern.compile("^:\\s*(?=[-+]?\\d[\\d., ]*[.,]\\d{2}$)");

    private static final Pattern ROUBLE_TRAIL =
            Pattern.compile("(?<=\\d)\\s?(?:р\\.|руб\\.?)$");

    private static final Pattern LEADING_MINUS_GAP =
            Pattern.compile("^-[ \\t\\u00A0\\u202F\\u2009]*(?=[\\d\\p{Sc}]|[A-Za-z]{1,2}\\p{Sc})");

    private static final Pattern TYPO_MINUS_LEAD =
            Pattern.compile("^(?::\\s*)?\\(?\\s*(?:(\u2212)(?=[ \\t\\u00A0\\u202F\\u2009]*(?:[\\d\\p{Sc}]|[A-Za-z]{1,2}\\p{Sc}))|([\u2012\u2013])(?=[\\d\\p{Sc}]|[A-Za-z]{1,2}\\p{Sc}))");

    private static final Pattern TYPO_MINUS_TRAIL =
            Pattern.compile("(?<=\\d)(?:\\s?(\u2212)|([\u2012\u2013]))\\)?$");

    /** Maps typographic minus signs to ASCII so the regular paths read them. */
    static String asciiMinus(String t) {
        // This returns at once when none of the three dash characters appear, without running
        // either pattern.
        if (t.indexOf('\u2212') < 0 && t.indexOf('\u2012') < 0 && t.indexOf('\u2013') < 0) {
            return t;
        }
        Matcher lead = TYPO_MINUS_LEAD.matcher(t);
        if (lead.find()) {
            // Exactly one of the two alternative groups matches. The other returns -1, so the
            // position comes from whichever group is set.
            int at = lead.start(1) >= 0 ? lead.start(1) : lead.start(2);
            // Exactly one character is replaced, so the string keeps its length, and a later
            // trailing match on the same t is unaffected.
            t = t.substring(0, at) + '-' + t.substring(at + 1);
        }
        Matcher trail = TYPO_MINUS_TRAIL.matcher(t);
        if (trail.find()) {
            int at = trail.start(1) >= 0 ? trail.start(1) : trail.start(2);
            t = t.substring(0, at) + '-' + t.substring(at + 1);
        }
        return t;
    }

    private static final Pattern SOL_LEAD =
            Pattern.compile("^S\\.?/\\.?\\s*(?=\\d)");
    private static final Pattern AMBIGUOUS_DE =
            Pattern.compile("[-+]?\\d{1,3},\\d{3}");
    private static final Pattern AMBIGUOUS_US =
            Pattern.compile("[-+]?\\d{1,3}\\.\\d{3}");

    /** The token itself when it names a known currency code (a trailing "." is ignored), else null. */
    private static String currencyCode(String token) {
        String t = token.endsWith(".") ? token.substring(0, token.length() - 1) : token;
        // The code is checked in upper case, so "eur" and "Eur." both match. The token is returned
        // exactly as written, with its dot if it has one.
        return CURRENCY_CODES.contains(t.toUpperCase(java.util.Locale.ROOT)) ? token : null;
    }

    private static boolean matchesCode(Pattern p, String core) {
        Matcher m = p.matcher(core);
        return m.find() && currencyCode(m.group(1)) != null;
    }

    private static final Pattern DMY =
            Pattern.compile("(\\d{1,2})\\.(\\d{1,2})\\.(\\d{2}|\\d{4})");
    private static final Pattern MDY =
            Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{2}|\\d{4})");
    private static final Pattern MONTH_NAME_DATE = Pattern.compile("(\\d{1,2})([- ])(\\p{L}+\\.?)\\2(\\d{2}|\\d{4})");

    /**
     * Month abbreviations (columns 1-12) and full names (columns 13-24) per language.
     * Column 0 is the language tag returned by {@link #monthLanguage}.
     */
    private static final String[][] MONTH_NAMES = {{"409", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
            "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"},
            {"407", "Jan", "Feb", "Mrz", "Apr", "Mai", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Dez",
            "Januar", "Februar", "März", "April", "Mai", "Juni", "Juli", "August", "September", "Oktober", "November", "Dezember"},
            {"416", "jan", "fev", "mar", "abr", "mai", "jun", "jul", "ago", "set", "out", "nov", "dez",
            "janeiro", "fevereiro", "março", "abril", "maio", "junho", "julho", "agosto", "setembro", "outubro", "novembro", "dezembro"},
            {"C0A", "ene.", "feb.", "mar.", "abr.", "may.", "jun.", "jul.", "ago.", "sep.", "oct.", "nov.", "dic.",
            "enero", "febrero", "marzo", "abril", "mayo", "junio", "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre"}, {"410", "gen", "feb", "mar", "apr", "mag", "giu", "lug", "ago", "set", "ott", "nov", "dic",
            "gennaio", "febbraio", "marzo", "aprile", "maggio", "giugno", "luglio", "agosto", "settembre", "ottobre", "novembre", "dicembre"},
            {"40C", "janv.", "févr.", "mars", "avr.", "mai", "juin", "juil.", "août", "sept.", "oct.", "nov.", "déc.",
            "janvier", "février", "mars", "avril", "mai", "juin", "juillet", "août", "septembre", "octobre", "novembre", "décembre"}};
    private static final int SPANISH = 3;

    /**
     * Month 1-12, language index and full-name flag (1 for a full name) for a month name, or null.
     * Spanish abbreviations also match without their trailing ".".
     */
    static int[] monthName(String name) {
        for (int lang = 0; lang < MONTH_NAMES.length; lang++) {
            for (int m = 1; m <= 24; m++) {
                if (MONTH_NAMES[lang][m].equals(name)) {
                    // Columns 1-12 and 13-24 both map to months 1-12: column 15 ("March") gives
                    // month 3 with flag 1.
                    return new int[]{(m - 1) % 12 + 1, lang, m > 12 ? 1 : 0};
                }
            }
        }
        for (int m = 1; m <= 12; m++) {
            // Spanish abbreviations carry a trailing dot in the table, so "ene" matches here as
            // "ene.". Earlier languages win first, so "mar" resolves to English.
            if (MONTH_NAMES[SPANISH][m].equals(name + ".")) {
                return new int[]{m, SPANISH, 0};
            }
        }
        return null;
    }

    static String monthLanguage(int lang) {
        return MONTH_NAMES[lang][0];
    }

    private static final Pattern YMD = Pattern.compile("(\\d{4})([-./])(\\d{1,2})\\2(\\d{1,2})");
    private static final Pattern DAY_MONTH_YEAR = Pattern.compile("(\\d{1,2})([./-])(\\d{1,2})\\2(\\d{2}|\\d{4})");
    private static final Pattern DATE_ORDER_TOKEN = Pattern.compile("(?<![A-Za-z0-9])(\\d{1,2})([./-])(\\d{1,2})\\2(\\d{2}|\\d{4})(?!\\d)");

    /** Start boundary for a number: not mid-code ("SKR35.50", "35K.80") and not the tail of a longer number. */
    private static final String NUM_START = "(?<![A-Za-z0-9])";
    /** A matched number must not continue as a code ("01.12-28") or be the head of a bigger number ("12.345.678.90"). */
    private static final String NOT_CODE_TAIL = "(?!\\d)(?!-\\d)(?!\\.\\d)";
    /** Three or more dot-separated numeric parts ("1.1.1", "03.05.01"), masked before locale voting. */
    private static final Pattern DOTTED_CODE =
            Pattern.compile(NUM_START + "\\d{1,3}(\\.\\d{1,3}){2,}(?!\\d)");

    /** A dotted run that is valid German thousands grouping is not masked. */
    private static final Pattern VALID_DE_GROUPING = Pattern.compile("\\d{1,3}(\\.\\d{3})+");
    /** Comma runs in Indian numbering shape ("21,02,189"), masked before locale voting. */
    private static final Pattern COMMA_LAKH_CODE =
            Pattern.compile(NUM_START + "\\d{1,3}(,\\d{2})+,\\d{3}(?!\\d)");

    /** A dot-date is not a number: "21.1.2021" must not vote as the number "21.1". */
    private static final String NOT_DATE_TAIL = "(?<!\\d\\.)";

    /** German locale evidence: comma decimals, dot thousands grouping and day-first slash dates. */
    static final Pattern DE_SIGNAL = Pattern.compile(
            NUM_START + "\\d+,(\\d{1,2}|\\d{4,})" + NOT_CODE_TAIL + "|"
            + NUM_START + "\\d{1,3}(\\.\\d{3}){2,}(?!\\d)|"
            + NUM_START + "\\d{1,3}(\\.\\d{3})+,\\d+|"
            + NUM_START + "(1[3-9]|2\\d|3[01])/\\d{1,2}/\\d{2,4}");

    /** US locale evidence: dot decimals, comma thousands grouping and month-first slash dates. */
    static final Pattern US_SIGNAL = Pattern.compile(
            NUM_START + NOT_DATE_TAIL + "\\d+\\.(\\d{1,2}|\\d{4,})" + NOT_CODE_TAIL + "|"
            + NUM_START + "\\d{1,3}(,\\d{3}){2,}(?!\\d)|"
            + NUM_START + "\\d{1,3}(,\\d{3})+\\.\\d+|"
            + NUM_START + "\\d{1,2}/(1[3-9]|2\\d|3[01])/\\d{2,4}");

    /** Dot-separated day-first date. */
    private static final Pattern DOT_DATE_SIGNAL = Pattern.compile(NUM_START + "\\d{1,2}\\.\\d{1,2}\\.\\d{2,4}");

    /**
     * 1970-01-01 has serial 25569 in Excel's 1900 system, so 2021-01-01 (epoch day 18628) gives
     * 18628 + 25569 = 44197.
     */
    private static final long EXCEL_EPOCH_OFFSET = 25569L; // days between 1899-12-30 and 1970-01-01

    private ValueClassifier() {
    }

    /** Infers the dominant numeric locale across the given strings, compared against each other. */
    static Locale detect(Iterable<String> texts) {
        int de = 0;
        int us = 0;
        boolean dotDate = false;
        for (String t : texts) {
            if (t == null || t.isEmpty()) {
                continue;
            }
            // The dotted codes are masked first and the Indian comma runs second. Both masks keep
            // the text's length, so matcher positions in scan line up with t.
            String scan = maskCommaLakhCodes(maskDottedCodes(t));
            if (DE_SIGNAL.matcher(scan).find()) {
                de++;
            }
            if (US_SIGNAL.matcher(scan).find()) {
                us++;
            }
            if (!dotDate && DOT_DATE_SIGNAL.matcher(scan).find()) {
                dotDate = true;
            }
        }
        // A dotted dd.MM.yyyy date anywhere counts as one extra vote for the German locale.
        if (dotDate) {
            de++;
        }
        if (us == 0 && de == 0) {
            return Locale.NEUTRAL;
        }
        // A tie with at least one vote goes to GERMAN, so US is chosen only with strictly more
        // votes.
        return us > de ? Locale.US : Locale.GERMAN;
    }

    /**
     * Blanks dotted codes like "03.05.01" so their parts don't vote, using a mask of equal length that
     * never shifts any index. A dotted German-grouped figure ("4.077.860") is not a code and keeps voting
     * as evidence for its locale.
     */
    private static String maskDottedCodes(String t) {
        Matcher m = DOTTED_CODE.matcher(t);
        StringBuilder masked = null;
        while (m.find()) {
            // A dotted run that is valid German grouping ("4.077.860") is left unmasked so it can
            // still count as German evidence.
            if (VALID_DE_GROUPING.matcher(m.group()).matches()) {
                continue;
            }
            if (masked == null) {
                masked = new StringBuilder(t);
            }
            for (int i = m.start(); i < m.end(); i++) {
                masked.setCharAt(i, '#');
            }
        }
        return masked == null ? t : masked.toString();
    }

    /** Blanks Indian-style comma runs ("21,02,189") with the same equal-length mask. */
    private static String maskCommaLakhCodes(String t) {
        Matcher m = COMMA_LAKH_CODE.matcher(t);
        StringBuilder masked = null;
        while (m.find()) {
            if (masked == null) {
                masked = new StringBuilder(t);
            }
            for (int i = m.start(); i < m.end(); i++) {
                masked.setCharAt(i, '#');
            }
        }
        return masked == null ? t : masked.toString();
    }

    /**
     * Detects month/day order from separator-dates where exactly one side exceeds 12:
     * a first side above 12 votes DAY_FIRST, a second side above 12 votes MONTH_FIRST.
     */
    static DateOrder detectDateOrder(Iterable<String> texts) {
        int dayFirst = 0;
        int monthFirst = 0;
        for (String t : texts) {
            if (t == null || t.isEmpty()) {
                continue;
            }
            Matcher m = DATE_ORDER_TOKEN.matcher(t);
            while (m.find()) {
                int a = Integer.parseInt(m.group(1));
                int b = Integer.parseInt(m.group(3));
                // A token with both sides above 12 is not a date and gives no vote.
                if (a > 12 && b > 12) {
                    continue;
                }
                if (a > 12) {
                    dayFirst++;
                } else if (b > 12) {
                    monthFirst++;
                }
            }
        }
        if (dayFirst == 0 && monthFirst == 0) {
            return DateOrder.UNKNOWN;
        }
        // A tie between the two orders resolves to DAY_FIRST.
        return dayFirst >= monthFirst ? DateOrder.DAY_FIRST : DateOrder.MONTH_FIRST;
    }

    /**
     * True for DD-MM, false for MM-DD. A side above 12 decides; otherwise the document's date order,
     * and without one the locale (day-first unless US).
     */
    static boolean dayFirst(int a, int b, DateOrder order, Locale loc) {
        if (a > 12) {
            return true;
        }
        if (b > 12) {
            return false;
        }
        switch (order) {
            case DAY_FIRST:
                return true;
            case MONTH_FIRST:
                return false;
            default:
                // With no order known from the document, only the US locale reads month-first;
                // GERMAN and NEUTRAL read day-first.
                return loc != Locale.US;
        }
    }

    static CellValue classify(String raw, Locale loc, boolean currencyDocument, DateOrder order) {
        if (raw == null) {
            return CellValue.text("");
        }
        String t = raw.trim();
        if (t.isEmpty()) {
            return CellValue.text("");
        }
        // Dates are tried before numbers.
        CellValue date = tryDate(LEADING_COLONS.matcher(t).replaceFirst(""), loc, order);
        if (date != null) {
            return date;
        }
        CellValue num = tryNumber(t, loc, currencyDocument);
        if (num != null) {
            return num;
        }
        return CellValue.text(t);
    }

    private static final java.util.regex.Pattern CODE_BEFORE_DIGIT =
            java.util.regex.Pattern.compile("(?<![A-Za-z])([A-Za-z]{2,4})\\.?\\s*(?=\\d)");
    private static final java.util.regex.Pattern CODE_AFTER_DIGIT =
            java.util.regex.Pattern.compile("(?<=\\d)\\s*([A-Za-z]{2,4})(?![A-Za-z])");
    private static final java.util.regex.Pattern SYMBOL_NEAR_DIGIT =
            java.util.regex.Pattern.compile("\\p{Sc}\\s*(?=\\d)|(?<=\\d)\\s*\\p{Sc}");
    private static final java.util.regex.Pattern ACCOUNTING_TRAIL_NEAR_DIGIT =
            java.util.regex.Pattern.compile("(?<=\\d)\\s*(?i:Cr|Dr)\\b\\.?");

    /**
     * Whether any of the texts shows currency evidence next to a digit (symbol, real code, or a
     * Cr/Dr trail).
     */
    static boolean detectCurrencyEvidence(Iterable<String> texts) {
        for (String t : texts) {
            if (t == null || t.isEmpty()) {
                continue;
            }
            if (SYMBOL_NEAR_DIGIT.matcher(t).find() ||
                    ACCOUNTING_TRAIL_NEAR_DIGIT.matcher(t).find() ||
                    matchesCurrencyCodeNearDigit(CODE_BEFORE_DIGIT, t) ||
                    matchesCurrencyCodeNearDigit(CODE_AFTER_DIGIT, t)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesCurrencyCodeNearDigit(java.util.regex.Pattern p, String t) {
        Matcher m = p.matcher(t);
        while (m.find()) {
            if (currencyCode(m.group(1)) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether space-grouped figures should be read as text: true when some value is grouped with dots
     * or commas ("1.234,56") and no value is a space-grouped decimal ("1 234,56").
     */
    static boolean detectSpaceGroupsAreText(Iterable<String> texts) {
        boolean marked = false;
        for (String t : texts) {
            if (t == null) {
                continue;
            }
            String s = THIN_SPACES.matcher(t).replaceAll(" ").trim();
            // One space-grouped decimal anywhere makes the answer false at once, whatever the
            // other values show.
            if (SPACE_GROUPED_DECIMAL.matcher(s).matches()) {
                return false;
            }
            marked |= MARK_GROUPED.matcher(s).matches();
        }
        return marked;
    }

    /** Whether a value is space-grouped with at least two further groups of exactly three digits. */
    static boolean spaceGroupedIdentifier(String text) {
        return text != null && SPACE_GROUPED_ID.matcher(THIN_SPACES.matcher(text).replaceAll(" ").trim()).matches();
    }

    private static final Pattern MARK_GROUPED = Pattern.compile("[+-]?\\d{1,3}([.,]\\d{3})+([.,]\\d{1,2})?");
    private static final Pattern SPACE_GROUPED_DECIMAL = Pattern.compile("[+-]?\\d{1,3}( \\d{3})+[.,]\\d{1,3}");
    private static final Pattern SPACE_GROUPED_ID = Pattern.compile("\\d{1,3}( \\d{3}){2,}");
    private static final Pattern THIN_SPACES = Pattern.compile("[\\u00A0\\u202F\\u2009]");

    /** First year of Excel's 1900 date system. */
    private static final int EXCEL_FIRST_YEAR = 1900;

    /** Excel serial number for a calendar date in the 1900 date system. */
    static long excelSerial(LocalDate d) {
        return d.toEpochDay() + EXCEL_EPOCH_OFFSET;
    }

    /** A trailing time like "1:56" or "1:56:02", optionally followed by AM/PM. */
    static final Pattern TIME_TAIL =
            Pattern.compile("\\s+(\\d{1,2}):([0-5]\\d)(?::([0-5]\\d))?(?:\\s?([AP]M))?$");

    /** Seconds from a matched time tail; -1 when the hour is out of range for the clock. */
    static int secondsOfDay(Matcher time) {
        int h = Integer.parseInt(time.group(1));
        if (time.group(4) != null) {
            if (h < 1 || h > 12) {
                return -1;
            }
            // Maps a 12-hour clock hour to 0-23: 12 AM becomes 0 and 12 PM becomes 12, so "12:30
            // AM" gives 1800 seconds and "1:56 PM" gives 13 * 3600 + 56 * 60 = 50160.
            h = h % 12 + (time.group(4).equals("PM") ? 12 : 0);
        } else if (h > 23) {
            return -1;
        }
        return h * 3600
                + Integer.parseInt(time.group(2)) * 60
                + (time.group(3) == null ? 0 : Integer.parseInt(time.group(3)));
    }

    private static CellValue tryDate(String s, Locale loc, DateOrder order) {
        Matcher time = TIME_TAIL.matcher(s);
        if (time.find()) {
            // The time tail is removed and the date before it is parsed on its own; a bare time
            // with nothing before it is not a date, so it returns null and is read as a number or
            // as text.
            CellValue day = time.start() > 0 ? tryDate(s.substring(0, time.start()), loc, order) : null;
            int seconds = secondsOfDay(time);
            return day == null || seconds < 0
                    ? null
                    : CellValue.number(day.number + seconds / 86400.0, CellValue.Kind.DATE);
        }
        Matcher named = MONTH_NAME_DATE.matcher(s);
        if (named.matches()) {
            int[] month = monthName(named.group(3));
            return month == null ? null
                    : dateValue(year4(named.group(4)), month[0], Integer.parseInt(named.group(1)));
        }
        Matcher ymd = YMD.matcher(s);
        if (ymd.matches()) {
            return dateValue(Integer.parseInt(ymd.group(1)), Integer.parseInt(ymd.group(3)),
                    Integer.parseInt(ymd.group(4)));
        }
        Matcher m = DAY_MONTH_YEAR.matcher(s);
        if (!m.matches()) {
            return null;
        }
        int a = Integer.parseInt(m.group(1));
        int b = Integer.parseInt(m.group(3));
        if (a > 12 && b > 12) {
            return null; // cannot be any date at all ("99.88.14")
        }
        boolean dayFirst;
        if (a > 12) {
            dayFirst = true; // 15.03.25
        } else if (b > 12) {
            dayFirst = false; // US "10/15/25"
        } else {
            // Both sides could be a month: the document's date order decides, then the locale.
            dayFirst = dayFirst(a, b, order, loc);
        }
        return dayFirst ? dateValue(year4(m.group(4)), b, a) : dateValue(year4(m.group(4)), a, b);
    }

    private static int year4(String y) {
        int v = Integer.parseInt(y);
        if (y.length() == 2) {
            // A two-digit year pivots at 70: "69" reads as 2069 and "70" as 1970.
            return v < 70 ? 2000 + v : 1900 + v;
        }
        return v;
    }

    private static CellValue dateValue(int year, int month, int day) {
        // Years before 1900 return null and stay text, so no serial below the 1900 system's range
        // is written.
        if (year < EXCEL_FIRST_YEAR) {
            return null; // before the 1900 date system
        }
        try {
            // LocalDate.of rejects day 30 in February and months above 12, and that failure turns
            // into null.
            return CellValue.number(excelSerial(LocalDate.of(year, month, day)), CellValue.Kind.DATE);
        } catch (Exception e) {
            return null; // invalid date like 02-30-2021
        }
    }

    /**
     * A Cr/Dr trail reads as currency only glued to the number ("72.925,44Cr"), so labels and codes
     * ending in "...dr" stay text.
     */
    private static boolean accountingTrailAfterDigit(String core) {
        // Text of two characters or fewer cannot hold both a digit and "Cr" or "Dr".
        if (core.length() <= 2) {
            return false;
        }
        Matcher m = ACCOUNTING_TRAIL.matcher(core);
        // The marker must come right after a digit with no space before it ("44Cr"), so "12 Cr"
        // does not count here.
        return m.find() && m.start() >= 1 && Character.isDigit(core.charAt(m.start() - 1));
    }

    private static CellValue tryNumber(String s, Locale loc, boolean currencyDocument) {
        boolean currency = false;
        boolean percent = false;
        boolean negative = false;
        boolean codeOnly = false; // the currency marker is a code or letter, not a symbol
        String curSymbol = null;
        boolean curPrefix = false;
        String core = asciiMinus(s);

        Matcher colon = LEADING_COLON.matcher(core);
        if (colon.find()) {
            core = core.substring(colon.end());
        }

        Matcher outOf = OUT_OF.matcher(core);
        if (outOf.matches()) {
            double v = Double.parseDouble(outOf.group(1).replace(',', '.'));
            // A score above its scale (for example "12,5/10") is not read as a number and falls
            // back to text.
            return v <= Integer.parseInt(outOf.group(2)) ? CellValue.number(v, CellValue.Kind.NUMBER) : null;
        }

        // The brackets are removed before the sign and currency checks, so "($1.00)" still finds
        // its symbol. Whether the value turns negative is decided only after parsing.
        boolean parenWrapped = core.length() >= 2 && core.startsWith("(") && core.endsWith(")");
        if (parenWrapped) {
            core = core.substring(1, core.length() - 1).trim();
        }

        boolean leadingMinusGap = false;
        // The leading-gap minus and the trailing signs are checked only when no other sign was
        // found, so at most one of these three marks applies.
        if (!parenWrapped) {
            Matcher gap = LEADING_MINUS_GAP.matcher(core);
            if (gap.find()) {
                leadingMinusGap = true;
                core = core.substring(gap.end());
            }
        }

        // A sign after the cents belongs to the number: "600.00-" is a negative.
        boolean trailingMinus = false;
        if (!parenWrapped && !leadingMinusGap) {
            Matcher tm = TRAILING_MINUS.matcher(core);
            if (tm.find()) {
                trailingMinus = true;
                core = core.substring(0, tm.start());
            }
            Matcher tp = TRAILING_PLUS.matcher(core);
            if (!trailingMinus && tp.find()) {
                // An explicit trailing "+" is dropped.
                core = core.substring(0, tp.start());
            }
        }

        String curWord = loc == Locale.US ? "USD" : "EUR";
        Matcher lead = CURRENCY_LEAD.matcher(core);
        Matcher trail = CURRENCY_TRAIL.matcher(core);
        Matcher sol = SOL_LEAD.matcher(core);
        // "S/" is checked before the general currency-symbol prefix. Otherwise its "S" and "/"
        // would stay in core and the parse would fail.
        if (sol.find()) {
            currency = true;
            curSymbol = "S/";
            curPrefix = true;
            core = core.substring(sol.end()).trim();
        } else if (lead.find()) {
            currency = true;
            curSymbol = lead.group().trim();
            curPrefix = true;
            core = core.substring(lead.end()).trim();
        } else if (trail.find()) {
            currency = true;
            curSymbol = trail.group().trim();
            core = core.substring(0, trail.start()).trim();
        } else if (accountingTrailAfterDigit(core)) {
            Matcher m = ACCOUNTING_TRAIL.matcher(core);
            // find() is certain to succeed here because accountingTrailAfterDigit has just matched
            // the same pattern on the same core.
            m.find();
            currency = true;
            codeOnly = true;
            curSymbol = m.group().trim();
            core = core.substring(0, m.start()).trim();
        } else if (ROUBLE_TRAIL.matcher(core).find()) {
            // A trailing rouble abbreviation ("р." / "руб.") marks currency.
            Matcher m = ROUBLE_TRAIL.matcher(core);
            m.find();
            currency = true;
            codeOnly = true;
            curSymbol = m.group().trim();
            core = core.substring(0, m.start()).trim();
        } else if (DEBIT_CREDIT_LETTER.matcher(core).find()) {
            // "307,49 D" - a single trailing letter right after cents is money marking, not text.
            Matcher m = DEBIT_CREDIT_LETTER.matcher(core);
            m.find();
            currency = true;
            codeOnly = true;
            curSymbol = m.group().trim();
            core = core.substring(0, m.start()).trim();
        } else if (matchesCode(CODE_TRAIL, core)) {
            Matcher m = CODE_TRAIL.matcher(core);
            m.find();
            currency = true;
            codeOnly = true;
            curSymbol = m.group(1);
            core = core.substring(0, m.start()).trim();
        } else if (matchesCode(CODE_LEAD, core)) {
            Matcher m = CODE_LEAD.matcher(core);
            m.find();
            currency = true;
            codeOnly = true;
            curSymbol = m.group(1);
            curPrefix = true;
            core = core.substring(m.end()).trim();
        } else if (core.toUpperCase().startsWith(curWord)) {
            currency = true;
            core = core.substring(curWord.length()).trim();
        } else if (core.toUpperCase().endsWith(curWord)) {
            currency = true;
            core = core.substring(0, core.length() - curWord.length()).trim();
        }

        // A percent sign is removed after the currency marker. A value like "5 %" becomes PERCENT,
        // and that value is later divided by 100.
        if (core.endsWith("%")) {
            percent = true;
            core = core.substring(0, core.length() - 1).trim();
        } else if (LEADING_PERCENT.matcher(core).find()) {
            percent = true;
            core = core.substring(1).trim();
        }

        // A code-marked or locale-neutral value is left alone when it has the ambiguous shape of one
        // separator followed by exactly three digits.
        if (!codeOnly && loc != Locale.NEUTRAL
                || !(loc == Locale.US ? AMBIGUOUS_US : AMBIGUOUS_DE).matcher(core).matches()) {
            Double v = parseNumber(core, loc);
            if (v == null) {
                return null;
            }
            // Bracketed figures are negative only with currency or percent markers, a two-decimal tail,
            // or in a currency document.
            boolean bracketedAmount = parenWrapped && TWO_DECIMAL_TAIL.matcher(core).find();
            // A leading minus with a gap, a trailing minus and qualifying brackets are the only
            // signs handled here. A plain leading "-" stays in core and is parsed by
            // Double.parseDouble itself.
            negative = leadingMinusGap || trailingMinus
                    || (parenWrapped && (currency || percent || currencyDocument || bracketedAmount));
            if (negative) {
                v = -v;
            }
            if (percent) {
                return CellValue.number(v / 100.0, CellValue.Kind.PERCENT);
            }
            if (currency) {
                return CellValue.currency(v, curSymbol, curPrefix);
            }
            return CellValue.number(v, CellValue.Kind.NUMBER);
        }
        return null;
    }

    /** Parses the number, rejecting anything that is not a clean numeric token in the given locale. */
    private static Double parseNumber(String s, Locale loc) {
        if (s.isEmpty()) {
            return null;
        }
        String t = s.replaceAll("[\u00A0\u202F\u2009]", " ").trim(); // NBSP / thin spaces
        if (DOT_SPACE_GROUPED.matcher(t).matches()) {
            // "1. 234,56" is collapsed to the dotted form "1.234,56" so that DE_NUMBER can match
            // it.
            t = t.replace(". ", ".");
        }
        if (APOSTROPHE_GROUPED.matcher(t).matches()) {
            String plain = t.replaceAll("['’]", "");
            // Apostrophe grouping is read with a dot decimal no matter which locale is passed in,
            // and a comma decimal is first turned into a dot: "1'234,5" becomes 1234.5.
            return parseNumber(plain.indexOf(',') >= 0 ? plain.replace(',', '.') : plain, Locale.US);
        }
        char group;
        char decimal;
        boolean match;
        if (loc == Locale.US) {
            group = ',';
            decimal = '.';
            match = US_NUMBER.matcher(t).matches() || US_SPACE.matcher(t).matches()
                    || INDIAN_NUMBER.matcher(t).matches();
        } else {
            group = '.';
            decimal = ',';
            match = DE_NUMBER.matcher(t).matches() || DE_SPACE.matcher(t).matches();
        }
        // This fallback applies only when the locale's decimal separator does not appear at all.
        // In the German locale, "3.50" contains one dot and no comma, so the dot becomes the
        // decimal point and the value is 3.5.
        if (!match && ODD_TAIL_DECIMAL.matcher(t).matches() && t.indexOf(decimal) < 0) {
            // When only the other separator is present and its last occurrence is its first, it is
            // read as the decimal separator.
            char other = decimal == '.' ? ',' : '.';
            if (t.indexOf(other) == t.lastIndexOf(other)) {
                group = other == '.' ? ',' : '.';
                decimal = other;
                match = true;
            }
        }
        // In the US locale, "12345,678" does not match US_NUMBER and contains no dot. It is
        // therefore read with ',' as the decimal separator, giving 12345.678.
        if (!match && LONG_HEAD_THREE_PLACES.matcher(t).matches() && t.indexOf(decimal) < 0) {
            // A long integer head with three places after a single separator reads that separator as
            // the decimal point.
            decimal = decimal == '.' ? ',' : '.';
            group = decimal == '.' ? ',' : '.';
            match = true;
        }
        if (!match && t.indexOf('.') >= 0 && t.indexOf(',') >= 0) {
            // Both separators present: the later one is the decimal when the text fits that shape.
            boolean usShape = t.lastIndexOf('.') > t.lastIndexOf(',');
            if (usShape ? (US_NUMBER.matcher(t).matches() || INDIAN_NUMBER.matcher(t).matches())
                    : DE_NUMBER.matcher(t).matches()) {
                group = usShape ? ',' : '.';
                decimal = usShape ? '.' : ',';
                match = true;
            }
        }
        if (!match) {
            return null;
        }
        // The signs are removed only to measure the digits. The sign stays in t and is applied by
        // Double.parseDouble on norm.
        String unsigned = t.replaceAll("[+\\-]", "");
        int dec = unsigned.indexOf(decimal);
        String intPart = dec >= 0 ? unsigned.substring(0, dec) : unsigned;
        String intDigits = intPart.replace(String.valueOf(group), "").replace(" ", "");
        if (intDigits.length() > 1 && intDigits.charAt(0) == '0') {
            // A leading zero in a multi-digit integer part marks an identifier ("007", "0061288455").
            // A single zero before the decimal separator keeps its numeric reading ("0.033", "0,1").
            return null;
        }
        // Digit counts here leave out the group separators and spaces, so "1.234.567" has 7
        // digits.
        if (intDigits.length() > 15) {
            // Beyond 15 significant digits Excel rounds the number, which turns long identifiers into
            // silently wrong values.
            return null;
        }
        boolean grouped = intPart.indexOf(group) >= 0 || intPart.indexOf(' ') >= 0;
        // A whole number with no decimal part may have at most 11 digits when grouped and 10 when
        // ungrouped. Longer integers stay text, while decimals are held only to the 15-digit limit
        // above.
        if (dec < 0 && intDigits.length() > (grouped ? MAX_GROUPED_INT_DIGITS : MAX_PLAIN_INT_DIGITS)) {
            return null;
        }

        // Every group character is removed from the whole text, and then the decimal is made a
        // dot. "1.234,5" becomes "1234.5".
        String norm = t.replace(String.valueOf(group), "").replace(" ", "");
        if (decimal != '.') {
            norm = norm.replace(decimal, '.');
        }
        try {
            return Double.parseDouble(norm);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
