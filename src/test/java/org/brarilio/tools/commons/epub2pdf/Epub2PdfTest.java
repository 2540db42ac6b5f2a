package org.brarilio.tools.commons.epub2pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.xml.DomXmpParser;
import org.brarilio.tools.commons.stubs.HtmlToPdfRenderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Epub2PdfTest {

    @TempDir
    Path dir;

    /** A caller's converter: the HTML-to-PDF stand-in handed to the hook. */
    static class Converter extends Epub2Pdf {
        /**
         * The number of htmlToPdf calls, which is 2 when each chapter is rendered alone and 1 when
         * both are rendered in one batch.
         */
        int calls;

        @Override
        protected void htmlToPdf(File input, File output) throws Exception {
            calls++;
            HtmlToPdfRenderer.render(input, output);
        }
    }

    /**
     * The title fills both the head title and the h1. The relative href "book.css" resolves next
     * to the chapter, to OEBPS/text/book.css.
     */
    private static String chapter(String title, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html>\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\" lang=\"en\">"
                + "<head><title>" + title + "</title><link rel=\"stylesheet\" href=\"book.css\"/></head>"
                + "<body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    /**
     * The left 30 columns are pure 0xCC0000 and the right 30 are 0x0000CC, so a rendered page that
     * shows the image contains exact red pixels.
     */
    private static byte[] png() throws Exception {
        BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 60; x++) {
                img.setRGB(x, y, x < 30 ? 0xCC0000 : 0x0000CC);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static boolean hasPixel(BufferedImage img, int rgb) {
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // getRGB returns ARGB, so masking with 0xFFFFFF drops the alpha byte before the
                // exact comparison.
                if ((img.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Zips the (name, content) pairs, in order. */
    private File zip(String name, Object... entries) throws Exception {
        File f = dir.resolve(name).toFile();
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(f.toPath()))) {
            // Entries alternate name and content, so an odd count throws on entries[i + 1]. The
            // order of the pairs is the order in the archive, which keeps "mimetype" first.
            for (int i = 0; i < entries.length; i += 2) {
                Object v = entries[i + 1];
                z.putNextEntry(new ZipEntry((String) entries[i]));
                // byte[] content is written as it is, and any other value is cast to String and
                // written as UTF-8.
                z.write(v instanceof byte[] ? (byte[]) v : ((String) v).getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    private File book(String name, Object... extra) throws Exception {
        String opf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<dc:identifier id=\"uid\">urn:uuid:0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9</dc:identifier>"
                + "<dc:title>The Test Book</dc:title><dc:creator>Ada Writer</dc:creator><dc:language>en</dc:language>"
                + "<meta property=\"dcterms:modified\">2024-01-01T00:00:00Z</meta></metadata>"
                + "<manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                + "<item id=\"c1\" href=\"text/one.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"c2\" href=\"text/two.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"css\" href=\"text/book.css\" media-type=\"text/css\"/>"
                + "<item id=\"img\" href=\"text/pic.png\" media-type=\"image/png\"/></manifest>"
                + "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>";
        // The second link carries the fragment #start, which matches the id on chapter two's first
        // paragraph.
        String nav = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">"
                + "<head><title>Contents</title></head><body><nav epub:type=\"toc\"><ol>"
                + "<li><a href=\"text/one.xhtml\">One</a></li><li><a href=\"text/two.xhtml#start\">Two</a></li>"
                + "</ol></nav></body></html>";
        String para = "<p>Chapter text that is long enough to wrap over several lines of the printed page. </p>";
        // The paragraph is repeated 40 times so each chapter runs past one page.
        List<Object> entries = new ArrayList<>(List.of(
                "mimetype", "application/epub+zip",
                "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                        + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                        + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                        + "</rootfiles></container>",
                "OEBPS/content.opf", opf,
                "OEBPS/nav.xhtml", nav,
                "OEBPS/text/book.css", "h1{color:#1a4c8b;font-family:serif}p{font-family:sans-serif}",
                "OEBPS/text/one.xhtml", chapter("One", "<p>Alpha chapter begins.</p><img src=\"pic.png\" alt=\"pic\"/>"
                        + para.repeat(40)),
                "OEBPS/text/two.xhtml", chapter("Two", "<p id=\"start\">Beta chapter begins.</p>" + para.repeat(40)),
                "OEBPS/text/pic.png", png()));
        // Extra name/content pairs go after the standard entries, so a test can add
        // META-INF/encryption.xml or a font.
        entries.addAll(List.of(extra));
        return zip(name, entries.toArray());
    }

    /** Converts, then checks pages, outline, info and chapters; returns the number of backend calls. */
    private int convertAndCheck(File epub, File pdf, boolean batch) throws Exception {
        Converter c = new Converter();
        c.setBatchRendering(batch);
        c.convert(epub, pdf);
        // Any chapter that failed to convert would show up here.
        assertTrue(c.getMissingChapters().isEmpty());
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            // Each chapter fills two pages.
            assertEquals(4, doc.getNumberOfPages());
            assertEquals("The Test Book", doc.getDocumentInformation().getTitle());
            assertEquals("Ada Writer", doc.getDocumentInformation().getAuthor());
            PDOutlineItem one = doc.getDocumentCatalog().getDocumentOutline().getFirstChild();
            PDOutlineItem two = one.getNextSibling();
            assertEquals("One", one.getTitle());
            assertEquals("Two", two.getTitle());
            // Chapter one takes pages 0 and 1, so "One" must point to index 0 and "Two" to index
            // 2.
            assertEquals(0, doc.getPages().indexOf(one.findDestinationPage(doc)));
            assertEquals(2, doc.getPages().indexOf(two.findDestinationPage(doc)));
            PDFTextStripper strip = new PDFTextStripper();
            // The stripper counts pages from 1, so page 3 is index 2, where chapter two begins.
            strip.setStartPage(3);
            strip.setEndPage(3);
            String text = strip.getText(doc);
            assertTrue(text.contains("Beta chapter begins."), text);
            // Text from the batch marker pages must not survive into the final document.
            assertFalse(new PDFTextStripper().getText(doc).contains(EpubBatchBuilder.MARK_PREFIX));
            // The chapter's image shows on the first page.
            assertTrue(hasPixel(new PDFRenderer(doc).renderImageWithDPI(0, 36), 0xCC0000));
        }
        return c.calls;
    }

    @Test
    void convertsTwoChapterBook() throws Exception {
        // Without batch rendering, each of the two spine chapters gets its own backend call.
        assertEquals(2, convertAndCheck(book("book.epub"), dir.resolve("book.pdf").toFile(), false));
    }

    /**
     * The same helper checks batch output, so page count, outline targets and chapter text must
     * match the per-chapter result.
     */
    @Test
    void batchRenderingKeepsChaptersApart() throws Exception {
        // One backend call for both chapters: the marker pages were found and dropped.
        assertEquals(1, convertAndCheck(book("book.epub"), dir.resolve("batch.pdf").toFile(), true));
    }

    @Test
    void pdfaOutputClaimsPdfA3b() throws Exception {
        Converter c = new Converter();
        c.setPdfa(true);
        File pdf = dir.resolve("a.pdf").toFile();
        c.convert(book("book.epub"), pdf);
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            XMPMetadata xmp = new DomXmpParser().parse(doc.getDocumentCatalog().getMetadata().toByteArray());
            // The XMP must claim PDF/A part 3 with conformance B, and the OPF title must be copied
            // into Dublin Core.
            assertEquals(3, xmp.getPDFAIdentificationSchema().getPart());
            assertEquals("B", xmp.getPDFAIdentificationSchema().getConformance());
            assertEquals("The Test Book", xmp.getDublinCoreSchema().getTitle());
            assertEquals(4, doc.getNumberOfPages());
        }
    }

    private static String encryption(String data) {
        // The EncryptedData elements are wrapped in the container namespace, with the enc and ds
        // prefixes declared for them.
        return "<?xml version=\"1.0\"?><encryption xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\" "
                + "xmlns:enc=\"http://www.w3.org/2001/04/xmlenc#\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">"
                + data + "</encryption>";
    }

    private static String encryptedData(String algorithm, String uri) {
        // CipherReference URI is the zip path of the affected entry, and Algorithm chooses how it
        // is treated.
        return "<enc:EncryptedData><enc:EncryptionMethod Algorithm=\"" + algorithm + "\"/><enc:CipherData>"
                + "<enc:CipherReference URI=\"" + uri + "\"/></enc:CipherData></enc:EncryptedData>";
    }

    @Test
    void refusesDrmDamagedAndOversizedBooks() throws Exception {
        // An EncryptedKey holding an RSA-wrapped key, combined with an AES-encrypted chapter,
        // makes the book DRM-protected.
        String key = "<enc:EncryptedKey Id=\"k\"><enc:EncryptionMethod "
                + "Algorithm=\"http://www.w3.org/2001/04/xmlenc#rsa-1_5\"/><enc:CipherData>"
                + "<enc:CipherValue>AAAA</enc:CipherValue></enc:CipherData></enc:EncryptedKey>";
        String aes = encryptedData("http://www.w3.org/2001/04/xmlenc#aes128-cbc", "OEBPS/text/one.xhtml");
        File out = dir.resolve("x.pdf").toFile();
        assertThrows(EpubDrmException.class, () -> new Converter()
                .convert(book("drm.epub", "META-INF/encryption.xml", encryption(key + aes)), out));
        // Encrypted content without a key in the book is DRM as well; only font obfuscation is undone.
        assertThrows(EpubDrmException.class, () -> new Converter()
                .convert(book("aes.epub", "META-INF/encryption.xml", encryption(aes)), out));
        // The file is a valid zip but has no mimetype or container.xml, so it counts as damaged,
        // not as DRM.
        File notEpub = zip("notes.zip", "readme.txt", "just a zip", "data/a.xml", "<a/>");
        assertThrows(EpubDamagedException.class, () -> new Converter().convert(notEpub, out));
        File notZip = dir.resolve("text.epub").toFile();
        Files.writeString(notZip.toPath(), "plain text, no archive");
        assertThrows(EpubDamagedException.class, () -> new Converter().convert(notZip, out));
        Converter small = new Converter();
        // The book unpacks to far more than 1000 bytes; the 40 repeated paragraphs alone are about
        // 3,400 bytes.
        small.setMaxUnpackedSize(1000);
        assertThrows(EpubTooLargeException.class, () -> small.convert(book("big.epub"), out));
        // No output file may exist after any of the failed conversions.
        assertFalse(out.exists());
    }

    @Test
    void undoesIdpfFontObfuscation() throws Exception {
        byte[] font = new byte[1100];
        for (int i = 0; i < font.length; i++) {
            font[i] = (byte) (i * 7);
        }
        // IDPF: the first 1040 bytes XORed with the SHA-1 of the unique identifier.
        byte[] key = MessageDigest.getInstance("SHA-1")
                .digest("urn:uuid:0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9".getBytes(StandardCharsets.UTF_8));
        byte[] stored = font.clone();
        for (int i = 0; i < 1040; i++) {
            // A SHA-1 digest is 20 bytes, so the key repeats every 20 bytes; for example, byte 25
            // is XORed with key[5].
            stored[i] ^= key[i % key.length];
        }
        File epub = book("fonts.epub", "OEBPS/text/f.ttf", stored, "META-INF/encryption.xml",
                encryption(encryptedData("http://www.idpf.org/2008/embedding", "OEBPS/text/f.ttf")));
        File unpacked = dir.resolve("unpacked").toFile();
        // Only the unpacking step runs, with no PDF output, so the font file on disk can be
        // compared directly.
        EpubReader.read(epub, unpacked);
        assertArrayEquals(font, Files.readAllBytes(new File(unpacked, "OEBPS/text/f.ttf").toPath()));
    }
}
