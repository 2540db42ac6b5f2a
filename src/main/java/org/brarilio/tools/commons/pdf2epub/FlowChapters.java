package org.brarilio.tools.commons.pdf2epub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.brarilio.tools.commons.text.HyphenJoiner;

/**
 * Text-flow normalisation that operates on instrumented {@link Page} objects:
 * dropping repeated running page heads and page counters, joining the
 * paragraphs a page break split in the middle, and cutting pages into chapters.
 */
final class FlowChapters {

    /** Soft per-chapter size budget. */
    static final int MAX_DOC_CHARS = 200_000;

    private static final String TERMINAL = ".!?:…。！？";
    private static final String CLOSERS = "\"'”’)]»›」』";
    private static final String HYPHENS = "-‐‑\u00AD";
    private static final String DASHES = ",;–—";

    private static final Pattern PAGE_NUMBER = Pattern.compile(
            "[\\W_]*(?:page|seite|pagina|página|pag\\.?|pág\\.?|p\\.?|s\\.?|str\\.?|strona|"
                    + "side|sida|sivu|sayfa|стр\\.?|страница)?[\\W_]*#[\\W_]*"
                    + "(?:(?:of|von|de|di|sur|z|af|av|из|/)[\\W_]*#)?[\\W_]*",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    private FlowChapters() {
    }

    /**
     * Drops the running page heads and folios that <em>repeat</em> near the
     * top or bottom of successive pages. A candidate must occupy an edge slot
     * (the first two / last two body paragraphs) and carry a letter or {@code #}.
     * Returns the number of paragraphs removed.
     */
    static int dropRunningHeadsAndFeet(List<Page> pages) {
        // Null entries are missing pages; they neither count toward the page total nor vote for
        // repeated text.
        int flowing = 0;
        for (Page p : pages) {
            if (p != null) {
                flowing++;
            }
        }
        // With fewer than two real pages nothing can repeat, so nothing is dropped.
        if (flowing < 2) {
            return 0;
        }
        Map<String, Set<Integer>> top = new HashMap<>();
        Map<String, Set<Integer>> bottom = new HashMap<>();
        for (int i = 0; i < pages.size(); i++) {
            Page p = pages.get(i);
            if (p == null) {
                continue;
            }
            // Votes record page indices in a set, so a text that appears twice at the top of one
            // page counts only once.
            for (Para para : edge(p, true)) {
                top.computeIfAbsent(key(para), k -> new HashSet<>()).add(i);
            }
            for (Para para : edge(p, false)) {
                bottom.computeIfAbsent(key(para), k -> new HashSet<>()).add(i);
            }
        }
        // A key must repeat on at least 5% of pages, never fewer than 3 and never more than the
        // page count; for example 100 pages give max(3, 5) = 5, and 2 pages give min(2, 3) = 2.
        int need = Math.min(flowing, Math.max(3, (int) Math.ceil(flowing * 0.05)));
        int dropped = 0;
        for (Page p : pages) {
            if (p == null) {
                continue;
            }
            List<Para> drop = new ArrayList<>();
            // Top and bottom share one drop list, so on a page with one or two paragraphs a
            // paragraph already taken as a head is not taken again as a foot.
            collectRunning(p, true, top, need, drop);
            collectRunning(p, false, bottom, need, drop);
            p.paras.removeAll(drop);
            dropped += drop.size();
        }
        return dropped;
    }

    private static void collectRunning(Page p, boolean top, Map<String, Set<Integer>> at, int need,
            List<Para> drop) {
        int n = p.paras.size();
        for (int k = 0; k < Math.min(n, 2); k++) {
            Para para = p.paras.get(top ? k : n - 1 - k);
            // Removal stops at the first edge paragraph that does not qualify, so a running line
            // is dropped only when everything between it and the page edge is dropped too.
            if (drop.contains(para) || !running(key(para), at, need)) {
                break;
            }
            drop.add(para);
        }
    }

    private static boolean running(String key, Map<String, Set<Integer>> at, int need) {
        // Keys without a letter or '#' are never running, so punctuation-only lines stay.
        if (key == null || !key.matches(".*[\\p{L}#].*")) {
            return false;
        }
        int n = at.getOrDefault(key, Set.of()).size();
        // A page-counter shape such as "page # of #" needs only two pages, because its digits
        // already collapse to '#' and make every counter share one key.
        return n >= need || (n >= 2 && PAGE_NUMBER.matcher(key).matches());
    }

    private static List<Para> edge(Page p, boolean top) {
        List<Para> out = new ArrayList<>(2);
        int n = p.paras.size();
        for (int k = 0; k < Math.min(n, 2); k++) {
            Para para = p.paras.get(top ? k : n - 1 - k);
            // Only paragraphs with a key vote, but the slot is still counted, so a heading in slot
            // one leaves only slot two as a candidate.
            if (key(para) != null) {
                out.add(para);
            }
        }
        return out;
    }

    private static String key(Para para) {
        // headings, images and tables are never running chrome
        if (para.tableCells != null || para.style == Para.Style.HEADING1) {
            return null;
        }
        for (Run r : para.runs) {
            if (r.isImage()) {
                return null;
            }
        }
        String t = para.text().strip();
        // Text longer than 100 characters is never treated as chrome. Digit runs become '#', so
        // "Page 12" and "Page 13" share the key "page #".
        return t.isEmpty() || t.length() > 100 ? null
                : t.toLowerCase(java.util.Locale.ROOT)
                .replaceAll("\\d+", "#")
                .replaceAll("\\s+", " ");
    }

    /**
     * Conservative page-stream continuation: only a plausible mid-paragraph
     * break is joined. A missed join costs one split paragraph, a false join
     * silently merges two, so every ambiguous case errs toward not joining.
     */
    static boolean continues(Page a, Page b) {
        // Any missing or empty page ends the flow, so no join crosses a gap.
        if (a == null || b == null || a.paras.isEmpty() || b.paras.isEmpty()) {
            return false;
        }
        Para p = a.paras.get(a.paras.size() - 1);
        Para q = b.paras.get(0);
        // Paragraphs with different text direction are never joined.
        if (!plainText(p) || !plainText(q) || p.rtl != q.rtl) {
            return false;
        }
        Run pr = lastTextRun(p);
        Run qr = q.runs.get(0);
        if (pr == null || qr.isImage() || qr.text == null) {
            return false;
        }
        double s1 = pr.fontSizePt, s2 = qr.fontSizePt;
        // a changed font size breaks the page flow
        if (s1 > 0 && s2 > 0 && Math.abs(s1 - s2) > 0.15 * Math.max(s1, s2)) {
            return false;
        }
        String pt = p.text().stripTrailing();
        String qt = q.text().stripLeading();
        if (pt.isEmpty() || qt.isEmpty()) {
            return false;
        }
        int i = pt.length();
        // Trailing quotes and brackets are skipped, so text such as "end." followed by a closing
        // quote still counts as a finished sentence.
        while (i > 0 && CLOSERS.indexOf(pt.charAt(i - 1)) >= 0) {
            i--;
        }
        if (i > 0 && TERMINAL.indexOf(pt.charAt(i - 1)) >= 0) {
            return false;
        }
        char last = pt.charAt(pt.length() - 1);
        int first = qt.codePointAt(0);
        // CJK without word spaces joins on script alone, because there is no case or hyphen to
        // judge by.
        if (isSpacelessCjk(last) && isSpacelessCjk(first)) {
            return true;
        }
        if (HYPHENS.indexOf(last) >= 0) {
            // A trailing hyphen joins only between letters, so "-5" or "A -" at a page end stays
            // split.
            return pt.length() >= 2 && Character.isLetter(pt.charAt(pt.length() - 2))
                    && Character.isLetter(first);
        }
        if (DASHES.indexOf(last) >= 0) {
            return Character.isLetterOrDigit(first);
        }
        if (!Character.isLetter(last)) {
            return false;
        }
        if (Character.isLowerCase(first)) {
            return true;
        }
        // long lines that merely ended at the right margin
        return Character.isUpperCase(first) && Character.isLowerCase(last)
                && pt.length() >= 150 && q.firstLineIndentPt <= 1.0
                && p.align == q.align;
    }

    private static boolean plainText(Para para) {
        return para.tableCells == null && para.style == Para.Style.NORMAL && !para.runs.isEmpty();
    }

    private static Run lastTextRun(Para p) {
        Run last = p.runs.get(p.runs.size() - 1);
        return last.isImage() || last.text == null ? null : last;
    }

    /** Appends {@code b}'s first paragraph onto {@code a}'s last, repairing the join. */
    static void join(Page a, Page b) {
        // The caller must have confirmed continues(a, b): pr is non-null only then, and this
        // removes b's first paragraph.
        Para p = a.paras.get(a.paras.size() - 1);
        Para q = b.paras.remove(0);
        Run pr = lastTextRun(p);
        // The run before the last gives the joiner more context when the final run holds only a
        // word fragment.
        String before = p.runs.size() > 1 ? p.runs.get(p.runs.size() - 2).text : null;
        String next = q.text();
        HyphenJoiner.LineEnd e = HyphenJoiner.lineEnd(pr.text, before, next);
        if (e == HyphenJoiner.LineEnd.SPACE || e == HyphenJoiner.LineEnd.TRUNCATION) {
            // plain word break: one space, none between spaceless CJK characters
            String t = pr.text.stripTrailing();
            boolean cjk = !t.isEmpty() && isSpacelessCjk(t.charAt(t.length() - 1))
                    && !next.isEmpty() && isSpacelessCjk(next.codePointAt(0));
            pr.text = cjk ? t : t + " ";
            Run qr = q.runs.get(0);
            qr.text = qr.text.stripLeading();
        } else {
            pr.text = HyphenJoiner.joinedLineEnd(e, pr.text);
        }
        // The joined paragraph keeps p's paragraph properties; q's own spacing and indent are
        // discarded.
        p.runs.addAll(q.runs);
    }

    /**
     * Chapter boundaries as {@code [start, end)} page ranges: a split around
     * every missing page, at every chapter start (or heading page when no
     * starts are given), plus a soft split once a chapter outgrows
     * {@code MAX_DOC_CHARS} at a page not joined to its predecessor, and a
     * hard split at twice that size.
     */
    static List<int[]> chapters(List<Page> pages, Set<Integer> chapterStarts, boolean[] joined) {
        List<int[]> out = new ArrayList<>();
        int start = 0;
        long size = 0;
        for (int i = 0; i < pages.size(); i++) {
            Page p = pages.get(i);
            // A missing page always closes the chapter before it and opens a new one after it.
            boolean split = i > 0 && (p == null || pages.get(i - 1) == null);
            if (i > 0 && !split) {
                split = chapterStarts != null
                        ? chapterStarts.contains(i)
                        : (!p.paras.isEmpty() && p.paras.get(0).style == Para.Style.HEADING1);
                // Above MAX_DOC_CHARS a split waits for a page that does not continue a paragraph.
                // Above twice that size it splits anyway, even mid-paragraph. joined[i - 1] must
                // describe the join between pages i-1 and i.
                split |= size > MAX_DOC_CHARS && !joined[i - 1] || size > 2 * MAX_DOC_CHARS;
            }
            if (split) {
                out.add(new int[] { start, i });
                start = i;
                size = 0;
            }
            size += estimate(p);
        }
        // An empty page list yields no ranges; otherwise the final range always ends at
        // pages.size().
        if (!pages.isEmpty()) {
            out.add(new int[] { start, pages.size() });
        }
        return out;
    }

    /**
     * Finds the most common spacing before plain paragraphs; when it is
     * non-zero and most paragraphs are spaced, gives that spacing to an
     * unspaced plain first paragraph of every page inside a chapter.
     */
    static void restoreParagraphGaps(List<Page> pages, List<int[]> chapters) {
        Map<Long, Integer> gaps = new HashMap<>();
        int total = 0;
        for (Page p : pages) {
            if (p == null) {
                continue;
            }
            // The first paragraph of each page is skipped because a page break may have lost its
            // spacing; restoring that spacing is what this method does.
            for (int k = 1; k < p.paras.size(); k++) {
                Para para = p.paras.get(k);
                if (!plainText(para)) {
                    continue;
                }
                // Spacings of 1pt or less count as zero; others are rounded, so 11.6pt and 12.4pt
                // both count as 12.
                gaps.merge(para.spaceBeforePt > 1 ? Math.round(para.spaceBeforePt) : 0L,
                        1, Integer::sum);
                total++;
            }
        }
        long gap = 0;
        int best = 0;
        for (Map.Entry<Long, Integer> e : gaps.entrySet()) {
            if (e.getValue() > best) {
                best = e.getValue();
                gap = e.getKey();
            }
        }
        // Nothing changes if the commonest spacing is zero, or if unspaced paragraphs make up half
        // or more of all counted paragraphs.
        if (gap <= 0 || 2 * gaps.getOrDefault(0L, 0) >= total) {
            return;
        }
        for (int[] ch : chapters) {
            // A chapter's first page is left alone, since its opening paragraph starts the
            // chapter.
            for (int i = ch[0] + 1; i < ch[1]; i++) {
                Page p = pages.get(i);
                if (p != null && !p.paras.isEmpty() && plainText(p.paras.get(0))
                        && p.paras.get(0).spaceBeforePt <= 1) {
                    p.paras.get(0).spaceBeforePt = gap;
                }
            }
        }
    }

    private static long estimate(Page p) {
        if (p == null) {
            return 0;
        }
        long n = 0;
        for (Para para : p.paras) {
            // Only a rough size: each paragraph adds 40, each run adds its length plus 150, and
            // each table-cell run adds its length plus 160.
            n += 40; // element overhead
            for (Run r : para.runs) {
                n += r.text != null ? r.text.length() + 150 : 150;
            }
            if (para.tableCells != null) {
                for (TableCell[] row : para.tableCells) {
                    for (TableCell c : row) {
                        if (c != null) {
                            for (Run r : c.runs) {
                                n += r.text != null ? r.text.length() + 160 : 160;
                            }
                        }
                    }
                }
            }
        }
        return n;
    }

    /**
     * The ranges are the CJK Extension A and Unified Ideographs blocks, kana, CJK punctuation, and
     * halfwidth/fullwidth forms. Hangul is not included because Korean text is written with
     * spaces.
     */
    private static boolean isSpacelessCjk(int c) {
        return (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3400 && c <= 0x4DBF)
                || (c >= 0x3040 && c <= 0x30FF) || (c >= 0x3000 && c <= 0x303F)
                || (c >= 0xFF00 && c <= 0xFFEF);
    }
}
