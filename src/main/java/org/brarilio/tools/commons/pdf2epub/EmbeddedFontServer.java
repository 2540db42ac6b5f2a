package org.brarilio.tools.commons.pdf2epub;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.brarilio.tools.commons.text.GlyphVariants;

/**
 * Serves the original embedded font program, sanitized by
 * {@link SfntSanitizer} with a Unicode cmap, instead of rebuilding a font.
 * Only TrueType ({@code FontFile2}) and OpenType ({@code FontFile3} with
 * subtype OpenType) programs are served. Returns null otherwise (bare CFF,
 * Type1, no embedded program) or on any failure; the caller then falls back to
 * the font rebuild.
 */
final class EmbeddedFontServer {

    private static final Logger LOG = Logger.getLogger(EmbeddedFontServer.class.getName());

    private EmbeddedFontServer() {
    }

    /**
     * The ready-to-serve sanitized sfnt for an embedded tt/otf program, or null
     * to fall back to the font rebuild. {@code codes} is the set of character
     * codes actually drawn with this font.
     */
    static byte[] serve(PDFont font, Set<Integer> codes) {
        try {
            String kind = programKind(font);
            // Only sfnt programs (ttf/otf) go to SfntSanitizer; bare CFF, Type1 or a missing
            // program return null.
            if (!"ttf".equals(kind) && !"otf".equals(kind)) {
                return null; // cff / type1 / missing: rebuild handles it
            }
            COSStream stream = programStream(font);
            if (stream == null) {
                return null;
            }
            byte[] bytes;
            try (InputStream in = stream.createInputStream()) {
                bytes = in.readAllBytes();
            }
            if (bytes == null || bytes.length == 0) {
                return null;
            }
            // Unicode -> glyph id, with a Private Use fallback for any glyph
            // without a unique char.
            TreeMap<Integer, Integer> cmap = buildUnicodeCmap(font, codes);
            // An empty cmap would give a font with no reachable glyphs, so the rebuild is used
            // instead.
            if (cmap.isEmpty()) {
                return null;
            }
            byte[] out = SfntSanitizer.sanitize(bytes, cmap);
            return (out == null || out.length == 0) ? null : out;
        } catch (Exception e) {
            LOG.log(Level.FINE, "serving embedded program failed; will rebuild", e);
            return null;
        }
    }

    /**
     * Builds a collision-free Unicode cmap for the drawn codes. Where a glyph
     * has no unique real Unicode character, a Private Use Area codepoint is
     * allocated ({@code 0xE000+}); glyphs are dropped only when the PUA range is
     * exhausted or they have no glyph id.
     */
    private static TreeMap<Integer, Integer> buildUnicodeCmap(PDFont font, Set<Integer> codes) {
        TreeMap<Integer, Integer> cmap = new TreeMap<>(); // unicode -> gid
        Set<Integer> used = new HashSet<>();
        // Order matters: codes earlier in this sequence win a contested real character, and later
        // ones fall back to the Private Use Area.
        for (int code : GlyphVariants.plainFirst(font, codes)) {
            int gid = codeToGID(font, code);
            // Glyph id 0 is the notdef glyph; it and failed lookups are skipped.
            if (gid <= 0) {
                continue;
            }
            int cp = -1;
            String u = GlyphTextResolver.resolve(font, code);
            if (u != null && u.length() == 1) {
                int c = u.charAt(0);
                // Only a single printable BMP character not yet taken is used, so two codes never
                // share one Unicode key.
                if (c >= 0x20 && c < 0xFFFF && !used.contains(c)) {
                    cp = c;
                }
            }
            if (cp < 0) {
                // The fallback is seeded from the code's low 13 bits to keep it stable, e.g. code
                // 0x41 starts at 0xE041 and code 0x2041 also starts at 0xE041.
                cp = 0xE000 + (code & 0x1FFF) % 0x1900; // Private Use fallback
                // Probes upward past slots already taken, e.g. 0xE041 taken gives 0xE042.
                int probes = 0;
                while (used.contains(cp) && probes < 0x1900) {
                    // 0xF8FF is the last BMP Private Use codepoint; probing wraps to 0xE000.
                    cp = cp == 0xF8FF ? 0xE000 : cp + 1;
                    probes++;
                }
                if (used.contains(cp)) {
                    continue; // PUA exhausted: drop the glyph
                }
            }
            used.add(cp);
            cmap.put(cp, gid);
        }
        return cmap;
    }

    private static int codeToGID(PDFont font, int code) {
        try {
            if (font instanceof PDTrueTypeFont tt) {
                return tt.codeToGID(code);
            }
            // Other font types have no code-to-gid mapping here, so 0 makes the caller skip the
            // glyph.
            if (!(font instanceof PDType0Font t0)) {
                return 0;
            }
            return t0.codeToGID(code);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * ttf = TrueType (FontFile2), otf = OpenType (FontFile3/OpenType), cff = other
     * FontFile3, type1 = FontFile; null when there is no embedded program.
     */
    private static String programKind(PDFont font) {
        COSDictionary fd = descriptor(font);
        if (fd == null) {
            return null;
        }
        // FontFile2 is checked before FontFile3, matching programStream, so both pick the same
        // program.
        if (fd.getDictionaryObject(COSName.getPDFName("FontFile2")) instanceof COSStream) {
            return "ttf";
        }
        COSBase ff3 = fd.getDictionaryObject(COSName.getPDFName("FontFile3"));
        if (ff3 instanceof COSStream s) {
            COSName sub = s.getCOSName(COSName.SUBTYPE);
            // A FontFile3 stream without the OpenType subtype is a bare CFF program and is not
            // served.
            return (sub != null && "OpenType".equals(sub.getName())) ? "otf" : "cff";
        }
        if (fd.getDictionaryObject(COSName.getPDFName("FontFile")) instanceof COSStream) {
            return "type1"; // SfntSanitizer cannot sanitize -> rebuild
        }
        return null;
    }

    private static COSStream programStream(PDFont font) {
        COSDictionary fd = descriptor(font);
        if (fd == null) {
            return null;
        }
        if (fd.getDictionaryObject(COSName.getPDFName("FontFile2")) instanceof COSStream s) {
            return s;
        }
        if (fd.getDictionaryObject(COSName.getPDFName("FontFile3")) instanceof COSStream s3) {
            return s3;
        }
        return null;
    }

    private static COSDictionary descriptor(PDFont font) {
        try {
            COSDictionary fontDict = font.getCOSObject();
            COSDictionary fd = fontDict.getCOSDictionary(COSName.FONT_DESC);
            if (fd == null) {
                // Type0: descriptor lives on the descendant CIDFont.
                COSBase desc = fontDict.getDictionaryObject(COSName.DESCENDANT_FONTS);
                // Only the first descendant is consulted; an empty or non-dictionary entry leaves
                // the descriptor null.
                if (desc instanceof COSArray arr && arr.size() > 0) {
                    COSBase cid = arr.getObject(0);
                    if (cid instanceof COSDictionary cd) {
                        fd = cd.getCOSDictionary(COSName.FONT_DESC);
                    }
                }
            }
            return fd;
        } catch (Exception e) {
            return null;
        }
    }

}
