package org.brarilio.tools.commons.pdf2epub;

/**
 * PDF user-space is points (1/72"); OOXML measurements are fixed, source-derived
 * integers.
 */
final class OoxmlUnits {

    /** 1 pt = 20 twentieths of a point (twip). */
    static long ptToTwip(double pt) {
        // Rounds to the nearest twip, so 10.5 pt becomes 210 and 0.02 pt becomes 0.
        return Math.round(pt * 20.0);
    }

    /** Font size in pt -&gt; OOXML sz (half-points), never below 1. */
    static int ptToHalfPoint(double pt) {
        // OOXML sizes count half-points: 10.5 pt gives 21, and anything below 0.25 pt still gives
        // 1 rather than 0.
        return Math.max(1, (int) Math.round(pt * 2.0));
    }

    static final int EMU_PER_POINT = 12700;

    /** 1 pt = 12700 EMU. */
    static long ptToEmu(double pt) {
        // 2.5 pt gives 31750 EMU, rounded to the nearest whole EMU.
        return Math.round(pt * EMU_PER_POINT);
    }

    /** 6-hex uppercase sRGB as carried by OOXML w:color@w:val. */
    static String rgbHex(int rgb) {
        // Only the low 24 bits are used, so alpha or sign bits never reach the output.
        return String.format("%06X", rgb & 0xFFFFFF);
    }

    private OoxmlUnits() {
    }

}
