package org.brarilio.tools.commons.pdfcompressor;

import java.io.IOException;

/**
 * Thrown when a PDF is too complex to compress safely.
 */
public class PdfTooComplexException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * The cause is kept so the underlying failure stays visible to the caller.
     */
    public PdfTooComplexException(String message, Throwable cause) {
        super(message, cause);
    }
}
