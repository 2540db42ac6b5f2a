package org.brarilio.tools.commons.pdf2pptx;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.brarilio.tools.commons.text.ToUnicodeRepair;

/**
 * Resolves a single character code to visible Unicode via the cascade
 * <b>ToUnicode (repaired) → font encoding → the Adobe Glyph List by glyph name</b>.
 */
final class GlyphTextResolver {

    private GlyphTextResolver() {
    }

    static String resolve(PDFont font, int code) {
        // 1. ToUnicode, passed through the repair step
        try {
            // An empty repaired result counts as a miss, so resolution falls through to the
            // encoding lookup.
            String u = ToUnicodeRepair.repair(font, code, font.toUnicode(code));
            if (u != null && !u.isEmpty()) {
                return u;
            }
        } catch (Exception ignore) {
        }
        // 2. font encoding + Adobe Glyph List
        try {
            // Only simple fonts carry a code-to-glyph-name encoding. Composite fonts stop after
            // the ToUnicode step.
            if (!(font instanceof PDSimpleFont simple)) {
                return null; // not a simple font: no encoding to consult
            }
            Encoding enc = simple.getEncoding();
            if (enc == null) {
                return null;
            }
            String name = enc.getName(code);
            if (name == null || ".notdef".equals(name)) {
                return null;
            }
            // The Adobe Glyph List maps names to text, for example "A" to "A". Unknown names yield
            // null.
            String u = GlyphList.getAdobeGlyphList().toUnicode(name);
            return (u == null || u.isEmpty()) ? null : u;
        } catch (Exception ignore) {
            return null;
        }
    }
}
