package org.brarilio.tools.commons.pdf2docx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Detects repeated page headers/footers and strips them from the page bodies so they can be laid out as real
 * Word header/footer parts.
 */
final class HeaderFooterDetector {

    /** Unless LOGOINHDR is set, a top logo sitting in a body table cell stays in the body. */
    private static final boolean LOGO_STAYS_IN_BODY_TABLE = System.getenv("LOGOINHDR") == null;

    /** Unless HFIMGSAMEPOS is set, repeated band images are also split by content, not only by position. */
    static final boolean HF_IMAGE_CONTENT_CHECK = System.getenv("HFIMGSAMEPOS") == null;

    /** A vector path repeated in a header or footer band, with the boxes and pages it was found on. */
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

    /**
     * Detect running header/footer images (logo, banner, seal, stamp) and stage them for the emitter.
     *
     * <p>A header/footer image is a small bitmap drawn in the top/bottom band of several pages at the same
     * position and size. Only a small image near the top/bottom edge qualifies, so a full-page scan or a large
     * body illustration is never taken as a recurring logo. Each matched image is registered on {@code hf}
     * (the header, footer or alternate header images) and every instance is moved from its page's body images
     * to the page's header/footer images.</p>
     */
    private static void detectHeaderFooterImages(List<PageTextExtractor.PageExtract> extracts, HeaderFooter hf) {
        List<PageTextExtractor.PageExtract> pages = new ArrayList<>();
        List<Integer> imgSrcIdx = new ArrayList<>();
        for (int ei = 0; ei < extracts.size(); ei++) {
            PageTextExtractor.PageExtract e = extracts.get(ei);
            if (e != null) {
                pages.add(e);
                imgSrcIdx.add(ei);
            }
        }
        // Null extracts are dropped, so indices into pages differ from extract indices; imgSrcIdx
        // maps each compacted index back to its extract index, and page sets and headerPages must
        // be compared through it.
        int pageCount = pages.size();
        if (pageCount < 2) {
            return;
        }
        // An image must recur on at least 60% of the pages (and on at least two) to count as header/footer.
        int minPages = Math.max(2, (int) Math.ceil(0.6 * pageCount));

        // A header/footer image sits in the top/bottom band and is small: not page-filling and covering less
        // than half of the page area.
        List<ImgGroup> groups = new ArrayList<>();
        for (int i = 0; i < pages.size(); i++) {
            PageTextExtractor.PageExtract ex = pages.get(i);
            double pageH = ex.heightPt;
            double pageW = ex.widthPt;
            if (pageH <= 0 || pageW <= 0) {
                continue;
            }
            for (PosImage im : ex.images) {
                if (im == null || !im.hasData() || im.width <= 0 || im.height <= 0) {
                    continue;
                }
                // Page coordinates run top-down here: y is the top edge. A header image must end
                // within the top 20% of the page height, and a footer image must start in the
                // bottom 20%.
                boolean header = im.y + im.height <= 0.20 * pageH;
                boolean footer = im.y >= 0.80 * pageH;
                // On a 792pt high page an image 396pt or taller is rejected, as is any image
                // covering half the page area, even when it lies in a band.
                if ((!header && !footer) || im.height >= 0.5 * pageH || im.width * im.height >= 0.5 * pageW * pageH) {
                    continue;
                }
                boolean top = header;
                ImgGroup g = null;
                for (ImgGroup cand : groups) {
                    if (cand.top == top && cand.matches(im)) {
                        g = cand;
                        break;
                    }
                }
                if (g == null) {
                    g = new ImgGroup(top);
                    groups.add(g);
                }
                // The first matching group of the same band wins, so the grouping depends on page
                // order and on the order of images within a page.
                g.add(i, ex, im);
            }
        }

        // Split position groups by image content. The instances of a group that was actually split are
        // remembered so the strip pass below does not pull them in by position alone.
        Set<PosImage> splitByContent = Collections.newSetFromMap(new IdentityHashMap<>());
        if (HF_IMAGE_CONTENT_CHECK) {
            // With an alternate header page range, top groups may be split down to the lower floor.
            boolean stackTextAnchored = hf.headerAltFrom >= 0 && !hf.headerAlt.isEmpty();
            int floorPages = Math.max(3, (int) Math.ceil(0.15 * pageCount));
            // Debug switch: use the lower floor for every group.
            boolean reach = System.getenv("HFIREACH") != null;
            List<ImgGroup> split = new ArrayList<>();
            for (ImgGroup g : groups) {
                // Example: with 40 pages minPages is 24 and floorPages is 6. A top group under an
                // alternate header range may then be split into parts of only 6 pages each.
                int need = ((g.top && stackTextAnchored) || reach) ? Math.min(minPages, floorPages) : minPages;
                // A group on fewer pages than needed cannot be split into parts that each reach the floor.
                List<ImgGroup> parts = (g.pageSet.size() < need) ? List.of(g) : splitGroupByContent(g, need);
                if (parts.size() > 1) {
                    // Identity set: two distinct instances with equal content must stay separate,
                    // so image equality is not used here.
                    splitByContent.addAll(g.instances);
                }
                split.addAll(parts);
            }
            groups = split;
        }

        // A repeated image occluded by another repeated band image is still stripped from the body but is not
        // registered as a header/footer image of its own.
        Set<ImgGroup> occluded = new HashSet<>();
        for (ImgGroup a : groups) {
            if (a.pageSet.size() < minPages) {
                continue;
            }
            for (ImgGroup b : groups) {
                // A group is never skipped when compared with itself, so occludesHeaderFooterImage
                // must return false for b == a, or every qualifying group would end up occluded.
                if (b.pageSet.size() >= minPages && occludesHeaderFooterImage(b, a)) {
                    occluded.add(a);
                    break;
                }
            }
        }

        // Debug output: band image groups below the page quorum and whether two of them form a pair.
        if (System.getenv("HFIREACH") != null) {
            for (int band = 0; band < 2; band++) {
                boolean top = (band == 0);
                int floor = Math.max(3, (int) Math.ceil(0.15 * pageCount));
                List<ImgGroup> claimed = new ArrayList<>();
                List<ImgGroup> cands = new ArrayList<>();
                for (ImgGroup g : groups) {
                    if (g.top != top) {
                        continue;
                    }
                    if (g.pageSet.size() >= minPages) {
                        claimed.add(g);
                    } else if (g.pageSet.size() >= floor) {
                        cands.add(g);
                    }
                }
                if (cands.isEmpty()) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (ImgGroup g : cands) {
                    int mn = Collections.min(g.pageSet);
                    int mx = Collections.max(g.pageSet);
                    sb.append('{').append(g.pageSet.size()).append(':').append(mn).append("..").append(mx)
                            .append(mx - mn + 1 == g.pageSet.size() ? "C" : "-")
                            .append(String.format(Locale.ROOT, " y=%.1f h=%.1f w=%.1f x=%.1f",
                                    g.rep.y, g.rep.height, g.rep.width, g.rep.x)).append('}');
                }
                String pair = "none";
                outer:
                for (int i = 0; i < cands.size(); i++) {
                    for (int j = i + 1; j < cands.size(); j++) {
                        ImgGroup a = cands.get(i);
                        ImgGroup b = cands.get(j);
                        if (!Collections.disjoint(a.pageSet, b.pageSet)) {
                            continue;
                        }
                        int aMn = Collections.min(a.pageSet), aMx = Collections.max(a.pageSet);
                        int bMn = Collections.min(b.pageSet), bMx = Collections.max(b.pageSet);
                        if (aMx - aMn + 1 != a.pageSet.size() || bMx - bMn + 1 != b.pageSet.size()) {
                            continue;
                        }
                        if (a.pageSet.size() + b.pageSet.size() < minPages || Math.abs(a.rep.y - b.rep.y) > 8) {
                            continue;
                        }
                        Set<Integer> union = new HashSet<>();
                        for (int p : a.pageSet) {
                            union.add(imgSrcIdx.get(p));
                        }
                        for (int p : b.pageSet) {
                            union.add(imgSrcIdx.get(p));
                        }
                        boolean onBand = top && !hf.header.isEmpty() && union.equals(hf.headerPages);
                        pair = a.pageSet.size() + "+" + b.pageSet.size() + (onBand ? " onTextBand" : " offTextBand");
                        break outer;
                    }
                }
                System.err.println("HFIREACH " + (top ? "top" : "bot") + " pageCount=" + pageCount + " minPages="
                        + minPages + " floor=" + floor + " claimed=" + claimed.size() + " cands=" + cands.size()
                        + " pair=" + pair + " hdrLines=" + hf.header.size() + " hdrPages=" + hf.headerPages.size()
                        + " " + sb);
            }
        }

        // Default/alternate header image: when the header has an alternate page range and no top image reaches
        // the quorum, exactly two top groups above the lower floor, on disjoint contiguous page runs at about
        // the same height and together reaching the quorum, become the default and the alternate header image
        // — the one inside the alternate range is the alternate.
        ImgGroup varDefault = null, varAlt = null;
        if (hf.headerAltFrom >= 0 && !hf.headerAlt.isEmpty()) {
            int floor = Math.max(3, (int) Math.ceil(0.15 * pageCount));
            boolean claimed = false;
            List<ImgGroup> cands = new ArrayList<>();
            for (ImgGroup g : groups) {
                if (!g.top) {
                    continue;
                }
                if (g.pageSet.size() >= minPages) {
                    claimed = true;
                    break;
                }
                if (g.pageSet.size() >= floor) {
                    cands.add(g);
                }
            }
            // The pairing needs exactly two candidates and no top group at quorum. Three
            // candidates, or one claimed group, leave both variants null.
            if (!claimed && cands.size() == 2) {
                ImgGroup a = cands.get(0), b = cands.get(1);
                int aMn = Collections.min(a.pageSet), aMx = Collections.max(a.pageSet);
                int bMn = Collections.min(b.pageSet), bMx = Collections.max(b.pageSet);
                // Each run must be contiguous: max - min + 1 equals the set size, so pages 3..7
                // with five entries pass and {3,5,6} fails. The two heights may differ by at most
                // 8pt.
                boolean shaped = Collections.disjoint(a.pageSet, b.pageSet)
                        && aMx - aMn + 1 == a.pageSet.size()
                        && bMx - bMn + 1 == b.pageSet.size()
                        && a.pageSet.size() + b.pageSet.size() >= minPages
                        && Math.abs(a.rep.y - b.rep.y) <= 8;
                if (shaped) {
                    int aIn = insideAltRange(a, imgSrcIdx, hf);
                    int bIn = insideAltRange(b, imgSrcIdx, hf);
                    // The alternate needs one group fully inside the range (1) and the other fully
                    // outside it (-1). A mixed result (0) leaves both variants unset.
                    if (aIn == 1 && bIn == -1) {
                        varAlt = a;
                        varDefault = b;
                    } else if (bIn == 1 && aIn == -1) {
                        varAlt = b;
                        varDefault = a;
                    }
                }
            }
        }
        // varDefault is non-null here, because the two variants are always assigned together.
        if (System.getenv("HFDBG") != null && varAlt != null) {
            System.err.println("HFDBG bandVariantImage def=" + varDefault.pageSet.size()
                    + " alt=" + varAlt.pageSet.size() + " range=" + hf.headerAltFrom + ".." + hf.headerAltTo);
        }

        for (ImgGroup g : groups) {
            boolean variant = (g == varDefault || g == varAlt);
            // A variant group is kept even below the quorum, since the two variants only reach it
            // together.
            if (g.pageSet.size() < minPages && !variant) {
                continue;
            }
            // A top logo sitting in a body table cell stays in the body.
            if (LOGO_STAYS_IN_BODY_TABLE && g.top && !variant && sitsInBodyTableCell(g)) {
                continue;
            }
            HeaderFooter.HfImage hi = new HeaderFooter.HfImage();
            hi.image = g.rep;
            hi.xPt = g.rep.x;
            hi.yPt = g.rep.y;
            hi.widthPt = g.rep.width;
            hi.heightPt = g.rep.height;
            // An occluded group is not registered as an image, but its instances are still moved
            // out of the body below.
            if (!occluded.contains(g)) {
                (g == varAlt ? hf.headerAltImages : (g.top ? hf.headerImages : hf.footerImages)).add(hi);
            }
            // Move every matched instance from its page's body images to the page's header/footer images.
            for (int k = 0; k < g.instances.size(); k++) {
                PosImage im = g.instances.get(k);
                im.isHeaderFooter = true;
                // instances and pages are parallel lists: entry k of pages is the page that holds
                // instance k.
                g.pages.get(k).images.remove(im);
                g.pages.get(k).hfImages.add(im);
            }
            if (g.top) {
                for (int pi : g.pageSet) {
                    // The bounds check leaves an index beyond the map unchanged, so it falls back
                    // to the compacted index itself.
                    hf.headerImagePages.add(pi < imgSrcIdx.size() ? imgSrcIdx.get(pi) : pi);
                }
            }
            // When one of the pages carries the header text, matching images on the other pages are only
            // stripped where the page is a header text page or a header image page.
            Set<Integer> partPages = hf.headerPages;
            // This reads headerImages after the current group has possibly just been added, so the
            // first registered top group can enable the restriction for itself.
            boolean partPagesAddress = g.top && !partPages.isEmpty()
                    && (!hf.headerImages.isEmpty() || !hf.headerAltImages.isEmpty());
            if (partPagesAddress) {
                partPagesAddress = false;
                for (int i = 0; i < pages.size() && !partPagesAddress; i++)
                    partPagesAddress = partPages.contains(i < imgSrcIdx.size() ? imgSrcIdx.get(i) : i);
            }
            // This pass strips look-alike images on pages outside the group by band and horizontal
            // position only, and does not compare content.
            for (int i = 0; i < pages.size(); i++) {
                if (g.pageSet.contains(i)) {
                    continue;
                }
                int s = i < imgSrcIdx.size() ? imgSrcIdx.get(i) : i;
                if (partPagesAddress && !partPages.contains(s) && !hf.headerImagePages.contains(s)) {
                    continue;
                }
                // A variant image is only stripped on pages of its own range (alternate range vs the rest).
                if (variant && (s >= hf.headerAltFrom && s <= hf.headerAltTo) != (g == varAlt)) {
                    continue;
                }
                PageTextExtractor.PageExtract ex = pages.get(i);
                double pageH = ex.heightPt, pageW = ex.widthPt;
                if (pageH <= 0 || pageW <= 0) {
                    continue;
                }
                // The loop iterates over a copy because ex.images is modified while it runs.
                for (PosImage im : new ArrayList<>(ex.images)) {
                    if (im == null || !im.hasData() || im.width <= 0 || im.height <= 0) {
                        continue;
                    }
                    if (splitByContent.contains(im)) {
                        continue; // instance of a group split by content: not pulled in by position alone
                    }
                    boolean sameZone = g.top ? (im.y + im.height <= 0.20 * pageH) : (im.y >= 0.80 * pageH);
                    if (!sameZone || im.height >= 0.5 * pageH || im.width * im.height >= 0.5 * pageW * pageH) {
                        continue;
                    }
                    // Must overlap the repeated image horizontally by at least half of the narrower width.
                    double overlapX = Math.min(im.x + im.width, g.rep.x + g.rep.width)
                            - Math.max(im.x, g.rep.x);
                    // Example: widths 100 and 40 overlapping by 25 give 25/40 = 0.625, which is
                    // kept. An overlap of 15 gives 0.375, which is skipped. A zero or negative
                    // overlap is always skipped.
                    if (overlapX / Math.min(im.width, g.rep.width) < 0.5) {
                        continue;
                    }
                    im.isHeaderFooter = true;
                    ex.images.remove(im);
                    ex.hfImages.add(im);
                }
            }
        }
    }

    /**
     * Put header/footer images back into the body on the leading pages before the first page that carries
     * header, footer or folio text.
     *
     * <p>Nothing is restored when the first page already carries such text or when no page does.</p>
     */
    private static void restoreFrontMatterBandImages(List<PageTextExtractor.PageExtract> extracts,
                                                     HeaderFooter hf) {
        if (hf.header.isEmpty() && hf.footer.isEmpty()
                && hf.headerEven.isEmpty() && hf.footerEven.isEmpty()) {
            return;
        }
        int k = 0;
        // k ends at the first extract index that appears in the header, footer or folio page sets.
        // Those sets hold extract indices, not compacted ones.
        while (k < extracts.size() && !hf.headerPages.contains(k)
                && !hf.footerPages.contains(k) && !hf.folioPages.contains(k)) {
            k++;
        }
        // If k is 0, the first page already carries band text; if k reaches the end, no page does.
        // In both cases nothing is restored.
        if (k == 0 || k >= extracts.size()) {
            return;
        }
        for (int ei = 0; ei < k; ei++) {
            PageTextExtractor.PageExtract ex = extracts.get(ei);
            if (ex == null || ex.hfImages.isEmpty()) {
                continue;
            }
            for (PosImage im : ex.hfImages) {
                im.isHeaderFooter = false;
                // Reinsert in drawing order.
                int at = 0;
                // This stops at the first null entry or at the first image drawn later, so the
                // image goes before it. Images with equal seq keep their restored order after
                // existing ones.
                while (at < ex.images.size() && ex.images.get(at) != null && ex.images.get(at).seq <= im.seq) {
                    at++;
                }
                ex.images.add(at, im);
                if (System.getenv("HFDBG") != null) {
                    System.err.printf(java.util.Locale.ROOT,
                            "HFDBG frontMatterImageRestored page=%d x=%.1f y=%.1f %.1fx%.1f%n",
                            ei, im.x, im.y, im.width, im.height);
                }
            }
            ex.hfImages.clear();
            // remove(ei) is called with an int argument, which matches Set.remove(Object) through
            // autoboxing: it drops the page number, not a position.
            hf.headerImagePages.remove(ei);
        }
    }

    /**
     * Detect filled rectangles and stroked boxes that repeat at the same position in the top or bottom band
     * and register them as header/footer shapes.
     *
     * <p>A shape repeating on most pages goes to both the default and (with an even/odd split) the even
     * shapes; one repeating mostly on pages of one parity goes to that side only. Pages on which no claimed
     * shape was found are recorded in {@code hf.bandShapeForeignPages}.</p>
     */
    private static void detectHeaderFooterBandShapes(List<PageTextExtractor.PageExtract> extracts, HeaderFooter hf) {
        if (hf.isEmpty() && hf.headerEven.isEmpty() && hf.footerEven.isEmpty()) {
            return;
        }
        int pageCount = 0;
        int[] parityPages = new int[2];
        for (int i = 0; i < extracts.size(); i++) {
            if (extracts.get(i) != null) {
                pageCount++;
                // The parity count uses the extract index, so page 0 counts as index parity 0.
                // oddPure below refers to par[0], which holds the pages with even indices.
                parityPages[i % 2]++;
            }
        }
        if (pageCount < 2) {
            return;
        }
        boolean fillEligible = pageCount >= 6; // fills are only considered on documents of six pages or more
        boolean evenSplit = !hf.headerEven.isEmpty() || !hf.footerEven.isEmpty();
        // Candidates are grouped by zone (T/B), kind (F = fill, S = stroke), position rounded to 4pt and colour.
        Map<String, List<int[]>> groups = new LinkedHashMap<>();
        Map<String, double[]> reps = new LinkedHashMap<>();
        for (int i = 0; i < extracts.size(); i++) {
            PageTextExtractor.PageExtract ex = extracts.get(i);
            if (ex == null || ex.heightPt <= 0) {
                continue;
            }
            if (fillEligible) {
                for (double[] f : ex.fills) {
                    double w = f[2] - f[0], h = f[3] - f[1];
                    boolean top = f[1] >= 0 && f[3] <= 0.20 * ex.heightPt;
                    boolean bottom = f[1] >= 0.80 * ex.heightPt && f[3] <= ex.heightPt;
                    // Only shapes between 8pt and 60pt high count, so thin rules and large panels
                    // are excluded.
                    if ((!top && !bottom) || h < 8 || h > 60) {
                        continue;
                    }
                    boolean smallMotif = w >= 8 && w <= 60;
                    boolean fullBleedBand = w >= 0.7 * ex.widthPt;
                    if (!smallMotif && !fullBleedBand) {
                        continue;
                    }
                    // Rounding to 4pt lets shapes that differ by a point or two share a key. The
                    // colour is truncated to int, so it must be an integer value stored in the
                    // double.
                    String key = (top ? "T" : "B") + "F:" + Math.round(f[0] / 4.0) + ":" + Math.round(f[1] / 4.0)
                            + ":" + Math.round(f[2] / 4.0) + ":" + Math.round(f[3] / 4.0) + ":" + (int) f[4];
                    // A page is added once per matching shape, so duplicates on one page inflate n
                    // and the parity counts.
                    groups.computeIfAbsent(key, k -> new ArrayList<>()).add(new int[] {i});
                    reps.putIfAbsent(key, f);
                }
            }
            // Stroke candidates: paragraph boxes with a colour plus the band stroke boxes.
            List<double[]> strokeCandidates = new ArrayList<>();
            for (double[] b : ex.paraBoxes) {
                if (b[4] >= 0) {
                    strokeCandidates.add(b);
                }
            }
            strokeCandidates.addAll(ex.bandStrokeBoxes);
            for (double[] f : strokeCandidates) {
                double w = f[2] - f[0], h = f[3] - f[1];
                boolean top = f[1] >= 0 && f[3] <= 0.20 * ex.heightPt;
                boolean bottom = f[1] >= 0.80 * ex.heightPt && f[3] <= ex.heightPt;
                if ((!top && !bottom) || h < 8 || h > 60 || (int) f[4] < 0
                        || PageTextExtractor.isWhitish((int) f[4])) {
                    continue;
                }
                boolean strokeMotif = w >= 8 && w <= 150;
                if (!strokeMotif) {
                    continue;
                }
                String key = (top ? "T" : "B") + "S:" + Math.round(f[0] / 4.0) + ":" + Math.round(f[1] / 4.0) + ":"
                        + Math.round(f[2] / 4.0) + ":" + Math.round(f[3] / 4.0) + ":" + (int) f[4];
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(new int[] {i});
                reps.putIfAbsent(key, f);
            }
        }
        Set<Integer> claimedPages = new HashSet<>();
        boolean claimedAny = false;
        List<double[]> claimedFillRects = new ArrayList<>(); // [side, x0, y0, x1, y1] of every kept fill
        List<Map.Entry<String, List<int[]>>> ordered = new ArrayList<>(groups.entrySet());
        // The sort is stable and orders 'F' before 'S', so fills are kept and recorded before any
        // stroke is tested against them. Insertion order is kept within each kind.
        ordered.sort((a, b) -> Character.compare(a.getKey().charAt(1), b.getKey().charAt(1))); // fills first
        for (Map.Entry<String, List<int[]>> e : ordered) {
            List<int[]> hits = e.getValue();
            int n = hits.size();
            boolean isStroke = e.getKey().charAt(1) == 'S';
            int[] par = new int[2];
            for (int[] hp : hits) {
                par[hp[0] % 2]++;
            }
            // Example: on 10 pages a shape needs 6 hits to count on both sides. Pure parity needs
            // 80% of hits on one parity and at least 3 hits, or 55% of that parity's pages.
            boolean bothSides = (pageCount >= 6) && n >= Math.max(3, (int) Math.ceil(0.6 * pageCount));
            boolean oddPure = false, evenPure = false;
            if (pageCount >= 6) {
                oddPure = par[0] >= 0.8 * n && par[0] >= Math.max(3, (int) Math.ceil(0.55 * parityPages[0]));
                evenPure = par[1] >= 0.8 * n && par[1] >= Math.max(3, (int) Math.ceil(0.55 * parityPages[1]));
            } else if (isStroke && n == pageCount) {
                // On a short document only a stroke found on every page qualifies.
                bothSides = true;
            } else {
                continue;
            }
            if (!bothSides && !oddPure && !evenPure) {
                continue;
            }
            double[] rep = reps.get(e.getKey());
            boolean top = e.getKey().charAt(0) == 'T';
            // A stroke lying over an already kept fill of the same band is not kept separately.
            if (isStroke && overlapsClaimedFill(rep, top, claimedFillRects)) {
                continue;
            }
            // Shape: x, y, width, height, colour, stroke flag, extra value for strokes.
            double[] shape = isStroke
                    ? new double[] {rep[0], rep[1], rep[2] - rep[0], rep[3] - rep[1], rep[4], 1.0, rep[5]}
                    : new double[] {rep[0], rep[1], rep[2] - rep[0], rep[3] - rep[1], rep[4], 0.0, 0.0};
            if (bothSides) {
                addBandShape(top ? hf.headerShapes : hf.footerShapes, shape);
                if (evenSplit) {
                    addBandShape(top ? hf.headerShapesEven : hf.footerShapesEven, shape);
                }
            } else if (oddPure) {
                addBandShape(top ? hf.headerShapes : hf.footerShapes, shape);
            } else if (evenSplit) {
                addBandShape(top ? hf.headerShapesEven : hf.footerShapesEven, shape);
            } else {
                continue;
            }
            if (!isStroke) {
                claimedFillRects.add(new double[] {top ? 1 : 0, rep[0], rep[1], rep[2], rep[3]});
            }
            claimedAny = true;
            for (int[] hp : hits) {
                claimedPages.add(hp[0]);
            }
        }
        // If no shape was claimed, no page is marked foreign, so an empty bandShapeForeignPages
        // can mean either that every page had a shape or that none did.
        if (!claimedAny) {
            return;
        }
        for (int i = 0; i < extracts.size(); i++) {
            if (extracts.get(i) != null && !claimedPages.contains(i)) {
                hf.bandShapeForeignPages.add(i);
            }
        }
    }

    /** Add a band shape; a shape of the same colour at about the same height with a substantial horizontal
     *  overlap shares one slot, which keeps the larger of the two. */
    private static void addBandShape(List<double[]> list, double[] s) {
        for (int i = 0; i < list.size(); i++) {
            double[] o = list.get(i);
            double xOverlap = Math.min(o[0] + o[2], s[0] + s[2]) - Math.max(o[0], s[0]);
            if ((int) o[4] == (int) s[4]
                    && Math.abs(o[1] - s[1]) <= 4 && Math.abs(o[3] - s[3]) <= 4
                    && xOverlap >= 0.6 * Math.min(o[2], s[2])) {
                // Only a strictly larger area replaces the existing shape; on a tie, the shape
                // already in the list is kept.
                if (s[2] * s[3] > o[2] * o[3]) {
                    list.set(i, s);
                }
                return;
            }
        }
        list.add(s);
    }

    /** True when {@code rep} (rect in page points) overlaps an already-claimed fill of the same band side by at
     *  least 40% of the smaller area. */
    private static boolean overlapsClaimedFill(double[] rep, boolean top, List<double[]> claimed) {
        for (double[] c : claimed) {
            // c[0] is 1 for top and 0 for bottom, as stored by the caller.
            if ((c[0] != 0) != top) continue;
            double ix0 = Math.max(c[1], rep[0]), iy0 = Math.max(c[2], rep[1]);
            double ix1 = Math.min(c[3], rep[2]), iy1 = Math.min(c[4], rep[3]);
            double iw = ix1 - ix0, ih = iy1 - iy0;
            if (iw <= 0 || ih <= 0) continue;
            double repArea = (rep[2] - rep[0]) * (rep[3] - rep[1]);
            double cArea = (c[3] - c[1]) * (c[4] - c[2]);
            // The 40% threshold is taken against the smaller area, so a small stroke lying fully
            // inside a large fill always matches.
            if (iw * ih >= 0.4 * Math.min(repArea, cArea)) return true;
        }
        return false;
    }
}
