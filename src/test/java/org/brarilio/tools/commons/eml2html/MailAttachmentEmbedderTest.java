/*
 * Embeds the attachments of the shared test mail into a fresh one-page PDF with
 * MailAttachmentEmbedder, then reloads the PDF with PDFBox. The checks cover the page count, the
 * embedded-files name tree, the file's subtype and bytes, and the catalog's associated-files
 * array.
 */
package org.brarilio.tools.commons.eml2html;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailAttachmentEmbedderTest {

    @TempDir
    File tmp;

    @Test
    void embedsMailAttachmentsIntoPdf() throws IOException {
        EmlToHtml conv = new EmlToHtml();
        conv.setAttachmentDir(new File(tmp, "att"));
        // The HTML result is not used; the conversion is needed only so that getAttachments holds
        // the saved PDF attachment.
        conv.convert(EmlToHtmlTest.writeMail(tmp), new File(tmp, "out"));

        File pdf = new File(tmp, "mail.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        // The return value is the number of files embedded, and here only report.pdf is eligible.
        assertEquals(1, MailAttachmentEmbedder.embed(pdf, conv.getAttachments()));

        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertEquals(1, doc.getNumberOfPages());
            // The name tree is keyed by the attachment's file name.
            Map<String, PDComplexFileSpecification> files = doc.getDocumentCatalog().getNames().getEmbeddedFiles().getNames();
            assertEquals(1, files.size());
            PDComplexFileSpecification fs = files.get("report.pdf");
            assertEquals("application/pdf", fs.getEmbeddedFile().getSubtype());
            assertArrayEquals(EmlToHtmlTest.PDF, fs.getEmbeddedFile().toByteArray());
            // The catalog's /AF array lists the files associated with the document, and it must
            // hold exactly the one embedded file.
            assertEquals(1, doc.getDocumentCatalog().getCOSObject().getCOSArray(
                    org.apache.pdfbox.cos.COSName.getPDFName("AF")).size());
        }
    }
}
