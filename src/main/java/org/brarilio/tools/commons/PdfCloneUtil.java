package org.brarilio.tools.commons;

import org.apache.pdfbox.multipdf.PDFCloneUtility;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Thin subclass of {@code PDFCloneUtility} for cloning objects into a
 * destination document.
 */
public class PdfCloneUtil extends PDFCloneUtility {
    /**
     * Objects cloned through this are imported into dest, not into their source document.
     */
    public PdfCloneUtil(PDDocument dest) {
        super(dest);
    }
}
