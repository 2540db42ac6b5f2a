/*
 * Writes formatted log text to one or two files through FileWriters; when the error path is null
 * or equals the output path, both channels share one writer. Writes are synchronized so concurrent
 * messages don't interleave, and I/O failures are printed as stack traces instead of being thrown.
 */
package org.brarilio.tools.commons.logger;

import java.io.FileWriter;
import java.io.IOException;

public class FileLogger extends Logger {

	FileWriter out = null, err = null;

	public FileLogger(String outFile) throws IOException {
		this(outFile, outFile);
	}

	public FileLogger(String outFile, String errFile) throws IOException {
		out = new FileWriter(outFile);

		if (errFile != null && !outFile.equals(errFile))
			err = new FileWriter(errFile);
		else
			err = out;
	}

	@Override
	public void close() {
		if (out != null)
			try {
				out.close();
			} catch (final Exception e) {
				e.printStackTrace();
			}

		if (err != null)
			try {
				err.close();
			} catch (final Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	protected synchronized void log0(String msg) {
		if (out != null)
			try {
				out.write(msg);
			} catch (final IOException e) {
				e.printStackTrace();
			}
	}

	@Override
	protected synchronized void logErr0(String msg) {
		if (err != null)
			try {
				err.write(msg);
			} catch (final IOException e) {
				e.printStackTrace();
			}
	}
}
