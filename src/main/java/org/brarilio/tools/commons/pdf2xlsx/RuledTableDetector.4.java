package org.brarilio.tools.commons.pdf2xlsx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class RuledTableDetector {

    private static final boolean OCCL_DEBUG = System.getenv("OCCLDBG") != null;
    /** A short label followed by a colon and more text on the same line. */
    private static final Pattern LABEL_COLON_LINE = Pattern.compile("^.{1,40}?[:\uff1a]\\s*\\S.*$");

    /** A horizontal/vertical rule segment in points (no padding). */
    private static final class Line {
        double a;       // position on the cross-axis (y for horizontal, x for vertical)
        double b1, b2;  // extent along its own axis, sorted
        double aLeft;   // verticals of a stacked cluster: the cluster's lowest position; otherwise equals a
        boolean horiz;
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
                double margin = Math.max(2.0,
                        0.5 + (vp.strokeRgb >= 0 ? Math.max(vp.strokeWidthPt, 0) / 2.0 : 0));
                c.add(new double[]{r[0], r[1], r[2], r[3], vp.seq, margin});
            }
            return c;
        }

        /** True when a cover painted after {@code seq} spans the segment away from the cover's edges. */
        boolean hides(boolean horiz, double a, double b1, double b2, int seq) {
            if (all.isEmpty()) return false;
            // Covers are indexed by every 32pt band they touch, so the band of the cross-axis
            // position alone finds every candidate.
            List<double[]> bucket = (horiz ? byY : byX).get((int) Math.floor(a / 32.0));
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
                if (c[s0] > b1 + 0.1 || c[s1] < b2 - 0.1) continue; // not spanned
                if (OCCL_DEBUG) System.err.printf(Locale.ROOT,
                        "OCCLDBG drop %s a=%.2f %.2f..%.2f seq=%d cover=[%.2f,%.2f..%.2f,%.2f] cseq=%.0f%n",
                        horiz ? "H" : "V", a, b1, b2, seq, c[0], c[1], c[2], c[3], c[4]);
                return true;
            }
            return false;
        }

        /** Near-white: every channel at least 246. */
        private static boolean paperColoured(int rgb) {
            return ((rgb >> 16) & 0xFF) >= 246 && ((rgb >> 8) & 0xFF) >= 246 && (rgb & 0xFF) >= 246;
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
            int b0 = (int) Math.floor(lo / 32.0), b1 = (int) Math.floor(hi / 32.0);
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
        if (pieces.size() < 4) return;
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
                if (q != null && q[0] <= e + 4.5) {
                    // Only the part of q beyond the current end counts as ink, so overlapping
                    // dashes are not counted twice.
                    ink += Math.max(0, q[1] - Math.max(q[0], e)); e = Math.max(e, q[1]); n++;
                    continue;
                }
                // at least four dashes, 4.5pt long, inked over half its length
                if (n >= 4 && e - s >= 4.5 && ink >= 0.5 * (e - s)) {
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
                if (q[0] > e + 4.5) { addLine(out, horiz, a, aLeft, s, e); s = q[0]; e = q[1]; }
                else e = Math.max(e, q[1]);
            }
            addLine(out, horiz, a, aLeft, s, e);
        }
        return out;
    }

    private static void addLine(List<Line> out, boolean horiz, double a, double aLeft, double s, double e) {
        if (e - s >= 4.5) {  // ignore specks shorter than 4.5pt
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

}
