/*
 * Unchecked exception that carries a PostScript error name; the one-argument constructor sets its
 * message to "Postscript error: " plus that name.
 */
package org.brarilio.tools.commons.ps2pdf;

class PsRaiseErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    String errorName;


    public PsRaiseErrorException(String errorName) {
        super("Postscript error: " + errorName);
        this.errorName = errorName;
    }

    public PsRaiseErrorException(String errorName, String message) {
        super(message);
        this.errorName = errorName;
    }

}
