package org.brarilio.tools.commons.pdf2docx;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class HeaderFooterDetector {

    /** Rescues page numbers that were not claimed as header/footer. Folio runs that are already
     *  claimed in the top or bottom band give a "printed = page index + offset" rule and the
     *  position where folios sit (x range per odd/even page, y range). If at least three such
     *  folios exist and at least 90% of them agree on one offset, every unclaimed folio-shaped
     *  run at that position whose number matches the predicted value is claimed too. */
    private static void sweepOrphanFolios(List<PageTextExtractor.PageExtract> pages) {
        for (boolean top : new boolean[]{true, false}) {
            List<long[]> hits = new ArrayList<>();
            // x range of the claimed folios, kept apart for even [0] and odd [1] page indices
            double[] pxLo = {Double.MAX_VALUE, Double.MAX_VALUE}, pxHi = {-Double.MAX_VALUE, -Double.MAX_VALUE};
            double yLo = Double.MAX_VALUE, yHi = -Double.MAX_VALUE;
            for (int pi = 0; pi < pages.size(); pi++) {
                PageTextExtractor.PageExtract ex = pages.get(pi);
                double band = top ? topBand(ex) : botBandBase(ex);
                for (PosRun r : ex.runs) {
                    if (!r.isHeaderFooter || r.invisible || r.text == null) continue;
                    String core = folioDigitCore(r.text.trim());
                    if (core == null) continue;
                    // Top folios must sit at or above the band line and bottom folios at or below
                    // heightPt minus the band; y grows downward from the page top.
                    if (top ? r.y > band : r.y < ex.heightPt - band) continue;
                    hits.add(new long[]{pi, Long.parseLong(core)});
                    // Page parity (pi & 1) keeps separate x ranges for even and odd indices, so
                    // mirrored layouts with folios on alternating outer edges still give a tight
                    // range per side.
                    pxLo[pi & 1] = Math.min(pxLo[pi & 1], r.x);
                    pxHi[pi & 1] = Math.max(pxHi[pi & 1], r.x + r.width);
                    yLo = Math.min(yLo, r.y); yHi = Math.max(yHi, r.y);
                }
            }
            if (System.getenv("FOLIODBG") != null)
                System.err.printf("FOLIODBG top=%b hits=%d pxLo=[%.1f,%.1f] pxHi=[%.1f,%.1f] yLo=%.1f yHi=%.1f%n",
                    top, hits.size(), pxLo[0], pxLo[1], pxHi[0], pxHi[1], yLo, yHi);
            if (hits.size() < 3) continue;

            Map<Long, Integer> offs = new HashMap<>();
            // The offset is printed number minus page index, e.g. folios 5, 6, 7 on indices 2, 3,
            // 4 all give offset 3, so one map entry collects 3 votes.
            for (long[] h : hits) offs.merge(h[1] - h[0], 1, Integer::sum);
            long offset = 0; int agree = 0;
            // On a tie in vote count the first entry met in HashMap order wins, because only a
            // strictly larger count replaces the current pick.
            for (Map.Entry<Long, Integer> o : offs.entrySet())
                if (o.getValue() > agree) { agree = o.getValue(); offset = o.getKey(); }
            // a fixed offset must explain at least 90% of the claimed folios
            if (agree < 0.9 * hits.size()) continue;
            // minP and maxP are computed but not read later in this method.
            long minP = Long.MAX_VALUE, maxP = Long.MIN_VALUE;
            for (long[] h : hits) { minP = Math.min(minP, h[0]); maxP = Math.max(maxP, h[0]); }
            for (int pi = 0; pi < pages.size(); pi++) {
                PageTextExtractor.PageExtract ex = pages.get(pi);
                double band = top ? topBand(ex) : botBandBase(ex);
                for (PosRun r : ex.runs) {
                    // Only unclaimed runs are candidates here; runs claimed in the first pass were
                    // the evidence and are left as they are.
                    if (r.isHeaderFooter || r.invisible || r.text == null) continue;
                    String core = folioDigitCore(r.text.trim());
                    if (core == null) continue;
                    if (System.getenv("FOLIODBG") != null)
                        System.err.printf("FOLIODBG candidate pi=%d core=%s x=%.1f w=%.1f y=%.1f offset=%d expect=%d%n", pi, core, r.x, r.width, r.y, offset, pi + offset);
                    // Position coherence, not band membership: a candidate must sit where the
                    // claimed folios sit, vertically and horizontally (per page parity).
                    if (r.y < yLo - 8 || r.y > yHi + 8) continue;
                    // A parity that had no claimed folio keeps lo = MAX_VALUE and hi = -MAX_VALUE,
                    // so no x range is known and candidates on such pages are skipped.
                    if (pxLo[pi & 1] > pxHi[pi & 1]) continue;
                    // A candidate must overlap the claimed x range widened by 10pt on each side; y
                    // was already limited to the claimed range widened by 8pt.
                    if (r.x + r.width < pxLo[pi & 1] - 10 || r.x > pxHi[pi & 1] + 10) continue;
                    // Claiming needs an exact match of the printed number with page index plus
                    // offset, e.g. index 7 with offset 3 must read 10.
                    if (Long.parseLong(core) == pi + offset) r.isHeaderFooter = true;
                }
            }
        }
    }

    /** Opener folios: on pages whose top band holds a page number with no text beside it, a
     *  line made only of folio tokens is recorded as that page's opener folio. Only applies when
     *  the detected headers already use styleRef segments. */
    private static void collectOpenerFolios(List<PageTextExtractor.PageExtract> pages, List<Integer> srcIdx, HeaderFooter hf) {
        // Without any header text pages there is nothing an opener folio could pair with.
        if (hf.headerTextPages.isEmpty()) return;
        boolean styleRef = false;
        List<HeaderFooter.Line> all = new ArrayList<>(hf.header);
        all.addAll(hf.headerEven);
        for (HeaderFooter.Line l : all)
            for (List<HeaderFooter.Seg> zone : List.of(l.left, l.center, l.right))
                for (HeaderFooter.Seg s : zone)
                    if (s.styleRef) styleRef = true;
        // Opener folios are recorded only when at least one header segment on odd or even pages is
        // a styleRef segment.
        if (!styleRef) return;
        for (int pi = 0; pi < pages.size(); pi++) {
            // Pages beyond the end of srcIdx fall back to their own index, so opener folios are
            // keyed by source page when a mapping exists and by extract position otherwise.
            int si = pi < srcIdx.size() ? srcIdx.get(pi) : pi;
            PageTextExtractor.PageExtract ex = pages.get(pi);
            double band = topBand(ex), folioY = Double.NaN;
            for (PosRun r : ex.runs)
                if (!r.invisible && r.text != null && !r.text.isBlank()
                        && r.y <= band && isFolioToken(r.text))
                    folioY = Double.isNaN(folioY) ? r.y : Math.min(folioY, r.y);
            if (Double.isNaN(folioY)) continue;
            boolean letterBeside = false;   // any non-folio text longer than one character near the folio
            for (PosRun r : ex.runs)
                if (!r.invisible && r.text != null && !r.text.isBlank()
                        && Math.abs(r.y - folioY) < 15 && !isFolioToken(r.text) && r.text.trim().length() > 1) {
                    letterBeside = true; break;
                }
            if (letterBeside) continue;
            // Group the top-band runs by baseline (tolerance 2pt).
            List<PosRun> cand = new ArrayList<>();
            for (PosRun r : ex.runs)
                if (!r.invisible && !r.hfDegradedClaim && r.text != null
                        && !r.text.isBlank() && r.y <= band) cand.add(r);
            while (!cand.isEmpty()) {
                // Each line is seeded by the first remaining run, and every run within 2pt of that
                // seed's baseline is pulled out, so grouping depends on run order rather than on a
                // sorted baseline.
                double y0 = cand.get(0).y;
                List<PosRun> line = new ArrayList<>();
                for (Iterator<PosRun> it = cand.iterator(); it.hasNext(); ) {
                    PosRun r = it.next();
                    if (Math.abs(r.y - y0) < 2) { line.add(r); it.remove(); }
                }
                boolean allFolio = true;
                StringBuilder txt = new StringBuilder();
                for (PosRun r : line) {
                    if (!isFolioToken(r.text)) { allFolio = false; break; }
                    txt.append(r.text.trim());
                }
                if (!allFolio || txt.length() == 0) continue;
                // only the first folio line of a page is recorded
                if (hf.openerFolios.containsKey(si)) continue;
                // Runs already claimed as header/footer keep their flag; only the others get the
                // degraded claim.
                for (PosRun r : line) if (!r.isHeaderFooter) r.hfDegradedClaim = true;
                hf.openerFolios.put(si, txt.toString());
            }
        }
    }

    private static void markHeaderFooter(List<Group> blk, Set<String> accepted) {
        for (Group g : blk) markGroupLines(g.lines, accepted);
    }

    /** Top of the header band: 16% of page height, capped at 126pt. */
    private static double topBand(PageTextExtractor.PageExtract ex) {
        // E.g. a 792pt page gives 126.72, so it is capped at 126; a 500pt page gives 80.
        return Math.min(126, 0.16 * ex.heightPt);
    }

    /** Band for declared (pagination-artifact) headers/footers: the declared edge is used when it
     *  lies beyond the plain band and the declared block is not enclosed by a wide rule;
     *  otherwise the plain band applies. */
    private static double declaredBandFor(PageTextExtractor.PageExtract ex, boolean top, double plain) {
        double edge = declaredBandEdge(ex, top ? 1 : 2, 0.45);
        // An edge at or inside the plain band gives no gain, and an enclosing wide rule means the
        // plain band applies instead.
        return (edge > plain && !declaredBlockEnclosed(ex, top ? 1 : 2)) ? edge : plain;
    }

    /** True when a horizontal rule spanning at least a third of the page width lies between the
     *  page edge and the nearest declared pagination run of the given kind (1 = header, 2 = footer). */
    private static boolean declaredBlockEnclosed(PageTextExtractor.PageExtract ex, int kind) {
        double near = Double.MAX_VALUE;
        for (PosRun r : ex.runs)
            if (r.paginationArtifact == kind && !r.invisible && r.text != null && !r.text.trim().isEmpty())
                near = Math.min(near, kind == 1 ? r.y : ex.heightPt - r.y);
        if (near == Double.MAX_VALUE) return false;
        for (double[] rule : ex.rules) {
            if (rule[2] - rule[0] < 0.33 * ex.widthPt) continue;
            // rule is read as x0, y0, x1, y1: the header case uses y1 and the footer case uses
            // heightPt minus y0.
            double d = kind == 1 ? rule[3] : ex.heightPt - rule[1];
            // Only a rule strictly between the page edge (d > 0) and the nearest declared run
            // encloses the block.
            if (d < near && d > 0) return true;
        }
        return false;
    }

    /** Band edge (distance from the page edge) covering the declared pagination runs of the given
     *  kind (1 = header, 2 = footer), or -1 when there is none, when the block starts outside the
     *  plain band, reaches beyond {@code cap} of the page height, interleaves with body text or
     *  sits too close to the body. */
    private static double declaredBandEdge(PageTextExtractor.PageExtract ex, int kind, double cap) {
        if (ex.heightPt <= 0) return -1;
        double base = kind == 1 ? topBand(ex) : botBandBase(ex);
        double near = Double.MAX_VALUE, far = -Double.MAX_VALUE, size = 0;
        for (PosRun r : ex.runs) {
            if (r.paginationArtifact != kind || r.invisible || r.text == null || r.text.trim().isEmpty()) continue;
            double d = kind == 1 ? r.y : ex.heightPt - r.y;
            near = Math.min(near, d);
            far = Math.max(far, d);
            size = Math.max(size, r.fontSizePt);
        }
        // far stays at -MAX_VALUE when no declared run exists; a block whose nearest run lies
        // beyond the plain band is rejected too.
        if (far < 0 || near > base) return -1;
        if (far > cap * ex.heightPt) return -1;
        // The tolerance is half the largest declared font size, at least 0.5pt; e.g. 10pt text
        // gives 5pt.
        double tol = 0.5 * Math.max(size, 1);
        double bodyEdge = Double.MAX_VALUE;
        for (PosRun r : ex.runs) {
            if (r.invisible || r.text == null || r.text.trim().isEmpty() || r.paginationArtifact == kind) continue;
            double d = kind == 1 ? r.y : ex.heightPt - r.y;
            if (d <= far + tol) return -1;      // body text inside the declared block
            bodyEdge = Math.min(bodyEdge, d);
        }
        // The body must start more than two font sizes beyond the block, e.g. more than 20pt for
        // 10pt text, or the block is too close to count as separate.
        if (bodyEdge == Double.MAX_VALUE || bodyEdge - far <= 2 * Math.max(size, 1)) return -1;
        double edge = far + tol;
        if (System.getenv("ARTHFDBG") != null)
            System.err.printf(Locale.ROOT,
                    "ARTHFDBG declaredBandEdge kind=%s base=%.1f -> %.1f (block %.1f..%.1f, body at %.1f, h=%.1f)%n",
                    kind == 1 ? "H" : "F", base, edge, near, far, bodyEdge, ex.heightPt);
        return edge;
    }

    /** Letterhead entry band: 16% of page height, capped at 126pt. */
    static double letterheadEntry(PageTextExtractor.PageExtract ex) {
        return Math.min(126, 0.16 * ex.heightPt);
    }

    /** Bottom band: 12% of page height, capped at 90pt. */
    private static double botBandBase(PageTextExtractor.PageExtract ex) {
        return Math.min(90, 0.12 * ex.heightPt);
    }

    /** Bottom band for ruled footer blocks: 20% of page height, capped at 140pt. */
    private static double botRuleBand(PageTextExtractor.PageExtract ex) {
        return Math.min(140, 0.2 * ex.heightPt);
    }

    /** Bottom band grown upward line by line: starting from the base band, the next text line
     *  above is absorbed while it lies within 1.8 line heights and the band stays within 28% of
     *  the page height (capped at 200pt); at most 12 steps. */
    private static double botBandGrown(PageTextExtractor.PageExtract ex) {
        double base = botBandBase(ex);
        // E.g. a 792pt page gives a base of 90 and a cap of min(200, 221.76) = 200.
        double cap = Math.min(200, 0.28 * ex.heightPt);
        double top = ex.heightPt - base;     // grow upward as long as close above
        for (int guard = 0; guard < 12; guard++) {
            double bestY = -1, bestSize = 0;
            for (PosRun r : ex.runs) {
                if (r.invisible || r.text == null || r.text.trim().isEmpty()) continue;
                // Only lines strictly above the current top are looked at; lowering top by 0.1
                // after each step makes sure the absorbed line is not found again.
                if (r.y >= top) continue;
                if (r.y > bestY) { bestY = r.y; bestSize = r.fontSizePt; }
            }
            // The gap allowance uses a font size of at least 6pt, e.g. 10pt text may sit up to
            // 18pt above the current top.
            if (bestY < 0 || top - bestY > 1.8 * Math.max(bestSize, 6) || ex.heightPt - bestY > cap) break;
            top = bestY - 0.1;
        }
        // The result is never smaller than the base band, even when no line was absorbed.
        return Math.max(base, ex.heightPt - top);
    }

    /**
     * Single-page folio footer: the only line in the bottom band is a page number, there is body
     * text above it and the band is separated from the body.
     */
    private static void detectSinglePageFolioFooter(PageTextExtractor.PageExtract ex, HeaderFooter hf,
                                                    List<Integer> srcIdx) {
        double band = botBandBase(ex);
        List<BandLine> block = clusterBand(ex, band, false);
        // Exactly one line in the bottom band is required; two or more lines are left to other
        // detectors.
        if (block.size() != 1) return;
        BandLine bl = block.get(0);
        if (bl.text == null || insideDrawnBox(ex, bl)) return;
        String norm = normKey(bl.text);
        // The text must pass both the normalised page-number check and yield a folio digit core
        // from the raw trimmed text.
        if (norm.isEmpty() || !looksLikePageNumber(norm) || folioDigitCore(bl.text.trim()) == null) return;
        // require body text above the folio
        boolean hasBody = false;
        double tol = 0.5 * Math.max(bl.size, 1);
        for (PosRun r : ex.runs)
            if (!r.invisible && r.text != null && !r.text.trim().isEmpty() && r.y < bl.y - tol)
                { hasBody = true; break; }
        if (!hasBody || !bandSeparated(ex, band, false)) return;
        Group g = new Group(false);
        double dist = Math.max(0, ex.heightPt - bl.y);
        g.add(0, bl, dist);
        HeaderFooter.Line line = g.buildLine(ex.widthPt, srcIdx);
        if (line == null) return;
        // An empty accepted set is passed, so the marking does not rely on any text accepted
        // elsewhere.
        markGroupLines(g.lines, new HashSet<>());
        hf.footer.add(line);
        adoptFolioOffset(hf, line);
        addMapped(hf.footerPages, g.pages, srcIdx);
        // Both footer and header distances are floored at 12pt.
        hf.footerDistPt = Math.max(12, dist);
        if (System.getenv("HFDBG") != null)
            System.err.println("HFDBG singlePageFolioFooter text=" + bl.text.trim() + " y=" + bl.y + " dist=" + dist);
    }

    /** Mirrored case: the first line of the top band is a page number with body text below it. */
    private static void detectSinglePageFolioHeader(PageTextExtractor.PageExtract ex, HeaderFooter hf,
                                                    List<Integer> srcIdx) {
        List<BandLine> block = clusterBand(ex, topBand(ex), true);
        if (block.isEmpty()) return;
        BandLine bl = block.get(0);
        // The first top-band line must also lie within the bottom band's height from the top, e.g.
        // within 90pt on a 792pt page, a tighter limit than the 126pt top band.
        if (bl.text == null || bl.y > botBandBase(ex) || insideDrawnBox(ex, bl)) return;
        String norm = normKey(bl.text);
        if (norm.isEmpty() || !looksLikePageNumber(norm) || folioDigitCore(bl.text.trim()) == null) return;
        boolean hasBody = false;
        double tol = 0.5 * Math.max(bl.size, 1);
        for (PosRun r : ex.runs)
            if (!r.invisible && r.text != null && !r.text.trim().isEmpty() && r.y > bl.y + tol)
                { hasBody = true; break; }
        if (!hasBody || !bandSeparated(ex, bl.y + tol, true)) return;
        Group g = new Group(true);
        // The header distance is baseline minus font size, giving roughly the top of the glyphs;
        // the footer case uses heightPt minus baseline instead.
        double dist = Math.max(0, bl.y - bl.size);   // glyph-top distance
        g.add(0, bl, dist);
        HeaderFooter.Line line = g.buildLine(ex.widthPt, srcIdx);
        if (line == null) return;
        markGroupLines(g.lines, new HashSet<>());
        hf.header.add(line);
        adoptFolioOffset(hf, line);
        addMapped(hf.headerPages, g.pages, srcIdx);
        hf.headerDistPt = Math.max(12, dist);
        hf.headerDistMeasured = true;
        if (System.getenv("HFDBG") != null)
            System.err.println("HFDBG singlePageFolioHeader text=" + bl.text.trim() + " y=" + bl.y + " dist=" + dist);
    }

    /** Single-page image footer: exactly one image lies entirely inside the bottom band, no text
     *  reaches into the band, the image is not page-sized, and the gap between the last body line
     *  and the image is larger than the image's height. */
    private static void detectSinglePageBandImageFooter(PageTextExtractor.PageExtract ex, HeaderFooter hf) {
        if (ex.heightPt <= 0 || ex.widthPt <= 0) return;
        double bandTop = ex.heightPt - botBandBase(ex);
        PosImage mark = null;
        for (PosImage im : ex.images) {
            if (im == null || !im.hasData() || im.width <= 0 || im.height <= 0) continue;
            if (im.y + im.height <= bandTop) continue;          // above the band: no contact
            // An image that touches the band but starts above it or runs more than 1pt past the
            // page bottom rules out the whole page.
            if (im.y < bandTop || im.y + im.height > ex.heightPt + 1) return;
            if (mark != null) return;                           // two band images: no single mark
            mark = im;
        }
        if (mark == null) return;
        if (mark.height >= 0.5 * ex.heightPt || mark.width * mark.height >= 0.5 * ex.widthPt * ex.heightPt)
            return;                                             // too large for a footer mark
        double bodyEdge = -Double.MAX_VALUE;
        for (PosRun r : ex.runs) {
            if (r.invisible || r.text == null || r.text.trim().isEmpty()) continue;
            if (r.y >= bandTop) return;                         // text inside the band
            bodyEdge = Math.max(bodyEdge, r.y);
        }
        // E.g. an image 20pt high needs more than 20pt of clear space between the lowest body
        // baseline and the image top.
        if (bodyEdge == -Double.MAX_VALUE || mark.y - bodyEdge <= mark.height) return;
        HeaderFooter.HfImage hi = new HeaderFooter.HfImage();
        hi.image = mark;
        hi.xPt = mark.x; hi.yPt = mark.y; hi.widthPt = mark.width; hi.heightPt = mark.height;
        hf.footerImages.add(hi);
        mark.isHeaderFooter = true;
        // The image moves from the body list to hfImages so it is not emitted twice.
        ex.images.remove(mark);
        ex.hfImages.add(mark);
        if (System.getenv("HFDBG") != null)
            System.err.println("HFDBG singlePageBandImageFooter y=" + mark.y + " h=" + mark.height
                               + " w=" + mark.width + " clear=" + (mark.y - bodyEdge));
    }

    /** Single-page declared band: every line inside the declared pagination band becomes a
     *  header (top) or footer line; optionally the declared band images are routed as well. */
    private static void detectSinglePageDeclaredBand(PageTextExtractor.PageExtract ex, HeaderFooter hf,
                                                     List<Integer> srcIdx, boolean top, boolean routeImages) {
        // The single-page case caps the declared block at 30% of page height, tighter than the 45%
        // used by declaredBandFor.
        double edge = declaredBandEdge(ex, top ? 1 : 2, 0.3);
        if (edge < 0) return;
        List<BandLine> block = clusterBand(ex, edge, top, false);
        if (block.isEmpty()) return;
        double dist = -1;
        int claimed = 0;
        for (BandLine bl : block) {
            if (bl.text == null || normKey(bl.text).isEmpty()) continue;
            Group g = new Group(top);
            double d = top ? Math.max(0, bl.y - bl.size) : Math.max(0, ex.heightPt - bl.y);
            g.add(0, bl, d);
            HeaderFooter.Line line = g.buildLine(ex.widthPt, srcIdx);
            if (line == null) continue;
            markGroupLines(g.lines, new HashSet<>());
            (top ? hf.header : hf.footer).add(line);
            addMapped(top ? hf.headerPages : hf.footerPages, g.pages, srcIdx);
            adoptFolioOffset(hf, line);
            // The distance kept is the smallest over all claimed lines, i.e. the line closest to
            // the page edge.
            dist = dist < 0 ? d : Math.min(dist, d);
            claimed++;
        }
        if (claimed == 0) return;
        if (top) {
            hf.headerDistPt = Math.max(12, dist);
            hf.headerDistMeasured = true;
        } else {
            hf.footerDistPt = Math.max(12, dist);
        }
        if (System.getenv("HFDBG") != null)
            System.err.println("HFDBG singlePageDeclaredBand " + (top ? "header" : "footer") + " edge=" + edge
                               + " lines=" + claimed + " dist=" + dist);
        if (routeImages) routeDeclaredBandImages(ex, hf, top, edge);
    }

    /** Moves declared pagination images that lie within the declared band, stay clear of the
     *  nearest body text and are not page-sized into the header or footer. */
    private static void routeDeclaredBandImages(PageTextExtractor.PageExtract ex, HeaderFooter hf, boolean top,
                                                double edge) {
        int kind = top ? 1 : 2;
        double bodyNear = Double.MAX_VALUE;
        for (PosRun r : ex.runs) {
            if (r.invisible || r.text == null || r.text.trim().isEmpty() || r.paginationArtifact == kind) continue;
            double size = Math.max(r.fontSizePt, 1);
            // For footers the body edge is taken a quarter font size below the baseline to allow
            // for descenders.
            double d = top ? r.y - size : ex.heightPt - (r.y + 0.25 * size);
            bodyNear = Math.min(bodyNear, d);
        }
        // The loop walks a copy because matching images are removed from ex.images inside it.
        for (PosImage im : new ArrayList<>(ex.images)) {
            if (im == null || im.paginationArtifact != kind || !im.hasData() || im.width <= 0 || im.height <= 0) continue;
            if (im.height >= 0.5 * ex.heightPt || im.width * im.height >= 0.5 * ex.widthPt * ex.heightPt) continue;
            double near = top ? im.y : ex.heightPt - (im.y + im.height);
            double far = top ? im.y + im.height : ex.heightPt - im.y;
            // An image must start within the declared edge, end before the nearest body text and
            // stay within 30% of the page height.
            if (near > edge || far >= bodyNear || far > 0.3 * ex.heightPt) continue;
            if (System.getenv("HFDBG") != null || System.getenv("DECLIMGDBG") != null)
                System.err.printf(Locale.ROOT,
                        "DECLIMGDBG %s img x=%.1f y=%.1f %.1fx%.1f edge=%.1f body=%.1f%n",
                        top ? "header" : "footer", im.x, im.y, im.width, im.height, edge, bodyNear);
            HeaderFooter.HfImage hi = new HeaderFooter.HfImage();
            hi.image = im;
            hi.xPt = im.x; hi.yPt = im.y; hi.widthPt = im.width; hi.heightPt = im.height;
            (top ? hf.headerImages : hf.footerImages).add(hi);
            if (top) hf.headerImagesBesideText = true;
            else hf.footerImagesBesideText = true;
            im.isHeaderFooter = true;
            ex.images.remove(im);
            ex.hfImages.add(im);
        }
    }

    static HeaderFooter detect(List<PageTextExtractor.PageExtract> extracts) {
        return detect(extracts, false);
    }

    /** With mixed page widths, folds the group's narrow-page distance into {@code acc} (minimum of
     *  the non-negative values); otherwise returns {@code acc} unchanged. */
    private static double foldNarrowDist(double acc, Group g,
            boolean mixedWidths, List<PageTextExtractor.PageExtract> pageList, double maxWidthPt) {
        if (!mixedWidths) return acc;
        // The 2.0 argument is passed as given to avgDistNarrow; a negative result means no
        // narrow-page distance and leaves acc unchanged.
        double gn = g.avgDistNarrow(pageList, maxWidthPt, 2.0);
        return gn < 0 ? acc : (acc < 0 ? gn : Math.min(acc, gn));
    }
}
