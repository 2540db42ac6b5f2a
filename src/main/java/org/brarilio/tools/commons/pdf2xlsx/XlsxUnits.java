package org.brarilio.tools.commons.pdf2xlsx;

/** Column/row letters, cell references, geometry → XLSX units. */
final class XlsxUnits {
    private XlsxUnits() {}

    /** 0-based column index → A, B, …, Z, AA, …. */
    static String colName(int col0) {
        StringBuilder sb = new StringBuilder();
        int n = col0;
        do {
            // Bijective base 26: the "- 1" on the next line makes 26 map to AA rather than BA,
            // e.g. 27 gives AB.
            sb.insert(0, (char) ('A' + n % 26));
            n = n / 26 - 1;
        } while (n >= 0);
        return sb.toString();
    }

    static String cellRef(int row0, int col0) {
        return colName(col0) + (row0 + 1);
    }

    private static final double MIN_COL_WIDTH = 4;
    private static final double MAX_COL_WIDTH = 80;

    /**
     * Column width (character units) from a PDF width in points: points → pixels
     * at 96 dpi, then (px - 5) / 7 characters, clamped to [4, 80].
     */
    static double ptToCharWidth(double colPt) {
        // Example: 72 pt is 96 px, so (96 - 5) / 7 = 13 characters.
        double px = colPt * 96.0 / 72.0;
        double chars = (px - 5) / 7;
        if (chars < MIN_COL_WIDTH) return MIN_COL_WIDTH;
        return Math.min(chars, MAX_COL_WIDTH);
    }

    private static final double MIN_ROW_HEIGHT = 12;
    private static final double MAX_ROW_HEIGHT = 409; // Excel row-height maximum

    /** Row height in points, clamped to [12, 409]. */
    static double rowHeightPt(double rowPt) {
        // Heights below 12 pt are raised, so a very thin PDF row stays readable.
        if (rowPt < MIN_ROW_HEIGHT) return MIN_ROW_HEIGHT;
        return Math.min(rowPt, MAX_ROW_HEIGHT);
    }

    /** 0xRRGGBB → "RRGGBB". */
    static String rgbHex(int rgb) {
        // The mask drops any alpha or sign bits, so a negative int still yields six hex digits.
        return String.format("%06X", rgb & 0xFFFFFF);
    }
}
