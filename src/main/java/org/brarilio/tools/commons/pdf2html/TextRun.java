package org.brarilio.tools.commons.pdf2html;

/**
* <b>A text run (group of adjacent glyphs)</b>
*/
final class TextRun {
    /** Rendering matrix: a b c d e f; (e,f) = origin */
    double a, b, c, d;
    /**
     * Origin in page pixel space; TableDetector assigns cells by this point.
     */
    double e, f;
    double letterSpacingPx;
    double wordSpacingPx;
    double fontEmPx; // glyph height in px
    int fontId;      // font resource index
    int colorRgb;    // 0xRRGGBB fill
    int alpha = 255; // fill alpha 0..255
    /**
     * Invisible runs are never assigned to table cells.
     */
    boolean invisible; // invisible text (render mode 3)
    boolean bold;
    String text;
    /**
     * The smallest seq among a table's runs becomes the table's seq.
     */
    int seq;       // content-stream index for read order
    int seqLast;   // content-stream index of last glyph
    double widthPx; // advance width in px
    /** MCID of innermost marked-content scope (-1 = none) */
    int mcid = -1;
    /** Tagged-pdf semantic role */
    ReadingOrder.SemTag sem;

    /** Dedup key for the per-page style-class map */
    String styleClass;
}
