package org.brarilio.tools.commons.pdfdistiller;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.fontbox.encoding.BuiltInEncoding;
import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.CmapTable;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.DefaultResourceCache;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.FontMappers;
import org.apache.pdfbox.pdmodel.font.FontMapping;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.Type1Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.brarilio.tools.commons.text.PdfBoxAppearances;

/**
 * Font embedding pass.
 *
 * <p>Non-embedded simple fonts are embedded by rewriting their font dictionaries
 * in place with an embedded TrueType font: either the font found by PDFBox's font
 * mapper or a shipped Liberation font. Already embedded fonts, Type 3 fonts and
 * composite fonts are left untouched.
 */
class FontEmbedPass implements Pass {

    private static final Logger LOG = Logger.getLogger(FontEmbedPass.class.getName());

    private final boolean embedStandard14;

    FontEmbedPass() {
        this(false);
    }

    /**
     * @param embedStandard14 when {@code true}, also embed non-embedded
     *                        Standard-14 fonts.
     */
    FontEmbedPass(boolean embedStandard14) {
        this.embedStandard14 = embedStandard14;
    }

    /** Embedded font per base font, substitute, symbolic flag and encoding; reused for later fonts with the same key. */
    private final Map<String, PDTrueTypeFont> embeddedByKey = new HashMap<>();

    @Override
    public void run(PDDocument doc) {
        // The cache is cleared at start and end so one pass never reuses a font loaded into
        // another document.
        embeddedByKey.clear();
        boolean embeddedAny = false;
        for (PDFont font : collectFonts(doc).values()) {
            try {
                if (font instanceof PDType3Font) {
                    continue; // no font program to embed
                }
                if (!(font instanceof PDSimpleFont)) {
                    continue; // only simple fonts are handled
                }
                if (isEmbedded(font)) {
                    continue; // already embedded
                }
                // Errors from one font are caught per font, so the others are still embedded.
                embeddedAny |= embedSimpleFont(doc, (PDSimpleFont) font);
            } catch (Exception e) {
                LOG.log(Level.FINE, "Font embedding skipped for " + safeName(font), e);
            }
        }
        // The resource cache is replaced only when a dictionary was rewritten; otherwise cached
        // wrappers stay valid.
        if (embeddedAny) {
            // the COSDictionary -> PDFont cache may hold stale wrappers for resource
            // dicts we just rewrote in place; a fresh cache drops them.
            doc.setResourceCache(new DefaultResourceCache());
        }
        embeddedByKey.clear();
    }

    private boolean embedSimpleFont(PDDocument doc, PDSimpleFont font) throws IOException {
        String baseFont = font.getName();
        if (!embedStandard14 && isStandard14(baseFont)) {
            return false;
        }

        PDFontDescriptor descriptor = font.getFontDescriptor();
        FontMapping<TrueTypeFont> mapping =
                FontMappers.instance().getTrueTypeFont(baseFont, descriptor);
        boolean exact = mapping != null && mapping.getFont() != null && !mapping.isFallback();
        // A Liberation font is tried for Standard-14 fonts and whenever the mapper
        // has no exact match.
        byte[] liberation = (exact && !isStandard14(baseFont))
                ? null : LiberationFonts.forFont(baseFont);
        // Either a Liberation font or a mapped TrueType font is needed; a fallback match still
        // counts here.
        if (liberation == null && (mapping == null || mapping.getFont() == null)) {
            return false;
        }

        // Reuse the source font's encoding, reduced to codes 0..255; without one,
        // WinAnsi is used.
        Encoding encoding = singleByteCodes(font.getEncoding());
        if (encoding == null) {
            encoding = WinAnsiEncoding.INSTANCE;
        }

        COSDictionary dst = font.getCOSObject();
        // A symbolic font without /Encoding keeps its raw codes if the embedded
        // font has a (3,0) or (1,0) cmap.
        boolean symbolicCandidate = !dst.containsKey(COSName.ENCODING) && font.isSymbolic();

        // The font program is loaded only once per key; later fonts with the same
        // key get direct copies of its dictionary entries, so the rewritten dicts
        // stay independent. The key includes the encoding's code-to-name map so
        // fonts with different encodings are kept apart.
        String key = baseFont + "|" + (liberation != null ? "liberation"
                : mapping.getFont().getName()) + "|" + symbolicCandidate
                + "|" + encoding.getCodeToNameMap();
        PDTrueTypeFont shared = embeddedByKey.get(key);
        PDTrueTypeFont embedded;
        if (shared != null) {
            embedded = shared;
        } else if (liberation != null) {
            embedded = PDTrueTypeFont.load(doc, new ByteArrayInputStream(liberation), encoding);
        } else {
            TrueTypeFont ttf = mapping.getFont();
            // A fallback match is logged, since the embedded glyphs come from a different font
            // than the one named.
            if (mapping.isFallback()) {
                LOG.warning("Substituting font " + substituteName(ttf)
                        + " for " + baseFont + ".");
            }
            embedded = PDTrueTypeFont.load(doc, ttf.getOriginalData(), encoding);
        }

        COSDictionary src = embedded.getCOSObject();
        // Symbolic handling needs both a source font flagged symbolic without /Encoding and a
        // (3,0) or (1,0) cmap in the embedded program; otherwise the font keeps the encoding
        // passed to load.
        boolean symbolic = symbolicCandidate && hasSymbolCmap(embedded.getTrueTypeFont());
        // Unicode values are read from the source font before its dictionary is cleared, since
        // toUnicode depends on the old entries.
        String[] unicodes = symbolic ? unicodesOf(font) : null;
        COSBase toUnicode = dst.getItem(COSName.TO_UNICODE);
        // The source /ToUnicode is read before clear() wipes the dict; it is put back only when
        // the embedded font brings none of its own.
        dst.clear();
        for (COSName name : src.keySet()) {
            // The first font with a key takes the loaded entries themselves; later fonts get
            // direct copies, so editing one dict (e.g. makeSymbolic dropping /Encoding) never
            // changes another that shares the same objects.
            dst.setItem(name, shared == null ? src.getItem(name) : copyDirect(src.getItem(name)));
        }
        if (dst.getItem(COSName.TO_UNICODE) == null && toUnicode != null) {
            dst.setItem(COSName.TO_UNICODE, toUnicode);
        }
        if (symbolic) {
            makeSymbolic(doc, dst, embedded, unicodes);
        }
        if (shared == null) {
            embeddedByKey.put(key, embedded);
        }
        return true;
    }

    /**
     * Reduces an encoding to its single-byte (0..255) mappings; returns the encoding
     * itself when it has no other codes, and {@code null} for a {@code null} encoding.
     */
    static Encoding singleByteCodes(Encoding encoding) {
        if (encoding == null) {
            return null;
        }
        Map<Integer, String> codes = encoding.getCodeToNameMap();
        boolean outside = false;
        for (Integer code : codes.keySet()) {
            // Any code below 0 or above 255 makes the encoding unusable for a simple font as it
            // is.
            outside |= code < 0 || code > 255;
        }
        if (!outside) {
            return encoding;
        }
        Map<Integer, String> inRange = new TreeMap<>();
        codes.forEach((code, name) -> {
            if (code >= 0 && code <= 255) {
                inRange.put(code, name);
            }
        });
        // The TreeMap keeps the in-range codes sorted; codes outside 0..255 are dropped, not
        // remapped.
        return Type1Encoding.fromFontBox(new BuiltInEncoding(inRange));
    }

    /** Recursive direct copy of a COS value tree (stops at streams); breaks object sharing. */
    private static COSBase copyDirect(COSBase base) {
        // Streams are returned as they are, so copies still share stream objects such as the font
        // file.
        if (base instanceof COSDictionary d && !(base instanceof COSStream)) {
            COSDictionary copy = new COSDictionary();
            for (Map.Entry<COSName, COSBase> e : d.entrySet()) {
                copy.setItem(e.getKey(), copyDirect(e.getValue()));
            }
            return copy;
        }
        if (base instanceof COSArray a) {
            COSArray copy = new COSArray();
            for (int i = 0; i < a.size(); i++) {
                copy.add(copyDirect(a.get(i)));
            }
            return copy;
        }
        return base;
    }

    private static boolean hasSymbolCmap(TrueTypeFont ttf) throws IOException {
        CmapTable cmap = ttf.getCmap();
        return cmap != null
                && (cmap.getSubtable(3, 0) != null || cmap.getSubtable(1, 0) != null);
    }

    private static String[] unicodesOf(PDSimpleFont font) {
        String[] unicodes = new String[256];
        for (int code = 0; code < 256; code++) {
            try {
                unicodes[code] = font.toUnicode(code);
            } catch (Exception ignored) {
                // null -> code gets no ToUnicode entry
            }
        }
        return unicodes;
    }

    /**
     * Marks the rewritten simple TrueType font as symbolic: drops /Encoding,
     * recomputes /FirstChar, /LastChar and /Widths for codes 0..255 from the
     * embedded (3,0) or (1,0) cmap, and, when no /ToUnicode is present, adds a
     * ToUnicode CMap built from the source font's Unicode values.
     */
    private static void makeSymbolic(PDDocument doc, COSDictionary dst,
            PDTrueTypeFont embedded, String[] unicodes) throws IOException {
        dst.removeItem(COSName.ENCODING);
        PDFontDescriptor fd = embedded.getFontDescriptor();
        fd.setSymbolic(true);
        fd.setNonSymbolic(false);

        TrueTypeFont ttf = embedded.getTrueTypeFont();
        CmapSubtable win = ttf.getCmap().getSubtable(3, 0);
        CmapSubtable mac = ttf.getCmap().getSubtable(1, 0);
        // Widths are in 1/1000 em: with 2048 units per em, scale is about 0.488, so an advance of
        // 1229 becomes 600.
        float scale = 1000f / ttf.getUnitsPerEm();
        int[] widths = new int[256];
        int first = -1;
        int last = -1;
        for (int code = 0; code < 256; code++) {
            // A (3,0) cmap maps single-byte code c at 0xF000 + c, so code 0x41 is looked up as
            // 0xF041; gid 0 is .notdef and counts as unmapped.
            int gid = win != null ? win.getGlyphId(0xF000 + code) : 0;
            // The (1,0) cmap is used only when the (3,0) lookup gave no glyph, and it is keyed by
            // the raw code.
            if (gid <= 0 && mac != null) {
                gid = mac.getGlyphId(code);
            }
            if (gid > 0) {
                widths[code] = Math.round(ttf.getAdvanceWidth(gid) * scale);
                first = first < 0 ? code : first;
                last = code;
            }
        }
        // When no code maps to a glyph, /FirstChar, /LastChar and /Widths are left as the embedded
        // font set them.
        if (first >= 0) {
            COSArray w = new COSArray();
            // /Widths covers first..last without gaps; codes in between with no glyph get width 0.
            for (int code = first; code <= last; code++) {
                w.add(COSInteger.get(widths[code]));
            }
            dst.setInt(COSName.FIRST_CHAR, first);
            dst.setInt(COSName.LAST_CHAR, last);
            dst.setItem(COSName.WIDTHS, w);
        }

        if (dst.getItem(COSName.TO_UNICODE) == null) {
            List<String> entries = new ArrayList<>();
            for (int code = 0; code < 256; code++) {
                String text = unicodes[code];
                if (text != null && !text.isEmpty()) {
                    // Each entry maps one source byte to its UTF-16 code units, e.g. code 0x41
                    // with "A" gives <41> <0041>; surrogate pairs come out as two units.
                    StringBuilder entry = new StringBuilder(String.format("<%02X> <", code));
                    for (char c : text.toCharArray()) {
                        entry.append(String.format("%04X", (int) c));
                    }
                    entries.add(entry.append('>').toString());
                }
            }
            if (!entries.isEmpty()) {
                dst.setItem(COSName.TO_UNICODE, toUnicodeStream(doc, entries));
            }
        }
    }

    /** A compact single-byte ToUnicode CMap stream with at most 100 entries per section. */
    private static COSStream toUnicodeStream(PDDocument doc, List<String> entries)
            throws IOException {
        StringBuilder cmap = new StringBuilder(
                "/CIDInit /ProcSet findresource begin\n"
                + "12 dict begin\n"
                + "begincmap\n"
                + "/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n"
                + "/CMapName /Adobe-Identity-UCS def\n"
                + "/CMapType 2 def\n"
                + "1 begincodespacerange\n"
                + "<00> <FF>\n"
                + "endcodespacerange\n");
        // Entries are split into bfchar sections of at most 100: 256 entries give sections of 100,
        // 100 and 56.
        for (int i = 0; i < entries.size(); i += 100) {
            int n = Math.min(100, entries.size() - i);
            cmap.append(n).append(" beginbfchar\n");
            for (String entry : entries.subList(i, i + n)) {
                cmap.append(entry).append('\n');
            }
            cmap.append("endbfchar\n");
        }
        cmap.append("endcmap\n"
                + "CMapName currentdict /CMap defineresource pop\n"
                + "end\n"
                + "end\n");
        COSStream stream = doc.getDocument().createCOSStream();
        try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
            // The CMap text holds only ASCII, so US-ASCII encodes it without loss.
            out.write(cmap.toString().getBytes(StandardCharsets.US_ASCII));
        }
        return stream;
    }

    private static boolean isStandard14(String baseFont) {
        if (baseFont == null) {
            return false;
        }
        String name = baseFont;
        // A subset tag is six letters and '+', so the stripped name starts at index 7;
        // "ABCDEF+Helvetica" becomes "Helvetica".
        if (name.length() > 7 && name.charAt(6) == '+') {
            name = name.substring(7); // strip a subset prefix like "ABCDEF+"
        }
        return Standard14Fonts.containsName(name);
    }

    /**
     * A font with no descriptor counts as not embedded.
     */
    private static boolean isEmbedded(PDFont font) {
        PDFontDescriptor fd = font.getFontDescriptor();
        if (fd == null) {
            return false;
        }
        COSDictionary fdDict = fd.getCOSObject();
        return fdDict.getDictionaryObject(COSName.FONT_FILE) != null
                || fdDict.getDictionaryObject(COSName.FONT_FILE2) != null
                || fdDict.getDictionaryObject(COSName.FONT_FILE3) != null;
    }

    private static String safeName(PDFont font) {
        try {
            return font.getName();
        } catch (Exception e) {
            return "<font>";
        }
    }

    private static String substituteName(TrueTypeFont ttf) {
        try {
            String n = ttf.getName();
            return n == null || n.isEmpty() ? "<substitute>" : n;
        } catch (Exception e) {
            return "<substitute>";
        }
    }

    // ---- font collection (page resources + AcroForm /DR + annotation /AP forms) ----

    private Map<COSBase, PDFont> collectFonts(PDDocument doc) {
        // Fonts are keyed by their COS dictionary, so one dictionary reached from several
        // resources is embedded only once; the LinkedHashMap keeps discovery order.
        Map<COSBase, PDFont> result = new LinkedHashMap<>();
        Set<COSBase> visitedForms = new HashSet<>();
        for (PDPage page : doc.getPages()) {
            try {
                collectFromResources(page.getResources(), result, visitedForms);
            } catch (Exception ignored) {
                // fonts of broken resource trees are skipped
            }
            try {
                for (PDAnnotation annot : page.getAnnotations()) {
                    collectFromAnnotation(annot, result, visitedForms);
                }
            } catch (Exception ignored) {
                // fonts of broken annotations are skipped
            }
        }
        try {
            PDAcroForm acroForm = PdfBoxAppearances.acroForm(doc);
            if (acroForm != null) {
                collectFromResources(acroForm.getDefaultResources(), result, visitedForms);
            }
        } catch (Exception ignored) {
            // fonts of broken form resources are skipped
        }
        return result;
    }

    private void collectFromResources(PDResources resources, Map<COSBase, PDFont> result,
            Set<COSBase> visitedForms) {
        if (resources == null) {
            return;
        }
        for (COSName name : resources.getFontNames()) {
            try {
                PDFont font = resources.getFont(name);
                if (font != null) {
                    result.putIfAbsent(font.getCOSObject(), font);
                }
            } catch (Exception ignored) {
                // unresolvable font entry
            }
        }
        // descend into form XObjects (may nest) for their font usages
        for (COSName name : resources.getXObjectNames()) {
            try {
                PDXObject xobj = resources.getXObject(name);
                if (xobj instanceof PDFormXObject form
                        && form.getResources() != null
                        && visitedForms.add(form.getCOSObject())) {
                    collectFromResources(form.getResources(), result, visitedForms);
                }
            } catch (Exception ignored) {
                // unresolvable xobject
            }
        }
    }

    private void collectFromAnnotation(PDAnnotation annot, Map<COSBase, PDFont> result,
            Set<COSBase> visitedForms) {
        if (annot == null) {
            return;
        }
        PDAppearanceDictionary ap = annot.getAppearance();
        if (ap == null) {
            return;
        }
        // Normal, down and rollover appearances are all scanned, as each may use its own fonts.
        collectFromAppearanceEntry(ap.getNormalAppearance(), result, visitedForms);
        collectFromAppearanceEntry(ap.getDownAppearance(), result, visitedForms);
        collectFromAppearanceEntry(ap.getRolloverAppearance(), result, visitedForms);
    }

    private void collectFromAppearanceEntry(PDAppearanceEntry entry,
            Map<COSBase, PDFont> result, Set<COSBase> visitedForms) {
        if (entry == null) {
            return;
        }
        try {
            // An appearance entry with a subdictionary holds one stream per state; each state's
            // resources are scanned.
            if (entry.isSubDictionary()) {
                for (PDAppearanceStream stream : entry.getSubDictionary().values()) {
                    if (stream != null && stream.getResources() != null) {
                        collectFromResources(stream.getResources(), result, visitedForms);
                    }
                }
            } else {
                PDAppearanceStream stream = entry.getAppearanceStream();
                if (stream != null && stream.getResources() != null) {
                    collectFromResources(stream.getResources(), result, visitedForms);
                }
            }
        } catch (Exception ignored) {
            // unresolvable appearance stream
        }
    }
}
