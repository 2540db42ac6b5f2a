package org.brarilio.tools.commons.pdf2md;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.COSObjectable;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDIndexed;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.brarilio.tools.commons.misc.PlacedImageTurn;

/**
 * Walks the content stream of one page, tracking the current path and clip, and
 * collects the page's text and placed images.
 */
final class PageTextExtractor extends PDFGraphicsStreamEngine {

  private final Pdf2MdOptions opts;
  private final double pageWidthUser;
  private final double pageHeightUser;
  private final List<CapturedImage> capturedImages = new ArrayList<>();

  // Bounding box of the current path
  private double pMinX;
  private double pMinY;
  private double pMaxX;
  private double pMaxY;
  private boolean pathEmpty = true;

  /** An image placed on the page: its CTM entries (a b c d e f) and encoded bytes. */
  private static final class CapturedImage {
    // unit-square point (u, v) lands at (ca*u + cc*v + ce, cb*u + cd*v + cf)
    double ca;
    double cb;
    double cc;
    double cd;
    double ce;
    double cf;
    byte[] data;
    String ext;
  }

  // ---- true-bilevel page-scan detection ------------------------------------
  private static boolean isBilevelSource(PDImageXObject xo) {
    try {
      // Only one-bit, one-component, non-indexed, non-stencil images qualify. Any exception while
      // reading these properties gives false.
      return !xo.isStencil()
          && xo.getBitsPerComponent() == 1
          && xo.getColorSpace() != null
          && xo.getColorSpace().getNumberOfComponents() == 1
          && !(xo.getColorSpace() instanceof PDIndexed);
    } catch (Exception e) {
      return false;
    }
  }

  /** Composite a (possibly alpha-channel) image onto opaque white. */
  private static BufferedImage flattenOverWhite(BufferedImage src) {
    BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(),
        BufferedImage.TYPE_INT_RGB);
    Graphics2D g = out.createGraphics();
    try {
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, out.getWidth(), out.getHeight());
      // Transparent areas come out white rather than black once the alpha channel is dropped into
      // TYPE_INT_RGB.
      g.drawImage(src, 0, 0, null);
    } finally {
      g.dispose();
    }
    return out;
  }

  /** True when the PDF source is already lossy (DCT or JPX). */
  private static boolean isLossySource(PDImageXObject xo) {
    try {
      String s = xo.getSuffix();
      // Only the "jpg" and "jpx" suffixes count as lossy; an exception gives false.
      return "jpg".equals(s) || "jpx".equals(s);
    } catch (Exception e) {
      return false;
    }
  }

  /** Heuristic: the image is large enough to be a page scan. */
  private static boolean isLikelyPageScan(BufferedImage bi) {
    // only sufficiently large images qualify as a possible page scan. Guard both width and height
    return bi.getWidth() >= 800 && bi.getHeight() >= 800;
  }

  /** True when the displayed size spans at least half the page in both directions. */
  private boolean coversMostOfPage(double dispWpt, double dispHpt) {
    // Both displayed sides must reach half the page size in user units. Example: on a 612 x 792
    // page that means at least 306 x 396.
    return dispWpt >= 0.5 * pageWidthUser && dispHpt >= 0.5 * pageHeightUser;
  }

  // Symbol font mappings (Symbol-font code, seen in the PUA at U+F020..U+F0FF -> Unicode)
  private static final Map<Character, Character> SYMBOL_TO_UNICODE = buildSymbolMap();

  private static Map<Character, Character> buildSymbolMap() {
    Map<Character, Character> m = new HashMap<>();
    // digits and most ASCII punctuation map to themselves in Symbol
    for (char a : " !#%&()*+,-./:;<=>?[]{|}".toCharArray()) m.put(a, a);
    for (char a = '0'; a <= '9'; a++) m.put(a, a);
    // Greek letters: Symbol letter code -> Greek
    String greekLower = "\u03b1\u03b2\u03c7\u03b4\u03b5\u03c6\u03b3\u03b7\u03b9\u03d5\u03ba\u03bb\u03bc\u03bd\u03bf\u03c0\u03b8\u03c1\u03c3\u03c4\u03c5\u03d6\u03c9\u03be\u03c8\u03b6";
    String greekUpper = "\u0391\u0392\u03a7\u0394\u0395\u03a6\u0393\u0397\u0399\u03d1\u039a\u039b\u039c\u039d\u039f\u03a0\u0398\u03a1\u03a3\u03a4\u03a5\u03c2\u03a9\u039e\u03a8\u0396";
    // Letter codes map by alphabet position. Example: 'c' is index 2, which gives U+03C7.
    for (int k = 0; k < 26; k++) {
      m.put((char) ('a' + k), greekLower.charAt(k));
      m.put((char) ('A' + k), greekUpper.charAt(k));
    }
    // math + arrow + bracket symbols at their Symbol-font positions
    char[][] math = {
        {'\"','\u2200'}, {'$','\u2203'}, {'\'','\u220b'}, {'@','\u2245'}, {'\\','\u2234'}, {'^','\u22a5'}, {'_','_'},
        {'\u00a2','\u2032'}, {'\u00a3','\u2264'}, {'\u00a4','\u2044'}, {'\u00a5','\u221e'}, {'\u00a6','\u0192'},
        {'\u00b0','\u00b0'}, {'\u00b1','\u00b1'}, {'\u00b2','\u2033'}, {'\u00b3','\u2265'}, {'\u00b4','\u00d7'}, {'\u00b5','\u221d'}, {'\u00b6','\u2202'}, {'\u00b7','\u2022'}, {'\u00b8','\u00f7'}, {'\u00b9','\u2260'}, {'\u00ba','\u2261'}, {'\u00bb','\u2248'}, {'\u00bc','\u2026'},
        {'\u00c4','\u2297'}, {'\u00c5','\u2295'}, {'\u00c6','\u2205'}, {'\u00c7','\u2229'}, {'\u00c8','\u222a'}, {'\u00c9','\u2283'}, {'\u00cb','\u2282'}, {'\u00cc','\u2286'}, {'\u00cd','\u2208'}, {'\u00ce','\u2208'}, {'\u00cf','\u2209'}, {'\u00d0','\u2220'},
        {'\u00d6','\u221a'}, {'\u00d7','\u22c5'}, {'\u00d8','\u00ac'}, {'\u00d9','\u2227'}, {'\u00da','\u2228'}, {'\u00db','\u21d4'}, {'\u00dc','\u21d0'}, {'\u00dd','\u21d1'}, {'\u00de','\u21d2'}, {'\u00df','\u21d3'}, {'\u00ae','\u2192'}, {'\u00ac','\u2190'}, {'\u00ad','\u2191'}, {'\u00af','\u2193'},
        {'\u00e5','\u2211'}, {'\u00d5','\u220f'}, {'\u00f2','\u222b'},
        // tall-bracket pieces -> Unicode bracket pieces
        {'\u00e9','\u23a1'}, {'\u00eb','\u23a3'}, {'\u00f9','\u23a4'}, {'\u00fb','\u23a6'}, {'\u00ea','\u23a2'}, {'\u00fa','\u23a5'},
        // curly-brace pieces -> Unicode brace pieces
        {'\u00e8','\u23a7'}, {'\u00f8','\u23ab'}, {'\u00ec','\u23a7'}, {'\u00ed','\u23a8'}, {'\u00ee','\u23a9'},
        {'\u00f3','\u2320'}, {'\u00f5','\u2321'}
    };
    // Entries here are applied after the identity and letter loops and override them for the same
    // key.
    for (char[] e : math) m.put(e[0], e[1]);
    return m;
  }

  /**
   * Map Symbol-font code points in the PUA (U+F020..U+F0FF) to their Unicode glyphs.
   * Text in fonts whose name doesn't contain "symbol" passes through untouched.
   */
  private static String symbolPuaToAscii(String t, PDFont font) {
    if (t == null || t.isEmpty()) return t;
    String fn = font != null && font.getName() != null
        ? font.getName().toLowerCase(Locale.ROOT) : "";
    if (!fn.contains("symbol")) return t;
    StringBuilder b = null;
    for (int i = 0; i < t.length(); i++) {
      char c = t.charAt(i);
      char plain = 0;
      if (c >= 0xF020 && c <= 0xF0FF) {
        // Only codes U+F020..U+F0FF are looked up, after dropping the 0xF000 offset; a code with
        // no table entry yields 0 and the original char is kept. Example: U+F061 becomes 'a',
        // which maps to U+03B1.
        plain = SYMBOL_TO_UNICODE.getOrDefault((char) (c - 0xF000), (char) 0);
      }
      // The builder is created lazily on the first mapped char, copying the untouched prefix t[0,
      // i). When nothing maps, the same String instance is returned with no allocation.
      if (plain != 0 && b == null) { b = new StringBuilder(t.length()); b.append(t, 0, i); }
      if (b != null) b.append(plain != 0 ? plain : c);
    }
    return b == null ? t : b.toString();
  }

  /**
   * Pixel width (or height) of an image, from its dictionary or else from JPEG 2000
   * header bytes at the start of its raw stream; -1 when unknown.
   */
  private static int dictSize(PDImage img, boolean width) {
    try {
      COSDictionary d = ((COSObjectable) img).getCOSObject() instanceof COSDictionary cd ? cd : null;
      if (d != null) {
        // A missing or non-positive Width/Height entry falls through to the raw-byte scan rather
        // than being returned.
        int v = d.getInt(width ? COSName.WIDTH : COSName.HEIGHT, -1);
        if (v > 0) return v;
      }
    } catch (Exception e) { /* fall through */ }
    // Peek at the first 512 raw stream bytes for a JPEG 2000 header.
    try {
      if (img instanceof PDImageXObject xo) {
        byte[] head = new byte[512];
        int n;
        try (InputStream in = xo.getCOSObject().createRawInputStream()) {
          n = in.readNBytes(head, 0, head.length);
        }
        // JP2 ihdr box: 4 ASCII bytes "ihdr", then 4-byte BE height, 4-byte BE width
        for (int i = 0; i + 12 <= n; i++) {
          if (head[i] == 'i' && head[i + 1] == 'h' && head[i + 2] == 'd' && head[i + 3] == 'r') {
            int h = be32(head, i + 4);
            int w = be32(head, i + 8);
            // A match with a non-positive size is skipped and the scan goes on, so a stray "ihdr"
            // byte run does not end the search.
            if (w > 0 && h > 0) return width ? w : h;
          }
        }
        // JPX SIZ marker: 0xFF 0x51 then 2-byte length, 2-byte Rsiz, then BE Xsiz (width),
        // BE Ysiz (height). Offset by marker(2)+len(2)+Rsiz(2) = 6 bytes.
        for (int i = 0; i + 14 <= n; i++) {
          if ((head[i] & 0xff) == 0xFF && (head[i + 1] & 0xff) == 0x51) {
            int w = be32(head, i + 6);
            int h = be32(head, i + 10);
            if (w > 0 && h > 0) return width ? w : h;
          }
        }
      }
      return -1;
    } catch (Exception e) { return -1; }
  }

  private static int be32(byte[] b, int o) {
    return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16)
        | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
  }

  /**
   * Average R/G/B of the opaque pixels of a decoded image, packed as 0xRRGGBB; -1 when
   * the image is mostly transparent or can't be decoded.
   */
  private static int tinyImageRgb(PDImage pdImage) {
    try {
      BufferedImage bi = pdImage.getImage();
      if (bi == null) return -1;
      long r = 0, g = 0, b = 0, n = 0, opaque = 0;
      for (int y = 0; y < bi.getHeight(); y++) {
        for (int x = 0; x < bi.getWidth(); x++) {
          int argb = bi.getRGB(x, y);
          // Pixels with alpha below 24 count toward the total n but not toward the colour sums.
          // The average therefore covers opaque pixels only, while n still drives the transparency
          // test below.
          if (((argb >>> 24) & 0xff) < 24) { n++; continue; }     // ~transparent: counted, not averaged
          opaque++;
          r += (argb >> 16) & 0xff;
          g += (argb >> 8) & 0xff;
          b += argb & 0xff;
          n++;
        }
      }
      // At least half the pixels must be opaque. Example: 100 pixels with 40 opaque gives 40 < 50,
      // so the result is -1.
      if (n == 0 || opaque < 0.5 * n) return -1;      // mostly transparent: no solid block
      // The sums are divided by the opaque count, not by n; opaque > 0 is guaranteed here because
      // n > 0 and opaque >= n / 2.
      return (int) ((r / opaque) << 16 | (g / opaque) << 8 | (b / opaque));
    } catch (Exception e) { return -1; }
  }

  /** Rotate an image by 90°, clockwise or anticlockwise; width and height swap. */
  private static BufferedImage rotate90(BufferedImage bi, boolean clockwise) {
    int w = bi.getWidth(), h = bi.getHeight();
    // Output dimensions are swapped for a 90° rotation.
    BufferedImage rot = new BufferedImage(h, w, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = rot.createGraphics();
    try {
      // Translate first so the rotated image lands in the buffer's positive quadrant.
      g.translate(clockwise ? h : 0, clockwise ? 0 : w);
      g.rotate(Math.toRadians(clockwise ? 90.0 : -90.0));
      g.drawImage(bi, 0, 0, null);
    } finally {
      g.dispose();
    }
    return rot;
  }

  /** Mirror a {@link BufferedImage} into a new buffer via negative-width drawImage. */
  private static BufferedImage flipImage(BufferedImage bi, boolean flipH, boolean flipV) {
    int w = bi.getWidth(), h = bi.getHeight();
    // The output keeps alpha only when the source colour model has it; otherwise pixels are drawn
    // opaque into an RGB buffer.
    BufferedImage dst = new BufferedImage(w, h,
        bi.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    Graphics2D g = dst.createGraphics();
    // A negative width or height with the origin at the far edge mirrors along that axis. Example:
    // flipH draws from x = w leftwards to 0.
    g.drawImage(bi,
        flipH ? w : 0, flipV ? h : 0,
        flipH ? -w : w, flipV ? -h : h, null);
    g.dispose();
    return dst;
  }

  /**
   * Transform every captured image's placed unit square by {@code mp} into a bounding box
   * and add the result to {@code out}. Axis-parallel and quarter-turned placements get
   * their bytes turned by {@link PlacedImageTurn} when it returns a result.
   */
  private void resolveImages(AffineTransform mp, Draft out) {
    double[][] unit = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};   // unit-square corners (u, v)
    for (CapturedImage im : capturedImages) {
      // The bbox starts inverted, so the first transformed corner sets all four bounds; the four
      // corners of the unit square bound any affine image of it.
      double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
      for (double[] cxy : unit) {
        double ux = im.ca * cxy[0] + im.cc * cxy[1] + im.ce;
        double uy = im.cb * cxy[0] + im.cd * cxy[1] + im.cf;
        // mp maps the image's user-space corners into output coordinates; x and y are the min
        // corner of the transformed box, not the first corner.
        Point2D p = mp.transform(new Point2D.Double(ux, uy), null);
        minX = Math.min(minX, p.getX());
        maxX = Math.max(maxX, p.getX());
        minY = Math.min(minY, p.getY());
        maxY = Math.max(maxY, p.getY());
      }
      PosImage pi = new PosImage();
      pi.data = im.data;
      pi.ext = im.ext;
      // Axis-parallel (no skew terms) or a quarter turn (no scale terms, both skew terms set)
      boolean axisParallel = Math.abs(im.cb) < 0.001 && Math.abs(im.cc) < 0.001;
      // A quarter turn needs both scale terms near zero and both skew terms non-zero, for example
      // a b c d = 0 w -h 0. Any other skewed or rotated placement keeps its bytes unchanged.
      boolean quarterTurned =
          Math.abs(im.ca) < 0.001 && Math.abs(im.cd) < 0.001
              && Math.abs(im.cb) > 0.001 && Math.abs(im.cc) > 0.001;
      if (axisParallel || quarterTurned) {
        // When turnEncoded returns null, the captured bytes and extension are kept as they are.
        PlacedImageTurn.Encoded turned = PlacedImageTurn.turnEncoded(
            pi.data, pi.ext, mp, opts.jpegQuality);
        if (turned != null) {
          pi.data = turned.data();
          pi.ext = turned.ext();
        }
      }
      pi.x = minX;
      pi.y = minY;
      pi.widthPt = maxX - minX;
      pi.heightPt = maxY - minY;
      // The pixel size is read after the possible turn, so it matches the bytes actually stored in
      // pi.data, whose width and height may have swapped.
      int[] px = decodedPixelSize(pi.data, pi.ext);
      pi.pixelWidth = px[0];
      pi.pixelHeight = px[1];
      out.images.add(pi);
    }
  }

  /** Pixel size read by an ImageIO reader from the encoded bytes; {0, 0} when unreadable. */
  private static int[] decodedPixelSize(byte[] data, String ext) {
    if (data == null || data.length == 0) return new int[]{0, 0};
    try (ImageInputStream iis =
             ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
      Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
      if (it.hasNext()) {
        ImageReader reader = it.next();
        try {
          reader.setInput(iis, true, true);
          return new int[]{reader.getWidth(0), reader.getHeight(0)};
        } finally {
          reader.dispose();
        }
      }
    } catch (Exception ignored) { }
    return new int[]{0, 0};
  }

  // ---- current path --------------------------------------------------------
  // Segments of the current path as {op, coords...}: 0 move, 1 line, 2 curve, 3 close.
  private final List<double[]> curSegs = new ArrayList<>();
  private double curX;
  private double curY;
  private double subStartX;
  private double subStartY;
  private boolean hasCurrent = false;

  @Override
  public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
    curSegs.add(new double[]{0, p0.getX(), p0.getY()});
    curSegs.add(new double[]{1, p1.getX(), p1.getY()});
    curSegs.add(new double[]{1, p2.getX(), p2.getY()});
    curSegs.add(new double[]{1, p3.getX(), p3.getY()});
    curSegs.add(new double[]{3});
    // Update the running path bbox.
    addPathPoint(p0.getX(), p0.getY());
    addPathPoint(p1.getX(), p1.getY());
    addPathPoint(p2.getX(), p2.getY());
    addPathPoint(p3.getX(), p3.getY());
    // A rectangle is a closed subpath starting at p0, so p0 becomes both the current point and the
    // subpath start.
    curX = subStartX = p0.getX();
    curY = subStartY = p0.getY();
    hasCurrent = true;
  }

  @Override
  public void clip(int windingRule) {
    // A clip with no collected segments leaves the clip unchanged.
    if (curSegs.isEmpty()) return;
    try {
      // The PDF even-odd rule is carried over; every other rule value becomes non-zero.
      GeneralPath path = new GeneralPath(
          windingRule == PathIterator.WIND_EVEN_ODD
              ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
      for (double[] sg : curSegs) {
        // Op codes follow the curSegs encoding: 0 move, 1 line, 2 curve (three control points), 3
        // close. Any other code is ignored.
        switch ((int) sg[0]) {
          case 0 -> path.moveTo(sg[1], sg[2]);
          case 1 -> path.lineTo(sg[1], sg[2]);
          case 2 -> path.curveTo(sg[1], sg[2], sg[3], sg[4], sg[5], sg[6]);
          case 3 -> path.closePath();
        }
      }
      // Intersect the graphics state's clip with the collected path.
      getGraphicsState().intersectClippingPath(path);
    } catch (Exception ignored) {
      // Never let a clip-tracking glitch take down the page render.
    }
  }

  @Override
  public void moveTo(float x, float y) {
    curSegs.add(new double[]{0, x, y});
    addPathPoint(x, y);
    curX = subStartX = x;
    curY = subStartY = y;
    hasCurrent = true;
  }

  @Override
  public void lineTo(float x, float y) {
    curSegs.add(new double[]{1, x, y});
    addPathPoint(x, y);
    curX = x;
    curY = y;
    hasCurrent = true;
  }

  @Override
  public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
    curSegs.add(new double[]{2, x1, y1, x2, y2, x3, y3});
    addPathPoint(x1, y1);
    addPathPoint(x2, y2);
    addPathPoint(x3, y3);
    curX = x3;
    curY = y3;
    hasCurrent = true;
  }

  @Override
  public Point2D getCurrentPoint() {
    // Null before any move/line/curve or after endPath, which tells the engine that no current
    // point exists.
    return hasCurrent ? new Point2D.Double(curX, curY) : null;
  }

  @Override
  public void closePath() {
    curSegs.add(new double[]{3});
    // Closing returns the current point to the subpath start set by the last moveTo or
    // appendRectangle.
    curX = subStartX;
    curY = subStartY;
  }

  @Override
  public void endPath() {
    // Ending a path resets the segments, the bbox flag and the current point together, so the next
    // path starts fresh.
    curSegs.clear();
    pathEmpty = true;
    hasCurrent = false;
  }

  @Override
  public void strokePath() {
    paint(false, true, -1);
  }

  @Override
  public void fillPath(int windingRule) {
    paint(true, false, windingRule);
  }

  @Override
  public void fillAndStrokePath(int windingRule) {
    paint(true, true, windingRule);
  }

  @Override
  public void shadingFill(COSName shadingName) {
    // A shading fill does not use the current path, so the path state is reset the same way as in
    // endPath.
    curSegs.clear();
    pathEmpty = true;
    hasCurrent = false;
  }

  /**
   * Mid colour of the first usable shading in the resources, searching nested form
   * XObjects up to depth 2; -1 when none is found.
   */
  private static int tileShadingRgb(PDResources res, int depth) {
    // Depth 2 limits recursion into nested forms and guards against forms whose resources refer
    // back to each other.
    if (res == null || depth > 2) return -1;
    try {
      for (COSName sn : res.getShadingNames()) {
        PDShading sh = res.getShading(sn);
        int r = sh == null ? -1 : shadingMidRgb(sh);
        if (r >= 0) return r;
      }
      for (COSName xn : res.getXObjectNames()) {
        PDXObject xo = res.getXObject(xn);
        if (xo instanceof PDFormXObject fx) {
          int r = tileShadingRgb(fx.getResources(), depth + 1);
          if (r >= 0) return r;
        }
      }
      return -1;
    } catch (Exception e) { return -1; }
  }

  /** Shading colour at t = 0.5 packed as 0xRRGGBB; -1 when it can't be evaluated. */
  private static int shadingMidRgb(PDShading sh) {
    try {
      PDColorSpace cs = sh.getColorSpace();
      if (cs == null) return -1;
      float[] comps = sh.evalFunction(0.5f);
      if (comps == null || comps.length == 0) return -1;
      float[] rgb = cs.toRGB(comps);
      // Components from toRGB are scaled to 0..255 and clamped before packing, so out-of-range
      // values cannot spill into a neighbouring byte.
      int r = Math.max(0, Math.min(255, Math.round(rgb[0] * 255f)));
      int g = Math.max(0, Math.min(255, Math.round(rgb[1] * 255f)));
      int b = Math.max(0, Math.min(255, Math.round(rgb[2] * 255f)));
      return r << 16 | g << 8 | b;
    } catch (Exception e) { return -1; }
  }

  /** Fill colour as 0xRRGGBB, using a representative shading colour for patterns; -1 if unknown. */
  private int nonStrokingRgb(PDGraphicsState gs) {
    try {
      PDColor c = gs.getNonStrokingColor();
      if (c.getColorSpace() instanceof PDPattern) {
        // A pattern colour has no direct RGB value. Shading patterns use their t = 0.5 colour,
        // tiling patterns the first shading found in their resources, and anything else gives -1.
        PDAbstractPattern pat = getResources().getPattern(c.getPatternName());
        if (pat instanceof PDShadingPattern sp && sp.getShading() != null) {
          return shadingMidRgb(sp.getShading());
        }
        if (pat instanceof PDTilingPattern tp) {
          return tileShadingRgb(tp.getResources(), 0);
        }
        return -1;
      }
      return c.toRGB();
    } catch (Exception e) { return -1; }
  }

  private static final Map<PDFont, Boolean> TOUNICODE_MOSTLY_ABSENT =
      Collections.synchronizedMap(new WeakHashMap<>());
  private static final double THIN_FRAGMENT_ENDPOINT_TOL = 1.2;

  /**
   * True when the font has no ToUnicode map, is not TrueType, or its ToUnicode resolves
   * fewer than 20% of the codes 0..255 that have a glyph. Cached per font.
   */
  private static boolean toUnicodeMostlyAbsent(PDFont font) {
    // Results are cached per font object in a weak map, so entries go away with their fonts;
    // synchronizedMap makes computeIfAbsent run under its lock.
    return TOUNICODE_MOSTLY_ABSENT.computeIfAbsent(font, f -> {
      try {
        // A font with no ToUnicode entry, or one that is not TrueType, counts as absent at once.
        // Any exception while probing caches false.
        if (!f.getCOSObject().containsKey(COSName.TO_UNICODE)) return true;
        if (!(f instanceof PDTrueTypeFont tt)) return true;
        int defined = 0;
        int resolved = 0;
        for (int code = 0; code <= 255; code++) {
          boolean has;
          try {
            has = tt.hasGlyph(code);
          } catch (Exception e) {
            has = false;
          }
          if (has) {
            defined++;
            if (f.toUnicode(code) != null) resolved++;
          }
        }
        // If no code 0..255 has a glyph, the result is true. Example: 50 glyphs with 9 resolved
        // gives 9 < 10, so the result is true.
        return defined == 0 || resolved < 0.2 * defined;
      } catch (Exception e) {
        return false;
      }
    });
  }

  /** Grow the current path's bounding box by one point. */
  private void addPathPoint(double x, double y) {
    // The first point of a path sets all four bounds; later points only widen them.
    if (pathEmpty) {
      pMaxX = x;
      pMinX = x;
      pMaxY = y;
      pMinY = y;
      pathEmpty = false;
    } else {
      pMinX = Math.min(pMinX, x);
      pMaxX = Math.max(pMaxX, x);
      pMinY = Math.min(pMinY, y);
      pMaxY = Math.max(pMaxY, y);
    }
  }
}
