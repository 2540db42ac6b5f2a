/*
 * Collects formatted log text in two in-memory buffers, read with getOut and getErr and reset with
 * the clear methods; appends are synchronized.
 */
package org.brarilio.tools.commons.logger;

public class StringLogger extends Logger {

	protected StringBuilder out = new StringBuilder(), err = new StringBuilder();

	public StringLogger() {
	}

	public void clearOut() {
		out.setLength(0);
	}

	public void clearErr() {
		err.setLength(0);
	}

	public void clear() {
		clearOut();
		clearErr();
	}

	public String getOut() {
		return out.toString();
	}

	public String getErr() {
		return err.toString();
	}

	@Override
	protected synchronized void log0(String msg) {
		out.append(msg);
	}

	@Override
	protected synchronized void logErr0(String msg) {
		err.append(msg);
	}
}
