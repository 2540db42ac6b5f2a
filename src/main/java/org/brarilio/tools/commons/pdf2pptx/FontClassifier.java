package org.brarilio.tools.commons.pdf2pptx;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;

/**
 * Derives the properties PowerPoint needs from a PDF font: the family, weight and style, read from the font
 * descriptor and the font name by {@link #familyName(PDFont)}, {@link #isBold(PDFont)} and {@link #isItalic(PDFont)}.
 */
final class FontClassifier {

    private FontClassifier() { }

    /**
     * Best-guess font family from the PDF font name, with a Windows substitute chosen by generic family for unknown
     * or unnamed fonts.
     */
    static String familyName(final PDFont font) {
        final String clean = cleanFamily(baseName(font));
        if (clean != null && !clean.isBlank()) {
            return clean;
        }
        return substituteFamily(genericFamily(font));
    }

    /** Whether the PDF font is bold, from the descriptor flags/weight or the name. */
    static boolean isBold(final PDFont font) {
        try {
            final PDFontDescriptor d = font.getFontDescriptor();
            // A weight of 600 or more counts as bold, e.g. 700 yes, 500 no.
            if (d != null && (d.isForceBold() || d.getFontWeight() >= 600f)) {
                return true;
            }
        } catch (final Exception ignored) {
            // fall back to the name
        }
        // Reached when the descriptor is missing, says not bold, or throws.
        return baseName(font).toLowerCase().contains("bold");
    }

    /** Whether the PDF font is italic/oblique, from the descriptor angle or the name. */
    static boolean isItalic(final PDFont font) {
        try {
            final PDFontDescriptor d = font.getFontDescriptor();
            // Any non-zero angle, either sign, counts as italic.
            if (d != null && d.getItalicAngle() != 0f) {
                return true;
            }
        } catch (final Exception ignored) {
            // fall back to the name
        }
        final String n = baseName(font).toLowerCase();
        return n.contains("italic") || n.contains("oblique");
    }

    /**
     * Distils a usable family name from a subset-stripped PDF font name, mapping the PostScript Base-14 names and
     * some common families to their Windows equivalents.
     */
    private static String cleanFamily(final String base) {
        if (base == null || base.isBlank()) {
            return null;
        }
        String n = base;
        // Cuts the style part, e.g. "Arial-BoldMT" gives "Arial"; a leading dash at 0 is kept.
        final int dash = n.indexOf('-');
        if (dash > 0) {
            n = n.substring(0, dash);
        }
        final int comma = n.indexOf(',');
        if (comma > 0) {
            n = n.substring(0, comma);
        }
        n = n.trim();
        final String low = n.toLowerCase();
        // Substring matches are tried in order, so a name with both "roman" and "mono" maps to
        // Times New Roman.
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
        // Strip PostScript/TrueType style suffixes and weight words.
        n = n.replaceAll("(?i)(PSMT|PS|MT)$", "").trim();
        n = n.replaceAll("(?i)(bold|italic|oblique|regular|light|medium|semibold|black|thin)$", "").trim();
        return n.isBlank() ? null : n;
    }

    /** Coarse generic family from descriptor flags/name: monospace, serif or sans-serif. */
    static String genericFamily(final PDFont font) {
        try {
            final PDFontDescriptor d = font.getFontDescriptor();
            if (d != null) {
                // Fixed pitch is checked before serif, so a serif monospace font counts as
                // monospace.
                if (d.isFixedPitch()) {
                    return "monospace";
                }
                if (d.isSerif()) {
                    return "serif";
                }
            }
        } catch (final Exception ignored) {
            // fall through to the name
        }
        final String n = baseName(font).toLowerCase();
        if (n.contains("mono") || n.contains("courier") || n.contains("consol")) {
            return "monospace";
        }
        if (n.contains("times") || n.contains("serif") || n.contains("georgia") || n.contains("roman")
                || n.contains("garamond") || n.contains("minion")) {
            return "serif";
        }
        return "sans-serif";
    }

    /**
     * Windows family substituting for a generic family.
     */
    private static String substituteFamily(final String generic) {
        // Any value other than serif or monospace, including sans-serif, maps to Arial.
        return switch (generic) {
            case "serif" -> "Times New Roman";
            case "monospace" -> "Courier New";
            default -> "Arial";
        };
    }

    /** The PDF font name with the {@code XXXXXX+} subset tag removed, or {@code ""} when unavailable. */
    private static String baseName(final PDFont font) {
        try {
            String n = font.getName();
            if (n == null) {
                return "";
            }
            // Tags are exactly six characters then '+', e.g. "ABCDEF+Arial" gives "Arial".
            if (n.length() > 7 && n.charAt(6) == '+') {
                n = n.substring(7);
            }
            return n;
        } catch (final Exception e) {
            return "";
        }
    }
}
