/*
 * Finds page images that cover nearly the full page height, are at most 30% of the page width, and
 * touch the left or right page edge within a tolerance. Any such image that no non-blank text run
 * overlaps goes into the returned set, for callers to exclude. detect applies the size and edge
 * tests and calls hasOverlappingText for the text check. Empty input or a non-positive page size
 * yields an empty set.
 */
package org.brarilio.tools.commons.pdf2md;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Heuristic decorative-image filter for tall, narrow side bars flush with a page edge.
 */
@SuppressWarnings("java:S1192")
final class DecorativeRailImageDetector {

    private DecorativeRailImageDetector() {
    }

    private static final double MIN_HEIGHT_RATIO = 0.85;
    private static final double MAX_WIDTH_RATIO = 0.30;

    static Set<PosImage> detect(List<PosImage> images,
            List<PosRun> runs, double pageWidthPt, double pageHeightPt) {
        Set<PosImage> excluded = new HashSet<>();
        if (images.isEmpty() || pageWidthPt <= 0 || pageHeightPt <= 0) {
            return excluded;
        }
        // The tolerance grows with page width: a 612 pt page gives max(6, 12.24) = 12.24 pt, while
        // any page narrower than 300 pt keeps the 6 pt floor.
        double edgeTol = Math.max(6.0, 0.02 * pageWidthPt);
        for (PosImage im : images) {
            if (im.heightPt < MIN_HEIGHT_RATIO * pageHeightPt
                    || im.widthPt > MAX_WIDTH_RATIO * pageWidthPt) {
                continue;
            }
            boolean flushLeft = im.x <= edgeTol;
            // The right-edge test measures the gap between the image's right side and the page
            // width, so an image that runs past the edge gives a negative gap and still counts as
            // flush.
            boolean flushRight = pageWidthPt - (im.x + im.widthPt) <= edgeTol;
            if (flushLeft || flushRight) {
                if (!hasOverlappingText(im, runs)) {
                    excluded.add(im);
                }
            }
        }
        return excluded;
    }

    private static boolean hasOverlappingText(PosImage im, List<PosRun> runs) {
        double top = im.y;
        double bottom = im.y + im.heightPt;
        double left = im.x;
        double right = im.x + im.widthPt;
        for (PosRun r : runs) {
            if (r.text == null || r.text.isBlank()) {
                continue;
            }
            double rLeft = r.x;
            double rRight = r.x + r.width;
            // A run's vertical extent is estimated from its baseline y: one font size above it and
            // 0.3 of the size below. A 10 pt run at y=100 spans 90 to 103 and overlaps the image
            // only if that band and its horizontal span both intersect the image box.
            double rTop = r.y - r.fontSizePt;
            double rBottom = r.y + r.fontSizePt * 0.3;
            if (rRight > left && rLeft < right && rBottom > top && rTop < bottom) {
                return true;
            }
        }
        return false;
    }
}
