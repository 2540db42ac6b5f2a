package org.brarilio.tools.commons.pdf2docx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class HeaderFooterDetector {
    private static final boolean FTR_BODY_ECHO =
            System.getenv("NOFTRECHO") == null;
    private static final boolean BAND_LINE_ECHO =
            System.getenv("NOBANDLINEECHO") == null;
    private static final boolean LAST_PAGE_HEADER_FOLIO =
            System.getenv("LASTHEADOFF") == null;

    private static final class EmittedLine {
        final String key;
        final double yPt;
        EmittedLine(String key, double yPt) {
            this.key = key;
            this.yPt = yPt;
        }
    }

    private static final boolean LAST_HEAD_ISOLATED =
            System.getenv("LASTHEADALONE") == null;
    private static final java.util.regex.Pattern PAGE_TWO_OF_TWO =
            java.util.regex.Pattern.compile(
                    "(?iu)(page|p[aá]gina|p[aá]g\\.?|seite|blatt|hoja|folha)"
                            + "\\s*2\\s*(of|de|von|/)\\s*2");

    static HeaderFooter detect(List<PageTextExtractor.PageExtract> extracts, boolean routeImages) {
        Set<String> acceptedHf = new HashSet<>();
        Set<String> acceptedDegraded = new HashSet<>();
        List<PageTextExtractor.PageExtract> pages = new ArrayList<>();
        List<Integer> srcIdx = new ArrayList<>();
        for (int ei = 0; ei < extracts.size(); ei++) {
            PageTextExtractor.PageExtract e = extracts.get(ei);
            if (e != null && !e.runs.isEmpty()) {
                pages.add(e);
                srcIdx.add(ei);
            }
        }
        HeaderFooter hf = new HeaderFooter();
        int pageCount = pages.size();

        if (pageCount < 2) {
            if (pageCount == 1) {
                detectSinglePageFolioFooter(pages.get(0), hf, srcIdx);
                detectSinglePageFolioHeader(pages.get(0), hf, srcIdx);
                if (hf.header.isEmpty()) {
                    detectSinglePageDeclaredBand(pages.get(0), hf, srcIdx, true, routeImages);
                }
                if (hf.footer.isEmpty()) {
                    detectSinglePageDeclaredBand(pages.get(0), hf, srcIdx, false, routeImages);
                }
                if (routeImages) {
                    detectSinglePageBandImageFooter(pages.get(0), hf);
                }
            }
            return hf;
        }
        boolean twoPage = pageCount == 2;
        boolean[] sepTop = new boolean[pageCount];
        boolean[] sepBot = new boolean[pageCount];
        if (twoPage) {
            for (int i = 0; i < pageCount; i++) {
                sepTop[i] = bandSeparated(pages.get(i), topBand(pages.get(i)), true);
                sepBot[i] = bandSeparated(pages.get(i), botBandBase(pages.get(i)), false);
            }
        }
        int minPages = twoPage ? 2 : Math.max(3, (int) Math.ceil(0.6 * pageCount));
        double docPageW = pages.get(0).widthPt;
        double maxPageW = docPageW;
        for (PageTextExtractor.PageExtract p : pages) {
            maxPageW = Math.max(maxPageW, p.widthPt);
        }
        boolean mixedWidths = false;
        for (PageTextExtractor.PageExtract p : pages) {
            if (p.widthPt < maxPageW - 2.0) {
                mixedWidths = true;
                break;
            }
        }
        Map<String, Group> groups = new LinkedHashMap<>();
        Map<String, Group> boxedAside = new LinkedHashMap<>();
        List<Overprint> overprintHosts = new ArrayList<>();
        for (int i = 0; i < pages.size(); i++) {
            PageTextExtractor.PageExtract ex = pages.get(i);
            for (boolean top : new boolean[]{true, false}) {
                double band = declaredBandFor(ex, top, top ? topBand(ex) : botBandGrown(ex));
                List<BandLine> bandLines = clusterBand(ex, band, top);
                boolean[] boxed = boxedBandLines(ex, bandLines);
                for (int bi = 0; bi < bandLines.size(); bi++) {
                    BandLine bl = bandLines.get(bi);
                    String norm = normKey(bl.text);
                    if (norm.isEmpty() || norm.length() > 240) {
                        continue;
                    }
                    int align = alignOf(bl, ex.widthPt);
                    String key = (top ? "H" : "F") + "|" + align + "|" + norm;
                    double dist = top ? Math.max(0.0, bl.y - bl.size) : Math.max(0.0, ex.heightPt - bl.y);
                    if (boxed[bi]) {
                        boxedAside.computeIfAbsent(key, k -> new Group(top)).add(i, bl, dist);
                        overprintHosts.add(new Overprint(i, top, bl, norm));
                    } else {
                        groups.computeIfAbsent(key, k -> new Group(top)).add(i, bl, dist);
                    }
                }
            }
        }
        adoptOverprintedLines(groups, boxedAside, minPages);
        adoptOverprintedFragments(groups, overprintHosts, pages, minPages);
        double headerDist = -1.0;
        double footerDist = -1.0;
        double headerDistNarrow = -1.0;
        double footerDistNarrow = -1.0;
        List<Group> rejectedTop = new ArrayList<>();
        List<Group> rejectedBot = new ArrayList<>();
        List<Group> acceptedBot = new ArrayList<>();
        List<Group> acceptedTop = new ArrayList<>();
        List<Group> singlePageFooterCandidates = new ArrayList<>();
        List<Group> singlePageHeaderCandidates = new ArrayList<>();
        List<Group> dvRejectedTop = new ArrayList<>();
        Map<PageTextExtractor.PageExtract, List<BandLine>> echoLines = new IdentityHashMap<>();
        for (Group g : groups.values()) {
            if (System.getenv("HFDBG") != null) {
                System.err.println("HFDBG group pages=" + g.pages.size() + "/" + minPages
                        + " key=" + (g.lines.isEmpty() ? "?" : g.lines.get(0).text.substring(0, Math.min(40, g.lines.get(0).text.length()))));
            }
            if (g.pages.size() < minPages) {
                if (mixedWidths && g.pages.size() >= 2) {
                    if (g.top) {
                        headerDistNarrow = foldNarrowDist(headerDistNarrow, g, true, pages, maxPageW);
                    } else {
                        footerDistNarrow = foldNarrowDist(footerDistNarrow, g, true, pages, maxPageW);
                    }
                }
                if (g.top && !twoPage && g.pages.size() >= Math.max(3, (int) Math.ceil(0.15 * pageCount))) {
                    rejectedTop.add(g);
                }
                if (!g.top && !twoPage && g.pages.size() >= Math.max(3, (int) Math.ceil(0.15 * pageCount))) {
                    rejectedBot.add(g);
                }
                if (twoPage && !g.top && g.pages.size() == 1) {
                    singlePageFooterCandidates.add(g);
                }
                if (twoPage && g.top && g.pages.size() == 1) {
                    singlePageHeaderCandidates.add(g);
                }
                continue;
            }
            if (twoPage && !separatedOnAllPages(g, sepTop, sepBot)) {
                continue;
            }
            if (hasUnexplainedDigitVariance(g, docPageW, srcIdx)) {
                if (g.top && !twoPage) {
                    dvRejectedTop.add(g);
                }
                continue;
            }
            if ((FTR_BODY_ECHO && !g.top && bodyEchoedWanderingBand(g, pages, echoLines))
                    || (FTR_BODY_ECHO && BAND_LINE_ECHO && bodyRepeatedBandLine(g, pages, echoLines))) {
                continue;
            }
            HeaderFooter.Line line = g.buildLine(docPageW, srcIdx);
            if (line == null) {
                continue;
            }
            markGroupLines(g.lines, acceptedHf);
            adoptFolioOffset(hf, line);
            if (g.top) {
                hf.header.add(line);
                acceptedTop.add(g);
                addMapped(hf.headerPages, g.pages, srcIdx);
                headerDist = headerDist < 0.0 ? g.avgDist() : Math.min(headerDist, g.avgDist());
                headerDistNarrow = foldNarrowDist(headerDistNarrow, g, mixedWidths, pages, maxPageW);
            } else {
                hf.footer.add(line);
                acceptedBot.add(g);
                addMapped(hf.footerPages, g.pages, srcIdx);
                footerDist = footerDist < 0.0 ? g.avgDist() : Math.min(footerDist, g.avgDist());
                footerDistNarrow = foldNarrowDist(footerDistNarrow, g, mixedWidths, pages, maxPageW);
            }
        }
        sortBandByY(hf.header);
        sortBandByY(hf.footer);
        sortBandByY(hf.headerEven);
        sortBandByY(hf.footerEven);
        if (System.getenv("HFREACH") != null) {
            for (Group g : dvRejectedTop) {
                List<Map.Entry<String, List<Integer>>> vs = textBlocks(g, srcIdx);
                int contig = 0;
                for (Map.Entry<String, List<Integer>> e : vs) {
                    if (e.getValue().get(e.getValue().size() - 1) - e.getValue().get(0) + 1 == e.getValue().size()) {
                        contig++;
                    }
                }
                boolean sameAsAccepted = false;
                for (Group a : acceptedTop) {
                    if (a.pages.equals(g.pages)) {
                        sameAsAccepted = true;
                        break;
                    }
                }
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, List<Integer>> e : vs) {
                    sb.append('{').append(e.getValue().size()).append(':')
                            .append(e.getKey().substring(0, Math.min(48, e.getKey().length()))).append('}');
                }
                System.err.println("HFREACH dv pages=" + g.pages.size() + "/" + minPages
                        + " variants=" + vs.size() + " contig=" + contig
                        + " sameAsAccepted=" + sameAsAccepted + " accTop=" + acceptedTop.size()
                        + " altUsed=" + (hf.headerAltFrom >= 0) + " " + sb);
            }
        }
        if (!twoPage && hf.headerAltFrom < 0 && !dvRejectedTop.isEmpty() && !acceptedTop.isEmpty()) {
            for (Group g : dvRejectedTop) {
                boolean homogeneous = true;
                for (Group a : acceptedTop) {
                    if (!a.pages.equals(g.pages)) {
                        homogeneous = false;
                        break;
                    }
                }
                if (!homogeneous) {
                    continue;
                }
                Map<String, Group> byText = new LinkedHashMap<>();
                for (int i = 0; i < g.lines.size(); i++) {
                    String t = g.lines.get(i).text == null ? "" : g.lines.get(i).text.trim();
                    byText.computeIfAbsent(t, k -> new Group(true))
                            .add(g.linePages.get(i), g.lines.get(i), g.distList.get(i));
                }
                if (byText.size() != 2) {
                    continue;
                }
                List<Group> blocks = new ArrayList<>(byText.values());
                boolean contiguous = true;
                for (Group b : blocks) {
                    if (java.util.Collections.max(b.pages) - java.util.Collections.min(b.pages) + 1
                            != b.pages.size()) {
                        contiguous = false;
                        break;
                    }
                }
                if (!contiguous) {
                    continue;
                }
                blocks.sort(Comparator.comparingInt(b -> java.util.Collections.min(b.pages)));
                Group first = blocks.get(0);
                Group second = blocks.get(1);
                HeaderFooter.Line lineA = first.buildLine(docPageW, srcIdx);
                HeaderFooter.Line lineB = second.buildLine(docPageW, srcIdx);
                if (lineA == null || lineB == null) {
                    continue;
                }
                markGroupLines(g.lines, acceptedHf);
                hf.header.add(lineA);
                adoptFolioOffset(hf, lineA);
                addMapped(hf.headerPages, g.pages, srcIdx);
                headerDist = headerDist < 0.0 ? g.avgDist() : Math.min(headerDist, g.avgDist());
                headerDistNarrow = foldNarrowDist(headerDistNarrow, g, mixedWidths, pages, maxPageW);
                sortBandByY(hf.header);
                for (Group a : acceptedTop) {
                    HeaderFooter.Line copy = a.buildLine(docPageW, srcIdx);
                    if (copy != null) {
                        hf.headerAlt.add(copy);
                    }
                }
                hf.headerAlt.add(lineB);
                sortBandByY(hf.headerAlt);
                hf.headerAltFrom = modelIdx(srcIdx, java.util.Collections.min(second.pages));
                hf.headerAltTo = modelIdx(srcIdx, java.util.Collections.max(second.pages));
                if (System.getenv("HFDBG") != null) {
                    System.err.println("HFDBG bandVariant lines=" + hf.headerAlt.size()
                            + " pagesA=" + first.pages.size() + " pagesB=" + second.pages.size()
                            + " range=" + hf.headerAltFrom + ".." + hf.headerAltTo);
                }
                break;
            }
        }
        if (twoPage && hf.footer.isEmpty() && !singlePageFooterCandidates.isEmpty()) {
            int lastPage = pages.size() - 1;
            for (Group g : singlePageFooterCandidates) {
                if (!g.pages.contains(lastPage) || !sepBot[lastPage]) {
                    continue;
                }
                List<BandLine> firstBand = clusterBand(pages.get(0), botBandBase(pages.get(0)), false);
                if (!firstBand.isEmpty()) {
                    continue;
                }
                String norm = normKey(g.lines.get(0).text);
                if (!looksLikePageNumber(norm)) {
                    continue;
                }
                HeaderFooter.Line line = g.buildLine(docPageW, srcIdx);
                if (line == null) {
                    continue;
                }
                markGroupLines(g.lines, acceptedHf);
                hf.footer.add(line);
                adoptFolioOffset(hf, line);
                addMapped(hf.footerPages, g.pages, srcIdx);
                footerDist = footerDist < 0.0 ? g.avgDist() : Math.min(footerDist, g.avgDist());
                footerDistNarrow = foldNarrowDist(footerDistNarrow, g, mixedWidths, pages, maxPageW);
                if (System.getenv("HFDBG") != null) {
                    System.err.println("HFDBG lastPageOnlyFooter text=" + g.lines.get(0).text
                            + " page=" + (srcIdx != null && lastPage < srcIdx.size() ? srcIdx.get(lastPage) : lastPage));
                }
                break;
            }
        }
        if (LAST_PAGE_HEADER_FOLIO && twoPage && hf.header.isEmpty()
                && !singlePageHeaderCandidates.isEmpty()) {
            int lastPage = pages.size() - 1;
            for (Group g : singlePageHeaderCandidates) {
                if (!g.pages.contains(lastPage) || !sepTop[lastPage] || g.lines.size() != 1) {
                    continue;
                }
                String text = g.lines.get(0).text == null ? "" : g.lines.get(0).text.trim();
                String core = folioDigitCore(text);
                boolean pageOfTotal = LAST_HEAD_ISOLATED && PAGE_TWO_OF_TWO.matcher(text).matches();
                boolean bareTwo = looksLikePageNumber(normKey(text)) && "2".equals(core);
                if (!bareTwo && !pageOfTotal) {
                    continue;
                }
                PageTextExtractor.PageExtract last = pages.get(lastPage);
                PageTextExtractor.PageExtract first = pages.get(0);
                List<BandLine> lastBand = clusterBand(last, topBand(last), true);
                if (!(bareTwo ? lastBand.size() == 1 : aloneAtSheetHead(lastBand, g.lines.get(0)))) {
                    continue;
                }
                boolean firstHasFolio = false;
                for (BandLine bl : clusterBand(first, topBand(first), true)) {
                    if (bl.text != null && folioDigitCore(bl.text.trim()) != null
                            && looksLikePageNumber(normKey(bl.text))) {
                        firstHasFolio = true;
                        break;
                    }
                }
                if (firstHasFolio) {
                    continue;
                }
                HeaderFooter.Line line = g.buildLine(docPageW, srcIdx);
                if (line == null) {
                    continue;
                }
                markGroupLines(g.lines, acceptedHf);
                if (pageOfTotal) {
                    BandLine head = g.lines.get(0);
                    double ry = bandRuleY(last, declaredBandFor(last, true, topBand(last)), true);
                    if (!Double.isNaN(ry) && ry > head.y && ry - head.y <= 3.0 * Math.max(head.size, 1.0)) {
                        line.rule = true;
                        line.ruleRgb = bandRuleRgb(last, ry);
                        line.ruleSpacePt = Math.max(1.0, ry - head.y);
                        last.hfClaimedTopRuleY = ry;
                    }
                }
                hf.header.add(line);
                adoptFolioOffset(hf, line);
                addMapped(hf.headerPages, g.pages, srcIdx);
                headerDist = headerDist < 0.0 ? g.avgDist() : Math.min(headerDist, g.avgDist());
                headerDistNarrow = foldNarrowDist(headerDistNarrow, g, mixedWidths, pages, maxPageW);
                if (System.getenv("HFDBG") != null) {
                    System.err.println("HFDBG lastPageOnlyHeader text=" + text
                            + " page=" + (srcIdx != null && lastPage < srcIdx.size() ? srcIdx.get(lastPage) : lastPage));
                }
                break;
            }
        }
        if (!twoPage && hf.headerAltFrom < 0 && !acceptedTop.isEmpty()) {
            for (Group b : rejectedTop) {
                int bMin = java.util.Collections.min(b.pages);
                int bMax = java.util.Collections.max(b.pages);
                if (bMax - bMin + 1 > b.pages.size() + Math.max(2, b.pages.size() / 10)) {
                    continue;
                }
                Group a = null;
                for (Group cand : acceptedTop) {
                    boolean disjoint = true;
                    for (int pg : b.pages) {
                        if (cand.pages.contains(pg)) {
                            disjoint = false;
                            break;
                        }
                    }
                    if (disjoint && Math.abs(cand.avgDist() - b.avgDist()) <= 8.0
                            && cand.pages.size() + b.pages.size() >= minPages) {
                        a = cand;
                        break;
                    }
                }
                if (a == null) {
                    continue;
                }
                HeaderFooter.Line line = b.buildLine(docPageW, srcIdx);
                if (line == null) {
                    continue;
                }
                markGroupLines(b.lines, acceptedHf);
                hf.headerAlt.add(line);
                adoptFolioOffset(hf, line);
                hf.headerAltFrom = srcIdx == null ? bMin : srcIdx.get(bMin);
                hf.headerAltTo = srcIdx == null ? bMax : srcIdx.get(bMax);
                addMapped(hf.headerPages, b.pages, srcIdx);
                if (System.getenv("HFDBG") != null) {
                    System.err.println("HFDBG altHeader pages=" + b.pages.size()
                            + " range=" + hf.headerAltFrom + ".." + hf.headerAltTo);
                }
                break;
            }
        }
        if (!twoPage && hf.footerAltFrom < 0 && !rejectedBot.isEmpty()) {
            Map<String, List<Group>> byPages = new LinkedHashMap<>();
            for (Group g : rejectedBot) {
                List<Integer> ps = new ArrayList<>(g.pages);
                java.util.Collections.sort(ps);
                byPages.computeIfAbsent(ps.toString(), k -> new ArrayList<>()).add(g);
            }
            List<List<Group>> blocks = new ArrayList<>();
            for (List<Group> blk : byPages.values()) {
                Set<Integer> ps = blk.get(0).pages;
                if (java.util.Collections.max(ps) - java.util.Collections.min(ps) + 1 == ps.size()) {
                    blocks.add(blk);
                }
            }
            blocks.sort((x, y) -> y.get(0).pages.size() - x.get(0).pages.size());
            List<Group> main = null;
            List<Group> alt = null;
            if (!acceptedBot.isEmpty()) {
                for (List<Group> blk : blocks) {
                    if (disjointPages(blk.get(0).pages, acceptedBot) && zonesOverlap(blk, acceptedBot)) {
                        alt = blk;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < blocks.size() && alt == null; i++) {
                    for (int j = i + 1; j < blocks.size(); j++) {
                        List<Group> bi = blocks.get(i);
                        List<Group> bj = blocks.get(j);
                        if (disjointPages(bj.get(0).pages, bi) && zonesOverlap(bi, bj)
                                && bi.get(0).pages.size() + bj.get(0).pages.size() >= minPages) {
                            main = bi;
                            alt = bj;
                            break;
                        }
                    }
                }
            }
            List<HeaderFooter.Line> altLines = buildBlock(alt, docPageW, srcIdx);
            List<HeaderFooter.Line> mainLines = buildBlock(main, docPageW, srcIdx);
            if (alt != null && !altLines.isEmpty() && (main == null || !mainLines.isEmpty())) {
                markHeaderFooter(alt, acceptedHf);
                hf.footerAlt.addAll(altLines);
                int aMin = java.util.Collections.min(alt.get(0).pages);
                int aMax = java.util.Collections.max(alt.get(0).pages);
                hf.footerAltFrom = srcIdx == null ? aMin : srcIdx.get(aMin);
                hf.footerAltTo = srcIdx == null ? aMax : srcIdx.get(aMax);
                addMapped(hf.footerPages, alt.get(0).pages, srcIdx);
                if (main != null) {
                    markHeaderFooter(main, acceptedHf);
                    hf.footer.addAll(mainLines);
                    addMapped(hf.footerPages, main.get(0).pages, srcIdx);
                    for (Group g : main) {
                        footerDist = footerDist < 0.0 ? g.avgDist() : Math.min(footerDist, g.avgDist());
                        footerDistNarrow = foldNarrowDist(footerDistNarrow, g, mixedWidths, pages, maxPageW);
                    }
                }
                if (System.getenv("HFDBG") != null) {
                    System.err.println("HFDBG altFooter lines=" + altLines.size()
                            + " pages=" + alt.get(0).pages.size()
                            + " range=" + hf.footerAltFrom + ".." + hf.footerAltTo
                            + " mainLines=" + mainLines.size());
                }
            }
        }
        if (!twoPage && acceptedBot.isEmpty() && hf.footer.isEmpty() && hf.footerAltFrom < 0) {
            Group parA = null;
            Group parB = null;
            outer:
            for (int i = 0; i < rejectedBot.size(); i++) {
                for (int j = i + 1; j < rejectedBot.size(); j++) {
                    Group gi = rejectedBot.get(i);
                    Group gj = rejectedBot.get(j);
                    boolean sameText = !gi.lines.isEmpty() && !gj.lines.isEmpty()
                            && normKey(gi.lines.get(0).text).equals(normKey(gj.lines.get(0).text));
                    if (!sameText && disjointPages(gj.pages, java.util.List.of(gi))
                            && zonesOverlap(java.util.List.of(gi), java.util.List.of(gj))
                            && gi.pages.size() + gj.pages.size() >= minPages
                            && parityComplementGroups(gi, gj, srcIdx)
                            && !hasUnexplainedDigitVariance(gi, docPageW, srcIdx)
                            && !hasUnexplainedDigitVariance(gj, docPageW, srcIdx)) {
                        parA = gi;
                        parB = gj;
                        break outer;
                    }
                }
            }
            if (parA != null) {
                for (Group g : new Group[]{parA, parB}) {
                    HeaderFooter.Line line = g.buildLine(docPageW, srcIdx);
                    if (line == null) {
                        continue;
                    }
                    markGroupLines(g.lines, acceptedHf);
                    int[] par = new int[2];
                    for (int pg : g.pages) {
                        par[modelIdx(srcIdx, pg) % 2]++;
                    }
                    boolean evenSide = par[1] >= 0.8 * (par[0] + par[1]);
                    (evenSide ? hf.footerEven : hf.footer).add(line);
                    adoptFolioOffset(hf, line);
                    addMapped(hf.footerPages, g.pages, srcIdx);
                    footerDist = footerDist < 0.0 ? g.avgDist() : Math.min(footerDist, g.avgDist());
                    footerDistNarrow = foldNarrowDist(footerDistNarrow, g, mixedWidths, pages, maxPageW);
                }
                if (System.getenv("HFDBG") != null) {
                    System.err.println("HFDBG parityComplementGroups pagesA=" + parA.pages.size()
                            + " pagesB=" + parB.pages.size()
                            + " textA=" + parA.lines.get(0).text
                            + " textB=" + parB.lines.get(0).text);
                }
            }
        }
        int posMin = Math.max(3, (int) Math.ceil(0.25 * pageCount));
        if (!twoPage) {
            Map<String, Group> posGroups = new LinkedHashMap<>();
            for (int i = 0; i < pages.size(); i++) {
                PageTextExtractor.PageExtract ex = pages.get(i);
                for (boolean top : new boolean[]{true, false}) {
                    double band = top ? Math.min(90.0, 0.12 * ex.heightPt) : botBandBase(ex);
                    if (!bandSeparated(ex, band, top)) {
                        continue;
                    }
                    List<BandLine> bls = clusterBand(ex, band, top);
                    if (bls.isEmpty()) {
                        continue;
                    }
                    boolean[] boxed = boxedBandLines(ex, bls);
                    int bi = top ? 0 : bls.size() - 1;
                    BandLine bl = bls.get(bi);
                    if (bl.runs.isEmpty() || bl.runs.get(0).isHeaderFooter) {
                        continue;
                    }
                    String norm = normKey(bl.text);
                    if (norm.isEmpty() || norm.length() > 240 || boxed[bi]) {
                        continue;
                    }
                    double dist = top ? Math.max(0.0, bl.y - bl.size) : Math.max(0.0, ex.heightPt - bl.y);
                    String key = "P|" + (top ? "H" : "F") + "|" + Math.round(dist / 6.0)
                            + "|" + Math.round(bl.size) + "|" + bl.runs.get(0).bold;
                    posGroups.computeIfAbsent(key, k -> new Group(top)).add(i, bl, dist);
                }
            }
            for (Map.Entry<String, Group> e : posGroups.entrySet()) {
                Group g = e.getValue();
                if (g.pages.size() < posMin) {
                    continue;
                }
                Map<String, Integer> keyCount = new LinkedHashMap<>();
                for (BandLine bl : g.lines) {
                    keyCount.merge(normKey(bl.text), 1, Integer::sum);
                }
                String modal = null;
                int modalN = 0;
                for (Map.Entry<String, Integer> kc : keyCount.entrySet()) {
                    if (kc.getValue() > modalN) {
                        modal = kc.getKey();
                        modalN = kc.getValue();
                    }
                }
                if (modal == null || modalN < posMin) {
                    Set<Integer> claimed = claimChapterLineByParity(g, docPageW, srcIdx, hf);
                    if (!claimed.isEmpty()) {
                        if (g.top) {
                            addMapped(hf.headerPages, claimed, srcIdx);
                            headerDist = headerDist < 0.0 ? g.avgDist() : Math.min(headerDist, g.avgDist());
                            headerDistNarrow = foldNarrowDist(headerDistNarrow, g, mixedWidths, pages, maxPageW);
                        } else {
                            addMapped(hf.footerPages, claimed, srcIdx);
                            footerDist = footerDist < 0.0 ? g.avgDist() : Math.min(footerDist, g.avgDist());
                            footerDistNarrow = foldNarrowDist(footerDistNarrow, g, mixedWidths, pages, maxPageW);
                        }
                    }
                    continue;
                }
                if (modal.matches("[#.\\s]*#[#.\\s]*") || !digitsOnWordBoundaries(g, modal)) {
                    continue;
                }
                String second = null;
                int secondN = 0;
                for (Map.Entry<String, Integer> kc : keyCount.entrySet()) {
                    if (!kc.getKey().equals(modal) && kc.getValue() > secondN) {
                        second = kc.getKey();
                        secondN = kc.getValue();
                    }
                }
                List<String> claimKeys = new ArrayList<>();
                claimKeys.add(modal);
                if (second != null && secondN >= posMin && !second.matches("[#.\\s]*#[#.\\s]*")
                        && digitsOnWordBoundaries(g, second)
                        && parityComplement(g, modal, second, srcIdx)) {
                    claimKeys.add(second);
                }
                Set<String> actuallyClaimedKeys = new HashSet<>();
                for (String ck : claimKeys) {
                    Group claimed = new Group(g.top);
                    for (int li = 0; li < g.lines.size(); li++) {
                        BandLine bl = g.lines.get(li);
                        if (normKey(bl.text).equals(ck)) {
                            claimed.add(g.linePages.get(li), bl, 0.0);
                        }
                    }
                    HeaderFooter.Line line = claimed.buildLine(docPageW, srcIdx);
                    if (line == null) {
                        continue;
                    }
                    boolean degraded = false;
                    if (hasUnexplainedDigitVariance(claimed, docPageW, srcIdx)) {
                        if (!g.top || !untrackedDigitsFormFolio(claimed, docPageW, srcIdx)) {
                            continue;
                        }
                        line = claimed.buildLine(docPageW, srcIdx, true);
                        if (line == null) {
                            continue;
                        }
                        degraded = true;
                        for (BandLine dbl : claimed.lines) {
                            for (PosRun dr : dbl.runs) {
                                dr.hfDegradedClaim = true;
                                String dk = normKey(dr.text == null ? "" : dr.text);
                                if (dk.length() >= 8 && dk.length() <= 60
                                        && dk.chars().anyMatch(Character::isLetter)) {
                                    for (int dx = -1; dx <= 1; dx++) {
                                        acceptedDegraded.add(columnKey(dk, dr.x + dx * 3.0));
                                    }
                                }
                            }
                        }
                    }
                    if (!degraded) {
                        markGroupLines(claimed.lines, acceptedHf);
                        actuallyClaimedKeys.add(ck);
                    }
                    int[] par = new int[2];
                    for (int pi : claimed.linePages) {
                        par[modelIdx(srcIdx, pi) % 2]++;
                    }
                    int n = par[0] + par[1];
                    boolean evenSide = n > 0 && par[1] >= 0.8 * n;
                    boolean oddSide = n > 0 && par[0] >= 0.8 * n;
                    if (claimKeys.size() == 1 && evenSide ^ oddSide
                            && spuriousOneSided(pages, srcIdx, claimed, evenSide ? 1 : 0, docPageW)) {
                        evenSide = false;
                        oddSide = false;
                    }
                    List<HeaderFooter.Line> dest = g.top
                            ? ((evenSide && !oddSide) ? hf.headerEven : hf.header)
                            : ((evenSide && !oddSide) ? hf.footerEven : hf.footer);
                    dest.add(line);
                    if (g.top) {
                        addMapped(hf.headerTextPages, new HashSet<>(claimed.linePages), srcIdx);
                    }
                    adoptFolioOffset(hf, line);
                }
                Group rest = new Group(g.top);
                for (int li = 0; li < g.lines.size(); li++) {
                    if (!actuallyClaimedKeys.contains(normKey(g.lines.get(li).text))) {
                        rest.add(g.linePages.get(li), g.lines.get(li), 0.0);
                    }
                }
                if (rest.pages.size() >= posMin) {
                    claimChapterLineByParity(rest, docPageW, srcIdx, hf);
                }
                if (g.top) {
                    headerDist = headerDist < 0.0 ? g.avgDist() : Math.min(headerDist, g.avgDist());
                    headerDistNarrow = foldNarrowDist(headerDistNarrow, g, mixedWidths, pages, maxPageW);
                } else {
                    footerDist = footerDist < 0.0 ? g.avgDist() : Math.min(footerDist, g.avgDist());
                    footerDistNarrow = foldNarrowDist(footerDistNarrow, g, mixedWidths, pages, maxPageW);
                }
            }
        }
        if (!twoPage) {
            detectFolioSequence(pages, hf, posMin, srcIdx);
        }
        if (headerDist >= 0.0) {
            hf.headerDistPt = Math.max(12.0, headerDist);
            hf.headerDistMeasured = true;
        }
        if (footerDist >= 0.0) {
            hf.footerDistPt = Math.max(12.0, footerDist);
        }
        if (mixedWidths && headerDistNarrow >= 0.0) {
            hf.headerDistNarrowPt = Math.max(12.0, headerDistNarrow);
        }
        if (mixedWidths && footerDistNarrow >= 0.0) {
            hf.footerDistNarrowPt = Math.max(12.0, footerDistNarrow);
        }
        if (System.getenv("HFDBG") != null) {
            System.err.println("HFDBG mixedWidths=" + mixedWidths + " maxPageW=" + maxPageW
                    + " headerDist=" + headerDist + " headerDistNarrow=" + headerDistNarrow
                    + " footerDist=" + footerDist + " footerDistNarrow=" + footerDistNarrow);
        }
        if (hf.header.isEmpty() && !twoPage) {
            double capY = 0.30 * pages.get(0).heightPt;
            List<List<BandLine>> all = new ArrayList<>();
            for (PageTextExtractor.PageExtract ex : pages) {
                all.add(clusterBand(ex, capY, true, false));
            }
            List<BandLine> base = all.get(0);
            boolean[] baseBoxed = boxedBandLines(pages.get(0), base);
            double bestStop = -1.0;
            int claimable = 0;
            for (int li = 0; li < base.size() && !(base.get(li).y > capY) && !baseBoxed[li]; li++) {
                double stop = base.get(li).y + 2.5;
                Map<String, Integer> ref = regionBag(base, stop);
                if (ref.isEmpty()) {
                    break;
                }
                boolean allEq = true;
                for (int i = 1; i < all.size() && allEq; i++) {
                    allEq = regionBag(all.get(i), stop).equals(ref);
                }
                if (allEq) {
                    bestStop = stop;
                    claimable = li + 1;
                }
            }
            if (System.getenv("HFDBG") != null) {
                System.err.println("HFDBG pass3 base=" + base.size() + " claimable=" + claimable
                        + " stop=" + Math.round(bestStop));
            }
            if (claimable >= 2) {
                int fullWidth = 0;
                double pageW = pages.get(0).widthPt;
                for (int li = 0; li < claimable; li++) {
                    BandLine bl = base.get(li);
                    if (bl.right - bl.left >= 0.72 * pageW) {
                        fullWidth++;
                    }
                }
                if (fullWidth * 2 > claimable) {
                    claimable = 0;
                }
            }
            if (claimable >= 2 && base.get(0).y <= letterheadEntry(pages.get(0))) {
                for (int li = 0; li < claimable; li++) {
                    BandLine bl = base.get(li);
                    String norm = normKey(bl.text);
                    Group g = new Group(true);
                    g.add(0, bl, Math.max(0.0, bl.y - bl.size));
                    for (int i = 1; i < all.size(); i++) {
                        for (BandLine cand : all.get(i)) {
                            if (Math.abs(cand.y - bl.y) <= 2.5 && normKey(cand.text).equals(norm)) {
                                g.add(i, cand, Math.max(0.0, cand.y - cand.size));
                                break;
                            }
                        }
                    }
                    HeaderFooter.Line line = g.buildLine(docPageW);
                    if (line != null) {
                        hf.header.add(line);
                        addMapped(hf.headerPages, g.pages, srcIdx);
                        headerDist = headerDist < 0.0 ? g.avgDist() : Math.min(headerDist, g.avgDist());
                        headerDistNarrow = foldNarrowDist(headerDistNarrow, g, mixedWidths, pages, maxPageW);
                    }
                }
                if (!hf.header.isEmpty()) {
                    for (List<BandLine> pageLines : all) {
                        for (BandLine bl : pageLines) {
                            if (bl.y <= bestStop) {
                                for (PosRun r : bl.runs) {
                                    r.isHeaderFooter = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        List<Double> topRuleYs = new ArrayList<>();
        List<Double> botRuleDists = new ArrayList<>();
        int topRuleBelowPlain = 0;
        for (PageTextExtractor.PageExtract ex : pages) {
            double ty = bandRuleY(ex, declaredBandFor(ex, true, topBand(ex)), true);
            if (!Double.isNaN(ty) && !partOfRuleGrid(ex, ty, true)) {
                topRuleYs.add(ty);
                if (ty > topBand(ex)) {
                    topRuleBelowPlain++;
                }
            }
            double by = bandRuleY(ex, botRuleBand(ex), false);
            if (!Double.isNaN(by) && !partOfRuleGrid(ex, by, false)) {
                botRuleDists.add(ex.heightPt - by);
            }
        }
        if (topRuleYs.size() >= minPages) {
            double ruleY = median(topRuleYs);
            List<Double> pageInkTops = new ArrayList<>();
            for (PageTextExtractor.PageExtract ex : pages) {
                double y = bandRuleY(ex, declaredBandFor(ex, true, topBand(ex)), true);
                if (Double.isNaN(y) || Math.abs(y - ruleY) > 3.0) {
                    continue;
                }
                double t = Double.MAX_VALUE;
                for (PosRun r : ex.runs) {
                    if (!r.isHeaderFooter && !r.invisible && r.text != null
                            && !r.text.trim().isEmpty()) {
                        t = Math.min(t, r.y - Math.max(r.fontSizePt, 1.0));
                    }
                }
                if (t < Double.MAX_VALUE) {
                    pageInkTops.add(t);
                }
            }
            double inkTop = Double.MAX_VALUE;
            if (!pageInkTops.isEmpty()) {
                java.util.Collections.sort(pageInkTops);
                inkTop = pageInkTops.get((int) (0.1 * (pageInkTops.size() - 1)));
            }
            boolean emitPart;
            boolean shapeRule = false;
            if (hf.header.isEmpty()) {
                emitPart = ruleY + 5.5 <= inkTop;
                if (emitPart) {
                    hf.header.add(new HeaderFooter.Line());
                    hf.headerDistPt = Math.max(0.0, ruleY - 12.0);
                    hf.headerDistMeasured = true;
                } else {
                    shapeRule = claimBandRuleShape(pages, hf, ruleY, true);
                }
            } else if (topRuleBelowPlain * 2 > topRuleYs.size()) {
                emitPart = false;
                shapeRule = claimBandRuleShape(pages, hf, ruleY, true);
            } else {
                emitPart = false;
                for (HeaderFooter.Line l : hf.header) {
                    if (l.hasText()) {
                        emitPart = true;
                        break;
                    }
                }
            }
            if (emitPart) {
                int ruleRgb = modalBandRuleRgb(pages, ruleY);
                // The space above the rule is the header distance minus the text block's own height.
                double headTextH = 0;
                for (HeaderFooter.Line l : hf.header) {
                    headTextH += Math.max(12, l.fontSizePt * 1.35);
                }
                double headSpace = Math.max(1.0, Math.min(31.0, ruleY - hf.headerDistPt - headTextH));
                hf.header.get(hf.header.size() - 1).rule = true;
                hf.header.get(hf.header.size() - 1).ruleRgb = ruleRgb;
                hf.header.get(hf.header.size() - 1).ruleSpacePt = headSpace;
                if (!hf.headerEven.isEmpty()) {
                    hf.headerEven.get(hf.headerEven.size() - 1).rule = true;
                    hf.headerEven.get(hf.headerEven.size() - 1).ruleRgb = ruleRgb;
                    hf.headerEven.get(hf.headerEven.size() - 1).ruleSpacePt = headSpace;
                }
            }
            for (int pi = 0; pi < pages.size(); pi++) {
                PageTextExtractor.PageExtract ex = pages.get(pi);
                double y = bandRuleY(ex, declaredBandFor(ex, true, topBand(ex)), true);
                if (!Double.isNaN(y) && Math.abs(y - ruleY) <= 3.0) {
                    ex.hfClaimedTopRuleY = y;
                    if (emitPart || shapeRule) {
                        addMapped(hf.headerPages, Set.of(pi), srcIdx);
                    }
                }
            }
        }
        if (botRuleDists.size() >= minPages) {
            double ruleDist = median(botRuleDists);
            List<Double> pageInkBots = new ArrayList<>();
            for (PageTextExtractor.PageExtract ex : pages) {
                double y = bandRuleY(ex, botRuleBand(ex), false);
                if (Double.isNaN(y) || Math.abs((ex.heightPt - y) - ruleDist) > 3.0) {
                    continue;
                }
                double d = Double.MAX_VALUE;
                for (PosRun r : ex.runs) {
                    if (!r.isHeaderFooter && !r.invisible && r.text != null
                            && !r.text.trim().isEmpty()) {
                        d = Math.min(d, ex.heightPt - (r.y + 2.0));
                    }
                }
                if (d < Double.MAX_VALUE) {
                    pageInkBots.add(d);
                }
            }
            double inkBot = Double.MAX_VALUE;
            if (!pageInkBots.isEmpty()) {
                java.util.Collections.sort(pageInkBots);
                inkBot = pageInkBots.get((int) (0.1 * (pageInkBots.size() - 1)));
            }
            boolean emitPart;
            boolean shapeRule = false;
            if (hf.footer.isEmpty()) {
                emitPart = ruleDist + 4.5 <= inkBot;
                if (emitPart) {
                    hf.footer.add(new HeaderFooter.Line());
                    hf.footerDistPt = Math.max(0.0, ruleDist - 12.0);
                } else {
                    shapeRule = claimBandRuleShape(pages, hf, ruleDist, false);
                }
            } else {
                emitPart = false;
                for (HeaderFooter.Line l : hf.footer) {
                    if (l.hasText()) {
                        emitPart = true;
                        break;
                    }
                }
            }
            if (emitPart) {
                int ruleRgb = modalBandRuleRgb(pages, ruleDist, true);
                hf.footer.get(0).rule = true;
                hf.footer.get(0).ruleRgb = ruleRgb;
                if (!hf.footerEven.isEmpty()) {
                    hf.footerEven.get(0).rule = true;
                    hf.footerEven.get(0).ruleRgb = ruleRgb;
                }
            }
            for (int pi = 0; pi < pages.size(); pi++) {
                PageTextExtractor.PageExtract ex = pages.get(pi);
                double y = bandRuleY(ex, botRuleBand(ex), false);
                if (!Double.isNaN(y) && Math.abs((ex.heightPt - y) - ruleDist) <= 3.0) {
                    ex.hfClaimedBotRuleY = y;
                    if (emitPart || shapeRule) {
                        addMapped(hf.footerPages, Set.of(pi), srcIdx);
                    }
                }
            }
        }
        double left = Double.MAX_VALUE;
        double right = -Double.MAX_VALUE;
        for (PageTextExtractor.PageExtract ex : pages) {
            for (PosRun r : ex.runs) {
                if (r.isHeaderFooter && r.text != null && !r.text.trim().isEmpty()) {
                    left = Math.min(left, r.x);
                    right = Math.max(right, r.right());
                }
            }
        }
        if (right > left) {
            hf.contentLeftPt = left;
            hf.contentRightPt = right;
        } else {
            hf.contentRightPt = docPageW;
        }
        if (routeImages) {
            detectHeaderFooterImages(extracts, hf);
            detectHeaderFooterBandShapes(extracts, hf);
            detectHeaderFooterBandVectors(extracts, hf);
        }
        StringBuilder emitted = new StringBuilder();
        List<List<EmittedLine>> emittedBlocks = new ArrayList<>();
        for (List<HeaderFooter.Line> ls : new List[]{hf.header, hf.footer, hf.headerAlt, hf.footerAlt}) {
            List<EmittedLine> block = new ArrayList<>();
            emittedBlocks.add(block);
            for (HeaderFooter.Line l : ls) {
                if (l == null) {
                    continue;
                }
                StringBuilder lineText = new StringBuilder();
                for (List<HeaderFooter.Seg> segs : new List[]{l.left, l.center, l.right}) {
                    if (segs.isEmpty()) {
                        continue;
                    }
                    if (lineText.length() > 0) {
                        lineText.append(' ');
                    }
                    for (HeaderFooter.Seg s : segs) {
                        if (s == null) {
                            continue;
                        }
                        if (s.text != null) {
                            lineText.append(s.text);
                        } else if (s.pageField || s.numPagesField) {
                            lineText.append('#');
                        }
                    }
                }
                if (lineText.length() > 0) {
                    emitted.append(normKey(lineText.toString())).append('\u0001');
                    block.add(new EmittedLine(normKey(lineText.toString()), l.yPt));
                }
            }
        }
        String emittedKey = emitted.toString();
        acceptedHf.removeIf(k -> {
            int at = k.lastIndexOf('@');
            return at <= 0 || !emittedKey.contains(k.substring(0, at));
        });
        sweepAcceptedText(pages, acceptedHf, acceptedDegraded, hf, srcIdx, emittedBlocks);
        claimBlankBandResidue(pages);
        sweepOrphanFolios(pages);
        collectOpenerFolios(pages, srcIdx, hf);
        collectFolioByPage(pages, srcIdx, hf);
        collectRomanRegime(pages, srcIdx, hf);
        if (routeImages) {
            restoreFrontMatterBandImages(extracts, hf);
        }
        if (System.getenv("FTRSUSPDBG") != null) {
            footerSuspectProbe(pages, hf);
        }
        return hf;
    }

    private static final class Overprint {
        final int page;
        final boolean top;
        final BandLine line;
        final String norm;
        Overprint(int page, boolean top, BandLine line, String norm) {
            this.page = page;
            this.top = top;
            this.line = line;
            this.norm = norm;
        }
    }
}
