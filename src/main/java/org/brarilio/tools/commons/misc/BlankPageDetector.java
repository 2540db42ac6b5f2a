package org.brarilio.tools.commons.misc;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

/** Finds blank pages: pages without text whose rendered ink share inside the margins stays within a limit. */
public class BlankPageDetector {

  public static final String TOLERANCE_STRICT = "strict";
  public static final String TOLERANCE_NORMAL = "normal";
  public static final String TOLERANCE_TOLERANT = "tolerant";

  /** Render resolution for the ink test. */
  private static final int DPI = 50;

  /** Darker than this counts as ink in a gray render. */
  private static final int INK = 170;

  /** Share of width and height left out at each edge. */
  private static final double MARGIN = 0.06;

  private final PDDocument doc;
  private final double maxInk;
  private final PDFRenderer renderer;
  private final PDFTextStripper stripper;

  public BlankPageDetector(PDDocument doc, double maxInk) throws IOException {
    this.doc = doc;
    this.maxInk = maxInk;
    this.renderer = PageRenderLimits.createRenderer(doc);
    this.stripper = new PDFTextStripper();
  }

  /** The largest ink share a blank page may have for the given tolerance; unknown tolerances count as normal. */
  public static double maxInk(String tolerance) {
    if (TOLERANCE_STRICT.equals(tolerance)) {
      return 0.0002;
    }
    if (TOLERANCE_TOLERANT.equals(tolerance)) {
      return 0.004;
    }
    return 0.001;
  }

  public static List<Integer> find(PDDocument doc, double maxInk) throws IOException {
    var detector = new BlankPageDetector(doc, maxInk);
    var blank = new ArrayList<Integer>();
    for (int i = 0; i < doc.getNumberOfPages(); i++) {
      if (detector.isBlank(i)) {
        blank.add(i);
      }
    }
    return blank;
  }

  /**
   * pageIndex is 0-based and the stripper pages are 1-based, hence the +1. Text is checked first
   * so the render is skipped for pages with any non-blank text.
   */
  public boolean isBlank(int pageIndex) throws IOException {
    stripper.setStartPage(pageIndex + 1);
    stripper.setEndPage(pageIndex + 1);
    if (!stripper.getText(doc).isBlank()) {
      return false;
    }
    var img = renderer.renderImageWithDPI(pageIndex, DPI, ImageType.GRAY);
    // A page whose ink share equals the limit still counts as blank.
    return inkShare(img) <= maxInk;
  }

  /** The dark share between the margins. */
  static double inkShare(BufferedImage img) {
    int w = img.getWidth(), h = img.getHeight();
    // With a 425 px wide render, x0 = (int) 25.5 = 25 and x1 = 400, so 375 columns are counted.
    int x0 = (int) (w * MARGIN), y0 = (int) (h * MARGIN);
    int x1 = w - x0, y1 = h - y0;
    // Nothing left between the margins.
    if (x1 <= x0 || y1 <= y0) {
      return 0.0;
    }
    var raster = img.getRaster();
    var row = new int[x1 - x0];
    long dark = 0;
    for (int y = y0; y < y1; y++) {
      raster.getSamples(x0, y, x1 - x0, 1, 0, row);
      for (int v : row) {
        if (v < INK) {
          dark++;
        }
      }
    }
    // The area is computed in long so a large render cannot overflow int.
    return (double) dark / ((long) (x1 - x0) * (y1 - y0));
  }
}
