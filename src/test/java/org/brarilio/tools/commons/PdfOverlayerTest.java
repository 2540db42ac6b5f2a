/*
 * Checks PdfOverlayer in "cropBox" mode: an overlay page half the size of the input's crop box is
 * stamped in the foreground. The test expects the overlay to be scaled to fill the crop box and
 * placed at the crop box's corner. The result is verified by measuring the position and width of
 * the first overlaid character.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfOverlayerTest {

    @TempDir
    File dir;

    /**
     * Saves a one-page PDF with the given media and crop boxes. When text is not null, it writes
     * that text in 10-point Helvetica at (30, 20).
     */
    static File onePage(File file, PDRectangle media, PDRectangle crop, String text) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(media);
            page.setCropBox(crop);
            doc.addPage(page);
            if (text != null) {
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
                    cs.newLineAtOffset(30, 20);
                    cs.showText(text);
                    cs.endText();
                }
            }
            doc.save(file);
        }
        return file;
    }

    @Test
    void cropBoxModeFitsOverlayOntoCropBox() throws Exception {
        // The media box is 700 x 500 and the crop box runs from (100, 100) to (700, 500), so the
        // visible area is 600 x 400.
        File input = onePage(new File(dir, "in.pdf"), new PDRectangle(700, 500), new PDRectangle(100, 100, 600, 400),
                null);
        // Half the crop box's size, as from a page rendered at half the resolution.
        PDRectangle half = new PDRectangle(300, 200);
        File overlay = onePage(new File(dir, "ov.pdf"), half, half, "Mark");

        PdfOverlayer overlayer = new PdfOverlayer();
        try {
            overlayer.setOverlayPosition(PdfOverlayer.Position.FOREGROUND);
            // "cropBox" mode fits the overlay to the crop box rather than the media box.
            overlayer.setOverlayMode("cropBox");
            overlayer.setInputFile(input.getPath());
            overlayer.setTempDir(dir);
            File out = new File(dir, "out.pdf");
            // The map sends the overlay file to page 1 of the input.
            try (PDDocument doc = overlayer.overlay(Map.of(1, overlay.getPath()))) {
                doc.save(out);
            }
            try (PDDocument doc = Loader.loadPDF(out)) {
                List<TextPosition> list = OcrTestScans.positions(doc);
                TextPosition m = list.get(0);
                // x and size doubled, measured from the crop box's lower left corner
                assertEquals(60, m.getXDirAdj(), 0.01);
                // The text sits 20 above the bottom, which becomes 40 after scaling; measured from
                // the top of the 400-point-high crop box, that is 360.
                assertEquals(400 - 40, m.getYDirAdj(), 0.01);
                // The font size doubles from 10 to 20, so the "M", 0.833 em wide in Helvetica,
                // must measure 0.833 x 20.
                assertEquals(0.833 * 20, m.getWidthDirAdj(), 0.01);
            }
        } finally {
            // The overlayer is closed in finally even when an assertion fails.
            overlayer.close();
        }
    }
}
