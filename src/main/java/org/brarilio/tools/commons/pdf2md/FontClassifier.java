/*
 * Derives a font family name and bold, italic and monospace flags for a PDFBox font. Each flag
 * checks the font descriptor first, then the base name with a six-letter subset prefix removed.
 * Bold and family detection can also read the embedded font program through FontBox. familyName
 * replaces an opaque tag name with the embedded family when one is readable, then normalizes it
 * through cleanFamily. Otherwise it falls back to a generic serif, monospace or sans-serif class
 * mapped to a common family. Almost every lookup catches exceptions and moves to the next source,
 * so a damaged font yields defaults instead of an error.
 */
package org.brarilio.tools.commons.pdf2md;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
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

/**
 * Derives font family and weight/style attributes.
 */
@SuppressWarnings("java:S3776")
final class FontClassifier {

    private FontClassifier() {
    }

    /**
     * Example: 'ABCDEF+ArialMT-Bold' loses its prefix, is cut at the hyphen to 'ArialMT' and maps
     * to 'Arial'. A name like 'F3' with no readable embedded family ends as a generic substitute,
     * e.g. 'Arial' when nothing marks the font as serif or monospace.
     */
    static String familyName(PDFont font) {
        String base = baseName(font);
        if (isTagLike(base)) {
            String emb = embeddedFamily(font);
            // The embedded name replaces the base name only when it is itself readable; otherwise
            // the tag stays and the check after cleanFamily catches it.
            if (emb != null && !isTagLike(emb)) {
                base = emb;
            }
        }
        String clean = cleanFamily(base);
        if (clean == null || clean.isBlank() || isTagLike(clean)) {
            return substituteFamily(genericFamily(font));
        }
        return clean;
    }

    /**
     * Evidence is tried in rising cost order: the descriptor's ForceBold flag or a weight of 600
     * or more, then weight words in the stripped name, then an abbreviated suffix in the raw name,
     * and last the embedded program, which means parsing font bytes.
     */
    static boolean isBold(PDFont font) {
        try {
            PDFontDescriptor d = font.getFontDescriptor();
            if (d != null && (d.isForceBold() || d.getFontWeight() >= 600)) {
                return true;
            }
        } catch (Exception ignored) {
            // no descriptor
        }
        String n = baseName(font);
        // The abbreviation test takes the raw name with its subset prefix, which is harmless
        // because only the text after the last hyphen is examined.
        if (isBoldName(n) || isAbbrevBoldWeight(rawName(font))) {
            return true;
        }
        return embeddedBold(font);
    }

    /** True when a font name contains a bold-ish weight word. */
    private static boolean isBoldName(String n) {
        if (n == null) {
            return false;
        }
        n = n.toLowerCase(Locale.ROOT);
        // Matching is a case-insensitive substring search, so names such as 'Foo-BoldOblique' or
        // 'FooBlack' both count as bold.
        return n.contains("bold") || n.contains("black") || n.contains("heavy") || n.contains("semibold")
                || n.contains("demibold") || n.contains("extrabold") || n.contains("ultrabold");
    }

    /** Raw (un-stripped) font name, including any subset prefix. */
    private static String rawName(PDFont font) {
        try {
            return font.getName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Abbreviated bold suffixes in the lowercase code after the last hyphen, e.g.
     * {@code -DmIt} ({@code Dm} = DemiBold, {@code It} = Italic), {@code -Bd}, {@code -Blk}, {@code -Hv}.
     */
    private static boolean isAbbrevBoldWeight(String n) {
        if (n == null) {
            return false;
        }
        n = n.toLowerCase(Locale.ROOT);
        int dash = n.lastIndexOf('-');
        if (dash < 0) {
            return false;
        }
        String suf = n.substring(dash + 1);
        // Only the end of the text after the last hyphen is tested: 'Sans-Hv' gives suffix 'hv'
        // and counts, while a name with no hyphen never matches here.
        return suf.endsWith("dm") || suf.endsWith("bd") || suf.endsWith("blk") || suf.endsWith("hv");
    }

    /** Opens an embedded TrueType/OpenType font program, or null. */
    private static TrueTypeFont openEmbedded(PDFont font) throws Exception {
        COSDictionary dict = font.getCOSObject();
        // The descriptor is taken from the font itself or, for Type0 fonts, from the first
        // descendant font.
        COSDictionary fd = dict.getCOSDictionary(COSName.FONT_DESC);
        if (fd == null) {
            COSBase desc = dict.getDictionaryObject(COSName.DESCENDANT_FONTS); // Type0 CID fonts
            if (desc instanceof COSArray arr && arr.size() > 0
                    && arr.getObject(0) instanceof COSDictionary cid) {
                fd = cid.getCOSDictionary(COSName.FONT_DESC);
            }
        }
        if (fd == null) {
            return null;
        }
        // FontFile2 takes precedence; FontFile3 is used only when FontFile2 is absent, and it is
        // then parsed as OpenType.
        boolean otf = false;
        COSBase ff = fd.getDictionaryObject(COSName.getPDFName("FontFile2")); // TrueType
        if (ff == null) {
            ff = fd.getDictionaryObject(COSName.getPDFName("FontFile3")); // may be OpenType
            otf = ff != null;
        }
        // A missing or non-stream entry yields null, which every caller treats as having no
        // embedded evidence.
        if (!(ff instanceof COSStream s)) {
            return null;
        }
        byte[] bytes;
        try (InputStream in = s.createInputStream()) {
            bytes = in.readAllBytes();
        }
        if (bytes.length == 0) {
            return null;
        }
        // A parse failure is thrown to the caller; embeddedBold then falls through to its CFF path
        // and embeddedFamily returns null.
        TTFParser parser = otf ? new OTFParser()
                : new TTFParser();
        return parser.parse(new RandomAccessReadBuffer(bytes));
    }

    /**
     * Reads bold evidence the descriptor misses: OS/2 weight class or naming table of an
     * embedded TrueType/OpenType program, or the weight and name of an embedded CFF font.
     */
    private static boolean embeddedBold(PDFont font) {
        try {
            // try-with-resources closes the parsed font and accepts a null resource without
            // calling close, so the null check inside is enough.
            try (TrueTypeFont ttf = openEmbedded(font)) {
                if (ttf != null) {
                    // The 600 weight-class threshold matches the descriptor weight test in isBold.
                    if (ttf.getOS2Windows() != null && ttf.getOS2Windows().getWeightClass() >= 600) {
                        return true;
                    }
                    // Family, subfamily and PostScript name are joined so that one weight-word
                    // test covers all three; a null part becomes the text 'null', which matches no
                    // weight word.
                    if (ttf.getNaming() != null
                            && isBoldName(ttf.getNaming().getFontFamily() + " "
                                    + ttf.getNaming().getFontSubFamily() + " "
                                    + ttf.getNaming().getPostScriptName())) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
            // fall through to the CFF path
        }
        // CFF embedding (FontFile3): read the top-dict weight and the font name.
        byte[] cff = fontFile3Bytes(font);
        if (cff != null) {
            try {
                List<CFFFont> fonts =
                        new CFFParser().parse(
                                new RandomAccessReadBuffer(cff));
                if (!fonts.isEmpty()) {
                    CFFFont f = fonts.get(0);
                    Object w = f.getTopDict().get("Weight");
                    if (w != null && isBoldWeightWord(w.toString())) {
                        return true;
                    }
                    // Without a bold Weight entry, the CFF font's own name decides the result and
                    // nothing further is checked.
                    return isBoldName(f.getName()) || isAbbrevBoldWeight(f.getName());
                }
            } catch (Exception ignored) {
                // no evidence
            }
        }
        return false;
    }

    /** Returns the raw FontFile3 stream bytes for a (possibly CID) font, or null. */
    private static byte[] fontFile3Bytes(PDFont font) {
        try {
            COSDictionary dict = font.getCOSObject();
            COSDictionary fd = dict.getCOSDictionary(COSName.FONT_DESC);
            if (fd == null) {
                COSBase desc = dict.getDictionaryObject(COSName.DESCENDANT_FONTS);
                if (desc instanceof COSArray arr && arr.size() > 0
                        && arr.getObject(0) instanceof COSDictionary cid) {
                    fd = cid.getCOSDictionary(COSName.FONT_DESC);
                }
            }
            if (fd == null) {
                return null;
            }
            COSBase ff = fd.getDictionaryObject(COSName.getPDFName("FontFile3"));
            if (ff instanceof COSStream s) {
                try (InputStream in = s.createInputStream()) {
                    byte[] b = in.readAllBytes();
                    return b.length == 0 ? null : b;
                }
            }
        } catch (Exception ignored) {
            // no embedding
        }
        return null;
    }

    /** True for a CFF top-dict {@code /Weight} value that names a bold-ish weight. */
    private static boolean isBoldWeightWord(String w) {
        // Examples: 'ExtraBold' and 'Demi' count, 'ExtraLight' does not because 'light' blocks the
        // demi/extra branch, and 'Light Bold' still counts through 'bold'.
        if (w == null) {
            return false;
        }
        w = w.toLowerCase(Locale.ROOT);
        // Wider than the name test: "demi" and "extra" alone count, but not in a light weight such
        // as "ExtraLight".
        return w.contains("bold") || w.contains("black") || w.contains("heavy")
                || !w.contains("light") && (w.contains("demi") || w.contains("extra"))
                || w.contains("semibold") || w.contains("ultrabold");
    }

    /** The embedded program's own family name, or null if none readable. */
    private static String embeddedFamily(PDFont font) {
        // Falls back to the PostScript name when the family entry is blank. The result can still
        // be null or blank, which familyName rejects through isTagLike.
        try {
            try (TrueTypeFont ttf = openEmbedded(font)) {
                if (ttf != null && ttf.getNaming() != null) {
                    String fam = ttf.getNaming().getFontFamily();
                    if (fam == null || fam.isBlank()) {
                        fam = ttf.getNaming().getPostScriptName();
                    }
                    return fam;
                }
            }
        } catch (Exception ignored) {
            // no embedded program
        }
        return null;
    }

    /** True for opaque/unreadable names: {@code +CIDFont+F1}, {@code +F1}, {@code CIDFont+F6}. */
    private static boolean isTagLike(String n) {
        if (n == null || n.isBlank()) {
            return true;
        }
        String l = n.toLowerCase(Locale.ROOT);
        // Any '+' makes a name opaque, including one whose prefix baseName left in place because
        // '+' was not the seventh character. 'F12' matches the f-plus-digits pattern, while 'F12a'
        // does not.
        return l.contains("cidfont") || l.contains("+") || l.matches("f\\d+");
    }

    static boolean isItalic(PDFont font) {
        try {
            PDFontDescriptor d = font.getFontDescriptor();
            // Any nonzero italic angle, positive or negative, counts as italic.
            if (d != null && d.getItalicAngle() != 0) {
                return true;
            }
        } catch (Exception ignored) {
            // no descriptor
        }
        // The name test also runs when a descriptor exists but reports angle 0, so a font named
        // Oblique with a zero angle is still italic.
        String n = baseName(font).toLowerCase();
        return n.contains("italic") || n.contains("oblique");
    }

    static boolean isMonospace(PDFont font) {
        try {
            PDFontDescriptor d = font.getFontDescriptor();
            if (d != null && d.isFixedPitch()) {
                return true;
            }
        } catch (Exception ignored) {
            // fall back to name heuristic
        }
        // As in isItalic, the name keywords are checked whenever the descriptor is absent,
        // unreadable or not fixed-pitch.
        String n = baseName(font).toLowerCase(Locale.ROOT);
        return n.contains("mono") || n.contains("courier") || n.contains("consol")
                || n.contains("menlo") || n.contains("consolas");
    }

    /** Cut the name at the first hyphen and comma, and map it to a common family. */
    private static String cleanFamily(String base) {
        if (base == null || base.isBlank()) {
            return null;
        }
        String n = base;
        // Only a hyphen or comma after the first character cuts the name: 'Times-Roman' becomes
        // 'Times' and maps to 'Times New Roman', and 'Arial,Bold' becomes 'Arial'.
        int dash = n.indexOf('-');
        if (dash > 0) {
            n = n.substring(0, dash);
        }
        int comma = n.indexOf(',');
        if (comma > 0) {
            n = n.substring(0, comma);
        }
        n = n.trim();
        String low = n.toLowerCase();
        // The first matching keyword wins, so any name containing 'roman' maps to Times New Roman
        // before any later check runs.
        if (low.contains("times") || low.contains("roman")) {
            return "Times New Roman";
        }
        if (low.contains("arial") || low.contains("helvetica")) {
            return low.contains("narrow") || low.contains("condensed") ? "Arial Narrow" : "Arial";
        }
        if (low.contains("courier") || low.contains("mono") || low.contains("consol")) {
            return "Courier New";
        }
        if (low.contains("calibri")) {
            return "Calibri";
        }
        if (low.contains("cambria")) {
            return "Cambria";
        }
        if (low.contains("georgia")) {
            return "Georgia";
        }
        if (low.contains("verdana")) {
            return "Verdana";
        }
        if (low.contains("tahoma")) {
            return "Tahoma";
        }
        // Style suffixes (MT = Monotype, PS = PostScript) and trailing weight/style words.
        n = n.replaceAll("(?i)(PSMT|PS|MT)$", "").trim();
        n = n.replaceAll("(?i)(bold|italic|oblique|regular|light|medium|semibold|black|thin)$", "").trim();
        // A null result here makes familyName fall back to the generic substitute.
        return n.isBlank() ? null : n;
    }

    /**
     * Descriptor flags take priority, with fixed pitch checked before serif. The name keywords are
     * checked when neither flag is set or no descriptor is readable, and anything unmatched is
     * sans-serif.
     */
    private static String genericFamily(PDFont font) {
        try {
            PDFontDescriptor d = font.getFontDescriptor();
            if (d != null) {
                if (d.isFixedPitch()) {
                    return "monospace";
                }
                if (d.isSerif()) {
                    return "serif";
                }
            }
        } catch (Exception ignored) {
            // no descriptor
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

    /**
     * Maps the generic classes to concrete families; any input other than serif or monospace,
     * including 'sans-serif', gives Arial.
     */
    private static String substituteFamily(String generic) {
        switch (generic) {
            case "serif":
                return "Times New Roman";
            case "monospace":
                return "Courier New";
            default:
                return "Arial";
        }
    }

    /**
     * Strips a subset tag only when the seventh character is '+', e.g. 'ABCDEF+Foo' becomes 'Foo'.
     * A null name or an exception gives the empty string, so callers can lowercase the result
     * without a null check.
     */
    private static String baseName(PDFont font) {
        try {
            String n = font.getName();
            if (n == null) {
                return "";
            }
            if (n.length() > 7 && n.charAt(6) == '+') {
                n = n.substring(7); // drop ABCDEF+ subset prefix
            }
            return n;
        } catch (Exception e) {
            return "";
        }
    }
}
