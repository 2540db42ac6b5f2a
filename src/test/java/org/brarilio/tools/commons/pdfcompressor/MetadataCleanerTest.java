package org.brarilio.tools.commons.pdfcompressor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentGroup;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.Test;

class MetadataCleanerTest {

    /**
     * The smallest XMP packet, just the root element, is enough to give each object a Metadata
     * stream.
     */
    private static PDMetadata xmp(PDDocument doc) throws IOException {
        PDMetadata xmp = new PDMetadata(doc);
        xmp.importXMPMetadata("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"/>".getBytes(StandardCharsets.UTF_8));
        return xmp;
    }

    @Test
    void pdfAKeepsCatalogXmpAndStandardInfoOnly() throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            doc.getDocumentCatalog().setMetadata(xmp(doc));
            doc.getDocumentInformation().setTitle("T");
            doc.getDocumentInformation().setCustomMetadataValue("Private", "x");
            PDFormXObject form = new PDFormXObject(doc);
            // This form is reachable only through the page resources, so the cleaner must walk
            // resources to find it.
            form.getCOSObject().setItem(COSName.METADATA, xmp(doc));
            page.setResources(new PDResources());
            page.getResources().add(form);
            page.getCOSObject().setItem(COSName.METADATA, xmp(doc));

            // Only the catalog XMP and standard Info keys such as Title must survive. Custom Info
            // keys and XMP on pages and forms go.
            MetadataCleaner.stripMetadataExceptPdfA(doc);

            assertNotNull(doc.getDocumentCatalog().getMetadata());
            assertEquals("T", doc.getDocumentInformation().getTitle());
            assertNull(doc.getDocumentInformation().getCustomMetadataValue("Private"));
            assertFalse(page.getCOSObject().containsKey(COSName.METADATA));
            assertFalse(form.getCOSObject().containsKey(COSName.METADATA));
        }
    }

    @Test
    void pieceInfoGoesFromCatalogPagesAndNestedForms() throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDFormXObject outer = new PDFormXObject(doc);
            PDFormXObject inner = new PDFormXObject(doc);
            outer.setResources(new PDResources());
            // inner sits in outer's resources, two levels below the page, so removal must recurse
            // through nested forms.
            outer.getResources().add(inner);
            page.setResources(new PDResources());
            page.getResources().add(outer);
            for (COSDictionary d : new COSDictionary[] {doc.getDocumentCatalog().getCOSObject(),
                    page.getCOSObject(), outer.getCOSObject(), inner.getCOSObject()}) {
                d.setItem(COSName.PIECE_INFO, new COSDictionary());
            }

            MetadataCleaner.removePieceInfo(doc);

            assertFalse(doc.getDocumentCatalog().getCOSObject().containsKey(COSName.PIECE_INFO));
            assertFalse(page.getCOSObject().containsKey(COSName.PIECE_INFO));
            assertFalse(outer.getCOSObject().containsKey(COSName.PIECE_INFO));
            assertFalse(inner.getCOSObject().containsKey(COSName.PIECE_INFO));
        }
    }

    @Test
    void taggingStripKeepsHiddenLayerHidden() throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(100, 100));
            doc.addPage(page);
            PDOptionalContentGroup layer = new PDOptionalContentGroup("Hidden");
            PDOptionalContentProperties ocProperties = new PDOptionalContentProperties();
            ocProperties.addGroup(layer);
            // The layer is off, so anything drawn inside it must stay invisible.
            ocProperties.setGroupEnabled(layer, false);
            doc.getDocumentCatalog().setOCProperties(ocProperties);
            page.setResources(new PDResources());
            COSName name = page.getResources().add(layer);
            PDStream contents = new PDStream(doc);
            try (OutputStream os = contents.createOutputStream()) {
                // The outer BDC is the structure tag with an MCID, and the inner one ties the fill
                // to the layer. Stripping tagging must leave the inner pair in place.
                os.write(("/P << /MCID 0 >> BDC /OC /" + name.getName() + " BDC 0 0 100 100 re f EMC EMC\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
            }
            page.setContents(contents);

            MetadataCleaner.stripAllTagging(doc, false, new HashSet<>());

            // At 36 dpi the 100 pt page is 50 px wide, so (25,25) lies inside the filled square.
            // That square would show in the default black if it lost its /OC marking. 0xFFFFFFFF
            // is opaque white.
            assertEquals(0xFFFFFFFF, new PDFRenderer(doc).renderImageWithDPI(0, 36).getRGB(25, 25));
        }
    }
}
