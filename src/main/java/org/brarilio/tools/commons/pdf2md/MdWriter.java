package org.brarilio.tools.commons.pdf2md;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Renders a {@link DocModel} as GitHub-Flavored Markdown.
 *
 * <p>Pages are flattened into one stream of blocks. Inline emphasis is
 * wrapped around content while keeping the surrounding spaces outside the
 * delimiters, so {@code ** word**} is never produced.
 *
 * <p>Images used more than once are moved from the body into reference
 * definitions at the end of the document; images used once stay inline as
 * data URIs.
 */
final class MdWriter {
    private MdWriter() {}

    static void write(DocModel model, File output, Pdf2MdOptions opts) throws IOException {
        try (Writer out = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(output), StandardCharsets.UTF_8))) {
            write(model, out, opts);
        }
    }

    /** Collects and counts all referenced images before we write the content. */
    private static void write(DocModel model, Writer out, Pdf2MdOptions opts) throws IOException {
        // Counting every image use up front lets the writer know, when it meets an image's first
        // use, whether to inline it or emit a reference label.
        ImageRefs refs = ImageRefs.of(model);

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        Para prev = null;
        int levelBase = 0; // baseline of the current top level list
        for (Page page : model.pages) {
            for (Object block : page.flowContent) {
                if (block instanceof Para para && isEffectivelyEmpty(para)) {
                    continue; // invisible paragraphs do not affect the layout
                }
                // A list only continues when the previous written block was a list item; a table
                // or non-list paragraph in between resets prev to null or a non-item.
                boolean newList = (prev == null) || !prev.isListItem;
                // Blank line between blocks, but none between two
                // consecutive items of the same list.
                if (!first) {
                    boolean tight = false;
                    boolean orderedRestart = false;
                    if (prev != null && prev.isListItem && block instanceof Para next && next.isListItem) {
                        if (prev.listOrdered == next.listOrdered && prev.listLevel == next.listLevel) {
                            // Ordered items are tight only if the numbers continue;
                            // otherwise the list is restarted.
                            tight = !prev.listOrdered || (next.listStartAt == prev.listStartAt + 1);
                            orderedRestart = !tight && prev.listOrdered;
                        }
                    }
                    // A new side column or another source page starts a new
                    // list: force a loose break and a list restart
                    boolean sideColumnBreak = prev != null && prev.isListItem && block instanceof Para b && b.isListItem
                            && (b.startsSideColumn || (b.sourcePageIndex >= 0 && prev.sourcePageIndex >= 0
                            && b.sourcePageIndex != prev.sourcePageIndex));
                    if (sideColumnBreak) {
                        tight = false;
                        orderedRestart = true;
                    }
                    // A restart forces a new indentation baseline so the first item of the new
                    // list is not indented relative to the old one.
                    newList |= orderedRestart;
                    if (orderedRestart) {
                        // A bare empty div (HTML block) keeps renderers
                        // from continuing the previous list
                        sb.append("\n\n<div></div>");
                    }
                    // A single newline keeps items of the same list together; a blank line ends a
                    // paragraph or loosens the list.
                    sb.append(tight ? "\n" : "\n\n");
                }
                first = false;
                prev = (block instanceof Para p) ? p : null;
                // List items are indented relative to the lowest level seen
                // since the list began.
                if (block instanceof Para lp && lp.isListItem) {
                    // If an item sits shallower than the current baseline, the baseline drops to
                    // it so indentation never goes negative.
                    if (newList || lp.listLevel < levelBase) {
                        levelBase = Math.max(0, lp.listLevel);
                    }
                } else {
                    levelBase = 0;
                }
                if (block instanceof Para para) {
                    writePara(sb, para, opts, levelBase, refs);
                } else if (block instanceof Table t) {
                    writeTable(sb, t, opts, out, refs);
                }
                // Flushing after each block keeps the buffer small for large documents.
                flush(sb, out);
            }
        }

        if (!model.footnotes.isEmpty()) {
            // Separate the footnote definitions from the body with a rule.
            sb.append(first ? "" : "\n\n").append("---");
            first = false;
            for (Footnote fn : model.footnotes) {
                sb.append("\n\n[^").append(fn.id).append("]: ")
                        .append(runsToMarkdown(fn.content, opts, false, refs));
                flush(sb, out);
            }
        }
        // defined only holds images that labelOf registered while writing the body and footnotes,
        // so these definitions must be written after both.
        for (int i = 0; i < refs.defined.size(); i++) {
            sb.append(first ? "" : "\n\n").append('[').append(ImageRefs.label(i)).append("]: ")
                    .append(ImageEncoder.toDataUri(refs.defined.get(i), opts));
            first = false;
            flush(sb, out);
        }
        sb.append('\n');
        flush(sb, out);
    }

    private static void flush(StringBuilder sb, Writer out) throws IOException {
        out.append(sb);
        sb.setLength(0);
    }

    /**
     * Reports whether a paragraph renders to nothing at all: no text, no
     * image, no footnote reference. Code blocks are never regarded as empty.
     */
    static boolean isEffectivelyEmpty(Para p) {
        // Whitespace-only text still counts as empty unless an image or footnote reference gives
        // the paragraph visible content.
        if (p.style == Para.Style.CODE_BLOCK || !p.text().isBlank()) {
            return false;
        }
        for (Run r : p.runs) {
            if (r.isImage() || r.footnoteId >= 0) {
                return false;
            }
        }
        return true;
    }

    private static void writePara(StringBuilder sb, Para p, Pdf2MdOptions opts,
                                  int levelBase, ImageRefs refs) {
        if (p.style == Para.Style.CODE_BLOCK) {
            // Verbatim text in a fenced block, without escaping
            sb.append("```\n").append(p.text()).append("\n```");
            return;
        }
        // Headings and list items are neither NORMAL nor BLOCKQUOTE, so only headings suppress
        // bold here; headings are already rendered bold.
        boolean heading = p.style != Para.Style.NORMAL && p.style != Para.Style.BLOCKQUOTE;
        String body = runsToMarkdown(p.runs, opts, heading, refs);
        switch (p.style) {
            case HEADING1, HEADING2, HEADING3, HEADING4, HEADING5, HEADING6 -> {
                // This relies on the enum order in Para.Style: inserting a constant before
                // HEADING6 changes the number of hashes.
                int level = p.style.ordinal(); // HEADING1.ordinal() == 1 ...
                sb.append("#".repeat(level)).append(' ').append(body);
            }
            // Every line of a multi-line quote needs its own marker to stay inside the quote.
            case BLOCKQUOTE -> sb.append("> ").append(body.replace("\n", "\n> "));
            case CODE_BLOCK -> throw new AssertionError("handled above");
            default -> {
                if (p.isListItem) {
                    // Indent continuation levels relative to the baseline
                    sb.append("    ".repeat(Math.max(0, p.listLevel - levelBase)));
                    if (p.listOrdered) {
                        sb.append(p.listStartAt).append(". ");
                    } else {
                        sb.append("- ");
                    }
                }
                // Only plain paragraphs and list items are checked, since their text could be read
                // as a block marker.
                sb.append(escapeLeadingMarker(body));
            }
        }
    }

    private static void writeTable(StringBuilder sb, Table t, Pdf2MdOptions opts,
                                   Writer out, ImageRefs refs) throws IOException {
        int cols = t.cols();
        // A table with no columns or no rows produces no output; the caller still appends the
        // separating newlines.
        if (cols == 0 || t.rows.isEmpty()) {
            return;
        }
        // GFM requires a header row; the first row serves as it.
        appendTableRow(sb, t.rows.get(0), opts, refs);
        sb.append('\n');
        appendSeparatorRow(sb, cols, t.colAlign);
        for (int r = 1; r < t.rows.size(); r++) {
            // Each body row is flushed before the next is started, so only one row is buffered at
            // a time.
            flush(sb, out);
            sb.append('\n');
            appendTableRow(sb, t.rows.get(r), opts, refs);
        }
    }

    private static void appendTableRow(StringBuilder sb, List<Table.Cell> row, Pdf2MdOptions opts,
                                       ImageRefs refs) {
        sb.append('|');
        for (Table.Cell c : row) {
            sb.append(' ').append(cellToMarkdown(c, opts, refs)).append(" |");
        }
    }

    private static void appendSeparatorRow(StringBuilder sb, int cols, List<Table.Align> colAlign) {
        sb.append('|');
        for (int c = 0; c < cols; c++) {
            // Columns without an alignment entry, or with a null one, default to left.
            Table.Align a = (colAlign != null && c < colAlign.size()) ? colAlign.get(c) : null;
            String cell = switch (a == null ? Table.Align.LEFT : a) {
                case LEFT -> "---";
                case CENTER -> ":---:";
                case RIGHT -> "---:";
            };
            sb.append(' ').append(cell).append(" |");
        }
    }

    private static String cellToMarkdown(Table.Cell c, Pdf2MdOptions opts, ImageRefs refs) {
        // A pipe table cell cannot contain newlines, so line breaks become <br>
        StringBuilder sb = new StringBuilder();
        for (Run r : c.runs) {
            String md = runToMarkdown(r, opts, false, refs);
            // A pipe ends the cell even inside a code span, so it is escaped there too
            sb.append(r.code && !r.isImage() && r.footnoteId < 0 ? md.replace("|", "\\|") : md);
        }
        return sb.toString().replace("\n", "<br>");
    }

    private static String runsToMarkdown(List<Run> runs, Pdf2MdOptions opts,
                                         boolean suppressBold, ImageRefs refs) {
        StringBuilder sb = new StringBuilder();
        for (Run r : runs) {
            sb.append(runToMarkdown(r, opts, suppressBold, refs));
        }
        return sb.toString();
    }

    private static String runToMarkdown(Run r, Pdf2MdOptions opts, boolean suppressBold,
                                        ImageRefs refs) {
        if (r.isImage()) {
            String alt = escapeInline(r.imageAlt == null ? "" : r.imageAlt);
            String label = refs.labelOf(r.image);
            if (label != null) {
                return "![" + alt + "][" + label + "]";
            }
            return "![" + alt + "](" + ImageEncoder.toDataUri(r.image, opts) + ")";
        }
        if (r.footnoteId >= 0) {
            return "[^" + r.footnoteId + "]";
        }
        String text = r.text == null ? "" : r.text;
        if (text.isEmpty()) {
            return "";
        }
        if (r.code) {
            // Emphasis markers are literal inside code spans
            return codeSpan(text);
        }
        // Bold is dropped where suppressBold is set, while italic and strike are kept.
        boolean bold = r.bold && !suppressBold;
        String out = escapeInline(text);
        if (r.strike) {
            // Strikethrough is the innermost wrapper
            out = wrapEmphasis(out, "~~");
        }
        // Bold and italic together use a single triple delimiter instead of nesting two.
        if (bold && r.italic) {
            out = wrapEmphasis(out, "***");
        } else if (bold) {
            out = wrapEmphasis(out, "**");
        } else if (r.italic) {
            out = wrapEmphasis(out, "_");
        }
        // Links wrap the emphasized text, so emphasis stays inside the link label.
        if (r.linkUri != null && !r.linkUri.isBlank()) {
            out = "[" + out + "](" + escapeLinkUri(r.linkUri) + ")";
        }
        // Inline HTML tags mark superscript/subscript in GitHub-Flavored Markdown
        if ("superscript".equals(r.vertAlign)) {
            out = "<sup>" + out + "</sup>";
        } else if ("subscript".equals(r.vertAlign)) {
            out = "<sub>" + out + "</sub>";
        }
        return out;
    }

    /** Wraps text in a code span that is safe against embedded backticks. */
    private static String codeSpan(String text) {
        int longestRun = 0;
        // cur counts the current run of consecutive backticks; the fence must be one longer than
        // the longest run, e.g. text with "``" gets a "```" fence.
        for (int i = 0, cur = 0; i < text.length(); i++) {
            if (text.charAt(i) == '`') {
                longestRun = Math.max(longestRun, ++cur);
            } else {
                cur = 0;
            }
        }
        String delim = "`".repeat(longestRun + 1);
        // Pad with a space when the text contains backticks or starts or
        // ends with a backtick or space
        boolean pad = longestRun > 0 || text.startsWith("`") || text.endsWith("`")
                || text.startsWith(" ") || text.endsWith(" ");
        // The single space on each side is stripped by Markdown renderers, so it does not change
        // the displayed code.
        return pad ? delim + " " + text + " " + delim : delim + text + delim;
    }

    /** Wraps content in emphasis delimiters without including surrounding whitespace. */
    private static String wrapEmphasis(String text, String delim) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        // Emphasis around nothing but whitespace would be left as literal delimiters, so the text
        // is returned unchanged.
        if (start >= end) {
            return text; // whitespace-only, nothing to emphasize
        }
        // Example: " word " with "**" becomes " **word** ".
        return text.substring(0, start) + delim + text.substring(start, end) + delim + text.substring(end);
    }

    /** Escapes punctuation that would alter inline parsing and collapses runs of spaces. */
    private static String escapeInline(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        boolean lastWasSpace = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Tabs become a single space and runs of spaces or tabs collapse to one; newlines pass
            // through unchanged.
            if (c == ' ' || c == '\t') {
                if (!lastWasSpace) {
                    sb.append(' ');
                    lastWasSpace = true;
                }
                continue;
            }
            lastWasSpace = false;
            switch (c) {
                // Backslash is escaped too, so a literal backslash cannot escape the following
                // character.
                case '\\', '`', '*', '_', '[', ']', '|', '<', '>' -> sb.append('\\').append(c);
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Escapes a paragraph opening with a Markdown block marker, so text stays text. */
    private static String escapeLeadingMarker(String body) {
        if (body.isEmpty()) {
            return body;
        }
        char firstChar = body.charAt(0);
        if (firstChar == '>') {
            // always a blockquote marker
            return "\\" + body;
        }
        if (firstChar == '-' || firstChar == '+') {
            // lone dash/plus or a dash followed by space is a list marker.
            // Otherwise it is just text like "-5%"
            if (body.length() == 1 || Character.isWhitespace(body.charAt(1))) {
                return "\\" + body;
            }
            return body;
        }
        if (firstChar == '#') {
            // A heading marker ends the text or is followed by whitespace ("#foo" is not a heading)
            int h = 0;
            while (h < body.length() && h < 6 && body.charAt(h) == '#') h++;
            if (h != body.length() && !Character.isWhitespace(body.charAt(h))) {
                return body;
            }
            return "\\" + body;
        }
        // Ordered list marker "12." / "12)" followed by space or alone
        int i = 0;
        while (i < body.length() && Character.isDigit(body.charAt(i))) i++;
        if (i > 0 && i < body.length() && (body.charAt(i) == '.' || body.charAt(i) == ')')
                && (i + 1 == body.length() || Character.isWhitespace(body.charAt(i + 1)))) {
            // The backslash goes before the dot or parenthesis, e.g. "12. x" becomes "12\. x".
            return body.substring(0, i) + "\\" + body.substring(i);
        }
        return body;
    }

    private static String escapeLinkUri(String uri) {
        // Escape parens and encode spaces that would otherwise end the destination
        return uri.replace("(", "\\(").replace(")", "\\)").replace(" ", "%20");
    }

    /**
     * Per-document image registry: assigns stable reference labels to
     * multiply used images, based on a precounting phase.
     */
    private static final class ImageRefs {
        /** Reference definitions will be emitted in this order. */
        final List<PosImage> defined = new ArrayList<>();
        /**
         * Use counts per image identity, filled by counting before any output is written.
         */
        private final Map<ImageKey, Integer> uses = new HashMap<>();
        /**
         * Definition index per image, assigned in the order of first use during writing.
         */
        private final Map<ImageKey, Integer> numbers = new HashMap<>();
        /** Cached content hashes, identity-keyed by the image data arrays. */
        private final Map<byte[], Integer> hashes = new IdentityHashMap<>();

        static ImageRefs of(DocModel model) {
            ImageRefs refs = new ImageRefs();
            for (Page page : model.pages) {
                for (Object block : page.flowContent) {
                    if (block instanceof Para p) {
                        refs.count(p.runs);
                    } else if (block instanceof Table t) {
                        for (List<Table.Cell> row : t.rows) {
                            for (Table.Cell c : row) {
                                refs.count(c.runs);
                            }
                        }
                    }
                }
            }
            for (Footnote fn : model.footnotes) {
                refs.count(fn.content);
            }
            return refs;
        }

        /** Reference label for the definition at the given index. */
        static String label(int index) {
            return "img" + (index + 1);
        }

        /**
         * Images without data are not counted, so labelOf never gives them a label.
         */
        private void count(List<Run> runs) {
            for (Run r : runs) {
                if (r.isImage() && r.image.data != null) {
                    uses.merge(key(r.image), 1, Integer::sum);
                }
            }
        }

        /** Returns the label for an image needing a reference definition, or null. */
        String labelOf(PosImage img) {
            if (img.data == null) {
                return null;
            }
            ImageKey k = key(img);
            // Images seen fewer than two times stay inline.
            if (uses.getOrDefault(k, 0) < 2) {
                return null; // Used only once; the inline data URI is fine.
            }
            Integer n = numbers.get(k);
            if (n == null) {
                // The next index equals the current list size, so labels stay dense: img1, img2,
                // and so on.
                n = defined.size();
                numbers.put(k, n);
                defined.add(img);
            }
            return label(n);
        }

        private ImageKey key(PosImage img) {
            // Hashes are cached per array instance, so the same array is hashed once however many
            // times it is used.
            int hash = hashes.computeIfAbsent(img.data, Arrays::hashCode);
            return new ImageKey(img.data, hash, img.ext, img.widthPt, img.heightPt,
                    img.pixelWidth, img.pixelHeight);
        }
    }

    /**
     * Identity of an image for reference purposes. Carries the pre-computed
     * content hash so the bytes are not rehashed on every lookup, and falls
     * back to {@link Arrays#equals(byte[], byte[])} for the byte comparison.
     */
    private record ImageKey(byte[] data, int hash, String ext,
                            double widthPt, double heightPt,
                            int pixelWidth, int pixelHeight) {
        @Override
        public boolean equals(Object o) {
            // Equal byte content with different dimensions or extension counts as a different
            // image.
            return o instanceof ImageKey k && hash == k.hash
                    && Objects.equals(ext, k.ext)
                    && Double.compare(widthPt, k.widthPt) == 0
                    && Double.compare(heightPt, k.heightPt) == 0
                    && pixelWidth == k.pixelWidth && pixelHeight == k.pixelHeight
                    && (data == k.data || Arrays.equals(data, k.data));
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
