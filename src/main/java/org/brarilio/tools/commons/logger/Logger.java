/*
 * Base for loggers: log, logWarn and logErr turn a message, value list or Throwable stack trace
 * into a timestamped line and hand it to a subclass sink through log0 or logErr0. Process output
 * lines take the same path, stdout to log and stderr to logErr.
 */
package org.brarilio.tools.commons.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.brarilio.tools.commons.misc.StringHelper;
import org.brarilio.tools.commons.process.ProcessOutputLineHandler;

public abstract class Logger implements ProcessOutputLineHandler {

	/**
	 * SimpleDateFormat is not thread-safe, so format() locks on it while formatting.
	 */
	protected SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	protected boolean silent = false;

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void close() {
	}

	/**
	 * Trims the message and prefixes date, thread name and optional level; a multi-line message
	 * starts on its own line with every line tab-indented, e.g. "a\nb" at WARN in thread main
	 * gives "<date> main WARN:\n\ta\n\tb\n". The result always ends in one newline.
	 */
	protected String format(String msg, String level) {

		msg = msg.trim();

		final String threadName = Thread.currentThread().getName();
		final String date;
		synchronized (format) {
			date = format.format(new Date(System.currentTimeMillis()));
		}
		String levelExtra = "";

		if (level != null && !level.isEmpty())
			levelExtra = " " + level;

		StringBuilder str = new StringBuilder();

		str.append(date).append(" ").append(threadName).append(levelExtra).append(":");

		if (msg.indexOf('\n') >= 0) {
			msg = msg.replace("\n", "\n\t");
			str.append("\n\t").append(msg).append('\n');
		} else
			str.append(' ').append(msg).append('\n');

		return str.toString();
	}

	protected String format(String msg) {
		return format(msg, null);
	}

	public static String makeStackTraceLogString(Throwable e) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);

		return sw.toString();
	}

	protected abstract void log0(String msg);

	public void log(String msg) {
		if (!silent)
			log0(format(msg));
	}

	public void log(Object... values) {
		log(StringHelper.join(" ", values));
	}

	public void log(Throwable ex) {
		log(makeStackTraceLogString(ex));
	}

	/**
	 * Warnings go to the normal output sink unless a subclass overrides this.
	 */
	protected void logWarn0(String msg) {
		log0(msg);
	}

	public void logWarn(String msg) {
		if (!silent)
			logWarn0(format(msg, "WARN"));
	}

	public void logWarn(Object... values) {
		logWarn(StringHelper.join(" ", values));
	}

	public void logWarn(Throwable ex) {
		logWarn(makeStackTraceLogString(ex));
	}

	protected abstract void logErr0(String msg);

	/**
	 * Unlike log and logWarn, errors ignore the silent flag.
	 */
	public void logErr(String msg) {
		logErr0(format(msg, "ERR"));
	}

	public void logErr(Object... values) {
		logErr(StringHelper.join(" ", values));
	}

	public void logErr(Throwable ex) {
		logErr(makeStackTraceLogString(ex));
	}

	@Override
	public void handleStdout(String line) {
		log(line);
	}

	@Override
	public void handleStderr(String line) {
		logErr(line);
	}
}
