package org.brarilio.tools.commons;

import java.io.IOException;

/**
 * The input is not of a format that the tool can read, or it is too damaged to tell.
 */
public class UnsupportedFileFormatException extends IOException {

    private static final long serialVersionUID = 1L;

    public UnsupportedFileFormatException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying error as the cause, so the reason the input could not be read is not
     * lost.
     */
    public UnsupportedFileFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
