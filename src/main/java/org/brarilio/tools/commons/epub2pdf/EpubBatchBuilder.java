package org.brarilio.tools.commons.epub2pdf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Batches consecutive reflowable spine documents into a single file per group before the
 * HTML->PDF render.
 * <p>
 * Each member's body content is wrapped in a &lt;section&gt; that carries only its {@code dir}/{@code lang}
 * attributes; the xmlns:* declarations of the members' &lt;html&gt;/&lt;body&gt; go onto the merged root.
 * The original html/body elements are dropped.
 * <p>
 * A member whose head carries an inline {@code <style>}, or that is not a readable XHTML file, is not
 * batchable and is rendered standalone.
 * <p>
 * Before each member a marker text is placed on its own page, so the member start pages can be
 * located in the rendered PDF.
 */
final class EpubBatchBuilder {

    /** Max members per unified document. */
    static final int MAX_BATCH = 100;
    /** Per-member marker text embedded in the batch HTML; it flows to the PDF text layer and so
     *  gives the member start pages. Rendered in white. */
    static final String MARK_PREFIX = "ZZE2PMARK";
    static final String MARK_SUFFIX = "ZZ";

    /** One batching-relevant spine item; non-{@code batchable} ones render standalone. */
    static final class Item {
        final EpubModel.SpineItem si;
        final boolean batchable;
        final String dirKey;            // parent dir path (resolves relative asset URLs)
        final Set<String> cssHrefs;     // raw stylesheet hrefs (head-cascade grouping key)
        final List<String> linkTags;    // the original <link rel=stylesheet> tags (for head re-emit)
        final String bodyInner;         // <body> inner markup (null when not batchable)
        final Map<String, String> namespaces;     // xmlns:* declarations from <html>/<body>
        final Map<String, String> sectionAttrs;   // attributes carried onto the member's <section>

        Item(EpubModel.SpineItem si, boolean batchable, String dirKey, Set<String> cssHrefs,
             List<String> linkTags, String bodyInner) {
            this(si, batchable, dirKey, cssHrefs, linkTags, bodyInner, Map.of(), Map.of());
        }

        Item(EpubModel.SpineItem si, boolean batchable, String dirKey, Set<String> cssHrefs,
             List<String> linkTags, String bodyInner, Map<String, String> namespaces,
             Map<String, String> sectionAttrs) {
            this.si = si;
            this.batchable = batchable;
             this.dirKey = dirKey;
            this.cssHrefs = cssHrefs;
            this.linkTags = linkTags;
            this.bodyInner = bodyInner;
            this.namespaces = namespaces;
            this.sectionAttrs = sectionAttrs;
        }
    }

    private EpubBatchBuilder() {}

    /** Groups consecutive batchable items sharing dir + CSS href set, capped at {@link #MAX_BATCH}; non-batchable
     *  items are always standalone. */
    static List<List<Item>> plan(List<EpubModel.SpineItem> spine) {
        List<Item> items = new ArrayList<>(spine.size());
        for (EpubModel.SpineItem si : spine) {
            items.add(parse(si));
        }
        List<List<Item>> groups = new ArrayList<>();
        List<Item> cur = null;
        for (Item it : items) {
            if (!it.batchable) {
                cur = null;
                // Mutable singleton list so every group has the same shape, whatever its size.
                groups.add(new ArrayList<>(List.of(it)));
                continue;
            }
            // A new group starts on the first item, at the cap, on a dir or stylesheet change, or
            // on a conflicting xmlns prefix; a non-batchable item in between also breaks the run,
            // so merged members are always adjacent in reading order.
            if (cur == null || cur.size() >= MAX_BATCH || !compatible(cur.get(0), it)
                    || !sameNamespaces(cur, it)) {
                cur = new ArrayList<>();
                cur.add(it);
                groups.add(cur);
            } else {
                cur.add(it);
            }
        }
        return groups;
    }

    /** Mergeable iff same parent dir (relative stylesheets/assets) AND same stylesheet set in the head. */
    private static boolean compatible(Item a, Item b) {
        // Compared against the group's first member only; since every member joined under the same
        // test, all share its dir and href set.
        return a.dirKey.equals(b.dirKey) && a.cssHrefs.equals(b.cssHrefs);
    }

    /** No two members may map the same xmlns:prefix to different URIs on the merged root, since only
     *  one binding per prefix can be declared there. */
    private static boolean sameNamespaces(List<Item> group, Item it) {
        for (Item g : group) {
            // Only prefixes both sides declare are compared; a prefix unique to either side never
            // blocks the merge.
            for (Map.Entry<String, String> e : it.namespaces.entrySet()) {
                String other = g.namespaces.get(e.getKey());
                if (other != null && !other.equals(e.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Every quoted attribute on the first match of {@code tag} in {@code html}, or null if the tag is absent. */
    private static Map<String, String> attributes(Pattern tag, String html) {
        Matcher m = tag.matcher(html);
        if (!m.find()) {
            return null;
        }
        Map<String, String> attrs = new LinkedHashMap<>();
        Matcher a = ATTR.matcher(m.group());
        while (a.find()) {
            // Group 2 holds a double-quoted value, group 3 a single-quoted one; exactly one of
            // them matched.
            attrs.put(a.group(1), a.group(2) != null ? a.group(2) : a.group(3));
        }
        return attrs;
    }

    private static final Pattern HEAD = Pattern.compile("(?is)<head\\b[^>]*>(.*?)</head>");
    private static final Pattern BODY = Pattern.compile("(?is)<body\\b[^>]*>(.*?)</body>");
    private static final Pattern LINK_TAG = Pattern.compile("(?is)<link\\b[^>]*>");
    /**
     * Matches "<style" followed by whitespace or ">", so tags like <stylesheet> do not count.
     */
    private static final Pattern STYLE_TAG = Pattern.compile("(?is)<style[\\s>]");
    private static final Pattern ATTR_HREF = Pattern.compile("(?is)href\\s*=\\s*[\"']([^\"']*)[\"']");
    private static final Pattern ATTR_REL = Pattern.compile("(?is)rel\\s*=\\s*[\"']([^\"']*)[\"']");
    /** The first {@code <html>}/{@code <body>} open tag — its xmlns:* attrs are carried to the merged
     *  root and its {@link #SECTION_ATTRS} to the member's section; every other attribute is dropped. */
    private static final Pattern HTML_TAG = Pattern.compile("(?is)<html\\b[^>]*>");
    private static final Pattern BODY_TAG = Pattern.compile("(?is)<body\\b[^>]*>");
    /** A quoted attribute name=value within one open tag. */
    private static final Pattern ATTR =
            Pattern.compile("(?s)([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    /** Attributes carried from {@code <html>}/{@code <body>} onto the member's section (never
     *  {@code class}/{@code id}). */
    private static final List<String> SECTION_ATTRS = List.of("dir", "lang");

    /** Parses head/body, extracting the batching signals. {@code batchable} is true iff the file is
     *  a non-fixed-layout XHTML document with a body and the head has no inline {@code <style>}. */
    private static Item parse(EpubModel.SpineItem si) {
        try {
            // only existing, reflowable XHTML files can be merged; everything else renders standalone
            if (si.fixedLayout || si.file == null || !si.file.isFile()) {
                // A non-batchable item carries null dir, hrefs, tags and body, so compatible() and
                // buildHtml() must never see it; plan() keeps such items in singleton groups.
                return new Item(si, false, null, null, null, null);
            }
            String name = si.file.getName().toLowerCase();
            if (!name.endsWith(".xhtml") && !name.endsWith(".html") && !name.endsWith(".htm")) {
                return new Item(si, false, null, null, null, null);
            }
            byte[] bytes = Files.readAllBytes(si.file.toPath());
            // The text is decoded as UTF-8 below, so the byte-level check must run first.
            if (!XhtmlCheck.isXhtml(bytes)) {
                return new Item(si, false, null, null, null, null);
            }
            String html = new String(bytes, StandardCharsets.UTF_8);
            // A leading U+FEFF would otherwise sit ahead of the markup; only that one character is
            // removed.
            if (html.startsWith("\uFEFF")) {
                html = html.substring(1); // BOM only
            }
            Matcher bm = BODY.matcher(html);
            if (!bm.find()) {
                return new Item(si, false, null, null, null, null);
            }
            String bodyInner = bm.group(1);
            // A missing head counts as empty: no stylesheets and no inline style.
            String headHtml = "";
            Matcher hm = HEAD.matcher(html);
            if (hm.find()) {
                headHtml = hm.group(1);
            }
            if (STYLE_TAG.matcher(headHtml).find()) {
                // a member with inline head CSS stays out of the merge and renders standalone
                return new Item(si, false, null, null, null, null);
            }
            Set<String> cssHrefs = new LinkedHashSet<>();
            List<String> linkTags = new ArrayList<>();
            Matcher lm = LINK_TAG.matcher(headHtml);
            while (lm.find()) {
                String tag = lm.group();
                Matcher rel = ATTR_REL.matcher(tag);
                // Substring match, so rel values such as "alternate stylesheet" are also
                // collected.
                if (rel.find() && rel.group(1).toLowerCase().contains("stylesheet")) {
                    Matcher href = ATTR_HREF.matcher(tag);
                    if (href.find()) {
                        // The raw href is kept unresolved; that is only meaningful because dirKey
                        // must also be equal for a merge.
                        cssHrefs.add(href.group(1));
                        linkTags.add(tag);
                    }
                }
            }

            // collect xmlns:* declarations for the merged root and the allowlisted section attributes
            Map<String, String> namespaces = new LinkedHashMap<>();
            Map<String, String> sectionAttrs = new LinkedHashMap<>();
            // html is read before body, so when both declare the same key the body value wins
            // through put().
            for (Pattern tag : List.of(HTML_TAG, BODY_TAG)) {
                Map<String, String> attrs = attributes(tag, html);
                if (attrs == null) {
                    continue;
                }
                for (Map.Entry<String, String> e : attrs.entrySet()) {
                    if (e.getKey().startsWith("xmlns:")) {
                        namespaces.put(e.getKey(), e.getValue());
                    } else if (SECTION_ATTRS.contains(e.getKey())) {
                        sectionAttrs.put(e.getKey(), e.getValue());
                    }
                }
            }

            // Absolute path so that the same directory reached by different relative paths still
            // compares equal.
            String dirKey = si.file.getAbsoluteFile().getParentFile().getPath();
            return new Item(si, true, dirKey, cssHrefs, linkTags, bodyInner, namespaces, sectionAttrs);
        } catch (Exception e) {
            return new Item(si, false, null, null, null, null);
        }
    }

    /** Builds one HTML doc with the shared head CSS + size/margin override and, per member, a marker
     *  page followed by its {@code <section>}-wrapped body; written as a temp file next to the members. */
    static File buildHtml(List<Item> group, String pageSizeCss, String marginCss) throws IOException {
        // The temp file goes in the first member's directory so relative stylesheet and asset URLs
        // keep resolving; plan() guarantees every member shares it.
        File dir = group.get(0).si.file.getAbsoluteFile().getParentFile();
        StringBuilder sb = new StringBuilder(65536);
        Map<String, String> namespaces = new LinkedHashMap<>();
        for (Item it : group) {
            // Later members overwrite earlier keys, but plan() already refused conflicting URIs,
            // so each prefix has one value here.
            namespaces.putAll(it.namespaces);
        }
        sb.append("<!DOCTYPE html>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"");
        for (Map.Entry<String, String> e : namespaces.entrySet()) {
            sb.append(' ').append(e.getKey()).append("=\"")
              .append(e.getValue().replace("\"", "&quot;")).append('"');
        }
        sb.append("><head><meta charset=\"utf-8\"/>\n");
        // no scripts, frames or remote loads; only local/inline resources
        sb.append("<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; ")
          .append("img-src 'self' file: data: blob:; style-src 'self' file: 'unsafe-inline'; ")
          .append("font-src 'self' file: data:; media-src 'self' file: data:; ")
          .append("script-src 'none'; frame-src 'none'; child-src 'none'; object-src 'none'; ")
          .append("form-action 'none'; base-uri 'none'\"/>\n");
        Set<String> emitted = new LinkedHashSet<>();
        // The first member's tags stand for the group; all members share the same href set, though
        // their tag text may differ.
        for (String tag : group.get(0).linkTags) {   // shared stylesheets apply to every section
            if (emitted.add(tag)) {
                sb.append(tag).append('\n');
            }
        }
        // exact color printing, page size/margin override, and the marker pages between members
        sb.append("<style type=\"text/css\">\n")
          .append("html{-webkit-print-color-adjust:exact;print-color-adjust:exact;}\n")
          .append("@page{size:").append(pageSizeCss).append(";margin:").append(marginCss).append(";}\n")
          .append(".e2pmk{break-before:page;page-break-before:always;break-after:page;page-break-after:always;")
          .append("color:#fff;}\n")
          .append(".e2pmk:first-child{break-before:avoid;page-break-before:avoid;}\n")
          .append("</style>\n</head><body>\n");
        for (int i = 0; i < group.size(); i++) {
            // The marker is the member's index within the group, e.g. "ZZE2PMARK3ZZ" for the
            // fourth; it must match marker(int) exactly.
            sb.append("<div class=\"e2pmk\">").append(MARK_PREFIX).append(i).append(MARK_SUFFIX)
              .append("</div>\n<section");
            for (Map.Entry<String, String> e : group.get(i).sectionAttrs.entrySet()) {
                sb.append(' ').append(e.getKey()).append("=\"")
                  .append(e.getValue().replace("\"", "&quot;")).append('"');
            }
            // bodyInner is inserted raw, so each member's body markup passes through unchanged.
            sb.append(">\n").append(group.get(i).bodyInner).append("\n</section>\n");
        }
        sb.append("</body></html>\n");

        // The caller owns the returned file and must delete it; nothing here removes it.
        File tmp = File.createTempFile("e2pbatch_", ".xhtml", dir);
        Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return tmp;
    }

    /** The exact marker text embedded for member {@code index} in a built doc. */
    static String marker(int index) {
        // Kept in step with the text buildHtml() writes; the suffix keeps marker 1 from being a
        // prefix match of marker 10.
        return MARK_PREFIX + index + MARK_SUFFIX;
    }
}
