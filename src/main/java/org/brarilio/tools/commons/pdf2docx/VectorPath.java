package org.brarilio.tools.commons.pdf2docx;

import java.util.List;

final class VectorPath {
    /**
     * Null once the path has been reduced to its outline d; only paths with null segs are spilled.
     */
    List<double[]> segs;
    /**
     * -1 means no fill; any other value is the packed RGB.
     */
    int fillRgb = -1;
    /**
     * -1 means no stroke.
     */
    int strokeRgb = -1;
    double strokeWidthPt;
    // dash pattern in points, or null
    double[] dashPt;
    boolean dashCapFills;
    // fill rule the paint used (even-odd vs non-zero)
    boolean evenOdd;
    double fillAlpha = 1.0;
    // whether a soft mask or non-normal blend mode was active when this path painted
    boolean blends;
    // the clip at paint time cut into this path only partially
    boolean clipCropped;
    // the clip at paint time removed the path entirely
    boolean clipEmpty;
    // SVG path data of the outline
    String d;
    // this path's outline is an approximation
    boolean approx;
    int seq;
}
