package org.brarilio.tools.commons.pdf2svg;

import java.awt.geom.GeneralPath;

/** One drawn glyph with full geometry. */
final class Glyph {

    /**
     * Unicode text for this glyph, as produced by GlyphTextResolver.
     */
    String u;

    /** Baseline matrix: [a b c d e f] in PDF user space. */
    double a;
    double b;
    double c;
    double d;
    double e;
    double f;

    /**
     * Font size scaled into user space.
     */
    double fsUser;
    double dispX;
    double dispY;

    String fontFamily;
    String fontGeneric;
    boolean bold;
    boolean italic;
    int colorRgb;
    boolean invisible;
    /**
     * Both this and fontId are -1 until they are assigned.
     */
    int code = -1;
    int fontId = -1;
    GeneralPath outline;

    /** Document-order sequence number of this glyph, used for painter z-order. */
    int seq;
}
