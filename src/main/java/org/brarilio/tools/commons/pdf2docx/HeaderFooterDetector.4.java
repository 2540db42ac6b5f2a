package org.brarilio.tools.commons.pdf2docx;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/*
 * Decides whether a repeated line or image near the top or bottom of a page is a real header or footer,
 * or is body content that only looks like one.
 */
final class HeaderFooterDetector {

    /*
     * Setting NOBANDLINEECHO switches the echo check from clustered page lines to the raw body runs
     * above the bottom band.
     */
    private static final boolean BAND_LINE_ECHO = System.getenv("NOBANDLINEECHO") == null;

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

    // Escape hatch: setting LASTHEADALONE turns off the isolation test in aloneAtSheetHead
    private static final boolean LAST_HEAD_ISOLATED = System.getenv("LASTHEADALONE") == null;

    private static final Pattern PAGE_TWO_OF_TWO =
            Pattern.compile("(?iu)(page|p[a\u00e1]gina|p[a\u00e1]g\\.?|seite|blatt|hoja|folha)\\s*2\\s*(of|de|von|/)\\s*2");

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

}
