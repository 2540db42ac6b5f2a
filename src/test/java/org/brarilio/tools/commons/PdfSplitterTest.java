package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfSplitterTest {

    @TempDir
    File dir;

    private List<List<String>> parts(PdfSplitter splitter) throws Exception {
        List<List<String>> parts = new ArrayList<>();
        for (PdfSplitter.OutFileInfo info : splitter.split()) {
            parts.add(TestPdfs.pageTexts(info.pdfFile));
            info.pdfFile.delete();
        }
        return parts;
    }

    @Test
    void pagesPerPdf() throws Exception {
        PdfSplitter splitter = new PdfSplitter(TestPdfs.make(new File(dir, "in.pdf"), "Page", 5));
        splitter.setMode(PdfSplitter.MODE_PAGES_PER_PDF);
        splitter.setPagesPerPdf(2);
        assertEquals(List.of(List.of("Page 1", "Page 2"), List.of("Page 3", "Page 4"), List.of("Page 5")),
                parts(splitter));
    }

    @Test
    void customSplitPointsAreSortedLastPagesOfTheirParts() throws Exception {
        PdfSplitter splitter = new PdfSplitter(TestPdfs.make(new File(dir, "in.pdf"), "Page", 4));
        splitter.setMode(PdfSplitter.MODE_CUSTOM);
        splitter.setSplitPoints("3,1");
        assertEquals(List.of(List.of("Page 1"), List.of("Page 2", "Page 3"), List.of("Page 4")), parts(splitter));
    }
}
