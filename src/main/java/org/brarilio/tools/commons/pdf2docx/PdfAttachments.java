package org.brarilio.tools.commons.pdf2docx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;

/**
 * Harvests PDF file attachments so they can be carried into the DOCX.
 *
 * <p>Both the document-level name tree ({@code /Names/EmbeddedFiles}) and
 * per-page {@code /FileAttachment} annotations are walked and the results
 * merged.
 *
 * <p>Deduplication is twofold: the backing stream object is tracked by
 * identity, so a stream reachable from both routes is read once, and
 * collected attachments are further deduplicated by
 * {@code (filename, size, content hash)}.
 *
 * <p>Resource limits: name-tree recursion is depth-capped, the declared size
 * is checked before decoding, each stream is read with a hard per-attachment
 * cap ({@link #MAX_ATTACHMENT_BYTES}), and a running byte budget
 * ({@link #MAX_TOTAL_BYTES}) applies across all attachments.
 */
final class PdfAttachments {

    private static final Logger LOG = Logger.getLogger(PdfAttachments.class.getName());

    /** Per-attachment hard cap, enforced while reading the decoded stream. */
    private static final int MAX_ATTACHMENT_BYTES = 64 * 1024 * 1024;

    /**
     * Running total budget across all attachments; an attachment that would
     * exceed it is skipped.
     */
    private static final long MAX_TOTAL_BYTES = 2L * MAX_ATTACHMENT_BYTES;

    /** A harvested attachment, ready to be embedded in the DOCX. */
    static final class Attachment {
        /** Sanitised filename. */
        final String name;
        /** Raw decoded bytes. */
        final byte[] bytes;
        /** Media type from the stream {@code /Subtype}, or {@code null}. */
        final String mime;
        /** File description from the filespec, or {@code null}. */
        final String desc;
        /** Where it was found: {@code "names"} (document-level) or {@code "annot"}. */
        final String source;
        /** 0-based page index for a {@code "annot"}; {@code -1} for {@code "names"}. */
        final int page;

        Attachment(String name, byte[] bytes, String mime, String desc,
                String source, int page) {
            this.name = name;
            this.bytes = bytes;
            this.mime = mime;
            this.desc = desc;
            this.source = source;
            this.page = page;
        }
    }

    /**
     * Collect attachments from both the document name tree and
     * {@code /FileAttachment} annotations. Never throws: a malformed or
     * partially damaged structure yields fewer attachments rather than a
     * failure.
     */
    static List<Attachment> collect(final PDDocument doc) {
        final List<Attachment> out = new ArrayList<>();
        // Identity-keyed set of backing streams already collected (see IdKey).
        final Set<Object> seenStreams = new LinkedHashSet<>();
        final Set<String> seenContent = new LinkedHashSet<>();
        final long[] total = {0L}; // running byte budget across all attachments

        // 1) document-level name tree
        try {
            final PDDocumentCatalog cat = doc.getDocumentCatalog();
            if (cat == null) {
                return out;
            }
            final PDDocumentNameDictionary names = cat.getNames();
            if (names != null) {
                final PDEmbeddedFilesNameTreeNode tree = names.getEmbeddedFiles();
                if (tree != null) {
                    walk(tree, out, seenStreams, seenContent, total, 0);
                }
            }
        } catch (final Exception ex) {
            LOG.log(Level.FINE, "embedded-file name tree unreadable", ex);
        }

        // 2) per-page FileAttachment annotations
        int pageIndex = 0;
        for (final PDPage page : doc.getPages()) {
            try {
                final COSBase annots = page.getCOSObject().getDictionaryObject(COSName.ANNOTS);
                if (!(annots instanceof COSArray)) {
                    pageIndex++;
                    continue;
                }
                final COSArray arr = (COSArray) annots;
                for (int i = 0; i < arr.size(); i++) {
                    final COSBase item = arr.getObject(i);
                    if (!(item instanceof COSDictionary)) {
                        continue;
                    }
                    final COSDictionary ad = (COSDictionary) item;
                    if (!"FileAttachment".equals(ad.getNameAsString(COSName.SUBTYPE))) {
                        continue;
                    }
                    final PDAnnotationFileAttachment fa = new PDAnnotationFileAttachment(ad);
                    final PDFileSpecification fs = fa.getFile();
                    if (fs instanceof PDComplexFileSpecification) {
                        add((PDComplexFileSpecification) fs, out, seenStreams, seenContent,
                                total, "annot", pageIndex);
                    }
                }
            } catch (final Exception ex) {
                LOG.log(Level.FINE, "file-attachment annotations unreadable on page " + pageIndex, ex);
            }
            pageIndex++;
        }
        return out;
    }

    /**
     * Walk a name-tree node, collecting the values of every leaf
     * ({@code /Names}) entry and recursing into {@code /Kids}. The leaf entries
     * and the kids are read in separate try blocks, so a broken branch does not
     * discard its well-formed siblings. Recursion is depth-capped so a cyclic or
     * very deep {@code /Kids} chain cannot overflow the stack.
     */
    private static void walk(final PDEmbeddedFilesNameTreeNode node,
            final List<Attachment> out, final Set<Object> seenStreams, final Set<String> seenContent,
            final long[] total, final int depth) {
        if (depth > 32) {
            return;
        }
        try {
            final Map<String, PDComplexFileSpecification> map = node.getNames();
            if (map != null) {
                for (final Map.Entry<String, PDComplexFileSpecification> e : map.entrySet()) {
                    final PDComplexFileSpecification fs = e.getValue();
                    if (fs == null) {
                        continue;
                    }
                    add(fs, out, seenStreams, seenContent, total, "names", -1);
                }
            }
        } catch (final Exception ex) {
            LOG.log(Level.FINE, "name-tree node unreadable", ex);
        }
        try {
            final List<PDNameTreeNode<PDComplexFileSpecification>> kids = node.getKids();
            if (kids != null) {
                for (final PDNameTreeNode<PDComplexFileSpecification> kid : kids) {
                    if (kid instanceof PDEmbeddedFilesNameTreeNode) {
                        walk((PDEmbeddedFilesNameTreeNode) kid, out, seenStreams, seenContent, total, depth + 1);
                    } else if (kid != null) {
                        walk(new PDEmbeddedFilesNameTreeNode(kid.getCOSObject()), out, seenStreams,
                                seenContent, total, depth + 1);
                    }
                }
            }
        } catch (final Exception ex) {
            LOG.log(Level.FINE, "name-tree kids unreadable", ex);
        }
    }

    private static void add(final PDComplexFileSpecification fs, final List<Attachment> out,
            final Set<Object> seenStreams, final Set<String> seenContent, final long[] total,
            final String source, final int page) {
        final PDEmbeddedFile ef = pickStream(fs);
        if (ef == null) {
            return;
        }
        // Stream-identity dedup: skip when this exact stream object was already seen.
        final COSBase ecos = ef.getCOSObject();
        if (ecos != null && !seenStreams.add(new IdKey(ecos))) {
            return;
        }
        final byte[] data;
        try {
            /*
             * Cheap pre-decode guard on the declared size; it proves nothing
             * about the real decoded size, so readLimited remains the actual
             * enforcer.
             */
            final long declared = ef.getSize();
            if (declared > MAX_ATTACHMENT_BYTES) {
                LOG.log(Level.FINE, "attachment too large, skipped: {0} bytes", declared);
                return;
            }
            try (final InputStream in = ef.createInputStream()) {
                data = readLimited(in, MAX_ATTACHMENT_BYTES);
            }
        } catch (final IOException | RuntimeException ex) {
            LOG.log(Level.FINE, "attachment stream undecodable", ex); // skip, keep the rest
            return;
        }
        if (data == null || data.length == 0) {
            return;
        }
        // Running byte budget across all attachments.
        if (total[0] + data.length > MAX_TOTAL_BYTES) {
            LOG.log(Level.FINE, "attachment budget exhausted, remaining attachments skipped");
            return;
        }
        final String name = safeName(fileName(fs), out.size() + 1);
        // Content dedup: collapse byte-identical attachments stored under the same name.
        final String contentKey = name + "\u0000" + data.length + "\u0000" + hash(data);
        if (!seenContent.add(contentKey)) {
            return;
        }
        total[0] += data.length;
        String mime = null;
        try {
            mime = clean(ef.getSubtype());
        } catch (final Exception ex) {
            LOG.log(Level.FINE, "attachment subtype unreadable", ex);
        }
        String desc = null;
        try {
            desc = clean(fs.getFileDescription());
        } catch (final Exception ex) {
            LOG.log(Level.FINE, "attachment description unreadable", ex);
        }
        out.add(new Attachment(name, data, mime, desc, source, page));
    }

    /**
     * Identity wrapper for the stream dedup set: equality and hash are based
     * on object identity, never on the wrapped object's contents.
     */
    private static final class IdKey {
        private final Object ref;

        IdKey(final Object ref) {
            this.ref = ref;
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof IdKey && ((IdKey) o).ref == ref;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(ref);
        }
    }

    /** First available embedded stream: {@code /F}, then Unicode, DOS, Mac, Unix. */
    private static PDEmbeddedFile pickStream(final PDComplexFileSpecification fs) {
        PDEmbeddedFile ef = fs.getEmbeddedFile();
        if (ef == null) {
            ef = fs.getEmbeddedFileUnicode();
        }
        if (ef == null) {
            ef = fs.getEmbeddedFileDos();
        }
        if (ef == null) {
            ef = fs.getEmbeddedFileMac();
        }
        if (ef == null) {
            ef = fs.getEmbeddedFileUnix();
        }
        return ef;
    }

    /** First non-blank filename of the filespec, in the order below. */
    private static String fileName(final PDComplexFileSpecification fs) {
        String n = fs.getFilename();
        if (n == null || n.isBlank()) {
            n = fs.getFileUnicode();
        }
        if (n == null || n.isBlank()) {
            n = fs.getFileUnix();
        }
        if (n == null || n.isBlank()) {
            n = fs.getFileDos();
        }
        if (n == null || n.isBlank()) {
            n = fs.getFileMac();
        }
        return n;
    }

    /**
     * Sanitise to a safe, portable filename: strip any path componentry, drop
     * control/path-breaking characters, drop leading dots, and never return an
     * empty string (the fallback is {@code attachment<ord>.bin}).
     */
    private static String safeName(final String raw, final int ordinal) {
        String n = raw == null ? "" : raw;
        // take the last path segment (both separators a producer might use)
        final int cut = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
        if (cut >= 0) {
            n = n.substring(cut + 1);
        }
        // drop anything that lets a part/relationship name escape or corrupt
        final StringBuilder sb = new StringBuilder(n.length());
        for (int i = 0; i < n.length() && sb.length() < 96; i++) {
            final char c = n.charAt(i);
            if (c < 0x20 || c == 0x7F || c == '"' || c == '*' || c == ':' || c == '<'
                    || c == '>' || c == '?' || c == '|' || c == '%' || c == '['
                    || c == ']' || c == '#') {
                continue;
            }
            sb.append(c);
        }
        String s = sb.toString().trim();
        while (s.startsWith(".")) {
            s = s.substring(1);
        }
        return s.isEmpty() ? "attachment" + ordinal + ".bin" : s;
    }

    /** Strip control characters from a metadata string; {@code null} if blank. */
    private static String clean(final String s) {
        if (s == null) {
            return null;
        }
        final String t = s.replaceAll("[\\p{Cntrl}]", " ").trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Read a stream fully, but stop (returning {@code null}) as soon as more
     * than {@code limit} bytes have arrived, whatever the declared length says.
     */
    private static byte[] readLimited(final InputStream in, final int limit) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(limit, 64 * 1024));
        final byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            if (bos.size() + n > limit) {
                return null; // over the hard cap
            }
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /** Truncated SHA-256 hex of the content, for the dedup key only. */
    private static String hash(final byte[] b) {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] d = md.digest(b);
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 12; i++) { // 96 bits is plenty for a dedup key
                sb.append(Character.forDigit((d[i] >> 4) & 0xF, 16))
                        .append(Character.forDigit(d[i] & 0xF, 16));
            }
            return sb.toString();
        } catch (final Exception e) {
            return String.valueOf(Arrays.hashCode(b)); // SHA-256 is mandatory in every JVM
        }
    }

    private PdfAttachments() {
        // utility
    }
}
