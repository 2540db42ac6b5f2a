package org.brarilio.tools.commons.pdf2docx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reconstructs table topology from the vector rules that {@link PageTextExtractor}
 * harvested, then assigns every glyph run to a cell by its centre point.
 *
 * <p>Row and column edges come from clustered rule coordinates; wide columns may be
 * sub-split along recurring text alignment, and merges, fills, border colours and
 * cell alignment are derived from the drawn geometry.
 */
final class TableDetector {

    /** Geometric tolerance for clustering and matching rule coordinates [pt]. */
    private static final double TOL = 3.0;

    /** Marker value in slot 6 of a rule that was synthesized as a column divider. */
    static final double SYNTHETIC_COLUMN_RULE = 1.0;

    /** Minimum widening of an outer column edge [pt]. */
    private static final double OUTER_MIN_GAP = 6.0;

    /** Maximum widening of an outer column edge [pt]. */
    private static final double OUTER_MAX_GAP = 400.0;

    /** How far the per-row outer rule ends may spread and still count as one edge [pt]. */
    private static final double OUTER_CONSISTENCY_TOL = 12.0;

    /** Horizontal search margin around the table for outer rules [pt]. */
    private static final double OUTER_SEARCH_MARGIN = 400.0;

    /** A word wider than this multiple of its cell width does not fit the cell. */
    private static final double UNFIT_WIDTH_FACTOR = 2.0;

    private TableDetector() {
    }

    /** Cell fills as uniform {x0, y0, x1, y1, rgb} records in internal top-left coordinates. */
    private static List<double[]> cellFillCandidates(PageTextExtractor.PageExtract ex) {
        var out = new ArrayList<>(ex.fills);
        for (var box : ex.paraBoxes) {
            // Slot 6 of a paragraph box is its fill colour; negative means none. The box is
            // reshaped to the {x0, y0, x1, y1, rgb} fill layout.
            if (box.length > 6 && box[6] >= 0)
                out.add(new double[]{box[0], box[1], box[2], box[3], box[6]});
        }
        return out;
    }

    /**
     * The table of the page with the highest coverage fraction, or {@code null}.
     */
    static Table detect(PageTextExtractor.PageExtract ex) {
        Table best = null;
        for (var t : detectAll(ex))
            if (best == null || t.coverageFrac > best.coverageFrac)
                best = t;
        return best;
    }

    /**
     * All tables detected on the page. When frame rings exist, a second pass with the
     * rings added as rules is used if it yields more tables.
     */
    static List<Table> detectAll(PageTextExtractor.PageExtract ex) {
        var fills = cellFillCandidates(ex);
        // The order matters. Form underlines are filtered first, so ladder detection sees the
        // filtered rules but votes on the unfiltered raw rules. Open bottoms are closed on the
        // final set.
        var out = detectAll(closeOpenBottoms(
                withJointLadderColumns(withoutFormUnderlines(ex.rules, ex.runs), ex.rules, ex.runs)),
                ex.runs, fills, ex.images);
        if (!out.isEmpty() && !ex.frameRings.isEmpty()) {
            var ringed = ringFramedRules(ex);
            // Identity comparison: ringFramedRules returns ex.rules itself when no ring qualifies.
            if (ringed != ex.rules) {
                // The ring pass skips underline filtering and ladder columns, and replaces the
                // first result only when it finds strictly more tables.
                var rr = detectAll(closeOpenBottoms(ringed), ex.runs, fills, ex.images);
                if (rr.size() > out.size()) out = rr;
            }
        }
        // The post-passes run in this order. Extension to a ring resets merges, so later steps see
        // the widened grid.
        for (var t : out) {
            extendToLabeledFrameRing(t, ex);
            nestUnruledInSpanningCells(t, ex);
            trimClipCutLastRow(t, ex);
        }
        return out;
    }

    /**
     * Pulls the bottom edge of the last row up to its text when the source clip path
     * cuts the table at that edge (at least two recorded clip-cut points on it).
     */
    static void trimClipCutLastRow(Table t, PageTextExtractor.PageExtract ex) {
        // The cell-count test guards against cells lists shorter than the row count.
        if (ex.clipCutPts.isEmpty() || t.rowEdges == null || t.colEdges == null
                || t.rows() < 2 || t.cells.size() < t.rows())
            return;
        int last = t.rows();
        double bottomEdge = t.rowEdges[last];
        double topEdge = t.rowEdges[last - 1];
        double xlo = t.colEdges[0] - 2, xhi = t.colEdges[t.colEdges.length - 1] + 2;
        int hasCut = 0;
        for (var cp : ex.clipCutPts)
            if (Math.abs(cp[1] - bottomEdge) <= 1.0 && cp[0] >= xlo && cp[0] <= xhi) hasCut++;
        if (hasCut < 2) return;
        double textTop = Double.MAX_VALUE, textBottom = -Double.MAX_VALUE;
        for (var cell : t.cells.get(last - 1)) {
            for (var r : cell) {
                if (r.text == null || r.text.isBlank()) continue;
                double fs = Math.max(r.fontSizePt, 1.0);
                // Text box estimate: 0.8 font sizes above the baseline to 0.25 below. Font size is
                // clamped to at least 1 pt.
                double top = r.y - 0.8 * fs, bot = r.y + 0.25 * fs;
                textTop = Math.min(textTop, top);
                textBottom = Math.max(textBottom, bot);
            }
        }
        if (textBottom < topEdge) return;
        // The new bottom mirrors the top padding. With topEdge 500, text 504..514, newBottom = 514
        // + 4 = 518.
        double newBottom = textBottom + Math.max(0, textTop - topEdge);
        if (System.getenv("CLIPCUTDBG") != null)
            System.err.printf(Locale.ROOT, "CLIPCUTDBG rows=%d band=%.1f..%.1f cuts=%d text=%.1f..%.1f new=%.1f%n",
                    last, topEdge, bottomEdge, hasCut, textTop, textBottom, newBottom);
        // The edge only ever moves up, and only by more than 1 pt.
        if (newBottom < bottomEdge - 1.0)
            t.rowEdges[last] = newBottom;
    }

    /**
     * Looks for an unruled table of amounts inside a horizontally spanning cell and, when
     * one is found that uses only the cell's own runs, nests it as a borderless cell table.
     */
    static void nestUnruledInSpanningCells(Table t, PageTextExtractor.PageExtract ex) {
        if (t.colSpan == null || t.cellTable != null || t.colEdges == null
                || t.rowEdges == null)
            return;
        for (int i = 0; i < t.rows(); i++)
            for (int j = 0; j < t.cols(); j++) {
                // Only horizontally spanning master cells that are not vertical-merge parts are
                // searched. Eight runs is the minimum.
                if (t.colSpan[i][j] < 2 || t.vMerge != null && t.vMerge[i][j] != 0)
                    continue;
                var runs = t.cells.get(i).get(j);
                if (runs.size() < 8) continue;
                var unruled = UnruledTableDetector.detect(
                        new ArrayList<>(runs), ex.fills, ex.rules, ex.widthPt, ex.heightPt);
                if (unruled == null || unruled.cols() < 3 || unruled.rows() < 2) continue;
                var own = Collections.newSetFromMap(new IdentityHashMap<PosRun, Boolean>());
                own.addAll(runs);
                var assigned = Collections.newSetFromMap(new IdentityHashMap<PosRun, Boolean>());
                int numericRows = 0;
                boolean stayedInside = true;
                for (var row : unruled.cells) {
                    int amounts = 0;
                    for (var cell : row) {
                        var sb = new StringBuilder();
                        for (var r : cell) {
                            // Every run the unruled table uses must come from this cell,
                            // identity-compared. A single foreign run rejects it.
                            stayedInside &= own.contains(r);
                            assigned.add(r);
                            sb.append(r.text == null ? "" : r.text);
                        }
                        String amount = sb.toString().replaceAll("\\s", "");
                        // An amount has digit groups, one or two decimals, and an optional %, € or
                        // $. For example, 1.234,50€ and 12.5 match, but 1234 does not.
                        if (amount.matches("[-+]?\\d{1,3}([.' ]?\\d{3})*[.,]\\d{1,2}[%\u20ac$]?"))
                            amounts++;
                    }
                    // numericRows holds the highest count of amount cells in any single row, not a
                    // row count.
                    numericRows = Math.max(numericRows, amounts);
                }
                // Require at least two amount cells in one row.
                if (!stayedInside || numericRows < 2
                        || unruled.cellTable != null) continue;
                unruled.borderless = true;
                unruled.baselineBanded = true;
                runs.removeIf(assigned::contains);
                // cellTable is allocated here because the entry test requires it to be null. Only
                // the first qualifying cell is nested, then the method returns.
                t.cellTable = new Table[t.rows()][t.cols()];
                t.cellTable[i][j] = unruled;
                return;
            }
    }

    /**
     * Adds the borders of every frame ring that contains a long interior divider as rules,
     * together with the top and bottom edges of the other rings lying within it. Returns
     * {@code ex.rules} itself when nothing was added.
     */
    private static List<double[]> ringFramedRules(PageTextExtractor.PageExtract ex) {
        if (ex.frameRings.isEmpty()) return ex.rules;
        List<double[]> ruled = null;
        for (var ring : ex.frameRings) {
            double rw = ring[2] - ring[0], rh = ring[3] - ring[1];
            // Rings smaller than 40×30 pt are ignored.
            if (rw < 40 || rh < 30) continue;
            boolean hasDividers = false;
            for (var d : ex.rules) {
                double w = d[2] - d[0], h = d[3] - d[1];
                // Only rules centred clearly inside the ring count as dividers.
                double mx = (d[0] + d[2]) / 2.0, my = (d[1] + d[3]) / 2.0;
                if (mx <= ring[0] + 4 || mx >= ring[2] - 4
                        || my <= ring[1] + 4 || my >= ring[3] - 4)
                    continue;
                // A vertical divider must be taller than wide, reach 70% of the ring height, and
                // come within 15 pt of both ring edges. The horizontal test below is symmetric.
                if (h > w && h >= 0.7 * rh && d[1] <= ring[1] + 15 && d[3] >= ring[3] - 15) {
                    hasDividers = true;
                    break;
                }
                if (w >= h && w >= 0.7 * rw && d[0] <= ring[0] + 15 && d[2] >= ring[2] - 15) {
                    hasDividers = true;
                    break;
                }
            }
            if (!hasDividers) continue;
            if (ruled == null) ruled = new ArrayList<>(ex.rules);
            // The ring becomes four 1 pt rules along its edges.
            ruled.add(new double[]{ring[0], ring[1], ring[2], ring[1] + 1});
            ruled.add(new double[]{ring[0], ring[3] - 1, ring[2], ring[3]});
            ruled.add(new double[]{ring[0], ring[1], ring[0] + 1, ring[3]});
            ruled.add(new double[]{ring[2] - 1, ring[1], ring[2], ring[3]});
            for (var other : ex.frameRings) {
                if (other == ring) continue;
                // Other rings within the ring's x range (8 pt slack) and near it vertically (40
                // pt) contribute their top and bottom edges, which close adjacent boxes into rows.
                if (other[0] < ring[0] - 8 || other[2] > ring[2] + 8) continue;
                if (other[1] > ring[3] + 40 || other[3] < ring[1] - 40) continue;
                ruled.add(new double[]{other[0], other[1], other[2], other[1] + 1});
                ruled.add(new double[]{other[0], other[3] - 1, other[2], other[3]});
            }
        }
        return ruled == null ? ex.rules : ruled;
    }

    /**
     * When a frame ring encloses the table and a rotated label sits between the ring's left
     * edge and the table, widens the grid to the ring (a label column in front, plus extra
     * rows/columns where the ring reaches further), redistributes the runs and drops the
     * derived merges, fills and borders. Finally marks a rotated label column.
     */
    static void extendToLabeledFrameRing(Table t, PageTextExtractor.PageExtract ex) {
        if (System.getenv("FRDBG") != null)
            System.err.printf("FRDBG pre rings=%d ico=%b icoR=%b icoS=%b al=%b va=%b ct=%b ci=%b%n",
                    ex.frameRings.size(), t.cellIcon != null, t.cellIconRect != null,
                    t.cellIconSvg != null, t.cellAlign != null, t.cellVAlign != null,
                    t.cellTable != null, t.cellImage != null);
        if (t.colEdges == null || t.rowEdges == null || ex.frameRings.isEmpty())
            return;
        // Tables with icons, images, nested tables or vertical alignment are left untouched,
        // because their per-cell arrays would no longer fit a rebuilt grid.
        if (t.cellIcon != null || t.cellIconRect != null || t.cellIconSvg != null
                || t.cellVAlign != null || t.cellTable != null || t.cellImage != null)
            return;
        double x0 = t.colEdges[0], x1 = t.colEdges[t.cols()];
        double y0 = t.rowEdges[0], y1 = t.rowEdges[t.rows()];
        if (System.getenv("FRDBG") != null) {
            System.err.printf("FRDBG tbl x=[%.0f..%.0f] y=[%.0f..%.0f] rings=%d%n",
                    x0, x1, y0, y1, ex.frameRings.size());
            for (var r : ex.frameRings) System.err.printf("FRDBG   ring x=[%.0f..%.0f] y=[%.0f..%.0f]%n", r[0], r[2], r[1], r[3]);
        }
        for (var ring : ex.frameRings) {
            // The ring must enclose the table with 4 pt slack.
            if (ring[0] > x0 + 4 || ring[1] > y0 + 4 || ring[2] < x1 - 4 || ring[3] < y1 - 4) continue;
            // A ring much larger than the table is not its container.
            if (ring[2] - ring[0] > 2.5 * (x1 - x0) + 160 || ring[3] - ring[1] > 1.6 * (y1 - y0) + 120) continue;
            PosRun labelRun = null;
            for (var r : ex.runs) {
                if (!r.rotated || r.text == null || r.text.isBlank())
                    continue;
                // Vertical extent of the rotated run: upward from the anchor near 90 degrees,
                // downward otherwise.
                double runTop = Math.abs(r.rotDeg - 90) < 45 ? r.y : r.y - r.width;
                double runBot = Math.abs(r.rotDeg - 90) < 45 ? r.y + r.width : r.y;
                double overlap = Math.min(runBot, y1) - Math.max(runTop, y0);
                if (overlap < 0.3 * (y1 - y0)) continue;
                // The label must sit between the ring's left edge and the table's left edge.
                if (r.x < ring[0] - 2 || r.x > x0 + 2) continue;
                labelRun = r;
                break;
            }
            if (labelRun == null)
                continue;
            // Prepend the ring's left edge as a label column and add the ring's outer
            // edges where it reaches beyond the table.
            var newCols = new ArrayList<Double>();
            newCols.add(ring[0]);
            for (double e : t.colEdges) newCols.add(e);
            int leadCols = 1;
            // Ring edges within 6 pt of the table are not added, so thin slivers are avoided.
            if (ring[2] > x1 + 6) newCols.add(ring[2]);
            var newRows = new ArrayList<Double>();
            int leadRows = 0;
            if (ring[1] < y0 - 6) { newRows.add(ring[1]); leadRows = 1; }
            for (double e : t.rowEdges) newRows.add(e);
            if (ring[3] > y1 + 6) newRows.add(ring[3]);
            double[] ce = new double[newCols.size()];
            for (int i = 0; i < ce.length; i++) ce[i] = newCols.get(i);
            double[] re = new double[newRows.size()];
            for (int i = 0; i < re.length; i++) re[i] = newRows.get(i);
            t.colEdges = ce;
            t.rowEdges = re;
            // gNr and gNc describe the new grid, read after the edges were replaced.
            int gNr = t.rows(), gNc = t.cols();
            t.cells.clear();
            for (int i = 0; i < gNr; i++) {
                var row = new ArrayList<List<PosRun>>();
                for (int j = 0; j < gNc; j++) row.add(new ArrayList<>());
                t.cells.add(row);
            }
            // Every page run is redistributed, not only the table's former runs. Runs at the ring
            // outside the old table join.
            for (var r : ex.runs) {
                if (r.invisible || r.isHeaderFooter) continue;
                if (r.text == null || r.text.isEmpty()) continue;
                double cx, cy;
                if (r.rotated) {
                    cx = r.x;
                    // A rotated run is centred along its text direction, using the same
                    // orientation rule as the label search.
                    cy = Math.abs(r.rotDeg - 90) < 45 ? r.y + r.width / 2 : r.y - r.width / 2;
                } else {
                    cx = r.x + r.width / 2;
                    cy = r.y - 0.3 * r.fontSizePt;
                }
                if (cx < ce[0] - 2 || cx > ce[gNc] + 2 || cy < re[0] - 2 || cy > re[gNr] + 2) continue;
                int c = band(ce, cx), rr = band(re, cy);
                if (c >= 0 && rr >= 0) t.cells.get(rr).get(c).add(r);
            }
            // Merges, fills and borders no longer match the changed grid.
            t.colSpan = null;
            t.cellAlign = null;
            t.vMerge = null;
            t.cellFill = null;
            t.bTop = null;
            t.bBottom = null;
            t.bLeft = null;
            t.bRight = null;
            t.rowRuleWidthPt = null;
            markRotatedLabelColumn(t);
            // evidenceCols grows to the new column count minus the added label column.
            t.evidenceCols = Math.max(t.evidenceCols, gNc - leadCols);
            return;
        }
        markRotatedLabelColumn(t);
    }

    /**
     * Marks the first column holding a rotated label taller than its row: the label's cell
     * becomes a vertical merge with bottom-to-top text, absorbing the following rows that
     * the label covers or that are empty.
     */
    private static void markRotatedLabelColumn(Table t) {
        if (t.colEdges == null || t.rowEdges == null || t.rows() < 2) return;
        if (t.cellTextDirection != null) return; // already marked
        int nr = t.rows(), nc = t.cols();
        for (int j = 0; j < nc; j++) {
            PosRun rep = null;
            int firstRow = -1;
            // The loop finds the first row with a rotated run more than 1.2 times as long as that
            // row is high. Bounds guard short cells lists.
            for (int i = 0; i < nr && rep == null && i < t.cells.size() && j < t.cells.get(i).size(); i++)
                for (var r : t.cells.get(i).get(j))
                    if (r.rotated && r.text != null && !r.text.isBlank()
                            && r.width > 1.2 * (t.rowEdges[Math.min(i + 1, nr)] - t.rowEdges[i])) {
                        rep = r;
                        firstRow = i;
                        break;
                    }
            if (rep == null) continue;
            double repY0 = Math.abs(rep.rotDeg - 90) < 45 ? rep.y : rep.y - rep.width;
            double repY1 = Math.abs(rep.rotDeg - 90) < 45 ? rep.y + rep.width : rep.y;
            if (t.vMerge == null) t.vMerge = new int[nr][nc];
            t.cellTextDirection = new String[nr][nc];
            t.vMerge[firstRow][j] = 1;
            t.cellTextDirection[firstRow][j] = "btLr";
            for (int i = firstRow + 1; i < nr; i++) {
                double my0 = t.rowEdges[i], my1 = t.rowEdges[i + 1];
                // A following row joins when the label covers over 40% of its height, or when it
                // is empty. The first other row stops the merge.
                boolean engulfed = Math.min(repY1, my1) - Math.max(repY0, my0) > 0.4 * (my1 - my0);
                boolean empty = t.cells.get(i).get(j).isEmpty();
                if (!engulfed && !empty) break;
                t.vMerge[i][j] = 2;
                // Covered rows' runs move into the label cell, so nothing is lost.
                t.cells.get(firstRow).get(j).addAll(t.cells.get(i).get(j));
                t.cells.get(i).get(j).clear();
            }
            // Only the first qualifying column is marked.
            break;
        }
    }

    /** True for rules synthesized as column dividers. */
    static boolean isSyntheticColumnRule(double[] r) {
        return r.length > 6 && r[6] == SYNTHETIC_COLUMN_RULE;
    }

    /**
     * Finds "ladders": at least three horizontal levels that are each built from abutting
     * short segments with identical joints. Where no vertical rule is drawn in that band,
     * the joints are added as synthetic column rules together with the ladder's segments.
     */
    static List<double[]> withJointLadderColumns(
            List<double[]> rules, List<double[]> raw, List<PosRun> runs
    ) {
        var hs = new ArrayList<double[]>();
        for (var r : raw) {
            double w = r[2] - r[0], h = r[3] - r[1];
            // Only thin horizontal pieces (height ≤ 1.5 pt, width ≥ 3 pt) can be ladder segments.
            // Nine are needed, i.e. three levels of four or more joints.
            if (h > 1.5 || w < 3) continue;
            hs.add(r);
        }
        if (hs.size() < 9) return rules;
        // Sorted by centre y so that levels can be collected in one pass below.
        hs.sort((a, b) -> Double.compare((a[1] + a[3]) / 2, (b[1] + b[3]) / 2));
        // Chains per level: {y, joint x0, joint x1, ...}
        var chains = new ArrayList<double[]>();
        for (int i = 0; i < hs.size(); ) {
            int e = i;
            double y0 = (hs.get(i)[1] + hs.get(i)[3]) / 2;
            while (e + 1 < hs.size() && (hs.get(e + 1)[1] + hs.get(e + 1)[3]) / 2 - y0 <= 1.0) e++;
            var lev = new ArrayList<double[]>(hs.subList(i, e + 1));
            lev.sort((a, b) -> Double.compare(a[0], b[0]));
            // Abutting segments extend the chain; a gap closes it.
            var l = new ArrayList<Double>();
            double curLeft = lev.get(0)[0], curRight = lev.get(0)[2];
            l.add(curLeft);
            // The loop runs one past the end (sg null) so the last chain is flushed.
            for (int k = 1; k <= lev.size(); k++) {
                var sg = k < lev.size() ? lev.get(k) : null;
                // Duplicate segments (same ends within 0.5 pt) are skipped. Segments within 1.5 pt
                // of the previous right end extend the chain and record a joint.
                boolean same = sg != null && Math.abs(sg[0] - curLeft) <= 0.5
                        && Math.abs(sg[2] - curRight) <= 0.5;
                boolean contiguous = sg != null && Math.abs(sg[0] - curRight) <= 1.5;
                if (same) continue;
                if (contiguous) {
                    l.add(curRight);
                    curLeft = sg[0];
                    curRight = sg[2];
                    continue;
                }
                l.add(curRight);
                // A chain needs at least four x positions (left end, two joints, right end) to be
                // kept.
                if (l.size() >= 4) {
                    var c = new double[l.size() + 1];
                    c[0] = y0;
                    for (int q = 0; q < l.size(); q++) c[q + 1] = l.get(q);
                    chains.add(c);
                }
                if (sg != null) {
                    l = new ArrayList<>();
                    curLeft = sg[0];
                    curRight = sg[2];
                    l.add(curLeft);
                }
            }
            i = e + 1;
        }
        List<double[]> work = null;
        boolean[] used = new boolean[chains.size()];
        for (int a = 0; a < chains.size(); a++) {
            if (used[a]) continue;
            var grp = new ArrayList<double[]>();
            grp.add(chains.get(a));
            for (int b = a + 1; b < chains.size(); b++) {
                var last = grp.get(grp.size() - 1);
                var c = chains.get(b);
                // A level only joins a group when it has the same joint count and lies within 150
                // pt below the group's last level. The comparison is always against that last
                // level.
                if (used[b] || c.length != last.length || c[0] - last[0] > 150) continue;
                if (!sameLadder(c, last)) continue;
                grp.add(c);
                used[b] = true;
            }
            if (grp.size() < 3) continue;
            boolean narrowCell = false;
            for (int q = 2; q < grp.get(0).length; q++)
                narrowCell |= grp.get(0)[q] - grp.get(0)[q - 1] < 8;
            if (narrowCell) continue;
            // Only ladders with uneven level spacing are taken.
            boolean evenlySpaced;
            {
                double gmin = Double.MAX_VALUE, gmax = 0;
                for (int q = 1; q < grp.size(); q++) {
                    double g = grp.get(q)[0] - grp.get(q - 1)[0];
                    gmin = Math.min(gmin, g);
                    gmax = Math.max(gmax, g);
                }
                // Evenly spaced levels (largest gap below 1.45 × smallest) look like ruled lines
                // and are left alone. Gaps of 20, 22 and 25 are rejected; 20 and 40 are taken.
                evenlySpaced = gmax < 1.45 * gmin;
            }
            if (evenlySpaced) continue;
            double top = grp.get(0)[0], bot = grp.get(grp.size() - 1)[0];
            double x0 = grp.get(0)[1], x1 = grp.get(0)[grp.get(0).length - 1];
            boolean interleaved = false;
            // Another horizontal rule between the ladder levels that is not part of the ladder.
            for (var r : hs) {
                double cy = (r[1] + r[3]) / 2;
                // Only rules strictly between the first and last level (1 pt margin) count as
                // interleaving.
                if (cy <= top + 1 || cy >= bot - 1) continue;
                if (Math.min(r[2], x1) - Math.max(r[0], x0) < 3) continue;
                boolean member = false;
                for (var g : grp) member |= Math.abs(g[0] - cy) <= 1;
                interleaved |= !member;
            }
            if (interleaved || bandHoldsSeveralRecords(grp, x0, x1, runs)) continue;
            // A drawn vertical rule in the band makes the synthetic columns unnecessary.
            boolean drawnVertical = false;
            for (var r : raw) {
                double w = r[2] - r[0];
                double h = r[3] - r[1];
                if (h <= w || h <= 4 || r[2] < x0 - 2 || r[0] > x1 + 2
                        || r[3] < top - 2 || r[1] > bot + 2)
                    continue;
                drawnVertical = true;
                break;
            }
            if (drawnVertical) continue;
            if (work == null) work = new ArrayList<>(rules);
            var workSet = Collections.newSetFromMap(new IdentityHashMap<double[], Boolean>());
            workSet.addAll(work);
            for (var r : hs) {
                double cy = (r[1] + r[3]) / 2;
                // Ladder segments are added to the rule set once, identity-checked, because they
                // come from raw rules and may be missing from the filtered list.
                if (workSet.contains(r) || cy < top - 1.5 || cy > bot + 1.5
                        || r[0] < x0 - 1.5 || r[2] > x1 + 1.5)
                    continue;
                work.add(r);
            }
            for (int q = 1; q < grp.get(0).length; q++) {
                double x = grp.get(0)[q];
                // A synthetic rule is 0.5 pt wide and spans top to bottom. Slot 4 = −1 (no
                // colour), slot 5 = 0 (no stroke width), slot 6 = 1 (SYNTHETIC_COLUMN_RULE).
                work.add(new double[]{x - 0.25, top, x + 0.25, bot, -1, 0, 1});
            }
        }
        // Returns the input list itself when nothing was added.
        return work != null ? work : rules;
    }

    /**
     * True when some gap between two ladder levels holds at least two text lines that each
     * carry two or more figure runs, i.e. several records rather than one cell row.
     */
    private static boolean bandHoldsSeveralRecords(List<double[]> grp, double x0, double x1, List<PosRun> runs) {
        if (runs == null) return false;
        for (int q = 1; q < grp.size(); q++) {
            double top = grp.get(q - 1)[0], bot = grp.get(q)[0];
            var levels = new ArrayList<double[]>(); // {y, figure runs}
            for (var r : runs) {
                if (r.text == null || r.y <= top || r.y >= bot) continue;
                if (r.x + r.width / 2 < x0 || r.x + r.width / 2 > x1) continue;
                // Counts only runs that look like figures, such as 1,234.50 or (12), whose centre
                // lies in the band.
                if (!r.text.trim().matches("[-+($]*\\d[\\d.,' ]*[%)]?")) continue;
                boolean seen = false;
                // Figure runs within 2 pt of a level's first y join that level.
                for (var l : levels) if (Math.abs(l[0] - r.y) <= 2) { l[1]++; seen = true; break; }
                if (!seen) levels.add(new double[]{r.y, 1});
            }
            int records = 0;
            for (var l : levels) if (l[1] >= 2) records++;
            if (records >= 2) return true;
        }
        return false;
    }

    private static boolean sameLadder(double[] a, double[] b) {
        for (int q = 1; q < a.length; q++)
            if (Math.abs(a[q] - b[q]) > 1.5) return false;
        return true;
    }

    /**
     * Closes a grid whose bottom is left open: when at least three tall vertical rules end
     * at the same y, no horizontal rule lies at or below that end, and the last horizontal
     * rule above it is at least 20 pt higher, a closing rule is added at the common end.
     */
    private static List<double[]> closeOpenBottoms(List<double[]> rules) {
        var verts = new ArrayList<double[]>();
        for (var r : rules)
            if (r[3] - r[1] > r[2] - r[0] && r[3] - r[1] >= 20) verts.add(r);
        if (verts.size() < 3) return rules;
        List<double[]> work = null;
        var used = new boolean[verts.size()];
        for (int i = 0; i < verts.size(); i++) {
            if (used[i]) continue;
            var group = new ArrayList<double[]>();
            for (int j = i; j < verts.size(); j++) {
                // Rules are grouped by bottom end within 3 pt of the group's first rule. Each rule
                // joins at most one group.
                if (!used[j] && Math.abs(verts.get(j)[3] - verts.get(i)[3]) <= 3) {
                    used[j] = true;
                    group.add(verts.get(j));
                }
            }
            if (group.size() < 3) continue;
            double endY = 0, minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
            for (var v : group) {
                endY = Math.max(endY, v[3]);
                minX = Math.min(minX, v[0]);
                maxX = Math.max(maxX, v[2]);
            }
            boolean open = true;
            for (var r : rules) {
                // Any horizontal rule starting at or below the common end (3 pt slack) that
                // overlaps the group in x means the bottom is already closed.
                if (r[2] - r[0] >= r[3] - r[1] && r[1] >= endY - 3 && r[0] <= maxX && r[2] >= minX) {
                    open = false;
                    break;
                }
            }
            double lastEdge = -1;
            for (var r : rules) {
                // This finds the lowest horizontal rule clearly above the end. Without one
                // (lastEdge −1), nothing is closed.
                if (r[2] - r[0] >= r[3] - r[1] && r[1] < endY - 3 && r[0] <= maxX && r[2] >= minX)
                    lastEdge = Math.max(lastEdge, r[1]);
            }
            // A gap under 20 pt between the last rule and the end is too short to be a missing
            // row.
            if (!open || lastEdge < 0 || endY - lastEdge < 20) continue;
            if (work == null) work = new ArrayList<>(rules);
            // The closing rule has zero height and no colour slot.
            work.add(new double[]{minX, endY, maxX, endY});
        }
        return work != null ? work : rules;
    }

    /** Splits the page into rule components and detects one table per component. */
    static List<Table> detectAll(
            List<double[]> rules,
            List<PosRun> runs,
            List<double[]> fills
    ) {
        return detectAll(rules, runs, fills, List.of());
    }

    static List<Table> detectAll(
            List<double[]> rules,
            List<PosRun> runs,
            List<double[]> fills,
            List<PosImage> images
    ) {
        var out = new ArrayList<Table>();
        for (var comp : components(rules)) {
            if (isEntirelyInvisible(comp))
                continue;
            splitAndDetect(comp, runs, fills, out, 0);
        }
        out.sort((a, b) -> Double.compare(a.rowEdges[0], b.rowEdges[0]));
        growHeaderOnlyGrids(out, rules, runs, images);
        nestBoxesInTitledFrame(out);
        dropCoarseWrapperGrids(out);
        return out;
    }

    /**
     * A 2x1 frame with a filled, titled top cell and a body cell: tables lying strictly
     * inside the body, which holds no other text, are grouped into one table and nested
     * as the body's cell table.
     */
    private static void nestBoxesInTitledFrame(List<Table> out) {
        for (var frame : new ArrayList<>(out)) {
            // Candidates are iterated over a copy, and tables removed earlier are skipped by the
            // contains check.
            if (!out.contains(frame) || frame.rows() != 2 || frame.cols() != 1
                    || frame.cellTable != null || frame.cellFill == null
                    || frame.cellFill[0][0] < 0 || frame.cellFill[0][0] == 0xFFFFFF)
                continue;
            boolean title = false;
            for (var r : frame.cells.get(0).get(0))
                if (r != null && r.text != null && !r.text.isBlank()) title = true;
            if (!title)
                continue;
            // The title row must be a thin bar.
            if (frame.rowEdges[1] - frame.rowEdges[0] > 30)
                continue;
            double bx0 = frame.colEdges[0], bx1 = frame.colEdges[1];
            double by0 = frame.rowEdges[1], by1 = frame.rowEdges[2];
            var inner = new ArrayList<Table>();
            for (var t : out) {
                if (t == frame || t.cellTable != null) continue;
                double x0 = t.colEdges[0], x1 = t.colEdges[t.cols()];
                double y0 = t.rowEdges[0], y1 = t.rowEdges[t.rows()];
                // Inner tables must lie fully inside the body with a 2 pt margin.
                if (x0 >= bx0 + 2 && x1 <= bx1 - 2 && y0 >= by0 + 2 && y1 <= by1 - 2)
                    inner.add(t);
            }
            if (inner.isEmpty())
                continue;
            // The frame body must hold no text outside the inner tables.
            var body = new ArrayList<>(frame.cells.get(1).get(0));
            body.removeIf(r -> {
                if (r == null || r.text == null || r.text.isBlank()) return true;
                double cx = r.rotated ? r.x : r.x + r.width / 2, cy = r.y - 0.3 * r.fontSizePt;
                for (var t : inner)
                    if (cx >= t.colEdges[0] - 2 && cx <= t.colEdges[t.cols()] + 2
                            && cy >= t.rowEdges[0] - 2 && cy <= t.rowEdges[t.rows()] + 2)
                        return true;
                return false;
            });
            if (!body.isEmpty())
                continue;
            inner.sort((a, b) -> Double.compare(a.colEdges[0], b.colEdges[0]));
            // Several inner tables must combine into exactly one side-by-side group.
            var grouped = inner.size() == 1 ? inner : LayoutReconstructor.groupSideBySideTables(inner);
            if (grouped.size() != 1)
                continue;
            frame.cells.get(1).get(0).clear();
            frame.cellTable = new Table[2][1];
            frame.cellTable[1][0] = grouped.get(0);
            out.removeAll(inner);
        }
    }

    /**
     * Drops a coarse grid that wraps a finer detected grid: the fine grid must lie at least
     * 85% inside it and be finer (more cells, or clearly smaller area when the coarse grid
     * has at most four cells). A wrapper with little text outside the fine grid is dropped;
     * otherwise the overlapping runs are cleared from it, and it is dropped if its body rows
     * end up empty.
     */
    private static void dropCoarseWrapperGrids(List<Table> out) {
        out.removeIf(coarse -> {
            double cx0 = coarse.colEdges[0], cx1 = coarse.colEdges[coarse.cols()];
            double cy0 = coarse.rowEdges[0], cy1 = coarse.rowEdges[coarse.rows()];
            double coarseArea = Math.max(0, cx1 - cx0) * Math.max(0, cy1 - cy0);
            // A coarse grid of up to four cells may be beaten by area alone, even with fewer
            // cells.
            boolean coarseUndifferentiated = coarse.rows() * coarse.cols() <= 4;
            boolean anyCleared = false;
            for (var fine : out) {
                if (fine == coarse) continue;
                boolean finerGranularity = fine.rows() * fine.cols()
                        > coarse.rows() * coarse.cols();
                double fx0 = fine.colEdges[0], fx1 = fine.colEdges[fine.cols()];
                double fy0 = fine.rowEdges[0], fy1 = fine.rowEdges[fine.rows()];
                double fineArea = Math.max(0, fx1 - fx0) * Math.max(0, fy1 - fy0);
                if (fineArea <= 0)
                    continue;
                // For a coarse grid of few cells, a clearly smaller area also counts as finer.
                boolean smallerArea = coarseUndifferentiated && fineArea <= coarseArea * 0.95;
                if (!finerGranularity && !smallerArea)
                    continue;
                double ix = Math.min(cx1, fx1) - Math.max(cx0, fx0);
                double iy = Math.min(cy1, fy1) - Math.max(cy0, fy0);
                double inter = Math.max(0, ix) * Math.max(0, iy);
                // At least 85% of the fine grid must lie inside the coarse grid.
                if (inter / fineArea < 0.85)
                    continue;
                if (!hasSubstantialTextOutside(coarse, fx0, fy0, fx1, fy1))
                    return true;
                clearOverlappingCells(coarse, fx0, fy0, fx1, fy1);
                anyCleared = true;
            }
            // A coarse grid with substantial own text survives only if a non-header row still has
            // text after clearing. Row 0 is ignored.
            return anyCleared && coarse.rows() >= 2 && bodyRowsAllEmpty(coarse);
        });
    }

    private static boolean bodyRowsAllEmpty(Table t) {
        // Starting at row 1 treats row 0 as a header.
        for (int i = 1; i < t.cells.size(); i++)
            for (var cell : t.cells.get(i))
                for (var r : cell)
                    if (r != null && r.text != null && !r.text.isBlank()) return false;
        return true;
    }

    private static void clearOverlappingCells(Table coarse, double fx0, double fy0,
                                              double fx1, double fy1) {
        for (var row : coarse.cells)
            for (var cell : row)
                cell.removeIf(r -> {
                    if (r == null || r.text == null) return false;
                    double cx = r.rotated ? r.x : r.x + r.width / 2, cy = r.y - 0.3 * r.fontSizePt;
                    return cx >= fx0 - 2 && cx <= fx1 + 2 && cy >= fy0 - 2 && cy <= fy1 + 2;
                });
    }

    private static boolean hasSubstantialTextOutside(Table coarse, double fx0, double fy0,
                                                     double fx1, double fy1) {
        int chars = 0;
        for (var row : coarse.cells)
            for (var cell : row)
                for (var r : cell) {
                    if (r == null || r.text == null || r.text.isBlank()) continue;
                    double cx = r.rotated ? r.x : r.x + r.width / 2, cy = r.y - 0.3 * r.fontSizePt;
                    if (cx >= fx0 - 2 && cx <= fx1 + 2 && cy >= fy0 - 2 && cy <= fy1 + 2) continue;
                    chars += r.text.trim().length();
                    // Stops counting at the first time the total exceeds 15 characters.
                    if (chars > 15) return true;
                }
        return false;
    }

    /**
     * True for a one-column table covering at least half of the runs in which some cell
     * holds more than two text baselines.
     */
    static boolean singleColumnMegaCell(Table t) {
        // Needs one column and at least half of the page's runs.
        if (t.cols() != 1 || t.coverageFrac < 0.5)
            return false;
        for (var row : t.cells)
            for (var cell : row)
                if (cellBaselineCount(cell) > 2)
                    return true;
        return false;
    }

    /** Number of distinct text baselines within a cell. */
    private static int cellBaselineCount(List<PosRun> cell) {
        var ys = new ArrayList<Double>();
        for (var r : cell) {
            if (r == null || r.text == null || r.text.trim().isEmpty()) continue;
            boolean seen = false;
            // Baselines within max(2 pt, half the font size) of a kept one count as the same line.
            for (double y : ys) if (Math.abs(y - r.y) <= Math.max(2, r.fontSizePt * 0.5)) { seen = true; break; }
            if (!seen) ys.add(r.y);
        }
        return ys.size();
    }

    /**
     * A fully ruled one-row grid with at least three columns is treated as a header;
     * the text rows below it that line up with its columns are grown into the table.
     */
    private static void growHeaderOnlyGrids(
            List<Table> out,
            List<double[]> rules,
            List<PosRun> runs,
            List<PosImage> images
    ) {
        for (int i = 0; i < out.size(); i++) {
            var t = out.get(i);
            // Only one-row grids with three or more columns and at least 95% of cell sides drawn
            // count as header grids.
            if (t.rows() != 1 || t.cols() < 3 || drawnFrac(t) < 0.95)
                continue;
            var grown = growHeader(t, rules, runs, out, images);
            if (grown != null)
                out.set(i, grown);
        }
    }

    /** Median font size of a table's non-blank runs, 0 when there are none. */
    private static double medianFontSize(Table hdr) {
        var fs = new ArrayList<Double>();
        for (var row : hdr.cells)
            for (var cell : row)
                for (var r : cell)
                    if (r.text != null && !r.text.isBlank())
                        fs.add(r.fontSizePt);
        if (fs.isEmpty()) return 0;
        Collections.sort(fs);
        // Upper median. With sizes {8, 10}, 10 is returned.
        return fs.get(fs.size() / 2);
    }

    private static boolean oversized(PosRun r, double bodyFs) {
        // A bodyFs of 0 (no text) disables the oversize test.
        return bodyFs > 0 && r.fontSizePt > 2 * bodyFs;
    }

    /** Share of cell borders actually drawn. */
    private static double drawnFrac(Table t) {
        if (t.bTop == null || t.bBottom == null || t.bLeft == null || t.bRight == null)
            return 0;
        int drawn = 0, sides = 0;
        for (int i = 0; i < t.rows(); i++)
            for (int j = 0; j < t.cols(); j++)
                for (boolean b : new boolean[]{t.bTop[i][j], t.bBottom[i][j],
                        t.bLeft[i][j], t.bRight[i][j]}) {
                    sides++;
                    if (b) drawn++;
                }
        return sides == 0 ? 0 : (double) drawn / sides;
    }

    /**
     * Builds the header table extended by the data rows below it. Returns null when fewer
     * than two data rows are found, the row edges are not increasing, or an image overlaps
     * the grown band.
     */
    private static Table growHeader(
            Table hdr,
            List<double[]> rules,
            List<PosRun> runs,
            List<Table> out,
            List<PosImage> images
    ) {
        double top = hdr.rowEdges[1];
        double x0 = hdr.colEdges[0];
        double x1 = hdr.colEdges[hdr.cols()];
        double w = x1 - x0;
        // The band ends at the first horizontal rule level below the header that spans at
        // least 90% of the table width; such an edge closes the grown table.
        double limit = Double.MAX_VALUE;
        boolean closed = false;
        var byY = new TreeMap<Double, List<double[]>>();
        for (var r : rules) {
            // Horizontal rules up to 2.5 pt thick are grouped by top y. A rule joins the group
            // whose key is the closest lower one, within TOL.
            if (r[3] - r[1] > 2.5) continue; // not a thin horizontal rule
            if (r[1] <= top + 2) continue; // the header's own edge or above
            var e = byY.floorEntry(r[1]);
            if (e != null && r[1] - e.getKey() <= TOL) e.getValue().add(r);
            else byY.computeIfAbsent(r[1], k -> new ArrayList<>()).add(r);
        }
        for (var e : byY.entrySet()) {
            var segs = new ArrayList<>(e.getValue());
            segs.sort((a, b) -> Double.compare(a[0], b[0]));
            double span = 0, cur = Double.NaN, end = Double.NaN;
            for (var sg : segs) {
                double a = Math.max(sg[0], x0), b = Math.min(sg[2], x1);
                if (b <= a) continue;
                // Overlapping or nearly touching (within 1 pt) segments are merged, so the span
                // counts covered width once.
                if (!Double.isNaN(cur) && a <= end + 1) {
                    end = Math.max(end, b);
                } else {
                    span += Double.isNaN(cur) ? 0 : end - cur;
                    cur = a;
                    end = b;
                }
            }
            if (!Double.isNaN(cur)) span += end - cur;
            // Each qualifying level is checked, and the lowest y wins. TreeMap order makes the
            // first one the lowest.
            if (span >= 0.9 * w && e.getKey() < limit) {
                limit = e.getKey();
                closed = true;
            }
        }
        // Another table starting below the header ends the band, which then stays open.
        for (var o : out)
            if (o != hdr && o.rowEdges[0] > top + 2 && o.rowEdges[0] < limit) {
                limit = o.rowEdges[0];
                closed = false;
            }
        double bodyFs = medianFontSize(hdr);
        var below = new ArrayList<PosRun>();
        for (var r : runs) {
            if (r.invisible || r.isHeaderFooter || r.text == null || r.text.isBlank()) continue;
            if (oversized(r, bodyFs)) continue;
            double cx = r.x + r.width / 2, cy = r.y - 0.3 * r.fontSizePt;
            if (cy <= top + 1 || cy >= limit - 1) continue;
            if (cx <= x0 - 3 || cx >= x1 + 3) continue;
            below.add(r);
        }
        // Fewer than four runs cannot fill two data rows.
        if (below.size() < 4) return null;
        below.sort((a, b) -> a.y != b.y ? Double.compare(a.y, b.y) : Double.compare(a.x, b.x));
        // Group the runs into text lines by baseline.
        var lines = new ArrayList<List<PosRun>>();
        for (var r : below) {
            var last = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            double tol = Math.max(2.0, 0.4 * r.fontSizePt);
            // A run joins the current line when within max(2 pt, 0.4 font sizes) of the line's
            // last run. Sorting by y then x keeps lines contiguous.
            if (last != null && Math.abs(r.y - last.get(last.size() - 1).y) <= tol)
                last.add(r);
            else
                lines.add(new ArrayList<>(List.of(r)));
        }
        // A data line must reach at least max(3, columns − 2) columns. Five columns need three.
        int need = Math.max(3, hdr.cols() - 2);
        var dataY = new ArrayList<Double>();
        double prevY = top, pitch = 0;
        for (var ln : lines) {
            var cols = new TreeSet<Integer>();
            boolean allInside = true;
            for (var r : ln) {
                int c = band(hdr.colEdges, r.x + r.width / 2);
                if (c < 0) {
                    allInside = false;
                    break;
                }
                cols.add(c);
            }
            double y = ln.get(0).y;
            // Stop at a line outside the columns or after a gap of more than three pitches.
            if (!allInside || pitch > 0 && y - prevY > 3 * pitch) break;
            // At most two runs per used column, so dense prose lines are not taken as data rows.
            boolean sparse = ln.size() <= 2 * cols.size();
            if (cols.size() >= need && sparse) {
                if (!dataY.isEmpty()) {
                    double gap = y - dataY.get(dataY.size() - 1);
                    pitch = pitch == 0 ? gap : Math.min(pitch, gap);
                }
                dataY.add(y);
            } else if (cols.size() != 1) {
                break;
            }
            prevY = y;
        }
        if (dataY.size() < 2) return null;
        int n = dataY.size();
        // Row edges halfway between data lines; the last row ends at the closing rule or
        // half a pitch below its line.
        var rowEdges = new double[n + 2];
        rowEdges[0] = hdr.rowEdges[0];
        rowEdges[1] = top;
        // Interior edges lie halfway between data lines. Lines at 120 and 134 give an edge at 127.
        for (int i = 1; i < n; i++) rowEdges[i + 1] = (dataY.get(i - 1) + dataY.get(i)) / 2;
        double lastPitch = dataY.get(n - 1) - dataY.get(n - 2);
        // An open band ends half of the last pitch below the last line. With the last lines at 134
        // and 148, that is 155.
        rowEdges[n + 1] = closed ? limit : dataY.get(n - 1) + lastPitch / 2;
        for (int i = 1; i < rowEdges.length; i++)
            if (rowEdges[i] <= rowEdges[i - 1]) return null;
        double gy0 = rowEdges[1], gy1 = rowEdges[rowEdges.length - 1];
        for (var im : images)
            if (im.y < gy1 && im.y + im.height > gy0 && im.x < x1 && im.x + im.width > x0)
                return null;
        return buildGrown(hdr, rowEdges, runs, closed, bodyFs);
    }

    /** Assembles a table from grown row edges, runs and header geometry. */
    private static Table buildGrown(Table hdr, double[] rowEdges,
                                    List<PosRun> runs, boolean closed, double bodyFs) {
        var t = new Table();
        // The tag identifies the detection path that created the table.
        t.creationTag = "TableDetector:507";
        t.colEdges = hdr.colEdges.clone();
        t.rowEdges = rowEdges;
        t.evidenceCols = hdr.evidenceCols;
        // Row 0 is the header; grownFromRow marks the first grown row.
        t.grownFromRow = 1;
        t.borderRgb = hdr.borderRgb;
        t.outerBorderPt = hdr.outerBorderPt;
        int rows = t.rows(), cols = t.cols();
        for (int i = 0; i < rows; i++) {
            var row = new ArrayList<List<PosRun>>();
            for (int j = 0; j < cols; j++) row.add(new ArrayList<>());
            t.cells.add(row);
        }
        // Borders: the header row keeps its own; the last row gets a bottom border when
        // the band is closed by a rule.
        t.bTop = new boolean[rows][cols];
        t.bBottom = new boolean[rows][cols];
        t.bLeft = new boolean[rows][cols];
        t.bRight = new boolean[rows][cols];
        t.cellFill = new int[rows][cols];
        for (int j = 0; j < cols; j++) {
            t.bTop[0][j] = hdr.bTop[0][j];
            t.bBottom[0][j] = hdr.bBottom[0][j];
            t.bLeft[0][j] = hdr.bLeft[0][j];
            t.bRight[0][j] = hdr.bRight[0][j];
            // Only the last row gets a bottom border, and only when a rule closed the band. Other
            // grown rows stay unruled.
            if (closed) t.bBottom[rows - 1][j] = true;
        }
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++)
                // Only the header row keeps its fill.
                t.cellFill[i][j] = i == 0 && hdr.cellFill != null ? hdr.cellFill[0][j] : -1;
        int inside = 0, total = 0;
        double x0 = t.colEdges[0], x1 = t.colEdges[cols];
        double y0 = rowEdges[0], y1 = rowEdges[rows];
        for (var r : runs) {
            if (r.invisible || r.isHeaderFooter || r.text == null || r.text.isEmpty()) continue;
            total++;
            if (oversized(r, bodyFs)) continue;
            double cx = r.x + r.width / 2, cy = r.y - 0.3 * r.fontSizePt;
            if (cx < x0 - 3 || cx > x1 + 3 || cy < y0 - 3 || cy > y1 + 3) continue;
            int c = band(t.colEdges, cx), rr = band(rowEdges, cy);
            if (c >= 0 && rr >= 0) {
                t.cells.get(rr).get(c).add(r);
                inside++;
            }
        }
        t.coverageFrac = total == 0 ? 0 : (double) inside / total;
        for (var row : t.cells)
            for (var cell : row)
                PosRun.sortReadingOrder(cell, 2);
        return t;
    }

    /**
     * Detects the table of a rule component. When a seam row edge is found, the rules are
     * split there and both halves are detected recursively (up to depth 4); the unsplit
     * table is kept only when neither half yields a table.
     */
    private static void splitAndDetect(List<double[]> rules, List<PosRun> runs,
                                       List<double[]> fills, List<Table> out, int depth) {
        // The nested layout is tried first. A found nesting is final and never split at a seam.
        var nested = detectNested(rules, runs, fills);
        var t = nested != null ? nested : detect(rules, runs, fills);
        if (t == null) return;
        // Recursion depth is capped at 4, so a component is split into at most 16 pieces.
        double seamY = nested == null && depth < 4 ? findSeamY(t, rules) : Double.NaN;
        if (System.getenv("CLAIMDBG") != null)
            System.err.printf("CLAIMDBG seam %dx%d depth=%d seamY=%.1f f0=%d bold0=%b%n",
                    t.rows(), t.cols(), depth, seamY, rowFill(t, 0), rowAllBold(t, 0));
        if (!Double.isNaN(seamY)) {
            var top = new ArrayList<double[]>();
            var bot = new ArrayList<double[]>();
            for (var r : rules) {
                if (r[2] - r[0] >= r[3] - r[1]) {
                    // Horizontal rules go whole to one side; a rule on the seam goes to both.
                    double mid = (r[1] + r[3]) / 2;
                    // A rule on the seam goes to both halves, so each half keeps a closing edge.
                    if (Math.abs(mid - seamY) <= TOL) {
                        top.add(r);
                        bot.add(r);
                    } else if (mid < seamY) top.add(r);
                    else bot.add(r);
                    continue;
                }
                // Vertical rules are clipped at the seam.
                if (Math.min(r[3], seamY) - r[1] >= 6) top.add(new double[]{r[0], r[1], r[2], Math.min(r[3], seamY)});
                if (r[3] - Math.max(r[1], seamY) >= 6)
                    bot.add(new double[]{r[0], Math.max(r[1], seamY), r[2], r[3]});
            }
            int before = out.size();
            splitAndDetect(top, runs, fills, out, depth + 1);
            splitAndDetect(bot, runs, fills, out, depth + 1);
            // The whole table is kept only when neither half produced a table. Otherwise the
            // halves, even one alone, replace it.
            if (out.size() > before) return;
        }
        out.add(t);
    }

    /**
     * Detects a table nested in a cell of an outer table. Horizontal rules are grouped by
     * their x extent; the widest group forms the outer table and must contain all others.
     * Each vertical rule is assigned to the group whose y range it matches best. Returns
     * the outer table with the inner one as cell table, or null.
     */
    private static Table detectNested(List<double[]> rules, List<PosRun> runs, List<double[]> fills) {
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
        for (var r : rules) {
            x0 = Math.min(x0, r[0]);
            y0 = Math.min(y0, r[1]);
            x1 = Math.max(x1, r[2]);
            y1 = Math.max(y1, r[3]);
        }
        if (x1 - x0 < 40 || y1 - y0 < 12) return null;
        var hExt = new ArrayList<double[]>(); // {x0, x1}
        var levelH = new ArrayList<List<double[]>>();
        for (var r : rules) {
            // Horizontal groups are keyed by both ends within 8 pt. The first matching group wins,
            // and it is matched against its first rule's ends.
            if (r[2] - r[0] < r[3] - r[1]) continue; // vertical
            int k = -1;
            for (int e = 0; e < hExt.size(); e++)
                if (Math.abs(hExt.get(e)[0] - r[0]) <= 8 && Math.abs(hExt.get(e)[1] - r[2]) <= 8) {
                    k = e;
                    break;
                }
            if (k < 0) {
                hExt.add(new double[]{r[0], r[2]});
                levelH.add(new ArrayList<>());
                k = hExt.size() - 1;
            }
            levelH.get(k).add(r);
        }
        if (hExt.size() < 2) return null;
        var order = new Integer[hExt.size()];
        for (int k = 0; k < order.length; k++) order[k] = k;
        Arrays.sort(order, (a, b) -> Double.compare(
                hExt.get(b)[1] - hExt.get(b)[0], hExt.get(a)[1] - hExt.get(a)[0]));
        double[] outer = hExt.get(order[0]);
        // All other groups must lie within the widest one and not share only its left end.
        for (int k = 1; k < order.length; k++) {
            var e = hExt.get(order[k]);
            if (e[0] < outer[0] - 2 || e[1] > outer[1] + 2) return null;
            // A group that shares the outer left end but stops more than 20 pt short is a shorter
            // row of the same table, not a nested table.
            if (Math.abs(e[0] - outer[0]) <= 2 && outer[1] - e[1] > 20) return null;
        }
        var levelY = new double[hExt.size()][];
        for (int k = 0; k < hExt.size(); k++) {
            double top = Double.MAX_VALUE, bot = -Double.MAX_VALUE;
            for (var r : levelH.get(k)) {
                double y = (r[1] + r[3]) / 2;
                top = Math.min(top, y);
                bot = Math.max(bot, y);
            }
            levelY[k] = new double[]{top, bot};
        }
        var qualified = new ArrayList<>(levelH.get(order[0]));
        var interior = new ArrayList<double[]>();
        for (int k = 1; k < order.length; k++) interior.addAll(levelH.get(order[k]));
        for (var r : rules) {
            if (r[2] - r[0] >= r[3] - r[1]) continue;
            double vx = (r[0] + r[2]) / 2;
            int best = -1;
            double bestScore = Double.MAX_VALUE;
            for (int k = 0; k < hExt.size(); k++) {
                // Only groups with at least two horizontal rules and covering vx within 3 pt are
                // candidates.
                if (vx < hExt.get(k)[0] - 3 || vx > hExt.get(k)[1] + 3 || levelH.get(k).size() < 2) continue;
                double score = Math.abs(r[1] - levelY[k][0]) + Math.abs(r[3] - levelY[k][1]);
                // On a tie the narrower group wins.
                if (score < bestScore - 0.05
                        || score < bestScore + 0.05 && best >= 0
                        && hExt.get(k)[1] - hExt.get(k)[0] < hExt.get(best)[1] - hExt.get(best)[0])
                {
                    bestScore = score;
                    best = k;
                }
            }
            if (best < 0) return null;
            (best == order[0] ? qualified : interior).add(r);
        }
        // Both the outer and the inner table need at least four rules.
        if (qualified.size() < 4 || interior.size() < 4) return null;
        var outerTable = detect(qualified, runs, fills);
        // Nesting may recurse into the inner rule set before falling back to a flat detect.
        var inner = detectNested(interior, runs, fills);
        if (inner == null) inner = detect(interior, runs, fills);
        if (outerTable == null || inner == null) return null;
        // The inner table must lie within one cell of the outer table.
        double ix0 = inner.colEdges[0], ix1 = inner.colEdges[inner.cols()];
        double iy0 = inner.rowEdges[0], iy1 = inner.rowEdges[inner.rows()];
        int cr = -1, cc = -1;
        // The `cr < 0` test stops the outer loop after the inner break, so the first fitting cell
        // in row-major order hosts the table.
        for (int r = 0; r < outerTable.rows() && cr < 0; r++)
            for (int c = 0; c < outerTable.cols(); c++)
                if (ix0 >= outerTable.colEdges[c] - 2 && ix1 <= outerTable.colEdges[c + 1] + 2
                        && iy0 >= outerTable.rowEdges[r] - 2 && iy1 <= outerTable.rowEdges[r + 1] + 2)
                {
                    cr = r;
                    cc = c;
                    break;
                }
        if (cr < 0) return null;
        // Runs owned by the inner table are removed from the outer cells.
        Set<PosRun> innerRuns = new HashSet<>();
        collectRuns(inner, innerRuns);
        for (var row : outerTable.cells)
            for (var c : row) c.removeAll(innerRuns);
        outerTable.cellTable = new Table[outerTable.rows()][outerTable.cols()];
        double iy0b = outerTable.rowEdges[cr] - 2, iy1b = outerTable.rowEdges[cr + 1] + 2;
        var hostBand = new ArrayList<PosRun>();
        for (var r : outerTable.cells.get(cr).get(cc))
            if (r.y >= iy0b && r.y <= iy1b) hostBand.add(r);
        var refined = refineDegenerateInner(inner, hostBand);
        // Host runs move into the refined table only when refinement actually rebuilt it.
        if (refined != inner && !hostBand.isEmpty()) {
            outerTable.cells.get(cr).get(cc).removeAll(hostBand);
        }
        outerTable.cellTable[cr][cc] = refined;
        return outerTable;
    }

    /**
     * Rebuilds a tiny inner table (at most 2 columns, 3 rows) from its runs plus the host
     * cell's runs as a borderless label/value table: one row per baseline, columns at the
     * dominant label x, an optional title column left of it, and the values to the right.
     * Returns {@code inner} unchanged when the runs do not fit that shape.
     */
    private static Table refineDegenerateInner(Table inner, List<PosRun> hostBand) {
        // Only inner tables of at most 2 columns and 3 rows are reshaped.
        if (inner.cols() > 2 || inner.rows() > 3) return inner;
        var all = new ArrayList<PosRun>();
        for (var row : inner.cells)
            for (var c : row) all.addAll(c);
        all.addAll(hostBand);
        boolean dbg = System.getenv("RFDBG") != null;
        if (all.size() < 6) {
            if (dbg) System.err.println("RFDBG bail size=" + all.size());
            return inner;
        }
        // Baselines and run start columns {sum x, count, min x}.
        var baselines = new ArrayList<double[]>();
        var xcols = new ArrayList<double[]>();
        double maxFs = 1.0;
        for (var r : all) {
            maxFs = Math.max(maxFs, r.fontSizePt);
            boolean found = false;
            // Baselines within 2.5 pt merge. The first y seen is kept unsorted until later.
            for (var b : baselines) if (Math.abs(b[0] - r.y) <= 2.5) {
                found = true;
                break;
            }
            if (!found) baselines.add(new double[]{r.y});
            found = false;
            // Start columns are keyed by their running mean x within 8 pt, and also track the
            // minimum x.
            for (var c : xcols) if (Math.abs(c[0] / c[1] - r.x) <= 8) {
                c[0] += r.x;
                c[1]++;
                c[2] = Math.min(c[2], r.x);
                found = true;
                break;
            }
            if (!found) xcols.add(new double[]{r.x, 1, r.x});
        }
        xcols.removeIf(c -> c[1] < 2); // single starts are no column
        if (dbg) System.err.println("RFDBG base=" + baselines.size() + " xcols=" + xcols.size() + " runs=" + all.size());
        if (baselines.size() < 3 || baselines.size() > 12 || xcols.isEmpty()) return inner;
        double[] handle = xcols.get(0);
        for (var c : xcols) if (c[1] > handle[1]) handle = c;
        // The most populated start column defines the label x. Its leftmost member is used.
        double labelX = handle[2];
        // The label column ends at the right end of its runs; values start right of it.
        double labelRight = labelX, minValX = Double.MAX_VALUE;
        int titleRuns = 0;
        for (var r : all) {
            if (Math.abs(r.x - labelX) <= 10) {
                labelRight = Math.max(labelRight, r.right());
                continue;
            }
            if (r.x < labelX - 10) titleRuns++;
        }
        for (var r : all)
            if (r.x > labelRight - 2 && Math.abs(r.x - labelX) > 10)
                minValX = Math.min(minValX, r.x);
        // More than three runs left of the labels, or no value right of them, means the runs do
        // not fit a label/value shape.
        if (titleRuns > 3 || minValX == Double.MAX_VALUE) return inner;
        var colBounds = new ArrayList<Double>();
        colBounds.add(inner.colEdges[0]);
        if (titleRuns > 0) colBounds.add(labelX - 6);
        colBounds.add(Math.min(labelRight + 1, minValX - 1));
        colBounds.add(inner.colEdges[inner.colEdges.length - 1]);
        for (int k = 1; k < colBounds.size(); ) {
            // Bounds within 4 pt of the previous one are removed. When the last bound collides,
            // its predecessor is removed so the outer right edge survives.
            if (colBounds.get(k) <= colBounds.get(k - 1) + 4) colBounds.remove(k == colBounds.size() - 1 ? k - 1 : k);
            else k++;
        }
        if (colBounds.size() < 3) return inner;
        baselines.sort((p, q) -> Double.compare(p[0], q[0]));
        int nr = baselines.size(), nc = colBounds.size() - 1;
        var t = new Table();
        t.creationTag = "TableDetector:892";
        t.borderless = true;
        t.rowEdges = new double[nr + 1];
        t.rowEdges[0] = Math.min(inner.rowEdges[0], baselines.get(0)[0] - 0.9 * maxFs);
        for (int i = 1; i < nr; i++)
            t.rowEdges[i] = (baselines.get(i - 1)[0] + baselines.get(i)[0] - 0.9 * maxFs) / 2 + 0.2 * maxFs;
        t.rowEdges[nr] = Math.max(inner.rowEdges[inner.rowEdges.length - 1], baselines.get(nr - 1)[0] + 0.4 * maxFs);
        t.colEdges = new double[nc + 1];
        for (int j = 0; j <= nc; j++) t.colEdges[j] = colBounds.get(j);
        t.bTop = new boolean[nr][nc];
        t.bLeft = new boolean[nr][nc];
        t.bRight = new boolean[nr][nc];
        t.bBottom = new boolean[nr][nc];
        for (int i = 0; i < nr; i++) {
            var row = new ArrayList<List<PosRun>>();
            for (int j = 0; j < nc; j++) row.add(new ArrayList<>());
            t.cells.add(row);
        }
        for (var r : all) {
            int ri = 0, ci = 0;
            // A run keeps row 0 when no baseline matches. This cannot happen, since every run
            // created or matched a baseline.
            for (int i = 0; i < nr; i++) if (Math.abs(baselines.get(i)[0] - r.y) <= 2.5) {
                ri = i;
                break;
            }
            for (int j = nc - 1; j >= 0; j--) if (r.x >= t.colEdges[j] - 2) {
                ci = j;
                break;
            }
            t.cells.get(ri).get(ci).add(r);
        }
        // Every row needs a value.
        for (var row : t.cells) if (row.get(nc - 1).isEmpty()) return inner;
        t.coverageFrac = inner.coverageFrac;
        return t;
    }

    private static void collectRuns(Table t, Set<PosRun> out) {
        for (var row : t.cells)
            for (var c : row) out.addAll(c);
        if (t.cellTable != null)
            for (var row : t.cellTable)
                for (var n : row)
                    if (n != null) collectRuns(n, out);
    }

    /** True when every rule of the component carries a near-white colour. */
    private static boolean isEntirelyInvisible(List<double[]> comp) {
        for (var r : comp) {
            // A rule without a colour slot makes the component visible. An empty component returns
            // true, but components never yields one.
            if (r.length <= 4) return false;
            int rgb = (int) r[4];
            // A negative value in slot 4 means no colour; it counts as visible. Each channel must
            // be at least 250 for a rule to count as invisible.
            if (rgb < 0 || !((rgb >> 16 & 0xff) >= 250 && (rgb >> 8 & 0xff) >= 250 && (rgb & 0xff) >= 250))
                return false;
        }
        return true;
    }

    private static List<List<double[]>> components(List<double[]> rules) {
        // Quadratic in the number of rules: every popped rule scans all unassigned rules.
        int n = rules.size();
        var comp = new int[n];
        Arrays.fill(comp, -1);
        int nComp = 0;
        for (int i = 0; i < n; i++) {
            if (comp[i] != -1) continue;
            var stack = new ArrayDeque<Integer>();
            stack.push(i);
            comp[i] = nComp;
            while (!stack.isEmpty()) {
                double[] a = rules.get(stack.pop());
                for (int j = 0; j < n; j++) {
                    if (comp[j] != -1) continue;
                    double[] b = rules.get(j);
                    // Two rules touch when their boxes, each grown by TOL, overlap. Connectivity
                    // is transitive through the stack, so a chain of touching rules forms one
                    // component even when its ends are far apart.
                    boolean touch = a[0] - TOL <= b[2] && b[0] - TOL <= a[2]
                            && a[1] - TOL <= b[3] && b[1] - TOL <= a[3];
                    if (touch) {
                        comp[j] = nComp;
                        stack.push(j);
                    }
                }
            }
            nComp++;
        }
        var out = new ArrayList<List<double[]>>();
        for (int c = 0; c < nComp; c++) out.add(new ArrayList<>());
        // Components keep the input order of their rules. Every rule gets a component because the
        // outer loop seeds one at each unassigned index.
        for (int i = 0; i < n; i++) out.get(comp[i]).add(rules.get(i));
        return out;
    }

    /**
     * The y of a row edge at which the table should be split into two tables, or NaN.
     * A seam is an edge where
     * <ol>
     * <li>the interior vertical rules above and below are disjoint and either differ in
     *     number or continue into the next row on one side, or</li>
     * <li>the horizontal rules above and below each have consistent ends but differ from
     *     each other by more than 8 pt, or</li>
     * <li>a later row repeats the filled, bold header style of the first row.</li>
     * </ol>
     */
    private static double findSeamY(Table t, List<double[]> rules) {
        int nr = t.rows(), nc = t.cols();
        // Tables with fewer than four rows are never split.
        if (nr < 4) return Double.NaN;
        var hs = new ArrayList<double[]>(); // {y, x0, x1}
        var vs = new ArrayList<double[]>(); // {xc, y0, y1}
        for (var r : rules) {
            if (r[2] - r[0] >= r[3] - r[1]) hs.add(new double[]{(r[1] + r[3]) / 2, r[0], r[2]});
            else vs.add(new double[]{(r[0] + r[2]) / 2, r[1], r[3]});
        }
        // Candidate edges are the interior row edges from the top down; the first qualifying one
        // wins.
        for (int k = 1; k <= nr - 1; k++) {
            double y = t.rowEdges[k];
            var above = new HashSet<Integer>();
            var below = new HashSet<Integer>();
            double midAbove = (t.rowEdges[k - 1] + t.rowEdges[k]) / 2;
            double midBel = (t.rowEdges[k] + t.rowEdges[k + 1]) / 2;
            for (int c = 1; c < nc; c++) {
                if (vLineAt(vs, t.colEdges[c], midAbove)) above.add(c);
                if (vLineAt(vs, t.colEdges[c], midBel)) below.add(c);
            }
            // The test needs vertical rules on both sides of the edge with no column edge in
            // common.
            if (!above.isEmpty() && !below.isEmpty() && Collections.disjoint(above, below)) {
                boolean cardDiffers = above.size() != below.size();
                boolean lowerStable = false;
                // lowerStable and upperStable look one more row away to confirm that the new
                // pattern persists.
                if (k + 1 <= nr - 1) {
                    double mid2 = (t.rowEdges[k + 1] + t.rowEdges[k + 2]) / 2;
                    for (int c : below) if (vLineAt(vs, t.colEdges[c], mid2)) {
                        lowerStable = true;
                        break;
                    }
                }
                boolean upperStable = false;
                if (k - 2 >= 0) {
                    double mid2 = (t.rowEdges[k - 2] + t.rowEdges[k - 1]) / 2;
                    for (int c : above) if (vLineAt(vs, t.colEdges[c], mid2)) {
                        upperStable = true;
                        break;
                    }
                }
                if (cardDiffers || lowerStable || upperStable) return y;
            }
            // Horizontal extents above and below the edge.
            double aMin = Double.MAX_VALUE, aMax = -Double.MAX_VALUE, bMin = Double.MAX_VALUE, bMax = -Double.MAX_VALUE;
            double aMinHi = -Double.MAX_VALUE, aMaxLo = Double.MAX_VALUE, bMinHi = -Double.MAX_VALUE, bMaxLo = Double.MAX_VALUE;
            for (var h : hs) {
                // Horizontal rules within TOL of the edge belong to neither side.
                if (h[0] < y - TOL) {
                    aMin = Math.min(aMin, h[1]);
                    aMinHi = Math.max(aMinHi, h[1]);
                    aMax = Math.max(aMax, h[2]);
                    aMaxLo = Math.min(aMaxLo, h[2]);
                } else if (h[0] > y + TOL) {
                    bMin = Math.min(bMin, h[1]);
                    bMinHi = Math.max(bMinHi, h[1]);
                    bMax = Math.max(bMax, h[2]);
                    bMaxLo = Math.min(bMaxLo, h[2]);
                }
            }
            // Each side's rules must start within 8 pt of one another and end within 8 pt of one
            // another.
            boolean classA = aMinHi - aMin <= 8 && aMax - aMaxLo <= 8;
            boolean classB = bMinHi - bMin <= 8 && bMax - bMaxLo <= 8;
            if (classA && classB && aMax > aMin && bMax > bMin
                    && (Math.abs(aMin - bMin) > 8 || Math.abs(aMax - bMax) > 8))
                return y;
        }
        // Repeated header rows: same fill as row 0 and bold text.
        int f0 = rowFill(t, 0);
        if (f0 == -1 || !rowAllBold(t, 0)) return Double.NaN;
        int headerish = 0;
        for (int r = 0; r < nr; r++)
            if (rowFill(t, r) == f0 && rowAllBold(t, r)) headerish++;
        // Header-styled rows must number from two up to a third of the rows (at least two).
        if (headerish < 2 || headerish > Math.max(2, nr / 3)) return Double.NaN;
        // The split is at the first header-styled row (from row 2) that follows a non-header row.
        // The last row is excluded.
        for (int r = 2; r <= nr - 2; r++) {
            boolean hdr = rowFill(t, r) == f0 && rowAllBold(t, r);
            boolean prevHdr = rowFill(t, r - 1) == f0 && rowAllBold(t, r - 1);
            if (hdr && !prevHdr) return t.rowEdges[r];
        }
        return Double.NaN;
    }

    /** The common fill of a row when at least two cells are filled and all fills agree, else -1. */
    private static int rowFill(Table t, int r) {
        if (t.cellFill == null) return -1;
        int fill = -1, n = 0;
        for (int c = 0; c < t.cols(); c++) {
            int f = t.cellFill[r][c];
            if (f == -1) continue;
            if (fill == -1) fill = f;
            else if (f != fill) return -1;
            n++;
        }
        // At least two filled cells are needed. Unfilled cells are ignored, but any mismatch gives
        // −1.
        return n >= 2 ? fill : -1;
    }

    /** True when at least 60% of the row's characters are bold. */
    private static boolean rowAllBold(Table t, int r) {
        int bold = 0, total = 0;
        for (var cell : t.cells.get(r))
            for (var run : cell) {
                if (run.text == null || run.text.isBlank()) continue;
                int len = run.text.trim().length();
                total += len;
                if (run.bold) bold += len;
            }
        // Characters are counted on trimmed text. A row without text is never bold.
        return total > 0 && bold >= 0.6 * total;
    }

    /**
     * True when the candidate column edges cut no more runs than the base edges, every
     * candidate column receives text, and cell occupancy stays at least 90% of the base.
     */
    private static boolean betterColumns(
            double[] cand,
            double[] base,
            double[] rowEdges,
            List<PosRun> runs
    ) {
        double[] c = measureColumns(cand, rowEdges, runs);
        double[] b = measureColumns(base, rowEdges, runs);
        // The candidate may cut no more runs than the base, must put text in every column, and
        // must keep 90% of the base's cell fill ratio.
        return c[2] <= b[2] && c[1] >= cand.length - 1 && c[0] >= 0.9 * b[0];
    }

    /** {fill ratio (0-1), columns hit by text, text runs cut by a column}. */
    private static double[] measureColumns(double[] edges, double[] rowEdges, List<PosRun> runs) {
        int cols = edges.length - 1, rows = rowEdges.length - 1;
        // Degenerate edges report the maximum cut count, so betterColumns rejects them.
        if (cols < 1 || rows < 1) return new double[]{0, 0, Double.MAX_VALUE};
        boolean[][] cell = new boolean[rows][cols];
        boolean[] colUsed = new boolean[cols];
        int cut = 0;
        for (var r : runs) {
            if (r.text == null || r.text.isBlank()) continue;
            double a = r.x, b = r.right(), mid = (a + b) / 2, y = r.y;
            if (y < rowEdges[0] || y > rowEdges[rows] || b <= edges[0] || a >= edges[cols]) continue;
            for (int i = 1; i < cols; i++)
                if (a < edges[i] - 1 && b > edges[i] + 1) {
                    cut++;
                    break;
                }
            for (int i = 0; i < cols; i++)
                if (mid >= edges[i] && mid < edges[i + 1]) {
                    colUsed[i] = true;
                    for (int j = 0; j < rows; j++)
                        if (y >= rowEdges[j] && y <= rowEdges[j + 1]) cell[j][i] = true;
                    break;
                }
        }
        int occ = 0, used = 0;
        for (boolean[] row : cell) for (boolean x : row) if (x) occ++;
        for (boolean u : colUsed) if (u) used++;
        return new double[]{(double) occ / (rows * cols), used, cut};
    }

    /**
     * Adds interior column edges at horizontal segment ends: an x where segment ends meet
     * on at least two different row levels and which is not within 8 pt of a known edge.
     * Returns {@code colEdges} itself when nothing is added.
     */
    private static double[] unionSegmentColumns(
            double[] colEdges,
            List<double[]> rules,
            double[] rowEdges,
            double vMinY,
            double vMaxY
    ) {
        if (colEdges.length < 2 || rowEdges.length < 3) return colEdges;
        double x0 = colEdges[0], x1 = colEdges[colEdges.length - 1];
        var hits = new TreeMap<Double, Set<Integer>>();
        for (var r : rules) {
            double w = r[2] - r[0], h = r[3] - r[1];
            if (w < h || w < 6) continue;
            double y = (r[1] + r[3]) / 2;
            if (y < vMinY - 12 || y > vMaxY + 12) continue;
            // Row levels are keyed in 4 pt bands of y, so ends must meet on two distinct bands.
            int band = (int) Math.round(y / 4);
            for (double x : new double[]{r[0], r[2]}) {
                // Ends within 8 pt of the outer edges are ignored.
                if (x <= x0 + 8 || x >= x1 - 8) continue;
                Double near = null;
                for (Double k : hits.keySet())
                    if (Math.abs(k - x) <= 3) {
                        near = k;
                        break;
                    }
                hits.computeIfAbsent(near != null ? near : x, k -> new HashSet<>()).add(band);
            }
        }
        var merged = new ArrayList<Double>();
        for (double e : colEdges) merged.add(e);
        int added = 0;
        for (var e : hits.entrySet()) {
            if (e.getValue().size() < 2) continue;
            boolean known = false;
            // Within 8 pt of an existing or already added edge the key is redundant.
            for (double m : merged) if (Math.abs(m - e.getKey()) < 8) known = true;
            if (!known) {
                merged.add(e.getKey());
                added++;
            }
        }
        // Returns the input array itself when nothing was added.
        if (added == 0) return colEdges;
        Collections.sort(merged);
        double[] out = new double[merged.size()];
        for (int i = 0; i < out.length; i++) out[i] = merged.get(i);
        return out;
    }

    /**
     * Splits wide columns (at least 100 pt and twice the average width, or the only column)
     * at text start positions that recur in the first rows of the band.
     */
    static double[] subSplitWideColumns(
            double[] colEdges, double[] rowEdges, List<PosRun> runs, List<Double> syntheticOut
    ) {
        return subSplitWideColumns(colEdges, rowEdges, runs, syntheticOut, null);
    }

    /**
     * As above; edges from a two-column split of a single column are also reported in
     * {@code twoColEdgesOut}, which {@link #applySyntheticSpans} treats leniently.
     */
    static double[] subSplitWideColumns(
            double[] colEdges, double[] rowEdges, List<PosRun> runs, List<Double> syntheticOut,
            List<Double> twoColEdgesOut
    ) {
        if (colEdges.length < 2 || rowEdges.length < 3) return colEdges;
        double y0 = rowEdges[0], y1 = rowEdges[rowEdges.length - 1];
        double total = colEdges[colEdges.length - 1] - colEdges[0];
        double avgW = total / (colEdges.length - 1);
        var out = new ArrayList<Double>();
        out.add(colEdges[0]);
        for (int j = 0; j + 1 < colEdges.length; j++) {
            double left = colEdges[j], right = colEdges[j + 1], w = right - left;
            // Precedence: a column narrower than 100 pt is never split. Otherwise it is split when
            // at least twice the average width, or when the table has a single column (colEdges
            // length 2).
            if (w < 100 || w < 2 * avgW && colEdges.length != 2) {
                out.add(right);
                continue;
            }
            // Runs of the band grouped into rows by baseline.
            var byRow = new TreeMap<Long, List<PosRun>>();
            for (var r : runs) {
                // Rotated, invisible and header/footer runs never vote for split positions.
                if (r.invisible || r.isHeaderFooter || r.rotated || r.text == null || r.text.isBlank()) continue;
                if (r.y < y0 || r.y > y1) continue;
                double cx = r.x + r.width / 2;
                if (cx < left || cx > right) continue;
                // Rows are keyed by round(y/3), so baselines about 3 pt apart share a row. Two
                // baselines that straddle a rounding boundary can land in adjacent keys, which the
                // close-rows merge below partly covers.
                byRow.computeIfAbsent(Math.round(r.y / 3), k -> new ArrayList<>()).add(r);
            }
            List<Double> best = null;
            boolean bestIsTwoCol = false;
            int rowIdx = 0;
            for (var rowRuns : byRow.values()) {
                // Only the first two rows are inspected.
                if (++rowIdx > 2) break;
                var starts = new ArrayList<Double>();
                for (var r : rowRuns) {
                    boolean seen = false;
                    // Starts within 8 pt are one start. The first run seen fixes its x.
                    for (double x : starts) if (Math.abs(x - r.x) <= 8) {
                        seen = true;
                        break;
                    }
                    if (!seen) starts.add(r.x);
                }
                starts.sort(Double::compare);
                // Only starts at least 25 pt apart count as separate columns.
                var spaced = new ArrayList<Double>();
                // The 25 pt spacing test is greedy from the left and compares with the last kept
                // start. Starts at 0, 20 and 40 keep only 0 and 40.
                for (double x : starts)
                    if (spaced.isEmpty() || x - spaced.get(spaced.size() - 1) >= 25) spaced.add(x);
                // Only a row with three or more spaced starts can propose a split. A later row
                // wins only with strictly more starts.
                if (spaced.size() >= 3 && (best == null || spaced.size() > best.size())) best = spaced;
            }
            // Two close first rows are combined when neither alone shows three starts.
            if ((best == null || best.size() < 3) && byRow.size() >= 2) {
                Iterator<List<PosRun>> git = byRow.values().iterator();
                var g1 = git.next();
                var g2 = git.next();
                // g1 and g2 are the two top-most row groups in key order. They are combined only
                // when their first runs are within 9 pt vertically.
                if (Math.abs(g1.get(0).y - g2.get(0).y) <= 9) {
                    var both = new ArrayList<PosRun>(g1);
                    both.addAll(g2);
                    var starts = new ArrayList<Double>();
                    for (var r : both) {
                        boolean seen = false;
                        for (double x : starts) if (Math.abs(x - r.x) <= 8) {
                            seen = true;
                            break;
                        }
                        if (!seen) starts.add(r.x);
                    }
                    starts.sort(Double::compare);
                    var spaced = new ArrayList<Double>();
                    for (double x : starts)
                        if (spaced.isEmpty() || x - spaced.get(spaced.size() - 1) >= 25)
                            spaced.add(x);
                    if (spaced.size() >= 3) best = spaced;
                }
            }
            if (best != null && best.size() >= 3) {
                // Veto when most rows after the first two start flush left, or when most
                // rows are wide centred lines: that is running text, not columns.
                int flushLeft = 0, centered = 0, remaining = 0, bandRows = 0, gi = -1;
                double bandW = right - left;
                for (var rowRuns : byRow.values()) {
                    gi++;
                    double firstX = Double.MAX_VALUE, lastX = -Double.MAX_VALUE;
                    int chars = 0;
                    for (var r : rowRuns) {
                        firstX = Math.min(firstX, r.x);
                        lastX = Math.max(lastX, r.right());
                        chars += r.text == null ? 0 : r.text.length();
                    }
                    bandRows++;
                    double lineW = lastX - firstX;
                    boolean lineCentered = false;
                    double leftMargin = firstX - left, rightMargin = right - lastX, asym = -1.0;
                    if (lineW >= 0.4 * bandW && chars >= 6) {
                        asym = Math.abs(leftMargin - rightMargin);
                        if (asym <= 0.15 * bandW) {
                            centered++;
                            lineCentered = true;
                        }
                    }
                    if (System.getenv("VETODBG") != null)
                        System.err.printf(Locale.ROOT,
                                "VETODBG row band=%.0f..%.0f gi=%d firstX=%.1f lastX=%.1f lineW=%.1f"
                                        + " bandW=%.1f chars=%d leftM=%.1f rightM=%.1f asym=%.1f centered=%b%n",
                                left, right, gi, firstX, lastX, lineW, bandW, chars,
                                leftMargin, rightMargin, asym, lineCentered);
                    // The first two rows, which proposed the columns, are excluded from the
                    // flush-left vote but still count in the centred vote.
                    if (gi <= 1) continue;
                    remaining++;
                    if (firstX - left <= 8) flushLeft++;
                }
                // Integer form of a 60% threshold. For example, 3 flush of 5 remaining gives 15 >=
                // 15, a veto; 2 of 5 gives no veto.
                boolean flushLeftVeto = remaining >= 3 && flushLeft * 5 >= remaining * 3;
                boolean centeredVeto = bandRows >= 3 && centered * 5 >= bandRows * 3;
                if (flushLeftVeto || centeredVeto) best = null;
            }
            // For a single column with at least four rows: starts recurring across the rows.
            if (colEdges.length == 2 && byRow.size() >= 4) {
                var acc = new ArrayList<double[]>(); // {x, votes}
                var accRows = new ArrayList<Set<Integer>>();
                int rowGroupIdx = -1;
                for (var rowRuns : byRow.values()) {
                    rowGroupIdx++;
                    Set<Integer> voted = new HashSet<>();
                    for (var r : rowRuns) {
                        boolean found = false;
                        for (int k = 0; k < acc.size(); k++) {
                            if (Math.abs(acc.get(k)[0] - r.x) <= 6) {
                                // A start gets at most one vote per row group, so a repeated x on
                                // one line does not inflate the count.
                                if (voted.add(k)) {
                                    acc.get(k)[1]++;
                                    accRows.get(k).add(rowGroupIdx);
                                }
                                // The cluster x drifts to its leftmost member. Later runs are
                                // compared against that minimum, within 6 pt.
                                acc.get(k)[0] = Math.min(acc.get(k)[0], r.x);
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            acc.add(new double[]{r.x, 1});
                            var s = new HashSet<Integer>();
                            s.add(rowGroupIdx);
                            accRows.add(s);
                            voted.add(acc.size() - 1);
                        }
                    }
                }
                // Needs at least four votes and 60% of the rows. For 10 rows, need = max(4, 6) =
                // 6.
                int need = Math.max(4, (int) Math.ceil(0.6 * byRow.size()));
                var rec = new ArrayList<Double>();
                for (var a : acc) if (a[1] >= need) rec.add(a[0]);
                rec.sort(Double::compare);
                var spacedRec = new ArrayList<Double>();
                for (double x : rec)
                    if (spacedRec.isEmpty() || x - spacedRec.get(spacedRec.size() - 1) >= 25)
                        spacedRec.add(x);
                if (System.getenv("SPLITDBG") != null && colEdges.length == 2 && byRow.size() >= 4)
                    System.err.printf(Locale.ROOT, "SPLITDBG recur need=%d acc=%s rec=%s spacedRec=%s%n",
                            need, acc.stream().map(a -> String.format(Locale.ROOT, "(%.1f,v%.0f)", a[0], a[1])).toList(),
                            rec, spacedRec);
                if (spacedRec.size() >= 3
                        && (best == null || spacedRec.size() >= best.size())) {
                    best = spacedRec;
                } else if (best == null || best.size() < 2) {
                    // Two columns: the two most-voted starts, which must mostly occur in
                    // different rows and together cover at least 80% of the rows.
                    double[] top1 = null, top2 = null;
                    int i1 = -1, i2 = -1;
                    for (int k = 0; k < acc.size(); k++) {
                        var a = acc.get(k);
                        // This tracks the top two vote counts. On equal votes the earlier cluster
                        // stays first.
                        if (top1 == null || a[1] > top1[1]) {
                            top2 = top1; i2 = i1; top1 = a; i1 = k;
                        } else if (top2 == null || a[1] > top2[1]) {
                            top2 = a; i2 = k;
                        }
                    }
                    if (top1 != null && top2 != null) {
                        double xa = Math.min(top1[0], top2[0]),
                                xb = Math.max(top1[0], top2[0]), gap = xb - xa;
                        var r1 = accRows.get(i1);
                        var r2 = accRows.get(i2);
                        int overlap = 0;
                        for (int rgi : r1) if (r2.contains(rgi)) overlap++;
                        int union = r1.size() + r2.size() - overlap;
                        double coverage = (double) union / byRow.size();
                        if (System.getenv("SPLITDBG") != null)
                            System.err.printf(Locale.ROOT,
                                    "SPLITDBG 2col cand xa=%.1f(v%.0f) xb=%.1f(v%.0f) gap=%.1f overlap=%d coverage=%.2f%n",
                                    xa, top1[1], xb, top2[1], gap, overlap, coverage);
                        // The overlap cap is 25% of the rows, at least 1. For 6 rows, round(1.5) =
                        // 2 shared rows are allowed.
                        int overlapCap = Math.max(1, (int) Math.round(0.25 * byRow.size()));
                        // The two-column split needs starts at least 80 pt and 30% of the band
                        // width apart, mostly in different rows, together covering 80% of the
                        // rows. This is the typical shape of alternating label and value lines.
                        if (overlap <= overlapCap && gap >= 80
                                && gap >= (right - left) * 0.3
                                && coverage >= 0.8) {
                            var pair = new ArrayList<Double>();
                            pair.add(xa);
                            pair.add(xb);
                            best = pair;
                            bestIsTwoCol = true;
                        }
                    }
                }
            }
            if (System.getenv("SPLITDBG") != null)
                System.err.printf(Locale.ROOT, "SPLITDBG band %.0f..%.0f w=%.0f rows=%d best=%s%n",
                        left, right, w, byRow.size(), best);
            if (best != null && best.size() >= 2) {
                // The first start is skipped, since it is the column's own left text margin.
                for (int k = 1; k < best.size(); k++) {
                    // The edge sits just left of the text start.
                    double edge = best.get(k) - 3;
                    if (edge <= left + 15 || edge >= right - 15) continue;
                    out.add(edge);
                    syntheticOut.add(edge);
                    if (bestIsTwoCol && twoColEdgesOut != null) twoColEdgesOut.add(edge);
                }
            }
            out.add(right);
        }
        // Returns the input array itself when nothing was added, so callers can compare by
        // identity.
        if (out.size() == colEdges.length) return colEdges;
        double[] res = new double[out.size()];
        for (int i = 0; i < res.length; i++) res[i] = out.get(i);
        // The edges are already ascending per column. The sort guards against an edge from one
        // column being emitted out of order.
        Arrays.sort(res);
        return res;
    }

    /** True when {@code x} is one of the given synthetic edges (within 0.5 pt). */
    private static boolean isSyntheticEdge(double x, List<Double> synthetic) {
        if (synthetic != null) {
            for (double e : synthetic) {
                if (Math.abs(x - e) <= 0.5) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Merges cells across synthetic edges that text runs cross, per row, when all merged
     * cells are still unmerged.
     */
    static void applySyntheticSpans(Table t, List<Double> synthetic) {
        applySyntheticSpans(t, synthetic, null);
    }

    static void applySyntheticSpans(Table t, List<Double> synthetic, List<Double> lenientEdges) {
        // Does nothing before computeMerges has allocated colSpan.
        if (synthetic.isEmpty() || t.colSpan == null) return;
        int cols = t.cols();
        for (int i = 0; i < t.rows(); i++) {
            var mergeEdge = new boolean[cols + 1];
            var crossCount = new int[cols + 1];
            var totalCount = new int[cols + 1];
            for (var cell : t.cells.get(i))
                for (var r : cell) {
                    if (r.text == null || r.text.isBlank() || r.invisible) continue;
                    // Each run is counted once per synthetic value that matches the interior edge
                    // k within 0.5 pt. Duplicate synthetic values count twice.
                    for (double e : synthetic)
                        for (int k = 1; k < cols; k++) {
                            if (Math.abs(t.colEdges[k] - e) > 0.5) continue;
                            totalCount[k]++;
                            // A run crosses an edge only when it reaches more than 2 pt past it on
                            // both sides.
                            if (r.x < e - 2 && r.right() > e + 2) crossCount[k]++;
                        }
                }
            for (int k = 1; k < cols; k++) {
                if (crossCount[k] == 0) continue;
                // A lenient edge with more than three runs is kept when fewer than a third cross it.
                boolean lenient = lenientEdges != null
                        && isSyntheticEdge(t.colEdges[k], lenientEdges);
                // Non-lenient edges merge on any crossing. A lenient two-column edge merges only
                // when it carries three or fewer runs, or when at least a third of its runs cross
                // it. For example, 2 crossing of 9 keeps the edge.
                if (totalCount[k] <= 3 || !lenient || crossCount[k] * 3 >= totalCount[k])
                    mergeEdge[k] = true;
            }
            int j = 0;
            while (j < cols) {
                int span;
                // The empty loop counts how many consecutive following edges are marked for
                // merging.
                for (span = 1; j + span < cols && mergeEdge[j + span]; span++) {
                }
                if (span > 1) {
                    boolean clean = true;
                    // The merge is skipped when any cell in the range is already spanned or
                    // merged, so computeMerges' spans are never restructured.
                    for (int k = j; k <= j + span - 1; k++) if (t.colSpan[i][k] != 1) clean = false;
                    if (clean) {
                        t.colSpan[i][j] = span;
                        for (int k = j + 1; k <= j + span - 1; k++) {
                            t.colSpan[i][k] = 0;
                            t.cells.get(i).get(j).addAll(t.cells.get(i).get(k));
                            t.cells.get(i).get(k).clear();
                        }
                        PosRun.sortReadingOrder(t.cells.get(i).get(j),
                                (a, b) -> 0.5 * Math.max(Math.max(a.fontSizePt, b.fontSizePt), 1));
                    }
                }
                j += span;
            }
        }
    }

    /**
     * On pages without vertical rules, drops horizontal rules that have text just left of
     * them on about the same line (form fill-in underlines).
     */
    static List<double[]> withoutFormUnderlines(List<double[]> rules, List<PosRun> runs) {
        boolean dbg = System.getenv("UNDBG") != null;
        for (var r : rules) {
            // A single vertical rule anywhere on the page turns the filter off, and the list is
            // returned as is.
            if (r[2] - r[0] < r[3] - r[1]) {
                if (dbg) System.err.printf("UNDBG vertikal %.0f,%.0f-%.0f,%.0f -> Filter aus%n",
                        r[0], r[1], r[2], r[3]);
                return rules;
            }
        }
        var out = new ArrayList<double[]>(rules.size());
        for (var r : rules) {
            double y = (r[1] + r[3]) / 2;
            boolean leftPrefix = false;
            for (var t : runs) {
                if (t.text == null || t.text.isBlank()) continue;
                // Text counts as a prefix when its baseline is from 14 pt above to 1 pt below the
                // rule, and it ends at most 2 pt past the rule's start.
                if (t.y <= y + 1.0 && t.y >= y - 14 && t.right() <= r[0] + 2) {
                    leftPrefix = true;
                    break;
                }
            }
            if (dbg) System.err.printf("UNDBG regel y=%.0f x=%.0f-%.0f leftPrefix=%s%n",
                    y, r[0], r[2], leftPrefix);
            if (!leftPrefix) out.add(r);
        }
        return out;
    }

    /** The table formed by the rules of one component, or {@code null}. */
    static Table detect(
            List<double[]> rules,
            List<PosRun> runs,
            List<double[]> fills
    ) {
        if (System.getenv("RULECOLDBG") != null)
            for (var r : rules) {
                double rcx = (r[0] + r[2]) / 2, rcy = (r[1] + r[3]) / 2;
                if (rcx >= 80 && rcx <= 530 && rcy >= 80 && rcy <= 275) {
                    int rgb = r.length > 4 ? (int) r[4] : -1;
                    System.err.printf(Locale.ROOT, "RULECOLDBG rule x0=%.1f y0=%.1f x1=%.1f y1=%.1f rgb=%s (#%06X)%n",
                            r[0], r[1], r[2], r[3], rgb, rgb & 0xffffff);
                }
            }
        // At least four rules and at least one run are needed, since the grid needs two edges in
        // each direction and coverageFrac divides by the run count.
        if (rules.size() < 4 || runs.isEmpty()) return null;
        if (isEntirelyInvisible(rules)) return null;
        // When the top and bottom horizontal rules agree on being achromatic or coloured,
        // only rules of that kind (or without colour) form the grid.
        Boolean anchorAchromatic = null;
        {
            double topY = Double.MAX_VALUE, botY = -Double.MAX_VALUE;
            int topRgb = -1, botRgb = -1;
            for (var r : rules) {
                // Only horizontal rules that carry a colour take part in choosing the top and
                // bottom anchors. Uncoloured rules never anchor.
                if (r.length <= 4 || (int) r[4] < 0 || r[2] - r[0] < r[3] - r[1]) continue;
                double y = (r[1] + r[3]) / 2;
                if (y < topY) { topY = y; topRgb = (int) r[4]; }
                if (y > botY) { botY = y; botRgb = (int) r[4]; }
            }
            // When the topmost and bottommost horizontal rules disagree (one grey, one coloured),
            // no colour filter is applied. Otherwise rules of the other kind are dropped below,
            // for example coloured accent bars inside a grey-ruled grid.
            if (topRgb >= 0 && botRgb >= 0 && isAchromatic(topRgb) == isAchromatic(botRgb))
                anchorAchromatic = isAchromatic(topRgb);
        }
        var horizY = new ArrayList<Double>();
        var vertX = new ArrayList<Double>();
        double vMinY = Double.MAX_VALUE, vMaxY = -Double.MAX_VALUE;
        for (var r : rules) {
            if (r[2] - r[0] < r[3] - r[1]) {
                // Uncoloured rules (slot 4 missing or negative) always pass the colour filter.
                if (anchorAchromatic != null && r.length > 4 && (int) r[4] >= 0
                        && isAchromatic((int) r[4]) != anchorAchromatic) continue;
                vertX.add((r[0] + r[2]) / 2);
                vMinY = Math.min(vMinY, r[1]);
                vMaxY = Math.max(vMaxY, r[3]);
            }
        }
        double hMinX = Double.MAX_VALUE, hMaxX = -Double.MAX_VALUE;
        for (var r : rules) {
            double w = r[2] - r[0], h = r[3] - r[1];
            if (w < h) continue;
            if (anchorAchromatic != null && r.length > 4 && (int) r[4] >= 0
                    && isAchromatic((int) r[4]) != anchorAchromatic) continue;
            double y = (r[1] + r[3]) / 2;
            // Horizontal rules far outside the vertical rules' range are ignored.
            if (!vertX.isEmpty() && (y < vMinY - 12 || y > vMaxY + 12)) continue;
            horizY.add(y);
            hMinX = Math.min(hMinX, r[0]);
            hMaxX = Math.max(hMaxX, r[2]);
        }
        // Row edges and column edges are clustered rule centres. Rules closer than TOL collapse
        // into one edge, so double-stroked borders give one edge.
        double[] rowEdges = cluster(horizY);
        double[] colEdges = cluster(vertX);
        var syntheticEdges = new ArrayList<Double>();
        var twoColEdges = new ArrayList<Double>();
        int preSplitCols = colEdges.length - 1;
        // The segment-end candidate is computed from the unsplit column edges, before
        // subSplitWideColumns replaces colEdges, so the two candidates compete on the same base.
        double[] segCand = unionSegmentColumns(colEdges, rules, rowEdges, vMinY, vMaxY);
        colEdges = subSplitWideColumns(colEdges, rowEdges, runs, syntheticEdges, twoColEdges);
        // Segment-end columns replace the text split when they have more columns and fit the text better.
        if (segCand.length > colEdges.length && betterColumns(segCand, colEdges, rowEdges, runs)) {
            if (System.getenv("SEGDBG") != null)
                System.err.printf("SEGDBG take drawn cols %d -> %d%n", colEdges.length - 1, segCand.length - 1);
            // Edges without a drawn vertical rule count as synthetic.
            double[] vertOnly = cluster(vertX);
            syntheticEdges.clear();
            // Two-column edges from the text split no longer exist in segCand, so their lenient
            // handling is dropped with them.
            twoColEdges.clear();
            for (double e : segCand) {
                boolean drawn = false;
                for (double v : vertOnly) if (Math.abs(v - e) < 8) drawn = true;
                if (!drawn) syntheticEdges.add(e);
            }
            colEdges = segCand;
        }
        // Outer widening runs after the column choice, so it extends whichever set of edges won.
        colEdges = extendOuterColumnsToHorizontalExtent(colEdges, rowEdges, rules, anchorAchromatic);
        if (rowEdges.length < 2 || colEdges.length < 2) return null;
        // A single cell (one band each way) is rejected. One row with several columns, or one
        // column with several rows, is still allowed.
        if (colEdges.length < 3 && rowEdges.length < 3) return null;
        double x0 = colEdges[0], x1 = colEdges[colEdges.length - 1];
        double y0 = rowEdges[0], y1 = rowEdges[rowEdges.length - 1];
        if (x1 - x0 < 20 || y1 - y0 < 12) return null;
        // Horizontal and vertical rules must both reach the grid's outer edges.
        if (hMinX > x0 + 6 || hMaxX < x1 - 6 || vMinY > y0 + 6 || vMaxY < y1 - 6) return null;
        var t = new Table();
        t.creationTag = "TableDetector:1598";
        if (System.getenv("MYDBG") != null) {
            var preview = new StringBuilder();
            for (var r : runs)
                if (r.text != null && !r.text.isBlank()
                        && r.y >= y0 - 2 && r.y <= y0 + 20 && r.x >= x0 - 2 && r.x <= x1 + 2) {
                    preview.append(r.text).append('|');
                    if (preview.length() > 60) break;
                }
            System.err.printf(Locale.ROOT,
                    "MYDBG NEWTBL box=%.0f,%.0f-%.0f,%.0f rowEdges=%s colEdges=%s" +
                            " firstRowPreview=%s syntheticEdges=%s twoColEdges=%s%n",
                    x0, y0, x1, y1, Arrays.toString(rowEdges), Arrays.toString(colEdges),
                    preview, syntheticEdges, twoColEdges);
        }
        if (System.getenv("FRDBG") != null && colEdges.length == 2) {
            var st = new StringBuilder("FRDBG stack 1col");
            var tr = Thread.currentThread().getStackTrace();
            for (int q = 2; q < Math.min(tr.length, 9); q++)
                st.append(" <- ").append(tr[q].getClassName().replaceAll(".*[.]", "")).append(":").append(tr[q].getLineNumber());
            System.err.println(st);
        }
        // evidenceCols records how many columns the drawn rules alone showed, when text or segment
        // splitting added more.
        if (colEdges.length - 1 > preSplitCols) t.evidenceCols = preSplitCols;
        // Short labels left of and above a uniform grid become an extra row and column.
        var labelled = labelStrips(rowEdges, colEdges, runs, rules);
        if (labelled != null) {
            rowEdges = labelled[0];
            colEdges = labelled[1];
            x0 = colEdges[0];
            y0 = rowEdges[0];
            t.labelStrips = true;
        }
        t.colEdges = colEdges;
        t.rowEdges = rowEdges;
        int rows = t.rows(), cols = t.cols();
        for (int i = 0; i < rows; i++) {
            var row = new ArrayList<List<PosRun>>();
            for (int j = 0; j < cols; j++) row.add(new ArrayList<>());
            t.cells.add(row);
        }
        // Page headers/footers are neither assigned nor counted.
        int inside = 0, total = 0;
        for (var r : runs) {
            if (r.invisible || r.isHeaderFooter || r.text == null || r.text.isEmpty()) continue;
            // total counts every visible non-header run on the page, including runs outside this
            // grid. coverageFrac is therefore the share of page text in the table.
            total++;
            // Rotated runs are placed by their anchor x, because width runs along the text
            // direction, not across the page.
            double cx = r.rotated ? r.x : r.x + r.width / 2;
            // cy sits 0.3 font sizes above the baseline, roughly mid-glyph. For 10 pt text on
            // baseline 200, cy is 197, so a baseline just below a rule still lands in the row
            // above it.
            double cy = r.y - 0.3 * r.fontSizePt;
            if (cy < y0 - TOL || cy > y1 + TOL) continue;
            if (cx < x0 - TOL || cx > x1 + TOL) {
                // A run whose centre lies outside but whose start lies inside is placed by its start.
                if (r.rotated || r.x < x0 - TOL || r.x > x1 + TOL) continue;
                cx = r.x;
            }
            int c = band(colEdges, cx), rr = band(rowEdges, cy);
            if (c >= 0 && rr >= 0) {
                t.cells.get(rr).get(c).add(r);
                inside++;
            }
        }
        t.coverageFrac = total == 0 ? 0 : (double) inside / total;
        for (var row : t.cells)
            for (var cell : row)
                PosRun.sortReadingOrder(cell, (a, b) ->
                        0.5 * Math.max(Math.max(a.fontSizePt, b.fontSizePt), 1));
        // The order is required. Merges need the cells filled. Synthetic spans then read the
        // colSpan that computeMerges created. Phantom splits work on the resulting spans. Fills
        // and alignment come after all merging.
        computeMerges(t, rules, syntheticEdges, fills);
        applySyntheticSpans(t, syntheticEdges, twoColEdges);
        mergePhantomRowSplits(t);
        if (!twoColEdges.isEmpty()) {
            t.hadUnionColSplitCandidate = true;
            for (int i = 0; i < t.rows(); i++)
                for (int j = 1; j < t.cols(); j++) {
                    // Rows in which a two-column edge stays unmerged are recorded.
                    if (isSyntheticEdge(t.colEdges[j], twoColEdges))
                    {
                        // The span of the cell left of the edge is checked. A value of 1 means
                        // nothing merged across this two-column edge in row i.
                        int span = t.colSpan == null ? 1 : t.colSpan[i][j - 1];
                        if (System.getenv("FAL2DBG") != null)
                            System.err.printf(Locale.ROOT, "FAL2DBG row=%d j=%d edge=%.1f span=%d colSpanRow=%s%n", i, j,
                                    t.colEdges[j], span, t.colSpan == null ? "null" : Arrays.toString(t.colSpan[i]));
                        if (span == 1) {
                            if (t.forceAtLeastRows == null) t.forceAtLeastRows = new HashSet<>();
                            t.forceAtLeastRows.add(i);
                        }
                    }
                }
        }
        assignCellFills(t, fills);
        assignBorderColour(t, rules);
        inferCellAlignment(t);
        boolean syntheticColumns = false;
        // Synthetic column rules come from withJointLadderColumns (marker 1.0 in slot 6).
        for (var r : rules) syntheticColumns |= isSyntheticColumnRule(r);
        if (syntheticColumns) LayoutReconstructor.inferRightAlignedAmountCells(t);
        // The table is dropped after all the work when four or more cells hold a word more than
        // twice their width. A grid that narrow is taken as misread.
        if (hasUnfittableTextColumns(t)) return null;
        return t;
    }

    /**
     * Adds an outer column on the left and/or right where the horizontal row rules
     * consistently reach beyond the outermost column edge.
     */
    private static double[] extendOuterColumnsToHorizontalExtent(
            double[] colEdges,
            double[] rowEdges,
            List<double[]> rules,
            Boolean anchorAchromatic
    ) {
        // At least three row edges are needed, because extendOneSide requires two matched rows.
        if (colEdges.length < 2 || rowEdges.length < 3) return colEdges;
        double newLeft = extendOneSide(colEdges, rowEdges, rules, anchorAchromatic, true);
        double newRight = extendOneSide(colEdges, rowEdges, rules, anchorAchromatic, false);
        if (Double.isNaN(newLeft) && Double.isNaN(newRight)) return colEdges;
        var out = new ArrayList<Double>();
        if (!Double.isNaN(newLeft)) out.add(newLeft);
        for (double e : colEdges) out.add(e);
        if (!Double.isNaN(newRight)) out.add(newRight);
        double[] res = new double[out.size()];
        for (int i = 0; i < res.length; i++) res[i] = out.get(i);
        if (System.getenv("OUTERDBG") != null)
            System.err.printf(Locale.ROOT, "OUTERDBG %s -> %s%n", Arrays.toString(colEdges),
                    Arrays.toString(res));
        return res;
    }

    private static double extendOneSide(
            double[] colEdges, double[] rowEdges, List<double[]> rules, Boolean anchorAchromatic,
            boolean left
    ) {
        double oldEdge = left ? colEdges[0] : colEdges[colEdges.length - 1];
        double tableX0 = colEdges[0], tableX1 = colEdges[colEdges.length - 1];
        int matched = 0;
        var extended = new ArrayList<Double>();
        // For each row edge, take the farthest reaching end among the horizontal rules at that y
        // that cross the current outer edge.
        for (double re : rowEdges) {
            Double best = null;
            for (var r : rules) {
                double w = r[2] - r[0], h = r[3] - r[1];
                if (w < h) continue;
                if (anchorAchromatic != null && r.length > 4 && (int) r[4] >= 0
                        && isAchromatic((int) r[4]) != anchorAchromatic) continue;
                double y = (r[1] + r[3]) / 2;
                if (Math.abs(y - re) > TOL) continue;
                // Ignore rules lying entirely beyond the horizontal search margin.
                if (r[2] < tableX0 - OUTER_SEARCH_MARGIN
                        || r[0] > tableX1 + OUTER_SEARCH_MARGIN) continue;
                // The rule must cross the current outer edge.
                if (r[0] > oldEdge + TOL || r[2] < oldEdge - TOL) continue;
                double far = left ? r[0] : r[2];
                if (best == null || (left ? far < best : far > best)) best = far;
            }
            if (best != null) {
                matched++;
                double gap = left ? oldEdge - best : best - oldEdge;
                // Rows whose rule passes the edge by less than OUTER_MIN_GAP (6 pt) count as
                // matched but not extended, so a stub overshoot votes against widening.
                if (gap >= OUTER_MIN_GAP) extended.add(best);
            }
        }
        // At least two rows must extend, and they must be at least 75% of the rows that have a
        // rule there. For example, 3 extended out of 4 matched passes; 2 out of 4 fails.
        if (matched < 2 || extended.size() < 2 || extended.size() < 0.75 * matched)
            return Double.NaN;
        // The extended rule ends must agree; the least extended one becomes the new edge.
        double furthest = extended.get(0), leastGenerous = extended.get(0);
        for (double v : extended) {
            if (left) {
                furthest = Math.min(furthest, v);
                leastGenerous = Math.max(leastGenerous, v);
            } else {
                furthest = Math.max(furthest, v);
                leastGenerous = Math.min(leastGenerous, v);
            }
        }
        // The extended ends may spread at most 12 pt. The least extended end is taken, so no row's
        // rule falls short of the new edge.
        if (Math.abs(furthest - leastGenerous) > OUTER_CONSISTENCY_TOL) return Double.NaN;
        double newEdge = leastGenerous;
        double gap = left ? oldEdge - newEdge : newEdge - oldEdge;
        // The widening is capped at OUTER_MAX_GAP, 400 pt.
        if (gap > OUTER_MAX_GAP) return Double.NaN;
        // No vertical rule may lie inside the new band.
        double loX = left ? newEdge : tableX1;
        double hiX = left ? tableX0 : newEdge;
        double loY = rowEdges[0], hiY = rowEdges[rowEdges.length - 1];
        for (var r : rules) {
            double w = r[2] - r[0], h = r[3] - r[1];
            if (w >= h) continue;
            double rx = (r[0] + r[2]) / 2;
            // A vertical rule strictly inside the new band would mean another structure lies
            // there, so the extension is refused.
            if (rx > loX + TOL && rx < hiX - TOL
                    && r[3] >= loY - TOL && r[1] <= hiY + TOL)
                return Double.NaN;
        }
        return newEdge;
    }

    /** True when at least four cells hold a word wider than twice the cell width. */
    private static boolean hasUnfittableTextColumns(Table t) {
        int rows = t.rows(), cols = t.cols();
        int flagged = 0;
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++) {
                int span = t.colSpan == null ? 1 : t.colSpan[i][j];
                if (span <= 0) continue;
                var cell = t.cells.get(i).get(j);
                // For spanned cells the width covers the whole span. Continuation cells (span 0)
                // are skipped.
                double width = t.colEdges[Math.min(j + span, cols)] - t.colEdges[j];
                if (width <= 0) continue;
                double wordWidth = longestWordWidthPt(cell);
                if (wordWidth > UNFIT_WIDTH_FACTOR * width) {
                    if (System.getenv("UNFITDBG") != null)
                        System.err.printf(Locale.ROOT, "UNFITDBG row=%d col=%d width=%.2f wordWidth=%.2f%n",
                                i, j, width, wordWidth);
                    if (++flagged >= 4) {
                        if (System.getenv("UNFITDBG") != null)
                            System.err.printf(Locale.ROOT, "UNFITDBG REJECT table rows=%d cols=%d flagged=%d%n",
                                    rows, cols, flagged);
                        return true;
                    }
                }
            }
        return false;
    }

    private static final Pattern WORD_OR_SPACE = Pattern.compile("\\S+|\\s+");

    private static final double SAME_LINE_TOL = 1.0;

    /**
     * Width of the longest non-whitespace token in the cell, measured with the font family,
     * style and size the output uses. A token may continue across runs on the same line.
     */
    private static double longestWordWidthPt(List<PosRun> cell) {
        double maxWidth = 0, curWidth = 0;
        boolean curOpen = false;
        Double prevY = null;
        for (var r : cell) {
            if (r.text == null || r.text.isEmpty() || r.fontSizePt <= 0) continue;
            // A change of baseline ends any word in progress.
            if (prevY != null && Math.abs(r.y - prevY) > SAME_LINE_TOL) {
                maxWidth = Math.max(maxWidth, curWidth);
                curWidth = 0;
                curOpen = false;
            }
            prevY = r.y;
            String fam = DocxWriter.resolveRenderedFamily(r.fontFamily != null && !r.fontFamily.isBlank()
                    ? r.fontFamily : "Arial");
            Matcher m = WORD_OR_SPACE.matcher(r.text);
            while (m.find()) {
                String tok = m.group();
                if (Character.isWhitespace(tok.charAt(0))) {
                    // Whitespace closes the current word and keeps its width as a candidate
                    // maximum.
                    if (curOpen) maxWidth = Math.max(maxWidth, curWidth);
                    curWidth = 0;
                    curOpen = false;
                    continue;
                }
                double w = DocxWriter.measureWidthPt(tok, fam, r.bold, r.italic, r.fontSizePt);
                // Tokens in consecutive runs on one line with no whitespace between them add up to
                // one word.
                if (w > 0) curWidth += w;
                curOpen = true;
            }
        }
        if (curOpen) maxWidth = Math.max(maxWidth, curWidth);
        return maxWidth;
    }

    /**
     * Sets right or centre alignment for cells whose every text line is flush right or
     * centred. Below the header rows, a cell is left alone when another cell of the same
     * column and span without alignment starts its ink at the same x.
     */
    private static void inferCellAlignment(Table t) {
        int rows = t.rows(), cols = t.cols();
        // First collect per-cell candidates for all cells, then decide. The sibling test needs the
        // ink lefts of the whole column.
        Para.Align[][] candidate = new Para.Align[rows][cols];
        double[][] inkLeft = new double[rows][cols];
        for (var row : inkLeft) Arrays.fill(row, Double.NaN);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                int span = t.colSpan == null ? 1 : t.colSpan[i][j];
                if (span == 0) continue;
                var cell = t.cells.get(i).get(j);
                if (cell.isEmpty()) continue;
                double x0 = t.colEdges[j], x1 = t.colEdges[Math.min(j + span, cols)];
                double w = x1 - x0;
                // Cells 12 pt wide or narrower never get an alignment.
                if (w <= 12) continue;
                List<double[]> lines = cellInkLines(cell);
                if (lines.isEmpty()) continue;
                boolean allRight = true, allCenter = true, sane = true;
                for (double[] ln : lines) {
                    double gl = ln[1] - x0, gr = x1 - ln[2];
                    // A line with inverted ink or ink more than 1 pt outside the cell makes the
                    // whole cell unusable for inference.
                    if (ln[2] <= ln[1] || gl < -1 || gr < -1) { sane = false; break; }
                    // Right alignment needs a right gap of at most max(3, 6% of the width) and a
                    // left gap more than 6 pt larger. For a 100 pt cell: right gap ≤ 6 and left
                    // gap > right gap + 6.
                    allRight &= gr <= Math.max(3, 0.06 * w) && gl > gr + 6;
                    // Centred needs both gaps over 6 pt and differing by at most max(3, 12% of the
                    // width).
                    allCenter &= gl > 6 && gr > 6 && Math.abs(gl - gr) <= Math.max(3, 0.12 * w);
                }
                if (!sane) continue;
                double cellLeft = Double.MAX_VALUE;
                for (double[] ln : lines) cellLeft = Math.min(cellLeft, ln[1]);
                inkLeft[i][j] = cellLeft;
                if (allRight) candidate[i][j] = Para.Align.RIGHT;
                else if (allCenter) candidate[i][j] = Para.Align.CENTER;
            }
        }
        // Header rows: leading full-width rows plus one.
        int headerRows = 0;
        // Counts leading rows whose first cell spans every column, then adds one for the column
        // header row. These rows are exempt from the sibling veto.
        while (headerRows < rows && t.colSpan != null && t.colSpan[headerRows][0] == cols)
            headerRows++;
        headerRows = Math.min(headerRows + 1, rows);
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++) {
                Para.Align a = candidate[i][j];
                if (i >= headerRows && a != null
                        && hasNullSiblingAtSameLeftEdge(t, candidate, inkLeft, i, j, inkLeft[i][j]))
                    a = null;
                if (a != null) {
                    if (t.cellAlign == null) t.cellAlign = new Para.Align[rows][cols];
                    t.cellAlign[i][j] = a;
                }
            }
    }

    /**
     * One {@code double[]} per content line of the cell: {y-key, min ink x, max ink x}.
     * Leading and trailing spaces of a run are excluded proportionally to their share of
     * the run's characters.
     */
    private static List<double[]> cellInkLines(List<PosRun> cell) {
        var lines = new ArrayList<double[]>();
        for (var run : cell) {
            if (run.text == null || run.text.isBlank()) continue;
            String txt = run.text;
            int n = txt.length(), lead = 0, trail = 0;
            while (lead < n && txt.charAt(lead) == ' ') lead++;
            while (trail < n - lead && txt.charAt(n - 1 - trail) == ' ') trail++;
            double ix0 = run.x, ix1 = run.right();
            // The `n > 0` test always holds here, because the text is not blank.
            if (lead + trail > 0 && n > 0) {
                // Spaces are removed proportionally. For a 10-character run 50 pt wide with two
                // leading spaces, the ink starts at x + 10.
                ix0 = run.x + run.width * lead / n;
                ix1 = run.x + run.width * (n - trail) / n;
            }
            double[] ln = null;
            for (var cand : lines)
                if (Math.abs(cand[0] - run.y) <= 0.5 * Math.max(run.fontSizePt, 1)) {
                    ln = cand;
                    break;
                }
            if (ln == null) lines.add(new double[]{run.y, ix0, ix1});
            else {
                ln[1] = Math.min(ln[1], ix0);
                ln[2] = Math.max(ln[2], ix1);
            }
        }
        return lines;
    }

    /**
     * True when another row of the same column, with the same span and no alignment
     * candidate, starts its ink within 3 pt of {@code left0}.
     */
    private static boolean hasNullSiblingAtSameLeftEdge(Table t, Para.Align[][] candidate, double[][] inkLeft,
                                                        int row, int col, double left0) {
        if (Double.isNaN(left0)) return false;
        int rows = t.rows();
        int span = t.colSpan == null ? 1 : t.colSpan[row][col];
        for (int r = 0; r < rows; r++) {
            // Only rows of the same column that have ink and no alignment candidate can veto.
            if (r == row || candidate[r][col] != null || Double.isNaN(inkLeft[r][col])) continue;
            int span2 = t.colSpan == null ? 1 : t.colSpan[r][col];
            // A sibling with the same span whose ink starts within 3 pt means the column is
            // left-aligned, so the candidate alignment is dropped.
            if (span2 == span && Math.abs(inkLeft[r][col] - left0) <= 3) return true;
        }
        return false;
    }

    /**
     * Border colour: the most frequent colour among the coloured rules within the table's
     * bounds, unless it is near-black or near-white.
     */
    private static void assignBorderColour(Table t, List<double[]> rules) {
        if (rules == null || rules.isEmpty() || t.rowEdges == null || t.colEdges == null) return;
        double x0 = t.colEdges[0], x1 = t.colEdges[t.colEdges.length - 1];
        double y0 = t.rowEdges[0], y1 = t.rowEdges[t.rowEdges.length - 1];
        var counts = new HashMap<Integer, Integer>();
        for (var r : rules) {
            if (r.length < 5) continue;
            int rgb = (int) r[4];
            // Only coloured rules whose box overlaps the table bounds (with 2 pt slack) vote.
            if (rgb < 0 || r[2] < x0 - 2 || r[0] > x1 + 2 || r[3] < y0 - 2 || r[1] > y1 + 2) continue;
            counts.merge(rgb & 0xFFFFFF, 1, Integer::sum);
        }
        int best = -1, bestN = 0;
        // HashMap iteration order decides ties between equally frequent colours.
        for (var e : counts.entrySet()) if (e.getValue() > bestN) { bestN = e.getValue(); best = e.getKey(); }
        if (best < 0) return;
        int r8 = best >> 16 & 255, g8 = best >> 8 & 255, b8 = best & 255;
        if (r8 <= 60 && g8 <= 60 && b8 <= 60) return; // near-black: keep the DOCX default
        if (r8 >= 250 && g8 >= 250 && b8 >= 250) return;
        t.borderRgb = best;
        if (System.getenv("RCDBG") != null)
            System.err.printf("RCDBG borderRgb=#%06X aus %d Linien%n", best, bestN);
    }

    /** Fill colour under each cell's centre (-1 = unfilled), from the page's fills. */
    private static void assignCellFills(Table t, List<double[]> fills) {
        if (fills == null || fills.isEmpty()) return;
        int nr = t.rows(), nc = t.cols();
        // cellFill is only allocated when fills exist. Otherwise it stays null, and rowFill and
        // others treat null as no fill.
        t.cellFill = new int[nr][nc];
        for (var row : t.cellFill) Arrays.fill(row, -1);
        for (int r = 0; r < nr; r++) {
            double cy = 0.5 * (t.rowEdges[r] + t.rowEdges[r + 1]);
            for (int c = 0; c < nc; c++) {
                double cx = 0.5 * (t.colEdges[c] + t.colEdges[c + 1]);
                double cw = t.colEdges[c + 1] - t.colEdges[c];
                double ch = t.rowEdges[r + 1] - t.rowEdges[r];
                for (var f : fills) {
                    // A fill covering at least two columns and 60% of the rows is a background.
                    int spanR = 0, spanC = 0;
                    for (int rr = 0; rr < nr; rr++) {
                        double ry = 0.5 * (t.rowEdges[rr] + t.rowEdges[rr + 1]);
                        if (f[1] <= ry && ry <= f[3]) spanR++;
                    }
                    for (int cc = 0; cc < nc; cc++) {
                        double rx = 0.5 * (t.colEdges[cc] + t.colEdges[cc + 1]);
                        if (f[0] <= rx && rx <= f[2]) spanC++;
                    }
                    // A fill spanning at least two rows and two columns, and at least 60% of the
                    // rows, is skipped as a table background. The check is recomputed for every
                    // cell.
                    if (spanR >= 2 && spanC >= 2 && spanR >= 0.6 * nr) continue;
                    if (f[0] <= cx && cx <= f[2] && f[1] <= cy && cy <= f[3]
                            && f[2] - f[0] >= 0.6 * cw && f[3] - f[1] >= 0.6 * ch) {
                        // The first qualifying fill in list order wins. Page fills come before
                        // paragraph fills (see cellFillCandidates), so page fills take precedence.
                        t.cellFill[r][c] = (int) f[4];
                        break;
                    }
                }
            }
        }
    }

    /**
     * Interior row edges marked by a change of fill colour: a fill ending at the edge above
     * and another starting at it below, differing by at least 40 in summed RGB channels.
     *
     * @param t the table
     * @param fills the page fills
     * @return boolean[rows+1][cols]: true where the edge separates differently filled cells
     */
    static boolean[][] fillSeparatedRowEdges(Table t, List<double[]> fills) {
        int nr = t.rows(), nc = t.cols();
        boolean[][] edge = new boolean[nr + 1][nc];
        if (fills == null || fills.isEmpty()) return edge;
        for (int i = 1; i < nr; i++) {
            double y = t.rowEdges[i];
            for (int j = 0; j < nc; j++) {
                double x = (t.colEdges[j] + t.colEdges[j + 1]) / 2;
                double w = t.colEdges[j + 1] - t.colEdges[j];
                int above = -1, below = -1;
                for (var f : fills) {
                    if (f[0] > x || f[2] < x || f[2] - f[0] < 0.6 * w) continue;
                    // Fills must cover at least 60% of the column width, end within 2 pt of the
                    // edge, and have real extent on their side. The last matching fill in list
                    // order wins.
                    if (Math.abs(f[3] - y) <= 2 && f[1] < y - 2) above = (int) f[4];
                    else if (Math.abs(f[1] - y) <= 2 && f[3] > y + 2) below = (int) f[4];
                }
                if (above < 0 || below < 0) continue;
                int d = Math.abs((above >> 16 & 255) - (below >> 16 & 255))
                        + Math.abs((above >> 8 & 255) - (below >> 8 & 255))
                        + Math.abs((above & 255) - (below & 255));
                // Summed channel difference. For example, 0xF0F0F0 against 0xFFFFFF is 45, which
                // marks an edge; 0xF8F8F8 against white is 21, which does not.
                edge[i][j] = d >= 40;
                if (edge[i][j] && System.getenv("TVDBG") != null)
                    System.err.printf(Locale.ROOT, "TVDBG filledge r=%d c=%d y=%.1f %06X/%06X rule=%b%n",
                            i, j, y, above, below, t.bTop[i][j]);
            }
        }
        return edge;
    }

    /**
     * Derives cell borders from the rules, then vertical merges (no rule and no fill change
     * between rows) and column spans (no rule and no synthetic edge between columns),
     * moving the runs into the merge master cells.
     */
    private static void computeMerges(
            Table t,
            List<double[]> rules,
            List<Double> syntheticEdges,
            List<double[]> fills
    ) {
        int rows = t.rows(), cols = t.cols();
        var hs = new ArrayList<double[]>(); // {y, x0, x1, width}
        var vs = new ArrayList<double[]>(); // {xc, y0, y1, width}
        var synthVs = new ArrayList<double[]>();
        for (var r : rules) {
            double w = r[2] - r[0], h = r[3] - r[1];
            // Slot 5, when present, is the stroke width. It defaults to 0, which recordRuleWidths
            // treats as no width.
            double drawn = r.length > 5 ? r[5] : 0;
            if (w >= h) hs.add(new double[]{(r[1] + r[3]) / 2, r[0], r[2], drawn});
            else {
                vs.add(new double[]{(r[0] + r[2]) / 2, r[1], r[3], drawn});
                // Synthetic rules are kept in vs on purpose. They suppress spans and vertical
                // merges below like real rules, and only the drawn border flags are recomputed at
                // the end.
                if (isSyntheticColumnRule(r))
                    synthVs.add(vs.get(vs.size() - 1));
            }
        }
        t.colSpan = new int[rows][cols];
        t.vMerge = new int[rows][cols];
        t.bTop = new boolean[rows][cols];
        t.bBottom = new boolean[rows][cols];
        t.bLeft = new boolean[rows][cols];
        t.bRight = new boolean[rows][cols];
        for (int i = 0; i < rows; i++) {
            double midY = (t.rowEdges[i] + t.rowEdges[i + 1]) / 2;
            for (int j = 0; j < cols; j++) {
                double midX = (t.colEdges[j] + t.colEdges[j + 1]) / 2;
                t.bLeft[i][j] = vLineAt(vs, t.colEdges[j], midY);
                t.bRight[i][j] = vLineAt(vs, t.colEdges[j + 1], midY);
                t.bTop[i][j] = hLineAt(hs, t.rowEdges[i], midX);
                t.bBottom[i][j] = hLineAt(hs, t.rowEdges[i + 1], midX);
            }
        }
        recordRuleWidths(t, hs, vs);
        boolean[][] fillEdge = fillSeparatedRowEdges(t, fills);
        // Vertical merges; label strips never merge.
        for (int j = 0; j < cols; j++)
            for (int i = 0; i < rows; i++) {
                boolean label = t.labelStrips && (i == 0 || j == 0);
                // A row edge counts as open when there is neither a rule nor a fill change. Label
                // strips (row 0 and column 0 when present) never merge.
                boolean topAbsent = i > 0 && !label && !t.bTop[i][j] && !fillEdge[i][j];
                boolean bottomAbsent = i < rows - 1 && !label && !t.bBottom[i][j]
                        && !fillEdge[i + 1][j];
                if (topAbsent) {
                    t.vMerge[i][j] = 2;
                    int master = i - 1;
                    while (master > 0 && t.vMerge[master][j] == 2) master--;
                    t.cells.get(master).get(j).addAll(t.cells.get(i).get(j));
                    t.cells.get(i).get(j).clear();
                } else if (bottomAbsent) t.vMerge[i][j] = 1;
            }
        // Column spans; the label row never spans.
        for (int i = 0; i < rows; i++) {
            int j = 0;
            boolean labelRow = t.labelStrips && i == 0;
            while (j < cols) {
                // A cell already absorbed into a span to its left has no left rule and no
                // synthetic edge, so it is skipped. Its colSpan stays 0.
                if (j > 0 && !labelRow && !t.bLeft[i][j]
                        && !isSyntheticEdge(t.colEdges[j], syntheticEdges))
                {
                    j++;
                    continue;
                }
                int span = 1;
                while (j + span < cols && !labelRow
                        && !t.bRight[i][j + span - 1]
                        && !isSyntheticEdge(t.colEdges[j + span], syntheticEdges))
                {
                    // Runs go to the vertical-merge master of the spanning cell.
                    int target = i;
                    // For a continuation cell the runs go to the master row, since the
                    // continuation's runs were already moved there.
                    if (t.vMerge != null && t.vMerge[target][j] == 2)
                        while (target > 0 && t.vMerge[target][j] == 2) target--;
                    t.cells.get(target).get(j).addAll(t.cells.get(i).get(j + span));
                    t.cells.get(i).get(j + span).clear();
                    t.colSpan[i][j + span] = 0;
                    span++;
                }
                t.colSpan[i][j] = span;
                j += span;
            }
        }
        // Synthetic column rules are not drawn borders.
        if (!synthVs.isEmpty()) {
            var drawnVs = new ArrayList<>(vs);
            drawnVs.removeAll(synthVs);
            for (int i = 0; i < rows; i++) {
                double midY = (t.rowEdges[i] + t.rowEdges[i + 1]) / 2;
                for (int j = 0; j < cols; j++) {
                    t.bLeft[i][j] = vLineAt(drawnVs, t.colEdges[j], midY);
                    t.bRight[i][j] = vLineAt(drawnVs, t.colEdges[j + 1], midY);
                }
            }
        }
        for (var row : t.cells)
            for (var cell : row)
                PosRun.sortReadingOrder(cell, (p, c) ->
                        0.5 * Math.max(p.fontSizePt, 1));
    }

    /**
     * Merges horizontally adjacent cells whose text lines continue across the column edge
     * as one sentence: at least two such lines, or one line when that column edge has two
     * such lines elsewhere. Columns ruled in every live row are never merged.
     */
    private static void mergePhantomRowSplits(Table t) {
        if (t.colSpan == null || t.rows() < 1 || t.cols() < 2) return;
        boolean dbg = System.getenv("CELLMERGEDBG") != null;
        int rows = t.rows(), cols = t.cols();
        int[][] origMatches = new int[rows][cols];
        for (int i = 0; i < rows; i++)
            for (int k = 1; k < cols; k++) {
                var leftCell = t.cells.get(i).get(k - 1);
                var rightCell = t.cells.get(i).get(k);
                // Matches are measured on the cells as they were before any merging in this pass.
                // Corroboration therefore does not depend on merge order.
                origMatches[i][k] = !leftCell.isEmpty() && !rightCell.isEmpty()
                        ? phantomSplitLineMatches(leftCell, rightCell) : 0;
            }
        boolean[] structural = new boolean[cols];
        if (t.bLeft != null) {
            for (int k = 1; k < cols; k++) {
                int live = 0, ruled = 0;
                for (int i = 0; i < rows; i++) {
                    if (t.colSpan[i][k] == 0) continue;
                    live++;
                    if (t.bLeft[i][k]) ruled++;
                }
                // An edge ruled in every live row (at least two) is structural and is never merged
                // across.
                structural[k] = live >= 2 && ruled == live;
            }
        }
        if (System.getenv("PHANTOMDBG") != null)
            System.err.printf(Locale.ROOT, "PHANTOMDBG structural=%s%n", Arrays.toString(structural));
        boolean[] corroborated = new boolean[cols];
        for (int k = 1; k < cols; k++)
            for (int i = 0; i < rows; i++)
                if (origMatches[i][k] >= 2 && !structural[k]) {
                    corroborated[k] = true;
                    break;
                }
        if (System.getenv("PHANTOMDBG") != null)
            System.err.printf(Locale.ROOT, "PHANTOMDBG corroborated=%s%n", Arrays.toString(corroborated));
        for (int i = 0; i < rows; i++) {
            int j = 0;
            while (j < cols) {
                if (t.colSpan[i][j] == 0) {
                    j++;
                    continue;
                }
                int next = j + t.colSpan[i][j];
                if (next < cols && t.colSpan[i][next] != 0) {
                    var left = t.cells.get(i).get(j);
                    var right = t.cells.get(i).get(next);
                    int matches = !left.isEmpty() && !right.isEmpty() ? phantomSplitLineMatches(left, right) : 0;
                    // A single matching line merges only when another row on the same edge showed
                    // two or more matches.
                    boolean viaCorrob = matches >= 1 && matches < 2 && corroborated[next];
                    if (dbg)
                        System.err.printf(Locale.ROOT,
                                "CELLMERGEDBG row=%d colA=%d colB=%d leftRuns=%d rightRuns=%d matches=%d corrob=%b%n",
                                i, j, next, left.size(), right.size(), matches, viaCorrob);
                    // Precedence: (fewer than two matches and not corroborated) OR structural.
                    if (matches < 2 && !viaCorrob || structural[next]) {
                        j = next;
                        continue;
                    }
                    if (dbg)
                        System.err.printf(Locale.ROOT, "CELLMERGEDBG MERGE row=%d col=%d<-%d viaCorrob=%b%n",
                                i, j, next, viaCorrob);
                    left.addAll(right);
                    right.clear();
                    PosRun.sortReadingOrder(left, (p, c) -> 0.5 * Math.max(p.fontSizePt, 1));
                    int afterNext = next + t.colSpan[i][next];
                    t.colSpan[i][j] += t.colSpan[i][next];
                    t.colSpan[i][next] = 0;
                    // j jumps past the absorbed cell. The merged cell is not re-tested against its
                    // new neighbour in this pass.
                    j = afterNext;
                    continue;
                }
                // max guards against a corrupt span of 0 or less, which would otherwise loop
                // forever.
                j = Math.max(next, j + 1);
            }
        }
    }

    /**
     * True unless the left line ends with sentence punctuation, or the right line starts
     * with an upper-case letter or a list marker.
     */
    private static boolean readsAsOneSentence(List<PosRun> left, double ly, List<PosRun> right, double ry) {
        var lt = new StringBuilder();
        var rt = new StringBuilder();
        for (var r : left)
            if (r.text != null && Math.abs(r.y - ly) <= 0.5 * Math.max(r.fontSizePt, 1)) lt.append(r.text);
        for (var r : right)
            if (r.text != null && Math.abs(r.y - ry) <= 0.5 * Math.max(r.fontSizePt, 1)) rt.append(r.text);
        String ls = lt.toString().trim();
        String rs = rt.toString().trim();
        // An empty side counts as continuing, so the decision rests on the other checks.
        if (ls.isEmpty() || rs.isEmpty()) return true;
        if (".!?:;".indexOf(ls.charAt(ls.length() - 1)) >= 0) return false;
        if (Character.isUpperCase(rs.charAt(0))) return false;
        return !LIST_MARKER_HEAD.matcher(rs).find();
    }

    private static final Pattern LIST_MARKER_HEAD =
            Pattern.compile("^(?:\\d+(?:\\.\\d+)*[.)]|[a-zA-Z][.)])\\s*(?=\\p{L})");

    /**
     * Number of left-cell lines that continue on the same baseline in the right cell after
     * a small gap, both with letters, reading as one sentence.
     */
    private static int phantomSplitLineMatches(List<PosRun> left, List<PosRun> right) {
        List<double[]> leftLines = cellInkLines(left);
        List<double[]> rightLines = cellInkLines(right);
        if (leftLines.isEmpty() || rightLines.isEmpty()) return 0;
        double fs = medianFontSize(left, right);
        // The allowed gap is 2.5 font sizes, clamped to 4..20 pt. At 7 pt text that gives 17.5 pt.
        double maxGap = Math.min(20, Math.max(4, 2.5 * fs));
        int matches = 0;
        for (double[] ll : leftLines) {
            for (double[] rl : rightLines) {
                if (Math.abs(ll[0] - rl[0]) > 0.4 * Math.max(fs, 1)) continue;
                double gap = rl[1] - ll[2];
                boolean pass = gap >= 0 && gap <= maxGap && hasLetter(left, ll[0]) && hasLetter(right, rl[0])
                        && !rightLineLeadsWithGlyphMarker(right, rl[0])
                        && readsAsOneSentence(left, ll[0], right, rl[0]);
                if (System.getenv("CELLMERGEDBGV") != null)
                    System.err.printf(Locale.ROOT, "CELLMERGEDBGV ly=%.1f ry=%.1f gap=%.2f maxGap=%.2f pass=%b%n",
                            ll[0], rl[0], gap, maxGap, pass);
                if (!pass) continue;
                matches++;
                // Each left line counts at most once, even if several right lines fit.
                break;
            }
        }
        return matches;
    }

    /** True when the leftmost run of the line starts with a private-use glyph (a symbol-font marker). */
    private static boolean rightLineLeadsWithGlyphMarker(List<PosRun> right, double y) {
        PosRun leftmost = null;
        for (var r : right)
            if (r.text != null && !r.text.isBlank() && Math.abs(r.y - y) <= 0.5 * Math.max(r.fontSizePt, 1)
                    && (leftmost == null || r.x < leftmost.x))
                leftmost = r;
        if (leftmost == null) return false;
        String s = leftmost.text.trim();
        // The Unicode private-use area, U+E000..U+F8FF.
        return !s.isEmpty() && s.charAt(0) >= '\ue000' && s.charAt(0) <= '\uf8ff';
    }

    private static boolean hasLetter(List<PosRun> cell, double y) {
        for (var r : cell) {
            if (r.text == null || Math.abs(r.y - y) > 0.5 * Math.max(r.fontSizePt, 1)) continue;
            for (int k = 0; k < r.text.length(); k++)
                if (Character.isLetter(r.text.charAt(k))) return true;
        }
        return false;
    }

    /** Median positive font size of both cells, 7 when there is none. */
    private static double medianFontSize(List<PosRun> left, List<PosRun> right) {
        var sizes = new ArrayList<Double>();
        for (var r : left) if (r.fontSizePt > 0) sizes.add(r.fontSizePt);
        for (var r : right) if (r.fontSizePt > 0) sizes.add(r.fontSizePt);
        // 7 pt is the fallback when neither cell has a positive size.
        if (sizes.isEmpty()) return 7.0;
        Collections.sort(sizes);
        return sizes.get(sizes.size() / 2);
    }

    /**
     * Records the widest horizontal rule at each row edge (at least 0.5 pt) when any is
     * wider than 0.5 pt, and the median vertical rule width as outer border width.
     */
    private static void recordRuleWidths(Table t, List<double[]> hs, List<double[]> vs) {
        int rows = t.rows();
        double[] rw = new double[rows + 1];
        boolean any = false;
        for (int e = 0; e <= rows; e++) {
            double best = 0;
            for (var s : hs)
                if (Math.abs(s[0] - t.rowEdges[e]) <= TOL) best = Math.max(best, s[3]);
            // Every edge gets at least 0.5 pt. The array is stored only when some edge has a
            // thicker rule, so plain hairline tables leave rowRuleWidthPt null.
            rw[e] = Math.max(0.5, best);
            any |= rw[e] > 0.5;
        }
        if (any) t.rowRuleWidthPt = rw;
        var vw = new ArrayList<Double>();
        for (var s : vs) if (s[3] > 0.05) vw.add(s[3]);
        if (!vw.isEmpty()) {
            Collections.sort(vw);
            // Upper median for even counts. For widths {0.5, 1, 1, 2}, index 2 gives 1.0.
            double median = vw.get(vw.size() / 2);
            t.outerBorderPt = Math.max(0.5, median);
        }
    }

    /** A vertical rule at column edge {@code x} covering {@code yMid}, within {@code TOL}. */
    private static boolean vLineAt(List<double[]> vs, double x, double yMid) {
        for (var s : vs)
            if (Math.abs(s[0] - x) <= TOL && yMid >= s[1] - TOL && yMid <= s[2] + TOL) return true;
        return false;
    }

    /** A horizontal rule at row edge {@code y} covering {@code xMid}, within {@code TOL}. */
    private static boolean hLineAt(List<double[]> hs, double y, double xMid) {
        for (var s : hs)
            if (Math.abs(s[0] - y) <= TOL && xMid >= s[1] - TOL && xMid <= s[2] + TOL) return true;
        return false;
    }

    /** True for grey-ish colours whose channels differ by at most 24. */
    private static boolean isAchromatic(int rgb) {
        // Treats rgb as packed 0xRRGGBB. For example, 0x808080 gives a spread of 0 (achromatic),
        // while 0x4080C0 gives 128 (coloured).
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        int lo = Math.min(r, Math.min(g, b)), hi = Math.max(r, Math.max(g, b));
        return hi - lo <= 24;
    }

    /** Index of the band between edges that contains {@code v}, or -1. */
    private static int band(double[] edges, double v) {
        // The first pass uses half-open bands, so a value exactly on an interior edge belongs to
        // the band below (the higher index). Only when that misses does the tolerant pass run, and
        // there the lower band wins on overlap.
        for (int i = 0; i < edges.length - 1; i++)
            if (v >= edges[i] && v < edges[i + 1]) return i;
        // Second pass with tolerance.
        for (int i = 0; i < edges.length - 1; i++)
            if (v >= edges[i] - TOL && v < edges[i + 1] + TOL) return i;
        return -1;
    }

    /**
     * For a uniform grid of at least 3x3 cells with short unrotated labels centred next to
     * all but at most one row on the left and above all but at most one column on top,
     * returns {rowEdges, colEdges} extended by a label row and column, or {@code null}.
     * No rule may cross the label strips.
     */
    static double[][] labelStrips(
            double[] rowEdges,
            double[] colEdges,
            List<PosRun> runs,
            List<double[]> rules
    ) {
        int rows = rowEdges.length - 1, cols = colEdges.length - 1;
        if (rows < 3 || cols < 3) return null;
        // The median step uses the upper middle for even counts.
        double colW = medianStep(colEdges), rowH = medianStep(rowEdges);
        // Steps must stay within 0.75..1.33 of the median. For a 20 pt median, 15..26.67 pt is
        // accepted.
        if (!uniformSteps(colEdges, colW) || !uniformSteps(rowEdges, rowH)) return null;
        double x0 = colEdges[0], x1 = colEdges[cols], y0 = rowEdges[0], y1 = rowEdges[rows];
        double leftMin = x0 - 1.5 * colW, topMin = y0 - 1.5 * rowH;
        var rowLabel = new boolean[rows];
        var colLabel = new boolean[cols];
        double labelLeft = x0, labelTop = y0;
        for (var r : runs) {
            if (r.invisible || r.isHeaderFooter || r.text == null || r.text.isBlank()) continue;
            double cx = r.x + r.width / 2, cy = r.y - 0.3 * r.fontSizePt;
            boolean left = cx >= leftMin && cx < x0 && cy >= y0 && cy <= y1;
            boolean top = cy >= topMin && cy < y0 && cx >= x0 && cx <= x1;
            if (!left && !top) continue;
            // Labels are short and unrotated.
            if (r.rotated || r.text.strip().length() > 3) return null;
            if (left) {
                int i = band(rowEdges, cy);
                if (i < 0) return null;
                double h = rowEdges[i + 1] - rowEdges[i];
                // A second label for the same row, a label poking into the grid, or one off-centre
                // by more than a quarter of the row cancels everything.
                if (r.x + r.width > x0 + 0.5 || rowLabel[i]
                        || Math.abs(cy - (rowEdges[i] + h / 2)) > 0.25 * h) return null;
                rowLabel[i] = true;
                labelLeft = Math.min(labelLeft, r.x);
            } else {
                int j = band(colEdges, cx);
                if (j < 0) return null;
                double w = colEdges[j + 1] - colEdges[j];
                if (r.y > y0 + 0.5 || colLabel[j]
                        || Math.abs(cx - (colEdges[j] + w / 2)) > 0.25 * w) return null;
                colLabel[j] = true;
                labelTop = Math.min(labelTop, r.y - r.fontSizePt);
            }
        }
        // All but one row and all but one column must carry a label.
        if (count(rowLabel) < rows - 1 || count(colLabel) < cols - 1) return null;
        // The new strip edges sit 2 pt beyond the outermost label ink.
        double nx = labelLeft - 2, ny = labelTop - 2;
        for (var r : rules) {
            // Any rule reaching into the new strips means the area is already structured, so the
            // labels are not adopted.
            boolean inLeft = r[2] > nx && r[0] < x0 - 1.0 && r[3] > y0 && r[1] < y1;
            boolean inTop = r[3] > ny && r[1] < y0 - 1.0 && r[2] > x0 && r[0] < x1;
            if (inLeft || inTop) return null;
        }
        var re = new double[rows + 2];
        var ce = new double[cols + 2];
        re[0] = ny;
        System.arraycopy(rowEdges, 0, re, 1, rows + 1);
        ce[0] = nx;
        System.arraycopy(colEdges, 0, ce, 1, cols + 1);
        return new double[][]{re, ce};
    }

    private static double medianStep(double[] edges) {
        double[] steps = new double[edges.length - 1];
        for (int i = 0; i < steps.length; i++) steps[i] = edges[i + 1] - edges[i];
        Arrays.sort(steps);
        return steps[steps.length / 2];
    }

    private static boolean uniformSteps(double[] edges, double median) {
        for (int i = 0; i + 1 < edges.length; i++) {
            double s = edges[i + 1] - edges[i];
            if (s < 0.75 * median || s > median * 4 / 3) return false;
        }
        return true;
    }

    private static int count(boolean[] flags) {
        int n = 0;
        for (boolean f : flags) n += f ? 1 : 0;
        return n;
    }

    /** Sorts the values and merges runs of values less than {@code TOL} apart into their mean. */
    private static double[] cluster(List<Double> vals) {
        // Returns an empty array for no values. Clustering is chained: each value is compared with
        // the previous one, not with the cluster start, so 10, 12.5, 15, 17.5 all fall into one
        // edge (mean 13.75) although the ends are 7.5 apart.
        if (vals.isEmpty()) return new double[0];
        Collections.sort(vals);
        List<Double> edges = new ArrayList<>();
        double sum = vals.get(0);
        int cnt = 1;
        double last = vals.get(0);
        for (int i = 1; i < vals.size(); i++) {
            double v = vals.get(i);
            // A gap strictly greater than TOL starts a new edge; values exactly 3.0 apart still
            // merge.
            if (v - last > TOL) {
                edges.add(sum / cnt);
                sum = 0;
                cnt = 0;
            }
            sum += v;
            cnt++;
            last = v;
        }
        edges.add(sum / cnt);
        double[] out = new double[edges.size()];
        for (int i = 0; i < out.length; i++) out[i] = edges.get(i);
        return out;
    }
}
