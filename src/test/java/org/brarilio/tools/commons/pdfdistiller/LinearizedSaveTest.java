/*
 * Checks that LinearizedSave.save writes a three-page document through the external qpdf tool, and
 * skips the test when qpdf cannot be run. The output must begin with a linearization dictionary,
 * load back with all three pages, and be the only entry left in the temporary directory, so no
 * intermediate files may remain.
 */
package org.brarilio.tools.commons.pdfdistiller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinearizedSaveTest {

    @TempDir
    Path dir;

    /**
     * qpdf counts as present only when "qpdf --version" starts and exits with status 0; a failure
     * to start or an interrupted wait both count as absent.
     */
    private static boolean hasQpdf() {
        try {
            return new ProcessBuilder("qpdf", "--version").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    @Test
    void savesLinearizedThroughQpdf() throws IOException {
        Assumptions.assumeTrue(hasQpdf(), "qpdf not installed");
        File out = dir.resolve("web.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                doc.addPage(new PDPage());
            }
            LinearizedSave.save(doc, out);
        }
        // The linearization dictionary is the first object of the file.
        String head = new String(Files.readAllBytes(out.toPath()), 0, 200, StandardCharsets.ISO_8859_1);
        // The header is decoded as ISO-8859-1, which maps each byte to one char, so the binary
        // bytes of the file cannot break the search for the name.
        assertTrue(head.contains("/Linearized"), head);
        try (PDDocument doc = Loader.loadPDF(out)) {
            assertEquals(3, doc.getNumberOfPages());
        }
        // Exactly one entry means only web.pdf is there; any temporary file written for the qpdf
        // step and not deleted would make the count two.
        assertEquals(1, dir.toFile().list().length);
    }
}
