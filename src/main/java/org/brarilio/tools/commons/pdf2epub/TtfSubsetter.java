package org.brarilio.tools.commons.pdf2epub;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;
import org.brarilio.tools.commons.text.GlyphVariants;

/**
 * Builds a minimal subset TrueType (.ttf) from a PDF font's vector glyphs, so
 * each glyph can be emitted as one plain character code out of one embedded
 * font.
 *
 * <p>Outlines are taken from PDFBox's {@link PDVectorFont} parsing and
 * flattened to polygons with a flatness of 0.3 units. Glyph ids: 0 is
 * .notdef, then one glyph per referenced code. The cmap maps each chosen
 * codepoint to its glyph. Returns {@code null} whenever a font can't be
 * subset.</p>
 */
final class TtfSubsetter {
  /** Polygon flatness in the 1000-unit glyph space. */
  private static final double FLATNESS = 0.3;

  /** Result: the sfnt bytes plus the code-&gt;emitted-codepoint assignment. */
  record Result(byte[] sfnt, Map<Integer, Integer> codeToEmit) {}

  private TtfSubsetter() {}

  /**
   * @return the subset, or {@code null} if the font is unsuitable (no
   *         extractable outlines, an error while building, …)
   */
  @SuppressWarnings("unchecked")
  static Result build(PDFont font, PDVectorFont vfont, Set<Integer> usedCodes) {
    try {
      List<int[][]> glyphs = new ArrayList<>();   // contours (flat 1000-unit)
      List<Integer> advances = new ArrayList<>(); // 1000-unit, rounded
      List<int[]> bboxes = new ArrayList<>();     // {xMin,yMin,xMax,yMax}
      // gid 0 is always .notdef, with no contours and a 500-unit advance, as glyph id 0 requires.
      glyphs.add(new int[0][]);                   // gid 0 .notdef
      advances.add(500);
      bboxes.add(new int[]{0, 0, 0, 0});

      Map<Integer, Integer> codeToEmit = new HashMap<>();
      TreeMap<Integer, Integer> cmapMap = new TreeMap<>(); // cp -> gid
      Set<Integer> usedCp = new HashSet<>();

      // Plain glyphs come first, so they get their Unicode codepoints before variants of the same
      // character.
      List<Integer> codes = GlyphVariants.plainFirst(font, usedCodes);
      // Rescales the normalized outlines by the font matrix to the 1000/em grid.
      double emScale = emScale(font);

      // Counts glyphs that have at least one contour.
      int realOutlines = 0;

      for (int code : codes) {
        java.awt.geom.GeneralPath gp;
        try {
          gp = vfont.getNormalizedPath(code);
        } catch (Exception e) {
          gp = null;
        }
        if (gp == null) {
          continue; // no outline available for this code
        }
        if (emScale != 1.0) {
          gp = new java.awt.geom.GeneralPath(gp);
          gp.transform(java.awt.geom.AffineTransform.getScaleInstance(emScale, emScale));
        }
        int[][] contours = flatten(gp);
        if (contours.length > 0) {
          realOutlines++;
        }
        // The guard runs after flatten, so a code that hits the 0xFFFF limit has already been
        // counted in realOutlines; the loop stops with 65535 glyphs at most, gid 0 included.
        if (glyphs.size() >= 0xFFFF) {
          break; // 16-bit glyph id space exhausted
        }
        int adv;
        try {
          adv = Math.max(0, Math.round(font.getWidth(code)));
        } catch (Exception e) {
          adv = 500;
        }
        int gid = glyphs.size();
        glyphs.add(contours);
        advances.add(adv);
        bboxes.add(contours.length == 0 ? new int[]{0, 0, 0, 0} : bbox(contours));
        // The cmap codepoint is picked only after the glyph is kept, so codes without an outline
        // never take a codepoint from later glyphs.
        int cp = chooseCodepoint(font, code, usedCp);
        usedCp.add(cp);
        codeToEmit.put(code, cp);
        cmapMap.put(cp, gid);
      }

      if (realOutlines == 0) {
        return null; // nothing drawable
      }

      byte[] sfnt = assembleSubset(glyphs, advances, bboxes, cmapMap, font);
      return new Result(sfnt, codeToEmit);
    } catch (Exception ex) {
      return null;
    }
  }

  /** One source PDF font for a merged plain face: its codes + live font. */
  record Src(Supplier<PDFont> font, Set<Integer> codes) {}

  /**
   * Builds ONE subset TTF merging the glyphs of several source fonts.
   * <ul>
   * <li><b>Variants</b> ({@link GlyphVariants}) are added after all plain
   * glyphs and only if their codepoint is still free.</li>
   * <li><b>Metrics</b> (ascent, descent, bold, italic) come from the first
   * usable source font.</li>
   * </ul>
   * Sources that are not vector fonts are skipped; returns {@code null} if
   * nothing usable was gathered or an error occurred.
   *
   * @param sources one entry per source font; the first usable one carries
   *                the metrics
   */
  @SuppressWarnings("unchecked")
  static byte[] buildMerged(List<Src> sources) {
    try {
      List<int[][]> glyphs = new ArrayList<>();
      List<Integer> advances = new ArrayList<>();
      List<int[]> bboxes = new ArrayList<>();
      glyphs.add(new int[0][]);
      advances.add(500);
      bboxes.add(new int[]{0, 0, 0, 0});
      TreeMap<Integer, Integer> cmapMap = new TreeMap<>(); // cp -> gid
      Set<Integer> usedCp = new HashSet<>();
      // A one-element array, so addMerged can increment the count in place.
      int[] realOutlines = {0};
      PDFont metricsFont = null;

      // Variants are deferred to a second pass so every plain glyph claims its
      // codepoint first.
      List<Object[]> variants = new ArrayList<>();
      for (Src s : sources) {
        PDFont font = s == null || s.font() == null ? null : s.font().get();
        if (!(font instanceof PDVectorFont)) {
          continue; // not a vector font
        }
        PDVectorFont vfont = (PDVectorFont) font;
        if (metricsFont == null) {
          metricsFont = font; // first usable source supplies the metrics
        }
        double emScale = emScale(font);
        for (int code : GlyphVariants.plainFirst(font, s.codes())) {
          boolean variant = GlyphVariants.isVariant(font, code);
          int cp = mergedCodepoint(font, code);
          // Duplicates are checked before tracing, so the first source that yields a codepoint
          // keeps it and later sources never replace it.
          if (cp < 0 || usedCp.contains(cp)) {
            continue; // no codepoint, or already taken by an earlier glyph
          }
          Object[] g = trace(font, vfont, code, cp, emScale);
          if (g == null) {
            continue;
          }
          if (variant) {
            variants.add(g);
          } else {
            addMerged(g, glyphs, advances, bboxes, usedCp, cmapMap, realOutlines);
          }
        }
      }
      for (Object[] g : variants) {
        // Only plain glyphs have claimed codepoints at this point, so a variant is dropped
        // whenever a plain glyph from any source already maps the same character.
        if (!usedCp.contains(g[0])) {       // variant codepoint still free
          addMerged(g, glyphs, advances, bboxes, usedCp, cmapMap, realOutlines);
        }
      }
      if (realOutlines[0] == 0 || metricsFont == null) {
        return null; // nothing drawable
      }
      return assembleSubset(glyphs, advances, bboxes, cmapMap, metricsFont);
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Traces one glyph into a {@code {cp, contours, advance}} triple, or
   * {@code null} if it has no outline.
   */
  private static Object[] trace(PDFont font, PDVectorFont vfont, int code, int cp, double emScale) {
    java.awt.geom.GeneralPath gp;
    try {
      gp = vfont.getNormalizedPath(code);
    } catch (Exception e) {
      gp = null;
    }
    if (gp == null) {
      return null;
    }
    if (emScale != 1.0) {
      gp = new java.awt.geom.GeneralPath(gp);
      gp.transform(java.awt.geom.AffineTransform.getScaleInstance(emScale, emScale));
    }
    int adv;
    try {
      adv = Math.max(0, Math.round(font.getWidth(code)));
    } catch (Exception e) {
      adv = 500;
    }
    return new Object[] {cp, flatten(gp), adv};
  }

  /** Appends one traced glyph unless the 16-bit glyph id space is full. */
  private static void addMerged(Object[] g, List<int[][]> glyphs, List<Integer> advances,
      List<int[]> bboxes, Set<Integer> usedCp, TreeMap<Integer, Integer> cmapMap, int[] realOutlines) {
    if (glyphs.size() >= 0xFFFF) {
      return;
    }
    int cp = (int) g[0];
    int[][] contours = (int[][]) g[1];
    if (contours.length > 0) {
      realOutlines[0]++;
    }
    int gid = glyphs.size();
    glyphs.add(contours);
    advances.add((int) g[2]);
    bboxes.add(contours.length == 0 ? new int[] {0, 0, 0, 0} : bbox(contours));
    usedCp.add(cp);
    cmapMap.put(cp, gid);
  }
  /** Scale factor from the font matrix to the 1000/em outline grid, 1 if none applies. */
  private static double emScale(PDFont font) {
    double emScale = 1;
    try {
      double sx = font.getFontMatrix().getScaleX() * 1000;
      // A scale within 0.001 of 1 counts as none, and 0.05 or below counts as unusable; either way
      // outlines stay unscaled. A 0.001 font matrix scale gives sx = 1 and no rescaling.
      if (sx > 0.05 && Math.abs(sx - 1) > 0.001) {
        emScale = sx;
      }
    } catch (Exception ignored) {
      // keep 1
    }
    return emScale;
  }

  /** The merged-face codepoint: the resolved Unicode only (single char &ge; 32). */
  private static int mergedCodepoint(PDFont font, int code) {
    try {
      String u = GlyphTextResolver.resolve(font, code);
      if (u == null || u.length() != 1) {
        return -1;
      }
      int c = u.charAt(0);
      // Control characters and 0xFFFF are rejected, so a code that resolves only to those gets no
      // codepoint and is skipped in the merged face.
      return c >= 0x20 && c < 0xFFFF ? c : -1;
    } catch (Exception e) {
      return -1;
    }
  }

  private static byte[] assembleSubset(List<int[][]> glyphs, List<Integer> advances, List<int[]> bboxes,
      TreeMap<Integer, Integer> cmapMap, PDFont font) throws Exception {
    int numGlyphs = glyphs.size();
    int[] loca = new int[numGlyphs + 1];

    byte[] glyf = buildGlyf(glyphs, bboxes, loca);
    int xMin = 0;
    int yMin = 0;
    int xMax = 0;
    int yMax = 0;
    int maxPts = 0;
    int maxContours = 0;
    int advMax = 0;
    // Starts at 1 so the empty .notdef glyph does not affect the maxima; because the bounds start
    // at 0, the font box always includes the origin.
    for (int g = 1; g < numGlyphs; g++) {
      int[] bb = bboxes.get(g);
      xMin = Math.min(xMin, bb[0]);
      yMin = Math.min(yMin, bb[1]);
      xMax = Math.max(xMax, bb[2]);
      yMax = Math.max(yMax, bb[3]);
      advMax = Math.max(advMax, advances.get(g));
      int pts = 0;
      for (int[] c : glyphs.get(g)) {
        pts += c.length / 2;
      }
      maxPts = Math.max(maxPts, pts);
      maxContours = Math.max(maxContours, glyphs.get(g).length);
    }

    PDFontDescriptor d = font.getFontDescriptor();
    int ascender = 800;
    int descender = -200;
    boolean bold = false;
    boolean italic = false;
    if (d != null) {
      // A zero ascent or descent from the descriptor keeps the 800/-200 defaults.
      if (d.getAscent() != 0) {
        ascender = Math.round(d.getAscent());
      }
      if (d.getDescent() != 0) {
        descender = Math.round(d.getDescent());
      }
      bold = d.isForceBold() || d.getFontWeight() >= 600;
      italic = d.getItalicAngle() != 0;
    }

    Map<String, byte[]> tables = new LinkedHashMap<>();
    tables.put("glyf", glyf);
    tables.put("loca", buildLoca(loca));
    tables.put("head", buildHead(xMin, yMin, xMax, yMax, bold, italic));
    tables.put("hhea", buildHhea(ascender, descender, advMax, numGlyphs));
    tables.put("maxp", buildMaxp(numGlyphs, maxPts, maxContours));
    tables.put("hmtx", buildHmtx(advances, bboxes));
    tables.put("cmap", SfntSanitizer.buildCmapTable(cmapMap));
    tables.put("OS/2", SfntSanitizer.buildOS2(1000, ascender, descender, 0, yMax, yMin, bold, italic));
    tables.put("post", SfntSanitizer.buildPost());
    // Tables are passed in insertion order, and 0x00010000 is the TrueType-outline sfnt version.
    return SfntSanitizer.assemble(tables, 0x00010000);
  }

  // --- glyph construction --------------------------------------------------

  /**
   * Flattens a normalized glyph path into closed integer contours of at least
   * three vertices each, as flat {x0,y0,x1,y1,…} arrays.
   */
  private static int[][] flatten(GeneralPath gp) {
    List<int[]> contours = new ArrayList<>();
    List<Integer> cur = null;
    double[] c = new double[6];
    PathIterator it = gp.getPathIterator(null, FLATNESS);
    while (!it.isDone()) {
      switch (it.currentSegment(c)) {
        case PathIterator.SEG_MOVETO:
          cur = closeContour(contours, cur);
          cur = new ArrayList<>();
          cur.add((int)Math.round(c[0]));
          cur.add((int)Math.round(c[1]));
          break;
        case PathIterator.SEG_LINETO:
          if (cur != null) {
            cur.add((int)Math.round(c[0]));
            cur.add((int)Math.round(c[1]));
          }
          break;
        case PathIterator.SEG_CLOSE:
          cur = closeContour(contours, cur);
          break;
        default:
          break;
      }
      it.next();
    }
    closeContour(contours, cur);
    return contours.toArray(new int[0][]);
  }

  private static List<Integer> closeContour(List<int[]> contours, List<Integer> cur) {
    // Contours with fewer than two vertices are dropped before the duplicate check; returning null
    // always resets the caller's current contour.
    if (cur != null && cur.size() >= 4) {
      int n = cur.size();
      // Removes a final vertex equal to the first, since a TrueType contour closes itself and the
      // duplicate would add a zero-length edge.
      if (n >= 6 && cur.get(0).equals(cur.get(n - 2)) && cur.get(1).equals(cur.get(n - 1))) {
        cur = cur.subList(0, n - 2); // drop the duplicated closing vertex
      }
      if (cur.size() >= 6) { // at least 3 vertices
        int[] arr = new int[cur.size()];
        for (int i = 0; i < arr.length; i++) {
          arr[i] = cur.get(i);
        }
        contours.add(arr);
      }
    }
    return null;
  }

  private static int[] bbox(int[][] contours) {
    int xMin = Integer.MAX_VALUE;
    int yMin = Integer.MAX_VALUE;
    int xMax = Integer.MIN_VALUE;
    int yMax = Integer.MIN_VALUE;
    for (int[] ct : contours) {
      for (int k = 0; k < ct.length; k += 2) {
        xMin = Math.min(xMin, ct[k]);
        xMax = Math.max(xMax, ct[k]);
        yMin = Math.min(yMin, ct[k + 1]);
        yMax = Math.max(yMax, ct[k + 1]);
      }
    }
    return new int[]{xMin, yMin, xMax, yMax};
  }

  private static byte[] buildGlyf(List<int[][]> glyphs, List<int[]> bboxes, int[] loca) throws Exception {
    ByteArrayOutputStream glyf = new ByteArrayOutputStream();
    for (int g = 0; g < glyphs.size(); g++) {
      loca[g] = glyf.size();
      byte[] entry = encodeGlyph(glyphs.get(g), bboxes.get(g));
      glyf.write(entry);
      // The pad byte comes after the entry, so the next loca offset is even; the long loca format
      // does not require this, but it keeps the offsets even anyway.
      if ((glyf.size() & 1) != 0) {
        glyf.write(0); // keep each glyph entry 2-byte aligned
      }
    }
    // loca has numGlyphs + 1 entries; the last one marks the end of the final glyph, so an empty
    // glyph is one whose offset equals the next offset.
    loca[glyphs.size()] = glyf.size();
    return glyf.toByteArray();
  }

  private static byte[] encodeGlyph(int[][] contours, int[] bb) throws Exception {
    if (contours.length == 0) {
      return new byte[0]; // empty glyph (.notdef / blank character)
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream o = new DataOutputStream(bos);
    o.writeShort(contours.length);
    o.writeShort(bb[0]);
    o.writeShort(bb[1]);
    o.writeShort(bb[2]);
    o.writeShort(bb[3]);
    int endPt = 0;
    for (int[] ct : contours) {
      endPt += ct.length / 2;
      // End point indices count up across contours; for contours of 4 and 3 points the values are
      // 3 and 6.
      o.writeShort(endPt - 1);
    }
    o.writeShort(0); // instructionLength

    int totalPts = endPt;
    for (int p = 0; p < totalPts; p++) {
      // Flag 1 with no short or same bits means every x and y delta is written as a signed 16-bit
      // value, which matches the writeShort calls below.
      o.writeByte(1); // flags: ON_CURVE, 16-bit deltas both axes
    }
    // Coordinates are stored as deltas from the previous point across all contours, with x values
    // first and y values after them, each run starting from 0.
    int prev = 0;
    for (int[] ct : contours) {
      for (int k = 0; k < ct.length; k += 2) {
        o.writeShort(ct[k] - prev);
        prev = ct[k];
      }
    }
    prev = 0;
    for (int[] ct : contours) {
      for (int k = 1; k < ct.length; k += 2) {
        o.writeShort(ct[k] - prev);
        prev = ct[k];
      }
    }
    return bos.toByteArray();
  }

  private static byte[] buildLoca(int[] loca) {
    byte[] t = new byte[loca.length * 4];
    ByteBuffer b = ByteBuffer.wrap(t);
    for (int i = 0; i < loca.length; i++) {
      b.putInt(i * 4, loca[i]);
    }
    return t;
  }

  private static byte[] buildHmtx(List<Integer> advances, List<int[]> bboxes) {
    int n = advances.size();
    byte[] t = new byte[n * 4];
    ByteBuffer b = ByteBuffer.wrap(t);
    for (int g = 0; g < n; g++) {
      // Every glyph gets a full metric pair, with its xMin as the left side bearing, so
      // numberOfHMetrics in hhea equals numGlyphs.
      b.putShort(g * 4, (short) (int) advances.get(g));
      b.putShort(g * 4 + 2, (short) bboxes.get(g)[0]);
    }
    return t;
  }

  private static byte[] buildHead(int xMin, int yMin, int xMax, int yMax, boolean bold, boolean italic) {
    byte[] t = new byte[54];
    ByteBuffer b = ByteBuffer.wrap(t);
    b.putInt(0, 0x00010000);
    b.putInt(4, 0x00010000); // fontRevision
    // Left at 0; SfntSanitizer.assemble receives the tables with this field unset.
    b.putInt(8, 0);          // checkSumAdjustment
    b.putInt(12, 0x5F0F3CF5); // magicNumber
    b.putShort(16, (short) 0x000B); // flags
    b.putShort(18, (short) 1000); // unitsPerEm
    b.putShort(36, (short) xMin);
    b.putShort(38, (short) yMin);
    b.putShort(40, (short) xMax);
    b.putShort(42, (short) yMax);
    int macStyle = (bold ? 1 : 0) | (italic ? 2 : 0);
    b.putShort(44, (short) macStyle);
    b.putShort(46, (short) 8); // lowestRecPPEM
    b.putShort(48, (short) 2); // fontDirectionHint
    // This value must match buildLoca, which writes 32-bit offsets.
    b.putShort(50, (short) 1); // indexToLocFormat: long
    b.putShort(52, (short) 0); // glyphDataFormat
    return t;
  }

  private static byte[] buildHhea(int ascender, int descender, int advMax, int numGlyphs) {
    byte[] t = new byte[36];
    ByteBuffer b = ByteBuffer.wrap(t);
    b.putInt(0, 0x00010000);
    b.putShort(4, (short) ascender);
    b.putShort(6, (short) descender);
    b.putShort(8, (short) 0);    // lineGap
    b.putShort(10, (short) advMax);
    b.putShort(12, (short) 0);   // minLeftSideBearing
    b.putShort(14, (short) 0);   // minRightSideBearing
    b.putShort(16, (short) 0);   // xMaxExtent
    b.putShort(18, (short) 1);   // caretSlopeRise
    b.putShort(20, (short) 0);   // caretSlopeRun
    // caretOffset and reserved fields stay 0; metricDataFormat = 0
    b.putShort(32, (short) 0);
    b.putShort(34, (short) numGlyphs);
    return t;
  }

  private static byte[] buildMaxp(int numGlyphs, int maxPoints, int maxContours) {
    byte[] t = new byte[32];
    ByteBuffer b = ByteBuffer.wrap(t);
    b.putInt(0, 0x00010000); // TrueType glyf table
    b.putShort(4, (short) numGlyphs);
    b.putShort(6, (short) maxPoints);
    b.putShort(8, (short) maxContours);
    b.putShort(14, (short) 2); // maxZones
    return t;
  }

  /**
   * The single codepoint this glyph gets in the subset cmap: its real Unicode
   * when available and free, otherwise a unique Private-Use codepoint (never a
   * control char). Codepoints are never shared between glyphs.
   */
  private static int chooseCodepoint(PDFont font, int code, Set<Integer> used) {
    try {
      String u = font.toUnicode(code);
      if (u != null && u.length() == 1) {
        int c = u.charAt(0);
        if (c >= 0x20 && c < 0xFFFF && !used.contains(c)) {
          return c;
        }
      }
    } catch (Exception ignored) {
      // fall through to PUA
    }
    // The fallback starts in the Private Use Area at 0xE000 plus the code modulo 0x1900 and steps
    // up, wrapping within 0xE000-0xF8FF, until it finds a free one; once that area is full it
    // continues in the supplementary Private Use Area from 0xF0000.
    int cp = 0xE000 + (code % 0x1900);
    for (int n = 0; used.contains(cp); n++) {
      cp = n < 0x18FF ? (cp == 0xF8FF ? 0xE000 : cp + 1) : 0xF0000 + n - 0x18FF;
    }
    return cp;
  }
}
