package org.brarilio.tools.commons.misc;

/**
 * Periodically runs a check, waiting the given milliseconds before each run.
 */
public abstract class PeriodicCheck implements Runnable {

	/** Time between check runs, in milliseconds. */
	protected int period;
	/** Additional time to wait before the first check, in milliseconds. */
	protected int offset;
	/** {@code true}, if no further checks should run. */
	protected volatile boolean stop;

	/**
	 * @param period Time between check runs, in milliseconds.
	 */
	public PeriodicCheck(final int period) {
		// With one argument the first check waits twice the period: offset plus the loop's first
		// wait.
		this(period, period);
	}

	/**
	 * @param period Time between check runs, in milliseconds.
	 * @param offset Additional time to wait before the first check, in milliseconds.
	 */
	public PeriodicCheck(final int period, final int offset) {
		this.period = period;
		this.offset = offset;
	}

	/**
	 * Stops the repeating checks.
	 */
	void stop() {
		this.stop = true;
	}

	/**
	 * The action to run.
	 */
	public abstract void check();

	@Override
	public synchronized void run() {
		// The offset is only applied once on start
		if (this.offset > 0) {
			try {
				// wait is used, not sleep, so the monitor is released; being synchronized, notify
				// can cut a wait short.
				wait(this.offset);
			} catch (final InterruptedException e) {
				// Ignored
			}
		}

		// The stop flag is tested only after a check, so at least one check always runs.
		do {
			if (this.period > 0) {
				try {
					wait(this.period);
				} catch (final InterruptedException e) {
					// Ignored
				}
			}
			check();
		} while (!this.stop);
	}

}
