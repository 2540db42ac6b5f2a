/*
 * Access levels a PostScript object can carry, from unlimited down to none.
 */
package org.brarilio.tools.commons.ps2pdf;

public enum PsAccess {
	UNLIMITED,
	READ_ONLY,
	EXECUTE_ONLY,
	NO_ACCESS
}
