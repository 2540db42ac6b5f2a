package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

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

    File result;
    File resultText;

    @BeforeEach
    void resultFiles() {
        result = new File(dir, "result.pdf");
        resultText = new File(dir, "result.txt");
    }

    @BeforeAll
    static void needsTesseract() {
        assumeTrue(onPath("tesseract"), "tesseract is not installed");
    }

    static boolean onPath(String program) {
        for (String d : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (new File(d, program).canExecute()) {
                return true;
            }
        }
        return false;
    }

    /** A 200-dpi gray scan, 1654 × 700 px, with lines of text from x = 150 px (54 pt). */
    static BufferedImage scan(String... lines) {
        BufferedImage bim = new BufferedImage(1654, 700, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = bim.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, bim.getWidth(), bim.getHeight());
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 42));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 150, 150 + 70 * i);
        }
        g.dispose();
        return bim;
    }

    static final String[] TEXT = {"Hello world from the scanner", "The quick brown fox jumps over",
            "the lazy dog and runs away", "Pack my box with five dozen jugs"};

    /** The image through ImageToPdf at 200 dpi, page size taken from the image. */
    static File toPdf(BufferedImage bim, File dir, String name) throws IOException {
        File png = new File(dir, name + ".png");
        ImageIO.write(bim, "png", png);
        File pdf = new File(dir, name + ".pdf");
        try (ImageToPdf imgToPdf = new ImageToPdf()) {
            imgToPdf.setUsePageSize(false);
            imgToPdf.setDpi(200);
            imgToPdf.addImage(png);
            imgToPdf.save(pdf);
        }
        return pdf;
    }

    static BufferedImage turned90(BufferedImage bim) {
        BufferedImage out = new BufferedImage(bim.getHeight(), bim.getWidth(), bim.getType());
        for (int y = 0; y < bim.getHeight(); y++) {
            for (int x = 0; x < bim.getWidth(); x++) {
                out.setRGB(bim.getHeight() - 1 - y, x, bim.getRGB(x, y));
            }
        }
        return out;
    }

    /** Every text position of the document. */
    static List<TextPosition> positions(PDDocument doc) throws IOException {
        List<TextPosition> list = new ArrayList<>();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void processTextPosition(TextPosition text) {
                list.add(text);
                super.processTextPosition(text);
            }
        };
        stripper.writeText(doc, new StringWriter());
        return list;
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
            doc.importPage(scanDoc.getPage(0));
            doc.save(input);
        }

        OcrEngine ocr = run(input, o -> { });
        assertEquals(1, ocr.stats.numPagesSkipped);
        assertEquals(1, ocr.stats.numPagesRecognized);

        String txt = Files.readString(resultText.toPath(), StandardCharsets.UTF_8);
        assertTrue(txt.contains("Typed page with real text"), txt);
        assertTrue(txt.contains("Hello world from the scanner"), txt);

        try (PDDocument doc = Loader.loadPDF(result)) {
            assertEquals(2, doc.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(2);
            String page2 = stripper.getText(doc);
            assertTrue(page2.contains("Hello world from the scanner"), page2);
            assertTrue(page2.contains("quick brown fox"), page2);
            List<TextPosition> list = positions(doc);
            TextPosition hello = list.stream().filter(t -> t.getUnicode().equals("H")).reduce((a, b) -> b).orElseThrow();
            assertEquals(54, hello.getXDirAdj(), 3);
        }
    }

    @Test
    void pageTurnedBy90GetsRotateAndUprightText() throws Exception {
        File input = toPdf(turned90(scan(TEXT)), dir, "turned");
        run(input, o -> o.setAutoRotatePages(true));
        try (PDDocument doc = Loader.loadPDF(result)) {
            // The scan is turned clockwise, so its lines run down the page: turning the page
            // counter-clockwise (/Rotate 270) makes them upright.
            assertEquals(270, doc.getPage(0).getRotation());
            String text = text(doc);
            assertTrue(text.contains("Hello world from the scanner"), text);
        }
    }

    /** Dark pixels in the band below the text, where only the specks are. */
    static int darkBelowText(BufferedImage bim) {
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
        assertTrue(ocr.getPagesNotOptimized().getPages().isEmpty());
        try (PDDocument doc = Loader.loadPDF(result)) {
            BufferedImage img = OcrEngine.FindUsedPageImagesEngine.findForPage(doc.getPage(0)).get(0).getImage();
            assertEquals(0, new ImageDeskew(img).getSkewAngle(), 0.3);
            assertEquals(0, darkBelowText(img));
            String text = text(doc);
            assertTrue(text.contains("Hello world from the scanner"), text);
        }
    }
}
