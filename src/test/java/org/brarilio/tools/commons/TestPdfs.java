package org.brarilio.tools.commons;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/** Small PDFs made by the tests. */
final class TestPdfs {

    private TestPdfs() {
    }

    /** A4 pages, each with a line of text and, where a colour is given, a filled square of it. */
    static File textPages(File file, Color... squares) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (Color square : squares) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                    cs.newLineAtOffset(72, 700);
                    cs.showText("Hello world " + doc.getNumberOfPages());
                    cs.endText();
                    if (square != null) {
                        cs.setNonStrokingColor(square);
                        cs.addRect(72, 400, 200, 200);
                        cs.fill();
                    }
                }
            }
            doc.save(file);
        }
        return file;
    }
}
