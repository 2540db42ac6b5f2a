package org.brarilio.tools.commons.pdfdistiller;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;

/**
 * Font conformance repair:
 * <ul>
 *   <li>{@link #reconcileType0Widths} &ndash; rewrites each {@code Type0} font&rsquo;s {@code /W} array from
 *       the advances of its embedded font program ({@code /FontFile2} or {@code /FontFile3}).</li>
 *   <li>{@link #substituteStandardSimpleFonts} &ndash; replaces non-embedded simple fonts that have a
 *       {@link LiberationFonts} substitute with an embedded TrueType font.</li>
 *   <li>{@link #convertSimpleTrueTypeFonts} &ndash; converts simple TrueType fonts with an embedded
 *       {@code /FontFile2} into {@code Type0} fonts with a one-byte identity CMap.</li>
 * </ul>
 */
class FontConformancePass implements Pass {

    private static final Logger LOG =
            Logger.getLogger(FontConformancePass.class.getName());

    /** {@code /Encoding} names treated as standard by the conformance check. */
    private static final java.util.Set<String> STANDARD_ENCODINGS =
            java.util.Set.of("StandardEncoding", "WinAnsiEncoding", "MacRomanEncoding");

    /** Convert every simple TrueType font, not only non-conformant ones (unless overridden by property). */
    private final boolean convertAll;
    /** Lazily-built {@code /OneByteIdentityH} CMap stream, shared across all converted fonts in the doc. */
    private COSStream oneByteIdentityHCMap;

    FontConformancePass(boolean convertAll) {
        this.convertAll = convertAll;
    }

    @Override
    public void run(PDDocument doc) throws IOException {
        reconcileType0Widths(doc);
        substituteStandardSimpleFonts(doc);
        // Simple TrueType conversion can be disabled with a system property.
        if (Boolean.parseBoolean(System.getProperty("pdf24.convertSimpleTrueType", "true"))) {
            // When set, the property overrides the constructor's conversion scope.
            String scope = System.getProperty("pdf24.convertAllSimpleTrueType");
            boolean all = scope != null ? Boolean.parseBoolean(scope) : convertAll;
            convertSimpleTrueTypeFonts(doc, all);
        }
    }

    // -------------------------------------------------------------- 1. Type0 /W reconcile

    /** Finds every {@code /Type0} font dictionary and reconciles its {@code /W}. */
    private void reconcileType0Widths(PDDocument doc) {
        walkType0(doc.getDocument().getTrailer(), Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private void walkType0(COSBase root, Set<COSBase> seen) {
        // Shared object-graph walker; seen guards against revisiting objects.
        CosWalk.walk(root, seen, base -> {
            if (base instanceof COSDictionary d
                    && COSName.FONT.equals(d.getDictionaryObject(COSName.TYPE))
                    && COSName.getPDFName("Type0").equals(d.getDictionaryObject(COSName.SUBTYPE))) {
                reconcileOneType0(d);
            }
        });
    }

    private void reconcileOneType0(COSDictionary type0) {
        try {
            COSBase descendantsBase = resolve(type0.getDictionaryObject(COSName.getPDFName("DescendantFonts")));
            if (!(descendantsBase instanceof COSArray descendants) || descendants.size() == 0) {
                return;
            }
            COSBase firstDescendant = descendants.getObject(0);
            if (!(firstDescendant instanceof COSDictionary cid)) {
                return;
            }
            COSDictionary fd = cid.getCOSDictionary(COSName.FONT_DESC);
            if (fd == null) {
                return;
            }
            int[] advances = null;
            boolean byCid = false; // true when advances[] is indexed by CID (CID-keyed CFF)
            COSBase fontFile2 = fd.getDictionaryObject(COSName.getPDFName("FontFile2"));
            if (fontFile2 instanceof COSStream s2) {
                advances = trueTypeAdvances(s2);
            } else {
                COSBase fontFile3 = fd.getDictionaryObject(COSName.getPDFName("FontFile3"));
                if (fontFile3 instanceof COSStream s3) {
                    boolean[] cidKeyed = new boolean[1];
                    advances = cffAdvances(s3, cidKeyed);
                    byCid = cidKeyed[0];
                }
            }
            if (advances == null || advances.length == 0) {
                return; // unparseable or missing program: /W left unchanged
            }
            // For a CID-keyed CFF the advances are already indexed by CID, so any /CIDToGIDMap is
            // ignored; otherwise the map, when present, decides both the /W length and the CID to
            // GID lookup.
            int[] cidToGid = byCid ? null : readCidToGidMap(cid, advances.length);
            // With a map of 300 entries the rewritten /W covers CIDs 0..299 even if the program
            // has more glyphs; without a map CID equals GID and the length is the glyph count.
            int maxCid = (cidToGid != null) ? cidToGid.length : advances.length;
            int[] widths = new int[maxCid];
            for (int c = 0; c < maxCid; c++) {
                int gid = (cidToGid != null) ? cidToGid[c] : c;
                // CIDs mapped to a GID outside the program get width 0 rather than failing the
                // whole font.
                widths[c] = (gid >= 0 && gid < advances.length) ? advances[gid] : 0;
            }
            // Rewrite /W on the existing descendant dictionary.
            cid.setItem(COSName.getPDFName("W"), CidWidths.contiguous(0, widths));
        } catch (Throwable t) {
            LOG.log(Level.FINE, "Type0 /W reconciliation skipped", t);
        }
    }

    /** Reads the descendant&rsquo;s {@code /CIDToGIDMap} stream, or {@code null} for {@code Identity}/absent. */
    private int[] readCidToGidMap(COSDictionary cid, int numGlyphs) throws IOException {
        COSBase m = resolve(cid.getDictionaryObject(COSName.getPDFName("CIDToGIDMap")));
        if (!(m instanceof COSStream ms)) {
            return null;
        }
        byte[] map;
        try (InputStream in = ms.createInputStream()) {
            map = in.readAllBytes();
        }
        // Each entry is two big-endian bytes; a trailing odd byte is dropped, so a 7-byte stream
        // yields 3 entries.
        int entryCount = map.length / 2;
        int[] out = new int[entryCount];
        for (int i = 0; i < entryCount; i++) {
            out[i] = ((map[2 * i] & 0xFF) << 8) | (map[2 * i + 1] & 0xFF);
        }
        return out;
    }

    // ------------------------------------------------------- advance extraction

    /** TrueType advances scaled to the /1000 PDF text space, via the fontbox hmtx data. */
    private int[] trueTypeAdvances(COSStream fontFile2) throws IOException {
        byte[] bytes;
        try (InputStream in = fontFile2.createInputStream()) {
            bytes = in.readAllBytes();
        }
        // TrueTypeFont is Closeable; closing it per font releases its RandomAccessRead.
        try (TrueTypeFont ttf = new TTFParser(true).parse(new RandomAccessReadBuffer(bytes))) {
            int unitsPerEm = ttf.getUnitsPerEm();
            int numGlyphs = ttf.getNumberOfGlyphs();
            int[] advances = new int[numGlyphs];
            for (int g = 0; g < numGlyphs; g++) {
                // Scales font units to 1/1000 text space: an advance of 1229 at 2048 units per em
                // becomes round(600.1) = 600.
                advances[g] = Math.round(ttf.getAdvanceWidth(g) * 1000f / unitsPerEm);
            }
            return advances;
        }
    }

    /** CFF advances from the fontbox charstring widths. Returns {@code null} when unparseable. */
    private int[] cffAdvances(COSStream fontFile3, boolean[] cidKeyed) {
        try {
            byte[] bytes;
            try (InputStream in = fontFile3.createInputStream()) {
                bytes = in.readAllBytes();
            }
            List<CFFFont> fonts = new CFFParser().parse(new RandomAccessReadBuffer(bytes));
            if (fonts.isEmpty()) {
                return null;
            }
            CFFFont cff = fonts.get(0);
            int numGlyphs = cff.getCharStringBytes().size();
            cidKeyed[0] = cff instanceof CFFCIDFont;
            if (cff instanceof CFFCIDFont cidFont) {
                // index by CID via the charset's GID to CID mapping
                int maxCid = 0;
                int[] cids = new int[numGlyphs];
                for (int g = 0; g < numGlyphs; g++) {
                    cids[g] = cidFont.getCharset().getCIDForGID(g);
                    if (cids[g] > maxCid) {
                        maxCid = cids[g];
                    }
                }
                // A CID at or above 0x10000 cannot come from a two-byte CID space, and would also
                // make the advances array very large, so the font is skipped.
                if (maxCid >= 0x10000) {
                    return null;
                }
                // Sized to the largest CID, not the glyph count; CIDs not used by any glyph keep
                // width 0.
                int[] advances = new int[maxCid + 1];
                for (int g = 0; g < numGlyphs; g++) {
                    try {
                        // The charstring is fetched by CID, so cids[g] serves both as lookup key
                        // and array index.
                        advances[cids[g]] = Math.round(cidFont.getType2CharString(cids[g]).getWidth());
                    } catch (Exception glyphEx) {
                        advances[cids[g]] = 0;
                    }
                }
                return advances;
            }
            int[] advances = new int[numGlyphs];
            for (int g = 0; g < numGlyphs; g++) {
                try {
                    advances[g] = Math.round(cff.getType2CharString(g).getWidth());
                } catch (Exception glyphEx) {
                    advances[g] = 0;
                }
            }
            return advances;
        } catch (Throwable t) {
            LOG.log(Level.FINE, "CFF advance extraction skipped", t);
            return null;
        }
    }

    // ------------------------------------------------------ 2. standard-font substitution

    /**
     * Replaces every non-embedded simple font that has a {@link LiberationFonts} substitute with a
     * TrueType font loaded from the substitute, reusing the original encoding. Resources of form
     * XObjects are visited recursively.
     */
    private void substituteStandardSimpleFonts(PDDocument doc) throws IOException {
        Set<COSBase> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (PDPage page : doc.getPages()) {
            substituteInResources(doc, page.getResources(), seen);
        }
    }

    /**
     * Converts simple TrueType fonts with an embedded {@code /FontFile2} into {@code Type0} fonts with a
     * {@code CIDFontType2} descendant and a one-byte identity CMap. The font dictionary is rebuilt in
     * place, so every reference to it sees the converted font. Unless {@code all} is set, only fonts
     * found non-conformant by {@link #isNonConformantSimpleTrueType} are converted.
     */
    private void convertSimpleTrueTypeFonts(PDDocument doc, boolean all) {
        // The /OneByteIdentityH CMap stream belongs to one document, so drop any instance from a
        // previous document before converting this one.
        oneByteIdentityHCMap = null;
        // Gather first, then mutate outside the walk.
        List<COSDictionary> targets = new ArrayList<>();
        collectSimpleTrueType(doc.getDocument().getTrailer(), Collections.newSetFromMap(new IdentityHashMap<>()),
                targets);
        for (COSDictionary simpleDict : targets) {
            convertOneSimpleTrueType(doc, simpleDict, all);
        }
    }

    private void collectSimpleTrueType(COSBase root, Set<COSBase> seen, List<COSDictionary> out) {
        // Shared object-graph walker; seen guards against revisiting objects.
        CosWalk.walk(root, seen, base -> {
            if (base instanceof COSDictionary d
                    && COSName.FONT.equals(d.getDictionaryObject(COSName.TYPE))
                    && COSName.getPDFName("TrueType").equals(d.getDictionaryObject(COSName.SUBTYPE))) {
                out.add(d);
            }
        });
    }

    private void convertOneSimpleTrueType(PDDocument doc, COSDictionary simpleDict, boolean all) {
        try {
            COSDictionary fd = simpleDict.getCOSDictionary(COSName.FONT_DESC);
            if (fd == null) {
                return;
            }
            COSBase fontFile2 = fd.getDictionaryObject(COSName.getPDFName("FontFile2"));
            if (!(fontFile2 instanceof COSStream)) {
                return;
            }
            // Code-to-GID mapping from PDFBox's view of the font.
            PDFont pdFont = PDFontFactory.createFont(simpleDict);
            if (!(pdFont instanceof PDTrueTypeFont tt)) {
                return;
            }
            // Build everything before simpleDict.clear() so a failure leaves the dictionary untouched.
            int[] codeToGid = new int[256];
            for (int c = 0; c < 256; c++) {
                try {
                    codeToGid[c] = tt.codeToGID(c);
                } catch (Exception e) {
                    // Codes PDFBox cannot map go to GID 0, the .notdef glyph.
                    codeToGid[c] = 0;
                }
            }
            int[] adv = trueTypeAdvances((COSStream) fontFile2);
            if (adv == null || adv.length == 0) {
                return;
            }

            // Unless converting all, only non-conformant fonts are converted.
            if (!all && !isNonConformantSimpleTrueType(simpleDict, fd, adv, codeToGid)) {
                return;
            }

            // Values carried over into the rebuilt dictionaries.
            COSName baseFont = simpleDict.getCOSName(COSName.BASE_FONT);
            // /MissingWidth becomes the descendant's default width /DW, 0 when absent.
            int missingWidth = fd.getInt(COSName.getPDFName("MissingWidth"), 0);
            // getItem keeps an indirect /ToUnicode reference as a reference, so the same stream
            // object stays shared.
            COSBase toUnicode = simpleDict.getItem(COSName.TO_UNICODE);

            // Shared document-level /OneByteIdentityH encoding CMap.
            COSStream identityCmap = oneByteIdentityHCMap(doc);

            // CIDFontType2 descendant.
            COSDictionary cidFont = new COSDictionary();
            cidFont.setItem(COSName.TYPE, COSName.FONT);
            cidFont.setItem(COSName.SUBTYPE, COSName.getPDFName("CIDFontType2"));
            if (baseFont != null) {
                cidFont.setItem(COSName.BASE_FONT, baseFont);
            }
            cidFont.setItem(COSName.getPDFName("CIDSystemInfo"), makeCidSystemInfo());
            // Copy of the original font descriptor.
            cidFont.setItem(COSName.FONT_DESC, new COSDictionary(fd));
            cidFont.setItem(COSName.getPDFName("CIDToGIDMap"), buildCidToGidStream(doc, codeToGid));
            cidFont.setInt(COSName.getPDFName("DW"), missingWidth);
            cidFont.setItem(COSName.getPDFName("W"), buildCidWidths(codeToGid, adv));

            COSArray descendants = new COSArray();
            descendants.add(cidFont);
            // The descendant array is embedded directly in the font dictionary rather than written
            // as a separate object.
            descendants.setDirect(true);

            // Rebuild the original font dictionary in place.
            simpleDict.clear();
            simpleDict.setItem(COSName.TYPE, COSName.FONT);
            simpleDict.setItem(COSName.SUBTYPE, COSName.getPDFName("Type0"));
            if (baseFont != null) {
                simpleDict.setItem(COSName.BASE_FONT, baseFont);
            }
            // Each one-byte code maps to the CID of equal value, and the CIDToGIDMap then maps
            // that CID to the GID found for the code.
            simpleDict.setItem(COSName.ENCODING, identityCmap);
            simpleDict.setItem(COSName.getPDFName("DescendantFonts"), descendants);
            if (toUnicode != null) {
                simpleDict.setItem(COSName.TO_UNICODE, toUnicode);
            }
        } catch (Throwable t) {
            LOG.log(Level.FINE, "simple TrueType -> Type0 conversion skipped", t);
        }
    }

    /**
     * A simple TrueType font is non-conformant when it is flagged symbolic, has no or a non-standard
     * {@code /Encoding} (including {@code /Differences} or a non-standard {@code /BaseEncoding}), or
     * declares {@code /Widths} that differ from the program advances by more than 1.
     */
    private boolean isNonConformantSimpleTrueType(COSDictionary simpleDict, COSDictionary fd, int[] adv,
            int[] codeToGid) {
        // symbolic flag (bit 3 = value 4)
        if ((fd.getInt(COSName.FLAGS, 0) & 4) != 0) {
            return true;
        }
        // no /Encoding, a non-standard encoding name, /Differences, or a non-standard /BaseEncoding
        COSBase enc = resolve(simpleDict.getDictionaryObject(COSName.ENCODING));
        if (enc == null) {
            return true;
        }
        if (enc instanceof COSName en) {
            if (!STANDARD_ENCODINGS.contains(en.getName())) {
                return true;
            }
        } else if (enc instanceof COSDictionary encodingDict) {
            if (encodingDict.getDictionaryObject(COSName.DIFFERENCES) != null) {
                return true;
            }
            COSBase baseEncoding = encodingDict.getDictionaryObject(COSName.BASE_ENCODING);
            // A dictionary without a /BaseEncoding is non-standard as well.
            if (!(baseEncoding instanceof COSName be && STANDARD_ENCODINGS.contains(be.getName()))) {
                return true;
            }
        } else {
            // Any other /Encoding type, such as a stream or array, counts as non-standard.
            return true;
        }
        // Compare /Widths to the program advance of the code&rsquo;s GID; a drift of at most 1 is rounding.
        int firstChar = simpleDict.getInt(COSName.FIRST_CHAR, -1);
        COSBase widthsBase = resolve(simpleDict.getDictionaryObject(COSName.WIDTHS));
        if (firstChar >= 0 && widthsBase instanceof COSArray widths) {
            for (int i = 0; i < widths.size(); i++) {
                int code = firstChar + i;
                // Entries mapping outside the one-byte code range are ignored.
                if (code < 0 || code > 255) {
                    continue;
                }
                int declared = widths.getInt(i);
                if (declared < 0) {
                    continue;
                }
                int gid = codeToGid[code];
                int programW = (gid >= 0 && gid < adv.length) ? adv[gid] : 0;
                // A difference of 1 is allowed for rounding: a declared 600 against a program 601
                // passes, 603 fails.
                if (Math.abs(declared - programW) > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    private COSArray buildCidWidths(int[] codeToGid, int[] adv) {
        int[] widths = new int[256];
        for (int c = 0; c < 256; c++) {
            int gid = codeToGid[c];
            // Widths are indexed by code, which is also the CID under the one-byte identity CMap.
            widths[c] = (gid >= 0 && gid < adv.length) ? adv[gid] : 0;
        }
        COSArray w = CidWidths.contiguous(0, widths);
        // The inner widths array and /W itself are embedded directly in the descendant rather than
        // written as separate objects.
        w.getObject(1).setDirect(true);
        w.setDirect(true);
        return w;
    }

    /** 512-byte big&hyphen;endian CIDToGIDMap stream (Flate), code&rarr;GID per the mapping built above. */
    private COSStream buildCidToGidStream(PDDocument doc, int[] codeToGid) throws IOException {
        // 256 codes times two bytes each gives 512 bytes; entry c holds the GID for code c, high
        // byte first.
        byte[] map = new byte[512];
        for (int c = 0; c < 256; c++) {
            int gid = codeToGid[c];
            // GIDs above 0xFFFF would be truncated to their low 16 bits.
            map[2 * c] = (byte) ((gid >> 8) & 0xFF);
            map[2 * c + 1] = (byte) (gid & 0xFF);
        }
        COSStream stream = doc.getDocument().createCOSStream();
        try (OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE)) {
            os.write(map);
        }
        return stream;
    }

    /** Shared document-level {@code /OneByteIdentityH} encoding CMap stream, built on first use. */
    private COSStream oneByteIdentityHCMap(PDDocument doc) throws IOException {
        // One stream is reused for all converted fonts of the document instead of adding a copy
        // per font.
        if (oneByteIdentityHCMap != null) {
            return oneByteIdentityHCMap;
        }
        String cmap = "/CIDInit /ProcSet findresource begin\n"
                + "12 dict begin\n"
                + "begincmap\n"
                + "/CIDSystemInfo 3 dict dup begin /Registry (Adobe) def /Ordering (Identity) def "
                + "/Supplement 0 def end def\n"
                + "/CMapName /OneByteIdentityH def\n"
                + "/CMapType 1 def\n"
                + "1 begincodespacerange <00> <FF> endcodespacerange\n"
                + "1 begincidrange <00> <FF> 0 endcidrange\n"
                + "endcmap\n"
                + "CMapName currentdict /CMap defineresource pop\n"
                + "end\n"
                + "end\n";
        COSStream s = doc.getDocument().createCOSStream();
        try (OutputStream os = s.createOutputStream()) {
            os.write(cmap.getBytes(StandardCharsets.ISO_8859_1));
        }
        s.setItem(COSName.TYPE, COSName.getPDFName("CMap"));
        s.setItem(COSName.getPDFName("CMapName"), COSName.getPDFName("OneByteIdentityH"));
        s.setItem(COSName.getPDFName("CIDSystemInfo"), makeCidSystemInfo());
        s.setInt(COSName.getPDFName("WMode"), 0);
        oneByteIdentityHCMap = s;
        return s;
    }

    /** Direct Adobe/Identity/0 {@code CIDSystemInfo} dictionary. */
    private COSDictionary makeCidSystemInfo() {
        COSDictionary info = new COSDictionary();
        info.setItem(COSName.getPDFName("Registry"), new COSString("Adobe"));
        info.setItem(COSName.getPDFName("Ordering"), new COSString("Identity"));
        info.setInt(COSName.getPDFName("Supplement"), 0);
        // Direct, so each caller gets its own embedded copy rather than a shared indirect object.
        info.setDirect(true);
        return info;
    }

    private void substituteInResources(PDDocument doc, PDResources res, Set<COSBase> seen) throws IOException {
        // The seen set stops form XObjects shared by several pages, or that contain themselves,
        // from being processed twice or recursing forever.
        if (res == null || !seen.add(res.getCOSObject())) {
            return;
        }
        for (COSName fontName : res.getFontNames()) {
            try {
                PDFont font = res.getFont(fontName);
                // Embedded fonts and composite fonts are left as they are.
                if (!(font instanceof PDSimpleFont simple) || font.isEmbedded()) {
                    continue; // only non-embedded simple fonts are substituted
                }
                byte[] fontData = LiberationFonts.forFont(font.getName());
                if (fontData == null) {
                    continue; // no substitute available
                }
                // Reuse the original encoding so codes map to the same glyph names.
                Encoding enc = simple.getEncoding();
                PDTrueTypeFont replacement =
                        PDTrueTypeFont.load(doc, new ByteArrayInputStream(fontData), enc);
                // Only this resource entry is replaced; other resource dictionaries that refer to
                // the old font object still use it.
                res.put(fontName, replacement);
            } catch (Exception e) {
                LOG.log(Level.FINE,
                        "font substitution skipped for " + fontName.getName(), e);
            }
        }
        for (COSName xn : res.getXObjectNames()) {
            try {
                PDXObject x = res.getXObject(xn);
                if (x instanceof PDFormXObject form) {
                    substituteInResources(doc, form.getResources(), seen);
                }
            } catch (Exception e) {
                LOG.log(Level.FINE, "substitution recurse skipped for " + xn.getName(), e);
            }
        }
    }

    private COSBase resolve(COSBase b) {
        // Only one level of indirection is followed; a direct object is returned as is.
        return (b instanceof COSObject o) ? o.getObject() : b;
    }
}
