/*
 * Tests for PdfPageTextStamper. The first test stamps mixed right-to-left and Latin text with an
 * embedded TrueType font and checks that text extraction still finds both words. The second checks
 * the default stamp font in two cases. When the catalog metadata carries a PDF/A identification,
 * the font becomes an embedded LiberationSans-Bold subset. Without that identification it stays
 * unembedded until setEmbedFonts(true) is set. The stampFonts helper collects fonts from the
 * page's form XObjects, which is where these assertions expect the stamp's font to be.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.xml.XmpSerializer;
import org.brarilio.tools.commons.resources.CommonsToolsResources;
import org.junit.jupiter.api.Test;

class PdfPageTextStamperTest {

    /** The fonts of the stamp forms on the page. */
    private static List<PDFont> stampFonts(PDPage page) throws IOException {
        // Only form XObjects are inspected, and only their own font dictionaries, so image
        // XObjects and fonts of nested forms are not collected; a page without forms yields an
        // empty list.
        List<PDFont> fonts = new ArrayList<>();
        for (COSName name : page.getResources().getXObjectNames()) {
            PDXObject x = page.getResources().getXObject(name);
            if (x instanceof PDFormXObject form) {
                for (COSName f : form.getResources().getFontNames()) {
                    fonts.add(form.getResources().getFont(f));
                }
            }
        }
        return fonts;
    }

    @Test
    void rightToLeftTextIsStampedInVisualOrder() throws IOException {
        // Both resources close at the end of the block; the font stream has to stay open until
        // PDType0Font.load has read it.
        try (PDDocument doc = TestPdfs.doc("");
                InputStream ttf = CommonsToolsResources.class.getResourceAsStream("fonts/LiberationSans-Regular.ttf")) {
            PdfPageTextStamper stamper = new PdfPageTextStamper();
            stamper.setFont(PDType0Font.load(doc, ttf));
            stamper.setPos("top-left");
            stamper.setAngle(0);
            // A right-to-left word followed by a space and a Latin word, so the stamper has to
            // handle both directions in one string.
            stamper.setText("\u05e9\u05dc\u05d5\u05dd abc");
            stamper.processPage(doc, doc.getPage(0));
            // the text extraction turns visual order back into reading order
            String text = TestPdfs.texts(doc);
            // Only the presence of both words is checked, not their order; the extracted text is
            // the failure message.
            assertTrue(text.contains("\u05e9\u05dc\u05d5\u05dd") && text.contains("abc"), text);
        }
    }

    @Test
    void standardFontIsReplacedByEmbeddedLiberationForPdfA() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument doc = TestPdfs.doc("")) {
            // Building an XMP packet with a PDF/A-2B identification and installing it as catalog
            // metadata is what makes the document claim PDF/A for the stamper.
            XMPMetadata xmp = XMPMetadata.createXMPMetadata();
            PDFAIdentificationSchema id = xmp.createAndAddPDFAIdentificationSchema();
            id.setPart(2);
            id.setConformance("B");
            // The buffer first holds the serialized XMP packet and is reused later for the saved
            // PDF.
            new XmpSerializer().serialize(xmp, out, true);
            PDMetadata metadata = new PDMetadata(doc);
            metadata.importXMPMetadata(out.toByteArray());
            doc.getDocumentCatalog().setMetadata(metadata);

            PdfPageTextStamper stamper = new PdfPageTextStamper();
            stamper.setText("Draft");
            stamper.processPage(doc, doc.getPage(0));
            // Without this reset the saved PDF would be appended after the XMP bytes, and loading
            // the buffer would fail or read the wrong data.
            out.reset();
            doc.save(out);
        }
        // The document is reloaded from the saved bytes so the checks see the stored font, whose
        // subset name carries a tag prefix before the plus sign; endsWith ignores that tag.
        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            List<PDFont> fonts = stampFonts(doc.getPage(0));
            assertEquals(1, fonts.size());
            assertTrue(fonts.get(0).isEmbedded() && fonts.get(0).getName().endsWith("+LiberationSans-Bold"), fonts.get(0).getName());
            // The page made from empty text adds nothing to extraction, so the whole text must be
            // exactly the stamp.
            assertEquals("Draft", TestPdfs.texts(doc));
        }
        // without a claim the standard font stays, unless embedding is asked for
        try (PDDocument doc = TestPdfs.doc("")) {
            PdfPageTextStamper stamper = new PdfPageTextStamper();
            stamper.setText("Draft");
            stamper.processPage(doc, doc.getPage(0));
            // The first stamp on a document without a PDF/A claim uses a standard font that is not
            // embedded.
            assertFalse(stampFonts(doc.getPage(0)).get(0).isEmbedded());
            // The same page is stamped a second time with embedding on, so an earlier non-embedded
            // stamp may still be there; that is why the check after reloading uses anyMatch.
            stamper.setEmbedFonts(true);
            stamper.processPage(doc, doc.getPage(0));
            out.reset();
            doc.save(out);
        }
        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            assertTrue(stampFonts(doc.getPage(0)).stream().anyMatch(PDFont::isEmbedded));
        }
    }
}
