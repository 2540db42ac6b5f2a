package org.brarilio.tools.commons.text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

/**
 * Glyph-variant preference for font resolution.
 * <p>
 * Character codes whose glyph is a variant (a glyph name with a '.' suffix,
 * such as "one.onum") are ordered after the codes of plain glyphs.
 */
public final class GlyphVariants {

    private GlyphVariants() {
    }

    /**
     * Reorder {@code codes}: sorted ascending, plain glyphs first, variants
     * after (both in ascending order). Variants stay included.
     */
    public static List<Integer> plainFirst(PDFont font, Collection<Integer> codes) {
        List<Integer> out = new ArrayList<>(codes);
        Collections.sort(out);
        List<Integer> variants = new ArrayList<>();
        // removeIf moves variants into the second list in the same pass; add returns true, so
        // every variant is removed from out. Order is kept, e.g. [5,2,7] with 5 a variant gives
        // [2,7,5].
        out.removeIf(c -> isVariant(font, c) && variants.add(c));
        out.addAll(variants);
        return out;
    }

    /** True for variation glyphs: glyph names with a '.' suffix (one.tnum...). */
    public static boolean isVariant(PDFont font, int code) {
        String name = null;
        try {
            if (font instanceof PDSimpleFont simple && simple.getEncoding() != null) {
                name = simple.getEncoding().getName(code);
            } else if (font instanceof PDType0Font t0
                    && t0.getDescendantFont() instanceof PDCIDFontType2 cid
                    && cid.getTrueTypeFont() != null
                    && cid.getTrueTypeFont().getPostScript() != null) {
                name = cid.getTrueTypeFont().getPostScript().getName(cid.codeToGID(code));
            }
        } catch (Exception ignored) {
            // unresolvable name: treat as plain, keep the code
        }
        // The index must be > 0, so a name starting with '.' is plain; e.g. "one.onum" is a
        // variant, ".notdef" is not.
        return name != null && name.indexOf('.') > 0;
    }
}
