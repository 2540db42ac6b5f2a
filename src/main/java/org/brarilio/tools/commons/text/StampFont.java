package org.brarilio.tools.commons.text;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.Type2CharString;
import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.HeaderTable;
import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.PostScriptTable;
import org.apache.fontbox.ttf.TTFSubsetter;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fontbox.ttf.gsub.GsubWorker;
import org.apache.fontbox.ttf.gsub.GsubWorkerFactory;
import org.apache.fontbox.ttf.model.GsubData;
import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1CFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;

/**
 * A font face the stamp renderer can draw with - an abstraction over two sources:
 *
 * <ul>
 * <li>a {@link PDFont}, e.g. a font the input document already embeds or a standard 14 font
 *     (a {@link PdFontFace});</li>
 * <li>a parsed {@link TrueTypeFont}, optionally backed by a file on disk (a
 *     {@link FileFace}).</li>
 * </ul>
 *
 * A font face knows its own cmap and glyph outlines as well as whether it {@link #canEmbed()
 * may be embedded}.
 */
public abstract class StampFont {

    /**
     * glyphs of one run: the glyph codes to emit, their advance widths and - where the
     * shaping engine positioned a glyph vertically - their Y offsets in text units.
     */
    public static class Glyphs {
        public final int[] codes;
        public final float[] advances;
        /** true when the glyphs stem from complex-script shaping ({@link #shape}): their
         * codes are glyph-IDs of the font programm, to be mapped through {@link #shapedPdFont}.
         * false for the non-shaped mapping lanes of {@link PdFontFace#glyphs} and
         * {@link FileFace#glyphs}. */
        public final boolean shaped;
        /** Y offset per glyph from the complex-script shaper, text units - null when all
         * glyphs sit on the baseline. */
        public final float[] yOffsets;
        /** Unicode text per glyph slot (shaped glyphs only, may contain null gaps). Feeds the
         * subset face's ToUnicode so the stamp text stays extractable. */
        final String[] unicode;

        Glyphs(int[] codes, float[] advances) {
            this(codes, advances, false, null, null);
        }

        Glyphs(int[] codes, float[] advances, boolean shaped, float[] yOffsets, String[] unicode) {
            this.codes = codes;
            this.advances = advances;
            this.shaped = shaped;
            this.yOffsets = yOffsets;
            this.unicode = unicode;
        }

        /** Y offset of glyph {@code i} from the complex-script shaper (0 when on the baseline). */
        public float yOffset(int i) {
            return yOffsets != null ? yOffsets[i] : 0f;
        }

        /** the run's total advance width. */
        public float width() {
            float w = 0f;
            for (float a : advances) w += a;
            return w;
        }
    }

    /**
     * Does the font face carry a glyph for this code point? Cached per code point; a failing
     * probe counts as no coverage.
     */
    private final Map<Integer, Boolean> hasCache = new HashMap<>();

    public boolean has(int codePoint) {
        return hasCache.computeIfAbsent(codePoint, cp -> {
            try {
                return hasImpl(cp);
            } catch (Exception e) {
                return false;
            }
        });
    }

    protected abstract boolean hasImpl(int codePoint) throws IOException;

    /**
     * Maps {@code text} to glyphs - complex-script runs (see {@link #needsShaping}) go through
     * the shaping engine where possible, other text maps through the font's cmap/encoding.
     */
    public abstract Glyphs glyphs(String text) throws IOException;

    /**
     * The glyph outline as a path in 1000-units-per-em text space. An empty path when the
     * face has no outline for the code.
     */
    public abstract GeneralPath path(int code) throws IOException;

    /**
     * the face as a font of the page document. Non-embedded for fonts that already exist as
     * {@link PDFont}, a subset embed for file faces (loaded per document).
     */
    public abstract PDFont pdFont(PDDocument doc) throws IOException;

    /**
     * Whether the font's embedding licence (fsType) allows storing its programm in the PDF -
     * always true for faces backed by a {@link PDFont}.
     */
    public abstract boolean canEmbed();

    /** true when this is one of the 14 standard fonts, not embedded. */
    public boolean isStandard14() {
        return false;
    }

    public abstract String getName();

    /** natural weight - the font's own {@code OS/2}/descriptor value, falling back to the name. */
    public abstract boolean isBold();

    /** natural slant - the font's own value (fsSelection / macStyle / italicAngle), falling back to the name. */
    public abstract boolean isItalic();

    /**
     * the cap height in 1000-units-per-em text space.
     */
    public abstract float getCapHeight();

    /**
     * the font's global bounding box, normalized to 1000 units per em. null when unknown.
     */
    public abstract PDRectangle getBBox();

    @Override
    public String toString() {
        return getName();
    }

    /**
     * true when any code point of {@code text} lies in a complex-script block that needs
     * contextual shaping.
     */
    public static boolean needsShaping(String text) {
        return text.codePoints().anyMatch(cp -> (cp >= 0x0900 && cp <= 0x0DFF)      // Devanagari ... Sinhala
                || (cp >= 0x0E00 && cp <= 0x0FFF)                                    // Thai, Lao, Tibetan
                || (cp >= 0x1000 && cp <= 0x109F)                                    // Myanmar
                || (cp >= 0x1780 && cp <= 0x17FF)                                    // Khmer
                || (cp >= 0x1900 && cp <= 0x1AAF)                                    // Limbu ... Tai Tham
                || (cp >= 0xA8E0 && cp <= 0xA8FF)                                    // Devanagari Extended
                || (cp >= 0xA9E0 && cp <= 0xA9FF)                                    // Myanmar Extended-B
                || (cp >= 0xAA60 && cp <= 0xAA7F));                                  // Myanmar Extended-A
    }

    /** the underlying {@link TrueTypeFont}, for complex-script shaping; null when there is none. */
    protected abstract TrueTypeFont trueType();

    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    /** the face as AWT {@link Font} (1000 units/em), the shaping engine behind {@link #shape}.
     * Loaded once from the {@link #file} or, without a file, from the programm's original
     * data; a load failure is remembered as well. */
    private Font awtFont;
    private boolean awtFontChecked;

    /** the disk file of the programm, or null when there is none. */
    protected File file() {
        return null;
    }

    private Font awtFont() {
        // The flag is set before loading so a failed load is tried only once per face; later calls
        // return the remembered null.
        if (!awtFontChecked) {
            awtFontChecked = true;
            try {
                TrueTypeFont ttf = trueType();
                Font f = ttf == null ? null
                  : awtFontOf(file(), file() == null ? ttf.getOriginalData() : null, ttf.getName());
                // Deriving at size 1000 makes AWT positions come out directly in 1000-units-per-em
                // text space, the unit used for advances everywhere else.
                awtFont = f != null ? f.deriveFont(1000f) : null;
            } catch (Throwable e) {               // errors as well, e.g. a missing AWT
                awtFont = null;
            }
        }
        return awtFont;
    }

    /** the complex-script shaping lane via the AWT layout engine - glyph IDs of the font
     * programm. null when no usable AWT face is available or the engine fails: the caller
     * falls back to plain code-point mapping. */
    protected Glyphs shape(String text) {
        Font f = awtFont();
        if (f == null) return null;
        try {
            char[] chars = text.toCharArray();
            GlyphVector gv = f.layoutGlyphVector(FRC, chars, 0, chars.length, 0);
            int n = gv.getNumGlyphs();
            // n + 1 positions are requested because the advance of glyph i is the x of position
            // i+1 minus that of i; the extra entry is the end position after the last glyph.
            float[] pos = gv.getGlyphPositions(0, n + 1, null);
            List<Integer> codes = new ArrayList<>();
            List<Float> advances = new ArrayList<>();
            List<Float> yOffsets = new ArrayList<>();
            List<Integer> clusters = new ArrayList<>();
            boolean anyY = false;
            for (int i = 0; i < n; i++) {
                int code = gv.getGlyphCode(i);
                // Advance is taken from consecutive pen positions rather than glyph metrics, so
                // kerning and mark positioning done by the layout engine are kept in the width.
                float advance = pos[2 * i + 2] - pos[2 * i];
                // invisible glyphs (codes 0xFFFE/0xFFFF or zero-width default-ignorable
                // chars): fold their advance into the preceding glyph; without a
                // predecessor they are dropped.
                int ch = gv.getGlyphCharIndex(i);
                // Only zero-advance glyphs are checked for default-ignorable source characters; a
                // visible glyph for such a character keeps its slot. The char index is
                // bounds-checked because the engine may report -1 or an index past the text.
                boolean ignorable = advance == 0f && ch >= 0 && ch < text.length()
                  && IgnorableChars.isDefaultIgnorable(text.codePointAt(ch));
                if (code >= 0xFFFE || ignorable) {
                    if (!advances.isEmpty()) {
                        advances.set(advances.size() - 1,
                          advances.get(advances.size() - 1) + advance);
                    }
                    continue;
                }
                // code 0 = .notdef: an unmapped character - abort so the caller falls back.
                if (code == 0) return null;
                // Example: a mark the engine lowers by 120 units has AWT y = 120 and is stored as
                // -120, below the PDF baseline.
                float y = -pos[2 * i + 1];    // AWT y grows downward; PDF y upward
                anyY |= y != 0f;
                codes.add(code);
                advances.add(advance);
                yOffsets.add(y);
                // The cluster is the char index of the glyph's source character; unicodeOf groups
                // glyphs sharing one index into a cluster, so codes and clusters must stay the
                // same length.
                clusters.add(gv.getGlyphCharIndex(i));
            }
            int[] cids = new int[codes.size()];
            float[] adv = new float[cids.length];
            float[] yArr = new float[cids.length];
            for (int i = 0; i < cids.length; i++) {
                cids[i] = codes.get(i);
                adv[i] = advances.get(i);
                yArr[i] = yOffsets.get(i);
            }
            // yOffsets stays null when every glyph sits on the baseline, matching the contract of
            // Glyphs.yOffset.
            return new Glyphs(cids, adv, true, anyY ? yArr : null,
              unicodeOf(text, cids, clusters));
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }

    /**
     * Maps each shaped glyph back to its unicode text, cluster by cluster: each glyph gets a
     * code point the font's cmap maps onto it, preferring one of the cluster's own. Code points
     * of the cluster not claimed that way (and not just decompositions of claimed parts) go to
     * the cluster's first glyph without a cmap inverse. Glyphs left without text stay null.
     */
    private String[] unicodeOf(String text, int[] gids, List<Integer> clusters) throws IOException {
        // Relies on trueType() being non-null, which holds because shape only gets here after
        // awtFont() found a TrueTypeFont.
        CmapLookup cmap = trueType().getUnicodeCmapLookup(false);
        String[] unicode = new String[gids.length];
        // Distinct cluster starts in ascending order; each cluster spans from its start to the
        // next start, the last one to the end of the text.
        TreeSet<Integer> starts = new TreeSet<>(clusters);
        for (int start : starts) {
            Integer next = starts.higher(start);
            List<Integer> left = new ArrayList<>();
            // left holds the cluster's code points not yet claimed by a glyph; removing a claimed
            // one means a ligature glyph mapping to one of two letters leaves the other for the
            // unmapped glyph.
            text.substring(start, next != null ? next : text.length()).codePoints().forEach(left::add);
            int unmapped = -1;
            Set<Integer> parts = new HashSet<>();
            for (int i = 0; i < gids.length; i++) {
                // clusters holds Integer objects; the comparison with the int start unboxes, so it
                // compares values, not references.
                if (clusters.get(i) != start) continue;
                List<Integer> cps = cmap.getCharCodes(gids[i]);
                if (cps == null || cps.isEmpty()) { if (unmapped < 0) unmapped = i; continue; }
                // Prefer a cmap inverse that occurs in the cluster itself; otherwise take the
                // first inverse, even if it is not in the text.
                int cp = cps.stream().filter(left::contains).findFirst().orElse(cps.get(0));
                unicode[i] = new String(Character.toChars(cp));
                // A code point that is not in the cluster, such as a presentation form, is
                // remembered as a part so a decomposition check can still credit it.
                if (!left.remove(Integer.valueOf(cp))) parts.add(cp);
            }
            // a remaining code point whose compatibility decomposition consists only of parts
            // the cluster's glyphs already map to is covered by those glyphs.
            left.removeIf(cp -> {
                String d = Normalizer.normalize(
                  new String(Character.toChars(cp)), Normalizer.Form.NFKD);
                // Only true decompositions of two or more code points count; a character that
                // decomposes to itself is never dropped here.
                return d.codePointCount(0, d.length()) > 1
                  && d.codePoints().allMatch(parts::contains);
            });
            // Leftover text goes to only one glyph, the first without a cmap inverse; with no such
            // glyph the leftover is not recorded anywhere.
            if (unmapped >= 0 && !left.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                left.forEach(sb::appendCodePoint);
                unicode[unmapped] = sb.toString();
            }
        }
        return unicode;
    }

    /**
     * The shaped face: a PDF font (subset of the shaped glyphs, ToUnicode-backed) plus the map
     * from original glyph-ID to the subset's code.
     */
    public static class ShapedPdFont {
        public final PDType0Font font;
        private final Map<Integer, Integer> codes;

        ShapedPdFont(PDType0Font font, Map<Integer, Integer> codes) {
            this.font = font;
            this.codes = codes;
        }

        /** the subset code for an original glyph-ID, 0 when absent. */
        public int code(int gid) {
            Integer code = codes.get(gid);
            return code != null ? code : 0;
        }
    }

    private PDDocument shapedDoc;
    private ShapedPdFont shapedFont;
    private boolean shapedAdded;
    /** shaped glyphs awaiting embedding: original gid to its unicode text (null when the
     * glyph maps back to no unicode), in insertion order. */
    private final Map<Integer, String> shapedUnicode = new LinkedHashMap<>();

    /** registers the glyphs a shaped run produced - the font embed is deferred until
     * {@link #shapedPdFont} is asked. Non-shaped glyphs are ignored; a different document
     * starts a fresh glyph set. */
    public void addShapedGlyphs(PDDocument doc, Glyphs g) {
        if (!g.shaped) return;
        // Identity comparison: glyph IDs gathered for one document are never embedded in another
        // one.
        if (shapedDoc != doc) { shapedDoc = doc; shapedFont = null; shapedUnicode.clear(); }
        for (int i = 0; i < g.codes.length; i++) {
            // a glyph without unicode yet may be upgraded by a later mapping
            if (!shapedUnicode.containsKey(g.codes[i])
              || (shapedUnicode.get(g.codes[i]) == null && g.unicode[i] != null)) {
                shapedUnicode.put(g.codes[i], g.unicode[i]);
                // Marks the cached subset as stale so shapedPdFont rebuilds it with the new glyph.
                shapedAdded = true;
            }
        }
    }

    /**
     * the subset font over the document's shaped glyphs, rebuilt when glyphs were added, or
     * null - when nothing was shaped for this document or the face has no
     * {@link TrueTypeFont}.
     */
    public ShapedPdFont shapedPdFont(PDDocument doc) throws IOException {
        TrueTypeFont ttf = trueType();
        // Returns null for a document other than the one the glyphs were registered for.
        if (shapedDoc != doc || shapedUnicode.isEmpty() || ttf == null) return null;
        if (shapedFont == null || shapedAdded) {
            // Cleared first so a failing rebuild does not leave the previous, now incomplete
            // subset cached.
            shapedFont = null;
            shapedFont = createShapedPdFont(doc, ttf);
            shapedAdded = false;
        }
        return shapedFont;
    }

    /** the tables kept in the shaped subset. */
    private static final List<String> SUBSET_TABLES = List.of(
            "head", "hhea", "loca", "maxp", "cvt ", "prep", "glyf", "hmtx", "fpgm",
            "gasp", "cmap", "OS/2", "post", "name");

    private ShapedPdFont createShapedPdFont(PDDocument doc, TrueTypeFont ttf) throws IOException {
        TTFSubsetter subsetter = new TTFSubsetter(ttf, SUBSET_TABLES);
        // Keys are original glyph IDs in insertion order; the subsetter renumbers them, so codes
        // must be mapped through getGIDMap.
        subsetter.addGlyphIds(shapedUnicode.keySet());
        // keep all unicode cmap entries of the used glyphs in the subset
        CmapLookup cmap = ttf.getUnicodeCmapLookup(false);
        boolean anyMapped = false;
        for (int gid : shapedUnicode.keySet()) {
            List<Integer> cps = cmap.getCharCodes(gid);
            // Adding the code points keeps the subset's own cmap entries for these glyphs;
            // ToUnicode is still written separately below.
            if (cps != null && !cps.isEmpty()) { cps.forEach(subsetter::add); anyMapped = true; }
        }
        // when no used glyph has a cmap entry, the space keeps the subset's cmap non-empty
        if (!anyMapped && cmap.getGlyphId(' ') > 0) subsetter.add(' ');
        // The tag depends only on the set of glyph IDs, so rebuilding with the same glyphs yields
        // the same font name.
        subsetter.setPrefix(subsetTag(shapedUnicode.keySet()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        subsetter.writeToStream(out);
        // the subsetter maps newGID -> oldGID - invert it: old ID -> new code.
        Map<Integer, Integer> codes = new HashMap<>();
        subsetter.getGIDMap().forEach((newGid, oldGid) -> codes.put(oldGid, newGid));
        // Loaded without re-embedding a further subset, as the stream already is the subset; the
        // codes are its new glyph IDs.
        PDType0Font font = PDType0Font.load(doc, new ByteArrayInputStream(out.toByteArray()), false);
        StringBuilder cmapText = new StringBuilder();
        cmapText.append("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n")
                .append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n")
                .append("/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n")
                .append("1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange\n");
        List<String> entries = new ArrayList<>();
        // A TreeMap orders entries by original glyph ID so the ToUnicode output is deterministic.
        new TreeMap<>(codes).forEach((oldGid, code) -> {
            // multi-char mappings emit one bfchar entry with several UTF-16 units
            String u = shapedUnicode.get(oldGid);
            if (u == null || u.isEmpty()) return;    // no unicode: no ToUnicode entry
            StringBuilder e = new StringBuilder(String.format("<%04X> <", code));
            // Each UTF-16 unit is written as four hex digits, so a supplementary code point
            // becomes a surrogate pair such as <D835DC00>.
            for (char ch : u.toCharArray()) e.append(String.format("%04X", (int) ch));
            entries.add(e.append('>').toString());
        });
        // at most 100 entries per beginbfchar block
        for (int i = 0; i < entries.size(); i += 100) {
            List<String> block = entries.subList(i, Math.min(i + 100, entries.size()));
            cmapText.append(block.size()).append(" beginbfchar\n");
            block.forEach(e -> cmapText.append(e).append('\n'));
            cmapText.append("endbfchar\n");
        }
        cmapText.append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n");
        PDStream toUnicode = new PDStream(doc,
          new ByteArrayInputStream(cmapText.toString().getBytes(StandardCharsets.US_ASCII)), COSName.FLATE_DECODE);
        // Replaces any ToUnicode the load produced with the one built from the shaped text.
        font.getCOSObject().setItem(COSName.TO_UNICODE, toUnicode);
        return new ShapedPdFont(font, codes);
    }

    /** the 6-letter subset tag derived from the glyph-ID set - deterministic: the same set
     * gives the same tag. */
    private static String subsetTag(Collection<Integer> gids) {
        long hash = 1125899906842597L;
        // Sorting first makes the hash independent of insertion order.
        for (int gid : new TreeSet<>(gids)) hash = 31 * hash + gid;
        hash ^= hash >>> 29;
        StringBuilder tag = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // floorMod keeps the letter in A..Z even when the hash is negative; six base-26 digits
            // are taken from the low end.
            tag.append((char) ('A' + Math.floorMod(hash, 26)));
            hash = Math.floorDiv(hash, 26);
        }
        return tag.append('+').toString();
    }

    /**
     * the AWT face named {@code psName} of one font programm. The programm comes from the
     * disk {@code file} or, without one, from the {@code data} stream (closed). Null when no
     * face carries {@code psName}.
     */
    static Font awtFontOf(File file, InputStream data, String psName) throws Exception {
        Font[] fonts;
        if (file != null) {
            fonts = Font.createFonts(file);
        } else {
            try (InputStream in = data) {
                fonts = Font.createFonts(in);
            }
        }
        for (Font f : fonts) {
            // Only an exact PostScript name match counts, so in a collection file the face named
            // by the TrueTypeFont is picked and a null name finds nothing.
            if (psName != null && psName.equals(f.getPSName())) return f;
        }
        return null;
    }

    public static StampFont of(PDFont font) {
        return new PdFontFace(font);
    }

    public static StampFont of(TrueTypeFont ttf, String name) {
        return new FileFace(ttf, name, null);
    }

    /** a file-backed face - the AWT shaping engine can read {@code file} itself. */
    static StampFont of(TrueTypeFont ttf, String name, File file) {
        return new FileFace(ttf, name, file);
    }

    /** name heuristic for bold, for faces without style data. */
    static boolean isBoldName(String name) {
        return name != null && name.matches("(?i).*(bold|black|heavy|semibold|demibold|extrabold|ultrabold).*");
    }

    /** name heuristic for italic - pendant to {@link #isBoldName}. */
    static boolean isItalicName(String name) {
        return name != null && name.matches("(?i).*(italic|oblique|kursiv).*");
    }

    /**
     * A face backed by a PDFont. Glyph paths and metrics are the PDFont's own.
     */
    static class PdFontFace extends StampFont {
        final PDFont font;

        PdFontFace(PDFont font) {
            this.font = font;
        }

        @Override
        protected boolean hasImpl(int codePoint) throws IOException {
            if (font instanceof PDType0Font) {
                // use the font's cmap when it has one; otherwise probe by encoding
                CmapLookup cmap = ((PDType0Font) font).getCmapLookup();
                // A cmap lookup answers directly; glyph ID 0 is .notdef and means no coverage.
                if (cmap != null) return cmap.getGlyphId(codePoint) > 0;
            }
            // Without a cmap, coverage is probed by encoding; an exception is turned into false by
            // has.
            font.encode(new String(Character.toChars(codePoint)));    // throws when unencodable
            return true;
        }

        @Override
        protected TrueTypeFont trueType() {
            return font instanceof PDType0Font
              && ((PDType0Font) font).getDescendantFont() instanceof PDCIDFontType2
              ? ((PDCIDFontType2) ((PDType0Font) font).getDescendantFont()).getTrueTypeFont() : null;
        }

        @Override
        public Glyphs glyphs(String text) throws IOException {
            if (needsShaping(text)) {
                Glyphs shaped = shape(text);
                if (shaped != null) return shaped;
            }
            // Ignorable characters are removed only on the unshaped lanes; the shaper handles them
            // itself.
            text = IgnorableChars.strip(text);
            // Type0 fonts with GSUB data apply their substitutions
            if (font instanceof PDType0Font) {
                PDType0Font t0 = (PDType0Font) font;
                GsubData gsub = t0.getGsubData();
                CmapLookup cmap = t0.getCmapLookup();
                if (gsub != null && gsub != GsubData.NO_DATA_FOUND && cmap != null) {
                    List<Integer> gids = gsubGlyphs(new GsubWorkerFactory().getGsubWorker(cmap, gsub), cmap, text);
                    int[] codes = new int[gids.size()];
                    float[] adv = new float[codes.length];
                    for (int i = 0; i < codes.length; i++) {
                        codes[i] = gids.get(i);
                        adv[i] = font.getWidth(codes[i]);
                    }
                    return new Glyphs(codes, adv);
                }
            }
            byte[] bytes = font.encode(text);
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            List<Integer> list = new ArrayList<>();
            while (in.available() > 0) list.add(font.readCode(in));
            int[] codes = new int[list.size()];
            float[] adv = new float[codes.length];
            for (int i = 0; i < codes.length; i++) {
                codes[i] = list.get(i);
                adv[i] = font.getWidth(codes[i]);
            }
            return new Glyphs(codes, adv);
        }

        @Override
        public GeneralPath path(int code) throws IOException {
            // non-vector faces carry no outlines here - empty path
            if (!(font instanceof PDVectorFont)) return new GeneralPath();
            GeneralPath p = ((PDVectorFont) font).getNormalizedPath(code);
            if (p == null) return new GeneralPath();
            // Type 1 paths are in font-matrix units: scale them to 1000 units per em
            if (font instanceof PDType1Font || font instanceof PDType1CFont) {
                AffineTransform at = font.getFontMatrix().createAffineTransform();
                // Pre-concatenating applies the 1000 scale after the font matrix; for the usual
                // 0.001 matrix the result is identity and no copy is made.
                at.preConcatenate(AffineTransform.getScaleInstance(1000, 1000));
                // The path is cloned before transforming so the font's own path object is left
                // unchanged.
                if (!at.isIdentity()) { p = (GeneralPath) p.clone(); p.transform(at); }
            }
            return p;
        }

        @Override
        public PDFont pdFont(PDDocument doc) {
            return font;
        }

        @Override
        public boolean canEmbed() {
            return true;
        }

        @Override
        public boolean isStandard14() {
            return font instanceof PDType1Font && ((PDType1Font) font).isStandard14() && !font.isEmbedded();
        }

        @Override
        public String getName() {
            return font.getName();
        }

        @Override
        public boolean isBold() {
            PDFontDescriptor fd = font.getFontDescriptor();
            // A weight of 600 or more counts as bold, matching the OS/2 rule of the file face.
            if (fd != null && (fd.isForceBold() || fd.getFontWeight() >= 600f)) return true;
            // without descriptor data, the name decides
            return isBoldName(font.getName());
        }

        @Override
        public boolean isItalic() {
            PDFontDescriptor fd = font.getFontDescriptor();
            // Any non-zero italic angle counts as italic, whether leaning left or right.
            if (fd != null && (fd.isItalic() || fd.getItalicAngle() != 0f)) return true;
            return isItalicName(font.getName());
        }

        @Override
        public float getCapHeight() {
            PDFontDescriptor fd = font.getFontDescriptor();
            return fd != null ? fd.getCapHeight() : 0f;
        }

        @Override
        public PDRectangle getBBox() {
            // a font without a readable bounding box yields null, not an error
            try {
                BoundingBox bb = font.getBoundingBox();
                return bb == null ? null : new PDRectangle(
                  bb.getLowerLeftX(), bb.getLowerLeftY(), bb.getWidth(), bb.getHeight());
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * A face backed by a parsed {@link TrueTypeFont}. The Unicode cmap, the OS/2, post and
     * head style flags and the outline paths come from the parsed programm; {@code file}, when
     * given, backs complex-script shaping.
     */
    static class FileFace extends StampFont {
        final TrueTypeFont ttf;
        final String name;
        final File file;
        final float scale;      // font units to 1000-units-per-em text space
        CmapLookup cmap;
        GsubWorker gsubWorker;
        boolean gsubChecked;
        PDDocument pdFontDoc;   // the doc pdFont was loaded for - reloaded for another document
        PDFont pdFont;

        FileFace(TrueTypeFont ttf, String name, File file) {
            this.ttf = ttf;
            this.name = name;
            this.file = file;
            float s = 1f;
            try {
                // Example: 2048 units per em gives a scale of about 0.488; a failing read keeps 1.
                s = 1000f / ttf.getUnitsPerEm();
            } catch (Exception e) {
            }
            scale = s;
        }

        private CmapLookup cmap() throws IOException {
            if (cmap == null) cmap = ttf.getUnicodeCmapLookup(false);
            return cmap;
        }

        @Override
        protected boolean hasImpl(int codePoint) throws IOException {
            CmapLookup c = cmap();
            return c != null && c.getGlyphId(codePoint) > 0;
        }

        @Override
        protected TrueTypeFont trueType() {
            return ttf;
        }

        @Override
        protected File file() {
            return file;
        }

        @Override
        public Glyphs glyphs(String text) throws IOException {
            if (needsShaping(text)) {
                Glyphs shaped = shape(text);
                if (shaped != null) return shaped;
            }
            text = IgnorableChars.strip(text);
            CmapLookup c = cmap();
            // The GSUB lookup is tried once per face; without GSUB data gsubWorker stays null and
            // later calls map code point by code point.
            if (!gsubChecked) {
                gsubChecked = true;
                // without GSUB data the glyphs map code point by code point
                GsubData gsub = ttf.getGsubData();
                if (gsub != null && gsub != GsubData.NO_DATA_FOUND) {
                    gsubWorker = new GsubWorkerFactory().getGsubWorker(c, gsub);
                }
            }
            List<Integer> gids;
            if (gsubWorker != null) {
                gids = gsubGlyphs(gsubWorker, c, text);
            } else {
                gids = new ArrayList<>();
                // Unmapped code points become glyph 0, which is kept and drawn as .notdef.
                text.codePoints().forEach(cp -> gids.add(c.getGlyphId(cp)));
            }
            int[] codes = new int[gids.size()];
            float[] adv = new float[codes.length];
            for (int i = 0; i < codes.length; i++) {
                codes[i] = gids.get(i);
                // Example: an advance of 1229 at 2048 units per em gives about 600 text units.
                adv[i] = ttf.getAdvanceWidth(codes[i]) * scale;
            }
            return new Glyphs(codes, adv);
        }

        @Override
        public GeneralPath path(int gid) throws IOException {
            GeneralPath p = null;
            // OpenType-CFF: charstring coordinates are in font-matrix units - scale them to
            // 1000 units per em via the CFF font matrix.
            if (ttf instanceof OpenTypeFont && ((OpenTypeFont) ttf).isPostScript()) {
                CFFFont cff = ((OpenTypeFont) ttf).getCFF().getFont();
                // CID-keyed CFF fonts index charstrings by CID, so the glyph ID is translated
                // through the charset first.
                int index = cff instanceof CFFCIDFont ? cff.getCharset().getCIDForGID(gid) : gid;
                Type2CharString cs = cff.getType2CharString(index);
                if (cs != null) {
                    p = cs.getPath();
                    List<Number> fm = cff.getFontMatrix();
                    // Example: the usual matrix 0.001 gives s = 1 and no scaling; a matrix of
                    // 0.0005 gives s = 0.5.
                    float s = (fm != null && fm.size() >= 4) ? fm.get(0).floatValue() * 1000f : 1f;
                    if (s != 1f) {
                        p = (GeneralPath) p.clone();
                        p.transform(AffineTransform.getScaleInstance(s, s));
                    }
                }
            } else {
                GlyphData g = ttf.getGlyph().getGlyph(gid);
                if (g != null) {
                    p = g.getPath();
                    if (scale != 1f) {
                        p = (GeneralPath) p.clone();
                        p.transform(AffineTransform.getScaleInstance(scale, scale));
                    }
                }
            }
            return p != null ? p : new GeneralPath();
        }

        @Override
        public PDFont pdFont(PDDocument doc) throws IOException {
            // Reloading per document keeps a PDFont from being shared across documents.
            if (pdFont == null || pdFontDoc != doc) {
                // Loaded with embedding as a subset; canEmbed is not checked here.
                pdFont = PDType0Font.load(doc, ttf, true);
                pdFontDoc = doc;
            }
            return pdFont;
        }

        @Override
        public boolean canEmbed() {
            // OpenType fonts with CFF outlines are not embedded
            if (ttf instanceof OpenTypeFont && ((OpenTypeFont) ttf).isPostScript()) return false;
            try {
                OS2WindowsMetricsTable os2 = ttf.getOS2Windows();
                // Without an OS/2 table there is no licence data, so embedding is allowed.
                if (os2 == null) return true;
                int fsType = os2.getFsType();
                // The low four bits hold the licensing usage type; bit 0x0200 is the bitmap-only
                // flag.
                if ((fsType & 0x000F) == OS2WindowsMetricsTable.FSTYPE_RESTRICTED
                  || (fsType & 0x0200) != 0) return false;
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isBold() {
            try {
                OS2WindowsMetricsTable os2 = ttf.getOS2Windows();
                if (os2 != null) return os2.getWeightClass() >= 600
                  || (os2.getFsSelection() & 0x20) != 0;
                HeaderTable head = ttf.getHeader();
                if (head != null) return (head.getMacStyle() & 0x01) != 0;
            } catch (IOException e) {
            }
            return isBoldName(name);
        }

        @Override
        public boolean isItalic() {
            try {
                OS2WindowsMetricsTable os2 = ttf.getOS2Windows();
                // Bit 0x01 of fsSelection is the italic flag.
                if (os2 != null && (os2.getFsSelection() & 0x01) != 0) return true;
                PostScriptTable post = ttf.getPostScript();
                if (post != null && post.getItalicAngle() != 0f) return true;
                HeaderTable head = ttf.getHeader();
                if (head != null && (head.getMacStyle() & 0x02) != 0) return true;
            } catch (IOException e) {
            }
            return isItalicName(name);
        }

        @Override
        public float getCapHeight() {
            try {
                OS2WindowsMetricsTable os2 = ttf.getOS2Windows();
                // sCapHeight exists only from OS/2 version 2 on; a zero value is treated as
                // missing.
                if (os2 != null && os2.getVersion() >= 2 && os2.getCapHeight() > 0) {
                    return os2.getCapHeight() * scale;
                }
                // without sCapHeight, estimate it from sTypoAscender
                return os2 == null ? 700f : os2.getTypoAscender() * scale * 0.9f;
            } catch (IOException e) {
                return 700f;
            }
        }

        @Override
        public PDRectangle getBBox() {
            try {
                HeaderTable head = ttf.getHeader();
                if (head == null) return null;
                return new PDRectangle(head.getXMin() * scale, head.getYMin() * scale,
                  (head.getXMax() - head.getXMin()) * scale, (head.getYMax() - head.getYMin()) * scale);
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * Applies the font's GSUB substitutions to {@code text}, word by word: each run between
     * spaces is transformed on its own, every space maps to the space glyph.
     */
    static List<Integer> gsubGlyphs(GsubWorker worker, CmapLookup cmap, String text) {
        List<Integer> out = new ArrayList<>();
        int start = 0, n = text.length();
        while (start < n) {
            int end = start;
            // Spaces are emitted one by one and never passed to the worker, so substitutions never
            // cross a word boundary.
            if (text.charAt(start) == ' ') {
                out.add(cmap.getGlyphId(' '));
                start++;
                continue;
            }
            while (end < n && text.charAt(end) != ' ') end++;
            List<Integer> gids = new ArrayList<>();
            // Code points outside the cmap become glyph 0 before substitution.
            text.substring(start, end).codePoints().forEach(cp -> gids.add(cmap.getGlyphId(cp)));
            out.addAll(worker.applyTransforms(gids));
            start = end;
        }
        return out;
    }
}
