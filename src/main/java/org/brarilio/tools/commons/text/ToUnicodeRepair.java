package org.brarilio.tools.commons.text;

import java.io.IOException;
import java.text.Normalizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.IntPredicate;

import org.apache.fontbox.cmap.CMap;
import org.apache.fontbox.cmap.CMapParser;
import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.GlyphTable;
import org.apache.fontbox.ttf.PostScriptTable;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

/**
 * Normalizes PDF {@code /ToUnicode} text.
 * <p><b>This class never parses content streams and never positions text.</b> It only decides, per code, <i>what
 * string</i> the font's glyph means, falling back to the embedded TrueType font's own cmap where the
 * {@code /ToUnicode} is empty or collapses several letters onto one whitespace character.
 *
 * @see LegacyTurkishEncoding
 * @see IndicGlyphTruth
 */
public final class ToUnicodeRepair {

    /** Minimum distinct true letters mapped to one whitespace code before we believe a collapse. */
    private static final int MIN_COLLAPSED_GLYPHS = 3;

    /** Fraction of <i>named</i> codes that a whitespace code must absorb before we call its embedded names the truth. */
    private static final double MIN_COLLAPSED_SHARE = 0.5;

    private static final int MAX_CODE = 0xFFFF;

    /** Fonts are analyzed once; the result is reused for every code. WeakHashMap lets the font die with the document. */
    private static final Map<PDFont, Set<String>> COLLAPSED = Collections.synchronizedMap(new WeakHashMap<>());

    private static final Map<PDFont, Boolean> UNMAPPED_GLYPH_IDS = Collections.synchronizedMap(new WeakHashMap<>());

    /** Whether this font maps U+0009 to a glyph but U+0020 to none (tab acts as the word space). */
    private static final Map<PDFont, Boolean> TAB_WORD_SPACE = Collections.synchronizedMap(new WeakHashMap<>());

    /** Marker for a missing or unreadable {@code /ToUnicode}. */
    private static final Object NO_CMAP = new Object();

    /** Marker for a {@code /ToUnicode} given as a predefined CMap name instead of a stream. */
    private static final Object NAMED_CMAP = new Object();

    private ToUnicodeRepair() {}

    /**
     * The string for one drawn code.
     *
     * @param font     the drawn font, may be {@code null}
     * @param code     the PDF character code the glyph was drawn from
     * @param decoded  PDFBox's decoding of the code, before any repair
     */
    public static String repair(final PDFont font, final int code, final String decoded) {
        final String lit = LegacyTurkishEncoding.remap(font, decoded);
        if (font == null || !(font instanceof PDType0Font) && !(font instanceof PDTrueTypeFont)) {
            return lit;
        }
        try {
            // A Type0 font with Identity glyph ids and an empty or named ToUnicode has no other
            // text source, so the embedded cmap wins outright and the decoded string is only the
            // fallback.
            if (font instanceof PDType0Font && unmappedGlyphIds(font)) {
                final String own = embeddedUnicode(font, code);
                return own != null ? own : lit;
            }
            // Only a single blank character is questioned; a collapse is believed only when the
            // font as a whole shows it, the embedded name is a real differing letter, and the
            // glyph actually draws ink.
            if (lit != null && lit.length() == 1 && lit.isBlank()) {
                final String own = embeddedUnicode(font, code);
                if (own != null && differs(own, lit) && !own.isBlank() && collapsed(font).contains(lit) && inked(font,
                        code)) {
                    return own;
                }
            }
            if (!(font instanceof PDType0Font)) {
                return lit;
            }
            // Indic glyph repair applies to Type0 fonts only; simple TrueType fonts stop after the
            // whitespace check.
            return IndicGlyphTruth.repair(font, code, lit);
        } catch (final Exception e) {
            return lit; // a bad repair must never take the extraction down
        }
    }

    /**
     * Whether this font's {@code ToUnicode} maps {@code U+0009} to a glyph but {@code U+0020} to none, i.e. the author
     * uses a drawn tab as the word space.
     */
    public static boolean tabIsWordSpace(final PDFont font) {
        final Boolean cached = TAB_WORD_SPACE.get(font);
        if (cached != null) {
            return cached;
        }
        boolean result = false;
        try {
            final Object parsed = parseToUnicode(font);
            if (parsed instanceof CMap) {
                final CMap cm = (CMap) parsed;
                result = cm.getCodesFromUnicode("\t") != null && cm.getCodesFromUnicode(" ") == null;
                // A simple font whose decoding yields a space for any single-byte code already has a word space.
                if (result && !(font instanceof PDType0Font)) {
                    // One blank decoding among the 256 single-byte codes is enough to drop the tab
                    // rule, so the loop stops on the first hit.
                    for (int code = 0x00; code <= 0xFF && result; code++) {
                        result = !" ".equals(font.toUnicode(code));
                    }
                }
            }
        } catch (final Exception e) {
            result = false;
        }
        // Failures are cached as false too, so a broken ToUnicode is parsed only once per font.
        TAB_WORD_SPACE.put(font, result);
        return result;
    }

    /** Compatibility comparison: strings equal under NFKC (e.g. a ligature and its letter sequence) do not differ. */
    private static boolean differs(final String own, final String lit) {
        // Exact equality is checked first to skip the two normalizations in the common case.
        return !own.equals(lit)
                && !Normalizer.normalize(own, Normalizer.Form.NFKC).equals(Normalizer.normalize(lit, Normalizer.Form.NFKC));
    }

    /**
     * Glyphs addressed by Identity glyph ids, with a {@code ToUnicode} that is named or holds no mappings: the
     * embedded font's own cmap is then the only source of text.
     */
    private static boolean unmappedGlyphIds(final PDFont font) {
        final Boolean cached = UNMAPPED_GLYPH_IDS.get(font);
        if (cached != null) {
            return cached;
        }
        // Both conditions are needed: Identity codes make the code a glyph id, and only an empty
        // or named ToUnicode leaves the embedded cmap as the sole source.
        final boolean result = glyphIdCodes(font) && emptyToUnicode(font);
        UNMAPPED_GLYPH_IDS.put(font, result);
        return result;
    }

    private static boolean emptyToUnicode(final PDFont font) {
        final Object parsed = parseToUnicode(font);
        // A parsed CMap with only CID mappings counts as empty here, just like a named one.
        return parsed == NAMED_CMAP || parsed instanceof CMap && !((CMap) parsed).hasUnicodeMappings();
    }

    /**
     * Glyph ids used as codes: Identity-H/V encoding and CIDToGIDMap Identity (absent means Identity).
     */
    static boolean glyphIdCodes(final PDFont font) {
        try {
            final PDType0Font t0 = (PDType0Font) font;
            final COSBase enc = t0.getCOSObject().getDictionaryObject(COSName.ENCODING);
            // Any Identity-H or Identity-V name qualifies; a non-name encoding such as an embedded
            // CMap stream never does.
            if (!(enc instanceof COSName) || !((COSName) enc).getName().startsWith("Identity-")) {
                return false;
            }
            final COSBase map = t0.getDescendantFont().getCOSObject().getDictionaryObject(COSName.CID_TO_GID_MAP);
            // An embedded CIDToGIDMap stream does not keep codes equal to glyph ids.
            return map == null || map instanceof COSName && ((COSName) map).getName().equals("Identity");
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Which codes the {@code ToUnicode} states an opinion about. Simple fonts count every code; a named
     * {@code ToUnicode} counts none; a missing or unparseable one counts every code.
     */
    public static IntPredicate explicitMapping(final PDFont font) {
        if (!(font instanceof PDType0Font)) {
            return code -> true;
        }
        final Object parsed = parseToUnicode(font);
        if (parsed instanceof CMap) {
            final CMap tu = (CMap) parsed;
            return code -> tu.toUnicode(code) != null;
        }
        // A named ToUnicode has no readable entries, so it claims no code; a missing one leaves
        // every code open to the caller.
        final boolean nothingToAsk = parsed != NAMED_CMAP;
        return code -> nothingToAsk;
    }

    private static Object parseToUnicode(final PDFont font) {
        try {
            final COSBase tu = font.getCOSObject().getDictionaryObject(COSName.TO_UNICODE);
            if (tu instanceof COSName) {
                // A predefined CMap name: there is no stream to parse.
                return NAMED_CMAP;
            }
            if (!(tu instanceof COSStream)) {
                return NO_CMAP;
            }
            // The view is closed after parsing; the stream itself stays with the document.
            try (RandomAccessRead in = ((COSStream) tu).createView()) {
                final CMap cmap = new CMapParser().parse(in);
                return cmap != null ? cmap : NO_CMAP;
            }
        } catch (final Exception e) {
            return NO_CMAP;
        }
    }

    private static Set<String> collapsed(final PDFont font) {
        final Set<String> cached = COLLAPSED.get(font);
        if (cached != null) {
            return cached;
        }
        Set<String> result;
        try {
            result = computeCollapsed(font);
        } catch (final Exception e) {
            // An analysis failure is cached as an empty set, so no code of that font is ever
            // repaired as a collapse.
            result = Collections.emptySet();
        }
        COLLAPSED.put(font, result);
        return result;
    }

    /**
     * The whitespace strings onto which the {@code ToUnicode} collapses enough distinct, inked, embedded letters to be
     * considered a lie.
     */
    private static Set<String> computeCollapsed(final PDFont font) throws IOException {
        final TrueTypeFont ttf = trueType(font);
        if (ttf == null) {
            return Collections.emptySet();
        }
        // Type0 codes are scanned up to 0xFFFF, simple fonts only over single bytes, so the scan
        // costs up to 65,536 lookups once per font.
        final int maxCode = font instanceof PDType0Font ? MAX_CODE : 0xFF;
        final int numGlyphs = ttf.getNumberOfGlyphs();
        final IntPredicate explicit = explicitMapping(font);
        // whitespace string -> distinct embedded letters drawn under it, and how many codes map to it
        final Map<String, Set<String>> letters = new HashMap<>();
        final Map<String, Integer> glyphs = new HashMap<>();
        int named = 0;
        for (int code = 0; code <= maxCode; code++) {
            final int gid = gid(font, code);
            // Glyph 0 is .notdef and ids at or past the glyph count are not in the font, so
            // neither can testify.
            if (gid > 0 && gid < numGlyphs && explicit.test(code)) {
                final String tu = font.toUnicode(code);
                if (tu != null && tu.length() == 1) {
                    final String own = ownUnicode(ttf, gid);
                    if (own != null && !own.isBlank() && inked(ttf, gid)) {
                        // Only inked glyphs with a non-blank embedded name count toward the share,
                        // so real space glyphs do not dilute it.
                        named++;
                        if (tu.isBlank() && differs(own, tu)) {
                            letters.computeIfAbsent(tu, k -> new HashSet<>())
                                    .add(Normalizer.normalize(own, Normalizer.Form.NFKC));
                            glyphs.merge(tu, 1, Integer::sum);
                        }
                    }
                }
            }
        }
        final Set<String> out = new HashSet<>();
        for (final Map.Entry<String, Set<String>> e : letters.entrySet()) {
            // Both rules must hold. With 40 named codes, a space absorbing 20 codes of at least 3
            // distinct letters is a collapse; 19 codes or only 2 letters is not.
            if (e.getValue().size() >= MIN_COLLAPSED_GLYPHS
                    && glyphs.get(e.getKey()).intValue() >= MIN_COLLAPSED_SHARE * named) {
                out.add(e.getKey());
            }
        }
        // The shared empty set is returned for the common case instead of a fresh, unused set.
        return out.isEmpty() ? Collections.emptySet() : out;
    }

    // ---- embedded-name layer -------------------------------------------------------------------------------------

    /**
     * Reads the font's own {@code cmap} (or, failing that, its {@code post} glyph name) for the glyph drawn by this
     * code.
     *
     * @param font the PDF font
     * @param code the PDF character code
     * @return the embedded string for this code, or {@code null} when the font does not name the glyph
     */
    public static String embeddedUnicode(final PDFont font, final int code) {
        try {
            final TrueTypeFont ttf = trueType(font);
            // No TrueType font or glyph 0 yields null, so callers fall back to the decoded string.
            final int gid = ttf == null ? 0 : gid(font, code);
            return gid <= 0 ? null : ownUnicode(ttf, gid);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * The embedded TrueType font behind this PDF font. {@code null} for Type1, CFF and non-embedded fonts.
     */
    static TrueTypeFont trueType(final PDFont font) {
        if (!font.isEmbedded()) {
            return null;
        }
        if (font instanceof PDType0Font && ((PDType0Font) font).getDescendantFont() instanceof PDCIDFontType2) {
            return ((PDCIDFontType2) ((PDType0Font) font).getDescendantFont()).getTrueTypeFont();
        }
        if (font instanceof PDTrueTypeFont) {
            return ((PDTrueTypeFont) font).getTrueTypeFont();
        }
        return null;
    }

    static int gid(final PDFont font, final int code) {
        try {
            if (font instanceof PDType0Font) {
                return ((PDType0Font) font).codeToGID(code);
            }
            if (!(font instanceof PDTrueTypeFont)) {
                return 0;
            }
            return ((PDTrueTypeFont) font).codeToGID(code);
        } catch (final Exception e) {
            return 0;
        }
    }

    /** Whether the glyph drawn by this code has any contours. */
    private static boolean inked(final PDFont font, final int code) {
        final TrueTypeFont ttf = trueType(font);
        return ttf != null && inked(ttf, gid(font, code));
    }

    private static boolean inked(final TrueTypeFont ttf, final int gid) {
        try {
            final GlyphTable glyf = ttf.getGlyph();
            if (glyf == null) {
                // A font without a glyf table cannot prove a glyph blank, so it is treated as
                // inked.
                return true; // nothing known: do not censor through ignorance
            }
            final GlyphData g = glyf.getGlyph(gid);
            // Zero contours means an empty glyph; composite glyphs report a negative count and
            // still count as inked.
            return g != null && g.getNumberOfContours() != 0;
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * The character under this glyph: the best usable code point the Unicode cmap maps to it, else the Adobe glyph
     * list reading of its {@code post} name.
     */
    private static String ownUnicode(final TrueTypeFont ttf, final int gid) {
        try {
            // Several code points may share one glyph; the lowest rank wins and the lower code
            // point breaks ties.
            final CmapLookup cmap = ttf.getUnicodeCmapLookup(true);
            final List<Integer> codes = cmap == null ? null : cmap.getCharCodes(gid);
            if (codes != null && !codes.isEmpty()) {
                // Prefer the lowest rank, then the lowest code point.
                int best = -1;
                for (final int cp : codes) {
                    // Thai private-use cells are folded before the usability test, since the
                    // private use area itself is rejected.
                    final int folded = foldThaiPua(cp);
                    if (!usable(folded)) {
                        continue;
                    }
                    if (best < 0 || rank(folded) < rank(best) || rank(folded) == rank(best) && folded < best) {
                        best = folded;
                    }
                }
                return best < 0 ? null : new String(Character.toChars(best));
            }
            final PostScriptTable post = ttf.getPostScript();
            final String name = post == null ? null : post.getName(gid);
            if (name == null || name.equals(".notdef")) {
                return null;
            }
            final String u = GlyphList.getAdobeGlyphList().toUnicode(name);
            // Only names that resolve to exactly one UTF-16 unit are used; ligature names and
            // supplementary characters yield null.
            if (u == null || u.length() != 1) {
                return null;
            }
            final int folded = foldThaiPua(u.charAt(0));
            return usable(folded) ? new String(Character.toChars(folded)) : null;
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Standard Thai characters for the private-use cells starting at U+F700, by offset from that start.
     */
    private static final String THAI_PUA = "\u0e10\u0e34\u0e35\u0e36\u0e37\u0e48\u0e49\u0e4a\u0e4b\u0e4c"
            + "\u0e48\u0e49\u0e4a\u0e4b\u0e4c\u0e0d\u0e31\u0e4d\u0e47\u0e48\u0e49\u0e4a\u0e4b\u0e4c\u0e38\u0e39\u0e3a";

    private static int foldThaiPua(final int cp) {
        // The table covers offsets 0 to 26, so only U+F700 through U+F71A are folded; other values
        // pass through unchanged.
        return cp >= 0xF700 && cp < 0xF700 + THAI_PUA.length() ? THAI_PUA.charAt(cp - 0xF700) : cp;
    }

    /** Excludes controls, the BMP private use area, planes 15 and 16, U+FFFD and U+FFFF. */
    private static boolean usable(final int cp) {
        // The bound below 0xF0000 keeps the supplementary planes up to plane 14 and drops the two
        // private-use planes.
        return cp >= 0x20 && !(cp >= 0x7F && cp < 0xA0) && !(cp >= 0xE000 && cp <= 0xF8FF) && cp < 0xF0000
                && cp != 0xFFFD && cp != 0xFFFF;
    }

    /**
     * Selection priority: ordinary characters first, then Arabic Presentation Forms-B, then radicals, compatibility
     * ideographs and the remaining presentation forms.
     */
    private static int rank(final int cp) {
        if (cp >= 0xFE70 && cp <= 0xFEFF) { // Arabic Presentation Forms-B
            return 1;
        }
        final boolean variant = cp >= 0x2E80 && cp <= 0x2FDF   // CJK Radicals Supplement, Kangxi Radicals
                || cp >= 0xF900 && cp <= 0xFAFF                // CJK Compatibility Ideographs
                || cp >= 0xFB00 && cp <= 0xFDFF;               // Alphabetic Presentation Forms, Arabic Presentation Forms-A
        return variant ? 2 : 0;
    }

}
