/*
 * Tests the PDF/X pass and its helpers. It resolves the default condition from all-empty
 * arguments, checks the bundled CMYK profile both before and after PDFBox embeds it, and runs the
 * pass to inspect the GTS_PDFX output intent and the version key. It then converts pure red
 * through CmykConversion, and confirms that defaultColourSpaces adds default spaces to a page
 * without losing resources the page inherits from the page tree.
 */
package org.brarilio.tools.commons.pdfdistiller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.junit.jupiter.api.Test;

class PdfxPassTest {

    @Test
    void bundledFograProfileIsAUsableCmykOutputIntent() throws IOException {
        // With all five arguments empty, resolve falls back to the bundled condition. A null from
        // checkProfile is read here as the profile being accepted.
        PdfxPass.Condition fogra = PdfxPass.resolve("", "", "", "", "");
        assertNull(PdfxPass.checkProfile(fogra.icc));
        assertEquals("CMYK", PdfxPass.space(fogra.icc));

        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            new PdfxPass(null, fogra, "T", null).run(doc);
            PDOutputIntent oi = doc.getDocumentCatalog().getOutputIntents().get(0);
            assertEquals("GTS_PDFX", oi.getCOSObject().getNameAsString(COSName.S));
            assertEquals(PdfxPass.BUNDLED_CONDITION, oi.getOutputConditionIdentifier());
            COSStream profile = (COSStream) oi.getCOSObject().getDictionaryObject(COSName.DEST_OUTPUT_PROFILE);
            assertEquals(4, profile.getInt(COSName.N));
            // The profile is read back from the embedded stream so that the same check and colour
            // space test must also pass on the bytes as written.
            try (var in = profile.createInputStream()) {
                // PDFBox embeds the profile as Java re-serialises it, still version 2.
                byte[] embedded = in.readAllBytes();
                assertNull(PdfxPass.checkProfile(embedded));
                assertEquals("CMYK", PdfxPass.space(embedded));
            }
            // The pass also records the PDF/X version string in the document information
            // dictionary.
            assertEquals("PDF/X-3:2003",
                    doc.getDocumentInformation().getCOSObject().getString(COSName.getPDFName("GTS_PDFXVersion")));
        }

        // Through the profile, pure red needs no cyan and a touch of black.
        float[] red = new CmykConversion(false).toCmyk(1, 0, 0);
        // Each component may differ from the expected value by up to 0.03.
        assertArrayEquals(new float[]{0f, .91f, .95f, .01f}, red, .03f);
    }

    @Test
    void defaultColourSpacesKeepInheritedPageResources() throws IOException {
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            PDResources inherited = new PDResources();
            COSName font = inherited.add(new PDType1Font(Standard14Fonts.FontName.HELVETICA));
            doc.getPages().getCOSObject().setItem(COSName.RESOURCES, inherited);
            doc.getPage(0).getCOSObject().removeItem(COSName.RESOURCES);

            PdfxPass.defaultColourSpaces(doc);

            PDResources res = doc.getPage(0).getResources();
            assertNotNull(res.getFont(font));
            COSDictionary spaces = res.getCOSObject().getCOSDictionary(COSName.COLORSPACE);
            assertNotNull(spaces.getDictionaryObject(COSName.DEFAULT_GRAY));
        }
    }
}
