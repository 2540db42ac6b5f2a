package org.brarilio.tools.commons.pdf2pptx;

/** A page image with its drawn position. */
final class PosImage {
    byte[] data;
    String ext;   // jpg | png
    String mediaName;
    /**
     * Placement in page points, as reported by the extractor.
     */
    double x, y, width, height;
    /** Content-stream order of the image draw — see {@link PosRun#seq}. */
    int seq;
}
