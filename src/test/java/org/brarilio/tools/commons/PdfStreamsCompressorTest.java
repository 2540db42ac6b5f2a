/*
 * Tests PdfStreamsCompressor and PdfPageOptimizer on documents built in memory. The compressor
 * test writes an uncompressed content stream and checks that compress adds FlateDecode while the
 * text still extracts. The first optimizer test checks that optimizeAll drops an XObject the page
 * never draws and a font the drawn form never uses. The second builds a form without its own
 * /Resources that draws another form through the page's resources, and checks that the inner
 * form's text survives optimization. The names helper reads keys straight from the COS dictionary,
 * so checks see what is actually stored.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDFormContentStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.junit.jupiter.api.Test;

/** PdfStreamsCompressor and PdfPageOptimizer. */
class PdfStreamsCompressorTest {

    @Test
    void compressorFlatesUnfilteredStreams() throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            // OVERWRITE with compression off writes the content without any filter, which is the
            // starting state checked just below.
            try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.OVERWRITE, false)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 20);
                cs.newLineAtOffset(72, 700);
                cs.showText("Plain content");
                cs.endText();
            }
            // The same PDStream object is checked before and after, so compress must change this
            // stream's filters in place.
            PDStream content = page.getContentStreams().next();
            assertEquals(List.of(), content.getFilters());
            PdfStreamsCompressor.compress(doc);
            assertEquals(List.of(COSName.FLATE_DECODE), content.getFilters());
            assertEquals("Plain content", TestPdfs.texts(doc));
        }
    }

    private static Set<String> names(PDResources res, COSName category) {
        Set<String> names = new TreeSet<>();
        // The category entry must exist in the resource dictionary for this lookup to work.
        res.getCOSObject().getCOSDictionary(category).keySet().forEach(n -> names.add(n.getName()));
        return names;
    }

    @Test
    void optimizerDropsUnusedXObjectsAndFormFonts() throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            // Giving the form its own resources makes the Helvetica used by its content land there
            // as F1.
            PDResources formRes = new PDResources();
            PDFormXObject used = new PDFormXObject(doc);
            used.setBBox(new PDRectangle(100, 100));
            used.setResources(formRes);
            PDType1Font helvetica = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            try (PDFormContentStream fs = new PDFormContentStream(used)) {
                fs.beginText();
                fs.setFont(helvetica, 10);
                fs.showText("x");
                fs.endText();
            }
            // Courier is registered under "Unused" but no operator in the form content refers to
            // it.
            formRes.put(COSName.getPDFName("Unused"), new PDType1Font(Standard14Fonts.FontName.COURIER));
            PDFormXObject unused = new PDFormXObject(doc);
            unused.setBBox(new PDRectangle(100, 100));
            PDResources pageRes = new PDResources();
            page.setResources(pageRes);
            // drawForm registers the used form in the page resources under a generated name and
            // writes a Do for it.
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.drawForm(used);
            }
            // The spare form is added after the content is written, so no Do operator names it.
            pageRes.put(COSName.getPDFName("Spare"), unused);

            PdfPageOptimizer.optimizeAll(page);
            // Only the drawn form is left in the page's XObject dictionary.
            assertEquals(1, names(page.getResources(), COSName.XOBJECT).size());
            PDFormXObject kept = (PDFormXObject) page.getResources().getXObject(page.getResources().getXObjectNames().iterator().next());
            // F1 is what the form content names Helvetica; the Courier entry has to be gone.
            assertEquals(Set.of("F1"), names(kept.getResources(), COSName.FONT));
        }
    }

    @Test
    void optimizerKeepsXObjectsOfAFormWithoutResources() throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            PDResources pageRes = new PDResources();
            page.setResources(pageRes);
            PDFormXObject inner = new PDFormXObject(doc);
            inner.setBBox(new PDRectangle(595, 842));
            // The inner form has its own resources, so its Helvetica is stored with it and not on
            // the page.
            inner.setResources(new PDResources());
            try (PDFormContentStream fs = new PDFormContentStream(inner)) {
                fs.beginText();
                fs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 20);
                fs.newLineAtOffset(72, 700);
                fs.showText("Inner");
                fs.endText();
            }
            // the outer form has no /Resources, so it draws the inner one through the page's
            PDFormXObject outer = new PDFormXObject(doc);
            outer.setBBox(new PDRectangle(595, 842));
            try (OutputStream out = outer.getContentStream().createOutputStream()) {
                // The outer form's content is written as raw bytes. pageRes.add registers the
                // inner form in the page's XObject dictionary and returns the name used in the Do
                // operator.
                out.write(("/" + pageRes.add(inner).getName() + " Do").getBytes(StandardCharsets.US_ASCII));
            }
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.drawForm(outer);
            }

            // The page content names only the outer form, and the inner form is reached only
            // through the outer form's Do; extracting "Inner" shows it was kept.
            PdfPageOptimizer.optimizeAll(page);
            assertEquals("Inner", TestPdfs.texts(doc));
        }
    }
}
