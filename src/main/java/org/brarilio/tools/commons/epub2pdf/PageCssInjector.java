package org.brarilio.tools.commons.epub2pdf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Injects the @page / layout CSS into an XHTML/HTML document, writing the result
 * as a new temp file inside the document's own directory so that relative
 * resources (images, stylesheets, fonts) still resolve.
 *
 * The page rules are placed in a <style> at the end of <head>.
 *
 * Fixed-layout documents use a viewport-sized page with zero margin; reflowable
 * documents use a configurable page with margins and an overflow guard.
 *
 * The original document is never overwritten. A meta CSP is inserted at the start
 * of <head> to block scripts and remote resources.
 */
final class PageCssInjector {

    /**
     * Only the first viewport meta in the document is used; its content attribute must be quoted
     * with ' or ".
     */
    private static final Pattern VIEWPORT = Pattern.compile(
            "<meta\\b[^>]*\\bname\\s*=\\s*[\"']viewport[\"'][^>]*\\bcontent\\s*=\\s*[\"']([^\"']*)[\"']",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches fractional values too, e.g. "width=1200.5" gives 1200.5, which is rounded later;
     * negative values never match.
     */
    private static final Pattern VP_WIDTH = Pattern.compile(
            "width\\s*=\\s*(\\d+(?:\\.\\d+)?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern VP_HEIGHT = Pattern.compile(
            "height\\s*=\\s*(\\d+(?:\\.\\d+)?)", Pattern.CASE_INSENSITIVE);

    /**
     * Tags are found by regex, not by parsing, so a "<head" or "</head>" inside a comment or
     * script text also counts as a match.
     */
    private static final Pattern HEAD_CLOSE = Pattern.compile("</head\\s*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern HEAD_OPEN = Pattern.compile("<head\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML_OPEN = Pattern.compile("<html\\b[^>]*>", Pattern.CASE_INSENSITIVE);

    /**
     * CSP applied to every local document. Remote resources and scripts are blocked,
     * same-folder (file:/relative), data: and inline resources are allowed.
     */
    static final String CSP_META =
            "<meta http-equiv=\"Content-Security-Policy\" content=\""
                    + "default-src 'none'; "
                    + "img-src 'self' file: data: blob:; "
                    + "style-src 'self' file: 'unsafe-inline'; "
                    + "font-src 'self' file: data:; "
                    + "media-src 'self' file: data:; "
                    + "script-src 'none'; "
                    + "frame-src 'none'; "
                    + "child-src 'none'; "
                    + "object-src 'none'; "
                    + "form-action 'none'; "
                    + "base-uri 'none'\"/>";

    private PageCssInjector() {
    }

    /**
     * Builds a temp file in the given document's directory containing the injected
     * page CSS + CSP and returns it. The caller must delete the temp file when done.
     * The original document is left untouched.
     *
     * @param xhtml        locally extracted document, used as the copy's location
     * @param fixedLayout  true for fixed-layout content (use viewport size, zero margin)
     * @param pageSizeCss  CSS @page size value (e.g. "A4")
     * @param marginCss    CSS margin shorthand for reflowable content (e.g. "10mm")
     * @return the generated temp file to render
     */
    static File inject(File xhtml, boolean fixedLayout, String pageSizeCss, String marginCss)
            throws IOException {

        // The bytes are kept so XhtmlCheck can parse the raw content; decoding always assumes
        // UTF-8.
        byte[] bytes = Files.readAllBytes(xhtml.toPath());
        String html = new String(bytes, StandardCharsets.UTF_8);
        // A leading byte-order mark is dropped so it is not written out ahead of any inserted tag
        // when no head exists.
        if (html.startsWith("\ufeff")) {
            html = html.substring(1);
        }

        String css = buildCss(html, fixedLayout, pageSizeCss, marginCss);
        String style = "<style type=\"text/css\">\n" + css + "\n</style>";

        // Style is inserted first and the CSP last, so the CSP ends up as the first child of head,
        // ahead of any resource it governs.
        String out = insertAtHeadStart(insertIntoHead(html, style), CSP_META);

        // Keep .xhtml only for a .xhtml file that really is XHTML; everything else is written as .html.
        String ext = xhtml.getName().toLowerCase().endsWith(".xhtml")
                && XhtmlCheck.isXhtml(bytes) ? ".xhtml" : ".html";

        // Write next to the source so relative resources still resolve, but under a
        // different name so the original is never overwritten.
        File dir = xhtml.getAbsoluteFile().getParentFile();
        // The file is always created in the source directory, so that directory must be writable;
        // the caller owns and deletes the file.
        File tmp = File.createTempFile("e2p_", ext, dir);
        Files.write(tmp.toPath(), out.getBytes(StandardCharsets.UTF_8));
        return tmp;
    }

    private static String buildCss(String html, boolean fixedLayout, String pageSizeCss, String marginCss) {
        StringBuilder sb = new StringBuilder();
        // Keeps background colours and images in print output, which print mode would otherwise
        // drop.
        sb.append("html{-webkit-print-color-adjust:exact;print-color-adjust:exact;}\n");

        if (fixedLayout) {
            int[] vp = readViewport(html);
            if (vp != null) {
                // Example: "width=1200, height=1600" gives "@page{size:1200px 1600px;margin:0;}",
                // so one viewport becomes one page.
                sb.append("@page{size:").append(vp[0]).append("px ").append(vp[1]).append("px;margin:0;}\n");
                sb.append("html,body{margin:0;padding:0;}\n");
                return sb.toString();
            }
            // No usable viewport: use the configured page size, still without margins.
            sb.append("@page{size:").append(pageSizeCss).append(";margin:0;}\n");
            sb.append("html,body{margin:0;padding:0;}\n");
            return sb.toString();
        }

        // pageSizeCss and marginCss are inserted verbatim, so they must already be valid CSS
        // values.
        sb.append("@page{size:").append(pageSizeCss).append(";margin:").append(marginCss).append(";}\n");
        // Overflow guards stop wide content from running past the page margins and being clipped.
        sb.append("body *{max-width:100%;}\n");
        sb.append("img,svg,video,canvas,object,embed,iframe{max-width:100% !important;}\n");
        sb.append("img{height:auto;}\n");
        // Long preformatted lines wrap instead of running off the page.
        sb.append("pre{white-space:pre-wrap !important;overflow-wrap:anywhere;}\n");
        return sb.toString();
    }

    /** Returns {width,height} in CSS px from a <meta name="viewport"> or null. */
    private static int[] readViewport(String html) {
        Matcher m = VIEWPORT.matcher(html);
        if (!m.find()) {
            return null;
        }
        String content = m.group(1);
        Matcher mw = VP_WIDTH.matcher(content);
        Matcher mh = VP_HEIGHT.matcher(content);
        if (mw.find() && mh.find()) {
            // Rounds to whole pixels, e.g. 767.6 becomes 768; zero values like "width=0" are
            // rejected below and fall back to the configured size.
            int w = Math.round(Float.parseFloat(mw.group(1)));
            int h = Math.round(Float.parseFloat(mh.group(1)));
            if (w > 0 && h > 0) {
                return new int[]{w, h};
            }
        }
        return null;
    }

    /** Inserts a tag (the CSP meta) just after the opening <head>, tolerating a missing head. */
    static String insertAtHeadStart(String html, String tag) {
        Matcher open = HEAD_OPEN.matcher(html);
        if (open.find()) {
            // Every head-open match inserts only at the first occurrence.
            return html.substring(0, open.end()) + tag + html.substring(open.end());
        }
        Matcher htmlOpen = HTML_OPEN.matcher(html);
        if (htmlOpen.find()) {
            // With no head element, a head is synthesized right after <html> so the meta still
            // sits inside head.
            return html.substring(0, htmlOpen.end()) + "<head>" + tag + "</head>"
                    + html.substring(htmlOpen.end());
        }
        // Last resort for fragments: the tag is simply prepended.
        return tag + html;
    }

    /** Inserts the style block right before </head>, tolerating a missing head. */
    private static String insertIntoHead(String html, String style) {
        Matcher close = HEAD_CLOSE.matcher(html);
        if (close.find()) {
            // Placed last in head so these rules come after the document's own stylesheets and win
            // ties in the cascade.
            return html.substring(0, close.start()) + style + "\n" + html.substring(close.start());
        }
        Matcher open = HEAD_OPEN.matcher(html);
        if (open.find()) {
            return html.substring(0, open.end()) + "\n" + style + html.substring(open.end());
        }
        Matcher htmlOpen = HTML_OPEN.matcher(html);
        if (htmlOpen.find()) {
            return html.substring(0, htmlOpen.end()) + "\n<head>" + style + "</head>"
                    + html.substring(htmlOpen.end());
        }
        return style + "\n" + html;
    }
}
