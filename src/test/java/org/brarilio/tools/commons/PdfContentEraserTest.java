package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDFormContentStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.Test;

/** PdfContentEraser and PdfPathRecolorer. */
class PdfContentEraserTest {

    /** "Keep" at y 700, "Erase" at y 600, black squares at (300,300) on the page and at (100,100) in a form. */
    private static PDDocument doc() throws IOException {
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage(PDRectangle.A4);
        doc.addPage(page);
        PDFormXObject form = new PDFormXObject(doc);
        form.setBBox(new PDRectangle(0, 0, 595, 842));
        try (PDFormContentStream fs = new PDFormContentStream(form)) {
            fs.addRect(100, 100, 100, 100);
            fs.fill();
        }
        try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
            for (String text : new String[] { "Keep", "Erase" }) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 20);
                cs.newLineAtOffset(72, text.equals("Keep") ? 700 : 600);
                cs.showText(text);
                cs.endText();
            }
            cs.addRect(300, 300, 100, 100);
            cs.fill();
            cs.drawForm(form);
        }
        return doc;
    }

    /** RGB at page point (x, y) */
    private static int rgb(PDDocument doc, int x, int y) throws IOException {
        BufferedImage img = new PDFRenderer(doc).renderImage(0);
        return img.getRGB(x, img.getHeight() - 1 - y) & 0xffffff;
    }

    private static PdfContentEraser.EraseRect erase(String type, float x, float y, float w, float h) {
        PdfContentEraser.EraseRect r = new PdfContentEraser.EraseRect();
        r.type = type;
        r.x = x;
        r.y = y;
        r.w = w;
        r.h = h;
        return r;
    }

    @Test
    void eraserRemovesTextAndPathsInTheRects() throws IOException {
        try (PDDocument doc = doc()) {
            new PdfContentEraser().erase(doc, doc.getPage(0),
                    List.of(erase("text", 60, 590, 200, 40), erase("path", 290, 290, 120, 120), erase("path", 90, 90, 120, 120)));
            assertEquals("Keep", TestPdfs.texts(doc));
            assertEquals(0xffffff, rgb(doc, 350, 350));
            assertEquals(0xffffff, rgb(doc, 150, 150));
        }
    }

    @Test
    void recolorerChangesOnlyThePathsInTheRects() throws IOException {
        try (PDDocument doc = doc()) {
            PdfPathRecolorer.RecolorRect r = new PdfPathRecolorer.RecolorRect();
            r.x = 290;
            r.y = 290;
            r.w = 120;
            r.h = 120;
            r.fillRgb = new float[] { 1, 0, 0 };
            new PdfPathRecolorer().recolor(doc, doc.getPage(0), List.of(r));
            assertEquals(0xff0000, rgb(doc, 350, 350));
            assertEquals(0x000000, rgb(doc, 150, 150));
            assertEquals("Keep\nErase", TestPdfs.texts(doc));
        }
    }
}
