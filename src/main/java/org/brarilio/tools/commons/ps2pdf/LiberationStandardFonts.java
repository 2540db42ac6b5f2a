/*
 * Replaces un-embedded standard-14 Type1 fonts with embedded TrueType subsets of bundled
 * Liberation fonts. Parsed Liberation fonts are loaded on demand and cached; glyphPath supplies
 * outlines scaled to 1000 units per em and records each font name it serves in used. embedUsed
 * must come after those glyphPath calls. It walks the document from the trailer to find matching
 * font dictionaries and scans page content for the codes actually shown. It then rewrites each
 * dictionary in place as a TrueType font with widths, a descriptor and an encoding, and finally
 * closes and clears both caches.
 */
package org.brarilio.tools.commons.ps2pdf;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.HeaderTable;
import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TTFSubsetter;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.contentstream.PDContentStream;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.PDType3CharProc;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.brarilio.tools.commons.resources.CommonsToolsResources;

/**
 * Substitutes the un-embedded standard-14 fonts with embedded subsets of
 * Liberation Serif / Sans / Mono.
 */
final class LiberationStandardFonts {

    /**
     * Failures on this path are logged only at FINE level and never thrown to the caller.
     */
    private static final Logger LOG = Logger.getLogger(LiberationStandardFonts.class.getName());

    /**
     * Standard-14 base name -> Liberation resource file name.
     */
    private static final Map<String, String> RESOURCES = Map.ofEntries(
            Map.entry("Times-Roman", "LiberationSerif-Regular"),
            Map.entry("Times-Bold", "LiberationSerif-Bold"),
            Map.entry("Times-Italic", "LiberationSerif-Italic"),
            Map.entry("Times-BoldItalic", "LiberationSerif-BoldItalic"),
            Map.entry("Helvetica", "LiberationSans-Regular"),
            Map.entry("Helvetica-Bold", "LiberationSans-Bold"),
            Map.entry("Helvetica-Oblique", "LiberationSans-Italic"),
            Map.entry("Helvetica-BoldOblique", "LiberationSans-BoldItalic"),
            Map.entry("Courier", "LiberationMono-Regular"),
            Map.entry("Courier-Bold", "LiberationMono-Bold"),
            Map.entry("Courier-Oblique", "LiberationMono-Italic"),
            Map.entry("Courier-BoldOblique", "LiberationMono-BoldItalic"));

    /**
     * Keyed by Liberation resource name, not by standard-14 name. A failed load returns null from
     * computeIfAbsent, which stores no mapping, so that resource is tried again on the next
     * request.
     */
    private final Map<String, TrueTypeFont> fonts = new HashMap<>();
    /**
     * Names of the standard-14 fonts whose glyphs were requested via
     * {@link #glyphPath}. Embedding is restricted to exactly these.
     */
    private final Set<String> used = new TreeSet<>();

    /**
     * True when {@code font} is an un-embedded standard-14 face we can cover.
     */
    boolean covers(PDType1Font font) {
        // The call to font() parses and caches the Liberation file as a side effect, so covers
        // also reports whether the resource could be loaded.
        return font.isStandard14() && !font.isEmbedded()
                && RESOURCES.containsKey(font.getName()) && font(font.getName()) != null;
    }

    /**
     * Glyph outline (1000 units per em) for the code via the glyph's Adobe
     * name and the Liberation cmap; null if no glyph is available.
     */
    GeneralPath glyphPath(PDType1Font font, int code) throws IOException {
        TrueTypeFont ttf = font(font.getName());
        Encoding enc = font.getEncoding();
        if (ttf == null || enc == null) {
            return null;
        }
        // Glyphs were requested for this font, so it must be embedded (see embedUsed).
        used.add(font.getName());
        // The code maps to a glyph name through the PDF font's encoding and then to a Liberation
        // glyph id; id 0 (.notdef) is treated the same as no glyph.
        int gid = glyphId(ttf, enc.getName(code));
        GlyphData glyph = gid > 0 ? ttf.getGlyph().getGlyph(gid) : null;
        if (glyph == null) {
            return null;
        }
        GeneralPath path = glyph.getPath();
        // Converts font units to 1000 per em; for example, with unitsPerEm 2048 the factor is
        // about 0.488, so an advance of 2048 becomes 1000.
        double s = 1000.0 / ttf.getUnitsPerEm();
        path.transform(AffineTransform.getScaleInstance(s, s));
        return path;
    }

    /**
     * Embeds a TrueType subset for every un-embedded Type1 standard-14 font
     * whose glyphs were requested via {@link #glyphPath} (see {@link #used})
     * and clears both caches. The subset holds only the glyphs whose codes
     * appear in the document's content streams (per font dictionary); if the
     * content scan fails, every code with a non-.notdef glyph counts as used.
     * The subset gets a 6-letter tag prefix.
     */
    void embedUsed(PDDocument document) {
        // The finally block runs even on the early return below, so caches are always emptied, and
        // the next covers or glyphPath call reloads fonts from resources.
        try {
            if (used.isEmpty()) {
                return;
            }
            Map<String, List<COSDictionary>> byBaseFont = new HashMap<>();
            // Identity-based so that equal but distinct dictionaries are each visited, while
            // reference cycles in the object graph still end.
            Set<COSBase> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            collect(document.getDocument().getTrailer(), seen, byBaseFont);
            // May be null when the content scan fails; embed then treats every mapped code as
            // used.
            Map<COSDictionary, BitSet> usedCodes = usedCodes(document);
            // Each base font is embedded independently; an exception for one is logged and the
            // others still proceed.
            for (Map.Entry<String, List<COSDictionary>> e : byBaseFont.entrySet()) {
                try {
                    embed(document, e.getKey(), e.getValue(), usedCodes);
                } catch (IOException | RuntimeException ex) {
                    LOG.log(Level.FINE, "Liberation embedding skipped for " + e.getKey(), ex);
                }
            }
        } finally {
            for (TrueTypeFont f : fonts.values()) {
                try {
                    if (f != null) {
                        f.close();
                    }
                } catch (IOException e) {
                    // ignore
                }
            }
            fonts.clear();
            used.clear();
        }
    }

    /**
     * Walks the object graph from {@code base}, grouping un-embedded
     * standard-14 Type1 font dictionaries by BaseFont. The {@code seen} guard
     * prevents visiting an object twice.
     */
    private void collect(COSBase base, Set<COSBase> seen, Map<String, List<COSDictionary>> byBaseFont) {
        // Indirect references are resolved before the seen check, so the guard applies to the real
        // object and not the reference.
        if (base instanceof COSObject o) {
            base = o.getObject();
        }
        if (base == null || !seen.add(base)) {
            return;
        }
        if (base instanceof COSArray a) {
            for (COSBase b : a) {
                collect(b, seen, byBaseFont);
            }
        } else if (base instanceof COSDictionary d) {
            // A Type1 font dictionary without a FontDescriptor counts as un-embedded; it is
            // grouped only if glyphPath was asked for that BaseFont.
            if (COSName.FONT.equals(d.getCOSName(COSName.TYPE))
                    && COSName.TYPE1.equals(d.getCOSName(COSName.SUBTYPE))
                    && d.getCOSDictionary(COSName.FONT_DESC) == null) {
                String name = d.getNameAsString(COSName.BASE_FONT);
                if (name != null && used.contains(name)) {
                    byBaseFont.computeIfAbsent(name, k -> new ArrayList<>()).add(d);
                }
            }
            // Recurses into every value, including those of matching font dictionaries, iterating
            // over a copy of the key set.
            for (COSName k : new ArrayList<>(d.keySet())) {
                collect(d.getDictionaryObject(k), seen, byBaseFont);
            }
        }
    }

    /**
     * Set of single-byte source codes per font dictionary, from a scan of the
     * pages' content streams; null on scan failure (callers then treat every
     * non-.notdef glyph as used). Form, tiling pattern and Type3 glyph streams
     * are scanned recursively.
     */
    private static Map<COSDictionary, BitSet> usedCodes(PDDocument document) {
        // Identity keys give each font dictionary object its own code set, even if two
        // dictionaries are equal in content.
        Map<COSDictionary, BitSet> usedCodes = new IdentityHashMap<>();
        Set<COSBase> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        // Any exception anywhere aborts the whole scan, so partial results are never returned.
        try {
            for (PDPage page : document.getPages()) {
                scan(page, page.getResources(), usedCodes, visited);
            }
            return usedCodes;
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.FINE, "content scan failed, whole encodings embedded", e);
            return null;
        }
    }

    private static void scan(PDContentStream content, PDResources inherited, Map<COSDictionary, BitSet> usedCodes,
                             Set<COSBase> visited) throws IOException {
        // Content without its own Resources uses its parent's, e.g. a form that omits Resources
        // falls back to the page's.
        PDResources res = content.getResources() != null ? content.getResources() : inherited;
        // Nested forms, tiling patterns and Type3 glyph procedures are entered once per resources
        // dictionary and once per object; the content tokens below are still parsed on every call.
        if (res != null && visited.add(res.getCOSObject())) {
            for (COSName n : res.getXObjectNames()) {
                if (res.getXObject(n) instanceof PDFormXObject form && visited.add(form.getCOSObject())) {
                    scan(form, res, usedCodes, visited);
                }
            }
            for (COSName n : res.getPatternNames()) {
                if (res.getPattern(n) instanceof PDTilingPattern tiling && visited.add(tiling.getCOSObject())) {
                    scan(tiling, res, usedCodes, visited);
                }
            }
            for (COSName n : res.getFontNames()) {
                if (res.getFont(n) instanceof PDType3Font t3 && visited.add(t3.getCOSObject())) {
                    // type3 glyph procedures are content streams of their own
                    COSDictionary procs = t3.getCharProcs();
                    if (procs != null) {
                        for (COSName g : procs.keySet()) {
                            if (procs.getDictionaryObject(g) instanceof COSStream proc) {
                                scan(new PDType3CharProc(t3, proc), res, usedCodes, visited);
                            }
                        }
                    }
                }
            }
        }
        // Font names given to Tf are resolved against the effective resources' Font dictionary.
        COSDictionary fonts = res == null ? null : res.getCOSObject().getCOSDictionary(COSName.FONT);
        BitSet current = null;
        List<Object> operands = new ArrayList<>();
        PDFStreamParser parser = new PDFStreamParser(content);
        // Non-operator tokens pile up as operands until the next operator, which consumes them;
        // they are cleared after every operator.
        for (Object token = parser.parseNextToken(); token != null; token = parser.parseNextToken()) {
            if (!(token instanceof Operator op)) {
                operands.add(token);
                continue;
            }
            switch (op.getName()) {
                case "Tf" -> {
                    // Cleared first, so text after a Tf whose font cannot be resolved is not
                    // credited to the previous font. For example, "/F1 12 Tf (Hi) Tj" resolves F1
                    // and then sets bits 72 and 105 in F1's set.
                    current = null;
                    if (fonts != null && !operands.isEmpty() && operands.get(0) instanceof COSName n
                            && fonts.getDictionaryObject(n) instanceof COSDictionary font) {
                        current = usedCodes.computeIfAbsent(font, k -> new BitSet(256));
                    }
                }
                // For the " operator the two spacing numbers are ignored, and in TJ arrays only
                // the strings count, not the kerning numbers.
                case "Tj", "'", "\"", "TJ" -> {
                    // every byte is treated as a single-byte code
                    if (current != null) {
                        for (Object o : operands) {
                            if (o instanceof COSString s) {
                                addCodes(current, s);
                            } else if (o instanceof COSArray a) {
                                for (COSBase b : a) {
                                    if (b instanceof COSString s) {
                                        addCodes(current, s);
                                    }
                                }
                            }
                        }
                    }
                }
                default -> { }
            }
            operands.clear();
        }
    }

    private static void addCodes(BitSet codes, COSString s) {
        for (byte b : s.getBytes()) {
            // Masking turns signed bytes into codes 0 to 255; for example, byte -1 becomes 255.
            codes.set(b & 0xFF);
        }
    }

    private void embed(PDDocument document, String name, List<COSDictionary> dictionaries,
                       Map<COSDictionary, BitSet> usedCodes) throws IOException {
        TrueTypeFont ttf = font(name);
        if (ttf == null) {
            return;
        }
        List<Encoding> encodings = new ArrayList<>();
        List<float[]> widths = new ArrayList<>();
        Set<Integer> unicodes = new TreeSet<>();
        for (COSDictionary d : dictionaries) {
            PDType1Font t1 = new PDType1Font(d);
            Encoding enc = t1.getEncoding();
            // A dictionary missing from the map (or a null map) means no code restriction for that
            // dictionary.
            BitSet used = usedCodes != null ? usedCodes.get(d) : null;
            // persist widths from the source font
            float[] w = new float[256];
            for (int code = 0; code < 256; code++) {
                // Codes with no glyph name or with .notdef get no width and no glyph.
                String glyph = enc == null ? null : enc.getName(code);
                if (glyph == null || ".notdef".equals(glyph)) {
                    continue;
                }
                int u = unicode(glyph);
                // A code's Unicode value joins the subset only if Liberation maps it to a real
                // glyph and the code was seen in content (or no scan data exists).
                if (u >= 0 && ttf.getUnicodeCmapLookup().getGlyphId(u) > 0
                        && (used == null || used.get(code))) {
                    unicodes.add(u);
                }
                // Widths are kept for every named code, whether or not it is used, and come from
                // the source Type1 font rather than from Liberation.
                w[code] = t1.getWidth(code);
            }
            encodings.add(enc);
            widths.add(w);
        }
        // Falls back to the space character so that the subset never starts from an empty code
        // point set.
        if (unicodes.isEmpty()) {
            unicodes.add(0x20);
        }
        // The same name and code point set always give the same tag, so repeated runs produce
        // identical BaseFont names.
        String tag = subsetTag(name, unicodes);
        // tables kept in the embedded subset
        TTFSubsetter subsetter = new TTFSubsetter(ttf, List.of("head", "hhea", "loca", "maxp",
                "cvt ", "prep", "glyf", "hmtx", "fpgm", "gasp", "cmap", "OS/2", "post", "name"));
        // The subset's internal name and the BaseFont below share the same tag, followed by
        // Liberation's own font name rather than the standard-14 name.
        subsetter.setPrefix(tag + "+");
        subsetter.addAll(unicodes);
        ByteArrayOutputStream program = new ByteArrayOutputStream();
        subsetter.writeToStream(program);
        byte[] bytes = program.toByteArray();
        String baseFont = tag + "+" + ttf.getName();
        COSStream file = document.getDocument().createCOSStream();
        // Stored Flate-compressed; Length1 records the uncompressed program length.
        try (OutputStream os = file.createOutputStream(COSName.FLATE_DECODE)) {
            os.write(bytes);
        }
        file.setInt(COSName.LENGTH1, bytes.length);
        // One descriptor and font file are shared by every dictionary with this base font.
        COSDictionary descriptor = descriptor(ttf, name, baseFont, file);
        // Dictionaries are changed in place, so every reference to them in the document sees the
        // TrueType font.
        for (int i = 0; i < dictionaries.size(); i++) {
            COSDictionary d = dictionaries.get(i);
            Encoding enc = encodings.get(i);
            float[] w = widths.get(i);
            COSArray widthArray = new COSArray();
            // 256 rounded entries, matching FirstChar 0 and LastChar 255.
            for (float v : w) {
                widthArray.add(COSInteger.get(Math.round(v)));
            }
            d.setItem(COSName.SUBTYPE, COSName.TRUE_TYPE);
            d.setName(COSName.BASE_FONT, baseFont);
            d.setInt(COSName.FIRST_CHAR, 0);
            d.setInt(COSName.LAST_CHAR, 0xFF);
            d.setItem(COSName.WIDTHS, widthArray);
            d.setItem(COSName.FONT_DESC, descriptor);
            d.setItem(COSName.ENCODING, trueTypeEncoding(enc));
        }
    }

    /**
     * Encoding for the embedded subset: WinAnsi with Differences overrides for
     * any source code whose glyph differs.
     */
    private static COSDictionary trueTypeEncoding(Encoding enc) {
        // Differences lists a code before each run of consecutive codes, followed by one name per
        // code; for example, changes at 128, 129 and 131 give [128 /n1 /n2 131 /n3]. Starting last
        // at -2 means the first entry always begins with its code, even at code 0.
        COSArray diffs = new COSArray();
        int last = -2;
        for (int code = 0; code < 256; code++) {
            String glyph = enc == null ? null : enc.getName(code);
            // Only codes whose glyph differs from WinAnsi are listed; a null encoding leaves plain
            // WinAnsi with no Differences entry.
            if (glyph == null || ".notdef".equals(glyph)
                    || glyph.equals(WinAnsiEncoding.INSTANCE.getName(code))) {
                continue;
            }
            if (code != last + 1) {
                diffs.add(COSInteger.get(code));
            }
            diffs.add(COSName.getPDFName(glyph));
            last = code;
        }
        COSDictionary d = new COSDictionary();
        d.setItem(COSName.TYPE, COSName.ENCODING);
        d.setItem(COSName.BASE_ENCODING, COSName.WIN_ANSI_ENCODING);
        if (diffs.size() > 0) {
            d.setItem(COSName.DIFFERENCES, diffs);
        }
        return d;
    }

    private static COSDictionary descriptor(TrueTypeFont ttf, String name, String baseFont, COSStream file) throws IOException {
        double s = 1000.0 / ttf.getUnitsPerEm();
        COSDictionary fd = new COSDictionary();
        fd.setItem(COSName.TYPE, COSName.FONT_DESC);
        fd.setName(COSName.FONT_NAME, baseFont);
        // Flag values 32, 2, 1 and 64 are the Nonsymbolic, Serif, FixedPitch and Italic bits, set
        // from the standard-14 name and not from the TrueType data.
        int flags = 1 << 5; // Nonsymbolic
        if (name.startsWith("Times")) {
            flags |= 1 << 1; // Serif
        }
        if (name.startsWith("Courier")) {
            flags |= 1; // FixedPitch
        }
        boolean italic = name.contains("Italic") || name.contains("Oblique");
        if (italic) {
            flags |= 1 << 6;
        }
        fd.setInt(COSName.FLAGS, flags);
        HeaderTable head = ttf.getHeader();
        // The head table box is scaled to 1000 units like the glyphs; for example, xMin -1000 at
        // unitsPerEm 2000 becomes -500.
        int[] bbox = {head.getXMin(), head.getYMin(), head.getXMax(), head.getYMax()};
        COSArray bboxArray = new COSArray();
        for (int v : bbox) {
            bboxArray.add(COSInteger.get(Math.round(v * s)));
        }
        fd.setItem(COSName.FONT_BBOX, bboxArray);
        fd.setItem(COSName.ITALIC_ANGLE, new COSFloat(ttf.getPostScript().getItalicAngle()));
        OS2WindowsMetricsTable os2 = ttf.getOS2Windows();
        // Uses typographic metrics from OS/2 when present, and the hhea ascender and descender
        // otherwise.
        int ascent = os2 != null ? os2.getTypoAscender() : (int) ttf.getHorizontalHeader().getAscender();
        int descent = os2 != null ? os2.getTypoDescender() : (int) ttf.getHorizontalHeader().getDescender();
        fd.setInt(COSName.ASCENT, (int) Math.round(ascent * s));
        fd.setInt(COSName.DESCENT, (int) Math.round(descent * s));
        // Falls back to the ascent when there is no OS/2 table or its cap height is not positive.
        fd.setInt(COSName.CAP_HEIGHT, (int) Math.round((os2 != null && os2.getCapHeight() > 0 ? os2.getCapHeight() : ascent) * s));
        // StemV is a fixed value chosen by the name, not measured from the glyphs.
        fd.setInt(COSName.STEM_V, name.contains("Bold") ? 140 : 80);
        fd.setItem(COSName.FONT_FILE2, file);
        return fd;
    }

    /**
     * Deterministic 6-letter subset tag from BaseFont and the used code points.
     */
    private static String subsetTag(String name, Set<Integer> unicodes) {
        // Hashes the name joined with the sorted set's text, e.g. "Helvetica[32, 65]", read as an
        // unsigned 32-bit value. Six base-26 digits are taken from the low end, each mapped to a
        // letter from A to Z.
        long h = (name + unicodes).hashCode() & 0xFFFFFFFFL;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append((char) ('A' + h % 26));
            h /= 26;
        }
        return sb.toString();
    }

    /**
     * Glyph id in the Liberation font for a glyph name: via Unicode cmap, else
     * via the font's glyph names, else 0 (.notdef).
     */
    private static int glyphId(TrueTypeFont ttf, String glyphName) throws IOException {
        if (glyphName == null || ".notdef".equals(glyphName)) {
            return 0;
        }
        int u = unicode(glyphName);
        // Tries the Unicode cmap first, then the font's own glyph names; nameToGID may still give
        // 0.
        int gid = u >= 0 ? ttf.getUnicodeCmapLookup().getGlyphId(u) : 0;
        return gid > 0 ? gid : ttf.nameToGID(glyphName);
    }

    /**
     * Unicode for an Adobe glyph name via the Adobe Glyph List; -1 if unknown.
     */
    private static int unicode(String glyphName) {
        String u = GlyphList.getAdobeGlyphList().toUnicode(glyphName);
        // Only the first code point is used when a glyph name maps to several characters.
        return u == null || u.isEmpty() ? -1 : u.codePointAt(0);
    }

    private TrueTypeFont font(String standard14Name) {
        String resource = RESOURCES.get(standard14Name);
        if (resource == null) {
            return null;
        }
        return fonts.computeIfAbsent(resource, r -> {
            // The resource path is resolved relative to the package of CommonsToolsResources; a
            // missing file yields null, which is not cached.
            try (InputStream in = CommonsToolsResources.class.getResourceAsStream("fonts/" + r + ".ttf")) {
                return in == null ? null : new TTFParser().parse(new RandomAccessReadBuffer(in.readAllBytes()));
            } catch (IOException e) {
                LOG.log(Level.FINE, "Liberation font unavailable: " + r, e);
                return null;
            }
        });
    }

}
