/*
 * Stand-in for org.apache.pdfbox.pdfwriter.LinearizedPDFWriter, a linearizing ("fast web view")
 * writer of a patched PDFBox that no released PDFBox has. Only the member the project calls is
 * here: the document is saved as usual and then linearized by Debian's qpdf
 * ("qpdf --linearize", qpdf taken from the PATH).
 */
package org.apache.pdfbox.pdfwriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;

public final class LinearizedPDFWriter {

    /** qpdf gets this long before it is stopped. */
    private static final long TIMEOUT_MINUTES = 10;

    private LinearizedPDFWriter() {
    }

    /**
     * Writes {@code doc} linearized to {@code out}. Object streams are only written for PDF 1.5
     * and later, as a plain save would decide.
     */
    public static void write(PDDocument doc, OutputStream out) throws IOException {
        File plain = File.createTempFile("linearize", ".pdf");
        File linear = File.createTempFile("linearized", ".pdf");
        File log = File.createTempFile("linearize", ".log");
        try {
            doc.save(plain, doc.getVersion() < 1.5f ? CompressParameters.NO_COMPRESSION
                    : CompressParameters.DEFAULT_COMPRESSION);
            ProcessBuilder pb = new ProcessBuilder("qpdf", "--linearize",
                    plain.getAbsolutePath(), linear.getAbsolutePath());
            // The messages go to a file, so a full pipe can never stall qpdf.
            pb.redirectErrorStream(true);
            pb.redirectOutput(log);
            Process p = pb.start();
            boolean done;
            try {
                done = p.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                done = false;
            }
            if (!done) {
                p.destroyForcibly();
                throw new IOException("qpdf --linearize did not finish");
            }
            // Exit code 3 means qpdf wrote the file with warnings.
            int rc = p.exitValue();
            if (rc != 0 && rc != 3) {
                throw new IOException("qpdf --linearize failed (" + rc + "): " + new String(Files.readAllBytes(log.toPath())).trim());
            }
            Files.copy(linear.toPath(), out);
        } finally {
            Files.deleteIfExists(plain.toPath());
            Files.deleteIfExists(linear.toPath());
            Files.deleteIfExists(log.toPath());
        }
    }
}
