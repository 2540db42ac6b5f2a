package org.brarilio.tools.commons.pdf2pptx;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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

/**
 * Serves a PDF's own embedded font program to PowerPoint.
 *
 * <p>The writer otherwise rebuilds an embedded font from the extracted
 * glyph outlines ({@link FontSubsetter}). When the PDF carries a
 * TrueType {@code FontFile2} or an OpenType {@code FontFile3} program,
 * that program is served instead: it is passed whole through
 * {@link SfntSanitizer}, which gives it a fresh cmap and the internal
 * family name. Any other program is left to the rebuild.
 */
final class EmbeddedFontServer {

    private static final Logger LOG =
            Logger.getLogger(EmbeddedFontServer.class.getName());

    private EmbeddedFontServer() { }

    /**
     * Serves the embedded font program for {@code font}, or {@code null}
     * when the program should not be carried (not TrueType or OpenType,
     * unreadable, or no code maps to a glyph).
     *
     * @param font         the PDF font the text is drawn in
     * @param codes        source codes used on the slide
     * @param internalName family written into both name records
     * @return the embedded result, or {@code null} to fall back to the
     *     rebuilt subset
     */
    static FontSubsetter.Result serve(final PDFont font, final Set<Integer> codes,
                                      final String internalName) {
        try {
            final String kind = programKind(font);
            // Only TrueType and OpenType programs are served; CFF and Type1 return null so the
            // caller rebuilds from outlines.
            if (!"ttf".equals(kind) && !"otf".equals(kind)) {
                return null;
            }
            final COSStream stream = programStream(font);
            if (stream == null) {
                return null;
            }

            final byte[] bytes;
            try (InputStream in = stream.createInputStream()) {
                bytes = in.readAllBytes();
            }
            // An empty stream is treated like a missing program rather than passed to the
            // sanitizer.
            if (bytes == null || bytes.length == 0) {
                return null;
            }

            // Code-point -> glyph mapping. The code points are the
            // Unicode ones when GlyphTextResolver knows them, otherwise
            // private-use code points of our own.
            final TreeMap<Integer, Integer> cmap = new TreeMap<>();
            final Map<Integer, Integer> codeToEmit = new HashMap<>();
            buildUnicodeCmap(font, codes, cmap, codeToEmit);
            // No code resolved to a real glyph, so the face would be useless and the rebuild is
            // used instead.
            if (cmap.isEmpty()) {
                return null;
            }

            final byte[] out = SfntSanitizer.sanitize(bytes, cmap, internalName);
            return (out == null || out.length == 0)
                    ? null
                    : new FontSubsetter.Result(out, codeToEmit);
        } catch (Exception e) {
            LOG.log(Level.FINE, "serving embedded program failed; will rebuild", e);
            return null;
        }
    }

    /**
     * Maps each source code to a code point -- the real one via
     * {@link GlyphTextResolver}, else one of our own private-use code
     * points -- so that the cmap maps non-colliding code points to
     * glyph ids.
     */
    private static void buildUnicodeCmap(final PDFont font, final Set<Integer> codes,
                                         final TreeMap<Integer, Integer> cmap,
                                         final Map<Integer, Integer> codeToEmit) {
        final Set<Integer> used = new HashSet<>();
        final List<Integer> sorted = new ArrayList<>(codes);
        // Codes are handled in ascending order so the same code set always yields the same
        // code-point assignment.
        Collections.sort(sorted);

        for (final int code : sorted) {
            final int gid = codeToGID(font, code);
            // Glyph 0 is .notdef, and 0 is also the failure value of codeToGID, so such codes get
            // no cmap entry.
            if (gid <= 0) {
                continue;
            }
            int cp = -1;
            final String u = GlyphTextResolver.resolve(font, code);
            // Only a single-char BMP mapping is used; a ligature or surrogate pair falls back to
            // private use.
            if (u != null && u.length() == 1) {
                final int c = u.charAt(0);
                // Control characters, 0xFFFF and code points already taken by an earlier code are
                // rejected, so the cmap never maps one code point twice.
                if (c >= 0x20 && c < 0xFFFF && !used.contains(c)) {
                    cp = c;
                }
            }
            if (cp < 0) {
                // Private-use slot from the low 13 bits folded into the area, e.g. code 0x2041
                // gives 0xE041; on collision the next free point upward is taken.
                cp = 0xE000 + (code & 0x1FFF) % 0x1900;
                int probes = 0;
                while (used.contains(cp) && probes++ < 0x1900) {
                    cp = cp == 0xF8FF ? 0xE000 : cp + 1;
                }
                // A full private-use area drops the code rather than mapping it outside the area.
                if (used.contains(cp)) {
                    continue;
                }
            }
            used.add(cp);
            cmap.put(cp, gid);
            codeToEmit.put(code, cp);
        }
    }

    // ---- font program inspection (PDFBox COS) -----------------------------

    /**
     * The kind of embedded program, identified from the descriptor:
     * {@code "ttf"} for a TrueType {@code FontFile2}, {@code "otf"} for
     * an OpenType {@code FontFile3}, {@code "cff"} for any other
     * {@code FontFile3}, {@code "type1"} for a Type1 {@code FontFile}.
     * {@code null} when none is embedded.
     */
    private static String programKind(final PDFont font) {
        final COSDictionary fd = descriptor(font);
        if (fd == null) {
            return null;
        }
        // FontFile2 is checked first, so a descriptor carrying both streams is classed as
        // TrueType.
        if (fd.getDictionaryObject(COSName.getPDFName("FontFile2")) instanceof COSStream) {
            return "ttf";
        }
        final COSBase ff3 = fd.getDictionaryObject(COSName.getPDFName("FontFile3"));
        if (ff3 instanceof COSStream s) {
            final COSName sub = s.getCOSName(COSName.SUBTYPE);
            // A FontFile3 without Subtype OpenType is bare CFF, which the sanitizer is not given.
            return (sub != null && "OpenType".equals(sub.getName())) ? "otf" : "cff";
        }
        if (fd.getDictionaryObject(COSName.getPDFName("FontFile")) instanceof COSStream) {
            return "type1";
        }
        return null;
    }

    /** The embedded {@code FontFile2} or {@code FontFile3} program for {@code font}, or {@code null}. */
    private static COSStream programStream(final PDFont font) {
        final COSDictionary fd = descriptor(font);
        if (fd == null) {
            return null;
        }
        final COSBase ff2 = fd.getDictionaryObject(COSName.getPDFName("FontFile2"));
        if (ff2 instanceof COSStream s) {
            return s;
        }
        final COSBase ff3 = fd.getDictionaryObject(COSName.getPDFName("FontFile3"));
        if (ff3 instanceof COSStream s) {
            return s;
        }
        return null;
    }

    private static COSDictionary descriptor(final PDFont font) {
        try {
            final COSDictionary fontDict = font.getCOSObject();
            COSDictionary fd = fontDict.getCOSDictionary(COSName.FONT_DESC);
            if (fd == null) {
                // Type0 fonts keep the descriptor on their first descendant CIDFont, not on the
                // font dictionary itself.
                final COSBase desc = fontDict.getDictionaryObject(COSName.DESCENDANT_FONTS);
                if (desc instanceof COSArray arr && arr.size() > 0
                        && arr.getObject(0) instanceof COSDictionary cid) {
                    fd = cid.getCOSDictionary(COSName.FONT_DESC);
                }
            }
            return fd;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The face name encoded in an embedded program's {@code name} table,
     * or {@code null} when the program carries none.
     */
    static String embeddedFamilyName(final PDFont font) {
        try {
            final String kind = programKind(font);
            if (!"ttf".equals(kind) && !"otf".equals(kind)) {
                return null;
            }
            final COSStream stream = programStream(font);
            if (stream == null) {
                return null;
            }
            final byte[] bytes;
            try (InputStream in = stream.createInputStream()) {
                bytes = in.readAllBytes();
            }
            return readNameTableFamily(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the family name (name ID 1, else 16) out of a font
     * program's {@code name} table, located through the table directory.
     */
    private static String readNameTableFamily(final byte[] b) {
        // Fewer than 12 bytes cannot hold the SFNT offset table.
        if (b == null || b.length < 12) {
            return null;
        }
        final int numTables = u16(b, 4);
        int nameOff = -1;
        for (int i = 0; i < numTables; i++) {
            final int rec = 12 + 16 * i;
            // A directory record running past the buffer ends the search instead of throwing.
            if (rec + 16 > b.length) {
                break;
            }
            if (b[rec] == 'n' && b[rec + 1] == 'a' && b[rec + 2] == 'm'
                    && b[rec + 3] == 'e') {
                nameOff = (int) u32(b, rec + 8);
                break;
            }
        }
        if (nameOff < 0 || nameOff + 6 > b.length) {
            return null;
        }
        final int count = u16(b, nameOff + 2);
        final int storage = nameOff + u16(b, nameOff + 4);
        String family1 = null;
        String family16 = null;
        for (int i = 0; i < count; i++) {
            final int r = nameOff + 6 + 12 * i;
            if (r + 12 > b.length) {
                break;
            }
            final int platformId = u16(b, r);
            final int nameId = u16(b, r + 6);
            final int len = u16(b, r + 8);
            final int off = storage + u16(b, r + 10);
            if (nameId != 1 && nameId != 16) {
                continue;
            }
            // Records whose string lies outside the buffer or is empty are skipped.
            if (off < 0 || off + len > b.length || len <= 0) {
                continue;
            }
            final String s = decodeName(b, off, len, platformId);
            if (s == null || s.isBlank()) {
                continue;
            }
            if (nameId == 16) {
                // A Windows-platform record overrides one found earlier from another platform;
                // otherwise the first found is kept.
                if (family16 == null || platformId == 3) {
                    family16 = s;
                }
            } else if (family1 == null || platformId == 3) {
                family1 = s;
            }
        }
        // Name ID 1 wins over 16 when both are present.
        String fam = family1 != null ? family1 : family16;
        if (fam == null || fam.isBlank()) {
            return null;
        }
        fam = fam.trim();
        // A PDF embeds a subset as "XXXXXX+Family"; strip the tag.
        if (fam.length() > 7 && fam.charAt(6) == '+') {
            fam = fam.substring(7);
        }
        return fam.isBlank() ? null : fam;
    }

    private static String decodeName(final byte[] b, final int off, final int len,
                                     final int platformId) {
        // Windows (3) / Unicode (0) names are UTF-16BE; other platforms'
        // names are single-byte, read 1:1.
        if (platformId == 3 || platformId == 0) {
            final StringBuilder sb = new StringBuilder(len / 2);
            // An odd trailing byte is dropped.
            for (int i = 0; i + 1 < len; i += 2) {
                sb.append((char) (((b[off + i] & 0xFF) << 8)
                        | (b[off + i + 1] & 0xFF)));
            }
            return sb.toString();
        }
        final StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append((char) (b[off + i] & 0xFF));
        }
        return sb.toString();
    }

    private static int u16(final byte[] b, final int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    private static long u32(final byte[] b, final int i) {
        // Returned as long so a value at or above 2^31 stays unsigned; the caller casts it to int.
        return ((long) (b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16)
                | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
    }

    /** Source code -> glyph id for the embedded face. */
    private static int codeToGID(final PDFont font, final int code) {
        try {
            if (font instanceof PDTrueTypeFont tt) {
                return tt.codeToGID(code);
            }
            if (font instanceof PDType0Font t0) {
                return t0.codeToGID(code);
            }
        } catch (Exception e) {
            // fall through
        }
        // 0 stands for both "no glyph" and an unsupported font type or lookup failure.
        return 0;
    }

}
