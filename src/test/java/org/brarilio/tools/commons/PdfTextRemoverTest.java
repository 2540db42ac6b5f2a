/*
 * Tests PdfTextRemover and PdfInvisibleTextRemover on one page built by doc(). The page has
 * visible text, invisible text in rendering mode 3 both on the page and inside a form, and a
 * filled black square. The invisible-text remover must drop exactly the invisible runs and return
 * their count. A second run must find nothing, and the visible text that follows must not move.
 * The full remover must leave no extractable text while the square still renders black.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDFormContentStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PdfTextRemover and PdfInvisibleTextRemover. */
class PdfTextRemoverTest {

    @TempDir
    File dir;

    /** Visible "Seen", invisible "Ocr" on the page and "Layer" in a form, and a black square at (300,300). */
    private static PDDocument doc() throws IOException {
        // The caller owns the returned document and closes it.
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage(PDRectangle.A4);
        doc.addPage(page);
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        PDFormXObject form = new PDFormXObject(doc);
        form.setBBox(new PDRectangle(0, 0, 595, 842));
        form.setResources(new PDResources());
        try (PDFormContentStream fs = new PDFormContentStream(form)) {
            fs.beginText();
            fs.setFont(font, 20);
            // NEITHER is rendering mode 3, neither fill nor stroke, so "Layer" inside the form is
            // invisible.
            fs.setRenderingMode(RenderingMode.NEITHER);
            fs.newLineAtOffset(72, 500);
            fs.showText("Layer");
            fs.endText();
        }
        try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
            cs.beginText();
            cs.setFont(font, 20);
            cs.setLeading(30);
            cs.newLineAtOffset(72, 700);
            cs.showText("Seen");
            cs.setRenderingMode(RenderingMode.NEITHER);
            cs.newLine();
            cs.showText("Ocr");
            // The mode is set back to FILL so "After" is visible again; on the page only "Ocr" is
            // invisible.
            cs.setRenderingMode(RenderingMode.FILL);
            cs.newLine();
            cs.showText("After");
            cs.endText();
            cs.addRect(300, 300, 100, 100);
            cs.fill();
            cs.drawForm(form);
        }
        return doc;
    }

    @Test
    void invisibleTextRemoverDropsOnlyRenderingModeThreeText() throws IOException {
        try (PDDocument doc = doc()) {
            // Two runs are removed, "Ocr" on the page and "Layer" in the form; the second call
            // finds none and returns 0.
            assertEquals(2, new PdfInvisibleTextRemover().remove(doc, doc.getPage(0)));
            assertEquals("Seen\nAfter", TestPdfs.texts(doc));
            assertEquals(0, new PdfInvisibleTextRemover().remove(doc, doc.getPage(0)));
        }
    }

    @Test
    void textRemoverDropsAllTextButKeepsGraphics() throws IOException {
        File in = new File(dir, "in.pdf");
        try (PDDocument doc = doc()) {
            doc.save(in);
        }
        File out = new File(dir, "out.pdf");
        new PdfTextRemover().removeText(in, out);
        try (PDDocument doc = Loader.loadPDF(out)) {
            assertEquals("", TestPdfs.texts(doc));
            BufferedImage img = new PDFRenderer(doc).renderImage(0);
            // renderImage(0) renders at scale 1, so pixels equal points, and the y axis is flipped
            // from the PDF's bottom origin; (350, 350) lies inside the square spanning 300 to 400,
            // and its color without alpha must be black.
            assertEquals(0, img.getRGB(350, img.getHeight() - 350) & 0xffffff);
        }
    }

    @Test
    void invisibleTextRemoverKeepsFollowingTextInPlace() throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 20);
                cs.newLineAtOffset(72, 700);
                cs.setRenderingMode(RenderingMode.NEITHER);
                cs.showText("Ocr");
                cs.setRenderingMode(RenderingMode.FILL);
                cs.showText("Seen");
                cs.endText();
            }
            // Index 3 is the first glyph of "Seen", after the three glyphs of "Ocr"; once "Ocr" is
            // removed it becomes index 0 and must keep the same x within 0.01.
            float x = OcrTestScans.positions(doc).get(3).getXDirAdj();
            assertEquals(1, new PdfInvisibleTextRemover().remove(doc, page));
            assertEquals(x, OcrTestScans.positions(doc).get(0).getXDirAdj(), 0.01);
        }
    }
}
