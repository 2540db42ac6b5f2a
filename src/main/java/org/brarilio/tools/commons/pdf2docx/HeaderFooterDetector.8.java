package org.brarilio.tools.commons.pdf2docx;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class HeaderFooterDetector {

    /**
     * Merge a boxed group into the free group with the same key when the free
     * group alone falls short of minPages, the union reaches it, and every
     * boxed line sits at the height of some free line.
     */
    private static void adoptOverprintedLines(Map<String, Group> groups, Map<String, Group> boxedAside,
                                              int minPages) {
        for (Map.Entry<String, Group> e : boxedAside.entrySet()) {
            Group free = groups.get(e.getKey());
            Group boxed = e.getValue();
            if (free == null || free.pages.isEmpty()) continue;
            Set<Integer> union = new HashSet<>(free.pages);
            union.addAll(boxed.pages);
            // The merge goes ahead only if the free group alone misses minPages, the union reaches
            // it, and the free lines outnumber the boxed ones by page.
            if (free.pages.size() >= minPages || union.size() < minPages
                    || boxed.pages.size() >= free.pages.size()) continue;
            boolean sameSpot = true;
            for (BandLine bb : boxed.lines) {
                boolean hit = false;
                // Each boxed line must lie within 2.5 pt of some free line's y. One such match is
                // enough, and a boxed line with no match vetoes the whole merge.
                for (BandLine fb : free.lines) hit |= Math.abs(bb.y - fb.y) <= 2.5;
                sameSpot &= hit;
            }
            if (!sameSpot) continue;
            if (System.getenv("HFDBG") != null) {
                System.err.println("HFDBG overprint key=" + e.getKey()
                        + " free=" + free.pages.size() + " boxed=" + boxed.pages.size()
                        + " min=" + minPages);
            }
            // The boxed lines, their pages and their distances are copied with the same index, so
            // the three parallel lists in Group stay aligned.
            for (int k = 0; k < boxed.lines.size(); k++) {
                free.add(boxed.linePages.get(k),
                        boxed.lines.get(k), boxed.distList.get(k));
            }
        }
    }

    /** A band line on a page together with its normalized text. */
    private static final class Overprint {
        final int page; final boolean top; final BandLine line; final String norm;
        Overprint(int page, boolean top, BandLine line, String norm) {
            this.page = page; this.top = top; this.line = line; this.norm = norm;
        }
    }

    /**
     * Add to a group that falls short of minPages the fragments of longer host
     * lines on other pages whose runs normalize to the group's text, sit at the
     * same height and share the group's alignment, if that brings the group
     * up to minPages.
     */
    private static void adoptOverprintedFragments(Map<String, Group> groups, List<Overprint> hosts,
                                                 List<PageTextExtractor.PageExtract> pages, int minPages) {
        if (hosts.isEmpty()) return;
        for (Map.Entry<String, Group> e : groups.entrySet()) {
            Group g = e.getValue();
            if (g.pages.isEmpty() || g.pages.size() >= minPages) continue;
            String key = e.getKey();
            // The key is read with the alignment digit at index 2 and the normalized text from
            // index 4 on. A key built any other way breaks both reads.
            int align = key.charAt(2) - '0';
            String norm = key.substring(4);
            // Short or letterless texts, such as a bare page number, are skipped so they do not
            // match inside unrelated host lines.
            if (norm.length() < 8 || norm.chars().noneMatch(Character::isLetter)) continue;
            List<Overprint> take = new ArrayList<>();
            List<BandLine> frags = new ArrayList<>();
            Set<Integer> takePages = new HashSet<>();
            for (Overprint h : hosts) {
                // Each page gives at most one fragment, and never a page the group already covers.
                if (h.top != g.top || g.pages.contains(h.page)
                        || takePages.contains(h.page)) continue;
                // The host line must be strictly longer than the group's text and contain it.
                if (h.norm.length() == norm.length() || !h.norm.contains(norm)) continue;
                boolean sameSpot = false;
                for (BandLine fb : g.lines) sameSpot |= Math.abs(fb.y - h.line.y) <= 2.5;
                if (!sameSpot) continue;
                BandLine frag = fragmentLine(h.line, norm);
                if (frag == null
                        || alignOf(frag, pages.get(h.page).widthPt) != align) continue;
                take.add(h); frags.add(frag); takePages.add(h.page);
            }
            if (take.isEmpty()) continue;
            Set<Integer> union = new HashSet<>(g.pages);
            union.addAll(takePages);
            // A fragment merge needs the union to reach minPages, and it needs the fragment pages
            // to stay fewer than the group's own pages. This keeps the group's free-standing lines
            // in the majority.
            if (union.size() < minPages || takePages.size() >= g.pages.size()) continue;
            if (System.getenv("HFDBG") != null) {
                System.err.println("HFDBG fragment key=" + key + " free=" + g.pages.size()
                        + " frag=" + takePages.size() + " min=" + minPages);
            }
            for (int k = 0; k < take.size(); k++) {
                Overprint h = take.get(k);
                BandLine frag = frags.get(k);
                // The distance is measured from the page edge. For a top band it is the baseline
                // minus the font size, so y 50 with size 10 gives 40. For a bottom band it is the
                // page height minus y. Both are floored at 0.
                double dist = g.top ? Math.max(0, frag.y - frag.size)
                        : Math.max(0, pages.get(h.page).heightPt - frag.y);
                g.add(h.page, frag, dist);
            }
        }
    }

    /**
     * A proper contiguous sub-range of the host's runs whose normalized text
     * equals {@code want}, or null if there is none.
     */
    private static BandLine fragmentLine(BandLine host, String want) {
        int n = host.runs.size();
        // A host with fewer than two runs has no proper sub-range.
        if (n < 2) return null;
        for (int a = 0; a < n; a++) {
            for (int b = a + 1; b <= n; b++) {
                // The full run range is skipped because a fragment must be strictly shorter than
                // its host.
                if (b - a == n) continue;
                BandLine frag = new BandLine();
                frag.runs.addAll(host.runs.subList(a, b));
                // The fragment takes the y of its first run, not the host's y, so the measured
                // distance follows the fragment itself.
                frag.y = host.runs.get(a).y;
                for (PosRun r : frag.runs) frag.size = Math.max(frag.size, r.fontSizePt);
                frag.finish();
                String norm = normKey(frag.text);
                if (norm.equals(want)) return frag;
                // Once the normalized text is more than 4 characters longer than the target,
                // longer ranges from this start can't match, so the search moves to the next
                // start.
                if (norm.length() > want.length() + 4) break;
            }
        }
        return null;
    }

    /** True when every page of the group has its band marked as separated from the body. */
    private static boolean separatedOnAllPages(Group g, boolean[] sepTop, boolean[] sepBot) {
        boolean[] sep = g.top ? sepTop : sepBot;
        // A page index outside the flag array counts as not separated.
        for (int p : g.pages) if (p < 0 || p >= sep.length || !sep[p]) return false;
        return true;
    }

    private static boolean bandSeparated(PageTextExtractor.PageExtract ex, double band, boolean top) {
        List<BandLine> block = clusterBand(ex, band, top);
        if (block.isEmpty()) return false;
        // The band line next to the body is tested: the last line for a top band and the first
        // line for a bottom band, since runs are sorted by y.
        BandLine edge = top ? block.get(block.size() - 1) : block.get(0);
        // Runs within half a font size of the edge line count as part of the band, not as body
        // text.
        double tol = 0.5 * Math.max(edge.size, 1);
        double bodyEdge = top ? Double.MAX_VALUE : -Double.MAX_VALUE;
        boolean hasBody = false;
        for (PosRun r : ex.runs) {
            if (r.invisible || r.text == null || r.text.trim().isEmpty()) continue;
            boolean past = top ? r.y <= edge.y + tol : r.y >= edge.y - tol;
            if (past) continue;
            hasBody = true;
            bodyEdge = top ? Math.min(bodyEdge, r.y) : Math.max(bodyEdge, r.y);
        }
        // A page with no text outside the band counts as separated.
        if (!hasBody) return true;
        double gap = top ? bodyEdge - edge.y : edge.y - bodyEdge;
        // Separation needs a gap of more than twice the edge line's font size, with the size
        // floored at 1 pt. For a 10 pt line that means more than 20 pt.
        return gap > 2.0 * Math.max(edge.size, 1);
    }

    /** Lowercased line with every free-standing number folded to '#'. */
    private static String regionKey(String t) {
        String s = t.toLowerCase().replaceAll("\\s+", " ").trim();
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (!Character.isDigit(c)) {
                sb.append(c); i++; continue;
            }
            int j = i;
            while (j < s.length() && Character.isDigit(s.charAt(j))) j++;
            char before = i > 0 ? s.charAt(i - 1) : ' ';
            char after = j < s.length() ? s.charAt(j) : ' ';
            // A digit run is folded only when it stands on both sides next to a space, a string
            // end or a character that isFreeStanding accepts. Because of this, "page 3" and "page
            // 4" share a key.
            if (isFreeStanding(before) && isFreeStanding(after)) {
                sb.append('#');
            } else {
                // Digits attached to other characters stay as written.
                sb.append(s, i, j);
            }
            i = j;
        }
        return sb.toString();
    }

    /** Word counts over the lines at or above stopY, numbers folded first. */
    private static Map<String, Integer> regionBag(List<BandLine> lines, double stopY) {
        Map<String, Integer> bag = new LinkedHashMap<>();
        for (BandLine bl : lines) {
            // Lines below stopY are skipped. y grows downward here, so only lines at or above it
            // are counted.
            if (bl.y > stopY) continue;
            for (String w : regionKey(bl.text).split(" "))
                if (!w.isEmpty()) bag.merge(w, 1, Integer::sum);
        }
        return bag;
    }

    private static List<BandLine> clusterBand(PageTextExtractor.PageExtract ex, double band,
                                              boolean top) {
        return clusterBand(ex, band, top, true);
    }

    private static List<BandLine> clusterBand(PageTextExtractor.PageExtract ex, double band,
                                              boolean top, boolean chainDrop) {
        List<PosRun> bandRuns = new ArrayList<>();
        for (PosRun r : ex.runs) {
            if (r.invisible || r.text == null || r.text.trim().isEmpty()) continue;
            // y grows down the page. The top band is y <= band, and the bottom band is y >= height
            // - band.
            boolean inTop = r.y <= band;
            boolean inBottom = r.y >= ex.heightPt - band;
            if ((top && inTop) || (!top && inBottom)) bandRuns.add(r);
        }
        bandRuns.sort(Comparator.comparingDouble((PosRun r) -> r.y)
                .thenComparingDouble(r -> r.x));

        List<BandLine> lines = new ArrayList<>();
        for (PosRun r : bandRuns) {
            BandLine last = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            // A run joins the previous line when its y lies within half the larger font size of
            // that line. Since runs are sorted by y, the lines chain in reading order.
            if (last != null && Math.abs(r.y - last.y) <= 0.5 * Math.max(last.size, r.fontSizePt)) {
                last.runs.add(r);
                last.size = Math.max(last.size, r.fontSizePt);
            } else {
                BandLine bl = new BandLine();
                bl.y = r.y;
                bl.size = r.fontSizePt;
                bl.runs.add(r);
                lines.add(bl);
            }
        }
        for (BandLine bl : lines) bl.finish();
        // Nearest visible body text outside the band.
        double bodyRef = top ? Double.MAX_VALUE : -Double.MAX_VALUE;
        for (PosRun r : ex.runs) {
            if (r.invisible || r.text == null || r.text.trim().isEmpty()) continue;
            if (top && r.y > band) bodyRef = Math.min(bodyRef, r.y);
            else if (!top && r.y < ex.heightPt - band) bodyRef = Math.max(bodyRef, r.y);
        }
        // Drop band lines chained to the body by gaps too small to separate them.
        if (!chainDrop) return lines;
        if (top && bodyRef < Double.MAX_VALUE) {
            while (!lines.isEmpty()) {
                BandLine last = lines.get(lines.size() - 1);
                // The band line nearest the body is peeled off while its gap to the current
                // reference is under 1.6 times its font size. The removed line then becomes the
                // new reference, so whole chains of tightly spaced lines are dropped together.
                if (bodyRef - last.y >= 1.6 * Math.max(last.size, 1)) break;
                lines.remove(lines.size() - 1);
                bodyRef = last.y;
            }
        } else if (!top && bodyRef > -Double.MAX_VALUE) {
            while (!lines.isEmpty()) {
                BandLine first = lines.get(0);
                if (first.y - bodyRef >= 1.6 * Math.max(first.size, 1)) break;
                lines.remove(0);
                bodyRef = first.y;
            }
        }
        return lines;
    }

    private static int alignOf(BandLine bl, double pageW) {
        // A width of zero or less is treated as centered. The 0.38 to 0.62 limits match
        // zoneOfSpan, so alignment and zones agree.
        double c = pageW > 0 ? (bl.left + bl.right) / 2.0 / pageW : 0.5;
        if (c >= 0.38 && c <= 0.62) return 1;
        return c < 0.38 ? 0 : 2;
    }

    private static String normKey(String s) {
        // Every digit run becomes '#', including digits attached to letters. regionKey differs in
        // this, since it keeps attached digits as written.
        return s.toLowerCase().replaceAll("\\s+", " ").replaceAll("[0-9]+", "#").trim();
    }

    private static final class BandLine {
        final List<PosRun> runs = new ArrayList<>();
        double y;
        double size;
        double left = Double.MAX_VALUE;
        double right = -Double.MAX_VALUE;
        String text;

        void finish() {
            // RTL-dominant lines keep painter sequence order; others sort by x.
            if (isRtlDominant(runs)) runs.sort(Comparator.comparingInt(r -> r.seq));
            else runs.sort(Comparator.comparingDouble(r -> r.x));
            StringBuilder sb = new StringBuilder();
            PosRun prev = null;
            for (PosRun r : runs) {
                String t = flatBidiText(r);
                if (prev != null) {
                    double gap = r.x - prev.right();
                    // A space goes in only when the horizontal gap exceeds 20% of the smaller font
                    // size and no space is already at the join.
                    if (gap > 0.2 * Math.min(prev.fontSizePt, r.fontSizePt)
                            && !sb.toString().endsWith(" ") && !t.startsWith(" ")) {
                        sb.append(' ');
                    }
                }
                sb.append(t);
                left = Math.min(left, r.x); right = Math.max(right, r.right());
                prev = r;
            }
            text = sb.toString().trim();
        }
    }

    private static boolean isRtlDominant(List<PosRun> runs) {
        int rtl = 0, ltr = 0;
        for (PosRun r : runs) {
            if (r.text == null) continue;
            for (int i = 0; i < r.text.length(); i++) {
                char c = r.text.charAt(i);
                if (PageTextExtractor.isRtlChar(c)) rtl++;
                else if (Character.isLetterOrDigit(c)) ltr++;
            }
        }
        // A line counts as RTL-dominant when it has at least one RTL character and at least as
        // many RTL characters as other letters and digits. A tie therefore counts as RTL.
        return rtl > 0 && rtl >= ltr;
    }

    private static final class Group {
        final boolean top;
        final Set<Integer> pages = new HashSet<>();
        final List<BandLine> lines = new ArrayList<>();
        final List<Integer> linePages = new ArrayList<>();   // page index per line (parallel)
        final List<Double> distList = new ArrayList<>();
        double distSum; int distN;
        Group(boolean top) { this.top = top; }

        void add(int pageIndex, BandLine bl, double dist) {
            pages.add(pageIndex);
            lines.add(bl); linePages.add(pageIndex); distList.add(dist);
            distSum += dist; distN++;
        }

        /**
         * With no lines, the default is 36 pt.
         */
        double avgDist() { return distN > 0 ? distSum / distN : 36; }

        /**
         * Average distance over the lines whose page is narrower than
         * {@code wideWidthPt - tolPt}. Returns -1 when no line matches.
         */
        double avgDistNarrow(List<PageTextExtractor.PageExtract> pageList,
                             double wideWidthPt, double tolPt) {
            double sum = 0; int n = 0;
            for (int k = 0; k < linePages.size(); k++) {
                int pi = linePages.get(k);
                if (pi < 0 || pi >= pageList.size()) continue;
                if (pageList.get(pi).widthPt < wideWidthPt - tolPt) {
                    sum += distList.get(k); n++;
                }
            }
            // Returns -1 rather than 0, so callers can tell "no narrow page" apart from a real
            // zero distance.
            return n > 0 ? sum / n : -1;
        }

        HeaderFooter.Line buildLine(double pageW) {
            return buildLine(pageW, null);
        }

        HeaderFooter.Line buildLine(double pageW, List<Integer> srcIdx) {
            return buildLine(pageW, srcIdx, false);
        }

        /**
         * Build the header/footer line from the group's lines, zone by zone.
         * srcIdx, when given, maps the group's page indexes to the page
         * indexes passed on to the segment builder.
         *
         * @param degradeUntrackedDigits passed through to the segment builder
         */
        HeaderFooter.Line buildLine(double pageW, List<Integer> srcIdx,
                                    boolean degradeUntrackedDigits) {
            // The first line sets style and y. Callers must not call this on an empty group, since
            // lines.get(0) would throw.
            BandLine rep = lines.get(0);
            if (rep.runs.isEmpty()) return null;
            HeaderFooter.Line line = new HeaderFooter.Line();
            PosRun s = representativeStyleRun(rep.runs);
            line.fontFamily = s.fontFamily;
            line.fontSizePt = s.fontSizePt;
            line.bold = s.bold;
            line.italic = s.italic;
            line.colorRgb = s.colorRgb;
            line.yPt = rep.y;
            for (int zone = 0; zone < 3; zone++) {
                List<String> perPage = new ArrayList<>();
                for (BandLine bl : lines) perPage.add(zoneText(bl, zone, pageW));
                List<Integer> modelPages = linePages;
                if (srcIdx != null) {
                    modelPages = new ArrayList<>();
                    for (int fi : linePages)
                        modelPages.add(fi >= 0 && fi < srcIdx.size() ? srcIdx.get(fi) : fi);
                }
                List<HeaderFooter.Seg> segs = buildSegs(perPage, modelPages, degradeUntrackedDigits);
                // This must run on the segments before they are added to the line, because it
                // edits their text and tab stop in place.
                widenFolioTitleSeparator(line, segs, rep, zone, pageW);
                noteLeftZoneStart(line, rep, zone, pageW);
                (zone == 0 ? line.left : zone == 1 ? line.center : line.right).addAll(segs);
            }
            noteSourceExtents(line, rep, pageW);
            return line.hasText() ? line : null;
        }
    }

    /** The third of the page the run's horizontal center falls in. */
    private static int zoneOf(PosRun r, double pageW) {
        return zoneOfSpan(r.x, r.right(), pageW);
    }

    private static int zoneOfSpan(double left, double right, double pageW) {
        double c = pageW > 0 ? (left + right) / 2.0 / pageW : 0.5;
        return c < 0.38 ? 0 : (c > 0.62 ? 2 : 1);
    }

    /**
     * Zone for every run of the line; runs glued into one token share the
     * zone of their combined span.
     */
    private static Map<PosRun, Integer> runZones(BandLine bl, double pageW) {
        Map<PosRun, Integer> out = new IdentityHashMap<>();
        List<PosRun> rs = new ArrayList<>(bl.runs);
        rs.sort(Comparator.comparingDouble(r -> r.x));
        for (int i = 0; i < rs.size();) {
            int j = i + 1;
            double left = rs.get(i).x, right = rs.get(i).right();
            // Runs with no gap between them are grouped into one token so that a word split across
            // runs is never spread over two zones.
            while (j < rs.size() && gluedToken(rs.get(j - 1), rs.get(j))) {
                left = Math.min(left, rs.get(j).x);
                right = Math.max(right, rs.get(j).right());
                j++;
            }
            int z = (j - i == 1) ? zoneOf(rs.get(i), pageW)
                    : zoneOfSpan(left, right, pageW);
            for (int k = i; k < j; k++) out.put(rs.get(k), z);
            i = j;
        }
        return out;
    }

    /** True where {@code b} continues the same word as {@code a}. */
    private static boolean gluedToken(PosRun a, PosRun b) {
        if (a.text == null || b.text == null || a.text.isEmpty() || b.text.isEmpty()) return false;
        if (Character.isWhitespace(a.text.charAt(a.text.length() - 1))
                || Character.isWhitespace(b.text.charAt(0))) return false;
        double gap = b.x - a.right();
        // Two runs are glued when the gap is at most 20% of the smaller font size, floored at 1
        // pt, and the second run does not start left of the first.
        return gap <= 0.2 * Math.max(1.0, Math.min(a.fontSizePt, b.fontSizePt)) && b.x >= a.x;
    }

    /** Record the horizontal ink extents of the source line, overall and per zone. */
    private static void noteSourceExtents(HeaderFooter.Line line, BandLine rep, double pageW) {
        int wholeZone = wholeLineZone(rep, pageW);
        Map<PosRun, Integer> zones = runZones(rep, pageW);
        for (PosRun r : rep.runs) {
            if (r.text == null || r.text.isBlank()) continue;
            // A line that lies as a whole in one zone puts every run in that zone. Otherwise each
            // run takes its token's zone.
            int z = wholeZone >= 0 ? wholeZone : zones.get(r);
            double l = r.x, rt = inkRightBeforeTrailingSpaces(r);
            // NaN marks an extent that has not been set yet, so the first run starts the range.
            line.srcLeftPt = Double.isNaN(line.srcLeftPt)
                    ? l : Math.min(line.srcLeftPt, l);
            line.srcRightPt = Double.isNaN(line.srcRightPt)
                    ? rt : Math.max(line.srcRightPt, rt);
            line.zoneLeftPt[z] = Double.isNaN(line.zoneLeftPt[z])
                    ? l : Math.min(line.zoneLeftPt[z], l);
            line.zoneRightPt[z] = Double.isNaN(line.zoneRightPt[z])
                    ? rt : Math.max(line.zoneRightPt[z], rt);
        }
    }

    /** Right edge of the run's ink with its trailing spaces left out. */
    private static double inkRightBeforeTrailingSpaces(PosRun r) {
        String t = r.text == null ? "" : r.text;
        int k = t.length();
        while (k > 0 && t.charAt(k - 1) == ' ') k--;
        // When the run has no trailing spaces or no cluster data, the run's full right edge is
        // used.
        if (k == t.length() || r.clusterXs == null || r.clusterLens == null) return r.right();
        int chars = 0;
        for (int ci = 0; ci < r.clusterLens.length && ci < r.clusterXs.length; ci++) {
            // The x of the cluster that starts at the first trailing space is taken as the ink's
            // right edge.
            if (chars == k) return r.clusterXs[ci];
            chars += r.clusterLens[ci];
        }
        return r.right();
    }

    /**
     * For a zone made of a page field and a title separated by one space,
     * widen the separator to match the gap in the source: a tab stop in the
     * left zone, otherwise a run of spaces.
     */
    private static void widenFolioTitleSeparator(HeaderFooter.Line line, List<HeaderFooter.Seg> segs,
                                                 BandLine rep, int zone, double pageW) {
        double fontSizePt = line.fontSizePt;
        if (segs.size() != 2) return;
        HeaderFooter.Seg first = segs.get(0), second = segs.get(1);
        boolean fieldFirst = first.pageField && second.text != null && second.text.startsWith(" ");
        boolean fieldLast = second.pageField && first.text != null && first.text.endsWith(" ");
        // The zone must be a field then " title", or "title " then a field, in exactly one of the
        // two orders.
        if (fieldFirst == fieldLast) return;
        List<PosRun> zr = new ArrayList<>();
        Map<PosRun, Integer> zones = runZones(rep, pageW);
        for (PosRun r : rep.runs) if (zones.get(r) == zone) zr.add(r);
        if (zr.size() < 2) return;
        zr.sort(Comparator.comparingDouble(r -> r.x));
        PosRun before = fieldFirst ? zr.get(0) : zr.get(zr.size() - 2);
        PosRun after = fieldFirst ? zr.get(1) : zr.get(zr.size() - 1);
        double gap = after.x - inkRightBeforeTrailingSpaces(before);
        // Gaps of 4 pt or less are left as the single space.
        if (gap <= 4.0) return;
        // Each space is taken as 0.28 em, with the font size floored at 6 pt. For example, a 30 pt
        // gap at 10 pt gives round(30 / 2.8) = 11 spaces. The count is clamped to the range 1 to
        // 12.
        int nsp = (int) Math.max(1, Math.min(12,
                Math.round(gap / (0.28 * Math.max(fontSizePt, 6.0)))));
        if (System.getenv("HFSEPDBG") != null) {
            System.err.printf(Locale.ROOT,
                    "HFSEPDBG widen zone=%d fieldFirst=%b gap=%.2f nsp=%d titleX=%.2f%n",
                    zone, fieldFirst, gap, nsp, after.x);
        }
        if (fieldFirst && zone == 0) {
            // Left zone: start at the field and tab to the title's position.
            line.leftStartPt = before.x;
            second.tabToPt = after.x;
            // The leading space is dropped because the tab stop now carries the gap.
            second.text = second.text.substring(1);
        } else if (fieldFirst) {
            second.text = " ".repeat(nsp) + second.text.substring(1);
        } else {
            first.text = first.text.substring(0, first.text.length() - 1)
                    + " ".repeat(nsp);
        }
    }

    private static boolean isContiguous(BandLine bl) {
        if (bl.runs.isEmpty()) return false;
        List<PosRun> rs = new ArrayList<>(bl.runs);
        rs.sort(Comparator.comparingDouble(r -> r.x));
        for (int i = 1; i < rs.size(); i++) {
            // The line stops being contiguous as soon as one gap exceeds three times the
            // right-hand run's font size.
            if (rs.get(i).x - rs.get(i - 1).right()
                    > 3.0 * Math.max(rs.get(i).fontSizePt, 1)) return false;
        }
        return true;
    }
}
