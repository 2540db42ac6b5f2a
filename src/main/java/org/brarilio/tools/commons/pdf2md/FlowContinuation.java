package org.brarilio.tools.commons.pdf2md;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("java:S3776")
final class FlowContinuation {

    private FlowContinuation() {
    }

    /**
     * Works on neighbouring page pairs in order, so a paragraph merged forward can be merged again
     * with the next page only if it becomes the last item there.
     */
    static void mergeCrossPageParagraphs(List<Page> pages) {
        for (int i = 0; i + 1 < pages.size(); i++) {
            Page a = pages.get(i);
            Page b = pages.get(i + 1);
            if (a.flowContent.isEmpty() || b.flowContent.isEmpty()) {
                continue;
            }
            Object lastObj = a.flowContent.get(a.flowContent.size() - 1);
            Object firstObj = b.flowContent.get(0);
            // Only a paragraph ending page A followed by a paragraph starting page B can join;
            // tables, images and other items stop the merge.
            if (!(lastObj instanceof Para lastA && firstObj instanceof Para firstB)) {
                continue;
            }
            if (!canMerge(lastA, firstB)) {
                continue;
            }
            // Join across the page break: add one space if the first half doesn't end with whitespace.
            String at = lastA.text();
            if (!at.isEmpty() && !Character.isWhitespace(at.charAt(at.length() - 1))) {
                lastA.runs.add(Run.ofText(" ", false, false, false));
            }
            // Runs are appended to A's paragraph and B loses its first item, so B's later content
            // stays on page B.
            lastA.runs.addAll(firstB.runs);
            b.flowContent.remove(0);
        }
    }

    /**
     * Every test must pass; any headings, list items, blank text or terminal punctuation keep the
     * paragraphs apart.
     */
    private static boolean canMerge(Para a, Para b) {
        if (a.style != Para.Style.NORMAL || b.style != Para.Style.NORMAL) {
            return false;
        }
        if (a.isListItem || b.isListItem) {
            return false;
        }
        String at = a.text();
        String bt = b.text();
        if (at.isBlank() || bt.isBlank()) {
            return false;
        }
        // A must not end with a sentence terminator or a hyphen, and must contain a lowercase letter.
        char lastChar = at.charAt(at.length() - 1);
        // A trailing hyphen is rejected too, so hyphenated words split over pages are never joined
        // here.
        if (".:;!?-".indexOf(lastChar) >= 0) {
            return false;
        }
        // Text without lowercase letters, such as all-caps lines or bare numbers, is not treated
        // as running prose.
        boolean hasLower = false;
        for (int i = 0; i < at.length() && !hasLower; i++) {
            hasLower = Character.isLowerCase(at.charAt(i));
        }
        if (!hasLower) {
            return false;
        }
        // B should start with a lowercase letter (case marker for a split sentence).
        if (!Character.isLowerCase(bt.charAt(0))) {
            return false;
        }
        // Same-column hint: similar x0.
        return Math.abs(a.leftXPt - b.leftXPt) <= 3.0;
    }

    /**
     * Joins a table that continues from page P to page P+1: same column count and similar width,
     * with the continuation's leading repeated header rows dropped.
     */
    static void mergeCrossPageTables(List<Page> pages) {
        // Iterates over a copy because the caller's list is rebuilt at the end; pages whose
        // leading table was merged backward are dropped from the result.
        List<Page> in = new ArrayList<>(pages);
        List<Page> out = new ArrayList<>();
        for (Page page : in) {
            // Compares with the last kept page, so a table spanning three pages folds into the
            // first one in turn.
            Page prev = out.isEmpty() ? null : out.get(out.size() - 1);
            if (prev != null && mergeTableInto(prev, page)) {
                continue;
            }
            out.add(page);
        }
        pages.clear();
        pages.addAll(out);
    }

    private static final int MAX_HEADER_ROWS = 6;

    private static boolean mergeTableInto(Page prev, Page page) {
        // Only a table that is the very first item on the page can continue the previous one.
        if (page.flowContent.isEmpty() || !(page.flowContent.get(0) instanceof Table t2)) {
            return false;
        }
        // Last non-empty item on the previous page.
        int lastIdx = lastNonEmptyIndex(prev.flowContent);
        if (lastIdx < 0 || !(prev.flowContent.get(lastIdx) instanceof Table t1)) {
            return false;
        }
        if (!tablesContinue(t1, t2)) {
            return false;
        }
        // Continuation header repetition rule: drop the top rows that repeat the header.
        int drop = headerRepeatRows(t1, t2);
        // Without a repeated header, merge only when both tables are synthesized.
        if (drop == 0 && (!t1.tocSynthesized || !t2.tocSynthesized)) {
            return false;
        }
        for (int r = drop; r < t2.rows.size(); r++) {
            t1.rows.add(t2.rows.get(r));
        }
        // The merged table's bottom edge becomes the continuation's, which mixes coordinates from
        // two pages.
        t1.y1 = t2.y1;
        // Remove trailing blank Paras from prev after the table, then append page B's content.
        while (prev.flowContent.size() > lastIdx + 1) {
            prev.flowContent.remove(prev.flowContent.size() - 1);
        }
        page.flowContent.remove(0); // the table itself
        // All remaining content of this page moves onto the previous page, and the caller then
        // drops this page.
        prev.flowContent.addAll(page.flowContent);
        return true;
    }

    private static int lastNonEmptyIndex(List<Object> flowContent) {
        for (int i = flowContent.size() - 1; i >= 0; i--) {
            Object o = flowContent.get(i);
            // Non-paragraph items always count as non-empty.
            if (!(o instanceof Para p) || !MdWriter.isEffectivelyEmpty(p)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean tablesContinue(Table t1, Table t2) {
        // Single-column tables are never merged, because column count gives no evidence for them.
        if (t1.cols() < 2 || t1.cols() != t2.cols()) {
            return false;
        }
        double w1 = t1.x1 - t1.x0;
        double w2 = t2.x1 - t2.x0;
        if (w1 <= 0 || w2 <= 0) {
            return true; // degenerate, but the columns match
        }
        // Width tolerance is 3% of the wider table, at least 4 pt; widths 400 and 410 give tol
        // 12.3, so they match.
        double tol = Math.max(4.0, 0.03 * Math.max(w1, w2));
        return Math.abs(w1 - w2) <= tol;
    }

    /**
     * Length of the run of leading rows at the start of {@code t2} that repeat the row at the
     * same position in {@code t1}. Rows are compared cell-by-cell (whitespace-trimmed) over the
     * columns both share; a row repeats when at least half of the cells where either side is
     * non-empty are equal (and at least one is).
     */
    private static int headerRepeatRows(Table t1, Table t2) {
        // At most 6 leading rows are checked, and matching stops at the first row that differs, so
        // a header is only matched as a leading block.
        int n = Math.min(Math.min(t1.rows.size(), t2.rows.size()), MAX_HEADER_ROWS);
        int matched = 0;
        for (int i = 0; i < n; i++) {
            if (!rowRepeats(t1.rows.get(i), t2.rows.get(i))) {
                break;
            }
            matched++;
        }
        return matched;
    }

    private static boolean rowRepeats(List<Table.Cell> r1, List<Table.Cell> r2) {
        int cols = Math.min(r1.size(), r2.size());
        int same = 0;
        int nonEmpty = 0;
        for (int j = 0; j < cols; j++) {
            String a = r1.get(j).text().trim();
            String b = r2.get(j).text().trim();
            if (a.isEmpty() && b.isEmpty()) {
                continue; // both empty: no information
            }
            nonEmpty++;
            if (a.equals(b)) {
                same++;
            }
        }
        // Needs a majority of informative cells, rounded up: 3 non-empty cells need 2 equal, 4
        // need 2, 1 needs 1.
        return nonEmpty > 0 && same >= Math.max(1, (nonEmpty + 1) / 2);
    }

    /**
     * Across a page break, a numbered list that continues (1. 2. ... then 3., 4. on the next
     * page's leading paragraphs) has those leading numbered paragraphs turned into list items
     * that continue the previous page's list.
     */
    static void continueListsAcrossPages(List<Page> pages) {
        for (int i = 0; i + 1 < pages.size(); i++) {
            Page a = pages.get(i);
            Page b = pages.get(i + 1);
            // Last list item of the ORDERED type on page A.
            Para lastOrdered = null;
            // Walks back over the trailing list items of page A only; any non-list item ends the
            // search, and unordered items are skipped.
            for (int k = a.flowContent.size() - 1; k >= 0; k--) {
                Object o = a.flowContent.get(k);
                if (o instanceof Para p && p.isListItem) {
                    if (p.listOrdered) {
                        lastOrdered = p;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (lastOrdered == null) {
                continue;
            }
            // Continuation must number exactly one past the last item, so 1., 2. on page A expects
            // 3. first.
            int expected = lastOrdered.listStartAt + 1;
            int tries = 0;
            for (Object o : b.flowContent) {
                // Checks at most 31 leading paragraphs and stops at anything already a list item
                // or not a paragraph.
                if (tries++ > 30 || !(o instanceof Para p) || p.isListItem) {
                    break;
                }
                String text = p.text();
                int mlen = LayoutReconstructor.listMarkerLen(text);
                if (mlen <= 0) {
                    break; // no list marker — the list has ended
                }
                // A parenthesized marker like "(3)" takes the text inside the parentheses;
                // otherwise trailing dots, parentheses and whitespace are cut, so "3." gives "3".
                String token = text.charAt(0) == '(' ? text.substring(1, text.indexOf(')'))
                        : text.substring(0, mlen).replaceAll("[.)\\s]+$", "");
                int v;
                try {
                    v = Integer.parseInt(token.trim());
                } catch (NumberFormatException e) {
                    break;
                }
                if (v != expected) {
                    break;
                }
                LayoutReconstructor.applyListMarker(p, text, mlen);
                // Continuation keeps the previous item's nesting level.
                p.listLevel = lastOrdered.listLevel;
                // The converted item becomes the new reference, so the following number must be
                // one higher.
                lastOrdered = p;
                expected++;
            }
        }
    }

}
