package org.brarilio.tools.commons.pdf2xlsx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * One reconstructed table: either geometrically ruled (grid lines) or borderless (whitespace
 * gutters), plus the helpers that derive cell text from positioned runs.
 */
final class TableGrid {

    /** Bounds in page space (top-left origin, pt). */
    double x, y, w, h;
    /** Column boundaries (vertical lines) and row boundaries (horizontal lines), ascending. */
    double[] colEdges, rowEdges;

    /** Per-cell text runs, [row][col], in visual (PDF) order; text derived via textOf(). */
    List<PosRun>[][] cellRuns;
    /** Body font size, points. */
    double fontPt;
    /** Reconstruction-order id. */
    int seq;
    /** Grid from stroked geometry (true) vs whitespace gutters (false). */
    boolean ruled;
    boolean fallbackColumns;
    /** Ruled only by full-width row rules (no column geometry). */
    boolean rowRuledOnly;
    /** Merged cell ranges. */
    List<int[]> merges;
    /** Right-to-left base direction of the cell text. */
    boolean rtlBase;
    boolean stitched;
    /** Tables consumed by the stitch. */
    List<TableGrid> stackedFrom;
    boolean capNewTable;
    boolean ledger;
    boolean[][] cellRuled;
    boolean columnsFromRules;
    List<double[]> drawnColumnRuns;
    boolean captionBox;
    double[] captionEdges;
    Map<PosRun, Object> wrapJoined;
    Set<PosRun> headerReseated;
    double[] drawnRowRules;
    List<double[]> dividingRules;
    List<double[]> headerColumnRules;
    List<double[]> groupHeaderRules;
    List<Double> fieldRowEdges;
    boolean shadedRecordRows;
    List<double[]> shadedRecordBands;
    Set<PosRun> insertedCaptionRuns;

    static final class BandWrap {}

    int rows() {
        return rowEdges.length - 1;
    }

    int cols() {
        return colEdges.length - 1;
    }

    /** Cell text derived from its runs. */
    String cellText(int r, int c) {
        return textOf(cellRuns[r][c], rtlBase);
    }

    /** Reconstruct a cell's logical text from its visual-order runs: overlaid invisible
     *  duplicates are dropped, runs are grouped into lines top-to-bottom and read
     *  left-to-right via {@link #logicalLine}, a number wrapped over several lines is rejoined
     *  by {@link #wrappedAmount}, and other lines are joined by {@link TextUtil#joinLines}.
     *  Returns an empty string when the cell has no text. */
    static String textOf(List<PosRun> runs, boolean rtlBase) {
        if (runs == null || runs.isEmpty()) return "";
        List<PosRun> rs = new ArrayList<>();
        for (PosRun r : runs) if (r.text != null && !r.text.isEmpty()) rs.add(r);
        if (rs.isEmpty()) return "";
        dropOverlaidDuplicates(rs);
        // Runs are ordered top-to-bottom, then left-to-right, so line grouping sees each line's
        // runs together and the first run of a line fixes its reference baseline.
        rs.sort(Comparator.comparingDouble((PosRun r) -> r.y).thenComparingDouble(r -> r.x));
        // A run stays on the current line while its baseline is within half the larger font size.
        List<List<PosRun>> lines = new ArrayList<>();
        double lineY = 0, maxFont = 0;
        for (PosRun r : rs) {
            List<PosRun> cur = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            // The line's baseline is the first run's y and never drifts, so a slowly rising chain
            // of runs still breaks into a new line once it strays half a font size from that first
            // run.
            if (cur == null || Math.abs(r.y - lineY) > 0.5 * Math.max(maxFont, r.fontSizePt)) {
                cur = new ArrayList<>();
                lines.add(cur);
                lineY = r.y;
                maxFont = r.fontSizePt;
            } else {
                maxFont = Math.max(maxFont, r.fontSizePt);
            }
            cur.add(r);
        }
        List<String> visualLines = new ArrayList<>();
        for (List<PosRun> line : lines) {
            line.sort(Comparator.comparingDouble(r -> r.x));
            visualLines.add(logicalLine(line, rtlBase));
        }
        // A wrapped amount takes precedence over ordinary joining, which would put a space between
        // the pieces.
        String wrappedAmount = wrappedAmount(visualLines);
        if (wrappedAmount != null)
            return wrappedAmount;
        // Non-breaking spaces become plain spaces only after joining, so the joiner still sees
        // them as part of a line.
        return TextUtil.joinLines(visualLines).replace('\u00A0', ' ').trim();
    }

    /** Rejoins a number wrapped over several lines: every line must be a digit/separator
     *  piece, not every piece may already be a two-decimal amount, and the concatenation must
     *  be one. Returns null otherwise. */
    static String wrappedAmount(List<String> lines) {
        if (lines.size() < 2) return null;
        StringBuilder sb = new StringBuilder();
        boolean splitPiece = true;
        for (String raw : lines) {
            String p = raw == null ? "" : raw.strip();
            if (p.isEmpty() || !WRAP_PIECE.matcher(p).matches()) return null;
            // If every piece is already a full amount, the lines are separate values stacked in
            // one cell, not one wrapped value.
            splitPiece &= TWO_DECIMAL_AMOUNT.matcher(p).matches();
            sb.append(p);
        }
        // For example "1.234" over ",56" gives "1.234,56"; "12,50" over "3,00" is left alone
        // because both pieces are complete amounts.
        return splitPiece || !TWO_DECIMAL_AMOUNT.matcher(sb).matches()
                ? null : sb.toString();
    }

    private static final Pattern WRAP_PIECE = Pattern.compile("[0-9.,]+");
    private static final Pattern TWO_DECIMAL_AMOUNT = Pattern.compile(
            "[0-9]{1,3}(?:[.,][0-9]{3})*[.,][0-9]{2}|[0-9]+[.,][0-9]{2}");

    /** Overlaid-duplicate tolerance: a fraction of the larger font size plus an absolute
     *  floor, in points. */
    private static final double OVERLAID_DUP_TOL_FRAC = 0.1;
    private static final double OVERLAID_DUP_TOL_MIN = 0.6;
    /** Two figures at most this fraction of the smaller font size apart count as tight. */
    private static final double SEPARATE_FIGURES_GAP = 0.6;
    /** Relative font size difference up to which two figures count as the same size. */
    private static final double SEPARATE_FIGURES_SIZE = 0.05;

    /** Drop the shorter run of every pair that {@link #isOverlaidDuplicate} finds drawn over
     *  each other. */
    private static void dropOverlaidDuplicates(List<PosRun> rs) {
        if (rs.size() < 2) return;
        Set<PosRun> dead = null;
        for (int i = 0; i < rs.size(); i++) {
            for (int j = i + 1; j < rs.size(); j++) {
                PosRun a = rs.get(i), b = rs.get(j);
                if (!isOverlaidDuplicate(a, b)) continue;
                // The identity set keeps two distinct runs with equal text apart, whatever
                // PosRun's equals does.
                if (dead == null) dead = Collections.newSetFromMap(new IdentityHashMap<>());
                // On equal length the earlier run is dropped; a run may be marked by several
                // pairs, and all are removed in one pass after the scan.
                dead.add(a.text.length() <= b.text.length() ? a : b);
            }
        }
        if (dead != null) rs.removeIf(dead::contains);
    }

    private static boolean isOverlaidDuplicate(PosRun a, PosRun b) {
        // Only pairs where both runs are invisible count, so visible text that merely repeats is
        // kept.
        if (!(a.invisible && b.invisible)) return false;
        // For example at 10 pt and 12 pt the tolerance is 0.1 × 12 + 0.6 = 1.8 pt.
        double tol = OVERLAID_DUP_TOL_FRAC * Math.max(a.fontSizePt, b.fontSizePt) + OVERLAID_DUP_TOL_MIN;
        if (Math.abs(a.y - b.y) > tol) return false;
        // A single letter or digit is never treated as a duplicate, since short repeats like that
        // are common genuine content.
        if (a.text.equals(b.text)) return !isBareAlnum(a.text) && Math.abs(a.x - b.x) <= tol;
        // Otherwise the shorter text must occur as a whole word in the longer one and start
        // within the longer run's horizontal extent.
        PosRun shorter = a.text.length() < b.text.length() ? a : b, longer = shorter == a ? b : a;
        if (isBareAlnum(shorter.text) || !containsWholeWord(longer.text, shorter.text)) return false;
        return shorter.x >= longer.x - tol && shorter.x <= longer.clippedRight() + tol;
    }

    private static boolean isBareAlnum(String t) {
        return t.length() == 1 && Character.isLetterOrDigit(t.charAt(0));
    }

    private static boolean containsWholeWord(String hay, String needle) {
        hay = hay.toLowerCase(Locale.ROOT);
        needle = needle.toLowerCase(Locale.ROOT);
        // The search advances one character past each hit, so overlapping occurrences are tried
        // until one has word boundaries on both sides.
        for (int at = 0; (at = hay.indexOf(needle, at)) >= 0; at++) {
            boolean lb = at == 0 || !Character.isLetterOrDigit(hay.charAt(at - 1));
            int e = at + needle.length();
            boolean rb = e == hay.length() || !Character.isLetterOrDigit(hay.charAt(e));
            if (lb && rb) return true;
        }
        return false;
    }

    private static final Pattern LONE_FIGURE = Pattern.compile("[-+]?\\p{Sc}?[-+]?\\d[\\d.,']*%?");
    /**
     * The second figure must start with exactly three digits followed by a non-digit or the end,
     * the shape of a thousands group that could be misread as part of the first figure.
     */
    private static final Pattern GROUP_LIKE_START = Pattern.compile("\\d{3}(?:\\D.*)?");

    /** True iff two same-line lone-figure runs, the second starting with three digits, should
     *  be set apart by a double space: never when they sit tight at the same size, otherwise
     *  when the space-joined pair reads as a value under some locale. */
    static boolean separateFigures(PosRun a, PosRun b, double gap) {
        if (a.text == null || b.text == null)
            return false;
        String sa = a.text.strip(), sb = b.text.strip();
        if (!LONE_FIGURE.matcher(sa).matches() || !LONE_FIGURE.matcher(sb).matches()
                || !GROUP_LIKE_START.matcher(sb).matches())
            return false;
        double s = Math.min(a.fontSizePt, b.fontSizePt), l = Math.max(a.fontSizePt, b.fontSizePt);
        // For example two 10 pt figures 5 pt apart are tight (limit 6 pt) and stay single-spaced;
        // sizes 10 and 10.4 still count as the same size (0.4 ≤ 0.52).
        if (gap <= SEPARATE_FIGURES_GAP * s && l - s <= SEPARATE_FIGURES_SIZE * l)
            return false; // tight, same-size figures
        String cat = sa + " " + sb;
        // A double space is chosen as soon as any one locale reads the single-spaced pair as a
        // value, so joining could not turn two figures into one number.
        for (ValueClassifier.Locale loc : ValueClassifier.Locale.values())
            if (!ValueClassifier.classify(cat, loc, false, ValueClassifier.DateOrder.UNKNOWN).isText())
                return true;
        return false;
    }

    /** One line's logical text from its runs in x order: faux-bold repeats are skipped, a gap
     *  beyond 0.2× the smaller font size becomes a space (two between separate figures), and
     *  the result is converted from visual to logical order. */
    private static String logicalLine(List<PosRun> line, boolean rtlBase) {
        StringBuilder ln = new StringBuilder();
        PosRun prev = null;
        for (PosRun r : line) {
            // prev is not advanced past a skipped repeat, so the next gap is measured from the run
            // that was kept.
            if (prev != null && PosRun.isFauxBoldRepeat(prev, r))
                continue;
            if (prev != null) {
                double gap = r.x - prev.clippedRight(),
                        fs = Math.min(prev.fontSizePt, r.fontSizePt);
                // For example at 10 pt a gap over 2 pt inserts a space; smaller gaps are kerning
                // and join directly.
                if (gap > 0.2 * fs)
                    ln.append(separateFigures(prev, r, gap) ? "  " : " ");
            }
            ln.append(r.text);
            prev = r;
        }
        // Spaces are inserted in visual order first, so the reordering moves them with the words
        // they separate.
        return TextUtil.visualToLogical(ln.toString(), rtlBase);
    }
}
