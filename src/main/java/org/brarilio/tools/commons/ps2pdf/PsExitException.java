package org.brarilio.tools.commons.ps2pdf;

/**
 * Thrown to leave the current PostScript execution context.
 */
class PsExitException extends RuntimeException {

	/**
	 * Carries no message, since it is used only to leave a context.
	 */
	private static final long serialVersionUID = 1L;
	
}
