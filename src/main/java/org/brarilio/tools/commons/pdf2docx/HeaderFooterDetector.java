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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.IdentityHashMap;
import java.util.Arrays;
import java.util.Objects;
import java.util.Collections;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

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
        double edge = declaredBandEdge(ex, top ? 1 : 2, DECLARED_BAND_CAP_REPEATING);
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
        double edge = declaredBandEdge(ex, top ? 1 : 2, DECLARED_BAND_CAP);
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
        return detect(extracts, false, 0);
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

    private static final boolean LAST_HEAD_ISOLATED =
            System.getenv("LASTHEADALONE") == null;
    private static final java.util.regex.Pattern PAGE_TWO_OF_TWO =
            java.util.regex.Pattern.compile(
                    "(?iu)(page|p[aá]gina|p[aá]g\\.?|seite|blatt|hoja|folha)"
                            + "\\s*2\\s*(of|de|von|/)\\s*2");

    /** {@code from} is the PDF page index of {@code extracts.get(0)}: the pages the result names
     *  and its page-number offsets count from the PDF's first page, as {@code Page.sourceIndex} does. */
    static HeaderFooter detect(List<PageTextExtractor.PageExtract> extracts, boolean routeImages, int from) {
        Set<String> acceptedHf = new HashSet<>();
        Set<String> acceptedDegraded = new HashSet<>();
        List<PageTextExtractor.PageExtract> pages = new ArrayList<>();
        List<Integer> srcIdx = new ArrayList<>();
        for (int ei = 0; ei < extracts.size(); ei++) {
            PageTextExtractor.PageExtract e = extracts.get(ei);
            if (e != null && !e.runs.isEmpty()) {
                pages.add(e);
                srcIdx.add(from + ei);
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
                    HeaderFooter.Line line = g.buildLine(docPageW, srcIdx);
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
            detectHeaderFooterImages(extracts, hf, from);
            detectHeaderFooterBandShapes(extracts, hf, from);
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
            restoreFrontMatterBandImages(extracts, hf, from);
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

    /*
     * Is this group, whose lines wander by more than their font size, an echo of text that also sits
     * in the body on at least as many pages as the group spans?
     */
    private static boolean bodyEchoedWanderingBand(Group g, List<PageTextExtractor.PageExtract> pages,
            Map<PageTextExtractor.PageExtract, List<BandLine>> echoLines) {
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE, size = 0;
        for (BandLine bl : g.lines) {
            minY = Math.min(minY, bl.y);
            maxY = Math.max(maxY, bl.y);
            size = Math.max(size, bl.size);
        }
        // only groups that wander further than one line height
        if (size <= 0 || maxY - minY <= size) return false;
        // The first line's text stands for the whole group; a key that normalizes to empty cannot
        // be matched and is never treated as an echo.
        String norm = normKey(g.lines.get(0).text);
        if (norm.isEmpty()) return false;
        if (BAND_LINE_ECHO) {
            int bodyPages = bodyEcho(g, norm, pages, echoLines)[0];
            // Requiring bodyPages to be positive keeps a group with an empty page list from
            // passing the check.
            return bodyPages > 0 && bodyPages >= g.pages.size();
        }
        int bodyPages = 0;
        for (PageTextExtractor.PageExtract ex : pages) {
            double bandTop = ex.heightPt - botBandGrown(ex);
            for (PosRun r : ex.runs) {
                // Runs at or below the top of the grown bottom band belong to the footer area and
                // are left out of the count.
                if (r.invisible || r.text == null || r.y >= bandTop) continue;
                // Each page is counted at most once, however many runs match.
                if (normKey(r.text).equals(norm)) { bodyPages++; break; }
            }
        }
        return bodyPages > 0 && bodyPages >= g.pages.size();
    }

    private static int[] bodyEcho(Group g, String norm, List<PageTextExtractor.PageExtract> pages,
            Map<PageTextExtractor.PageExtract, List<BandLine>> echoLines) {
        // counts pages and lines outside the declared band (page clustered as a whole) that carry the key
        int bodyPages = 0, bodyLines = 0;
        for (PageTextExtractor.PageExtract ex : pages) {
            // The band depth depends on which edge the group belongs to; lines at or inside that
            // depth are skipped, so only body lines are counted.
            double band = declaredBandFor(ex, g.top, g.top ? topBand(ex) : botBandGrown(ex));
            List<BandLine> lines = echoLines.computeIfAbsent(ex,
                    p -> clusterBand(p, p.heightPt + 1.0, true, false));
            int hits = 0;
            for (BandLine bl : lines) {
                if (g.top ? bl.y <= band : bl.y >= ex.heightPt - band) continue;
                boolean match = normKey(bl.text).equals(norm);
                // A line matches when its joined text or any one of its runs has the key, which
                // catches the text inside a longer clustered line.
                for (int i = 0; !match && i < bl.runs.size(); i++)
                    match = normKey(bl.runs.get(i).text).equals(norm);
                if (match) hits++;
            }
            if (hits > 0) { bodyPages++; bodyLines += hits; }
        }
        return new int[]{bodyPages, bodyLines};
    }

    /*
     * Does this band line repeat verbatim in the body text? A line containing letters that echoes in the
     * body on every page of the group, and at least twice per group page in total, is treated as body text.
     * Lines without letters are never vetoed here.
     */
    private static boolean bodyRepeatedBandLine(Group g, List<PageTextExtractor.PageExtract> pages,
            Map<PageTextExtractor.PageExtract, List<BandLine>> echoLines) {
        String norm = normKey(g.lines.get(0).text);
        boolean letter = false;
        for (int i = 0; !letter && i < norm.length(); i++) letter = Character.isLetter(norm.charAt(i));
        if (!letter) return false;
        int[] echo = bodyEcho(g, norm, pages, echoLines);
        // Example: a group on 5 pages needs echoes on at least 5 pages and at least 10 echoing
        // lines in total.
        boolean repeated = echo[0] >= g.pages.size() && echo[1] >= 2 * g.pages.size();
        if (System.getenv("HFDBG") != null && echo[0] > 0) System.err.println("HFDBG bodyEcho "
                + (g.top ? "H" : "F") + " pages=" + g.pages.size() + " echoPages=" + echo[0]
                + " echoLines=" + echo[1] + " repeated=" + repeated + " key=" + norm);
        return repeated;
    }

    /*
     * Debug output: for each static footer line, where it sits in the bottom band and how often the same
     * text recurs in the body above that band.
     */
    private static void footerSuspectProbe(List<PageTextExtractor.PageExtract> pages, HeaderFooter hf) {
        for (HeaderFooter.Line l : hf.footer) {
            // flatten the line: one field segment makes the line dynamic
            StringBuilder sb = new StringBuilder();
            boolean dynamic = false;
            for (List<HeaderFooter.Seg> segs : Arrays.asList(l.left, l.center, l.right)) {
                for (HeaderFooter.Seg s : segs) {
                    if (s == null) continue;
                    if (s.pageField || s.numPagesField || s.styleRef) { dynamic = true; continue; }
                    if (s.text != null) sb.append(s.text);
                }
            }
            String norm = normKey(sb.toString());
            // Lines containing page or style fields change from page to page, so they cannot be
            // matched verbatim and are skipped.
            if (dynamic || norm.isEmpty()) continue;
            double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            int bandPages = 0, bodyPages = 0, bodyHits = 0;
            for (PageTextExtractor.PageExtract ex : pages) {
                double bandTop = ex.heightPt - botBandGrown(ex);
                boolean inBand = false;
                for (BandLine bl : clusterBand(ex, botBandGrown(ex), false))
                    if (normKey(bl.text).equals(norm)) {
                        inBand = true;
                        minY = Math.min(minY, bl.y);
                        maxY = Math.max(maxY, bl.y);
                    }
                if (inBand) bandPages++;
                int hits = 0;
                for (PosRun r : ex.runs) {
                    if (r.invisible || r.text == null || r.y >= bandTop) continue;
                    if (normKey(r.text).equals(norm)) hits++;
                }
                if (hits > 0) {
                    bodyPages++;
                    bodyHits += hits;
                }
            }
            // A missing position is printed as -1; the seventh column is the font size times 1.35,
            // but never less than 12.
            System.err.printf(Locale.ROOT, "FTRSUSPDBG\t%d\t%d\t%.2f\t%.2f\t%.2f\t%.2f\t%.2f\t%d\t%d\t%s%n",
                    bandPages, pages.size(), minY == Double.MAX_VALUE ? -1 : minY,
                    maxY == -Double.MAX_VALUE ? -1 : maxY, minY == Double.MAX_VALUE ? -1 : maxY - minY,
                    l.fontSizePt, Math.max(12, l.fontSizePt * 1.35),
                    bodyPages, bodyHits, norm.length() > 60 ? norm.substring(0, 60) : norm);
        }
    }

    /*
     * A candidate is alone at the page head when it is the only band line, or when it is found in the band
     * and every other band line (copies of it at the same height aside) lies at least three font sizes
     * further down.
     */
    private static boolean aloneAtSheetHead(List<BandLine> band, BandLine cand) {
        // A single band line counts as alone without checking that it is the candidate.
        if (band.size() == 1) return true;
        if (!LAST_HEAD_ISOLATED || band.isEmpty()) return false;
        // Sizes below 1 are raised to 1, so the gap is never smaller than 3 points.
        double gap = 3 * Math.max(cand.size, 1);
        boolean found = false;
        for (BandLine bl : band) {
            // Lines within one point of the candidate's height and with the same key are treated
            // as the candidate itself, not as neighbours.
            if (Math.abs(bl.y - cand.y) <= 1 && Objects.equals(normKey(bl.text), normKey(cand.text))) {
                found = true;  // the candidate itself or a copy of it
                continue;
            }
            // Any other line above the candidate, or less than the gap below it, makes the
            // candidate not alone.
            if (bl.y < cand.y + gap) return false;
        }
        // When the candidate does not appear in the band at all, it is never called alone, even if
        // every other line is far below.
        return found;
    }

    /*
     * Majority test over the image instances: the group stays in the body when more than half of its
     * instances sit in an otherwise empty cell of a body table.
     */
    private static boolean sitsInBodyTableCell(ImgGroup g) {
        int hits = 0;
        for (int k = 0; k < g.instances.size(); k++) {
            PosImage im = g.instances.get(k);
            // Instances and pages are parallel lists, so index k must address the same occurrence
            // in both.
            PageTextExtractor.PageExtract ex = g.pages.get(k);
            if (logoCellOfBodyTable(ex, im)) hits++;
        }
        // Strict majority: with 4 instances, 2 hits is not enough and 3 are needed.
        boolean stays = hits * 2 > g.instances.size();
        if (System.getenv("HFDBG") != null && hits > 0) System.err.printf(Locale.ROOT,
                "HFDBG logoInBodyTable hits=%d/%d stays=%b x=%.1f y=%.1f %.1fx%.1f%n", hits,
                g.instances.size(), stays, g.rep.x, g.rep.y, g.rep.width, g.rep.height);
        return stays;
    }

    // Escape hatch: setting LOGOINHDR turns off keeping logos in body table cells
    private static final boolean LOGO_STAYS_IN_BODY_TABLE =
            System.getenv("LOGOINHDR") == null;

    private static final int MAX_BAND_VECTORS = 400;

    private static boolean logoCellOfBodyTable(PageTextExtractor.PageExtract ex, PosImage im) {
        double ix0 = im.x, iy0 = im.y, ix1 = im.x + im.width, iy1 = im.y + im.height;
        // the image needs thin horizontal rules crossing its center both above and below it
        double cx = (ix0 + ix1) / 2;
        boolean above = false, below = false;
        for (double[] r : ex.rules) {
            // Only rules at most 2.5 points tall count as horizontal, and only those whose x range
            // covers the image's center column.
            if (r[3] - r[1] > 2.5 || r[0] > cx || r[2] < cx) continue;
            // A one point slack lets a rule that touches the image's top or bottom edge still
            // count as above or below it.
            above |= r[1] <= iy0 + 1.0;
            below |= r[1] >= iy1 - 1.0;
        }
        if (!above || !below) return false;
        for (Table t : TableDetector.detectAll(ex)) {
            if (t.cols() < 2 || t.colEdges == null || t.rowEdges == null) continue;
            double tx0 = t.colEdges[0], tx1 = t.colEdges[t.cols()];
            double ty0 = t.rowEdges[0], ty1 = t.rowEdges[t.rows()];
            double ox = Math.min(ix1, tx1) - Math.max(ix0, tx0);
            double oy = Math.min(iy1, ty1) - Math.max(iy0, ty0);
            // The image must lie at least 90% inside the table's outer box; a 100x40 image needs
            // 3600 square points of overlap.
            if (ox <= 0 || oy <= 0 || ox * oy < 0.9 * im.width * im.height) continue;
            // the cell containing the image's center
            double cy = (iy0 + iy1) / 2;
            int ci = -1, cj = -1;
            for (int i = 0; i < t.rows(); i++) if (cy >= t.rowEdges[i] && cy <= t.rowEdges[i + 1]) ci = i;
            for (int j = 0; j < t.cols(); j++) if (cx >= t.colEdges[j] && cx <= t.colEdges[j + 1]) cj = j;
            if (ci < 0 || cj < 0) continue;
            // origin column and span of the cell's gridSpan block
            int c0 = cj;
            while (c0 > 0 && t.colSpan != null && t.colSpan[ci][c0] == 0) c0--;
            // A span of 0 at the origin is read as 1, and the right edge is clamped to the last
            // column edge so colEdges is never indexed past its end.
            int span = t.colSpan != null ? Math.max(1, t.colSpan[ci][c0]) : 1;
            double cellX0 = t.colEdges[c0], cellX1 = t.colEdges[Math.min(t.cols(), c0 + span)];
            if (ix0 < cellX0 - 3 || ix1 > cellX1 + 3) continue;  // image sticks out of the cell
            // the image's own cell block must hold no text while other cells do
            boolean ownText = false, bodyText = false;
            for (int i = 0; i < t.rows(); i++) for (int j = 0; j < t.cols(); j++) {
                boolean text = false;
                for (PosRun r : t.cells.get(i).get(j))
                    text |= r != null && !r.isHeaderFooter && r.text != null && !r.text.isBlank();
                if (!text) continue;
                // Text in another row still belongs to the image's own cell when that row is part
                // of the same vertical merge in the origin column.
                boolean sameBlock = j >= c0 && j < c0 + span
                        && (i == ci || HeaderFooterDetector.sameVerticalMerge(t, i, ci, c0));
                if (sameBlock) ownText = true; else bodyText = true;
            }
            // A table cell that holds only the image, in a table that carries other text, marks
            // the image as body content; the first such table decides.
            if (!ownText && bodyText) return true;
        }
        return false;
    }

    /**
     * Rows lo..hi form one vertical merge only if row lo holds a nonzero vMerge mark and every row
     * below it down to hi holds 2; a zero or any other value in between breaks the block.
     */
    private static boolean sameVerticalMerge(Table t, int a, int b, int j) {
        // one vMerge block joining the rows between a and b in column j
        if (t.vMerge == null) return false;
        int lo = Math.min(a, b), hi = Math.max(a, b);
        if (t.vMerge[lo][j] == 0) return false;
        for (int i = lo + 1; i <= hi; i++) if (t.vMerge[i][j] != 2) return false;
        return true;
    }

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
    private static void detectHeaderFooterImages(List<PageTextExtractor.PageExtract> extracts, HeaderFooter hf,
                                                 int from) {
        List<PageTextExtractor.PageExtract> pages = new ArrayList<>();
        List<Integer> imgSrcIdx = new ArrayList<>();
        for (int ei = 0; ei < extracts.size(); ei++) {
            PageTextExtractor.PageExtract e = extracts.get(ei);
            if (e != null) {
                pages.add(e);
                imgSrcIdx.add(from + ei);
            }
        }
        // Null extracts are dropped, so indices into pages differ from extract indices; imgSrcIdx
        // maps each compacted index back to its PDF page index, and page sets and headerPages must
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
                                                     HeaderFooter hf, int from) {
        if (hf.header.isEmpty() && hf.footer.isEmpty()
                && hf.headerEven.isEmpty() && hf.footerEven.isEmpty()) {
            return;
        }
        int k = 0;
        // k ends at the first extract index whose page appears in the header, footer or folio page
        // sets. Those sets hold PDF page indices (from + extract index), not compacted ones.
        while (k < extracts.size() && !hf.headerPages.contains(from + k)
                && !hf.footerPages.contains(from + k) && !hf.folioPages.contains(from + k)) {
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
            hf.headerImagePages.remove(from + ei);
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
    private static void detectHeaderFooterBandShapes(List<PageTextExtractor.PageExtract> extracts, HeaderFooter hf,
                                                     int from) {
        if (hf.isEmpty() && hf.headerEven.isEmpty() && hf.footerEven.isEmpty()) {
            return;
        }
        int pageCount = 0;
        int[] parityPages = new int[2];
        for (int i = 0; i < extracts.size(); i++) {
            if (extracts.get(i) != null) {
                pageCount++;
                // The parity count uses the PDF page index, so the PDF's page 0 counts as parity 0.
                // oddPure below refers to par[0], which holds the pages with even indices.
                parityPages[(from + i) % 2]++;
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
                par[(from + hp[0]) % 2]++;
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
                hf.bandShapeForeignPages.add(from + i);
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
            if (carried.isEmpty() || carried.size() > MAX_BAND_VECTORS) continue;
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
    /**
     * Coarse print of a raster for comparing images across pages: a 64×64
     * coverage-weighted area-mean colour grid plus 4×4 block means of that grid.
     */
    static final class ImgPrint {
        /** Side of the area-mean grid. */
        static final int GRID = 64;
        /** Pixel count that oversized images are subsampled toward when decoding. */
        static final double DECODE_PIXELS = 1_000_000;
        final double aspect;
        int pxW, pxH;
        final byte[] grid = new byte[GRID * GRID * 3];
        final int[] coarse = new int[16 * 3];

        private ImgPrint(double aspect) { this.aspect = aspect; }

        /** Decodes the image bytes, subsampled toward {@link #DECODE_PIXELS}; null if they cannot be decoded. */
        static ImgPrint of(PosImage im) {
            byte[] b = im.bytes();
            if (b == null) return null;
            try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(b))) {
                if (in == null) return null;
                Iterator<ImageReader> it = ImageIO.getImageReaders(in);
                if (!it.hasNext()) return null;
                ImageReader r = it.next();
                try {
                    // Seek-forward-only and metadata-ignoring input is enough because only the
                    // first image's size and pixels are read.
                    r.setInput(in, true, true);
                    int w = r.getWidth(0), h = r.getHeight(0);
                    if (w <= 0 || h <= 0) return null;
                    ImageReadParam prm = r.getDefaultReadParam();
                    // Subsampling factor that brings the pixel count to about DECODE_PIXELS; e.g.
                    // 4000×3000 gives ceil(sqrt(12)) = 4, decoding 1000×750.
                    int s = (int) Math.ceil(Math.sqrt((double) w * h / DECODE_PIXELS));
                    if (s > 1) prm.setSourceSubsampling(s, s, 0, 0);
                    // Aspect comes from the full-size dimensions so subsampling cannot shift it
                    // through rounding.
                    return of(r.read(0, prm), (double) w / h);
                } finally { r.dispose(); }
            } catch (Exception e) { return null; }
        }

        /** @param aspect width/height of the displayed image.
         *  @return the print, or null for a null image. */
        static ImgPrint of(BufferedImage bi, double aspect) {
            if (bi == null) return null;
            final int w = bi.getWidth(), h = bi.getHeight();
            final int[] px = bi.getRGB(0, 0, w, h, null, 0, w);
            final int G = GRID, B = 4, per = (G / B) * (G / B);
            final int[] x0 = new int[w], y0 = new int[h];
            final double[] xw = new double[w], yw = new double[h];
            cellSplit(w, x0, xw);
            cellSplit(h, y0, yw);
            final double[] acc = new double[G * G * 3], wsum = new double[G * G];
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                final int v = px[y * w + x], a = v >>> 24;
                // alpha-flatten against white
                final double r = (((v >> 16) & 0xff) * a + 255.0 * (255 - a)) / 255;
                final double g = (((v >> 8) & 0xff) * a + 255.0 * (255 - a)) / 255;
                final double b = ((v & 0xff) * a + 255.0 * (255 - a)) / 255;
                for (int dy = 0; dy < 2; dy++) {
                    final int cy = y0[y] + dy;
                    final double wy = dy == 0 ? yw[y] : 1 - yw[y];
                    if (cy >= G || wy <= 0) continue;
                    for (int dx = 0; dx < 2; dx++) {
                        final int cx = x0[x] + dx;
                        final double wgt = wy * (dx == 0 ? xw[x] : 1 - xw[x]);
                        if (cx >= G || wgt <= 0) continue;
                        final int c = cy * G + cx;
                        acc[c * 3] += r * wgt;
                        acc[c * 3 + 1] += g * wgt;
                        acc[c * 3 + 2] += b * wgt;
                        wsum[c] += wgt;
                    }
                }
            }
            final ImgPrint p = new ImgPrint(aspect);
            p.pxW = w; p.pxH = h;
            final long[] csum = new long[p.coarse.length];
            for (int c = 0; c < G * G; c++) {
                // Maps grid cell c to its 4×4 block: block row is (row×4/64), block column is
                // (column×4/64), so cell (row 20, column 50) lands in block 1×4+3 = 7, channel
                // offset 21.
                final int cc = ((c / G * B / G) * B + (c % G * B / G)) * 3;
                // A cell that received no weight falls back to its nearest source pixel.
                final int argb = wsum[c] > 0 ? 0 : px[(int) ((c / G + .5) * h / G) * w
                        + (int) ((c % G + .5) * w / G)];
                for (int ch = 0; ch < 3; ch++) {
                    final int v;
                    if (wsum[c] > 0) v = (int) Math.round(acc[c * 3 + ch] / wsum[c]);
                    else { final int a = argb >>> 24; v = (((argb >> (16 - 8 * ch)) & 0xff) * a
                            + 255 * (255 - a)) / 255; }
                    p.grid[c * 3 + ch] = (byte) v;
                    csum[cc + ch] += v;
                }
            }
            // Each 4×4 block covers 16×16 = 256 grid cells, so per is 256 and coarse holds channel
            // means in 0..255.
            for (int i = 0; i < csum.length; i++) p.coarse[i] = (int) (csum[i] / per);
            return p;
        }

        /** For each of n source pixels over the grid cells: the low output cell and
         * the share of the pixel's weight that falls into it. */
        private static void cellSplit(int n, int[] cell, double[] share) {
            final double D = GRID;
            for (int i = 0; i < n; i++) {
                final double s = i * D / n, e = (i + 1) * D / n;
                // A pixel spanning at least one whole cell (image narrower than 64) gives its full
                // weight to the cell at its midpoint, clamped to 63; share 1 makes the second-cell
                // weight zero, so it is skipped.
                if (e - s >= 1) { cell[i] = Math.min(63, (int) ((s + e) / 2)); share[i] = 1; }
                else {
                    // A pixel narrower than a cell splits between cell floor(s) and the next one;
                    // e.g. n=100, pixel 3 spans 1.92..2.56, all inside cell 1 and 2? No: floor is
                    // 1, so share = (2−1.92)/0.64 = 0.125 and 0.875 goes to cell 2.
                    final int c = (int) Math.floor(s);
                    cell[i] = c;
                    // When the pixel ends within its low cell the share is 1 and nothing spills
                    // into the next cell.
                    share[i] = Math.min(e, c + 1) - s >= e - s ? 1
                            : (Math.min(e, c + 1) - s) / (e - s);
                }
            }
        }

        /** Block step (1, 2, 4 or 8) that doubles while the smaller pixel size is below 192 / step. */
        private static int step(int a, int b) {
            final int n = Math.min(a, b);
            int st = 1;
            while (st < 8 && n < 64 * 3 / st) st <<= 1;
            return st;
        }

        /** @return {mean channel difference ×100, largest block difference, blocks differing by more than 48} */
        int[] diff(ImgPrint o) {
            // Both images are judged at the step of the smaller one, so a thumbnail and a
            // full-size copy of one picture compare at the thumbnail's resolution.
            int sx = step(pxW, o.pxW), sy = step(pxH, o.pxH);
            long sum = 0; int max = 0, over = 0, cells = 0;
            for (int gy = 0; gy < GRID; gy += sy) for (int gx = 0; gx < GRID; gx += sx) {
                int worst = 0;
                for (int ch = 0; ch < 3; ch++) {
                    int a = 0, b = 0;
                    for (int y = gy; y < gy + sy; y++) for (int x = gx; x < gx + sx; x++) {
                        final int c = (y * GRID + x) * 3 + ch;
                        a += grid[c] & 0xff;
                        b += o.grid[c] & 0xff;
                    }
                    // Sums are divided by the block's cell count so d is a per-cell channel
                    // difference in 0..255 whatever the step.
                    final int d = Math.abs(a - b) / (sx * sy);
                    sum += d;
                    worst = Math.max(worst, d);
                }
                max = Math.max(max, worst);
                if (worst > 48) over++;
                cells++;
            }
            // The first value is the mean per-channel difference scaled by 100, so 1000 means an
            // average difference of 10 levels.
            return new int[] {(int) (sum * 100 / (3L * cells)), max, over};
        }

        /** Same picture: close display aspect, close coarse blocks and a close fine grid. */
        boolean samePicture(ImgPrint o) {
            // Display aspects must agree within 5 %, e.g. 2.0 against 2.08 passes but 2.0 against
            // 2.12 does not.
            if (Math.abs(aspect / o.aspect - 1) > .05) return false;
            long d = 0; for (int i = 0; i < coarse.length; i++) d += Math.abs(coarse[i] - o.coarse[i]);
            // Cheap coarse check first: on average each of the 48 block channels may differ by at
            // most 12 levels before the full grid is compared.
            if (d > 12L * coarse.length) return false;
            final int[] df = diff(o);
            // Accepts a mean difference up to 10 levels and at most two blocks with a channel
            // differing by more than 48.
            return df[0] <= 1000 && df[2] <= 2;
        }
    }

    /** Images at about the same place in the header or footer band across pages. */
    private static final class ImgGroup {
        final boolean top;
        PosImage rep;        // first occurrence
        int repPageIndex = -1; // page holding rep
        final List<PosImage> instances = new ArrayList<>();
        final List<PageTextExtractor.PageExtract> pages = new ArrayList<>();
        final List<Integer> pageIdx = new ArrayList<>();
        final Set<Integer> pageSet = new HashSet<>();
        ImgGroup(boolean top) { this.top = top; }
        boolean matches(PosImage im) { // drawn-rect closeness
            final double tol = 6.0; // pt
            // Positions and sizes in points must each agree within 6 pt; only the first occurrence
            // is compared, so the group never drifts.
            return Math.abs(im.x - rep.x) <= tol && Math.abs(im.y - rep.y) <= tol
                    && Math.abs(im.width - rep.width) <= tol
                    && Math.abs(im.height - rep.height) <= tol;
        }
        void add(int pageIndex, PageTextExtractor.PageExtract ex, PosImage im) {
            // The first image added becomes the representative and fixes its page for occlusion
            // checks.
            if (rep == null) { rep = im; repPageIndex = pageIndex; }
            instances.add(im); pages.add(ex); pageIdx.add(pageIndex); pageSet.add(pageIndex);
        }
    }

    /** True when cover's image is painted later on the same page as covered's and
     * opaquely hides at least 97 % of it. */
    private static boolean occludesHeaderFooterImage(ImgGroup cover, ImgGroup covered) {
        if (cover == covered || cover.top != covered.top || cover.rep == null || covered.rep == null) return false;
        // Only representatives on the same page are compared, and the cover must be painted later
        // (higher seq) to lie in front.
        if (cover.repPageIndex < 0 || cover.repPageIndex != covered.repPageIndex
                || cover.rep.seq <= covered.rep.seq) return false;
        PosImage front = cover.rep, back = covered.rep;
        double ix0 = Math.max(back.x, front.x), iy0 = Math.max(back.y, front.y);
        double ix1 = Math.min(back.x + back.width, front.x + front.width),
                iy1 = Math.min(back.y + back.height, front.y + front.height);
        double iw = ix1 - ix0, ih = iy1 - iy0;
        if (iw <= 0 || ih <= 0) return false;
        double backArea = back.width * back.height;
        // At least 97 % of the hidden image's area must lie under the cover; a smaller overlap
        // leaves it partly visible.
        if (backArea <= 0 || iw * ih < backArea * HF_IMAGE_OCCLUDE_FRACTION) return false; // back remains visibly partial
        return coverRegionIsOpaque(front, ix0, iy0, ix1, iy1);
    }

    private static boolean coverRegionIsOpaque(PosImage cover, double ix0, double iy0, double ix1, double iy1) {
        byte[] bytes = cover.bytes();
        if (bytes == null) return false;
        BufferedImage img;
        try { img = ImageIO.read(new ByteArrayInputStream(bytes)); } catch (Exception e) { return false; }
        if (img == null || cover.width <= 0 || cover.height <= 0) return false;
        // An image without an alpha channel is fully opaque wherever it is drawn.
        if (!img.getColorModel().hasAlpha()) return true;
        int pw = img.getWidth(), ph = img.getHeight();
        // Converts page points to the cover's pixels, assuming the raster is stretched over its
        // drawn rectangle.
        double sx = pw / cover.width, sy = ph / cover.height;
        int px0 = Math.max(0, (int) Math.floor((ix0 - cover.x) * sx)),
                py0 = Math.max(0, (int) Math.floor((iy0 - cover.y) * sy)),
                px1 = Math.min(pw, (int) Math.ceil((ix1 - cover.x) * sx)),
                py1 = Math.min(ph, (int) Math.ceil((iy1 - cover.y) * sy));
        if (px1 <= px0 || py1 <= py0) return false;
        final int MX = 40, MY = 40;
        // Samples at most about 40×40 points of the overlap so large images stay cheap to test.
        int stepX = Math.max(1, (px1 - px0) / MX), stepY = Math.max(1, (py1 - py0) / MY);
        long total = 0, opaque = 0;
        for (int y = py0; y < py1; y += stepY) for (int x = px0; x < px1; x += stepX) {
            int a = img.getRGB(x, y) >>> 24;
            total++;
            // Alpha 250 or more counts as opaque, allowing slight edge softening.
            if (a >= 250) opaque++;
        }
        return total > 0 && opaque >= total * .97;
    }

    /** Records the median shape of a wide band rule found near ref on at least three pages. */
    private static boolean claimBandRuleShape(List<PageTextExtractor.PageExtract> pages, HeaderFooter hf, double ref,
            boolean top) {
        final List<Double> x0s = new ArrayList<>(), x1s = new ArrayList<>();
        final List<Double> ys = new ArrayList<>(), hs = new ArrayList<>();
        final List<Integer> rgbs = new ArrayList<>();
        for (PageTextExtractor.PageExtract ex : pages) {
            double y = bandRuleY(ex, declaredBandFor(ex, top, top ? topBand(ex) : botBandBase(ex)), top);
            // Keeps pages whose band rule lies within 3 pt of ref, measured from the top or bottom
            // edge, and skips rules that begin a grid of rules, which are table borders rather
            // than band rules.
            if (Double.isNaN(y) || Math.abs((top ? y : ex.heightPt - y) - ref) > 3
                    || partOfRuleGrid(ex, y, top)) continue;
            for (double[] r : ex.rules) {
                // Takes the first wide rule (at least a third of the page width) whose vertical
                // extent reaches within 3 pt of the found y.
                if (y >= r[1] - 3 && y <= r[3] + 3 && r[2] - r[0] >= 0.33 * ex.widthPt) {
                    x0s.add(r[0]);
                    x1s.add(r[2]);
                    ys.add(r[1]);
                    hs.add(Math.max(0.5, r[3] - r[1]));
                    // A fifth element holds the rule colour; -1 marks rules without one and is
                    // stored as 0 in the shape.
                    rgbs.add(r.length > 4 ? (int) r[4] : -1);
                    break;
                }
            }
        }
        // Fewer than three matching pages is not treated as a repeating band rule.
        if (x0s.size() < 3) return false;
        double x0 = median(x0s), x1 = median(x1s), y0 = median(ys), h = median(hs);
        Collections.sort(rgbs);
        // Colour median, so a single odd colour on one page cannot win.
        int rgb = rgbs.get(rgbs.size() / 2);
        double[] shape = {x0, y0, x1 - x0, h, rgb < 0 ? 0.0 : rgb};
        addBandShape(top ? hf.headerShapes : hf.footerShapes, shape);
        // Separate even-page shapes exist only when even-page headers or footers were found, and
        // then receive the same shape.
        if (!hf.headerEven.isEmpty() || !hf.footerEven.isEmpty())
            addBandShape(top ? hf.headerShapesEven : hf.footerShapesEven, shape);
        return true;
    }

    /** Most frequent band rule colour at y (measured from the bottom when fromBottom); -1 if none. */
    private static int modalBandRuleRgb(List<PageTextExtractor.PageExtract> pages, double y, boolean fromBottom) {
        final Map<Integer, Integer> votes = new HashMap<>();
        for (PageTextExtractor.PageExtract ex : pages) {
            int rgb = bandRuleRgb(ex, fromBottom ? ex.heightPt - y : y);
            if (rgb >= 0) votes.merge(rgb, 1, Integer::sum);
        }
        int best = -1, bestN = 0;
        for (Map.Entry<Integer, Integer> e : votes.entrySet()) {
            // Strict comparison keeps the first colour reaching the highest count; with ties the
            // winner follows HashMap iteration order.
            if (e.getValue() > bestN) { bestN = e.getValue(); best = e.getKey(); }
        }
        return best;
    }

    private static int modalBandRuleRgb(List<PageTextExtractor.PageExtract> pages, double y) {
        return modalBandRuleRgb(pages, y, false);
    }

    /** Colour of the first thin, wide painted path centred within 3 pt of atY; -1 if none. */
    private static int bandRuleRgb(PageTextExtractor.PageExtract ex, double atY) {
        for (VectorPath vp : ex.vectorPaths) {
            if (vp.strokeRgb < 0 && vp.fillRgb < 0) continue;
            double[] bb = bboxOf(vp.d);
            if (bb == null) continue;
            double w = bb[2] - bb[0], h = bb[3] - bb[1];
            // Same thin-and-wide test as bandRuleY (at least 40 % of page width, no taller than 3
            // pt), written as negations.
            if (!(w < 0.4 * ex.widthPt) && !(h > 3) && Math.abs((bb[1] + bb[3]) / 2 - atY) <= 3)
                return vp.strokeRgb >= 0 ? vp.strokeRgb : vp.fillRgb;
        }
        return -1;
    }

    /** True when at least three wide rules lie within 220 pt beyond y (below it when below, above it otherwise). */
    private static boolean partOfRuleGrid(PageTextExtractor.PageExtract ex, double y, boolean below) {
        int n = 0;
        for (double[] r : ex.rules) {
            double ry = (r[1] + r[3]) / 2;
            boolean inRange = below ? ry > y + 1 && ry <= y + 220 : ry < y - 1 && ry >= y - 220;
            // Rules shorter than 40 % of page width do not count toward the three.
            if (inRange && !(r[2] - r[0] < 0.4 * ex.widthPt) && ++n >= 3) return true;
        }
        return false;
    }

    /** Centre y of the outermost thin, wide painted path inside the band; NaN if none. */
    private static double bandRuleY(PageTextExtractor.PageExtract ex, double band, boolean top) {
        double best = Double.NaN;
        for (VectorPath vp : ex.vectorPaths) {
            if (vp.strokeRgb < 0 && vp.fillRgb < 0) continue;
            double[] bb = bboxOf(vp.d);
            if (bb == null) continue;
            double w = bb[2] - bb[0], h = bb[3] - bb[1];
            if (w < 0.4 * ex.widthPt || h > 3) continue;
            double y = (bb[1] + bb[3]) / 2;
            // Keeps the path closest to the page edge: smallest y in the top band, largest y in
            // the bottom band, which lies within band of the bottom edge.
            if ((top && y <= band || !top && y >= ex.heightPt - band)
                    && (Double.isNaN(best) || (top ? y < best : y > best))) best = y;
        }
        return best;
    }

    /** Bounding box of a path's numbers read as alternating x/y values; null with fewer than four numbers. */
    private static double[] bboxOf(String d) {
        if (d == null || d.isEmpty()) return null;
        Matcher m = NUM.matcher(d);
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        boolean x = true;
        int n = 0;
        while (m.find()) {
            double v = Double.parseDouble(m.group());
            if (x) { minX = Math.min(minX, v); maxX = Math.max(maxX, v); }
            else { minY = Math.min(minY, v); maxY = Math.max(maxY, v); }
            x = !x;
            n++;
        }
        // Numbers alternate x, y regardless of path operators, so an odd count leaves the last x
        // unpaired in y.
        return n >= 4 ? new double[] {minX, minY, maxX, maxY} : null;
    }

    private static boolean insideDrawnBox(PageTextExtractor.PageExtract ex, BandLine bl) {
        return drawnBoxOf(ex, bl) != null;
    }

    /** Cell rectangle {left, top, right, bottom} of drawn rules boxing the line; null if it is not boxed. */
    private static double[] drawnBoxOf(PageTextExtractor.PageExtract ex, BandLine bl) {
        if (ex.rules.isEmpty() || bl.right <= bl.left) return null;
        // Line size, at least 1, scales all distance tolerances below.
        final double s = Math.max(bl.size, 1.0);
        final double xMid = (bl.left + bl.right) / 2;
        boolean above = false, below = false, interior = false;
        double[] wallL = null, wallR = null;
        for (double[] r : ex.rules) {
            boolean horizontal = r[3] - r[1] <= 2.5 && r[2] - r[0] >= 4;
            boolean vertical = r[2] - r[0] <= 2.5 && r[3] - r[1] >= 4;
            if (horizontal && r[0] <= xMid && r[2] >= xMid) {
                double dy = bl.y - r[1];
                // A rule above lies between 0.2 and 4 sizes above the line's baseline; a rule
                // below lies between 0.1 and 3 sizes beneath it.
                above |= dy > 0.2 * s && dy <= 4 * s;
                below |= dy < -0.1 * s && dy >= -3 * s;
                continue;
            }
            if (vertical && r[1] <= bl.y && r[3] >= bl.y - s) {
                // Walls are the vertical rules nearest to the line's left and right edges, within
                // half a size; any other vertical rule crossing the line counts as interior.
                boolean atLeft = r[2] <= bl.left + 0.5 * s;
                boolean atRight = r[0] >= bl.right - 0.5 * s;
                if (atLeft && (wallL == null || r[2] > wallL[2])) wallL = r;
                if (atRight && (wallR == null || r[0] < wallR[0])) wallR = r;
                interior |= !atLeft && !atRight;
            }
        }
        // A grid cell may have its bottom rule further down than the line's reach.
        if (above && !interior && wallL != null && wallR != null && gridJunction(ex, wallL, wallR, s)) {
            double cellBottom = Math.min(wallL[3], wallR[3]);
            for (double[] r : ex.rules) {
                if (r[3] - r[1] <= 2.5 && r[2] - r[0] >= 4 && r[0] <= xMid && r[2] >= xMid
                        && r[1] > bl.y && r[1] <= cellBottom + 1) {
                    below = true;
                    // Interior is set here so the box is accepted although no vertical crossed the
                    // line.
                    interior = true;
                    break;
                }
            }
        }
        if (above && below && interior && wallL != null && wallR != null)
            return new double[] {wallL[2], Math.max(wallL[1], wallR[1]), wallR[0], Math.min(wallL[3], wallR[3])};
        return null;
    }

    /** True when a horizontal rule inside the walls' span reaches well past either wall. */
    private static boolean gridJunction(PageTextExtractor.PageExtract ex, double[] wallL, double[] wallR, double s) {
        double y0 = Math.max(wallL[1], wallR[1]), y1 = Math.min(wallL[3], wallR[3]);
        // A junction needs a horizontal rule at least inset inside both wall ends that runs at
        // least reach beyond a wall, e.g. size 10 gives inset 5 and reach 20.
        double reach = Math.max(2 * s, 12.0), inset = Math.max(0.5 * s, 3.0);
        for (double[] r : ex.rules) {
            if (!(r[3] - r[1] <= 2.5 && r[2] - r[0] >= 4)) continue;
            double y = (r[1] + r[3]) / 2;
            if (y < y0 - 1 || y > y1 + 1 || y < y0 + inset || y > y1 - inset) continue;
            boolean touchesL = r[0] <= wallL[2] + 1 && r[2] >= wallL[0] - 1;
            boolean touchesR = r[0] <= wallR[2] + 1 && r[2] >= wallR[0] - 1;
            if (touchesL && r[0] < wallL[0] - reach || touchesR && r[2] > wallR[2] + reach) return true;
        }
        return false;
    }

    private static boolean[] boxedBandLines(PageTextExtractor.PageExtract ex, List<BandLine> band) {
        final boolean[] boxed = new boolean[band.size()];
        final List<double[]> boxes = new ArrayList<>();
        for (int i = 0; i < band.size(); i++) {
            final double[] box = drawnBoxOf(ex, band.get(i));
            if (box != null) { boxed[i] = true; boxes.add(box); }
        }
        // Without any drawn box no further line can be enclosed.
        if (boxes.isEmpty()) return boxed;
        // Lines enclosed by an already found box count as boxed too.
        lines:
        for (int i = 0; i < band.size(); i++) {
            final BandLine bl = band.get(i);
            if (boxed[i] || bl.right <= bl.left) continue;
            for (double[] b : boxes) {
                if (bl.y >= b[1] && bl.y <= b[3] && bl.left >= b[0] - 1 && bl.right <= b[2] + 1) {
                    boxed[i] = true;
                    // Setting the HFDBG environment variable logs each line marked boxed by
                    // enclosure to standard error.
                    if (System.getenv("HFDBG") != null)
                        System.err.println("HFDBG boxWiden y=" + Math.round(bl.y) + " x=["
                                + Math.round(bl.left) + "," + Math.round(bl.right) + "] box=["
                                + Math.round(b[0]) + "," + Math.round(b[1]) + "," + Math.round(b[2])
                                + "," + Math.round(b[3]) + "] text=" + normKey(bl.text));
                    continue lines;
                }
            }
        }
        return boxed;
    }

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

    /** Zone of the whole line when its runs form one contiguous span, else -1. */
    private static int wholeLineZone(BandLine rep, double pageW) {
        return isContiguous(rep) ? zoneOfSpan(rep.left, rep.right, pageW) : -1;
    }

    /**
     * Text of the line's runs that fall in the zone (0 left, 1 centre, 2 right), joined as
     * {@link BandLine#finish} joins them; "" when the zone holds nothing.
     */
    private static String zoneText(BandLine bl, int zone, double pageW) {
        int wholeZone = wholeLineZone(bl, pageW);
        Map<PosRun, Integer> zones = wholeZone >= 0 ? null : runZones(bl, pageW);
        StringBuilder sb = new StringBuilder();
        PosRun prev = null;
        for (PosRun r : bl.runs) {
            int z = wholeZone >= 0 ? wholeZone : zones.get(r);
            if (z != zone) continue;
            String t = flatBidiText(r);
            if (prev != null) {
                double gap = r.x - prev.right();
                if (gap > 0.2 * Math.min(prev.fontSizePt, r.fontSizePt)
                        && sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ' && !t.startsWith(" ")) {
                    sb.append(' ');
                }
            }
            sb.append(t);
            prev = r;
        }
        return sb.toString().trim();
    }

    /** For the left zone, records where its text starts: the smallest x of its inked runs. */
    private static void noteLeftZoneStart(HeaderFooter.Line line, BandLine rep, int zone, double pageW) {
        if (zone != 0) return;
        int wholeZone = wholeLineZone(rep, pageW);
        Map<PosRun, Integer> zones = wholeZone >= 0 ? null : runZones(rep, pageW);
        for (PosRun r : rep.runs) {
            if (r.text == null || r.text.isBlank()) continue;
            int z = wholeZone >= 0 ? wholeZone : zones.get(r);
            if (z != 0) continue;
            line.leftStartPt = Double.isNaN(line.leftStartPt) ? r.x : Math.min(line.leftStartPt, r.x);
        }
    }

    /** The run's text without bidi marks, embeddings, overrides and isolates ("" for none). */
    private static String flatBidiText(PosRun r) {
        if (r.text == null) return "";
        StringBuilder sb = new StringBuilder(r.text.length());
        for (int i = 0; i < r.text.length(); i++) {
            char c = r.text.charAt(i);
            if (c == '\u200E' || c == '\u200F' || (c >= '\u202A' && c <= '\u202E')
                    || (c >= '\u2066' && c <= '\u2069')) continue;
            sb.append(c);
        }
        return sb.toString();
    }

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

    /**
     * Claims running chapter titles in a group without a modal text. Per page parity, lines
     * whose text (page numbers folded) changes only from one stretch of pages to the next, with
     * at least one text repeated, become a line with a STYLEREF field: odd-page lines go to the
     * header (footer), even-page lines to its even variant. Returns the claimed pages of the
     * group; empty when nothing was claimed.
     */
    private static Set<Integer> claimChapterLineByParity(Group g, double pageW, List<Integer> srcIdx,
                                                         HeaderFooter hf) {
        Set<Integer> claimed = new HashSet<>();
        for (int parity = 0; parity < 2; parity++) {
            List<Integer> idx = new ArrayList<>();
            for (int li = 0; li < g.lines.size(); li++) {
                BandLine bl = g.lines.get(li);
                if (modelIdx(srcIdx, g.linePages.get(li)) % 2 != parity || bl.runs.isEmpty()
                        || bl.runs.get(0).isHeaderFooter) continue;
                idx.add(li);
            }
            if (idx.size() < 2) continue;
            idx.sort(Comparator.comparingInt(li -> modelIdx(srcIdx, g.linePages.get(li))));
            Set<String> done = new HashSet<>();
            String cur = null;
            boolean chapters = true;
            for (int li : idx) {
                String k = normKey(g.lines.get(li).text);
                if (k.chars().noneMatch(Character::isLetter)) {
                    chapters = false;
                    break;
                }
                if (k.equals(cur)) continue;
                // A title that comes back after another one took over is not a running title.
                if (!done.add(k)) {
                    chapters = false;
                    break;
                }
                cur = k;
            }
            if (!chapters || done.size() < 2 || done.size() == idx.size()) continue;
            Group sub = new Group(g.top);
            for (int li : idx) sub.add(g.linePages.get(li), g.lines.get(li), g.distList.get(li));
            HeaderFooter.Line line = sub.buildLine(pageW, srcIdx);
            if (line == null || allSegs(line).stream().noneMatch(s -> s.styleRef)) continue;
            for (BandLine bl : sub.lines) {
                for (PosRun r : bl.runs) r.isHeaderFooter = true;
            }
            (g.top ? (parity == 1 ? hf.headerEven : hf.header)
                    : (parity == 1 ? hf.footerEven : hf.footer)).add(line);
            if (g.top) addMapped(hf.headerTextPages, sub.pages, srcIdx);
            claimed.addAll(sub.pages);
        }
        return claimed;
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

    /**
     * Adopt the printed page-number offset of the line's first page field
     * whose offset is known, unless the header/footer already has one.
     */
    private static void adoptFolioOffset(HeaderFooter hf, HeaderFooter.Line line) {
        if (line == null) return;
        for (HeaderFooter.Seg sg : allSegs(line)) {
            // The flag is set on the first match, so later page fields never overwrite the adopted
            // offset.
            if (sg.pageField && sg.pageOffsetKnown && !hf.pageNumOffsetKnown) {
                hf.pageNumOffset = sg.pageNumOffset;
                hf.pageNumOffsetKnown = true;
            }
        }
    }

    /**
     * Does the token at position k follow the page index? The value minus the
     * page index has to be the same constant (the folio offset) on most pages.
     * Any non-numeric short token at that position rules it out.
     */
    private static boolean tracksPageIndex(List<List<Tok>> all,
                                           List<Integer> pages, int k) {
        if (all.size() < 2 || pages.size() != all.size()) return false;
        // Counting model: >= 80% of the usable pages show value - pageIndex == offset.
        Map<Integer, Integer> offsets = new LinkedHashMap<>();
        int usable = 0;
        for (int i = 0; i < all.size(); i++) {
            // Every token list must have more than k entries, or this throws.
            String v = all.get(i).get(k).s;
            // Tokens over six characters are skipped without counting as usable, so they neither
            // support nor rule out a page-number match.
            if (v.length() > 6) continue; // too long for a page number
            try {
                offsets.merge(Integer.parseInt(v) - pages.get(i), 1, Integer::sum);
                usable++;
            } catch (NumberFormatException e) {
                // Any short token that does not parse rules the position out at once, even when
                // every other page matches.
                return false;
            }
        }
        int best = 0;
        for (int c : offsets.values()) best = Math.max(best, c);
        // With values 3, 4, 5 on page indexes 1, 2, 3, the offset 2 is seen 3 times out of 3
        // usable, and 3 >= 2.4, so this is true. At least two usable pages are always needed.
        return usable >= 2 && best >= 0.8 * usable;
    }

    /** Separator between a page number and the page count ("3 of 12", "3/12"). */
    private static final Pattern PAGE_OF_SEP =
            Pattern.compile("\\s*(/|of|von|de|sur|di|van)\\s*", Pattern.CASE_INSENSITIVE);

    /**
     * Segments of one zone built from its text on each page: text shared by all pages stays
     * literal, a number that follows the page index becomes a PAGE field, the constant total after
     * it ("n of N") a NUMPAGES field and other varying text a STYLEREF field. Varying numbers that
     * do not follow the page index are dropped when {@code degradeUntrackedDigits} is set. A zone
     * filled on fewer than half of the pages gives no segment.
     */
    private static List<HeaderFooter.Seg> buildSegs(List<String> perPageZoneText, List<Integer> modelPages,
                                                    boolean degradeUntrackedDigits) {
        List<String> seen = new ArrayList<>();
        List<Integer> seenPages = new ArrayList<>();
        for (int i = 0; i < perPageZoneText.size(); i++) {
            String t = perPageZoneText.get(i);
            if (t == null || t.isEmpty()) continue;
            seen.add(t);
            seenPages.add(i < modelPages.size() ? modelPages.get(i) : i);
        }
        List<HeaderFooter.Seg> out = new ArrayList<>();
        if (seen.isEmpty() || 2 * seen.size() < perPageZoneText.size()) return out;
        List<List<Tok>> all = new ArrayList<>();
        for (String t : seen) all.add(tokenize(t));
        List<Tok> rep = all.get(0);
        if (!all.stream().allMatch(t -> sameStructure(t, rep))) {
            // No common token structure: the whole zone is running text.
            HeaderFooter.Seg s = new HeaderFooter.Seg();
            s.styleRef = true;
            s.text = seen.get(0);
            out.add(s);
            return out;
        }
        // Per token: 0 literal, 1 page field, 2 page count, 3 varying text, 4 dropped.
        int[] kind = new int[rep.size()];
        int[] offset = new int[rep.size()];
        for (int k = 0; k < rep.size(); k++) {
            Tok tk = rep.get(k);
            boolean varies = false;
            for (List<Tok> o : all) {
                if (!o.get(k).s.equals(tk.s)) {
                    varies = true;
                    break;
                }
            }
            if (!tk.digit) {
                kind[k] = varies ? 3 : 0;
            } else if (all.size() >= 2 && varies && tracksPageIndex(all, seenPages, k)) {
                kind[k] = 1;
                offset[k] = pageIndexOffset(all, seenPages, k);
            } else if (all.size() == 1 && tk.s.length() <= 6 && Integer.parseInt(tk.s) == seenPages.get(0) + 1) {
                // A single page can only show that its number is its position.
                kind[k] = 1;
                offset[k] = 1;
            } else if (!varies && k >= 2 && kind[k - 2] == 1 && PAGE_OF_SEP.matcher(rep.get(k - 1).s).matches()) {
                kind[k] = 2;
            } else if (varies) {
                kind[k] = degradeUntrackedDigits ? 4 : 3;
            }
        }
        StringBuilder lit = new StringBuilder();
        for (int k = 0; k < rep.size(); k++) {
            if (kind[k] == 0) {
                lit.append(rep.get(k).s);
                continue;
            }
            if (kind[k] == 4) continue;
            if (lit.length() > 0) {
                HeaderFooter.Seg s = new HeaderFooter.Seg();
                s.text = lit.toString();
                out.add(s);
                lit.setLength(0);
            }
            HeaderFooter.Seg s = new HeaderFooter.Seg();
            if (kind[k] == 1) {
                s.pageField = true;
                s.pageOffsetKnown = offset[k] != Integer.MIN_VALUE;
                s.pageNumOffset = s.pageOffsetKnown ? offset[k] : 0;
            } else if (kind[k] == 2) {
                s.numPagesField = true;
                s.numPagesValue = rep.get(k).s;
            } else {
                // One running-text field spans the varying tokens and the literals between them.
                int end = k;
                for (int j = k + 1; j < rep.size() && (kind[j] == 0 || kind[j] == 3); j++) {
                    if (kind[j] == 3) end = j;
                }
                StringBuilder sb = new StringBuilder();
                for (int j = k; j <= end; j++) sb.append(rep.get(j).s);
                s.styleRef = true;
                s.text = sb.toString();
                k = end;
            }
            out.add(s);
        }
        if (lit.length() > 0) {
            HeaderFooter.Seg s = new HeaderFooter.Seg();
            s.text = lit.toString();
            out.add(s);
        }
        return out;
    }

    private static boolean isFreeStanding(char c) {
        // NBSP counts as whitespace too.
        return Character.isWhitespace(c) || c == '\u00A0';
    }

    private static List<Tok> tokenize(String text) {
        List<Tok> toks = new ArrayList<>();
        int n = text.length();
        for (int i = 0; i < n; ) {
            boolean d = Character.isDigit(text.charAt(i));
            int j = i;
            while (j < n && Character.isDigit(text.charAt(j)) == d) j++;
            String s = text.substring(i, j);
            // Whitespace runs collapse to one space so that spacing differences between pages do
            // not break the text comparison.
            if (!d) s = s.replaceAll("\\s+", " ");
            toks.add(new Tok(s, d));
            i = j;
        }
        return toks;
    }

    private static boolean sameStructure(List<Tok> a, List<Tok> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i).digit != b.get(i).digit) return false;
            // Digit tokens only have to line up by position. Their values may differ.
            if (!a.get(i).digit && !a.get(i).s.equals(b.get(i).s)) return false;
        }
        return true;
    }
}
