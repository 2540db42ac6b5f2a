/*
 * Turns an e-mail HTML document into sanitized body markup and styles for static rendering.
 * `clean` parses with jsoup, removes a fixed set of elements and their content, unwraps forms and
 * strips comments. It then filters each element's attributes: event handlers and a drop list are
 * removed, `style` goes through `cleanCss`, `href` is kept only on links via `link`, and
 * `src`/`background` go through `picture`. Images left without a source become their alt text or
 * vanish. Head style sheets are collected into `Result.styles`, while others are cleaned in place.
 * Body colour, background, style and direction are folded into the result. `picture` hands `cid:`
 * and relative references to the caller's resolver, and `cleanCss` routes every CSS `url()`
 * through it too.
 */
package org.brarilio.tools.commons.eml2html;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Makes an e-mail HTML tree safe for static rendering.
 * <p>
 * Active elements, event handlers, comments, remote references and unsafe CSS are
 * removed; inline styles, embedded images and resolvable attachment pictures remain.
 * </p>
 */
final class MailHtmlSanitizer {

    /**
     * Selector list; each match is removed together with its whole subtree.
     */
    private static final String REMOVED =
              "script, noscript, iframe, frame, frameset, object, embed, applet, base,"
            + " link, meta, title, svg, math, audio, video, source, track, portal,"
            + " template, dialog, canvas, input, select, textarea, button, datalist,"
            + " output, param, keygen, xml, bgsound";

    /** Attributes whose value is a URL: decided by {@link #picture} or {@link #link(String)}, else dropped. */
    private static final Set<String> URL_ATTRS = Set.of("src", "background", "href", "xlink:href", "cite", "action",
            "poster", "lowsrc", "dynsrc", "longdesc", "data", "codebase", "usemap", "formaction",
            "manifest", "icon", "profile", "classid", "archive");

    /** Attributes that are always dropped. */
    private static final Set<String> DROPPED_ATTRS = Set.of("srcset", "imagesrcset", "ping", "action",
            "formaction", "http-equiv", "lowsrc", "dynsrc", "longdesc", "data", "codebase",
            "manifest", "poster", "integrity", "nonce",
            "autofocus", "contenteditable", "xmlns:xlink", "xlink:href",
            "attributionsrc", "srcdoc", "is");

    /**
     * Groups 1, 2 and 3 hold a double-quoted, single-quoted or unquoted URL; the unquoted form
     * stops at `)` or whitespace.
     */
    private static final Pattern CSS_URL = Pattern.compile(
            "url\\(\\s*(?:\"([^\"]*)\"|'([^']*)'|([^)\\s]*))\\s*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CSS_PAGE = Pattern.compile(
            "@page\\b[^{}]*\\{(?:[^{}]|\\{[^{}]*\\})*\\}", Pattern.CASE_INSENSITIVE);
    /**
     * The lookbehind skips `page` preceded by a letter, digit, underscore or hyphen, so `mypage:`
     * is left alone while `page : left` becomes `x-removed: left`.
     */
    private static final Pattern CSS_NAMED_PAGE = Pattern.compile(
            "(?<![-\\w])page\\s*:", Pattern.CASE_INSENSITIVE);
    private static final Pattern CSS_IMPORT = Pattern.compile(
            "@import\\b[^;{}]*;?", Pattern.CASE_INSENSITIVE);
    private static final Pattern CSS_IMAGE_SET = Pattern.compile(
            "(?:-webkit-)?image-set\\([^)]*\\)", Pattern.CASE_INSENSITIVE);
    /**
     * Applied last in `cleanCss`; each match becomes `x-removed:`, so `width:expression(1)` turns
     * into `width:x-removed:1)`.
     */
    private static final Pattern CSS_BAD = Pattern.compile(
            "expression\\s*\\(|behavior\\s*:|-moz-binding|javascript:", Pattern.CASE_INSENSITIVE);
    /**
     * `matches()` must cover the whole value: `data:image/png;base64,...` is kept, while
     * `data:text/html,...` fails and is dropped.
     */
    private static final Pattern DATA_IMAGE = Pattern.compile(
            "data:image/(png|jpe?g|gif|webp|bmp|avif|svg\\+xml)[;,].*", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /** Cleaned body, head styles, body style and text direction. */
    static final class Result {
        /**
         * Fields start empty; `bodyDir` stays null unless the direction is exactly `rtl` or `ltr`.
         */
        String styles = "";
        String body = "";
        String bodyStyle = "";
        String bodyDir;
    }

    private MailHtmlSanitizer() { }

    /**
     * Cleans an HTML document.
     *
     * @param html     the HTML source
     * @param resolver maps a {@code cid:} or relative reference to the URL to use,
     *                 {@code null} to drop it
     * @return the cleaned body plus the styles of the head
     */
    static Result clean(final String html, final Function<String, String> resolver) {
        final Document doc = Jsoup.parse(html);
        // Without pretty printing, the serialized body keeps the source whitespace.
        doc.outputSettings().prettyPrint(false).charset("UTF-8");
        doc.select(REMOVED).remove();
        // Form elements go away, but their children stay in place.
        doc.select("form").unwrap();
        removeComments(doc);
        // `getAllElements` includes `body`, so its `style` and `background` are already cleaned or
        // resolved when they are read below.
        for (final Element el : doc.getAllElements()) {
            cleanAttributes(el, resolver);
        }
        // Finds images whose `src` was absent or dropped by `picture`.
        for (final Element img : doc.select("img, image")) {
            if (!img.hasAttr("src")) {
                final String alt = img.attr("alt").trim();
                if (alt.isEmpty()) {
                    img.remove();
                } else {
                    img.replaceWith(new Element("span").addClass("pdf24-img-alt").text(alt));
                }
            }
        }
        final List<String> styles = new ArrayList<>();
        for (final Element style : doc.select("style")) {
            final String css = cleanCss(style.data(), resolver);
            // Only sheets inside `head` move to `Result.styles`; others stay where they are in the
            // body.
            if (style.parents().stream().anyMatch(p -> p.tagName().equals("head"))) {
                styles.add(css);
                style.remove();
            } else {
                // outside the head: keep the cleaned sheet in place, with "</" escaped
                style.empty().appendChild(new DataNode(css.replace("</", "<\\/")));
            }
        }
        final Result result = new Result();
        final StringBuilder sb = new StringBuilder();
        for (final String css : styles) {
            sb.append("<style>").append(css.replace("</", "<\\/")).append("</style>");
        }
        result.styles = sb.toString();
        final Element body = doc.body();
        final StringBuilder bodyStyle = new StringBuilder();
        final String bg = body.attr("bgcolor").trim();
        // Accepts up to 20 letters or digits with an optional `#`. A bare six-digit hex value gets
        // a `#`: `ff0000` becomes `#ff0000`, while `red` and `#fff` pass as given.
        if (bg.matches("#?[0-9A-Za-z]{1,20}")) {
            bodyStyle.append("background-color:").append(bg.matches("[0-9A-Fa-f]{6}")
                    ? "#" + bg : bg).append(';');
        }
        final String text = body.attr("text").trim();
        if (text.matches("#?[0-9A-Za-z]{1,20}")) {
            bodyStyle.append("color:").append(text.matches("[0-9A-Fa-f]{6}")
                    ? "#" + text : text).append(';');
        }
        // This value already went through `picture` while attributes were cleaned; quotes are
        // encoded so it cannot leave the quoted `url()`.
        final String background = body.attr("background");
        if (!background.isEmpty()) {
            bodyStyle.append("background-image:url(\"").append(background.replace("\"", "%22")).append("\");");
        }
        // The body's own cleaned style comes last, so its declarations override the ones derived
        // from legacy attributes.
        bodyStyle.append(body.attr("style"));
        result.bodyStyle = bodyStyle.toString();
        // The body's `dir` wins; the `html` element's is the fallback.
        String dir = body.attr("dir").toLowerCase(Locale.ROOT);
        if (dir.isEmpty()) {
            dir = doc.select("html").attr("dir").toLowerCase(Locale.ROOT);
        }
        result.bodyDir = dir.equals("rtl") || dir.equals("ltr") ? dir : null;
        // Inner HTML only, without the body tag itself.
        result.body = body.html();
        return result;
    }

    /** Removes all HTML comments, including IE conditional comments. */
    private static void removeComments(final Node root) {
        // Comments are gathered first and removed afterwards, so the tree is not modified while it
        // is being traversed.
        final List<Node> comments = new ArrayList<>();
        NodeTraversor.traverse(new NodeVisitor() {
            @Override
            public void head(final Node node, final int depth) {
                if (node instanceof Comment) {
                    comments.add(node);
                }
            }

            @Override
            public void tail(final Node node, final int depth) {
            }
        }, root);
        for (final Node comment : comments) {
            comment.remove();
        }
    }

    private static void cleanAttributes(final Element el, final Function<String, String> resolver) {
        final List<Attribute> attrs = new ArrayList<>();
        // Works on a copy, because attributes are removed during the loop.
        el.attributes().forEach(attrs::add);
        final String tag = el.normalName();
        for (final Attribute attribute : attrs) {
            // Matching uses the lowercased key, while removal and update use the key as written.
            final String key = attribute.getKey().toLowerCase(Locale.ROOT);
            final String value = attribute.getValue();
            // Any `on` prefix catches handlers such as `onclick`. Names in both lists, such as
            // `action`, are dropped here before the URL check.
            if (key.startsWith("on") || DROPPED_ATTRS.contains(key)) {
                el.removeAttr(attribute.getKey());
                continue;
            }
            if (key.equals("style")) {
                el.attr(attribute.getKey(), cleanCss(value, resolver));
                continue;
            }
            if (!URL_ATTRS.contains(key)) {
                continue;
            }
            final String clean;
            if (key.equals("href")) {
                // An `href` on any tag other than `a` or `area` is removed.
                clean = tag.equals("a") || tag.equals("area") ? link(value) : null;
            } else if (key.equals("src") || key.equals("background")) {
                clean = picture(value, resolver);
            } else {
                // all other URL attributes are dropped
                clean = null;
            }
            if (clean == null) {
                el.removeAttr(attribute.getKey());
            } else {
                el.attr(attribute.getKey(), clean);
            }
        }
        if (tag.equals("a")) {
            el.removeAttr("target");
        }
    }

    /** A navigational link: only http, https, mailto, tel and fragment links are kept. */
    private static String link(final String href) {
        final String trimmed = href.trim();
        // The test string drops whitespace and control characters, so a scheme split by a tab is
        // still recognized; the trimmed original is returned unchanged.
        final String lower = trimmed.toLowerCase(Locale.ROOT).replaceAll("[\\s\\x00-\\x1f]", "");
        if (lower.startsWith("http://") || lower.startsWith("https://")
                || lower.startsWith("mailto:") || lower.startsWith("tel:")
                || lower.startsWith("#")) {
            return trimmed;
        }
        return null;
    }

    /**
     * A picture source: {@code null} drops it. {@code cid:} and relative references go
     * through the resolver, {@code data:} URLs are kept only as images, and all other
     * absolute or network-path URLs are dropped.
     */
    static String picture(final String src, final Function<String, String> resolver) {
        final String trimmed = src.trim();
        final String lower = trimmed.toLowerCase(Locale.ROOT);
        // `cid:` is checked before the generic scheme test below, which would otherwise reject it.
        // The resolver may return null, which drops the reference.
        if (lower.startsWith("cid:")) {
            return resolver.apply(trimmed);
        }
        if (lower.startsWith("data:")) {
            return DATA_IMAGE.matcher(trimmed).matches() ? trimmed : null;
        }
        // Any scheme, a network path (`//` or `\\`) and an empty value are dropped. Only
        // scheme-less relative references such as `img/a.png` reach the resolver.
        if (lower.matches("^[a-z][a-z0-9+.-]*:.*") || lower.startsWith("//") || lower.startsWith("\\\\")
                || lower.isEmpty()) {
            return null;
        }
        return resolver.apply(trimmed);
    }

    static String cleanCss(final String css, final Function<String, String> resolver) {
        if (css == null || css.isEmpty()) {
            return "";
        }
        // `@page` rules are removed before the `page` property is rewritten.
        String out = CSS_PAGE.matcher(css).replaceAll("");
        // neutralize the "page" property
        out = CSS_NAMED_PAGE.matcher(out).replaceAll("x-removed:");
        // drop imported sheets
        out = CSS_IMPORT.matcher(out).replaceAll("");
        // replace image-set() with none
        out = CSS_IMAGE_SET.matcher(out).replaceAll("none");
        final Matcher matcher = CSS_URL.matcher(out);
        final StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            final String url = matcher.group(1) != null ? matcher.group(1)
                    : matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
            final String clean = url == null ? null : picture(url, resolver);
            // `quoteReplacement` keeps `$` and `\` literal, and encoding `"` and `\` keeps the
            // resolved URL inside its quotes. A URL that `picture` rejects becomes `none`.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(clean == null ? "none"
                    : "url(\"" + clean.replace("\"", "%22").replace("\\", "%5C") + "\")"));
        }
        matcher.appendTail(sb);
        out = CSS_BAD.matcher(sb).replaceAll("x-removed:");
        return out;
    }
}
