package org.brarilio.tools.commons.pdf2html;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.brarilio.tools.commons.misc.DataUriHelper;
import org.brarilio.tools.commons.pdf2html.resources.Pdf2HtmlResources;
import org.brarilio.tools.commons.pdf2pptx.BidiText;

/**
 * Writes a {@link DocumentModel} to an HTML file: one absolutely positioned,
 * matrix-transformed {@code <div>} per text run, images as absolutely positioned
 * {@code <img>} elements, vector paths as SVG overlays, hyperlinks as transparent
 * anchors and form fields as native controls. Assets are either inlined as
 * {@code data:} URIs or written to a {@code <name>_assets} directory.
 */
final class HtmlDocumentWriter {
    private static final Logger LOG = Logger.getLogger(HtmlDocumentWriter.class.getName());

    private HtmlDocumentWriter() {}

    /**
     * Write the document to {@code output} as HTML, building the text grid from the
     * prepared {@code model}, with the shared stylesheet in the page {@code <head>}
     * (inline or as a linked file).
     *
     * @param model  the prepared document model (fonts, pages, runs)
     * @param output the destination HTML file
     * @param opts   conversion options (self-contained or external assets)
     * @throws IOException if the file cannot be written
     */
    static void write(DocumentModel model, File output, Pdf2HtmlOptions opts)
            throws IOException {
        List<FontResource> fonts = model.fonts.getResources();
        // Dedup style classes across all pages; styles become class rules in the
        // head, so runs share CSS rules instead of carrying a style attribute each.
        StyleClassPool pool = new StyleClassPool();
        for (PageModel pm : model.pages) {
            for (TextRun r : pm.runs) {
                // Every run needs its class before the head is built, because the head CSS must
                // list all classes before any page is written. fontId is used as an index into the
                // resource list.
                r.styleClass = pool.classFor(fonts.get(r.fontId), r.fontEmPx,
                        r.colorRgb, r.alpha, r.invisible);
            }
        }

        Assets assets = new Assets(output, opts.selfContained);
        assets.countImageUses(model);

        // Streaming writer: each page is written out and its heavy in-memory data
        // (background, type3 overlay, image bytes) released right after it is
        // emitted, so conversion memory does not scale with the whole document.
        StringBuilder sb = new StringBuilder(65536);
        sb.append("<!DOCTYPE html>\n");
        sb.append("<html");
        if (model.lang != null && !model.lang.isBlank()) {
            sb.append(" lang=\"").append(escAttr(model.lang)).append('"');
        }
        sb.append(">\n<head>\n<meta charset=\"utf-8\">\n");
        sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n");
        sb.append("<title>").append(esc(model.title)).append("</title>\n");
        StringBuilder css = new StringBuilder();
        css.append(baseCss());
        css.append(pool.emitCss()); // shared style classes
        // One @page per distinct size (a document can mix formats); when there is a
        // single size this collapses to the plain "@page{size:Wpx Hpx;margin:0}".
        // Page divs reference their size via the `page:` property.
        LinkedHashMap<String, double[]> pageSizes = new LinkedHashMap<>();
        for (PageModel pm : model.pages) {
            // Names are built from rounded sizes, so 595.3 and 595.4 share a name. putIfAbsent
            // keeps the first exact size for that name.
            pageSizes.putIfAbsent(pageSizeName(pm.displayWpx, pm.displayHpx),
                    new double[]{pm.displayWpx, pm.displayHpx});
        }
        boolean mixedSizes = pageSizes.size() > 1;
        // With no pages, the else branch loops over an empty map and emits no @page rule.
        if (!mixedSizes && !model.pages.isEmpty()) {
            double[] s = pageSizes.values().iterator().next();
            css.append("@page{size:").append(num(s[0])).append("px ").append(num(s[1]))
                    .append("px;margin:0}\n");
        } else {
            for (Map.Entry<String, double[]> e : pageSizes.entrySet()) {
                css.append("@page ").append(e.getKey()).append("{size:")
                        .append(num(e.getValue()[0])).append("px ")
                        .append(num(e.getValue()[1])).append("px;margin:0}\n");
            }
        }
        // In external mode this already writes styles.css into the assets directory, before the
        // HTML file itself is opened.
        assets.headStyle(sb, css.toString()); // CSS inline or written to styles.css
        sb.append("</head>\n<body>\n");

        emitOutline(sb, model);        // navigable table of contents
        emitThumbnails(sb, model, assets);

        // @font-face for an embedded font is emitted at most once per document,
        // otherwise every page would repeat the font data.
        Set<Integer> emittedFonts = new HashSet<>();

        // The head and navigation, including thumbnail files, are built in memory first, so they
        // are produced before the HTML file is opened.
        try (Writer w = Files.newBufferedWriter(output.toPath(), StandardCharsets.UTF_8)) {
            w.append(sb);
            sb.setLength(0);
            for (PageModel pm : model.pages) {
                // One page per iteration: the buffer is flushed and cleared each time, so it holds
                // at most one page of markup.
                emitPage(sb, pm, model, fonts, emittedFonts, assets, mixedSizes);
                w.append(sb);
                sb.setLength(0);
                // This page is fully written: drop its heavy buffers so heap stays flat.
                pm.background = null;
                pm.type3Overlay = null;
                for (ImagePlacement im : pm.images) {
                    im.data = null;
                }
            }
            w.append("</body>\n</html>\n");
        }
    }

    /** Emit one page as a single {@code <style>} block followed by its {@code <div>}s. */
    private static void emitPage(StringBuilder sb, PageModel pm, DocumentModel model,
            List<FontResource> fonts, Set<Integer> emittedFonts, Assets assets,
            boolean mixedSizes) throws IOException {
        sb.append("<style>\n");
        // Emit @font-face only for fonts this page uses and that are NEW for the whole
        // document; fonts already emitted on an earlier page are skipped (their class
        // rules come from the shared head CSS).
        emitPageFontFaces(sb, pm, fonts, emittedFonts, assets);
        // Only this page's distinct size goes here; the @page rules are in the shared
        // head CSS, so the page size applies when printing.
        sb.append("#p").append(pm.index).append("{width:").append(num(pm.displayWpx))
                .append("px;height:").append(num(pm.displayHpx)).append("px");
        // The named page reference is only needed when sizes differ; with a single size, the
        // unnamed @page rule already applies.
        if (mixedSizes) {
            sb.append(";page:").append(pageSizeName(pm.displayWpx, pm.displayHpx));
        }
        sb.append("}\n</style>\n");
        sb.append("<div class=\"page\" id=\"p").append(pm.index).append("\">\n");

        // Invisible clip-path defs referenced by clipped vector paths on this page.
        if (!pm.clipDefs.isEmpty()) {
            sb.append("<svg class=\"cdefs\" width=\"0\" height=\"0\"><defs>");
            for (Map.Entry<String, String> e : pm.clipDefs.entrySet()) {
                sb.append("<clipPath id=\"").append(e.getKey())
                        .append("\"><path d=\"").append(e.getValue()).append("\"/></clipPath>");
            }
            sb.append("</defs></svg>\n");
        }
        // The background is drawn before any content; the fallback CSS puts .bg at z-index 0.
        if (pm.background != null) {
            String bgUrl = assets.background(pm);
            sb.append("<img class=\"bg\" src=\"").append(bgUrl).append("\" width=\"")
                    .append(num(pm.displayWpx)).append("\" height=\"").append(num(pm.displayHpx))
                    .append("\" alt=\"\">\n");
        }
        if (pm.type3Overlay != null) {
            sb.append("<img class=\"t3o\" src=\"").append(assets.type3Overlay(pm))
                    .append("\" width=\"").append(num(pm.displayWpx)).append("\" height=\"")
                    .append(num(pm.displayHpx)).append("\" alt=\"\">\n");
        }
        // Walk text runs, vectors and images by their shared draw-order seq with a
        // merge cursor: vectors and images are emitted here in paint order, runs only
        // advance the cursor (they are emitted below and stacked via z-index).
        List<TextRun> runsBySeq = new java.util.ArrayList<>(pm.runs);
        runsBySeq.sort(java.util.Comparator.comparingInt(rr -> rr.seq));
        List<ImagePlacement> imgs = pm.images;
        List<VectorPath> vecs = pm.vectors;
        // Merge cursor over three seq-ordered sequences; a list that is used up reports
        // Integer.MAX_VALUE, so it never wins the comparison and the loop ends once all three are
        // used up. Runs are sorted here, while images and vectors are read in their list order.
        int ri = 0, ii = 0, vi = 0;
        while (ri < runsBySeq.size() || ii < imgs.size() || vi < vecs.size()) {
            int rs = ri < runsBySeq.size() ? runsBySeq.get(ri).seq : Integer.MAX_VALUE;
            int is = ii < imgs.size() ? imgs.get(ii).seq : Integer.MAX_VALUE;
            int vs = vi < vecs.size() ? vecs.get(vi).seq : Integer.MAX_VALUE;
            if (vs <= rs && vs <= is) {
                // Consecutive vectors with no text/image between them -> one SVG.
                List<VectorPath> vecRun = new java.util.ArrayList<>();
                // Collect vectors while their seq stays below both the next run and the next
                // image. Empty paths are skipped but still consume the cursor, so they never split
                // or produce an SVG.
                while (vi < vecs.size() && vecs.get(vi).seq < rs && vecs.get(vi).seq < is) {
                    VectorPath v = vecs.get(vi++);
                    if (v.d == null || v.d.isEmpty()) {
                        continue;
                    }
                    vecRun.add(v);
                }
                if (!vecRun.isEmpty()) {
                    emitVectorSvg(sb, vecRun, pm);
                }
                continue;
            }
            if (is <= rs) {
                emitImage(sb, imgs.get(ii++), assets);
            } else {
                // Runs are not emitted here. They only advance the cursor, so that a run between
                // two vectors splits them into separate SVGs that keep their paint order.
                ri++;
            }
        }
        // Emit the runs nested in their semantic-ancestor wrappers (heading/paragraph/
        // table cell…), opening and closing wrappers as the structure changes. Each run
        // stays an absolutely positioned .t div, so the glyphs land on their PDF
        // coordinates.
        emitRuns(sb, pm.runs);

        for (TableModel t : pm.tables) {
            emitTable(sb, t);
        }
        for (LinkBox lb : pm.links) {
            emitLink(sb, lb);
        }
        for (FormWidget fw : pm.widgets) {
            emitForm(sb, fw);
        }
        // Link targets in this page, as invisible anchors so internal #fragment links
        // resolve.
        java.util.LinkedHashMap<Long, String> anchors = model.destAnchors.get(pm.index);
        if (anchors != null) {
            for (Map.Entry<Long, String> e : anchors.entrySet()) {
                // The map key is the vertical offset in pixels and becomes the anchor's top; the
                // value is the fragment id.
                sb.append("<a class=\"dst\" id=\"").append(e.getValue())
                        .append("\" style=\"top:").append(e.getKey()).append("px\"></a>\n");
            }
        }
        sb.append("</div>\n");
    }

    // ---- navigation ------------------------------------------------------

    /**
     * Render the PDF document outline (bookmarks) as a navigable table of contents
     * near the top of the document, before the pages. Does nothing when the PDF has
     * no bookmarks.
     */
    private static void emitOutline(StringBuilder sb, DocumentModel model) {
        if (model.outline == null || model.outline.children.isEmpty()) {
            return;
        }
        sb.append("<nav class=\"toc\"><details open><summary>Inhalt</summary>");
        appendOutlineList(sb, model.outline.children);
        sb.append("</details></nav>\n");
    }

    private static void appendOutlineList(StringBuilder sb, List<OutlineNode> nodes) {
        sb.append("<ul>");
        for (OutlineNode n : nodes) {
            sb.append("<li>");
            // Flatten any embedded newlines/whitespace inside the title to single
            // spaces; some PDFs carry line breaks in their bookmark titles.
            String title = n.title == null || n.title.isBlank() ? "•"
                    : n.title.replaceAll("\\s+", " ").trim();
            if (n.href != null) {
                sb.append("<a href=\"").append(escAttr(n.href)).append("\">")
                        .append(esc(title)).append("</a>");
            } else {
                sb.append("<span>").append(esc(title)).append("</span>");
            }
            if (!n.children.isEmpty()) {
                // Recurses per level, so the nested lists mirror the bookmark tree.
                appendOutlineList(sb, n.children);
            }
            sb.append("</li>");
        }
        sb.append("</ul>");
    }

    /**
     * Render page-thumbnail navigation (one small preview per page, linking to its
     * page anchor) near the top of the document. Does nothing when no page has a
     * thumbnail.
     */
    private static void emitThumbnails(StringBuilder sb, DocumentModel model, Assets assets)
            throws IOException {
        // The navigation is emitted only if at least one page has a thumbnail; pages without one
        // are skipped in the list.
        boolean any = false;
        for (PageModel pm : model.pages) {
            if (pm.thumbnail != null) {
                any = true;
                break;
            }
        }
        if (!any) {
            return;
        }
        sb.append("<nav class=\"thumbs\"><details open><summary>Seiten</summary><ol>");
        for (PageModel pm : model.pages) {
            if (pm.thumbnail == null) {
                continue;
            }
            // The link targets the page div id "p" + index, while the visible number is 1-based.
            sb.append("<li><a href=\"#p").append(pm.index).append("\">")
                    .append("<img src=\"").append(assets.thumbnail(pm))
                    .append("\" alt=\"\" loading=\"lazy\">")
                    .append("<span>").append(pm.index + 1).append("</span></a></li>");
        }
        sb.append("</ol></details></nav>\n");
    }

    // ---- fonts ----------------------------------------------------------

    /**
     * Emit {@code @font-face} for the embedded fonts a page actually uses, skipping
     * any already emitted earlier in the document (recorded in {@code emitted}). The
     * rule is keyed by {@link FontResource#faceFamily()}; the ascent/descent/line-gap
     * overrides make the emitted glyphs line up with the absolute run positions.
     */
    private static void emitPageFontFaces(StringBuilder sb, PageModel pm,
            List<FontResource> fonts, Set<Integer> emitted, Assets assets) throws IOException {
        for (TextRun r : pm.runs) {
            // The id is recorded before the embedded check, so non-embedded fonts are also looked
            // at only once per document.
            if (!emitted.add(r.fontId)) {
                continue; // already emitted on an earlier page
            }
            FontResource fr = fonts.get(r.fontId);
            if (!fr.embedded || fr.faceData == null) {
                continue;
            }
            String url = assets.font(fr);
            sb.append("@font-face{")
                    .append("font-family:\"").append(fr.faceFamily()).append("\";")
                    .append("src:url(").append(url).append(") format(\"")
                    .append(fr.faceFormat).append("\")");
            if (!"normal".equals(fr.weight)) {
                sb.append(";font-weight:").append(fr.weight);
            }
            if (!"normal".equals(fr.style)) {
                sb.append(";font-style:").append(fr.style);
            }
            // Ascent and descent always add up to 100% of the em with no line gap. Example:
            // ascentEm 0.8 gives 80% and 20%, matching the .t line-height of 1.
            sb.append(";ascent-override:").append(num(fr.ascentEm * 100)).append('%')
                    .append(";descent-override:").append(num((1.0 - fr.ascentEm) * 100)).append('%')
                    .append(";line-gap-override:0%;")
                    .append("}\n");
        }
    }

    // ---- tables ---------------------------------------------------------

    /**
     * Emit a detected table as a native {@code <table>} overlaying its region: a
     * {@code <colgroup>} of column widths and {@code <tr>}/{@code <td>} cells in the
     * model's grid.
     */
    private static void emitTable(StringBuilder sb, TableModel t) {
        sb.append("<table class=\"tbl\" style=\"left:").append(num(t.x)).append("px;top:")
                .append(num(t.y)).append("px;width:").append(num(t.w)).append("px;height:")
                .append(num(t.h)).append("px;font-size:").append(num(t.fontPx))
                .append("px\"><colgroup>");
        // colEdges holds one more entry than there are columns; likewise rowEdges needs
        // cellRuns.length + 1 entries.
        for (int c = 0; c < t.colEdges.length - 1; c++) {
            sb.append("<col style=\"width:")
                    .append(num(t.colEdges[c + 1] - t.colEdges[c])).append("px\">");
        }
        sb.append("</colgroup>");
        for (int r = 0; r < t.cellRuns.length; r++) {
            sb.append("<tr style=\"height:")
                    .append(num(t.rowEdges[r + 1] - t.rowEdges[r])).append("px\">");
            for (int c = 0; c < t.cellRuns[r].length; c++) {
                sb.append("<td>").append(renderCell(t.cellRuns[r][c])).append("</td>");
            }
            sb.append("</tr>");
        }
        sb.append("</table>\n");
    }

    /**
     * Render one cell's runs into HTML, ordering them by vertical position
     * ({@code f}), then horizontal ({@code e}). A single space is inserted between
     * runs on different lines or at a wide horizontal gap so multi-word cells do not
     * run together. Bold is preserved.
     */
    private static String renderCell(List<TextRun> cell) {
        if (cell.isEmpty()) {
            return "";
        }
        List<TextRun> rs = new java.util.ArrayList<>(cell);
        rs.sort(java.util.Comparator.comparingDouble((TextRun r) -> r.f)
                .thenComparingDouble(r -> r.e));
        StringBuilder sb = new StringBuilder();
        TextRun prev = null;
        for (TextRun r : rs) {
            String txt = r.text == null ? "" : r.text.trim();
            if (txt.isEmpty()) {
                continue;
            }
            if (prev != null) {
                // A line change is detected when the vertical offset is more than 0.6 of the
                // larger em. Example: with 10 px fonts, runs more than 6 px apart count as
                // separate lines.
                boolean newLine = Math.abs(r.f - prev.f)
                        > 0.6 * Math.max(prev.fontEmPx, r.fontEmPx);
                // Wide horizontal gap (columns / words): insert a space.
                double prevEnd = prev.e + estWidth(prev);
                // Example: the previous run "abc" at e=0 with a 10 px em is estimated to end at
                // 15. A next run at e=18 leaves a gap of 3, which is above 2.5, so a space is
                // inserted.
                if (newLine || (r.e - prevEnd) > 0.25 * r.fontEmPx) {
                    sb.append(' ');
                }
            }
            if (r.bold) {
                sb.append("<b>").append(esc(txt)).append("</b>");
            } else {
                sb.append(esc(txt));
            }
            prev = r;
        }
        return sb.toString();
    }

    /** Rough advance width estimate of a run, used only for gap heuristics. */
    private static double estWidth(TextRun r) {
        int n = r.text == null ? 0 : r.text.length();
        // Assumes half an em per character, whatever the glyphs are.
        return n * r.fontEmPx * 0.5;
    }

    // ---- links ----------------------------------------------------------

    /** A transparent {@code <a>} sized to the annotation rectangle, above the content. */
    private static void emitLink(StringBuilder sb, LinkBox lb) {
        sb.append("<a class=\"lnk\" href=\"").append(escAttr(lb.href)).append("\" style=\"")
                .append(stylePos(lb.rect)).append("\"></a>\n");
    }

    // ---- page + run rendering -------------------------------------------

    /**
     * Shared empty path for runs without a semantic leaf, so the structure-diff loop
     * needs no null checks. Identity-compared by {@link ReadingOrder.Node#id} only.
     */
    private static final ReadingOrder.Node[] NO_PATH = new ReadingOrder.Node[0];

    /**
     * Emit the page's runs re-nested to the original document structure: walk them
     * keeping a stack of open wrappers, closing back to where the logical-tree path
     * diverges and opening the new wrappers down to each run's block — so consecutive
     * runs of the same heading/paragraph/table cell land inside one element. Each
     * wrapper carries an inline {@code display:contents}; the run's absolute
     * {@code .t} stays on its own div, so glyphs still land at their PDF coordinates.
     */
    private static void emitRuns(StringBuilder sb, List<TextRun> runs) {
        List<ReadingOrder.Node> stack = new java.util.ArrayList<>();
        // Runs are walked in list order, not seq order. Paint order comes from each run's z-index.
        for (TextRun r : runs) {
            ReadingOrder.Node[] path = (r.sem != null && r.sem.path != null)
                    ? r.sem.path : NO_PATH;
            // Wrappers are matched by node id along the path. Only the prefix shared with the open
            // stack stays open.
            int common = 0; // longest common prefix with the currently open wrappers
            while (common < stack.size() && common < path.length
                    && stack.get(common).id == path[common].id) {
                common++;
            }
            // Close (innermost first) what the new logical position no longer shares.
            for (int i = stack.size() - 1; i >= common; i--) {
                sb.append("</").append(stack.get(i).tag).append(">\n");
            }
            // The stack must shrink together with the emitted closing tags, so that the next run's
            // prefix comparison sees only the wrappers that are still open.
            stack.subList(common, stack.size()).clear();
            for (int i = common; i < path.length; i++) {
                ReadingOrder.Node n = path[i];
                sb.append('<').append(n.tag);
                String role = ariaRole(n.tag);
                if (role != null) {
                    sb.append(" role=\"").append(role).append('"');
                }
                // Only the innermost (leaf) block gets the element's own language.
                if (i == path.length - 1 && r.sem.lang != null && !r.sem.lang.isBlank()) {
                    sb.append(" lang=\"").append(escAttr(r.sem.lang)).append('"');
                }
                // Wrappers produce no box of their own, so the absolutely positioned runs inside
                // them keep their page coordinates.
                sb.append(" style=\"display:contents\">\n");
                stack.add(n);
            }
            emitRun(sb, r);
        }
        // Closes every wrapper still open after the last run, so the markup stays balanced; with
        // no runs nothing is emitted.
        for (int i = stack.size() - 1; i >= 0; i--) {
            sb.append("</").append(stack.get(i).tag).append(">\n");
        }
    }

    /** ARIA role mirroring a reflowed element's semantics, or null for plain blocks. */
    private static String ariaRole(String tag) {
        switch (tag) {
            // The wrappers render with display:contents, so list and table semantics are also
            // given as explicit ARIA roles.
            case "ul": case "ol": return "list";
            case "li": return "listitem";
            case "table": return "table";
            case "thead": case "tbody": case "tfoot": return "rowgroup";
            case "tr": return "row";
            case "th": return "columnheader";
            case "td": return "cell";
            default: return null;
        }
    }

    /**
     * One absolutely positioned text element per glyph run; font and color come
     * from the run's style class, positioning from the shared {@code .t} class. The
     * text transform is applied through a {@code matrix()}.
     */
    private static void emitRun(StringBuilder sb, TextRun r) {
        sb.append("<div class=\"").append(r.styleClass).append(" t\"");
        // Runs containing right-to-left script are converted to logical order and
        // marked dir=auto so the browser applies the Unicode bidi algorithm.
        String text = r.text;
        // The check runs on the raw text, and only flagged runs are reordered to logical order.
        if (hasRtl(r.text)) {
            sb.append(" dir=\"auto\"");
            text = BidiText.toLogical(r.text);
        }
        // Explicit paint order: the page's elements stack as the PDF paints them
        // (z-index = draw sequence).
        sb.append(" style=\"z-index:").append(r.seq + 1).append(";transform:matrix(")
                .append(m(r.a)).append(',').append(m(r.b)).append(',')
                .append(m(r.c)).append(',').append(m(r.d)).append(',')
                .append(num(r.e)).append(',').append(num(r.f)).append(')');
        if (r.letterSpacingPx != 0) {
            sb.append(";letter-spacing:").append(num(r.letterSpacingPx)).append("px");
        }
        if (r.wordSpacingPx != 0) {
            sb.append(";word-spacing:").append(num(r.wordSpacingPx)).append("px");
        }
        sb.append("\">").append(esc(text)).append("</div>\n");
    }

    /** True if the text contains right-to-left script characters. */
    private static boolean hasRtl(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= '\u0590' && c <= '\u08FF')      // Hebrew, Arabic, etc.
                    || (c >= '\uFB1D' && c <= '\uFDFF') // Hebrew/Arabic presentation A
                    || (c >= '\uFE70' && c <= '\uFEFF')) {
                return true;
            }
        }
        return false;
    }

    /**
     * An image as an absolutely positioned {@code <img>}, sized to the lengths of its
     * CTM axes and rotated/skewed via a normalized {@code matrix()}. Invisible
     * placements (degenerate CTM or no data) are skipped.
     */
    private static void emitImage(StringBuilder sb, ImagePlacement im, Assets assets) throws IOException {
        if (!isEmitted(im)) {
            return;
        }
        double wx = Math.hypot(im.a, im.b);
        double hy = Math.hypot(im.c, im.d);
        // The box is sized to the axis lengths, so the matrix carries only rotation and skew.
        // Example: a=200, b=0, c=0, d=100 gives a 200x100 box and matrix(1,0,0,1,e,f). isEmitted
        // has already rejected lengths below 0.01, so these divisions cannot be by zero.
        double a2 = im.a / wx, b2 = im.b / wx, c2 = im.c / hy, d2 = im.d / hy;
        String url = assets.image(im);
        sb.append("<img class=\"im\" src=\"").append(url).append("\" style=\"z-index:")
                .append(im.seq + 1).append(";width:").append(num(wx)).append("px;height:")
                .append(num(hy)).append("px;transform:matrix(").append(m(a2)).append(',')
                .append(m(b2)).append(',').append(m(c2)).append(',').append(m(d2)).append(',')
                .append(num(im.e)).append(',').append(num(im.f)).append(")\" alt=\"")
                .append(im.alt == null ? "" : escAttr(im.alt)).append("\">\n");
    }

    /** True if {@code im} will produce an emitted {@code <img>} (visible and has data). */
    private static boolean isEmitted(ImagePlacement im) {
        double wx = Math.hypot(im.a, im.b);
        double hy = Math.hypot(im.c, im.d);
        // Placements thinner than 0.01 px on either axis, or with no bytes, are treated as
        // invisible. countImageUses relies on this same test.
        return !(wx < 0.01 || hy < 0.01 || im.data == null);
    }

    // ---- vector emit ----------------------------------------------------

    /**
     * Emit a run of consecutive vector paths as ONE absolutely-positioned SVG
     * overlay, z-ordered by the draw sequence of its first path. Paths keep their
     * page-space coordinates; the SVG box covers their padded bounding box via a
     * matching {@code viewBox}, or the whole page when no bounding box is known.
     * Paths with a clip are grouped under a {@code <clipPath>} defined on the page
     * and stay in the run, so clipping neither forces a new overlay nor breaks draw
     * order.
     */
    private static void emitVectorSvg(StringBuilder sb, List<VectorPath> run, PageModel pm) {
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxStroke = 0;
        boolean any = false;
        for (VectorPath v : run) {
            if (v.bbox != null) {
                minX = Math.min(minX, v.bbox[0]);
                minY = Math.min(minY, v.bbox[1]);
                maxX = Math.max(maxX, v.bbox[2]);
                maxY = Math.max(maxY, v.bbox[3]);
                any = true;
            }
            if (v.strokeRgb >= 0) {
                maxStroke = Math.max(maxStroke, v.strokeWidthPx);
            }
        }
        int z = run.isEmpty() ? 1 : run.get(0).seq + 1;
        // The bbox is the union of the path coordinates, but strokes protrude past
        // them. Inflate the bbox by half the largest stroke width (plus a pixel) so
        // those protrusions are not clipped away.
        if (any) {
            // Example: bbox x 10..50 with a largest stroke of 4 gives pad 3, so minX becomes 7 and
            // w = 53 − 7 = 46. Both sides are padded.
            double pad = maxStroke / 2.0 + 1.0;
            minX -= pad;
            minY -= pad;
            double w = maxX + pad - minX;
            double h = maxY + pad - minY;
            // Because the viewBox equals the box size and offset, one user unit is one CSS pixel,
            // and paths keep their page-space coordinates unchanged.
            sb.append("<svg class=\"vec\" style=\"z-index:").append(z).append(";left:")
                    .append(num(minX)).append("px;top:").append(num(minY))
                    .append("px;overflow:hidden\" width=\"").append(num(w))
                    .append("\" height=\"").append(num(h))
                    .append("\" viewBox=\"").append(num(minX)).append(' ')
                    .append(num(minY)).append(' ').append(num(w)).append(' ')
                    .append(num(h)).append("\">");
        } else {
            // With no bbox known, the SVG covers the whole page at the .vec class's left/top of 0.
            sb.append("<svg class=\"vec\" style=\"z-index:").append(z)
                    .append("\" width=\"").append(num(pm.displayWpx))
                    .append("\" height=\"").append(num(pm.displayHpx)).append("\">");
        }
        String openClip = null;
        boolean groupOpen = false;
        for (VectorPath v : run) {
            // Consecutive paths with the same clipId share one <g>. A change of clip closes the
            // open group before opening the next one, and a null clip opens no group.
            if (!java.util.Objects.equals(v.clipId, openClip)) {
                if (groupOpen) {
                    sb.append("</g>");
                    groupOpen = false;
                }
                openClip = v.clipId;
                if (openClip != null) {
                    sb.append("<g clip-path=\"url(#").append(openClip).append(")\">");
                    groupOpen = true;
                }
            }
            appendPath(sb, v);
        }
        if (groupOpen) {
            sb.append("</g>");
        }
        sb.append("</svg>\n");
    }

    /** Append one {@code <path>} with its fill/stroke attributes. */
    private static void appendPath(StringBuilder sb, VectorPath vp) {
        if (vp.d == null || vp.d.isEmpty()) {
            return;
        }
        sb.append("<path d=\"").append(vp.d).append('"');
        if (vp.fillRgb >= 0) {
            sb.append(" fill=\"").append(hexColor(vp.fillRgb)).append('"');
            if (vp.fillAlpha < 1.0) {
                sb.append(" fill-opacity=\"").append(num(vp.fillAlpha)).append('"');
            }
            if (vp.evenOdd) {
                sb.append(" fill-rule=\"evenodd\"");
            }
        } else {
            // SVG fills a path black by default, so paths without a fill colour need fill="none"
            // to stay hollow.
            sb.append(" fill=\"none\"");
        }
        if (vp.strokeRgb >= 0) {
            sb.append(" stroke=\"").append(hexColor(vp.strokeRgb))
                    .append("\" stroke-width=\"").append(num(vp.strokeWidthPx)).append('"');
            if (vp.strokeAlpha < 1.0) {
                sb.append(" stroke-opacity=\"").append(num(vp.strokeAlpha)).append('"');
            }
            if (vp.dash != null && vp.dash.length > 0) {
                sb.append(" stroke-dasharray=\"");
                for (int i = 0; i < vp.dash.length; i++) {
                    sb.append(i == 0 ? "" : ",").append(num(vp.dash[i]));
                }
                sb.append('"');
            }
        }
        sb.append("/>");
    }

    private static String hexColor(int rgb) {
        // Only the low 24 bits are used. Example: 0xFF0000 gives "#ff0000". Negative values never
        // reach this call, because callers treat them as "no colour".
        return String.format(Locale.ROOT, "#%06x", rgb & 0xFFFFFF);
    }

    // ---- form widgets ----------------------------------------------------

    /**
     * Inline CSS for a field: its box (background, border) when styled, and for text
     * controls its font, color and alignment.
     */
    private static String fieldStyle(FormWidget fw, boolean text) {
        StringBuilder s = new StringBuilder();
        if (fw.styleBox) {
            // Box styling replaces the default look: with no background colour it is transparent,
            // and with no border colour or width it has no border.
            s.append(";background:").append(fw.bgColor != null ? fw.bgColor : "transparent");
            if (fw.borderColor != null && fw.borderWidthPx > 0) {
                if ("underline".equals(fw.borderStyle)) {
                    // Underline: a line along the bottom, no box border.
                    s.append(";border:none;border-bottom:").append(num(fw.borderWidthPx))
                            .append("px solid ").append(fw.borderColor);
                } else {
                    String bs = fw.borderStyle != null ? fw.borderStyle : "solid";
                    s.append(";border:").append(num(fw.borderWidthPx)).append("px ")
                            .append(bs).append(' ').append(fw.borderColor);
                }
            } else {
                s.append(";border:none");
            }
        }
        if (text) {
            if (fw.bold) {
                s.append(";font-weight:bold");
            }
            if (fw.italic) {
                s.append(";font-style:italic");
            }
            if (fw.fontSizePx > 0) {
                s.append(";font-size:").append(num(fw.fontSizePx)).append("px");
            }
            if (fw.fontGeneric != null) {
                s.append(";font-family:").append(fw.fontGeneric);
            }
            if (fw.textColor != null) {
                s.append(";color:").append(fw.textColor);
            }
            // Alignment 0 emits nothing and keeps the left default; only 1 and 2 are mapped.
            if (fw.align == 1) {
                s.append(";text-align:center");
            } else if (fw.align == 2) {
                s.append(";text-align:right");
            }
        }
        return s.toString();
    }

    /** Tooltip as a {@code title} attribute (empty if absent). */
    private static String titleAttr(FormWidget fw) {
        return fw.tooltip == null || fw.tooltip.isBlank() ? ""
                : " title=\"" + escAttr(fw.tooltip) + "\"";
    }

    /**
     * Position + rotation for a field control. Unrotated fields use the annotation
     * rect as the absolute box. Rotated ones are anchored at the rect centre
     * ({@code translate(-50%,-50%)}) with their box dimensions swapped for 90/270
     * degrees, then rotated by the field's rotation.
     */
    private static String fieldPos(FormWidget fw) {
        Rect r = fw.rect;
        if (fw.rotation == 0) {
            return stylePos(r);
        }
        // Example: rotation 90 on a 20x100 rect gives a 100x20 box centred on the rect. The
        // rotation is applied negated.
        boolean swap = fw.rotation == 90 || fw.rotation == 270;
        double bw = swap ? r.h() : r.w();
        double bh = swap ? r.w() : r.h();
        double cx = r.left() + r.w() / 2;
        double cy = r.top() + r.h() / 2;
        return "left:" + num(cx) + "px;top:" + num(cy) + "px;width:" + num(bw) + "px;height:"
                + num(bh) + "px;transform:translate(-50%,-50%) rotate(" + (-fw.rotation) + "deg)";
    }

    private static void emitForm(StringBuilder sb, FormWidget fw) {
        String pos = fieldPos(fw);
        String name = escAttr(fw.name);
        switch (fw.kind) {
            case TEXT: {
                // Comb layout needs at least two cells; otherwise the field falls back to a plain
                // text input.
                if (fw.comb && fw.maxLen != null && fw.maxLen > 1) {
                    emitComb(sb, fw, pos, name);
                    break;
                }
                sb.append("<input class=\"fld\" type=\"").append(fw.password ? "password" : "text")
                        .append("\" name=\"").append(name).append("\" value=\"")
                        .append(fw.password ? "" : escAttr(fw.value)).append('"')
                        .append(titleAttr(fw))
                        .append(fw.maxLen != null ? " maxlength=\"" + fw.maxLen + "\"" : "")
                        .append(fw.readOnly ? " readonly" : "")
                        .append(fw.required ? " required" : "")
                        .append(" style=\"").append(pos).append(fieldStyle(fw, true))
                        .append("\">\n");
                break;
            }
            case TEXTAREA: {
                sb.append("<textarea class=\"fld\" name=\"").append(name).append('"')
                        .append(titleAttr(fw))
                        .append(fw.readOnly ? " readonly" : "")
                        .append(" style=\"").append(pos).append(fieldStyle(fw, true))
                        .append("\">").append(esc(fw.value)).append("</textarea>\n");
                break;
            }
            case CHECKBOX: {
                sb.append("<input class=\"fld\" type=\"checkbox\" name=\"").append(name).append('"')
                        .append(titleAttr(fw))
                        .append(hasText(fw.onValue) ? " value=\"" + escAttr(fw.onValue) + "\"" : "")
                        .append(fw.checked ? " checked" : "")
                        .append(fw.readOnly ? " disabled" : "")
                        .append(" style=\"").append(pos).append("\">\n");
                break;
            }
            case RADIO: {
                sb.append("<input class=\"fld\" type=\"radio\" name=\"").append(name).append('"')
                        .append(titleAttr(fw))
                        .append(hasText(fw.onValue) ? " value=\"" + escAttr(fw.onValue) + "\"" : "")
                        .append(fw.checked ? " checked" : "")
                        .append(fw.readOnly ? " disabled" : "")
                        .append(" style=\"").append(pos).append("\">\n");
                break;
            }
            case COMBO: case LIST: {
                emitSelect(sb, fw, pos, name);
                break;
            }
            case PUSHBUTTON: {
                sb.append("<button class=\"fld\" type=\"button\" style=\"").append(pos).append("\">")
                        .append(esc(fw.label == null ? "" : fw.label))
                        .append("</button>\n");
                break;
            }
            default: // any other kind -> inert placeholder box (keeps the look)
                sb.append("<div class=\"fld fldph\" style=\"").append(pos).append("\"></div>\n");
                break;
        }
    }

    /** Emit a combo box ({@code <select>}) or, with {@code multiSelect}, a multi-item list. */
    private static void emitSelect(StringBuilder sb, FormWidget fw, String pos, String name) {
        sb.append("<select class=\"fld\" name=\"").append(name).append('"')
                .append(titleAttr(fw))
                .append(fw.multiSelect ? " multiple" : "")
                .append(fw.readOnly ? " disabled" : "")
                .append(" style=\"").append(pos).append(fieldStyle(fw, true)).append("\">");
        if (fw.options != null) {
            for (int k = 0; k < fw.options.size(); k++) {
                String val = fw.options.get(k);
                // When a label is missing at this index, the option value is shown instead.
                String label = fw.optionLabels != null && k < fw.optionLabels.size()
                        ? fw.optionLabels.get(k) : val;
                // An option counts as selected when its value, not its label, is in the selected
                // list.
                boolean sel = fw.selected != null && fw.selected.contains(val);
                sb.append("<option value=\"").append(escAttr(val)).append('"')
                        .append(sel ? " selected" : "").append('>').append(esc(label))
                        .append("</option>");
            }
        }
        sb.append("</select>\n");
    }

    /**
     * Emit a comb text field: N equal cells (one per character) drawn via a repeating
     * background, with the monospace text laid out one character per cell so it lines up
     * under the dividers, using left padding + letter-spacing.
     */
    private static void emitComb(StringBuilder sb, FormWidget fw, String pos, String name) {
        // Only reached with maxLen > 1. Example: a 100x20 field with maxLen 10 gives cellW 10 and
        // fontPx min(14.4, 9) = 9.
        int cells = fw.maxLen;
        double cellW = fw.rect.w() / cells;
        double fontPx = Math.min(fw.rect.h() * 0.72, cellW * 0.9);
        // The font size is never smaller than 6 px, even in very small cells.
        if (fontPx < 6) {
            fontPx = 6;
        }
        // Monospace glyph advance ≈ 0.6 em; pad to the cell start and add the gap to the
        // next cell so each character advances exactly one cell.
        double charW = fontPx * 0.6;
        // Continuing the example: charW 5.4, letter-spacing 4.6, left padding 2.3. Each character
        // then advances 5.4 + 4.6 = 10 px, exactly one cell.
        double ls = Math.max(0, cellW - charW);
        double padL = Math.max(0, (cellW - charW) / 2);
        // Each cell is transparent up to 0.7 px before its end, then grey; in the example, 0..9.3
        // px is clear and 9.3..10 px is the divider.
        String grad = "repeating-linear-gradient(90deg,transparent 0,transparent "
                + num(cellW - 0.7) + "px,#888 " + num(cellW - 0.7) + "px,#888 " + num(cellW) + "px)";
        sb.append("<input class=\"fld\" type=\"text\" name=\"").append(name).append("\" value=\"")
                .append(escAttr(fw.value)).append("\" maxlength=\"").append(cells).append('"')
                .append(fw.readOnly ? " readonly" : "").append(fw.required ? " required" : "")
                .append(" style=\"").append(pos)
                .append(";font-family:monospace;font-size:").append(num(fontPx)).append("px;letter-spacing:").append(num(ls))
                .append("px;padding:0 0 0 ").append(num(padL)).append("px;background-image:")
                .append(grad).append("\">\n");
    }

    private static boolean hasText(String s) {
        return s != null && !s.isEmpty();
    }

    private static String stylePos(Rect r) {
        return "left:" + num(r.left()) + "px;top:" + num(r.top())
                + "px;width:" + num(r.w()) + "px;height:" + num(r.h()) + "px";
    }

    // ---- assets ----------------------------------------------------------

    /** Asset persistence: inline as {@code data:} URIs, or externalize to files. */
    private static final class Assets {
        /** {@code true} = embed everything as {@code data:} URIs, single self-contained file. */
        private final boolean inline;
        /** The {@code <base>_assets} directory (null when {@link #inline}). */
        private final File dir;
        /** Reference prefix from the HTML file, e.g. {@code "name_assets/"} (null when inline). */
        private final String relBase;
        private int imgCounter = 0;
        /** Existing reference per image source (by CosId when known, else content
         * digest) so an image repeated across pages is written/encoded once. In the
         * external mode the referenced files stay alive for the pages still to come;
         * in the inline mode the references are the strings themselves and must be
         * re-emitted on every use. */
        private final Map<Object, String> imageRefs = new HashMap<>();
        /** Remaining placement counts per source (inline mode only) - a cached
         * reference is dropped once no page needs it anymore, so the map never pins
         * every encoded image of the document for its whole conversion. */
        private Map<Object, int[]> remainingUses;

        Assets(File output, boolean selfContained) {
            this.inline = selfContained;
            if (inline) {
                this.dir = null;
                this.relBase = null;
            } else {
                String base = stripExt(output.getName());
                File parent = output.getAbsoluteFile().getParentFile();
                // All external assets share this directory next to the HTML file, and relBase
                // makes references relative to the HTML file.
                this.dir = new File(parent, base + "_assets");
                this.dir.mkdirs();
                this.relBase = base + "_assets/";
            }
        }

        /** Reference (data URI or relative file path) for a font's face bytes. */
        String font(FontResource fr) throws IOException {
            if (inline) {
                return DataUriHelper.bytesToDataUri(fr.faceData, fr.faceMime);
            }
            // The file extension comes from the MIME type; anything other than WOFF or OTF is
            // written as .ttf.
            String ext = "font/woff".equals(fr.faceMime) ? ".woff"
                    : "font/otf".equals(fr.faceMime) ? ".otf" : ".ttf";
            String name = "f" + fr.id + ext;
            Files.write(new File(dir, name).toPath(), fr.faceData);
            return relBase + name;
        }

        /** Reference for a page's background image (PNG or JPEG). */
        String background(PageModel pm) throws IOException {
            String mime = "png".equals(pm.backgroundExt) ? "image/png" : "image/jpeg";
            if (inline) {
                return DataUriHelper.bytesToDataUri(pm.background, mime);
            }
            String name = "bg" + pm.index + "." + pm.backgroundExt;
            Files.write(new File(dir, name).toPath(), pm.background);
            return relBase + name;
        }

        /** Reference for a page's thumbnail (always a JPEG). */
        String thumbnail(PageModel pm) throws IOException {
            if (inline) {
                return DataUriHelper.bytesToDataUri(pm.thumbnail, "image/jpeg");
            }
            String name = "thumb" + pm.index + ".jpg";
            Files.write(new File(dir, name).toPath(), pm.thumbnail);
            return relBase + name;
        }

        /** Reference for a page's Type3-glyph overlay PNG. */
        String type3Overlay(PageModel pm) throws IOException {
            if (inline) {
                return DataUriHelper.bytesToDataUri(pm.type3Overlay, "image/png");
            }
            String name = "t3_" + pm.index + ".png";
            Files.write(new File(dir, name).toPath(), pm.type3Overlay);
            return relBase + name;
        }

        /**
         * Inline mode only: count how often each distinct image is placed across the
         * whole document, so {@link #image} can drop its cached data URI after the
         * last use. External mode keeps its file references for the whole document.
         */
        void countImageUses(DocumentModel model) {
            if (!inline) {
                return;
            }
            remainingUses = new HashMap<>();
            for (PageModel pm : model.pages) {
                for (ImagePlacement im : pm.images) {
                    // This uses the same visibility test as emitPage, so the counts match the
                    // image() calls that will actually happen. Skipped placements would otherwise
                    // keep their entry cached until the end.
                    if (!isEmitted(im)) {
                        continue; // degenerate placements never reach image()
                    }
                    remainingUses.computeIfAbsent(imageKey(im), k -> new int[1])[0]++;
                }
            }
        }

        private static Object imageKey(ImagePlacement im) {
            // The COS id is preferred when present. Otherwise the SHA-256 of the bytes is used, so
            // identical images without an id still share one reference.
            return im.cosId != null ? im.cosId : digest(im.data);
        }

        /** Reference for an image's encoded bytes. */
        String image(ImagePlacement im) throws IOException {
            Object key = imageKey(im);
            String cached = imageRefs.get(key);
            // A cache hit still counts as a use, so the entry is evicted after its last placement.
            if (cached != null) {
                lastUse(key);
                return cached;
            }
            String mime = "png".equals(im.ext) ? "image/png" : "image/jpeg";
            String ref;
            if (inline) {
                ref = DataUriHelper.bytesToDataUri(im.data, mime);
            } else {
                // The counter only advances on a cache miss, so each distinct source gets exactly
                // one file, e.g. img0.png, img1.jpg.
                String name = "img" + (imgCounter++) + "." + im.ext;
                Files.write(new File(dir, name).toPath(), im.data);
                ref = relBase + name;
            }
            imageRefs.put(key, ref);
            lastUse(key);
            return ref;
        }

        /** Inline mode: count down and evict once no further page places the image. */
        private void lastUse(Object key) {
            if (remainingUses == null) {
                return;
            }
            int[] left = remainingUses.get(key);
            // When the count reaches zero, the cached data URI is dropped. A later placement that
            // was not counted would simply miss the cache and encode the bytes again.
            if (left != null && --left[0] <= 0) {
                remainingUses.remove(key);
                imageRefs.remove(key); // nothing left to dedup against
            }
        }

        /** Emit the page-shared stylesheet into the head <style> (inline) or a
         * linked styles.css (external). */
        void headStyle(StringBuilder sb, String css) throws IOException {
            if (inline) {
                sb.append("<style>\n").append(css).append("</style>\n");
            } else {
                Files.write(new File(dir, "styles.css").toPath(), css.getBytes(StandardCharsets.UTF_8));
                sb.append("<link rel=\"stylesheet\" href=\"").append(relBase).append("styles.css\">\n");
            }
        }

        private static Object digest(byte[] data) {
            if (data == null) {
                // A null byte array maps to one fixed key. Placements without data are excluded
                // before image() is called.
                return "null";
            }
            try {
                byte[] h = MessageDigest.getInstance("SHA-256").digest(data);
                return Base64.getEncoder().encodeToString(h);
            } catch (Exception e) {
                // Fallback key used only if the digest algorithm cannot be obtained.
                return data.length + ":" + Arrays.hashCode(data);
            }
        }
    }

    /**
     * The backend's base stylesheet from the {@code base.css} resource: reset plus
     * element-role rules ({@code .page}, {@code .t}, {@code .im}, {@code .vec},
     * {@code .lnk}, {@code .fld}, {@code .bg}). Page- or document-specific values
     * are emitted elsewhere.
     */
    private static String baseCss() {
        try {
            return org.brarilio.tools.commons.pdf2html.resources.Pdf2HtmlResources.read("base.css", "UTF-8");
        } catch (Exception e) {
            // Logged at FINE only, because the inline fallback still provides all role classes.
            LOG.log(Level.FINE, "base.css not found on classpath; using inline fallback", e);
            // Fallback when the resource cannot be read.
            return "html,body{margin:0}"
                    + ".page{position:relative;margin:8px auto;background:#fff;overflow:hidden}"
                    + ".bg{position:absolute;left:0;top:0;z-index:0;user-select:none;pointer-events:none}"
                    + ".t{position:absolute;left:0;top:0;z-index:1;white-space:pre;line-height:1;"
                    + "transform-origin:0 0;display:inline-block}"
                    + ".im{position:absolute;left:0;top:0;z-index:1;transform-origin:0 0;display:block}"
                    + ".vec{position:absolute;left:0;top:0;z-index:1;overflow:visible;pointer-events:none}"
                    + ".lnk{position:absolute;z-index:2;display:block}"
                    + ".fld{position:absolute;z-index:2;box-sizing:border-box;font-size:12px;margin:0}\n";
        }
    }

    /** Deterministic name for a named {@code @page size} rule of a given page size. */
    private static String pageSizeName(double w, double h) {
        return "pg" + Math.round(w) + "x" + Math.round(h);
    }

    /** File name without its extension (e.g. {@code "invoice.htm"} to {@code "invoice"}). */
    private static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        // The dot must be past the first character, so a name like ".html" keeps its full name and
        // gets the ".html_assets" directory.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    // ---- formatting + escaping ------------------------------------------

    private static String num(double v) {
        return trim(String.format(Locale.ROOT, "%.2f", v));
    }

    private static String m(double v) {
        // Matrix coefficients get five decimals, since small scale or rotation factors such as
        // 0.70711 would lose too much at the two decimals used for pixel values.
        return trim(String.format(Locale.ROOT, "%.5f", v));
    }

    private static String trim(String s) {
        // Trailing zeros are only stripped after a decimal point, so "100" stays "100". Examples:
        // "12.50" becomes "12.5", and "3.00" becomes "3".
        if (s.contains(".")) {
            s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        // A small negative value such as -0.001 formats as "-0.00", which trims to "-0"; it is
        // normalised here to "0".
        return "-0".equals(s) ? "0" : s;
    }

    /** Escape a string for use in an HTML attribute (escapes {@code "} in addition). */
    private static String escAttr(String s) {
        // Quotes are escaped on top of esc, because every attribute here is written in double
        // quotes.
        return esc(s).replace("\"", "&quot;");
    }

    /** Minimal HTML escaping for text content (handles null as empty). */
    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                default: b.append(ch);
            }
        }
        return b.toString();
    }
}
