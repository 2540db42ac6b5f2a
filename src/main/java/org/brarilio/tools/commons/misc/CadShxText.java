package org.brarilio.tools.commons.misc;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

/**
 * The text of the "AutoCAD SHX Text" annotations on a page, laid out as words over their boxes.
 */
public final class CadShxText {

  public static final String TITLE = "AutoCAD SHX Text";

  /** Font size as a share of the box height. */
  private static final double EM_PER_BOX = 0.85;
  /** Accepted range of the box width against the estimated text width. */
  private static final double LINE_MIN = 0.25;
  private static final double LINE_MAX = 4.0;

  private CadShxText() {}

  /** The text of one annotation box, with its characters spread over the box width. */
  public static final class Word {
    public final String text;
    public final double x0;
    public final double y0;
    public final double x1;
    public final double y1;
    public final double fontSize;
    /** The lower edge of the font size, centred vertically in the box. */
    public final double baseline;
    /** True when the box lies outside the crop box, or mostly outside it. */
    public final boolean outsideCropBox;
    public final List<Piece> pieces = new ArrayList<>();

    Word(String text, double x0, double y0, double x1, double y1, double fontSize, boolean outsideCropBox) {
      this.text = text;
      this.x0 = x0;
      this.y0 = y0;
      this.x1 = x1;
      this.y1 = y1;
      this.fontSize = fontSize;
      // For a 10-unit box the font size is 8.5 and the baseline sits 0.75 above y0.
      this.baseline = y0 + (y1 - y0 - fontSize) / 2.0;
      this.outsideCropBox = outsideCropBox;
    }
  }

  /** One character of a word with its x position. */
  public static final class Piece {
    public final String text;
    public final double x;
    /** The part of the box width given to this character. */
    public final double advance;

    Piece(String text, double x, double advance) {
      this.text = text;
      this.x = x;
      this.advance = advance;
    }
  }

  public static boolean hasAny(PDPage page) {
    // Any failure while reading the annotations makes the answer false.
    try {
      for (PDAnnotation annotation : page.getAnnotations()) {
        if (TITLE.equals(annotation.getCOSObject().getString(COSName.T))) {
          return true;
        }
      }
    } catch (Exception ignore) {
      // Unreadable annotations count as none.
    }
    return false;
  }

  /** The words of the page's SHX text annotations, skipping boxes that already hold one of the given text points. */
  public static List<Word> words(PDPage page, List<double[]> text, double minFontSize) {
    var out = new ArrayList<Word>();
    List<PDAnnotation> annotations;
    try {
      annotations = page.getAnnotations();
    } catch (Exception ignore) {
      return out;
    }
    var cropBox = page.getCropBox();
    var crop = new Rectangle2D.Double(cropBox.getLowerLeftX(), cropBox.getLowerLeftY(),
      cropBox.getWidth(), cropBox.getHeight());
    for (PDAnnotation annotation : annotations) {
      if (!TITLE.equals(annotation.getCOSObject().getString(COSName.T))) {
        continue;
      }
      var contents = text(annotation.getContents());
      var rect = annotation.getRectangle();
      if (contents.isBlank() || rect == null) {
        continue;
      }
      // Annotation corners may come in either order, so they are normalised before use.
      double x0 = Math.min(rect.getLowerLeftX(), rect.getUpperRightX());
      double x1 = Math.max(rect.getLowerLeftX(), rect.getUpperRightX());
      double y0 = Math.min(rect.getLowerLeftY(), rect.getUpperRightY());
      double y1 = Math.max(rect.getLowerLeftY(), rect.getUpperRightY());
      double fontSize = EM_PER_BOX * (y1 - y0);
      // Boxes of zero width and fonts no larger than minFontSize are skipped, so units * fontSize
      // below is never zero for a non-blank text.
      if (x1 - x0 <= 0 || fontSize <= minFontSize) {
        continue;
      }
      double units = 0;
      // Steps by code point, so a surrogate pair is counted once.
      for (int i = 0; i < contents.length(); i = contents.offsetByCodePoints(i, 1)) {
        units += width(contents.codePointAt(i));
      }
      // Box width against the estimated text width: far off means the box does not fit this text.
      double line = (x1 - x0) / (units * fontSize);
      if (line < LINE_MIN || line > LINE_MAX) {
        continue;
      }
      var box = new Rectangle2D.Double(x0, y0, x1 - x0, y1 - y0);
      // Boxes that already contain a point of the page's extracted text are skipped, so their text
      // is not emitted twice.
      if (holdsAny(box, text)) {
        continue;
      }
      var word = new Word(contents, x0, y0, x1, y1, fontSize,
        !box.intersects(crop) || mostlyOutside(box, crop));
      // Spread the characters over the box width by their estimated widths.
      double x = x0;
      for (int i = 0; i < contents.length(); ) {
        int codePoint = contents.codePointAt(i);
        // Each advance is the character's share of the estimated width, so the advances sum to the
        // box width and the last piece ends at x1.
        double advance = (x1 - x0) * width(codePoint) / units;
        word.pieces.add(new Piece(new String(Character.toChars(codePoint)), x, advance));
        x += advance;
        i = contents.offsetByCodePoints(i, 1);
      }
      out.add(word);
    }
    return out;
  }

  private static boolean mostlyOutside(Rectangle2D box, Rectangle2D crop) {
    var intersection = box.createIntersection(crop);
    // Less than a fifth of the box area lies inside the crop box.
    return intersection.isEmpty() || intersection.getWidth() * intersection.getHeight()
      < 0.2 * box.getWidth() * box.getHeight();
  }

  /** Whether any of the given points lies in the box. */
  private static boolean holdsAny(Rectangle2D box, List<double[]> text) {
    if (text != null) {
      for (double[] cp : text) {
        if (box.contains(cp[0], cp[1])) {
          return true;
        }
      }
    }
    return false;
  }

  /** Replaces the AutoCAD control codes for diameter, degree, plus-minus and percent. */
  static String text(String contents) {
    if (contents == null) {
      return "";
    }
    // "%%%" is replaced last, so a literal percent is never re-read as the start of another code.
    return contents
      .replace("%%c", "Ø").replace("%%C", "Ø")
      .replace("%%d", "°").replace("%%D", "°")
      .replace("%%p", "±").replace("%%P", "±")
      .replace("%%%", "%");
  }

  /** Estimated advance of a character in ems: 1.0 for wide characters, 0.55 for others. */
  private static double width(int codePoint) {
    // Ideographs, Han, the half and full width forms block and CJK symbols count as 1.0 em;
    // everything else counts as 0.55.
    return Character.isIdeographic(codePoint) || Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN
      || codePoint >= 0xFF00 && codePoint <= 0xFFEF // half and full width forms
      || codePoint >= 0x3000 && codePoint <= 0x303F // CJK symbols
        ? 1.0 : 0.55;
  }
}
