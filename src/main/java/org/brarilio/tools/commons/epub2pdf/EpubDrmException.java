package org.brarilio.tools.commons.epub2pdf;

import org.brarilio.tools.commons.UnsupportedFileFormatException;

/** Raised when the EPUB is encrypted (DRM) and so cannot be converted. */
public class EpubDrmException extends UnsupportedFileFormatException {

    private static final long serialVersionUID = 1L;

    public EpubDrmException() {
        // The message is fixed, so every DRM failure reports the same text.
        super("EPUB is encrypted (DRM); encrypted EPUBs cannot be converted");
    }
}
