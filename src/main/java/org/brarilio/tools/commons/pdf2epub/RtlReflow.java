package org.brarilio.tools.commons.pdf2epub;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reconstructs RTL text (Hebrew/Arabic …) from runs that arrive in visual order:
 *
 * <pre>
 *  1. drop rotated runs; cluster remaining runs into lines by baseline
 *  2. within a line, order runs left→right by X
 *  3. per line: concatenate run texts (gap-aware spaces) in that visual order
 *  4. reverse the line into logical order, keeping Latin/digit islands in their own order
 *  5. emit Paras with align=RIGHT and rtl set
 * </pre>
 */
final class RtlReflow {

  private RtlReflow() {
  }

  static void reconstruct(final PageTextExtractor.PageExtract ex, final Pdf2EpubOptions opts,
                          final Page page) {
    page.widthPt = ex.widthPt;
    page.heightPt = ex.heightPt;
    page.marBottomPt = 36.0;
    page.marTopPt = 36.0;
    page.marRightPt = 36.0;
    page.marLeftPt = 36.0;

    // Rotated and blank runs are dropped before clustering, so they never open a line or skew body
    // size.
    List<PosRun> runs = new ArrayList<>();
    for (PosRun r : ex.runs) {
      if (r.rotated || r.text == null || r.text.isBlank()) {
        continue;
      }
      runs.add(r);
    }
    // Nothing left to reflow: fall back to rendering the page as an image.
    if (runs.isEmpty()) {
      page.mode = Page.Mode.RASTER;
      return;
    }

    // cluster into lines: a run joins the current line while its baseline stays within half the
    // line's largest font size of the previous run
    runs.sort(Comparator.comparingDouble((PosRun r) -> r.y).thenComparingDouble(r -> r.x));
    List<List<PosRun>> lines = new ArrayList<>();
    List<PosRun> cur = null;
    // Starts far below any real baseline so the first run always opens a new line.
    double prevY = -1e9;
    double lineSize = 0;
    for (PosRun r : runs) {
      // Tolerance uses the larger of the line's biggest font and this run's, so a small run next
      // to large text still joins; e.g. sizes 20 and 10 give 10pt.
      double tol = 0.5 * Math.max(lineSize, r.fontSizePt);
      if (cur == null || Math.abs(r.y - prevY) > tol) {
        cur = new ArrayList<>();
        lines.add(cur);
        lineSize = r.fontSizePt;
      } else {
        lineSize = Math.max(lineSize, r.fontSizePt);
      }
      cur.add(r);
      prevY = r.y;
    }

    // Computed over all kept runs, not per line, so heading ratios compare against one page-wide
    // body size.
    double bodySize = bodySize(runs);

    double lastBaseline = Double.NaN;
    for (List<PosRun> line : lines) {
      line.sort(Comparator.comparingDouble(a -> a.x)); // visual L→R
      StringBuilder vis = new StringBuilder();
      double maxSize = 0;
      PosRun style = line.get(0);
      PosRun prev = null;
      for (PosRun r : line) {
        if (prev != null) {
          // Gap is measured from the previous run's right edge; overlapping runs give a negative
          // gap and get no space.
          double gap = r.x - prev.right();
          // A space is inserted only when the gap exceeds 15% of the smaller font size, e.g. 1.8pt
          // between 12pt runs.
          if (gap > 0.15 * Math.min(prev.fontSizePt, r.fontSizePt)) {
            vis.append(' ');
          }
        }
        vis.append(r.text);
        if (r.fontSizePt > maxSize) {
          maxSize = r.fontSizePt;
          style = r;
        }
        prev = r;
      }
      // visual → logical reading order
      String logical = Normalizer.normalize(toLogical(vis.toString()), Normalizer.Form.NFKC)
              .replaceAll("\\s+", " ").trim();
      // A line of whitespace only after normalization produces no paragraph.
      if (logical.isEmpty()) {
        continue;
      }

      Para para = new Para();
      para.rtl = true;
      para.align = Para.Align.RIGHT;
      // Ratios against body size: e.g. body 10pt and max 18pt gives 1.8, a first-level heading;
      // 14pt gives 1.4, second level.
      if (opts.detectHeadings && bodySize > 0) {
        double ratio = maxSize / bodySize;
        if (ratio >= 1.8) {
          para.style = Para.Style.HEADING1;
        } else if (ratio >= 1.4) {
          para.style = Para.Style.HEADING2;
        }
      }
      // approximate spacing before
      double baseline = line.get(0).y;
      if (!Double.isNaN(lastBaseline)) {
        // Subtracts a nominal 1.2× leading, so only extra vertical distance counts; e.g. baselines
        // 40pt apart at 12pt leave 25.6pt.
        double gap = baseline - lastBaseline - 1.2 * maxSize;
        // Small gaps are ignored; the added space is capped at three times the line's largest font
        // size.
        if (gap > 0.6 * maxSize) {
          para.spaceBeforePt = Math.min(gap, 3.0 * maxSize);
        }
      }
      lastBaseline = baseline;

      // the whole line becomes one run styled after its largest-font run
      Run run = Run.ofText(logical, style.fontFamily, style.fontSizePt,
              style.bold, style.italic, style.colorRgb);
      run.fontId = style.fontId;
      para.runs.add(run);
      para.sourceTopYPt = baseline;
      page.paras.add(para);
    }

    // Every line normalized to empty: treat the page as an image.
    if (page.paras.isEmpty()) {
      page.mode = Page.Mode.RASTER;
      return;
    }
    page.mode = Page.Mode.FLOW;
  }

  /**
   * Reverses a visually ordered line into reading order, then reverses each Latin/digit island
   * back so it keeps its left-to-right order.
   */
  private static String toLogical(final String vis) {
    // Reversing the whole line puts RTL letters in reading order but also flips Latin and digit
    // runs, which the loop below restores; e.g. visual "abc 123" becomes "123 abc" before island
    // repair.
    String rev = new StringBuilder(vis).reverse().toString();
    StringBuilder out = new StringBuilder(rev.length());
    int i = 0;
    int n = rev.length();
    while (i < n) {
      char c = rev.charAt(i);
      // Spaces between LTR characters stay inside the island, so "12 34" is handled as one island
      // and keeps its order.
      if (isLtr(c)) {
        int j = i;
        while (j < n && isLtr(rev.charAt(j))) {
          j++;
          int k = j;
          while (k < n && rev.charAt(k) == ' ') {
            k++;
          }
          if (k < n && isLtr(rev.charAt(k))) {
            j = k;
          }
        }
        out.append(new StringBuilder(rev.substring(i, j)).reverse());
        i = j;
      } else {
        out.append(c);
        i++;
      }
    }
    return out.toString();
  }

  /**
   * Only ASCII letters, digits and a few separators count as left-to-right; everything else keeps
   * the reversed order, except spaces lying between left-to-right characters.
   */
  private static boolean isLtr(final char c) {
    return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
            || c == '.' || c == ',' || c == ':' || c == '/' || c == '-' || c == '%';
  }

  private static double bodySize(final List<PosRun> runs) {
    Map<Integer, Integer> weight = new HashMap<>();
    for (PosRun r : runs) {
      // Keys are half-point buckets, e.g. 11.8pt and 12.2pt both round to key 24, i.e. 12pt.
      int key = (int) java.lang.Math.round(r.fontSizePt * 2);
      int chars = r.text.trim().length();
      if (chars > 0) {
        weight.merge(key, chars, Integer::sum);
      }
    }
    // With no weighted runs the default key 24 yields 12pt; ties keep whichever entry the map
    // iterates first.
    int bestKey = 24;
    int best = -1;
    for (Map.Entry<Integer, Integer> e : weight.entrySet()) {
      if (e.getValue() > best) {
        best = e.getValue();
        bestKey = e.getKey();
      }
    }
    return bestKey / 2.0;
  }
}
