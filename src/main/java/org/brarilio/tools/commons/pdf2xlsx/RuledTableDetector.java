package org.brarilio.tools.commons.pdf2xlsx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

final class RuledTableDetector {

    private static final Logger LOG = Logger.getLogger(RuledTableDetector.class.getName());

    private static final double AXIS_EPS = 1.0;
    private static final double MIN_LEN = 4.5;
    private static final double SNAP = 1.0;
    private static final double JOIN_GAP = 4.5;
    private static final double DASH_MIN_PIECE = 0.4;
    private static final int DASH_MIN_PIECES = 4;
    private static final double DASH_MIN_INK_FRAC = 0.5;
    private static final int WHITE = 0xFFFFFF;
    private static final double BACKDROP_RUN_SHARE = 0.9;
    private static final int BACKDROP_MIN_RUNS = 10;
    private static final double COVER_EDGE_MARGIN_PT = 0.5;
    private static final double COVER_SPAN_EPS_PT = 0.1;
    private static final double COVER_MIN_CLEARANCE_PT = 2.0;
    private static final int COVER_WHITE_LEVEL = 246;
    private static final double COVER_BAND_PT = 32.0;
    private static final double STRIPE_EPS_PT = 0.9;
    private static final int STRIPE_SAMPLES = 5;
    private static final int STRIPE_MAX_STEPS = 8;
    private static final int STRIPE_CONTRAST = 4;
    private static final int STRIPE_MAX_BANDS = 4;
    private static final int STRIPE_MIN_SHADED_RECORDS = 4;
    private static final double STRIPE_MIN_BAND_PT = 3.0;
    private static final double SEAM_EPS_PT = 0.1;
    private static final int SEAM_MAX_BAND_ROWS = 8;
    private static final int SEAM_MAX_BAND_LINES = 8;
    private static final int MAX_SURFACE_PATHS = 20_000;
    private static final long MAX_STRIPE_ENTRIES = 2_000_000L;


    private static final boolean OCCL_DEBUG = System.getenv("OCCLDBG") != null;
    private static final double SLIVER_FRAC = 0.25;
    private static final double DETACHED_BAND_FRAC = 0.3;
    private static final double HAIRLINE_COL_PT = 3.0;
    private static final double HAIRLINE_COL_FONT_FRAC = 0.5;
    private static final double HAIRLINE_ROW_PT = 3.0;
    private static final double HAIRLINE_ROW_FONT_FRAC = 0.5;
    private static final boolean HAIR_ROW_DEBUG = System.getenv("HAIRROWDBG") != null;
    private static final int MIN_TORN_ROWS = 2;
    private static final double TORN_ROW_FRAC = 0.5;
    private static final double RASTER_CELL_PT = 8.0;
    private static final int RASTER_CELL_PIECES = 25;
    private static final double RASTER_MAX_INSIDE = 0.6;
    private static final double HIT_TOL = 2.0;
    private static final int MIN_CELLS = 3;
    private static final double MIN_FILL_RATIO = 0.15;
    private static final int DENSE_GRID_EDGES = 16;
    private static final double OVERHANG_INSIDE_FRAC = 0.6;
    private static final double OVERSIZE_MIN_PT = 40;
    private static final double OVERSIZE_ROW_RATIO = 3;

    private static final double ROW_ALIGN_TOL = 4.0;
    private static final int MIN_ROWRULED_ROWS = 5;
    private static final double SPAN_BUCKET = 6.0;
    private static final int MIN_ROWRULED_GUTTER = 4;
    private static final double ROWRULE_WIDTH_FRAC = 0.6;
    private static final int MAX_LINES_PER_RECORD = 2;
    private static final double WIDE_LINE_FRAC = 0.5;
    private static final double RECORD_SIZED_FRAC = 0.7;
    private static final double BASELINE_TOL = 2.0;
    private static final double WRAP_LEFT_TOL = 0.25;
    private static final double WRAP_PITCH_FACTOR = 1.4;
    private static final double WRAP_INSET_MAX = 0.5;
    private static final double SPACING_BREAK_FACTOR = 3.0;
    private static final double SPARSE_ON_ROW = 0.8;
    private static final int MIN_RHYTHM_ROWS = 3;
    private static final double UNWRAPPED_PITCH_FRAC = 0.9;
    private static final double SOLO_LINE_FRAC = 0.5;
    private static final double DOMINANT_COL_FRAC = 0.7;

    private static final double EVEN_PITCH_TOL_FRAC = 0.25;

    private static final double TIED_COUNT_ALIGN_TOL = 8.0;

    private static final int MIN_COLLAPSED_COLS = 3;

    private static final int MIN_COLLAPSED_ROWS = 3;

    private static final double HEADER_GAP_FACTOR = 2.0;

    private static final int MIN_COLS_TO_JUDGE = 6;
    private static final double USED_COLUMN_FRAC = 0.5;   // at least this share of columns must hold text

    private static final double SIDE_COLUMN_MAX_GAP_PT = 40.0;

    private static final double SIDE_COLUMN_ROW_TOL_PT = 3.0;
    private static final int MIN_SIDE_COLUMN_ROWS = 2;
    private static final double OFFSET_LINES = 2.5;
    private static final double RULE_SPAN_FRAC = 0.8;
    private static final double OVERGROWN_BAND_FACTOR = 3.0;
    private static final int MIN_RHYTHM_BANDS = 8;
    private static final double RHYTHM_HEIGHT_TOL = 0.1;
    private static final double RHYTHM_BAND_FRAC = 0.75;
    private static final double RHYTHM_BAND_FACTOR = 1.5;
    private static final int MAX_WRAPPED_LINES = 10;

    private static final int MIN_RECORD_BANDS = 2;
    private static final double RECORD_HEIGHT_TOL = 0.1;
    private static final double RECORD_BANDS_AGREE = 0.75;
    private static final double WRAPPED_PITCH_FRAC = 0.6;
    private static final int MIN_RULE_REPEATS = 3;

    private static final double INROW_MAX_SPAN_FRAC = 0.25;
    private static final double INROW_LONG_FACTOR = 4.0;
    private static final int INROW_MIN_BANDS = 3;
    private static final double INROW_OFFSET_TOL = 2.0;

    private static final int MIN_CAPTION_CHARS = 6;
    private static final int CAPTION_HEADER_REACH = 2;

    private static final double CAPTION_OWN_FONT_RATIO = 1.15;

    private static final java.util.regex.Pattern LABEL_COLON_LINE = java.util.regex.Pattern.compile(
            "^.{1,40}?[:：]\\s*\\S.*$");
    private static final double HEADER_FILL_WIDTH_FRAC = 0.5;
    private static final int MIN_MARKER_ENTRIES = 3;
    private static final int MARKER_SPARSE_FACTOR = 2;
    private static final double MARKER_FIGURE_SHARE = 0.8;
    private static final java.util.regex.Pattern FIGURE = java.util.regex.Pattern.compile(
            "[-+(]?[0-9]+([.,0-9]*[0-9])?[)]?%?");
    private static final double RECORD_LINE_FRAC = 0.6;
    private static final int MIN_RECORD_LINES = 3;
    private static final int MIN_BAND_ROWS = 2;
    private static final int MIN_RECORD_FIGURES = 3;

    private RuledTableDetector() {
    }

    /** Vertical printed rules covering at least 80% of the y0..y1 span, clustered to column edges. */
    static double[] fullHeightRules(List<VectorPath> paths, double y0, double y1) {
        try {
            List<Line> hRaw = new ArrayList<>();
            List<Line> vRaw = new ArrayList<>();
            List<Line> hVis = new ArrayList<>();
            List<Line> vVis = new ArrayList<>();
            collectSegments(paths, hRaw, vRaw, hVis, vVis);
            List<double[]> xs = new ArrayList<>();
            for (Line l : mergeLines(vVis)) {
                // Overlap of the rule with the y0..y1 band; negative when they do not meet. For
                // y0=100, y1=200 a rule from 90 to 185 covers 85 and fails the 80 test.
                double covered = Math.min(l.b2, y1) - Math.max(l.b1, y0);
                if (covered >= 0.8 * (y1 - y0)) {
                    // Both the centre and the left edge are kept so clustering can place the
                    // column edge on either.
                    xs.add(new double[]{l.a, l.aLeft});
                }
            }
            return clusterColumnEdges(xs);
        } catch (Exception e) {
            LOG.log(Level.FINE, "vertical rule scan failed", e);
            return new double[0];
        }
    }

    /** Horizontal printed rules covering at least 80% of the x0..x1 span, clustered to row edges. */
    static double[] fullWidthRules(List<VectorPath> paths, double x0, double x1) {
        try {
            List<Line> hRaw = new ArrayList<>();
            List<Line> vRaw = new ArrayList<>();
            List<Line> hVis = new ArrayList<>();
            List<Line> vVis = new ArrayList<>();
            collectSegments(paths, hRaw, vRaw, hVis, vVis);
            List<Double> ys = new ArrayList<>();
            for (Line l : mergeLines(hVis)) {
                double covered = Math.min(l.b2, x1) - Math.max(l.b1, x0);
                if (covered >= 0.8 * (x1 - x0)) {
                    ys.add(Double.valueOf(l.a));
                }
            }
            return clusterEdges(ys);
        } catch (Exception e) {
            LOG.log(Level.FINE, "horizontal rule scan failed", e);
            return new double[0];
        }
    }

    /** Cells {left, right, top, bottom} between neighbouring vertical rules of each connected rule group. */
    static List<double[]> drawnColumnCells(List<VectorPath> paths) {
        try {
            List<Line> hRaw = new ArrayList<>();
            List<Line> vRaw = new ArrayList<>();
            collectSegments(paths, hRaw, vRaw);
            List<Line> hLines = mergeLines(hRaw);
            List<Line> vLines = mergeLines(vRaw);
            List<double[]> out = new ArrayList<>();
            for (int[] comp : connectedComponents(hLines, vLines)) {
                List<Line> vs = new ArrayList<>();
                double y0 = Double.MAX_VALUE;
                double y1 = -Double.MAX_VALUE;
                for (int idx : comp) {
                    // Component indices run over hLines first and then vLines, so an index at or
                    // past hLines.size() is a vertical rule.
                    if (idx >= hLines.size()) {
                        Line l = vLines.get(idx - hLines.size());
                        vs.add(l);
                        y0 = Math.min(y0, l.b1);
                        y1 = Math.max(y1, l.b2);
                    }
                }
                if (vs.size() < 2) {
                    continue;
                }
                // Sorted by left edge so each neighbouring pair gives one cell; n rules give n-1
                // cells, all sharing the group's full y0..y1 height.
                vs.sort(Comparator.comparingDouble(v -> v.aLeft));
                for (int i = 0; i + 1 < vs.size(); i++) {
                    out.add(new double[]{vs.get(i).aLeft, vs.get(i + 1).aLeft, y0, y1});
                }
            }
            return out;
        } catch (Exception e) {
            LOG.log(Level.FINE, "drawn column cell scan failed", e);
            return List.of();
        }
    }

    /**
     * Inner vertical rules {x, top, bottom} that end above y0 and start at the top of a frame
     * with at least two rules spanning y0..y1.
     */
    static List<double[]> headerStripRules(List<VectorPath> paths, double x0, double x1, double y0, double y1) {
        try {
            List<Line> hRaw = new ArrayList<>();
            List<Line> vRaw = new ArrayList<>();
            collectSegments(paths, hRaw, vRaw);
            List<Line> hLines = mergeLines(hRaw);
            List<Line> vLines = mergeLines(vRaw);
            List<double[]> out = new ArrayList<>();
            for (int[] comp : connectedComponents(hLines, vLines)) {
                List<Line> vs = new ArrayList<>();
                int full = 0;
                double frameTop = Double.MAX_VALUE;
                for (int idx : comp) {
                    if (idx >= hLines.size()) {
                        Line l = vLines.get(idx - hLines.size());
                        vs.add(l);
                        // Counts rules that span 80% of y0..y1; frameTop becomes the highest start
                        // among those spanning rules.
                        if (Math.min(l.b2, y1) - Math.max(l.b1, y0) >= 0.8 * (y1 - y0)) {
                            full++;
                            frameTop = Math.min(frameTop, l.b1);
                        }
                    }
                }
                if (full < 2) {
                    continue;
                }
                for (Line l : vs) {
                    // Keeps short rules that end no lower than 2pt below y0, start within 2pt of
                    // the frame top and stand more than 2pt inside x0..x1, so the frame's own
                    // sides are left out.
                    if (l.b2 <= y0 + 2.0 && Math.abs(l.b1 - frameTop) <= 2.0 && l.aLeft > x0 + 2.0 && l.aLeft < x1 - 2.0) {
                        out.add(new double[]{l.aLeft, l.b1, l.b2});
                    }
                }
            }
            return out;
        } catch (Exception e) {
            LOG.log(Level.FINE, "header strip rule scan failed", e);
            return List.of();
        }
    }

    /**
     * A is the axis position (y for horizontal, x for vertical); b1..b2 is the extent along the
     * line with b1 <= b2 as the min/max uses assume; aLeft is the left edge used for column
     * boundaries.
     */
    private static final class Line {
        double a;
        double b1, b2;
        double aLeft;
        boolean horiz;
    }

    static void detect(List<VectorPath> vectorPaths, List<PosRun> free, List<TableGrid> out) {
        // NaN page height is passed to Stripes.of when the caller has no page height.
        detect(vectorPaths, free, out, Double.NaN);
    }

    static long stripeIndexEntries(List<VectorPath> vectorPaths, double pageHeightPt) {
        return Stripes.of(vectorPaths, pageHeightPt).entries();
    }

    static void detect(List<VectorPath> vectorPaths, List<PosRun> free, List<TableGrid> out, double pageHeightPt) {
        try {
            List<Line> hRaw = new java.util.ArrayList<>();
            List<Line> vRaw = new java.util.ArrayList<>();
            List<Line> hVis = new java.util.ArrayList<>();
            List<Line> vVis = new java.util.ArrayList<>();
            // Runs read as page backdrops are passed in so their fills are not counted as rules.
            collectSegments(vectorPaths, hRaw, vRaw, hVis, vVis, pageBackdrops(vectorPaths, free));
            List<Line> hLines = mergeLines(hRaw);
            List<Line> vLines = mergeLines(vRaw);

            // With fewer than two vertical rules only a row-ruled table can be found.
            if (vLines.size() < 2) {
                detectRowRuledOnly(hLines, free, out);
                return;
            }
            // Two vertical rules with fewer than two horizontal rules bound no row, so nothing is
            // detected, not even row-ruled tables.
            if (hLines.size() < 2) {
                return;
            }

            // Copies are passed so that merging the visible lists leaves hVis and vVis untouched
            // for later use by splitUndrawnColumns and detachedBackdropGrid.
            List<Line> vPrinted = mergeLines(new java.util.ArrayList<>(vVis));
            List<Line> hPrinted = mergeLines(new java.util.ArrayList<>(hVis));
            List<int[]> components = connectedComponents(hLines, vLines);
            Stripes stripes = Stripes.of(vectorPaths, pageHeightPt);
            // Counted once for the page rather than per candidate.
            int pageBands = stripes.recordBands(free);
            List<TableGrid> candidates = new java.util.ArrayList<>();
            Map<TableGrid, int[]> ownLines = new java.util.IdentityHashMap<>(); // candidate → its cluster
            for (int[] members : components) {
                TableGrid t = buildGrid(members, hLines, vLines, stripes, free, pageBands);
                if (t != null) {
                    candidates.add(t);
                    ownLines.put(t, members);
                }
            }
            // Larger grids first, so they claim runs before smaller ones.
            candidates.sort(Comparator.comparingInt((TableGrid t) -> t.rows() * t.cols()).reversed());
            List<PosRun> consumed = new java.util.ArrayList<>();
            for (TableGrid whole : candidates) {
                // Claims made by assignRuns for this grid sit past this mark, so dropping the grid
                // can roll them back without touching earlier tables.
                int mark = consumed.size();      // everything past here is a tentative claim
                boolean single = whole.rows() == 1;
                // A grid that cannot claim its runs is skipped entirely and leaves nothing in
                // consumed past the mark.
                if (!assignRuns(whole, free, consumed)) {
                    continue;
                }
                List<TableGrid> pieces = splitAtCaptionRows(whole, vLines, vectorPaths);
                if (pieces.size() == 1) {
                    TableGrid t = pieces.get(0);
                    boolean[] synthetic = splitCollapsedRowBands(t);
                    // A short single-row shell may be the header of a ruled table right below it.
                    if ((single && !t.shadedRecordRows && t.rows() < MIN_COLLAPSED_ROWS)) {

                        // Only tables already in out can be chosen, so a header shell finds its
                        // body only if the body was processed earlier, that is, had at least as
                        // many cells.
                        TableGrid below = ruledHeaderOf(t, out);
                        // A header whose text shares lines across more than one column looks like
                        // a data row rather than a wrapped caption, so it is not prepended.
                        if (below != null && oneWrappedColumnOnly(t)) {
                            prependHeaderRow(below, t);
                            continue;
                        }
                    }
                    // Thin, mostly empty or detached grids join a host table or are dropped.
                    if ((single && !t.shadedRecordRows && t.rows() < MIN_COLLAPSED_ROWS) || mostlyEmptyColumns(t) || detachedBackdropGrid(t, hVis, vVis, free)) {
                        TableGrid host = candidateHostFor(t, out);
                        if (host != null && absorbIfRowsAlign(host, t)) {
                            absorbSideColumn(host, t);
                            continue;

                        }
                        // Release the runs this grid claimed.
                        while (consumed.size() > mark) {
                            consumed.remove(consumed.size() - 1);
                        }
                        continue;
                    }
                    splitUndrawnColumns(t, hVis, vVis);
                    collapseHairlineEmptyColumns(t, vPrinted);
                    synthetic = collapseHairlineEmptyRows(t, hPrinted, hLines, synthetic);
                    // ownLines is keyed by the uncut grid, so every piece split from it looks up
                    // the same rule cluster.
                    synthetic = takeGroupHeaderRules(t, ownLines.get(whole), hLines, synthetic);
                    t.merges = computeMerges(t, hLines, vLines, synthetic);
                    out.add(t);
                } else {
                    for (TableGrid t : pieces) {
                        boolean[] synthetic = splitCollapsedRowBands(t);
                        if (t.rows() < 1 || mostlyEmptyColumns(t)) {
                            continue;
                        }
                        splitUndrawnColumns(t, hVis, vVis);
                        collapseHairlineEmptyColumns(t, vPrinted);
                        synthetic = collapseHairlineEmptyRows(t, hPrinted, hLines, synthetic);
                        synthetic = takeGroupHeaderRules(t, ownLines.get(whole), hLines, synthetic);
                        t.merges = computeMerges(t, hLines, vLines, synthetic);
                        out.add(t);
                    }
                }
            }

            if (!consumed.isEmpty()) {
                // Runs claimed by kept grids are no longer free.
                free.removeIf(consumed::contains);
            }

            // Horizontal rules of components with fewer than two vertical rules may still
            // form a row-ruled table.
            List<Line> orphanRowLines = new java.util.ArrayList<>();
            for (int[] members : components) {
                int vCount = 0;
                for (int idx : members) {
                    if (idx >= hLines.size()) {
                        vCount++;
                    }
                }
                // A component with zero or one vertical rule never produced a grid, so its
                // horizontal rules would otherwise be lost.
                if (vCount < 2) {
                    for (int idx : members) {
                        if (idx < hLines.size()) {
                            orphanRowLines.add(hLines.get(idx));
                        }
                    }
                }
            }
            if (!orphanRowLines.isEmpty()) {
                detectRowRuledOnly(orphanRowLines, free, out);
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "ruled table detection failed", e);
        }
    }

    private static TableGrid ruledHeaderOf(TableGrid t, List<TableGrid> out) {
        // Page y grows downward here: bottom is the shell's lower edge and the partner must start
        // below it.
        double bottom = t.y + t.h;
        TableGrid best = null;
        double bestGap = Double.MAX_VALUE;
        for (TableGrid partner : out) {
            // A partner must be ruled, not flagged as the start of a new table, and have at least
            // MIN_COLLAPSED_ROWS rows.
            if (!partner.ruled || partner.capNewTable || partner.rows() < MIN_COLLAPSED_ROWS) {
                continue;
            }
            if (partner.colEdges.length != t.colEdges.length) {
                continue;
            }
            boolean sameColumns = true;
            for (int i = 0; i < t.colEdges.length; i++) {
                // Every column edge must match within 2pt, so a header 10 pts wide over a
                // 12-column body never matches.
                if (Math.abs(t.colEdges[i] - partner.colEdges[i]) > 2.0) {
                    sameColumns = false;
                    break;

                }
            }
            if (!sameColumns) {
                continue;
            }
            double gap = partner.y - bottom; // how far below this shell the partner starts
            // Allows up to 2pt overlap and a gap of up to twice the shell height; for a 15pt shell
            // the partner must start within 30pt.
            if (gap < -2.0 || gap > HEADER_GAP_FACTOR * t.h) {
                continue;
            }
            if (gap < bestGap) {
                best = partner;
                bestGap = gap;
            }
        }
        return best;
    }

    private static void prependHeaderRow(TableGrid below, TableGrid header) {
        double[] rowEdges = new double[below.rowEdges.length + 1];
        // Only the header's top edge is added; its bottom is taken to be the body's existing first
        // edge.
        rowEdges[0] = header.rowEdges[0];
        System.arraycopy(below.rowEdges, 0, rowEdges, 1, below.rowEdges.length);
        int rows = below.cellRuns.length;
        // Assumes the body has at least one row; header columns past the body's width are dropped
        // and missing ones become empty lists.
        int cols = below.cellRuns[0].length;
        @SuppressWarnings("unchecked")
        List<PosRun>[][] cellRuns = new List[rows + 1][cols];
        for (int c = 0; c < cols; c++) {
            cellRuns[0][c] = c < header.cellRuns[0].length ? header.cellRuns[0][c] : new java.util.ArrayList<>();
        }
        System.arraycopy(below.cellRuns, 0, cellRuns, 1, rows);
        below.rowEdges = rowEdges;
        below.cellRuns = cellRuns;
        below.y = rowEdges[0];
        below.h = rowEdges[rowEdges.length - 1] - rowEdges[0];
        // Merge rows shift by one for the new top row; indices 0 and 2 are taken as the first and
        // last row of each merge.
        if (below.merges != null) {
            for (int[] m : below.merges) {
                m[0]++;
                m[2]++;
            }
        }
    }

    private static boolean oneWrappedColumnOnly(TableGrid t) {
        List<PosRun> runs = new java.util.ArrayList<>();
        Map<PosRun, Integer> colOf = new java.util.IdentityHashMap<>();
        for (int c = 0; c < t.cols(); c++) {
            for (PosRun r : t.cellRuns[0][c]) {
                if (r.text == null || r.text.isBlank()) {
                    continue;
                }
                runs.add(r);
                colOf.put(r, c);
            }
        }
        runs.sort(Comparator.comparingDouble(r -> r.y));
        int totalLines = 0;
        int sharedLines = 0;
        // Runs within BASELINE_TOL of the first run of a group count as one text line; a group
        // anchored at y=100 takes runs up to y=102.
        for (int i = 0; i < runs.size(); ) {
            double y0 = runs.get(i).y;
            Set<Integer> cols = new HashSet<>();
            int j = i;
            while (j < runs.size() && runs.get(j).y - y0 <= BASELINE_TOL) {
                cols.add(colOf.get(runs.get(j++)));
            }
            totalLines++;
            if (cols.size() > 1) {
                sharedLines++;
            }
            i = j;
        }
        // Allows at most one line shared by several columns, such as a title line, and no more
        // than MAX_WRAPPED_LINES lines in all.
        return sharedLines <= 1 && totalLines <= MAX_WRAPPED_LINES;
    }

    private static boolean mostlyEmptyColumns(TableGrid t) {
        int cols = t.cols();
        // Grids narrower than MIN_COLS_TO_JUDGE are never judged empty by this test.
        if (cols < MIN_COLS_TO_JUDGE) {
            return false;
        }
        int used = 0;
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < t.rows(); r++) {
                if (!t.cellRuns[r][c].isEmpty()) {
                    used++;
                    break;
                }
            }
        }
        // With 8 columns, at least 4 must hold a run somewhere; 3 used columns marks the grid as
        // mostly empty.
        return used < USED_COLUMN_FRAC * cols;
    }

    private static boolean detachedBackdropGrid(TableGrid t, List<Line> hVis, List<Line> vVis,
                                                List<PosRun> free) {
        // All of these must hold: the grid either fails to tile like a table or splits one field
        // across columns, and it has no drawn rules and cuts through records.
        if ((!tiledLikeATable(t) || oneFieldSplitAcrossColumns(t))
                && drawnByNothing(t, hVis, vVis) && tearsRecords(t, free)) {
            return true;
        }
        return false;
    }
}
