/*
 * Builds a one-page document with optional content, or layers: a visible group "Visible", a group
 * "Hidden" that is switched off, and a form XObject tied to "Visible" through its /OC entry.
 * PdfLayerFlattener is checked to keep only what is visible and then drop the layer structure.
 * PdfLayerRemover is checked to delete the content of named layers whatever their visibility. A
 * last test moves the page resources up to the page tree so two pages inherit them, and both pages
 * must be flattened correctly.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDFormContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentGroup;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.junit.jupiter.api.Test;

/** PdfLayerFlattener and PdfLayerRemover. */
class PdfLayersTest {

    /** "Shown" in the layer "Visible" (on) and "Secret" in the layer "Hidden" (off); a form "Boxed" with /OC "Visible". */
    private static PDDocument layered() throws IOException {
        // The page text is built so that texts() reads "Boxed", then "Shown", then "Secret" from
        // top to bottom.
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage(PDRectangle.A4);
        doc.addPage(page);
        PDOptionalContentProperties ocProps = new PDOptionalContentProperties();
        PDOptionalContentGroup visible = new PDOptionalContentGroup("Visible");
        PDOptionalContentGroup hidden = new PDOptionalContentGroup("Hidden");
        ocProps.addGroup(visible);
        ocProps.addGroup(hidden);
        // Turns "Hidden" off in the default configuration, so its text is invisible but still in
        // the content stream.
        ocProps.setGroupEnabled(hidden, false);
        doc.getDocumentCatalog().setOCProperties(ocProps);
        PDFormXObject form = new PDFormXObject(doc);
        form.setBBox(new PDRectangle(595, 842));
        form.setResources(new PDResources());
        // The form is tied to its layer through its own /OC entry rather than through marked
        // content, which covers the second way content can belong to a layer.
        form.getCOSObject().setItem(COSName.OC, visible);
        try (PDFormContentStream fs = new PDFormContentStream(form)) {
            fs.beginText();
            fs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 20);
            fs.newLineAtOffset(72, 400);
            fs.showText("Boxed");
            fs.endText();
        }
        try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
            cs.drawForm(form);
            // The y value is reduced before each use, so "Shown" is drawn at 650 and "Secret" at
            // 600.
            int y = 700;
            for (Object[] layer : new Object[][] { { visible, "Shown" }, { hidden, "Secret" } }) {
                // Each text is wrapped in a /OC marked-content section that refers to its group's
                // properties resource.
                cs.beginMarkedContent(COSName.OC, (PDOptionalContentGroup) layer[0]);
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 20);
                cs.newLineAtOffset(72, y -= 50);
                cs.showText((String) layer[1]);
                cs.endText();
                cs.endMarkedContent();
            }
        }
        return doc;
    }

    @Test
    void flattenerKeepsOnlyTheVisibleLayers() throws IOException {
        try (PDDocument doc = layered()) {
            // hasLayers is true before flattening and false after, so flatten must also remove the
            // optional content properties.
            assertTrue(PdfLayerFlattener.hasLayers(doc));
            assertTrue(new PdfLayerFlattener(doc).flatten());
            // Both the form's text and the visible marked text stay; "Secret" is removed because
            // its group is off.
            assertEquals("Boxed\nShown", TestPdfs.texts(doc));
            assertFalse(PdfLayerFlattener.hasLayers(doc));
        }
    }

    @Test
    void removerDropsTheNamedLayers() throws IOException {
        try (PDDocument doc = layered()) {
            // "Unknown" matches no group and must be ignored without an error.
            new PdfLayerRemover(doc).removeByNames(List.of("Visible", "Unknown"));
            // Removing "Visible" drops both the form tied to it and the "Shown" text, even though
            // that layer was on.
            assertEquals("Secret", TestPdfs.texts(doc));
            // The removed group also disappears from the catalog's optional content properties.
            assertEquals(List.of("Hidden"), List.of(doc.getDocumentCatalog().getOCProperties().getGroupNames()));
        }
    }

    @Test
    void flattenerHandlesResourcesInheritedByTwoPages() throws IOException {
        try (PDDocument doc = layered()) {
            PDPage second = new PDPage(PDRectangle.A4);
            // The second page reuses the first page's content stream object, so both pages draw
            // the same content.
            second.getCOSObject().setItem(COSName.CONTENTS, doc.getPage(0).getCOSObject().getItem(COSName.CONTENTS));
            doc.addPage(second);
            // Moving /Resources to the page tree root makes both pages inherit one shared
            // resources dictionary.
            doc.getPages().getCOSObject().setItem(COSName.RESOURCES, doc.getPage(0).getCOSObject().getItem(COSName.RESOURCES));
            doc.getPage(0).getCOSObject().removeItem(COSName.RESOURCES);
            assertTrue(new PdfLayerFlattener(doc).flatten());
            // Pages are joined by "|", and each page must still show the form and the visible text
            // after the shared content and resources are processed.
            assertEquals("Boxed\nShown|Boxed\nShown", TestPdfs.texts(doc));
        }
    }
}
