/*
 * Builds small PDFs with PDFBox whose pages mix visible text, full-page images, invisible text
 * over images, empty pages and a tiny filled square. It then checks how PdfTextCheck classifies
 * whole documents and which page indexes BlankPageDetector reports at two tolerances. The pdf
 * helper saves each file in the JUnit temp folder under a name made from its page kinds, and the
 * tests reload it from disk.
 */
package org.brarilio.tools.commons.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PdfTextCheck and BlankPageDetector. */
class PdfTextCheckTest {

    @TempDir
    File dir;

    /**
     * Pages of the kinds: "text" (visible text), "scan" (full page image, a few visible words),
     * "ocr" (full page image under 100 invisible words), "blank", "speck" (a 10 pt square).
     */
    private File pdf(String... kinds) throws IOException {
        // The file name joins the kinds, so calls with the same kinds write to the same file.
        File f = new File(dir, String.join("-", kinds) + ".pdf");
        try (PDDocument doc = new PDDocument()) {
            // A freshly created gray raster has every pixel zero. It is stretched over the full
            // 595 x 842 A4 page on scan and ocr pages.
            BufferedImage gray = new BufferedImage(40, 60, BufferedImage.TYPE_BYTE_GRAY);
            for (String kind : kinds) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    // The image is drawn first, so any later text is painted over it.
                    if (kind.equals("scan") || kind.equals("ocr")) {
                        cs.drawImage(LosslessFactory.createFromImage(doc, gray), 0, 0, 595, 842);
                    }
                    if (kind.equals("speck")) {
                        cs.addRect(300, 400, 10, 10);
                        cs.fill();
                    }
                    // continue skips the text block. The try-with-resources still closes the
                    // content stream, leaving these pages with no text at all.
                    if (kind.equals("blank") || kind.equals("speck")) {
                        continue;
                    }
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
                    cs.newLineAtOffset(40, 800);
                    cs.setLeading(12);
                    if (kind.equals("ocr")) {
                        // Rendering mode NEITHER paints no glyphs, but the words still exist as
                        // extractable text, like a hidden OCR layer over the image.
                        cs.setRenderingMode(RenderingMode.NEITHER);
                    }
                    // Scan pages get only 3 visible words; text and ocr pages get 100.
                    int words = kind.equals("scan") ? 3 : 100;
                    for (int w = 0; w < words; w++) {
                        cs.showText("word" + w + " ");
                        // A new line starts after every tenth word, so 100 words fill 10 lines
                        // spaced 12 points apart.
                        if (w % 10 == 9) {
                            cs.newLine();
                        }
                    }
                    cs.endText();
                }
            }
            doc.save(f);
        }
        return f;
    }

    @Test
    void tellsTextOcrLayerAndScanApart() throws IOException {
        PdfTextCheck.Result text = PdfTextCheck.check(pdf("text", "text"));
        assertTrue(text.complete());
        assertFalse(text.noText());
        assertFalse(text.scanned());
        assertFalse(text.ocrLayer());

        PdfTextCheck.Result ocr = PdfTextCheck.check(pdf("ocr", "ocr"));
        assertFalse(ocr.scanned());
        assertTrue(ocr.ocrLayer());
        // Both pages count as scans with a text layer.
        assertEquals(2, ocr.ocrLayerScans);

        PdfTextCheck.Result scan = PdfTextCheck.check(pdf("scan", "scan"));
        assertTrue(scan.scanned());
        assertEquals(2, scan.scans);

        PdfTextCheck.Result none = PdfTextCheck.check(pdf("blank"));
        assertTrue(none.noText());
        assertFalse(none.scanned());
    }

    @Test
    void blankPageDetectorToleratesSpecksButNotText() throws IOException {
        try (PDDocument doc = Loader.loadPDF(pdf("text", "blank", "speck", "scan"))) {
            // Page indexes start at 0. At normal tolerance the empty page (1) and the speck page
            // (2) both count as blank; strict tolerance accepts only the empty one. The scan page,
            // covered by its image, is never reported.
            assertEquals(List.of(1, 2), BlankPageDetector.find(doc, BlankPageDetector.maxInk(BlankPageDetector.TOLERANCE_NORMAL)));
            assertEquals(List.of(1), BlankPageDetector.find(doc, BlankPageDetector.maxInk(BlankPageDetector.TOLERANCE_STRICT)));
        }
    }
}
