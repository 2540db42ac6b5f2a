/*
 * Builds one PDF page carrying a filled text field, a square annotation without an appearance, a
 * link, an open-action script, a named script, an attached file and an outline, then runs two
 * tools over copies of it. PdfFlattener is expected to draw the field and the square into the page
 * content and keep only the link. PdfSanitizer is expected to strip all of the active parts and
 * report a count for each kind. The second test also shows that the field's text survives
 * sanitizing as page content.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.jupiter.api.Test;

/** PdfFlattener and PdfSanitizer. */
class PdfFlattenerTest {

    /** A page with a filled text field, a square without appearance, a link; JavaScript, an attachment and an outline. */
    private static PDDocument doc() throws IOException {
        // The flattener test expects the page text to be "Body" followed by the field value, so
        // this base page supplies the first line.
        PDDocument doc = TestPdfs.doc("Body");
        PDPage page = doc.getPage(0);
        PDAcroForm form = new PDAcroForm(doc);
        doc.getDocumentCatalog().setAcroForm(form);
        PDResources dr = new PDResources();
        // The default appearance string below names "/Helv", so the font must be registered under
        // that exact key in the form's default resources, or the field value cannot be drawn.
        dr.put(COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
        form.setDefaultResources(dr);
        form.setDefaultAppearance("/Helv 12 Tf 0 g");
        PDTextField field = new PDTextField(form);
        field.setPartialName("name");
        PDAnnotationWidget widget = field.getWidgets().get(0);
        widget.setRectangle(new PDRectangle(72, 500, 200, 20));
        widget.setPage(page);
        widget.setPrinted(true);
        page.getAnnotations().add(widget);
        form.getFields().add(field);
        // The value is set only after the field and its widget are linked to the form and page, so
        // setting it can build the widget's appearance with the default appearance and resources.
        field.setValue("Hello");

        // The square gets a rectangle and the printed flag but no appearance stream, which makes
        // it markup the flattener must still take off the page.
        PDAnnotationSquare square = new PDAnnotationSquare();
        square.setRectangle(new PDRectangle(300, 300, 50, 50));
        square.setPrinted(true);
        page.getAnnotations().add(square);
        // The link is the one annotation the flattener test expects to remain.
        PDAnnotationLink link = new PDAnnotationLink();
        link.setRectangle(new PDRectangle(72, 700, 50, 20));
        page.getAnnotations().add(link);

        // This open action is counted twice by the sanitizer: once as JavaScript and once as an
        // automatic action.
        doc.getDocumentCatalog().setOpenAction(new PDActionJavaScript("app.alert(1)"));
        PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
        PDJavascriptNameTreeNode js = new PDJavascriptNameTreeNode();
        // A second script under the name "init", which brings the sanitizer's JavaScript count to
        // 2.
        js.setNames(Map.of("init", new PDActionJavaScript("var a = 1;")));
        names.setJavascript(js);
        PDComplexFileSpecification spec = new PDComplexFileSpecification();
        spec.setFile("a.txt");
        // A one-byte embedded file, counted as the single attachment.
        spec.setEmbeddedFile(new PDEmbeddedFile(doc, new ByteArrayInputStream(new byte[] { 'a' })));
        PDEmbeddedFilesNameTreeNode files = new PDEmbeddedFilesNameTreeNode();
        files.setNames(Map.of("a.txt", spec));
        names.setEmbeddedFiles(files);
        doc.getDocumentCatalog().setNames(names);
        doc.getDocumentCatalog().setDocumentOutline(new PDDocumentOutline());
        return doc;
    }

    @Test
    void flattenerDrawsFieldsAndMarkupIntoThePage() throws IOException {
        try (PDDocument doc = doc()) {
            // The first run has a form and markup to draw, so it reports FLATTENED and the
            // AcroForm entry must be gone afterwards.
            assertEquals(PdfFlattener.Result.FLATTENED, new PdfFlattener().flatten(doc));
            assertNull(doc.getDocumentCatalog().getAcroForm());
            List<PDAnnotation> annots = doc.getPage(0).getAnnotations();
            // Of the widget, the square and the link, only the link is left.
            assertEquals(1, annots.size());
            assertTrue(annots.get(0) instanceof PDAnnotationLink);
            // The drawn field value appears as a second text line after the page's own text.
            assertEquals("Body\nHello", TestPdfs.texts(doc));
            // A second run finds nothing left to flatten and must report UNCHANGED.
            assertEquals(PdfFlattener.Result.UNCHANGED, new PdfFlattener().flatten(doc));
        }
    }

    @Test
    void sanitizerRemovesActiveContentAndReportsIt() throws IOException {
        try (PDDocument doc = doc()) {
            PdfSanitizer.Report report = new PdfSanitizer(doc).sanitize();
            // Three annotations were on the page: the field widget, the square and the link.
            assertEquals(3, report.annotations);
            assertEquals(1, report.formFields);
            // One script is the open action and the other is the named "init" script.
            assertEquals(2, report.javaScripts);
            assertEquals(1, report.automaticActions);
            assertEquals(1, report.attachments);
            assertTrue(report.outline);
            assertTrue(doc.getPage(0).getAnnotations().isEmpty());
            assertNull(doc.getDocumentCatalog().getAcroForm());
            assertNull(doc.getDocumentCatalog().getOpenAction());
            assertNull(doc.getDocumentCatalog().getNames().getJavaScript());
            assertNull(doc.getDocumentCatalog().getNames().getEmbeddedFiles());
            // The outline is checked on the raw catalog dictionary, so the /Outlines key itself
            // must be removed, not just emptied.
            assertFalse(doc.getDocumentCatalog().getCOSObject().containsKey(COSName.OUTLINES));
            // Sanitizing keeps the field value as visible text even though the form is removed.
            assertTrue(TestPdfs.texts(doc).contains("Hello"));
        }
    }
}
