package org.brarilio.tools.commons.eml2html;

import java.io.IOException;

/**
 * Thrown if the input or a part of it is larger than allowed.
 */
public class EmlTooLargeException extends IOException {

    /**
     * An IOException, so it passes through the same paths as read errors but can be caught
     * separately.
     */
    public EmlTooLargeException(String message) {
        super(message);
    }

}
