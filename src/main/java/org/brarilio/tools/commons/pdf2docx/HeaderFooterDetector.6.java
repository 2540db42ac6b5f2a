package org.brarilio.tools.commons.pdf2docx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HeaderFooterDetector {

    /**
     * One candidate header/footer vector while matching them page by page:
     * a shape repeated at the same position, size, fill colour and command
     * count across pages. Top band and bottom band never mix.
     */
    private static final class BandVec {
        final boolean top;
        final VectorPath rep;
        final double[] bb;
        final int cmds;
        final List<double[]> boxes = new ArrayList<>();
        final List<Integer> pageIdx = new ArrayList<>();

        BandVec(boolean top, VectorPath rep, double[] bb, int cmds) {
            this.top = top;
            this.rep = rep;
            this.bb = bb;
            this.cmds = cmds;
        }
    }

    /** A number in a path string. */
    private static final Pattern NUM = Pattern.compile("-?\\d+(?:\\.\\d+)?");

    /**
     * Finds filled vectors that repeat on every page in the header or footer
     * band and records them as band vectors, each with a claimed shape.
     */
    private static void detectHeaderFooterBandVectors(List<PageTextExtractor.PageExtract> extracts,
                                                      HeaderFooter hf) {
        // Nothing to attach band vectors to when no header or footer exists for either page
        // parity.
        if (hf.isEmpty() && hf.headerEven.isEmpty() && hf.footerEven.isEmpty()) return;
        int pageCount = 0;
        for (PageTextExtractor.PageExtract ex : extracts) {
            if (ex == null) continue;
            // One unusable page ends the whole search, since a group must match on every page.
            if (ex.vectorOverflow || ex.heightPt <= 0 || ex.widthPt <= 0) return;
            pageCount++;
        }
        // A shape on a single page cannot be told apart from body art.
        if (pageCount < 2) return;
        List<BandVec> groups = new ArrayList<>();
        boolean first = true;
        for (int i = 0; i < extracts.size(); i++) {
            PageTextExtractor.PageExtract ex = extracts.get(i);
            if (ex == null) continue;
            // every group takes at most one vector per page
            List<BandVec> seenHere = new ArrayList<>();
            for (VectorPath vp : ex.vectorPaths) {
                // Only opaque, unstroked, unclipped, unblended fills are taken.
                if (vp.fillRgb < 0 || vp.strokeRgb >= 0 || vp.clipCropped
                        || vp.clipEmpty || vp.blends || vp.fillAlpha < 0.99) continue;
                double[] bb = bboxOf(vp.d);
                if (bb == null) continue;
                double w = bb[2] - bb[0];
                double h = bb[3] - bb[1];
                // top or bottom 20% of the page
                boolean top = bb[1] >= 0 && bb[3] <= 0.20 * ex.heightPt;
                boolean bottom = bb[1] >= 0.80 * ex.heightPt && bb[3] <= ex.heightPt;
                if (!top && !bottom) continue;
                // too small to be a decoration
                if (Math.max(w, h) < 3.0) continue;
                // thin rules across a third of the page width or more are left out
                if (w >= 0.33 * ex.widthPt && h <= 3.0) continue;
                // thin shapes count only when whitish
                if (Math.min(w, h) < 1.5 && !PageTextExtractor.isWhitish(vp.fillRgb)) continue;
                int cmds = commandCount(vp.d);
                // groups are seeded from the first page only; later pages can only join them
                if (first) {
                    BandVec g = new BandVec(top, vp, bb, cmds);
                    g.boxes.add(bb);
                    g.pageIdx.add(i);
                    groups.add(g);
                    seenHere.add(g);
                } else for (BandVec g : groups) {
                    if (g.top != top || g.rep.fillRgb != vp.fillRgb || g.cmds != cmds
                            || seenHere.contains(g)) continue;
                    // Each edge may drift at most one point from the first page's box.
                    if (Math.abs(g.bb[0] - bb[0]) <= 1.0 && Math.abs(g.bb[1] - bb[1]) <= 1.0
                            && Math.abs(g.bb[2] - bb[2]) <= 1.0 && Math.abs(g.bb[3] - bb[3]) <= 1.0) {
                        g.boxes.add(bb);
                        g.pageIdx.add(i);
                        seenHere.add(g);
                        // A vector joins at most one group, the first in seed order that fits.
                        break;
                    }
                }
            }
            // Set even when the first page is null, so a leading null page seeds nothing.
            first = false;
        }
        List<BandVec> accepted = new ArrayList<>();
        for (BandVec g : groups) {
            // a group must appear on every page and must not overlap body text on any of them
            if (g.pageIdx.size() != pageCount) continue;
            boolean crossesBody = false;
            // boxes and pageIdx are filled together, so index k pairs each page with its own box.
            for (int k = 0; k < g.pageIdx.size() && !crossesBody; k++)
                crossesBody = crossesBodyRun(extracts.get(g.pageIdx.get(k)), g.boxes.get(k));
            if (crossesBody) continue;
            accepted.add(g);
        }
        if (accepted.isEmpty()) return;
        // paint order, so coloured shapes come before white shapes painted over them
        accepted.sort(Comparator.comparingInt(g -> g.rep.seq));
        boolean evenSplit = !hf.headerEven.isEmpty() || !hf.footerEven.isEmpty();
        for (int band = 0; band < 2; band++) {
            boolean top = band == 0;
            // white shapes are kept only when they sit on an earlier coloured one
            List<BandVec> carried = new ArrayList<>(), coloured = new ArrayList<>();
            for (BandVec g : accepted) {
                if (g.top != top) continue;
                if (PageTextExtractor.isWhitish(g.rep.fillRgb)) {
                    if (!sitsOnEarlierColour(g, coloured)) continue;
                } else coloured.add(g);
                carried.add(g);
            }
            // Bands with more than 400 shapes are left without band vectors.
            if (carried.isEmpty() || carried.size() > 400) continue;
            List<double[]> shapes = top ? hf.headerShapes : hf.footerShapes;
            List<double[]> shapesEven = top ? hf.headerShapesEven : hf.footerShapesEven;
            for (BandVec g : carried) {
                double[] bb = g.bb;
                boolean rect = isAxisRect(g.rep.d, bb);
                // a plain rectangle already claimed with the same colour is not added again;
                // otherwise matching claims are replaced by the vector's own claim
                if (rect && restatesClaimedRect(shapes, bb, g.rep.fillRgb)) continue;
                dropClaimedRect(shapes, bb, g.rep.fillRgb);
                dropClaimedRect(shapesEven, bb, g.rep.fillRgb);
                hf.bandVectors.add(g.rep);
                // The claim index is the position in bandVectors just added, so s[7] later maps a
                // shape back to its vector; the 2.0 in s[5] marks it as a vector claim, unlike
                // plain rectangles with s[5] == 0.
                double[] shape = {bb[0], bb[1], bb[2] - bb[0], bb[3] - bb[1],
                        g.rep.fillRgb, 2.0, 0, hf.bandVectors.size() - 1};
                shapes.add(shape);
                // even pages get the same shape when their header or footer differs
                if (evenSplit) shapesEven.add(shape);
            }
        }
        if (System.getenv("HFDBG") != null)
            System.err.println("HFDBG bandVectors pages=" + pageCount + " groups=" + groups.size()
                    + " accepted=" + accepted.size() + " carried=" + hf.bandVectors.size());
    }

    /**
     * Withdraws band vectors largely covered by a body figure or table on a
     * flowing page, and white band vectors lying on a withdrawn coloured one.
     */
    static void withdrawBandVectorsPaintedByBody(HeaderFooter hf, List<Page> pages) {
        if (hf == null || hf.bandVectors.isEmpty()) return;
        List<double[]> bodyBoxes = new ArrayList<>();
        for (Page pg : pages) {
            if (pg.mode == Page.Mode.FIXED) continue;
            List<Object> items = new ArrayList<>(pg.flowContent);
            items.addAll(pg.figures);
            if (pg.table != null) items.add(pg.table);
            for (Object o : items) {
                if (o instanceof Figure f && f.width > 0 && f.height > 0)
                    bodyBoxes.add(new double[]{f.x, f.y, f.x + f.width, f.y + f.height});
                else if (o instanceof Table t && t.colEdges != null && t.rowEdges != null
                        && t.colEdges.length > 1 && t.rowEdges.length > 1)
                    bodyBoxes.add(new double[]{t.colEdges[0], t.rowEdges[0],
                            t.colEdges[t.colEdges.length - 1], t.rowEdges[t.rowEdges.length - 1]});
            }
        }
        Set<Integer> withdrawn = new HashSet<>();
        List<double[]> withdrawnColour = new ArrayList<>();
        for (int k = 0; k < hf.bandVectors.size(); k++) {
            VectorPath vp = hf.bandVectors.get(k);
            double[] bb = bboxOf(vp.d);
            if (bb == null) continue;
            // box grown by half a point on each side
            double x0 = bb[0] - 0.5, y0 = bb[1] - 0.5, x1 = bb[2] + 0.5, y1 = bb[3] + 0.5;
            // The half-point growth keeps the area above zero for hairline boxes.
            double area = (x1 - x0) * (y1 - y0);
            for (double[] b : bodyBoxes) {
                double ox = Math.min(x1, b[2]) - Math.max(x0, b[0]);
                double oy = Math.min(y1, b[3]) - Math.max(y0, b[1]);
                // Withdrawn when at least 30% of the grown box lies under one body box.
                if (ox > 0 && oy > 0 && ox * oy >= 0.3 * area) {
                    withdrawn.add(k);
                    if (!PageTextExtractor.isWhitish(vp.fillRgb)) withdrawnColour.add(bb);
                    break;
                }
            }
        }
        // white vectors half covered by a withdrawn coloured one go with it
        l4: for (int k = 0; k < hf.bandVectors.size(); k++) {
            VectorPath vp = hf.bandVectors.get(k);
            double[] w = bboxOf(vp.d);
            if (withdrawn.contains(k) || w == null || !PageTextExtractor.isWhitish(vp.fillRgb)) continue;
            // The floor avoids zero area for a degenerate box.
            double area = Math.max(1e-6, (w[2] - w[0]) * (w[3] - w[1]));
            for (double[] c : withdrawnColour) {
                double ox = Math.max(0, Math.min(w[2], c[2]) - Math.max(w[0], c[0]));
                double oy = Math.max(0, Math.min(w[3], c[3]) - Math.max(w[1], c[1]));
                if (ox * oy >= 0.5 * area) {
                    withdrawn.add(k);
                    continue l4;
                }
            }
        }
        if (withdrawn.isEmpty()) return;
        for (List<double[]> l : List.of(hf.headerShapes, hf.headerShapesEven,
                hf.footerShapes, hf.footerShapesEven))
            l.removeIf(s -> s.length > 7 && s[5] == 2.0
                    && withdrawn.contains((int) s[7]));
        if (System.getenv("HFDBG") != null)
            System.err.println("HFDBG bandVectors withdrawn=" + withdrawn.size()
                    + " of " + hf.bandVectors.size());
    }

    private static int commandCount(String d) {
        int n = 0;
        for (int i = 0; i < d.length(); i++) {
            char c = d.charAt(i);
            if (c == 'M' || c == 'L' || c == 'C' || c == 'Z') n++;
        }
        return n;
    }

    /** True if a body run overlaps the vector bbox, used to reject body art. */
    private static boolean crossesBodyRun(PageTextExtractor.PageExtract ex, double[] bb) {
        for (PosRun r : ex.runs) {
            if (r.isHeaderFooter || r.invisible || r.text == null || r.text.isBlank()) continue;
            double fs = Math.max(1.0, r.fontSizePt);
            double rx0 = r.x, rx1 = r.right();
            // The run box spans 0.8 font sizes above the baseline and 0.2 below; font size is at
            // least 1.
            double ry0 = r.y - 0.8 * fs, ry1 = r.y + 0.2 * fs;
            if (rx1 > bb[0] && rx0 < bb[2] && ry1 > bb[1] && ry0 < bb[3]) return true;
        }
        return false;
    }

    /** True if at least half of the white shape lies on a coloured shape painted before it. */
    private static boolean sitsOnEarlierColour(BandVec white, List<BandVec> coloured) {
        double[] w = white.bb;
        double area = Math.max(1e-6, (w[2] - w[0]) * (w[3] - w[1]));
        for (BandVec c : coloured) {
            // Only coloured shapes painted before the white one can hold it.
            if (c.rep.seq >= white.rep.seq) continue;
            double ox = Math.max(0, Math.min(w[2], c.bb[2]) - Math.max(w[0], c.bb[0]));
            double oy = Math.max(0, Math.min(w[3], c.bb[3]) - Math.max(w[1], c.bb[1]));
            if (ox * oy >= 0.5 * area) return true;
        }
        return false;
    }

    /** True if the path has no curves, a single subpath and every coordinate on a bbox edge. */
    private static boolean isAxisRect(String d, double[] bb) {
        // Any curve or a second subpath rules out a plain rectangle; a Z or L alone is fine.
        if (d.indexOf('C') >= 0 || d.indexOf('M') != d.lastIndexOf('M')) return false;
        Matcher m = NUM.matcher(d);
        // Numbers alternate x and y in the path, so this holds only when every command carries
        // coordinate pairs.
        for (boolean x = true; m.find(); x = !x) {
            double v = Double.parseDouble(m.group());
            // Example: with bb[0] = 10 and bb[2] = 50, an x of 10.2 is on an edge, an x of 30 is
            // not.
            boolean onEdge = x ? (Math.abs(v - bb[0]) <= 0.3 || Math.abs(v - bb[2]) <= 0.3)
                    : (Math.abs(v - bb[1]) <= 0.3 || Math.abs(v - bb[3]) <= 0.3);
            if (!onEdge) return false;
        }
        return true;
    }

    /** True if a plain claimed rectangle of the same colour already covers this box. */
    private static boolean restatesClaimedRect(List<double[]> shapes, double[] bb, int rgb) {
        for (double[] s : shapes) if (sameClaimedRect(s, bb, rgb)) return true;
        return false;
    }

    /** Removes plain claimed rectangles of the same colour at this box. */
    private static void dropClaimedRect(List<double[]> shapes, double[] bb, int rgb) {
        shapes.removeIf(s -> sameClaimedRect(s, bb, rgb));
    }

    private static boolean sameClaimedRect(double[] s, double[] bb, int rgb) {
        // Shapes with five or fewer fields, or s[5] == 0, are plain rectangles; s[2] and s[3] are
        // width and height, so right and bottom are s[0] + s[2] and s[1] + s[3].
        return (s.length <= 5 || s[5] == 0) && (int) s[4] == rgb
                && Math.abs(s[0] - bb[0]) <= 2 && Math.abs(s[1] - bb[1]) <= 2
                && Math.abs(s[0] + s[2] - bb[2]) <= 2 && Math.abs(s[1] + s[3] - bb[3]) <= 2;
    }

    /**
     * 1 if all pages of the group map into the alternate header range,
     * -1 if none do, 0 otherwise.
     */
    private static int insideAltRange(ImgGroup g, List<Integer> srcOf, HeaderFooter hf) {
        int in = 0, out = 0;
        for (int p : g.pageSet) {
            // Page indexes outside srcOf are used as they stand.
            int s = p >= 0 && p < srcOf.size() ? srcOf.get(p) : p;
            if (s >= hf.headerAltFrom && s <= hf.headerAltTo) in++; else out++;
        }
        if (in > 0 && out == 0) return 1;
        if (out > 0 && in == 0) return -1;
        // Group spans both inside and outside the alternate range.
        return 0;  // spans both
    }

    /** Image content test, on unless HFIMGSAMEPOS is set. */
    static final boolean HF_IMAGE_CONTENT_CHECK = System.getenv("HFIMGSAMEPOS") == null;
    private static final double HF_IMAGE_OCCLUDE_FRACTION = 0.97;

    /**
     * Splits an image group into classes showing the same picture; returns the
     * group itself when it does not split.
     */
    private static List<ImgGroup> splitGroupByContent(ImgGroup g, int need) {
        LinkedHashMap<Object, List<Integer>> byKey = new LinkedHashMap<>();
        for (int k = 0; k < g.instances.size(); k++) {
            PosImage im = g.instances.get(k);
            String key = im.mediaKey();
            // Instances without a media key fall into their own bucket keyed by the instance
            // itself, so they never share a bucket.
            byKey.computeIfAbsent(key != null ? key : im, x -> new ArrayList<>()).add(k);
        }
        if (byKey.size() < 2) return List.of(g);
        // buckets covering the most pages first
        List<List<Integer>> buckets = new ArrayList<>(byKey.values());
        java.util.function.ToIntFunction<List<Integer>> pagesOf = b -> {
            Set<Integer> s = new HashSet<>();
            for (int k : b) s.add(g.pageIdx.get(k));
            return s.size();
        };
        // Sorting by distinct pages, not by instance count, makes the class seeded first the one
        // most likely to reach need pages.
        buckets.sort((l, r) -> Integer.compare(pagesOf.applyAsInt(r), pagesOf.applyAsInt(l)));
        // pages not yet covered by any class, with their remaining instance counts
        Map<Integer, Integer> unvisited = new HashMap<>();
        for (int p : g.pageIdx) unvisited.merge(p, 1, Integer::sum);
        List<List<Integer>> classes = new ArrayList<>();
        List<ImgPrint> prints = new ArrayList<>();
        List<Set<Integer>> classPages = new ArrayList<>();
        boolean decided = false;
        for (List<Integer> b : buckets) {
            int cls = -1;
            if (!decided) {
                // join the first class whose picture matches
                ImgPrint pr = ImgPrint.of(g.instances.get(b.get(0)));
                // An instance without a print joins the first class when one exists, so
                // unprintable pictures never split the group on their own.
                if (pr == null) cls = classes.isEmpty() ? -1 : 0;
                else for (int c = 0; c < classes.size() && cls < 0; c++)
                    if (prints.get(c) != null && prints.get(c).samePicture(pr)) cls = c;
                if (cls < 0) {
                    classes.add(new ArrayList<>());
                    prints.add(pr);
                    classPages.add(new HashSet<>());
                    cls = classes.size() - 1;
                }
            } else {
                classes.add(new ArrayList<>());
                prints.add(null);
                classPages.add(new HashSet<>());
                cls = classes.size() - 1;
            }
            classes.get(cls).addAll(b);
            for (int k : b) {
                int p = g.pageIdx.get(k);
                classPages.get(cls).add(p);
                // A page leaves unvisited only once all its instances are placed, so a page
                // showing the picture twice still counts as open after the first.
                if (unvisited.merge(p, -1, Integer::sum) == 0) unvisited.remove(p);
            }
            // once no class can still reach need pages, every further bucket is its own class
            if (!decided) {
                int best = 0;
                for (Set<Integer> s : classPages) best = Math.max(best, s.size());
                // Example: with need = 5, the largest class on 2 pages and 2 pages still
                // unvisited, 2 + 2 < 5, so no class can reach need and matching stops.
                decided = best + unvisited.size() < need;
            }
        }
        if (classes.size() < 2) return List.of(g);
        List<ImgGroup> out = new ArrayList<>();
        for (List<Integer> c : classes) {
            Collections.sort(c);
            ImgGroup part = new ImgGroup(g.top);
            for (int k : c) part.add(g.pageIdx.get(k), g.pages.get(k), g.instances.get(k));
            out.add(part);
        }
        if (System.getenv("HFDBG") != null) {
            StringBuilder sb = new StringBuilder();
            for (ImgGroup part : out) sb.append(' ').append(part.pageSet.size());
            System.err.printf(java.util.Locale.ROOT,
                    "HFDBG imgContentSplit x=%.1f y=%.1f %.1fx%.1f need=%d pages:%s%n",
                    g.rep.x, g.rep.y, g.rep.width, g.rep.height, need, sb);
        }
        return out;
    }

}
