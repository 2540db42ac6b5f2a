package org.brarilio.tools.commons.pdf2epub;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;

/** Classifies a PDF font's family, weight and style. */
final class FontClassifier {

    private FontClassifier() {
    }

    /**
     * The family name for a font: the PDF's own font name with subset prefix
     * and style suffixes stripped, or a well-known family it contains, falling
     * back to a substitute for its serif/sans/mono generic.
     */
    static String familyName(PDFont font) {
        // The name-derived family is preferred; the descriptor-based generic is used only when the
        // name leaves nothing.
        String clean = cleanFamily(baseName(font));
        if (clean != null && !clean.isBlank()) {
            return clean;
        }
        return substituteFamily(genericFamily(font));
    }

    static boolean isBold(PDFont font) {
        try {
            PDFontDescriptor d = font.getFontDescriptor();
            // A weight of 600 or more, or the ForceBold flag, means bold. If reading the
            // descriptor fails, the font name decides.
            if (d != null && (d.isForceBold() || d.getFontWeight() >= 600)) {
                return true;
            }
        } catch (Exception ignore) {
            // fall through to the name heuristic
        }
        // This lowercases with the default locale.
        return baseName(font).toLowerCase().contains("bold");
    }

    static boolean isItalic(PDFont font) {
        try {
            PDFontDescriptor d = font.getFontDescriptor();
            // Any nonzero italic angle, of either sign, means italic.
            if (d != null && d.getItalicAngle() != 0) {
                return true;
            }
        } catch (Exception ignore) {
            // fall through to the name heuristic
        }
        String n = baseName(font).toLowerCase();
        return n.contains("italic") || n.contains("oblique");
    }

    private static String baseName(PDFont font) {
        try {
            String n = font.getName();
            if (n == null) {
                return "";
            }
            // Strip a subset prefix such as "ABCDEF+".
            if (n.length() > 7 && n.charAt(6) == '+') {
                n = n.substring(7);
            }
            return n;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Strips style and subset noise from a raw PostScript-ish name and returns
     * a readable family name, or null when nothing is left.
     */
    private static String cleanFamily(String base) {
        if (base == null || base.isBlank()) {
            return null;
        }
        String n = base;
        // Only the part before the first '-' or ',' is kept, so a name like "Family-BoldItalic"
        // gives "Family".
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
        // These contains checks come in order, so a name containing both "times" and "mono" maps
        // to Times New Roman.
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
        // PostScript and trailing style-word suffixes.
        n = n.replaceAll("(?i)(PSMT|PS|MT)$", "").trim();
        n = n.replaceAll("(?i)(bold|italic|oblique|regular|light|medium|semibold|black|thin)$", "").trim();
        return n.isBlank() ? null : n;
    }

    private static String genericFamily(PDFont font) {
        try {
            PDFontDescriptor d = font.getFontDescriptor();
            if (d != null) {
                // Fixed pitch wins over serif. Without either descriptor flag, the name is checked
                // next and sans-serif is the default.
                if (d.isFixedPitch()) {
                    return "monospace";
                }
                if (d.isSerif()) {
                    return "serif";
                }
            }
        } catch (Exception ignore) {
            // fall through to the name heuristic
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

    private static String substituteFamily(String generic) {
        return switch (generic) {
            case "serif" -> "Times New Roman";
            case "monospace" -> "Courier New";
            default -> "Arial";
        };
    }
}
