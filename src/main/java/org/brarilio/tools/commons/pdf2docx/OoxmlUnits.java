package org.brarilio.tools.commons.pdf2docx;

/** Unit conversions for the OOXML surface (PDF points, DrawingML EMU). */
final class OoxmlUnits {

    /** EMU (English Metric Unit): 914400 per inch, 12700 per point. */
    static final int EMU_PER_POINT = 12700;

    private OoxmlUnits() {
    }

    /** Twentieths of a point (twips). */
    static long ptToTwip(double pt) {
        return Math.round(pt * 20d);
    }

    /** Half-points; never below 1. */
    static int ptToHalfPoint(double pt) {
        // Rounds to whole half-points, clamped so a tiny or zero size still yields 1; 0.2 pt gives
        // 1, 10.25 pt gives 21.
        return Math.max(1, (int) Math.round(pt * 2d));
    }

    static long ptToEmu(double pt) {
        return Math.round(pt * EMU_PER_POINT);
    }

    /** Six uppercase hex digits, no "#". */
    static String rgbHex(int rgb) {
        // Masks off alpha and higher bits, so 0x80FF0000 prints "FF0000".
        return String.format("%06X", rgb & 0xFFFFFF);
    }
}
