package org.brarilio.tools.commons.pdf2epub;

/** One glyph with its transform and style. */
final class Glyph {
    /**
     * Null is possible here.
     */
    String u;               // decoded text
    double a;               // glyph matrix [a b c d e f]
    double b;
    double c;
    double d;
    double e;
    double f;
    double fsUser;          // font size in user space
    double dispX;           // glyph displacement
    double dispY;
    String fontFamily;
    boolean bold;
    boolean italic;
    /**
     * The value is packed as 0xRRGGBB, as the field comment says.
     */
    int colorRgb;           // 0xRRGGBB
    boolean invisible;
    boolean type3;          // drawn with a Type3 font
    /** Font id from {@code FontSubsetCollector#register}; {@code -1} when unset. */
    int fontId = -1;
    /** Sequence number of the glyph in draw order. */
    int seq;
}
