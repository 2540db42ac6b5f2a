/*
 * Builds small PDFs in memory to check PdfContentEraser, which removes text or paths inside given
 * page rectangles, and PdfPathRecolorer, which changes the fill colour of paths inside rectangles.
 * Results are read back through the TestPdfs.texts output and by rendering the page and sampling
 * single pixels. The shared doc fixture puts a square both on the page and inside a form XObject,
 * so both tools must look into nested forms. Further cases cover later text in the same text
 * object, Type 3 glyphs and a form drawn on two pages.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDFormContentStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;

/** PdfContentEraser and PdfPathRecolorer. */
class PdfContentEraserTest {

    /** "Keep" at y 700, "Erase" at y 600, black squares at (300,300) on the page and at (100,100) in a form. */
    private static PDDocument doc() throws IOException {
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage(PDRectangle.A4);
        doc.addPage(page);
        PDFormXObject form = new PDFormXObject(doc);
        // The form's box covers the whole A4 page, so its square at (100,100) is not clipped when
        // the page draws the form.
        form.setBBox(new PDRectangle(0, 0, 595, 842));
        try (PDFormContentStream fs = new PDFormContentStream(form)) {
            fs.addRect(100, 100, 100, 100);
            fs.fill();
        }
        try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
            for (String text : new String[] { "Keep", "Erase" }) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 20);
                // Both words sit at x 72 in 20 pt Helvetica, so a rectangle from y 590 to 630
                // encloses the "Erase" baseline at 600 but not "Keep" at 700.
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
        // Rendering uses the default scale, one pixel per point; image rows count down from the
        // top, so with an image of height H the page point y 350 is read from row H-1-350.
        BufferedImage img = new PDFRenderer(doc).renderImage(0);
        // The mask drops the alpha byte, so results compare as plain 0xRRGGBB values.
        return img.getRGB(x, img.getHeight() - 1 - y) & 0xffffff;
    }

    /**
     * x and y give the corner with the lowest coordinates in PDF space, w and h the size; type
     * picks which content the rectangle erases, here "text" or "path".
     */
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
            // The page background renders white, so white at both square centres shows that both
            // fills are gone.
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
            // The components range from 0 to 1, so {1, 0, 0} renders as 0xff0000.
            r.fillRgb = new float[] { 1, 0, 0 };
            new PdfPathRecolorer().recolor(doc, doc.getPage(0), List.of(r));
            assertEquals(0xff0000, rgb(doc, 350, 350));
            // The form square lies outside the rectangle and stays black, and both text lines are
            // kept.
            assertEquals(0x000000, rgb(doc, 150, 150));
            assertEquals("Keep\nErase", TestPdfs.texts(doc));
        }
    }

    @Test
    void eraserKeepsLaterTextOfTheSameTextObjectInPlace() throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 20);
                cs.newLineAtOffset(72, 600);
                cs.showText("Erase");
                // "Keep" follows in the same text object, so its position comes from the text
                // advance of "Erase".
                cs.showText("Keep");
                cs.endText();
            }
            // A one-element array lets the anonymous stripper hand the x of "K" out of its
            // callback.
            float[] x = new float[1];
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void processTextPosition(TextPosition text) {
                    if ("K".equals(text.getUnicode())) {
                        x[0] = text.getX();
                    }
                }
            };
            stripper.getText(doc);
            float before = x[0];
            // A rectangle 63 wide, starting at x 60, is meant to hold only "Erase". If the glyphs
            // of "Erase" were dropped without keeping their advance, "Keep" would slide left to x
            // 72, and the check below would fail.
            new PdfContentEraser().erase(doc, page, List.of(erase("text", 60, 590, 63, 40)));
            assertEquals("Keep", TestPdfs.texts(doc));
            stripper.getText(doc);
            assertEquals(before, x[0], 0.01);
        }
    }

    @Test
    void recolorerLeavesType3TextAlone() throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            // Type3 font whose glyph "A" is a filled 1000 x 1000 square
            COSStream glyph = doc.getDocument().createCOSStream();
            try (OutputStream out = glyph.createOutputStream()) {
                // The glyph procedure sets a width of 1000 glyph units with d0 and fills a 1000 by
                // 1000 square. The 0.001 FontMatrix and the 100 pt size turn this into a 100 by
                // 100 square at (300,300).
                out.write("1000 0 d0 0 0 1000 1000 re f".getBytes(StandardCharsets.US_ASCII));
            }
            COSDictionary procs = new COSDictionary();
            procs.setItem(COSName.A, glyph);
            COSDictionary encoding = new COSDictionary();
            encoding.setItem(COSName.TYPE, COSName.ENCODING);
            // The Differences array maps code 65 to the glyph name A, so the string (A) runs the
            // square procedure.
            encoding.setItem(COSName.DIFFERENCES, new COSArray(List.of(COSInteger.get(65), COSName.A)));
            COSDictionary dict = new COSDictionary();
            dict.setItem(COSName.TYPE, COSName.FONT);
            dict.setItem(COSName.SUBTYPE, COSName.TYPE3);
            dict.setItem(COSName.FONT_BBOX, new PDRectangle(0, 0, 1000, 1000));
            dict.setItem(COSName.FONT_MATRIX, new COSArray(List.of(new COSFloat(0.001f), COSInteger.ZERO,
                    COSInteger.ZERO, new COSFloat(0.001f), COSInteger.ZERO, COSInteger.ZERO)));
            dict.setItem(COSName.CHAR_PROCS, procs);
            dict.setItem(COSName.ENCODING, encoding);
            dict.setInt(COSName.FIRST_CHAR, 65);
            dict.setInt(COSName.LAST_CHAR, 65);
            dict.setItem(COSName.WIDTHS, new COSArray(List.of(COSInteger.get(1000))));
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType3Font(dict), 100);
                cs.newLineAtOffset(300, 300);
                // The raw Tj writes byte 65 directly into the content stream.
                cs.appendRawCommands("(A) Tj\n");
                cs.endText();
            }
            PdfPathRecolorer.RecolorRect r = new PdfPathRecolorer.RecolorRect();
            r.x = 290;
            r.y = 290;
            r.w = 120;
            r.h = 120;
            r.fillRgb = new float[] { 1, 0, 0 };
            new PdfPathRecolorer().recolor(doc, page, List.of(r));
            // The sampled point lies inside both the glyph square and the recolour rectangle;
            // black here shows that fills inside a Type 3 glyph procedure are not recoloured as
            // page paths.
            assertEquals(0x000000, rgb(doc, 350, 350));
        }
    }

    @Test
    void eraserLeavesAFormSharedWithAnotherPageIntactThere() throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDFormXObject form = new PDFormXObject(doc);
            form.setBBox(new PDRectangle(0, 0, 595, 842));
            // The form gets its own resources, so the Helvetica font used by its text is stored on
            // the form.
            form.setResources(new PDResources());
            try (PDFormContentStream fs = new PDFormContentStream(form)) {
                fs.beginText();
                fs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 20);
                fs.newLineAtOffset(72, 600);
                fs.showText("Shared");
                fs.endText();
            }
            // Both pages draw the same form object, so it is shared between them.
            for (int i = 0; i < 2; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.drawForm(form);
                }
            }
            new PdfContentEraser().erase(doc, doc.getPage(0), List.of(erase("text", 60, 590, 200, 40)));
            // Page 0 yields no text and page 1 still yields "Shared", so erasing on page 0 must
            // not alter the form page 1 draws.
            assertEquals("|Shared", TestPdfs.texts(doc));
        }
    }
}
