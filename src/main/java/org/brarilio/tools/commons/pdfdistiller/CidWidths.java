package org.brarilio.tools.commons.pdfdistiller;

import java.util.Arrays;
import java.util.Map;
import java.util.SortedMap;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSInteger;

/** Builds the /W width arrays of CID fonts. */
final class CidWidths {

    /** Most elements placed in one array. */
    static final int MAX_ARRAY_ELEMENTS = 8191;

    /** Widest CID range spanned as one gap-filled run - beyond that ranges are kept as they are. */
    private static final int MAX_CID_SPAN = 65536;

    private CidWidths() {
    }

    /** Consecutive widths starting at firstCid, split into arrays of at most MAX_ARRAY_ELEMENTS widths. */
    static COSArray contiguous(int firstCid, int[] widths) {
        COSArray w = new COSArray();
        // Each chunk restarts its first CID at firstCid + off: 10000 widths from CID 0 become [0
        // [8191 widths] 8191 [1809 widths]].
        for (int off = 0; off < widths.length; off += MAX_ARRAY_ELEMENTS) {
            int end = Math.min(widths.length, off + MAX_ARRAY_ELEMENTS);
            COSArray run = new COSArray();
            for (int i = off; i < end; i++) {
                run.add(COSInteger.get(widths[i]));
            }
            w.add(COSInteger.get(firstCid + off));
            w.add(run);
        }
        return w;
    }

    /**
     * Compact /W form of a (possibly sparse) cid → width map. Runs of equal adjacent width become const-width
     * ranges. If the result is too long, adjacent single widths are merged into shared arrays; if it is still too
     * long and the CID span allows, all widths go into one contiguous array with the gaps filled by
     * {@code gapWidth}.
     */
    static COSArray compact(SortedMap<Integer, Integer> widths, int gapWidth) {
        COSArray w = runs(widths, false);
        if (w.size() <= MAX_ARRAY_ELEMENTS) {
            return w;
        }
        w = runs(widths, true);
        // Computed in long so lastKey - firstKey cannot overflow for extreme CIDs.
        long span = (long) widths.lastKey() - widths.firstKey() + 1;
        // Gap filling only when CIDs are non-negative and the span is at most 65536, bounding the
        // array that is allocated.
        if (w.size() > MAX_ARRAY_ELEMENTS && widths.firstKey() >= 0 && span <= MAX_CID_SPAN) {
            int[] all = new int[(int) span];
            Arrays.fill(all, gapWidth);
            // Each CID's index is its offset from the first key; CIDs absent from the map keep
            // gapWidth.
            widths.forEach((cid, width) -> all[cid - widths.firstKey()] = width);
            return contiguous(widths.firstKey(), all);
        }
        return w;
    }

    /** Valid /W array: [cid cid w] for const-width runs and [cid [w1 ... wn]] for single widths. */
    private static COSArray runs(SortedMap<Integer, Integer> widths, boolean mergeSingles) {
        int n = widths.size();
        int[] cids = new int[n];
        int[] ws = new int[n];
        int k = 0;
        for (Map.Entry<Integer, Integer> e : widths.entrySet()) {
            cids[k] = e.getKey();
            ws[k++] = e.getValue();
        }
        COSArray out = new COSArray();
        COSArray open = null; // element which may receive further singles
        int openNext = 0; // cid the open element expects as next
        for (int i = 0; i < n; ) {
            int end = i;
            // A run needs consecutive CIDs all with the width of its first entry; for 5→500,
            // 6→500, 7→500 it yields [5 7 500].
            while (end + 1 < n && cids[end + 1] == cids[end] + 1 && ws[end + 1] == ws[i]) {
                end++;
            }
            // A range closes any open single-width array, since the next single cannot continue it
            // after the range.
            if (end > i) {
                out.add(COSInteger.get(cids[i]));
                out.add(COSInteger.get(cids[end]));
                out.add(COSInteger.get(ws[i]));
                open = null;
            } else if (mergeSingles && open != null && cids[i] == openNext
                    && open.size() < MAX_ARRAY_ELEMENTS) {
                open.add(COSInteger.get(ws[i]));
                openNext++;
            } else {
                open = new COSArray();
                open.add(COSInteger.get(ws[i]));
                out.add(COSInteger.get(cids[i]));
                out.add(open);
                openNext = cids[i] + 1;
            }
            i = end + 1;
        }
        return out;
    }
}
