package org.brarilio.tools.commons.pdf2svg;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;

/**
 * Derives a usable font-family name and the generic bold/italic flags from a PDF
 * font so the SVG can reference a sensible installed family (Times New Roman vs
 * Courier New vs Arial, …) instead of having no font information at all.
 */
final class FontClassifier {

    private FontClassifier() {
    }

    /** A human-readable family name for {@code font}, falling back to a generic family. */
    static String familyName(PDFont font) {
        // The subset prefix is already stripped here, so "ABCDEF+Arial-BoldMT" is classified as
        // "Arial-BoldMT".
        String base = baseName(font);
        String clean = cleanFamily(base);
        if (clean != null && !clean.isBlank()) {
            return clean;
        }
        // Reached only when nothing usable is left of the name, e.g. an empty name or one made
        // only of style words such as "Bold".
        return substituteFamily(genericFamily(font));
    }

    static boolean isBold(PDFont font) {
        try {
            PDFontDescriptor d = font.getFontDescriptor();
            // A weight of 600 or more counts as bold, so semibold (600) is bold but medium (500)
            // is not.
            if (d != null && (d.isForceBold() || d.getFontWeight() >= 600f)) {
                return true;
            }
        } catch (Exception ignored) {
        }
        // Reached when the descriptor is missing, throws or is not bold, so "Arial-BoldMT" is
        // still bold by name.
        return baseName(font).toLowerCase().contains("bold");
    }

    static boolean isItalic(PDFont font) {
        try {
            PDFontDescriptor d = font.getFontDescriptor();
            // Any non-zero angle counts, whether it leans left or right.
            if (d != null && d.getItalicAngle() != 0f) {
                return true;
            }
        } catch (Exception ignored) {
        }
        String n = baseName(font).toLowerCase();
        return n.contains("italic") || n.contains("oblique");
    }

    /** Maps a PDF font name to a well-known family, or strips style and PostScript suffixes from it. */
    private static String cleanFamily(String base) {
        if (base == null || base.isBlank()) {
            return null;
        }
        String n = base;
        // The cut happens before the family lookup, so "Times-Roman" becomes "Times" and
        // "Arial,Bold" becomes "Arial"; a name that starts with '-' or ',' is not cut.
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
        // The order of these checks matters, because the first substring match wins.
        if (low.contains("times") || low.contains("roman")) {
            return "Times New Roman";
        }
        if (low.contains("arial") || low.contains("helvetica")) {
            return "Arial";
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

        // Otherwise use the (cleaned) embedded name.
        n = n.replaceAll("(?i)(PSMT|PS|MT)$", "").trim();
        // Only one trailing style word is removed, so "FooBoldItalic" becomes "FooBold".
        n = n.replaceAll("(?i)(bold|italic|oblique|regular|light|medium|semibold|black|thin)$", "").trim();
        return n.isBlank() ? null : n;
    }

    /** A CSS generic family ({@code serif}/{@code sans-serif}/{@code monospace}) guess. */
    static String genericFamily(PDFont font) {
        try {
            PDFontDescriptor d = font.getFontDescriptor();
            if (d != null) {
                // Fixed pitch is checked before serif, so a serif monospace font still counts as
                // monospace.
                if (d.isFixedPitch()) {
                    return "monospace";
                }
                if (d.isSerif()) {
                    return "serif";
                }
            }
        } catch (Exception ignored) {
        }
        String n = baseName(font).toLowerCase();
        if (n.contains("mono") || n.contains("courier") || n.contains("consol")) {
            return "monospace";
        }
        if (n.contains("times") || n.contains("serif") || n.contains("georgia")
                || n.contains("roman") || n.contains("garamond") || n.contains("minion")) {
            return "serif";
        }
        // An unknown or empty name falls through to sans-serif.
        return "sans-serif";
    }

    /** The concrete font to substitute for a generic family. */
    private static String substituteFamily(String generic) {
        return switch (generic) {
            case "serif" -> "Times New Roman";
            case "monospace" -> "Courier New";
            default -> "Arial";
        };
    }

    private static String baseName(PDFont font) {
        try {
            String n = font.getName();
            if (n == null) {
                return "";
            }
            // subset prefix like "ABCDEF+FontName"
            if (n.length() > 7 && n.charAt(6) == '+') {
                n = n.substring(7);
            }
            return n;
        } catch (Exception e) {
            // This never returns null, so callers can call toLowerCase on the result without a
            // check.
            return "";
        }
    }
}
