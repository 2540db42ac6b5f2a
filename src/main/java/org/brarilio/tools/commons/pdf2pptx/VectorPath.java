package org.brarilio.tools.commons.pdf2pptx;

import java.util.List;

/** One vector path of the page. */
final class VectorPath {
    /**
     * segsPt and not this field is what ShapeMapper reads.
     */
    List<double[]> segs;
    List<double[]> segsPt;   // segments in pt
    /**
     * Each segment array starts with its type: 0 = move, 1 = line, 2 = cubic.
     */
    String d;                // path data
    int fillRgb = -1;
    int strokeRgb = -1;
    double strokeWidthPt;
    boolean evenOdd;         // even-odd winding rule
    double fillAlpha = 1.0;
    boolean blends;          // non-Normal blend mode
    boolean clipCropped;
    boolean approx;
    double strokeAlpha = 1;
    /**
     * Shapes copy this value to keep paint order.
     */
    int seq;                 // paint order
}
