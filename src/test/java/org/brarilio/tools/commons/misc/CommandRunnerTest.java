/*
 * Tests CommandRunner and WatchDog. CommandRunner is checked for a quoted command line,
 * environment, separate stdout and stderr, exit code, timeout kill and a null logger. WatchDog is
 * checked for one-shot and periodic firing, stopping, a handler that throws, and stop() racing a
 * handler that calls reset. The process tests are skipped on machines without /bin/sh; the timing
 * tests use sleeps with wide margins.
 */
package org.brarilio.tools.commons.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.brarilio.tools.commons.logger.NullLogger;
import org.brarilio.tools.commons.process.CollectingProcessOutputLineHandler;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** CommandRunner and WatchDog. */
class CommandRunnerTest {

    private static void assumeShell() {
        // When the assumption fails, JUnit marks the test as skipped, not failed.
        Assumptions.assumeTrue(new File("/bin/sh").canExecute(), "needs /bin/sh");
    }

    @Test
    void runsACommandAndCollectsItsOutputAndExitCode() throws IOException {
        assumeShell();
        // The single-quoted script must reach sh -c as one argument, so the runner's command-line
        // splitting has to respect quotes.
        CommandRunner runner = new CommandRunner("/bin/sh -c 'echo \"$GREETING\"; echo oops >&2; exit 3'");
        runner.putEnv("GREETING", "hello there");
        runner.setLogger(new NullLogger());
        CollectingProcessOutputLineHandler out = new CollectingProcessOutputLineHandler();
        runner.setOutputHandler(out);
        runner.setTimeout(10_000);
        runner.run();
        assertEquals(3, runner.getExitCode());
        assertFalse(runner.isTimedOut());
        // stdout and stderr are collected in separate lists, and this order of assertions shows
        // each stream's line went to its own list.
        assertEquals("hello there", out.getStdOutLines().get(0));
        assertEquals("oops", out.getStdErrLines().get(0));
    }

    @Test
    void killsACommandThatRunsPastItsTimeout() throws IOException {
        assumeShell();
        // The command is given as an array, so no command-line parsing takes place.
        CommandRunner runner = new CommandRunner(new String[] { "sleep", "30" });
        runner.setLogger(new NullLogger());
        runner.setTimeout(300);
        long start = System.currentTimeMillis();
        runner.run();
        assertTrue(runner.isTimedOut());
        assertNotEquals(0, runner.getExitCode());
        // The timeout must end the 30-second sleep well before it finishes on its own.
        assertTrue(System.currentTimeMillis() - start < 10_000);
    }

    @Test
    void watchDogFiresOnceOrPeriodicallyUntilStopped() throws InterruptedException {
        AtomicInteger fired = new AtomicInteger();
        // The false argument means one firing: a 50 ms delay within a 300 ms wait must give
        // exactly 1, after which the dog reports itself stopped.
        WatchDog once = new WatchDog(50, false, w -> fired.incrementAndGet());
        once.start();
        Thread.sleep(300);
        assertEquals(1, fired.get());
        assertTrue(once.isStopped());

        AtomicInteger ticks = new AtomicInteger();
        WatchDog periodic = new WatchDog(30, true, w -> ticks.incrementAndGet());
        periodic.start();
        Thread.sleep(400);
        periodic.stop();
        int seen = ticks.get();
        // About 13 ticks fit in 400 ms at 30 ms each; the lower bound of 3 allows for slow
        // scheduling.
        assertTrue(seen >= 3, "ticks: " + seen);
        Thread.sleep(150);
        // 150 ms covers five more periods, so an unchanged count shows no tick fires after stop().
        assertEquals(seen, ticks.get());
        assertTrue(periodic.isStopped());
    }

    @Test
    void runsACommandWithoutALogger() throws IOException {
        assumeShell();
        CommandRunner runner = new CommandRunner(new String[] { "/bin/sh", "-c", "exit 2" });
        // A null logger must not keep the command from running or its exit code from being read.
        runner.setLogger(null);
        runner.setTimeout(10_000);
        runner.run();
        assertEquals(2, runner.getExitCode());
    }

    @Test
    void oneShotWatchDogStopsAfterAThrowingHandler() throws InterruptedException {
        AtomicInteger fired = new AtomicInteger();
        // The handler throws, yet the one-shot dog must still fire exactly once and end up
        // stopped.
        WatchDog once = new WatchDog(50, false, w -> {
            fired.incrementAndGet();
            throw new IllegalStateException("handler failed");
        });
        once.start();
        Thread.sleep(300);
        assertEquals(1, fired.get());
        assertTrue(once.isStopped());
    }

    @Test
    void handlerResettingWhileAnotherThreadStopsDoesNotDeadlock() throws InterruptedException {
        CountDownLatch inHandler = new CountDownLatch(1);
        WatchDog periodic = new WatchDog(30, true, w -> {
            inHandler.countDown();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // ignored
            }
            // reset is called 200 ms into the handler, while the other thread is already inside
            // stop().
            w.reset(1000);
        });
        periodic.start();
        assertTrue(inHandler.await(5, TimeUnit.SECONDS));
        Thread stopper = new Thread(periodic::stop);
        // As a daemon, a hung stopper thread cannot keep the JVM alive; join waits at most 5 s
        // before the check.
        stopper.setDaemon(true);
        stopper.start();
        stopper.join(5000);
        assertFalse(stopper.isAlive(), "stop() deadlocked");
        assertTrue(periodic.isStopped());
    }
}
