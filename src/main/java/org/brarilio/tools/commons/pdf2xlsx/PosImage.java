package org.brarilio.tools.commons.pdf2xlsx;

/**
 * A raster image drawn on a source page. Anchored into the reconstructed
 * sheets afterwards by {@link PicturePlacer}.
 */
final class PosImage {

    /** The encoded picture bytes. */
    byte[] data;

    /** File extension of the picture data. */
    String ext;

    /** Horizontal position in PDF points. */
    double x;

    /** Vertical position in PDF points. */
    double y;

    /** Drawing width in PDF points. */
    double width;

    /** Drawing height in PDF points. */
    double height;

    /** Draw sequence on the page. */
    int seq;

    /** Opacity, 0..1. */
    double alpha = 1d;
}
