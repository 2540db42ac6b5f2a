/*
 * Prints formatted log text to PrintStreams, defaulting to System.out and System.err.
 */
package org.brarilio.tools.commons.logger;

import java.io.PrintStream;

public class StreamLogger extends Logger {

	private PrintStream out, err;

	public StreamLogger() {
		this.out = System.out;
		this.err = System.err;
	}

	public StreamLogger(PrintStream out) {
		this(out, out);
	}

	public StreamLogger(PrintStream out, PrintStream err) {
		this.out = out;
		this.err = err;
	}

	@Override
	protected void log0(String msg) {
		if (out != null)
			out.print(msg);
	}

	@Override
	protected void logErr0(String msg) {
		// With no error stream, errors fall back to the output stream.
		if (err == null) {
			log0(msg);
			return;
		}

		err.print(msg);
	}

	@Override
	public void close() {
		// Standard streams stay open; any other stream is closed here.
		if (out != null && out != System.out && out != System.err)
			out.close();

		if (err != null && err != System.out && err != System.err)
			err.close();
	}
}
