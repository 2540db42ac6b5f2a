package org.brarilio.tools.commons.pdf2md;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Detects footnote blocks (a numeric marker plus small text in the bottom band of
 * the page) and captures them so they are emitted as Markdown footnotes instead of
 * leaking as stray text at the page bottom.
 *
 * <p>Heuristic for one page from the raw extracted runs:
 * <ul>
 *   <li>consider lines in the bottom band whose font size is well below body;</li>
 *   <li>a new footnote starts on a line beginning with a marker (digits);</li>
 *   <li>following close small lines belong to its content;</li>
 *   <li>all consumed runs are excluded from normal body text.</li>
 * </ul>
 * If no marker is found the candidates are rejected (footers are kept as-is).
 */
final class FootnoteDetector {

  private static final double BOTTOM_BAND_FRACTION = 0.30;   // lowest 30% of the page
  private static final double MAX_SIZE_RATIO = 0.85;         // footnotes clearly smaller than body

  /** Per-page result: footnotes found, their ids, and the runs to exclude. */
  static final class PageFootnotes {
    final Set<PosRun> excludedRuns = new HashSet<>();
    final List<Footnote> footnotes = new ArrayList<>();
    final Set<Integer> ids = new HashSet<>();
  }

  private FootnoteDetector() {}

  static PageFootnotes detect(PageTextExtractor.PageExtract ex, double bodySize) {
    PageFootnotes result = new PageFootnotes();
    if (ex == null || ex.heightPt <= 0 || bodySize <= 0) {
      return result;
    }
    // Page y grows downward here, so the band starts at 70% of the height; a 800pt page gives
    // 560pt and only baselines at or below it qualify.
    double bottomBandY = ex.heightPt * (1.0 - BOTTOM_BAND_FRACTION);
    List<LayoutReconstructor.Line> lines = LayoutReconstructor.clusterLines(ex.runs);

    List<LayoutReconstructor.Line> candidates = new ArrayList<>();
    for (LayoutReconstructor.Line l : lines) {
      // Lines with unknown size (0) are skipped; with a 10pt body only lines up to 8.5pt count.
      if (l.baseline >= bottomBandY && l.maxSize > 0 && l.maxSize <= bodySize * MAX_SIZE_RATIO) {
        candidates.add(l);
      }
    }

    Footnote current = null;
    double prevBaseline = 0;
    for (LayoutReconstructor.Line l : candidates) {
      String text = lineText(l).trim();
      int mlen = footnoteMarkerLen(text);
      // A three-digit cap in the marker scan keeps the id within int range; "0" yields id 0 and is
      // treated as no marker.
      int id = mlen > 0 ? parseMarkerId(text, mlen) : -1;
      // Each marker line opens a new footnote even when the id repeats; ids is a set, so
      // duplicates collapse there only.
      if (id > 0) {
        current = new Footnote(id);
        result.footnotes.add(current);
        result.ids.add(id);
        result.excludedRuns.addAll(l.runs);
        // The marker text, including its dot or parenthesis and following blanks, is cut off so
        // only the footnote body is kept.
        List<Run> content = LayoutReconstructor.buildRuns(stripLeading(l.runs, mlen), false);
        current.content.addAll(content);
      } else if (current != null && (l.baseline - prevBaseline) <= 2.5 * l.maxSize) {
        // close consecutive small line in the same block -> continuation of content
        result.excludedRuns.addAll(l.runs);
        // A space joins lines, but not before the first content so the footnote never starts with
        // a blank.
        if (!current.content.isEmpty()) {
          current.content.add(Run.ofText(" ", false, false, false));
        }
        current.content.addAll(LayoutReconstructor.buildRuns(l.runs, false));
      } else {
        // Once closed, later unmarked lines stay in the body until another marker appears.
        current = null; // larger gap -> ends the footnote block
      }
      // Tracked for every candidate, including rejected ones, so gaps are measured line to line.
      prevBaseline = l.baseline;
    }

    if (result.footnotes.isEmpty()) {
      // Runs were collected only for real footnotes, yet clearing guards the rule that footers
      // survive when nothing was detected.
      result.excludedRuns.clear(); // no footnotes found -> leave footers untouched
    }
    return result;
  }

  private static String lineText(LayoutReconstructor.Line l) {
    StringBuilder sb = new StringBuilder();
    for (PosRun r : l.runs) {
      if (r.text != null) {
        sb.append(r.text);
      }
    }
    return sb.toString();
  }

  /** Length of a leading numeric marker ("12", "12.", "12) "), else 0. */
  private static int footnoteMarkerLen(String text) {
    if (text == null || text.isEmpty()) {
      return 0;
    }
    int i = 0;
    // At most three digits are taken, so "1234 text" marks id 123 and the fourth digit stays in
    // the content.
    while (i < text.length() && i < 3 && Character.isDigit(text.charAt(i))) {
      i++;
    }
    if (i == 0) {
      return 0;
    }
    int end = i;
    if (end < text.length() && (text.charAt(end) == '.' || text.charAt(end) == ')')) {
      end++;
    }
    // Trailing blanks are counted so stripLeading removes them along with the marker.
    while (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\t')) {
      end++;
    }
    return end;
  }

  private static int parseMarkerId(String text, int mlen) {
    StringBuilder digits = new StringBuilder();
    for (int i = 0; i < mlen && i < text.length(); i++) {
      if (Character.isDigit(text.charAt(i))) {
        digits.append(text.charAt(i));
      } else {
        break;
      }
    }
    // Only the leading digit prefix within the marker length is parsed; no digits gives -1.
    if (digits.isEmpty()) {
      return -1;
    }
    try {
      return Integer.parseInt(digits.toString());
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /** Strips the first {@code n} characters worth of leading text from the runs. */
  private static List<PosRun> stripLeading(List<PosRun> runs, int n) {
    List<PosRun> out = new ArrayList<>();
    int remaining = n;
    for (PosRun r : runs) {
      if (remaining <= 0 || r.text == null) {
        out.add(r);
        continue;
      }
      // A run fully inside the marker is dropped; a run straddling it is split by copying with the
      // remaining suffix.
      if (r.text.length() <= remaining) {
        remaining -= r.text.length();
        continue; // entire run is (part of) the marker
      }
      out.add(withText(r, r.text.substring(remaining)));
      remaining = 0;
    }
    return out;
  }

  /**
   * Copies every field so the split run keeps position and styling; only the text differs.
   */
  private static PosRun withText(PosRun r, String newText) {
    PosRun copy = new PosRun();
    copy.text = newText;
    copy.x = r.x;
    copy.y = r.y;
    copy.width = r.width;
    copy.fontSizePt = r.fontSizePt;
    copy.fontFamily = r.fontFamily;
    copy.bold = r.bold;
    copy.italic = r.italic;
    copy.underline = r.underline;
    copy.strike = r.strike;
    copy.monospace = r.monospace;
    copy.rtl = r.rtl;
    copy.colorRgb = r.colorRgb;
    copy.invisible = r.invisible;
    copy.linkUri = r.linkUri;
    copy.linkTargetPage = r.linkTargetPage;
    copy.structRole = r.structRole;
    return copy;
  }
}
