package org.brarilio.tools.commons.pdf2epub;

/**
 * A typographic unit with uniform attributes, or an inline image.
 */
final class Run {

  String text;
  String fontFamily;
  double fontSizePt;
  boolean bold;
  boolean italic;
  int colorRgb = 0x000000;
  /**
   * Stays -1 unless the run was built from a source with an embedded font.
   */
  int fontId = -1;   // embedded font index, or -1
  /**
   * Image runs are made by ofImage and leave text and font fields unset.
   */
  PosImage image;     // non-null → image run

  static Run ofText(String text, String family, double sizePt, boolean bold, boolean italic,
                    int colorRgb) {
    Run r = new Run();
    r.text = text;
    r.fontFamily = family;
    r.fontSizePt = sizePt;
    r.bold = bold;
    r.italic = italic;
    r.colorRgb = colorRgb;
    return r;
  }

  static Run ofImage(PosImage image) {
    Run r = new Run();
    r.image = image;
    return r;
  }

  boolean isImage() {
    return image != null;
  }
}
