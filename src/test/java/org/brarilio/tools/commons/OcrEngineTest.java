/*
 * Integration tests for OcrEngine that need tesseract on the PATH; the BeforeAll assumption skips
 * the whole class without it. Scans from OcrTestScans are turned into PDFs. run() sets English and
 * 200 dpi, applies the test's options, runs the engine, asserts there is no error and moves the
 * result PDF and text file into the temp directory. The tests check three cases. A typed page must
 * be skipped while the scan behind it gets a text layer in place. A page turned by 90 must get
 * /Rotate 270 and PDF/A output. A page skewed by 3 degrees with dust specks must be straightened
 * and cleaned.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.brarilio.tools.commons.OcrTestScans.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OcrEngineTest {

    @TempDir
    File dir;

    /**
     * Both are reset in BeforeEach because the TempDir is new for each test.
     */
    File result;
    File resultText;

    @BeforeEach
    void resultFiles() {
        result = new File(dir, "result.pdf");
        resultText = new File(dir, "result.txt");
    }

    @BeforeAll
    static void needsTesseract() {
        // A failed assumption in BeforeAll marks every test in the class as skipped instead of
        // failed.
        assumeTrue(onPath("tesseract"), "tesseract is not installed");
    }

    /**
     * Runs the engine on the input with lang "eng" and 200 dpi plus the given options; the result
     * PDF and text file are moved into {@link #dir}.
     */
    OcrEngine run(File input, Consumer<OcrEngine> options) throws IOException {
        OcrEngine ocr = new OcrEngine(input);
        try {
            ocr.setLang("eng");
            ocr.setDpi(200);
            options.accept(ocr);
            // The result files are moved while the engine is still open. close() runs in finally
            // even when an assertion fails, and the engine is returned afterwards so tests can
            // read its stats.
            ocr.run();
            assertNull(ocr.getError());
            Files.move(ocr.getResultPdfFile().toPath(), result.toPath());
            Files.move(ocr.getResultTextFile().toPath(), resultText.toPath());
        } finally {
            ocr.close();
        }
        return ocr;
    }

    static String text(PDDocument doc) throws IOException {
        // Every run of whitespace becomes one space, so phrases broken across lines still match.
        return new PDFTextStripper().getText(doc).replaceAll("\\s+", " ");
    }

    @Test
    void scanGetsTextLayerAtItsPlaceAndTextPageIsSkipped() throws Exception {
        File scanned = toPdf(scan(TEXT), dir, "scan");
        // One page that is text already, before the scanned page.
        File input = new File(dir, "input.pdf");
        try (PDDocument doc = new PDDocument(); PDDocument scanDoc = Loader.loadPDF(scanned)) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                cs.newLineAtOffset(72, 700);
                cs.showText("Typed page with real text");
                cs.endText();
            }
            // The scanned page is imported as the second page, behind the page that already has
            // text.
            doc.importPage(scanDoc.getPage(0));
            doc.save(input);
        }

        OcrEngine ocr = run(input, o -> { });
        // The typed page counts as skipped and the scan as recognised.
        assertEquals(1, ocr.stats.numPagesSkipped);
        assertEquals(1, ocr.stats.numPagesRecognized);

        String txt = Files.readString(resultText.toPath(), StandardCharsets.UTF_8);
        assertTrue(txt.contains("Typed page with real text"), txt);
        assertTrue(txt.contains("Hello world from the scanner"), txt);

        try (PDDocument doc = Loader.loadPDF(result)) {
            assertEquals(2, doc.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            // Starting at page 2 limits the extraction to the scanned page's text layer.
            stripper.setStartPage(2);
            String page2 = stripper.getText(doc);
            assertTrue(page2.contains("Hello world from the scanner"), page2);
            assertTrue(page2.contains("quick brown fox"), page2);
            List<TextPosition> list = positions(doc);
            // reduce keeps the last matching position, so this is the last H found in the
            // document.
            TextPosition hello = list.stream().filter(t -> t.getUnicode().equals("H")).reduce((a, b) -> b).orElseThrow();
            // That H must start within 3 of x 54 in adjusted text direction.
            assertEquals(54, hello.getXDirAdj(), 3);
        }
    }

    @Test
    void pageTurnedBy90GetsRotateAndUprightText() throws Exception {
        File input = toPdf(turned90(scan(TEXT)), dir, "turned");
        run(input, o -> {
            o.setAutoRotatePages(true);
            o.setGeneratePdfA(true);
        });
        try (PDDocument doc = Loader.loadPDF(result)) {
            // The scan is turned clockwise, so its lines run down the page: turning the page
            // counter-clockwise (/Rotate 270) makes them upright.
            assertEquals(270, doc.getPage(0).getRotation());
            String text = text(doc);
            assertTrue(text.contains("Hello world from the scanner"), text);
            // the PDF/A step went through the distiller
            assertTrue(new String(doc.getDocumentCatalog().getMetadata().toByteArray(), StandardCharsets.UTF_8)
                    .contains("pdfaid:part"));
            assertEquals(1, doc.getDocumentCatalog().getOutputIntents().size());
        }
    }

    /** Dark pixels in the band below the text, where only the specks are. */
    static int darkBelowText(BufferedImage bim) {
        // Counts pixels whose blue byte is under 128, from row 560 to the bottom.
        int dark = 0;
        for (int y = 560; y < bim.getHeight(); y++) {
            for (int x = 0; x < bim.getWidth(); x++) {
                dark += (bim.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
            }
        }
        return dark;
    }

    @Test
    void deskewAndCleanStraightenPageTurnedBy3() throws Exception {
        BufferedImage skewed = ImageUtils.rotateImage(scan(TEXT), 3);
        // Specks of dust, which unpaper's noise filter removes.
        for (int x = 100; x < 1500; x += 100) {
            skewed.getRaster().setSample(x, 640, 0, 0);
            skewed.getRaster().setSample(x + 1, 640, 0, 0);
        }
        assertTrue(darkBelowText(skewed) >= 28);
        File input = toPdf(skewed, dir, "skewed");
        OcrEngine ocr = run(input, o -> {
            o.setDeskew(true);
            o.setClean(true);
        });
        // Every page must have been processed, with none listed as not optimised.
        assertTrue(ocr.getPagesNotOptimized().getPages().isEmpty());
        try (PDDocument doc = Loader.loadPDF(result)) {
            // The first image used on page 0 is the processed scan.
            BufferedImage img = OcrEngine.FindUsedPageImagesEngine.findForPage(doc.getPage(0)).get(0).getImage();
            // The processed scan must have a skew within 0.3 of zero.
            assertEquals(0, new ImageDeskew(img).getSkewAngle(), 0.3);
            // No dark pixel may remain below the text, so all specks are gone.
            assertEquals(0, darkBelowText(img));
            String text = text(doc);
            assertTrue(text.contains("Hello world from the scanner"), text);
        }
    }
}
