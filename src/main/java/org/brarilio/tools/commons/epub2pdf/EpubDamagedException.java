package org.brarilio.tools.commons.epub2pdf;

import org.brarilio.tools.commons.UnsupportedFileFormatException;

/** Raised when the EPUB is damaged and cannot be read. */
public class EpubDamagedException extends UnsupportedFileFormatException {

    /**
     * Fixed version for the serializable exception type.
     */
    private static final long serialVersionUID = 1L;

    public EpubDamagedException(String message) {
        super(message);
    }

    public EpubDamagedException(String message, Throwable cause) {
        super(message, cause);
    }
}
