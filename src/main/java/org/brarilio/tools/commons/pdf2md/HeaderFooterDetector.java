package org.brarilio.tools.commons.pdf2md;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Detects repeating running headers/footers (page number, chapter title …) by
 * matching lines whose vertical position is in the top/bottom band across pages
 * and whose content repeats after number normalization. Runs that belong to such
 * repeated lines are returned as an exclusion set so the page conversion skips them.
 */
final class HeaderFooterDetector {

  private static final double BAND_FRACTION = 0.12;   // top/bottom 12% of the page
  private static final int MAX_CANDIDATE_LINES = 2;   // only the outermost lines of a band

  private record Hit(int pageIndex, LayoutReconstructor.Line line) {}

  private HeaderFooterDetector() {}

  /** @return per page index the runs to exclude (empty when none detected) */
  static List<Set<PosRun>> detect(List<PageTextExtractor.PageExtract> extracts) {
    List<Set<PosRun>> result = new ArrayList<>();
    for (int i = 0; i < extracts.size(); i++) {
      result.add(new HashSet<>());
    }
    // With fewer than three pages nothing can repeat often enough, so no exclusions are made.
    if (extracts.size() < 3) {
      return result;
    }

    Map<String, List<Hit>> topPatterns = new HashMap<>();
    Map<String, List<Hit>> bottomPatterns = new HashMap<>();

    for (int i = 0; i < extracts.size(); i++) {
      PageTextExtractor.PageExtract ex = extracts.get(i);
      if (ex == null || ex.heightPt <= 0) {
        continue;
      }
      List<LayoutReconstructor.Line> lines = LayoutReconstructor.clusterLines(ex.runs);
      if (lines.isEmpty()) {
        continue;
      }
      // Baselines grow downward: the top band is y up to 12% of height, the bottom band from 88%.
      double topBandY = ex.heightPt * BAND_FRACTION;
      double bottomBandY = ex.heightPt * (1.0 - BAND_FRACTION);
      // Lines are taken from the top in order and the scan stops at the first one outside the
      // band, so at most two per page.
      for (int k = 0; k < Math.min(MAX_CANDIDATE_LINES, lines.size()); k++) {
        LayoutReconstructor.Line l = lines.get(k);
        if (l.baseline > topBandY) {
          break;
        }
        addPattern(topPatterns, l, i);
      }
      // Same from the bottom, walking lines in reverse.
      for (int k = 0; k < Math.min(MAX_CANDIDATE_LINES, lines.size()); k++) {
        LayoutReconstructor.Line l = lines.get(lines.size() - 1 - k);
        if (l.baseline < bottomBandY) {
          break;
        }
        addPattern(bottomPatterns, l, i);
      }
    }

    // A pattern must appear on at least half the pages and at least three; with 10 pages that is
    // 5.
    int threshold = Math.max(3, (int) Math.ceil(0.5 * extracts.size()));
    applyRecurring(topPatterns, threshold, result);
    applyRecurring(bottomPatterns, threshold, result);
    return result;
  }

  private static void addPattern(
      Map<String, List<Hit>> patterns, LayoutReconstructor.Line line, int pageIdx) {
    String norm = normalize(LayoutReconstructor.lineTextForMarkerCheck(line));
    if (norm.isEmpty()) {
      return;
    }
    patterns.computeIfAbsent(norm, k -> new ArrayList<>()).add(new Hit(pageIdx, line));
  }

  private static void applyRecurring(
      Map<String, List<Hit>> patterns, int threshold, List<Set<PosRun>> result) {
    for (List<Hit> hits : patterns.values()) {
      Set<Integer> pages = new HashSet<>();
      for (Hit h : hits) {
        pages.add(h.pageIndex());
      }
      // Pages are counted distinctly so two matching lines on one page count once.
      if (pages.size() < threshold) {
        continue;
      }
      for (Hit h : hits) {
        result.get(h.pageIndex()).addAll(h.line().runs);
      }
    }
  }

  private static String normalize(String s) {
    if (s == null) {
      return "";
    }
    String t = s.trim();
    if (t.isEmpty()) {
      return "";
    }
    StringBuilder sb = new StringBuilder(t.length());
    boolean inDigits = false;
    for (int i = 0; i < t.length(); i++) {
      char c = t.charAt(i);
      if (Character.isDigit(c)) {
        if (!inDigits) {
          // Each digit run becomes one "#", so "Page 3" and "Page 12" both normalise to "# page".
          sb.append('#');
          inDigits = true;
        }
      } else {
        inDigits = false;
        sb.append(Character.toLowerCase(c));
      }
    }
    // order-insensitive: split on whitespace, sort, rejoin
    String[] words = sb.toString().trim().split("\\s+");
    // Sorting words makes alternating layouts such as "Title 4" and "5 Title" match.
    Arrays.sort(words);
    return String.join(" ", words);
  }
}
