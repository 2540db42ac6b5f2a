package org.brarilio.tools.commons.pdf2epub;

/** A positioned, styled text unit in PDF page space. */
final class PosRun {
    /** Decoded text; may be null. */
    String text;
    double x;
    /**
     * Axis direction follows whichever code creates the run.
     */
    double y;
    double width;
    double fontSizePt;
    String fontFamily;
    boolean bold;
    boolean italic;
    int colorRgb;
    boolean invisible;
    /** Index of the collected font; -1 when none. */
    int fontId = -1;
    /** Set for runs detected as page header or footer. */
    boolean isHeaderFooter;
    /** The run was drawn with a Type3 font. */
    boolean type3;
    /** The run was drawn rotated. */
    boolean rotated;
    /** Stream order within the page. */
    int seq;
    /** Stream order of the last component of the run. */
    int seqLast;

    double right() {
        // Right edge in the same units as x.
        return x + width;
    }

}
