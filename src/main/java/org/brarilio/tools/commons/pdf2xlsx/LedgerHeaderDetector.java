package org.brarilio.tools.commons.pdf2xlsx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds ledger tables in the remaining free text: a header row of right-to-left column labels,
 * followed by value lines in a fixed-pitch font whose runs sit below those labels. A block found
 * on one page can continue without a header on the next page, under the same label ranges.
 */
final class LedgerHeaderDetector {

    private static final int MIN_LABELS = 5;      // runs a header row needs at least.
    private static final int MAX_LABEL_CHARS = 24; // longer runs are text, not labels.
    private static final int MIN_LINES = 4;       // value lines a block needs at least.
    private static final int MIN_FIGURE_LINES = 3; // lines with figures a block needs at least.
    private static final double SAME_LINE = 0.3;  // fraction of the font size.
    private static final double MAX_GAP_PITCHES = 3.2; // largest gap inside a block, in line pitches.
    private static final int MAX_SPAN = 2;          // label ranges a single run may touch.
    private static final double FIRST_GAP_FACTOR = 3.0; // allowance for the first gap below the header.
    private static final double SIZE_TOL = 0.25;

    /** Fixed-pitch test: minimum runs, tolerance around the median pitch and share within it. */
    private static final int PITCH_MIN_RUNS = 8;
    private static final double PITCH_TOL = 0.06;
    private static final double PITCH_SHARE = 0.85;

    /** Carries labels and column edges from page to page. */
    static final class State {
        /** Label ranges seen before, with the column edges chosen for them. */
        final List<double[][]> knownLabels = new ArrayList<>();
        final List<double[]> knownEdges = new ArrayList<>();
        /** Label ranges of the last table, for a headerless continuation on the next page. */
        double[][] carried;
    }

    private static final class Line {
        final List<PosRun> runs = new ArrayList<>();
        double y;
        double size;
    }

    /** The lines of a block, both split at the labels and as found, and the index of its last line. */
    private static final class Block {
        final List<Line> split = new ArrayList<>();
        final List<Line> original = new ArrayList<>();
        int last;
        int figureLines;
    }

    private LedgerHeaderDetector() {}

    /**
     * Takes ledger tables out of the remaining free runs and turns them into {@link
     * TableGrid}s.
     */
    static void detect(List<PosRun> free, List<TableGrid> out, State state) {
        final double[][] carried = state.carried;
        // Cleared first so that a page without a matching table breaks the chain; the next page
        // then needs its own header again.
        state.carried = null; // only carried on when a table is found again.
        final int firstOut = out.size();
        final List<Line> lines = lines(free);
        // Identity set: two runs with equal fields are still separate runs, and only those
        // actually taken may leave the free list.
        final Set<PosRun> claimed = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        // Lines above the first header row may continue the table of the previous page.
        int firstHeader = lines.size();
        for (int i = 0; i < lines.size(); i++) {
            if (labels(lines.get(i)) != null) {
                firstHeader = i;
                break;
            }
        }
        // Continuation page without header: the first text line decides whether a block
        // under the carried label ranges starts here.
        if (carried != null) {
            for (int i = 0; i < firstHeader; i++) {
                final Line l = lines.get(i);
                if (!hasLetterOrDigit(l)) {
                    continue;
                }
                final double[][] extent = extents(lines, i, carried, l.size);
                // The first text line must hold a figure and fit the carried columns, else nothing
                // on this page is treated as a continuation.
                if (hasFigure(l) && seat(splitAcrossLabels(l, carried), carried, extent) != null) {
                    // A gap factor of 1.0 is used because there is no header line above, so the
                    // first gap is not measured at all.
                    final Block b = grow(lines, i, carried, extent, l.size, 1.0, firstHeader);
                    debug("carried block lines " + b.split.size() + " figures " + b.figureLines, l);
                    if (b.split.size() >= MIN_LINES && b.figureLines >= MIN_FIGURE_LINES
                            && fixedPitch(b.original)) {
                        TableGrid t = grid(b.split, carried, extent, false, state);
                        t.seq = -1; // the headerless block comes first in reading order.
                        out.add(t);
                        for (Line o : b.original) {
                            claimed.addAll(o.runs);
                        }
                        state.carried = carried; // the table may run on to the next page.
                    }
                }
                // Reached after the first text line whether or not a block was found; later lines
                // above the header are never tried.
                break; // only the first text line is tried.
            }
        }
        for (int i = firstHeader; i < lines.size(); i++) {
            final Line head = lines.get(i);
            final double[][] labels = labels(head);
            if (labels == null) {
                continue;
            }
            // The extents start below the header, so the labels row does not widen its own
            // columns.
            final double[][] extent = extents(lines, i + 1, labels, head.size);
            final Block b = grow(lines, i + 1, labels, extent, head.size, FIRST_GAP_FACTOR,
                    lines.size());
            debug("block lines " + b.split.size() + " figures " + b.figureLines, head);
            if (b.split.size() < MIN_LINES || b.figureLines < MIN_FIGURE_LINES || !fixedPitch(b.original)) {
                continue; // too small or not fixed pitch.
            }
            // The header is added only after the size checks, so it never counts towards MIN_LINES
            // or the figure lines.
            b.split.add(0, head);
            out.add(grid(b.split, labels, extent, true, state));
            claimed.addAll(head.runs);
            for (Line o : b.original) {
                claimed.addAll(o.runs);
            }
            state.carried = labels; // the next page can continue under these labels.
            // The loop's i++ then resumes on the line after the block's last line, so block lines
            // are not tried again as headers.
            i = b.last; // go on after the block.
        }
        if (!claimed.isEmpty()) {
            // Done once after both passes, so lines()/labels() above always saw the same set of
            // runs.
            free.removeIf(claimed::contains);
        }
        // Only tables added by this call are joined; tables already in out from before are left
        // alone.
        joinSamePage(out, firstOut);
    }

    /**
     * Joins consecutive tables of this page that have the same column edges, the second not above
     * the first. When the first rows of both are equal, the repeated row is dropped.
     */
    private static void joinSamePage(List<TableGrid> out, int from) {
        // Walks backwards so that out.remove(i) never shifts a table that is still to be visited;
        // a chain of three matching tables folds into the first one.
        for (int i = out.size() - 1; i > from; i--) {
            final TableGrid a = out.get(i - 1);
            final TableGrid b = out.get(i);
            if (!Arrays.equals(a.colEdges, b.colEdges) || b.y < a.y) {
                continue;
            }
            // A repeated header row is skipped.
            final int skip = a.rows() > 0 && b.rows() > 1 && sameRow(a.cellRuns[0], b.cellRuns[0]) ? 1 : 0;
            final int rows = a.rows() + b.rows() - skip;
            final List<PosRun>[][] cr = new List[rows][];
            final double[] rowEdges = new double[rows + 1];
            for (int r = 0; r < a.rows(); r++) { cr[r] = a.cellRuns[r]; rowEdges[r] = a.rowEdges[r]; }
            for (int r = skip; r < b.rows(); r++) {
                cr[a.rows() + r - skip] = b.cellRuns[r];
                rowEdges[a.rows() + r - skip] = b.rowEdges[r];
            }
            // The joined grid has rows + 1 edges; the bottom edge is taken from the second table,
            // whose rowEdges holds rows() + 1 values.
            rowEdges[rows] = b.rowEdges[b.rows()];
            a.cellRuns = cr;
            a.rowEdges = rowEdges;
            // The top stays at a.y, so the joined height runs from the first table's top to the
            // second table's bottom.
            a.h = rowEdges[rows] - a.y;
            a.seq = Math.min(a.seq, b.seq);
            if (b.wrapJoined != null) {
                if (a.wrapJoined == null) {
                    a.wrapJoined = new java.util.IdentityHashMap<>();
                }
                a.wrapJoined.putAll(b.wrapJoined);
            }
            out.remove(i);
        }
    }

    private static boolean sameRow(List<PosRun>[] a, List<PosRun>[] b) {
        if (a.length != b.length) return false;
        for (int c = 0; c < a.length; c++) {
            final String x = TableGrid.textOf(a[c], true).strip();
            final String y = TableGrid.textOf(b[c], true).strip();
            if (!x.equals(y)) return false;
        }
        return true;
    }

    /** Collects block lines up to the first gap, size change, header or line that fits no column. */
    private static Block grow(List<Line> lines, int from, double[][] labels, double[][] extent,
            double size, double firstGapFactor, int limit) {
        Block b = new Block();
        b.last = from - 1;
        // The first gap is only measured from a header line; with a headerless start prevY stays
        // NaN and the gap check is skipped for the first line.
        final boolean afterHeader = from > 0 && labels(lines.get(from - 1)) != null;
        double pitch = Double.NaN;
        double prevY = afterHeader ? lines.get(from - 1).y : Double.NaN;
        for (int j = from; j < limit; j++) {
            final Line l = lines.get(j);
            if (!hasLetterOrDigit(l)) {
                // The line is skipped without moving prevY, so the next gap is still measured from
                // the last accepted line.
                continue; // a line without letters or digits does not end the block.
            }
            final double gap = l.y - prevY;
            // Before the pitch is known, the allowance is a line of 1.2 times the font size scaled
            // by the factor; for example size 10 and factor 3.0 give 36, so gaps up to 3.2 × 36 =
            // 115.2 pass.
            final double p = Double.isNaN(pitch) ? size * 1.2 * firstGapFactor : pitch;
            // A wide gap or a different font size ends the block.
            if ((!Double.isNaN(gap) && gap > MAX_GAP_PITCHES * p)
                    || Math.abs(l.size - size) > SIZE_TOL * size
                    // A labels row starts a new header, it does not continue the previous one.
                    || labels(l) != null) {
                debug("end at gap/size/header", l);
                break;
            }
            final Line split = splitAcrossLabels(l, labels);
            if (seat(split, labels, extent) == null) {
                debug("end at unseatable line", l);
                break;
            }
            // The pitch is the smallest gap between accepted lines; the gap from the header to the
            // first line never sets it.
            if (!b.split.isEmpty() && (Double.isNaN(pitch) || gap < pitch)) {
                pitch = gap;
            }
            b.split.add(split);
            b.original.add(l);
            if (hasFigure(l)) {
                b.figureLines++;
            }
            b.last = j;
            prevY = l.y;
        }
        return b;
    }

    /** Groups the remaining free runs into lines, top to bottom and left to right. */
    private static List<Line> lines(List<PosRun> free) {
        final List<PosRun> runs = new ArrayList<>();
        for (PosRun r : free) {
            if (!r.rotated && r.text != null && !r.text.isBlank() && r.width > 0) {
                runs.add(r);
            }
        }
        // Sorted by y first so that lines can be built in one pass, each run joining only the line
        // just before it.
        runs.sort(Comparator.comparingDouble((PosRun r) -> r.y).thenComparingDouble(r -> r.x));
        final List<Line> lines = new ArrayList<>();
        for (PosRun r : runs) {
            final Line last = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            // The tolerance grows with the larger font size; with size 10, runs within 3 units of
            // y share a line.
            if (last != null && Math.abs(r.y - last.y) <= SAME_LINE * Math.max(last.size, r.fontSizePt)) {
                last.runs.add(r);
                // The line's y stays at its first run; only the size is raised.
                last.size = Math.max(last.size, r.fontSizePt);
            } else {
                Line l = new Line();
                l.runs.add(r);
                l.y = r.y;
                l.size = r.fontSizePt;
                lines.add(l);
            }
        }
        for (Line l : lines) {
            l.runs.sort(Comparator.comparingDouble(r -> r.x));
        }
        return lines;
    }

    /** The column ranges of the labels row, or null when there is no ledger header. */
    private static double[][] labels(Line l) {
        if (l.runs.size() < MIN_LABELS) {
            return null;
        }
        boolean rtl = false;
        for (PosRun r : l.runs) {
            final String t = r.text.strip();
            if (t.length() > MAX_LABEL_CHARS) {
                return null;
            }
            for (int k = 0; k < t.length(); k++) {
                final char c = t.charAt(k);
                if (Character.isDigit(c)) {
                    // Amounts and dates hold digits, so a digit anywhere means a value line, not
                    // labels.
                    return null; // a digit in the line means it is no labels row.
                }
                rtl |= Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                        || Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
            }
        }
        if (!rtl) {
            return null; // no right-to-left text, no ledger header.
        }
        final double[][] cols = new double[l.runs.size()][];
        for (int k = 0; k < cols.length; k++) {
            final PosRun r = l.runs.get(k);
            // Runs are sorted by x; a run starting before the previous right edge means the ranges
            // overlap.
            if (k > 0 && r.x < cols[k - 1][1]) {
                return null; // labels overlap, this is no column table.
            }
            cols[k] = new double[]{r.x, r.right()};
        }
        return cols;
    }

    /**
     * The column per run, by the largest overlap with the label ranges, else by the extents, else
     * by the nearest label; null when a run fits no column or touches too many.
     */
    private static int[] seat(Line l, double[][] labels, double[][] extent) {
        final int[] seat = new int[l.runs.size()];
        for (int k = 0; k < seat.length; k++) {
            final PosRun r = l.runs.get(k);
            int best = -1;
            int touched = 0;  // label ranges the run overlaps.
            double bestOverlap = 0;
            for (int c = 0; c < labels.length; c++) {
                final double o = Math.min(r.right(), labels[c][1]) - Math.max(r.x, labels[c][0]);
                if (o > 0) {
                    touched++;
                    if (o > bestOverlap) {
                        bestOverlap = o;
                        best = c;
                    }
                }
            }
            // A run touching more than MAX_SPAN labels makes the whole line unseatable, not just
            // that run.
            if (touched > MAX_SPAN && best >= 0) {
                return null; // a wide run is not a per-column table.
            }
            if (best < 0 && extent != null) {
                // No label overlap: the column whose extent holds the middle of the run.
                final double mid = (r.x + r.right()) / 2;
                for (int c = 0; c < extent.length; c++) {
                    if (mid >= extent[c][0] && mid <= extent[c][1]) {
                        best = c;
                        break;
                    }
                }
            }
            if (best < 0) {
                // Otherwise the nearest label, if close enough.
                double bestDist = Double.MAX_VALUE;
                for (int c = 0; c < labels.length; c++) {
                    final double d = r.right() < labels[c][0] ? labels[c][0] - r.right()
                            : r.x > labels[c][1] ? r.x - labels[c][1] : 0;
                    // d is 0 for a run inside the range; the first column with the smallest
                    // distance wins ties.
                    if (d < bestDist) { bestDist = d; best = c; }
                }
                // The nearest label must lie within three font sizes; for size 10 that is 30
                // units.
                if (bestDist > FIRST_GAP_FACTOR * r.fontSizePt) {
                    return null;
                }
            }
            seat[k] = best;
        }
        return seat;
    }

    /** The effective column ranges below a labels row: each label range widened by the runs */
    /** of the following lines that overlap only that label. */
    private static double[][] extents(List<Line> lines, int from, double[][] labels, double size) {
        final double[][] ext = new double[labels.length][];
        for (int c = 0; c < labels.length; c++) ext[c] = labels[c].clone();
        double prevY = Double.NaN;
        for (int j = from; j < lines.size(); j++) {
            final Line l = lines.get(j);
            if (!hasLetterOrDigit(l)) continue;
            // The first line is accepted at any distance; later ones may be up to 6.4 font sizes
            // apart, a fixed bound, as no pitch is known here.
            final double maxGap = Double.isNaN(prevY) ? Double.MAX_VALUE : 2 * MAX_GAP_PITCHES * size;
            if (l.y - prevY > maxGap || Math.abs(l.size - size) > SIZE_TOL * size
                    || labels(l) != null) break;
            prevY = l.y;
            for (PosRun r : splitAcrossLabels(l, labels).runs) {
                int only = -1, n = 0;
                for (int c = 0; c < labels.length; c++) {
                    if (Math.min(r.right(), labels[c][1]) - Math.max(r.x, labels[c][0]) > 0) {
                        only = c; n++;
                    }
                }
                // Only runs under exactly one label widen it; runs under two labels would merge
                // columns.
                if (n == 1) {
                    ext[only][0] = Math.min(ext[only][0], r.x);
                    ext[only][1] = Math.max(ext[only][1], r.right());
                }
            }
        }
        return ext;
    }

    /** Splits runs that span several label ranges, or hold several figures, into pieces at wide gaps. */
    private static Line splitAcrossLabels(Line l, double[][] labels) {
        final Line out = new Line();
        out.y = l.y;
        out.size = l.size;
        for (PosRun r : l.runs) {
            // Only runs that touch two or more labels, or consist of figures only, are split;
            // very short runs never.
            final boolean figures = allFigures(r.text);
            // Precedence: (touched < 2 and not figures) or shorter than 3 chars; such runs are
            // kept whole.
            if (touched(r.x, r.right(), labels) < 2 && !figures || r.text.length() < 3) {
                out.runs.add(r);
                continue;
            }
            final String t = r.text;
            // For example, a width of 60 over 12 characters gives cw = 5, and a piece of
            // characters 4 to 8 then starts at x + 20 with a width of 20.
            final double cw = r.width / t.length(); // uniform character width is assumed.
            final List<int[]> tokens = new ArrayList<>();
            for (int k = 0; k < t.length(); ) {
                while (k < t.length() && t.charAt(k) == ' ') k++;
                final int s = k;
                while (k < t.length() && t.charAt(k) != ' ') k++;
                if (k > s) tokens.add(new int[]{s, k});
            }
            // Tokens separated by a single space stay together; two or more spaces start a new
            // piece, and so does a figure that follows a figure.
            final List<int[]> pieces = new ArrayList<>();
            for (int[] tok : tokens) {
                final int[] last = pieces.isEmpty() ? null : pieces.get(pieces.size() - 1);
                // For example, "12.50 3.00" is cut into two pieces, while "Rent paid" stays one
                // piece.
                final boolean cut = last == null || tok[0] - last[1] >= 2
                        || (lastTokenIsFigure(t, last) && figure(t.substring(tok[0], tok[1])));
                if (cut) {
                    pieces.add(new int[]{tok[0], tok[1]});
                } else {
                    last[1] = tok[1];
                }
            }
            if (pieces.size() < 2) {
                out.runs.add(r);
                continue;
            }
            // A figure run within a single label is only split when its pieces land in
            // different columns.
            final List<PosRun> cut = new ArrayList<>();
            for (int[] p : pieces) {
                cut.add(piece(r, p[0], p[1], cw));
            }
            // Splitting is undone when the pieces would all fall in one column anyway.
            if (touched(r.x, r.right(), labels) < 2 && !differentLabels(cut, labels)) {
                out.runs.add(r);
                continue;
            }
            out.runs.addAll(cut);
        }
        out.runs.sort(Comparator.comparingDouble(r -> r.x));
        return out;
    }

    /** Whether the text consists of figures only, at least one. */
    private static boolean allFigures(String s) {
        boolean any = false;
        for (String tok : s.strip().split(" +")) {
            if (!figure(tok)) return false;
            any = true;
        }
        return any;
    }

    /** Whether two of the pieces are seated in different columns. */
    private static boolean differentLabels(List<PosRun> pieces, double[][] labels) {
        // -2 marks "no piece seen yet", since seat never yields it.
        int first = -2;
        for (PosRun p : pieces) {
            final Line one = new Line();
            one.runs.add(p);
            final int[] s = seat(one, labels, null);
            if (s == null) return false; // the piece fits no single column.
            if (first != -2 && s[0] != first) return true;
            first = s[0];
        }
        return false;
    }

    /** Whether the last token of a piece is a figure. */
    private static boolean lastTokenIsFigure(String t, int[] piece) {
        // Searches back from the piece's last character; a space before the piece start means the
        // whole piece is one token.
        int s = t.lastIndexOf(' ', piece[1] - 1);
        s = s < piece[0] ? piece[0] : s + 1;
        return figure(t.substring(s, piece[1]));
    }

    /** A word of digits with separators: amount, date, figure string. */
    private static boolean figure(String s) {
        if (s.isEmpty()) return false;
        boolean digit = false;
        for (int k = 0; k < s.length(); k++) {
            final char c = s.charAt(k);
            if (Character.isDigit(c)) {
                digit = true;
            } else if (",./:-+".indexOf(c) < 0) {
                return false;
            }
        }
        return digit;
    }

    /** Number of label ranges that the horizontal range [x0,x1] touches. */
    private static int touched(double x0, double x1, double[][] labels) {
        int n = 0;
        for (double[] lab : labels) if (Math.min(x1, lab[1]) - Math.max(x0, lab[0]) > 0) n++;
        return n;
    }

    /** A copy of the run, cut to the character range [s, e); position and width are taken */
    /** linearly from the mean character width. */
    private static PosRun piece(PosRun r, int s, int e, double cw) {
        final PosRun p = new PosRun();
        p.text = r.text.substring(s, e);
        p.x = r.x + s * cw;
        p.width = (e - s) * cw;
        p.y = r.y;
        p.fontSizePt = r.fontSizePt;
        p.fontFamily = r.fontFamily;
        p.bold = r.bold;
        p.italic = r.italic;
        p.colorRgb = r.colorRgb;
        p.invisible = r.invisible;
        p.isHeaderFooter = r.isHeaderFooter;
        p.rotated = r.rotated;
        p.dirX = r.dirX;
        p.dirY = r.dirY;
        p.advance = cw;
        p.seq = r.seq;
        p.seqLast = r.seqLast;
        return p;
    }

    /** Whether the block is set in a fixed-pitch font: enough longer runs, and most of them */
    /** with a character width per point close to the median. */
    private static boolean fixedPitch(List<Line> block) {
        final List<Double> pitch = new ArrayList<>();
        for (Line l : block) {
            for (PosRun r : l.runs) {
                if (r.text.strip().length() >= 4 && r.fontSizePt > 0) {
                    // Width per character per point; in a fixed-pitch font this is nearly the same
                    // for every run.
                    pitch.add(r.width / (r.text.length() * r.fontSizePt));
                }
            }
        }
        if (pitch.size() < PITCH_MIN_RUNS) return false;
        final List<Double> sorted = new ArrayList<>(pitch);
        Collections.sort(sorted);
        // Upper median for an even count.
        final double median = sorted.get(sorted.size() / 2);
        int keep = 0;
        for (double p : pitch) if (Math.abs(p - median) <= PITCH_TOL * median) keep++;
        // For example, with 20 runs at least 17 must lie within 6 % of the median.
        return keep >= PITCH_SHARE * pitch.size();
    }

    /** At least one letter or digit in the line. */
    private static boolean hasLetterOrDigit(Line l) {
        for (PosRun r : l.runs) {
            for (int k = 0; k < r.text.length(); k++) {
                if (Character.isLetterOrDigit(r.text.charAt(k))) return true;
            }
        }
        return false;
    }

    /** Whether a run of the line is at least 60 % digits, spaces not counted. */
    private static boolean hasFigure(Line l) {
        for (PosRun r : l.runs) {
            final String t = r.text.strip();
            int digits = 0;
            for (int k = 0; k < t.length(); k++) if (Character.isDigit(t.charAt(k))) digits++;
            // Spaces do not count, so "12 345" is all digits; digits > 0 keeps an empty run from
            // counting.
            if (digits > 0 && digits >= 0.6 * t.replace(" ", "").length()) return true;
        }
        return false;
    }

    /** Builds the grid out of the block lines. <em>withHeader</em> means the first line is the */
    /** labels row, seated one run per column. */
    private static TableGrid grid(List<Line> block, double[][] labels, double[][] extent,
            boolean withHeader, State state) {
        final int cols = labels.length;
        final int rows = block.size();
        final List<PosRun>[][] cr = new List[rows][cols];
        final double[] lo = new double[cols];
        final double[] hi = new double[cols];
        for (int c = 0; c < cols; c++) {
            lo[c] = labels[c][0];
            hi[c] = labels[c][1];
        }
        int seq = Integer.MAX_VALUE;
        final List<Double> sizes = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            final Line l = block.get(r);
            // The header row is seated one run per column; labels() gave exactly one range per
            // run, so the indexes match.
            final int[] seat = (r == 0 && withHeader) ? identity(cols) : seat(l, labels, extent);
            for (int c = 0; c < cols; c++) {
                cr[r][c] = new ArrayList<>();
            }
            for (int k = 0; k < l.runs.size(); k++) {
                final PosRun run = l.runs.get(k);
                final int c = seat[k];
                cr[r][c].add(run);
                lo[c] = Math.min(lo[c], run.x);
                hi[c] = Math.max(hi[c], run.right());
                seq = Math.min(seq, run.seq);
                sizes.add(run.fontSizePt);
            }
        }
        // Column boundaries: halfway between neighbouring column contents, or between the
        // labels where the contents overlap.
        double[] colEdges = new double[cols + 1];
        colEdges[0] = lo[0] - 1;
        colEdges[cols] = hi[cols - 1] + 1;
        for (int c = 1; c < cols; c++) {
            final double edge = hi[c - 1] < lo[c] ? (hi[c - 1] + lo[c]) / 2
                    : (labels[c - 1][1] + labels[c][0]) / 2;
            // Edges always rise by at least 0.5, even when the contents of neighbouring columns
            // overlap.
            colEdges[c] = Math.max(colEdges[c - 1] + 0.5, edge);
        }
        colEdges[cols] = Math.max(colEdges[cols], colEdges[cols - 1] + 0.5);

        // Reuse the edges of an earlier table with the same labels where they fit.
        colEdges = sharedEdges(state, labels, colEdges, cr);

        // The widest column holds the text, the last one the key (date); continuation lines
        // are merged into the entry above.
        int textCol = 0;
        for (int c = 1; c < cols; c++) {
            // Widest by content span, labels included; ties keep the lower column.
            if (hi[c] - lo[c] > hi[textCol] - lo[textCol]) textCol = c;
        }
        final int keyCol = cols - 1;
        final List<List<PosRun>[]> entries = new ArrayList<>();
        final List<int[]> span = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            final int target = entries.size() - 1;
            final boolean header = withHeader && r == 0;  // the labels row is never a continuation line.
            // With a header, entry 0 is the header alone, so no line is merged into it.
            if (!header && target >= 0
                    && (!withHeader || span.get(target)[0] != 0)
                    && continuesEntry(cr[r], entries.get(target), textCol, keyCol)) {
                for (int c = 0; c < cols; c++) entries.get(target)[c].addAll(cr[r][c]);
                span.get(target)[1] = r;
            } else {
                final List<PosRun>[] row = new List[cols];
                for (int c = 0; c < cols; c++) row[c] = new ArrayList<>(cr[r][c]);
                entries.add(row);
                span.add(new int[]{r, r});
            }
        }
        final int n = entries.size();
        final List<PosRun>[][] grid = entries.toArray(new List[n][]);
        final Map<PosRun, Object> joined = new java.util.IdentityHashMap<>();
        for (int e = 0; e < n; e++) {
            if (span.get(e)[0] == span.get(e)[1]) continue;
            for (int c = 0; c < cols; c++) {
                final List<PosRun> cell = grid[e][c];
                // Only cells whose runs sit on different lines are marked as wrapped; all runs of
                // such a cell share one key.
                if (cell.size() > 1 && cell.get(0).y != cell.get(cell.size() - 1).y) {
                    final Object key = new TableGrid.BandWrap();
                    for (PosRun run : cell) joined.put(run, key);
                }
            }
        }

        // Row boundaries by the original lines (a multi-line entry is one row):
        // between the last line of the previous entry and the top of this entry's first line.
        final double[] rowEdges = new double[n + 1];
        for (int e = 0; e < n; e++) {
            final Line first = block.get(span.get(e)[0]);
            final double top = first.y - 0.85 * first.size;
            if (e == 0) {
                rowEdges[e] = top;
            } else {
                final Line prevLast = block.get(span.get(e - 1)[1]);
                // Each edge lies at least 0.1 below the previous one, so the row heights stay
                // positive.
                rowEdges[e] = Math.max(rowEdges[e - 1] + 0.1, (top + prevLast.y + 0.25 * first.size) / 2);
            }
        }
        final Line last = block.get(rows - 1);
        rowEdges[n] = last.y + 0.3 * last.size;

        final TableGrid t = new TableGrid();
        t.colEdges = colEdges;
        t.rowEdges = rowEdges;
        t.cellRuns = grid;
        t.wrapJoined = joined.isEmpty() ? null : joined;
        t.rtlBase = true;
        t.x = colEdges[0];
        t.y = rowEdges[0];
        t.w = colEdges[cols] - colEdges[0];
        t.h = rowEdges[n] - rowEdges[0];
        t.seq = seq == Integer.MAX_VALUE ? 0 : seq;
        Collections.sort(sizes);
        t.fontPt = sizes.isEmpty() ? block.get(0).size : sizes.get(sizes.size() / 2);
        t.ledger = true;
        return t;
    }

    /** Whether a line without its own key but with text continues the entry above: the entry */
    /** has a date key, and each other filled column of the line holds only figures where the */
    /** entry's column is still empty. */
    private static boolean continuesEntry(List<PosRun>[] line, List<PosRun>[] entry, int textCol, int keyCol) {
        // A line with its own key is a new entry; a line with no text column cannot continue one.
        if (!line[keyCol].isEmpty() || line[textCol].isEmpty()) {
            return false;
        }
        // Continuation lines are only accepted under a dated entry.
        boolean dated = false;
        for (PosRun r : entry[keyCol]) {
            final String s = r.text.strip();
            // A date key is a figure with a slash after its first character, e.g. "03/04".
            dated |= s.indexOf('/') > 0 && figure(s);
        }
        if (!dated) {
            return false;
        }
        for (int c = 0; c < line.length; c++) {
            if (c == textCol || line[c].isEmpty()) continue;
            if (!entry[c].isEmpty()) return false;
            for (PosRun r : line[c]) if (!figure(r.text.strip())) return false;
        }
        return true;
    }

    /** Shares column boundaries between tables with the same label ranges: the known edges are */
    /** used when every run overlaps its column under them, otherwise the table keeps its own. */
    /** Unknown label ranges are registered with their own edges. */
    private static double[] sharedEdges(State state, double[][] labels, double[] own,
            List<PosRun>[][] cr) {
        for (int k = 0; k < state.knownLabels.size(); k++) {
            final double[][] known = state.knownLabels.get(k);
            if (known.length != labels.length) continue;
            boolean same = true;
            for (int c = 0; c < labels.length && same; c++) {
                same = Math.abs(known[c][0] - labels[c][0]) <= 1.5
                        && Math.abs(known[c][1] - labels[c][1]) <= 1.5;
            }
            if (!same) continue;
            final double[] edges = state.knownEdges.get(k);
            for (List<PosRun>[] row : cr) for (int c = 0; c < row.length; c++) {
                for (PosRun r : row[c]) {
                    // Edges are indexed c and c + 1; a known table with the same label count gives
                    // a matching array length.
                    if (Math.min(r.right(), edges[c + 1]) - Math.max(r.x, edges[c]) <= 0) {
                        return own; // a run falls outside its column: own boundaries.
                    }
                }
            }
            return edges.clone();
        }
        // The first table with new labels sets the edges for later tables; the labels array is
        // stored as it is, not copied.
        state.knownLabels.add(labels);
        state.knownEdges.add(own.clone());
        return own;
    }

    private static int[] identity(int n) {
        final int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = i;
        }
        return a;
    }

    private static void debug(String what, Line l) {
        if (System.getenv("LEDGERDBG") != null) {
            final StringBuilder sb = new StringBuilder("LEDGER ").append(what)
                    .append(String.format(" y=%.1f:", l.y));
            for (PosRun r : l.runs) {
                sb.append(String.format(java.util.Locale.ROOT, " [%.0f-%.0f %s]", r.x, r.right(), r.text));
            }
            System.err.println(sb);
        }
    }
}
