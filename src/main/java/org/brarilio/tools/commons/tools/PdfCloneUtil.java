/*
 * Subclasses PDFBox's PDFCloneUtility, bound to the destination document that cloned objects go
 * into.
 */
package org.brarilio.tools.commons.tools;

import org.apache.pdfbox.multipdf.PDFCloneUtility;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfCloneUtil extends PDFCloneUtility {

	public PdfCloneUtil(PDDocument dest) {
		super(dest);
	}

}
