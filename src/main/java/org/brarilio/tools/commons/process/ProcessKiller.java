package org.brarilio.tools.commons.process;

import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.NullLogger;
import org.brarilio.tools.commons.logger.StreamLogger;

/**
 * Ends a process and its descendants, first gently and then forcibly, and waits a bounded time
 * after each step.
 */
public class ProcessKiller
{

    /**
     * Defaults to a StreamLogger. setLogger(null) installs a NullLogger instead, so logger is
     * never null after construction.
     */
    private Logger logger = new StreamLogger();

    private ProcessHandle processHandle;

    /**
     * Wait in milliseconds after each stage of killSequence. Three stages can take about 30
     * seconds in the worst case.
     */
    private int killSequenceWaitTime = 10000;
    /**
     * Wait in milliseconds after each single process is destroyed in killAll. Deep trees add up
     * this wait per process.
     */
    private int killAllWaitTime = 1000;

    public ProcessKiller(Process process)
    {
        this.processHandle = process.toHandle();
    }

    public ProcessKiller(ProcessHandle processHandle)
    {
        this.processHandle = processHandle;
    }

    /**
     * Returns process handle of destroyable process
     *
     * @return ProcessHandle for destroyed process
     */
    public ProcessHandle getProcessHandle()
    {
        return processHandle;
    }

    /**
     * Returns used logger
     *
     * @return Logger used logger
     */
    public Logger getLogger()
    {
        return logger;
    }

    /**
     * Sets logger used for information output
     *
     * @param logger Logger used logger
     */
    public void setLogger(Logger logger)
    {
        if (logger == null) {
            logger = new NullLogger();
        }
        this.logger = logger;
    }

    /**
     * Returns sequence kill wait time in milliseconds
     *
     * @return int kill wait time
     */
    public int getKillSequenceWaitTime()
    {
        return killSequenceWaitTime;
    }

    /**
     * Sets kill sequence wait time
     *
     * @param killSequenceWaitTime int in milliseconds
     */
    public void setKillSequenceWaitTime(int killSequenceWaitTime)
    {
        this.killSequenceWaitTime = killSequenceWaitTime;
    }

    /**
     * Returns kill one only (non-sequence) wait time
     *
     * @return int wait time in milliseconds
     */
    public int getKillAllWaitTime()
    {
        return killAllWaitTime;
    }

    /**
     * Sets single kill time
     *
     * @param killAllWaitTime in milliseconds
     */
    public void setKillAllWaitTime(int killAllWaitTime)
    {
        this.killAllWaitTime = killAllWaitTime;
    }

    /**
     * Waits for the process to be killed
     *
     * @param processHandle ProcessHandle for process to be monitored
     * @param timeout long timeout for waiting in milliseconds
     * @return true if the process was killed, false if timed out
     */
    public static boolean waitForKilled(ProcessHandle processHandle, long timeout)
    {
        final long start = System.currentTimeMillis();
        // A timeout of zero or less waits with no limit. Liveness is polled every 100 ms, so the
        // result can lag by up to one poll.
        while (processHandle.isAlive() && (timeout <= 0 || (System.currentTimeMillis() - start <= timeout))) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        return !processHandle.isAlive();
    }

    /**
     * Kills process and process tree
     *
     * @return boolean true if all processes were killed , false otherwise
     */
    public boolean killAll(ProcessHandle processHandle, boolean force)
    {
        if (!processHandle.isAlive()) {
            return true;
        }
        // handle children
        processHandle.children().forEach(childProcessHandle -> {
            try {
                killAll(childProcessHandle, force);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        final long pid = processHandle.pid();
        logger.log(String.format("Killing process %d, force=%b", pid, force));
        // kill the given process
        if (force) {
            processHandle.destroyForcibly();
        } else {
            processHandle.destroy();
        }
        // The wait result is ignored here because isAlive() is re-checked right below.
        waitForKilled(processHandle, killAllWaitTime);
        if (processHandle.isAlive()) {
            logger.log(String.format("Process %d still alive!", pid));
        } else {
            logger.log(String.format("Process %d destroyed", pid));
        }
        return !processHandle.isAlive();
    }

    /**
     * Tries to kill the destroyable process
     *
     * @return boolean if destroyed and no longer running
     */
    public boolean killSequence()
    {
        // The pid is read once up front so that log lines can still name the process after it
        // dies.
        final long pid = processHandle.pid();
        // first, try to destroy regular
        if (processHandle.isAlive()) {
            logger.log(String.format("Killing process %d", pid));
            processHandle.destroy();
            waitForKilled(processHandle, killSequenceWaitTime);
        }

        // check if still running
        if (processHandle.isAlive()) {
            logger.log(String.format("Process %d still alive, killing all", pid));
            killAll(processHandle, false);
            waitForKilled(processHandle, killSequenceWaitTime);
        }

        // check if still running
        if (processHandle.isAlive()) {
            logger.log(String.format("Process %d still alive, killing all forcibly", pid));
            killAll(processHandle, true);
            waitForKilled(processHandle, killSequenceWaitTime);
        }

        // check if still running
        if (processHandle.isAlive()) {
            logger.log(String.format("Unable to kill process %d", pid));
        }
        return !processHandle.isAlive();
    }

}
