package org.brarilio.tools.commons.misc;

import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.StreamLogger;

/**
 * Implements a simple Watchdog that calls a {@link TimeoutHandler} as soon as
 * the watchdog times out.
 */
public class WatchDog {

    /**
     * State of the watchdog: the watchdog is actively monitoring for timeouts.
     */
    public final static int STATE_ACTIVE = 0;

    /**
     * State of the watchdog: the watchdog is suspended. If the watchdog is
     * suspended, we do not check for timeouts.
     */
    public final static int STATE_SUSPENDED = 1;

    /**
     * State of the watchdog: the watchdog is stopped.
     */
    public final static int STATE_STOPPED = 2;

    /**
     * State of the watchdog: The watchdog thread is currently being reset.
     */
    public final static int STATE_RESETTING = 3;

    /**
     * State of the watchdog: The Watchdog is stopping, may be still running in
     * callback.
     */
    public final static int STATE_STOPPING = 4;

    /**
     * State of the watchdog: The Watchdog is suspending.
     */
    public final static int STATE_SUSPENDING = 5;

    /**
     * State of the watchdog: The Watchdog is starting.
     */
    public final static int STATE_STARTING = 6;


    /**
     * Implements the watchdogs timeout handler for this watchdog. The timeout
     * handler is called by the WatchDog, if a timeout is occurred. For periodic
     * watchdogs, the timeout handler is called repeately, the first call is
     * done after the watchdogs timeout time from start() or reset() has gone.
     */
    @FunctionalInterface
    public static interface TimeoutHandler {

        /**
         * Is called by the {@link WatchDog} if a timeout is occurred.
         *
         * @param wdt a reference to the {@link WatchDog} calling the timeout
         *            handler. The method is called from the watchdog thread!
         */
        void handleWatchDogTimeout(WatchDog wdt);
    }

    /**
     * The {@link Logger} instance.
     */
    protected Logger logger = new StreamLogger();


    /**
     * The {@link TimeoutHandler} to be called in case of a timeout.
     */
    protected TimeoutHandler timeoutHandler;


    /**
     * Timeout in milliseconds.
     */
    protected long timeout;


    /**
     * The time the watchdog has been started.
     */
    protected long startTime;


    /**
     * If true, the watchdog is treated as a periodic watchdog.
     */
    protected boolean periodic;

    /**
     * Internal lock object.
     */
    protected Object lock = new Object();

    /**
     * Instance of the internal WatchDogThread.
     */
    protected WatchDogThread wdtThread;

    /**
     * Instances of this class represent the watchdog thread. They implement
     * the whole watchdog logic. The communication with a watchdog instance is
     * achieved via the {@link #interrupt()} method. To achieve a synchronicity,
     * the interrupter calling the {@link #interrupt()} method must also call
     * {@link Object#wait()} on the watchdog's lock object.
     * The watchdog thread will call {@link Object#notify()} on this object.
     */
    private class WatchDogThread extends Thread {

        /**
         * Currently requested state.
         */
        int state = WatchDog.STATE_STOPPED;

        /**
         * Handles the situation if we get interrupted by the interrupt method
         * of a {@link WatchDog} instance.
         */
        private void handleInterrupted() {
            if (state == STATE_RESETTING) {
                state = STATE_ACTIVE;
            } else if (state == STATE_SUSPENDING) {
                state = STATE_SUSPENDED;
            } else if (state == STATE_STARTING) {
                state = STATE_ACTIVE;
            } else if (state == STATE_STOPPING) {
                state = STATE_STOPPED;
                // Clears the reference so a later start() creates a new thread.
                wdtThread = null;
            } else {
                throw new IllegalStateException();
            }
            lock.notify();
        }

        /**
         * Runs the watchdog loop until the watchdog is stopped.
         *
         * @see Thread#run()
         */
        @Override
        public void run() {
            synchronized (lock) {
                // Wakes start(), which waits on lock after launching this thread.
                lock.notify();
                while (true) {
                    try {
                        // wait(0) blocks without limit, so a suspended watchdog only wakes through
                        // interrupt().
                        lock.wait(state == STATE_SUSPENDED ?
                                0 : timeout);
                        // Reached both on timeout and on a spurious wakeup; the handler runs under
                        // lock, so it blocks the public methods until it returns.
                        try {
                            handleTimeout();
                        } catch (RuntimeException ex) {
                            ex.printStackTrace();
                        }
                        if (!periodic) {
                            // A one-shot watchdog stops itself by faking an interrupt after the
                            // first timeout.
                            state = WatchDog.STATE_STOPPING;
                            throw new InterruptedException();
                        }
                        // interrupted() clears the flag, so an interrupt arriving during the
                        // handler is handled once.
                        if (interrupted()) {
                            throw (new InterruptedException());
                        }
                    } catch (InterruptedException e) {
                        handleInterrupted();
                        if (state == WatchDog.STATE_STOPPED) {
                            wdtThread = null;
                            return;
                        }
                    } catch (Exception ex) {
                        // Other exceptions are printed and the loop keeps running.
                        ex.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Creates a new WatchDog.
     *
     * @param timeout  timeout in milliseconds.
     * @param periodic if true, the watchdog works in a periodic mode like a
     *                 watchdog. The TimeoutHandler may restart the watchdog. If periodic
     *                 if false, the watchdog works in one-shot mode like an timer and
     *                 can be restarted by calling {@link #start()}.
     */
    public WatchDog(long timeout, boolean periodic) {
        this(timeout, periodic, null);
    }

    /**
     * Creates a new WatchDog.
     *
     * @param timeout        timeout in milliseconds.
     * @param periodic       if true, the watchdog works in a periodic mode like a
     *                       watchdog. The TimeoutHandler may restart the watchdog. If
     *                       periodic if false, the watchdog works in one-shot mode like an
     *                       timer and can be restarted by calling {@link #start()}.
     * @param timeoutHandler a {@link TimeoutHandler}.
     */
    public WatchDog(long timeout, boolean periodic,
                    TimeoutHandler timeoutHandler) {
        if (timeout <= 0) {
            throw new IllegalArgumentException();
        } else {
            this.timeout = timeout;
            this.timeoutHandler = timeoutHandler;
            this.periodic = periodic;
        }
    }

    /**
     * Is called if a timeout occurs, called from the WatchDog Thread. Can be
     * overridden in subclasses.
     */
    protected void handleTimeout() {
        if (timeoutHandler != null) timeoutHandler.handleWatchDogTimeout(this);
    }

    /**
     * Does the work for the public methods, that want to change the state.
     *
     * @param stateChange the new State.
     */
    protected void doStateChange(int stateChange) {
        synchronized (lock) {
            // The requested transition is read by handleInterrupted() on the watchdog thread.
            wdtThread.state = stateChange;
            wdtThread.interrupt();
            // When called from the handler on the watchdog thread, waiting would deadlock since no
            // other thread notifies.
            if (Thread.currentThread() != wdtThread) {
                try {
                    // Releases lock so the watchdog thread can process the interrupt and notify
                    // back.
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }

    }

    /**
     * Starts a WatchDog. If the WatchDog already exists, but is currently in
     * suspended state, the WatchDog is resumed instead.
     *
     * @throws IllegalStateException if the WatchDog is already started.
     */
    public void start() {
        synchronized (lock) {
            // A suspended watchdog is resumed on its existing thread instead of starting a new
            // one.
            if ((wdtThread != null) && (wdtThread.state == STATE_SUSPENDED)) {
                synchronized (this) { startTime = System.currentTimeMillis(); }
                doStateChange(STATE_STARTING);
            } else if (wdtThread != null) {
                throw new IllegalStateException();
            } else {
                synchronized (this) { startTime = System.currentTimeMillis(); }
                wdtThread = new WatchDogThread();
                wdtThread.state = STATE_ACTIVE;
                wdtThread.start();
                try {
                    // Waits until the new thread holds lock and has notified, so the thread is
                    // running on return.
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Stops a watchdogs thread. In order to resume the watchdogs later, it is
     * recommended to use the {@link #suspend()} method instead.
     */
    public void stop() {
        synchronized (lock) {
            if (wdtThread == null) {
                return;
            } else if (wdtThread.state == STATE_STOPPED) {
                return;
            } else if ((wdtThread.state == STATE_ACTIVE) ||
                    (wdtThread.state == STATE_SUSPENDED)) {
                // Transitional states are rejected by the branch below.
                doStateChange(STATE_STOPPING);
            } else {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Resets the WatchDog.
     *
     * @throws IllegalStateException if the watchdog is not active.
     */
    public void reset() {
        synchronized (lock) {
            if ((wdtThread == null) || (wdtThread.state != STATE_ACTIVE)) {
                throw new IllegalStateException();
            } else {
                doStateChange(WatchDog.STATE_RESETTING);
            }
        }
    }

    /**
     * Resets the WatchDog with a new timeout.
     *
     * @param timeout new timeout, the timeout is set before resetting the
     *                watchdog.
     * @throws IllegalStateException if the watchdog is not active.
     */
    public void reset(long timeout) {
        synchronized (lock) {
            setTimeout(timeout);
            reset();
        }
    }

    /**
     * Suspends a watchdogs thread. The thread still exists, if you want to
     * resume the WatchDog. The TimeoutHandler is then not called. You can
     * resume using the {@link #start()} method.
     *
     * @throws IllegalStateException if the watchdog is neither active nor
     *                               suspended.
     */
    public void suspend() {
        synchronized (lock) {
            if ((wdtThread != null) && (wdtThread.state == STATE_ACTIVE)) {
                doStateChange(STATE_SUSPENDING);
            } else if ((wdtThread == null) || (wdtThread.state != STATE_SUSPENDED)) {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Setter for the periodic flag.
     *
     * @param periodic if true, the watchdog works in a periodic mode like a
     *                 watchdog. The TimeoutHandler may restart the watchdog. If periodic
     *                 if false, the watchdog works in one-shot mode like an timer and
     *                 can be restarted by calling {@link #start()}.
     */
    public synchronized void setPeriodic(boolean periodic) {
        this.periodic = periodic;
    }

    /**
     * Setter for the periodic timeout. Setting the periodic timeout leads to
     * setting the periodic flag.
     *
     * @param timeout a timeout in milliseconds, the Watchdog is set to
     *                periodic.
     */
    public synchronized void setPeriodic(long timeout) {
        this.periodic = true;
        this.timeout = timeout;
    }

    /**
     * Setter for the timeout handler.
     *
     * @param timeoutHandler the timeout handler to set.
     */
    public synchronized void setTimeoutHandler(TimeoutHandler timeoutHandler) {
        this.timeoutHandler = timeoutHandler;
    }

    /**
     * Setter for the timeout interval.
     *
     * @param timeout a timeout in milliseconds.
     */
    public synchronized void setTimeout(long timeout) {
        if (timeout <= 0) {
            throw new IllegalArgumentException();
        }
        this.timeout = timeout;
    }

    /**
     * Getter for the current state.
     *
     * @return the current state.
     */
    public int getState() {
        synchronized (lock) {
            // A missing thread reports as stopped.
            return ((wdtThread == null) ? STATE_STOPPED : wdtThread.state);
        }
    }

    /**
     * Checks if the WatchDog is active.
     *
     * @return true if the WatchDog is active.
     */
    public boolean isActive() {
        return getState() == STATE_ACTIVE;
    }

    /**
     * Checks if the WatchDog is suspended.
     *
     * @return true if the WatchDog is suspended.
     */
    public boolean isSuspended() {
        return getState() == STATE_SUSPENDED;
    }

    /**
     * Checks if the WatchDog is stopped.
     *
     * @return true if the WatchDog is stopped.
     */
    public boolean isStopped() {
        return getState() == STATE_STOPPED;
    }

    /**
     * Getter for the time the WatchDog has been started.
     *
     * @return the start time in milliseconds since the epoch, 0 if the
     *         WatchDog has never been started.
     */
    public synchronized long getStartTime() {
        return startTime;
    }

    /**
     * Checks if more than the given time has passed since the WatchDog has
     * been started.
     *
     * @param timeout the timeout to check.
     * @return true if the WatchDog has been started and more than the given
     *         time has passed since then.
     */
    public synchronized boolean isTimedOut(long timeout) {
        // startTime stays 0 until start() is first called.
        if (startTime > 0) {
            return System.currentTimeMillis() - startTime > timeout;
        }
        return false;
    }

    /**
     * Sets the {@link Logger} instance for the watchdogs use.
     *
     * @param loggerIn the {@link Logger} to use. Is set to a
     *                 {@link StreamLogger} instance per default.
     */
    public void setLogger(Logger loggerIn) {
        this.logger = loggerIn;
    }

}
