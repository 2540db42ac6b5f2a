/*
 * Discards every message, though formatting still runs first.
 */
package org.brarilio.tools.commons.logger;

public class NullLogger extends Logger {
	@Override
	protected void log0(String msg) {
	}

	@Override
	protected void logErr0(String msg) {
	}
}
