package org.brarilio.tools.commons.office;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Removes frame properties ({@code w:framePr}) of frames with zero size and offset that are anchored to the
 * text, and of frames whose paragraph holds nothing but page-anchored drawings that float without wrapping.
 * Documents whose styles define frames are left untouched.
 * <p>A processing error propagates: the caller decides how to degrade.</p>
 */
public final class DocxEmptyFrameFix {

    private static final String DOCUMENT = "word/document.xml";

    private static final String STYLES = "word/styles.xml";

    /** Start of a frame properties element. */
    private static final String TAG = "<w:framePr";

    private static final String END_TAG = "</w:framePr>";

    /** Longest frame tag that is read ahead; a longer one aborts processing. */
    private static final int MAX_TAG_CHARS = 4 * 1024;

    /** Longest paragraph read ahead after a frame tag; a longer one is not inspected for pictures. */
    private static final int MAX_PARAGRAPH_CHARS = 1024 * 1024;

    private static final String PARAGRAPH_END = "</w:p>";

    /** Markers of paragraph content other than page-anchored pictures. */
    private static final List<String> NOT_ONLY_PAGE_PICTURES = List.of(
            "<w:t>", "<w:t ", "<w:sym", "<w:fldChar", "<w:instrText", "<w:fldSimple",
            "<w:tab/>", "<w:br", "<w:cr/>", "<wp:inline", "<w:pict", "<w:object", "<mc:AlternateContent",
            "<w:txbxContent", "<w:pPrChange", "<w:p>", "<w:p ");

    /** Anchored drawings: inline ones ({@code wp:inline}) are ruled out separately. */
    private static final Pattern ANCHOR = Pattern.compile("<wp:anchor\\b.*?</wp:anchor>", Pattern.DOTALL);

    private static final Pattern ATTR = Pattern.compile("([\\w.-]+:[\\w.-]+|[\\w.-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*')");

    /** Accepted {@code w:wrap} values of an empty frame. */
    private static final Set<String> NO_WRAP_AROUND = Set.of("auto", "notBeside", "none");

    /** Accepted {@code w:vAnchor} values of an empty frame. */
    private static final Set<String> V_ANCHORS = Set.of("margin", "text");

    private DocxEmptyFrameFix() {
    }

    /**
     * Writes a repaired copy into {@code tempDir}. Returns {@code null} - without creating a copy - if
     * there is nothing to do: no document, frames in the styles, no such frames.
     */
    public static File fix(File docx, File tempDir) throws IOException {
        try (ZipFile zf = new ZipFile(docx)) {
            ZipEntry document = zf.getEntry(DOCUMENT);
            // A frame in the styles can be inherited by paragraphs without their own framePr, so
            // removing tags in the document would not be enough.
            if (document == null || contains(zf, zf.getEntry(STYLES), TAG)) {
                return null;
            }
            // First pass: count removable frames without writing anything.
            int[] found = new int[1];
            try (Reader in = reader(zf, document)) {
                // With a null writer the handler's return value is unused; only the count matters,
                // and nothing is written before it is known a copy is needed.
                if (!frames(in, null, (tag, rest) -> {
                    if (isEmptyFrame(tag) || holdsOnlyPagePictures(rest)) {
                        found[0]++;
                    }
                    return tag;
                })) {
                    return null;
                }
                // No copy is created when no frame qualifies, so callers can tell "nothing
                // changed" from a rewritten file.
                if (found[0] == 0) {
                    return null;
                }
            }
        }
        File out = new File(tempDir, docx.getName());
        int[] changed = new int[1];
        try (ZipFile zf = new ZipFile(docx); ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(out.toPath()))) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                zos.putNextEntry(new ZipEntry(entry.getName()));
                if (entry.getName().equals(DOCUMENT)) {
                    // The writer is flushed but not closed: closing it would close the zip stream
                    // shared by the following entries.
                    Writer w = new OutputStreamWriter(zos, StandardCharsets.UTF_8);
                    try (Reader in = reader(zf, entry)) {
                        // The first pass succeeded on the same entry, so a failure here means its content differs.
                        if (!frames(in, w, (tag, rest) -> {
                            if (isEmptyFrame(tag) || holdsOnlyPagePictures(rest)) {
                                changed[0]++;
                                return "";
                            }
                            return tag;
                        })) {
                            throw new IOException("document.xml changed between the two passes");
                        }
                    }
                    w.flush();
                } else {
                    try (InputStream in = zf.getInputStream(entry)) {
                        in.transferTo(zos);
                    }
                }
                zos.closeEntry();
            }
        }
        // Left as a guard: if the second pass matched nothing, the written copy is deleted and the
        // result equals "nothing to do".
        if (changed[0] == 0) {
            Files.deleteIfExists(out.toPath());
            return null;
        }
        return out;
    }

    /** No size, no offset, anchored to the text, and no attributes beyond the known ones. */
    static boolean isEmptyFrame(String tag) {
        Map<String, String> a = attrs(tag);
        if (a == null) {
            return false;
        }
        // Any unknown attribute, such as a namespaced extension, keeps the frame, because its
        // effect is not judged here.
        for (String name : a.keySet()) {
            switch (name) {
                case "w:w", "w:h", "w:x", "w:y", "w:hAnchor", "w:vAnchor", "w:wrap", "w:hRule",
                     "w:hSpace", "w:vSpace", "w:anchorLock", "w:dropCap" -> { }
                default -> {
                    return false;
                }
            }
        }
        // Absent size and offset count as zero; a value like "0.0" also passes through
        // parseDouble.
        return zero(a.get("w:w")) && zero(a.get("w:h")) && zero(a.get("w:x")) && zero(a.get("w:y"))
                && "text".equals(a.get("w:hAnchor"))
                && a.get("w:vAnchor") != null && V_ANCHORS.contains(a.get("w:vAnchor"))
                && (a.get("w:wrap") == null || NO_WRAP_AROUND.contains(a.get("w:wrap")))
                && (a.get("w:dropCap") == null || "none".equals(a.get("w:dropCap")));
    }

    /**
     * Whether the paragraph after a frame tag holds nothing but drawings anchored to the page that float
     * without wrapping: text, inline pictures and other objects count as content.
     */
    static boolean holdsOnlyPagePictures(String paragraphRest) {
        if (paragraphRest == null) {
            return false; // unterminated or too long paragraph: keep
        }
        int pPrEnd = paragraphRest.indexOf("</w:pPr>");
        if (pPrEnd < 0) {
            return false;
        }
        // body starts at "</w:pPr>", so anchors and drawings inside the paragraph properties are
        // not counted.
        String body = paragraphRest.substring(pPrEnd);
        for (String marker : NOT_ONLY_PAGE_PICTURES) {
            // The markers are searched in the whole rest, properties included, so a tracked
            // property change keeps the frame.
            if (paragraphRest.contains(marker)) {
                return false;
            }
        }
        Matcher m = ANCHOR.matcher(body);
        int anchors = 0;
        while (m.find()) {
            String a = m.group();
            // Only anchors positioned relative to the page without wrapping qualify.
            if (!a.contains("<wp:positionH relativeFrom=\"page\"")
                    || !a.contains("<wp:positionV relativeFrom=\"page\"")
                    || !a.contains("<wp:wrapNone/>")) {
                return false;
            }
            anchors++;
        }
        // Every w:drawing must be one of the qualifying anchors; a drawing of another form makes
        // the counts differ.
        return anchors > 0 && anchors == count(body, "<w:drawing>");
    }

    private static int count(String text, String what) {
        int n = 0;
        for (int i = text.indexOf(what); i >= 0; i = text.indexOf(what, i + what.length())) {
            n++;
        }
        return n;
    }

    /** Absent, or a number equal to zero. */
    private static boolean zero(String v) {
        if (v == null) {
            return true;
        }
        try {
            return Double.parseDouble(v.trim()) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Attributes of the tag by name; {@code null} if the tag holds anything besides attributes. */
    private static Map<String, String> attrs(String tag) {
        int end = tag.endsWith("/>") ? tag.length() - 2 : tag.indexOf('>');
        // A tag shorter than "<w:framePr" plus its end yields no attribute body and is rejected.
        if (end < TAG.length()) {
            return null;
        }
        String body = tag.substring(TAG.length(), end);
        Map<String, String> a = new HashMap<>();
        Matcher m = ATTR.matcher(body);
        int pos = 0;
        while (m.find()) {
            // Text between attributes that is not whitespace, such as a stray token, rejects the
            // whole tag.
            if (!body.substring(pos, m.start()).isBlank()) {
                return null;
            }
            String v = m.group(2);
            a.put(m.group(1), v.substring(1, v.length() - 1));
            pos = m.end();
        }
        return body.substring(pos).isBlank() ? a : null;
    }

    /**
     * Streams through the document and passes every frame tag, together with the rest of its paragraph,
     * to the handler; with a writer, the handler's result replaces the tag in the output. Returns
     * {@code false} if a frame tag is unterminated or too long.
     */
    private static boolean frames(Reader in, Writer out, TagHandler handler) throws IOException {
        StringBuilder buf = new StringBuilder(128 * 1024);
        char[] chunk = new char[64 * 1024];
        boolean eof = false;
        while (true) {
            int start = startTag(buf);
            if (start < 0) {
                // A piece shy of the needle length can still complete it with the next read.
                int keep = Math.max(0, buf.length() - TAG.length());
                if (out != null) {
                    out.append(buf, 0, keep);
                }
                buf.delete(0, keep);
                if (eof) {
                    if (out != null) {
                        out.append(buf);
                    }
                    return true;
                }
                eof = !fill(in, buf, chunk);
                continue;
            }
            int end;
            while ((end = tagEnd(buf, start)) < 0) {
                // The limit is measured from the tag start, so a tag without a close within 4096
                // characters aborts the whole pass.
                if (eof || buf.length() - start > MAX_TAG_CHARS) {
                    return false;
                }
                eof = !fill(in, buf, chunk);
            }
            // Read ahead until the paragraph ends or the limit is reached.
            int pEnd;
            while ((pEnd = paragraphEnd(buf, end)) < 0) {
                // A too long or unterminated paragraph does not abort: the tag is still passed on,
                // with a null rest.
                if (eof || buf.length() - start > MAX_PARAGRAPH_CHARS) {
                    break;
                }
                eof = !fill(in, buf, chunk);
            }
            // The rest is only a lookahead; it stays in the buffer and is scanned for further
            // frame tags after the tag is cut off.
            String rest = pEnd >= 0 && pEnd - start <= MAX_PARAGRAPH_CHARS ? buf.substring(end, pEnd) : null;
            if (out != null) {
                out.append(buf, 0, start);
                out.append(handler.tag(buf.substring(start, end), rest));
            } else {
                handler.tag(buf.substring(start, end), rest);
            }
            // Everything up to the tag end has been written or handled; the remaining buffer still
            // holds the rest of the paragraph.
            buf.delete(0, end);
        }
    }

    /** A prefix that looks like the local name is not the needle: only a delimiter behind the tag counts. */
    private static int startTag(StringBuilder buf) {
        int i = buf.indexOf(TAG);
        while (i >= 0) {
            int next = i + TAG.length();
            if (next >= buf.length()) {
                return -1; // the delimiter still comes
            }
            char c = buf.charAt(next);
            if (c == '/' || c == '>' || Character.isWhitespace(c)) {
                return i;
            }
            i = buf.indexOf(TAG, next);
        }
        return -1;
    }

    /**
     * Index just past the {@code </w:p>} that closes the paragraph containing {@code from}, counting nested
     * paragraphs; {@code -1} if it is not in the buffer yet.
     */
    private static int paragraphEnd(StringBuilder buf, int from) {
        int depth = 1;
        int i = from;
        while (true) {
            int close = buf.indexOf(PARAGRAPH_END, i);
            if (close < 0) {
                return -1; // the end still comes
            }
            int open = buf.indexOf("<w:p", i);
            while (open >= 0 && open < close) {
                // Index open + 4 is the character after "<w:p"; a tag like <w:pPr> or <w:proofErr>
                // is skipped, not counted as nesting.
                char c = open + 4 < buf.length() ? buf.charAt(open + 4) : 0;
                if (c == '>' || c == '/' || Character.isWhitespace(c)) {
                    break; // a real paragraph tag, not one like <w:pPr>
                }
                open = buf.indexOf("<w:p", open + 4);
            }
            if (open >= 0 && open < close) {
                // A self-closing paragraph adds no depth.
                int gt = buf.indexOf(">", open);
                if (gt < 0) {
                    return -1; // the ">" still comes
                }
                // gt is past open, so gt - 1 is within the buffer; "<w:p/>" closes itself and
                // leaves the depth unchanged.
                if (buf.charAt(gt - 1) != '/') {
                    depth++;
                }
                i = gt + 1;
            } else {
                i = close + PARAGRAPH_END.length();
                if (--depth == 0) {
                    return i;
                }
            }
        }
    }

    /** Self-closing, or with blank content up to the next {@code </w:framePr>}; {@code -1} otherwise. */
    private static int tagEnd(StringBuilder buf, int start) {
        int gt = buf.indexOf(">", start);
        if (gt < 0) {
            return -1; // the ">" still comes
        }
        // gt is past start, so gt - 1 is never before the buffer; "<w:framePr/>" ends right after
        // ">".
        if (buf.charAt(gt - 1) == '/') {
            return gt + 1;
        }
        int close = buf.indexOf(END_TAG, gt);
        if (close < 0) {
            return -1; // the close still comes
        }
        // Content the schema forbids means the tag is not taken as a frame tag.
        return buf.substring(gt + 1, close).isBlank() ? close + END_TAG.length() : -1;
    }

    private interface TagHandler {
        /**
         * @param tag the frame tag; writing handlers return the markup to replace it with
         * @param paragraphRest the paragraph content after the tag, close included,
         *        {@code null} for an unterminated or too long one
         */
        String tag(String tag, String paragraphRest);
    }

    private static boolean fill(Reader in, StringBuilder buf, char[] chunk) throws IOException {
        int n = in.read(chunk);
        if (n < 0) {
            return false;
        }
        buf.append(chunk, 0, n);
        return true;
    }

    private static Reader reader(ZipFile zf, ZipEntry e) throws IOException {
        return new BufferedReader(new InputStreamReader(zf.getInputStream(e), StandardCharsets.UTF_8), 64 * 1024);
    }

    /** Streams the entry, keeping the last {@code s.length()} characters between reads so a match split across reads is found. */
    private static boolean contains(ZipFile zf, ZipEntry e, String s) throws IOException {
        if (e == null) {
            return false;
        }
        try (Reader in = reader(zf, e)) {
            StringBuilder buf = new StringBuilder(128 * 1024);
            char[] chunk = new char[64 * 1024];
            while (fill(in, buf, chunk)) {
                if (buf.indexOf(s) >= 0) {
                    return true;
                }
                // Keeping s.length() characters rather than one fewer is harmless: a match already
                // checked is never left fully inside the kept tail.
                buf.delete(0, Math.max(0, buf.length() - s.length()));
            }
            return false;
        }
    }

}
