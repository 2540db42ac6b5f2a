package org.brarilio.tools.commons.pdf2pptx;

import java.util.List;

/**
 * One positioned text run for a page: text + geometry + style.
 */
final class PosRun {
    String text;
    double x;          // left edge of the run's glyphs (text-start x)
    double y;          // baseline y
    double width;      // rendered advance width
    double fontSizePt; // effective size in pt
    /** Ascent above the baseline in points; used for the text box height. */
    double ascentPt;
    /**
     * The text matrix terms. Only an identity-like matrix counts as upright, which allows merging
     * lines and paragraphs.
     */
    double a = 1, b, c, d = 1;

    String fontFamily; // resolved family name
    String fontGeneric = "sans-serif"; // serif | sans-serif | monospace
    boolean bold;
    boolean italic;
    int colorRgb;         // r<<16 | g<<8 | b
    boolean invisible;    // invisible (OCR) text

    /** id of the embedded PDFont; -1 = no font. */
    int fontId = -1;
    /** The string's glyph codes, in order (for measurement and font subsetting); null = none. */
    List<Integer> codes;
    /** SVG path of the run's glyph outlines. */
    String glyphPathD;

    /**
     * Draw order = the op's index in its page's content stream. Runs joined from several pieces take
     * the span {@code [seq .. seqLast]}.
     */
    int seq;
    /**
     * The last content-stream index of a joined run. It must be set on every run, because
     * continuesLine compares the next seq against it.
     */
    int seqLast;
    /** The whole PARAGRAPH as drawn lines; the writer emits one text body instead of one box per line. */
    List<PosRun> paraLines;
    /**
     * The paragraph's line pitch in points. It is used only when paraLines is set.
     */
    double lineHeightPt;
    /** The pieces this line was joined from, each at its OWN drawn x; null = plain run. */
    List<PosRun> pieces;

    /** Horizontal text with no rotation/skew/scale (a, d ≈ 1; b, c ≈ 0). */
    boolean isUpright() {
        // The 1e-4 tolerance absorbs floating-point noise in the matrix. Any real rotation, skew
        // or scaling makes a run ineligible for merging.
        return Math.abs(a - 1) < 1e-4 && Math.abs(b) < 1e-4
                && Math.abs(c) < 1e-4 && Math.abs(d - 1) < 1e-4;
    }
}
