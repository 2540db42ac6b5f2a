package org.brarilio.tools.commons.pdfcompressor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Random;

import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfCompressorTest {

    private static final String SANS = "/org/brarilio/tools/commons/resources/fonts/LiberationSans-Regular.ttf";

    @TempDir
    Path dir;

    @Test
    void compressShrinksKeepsTextAndStripsWhatIsAsked() throws IOException {
        File in = dir.resolve("in.pdf").toFile();
        makeRichPdf(in);

        // Thumbnails and PieceInfo are kept so the stripping pass below has something to remove.
        // Per the assertions, the other extras survive with no setting.
        PdfCompressor keep = new PdfCompressor();
        keep.setRemoveThumbnails(false);
        keep.setRemovePieceInfo(false);
        File kept = dir.resolve("kept.pdf").toFile();
        keep.compress(in, kept);
        // The 1600 px image drawn at 200 pt is 576 dpi, which leaves room to land under half the
        // input size.
        assertTrue(kept.length() < in.length() / 2, kept.length() + " vs " + in.length());
        try (PDDocument doc = Loader.loadPDF(kept)) {
            assertTrue(new PDFTextStripper().getText(doc).contains("Hello compressor"));
            COSDictionary cat = doc.getDocumentCatalog().getCOSObject();
            COSDictionary page = doc.getPage(0).getCOSObject();
            assertNotNull(cat.getDictionaryObject(COSName.METADATA));
            assertNotNull(cat.getDictionaryObject(COSName.OUTLINES));
            assertNotNull(cat.getCOSDictionary(COSName.NAMES));
            assertNotNull(page.getDictionaryObject(COSName.ANNOTS));
            assertNotNull(page.getDictionaryObject(COSName.PIECE_INFO));
            assertNotNull(page.getDictionaryObject(COSName.getPDFName("Thumb")));
        }

        // All strip options plus font subsetting, and the text must still extract afterwards.
        PdfCompressor strip = new PdfCompressor();
        strip.setStripMetadata(true);
        strip.setStripOutputIntents(true);
        strip.setStripAttachments(true);
        strip.setStripAnnotations(true);
        strip.setStripOutline(true);
        strip.setStripMarkedContent(true);
        strip.setSubsetEmbeddedFonts(true);
        File stripped = dir.resolve("stripped.pdf").toFile();
        strip.compress(in, stripped);
        assertTrue(stripped.length() < kept.length(), stripped.length() + " vs " + kept.length());
        try (PDDocument doc = Loader.loadPDF(stripped)) {
            assertTrue(new PDFTextStripper().getText(doc).contains("Hello compressor"));
            COSDictionary cat = doc.getDocumentCatalog().getCOSObject();
            COSDictionary page = doc.getPage(0).getCOSObject();
            assertNull(cat.getDictionaryObject(COSName.METADATA));
            // The Info dictionary goes from the trailer too, not only the catalog XMP.
            assertNull(doc.getDocument().getTrailer().getDictionaryObject(COSName.INFO));
            assertNull(cat.getDictionaryObject(COSName.OUTLINES));
            assertNull(cat.getDictionaryObject(COSName.NAMES));
            assertNull(cat.getDictionaryObject(COSName.MARK_INFO));
            assertNull(page.getDictionaryObject(COSName.ANNOTS));
            assertNull(page.getDictionaryObject(COSName.PIECE_INFO));
            assertNull(page.getDictionaryObject(COSName.getPDFName("Thumb")));
            String content;
            try (InputStream is = doc.getPage(0).getContents()) {
                content = new String(is.readAllBytes(), StandardCharsets.ISO_8859_1);
            }
            // makeRichPdf writes "/P BMC", not BDC. The EMC check still catches any marked-content
            // pair left behind.
            assertFalse(content.contains("BDC") || content.contains("EMC"), content);
        }
    }

    @Test
    void symbolicTrueTypeSubsetKeepsCodeCmaps() throws IOException {
        byte[] sans;
        try (InputStream is = PdfCompressorTest.class.getResourceAsStream(SANS)) {
            sans = is.readAllBytes();
        }
        // The same font with only a Mac Roman (1,0) cmap: no Unicode cmap, a symbolic font.
        byte[] cmap = new byte[4 + 8 + 262];
        // Bytes 0-3 hold the version and numTables 1. The record at 4 holds platform 1, encoding 0
        // and, in bytes 8-11, offset 12.
        cmap[3] = 1;
        cmap[5] = 1;
        cmap[11] = 12;
        // 0x0106 = 262: the 6-byte format 0 header plus 256 one-byte glyph ids starting at byte
        // 18.
        cmap[14] = 1;
        cmap[15] = 6; // format 0, length 262, language 0
        TrueTypeFont orig = new TTFParser().parse(new RandomAccessReadBuffer(sans));
        CmapSubtable mac = orig.getCmap().getSubtable(1, 0);
        for (int code = 0x20; code < 0x7F; code++) {
            // Format 0 stores one byte per code, so the cast keeps only the low 8 bits of each id.
            // Codes outside 0x20 to 0x7E stay at glyph 0.
            cmap[18 + code] = (byte) mac.getGlyphId(code);
        }
        byte[] symbolic = TtfManipulationHelpers.injectTtfTable(sans, "cmap", cmap);

        File in = dir.resolve("sym.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            PDFontDescriptor fd = new PDFontDescriptor(new COSDictionary());
            fd.setFontName("Sym");
            // Flag value 4 is the Symbolic bit.
            fd.setFlags(4);
            fd.setFontBoundingBox(new PDRectangle(-1000, -300, 3000, 1300));
            fd.setAscent(905);
            fd.setDescent(-212);
            fd.setCapHeight(729);
            fd.setStemV(80);
            PDStream file = new PDStream(doc, new java.io.ByteArrayInputStream(symbolic), COSName.FLATE_DECODE);
            // Length1 gives the decoded size of the font program, which is stored
            // Flate-compressed.
            file.getCOSObject().setInt(COSName.LENGTH1, symbolic.length);
            fd.setFontFile2(file);
            COSDictionary font = new COSDictionary();
            font.setItem(COSName.TYPE, COSName.FONT);
            font.setItem(COSName.SUBTYPE, COSName.TRUE_TYPE);
            font.setName(COSName.BASE_FONT, "Sym");
            font.setInt(COSName.FIRST_CHAR, 65);
            font.setInt(COSName.LAST_CHAR, 67);
            // One width per code from FirstChar 65 to LastChar 67, that is, 'A' to 'C'.
            font.setItem(COSName.WIDTHS, COSArray.ofCOSIntegers(java.util.List.of(667, 667, 722)));
            font.setItem(COSName.FONT_DESC, fd);
            PDResources res = new PDResources();
            // There is no /Encoding entry, so with the Symbolic flag codes A to C go straight
            // through the font's (1,0) cmap.
            res.put(COSName.getPDFName("F1"), new PDTrueTypeFont(font));
            page.setResources(res);
            PDStream content = new PDStream(doc);
            try (OutputStream os = content.createOutputStream()) {
                os.write("BT /F1 24 Tf 72 700 Td (ABC) Tj ET".getBytes(StandardCharsets.US_ASCII));
            }
            page.setContents(content);
            doc.save(in);
        }

        PdfCompressor compressor = new PdfCompressor();
        compressor.setSubsetEmbeddedFonts(true);
        File out = dir.resolve("sym-out.pdf").toFile();
        compressor.compress(in, out);

        try (PDDocument doc = Loader.loadPDF(out)) {
            assertTrue(new PDFTextStripper().getText(doc).contains("ABC"));
            PDFont font = doc.getPage(0).getResources().getFont(COSName.getPDFName("F1"));
            TrueTypeFont subset;
            try (InputStream is = font.getFontDescriptor().getFontFile2().createInputStream()) {
                subset = new TTFParser(true).parse(new RandomAccessReadBuffer(is.readAllBytes()));
            }
            // Only three glyphs are used, so the subset must hold under a tenth of the original
            // glyphs.
            assertTrue(subset.getNumberOfGlyphs() < orig.getNumberOfGlyphs() / 10);
            CmapSubtable subMac = subset.getCmap().getSubtable(1, 0);
            CmapSubtable subWin = subset.getCmap().getSubtable(3, 1);
            for (int code = 'A'; code <= 'C'; code++) {
                int newGid = subMac.getGlyphId(code);
                int oldGid = mac.getGlyphId(code);
                // The ids must change. A cmap copied unchanged would then point at the wrong
                // glyphs.
                assertTrue(newGid > 0 && newGid != oldGid, "code " + code + " -> " + newGid);
                // The (3,1) cmap written beside the Mac one maps the same codes to the same new
                // ids.
                assertEquals(newGid, subWin.getGlyphId(code));
                assertEquals(orig.getAdvanceWidth(oldGid), subset.getAdvanceWidth(newGid));
                // The same advance and outline bounds show each code still reaches its own glyph
                // after renumbering.
                assertEquals(orig.getGlyph().getGlyph(oldGid).getBoundingBox().toString(),
                        subset.getGlyph().getGlyph(newGid).getBoundingBox().toString());
            }
        }
    }

    @Test
    void encryptedInputNeedsItsPassword() throws IOException {
        File in = dir.resolve("enc.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            // The owner password comes first and the user password second, so "secret" opens the
            // file.
            StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "secret", new AccessPermission());
            policy.setEncryptionKeyLength(128);
            doc.protect(policy);
            doc.save(in);
        }
        File out = dir.resolve("dec.pdf").toFile();
        PdfCompressor compressor = new PdfCompressor();
        compressor.setOpenPassword("wrong");
        assertThrows(InvalidPasswordException.class, () -> compressor.compress(in, out));

        compressor.setOpenPassword("secret");
        compressor.compress(in, out);
        try (PDDocument doc = Loader.loadPDF(out)) {
            // The output is written without the input's encryption.
            assertFalse(doc.isEncrypted());
        }
    }

    /** One page: text in an embedded TrueType font inside marked content, a large image, and the extras. */
    @Test
    void grayscaleOptionConvertsColoursThroughTheDistiller() throws IOException {
        File in = dir.resolve("colour.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(100, 100));
            doc.addPage(page);
            BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 400; i++) {
                // 0x3070E0 + i runs to 0x30726F at i = 399, carrying from blue into green. Every
                // pixel is coloured and no two pixels match.
                img.setRGB(i % 20, i / 20, 0x3070E0 + i);
            }
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                // A pure red fill beside the image, so both vector colour and image samples must
                // be converted.
                cs.setNonStrokingColor(1f, 0f, 0f);
                cs.addRect(0, 0, 50, 50);
                cs.fill();
                cs.drawImage(LosslessFactory.createFromImage(doc, img), 50, 50, 50, 50);
            }
            doc.save(in);
        }
        PdfCompressor gray = new PdfCompressor();
        gray.setConvertToGrayscale(true);
        File out = dir.resolve("gray.pdf").toFile();
        gray.compress(in, out);
        assertRendersGray(out);
    }

    /** Every pixel of the first page, rendered at 72 dpi, is gray. */
    private static void assertRendersGray(File pdf) throws IOException {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            BufferedImage page = new PDFRenderer(doc).renderImageWithDPI(0, 72);
            for (int y = 0; y < page.getHeight(); y++) {
                for (int x = 0; x < page.getWidth(); x++) {
                    int p = page.getRGB(x, y);
                    // Gray means equal red, green and blue bytes. Alpha in the top byte is
                    // ignored.
                    assertTrue(((p >> 16) & 0xFF) == (p & 0xFF) && ((p >> 8) & 0xFF) == (p & 0xFF),
                            x + "," + y + " " + Integer.toHexString(p));
                }
            }
        }
    }

    /** A square colour gradient of the given size, changing every {@code step} pixels, with a little noise. */
    private static BufferedImage noisyPhoto(int size, int step) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        // A fixed seed keeps the image, and so the file sizes, the same on every run.
        Random rnd = new Random(1);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Red is x / step and green is y / step, so size / step must stay under 256 or the
                // value spills into the byte above. Noise of 0 to 7 on a blue of 128 never
                // carries.
                img.setRGB(x, y, ((x / step) << 16 | (y / step) << 8 | 128) + rnd.nextInt(8));
            }
        }
        return img;
    }

    private static void makeRichPdf(File file) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            PDFont font;
            try (InputStream is = PdfCompressorTest.class.getResourceAsStream(SANS)) {
                // false embeds the whole font, so subsetting has glyphs to drop.
                font = PDType0Font.load(doc, is, false);
            }
            BufferedImage img = noisyPhoto(1600, 7);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginMarkedContent(COSName.P);
                cs.beginText();
                cs.setFont(font, 18);
                cs.newLineAtOffset(72, 760);
                cs.showText("Hello compressor");
                cs.endText();
                cs.endMarkedContent();
                cs.drawImage(LosslessFactory.createFromImage(doc, img), 72, 400, 200, 200);
            }
            doc.getDocumentInformation().setTitle("Title");
            PDMetadata xmp = new PDMetadata(doc);
            xmp.importXMPMetadata("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"/>".getBytes(StandardCharsets.UTF_8));
            doc.getDocumentCatalog().setMetadata(xmp);
            COSDictionary markInfo = new COSDictionary();
            markInfo.setBoolean(COSName.getPDFName("Marked"), true);
            doc.getDocumentCatalog().getCOSObject().setItem(COSName.MARK_INFO, markInfo);

            PDDocumentOutline outline = new PDDocumentOutline();
            PDOutlineItem item = new PDOutlineItem();
            item.setTitle("Start");
            item.setDestination(page);
            outline.addLast(item);
            doc.getDocumentCatalog().setDocumentOutline(outline);

            PDAnnotationText note = new PDAnnotationText();
            note.setRectangle(new PDRectangle(300, 700, 20, 20));
            note.setContents("note");
            page.getAnnotations().add(note);

            COSStream embedded = doc.getDocument().createCOSStream();
            try (OutputStream os = embedded.createOutputStream()) {
                os.write("attached".getBytes(StandardCharsets.US_ASCII));
            }
            COSDictionary ef = new COSDictionary();
            ef.setItem(COSName.F, embedded);
            COSDictionary spec = new COSDictionary();
            spec.setItem(COSName.TYPE, COSName.FILESPEC);
            // The name tree's Names array alternates keys and values.
            spec.setString(COSName.F, "a.txt");
            spec.setItem(COSName.EF, ef);
            COSArray names = new COSArray();
            names.add(new org.apache.pdfbox.cos.COSString("a.txt"));
            names.add(spec);
            COSDictionary tree = new COSDictionary();
            tree.setItem(COSName.NAMES, names);
            COSDictionary nameDict = new COSDictionary();
            nameDict.setItem(COSName.EMBEDDED_FILES, tree);
            doc.getDocumentCatalog().getCOSObject().setItem(COSName.NAMES, nameDict);

            COSDictionary pieceInfo = new COSDictionary();
            pieceInfo.setItem(COSName.getPDFName("App"), new COSDictionary());
            page.getCOSObject().setItem(COSName.PIECE_INFO, pieceInfo);
            // An empty thumbnail stream, present only so its removal can be checked.
            page.getCOSObject().setItem(COSName.getPDFName("Thumb"), doc.getDocument().createCOSStream());
            doc.save(file);
        }
    }

    @Test
    void grayImagesOptionMakesAColouredIndexedImageGray() throws IOException {
        File in = dir.resolve("indexed.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(100, 100));
            doc.addPage(page);
            COSStream indexed = doc.getDocument().createCOSStream();
            try (OutputStream os = indexed.createOutputStream()) {
                byte[] samples = new byte[64 * 64];
                for (int i = 0; i < samples.length; i++) {
                    // Indices 0 and 1 alternate every 8 samples, giving 8 px stripes along each 64
                    // px row.
                    samples[i] = (byte) ((i / 8) % 2);
                }
                os.write(samples);
            }
            indexed.setItem(COSName.TYPE, COSName.XOBJECT);
            indexed.setItem(COSName.SUBTYPE, COSName.IMAGE);
            indexed.setInt(COSName.WIDTH, 64);
            indexed.setInt(COSName.HEIGHT, 64);
            indexed.setInt(COSName.BITS_PER_COMPONENT, 8);
            COSArray palette = new COSArray();
            palette.add(COSName.INDEXED);
            palette.add(COSName.DEVICERGB);
            palette.add(org.apache.pdfbox.cos.COSInteger.ONE);
            // hival 1 with a 6-byte lookup: index 0 is red and index 1 is blue.
            palette.add(new org.apache.pdfbox.cos.COSString(new byte[]{(byte) 255, 0, 0, 0, 0, (byte) 255}));
            indexed.setItem(COSName.COLORSPACE, palette);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.drawImage(new PDImageXObject(new PDStream(indexed), null), 0, 0, 100, 100);
            }
            doc.save(in);
        }
        PdfCompressor gray = new PdfCompressor();
        gray.setConvertImagesToGrayscale(true);
        File out = dir.resolve("indexed-gray.pdf").toFile();
        gray.compress(in, out);
        assertRendersGray(out);
    }

    @Test
    void qualityZeroDownscalesWithoutJpeg() throws IOException {
        File in = dir.resolve("photo.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(100, 100));
            doc.addPage(page);
            BufferedImage img = noisyPhoto(300, 2);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.drawImage(LosslessFactory.createFromImage(doc, img), 0, 0, 50, 50);
            }
            doc.save(in);
        }
        PdfCompressor lossless = new PdfCompressor();
        // Quality 0 must still downscale, just without DCT. 300 px drawn at 50 pt is 432 dpi, and
        // the expected 100 px there is 144 dpi.
        lossless.setJpegQuality(0f);
        File out = dir.resolve("photo-out.pdf").toFile();
        lossless.compress(in, out);
        try (PDDocument doc = Loader.loadPDF(out)) {
            PDResources res = doc.getPage(0).getResources();
            PDImageXObject img = (PDImageXObject) res.getXObject(res.getXObjectNames().iterator().next());
            assertEquals(100, img.getWidth());
            assertFalse(img.getStream().getFilters().contains(COSName.DCT_DECODE), img.getStream().getFilters().toString());
        }
    }

    @Test
    void contentOptimizerKeepsNonAsciiResourceNames() {
        // 'é' is one Latin-1 byte, so the name holds a single non-ASCII byte through the byte
        // round trip.
        String content = "BT /F\u00e9 12 Tf 10 10 Td (a) Tj ET\nBT /F\u00e9 12 Tf 10 30 Td (b) Tj ET\n";
        byte[] out = PdfContentStreamOptimizer.optimize(content.getBytes(StandardCharsets.ISO_8859_1));
        String result = new String(out, StandardCharsets.ISO_8859_1);
        assertTrue(result.contains("/F\u00e9 12 Tf"), result);
    }

    @Test
    void toUnicodeEntriesBesideSurrogatePairTargetsAreKept() {
        java.util.Map<Integer, Integer> out = new java.util.HashMap<>();
        // Codes 1 and 3 map to surrogate pairs and are left out, but codes 2, 4, 5 and 6 beside
        // them must still be read. The array form maps 4 to 0x42, and the plain range maps 5 to
        // 0x43 and 6 to 0x44.
        FontSubsetSupport.parseToUnicodeCMap("2 beginbfchar\n<0001> <D835DC00>\n<0002> <0041>\nendbfchar\n"
                + "2 beginbfrange\n<0003> <0004> [<D835DC01> <0042>]\n<0005> <0006> <0043>\nendbfrange\n", out);
        assertEquals(0x41, out.get(2));
        assertEquals(0x42, out.get(4));
        assertEquals(0x44, out.get(6));
        assertFalse(out.containsKey(1));
    }

    @Test
    void imageSharedByTwoPagesKeepsTheResolutionOfItsLargerUse() throws IOException {
        File in = dir.resolve("shared.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            BufferedImage img = noisyPhoto(300, 2);
            PDImageXObject shared = LosslessFactory.createFromImage(doc, img);
            // drawn at 50 pt (432 dpi) on the first page and at 300 pt (72 dpi) on the second
            for (int size : new int[]{50, 300}) {
                PDPage page = new PDPage(new PDRectangle(300, 300));
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.drawImage(shared, 0, 0, size, size);
                }
            }
            doc.save(in);
        }
        File out = dir.resolve("shared-out.pdf").toFile();
        new PdfCompressor().compress(in, out);
        try (PDDocument doc = Loader.loadPDF(out)) {
            PDResources res = doc.getPage(1).getResources();
            PDImageXObject img = (PDImageXObject) res.getXObject(res.getXObjectNames().iterator().next());
            // The 300 pt use needs all 300 px at 72 dpi. Sizing by the 50 pt use alone would
            // shrink the image.
            assertEquals(300, img.getWidth());
        }
    }

    @Test
    void uncompressedStencilMaskStaysAStencilMask() throws IOException {
        File in = dir.resolve("stencil.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(100, 100));
            doc.addPage(page);
            COSStream stencil = doc.getDocument().createCOSStream();
            // The raw stream has no filter, so the samples stay uncompressed.
            try (OutputStream os = stencil.createRawOutputStream()) {
                byte[] samples = new byte[64 * 512];
                for (int i = 0; i < samples.length; i++) {
                    // 512 rows of 64 bytes at one bit per pixel, with i / 64 as the row. Bands of
                    // 16 rows alternate between all-0 and all-1 bits.
                    samples[i] = (byte) ((i / 64 / 16) % 2 == 0 ? 0x00 : 0xFF);
                }
                os.write(samples);
            }
            stencil.setItem(COSName.TYPE, COSName.XOBJECT);
            stencil.setItem(COSName.SUBTYPE, COSName.IMAGE);
            stencil.setInt(COSName.WIDTH, 512);
            stencil.setInt(COSName.HEIGHT, 512);
            stencil.setInt(COSName.BITS_PER_COMPONENT, 1);
            stencil.setBoolean(COSName.IMAGE_MASK, true);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.drawImage(new PDImageXObject(new PDStream(stencil), null), 0, 0, 100, 100);
            }
            doc.save(in);
        }
        File out = dir.resolve("stencil-out.pdf").toFile();
        new PdfCompressor().compress(in, out);
        try (PDDocument doc = Loader.loadPDF(out)) {
            PDResources res = doc.getPage(0).getResources();
            PDImageXObject img = (PDImageXObject) res.getXObject(res.getXObjectNames().iterator().next());
            assertTrue(img.isStencil());
            assertEquals(1, img.getBitsPerComponent());
            // A stencil mask paints in the current fill colour, so it must carry no ColorSpace.
            assertNull(img.getCOSObject().getItem(COSName.COLORSPACE));
        }
    }

    @Test
    void textShownWithQuoteOperatorsIsCapturedOnce() throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(200, 200));
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new org.apache.pdfbox.pdmodel.font.PDType1Font(
                        org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName.HELVETICA), 12);
                // ' and " move down by the leading before showing, so the leading must be set.
                cs.setLeading(14);
                cs.newLineAtOffset(20, 150);
                cs.showText("one");
                // ' shows "two" on the next line. " sets word spacing 1 and character spacing 0,
                // then does the same for "three".
                cs.appendRawCommands("(two) '\n1 0 (three) \"\n");
                cs.endText();
            }
            java.util.List<CapturedTextOp> ops = new java.util.ArrayList<>();
            new TextCapturingRenderer(doc, ops).renderImageWithDPI(0, 72, org.apache.pdfbox.rendering.ImageType.ARGB);
            // One op per show operator (Tj, ' and "), with none extra for the line moves the
            // quotes imply.
            assertEquals(3, ops.size());
        }
    }
}
