package org.brarilio.tools.commons.pdf2docx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

final class HeaderFooterDetector {
    private static final boolean FTR_BODY_ECHO = System.getenv("NOFTRECHO") == null;
    private static final boolean BAND_LINE_ECHO = System.getenv("NOBANDLINEECHO") == null;
    private static final boolean LAST_PAGE_HEADER_FOLIO = System.getenv("LASTHEADOFF") == null;
    private static final int SHORT_LINE_MIN_CHARS = 4;
    private static final double SHORT_LINE_BLOCK_PT = 40.0;

    private HeaderFooterDetector() {}

    /**
     * Adds the source pages of the filtered-list indices in {@code filtered} to {@code out}, translated through
     * {@code srcIdx} (out-of-range indices are ignored).
     */
    private static void addMapped(Set<Integer> out, Set<Integer> filtered, List<Integer> srcIdx) {
        for (int fi : filtered) {
            if (fi >= 0 && fi < srcIdx.size()) {
                out.add(srcIdx.get(fi));
            }
        }
    }

    /** True when none of {@code pages} is covered by any group in {@code other}. */
    private static boolean disjointPages(Set<Integer> pages, List<Group> other) {
        for (Group g : other) {
            for (int pg : pages) {
                if (g.pages.contains(pg)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean zonesOverlap(List<Group> a, List<Group> b) {
        double aLo = Double.MAX_VALUE, aHi = -1, bLo = Double.MAX_VALUE, bHi = -1;
        for (Group g : a) {
            aLo = Math.min(aLo, g.avgDist());
            aHi = Math.max(aHi, g.avgDist());
        }
        for (Group g : b) {
            bLo = Math.min(bLo, g.avgDist());
            bHi = Math.max(bHi, g.avgDist());
        }
        // The two zones count as overlapping when their avgDist ranges come within 8 units of each
        // other; if either list is empty, this returns false.
        return aLo <= bHi + 8.0 && bLo <= aHi + 8.0;
    }

    private static List<HeaderFooter.Line> buildBlock(List<Group> blk, double docPageW,
                                                      List<Integer> srcIdx) {
        List<HeaderFooter.Line> out = new ArrayList<>();
        if (blk == null) {
            return out;
        }
        List<Group> ordered = new ArrayList<>(blk);
        // Groups are ordered by falling avgDist, so the block lines come out farthest first.
        ordered.sort((x, y) -> Double.compare(y.avgDist(), x.avgDist()));
        for (Group g : ordered) {
            HeaderFooter.Line line = g.buildLine(docPageW, srcIdx);
            if (line == null) {
                // One group that cannot build a line empties the whole block rather than leaving
                // it partial.
                return new ArrayList<>();
            }
            out.add(line);
        }
        return out;
    }

    /** Accepted text per column: the normalized line plus its quantized x. */
    private static String columnKey(String norm, double x) {
        // Example: x=100 quantizes to round(33.3)=33, so runs between 97.5 and 100.5 share one
        // key.
        return norm + "@" + Math.round(x / 3.0);
    }

    private static void sortBandByY(List<HeaderFooter.Line> band) {
        if (band.size() < 2) {
            return;
        }
        // A single NaN y leaves the band in its original order, because sorting by y would make no
        // sense.
        for (HeaderFooter.Line l : band) {
            if (Double.isNaN(l.yPt)) {
                return;
            }
        }
        band.sort(Comparator.comparingDouble(l -> l.yPt));
    }

    private static void markGroupLines(List<BandLine> lines, Set<String> accepted) {
        for (BandLine bl : lines) {
            List<PosRun> anchors = null;
            for (PosRun r : bl.runs) {
                // Every run of the band line is claimed before filtering, so short runs and runs
                // without letters are claimed here too.
                r.isHeaderFooter = true;
                String k = normKey(r.text == null ? "" : r.text);
                // Only letter-bearing keys of 8 to 60 characters become column anchors; shorter
                // runs are still marked but are left to sweepShortEmittedLine.
                if (k.length() < 8 || k.length() > 60
                        || k.chars().noneMatch(Character::isLetter)) {
                    continue;
                }
                // Keys are stored at x-3, x and x+3 so a twin shifted by up to about one 3pt
                // quantum still matches one exact key lookup.
                for (int dx = -1; dx <= 1; dx++) {
                    accepted.add(columnKey(k, r.x + dx * 3.0));
                }
                if (anchors == null) {
                    anchors = new ArrayList<>();
                }
                anchors.add(r);
            }
            recordVersalInitial(bl, anchors, accepted);
        }
    }

    /** Key of a versal opener riding an accepted anchor: anchor text, opener text, quantized x and font size. */
    private static String versalKey(String anchorNorm, String versalNorm, double x,
                                    double fontSizePt) {
        return anchorNorm + "@" + versalNorm + "|" + Math.round(x / 3.0)
                + "|" + Math.round(fontSizePt);
    }

    /** A drop cap sits well above the line's text size. */
    private static boolean isVersalSize(PosRun r, double anchorFontSizePt) {
        return anchorFontSizePt > 0 && r.fontSizePt > 1.15 * anchorFontSizePt;
    }

    /** Versal-shaped text only: a drop cap is one (rarely two) letter, never a whole word. */
    private static boolean isVersalText(String norm) {
        return !norm.isEmpty() && norm.length() <= 2
                && norm.chars().allMatch(Character::isLetter);
    }

    /** Records a versal opener that starts a band line together with its anchors, so every
     *  page's twin can be claimed by position. */
    private static void recordVersalInitial(BandLine bl, List<PosRun> anchors,
                                            Set<String> accepted) {
        if (anchors == null || bl.runs.isEmpty()) {
            return;
        }
        // Only the first run of the line can be a drop-cap opener.
        PosRun opener = bl.runs.get(0);
        String k = normKey(opener.text == null ? "" : opener.text);
        if (!isVersalText(k)) {
            return;
        }
        // The opener must be more than 15% larger than the largest anchor font; if no anchor
        // carries a size, nothing is recorded.
        double anchorFs = 0;
        for (PosRun a : anchors) {
            anchorFs = Math.max(anchorFs, a.fontSizePt);
        }
        if (!isVersalSize(opener, anchorFs)) {
            return;
        }
        for (PosRun a : anchors) {
            String an = normKey(a.text == null ? "" : a.text);
            for (int dx = -1; dx <= 1; dx++) {
                accepted.add(versalKey(an, k, opener.x + dx * 3.0, opener.fontSizePt));
            }
        }
    }

    /** Claims blank-text runs that sit on a line whose visible runs are all header/footer. */
    private static void claimBlankBandResidue(List<PageTextExtractor.PageExtract> pages) {
        for (PageTextExtractor.PageExtract ex : pages) {
            List<double[]> lines = new ArrayList<>();
            List<PosRun> visible = new ArrayList<>();
            for (PosRun r : ex.runs) {
                if (!r.invisible && r.text != null && !r.text.trim().isEmpty()) {
                    visible.add(r);
                }
            }
            visible.sort(Comparator.comparingDouble(r -> r.y));
            for (PosRun r : visible) {
                double[] cur = lines.isEmpty() ? null : lines.get(lines.size() - 1);
                // Runs are sorted by y, so a run starting more than 2pt below the current row's
                // first run starts a new row; y drift within a row does not move the row start.
                if (cur == null || r.y - cur[0] > 2.0) {
                    cur = new double[] {r.y, 0, 0};
                    lines.add(cur);
                }
                // Slot 1 marks a claimed run in the row and slot 2 an unclaimed visible run.
                cur[r.isHeaderFooter ? 1 : 2] = 1;
            }
            // Only inside fully-claimed rows: a residue is claimable iff no live text shares its line.
            for (PosRun r : ex.runs) {
                if (r.isHeaderFooter || r.invisible || r.text == null
                        || !r.text.trim().isEmpty()) {
                    continue;
                }
                for (double[] l : lines) {
                    if (Math.abs(r.y - l[0]) <= 2.0) {
                        // A blank run is claimed only when its row has claimed text and no
                        // unclaimed text; blanks near no visible row stay unclaimed.
                        if (l[1] == 1 && l[2] == 0) {
                            r.isHeaderFooter = true;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Claims band-zone text matching an accepted column key as header/footer, and flags matches of a
     * degraded key (plus folio tokens on the same line) as degraded claims.
     */
    private static void sweepAcceptedText(List<PageTextExtractor.PageExtract> pages,
                                          Set<String> accepted, Set<String> degraded,
                                          HeaderFooter hf, List<Integer> srcIdx,
                                          List<List<EmittedLine>> emittedBlocks) {
        if (accepted.isEmpty() && degraded.isEmpty()) {
            return;
        }
        for (int pi = 0; pi < pages.size(); pi++) {
            PageTextExtractor.PageExtract ex = pages.get(pi);
            double band = topBand(ex);
            List<PosRun> rescued = null;
            for (PosRun r : ex.runs) {
                if (r.isHeaderFooter || r.invisible || r.text == null
                        || r.text.trim().isEmpty()) {
                    continue;
                }
                // Only runs in the top or bottom band are swept; body text with the same key stays
                // unclaimed.
                if (r.y > band && r.y < ex.heightPt - band) {
                    continue;
                }
                String key = columnKey(normKey(r.text), r.x);
                if (accepted.contains(key)) {
                    r.isHeaderFooter = true;
                    if (rescued == null) {
                        rescued = new ArrayList<>();
                    }
                    rescued.add(r);
                    // Only bottom-band matches record a footer page, mapped to its source page
                    // index.
                    if (r.y >= ex.heightPt - band) {
                        addMapped(hf.footerPages, Set.of(pi), srcIdx);
                    }
                } else if (degraded.contains(key)) {
                    // A degraded match only sets a flag and does not claim the run.
                    r.hfDegradedClaim = true;
                }
            }
            // These two sweeps run only on pages where an accepted key was claimed this pass, and
            // they anchor on those claimed runs.
            sweepVersalInitial(ex, rescued, accepted);
            sweepShortEmittedLine(ex, rescued, emittedBlocks, pi);
        }
        // Folio tokens on the same line as a degraded claim are degraded claims too.
        for (PageTextExtractor.PageExtract ex : pages) {
            List<PosRun> flagged = null;
            for (PosRun r : ex.runs) {
                if (r.hfDegradedClaim) {
                    if (flagged == null) {
                        flagged = new ArrayList<>();
                    }
                    flagged.add(r);
                }
            }
            if (flagged == null) {
                continue;
            }
            for (PosRun s : ex.runs) {
                // Runs already flagged are skipped, so a flag set in this loop is never used to
                // reach farther tokens.
                if (s.hfDegradedClaim || s.text == null || !isFolioToken(s.text)) {
                    continue;
                }
                for (PosRun r : flagged) {
                    if (Math.abs(s.y - r.y) < 2.0) {
                        s.hfDegradedClaim = true;
                        break;
                    }
                }
            }
        }
    }

    /** One rendered text line as emitted into the body, with its page-y (NaN when unknown). */
    private static final class EmittedLine {
        final String key;
        final double yPt;

        EmittedLine(String key, double yPt) {
            this.key = key;
            this.yPt = yPt;
        }
    }

    /**
     * Claims short text fragments near a rescued anchor when the emitted body shows the fragment's line
     * directly beside the anchor's line, and the emitted position lies in the same page zone as the run.
     */
    private static void sweepShortEmittedLine(PageTextExtractor.PageExtract ex, List<PosRun> rescued,
                                              List<List<EmittedLine>> emittedBlocks, int pageIndex) {
        if (rescued == null || emittedBlocks == null) {
            return;
        }
        boolean dbg = System.getenv("SHORTDBG") != null;
        double band = topBand(ex);
        for (PosRun r : ex.runs) {
            if (r.isHeaderFooter || r.invisible || r.text == null || r.text.trim().isEmpty()) {
                continue;
            }
            String k = normKey(r.text);
            // Only short fragments of 4 to 7 normalized characters with at least one letter are
            // considered; longer keys are handled by the column sweep.
            if (k.length() >= 8 || k.length() < SHORT_LINE_MIN_CHARS
                    || k.chars().noneMatch(Character::isLetter)) {
                continue;
            }
            for (PosRun a : rescued) {
                double dy = Math.abs(a.y - r.y);
                if (dy > SHORT_LINE_BLOCK_PT) {
                    continue;
                }
                // The fragment must overlap the anchor horizontally and lie within 40pt of it
                // vertically.
                boolean overlaps = r.x < a.right() && a.x < r.right();
                if (!overlaps || a.text == null) {
                    continue;
                }
                // When the run lies below the anchor, the emitted line just above the fragment
                // must contain the anchor key, and the reverse when it lies above.
                double emitY = emittedNeighbourY(emittedBlocks, k, normKey(a.text),
                        r.y > a.y, r.y);
                if (Double.isNaN(emitY)) {
                    continue;
                }
                // A line emitted in another zone than the run's own is not the same row.
                boolean samePlace = bandZone(r.y, band, ex.heightPt) == bandZone(emitY, band, ex.heightPt);
                if (dbg) {
                    System.err.println("SHORTDBG " + (samePlace ? "take" : "skip")
                            + " page=" + pageIndex + " key=" + k + " dy=" + Math.round(dy)
                            + " x=" + Math.round(r.x) + " y=" + Math.round(r.y)
                            + " emitY=" + Math.round(emitY) + " dPlace=" + Math.round(Math.abs(emitY - r.y))
                            + " band=" + Math.round(band) + " h=" + Math.round(ex.heightPt)
                            + " anchor=" + normKey(a.text) + " :: " + r.text);
                }
                if (!samePlace) {
                    continue;
                }
                r.isHeaderFooter = true;
                break;
            }
        }
    }

    // Top (-1), body (0) or bottom (1) zone of the page.
    private static int bandZone(double y, double band, double heightPt) {
        return y <= band ? -1 : (y >= heightPt - band ? 1 : 0);
    }

    /** Emitted y of a line with {@code lineKey} whose neighbour (above it when {@code lineBelow}, else below)
     *  contains {@code anchorKey}; of several such lines, the one nearest {@code pageY}. NaN when none. */
    private static double emittedNeighbourY(List<List<EmittedLine>> blocks, String lineKey,
                                            String anchorKey, boolean lineBelow, double pageY) {
        double best = Double.NaN;
        for (List<EmittedLine> block : blocks) {
            for (int j = 0; j < block.size(); j++) {
                EmittedLine cand = block.get(j);
                // Emitted lines with an unknown y are skipped, because the zone check needs a
                // position.
                if (!cand.key.equals(lineKey) || Double.isNaN(cand.yPt)) {
                    continue;
                }
                int nb = lineBelow ? j - 1 : j + 1;
                if (nb >= 0 && nb < block.size() && block.get(nb).key.contains(anchorKey)
                        && (Double.isNaN(best)
                        || Math.abs(cand.yPt - pageY) < Math.abs(best - pageY))) {
                    best = cand.yPt;
                }
            }
        }
        return best;
    }

    /** The accepted-sweep twin of {@link #recordVersalInitial}, decided at this page's own coordinates. */
    private static void sweepVersalInitial(PageTextExtractor.PageExtract ex, List<PosRun> rescued,
                                           Set<String> accepted) {
        if (rescued == null) {
            return;
        }
        for (PosRun r : ex.runs) {
            if (r.isHeaderFooter || r.invisible || r.text == null || r.text.trim().isEmpty()) {
                continue;
            }
            String vn = normKey(r.text);
            if (!isVersalText(vn)) {
                continue;
            }
            for (PosRun a : rescued) {
                // Opener and anchor must share a row within 2pt, and the key is rebuilt at this
                // page's own x and font size.
                if (Math.abs(a.y - r.y) > 2.0) {
                    continue;
                }
                if (isVersalSize(r, a.fontSizePt)
                        && accepted.contains(versalKey(normKey(a.text), vn, r.x, r.fontSizePt))) {
                    r.isHeaderFooter = true;
                    break;
                }
            }
        }
    }

    /** A footer line that is just a page number ({@code 7}, {@code -2-}, {@code iv}), in either case. */
    static boolean isFolioToken(String t) {
        String s = t.trim();
        // Five characters allows a decorated number such as "- 12 -".
        if (s.isEmpty() || s.length() > 5) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = Character.toLowerCase(s.charAt(i));
            // Letters from the roman set pass one by one, so non-numerals such as "mix" or "dim"
            // are accepted as folios too.
            if (!Character.isDigit(c) && "ivxlcdm".indexOf(c) < 0 && !isFolioDecoration(c)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isFolioDecoration(char c) {
        return c == '-' || c == '\u2013' || c == '\u2014' || c == '.'
                || c == '(' || c == ')' || c == ' ';
    }

    /** A folio mask such as {@code #} or {@code # / #}: only hashes and decoration, at most two hashes. */
    private static boolean looksLikePageNumber(String norm) {
        // The pattern needs at least one hash, surrounded only by hashes, slashes, dashes, dots,
        // parentheses or whitespace.
        if (norm.isEmpty() || !norm.matches("[#/\\-\u2013\u2014.()\\s]*#[#/\\-\u2013\u2014.()\\s]*")) {
            return false;
        }
        int groups = 0;
        for (int i = 0; i < norm.length(); i++) {
            if (norm.charAt(i) == '#') {
                // Counts single hash characters, not runs of them, so "##" counts as two.
                groups++;
            }
        }
        return groups <= 2;
    }

    /** The numeric core of a folio token, decoration stripped ({@code -2-} → {@code 2}); null unless
     *  it is one to three digits. */
    private static String folioDigitCore(String t) {
        int i = 0, j = t.length();
        while (i < j && isFolioDecoration(t.charAt(i))) {
            i++;
        }
        while (j > i && isFolioDecoration(t.charAt(j - 1))) {
            j--;
        }
        String core = t.substring(i, j);
        return !core.isEmpty() && core.length() <= 3
                && core.chars().allMatch(Character::isDigit) ? core : null;
    }

    private static final int FOLIO_MAX_STEP = 4;
    private static final int FOLIO_MAX_JUMPS = 4;

    /**
     * Reads the printed folio of every page from its claimed band runs, preferring the run farthest
     * from the page centre, and drops all readings unless the sequence is coherent.
     */
    private static void collectFolioByPage(List<PageTextExtractor.PageExtract> pages,
                                           List<Integer> srcIdx, HeaderFooter hf) {
        for (int pi = 0; pi < pages.size(); pi++) {
            PageTextExtractor.PageExtract ex = pages.get(pi);
            double topB = topBand(ex);
            double botB = botBandBase(ex);
            double centre = ex.widthPt / 2.0;
            int best = Integer.MIN_VALUE;
            double bestDist = -1;
            for (PosRun r : ex.runs) {
                if (!r.isHeaderFooter && !r.hfDegradedClaim) {
                    continue;
                }
                if (r.invisible || r.text == null) {
                    continue;
                }
                if (r.y > topB && r.y < ex.heightPt - botB) {
                    continue;
                }
                String t = r.text.trim();
                int v = Integer.MIN_VALUE;
                String core = folioDigitCore(t);
                if (core != null) {
                    try {
                        v = Integer.parseInt(core);
                    } catch (NumberFormatException e) {
                        v = Integer.MIN_VALUE;
                    }
                }
                // Values are kept only in the range 1 to 2000; the three-digit core already limits
                // them to at most 999.
                if (v <= 0 || v > 2000) {
                    continue;
                }
                double dist = Math.abs((r.x + r.right()) / 2.0 - centre);
                // The run farthest from the horizontal centre wins, so an outer-corner page number
                // beats a centred one on the same page.
                if (dist > bestDist) {
                    bestDist = dist;
                    best = v;
                }
            }
            if (best > 0) {
                hf.folioByPage.put(modelIdx(srcIdx, pi), best);
            }
            if (System.getenv("FBPDBG") != null) {
                System.err.printf("FBPDBG pi=%d model=%d folio=%s%n", pi, modelIdx(srcIdx, pi),
                        best > 0 ? String.valueOf(best) : "-");
            }
        }
        // An incoherent sequence drops every reading, including pages that read correctly.
        if (!folioSequenceCoherent(hf.folioByPage)) {
            hf.folioByPage.clear();
        }
    }

    /**
     * The printed numbering must rise overall, never fall behind the page step (except a single
     * stand-still), never jump too far ahead, and jump only a few times.
     */
    private static boolean folioSequenceCoherent(Map<Integer, Integer> byPage) {
        // Fewer than three readings give too little evidence, so the sequence is rejected and the
        // caller clears every folio.
        if (byPage.size() < 3) {
            return false;
        }
        List<Integer> keys = new ArrayList<>(new TreeSet<>(byPage.keySet()));
        // The last folio must exceed the first, so a flat or falling numbering is rejected before
        // any step is checked.
        if (byPage.get(keys.get(keys.size() - 1)) <= byPage.get(keys.get(0))) {
            return false;
        }
        int jumps = 0, standStills = 0;
        for (int k = 1; k < keys.size(); k++) {
            int pageStep = keys.get(k) - keys.get(k - 1);
            // Each step compares consecutive sampled pages, so a gap of three pages must show a
            // folio rise of at least two and at most seven.
            int folioStep = byPage.get(keys.get(k)) - byPage.get(keys.get(k - 1));
            // A folio that lags the page step by exactly one counts as standing still.
            boolean standsStill = folioStep == pageStep - 1;
            // Operator precedence groups this as (lagging and not a stand-still) or overshooting
            // by more than FOLIO_MAX_STEP; either one rejects the whole sequence.
            if (folioStep < pageStep && !standsStill || folioStep > pageStep + FOLIO_MAX_STEP) {
                return false;
            }
            if (standsStill) {
                standStills++;
            }
            // A stand-still is also counted as a jump, so it uses up one of the FOLIO_MAX_JUMPS.
            if (folioStep != pageStep) {
                jumps++;
            }
        }
        return jumps <= FOLIO_MAX_JUMPS && standStills <= 1;
    }

    private static final Pattern CANONICAL_ROMAN = Pattern.compile(
            "(?i)m{0,3}(cm|cd|d?c{0,3})(xc|xl|l?x{0,3})(ix|iv|v?i{0,3})");

    private static final double DECLARED_BAND_CAP = 0.30;

    private static final double DECLARED_BAND_CAP_REPEATING = 0.45;

    private static void collectRomanRegime(List<PageTextExtractor.PageExtract> pages,
                                           List<Integer> srcIdx, HeaderFooter hf) {
        if (hf.romanOffsetKnown) {
            return;
        }

        // Roman folios are only searched before the first page carrying an arabic folio.
        int bound = Integer.MAX_VALUE;
        for (int k : hf.folioByPage.keySet()) {
            bound = Math.min(bound, k);
        }
        if (bound == Integer.MAX_VALUE) {
            bound = Math.max(1, pages.size() / 2);   // no arabic folios: search the first half
        }

        TreeMap<Integer, String> tokBySrc = new TreeMap<>();
        for (int pi = 0; pi < pages.size(); pi++) {
            PageTextExtractor.PageExtract ex = pages.get(pi);
            int srcPage = modelIdx(srcIdx, pi);
            if (srcPage >= bound) {
                continue;
            }
            double topB = topBand(ex);
            double botB = botBandBase(ex);
            double centre = ex.widthPt / 2.0;
            String best = null;
            double bestDist = -1;
            for (PosRun r : ex.runs) {
                if (!r.isHeaderFooter && !r.hfDegradedClaim) {
                    continue;
                }
                if (r.invisible || r.text == null) {
                    continue;
                }
                if (r.y > topB && r.y < ex.heightPt - botB) {
                    continue;
                }
                String t = r.text.trim();
                // Seven characters is the longest canonical roman numeral up to 500 that the vote
                // below allows, for example "cccxcix".
                if (t.isEmpty() || t.length() > 7 || !CANONICAL_ROMAN.matcher(t).matches()) {
                    continue;
                }
                // This is true only when the case folds both ways (no letters) or neither way
                // (mixed case), so only all-upper or all-lower tokens pass.
                if (t.equals(t.toUpperCase()) == t.equals(t.toLowerCase())) {
                    continue;                        // caseless or mixed-case
                }
                double dist = Math.abs((r.x + r.right()) / 2.0 - centre);
                if (dist > bestDist) {
                    bestDist = dist;
                    best = t;
                }
            }
            if (best != null) {
                tokBySrc.put(srcPage, best);
            }
        }

        // Vote on the offset between roman value and page index.
        Map<Integer, Integer> offsetCount = new LinkedHashMap<>();
        for (Map.Entry<Integer, String> e : tokBySrc.entrySet()) {
            int v = LayoutReconstructor.romanValue(e.getValue());
            if (v > 0 && v <= 500) {
                // The offset is value minus source page index, so "iii" on page 2 and "v" on page
                // 4 both vote for offset 1.
                offsetCount.merge(v - e.getKey(), 1, Integer::sum);
            }
        }
        int bestOffset = 0, bestCount = 0;
        for (Map.Entry<Integer, Integer> e : offsetCount.entrySet()) {
            // With a strict greater-than, a tie goes to the offset seen first, which is the lowest
            // page because the map is ordered by page.
            if (e.getValue() > bestCount) {
                bestCount = e.getValue();
                bestOffset = e.getKey();
            }
        }
        // At least three pages must agree on one offset before any roman regime is set.
        if (bestCount < 3) {
            return;
        }
        Boolean upper = null;
        int endSrc = -1;
        boolean multiLetter = false;
        for (Map.Entry<Integer, String> e : tokBySrc.entrySet()) {
            String t = e.getValue();
            int v = LayoutReconstructor.romanValue(t);
            if (v <= 0 || v > 500 || v - e.getKey() != bestOffset) {
                continue;
            }
            boolean u = t.equals(t.toUpperCase());
            if (upper == null) {
                upper = u;
            } else if (u != upper) {
                // Upper and lower case tokens that agree on the winning offset leave the regime
                // undecided, so nothing is recorded.
                return;                              // mixed case on one run: trust nothing
            }
            endSrc = Math.max(endSrc, e.getKey());
            multiLetter |= t.length() >= 2;
        }
        // Only a run containing a multi-letter folio licenses the regime.
        if (upper == null || !multiLetter) {
            return;
        }
        hf.romanOffsetKnown = true;
        hf.romanOffset = bestOffset;
        hf.romanFmt = upper ? "upperRoman" : "lowerRoman";
        hf.romanEndPageIdx = endSrc;
        if (System.getenv("ROMDBG") != null) {
            System.err.printf("ROMDBG regime offset=%d fmt=%s end=%d votes=%d toks=%s%n",
                    bestOffset, hf.romanFmt, endSrc, bestCount, tokBySrc);
        }
    }
}
