/*
 * Builds a three-page input: a scan on grey paper turned by 3 degrees, a page of typed text, and a
 * page drawing one image twice. It runs OcrPdfOptimize on that input with deskew and background
 * removal switched on. Only the two-image page may be reported as skipped. The first page's image
 * must come out straight with white paper, and that page must still carry no text.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OcrPdfOptimizeTest {

    @TempDir
    File dir;

    @Test
    void deskewsAndCleansScanWithoutOcrAndRecordsSkippedPages() throws Exception {
        // Page 1: a scan on grey paper, turned by 3 degrees.
        BufferedImage scan = OcrTestScans.scan(OcrTestScans.TEXT);
        // scan() gives a single-band gray image, so clamping band 0 to at most 200 turns the white
        // paper grey while the dark text stays below that value.
        for (int y = 0; y < scan.getHeight(); y++) {
            for (int x = 0; x < scan.getWidth(); x++) {
                scan.getRaster().setSample(x, y, 0, Math.min(scan.getRaster().getSample(x, y, 0), 200));
            }
        }
        File input = new File(dir, "in.pdf");
        // Page one is the rotated scan made into a PDF at 200 dpi; the two other pages are
        // appended to that document before it is saved as the input.
        try (PDDocument doc = Loader.loadPDF(OcrTestScans.toPdf(ImageUtils.rotateImage(scan, 3), dir, "scan"))) {
            // Page 2: text only. Page 3: two small images.
            PDPage text = new PDPage(PDRectangle.A4);
            doc.addPage(text);
            try (PDPageContentStream cs = new PDPageContentStream(doc, text)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                cs.newLineAtOffset(72, 700);
                cs.showText("Typed page");
                cs.endText();
            }
            PDPage images = new PDPage(PDRectangle.A4);
            doc.addPage(images);
            PDImageXObject img = LosslessFactory.createFromImage(doc, OcrTestScans.scan("Small"));
            try (PDPageContentStream cs = new PDPageContentStream(doc, images)) {
                // The same XObject is drawn twice, so the page holds two image placements.
                cs.drawImage(img, 72, 600, 165, 70);
                cs.drawImage(img, 72, 400, 165, 70);
            }
            doc.save(input);
        }

        File output = new File(dir, "out.pdf");
        OcrPdfOptimize optimize = new OcrPdfOptimize(input, output);
        optimize.setDeskew(true);
        // A limit of 15 degrees leaves room for the 3 degree turn of the scan.
        optimize.setMaxSkewAngle(15);
        optimize.setRemoveBackground(true);
        optimize.optimize();

        // The key counts pages from 1: only page 3 is reported, with MULTIPLE_IMAGES, and the
        // text-only page 2 is absent from the map.
        assertEquals(Map.of(3, OcrOptimizeSkips.Reason.MULTIPLE_IMAGES), optimize.getPagesNotOptimized().getPages());
        try (PDDocument doc = Loader.loadPDF(output)) {
            BufferedImage page1 = OcrPdfOptimize.FindUsedPageImagesEngine.findForPage(doc.getPage(0)).get(0).getImage();
            // Measuring the skew of the output image again must give about 0, within 0.3 degrees.
            assertEquals(0, new ImageDeskew(page1).getSkewAngle(), 0.3);
            // The grey paper became white.
            assertEquals(0xFFFFFF, page1.getRGB(800, 600) & 0xFFFFFF);
            PDFTextStripper stripper = new PDFTextStripper();
            // Ending extraction at page one keeps the typed text of page two out of the check.
            stripper.setEndPage(1);
            assertTrue(stripper.getText(doc).isBlank());
        }
    }
}
