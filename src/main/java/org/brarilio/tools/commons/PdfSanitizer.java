/*
 * Removes active and interactive content from a loaded PDDocument in place and tallies what it
 * removed in one Report. sanitize() first counts the terminal form fields and, when the form asks
 * for it, rebuilds their appearances. It then draws each page's annotations into the page content
 * via flattenPage() and strips page-level actions, associated files, beads and piece info. After
 * that it removes the AcroForm and the catalog-level open and additional actions, JavaScript and
 * embedded-file name trees, outline, threads and URI entry. Every helper writes into the same
 * Report instance.
 */
package org.brarilio.tools.commons;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.NullLogger;
import org.brarilio.tools.commons.text.PdfBoxAppearances;

/**
 * Entfernt aktive Inhalte aus einem PDF-Dokument.
 *
 * <p>Annotationen werden in den Seiteninhalt übernommen, Formulare, JavaScript,
 * eingebettete Dateien, automatische Aktionen, Dokument-Outline, Threads,
 * Beads und Privat-Metadaten werden entfernt. Bei verschlüsselten Dokumenten
 * wird die Verschlüsselung beim Speichern entfernt.
 */
public class PdfSanitizer {

	/**
	 * PDF names used as dictionary keys: AF holds associated files, Collection marks a portable
	 * collection, and B on a page holds its article beads.
	 */
	private static final COSName AF = COSName.getPDFName("AF");
	private static final COSName COLLECTION = COSName.getPDFName("Collection");
	private static final COSName BEADS = COSName.getPDFName("B");

	private final PDDocument doc;

	/**
	 * Mutable counters filled while sanitize() runs; the int fields start at zero and are only
	 * incremented, and outline becomes true once an Outlines entry is found.
	 */
	public static final class Report {
		public int annotations;
		public int annotationsDrawn;
		public int formFields;
		public int javaScripts;
		public int automaticActions;
		public int attachments;
		public boolean outline;
	}

	/**
	 * The same Report is returned by getReport() and sanitize(), so a second sanitize() call adds
	 * to the existing counts.
	 */
	private final Report report = new Report();
	private Logger logger = new NullLogger();

	public PdfSanitizer(final PDDocument doc) {
		this.doc = doc;
	}

	public void setLogger(final Logger logger) {
		this.logger = logger;
	}

	public Report getReport() {
		return report;
	}

	/**
	 * Bereinigt das Dokument.
	 *
	 * @return statistischer Bericht über die entfernten Elemente
	 */
	public Report sanitize() throws IOException {
		final PDDocumentCatalog catalog = doc.getDocumentCatalog();

		// The form is read before anything is removed, so its fields can be counted and their
		// appearances rebuilt before flattening.
		final PDAcroForm form = catalog.getAcroForm(null);
		if (form != null) {
			// getFieldTree() also visits nested fields; only terminal fields are counted, so
			// parent nodes of a field hierarchy add nothing.
			for (final PDField field : form.getFieldTree()) {
				if (field instanceof PDTerminalField) {
					report.formFields++;
				}
			}
			// Erscheinungsbilder erneuern, damit flattenPage() sie übernehmen kann
			if (form.getNeedAppearances()) {
				// Per-field failures go to the callback and are logged, and a RuntimeException
				// escaping refresh is caught as well, so a broken form does not stop sanitizing.
				try {
					PdfBoxAppearances.refresh(form, (f, ex) -> logger.logErr(ex));
				} catch (final RuntimeException e) {
					logger.logErr(e);
				}
			}
		}

		for (final PDPage page : doc.getPages()) {
			flattenPage(page);

			final COSDictionary p = page.getCOSObject();
			// The page's AA entry is counted before it is removed; countActions() also adds any
			// JavaScript actions in it to report.javaScripts.
			report.automaticActions += countActions(p.getCOSDictionary(COSName.AA));
			p.removeItem(COSName.AA);
			// An AF entry counts as one attachment, however many files it lists.
			if (p.containsKey(AF)) { report.attachments++; p.removeItem(AF); }
			p.removeItem(BEADS);
			p.removeItem(COSName.PIECE_INFO);
		}

		final COSDictionary cat = catalog.getCOSObject();
		cat.removeItem(COSName.ACRO_FORM);

		// Only a dictionary OpenAction, which is an action, is counted and removed; an array
		// value, which is a destination, is left in place.
		final COSBase openAction = cat.getDictionaryObject(COSName.OPEN_ACTION);
		if (openAction instanceof COSDictionary) {
			report.automaticActions++;
			if (isJavaScript((COSDictionary) openAction)) {
				report.javaScripts++;
			}
			cat.removeItem(COSName.OPEN_ACTION);
		}
		report.automaticActions += countActions(cat.getCOSDictionary(COSName.AA));
		cat.removeItem(COSName.AA);

		// Entries are counted before the name trees are dropped; other name trees in Names are
		// kept.
		final COSDictionary names = cat.getCOSDictionary(COSName.NAMES);
		if (names != null) {
			report.javaScripts += countNameTree(names.getCOSDictionary(COSName.JAVA_SCRIPT), 0);
			report.attachments += countNameTree(names.getCOSDictionary(COSName.EMBEDDED_FILES), 0);
			names.removeItem(COSName.JAVA_SCRIPT);
			names.removeItem(COSName.EMBEDDED_FILES);
		}
		if (cat.containsKey(AF)) { report.attachments++; cat.removeItem(AF); }
		cat.removeItem(COLLECTION);

		if (cat.containsKey(COSName.OUTLINES)) {
			report.outline = true;
			// Setting a null outline removes the Outlines entry from the catalog.
			catalog.setDocumentOutline(null);
		}
		cat.removeItem(COSName.THREADS);
		cat.removeItem(COSName.URI);
		cat.removeItem(COSName.PIECE_INFO);

		if (doc.isEncrypted()) {
			// Verschlüsselung beim Speichern entfernen
			doc.setAllSecurityToBeRemoved(true);
		}
		return report;
	}

	/**
	 * Übernimmt die Annotationen in den Seiteninhalt.
	 *
	 * <p>Sichtbare, druckbare Annotationen werden mit ihrer Normalerscheinung
	 * auf die Seite gezeichnet; anschließend wird das {@code Annots}-Array der
	 * Seite entfernt.
	 */
	private void flattenPage(final PDPage page) throws IOException {
		final List<PDAnnotation> annots = page.getAnnotations();
		if (annots.isEmpty()) {
			page.getCOSObject().removeItem(COSName.ANNOTS);
			return;
		}
		// APPEND with resetContext true wraps the existing content in save/restore, so the
		// graphics state it leaves behind does not distort the drawn appearances; the new stream
		// is compressed.
		try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
			for (final PDAnnotation annot : annots) {
				// Every annotation is counted and later dropped with Annots, including those
				// skipped below because they are hidden, not printed or lack a usable appearance.
				report.annotations++;
				if (annot instanceof PDAnnotationFileAttachment) {
					report.attachments++;
				}
				if (!annot.isPrinted() || annot.isHidden()) {
					continue;
				}
				final PDAppearanceStream ap = annot.getNormalAppearanceStream();
				if (ap == null) {
					continue;
				}
				final PDRectangle rect = annot.getRectangle();
				final PDRectangle bbox = ap.getBBox();
				if (bbox == null || rect == null || rect.getWidth() <= 0 || rect.getHeight() <= 0) {
					continue;
				}
				// transformierte BBox auf das Annotations-Rechteck abbilden
				final Rectangle2D box = bbox.transform(ap.getMatrix()).getBounds2D();
				if (box.getWidth() <= 0 || box.getHeight() <= 0) {
					continue;
				}
				// The scale maps the transformed BBox onto Rect: for Rect from 100,200 to 150,220
				// and a box at x=10, y=0 that is 100 wide and 40 high, sx=0.5 and sy=0.5, and the
				// translation 100-0.5*10=95 places box point (10,0) at (100,200).
				final float sx = (float) (rect.getWidth() / box.getWidth());
				final float sy = (float) (rect.getHeight() / box.getHeight());
				// Save and restore keep each annotation's transform from affecting the next one.
				cs.saveGraphicsState();
				cs.transform(new Matrix(sx, 0, 0, sy, rect.getLowerLeftX() - sx * (float) box.getX(), rect.getLowerLeftY() - sy * (float) box.getY()));
				cs.drawForm(ap);
				cs.restoreGraphicsState();
				report.annotationsDrawn++;
			}
		}
		// Annots is removed only after the stream has been closed, when all drawable appearances
		// are already written.
		page.getCOSObject().removeItem(COSName.ANNOTS);
	}

	private static boolean isJavaScript(final COSDictionary action) {
		return COSName.JAVA_SCRIPT.equals(action.getCOSName(COSName.S));
	}

	/**
	 * Counts each dictionary-valued entry of an additional-actions dictionary as one action and
	 * adds its JavaScript actions to report.javaScripts as a side effect; null gives 0.
	 */
	private int countActions(final COSDictionary aa) {
		if (aa == null) {
			return 0;
		}
		int n = 0;
		for (final COSName key : aa.keySet()) {
			final COSBase action = aa.getDictionaryObject(key);
			if (action instanceof COSDictionary) {
				n++;
				if (isJavaScript((COSDictionary) action)) {
					report.javaScripts++;
				}
			}
		}
		return n;
	}

	/** Zählt die Einträge eines Namensbaums. */
	private static int countNameTree(final COSDictionary node, final int depth) {
		// The depth limit of 64 stops the recursion even when a Kids array points back to an
		// ancestor.
		if (node == null || depth > 64) {
			return 0;
		}
		int n = 0;
		final COSArray names = node.getCOSArray(COSName.NAMES);
		if (names != null) {
			// Names arrays alternate key and value, so 6 elements give 3 entries; integer division
			// drops an odd trailing element.
			n += names.size() / 2;
		}
		final COSArray kids = node.getCOSArray(COSName.KIDS);
		if (kids != null) {
			for (int i = 0; i < kids.size(); i++) {
				final COSBase kid = kids.getObject(i);
				if (kid instanceof COSDictionary) {
					n += countNameTree((COSDictionary) kid, depth + 1);
				}
			}
		}
		return n;
	}
}
