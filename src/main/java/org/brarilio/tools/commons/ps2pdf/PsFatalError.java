package org.brarilio.tools.commons.ps2pdf;

/**
 * An internal non-recoverable error while interpreting PostScript.
 */
class PsFatalError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it propagates through interpreter code without throws clauses.
	 */
	public PsFatalError(String message) {
		super(message);
	}

	public PsFatalError(Throwable cause) {
		super(cause);
	}
}
