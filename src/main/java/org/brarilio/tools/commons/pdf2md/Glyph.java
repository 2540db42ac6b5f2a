package org.brarilio.tools.commons.pdf2md;

import org.apache.pdfbox.pdmodel.font.PDFont;

/** Internal: per-glyph record collected during content-stream processing. */
final class Glyph {
  /** Unicode text of the glyph. */
  String u;
  PDFont font;
  /** Transformation matrix components. */
  double a, b, c, d, e, f;
  double fsUser;
  double dispX;
  double dispY;
  String fontFamily;
  boolean bold;
  boolean italic;
  int colorRgb;
  /**
   * -1 stands for no background colour.
   */
  int bgRgb = -1;
  String linkUri;
  /**
   * -1 means the glyph has no link target page.
   */
  int linkTargetPage = -1;
  boolean invisible;
  boolean noPaintMode;
  boolean outline;
  boolean coerced;
  boolean symbolPlain;
  /** Text comes from an annotation rather than the page content stream. */
  boolean fromAnnotation;
  int seq;
  /**
   * -1 means the glyph is outside any marked-content sequence.
   */
  int mcid = -1;
}
