package org.brarilio.tools.commons.eml2html;

import org.brarilio.tools.commons.UnsupportedFileFormatException;

/**
 * Thrown if the input is a damaged e-mail message file.
 */
public class EmlDamagedException extends UnsupportedFileFormatException {

    /**
     * Being an UnsupportedFileFormatException, callers can treat damage like an unknown format.
     */
    public EmlDamagedException(String message) {
        super(message);
    }

}
