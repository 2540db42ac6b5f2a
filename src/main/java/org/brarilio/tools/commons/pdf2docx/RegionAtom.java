package org.brarilio.tools.commons.pdf2docx;

/**
 * One positioned object of a page for the region segmenter: a text run or an image,
 * with its box in top-left page points.
 */
final class RegionAtom {
    /** The text run, or {@code null} for an image atom. */
    PosRun run;
    /** The image, or {@code null} for a text atom. */
    PosImage image;
    /** Font size in points; a nominal size for images. */
    double fs;
    /**
     * Box corners in page points with the origin at the top-left, so y grows downward; cx and cy
     * are the midpoints.
     */
    double x0;
    double y0;
    double x1;
    double y1;

    boolean isImage() {
        return image != null;
    }

    /** Horizontal centre of the box. */
    double cx() {
        return (x0 + x1) / 2.0;
    }

    /** Vertical centre of the box. */
    double cy() {
        return (y0 + y1) / 2.0;
    }
}
