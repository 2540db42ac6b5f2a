package org.brarilio.tools.commons.einvoice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Invoice HTML handed in by the client (outputOptions.html) instead of the generated one. Before
 * it is rendered, everything that runs code or loads from outside is taken out; embedded
 * "data:" resources stay.
 */
public class ClientInvoiceHtml {

    private static final Pattern EXTERNAL_CSS_URL = Pattern.compile(
            "url\\(\\s*['\"]?\\s*(https?:|file:|javascript:|//)[^)]*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern EXTERNAL_CSS_IMPORT = Pattern.compile(
            "@import\\s+['\"]\\s*(https?:|file:|//)[^'\"]*['\"]\\s*;?", Pattern.CASE_INSENSITIVE);

    /**
     * True when the options hold client HTML that is more than whitespace.
     */
    public static boolean isPresent(OutputOptions options) {
        return options != null && options.getHtml() != null && !options.getHtml().isBlank();
    }

    /**
     * Removes script, iframe, object, embed, base and meta refresh elements, "on..." event
     * attributes, "javascript:" URLs and references to outside resources (http, https, file)
     * in attributes, style attributes and style elements. Links (a href) to web pages stay, since
     * they load nothing.
     */
    public static String secure(String html) {
        final Document doc = Jsoup.parse(html);
        // Off, so whitespace in text and pre blocks keeps its layout.
        doc.outputSettings().prettyPrint(false);
        doc.select("script, iframe, frame, frameset, object, embed, applet, base").remove();
        doc.select("meta[http-equiv]").forEach(meta -> {
            if ("refresh".equalsIgnoreCase(meta.attr("http-equiv").trim())) {
                meta.remove();
            }
        });

        // Keys are collected first and removed after the loop, so the attribute list is not
        // changed while it is iterated.
        for (Element el : doc.getAllElements()) {
            final List<String> drop = new ArrayList<>();
            for (Attribute attr : el.attributes()) {
                final String key = attr.getKey().toLowerCase(Locale.ROOT);
                // Whitespace is stripped and case folded, so "\tJavaScript:x" still matches
                // "javascript:x".
                final String value = attr.getValue().trim().toLowerCase(Locale.ROOT).replaceAll("\\s", "");
                if (key.startsWith("on") || value.startsWith("javascript:") || value.startsWith("vbscript:")) {
                    drop.add(attr.getKey());
                } else if ((isExternal(value) || key.equals("srcset")
                        && hasExternalCandidate(attr.getValue().toLowerCase(Locale.ROOT)))
                        && !("a".equals(el.normalName()) && key.equals("href")
                        && !value.startsWith("file:"))) {
                    // Only URL-bearing attributes are dropped. An outside address in, say, title
                    // stays.
                    if (key.equals("href") || key.equals("src") || key.equals("srcset") || key.equals("action")
                            || key.equals("data") || key.equals("poster") || key.equals("background")
                            || key.equals("xlink:href")) {
                        drop.add(attr.getKey());
                    }
                }
            }
            for (String key : drop) {
                el.removeAttr(key);
            }
            if (el.hasAttr("style")) {
                el.attr("style", cleanCss(el.attr("style")));
            }
        }

        for (Element style : doc.select("style")) {
            final String css = cleanCss(style.data());
            style.empty();
            // DataNode is written unescaped. Without this, "</style>" inside the CSS would close
            // the element early.
            style.appendChild(new DataNode(css.replace("</", "<\\/")));
        }
        return doc.outerHtml();
    }

    private static boolean isExternal(String value) {
        return value.startsWith("http:") || value.startsWith("https:") || value.startsWith("file:")
                || value.startsWith("//");
    }

    private static boolean hasExternalCandidate(String srcset) {
        boolean inUrl = true;
        for (String token : srcset.trim().split("\\s+")) {
            if (!inUrl) {
                final int comma = token.indexOf(',');
                if (comma < 0) {
                    continue;
                }
                token = token.substring(comma + 1);
            }
            token = token.replaceFirst("^,+", "");
            if (isExternal(token)) {
                return true;
            }
            // A trailing comma, or a token of only commas, means the next token starts a URL.
            inUrl = token.isEmpty() || token.endsWith(",");
        }
        return false;
    }

    private static String cleanCss(String css) {
        final String noImports = EXTERNAL_CSS_IMPORT.matcher(css).replaceAll("");
        return EXTERNAL_CSS_URL.matcher(noImports).replaceAll("none");
    }
}
