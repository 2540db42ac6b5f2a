/*
 * Runs an external command, passes its output line by line to a handler or the logger, and records
 * the exit code and whether a timeout kill was triggered. Configure it with the setters and putEnv
 * before calling run; getExitCode and isTimedOut reflect only the last run. When the timeout is
 * positive, a WatchDog fires a handler that sets the timed-out flag and starts a ProcessKiller
 * sequence, repeating every 10 seconds until run stops the watchdog after output reading ends.
 */
package org.brarilio.tools.commons.misc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.StreamLogger;
import org.brarilio.tools.commons.process.ProcessKiller;
import org.brarilio.tools.commons.process.ProcessOutputLineHandler;
import org.brarilio.tools.commons.process.ProcessOutputReader;

public class CommandRunner {
	private String cmd[];
	private long timeout;
	private ProcessOutputLineHandler outputHandler;
	private Logger logger = new StreamLogger();
	private int exitCode;
	private String charset;
	private boolean timedOut;

	/**
	 * Entries are added over the environment that ProcessBuilder copies from the current process,
	 * and a repeated key keeps its last value.
	 */
	private HashMap<String, String> envVars = new HashMap<>();

	public CommandRunner(String cmd) {
		// A string command is split with Cmdline.parse. ProcessBuilder gets the resulting array
		// directly, without a shell.
		this.cmd = Cmdline.parse(cmd);
	}

	public CommandRunner(String cmd[]) {
		this.cmd = cmd;
	}

	public CommandRunner(List<String> cmdList) {
		this.cmd = cmdList.toArray(new String[cmdList.size()]);
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public int getExitCode() {
		return exitCode;
	}

	public boolean isTimedOut() {
		return timedOut;
	}

	public void setOutputHandler(ProcessOutputLineHandler outputHandler) {
		this.outputHandler = outputHandler;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void putEnv(String key, String val) {
		envVars.put(key, val);
	}

	public void putEnv(Map<String, String> envVars) {
		this.envVars.putAll(envVars);
	}

	public static String formatDuration(long millis) {
		StringBuilder out = new StringBuilder();
		// Whole seconds are split greedily into units. For example, 3725000 ms gives 3725 s, which
		// yields 1h with 125 s left, then 2m with 5 s left, giving "1h 2m 5s". Sub-second parts of
		// longer durations are dropped.
		long time = millis / 1000;

		if (time > 24 * 3600) {
			int days = (int) (time / (24 * 3600));
			out.append(String.format("%dd ", days));
			time -= days * (24 * 3600);
		}
		if (time > 3600) {
			int hours = (int) (time / 3600);
			out.append(String.format("%dh ", hours));
			time -= hours * 3600;
		}
		if (time > 60) {
			int minutes = (int) (time / 60);
			out.append(String.format("%dm ", minutes));
			time -= minutes * 60;
		}
		if (time > 0) {
			int seconds = (int) time;
			out.append(String.format("%ds ", seconds));
			time -= seconds;
		}
		// Only durations under one second show milliseconds, so 250 gives "250ms".
		if (millis < 1000) {
			out.append(String.format("%dms ", millis));
		}

		String res = out.toString().trim();
		if (res.isEmpty()) {
			return "0s";
		}

		return res;
	} // formatDuration()

	public void run() throws IOException {
		// The joined string is used only in log messages, while the process receives the cmd
		// array.
		String cmdline = Cmdline.join(cmd);
		Process process;

		// This is integer division, so a 1500 ms timeout is logged as 1 sec.
		long secs = timeout / 1000;
		if (logger != null) {
			logger.log("Running cmd with timeout of " + secs + " secs: " + cmdline);
		}
		
		ProcessBuilder pb = new ProcessBuilder(cmd);
		if (envVars.size() > 0) {
			pb.environment().putAll(envVars);
		}

		long start = System.currentTimeMillis();
		process = pb.start();
		
		WatchDog wdg = null;
		// With a timeout of zero or less, no watchdog is created and timedOut stays false.
		if (timeout > 0) {
			wdg = new WatchDog(timeout, false, new WatchDog.TimeoutHandler() {
				// Counts kill attempts for the warning message, starting at 0.
				public int killCounter = 0;

				@Override
				public void handleWatchDogTimeout(WatchDog wdg) {
					if (CommandRunner.this.logger != null) {
						long secs = (System.currentTimeMillis() - wdg.getStartTime()) / 1000;
						long pid = process.pid();
						String msgf = "Killing command: Secs=%d; Pid=%d; Cnt=%d; Args='%s'";
						CommandRunner.this.logger.logWarn(String.format(msgf, secs, pid, killCounter, cmdline));
					}
					// The flag is set before the kill sequence, so callers see it however the kill
					// ends.
					CommandRunner.this.timedOut = true;

					killCounter++;
					// Repeat the kill attempt every 10 seconds until the watchdog is stopped
					wdg.setPeriodic(10_000L);
					ProcessKiller killer = new ProcessKiller(process);
					if (CommandRunner.this.logger != null) {
						killer.setLogger(CommandRunner.this.logger);
					}
					killer.killSequence();
				}
			});
			wdg.setLogger(logger);
			wdg.start();
		}

		ProcessOutputReader por = new ProcessOutputReader(process, charset);
		por.setOutputHandler(outputHandler);
		// Without an explicit handler, the logger receives each output line. If both are null, the
		// reader gets a null handler.
		if (outputHandler == null && logger != null) {
			por.setOutputHandler(logger);
		}

		por.runAndWaitFor();

		// Stopping the watchdog here ends the repeated kill attempts for this run.
		if (wdg != null) {
			wdg.stop();
		}

		// Process.exitValue throws IllegalThreadStateException while the process is still running,
		// so this line must stay after runAndWaitFor.
		exitCode = process.exitValue();

		long duration = System.currentTimeMillis() - start;
		if (logger != null) {
			logger.log("Execution time of " + formatDuration(duration) + " for cmd " + cmdline);
		}
	} // run()
	
	/**
	 * Returns a new array with first's elements followed by second's, so {a} and {b,c} give
	 * {a,b,c}.
	 */
	public static String[] concat(String[] first, String[] second) {
		List<String> both = new ArrayList<>(first.length + second.length);
		Collections.addAll(both, first);
		Collections.addAll(both, second);
		return both.toArray(new String[both.size()]);
	} 


} // class
