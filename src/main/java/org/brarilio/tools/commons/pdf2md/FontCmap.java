package org.brarilio.tools.commons.pdf2md;

import java.util.List;

import org.apache.fontbox.ttf.CmapLookup;

/**
 * Wraps a font's {@code cmap} so codepoints and glyph ids can be mapped in both directions.
 *
 * <p>Uses {@link CmapLookup#getCharCodes(int)} for the reverse map, preferring codepoints
 * outside the Private Use Area.
 */
final class FontCmap {

    private final CmapLookup lookup;

    FontCmap(CmapLookup lookup) {
        this.lookup = lookup;
    }

    /**
     * Glyph id for a codepoint, or {@code 0} (".notdef") when the font has no such glyph.
     */
    int glyphId(int codepoint) {
        try {
            return lookup.getGlyphId(codepoint);
        } catch (Exception e) {
            return 0;
        }
    }

    /** A Unicode codepoint that draws glyph {@code gid} in this font, or {@code -1}. */
    int codepointForGid(int gid) {
        try {
            List<Integer> cps = lookup.getCharCodes(gid);
            if (cps == null || cps.isEmpty()) {
                return -1;
            }
            int best = -1;
            for (int cp : cps) {
                // Codepoint 0 and negative values are never returned.
                if (cp <= 0) {
                    continue;
                }
                // The first positive codepoint becomes the start value; later ones replace it only
                // when preferred.
                best = best < 0 ? cp : prefer(best, cp);
            }
            return best;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Prefer a non-Private-Use codepoint over a Private-Use one; among peers, the lower code. */
    private static int prefer(int a, int b) {
        boolean pa = isPua(a);
        boolean pb = isPua(b);
        if (pa != pb) {
            return pa ? b : a;
        }
        return Math.min(a, b);
    }

    private static boolean isPua(int cp) {
        // Only the Basic Multilingual Plane private use range, U+E000 to U+F8FF, counts.
        return cp >= 0xE000 && cp <= 0xF8FF;
    }
}
