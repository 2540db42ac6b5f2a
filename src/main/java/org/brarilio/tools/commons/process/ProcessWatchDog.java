/*
 * Handles a WatchDog timeout by running a ProcessKiller escalation on the watched process. It
 * stops the watchdog once the process is gone, and otherwise sets a 5000 ms periodic interval so a
 * later attempt can follow.
 */
package org.brarilio.tools.commons.process;

import org.brarilio.tools.commons.misc.WatchDog;

public class ProcessWatchDog extends WatchDog
{

    protected Process process;
    protected int killCounter;

    public ProcessWatchDog(Process process, long timeout)
    {
        super(timeout, false);
        this.process = process;
    }

    @Override
    protected void handleTimeout()
    {
        // nothing to do if the process was already destroyed
        if (!process.isAlive()) {
            stop();
            return;
        }
        killCounter++;
        ProcessKiller killer = new ProcessKiller(process);
        killer.setLogger(logger);
        if (killer.killSequence()) {
            stop();
        } else {
            // retry later!
            setPeriodic(5000L);
        }
    }
}
