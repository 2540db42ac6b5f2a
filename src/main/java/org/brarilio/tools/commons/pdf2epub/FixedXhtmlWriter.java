package org.brarilio.tools.commons.pdf2epub;

import java.util.Locale;
import java.util.Map;

/**
 * Renders one page as a fixed-layout XHTML document: the page background image
 * with the extracted text runs positioned over it (1 pt = 1 CSS px).
 */
final class FixedXhtmlWriter {

    private FixedXhtmlWriter() {
    }

    /**
     * One page sized to the extract, with a viewport of the same size. {@code bgHref} may be
     * null (blank page or failed render); the text layer is written either way.
     */
    static String writeFixedPage(PageTextExtractor.PageExtract ex, String bgHref, String title, String lang,
                                 Map<Integer, FontSubsetCollector.FontFace> faces) {
        // Page sizes are rounded to whole points and never drop below 1, so a zero-sized extract
        // still gets a usable viewport. For example, 595.28 pt becomes 595.
        long w = Math.max(1, Math.round(ex.widthPt));
        long h = Math.max(1, Math.round(ex.heightPt));
        StringBuilder sb = new StringBuilder(16_384);
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<!DOCTYPE html>\n");
        sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"");
        // "und" (undetermined) and blank values leave out the language attributes entirely.
        if (lang != null && !lang.isBlank() && !"und".equals(lang)) {
            sb.append(" xml:lang=\"").append(ReflowXhtmlWriter.attr(lang)).append("\" lang=\"")
                    .append(ReflowXhtmlWriter.attr(lang)).append('"');
        }
        sb.append(">\n<head>\n<meta charset=\"utf-8\"/>\n");
        sb.append("<meta name=\"viewport\" content=\"width=").append(w).append(", height=").append(h)
                .append("\"/>\n");
        sb.append("<title>").append(ReflowXhtmlWriter.text(title)).append("</title>\n");
        sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/>\n</head>\n<body>\n");
        // The page box uses the same width and height as the viewport, which keeps 1 pt equal to 1
        // CSS px across the whole page.
        sb.append("<div class=\"page\" style=\"width:").append(w).append("px;height:").append(h).append("px\">\n");
        if (bgHref != null) {
            sb.append("<img class=\"bg\" src=\"").append(ReflowXhtmlWriter.attr(bgHref)).append("\" alt=\"\"/>\n");
        }
        for (PosRun r : ex.runs) {
            // Runs with no text are skipped, so they write no spans.
            if (r.text == null || r.text.isEmpty()) {
                continue;
            }
            // Where the background already shows the text (a full render for lossy complex-script
            // text; Type3 and rotated glyphs in the suppressed render), the runs stay only as a
            // transparent, selectable layer.
            boolean ocr = r.invisible || r.type3 || r.rotated || ex.complexScriptTextLossy;
            // x/y is the start of the baseline; the faces use ascent-override:80% in fixed mode,
            // so the box top sits 0.8 em above it.
            sb.append("<span class=\"").append(ocr ? "t ocr" : "t").append("\" style=\"left:")
                    .append(num(r.x)).append("px;top:").append(num(r.y - 0.8 * r.fontSizePt))
                    .append("px;font-size:").append(num(r.fontSizePt)).append("px;font-family:")
                    .append(ReflowXhtmlWriter.attr(ReflowXhtmlWriter.fontCss(r.fontId, r.fontFamily, faces)))
                    .append(";color:#").append(OoxmlUnits.rgbHex(r.colorRgb)).append("\">")
                    .append(ReflowXhtmlWriter.text(r.text)).append("</span>\n");
        }
        sb.append("</div>\n</body>\n</html>\n");
        return sb.toString();
    }

    /** Two decimals at most, trailing zeros dropped, with a dot as separator. */
    private static String num(double v) {
        // Locale.ROOT keeps the separator a dot in every default locale. For example, 12.50 gives
        // 12.5 and 3.00 gives 3, while -0.001 rounds to -0.00, is trimmed to -0 and is written as
        // 0.
        String s = String.format(Locale.ROOT, "%.2f", v);
        s = s.contains(".") ? s.replaceAll("0+$", "").replaceAll("\\.$", "") : s;
        return "-0".equals(s) ? "0" : s;
    }
}
