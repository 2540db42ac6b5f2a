package org.brarilio.tools.commons.pdf2xlsx;

/** A typed cell value: text, or a number tagged with its kind. */
final class CellValue {

    enum Kind { TEXT, NUMBER, CURRENCY, PERCENT, DATE, TIME }

    /**
     * NUMBER, PERCENT, DATE and TIME carry only number; text is null for every kind but TEXT.
     */
    final Kind kind;
    final String text;
    final double number;
    final String currency; // symbol for CURRENCY cells, e.g. "$", "€"
    final boolean currencyPrefix; // true: symbol before the number

    private CellValue(Kind kind, String text, double number, String currency, boolean currencyPrefix) {
        this.kind = kind;
        this.text = text;
        this.number = number;
        this.currency = currency;
        this.currencyPrefix = currencyPrefix;
    }

    /**
     * Null input becomes an empty string, so text cells never hold null text.
     */
    static CellValue text(String s) {
        return new CellValue(Kind.TEXT, s == null ? "" : s, 0, null, false);
    }

    static CellValue number(double v, Kind k) {
        return new CellValue(k, null, v, null, false);
    }

    /**
     * The symbol and its side are kept apart from the value so a format can put them back in
     * place.
     */
    static CellValue currency(double v, String symbol, boolean prefix) {
        return new CellValue(Kind.CURRENCY, null, v, symbol, prefix);
    }

    boolean isText() { return kind == Kind.TEXT; }
}
