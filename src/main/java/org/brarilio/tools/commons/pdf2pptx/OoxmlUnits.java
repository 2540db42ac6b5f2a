package org.brarilio.tools.commons.pdf2pptx;

/**
 * PresentationML uses EMU (English Metric Unit): 914400 per inch, 12700 per
 * point.
 */
final class OoxmlUnits {

    /** EMU per point (914400 EMU per inch / 72 points per inch). */
    static final int EMU_PER_POINT = 12700;

    private OoxmlUnits() {
    }

    static long ptToEmu(double pt) {
        // Example: 10.5 pt * 12700 = 133350 EMU.
        return Math.round(pt * EMU_PER_POINT);
    }

    /** Font size in hundredths of a point, clamped to the schema range. */
    static int ptToCentiPoint(double pt) {
        // Example: 12 pt gives 1200. Sizes are clamped to the range 1 pt to 4000 pt.
        return Math.max(100, Math.min(400000, (int) Math.round(pt * 100d)));
    }

    static String rgbHex(int rgb) {
        // Masking drops any alpha or high bits, so 0xFF336699 becomes "336699".
        return String.format("%06X", rgb & 0xFFFFFF);
    }
}
