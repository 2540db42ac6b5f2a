/*
 * Unchecked exception type with no message or extra fields.
 */
package org.brarilio.tools.commons.ps2pdf;

class PsQuitException extends RuntimeException {

    private static final long serialVersionUID = 1L;

}
