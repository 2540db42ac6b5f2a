package org.brarilio.tools.commons.pdf2html;

final class ImagePlacement {
    /** CTM at draw time plus the content-stream draw-order sequence. */
    double a, b, c, d, e, f;
    int seq;
    /** Identity key of the underlying COS object. */
    Object cosId;
    byte[] data;
    String ext;
    /**
     * mcid stays -1 when the image has no marked-content id.
     */
    int mcid = -1; String alt;  // tagged image
    /** Final compositing CTM. */
    double ca, cb, cc, cd, ce, cf;
}
