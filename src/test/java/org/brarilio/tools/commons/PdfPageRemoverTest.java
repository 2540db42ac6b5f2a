package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfPageRemoverTest {

    @TempDir
    File dir;

    @Test
    void removePagesInAnyOrder() throws Exception {
        File in = TestPdfs.make(new File(dir, "in.pdf"), "Page", 4);
        File out = new File(dir, "out.pdf");
        new PdfPageRemover(in).removePages("3,2", out);
        assertEquals(List.of("Page 1", "Page 4"), TestPdfs.pageTexts(out));
    }
}
