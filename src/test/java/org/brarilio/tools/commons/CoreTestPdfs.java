package org.brarilio.tools.commons;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;

/** Builds small PDFs for the tests and reads their text back. */
final class CoreTestPdfs {

	private CoreTestPdfs() {
	}

	/** A document with one A4 page per text, the text written at (72, 700). */
	static PDDocument doc(String... texts) throws IOException {
		PDDocument doc = new PDDocument();
		for (String text : texts) {
			PDPage page = new PDPage(PDRectangle.A4);
			doc.addPage(page);
			if (text.isEmpty()) {
				continue;
			}
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.beginText();
				cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
				cs.newLineAtOffset(72, 700);
				cs.showText(text);
				cs.endText();
			}
		}
		return doc;
	}

	static File file(File dir, String name, String... texts) throws IOException {
		File f = new File(dir, name);
		try (PDDocument doc = doc(texts)) {
			doc.save(f);
		}
		return f;
	}

	/** The trimmed text of each page, joined with '|'. */
	static String texts(File pdf) throws IOException {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			return texts(doc);
		}
	}

	static String texts(PDDocument doc) throws IOException {
		PDFTextStripper stripper = new PDFTextStripper();
		StringBuilder sb = new StringBuilder();
		for (int p = 1; p <= doc.getNumberOfPages(); p++) {
			stripper.setStartPage(p);
			stripper.setEndPage(p);
			sb.append(p > 1 ? "|" : "").append(stripper.getText(doc).trim());
		}
		return sb.toString();
	}
}
