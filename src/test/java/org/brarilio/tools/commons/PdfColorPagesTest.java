package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.Color;
import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfColorPagesTest {

    @TempDir
    File dir;

    @Test
    void onlyPagesWithColouredMarksAreColourPages() throws Exception {
        // Pages come in argument order. Gray has equal channels, and the last colour differs from
        // white by only 5 to 10 levels per channel.
        File pdf = TestPdfs.textPages(new File(dir, "in.pdf"), null, Color.BLUE, Color.GRAY, new Color(250, 245, 245));
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            // black text, a blue square, a gray square, and a tint too faint to count
            assertArrayEquals(new boolean[]{false, true, false, false}, new PdfColorPages(doc).colorPages());
        }
    }
}
