package org.brarilio.tools.commons.pdf2epub;

import java.util.List;

/** A path with its geometry and paint style (seq = painting order). */
final class VectorPath {
  /**
   * Painting order; paths are drawn in ascending seq.
   */
  int seq;
  String d; // path data
  List<double[]> segs;
  /**
   * -1 means no fill or stroke colour.
   */
  int fillRgb = -1;
  int strokeRgb = -1;
  double strokeWidthPt;
  boolean clipCropped;
  boolean evenOdd;
  double fillAlpha = 1;
  boolean blends;
  boolean approx;
}
