package org.brarilio.tools.commons.pdf2svg;

import java.util.List;

/** A contiguous straight-line text run. */
final class PosRun {

    String text;
    double x;
    /**
     * Together with a, b, c and d, this gives the run's placement.
     */
    double y;     // baseline anchor in page space
    double width;
    double fontSizePt;
    /** text-space -> page 2x2 (rotation/shear/scale of the text matrix); identity when upright. */
    double a = 1;
    double b = 0;
    double c = 0;
    double d = 1;
    String fontFamily;
    String fontGeneric = "sans-serif";
    boolean bold;
    boolean italic;
    int colorRgb;
    boolean invisible;
    /** Id of the embedded font this run draws with; -1 when none. */
    int fontId = -1;
    /** PDF character codes, in text order, for {@link #text}. */
    List<Integer> codes;
    /**
     * Optional page-space glyph path. When present, {@link SvgPageWriter} can draw
     * the run as a filled {@code <path>} instead of a {@code <text>} element.
     */
    String glyphPathD;
    /** Sequence of the first text-show op of this run. */
    int seq;

    /** Sequence of the last text-show op of this run. */
    int seqLast;

    boolean isUpright() {
        // A tolerance of 1e-4 lets tiny rounding errors still count as upright.
        return Math.abs(a - 1) < 1e-4 && Math.abs(b) < 1e-4
                && Math.abs(c) < 1e-4 && Math.abs(d - 1) < 1e-4;
    }
}
