/*
 * Derives a font family name and bold and italic flags from a PDFBox font for use in the sheet.
 * familyName first cleans the font's base name, then the family read from an embedded TrueType or
 * OpenType program, and finally maps a generic serif, sans-serif or monospace guess to Times New
 * Roman, Arial or Courier New, so it always returns a non-blank name. Bold and italic come from
 * the font descriptor first and fall back to substrings of the base name. Exceptions from PDFBox
 * and fontbox calls are caught, and the next source is tried.
 */
package org.brarilio.tools.commons.pdf2xlsx;

import java.io.IOException;
import java.util.Map;

import org.apache.fontbox.ttf.NamingTable;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;

/** Classifies a {@link PDFont} into family name, bold and italic. */
final class FontClassifier {

    private FontClassifier() {}

    static String familyName(PDFont font) {
        String clean = cleanFamily(baseName(font));
        if (clean != null && !clean.isBlank()) {
            return clean;
        }
        // Fall back to the family name stored in the embedded font program.
        String embedded = cleanFamily(embeddedFamily(font));
        if (embedded != null && !embedded.isBlank()) {
            return embedded;
        }
        // Reached only when both names come out null or blank; e.g. "ABCDEF+CIDFont-F1" with no
        // embedded program and a fixed-pitch descriptor gives Courier New.
        return substituteFamily(genericFamily(font));
    }

    static boolean isBold(PDFont font) {
        try {
            PDFontDescriptor d = font.getFontDescriptor();
            // The ForceBold flag or a weight of 600 or more counts as bold; weight 700 returns
            // true here, while 400 falls through to the name check.
            if (d != null && (d.isForceBold() || d.getFontWeight() >= 600)) {
                return true;
            }
        } catch (Exception ignored) {
            // fall back to name
        }
        // baseName gives "" on failure, so this yields false rather than throwing.
        return baseName(font).toLowerCase().contains("bold");
    }

    static boolean isItalic(PDFont font) {
        try {
            PDFontDescriptor d = font.getFontDescriptor();
            // Any nonzero italic angle, such as -12, marks the font italic without looking at the
            // name.
            if (d != null && d.getItalicAngle() != 0) {
                return true;
            }
        } catch (Exception ignored) {
            // fall back to name
        }
        String n = baseName(font).toLowerCase();
        return n.contains("italic") || n.contains("oblique");
    }

    private static String cleanFamily(String base) {
        if (base == null || base.isBlank()) {
            return null;
        }
        // Subset prefix ("ABCDEF+") is already stripped in baseName; drop style suffixes.
        String n = base;
        // Cuts at the first dash and then the first comma, so "Arial-BoldMT" becomes "Arial" and
        // "TimesNewRoman,Bold" becomes "TimesNewRoman"; a dash or comma at index 0 is kept.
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
        if (low.startsWith("cidfont")) return null; // stripped CID font — family unknown
        // The substring checks run in this order and the first match wins, so any name containing
        // "roman" or "times" becomes Times New Roman.
        if (low.contains("times") || low.contains("roman")) return "Times New Roman";
        if (low.contains("arial") || low.contains("helvetica")) return "Arial";
        if (low.contains("courier") || low.contains("mono") || low.contains("consol")) return "Courier New";
        if (low.contains("calibri")) return "Calibri";
        if (low.contains("cambria")) return "Cambria";
        if (low.contains("georgia")) return "Georgia";
        if (low.contains("verdana")) return "Verdana";
        if (low.contains("tahoma")) return "Tahoma";
        // Drop PostScript and style suffixes.
        n = n.replaceAll("(?i)(PSMT|PS|MT)$", "").trim();
        // Removes one trailing style word, case-insensitively; after the PostScript suffix step
        // above, "GaramondBoldMT" is "GaramondBold" and ends here as "Garamond".
        n = n.replaceAll("(?i)(bold|italic|oblique|regular|light|medium|semibold|black|thin)$", "").trim();
        // Maps common Windows family names to their real Windows casing so the
        // sheet shows "Segoe UI" rather than a lowercased "segoeui". NimbusSans (Linux
        // Helvetica) isn't a Windows family but renders like Arial — map it there.
        String windows = WINDOWS_NAMES.get(n.toLowerCase().replaceAll("[\\s_]", ""));
        // The lookup key is lowercased with spaces and underscores removed, so "Segoe_UI" and
        // "segoe ui" both return "Segoe UI".
        if (windows != null) {
            return windows;
        }
        // A name made only of suffixes, e.g. "Bold", ends blank and yields null, so familyName
        // moves on to the embedded program.
        return n.isBlank() ? null : n;
    }

    /**
     * Keys are lowercase with no spaces to match the normalized lookup key in cleanFamily; values
     * are the names returned as they stand.
     */
    private static final java.util.Map<String, String> WINDOWS_NAMES = java.util.Map.ofEntries(
            java.util.Map.entry("segoeui", "Segoe UI"),
            java.util.Map.entry("segoeuisymbol", "Segoe UI Symbol"),
            java.util.Map.entry("segoeuiemoji", "Segoe UI Emoji"),
            java.util.Map.entry("microsoftyahei", "Microsoft YaHei"),
            java.util.Map.entry("microsoftjhenghei", "Microsoft JhengHei"),
            java.util.Map.entry("microsoftsansserif", "Microsoft Sans Serif"),
            java.util.Map.entry("malgungothic", "Malgun Gothic"),
            java.util.Map.entry("msgothic", "MS Gothic"),
            java.util.Map.entry("mspgothic", "MS PGothic"),
            java.util.Map.entry("msmincho", "MS Mincho"),
            java.util.Map.entry("yugothic", "Yu Gothic"),
            java.util.Map.entry("centurygothic", "Century Gothic"),
            java.util.Map.entry("centuryschoolbook", "Century Schoolbook"),
            java.util.Map.entry("trebuchetms", "Trebuchet MS"),
            java.util.Map.entry("comicsansms", "Comic Sans MS"),
            java.util.Map.entry("lucidasans", "Lucida Sans"),
            java.util.Map.entry("lucidasansunicode", "Lucida Sans Unicode"),
            java.util.Map.entry("bookantiqua", "Book Antiqua"),
            java.util.Map.entry("bookmanoldstyle", "Bookman Old Style"),
            java.util.Map.entry("palatinolinotype", "Palatino Linotype"),
            java.util.Map.entry("franklingothic", "Franklin Gothic Medium"),
            java.util.Map.entry("gillsansmt", "Gill Sans MT"),
            java.util.Map.entry("nimbussans", "Arial"),
            java.util.Map.entry("nimbussanl", "Arial"));

    /** Generic CSS family of a font, from its descriptor flags or its name. */
    private static String genericFamily(PDFont font) {
        // Descriptor flags win over the name, and fixed pitch is checked before serif, so a
        // fixed-pitch serif font is classed monospace.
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
            // fall back to name heuristics
        }
        String n = baseName(font).toLowerCase();
        if (n.contains("mono") || n.contains("courier") || n.contains("consol")) {
            return "monospace";
        }
        if (n.contains("times") || n.contains("serif") || n.contains("georgia")
                || n.contains("roman") || n.contains("garamond") || n.contains("minion")) {
            return "serif";
        }
        // Any other name, including the empty string from a failed lookup, defaults to sans-serif,
        // which substituteFamily turns into Arial.
        return "sans-serif";
    }

    /**
     * Maps a generic CSS family (serif / sans-serif / monospace) to a concrete
     * family name.
     */
    private static String substituteFamily(String generic) {
        return switch (generic) {
            case "serif" -> "Times New Roman";
            case "monospace" -> "Courier New";
            default -> "Arial";
        };
    }

    /** Reads the real family name from an embedded FontFile2/FontFile3 via fontbox. */
    private static String embeddedFamily(PDFont font) {
        try {
            PDFontDescriptor d = font.getFontDescriptor();
            if (d == null) {
                return null;
            }
            // FontFile2 is tried before FontFile3, and only the first stream present is parsed; if
            // parsing it throws, null is returned without trying the other.
            PDStream ff2 = d.getFontFile2();
            if (ff2 != null) {
                TrueTypeFont ttf = new TTFParser(true)
                        .parse(new RandomAccessReadBuffer(ff2.toByteArray()));
                return namingFamily(ttf);
            }
            PDStream ff3 = d.getFontFile3();
            if (ff3 != null) {
                TrueTypeFont otf = new OTFParser(true)
                        .parse(new RandomAccessReadBuffer(ff3.toByteArray()));
                return namingFamily(otf);
            }
        } catch (Exception ignored) {
            // no usable embedded program
        }
        return null;
    }

    private static String namingFamily(TrueTypeFont ttf) throws IOException {
        NamingTable naming = ttf.getNaming();
        if (naming == null) {
            return null;
        }
        // Prefers the naming table's family and otherwise returns the PostScript name, which may
        // itself be null; familyName passes the result through cleanFamily.
        String family = naming.getFontFamily();
        if (family != null && !family.isBlank()) {
            return family;
        }
        return naming.getPostScriptName();
    }

    private static String baseName(PDFont font) {
        try {
            String n = font.getName();
            if (n == null) {
                return "";
            }
            // strip subset prefix "ABCDEF+"
            if (n.length() > 7 && n.charAt(6) == '+') {
                // Drops the six-character tag and its '+', so "ABCDEF+Arial-Bold" becomes
                // "Arial-Bold"; only the '+' position is checked, and a seven-character name is
                // kept whole.
                n = n.substring(7);
            }
            return n;
        } catch (Exception e) {
            // Returning "" instead of null lets callers lowercase and search the result without a
            // null check.
            return "";
        }
    }
}
