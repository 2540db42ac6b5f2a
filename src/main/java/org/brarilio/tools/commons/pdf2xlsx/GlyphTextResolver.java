package org.brarilio.tools.commons.pdf2xlsx;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.Normalizer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.brarilio.tools.commons.text.ToUnicodeRepair;

/** Resolves the displayed text for a PDF character code, reversing font mirroring. */
final class GlyphTextResolver {

    /** Band U+F020..U+F07E that mirrors ASCII 0x20..0x7E shifted by 0xF000. */
    private static final int MIRROR_LO = 0xF020;
    private static final int MIRROR_HI = 0xF07E;
    private static final int MIRROR_OFFSET = 0xF000;

    private static boolean containsMirroredChar(String u) {
        for (int i = 0; i < u.length(); i++) {
            char c = u.charAt(i);
            if (c >= MIRROR_LO && c <= MIRROR_HI) {
                return true;
            }
        }
        return false;
    }

    /** Minimum mapped codes and minimum in-band fraction for a font to count as mirror-encoded. */
    private static final int MIN_MIRRORED_CODES = 5;
    private static final double MIN_MIRRORED_FRACTION = 0.9;

    /** Per-font probe results, held weakly by font. */
    private static final java.util.Map<PDFont, Boolean> MIRROR_FONT_CACHE =
        java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
    /** Serializes probes, which temporarily swap System.err. */
    private static final Object PROBE_LOCK = new Object();

    private GlyphTextResolver() {}

    /** {@link #resolveMapped} plus presentation folding ({@link #foldArabicPresentationForms}). */
    static String resolve(PDFont font, int code) {
        String u = resolveMapped(font, code);
        return u == null ? null : foldArabicPresentationForms(u);
    }

    /** NFKC-folds Arabic presentation forms (U+FB50–FDFF / FE70–FEFE) to their base
     *  letters. Expansions that contain a space are left as-is. */
    static String foldArabicPresentationForms(String u) {
        StringBuilder sb = null;
        for (int i = 0; i < u.length(); i++) {
            char c = u.charAt(i);
            String folded = null;
            if ((c >= 0xFB50 && c <= 0xFDFF) || (c >= 0xFE70 && c <= 0xFEFE)) {
                String n = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFKC);
                // An expansion is used only if it differs from the input, is non-empty and has no
                // space.
                if (!n.isEmpty() && !n.equals(String.valueOf(c)) && n.indexOf(' ') < 0) {
                    folded = n; // skip whitespace-bearing expansions
                }
            }
            // The builder is made only at the first folded char, copying the prefix, so unchanged
            // strings are returned as the same instance.
            if (folded != null && sb == null) {
                sb = new StringBuilder(u.length() + 4).append(u, 0, i);
            }
            if (sb != null) {
                sb.append(folded != null ? folded : String.valueOf(c));
            }
        }
        return sb == null ? u : sb.toString();
    }

    /**
     * Repaired toUnicode mapping first; for simple fonts then the encoding's glyph name
     * looked up in the Adobe Glyph List, and finally the code itself as a character.
     * Codes below 0x20 on that last step yield null.
     */
    private static String resolveMapped(PDFont font, int code) {
        try {
            String raw = font.toUnicode(code);
            String u = ToUnicodeRepair.repair(font, code, raw);
            if (u != null && !u.isEmpty()) {
                // Only strings holding a char in the band pay the cost of the font probe.
                return containsMirroredChar(u) ? unmirrorIfFontQualifies(font, u) : u;
            }
        } catch (Exception ignored) {
            // fall through to encoding lookup
        }
        try {
            if (!(font instanceof PDSimpleFont simple)) {
                return null;
            }
            Encoding enc = simple.getEncoding();
            if (enc != null) {
                String name = enc.getName(code);
                if (name != null && !".notdef".equals(name)) {
                    String u = GlyphList.getAdobeGlyphList().toUnicode(name);
                    if (u != null && !u.isEmpty()) {
                        return u;
                    }
                }
            }
            // The cast keeps only the low 16 bits of the code.
            char c = (char) code;
            // Control codes below 0x20 give null, not a control char.
            if (c < 0x20) {
                return null;
            }
            return String.valueOf(c);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Shifts chars in {@code [0xF020..0xF07E]} back to {@code [0x20..0x7E]} when the font
     *  qualifies as mirror-encoded (probed once per font and cached) — no-op otherwise. */
    private static String unmirrorIfFontQualifies(PDFont font, String u) {
        // Double-checked under PROBE_LOCK, so each font is probed at most once even when threads
        // race.
        Boolean qualifies = MIRROR_FONT_CACHE.get(font);
        if (qualifies == null) {
            synchronized (PROBE_LOCK) {
                qualifies = MIRROR_FONT_CACHE.get(font);
                if (qualifies == null) {
                    qualifies = probeMirrorFontQuietly(font);
                    MIRROR_FONT_CACHE.put(font, qualifies);
                }
            }
        }
        // The Boolean from the map is never null here, so unboxing cannot fail.
        if (!qualifies) {
            return u;
        }
        StringBuilder sb = new StringBuilder(u);
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (c >= MIRROR_LO && c <= MIRROR_HI) {
                // Example: U+F041 becomes 0x41, the letter 'A'.
                sb.setCharAt(i, (char) (c - MIRROR_OFFSET));
            }
        }
        return sb.toString();
    }

    /** {@link #probeMirrorFont} with System.err silenced, so lookups over all codes
     *  leave no library error output. */
    private static boolean probeMirrorFontQuietly(PDFont font) {
        // The stream is restored in finally, so an exception from the probe still puts System.err
        // back.
        PrintStream original = System.err;
        try {
            System.setErr(new PrintStream(OutputStream.nullOutputStream()));
            return probeMirrorFont(font);
        } finally {
            System.setErr(original);
        }
    }

    /** Whole-table scan: qualifies when {@link #MIN_MIRRORED_CODES}+ codes map and at
     *  least {@link #MIN_MIRRORED_FRACTION} of them sit inside the shifted band. */
    private static boolean probeMirrorFont(PDFont font) {
        int total = 0;
        int inBand = 0;
        // All 65536 codes are tried, so a probe costs a full table scan; the cache keeps it to one
        // per font.
        for (int code = 0; code <= 0xFFFF; code++) {
            String u;
            try {
                u = font.toUnicode(code);
            } catch (Exception ignored) {
                continue;
            }
            if (u == null || u.isEmpty()) {
                continue;
            }
            total++;
            // A mapping counts as in band only if every char of it lies in the band; mixed
            // mappings count toward total only.
            boolean allMirrored = true;
            for (int i = 0; i < u.length(); i++) {
                char c = u.charAt(i);
                if (c < MIRROR_LO || c > MIRROR_HI) {
                    allMirrored = false;
                    break;
                }
            }
            if (allMirrored) {
                inBand++;
            }
        }
        // The fraction test is done in doubles, so with 7 codes it needs 6.3, meaning 7 in band.
        return total >= MIN_MIRRORED_CODES && inBand >= total * MIN_MIRRORED_FRACTION;
    }
}
