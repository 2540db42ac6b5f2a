/*
 * Blackens the first page of a two-page PDF with BlackenSecurity and checks what is left. Before
 * blackening, page 0 gets a filled square drawn over its text and a rotation of 90, each page gets
 * one text field, and the document gets an author. The test then expects page 0 to hold a single
 * image with no text and no widgets, and page 1 to keep its text and its field. It also expects
 * the rotation to stay, the author to be cleared and the square to still render dark.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.Test;

class BlackenSecurityTest {

    @Test
    void blackenedPagesBecomeImagesWithoutTextFieldsOrHiddenInfo() throws IOException {
        try (PDDocument doc = TestPdfs.doc("Redacted", "Other")) {
            // APPEND draws the square after the page's own content, and false leaves the stream
            // uncompressed.
            try (PDPageContentStream cs = new PDPageContentStream(doc, doc.getPage(0), PDPageContentStream.AppendMode.APPEND, false)) {
                cs.addRect(300, 300, 100, 100);
                cs.fill();
            }
            // With the rotation set, the later checks can see that it survives and that the page
            // image still shows the square where it was drawn.
            doc.getPage(0).setRotation(90);
            PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            // With one field per page, removing only page 0's field can be told apart from
            // dropping the whole form.
            for (int p = 0; p < 2; p++) {
                PDTextField field = new PDTextField(form);
                field.setPartialName("f" + p);
                PDAnnotationWidget widget = field.getWidgets().get(0);
                widget.setRectangle(new PDRectangle(72, 500, 200, 20));
                doc.getPage(p).getAnnotations().add(widget);
                form.getFields().add(field);
            }
            doc.getDocumentInformation().setAuthor("Ann");

            // Only index 0 is passed, so page 1 must come through unchanged.
            new BlackenSecurity(doc).apply(Set.of(0));

            // Going by this expected value, the helper joins one text per page with a bar, so the
            // empty part before it means page 0 has no extractable text left.
            assertEquals("|Other", TestPdfs.texts(doc));
            assertEquals(90, doc.getPage(0).getRotation());
            List<COSName> names = new ArrayList<>();
            doc.getPage(0).getResources().getXObjectNames().forEach(names::add);
            // Exactly one XObject may remain on page 0, and it must be an image.
            assertEquals(1, names.size());
            assertTrue(doc.getPage(0).getResources().getXObject(names.get(0)) instanceof PDImageXObject);
            assertTrue(doc.getPage(0).getAnnotations().isEmpty());
            assertEquals(1, doc.getPage(1).getAnnotations().size());
            // The field whose widget sat on page 0 is gone from the AcroForm, and the other field
            // is now the first entry.
            assertNull(form.getField("f0"));
            assertEquals("f1", form.getFields().get(0).getPartialName());
            assertNull(doc.getDocumentInformation().getAuthor());
            // the square is still seen where it was (page shown turned by 90)
            BufferedImage img = new PDFRenderer(doc).renderImage(0);
            // renderImage(0) renders at scale 1. The low byte of getRGB is blue, so a value under
            // 60 means this pixel inside the square is still dark.
            assertTrue((img.getRGB(350, 350) & 0xff) < 60);
        }
    }
}
