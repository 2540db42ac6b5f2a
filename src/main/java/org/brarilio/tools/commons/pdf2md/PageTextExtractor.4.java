package org.brarilio.tools.commons.pdf2md;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

final class PageTextExtractor extends PDFGraphicsStreamEngine {

  private static final Logger LOG = Logger.getLogger(PageTextExtractor.class.getName());
  private final List<VectorPath> vectorPaths = new ArrayList<>();

  /**
   * Fuses short adjacent runs that together form one right-to-left phrase: the merged text is
   * built from all their clusters, ordered by x position.
   */
  private static void mergeRtlMicroRuns(Draft out) {
    final List<RunDraft> runs = out.runs;
    for (int i = 0; i < runs.size(); ) {
      RunDraft a = runs.get(i);
      if (a.rotated || a.text == null || a.text.isEmpty() || a.text.length() > 12
          || a.clusterXs == null || nonRtlToken(a.text)) {
        i++;
        continue;
      }
      // Zero-width runs have no measured advance, so pairs involving them get wider vertical and
      // gap tolerances.
      int j = i;
      boolean anyRtl = hasRtlStrong(a.text);
      for (; j + 1 < runs.size(); j++) {
        RunDraft p = runs.get(j), n = runs.get(j + 1);
        double dy = Math.abs(n.y - a.y);
        boolean pZeroWidth = p.width <= 1e-6;
        boolean bothZeroWidth = pZeroWidth && n.width <= 1e-6;
        boolean nOnlyZeroWidth = !pZeroWidth && n.width <= 1e-6 && !p.text.isBlank();
        boolean pOnlyZeroWidth = pZeroWidth && n.width > 1e-6 && !n.text.isBlank();
        boolean oneSidedZeroWidth = nOnlyZeroWidth || pOnlyZeroWidth;
        double yTolFrac = bothZeroWidth ? 1.1 : oneSidedZeroWidth ? 2.0 : 0.4;
        if (n.rotated || n.text == null || n.text.isEmpty() || n.text.length() > 12 && !pZeroWidth
            || n.clusterXs == null || dy > yTolFrac * a.fontSizePt
            || !sameRunStyle(a, n) || nonRtlToken(n.text))
          break;
        // Falling: the next run lies left of the previous one by a bounded per-character pitch.
        double adj = p.text.length();
        // Divides by the previous run's length, with a minimum of 1, so an empty or
        // single-character run uses its whole offset as the pitch.
        double pitch = (p.x - n.x) / Math.max(1, adj);
        boolean fallingOk = pitch >= 0.01 * a.fontSizePt && pitch <= 1.5 * a.fontSizePt;
        double fwdGap = n.x - (p.x + p.width);
        // Ascending: the next run starts close to the previous run's right edge.
        double ascTolFrac = bothZeroWidth ? 0.85 : oneSidedZeroWidth ? 0.6
            : dy > 0.15 * a.fontSizePt ? 0.40 : pZeroWidth ? 0.20 : 0.15;
        boolean ascendingOk = fwdGap >= -ascTolFrac * a.fontSizePt
            && fwdGap <= ascTolFrac * a.fontSizePt;
        if (!fallingOk && !ascendingOk) break;
        anyRtl |= hasRtlStrong(n.text);
      }
      // Leave out trailing non-RTL words that follow a blank run.
      int j2 = j;
      // If a non-RTL word with letters or digits follows a blank run, it is dropped from the
      // merge, and this repeats backwards while the pattern holds.
      while (j2 > i && runs.get(j2).text != null && !hasRtlStrong(runs.get(j2).text)
          && hasLetterOrDigit(runs.get(j2).text)  && runs.get(j2 - 1).text != null
          && runs.get(j2 - 1).text.isBlank())
        j2--;

      // At least two runs must be merged and at least one must contain a strong RTL character;
      // otherwise the runs are left unchanged.
      if (j2 - i + 1 >= 2 && anyRtl) {
        // Rebuild the text from the clusters of all merged runs, sorted by x.
        List<double[]> order = new ArrayList<>(); // x, runIdx, clusterIdx
        for (int k = i; k <= j2; k++) {
          RunDraft r = runs.get(k);
          for (int c = 0; c < r.clusterXs.length; c++) order.add(new double[] {r.clusterXs[c], k, c});
        }
        order.sort((u, v) -> Double.compare(u[0], v[0]));
        StringBuilder sb = new StringBuilder();
        List<Integer> lens = new ArrayList<>();
        double prevX = Double.NaN;
        int prevRunIdx = -1;
        for (double[] o : order) {
          int runIdx = (int) o[1];
          RunDraft r = runs.get(runIdx);
          int c = (int) o[2];
          int off = 0;
          // A cluster's offset into the text is the sum of the lengths of the clusters before it,
          // so clusterLens must add up to at most text.length().
          for (int q = 0; q < c; q++) off += r.clusterLens[q];
          String cl = r.text.substring(off, off + r.clusterLens[c]);
          // A space is inserted only between clusters from different runs that are more than 0.75
          // of the font size apart, and never next to an existing space. For example, at 10 pt a
          // jump of more than 7.5 pt between runs gets a space.
          if (!Double.isNaN(prevX) && runIdx != prevRunIdx
              && o[0] - prevX > 0.75 * a.fontSizePt && sb.length() > 0
              && sb.charAt(sb.length() - 1) != ' ' && !cl.startsWith(" ")) {
            sb.append(' ');
            lens.add(1);
          }
          sb.append(cl);
          lens.add(cl.length());
          prevX = o[0];
          prevRunIdx = runIdx;
        }
        RunDraft last = runs.get(j2);
        // The right edge is taken before a.x can move left; computing it afterwards would give a
        // width that is too small.
        double right = a.x + a.width;
        a.text = sb.toString();
        a.x = Math.min(a.x, last.x);
        a.width = Math.max(right, last.x + last.width) - a.x;
        // seqLast keeps the latest paint sequence of any merged run, so the occlusion test still
        // compares covers against the run's last ink.
        for (int k = i + 1; k <= j2; k++) a.seqLast = Math.max(a.seqLast, runs.get(k).seqLast);
        a.clusterLens = lens.stream().mapToInt(Integer::intValue).toArray();
        // clusterXs is cleared so the merged run is never used as the start of another merge,
        // because the check at the top of the loop skips runs whose clusterXs is null.
        a.clusterXs = null;
        runs.subList(i + 1, j2 + 1).clear();
      }
      i++;
    }
  }

  private static boolean hasRtlStrong (String s) {
    for (int i = 0; i < s.length(); i++)
      if (isRtlChar (s.charAt (i))) return true;
    return false;
  }

  private static boolean nonRtlToken (String s) {
    return !hasRtlStrong (s) && s.trim().length() > 3;
  }

  private static boolean hasLetterOrDigit (String s) {
    for (int i = 0; i < s.length(); i++)
      if (Character.isLetterOrDigit (s.charAt (i))) return true;
    return false;
  }

  /** Occlusion test: drop runs whose ink region was entirely painted over by a later opaque fill. */
  private static void dropOccludedRuns(Draft out, List<VectorPath> vectorPaths) {
    if (out.runs.isEmpty()) return;
    final List<double[]> covers = new ArrayList<>();
    // First paint sequence of each filled rectangle, keyed by its rounded bounds.
    final Map<Long, Integer> rectFirstSeq = new HashMap<>();
    for (VectorPath vp : vectorPaths)
      if (vp.fillRgb >= 0 && vp.d != null) {
        double[] r = rectPath(vp.d);
        if (r == null) r = roundedRectCover (vp.d);
        if (r == null) continue;
        // Packs the bounds, rounded to half points, into one key with base 731. Different
        // rectangles may share a key, but that only skips a cover and never adds one.
        long key = (((long) Math.round(r[0]*2) * 731L + Math.round(r[1]*2)) * 731L
            + Math.round(r[2]*2)) * 731L + Math.round(r[3]*2);
        rectFirstSeq.merge(key, vp.seq, Math::min);
      }
    // Covers: opaque, unblended, unclipped, exact fills that are rectangles or rounded rectangles.
    for (VectorPath vp : vectorPaths) {
      if (vp.fillRgb < 0 || vp.fillAlpha < 0.99 || vp.blends
          || vp.clipCropped || vp.approx || vp.d == null) continue;
      double[] r = rectPath(vp.d);
      if (r == null) r = roundedRectCover (vp.d);
      if (r == null) continue;
      long key = (((long) Math.round(r[0]*2) * 731L + Math.round(r[1]*2)) * 731L
          + Math.round(r[2]*2)) * 731L + Math.round(r[3]*2);
      Integer first = rectFirstSeq.get(key);
      // A repaint of an already filled rectangle is not used as a cover.
      if (first != null && first < vp.seq) continue;
      // Corner insets of rounded rectangles; 0 for plain rectangles.
      double insetX = r.length > 5 ? r[4] : 0, insetY = r.length > 5 ? r[5] : 0;
      covers.add(new double[] {r[0], r[1], r[2], r[3], vp.seq, insetX, insetY});
    }
    if (covers.isEmpty()) return;
    out.runs.removeIf(r -> {
      // Blank, textless and invisible runs are never removed here.
      if (r.text == null || r.text.isBlank() || r.invisible) return false;
      // The font size is raised to at least 1 pt so that zero or tiny sizes still give a band of
      // nonzero height.
      double fs = Math.max(r.fontSizePt, 1.0);
      // Approximate ink band from above the baseline down to the descenders.
      double top = r.y - 0.75 * fs, bot = r.y + 0.15 * fs;
      // Only covers painted after the run's last ink op hide it.
      int runInk = Math.max(r.seq, r.seqLast);
      for (double[] c : covers)
        if (c[4] > runInk && coveredByCornerRect (c, r.x, top, r.x + r.width, bot)) return true;
      return false;
    });
  }

  /**
   * Bounds {minX, minY, maxX, maxY} of a path made of M/L segments that forms an axis-aligned
   * rectangle, or null otherwise.
   */
  private static double[] rectPath(String d) {
    double[] xs = new double[8], ys = new double[8];
    int n = 0;
    String num = null;
    Double px = null;
    for (String tok : d.split("\\s+")) {
      char c = tok.isEmpty() ? ' ' : tok.charAt(0);
      if (c == 'C' || c == 'c') return null; // rounded corners: not a plain rect cover
      if (c == 'M' || c == 'L')
        if (px == null) num = tok.substring(1);
        else return null;
      else if (c == 'Z' || c == 'z')
        continue; // close command
      else
        num = tok;
      if (num.isEmpty()) continue;
      double v;
      try {
        v = Double.parseDouble(num);
      } catch (NumberFormatException e) {
        return null;
      }
      if (px == null) px = v;
      else {
        if (n >= 8) return null;
        xs[n] = px;
        ys[n] = v;
        n++;
        px = null;
      }
    }
    // An odd count of numbers leaves an unpaired x, which rejects the path.
    if (n < 4 || px != null) return null;
    // Drop a closing vertex that repeats the start.
    if (n > 4 && Math.abs(xs[n - 1] - xs[0]) < 0.01 && Math.abs(ys[n - 1] - ys[0]) < 0.01) n--;
    // A vertex lying on the line between its two neighbours is not a corner: remove it and re-check.
    boolean changed = true;
    // Each pass removes at most one collinear vertex and restarts the scan, because removing a
    // vertex changes its neighbours; the loop stops once four corners remain or nothing changes.
    while (changed && n > 4) {
      changed = false;
      for (int i = 0; i < n; i++) {
        int prev = (i - 1 + n) % n, next = (i + 1) % n;
        double cross = (xs[i] - xs[prev]) * (ys[next] - ys[prev]) - (ys[i] - ys[prev]) * (xs[next] - xs[prev]);
        if (Math.abs(cross) <= 0.02
            && Math.min(xs[prev], xs[next]) - 0.01 <= xs[i] && xs[i] <= Math.max(xs[prev], xs[next]) + 0.01
            && Math.min(ys[prev], ys[next]) - 0.01 <= ys[i] && ys[i] <= Math.max(ys[prev], ys[next]) + 0.01) {
          for (int k = i; k < n - 1; k++) {
            xs[k] = xs[k + 1];
            ys[k] = ys[k + 1];
          }
          n--;
          changed = true;
          break;
        }
      }
    }
    if (n < 4) return null;
    double minX = xs[0], maxX = xs[0], minY = ys[0], maxY = ys[0];
    for (int i = 1; i < n; i++) {
      minX = Math.min(minX, xs[i]);
      maxX = Math.max(maxX, xs[i]);
      minY = Math.min(minY, ys[i]);
      maxY = Math.max(maxY, ys[i]);
    }
    if (maxX - minX < 1 || maxY - minY < 1) return null; // degenerate sliver
    for (int i = 0; i < n; i++) {
      double dx = Math.min(Math.abs(xs[i] - minX), Math.abs(xs[i] - maxX));
      double dy = Math.min(Math.abs(ys[i] - minY), Math.abs(ys[i] - maxY));
      // Every vertex must lie within 0.2 of a bounding edge on both axes.
      if (dx > 0.2 || dy > 0.2) return null; // not axis-aligned
    }
    return new double[] {minX, minY, maxX, maxY};
  }

  /**
   * A rounded rectangle: one subpath of lines and curves with at most four curved corners. Returns
   * {minX, minY, maxX, maxY, insetX, insetY}, where the insets are the largest corner spans, or null.
   */
  private static double[] roundedRectCover(String d) {
    String[] toks = d.split("\\s+");
    List<double[]> anchors = new ArrayList<>(); // on-curve points
    List<double[]> cornerSpans = new ArrayList<>(); // {spanX, spanY} per run of curves
    double runStartX = 0, runStartY = 0, curX = 0, curY = 0;
    boolean haveCur = false, inRun = false;
    int subpaths = 0, i = 0;
    try {
      while (i < toks.length) {
        String tok = toks[i];
        if (tok.isEmpty()) {
          i++;
          continue;
        }
        char c = tok.charAt(0);
        double x, y;
        if (c == 'Z' || c == 'z') {
          i++;
          continue; // close command
        }
        if (c == 'C') {
          if (!haveCur) return null;
          // A C command takes six numbers; only the end point, at offsets 4 and 5, is used as an
          // anchor, and the control points are ignored.
          x = Double.parseDouble(toks[i + 4]);
          y = Double.parseDouble(toks[i + 5]);
          i += 6;
          if (!inRun) {
            runStartX = curX;
            runStartY = curY;
            inRun = true;
          }
        } else if (c == 'M' || c == 'L') {
          // Only one subpath is accepted; a second M rejects the path.
          if (c == 'M' && ++subpaths > 1) return null;
          x = Double.parseDouble(tok.substring(1));
          y = Double.parseDouble(toks[i + 1]);
          i += 2;
          if (inRun) {
            // A line after a run of curves closes one rounded corner; its span is the end point
            // minus the point where the run began.
            cornerSpans.add(new double[] {Math.abs(curX - runStartX), Math.abs(curY - runStartY)});
            inRun = false;
          }
        } else
          return null;
        anchors.add(new double[] {x, y});
        curX = x;
        curY = y;
        haveCur = true;
      }
    } catch (RuntimeException e) {
      return null;
    }
    if (inRun) cornerSpans.add(new double[] {Math.abs(curX - runStartX), Math.abs(curY - runStartY)});
    if (cornerSpans.isEmpty() || cornerSpans.size() > 4 || anchors.size() < 4) return null;
    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    for (double[] a : anchors) {
      minX = Math.min(minX, a[0]);
      maxX = Math.max(maxX, a[0]);
      minY = Math.min(minY, a[1]);
      maxY = Math.max(maxY, a[1]);
    }
    double insetX = 0, insetY = 0;
    for (double[] s : cornerSpans) {
      insetX = Math.max(insetX, s[0]);
      insetY = Math.max(insetY, s[1]);
    }
    // Corners must be rounded and fit twice into the bounds.
    if (insetX <= 0 || insetY <= 0 || 2 * insetX >= maxX - minX || 2 * insetY >= maxY - minY) return null;
    return new double[] {minX, minY, maxX, maxY, insetX, insetY};
  }

  /**
   * Whether the box lies inside the cover; for a rounded cover each box corner must also lie
   * inside the rounded corners.
   */
  private static boolean coveredByCornerRect(double[] c, double x0, double y0, double x1, double y1) {
    if (x0 < c[0] || y0 < c[1] || x1 > c[2] || y1 > c[3]) return false;
    // Cover arrays store the seq at index 4, so the insets are at 5 and 6. These are not the same
    // indices used for the arrays returned by roundedRectCover.
    double insetX = c.length > 5 ? c[5] : 0, insetY = c.length > 6 ? c[6] : 0;
    if (insetX <= 0 || insetY <= 0) return true; // plain rectangle
    return cornerInsideRoundedRect (c, x0, y0, insetX, insetY) && cornerInsideRoundedRect (c, x1, y0, insetX, insetY)
        && cornerInsideRoundedRect (c, x0, y1, insetX, insetY)
        && cornerInsideRoundedRect (c, x1, y1, insetX, insetY);
  }

  private static boolean cornerInsideRoundedRect(double[] c, double px, double py, double insetX, double insetY) {
    double dx = Math.max(0, Math.max(c[0] + insetX - px, px - (c[2] - insetX)));
    double dy = Math.max(0, Math.max(c[1] + insetY - py, py - (c[3] - insetY)));
    // Inside the inner rectangle on either axis, the point is not in a corner region and the
    // outer-bounds check already covers it.
    if (dx <= 0 || dy <= 0) return true; // outside the corner regions
    double ex = dx / insetX, ey = dy / insetY;
    // Ellipse test against the corner arc, with a tiny tolerance so points exactly on the arc
    // count as inside.
    return ex*ex + ey*ey <= 1.000000001;
  }

  private static boolean isExtractable(PDImage img) {
    try {
      // Stencil images and inline images are skipped; any exception while checking also counts as
      // not extractable.
      return img != null && !img.isStencil() && img instanceof PDImageXObject;
    } catch (Exception e) {
      return false;
    }
  }

  /** Cached encoded image payload. */
  private static final class EncCache {
    final byte[] data;
    final String ext;
    final boolean cropped;

    EncCache(byte[] data, String ext, boolean cropped) {
      this.data = data;
      this.ext = ext;
      this.cropped = cropped;
    }
  }

  private static final long BAKE_MAX_PX = 16_000_000L;
  private static final long BAKE_PREVIEW_PX = 1_000_000L;

  // Byte budget for cached encoded payloads: 1/50 of the heap, clamped to 8..64 MB;
  // the ENCBUDGET environment variable overrides it.
  private static final long ENC_BUDGET = encBudget();

  private static long encBudget() {
    String s = System.getenv("ENCBUDGET");
    if (s != null) try {
      // A numeric value is used as is, with no clamping; zero or a negative value keeps only the
      // newest entry.
      return Long.parseLong(s.trim());
    } catch (NumberFormatException e) {
      LOG.log(Level.FINE, "ENCBUDGET not a number: " + s);
    }
    // 8 MB when the heap is 400 MB or less, 64 MB when it is 3.2 GB or more, and one fiftieth of
    // the heap in between.
    return Math.max(8L << 20, Math.min(64L << 20, Runtime.getRuntime().maxMemory() / 50));
  }

  // Bytes currently registered in ENC_ORDER.
  private static long encHeld;

  private static final class EncRef {
    final Map<Long, EncCache> owner;
    final long variant;
    final int len;

    EncRef(Map<Long, EncCache> owner, long variant, int len) {
      this.owner = owner;
      this.variant = variant;
      this.len = len;
    }

    @Override
    public int hashCode() {
      // Owner maps are compared by identity, not by their contents, because two different
      // per-object maps can hold equal entries.
      return System.identityHashCode(owner) * 31 + Long.hashCode(variant);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof EncRef r && r.owner == owner && r.variant == variant;
    }
  }

  // Access-ordered, so iteration starts at the least recently used entry.
  private static final LinkedHashMap<EncRef, EncRef> ENC_ORDER = new LinkedHashMap<>(16, 0.75f, true);

  private static void encRegister(Map<Long, EncCache> owner, long variant, int len) {
    synchronized (ENC_ORDER) {
      EncRef r = new EncRef(owner, variant, len);
      EncRef prev = ENC_ORDER.put(r, r);
      // Re-registering the same owner and variant replaces the old size rather than adding to it,
      // so encHeld stays equal to the sum of len over ENC_ORDER.
      encHeld += len - (prev == null ? 0 : prev.len);
      // Evicts least recently used payloads until the total is within budget, but always keeps the
      // newest entry, even when it alone exceeds the budget.
      while (encHeld > ENC_BUDGET && ENC_ORDER.size() > 1) {
        Map.Entry<EncRef, EncRef> eldest = ENC_ORDER.entrySet().iterator().next();
        // The payload is removed from its owner map as well as from the order, so encHeld counts
        // only bytes that are still reachable through ENC_CACHE.
        eldest.getValue().owner.remove(eldest.getValue().variant);
        encHeld -= eldest.getValue().len;
        ENC_ORDER.remove(eldest.getKey());
      }
    }
  }

  private static void encTouch(Map<Long, EncCache> owner, long variant) {
    synchronized (ENC_ORDER) {
      // Only the access order is updated here: the lookup key has length 0, but equals and
      // hashCode ignore len, so it finds the registered entry.
      ENC_ORDER.get(new EncRef(owner, variant, 0));
    }
  }

  // Encoded payloads per source object, held weakly so they go away with their objects.
  private static final Map<Object, Map<Long, EncCache>> ENC_CACHE = Collections.synchronizedMap(new WeakHashMap<>());
}
