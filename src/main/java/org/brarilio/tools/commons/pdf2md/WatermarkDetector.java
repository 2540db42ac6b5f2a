package org.brarilio.tools.commons.pdf2md;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Detects watermarks (large, faint, repeated text) so they can be excluded —
 * a watermark is not document content.
 *
 * <p>Heuristic: a watermark text (i) occurs at least twice, (ii) is near-white
 * (almost invisible), and (iii) is far larger than body text. All conditions
 * must hold for every occurrence.
 */
final class WatermarkDetector {

    /** A text that occurs at least this many times is a watermark candidate. */
    private static final int MIN_REPEATS = 2;
    /** RGB channel at or above this is "near-white" (sits on a white page, invisible). */
    private static final int MIN_CHANNEL = 224;
    /** Minimum text length — keeps very short, likely-coincidental strings out. */
    private static final int MIN_TEXT_LEN = 4;
    /** Minimum font size of a watermark relative to the body text size. */
    private static final double MIN_SIZE_RATIO = 1.8;

    private WatermarkDetector() {}

    /** Set of {@link PosRun}s judged to be watermarks across {@code runs}. */
    static Set<PosRun> detect(List<PosRun> runs) {
        // A body size of 0 or less makes every group fail the size test below, so nothing is
        // excluded.
        double bodySize = LayoutReconstructor.bodySize(runs);
        Map<String, List<PosRun>> byText = new LinkedHashMap<>();
        for (PosRun r : runs) {
            if (r.text == null || r.invisible) continue;
            // Case and whitespace are folded, so "DRAFT" and " draft " count as repeats of one
            // text.
            String norm = r.text.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            if (norm.length() < MIN_TEXT_LEN) continue;
            byText.computeIfAbsent(norm, k -> new ArrayList<>()).add(r);
        }
        Set<PosRun> excluded = new HashSet<>();
        for (List<PosRun> group : byText.values()) {
            // A text seen once is kept as content, however large or pale.
            if (group.size() < MIN_REPEATS) continue;
            boolean allQualify = true;
            for (PosRun r : group) {
                // One non-qualifying occurrence keeps the whole group, so real text that happens
                // to repeat is not lost.
                if (!isNearWhite(r.colorRgb)
                        || bodySize <= 0 || r.fontSizePt < MIN_SIZE_RATIO * bodySize) {
                    allQualify = false; break;
                }
            }
            if (allQualify) excluded.addAll(group);
        }
        return excluded;
    }

    private static boolean isNearWhite(int rgb) {
        // Alpha bits above bit 23 are masked away; only the three colour channels count.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        return r >= MIN_CHANNEL && g >= MIN_CHANNEL && b >= MIN_CHANNEL;
    }
}
