package org.brarilio.tools.commons.pdf2epub;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a finished {@link EpubBook} into a zip: the {@code mimetype} entry
 * first and stored (EPUB 3 requirement), then the container, package document,
 * navigation document, stylesheet, embedded fonts and assets.
 */
final class EpubWriter {

    static final String OEBPS = "OEBPS/";
    static final String OPF_PATH = OEBPS + "content.opf";

    private EpubWriter() {
    }

    static void write(EpubBook book, File output, boolean fixedLayout) throws IOException {
        // Build the package-level documents before the zip is opened.
        String containerXml = ContainerBuilder.build(OPF_PATH);
        String opfXml = OpfBuilder.build(book, fixedLayout);
        String navXml = NavBuilder.build(book, book.meta.language);
        try {
            writeZip(book, output, containerXml, opfXml, navXml);
        } catch (IOException | RuntimeException | Error e) {
            // Never leave a partial zip behind.
            output.delete();
            throw e;
        }
    }

    private static void writeZip(EpubBook book, File output, String containerXml, String opfXml, String navXml)
            throws IOException {
        // The entry order below is fixed: mimetype must come first.
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(output)))) {
            // mimetype: must be the first entry and stored uncompressed.
            putStored(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
            putText(zip, "META-INF/container.xml", containerXml);
            putText(zip, OPF_PATH, opfXml);
            putText(zip, OEBPS + "nav.xhtml", navXml);
            putBytes(zip, OEBPS + "style.css", book.styleCss);
            for (EpubBook.PageDoc p : book.pages) {
                putText(zip, OEBPS + p.href, p.xhtml);
            }
            for (FontSubsetCollector.FontFace f : book.fonts) {
                putBytes(zip, OEBPS + f.href(), f.ttf);
            }
            for (EpubBook.ImageRes im : book.images) {
                putStream(zip, OEBPS + im.href, im);
            }
        }
    }

    /**
     * Streams an EPUB zip to disk one document at a time instead of holding the
     * whole book in memory.
     * Usage: {@link #Streaming(File)}, a {@link #document(String, DocumentBody)}
     * per page, {@link #finish(EpubBook, boolean)} with the completed assets,
     * nav and style, then {@link #close()}. If {@code finish} is never reached
     * (an exception in between), {@link #close()} deletes the partial output.
     */
    static final class Streaming implements Closeable {

        private final File output;
        private final ZipOutputStream zip;
        private final Writer text; // streams XHTML straight into the zip (UTF-8)
        private boolean finished;

        Streaming(File output) throws IOException {
            this.output = output;
            ZipOutputStream z = null;
            try {
                // Opening the FileOutputStream creates or truncates the output immediately, hence
                // the cleanup below.
                z = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(output)));
                putStored(z, "mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
                putText(z, "META-INF/container.xml", ContainerBuilder.build(OPF_PATH));
            } catch (IOException | RuntimeException | Error e) {
                // Close and delete the partial zip before rethrowing.
                if (z != null) {
                    try {
                        z.close();
                    } catch (IOException ignored) {
                        // the file is deleted regardless
                    }
                }
                output.delete();
                throw e;
            }
            this.zip = z;
            // A UTF-8 writer over a wrapper of the zip stream whose close() does
            // nothing; each document ends with flush().
            this.text = new OutputStreamWriter(new FilterOutputStream(z) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    // Forwards the array in one call; FilterOutputStream would otherwise write
                    // byte by byte.
                    out.write(b, off, len);
                }

                @Override
                public void close() {
                    // never close the underlying zip; the stream owns and closes it
                }
            }, StandardCharsets.UTF_8);
        }

        /**
         * Emits one page XHTML document. The body renders its text straight into
         * the zip entry, then the entry is closed.
         */
        void document(String href, DocumentBody body) throws IOException {
            zip.putNextEntry(new ZipEntry(OEBPS + href));
            // The body must not close the writer; closing would only flush through the no-op
            // wrapper.
            body.write(text);
            // Flushing before closeEntry pushes the encoder's buffered characters into this entry,
            // not the next.
            text.flush();
            zip.closeEntry();
        }

        /** Writes the package document, nav, style, fonts and assets, then closes the zip. */
        void finish(EpubBook book, boolean fixedLayout) throws IOException {
            putText(zip, OPF_PATH, OpfBuilder.build(book, fixedLayout));
            putText(zip, OEBPS + "nav.xhtml", NavBuilder.build(book, book.meta.language));
            putBytes(zip, OEBPS + "style.css", book.styleCss);
            for (FontSubsetCollector.FontFace f : book.fonts) {
                putBytes(zip, OEBPS + f.href(), f.ttf);
            }
            for (EpubBook.ImageRes im : book.images) {
                putStream(zip, OEBPS + im.href, im);
            }
            zip.close();
            // Set only after a successful close, so a failure in finish still lets close() delete
            // the output.
            finished = true;
        }

        @Override
        public void close() throws IOException {
            // After finish this does nothing, keeping the completed file.
            if (!finished) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                    // best-effort: the partial output is then deleted regardless
                }
                // Deletion runs whether or not the close succeeded.
                output.delete();
            }
        }
    }

    /** Renders one XHTML document directly to a writer. */
    interface DocumentBody {
        void write(Writer out) throws IOException;
    }

    /** The stylesheet: base CSS plus the embedded-font faces. */
    static byte[] buildStyleCss(String baseCss, List<FontSubsetCollector.FontFace> fonts, boolean fixedLayout) {
        StringBuilder sb = new StringBuilder();
        sb.append(baseCss);
        // Guarantees the first @font-face rule starts on its own line.
        if (!baseCss.endsWith("\n")) {
            sb.append('\n');
        }
        for (FontSubsetCollector.FontFace f : fonts) {
            sb.append("@font-face { font-family: \"").append(f.family).append("\"; src: url(\"")
                    .append(f.href()).append("\") format(\"truetype\");");
            if (fixedLayout) {
                // Fixed metric overrides, fixed-layout mode only.
                sb.append(" ascent-override: 80%; descent-override: 20%; line-gap-override: 0%;");
            }
            sb.append(" }\n");
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void putStored(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry e = new ZipEntry(name);
        // STORED entries need size, compressed size and CRC set before putNextEntry, or
        // ZipOutputStream throws.
        e.setMethod(ZipEntry.STORED);
        e.setSize(data.length);
        e.setCompressedSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        e.setCrc(crc.getValue());
        zip.putNextEntry(e);
        zip.write(data);
        zip.closeEntry();
    }

    private static void putText(ZipOutputStream zip, String name, String content) throws IOException {
        putBytes(zip, name, content.getBytes(StandardCharsets.UTF_8));
    }

    private static void putBytes(ZipOutputStream zip, String name, byte[] data) throws IOException {
        // Deflated (the default method); a null payload yields an empty entry.
        zip.putNextEntry(new ZipEntry(name));
        if (data != null) {
            zip.write(data);
        }
        zip.closeEntry();
    }

    /**
     * Copies an image's bytes into the zip, opening its stream only at the
     * point of output.
     */
    private static void putStream(ZipOutputStream zip, String name, EpubBook.ImageRes im) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        byte[] buf = new byte[64 * 1024];
        try (InputStream in = im.openStream()) {
            // Stops on 0 as well as -1 (end of stream).
            for (int n; (n = in.read(buf)) > 0; ) {
                zip.write(buf, 0, n);
            }
        }
        zip.closeEntry();
    }
}
