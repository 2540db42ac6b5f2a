package org.brarilio.tools.commons.pdf2docx;

import java.io.InputStream;
import java.lang.Character.UnicodeScript;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;
import org.brarilio.tools.commons.pdf2md.SymbolFontHelper;
import org.brarilio.tools.commons.resources.CommonsToolsResources;

/**
 * Maps a PDF font to a Word face. Embedded TrueType/OpenType programs are sanitized (re-encoded
 * where needed) and renamed to the resource's own family; CFF and Type1 programs are rebuilt into
 * a TrueType face. A glyph whose text is already bound to another glyph of the face goes to a
 * staged alternate face. Everything else falls back to a substitute family derived from the
 * FontDescriptor flags. Also holds the per-font glyph text truths used by {@link GlyphTextResolver}.
 */
final class WebFontBuilder {

    /** Resolved font program + its sfnt flavour ("ttf"/"otf"/"cff"/"type1"). */
    record FontProgram(COSStream stream, String kind) { }

    /**
     * Mean relative difference between the PDF widths and the installed face's advances above
     * which the installed copy breaks lines elsewhere.
     */
    private static final double RELINE_TOLERANCE = 0.02;

    /** Installed families whose metrics the bundled metric-compatible Liberation faces carry. */
    private static final Map<String, String> INSTALLED_METRICS = Map.of(
            "arial", "LiberationSans",
            "times new roman", "LiberationSerif",
            "courier new", "LiberationMono");

    /**
     * Bundled metric faces, keyed by resource path. A face is read once per path, though two
     * threads may both read it before either one stores it.
     */
    private static final Map<String, byte[]> METRIC_FACES = new ConcurrentHashMap<>();

    /** Scripts that Word renders only through contextual shaping. */
    private static final Set<UnicodeScript> SHAPED_SCRIPTS = EnumSet.of(
            UnicodeScript.ARABIC, UnicodeScript.SYRIAC, UnicodeScript.THAANA, UnicodeScript.NKO,
            UnicodeScript.DEVANAGARI, UnicodeScript.BENGALI, UnicodeScript.GURMUKHI,
            UnicodeScript.GUJARATI, UnicodeScript.ORIYA, UnicodeScript.TAMIL, UnicodeScript.TELUGU,
            UnicodeScript.KANNADA, UnicodeScript.MALAYALAM, UnicodeScript.SINHALA, UnicodeScript.THAI,
            UnicodeScript.LAO, UnicodeScript.TIBETAN, UnicodeScript.MYANMAR, UnicodeScript.KHMER,
            UnicodeScript.MONGOLIAN);

    /** The codepoint blocks of {@link #SHAPED_SCRIPTS}, as inclusive ranges. */
    private static final int[][] SHAPED_RANGES = {
        {0x0600, 0x08FF}, {0x0900, 0x0DFF}, {0x0E00, 0x0FFF}, {0x1000, 0x109F}, {0x1780, 0x18AF}};

    private WebFontBuilder() {
    }

    /**
     * Key under which fonts share one resource: the embedded program stream when present,
     * otherwise a description of the substitute face.
     */
    static Object dedupKey(PDFont font) {
        // Fonts sharing one embedded program stream return the same key and so share one resource;
        // the key depends on the stream object, not its bytes.
        FontProgram p = resolveProgram(font);
        if (p != null) {
            return p.stream();
        }
        // Non-embedded fonts key on what the substitute face would look like, so two fonts with
        // the same generic family, weight, slant and subset-stripped name share a resource.
        return "sub:" + genericFamily(font) + ":" + isBold(font) + ":" + isItalic(font) + ":" + baseName(font);
    }

    /**
     * Dict-level key without loading the font: the embedded program stream, equal to what
     * {@link #dedupKey(PDFont)} returns for the same font, or {@code null} when the dict names no
     * program.
     */
    static Object dedupKey(COSDictionary fontDict) {
        FontProgram p = resolveProgram(fontDict);
        // Unlike the PDFont overload, there is no substitute key here: a dict without a program
        // gives null.
        return p != null ? p.stream() : null;
    }

    /**
     * Build a FontResource for {@code font}, named {@code family}. A TrueType/OpenType program is
     * sanitized under that family; a CFF or Type1 program is rebuilt into a TrueType face. Without
     * {@code embedFonts}, or for a plain text font without {@code embedTextFonts}, and for anything
     * unrecoverable, the resource is a substitute that names an installed family.
     */
    static FontResource buildResource(int id, PDFont font, boolean embedFonts, boolean embedTextFonts,
            String family, boolean bold, boolean italic, List<PDFont> siblings) {
        FontResource fr = new FontResource(id);
        fr.bold = bold;
        fr.italic = italic;
        fr.symbolFont = isSymbolFont(font);
        fr.generic = genericFamily(font);
        fr.ascentEm = ascentRatio(font);
        // The resource's initial space advance serves as its own fallback.
        fr.spaceAdvanceEm = spaceAdvanceEm(font, fr.spaceAdvanceEm);
        fr.weight = bold ? "700" : "normal";
        fr.style = italic ? "italic" : "normal";
        FontProgram p = embedFonts ? resolveProgram(font) : null;
        // buildEmbedded writes face data into fr even when the embed rule below then rejects the
        // face.
        if (p != null && buildEmbedded(fr, p, font, family, siblings)) {
            // A text font whose every code maps to real text reads the same in an installed
            // family, so it is shipped only with text-font embedding on; symbol faces and faces
            // drawn through private-use codes have no installed stand-in.
            if (embedTextFonts || fr.symbolFont || usesPrivateUse(fr.codeToEmit)) {
                fr.embedded = true;
                fr.assignedFamily = family;
                // For example, family "Face1" with a serif font gives "\"Face1\", serif".
                fr.familyCss = "\"" + family + "\", " + fr.generic;
                String sub = substituteFamily(fr.generic);
                // There is no alternate name when the substitute already is the assigned family,
                // compared case-insensitively.
                fr.altName = sub.equalsIgnoreCase(family) ? null : sub;
                return fr;
            }
        }
        // Substitute: no face data, the run names the family Word has installed.
        fr.embedded = false;
        fr.faceData = null;
        fr.faceMime = null;
        fr.faceFormat = null;
        fr.codeToEmit = null;
        fr.cmap = null;
        fr.altCmapStaged = null;
        fr.altEmitStaged = null;
        fr.altBytesStaged = null;
        fr.assignedFamily = FontClassifier.familyName(font);
        fr.familyCss = substituteStack(fr.generic);
        String sub = substituteFamily(fr.generic);
        fr.altName = sub.equalsIgnoreCase(fr.assignedFamily) ? null : sub;
        return fr;
    }

    /**
     * Fills face data, cmap and code mapping of {@code fr} from the program {@code p}; false when
     * no usable face came out.
     */
    private static boolean buildEmbedded(FontResource fr, FontProgram p, PDFont font, String family,
            List<PDFont> siblings) {
        // Only sfnt programs are read and sanitized here; cff and type1 programs go straight to
        // the rebuild below.
        boolean sfnt = "ttf".equals(p.kind()) || "otf".equals(p.kind());
        if (sfnt) {
            try {
                byte[] bytes;
                try (InputStream in = p.stream().createInputStream()) {
                    bytes = in.readAllBytes();
                }
                // An empty stream skips to the rebuild.
                if (bytes.length > 0) {
                    boolean otf = "otf".equals(p.kind());
                    // The sanitizer resets the line metrics, so the face's own ascent is read first.
                    fr.ascentEm = faceAscentOr(fr.ascentEm, bytes, otf);
                    TreeMap<Integer, Integer> cmapMap = null;
                    Map<Integer, Integer> codeToEmit = null;
                    // Always allocated, so whether an alternate face is staged is decided by
                    // emptiness, not by null.
                    TreeMap<Integer, Integer> altCmap = new TreeMap<>();
                    Map<Integer, Integer> altEmit = new HashMap<>();
                    // A simple TrueType font is drawn by byte code, not Unicode, and a Type 0
                    // program without a Unicode cmap by CID: both get a new cmap keyed by the
                    // codepoints the document will emit.
                    if (!otf && (font instanceof PDTrueTypeFont
                            || font instanceof PDType0Font && !hasUsableCmap(bytes, false))) {
                        codeToEmit = new HashMap<>();
                        // A simple TrueType font has one-byte codes; a Type 0 font is scanned up
                        // to its glyph count.
                        int limit = font instanceof PDTrueTypeFont ? 256 : codeLimit(bytes);
                        cmapMap = buildReencoding(font, limit, siblings, codeToEmit, altCmap, altEmit);
                    }
                    byte[] face = SfntSanitizer.sanitize(bytes, cmapMap, family, fr.bold, fr.italic,
                            fr.symbolFont);
                    // The cmap is read back from the sanitized face; if it does not parse, the
                    // outline rebuild is tried.
                    FontCmap cmap = buildCmap(face, otf);
                    if (cmap != null) {
                        fr.faceData = face;
                        fr.cmap = cmap;
                        fr.codeToEmit = codeToEmit;
                        fr.faceMime = otf ? "font/otf" : "font/ttf";
                        fr.faceFormat = otf ? "opentype" : "truetype";
                        if (!altCmap.isEmpty()) {
                            fr.altCmapStaged = altCmap;
                            fr.altEmitStaged = altEmit;
                            // The staged bytes are the unsanitized program, so the alternate face
                            // is sanitized afresh under its own cmap.
                            fr.altBytesStaged = bytes;
                        }
                        return true;
                    }
                }
            } catch (Exception ignored) {
                // an unreadable program is rebuilt from its outlines below
            }
        }
        // CFF or Type1 program (or an sfnt that gave no usable face): rebuild a TrueType face from
        // the font's outlines.
        if (font instanceof PDVectorFont vfont) {
            try {
                // Simple fonts use one-byte codes; anything else is scanned over two-byte codes.
                int maxCode = font instanceof PDSimpleFont ? 256 : 65536;
                CffFontRebuilder.Result rr = CffFontRebuilder.build(font, vfont, maxCode, family,
                        fr.bold, fr.italic, siblings);
                // The rebuild counts only when it returns non-empty face bytes whose Unicode cmap
                // parses.
                if (rr != null && rr.sfnt() != null && rr.sfnt().length > 0) {
                    FontCmap cmap = buildCmap(rr.sfnt(), false);
                    if (cmap != null) {
                        fr.faceData = rr.sfnt();
                        fr.cmap = cmap;
                        fr.codeToEmit = rr.codeToEmit();
                        fr.faceMime = "font/ttf";
                        fr.faceFormat = "truetype";
                        return true;
                    }
                }
            } catch (Exception ignored) {
                // no face: substitute
            }
        }
        return false;
    }

    /**
     * Builds the alternate face staged on {@code parent}: the parent's program under the staged
     * cmap, named {@code family}. The result is not {@code embedded} when no face came out.
     */
    static FontResource buildAltFace(int id, FontResource parent, String family) {
        FontResource fr = new FontResource(id);
        fr.bold = parent.bold;
        fr.italic = parent.italic;
        fr.symbolFont = parent.symbolFont;
        fr.generic = parent.generic;
        fr.ascentEm = parent.ascentEm;
        fr.spaceAdvanceEm = parent.spaceAdvanceEm;
        fr.weight = parent.weight;
        fr.style = parent.style;
        fr.altName = parent.altName;
        fr.baseFamily = parent.baseFamily;
        fr.relineTag = parent.relineTag;
        // Without a staged program and a non-empty staged cmap, the copy comes back without face
        // data.
        if (parent.altBytesStaged == null || parent.altCmapStaged == null
                || parent.altCmapStaged.isEmpty()) {
            return fr;
        }
        // The parent's format decides which parser reads the new face back.
        boolean otf = "opentype".equals(parent.faceFormat);
        byte[] face = SfntSanitizer.sanitize(parent.altBytesStaged, parent.altCmapStaged, family,
                fr.bold, fr.italic, fr.symbolFont);
        FontCmap cmap = buildCmap(face, otf);
        // The sanitizer hands back its input on failure; only a face whose cmap serves the staged
        // codepoints is kept.
        if (face == parent.altBytesStaged || cmap == null
                || cmap.glyphId(parent.altCmapStaged.firstKey()) <= 0) {
            return fr;
        }
        fr.embedded = true;
        fr.faceData = face;
        fr.cmap = cmap;
        fr.faceMime = parent.faceMime;
        fr.faceFormat = parent.faceFormat;
        // A copy, so the alternate resource's map does not share the parent's staged map.
        fr.codeToEmit = parent.altEmitStaged == null ? null : new HashMap<>(parent.altEmitStaged);
        fr.assignedFamily = family;
        fr.familyCss = "\"" + family + "\", " + fr.generic;
        return fr;
    }

    /**
     * True when Word, finding an installed font under this font's family, would lay the text out
     * with other advances than the PDF's and so break its lines elsewhere. The installed metrics
     * are those of the core families (Arial, Times New Roman, Courier New), read from the bundled
     * metric-compatible faces; other families give false.
     */
    static boolean installedCopyRelinesText(PDFont font) {
        // Symbol fonts and fonts without an embedded program never count as relining.
        if (isSymbolFont(font) || resolveProgram(font) == null) {
            return false;
        }
        byte[] installed = installedMetricsFace(FontClassifier.familyName(font),
                FontClassifier.isBold(font), FontClassifier.isItalic(font));
        if (installed == null) {
            return false;
        }
        try {
            // The bundled metric faces are all .ttf files, so the TrueType parser reads them.
            TrueTypeFont ttf = new TTFParser().parse(new RandomAccessReadBuffer(installed));
            CmapLookup cmap = ttf.getUnicodeCmapLookup(false);
            float upem = ttf.getUnitsPerEm();
            if (cmap == null || upem <= 0) {
                return false;
            }
            // One-byte codes for simple fonts, otherwise the whole two-byte range; the loop stops
            // early once 256 samples are taken.
            int limit = font instanceof PDSimpleFont ? 256 : 0x10000;
            double diff = 0;
            double total = 0;
            int n = 0;
            // Up to 256 mapped characters are compared: the PDF width of each code against the
            // installed advance of its character.
            for (int code = 0; code < limit && n < 256; code++) {
                String u;
                float w;
                try {
                    u = font.toUnicode(code);
                    // Multi-character text, spaces and control characters give no single glyph to
                    // compare, so they are skipped.
                    if (u == null || u.length() != 1 || u.charAt(0) <= 0x20) {
                        continue;
                    }
                    w = font.getWidth(code);
                } catch (Exception e) {
                    continue;
                }
                int gid = cmap.getGlyphId(u.charAt(0));
                if (w <= 0 || gid <= 0) {
                    continue;
                }
                // The installed advance is scaled to thousandths of an em, the unit of the PDF
                // width; for example, 1139 units at 2048 per em gives about 556.2.
                double iw = ttf.getAdvanceWidth(gid) * 1000.0 / upem;
                diff += Math.abs(w - iw);
                total += iw;
                n++;
            }
            // This needs at least 3 samples, and the summed difference must exceed 2% of the
            // summed installed advances; for example, 100 glyphs totalling 50000 reline once diff
            // passes 1000.
            return n >= 3 && diff > RELINE_TOLERANCE * total;
        } catch (Exception e) {
            return false;
        }
    }

    /** The bundled face carrying the metrics of installed {@code family}, or null. */
    private static byte[] installedMetricsFace(String family, boolean bold, boolean italic) {
        // The lookup is case-insensitive through a ROOT-locale lowercase, so "Arial" and "ARIAL"
        // both match.
        String face = family == null ? null : INSTALLED_METRICS.get(family.toLowerCase(java.util.Locale.ROOT));
        if (face == null) {
            return null;
        }
        // For example, Arial bold gives "fonts/LiberationSans-Bold.ttf", resolved relative to the
        // package of CommonsToolsResources.
        String res = "fonts/" + face + (bold && italic ? "-BoldItalic" : bold ? "-Bold" : italic ? "-Italic" : "-Regular")
                + ".ttf";
        byte[] cached = METRIC_FACES.get(res);
        if (cached != null) {
            return cached;
        }
        try (InputStream in = CommonsToolsResources.class.getResourceAsStream(res)) {
            // A missing resource is not cached, so each call looks for it again.
            if (in == null) {
                return null;
            }
            byte[] bytes = in.readAllBytes();
            METRIC_FACES.put(res, bytes);
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the built face maps a letter or mark of a script that needs contextual shaping
     * (Arabic, Indic, Thai, ...), through its code mapping or its cmap.
     */
    static boolean servesShapedScript(FontResource fr) {
        if (fr == null) {
            return false;
        }
        // Emitted codepoints are checked first. The cmap scan below covers faces without a code
        // mapping, or whose mapping emits no shaped letter.
        if (fr.codeToEmit != null) {
            for (int cp : fr.codeToEmit.values()) {
                if (isShapedLetter(cp)) {
                    return true;
                }
            }
        }
        if (fr.cmap != null) {
            for (int[] r : SHAPED_RANGES) {
                // The five ranges total 3024 codepoints, so this scan costs at most that many cmap
                // lookups.
                for (int cp = r[0]; cp <= r[1]; cp++) {
                    if (isShapedLetter(cp) && fr.cmap.glyphId(cp) > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isShapedLetter(int cp) {
        // A cheap reject outside the span of SHAPED_RANGES, before the Character lookups.
        if (cp < 0x0600 || cp > 0x18AF) {
            return false;
        }
        int type = Character.getType(cp);
        // Only letters and marks count; digits and punctuation in these blocks do not.
        return (Character.isLetter(cp) || type == Character.NON_SPACING_MARK
                || type == Character.COMBINING_SPACING_MARK)
                && SHAPED_SCRIPTS.contains(UnicodeScript.of(cp));
    }

    /**
     * Resolve the embedded font program and its sfnt flavour, or null if none.
     */
    static FontProgram resolveProgram(PDFont font) {
        try {
            return resolveProgram(font.getCOSObject());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolve the embedded font program of a font dict, or null if none. For a Type 0 font the
     * FontDescriptor is reached via DescendantFonts.
     */
    private static FontProgram resolveProgram(COSDictionary fontDict) {
        try {
            // Simple fonts carry FontDescriptor directly; a Type 0 font has it on its first
            // descendant CIDFont only.
            COSDictionary fd = fontDict.getCOSDictionary(COSName.FONT_DESC);
            if (fd == null) {
                COSBase desc = fontDict.getDictionaryObject(COSName.DESCENDANT_FONTS);
                if (desc instanceof COSArray arr && arr.size() > 0
                        && arr.getObject(0) instanceof COSDictionary cid) {
                    fd = cid.getCOSDictionary(COSName.FONT_DESC);
                }
            }
            if (fd == null) {
                return null;
            }
            // The checks run in order FontFile2, FontFile3, FontFile, so the first one present
            // decides the kind.
            if (fd.getDictionaryObject(COSName.FONT_FILE2) instanceof COSStream s) {
                return new FontProgram(s, "ttf");
            }
            if (fd.getDictionaryObject(COSName.FONT_FILE3) instanceof COSStream s1) {
                COSName sub = s1.getCOSName(COSName.SUBTYPE);
                // Any other FontFile3 subtype, such as Type1C or CIDFontType0C, is taken as bare
                // CFF.
                boolean openType = sub != null && "OpenType".equals(sub.getName());
                return new FontProgram(s1, openType ? "otf" : "cff");
            }
            if (fd.getDictionaryObject(COSName.FONT_FILE) instanceof COSStream s2) {
                return new FontProgram(s2, "type1");
            }
            return null;
        } catch (Exception e) {
            // A malformed font dictionary counts as having no program.
            return null;
        }
    }

    /**
     * Re-encoding: map each code with a real glyph to its single-char text codepoint, or to a
     * private-use codepoint when none is usable, and return the codepoint→GID cmap to place onto
     * the face. A code whose text is already bound to another glyph keeps its text and goes to the
     * alternate face ({@code altCmap}/{@code altEmit}) when that face has the codepoint free.
     */
    private static TreeMap<Integer, Integer> buildReencoding(PDFont font, int codeLimit,
            List<PDFont> siblings, Map<Integer, Integer> codeToEmit, TreeMap<Integer, Integer> altCmap,
            Map<Integer, Integer> altEmit) {
        TreeMap<Integer, Integer> cmapMap = new TreeMap<>();
        // This holds every codepoint placed in cmapMap, text or private-use, so probing never
        // lands on a slot that a text codepoint took.
        Set<Integer> usedCp = new HashSet<>();
        for (int code = 0; code < codeLimit; code++) {
            int gid = codeToGid(font, code);
            if (gid <= 0) {
                continue;
            }
            String u = codeText(font, code, siblings);
            int cp = -1;
            // Only a single BMP character from space upward qualifies; any other text falls
            // through to a private-use slot.
            if (u != null && u.length() == 1 && u.charAt(0) >= 0x20 && u.charAt(0) < 0xFFFF) {
                int c = u.charAt(0);
                // The first code to claim a codepoint owns it in the main cmap.
                Integer owner = cmapMap.get(c);
                if (owner == null) {
                    cp = c;
                } else if (owner == gid) {
                    // Another code draws the same glyph: it emits the same codepoint.
                    codeToEmit.put(code, c);
                    continue;
                } else {
                    Integer altOwner = altCmap.get(c);
                    // The alternate face also holds one glyph per codepoint; when that slot is
                    // taken too, the code falls through to a private-use slot.
                    if (altOwner == null || altOwner == gid) {
                        altCmap.put(c, gid);
                        altEmit.put(code, c);
                        continue;
                    }
                }
            }
            if (cp < 0) {
                // The private-use slot starts at E000 plus the code (e.g. code 0x41 gives U+E041),
                // moved up past taken slots; past U+F8FF the code is left unmapped.
                cp = 0xE000 + (code & 0x1FFF);
                while (usedCp.contains(cp)) {
                    cp++;
                }
                // The dropped code gets no glyph in the face and no entry in codeToEmit.
                if (cp > 0xF8FF) {
                    continue;
                }
            }
            usedCp.add(cp);
            cmapMap.put(cp, gid);
            codeToEmit.put(code, cp);
        }
        return cmapMap;
    }

    /** The text of {@code code}: the font's own resolution, else a sibling's ToUnicode. */
    private static String codeText(PDFont font, int code, List<PDFont> siblings) {
        String u = null;
        try {
            u = GlyphTextResolver.resolve(font, code);
        } catch (Exception ignored) {
        }
        // Siblings are asked only when the font's own resolution gave nothing; their text still
        // passes through this font's symbolTruth.
        if ((u == null || u.isEmpty()) && siblings != null) {
            for (PDFont s : siblings) {
                if (s == font) {
                    continue;
                }
                try {
                    String su = s.toUnicode(code);
                    if (su != null && !su.isEmpty()) {
                        return symbolTruth(font, su);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return u;
    }

    private static int codeToGid(PDFont font, int code) {
        try {
            if (font instanceof PDTrueTypeFont tt) {
                return tt.codeToGID(code);
            }
            if (font instanceof PDType0Font t0) {
                return t0.codeToGID(code);
            }
        } catch (Exception ignored) {
            // an unresolvable code counts as .notdef
        }
        // Fonts of any other type report no glyph for every code, so nothing is re-encoded for
        // them.
        return 0;
    }

    /** Codes to scan for a Type 0 program: up to its glyph count, or all two-byte codes. */
    private static int codeLimit(byte[] bytes) {
        try {
            int n = new TTFParser().parse(new RandomAccessReadBuffer(bytes)).getNumberOfGlyphs();
            // For example, 500 glyphs give a limit of 501, covering codes 0 to 500; a failed parse
            // or an out-of-range count scans all 65536 codes.
            return n > 0 && n < 0x10000 ? n + 1 : 0x10000;
        } catch (Exception e) {
            return 0x10000;
        }
    }

    private static boolean usesPrivateUse(Map<Integer, Integer> codeToEmit) {
        if (codeToEmit != null) {
            for (int cp : codeToEmit.values()) {
                if (cp >= 0xE000 && cp <= 0xF8FF) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when the program parses and has a Unicode cmap. */
    private static boolean hasUsableCmap(byte[] bytes, boolean otf) {
        // Always called with otf false, so the test is that the program parses as TrueType and has
        // a Unicode cmap.
        return buildCmap(bytes, otf) != null;
    }

    /** The Unicode cmap of a face, or null if it cannot be parsed or has none. */
    private static FontCmap buildCmap(byte[] fontBytes, boolean otf) {
        try {
            TrueTypeFont ttf = otf
                    ? new OTFParser().parse(new RandomAccessReadBuffer(fontBytes))
                    : new TTFParser().parse(new RandomAccessReadBuffer(fontBytes));
            CmapLookup lookup = ttf.getUnicodeCmapLookup(false);
            return lookup != null ? new FontCmap(lookup) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Ascent ratio from a face's hhea, or the given fallback. */
    private static double faceAscentOr(double fallback, byte[] data, boolean otf) {
        try {
            TrueTypeFont ttf = otf
                    ? new OTFParser().parse(new RandomAccessReadBuffer(data))
                    : new TTFParser().parse(new RandomAccessReadBuffer(data));
            int upem = ttf.getUnitsPerEm();
            // A missing hhea counts as zero ascent and so gives the fallback.
            int asc = ttf.getHorizontalHeader() != null ? ttf.getHorizontalHeader().getAscender() : 0;
            if (upem <= 0 || asc <= 0) {
                return fallback;
            }
            double r = (double) asc / upem;
            // Only ratios in (0.4, 1.0] are kept; for example, ascender 1854 at 2048 units per em
            // gives 0.905.
            return r > 0.4 && r <= 1.0 ? r : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    private static double ascentRatio(PDFont font) {
        try {
            PDFontDescriptor d = font.getFontDescriptor();
            if (d == null) {
                return 0.80;
            }
            // Descriptor Ascent is in thousandths of an em; values from 1.0 up to 1.2 are clamped
            // to 1.0, and anything outside 0.4..1.2 falls back to 0.80.
            double a = d.getAscent() / 1000.0;
            // For example, Ascent 718 gives 0.718, 1100 gives 1.0 and 300 gives 0.80.
            return a > 0.4 && a <= 1.2 ? Math.min(a, 1.0) : 0.80;
        } catch (Exception e) {
            return 0.80;
        }
    }

    /** The font's space advance in em (glyph-space width through the FontMatrix), or the fallback. */
    private static double spaceAdvanceEm(PDFont font, double fallback) {
        try {
            // The glyph-space width times the FontMatrix x scale; for example, 250 × 0.001 = 0.25
            // em. Only values in (0.05, 1.5) are kept.
            double em = font.getSpaceWidth() * font.getFontMatrix().getScaleX();
            return em > 0.05 && em < 1.5 ? em : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * The generic family keyword for a font, from FontDescriptor flags (isFixedPitch / isSerif)
     * with the base-font name as fallback.
     */
    static String genericFamily(PDFont font) {
        try {
            PDFontDescriptor d = font.getFontDescriptor();
            if (d != null) {
                // Fixed pitch is checked before serif, so a fixed-pitch serif font is monospace.
                if (d.isFixedPitch()) {
                    return "monospace";
                }
                if (d.isSerif()) {
                    return "serif";
                }
            }
        } catch (Exception ignored) {
            // fall through to name heuristic
        }
        String n = baseName(font).toLowerCase();
        if (n.contains("mono") || n.contains("courier") || n.contains("consol")) {
            return "monospace";
        }
        if (n.contains("times") || n.contains("serif") || n.contains("georgia")
                || n.contains("roman") || n.contains("garamond") || n.contains("minion")) {
            return "serif";
        }
        return "sans-serif";
    }

    private static String substituteStack(String generic) {
        return switch (generic) {
            case "serif" -> "\"Times New Roman\", Times, serif";
            case "monospace" -> "\"Courier New\", Courier, monospace";
            default -> "Arial, Helvetica, sans-serif";
        };
    }

    /** The installed Word family standing in for a generic family. */
    private static String substituteFamily(String generic) {
        return switch (generic) {
            case "serif" -> "Times New Roman";
            case "monospace" -> "Courier New";
            default -> "Arial";
        };
    }

    static boolean isBold(PDFont font) {
        try {
            PDFontDescriptor d = font.getFontDescriptor();
            // A weight of 600 or more counts as bold, as does the ForceBold flag.
            if (d != null && (d.isForceBold() || d.getFontWeight() >= 600)) {
                return true;
            }
        } catch (Exception ignored) {
            // name heuristic below
        }
        String n = baseName(font).toLowerCase();
        return n.contains("bold") || n.contains("black") || n.contains("heavy")
                || n.contains("semibold");
    }

    static boolean isItalic(PDFont font) {
        try {
            PDFontDescriptor d = font.getFontDescriptor();
            // Any non-zero italic angle, of either sign, counts as italic.
            if (d != null && d.getItalicAngle() != 0f) {
                return true;
            }
        } catch (Exception ignored) {
            // name heuristic below
        }
        String n = baseName(font).toLowerCase();
        return n.contains("italic") || n.contains("oblique");
    }

    /** True if the font's base name indicates a symbol font; see {@link SymbolFontHelper#isSymbolFont}. */
    static boolean isSymbolFont(PDFont font) {
        return SymbolFontHelper.isSymbolFont(font);
    }

    /** The real text of a ZapfDingbats character; see {@link SymbolFontHelper#symbolTruth}. */
    static String symbolTruth(PDFont font, String u) {
        return SymbolFontHelper.symbolTruth(font, u);
    }

    /** The text a diacritic glyph really shows; see {@link SymbolFontHelper#diacriticGlyphTruth}. */
    static String diacriticGlyphTruth(PDFont font, int code, String tu) {
        return SymbolFontHelper.diacriticGlyphTruth(font, code, tu);
    }

    /** The same for lowercase letters; see {@link SymbolFontHelper#diacriticGlyphTruthLowerXHeight}. */
    static String diacriticGlyphTruthLowerXHeight(PDFont font, int code, String tu) {
        return SymbolFontHelper.diacriticGlyphTruthLowerXHeight(font, code, tu);
    }

    private static String baseName(PDFont font) {
        try {
            String n = font.getName();
            if (n == null) {
                return "";
            }
            // strip a subset prefix such as "ABCDEF+"
            if (n.length() > 7 && n.charAt(6) == '+') {
                n = n.substring(7);
            }
            return n;
        } catch (Exception e) {
            return "";
        }
    }
}
