package org.brarilio.tools.commons.pdf2md;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Text fragment with position and formatting attributes, independent of any PDF API types.
 */
final class PosRun {
    String text;
    double x;      // left x
    double y;      // baseline y
    double width;  // width in pt
    double fontSizePt;
    String fontFamily;
    boolean bold;
    boolean italic;
    boolean underline;
    boolean strike;
    boolean monospace;
    boolean rtl;
    /** 0xRRGGBB fill color. */
    int colorRgb;
    /**
     * Invisible text, typically an OCR layer over a scanned image.
     */
    boolean invisible;
    /** Link target URI for link runs; null otherwise. */
    String linkUri;
    /**
     * 0-based target page for internal-link runs; -1 otherwise.
     */
    int linkTargetPage = -1;
    /** Structure-tree role from a Tagged PDF (e.g. "H1", "P"), null when untagged. */
    String structRole;

    /**
     * Sorts the runs into bands by ascending y, then by x within a band.
     *
     * <p>A run starts a new band when its distance in y from the band's first run or from the
     * previous run exceeds the tolerance, so a band cannot run away down the page.</p>
     */
    static void sortReadingOrder(final List<PosRun> runs, final RowTolerance tol) {
        if (runs.size() < 2) {
            return;
        }
        // Banding works on a sorted copy so that the original list can still be sorted by band
        // afterwards.
        final List<PosRun> byY = new ArrayList<>(runs);
        byY.sort(Comparator.comparingDouble(r -> r.y));
        // An identity map is needed because equal-looking runs that are distinct objects must each
        // keep their own band.
        final Map<PosRun, Integer> band = new IdentityHashMap<>();
        int b = 0;
        PosRun anchor = byY.get(0);
        PosRun prev = byY.get(0);
        for (final PosRun r : byY) {
            // Checking against the anchor as well as the previous run stops a chain of small steps
            // from merging a whole column into one band; for example, with a tolerance of 3, runs
            // at y 0, 2, 4 and 6 split at 4, because 4 - 0 > 3.
            if (r.y - anchor.y > tol.between(anchor, r) || r.y - prev.y > tol.between(prev, r)) {
                b++;
                anchor = r;
            }
            band.put(r, b);
            prev = r;
        }
        // Within a band, runs are ordered only by x, whatever their y; runs with equal x keep
        // their y order because the sort is stable.
        runs.sort(Comparator.<PosRun>comparingInt(band::get).thenComparingDouble(r -> r.x));
    }

    /** y-distance beyond which {@link #sortReadingOrder} starts a new band. */
    @FunctionalInterface
    interface RowTolerance {
        /**
         * The tolerance is asked for each pair, so it may depend on the runs, e.g. on their font
         * sizes.
         */
        double between(PosRun first, PosRun second);
    }
}
