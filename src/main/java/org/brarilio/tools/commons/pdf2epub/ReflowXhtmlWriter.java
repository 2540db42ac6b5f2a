/*
 * Renders reconstructed pages as XHTML, either one page per returned String or every page streamed
 * to a Writer. head opens each document with the XHTML and epub namespaces, an optional language
 * and a link to style.css, and foot closes it. Between them, appendPara turns each paragraph into
 * a heading or p element, or a table. appendRun writes each text run as a span whose inline CSS is
 * taken from the run. Image runs are registered in the ImagePool, which returns the href to use.
 * Text and attribute values pass through text and attr before they are written.
 */
package org.brarilio.tools.commons.pdf2epub;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.brarilio.tools.commons.misc.XmlTools;

/**
 * Renders reconstructed {@link Page}s as XHTML documents with inline, source-derived CSS.
 *
 * <p>The whole-document writer streams to a {@link Writer}; single pages are returned as Strings.
 */
final class ReflowXhtmlWriter {
    /**
     * Only static methods; never instantiated.
     */
    private ReflowXhtmlWriter() {
    }

    /** One page as a complete XHTML document, without a page-break marker. */
    static String writeFlowPage(Page page, String title, String lang,
                                ImagePool images, Map<Integer, FontSubsetCollector.FontFace> faces) {
        StringBuilder sb = new StringBuilder(16_384);
        head(sb, title, lang);
        for (Para para : page.paras) {
            appendPara(sb, para, images, faces);
        }
        foot(sb);
        return sb.toString();
    }

    /**
     * Streams all pages as one XHTML document, each page preceded by a page-break marker. Each page
     * is built in a scratch buffer and then written to {@code out}.
     */
    static void writeFlowDocument(Writer out, List<Page> pages, int[] numbers, String title, String lang,
                                  ImagePool images, Map<Integer, FontSubsetCollector.FontFace> faces)
            throws IOException {
        // One buffer is reused: each page is flushed to out and cleared, so only one page's markup
        // is held at a time, and the head goes out with the first page.
        StringBuilder sb = new StringBuilder(16_384);
        head(sb, title, lang);
        for (int i = 0; i < pages.size(); i++) {
            // numbers runs parallel to pages and must be at least as long; page number 12 gives id
            // "page12" and aria-label "12".
            String n = Integer.toString(numbers[i]);
            sb.append("<div class=\"pb\" id=\"page").append(n).append("\" epub:type=\"pagebreak\"")
                    .append(" role=\"doc-pagebreak\" aria-label=\"").append(n).append("\"></div>\n");
            for (Para para : pages.get(i).paras) {
                appendPara(sb, para, images, faces);
            }
            out.append(sb);
            sb.setLength(0);
        }
        foot(sb);
        // With an empty page list, the head and foot are flushed together here as an empty body.
        out.append(sb);
    }

    static String writeImagePage(String imgHref, String title, String lang) {
        StringBuilder sb = new StringBuilder(512);
        head(sb, title, lang);
        // Produces a document whose only content is one image with empty alt text.
        sb.append("<div class=\"pagefull\"><img class=\"pageimg\" src=\"").append(imgHref)
                .append("\" alt=\"\"/></div>\n");
        foot(sb);
        return sb.toString();
    }

    private static void head(StringBuilder sb, String title, String lang) {
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<!DOCTYPE html>\n");
        sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"");
        // "und" (undetermined) is handled like a null or blank language, so no lang attributes are
        // written.
        if (lang != null && !lang.isBlank() && !"und".equals(lang)) {
            sb.append(" xml:lang=\"").append(attr(lang)).append("\" lang=\"").append(attr(lang)).append('"');
        }
        sb.append(">\n<head>\n<meta charset=\"utf-8\"/>\n<title>").append(text(title)).append("</title>\n");
        sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/>\n</head>\n<body>\n");
    }

    /** Closes the document opened by {@link #head}. */
    private static void foot(StringBuilder sb) {
        sb.append("</body>\n</html>\n");
    }

    private static void appendPara(StringBuilder sb, Para para, ImagePool images,
                                   Map<Integer, FontSubsetCollector.FontFace> faces) {
        // Table blocks skip the paragraph's style, direction and runs and render only the cell
        // grid.
        if (para.tableCells != null) {
            appendTable(sb, para, faces);
            return;
        }
        String tag = tagFor(para.style);
        String style = paraStyle(para);
        sb.append('<').append(tag);
        if (para.rtl) sb.append(" dir=\"rtl\"");
        if (!style.isEmpty()) sb.append(" style=\"").append(style).append('"');
        sb.append('>');
        boolean any = false;
        for (Run run : para.runs) {
            if (run.isImage()) {
                String href = images.add(run.image);
                // When the pool returns no href the image is dropped, and it does not count as
                // content.
                if (href == null) continue;
                sb.append("<img src=\"").append(href).append("\" alt=\"\" style=\"max-width:100%\"/>");
                any = true;
            } else if (run.text != null && !run.text.isEmpty()) {
                appendRun(sb, run, faces);
                any = true;
            }
        }
        // A block with no emitted content gets a no-break space, so the element is never empty.
        if (!any) sb.append('\u00a0');
        sb.append("</").append(tag).append(">\n");
    }

    /** A detected table as a plain HTML table; the first row uses th cells when it is a header row. */
    private static void appendTable(StringBuilder sb, Para para,
                                    Map<Integer, FontSubsetCollector.FontFace> faces) {
        sb.append("<table>\n");
        TableCell[][] cells = para.tableCells;
        for (int r = 0; r < cells.length; r++) {
            // Only row 0 can use th cells, and only when tableHeaderRow is set.
            String cellTag = r == 0 && para.tableHeaderRow ? "th" : "td";
            sb.append("<tr>");
            // Rows may differ in length, and a null cell still emits an empty cell element to keep
            // the columns aligned.
            for (TableCell c : cells[r]) {
                sb.append('<').append(cellTag).append('>');
                if (c != null) {
                    for (Run run : c.runs) {
                        // Only runs with non-empty text are written inside cells; image runs are
                        // not rendered here.
                        if (run.text != null && !run.text.isEmpty()) appendRun(sb, run, faces);
                    }
                }
                sb.append("</").append(cellTag).append('>');
            }
            sb.append("</tr>\n");
        }
        sb.append("</table>\n");
    }

    private static void appendRun(StringBuilder sb, Run run, Map<Integer, FontSubsetCollector.FontFace> faces) {
        StringBuilder css = new StringBuilder();
        css.append("font-family:").append(fontStack(run, faces)).append(';');
        css.append("font-size:").append(num(run.fontSizePt)).append("pt;");
        // Black is left out as the default; the alpha byte is masked, so 0xFF000000 also counts as
        // black.
        if ((run.colorRgb & 0xFFFFFF) != 0) {
            css.append("color:#").append(OoxmlUnits.rgbHex(run.colorRgb)).append(';');
        }
        // Bold and italic are only added in CSS when no embedded face renders the run.
        if (!hasEmbeddedFace(run.fontId, faces)) {
            if (run.bold) css.append("font-weight:bold;");
            if (run.italic) css.append("font-style:italic;");
        }
        // The CSS string goes through attr, and the run text through text, before insertion.
        sb.append("<span style=\"").append(attr(css.toString())).append("\">").append(text(run.text)).append("</span>");
    }

    /** True iff {@code faces} holds an embedded face for {@code fontId}. */
    static boolean hasEmbeddedFace(int fontId, Map<Integer, FontSubsetCollector.FontFace> faces) {
        // A fontId of -1 (no collected font) never matches.
        return faces != null && fontId >= 0 && faces.get(fontId) != null;
    }

    private static String fontStack(Run run, Map<Integer, FontSubsetCollector.FontFace> faces) {
        return fontCss(run.fontId, run.fontFamily, faces);
    }

    /** CSS font-family value: the embedded face's stack, else the quoted family name. */
    static String fontCss(int fontId, String family, Map<Integer, FontSubsetCollector.FontFace> faces) {
        if (faces != null && fontId >= 0) {
            FontSubsetCollector.FontFace f = faces.get(fontId);
            if (f != null) return f.cssStack();
        }
        // Quotes in the name are replaced by spaces so they can't end the quoted value, e.g. Foo's
        // Serif becomes 'Foo s Serif'.
        String fam = (family == null || family.isBlank()) ? "sans-serif" : family;
        return "'" + fam.replace('\'', ' ').replace('"', ' ') + "'";
    }

    private static String tagFor(Para.Style style) {
        return switch (style) {
            case HEADING1 -> "h1";
            case HEADING2 -> "h2";
            case HEADING3 -> "h3";
            // NORMAL falls through to p.
            default -> "p";
        };
    }

    private static String paraStyle(Para para) {
        StringBuilder s = new StringBuilder();
        // LEFT adds nothing, since it is the default alignment.
        switch (para.align) {
            case CENTER -> s.append("text-align:center;");
            case RIGHT -> s.append("text-align:right;");
            case JUSTIFY -> s.append("text-align:justify;");
            default -> {
            }
        }
        // Indents and spacing of 1pt or less are left out, e.g. 0.8 is dropped and 1.25 gives
        // "margin-left:1.2pt;".
        if (para.indentLeftPt > 1.0) s.append("margin-left:").append(num(para.indentLeftPt)).append("pt;");
        if (para.firstLineIndentPt > 1.0) s.append("text-indent:").append(num(para.firstLineIndentPt)).append("pt;");
        if (para.spaceBeforePt > 1.0) s.append("margin-top:").append(num(para.spaceBeforePt)).append("pt;");
        return s.toString();
    }

    private static String num(double v) {
        // Values within 0.05 of an integer print as integers, e.g. 12.03 gives "12" and 12.26
        // gives "12.3"; Locale.ROOT keeps the decimal point a dot.
        if (Math.abs(v - Math.rint(v)) < 0.05) return Long.toString(Math.round(v));
        return String.format(java.util.Locale.ROOT, "%.1f", v);
    }

    /** XML-safe text: control characters other than tab/CR/LF and U+FFFE, U+FFFF, U+FDD0 are removed, then special characters are escaped. */
    static String text(String s) {
        if (s == null || s.isEmpty()) return "";
        StringBuilder clean = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Filtering works per UTF-16 unit; surrogate halves are at least 0x20, so characters
            // outside the BMP pass through intact.
            if (c == '\t' || c == '\n' || c == '\r' || c >= 0x20) {
                if (c != '\uFFFE' && c != '\uFFFF' && c != '\uFDD0') clean.append(c);
            }
        }
        // Escaping runs after filtering, so removed characters never reach the encoder.
        return XmlTools.encodeSpecialChars(clean.toString());
    }

    /** Quote-safe: a double quote in an attribute value would truncate the attribute. */
    static String attr(String s) {
        return text(s).replace("\"", "&quot;");
    }

}
