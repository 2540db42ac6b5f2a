package org.brarilio.tools.commons.pdf2html;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Reorders the text runs of right-to-left pages without a structure tree: lines top to bottom,
 * each line right to left.
 */
final class RtlReadingOrder {

    private RtlReadingOrder() {
    }

    /** A page is RTL when strongly-directional right-to-left characters outweigh
     *  strongly-directional left-to-right ones (digits are direction-neutral). */
    static boolean isRtlPage(PageModel pm) {
        long rtl = 0;
        long ltr = 0;
        for (TextRun r : pm.runs) {
            if (r.invisible || r.text == null) {
                continue;
            }
            for (int i = 0; i < r.text.length(); i++) {
                char c = r.text.charAt(i);
                if (isRtl(c)) {
                    rtl++;
                } else if (isStrongLtr(c)) {
                    ltr++;
                }
            }
        }
        // An empty or neutral-only page (e.g. digits) is not RTL; ties go to LTR.
        return rtl > ltr && rtl > 0;
    }

    /** Lines top to bottom, each line right to left. */
    static void reorder(List<TextRun> runs) {
        if (runs.size() < 2) {
            return;
        }
        List<TextRun> byLine = new ArrayList<>(runs);
        // Sorted by baseline y (f), then by x (e), so runs of one line end up next to each other.
        byLine.sort(Comparator.comparingDouble((TextRun r) -> r.f).thenComparingDouble(r -> r.e));
        List<List<TextRun>> lines = new ArrayList<>();
        List<TextRun> cur = new ArrayList<>();
        double refY = 0;
        double refEm = 0;
        for (TextRun r : byLine) {
            // A new line starts when y differs from the line's first run by more than 0.6 em of
            // the larger font; e.g. em 20 px gives a 12 px tolerance. The reference is the first
            // run only, so gradual drift does not chain lines together.
            if (!cur.isEmpty() && Math.abs(r.f - refY) > 0.6 * Math.max(refEm, r.fontEmPx)) {
                lines.add(cur);
                cur = new ArrayList<>();
            }
            if (cur.isEmpty()) {
                refY = r.f;
                refEm = r.fontEmPx;
            }
            cur.add(r);
        }
        if (!cur.isEmpty()) {
            lines.add(cur);
        }
        runs.clear();
        for (List<TextRun> line : lines) {
            // Within a line, runs are ordered by descending x, i.e. right to left.
            line.sort(Comparator.comparingDouble((TextRun r) -> -r.e));
            runs.addAll(line);
        }
    }

    private static boolean isRtl(char c) {
        // BMP chars only; surrogate pairs count as neither.
        return (c >= '\u0590' && c <= '\u08FF')          // Hebrew, Arabic, Syriac, Thaana, ...
                || (c >= '\uFB1D' && c <= '\uFDFF')      // presentation forms
                || (c >= '\uFE70' && c <= '\uFEFF');
    }

    private static boolean isStrongLtr(char c) {
        return (c >= 'A' && c <= 'Z')
                || (c >= 'a' && c <= 'z')
                || (c >= '\u00C0' && c <= '\u024F')      // Latin-1 Supplement / Extended-A / Extended-B
                || (c >= '\u0370' && c <= '\u03FF')      // Greek
                || (c >= '\u0400' && c <= '\u04FF');     // Cyrillic
    }
}
