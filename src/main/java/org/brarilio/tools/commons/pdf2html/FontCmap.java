package org.brarilio.tools.commons.pdf2html;

import java.util.List;

import org.apache.fontbox.ttf.CmapLookup;

/** Wraps a font cmap lookup with exception-safe forward and reverse lookups. */
final class FontCmap {
  private final CmapLookup lookup;

  FontCmap(CmapLookup lookup) {
    this.lookup = lookup;
  }

  /** glyph id for {@code codepoint}, or {@code 0} (notdef) when the lookup fails. */
  int glyphId(int codepoint) {
    try {
      // Any failure maps to glyph 0, which callers treat as "no glyph" (kerning skips gid <= 0).
      return lookup.getGlyphId(codepoint);
    } catch (Exception e) {
      return 0;
    }
  }

  /** The codepoint a glyph is reachable at, or {@code -1}. Prefers a codepoint outside the
   *  private use area, then the smallest one. */
  int codepointForGid(int gid) {
    try {
      List<Integer> cps = lookup.getCharCodes(gid);
      if (cps == null || cps.isEmpty())
        return -1;
      int best = -1;
      for (int cp : cps) {
        // Codepoint 0 and negative codes are skipped, so a glyph reachable only there yields -1.
        if (cp <= 0)
          continue;
        // The order of codepoints in the list does not change the result, because prefer picks the
        // same winner whichever argument comes first.
        best = best < 0 ? cp : prefer(best, cp);
      }
      return best;
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Ranks two positive codepoints: a non-private one beats a private-use one, and otherwise the
   * smaller wins.
   */
  private static int prefer(int a, int b) {
    boolean pa = isPua(a);
    boolean pb = isPua(b);
    if (pa != pb)
      return pa ? b : a; // prefer a real Unicode codepoint over a private-use alias
    // Example: for {0xF041, 0x41, 0x61} the result is 0x41, a non-private code and the smallest of
    // those.
    return Math.min(a, b);
  }

  private static boolean isPua(int cp) {
    // Only the Basic Multilingual Plane private use block counts; supplementary private-use
    // codepoints are ranked like any other.
    return cp >= 0xE000 && cp <= 0xF8FF;
  }
}
