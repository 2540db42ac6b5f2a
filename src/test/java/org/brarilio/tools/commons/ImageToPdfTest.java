/*
 * Runs ImageToPdf end to end. Images are written as files into a temp directory, converted, saved
 * as out.pdf and loaded again, and the page images are then inspected through pageImages. A JPEG
 * must be embedded byte for byte as DCTDecode, and a three-page TIFF must give three pages of the
 * right sizes. Bilevel pages must become CCITT or JBIG2 with identical pixels. Damaged input is
 * tested too: a cut PNG is rejected and adds no page, while a cut JPEG still gives a page and is
 * listed as incomplete.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageToPdfTest {

    /**
     * JUnit gives each test a fresh directory, so convert can always write out.pdf into it.
     */
    @TempDir
    File dir;

    static BufferedImage photo(int w, int h) {
        // A red-to-blue gradient has no flat areas, like a photo, so it suits JPEG and LZW rather
        // than bilevel codecs.
        BufferedImage bim = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bim.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.RED, w, h, Color.BLUE));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return bim;
    }

    /** Lines of random letters, so that no codec finds whole repeated rows. */
    static BufferedImage text(int w, int h, int type) {
        BufferedImage bim = new BufferedImage(w, h, type);
        Graphics2D g = bim.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SERIF, Font.PLAIN, 16));
        Random r = new Random(5);
        // One line every 22 pixels from y 20, each w/9 characters long; a width of 400 gives 44
        // characters.
        for (int y = 20; y < h; y += 22) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < w / 9; i++) {
                line.append(i % 7 == 6 ? ' ' : (char) ('a' + r.nextInt(26)));
            }
            g.drawString(line.toString(), 5, y);
        }
        g.dispose();
        return bim;
    }

    /**
     * Every XObject is cast to an image, so any form XObject would fail here. The list order
     * follows pages, then resource names.
     */
    private static List<PDImageXObject> pageImages(PDDocument doc) throws IOException {
        List<PDImageXObject> images = new ArrayList<>();
        for (PDPage page : doc.getPages()) {
            for (COSName name : page.getResources().getXObjectNames()) {
                images.add((PDImageXObject) page.getResources().getXObject(name));
            }
        }
        return images;
    }

    private File convert(File... files) throws IOException {
        File pdf = new File(dir, "out.pdf");
        // try-with-resources closes the converter after save, and the files are added in the order
        // given.
        try (ImageToPdf imgToPdf = new ImageToPdf()) {
            for (File f : files) {
                imgToPdf.addImage(f);
            }
            imgToPdf.save(pdf);
        }
        return pdf;
    }

    @Test
    void jpegIsPassedThrough() throws Exception {
        File jpg = new File(dir, "photo.jpg");
        ImageIO.write(photo(120, 80), "jpeg", jpg);
        try (PDDocument doc = Loader.loadPDF(convert(jpg))) {
            PDImageXObject img = pageImages(doc).get(0);
            // FILTER holds a single name here, so DCTDecode means the JPEG was stored without any
            // other filter.
            assertEquals(COSName.DCT_DECODE, img.getCOSObject().getItem(COSName.FILTER));
            // The raw, undecoded stream must equal the file, which shows the JPEG was not
            // re-encoded.
            try (InputStream in = img.getCOSObject().createRawInputStream()) {
                assertArrayEquals(Files.readAllBytes(jpg.toPath()), in.readAllBytes());
            }
        }
    }

    @Test
    void multiPageTiffGivesOnePagePerImage() throws Exception {
        File tif = new File(dir, "pages.tif");
        BufferedImage[] pages = {photo(100, 60), text(300, 100, BufferedImage.TYPE_BYTE_BINARY),
                text(80, 50, BufferedImage.TYPE_BYTE_GRAY)};
        // The first TIFF writer ImageIO offers writes a sequence, so each image becomes its own
        // page in the file.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(tif)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (BufferedImage page : pages) {
                ImageWriteParam param = writer.getDefaultWriteParam();
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                // The bilevel page is stored as CCITT T.6 (G4), and the others as LZW.
                param.setCompressionType(page.getType() == BufferedImage.TYPE_BYTE_BINARY ? "CCITT T.6" : "LZW");
                writer.writeToSequence(new IIOImage(page, null, null), param);
            }
            writer.endWriteSequence();
        }
        writer.dispose();
        try (PDDocument doc = Loader.loadPDF(convert(tif))) {
            List<PDImageXObject> images = pageImages(doc);
            assertEquals(3, doc.getNumberOfPages());
            for (int i = 0; i < 3; i++) {
                assertEquals(pages[i].getWidth(), images.get(i).getWidth());
                assertEquals(pages[i].getHeight(), images.get(i).getHeight());
            }
            // the G4 page stays CCITT or becomes the smaller JBIG2
            COSName filter = (COSName) images.get(1).getCOSObject().getItem(COSName.FILTER);
            assertTrue(Arrays.asList(COSName.CCITTFAX_DECODE, COSName.JBIG2_DECODE).contains(filter), filter.getName());
            // Whichever filter is chosen, the bilevel page must stay 1 bit per component.
            assertEquals(1, images.get(1).getBitsPerComponent());
            assertSamePixels(pages[1], images.get(1).getImage());
        }
    }

    @Test
    void bilevelPngBecomesJbig2WithTheSamePixels() throws Exception {
        BufferedImage bim = text(400, 120, BufferedImage.TYPE_BYTE_BINARY);
        File png = new File(dir, "scan.png");
        ImageIO.write(bim, "png", png);
        try (PDDocument doc = Loader.loadPDF(convert(png))) {
            PDImageXObject img = pageImages(doc).get(0);
            assertEquals(COSName.JBIG2_DECODE, img.getCOSObject().getItem(COSName.FILTER));
            assertSamePixels(bim, img.getImage());
        }
    }

    /**
     * Asserts pixel by pixel with alpha masked off, so a failure names the x,y of the first
     * differing pixel.
     */
    static void assertSamePixels(BufferedImage expected, BufferedImage actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                assertEquals(expected.getRGB(x, y) & 0xFFFFFF, actual.getRGB(x, y) & 0xFFFFFF, x + "," + y);
            }
        }
    }

    @Test
    void damagedFiles() throws Exception {
        File png = new File(dir, "cut.png");
        ImageIO.write(photo(200, 150), "png", png);
        byte[] data = Files.readAllBytes(png.toPath());
        // Only the first half of the PNG's bytes is kept.
        Files.write(png.toPath(), Arrays.copyOf(data, data.length / 2));
        try (ImageToPdf imgToPdf = new ImageToPdf()) {
            // The failed PNG must throw and must not leave a page behind.
            assertThrows(IOException.class, () -> imgToPdf.addImage(png));
            assertEquals(0, imgToPdf.getDocument().getNumberOfPages());
        }

        // a cut off JPEG keeps its readable part and is reported as incomplete
        File jpg = new File(dir, "cut.jpg");
        ImageIO.write(photo(200, 150), "jpeg", jpg);
        data = Files.readAllBytes(jpg.toPath());
        // Cut the same way as the PNG, the JPEG is expected to behave differently.
        Files.write(jpg.toPath(), Arrays.copyOf(data, data.length / 2));
        try (ImageToPdf imgToPdf = new ImageToPdf()) {
            // No exception is expected here.
            imgToPdf.addImage(jpg);
            assertEquals(1, imgToPdf.getDocument().getNumberOfPages());
            assertEquals(List.of(jpg), imgToPdf.getIncompleteImages());
        }
    }
}
