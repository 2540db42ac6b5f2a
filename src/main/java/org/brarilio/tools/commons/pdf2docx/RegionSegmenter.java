package org.brarilio.tools.commons.pdf2docx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Region hierarchy for the layout model: turns the page's positioned objects
 * (text runs + images) into a tree of regions by recursive projection-gap cuts
 * (recursive XY-cut), keeping cuts out of the interior of detected tables and
 * marking column groups whose rows align as grids.
 */
final class RegionSegmenter {

    /** Minimum column gap, in multiples of the median font size. */
    static final double COLUMN_GAP_EM = 1.2;
    /** Minimum band gap, in multiples of the median font size. */
    static final double BAND_GAP_EM = 0.7;

    private static final int MAX_DEPTH = 12;

    private RegionSegmenter() {}

    /** Segments the page; gaps that would cut through a detected table's box are not used as cuts. */
    static Region segment(PageTextExtractor.PageExtract ex) {
        List<Table> tables = new ArrayList<>();
        for (Table t : TableDetector.detectAll(ex)) {
            // Tables flagged by singleColumnMegaCell get no box and never block cuts.
            if (!TableDetector.singleColumnMegaCell(t)) {
                tables.add(t);
            }
        }
        List<double[]> tableBoxes = new ArrayList<>();
        for (Table t : tables) {
            // The box spans from the first to the last column and row edge, stored as {x0, y0, x1,
            // y1}.
            tableBoxes.add(new double[]{t.colEdges[0], t.rowEdges[0],
                    t.colEdges[t.colEdges.length - 1], t.rowEdges[t.rowEdges.length - 1]});
        }
        // When the SEGDBG environment variable is set, the table boxes are logged to stderr. This
        // has no effect on the result.
        if (System.getenv("SEGDBG") != null) {
            StringBuilder bs = new StringBuilder();
            for (double[] b : tableBoxes) {
                bs.append(String.format(Locale.ROOT, " [%.0f,%.0f %.0fx%.0f]",
                        b[0], b[1], b[2] - b[0], b[3] - b[1]));
            }
            System.err.printf(Locale.ROOT, "SEGDBG segment %.0fx%.0f runs=%d boxes=%d%s%n",
                    ex.widthPt, ex.heightPt, ex.runs.size(), tableBoxes.size(), bs);
        }
        return cut(buildAtoms(ex), 0, tableBoxes, tables);
    }

    // ---- atoms ----

    private static List<RegionAtom> buildAtoms(PageTextExtractor.PageExtract ex) {
        List<RegionAtom> atoms = new ArrayList<>();
        for (PosRun r : ex.runs) {
            if (r.text == null || r.text.isEmpty() || r.rotated || r.invisible || r.isHeaderFooter) {
                continue;
            }
            RegionAtom a = new RegionAtom();
            a.run = r;
            // The font size is floored at 1pt, so zero or negative sizes still give a box with
            // height and a positive em for the thresholds.
            a.fs = Math.max(r.fontSizePt, 1.0);
            a.x0 = r.x;
            a.x1 = r.right();
            // The baseline sits at r.y and the box reaches 0.8 em above it and 0.2 em below, so y
            // grows downward. For example, fs 10 at y 100 gives the box 92..102.
            a.y0 = r.y - a.fs * 0.8;   // ascender .. descender around the baseline
            a.y1 = r.y + a.fs * 0.2;
            atoms.add(a);
        }
        double pageArea = Math.max(ex.widthPt * ex.heightPt, 1.0);
        for (PosImage im : ex.images) {
            // Images covering more than 70% of the page are skipped, so one background image
            // cannot bridge every gap.
            if (im.width * im.height > 0.70 * pageArea) {
                continue;   // page-filling artwork
            }
            RegionAtom a = new RegionAtom();
            a.image = im;
            a.fs = 12.0;   // no glyphs: a nominal size keeps thresholds sane
            a.x0 = im.x;
            a.y0 = im.y;
            a.x1 = im.x + im.width;
            a.y1 = im.y + im.height;
            atoms.add(a);
        }
        return atoms;
    }

    /** Median font size of the text atoms, fallback 12 (image-only sets). */
    private static double medFs(List<RegionAtom> atoms) {
        double[] s = atoms.stream().filter(w -> !w.isImage()).mapToDouble(w -> w.fs).sorted().toArray();
        // For an even count this takes the upper median, e.g. sizes {9,10,11,12} give 11.
        return s.length == 0 ? 12.0 : s[s.length / 2];
    }

    // ---- cut ----

    /**
     * Union-projection gaps on one axis. For vertical gaps, gaps that are only
     * bridged by a single whitespace-only atom are added back when both sides
     * span two or more lines.
     */
    private static List<double[]> gaps(List<RegionAtom> atoms, boolean vertical, double thresh, double fs) {
        List<double[]> out = sweepGaps(atoms, vertical, thresh, null);
        if (vertical) {
            out = reinstateTippingBlankGaps(atoms, out, thresh, fs);
        }
        return out;
    }

    private static List<double[]> sweepGaps(List<RegionAtom> atoms, boolean vertical, double thresh,
                                            RegionAtom exclude) {
        List<double[]> iv = new ArrayList<>();
        for (RegionAtom w : atoms) {
            if (w == exclude) continue;
            iv.add(vertical ? new double[]{w.x0, w.x1} : new double[]{w.y0, w.y1});
        }
        // With no intervals there are no gaps, which also covers the case where the only atom is
        // the excluded one.
        if (iv.isEmpty()) return new ArrayList<>();
        iv.sort(Comparator.comparingDouble(z -> z[0]));
        List<double[]> out = new ArrayList<>();
        double cover = iv.get(0)[1];
        for (int i = 1; i < iv.size(); i++) {
            // Each gap is measured from the running maximum right edge, so a short interval nested
            // inside a longer one cannot open a false gap. For example, [0,10], [2,4], [20,30]
            // with threshold 5 give the single gap [10,20].
            if (iv.get(i)[0] - cover >= thresh) out.add(new double[]{cover, iv.get(i)[0]});
            cover = Math.max(cover, iv.get(i)[1]);
        }
        return out;
    }

    /** Adds vertical gaps that open when one whitespace-only atom is left out, if both sides span two or more lines; overlapping gaps are merged. */
    private static List<double[]> reinstateTippingBlankGaps(List<RegionAtom> atoms, List<double[]> base,
                                                            double thresh, double fs) {
        List<double[]> extra = null;
        for (RegionAtom w : atoms) {
            if (!isBlankTextAtom(w)) continue;
            // The sweep is repeated with this blank atom left out. A gap is a candidate only if
            // the blank atom actually overlaps it and the base gaps do not already cover it.
            for (double[] g : sweepGaps(atoms, true, thresh, w)) {
                if (w.x1 <= g[0] || w.x0 >= g[1] || coveredBy(base, g)) continue;
                if (bothSidesMultiLine(atoms, g, fs)) {
                    if (extra == null) extra = new ArrayList<>();
                    extra.add(g);
                }
            }
        }
        if (extra == null) return base;
        List<double[]> merged = new ArrayList<>(base);
        merged.addAll(extra);
        merged.sort(Comparator.comparingDouble(z -> z[0]));
        List<double[]> out = new ArrayList<>();
        for (double[] g : merged) {
            // Gaps that touch or overlap are merged into one, so a reinstated gap that joins a
            // base gap gives a single cut instead of two close midpoints.
            if (!out.isEmpty() && g[0] <= out.get(out.size() - 1)[1]) {
                out.get(out.size() - 1)[1] = Math.max(out.get(out.size() - 1)[1], g[1]);
            } else {
                out.add(new double[]{g[0], g[1]});
            }
        }
        return out;
    }

    private static boolean isBlankTextAtom(RegionAtom w) {
        return !w.isImage() && w.run != null && w.run.text != null && w.run.text.isBlank();
    }

    private static boolean coveredBy(List<double[]> base, double[] g) {
        for (double[] b : base) {
            // The 0.01pt slack absorbs floating-point noise between two sweeps over the same
            // coordinates.
            if (b[0] <= g[0] + 0.01 && b[1] >= g[1] - 0.01) return true;
        }
        return false;
    }

    /** Both sides of a prospective cut spread their non-blank atoms over two or more distinct lines. */
    private static boolean bothSidesMultiLine(List<RegionAtom> atoms, double[] g, double fs) {
        // Atoms that straddle the gap belong to neither side.
        return countDistinctLines(atoms, w -> w.x1 <= g[0] + 0.01, fs) >= 2
                && countDistinctLines(atoms, w -> w.x0 >= g[1] - 0.01, fs) >= 2;
    }

    private static int countDistinctLines(List<RegionAtom> atoms, Predicate<RegionAtom> side, double fs) {
        List<Double> ys = new ArrayList<>();
        for (RegionAtom w : atoms) {
            if (!isBlankTextAtom(w) && side.test(w)) ys.add(w.cy());
        }
        Collections.sort(ys);
        int lines = 0;
        double last = Double.NEGATIVE_INFINITY;
        for (double y : ys) {
            // Lines are chained by comparing each y to the previous one, not to the first y of the
            // line. Centres that keep drifting by 0.6 em or less therefore stay in one line.
            if (lines == 0 || y - last > 0.6 * fs) lines++;
            last = y;
        }
        return lines;
    }

    private static Region cut(List<RegionAtom> atoms, int depth, List<double[]> tableBoxes,
                              List<Table> tables) {
        Region region = new Region(atoms);
        // depth > MAX_DEPTH lets depths 0 through 12 cut. A region at depth 13 is always a leaf,
        // which bounds the recursion even when cuts keep succeeding.
        if (atoms.size() < 2 || depth > MAX_DEPTH) {
            return region;   // leaf
        }
        double fs = medFs(atoms);
        double bandT = BAND_GAP_EM * fs;
        double colT = COLUMN_GAP_EM * fs;
        List<double[]> rawHg = gaps(atoms, false, bandT, fs);
        List<double[]> rawVg = gaps(atoms, true, colT, fs);
        // Gaps through the interior of a detected table box are not cuts.
        List<double[]> hg = allowedGaps(rawHg, tableBoxes, false, atoms);
        List<double[]> vg = allowedGaps(rawVg, tableBoxes, true, atoms);
        // No regular gap at all: try a narrower gutter between two offset
        // text stacks that never share a line.
        boolean offsetCut = false;
        // This tests the raw gaps, not the filtered ones. A region whose gaps were removed only
        // because they lie inside a table never gets an offset cut.
        if (rawHg.isEmpty() && rawVg.isEmpty()) {
            double[] og = offsetStackGap(atoms, fs);
            // The offset gutter is used only when it does not fall inside a table box.
            if (og != null && allowedGaps(List.of(og), tableBoxes, true, atoms).size() == 1) {
                vg = new ArrayList<>();
                vg.add(og);
                offsetCut = true;
            }
        }
        // Where column gaps exist, also add narrower line-local gutters.
        if (!vg.isEmpty()) {
            List<double[]> narrow = allowedGaps(lineLocalGutters(atoms, fs, colT),
                    tableBoxes, true, atoms);
            if (!narrow.isEmpty()) {
                vg = new ArrayList<>(vg);
                vg.addAll(narrow);
                vg.sort(Comparator.comparingDouble(z -> z[0]));
            }
        }

        if (hg.isEmpty() && vg.isEmpty()) {
            // With no raw gaps there was nothing to reject, so a table match alone is not enough
            // here. The image-filled grid test must also pass.
            if (rawHg.isEmpty() && rawVg.isEmpty()) {
                // Nothing separates this region at all: it becomes a grid only
                // when it matches a table whose cells are filled by images.
                Table m = matchingTable(region, tableBoxes, tables);
                if (m != null && imageFilledGrid(m, region)) {
                    region.sourceTable = m;
                    region.grid = true;
                    region.gridCols = m.cols();
                    region.gridRows = m.rows();
                }
            } else {
                // All gaps lay inside a table box: the region is that table.
                region.sourceTable = matchingTable(region, tableBoxes, tables);
                region.grid = region.sourceTable != null;
                if (region.grid) {
                    region.gridCols = region.sourceTable.cols();
                    region.gridRows = region.sourceTable.rows();
                }
            }
            // Table box edges that split the atoms still serve as cuts.
            List<double[]> edgeHg = boxEdgeGaps(atoms, tableBoxes, false);
            List<double[]> edgeVg = boxEdgeGaps(atoms, tableBoxes, true);
            if (edgeHg.isEmpty() && edgeVg.isEmpty()) {
                return region;
            }
            hg = edgeHg;
            vg = edgeVg;
        }
        // Strongest axis wins: the widest gap normalised by that axis'
        // own threshold.
        double hBest = hg.stream().mapToDouble(g -> g[1] - g[0]).max().orElse(0);
        double vBest = vg.stream().mapToDouble(g -> g[1] - g[0]).max().orElse(0);
        // Each width is divided by its own threshold, and ties go vertical. For example, with fs
        // 10 (colT 12, bandT 7), a 18pt column gap scores 1.5 and a 14pt band gap scores 2.0, so
        // the band wins.
        boolean vertical = !vg.isEmpty() && (hg.isEmpty() || vBest / colT >= hBest / bandT);
        List<double[]> gg = vertical ? vg : hg;
        // Each cut is placed at the midpoint of its gap.
        double[] cuts = gg.stream().mapToDouble(g -> (g[0] + g[1]) / 2.0).sorted().toArray();
        List<List<RegionAtom>> parts = new ArrayList<>();
        for (int i = 0; i <= cuts.length; i++) {
            parts.add(new ArrayList<>());
        }
        for (RegionAtom w : atoms) {
            double c = vertical ? w.cx() : w.cy();
            int slot = 0;
            // An atom goes to the slot after the last cut at or below its centre, so a centre
            // exactly on a cut goes to the later part.
            while (slot < cuts.length && c >= cuts[slot]) {
                slot++;
            }
            parts.get(slot).add(w);
        }
        // Parts left empty are dropped. When fewer than two remain, the cut separated nothing and
        // the region stays a leaf.
        parts.removeIf(List::isEmpty);
        if (parts.size() < 2) {
            return region;
        }
        // When the columns never share a 4pt vertical band they are stacked blocks, not
        // side-by-side columns. A horizontal cut then describes the layout better.
        if (vertical && !columnsOverlapVertically(parts)) {
            // The column parts never share a vertical band: cut horizontally
            // instead, or keep the region whole if no band gap exists.
            List<double[]> hg2 = allowedGaps(gaps(atoms, false, bandT, fs), tableBoxes, false, atoms);
            if (hg2.isEmpty()) {
                return region;
            }
            vertical = false;
            cuts = hg2.stream().mapToDouble(g -> (g[0] + g[1]) / 2.0).sorted().toArray();
            parts = new ArrayList<>();
            for (int i = 0; i <= cuts.length; i++) {
                parts.add(new ArrayList<>());
            }
            for (RegionAtom w : atoms) {
                double c = w.cy();
                int slot = 0;
                while (slot < cuts.length && c >= cuts[slot]) {
                    slot++;
                }
                parts.get(slot).add(w);
            }
            parts.removeIf(List::isEmpty);
            if (parts.size() < 2) {
                return region;
            }
        }
        region.axis = vertical ? 'V' : 'H';
        for (List<RegionAtom> p : parts) {
            region.children.add(cut(p, depth + 1, tableBoxes, tables));
        }
        if (vertical) {
            detectGrid(region, fs);
            // Offset stacks apply only to a two-part offset cut that is not a grid.
            region.offsetStacks = offsetCut && !region.grid && region.children.size() == 2;
        }
        return region;
    }

    /**
     * The single narrow vertical gap of a text-only region whose two sides each
     * span two or more lines and share no line (no baselines closer than
     * {@link #OFFSET_STACK_BASELINE_EM} times the smaller font size); null otherwise.
     */
    static double[] offsetStackGap(List<RegionAtom> atoms, double fs) {
        for (RegionAtom w : atoms) {
            // Text-only regions.
            if (w.isImage() || w.run == null) return null;
        }
        // The gutter may be as narrow as 0.6 em, half the regular column threshold, but it must be
        // the only one.
        List<double[]> gs = sweepGaps(atoms, true, OFFSET_STACK_MIN_GAP_EM * fs, null);
        if (gs.size() != 1) return null;
        double[] g = gs.get(0);
        if (!bothSidesMultiLine(atoms, g, fs)) return null;
        // Any line shared across the gap rejects it.
        for (RegionAtom left : atoms) {
            if (isBlankTextAtom(left) || left.x1 > g[0] + 0.01) continue;
            for (RegionAtom right : atoms) {
                if (isBlankTextAtom(right) || right.x0 < g[1] - 0.01) continue;
                // Baselines (run.y) are compared here, not box centres, so runs with different
                // sizes on one line still match.
                if (Math.abs(left.run.y - right.run.y)
                        < OFFSET_STACK_BASELINE_EM * Math.min(left.fs, right.fs)) {
                    return null;
                }
            }
        }
        return g;
    }

    static final double OFFSET_STACK_MIN_GAP_EM = 0.6;
    /** Baselines closer than this, in multiples of the smaller font size, count as the same line. */
    static final double OFFSET_STACK_BASELINE_EM = 0.5;

    /** Text that starts with a list marker: a bullet/dash, a number or a single letter followed by '.' or ')'. */
    static final Pattern LIST_MARKER =
            Pattern.compile("^(?:[-\\u2013\\u2022\\u00b7\\u25aa\\u25e6\\u25cf\\u25a0*]|\\d{1,3}[.)]|[a-zA-Z][.)])(?:\\s.*)?$");

    /**
     * Gutters narrower than the column threshold in text-only regions. A gutter
     * is kept when no line is shared across it by close neighbours (closer than
     * {@link #LINE_LOCAL_SHARED_GAP_COLS} column thresholds), its left side spans
     * at least {@link #LINE_LOCAL_GUTTER_MIN_LINES} lines, both sides start on the
     * same line, and at least {@link #LINE_LOCAL_MARKER_SHARE} of the left lines'
     * count are list-marker atoms.
     */
    static final int LINE_LOCAL_GUTTER_MIN_LINES = 3;
    static final double LINE_LOCAL_SHARED_GAP_COLS = 2.0;
    static final double LINE_LOCAL_MARKER_SHARE = 0.5;

    static List<double[]> lineLocalGutters(List<RegionAtom> atoms, double fs, double colT) {
        List<double[]> out = new ArrayList<>();
        for (RegionAtom w : atoms) {
            if (w.isImage() || w.run == null) return out;   // text-only regions
        }
        for (double[] g : sweepGaps(atoms, true, OFFSET_STACK_MIN_GAP_EM * fs, null)) {
            // Only gutters from 0.6 em up to, but not including, colT are considered. Wider
            // gutters are already regular column gaps.
            if (g[1] - g[0] >= colT) continue;   // wide gutters are regular column gaps
            boolean ok = true;
            for (RegionAtom left : atoms) {
                if (!ok) break;
                if (isBlankTextAtom(left) || left.x1 > g[0] + 0.01) continue;
                for (RegionAtom right : atoms) {
                    if (isBlankTextAtom(right) || right.x0 < g[1] - 0.01) continue;
                    // A shared line rejects the gutter only when the two runs are also closer than
                    // 2 column thresholds. Far-apart runs on one baseline, such as right-aligned
                    // page numbers, do not block it.
                    if (Math.abs(left.run.y - right.run.y)
                                    < OFFSET_STACK_BASELINE_EM * Math.min(left.fs, right.fs)
                            && right.x0 - left.x1 < LINE_LOCAL_SHARED_GAP_COLS * colT) {
                        // A line continues close across the gutter.
                        ok = false;
                        break;
                    }
                }
            }
            int leftLines = countDistinctLines(atoms, w -> w.x1 <= g[0] + 0.01, fs);
            // For example, 6 left lines need at least 3 marker atoms on the left. The top atoms on
            // both sides must also share a baseline.
            if (ok && leftLines >= LINE_LOCAL_GUTTER_MIN_LINES
                    && sharedHeadLine(atoms, g)
                    && markerAtoms(atoms, g) >= LINE_LOCAL_MARKER_SHARE * leftLines) {
                out.add(g);
            }
        }
        return out;
    }

    private static int markerAtoms(List<RegionAtom> atoms, double[] g) {
        int n = 0;
        for (RegionAtom w : atoms) {
            // Markers are counted per atom, not per line, so several marker atoms on one line all
            // count.
            if (!isBlankTextAtom(w) && w.x1 <= g[0] + 0.01
                    && LIST_MARKER.matcher(w.run.text.strip()).matches()) n++;
        }
        return n;
    }

    /** The topmost atoms on both sides of the gap sit on the same line. */
    private static boolean sharedHeadLine(List<RegionAtom> atoms, double[] g) {
        RegionAtom left = null, right = null;
        for (RegionAtom w : atoms) {
            if (isBlankTextAtom(w)) continue;
            // The smallest y is the topmost, because y grows downward. An atom straddling the gap
            // belongs to neither side.
            if (w.x1 <= g[0] + 0.01 && (left == null || w.run.y < left.run.y)) {
                left = w;
            } else if (w.x0 >= g[1] - 0.01 && (right == null || w.run.y < right.run.y)) {
                right = w;
            }
        }
        return left != null && right != null
                && Math.abs(left.run.y - right.run.y)
                        < OFFSET_STACK_BASELINE_EM * Math.min(left.fs, right.fs);
    }

    /**
     * Drops gaps whose centre lies more than 2pt inside a table box on the cut
     * axis, for boxes that overlap the atoms' extent on the other axis.
     */
    private static List<double[]> allowedGaps(List<double[]> gs, List<double[]> tableBoxes,
                                              boolean vertical, List<RegionAtom> atoms) {
        if (tableBoxes.isEmpty() || gs.isEmpty()) return gs;
        double aLo = Double.MAX_VALUE, aHi = -Double.MAX_VALUE;
        for (RegionAtom w : atoms) {
            double lo = vertical ? w.y0 : w.x0, hi = vertical ? w.y1 : w.x1;
            aLo = Math.min(aLo, lo);
            aHi = Math.max(aHi, hi);
        }
        List<double[]> out = new ArrayList<>();
        for (double[] g : gs) {
            double c = (g[0] + g[1]) / 2;
            boolean cutsBox = false;
            for (double[] b : tableBoxes) {
                double lo = vertical ? b[0] : b[1], hi = vertical ? b[2] : b[3];
                double oLo = vertical ? b[1] : b[0], oHi = vertical ? b[3] : b[2];
                // A gap is rejected only if its centre lies more than 2pt inside the box. Gaps
                // that hug a box edge therefore remain usable.
                if (c > lo + 2 && c < hi - 2
                        && Math.min(aHi, oHi) - Math.max(aLo, oLo) > 0) {
                    cutsBox = true;
                    break;
                }
            }
            if (!cutsBox) out.add(g);
        }
        return out;
    }

    /** Thin cuts at table box edges on this axis that have atom centres on both sides. */
    private static List<double[]> boxEdgeGaps(List<RegionAtom> atoms, List<double[]> tableBoxes, boolean vertical) {
        if (tableBoxes.isEmpty()) return Collections.emptyList();
        double lx0 = Double.MAX_VALUE, lx1 = -Double.MAX_VALUE;
        double ly0 = Double.MAX_VALUE, ly1 = -Double.MAX_VALUE;
        for (RegionAtom w : atoms) {
            lx0 = Math.min(lx0, w.x0);
            lx1 = Math.max(lx1, w.x1);
            ly0 = Math.min(ly0, w.y0);
            ly1 = Math.max(ly1, w.y1);
        }
        List<double[]> out = new ArrayList<>();
        for (double[] b : tableBoxes) {
            boolean otherAxisOverlaps = vertical
                    ? Math.min(ly1, b[3]) - Math.max(ly0, b[1]) > 0
                    : Math.min(lx1, b[2]) - Math.max(lx0, b[0]) > 0;
            if (!otherAxisOverlaps) continue;
            for (double edge : new double[]{vertical ? b[0] : b[1], vertical ? b[2] : b[3]}) {
                // The edge must split the atoms: centres more than half a point before and after it.
                boolean before = false, after = false;
                for (RegionAtom w : atoms) {
                    double c = vertical ? w.cx() : w.cy();
                    // Centres within 0.5pt of the edge count for neither side.
                    if (c < edge - 0.5) {
                        before = true;
                    } else if (c > edge + 0.5) {
                        after = true;
                    }
                }
                if (before && after) {
                    out.add(new double[]{edge - 0.25, edge + 0.25});
                }
            }
        }
        return out;
    }

    /** The first table whose box contains this region's extent, with 4pt tolerance; null if none. */
    private static Table matchingTable(Region region, List<double[]> tableBoxes, List<Table> tables) {
        // The text atoms' extent is used when the region has text; otherwise the region's bounds.
        double tx0 = region.x0, ty0 = region.y0, tx1 = region.x1, ty1 = region.y1;
        double lx0 = Double.MAX_VALUE, ly0 = Double.MAX_VALUE;
        double lx1 = -Double.MAX_VALUE, ly1 = -Double.MAX_VALUE;
        boolean hasText = false;
        for (RegionAtom w : region.atoms) {
            if (!w.isImage()) {
                hasText = true;
                lx0 = Math.min(lx0, w.x0);
                ly0 = Math.min(ly0, w.y0);
                lx1 = Math.max(lx1, w.x1);
                ly1 = Math.max(ly1, w.y1);
            }
        }
        if (hasText) {
            tx0 = lx0;
            ty0 = ly0;
            tx1 = lx1;
            ty1 = ly1;
        }
        for (int i = 0; i < tableBoxes.size(); i++) {
            double[] b = tableBoxes.get(i);
            // Boxes are tried in detection order and the first containing box wins. The 4pt slack
            // allows text that slightly overhangs the box.
            if (tx0 >= b[0] - 4 && tx1 <= b[2] + 4 && ty0 >= b[1] - 4 && ty1 <= b[3] + 4) {
                return tables.get(i);
            }
        }
        return null;
    }

    /**
     * Image-data-grid test for gapless regions: a table of at least 2x2 cells
     * whose cell occupancy counting the region's images (per
     * {@link LayoutReconstructor#imageAwareCellOccupancy}) is 75% or more and
     * higher than its emitted-table occupancy.
     */
    private static boolean imageFilledGrid(Table t, Region region) {
        if (t.rows() < 2 || t.cols() < 2) return false;
        List<PosImage> imgs = new ArrayList<>();
        for (RegionAtom w : region.atoms) {
            if (w.isImage()) imgs.add(w.image);
        }
        if (imgs.isEmpty()) return false;
        double withImages = LayoutReconstructor.imageAwareCellOccupancy(t, imgs);
        // The grid must reach 75% occupancy with images and must also gain over the emitted-table
        // occupancy, so a table already filled by text does not qualify.
        return withImages >= 0.75 && withImages > LayoutReconstructor.emittedCellOccupancy(t);
    }

    private static boolean columnsOverlapVertically(List<List<RegionAtom>> parts) {
        int n = parts.size();
        List<List<double[]>> bands = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            bands.add(occupiedYBands(parts.get(i)));
        }
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                for (double[] p : bands.get(i)) {
                    for (double[] q : bands.get(j)) {
                        // Overlaps under 4pt, such as a descender touching the next line's
                        // ascender, do not count as sharing a band.
                        if (Math.min(p[1], q[1]) - Math.max(p[0], q[0]) >= 4) {
                            return true;   // two parts share a band of 4pt or more
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Merged vertical occupancy of one part: [min y0, max y1] ranges of its atoms. */
    private static List<double[]> occupiedYBands(List<RegionAtom> part) {
        List<double[]> ivs = new ArrayList<>();
        for (RegionAtom w : part) {
            ivs.add(new double[]{w.y0, w.y1});
        }
        ivs.sort((p, q) -> Double.compare(p[0], q[0]));
        List<double[]> out = new ArrayList<>();
        for (double[] iv : ivs) {
            // Touching intervals merge, so one part's lines that abut form a single band.
            if (!out.isEmpty() && iv[0] <= out.get(out.size() - 1)[1]) {
                double[] last = out.get(out.size() - 1);
                last[1] = Math.max(last[1], iv[1]);
            } else {
                out.add(new double[]{iv[0], iv[1]});
            }
        }
        return out;
    }

    /** After a vertical cut, look for aligned rows across 2+ columns. */
    static void detectGrid(Region region, double fs) {
        if (region.children.size() < 2) return;   // a 1-child region is not a grid parent
        List<Double> ys = new ArrayList<>();
        for (RegionAtom w : region.atoms) {
            if (!w.isImage()) ys.add(w.cy());
        }
        Collections.sort(ys);
        List<Double> rows = new ArrayList<>();
        for (double y : ys) {
            // Rows are clustered like countDistinctLines, but each centre is compared with the
            // row's first centre, so rows do not drift.
            if (rows.isEmpty() || y - rows.get(rows.size() - 1) > 0.6 * fs) {
                rows.add(y);
            }
        }
        if (rows.size() < 2) return;
        int cols = region.children.size();
        int aligned = 0;
        // A row hit by every column counts as strong evidence on its own when
        // there are six or more columns.
        boolean perfectRow = false;
        for (double ry : rows) {
            int hit = 0;
            for (Region col : region.children) {
                for (RegionAtom w : col.atoms) {
                    if (!w.isImage() && Math.abs(w.cy() - ry) <= 0.6 * fs) {
                        hit++;
                        break;
                    }
                }
            }
            // A row counts as aligned when it hits at least half the columns, rounded up, and at
            // least 2. For example, 5 columns need 3 hits and 2 columns need both.
            if (hit >= Math.max(2, (cols + 1) / 2)) aligned++;
            if (hit == cols) perfectRow = true;
        }
        boolean singleRowStrongEvidence = perfectRow && cols >= 6;
        // Aligned rows must be at least 2 and at least 60% of all rows. For example, 10 rows need
        // 6 aligned. A single row across six or more columns also passes.
        if ((aligned < 2 || aligned < 0.6 * rows.size()) && !singleRowStrongEvidence) return;
        region.grid = true;
        region.gridCols = cols;
        // gridRows is at least 1, because the strong-evidence path can pass with fewer aligned
        // rows.
        region.gridRows = Math.max(aligned, 1);
        // Data grid: three or more columns and at least four aligned rows.
        region.dataGrid = cols >= 3 && aligned >= 4;
    }
}
