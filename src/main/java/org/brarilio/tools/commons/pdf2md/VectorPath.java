package org.brarilio.tools.commons.pdf2md;

import java.util.List;

/** A vector path as a polyline in top-down y. About: fill rgb (-1 = no fill); stroke rgb (-1 = no stroke) and width (PDF pt). */
final class VectorPath {
    /**
     * Each entry is one point of the flattened polyline.
     */
    List<double[]> segs;            // flattened polyline, top-down y
    /** Fill colour as packed RGB, or -1 when nothing fills. */
    int fillRgb = -1;
    /** Stroke colour as packed RGB, or -1 when nothing strokes. */
    int strokeRgb = -1;
    double strokeWidthPt;
    boolean evenOdd;
    /** Fill opacity, 0..1; 1.0 = opaque. */
    double fillAlpha = 1;
    /** True when the path is painted in a blend mode other than Normal. */
    boolean blends;
    /** True when the path's painting is cut by an active clip. */
    boolean clipCropped;
    /** True when everything this path paints is clipped away, so it draws nothing. */
    boolean clipEmpty;
    boolean approx;                 // flattened approximation
    int seq;                        // paint order
    /**
     * May be null when no SVG path data was produced.
     */
    String d;                       // optional SVG path data
}
