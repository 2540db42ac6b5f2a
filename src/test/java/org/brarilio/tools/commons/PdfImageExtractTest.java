/*
 * Checks PdfImageExtract, which writes the images of a PDF to files, and PdfImagePlacements, which
 * lists per page where images are drawn. The cases expect JPEG data to come out byte for byte,
 * strips drawn edge to edge to come back as one picture, an image inside a form to be listed on
 * every page that draws the form, and an image that cannot be decoded to raise the error count.
 * ImageToPdfTest supplies the test picture and the pixel comparison.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDFormContentStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfImageExtractTest {

    @TempDir
    File dir;

    @Test
    void jpegPassesThroughAndStripsAreJoined() throws Exception {
        File jpg = new File(dir, "photo.jpg");
        ImageIO.write(ImageToPdfTest.photo(120, 80), "jpeg", jpg);
        BufferedImage whole = ImageToPdfTest.photo(90, 60);
        File pdf = new File(dir, "in.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                // JPEGFactory.createFromStream keeps the JPEG stream as given, which lets the
                // final byte comparison with the source file hold.
                cs.drawImage(JPEGFactory.createFromStream(doc, Files.newInputStream(jpg.toPath())), 300, 500, 120, 80);
                // three strips of 20 rows, top strip highest, drawn edge to edge
                for (int i = 0; i < 3; i++) {
                    BufferedImage strip = whole.getSubimage(0, i * 20, 90, 20);
                    // Placing each strip at y 140 - i*20 gives 140..160, 120..140 and 100..120, so
                    // each strip's bottom edge meets the top of the next one, and image row 0 ends
                    // up highest on the page.
                    cs.drawImage(LosslessFactory.createFromImage(doc, strip), 100, 140 - i * 20, 90, 20);
                }
            }
            doc.save(pdf);
        }
        PdfImageExtract extract = extract(pdf);
        assertEquals(0, extract.getErrCnt());
        List<File> files = extract.getImgFiles();
        // Two files are expected: the passed-through JPEG and one image joined from the three
        // strips.
        assertEquals(2, files.size(), files.toString());
        File jpgOut = files.stream().filter(f -> f.getName().endsWith(".jpg")).findFirst().orElseThrow();
        assertArrayEquals(Files.readAllBytes(jpg.toPath()), Files.readAllBytes(jpgOut.toPath()));
        File joined = files.stream().filter(f -> !f.equals(jpgOut)).findFirst().orElseThrow();
        // The joined file must match the unsplit 90 by 60 picture pixel for pixel.
        ImageToPdfTest.assertSamePixels(whole, ImageIO.read(joined));
    }

    @Test
    void formImagePlacementsAreListedOnEveryPage() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDFormXObject form = new PDFormXObject(doc);
            form.setBBox(new PDRectangle(0, 0, 100, 100));
            form.setResources(new PDResources());
            try (PDFormContentStream fs = new PDFormContentStream(form)) {
                fs.drawImage(LosslessFactory.createFromImage(doc, ImageToPdfTest.photo(10, 10)), 0, 0, 50, 50);
            }
            for (int i = 0; i < 2; i++) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.drawForm(form);
                }
            }
            // The form and its single image exist once, yet each page that draws the form gets its
            // own placement.
            List<List<PdfImagePlacements.Placement>> pages = PdfImagePlacements.collect(doc).getPagePlacements();
            assertEquals(1, pages.get(0).size());
            assertEquals(1, pages.get(1).size());
        }
    }

    @Test
    void undecodableImageIsCountedAsError() throws Exception {
        File pdf = new File(dir, "broken.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDImageXObject img = LosslessFactory.createFromImage(doc, ImageToPdfTest.photo(30, 20));
            // Setting a colour space name that is not defined makes decoding fail once the
            // extractor reads the image.
            img.getCOSObject().setName(COSName.COLORSPACE, "NoSuchColorSpace");
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.drawImage(img, 100, 100, 30, 20);
            }
            doc.save(pdf);
        }
        // The failure shows up in the error count; extractImages does not throw for it.
        assertEquals(1, extract(pdf).getErrCnt());
    }

    @Test
    void sideBySideStripsAreJoined() throws Exception {
        BufferedImage whole = ImageToPdfTest.photo(90, 60);
        File pdf = new File(dir, "row.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                // three strips of 30 columns, left to right, drawn edge to edge
                for (int i = 0; i < 3; i++) {
                    BufferedImage strip = whole.getSubimage(i * 30, 0, 30, 60);
                    // Placing the strips at x 100 + i*30 gives 100..130, 130..160 and 160..190,
                    // edges touching, all 60 high at y 100.
                    cs.drawImage(LosslessFactory.createFromImage(doc, strip), 100 + i * 30, 100, 30, 60);
                }
            }
            doc.save(pdf);
        }
        List<File> files = extract(pdf).getImgFiles();
        // The three side-by-side strips must give exactly one output file.
        assertEquals(1, files.size(), files.toString());
        ImageToPdfTest.assertSamePixels(whole, ImageIO.read(files.get(0)));
    }

    /** The extraction of the pdf's images into the test folder, with strip joining on. */
    private PdfImageExtract extract(File pdf) throws Exception {
        // Overriding makeImageFile sends each file into the test folder as img<index>.<ext>, so
        // the test can find and read them.
        PdfImageExtract extract = new PdfImageExtract(pdf) {
            @Override
            protected File makeImageFile(int fileIndex, String fileExt) {
                return new File(dir, "img" + fileIndex + "." + fileExt);
            }
        };
        // The error count and the file list are read only after this call.
        extract.extractImages();
        return extract;
    }
}
