package org.brarilio.tools.commons.pdf2svg;

/** A placed image with its bounding box in page space. */
final class PosImage {

    byte[] data;      // encoded image bytes
    String ext;
    /**
     * The bounding box comes after applying the full matrix; when the image is skewed, it does not
     * describe the real shape.
     */
    double x, y, width, height;
    /** Full placement matrix: maps the image's unit square into page space. */
    double a;
    double b;
    double c;
    double d;

    double e;
    double f;

    boolean skewed;   // true when rotation/shear is not axis-aligned
    /** Document-order sequence of this image's placement, for interleaving with text during SVG output. */
    int seq;
}
