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
import org.apache.pdfbox.contentstream.operator.text.SetCharSpacing;
import org.apache.pdfbox.contentstream.operator.text.SetFontAndSize;
import org.apache.pdfbox.contentstream.operator.text.SetTextHorizontalScaling;
import org.apache.pdfbox.contentstream.operator.text.SetTextRenderingMode;
import org.apache.pdfbox.contentstream.operator.text.SetWordSpacing;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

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
			// the text state that sets the advance of removed text
			addOperator(new SetFontAndSize(this));
			addOperator(new SetCharSpacing(this));
			addOperator(new SetWordSpacing(this));
			addOperator(new SetTextHorizontalScaling(this));
		}

		@Override
		protected void processOperator(final Operator operator, final List<COSBase> operands) throws IOException {
			final String name = operator.getName();
			// These are the four text-showing operators; a TJ of numbers only, like the advance kept
			// below, shows no text.
			final boolean show = "Tj".equals(name) || "'".equals(name) || "\"".equals(name) || "TJ".equals(name)
					&& !(operands.size() == 1 && operands.get(0) instanceof final COSArray array
							&& array.toList().stream().noneMatch(COSString.class::isInstance));
			// Only text drawn with rendering mode 3 (no fill, no stroke) is removed; clipping
			// modes are kept.
			if (show && getGraphicsState().getTextState().getRenderingMode() == RenderingMode.NEITHER) {
				// the text is dropped, but the line move of ' and ", the spacing set by " and the advance
				// are kept, so that following visible text stays in place
				removed++;
				if ("'".equals(name)) {
					// The ' operator both moves to the next line and shows text, so the move is
					// kept as T*.
					writer.writeToken(Operator.getOperator("T*"));
				} else if ("\"".equals(name) && operands.size() >= 2) {
					// The " operator takes word spacing, then character spacing, then the string;
					// the first two are written back as Tw and Tc.
					processOperator(Operator.getOperator("Tw"), List.of(operands.get(0)));
					processOperator(Operator.getOperator("Tc"), List.of(operands.get(1)));
					writer.writeToken(Operator.getOperator("T*"));
				}
				keepAdvance(operands.isEmpty() ? null : operands.get(operands.size() - 1));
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
		 * Writes the horizontal advance of removed text back as a number-only TJ, so that later text in
		 * the same text object keeps its position.
		 */
		private void keepAdvance(final COSBase text) throws IOException {
			final Matrix from = getTextMatrix() != null ? getTextMatrix().clone() : null;
			if (from != null && text instanceof final COSString string) {
				showTextString(string.getBytes());
			} else if (from != null && text instanceof final COSArray array) {
				showTextStrings(array);
			} else {
				return;
			}
			final float size = getGraphicsState().getTextState().getFontSize()
					* getGraphicsState().getTextState().getHorizontalScaling() / 100f;
			if (size != 0) {
				// Tm is not processed here, so the text matrix only moves by the advance in text space.
				final COSArray shift = new COSArray();
				shift.add(new COSFloat((from.getTranslateX() - getTextMatrix().getTranslateX()) * 1000 / size));
				writer.writeTokens(shift);
				writer.writeToken(Operator.getOperator("TJ"));
			}
		}

		@Override
		protected void showType3Glyph(final Matrix textRenderingMatrix, final PDType3Font font, final int code,
				final Vector displacement) {
			// Removed text is only measured; a Type 3 glyph procedure must not be written into the stream.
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
