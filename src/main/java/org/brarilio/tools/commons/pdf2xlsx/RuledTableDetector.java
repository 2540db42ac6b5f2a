package org.brarilio.tools.commons.pdf2xlsx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.regex.Pattern;
import org.brarilio.tools.commons.misc.GlyphGeometryGuard;
import java.util.LinkedHashSet;
import java.util.Locale;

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
                            // Release the runs this piece claimed.
                            for (List<PosRun>[] row : t.cellRuns) {
                                for (List<PosRun> cell : row) {
                                    consumed.removeAll(cell);
                                }
                            }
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

    /**
     * True when no row fills more than one column, yet at least two rows
     * hold content.
     */
    private static boolean oneFieldSplitAcrossColumns(TableGrid t) {
        if (t.cols() < 2) return false;
        int rowsWithContent = 0;
        for (int r = 0; r < t.rows(); r++) {
            int filled = 0;
            for (int c = 0; c < t.cols(); c++) {
                if (!t.cellRuns[r][c].isEmpty()) filled++;
            }
            if (filled > 1) return false;
            if (filled == 1) rowsWithContent++;
        }
        return rowsWithContent >= 2;
    }

    private static TableGrid candidateHostFor(TableGrid t, List<TableGrid> out) {
        TableGrid best = null;
        double bestGap = Double.MAX_VALUE;
        for (TableGrid host : out) {
            if (!host.ruled) continue;
            double gapX;
            if (t.x >= host.x + host.w) {
                gapX = t.x - (host.x + host.w);
            } else if (host.x >= t.x + t.w) {
                gapX = host.x - (t.x + t.w);
            } else {
                continue;
            }
            // Only hosts no more than 40 units away horizontally and overlapping vertically
            // qualify; the closest one wins, and null means none qualified.
            if (gapX > 40) continue;
            double top = Math.max(t.y, host.y);
            double bottom = Math.min(t.y + t.h, host.y + host.h);
            if (bottom <= top) continue; // no vertical overlap - not beside
            if (gapX < bestGap) {
                bestGap = gapX;
                best = host;
            }
        }
        return best;
    }

    private static boolean absorbIfRowsAlign(TableGrid host, TableGrid t) {
        int rows = t.rows();
        // With a single row, one centre match would be enough to absorb the grid.
        if (rows < 2) return false; // a single row is no evidence of alignment
        for (int r = 0; r < rows; r++) {
            if (matchingHostRow(host, t, r) < 0) {
                return false;
            }
        }
        return true;
    }

    private static int matchingHostRow(TableGrid host, TableGrid t, int r) {
        double center = (t.rowEdges[r] + t.rowEdges[r + 1]) / 2.0;
        for (int hr = 0; hr < host.rows(); hr++) {
            double hCenter = (host.rowEdges[hr] + host.rowEdges[hr + 1]) / 2.0;
            // Returns the first host row within tolerance, so when two host rows are within 3
            // units, the upper-indexed one is never picked.
            if (Math.abs(center - hCenter) <= 3.0) return hr;
        }
        return -1;
    }

    /**
     * Joins a bordered side column into the host grid: its cells land in the
     * host rows whose centres match, with one gap column between the grids.
     */
    private static void absorbSideColumn(TableGrid host, TableGrid t) {
        boolean left = t.x < host.x;
        int extra = t.cols();
        int oldCols = host.cols();
        int rows = host.rows();
        // The edge count is the sum of both edge arrays, which makes one more column than the two
        // grids hold together; that extra column is the gap between them.
        double[] newColEdges = new double[t.colEdges.length + host.colEdges.length];
        if (left) {
            System.arraycopy(t.colEdges, 0, newColEdges, 0, t.colEdges.length);
            System.arraycopy(host.colEdges, 0, newColEdges, t.colEdges.length, host.colEdges.length);
        } else {
            System.arraycopy(host.colEdges, 0, newColEdges, 0, host.colEdges.length);
            System.arraycopy(t.colEdges, 0, newColEdges, host.colEdges.length, t.colEdges.length);
        }
        int newCols = newColEdges.length - 1;
        List<PosRun>[][] cr = new List[rows][newCols];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < newCols; c++) cr[r][c] = new ArrayList<>();
        // With the side grid on the left, host columns start after its columns plus one empty gap
        // column; e.g. 2 side columns put host column 0 at index 3.
        int hostOffset = left ? extra + 1 : 0; // skip the side columns and the gap column
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < oldCols; c++) {
                cr[r][hostOffset + c] = host.cellRuns[r][c];
            }
        }
        int tOffset = left ? 0 : oldCols + 1; // skip the host columns and the gap column
        for (int tr = 0; tr < t.rows(); tr++) {
            // The host's row edges are kept, so side cells only land in host rows;
            // absorbIfRowsAlign should have confirmed beforehand that every side row has a match.
            int hr = matchingHostRow(host, t, tr); // row grids may differ - match centres
            // A side row with no host row whose centre lies within 3 units is dropped.
            if (hr < 0) continue;
            for (int c = 0; c < extra; c++) {
                cr[hr][tOffset + c].addAll(t.cellRuns[tr][c]);
            }
        }
        host.cellRuns = cr;
        if (left && host.merges != null) {
            for (int[] m : host.merges) {
                m[1] += hostOffset;
                m[3] += hostOffset;
            }
        }
        host.colEdges = newColEdges;
        host.x = newColEdges[0];
        host.w = newColEdges[newColEdges.length - 1] - newColEdges[0];
    }

    /**
     * A grid tiles like a table unless both its row and its column bands are
     * detached from the content.
     */
    private static boolean tiledLikeATable(TableGrid t) {
        return !detachedAxis(t.rowEdges, occupiedBands(t, true))
                || !detachedAxis(t.colEdges, occupiedBands(t, false));
    }

    private static boolean[] occupiedBands(TableGrid t, boolean rows) {
        boolean[] used = new boolean[rows ? t.rows() : t.cols()];
        for (int r = 0; r < t.rows(); r++)
            for (int c = 0; c < t.cols(); c++)
                if (!t.cellRuns[r][c].isEmpty()) used[rows ? r : c] = true;
        return used;
    }

    private static boolean detachedAxis(double[] edges, boolean[] used) {
        // Empty bands narrower than a quarter of the median populated band
        // are slivers; the axis is detached when they make up at least 30%
        // of all bands.
        List<Double> populated = new ArrayList<>();
        for (int i = 0; i < used.length; i++) {
            if (used[i]) populated.add(edges[i + 1] - edges[i]);
        }
        // An axis with no text in any band cannot be judged detached.
        if (populated.isEmpty()) return false;
        Collections.sort(populated);
        // Upper median: with 4 populated bands, index 2 of the sorted widths is used.
        double median = populated.get(populated.size() / 2);
        int slivers = 0;
        for (int i = 0; i < used.length; i++) {
            if (!used[i] && edges[i + 1] - edges[i] < 0.25 * median) slivers++;
        }
        // For example, 10 bands with 3 empty slivers is detached.
        return slivers >= 0.3 * used.length;
    }

    private static boolean drawnByNothing(TableGrid t, List<Line> hVis, List<Line> vVis) {
        // Any visible rule on or across the grid's bounds counts as drawing it.
        double x0 = t.colEdges[0], x1 = t.colEdges[t.colEdges.length - 1];
        double y0 = t.rowEdges[0], y1 = t.rowEdges[t.rowEdges.length - 1];
        for (Line l : hVis) {
            // The 1-unit tolerance accepts rules lying just outside the outer edges; the rule must
            // also overlap the grid's span on the other axis by more than zero.
            if (l.a >= y0 - 1 && l.a <= y1 + 1
                    && Math.min(l.b2, x1) > Math.max(l.b1, x0)) return false;
        }
        for (Line l : vVis) {
            if (l.a >= x0 - 1 && l.a <= x1 + 1
                    && Math.min(l.b2, y1) > Math.max(l.b1, y0)) return false;
        }
        return true;
    }

    private static boolean tearsRecords(TableGrid t, List<PosRun> free) {
        // Text rows that continue beside the grid suggest the grid cuts
        // records apart.
        double x0 = t.colEdges[0], x1 = t.colEdges[t.colEdges.length - 1];
        boolean[] inside = new boolean[t.rows()];
        boolean[] beside = new boolean[t.rows()];
        for (PosRun r : free) {
            if (r.invisible || r.rotated || r.text == null || r.text.isBlank()) continue;
            // Runs outside the grid's row range are ignored; edgeIndex is taken to return a
            // negative index for them.
            int row = edgeIndex(t.rowEdges, r.y);
            if (row < 0) continue;
            if (r.right() <= x0 || r.x >= x1) { // entirely beside the grid
                beside[row] = true;
            } else {
                inside[row] = true;
            }
        }
        int held = 0, torn = 0;
        for (int i = 0; i < inside.length; i++) {
            if (inside[i]) {
                held++;
                if (beside[i]) torn++;
            }
        }
        // For example, 4 rows holding text inside the grid with 2 of them also holding text beside
        // it count as torn.
        return held >= 2 && torn >= 0.5 * held;
    }

    // -- tables ruled by horizontal lines only, with the column edges read
    // from text alignment.

    private static void detectRowRuledOnly(List<Line> hLines, List<PosRun> free, List<TableGrid> out) {
        // Only rules spanning at least 60% of the longest one delimit rows.
        if (hLines.size() < 6) return;
        double maxSpan = 0;
        for (Line l : hLines) maxSpan = Math.max(maxSpan, l.b2 - l.b1);
        List<Line> family = new ArrayList<>();
        for (Line l : hLines) {
            if (l.b2 - l.b1 >= 0.6 * maxSpan) family.add(l);
        }
        if (family.size() < 6) return;
        List<Double> ys = new ArrayList<>();
        double left = Double.MAX_VALUE, right = -Double.MAX_VALUE;
        for (Line l : family) {
            ys.add(l.a);
            left = Math.min(left, l.b1);
            right = Math.max(right, l.b2);
        }
        double[] rowEdges = longestRegularRun(clusterEdges(ys));
        // The NaN-safe test rejects a degenerate or inverted horizontal span.
        if (rowEdges.length < 6 || !(right > left)) return;
        List<PosRun> inside = new ArrayList<>();
        for (PosRun r : free) {
            if (r.text == null || r.text.isBlank() || r.rotated || r.invisible) continue;
            // Runs must lie strictly between the outer rules; text on or outside them belongs to
            // no row.
            if (!(r.y > rowEdges[0] && r.y < rowEdges[rowEdges.length - 1])) continue;
            if (!(r.right() > left && r.x < right)) continue;
            inside.add(r);
        }
        if (inside.size() < 3) return;
        if (!rulesDelimitRecords(inside, rowEdges)) return;

        // Column edges from text alignment.
        double[] colEdges = columnsFromWhitespace(inside, rowEdges, left, right);
        if (colEdges.length < 3) return;

        TableGrid t = new TableGrid();
        t.ruled = true;
        t.rowRuledOnly = true;
        t.rowEdges = rowEdges;
        t.colEdges = colEdges;
        t.x = colEdges[0];
        t.y = rowEdges[0];
        t.w = colEdges[colEdges.length - 1] - colEdges[0];
        t.h = rowEdges[rowEdges.length - 1] - rowEdges[0];
        int rows = rowEdges.length - 1;
        int cols = colEdges.length - 1;
        List<PosRun>[][] cr = new List[rows][cols];
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++) cr[i][j] = new ArrayList<>();
        t.cellRuns = cr;
        List<PosRun> consumed = new ArrayList<>();
        if (assignRuns(t, free, consumed)) {
            out.add(t);
            // Free runs are removed only once the grid is accepted, so a failed assignment leaves
            // free untouched.
            free.removeIf(consumed::contains);
        }
    }

    private static double[] longestRegularRun(double[] edges) {
        // Keeps the longest run of edges whose gaps stay within three times
        // the median gap.
        if (edges.length < 3) return edges;
        double[] gaps = new double[edges.length - 1];
        for (int i = 0; i < gaps.length; i++) gaps[i] = edges[i + 1] - edges[i];
        double[] sorted = gaps.clone();
        Arrays.sort(sorted);
        double median = sorted[sorted.length / 2];
        // A zero median, from duplicate edges, would make every positive gap a cut, so the input
        // is returned as is.
        if (!(median > 0)) return edges;
        double limit = 3.0 * median;
        int bestFrom = 0, bestTo = 0, from = 0;
        for (int i = 0; i < gaps.length; i++) {
            // Gaps larger than three times the median close a run; for example, gaps
            // 10,10,40,10,10,10 with median 10 split at the 40, keeping the last four edges after
            // it.
            if (gaps[i] > limit) { // gap spanning a cut
                if (i - from > bestTo - bestFrom) {
                    bestFrom = from;
                    bestTo = i;
                }
                from = i + 1;
            }
        }
        // The final run after the last cut is checked too; on ties the earlier run wins.
        if (gaps.length - from > bestTo - bestFrom) {
            bestFrom = from;
            bestTo = gaps.length;
        }
        // Gap indices [bestFrom, bestTo) map to edges [bestFrom, bestTo].
        return Arrays.copyOfRange(edges, bestFrom, bestTo + 1);
    }

    private static boolean rulesDelimitRecords(List<PosRun> inside, double[] rowEdges) {
        // Rules delimit records when at least five bands hold text and at
        // least 70% of those hold no more than two wide lines.
        int sized = 0, filled = 0;
        for (int r = 0; r < rowEdges.length - 1; r++) {
            List<PosRun> band = new ArrayList<>();
            for (PosRun run : inside) {
                // Bands are half-open at the top: a run exactly on a rule belongs to the band
                // above it.
                if (run.y > rowEdges[r] && run.y <= rowEdges[r + 1]) band.add(run);
            }
            if (band.isEmpty()) continue;
            filled++;
            if (wideLineCount(band) <= 2) sized++;
        }
        return filled >= 5 && sized >= 0.7 * filled;
    }

    private static int wideLineCount(List<PosRun> band) {
        // Groups the band's runs into print lines and counts those spanning
        // at least half of the band's width.
        double left = Double.MAX_VALUE, right = -Double.MAX_VALUE;
        for (PosRun run : band) {
            left = Math.min(left, run.x);
            right = Math.max(right, run.right());
        }
        double bandWidth = right - left;
        List<double[]> lines = new ArrayList<>(); // {y, left, right}
        for (PosRun run : band) {
            double[] line = null;
            for (double[] l : lines) {
                // Joins the first line within 2 units of the run's y; the order of runs affects
                // the grouping.
                if (Math.abs(l[0] - run.y) <= 2) {
                    line = l;
                    break;
                }
            }
            if (line == null) {
                line = new double[]{run.y, Double.MAX_VALUE, -Double.MAX_VALUE};
                lines.add(line);
            }
            line[1] = Math.min(line[1], run.x);
            line[2] = Math.max(line[2], run.right());
        }
        int wide = 0;
        for (double[] l : lines) {
            // A band with no width, such as a single zero-width run, counts every line as wide.
            if (bandWidth <= 0 || l[2] - l[1] >= 0.5 * bandWidth) wide++;
        }
        return wide;
    }

    private static List<List<PosRun>> printedLines(List<PosRun> runs) {
        List<PosRun> sorted = new ArrayList<>(runs);
        sorted.sort(Comparator.<PosRun>comparingDouble(r -> r.y).thenComparingDouble(r -> r.x));
        List<List<PosRun>> lines = new ArrayList<>();
        double lastY = Double.NaN;
        for (PosRun r : sorted) {
            // Compares with the previous run, not the first run of the line, so baselines drifting
            // by 2 units or less per step chain into one line.
            if (lines.isEmpty() || Math.abs(r.y - lastY) > 2) lines.add(new ArrayList<>());
            lines.get(lines.size() - 1).add(r);
            lastY = r.y;
        }
        return lines;
    }

    private static List<List<PosRun>> recordLines(List<List<PosRun>> lines) {
        // Keeps lines with at least 60% of the fullest line's runs, as long
        // as that leaves at least three lines and drops some.
        int max = 0;
        for (List<PosRun> line : lines) max = Math.max(max, line.size());
        // With fewer than 3 runs in any line, density says nothing, so the lines are kept.
        if (max < 3) return lines;
        List<List<PosRun>> dense = new ArrayList<>();
        for (List<PosRun> line : lines) {
            if (line.size() >= 0.6 * max) dense.add(line);
        }
        // For example, with max 5, lines of size 3 or more are kept, but only if that keeps at
        // least 3 lines and drops at least one.
        return dense.size() >= 3 && dense.size() < lines.size() ? dense : lines;
    }

    private static void splitUndrawnColumns(TableGrid t, List<Line> hVis, List<Line> vVis) {
        // Splits grid columns along white space where no vertical rule
        // crosses the band's text.
        if (t.cellRuns == null || t.rows() < 5 || t.colEdges.length < 2) return;
        double x0 = t.colEdges[0], x1 = t.colEdges[t.colEdges.length - 1];
        double y0 = t.rowEdges[0], y1 = t.rowEdges[t.rowEdges.length - 1];
        // Horizontal extent of the grid's own text.
        double textX0 = Double.MAX_VALUE, textX1 = -Double.MAX_VALUE;
        for (List<PosRun>[] row : t.cellRuns) {
            for (List<PosRun> cell : row) {
                for (PosRun run : cell) {
                    textX0 = Math.min(textX0, run.x);
                    textX1 = Math.max(textX1, run.right());
                }
            }
        }
        int nRows = t.rows();
        boolean[] drawnRow = new boolean[nRows];
        // drawn: some vertical rule runs inside the text extent.
        boolean drawn = false;
        for (Line l : vVis) {
            if (l.a > textX0 + 1 && l.a < textX1 - 1
                    && Math.min(l.b2, y1) > Math.max(l.b1, y0)) {
                drawn = true;
                break;
            }
        }
        // With no vertical rule inside the text, every row counts as undrawn.
        int undrawn = drawn ? 0 : nRows;
        for (int r = 0; drawn && r < nRows; r++) {
            for (Line l : vVis) {
                if (l.a > textX0 + 1 && l.a < textX1 - 1
                        && Math.min(l.b2, t.rowEdges[r + 1]) - Math.max(l.b1, t.rowEdges[r]) > 1) {
                    drawnRow[r] = true;
                    break;
                }
            }
            if (!drawnRow[r]) undrawn++;
        }
        if (drawn) {
            // a partly drawn band is split only when its undrawn rows hold
            // enough figure records, at least half of them crossing.
            int records = undrawnFigureRecords(t, drawnRow, false);
            // Requires at least 2 undrawn rows and at least one figure record, with crossing
            // records making up at least half of all records.
            if (undrawn < 2 || records < 1
                    || undrawnFigureRecords(t, drawnRow, true) * 2 < records)
                return;
        }
        boolean inkedRows = false;
        for (Line l : hVis) {
            if (l.a >= y0 - 1 && l.a <= y1 + 1 && Math.min(l.b2, x1) > Math.max(l.b1, x0)) { inkedRows = true; break; }
        }
        // A grid with no horizontal rule touching its bounds is not split.
        if (!inkedRows) return;
        if (drawn) {
            splitUndrawnBand(t, drawnRow);
            return;
        }
        int rows = t.rows();
        int cols = t.cols();
        List<Double> edges = new ArrayList<>();
        // firstNew has one slot more than cols so the last column's range is closed by the final
        // edge.
        int[] firstNew = new int[cols + 1]; // column c maps to [firstNew[c], firstNew[c+1])
        for (int c = 0; c < cols; c++) {
            firstNew[c] = edges.size();
            edges.add(t.colEdges[c]);
            List<PosRun> runs = new ArrayList<>();
            for (int r = 0; r < rows; r++) runs.addAll(t.cellRuns[r][c]);
            if (runs.isEmpty()) continue;
            double[] sub = columnsFromWhitespace(runs, t.rowEdges, t.colEdges[c], t.colEdges[c + 1]);
            // Only interior cuts are added; the sub-column's own bounds are already the old column
            // edges.
            for (int i = 1; i < sub.length - 1; i++) edges.add(sub[i]);
        }
        firstNew[cols] = edges.size();
        edges.add(t.colEdges[cols]);
        int newCols = edges.size() - 1;
        // No column gained a cut, so the grid is left unchanged.
        if (newCols == cols) return;
        double[] newEdges = new double[edges.size()];
        for (int i = 0; i < newEdges.length; i++) newEdges[i] = edges.get(i);
        List<PosRun>[][] cr = new List[rows][newCols];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < newCols; c++) cr[r][c] = new ArrayList<>();
        boolean[][] ruled = t.cellRuled == null ? null : new boolean[rows][newCols];
        for (int c = 0; c < cols; c++) {
            int from = firstNew[c], to = firstNew[c + 1] - 1;
            for (int r = 0; r < rows; r++) {
                for (PosRun run : t.cellRuns[r][c]) {
                    // runs are seated by their centre
                    double mid = run.x + run.width / 2.0;
                    int k = from;
                    while (k < to && mid >= newEdges[k + 1]) k++;
                    cr[r][k].add(run);
                }
                if (ruled != null && r < t.cellRuled.length && c < t.cellRuled[r].length) {
                    // Each new sub-column takes over the ruled flag of its parent cell.
                    for (int k = from; k <= to; k++) ruled[r][k] = t.cellRuled[r][c];
                }
            }
        }
        t.colEdges = newEdges;
        t.cellRuns = cr;
        if (ruled != null) t.cellRuled = ruled;
    }

    private static void splitUndrawnBand(TableGrid t, boolean[] drawnRow) {
        // Adds white-space cuts found in the undrawn rows to the grid's
        // column edges.
        int rows = t.rows(), cols = t.cols();
        double x0 = t.colEdges[0], x1 = t.colEdges[cols];
        List<PosRun> band = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            if (drawnRow[r]) continue;
            for (List<PosRun> cell : t.cellRuns[r]) band.addAll(cell);
        }
        // A cut is kept only if it lies more than 4 units from every
        // existing edge.
        double[] sub = columnsFromWhitespace(band, t.rowEdges, x0, x1);
        TreeSet<Double> all = new TreeSet<>();
        for (double e : t.colEdges) all.add(e);
        for (int i = 1; i < sub.length - 1; i++) {
            Double lo = all.floor(sub[i]), hi = all.ceiling(sub[i]);
            // A cut within 4 units of an existing edge is dropped as a duplicate; for example,
            // with edges at 100 and 200, a cut at 103 is dropped and one at 150 is kept.
            if ((lo == null || sub[i] - lo > 4) && (hi == null || hi - sub[i] > 4)) all.add(sub[i]);
        }
        // No cut survived, so the column layout is unchanged.
        if (all.size() == t.colEdges.length) return;
        double[] newEdges = new double[all.size()];
        int n = 0;
        for (double e : all) newEdges[n++] = e;
        int newCols = newEdges.length - 1;
        // The grid is left untouched unless the added cuts actually separate the undrawn rows'
        // values; a failed check leaves edges, runs and cellRuled as they were.
        if (!separatesBandValues(t, drawnRow, newEdges)) return;
        // edges are only ever added, so every grid boundary survives
        int[] firstNew = new int[cols + 1];
        int k = 0;
        for (int c = 0; c <= cols; c++) {
            while (newEdges[k] < t.colEdges[c]) k++; // the grid boundary survives
            firstNew[c] = k;
        }
        List<PosRun>[][] cr = new List[rows][newCols];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < newCols; c++) cr[r][c] = new ArrayList<>();
        boolean[][] ruled = t.cellRuled == null ? null : new boolean[rows][newCols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int from = firstNew[c], to = firstNew[c + 1] - 1;
                for (PosRun run : t.cellRuns[r][c]) {
                    // drawn rows seat runs by their start within the old
                    // cell; undrawn rows by their centre across all columns,
                    // recording that seat when the start lies elsewhere.
                    int k1 = from;
                    int last = to;
                    double at = run.x;
                    if (!drawnRow[r]) {
                        // Undrawn rows may cross old column boundaries, so the search covers every
                        // new column, not only those derived from the run's old cell.
                        k1 = 0;
                        last = newCols - 1;
                        at = run.x + run.width / 2.0;
                    }
                    while (k1 < last && at >= newEdges[k1 + 1]) k1++;
                    // An undrawn-row run seated by its centre may start left of its new column;
                    // columnSeatX records the centre that placed it so later steps can tell it was
                    // moved.
                    if (!drawnRow[r] && (run.x < newEdges[k1] || run.x >= newEdges[k1 + 1])) run.columnSeatX = at;
                    cr[r][k1].add(run);
                }
                if (ruled != null && r < t.cellRuled.length && c < t.cellRuled[r].length) {
                    for (int j = from; j <= to; j++) ruled[r][j] = t.cellRuled[r][c];
                }
            }
        }
        t.colEdges = newEdges;
        t.cellRuns = cr;
        if (ruled != null) t.cellRuled = ruled;
    }

    /** True when a cell of an undrawn row holds runs whose centres fall into different bands of {@code edges}. */
    private static boolean separatesBandValues(TableGrid t, boolean[] drawnRow, double[] edges) {
        for (int r = 0; r < t.rows(); r++) {
            if (drawnRow[r]) continue;
            for (java.util.List<PosRun> cell : t.cellRuns[r]) {
                int seen = -1;
                for (PosRun run : cell) {
                    double mid = run.x + run.width / 2.0;
                    int k = 0;
                    while (k < edges.length - 2 && mid >= edges[k + 1]) k++;
                    // A cell whose runs fall into two different bands shows that the edges would
                    // split its values.
                    if (seen >= 0 && k != seen) return true;
                    seen = k;
                }
            }
        }
        return false;
    }

    /** True when a run in row {@code r} straddles an inner column edge. */
    private static boolean crossesEdge(TableGrid t, int r) {
        for (java.util.List<PosRun> cell : t.cellRuns[r]) {
            for (PosRun run : cell)
                for (int e = 1; e < t.colEdges.length - 1; e++)
                    if (run.x < t.colEdges[e] - 1.0 && run.right() > t.colEdges[e] + 1.0) return true;
        }
        return false;
    }

    /** A figure on its own: optional sign and currency, one digit-led run (grouping marks,
     *  % tolerated), nothing else. */
    private static final java.util.regex.Pattern LONE_FIGURE =
            java.util.regex.Pattern.compile("[-+]?\\p{Sc}?[-+]?\\d[\\d.,']*%?");

    private static final double HANGING_ROW_HEIGHT_TOL = 0.35;
    private static final int MIN_RHYTHM_EDGES = 5;
    private static final int MAX_COUNT_DIGITS = 6;
    private static final double GROUP_RULE_END_TOL = 1.5;

    private static final int GROUP_RULE_MIN_COLS = 2;

    private static final double GROUP_RULE_BAND_MARGIN = 1.0;

    private static final double GROUP_RULE_FLANK_TOL = 1.5;

    private static final int JITTER_BAND_MIN = 3;

    /** Counts undrawn rows holding at least three lone figures, optionally only those with a run
     *  crossing a column edge. */
    private static int undrawnFigureRecords(TableGrid t, boolean[] drawnRow, boolean crossingOnly) {
        int n = 0;
        for (int r = 0; r < t.rows(); r++) {
            if (drawnRow[r]) {
                continue;
            }
            int figures = 0;
            for (java.util.List<PosRun> cell : t.cellRuns[r]) {
                for (PosRun run : cell) {
                    // The text is stripped first so that padding does not stop a match.
                    // "-$1,234.5%" and "12" match, while "12 kg" does not.
                    if (run.text != null && LONE_FIGURE.matcher(run.text.strip()).matches()) {
                        figures++;
                    }
                }
            }
            // Fewer than three figures is not treated as a record row.
            if (figures >= 3 && (!crossingOnly || crossesEdge(t, r))) {
                n++;
            }
        }
        return n;
    }

    /** Column edges by whitespace alone, for an unruled block: edges where gaps line up. */
    private static double[] columnsFromWhitespace(List<PosRun> runs, double[] rowEdges,
                                                  double left, double right) {
        List<List<PosRun>> lines = recordLines(printedLines(runs));
        int rows = lines.size();
        if (rows == 0) return new double[]{left, right};
        // 1-pt occupancy histogram; the guard rejects spans that are negative or too large.
        int nBins = GlyphGeometryGuard.histogramBins(left, right, 1.0);
        // A negative bin count means the guard refused the span, so the block is kept as one
        // column.
        if (nBins < 0) return new double[]{left, right};   // a single column
        int[] covering = new int[nBins];
        for (List<PosRun> line : lines) {
            boolean[] covered = new boolean[nBins];
            for (PosRun run : line) {
                // Both ends are clamped into the histogram, so runs reaching past left or right
                // still mark the edge bins and never index out of range.
                int b0 = Math.max(0, Math.min(nBins - 1, (int) Math.floor(run.x - left)));
                int b1 = Math.max(0, Math.min(nBins - 1, (int) Math.floor(run.right() - left)));
                for (int b = b0; b <= b1; b++) covered[b] = true;
            }
            for (int b = 0; b < nBins; b++) if (covered[b]) covering[b]++;
        }
        // A bin counts as a gap when at most 10% of the lines cover it, which tolerates a few
        // lines that straddle it. For example, with 25 lines maxCross is 2. With fewer than 10
        // lines it is 0, and every line must leave the bin empty.
        int maxCross = (int) Math.floor(0.10 * rows);
        List<Double> edges = new ArrayList<>();
        edges.add(left);
        int b = 0;
        while (b < nBins) {
            if (covering[b] > maxCross) { b++; continue; }
            int b0 = b;
            while (b < nBins && covering[b] <= maxCross) b++;
            int b1 = b - 1;
            // Interior bands only, clearly wider than a word space.
            if (b0 > 0 && b1 < nBins - 1 && (b1 - b0 + 1) >= 4) edges.add(left + (b0 + b1 + 1) / 2.0);
        }
        edges.add(right);
        double[] outEdges = new double[edges.size()];
        for (int i = 0; i < outEdges.length; i++) outEdges[i] = edges.get(i);
        return outEdges;
    }

    /** Collects rulings without display buckets and without backdrops. */
    private static void collectSegments(List<VectorPath> vps, List<Line> hs, List<Line> vs) {
        collectSegments(vps, hs, vs, null, null, java.util.Set.of());
    }

    /** Paper-coloured rects, filled and stroked, that contain nearly all free text: page
     *  backgrounds, not rulings. */
    private static java.util.Set<VectorPath> pageBackdrops(List<VectorPath> vps, List<PosRun> free) {
        // Fewer than ten free runs are too few to tell a page background from a large box, so
        // nothing is marked.
        if (vps == null || free == null || free.size() < 10) return java.util.Set.of();
        // Mark only a path nearly every printed word lands inside.
        java.util.Set<VectorPath> out = null;
        for (VectorPath vp : vps) {
            double[] r = vp.rect;
            if (r == null || vp.fillRgb < 0 || !paperColour(vp.fillRgb)
                    || vp.strokeRgb < 0 || !paperColour(vp.strokeRgb)) continue;
            int inside = 0;
            for (PosRun run : free) {
                double cx = run.x + run.width / 2;
                if (cx >= r[0] - 1 && cx <= r[2] + 1 && run.y >= r[1] - 1 && run.y <= r[3] + 1) {
                    inside++;
                }
            }
            // At least 90% of the run centres must lie inside the rect, with 1 pt of slack on each
            // side. For example, with 40 runs at least 36 must be inside.
            if (inside >= free.size() * 0.9) {
                // The set compares by identity, matching the identity checks in the segment
                // collection, and it is only created when a backdrop is found.
                if (out == null) out = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
                out.add(vp);
            }
        }
        return out == null ? java.util.Set.of() : out;
    }

    private static boolean paperColour(int rgb) {
        // Every channel must be at least 246 out of 255, so near-white tints count as paper as
        // well.
        return ((rgb >> 16) & 255) >= 246 && ((rgb >> 8) & 255) >= 246 && (rgb & 255) >= 246;
    }

    /** {@code hVis}/{@code vVis}, when not null, also collect the rulings of paths that paint
     *  something, dashes included. */
    private static void collectSegments(List<VectorPath> vps, List<Line> hs, List<Line> vs,
                                       List<Line> hVis, List<Line> vVis) {
        collectSegments(vps, hs, vs, hVis, vVis, java.util.Set.of());
    }

    private static void collectSegments(List<VectorPath> vps, List<Line> hs, List<Line> vs,
                                       List<Line> hVis, List<Line> vVis,
                                       java.util.Set<VectorPath> backdrops) {
        // Short pieces are gathered apart and stitched into rulings after the walk.
        List<Line> hDash = new ArrayList<>();
        List<Line> vDash = new ArrayList<>();
        Covers covers = Covers.of(vps);
        Seams seams = Seams.of(vps);
        for (VectorPath vp : vps) {
            if (vp.segsPt == null) continue;
            if (backdrops.contains(vp)) continue;   // page paper: an area, not a ruling
            boolean[] seam = seams.of(vp);
            if (seam != null) {
                // Only the sides that are not seams become rulings.
                addRectSides(vp.rect, seam, hs, vs, hDash, vDash, vp.seq, covers);
                // The visible lists are passed as both the solid and the dash targets, so short
                // pieces go into them directly and are never stitched.
                if (hVis != null) addRectSides(vp.rect, seam, hVis, vVis, hVis, vVis, vp.seq, covers);
            } else {
                walkPath(vp, hs, vs, hDash, vDash, paintsNothing(vp) ? Covers.NONE : covers);
                if (hVis != null && !paintsNothing(vp)) {
                    walkPath(vp, hVis, vVis, hVis, vVis, covers);
                }
            }
        }
        // Stitching runs only after every path has been walked, because the dense cells depend on
        // the dash pieces of all paths.
        Set<Long> raster = rasterCells(hDash, vDash);
        stitchDashes(hDash, true, raster, hs);
        stitchDashes(vDash, false, raster, vs);
    }

    /** Adds the sides of a rect that are not flagged as seams. */
    private static void addRectSides(double[] r, boolean[] seam, List<Line> hs, List<Line> vs,
                                    List<Line> hDash, List<Line> vDash, int seq, Covers covers) {
        if (!seam[0]) addSeg(hs, vs, hDash, vDash, r[0], r[1], r[0], r[3], seq, covers);  // left
        if (!seam[1]) addSeg(hs, vs, hDash, vDash, r[2], r[1], r[2], r[3], seq, covers);  // right
        if (!seam[2]) addSeg(hs, vs, hDash, vDash, r[0], r[1], r[2], r[1], seq, covers);  // top
        if (!seam[3]) addSeg(hs, vs, hDash, vDash, r[0], r[3], r[2], r[3], seq, covers);  // bottom
    }

    /** Adds the straight segments of a path, closing segments included; curves only move the current point. */
    private static void walkPath(VectorPath vp, List<Line> hs, List<Line> vs, List<Line> hDash,
                                 List<Line> vDash, Covers covers) {
        double curX = 0, curY = 0, startX = 0, startY = 0;
        boolean have = false;
        for (double[] sg : vp.segsPt) {
            int type = (int) sg[0];
            if (type == 0) { curX = startX = sg[1]; curY = startY = sg[2]; have = true; }
            else if (type == 1) {
                if (have) addSeg(hs, vs, hDash, vDash, curX, curY, sg[1], sg[2], vp.seq, covers);
                curX = sg[1]; curY = sg[2];
            } else if (type == 2) {
                curX = sg[5]; curY = sg[6];   // curve: move to its end point
            } else if (type == 3) {
                if (have) addSeg(hs, vs, hDash, vDash, curX, curY, startX, startY, vp.seq, covers);
                curX = startX; curY = startY;
            }
        }
    }

    /** A white fill without a stroke leaves no mark on white paper. */
    private static boolean paintsNothing(VectorPath vp) {
        return vp.strokeRgb < 0 && vp.fillRgb == 0x00FFFFFF;
    }

    /** 8-pt cells holding at least 25 dash pieces. */
    private static Set<Long> rasterCells(List<Line> hDash, List<Line> vDash) {
        Map<Long, Integer> counts = new HashMap<>();
        for (List<Line> pool : List.of(hDash, vDash)) {
            for (Line l : pool) {
                double mid = (l.b1 + l.b2) / 2.0;
                counts.merge(cellKey(l.horiz ? mid : l.a, l.horiz ? l.a : mid), 1, Integer::sum);
            }
        }
        Set<Long> dense = new HashSet<>();
        for (Map.Entry<Long, Integer> e : counts.entrySet()) {
            // Twenty-five pieces in one 8-pt cell marks hatching or a raster, not a dashed ruling.
            // The stitching step receives these cells and treats them separately.
            if (e.getValue() >= RASTER_CELL_PIECES) dense.add(e.getKey());
        }
        return dense;
    }

    private static long cellKey(double x, double y) {
        // The key packs the 8-pt cell column into the high 32 bits and the row into the low 32
        // bits. The mask keeps a negative row from spilling into the column bits. For example,
        // (17, 9) falls in cell (2, 1) and (-3, 5) in cell (-1, 0).
        return (long) Math.floor(x / RASTER_CELL_PT) << 32 | (long) Math.floor(y / RASTER_CELL_PT) & 0xffffffffL;
    }

    /** True when the cell of (x, y) or one of its eight neighbours is dense. */
    private static boolean inRaster(Set<Long> raster, double x, double y) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                // This checks the 3x3 block of cells, so a dash just across a cell border still
                // counts as lying in a dense patch.
                if (raster.contains(cellKey(x + dx * RASTER_CELL_PT, y + dy * RASTER_CELL_PT))) return true;
            }
        }
        return false;
    }

    /** Files a near axis-parallel segment as a ruling, or as a dash piece when shorter than
     *  4.5 pt, unless a cover hides it. */
    private static void addSeg(List<Line> hs, List<Line> vs, List<Line> hDash, List<Line> vDash,
                               double x1, double y1, double x2, double y2, int seq, Covers covers) {
        double dx = Math.abs(x2 - x1);
        double dy = Math.abs(y2 - y1);
        // A segment is horizontal when it rises at most 1 pt over at least 0.4 pt of run, and
        // vertical when the roles are swapped. Slanted segments match neither test and are
        // dropped. For example, (10, 100) to (13, 100.5) is a 3-pt horizontal at y 100.25, so it
        // becomes a dash piece because it is under 4.5 pt.
        if (dy <= AXIS_EPS && dx >= DASH_MIN_PIECE) {
            Line l = new Line();
            l.horiz = true;
            l.a = (y1 + y2) / 2.0;
            l.b1 = Math.min(x1, x2);
            l.b2 = Math.max(x1, x2);
            if (covers.hides(true, l.a, l.b1, l.b2, seq)) return;
            (dx >= MIN_LEN ? hs : hDash).add(l);
        } else if (dx <= AXIS_EPS && dy >= DASH_MIN_PIECE) {
            Line l = new Line();
            l.horiz = false;
            l.a = (x1 + x2) / 2.0;
            l.b1 = Math.min(y1, y2);
            l.b2 = Math.max(y1, y2);
            if (covers.hides(false, l.a, l.b1, l.b2, seq)) return;
            (dy >= MIN_LEN ? vs : vDash).add(l);
        }
    }

    /** Flat-filled surfaces and other vector marks, indexed by 32-pt row bands. */
    private static final class Stripes {
        /** Surfaces per row band: [x0,y0,x1,y1,seq,rgb]. */
        private final Map<Integer, List<double[]>> byY = new HashMap<>();
        private final List<double[]> surfaces = new ArrayList<>();
        /** Bounding boxes of other vector marks per row band. */
        private final Map<Integer, List<double[]>> markByY = new HashMap<>();
        private boolean any;

        // Band range that is indexed; clamped to the page when its height is known.
        private int bandLo = Integer.MIN_VALUE;
        private int bandHi = Integer.MAX_VALUE;
        /** Bucket entries filed so far, summing every box's clamped span. */
        private long entries;

        static Stripes of(List<VectorPath> vps) { return of(vps, Double.NaN); }

        static Stripes of(List<VectorPath> vps, double pageHeightPt) {
            Stripes st = new Stripes();
            // Pages with more than 20,000 paths get an empty index, so every query then answers
            // null, false or 0.
            if (vps == null || vps.isEmpty() || vps.size() > MAX_SURFACE_PATHS) return st;
            // Surfaces spanning past the page are clamped to it.
            if (pageHeightPt > 0 && pageHeightPt < 1.0e7) {
                st.bandLo = -1;
                // For example, a 792-pt page indexes bands -1 to 25, one band of slack past each
                // end.
                st.bandHi = (int) Math.floor(pageHeightPt / 32.0) + 1;
            }
            for (VectorPath vp : vps) {
                // Translucent, blended, clipped, approximated or soft-masked fills are no surfaces.
                double[] r = (vp.fillRgb < 0 || vp.d == null || vp.fillAlpha < 0.99
                              || vp.groupAlpha < 0.99 || vp.blends || vp.clipCropped || vp.approx
                              || vp.softMasked) ? null : vp.rect();
                if (r == null || r[3] - r[1] < 3.0) {
                    // Shapes that cannot become a surface can still be vector markings.
                    if (!st.mark(vp)) return new Stripes();
                    continue;
                }
                double[] s = {r[0], r[1], r[2], r[3], vp.seq, vp.fillRgb};
                int b0 = (int) Math.floor(r[1] / 32.0);
                int b1 = (int) Math.floor(r[3] / 32.0);
                // Boxes spanning more than 4096 bands are skipped and not clamped. The reversed
                // case catches NaN coordinates too, because casting NaN gives 0 for both ends.
                if (b1 < b0 || b1 - b0 > 4096) continue;
                // Over the entry cap the index is dropped whole.
                if (!st.file(st.byY, b0, b1, s)) return new Stripes();
                st.surfaces.add(s);
                st.any = true;
            }
            // Sorted by top edge.
            st.surfaces.sort((a, b) -> Double.compare(a[1], b[1]));
            return st;
        }

        private boolean file(Map<Integer, List<double[]>> idx, int b0, int b1, double[] box) {
            int lo = Math.max(b0, bandLo), hi = Math.min(b1, bandHi);
            // When a box lies wholly outside the indexed range, nothing is filed, but this is
            // still a success.
            if (hi < lo) return true;
            entries += (long) hi - lo + 1;
            // The count already includes this box when the 2,000,000 cap is exceeded. The caller
            // then discards the whole index rather than keep a partial one.
            if (entries > MAX_STRIPE_ENTRIES) return false;
            for (int b = lo; b <= hi; b++) idx.computeIfAbsent(b, k -> new ArrayList<>()).add(box);
            return true;
        }

        /** Bucket entries a built index references. */
        long entries() { return entries; }

        /** Files the bounding box of a filled or stroked path, widened by half the stroke width. */
        private boolean mark(VectorPath vp) {
            if ((vp.fillRgb < 0 && vp.strokeRgb < 0) || vp.segsPt == null) return true;
            double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE;
            double y0 = Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
            boolean got = false;
            for (double[] s : vp.segsPt) {
                // Close segments carry no coordinates of their own, so they are skipped.
                if ((int) s[0] == 3) continue;
                for (int i = 1; i + 1 < s.length; i += 2) {
                    x0 = Math.min(x0, s[i]); x1 = Math.max(x1, s[i]);
                    y0 = Math.min(y0, s[i + 1]); y1 = Math.max(y1, s[i + 1]);
                    got = true;
                }
            }
            if (!got) return true;
            // The outer max stops a negative stroke width from shrinking the box.
            double half = Math.max(vp.strokeRgb >= 0 ? vp.strokeWidthPt / 2 : 0, 0);
            double[] m = {x0 - half, y0 - half, x1 + half, y1 + half};
            int b0 = (int) Math.floor(m[1] / 32.0);
            int b1 = (int) Math.floor(m[3] / 32.0);
            if (b1 < b0 || b1 - b0 > 4096) return true;
            return file(markByY, b0, b1, m);
        }

        /**
         * The top and bottom of the flat-filled band around {@code y}, or null. At five points
         * across x0..x1 the same colour must lie just above and below y, and the walk out of it in
         * both directions must end at a differing colour.
         */
        double[] stripeAround(double x0, double x1, double y) {
            if (!any || x1 <= x0) return null;
            double top = -Double.MAX_VALUE, bottom = Double.MAX_VALUE;
            for (int i = 1; i <= 5; i++) {
                // The five samples avoid the ends. For example, x0 = 0 and x1 = 60 samples x = 10,
                // 20, 30, 40 and 50.
                double x = x0 + (x1 - x0) * i / 6.0;
                // The lookup uses strict containment, so y itself on a surface edge hits nothing.
                // That is why the probes sit 0.9 pt off y.
                double[] up = topAt(x, y - 0.9), dn = topAt(x, y + 0.9);
                if (up == null || dn == null || (int) up[5] != (int) dn[5]) return null;
                int rgb = (int) up[5];
                double over = walk(x, y - 0.9, rgb, true);
                double under = walk(x, y + 0.9, rgb, false);
                if (Double.isNaN(over) || Double.isNaN(under)) return null;
                top = Math.max(top, over);
                bottom = Math.min(bottom, under);
            }
            // The band taken is the narrowest one all five samples agree on.
            return (top < y && bottom > y) ? new double[]{top, bottom} : null;
        }

        /**
         * True when, at five points across x0..x1, the same colour lies just above and below
         * {@code y} and no vector mark is drawn there.
         */
        boolean seamOnly(double x0, double x1, double y) {
            if (!any || x1 <= x0) return false;
            for (int i = 1; i <= 5; i++) {
                double x = x0 + (x1 - x0) * i / 6.0;
                // These probes sit 0.1 pt off y so that they straddle a shared edge of two
                // abutting surfaces.
                double[] up = topAt(x, y - 0.1), dn = topAt(x, y + 0.1);
                if (up == null || dn == null || (int) up[5] != (int) dn[5]) return false;
                // Vector marking drawn on the seam makes it more than a seam.
                if (marked(x, y)) return false;
            }
            return true;
        }

        private boolean marked(double x, double y) {
            for (int b = (int) Math.floor((y - 0.1) / 32.0);
                 b <= (int) Math.floor((y + 0.1) / 32.0); b++) {
                List<double[]> bucket = markByY.get(b);
                if (bucket == null) continue;
                for (double[] m : bucket) {
                    if (x >= m[0] && x <= m[2] && y >= m[1] - 0.1 && y <= m[3] + 0.1) return true;
                }
            }
            return false;
        }

        /**
         * Counts the fill bands down the middle of the surfaces that differ from both neighbours
         * (white where none touches) and hold two to eight text lines. Needs at least four surfaces.
         */
        int recordBands(List<PosRun> runs) {
            if (!any || surfaces.size() < 4) return 0;
            double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE;
            for (double[] s : surfaces) { x0 = Math.min(x0, s[0]); x1 = Math.max(x1, s[2]); }
            double mid = (x0 + x1) / 2;
            // Touching surfaces of one colour merge into one band: [top, bottom, rgb].
            List<double[]> stack = new ArrayList<>();
            for (double[] s : surfaces) {
                if (s[0] > mid || s[2] < mid) continue;
                double[] last = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                // Merging relies on the surfaces being sorted by top edge, with a gap of up to 1
                // pt between pieces.
                if (last != null && (int) last[2] == (int) s[5] && s[1] <= last[1] + 1.0) {
                    last[1] = Math.max(last[1], s[3]);
                } else stack.add(new double[]{s[1], s[3], s[5]});
            }
            int bands = 0;
            for (int i = 0; i < stack.size(); i++) {
                double[] r = stack.get(i);
                // A flank with no touching band counts as white.
                boolean upOk = i == 0 ? differs((int) r[2], 0x00FFFFFF)
                        : stack.get(i - 1)[1] < r[0] - 1.0
                            ? differs((int) r[2], 0x00FFFFFF)
                            : differs((int) stack.get(i - 1)[2], (int) r[2]);
                boolean downOk = i + 1 == stack.size() ? differs((int) r[2], 0x00FFFFFF)
                        : stack.get(i + 1)[0] > r[1] + 1.0
                            ? differs((int) r[2], 0x00FFFFFF)
                            : differs((int) stack.get(i + 1)[2], (int) r[2]);
                if (!upOk || !downOk) continue;
                Set<Long> lines = new HashSet<>();
                for (PosRun run : runs) {
                    if (run.y > r[0] && run.y <= r[1] + 1.0 && run.text != null
                            && !run.text.isBlank()) lines.add(Math.round(run.y * 2));
                }
                if (lines.size() >= 2 && lines.size() <= 8) bands++;
            }
            return bands;
        }

        private double walk(double x, double y, int rgb, boolean up) {
            double edge = y;
            for (int step = 0; step < 8; step++) {
                // Follow surfaces of the same colour until the colour changes, at most eight steps.
                double[] s = topAt(x, up ? edge - 0.9 : edge + 0.9);
                // Running off all surfaces reads as white paper. The band only ends there if its
                // own colour is not white.
                if (s == null) return differs(rgb, 0x00FFFFFF) ? edge : Double.NaN;
                if ((int) s[5] != rgb) return differs(rgb, (int) s[5]) ? edge : Double.NaN;
                edge = up ? s[1] : s[3];
            }
            // Eight same-coloured steps without a colour change give no usable edge.
            return Double.NaN;
        }

        /** The topmost (highest seq) surface strictly containing the point, or null. */
        private double[] topAt(double x, double y) {
            // Only the bucket holding y is searched. A surface filed in that band covers it,
            // because filing spans every band from top to bottom.
            List<double[]> bucket = byY.get((int) Math.floor(y / 32.0));
            if (bucket == null) return null;
            double[] best = null;
            for (double[] s : bucket) {
                if (!(x > s[0] && x < s[2] && y > s[1] && y < s[3])) continue;
                if (best == null || s[4] > best[4]) best = s;
            }
            return best;
        }

        /** True when any channel differs by four or more. */
        private static boolean differs(int a, int b) {
            // Channel differences below 4 are treated as the same colour, which absorbs rounding
            // between fills.
            return Math.abs(((a >> 16) & 0xFF) - ((b >> 16) & 0xFF)) >= 4
                || Math.abs(((a >> 8) & 0xFF) - ((b >> 8) & 0xFF)) >= 4
                || Math.abs((a & 0xFF) - (b & 0xFF)) >= 4;
        }

    }

    /**
     * Opaque paper-coloured rectangles painted over the page. A rule segment painted
     * earlier that lies inside such a rectangle, away from its edges, is hidden.
     */
    private static final class Covers {
        static final Covers NONE = new Covers();
        /** Each cover is {@code [x0, y0, x1, y1, seq, margin]} in PDF points; a line
         *  within {@code margin} of the cover's edge stays visible. */
        private final List<double[]> all = new ArrayList<>();
        /** Covers bucketed by 32pt bands of y and of x. */
        private final Map<Integer, List<double[]>> byY = new HashMap<>();
        private final Map<Integer, List<double[]>> byX = new HashMap<>();

        static Covers of(List<VectorPath> vps) {
            Covers c = new Covers();
            // With no paths the result has no covers, so hides() always answers false.
            if (vps == null || vps.isEmpty()) return c;
            // Of several identical rects only the first painted one acts as a cover.
            double[][] rects = new double[vps.size()][];
            java.util.Map<Long, Integer> rectFirstSeq = new java.util.HashMap<>();
            for (int i = 0; i < vps.size(); i++) {
                VectorPath vp = vps.get(i);
                // Only filled paths with geometry are candidates; the first-seq map must see every
                // filled rect, even ones later rejected for colour or alpha, so that their
                // repaints are still skipped.
                if (vp.fillRgb < 0 || vp.d == null) continue;
                rects[i] = vp.rect();
                if (rects[i] != null) rectFirstSeq.merge(twinKey(rects[i]), vp.seq, Math::min);
            }
            for (int i = 0; i < vps.size(); i++) {
                VectorPath vp = vps.get(i);
                double[] r = rects[i];
                if (r == null) continue;
                if (!paperColoured(vp.fillRgb) || vp.fillAlpha < 0.99 || vp.groupAlpha < 0.99
                        || vp.blends || vp.clipCropped || vp.approx || vp.softMasked) continue;
                Integer first = rectFirstSeq.get(twinKey(r));
                // A later paint of the same rect is not a cover, so a rule drawn between the two
                // paints stays visible.
                if (first != null && first < vp.seq) continue;      // repaint of an earlier rect
                // The margin keeps the cover's own outline or stroke visible: half the stroke
                // width plus 0.5pt, never below 2pt; e.g. a 3pt stroke gives 2.0, a 6pt stroke
                // gives 3.5.
                double margin = Math.max(COVER_MIN_CLEARANCE_PT,
                        COVER_EDGE_MARGIN_PT + (vp.strokeRgb >= 0 ? Math.max(vp.strokeWidthPt, 0) / 2.0 : 0));
                c.add(new double[]{r[0], r[1], r[2], r[3], vp.seq, margin});
            }
            return c;
        }

        /** True when a cover painted after {@code seq} spans the segment away from the cover's edges. */
        boolean hides(boolean horiz, double a, double b1, double b2, int seq) {
            if (all.isEmpty()) return false;
            // Covers are indexed by every 32pt band they touch, so the band of the cross-axis
            // position alone finds every candidate.
            List<double[]> bucket = (horiz ? byY : byX).get((int) Math.floor(a / COVER_BAND_PT));
            if (bucket == null) return false;
            int lo = horiz ? 1 : 0, hi = horiz ? 3 : 2, s0 = horiz ? 0 : 1, s1 = horiz ? 2 : 3;
            for (double[] c : bucket) {
                // Only covers painted after the segment can hide it; equal seq counts as not
                // later.
                if (c[4] <= seq) continue;
                double m = c[5];
                // A segment lying within the margin of the cover's edge is the cover's border, not
                // something under it.
                if (a <= c[lo] + m || a >= c[hi] - m) continue;     // on or near the cover's edge
                // The 0.1pt slack lets a cover that ends flush with the segment still count as
                // spanning it.
                if (c[s0] > b1 + COVER_SPAN_EPS_PT || c[s1] < b2 - COVER_SPAN_EPS_PT) continue; // not spanned
                if (OCCL_DEBUG) System.err.printf(Locale.ROOT,
                        "OCCLDBG drop %s a=%.2f %.2f..%.2f seq=%d cover=[%.2f,%.2f..%.2f,%.2f] cseq=%.0f%n",
                        horiz ? "H" : "V", a, b1, b2, seq, c[0], c[1], c[2], c[3], c[4]);
                return true;
            }
            return false;
        }

        /** Near-white: every channel at least 246. */
        private static boolean paperColoured(int rgb) {
            return ((rgb >> 16) & 0xFF) >= COVER_WHITE_LEVEL && ((rgb >> 8) & 0xFF) >= COVER_WHITE_LEVEL && (rgb & 0xFF) >= COVER_WHITE_LEVEL;
        }

        /** Exact-twin key for rect equality at half-point precision. */
        private static long twinKey(double[] r) {
            // Packs the four half-point-rounded coordinates into one long with base 731, so rects
            // whose rounded corners agree share a key; e.g. 10.2 rounds to 20 half-points.
            return ((Math.round(r[0] * 2) * 731L + Math.round(r[1] * 2)) * 731L + Math.round(r[2] * 2)) * 731L
                    + Math.round(r[3] * 2);
        }

        private void add(double[] c) {
            all.add(c);
            index(byY, c[1], c[3], c);
            index(byX, c[0], c[2], c);
        }

        private static void index(Map<Integer, List<double[]>> idx, double lo, double hi, double[] c) {
            int b0 = (int) Math.floor(lo / COVER_BAND_PT), b1 = (int) Math.floor(hi / COVER_BAND_PT);
            // More than 4096 bands is over 131,000pt of extent; such covers are left out of the
            // index and never hide anything.
            if (b1 < b0 || b1 - b0 > 4096) return;          // degenerate extent — drop rather than blow up
            for (int b = b0; b <= b1; b++) idx.computeIfAbsent(b, k -> new ArrayList<>()).add(c);
        }
    }

    /**
     * Small opaque coloured tiles (thinner than {@code SEAM_MAX_TILE_PT} in one
     * dimension) and, per tile, which of its sides touch another tile of the same fill.
     */
    private static final class Seams {
        private static final double SEAM_GAP_PT = 0.02;
        private static final double SEAM_SPAN_EPS_PT = 0.6;
        private static final double SEAM_MAX_TILE_PT = 6.0;
        private static final double SEAM_BAND_PT = 16.0;
        private static final Seams NONE = new Seams();
        /** Per tile, whether its x0, x1, y0 and y1 sides meet a same-fill neighbour. */
        private final Map<VectorPath, boolean[]> seams = new IdentityHashMap<>();

        static Seams of(List<VectorPath> vps) {
            if (vps == null || vps.isEmpty()) return NONE;
            List<VectorPath> tiles = new ArrayList<>();
            Map<Long, List<VectorPath>> byCell = new HashMap<>();
            for (VectorPath vp : vps) {
                if (!isTile(vp)) continue;
                tiles.add(vp);
                double[] r = vp.rect;
                for (int bx = band(r[0]); bx <= band(r[2]); bx++)
                    for (int by = band(r[1]); by <= band(r[3]); by++)
                        byCell.computeIfAbsent(((long) bx << 32) | (by & 0xffffffffL), k -> new ArrayList<>()).add(vp);
            }
            if (tiles.isEmpty()) return NONE;
            Seams sm = new Seams();
            for (VectorPath t : tiles) {
                double[] r = t.rect;
                // The neighbour search widens by the tile's stroke width, since a stroke in the
                // fill colour closes a gap that wide.
                double gap = SEAM_GAP_PT + (t.strokeRgb >= 0 ? Math.max(t.strokeWidthPt, 0) : 0);
                boolean[] seam = new boolean[4];
                Set<VectorPath> near = new LinkedHashSet<>();
                // Tiles were indexed into every 16pt cell they touch, so scanning the cells of the
                // widened rect finds every neighbour that could meet a side.
                for (int bx = band(r[0] - gap); bx <= band(r[2] + gap); bx++)
                    for (int by = band(r[1] - gap); by <= band(r[3] + gap); by++) {
                        List<VectorPath> l = byCell.get(((long) bx << 32) | (by & 0xffffffffL));
                        if (l != null) near.addAll(l);
                    }
                for (VectorPath n : near) {
                    if (n == t || n.fillRgb != t.fillRgb) continue;
                    double[] o = n.rect;
                    // A neighbour meets a left or right side only when it covers the tile's full
                    // height, within 0.6pt.
                    boolean coversY = o[1] <= r[1] + SEAM_SPAN_EPS_PT && o[3] >= r[3] - SEAM_SPAN_EPS_PT;
                    boolean coversX = o[0] <= r[0] + SEAM_SPAN_EPS_PT && o[2] >= r[2] - SEAM_SPAN_EPS_PT;
                    // Index 0 is the x0 side: the neighbour starts left of the tile and reaches
                    // its left edge within the gap.
                    seam[0] |= coversY && o[0] < r[0] && o[2] >= r[0] - gap;
                    seam[1] |= coversY && o[2] > r[2] && o[0] <= r[2] + gap;
                    seam[2] |= coversX && o[1] < r[1] && o[3] >= r[1] - gap;
                    seam[3] |= coversX && o[3] > r[3] && o[1] <= r[3] + gap;
                }
                // Tiles with no touching side are not stored, so of() returns null for them as it
                // does for non-tiles.
                if (!seam[0] && !seam[1] && !seam[2] && !seam[3]) continue;
                sm.seams.put(t, seam);
            }
            return sm;
        }

        /** An opaque, unblended, non-white rect thinner than the tile limit, with no contrasting stroke. */
        private static boolean isTile(VectorPath vp) {
            if (vp.rect == null || vp.fillRgb < 0 || vp.fillAlpha < 0.99 || vp.groupAlpha < 0.99 || vp.blends
                    || vp.softMasked || vp.clipCropped || vp.approx) return false;
            double[] r = vp.rect;
            if (Math.min(r[2] - r[0], r[3] - r[1]) >= SEAM_MAX_TILE_PT) return false;
            // A stroke in another colour would draw a visible outline, so such a rect is not
            // treated as a seamless tile.
            if (vp.strokeRgb >= 0 && vp.strokeRgb != vp.fillRgb) return false;
            int c = vp.fillRgb;
            // Near-white fills are left to Covers; only fills with some channel below 246 count as
            // tiles.
            return ((c >> 16) & 0xFF) < 246 || ((c >> 8) & 0xFF) < 246 || (c & 0xFF) < 246;
        }

        private static int band(double v) {
            return (int) Math.floor(v / SEAM_BAND_PT);
        }

        boolean[] of(VectorPath vp) {
            return seams.isEmpty() ? null : seams.get(vp);
        }
    }

    /**
     * Pieces within 1pt of the first position in a run are grouped, and gaps up to 4.5pt are
     * bridged, so a dashed rule becomes one line at the group's mean position.
     */
    private static void stitchDashes(List<Line> pieces, boolean horiz, Set<Long> raster, List<Line> out) {
        // Fewer than four pieces can never make the four-dash minimum, so the method returns
        // early.
        if (pieces.size() < DASH_MIN_PIECES) return;
        List<Line> found = new ArrayList<>();
        pieces.sort(Comparator.comparingDouble(l -> l.a));
        for (int i = 0; i < pieces.size(); ) {
            int j = i; double a = 0, base = pieces.get(i).a;
            List<double[]> iv = new ArrayList<>();
            for (; j < pieces.size() && pieces.get(j).a - base <= 1.0; j++) {
                a += pieces.get(j).a; iv.add(new double[]{pieces.get(j).b1, pieces.get(j).b2});
            }
            a /= iv.size();
            iv.sort(Comparator.comparingDouble(v -> v[0]));
            double s = iv.get(0)[0], e = iv.get(0)[1], ink = e - s; int n = 1;
            // Running k one past the end flushes the last open run through the same test.
            for (int k = 1; k <= iv.size(); k++) {
                double[] q = k < iv.size() ? iv.get(k) : null;
                if (q != null && q[0] <= e + JOIN_GAP) {
                    // Only the part of q beyond the current end counts as ink, so overlapping
                    // dashes are not counted twice.
                    ink += Math.max(0, q[1] - Math.max(q[0], e)); e = Math.max(e, q[1]); n++;
                    continue;
                }
                // at least four dashes, 4.5pt long, inked over half its length
                if (n >= DASH_MIN_PIECES && e - s >= MIN_LEN && ink >= DASH_MIN_INK_FRAC * (e - s)) {
                    Line l = new Line(); l.horiz = horiz; l.a = a; l.b1 = s; l.b2 = e;
                    found.add(l);
                }
                if (q != null) { s = q[0]; e = q[1]; ink = e - s; n = 1; }
            }
            i = j;
        }
        for (Line l : found) {
            // A line with more than 60% of its samples inside the raster is more likely part of an
            // image than a rule.
            if (throughRaster(l, horiz, raster) <= 0.60) out.add(l);    // drop lines running mostly through the raster
        }
    }

    /** Fraction of points sampled every 4pt along the line that fall inside the raster. */
    private static double throughRaster(Line l, boolean horiz, Set<Long> raster) {
        if (raster.isEmpty()) return 0;
        int hit = 0, n = 0;
        // Both ends are sampled when the length is a multiple of 4; e.g. a 10pt line gives samples
        // at 0, 4 and 8, so n=3.
        for (double p = l.b1; p <= l.b2; p += 4.0) {
            n++;
            if (inRaster(raster, horiz ? p : l.a, horiz ? l.a : p)) hit++;
        }
        return n == 0 ? 0 : (double) hit / n;
    }

    private static List<Line> mergeLines(List<Line> in) {
        List<Line> out = new ArrayList<>();
        if (in.isEmpty()) return out;
        in.sort(Comparator.comparingDouble(l -> l.a));
        for (int i = 0; i < in.size(); ) {
            int j = i; double a = 0, base = in.get(i).a; int cnt = 0;
            List<double[]> iv = new ArrayList<>(); double loB1 = in.get(i).b1, loB2 = in.get(i).b2;
            boolean stacked = true;
            // Lines are grouped by position within 1pt of the group's first line, so a run of
            // lines each 0.6pt apart splits after the first 1pt.
            for (; j < in.size() && in.get(j).a - base <= 1.0; j++) {
                a += in.get(j).a; cnt++;
                Line m = in.get(j);
                // Every member passes this test, since the loop condition is the same, so stacked
                // always stays true.
                if (m.a - base <= 1.0) {
                    loB1 = Math.min(loB1, m.b1);
                    loB2 = Math.max(loB2, m.b2);
                } else if (Math.min(loB2, m.b2) - Math.max(loB1, m.b1) > 0.5 * Math.min(loB2 - loB1, m.b2 - m.b1)) {
                    stacked = false;
                }
                iv.add(new double[]{m.b1, m.b2});
            }
            boolean horiz = in.get(i).horiz;
            a /= cnt;
            // For stacked vertical clusters aLeft keeps the lowest position, which is the first
            // after sorting; horizontals use the mean.
            double aLeft = !horiz && stacked ? base : a;
            iv.sort(Comparator.comparingDouble(v -> v[0]));
            double s = iv.get(0)[0], e = iv.get(0)[1];
            for (int k = 1; k < iv.size(); k++) {
                double[] q = iv.get(k);
                // Gaps over 4.5pt along the axis start a new line at the same position.
                if (q[0] > e + JOIN_GAP) { addLine(out, horiz, a, aLeft, s, e); s = q[0]; e = q[1]; }
                else e = Math.max(e, q[1]);
            }
            addLine(out, horiz, a, aLeft, s, e);
            i = j;
        }
        return out;
    }

    private static void addLine(List<Line> out, boolean horiz, double a, double aLeft, double s, double e) {
        if (e - s >= MIN_LEN) {  // ignore specks shorter than 4.5pt
            Line l = new Line(); l.horiz = horiz; l.a = a; l.aLeft = aLeft; l.b1 = s; l.b2 = e; out.add(l);
        }
    }

    private static List<int[]> connectedComponents(List<Line> h, List<Line> v) {
        int H = h.size(), V = v.size();
        int[] uf = new int[H + V];
        for (int i = 0; i < uf.length; i++) uf[i] = i;
        for (int i = 0; i < H; i++) {
            for (int j = 0; j < V; j++) {
                // Checks every horizontal against every vertical, so the cost is H times V.
                if (intersects(h.get(i), v.get(j))) union(uf, i, H + j);
            }
        }
        Map<Integer, List<Integer>> groups = new HashMap<>();
        // Horizontals take indices 0..H-1 and verticals H..H+V-1 in each returned group; a line
        // touching nothing forms its own group.
        for (int i = 0; i < H + V; i++) groups.computeIfAbsent(find(uf, i), k -> new ArrayList<>()).add(i);
        List<int[]> out = new ArrayList<>();
        for (List<Integer> g : groups.values()) {
            int[] arr = new int[g.size()];
            for (int i = 0; i < arr.length; i++) arr[i] = g.get(i);
            out.add(arr);
        }
        return out;
    }

    private static boolean intersects(Line h, Line v) {
        // A 2pt tolerance on each end joins rules that stop just short of each other.
        return v.a >= h.b1 - 2.0 && v.a <= h.b2 + 2.0
                && h.a >= v.b1 - 2.0 && h.a <= v.b2 + 2.0;
    }

    private static int find(int[] uf, int x) {
        // Path halving keeps the chains short without recursion.
        while (uf[x] != x) { uf[x] = uf[uf[x]]; x = uf[x]; }
        return x;
    }

    private static void union(int[] uf, int a, int b) { uf[find(uf, a)] = find(uf, b); }

    /**
     * Splits a grid at caption rows: a row whose only populated cell holds bold text
     * set clearly larger than the table's font, when the next populated row within
     * three rows below carries a header fill. Each caption starts a new piece.
     */
    private static List<TableGrid> splitAtCaptionRows(TableGrid whole, List<Line> vLines,
                                                      List<VectorPath> vectorPaths) {
        List<Integer> starts = new java.util.ArrayList<>();
        starts.add(0);
        // Row 0 always starts the first piece, so it is never tested as a caption.
        for (int r = 1; r < whole.rows(); r++) {
            // The caption may sit in any column, not necessarily column 0.
            int populatedCols = 0; List<PosRun> only = null;
            for (int c = 0; c < whole.cols(); c++) {
                if (!whole.cellRuns[r][c].isEmpty()) { populatedCols++; only = whole.cellRuns[r][c]; }
            }
            // A caption needs a row below it, so the last row never qualifies.
            if (populatedCols != 1 || only == null || r + 1 >= whole.rows()) continue;
            boolean captionish = true;
            double ownSize = 0;
            java.util.List<PosRun> ordered = new java.util.ArrayList<>(only);
            ordered.sort(Comparator.comparingDouble(run -> run.x));
            StringBuilder text = new StringBuilder();
            PosRun lastKept = null;
            for (PosRun run : ordered) {
                // Every run must be bold, including faux-bold repeats, while the font size takes
                // the largest run.
                captionish &= run.bold;
                ownSize = Math.max(ownSize, run.fontSizePt);
                // Faux-bold repeats are the same glyphs drawn again; count them once.
                if (lastKept != null && PosRun.isFauxBoldRepeat(lastKept, run)) continue;
                text.append(run.text == null ? "" : run.text);
                lastKept = run;
            }
            // Text shorter than six characters, or text that reads as a value, is not a caption.
            captionish &= text.length() >= 6 && !looksLikeValue(text.toString());
            // A caption's glyphs run well above the table's body size.
            if (captionish && ownSize < 1.15 * whole.fontPt) captionish = false;
            // A "label: value" line is a field row, not a caption.
            if (captionish && LABEL_COLON_LINE.matcher(text).matches()) captionish = false;
            if (captionish) {
                // The first populated row among the next three must carry a header fill.
                for (int r2 = r + 1; r2 < whole.rows() && r2 <= r + 1 + 2; r2++) {
                    boolean populated = false;
                    for (int c = 0; c < whole.cols(); c++) {
                        if (!whole.cellRuns[r2][c].isEmpty()) { populated = true; break; }
                    }
                    if (!populated) continue;
                    if (headerRowHasFill(whole, r2, vectorPaths)) starts.add(r);
                    break;
                }
            }
        }
        if (starts.size() < 2) return java.util.Collections.singletonList(whole);
        starts.add(whole.rows());
        List<TableGrid> pieces = new java.util.ArrayList<>();
        for (int i = 0; i < starts.size() - 1; i++) {
            // Every piece after the first is sliced with the caption-start flag set.
            pieces.add(sliceRows(whole, starts.get(i), starts.get(i + 1), i > 0, vLines));
        }
        return pieces;
    }

    /** True when a coloured fill (neither white nor black) lies within the row, at least
     *  1pt tall, and spans at least half of the table width. */
    private static boolean headerRowHasFill(TableGrid t, int row, List<VectorPath> vectorPaths) {
        double y0 = t.rowEdges[row], y1 = t.rowEdges[row + 1], x0 = t.colEdges[0],
               x1 = t.colEdges[t.colEdges.length - 1];
        for (VectorPath vp : vectorPaths) {
            // Pure white and pure black fills are skipped, so only coloured bands count.
            if (vp.fillRgb < 0 || vp.fillRgb == 0xFFFFFF || vp.fillRgb == 0 || vp.segsPt == null) continue;
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -1.7976931348623157E308D,
                   maxY = -1.7976931348623157E308D;
            for (double[] seg : vp.segsPt)
                for (int i = 1; i + 1 < seg.length; i += 2) {
                    minX = Math.min(minX, seg[i]); maxX = Math.max(maxX, seg[i]);
                    minY = Math.min(minY, seg[i + 1]); maxY = Math.max(maxY, seg[i + 1]);
                }
            // One point of slack lets a band that slightly overlaps the row edges still count.
            if (minY < y0 - 1 || maxY > y1 + 1) continue;           // fill lies within the row
            if (maxY - minY < 1) continue;                          // a hairline rule is not a band
            if (Math.min(maxX, x1) - Math.max(minX, x0) >= 0.5 * (x1 - x0)) return true;
        }
        return false;
    }

    /**
     * Slices a table to the rows r0..r1, re-deriving the column edges from the
     * vertical lines that reach the block's bottom, and redistributes the
     * whole table's text into the new cells.
     */
    private static TableGrid sliceRows(TableGrid whole, int r0, int r1, boolean startsAtCaption, List<Line> vLines) {
        double y0 = whole.rowEdges[r0], y1 = whole.rowEdges[r1];
        // A block starting at a caption takes its columns from the second rule down.
        double colY0 = startsAtCaption ? whole.rowEdges[Math.min(r0 + 1, r1)] : y0;
        double minCover = 0.8 * (y1 - y0);
        List<double[]> xs = new ArrayList<>();      // {a, aLeft} of lines spanning the whole block
        List<double[]> withSubCols = new ArrayList<>();
        for (Line v : vLines) {
            if (v.aLeft < whole.x - 1 || v.aLeft > whole.x + whole.w + 1) continue; // outside this table
            // The one-point slack tolerates rules that stop just short of the row edge they meet.
            if (v.b2 < y1 - 1) continue;       // must reach this block's bottom
            if (v.b1 <= colY0 + 1) {
                xs.add(new double[]{v.a, v.aLeft});
                withSubCols.add(new double[]{v.a, v.aLeft});
            } else if (y1 - v.b1 >= minCover) {
                // a line starting below the top still counts as a sub-column
                // separator when it covers most of the block's height
                withSubCols.add(new double[]{v.a, v.aLeft});
            }
        }
        double[] colEdges = clusterColumnEdges(xs);
        // Fewer than three edges means at most one column, so the whole table's columns are kept
        // instead of collapsing the slice.
        if (colEdges.length < 3) colEdges = whole.colEdges;
        else if (withSubCols.size() > xs.size()) {
            colEdges = clusterColumnEdges(withSubCols);
        }

        TableGrid t = new TableGrid();
        t.ruled = whole.ruled;
        t.rowRuledOnly = whole.rowRuledOnly;
        t.stitched = whole.stitched;
        t.seq = whole.seq;
        t.fontPt = whole.fontPt;
        t.capNewTable = startsAtCaption;
        // Row-only grids keep the whole table's drawn column runs.
        t.drawnColumnRuns = whole.rowRuledOnly ? whole.drawnColumnRuns : List.of(colEdges);
        // The slice keeps r1 - r0 + 1 edges, one more than its row count; for example r0 = 2 and
        // r1 = 5 copies edges 2..5, giving three rows.
        t.rowEdges = java.util.Arrays.copyOfRange(whole.rowEdges, r0, r1 + 1);
        t.colEdges = colEdges;
        t.x = colEdges[0];
        t.y = t.rowEdges[0];
        t.w = colEdges[colEdges.length - 1] - colEdges[0];
        t.h = t.rowEdges[t.rowEdges.length - 1] - t.rowEdges[0];

        // Distribute the whole table's text into the re-derived cells.
        int rows = r1 - r0, cols = colEdges.length - 1;
        List<PosRun>[][] cr = new List[rows][cols];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) cr[r][c] = new ArrayList<>();
        for (int r = r0; r < r1; r++)
            for (int c = 0; c < whole.cols(); c++)
                for (PosRun run : whole.cellRuns[r][c]) {
                    // A run whose x falls in no column is placed by overlap instead; runs matching
                    // neither are dropped from the slice.
                    int nc = edgeIndex(colEdges, run.x);
                    if (nc < 0) nc = overlappingColumn(colEdges, run);
                    // Rows are rebased so whole-table row r lands at slice row r - r0.
                    if (nc >= 0) cr[r - r0][nc].add(run);
                }
        t.cellRuns = cr;
        return t;
    }

    /**
     * Row edges from the component's horizontal rules. Short rules are left
     * out when their length repeats as in-row decoration, or when fewer than
     * three rules share their length.
     */
    private static double[] dropDecorativeRowRules(int[] members, List<Line> hLines, List<Double> allYs) {
        int H = hLines.size();
        List<Double> lens = new ArrayList<>(), lineYs = new ArrayList<>();
        for (int idx : members)
            if (idx < H) {
                lens.add(hLines.get(idx).b2 - hLines.get(idx).b1);
                lineYs.add(hLines.get(idx).a);
            }
        double maxSpan = 0;
        for (double l : lens) maxSpan = Math.max(maxSpan, l);
        // Short lengths that repeat inside the bands between long rules.
        final List<Double> inRow = inRowDecorationLengths(lens, lineYs, maxSpan);
        List<Double> ys = new ArrayList<>();
        for (int idx : members) {
            if (idx >= H) continue;
            double len = hLines.get(idx).b2 - hLines.get(idx).b1;
            boolean deco;
            // Rules at least 60% of the longest rule always count as row edges, whatever their
            // length family.
            if (len >= 0.6 * maxSpan) deco = false;
            else {
                deco = false;
                for (double l : inRow)
                    if (Math.abs(l - len) <= 1) {
                        deco = true;
                        break;
                    }
                if (deco) {
                    // in-row decoration
                } else {
                    int repeats = 0;
                    for (double l : lens)
                        if (Math.abs(l - len) <= 1) repeats++;
                    // A short rule with no in-row pattern is kept only when at least three rules
                    // (itself included) share its length within one point; otherwise it is skipped
                    // entirely.
                    if (repeats >= 3) {
                        deco = false;       // a repeated short rule
                    } else continue;        // rare
                }
            }
            if (!deco) ys.add(hLines.get(idx).a);
        }
        double[] filtered = clusterEdges(ys);
        // If filtering leaves fewer than two edges, all horizontal positions are used so a grid
        // can still form.
        if (filtered.length < 2) filtered = clusterEdges(allYs);
        return closeHangingLastRow(filtered, members, hLines, H, maxSpan);
    }

    /**
     * Adds a last row edge at the lowest horizontal rule when that rule lies
     * below the last edge, its pieces together are long enough, and the new
     * row is about as high as the median row.
     */
    private static double[] closeHangingLastRow(double[] edges, int[] members, List<Line> hLines, int H, double maxSpan) {
        // Five edges means four rows; with fewer rows the median height is too unreliable to judge
        // a hanging row.
        if (edges.length < 5) return edges;                 // only a few rows
        double bottomY = -Double.MAX_VALUE;
        for (int idx : members) if (idx < H) bottomY = Math.max(bottomY, hLines.get(idx).a);
        // The lowest rule must lie more than one point below the current last edge to open a new
        // row.
        if (bottomY <= edges[edges.length - 1] + 1) return edges;
        if (combinedRowRuleLength(members, hLines, H, bottomY) < 0.6 * maxSpan) return edges;
        double[] heights = new double[edges.length - 1];
        for (int i = 0; i < heights.length; i++) heights[i] = edges[i + 1] - edges[i];
        double[] sorted = heights.clone();
        java.util.Arrays.sort(sorted);
        // With an even row count this takes the upper middle height, e.g. heights {10, 12, 14, 16}
        // give 14.
        double median = sorted[sorted.length / 2];
        double newRowHeight = bottomY - edges[edges.length - 1];
        // The new row must be within 35% of the median: with median 14 it is accepted for heights
        // 9.1 to 18.9.
        if (median <= 0 || Math.abs(newRowHeight - median) > 0.35 * median) return edges;
        double[] out = java.util.Arrays.copyOf(edges, edges.length + 1);
        out[edges.length] = bottomY;
        return out;
    }

    /**
     * Total x-extent covered by rules within one point of y, counting overlapping or touching
     * pieces once; e.g. spans 0..10, 5..20 and 30..40 give 30.
     */
    private static double combinedRowRuleLength(int[] members, List<Line> hLines, int H, double y) {
        List<double[]> spans = new ArrayList<>();
        for (int idx : members)
            if (idx < H && Math.abs(hLines.get(idx).a - y) <= 1)
                spans.add(new double[]{hLines.get(idx).b1, hLines.get(idx).b2});
        spans.sort(Comparator.comparingDouble(s -> s[0]));
        double total = 0, curS = 0, curE = -Double.MAX_VALUE;
        for (double[] s : spans) {
            // -Double.MAX_VALUE marks that no span has started yet.
            if (curE == -Double.MAX_VALUE) {
                curS = s[0];
                curE = s[1];
            } else if (s[0] <= curE) curE = Math.max(curE, s[1]);
            else {
                total += curE - curS;
                curS = s[0];
                curE = s[1];
            }
        }
        if (curE != -Double.MAX_VALUE) total += curE - curS;
        return total;
    }

    /**
     * Removes row cuts inside one shaded stripe when at least four distinct
     * stripes hold at most four rows each and the row below the cut fills a
     * single column while the row above fills two or more.
     */
    private static double[] dropShadedRecordCuts(double[] rowEdges, double[] colEdges, Stripes stripes,
                                                  List<PosRun> free) {
        if (stripes == null || rowEdges.length < 4 || colEdges.length < 2) return rowEdges;

        double x0 = colEdges[0], x1 = colEdges[colEdges.length - 1];
        double[][] band = new double[rowEdges.length - 1][];
        for (int i = 0; i + 1 < rowEdges.length; i++)
            band[i] = stripes.stripeAround(x0, x1, (rowEdges[i] + rowEdges[i + 1]) / 2.0);
        java.util.Set<Long> recordSized = new java.util.HashSet<>();
        // A stripe is record-sized when it encloses at most four rows of the current grid.
        for (int i = 0; i + 1 < rowEdges.length; i++)
            if (band[i] != null && bandsInside(rowEdges, band[i]) <= 4)
                recordSized.add(stripeKey(band[i]));
        // Stripes are counted by key, so several rows in one stripe count once; four distinct
        // stripes are needed before any cut is dropped.
        if (recordSized.size() < 4) return rowEdges;  // too few record-sized stripes

        List<Double> kept = new ArrayList<>();
        kept.add(rowEdges[0]);
        for (int i = 1; i + 1 < rowEdges.length; i++) {
            // A cut is considered only when the rows on both sides lie in the same record-sized
            // stripe.
            if (band[i - 1] == null || band[i] == null || (stripeKey(band[i - 1]) != stripeKey(band[i]))
                    || !recordSized.contains(stripeKey(band[i]))) {
                kept.add(rowEdges[i]);
                continue;
            }
            int above = filledBands(free, colEdges, rowEdges[i - 1], rowEdges[i]);
            int below = filledBands(free, colEdges, rowEdges[i], rowEdges[i + 1]);
            // The cut is dropped only for the pattern of a multi-column record row followed by a
            // single-column continuation row.
            if (below != 1 || above < 2) kept.add(rowEdges[i]);
        }
        kept.add(rowEdges[rowEdges.length - 1]);
        // Returning the input unchanged when nothing was dropped lets callers detect a change by
        // comparing array lengths.
        if (kept.size() == rowEdges.length || kept.size() < 2) return rowEdges;

        double[] out = new double[kept.size()];
        for (int i = 0; i < out.length; i++) out[i] = kept.get(i);
        return out;
    }

    /**
     * Removes row cuts inside one stripe that holds a single record and its
     * overflow, where the cut is only a seam between stripes. The folded
     * stripes are added to foldedBands; it is cleared when nothing is folded.
     */
    private static double[] dropUninkedBandCuts(double[] rowEdges, double[] colEdges, Stripes stripes,
                                                 List<PosRun> free, int pageBands, List<double[]> foldedBands) {
        // Fewer than four stripes on the page is not treated as a striped layout.
        if (stripes == null || rowEdges.length < 3 || colEdges.length < 2 || pageBands < 4) return rowEdges;
        double x0 = colEdges[0], x1 = colEdges[colEdges.length - 1];
        double[][] band = new double[rowEdges.length - 1][];
        for (int i = 0; i + 1 < rowEdges.length; i++)
            band[i] = stripes.stripeAround(x0, x1, (rowEdges[i] + rowEdges[i + 1]) / 2.0);
        List<Double> kept = new ArrayList<>();
        java.util.Set<Long> folded = new java.util.HashSet<>();
        kept.add(rowEdges[0]);
        for (int i = 1; i + 1 < rowEdges.length; i++) {
            if (band[i - 1] == null || band[i] == null || stripeKey(band[i - 1]) != stripeKey(band[i])
                    || !oneRecordAndItsOverflow(rowEdges, colEdges, band[i], free)
                    || !stripes.seamOnly(x0, x1, rowEdges[i])) {
                kept.add(rowEdges[i]);
                continue;
            }
            // Each folded stripe is recorded once even when several of its cuts are dropped.
            if (folded.add(stripeKey(band[i]))) foldedBands.add(new double[]{band[i][0], band[i][1]});
        }
        kept.add(rowEdges[rowEdges.length - 1]);
        if (kept.size() == rowEdges.length || kept.size() < 2) {
            // foldedBands is cleared so it only ever describes stripes that were actually folded
            // in the returned edges.
            foldedBands.clear();   // nothing folded
            return rowEdges;
        }
        double[] out = new double[kept.size()];
        for (int i = 0; i < out.length; i++) out[i] = kept.get(i);
        return out;
    }

    /**
     * True when the stripe holds 2..8 rows, the first row with text fills at
     * least two columns and every later row with text fills exactly one.
     */
    private static boolean oneRecordAndItsOverflow(double[] rowEdges, double[] colEdges, double[] band,
                                                    List<PosRun> free) {
        int rows = 0, first = -1;
        for (int i = 0; i + 1 < rowEdges.length; i++) {
            // Half a point of slack lets rows whose edges sit on the stripe boundary count as
            // inside it.
            if (rowEdges[i] < band[0] - 0.5 || rowEdges[i + 1] > band[1] + 0.5) continue;
            rows++;
            int filled = filledBands(free, colEdges, rowEdges[i], rowEdges[i + 1]);
            // Empty rows count toward the 2..8 row total but do not affect the fill pattern.
            if (filled == 0) continue;
            if (first < 0) {
                first = filled;
                // the record row must fill at least two columns
                if (filled < 2) return false;
            } else if (filled != 1) return false;
        }
        return first >= 2 && rows >= 2 && rows <= 8;
    }

    private static int bandsInside(double[] rowEdges, double[] band) {
        int n = 0;
        for (int i = 0; i + 1 < rowEdges.length; i++)
            if (rowEdges[i] >= band[0] - 0.5 && rowEdges[i + 1] <= band[1] + 0.5) n++;
        return n;
    }

    /** Key of a stripe from its extents rounded to quarter points. */
    private static long stripeKey(double[] band) {
        // Each extent is rounded to a quarter point, so stripes differing by less than about an
        // eighth of a point share a key; the multiplier separates the top and bottom parts.
        return Math.round(band[0] * 4) * 1000003L + Math.round(band[1] * 4);
    }

    /** Number of distinct columns filled by non-blank runs between y0 and y1. */
    private static int filledBands(List<PosRun> runs, double[] colEdges, double y0, double y1) {
        if (runs == null) return 0;
        java.util.Set<Integer> bands = new java.util.HashSet<>();
        for (PosRun r : runs) {
            // The range is open at y0 and closed at y1, so a run sitting exactly on a shared edge
            // counts only for the row above it.
            if (r.y <= y0 || r.y > y1) continue;
            if (r.text == null || r.text.isBlank()) continue;
            int b = edgeIndex(colEdges, r.seatX());
            if (b >= 0) bands.add(b);
        }
        return bands.size();
    }

    /**
     * Short rule lengths (at most a quarter of the longest rule) that repeat
     * at the same offsets inside the bands between long rules.
     */
    private static List<Double> inRowDecorationLengths(List<Double> lens, List<Double> lineYs, double maxSpan) {
        List<Double> out = new ArrayList<>(), tried = new ArrayList<>();
        for (double len : lens) {
            // Only rules at most a quarter of the longest are candidates, which also guarantees
            // rules four times longer can exist to form bands.
            if (len > 0.25 * maxSpan) continue;
            boolean seen = false;
            // Lengths within one point of one already tried are skipped so each family is tested
            // once.
            for (double t : tried) if (Math.abs(t - len) <= 1) {
                seen = true;
                break;
            }
            if (seen) continue;
            tried.add(len);
            if (repeatsInsideBands(len, lens, lineYs)) out.add(len);
        }
        return out;
    }

    /**
     * True when rules of the given length show the same offsets inside at
     * least three of the bands formed by rules four or more times as long.
     */
    private static boolean repeatsInsideBands(double len, List<Double> lens, List<Double> lineYs) {
        List<Double> longYs = new ArrayList<>(), famYs = new ArrayList<>();
        for (int i = 0; i < lens.size(); i++) {
            double l = lens.get(i);
            if (l >= 4 * len) longYs.add(lineYs.get(i));
            else if (Math.abs(l - len) <= 1) famYs.add(lineYs.get(i));
        }
        // Six family rules are the least that can give three bands with at least two offsets each.
        if (famYs.size() < 6) return false;
        double[] bands = clusterEdges(longYs);
        // Four band edges give the three bands needed for a match.
        if (bands.length < 4) return false;
        Collections.sort(famYs);
        List<double[]> patterns = new ArrayList<>();    // family offsets per band
        int at = 0;
        for (int b = 0; b + 1 < bands.length; b++) {
            while (at < famYs.size() && famYs.get(at) <= bands[b] + 1) at++;
            List<Double> off = new ArrayList<>();
            for (int i = at; i < famYs.size() && famYs.get(i) < bands[b + 1] - 1; i++)
                off.add(famYs.get(i) - bands[b]);
            if (off.size() >= 2) patterns.add(off.stream().mapToDouble(d -> d).toArray());
        }
        for (double[] p : patterns) {
            int same = 0;
            for (double[] q : patterns)
                if (sameOffsets(p, q)) same++;
            // at least three bands with matching offsets
            if (same >= 3) return true;
        }
        return false;
    }

    private static boolean sameOffsets(double[] a, double[] b) {
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++)
            if (Math.abs(a[i] - b[i]) > 2) return false;
        return true;
    }

    /** Build a grid from a ruled component's own segments. */
    private static TableGrid buildGrid(int[] members, List<Line> hLines, List<Line> vLines, Stripes stripes,
                                       List<PosRun> free, int pageBands) {
        int H = hLines.size();
        List<Double> ys = new ArrayList<>();
        List<double[]> xs = new ArrayList<>();
        for (int idx : members) {
            if (idx < H) ys.add(hLines.get(idx).a);
            else {
                Line v = vLines.get(idx - H);
                xs.add(new double[]{v.a, v.aLeft});
            }
        }

        double[] colEdges = clusterColumnEdges(xs);
        double[] rowEdges = dropShadedRecordCuts(dropDecorativeRowRules(members, hLines, ys),
                colEdges, stripes, free);
        List<double[]> foldedBands = new ArrayList<>();
        double[] folded = dropUninkedBandCuts(rowEdges, colEdges, stripes, free, pageBands, foldedBands);
        boolean shadedRows = folded.length != rowEdges.length;
        rowEdges = folded;

        // At least one row and two columns; a single row needs three columns.
        if (rowEdges.length < 2 || colEdges.length < 3) return null;
        // A single-row grid with only two columns is rejected as too weak to be a table.
        if (rowEdges.length == 2 && colEdges.length < 4) return null;

        TableGrid t = new TableGrid();
        t.ruled = true;
        t.shadedRecordRows = shadedRows;
        t.shadedRecordBands = foldedBands.isEmpty() ? null : foldedBands;
        t.drawnColumnRuns = List.of(colEdges);
        t.rowEdges = rowEdges;
        t.colEdges = colEdges;
        t.x = colEdges[0];
        t.y = rowEdges[0];
        t.w = colEdges[colEdges.length - 1] - colEdges[0];
        t.h = rowEdges[rowEdges.length - 1] - rowEdges[0];
        // Grids narrower than 15 or shorter than 9 page units are treated as noise.
        if (t.w < 15 || t.h < 9) return null;

        int rows = rowEdges.length - 1, cols = colEdges.length - 1;
        @SuppressWarnings("unchecked")
        List<PosRun>[][] cr = new List[rows][cols];
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++) cr[i][j] = new ArrayList<>();
        // Cells start empty; text is assigned to them later.
        t.cellRuns = cr;
        return t;
    }

    /**
     * Clusters vertical lines by x (gaps of at most one point join a cluster)
     * and returns the leftmost face edge of each cluster as a column edge.
     */
    private static double[] clusterColumnEdges(List<double[]> xs) {
        // The list is sorted in place, so callers see their list reordered.
        xs.sort(Comparator.comparingDouble(v -> v[0]));
        List<Double> edges = new ArrayList<>();
        double last = Double.NEGATIVE_INFINITY;
        double left = 0;        // leftmost face edge in the current cluster
        for (double[] v : xs) {
            // Joining compares each line with the previous one, so a chain of lines each within
            // one point of the next forms a single cluster of any width.
            if (last == Double.NEGATIVE_INFINITY || v[0] - last <= 1)
                left = (last == Double.NEGATIVE_INFINITY) ? v[1] : Math.min(left, v[1]);
            else {
                edges.add(left);
                left = v[1];
            }
            last = v[0];
        }
        if (last != Double.NEGATIVE_INFINITY) edges.add(left);
        double[] r = new double[edges.size()];
        for (int i = 0; i < r.length; i++) r[i] = edges.get(i);
        return r;
    }

    private static double[] clusterEdges(List<Double> values) {
        if (values.isEmpty()) return new double[0];
        Collections.sort(values);
        List<Double> edges = new ArrayList<>();
        double sum = values.get(0), cnt = 1, last = values.get(0);
        for (int i = 1; i < values.size(); i++) {
            double v = values.get(i);
            // As with columns, chaining lets a cluster grow beyond one point; its edge is the mean
            // of its members.
            if (v - last <= 1) {
                sum += v;
                cnt++;
            } else {
                edges.add(sum / cnt);
                sum = v;
                cnt = 1;
            }
            last = v;
        }
        edges.add(sum / cnt);
        double[] r = new double[edges.size()];
        for (int i = 0; i < r.length; i++) r[i] = edges.get(i);
        return r;
    }

    /** Distributes the text runs into the cells; false if too few fit */
    private static boolean assignRuns(TableGrid t, List<PosRun> runs, List<PosRun> consumed) {
        List<PosRun> mine = new ArrayList<>();
        List<Double> sizes = new ArrayList<>();
        int seq = Integer.MAX_VALUE;
        for (PosRun r : runs) {
            // Invisible and rotated runs are never cell content
            if (r.invisible || r.rotated) {
                continue;
            }
            // consumed holds runs already taken by other tables; mine stops one run from landing
            // in two cells of this grid.
            if (r.text == null || r.text.isBlank() || consumed.contains(r) || mine.contains(r)) {
                continue; // blank or already taken
            }
            // Column by position, falling back to the column the run overlaps
            int col = edgeIndex(t.colEdges, r.x), row = edgeIndex(t.rowEdges, r.y);
            if (col < 0) {
                col = overlappingColumn(t.colEdges, r);
            }
            if (col < 0 || row < 0) {
                continue; // landed outside the table
            }
            // Very large type over a much smaller band is not cell content
            double rowH = t.rowEdges[row + 1] - t.rowEdges[row];
            // Both conditions must hold: 40 pt text over a 10 pt band is skipped, but 40 pt text
            // over a 20 pt band is kept.
            if (r.fontSizePt >= 40 && r.fontSizePt > 3 * rowH) {
                continue;
            }
            t.cellRuns[row][col].add(r);
            mine.add(r);
            sizes.add(r.fontSizePt);
            seq = Math.min(seq, r.seq);
        }
        int nonEmpty = 0, totalCells = 0;
        boolean[] colUsed = new boolean[t.cols()], rowUsed = new boolean[t.rows()];
        for (int r = 0; r < t.rows(); r++)
            for (int c = 0; c < t.cols(); c++) {
                totalCells++;
                if (!t.cellRuns[r][c].isEmpty()) {
                    nonEmpty++;
                    colUsed[c] = true;
                    rowUsed[r] = true;
                }
            }
        if (nonEmpty < 3) {
            return false; // a near-empty grid is no table
        }
        // Grids with many drawn lines are exempt from the density test
        boolean drawnAsATable = t.rowEdges.length + t.colEdges.length >= 16;
        // Example: 40 cells need at least 6 filled. A sparser grid survives only when its used
        // rows or used columns are gapless and filled cells reach 15% of usedRows * usedCols.
        if (!drawnAsATable && nonEmpty < 0.15 * totalCells) {
            // A sparse grid passes only when its used rows or columns form one gapless block
            // that is dense enough on its own
            int usedRows = count(rowUsed), usedCols = count(colUsed);
            boolean oneDimensionOverflow = contiguous(rowUsed) || contiguous(colUsed);
            if (usedRows == 0
                    || usedCols == 0
                    || !oneDimensionOverflow
                    || nonEmpty < 0.15 * usedRows * usedCols) {
                return false;
            }
        }
        // At least two columns must hold text, and two rows as well unless the grid has only one
        // row.
        if (count(colUsed) < 2 || t.rows() > 1 && count(rowUsed) < 2) {
            return false;
        }
        // Runs are marked consumed only once the grid is accepted, so a rejected grid leaves them
        // free for other tables.
        consumed.addAll(mine);
        Collections.sort(sizes);
        // Upper median of the accepted font sizes; the 12.0 fallback only applies when the list is
        // empty.
        t.fontPt = sizes.isEmpty() ? 12.0 : sizes.get(sizes.size() / 2);
        // The smallest run seq, or 0 when no run was taken.
        t.seq = seq == Integer.MAX_VALUE ? 0 : seq;
        return true;
    }

    private static int count(boolean[] flags) {
        int n = 0;
        for (boolean f : flags) if (f) {
            n++;
        }
        return n;
    }

    /** True for a gapless run of used tracks */
    private static boolean contiguous(boolean[] flags) {
        int first = -1, last = -1;
        for (int i = 0; i < flags.length; i++)
            if (flags[i]) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
        if (first < 0) {
            return false;
        }
        for (int i = first; i <= last; i++) if (!flags[i]) {
            return false;
        }
        return true;
    }

    /** Most bands are within 10% of the median band height */
    private static boolean ruledRhythm(double[] heights, double median) {
        if (heights.length < 8 || median <= 0) {
            return false;
        }
        int onBeat = 0;
        for (double h : heights) {
            if (Math.abs(h - median) <= 0.1 * median) {
                onBeat++;
            }
        }
        // Example: with 12 bands, at least 9 must lie within 10% of the median.
        return onBeat >= 0.75 * heights.length;
    }

    /** Whether the on-beat bands typically wrap to between three and ten lines */
    private static boolean wrapsOnTheBeat(double[] heights, double median, int[] bandLines) {
        List<Integer> onBeat = new ArrayList<>();
        for (int r = 0; r < heights.length; r++) {
            if (bandLines[r] > 0 && Math.abs(heights[r] - median) <= 0.1 * median) {
                onBeat.add(bandLines[r]);
            }
        }
        if (onBeat.size() < 8) {
            return false;
        }
        Collections.sort(onBeat);
        // Upper median of the line counts of on-beat bands; a typical 3 to 10 lines means wrapping
        // is normal for this table.
        int typical = onBeat.get(onBeat.size() / 2);
        return typical > 2 && typical <= 10;
    }

    /** A band that wraps like the table and stays around its height holds one record, not two */
    private static boolean keepsTheBeat(double height, int lines, double median) {
        // A band of up to 10 lines, no taller than 1.5 median heights, is treated as one wrapped
        // record.
        return lines <= 10 && height <= 1.5 * median;
    }

    private static double middle(List<Double> v) {
        if (v.isEmpty()) {
            return 0;
        }
        List<Double> sorted = new ArrayList<>(v);
        Collections.sort(sorted);
        int n = sorted.size();
        // True median: even-sized lists average the middle pair. An empty list gives 0, which
        // callers treat as no measure.
        return n % 2 == 1 ? sorted.get(n / 2) : 0.5 * (sorted.get(n / 2 - 1) + sorted.get(n / 2));
    }

    /**
     * True when a wrapping band is one record continued: the single-line bands share a record
     * height, the band reaches at least the typical column count, and its line pitch is well
     * below that record height
     */
    private static boolean wrapsInsideOneRuledRecord(
            double[] heights, int[] bandLines, int[] bandCols, int row, double[] centers) {
        if (centers == null || centers.length < 2) {
            return false; // a single segment has nothing to measure against
        }
        List<Double> ruled = new ArrayList<>(), ruledCols = new ArrayList<>();
        for (int r = 0; r < heights.length; r++) {
            if (bandLines[r] == 1) {
                ruled.add(heights[r]);
                ruledCols.add((double) bandCols[r]);
            }
        }
        if (ruled.size() < 2) {
            return false;
        }
        // Most single-line bands must share the record height
        double record = middle(ruled);
        if (record <= 0) {
            return false;
        }
        int agreeing = 0;
        for (double h : ruled) {
            if (Math.abs(h - record) <= 0.1 * record) {
                agreeing++;
            }
        }
        if (agreeing < 0.75 * ruled.size()) {
            return false;
        }
        // the band must reach at least the typical column count
        if (bandCols[row] < middle(ruledCols)) {
            return false;
        }
        // and its line pitch is much shorter than the record height
        List<Double> pitches = new ArrayList<>();
        for (int k = 1; k < centers.length; k++) {
            pitches.add(centers[k] - centers[k - 1]);
        }
        // Example: with a 20 pt record height, the band is one wrapped record only if its median
        // baseline pitch is under 12 pt.
        return middle(pitches) < 0.6 * record;
    }

    /**
     * True when every value of the band sits in its first part while the continuation parts carry
     * only words -- a record spilled over its cells, not data interleaved with continuation text
     */
    private static boolean onlyFirstPartHoldsValues(
            TableGrid t, int row, int cols, double[] cuts) {
        // Boundaries are the band top, each cut, then the band bottom; only bounds[1], the first
        // cut, decides which runs belong to the first part.
        double[] bounds = new double[cuts.length + 2];
        bounds[0] = t.rowEdges[row];
        System.arraycopy(cuts, 0, bounds, 1, cuts.length);
        bounds[bounds.length - 1] = t.rowEdges[row + 1];
        boolean firstHasValue = false;
        for (int c = 0; c < cols; c++) {
            boolean valueFirst = false, anythingLater = false;
            for (PosRun run : t.cellRuns[row][c]) {
                boolean first = run.y <= bounds[1];
                if (holdsValue(run.text)) {
                    if (!first) {
                        return false; // value deeper in the band: interleaved, not spilled
                    }
                    valueFirst = true;
                }
                anythingLater |= !first && run.text != null && !run.text.isBlank();
            }
            if (valueFirst && anythingLater) {
                return false; // a value with text below it in the same column is not a spill
            }
            firstHasValue |= valueFirst;
        }
        // False when no column has a value in the first part, so a band of words only is never
        // kept whole by this test.
        return firstHasValue;
    }

    /** Whether the text classifies as a value rather than words, independent of notation */
    private static boolean holdsValue(String text) {
        if (text == null || text.isBlank()) {
            return false;
        }
        CellValue v =
                ValueClassifier.classify(
                        text.trim(), ValueClassifier.Locale.NEUTRAL, false, ValueClassifier.DateOrder.UNKNOWN);
        if (v.isText()) {
            return false;
        }
        String t = text.trim();
        // Numbers count when they carry a decimal or group separator or are at most six
        // characters long
        return v.kind != CellValue.Kind.NUMBER
                || t.indexOf('.') >= 0
                || t.indexOf(',') >= 0
                || t.length() <= 6;
    }

    /**
     * Splits wrapping rows into their records; returns which row edges are synthetic -- drawn
     * nowhere on the page -- or null when nothing was split
     */
    private static boolean[] splitCollapsedRowBands(TableGrid t) {
        int rows = t.rows(), cols = t.cols();
        List<double[]> perBand = new ArrayList<>(); // record boundaries within each band
        boolean any = false;
        double[] heights = new double[rows];
        for (int r = 0; r < rows; r++) {
            heights[r] = t.rowEdges[r + 1] - t.rowEdges[r];
        }
        double[] sorted = heights.clone();
        Arrays.sort(sorted);
        // Upper median: with heights 10, 12, 30, 40 it takes sorted[2] = 30, not the average of
        // the middle pair.
        double median = rows > 0 ? sorted[rows / 2] : 0.0;
        int[] bandLines = new int[rows], bandCols = new int[rows];
        int content = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (!t.cellRuns[r][c].isEmpty()) {
                    bandLines[r] = Math.max(bandLines[r], baselines(t.cellRuns[r][c]).length);
                    bandCols[r]++; // non-empty columns in the band
                }
            }
            if (bandLines[r] > 0) {
                content++;
            }
        }
        boolean rhythm = ruledRhythm(heights, median);
        // With a regular rhythm whose bands normally wrap, bands that keep the beat stay whole
        boolean wrapIsTheNorm = rhythm && wrapsOnTheBeat(heights, median, bandLines);
        // One-element holder through which recordBaselines hands back the segment centers beside
        // its return value.
        double[][] recordRows = new double[1][];
        for (int r = 0; r < rows; r++) {
            // A band at least three median heights tall counts as overgrown; it skips both
            // keep-whole tests below, so it is split wherever record baselines are found.
            boolean overgrown = median > 0 && heights[r] >= 3 * median;
            if (wrapIsTheNorm && keepsTheBeat(heights[r], bandLines[r], median)) {
                perBand.add(null); // a wrapping line of the table, not several records
                continue;
            }
            // The slot is cleared before every call so a band never sees the segment centers left
            // by the previous band.
            recordRows[0] = null;
            double[] centers = recordBaselines(t, r, cols, overgrown, recordRows);
            // Keep the band whole when its lines wrap inside one record
            if (centers != null
                    && !overgrown
                    && wrapsInsideOneRuledRecord(heights, bandLines, bandCols, r, recordRows[0])) {
                centers = null;
            }
            // or when only its first part holds values
            if (centers != null && !overgrown && onlyFirstPartHoldsValues(t, r, cols, centers)) {
                centers = null;
            }
            perBand.add(centers);
            any |= centers != null;
        }
        if (!any) {
            return null;
        }
        List<Double> edges = new ArrayList<>();
        List<Boolean> derived = new ArrayList<>();
        edges.add(t.rowEdges[0]);
        derived.add(false);
        for (int r = 0; r < rows; r++) {
            double[] cuts = perBand.get(r);
            if (cuts != null && !rulesThisFinely(bandLines, content, r)) {
                for (double mid : cuts) {
                    // Cuts within 0.5 pt of the previous edge or of the band's bottom edge are
                    // skipped, so no new row is thinner than half a point.
                    if (mid > edges.get(edges.size() - 1) + 0.5
                            && mid < t.rowEdges[r + 1] - 0.5) {
                        edges.add(mid);
                        derived.add(true);
                    }
                }
            }
            edges.add(t.rowEdges[r + 1]);
            derived.add(false);
        }
        // Every cut was rejected by the 0.5 pt margin or the fine-ruling test, so the row edges
        // are unchanged and nothing counts as split.
        if (edges.size() == t.rowEdges.length) {
            return null;
        }
        double[] newEdges = new double[edges.size()];
        boolean[] synthetic = new boolean[edges.size()];
        for (int i = 0; i < newEdges.length; i++) {
            newEdges[i] = edges.get(i);
            synthetic[i] = derived.get(i);
        }
        int nRows = newEdges.length - 1;
        @SuppressWarnings("unchecked")
        List<PosRun>[][] cr = new List[nRows][cols];
        for (int i = 0; i < nRows; i++)
            for (int j = 0; j < cols; j++) {
                cr[i][j] = new ArrayList<>();
            }
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                for (PosRun run : t.cellRuns[r][c]) {
                    int nr = edgeIndex(newEdges, run.y);
                    // A run whose y lies before the first or past the last new edge is clamped
                    // into the first or last row rather than dropped, so no run is lost in the
                    // rebuild.
                    cr[Math.max(0, Math.min(nRows - 1, nr))][c].add(run);
                }
        t.rowEdges = newEdges;
        t.cellRuns = cr;
        return synthetic;
    }

    /**
     * Finds group header rules among the horizontals; when there are any, records them on the
     * grid and inserts their row edges
     */
    private static boolean[] takeGroupHeaderRules(
            TableGrid t, int[] members, List<Line> hLines, boolean[] synthetic) {
        List<double[]> rules = groupHeaderRules(t, members, hLines);
        if (rules.isEmpty()) {
            return synthetic;
        }
        t.groupHeaderRules = rules;
        return applyGroupHeaderRules(t, rules, synthetic);
    }

    private static List<double[]> groupHeaderRules(TableGrid t, int[] members, List<Line> hLines) {
        int H = hLines.size();
        List<Double> lens = new ArrayList<>(), lineYs = new ArrayList<>();
        List<double[]> spans = new ArrayList<>(); // y, x1, x2
        for (int idx : members) {
            // members mixes both orientations; indices from H upward are not horizontal lines and
            // are skipped.
            if (idx >= H) {
                continue; // only horizontal members
            }
            Line l = hLines.get(idx);
            lens.add(l.b2 - l.b1);
            lineYs.add(l.a);
            spans.add(new double[] {l.a, l.b1, l.b2});
        }
        if (spans.isEmpty()) {
            return List.of();
        }
        double maxSpan = 0;
        for (double len : lens) {
            maxSpan = Math.max(maxSpan, len);
        }
        List<Double> inRow = inRowDecorationLengths(lens, lineYs, maxSpan);
        // Merge overlapping spans at the same height
        spans.sort(
                (a, b) -> a[0] != b[0] ? Double.compare(a[0], b[0]) : Double.compare(a[1], b[1]));
        List<double[]> merged = new ArrayList<>();
        for (double[] s : spans) {
            double[] host = null;
            for (double[] m : merged) {
                // Spans join when their heights differ by at most 1.5 pt and their x ranges
                // overlap or come within 1 pt.
                if (Math.abs(m[0] - s[0]) <= 1.5 && s[1] <= m[2] + 1.0 && s[2] >= m[1] - 1.0) {
                    host = m;
                    break;
                }
            }
            if (host != null) {
                host[1] = Math.min(host[1], s[1]);
                host[2] = Math.max(host[2], s[2]);
            } else {
                merged.add(new double[] {s[0], s[1], s[2]});
            }
        }
        List<double[]> out = new ArrayList<>();
        for (double[] s : merged) {
            double len = s[2] - s[1];
            // Example: if the longest line is 500 pt, only merged spans shorter than 300 pt can be
            // group rules.
            if (len >= 0.6 * maxSpan) {
                continue; // rules spanning most of the table are not group rules
            }
            boolean decoration = false;
            for (double d : inRow)
                if (Math.abs(d - len) <= 1.0) {
                    decoration = true;
                    break;
                }
            if (decoration) {
                continue;
            }
            // Only rules lying strictly inside the first row band
            if (bandStrictlyHolding(t.rowEdges, s[0]) != 0) {
                continue;
            }
            int band = 0, c0 = snapToEdge(t.colEdges, s[1]), c1 = snapToEdge(t.colEdges, s[2]);
            // Both ends must snap to column edges, and the rule must span at least two columns.
            if (c0 < 0 || c1 < 0 || c1 - c0 < 2) {
                continue;
            }
            // A rule across all columns is no group rule
            if (c0 == 0 && c1 == t.colEdges.length - 1) {
                continue;
            }
            // Content both above and below, spread across the candidate's columns?
            int above = 0, below = 0;
            for (int c = c0; c < c1; c++) {
                boolean hasAbove = false, hasBelow = false;
                for (PosRun run : t.cellRuns[band][c]) {
                    hasAbove |= run.y < s[0];
                    hasBelow |= run.y >= s[0];
                }
                above += hasAbove ? 1 : 0;
                below += hasBelow ? 1 : 0;
            }
            // Needs text above the rule in at least one spanned column and below it in at least
            // two.
            if (above < 1 || below < 2) {
                continue;
            }
            // Layout: y, left x, right x, band top, band bottom; later code relies on these
            // indices.
            out.add(new double[] {s[0], t.colEdges[c0], t.colEdges[c1], t.rowEdges[band], t.rowEdges[band + 1]});
        }
        // All rules must share one height
        for (double[] r : out) {
            // Candidates at different heights mean no single group-header level, so all are
            // dropped.
            if (Math.abs(r[0] - out.get(0)[0]) > 1.5) {
                return List.of();
            }
        }
        return out;
    }

    /** The band strictly containing the height (1 pt inside its edges), or -1 */
    private static int bandStrictlyHolding(double[] edges, double y) {
        for (int i = 0; i < edges.length - 1; i++) {
            if (y > edges[i] + 1.0 && y < edges[i + 1] - 1.0) {
                return i;
            }
        }
        return -1;
    }

    /** The edge of the axis the coordinate sits on (within 1.5 pt), or -1 */
    private static int snapToEdge(double[] edges, double x) {
        for (int i = 0; i < edges.length; i++) {
            if (Math.abs(edges[i] - x) <= 1.5) {
                return i;
            }
        }
        return -1;
    }

    private static boolean[] applyGroupHeaderRules(
            TableGrid t, List<double[]> rules, boolean[] synthetic) {
        // New row edges at the rule heights
        List<Double> edges = new ArrayList<>();
        List<Boolean> drawn = new ArrayList<>();
        for (int i = 0; i < t.rowEdges.length; i++) {
            edges.add(t.rowEdges[i]);
            // The flags carry over from earlier splitting; a missing or short array counts its
            // edges as drawn.
            drawn.add(synthetic != null && i < synthetic.length && synthetic[i]);
        }
        for (double[] r : rules) {
            boolean already = false;
            for (double e : edges)
                if (Math.abs(e - r[0]) <= 1.5) {
                    already = true;
                    break;
                }
            if (!already) {
                edges.add(r[0]);
                drawn.add(false); // a group rule is drawn, not synthetic
            }
        }
        Integer[] order = new Integer[edges.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Sorting index order keeps each edge paired with its synthetic flag.
        Arrays.sort(order, Comparator.comparingDouble(edges::get));
        double[] newEdges = new double[order.length];
        boolean[] newSynthetic = new boolean[order.length];
        for (int i = 0; i < order.length; i++) {
            newEdges[i] = edges.get(order[i]);
            newSynthetic[i] = drawn.get(order[i]);
        }
        int cols = t.cols(), nRows = newEdges.length - 1;
        @SuppressWarnings("unchecked")
        List<PosRun>[][] cr = new List[nRows][cols];
        for (int i = 0; i < nRows; i++)
            for (int j = 0; j < cols; j++) {
                cr[i][j] = new ArrayList<>();
            }
        for (int r = 0; r < t.rows(); r++)
            for (int c = 0; c < cols; c++)
                for (PosRun run : t.cellRuns[r][c]) {
                    int nr = edgeIndex(newEdges, run.y);
                    cr[Math.max(0, Math.min(nRows - 1, nr))][c].add(run);
                }
        t.rowEdges = newEdges;
        t.cellRuns = cr;
        // Runs in columns the rule does not span may be joined back above it; this needs the
        // rebuilt rows, so it runs last.
        joinOutsideGroupHeaderRules(newEdges, t.colEdges, cr, rules);
        return newSynthetic;
    }

    /**
     * For each group rule, columns the rule does not span get the runs below the rule joined
     * back into the row above it, when the text continues across
     */
    static void joinOutsideGroupHeaderRules(
            double[] rowEdges, double[] colEdges, List<PosRun>[][] cr, List<double[]> rules) {
        if (rules == null || rules.isEmpty()) {
            return;
        }
        for (int i = 0; i < rules.size(); i++) {
            double[] rule = rules.get(i);
            if (sharesCutWithEarlier(rules, i)) {
                continue; // rules sharing a cut are handled once
            }
            double y = rule[0], bandTop = rule[3], bandBottom = rule[4];
            // target: the last row above the rule; first..last: the rows below it, in the band
            int target = -1, first = -1, last = -1;
            for (int r = 0; r < rowEdges.length - 1; r++) {
                double mid = (rowEdges[r] + rowEdges[r + 1]) / 2;
                // Rows are placed by their midpoints, and only rows inside the rule's own band are
                // considered.
                if (mid <= bandTop || mid >= bandBottom) {
                    continue; // another band's rows
                }
                if (mid < y) {
                    target = r;
                } else {
                    first = first < 0 ? r : first;
                    last = r;
                }
            }
            // Nothing to join without a row above the rule and at least one below it inside the
            // band.
            if (target < 0 || first < 0) {
                continue;
            }
            for (int c = 0; c < colEdges.length - 1; c++) {
                if (spannedByCut(rules, rule, colEdges[c], colEdges[c + 1])) {
                    continue; // columns the rule spans stay split
                }
                List<PosRun> below = new ArrayList<>();
                for (int r = first; r <= last; r++) {
                    below.addAll(cr[r][c]);
                }
                if (continuesAcross(cr[target][c], below, colEdges, c)) {
                    // The rows below are cleared and their runs appended to the target, so each
                    // run stays in exactly one cell.
                    for (int r = first; r <= last; r++) {
                        cr[r][c].clear();
                    }
                    cr[target][c].addAll(below);
                }
            }
        }
    }

    /** Whether an earlier rule has the same cut as this one */
    private static boolean sharesCutWithEarlier(List<double[]> rules, int i) {
        double[] rule = rules.get(i);
        for (int k = 0; k < i; k++) {
            if (sameCut(rules.get(k), rule)) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameCut(double[] a, double[] b) {
        // Same cut: height, band top and band bottom each agree within 1.5 pt; x extent is
        // ignored.
        return Math.abs(a[0] - b[0]) <= 1.5
                && Math.abs(a[3] - b[3]) <= 1.5
                && Math.abs(a[4] - b[4]) <= 1.5;
    }

    /** Whether a rule with the same cut spans the column lo..hi */
    private static boolean spannedByCut(
            List<double[]> rules, double[] cut, double lo, double hi) {
        for (double[] other : rules) {
            // Any rule sharing the cut that covers the column within 1.5 pt keeps that column
            // split.
            if (sameCut(other, cut) && lo >= other[1] - 1.5 && hi <= other[2] + 1.5) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the text above a cut reads as wrapping into the text below it:
     * the room left on the above band's last line up to the next column edge is
     * narrower than the first word of the below band.
     */
    private static boolean continuesAcross(List<PosRun> above, List<PosRun> below, double[] colEdges, int col) {
        // When either side has no runs, the cut is taken to continue the text and is not treated
        // as a record boundary.
        if (below.isEmpty()) {
            return true;
        }
        if (above.isEmpty()) {
            return true;
        }
        boolean aboveHasText = false;
        boolean belowHasText = false;
        double lastBaseline = -Double.MAX_VALUE;
        double firstBaseline = Double.MAX_VALUE;
        for (PosRun r : above) {
            aboveHasText |= hasLetter(r.text);
            lastBaseline = Math.max(lastBaseline, r.y);
        }
        for (PosRun r : below) {
            belowHasText |= hasLetter(r.text);
            firstBaseline = Math.min(firstBaseline, r.y);
        }
        if (!aboveHasText || !belowHasText) {
            // no letters on one side: nothing to wrap
            return false;
        }
        // the line a wrapping word would continue is the one at the above
        // band's bottom; the widest run on either side decides the column edge
        double lastEnd = -Double.MAX_VALUE;
        double requiredEdge = -Double.MAX_VALUE;
        for (PosRun r : above) {
            requiredEdge = Math.max(requiredEdge, r.right());
            // Runs within 2 pt of the lowest baseline count as that band's last line.
            if (r.y >= lastBaseline - 2.0) {
                lastEnd = Math.max(lastEnd, r.right());
            }
        }
        for (PosRun r : below) {
            requiredEdge = Math.max(requiredEdge, r.right());
        }
        // When no later edge reaches the widest run, the rightmost edge is used.
        double nextWordIn = colEdges[colEdges.length - 1];
        for (int e = col + 1; e < colEdges.length; e++) {
            if (colEdges[e] >= requiredEdge) {
                nextWordIn = colEdges[e];
                break;
            }
        }
        return nextWordIn - lastEnd < firstWordWidth(below, firstBaseline);
    }

    /** The column a run rests on, or -1 when it lies outside or straddles a rule. */
    private static int overlappingColumn(double[] edges, PosRun r) {
        double left = Math.max(r.x, edges[0]);
        double right = Math.min(r.right(), edges[edges.length - 1]);
        double width = r.right() - r.x;
        // A run must keep at least 60% of its width inside the table; a zero-width run never
        // matches any column.
        if (right - left <= 0 || width <= 0 || right - left < 0.6 * width) {
            return -1;
        }
        // The column is chosen by the midpoint of the clipped part of the run.
        return edgeIndex(edges, 0.5 * (left + right));
    }

    /**
     * True when the row has at most two band lines, there are at least four
     * content rows, and at least 70% of the other content rows have the same
     * band line count.
     */
    private static boolean rulesThisFinely(int[] bandLines, int content, int row) {
        // Rows with more than two band lines, or tables with fewer than four content rows, never
        // qualify.
        if (bandLines[row] > 2 || content < 4) {
            return false;
        }
        int rulesAlike = 0;
        for (int i = 0; i < bandLines.length; i++) {
            if (i != row && bandLines[i] == bandLines[row]) {
                rulesAlike++;
            }
        }
        // e.g. with 6 content rows, at least 3.5 of the other rows, so 4, must have the same line
        // count.
        return rulesAlike >= 0.7 * (content - 1);
    }

    /**
     * Record cuts of one table row, or null when its lines cannot be separated
     * into records.
     */
    private static double[] recordBaselines(TableGrid t, int row, int cols, boolean overgrown, double[][] recordRows) {
        List<double[]> perCol = new ArrayList<>();
        List<List<PosRun>> perColRuns = new ArrayList<>();
        for (int c = 0; c < cols; c++) {
            if (!t.cellRuns[row][c].isEmpty()) {
                perCol.add(baselines(t.cellRuns[row][c]));
                perColRuns.add(t.cellRuns[row][c]);
            }
        }
        // Records need two columns to compare against each other, so a row with at most one
        // non-empty cell is not split.
        if (perCol.size() < 2) {
            return null;
        }
        // the modal line count of the non-empty cells, ties broken toward more lines
        Map<Integer, Integer> votes = new HashMap<>();
        for (double[] cl : perCol) {
            votes.merge(cl.length, 1, Integer::sum);
        }
        int modal = 0;
        int modalVotes = 0;
        for (Map.Entry<Integer, Integer> e : votes.entrySet()) {
            // A count with more votes wins; on equal votes the larger line count wins, so the
            // result does not depend on HashMap order.
            if (e.getValue() > modalVotes
                    || (e.getValue() == modalVotes && e.getKey() > modal)) {
                modalVotes = e.getValue();
                modal = e.getKey();
            }
        }
        // A count has to be shared by at least two cells and have at least two lines before it can
        // define records; otherwise the weaker heuristics are used.
        if (modal >= 2 && modalVotes >= 2) {
            // offer every tied multi-line count, largest first; the first one
            // that is accepted wins
            List<Integer> tied = new ArrayList<>();
            for (Map.Entry<Integer, Integer> e : votes.entrySet()) {
                if (e.getValue() == modalVotes && e.getKey() >= 2) {
                    tied.add(e.getKey());
                }
            }
            tied.sort(Comparator.reverseOrder());
            for (int candidate : tied) {
                double[] cuts = recordBaselinesForCount(t, overgrown, perCol, perColRuns, candidate, recordRows);
                if (cuts != null) {
                    return cuts;
                }
            }
            return null;
        }
        return weakBandCuts(perCol, perColRuns, overgrown);
    }

    /** The record cuts for one candidate line count, or null when rejected. */
    private static double[] recordBaselinesForCount(TableGrid t, boolean overgrown,
            List<double[]> perCol, List<List<PosRun>> perColRuns, int modal, double[][] recordRows) {
        double[] lo = new double[modal];
        double[] hi = new double[modal];
        double[] centers = new double[modal];
        double widest = 0;
        for (int k = 0; k < modal; k++) {
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            double sum = 0;
            int n = 0;
            for (double[] cl : perCol) {
                if (cl.length != modal) {
                    continue;
                }
                min = Math.min(min, cl[k]);
                max = Math.max(max, cl[k]);
                sum += cl[k];
                n++;
            }
            lo[k] = min;
            hi[k] = max;
            widest = Math.max(widest, max - min);
            // n is at least 1, because the candidate count always comes from at least one cell's
            // line count.
            centers[k] = sum / n;
        }
        // A spread over 4 pt means the record lines do not match across columns; it is still
        // accepted when offsetRecords shows separate, clearly staggered lines.
        if (widest > 4.0 && !offsetRecords(modal, lo, hi, t.fontPt)) {
            if (!overgrown) {
                return null;
            }
            // the record lines do not align across columns: fall back to cuts
            // read from the band's line structure alone
            double[] unwrapped = unwrappedBandCuts(perCol, perColRuns);
            return unwrapped != null ? unwrapped : soloLineBandCuts(perCol, perColRuns);
        }
        // cells with fewer lines must mostly sit on the record lines
        for (double[] cl : perCol) {
            if (cl.length >= modal) {
                continue;
            }
            int onRow = 0;
            for (double y : cl) {
                for (int k = 0; k < modal; k++) {
                    if (y >= lo[k] - 4.0
                            && y <= hi[k] + 4.0) {
                        onRow++;
                        break;
                    }
                }
            }
            // e.g. a cell with 3 lines needs all 3 on record lines, since 2 is less than 2.4.
            if (onRow < 0.8 * cl.length) {
                return null;
            }
        }
        // at least one line of a full-count cell must look like a value
        boolean anyValue = false;
        for (int ci = 0; ci < perCol.size() && !anyValue; ci++) {
            if (perCol.get(ci).length != modal) {
                continue;
            }
            for (String line : baselineTexts(perColRuns.get(ci))) {
                if (looksLikeValue(line)) {
                    anyValue = true;
                    break;
                }
            }
        }
        if (!anyValue) {
            return null;
        }
        double[] cuts = new double[modal - 1];
        for (int k = 1; k < modal; k++) {
            // Each cut lies halfway between the bottom of one record line's spread and the top of
            // the next; e.g. hi 110 and lo 122 give a cut at 116.
            cuts[k - 1] = (hi[k - 1] + lo[k]) / 2;
        }
        // columns with wrapped cells may move the cuts to their own record boundaries
        snapCutsToWrappedColumns(cuts, perCol, centers, modal);
        recordRows[0] = centers;
        return cuts;
    }

    /**
     * Moves each cut to the average boundary voted by columns with more lines
     * than records, so a wrapped cell is not split between two records.
     */
    private static void snapCutsToWrappedColumns(double[] cuts, List<double[]> perCol,
            double[] centers, int modal) {
        double[] sum = new double[modal - 1];
        int[] votes = new int[modal - 1];
        for (double[] cl : perCol) {
            if (cl.length <= modal) {
                continue;
            }
            // a line close to the next record's center starts that record;
            // every other line continues the current one
            int[] group = new int[cl.length];
            int[] groupCount = new int[modal];
            int current = 0;
            int next = 1;
            for (int i = 0; i < cl.length; i++) {
                // The record index only moves forward, so one line can open at most one new
                // record, and lines before the first match stay in record 0.
                if (next < modal && Math.abs(cl[i] - centers[next]) <= 4.0) {
                    current = next;
                    next++;
                }
                group[i] = current;
                groupCount[current]++;
            }
            // only columns whose median record holds at least two lines vote
            int[] sortedCounts = groupCount.clone();
            Arrays.sort(sortedCounts);
            // The median of the sorted per-record counts; e.g. counts {1,2,3} give 2, so this
            // column votes.
            if (sortedCounts[modal / 2] < 2) {
                continue;
            }
            for (int k = 1; k < modal; k++) {
                // vote only where one record's last line directly precedes the next record's first
                int lastPrev = -1;
                int firstNext = -1;
                for (int i = 0; i < cl.length; i++) {
                    if (group[i] == k - 1) {
                        lastPrev = i;
                    } else if (group[i] == k && firstNext < 0) {
                        firstNext = i;
                    }
                }
                // When the groups are not adjacent, the midpoint would jump over lines, so that
                // boundary gets no vote from this column.
                if (lastPrev < 0 || firstNext != lastPrev + 1) {
                    continue;
                }
                sum[k - 1] += (cl[lastPrev] + cl[firstNext]) / 2;
                votes[k - 1]++;
            }
        }
        for (int k = 1; k < modal; k++) {
            if (votes[k - 1] > 0) {
                // Cuts that got no vote keep the midpoint computed by the caller.
                cuts[k - 1] = sum[k - 1] / votes[k - 1];
            }
        }
    }

    /**
     * Record cuts between the lines that two or more columns share, or null
     * when fewer than two such lines exist or a column's lines mostly miss them.
     */
    private static double[] sharedBaselineCuts(List<double[]> perCol) {
        List<double[]> marks = new ArrayList<>();
        for (int c = 0; c < perCol.size(); c++) {
            for (double y : perCol.get(c)) {
                marks.add(new double[]{y, c});
            }
        }
        if (marks.size() < 4) {
            return null;
        }
        marks.sort(Comparator.comparingDouble(m -> m[0]));
        List<double[]> shared = new ArrayList<>();
        Map<Integer, Integer> onCluster = new HashMap<>();
        int i = 0;
        while (i < marks.size()) {
            int j = i;
            double sum = 0;
            Set<Integer> cols = new HashSet<>();
            // Clusters are greedy from the first mark, so a cluster spans at most 4 pt from its
            // top mark; a chain of marks 3 pt apart is split into separate clusters.
            while (j < marks.size() && marks.get(j)[0] - marks.get(i)[0] <= 4.0) {
                sum += marks.get(j)[0];
                cols.add((int) marks.get(j)[1]);
                j++;
            }
            // A column whose lines lie only on single-column clusters gets no entry in onCluster
            // and is not checked below.
            if (cols.size() >= 2) {
                shared.add(new double[]{sum / (j - i), cols.size()});
                // count each column's lines that fall on shared lines
                for (int k = i; k < j; k++) {
                    onCluster.merge((int) marks.get(k)[1], 1, Integer::sum);
                }
            }
            i = j;
        }
        if (shared.size() < 2) {
            return null;
        }
        for (Map.Entry<Integer, Integer> e : onCluster.entrySet()) {
            int total = perCol.get(e.getKey()).length;
            // e.g. a column with 5 lines needs 4 of them on shared lines.
            if (e.getValue() < 0.8 * total) {
                return null;
            }
        }
        double[] cuts = new double[shared.size() - 1];
        for (int k = 1; k < shared.size(); k++) {
            cuts[k - 1] = (shared.get(k - 1)[0] + shared.get(k)[0]) / 2;
        }
        return cuts;
    }

    /**
     * Record cuts when no line count is shared by enough cells: first from a
     * counted marker column, then, for overgrown bands only, from the band's
     * line structure.
     */
    private static double[] weakBandCuts(List<double[]> perCol, List<List<PosRun>> perColRuns, boolean overgrown) {
        double[] marker = markerColumnCuts(perCol, perColRuns);
        if (marker != null) {
            return marker;
        }
        if (!overgrown) {
            return null;
        }
        double[] unwrapped = unwrappedBandCuts(perCol, perColRuns);
        return unwrapped != null ? unwrapped : sharedBaselineCuts(perCol);
    }

    /**
     * Record cuts between all line clusters of the band, accepted only when a
     * counted column exists and no two clusters lie closer than 90% of the
     * median pitch of the lines shared by several columns.
     */
    private static double[] unwrappedBandCuts(List<double[]> perCol, List<List<PosRun>> perColRuns) {
        boolean anyCounted = false;
        for (int c = 0; c < perColRuns.size(); c++) {
            if (perCol.get(c).length >= 3 && countedColumn(perColRuns.get(c))) {
                anyCounted = true;
            }
        }
        if (!anyCounted) {
            return null;
        }
        List<double[]> marks = new ArrayList<>();
        for (int c = 0; c < perCol.size(); c++) {
            for (double y : perCol.get(c)) {
                marks.add(new double[]{y, c});
            }
        }
        marks.sort(Comparator.comparingDouble(m -> m[0]));
        List<Double> all = new ArrayList<>();
        List<Double> shared = new ArrayList<>();
        int i = 0;
        while (i < marks.size()) {
            int j = i;
            double sum = 0;
            Set<Integer> cols = new HashSet<>();
            while (j < marks.size() && marks.get(j)[0] - marks.get(i)[0] <= 4.0) {
                sum += marks.get(j)[0];
                cols.add((int) marks.get(j)[1]);
                j++;
            }
            double center = sum / (j - i);
            all.add(center);
            if (cols.size() >= 2) {
                shared.add(center);
            }
            i = j;
        }
        if (shared.size() < 3 || all.size() < 2) {
            return null;
        }
        List<Double> gaps = new ArrayList<>();
        for (int k = 1; k < shared.size(); k++) {
            gaps.add(shared.get(k) - shared.get(k - 1));
        }
        Collections.sort(gaps);
        // The upper median for an even count; e.g. gaps {10,12,12,30} give 12.
        double pitch = gaps.get(gaps.size() / 2);
        if (pitch <= 0) {
            return null;
        }
        for (int k = 1; k < all.size(); k++) {
            // Any cluster closer than 90% of the pitch, e.g. under 10.8 pt at a 12 pt pitch,
            // suggests a wrapped line, so the band is rejected.
            if (all.get(k) - all.get(k - 1) < 0.9 * pitch) {
                return null;
            }
        }
        double[] cuts = new double[all.size() - 1];
        for (int k = 1; k < all.size(); k++) {
            cuts[k - 1] = (all.get(k - 1) + all.get(k)) / 2;
        }
        return cuts;
    }

    /** True when the line gaps show one nearly constant pitch. */
    private static boolean evenlySpaced(double[] lines) {
        if (lines.length < 3) {
            return false;
        }
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int k = 1; k < lines.length; k++) {
            double gap = lines[k] - lines[k - 1];
            min = Math.min(min, gap);
            max = Math.max(max, gap);
        }
        // e.g. gaps 12, 13 and 14 pass, since the spread of 2 is within 3 (25% of 12).
        return min > 0 && max - min <= 0.25 * min;
    }

    /**
     * Record cuts from the band's lines: columns with equal, aligned line
     * counts give one line each per record; the remaining columns' lines are
     * clustered by position. Accepted only when some shared line holds a
     * value, at least half of the lines are single-column ones and no column
     * holds more than 70% of the lines.
     */
    private static double[] soloLineBandCuts(List<double[]> perCol, List<List<PosRun>> perColRuns) {
        for (double[] cl : perCol) {
            // An evenly spaced column reads as one wrapped text block, not stacked records, so
            // this route gives no cuts.
            if (evenlySpaced(cl)) {
                return null;
            }
        }
        int totalLines = 0;
        for (double[] cl : perCol) {
            totalLines += cl.length;
        }
        if (totalLines < 4) {
            return null;
        }
        Map<Integer, List<Integer>> byCount = new HashMap<>();
        for (int c = 0; c < perCol.size(); c++) {
            byCount.computeIfAbsent(perCol.get(c).length, k -> new ArrayList<>()).add(c);
        }
        Set<Integer> tied = new HashSet<>();
        List<double[]> all = new ArrayList<>();
        for (Map.Entry<Integer, List<Integer>> e : byCount.entrySet()) {
            int n = e.getKey();
            List<Integer> cols = e.getValue();
            if (n < 2 || cols.size() < 2) {
                continue;
            }
            boolean aligned = true;
            for (int k = 0; k < n && aligned; k++) {
                double lo = Double.MAX_VALUE;
                double hi = -Double.MAX_VALUE;
                for (int c : cols) {
                    lo = Math.min(lo, perCol.get(c)[k]);
                    hi = Math.max(hi, perCol.get(c)[k]);
                }
                // Same-count columns must line up within 8 pt on every line, or they are clustered
                // with the other columns below.
                aligned = hi - lo <= 8.0;
            }
            if (!aligned) {
                continue;
            }
            tied.addAll(cols);
            for (int k = 0; k < n; k++) {
                double sum = 0;
                boolean value = false;
                for (int c : cols) {
                    sum += perCol.get(c)[k];
                    String[] texts = baselineTexts(perColRuns.get(c));
                    // A cell with more lines than texts cannot happen when both come from the same
                    // grouping; the bound check protects the array index.
                    value |= k < texts.length && looksLikeValue(texts[k]);
                }
                all.add(new double[]{sum / cols.size(), cols.size(), value ? 1 : 0});
            }
        }
        List<double[]> marks = new ArrayList<>();
        for (int c = 0; c < perCol.size(); c++) {
            if (!tied.contains(c)) {
                for (int k = 0; k < perCol.get(c).length; k++) {
                    marks.add(new double[]{perCol.get(c)[k], c, k});
                }
            }
        }
        marks.sort(Comparator.comparingDouble(m -> m[0]));
        int i = 0;
        while (i < marks.size()) {
            int j = i;
            double sum = 0;
            boolean value = false;
            Set<Integer> cols = new HashSet<>();
            while (j < marks.size() && marks.get(j)[0] - marks.get(i)[0] <= 4.0) {
                sum += marks.get(j)[0];
                cols.add((int) marks.get(j)[1]);
                String[] texts = baselineTexts(perColRuns.get((int) marks.get(j)[1]));
                int line = (int) marks.get(j)[2];
                value |= line < texts.length && looksLikeValue(texts[line]);
                j++;
            }
            all.add(new double[]{sum / (j - i), cols.size(), value ? 1 : 0});
            i = j;
        }
        if (all.size() < 2) {
            return null;
        }
        all.sort(Comparator.comparingDouble(m -> m[0]));
        int shared = 0;
        boolean sharedValue = false;
        for (double[] a : all) {
            if (a[1] >= 2) {
                shared++;
                sharedValue |= a[2] != 0;
            }
        }
        int maxCol = 0;
        for (double[] cl : perCol) {
            maxCol = Math.max(maxCol, cl.length);
        }
        // At least half of the lines must belong to one column only, and no single column may hold
        // more than 70% of all lines.
        boolean words = sharedValue
                && !(all.size() - shared < 0.5 * all.size())
                && !(maxCol > 0.7 * all.size());
        if (!words) {
            return null;
        }
        double[] cuts = new double[all.size() - 1];
        for (int k = 1; k < all.size(); k++) {
            cuts[k - 1] = (all.get(k - 1)[0] + all.get(k)[0]) / 2;
        }
        return cuts;
    }

    /**
     * The record cuts read from the anchor column's line midpoints, or null
     * when no column qualifies as anchor: the anchor is the counted column
     * with the most lines, at least three, and at most half as many as the
     * densest column.
     */
    private static double[] markerColumnCuts(List<double[]> perCol, List<List<PosRun>> perColRuns) {
        int densest = 0;
        for (int i = 1; i < perCol.size(); i++) {
            if (perCol.get(i).length > perCol.get(densest).length) {
                densest = i;
            }
        }
        double[] marker = null;
        for (int i = 0; i < perCol.size(); i++) {
            double[] cl = perCol.get(i);
            // The anchor must have at most half the lines of the densest column; e.g. with 8 lines
            // in the densest column, the anchor can have 3 or 4.
            if (i == densest || cl.length < 3
                    || 2 * cl.length > perCol.get(densest).length
                    || !countedColumn(perColRuns.get(i))) {
                continue;
            }
            // Ties keep the earlier column, since only a strictly larger count replaces the
            // anchor.
            if (marker == null || cl.length > marker.length) {
                marker = cl;
            }
        }
        if (marker == null) {
            return null;
        }
        double[] cuts = new double[marker.length - 1];
        for (int k = 1; k < marker.length; k++) {
            cuts[k - 1] = (marker[k - 1] + marker[k]) / 2;
        }
        return cuts;
    }

    /** True when at least 80% of the column's non-blank runs are figures. */
    private static boolean countedColumn(List<PosRun> runs) {
        int figures = 0;
        int total = 0;
        for (PosRun r : runs) {
            String text = r.text == null ? "" : r.text.trim();
            if (text.isEmpty()) {
                continue;
            }
            total++;
            if (FIGURE.matcher(text).matches()) {
                figures++;
            }
        }
        // e.g. 4 figures out of 5 runs qualify; a column with only blank runs never does.
        return total > 0 && figures >= 0.8 * total;
    }

    /**
     * True when the record lines do not overlap one another and the widest
     * spread of one record line reaches 2.5 font sizes.
     */
    private static boolean offsetRecords(int modal, double[] lo, double[] hi, double fontPt) {
        for (int k = 1; k < modal; k++) {
            // Neighbouring record lines that touch or overlap cannot be told apart, so they are
            // never treated as offset records.
            if (hi[k - 1] >= lo[k]) {
                return false;
            }
        }
        double widest = 0;
        for (int k = 0; k < modal; k++) {
            widest = Math.max(widest, hi[k] - lo[k]);
        }
        // A font size under 1 pt is treated as 1, so the 2.5-size threshold never drops below 2.5
        // pt.
        return widest >= 2.5 * Math.max(fontPt, 1);
    }

    /** Line-center baselines of one cell's runs, top to bottom. */
    private static double[] baselines(List<PosRun> cell) {
        // Runs are grouped into lines in y order: a run joins the current line when it is within
        // half the larger font size of that line's first run, so a line does not drift as runs are
        // added; e.g. with 10 pt text, runs at y 100, 104 and 106 form one line whose center is
        // about 103.3.
        List<PosRun> sorted = new ArrayList<>(cell);
        sorted.sort(Comparator.comparingDouble(run -> run.y));
        List<Double> centers = new ArrayList<>();
        double base = 0;
        double sum = 0;
        double maxSize = 0;
        int n = 0;
        for (PosRun r : sorted) {
            if (n > 0 && Math.abs(r.y - base) <= 0.5 * Math.max(maxSize, r.fontSizePt)) {
                sum += r.y;
                n++;
                maxSize = Math.max(maxSize, r.fontSizePt);
            } else {
                if (n > 0) {
                    centers.add(sum / n);
                }
                base = r.y;
                sum = r.y;
                n = 1;
                maxSize = r.fontSizePt;
            }
        }
        if (n > 0) {
            centers.add(sum / n);
        }
        double[] out = new double[centers.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = centers.get(i);
        }
        return out;
    }

    /** Line texts of one cell, top to bottom, split by the same base test. */
    private static String[] baselineTexts(List<PosRun> cell) {
        List<PosRun> sorted = new ArrayList<>(cell);
        sorted.sort(Comparator.comparingDouble(run -> run.y));
        List<StringBuilder> lines = new ArrayList<>();
        double base = 0;
        double maxSize = 0;
        int n = 0;
        for (PosRun r : sorted) {
            // This must use the same grouping test as baselines(), so that texts[k] belongs to the
            // line at perCol[k]; callers index the two arrays with the same k.
            if (n > 0 && Math.abs(r.y - base) <= 0.5 * Math.max(maxSize, r.fontSizePt)) {
                lines.get(lines.size() - 1).append(' ').append(r.text == null ? "" : r.text);
                maxSize = Math.max(maxSize, r.fontSizePt);
                n++;
            } else {
                lines.add(new StringBuilder(r.text == null ? "" : r.text));
                base = r.y;
                maxSize = r.fontSizePt;
                n = 1;
            }
        }
        String[] out = new String[lines.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = lines.get(i).toString();
        }
        return out;
    }

    /**
     * True if {@code s} reads as a value: it contains digits that are not outnumbered by
     * letters, or its trimmed text ends in a digit.
     */
    private static boolean looksLikeValue(String s) {
        int digits = 0, letters = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (Character.isDigit(ch)) digits++;
            else if (Character.isLetter(ch)) letters++;
        }
        // For example, "A12" counts as a value because 2 digits are not outnumbered by 1 letter.
        // "Q1" counts through the trailing-digit test.
        if (digits > 0 && digits >= letters) return true;
        // Otherwise accept text whose final character is a digit.
        String trimmed = s.trim();
        return !trimmed.isEmpty()
                && Character.isDigit(trimmed.charAt(trimmed.length() - 1));
    }

    /**
     * Drop narrow empty columns (no wider than min(3, half the font size)) whose left and
     * right edges lie on the same printed vertical line, merging each into its neighbour.
     * The grid is updated in place.
     */
    private static void collapseHairlineEmptyColumns(TableGrid t, List<Line> vPrinted) {
        int cols = t.cols();
        if (cols < 2 || !(t.fontPt > 0) || t.cellRuns == null) return;
        double y0 = t.rowEdges[0];
        double y1 = t.rowEdges[t.rowEdges.length - 1];
        double maxWidth = Math.min(HAIRLINE_COL_PT, HAIRLINE_COL_FONT_FRAC * t.fontPt);
        boolean[] dropEdge = new boolean[t.colEdges.length];
        int kept = cols;
        // kept > 1 ensures at least one column survives however many hairline columns there are.
        for (int c = 0; c < cols && kept > 1; c++) {
            if (t.colEdges[c + 1] - t.colEdges[c] > maxWidth) continue;
            if (!columnEmpty(t, c)) continue;
            int left = printedWall(vPrinted, t.colEdges[c], y0, y1);
            // Both edges must resolve to the same printed line index, so the column lies inside
            // one drawn stroke. Two distinct lines, or a missing one on either side, leave the
            // column alone.
            if (left < 0 || left != printedWall(vPrinted, t.colEdges[c + 1], y0, y1)) continue;
            // Prefer the right wall, falling back to the left at the table's edge.
            int edge = c + 1 < cols ? c + 1 : c;
            // The same edge can be chosen twice, for the last column and for its left neighbour.
            // Skipping it keeps kept equal to the number of false entries, which sizes the new
            // edge array.
            if (dropEdge[edge]) continue;
            dropEdge[edge] = true;
            kept--;
        }
        if (kept == cols) return;
        double[] edges = new double[kept + 1];
        int n = 0;
        // Edges still marked false are copied in order, so edges ends up with exactly kept + 1
        // entries.
        for (int i = 0; i < t.colEdges.length; i++) if (!dropEdge[i]) edges[n++] = t.colEdges[i];
        @SuppressWarnings("unchecked")
        List<PosRun>[][] cr = new List[t.rows()][kept];
        for (int r = 0; r < t.rows(); r++)
            for (int c = 0; c < kept; c++) cr[r][c] = new ArrayList<>();
        int j = 0;
        // The runs of column c land in new column j. j advances only after a kept right edge, so a
        // dropped column's runs join the column to its right, or its left neighbour at the table's
        // edge.
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < t.rows(); r++) cr[r][j].addAll(t.cellRuns[r][c]);
            if (!dropEdge[c + 1]) j++;
        }
        double[] old = t.colEdges;
        t.colEdges = edges;
        t.cellRuns = cr;
        t.x = edges[0];
        t.w = edges[edges.length - 1] - edges[0];
        // The single drawn run is replaced only when it is the same array as the old edges, so it
        // keeps matching the grid. Other run lists are left as they are.
        if (t.drawnColumnRuns != null && t.drawnColumnRuns.size() == 1
                && t.drawnColumnRuns.get(0) == old) {
            t.drawnColumnRuns = List.of(edges);
        }
    }

    /** Index of the printed line nearest to coordinate a (within 1) that overlaps [s0,s1], or -1. */
    private static int printedWall(List<Line> printed, double a, double s0, double s1) {
        int best = -1;
        double bestD = 1.0;
        for (int i = 0; i < printed.size(); i++) {
            Line l = printed.get(i);
            double d = Math.abs(l.a - a);
            // Strict overlap: a line that only touches [s0,s1] at an end point is not counted. The
            // "<=" lets a later line at the same distance take over, so on equal distance the last
            // such line in the list wins.
            if (d <= bestD && Math.min(l.b2, s1) > Math.max(l.b1, s0)) {
                bestD = d; best = i;
            }
        }
        return best;
    }

    /** True when every cell in column c is empty. */
    private static boolean columnEmpty(TableGrid t, int c) {
        for (int r = 0; r < t.rows(); r++) {
            if (!t.cellRuns[r][c].isEmpty()) return false;
        }
        return true;
    }

    /**
     * Drop narrow empty row bands, merging each into a neighbouring row. A band with a
     * printed rule on only one side loses its unprinted edge; a band with the same printed
     * rule on both sides loses the edge farther from that rule. A band bounded by two
     * different printed rules is kept. Bands with no printed rule are collapsed only when the
     * table has at least three of them, giving up the wall backed by fewer drawn segments.
     * The outer edges of the table are never dropped.
     *
     * @return the synthetic row-edge flags aligned to the new row edges, or the given flags
     *         when nothing changed
     */
    private static boolean[] collapseHairlineEmptyRows(TableGrid t, List<Line> hPrinted,
                                                        List<Line> hDrawn,
                                                        boolean[] syntheticRowEdge) {
        int rows = t.rows();
        if (rows < 2 || !(t.fontPt > 0) || t.cellRuns == null) return syntheticRowEdge;
        // The flags must line up one-to-one with the row edges. On a length mismatch the grid is
        // left unchanged rather than flags being remapped against the wrong edges.
        if (syntheticRowEdge != null && syntheticRowEdge.length != t.rowEdges.length) {
            return syntheticRowEdge;
        }
        double x0 = t.colEdges[0];
        double x1 = t.colEdges[t.colEdges.length - 1];
        // Bands no taller than min(3, half the font size) count as hairlines.
        double maxHeight = Math.min(HAIRLINE_ROW_PT, HAIRLINE_ROW_FONT_FRAC * t.fontPt);
        // Rule-less bands are collapsed only when the table has at least three of them.
        int jitterBands = jitterBands(t, hPrinted, maxHeight, x0, x1);
        boolean[] dropEdge = new boolean[t.rowEdges.length];
        int kept = rows;
        for (int r = 0; r < rows && kept > 1; r++) {
            if (t.rowEdges[r + 1] - t.rowEdges[r] > maxHeight) continue;
            if (!rowEmpty(t, r)) continue;
            int top = printedWall(hPrinted, t.rowEdges[r], x0, x1);
            int bottom = printedWall(hPrinted, t.rowEdges[r + 1], x0, x1);
            int edge;
            if (top < 0 && bottom < 0) {
                if (jitterBands < 3) {
                    hairRowNear(t, r, "neither-wall-printed");
                    continue;
                }
                // A tie in wallToGiveUp gives 1, so the bottom edge r + 1 is dropped.
                edge = wallToGiveUp(hDrawn, t, r) == 0 ? r : r + 1;
            } else if (top >= 0 && bottom >= 0 && top != bottom) {
                hairRowNear(t, r, "two-printed-rules");
                continue;
            } else if (top < 0) {
                edge = r;
            } else if (bottom < 0) {
                edge = r + 1;
            } else {
                // Same printed rule on both sides: drop the edge farther from it.
                double a = hPrinted.get(top).a;
                // On equal distance the bottom edge r + 1 is dropped. For example, edges 100 and
                // 102 with the rule at 101 drop 102.
                edge = Math.abs(t.rowEdges[r] - a) <= Math.abs(t.rowEdges[r + 1] - a) ? r + 1 : r;
            }
            // Never drop the table's outer edges.
            if (edge == 0) edge = 1;
            else if (edge == t.rowEdges.length - 1) edge = t.rowEdges.length - 2;
            if (dropEdge[edge]) continue;
            if (HAIR_ROW_DEBUG) {
                System.err.printf(Locale.ROOT,
                        "HAIRROW band %.2f..%.2f (%.2fpt) drop %.2f keep %.2f over x %.2f..%.2f%n",
                        t.rowEdges[r], t.rowEdges[r + 1], t.rowEdges[r + 1] - t.rowEdges[r],
                        t.rowEdges[edge], t.rowEdges[edge == r ? r + 1 : r], x0, x1);
            }
            dropEdge[edge] = true;
            kept--;
        }
        if (kept == rows) return syntheticRowEdge;
        int cols = t.cols();
        double[] edges = new double[kept + 1];
        // The flags are compacted in step with the edges, so syn[i] still describes edges[i]. A
        // null input stays null.
        boolean[] syn = syntheticRowEdge == null ? null : new boolean[kept + 1];
        int n = 0;
        for (int i = 0; i < t.rowEdges.length; i++) {
            if (dropEdge[i]) continue;
            if (syn != null) syn[n] = syntheticRowEdge[i];
            edges[n++] = t.rowEdges[i];
        }
        @SuppressWarnings("unchecked")
        List<PosRun>[][] cr = new List[kept][cols];
        for (int r = 0; r < kept; r++)
            for (int c = 0; c < cols; c++) cr[r][c] = new ArrayList<>();
        int j = 0;
        // Runs of a dropped-edge band are pooled with the next row, in the same way as in
        // collapseHairlineEmptyColumns.
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) cr[j][c].addAll(t.cellRuns[r][c]);
            if (!dropEdge[r + 1]) j++;
        }
        t.rowEdges = edges;
        t.cellRuns = cr;
        t.y = edges[0];
        t.h = edges[edges.length - 1] - edges[0];
        // The return value must replace the caller's flags, because the old array no longer
        // matches t.rowEdges.
        return syn;
    }

    private static void hairRowNear(TableGrid t, int r, String why) {
        if (HAIR_ROW_DEBUG) {
            System.err.printf(Locale.ROOT,
                    "HAIRROW-NEAR band %.2f..%.2f (%.2fpt) %s%n",
                    t.rowEdges[r], t.rowEdges[r + 1], t.rowEdges[r + 1] - t.rowEdges[r], why);
        }
    }

    /**
     * 0 (top) or 1 (bottom): the wall of band r backed by fewer drawn horizontal segments,
     * counted per column. Ties give up the bottom wall.
     */
    private static int wallToGiveUp(List<Line> hDrawn, TableGrid t, int r) {
        int top = 0, bottom = 0;
        for (int c = 0; c + 1 < t.colEdges.length; c++) {
            if (hasHRule(hDrawn, t.rowEdges[r], t.colEdges[c], t.colEdges[c + 1])) top++;
            if (hasHRule(hDrawn, t.rowEdges[r + 1], t.colEdges[c], t.colEdges[c + 1])) bottom++;
        }
        // Returns 0 (top) only when the bottom has strictly more drawn segments. For example, top
        // 2 and bottom 2 return 1.
        return bottom > top ? 0 : 1;
    }

    /** Number of empty bands no taller than maxHeight with no printed rule on either side. */
    private static int jitterBands(TableGrid t, List<Line> hPrinted,
                                   double maxHeight, double x0, double x1) {
        int n = 0;
        for (int r = 0; r < t.rows(); r++) {
            // The negated "<=" also skips a NaN height. The main loop's ">" test would let a NaN
            // band through, so the two counts can differ on NaN edges.
            if (!(t.rowEdges[r + 1] - t.rowEdges[r] <= maxHeight)) continue;
            if (!rowEmpty(t, r)) continue;
            if (printedWall(hPrinted, t.rowEdges[r], x0, x1) >= 0
                    || printedWall(hPrinted, t.rowEdges[r + 1], x0, x1) >= 0) continue;
            n++;
        }
        return n;
    }

    /** True when every cell in row r is empty. */
    private static boolean rowEmpty(TableGrid t, int r) {
        for (int c = 0; c < t.cols(); c++) {
            if (!t.cellRuns[r][c].isEmpty()) return false;
        }
        return true;
    }

    /**
     * Joins neighbouring cells not separated by a rule and returns the rectangular merge
     * ranges as {minRow, minCol, maxRow, maxCol}.
     */
    private static List<int[]> computeMerges(TableGrid t, List<Line> hLines,
                                             List<Line> vLines,
                                             boolean[] syntheticRowEdge) {
        int rows = t.rows(), cols = t.cols();
        // Union-find over cells, indexed r * cols + c. For example, with 3 columns, cell (2,1) has
        // index 7.
        int[] uf = new int[rows * cols];
        for (int i = 0; i < uf.length; i++) uf[i] = i;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols - 1; c++) {
                if (!hasVRule(vLines, t.colEdges[c + 1], t.rowEdges[r], t.rowEdges[r + 1])) {
                    union(uf, r * cols + c, r * cols + (c + 1));
                }
            }
        }
        for (int r = 0; r < rows - 1; r++) {
            // Synthetic row edges always keep the rows on either side apart, even when no rule is
            // drawn there.
            if (syntheticRowEdge != null && syntheticRowEdge[r + 1]) continue;
            for (int c = 0; c < cols; c++) {
                if (!hasHRule(hLines, t.rowEdges[r + 1], t.colEdges[c], t.colEdges[c + 1])) {
                    union(uf, r * cols + c, (r + 1) * cols + c);
                }
            }
        }
        Map<Integer, List<int[]>> comps = new HashMap<>();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                comps.computeIfAbsent(find(uf, r * cols + c), k -> new ArrayList<>())
                        .add(new int[]{r, c});
            }
        }
        List<int[]> merges = new ArrayList<>();
        for (List<int[]> cells : comps.values()) {
            // Cells alone in their component need no merged range.
            if (cells.size() < 2) continue;
            // A component with more than one filled cell merges only as a wrapped column block.
            int filled = 0;
            for (int[] rc : cells) if (!t.cellRuns[rc[0]][rc[1]].isEmpty()) filled++;
            // Merging several filled cells would lose text. It is allowed only when the text reads
            // as one paragraph wrapped down a column.
            if (filled > 1 && !isWrappedColumnBlock(t, cells)) continue;
            int minR = rows, maxR = -1, minC = cols, maxC = -1;
            for (int[] rc : cells) {
                minR = Math.min(minR, rc[0]); maxR = Math.max(maxR, rc[0]);
                minC = Math.min(minC, rc[1]); maxC = Math.max(maxC, rc[1]);
            }
            // Only a full rectangle can be expressed as a single merged range.
            if (cells.size() != (maxR - minR + 1) * (maxC - minC + 1)) continue;
            merges.add(new int[]{minR, minC, maxR, maxC});
        }
        return merges;
    }

    /**
     * True when all filled cells of {@code cells} lie in one column, in consecutive rows, and
     * the text of each wraps into the next.
     */
    private static boolean isWrappedColumnBlock(TableGrid t, List<int[]> cells) {
        int col = -1, lastCol = -1, firstCol = Integer.MAX_VALUE;
        List<int[]> occupied = new ArrayList<>();
        for (int[] rc : cells) {
            lastCol = Math.max(lastCol, rc[1]);
            firstCol = Math.min(firstCol, rc[1]);
            if (t.cellRuns[rc[0]][rc[1]].isEmpty()) continue;
            if (col < 0) col = rc[1];
            else if (col != rc[1]) return false;
            occupied.add(rc);
        }
        // lastCol + 1 must be a valid edge index, because it gives the right boundary the wrap
        // room is measured against.
        if (occupied.size() < 2 || lastCol + 1 >= t.colEdges.length) return false;
        // Check the filled rows pairwise, top to bottom.
        double edge = t.colEdges[lastCol + 1];
        double left = t.colEdges[firstCol];
        occupied.sort(Comparator.comparingInt(rc -> rc[0]));
        for (int i = 1; i < occupied.size(); i++) {
            // A gap between filled rows breaks the block, even when the cells are connected.
            if (occupied.get(i)[0] != occupied.get(i - 1)[0] + 1
                    || !wrapsInto(t, occupied.get(i - 1)[0], occupied.get(i)[0], col, left, edge)) {
                return false;
            }
        }
        return true;
    }

    /** True when the text of row {@code lo} in column {@code col} reads as a wrap of the text in row {@code up}. */
    private static boolean wrapsInto(TableGrid t, int up, int lo, int col,
                                     double left, double edge) {
        List<PosRun> above = t.cellRuns[up][col];
        List<PosRun> below = t.cellRuns[lo][col];
        double aLeft = Double.MAX_VALUE, bLeft = Double.MAX_VALUE;
        // aBase is the largest y above and bBase the smallest y below. This assumes y grows
        // downward, so the pitch is the gap from the last line above to the first line below.
        double aBase = -Double.MAX_VALUE, bBase = Double.MAX_VALUE;
        double size = 0;
        boolean aLetter = false, bLetter = false;
        for (PosRun r : above) {
            aLeft = Math.min(aLeft, r.x);
            aBase = Math.max(aBase, r.y);  // baseline of the last line above
            size = Math.max(size, r.fontSizePt);
            aLetter |= hasLetter(r.text);
        }
        for (PosRun r : below) {
            bLeft = Math.min(bLeft, r.x);
            bBase = Math.min(bBase, r.y);
            size = Math.max(size, r.fontSizePt);
            bLetter |= hasLetter(r.text);
        }
        if (size <= 0 || !aLetter || !bLetter) return false;
        // Both parts must start at the same left margin.
        if (Math.abs(aLeft - bLeft) > 0.25 * size) return false;
        // The baselines must be at most 1.4 font sizes apart.
        double pitch = bBase - aBase;
        // For example, a 10pt font allows a baseline gap of up to 14.
        if (pitch <= 0 || pitch > 1.4 * size) return false;
        // Right end of the last line above.
        double lineRight = -Double.MAX_VALUE;
        for (PosRun r : above) {
            // Runs within 2 units of the last baseline count as that line.
            if (r.y >= aBase - 2) lineRight = Math.max(lineRight, r.right());
        }
        // The text above must be left-aligned in the cell, and the first word below must not
        // fit into the room left after the line above.
        double inset = aLeft - left, room = edge - lineRight;
        // The text is left-set when it starts within half a font size of the cell's left edge, or
        // when the room on the right is at least twice the left inset.
        boolean leftSet = inset <= 0.5 * size || 2 * inset <= room;
        // A real wrap means the next word did not fit. If it would have fit in room, the rows are
        // treated as separate entries.
        return leftSet && room < firstWordWidth(below, bBase);
    }

    /**
     * Estimated width of the first word on the line at {@code baseline}: the runs at most 2
     * below it, taken left to right, with a run's width split proportionally at its first
     * whitespace.
     */
    private static double firstWordWidth(List<PosRun> cell, double baseline) {
        List<PosRun> line = new ArrayList<>();
        for (PosRun r : cell) {
            if (r.y <= baseline + 2 && r.text != null && !r.text.isEmpty()) line.add(r);
        }
        line.sort(Comparator.comparingDouble(r -> r.x));
        double w = 0;
        for (PosRun r : line) {
            String s = r.text;
            int space = -1;
            for (int i = 0; i < s.length(); i++) {
                if (Character.isWhitespace(s.charAt(i))) { space = i; break; }
            }
            // The width is estimated by character share. For example, width 30 over "ab cd" with
            // the space at index 2 gives 30 * 2 / 5 = 12.
            if (space >= 0) return w + r.width * space / s.length();
            w += r.width;
        }
        return w;
    }

    /** True when {@code s} contains a letter. */
    private static boolean hasLetter(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) if (Character.isLetter(s.charAt(i))) return true;
        return false;
    }

    private static boolean hasVRule(List<Line> vLines, double x, double y0, double y1) {
        // The rule must cover at least half the span, within 1 unit of x, to count as a separator.
        double need = 0.5 * (y1 - y0);
        for (Line l : vLines) {
            if (Math.abs(l.a - x) <= 1.0) {
                double overlap = Math.min(l.b2, y1) - Math.max(l.b1, y0);
                if (overlap >= need) return true;
            }
        }
        return false;
    }

    private static boolean hasHRule(List<Line> hLines, double y, double x0, double x1) {
        double need = 0.5 * (x1 - x0);
        for (Line l : hLines) {
            if (Math.abs(l.a - y) <= 1.0) {
                double overlap = Math.min(l.b2, x1) - Math.max(l.b1, x0);
                if (overlap >= need) return true;
            }
        }
        return false;
    }

    private static int edgeIndex(double[] edges, double p) {
        // Returns -1 outside the grid. A point on the last edge belongs to the last interval.
        if (p < edges[0] || p > edges[edges.length - 1]) return -1;
        for (int i = 0; i < edges.length - 1; i++) if (p >= edges[i] && p < edges[i + 1]) return i;
        return edges.length - 2;
    }
}
