package org.brarilio.tools.commons.pdf2epub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reconstructs <b>vertical writing</b> (tategaki) pages into horizontal reflow
 * text.
 *
 * <p>Vertical CJK PDFs emit each glyph as its own small text run, laid out in
 * <em>columns</em> read right-to-left. This detects the layout and rebuilds it
 * into ordered, right-aligned text paragraphs.
 *
 * <p>It produces a {@link Page} in {@code FLOW} mode with one paragraph per column,
 * each carrying a source position ({@link Para#sourceTopYPt}).
 */
final class VerticalReflow {

    private VerticalReflow() {
    }

    /**
     * True if the page is predominantly vertical CJK prose. Intentionally strict: only
     * fires when the page is clearly a set of tall, short-glyph columns under a real
     * CJK signal.
     */
    static boolean isVerticalCjk(PageTextExtractor.PageExtract ex) {
        List<PosRun> rs = textRuns(ex);
        // Fewer than 12 text runs give too little evidence to judge layout.
        if (rs.size() < 12) {
            return false;
        }
        int cjk = 0;
        int letters = 0;
        for (PosRun r : rs) {
            for (int i = 0; i < r.text.length(); i++) {
                char c = r.text.charAt(i);
                if (Character.isLetter(c)) {
                    letters++;
                    if (isCjk(c)) {
                        cjk++;
                    }
                }
            }
        }
        // CJK must be at least half of all letters; a page with no letters at all is rejected
        // rather than divided by zero.
        if (letters == 0 || cjk < 0.5 * letters) {
            return false;
        }
        int shortRuns = 0;
        for (PosRun r : rs) {
            if (r.text.length() <= 2) {
                shortRuns++;
            }
        }
        // Vertical layouts emit roughly one glyph per run, so at least 70% of runs must be one or
        // two characters long.
        if (shortRuns < 0.7 * rs.size()) {
            return false;
        }

        int tall = 0;
        int runsInTall = 0;
        // Columns group runs whose x lies within 0.9 of the body size (never below 0.9pt) of a
        // column's first run, so glyphs of one column land together even when their x jitters
        // slightly.
        for (List<PosRun> col : columns(rs, 0.9 * Math.max(bodySize(rs), 1.0))) {
            double fs = avgFontSize(col);
            double span = maxY(col) - minY(col);
            // A column counts as tall when it holds at least three runs and spans more than three
            // glyph heights; e.g. at 10pt, runs from y 100 to 140 (span 40 > 30) qualify.
            if (col.size() >= 3 && span > 3.0 * Math.max(fs, 1.0)) {
                tall++;
                runsInTall += col.size();
            }
        }
        // At least two tall columns are required, and they must hold 60% of all runs, so a single
        // vertical caption on a horizontal page does not trigger.
        return tall >= 2 && runsInTall >= 0.6 * rs.size();
    }

    /**
     * Rebuild the page as horizontal reflow paragraphs in reading order (columns RTL by
     * x, each column top-to-bottom), stamping every paragraph with the y of the first
     * run of its column.
     */
    static void reconstruct(PageTextExtractor.PageExtract ex, Pdf2EpubOptions opts, Page page) {
        page.widthPt = ex.widthPt;
        page.heightPt = ex.heightPt;
        // Fixed 36pt source-page margins.
        page.marBottomPt = 36;
        page.marTopPt = 36;
        page.marRightPt = 36;
        page.marLeftPt = 36;

        List<PosRun> rs = textRuns(ex);
        if (rs.isEmpty()) {
            page.mode = Page.Mode.RASTER;
            return;
        }
        double bodySize = bodySize(rs);
        List<List<PosRun>> cols = columns(rs, 0.9 * Math.max(bodySize, 1.0));
        // vertical CJK reads right-to-left: rightmost column first
        cols.sort(Comparator.comparingDouble(c -> -colX(c)));

        for (List<PosRun> col : cols) {
            // Ruby / furigana is set SMALL next to the kanji it reads. Without
            // separating it, each small reading glyph sorts into the y-order as its own
            // "character". So split small runs out as ruby, attach each onto its base
            // character, and read only the base row top-to-bottom.
            double colBody = bodySize(col);
            List<PosRun> base = new ArrayList<>();
            List<PosRun> ruby = new ArrayList<>();
            for (PosRun r : col) {
                (r.fontSizePt < 0.72 * colBody ? ruby : base).add(r);
            }
            if (base.isEmpty()) { // degenerate: no clear body row — read the whole column
                base = new ArrayList<>(col);
                ruby.clear();
            }
            base.sort(Comparator.comparingDouble(p -> p.y));

            // Gather ruby under each base character: the nearest kanji base by y, or
            // the nearest base of any kind if the column has no kanji.
            Map<Integer, List<PosRun>> rubyByBase = new HashMap<>();
            for (PosRun ru : ruby) {
                // Ruby prefers the nearest kanji because readings annotate kanji; falling back to
                // any base keeps ruby in kana-only columns from being dropped.
                int bi = nearestKanji(base, ru.y);
                if (bi < 0) {
                    bi = nearestByY(base, ru.y);
                }
                // Only false when base is empty, which the fallback above rules out; kept as a
                // guard.
                if (bi >= 0) {
                    rubyByBase.computeIfAbsent(bi, k -> new ArrayList<>()).add(ru);
                }
            }

            // Assemble: each base character is followed by its ruby, in y order.
            StringBuilder sb = new StringBuilder();
            double maxSize = 0;
            PosRun style = base.get(0);
            for (int bi = 0; bi < base.size(); bi++) {
                PosRun b = base.get(bi);
                sb.append(b.text);
                if (b.fontSizePt > maxSize) {
                    maxSize = b.fontSizePt;
                    style = b;
                }
                List<PosRun> rl = rubyByBase.get(bi);
                if (rl != null) {
                    rl.sort(Comparator.comparingDouble(p -> p.y));
                    for (PosRun ru : rl) {
                        sb.append(ru.text);
                    }
                }
            }
            // Whitespace runs collapse to one space, so glyph-per-run spacing does not leak into
            // the text.
            String text = sb.toString().replaceAll("\\s+", " ").trim();
            if (text.isEmpty()) {
                continue;
            }

            Para para = new Para();
            para.align = Para.Align.RIGHT;
            // Heading levels compare the column's largest base glyph to the page-wide body size:
            // 1.8 times or more is HEADING1, 1.4 to 1.8 times is HEADING2.
            if (opts.detectHeadings && bodySize > 0) {
                double ratio = maxSize / bodySize;
                if (ratio >= 1.8) {
                    para.style = Para.Style.HEADING1;
                } else if (ratio >= 1.4) {
                    para.style = Para.Style.HEADING2;
                }
            }
            // The paragraph is a single run styled after the largest base glyph, or after the
            // first base glyph if none is larger than zero.
            Run run = Run.ofText(text, style.fontFamily, style.fontSizePt, style.bold, style.italic, style.colorRgb);
            run.fontId = style.fontId;
            para.runs.add(run);
            // This is the first run in x-sorted column order, not necessarily the topmost glyph.
            para.sourceTopYPt = col.get(0).y;
            page.paras.add(para);
        }

        // If every column produced empty text, the page falls back to raster like a page with no
        // runs.
        if (page.paras.isEmpty()) {
            page.mode = Page.Mode.RASTER;
            return;
        }
        page.mode = Page.Mode.FLOW;
    }

    // ---------------------------------------------------------------- helpers

    private static List<PosRun> textRuns(PageTextExtractor.PageExtract ex) {
        List<PosRun> rs = new ArrayList<>();
        for (PosRun r : ex.runs) {
            if (r.text != null && !r.text.isBlank()) {
                rs.add(r);
            }
        }
        return rs;
    }

    private static List<List<PosRun>> columns(List<PosRun> rs, double tol) {
        List<PosRun> byX = new ArrayList<>(rs);
        byX.sort(Comparator.comparingDouble(p -> p.x));
        List<List<PosRun>> cols = new ArrayList<>();
        List<Double> colX = new ArrayList<>();
        for (PosRun r : byX) {
            int found = -1;
            // Searching from the newest column backwards finds a close match first, because runs
            // arrive in x order.
            for (int i = cols.size() - 1; i >= 0 && found < 0; i--) {
                // Tolerance is measured against the column's first x, not its mean, so a column
                // cannot drift wider by chaining runs.
                if (Math.abs(colX.get(i) - r.x) <= tol) {
                    found = i;
                }
            }
            if (found < 0) {
                List<PosRun> nc = new ArrayList<>();
                nc.add(r);
                cols.add(nc);
                colX.add(r.x);
            } else {
                cols.get(found).add(r);
            }
        }
        return cols;
    }

    private static int nearestByY(List<PosRun> base, double y) {
        int best = -1;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < base.size(); i++) {
            double d = Math.abs(base.get(i).y - y);
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        return best;
    }

    /** Index of the kanji run in {@code base} whose y is nearest {@code y}, or -1 if none. */
    private static int nearestKanji(List<PosRun> base, double y) {
        int best = -1;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < base.size(); i++) {
            if (hasKanji(base.get(i).text)) {
                double d = Math.abs(base.get(i).y - y);
                if (d < bd) {
                    bd = d;
                    best = i;
                }
            }
        }
        return best;
    }

    private static boolean hasKanji(String t) {
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // Only CJK ideograph blocks count; kana and Hangul are excluded so they do not attract
            // ruby.
            if ((c >= 0x3400 && c <= 0x4DBF) || (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0xF900 && c <= 0xFAFF)) {
                return true;
            }
        }
        return false;
    }

    private static double colX(List<PosRun> col) {
        double sum = 0;
        for (PosRun r : col) {
            sum += r.x;
        }
        // Callers pass only non-empty columns; an empty one would give NaN.
        return sum / col.size();
    }

    private static double avgFontSize(List<PosRun> col) {
        double sum = 0;
        for (PosRun r : col) {
            sum += r.fontSizePt;
        }
        return sum / col.size();
    }

    private static double minY(List<PosRun> col) {
        double m = Double.MAX_VALUE;
        for (PosRun r : col) {
            m = Math.min(m, r.y);
        }
        return m;
    }

    private static double maxY(List<PosRun> col) {
        double m = -Double.MAX_VALUE;
        for (PosRun r : col) {
            m = Math.max(m, r.y);
        }
        return m;
    }

    /**
     * Covers CJK punctuation, kana, ideographs, Hangul syllables and fullwidth forms.
     */
    private static boolean isCjk(char c) {
        return (c >= 0x3000 && c <= 0x30FF) || (c >= 0x3400 && c <= 0x4DBF) || (c >= 0x4E00 && c <= 0x9FFF)
                || (c >= 0xF900 && c <= 0xFAFF) || (c >= 0xAC00 && c <= 0xD7AF) || (c >= 0xFF00 && c <= 0xFFEF);
    }

    /** Most common run font size (0.5pt bins weighted by character count — the body font). */
    private static double bodySize(List<PosRun> runs) {
        Map<Integer, Integer> weight = new HashMap<>();
        for (PosRun r : runs) {
            // Sizes are keyed in half-point bins, e.g. 10.3pt becomes key 21, which is 10.5pt.
            int key = (int) Math.round(r.fontSizePt * 2);
            int len = r.text.trim().length();
            if (len > 0) {
                weight.merge(key, len, Integer::sum);
            }
        }
        // With no non-blank runs, the default key 24 yields 12pt.
        int bestKey = 24;
        int best = -1;
        for (Map.Entry<Integer, Integer> e : weight.entrySet()) {
            if (e.getValue() > best) {
                best = e.getValue();
                bestKey = e.getKey();
            }
        }
        return bestKey / 2.0;
    }

}
