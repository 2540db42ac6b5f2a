/*
 * Checks that AutoPageRotation, run as analyze and then updateRotations, sets each page's rotation
 * to the direction most of its text runs in. It also checks that pages are left alone when their
 * text is too short or its directions are evenly split. Each test page gets one line of 12 pt
 * Helvetica, turned about a point by a rotating text matrix.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.util.Matrix;
import org.junit.jupiter.api.Test;

class AutoPageRotationTest {

    /** A page with {@code text} drawn turned by {@code degrees} counter-clockwise. */
    static PDPage page(PDDocument doc, String text, int degrees) throws IOException {
        PDPage page = new PDPage();
        doc.addPage(page);
        try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
            cs.beginText();
            cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
            // The rotation turns the baseline by the given degrees while the line still starts at
            // 300, 400.
            cs.setTextMatrix(Matrix.getRotateInstance(Math.toRadians(degrees), 300, 400));
            cs.showText(text);
            cs.endText();
        }
        return page;
    }

    @Test
    void pagesTurnToTheirDominantTextDirection() throws IOException {
        String line = "The quick brown fox jumps over the lazy dog";
        try (PDDocument doc = new PDDocument()) {
            PDPage up = page(doc, line, 90);
            PDPage down = page(doc, line, 270);
            PDPage upright = page(doc, line, 0);
            // The rotation of 90 set on this upright page is expected to come back as 0, so the
            // result follows the text direction rather than the earlier value.
            upright.setRotation(90);
            // Too few characters to decide: left as it is.
            PDPage shortText = page(doc, "Fig. 1", 90);

            AutoPageRotation rotation = new AutoPageRotation(doc);
            rotation.analyze();
            rotation.updateRotations();

            assertEquals(90, up.getRotation());
            assertEquals(270, down.getRotation());
            assertEquals(0, upright.getRotation());
            assertEquals(0, shortText.getRotation());
        }
    }

    @Test
    void mixedDirectionsWithoutAClearMajorityStay() throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = page(doc, "Half of the text runs this way", 0);
            // APPEND mode with compression off adds a second, upward text run to the same page,
            // giving it two directions of similar length.
            try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND,
                    false)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                cs.setTextMatrix(Matrix.getRotateInstance(Math.toRadians(90), 100, 100));
                cs.showText("and the other half runs up");
                cs.endText();
            }
            AutoPageRotation rotation = new AutoPageRotation(doc);
            rotation.analyze();
            rotation.updateRotations();
            assertEquals(0, page.getRotation());
        }
    }
}
