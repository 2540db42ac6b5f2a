package org.brarilio.tools.commons.pdf2md;

import java.text.Normalizer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.font.encoding.ZapfDingbatsEncoding;

public final class SymbolFontHelper {

private SymbolFontHelper() {}

/** True if the font's base name indicates a symbol font ({@code Symbol}, {@code ZapfDingbats},
    {@code Wingdings}, ...) — whose ASCII codes index symbol glyphs, not letters. */
public static boolean isSymbolFont(PDFont font) {
    String n = baseName(font).toLowerCase();
    return n.contains("symbol") || n.contains("zapf") || n.contains("dingbat")
            || n.contains("webding") || n.contains("wingding") || n.contains("marlett");
}

/** Maps a single printable ASCII character of a ZapfDingbats font through the standard
    ZapfDingbats {@code Encoding} to its glyph name, then through the ZapfDingbats glyph list
    to the real Unicode text. Any other input, or a lookup that yields nothing, is returned
    unchanged. */
public static String symbolTruth(PDFont font, String u) {
    // Only a single character can be looked up in the encoding; longer, empty or null text passes
    // through untouched.
    if (u == null || u.length() != 1) return u;
    char c = u.charAt(0);
    // Restricted to printable ASCII 0x20..0x7E, the only codes whose meaning the lookup below is
    // meant to correct.
    if (c < 0x20 || c > 0x7e) return u;
    String n = baseName(font).toLowerCase();
    // The ZapfDingbats tables only hold for that font; other symbol fonts fall through unchanged.
    if (!(n.contains("zapf") || n.contains("dingbat"))) return u;
    try {
        String name = ZapfDingbatsEncoding.INSTANCE.getName(c);
        if (name == null || ".notdef".equals(name)) return u;
        String t = GlyphList.getZapfDingbats().toUnicode(name);
        if (t == null || t.isEmpty()) return u;
        return t;
    } catch (Exception e) {
        return u;
    }
}

/**
 * For an embedded {@link PDTrueTypeFont}, checks whether a precomposed uppercase letter with an
 * above-mark (e.g. {@code Á}) is actually drawn as the plain base capital: if the font carries an
 * orphan mark glyph and the suspect glyph's top lies within the band of the font's clean capitals,
 * the base letter is returned instead. Otherwise {@code tu} is returned unchanged.
 */
public static String diacriticGlyphTruth(PDFont font, int code, String tu) {
    if (tu == null || tu.length() != 1) return tu;
    char ec = tu.charAt(0);
    // plain ASCII carries no diacritic
    if (ec < 0x80) return tu;
    // Glyph outlines can only be read from an embedded TrueType program, so other fonts are left
    // as they are.
    if (!(font instanceof PDTrueTypeFont tf) || !font.isEmbedded()) return tu;
    String nfd = Normalizer.normalize(tu, Normalizer.Form.NFD);
    // NFD of a single accented capital yields exactly base plus one mark, e.g. "Á" becomes "A" +
    // U+0301; anything else is skipped.
    if (nfd.length() != 2 || !isAboveCombiningMark(nfd.charAt(1))) return tu; // only marks above the letter
    char base = nfd.charAt(0);
    if (base < 'A' || base > 'Z') return tu; // base must be an uppercase cap (the bound compares the drawn glyph to cap heights)
    try {
        TrueTypeFont ttf = tf.getTrueTypeFont();
        if (ttf == null || ttf.getGlyph() == null) return tu;
        final float upm = ttf.getUnitsPerEm();
        if (upm <= 0) return tu;
        int gid = tf.codeToGID(code);
        // GID 0 is .notdef, so a code without a real glyph cannot be measured.
        if (gid <= 0) return tu;
        GlyphData suspect = ttf.getGlyph().getGlyph(gid);
        // A negative contour count marks a composite glyph, which is not measured; an empty glyph
        // (zero contours) still passes.
        if (suspect == null || suspect.getNumberOfContours() < 0) return tu;
        // Tops are scaled to a 1000-unit em, e.g. yMax 1434 at 2048 upm gives about 700.
        double suspectTop = suspect.getYMaximum() * 1000.0 / upm;
        // Without a standalone mark glyph somewhere in the font there is no reason to think the
        // accent was drawn apart from its letter.
        if (!diacriticHasOrphanMark(font, tf, ttf, upm)) return tu;
        // The band is built once per font and kept until the font itself is no longer referenced
        // (weak keys).
        float[] band = DIACRITIC_CAP_BAND.computeIfAbsent(font,
                f -> buildDiacriticCapBand(f, tf, ttf, upm));
        if (band[2] < 3) return tu; // need a reference set of clean caps
        final double tol = 20; // tolerance in 1000-unit em units around the clean-cap band
        // A glyph carrying an accent would rise above the clean caps; a top inside the band plus
        // 20 means no mark, e.g. band 680..720 accepts 700.
        if (!(suspectTop >= band[0] - tol && suspectTop <= band[1] + tol)) return tu;
        return String.valueOf(base);
    } catch (Exception e) {
        return tu;
    }
}

/** Per-font cap band: {min top, max top, count} of clean uppercase glyphs, in 1000-unit em. */
private static final Map<PDFont, float[]> DIACRITIC_CAP_BAND =
        Collections.synchronizedMap(new WeakHashMap<>());

private static boolean isAboveCombiningMark(char c) {
    switch (c) {
        // only combining marks that sit above the letter
        case '\u0300': case '\u0301': case '\u0302': case '\u0303': case '\u0304':
        case '\u0306': case '\u0307': case '\u0308': case '\u030a': case '\u030c':
            return true;
        default:
            return false;
    }
}

/** Per-font cache of {@link #diacriticHasOrphanMark}. */
private static final Map<PDFont, Boolean> DIACRITIC_ORPHAN_MARK =
        Collections.synchronizedMap(new WeakHashMap<>());

/**
 * True when the font has a code 0..255 without {@code ToUnicode} text whose glyph is small
 * (width and height below 400/1000 em) and raised (bottom above 150), i.e. looks like a
 * standalone diacritic mark rather than a letter.
 */
private static boolean diacriticHasOrphanMark(PDFont font, PDTrueTypeFont tf,
        TrueTypeFont ttf, float upm) {
    // The whole 0..255 scan runs once per font; both true and false results are cached.
    return DIACRITIC_ORPHAN_MARK.computeIfAbsent(font, f -> {
        for (int c = 0; c <= 0xFF; c++) {
            try {
                String u = f.toUnicode(c);
                // Codes that already map to text are real characters, so only unmapped codes can
                // be orphan marks.
                if (u != null && !u.isEmpty()) continue;
                int gid = tf.codeToGID(c);
                if (gid <= 0) continue;
                GlyphData g = ttf.getGlyph().getGlyph(gid);
                if (g == null || g.getNumberOfContours() <= 0) continue;
                double w = (g.getXMaximum() - g.getXMinimum()) * 1000.0 / upm;
                double h = (g.getYMaximum() - g.getYMinimum()) * 1000.0 / upm;
                double minY = g.getYMinimum() * 1000.0 / upm;
                // A mark is small in both directions and lifted off the baseline, e.g. 250 wide,
                // 120 tall, bottom at 560.
                if (!(w > 0 && w < 400 && h > 0 && h < 400 && minY > 150)) continue;
                return true;
            } catch (Exception ignored) { }
        }
        return false;
    }).booleanValue();
}

/** Builds the per-font cap reference band from codes whose {@code ToUnicode} is a single
    letter A–Z: {min top, max top, count}. */
private static float[] buildDiacriticCapBand(PDFont font, PDTrueTypeFont tf,
        TrueTypeFont ttf, float upm) {
    // With no qualifying cap, min stays at Float.MAX_VALUE, so it is reported as 0 together with
    // count 0.
    float min = Float.MAX_VALUE, max = 0;
    int n = 0;
    for (int c = 0; c <= 0xFF; c++) {
        try {
            String u = font.toUnicode(c);
            // Only codes mapping to exactly one A–Z letter serve as reference caps.
            if (u == null || u.length() != 1 || u.charAt(0) < 'A' || u.charAt(0) > 'Z') continue;
            int gid = tf.codeToGID(c);
            if (gid <= 0) continue;
            GlyphData g = ttf.getGlyph().getGlyph(gid);
            if (g == null || g.getNumberOfContours() <= 0) continue;
            double top = g.getYMaximum() * 1000.0 / upm;
            min = (float) Math.min(min, top);
            max = (float) Math.max(max, top);
            n++;
        } catch (Exception ignored) { }
    }
    // Layout is {min, max, count}; callers check index 2 before trusting the band.
    return new float[] { n > 0 ? min : 0, max, n };
}

/**
 * Lowercase companion to {@link #diacriticGlyphTruth}: a precomposed lowercase letter with an
 * above-mark whose base is an x-height letter ({@code a c e m n o r s u v w x z}) is returned as
 * its base when the drawn glyph's top lies within the font's x-height band, i.e. the glyph
 * carries no mark.
 */
public static String diacriticGlyphTruthLowerXHeight(PDFont font, int code, String tu) {
    if (tu == null || tu.length() != 1) return tu;
    char ec = tu.charAt(0);
    // plain ASCII carries no diacritic
    if (ec < 0x80) return tu;
    if (!(font instanceof PDTrueTypeFont tf) || !font.isEmbedded()) return tu;
    String nfd = Normalizer.normalize(tu, Normalizer.Form.NFD);
    if (nfd.length() != 2 || !isAboveCombiningMark(nfd.charAt(1))) return tu;
    char base = nfd.charAt(0);
    // Letters with ascenders (b, d, h, ...) or descenders would distort the x-height band, so only
    // these bases are tested.
    if (LOWER_XHEIGHT_LETTERS.indexOf(base) < 0) return tu;
    try {
        TrueTypeFont ttf = tf.getTrueTypeFont();
        if (ttf == null || ttf.getGlyph() == null) return tu;
        final float upm = ttf.getUnitsPerEm();
        if (upm <= 0) return tu;
        int gid = tf.codeToGID(code);
        if (gid <= 0) return tu;
        GlyphData suspect = ttf.getGlyph().getGlyph(gid);
        if (suspect == null || suspect.getNumberOfContours() < 0) return tu;
        double suspectTop = suspect.getYMaximum() * 1000.0 / upm;
        if (!diacriticHasOrphanMark(font, tf, ttf, upm)) return tu;
        float[] band = DIACRITIC_XHEIGHT_BAND.computeIfAbsent(font,
                f -> buildDiacriticXHeightBand(f, tf, ttf, upm));
        // Fewer than three reference letters gives too narrow a band to judge from.
        if (band[2] < 3) return tu;
        final double tol = 20.0;
        if (!(suspectTop >= band[0] - tol && suspectTop <= band[1] + tol)) return tu;
        return String.valueOf(base);
    } catch (Exception e) {
        return tu;
    }
}

// lowercase x-height band from letters without ascenders: {min top, max top, count}
private static final Map<PDFont, float[]> DIACRITIC_XHEIGHT_BAND =
        Collections.synchronizedMap(new WeakHashMap<>());
private static final String LOWER_XHEIGHT_LETTERS = "acemnorsuvwxz";

private static float[] buildDiacriticXHeightBand(PDFont font, PDTrueTypeFont tf,
        TrueTypeFont ttf, float upm) {
    float min = Float.MAX_VALUE, max = 0;
    int n = 0;
    for (int c = 0; c <= 0xFF; c++) {
        try {
            String u = font.toUnicode(c);
            if (u == null || u.length() != 1 || LOWER_XHEIGHT_LETTERS.indexOf(u.charAt(0)) < 0) continue;
            int gid = tf.codeToGID(c);
            if (gid <= 0) continue;
            GlyphData g = ttf.getGlyph().getGlyph(gid);
            if (g == null || g.getNumberOfContours() <= 0) continue;
            double top = g.getYMaximum() * 1000.0 / upm;
            min = (float) Math.min(min, top);
            max = (float) Math.max(max, top);
            n++;
        } catch (Exception ignored) { }
    }
    // Same layout and empty-case handling as the cap band: {0, 0, 0} when no letter qualifies.
    return new float[] { n > 0 ? min : 0, max, n };
}

private static String baseName(PDFont font) {
    try {
        String n = font.getName();
        if (n == null) return "";
        // strip a subset prefix such as "ABCDEF+"
        if (n.length() > 7 && n.charAt(6) == '+') n = n.substring(7);
        return n;
    } catch (Exception e) {
        return "";
    }
}


}
