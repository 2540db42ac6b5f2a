/*
 * Saves a document linearized for fast web view, with a fallback. It writes a temp file in the
 * output's directory, reloads that file to check its page count, and renders its first page. Only
 * if all of that succeeds is the temp file moved over the output. Any failure in writing or
 * checking falls back to the document's ordinary save. The temp file is removed in finally, or
 * marked for deletion at exit.
 */
package org.brarilio.tools.commons.pdfdistiller;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdfwriter.LinearizedPDFWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

final class LinearizedSave {

	private static final Logger LOG = Logger.getLogger(LinearizedSave.class.getName());

	private LinearizedSave() {
	}

	static void save(PDDocument doc, File output) throws IOException {
		File tmp = File.createTempFile("pdf24lin", ".pdf", output.getAbsoluteFile().getParentFile());
		try {
			// The check runs only when the write succeeded; after a successful move the temp file
			// no longer exists, so the finally block deletes nothing.
			if (writeLinearized(doc, tmp) && reparses(tmp, doc.getNumberOfPages())) {
				Files.move(tmp.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return;
			}
		} finally {
			if (tmp.exists() && !tmp.delete()) {
				tmp.deleteOnExit();
			}
		}
		// Reached only when writing or checking failed, after finally has removed the temp file.
		doc.save(output);
	}

	private static boolean writeLinearized(PDDocument doc, File tmp) {
		try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(tmp.toPath()))) {
			LinearizedPDFWriter.write(doc, out);
			return true;
		} catch (Exception | LinkageError e) {
			LOG.log(Level.WARNING, "Linearization unavailable or failed; saving without linearization", e);
			return false;
		}
	}

	private static boolean reparses(File file, int expectedPages) {
		try (PDDocument check = Loader.loadPDF(file)) {
			// A page-count mismatch fails the check without rendering anything.
			if (check.getNumberOfPages() != expectedPages) {
				LOG.warning("Linearized output has " + check.getNumberOfPages() + " pages, expected " + expectedPages
						+ "; saving without linearization");
				return false;
			}
			if (check.getNumberOfPages() > 0) {
				// Page 0 is rendered at 18 dpi in gray as a cheap smoke test; any Throwable from
				// loading or rendering counts as failure.
				new PDFRenderer(check).renderImageWithDPI(0, 18f, ImageType.GRAY);
			}
			return true;
		} catch (Throwable t) {
			LOG.log(Level.WARNING, "Linearized output did not re-parse/render; saving without linearization", t);
			return false;
		}
	}
}
