/*
 * Writes formatted log text to caller-supplied Writers, one for output and one for errors, which
 * may be the same object; write and close failures are printed as stack traces instead of
 * propagating.
 */
package org.brarilio.tools.commons.logger;

import java.io.IOException;
import java.io.Writer;

public class WriterLogger extends Logger {

	private Writer out, err;

	public WriterLogger(Writer out) {
		this(out, out);
	}

	public WriterLogger(Writer out, Writer err) {
		this.out = out;
		this.err = err;
	}

	@Override
	public void close() {
		// Closing the logger closes the supplied writers too.
		if (out != null)
			try {
				out.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}

		if (err != null)
			try {
				err.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
	}

	@Override
	protected void log0(String msg) {
		if (out != null)
			try {
				out.write(msg);
			} catch (final IOException e) {
				e.printStackTrace();
			}
	}

	@Override
	protected void logErr0(String msg) {
		if (err != null)
			try {
				err.write(msg);
			} catch (final IOException e) {
				e.printStackTrace();
			}
	}
}
