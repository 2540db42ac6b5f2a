package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfSizeAnalyzerTest {

    @TempDir
    File dir;

    @Test
    void mainPrintsEachPageAndTheTotals() throws Exception {
        File pdf = TestPdfs.make(new File(dir, "in.pdf"), "Page", 2);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            PdfSizeAnalyzer.main(new String[] {pdf.getPath()});
        } finally {
            System.setOut(out);
        }
        String text = buf.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("Pages: 2"), text);
        assertTrue(text.contains("Page 2"), text);
        assertTrue(text.contains("Content Streams total"), text);
    }
}
