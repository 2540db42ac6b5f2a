package org.brarilio.tools.commons.pdf2pptx;

import java.awt.geom.GeneralPath;

/** One positioned glyph plus the rendering state needed to reconstruct it. */
final class Glyph {
    String u; // unicode text (may be null)
    /**
     * a to f form the affine glyph matrix in the order of a PDF matrix.
     */
    double a, b, c, d, e, f; // glyph rendering matrix
    double fsUser; // font size in text space
    /**
     * This is the advance applied after the glyph, in text space.
     */
    double dispX, dispY; // displacement to the next glyph
    String fontFamily;
    String fontGeneric;
    double ascentFactor = 0.8;
    boolean bold, italic;
    int colorRgb;
    boolean invisible;
    int code = -1; // source character code
    int fontId = -1; // index into the used-fonts list
    GeneralPath outline; // normalized glyph outline
    int seq; // stream order
}
