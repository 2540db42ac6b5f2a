/*
 * Runs tesseract on a rendered scan to get a text-only PDF. It records that PDF's extracted text
 * and the x range of every space-terminated run of glyphs, then calls OcrGlyphWidths.fix on the
 * same file. Reading the file again must give identical text and ranges within half a point. The
 * first font of page one must be a Type 0 font whose widths are Helvetica's and match the advances
 * of its embedded glyphs. The test is skipped when no tesseract executable is found on the PATH.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OcrGlyphWidthsTest {

    /**
     * JUnit makes a fresh temporary directory for each test and deletes it afterwards; every PNG
     * and PDF of the test is written there.
     */
    @TempDir
    File dir;

    /** Each shown string's x range: from its first character to the end of its closing space. */
    static List<float[]> stringRanges(PDDocument doc) throws IOException {
        List<float[]> ranges = new ArrayList<>();
        // processTextPosition is overridden without calling super, so nothing is written and the
        // positions only feed the ranges, in stripper order; a run starts at the first glyph after
        // a space and ends with, and includes, the next space.
        PDFTextStripper stripper = new PDFTextStripper() {
            float[] open;

            @Override
            protected void processTextPosition(TextPosition t) {
                if (open == null) {
                    open = new float[]{t.getX(), 0};
                    ranges.add(open);
                }
                // The end moves on with each glyph, so a run with no closing space still ends at
                // its last glyph's right edge.
                open[1] = t.getX() + t.getWidth();
                if (t.getUnicode().equals(" ")) {
                    open = null;
                }
            }
        };
        stripper.writeText(doc, new StringWriter());
        return ranges;
    }

    @Test
    void fixGivesRealWidthsAndKeepsTextAndWordPlaces() throws Exception {
        assumeTrue(OcrTestScans.onPath("tesseract"), "tesseract is not installed");
        File png = new File(dir, "scan.png");
        ImageIO.write(OcrTestScans.scan(OcrTestScans.TEXT), "png", png);
        File base = new File(dir, "out");
        // textonly_pdf=1 makes tesseract leave the page image out, and the trailing pdf config
        // writes the result as out.pdf next to the given base name.
        new ProcessBuilder("tesseract", png.getPath(), base.getPath(), "-l", "eng", "-c", "textonly_pdf=1",
                "--dpi", "200", "--psm", "1", "pdf").inheritIO().start().waitFor();
        File pdf = new File(dir, "out.pdf");

        String text;
        List<float[]> before;
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            text = new PDFTextStripper().getText(doc);
            before = stringRanges(doc);
        }
        assertTrue(text.contains("Hello world"), text);

        OcrGlyphWidths.fix(pdf);

        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertEquals(text, new PDFTextStripper().getText(doc));
            List<float[]> after = stringRanges(doc);
            // Comparing run by run with a 0.5 pt tolerance checks that the new widths did not move
            // where words start or end.
            assertEquals(before.size(), after.size());
            for (int i = 0; i < before.size(); i++) {
                assertEquals(before.get(i)[0], after.get(i)[0], 0.5);
                assertEquals(before.get(i)[1], after.get(i)[1], 0.5);
            }

            PDResources res = doc.getPage(0).getResources();
            // Only the first font name in page one's resources is examined.
            COSName name = res.getFontNames().iterator().next();
            PDFont font = res.getFont(name);
            assertTrue(font instanceof PDType0Font);
            assertTrue(OcrTextLayerChars.hasGlyphLessFont(res));
            // The /W widths are Helvetica's, and the embedded glyphs advance by the same.
            assertEquals(944, font.getWidth('W'));
            assertEquals(222, font.getWidth('i'));
            // The codes cover Latin letters, the space, an accented Latin letter, a CJK ideograph
            // and a Cyrillic letter; for each one the /W width and the width read from the
            // embedded font program must agree within 0.01.
            for (int code : new int[]{'W', 'i', ' ', 0x00E9, 0x4E2D, 0x0416}) {
                assertEquals(font.getWidth(code), font.getWidthFromFont(code), 0.01, "code " + code);
            }
        }
    }
}
