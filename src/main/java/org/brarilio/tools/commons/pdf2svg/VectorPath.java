package org.brarilio.tools.commons.pdf2svg;

import java.awt.geom.Area;
import java.util.List;

final class VectorPath {

  String d;
  /**
   * A value of -1 means no fill; non-negative values are 0xRRGGBB.
   */
  int fillRgb = -1;
  /**
   * A value of -1 means no stroke.
   */
  int strokeRgb = -1;
  double strokeWidthPt;
  boolean evenOdd;
  double fillAlpha = 1.0;
  boolean blends;
  boolean clipCropped;
  double strokeAlpha = 1.0;
  /** Content-stream position, for the single-layer z-axis ordering. */
  int seq;
  /** The clip active while this path was drawn. */
  Area clipArea;
  /** Geometry was approximated. */
  boolean approx;
  String clipId;
  List<double[]> segs;
}
