package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfPageMergerTest {

    @TempDir
    File dir;

    @Test
    void twoInputsWithAPageRange() throws Exception {
        File a = TestPdfs.make(new File(dir, "a.pdf"), "A", 3);
        File b = TestPdfs.make(new File(dir, "b.pdf"), "B", 4);
        File out = new File(dir, "out.pdf");
        try (PdfPageMerger merger = new PdfPageMerger()) {
            merger.addPageRange(a, "1-2");
            merger.addPageRange(b, "3-");
            merger.merge(out);
        }
        assertEquals(List.of("A 1", "A 2", "B 3", "B 4"), TestPdfs.pageTexts(out));
    }
}
