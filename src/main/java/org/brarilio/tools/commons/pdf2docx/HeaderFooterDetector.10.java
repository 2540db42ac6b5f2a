package org.brarilio.tools.commons.pdf2docx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class HeaderFooterDetector {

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

    private static boolean isFreeStanding(char c) {
        // NBSP counts as whitespace too.
        return Character.isWhitespace(c) || c == '\u00A0';
    }

    // region Per-page comparison: split text into digit and non-digit tokens.
    // Digit tokens match regardless of their value, so pages whose numbers
    // differ still have the same structure.
    private static final class Tok {
        final String s;
        final boolean digit;

        Tok(String s, boolean digit) {
            this.s = s;
            this.digit = digit;
        }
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
    // endregion
}
