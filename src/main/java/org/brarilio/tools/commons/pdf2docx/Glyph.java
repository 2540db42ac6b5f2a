package org.brarilio.tools.commons.pdf2docx;

/**
 * One shown glyph with its text rendering matrix, display position and the style and
 * link attributes gathered during extraction.
 */
final class Glyph {
    /**
     * Null when no reading could be resolved for the glyph.
     */
    String u;                                 // Unicode reading of the glyph
    // text rendering matrix [a b c d e f]
    double a;
    double b;
    double c;
    double d;
    /**
     * e and f are the translation part of the matrix.
     */
    double e;
    double f;
    double fsUser;                            // font size in user space
    double dispX;                             // page-absolute glyph origin x
    double dispY;                             // page-absolute glyph baseline y
    double tcText;                            // character spacing [text space]
    String fontFamily;
    /**
     * Compare against -1 rather than testing for zero, because 0 is a valid font id.
     */
    int fontId = -1;                          // -1 = default font
    boolean bold;
    boolean italic;
    int colorRgb;                             // RRGGBB
    /**
     * -1 cannot collide with a colour, since packed 24-bit RRGGBB values are never negative.
     */
    int bgRgb = -1;                           // 0xRRGGBB background, -1 = none
    /** Link URI (from link annotations), {@code null} = no link. */
    String linkUri;
    /** Internal target page (0-based) or {@code -1} for external/none. */
    int linkTargetPage = -1;
    /** Glyph is invisible. */
    boolean invisible;
    /** Glyph is drawn with zero alpha. */
    boolean zeroAlpha;
    /** Glyph is drawn as outline only. */
    boolean outline;
    /** Reading was coerced and may be unreliable. */
    boolean coerced;
    /** Plain symbol glyph of a symbol font. */
    boolean symbolPlain;
    /** Text is provided by form/annotation content. */
    boolean fromAnnotation;
    /**
     * Span start/end x and span baseline value; {@code NaN} = no such span.
     */
    double spanX0 = Double.NaN;
    /**
     * NaN never equals itself, so test these with Double.isNaN, not ==.
     */
    double spanX1 = Double.NaN;
    double spanBaseF = Double.NaN;
    /** Stream sequence index, used to preserve stream order. */
    int seq;

    /**
     * MCID of the glyph's marked-content span, or {@code -1}.
     */
    int mcid = -1;
    /**
     * Marks the glyph as a repeated pagination artifact.
     */
    byte paginationArtifact;
}
