package org.brarilio.tools.commons.misc;

import java.io.IOException;

/**
 * Thrown if an SVG file is too large. 
 */
public class SvgTooLargeException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Signals the size problem as an IOException so callers handling I/O failures catch it too.
	 */
	public SvgTooLargeException(String message) {
		super(message);
	}
}
