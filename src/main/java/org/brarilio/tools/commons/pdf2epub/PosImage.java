package org.brarilio.tools.commons.pdf2epub;

/** A positioned image: page-space rect plus encoded image data. */
final class PosImage {
    byte[] data;
    /**
     * Lowercase file extension, used as the image type.
     */
    String ext;             // "png" | "jpg"
    /** PDF page space, points. */
    double x, y, width, height;
    /**
     * Stream order within the page.
     */
    int seq;
    /** {@link #data} comes from a lossy source. */
    boolean lossySource;
    /** Pixel dimensions of the image. */
    int pxWidth;
    int pxHeight;

}
