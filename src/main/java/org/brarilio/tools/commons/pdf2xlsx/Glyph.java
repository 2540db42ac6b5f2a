/*
 * Plain mutable holder for one decoded glyph's text and its layout, clipping, font and color
 * values; the fields are set directly, and there are no methods.
 */
package org.brarilio.tools.commons.pdf2xlsx;

/** One decoded text-show glyph. */
final class Glyph {
    String u;
    int coercedCode = -1;
    boolean kashida;
    boolean dotsOnly;
    double a, b, c, d, e, f;
    double fsUser;
    double dispX, dispY;
    double clipMaxX = Double.POSITIVE_INFINITY;
    boolean clippedOut;
    String fontFamily;
    boolean bold, italic;
    int colorRgb;
    boolean invisible;
    int seq;
}
