package org.brarilio.tools.commons;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.contentstream.operator.text.BeginText;
import org.apache.pdfbox.contentstream.operator.text.EndText;
import org.apache.pdfbox.contentstream.operator.text.SetTextRenderingMode;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;

/**
 * Removes all invisible text, any text shown with text rendering mode "3" (neither fill nor stroke), from the
 * content stream of a page and of the form XObjects it uses.
 */
public class PdfInvisibleTextRemover {

	private static class Engine extends PDFStreamEngine {

		private final PDPage page;
		private final PDFormXObject form;

		private ContentStreamWriter writer;
		int removed;

		Engine(final PDPage page, final PDFormXObject form) {
			this.page = page;
			this.form = form;
			addOperator(new BeginText(this));
			addOperator(new EndText(this));
			addOperator(new SetTextRenderingMode(this));
			addOperator(new Save(this));
			addOperator(new Restore(this));
		}

		@Override
		protected void processOperator(final Operator operator, final List<COSBase> operands) throws IOException {
			final String name = operator.getName();
			// These are the four text-showing operators.
			final boolean show = "Tj".equals(name) || "TJ".equals(name) || "'".equals(name) || "\"".equals(name);
			// Only text drawn with rendering mode 3 (no fill, no stroke) is removed; clipping
			// modes are kept.
			if (show && getGraphicsState().getTextState().getRenderingMode() == RenderingMode.NEITHER) {
				// the text is dropped, but the line move of ' and " and the spacing set by " are kept, so
				// that following visible text stays in place
				removed++;
				if ("'".equals(name)) {
					// The ' operator both moves to the next line and shows text, so the move is
					// kept as T*.
					writer.writeToken(Operator.getOperator("T*"));
				} else if ("\"".equals(name) && operands.size() >= 2) {
					// The " operator takes word spacing, then character spacing, then the string;
					// the first two are written back as Tw and Tc.
					writer.writeTokens(operands.get(0));
					writer.writeToken(Operator.getOperator("Tw"));
					writer.writeTokens(operands.get(1));
					writer.writeToken(Operator.getOperator("Tc"));
					writer.writeToken(Operator.getOperator("T*"));
				}
				return;
			}
			// form XObjects may contain invisible text as well
			if ("Do".equals(name) && !operands.isEmpty() && operands.get(0) instanceof final COSName objectName) {
				final PDXObject xobj = getResources().getXObject(objectName);
				// The form is rewritten in place, so every use of a shared form, on any page, sees
				// the change.
				if (xobj instanceof final PDFormXObject f) {
					// a separate engine rewrites the form's own content stream
					removed += new Engine(page, f).run(null);
				}
			}
			// State operators are processed before they are written, so the rendering mode is
			// current when the next show operator runs.
			super.processOperator(operator, operands);
			writer.writeTokens(operands);
			writer.writeToken(operator);
		}

		/**
		 * @return The number of invisible textual operations removed
		 */
		int run(final PDDocument doc) throws IOException {
			final var bout = new ByteArrayOutputStream();
			writer = new ContentStreamWriter(bout);
			if (form != null) {
				processChildStream(form, page);
				// Streams are rewritten only if something was removed, so unchanged content keeps
				// its original bytes and filters.
				if (removed > 0) {
					try (OutputStream out = form.getStream().createOutputStream(COSName.FLATE_DECODE)) {
						out.write(bout.toByteArray());
					}
				}
			} else {
				processPage(page);
				if (removed > 0) {
					final var stream = new PDStream(doc);
					try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
						out.write(bout.toByteArray());
					}
					page.setContents(stream);
				}
			}
			return removed;
		}
	}

	/**
	 * @return The number of invisible textual operations removed
	 */
	public int remove(final PDDocument doc, final PDPage page) throws IOException {
		return new Engine(page, null).run(doc);
	}
}
