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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Repairs a DOCX layout defect: a floating image whose extent is at least the page text
 * area but whose anchor still wraps the text around it ({@code wrapTight}/{@code
 * wrapThrough}/{@code wrapSquare}).
 * <p>
 * The repair replaces only the wrap element with {@code <wp:wrapTopAndBottom/>}; the rest
 * of the anchor is copied verbatim. document.xml is scanned as a character stream and only
 * single blocks (anchor, section properties) are ever materialized.
 * <p>
 * An anchor block is changed when:
 * <ol>
 *   <li>its {@code <wp:extent>} is at least as large as the page's text area;</li>
 *   <li>the anchor declares one of the above text wraps.</li>
 * </ol>
 */
public final class DocxFullPageAnchorFix {

    private static final String DOCUMENT = "word/document.xml";

    private static final Pattern SECT_PR = Pattern.compile("<w:sectPr\\b.*?</w:sectPr>", Pattern.DOTALL);
    private static final Pattern PG_SZ = Pattern.compile("<w:pgSz\\b[^>]*>");
    private static final Pattern PG_MAR = Pattern.compile("<w:pgMar\\b[^>]*>");
    private static final Pattern ANCHOR = Pattern.compile("<wp:anchor\\b.*?</wp:anchor>", Pattern.DOTALL);
    /**
     * This expects cx before cy, as plain digits. Any other form counts as no extent, and the
     * anchor is then left unchanged.
     */
    private static final Pattern EXTENT = Pattern.compile("<wp:extent\\s+cx=\"(\\d+)\"\\s+cy=\"(\\d+)\"");
    /**
     * This matches either a self-closing wrap element or an open/close pair whose closing name
     * must equal the opening one, using the backreference \1, so the polygon children of
     * wrapTight/wrapThrough are removed too.
     */
    private static final Pattern WRAP = Pattern.compile("<wp:(wrapTight|wrapThrough|wrapSquare)\\b(?:[^>]*/>|.*?</wp:\\1>)", Pattern.DOTALL);

    private static final String ANCHOR_START = "<wp:anchor";
    private static final String ANCHOR_END = "</wp:anchor>";
    private static final String SECT_START = "<w:sectPr";
    private static final String SECT_END = "</w:sectPr>";

    /** Safety valve: largest block ever buffered while looking for its end tag. */
    private static final int MAX_BLOCK_CHARS = 32 * 1024 * 1024;

    /**
     * There are 914400 EMU per inch and 1440 twips per inch, so 914400 / 1440 = 635.
     */
    private static final long EMU_PER_TWIP = 635;

    private DocxFullPageAnchorFix() {
    }

    /**
     * Fixes the docx if the defect is present and certainly identifiable.
     *
     * @param docx    the source document
     * @param tempDir directory for the repaired copy
     * @return the repaired copy, or null if no change is warranted
     */
    public static File fix(final File docx, final File tempDir) throws IOException {
        long textW;
        long textH;
        boolean hit;
        try (ZipFile zf = new ZipFile(docx)) {
            ZipEntry doc = zf.getEntry(DOCUMENT);
            if (doc == null) {
                return null;
            }
            // pass 1: page text area and all float extents
            Scan scan = new Scan();
            try (Reader in = reader(zf, doc)) {
                // A block without its end tag, an oversized block or no usable section properties
                // means the defect is not certainly identifiable, so the document is left alone.
                if (!blocks(in, null, scan) || scan.textW <= 0 || scan.textH <= 0) {
                    return null;
                }
            }
            textW = scan.textW;
            textH = scan.textH;
            // Both cx and cy must reach the text area. A float that is only as wide as the page is
            // not enough.
            hit = scan.extents.stream().anyMatch(ext -> ext[0] >= textW && ext[1] >= textH);
        }
        if (!hit) {
            return null;
        }
        File out = new File(tempDir, docx.getName());
        int changed;
        try (ZipFile zf = new ZipFile(docx); ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(out.toPath()))) {
            // pass 2: rewrite, changing only the wrap elements of the offending anchors
            Rewrite rewrite = new Rewrite(textW, textH);
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                // Only the name is carried over into the new entry. document.xml changes length,
                // so the original size and CRC fields cannot be reused.
                zos.putNextEntry(new ZipEntry(e.getName()));
                if (e.getName().equals(DOCUMENT)) {
                    // OutputStreamWriter buffers; flushed before closeEntry
                    Writer w = new OutputStreamWriter(zos, StandardCharsets.UTF_8);
                    try (Reader in = reader(zf, e)) {
                        if (!blocks(in, w, rewrite)) {
                            // Pass 1 already read this same entry to the end, so a failure here
                            // means the input is not what was scanned.
                            throw new IOException("document.xml changed between the two passes");
                        }
                    }
                    // The writer is not closed, because closing it would close zos. Flushing
                    // pushes its buffered chars out before closeEntry.
                    w.flush();
                } else if (!e.isDirectory()) {
                    try (InputStream in = zf.getInputStream(e)) {
                        in.transferTo(zos);
                    }
                }
                zos.closeEntry();
            }
            changed = rewrite.changed;
        }
        if (changed == 0) {
            // A hit in pass 1 does not guarantee a rewrite, because the wrap check there is
            // looser. A copy with nothing changed is discarded rather than returned.
            Files.deleteIfExists(out.toPath());
            return null;
        }
        return out;
    }

    private static Reader reader(final ZipFile zf, final ZipEntry e) throws IOException {
        return new BufferedReader(new InputStreamReader(zf.getInputStream(e), StandardCharsets.UTF_8), 65536);
    }

    private interface BlockHandler {
        String anchor(String block);

        String section(String block);
    }

    private static final class Scan implements BlockHandler {
        long textW;
        long textH;
        final List<long[]> extents = new ArrayList<>();

        @Override
        public String anchor(final String block) {
            // Section properties found inside an anchor block are never seen by the outer scan,
            // because the whole anchor is consumed first.
            Matcher sect = SECT_PR.matcher(block);
            while (sect.find()) {
                // section properties nested inside an anchor block still count for the page size
                section(sect.group());
            }
            Matcher ext = EXTENT.matcher(block);
            // Only anchors that also carry one of the wrap kinds are recorded as extents. Anchors
            // without such a wrap cannot trigger the repair.
            if (ext.find() && WRAP.matcher(block).find()) {
                extents.add(new long[]{Long.parseLong(ext.group(1)), Long.parseLong(ext.group(2))});
            }
            return block;
        }

        @Override
        public String section(final String block) {
            Matcher sz = PG_SZ.matcher(block);
            Matcher mar = PG_MAR.matcher(block);
            if (sz.find() && mar.find()) {
                long w = attr(sz.group(), "w:w") - attr(mar.group(), "w:left") - attr(mar.group(), "w:right");
                // Top and bottom margins may be negative and are taken as magnitudes. Left and
                // right are subtracted as given.
                long h = attr(sz.group(), "w:h") - Math.abs(attr(mar.group(), "w:top")) - Math.abs(attr(mar.group(), "w:bottom"));
                // Across several sections the largest text area wins, so an anchor is only hit if
                // it covers the biggest page. For example, a 12240 x 15840 twip page with 1440
                // margins gives 9360 x 12960 twips, which is 5,943,600 x 8,229,600 EMU.
                textW = Math.max(textW, w * EMU_PER_TWIP);
                textH = Math.max(textH, h * EMU_PER_TWIP);
            }
            return block;
        }
    }

    private static final class Rewrite implements BlockHandler {
        final long textW;
        final long textH;
        int changed;

        Rewrite(final long textW, final long textH) {
            this.textW = textW;
            this.textH = textH;
        }

        @Override
        public String anchor(final String block) {
            String fixed = fixAnchor(block, textW, textH);
            // This is a reference comparison on purpose: fixAnchor returns the same instance when
            // nothing changed, so only real replacements are counted.
            if (fixed != block) {
                changed++;
            }
            return fixed;
        }

        @Override
        public String section(final String block) {
            return block;
        }
    }

    /**
     * Streams the document, yielding every {@code <wp:anchor>} and {@code <w:sectPr>}
     * block; everything else is passed through (when {@code out} is non-null). Only the
     * block currently being examined is buffered, plus a sliding tail window.
     *
     * @return false if a block has no end tag or grows beyond {@link #MAX_BLOCK_CHARS}
     */
    private static boolean blocks(final Reader in, final Writer out, final BlockHandler h) throws IOException {
        StringBuilder buf = new StringBuilder(128 * 1024);
        char[] chunk = new char[65536];
        boolean eof = false;
        int pos = 0;
        for (; ; ) {
            int anchorAt = startTag(buf, ANCHOR_START, pos);
            int sectAt = startTag(buf, SECT_START, pos);
            // Takes whichever block starts first, so blocks are handled in document order. The
            // other start is found again on the next loop turn, after this block has been cut from
            // the buffer.
            int start = anchorAt < 0 ? sectAt : sectAt < 0 ? anchorAt : Math.min(anchorAt, sectAt);
            if (start < 0) {
                // keep a tail window: a tag straddling the read boundary must stay visible
                int keep = Math.max(pos, buf.length() - ANCHOR_START.length() - 1);
                if (out != null) {
                    out.append(buf, pos, keep);
                }
                buf.delete(0, keep);
                pos = 0;
                if (eof) {
                    if (out != null) {
                        out.append(buf);
                    }
                    return true;
                }
                eof = !fill(in, buf, chunk);
                continue;
            }
            boolean anchor = start == anchorAt;
            String endTag = anchor ? ANCHOR_END : SECT_END;
            int end = buf.indexOf(endTag, start);
            while (end < 0) {
                // A block that is still open at end of stream, or that is larger than
                // MAX_BLOCK_CHARS, aborts the scan instead of buffering without bound.
                if (eof || buf.length() - start > MAX_BLOCK_CHARS) {
                    return false;
                }
                eof = !fill(in, buf, chunk);
                end = buf.indexOf(endTag, start);
            }
            end += endTag.length();
            if (out != null) {
                out.append(buf, pos, start);
            }
            String block = buf.substring(start, end);
            String result = anchor ? h.anchor(block) : h.section(block);
            if (out != null) {
                out.append(result);
            }
            // Everything up to the block end has been written or handled, so searching restarts at
            // index 0.
            buf.delete(0, end);
            pos = 0;
        }
    }

    /**
     * @return index of the next tag start that is complete and actually a tag - ie the
     *         following character is not a name character, which filters prefix mismatches
     *         like {@code <w:sectPrChange>}
     */
    private static int startTag(final StringBuilder buf, final String tag, final int from) {
        int i = buf.indexOf(tag, from);
        while (i >= 0) {
            int next = i + tag.length();
            // A match touching the buffer end cannot be judged yet. Returning -1 lets blocks()
            // read more before deciding, and the tail window keeps the candidate in the buffer.
            if (next >= buf.length()) {
                return -1; // incomplete at the current buffer end
            }
            char c = buf.charAt(next);
            // A following letter, digit or underscore means a longer element name, so the search
            // continues past it.
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return i;
            }
            i = buf.indexOf(tag, next);
        }
        return -1;
    }

    /**
     * Reads at least one more chunk into the buffer.
     *
     * @return false at end of stream
     */
    private static boolean fill(final Reader in, final StringBuilder buf, final char[] chunk) throws IOException {
        int n = in.read(chunk);
        if (n < 0) {
            return false;
        }
        buf.append(chunk, 0, n);
        return true;
    }

    /**
     * Applies the conditions to one anchor block, replacing only the offending wrap
     * element.
     *
     * @return the block unchanged (same instance) unless all conditions certainly hold
     */
    private static String fixAnchor(final String block, final long textW, final long textH) {
        Matcher ext = EXTENT.matcher(block);
        // The extent is parsed again from the block here, so the decision does not depend on what
        // Scan recorded.
        if (!ext.find()
                || Long.parseLong(ext.group(1)) < textW
                || Long.parseLong(ext.group(2)) < textH) {
            return block;
        }
        Matcher wrap = WRAP.matcher(block);
        if (!wrap.find()) {
            return block;
        }
        // Only the first wrap element is replaced. The rest of the block stays
        // character-for-character the same.
        return block.substring(0, wrap.start())
                + "<wp:wrapTopAndBottom/>"
                + block.substring(wrap.end());
    }

    // --- string-based variant of the same rules ---

    /**
     * String-based equivalent of {@link #fix(File, File)} operating on the raw XML text;
     * deterministic and side-effect free.
     *
     * @return the repaired XML, or null if no change is warranted
     */
    static String fixDocumentXml(final String xml) {
        // page text area from the section properties (twips, converted to EMU)
        long textW = 0;
        long textH = 0;
        Matcher sect = SECT_PR.matcher(xml);
        while (sect.find()) {
            String sectBlock = sect.group();
            Matcher sz = PG_SZ.matcher(sectBlock);
            Matcher mar = PG_MAR.matcher(sectBlock);
            if (sz.find() && mar.find()) {
                long w = attr(sz.group(), "w:w") - attr(mar.group(), "w:left") - attr(mar.group(), "w:right");
                long h = attr(sz.group(), "w:h") - Math.abs(attr(mar.group(), "w:top")) - Math.abs(attr(mar.group(), "w:bottom"));
                textW = Math.max(textW, w * EMU_PER_TWIP);
                textH = Math.max(textH, h * EMU_PER_TWIP);
            }
        }
        // Without a positive text area no extent can be compared, so the XML is reported as
        // needing no change.
        if (textW <= 0 || textH <= 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder(xml.length());
        Matcher anchor = ANCHOR.matcher(xml);
        int last = 0;
        int changed = 0;
        while (anchor.find()) {
            String anchorBlock = anchor.group();
            String fixed = fixAnchor(anchorBlock, textW, textH);
            // This is a reference comparison, the same as in Rewrite.anchor.
            if (fixed != anchorBlock) {
                changed++;
            }
            sb.append(xml, last, anchor.start()).append(fixed);
            last = anchor.end();
        }
        if (changed == 0) {
            return null;
        }
        // The tail after the last anchor is appended only when something changed, because
        // otherwise null is returned.
        sb.append(xml, last, xml.length());
        return sb.toString();
    }

    private static long attr(final String tag, final String name) {
        // A missing attribute counts as 0, so an absent margin adds nothing to the text area. An
        // absent page size makes the area non-positive, and it is then ignored.
        Matcher m = Pattern.compile("\\b" + Pattern.quote(name) + "=\"(-?\\d+)\"").matcher(tag);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }
}
