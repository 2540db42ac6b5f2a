/*
 * Finds tables laid out with white space instead of ruling lines, working from one page's
 * positioned text runs, optional fill rectangles and ruling segments. detectBands first rewrites
 * monospaced single-run lines into per-column runs in the caller's list. It then clusters runs
 * into baseline lines and folds continuation and stacked label lines into their row lines. Next it
 * grows bands of consecutive multi-run lines, turns each into a grid with buildBand (column
 * gutters from an x-coverage histogram, row edges from baselines or drawn rules) and checks it
 * with accept, trying several rebuilds, trims and splits before rejoining neighbouring bands.
 * detect keeps one table and vetoes list-like ones, while detectCaptionRowPairs reports isolated
 * two-row grids; these three entry points log and swallow any exception.
 */
package org.brarilio.tools.commons.pdf2docx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.brarilio.tools.commons.misc.GlyphGeometryGuard;

/**
 * Stateless helper made only of static methods; the private constructor keeps it from being
 * instantiated.
 */
final class UnruledTableDetector {

    private static final Logger LOG = Logger.getLogger(UnruledTableDetector.class.getName());

    /**
     * Band growth limits: one interrupting line is tolerated between candidate rows, a vertical
     * gap over 2.5 median line pitches closes a band, and a table needs three rows.
     */
    private static final int MAX_INTERRUPT = 1;
    private static final double ROW_GAP_FACTOR = 2.5;
    private static final int MIN_ROWS = 3;

    /**
     * Subheader lines that may interrupt a band: at most two of them, aligned with the band's left
     * edge within 4pt, the resuming data row's right edge within 10pt of the band's, and each
     * label no wider than 70% of the band.
     */
    private static final int SUBHEADER_MAX_LINES = 2;
    private static final double SUBHEADER_LEFT_TOL_PT = 4.0;
    private static final double SUBHEADER_RIGHT_TOL_PT = 10.0;
    private static final double SUBHEADER_MAX_WIDTH_FRAC = 0.7;

    /**
     * Trailing-prose chopping is only attempted for tables of at most five columns.
     */
    private static final int CHOP_TAIL_MAX_COLS = 5;

    /**
     * Centred section heading test: a run no wider than half the table, centred within 8% of the
     * table width, and at least 1.2 times the median font size unless bold all caps.
     */
    private static final double SECTIONHEAD_MAX_WIDTH_FRAC = 0.5;
    private static final double SECTIONHEAD_CENTER_TOL_FRAC = 0.08;
    private static final double SECTIONHEAD_SIZE_JUMP_FRAC = 1.2;

    /**
     * A header label row needs three or more all-caps cells of at most 20 characters.
     */
    private static final int HEADER_LABEL_MAX_LEN = 20;
    private static final int HEADER_LABEL_MIN_CELLS = 3;

    /**
     * Column histogram: 1pt bins, gutters at least 1pt wide, and a gutter may be crossed by up to
     * 10% of the band's lines.
     */
    private static final double BIN_PT = 1.0;
    private static final double MIN_GUTTER_PT = 1.0;
    private static final double GUTTER_ROW_FRAC = 0.10;
    private static final double SPAN_EPS = 3.0;

    /**
     * An empty stretch counts as contamination, or as a column regime change, once it reaches
     * max(8 rows, 30% of rows).
     */
    private static final int CONTAM_EMPTY_RUN_MIN_ROWS = 8;
    private static final double CONTAM_EMPTY_RUN_MIN_FRAC = 0.30;

    /**
     * MIN_COLS and MIN_CELLS are floors for accept; FILL_RATIO is the required filled share of the
     * grid, ROW_CONSISTENCY the required share of rows with two or more cells, PROSE_MAX_FRACTION
     * the tolerated share of prose cells; PROSE_LONG_LEN and PROSE_WORD_COUNT set the length and
     * word count at which text reads as prose.
     */
    private static final int MIN_COLS = 2;
    private static final double FILL_RATIO = 0.35;
    private static final int MIN_CELLS = 4;
    private static final double ROW_CONSISTENCY = 0.6;
    private static final double PROSE_MAX_FRACTION = 0.5;
    private static final int PROSE_LONG_LEN = 60;
    private static final int PROSE_WORD_COUNT = 6;
    /**
     * German and English function words; isProse counts them to tell sentences from short labels.
     */
    private static final Set<String> STOPWORDS = Set.of(
            "der", "die", "das", "den", "dem", "des", "ein", "eine", "einer", "einem", "einen",
            "und", "oder", "aber", "ist", "sind", "war", "wird", "werden", "hat", "haben",
            "für", "mit", "von", "vom", "auf", "aus", "bei", "im", "in", "zu", "zur", "zum",
            "auch", "nicht", "sich", "als", "wie", "dass", "sie",
            "the", "and", "of", "to", "a", "an", "is", "are", "was", "for", "with", "on", "at",
            "by", "from", "this", "that", "as", "or", "be", "it");
    /**
     * Slack in points used by band() and by the outer bounds check during cell assignment.
     */
    private static final double TOL = 3.0;

    /**
     * A cluster of runs sharing a baseline. baseline is the first run's y and chainY the last
     * joined run's y, so clustering can follow slightly drifting text. contentTop and
     * contentBottom stay zero until folding stretches the line over stacked lines, which is why
     * readers test them with > 0 before falling back to baseline. foldedLines counts how many
     * source lines were merged in.
     */
    private static final class TextLine {
        double baseline;
        double maxSize;
        final List<PosRun> runs = new ArrayList<>();
        double left, right;
        double chainY, contentBottom, contentTop;
        int foldedLines;

        /**
         * Only lines of two or more runs can be table rows; single-run lines join a band only as
         * wraps, subheaders or tolerated interruptions.
         */
        boolean candidate() {
            return runs.size() >= 2;
        }
    }

    /**
     * Monospace column splitting: four or more lines, gutters of two or more space characters, at
     * least two gutters, and tolerances for left edge, font size, line pitch and character pitch.
     */
    private static final int MONO_MIN_ROWS = 4;
    private static final int MONO_MIN_GUTTER_CHARS = 2;
    private static final int MONO_MIN_GUTTERS = 2;
    private static final double MONO_LEFT_TOL_PT = 1.5;
    private static final double MONO_FONT_TOL_PT = 0.15;
    private static final double MONO_ROW_GAP_FACTOR = 2.0;
    private static final double MONO_PITCH_TOL = 0.18;

    private UnruledTableDetector() {
    }

    /**
     * Convenience overloads: no wrap tolerance and no confirmed geometric grid.
     */
    static List<Table> detectBands(List<PosRun> runs, List<double[]> fills, List<double[]> rules,
                                   double pageWidthPt, double pageHeightPt) {
        return detectBands(runs, fills, rules, pageWidthPt, pageHeightPt, false);
    }

    static List<Table> detectBands(List<PosRun> runs, List<double[]> fills, List<double[]> rules,
                                   double pageWidthPt, double pageHeightPt, boolean wrapTolerant) {
        return detectBands(runs, fills, rules, pageWidthPt, pageHeightPt, wrapTolerant, false);
    }

    /**
     * Returns the accepted tables in scan order. wrapTolerant lets short single-run wrap lines
     * stay inside a band, and geometricGridConfirmed only lifts accept's word-per-cell prose
     * rejection.
     */
    static List<Table> detectBands(List<PosRun> runs, List<double[]> fills, List<double[]> rules,
                                   double pageWidthPt, double pageHeightPt, boolean wrapTolerant,
                                   boolean geometricGridConfirmed) {
        // Any exception during detection is logged at FINE and yields an empty list.
        try {
            if (runs == null || runs.isEmpty()) {
                return new ArrayList<>();
            }

            // Must run before clusterLines: it replaces monospace grid runs inside the caller's
            // list, so the lines below, the usable count and cell assignment all see the split
            // column runs.
            splitMonospaceGridRuns(runs);

            List<TextLine> lines = clusterLines(runs);
            if (lines.isEmpty()) {
                return new ArrayList<>();
            }
            // Median baseline pitch of the page, used as the unit for the vertical gap thresholds
            // throughout.
            final double medianLH = medianLineHeight(lines);
            // Usable runs on the page; zero means nothing could be placed, and otherwise it is the
            // denominator of coverageFrac at the end.
            int total = countUsable(runs);
            if (total == 0) {
                return new ArrayList<>();
            }

            // Both folding passes remove lines from the list, so they run before the scan; every
            // later index into lines refers to the folded list.
            foldInnerColumnContinuations(lines, medianLH, rules);
            foldCentredRowStacks(lines, medianLH);

            Table best = null;
            int bestInside = 0;
            List<Integer> acceptedStarts = new ArrayList<>();
            List<Integer> acceptedEnds = new ArrayList<>();
            List<Table> acceptedTables = new ArrayList<>();

            // Each pass grows one band from a candidate line: start..end spans the candidate
            // lines, and j ends on the line that stopped the band.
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
                Set<Integer> wraps = new HashSet<>();
                int consecWraps = 0;
                while (j < lines.size()) {
                    TextLine above = lines.get(j - 1);
                    // Gap from the bottom of the line above to the top of this one; folded lines
                    // carry contentTop and contentBottom, so a row stretched over several physical
                    // lines is measured from its real extent rather than from its baseline.
                    double gap = (lines.get(j).contentTop > 0 ? lines.get(j).contentTop : lines.get(j).baseline)
                            - (above.contentBottom > 0 ? above.contentBottom : above.baseline);
                    // Prints per-line diagnostics to stderr when the UNRDBG2 environment variable
                    // is set.
                    if (System.getenv("UNRDBG2") != null) System.err.printf(java.util.Locale.ROOT,
                            "UNRDBG2 j=%d y=%.0f gap=%.1f medianLH=%.1f cand=%b wrapC=%b div=%b intr=%d txt=%.40s%n",
                            j, lines.get(j).baseline, gap, medianLH, lines.get(j).candidate(),
                            isWrapContinuation(lines, j, end, medianLH), isDividerLine(lines.get(j), medianLH),
                            interrupts, lineText(lines.get(j)));
                    // A gap over 2.5 median pitches closes the band; at a 12pt pitch, 30pt of
                    // white space ends it.
                    if (gap > ROW_GAP_FACTOR * medianLH) break;
                    // A candidate line extends the band and clears both counters, so up to three
                    // wraps or one interruption may sit between any two candidate lines.
                    if (lines.get(j).candidate()) {
                        end = j;
                        interrupts = 0;
                        consecWraps = 0;
                    } else if (wrapTolerant && consecWraps < 3
                            && isWrapContinuation(lines, j, end, medianLH)) {
                        wraps.add(j);
                        consecWraps++;
                    } else {
                        // A wide dash or underscore rule ends the band outright. A first
                        // interruption is tolerated; from the second consecutive one on, the band
                        // continues only when subheaderResumes sees short label lines followed by
                        // a matching data line, and since interrupts is not reset there, each
                        // further non-candidate line repeats that test.
                        if (isDividerLine(lines.get(j), medianLH)) break;
                        if (++interrupts > MAX_INTERRUPT) {
                            if (!subheaderResumes(lines, start, end, j, medianLH)) break;
                            consecWraps = 0;
                        } else {
                            consecWraps = 0;
                        }
                    }
                    j++;
                }
                // Wrap lines found after the last candidate line are not part of the band, so they
                // leave the exclusion set.
                final int bandEnd = end;
                wraps.removeIf(w -> w > bandEnd);

                // Rows counted without wraps must reach MIN_ROWS; start 10 and end 13 with one
                // wrap give 4 - 1 = 3, which qualifies.
                if (end - start + 1 - wraps.size() >= MIN_ROWS) {
                    // Build the band, then try in turn a prose-free rebuild, a wrap-merge rebuild
                    // and a gutter-tolerant rebuild; each retry runs only while the current result
                    // is missing or rejected, and a retry that returns null leaves the previous
                    // attempt in place.
                    Table t = wraps.isEmpty()
                            ? buildBand(lines, start, end, medianLH, runs, fills, rules)
                            : buildBandExcluding(lines, start, end, medianLH, runs, fills, rules, wraps);
                    if (t == null || !accept(t, geometricGridConfirmed)) {
                        Table t2 = buildProseFreeRetry(lines, start, end, medianLH, runs, fills, rules);
                        if (t2 != null) t = t2;
                    }
                    if (t == null || !accept(t, geometricGridConfirmed)) {
                        Table t3 = buildWrapMergeRetry(lines, start, end, medianLH, runs, fills, rules);
                        if (t3 != null) t = t3;
                    }
                    if (t == null || !accept(t, geometricGridConfirmed)) {
                        Table t4 = buildGutterOutlierRetry(lines, start, end, medianLH, runs, fills, rules);
                        if (t4 != null) t = t4;
                    }
                    if (System.getenv("UNRDBG") != null) System.err.printf(java.util.Locale.ROOT,
                            "UNRDBG band y%.0f-%.0f lines=%d t=%s acc=%s start=%d end=%d j=%d wraps=%s%n",
                            lines.get(start).baseline, lines.get(end).baseline, end - start + 1,
                            t == null ? "null" : t.rows() + "x" + t.cols(), t != null && accept(t, geometricGridConfirmed), start, end, j, wraps);
                    // Post-processing of an accepted band: trim trailing prose, try splitting it
                    // in two, otherwise drop a contaminated first column. acceptedStarts and
                    // acceptedEnds record the page line range each kept table covers, which the
                    // rejoin pass below relies on.
                    if (t != null && accept(t, geometricGridConfirmed)) {
                        int acceptEnd = end;
                        int choppedAt = -1;
                        // Only narrow tables look for a line that reads as running prose; the
                        // first such line marks where the table is chopped.
                        if (t.cols() <= CHOP_TAIL_MAX_COLS) {
                            for (int k = start; k <= end; k++) {
                                if (looksLikeChoppedProseRow(lines.get(k))) {
                                    choppedAt = k;
                                    break;
                                }
                            }
                        }
                        if (System.getenv("CHOPDBG") != null) {
                            System.err.printf(java.util.Locale.ROOT, "CHOPDBG start=%d end=%d choppedAt=%d%n", start, end, choppedAt);
                            if (System.getenv("CHOPDBG2") != null && choppedAt >= 0) { TextLine lk = lines.get(choppedAt); System.err.printf(java.util.Locale.ROOT, "CHOPDBG2  chopped line runs=%d txt=%.100s%n", lk.runs.size(), lineText(lk)); }
                        }
                        // Shrink from the line before the prose line upward, keeping the longest
                        // prefix that still builds and passes accept; if none does, or the prose
                        // line is the band's first line, the full band stays.
                        for (int cut = choppedAt - 1; cut >= start; cut--) {
                            List<TextLine> shrunk = cloneLineRange(lines, start, cut);
                            Table tShrunk = buildBand(shrunk, 0, shrunk.size() - 1,
                                    medianLH, runs, fills, rules);
                            boolean ok = tShrunk != null && accept(tShrunk, geometricGridConfirmed);
                            if (System.getenv("CHOPDBG") != null) System.err.printf(java.util.Locale.ROOT, "CHOPDBG cut=%d size=%d t=%s acc=%s%n", cut, shrunk.size(), tShrunk == null ? "null" : (tShrunk.rows() + "x" + tShrunk.cols()), ok);
                            if (ok) {
                                t = tShrunk;
                                acceptEnd = cut;
                                break;
                            }
                        }
                        // First split style: rows where a column is empty over a long stretch at
                        // the table's top or bottom. Both halves are rebuilt with their own
                        // columns and must pass accept on their own; candidates nearest the middle
                        // are tried first and the first working one wins.
                        boolean split = false;
                        for (int splitIdx : findRegimeSplitCandidates(t, lines)) {
                            int[] range = regimeSplitRange(t, lines, splitIdx);
                            if (range == null) continue;
                            List<TextLine> headLines = cloneLineRange(lines, range[0], range[1]);
                            List<TextLine> tailLines = cloneLineRange(lines, range[2], range[3]);
                            Table head = buildBand(headLines, 0, headLines.size() - 1,
                                    medianLH, runs, fills, rules);
                            Table tail = buildBand(tailLines, 0, tailLines.size() - 1,
                                    medianLH, runs, fills, rules);
                            if (head == null || tail == null
                                    || !accept(head, geometricGridConfirmed) || !accept(tail, geometricGridConfirmed)) continue;
                            acceptedStarts.add(range[0]);
                            acceptedEnds.add(range[1]);
                            acceptedTables.add(head);
                            acceptedStarts.add(range[2]);
                            acceptedEnds.add(range[3]);
                            acceptedTables.add(tail);
                            split = true;
                            break;
                        }
                        // Second split style, tried only when the first found nothing: a repeated
                        // all-caps caption row inside the table. Halves may fall back to the
                        // parent's column edges and are flagged as header-split fragments.
                        for (int splitIdx : (split ? Collections.<Integer>emptyList()
                                : repeatedHeaderSplitCandidates(t, lines))) {
                            int[] range = regimeSplitRange(t, lines, splitIdx);
                            if (range == null) continue;
                            List<TextLine> headLines = cloneLineRange(lines, range[0], range[1]);
                            List<TextLine> tailLines = cloneLineRange(lines, range[2], range[3]);
                            Table head = buildSplitHalf(headLines, medianLH, runs, fills, rules, t.colEdges, geometricGridConfirmed);
                            Table tail = buildSplitHalf(tailLines, medianLH, runs, fills, rules, t.colEdges, geometricGridConfirmed);
                            if (head == null || tail == null) continue;
                            head.headerSplitFragment = true;
                            tail.headerSplitFragment = true;
                            acceptedStarts.add(range[0]);
                            acceptedEnds.add(range[1]);
                            acceptedTables.add(head);
                            acceptedStarts.add(range[2]);
                            acceptedEnds.add(range[3]);
                            acceptedTables.add(tail);
                            split = true;
                            break;
                        }
                        // An unsplit table keeps its start and ends at acceptEnd; a first column
                        // that is empty over a long stretch yet holds long text is dropped, and if
                        // the narrower table fails accept the band is discarded.
                        if (!split) {
                            if (leadingColumnContaminated(t)) {
                                Table dropped = dropLeadingColumn(t);
                                t = accept(dropped, geometricGridConfirmed) ? dropped : null;
                            }
                            if (t != null) {
                                acceptedStarts.add(start);
                                acceptedEnds.add(acceptEnd);
                                acceptedTables.add(t);
                            }
                        }
                    }
                }
                // Resume after whichever is later, the line that stopped the scan or the band's
                // last line, so no line inside a band is used as a new start.
                i = Math.max(j, end + 1);
            }

            // Rejoin pass over consecutive accepted tables: when one to three lines separate them,
            // each a single run, their facing baselines are at most four median pitches apart and
            // their column counts differ by at most two, the whole range is rebuilt and replaces
            // both if accepted; b-- then tries the merged table against the next one.
            for (int b = 0; b + 1 < acceptedTables.size(); b++) {
                int gapStart = acceptedEnds.get(b) + 1;
                int gapEnd = acceptedStarts.get(b + 1) - 1;
                // Directly touching tables, with no line between them, and gaps of more than three
                // lines are not bridged.
                if (gapStart > gapEnd || gapEnd - gapStart + 1 > 3) continue;
                if (lines.get(acceptedStarts.get(b + 1)).baseline - lines.get(acceptedEnds.get(b)).baseline
                        > 4 * medianLH) continue;
                if (Math.abs(acceptedTables.get(b).cols() - acceptedTables.get(b + 1).cols()) > 2) continue;
                boolean bridge = true;
                for (int g = gapStart; g <= gapEnd && bridge; g++) {
                    bridge = lines.get(g).runs.size() == 1;
                }
                if (!bridge) continue;
                Table joined = buildBand(lines, acceptedStarts.get(b), acceptedEnds.get(b + 1),
                        medianLH, runs, fills, rules);
                if (joined == null || !accept(joined, geometricGridConfirmed)) continue;
                acceptedStarts.set(b, acceptedStarts.get(b));
                acceptedEnds.set(b, acceptedEnds.get(b + 1));
                acceptedTables.set(b, joined);
                acceptedStarts.remove(b + 1);
                acceptedEnds.remove(b + 1);
                acceptedTables.remove(b + 1);
                b--;
            }

            // coverageFrac is the share of the page's usable runs that were placed in the table's
            // cells.
            for (Table t : acceptedTables) {
                t.coverageFrac = (double) countAssigned(t) / total;
            }
            return acceptedTables;
        } catch (Exception e) {
            LOG.log(Level.FINE, "unruled table detection failed", e);
            return new ArrayList<>();
        }
    }

    /**
     * Finds two-line grids that detectBands cannot accept because they are under MIN_ROWS: a pair
     * of adjacent candidate lines within the row gap, with no other candidate line reachable
     * within MAX_INTERRUPT + 1 lines above or below without crossing a wide gap.
     */
    static List<Table> detectCaptionRowPairs(List<PosRun> runs, List<double[]> fills, List<double[]> rules) {
        List<Table> out = new ArrayList<>();
        try {
            if (runs == null || runs.isEmpty() || countUsable(runs) == 0) return out;
            List<TextLine> lines = clusterLines(runs);
            if (lines.size() < 2) return out;
            double medianLH = medianLineHeight(lines);
            foldInnerColumnContinuations(lines, medianLH, rules);
            foldCentredRowStacks(lines, medianLH);
            double maxGap = ROW_GAP_FACTOR * medianLH;
            for (int i = 0; i + 1 < lines.size(); i++) {
                if (!lines.get(i).candidate() || !lines.get(i + 1).candidate()) continue;
                if (lineGap(lines, i + 1) > maxGap) continue;
                boolean joined = false;
                // Above the pair, lines i-1 and i-2 are checked, stopping at the first gap wider
                // than maxGap; a candidate there means the pair belongs to a longer band and is
                // skipped.
                for (int k = i - 1; k >= Math.max(0, i - 1 - MAX_INTERRUPT) && lineGap(lines, k + 1) <= maxGap; k--) {
                    joined |= lines.get(k).candidate();
                }
                for (int k = i + 2; k <= Math.min(lines.size() - 1, i + 2 + MAX_INTERRUPT)
                        && lineGap(lines, k) <= maxGap; k++) {
                    joined |= lines.get(k).candidate();
                }
                if (joined) continue;
                Table t = buildBand(lines, i, i + 1, medianLH, runs, fills, rules);
                // buildBand may trim, extend or split rows, so the result must still be exactly
                // two rows of at least MIN_COLS columns; accept is not consulted for pairs.
                if (t == null || t.rows() != 2 || t.cols() < MIN_COLS) continue;
                t.coverageFrac = (double) countAssigned(t) / countUsable(runs);
                out.add(t);
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "caption/row pair detection failed", e);
        }
        return out;
    }

    /**
     * Same top-to-bottom gap as computed inline in detectBands: folded extents when present,
     * otherwise baselines.
     */
    private static double lineGap(List<TextLine> lines, int j) {
        TextLine above = lines.get(j - 1);
        return (lines.get(j).contentTop > 0 ? lines.get(j).contentTop : lines.get(j).baseline)
                - (above.contentBottom > 0 ? above.contentBottom : above.baseline);
    }

    /**
     * Convenience overload without a confirmed geometric grid.
     */
    static Table detect(List<PosRun> runs, List<double[]> fills, List<double[]> rules,
                        double pageWidthPt, double pageHeightPt) {
        return detect(runs, fills, rules, pageWidthPt, pageHeightPt, false);
    }

    /**
     * Single-table variant: runs detectBands without wrap tolerance, keeps the table holding the
     * most assigned runs with the larger area breaking ties, then vetoes it when it looks like a
     * formatted list.
     */
    static Table detect(List<PosRun> runs, List<double[]> fills, List<double[]> rules,
                        double pageWidthPt, double pageHeightPt,
                        boolean geometricGridConfirmed) {
        try {
            List<Table> acceptedTables =
                    detectBands(runs, fills, rules, pageWidthPt, pageHeightPt, false, geometricGridConfirmed);
            Table best = null;
            int bestInside = 0;
            for (Table t : acceptedTables) {
                int inside = countAssigned(t);
                if (best == null || inside > bestInside
                        || (inside == bestInside && area(t) > area(best))) {
                    best = t;
                    bestInside = inside;
                }
            }
            if (best == null) return best;
            {
                // List veto: a row is evidence when its first non-blank cell starts with a list
                // marker as judged by LayoutReconstructor, or when it has one non-blank cell next
                // to such a row. The table survives only if fewer than half its rows are evidence;
                // with 6 rows, 3 evidence rows give 3 * 2 = 6, not below 6, so null is returned.
                int nRows = best.cells.size();
                boolean[] isMarkerRow = new boolean[nRows];
                boolean[] isSpannerRow = new boolean[nRows];
                for (int ri = 0; ri < nRows; ri++) {
                    List<List<PosRun>> row = best.cells.get(ri);
                    String leadText = null;
                    int nonBlank = 0;
                    for (List<PosRun> cell : row) {
                        String t = cellText(cell);
                        if (!t.isBlank()) {
                            nonBlank++;
                            if (leadText == null) leadText = t;
                        }
                    }
                    isSpannerRow[ri] = nonBlank == 1;
                    isMarkerRow[ri] = leadText != null
                            && (LayoutReconstructor.listMarkerLen(leadText) > 0
                            || LayoutReconstructor.leadsListMarker(leadText));
                }
                int markerRows = 0;
                for (int ri = 0; ri < nRows; ri++) {
                    boolean evidence = isMarkerRow[ri]
                            || (isSpannerRow[ri]
                                && ((ri > 0 && isMarkerRow[ri - 1])
                                || (ri + 1 < nRows && isMarkerRow[ri + 1])));
                    if (evidence) markerRows++;
                }
                if (markerRows * 2 < best.rows()) {
                    return best;
                }
                return null;
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "unruled table detection failed", e);
            return null;
        }
    }

    /**
     * True for tables of at least six rows that hold a centred lone heading row, judged against
     * the median run font size of the whole table.
     */
    static boolean hasSectionHeadingSplit(Table t) {
        final int rows = t.rows();
        if (rows < 6) return false;
        double medianSize = medianCellFontSize(t);
        for (int row = 0; row < rows; row++) {
            if (isCenteredSectionHeadingRow(t, row, medianSize)) return true;
        }
        return false;
    }

    static boolean hasHeaderLabelRow(Table t) {
        for (int row = 0; row < t.rows(); row++) {
            if (isHeaderLabelRow(t, row)) return true;
        }
        return false;
    }

    /**
     * A row of column labels: any digit anywhere in the row disqualifies it, and at least three
     * non-empty cells must be all-caps words of at most 20 characters.
     */
    static boolean isHeaderLabelRow(Table t, int row) {
        int labels = 0;
        for (List<PosRun> cell : t.cells.get(row)) {
            String s = cellText(cell).trim();
            if (s.isEmpty()) continue;
            for (int i = 0; i < s.length(); i++) {
                if (Character.isDigit(s.charAt(i))) return false;
            }
            if (s.length() <= HEADER_LABEL_MAX_LEN && isAllCapsWord(s)) labels++;
        }
        return labels >= HEADER_LABEL_MIN_CELLS;
    }

    /**
     * Stricter than isHeaderLabelRow, whose all-caps test also passes letters without case: this
     * re-counts only short cells containing at least one uppercase letter and needs three of them.
     */
    private static boolean isCapitalCaptionRow(Table t, int row) {
        if (!isHeaderLabelRow(t, row)) return false;
        int cased = 0;
        for (List<PosRun> cell : t.cells.get(row)) {
            String s = cellText(cell).trim();
            if (s.isEmpty() || s.length() > HEADER_LABEL_MAX_LEN) continue;
            for (int i = 0; i < s.length(); i++) {
                if (Character.isUpperCase(s.charAt(i))) {
                    cased++;
                    break;
                }
            }
        }
        return cased >= HEADER_LABEL_MIN_CELLS;
    }

    /**
     * True when the string has a letter and none of its letters is lowercase; digits and
     * punctuation are ignored, so "Q1-TOTAL" passes.
     */
    private static boolean isAllCapsWord(String s) {
        boolean letter = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetter(c)) {
                if (Character.isLowerCase(c)) return false;
                letter = true;
            }
        }
        return letter;
    }

    /**
     * Upper median of positive run font sizes across all cells; 0 when no run has a size, which
     * disables the size-jump test.
     */
    private static double medianCellFontSize(Table t) {
        List<Double> sizes = new ArrayList<>();
        for (List<List<PosRun>> row : t.cells) {
            for (List<PosRun> cell : row) {
                for (PosRun r : cell) {
                    if (r.fontSizePt > 0) sizes.add(r.fontSizePt);
                }
            }
        }
        if (sizes.isEmpty()) return 0;
        Collections.sort(sizes);
        return sizes.get(sizes.size() / 2);
    }

    /**
     * A lone heading centred in the table: exactly one filled cell holding one run, with no digit
     * and no trailing ':' or ';', no wider than half the table, centred within 8% of the table
     * width, and either 1.2 times the median size or bold all caps. For a table spanning
     * 100..500pt, a run over 220..380 is 160 wide (limit 200) and centred at 300, the table's
     * midpoint.
     */
    private static boolean isCenteredSectionHeadingRow(Table t, int row, double medianSize) {
        final int cols = t.cols();
        List<PosRun> sole = null;
        int filledCells = 0;
        for (int c = 0; c < cols; c++) {
            List<PosRun> cell = t.cells.get(row).get(c);
            if (cell.isEmpty()) continue;
            if (++filledCells > 1) return false;
            sole = cell;
        }
        if (filledCells != 1 || sole.size() != 1) return false;
        PosRun run = sole.get(0);
        if (run.text == null || run.text.isBlank() || containsDigit(run.text)) return false;
        String trimmed = run.text.trim();
        if (trimmed.endsWith(":") || trimmed.endsWith(";")) return false;

        double bandLeft = t.colEdges[0];
        double bandRight = t.colEdges[cols];
        double bandWidth = bandRight - bandLeft;
        if (!(bandWidth > 0)) return false;
        double lineLeft = run.x;
        double lineRight = run.x + run.width;
        if ((lineRight - lineLeft) > SECTIONHEAD_MAX_WIDTH_FRAC * bandWidth) return false;
        double bandMid = 0.5 * (bandLeft + bandRight);
        double lineMid = 0.5 * (lineLeft + lineRight);
        if (Math.abs(lineMid - bandMid) > SECTIONHEAD_CENTER_TOL_FRAC * bandWidth) return false;
        boolean sizeJump = medianSize > 0 && run.fontSizePt >= SECTIONHEAD_SIZE_JUMP_FRAC * medianSize;
        boolean boldCaps = run.bold && isAllUpperCase(trimmed);
        return sizeJump || boldCaps;
    }

    /**
     * Same test as isAllCapsWord: at least one letter and no lowercase letter.
     */
    private static boolean isAllUpperCase(String s) {
        boolean sawLetter = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetter(c)) {
                sawLetter = true;
                if (Character.isLowerCase(c)) return false;
            }
        }
        return sawLetter;
    }

    /**
     * Runs that take part in detection: non-blank text that is not rotated, invisible or marked as
     * header or footer; cell assignment applies the same filter.
     */
    private static boolean usable(PosRun r) {
        return r.text != null && !r.text.isBlank()
                && !r.rotated && !r.invisible && !r.isHeaderFooter;
    }

    private static int countUsable(List<PosRun> runs) {
        int n = 0;
        for (PosRun r : runs) {
            if (usable(r)) n++;
        }
        return n;
    }

    /**
     * Groups runs into lines: sorted top-down then left-right, a run joins the current line when
     * its y is within half the larger of the line's max size and its own size of the last joined
     * run's y. A 10pt line and a 12pt run 5pt lower give tolerance 6, so it joins; since chainY
     * moves with each join, a drifting baseline keeps chaining.
     */
    private static List<TextLine> clusterLines(List<PosRun> runs) {
        List<PosRun> sorted = new ArrayList<>();
        for (PosRun r : runs) {
            // syntheticMarker runs stay out of the lines but, being usable, can still be placed in
            // cells later.
            if (usable(r) && !r.syntheticMarker) sorted.add(r);
        }
        sorted.sort(Comparator.comparingDouble((PosRun r) -> r.y)
                .thenComparingDouble(r -> r.x));

        List<TextLine> lines = new ArrayList<>();
        for (PosRun r : sorted) {
            TextLine last = lines.isEmpty() ? null : lines.get(lines.size() - 1);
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
        // Runs within each line are put in x order and left/right span all of them; later steps
        // rely on runs.get(0) being the leftmost run.
        for (TextLine l : lines) {
            l.runs.sort(Comparator.comparingDouble(r -> r.x));
            l.left = l.runs.get(0).x;
            double right = -Double.MAX_VALUE;
            for (PosRun r : l.runs) {
                right = Math.max(right, r.right());
            }
            l.right = right;
        }
        return lines;
    }

    /**
     * Turns monospaced lines that encode columns with runs of spaces into one run per column. It
     * looks for stretches of at least four consecutive single-run monospace lines with matching
     * left edge, font size and close pitch, asks findCharGutters for character positions blank on
     * every line, and rewrites the caller's runs list with the split runs put where each original
     * stood.
     */
    private static void splitMonospaceGridRuns(List<PosRun> runs) {
        List<TextLine> lines = clusterLines(runs);
        if (lines.size() < MONO_MIN_ROWS) return;
        double medianLH = medianLineHeight(lines);
        // Keyed by object identity so the lookup below matches the exact original run objects.
        Map<PosRun, List<PosRun>> replace = new IdentityHashMap<>();
        final boolean monoDbg = System.getenv("MONODBG") != null;
        int i = 0;
        while (i < lines.size()) {
            if (!isMonoSingleRunLine(lines.get(i))) {
                i++;
                continue;
            }
            int start = i;
            int end = i;
            for (int j = i + 1; j < lines.size()
                    && isMonoSingleRunLine(lines.get(j))
                    && (lines.get(j).baseline - lines.get(j - 1).baseline) <= MONO_ROW_GAP_FACTOR * medianLH
                    && Math.abs(lines.get(j).left - lines.get(start).left) <= MONO_LEFT_TOL_PT
                    && Math.abs(lines.get(j).runs.get(0).fontSizePt
                    - lines.get(start).runs.get(0).fontSizePt) <= MONO_FONT_TOL_PT; j++) {
                end = j;
            }
            if (monoDbg) System.err.println("MONODBG candidate band start=" + start + " end=" + end + " rows=" + (end - start + 1));
            // Shorter stretches are left untouched and the scan moves past them.
            if (end - start + 1 >= MONO_MIN_ROWS) {
                splitMonospaceBand(lines, start, end, replace);
            }
            i = end + 1;
        }
        if (replace.isEmpty()) return;
        // Rebuild the list in order, expanding each replaced run into its column runs at the same
        // position, then overwrite the caller's list.
        List<PosRun> out = new ArrayList<>(runs.size());
        for (PosRun r : runs) {
            List<PosRun> rep = replace.get(r);
            if (rep != null) out.addAll(rep);
            else out.add(r);
        }
        runs.clear();
        runs.addAll(out);
    }

    /**
     * A line qualifies when it is one run of at least 8 characters after stripping, in a font
     * whose lowercased family name matches FontClassifier.looksMono or contains one of the listed
     * monospace name fragments, with at least two internal gaps of two or more spaces.
     */
    private static boolean isMonoSingleRunLine(TextLine l) {
        if (l.runs.size() != 1) return false;
        PosRun r = l.runs.get(0);
        if (r.text == null || r.text.strip().length() < 8) return false;
        String f = r.fontFamily == null ? "" : r.fontFamily.toLowerCase(java.util.Locale.ROOT);
        boolean mono = f.contains("courier") || FontClassifier.looksMono(f)
                || f.contains("consol") || f.contains("menlo") || f.contains("monaco")
                || f.contains("typewriter");
        return mono && countInternalSpaceRuns(r.text) >= 2;
    }

    /**
     * Counts runs of two or more spaces inside the stripped text; "A  B   C D" gives 2, since the
     * single space does not count.
     */
    private static int countInternalSpaceRuns(String text) {
        String core = text.strip();
        int count = 0;
        for (int i = 0; i < core.length(); ) {
            if (core.charAt(i) != ' ') {
                i++;
                continue;
            }
            int j = i;
            while (j < core.length() && core.charAt(j) == ' ') j++;
            if (j - i >= MONO_MIN_GUTTER_CHARS) count++;
            i = j;
        }
        return count;
    }

    /**
     * gutters is flat: first the common leading indent, then the start and end character positions
     * of each blank gutter, then the longest line length; the segments between gutters become
     * columns. For {0,5,8,14,17,25} the columns are characters 0-5, 8-14 and 17-25.
     */
    private static void splitMonospaceBand(List<TextLine> lines, int start, int end,
                                           Map<PosRun, List<PosRun>> replace) {
        int[] gutters = findCharGutters(lines, start, end);
        if (System.getenv("MONODBG") != null) System.err.println("MONODBG gutters=" + (gutters == null ? "null" : java.util.Arrays.toString(gutters)));
        if (gutters == null) return;
        for (int i = start; i <= end; i++) {
            PosRun src = lines.get(i).runs.get(0);
            // Character pitch from the run's own width, which findCharGutters has already required
            // to agree across lines within 18%.
            double charWidth = src.width / src.text.length();
            String text = src.text;
            List<PosRun> cols = new ArrayList<>();
            int segStart = gutters[0];
            for (int g = 1; g <= gutters.length; g += 2) {
                int segEnd = (g < gutters.length) ? gutters[g] : Integer.MAX_VALUE;
                PosRun col = columnRun(src, text, segStart, segEnd, charWidth);
                if (col != null) cols.add(col);
                segStart = (g + 1 < gutters.length) ? gutters[g + 1] : segEnd;
            }
            // Lines where fewer than two segments hold text keep their original run.
            if (cols.size() >= 2) replace.put(src, cols);
        }
    }

    /**
     * Cuts one segment from a monospace line, clamped to the text length and trimmed of spaces,
     * and places it by character offset: with x 100, pitch 6, segment start 8 and one leading
     * space, the new run starts at 100 + 9 * 6 = 154 and is as wide as its trimmed text. Style
     * comes from copyStyle; null for an empty or all-space segment.
     */
    private static PosRun columnRun(PosRun src, String text, int segStart, int segEnd, double charWidth) {
        int lo = Math.min(segStart, text.length());
        int hi = Math.min(segEnd, text.length());
        if (hi <= lo) return null;
        String seg = text.substring(lo, hi);
        int lead = 0;
        while (lead < seg.length() && seg.charAt(lead) == ' ') lead++;
        int trail = 0;
        while (trail < seg.length() - lead && seg.charAt(seg.length() - 1 - trail) == ' ') trail++;
        if (lead + trail >= seg.length()) return null;
        String trimmed = seg.substring(lead, seg.length() - trail);
        PosRun p = src.copyStyle();
        p.text = trimmed;
        p.x = src.x + (lo + lead) * charWidth;
        p.width = trimmed.length() * charWidth;
        return p;
    }

    /**
     * Finds character positions that are blank on every line of the stretch, counting positions
     * past a short line's end as blank. Returns null when the lines are blank from their common
     * indent on, when any line's pitch strays more than 18% from the median pitch, or when fewer
     * than two gutters are found.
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
            while (lead < t.length() && t.charAt(lead) == ' ') lead++;
            leadTrim = Math.min(leadTrim, lead);
            maxLen = Math.max(maxLen, t.length());
            if (t.length() > 0) pitches.add(r.width / t.length());
        }
        if (leadTrim >= maxLen || pitches.isEmpty()) return null;
        Collections.sort(pitches);
        double medianPitch = pitches.get(pitches.size() / 2);
        if (medianPitch <= 0) return null;
        for (double p : pitches) {
            if (Math.abs(p - medianPitch) > MONO_PITCH_TOL * medianPitch) return null;
        }
        List<int[]> gutters = new ArrayList<>();
        int runStart = -1;
        // The scan runs one past the longest line so an open blank stretch gets closed, but a
        // stretch reaching maxLen is dropped since trailing blanks separate nothing; a gutter must
        // be at least two characters wide.
        for (int c = leadTrim; c <= maxLen; c++) {
            boolean allSpace = c < maxLen;
            if (allSpace) {
                for (String t : texts) {
                    if ((c < t.length() ? t.charAt(c) : ' ') != ' ') {
                        allSpace = false;
                        break;
                    }
                }
            }
            if (allSpace) {
                if (runStart < 0) runStart = c;
            } else {
                if (runStart >= 0 && (c - runStart) >= MONO_MIN_GUTTER_CHARS && c < maxLen) {
                    gutters.add(new int[]{runStart, c});
                }
                runStart = -1;
            }
        }
        if (gutters.size() < MONO_MIN_GUTTERS) return null;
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
     * Upper median of positive gaps between consecutive baselines: gaps 12, 12, 14 and 30 give 14.
     * Falls back to 12.0 when fewer than two distinct baselines exist.
     */
    private static double medianLineHeight(List<TextLine> lines) {
        List<Double> gaps = new ArrayList<>();
        for (int i = 1; i < lines.size(); i++) {
            double g = lines.get(i).baseline - lines.get(i - 1).baseline;
            if (g > 0) {
                gaps.add(g);
            }
        }
        if (gaps.isEmpty()) {
            return 12.0;
        }
        Collections.sort(gaps);
        return gaps.get(gaps.size() / 2);
    }

    /**
     * Decides whether a single-run line wraps text of the band's last candidate line: at most 1.45
     * median pitches below the line above, no wider than 70% of the owner line, starting within
     * 4pt of one of the owner's runs, and, against the first such run, no more than 1.15 times its
     * font size and not bold unless that run is bold.
     */
    private static boolean isWrapContinuation(List<TextLine> lines, int j, int ownerIdx, double medianLH) {
        TextLine cur = lines.get(j);
        if (cur.runs.size() != 1) return false;
        if (cur.baseline - lines.get(j - 1).baseline > 1.45 * medianLH) return false;
        TextLine owner = lines.get(ownerIdx);
        double ownerW = Math.max(1.0, owner.right - owner.left);
        if ((cur.right - cur.left) > 0.7 * ownerW) return false;
        PosRun w = cur.runs.get(0);
        for (PosRun r : owner.runs) {
            if (Math.abs(cur.left - r.x) <= 4.0) {
                return w.fontSizePt <= 1.15 * r.fontSizePt && (!w.bold || r.bold);
            }
        }
        return false;
    }

    // Folds single-run lines that continue a cell of the record line above into that record line.
    private static void foldInnerColumnContinuations(List<TextLine> lines, double medianLH, List<double[]> rules) {
        // Only horizontal rules at least 30pt long can frame a record box.
        List<double[]> hRules = new ArrayList<>();
        for (double[] span : horizontalRuleSpans(rules)) {
            if (span[2] - span[1] >= 30.0) hRules.add(span);
        }
        TextLine owner = null;
        double[] record = null;
        double prevBaseline = Double.NaN;
        int k = 0;
        while (k < lines.size()) {
            TextLine cur = lines.get(k);
            TextLine next = k + 1 < lines.size() ? lines.get(k + 1) : null;
            // The current line folds into the last owner when it continues the owner's last
            // column, is a currency unit under an amount, or sits inside the owner's drawn record
            // box. Folding stretches the owner's bottom and right edge, counts the line in
            // foldedLines and removes it, so k stays put and the next line is tested against the
            // same owner.
            if (owner != null && (isInnerColumnContinuation(cur, owner, prevBaseline, medianLH, next)
                    || isUnitTail(cur, owner, prevBaseline, medianLH)
                    || (record != null && isRuledRecordContinuation(cur, owner, record, prevBaseline, medianLH)))) {
                owner.contentBottom = cur.baseline;
                owner.foldedLines++;
                owner.right = Math.max(owner.right, cur.right);
                prevBaseline = cur.baseline;
                lines.remove(k);
                continue;
            }
            // A line that does not fold becomes the new owner if it has three or more runs;
            // otherwise folding is off until the next such line.
            owner = cur.runs.size() >= 3 ? cur : null;
            // The record box is computed once per owner, with the baseline of the line above
            // bounding where its top rule may lie.
            record = owner != null ? drawnRecordBand(owner, prevBaseline, hRules, rules, medianLH) : null;
            prevBaseline = cur.baseline;
            k++;
        }
    }

    // Merges an amount row with the evenly pitched label lines stacked symmetrically above and below it.
    private static void foldCentredRowStacks(List<TextLine> lines, double medianLH) {
        // For each middle line v, test whether it is an amount row whose single-run labels are
        // stacked evenly above and below it at one x position.
        for (int v = 1; v + 1 < lines.size(); v++) {
            TextLine val = lines.get(v);
            TextLine a = lines.get(v - 1);
            TextLine b = lines.get(v + 1);
            // Needs a value line of two or more runs not already expanded by an earlier stack,
            // framed by single-run lines whose starts are within 2pt of each other.
            if (val.runs.size() < 2 || val.contentTop > 0 || a.runs.size() != 1 || b.runs.size() != 1) continue;
            PosRun ar = a.runs.get(0);
            PosRun br = b.runs.get(0);
            PosRun first = val.runs.get(0);
            double sx = ar.x;
            if (Math.abs(br.x - sx) > 2.0) continue;
            // When the value line's own first run starts at the label x, it is the middle label
            // and the values begin with its second run.
            boolean onMiddle = Math.abs(first.x - sx) <= 2.0;
            int firstValue = onMiddle ? 1 : 0;
            boolean amount = false;
            for (int k = firstValue; k < val.runs.size(); k++) {
                String tx = val.runs.get(k).text;
                amount |= tx != null && AMOUNT.matcher(tx).find();
            }
            // At least two value runs, at least one of them containing an AMOUNT match.
            if (val.runs.size() - firstValue < 2 || !amount) continue;
            double valueX = val.runs.get(firstValue).x;
            // Label pitch: with a middle label, the distance from the line above to the value
            // line; without one, the value line sits between two labels and the pitch is the
            // distance between those labels.
            double pitch = onMiddle ? val.baseline - a.baseline : b.baseline - a.baseline;
            // Rejects a pitch above 1.45 median pitches, uneven spacing below a middle label, or
            // labels that differ in x, size or weight from the top label or come within 4pt of the
            // first value.
            if (!(pitch > 0) || pitch > 1.45 * medianLH
                    || (onMiddle && !evenPitch(b.baseline - val.baseline, pitch))
                    || !stackLine(ar, ar, valueX) || !stackLine(br, ar, valueX)
                    || (onMiddle && !stackLine(first, ar, valueX))) continue;
            // Grow the stack upward and downward over further single-run labels kept at the same
            // pitch within 20%.
            int top = v - 1;
            int bottom = v + 1;
            while (top - 1 >= 0 && lines.get(top - 1).runs.size() == 1
                    && evenPitch(lines.get(top).baseline - lines.get(top - 1).baseline, pitch)
                    && stackLine(lines.get(top - 1).runs.get(0), ar, valueX)) {
                top--;
            }
            while (bottom + 1 < lines.size() && lines.get(bottom + 1).runs.size() == 1
                    && evenPitch(lines.get(bottom + 1).baseline - lines.get(bottom).baseline, pitch)
                    && stackLine(lines.get(bottom + 1).runs.get(0), ar, valueX)) {
                bottom++;
            }
            // The stack must stand apart: white space over 1.2 pitches, or the list's end, on both
            // sides.
            boolean apart = (top == 0
                    || lines.get(top).baseline - lines.get(top - 1).baseline > 1.2 * pitch)
                    && (bottom + 1 == lines.size()
                    || lines.get(bottom + 1).baseline - lines.get(bottom).baseline > 1.2 * pitch);
            double up = val.baseline - lines.get(top).baseline;
            double down = lines.get(bottom).baseline - val.baseline;
            // The value line must sit at the stack's middle within a third of the pitch: with a
            // middle label at 10pt pitch, three labels above (up 30) and three below (down 30)
            // pass, three above and one below (30 against 10) do not.
            if (!apart || Math.abs(up - down) > pitch / 3.0) continue;
            // The value line absorbs the stack: its top and bottom become the outer labels'
            // baselines, its left edge and max size widen, and the label lines are removed. Lines
            // below are cleared first so indices top..v stay valid, and v is reset to top so the
            // loop continues after the merged line.
            val.contentTop = lines.get(top).baseline;
            val.contentBottom = Math.max(val.contentBottom, lines.get(bottom).baseline);
            for (int k = top; k <= bottom; k++) {
                if (k == v) continue;
                val.left = Math.min(val.left, lines.get(k).left);
                val.maxSize = Math.max(val.maxSize, lines.get(k).maxSize);
            }
            val.foldedLines += bottom - top;
            lines.subList(v + 1, bottom + 1).clear();
            lines.subList(top, v).clear();
            v = top;
        }
    }

    /**
     * A digit, a '.' or ',' and two digits not followed by another digit: it matches the cents of
     * "1.234,50" or "12.00" but not "1.234".
     */
    private static final Pattern AMOUNT = Pattern.compile("\\d[.,]\\d\\d(?!\\d)");
    /**
     * CONTAM_MEDIAN_CELL_LEN is the median cell length that marks a leading column as text-heavy;
     * MIN_AVG_WORD_LETTERS is the average word length readsAsRunningProse requires.
     */
    private static final int CONTAM_MEDIAN_CELL_LEN = 8;
    private static final double MIN_AVG_WORD_LETTERS = 3.0;

    /**
     * A label in the stack: within 2pt of the reference x, ending more than 4pt left of the first
     * value, with a font size within 15% and the same bold flag.
     */
    private static boolean stackLine(PosRun r, PosRun ref, double valueX) {
        return Math.abs(r.x - ref.x) <= 2.0 && r.right() < valueX - 4.0
                && Math.abs(r.fontSizePt - ref.fontSizePt) <= 0.15 * Math.max(ref.fontSizePt, 1.0)
                && r.bold == ref.bold;
    }

    /**
     * Gap within 20% of the pitch; for a 10pt pitch, 8..12pt.
     */
    private static boolean evenPitch(double gap, double pitch) {
        return gap >= 0.8 * pitch && gap <= 1.2 * pitch;
    }

    /**
     * A line of currency units printed under amounts: within 1.45 median pitches of the previous
     * line, and each run a currency symbol or code lying under an amount run of the owner,
     * starting no more than 3pt left of it and ending within three font sizes past its right end.
     */
    private static boolean isUnitTail(TextLine cur, TextLine owner, double prevBaseline, double medianLH) {
        double gap = cur.baseline - prevBaseline;
        if (!(gap > 0) || gap > 1.45 * medianLH) return false;
        for (PosRun r : cur.runs) {
            if (!isUnitToken(r.text)) return false;
            boolean under = false;
            for (PosRun o : owner.runs) {
                under |= isAmountRun(o) && r.x >= o.x - 3.0
                        && r.right() <= o.right() + 3.0 * Math.max(1.0, r.fontSizePt);
            }
            if (!under) return false;
        }
        return true;
    }

    /**
     * A single character of Unicode category currency symbol, or one of the listed three-letter
     * uppercase codes.
     */
    private static boolean isUnitToken(String text) {
        if (text == null) return false;
        String t = text.trim();
        if (t.length() == 1) {
            return Character.getType(t.charAt(0)) == Character.CURRENCY_SYMBOL;
        }
        return t.length() == 3 && t.chars().allMatch(c -> c >= 'A' && c <= 'Z')
                && Set.of("EUR", "USD", "GBP", "CHF", "JPY", "CNY", "SEK", "NOK", "DKK", "PLN",
                "CZK", "HUF", "CAD", "AUD", "BRL", "MXN", "INR", "RUB", "TRY", "ZAR").contains(t);
    }

    // Horizontal rules merged per level, each as {y, left, right}.
    static List<double[]> horizontalRuleSpans(List<double[]> rules) {
        // Collects horizontal segments (vertical extent at most 1.5pt, nonzero length) as {midY,
        // left, right}, groups those whose y is within 1pt of a group's first entry, and joins
        // pieces separated by at most 1.5pt. Two dashes at y 100.0 and 100.6 spanning 10..50 and
        // 51..90 become one span {100.0, 10, 90}.
        List<double[]> hs = new ArrayList<>();
        if (rules == null) return hs;
        for (double[] r : rules) {
            if (Math.abs(r[3] - r[1]) <= 1.5 && Math.abs(r[2] - r[0]) > 0) {
                hs.add(new double[]{(r[1] + r[3]) / 2, Math.min(r[0], r[2]), Math.max(r[0], r[2])});
            }
        }
        hs.sort(Comparator.comparingDouble((double[] a) -> a[0]).thenComparingDouble(a -> a[1]));
        List<double[]> out = new ArrayList<>();
        for (int first = 0; first < hs.size(); ) {
            int last = first;
            while (last + 1 < hs.size() && hs.get(last + 1)[0] - hs.get(first)[0] <= 1.0) {
                last++;
            }
            List<double[]> level = new ArrayList<>(hs.subList(first, last + 1));
            level.sort(Comparator.comparingDouble(a -> a[1]));
            double y = level.get(0)[0];
            double l = level.get(0)[1];
            double r = level.get(0)[2];
            for (int k = 1; k < level.size(); k++) {
                double[] s = level.get(k);
                if (s[1] <= r + 1.5) {
                    r = Math.max(r, s[2]);
                } else {
                    out.add(new double[]{y, l, r});
                    l = s[1];
                    r = s[2];
                }
            }
            out.add(new double[]{y, l, r});
            first = last + 1;
        }
        return out;
    }

    // Returns {topY, bottomY, left, right} of the ruled record box around the owner line, or null.
    private static double[] drawnRecordBand(TextLine owner, double prevBaseline, List<double[]> hRules,
                                            List<double[]> rules, double medianLH) {
        // Approximate top of the owner's text, 0.6 font sizes above its baseline. The top rule is
        // the lowest long rule above that and below the previous line's baseline that spans the
        // owner's runs within 2pt.
        double textTop = owner.baseline - 0.6 * owner.maxSize;
        double[] above = null;
        for (double[] r : hRules) {
            if (r[0] < textTop && (Double.isNaN(prevBaseline) || r[0] > prevBaseline)
                    && r[1] <= owner.left + 2.0 && r[2] >= owner.right - 2.0
                    && (above == null || r[0] > above[0])) {
                above = r;
            }
        }
        if (above == null) return null;
        double[] below = null;
        int ladder = 0;
        // Counts rules sharing the top rule's ends within 3pt, the top rule included, and takes
        // the nearest one below the owner's baseline as the box bottom; at least three such rules
        // and a box no taller than six median pitches are required.
        for (double[] r : hRules) {
            if (Math.abs(r[1] - above[1]) > 3.0 || Math.abs(r[2] - above[2]) > 3.0) continue;
            ladder++;
            if (r[0] > owner.baseline && (below == null || r[0] < below[0])) below = r;
        }
        if (below == null || ladder < 3 || below[0] - above[0] > 6.0 * medianLH) return null;
        // A vertical rule over 4pt long whose x lies inside the box and that crosses its interior
        // divides it into cells, so the box is not treated as one record.
        for (double[] r : rules) {
            double rx = (r[0] + r[2]) / 2;
            if (Math.abs(r[3] - r[1]) > 4.0 && rx > above[1] + 2.0 && rx < above[2] - 2.0
                    && Math.min(r[1], r[3]) < below[0] - 1.0 && Math.max(r[1], r[3]) > above[0] + 1.0) {
                return null;
            }
        }
        return new double[]{above[0], below[0], above[1], above[2]};
    }

    /**
     * A line inside the owner's record box: above the box bottom, with no more runs than the
     * owner, within 2.5 median pitches of the previous line, inside the box within 2pt, each run's
     * size between 0.75 and 1.15 of the owner's largest, and no run straddling one of the owner's
     * inter-run gaps of 4pt or more.
     */
    private static boolean isRuledRecordContinuation(TextLine cur, TextLine owner, double[] record,
                                                     double prevBaseline, double medianLH) {
        if (cur.baseline >= record[1] || cur.runs.size() > owner.runs.size()) return false;
        double gap = cur.baseline - prevBaseline;
        if (!(gap > 0) || gap > ROW_GAP_FACTOR * medianLH) return false;
        if (cur.left < record[2] - 2.0 || cur.right > record[3] + 2.0) return false;
        for (PosRun r : cur.runs) {
            if (r.fontSizePt > 1.15 * owner.maxSize || r.fontSizePt < 0.75 * owner.maxSize) return false;
            for (int a = 1; a < owner.runs.size(); a++) {
                double gapL = owner.runs.get(a - 1).right();
                double gapR = owner.runs.get(a).x;
                if (gapR - gapL >= 4.0 && r.x < gapL - 1.0 && r.right() > gapR + 1.0) return false;
            }
        }
        return true;
    }

    /**
     * A single-run line continuing the owner's last cell: within 2.5 median pitches, not followed
     * more tightly by a line starting over 4pt further left, and starting within 2.5pt of an owner
     * run other than the first. That run's left neighbour must end at least 4pt before the line,
     * no run before it may exceed 30 characters, and the font must be within 15% of it. Only the
     * first aligned run decides, and it must be the owner's last run.
     */
    private static boolean isInnerColumnContinuation(TextLine cur, TextLine owner, double prevBaseline,
                                                     double medianLH, TextLine next) {
        if (cur.runs.size() != 1) return false;
        double gap = cur.baseline - prevBaseline;
        if (!(gap > 0) || gap > ROW_GAP_FACTOR * medianLH) return false;
        if (next != null && next.baseline - cur.baseline < gap - 2.0 && next.left < cur.left - 4.0) return false;
        PosRun w = cur.runs.get(0);
        for (int a = 1; a < owner.runs.size(); a++) {
            PosRun anchor = owner.runs.get(a);
            if (Math.abs(cur.left - anchor.x) > 2.5) continue;
            if (owner.runs.get(a - 1).right() > cur.left - 4.0) return false;
            for (int b = 0; b < a; b++) {
                String key = owner.runs.get(b).text;
                if (key != null && key.trim().length() > 30) return false;
            }
            if (w.fontSizePt > 1.15 * anchor.fontSizePt || w.fontSizePt < 0.85 * anchor.fontSizePt) return false;
            return a == owner.runs.size() - 1;
        }
        return false;
    }

    /**
     * Lets a band continue across at most two short subheader lines. Each interrupting line must
     * be a digit-free single run starting within 4pt of the band's left edge and no wider than 70%
     * of the band. The line right after must be a candidate within the row gap, hold a numeric
     * cell, start with a letter that is not lowercase (or no letter at all), and line up with the
     * band within 4pt left and 10pt right.
     */
    private static boolean subheaderResumes(List<TextLine> lines, int start, int end,
                                            int j, double medianLH) {
        if (j - end > SUBHEADER_MAX_LINES) return false;
        // Band extents come from the candidate lines only, so interrupting labels do not widen
        // them.
        double bandLeft = Double.MAX_VALUE, bandRight = -Double.MAX_VALUE;
        for (int i = start; i <= end; i++) {
            if (lines.get(i).candidate()) {
                bandLeft = Math.min(bandLeft, lines.get(i).left);
                bandRight = Math.max(bandRight, lines.get(i).right);
            }
        }
        if (!(bandRight > bandLeft)) return false;

        for (int q = end + 1; q <= j; q++) {
            if (!isSubheaderLabelLine(lines.get(q), bandLeft, bandRight)) return false;
        }
        if (j + 1 >= lines.size()) return false;
        TextLine resume = lines.get(j + 1);
        if (!resume.candidate()
                || resume.baseline - lines.get(j).baseline > ROW_GAP_FACTOR * medianLH) {
            return false;
        }
        if (!lineHasNumericRun(resume)) return false;
        if (!opensNewLabel(resume)) return false;
        if (Math.abs(resume.left - bandLeft) > SUBHEADER_LEFT_TOL_PT
                || Math.abs(resume.right - bandRight) > SUBHEADER_RIGHT_TOL_PT) {
            return false;
        }
        return true;
    }

    private static boolean opensNewLabel(TextLine line) {
        if (line.runs.isEmpty() || line.runs.get(0).text == null) return false;
        String t = line.runs.get(0).text;
        for (int i = 0; i < t.length(); i++) {
            if (Character.isLetter(t.charAt(i))) {
                return !Character.isLowerCase(t.charAt(i));
            }
        }
        return true;
    }

    private static boolean isSubheaderLabelLine(TextLine l, double bandLeft, double bandRight) {
        if (l.runs.size() != 1) return false;
        PosRun r = l.runs.get(0);
        if (r.text == null || r.text.isBlank() || containsDigit(r.text)) return false;
        if (Math.abs(l.left - bandLeft) > SUBHEADER_LEFT_TOL_PT) return false;
        double bandW = Math.max(1.0, bandRight - bandLeft);
        return (l.right - l.left) <= SUBHEADER_MAX_WIDTH_FRAC * bandW;
    }

    /**
     * True when a trimmed run is at least two characters with two or more digits making up at
     * least 40% of it.
     */
    private static boolean lineHasNumericRun(TextLine l) {
        for (PosRun r : l.runs) {
            if (r.text != null && numericCell(r.text.trim())) return true;
        }
        return false;
    }

    /**
     * Builds the band after removing its wrap lines from a copy of the whole page list, so
     * buildBand can still look at lines above start; ns and ne are start and end re-indexed in the
     * filtered list. When buildBand records no row evidence, evidenceRows becomes the band's full
     * line count, wraps included.
     */
    private static Table buildBandExcluding(List<TextLine> lines, int start, int end,
                                            double medianLH,
                                            List<PosRun> runs, List<double[]> fills,
                                            List<double[]> rules, Set<Integer> excluded) {
        List<TextLine> filtered = new ArrayList<>();
        int ns = -1, ne = -1;
        for (int i = 0; i < lines.size(); i++) {
            boolean isWrap = i >= start && i <= end && excluded.contains(i);
            if (isWrap) continue;
            if (ns < 0 && i >= start) ns = filtered.size();
            if (i <= end) ne = filtered.size();
            filtered.add(lines.get(i));
        }
        if (ns < 0 || ne < ns) return null;
        Table t = buildBand(filtered, ns, ne, medianLH, runs, fills, rules);
        if (t != null && t.evidenceRows == 0) t.evidenceRows = (end - start + 1);
        return t;
    }

    /**
     * Retry for bands polluted by prose. Indented lines following a 'Label : value' line are
     * folded into it, prose lines are removed from the band and their runs from cell assignment,
     * and the band is rebuilt. Prose lines set just below a smaller kept line whose runs land in
     * two or more skeleton columns are tried back in as values, and that version wins if accepted;
     * null when nothing changed or fewer than three lines remain.
     */
    private static Table buildProseFreeRetry(List<TextLine> lines, int start, int end,
                                             double medianLH,
                                             List<PosRun> runs, List<double[]> fills,
                                             List<double[]> rules) {
        double bandLeft = Double.MAX_VALUE, bandRight = -Double.MAX_VALUE;
        for (int i = start; i <= end; i++) {
            bandLeft = Math.min(bandLeft, lines.get(i).left);
            bandRight = Math.max(bandRight, lines.get(i).right);
        }
        double span = bandRight - bandLeft;
        if (!(span > 0)) return null;

        List<TextLine> work = cloneLineRange(lines, start, end);
        // Indent threshold: 18pt or 5% of the band width, whichever is larger; for a 500pt band,
        // 25pt.
        double indent = Math.max(18.0, 0.05 * span);
        Set<Integer> wrapTail = new HashSet<>();
        {
            // A line becomes the new lead whenever it is not such a tail, so indented lines under
            // a colon lead all attach to it while any other line resets the lead.
            int leadIdx = -1;
            for (int i = 0; i < work.size(); i++) {
                if (leadIdx >= 0 && work.get(i).left > bandLeft + indent
                        && looksLikeLabelColonLead(work.get(leadIdx))) {
                    wrapTail.add(i);
                } else {
                    leadIdx = i;
                }
            }
        }

        Set<TextLine> foldOwners = Collections.newSetFromMap(new IdentityHashMap<>());
        // Tails fold bottom-up into the line just above, so a run of tails accumulates into its
        // lead. work holds clones with their own runs lists, so the page's lines are unchanged.
        for (int q = work.size() - 1; q > 0; q--) {
            if (!wrapTail.contains(q)) continue;
            TextLine owner = work.get(q - 1);
            TextLine tail = work.get(q);
            owner.runs.addAll(tail.runs);
            owner.right = Math.max(owner.right, tail.right);
            double ownerBottom = owner.contentBottom > 0 ? owner.contentBottom : owner.baseline;
            double tailBottom = tail.contentBottom > 0 ? tail.contentBottom : tail.baseline;
            owner.contentBottom = Math.max(ownerBottom, tailBottom);
            foldOwners.add(owner);
            work.remove(q);
        }

        // A line is prose when it has eight or more runs of which more than one contains letters,
        // or a run whose inked width, scaled by the trimmed share of its text, exceeds 40% of the
        // band width. A 'Label : value' line stays when it was folded or has at most four runs.
        Set<TextLine> keep = Collections.newSetFromMap(new IdentityHashMap<>());
        List<TextLine> prose = new ArrayList<>();
        for (TextLine l : work) {
            boolean isProse = l.runs.size() >= 8 && !rowNumericDominant(l);
            if (!isProse) {
                for (PosRun r : l.runs) {
                    String t = r.text == null ? "" : r.text.trim();
                    if (t.isEmpty()) continue;
                    double ink = r.width * t.length() / Math.max(1, r.text.length());
                    if (ink > 0.40 * span) {
                        isProse = true;
                        break;
                    }
                }
            }
            boolean labelColonLead = looksLikeLabelColonLead(l);
            if (isProse && (foldOwners.contains(l) || l.runs.size() <= 4) && labelColonLead) {
                isProse = false;
            }
            if (isProse) prose.add(l);
            else keep.add(l);
        }
        // Nothing to gain when fewer than three lines are kept or when neither prose nor folds
        // were found.
        if (keep.size() < MIN_ROWS || (prose.isEmpty() && foldOwners.isEmpty())) return null;

        // Rebuild the page list with only the kept band lines between the untouched lines before
        // and after; ns..ne index the kept band.
        List<TextLine> filtered = new ArrayList<>();
        for (int i = 0; i < start; i++) filtered.add(lines.get(i));
        int ns = filtered.size();
        for (TextLine l : work) {
            if (keep.contains(l)) filtered.add(l);
        }
        int ne = filtered.size() - 1;
        for (int i = end + 1; i < lines.size(); i++) filtered.add(lines.get(i));
        if (ne < ns) return null;

        // Folded owners are shown to buildBand as one blank run over their whole extent, so their
        // merged wrap text opens no gutters in the column histogram; the synthetic run is not in
        // the run list, so only the real runs are placed in cells.
        List<TextLine> geomFiltered = new ArrayList<>(filtered.size());
        for (TextLine l : filtered) {
            if (!foldOwners.contains(l)) { geomFiltered.add(l); continue; }
            TextLine collapsed = new TextLine();
            collapsed.baseline = l.baseline;
            collapsed.maxSize = l.maxSize;
            collapsed.left = l.left;
            collapsed.right = l.right;
            collapsed.contentBottom = l.contentBottom;
            collapsed.contentTop = l.contentTop;
            PosRun synth = new PosRun();
            synth.text = "";
            synth.x = l.left;
            synth.y = l.baseline;
            synth.width = l.right - l.left;
            synth.fontSizePt = l.maxSize;
            collapsed.runs.add(synth);
            geomFiltered.add(collapsed);
        }

        List<TextLine> keptBand = new ArrayList<>();
        for (TextLine l : geomFiltered.subList(ns, ne + 1)) keptBand.add(l);
        // Column skeleton of the kept lines, used only to see which columns a prose line's runs
        // land in.
        double[] skel = columnBoundaries(keptBand, 0, keptBand.size() - 1, bandLeft, bandRight);
        Set<PosRun> excluded = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<PosRun> aligned = Collections.newSetFromMap(new IdentityHashMap<>());
        // Every prose line is excluded; it is also marked aligned when its nearest kept line above
        // is within 1.6 median pitches and no more than 85% of its font size, and its at most four
        // non-blank, non-answer-blank runs fall in two or more skeleton columns.
        for (TextLine l : prose) {
            boolean captionAbove = false;
            int wi = work.indexOf(l);
            for (int k = wi - 1; k >= 0; k--) {
                TextLine above = work.get(k);
                if (keep.contains(above)) {
                    captionAbove = (l.baseline - above.baseline) <= 1.6 * medianLH
                            && above.maxSize <= 0.85 * l.maxSize;
                    break;
                }
            }
            int realCols = 0;
            if (captionAbove && skel.length >= 3 && l.runs.size() <= 4) {
                Set<Integer> seen = new HashSet<>();
                for (PosRun r : l.runs) {
                    String t = r.text == null ? "" : r.text.trim();
                    if (t.isEmpty() || answerBlank(t)) continue;
                    int c = band(skel, r.x + r.width / 2);
                    if (c >= 0) seen.add(c);
                }
                realCols = seen.size();
            }
            excluded.addAll(l.runs);
            if (realCols >= 2) aligned.addAll(l.runs);
        }

        List<PosRun> filteredRuns = new ArrayList<>();
        for (PosRun r : runs) {
            if (!excluded.contains(r)) filteredRuns.add(r);
        }
        // Plain rebuild with all prose runs left out of cell assignment.
        Table tPlain = buildBand(geomFiltered, ns, ne, medianLH, filteredRuns, fills, rules);

        if (!aligned.isEmpty() && tPlain != null && accept(tPlain)) {
            List<PosRun> withValues = new ArrayList<>();
            for (PosRun r : runs) {
                if (excluded.contains(r) && !aligned.contains(r)) continue;
                withValues.add(r);
            }
            // Rebuild with the aligned prose runs restored; keepCaptionRow0 stops
            // splitVacuumedHeaderRow from splitting a smaller caption off the first row.
            Table tValues = buildBand(geomFiltered, ns, ne, medianLH, withValues, fills, rules, true);
            if (System.getenv("CFDBG") != null) System.err.printf("CFDBG proseRetry y=%.0f aligned=%d plainAcc=%b valAcc=%b%n", filtered.get(ns).baseline, aligned.size(), accept(tPlain), tValues != null && accept(tValues));
            return (tValues != null && accept(tValues)) ? tValues : tPlain;
        }
        return tPlain;
    }

    /**
     * Detects 'Label : value' lines: one of runs 1..3 is exactly ':' and every run before it is
     * non-empty, at most 24 characters and not ending in '.', '!' or '?'.
     */
    private static boolean looksLikeLabelColonLead(TextLine l) {
        int limit = Math.min(l.runs.size(), 4);
        for (int k = 1; k < limit; k++) {
            PosRun r = l.runs.get(k);
            String t = r.text == null ? "" : r.text.trim();
            if (!":".equals(t)) continue;
            boolean labelShapeOk = true;
            for (int p = 0; p < k; p++) {
                String pt = l.runs.get(p).text == null ? "" : l.runs.get(p).text.trim();
                if (pt.isEmpty() || pt.length() > 24
                        || ".!?".indexOf(pt.charAt(pt.length() - 1)) >= 0) {
                    labelShapeOk = false;
                    break;
                }
            }
            if (labelShapeOk) return true;
        }
        return false;
    }

    /**
     * Retry that treats every line indented past max(18pt, 5% of band width) after the first
     * unindented line as a wrap and rebuilds without them. Trailing wraps at the band's end stay
     * excluded only when the line above them has an inter-run gap at least as wide as the indent;
     * the bottom edge is then pushed 0.4 font sizes below the last line so the wrapped text is
     * still placed in the last row. Otherwise they are put back.
     */
    private static Table buildWrapMergeRetry(List<TextLine> lines, int start, int end,
                                             double medianLH,
                                             List<PosRun> runs, List<double[]> fills,
                                             List<double[]> rules) {
        double bandLeft = Double.MAX_VALUE, bandRight = -Double.MAX_VALUE;
        for (int i = start; i <= end; i++) {
            bandLeft = Math.min(bandLeft, lines.get(i).left);
            bandRight = Math.max(bandRight, lines.get(i).right);
        }
        double span = bandRight - bandLeft;
        if (!(span > 0)) return null;
        final double indent = Math.max(18.0, 0.05 * span);
        Set<Integer> wrap = new HashSet<>();
        boolean seenLead = false;
        for (int i = start; i <= end; i++) {
            if (seenLead && lines.get(i).left > bandLeft + indent) {
                wrap.add(i);
            } else {
                seenLead = true;
            }
        }
        int trailStart = end + 1;
        for (int i = end; i >= start; i--) {
            if (!wrap.contains(i)) break;
            trailStart = i;
        }
        double minBottomEdge = 0.0;
        if (trailStart <= end) {
            int anchor = trailStart - 1;
            boolean anchorSpansColumns = false;
            if (anchor >= start) {
                List<PosRun> sorted = new ArrayList<>(lines.get(anchor).runs);
                sorted.sort(Comparator.comparingDouble(r -> r.x));
                for (int k = 1; k < sorted.size(); k++) {
                    double gap = sorted.get(k).x
                            - (sorted.get(k - 1).x + sorted.get(k - 1).width);
                    if (gap >= indent) {
                        anchorSpansColumns = true;
                        break;
                    }
                }
            }
            if (anchorSpansColumns) {
                minBottomEdge = lines.get(end).baseline + 0.4 * lines.get(end).maxSize;
            } else {
                for (int i = end; i >= trailStart; i--) wrap.remove(i);
            }
        }
        // Needs at least one wrap and three remaining rows.
        if (wrap.isEmpty() || end - start + 1 - wrap.size() < MIN_ROWS) return null;
        List<TextLine> filtered = new ArrayList<>();
        int ns = -1, ne = -1;
        for (int i = 0; i < lines.size(); i++) {
            boolean isWrap = i >= start && i <= end && wrap.contains(i);
            if (isWrap) continue;
            if (ns < 0 && i >= start) ns = filtered.size();
            if (i <= end) ne = filtered.size();
            filtered.add(lines.get(i));
        }
        if (ns < 0 || ne < ns) return null;
        return buildBand(filtered, ns, ne, medianLH, runs, fills, rules, false, minBottomEdge);
    }

    /**
     * Horizontal rules (vertical extent at most 1.5pt) clipped to [x0, x1], lying within 2pt of
     * the vertical range and not text underlines, as {y, left, right} sorted by y.
     */
    private static List<double[]> collectRuleSegments(List<double[]> rules, double x0, double x1,
                                                     double top, double bottom,
                                                     List<PosRun> allRuns) {
        List<double[]> segs = new ArrayList<>();
        if (rules == null || x1 <= x0) return segs;
        for (double[] r : rules) {
            if (Math.abs(r[3] - r[1]) > 1.5) continue;
            double sx0 = Math.max(Math.min(r[0], r[2]), x0);
            double sx1 = Math.min(Math.max(r[0], r[2]), x1);
            double y = (r[1] + r[3]) / 2;
            if (sx1 <= sx0 || y < top - 2.0 || y > bottom + 2.0) continue;
            if (isUnderlineSegment(y, sx0, sx1, allRuns)) continue;
            segs.add(new double[]{y, sx0, sx1});
        }
        segs.sort(Comparator.comparingDouble(a -> a[0]));
        return segs;
    }

    /**
     * Groups segments whose y is within 1.5pt of the group's first and keeps the group's y when
     * the union of their horizontal extents covers at least 55% of width w. For w = 200, pieces
     * 0..60 and 50..120 cover 120, above 110, so the level is kept.
     */
    private static List<Double> spanningRuleLevels(List<double[]> segs, double w) {
        List<Double> dedup = new ArrayList<>();
        for (int first = 0; first < segs.size(); ) {
            int last = first;
            while (last + 1 < segs.size()
                    && segs.get(last + 1)[0] - segs.get(first)[0] <= 1.5) {
                last++;
            }
            List<double[]> level = new ArrayList<>(segs.subList(first, last + 1));
            level.sort(Comparator.comparingDouble(a -> a[1]));
            double covered = 0, curL = 0, curR = -1;
            for (double[] sg : level) {
                if (sg[1] > curR) {
                    covered += Math.max(0, curR - curL);
                    curL = sg[1];
                    curR = sg[2];
                } else {
                    curR = Math.max(curR, sg[2]);
                }
            }
            covered += Math.max(0, curR - curL);
            if (covered >= 0.55 * w) dedup.add(segs.get(first)[0]);
            first = last + 1;
        }
        return dedup;
    }

    /**
     * Uses drawn rules as row edges when they describe rows that baselines cannot: at least three
     * spanning levels, the first within the top 15% and the last within the bottom 15% of the
     * range, and no band taller than 3.2 median pitches. Evenly spaced bands (largest under 1.45
     * times the smallest) that are also under 1.7 pitches add nothing and give null.
     */
    private static double[] drawnRowEdges(List<double[]> rules, double x0, double x1, double top, double bottom,
                                          double medianLH, List<PosRun> allRuns) {
        if (rules == null || rules.size() < MIN_ROWS || x1 <= x0) return null;
        double w = x1 - x0;
        List<double[]> segs = collectRuleSegments(rules, x0, x1, top, bottom, allRuns);
        if (segs.size() < MIN_ROWS) return null;
        List<Double> dedup = spanningRuleLevels(segs, w);

        double h = bottom - top;
        if (dedup.size() < MIN_ROWS) return null;
        if (dedup.get(0) > top + 0.15 * h) return null;
        if (dedup.get(dedup.size() - 1) < bottom - 0.15 * h) return null;
        double minB = Double.MAX_VALUE, maxB = 0;
        for (int i = 1; i < dedup.size(); i++) {
            double bh = dedup.get(i) - dedup.get(i - 1);
            if (bh > 3.2 * medianLH) return null;
            minB = Math.min(minB, bh);
            maxB = Math.max(maxB, bh);
        }
        if (maxB < 1.45 * minB && maxB < 1.70 * medianLH) return null;
        // A first rule more than 2pt below the top gets the top inserted as an extra edge,
        // otherwise the rule moves up to the top; the bottom is handled the same way.
        if (dedup.get(0) > top + 2.0) dedup.add(0, top);
        else dedup.set(0, Math.min(dedup.get(0), top));
        if (dedup.get(dedup.size() - 1) < bottom - 2.0) dedup.add(bottom);
        else dedup.set(dedup.size() - 1, Math.max(dedup.get(dedup.size() - 1), bottom));
        double[] out = new double[dedup.size()];
        for (int i = 0; i < dedup.size(); i++) out[i] = dedup.get(i);
        return out;
    }

    /**
     * Finds a tall first row framed by drawing: the first spanning rule level, plus vertical rules
     * in the band's x range that reach that level from above. The median top of at least two such
     * rules is the row top, and the row must be between 2pt and four median pitches tall; returns
     * {top, firstRule}.
     */
    private static double[] drawnTallTopRowBand(List<double[]> rules, double x0, double x1,
                                                double top, double bottom, double medianLH,
                                                List<PosRun> allRuns) {
        if (rules == null || x1 <= x0) return null;
        List<double[]> segs = collectRuleSegments(rules, x0, x1, top, bottom, allRuns);
        List<Double> levels = spanningRuleLevels(segs, x1 - x0);
        if (levels.isEmpty()) return null;
        double firstRule = levels.get(0);

        List<Double> vTops = new ArrayList<>();
        for (double[] r : rules) {
            if (Math.abs(r[3] - r[1]) <= 1.5) continue;
            double rx = (r[0] + r[2]) / 2;
            if (rx < x0 - 2.0 || rx > x1 + 2.0) continue;
            double vt = Math.min(r[1], r[3]);
            double vb = Math.max(r[1], r[3]);
            if (vt > firstRule - 2.0 || vb < firstRule - 2.0) continue;
            vTops.add(vt);
        }
        if (vTops.size() < 2) return null;
        vTops.sort(Comparator.naturalOrder());
        double bandTop = vTops.get(vTops.size() / 2);
        if (firstRule - bandTop < 2.0) return null;
        if (firstRule - bandTop > 4.0 * medianLH) return null;
        return new double[]{bandTop, firstRule};
    }

    /**
     * Replaces histogram columns with drawn vertical rules reaching the first rule of a tall top
     * row, when the rules form a finer grid: more distinct x positions (merged within 1.5pt) than
     * current edges, spanning at least 95% of the current width, matching every current interior
     * edge within 8pt, and crossing no text run's body.
     */
    private static double[] drawnColLadder(List<double[]> rules, double[] tallTopBand,
                                           double[] colEdges, List<PosRun> bandRuns) {
        if (rules == null || tallTopBand == null || colEdges == null || colEdges.length < 2) return null;
        boolean dbg = System.getenv("GRIDCOLDBG") != null;
        double firstRule = tallTopBand[1];
        List<Double> xs = new ArrayList<>();
        for (double[] r : rules) {
            if (Math.abs(r[3] - r[1]) <= 1.5) continue;
            double rx = (r[0] + r[2]) / 2;
            if (rx < colEdges[0] - 2.0 || rx > colEdges[colEdges.length - 1] + 2.0) continue;
            double vt = Math.min(r[1], r[3]);
            double vb = Math.max(r[1], r[3]);
            if (vt > firstRule - 2.0 || vb < firstRule - 2.0) continue;
            boolean seen = false;
            for (double x : xs) if (Math.abs(x - rx) <= 1.5) { seen = true; break; }
            if (!seen) xs.add(rx);
        }
        xs.sort(Comparator.naturalOrder());
        if (xs.size() <= colEdges.length) {
            if (dbg) System.err.println("GRIDCOLDBG reject notFiner drawn=" + xs.size() + " have=" + colEdges.length + " drawnX=" + xs + " haveX=" + java.util.Arrays.toString(colEdges));
            return null;
        }
        double have = colEdges[colEdges.length - 1] - colEdges[0];
        if (!(xs.get(xs.size() - 1) - xs.get(0) >= 0.95 * have)) {
            if (dbg) System.err.printf(Locale.ROOT, "GRIDCOLDBG reject span drawn=%.1f..%.1f have=%.1f..%.1f%n", xs.get(0), xs.get(xs.size()-1), colEdges[0], colEdges[colEdges.length-1]);
            return null;
        }
        for (int k = 1; k + 1 < colEdges.length; k++) {
            boolean matched = false;
            for (double x : xs) if (Math.abs(x - colEdges[k]) < 8.0) { matched = true; break; }
            if (!matched) {
                if (dbg) System.err.printf(Locale.ROOT, "GRIDCOLDBG reject disagree edge=%.1f drawn=%s%n", colEdges[k], xs);
                return null;
            }
        }
        // For each interior rule x and each run extending more than 2pt past it on both sides,
        // look for a vertical rule at that x covering at least half the run's body height, taken
        // as 0.7 font sizes above its baseline; such a rule cuts through text, so the ladder is
        // rejected.
        for (int i = 1; i + 1 < xs.size(); i++) {
            double e = xs.get(i);
            for (PosRun r : bandRuns) {
                if (r.text == null || r.text.isBlank() || r.invisible || r.rotated
                        || r.isHeaderFooter) continue;
                if (r.x >= e - 2.0 || r.right() <= e + 2.0) continue;
                double bodyH = 0.7 * Math.max(r.fontSizePt, 1.0);
                for (double[] v : rules) {
                    if (Math.abs(v[3] - v[1]) <= 1.5) continue;
                    if (Math.abs((v[0] + v[2]) / 2 - e) > 1.5) continue;
                    double overlap = Math.min(Math.max(v[1], v[3]), r.y)
                            - Math.max(Math.min(v[1], v[3]), r.y - bodyH);
                    if (overlap >= 0.5 * bodyH) {
                        if (dbg) System.err.printf(Locale.ROOT,
                                "GRIDCOLDBG reject cutsInk edge=%.1f run='%s' x=%.1f..%.1f y=%.1f%n",
                                e, r.text, r.x, r.right(), r.y);
                        return null;
                    }
                }
            }
        }
        double[] out = new double[xs.size()];
        for (int i = 0; i < out.length; i++) out[i] = xs.get(i);
        // The outer edges never shrink inside the current grid.
        out[0] = Math.min(out[0], colEdges[0]);
        out[out.length - 1] = Math.max(out[out.length - 1], colEdges[colEdges.length - 1]);
        if (dbg) System.err.printf(Locale.ROOT, "GRIDCOLDBG adopt cols %d -> %d edges=%s have=%s%n",
                colEdges.length - 1, out.length - 1, java.util.Arrays.toString(out), java.util.Arrays.toString(colEdges));
        return out;
    }

    /**
     * A segment is an underline when it lies between 3% of a font size above and 24% below some
     * run's baseline and covers at least 55% of that run's width; for 10pt text, from 0.3pt above
     * to 2.4pt below.
     */
    private static boolean isUnderlineSegment(double y, double sx0, double sx1,
                                              List<PosRun> runs) {
        for (PosRun r : runs) {
            if (r.rotated || r.invisible || r.width < 1.0) continue;
            double fs = Math.max(r.fontSizePt, 1.0);
            double below = y - r.y;
            if (below < -0.03 * fs || below > 0.24 * fs) continue;
            double overlap = Math.min(r.right(), sx1) - Math.max(r.x, sx0);
            if (overlap >= 0.55 * r.width) return true;
        }
        return false;
    }

    /**
     * For bands under ten lines, rebuilds with a gutter tolerance of one crossing line, so one run
     * spilling over a gutter no longer erases it; from ten lines up, GUTTER_ROW_FRAC already
     * allows at least one.
     */
    private static Table buildGutterOutlierRetry(List<TextLine> lines, int start, int end,
                                                 double medianLH,
                                                 List<PosRun> allRuns, List<double[]> fills, List<double[]> rules) {
        if (end - start + 1 >= 10) return null;
        return buildBand(lines, start, end, medianLH, allRuns, fills, rules, false, 0.0, 1);
    }

    /**
     * Longest stretch of consecutive empty cells in the column as {firstRow, length}; the earliest
     * wins on ties, and null is returned when the column has no empty cell.
     */
    private static int[] longestEmptyRun(Table t, int col) {
        int rows = t.rows();
        int bestStart = -1, bestLen = 0;
        int curStart = -1, curLen = 0;
        for (int r = 0; r < rows; r++) {
            if (t.cells.get(r).get(col).isEmpty()) {
                if (curLen == 0) curStart = r;
                curLen++;
                if (curLen > bestLen) { bestLen = curLen; bestStart = curStart; }
            } else {
                curLen = 0;
            }
        }
        return bestLen == 0 ? null : new int[]{bestStart, bestLen};
    }

    /**
     * The upper median of trimmed non-empty cell lengths must be at least eight characters.
     */
    private static boolean columnCellsLookSubstantial(Table t, int col) {
        List<Integer> lens = new ArrayList<>();
        for (int r = 0; r < t.rows(); r++) {
            String txt = cellText(t.cells.get(r).get(col)).trim();
            if (!txt.isEmpty()) lens.add(txt.length());
        }
        if (lens.isEmpty()) return false;
        Collections.sort(lens);
        return lens.get(lens.size() / 2) >= CONTAM_MEDIAN_CELL_LEN;
    }

    /**
     * Flags a first column that is empty over a long stretch yet holds long text: removing it must
     * leave two columns, the columns must not come from sub-splitting, and the empty stretch must
     * reach max(8, 30% of rows); for 40 rows that is 12.
     */
    private static boolean leadingColumnContaminated(Table t) {
        final int rows = t.rows();
        final int cols = t.cols();
        if (cols - 1 < MIN_COLS || t.evidenceCols != 0) return false;
        int[] run = longestEmptyRun(t, 0);
        if (run == null) return false;
        int floor = Math.max(CONTAM_EMPTY_RUN_MIN_ROWS,
                (int) Math.ceil(CONTAM_EMPTY_RUN_MIN_FRAC * rows));
        return run[1] >= floor && columnCellsLookSubstantial(t, 0);
    }

    /**
     * Copy of the table without column 0; row edges, the drawn-band flag, evidence rows and
     * creation tag carry over.
     */
    private static Table dropLeadingColumn(Table t) {
        final int rows = t.rows(), cols = t.cols();
        Table out = new Table();
        out.creationTag = t.creationTag;
        out.drawnRowBands = t.drawnRowBands;
        out.evidenceRows = t.evidenceRows;
        out.rowEdges = t.rowEdges;
        out.colEdges = Arrays.copyOfRange(t.colEdges, 1, t.colEdges.length);
        out.colSpan = new int[rows][cols - 1];
        for (int r = 0; r < rows; r++) {
            List<List<PosRun>> row = t.cells.get(r);
            out.cells.add(new ArrayList<>(row.subList(1, cols)));
            // Cells covered by a span that started in column 0 lose their owner and become plain
            // cells: a row [3,0,0,1] becomes [1,1,1].
            int ownerSpan = t.colSpan == null ? 1 : t.colSpan[r][0];
            for (int j = 1; j < cols; j++) {
                int old = t.colSpan == null ? 1 : t.colSpan[r][j];
                out.colSpan[r][j - 1] = (old == 0 && j < ownerSpan) ? 1 : old;
            }
        }
        if (t.cellFill != null) {
            out.cellFill = new int[rows][cols - 1];
            for (int r = 0; r < rows; r++) {
                System.arraycopy(t.cellFill[r], 1, out.cellFill[r], 0, cols - 1);
            }
        }
        return out;
    }

    /**
     * Split points where a column regime changes. For every column but the last, an empty stretch
     * of at least max(8, 30% of rows) touching the first or last row marks the row where it ends
     * or begins, provided three rows remain on each side; with 20 rows and column 1 empty in rows
     * 0..9, the boundary is row 10. Boundaries nearest the middle come first and map to the first
     * page line whose baseline reaches that row edge within 0.5pt.
     */
    private static List<Integer> findRegimeSplitCandidates(Table t, List<TextLine> lines) {
        final int rows = t.rows();
        final int cols = t.cols();
        List<Integer> out = new ArrayList<>();
        if (cols < MIN_COLS || rows < MIN_ROWS * 2) return out;
        int floor = Math.max(CONTAM_EMPTY_RUN_MIN_ROWS,
                (int) Math.ceil(CONTAM_EMPTY_RUN_MIN_FRAC * rows));
        TreeSet<Integer> boundaryRows = new TreeSet<>();
        for (int c = 0; c < cols - 1; c++) {
            int[] run = longestEmptyRun(t, c);
            if (run == null) continue;
            int rs = run[0], len = run[1];
            boolean edgeAnchored = (rs == 0) || (rs + len == rows);
            if (!edgeAnchored || len < floor) continue;
            int boundaryRow = rs == 0 ? len : rs;
            if (boundaryRow < MIN_ROWS || rows - boundaryRow < MIN_ROWS) continue;
            boundaryRows.add(boundaryRow);
        }
        if (System.getenv("CONTAMDBG") != null) System.err.println("CONTAMDBG split: rows=" + rows + " cols=" + cols + " candidates=" + boundaryRows);
        if (boundaryRows.isEmpty()) return out;
        List<Integer> ordered = new ArrayList<>(boundaryRows);
        final int mid = rows / 2;
        ordered.sort(Comparator.comparingInt(b -> Math.abs(b - mid)));
        for (int boundaryRow : ordered) {
            double splitY = t.rowEdges[boundaryRow];
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).baseline >= splitY - 0.5) {
                    out.add(i);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Page line range of the table (baselines within 1pt of its outer row edges), cut before
     * splitIdx into {start, splitIdx-1, splitIdx, end}; null unless splitIdx lies after the first
     * line and no later than the last.
     */
    private static int[] regimeSplitRange(Table t, List<TextLine> lines, int splitIdx) {
        final int rows = t.rows();
        double top = t.rowEdges[0], bottom = t.rowEdges[rows];
        int newStart = -1, newEnd = -1;
        for (int i = 0; i < lines.size(); i++) {
            double bl = lines.get(i).baseline;
            if (bl < top - 1.0) continue;
            if (bl > bottom + 1.0) break;
            if (newStart < 0) newStart = i;
            newEnd = i;
        }
        if (newStart < 0 || splitIdx <= newStart || splitIdx > newEnd) return null;
        return new int[]{newStart, splitIdx - 1, splitIdx, newEnd};
    }

    /**
     * Boundaries before a repeated caption: each capital caption row with three rows on both sides
     * is extended upward through digit-free rows, and the resulting top needs three rows on each
     * side, two or more digit rows above it and some digit row below the caption.
     */
    private static List<Integer> repeatedHeaderSplitCandidates(Table t, List<TextLine> lines) {
        List<Integer> out = new ArrayList<>();
        final int rows = t.rows();
        final int cols = t.cols();
        if (cols < MIN_COLS || rows < MIN_ROWS * 2) return out;
        TreeSet<Integer> boundaryRows = new TreeSet<>();
        for (int row = MIN_ROWS; row <= rows - MIN_ROWS; row++) {
            if (!isCapitalCaptionRow(t, row)) continue;
            int top = row;
            while (top > 0 && !rowHasDigit(t, top - 1)) top--;
            if (top < MIN_ROWS || rows - top < MIN_ROWS) continue;
            int figureRowsAbove = 0;
            for (int r = 0; r < top; r++) {
                if (rowHasDigit(t, r)) figureRowsAbove++;
            }
            boolean figuresBelow = false;
            for (int r = row + 1; r < rows && !figuresBelow; r++) {
                figuresBelow = rowHasDigit(t, r);
            }
            if (figureRowsAbove >= 2 && figuresBelow) {
                boundaryRows.add(top);
            }
        }
        if (System.getenv("HDRSPLITDBG") != null) System.err.println("HDRSPLITDBG rows=" + rows + " cols=" + cols + " boundaries=" + boundaryRows);
        for (int boundaryRow : boundaryRows) {
            double splitY = t.rowEdges[boundaryRow];
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).baseline >= splitY - 0.5) {
                    out.add(i);
                    break;
                }
            }
        }
        return out;
    }

    private static boolean rowHasDigit(Table t, int row) {
        for (List<PosRun> cell : t.cells.get(row)) {
            String s = cellText(cell);
            for (int i = 0; i < s.length(); i++) {
                if (Character.isDigit(s.charAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds a split half with its own columns, falling back to the parent's edges; null when
     * neither passes accept.
     */
    private static Table buildSplitHalf(List<TextLine> half, double medianLH, List<PosRun> allRuns,
                                        List<double[]> fills, List<double[]> rules,
                                        double[] parentColEdges, boolean geometricGridConfirmed) {
        Table fresh = buildBand(half, 0, half.size() - 1, medianLH, allRuns, fills, rules);
        if (fresh != null && accept(fresh, geometricGridConfirmed)) return fresh;
        Table preset = buildBand(half, 0, half.size() - 1, medianLH, allRuns, fills, rules,
                false, 0.0, 0, parentColEdges);
        return preset != null && accept(preset, geometricGridConfirmed) ? preset : null;
    }

    /**
     * Copies line fields into new TextLine objects with their own runs lists, so folding or
     * appending runs on the copy leaves the original lines intact; the PosRun objects themselves
     * are shared.
     */
    private static List<TextLine> cloneLineRange(List<TextLine> lines, int from, int to) {
        List<TextLine> out = new ArrayList<>(to - from + 1);
        for (int i = from; i <= to; i++) {
            TextLine src = lines.get(i);
            TextLine copy = new TextLine();
            copy.baseline = src.baseline;
            copy.maxSize = src.maxSize;
            copy.left = src.left;
            copy.right = src.right;
            copy.contentBottom = src.contentBottom;
            copy.contentTop = src.contentTop;
            copy.foldedLines = src.foldedLines;
            copy.chainY = src.chainY;
            copy.runs.addAll(src.runs);
            out.add(copy);
        }
        return out;
    }

    /**
     * Overload chain supplying defaults: no caption-row protection, no minimum bottom edge, no
     * gutter tolerance and no preset columns.
     */
    private static Table buildBand(List<TextLine> lines, int start, int end, double medianLH,
                                   List<PosRun> allRuns, List<double[]> fills, List<double[]> rules) {
        return buildBand(lines, start, end, medianLH, allRuns, fills, rules, false, 0.0);
    }

    private static Table buildBand(List<TextLine> lines, int start, int end, double medianLH,
                                   List<PosRun> allRuns, List<double[]> fills, List<double[]> rules,
                                   boolean keepCaptionRow0) {
        return buildBand(lines, start, end, medianLH, allRuns, fills, rules, keepCaptionRow0, 0.0);
    }

    private static Table buildBand(List<TextLine> lines, int start, int end, double medianLH,
                                   List<PosRun> allRuns, List<double[]> fills, List<double[]> rules,
                                   boolean keepCaptionRow0, double minBottomEdge) {
        return buildBand(lines, start, end, medianLH, allRuns, fills, rules, keepCaptionRow0, minBottomEdge, 0);
    }

    private static Table buildBand(List<TextLine> lines, int start, int end, double medianLH,
                                   List<PosRun> allRuns, List<double[]> fills, List<double[]> rules,
                                   boolean keepCaptionRow0, double minBottomEdge,
                                   int gutterMinTolerantRows) {
        return buildBand(lines, start, end, medianLH, allRuns, fills, rules, keepCaptionRow0, minBottomEdge,
                gutterMinTolerantRows, null);
    }

    /**
     * Turns lines start..end into a Table: fixes column edges, adjusts the band's first and last
     * line, clones the range and folds wrapped item lines, groups lines into rows, derives or
     * adopts row edges, sub-splits wide columns, rejects fill-in forms, places every usable page
     * run by its reference point, then sets spans, checkbox merges, fills and header and group
     * adjustments. Returns null when the band has no width, fewer than two columns, or looks like
     * a form.
     */
    private static Table buildBand(List<TextLine> lines, int start, int end, double medianLH,
                                   List<PosRun> allRuns, List<double[]> fills, List<double[]> rules,
                                   boolean keepCaptionRow0, double minBottomEdge,
                                   int gutterMinTolerantRows, double[] presetColEdges) {
        double bandLeft = Double.MAX_VALUE, bandRight = -Double.MAX_VALUE;
        for (int i = start; i <= end; i++) {
            bandLeft = Math.min(bandLeft, lines.get(i).left);
            bandRight = Math.max(bandRight, lines.get(i).right);
        }
        if (!(bandRight > bandLeft)) {
            return null;
        }

        // A preset array is cloned because its outer edges are widened below.
        double[] colEdges = presetColEdges != null ? presetColEdges.clone()
                : columnBoundaries(lines, start, end, bandLeft, bandRight, gutterMinTolerantRows);
        if (colEdges.length < MIN_COLS + 1) {
            return null;
        }

        // Pulls up to three lines above start into the band when each is within the row gap and
        // populates two or more columns; on a cloned list start is 0 and nothing is added.
        for (int guard = 3; start > 0 && guard-- > 0; ) {
            TextLine prev = lines.get(start - 1);
            double gap = lines.get(start).baseline - prev.baseline;
            if (gap <= 0 || gap > ROW_GAP_FACTOR * medianLH
                    || populatedCols(prev, colEdges) < MIN_COLS) break;
            start--;
        }
        // Drops leading lines whose run centres fall in fewer than two columns, always keeping the
        // last line.
        while (start < end && centreCols(lines.get(start), colEdges) < MIN_COLS) {
            start++;
        }

        // If a uniform header row follows some prose-like lines and leaves at least three rows
        // with the rest, the band starts at the header, unless those lines are packed at half a
        // pitch or less, as a multi-line header would be.
        int hdr = firstUniformHeaderRow(lines, start, end, colEdges);
        if (hdr > start && end - hdr >= MIN_ROWS - 1) {
            boolean prefixProse = true;
            for (int i = start; i < hdr && prefixProse; i++) {
                prefixProse = proseLikeRow(lines.get(i), colEdges);
            }
            if (prefixProse) {
                boolean allTight = true;
                for (int tight = start; tight < hdr && allTight; tight++) {
                    double gap = lines.get(tight + 1).baseline - lines.get(tight).baseline;
                    allTight = gap > 0 && gap <= 0.5 * medianLH;
                }
                if (!allTight) start = hdr;
            }
        }

        // The drawn tall top row is searched from four median pitches above the first line to one
        // pitch below the last.
        double[] tallTopBand = drawnTallTopRowBand(rules, bandLeft, bandRight,
                lines.get(start).baseline - 4.0 * medianLH,
                lines.get(end).baseline + medianLH, medianLH, allRuns);
        if (tallTopBand != null && System.getenv("HMRGDBG") != null) System.err.println(String.format("HMRGDBG drawn tall top row band y=[%.2f..%.2f] x=[%.1f..%.1f]", tallTopBand[0], tallTopBand[1], bandLeft, bandRight));

        // Numeric trimming: the body runs from the first to the last line holding a numeric cell;
        // up to three short-cell lines directly above join it as headers, and so do lines inside a
        // drawn tall top row above the numbers.
        int firstNum = -1, lastNum = -1;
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
            while (hs > start && firstNum - hs < MIN_ROWS
                    && rowAllShortCells(lines.get(hs - 1), colEdges)) {
                hs--;
            }
            if (tallTopBand != null && lines.get(firstNum).baseline > tallTopBand[1]) {
                while (hs > start
                        && lines.get(hs - 1).baseline > tallTopBand[0]
                        && lines.get(hs - 1).baseline <= tallTopBand[1]) {
                    hs--;
                }
            }
            // The band is trimmed to that body only when the cut lines, ignoring full record rows,
            // show prose (a 30+ character cell, eight or more runs, or a non-numeric tail line
            // with one populated column), none of them is numeric, and three or more rows remain.
            boolean outsideProse = false;
            boolean outsideNumeric = false;
            for (int i = start; i < hs; i++) {
                if (isFullRecordRow(lines.get(i), colEdges)) continue;
                outsideProse |= rowHasLongCell(lines.get(i), colEdges) || lines.get(i).runs.size() >= 8;
                outsideNumeric |= rowHasNumericCell(lines.get(i), colEdges);
            }
            for (int i = lastNum + 1; i <= end; i++) {
                TextLine tl = lines.get(i);
                if (isFullRecordRow(tl, colEdges)) continue;
                boolean tailNumeric = rowHasNumericCell(tl, colEdges);
                outsideProse |= rowHasLongCell(tl, colEdges) || tl.runs.size() >= 8
                        || (!tailNumeric && populatedCols(tl, colEdges) <= 1);
                outsideNumeric |= tailNumeric;
            }
            if (outsideProse && !outsideNumeric && (hs > start || lastNum < end)
                    && lastNum - hs + 1 >= MIN_ROWS) {
                start = hs;
                end = lastNum;
            }
        }

        // Outer column edges widen to cover every line of the final range, including lines pulled
        // in from above.
        for (int i = start; i <= end; i++) {
            bandLeft = Math.min(bandLeft, lines.get(i).left);
            bandRight = Math.max(bandRight, lines.get(i).right);
        }
        colEdges[0] = Math.min(colEdges[0], bandLeft);
        colEdges[colEdges.length - 1] = Math.max(colEdges[colEdges.length - 1], bandRight);

        if (System.getenv("CFDBG") != null) {
            System.err.println(String.format("CFDBG band lines=%d cols=%d x=[%.0f..%.0f]", end - start + 1, colEdges.length - 1, colEdges[0], colEdges[colEdges.length - 1]));
            for (int i = start; i <= end; i++) {
                TextLine ln = lines.get(i);
                StringBuilder sb = new StringBuilder();
                for (int c = 0; c < colEdges.length - 1; c++) {
                    double yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
                    int n = 0; String first = "";
                    for (PosRun r : ln.runs) {
                        double cx = r.x + r.width / 2;
                        if (cx < colEdges[c] || cx >= colEdges[c + 1]) continue;
                        yMin = Math.min(yMin, r.y); yMax = Math.max(yMax, r.y);
                        if (n == 0 && r.text != null) first = r.text.substring(0, Math.min(14, r.text.length()));
                        n++;
                    }
                    sb.append(n == 0 ? " | -" : String.format(" | n=%d dy=%.1f '%s'", n, yMax - yMin, first));
                }
                System.err.println(String.format("CFDBG  L%02d bl=%.1f sz=%.1f%s", i - start, ln.baseline, ln.maxSize, sb));
            }
        }

        // Works on a clone re-indexed from 0, so the folds and merges below never touch the
        // caller's lines.
        lines = cloneLineRange(lines, start, end);
        end = lines.size() - 1;
        start = 0;
        {
            // Folds wrapped item descriptions into the line above; indices are collected bottom-up
            // and processed in that order, so removals never shift a pending index and a chain of
            // wraps accumulates into its first line.
            List<Integer> folded = new ArrayList<>();
            for (int q = end; q > start; q--) {
                if (isWrapContinuationLine(lines.get(q), lines.get(q - 1))) folded.add(q);
            }
            if (!folded.isEmpty()) {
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
                if (System.getenv("P58DBG") != null) System.err.println("P58DBG fold " + folded.size() + " wrap lines into their owners");
            }
        }
        // Header merge: when two or more lines precede the first line with an amount run, all have
        // cells of at most 50 characters, and each follows the previous within half a median
        // pitch, they become one header row.
        int firstDataLine = -1;
        for (int i = start; i <= end; i++) {
            boolean hasAmount = false;
            for (PosRun r : lines.get(i).runs) if (isAmountRun(r)) { hasAmount = true; break; }
            if (hasAmount) { firstDataLine = i; break; }
        }
        boolean mergeHeader = firstDataLine > start + 1;
        for (int i = start; mergeHeader && i < firstDataLine; i++) {
            mergeHeader = rowAllShortCells(lines.get(i), colEdges);
        }
        for (int tight = start; mergeHeader && tight < firstDataLine - 1; tight++) {
            double gap = lines.get(tight + 1).baseline - lines.get(tight).baseline;
            mergeHeader = gap > 0 && gap <= 0.5 * medianLH;
        }

        // Lines whose baselines fall in the drawn tall top row's (top, firstRule] range form one
        // contiguous block; two or more such lines become one row, which takes precedence over the
        // header merge.
        int tallTopFirst = -1, tallTopLast = -1;
        if (tallTopBand != null) {
            for (int k = start; k <= end; k++) {
                if (lines.get(k).baseline > tallTopBand[0] && lines.get(k).baseline <= tallTopBand[1]) {
                    if (tallTopFirst < 0) tallTopFirst = k;
                    tallTopLast = k;
                } else if (tallTopFirst >= 0) {
                    break;
                }
            }
        }
        boolean drawnHeaderMerge = tallTopFirst >= 0 && tallTopLast > tallTopFirst;
        boolean drawnHeaderMergeRow0 = drawnHeaderMerge && tallTopFirst == start;
        List<int[]> rowGroups = new ArrayList<>();
        if (drawnHeaderMerge) {
            for (int k = start; k < tallTopFirst; k++) rowGroups.add(new int[]{k, k});
            rowGroups.add(new int[]{tallTopFirst, tallTopLast});
            for (int k = tallTopLast + 1; k <= end; k++) rowGroups.add(new int[]{k, k});
            if (System.getenv("HMRGDBG") != null) System.err.println(String.format("HMRGDBG drawn header band merged %d lines [%d..%d] into one row", tallTopLast - tallTopFirst + 1, tallTopFirst, tallTopLast));
        } else if (mergeHeader) {
            rowGroups.add(new int[]{start, firstDataLine - 1});
            for (int k = firstDataLine; k <= end; k++) {
                rowGroups.add(new int[]{k, k});
            }
            if (System.getenv("HMRGDBG") != null) System.err.println(String.format("HMRGDBG merged %d header lines [%d..%d) into one row", firstDataLine - start, start, firstDataLine));
        } else {
            for (int k = start; k <= end; k++) {
                rowGroups.add(new int[]{k, k});
            }
        }
        // A row group merges into the previous one when isLabelWrapTail holds for its first line
        // and the previous group's last line; walking backward lets chains collapse, and a merge
        // into row 0 is recorded so the header split at the end is skipped.
        boolean row0LabelWrapMerged = false;
        for (int gi = rowGroups.size() - 1; gi > 0; gi--) {
            TextLine cur = lines.get(rowGroups.get(gi)[0]);
            TextLine prevOwner = lines.get(rowGroups.get(gi - 1)[1]);
            if (isLabelWrapTail(cur, prevOwner, colEdges, medianLH)) {
                if (gi - 1 == 0) row0LabelWrapMerged = true;
                rowGroups.get(gi - 1)[1] = rowGroups.get(gi)[1];
                rowGroups.remove(gi);
            }
        }
        int rows = rowGroups.size();
        int cols = colEdges.length - 1;

        // Row edges: the top 0.9 font sizes above the first row's top, interior edges halfway
        // between one row's bottom and the next row's top, and the bottom 0.4 font sizes below the
        // last row or at minBottomEdge if lower. Baselines 100 and 114 give an edge at 107.
        double[] rowEdges = new double[rows + 1];
        TextLine firstTL = lines.get(rowGroups.get(0)[0]);
        rowEdges[0] = (firstTL.contentTop > 0 ? firstTL.contentTop : firstTL.baseline)
                - 0.9 * firstTL.maxSize;
        for (int k = 1; k < rows; k++) {
            TextLine prevLine = lines.get(rowGroups.get(k - 1)[1]);
            double prevBottom = prevLine.contentBottom > 0 ? prevLine.contentBottom : prevLine.baseline;
            TextLine curLine = lines.get(rowGroups.get(k)[0]);
            double curTop = curLine.contentTop > 0 ? curLine.contentTop : curLine.baseline;
            rowEdges[k] = (prevBottom + curTop) / 2;
        }
        int lastLine = rowGroups.get(rows - 1)[1];
        TextLine lastTL = lines.get(lastLine);
        double lastBottom = lastTL.contentBottom > 0 ? lastTL.contentBottom : lastTL.baseline;
        rowEdges[rows] = Math.max(lastBottom + 0.4 * lastTL.maxSize, minBottomEdge);

        boolean drawnRows = false;
        // Drawn rules replace baseline rows only when there are at least three and at most 85% as
        // many as baseline rows, so that they group lines: 10 baseline rows and 6 drawn bands
        // qualify, 9 drawn bands do not.
        double[] drawn = drawnRowEdges(rules, colEdges[0], colEdges[cols],
                rowEdges[0], rowEdges[rows], medianLH, allRuns);
        int baselineRows = rows;
        if (drawn != null && drawn.length - 1 >= MIN_ROWS
                && drawn.length - 1 <= 0.85 * rows) {
            rowEdges = drawn;
            rows = drawn.length - 1;
            drawnRows = true;
        }

        List<Double> syntheticEdges = new ArrayList<>();
        List<PosRun> bandRuns = new ArrayList<>();
        for (int k = start; k <= end; k++) {
            bandRuns.addAll(lines.get(k).runs);
        }
        int preSplitCols = colEdges.length - 1;
        // subSplitWideColumns may add columns, and any added count is recorded in evidenceCols
        // below; a drawn column ladder, when found, supersedes them and all its interior edges
        // become the synthetic edges handed to applySyntheticSpans.
        colEdges = TableDetector.subSplitWideColumns(colEdges, rowEdges, bandRuns, syntheticEdges);
        cols = colEdges.length - 1;
        double[] drawnCols = drawnColLadder(rules, tallTopBand, colEdges, bandRuns);
        if (drawnCols != null) {
            colEdges = drawnCols;
            cols = colEdges.length - 1;
            syntheticEdges.clear();
            for (int k = 1; k < cols; k++) syntheticEdges.add(colEdges[k]);
        }

        // Form check: count horizontal rules within the grid's height that have no other
        // horizontal rule within 2.5pt in y and have a text run ending left of the rule's start,
        // from 14pt above to 1pt below it. Any rule taller than wide resets the count to zero and
        // ends the check. Reaching max(3, 60% of rows) rejects the band; for 10 rows, six rules.
        int formUnderlines = 0;
        for (double[] r : rules) {
            if (r[2] - r[0] < r[3] - r[1]) { formUnderlines = 0; break; }
            double ry = (r[1] + r[3]) / 2;
            if (ry < rowEdges[0] - 2.0 || ry > rowEdges[rows] + 2.0) continue;
            boolean solitaire = true;
            for (double[] r2 : rules) {
                if (r2 == r || r2[2] - r2[0] < r2[3] - r2[1]) continue;
                if (Math.abs((r2[1] + r2[3]) / 2 - ry) <= 2.5) { solitaire = false; break; }
            }
            if (!solitaire) continue;
            for (PosRun lp : bandRuns) {
                if (lp.text == null || lp.text.isBlank()) continue;
                if (lp.y > ry + 1.0 || lp.y < ry - 14.0) continue;
                if (lp.right() > r[0] + 2.0) continue;
                formUnderlines++;
                break;
            }
        }
        if (formUnderlines >= Math.max(3, (int) Math.ceil(0.6 * rows))) {
            return null;
        }

        Table t = new Table();
        t.creationTag = "UnruledTableDetector:928";
        // evidenceCols keeps the column count before sub-splitting when splitting added columns.
        if (cols > preSplitCols) {
            t.evidenceCols = preSplitCols;
        }
        t.drawnRowBands = drawnRows;
        if (drawnRows) t.evidenceRows = baselineRows;
        // Folded source lines raise evidenceRows to the larger row count plus the folded lines: 5
        // rows with 4 folded lines give 9.
        int foldedEvidence = 0;
        for (int k = start; k <= end; k++) foldedEvidence += lines.get(k).foldedLines;
        if (foldedEvidence > 0) {
            t.evidenceRows = Math.max(t.evidenceRows, Math.max(rows, baselineRows) + foldedEvidence);
            t.foldedLines = foldedEvidence;
        }
        t.colEdges = colEdges;
        t.rowEdges = rowEdges;
        for (int k = 0; k < rows; k++) {
            List<List<PosRun>> row = new ArrayList<>();
            for (int j = 0; j < cols; j++) {
                row.add(new ArrayList<>());
            }
            t.cells.add(row);
        }

        // Every usable run on the page, not just the band's lines, is placed by a reference point:
        // its horizontal centre and a y 0.3 font sizes above its baseline; points more than TOL
        // outside the grid are skipped.
        double x0 = colEdges[0], x1 = colEdges[cols];
        double y0 = rowEdges[0], y1 = rowEdges[rows];
        for (PosRun r : allRuns) {
            if (!usable(r)) {
                continue;
            }
            double cx = r.x + r.width / 2;
            double cy = r.y - 0.3 * r.fontSizePt;
            if (cx < x0 - TOL || cx > x1 + TOL || cy < y0 - TOL || cy > y1 + TOL) {
                continue;
            }
            int col;
            // Runs wider than half the table are placed by a probe 1pt inside their left end, so a
            // long run lands in the column where it starts rather than where its centre falls.
            if (r.width > 0.5 * (x1 - x0)) {
                double probe = Math.max(x0, r.x) + 1.0;
                col = edgeIndex(colEdges, probe);
                if (col < 0) {
                    col = band(colEdges, probe);
                }
            } else {
                col = band(colEdges, cx);
            }
            // rowBand tries exact half-open row bands first and TOL-widened ones as a fallback.
            int rowIdx = rowBand(rowEdges, cy);
            if (col >= 0 && rowIdx >= 0) {
                t.cells.get(rowIdx).get(col).add(r);
            }
        }
        // Within a cell, runs are put in reading order with a same-line tolerance of half the
        // larger font size.
        for (List<List<PosRun>> row : t.cells) {
            for (List<PosRun> cell : row) {
                PosRun.sortReadingOrder(cell,
                        (a, p) -> 0.5 * Math.max(Math.max(a.fontSizePt, p.fontSizePt), 1.0));
            }
        }

        // A row whose only filled cell is the first of three or more columns spans the full width;
        // covered cells get 0.
        t.colSpan = new int[rows][cols];
        for (int k = 0; k < rows; k++) {
            int filled = 0, firstCol = -1;
            for (int j = 0; j < cols; j++) {
                t.colSpan[k][j] = 1;
                if (!t.cells.get(k).get(j).isEmpty()) {
                    filled++;
                    if (firstCol < 0) firstCol = j;
                }
            }
            if (filled == 1 && firstCol == 0 && cols >= 3) {
                t.colSpan[k][0] = cols;
                for (int j = 1; j < cols; j++) t.colSpan[k][j] = 0;
            }
        }

        // A cell holding only a checkbox glyph absorbs the label in the next cell when the label's
        // first run is on the same baseline within half the box's font size and starts between 3pt
        // left and 12pt right of the box's end; the pair becomes a two-column span.
        for (int k = 0; k < rows; k++) {
            for (int j = 0; j + 1 < cols; j++) {
                if (t.colSpan[k][j] != 1 || t.colSpan[k][j + 1] != 1) continue;
                List<PosRun> box = t.cells.get(k).get(j);
                List<PosRun> label = t.cells.get(k).get(j + 1);
                if (box.size() != 1 || label.isEmpty() || !isCheckboxRun(box.get(0))) continue;
                PosRun b = box.get(0);
                PosRun first = label.get(0);
                if (Math.abs(first.y - b.y) > 0.5 * Math.max(b.fontSizePt, 1)) continue;
                double gap = first.x - b.right();
                if (gap < -3.0 || gap > 12.0) continue;
                box.addAll(label);
                label.clear();
                t.colSpan[k][j] = 2;
                t.colSpan[k][j + 1] = 0;
            }
        }

        TableDetector.applySyntheticSpans(t, syntheticEdges);

        // cellFill holds -1 for no fill, otherwise the integer of the fill's fifth value; cells
        // covered by a span are skipped and the first fill that matches wins.
        if (fills != null && !fills.isEmpty()) {
            t.cellFill = new int[rows][cols];
            for (int[] fr : t.cellFill) Arrays.fill(fr, -1);
            for (int r = 0; r < rows; r++) {
                double cy = 0.5 * (rowEdges[r] + rowEdges[r + 1]);
                double ch = (rowEdges[r + 1] - rowEdges[r]);
                for (int c = 0; c < cols; c++) {
                    if (t.colSpan[r][c] == 0) continue;
                    double cx = 0.5 * (colEdges[c] + colEdges[c + 1]);
                    double cw = (colEdges[c + 1] - colEdges[c]);
                    for (double[] f : fills) {
                        int spanR = 0, spanC = 0;
                        for (int rr = 0; rr < rows; rr++) {
                            double ry = 0.5 * (rowEdges[rr] + rowEdges[rr + 1]);
                            if (f[1] <= ry && ry <= f[3]) spanR++;
                        }
                        for (int cc = 0; cc < cols; cc++) {
                            double rx = 0.5 * (colEdges[cc] + colEdges[cc + 1]);
                            if (f[0] <= rx && rx <= f[2]) spanC++;
                        }
                        if (System.getenv("UTFDBG") != null && c == 0) System.err.printf("UTFDBG r=%d c=%d cx=%.1f cy=%.1f cw=%.1f ch=%.1f | f=[%.1f,%.1f,%.1f,%.1f] rgb=%06x spanR=%d spanC=%d covW=%.2f covH=%.2f inX=%b inY=%b%n", r, c, cx, cy, cw, ch, f[0], f[1], f[2], f[3], ((int) f[4]) & 0xFFFFFF, spanR, spanC, (f[2] - f[0]) / cw, (f[3] - f[1]) / ch, (f[0] <= cx && cx <= f[2]), (f[1] <= cy && cy <= f[3]));
                        // fills spanning several rows and columns are table backgrounds, not cell shading
                        if (spanR >= 2 && spanC >= 2) continue;
                        // A fill shades a cell when it contains the cell's centre and covers at
                        // least 60% of its width and height: a 50 x 14pt cell takes a 40 x 10pt
                        // fill over its centre since 40 >= 30 and 10 >= 8.4.
                        boolean byGeometry = f[0] <= cx && cx <= f[2] && f[1] <= cy && cy <= f[3]
                                && (f[2] - f[0]) >= 0.6 * cw && (f[3] - f[1]) >= 0.6 * ch;
                        if (byGeometry) { t.cellFill[r][c] = (int) f[4]; break; }
                    }
                }
            }
        }
        // The header split must run before mergeGroupLabelRows because it returns early once
        // vMerge is set; it is skipped when the first row was built from merged lines.
        if (!mergeHeader && !drawnHeaderMergeRow0 && !row0LabelWrapMerged) splitVacuumedHeaderRow(t, keepCaptionRow0);
        mergeGroupLabelRows(t);
        return t;
    }

    /**
     * Detects group-label layouts. For a split column k, rows after row 0 are triggers (all
     * leading cells filled, no trailing cell), records (no leading cell, all trailing cells
     * filled) or other; k qualifies with two or more triggers, at least one record, fewer triggers
     * than records, and every other row after the last trigger. The k with the most triggers wins,
     * the smallest on ties.
     */
    private static void mergeGroupLabelRows(Table t) {
        final int rows = t.rows(), cols = t.cols();
        if (rows < 4 || cols < 2) return;
        boolean[][] filled = new boolean[rows][cols];
        for (int i = 0; i < rows; i++) for (int j = 0; j < cols; j++) filled[i][j] = !t.cells.get(i).get(j).isEmpty();
        int bestK = -1; List<Integer> bestTriggers = null; int bestLastRow = -1;
        for (int k = 1; k < cols; k++) {
            List<Integer> triggers = new ArrayList<>();
            List<Integer> otherRows = new ArrayList<>();
            int records = 0;
            for (int i = 1; i < rows; i++) {
                boolean leadAny = false, leadAll = true, trailAny = false, trailAll = true;
                for (int j = 0; j < k; j++) { leadAny |= filled[i][j]; leadAll &= filled[i][j]; }
                for (int j = k; j < cols; j++) { trailAny |= filled[i][j]; trailAll &= filled[i][j]; }
                if (leadAll && !trailAny) triggers.add(i);
                else if (leadAny || !trailAll) otherRows.add(i);
                else records++;
            }
            if (triggers.size() < 2 || records == 0 || triggers.size() >= records) continue;
            int lastTrigger = triggers.get(triggers.size() - 1);
            boolean trailingOnly = true;
            for (int o : otherRows) if (o <= lastTrigger) { trailingOnly = false; break; }
            if (!trailingOnly) continue;
            int lastRow = otherRows.isEmpty() ? rows - 1 : otherRows.get(0) - 1;
            if (bestK >= 0 && triggers.size() <= bestTriggers.size()) continue;
            bestK = k; bestTriggers = triggers; bestLastRow = lastRow;
        }
        if (bestK < 0) return;
        final int k = bestK; List<Integer> triggers = bestTriggers;
        if (t.vMerge == null) t.vMerge = new int[rows][cols];
        int groupStart = 1;
        for (int gi = 0; gi < triggers.size(); gi++) {
            int tr = triggers.get(gi);
            // A group runs from groupStart to halfway toward the next trigger, or up to the row
            // before the first other row (the last row if none). Triggers at rows 1 and 4 with
            // last row 7 give groups 1..2 and 3..7, and the second trigger's label moves up to row
            // 3.
            int groupEnd = gi + 1 < triggers.size() ? Math.floorDiv(tr + triggers.get(gi + 1), 2) : bestLastRow;
            if (groupEnd < tr) groupEnd = tr;
            if (tr != groupStart) {
                for (int j = 0; j < k; j++) {
                    t.cells.get(groupStart).get(j).addAll(t.cells.get(tr).get(j));
                    t.cells.get(tr).get(j).clear();
                }
            }
            // vMerge 1 marks where a vertical merge starts and 2 the cells it covers.
            for (int j = 0; j < k; j++) {
                t.vMerge[groupStart][j] = 1;
                for (int i = groupStart + 1; i <= groupEnd; i++) t.vMerge[i][j] = 2;
            }
            groupStart = groupEnd + 1;
        }
    }

    private static double[] columnBoundaries(List<TextLine> lines, int start, int end,
                                             double bandLeft, double bandRight) {
        return columnBoundaries(lines, start, end, bandLeft, bandRight, 0);
    }

    /**
     * Column edges from an x-coverage histogram of 1pt bins across the band. Each line marks the
     * bins under its runs, with leading and trailing spaces trimmed proportionally; a maximal
     * stretch of bins covered by at most maxCross lines, touching neither band end and at least
     * 1pt wide, becomes a gutter with an edge at its centre. The band's own left and right are the
     * outer edges.
     */
    private static double[] columnBoundaries(List<TextLine> lines, int start, int end,
                                             double bandLeft, double bandRight,
                                             int minTolerantRows) {
        int bandRows = end - start + 1;
        // A negative bin count from GlyphGeometryGuard yields a single column, which every caller
        // rejects.
        final int nBins = GlyphGeometryGuard.histogramBins(bandLeft, bandRight, BIN_PT);
        if (nBins < 0) {
            return new double[]{bandLeft, bandRight};
        }
        int[] rowsCovering = new int[nBins];
        boolean[] covered = new boolean[nBins];
        for (int i = start; i <= end; i++) {
            Arrays.fill(covered, false);
            TextLine curLine = lines.get(i);
            // Single-run lines wider than half the band, such as titles, do not vote.
            if (curLine.runs.size() == 1 && (curLine.right - curLine.left) > 0.5 * (bandRight - bandLeft)) {
                continue;
            }
            // In bands of up to four lines, a wide multi-run line whose largest inter-run gap is
            // below its font size counts as covering its whole span.
            if (bandRows <= 4 && curLine.runs.size() > 1
                    && (curLine.right - curLine.left) > 0.5 * (bandRight - bandLeft)) {
                List<PosRun> sorted = new ArrayList<>(curLine.runs);
                sorted.sort(Comparator.comparingDouble(rr -> rr.x));
                double maxGap = 0;
                for (int k = 1; k < sorted.size(); k++)
                    maxGap = Math.max(maxGap, sorted.get(k).x - sorted.get(k - 1).right());
                if (maxGap < curLine.maxSize) {
                    // tightly set wide line: its whole span counts as covered
                    int bf0 = clampBin((int) Math.floor((curLine.left - bandLeft) / BIN_PT), nBins);
                    int bf1 = clampBin((int) Math.floor((curLine.right - bandLeft) / BIN_PT), nBins);
                    for (int b = bf0; b <= bf1; b++) covered[b] = true;
                    for (int b = 0; b < nBins; b++) if (covered[b]) rowsCovering[b]++;
                    continue;
                }
            }
            for (PosRun r : lines.get(i).runs) {
                double ix0 = r.x;
                double ix1 = r.right();

                String t = r.text;
                if (t != null && !t.isEmpty()) {
                    int len = t.length();
                    int lead = 0;
                    int trail = 0;
                    while (lead < len && t.charAt(lead) == ' ') {
                        lead++;
                    }
                    if (lead >= len) {
                        continue;
                    }
                    while (trail < len - lead && t.charAt(len - 1 - trail) == ' ') {
                        trail++;
                    }
                    // Trimmed extents assume evenly spaced characters: text "  ab " of length 5
                    // over 50pt covers x+20..x+40.
                    if (lead + trail > 0) {
                        ix0 = r.x + r.width * lead / len;
                        ix1 = r.x + r.width * (len - trail) / len;
                    }
                }
                int b0 = clampBin((int) Math.floor((ix0 - bandLeft) / BIN_PT), nBins);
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
        // A bin may be crossed by up to 10% of the lines, rounded down, or by minTolerantRows if
        // larger, and still be a gutter; 20 lines allow 2, and bins 100..104 then give an edge at
        // bandLeft + 102.5.
        int maxCross = Math.max(minTolerantRows, (int) Math.floor(GUTTER_ROW_FRAC * bandRows));
        List<Double> edges = new ArrayList<>();
        edges.add(bandLeft);
        for (int b = 0; b < nBins; ) {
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
            boolean interior = b0 > 0 && b1 < nBins - 1;
            if (interior && width >= MIN_GUTTER_PT) {
                edges.add(bandLeft + 0.5 * (b0 + b1 + 1) * BIN_PT);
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
        if (b < 0) return 0;
        return b >= nBins ? nBins - 1 : b;
    }

    private static boolean accept(Table t) {
        return accept(t, false);
    }

    /**
     * Acceptance: two columns and three rows at least; no single-cell row reading as prose unless
     * some column is numeric; not mostly word-per-cell prose rows unless a geometric grid is
     * confirmed; answer blanks under 20% of occupied cells when there are three or more; four
     * non-empty cells and 35% of the grid; 60% of rows with two or more cells; at most half of
     * filled cells prose.
     */
    private static boolean accept(Table t, boolean geometricGridConfirmed) {
        final int rows = t.rows(), cols = t.cols();
        if (cols < MIN_COLS || rows < MIN_ROWS) return false;
        int nonEmpty = 0;
        int multiCol = 0;
        int blanks = 0;
        int filled = 0, prose = 0;
        boolean numericTable = hasNumericColumn(t);
        // A numeric, code or checkbox column marks the table as table-shaped, which exempts it
        // from the prose-chain count.
        boolean tableShapedEscape = numericTable || hasCodeColumn(t) || hasMarkColumn(t);
        int multiCellRows = 0;
        int proseChainRows = 0;
        List<List<String>> dbgRows = System.getenv("SILBENDBG") != null ? new ArrayList<>() : null;
        for (int i = 0; i < rows; i++) {
            int occ = 0;
            String sole = null;
            String leadTxt = null;
            StringBuilder rowText = new StringBuilder();
            List<String> dbgRow = dbgRows != null ? new ArrayList<>() : null;
            for (int j = 0; j < cols; j++) {
                String txt = cellText(t.cells.get(i).get(j));
                if (dbgRow != null) dbgRow.add(txt);
                if (txt.isEmpty()) continue;
                // Answer blanks such as "____" are counted apart and neither occupy a row nor
                // count as filled.
                if (answerBlank(txt)) { blanks++; continue; }
                occ++;
                sole = txt;
                if (leadTxt == null) leadTxt = txt;
                filled++;
                if (isProse(txt)) ++prose;
                rowText.append(txt).append(' ');
            }
            nonEmpty += occ;
            if (occ >= 2) {
                multiCol++;
                multiCellRows++;
                final String joinedRow = rowText.toString().trim();
                // A multi-cell row is a prose chain when, joined, it reads as prose (over 60
                // characters or six or more words) and either does not end in '.', '!', '?' or ':'
                // or its first cell holds a digit.
                boolean rowIsCompleteSentence = !joinedRow.isEmpty()
                        && ".!?:".indexOf(joinedRow.charAt(joinedRow.length() - 1)) >= 0;
                boolean keyLooksLikeEnumerationMarker = leadTxt != null && containsDigit(leadTxt);
                if (!tableShapedEscape && (!rowIsCompleteSentence || keyLooksLikeEnumerationMarker)
                        && spannerReadsAsProse(joinedRow)) {
                    proseChainRows++;
                }
                if (dbgRow != null) dbgRows.add(dbgRow);
            }
            else if (occ == 1 && cols >= 2 && !numericTable && spannerReadsAsProse(sole)) return false;
        }
        if (System.getenv("CFDBG") != null) System.err.println(String.format("CFDBG accept rows=%d cols=%d nonEmpty=%d multiCol=%d blanks=%d filled=%d prose=%d y=[%.0f..%.0f]", rows, cols, nonEmpty, multiCol, blanks, filled, prose, t.rowEdges == null ? -1.0 : t.rowEdges[0], t.rowEdges == null ? -1.0 : t.rowEdges[t.rows()]));
        if (dbgRows != null) {
            System.err.println(String.format("SILBENDBG accept rows=%d cols=%d multiCellRows=%d proseChainRows=%d numericTable=%s codeCol=%s markCol=%s y=[%.0f..%.0f]", rows, cols, multiCellRows, proseChainRows, numericTable, hasCodeColumn(t), hasMarkColumn(t), t.rowEdges == null ? -1.0 : t.rowEdges[0], t.rowEdges == null ? -1.0 : t.rowEdges[t.rows()]));
            for (List<String> r : dbgRows) System.err.println("SILBENDBG row " + r);
        }
        // With 4 multi-cell rows, 2 prose chains already reach half and reject the table.
        if (!geometricGridConfirmed && multiCellRows >= 2
                && proseChainRows >= 2 && proseChainRows * 2 >= multiCellRows) {
            if (System.getenv("SILBENDBG") != null) System.err.println("SILBENDBG accept REJECT word-per-cell prose: multiCellRows=" + multiCellRows + " proseChainRows=" + proseChainRows + " cols=" + cols + " rows=" + rows);
            return false;
        }
        // Three blanks beside 12 filled cells: 3 * 5 = 15 >= 15, so the table is rejected.
        if (blanks >= 3 && blanks * 5 >= filled + blanks) return false;
        // For 5 rows by 3 columns the fill floor is 5.25, so six non-empty cells are needed.
        if (nonEmpty < MIN_CELLS || nonEmpty < FILL_RATIO * rows * cols) {
            return false;
        }
        if (multiCol < ROW_CONSISTENCY * rows) {
            return false;
        }
        if (filled > 0 && prose > PROSE_MAX_FRACTION * filled) {
            return false;
        }
        return true;
    }

    /**
     * Reports a grid whose leading dense rows read as running prose split one word per cell: rows
     * with four or more occupied cells are examined top-down, the scan stops at the first one that
     * does not read as prose, and two prose rows before that give true. Rows with fewer than four
     * cells are passed over.
     */
    static boolean wordPerCellProseGrid(Table t) {
        final int rows = t.rows(), cols = t.cols();
        final boolean wpcDbg = System.getenv("WPCGDBG") != null;
        int proseRunLen = 0;
        for (int i = 0; i < rows; i++) {
            int occ = 0;
            StringBuilder rowText = new StringBuilder();
            for (int j = 0; j < cols; j++) {
                String txt = cellText(t.cells.get(i).get(j));
                if (txt.isEmpty() || answerBlank(txt)) continue;
                occ++;
                rowText.append(txt).append(' ');
            }
            if (occ >= 4) {
                boolean reads = readsAsRunningProse(rowText.toString().trim());
                if (wpcDbg) System.err.println("WPCGDBG row occ=" + occ + "/" + cols + " reads=" + reads + " text=[" + rowText + "]");
                if (!reads || ++proseRunLen >= 2) break;
            }
        }
        boolean result = proseRunLen >= 2;
        if (wpcDbg) System.err.println("WPCGDBG rows=" + rows + " cols=" + cols + " leadingProseRows=" + proseRunLen + " result=" + result);
        return result;
    }

    /**
     * Running prose needs the spanner test (over 60 characters or six words), letters mostly
     * outside the listed unspaced code point ranges, and an average of three letters per word: "a
     * b c d e f" has six words but only six letters, under 18.
     */
    private static boolean readsAsRunningProse(String txt) {
        if (!spannerReadsAsProse(txt)) return false;
        if (mostlyUnspacedScript(txt)) return false;
        int letters = 0;
        int words = 0;
        for (String tok : txt.toLowerCase().split("[^\\p{L}]+")) {
            if (tok.isEmpty()) continue;
            words++;
            letters += tok.length();
        }
        return words > 0 && letters >= MIN_AVG_WORD_LETTERS * words;
    }

    /**
     * True when more than half of the letters fall in the listed code point ranges, where a word
     * count says little.
     */
    private static boolean mostlyUnspacedScript(String txt) {
        int letters = 0;
        int unspaced = 0;
        for (int i = 0; i < txt.length(); i++) {
            char c = txt.charAt(i);
            if (!Character.isLetter(c)) continue;
            letters++;
            if ((c >= '\u0E00' && c <= '\u0EFF')
                    || (c >= '\u1000' && c <= '\u109F')
                    || (c >= '\u1780' && c <= '\u17FF')
                    || (c >= '\u3040' && c <= '\u30FF')
                    || (c >= '\u4E00' && c <= '\u9FFF')) unspaced++;
        }
        return letters > 0 && unspaced * 2 > letters;
    }

    /**
     * A column where at least 60% of two or more filled cells are codes: up to 12 characters,
     * starting with a digit, with no lowercase letter, such as "12A-3".
     */
    private static boolean hasCodeColumn(Table t) {
        for (int c = 0; c < t.cols(); c++) {
            int filled = 0, code = 0;
            for (int r = 0; r < t.rows(); r++) {
                String cell = cellText(t.cells.get(r).get(c)).trim();
                if (cell.isEmpty()) continue;
                ++filled;
                if (looksLikeCode(cell)) ++code;
            }
            if (filled >= 2 && code >= 0.6 * filled) return true;
        }
        return false;
    }

    private static boolean looksLikeCode(String cell) {
        if (cell.isEmpty() || cell.length() > 12 || !Character.isDigit(cell.charAt(0))) return false;
        for (int i = 0; i < cell.length(); i++) {
            if (Character.isLowerCase(cell.charAt(i))) return false;
        }
        return true;
    }

    private static final Set<Integer> CHECKBOX_GLYPHS =
            Set.of(0x2610, 0x2611, 0x2612);

    /**
     * A run whose trimmed text is exactly one checkbox code point.
     */
    private static boolean isCheckboxRun(PosRun r) {
        String t = r.text == null ? "" : r.text.trim();
        return !t.isEmpty() && t.codePointCount(0, t.length()) == 1
                && CHECKBOX_GLYPHS.contains(t.codePointAt(0));
    }

    /**
     * A column where at least 60% of two or more filled cells start with a checkbox glyph.
     */
    private static boolean hasMarkColumn(Table t) {
        for (int c = 0; c < t.cols(); c++) {
            int filled = 0, marks = 0;
            for (int r = 0; r < t.rows(); r++) {
                String cell = cellText(t.cells.get(r).get(c)).trim();
                if (cell.isEmpty()) continue;
                ++filled;
                if (!cell.isEmpty() && CHECKBOX_GLYPHS.contains(cell.codePointAt(0))) ++marks;
            }
            if (filled >= 2 && marks >= 0.6 * filled) {
                if (System.getenv("SILBENDBG") != null) System.err.println("SILBENDBG hasMarkColumn TRUE col=" + c + " filled=" + filled + " marks=" + marks);
                return true;
            }
        }
        return false;
    }

    /**
     * Fill-in blanks: at least three of '_', '-', en dash or em dash, with only whitespace and
     * dots besides. "___" and "... ---" qualify; "..." and "- -" do not.
     */
    private static boolean answerBlank(String txt) {
        int marks = 0;
        for (int i = 0; i < txt.length(); i++) {
            char c = txt.charAt(i);
            if (c == '_' || c == '-' || c == '–' || c == '—') ++marks;
            else if (!Character.isWhitespace(c) && c != '.') return false;
        }
        return marks >= 3;
    }

    private static String lineText(TextLine l) {
        StringBuilder sb = new StringBuilder();
        for (PosRun r : l.runs) if (r.text != null) sb.append(r.text).append(' ');
        return sb.toString();
    }

    /**
     * A single run of blank marks wider than eight median pitches, over 96pt at a 12pt pitch, acts
     * as a divider that ends a band.
     */
    private static boolean isDividerLine(TextLine l, double medianLH) {
        if (l.runs.size() != 1) return false;
        String t = l.runs.get(0).text;
        if (t == null) return false;
        return answerBlank(t.trim()) && (l.right - l.left) > 8.0 * medianLH;
    }

    /**
     * Cell-level prose: over 60 characters, two stopwords, or one stopword among four or more
     * words. "Preis der Ware" has one stopword in three words and is not prose.
     */
    private static boolean isProse(String txt) {
        if (txt.length() > PROSE_LONG_LEN) {
            return true;
        }
        String[] toks = txt.toLowerCase().split("[^\\p{L}]+");
        int stop = 0, words = 0;
        for (String tok : toks) {
            if (tok.isEmpty()) {
                continue;
            }
            ++words;
            if (STOPWORDS.contains(tok)) {
                ++stop;
            }
        }
        return stop >= 2 || (stop >= 1 && words >= 4);
    }

    /**
     * Over 60 characters, or six or more words of letters.
     */
    private static boolean spannerReadsAsProse(String txt) {
        if (txt.length() > PROSE_LONG_LEN) {
            return true;
        }
        int words = 0;
        for (String tok : txt.toLowerCase().split("[^\\p{L}]+")) {
            if (!tok.isEmpty()) {
                ++words;
            }
        }
        return words >= PROSE_WORD_COUNT;
    }

    private static boolean containsDigit(String txt) {
        for (int i = 0; i < txt.length(); i++) if (Character.isDigit(txt.charAt(i))) return true;
        return false;
    }

    /**
     * A column is numeric when at least 60% of two or more filled cells are at least 60% digits,
     * '.', ',', '%', '-' or spaces; "12,5 %" consists only of such characters. Run texts are
     * concatenated without added spaces.
     */
    private static boolean hasNumericColumn(Table t) {
        for (int c = 0; c < t.cols(); c++) {
            int filled = 0, numeric = 0;
            for (int r = 0; r < t.rows(); r++) {
                StringBuilder sb = new StringBuilder();
                for (PosRun run : t.cells.get(r).get(c)) {
                    if (run.text != null) sb.append(run.text);
                }
                String cell = sb.toString().trim();
                if (cell.isEmpty()) {
                    continue;
                }
                ++filled;
                int digits = 0;
                for (int k = 0; k < cell.length(); k++) {
                    char ch = cell.charAt(k);
                    if (Character.isDigit(ch)
                            || ch == '.' || ch == ',' || ch == '%'
                            || ch == '-' || ch == ' ') {
                        ++digits;
                    }
                }
                if (digits >= 0.6 * cell.length()) {
                    ++numeric;
                }
            }
            if (filled >= 2 && numeric >= 0.6 * filled) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reading text of a cell: runs regroup into visual lines, a run joining when its y is within
     * half the larger of the line's max size and its own size of the line's first run. Within a
     * line a space goes in when the gap exceeds 20% of the smaller font size, over 2pt for 10pt
     * text, and lines are joined with spaces.
     */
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
        rs.sort(Comparator.comparingDouble((PosRun r) -> r.y)
                .thenComparingDouble(r -> r.x));
        List<List<PosRun>> ls = new ArrayList<>();
        double baseline = 0;
        double maxSize = 0;
        for (PosRun r : rs) {
            List<PosRun> last = ls.isEmpty() ? null : ls.get(ls.size() - 1);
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
                    double gap = line.get(k).x - line.get(k - 1).right();
                    double sz = Math.min(line.get(k).fontSizePt, line.get(k - 1).fontSizePt);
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

    private static int countAssigned(Table t) {
        int n = 0;
        for (List<List<PosRun>> row : t.cells) {
            for (List<PosRun> cell : row) {
                n += cell.size();
            }
        }
        return n;
    }

    /**
     * Width from Table.widthPt times the span of the outer row edges; used only to break ties
     * between tables holding equally many runs.
     */
    private static double area(Table t) {
        if (t == null) {
            return 0;
        }
        return t.widthPt() * (t.rowEdges[t.rowEdges.length - 1] - t.rowEdges[0]);
    }

    /**
     * Some cell of two or more characters with at least two digits making up 40% of it; "12.5%"
     * has 3 digits in 5 characters.
     */
    private static boolean rowHasNumericCell(TextLine line, double[] colEdges) {
        for (String c : cellTexts(line, colEdges)) {
            if (c == null || c.length() < 2) continue;
            int digits = 0;
            for (int k = 0; k < c.length(); k++) if (Character.isDigit(c.charAt(k))) digits++;
            if (digits >= 2 && digits >= 0.4 * c.length()) return true;
        }
        return false;
    }

    private static boolean numericCell(String cell) {
        if (cell == null || cell.length() < 2) {
            return false;
        }
        int digits = 0;
        for (int k = 0; k < cell.length(); k++) {
            if (Character.isDigit(cell.charAt(k))) {
                ++digits;
            }
        }
        return digits >= 2 && digits >= 0.4 * cell.length();
    }

    /**
     * At least one occupied cell and none longer than 50 characters.
     */
    private static boolean rowAllShortCells(TextLine line, double[] colEdges) {
        boolean any = false;
        for (String c : cellTexts(line, colEdges)) {
            if (c == null) continue;
            any = true;
            if (c.length() > 50) return false;
        }
        return any;
    }

    private static boolean rowHasLongCell(TextLine line, double[] colEdges) {
        for (String c : cellTexts(line, colEdges)) if (c != null && c.length() >= 30) return true;
        return false;
    }

    /**
     * Per-column text of one line, assigned by run centre with TOL slack and joined with single
     * spaces in run order; null marks an empty column.
     */
    private static String[] cellTexts(TextLine line, double[] colEdges) {
        String[] cells = new String[colEdges.length - 1];
        for (PosRun r : line.runs) {
            if (r.text == null || r.text.isBlank()) continue;
            int c = band(colEdges, r.x + r.width / 2);
            if (c >= 0 && c < cells.length) {
                cells[c] = cells[c] == null ? r.text.trim() : cells[c] + " " + r.text.trim();
            }
        }
        return cells;
    }

    /**
     * First line among the band's first sixteen, never one of the last two, whose occupied cells
     * number at least max(3, 55% of columns) and are each at most 20 characters without a trailing
     * colon; 8 columns need five. Returns -1 if none.
     */
    private static int firstUniformHeaderRow(List<TextLine> lines, int start, int end, double[] colEdges) {
        int cols = colEdges.length - 1;
        int need = Math.max(MIN_ROWS, (int) Math.ceil(0.55 * cols));
        for (int i = start; i <= Math.min(end - 2, start + 15); i++) {
            String[] cells = cellTexts(lines.get(i), colEdges);
            int occ = 0;
            boolean shortLabels = true;
            for (String c : cells) {
                if (c == null) continue;
                ++occ;
                if (c.length() > 20 || c.endsWith(":")) { shortLabels = false; break; }
            }
            if (shortLabels && occ >= need) return i;
        }
        return -1;
    }

    /**
     * Not header-like: too few occupied cells for firstUniformHeaderRow, or some cell over 20
     * characters or ending in ':'.
     */
    private static boolean proseLikeRow(TextLine line, double[] colEdges) {
        int cols = colEdges.length - 1;
        String[] cells = cellTexts(line, colEdges);
        int occ = 0;
        boolean longOrColon = false;
        for (String c : cells) {
            if (c == null) continue;
            ++occ;
            if (c.length() > 20 || c.endsWith(":")) longOrColon = true;
        }
        return occ < Math.max(MIN_ROWS, (int) Math.ceil(0.55 * cols)) || longOrColon;
    }

    /**
     * Number of distinct columns hit by non-blank run centres.
     */
    private static int centreCols(TextLine line, double[] colEdges) {
        boolean[] seen = new boolean[colEdges.length - 1];
        int n = 0;
        for (PosRun r : line.runs) {
            if (r.text == null || r.text.isBlank()) continue;
            int c = band(colEdges, r.x + r.width / 2);
            if (c >= 0 && c < seen.length && !seen[c]) { seen[c] = true; n++; }
        }
        return n;
    }

    /**
     * A row filling every column with runs that start inside a column and, outside the last
     * column, end no more than 3pt past the next edge; only grids of three or more columns
     * qualify, with at least as many runs as columns.
     */
    private static boolean isFullRecordRow(TextLine line, double[] colEdges) {
        int cols = colEdges.length - 1;
        if (cols < MIN_COLS + 1 || line.runs.size() < cols) return false;
        boolean[] opened = new boolean[cols];
        for (PosRun r : line.runs) {
            if (r.text == null || r.text.isBlank()) continue;
            int a = edgeIndex(colEdges, r.x);
            if (a < 0) return false;
            if (a + 1 < colEdges.length - 1 && r.right() > colEdges[a + 1] + 3.0) return false;
            opened[a] = true;
        }
        for (boolean o : opened) if (!o) return false;
        return true;
    }

    /**
     * Columns covered by runs from their start to 3pt before their end, ignoring runs that start
     * outside the grid; a run from 10 to 80 over edges {0,50,100} covers both columns.
     */
    private static int populatedCols(TextLine line, double[] colEdges) {
        boolean[] seen = new boolean[colEdges.length - 1];
        int n = 0;
        for (PosRun r : line.runs) {
            int a = edgeIndex(colEdges, r.x);
            if (a < 0) continue;
            int b = edgeIndex(colEdges, r.right() - 3.0);
            if (b < a) b = a;
            for (int c = a; c <= b && c < seen.length; c++) {
                if (!seen[c]) { seen[c] = true; n++; }
            }
        }
        return n;
    }

    /**
     * Splits a first row that holds two text lines at the midpoint of their baselines. Only tables
     * without the extra formatting arrays qualify, the row's runs must spread at least 0.9 font
     * sizes vertically, and both halves must fill two or more columns; with keepCaptionRow0, an
     * upper half at 80% or less of the lower half's font size is left in place.
     */
    private static void splitVacuumedHeaderRow(Table t, boolean keepCaptionRow0) {
        if (t.rows() < 2) return;
        if (t.bTop != null || t.vMerge != null || t.cellAlign != null || t.cellVAlign != null
                || t.cellImage != null || t.cellImageExtra != null || t.rowRuleWidthPt != null
                || t.pinRowHeightPt != null || t.cellRightIndentPt != null || t.cellTable != null) return;
        List<List<PosRun>> row0 = t.cells.get(0);
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE, fs = 0;
        for (List<PosRun> cell : row0) {
            for (PosRun r : cell) {
                minY = Math.min(minY, r.y);
                maxY = Math.max(maxY, r.y);
                fs = Math.max(fs, r.fontSizePt);
            }
        }
        if (fs <= 0 || maxY - minY < 0.9 * fs) return;
        double mid = (minY + maxY) / 2;
        List<List<PosRun>> hdr = new ArrayList<>(), data = new ArrayList<>();
        int hdrCols = 0, dataCols = 0;
        for (List<PosRun> cell : row0) {
            List<PosRun> h = new ArrayList<>(), d = new ArrayList<>();
            for (PosRun r : cell) (r.y < mid ? h : d).add(r);
            hdrCols += h.isEmpty() ? 0 : 1;
            dataCols += d.isEmpty() ? 0 : 1;
            hdr.add(h);
            data.add(d);
        }
        if (hdrCols < MIN_COLS || dataCols < MIN_COLS) return;
        double hdrFs = 0, dataFs = 0;
        for (List<PosRun> h : hdr) {
            for (PosRun r : h) hdrFs = Math.max(hdrFs, r.fontSizePt);
        }
        for (List<PosRun> d : data) {
            for (PosRun r : d) dataFs = Math.max(dataFs, r.fontSizePt);
        }
        if (keepCaptionRow0 && hdrFs > 0 && dataFs > 0 && hdrFs <= 0.8 * dataFs) return;
        // The upper half becomes row 0 and the lower half row 1; row edges gain the midpoint, the
        // top edge may move up to 0.9 font sizes above the highest run, and colSpan and cellFill
        // gain a first row of plain cells (1) and no fill (-1).
        t.cells.set(0, data);
        t.cells.add(0, hdr);
        double[] re = new double[t.rowEdges.length + 1];
        re[0] = Math.min(t.rowEdges[0], minY - 0.9 * fs);
        re[1] = mid;
        System.arraycopy(t.rowEdges, 1, re, 2, t.rowEdges.length - 1);
        t.rowEdges = re;
        if (t.colSpan != null) {
            int[][] cs = new int[t.colSpan.length + 1][];
            cs[0] = new int[t.colSpan[0].length];
            Arrays.fill(cs[0], 1);
            System.arraycopy(t.colSpan, 0, cs, 1, t.colSpan.length);
            t.colSpan = cs;
        }
        if (t.cellFill != null) {
            int[][] cf = new int[t.cellFill.length + 1][];
            cf[0] = new int[t.cellFill[0].length];
            Arrays.fill(cf[0], -1);
            System.arraycopy(t.cellFill, 0, cf, 1, t.cellFill.length);
            t.cellFill = cf;
        }
    }

    /**
     * Exact half-open row lookup, with the TOL-widened band() as fallback for points just outside.
     */
    private static int rowBand(double[] edges, double v) {
        for (int i = 0; i < edges.length - 1; i++) {
            if (v >= edges[i] && v < edges[i + 1]) {
                return i;
            }
        }
        return band(edges, v);
    }

    /**
     * A line wrapping an item description: at most 1.8 font sizes below the owner, with no amount
     * run, every run fitting under one owner run (from 6pt left of it to 24pt past its end, the
     * run taken as at least 40pt wide), and that owner run followed, more than 12pt to its right,
     * by an amount run.
     */
    private static boolean isWrapContinuationLine(TextLine cont, TextLine owner) {
        if (cont.runs.isEmpty() || owner.runs.isEmpty()) return false;
        double gap = cont.baseline - owner.baseline;
        if (gap <= 0 || gap > 1.8 * Math.max(owner.maxSize, 1)) return false;
        for (PosRun r : cont.runs) if (isAmountRun(r)) return false;
        PosRun host = null;
        for (PosRun r : cont.runs) {
            PosRun h = null;
            for (PosRun o : owner.runs) {
                if (r.x >= o.x - 6.0 && r.x + r.width <= o.x + Math.max(o.width, 40.0) + 24.0) {
                    h = o;
                    break;
                }
            }
            if (h == null) return false;
            if (host == null) host = h;
            else if (h != host) return false;
        }
        if (host == null) return false;
        for (PosRun o : owner.runs) {
            if (o.x <= host.x + host.width + 12.0) continue;
            if (isAmountRun(o)) return true;
        }
        return false;
    }

    /**
     * Merges a row into the previous one in two- or three-column grids when they are at most 1.2
     * median pitches apart, both have text in column 0, and the current line starts column 1 with
     * a bullet mark while the previous line does not.
     */
    private static boolean isLabelWrapTail(TextLine cur, TextLine prev, double[] colEdges, double medianLH) {
        final int cols = colEdges.length - 1;
        if (cols != 2 && cols != 3) return false;
        double gap = cur.baseline - prev.baseline;
        if (gap <= 0 || gap > 1.2 * medianLH) return false;
        if (!columnHasRealText(cur, colEdges, 0) || !columnHasRealText(prev, colEdges, 0)) return false;
        return rowOpensBulleted(cur, colEdges, cols) && !rowOpensBulleted(prev, colEdges, cols);
    }

    private static boolean rowOpensBulleted(TextLine line, double[] colEdges, int cols) {
        // For both two and three columns this resolves to column 1.
        int markerCol = cols == 3 ? 1 : cols - 1;
        PosRun head = firstRunInColumn(line, colEdges, markerCol);
        return head != null && isBulletMarkerText(head.text);
    }

    private static boolean columnHasRealText(TextLine line, double[] colEdges, int col) {
        for (PosRun r : line.runs) {
            if (r.text != null && !r.text.isBlank() && band(colEdges, r.x + r.width / 2) == col) {
                return true;
            }
        }
        return false;
    }

    private static PosRun firstRunInColumn(TextLine line, double[] colEdges, int col) {
        PosRun best = null;
        for (PosRun r : line.runs) {
            if (r.text == null || r.text.isBlank()) continue;
            if (band(colEdges, r.x + r.width / 2) != col) continue;
            if (best == null || r.x < best.x) best = r;
        }
        return best;
    }

    /**
     * Trimmed text is exactly one of the listed dash, asterisk, bullet or circle marks.
     */
    private static boolean isBulletMarkerText(String t) {
        if (t == null) return false;
        String s = t.trim();
        return s.equals("-") || s.equals("–") || s.equals("—") || s.equals("*")
                || s.equals("•") || s.equals("◦") || s.equals("‣")
                || s.equals("▪") || s.equals("●") || s.equals("○");
    }

    /**
     * Only digits and '.', ',', space, '-', '%', '€' or '$', with at least one digit: "1.234,50 €"
     * counts, "12a" does not.
     */
    private static boolean isAmountRun(PosRun r) {
        if (r == null || r.text == null) return false;
        String t = r.text.trim();
        boolean digit = false;
        for (int k = 0; k < t.length(); k++) {
            char c = t.charAt(k);
            if (Character.isDigit(c)) digit = true;
            else if (c != '.' && c != ',' && c != ' ' && c != '-' && c != '%' && c != '€' && c != '$')
                return false;
        }
        return digit;
    }

    /**
     * At most one run contains a letter, so the line is mostly figures.
     */
    private static boolean rowNumericDominant(TextLine l) {
        int wordyRuns = 0;
        for (PosRun r : l.runs) {
            String t = r.text == null ? "" : r.text.trim();
            for (int k = 0; k < t.length(); k++) {
                if (Character.isLetter(t.charAt(k))) { wordyRuns++; break; }
            }
        }
        return wordyRuns <= 1;
    }

    /**
     * A line of eight or more runs with several wordy runs whose joined text reads as running
     * prose.
     */
    private static boolean looksLikeChoppedProseRow(TextLine l) {
        if (l.runs.size() < 8 || rowNumericDominant(l)) return false;
        return readsAsRunningProse(lineText(l).trim());
    }

    /**
     * First column whose range, widened by TOL on both sides, contains v; the ranges overlap near
     * edges, so with edges {0,50,100}, v = 52 falls in column 0. Returns -1 outside.
     */
    private static int band(double[] edges, double v) {
        for (int i = 0; i < edges.length - 1; i++) {
            if (v >= edges[i] - TOL && v < edges[i + 1] + TOL) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Strict column index: -1 outside the outer edges, and the last column for a point exactly on
     * the right edge.
     */
    private static int edgeIndex(double[] edges, double p) {
        if (p < edges[0] || p > edges[edges.length - 1]) return -1;
        for (int i = 0; i < edges.length - 1; i++) {
            if (p >= edges[i] && p < edges[i + 1]) return i;
        }
        return edges.length - 2;
    }
}
