package org.brarilio.tools.commons.pdf2txt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Pdf2TxtTest {

    @TempDir
    File dir;

    @Test
    void convertWritesTheByteOrderMarkAndTheTextInReadingOrder() throws Exception {
        File pdf = new File(dir, "in.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            // drawn right to left and bottom line first; read left to right, top to bottom
            String[][] cells = {{"Total", "72", "650"}, {"01.02.2024", "300", "700"}, {"3.50", "220", "700"},
                    {"12", "150", "700"}, {"Apples", "72", "700"}};
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                for (String[] c : cells) {
                    cs.beginText();
                    cs.setFont(font, 12);
                    cs.newLineAtOffset(Float.parseFloat(c[1]), Float.parseFloat(c[2]));
                    cs.showText(c[0]);
                    cs.endText();
                }
            }
            doc.save(pdf);
        }
        File txt = new File(dir, "out.txt");
        new Pdf2Txt().convert(pdf, txt);
        byte[] bytes = Files.readAllBytes(txt.toPath());
        assertArrayEquals(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, Arrays.copyOf(bytes, 3));
        String text = new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
        assertTrue(text.matches("Apples\\s+12\\s+3\\.50\\s+01\\.02\\.2024\\s+Total"), text);
    }
}
