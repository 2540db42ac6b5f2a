package org.brarilio.tools.commons.ps2pdf;

import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

/**
 * Glyph name to Unicode look-ups through the Adobe Glyph List, including uniXXXX and uXXXX[XX]
 * names.
 */
final class GlyphNames {

    private GlyphNames() {
    }

    /**
     * @return the code point of a glyph name that stands for a single character, or -1
     */
    static int aglCodePoint(String name) {
        String s = name == null ? null : GlyphList.getAdobeGlyphList().toUnicode(name);
        // A name that maps to more than one code point gives -1 here. glyphNameToUnicode takes the
        // first of them instead.
        if (s == null || s.isEmpty() || s.codePointCount(0, s.length()) != 1) {
            return -1;
        }
        return s.codePointAt(0);
    }

    /**
     * @return the (first) code point of a glyph name, or 0 if the name is unknown
     */
    static int glyphNameToUnicode(String name) {
        String s = name == null ? null : GlyphList.getAdobeGlyphList().toUnicode(name);
        // 0 also means unknown, so a name that maps to U+0000 cannot be told apart from an unknown
        // one.
        return s == null || s.isEmpty() ? 0 : s.codePointAt(0);
    }
}
