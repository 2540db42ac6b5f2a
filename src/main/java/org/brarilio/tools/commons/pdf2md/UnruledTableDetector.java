package org.brarilio.tools.commons.pdf2md;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.brarilio.tools.commons.misc.GlyphGeometryGuard;

/**
 * Layout-based detection of tables without ruling lines, working on the {@code PosRun} model.
 * Columns are bands of x that no text crosses; rows are baseline bands; consecutive table-like
 * lines form a band that is built into a grid and then checked for renderability. A column
 * gutter may still be crossed by a tenth of the band's lines.
 */
final class UnruledTableDetector {

  private static final Logger LOG = Logger.getLogger(UnruledTableDetector.class.getName());

  /** Non-table lines tolerated inside a band before the band ends. */
  private static final int MAX_INTERRUPT = 1;

  /** Row-gap factor (in median line heights) above which a band ends. */
  private static final double ROW_GAP_FACTOR = 2.5;

  /** Minimum band size worth grid-building. */
  private static final int MIN_ROWS = 3;

  /** A subheader label may span at most this many lines between the band's last table line and
  *  the line that resumes the table. */
  private static final int SUBHEADER_MAX_LINES = 2;

  /** A subheader label line's (and the resume line's) left edge must sit within this many points
  *  of the band's left edge. */
  private static final double SUBHEADER_LEFT_TOL_PT = 4;

  /** The resume line's right edge must fall within this many points of the band's right edge. */
  private static final double SUBHEADER_RIGHT_TOL_PT = 10;

  /** Maximum extent of a subheader label line, as a fraction of the band's width. */
  private static final double SUBHEADER_MAX_WIDTH_FRAC = 0.7;

  /** Resolution of the column-gutter scan, in points. */
  private static final double BIN_PT = 1.0;

  /** Minimum text gap that counts as a column gutter, in points. */
  private static final double MIN_GUTTER_PT = 1.0;

  /** Fraction of band lines that may cross a column and still leave it a gutter. */
  private static final double GUTTER_ROW_FRAC = 0.1;

  /** Slack, in points, when placing an x position into a column band, so glyphs that overshoot
  *  the edges by a point or two still land in their column. */
  private static final double SPAN_EPS = 3.0;

  // Contaminated-leading-column guard: the splitter sometimes models the first token of spanner
  // rows as a leading column, leaving column 0 mostly empty while the rest still reads as a grid.
  // Such a column shows a long vertical run of empty cells; these gate dropping it:
  /** An empty column-0 cell run must span at least this many rows. */
  private static final int CONTAM_EMPTY_RUN_MIN_ROWS = 8;

  /** ... and at least this fraction of total rows. */
  private static final double CONTAM_EMPTY_RUN_MIN_FRAC = 0.3;

  /** The median length of the column's non-empty cells must be at least this. */
  private static final int CONTAM_MEDIAN_CELL_LEN = 8;

  /** Minimum columns of an accepted grid. */
  private static final int MIN_COLS = 2;

  /** Minimum fraction of the cell grid occupied -- below this the band is a sparse spread, not a
  *  table. */
  private static final double FILL_RATIO = 0.35;

  /** Minimum occupied cells. */
  private static final int MIN_CELLS = 4;

  /** Minimum fraction of rows that must hold >= 2 cells. */
  private static final double ROW_CONSISTENCY = 0.6;

  /** A table whose cells are (mostly) running prose is not a table. */
  private static final double PROSE_MAX_FRACTION = 0.5;
  private static final int PROSE_LONG_LEN = 60;
  private static final int PROSE_WORD_COUNT = 6;

  // Matched as whole words (DE+EN) for the stop-word prose test.
  private static final Set<String> STOPWORDS = Set.of(
      "der", "die", "das", "den", "dem", "des", "ein", "eine", "einer", "einem", "einen",
      "und", "oder", "aber", "ist", "sind", "war", "wird", "werden", "hat", "haben", "f\u00fcr",
      "mit", "von", "vom", "auf", "aus", "bei", "im", "in", "zu", "zur", "zum",
      "auch", "nicht", "sich", "als", "wie", "dass", "sie",
      "the", "and", "of", "to", "a", "an", "is", "are", "was", "for", "with", "on", "at",
      "by", "from", "this", "that", "as", "or", "be", "it");

  /** Slack, in points, around the grid when assigning runs to cells. */
  private static final double TOL = 3.0;

  /** Minimum lines of a monospace band worth splitting into columns. */
  private static final int MONO_MIN_ROWS = 4;

  /** Minimum width of a monospace column gutter, in characters. */
  private static final int MONO_MIN_GUTTER_CHARS = 2;

  /** Minimum column gutters of a monospace band. */
  private static final int MONO_MIN_GUTTERS = 2;

  /** Left-edge tolerance between lines of one monospace band, in points. */
  private static final double MONO_LEFT_TOL_PT = 1.5;

  /** Font-size tolerance between lines of one monospace band, in points. */
  private static final double MONO_FONT_TOL_PT = 0.15;

  /** Row-gap factor (in median line heights) above which a monospace band ends. */
  private static final double MONO_ROW_GAP_FACTOR = 2.0;

  /** Maximum relative deviation of a line's glyph pitch from the band's median pitch. */
  private static final double MONO_PITCH_TOL = 0.18;

  private UnruledTableDetector() {
  }

  /**
   * One visual text line: runs that share a baseline within a height-derived tolerance,
   * sorted by x. {@code baseline} is the line's top-most baseline; {@code maxSize} sets the
   * baseline tolerance.
   */
  private static final class TextLine {
    double baseline;
    double maxSize;
    double left;
    double right;
    double chainY; // baseline chaining reference (last accepted run)
    double contentBottom; // lowest baseline once wrap lines are folded in; 0 = baseline
    final List<PosRun> runs = new ArrayList<>();

    /** Table-like = occupies at least two clearly separated text fields. */
    boolean candidate() {
      // One run is never a table line, however wide it is.
      if (runs.size() < 2) {
        return false;
      }
      for (int i = 1; i < runs.size(); i++) {
        // A gap of at least MIN_GUTTER_PT between neighbouring runs in x order marks two fields.
        // Overlapping runs give a negative gap and do not count.
        if (runs.get(i).x - right(runs.get(i - 1)) >= MIN_GUTTER_PT) {
          return true;
        }
      }
      return false;
    }
  }

  private static boolean usable(PosRun r) {
    return r.text != null && !r.text.isBlank();
  }

  private static double right(PosRun r) {
    return r.x + r.width;
  }

  /**
   * A run piece that inherits every styling/link property of {@code src} but carries its own
   * text and geometry.
   */
  private static PosRun copyStyle(PosRun src) {
    PosRun p = new PosRun();
    p.y = src.y;
    p.fontSizePt = src.fontSizePt;
    p.fontFamily = src.fontFamily;
    p.bold = src.bold;
    p.italic = src.italic;
    p.underline = src.underline;
    p.strike = src.strike;
    p.monospace = src.monospace;
    p.rtl = src.rtl;
    p.colorRgb = src.colorRgb;
    p.invisible = src.invisible;
    p.linkUri = src.linkUri;
    p.linkTargetPage = src.linkTargetPage;
    p.structRole = src.structRole;
    return p;
  }

  private static List<TextLine> clusterLines(List<PosRun> runs) {
    List<PosRun> sorted = new ArrayList<>();
    for (PosRun r : runs) {
      if (usable(r)) {
        sorted.add(r);
      }
    }
    // Sorting by y then x makes lines come out top to bottom. Chaining against chainY, the last
    // accepted run's y, lets a slowly drifting baseline stay one line. For example, with font size
    // 10 the tolerance is 5 pt, so runs at y 100, 104 and 108 form one line although 108 is 8 pt
    // from the first.
    sorted.sort(Comparator.<PosRun>comparingDouble(r -> r.y).thenComparingDouble(r -> r.x));
    List<TextLine> lines = new ArrayList<>();
    for (PosRun r : sorted) {
      TextLine last = lines.isEmpty() ? null : lines.get(lines.size() - 1);
      // The tolerance is half the larger of the line's biggest font and the new run's font, so one
      // large run widens the window for the runs after it.
      double tol = last == null ? 0 : 0.5 * Math.max(last.maxSize, r.fontSizePt);
      if (last != null && Math.abs(r.y - last.chainY) <= tol) {
        last.runs.add(r);
        last.maxSize = Math.max(last.maxSize, r.fontSizePt);
        last.chainY = r.y;
      } else {
        TextLine l = new TextLine();
        l.baseline = r.y;
        l.chainY = r.y;
        l.maxSize = r.fontSizePt;
        l.runs.add(r);
        lines.add(l);
      }
    }
    for (TextLine l : lines) {
      l.runs.sort(Comparator.comparingDouble(r -> r.x));
      // Runs are sorted by x, so left is the first run's x; right is taken over all runs because a
      // run earlier in x order can still reach further right.
      l.left = l.runs.get(0).x;
      double rgt = -Double.MAX_VALUE;
      for (PosRun r : l.runs) {
        rgt = Math.max(rgt, right(r));
      }
      l.right = rgt;
    }
    return lines;
  }

  private static double medianLineHeight(List<TextLine> lines) {
    List<Double> gaps = new ArrayList<>();
    for (int i = 1; i < lines.size(); i++) {
      double g = lines.get(i).baseline - lines.get(i - 1).baseline;
      // Zero gaps are skipped, so lines sharing a baseline cannot pull the median down to 0.
      if (g > 0) {
        gaps.add(g);
      }
    }
    // With fewer than two distinct baselines there is no gap to measure, so a fixed 12 pt stands
    // in as the line height.
    if (gaps.isEmpty()) {
      return 12;
    }
    Collections.sort(gaps);
    // For an even count this takes the upper of the two middle gaps, not their mean.
    return gaps.get(gaps.size() / 2);
  }

  /** A detected table grid: column/row boundaries plus assigned cells. */
  private static final class Grid {
    double[] colEdges;
    double[] rowEdges;
    /** [row][col] -> runs. */
    final List<List<List<PosRun>>> cells = new ArrayList<>();
    /** [row][col]: >= 1 starts a cell spanning that many columns, 0 is covered by the span
    *  to its left. Null = all 1s. */
    int[][] colSpan;
    /** [row][col]: 0 = normal, 1 = starts a vertical (row-)merge, 2 = covered by merge
    *  above. Null = no merges. */
    int[][] vMerge;

    int rows() {
      return rowEdges.length - 1;
    }

    int cols() {
      return colEdges.length - 1;
    }

    double widthPt() {
      return colEdges[colEdges.length - 1] - colEdges[0];
    }
  }

  // ---- detection -------------------------------------------------------------------------

  /**
   * Finds all accepted unruled tables on a page from positioned runs, fills and rules.
   * Exceptions are contained: a detector failure yields no tables, never a failed page.
   */
  static List<Table> detectAll(List<PosRun> runs, List<double[]> fills, List<double[]> rules,
      double pageWidthPt, double pageHeightPt, boolean bodyIsMonospace) {
    try {
      if (runs == null || runs.isEmpty()) {
        return List.of();
      }
      List<double[]> safeFills = fills == null ? List.of() : fills;
      List<double[]> safeRules = rules == null ? List.of() : rules;
      // Copies the caller's list because detectGrids rewrites it in place when it splits monospace
      // rows.
      List<Grid> grids = detectGrids(new ArrayList<>(runs), safeFills, safeRules);
      List<Table> out = new ArrayList<>();
      for (Grid g : grids) {
        // List-like and TOC-like grids pass acceptance but are still not emitted as tables.
        if (looksLikeList(g) || looksLikeTocLeaders(g)) {
          continue;
        }
        Table t = toTable(g, bodyIsMonospace);
        if (t != null) {
          out.add(t);
        }
      }
      return out;
    } catch (Exception e) {
      LOG.log(Level.FINE, "unruled table detection failed", e);
      return List.of();
    }
  }

  private static List<Grid> detectGrids(List<PosRun> runs, List<double[]> fills, List<double[]> rules) {
    // Must run before clusterLines: it replaces single monospace row runs in `runs` with
    // per-column runs, and this list is the run list later used for cell assignment.
    splitMonospaceGridRuns(runs);
    List<TextLine> lines = clusterLines(runs);
    if (lines.isEmpty()) {
      return List.of();
    }
    double medianLH = medianLineHeight(lines);
    List<Grid> tables = new ArrayList<>();
    // Parallel to `tables`: the [start,end] line band each accepted grid covers, so the post-pass
    // merge below can look at the lines BETWEEN two fragments.
    List<Integer> tbStart = new ArrayList<>();
    List<Integer> tbEnd = new ArrayList<>();
    int i = 0;
    while (i < lines.size()) {
      if (!lines.get(i).candidate()) {
        i++;
        continue;
      }
      int start = i;
      int end = i;
      int j = i + 1;
      int interrupts = 0;
      while (j < lines.size()) {
        double gap = lines.get(j).baseline - lines.get(j - 1).baseline;
        if (gap > ROW_GAP_FACTOR * medianLH) {
          break;
        }
        if (lines.get(j).candidate()) {
          end = j;
          // A table-like line resets the interrupt count, so each single interruption is judged on
          // its own.
          interrupts = 0;
        } else if (isDividerLine(lines.get(j), medianLH) || ++interrupts > MAX_INTERRUPT
            && !subheaderResumes(lines, start, end, j, medianLH)) {
          break;
        }
        j++;
      }
      // Counts from the first to the last table-like line; interrupting lines inside that span
      // count toward MIN_ROWS too.
      if (end - start + 1 >= MIN_ROWS) {
        Grid t = buildBand(cloneLineRange(lines, 0, lines.size() - 1), start, end, medianLH, runs,
            fills, rules);
        // The retries run in a fixed order and each runs only while no accepted grid exists, so
        // the first accepted rebuild wins. A retry that returns null keeps the previous grid for
        // the next retry to try.
        if (t == null || !accept(t)) {
          // Interleaved prose: rebuild without the prose lines.
          Grid t2 = buildProseFreeRetry(cloneLineRange(lines, 0, lines.size() - 1), start, end,
              medianLH, runs, fills, rules);
          if (t2 != null) {
            t = t2;
          }
        }
        if (t == null || !accept(t)) {
          // Wrapped cell text: rebuild without the indented continuation lines.
          Grid t3 = buildWrapMergeRetry(cloneLineRange(lines, 0, lines.size() - 1), start, end,
              medianLH, runs, fills, rules);
          if (t3 != null) {
            t = t3;
          }
        }
        if (t == null || !accept(t)) {
          // A stray line crossing a gutter: rebuild with a more tolerant gutter scan.
          Grid t4 = buildGutterOutlierRetry(cloneLineRange(lines, 0, lines.size() - 1), start, end,
              medianLH, runs, fills, rules);
          if (t4 != null) {
            t = t4;
          }
        }
        if (t != null && accept(t)) {
          // A band can carry SEVERAL tables sharing the leading columns; split at rows where
          // a column holds a long edge-anchored empty run and keep the split only when both
          // pieces are accepted on their own. One level: accepted pieces are final.
          List<Integer> splitCands = findRegimeSplitCandidates(t, lines);
          boolean split = false;
          for (int splitIdx : splitCands) {
            int[] range = regimeSplitRange(t, lines, splitIdx);
            if (range == null) {
              continue;
            }
            // buildBand removes leader lines and folded continuations from the list it is given.
            // Building on copies keeps `lines` and its indices valid for the rest of the scan.
            List<TextLine> headLines = cloneLineRange(lines, range[0], range[1]);
            List<TextLine> tailLines = cloneLineRange(lines, range[2], range[3]);
            // Both halves are built from index 0 of their own copied lists, so range[] holds
            // indices into `lines` only for tbStart/tbEnd.
            Grid head = buildBand(headLines, 0, headLines.size() - 1, medianLH, runs, fills, rules);
            Grid tail = buildBand(tailLines, 0, tailLines.size() - 1, medianLH, runs, fills, rules);
            if (head == null || tail == null || !accept(head) || !accept(tail)) {
              continue;
            }
            tbStart.add(range[0]);
            tbEnd.add(range[1]);
            tables.add(head);
            tbStart.add(range[2]);
            tbEnd.add(range[3]);
            tables.add(tail);
            split = true;
            break;
          }
          if (!split) {
            // Recover a leading column falsely modelled by the splitter: a long vertical run of
            // empty cells at column 0 on a table with data elsewhere.
            Grid chosen = t;
            if (leadingColumnContaminated(t)) {
              Grid dropped = dropLeadingColumn(t);
              // If the grid without column 0 fails acceptance, the band yields no table at all
              // rather than the contaminated grid.
              chosen = accept(dropped) ? dropped : null;
            }
            if (chosen != null) {
              tbStart.add(start);
              tbEnd.add(end);
              tables.add(chosen);
            }
          }
        }
      }
      // Resumes after the scanned lines; when the inner loop stopped early, end + 1 is the larger
      // value and j never falls behind a band just processed, so the outer loop always advances.
      i = Math.max(j, end + 1);
    }

    // Merge adjacent accepted fragments separated only by a few single-run lines, when they are
    // vertically close and have similar column counts; the joined band is rebuilt from scratch
    // and kept only if accepted.
    for (int b = 0; b + 1 < tables.size(); b++) {
      int gapStart = tbEnd.get(b) + 1;
      int gapEnd = tbStart.get(b + 1) - 1;
      if (gapStart > gapEnd) {
        // Fragments with no lines between them came from separate band scans. Their edges are not
        // re-joined here.
        continue; // directly adjacent bands are not re-merged
      }
      if (gapEnd - gapStart + 1 > 3) {
        continue;
      }
      // The baselines compared are the first line of the lower fragment and the last line of the
      // upper one. For example, with medianLH 12 a gap above 48 pt blocks the merge.
      if (lines.get(tbStart.get(b + 1)).baseline - lines.get(tbEnd.get(b)).baseline > 4 * medianLH) {
        continue;
      }
      if (Math.abs(tables.get(b).cols() - tables.get(b + 1).cols()) > 2) {
        continue;
      }
      // Every line in between must be a single run.
      boolean bridge = true;
      for (int q = gapStart; q <= gapEnd && bridge; q++) {
        bridge = lines.get(q).runs.size() == 1;
      }
      if (!bridge) {
        continue;
      }
      Grid joined = buildBand(cloneLineRange(lines, 0, lines.size() - 1), tbStart.get(b),
          tbEnd.get(b + 1), medianLH, runs, fills, rules);
      if (joined != null && accept(joined)) {
        tbEnd.set(b, tbEnd.get(b + 1));
        tables.set(b, joined);
        tbStart.remove(b + 1);
        tbEnd.remove(b + 1);
        tables.remove(b + 1);
        // Decrementing b, then incrementing it in the loop header, re-tests the same slot against
        // the fragment that has just moved up, so a chain of three or more fragments collapses
        // into one.
        b--; // stay on this slot -- the joined block may merge with the next one too.
      }
    }
    return tables;
  }

  /**
   * Splits monospace "table" runs (the whole row is one fixed-pitch run with columns separated
   * by runs of spaces) into one run per column so {@link #clusterLines} sees the gutters. A
   * band is consecutive mono single-run lines; the columns come from character positions that
   * are spaces in every row; each row is then sliced at the gutters with x positions derived
   * from the run's advance width / character count.
   */
  private static void splitMonospaceGridRuns(List<PosRun> runs) {
    List<TextLine> lines = clusterLines(runs);
    // Fewer lines than MONO_MIN_ROWS on the whole page cannot hold a band, so the clustering done
    // here is not used further.
    if (lines.size() < MONO_MIN_ROWS) {
      return;
    }
    double medianLH = medianLineHeight(lines);
    Map<PosRun, List<PosRun>> replace = new HashMap<>();
    int i = 0;
    while (i < lines.size()) {
      if (!isMonoSingleRunLine(lines.get(i))) {
        i++;
        continue;
      }
      int start = i;
      int end = i;
      int j = i + 1;
      // A band extends only while each line is another mono single-run row within the gap limit,
      // aligned with the band's first line on the left and in font size. The first line that fails
      // ends the band.
      while (j < lines.size() && isMonoSingleRunLine(lines.get(j))
          && lines.get(j).baseline - lines.get(j - 1).baseline <= MONO_ROW_GAP_FACTOR * medianLH
          && Math.abs(lines.get(j).left - lines.get(start).left) <= MONO_LEFT_TOL_PT
          && Math.abs(lines.get(j).runs.get(0).fontSizePt
              - lines.get(start).runs.get(0).fontSizePt) <= MONO_FONT_TOL_PT) {
        end = j;
        j++;
      }
      if (end - start + 1 >= MONO_MIN_ROWS) {
        splitMonospaceBand(lines, start, end, replace);
      }
      // Resumes after the band even when it was too short to split, so its lines are not rescanned
      // as band starts.
      i = end + 1;
    }
    if (replace.isEmpty()) {
      return;
    }
    List<PosRun> out = new ArrayList<>(runs.size());
    for (PosRun r : runs) {
      List<PosRun> rep = replace.get(r);
      if (rep != null) {
        out.addAll(rep);
      } else {
        out.add(r);
      }
    }
    // The list is rewritten in place; the caller's list now holds the column runs in place of each
    // replaced row run.
    runs.clear();
    runs.addAll(out);
  }

  private static boolean isMonoSingleRunLine(TextLine l) {
    if (l.runs.size() != 1) {
      return false;
    }
    PosRun r = l.runs.get(0);
    // Needs at least 8 non-space characters after stripping, and two internal gaps of two or more
    // spaces, that is three fields.
    if (r.monospace && r.text != null && r.text.strip().length() >= 8) {
      // A row needs several fields: at least two internal runs of >= 2 spaces.
      return countInternalSpaceRuns(r.text) >= 2;
    }
    return false;
  }

  private static int countInternalSpaceRuns(String text) {
    String core = text.strip();
    int count = 0;
    int i = 0;
    while (i < core.length()) {
      if (core.charAt(i) == ' ') {
        int j = i;
        while (j < core.length() && core.charAt(j) == ' ') {
          j++;
        }
        // Single spaces between words are not counted; only runs of two or more spaces separate
        // fields.
        if (j - i >= 2) {
          count++;
        }
        i = j;
      } else {
        i++;
      }
    }
    return count;
  }

  private static void splitMonospaceBand(List<TextLine> lines, int start, int end,
      Map<PosRun, List<PosRun>> replace) {
    int[] gutters = findCharGutters(lines, start, end);
    if (gutters == null) {
      return;
    }
    for (int i = start; i <= end; i++) {
      PosRun src = lines.get(i).runs.get(0);
      // Assumes every character, spaces included, has the same advance. findCharGutters has
      // already rejected bands whose pitches differ by more than MONO_PITCH_TOL.
      double charWidth = src.width / src.text.length();
      String text = src.text;
      List<PosRun> cols = new ArrayList<>();
      // gutters is [leadTrim, g0start, g0end, g1start, g1end, ..., maxLen]. Odd indices are gutter
      // starts, so each step cuts one column from segStart up to the next gutter start, then moves
      // past that gutter's end. The last column runs to the string end.
      int segStart = gutters[0];
      for (int g = 1; g <= gutters.length; g += 2) {
        int segEnd = g < gutters.length ? gutters[g] : Integer.MAX_VALUE;
        PosRun col = columnRun(src, text, segStart, segEnd, charWidth);
        if (col != null) {
          cols.add(col);
        }
        // After the final column segStart is set to segEnd. The loop ends there, so the value is
        // never read.
        segStart = g + 1 < gutters.length ? gutters[g + 1] : segEnd;
      }
      // Only rows that come apart into at least MIN_COLS pieces are replaced; other rows of the
      // band stay single runs.
      if (cols.size() >= MIN_COLS) {
        replace.put(src, cols);
      }
    }
  }

  /** The piece of {@code src} within chars [segStart, segEnd), trimmed, as its own run. */
  private static PosRun columnRun(PosRun src, String text, int segStart, int segEnd,
      double charWidth) {
    // Columns are derived from the longest row, so a shorter row may end before a segment starts;
    // clamping yields an empty segment and no run.
    int lo = Math.min(segStart, text.length());
    int hi = Math.min(segEnd, text.length());
    if (hi <= lo) {
      return null;
    }
    String seg = text.substring(lo, hi);
    int lead = 0;
    while (lead < seg.length() && seg.charAt(lead) == ' ') {
      lead++;
    }
    int trail = 0;
    // Stops at the leading spaces already counted, so an all-space segment is not counted twice.
    while (trail < seg.length() - lead && seg.charAt(seg.length() - 1 - trail) == ' ') {
      trail++;
    }
    if (lead + trail >= seg.length()) {
      return null;
    }
    String trimmed = seg.substring(lead, seg.length() - trail);
    PosRun p = copyStyle(src);
    p.text = trimmed;
    // The x position counts characters from the run's start. For example, with x 50, charWidth 6,
    // lo 10 and lead 2, the piece starts at 50 + 12 * 6 = 122.
    p.x = src.x + (lo + lead) * charWidth;
    p.width = trimmed.length() * charWidth;
    return p;
  }

  /**
   * Column gutters of a monospace band as char-index boundaries
   * {@code [leadTrim, gutterStart, gutterEnd, ..., maxLen]}: runs of at least two character
   * positions that are spaces in every row. Null when the glyph pitches are not uniform (not a
   * fixed-pitch grid) or fewer than two gutters are found.
   */
  private static int[] findCharGutters(List<TextLine> lines, int start, int end) {
    List<String> texts = new ArrayList<>();
    int leadTrim = Integer.MAX_VALUE;
    int maxLen = 0;
    List<Double> pitches = new ArrayList<>();
    for (int i = start; i <= end; i++) {
      PosRun r = lines.get(i).runs.get(0);
      String t = r.text;
      texts.add(t);
      int lead = 0;
      while (lead < t.length() && t.charAt(lead) == ' ') {
        lead++;
      }
      // leadTrim is the smallest indentation in the band, so the scan starts at the common left
      // margin and never counts that margin as a gutter.
      leadTrim = Math.min(leadTrim, lead);
      maxLen = Math.max(maxLen, t.length());
      if (t.length() > 0) {
        pitches.add(r.width / t.length());
      }
    }
    // leadTrim >= maxLen means every row is empty or all spaces.
    if (leadTrim >= maxLen || pitches.isEmpty()) {
      return null; // all blank
    }
    Collections.sort(pitches);
    double medianPitch = pitches.get(pitches.size() / 2);
    if (medianPitch <= 0) {
      return null;
    }
    for (double p : pitches) {
      // Deviation is relative to the median. For example, with a median of 6.0 pt any row pitch
      // outside 4.92 to 7.08 (18%) rejects the band.
      if (Math.abs(p - medianPitch) > MONO_PITCH_TOL * medianPitch) {
        return null; // glyph pitches vary => proportional font
      }
    }
    // Scan from the common indentation to the longest line's end; a position past a line's
    // end counts as a space for that line.
    List<int[]> gutters = new ArrayList<>();
    int runStart = -1;
    for (int c = leadTrim; c <= maxLen; c++) {
      // c == maxLen forces a non-space position, so a space run still open at the end of the text
      // is closed; the c < maxLen check below then drops it as trailing space, not a gutter.
      boolean allSpace = c < maxLen;
      for (String t : texts) {
        if (!allSpace) {
          break;
        }
        char ch = c < t.length() ? t.charAt(c) : ' ';
        if (ch != ' ') {
          allSpace = false;
        }
      }
      if (allSpace) {
        if (runStart < 0) {
          runStart = c;
        }
      } else {
        // The gutter must be at least MONO_MIN_GUTTER_CHARS wide. A run starting at leadTrim
        // cannot occur, because the row with the smallest indentation has a character there.
        if (runStart >= 0 && c - runStart >= MONO_MIN_GUTTER_CHARS && c < maxLen) {
          gutters.add(new int[] { runStart, c });
        }
        runStart = -1;
      }
    }
    if (gutters.size() < MONO_MIN_GUTTERS) {
      return null;
    }
    int[] flat = new int[gutters.size() * 2 + 2];
    flat[0] = leadTrim;
    int k = 1;
    for (int[] g : gutters) {
      flat[k++] = g[0];
      flat[k++] = g[1];
    }
    flat[k] = maxLen;
    return flat;
  }

  /**
   * May the non-table line at {@code j} interrupt the band instead of ending it? Only when the
   * lines after the band are short digit-free subheader labels at the band's left edge and the
   * next line resumes the table: a table-like line close below, carrying a numeric cell, opening
   * a new label and aligned with the band's left and right edges.
   */
  private static boolean subheaderResumes(List<TextLine> lines, int start, int end, int j,
      double medianLH) {
    // j - end is the number of non-table lines after the band's last table line, including j.
    if (j - end > SUBHEADER_MAX_LINES) {
      return false;
    }
    double bandLeft = Double.MAX_VALUE;
    double bandRight = -Double.MAX_VALUE;
    for (int i = start; i <= end; i++) {
      if (lines.get(i).candidate()) {
        bandLeft = Math.min(bandLeft, lines.get(i).left);
        bandRight = Math.max(bandRight, lines.get(i).right);
      }
    }
    // Written as !(a > b) so an empty set of candidate lines, which leaves the MAX/-MAX sentinels,
    // also returns false.
    if (!(bandRight > bandLeft)) {
      return false;
    }
    for (int q = end + 1; q <= j; q++) {
      if (!isSubheaderLabelLine(lines.get(q), bandLeft, bandRight)) {
        return false;
      }
    }
    if (j + 1 >= lines.size()) {
      return false;
    }
    TextLine resume = lines.get(j + 1);
    if (!resume.candidate() || resume.baseline - lines.get(j).baseline > ROW_GAP_FACTOR * medianLH) {
      return false;
    }
    if (!lineHasNumericRun(resume) || !opensNewLabel(resume)) {
      return false;
    }
    // The left tolerance is tighter than the right one: labels and resumed rows must share the
    // left margin exactly, while ragged right ends are common.
    return Math.abs(resume.left - bandLeft) <= SUBHEADER_LEFT_TOL_PT
        && Math.abs(resume.right - bandRight) <= SUBHEADER_RIGHT_TOL_PT;
  }

  /** Opens a new label: the first letter of the line's first run is not lower-case. */
  private static boolean opensNewLabel(TextLine line) {
    if (line.runs.isEmpty() || line.runs.get(0).text == null) {
      return false;
    }
    String t = line.runs.get(0).text;
    for (int i = 0; i < t.length(); i++) {
      if (Character.isLetter(t.charAt(i))) {
        return !Character.isLowerCase(t.charAt(i));
      }
    }
    // A line whose first run holds no letter, such as a number, counts as opening a label.
    return true; // no letter at all: treat as opener.
  }

  /** Is this line a plausible subheader label: one non-blank, digit-free run starting at the
   *  band's left and not spanning most of its width? */
  private static boolean isSubheaderLabelLine(TextLine l, double bandLeft, double bandRight) {
    if (l.runs.size() != 1) {
      return false;
    }
    PosRun r = l.runs.get(0);
    if (r.text == null || r.text.isBlank()) {
      return false;
    }
    if (containsDigit(r.text)) {
      return false;
    }
    if (Math.abs(l.left - bandLeft) > SUBHEADER_LEFT_TOL_PT) {
      return false;
    }
    // The width has a floor of 1 pt, so a degenerate band cannot make every line fail the width
    // test.
    double bandW = Math.max(1, bandRight - bandLeft);
    return l.right - l.left <= SUBHEADER_MAX_WIDTH_FRAC * bandW;
  }

  /** Does the line hold a numeric-looking run? */
  private static boolean lineHasNumericRun(TextLine l) {
    for (PosRun r : l.runs) {
      if (r.text != null && numericCell(r.text.trim())) {
        return true;
      }
    }
    return false;
  }

  /**
   * A single-run line made only of answer-blank marks (underscores, dashes) and wider than
   * eight median line heights: a drawn divider that ends the band.
   */
  private static boolean isDividerLine(TextLine l, double medianLH) {
    if (l.runs.size() != 1) {
      return false;
    }
    String t = l.runs.get(0).text;
    if (t == null) {
      return false;
    }
    // For example, with medianLH 12 the blank line must be wider than 96 pt to count as a divider.
    return answerBlank(t.trim()) && l.right - l.left > 8 * medianLH;
  }

  /**
   * Rebuilds a prose-interleaved band without its prose lines: lines with many runs that are
   * not numeric-dominant, or holding a run wider than 0.4 of the band, are dropped so their
   * text emits as normal paragraphs around the grid. Only returns a retry when prose was
   * actually removed and at least {@link #MIN_ROWS} lines remain.
   */
  private static Grid buildProseFreeRetry(List<TextLine> lines, int start, int end, double medianLH,
      List<PosRun> runs, List<double[]> fills, List<double[]> rules) {
    double bandLeft = Double.MAX_VALUE;
    double bandRight = -Double.MAX_VALUE;
    for (int i = start; i <= end; i++) {
      bandLeft = Math.min(bandLeft, lines.get(i).left);
      bandRight = Math.max(bandRight, lines.get(i).right);
    }
    double span = bandRight - bandLeft;
    if (!(span > 0)) {
      return null;
    }
    Set<Integer> keep = new HashSet<>();
    List<TextLine> prose = new ArrayList<>();
    for (int i = start; i <= end; i++) {
      TextLine l = lines.get(i);
      // Eight or more runs on a line is typical of justified prose split word by word, unless the
      // line is mostly numbers.
      boolean isProseLine = l.runs.size() >= 8 && !rowNumericDominant(l);
      if (!isProseLine) {
        for (PosRun r : l.runs) {
          String t = r.text == null ? "" : r.text.trim();
          if (t.isEmpty()) {
            continue;
          }
          // Estimates the width of the visible text by scaling the run width by trimmed length
          // over full length. For example, a 200 pt run of 40 characters with 10 surrounding
          // spaces has ink 150 pt.
          double ink = r.width * t.length() / Math.max(1, r.text.length());
          if (ink > 0.4 * span) {
            isProseLine = true;
            break;
          }
        }
      }
      if (isProseLine) {
        prose.add(l);
      } else {
        keep.add(i);
      }
    }
    if (keep.size() < MIN_ROWS || prose.isEmpty()) {
      return null;
    }
    List<TextLine> filtered = new ArrayList<>();
    int ns = -1;
    int ne = -1;
    for (int i = 0; i < lines.size(); i++) {
      // filtered keeps every line outside the band as well, so buildBand can still extend upward
      // over lines above; ns and ne are the band's new bounds inside filtered.
      if (i < start || i > end || keep.contains(i)) {
        if (ns < 0 && i >= start) {
          ns = filtered.size();
        }
        if (i <= end) {
          ne = filtered.size();
        }
        filtered.add(lines.get(i));
      }
    }
    if (ns < 0 || ne < ns) {
      return null;
    }
    // A prose line just below a kept line in smaller type may be the head of an inline
    // sub-table: when its tokens fall into two or more columns of the kept lines' skeleton,
    // its runs are a candidate to keep inside the grid.
    List<TextLine> keptBand = new ArrayList<>();
    for (int i = start; i <= end; i++) {
      if (keep.contains(i)) {
        keptBand.add(lines.get(i));
      }
    }
    double[] skel = columnBoundaries(
        keptBand, 0, keptBand.size() - 1, bandLeft, bandRight, 0);
    Set<PosRun> excluded = new HashSet<>();
    Set<PosRun> aligned = new HashSet<>();
    for (TextLine l : prose) {
      boolean captionAbove = false;
      // indexOf works because lines and prose hold the same TextLine objects; the scan up stops at
      // the nearest kept line only.
      int li = lines.indexOf(l);
      for (int k = li - 1; k >= start; k--) {
        if (keep.contains(k)) {
          TextLine above = lines.get(k);
          // Counts as a caption above only when the prose line is within 1.6 line heights below
          // the kept line, and the kept line is set in type at most 85% of the prose size.
          captionAbove = l.baseline - above.baseline <= 1.6 * medianLH
              && above.maxSize <= 0.85 * l.maxSize;
          break;
        }
      }
      int realCols = 0;
      if (captionAbove && skel.length >= 3 && l.runs.size() <= 4) {
        Set<Integer> seen = new HashSet<>();
        for (PosRun r : l.runs) {
          String t = r.text == null ? "" : r.text.trim();
          if (t.isEmpty() || answerBlank(t)) {
            continue;
          }
          int c = band(skel, r.x + r.width / 2);
          if (c >= 0) {
            seen.add(c);
          }
        }
        realCols = seen.size();
      }
      // Every prose run is excluded from the plain build; aligned runs come back only in the
      // second build.
      excluded.addAll(l.runs);
      if (realCols >= 2) {
        aligned.addAll(l.runs);
      }
    }
    List<PosRun> filteredRuns = new ArrayList<>();
    for (PosRun r : runs) {
      if (!excluded.contains(r)) {
        filteredRuns.add(r);
      }
    }
    Grid tPlain = buildBand(filtered, ns, ne, medianLH, filteredRuns, fills, rules);
    if (!aligned.isEmpty() && tPlain != null && accept(tPlain)) {
      // Second build that keeps the aligned prose runs; it wins only when accepted itself.
      List<PosRun> withValues = new ArrayList<>();
      for (PosRun r : runs) {
        if (excluded.contains(r) && !aligned.contains(r)) {
          continue;
        }
        withValues.add(r);
      }
      Grid tValues = buildBand(filtered, ns, ne, medianLH, withValues, fills, rules, true);
      // The build that keeps the aligned values replaces the plain grid only when it is accepted;
      // otherwise the plain grid stands.
      return tValues != null && accept(tValues) ? tValues : tPlain;
    }
    return tPlain;
  }

  /**
   * Rebuilds a band without its wrap-continuation lines: after the first line at the band's
   * left, every line indented deeper than {@code max(18, 5% of the band)} is taken as a wrapped
   * cell line and left out of the row structure (its runs are still assigned to cells by
   * position). Trailing indented lines are kept as wrap lines only when the line above them
   * spans columns; the grid's bottom edge is then stretched over them.
   */
  private static Grid buildWrapMergeRetry(List<TextLine> lines, int start, int end, double medianLH,
      List<PosRun> runs, List<double[]> fills, List<double[]> rules) {
    double bandLeft = Double.MAX_VALUE;
    double bandRight = -Double.MAX_VALUE;
    for (int i = start; i <= end; i++) {
      bandLeft = Math.min(bandLeft, lines.get(i).left);
      bandRight = Math.max(bandRight, lines.get(i).right);
    }
    double span = bandRight - bandLeft;
    if (!(span > 0)) {
      return null;
    }
    // For example, a 600 pt band gives an indent of max(18, 30) = 30 pt.
    double indent = Math.max(18, 0.05 * span);
    Set<Integer> wrap = new HashSet<>();
    boolean seenLead = false;
    for (int i = start; i <= end; i++) {
      // The first line not indented beyond the limit becomes the lead; lines before it are never
      // wrap lines even when indented.
      if (seenLead && lines.get(i).left > bandLeft + indent) {
        wrap.add(i);
      } else {
        seenLead = true;
      }
    }
    int trailStart = end + 1;
    // Finds the run of wrap lines at the very bottom of the band; trailStart stays end + 1 when
    // the last line is not a wrap line.
    for (int i = end; i >= start; i--) {
      if (!wrap.contains(i)) {
        break;
      }
      trailStart = i;
    }
    double minBottomEdge = 0;
    if (trailStart <= end) {
      int anchor = trailStart - 1;
      boolean anchorSpansColumns = false;
      if (anchor >= start) {
        List<PosRun> sorted = new ArrayList<>(lines.get(anchor).runs);
        sorted.sort(Comparator.comparingDouble(r -> r.x));
        for (int k = 1; k < sorted.size(); k++) {
          double gap = sorted.get(k).x - right(sorted.get(k - 1));
          if (gap >= indent) {
            anchorSpansColumns = true;
            break;
          }
        }
      }
      if (anchorSpansColumns) {
        // The bottom edge reaches below the last wrap line, so its runs, which are no row of their
        // own, still fall into the last grid row.
        minBottomEdge = lines.get(end).baseline + 0.4 * lines.get(end).maxSize;
      } else {
        // Without a multi-column anchor, the trailing indented lines are ordinary rows again.
        for (int i = end; i >= trailStart; i--) {
          wrap.remove(i);
        }
      }
    }
    // At least MIN_ROWS row lines must remain after taking out the wrap lines.
    if (wrap.isEmpty() || end - start + 1 - wrap.size() < MIN_ROWS) {
      return null;
    }
    List<TextLine> filtered = new ArrayList<>();
    int ns = -1;
    int ne = -1;
    for (int i = 0; i < lines.size(); i++) {
      if (wrap.contains(i)) {
        continue;
      }
      if (ns < 0 && i >= start) {
        ns = filtered.size();
      }
      if (i <= end) {
        ne = filtered.size();
      }
      filtered.add(lines.get(i));
    }
    if (ns < 0 || ne < ns) {
      return null;
    }
    return buildBand(filtered, ns, ne, medianLH, runs, fills, rules, false, minBottomEdge);
  }

  /**
   * Gutter-outlier retry for {@link #buildBand}: a stray line (signature rule, place+date, a
   * wide cell) can cross a gutter and close it. Rebuilds the band with a gutter scan that
   * tolerates one crossing line. Only for bands of fewer than ten lines.
   */
  private static Grid buildGutterOutlierRetry(List<TextLine> lines, int start, int end,
      double medianLH, List<PosRun> allRuns, List<double[]> fills, List<double[]> rules) {
    // In a band of ten or more lines, 10% already tolerates at least one crossing line, so this
    // retry could add nothing.
    if (end - start + 1 >= 10) {
      return null;
    }
    return buildBand(lines, start, end, medianLH, allRuns, fills, rules, false, 0.0, 1);
  }

  /**
   * Row edges from drawn horizontal rules inside the band: rules at one level (within 1.5 pt)
   * must together cover at least 55% of the band width; text underlines do not count. Null
   * unless at least three such levels reach the band's top and bottom, no row is taller than
   * 3.2 line heights, and the rows are uneven or tall enough to be worth following.
   */
  private static double[] drawnRowEdges(List<double[]> rules, double x0, double x1, double top,
      double bottom, double medianLH, List<PosRun> allRuns) {
    if (rules == null || rules.size() < 3 || !(x1 > x0)) {
      return null;
    }
    double w = x1 - x0;
    List<double[]> segs = new ArrayList<>();
    for (double[] r : rules) {
      // Rules are [x0, y0, x1, y1]. A rule counts as horizontal when its ends differ by at most
      // 1.5 pt in y.
      if (Math.abs(r[3] - r[1]) > 1.5) {
        continue; // not horizontal
      }
      double sx0 = Math.max(Math.min(r[0], r[2]), x0);
      double sx1 = Math.min(Math.max(r[0], r[2]), x1);
      double y = (r[1] + r[3]) / 2;
      if (sx1 > sx0 && y >= top - 2 && y <= bottom + 2 && !isUnderlineSegment(y, sx0, sx1, allRuns)) {
        segs.add(new double[] { y, sx0, sx1 });
      }
    }
    if (segs.size() < 3) {
      return null;
    }
    segs.sort(Comparator.comparingDouble(a -> a[0]));
    List<Double> dedup = new ArrayList<>();
    int i0 = 0;
    while (i0 < segs.size()) {
      int i1 = i0;
      // Levels are grouped against the first segment's y, not chained, so a level never grows past
      // 1.5 pt tall.
      while (i1 + 1 < segs.size() && segs.get(i1 + 1)[0] - segs.get(i0)[0] <= 1.5) {
        i1++;
      }
      List<double[]> level = new ArrayList<>(segs.subList(i0, i1 + 1));
      level.sort(Comparator.comparingDouble(a -> a[1]));
      double covered = 0;
      double curL = 0;
      double curR = -1;
      for (double[] sg : level) {
        // Interval union over segments sorted by left x. The initial curR of -1 makes the first
        // segment always start a new interval, and the first add contributes nothing.
        if (sg[1] > curR) {
          covered += Math.max(0, curR - curL);
          curL = sg[1];
          curR = sg[2];
        } else {
          curR = Math.max(curR, sg[2]);
        }
      }
      covered += Math.max(0, curR - curL);
      if (covered >= 0.55 * w) {
        // The level is kept at its topmost segment's y.
        dedup.add(segs.get(i0)[0]);
      }
      i0 = i1 + 1;
    }
    double h = bottom - top;
    // The first kept level must lie within the top 15% of the band's height and the last within
    // the bottom 15%.
    if (dedup.size() < 3 || dedup.get(0) > top + 0.15 * h
        || dedup.get(dedup.size() - 1) < bottom - 0.15 * h) {
      return null;
    }
    double minB = Double.MAX_VALUE;
    double maxB = 0;
    for (int i = 1; i < dedup.size(); i++) {
      double bh = dedup.get(i) - dedup.get(i - 1);
      if (bh > 3.2 * medianLH) {
        return null;
      }
      minB = Math.min(minB, bh);
      maxB = Math.max(maxB, bh);
    }
    // Rows that are nearly even (largest below 1.45 times the smallest) and short (below 1.7 line
    // heights) add nothing over the baseline rows.
    if (maxB < 1.45 * minB && maxB < 1.7 * medianLH) {
      return null;
    }
    // A first rule more than 2 pt below the band top gets the top added as an extra edge;
    // otherwise it moves up to the top. The bottom is handled the same way.
    if (dedup.get(0) > top + 2) {
      dedup.add(0, top);
    } else {
      dedup.set(0, Math.min(dedup.get(0), top));
    }
    if (dedup.get(dedup.size() - 1) < bottom - 2) {
      dedup.add(bottom);
    } else {
      dedup.set(dedup.size() - 1, Math.max(dedup.get(dedup.size() - 1), bottom));
    }
    double[] out = new double[dedup.size()];
    for (int i = 0; i < dedup.size(); i++) {
      out[i] = dedup.get(i);
    }
    return out;
  }

  /** Does the horizontal segment sit just under a run's baseline and cover most of its width? */
  private static boolean isUnderlineSegment(double y, double sx0, double sx1, List<PosRun> runs) {
    for (PosRun r : runs) {
      if (r.width < 1.0) {
        continue;
      }
      // Font size has a floor of 1 so a zero size does not shrink the window to nothing.
      double fs = Math.max(r.fontSizePt, 1.0);
      double below = y - r.y;
      // An underline lies from 3% of the font size above the baseline down to 24% below it; y
      // grows downward here. For example, with font size 10 that is from 0.3 pt above to 2.4 pt
      // below.
      if (below < -0.03 * fs || below > 0.24 * fs) {
        continue;
      }
      double overlap = Math.min(right(r), sx1) - Math.max(r.x, sx0);
      if (overlap >= 0.55 * r.width) {
        return true;
      }
    }
    return false;
  }

  /** Longest vertical run of empty cells in a column as {start, length}, or null if none. */
  private static int[] longestEmptyRun(Grid t, int col) {
    int rows = t.rows();
    int bestStart = -1;
    int bestLen = 0;
    int curStart = -1;
    int curLen = 0;
    for (int r = 0; r < rows; r++) {
      if (t.cells.get(r).get(col).isEmpty()) {
        if (curLen == 0) {
          curStart = r;
        }
        curLen++;
        if (curLen > bestLen) {
          bestLen = curLen;
          bestStart = curStart;
        }
      } else {
        curLen = 0;
      }
    }
    // Ties keep the earliest run, because only a strictly longer run replaces the best one.
    return bestLen == 0 ? null : new int[] { bestStart, bestLen };
  }

  private static boolean columnCellsLookSubstantial(Grid t, int col) {
    List<Integer> lens = new ArrayList<>();
    for (int r = 0; r < t.rows(); r++) {
      String txt = cellText(t.cells.get(r).get(col)).trim();
      if (!txt.isEmpty()) {
        lens.add(txt.length());
      }
    }
    if (lens.isEmpty()) {
      return false;
    }
    Collections.sort(lens);
    return lens.get(lens.size() / 2) >= CONTAM_MEDIAN_CELL_LEN;
  }

  private static boolean leadingColumnContaminated(Grid t) {
    int rows = t.rows();
    int cols = t.cols();
    // Dropping column 0 must still leave at least MIN_COLS columns.
    if (cols - 1 < MIN_COLS) {
      return false;
    }
    int[] run = longestEmptyRun(t, 0);
    if (run == null) {
      return false;
    }
    // For example, with 40 rows the floor is max(8, ceil(12)) = 12 empty rows in a row.
    int floor = Math.max(CONTAM_EMPTY_RUN_MIN_ROWS, (int) Math.ceil(CONTAM_EMPTY_RUN_MIN_FRAC * rows));
    return run[1] >= floor && columnCellsLookSubstantial(t, 0);
  }

  private static Grid dropLeadingColumn(Grid t) {
    int rows = t.rows();
    int cols = t.cols();
    Grid out = new Grid();
    out.rowEdges = t.rowEdges;
    // The grid edges are shared, not copied: out.rowEdges is the same array as t.rowEdges.
    out.colEdges = Arrays.copyOfRange(t.colEdges, 1, t.colEdges.length);
    out.colSpan = new int[rows][cols - 1];
    for (int r = 0; r < rows; r++) {
      List<List<PosRun>> row = t.cells.get(r);
      out.cells.add(new ArrayList<>(row.subList(1, cols)));
      int ownerSpan = t.colSpan == null ? 1 : t.colSpan[r][0];
      for (int j = 1; j < cols; j++) {
        int old = t.colSpan == null ? 1 : t.colSpan[r][j];
        // Columns covered by the dropped column's span become ordinary cells again.
        out.colSpan[r][j - 1] = old == 0 && j < ownerSpan ? 1 : old;
      }
    }
    if (t.vMerge != null) {
      out.vMerge = new int[rows][cols - 1];
      for (int r = 0; r < rows; r++) {
        System.arraycopy(t.vMerge[r], 1, out.vMerge[r], 0, cols - 1);
      }
    }
    return out;
  }

  /**
   * Line indices where a band may hold two tables: rows bounding a long empty run anchored at
   * the grid's top or bottom in some column, nearest the middle first.
   */
  private static List<Integer> findRegimeSplitCandidates(Grid t, List<TextLine> lines) {
    int rows = t.rows();
    int cols = t.cols();
    List<Integer> out = new ArrayList<>();
    if (cols < 2 || rows < 6) {
      return out;
    }
    int floor = Math.max(CONTAM_EMPTY_RUN_MIN_ROWS, (int) Math.ceil(CONTAM_EMPTY_RUN_MIN_FRAC * rows));
    TreeSet<Integer> boundaryRows = new TreeSet<>();
    // The last column is not checked for empty runs.
    for (int c = 0; c < cols - 1; c++) {
      int[] run = longestEmptyRun(t, c);
      if (run == null) {
        continue;
      }
      int rs = run[0];
      int len = run[1];
      boolean edgeAnchored = rs == 0 || rs + len == rows;
      if (edgeAnchored && len >= floor) {
        // A run starting at row 0 ends at row len, so the split is where data begins; a run
        // reaching the bottom splits at its own start.
        int boundaryRow = rs == 0 ? len : rs;
        // Each half must keep at least three rows, matching MIN_ROWS.
        if (boundaryRow >= 3 && rows - boundaryRow >= 3) {
          boundaryRows.add(boundaryRow);
        }
      }
    }
    if (boundaryRows.isEmpty()) {
      return out;
    }
    List<Integer> ordered = new ArrayList<>(boundaryRows);
    int mid = rows / 2;
    ordered.sort(Comparator.comparingInt(b -> Math.abs(b - mid)));
    for (int boundaryRow : ordered) {
      double splitY = t.rowEdges[boundaryRow];
      for (int i = 0; i < lines.size(); i++) {
        // Picks the first line on or just above the split row edge, with 0.5 pt of slack. Lines
        // are in baseline order, so this is the first line of the lower half.
        if (lines.get(i).baseline >= splitY - 0.5) {
          out.add(i);
          break;
        }
      }
    }
    return out;
  }

  /**
   * The line ranges {headStart, headEnd, tailStart, tailEnd} of the grid's lines split at
   * {@code splitIdx}, or null when the split does not fall inside the grid.
   */
  private static int[] regimeSplitRange(Grid t, List<TextLine> lines, int splitIdx) {
    int rows = t.rows();
    double top = t.rowEdges[0];
    double bottom = t.rowEdges[rows];
    int newStart = -1;
    int newEnd = -1;
    for (int i = 0; i < lines.size(); i++) {
      double bl = lines.get(i).baseline;
      // Matches by baseline against the grid's top and bottom edges, with 1 pt slack, because
      // buildBand may have moved the band's start and end.
      if (bl < top - 1.0) {
        continue;
      }
      if (bl > bottom + 1.0) {
        break;
      }
      if (newStart < 0) {
        newStart = i;
      }
      newEnd = i;
    }
    // The split line must leave at least one line above it in the head.
    if (newStart >= 0 && splitIdx > newStart && splitIdx <= newEnd) {
      return new int[] { newStart, splitIdx - 1, splitIdx, newEnd };
    }
    return null;
  }

  /** Shallow copies of lines {@code from..to}, so building on them leaves the originals intact. */
  private static List<TextLine> cloneLineRange(List<TextLine> lines, int from, int to) {
    List<TextLine> out = new ArrayList<>(to - from + 1);
    for (int i = from; i <= to; i++) {
      TextLine src = lines.get(i);
      TextLine copy = new TextLine();
      copy.baseline = src.baseline;
      copy.maxSize = src.maxSize;
      copy.left = src.left;
      copy.right = src.right;
      // The run lists are new but hold the same PosRun objects.
      copy.runs.addAll(src.runs);
      out.add(copy);
    }
    return out;
  }

  private static Grid buildBand(List<TextLine> lines, int start, int end, double medianLH,
      List<PosRun> allRuns, List<double[]> fills, List<double[]> rules) {
    return buildBand(lines, start, end, medianLH, allRuns, fills, rules, false, 0.0);
  }

  private static Grid buildBand(List<TextLine> lines, int start, int end, double medianLH,
      List<PosRun> allRuns, List<double[]> fills, List<double[]> rules, boolean keepCaptionRow0) {
    return buildBand(lines, start, end, medianLH, allRuns, fills, rules, keepCaptionRow0, 0.0);
  }

  private static Grid buildBand(List<TextLine> lines, int start, int end, double medianLH,
      List<PosRun> allRuns, List<double[]> fills, List<double[]> rules, boolean keepCaptionRow0,
      double minBottomEdge) {
    return buildBand(lines, start, end, medianLH, allRuns, fills, rules, keepCaptionRow0,
        minBottomEdge, 0);
  }

  /**
   * Builds the grid of lines {@code start..end}: finds the column gutters, adjusts the band's
   * top and bottom (header lines above, leading prose, prose outside the numeric rows), drops
   * leader-only lines, folds wrap continuations, derives row edges (from drawn rules where
   * present) and assigns every run to a cell. Returns null for a degenerate band or a form of
   * label-plus-underline rows.
   */
  private static Grid buildBand(List<TextLine> lines, int start, int end, double medianLH,
      List<PosRun> allRuns, List<double[]> fills, List<double[]> rules, boolean keepCaptionRow0,
      double minBottomEdge, int gutterMinTolerantRows) {
    double bandLeft = Double.MAX_VALUE;
    double bandRight = -Double.MAX_VALUE;
    for (int i = start; i <= end; i++) {
      bandLeft = Math.min(bandLeft, lines.get(i).left);
      bandRight = Math.max(bandRight, lines.get(i).right);
    }
    if (!(bandRight > bandLeft)) {
      return null;
    }
    double[] colEdges = columnBoundaries(lines, start, end, bandLeft, bandRight, gutterMinTolerantRows);
    if (colEdges.length < 3) {
      return null;
    }
    // Extend upwards over up to three close lines that already fit the columns.
    int guard = 3;
    // Extends by at most three lines, and only while each line above is strictly above and within
    // the row-gap limit.
    while (start > 0 && guard-- > 0) {
      TextLine prev = lines.get(start - 1);
      double gap = lines.get(start).baseline - prev.baseline;
      boolean prevOk = populatedCols(prev, colEdges) >= 2 || isBenignWideRun(prev, colEdges, 2);
      if (gap <= 0 || gap > ROW_GAP_FACTOR * medianLH || !prevOk) {
        break;
      }
      start--;
    }
    // Skip leading lines that touch fewer than two columns and are narrow.
    double colSpan = colEdges[colEdges.length - 1] - colEdges[0];
    // start < end keeps at least one line in the band.
    while (start < end && centreCols(lines.get(start), colEdges) < 2
        && lines.get(start).right - lines.get(start).left < 0.5 * colSpan) {
      start++;
    }
    // Start at a uniform header row when everything above it reads as loosely set prose.
    int hdr = firstUniformHeaderRow(lines, start, end, colEdges);
    // Only moves the start when at least two lines follow the header row.
    if (hdr > start && end - hdr >= 2) {
      boolean prefixProse = true;
      for (int i = start; i < hdr && prefixProse; i++) {
        prefixProse = proseLikeRow(lines.get(i), colEdges);
      }
      if (prefixProse) {
        boolean allTight = true;
        for (int i = start; i < hdr && allTight; i++) {
          double gap = lines.get(i + 1).baseline - lines.get(i).baseline;
          allTight = gap > 0 && gap <= 0.5 * medianLH;
        }
        // Tightly set lines above the header, under half a line height apart, are taken as a
        // stacked header, not prose, and stay in the band.
        if (allTight) {
          prefixProse = false;
        }
      }
      if (prefixProse) {
        start = hdr;
      }
    }
    // Trim the band to its numeric rows (plus up to three short header lines) when the lines
    // outside them read as prose and carry no numbers.
    int firstNum = -1;
    int lastNum = -1;
    for (int i = start; i <= end; i++) {
      if (rowHasNumericCell(lines.get(i), colEdges)) {
        if (firstNum < 0) {
          firstNum = i;
        }
        lastNum = i;
      }
    }
    if (firstNum >= 0 && lastNum > firstNum) {
      int hs = firstNum;
      // Takes up to three lines above the first numeric line as headers when they are short-celled
      // or a benign wide run.
      while (hs > start && firstNum - hs < 3 && (rowAllShortCells(lines.get(hs - 1), colEdges)
          || isBenignWideRun(lines.get(hs - 1), colEdges, 2))) {
        hs--;
      }
      boolean outsideProse = false;
      boolean outsideNumeric = false;
      for (int i = start; i < hs; i++) {
        outsideProse |= !isBenignWideRun(lines.get(i), colEdges, 2)
            && (rowHasLongCell(lines.get(i), colEdges) || lines.get(i).runs.size() >= 8);
        outsideNumeric |= rowHasNumericCell(lines.get(i), colEdges);
      }
      for (int i = lastNum + 1; i <= end; i++) {
        TextLine tl = lines.get(i);
        boolean tailNumeric = rowHasNumericCell(tl, colEdges);
        outsideProse |= rowHasLongCell(tl, colEdges) || tl.runs.size() >= 8
            || !tailNumeric && populatedCols(tl, colEdges) <= 1;
        outsideNumeric |= tailNumeric;
      }
      // Trims only when something outside reads as prose, nothing outside is numeric, the trim
      // removes at least one line, and at least three lines remain.
      if (outsideProse && !outsideNumeric && (hs > start || lastNum < end) && lastNum - hs + 1 >= 3) {
        start = hs;
        end = lastNum;
      }
    }
    for (int i = start; i <= end; i++) {
      bandLeft = Math.min(bandLeft, lines.get(i).left);
      bandRight = Math.max(bandRight, lines.get(i).right);
    }
    // The outer edges only widen, so runs of lines kept in the band are not cut off by gutter
    // edges computed before the adjustments.
    colEdges[0] = Math.min(colEdges[0], bandLeft);
    colEdges[colEdges.length - 1] = Math.max(colEdges[colEdges.length - 1], bandRight);
    // Lines made only of leader characters are no rows.
    Set<PosRun> droppedLeaderRuns = new HashSet<>();
    // Walks bottom-up so removing line q leaves the indices of lines still to be checked
    // unchanged; end shrinks with each removal so later loops stay inside the band.
    for (int q = end; q >= start; q--) {
      TextLine l = lines.get(q);
      if (l.runs.size() == 1 && l.runs.get(0).text != null && isAllLeaderChars(l.runs.get(0).text.trim())) {
        droppedLeaderRuns.addAll(l.runs);
        lines.remove(q);
        end--;
      }
    }
    // Fold wrap continuations into the line above (collected bottom-up, so removal is safe).
    List<Integer> folded = new ArrayList<>();
    for (int q = end; q > start; q--) {
      if (isWrapContinuationLine(lines.get(q), lines.get(q - 1))) {
        folded.add(q);
      }
    }
    // Indices in folded are descending because the scan runs bottom-up, so removing line q never
    // shifts an index still to be processed; folding top-down would merge into the wrong lines.
    for (int q : folded) {
      lines.get(q - 1).runs.addAll(lines.get(q).runs);
      lines.get(q - 1).runs.sort(Comparator.comparingDouble(r -> r.x));
      TextLine foldOwner = lines.get(q - 1);
      TextLine foldTail = lines.get(q);
      double foldOwnerBottom = foldOwner.contentBottom > 0 ? foldOwner.contentBottom : foldOwner.baseline;
      double foldTailBottom = foldTail.contentBottom > 0 ? foldTail.contentBottom : foldTail.baseline;
      foldOwner.contentBottom = Math.max(foldOwnerBottom, foldTailBottom);
      lines.remove(q);
      end--;
    }
    // Lines above the first amount line form one header row when they are short-celled and
    // tightly set.
    int firstDataLine = -1;
    for (int i = start; i <= end; i++) {
      boolean hasAmount = false;
      for (PosRun r : lines.get(i).runs) {
        if (isAmountRun(r)) {
          hasAmount = true;
          break;
        }
      }
      if (hasAmount) {
        firstDataLine = i;
        break;
      }
    }
    // At least two lines must lie above the first amount line. With firstDataLine -1 (no amount),
    // start + 1 is never less, so no header merge happens.
    boolean mergeHeader = firstDataLine > start + 1;
    for (int i = start; mergeHeader && i < firstDataLine; i++) {
      mergeHeader = rowAllShortCells(lines.get(i), colEdges);
    }
    for (int i = start; mergeHeader && i < firstDataLine - 1; i++) {
      double gap = lines.get(i + 1).baseline - lines.get(i).baseline;
      mergeHeader = gap > 0 && gap <= 0.5 * medianLH;
    }
    List<int[]> rowGroups = new ArrayList<>();
    if (mergeHeader) {
      rowGroups.add(new int[] { start, firstDataLine - 1 });
      for (int i = firstDataLine; i <= end; i++) {
        rowGroups.add(new int[] { i, i });
      }
    } else {
      for (int i = start; i <= end; i++) {
        rowGroups.add(new int[] { i, i });
      }
    }
    int rows = rowGroups.size();
    int cols = colEdges.length - 1;
    double[] rowEdges = new double[rows + 1];
    // The top edge sits 0.9 font sizes above the first baseline so ascenders fall inside row 0;
    // each inner edge is halfway between consecutive baselines.
    rowEdges[0] = lines.get(rowGroups.get(0)[0]).baseline - 0.9 * lines.get(rowGroups.get(0)[0]).maxSize;
    for (int i = 1; i < rows; i++) {
      TextLine prevLine = lines.get(rowGroups.get(i - 1)[1]);
      double prevBottom = prevLine.contentBottom > 0 ? prevLine.contentBottom : prevLine.baseline;
      double curTop = lines.get(rowGroups.get(i)[0]).baseline;
      rowEdges[i] = (prevBottom + curTop) / 2;
    }
    int lastLine = rowGroups.get(rows - 1)[1];
    TextLine lastTL = lines.get(lastLine);
    double lastBottom = lastTL.contentBottom > 0 ? lastTL.contentBottom : lastTL.baseline;
    rowEdges[rows] = Math.max(lastBottom + 0.4 * lastTL.maxSize, minBottomEdge);
    double[] drawn = drawnRowEdges(rules, colEdges[0], colEdges[cols], rowEdges[0], rowEdges[rows], medianLH,
        allRuns);
    // Drawn rules are used only when they give at least three rows and at most 85% as many rows as
    // text lines, so rules taller than one line are followed.
    if (drawn != null && drawn.length - 1 >= 3 && drawn.length - 1 <= 0.85 * rows) {
      rowEdges = drawn;
      rows = drawn.length - 1;
    }
    List<PosRun> bandRuns = new ArrayList<>();
    for (int i = start; i <= end; i++) {
      bandRuns.addAll(lines.get(i).runs);
    }
    // A form: labels each followed by a solitary horizontal answer line on most rows. Any
    // vertical rule disables the test.
    int formUnderlines = 0;
    for (double[] r : rules) {
      // A rule taller than it is wide is vertical. It clears the count and stops the scan, so no
      // form test applies.
      if (r[2] - r[0] < r[3] - r[1]) {
        formUnderlines = 0;
        break;
      }
      double ry = (r[1] + r[3]) / 2;
      if (ry < rowEdges[0] - 2 || ry > rowEdges[rows] + 2) {
        continue;
      }
      boolean solitaire = true;
      for (double[] r2 : rules) {
        if (r2 != r && r2[2] - r2[0] >= r2[3] - r2[1] && Math.abs((r2[1] + r2[3]) / 2 - ry) <= 2.5) {
          solitaire = false;
          break;
        }
      }
      if (!solitaire) {
        continue;
      }
      for (PosRun lp : bandRuns) {
        // A label counts when its baseline lies from 1 pt below to 14 pt above the line, and the
        // label ends no more than 2 pt right of the line's left end.
        if (lp.text != null && !lp.text.isBlank() && lp.y <= ry + 1 && lp.y >= ry - 14
            && right(lp) <= r[0] + 2) {
          formUnderlines++;
          break;
        }
      }
    }
    // For example, with 10 rows at least 6 label-plus-line rows mark the band as a form.
    if (formUnderlines >= Math.max(3, (int) Math.ceil(0.6 * rows))) {
      return null;
    }
    Grid t = new Grid();
    t.colEdges = colEdges;
    t.rowEdges = rowEdges;
    for (int i = 0; i < rows; i++) {
      List<List<PosRun>> row = new ArrayList<>();
      for (int j = 0; j < cols; j++) {
        row.add(new ArrayList<>());
      }
      t.cells.add(row);
    }
    double x0 = colEdges[0];
    double x1 = colEdges[cols];
    double y0 = rowEdges[0];
    double y1 = rowEdges[rows];
    for (PosRun r : allRuns) {
      if (!usable(r) || droppedLeaderRuns.contains(r)) {
        continue;
      }
      double cx = r.x + r.width / 2;
      // Uses a point about a third of the font size above the baseline, near the glyphs' middle,
      // so a run's row follows its visible text.
      double cy = r.y - 0.3 * r.fontSizePt;
      // Runs of the whole page are tested, not just the band's lines, so runs taken out of the
      // line structure (such as wrap lines) still land in cells by position.
      if (cx < x0 - TOL || cx > x1 + TOL || cy < y0 - TOL || cy > y1 + TOL) {
        continue;
      }
      int rowIdx = rowBand(rowEdges, cy);
      if (rowIdx < 0) {
        continue;
      }
      // A wide monospace run of header-like tokens is split into one piece per token.
      String[] tokens = r.width > 0.5 * (x1 - x0) && r.monospace ? headerLikeTokens(r.text) : null;
      if (tokens != null) {
        double charW = r.width / r.text.length();
        int idx = 0;
        for (String tok : tokens) {
          // Searches from the end of the previous token, so repeated token text maps to successive
          // positions.
          int at = r.text.indexOf(tok, idx);
          if (at < 0) {
            continue;
          }
          double tokCx = r.x + (at + tok.length() / 2.0) * charW;
          int col = band(colEdges, tokCx);
          if (col >= 0) {
            PosRun sub = copyStyle(r);
            sub.text = tok;
            sub.x = r.x + at * charW;
            sub.width = tok.length() * charW;
            t.cells.get(rowIdx).get(col).add(sub);
          }
          idx = at + tok.length();
        }
        continue;
      }
      int col;
      if (r.width > 0.5 * (x1 - x0)) {
        // A wide run belongs to the column it starts in.
        double probe = Math.max(x0, r.x) + 1;
        col = edgeIndex(colEdges, probe);
        if (col < 0) {
          col = band(colEdges, probe);
        }
      } else {
        col = band(colEdges, cx);
      }
      if (col < 0) {
        continue;
      }
      t.cells.get(rowIdx).get(col).add(r);
    }
    for (List<List<PosRun>> row : t.cells) {
      for (List<PosRun> cell : row) {
        PosRun.sortReadingOrder(cell, (a, b) -> 0.5 * Math.max(Math.max(a.fontSizePt, b.fontSizePt), 1.0));
      }
    }
    // A row filled only in column 0 spans the whole width, unless column 0 is an ordinary
    // column (filled on most rows) and the cell is not bold.
    t.colSpan = new int[rows][cols];
    int col0Filled = 0;
    for (int i = 0; i < rows; i++) {
      if (!t.cells.get(i).get(0).isEmpty()) {
        col0Filled++;
      }
    }
    // Column 0 is ordinary when it is filled on more than half the rows; integer division makes 5
    // of 10 rows not enough.
    boolean col0IsOrdinaryColumn = col0Filled > rows / 2;
    for (int i = 0; i < rows; i++) {
      int filled = 0;
      int firstCol = -1;
      for (int j = 0; j < cols; j++) {
        t.colSpan[i][j] = 1;
        if (!t.cells.get(i).get(j).isEmpty()) {
          filled++;
          if (firstCol < 0) {
            firstCol = j;
          }
        }
      }
      // Needs at least three columns, so a two-column grid never gets full-width spanner rows.
      if (filled == 1 && firstCol == 0 && cols >= 3
          && (!col0IsOrdinaryColumn || cellAllBold(t.cells.get(i).get(0)))) {
        t.colSpan[i][0] = cols;
        for (int j = 1; j < cols; j++) {
          t.colSpan[i][j] = 0;
        }
      }
    }
    // A lone checkbox glyph merges with the label right beside it into one two-column cell.
    for (int i = 0; i < rows; i++) {
      for (int j = 0; j + 1 < cols; j++) {
        if (t.colSpan[i][j] != 1 || t.colSpan[i][j + 1] != 1) {
          continue;
        }
        List<PosRun> box = t.cells.get(i).get(j);
        List<PosRun> label = t.cells.get(i).get(j + 1);
        if (box.size() != 1 || label.isEmpty() || !isCheckboxRun(box.get(0))) {
          continue;
        }
        PosRun b = box.get(0);
        PosRun first = label.get(0);
        // The label's first run must share the box's baseline within half a font size, and start
        // between 3 pt left of and 12 pt right of the box's end.
        if (Math.abs(first.y - b.y) > 0.5 * Math.max(b.fontSizePt, 1.0)) {
          continue;
        }
        double gap = first.x - right(b);
        if (gap < -3 || gap > 12) {
          continue;
        }
        box.addAll(label);
        label.clear();
        t.colSpan[i][j] = 2;
        t.colSpan[i][j + 1] = 0;
      }
    }
    // A merged header group already covers stacked header lines, so row 0 is split only when no
    // merge took place.
    if (!mergeHeader) {
      splitVacuumedHeaderRow(t, keepCaptionRow0);
    }
    // Runs after the header split, so the split-off header row 0 is never a group label.
    mergeGroupLabelRows(t);
    return t;
  }

  /**
   * Finds a column split k where at least two rows fill only the leading k columns (group
   * labels) and more rows fill only the trailing ones (records), with all other rows after the
   * last label. Each label is moved up to its group's first row and merged vertically over the
   * group.
   */
  private static void mergeGroupLabelRows(Grid t) {
    int rows = t.rows();
    int cols = t.cols();
    if (rows < 4 || cols < 2) {
      return;
    }
    boolean[][] filled = new boolean[rows][cols];
    for (int i = 0; i < rows; i++) {
      for (int j = 0; j < cols; j++) {
        filled[i][j] = !t.cells.get(i).get(j).isEmpty();
      }
    }
    int bestK = -1;
    List<Integer> bestTriggers = null;
    int bestLastRow = -1;
    for (int k = 1; k < cols; k++) {
      List<Integer> triggers = new ArrayList<>();
      List<Integer> otherRows = new ArrayList<>();
      int records = 0;
      // Row 0 is skipped, so a header row never counts as a group label or a record.
      for (int i = 1; i < rows; i++) {
        boolean leadAny = false;
        boolean leadAll = true;
        boolean trailAny = false;
        boolean trailAll = true;
        for (int j = 0; j < k; j++) {
          leadAny |= filled[i][j];
          leadAll &= filled[i][j];
        }
        for (int j = k; j < cols; j++) {
          trailAny |= filled[i][j];
          trailAll &= filled[i][j];
        }
        if (leadAll && !trailAny) {
          triggers.add(i);
        } else if (!leadAny && trailAll) {
          records++;
        } else {
          otherRows.add(i);
        }
      }
      // Needs at least two labels and strictly more records than labels.
      if (triggers.size() < 2 || records == 0 || triggers.size() >= records) {
        continue;
      }
      int lastTrigger = triggers.get(triggers.size() - 1);
      boolean trailingOnly = true;
      for (int o : otherRows) {
        if (o <= lastTrigger) {
          trailingOnly = false;
          break;
        }
      }
      if (!trailingOnly) {
        continue;
      }
      // Rows other than labels and records may only follow the last label; the last group ends
      // right before the first of them.
      int lastRow = otherRows.isEmpty() ? rows - 1 : otherRows.get(0) - 1;
      // Ties keep the smaller k; only a split with more labels replaces the current best.
      if (bestK >= 0 && triggers.size() <= bestTriggers.size()) {
        continue;
      }
      bestK = k;
      bestTriggers = triggers;
      bestLastRow = lastRow;
    }
    if (bestK < 0) {
      return;
    }
    int k = bestK;
    List<Integer> triggers = bestTriggers;
    if (t.vMerge == null) {
      t.vMerge = new int[rows][cols];
    }
    int groupStart = 1;
    for (int gi = 0; gi < triggers.size(); gi++) {
      int tr = triggers.get(gi);
      // A group ends halfway between its label and the next label, rounding down. This assumes the
      // records of a group sit on both sides of its label, and the label moves up to the group's
      // first row.
      int groupEnd = gi + 1 < triggers.size() ? Math.floorDiv(tr + triggers.get(gi + 1), 2)
          : bestLastRow;
      // A group never ends above its own label row.
      if (groupEnd < tr) {
        groupEnd = tr;
      }
      if (tr != groupStart) {
        for (int j = 0; j < k; j++) {
          t.cells.get(groupStart).get(j).addAll(t.cells.get(tr).get(j));
          t.cells.get(tr).get(j).clear();
        }
      }
      for (int j = 0; j < k; j++) {
        t.vMerge[groupStart][j] = 1;
        for (int i = groupStart + 1; i <= groupEnd; i++) {
          t.vMerge[i][j] = 2;
        }
      }
      groupStart = groupEnd + 1;
    }
  }

  /**
   * Column boundaries from gutter bins: a bin crossed by at most {@code max(minTolerantRows,
   * 10% of the band's lines)} lines is part of a gutter; each interior gutter contributes its
   * centre as an edge. {@code minTolerantRows} is a retry escape hatch for bands a stray wide
   * cell would otherwise collapse.
   */
  private static double[] columnBoundaries(List<TextLine> lines, int start, int end,
      double bandLeft, double bandRight, int minTolerantRows) {
    int bandRows = end - start + 1;
    int nBins = GlyphGeometryGuard.histogramBins(bandLeft, bandRight, BIN_PT);
    // A negative bin count from the guard means no histogram is possible; the band then has no
    // inner column edges and buildBand rejects it.
    if (nBins < 0) {
      return new double[] { bandLeft, bandRight };
    }
    int[] rowsCovering = new int[nBins];
    boolean[] covered = new boolean[nBins];
    for (int i = start; i <= end; i++) {
      Arrays.fill(covered, false);
      // A single run spanning more than half the band (paragraph, banner, heading) does not
      // close gutters.
      if (lines.get(i).runs.size() == 1
          && lines.get(i).right - lines.get(i).left > 0.5 * (bandRight - bandLeft)) {
        continue;
      }
      for (PosRun r : lines.get(i).runs) {
        double ix0 = r.x;
        double ix1 = right(r);
        // Bin the text without its leading and trailing spaces, not the whole advance box.
        String t = r.text;
        if (t != null && !t.isEmpty()) {
          int len = t.length();
          int lead = 0;
          while (lead < len && t.charAt(lead) == ' ') {
            lead++;
          }
          if (lead >= len) {
            continue; // all spaces
          }
          int trail = 0;
          while (trail < len - lead && t.charAt(len - 1 - trail) == ' ') {
            trail++;
          }
          if (lead + trail > 0) {
            // For example, a 100 pt run of "  abc " (length 6, lead 2, trail 1) is binned from x +
            // 33.3 to x + 83.3.
            ix0 = r.x + r.width * lead / len;
            ix1 = r.x + r.width * (len - trail) / len;
          }
        }
        int b0 = clampBin((int) Math.floor((ix0 - bandLeft) / BIN_PT), nBins);
        // Both ends are clamped, so text reaching past the band still covers the outer bins and
        // never indexes out of the array.
        int b1 = clampBin((int) Math.floor((ix1 - bandLeft) / BIN_PT), nBins);
        for (int b = b0; b <= b1; b++) {
          covered[b] = true;
        }
      }
      for (int b = 0; b < nBins; b++) {
        if (covered[b]) {
          rowsCovering[b]++;
        }
      }
    }
    // For example, a 25-line band allows 2 crossing lines per bin; the retry's minTolerantRows of
    // 1 only matters below 20 lines.
    int maxCross = Math.max(minTolerantRows, (int) Math.floor(GUTTER_ROW_FRAC * bandRows));
    List<Double> edges = new ArrayList<>();
    edges.add(bandLeft);
    int b = 0;
    while (b < nBins) {
      if (rowsCovering[b] > maxCross) {
        b++;
        continue;
      }
      int b0 = b;
      while (b < nBins && rowsCovering[b] <= maxCross) {
        b++;
      }
      int b1 = b - 1;
      double width = (b1 - b0 + 1) * BIN_PT;
      // Gaps touching the band's left or right end are margins, not gutters, and yield no edge.
      boolean interior = b0 > 0 && b1 < nBins - 1;
      if (interior && width >= MIN_GUTTER_PT) {
        // The edge is placed at the gutter's centre: a gutter of bins 40 to 43 with BIN_PT 1 gives
        // bandLeft + 42.
        edges.add(bandLeft + ((b0 + b1 + 1) / 2.0) * BIN_PT);
      }
    }
    edges.add(bandRight);
    double[] r = new double[edges.size()];
    for (int i = 0; i < r.length; i++) {
      r[i] = edges.get(i);
    }
    return r;
  }

  private static int clampBin(int b, int nBins) {
    if (b < 0) {
      return 0;
    }
    return b >= nBins ? nBins - 1 : b;
  }

  // ---- acceptance checking ---------------------------------------------------------------

  /**
   * Renderability gate. Reject: degenerate shapes, section-number lists, running prose
   * (single-cell prose rows, rows chaining prose across columns, prose-heavy cells), grids
   * dominated by one repeated text, answer-blank fields, sparse grids and grids with too few
   * multi-cell rows.
   */
  private static boolean accept(Grid t) {
    int rows = t.rows();
    int cols = t.cols();
    if (cols < MIN_COLS || rows < MIN_ROWS) {
      return false;
    }
    // Every row a bare section number plus a title: a sequence of numbered paragraphs.
    if (isSectionNumberSequence(t)) {
      return false;
    }
    int nonEmpty = 0;
    int multiCol = 0;
    int blanks = 0;
    int filled = 0;
    int prose = 0;
    // A numeric, code or tick-mark column marks the grid as table-shaped, which exempts it
    // from some of the prose tests below.
    boolean numericTable = hasNumericColumn(t);
    boolean tableShapedEscape = numericTable || hasCodeColumn(t) || hasMarkColumn(t);
    int multiCellRows = 0;
    int proseChainRows = 0;
    Map<String, Integer> cellTextCounts = new HashMap<>();
    for (int i = 0; i < rows; i++) {
      int occ = 0;
      String sole = null;
      String leadTxt = null;
      StringBuilder rowText = new StringBuilder();
      for (int j = 0; j < cols; j++) {
        String txt = cellText(t.cells.get(i).get(j));
        if (txt.isEmpty()) {
          continue;
        }
        if (answerBlank(txt)) {
          blanks++;
          continue;
        }
        occ++;
        sole = txt;
        if (leadTxt == null) {
          leadTxt = txt;
        }
        filled++;
        if (isProse(txt)) {
          prose++;
        }
        rowText.append(txt).append(' ');
        cellTextCounts.merge(txt.trim(), 1, Integer::sum);
      }
      nonEmpty += occ;
      if (occ >= 2) {
        multiCol++;
        multiCellRows++;
        String joinedRow = rowText.toString().trim();
        boolean rowIsCompleteSentence = !joinedRow.isEmpty()
            && ".!?:".indexOf(joinedRow.charAt(joinedRow.length() - 1)) >= 0;
        boolean keyLooksLikeEnumerationMarker = leadTxt != null && containsDigit(leadTxt);
        // Rows of table-shaped grids and punctuated rows not led by a digit are exempt; all other
        // multi-cell rows are tested for prose.
        if (tableShapedEscape || rowIsCompleteSentence && !keyLooksLikeEnumerationMarker) {
          // Table-shaped grids, and punctuated rows not led by a number, are not counted.
        } else if (spannerReadsAsProse(joinedRow)) {
          proseChainRows++;
        }
      } else if (occ == 1 && cols >= 2 && !numericTable && spannerReadsAsProse(sole)) {
        // A single-cell row reading as prose.
        return false;
      }
    }
    // Paragraphs split across false columns: at least half the multi-cell rows chain prose.
    if (multiCellRows >= 2 && proseChainRows >= 2 && proseChainRows * 2 >= multiCellRows) {
      return false;
    }
    // One cell text filling half of all filled cells is repetition, not table data.
    if (filled >= 4) {
      int maxRepeat = 0;
      for (int cnt : cellTextCounts.values()) {
        maxRepeat = Math.max(maxRepeat, cnt);
      }
      // For example, with 10 filled cells one text found in 5 or more cells rejects the grid.
      if (2 * maxRepeat >= filled) {
        return false;
      }
    }
    // At least three blank marks that make up a fifth or more of all non-empty cells reject the
    // grid; blank cells are not counted as filled.
    if (blanks >= 3 && 5 * blanks >= filled + blanks) {
      return false; // answer-blank field, not a table
    }
    // For example, a 5x4 grid needs at least 7 occupied cells (35% of 20).
    if (nonEmpty < MIN_CELLS || nonEmpty < FILL_RATIO * rows * cols) {
      return false;
    }
    if (multiCol < ROW_CONSISTENCY * rows) {
      return false;
    }
    // filled == 0 cannot pass the checks above, since nonEmpty would be 0.
    return filled == 0 || prose <= PROSE_MAX_FRACTION * filled;
  }

  /** A column reading as CODE: at least 60% of at least two filled cells are short digit-led
   *  tokens without lower-case letters. */
  private static boolean hasCodeColumn(Grid t) {
    for (int c = 0; c < t.cols(); c++) {
      int filled = 0;
      int code = 0;
      for (int r = 0; r < t.rows(); r++) {
        String cell = cellText(t.cells.get(r).get(c)).trim();
        if (cell.isEmpty()) {
          continue;
        }
        filled++;
        if (looksLikeCode(cell)) {
          code++;
        }
      }
      if (filled >= 2 && code >= 0.6 * filled) {
        return true;
      }
    }
    return false;
  }

  /** Is this run a single checkbox / ballot-box glyph (U+2610..U+2612)? */
  private static boolean isCheckboxRun(PosRun r) {
    String t = r.text == null ? "" : r.text.trim();
    return !t.isEmpty() && t.codePointCount(0, t.length()) == 1
        && CHECKBOX_GLYPHS.contains(t.codePointAt(0));
  }

  /** A column reading as TICK MARKS: at least 60% of its filled cells start with a checkbox
   *  glyph (U+2610..U+2612). */
  private static boolean hasMarkColumn(Grid t) {
    for (int c = 0; c < t.cols(); c++) {
      int filled = 0;
      int marks = 0;
      for (int r = 0; r < t.rows(); r++) {
        String cell = cellText(t.cells.get(r).get(c)).trim();
        if (cell.isEmpty()) {
          continue;
        }
        filled++;
        // The cell is trimmed and non-empty, so it has a first code point.
        if (CHECKBOX_GLYPHS.contains(cell.codePointAt(0))) {
          marks++;
        }
      }
      if (filled >= 2 && marks >= 0.6 * filled) {
        return true;
      }
    }
    return false;
  }

  /** Ballot-box glyphs: U+2610 / U+2611 / U+2612. */
  private static final Set<Integer> CHECKBOX_GLYPHS = Set.of(0x2610, 0x2611, 0x2612);

  private static boolean looksLikeCode(String cell) {
    // Twelve characters at most, starting with a digit, with no lower-case letter anywhere.
    if (cell.isEmpty() || cell.length() > 12 || !Character.isDigit(cell.charAt(0))) {
      return false;
    }
    for (int i = 0; i < cell.length(); i++) {
      if (Character.isLowerCase(cell.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /** An answer line on a form: at least three underscores or dashes, otherwise only
   *  whitespace and dots. */
  private static boolean answerBlank(String txt) {
    int marks = 0;
    for (int i = 0; i < txt.length(); i++) {
      char c = txt.charAt(i);
      if (c == '_' || c == '-' || c == '\u2013' || c == '\u2014') {
        marks++;
      } else if (!Character.isWhitespace(c) && c != '.') {
        return false;
      }
    }
    return marks >= 3;
  }

  /**
   * True for a cell holding running prose, not a label or value: longer than
   * {@link #PROSE_LONG_LEN}, or carrying two stop-words, or one stop-word among at least four
   * words.
   */
  private static boolean isProse(String txt) {
    if (txt.length() > PROSE_LONG_LEN) {
      return true;
    }
    // Splits on anything that is not a letter, so digits and punctuation separate words and never
    // count as words.
    String[] toks = txt.toLowerCase().split("[^\\p{L}]+");
    int stop = 0;
    int words = 0;
    for (String tok : toks) {
      if (tok.isEmpty()) {
        continue;
      }
      words++;
      if (STOPWORDS.contains(tok)) {
        stop++;
      }
    }
    // For example, "Preis und Menge" has one stop-word among three words and is not prose; "list
    // of all items" has one among four and is.
    return stop >= 2 || (stop >= 1 && words >= 4);
  }

  /**
   * Prose-shape test for spanner and joined-row text: longer than {@link #PROSE_LONG_LEN} or
   * at least {@link #PROSE_WORD_COUNT} words.
   */
  private static boolean spannerReadsAsProse(String txt) {
    if (txt.length() > PROSE_LONG_LEN) {
      return true;
    }
    int words = 0;
    for (String tok : txt.toLowerCase().split("[^\\p{L}]+")) {
      if (!tok.isEmpty()) {
        words++;
      }
    }
    return words >= PROSE_WORD_COUNT;
  }

  private static boolean containsDigit(String txt) {
    for (int i = 0; i < txt.length(); i++) {
      if (Character.isDigit(txt.charAt(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * A grid whose EVERY row is one section number ("1."/"2.1") plus one other cell: a sequence
   * of numbered paragraphs, not a table.
   */
  private static boolean isSectionNumberSequence(Grid t) {
    for (int r = 0; r < t.rows(); r++) {
      int filled = 0;
      String first = null;
      for (int c = 0; c < t.cols(); c++) {
        String cell = cellText(t.cells.get(r).get(c)).trim();
        if (cell.isEmpty()) {
          continue;
        }
        filled++;
        if (first == null) {
          first = cell;
        }
      }
      if (filled != 2 || !isPureSectionNumber(first)) {
        return false;
      }
    }
    return true;
  }

  /** "1." / "2.1" / "2.1.1" -- a bare outline number of up to six segments of one or two
   *  digits. */
  private static boolean isPureSectionNumber(String cell) {
    if (cell == null || cell.isEmpty()) {
      return false;
    }
    int i = 0;
    int n = cell.length();
    int segments = 0;
    // Six segments at most; a seventh segment is left unread and fails the final length check.
    while (segments < 6) {
      int segStart = i;
      // Each segment is at most two digits, so "123" fails: i stops after "12" and i == n is
      // false.
      while (i < n && Character.isDigit(cell.charAt(i)) && i - segStart < 2) {
        i++;
      }
      if (i == segStart) {
        return segments > 0 && i == n;
      }
      segments++;
      if (i < n && cell.charAt(i) == '.') {
        i++;
        continue;
      }
      break;
    }
    return i == n;
  }

  /** One column carries numbers/amounts/dates in most of its filled cells: a data table. */
  private static boolean hasNumericColumn(Grid t) {
    for (int c = 0; c < t.cols(); c++) {
      int filled = 0;
      int numeric = 0;
      for (int r = 0; r < t.rows(); r++) {
        String cell = cellText(t.cells.get(r).get(c)).trim();
        if (cell.isEmpty()) {
          continue;
        }
        filled++;
        int digits = 0;
        for (int k = 0; k < cell.length(); k++) {
          char ch = cell.charAt(k);
          // Digits, separators, '%', '-' and spaces count toward the 60% share; a date such as
          // "22. Aug 2001" counts through the pattern.
          if (Character.isDigit(ch) || ch == '.' || ch == ',' || ch == '%'
              || ch == '-' || ch == ' ') {
            digits++;
          }
        }
        if (digits >= ROW_CONSISTENCY * cell.length() || DAY_MONTH_YEAR.matcher(cell).find()) {
          numeric++;
        }
      }
      if (filled >= 2 && numeric >= ROW_CONSISTENCY * filled) {
        return true;
      }
    }
    return false;
  }

  // ---- table assembly --------------------------------------------------------------------

  /** A date such as "22. Aug 2001", found anywhere in a cell; counts as numeric. */
  private static final Pattern DAY_MONTH_YEAR =
      Pattern.compile("\\d{1,2}\\.?\\s+\\p{L}{3,}\\.?\\s+\\d{4}");

  private static boolean cellAllBold(List<PosRun> runs) {
    if (runs == null || runs.isEmpty()) {
      return false;
    }
    boolean any = false;
    for (PosRun r : runs) {
      if (r.text != null && !r.text.isBlank()) {
        any = true;
        if (!r.bold) {
          return false;
        }
      }
    }
    return any;
  }

  /** A cell's text: runs grouped into lines by baseline, joined with spaces at visible gaps. */
  private static String cellText(List<PosRun> runs) {
    if (runs == null || runs.isEmpty()) {
      return "";
    }
    List<PosRun> rs = new ArrayList<>();
    for (PosRun r : runs) {
      if (r.text != null && !r.text.isEmpty()) {
        rs.add(r);
      }
    }
    if (rs.isEmpty()) {
      return "";
    }
    rs.sort(Comparator.<PosRun>comparingDouble(r -> r.y).thenComparingDouble(r -> r.x));
    List<List<PosRun>> ls = new ArrayList<>();
    double baseline = 0;
    double maxSize = 0;
    for (PosRun r : rs) {
      List<PosRun> last = ls.isEmpty() ? null : ls.get(ls.size() - 1);
      // Like clusterLines, but compared with the line's first baseline, not chained.
      if (last != null && Math.abs(r.y - baseline) <= 0.5 * Math.max(maxSize, r.fontSizePt)) {
        last.add(r);
        maxSize = Math.max(maxSize, r.fontSizePt);
      } else {
        List<PosRun> line = new ArrayList<>();
        line.add(r);
        ls.add(line);
        baseline = r.y;
        maxSize = r.fontSizePt;
      }
    }
    StringBuilder out = new StringBuilder();
    for (List<PosRun> line : ls) {
      line.sort(Comparator.comparingDouble(r -> r.x));
      StringBuilder sb = new StringBuilder();
      for (int k = 0; k < line.size(); k++) {
        if (k > 0) {
          double gap = line.get(k).x - right(line.get(k - 1));
          double sz = Math.min(line.get(k).fontSizePt, line.get(k - 1).fontSizePt);
          // A space goes in only where the gap exceeds 20% of the smaller font size, so runs split
          // inside a word rejoin without a space.
          if (gap > 0.2 * sz) {
            sb.append(' ');
          }
        }
        sb.append(line.get(k).text);
      }
      if (out.length() > 0) {
        out.append(' ');
      }
      out.append(sb);
    }
    return out.toString();
  }

  private static int countAssigned(Grid t) {
    int n = 0;
    for (List<List<PosRun>> row : t.cells) {
      for (List<PosRun> cell : row) {
        n += cell.size();
      }
    }
    return n;
  }

  /** Does the line put a date or a digit-heavy text into some column? */
  private static boolean rowHasNumericCell(TextLine line, double[] colEdges) {
    for (String c : cellTexts(line, colEdges)) {
      if (c == null || c.length() < 2) {
        continue;
      }
      if (DAY_MONTH_YEAR.matcher(c).find()) {
        return true;
      }
      int digits = 0;
      for (int k = 0; k < c.length(); k++) {
        if (Character.isDigit(c.charAt(k))) {
          digits++;
        }
      }
      // For example, "12 kg" has 2 digits of 5 characters (40%) and counts; "Rm 12a" has 2 of 6
      // and does not.
      if (digits >= 2 && digits >= 0.4 * c.length()) {
        return true;
      }
    }
    return false;
  }

  /** A value cell reads as a number, price, quantity or date: at least two digits making up
   *  at least 40% of the text. */
  private static boolean numericCell(String txt) {
    if (txt == null || txt.length() < 2) {
      return false;
    }
    int digits = 0;
    for (int k = 0; k < txt.length(); k++) {
      if (Character.isDigit(txt.charAt(k))) {
        digits++;
      }
    }
    return digits >= 2 && digits >= 0.4 * txt.length();
  }

  private static boolean rowAllShortCells(TextLine line, double[] colEdges) {
    boolean any = false;
    for (String c : cellTexts(line, colEdges)) {
      if (c != null) {
        any = true;
        if (c.length() > 50) {
          return false;
        }
      }
    }
    return any;
  }

  private static boolean rowHasLongCell(TextLine line, double[] colEdges) {
    for (String c : cellTexts(line, colEdges)) {
      if (c != null && c.length() >= 30) {
        return true;
      }
    }
    return false;
  }

  /** The line's text per column (by run centre); null for empty columns. */
  private static String[] cellTexts(TextLine line, double[] colEdges) {
    String[] cells = new String[colEdges.length - 1];
    for (PosRun r : line.runs) {
      if (r.text == null || r.text.isBlank()) {
        continue;
      }
      int c = band(colEdges, r.x + r.width / 2);
      if (c >= 0 && c < cells.length) {
        cells[c] = cells[c] == null ? r.text.trim() : cells[c] + " " + r.text.trim();
      }
    }
    return cells;
  }

  /**
   * The first of the band's first sixteen lines (stopping two lines before its end) that fills
   * at least {@code max(3, 55%)} of the columns with short labels, or is a wide run of such
   * labels; -1 if none.
   */
  private static int firstUniformHeaderRow(List<TextLine> lines, int start, int end, double[] colEdges) {
    int cols = colEdges.length - 1;
    int need = Math.max(3, (int) Math.ceil(0.55 * cols));
    // Stops two lines before the end, so a header found here always has at least two data lines
    // below it.
    for (int i = start; i <= Math.min(end - 2, start + 15); i++) {
      TextLine line = lines.get(i);
      String[] cells = cellTexts(line, colEdges);
      int occ = 0;
      boolean shortLabels = true;
      for (String c : cells) {
        if (c != null) {
          occ++;
          // Colon-ended cells read as form labels, not column headers.
          if (c.length() > 20 || c.endsWith(":")) {
            shortLabels = false;
            break;
          }
        }
      }
      if (shortLabels && occ >= need || isBenignWideRun(line, colEdges, need)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * A single run at least half the grid wide that is either leader characters only or at
   * least {@code minTokens} header-like tokens separated by wide spaces.
   */
  private static boolean isBenignWideRun(TextLine line, double[] colEdges, int minTokens) {
    if (line.runs.size() != 1) {
      return false;
    }
    PosRun r = line.runs.get(0);
    if (r.text == null) {
      return false;
    }
    double bandWidth = colEdges[colEdges.length - 1] - colEdges[0];
    if (!(bandWidth > 0) || line.right - line.left < 0.5 * bandWidth) {
      return false;
    }
    if (isAllLeaderChars(r.text.trim())) {
      return true;
    }
    String[] tokens = headerLikeTokens(r.text);
    return tokens != null && tokens.length >= minTokens;
  }

  /** The text split at runs of two or more whitespace characters, when it gives at least two
   *  short (<= 20 chars) tokens not ending with ':'; otherwise null. */
  private static String[] headerLikeTokens(String text) {
    if (text == null) {
      return null;
    }
    String trimmed = text.trim();
    if (trimmed.isEmpty() || isAllLeaderChars(trimmed)) {
      return null;
    }
    // Single spaces stay inside tokens, so multi-word headers survive; only gaps of two or more
    // whitespace characters separate columns.
    String[] tokens = trimmed.split("\\s{2,}");
    if (tokens.length < 2) {
      return null;
    }
    for (String t : tokens) {
      if (t.isBlank() || t.length() > 20 || t.endsWith(":")) {
        return null;
      }
    }
    return tokens;
  }

  private static boolean isAllLeaderChars(String s) {
    if (s.isEmpty()) {
      return false;
    }
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (!Character.isWhitespace(c) && c != '.' && c != '\u00b7' && c != '-' && c != '_' && c != '='
          && c != '~') {
        return false;
      }
    }
    return true;
  }

  /** A row that fills too few columns for a header, or holds a long or colon-ended cell. */
  private static boolean proseLikeRow(TextLine line, double[] colEdges) {
    int cols = colEdges.length - 1;
    String[] cells = cellTexts(line, colEdges);
    int occ = 0;
    boolean longOrColon = false;
    for (String c : cells) {
      if (c != null) {
        occ++;
        if (c.length() > 20 || c.endsWith(":")) {
          longOrColon = true;
        }
      }
    }
    return occ < Math.max(3, (int) Math.ceil(0.55 * cols)) || longOrColon;
  }

  /** Number of columns holding the centre of a non-blank run of the line. */
  private static int centreCols(TextLine line, double[] colEdges) {
    boolean[] seen = new boolean[colEdges.length - 1];
    int n = 0;
    for (PosRun r : line.runs) {
      if (r.text == null || r.text.isBlank()) {
        continue;
      }
      int c = band(colEdges, r.x + r.width / 2);
      if (c >= 0 && c < seen.length && !seen[c]) {
        seen[c] = true;
        n++;
      }
    }
    return n;
  }

  /** Number of columns touched by the extent of any run of the line. */
  private static int populatedCols(TextLine line, double[] colEdges) {
    boolean[] seen = new boolean[colEdges.length - 1];
    int n = 0;
    for (PosRun r : line.runs) {
      int a = edgeIndex(colEdges, r.x);
      if (a < 0) {
        continue;
      }
      // The right end is pulled in 3 pt so a run that just touches the next column does not count
      // as filling it.
      int b = edgeIndex(colEdges, right(r) - 3.0);
      if (b < a) {
        b = a;
      }
      for (int c = a; c <= b && c < seen.length; c++) {
        if (!seen[c]) {
          seen[c] = true;
          n++;
        }
      }
    }
    return n;
  }

  /**
   * Splits row 0 into a header row and a data row when its runs sit on baselines at least
   * 0.9 font sizes apart and both halves fill at least two columns. With
   * {@code keepCaptionRow0}, a header in clearly smaller type than the data stays merged.
   */
  private static void splitVacuumedHeaderRow(Grid t, boolean keepCaptionRow0) {
    // Skipped once group labels have been merged, because adding a row would shift the vMerge
    // rows.
    if (t.rows() < 2 || t.vMerge != null) {
      return;
    }
    List<List<PosRun>> row0 = t.cells.get(0);
    double minY = Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    double fs = 0;
    for (List<PosRun> cell : row0) {
      for (PosRun r : cell) {
        minY = Math.min(minY, r.y);
        maxY = Math.max(maxY, r.y);
        fs = Math.max(fs, r.fontSizePt);
      }
    }
    // Row 0 holds two lines only when its baselines are at least 0.9 font sizes apart.
    if (fs <= 0 || maxY - minY < 0.9 * fs) {
      return;
    }
    double mid = (minY + maxY) / 2;
    List<List<PosRun>> hdr = new ArrayList<>();
    List<List<PosRun>> data = new ArrayList<>();
    int hdrCols = 0;
    int dataCols = 0;
    for (List<PosRun> cell : row0) {
      List<PosRun> h = new ArrayList<>();
      List<PosRun> d = new ArrayList<>();
      for (PosRun r : cell) {
        (r.y < mid ? h : d).add(r);
      }
      hdrCols += h.isEmpty() ? 0 : 1;
      dataCols += d.isEmpty() ? 0 : 1;
      hdr.add(h);
      data.add(d);
    }
    if (hdrCols < 2 || dataCols < 2) {
      return;
    }
    double hdrFs = 0;
    double dataFs = 0;
    for (List<PosRun> h : hdr) {
      for (PosRun r : h) {
        hdrFs = Math.max(hdrFs, r.fontSizePt);
      }
    }
    for (List<PosRun> d : data) {
      for (PosRun r : d) {
        dataFs = Math.max(dataFs, r.fontSizePt);
      }
    }
    // With keepCaptionRow0, type at 80% or less of the data's size marks a caption to keep with
    // its values.
    if (keepCaptionRow0 && hdrFs > 0 && dataFs > 0 && hdrFs <= 0.8 * dataFs) {
      return;
    }
    t.cells.set(0, data);
    t.cells.add(0, hdr);
    double[] re = new double[t.rowEdges.length + 1];
    // Row 0 gains one edge at the midpoint between the two baselines; the top may move up to cover
    // the header's ascenders.
    re[0] = Math.min(t.rowEdges[0], minY - 0.9 * fs);
    re[1] = mid;
    System.arraycopy(t.rowEdges, 1, re, 2, t.rowEdges.length - 1);
    t.rowEdges = re;
    // vMerge is always null here, so only colSpan needs a new all-1 header row.
    if (t.colSpan != null) {
      int[][] cs = new int[t.colSpan.length + 1][];
      cs[0] = new int[t.colSpan[0].length];
      Arrays.fill(cs[0], 1);
      System.arraycopy(t.colSpan, 0, cs, 1, t.colSpan.length);
      t.colSpan = cs;
    }
  }

  /** Row whose half-open band holds {@code v}, falling back to the slack of {@link #band}. */
  private static int rowBand(double[] edges, double v) {
    for (int i = 0; i < edges.length - 1; i++) {
      if (v >= edges[i] && v < edges[i + 1]) {
        return i;
      }
    }
    // Values outside every half-open band fall back to band(), which adds SPAN_EPS of slack on
    // both sides.
    return band(edges, v);
  }

  /**
   * Is {@code cont} a wrapped continuation of one cell of {@code owner}: close below it, without
   * amounts, every run under the same owner run, and that owner line carrying an amount to the
   * right of it?
   */
  private static boolean isWrapContinuationLine(TextLine cont, TextLine owner) {
    if (cont.runs.isEmpty() || owner.runs.isEmpty()) {
      return false;
    }
    double gap = cont.baseline - owner.baseline;
    if (gap <= 0 || gap > 1.8 * Math.max(owner.maxSize, 1.0)) {
      return false;
    }
    for (PosRun r : cont.runs) {
      if (isAmountRun(r)) {
        return false;
      }
    }
    PosRun host = null;
    for (PosRun r : cont.runs) {
      PosRun h = null;
      for (PosRun o : owner.runs) {
        // A continuation run must start no more than 6 pt left of an owner run and end within that
        // run's width (at least 40 pt) plus 24 pt; all continuation runs need the same owner run.
        if (r.x >= o.x - 6.0 && r.x + r.width <= o.x + Math.max(o.width, 40.0) + 24.0) {
          h = o;
          break;
        }
      }
      if (h == null || host != null && h != host) {
        return false;
      }
      host = h;
    }
    if (host == null) {
      return false;
    }
    for (PosRun o : owner.runs) {
      // The owner line needs an amount starting more than 12 pt right of the host run, so the
      // wrapped text belongs to a label cell with a value beside it.
      if (o.x > host.x + host.width + 12.0 && isAmountRun(o)) {
        return true;
      }
    }
    return false;
  }

  /** A run of digits with only separators, spaces, '-', '%', '\u20ac' or '$'. */
  private static boolean isAmountRun(PosRun r) {
    if (r == null || r.text == null) {
      return false;
    }
    String t = r.text.trim();
    boolean digit = false;
    for (int k = 0; k < t.length(); k++) {
      char c = t.charAt(k);
      if (Character.isDigit(c)) {
        digit = true;
      } else if (c != '.' && c != ',' && c != ' ' && c != '-' && c != '%' && c != '\u20ac' && c != '$') {
        return false;
      }
    }
    return digit;
  }

  /** At most one run of the line contains letters. */
  private static boolean rowNumericDominant(TextLine l) {
    int wordyRuns = 0;
    for (PosRun r : l.runs) {
      String t = r.text == null ? "" : r.text.trim();
      for (int k = 0; k < t.length(); k++) {
        if (Character.isLetter(t.charAt(k))) {
          wordyRuns++;
          break;
        }
      }
    }
    return wordyRuns <= 1;
  }

  private static int band(double[] edges, double v) {
    for (int i = 0; i < edges.length - 1; i++) {
      // The slack makes neighbouring bands overlap by 2 * SPAN_EPS; a value in the overlap goes to
      // the lower index, since the first match wins.
      if (v >= edges[i] - SPAN_EPS && v < edges[i + 1] + SPAN_EPS) {
        return i;
      }
    }
    return -1;
  }

  /** Column whose half-open edge band contains point {@code p}, or -1 when outside the grid. */
  private static int edgeIndex(double[] edges, double p) {
    if (p < edges[0] || p > edges[edges.length - 1]) {
      return -1;
    }
    for (int i = 0; i < edges.length - 1; i++) {
      if (p >= edges[i] && p < edges[i + 1]) {
        return i;
      }
    }
    // Reached only for p exactly on the right edge, which the half-open test leaves out.
    return edges.length - 2; // p == right edge
  }

  /**
   * A grid whose rows are mostly list items: rows led by a list marker, or single-cell rows
   * next to such a row, make up at least half the rows.
   */
  private static boolean looksLikeList(Grid g) {
    int nRows = g.rows();
    boolean[] isMarkerRow = new boolean[nRows];
    boolean[] isSpannerRow = new boolean[nRows];
    for (int r = 0; r < nRows; r++) {
      List<List<PosRun>> row = g.cells.get(r);
      int nonBlank = 0;
      String leadText = null;
      for (List<PosRun> cell : row) {
        String t = cellText(cell);
        if (t.isBlank()) {
          continue;
        }
        nonBlank++;
        if (leadText == null) {
          leadText = t;
        }
      }
      isSpannerRow[r] = nonBlank == 1;
      isMarkerRow[r] = leadText != null
          && LayoutReconstructor.listMarkerLen(leadText) > 0;
    }
    int markerRows = 0;
    for (int r = 0; r < nRows; r++) {
      // A single-cell row counts toward a list only next to a marker row, as a continuation of an
      // item.
      boolean nextToMarker = r > 0 && isMarkerRow[r - 1] || r + 1 < nRows && isMarkerRow[r + 1];
      if (isMarkerRow[r] || isSpannerRow[r] && nextToMarker) {
        markerRows++;
      }
    }
    return 2 * markerRows >= nRows;
  }

  /**
   * A grid where at least half the rows read as unsplit table-of-contents lines is a listing,
   * not a table.
   */
  private static boolean looksLikeTocLeaders(Grid g) {
    int nRows = g.rows();
    int hits = 0;
    for (int r = 0; r < nRows; r++) {
      StringBuilder sb = new StringBuilder();
      for (List<PosRun> cell : g.cells.get(r)) {
        sb.append(cellText(cell));
      }
      if (LayoutReconstructor.looksLikeUnsplitTocLine(sb.toString())) {
        hits++;
      }
    }
    return 2 * hits >= nRows;
  }

  /** A header-like row: mostly short, label-shaped cells, no numbers. */
  private static boolean looksLikeHeaderRow(Grid g, int row) {
    int cols = g.cols();
    int need = Math.max(1, (int) Math.ceil(0.55 * cols));
    int occ = 0;
    for (int c = 0; c < cols; c++) {
      String txt = cellText(g.cells.get(row).get(c)).trim();
      if (txt.isEmpty()) {
        continue;
      }
      occ++;
      if (txt.length() > 20 || txt.endsWith(":") || numericCell(txt)) {
        return false;
      }
    }
    return occ >= need;
  }

  /**
   * Per-column alignment: a column whose populated body cells are at least half number-shaped
   * is right-aligned. The header rows are excluded.
   */
  private static List<Table.Align> computeColAlign(Grid g, int headerRowCount) {
    int cols = g.cols();
    int rows = g.rows();
    List<Table.Align> out = new ArrayList<>(cols);
    for (int c = 0; c < cols; c++) {
      int nonEmpty = 0;
      int numeric = 0;
      for (int r = headerRowCount; r < rows; r++) {
        String txt = cellText(g.cells.get(r).get(c)).trim();
        if (txt.isEmpty()) {
          continue;
        }
        nonEmpty++;
        if (numericCell(txt)) {
          numeric++;
        }
      }
      out.add(nonEmpty > 0 && numeric * 2 >= nonEmpty
          ? Table.Align.RIGHT : Table.Align.LEFT);
    }
    return out;
  }

  private static Table toTable(Grid g, boolean bodyIsMonospace) {
    int rows = g.rows();
    int cols = g.cols();
    if (rows <= 0 || cols <= 0) {
      return null;
    }
    Table.Cell[][] grid = new Table.Cell[rows][cols];
    for (int r = 0; r < rows; r++) {
      for (int c = 0; c < cols; c++) {
        int span = g.colSpan == null ? 1 : g.colSpan[r][c];
        if (span <= 0) {
          // Cells covered by a span are left null here and filled in below, once every owner cell
          // exists.
          continue; // span continuation: materialised below
        }
        Table.Cell cell = new Table.Cell();
        cell.runs.addAll(LayoutReconstructor.buildRuns(g.cells.get(r).get(c), bodyIsMonospace));
        cell.colSpan = span;
        grid[r][c] = cell;
      }
    }
    // Materialise span-0 continuations so every row has `cols` entries.
    for (int r = 0; r < rows; r++) {
      Table.Cell owner = null;
      for (int c = 0; c < cols; c++) {
        int span = g.colSpan == null ? 1 : g.colSpan[r][c];
        if (span > 0) {
          owner = grid[r][c];
        } else {
          Table.Cell cont = new Table.Cell();
          if (owner != null) {
            // A continuation carries its owner's runs along with mergeContinuation; a covered cell
            // with no owner to its left gets no runs.
            cont.runs.addAll(owner.runs);
          }
          cont.mergeContinuation = true;
          grid[r][c] = cont;
        }
      }
    }
    if (g.vMerge != null) {
      for (int c = 0; c < cols; c++) {
        int r = 0;
        while (r < rows) {
          // Column-span continuations never start a row merge.
          if (g.vMerge[r][c] != 1 || (g.colSpan != null && g.colSpan[r][c] <= 0)) {
            r++;
            continue;
          }
          int end = r;
          while (end + 1 < rows && g.vMerge[end + 1][c] == 2) {
            end++;
          }
          if (end > r) {
            Table.Cell owner = grid[r][c];
            owner.rowSpan = end - r + 1;
            for (int i = r + 1; i <= end; i++) {
              Table.Cell cont = new Table.Cell();
              cont.runs.addAll(owner.runs);
              cont.mergeContinuation = true;
              grid[i][c] = cont;
            }
          }
          r = end + 1;
        }
      }
    }
    Table t = new Table();
    for (int r = 0; r < rows; r++) {
      List<Table.Cell> row = new ArrayList<>(cols);
      for (int c = 0; c < cols; c++) {
        row.add(grid[r][c]);
      }
      t.rows.add(row);
    }
    // Only row 0 is tested, so a header is at most one row.
    t.headerRowCount = looksLikeHeaderRow(g, 0) ? 1 : 0;
    t.colAlign = computeColAlign(g, t.headerRowCount);
    t.x0 = g.colEdges[0];
    t.x1 = g.colEdges[cols];
    t.y0 = g.rowEdges[0];
    t.y1 = g.rowEdges[rows];
    t.sourceTopYPt = t.y0;
    return t;
  }
}
