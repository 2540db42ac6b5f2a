/*
 * Rewrites a PDF in place so that selected mail attachments become embedded files. `embed` keeps
 * only attachments marked `EMBEDDED` whose file exists. It merges any entries already in the PDF's
 * embedded-files name tree into a sorted map and adds one file specification per attachment under
 * a unique name. Each new spec is also appended to the catalog's `AF` array. The document is saved
 * to a sibling temporary file, which is then moved over the original. `fileSpec` builds each spec:
 * `compresses` decides on Flate from a sample of the file, and an MD5 digest, taken while the
 * content streams in, is stored as the checksum.
 */
package org.brarilio.tools.commons.eml2html;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

/**
 * Embeds mail attachments as embedded files in a PDF.
 */
public final class MailAttachmentEmbedder {

    /**
     * PDF names set directly on raw COS dictionaries: `AF` on the catalog, `AFRelationship` on
     * each file specification, `CheckSum` inside the embedded file's `Params`.
     */
    private static final COSName AF = COSName.getPDFName("AF");
    private static final COSName AF_RELATIONSHIP = COSName.getPDFName("AFRelationship");
    private static final COSName UNSPECIFIED = COSName.getPDFName("Unspecified");
    private static final COSName CHECK_SUM = COSName.getPDFName("CheckSum");

    private MailAttachmentEmbedder() {
    }

    /**
     * Embeds the given attachments and returns the number of embedded files.
     *
     * @param pdf         the PDF file, rewritten in place
     * @param attachments the mail attachments; those not marked as embedded or
     *                    without an existing file are skipped
     * @return the number of embedded files, {@code 0} if nothing was embedded
     * @throws IOException     if reading or writing the PDF fails
     */
    public static int embed(final File pdf, final List<MailAttachments.Attachment> attachments) throws IOException {
        // Filtering happens before the PDF is opened, so with nothing to embed the method returns
        // 0 and the file is never loaded or rewritten.
        final List<MailAttachments.Attachment> files = new ArrayList<>();
        for (final MailAttachments.Attachment a : attachments) {
            if (a.getStatus() == MailAttachments.Status.EMBEDDED && a.getFile() != null && a.getFile().isFile()) {
                files.add(a);
            }
        }
        if (files.isEmpty()) {
            return 0;
        }
        // The original is replaced only after a complete save. If loading, saving or moving fails,
        // the original stays as it was, and the finally block removes any partial temporary file;
        // after a successful move there is nothing left to delete.
        final File tmp = new File(pdf.getPath() + ".att.tmp");
        try {
            // Buffers the loaded document in temporary files rather than on the heap.
            try (PDDocument doc = Loader.loadPDF(pdf, IOUtils.createTempFileOnlyStreamCache())) {
                final PDDocumentCatalog catalog = doc.getDocumentCatalog();
                PDDocumentNameDictionary names = catalog.getNames();
                if (names == null) {
                    names = new PDDocumentNameDictionary(catalog);
                }
                // keep the files of an existing embedded-files tree
                final Map<String, PDComplexFileSpecification> tree = new TreeMap<>();
                // Existing entries are flattened into the `TreeMap`, which keeps keys sorted as a
                // name tree needs, and then rewritten with the new ones.
                final PDEmbeddedFilesNameTreeNode old = names.getEmbeddedFiles();
                if (old != null) {
                    collect(old, tree, 0);
                }
                // associated files array of the catalog
                COSArray af = catalog.getCOSObject().getCOSArray(AF);
                if (af == null) {
                    af = new COSArray();
                    catalog.getCOSObject().setItem(AF, af);
                }
                for (final MailAttachments.Attachment a : files) {
                    final PDComplexFileSpecification fs = fileSpec(doc, a);
                    // Names are made unique against everything already in the map, old and new.
                    // Two attachments both named `a.pdf` become `a.pdf` and `a.pdf (2)`.
                    tree.put(uniqueKey(tree, a.getName()), fs);
                    af.add(fs);
                }
                // The old tree, with any kids, is replaced by a single node holding every name.
                final PDEmbeddedFilesNameTreeNode embedded = new PDEmbeddedFilesNameTreeNode();
                embedded.setNames(tree);
                names.setEmbeddedFiles(embedded);
                // Needed when the name dictionary was created above and is not yet attached to the
                // catalog.
                catalog.setNames(names);
                doc.save(tmp, CompressParameters.NO_COMPRESSION);
            }
            Files.move(tmp.toPath(), pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp.toPath());
        }
        // Counts only the attachments added in this call, not files that were already embedded.
        return files.size();
    }

    private static PDComplexFileSpecification fileSpec(final PDDocument doc,
            final MailAttachments.Attachment a) throws IOException {
        final File file = a.getFile();
        // Reads a sample of the file in a separate pass before the content is streamed into the
        // PDF.
        final boolean flate = compresses(file);
        final MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (final NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        final PDEmbeddedFile ef;
        // The digest stream updates `md5` as `PDEmbeddedFile` reads it, so the checksum covers the
        // raw file bytes, not the Flate-compressed stream.
        try (InputStream in = new DigestInputStream(new FileInputStream(file), md5)) {
            ef = flate
                    ? new PDEmbeddedFile(doc, in, COSName.FLATE_DECODE)
                    : new PDEmbeddedFile(doc, in);
        }
        ef.setSubtype(a.getMimeType());
        // The size setter takes an `int`, so larger files are clamped: a 3 GB file records
        // 2147483647.
        ef.setSize((int) Math.min(Integer.MAX_VALUE, file.length()));
        if (a.getCreated() != null) {
            ef.setCreationDate(calendar(a.getCreated()));
        }
        if (a.getModified() != null) {
            ef.setModDate(calendar(a.getModified()));
        }
        // The size and date setters may already have created `Params`, so it is looked up first
        // and created only when absent, which keeps those entries.
        COSDictionary params = ef.getCOSObject().getCOSDictionary(COSName.PARAMS);
        if (params == null) {
            params = new COSDictionary();
            ef.getCOSObject().setItem(COSName.PARAMS, params);
        }
        // Called after the input stream has been fully read and closed, so the digest covers the
        // whole file.
        params.setItem(CHECK_SUM, new COSString(md5.digest()));

        final PDComplexFileSpecification fs = new PDComplexFileSpecification();
        // Both the `F` and `UF` names and both `EF` entries point at the same name and the same
        // stream.
        fs.setFile(a.getName());
        fs.setFileUnicode(a.getName());
        fs.setEmbeddedFile(ef);
        fs.setEmbeddedFileUnicode(ef);
        fs.getCOSObject().setItem(AF_RELATIONSHIP, UNSPECIFIED);
        return fs;
    }

    /** Whether the file's head deflates to less than 90 % of its size. */
    private static boolean compresses(final File file) throws IOException {
        final byte[] head;
        try (InputStream in = new FileInputStream(file)) {
            // Samples at most the first 256 KiB.
            head = in.readNBytes(262144);
        }
        // Heads under 64 bytes are stored uncompressed.
        if (head.length < 64) {
            return false;
        }
        final Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            deflater.setInput(head);
            deflater.finish();
            // The output buffer is as large as the input, so if the data does not shrink, the loop
            // stops with the deflater unfinished and the method answers false.
            final byte[] buf = new byte[head.length];
            int total = 0;
            while (!deflater.finished() && total < buf.length) {
                total += deflater.deflate(buf, total, buf.length - total);
            }
            // With a 100000-byte head, 85000 compressed bytes is below 90000 and gives true, while
            // 95000 gives false. The `long` arithmetic avoids `int` overflow.
            return deflater.finished() && total < head.length * 9L / 10L;
        } finally {
            // Frees the deflater's native resources on every path.
            deflater.end();
        }
    }

    private static Calendar calendar(final OffsetDateTime t) {
        return GregorianCalendar.from(t.toZonedDateTime());
    }

    /**
     * Tries the bare name first, then suffixes from 2 upward: with `x` and `x (2)` taken, the
     * result is `x (3)`.
     */
    private static String uniqueKey(final Map<String, ?> tree, final String name) {
        if (!tree.containsKey(name)) {
            return name;
        }
        int i = 2;
        while (tree.containsKey(name + " (" + i + ")")) {
            i++;
        }
        return name + " (" + i + ")";
    }

    private static void collect(final PDNameTreeNode<PDComplexFileSpecification> node,
            final Map<String, PDComplexFileSpecification> into, final int depth) throws IOException {
        // Recursion stops below depth 20, so names in deeper nodes are not collected. A later
        // node's entry overwrites an earlier one with the same key through `putAll`.
        if (depth > 20) {
            return;
        }
        final Map<String, PDComplexFileSpecification> names = node.getNames();
        if (names != null) {
            into.putAll(names);
        }
        final List<PDNameTreeNode<PDComplexFileSpecification>> kids = node.getKids();
        if (kids != null) {
            for (final PDNameTreeNode<PDComplexFileSpecification> kid : kids) {
                collect(kid, into, depth + 1);
            }
        }
    }
}
