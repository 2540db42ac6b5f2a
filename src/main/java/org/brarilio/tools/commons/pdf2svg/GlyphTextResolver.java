package org.brarilio.tools.commons.pdf2svg;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.brarilio.tools.commons.text.ToUnicodeRepair;

/**
 * Resolves a PDF glyph code to a Unicode string.
 *
 * <ol>
 *   <li>{@link PDFont#toUnicode(int)} — the ToUnicode CMap, run through
 *       {@link ToUnicodeRepair}.</li>
 *   <li>font Encoding glyph name → Adobe Glyph List for simple fonts.</li>
 * </ol>
 */
final class GlyphTextResolver {

    private GlyphTextResolver() {
    }

    /** Returns the mapped text, or {@code null} when no mapping is found or the glyph is {@code .notdef}. */
    static String resolve(PDFont font, int code) {
        try {
            // ToUnicode is tried first, and its result is repaired before use.
            String u = ToUnicodeRepair.repair(font, code, font.toUnicode(code));
            // An empty mapping counts as missing, so the lookup falls through to the Encoding.
            if (u != null && !u.isEmpty()) {
                return u;
            }
        } catch (Exception ignored) {
            // ToUnicode lookup failed
        }
        try {
            // Only simple fonts have an Encoding, so composite fonts stop here.
            if (!(font instanceof PDSimpleFont simple)) {
                return null;
            }
            Encoding enc = simple.getEncoding();
            if (enc == null) {
                return null;
            }
            String name = enc.getName(code);
            // A .notdef glyph has no text, so null is returned for it rather than a replacement
            // character.
            if (name == null || ".notdef".equals(name)) {
                return null;
            }
            String u = GlyphList.getAdobeGlyphList().toUnicode(name);
            if (u == null || u.isEmpty()) {
                return null;
            }
            return u;
        } catch (Exception ignored) {
            return null;
        }
    }
}
