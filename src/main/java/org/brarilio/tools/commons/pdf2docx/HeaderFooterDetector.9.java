package org.brarilio.tools.commons.pdf2docx;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class HeaderFooterDetector {

    /** One token of a band text, flagged when it consists of digits. */
    private static final class Tok {
        final String s;
        final boolean digit;

        Tok(String s, boolean digit) {
            this.s = s;
            this.digit = digit;
        }
    }

    /** Side of the line's first 1-4 digit run: -1 left, 1 right, 0 centre or none. */
    private static int folioSide(BandLine bl, double pageW) {
        for (PosRun r : bl.runs) {
            // A null or blank run text never matches, so the scan moves on to the next run; only
            // the first numeric run decides the side.
            String t = r.text == null ? null : r.text.trim();
            if (t != null && t.matches("\\d{1,4}")) {
                double c = (r.x + r.right()) / 2.0;
                // Thresholds split the page into thirds around the centre: on a 600pt page, a run
                // centred at 200 is left (below 228) and one at 400 is right (above 372).
                return c < 0.38 * pageW ? -1 : (c > 0.62 * pageW ? 1 : 0);
            }
        }
        return 0;
    }

    /** True when the group's folio sits on one side and at least half of the pages of the other
     *  parity carry a folio line at the same y on that same side. */
    private static boolean spuriousOneSided(List<PageTextExtractor.PageExtract> pages, List<Integer> srcIdx,
            Group g, int ownPar, double pageW) {
        double ySum = 0;
        // Each line votes -1, 0 or 1; the signum of the sum picks the majority side, and a tie or
        // all-centred group yields 0 and no spurious verdict.
        int side = 0;
        for (BandLine bl : g.lines) {
            ySum += bl.y;
            side += folioSide(bl, pageW);
        }
        // Math.max guards the division when the group has no lines.
        double groupY = ySum / Math.max(1, g.lines.size());
        int ownSide = Integer.signum(side);
        if (ownSide == 0) {
            return false;
        }
        int opp = 0;
        int sameSide = 0;
        for (int i = 0; i < pages.size(); i++) {
            // Only pages of the other parity are inspected; a mirrored layout would put their
            // folio on the opposite side, so matching the same side there marks this group as
            // one-sided by accident.
            if (modelIdx(srcIdx, i) % 2 == ownPar) {
                continue;
            }
            opp++;
            PageTextExtractor.PageExtract ex = pages.get(i);
            double band = g.top ? topBand(ex) : botBandBase(ex);
            for (BandLine bl : clusterBand(ex, band, g.top)) {
                // A 3pt tolerance on y absorbs small baseline jitter; one matching line per page
                // is enough, hence the break.
                if (Math.abs(bl.y - groupY) <= 3.0 && folioSide(bl, pageW) == ownSide) {
                    sameSide++;
                    break;
                }
            }
        }
        // With no opposite-parity pages the result is false; otherwise, for example, 5 opposite
        // pages need at least 3 hits, since 2.5 rounds up through the comparison.
        return opp > 0 && sameSide >= 0.5 * opp;
    }

    // Maps a flat page index to its model index via srcIdx; falls back to fi when no mapping exists.
    private static int modelIdx(List<Integer> srcIdx, int fi) {
        // Out-of-range or negative indices also fall back to fi, so callers may pass a shorter
        // srcIdx without failing.
        return (srcIdx != null && fi >= 0 && fi < srcIdx.size()) ? srcIdx.get(fi) : fi;
    }

    /** Detects page-number sequences in the header and footer bands: first a roman-numeral
     *  sequence (once), then an arabic one whose value minus page index is constant, split by
     *  page parity into odd and even field lines. */
    private static void detectFolioSequence(List<PageTextExtractor.PageExtract> pages, HeaderFooter hf,
            int posMin, List<Integer> srcIdx) {
        double pageW = pages.get(0).widthPt;
        for (boolean top : new boolean[]{true, false}) {
            // Roman numerals of one letter case, value 1..500, sharing the most frequent
            // value-minus-index offset on at least three pages.
            if (!hf.romanOffsetKnown) {
                List<BandLine> rl = new ArrayList<>();
                List<Integer> rp = new ArrayList<>();
                List<Integer> rn = new ArrayList<>();
                Boolean rUpper = null;
                for (int i = 0; i < pages.size(); i++) {
                    PageTextExtractor.PageExtract ex = pages.get(i);
                    double band = top ? topBand(ex) : botBandBase(ex);
                    if (!bandSeparated(ex, band, top)) {
                        continue;
                    }
                    for (BandLine bl : clusterBand(ex, band, top)) {
                        // Lines whose first run is already marked as header or footer were claimed
                        // by an earlier pass and are not counted twice.
                        if (bl.runs.isEmpty() || bl.runs.get(0).isHeaderFooter) {
                            continue;
                        }
                        String t = bl.text.trim();
                        // Lowercasing before the character test accepts both cases; the
                        // 7-character cap keeps long words made only of these letters out.
                        if (t.isEmpty() || t.length() > 7 || !t.toLowerCase().matches("[ivxlcdm]+")) {
                            continue;
                        }
                        boolean upper = t.equals(t.toUpperCase()), lower = t.equals(t.toLowerCase());
                        // Mixed case such as "Xiv" has upper and lower both false and is rejected;
                        // a string with no letters cannot reach here.
                        if (upper == lower) {
                            continue;
                        }
                        // The first accepted numeral fixes the letter case for the whole scan;
                        // numerals of the other case are skipped, not counted against the vote.
                        if (rUpper == null) {
                            rUpper = upper;
                        } else if (upper != rUpper) {
                            continue;
                        }
                        int v = LayoutReconstructor.romanValue(t);
                        if (v > 0 && v <= 500) {
                            rl.add(bl);
                            rp.add(i);
                            rn.add(v);
                        }
                    }
                }
                // Vote on the value-minus-index offset.
                Map<Integer, Integer> ro = new LinkedHashMap<>();
                for (int k = 0; k < rn.size(); k++) {
                    // Offset example: "iii" on model page 4 gives 3 - 4 = -1; every page of a
                    // running roman sequence shares that value.
                    ro.merge(rn.get(k) - modelIdx(srcIdx, rp.get(k)), 1, Integer::sum);
                }
                int romOff = 0, bestR = 0;
                for (Map.Entry<Integer, Integer> e : ro.entrySet()) {
                    if (e.getValue() > bestR) {
                        bestR = e.getValue();
                        romOff = e.getKey();
                    }
                }
                // At least three agreeing pages are needed before the sequence counts as a folio.
                if (bestR >= 3) {
                    Set<Integer> romPages = new HashSet<>();
                    int romEnd = -1;
                    for (int k = 0; k < rn.size(); k++) {
                        if (rn.get(k) - modelIdx(srcIdx, rp.get(k)) == romOff) {
                            for (PosRun r : rl.get(k).runs) {
                                // Marking the runs makes the arabic scan below and later passes
                                // skip these lines.
                                r.isHeaderFooter = true;
                            }
                            romPages.add(rp.get(k));
                            romEnd = Math.max(romEnd, modelIdx(srcIdx, rp.get(k)));
                        }
                    }
                    addMapped(top ? hf.headerPages : hf.footerPages, romPages, srcIdx);
                    // An empty band takes a page-field line built from the first roman line.
                    if ((top ? hf.header : hf.footer).isEmpty() && !rl.isEmpty()) {
                        (top ? hf.header : hf.footer).add(folioPageFieldLine(rl.get(0), pageW));
                    }
                    hf.romanOffsetKnown = true;
                    hf.romanOffset = romOff;
                    hf.romanFmt = Boolean.TRUE.equals(rUpper) ? "upperRoman" : "lowerRoman";
                    hf.romanEndPageIdx = romEnd;
                }
            }
            // Per page the band lines that consist of a 1-4 digit number: line, page index, value.
            List<BandLine> lines = new ArrayList<>();
            List<Integer> pg = new ArrayList<>();
            List<Integer> val = new ArrayList<>();
            for (int i = 0; i < pages.size(); i++) {
                PageTextExtractor.PageExtract ex = pages.get(i);
                double band = top ? topBand(ex) : botBandBase(ex);
                if (!bandSeparated(ex, band, top)) {
                    continue;
                }
                for (BandLine bl : clusterBand(ex, band, top)) {
                    // This also skips the roman lines just marked above, so a band cannot yield
                    // both sequences from one line.
                    if (bl.runs.isEmpty() || bl.runs.get(0).isHeaderFooter) {
                        continue;
                    }
                    String t = bl.text.trim();
                    // Up to four digits, so values stay within 0..9999 and parseInt cannot
                    // overflow.
                    if (t.matches("\\d{1,4}")) {
                        lines.add(bl);
                        pg.add(i);
                        val.add(Integer.parseInt(t));
                    }
                }
            }
            Map<Integer, Integer> votes = new LinkedHashMap<>();
            for (int k = 0; k < val.size(); k++) {
                // The offset is the value minus its model index.
                votes.merge(val.get(k) - modelIdx(srcIdx, pg.get(k)), 1, Integer::sum);
            }
            int off = 0;
            int best = 0;
            for (Map.Entry<Integer, Integer> e : votes.entrySet()) {
                if (e.getValue() > best) {
                    best = e.getValue();
                    off = e.getKey();
                }
            }
            // Example: with 20 pages and posMin 2 the winning offset needs at least 6 votes and
            // must also hold 80% of all numeric lines, so scattered numbers block detection.
            int min = Math.max(posMin, (int) Math.ceil(0.3 * pages.size()));
            if (best < min || best < 0.8 * val.size()) {
                continue;
            }
            // Within the winning offset, split the lines by page parity and keep, per parity,
            // those centred near the median x.
            List<List<BandLine>> parLines = List.of(new ArrayList<>(), new ArrayList<>());
            List<List<Integer>> parPages = List.of(new ArrayList<>(), new ArrayList<>());
            List<List<Double>> parX = List.of(new ArrayList<>(), new ArrayList<>());
            for (int k = 0; k < lines.size(); k++) {
                if (val.get(k) - modelIdx(srcIdx, pg.get(k)) != off) {
                    continue;
                }
                // Parity follows the model index, not the flat index, so pages left out of the
                // extract do not shift odd and even.
                int side = modelIdx(srcIdx, pg.get(k)) % 2;
                parLines.get(side).add(lines.get(k));
                parPages.get(side).add(pg.get(k));
                parX.get(side).add((lines.get(k).left + lines.get(k).right) / 2.0);
            }
            HeaderFooter.Line[] put = new HeaderFooter.Line[2];
            Set<Integer> fromPages = new HashSet<>();
            int kept = 0;
            double distSum = 0;
            int distN = 0;
            for (int side = 0; side < 2; side++) {
                List<Double> xs = parX.get(side);
                // A parity needs two lines before its median column means anything; a single line
                // leaves that parity empty.
                if (xs.size() < 2) {
                    continue;
                }
                double domX = median(xs);
                HeaderFooter.Line line = null;
                for (int j = 0; j < parLines.get(side).size(); j++) {
                    BandLine bl = parLines.get(side).get(j);
                    double cx = (bl.left + bl.right) / 2.0;
                    // 25pt around the median centre; lines outside are left unmarked and free for
                    // other passes.
                    if (Math.abs(cx - domX) > 25) {
                        continue; // off-column numeric line: ignore, never reject the offset
                    }
                    for (PosRun r : bl.runs) {
                        r.isHeaderFooter = true;
                    }
                    kept++;
                    fromPages.add(parPages.get(side).get(j));
                    // Distance of the folio from the page edge.
                    PageTextExtractor.PageExtract ex = pages.get(parPages.get(side).get(j));
                    // For a header, y minus font size approximates the text top measured from the
                    // page top; for a footer, page height minus baseline gives the distance from
                    // the bottom. Both are clamped at zero.
                    distSum += top ? Math.max(0.0, bl.y - bl.size) : Math.max(0.0, ex.heightPt - bl.y);
                    distN++;
                    if (line == null) {
                        line = folioPageFieldLine(bl, pageW);
                    }
                }
                put[side] = line;
            }
            // The kept count is checked against the same minimum as the vote, so off-column
            // rejects can still cancel the band.
            if (kept < min || (put[0] == null && put[1] == null)) {
                continue;
            }
            // Parity 0 goes to the default band; parity 1 goes to the even band only when both exist.
            HeaderFooter.Line odd = put[0] != null ? put[0] : put[1];
            HeaderFooter.Line even = put[1];
            (top ? hf.header : hf.footer).add(odd);
            if (even != null && put[0] != null) {
                (top ? hf.headerEven : hf.footerEven).add(even);
            }
            addMapped(hf.folioPages, fromPages, srcIdx);
            // The first band that succeeds sets the arabic offset; the footer cannot override a
            // header result.
            if (!hf.pageNumOffsetKnown) {
                hf.pageNumOffset = off;
                hf.pageNumOffsetKnown = true;
            }
            // 36pt is used when no distance was measured; the result never drops below 12pt.
            double d = distN > 0 ? distSum / distN : 36.0;
            if (top) {
                hf.headerDistPt = Math.max(12.0, d);
                hf.headerDistMeasured = true;
            } else {
                hf.footerDistPt = Math.max(12.0, d);
            }
        }
    }

    /** The first run with non-blank text that is not all digits, else the first run. */
    private static PosRun representativeStyleRun(List<PosRun> runs) {
        for (PosRun r : runs) {
            if (r.text == null) {
                continue;
            }
            String t = r.text.trim();
            if (t.isEmpty() || t.chars().allMatch(Character::isDigit)) {
                continue;
            }
            return r;
        }
        // Throws when runs is empty; callers must pass at least one run.
        return runs.get(0);
    }

    private static HeaderFooter.Line folioPageFieldLine(BandLine bl, double pageW) {
        HeaderFooter.Line line = new HeaderFooter.Line();
        // Style comes from the first run, which may be the digit itself.
        PosRun s = bl.runs.get(0);
        line.fontFamily = s.fontFamily;
        line.fontSizePt = s.fontSizePt;
        line.bold = s.bold;
        line.italic = s.italic;
        line.colorRgb = s.colorRgb;
        HeaderFooter.Seg seg = new HeaderFooter.Seg();
        seg.pageField = true;
        // A non-positive page width puts the field in the centre instead of dividing by it.
        double c = pageW > 0 ? (bl.left + bl.right) / 2 / pageW : 0.5;
        ((c < 0.38) ? line.left : (c > 0.62 ? line.right : line.center)).add(seg);
        return line;
    }

    private static double median(List<Double> xs) {
        List<Double> s = new ArrayList<>(xs);
        Collections.sort(s);
        // For an even count this returns the upper of the two middle values, not their mean.
        return s.get(s.size() / 2);
    }

    /** False when a digit token that varies across the group's modal lines touches a character
     *  that is not free-standing; true otherwise, also when the lines cannot be compared. */
    private static boolean digitsOnWordBoundaries(Group g, String modal) {
        List<String> texts = new ArrayList<>();
        for (BandLine bl : g.lines) {
            if (normKey(bl.text).equals(modal)) {
                texts.add(bl.text);
            }
        }
        // Fewer than two matching lines give nothing to compare, so the check passes.
        if (texts.size() < 2) {
            return true;
        }
        List<Tok> rep = tokenize(texts.get(0));
        for (String t : texts) {
            if (!sameStructure(tokenize(t), rep)) {
                return true; // differing token structure: tokens cannot be paired across lines
            }
        }
        int pos = 0;
        for (int k = 0; k < rep.size(); k++) {
            Tok tk = rep.get(k);
            if (tk.digit) {
                boolean varies = false;
                for (String t : texts) {
                    // Indexing by k relies on sameStructure having confirmed equal token counts
                    // above.
                    if (!tokenize(t).get(k).s.equals(tk.s)) {
                        varies = true;
                        break;
                    }
                }
                if (varies) {
                    // pos tracks the token's offset in the first text, assuming tokens concatenate
                    // back to it exactly; line ends count as a space.
                    char before = pos > 0 ? texts.get(0).charAt(pos - 1) : ' ';
                    int end = pos + tk.s.length();
                    char after = end < texts.get(0).length() ? texts.get(0).charAt(end) : ' ';
                    if (!isFreeStanding(before) || !isFreeStanding(after)) {
                        return false;
                    }
                }
            }
            pos += tk.s.length();
        }
        return true;
    }

    /** The value-minus-page offset shared by at least 80% of token k's usable values, or
     *  MIN_VALUE when there is none. */
    static int pageIndexOffset(List<List<Tok>> all, List<Integer> pages, int k) {
        if (all.size() < 2 || pages.size() != all.size()) {
            return Integer.MIN_VALUE;
        }
        Map<Integer, Integer> offsets = new LinkedHashMap<>();
        int usable = 0;
        for (int i = 0; i < all.size(); i++) {
            String v = all.get(i).get(k).s;
            // Values longer than six digits are skipped rather than parsed, which keeps parseInt
            // within int range.
            if (v.length() > 6) {
                continue;
            }
            try {
                offsets.merge(Integer.parseInt(v) - pages.get(i), 1, Integer::sum);
                usable++;
            } catch (NumberFormatException e) {
                // A non-numeric token at position k means the column is not a number, so no offset
                // is reported at all.
                return Integer.MIN_VALUE;
            }
        }
        int best = 0;
        int bestOff = Integer.MIN_VALUE;
        for (Map.Entry<Integer, Integer> e : offsets.entrySet()) {
            if (e.getValue() > best) {
                best = e.getValue();
                bestOff = e.getKey();
            }
        }
        // Example: 10 usable values with 8 sharing one offset pass; 7 do not. MIN_VALUE is the
        // no-offset marker, so callers must test for it.
        return (usable >= 2 && best >= 0.8 * usable) ? bestOff : Integer.MIN_VALUE;
    }

    private static List<HeaderFooter.Seg> allSegs(HeaderFooter.Line line) {
        List<HeaderFooter.Seg> out = new ArrayList<>();
        out.addAll(line.left);
        out.addAll(line.center);
        out.addAll(line.right);
        return out;
    }

    /** True when the group's lines with keyA and those with keyB each sit on one page parity
     *  (at least 80%) and the two parities differ. */
    private static boolean parityComplement(Group g, String keyA, String keyB, List<Integer> srcIdx) {
        int[][] par = new int[2][2];
        for (int li = 0; li < g.lines.size(); li++) {
            String k = normKey(g.lines.get(li).text);
            int which = k.equals(keyA) ? 0 : (k.equals(keyB) ? 1 : -1);
            if (which >= 0) {
                // g.linePages must be parallel to g.lines.
                par[which][modelIdx(srcIdx, g.linePages.get(li)) % 2]++;
            }
        }
        int nA = par[0][0] + par[0][1];
        int nB = par[1][0] + par[1][1];
        if (nA == 0 || nB == 0) {
            return false;
        }
        // A key with both parities under 80% gets -1 and makes the pair non-complementary.
        int sideA = par[0][0] >= 0.8 * nA ? 0 : (par[0][1] >= 0.8 * nA ? 1 : -1);
        int sideB = par[1][0] >= 0.8 * nB ? 0 : (par[1][1] >= 0.8 * nB ? 1 : -1);
        return sideA >= 0 && sideB >= 0 && sideA != sideB;
    }

    /** True when the pages of each group sit on one page parity (at least 80%) and the two
     *  parities differ. */
    private static boolean parityComplementGroups(Group a, Group b, List<Integer> srcIdx) {
        int[] parA = new int[2];
        int[] parB = new int[2];
        for (int pg : a.pages) {
            parA[modelIdx(srcIdx, pg) % 2]++;
        }
        for (int pg : b.pages) {
            parB[modelIdx(srcIdx, pg) % 2]++;
        }
        int nA = parA[0] + parA[1];
        int nB = parB[0] + parB[1];
        if (nA == 0 || nB == 0) {
            return false;
        }
        int sideA = parA[0] >= 0.8 * nA ? 0 : (parA[1] >= 0.8 * nA ? 1 : -1);
        int sideB = parB[0] >= 0.8 * nB ? 0 : (parB[1] >= 0.8 * nB ? 1 : -1);
        return sideA >= 0 && sideB >= 0 && sideA != sideB;
    }

    /** The group's band lines collapsed by trimmed text to one block each, with their model page
     *  indices in ascending order, the blocks ordered by their first page. */
    private static List<Map.Entry<String, List<Integer>>> textBlocks(Group g, List<Integer> srcIdx) {
        Map<String, List<Integer>> byText = new LinkedHashMap<>();
        for (int i = 0; i < g.lines.size(); i++) {
            String t = g.lines.get(i).text == null ? "" : g.lines.get(i).text.trim();
            byText.computeIfAbsent(t, k -> new ArrayList<>())
                    .add(modelIdx(srcIdx, g.linePages.get(i)));
        }
        List<Map.Entry<String, List<Integer>>> out = new ArrayList<>(byText.entrySet());
        for (Map.Entry<String, List<Integer>> e : out) {
            Collections.sort(e.getValue());
        }
        // Every list holds at least one page, so get(0) is safe; after the per-block sort it is
        // the earliest page.
        out.sort(Comparator.comparingInt(e -> e.getValue().get(0)));
        return out;
    }

    /** True when, in some zone, a digit token varies across pages without being part of a code
     *  and without tracking the page index. */
    private static boolean hasUnexplainedDigitVariance(Group g, double pageW, List<Integer> srcIdx) {
        for (int zone = 0; zone < 3; zone++) {
            List<String> perPage = new ArrayList<>();
            for (BandLine bl : g.lines) {
                perPage.add(zoneText(bl, zone, pageW));
            }
            List<String> seen = new ArrayList<>();
            List<Integer> seenPages = new ArrayList<>();
            for (int i = 0; i < perPage.size(); i++) {
                if (!perPage.get(i).isEmpty()) {
                    seen.add(perPage.get(i));
                    int fi = g.linePages.get(i);
                    seenPages.add(modelIdx(srcIdx, fi));
                }
            }
            // A zone filled on under 60% of the lines is too sparse to judge and is skipped.
            if (seen.isEmpty() || seen.size() < 0.6 * perPage.size()) {
                continue;
            }
            List<List<Tok>> all = new ArrayList<>();
            for (String t : seen) {
                all.add(tokenize(t));
            }
            List<Tok> repTok = all.get(0);
            boolean struct = all.stream().allMatch(t -> sameStructure(t, repTok));
            if (!struct) {
                continue;
            }
            for (int k = 0; k < repTok.size(); k++) {
                Tok tk = repTok.get(k);
                if (!tk.digit) {
                    continue;
                }
                boolean varies = false;
                for (List<Tok> other : all) {
                    if (!other.get(k).s.equals(tk.s)) {
                        varies = true;
                        break;
                    }
                }
                if (!varies) {
                    continue;
                }
                // A digit following a digit and a single "/", "-", "." or ":" is part of a code.
                boolean inCode = k >= 2 && repTok.get(k - 1).s.length() == 1
                        && "/-.:".indexOf(repTok.get(k - 1).s.charAt(0)) >= 0 && repTok.get(k - 2).digit;
                if (!inCode && !tracksPageIndex(all, seenPages, k)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when exactly one varying, non-code digit token exists over all zones and its values,
     *  ordered by page, rise with every page step by at most twice the step plus two. */
    private static boolean untrackedDigitsFormFolio(Group g, double pageW, List<Integer> srcIdx) {
        int varyingTokens = 0;
        List<Integer> vals = null;
        List<Integer> valPages = null;
        for (int zone = 0; zone < 3; zone++) {
            List<String> seen = new ArrayList<>();
            List<Integer> seenPages = new ArrayList<>();
            for (int i = 0; i < g.lines.size(); i++) {
                String t = zoneText(g.lines.get(i), zone, pageW);
                if (!t.isEmpty()) {
                    seen.add(t);
                    seenPages.add(modelIdx(srcIdx, g.linePages.get(i)));
                }
            }
            if (seen.isEmpty() || seen.size() < 0.6 * g.lines.size()) {
                continue;
            }
            List<List<Tok>> all = new ArrayList<>();
            for (String t : seen) {
                all.add(tokenize(t));
            }
            List<Tok> repTok = all.get(0);
            if (!all.stream().allMatch(t -> sameStructure(t, repTok))) {
                continue;
            }
            for (int k = 0; k < repTok.size(); k++) {
                if (!repTok.get(k).digit) {
                    continue;
                }
                boolean varies = false;
                for (List<Tok> other : all) {
                    if (!other.get(k).s.equals(repTok.get(k).s)) {
                        varies = true;
                        break;
                    }
                }
                boolean inCode = k >= 2 && repTok.get(k - 1).s.length() == 1
                        && "/-.:".indexOf(repTok.get(k - 1).s.charAt(0)) >= 0 && repTok.get(k - 2).digit;
                if (!varies || inCode) {
                    continue;
                }
                varyingTokens++;
                vals = new ArrayList<>();
                valPages = new ArrayList<>();
                for (int i = 0; i < all.size(); i++) {
                    String v = all.get(i).get(k).s;
                    // A value over six digits rules out a folio outright.
                    if (v.length() > 6) {
                        return false;
                    }
                    vals.add(Integer.parseInt(v));
                    valPages.add(seenPages.get(i));
                }
            }
        }
        if (System.getenv("HFDBG") != null) {
            System.err.println("HFDBG degradeCheck varying=" + varyingTokens + " values=" + vals + " pages=" + valPages);
        }
        // Zero or several varying tokens are ambiguous, so no folio is inferred; vals is non-null
        // past this point.
        if (varyingTokens != 1) {
            return false;
        }
        Integer[] order = new Integer[vals.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        List<Integer> vp = valPages;
        // Indices are sorted by page so vals and valPages stay paired; equal pages then fail the
        // dp check below.
        Arrays.sort(order, Comparator.comparingInt(vp::get));
        // Strictly increasing pages and values, each value gap at most 2 * page gap + 2.
        for (int i = 1; i < order.length; i++) {
            int dv = vals.get(order[i]) - vals.get(order[i - 1]);
            int dp = valPages.get(order[i]) - valPages.get(order[i - 1]);
            // Example: pages 4 and 6 (dp 2) allow a value rise of 1 to 6; a drop, no rise or a
            // jump of 7 rejects.
            if (dp <= 0 || dv <= 0 || dv > 2 * dp + 2) {
                return false;
            }
        }
        return true;
    }
}
