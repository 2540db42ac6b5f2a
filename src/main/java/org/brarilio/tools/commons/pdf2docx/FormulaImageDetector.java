package org.brarilio.tools.commons.pdf2docx;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.brarilio.tools.commons.misc.PageRenderLimits;

final class FormulaImageDetector {

  private static final Logger LOG = Logger.getLogger(FormulaImageDetector.class.getName());

  private static final Pattern MATH_FONT = Pattern.compile("(?i).*(euclid|mt ?extra|mathtype|mt ?symbol).*");

  private static final double GLYPH_MAX_H_FS = 3.5;
  private static final double GLYPH_MAX_W_FS = 3.0;

  private static final double BAR_MAX_H_FS = 0.25;
  private static final double BAR_MAX_W_FS = 40.0;

  private static final double GLYPH_REACH_FS = 1.0;

  private static final double JOIN_DX_FS = 0.6;
  private static final double SAME_LINE_OVERLAP = 0.3;

  private static final double BAR_DY_FS = 0.45;

  private static final double ASCENT = 0.8;
  private static final double DESCENT = 0.25;

  private static final double CROP_PAD_PT = 1.0;
  private static final double CROP_DPI = 200.0;
  private static final int MAX_RENDER_PX = 6000;

  private FormulaImageDetector() {
  }

  // A drawable unit: a text run, or a drawn mark (glyph or bar) without a run.
  static final class Piece {
    final double x0, y0, x1, y1;
    final double fs;
    final PosRun run;
    final PosImage image;
    final double[] stencil;
    final boolean bar;

    Piece(double x0, double y0, double x1, double y1, double fs, PosRun run, PosImage image, double[] stencil) {
      this.x0 = x0;
      this.y0 = y0;
      this.x1 = x1;
      this.y1 = y1;
      this.fs = fs;
      this.run = run;
      this.image = image;
      this.stencil = stencil;
      // A piece counts as a bar only when it has no run and its height is at most a quarter of the
      // font size.
      bar = run == null && (y1 - y0) <= BAR_MAX_H_FS * fs;
    }

    boolean glyph() {
      return run == null;
    }
  }

  /**
   * Detects formulas on every page of {@code extracts} and splices them in, mutating
   * each touched {@link PageTextExtractor.PageExtract} in place — runs replaced by
   * synthetic image runs, matched images and stencils dropped. Pages without a
   * recognised formula are untouched. Per-page failures are logged and skipped.
   */
  static void prime(List<PageTextExtractor.PageExtract> extracts, PDDocument doc, Pdf2DocxOptions opts,
      int firstPageIndex) {
    if (extracts == null || doc == null) {
      return;
    }
    PDFRenderer renderer = null;
    // The renderer is created lazily, only for the first page that yields a formula.
    for (int i = 0; i < extracts.size(); i++) {
      PageTextExtractor.PageExtract ex = extracts.get(i);
      if (ex == null || ex.runs.isEmpty()) {
        continue;
      }
      try {
        if (!hasMathRun(ex)) { continue; }
        List<Formula> formulas = detect(ex, placements(doc.getPage(firstPageIndex + i), ex));
        if (formulas.isEmpty()) {
          continue;
        }
        if (renderer == null) {
          renderer = PageRenderLimits.createRenderer(doc);
        }
        splice(ex, formulas, renderer, doc.getPage(firstPageIndex + i), firstPageIndex + i, opts);
      } catch (Exception e) {
        // Logged with the index into extracts, not the document page number.
        LOG.log(Level.FINE, "formula detection failed on page " + i, e);
      }
    }
  }

  private static boolean hasMathRun(PageTextExtractor.PageExtract ex) {
    for (PosRun r : ex.runs) {
      if (mathRun(r)) return true;
    }
    return false;
  }

  // Bounds of every image drawn on the page, mapped through the page transform, as
  // {x0,y0,x1,y1}. All other drawing operations are ignored.
  static List<double[]> placements(PDPage page, PageTextExtractor.PageExtract ex) throws IOException {
    AffineTransform mp = ex.pageTransform;
    List<double[]> out = new ArrayList<>();
    if (mp == null) {
      return out;
    }
    new PDFGraphicsStreamEngine(page) {

      @Override
      public void drawImage(PDImage img) {
        Matrix m = getGraphicsState().getCurrentTransformationMatrix();
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int k = 0; k < 4; k++) {
          // Walks the four corners of the unit square, with u and v each 0 or 1, through the image
          // matrix.
          double u = k & 1, v = k >> 1;
          Point2D p = mp.transform(
              new Point2D.Double(m.getScaleX() * u + m.getShearX() * v + m.getTranslateX(),
                  m.getShearY() * u + m.getScaleY() * v + m.getTranslateY()), null);
          b[0] = Math.min(b[0], p.getX());
          b[1] = Math.min(b[1], p.getY());
          b[2] = Math.max(b[2], p.getX());
          b[3] = Math.max(b[3], p.getY());
        }
        out.add(b);
      }

      @Override
      public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
      }

      @Override
      public void clip(int windingRule) {
      }

      @Override
      public void moveTo(float x, float y) {
      }

      @Override
      public void lineTo(float x, float y) {
      }

      @Override
      public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
      }

      @Override
      public Point2D getCurrentPoint() {
        return new Point2D.Float();
      }

      @Override
      public void closePath() {
      }

      @Override
      public void endPath() {
      }

      @Override
      public void strokePath() {
      }

      @Override
      public void fillPath(int windingRule) {
      }

      @Override
      public void fillAndStrokePath(int windingRule) {
      }

      @Override
      public void shadingFill(COSName shadingName) {
      }

      // Glyph paths are never images; without this override a Type3 glyph could be
      // reported as image.
      @Override
      protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement) {
      }
    }.processPage(page);
    return out;
  }

  /**
   * True for a visible-text, unrotated, non-header/footer run set in a MathType/Euclid
   * font.
   */
  private static boolean mathRun(PosRun r) {
    return r.text != null && !r.text.isBlank() && !r.rotated && !r.isHeaderFooter && r.fontFamily != null
        && MATH_FONT.matcher(r.fontFamily).matches();
  }

  // Math-font runs plus the drawn marks near them, joined into connected groups. A group
  // that mixes runs and drawn marks becomes a formula unless other text cuts into its box.
  static List<Formula> detect(PageTextExtractor.PageExtract ex, List<double[]> placements) {
    List<Piece> math = new ArrayList<>();
    for (PosRun r : ex.runs) {
      if (mathRun(r)) {
        math.add(runPiece(r));
      }
    }
    if (math.isEmpty()) {
      return List.of();
    }
    List<Piece> pieces = new ArrayList<>(math);
    for (double[] b : placements) {
      addGlyph(pieces, math, b[0], b[1], b[2], b[3], null, b);
    }
    // No drawn mark lies near a math run, so there is nothing to group.
    if (pieces.size() == math.size()) {
      return List.of();
    }

    List<Piece> other = new ArrayList<>();
    for (PosRun r : ex.runs) {
      if (!mathRun(r) && r.text != null && !r.text.isBlank() && !r.isHeaderFooter) {
        other.add(runPiece(r));
      }
    }

    int n = pieces.size();
    int[] parent = new int[n];
    for (int i = 0; i < n; i++) {
      parent[i] = i;
    }
    for (int i = 0; i < n; i++) {
      for (int j = i + 1; j < n; j++) {
        if (joins(pieces.get(i), pieces.get(j))) {
          union(parent, i, j);
        }
      }
    }

    Map<Integer, List<Piece>> groups = new HashMap<>();
    for (int i = 0; i < n; i++) {
      groups.computeIfAbsent(find(parent, i), k -> new ArrayList<>()).add(pieces.get(i));
    }

    List<Formula> out = new ArrayList<>();
    for (List<Piece> g : groups.values()) {
      boolean anyGlyph = false, anyMath = false;
      for (Piece p : g) {
        anyGlyph |= p.glyph();
        anyMath |= (p.run != null);
      }
      // Only groups holding both a math run and a drawn mark can become formulas.
      if (!anyGlyph || !anyMath) {
        continue;
      }
      double[] box = box(g);
      // Edges are judged against the box of the math runs only. A short text piece
      // overlapping the block by >= 80% of its own area is part of the same equation:
      // it joins the group so the crop covers it and the replacement consumes it.
      double[] runs = runBox(g);
      boolean clean = true;
      for (Piece o : other) {
        double ix = Math.min(box[2], o.x1) - Math.max(box[0], o.x0);
        double iy = Math.min(box[3], o.y1) - Math.max(box[1], o.y0);
        if (ix <= 0 || iy <= 0) {
          continue;
        }
        double area = (o.x1 - o.x0) * (o.y1 - o.y0);
        // Only runs of at most three trimmed characters are absorbed; longer text is judged
        // against the edges.
        if (area > 0 && ix * iy >= 0.8 * area && o.run.text.trim().length() <= 3) {
          g.add(o);
          runs = runBox(g);
          continue;
        }
        // A text piece touching the box vetoes the formula unless it lies beyond an edge
        // of the math runs; then the box is trimmed back to it.
        if (o.x0 >= runs[2] - 0.5) {
          box[2] = Math.min(box[2], o.x0);
        } else if (o.x1 <= runs[0] + 0.5) {
          box[0] = Math.max(box[0], o.x1);
        } else if (o.y1 <= runs[1] + 0.5) {
          box[1] = Math.max(box[1], o.y1);
        } else if (o.y0 >= runs[3] - 0.5) {
          box[3] = Math.min(box[3], o.y0);
        } else {
          clean = false;
          break;
        }
      }
      if (!clean) {
        continue;
      }
      out.add(new Formula(g, box));
    }
    return out;
  }

  private static Piece runPiece(PosRun r) {
    // Font size is floored at 1 pt so the ascent, descent and reach never collapse to zero.
    double fs = Math.max(1.0, r.fontSizePt);
    // Width is floored at 0.1 pt so a zero-width run still has an area.
    return new Piece(r.x, r.y - ASCENT * fs, r.x + Math.max(r.width, 0.1), r.y + DESCENT * fs, fs, r,
        null, null);
  }

  // Adds one drawn mark as a piece when it lies within reach of a math run and is small
  // enough to be a glyph or thin enough to be a bar. The reach keeps table rules and
  // underlines elsewhere on the page out.
  private static void addGlyph(List<Piece> pieces, List<Piece> math, double x0, double y0, double x1, double y1,
      PosImage im, double[] stencil) {
    double w = x1 - x0, h = y1 - y0;
    if (w <= 0 || h <= 0) {
      return;
    }
    Piece near = null;
    double best = Double.MAX_VALUE;
    for (Piece m : math) {
      // Distance is the larger of the x and y gaps, zero when the boxes overlap.
      double d = Math.max(
          Math.max(0, Math.max(m.x0, x0) - Math.min(m.x1, x1)),
          Math.max(0, Math.max(m.y0, y0) - Math.min(m.y1, y1)));
      if (d < best) {
        best = d;
        near = m;
      }
    }
    // Marks farther than one font size from every math run are ignored.
    if (near == null || best > GLYPH_REACH_FS * near.fs) {
      return;
    }
    double fs = near.fs;
    boolean bar = h <= BAR_MAX_H_FS * fs;
    // A mark touching a math run may be as wide as a bar even when it is not thin.
    boolean overRuns = best == 0 && w <= BAR_MAX_W_FS * fs;
    if (h > GLYPH_MAX_H_FS * fs || (!overRuns && w > (bar ? BAR_MAX_W_FS : GLYPH_MAX_W_FS) * fs)) {
      return;
    }
    pieces.add(new Piece(x0, y0, x1, y1, fs, null, im, stencil));
  }

  // Overlap tests in y, gap tests in x — a gap in y must not fuse two stacked lines.
  private static boolean joins(Piece a, Piece b) {
    double fs = Math.max(a.fs, b.fs);
    double gapX = Math.max(0, Math.max(a.x0, b.x0) - Math.min(a.x1, b.x1));
    double overlapY = Math.min(a.y1, b.y1) - Math.max(a.y0, b.y0);
    double minH = Math.min(a.y1 - a.y0, b.y1 - b.y0);
    // Same line: horizontal gap of at most 0.6 font size and vertical overlap of at least 30% of
    // the shorter piece.
    if (gapX <= JOIN_DX_FS * fs && overlapY >= SAME_LINE_OVERLAP * minH) {
      return true;
    }
    // Bar join: a thin line sitting directly over/under its host glyphs. The pieces must
    // overlap or touch horizontally, so a stray scrap off the equation stays split
    // instead of dragging the whole block in.
    if ((a.bar || b.bar) && gapX == 0) {
      double gapY = Math.max(0, Math.max(a.y0, b.y0) - Math.min(a.y1, b.y1));
      if (gapY <= BAR_DY_FS * fs) {
        return true;
      }
    }
    return false;
  }

  // Baseline of the prose line the equation sits on: live text overlapping the box's
  // vertical middle, directly beside it (gap up to a few font sizes), the nearest gap
  // winning. NaN when nothing qualifies.
  private static double lineBaseline(PageTextExtractor.PageExtract ex, List<PosRun> members, double[] b,
      double fs) {
    Set<PosRun> own = Collections.newSetFromMap(new IdentityHashMap<>());
    own.addAll(members);
    double best = Double.MAX_VALUE, base = Double.NaN;
    double mid = (b[1] + b[3]) / 2.0;
    for (PosRun r : ex.runs) {
      if (own.contains(r) || r.text == null || r.text.isBlank() || r.invisible || r.rotated) {
        continue;
      }
      double rfs = Math.max(1.0, r.fontSizePt);
      // The run's ascent and descent band, 0.72 and 0.12 of its size, must contain the box middle.
      if (r.y - 0.72 * rfs > mid || r.y + 0.12 * rfs < mid) {
        continue;
      }
      double gap = Math.max(b[0] - (r.x + r.width), r.x - b[2]);
      // A slightly negative gap allows touching text; gaps beyond three font sizes are ignored.
      if (gap < -0.5 || gap > 3.0 * Math.max(fs, rfs)) {
        continue;
      }
      if (gap < best) {
        best = gap;
        base = r.y;
      }
    }
    return base;
  }

  private static boolean same(double x0, double y0, double x1, double y1, Piece p) {
    double tol = 0.5;
    // Containment with a 0.5 pt tolerance, not equality: the rectangle must lie inside the piece.
    return x0 >= p.x0 - tol && y0 >= p.y0 - tol && x1 <= p.x1 + tol && y1 <= p.y1 + tol;
  }

  private static int find(int[] p, int i) {
    while (p[i] != i) {
      // Path halving: each step links a node to its grandparent, keeping trees shallow.
      p[i] = p[p[i]];
      i = p[i];
    }
    return i;
  }

  private static void union(int[] p, int a, int b) {
    p[find(p, a)] = find(p, b);
  }

  // First and last columns of the crop holding a non-light pixel, as {first, last}, or
  // null for a blank crop.
  private static int[] inkColumns(BufferedImage img, int x, int y, int w, int h) {
    int first = -1, last = -1;
    for (int cx = x; cx < x + w; cx++) {
      for (int cy = y; cy < y + h; cy++) {
        int p = img.getRGB(cx, cy);
        // Any channel below 200 counts as ink, so light anti-aliased pixels do not widen the crop.
        if (((p >> 16) & 0xFF) < 200 || ((p >> 8) & 0xFF) < 200 || (p & 0xFF) < 200) {
          if (first < 0) {
            first = cx;
          }
          last = cx;
          // One inked pixel settles a column, so the scan moves to the next column.
          break;
        }
      }
    }
    return first < 0 ? null : new int[] {first, last};
  }

  // One detected formula: its pieces and bounding box in page space.
  static final class Formula {
    final List<Piece> pieces;
    final double[] box;

    Formula(List<Piece> pieces, double[] box) {
      this.pieces = pieces;
      this.box = box;
    }
  }

  private static double[] runBox(List<Piece> g) {
    List<Piece> runs = new ArrayList<>();
    for (Piece p : g) if (p.run != null) runs.add(p);
    return box(runs);
  }

  private static double[] box(List<Piece> g) {
    double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (Piece p : g) {
      b[0] = Math.min(b[0], p.x0);
      b[1] = Math.min(b[1], p.y0);
      b[2] = Math.max(b[2], p.x1);
      b[3] = Math.max(b[3], p.y1);
    }
    return b;
  }

  // Raster-splices each formula: one rendered crop per formula becomes a single synthetic
  // image run styled after the group's earliest math run (lowest seq); the formula's runs
  // are replaced by it and the drawn marks it covers are dropped.
  private static void splice(PageTextExtractor.PageExtract ex, List<Formula> formulas, PDFRenderer renderer,
      PDPage pdPage, int pageIndex, Pdf2DocxOptions opts) throws Exception {
    double pw = ex.widthPt, ph = ex.heightPt;
    if (pw < 1 || ph < 1) {
      return;
    }
    PDRectangle cb = pdPage.getCropBox();
    double maxPt = Math.max(Math.max(pw, ph), Math.max(cb.getWidth(), cb.getHeight()));
    // DPI is capped so the longer page side stays within 6000 px; an 800 pt side gives 540 DPI,
    // then capped to 200.
    double dpi = Math.min(CROP_DPI, 72.0 * MAX_RENDER_PX / maxPt);
    // A floor of 24 DPI keeps very large pages from rendering to almost nothing.
    BufferedImage full = renderer.renderImageWithDPI(pageIndex, (float) Math.max(24.0, dpi), ImageType.RGB);
    // Measured from the rendered width rather than the requested DPI, so rounding in the renderer
    // does not skew crop positions.
    double scale = full.getWidth() / pw; // px per point actually rendered.

    // Replacements are collected first and applied once at the end, so overlapping
    // formula groups can't clobber ex.runs mid-loop.
    Map<PosRun, PosRun> replace = new IdentityHashMap<>();
    Set<PosImage> dropImages = Collections.newSetFromMap(new IdentityHashMap<>());
    Set<double[]> dropStencils = Collections.newSetFromMap(new IdentityHashMap<>());
    for (Formula f : formulas) {
      List<Piece> g = f.pieces;
      double[] b = f.box;
      double cx0 = Math.max(0, b[0] - CROP_PAD_PT), cy0 = Math.max(0, b[1] - CROP_PAD_PT);
      double cx1 = Math.min(pw, b[2] + CROP_PAD_PT), cy1 = Math.min(ph, b[3] + CROP_PAD_PT);
      if (cx1 - cx0 < 0.5 || cy1 - cy0 < 0.5) {
        continue;
      }
      // Crop coordinates are clamped to the image so getSubimage never goes out of bounds.
      int x = Math.max(0, Math.min((int) Math.floor(cx0 * scale), full.getWidth() - 1));
      int y = Math.max(0, Math.min((int) Math.floor(cy0 * scale), full.getHeight() - 1));
      int w = Math.max(1, Math.min((int) Math.ceil(cx1 * scale) - x, full.getWidth() - x));
      int h = Math.max(1, Math.min((int) Math.ceil(cy1 * scale) - y, full.getHeight() - y));
      // Narrow the crop horizontally to the columns holding ink, keeping the pad.
      int[] ink = inkColumns(full, x, y, w, h);
      if (ink != null) {
        int pad = (int) Math.ceil(CROP_PAD_PT * scale);
        // Narrowing only shrinks the crop, never extends it beyond the original bounds.
        int nx = Math.max(x, ink[0] - pad), nx1 = Math.min(x + w, ink[1] + 1 + pad);
        cx0 = nx / scale;
        cx1 = nx1 / scale;
        x = nx;
        w = Math.max(1, nx1 - nx);
      }
      PosImage im = new PosImage();
      Pdf2Docx.encode(full.getSubimage(x, y, w, h), im, opts.jpegQuality);
      if (!im.hasData()) {
        continue;
      }
      im.x = cx0;
      im.y = cy0;
      im.width = cx1 - cx0;
      im.height = cy1 - cy0;

      PosRun host = null;
      Map<Long, Integer> baselines = new HashMap<>();
      double maxFs = 0;
      StringBuilder label = new StringBuilder();
      List<PosRun> members = new ArrayList<>();
      for (Piece p : g) if (p.run != null) members.add(p.run);
      members.sort((r1, r2) -> Double.compare(r1.x, r2.x));
      for (PosRun r : members) {
        if (host == null || r.seq < host.seq) {
          host = r;
        }
        // Baselines are keyed in half-point steps; y 100.3 rounds to key 201, i.e. 100.5.
        baselines.merge(Math.round(r.y * 2), 1, Integer::sum);
        maxFs = Math.max(maxFs, r.fontSizePt);
        label.append(r.text);
      }
      if (host == null) {
        continue;
      }
      // Baseline of the prose line beside the formula; falls back to the most common
      // baseline among the member runs.
      double line = lineBaseline(ex, members, b, maxFs);
      if (Double.isNaN(line)) {
        // Ties between equally common baselines resolve to whichever entry the map yields first.
        line = Collections.max(baselines.entrySet(), Map.Entry.comparingByValue()).getKey() / 2.0;
      }

      PosRun syn = host.copyStyle();
      syn.text = label.toString();
      syn.x = im.x;
      syn.y = (b[1] + b[3]) / 2.0; // box mid.
      syn.fractionLineY = line;
      syn.width = Math.max(1.0, im.width);
      syn.fontSizePt = Math.max(1.0, maxFs);
      syn.raisedPt = 0;
      // Underline, strike and grid underline are cleared because any such line is already drawn in
      // the crop.
      syn.underline = syn.gridUnderline = syn.strike = false; // any such line is part of the crop.
      syn.linkUri = null;
      syn.linkTargetPage = -1;
      syn.fractionImage = im;
      if (System.getenv("FORMULADBG") != null) {
        System.err.printf(Locale.ROOT, "FORMULADBG p%d [%.1f,%.1f..%.1f,%.1f] %d pieces '%s'%n", pageIndex, b[0],
            b[1], b[2], b[3], g.size(), syn.text);
      }

      // Members of one formula share one synthetic run, found by identity.
      for (PosRun r : members) replace.put(r, syn);
      for (Piece p : g) {
        if (p.stencil == null) continue;
        for (PosImage pi : ex.images) {
          if (same(pi.x, pi.y, pi.x + pi.width, pi.y + pi.height, p)) dropImages.add(pi);
        }
        if (ex.smallStencilRects != null) {
          for (double[] sr : ex.smallStencilRects) {
            // Stencil rects are stored as x, y, width, height, so the far corner is computed here.
            if (same(sr[0], sr[1], sr[0] + sr[2], sr[1] + sr[3], p)) dropStencils.add(sr);
          }
        }
      }
    }
    if (replace.isEmpty()) {
      return;
    }

    // Apply the deferred swap: each formula's synthetic run takes the place of its first
    // member in run order; the other members are dropped.
    List<PosRun> out = new ArrayList<>(ex.runs.size());
    Set<PosRun> emitted = Collections.newSetFromMap(new IdentityHashMap<>());
    for (PosRun r : ex.runs) {
      PosRun syn = replace.get(r);
      if (syn == null) {
        out.add(r);
      } else if (emitted.add(syn)) {
        out.add(syn);
      }
    }
    ex.runs.clear();
    ex.runs.addAll(out);
    ex.images.removeIf(dropImages::contains);
    if (ex.smallStencilRects != null) {
      ex.smallStencilRects.removeIf(dropStencils::contains);
    }
  }
}
