package org.brarilio.tools.commons.pdf2html;

import java.util.List;

/** One painted vector path: captured in user space, resolved to SVG path data in page px. */
final class VectorPath {
    /** Sub-paths: type 0=move, 1=line, 2=cubic, 3=close, then the points in user space. */
    List<double[]> segs;
    /**
     * True for the even-odd fill rule, false for nonzero.
     */
    boolean evenOdd;
    /** Clip active while the path was painted (an Area), or null. */
    Object clipArea;
    /** -1 = no fill; otherwise 0xRRGGBB. */
    int fillRgb = -1;
    /**
     * Constant alpha of the fill, where 1.0 is opaque.
     */
    double fillAlpha = 1.0;
    /** Blend mode other than Normal/Compatible. */
    boolean blends;
    /** -1 = no stroke; otherwise 0xRRGGBB. */
    int strokeRgb = -1;
    /**
     * Used only when strokeRgb is not -1.
     */
    double strokeWidthPx;
    double strokeAlpha = 1.0;
    /** Dash lengths in px, or null for a solid line. */
    double[] dash;
    /** Draw-order sequence shared with text runs and images. */
    int seq;
    /** Bounding box in user space. */
    double uMinX, uMinY, uMaxX, uMaxY;
    /** SVG path data in page px. */
    String d;
    /** {x0, y0, x1, y1} in page px, or null when the path has no points. */
    double[] bbox;
    /** Id of the page's clipPath definition, or null when unclipped. */
    String clipId;
}
