package org.brarilio.tools.commons.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Drains a process's stdout and stderr so that the child cannot block on a full pipe. Lines go to
 * outputHandler, or to System.out and System.err when no handler is set.
 */
public class ProcessOutputReader implements ProcessOutputLineHandler, Runnable
{

    protected Process process;
    protected String charset;
    protected ProcessOutputLineHandler outputHandler;

    protected Thread stdErrReader;
    protected Thread stdOutReader;

    public ProcessOutputReader(Process process)
    {
        this.process = process;
        // Uses the JVM's file.encoding property. A null charset later falls back to the platform
        // default in makeReader.
        this.charset = System.getProperty("file.encoding");
    }

    public ProcessOutputReader(Process process, ProcessOutputLineHandler outputHandler)
    {
        this.process = process;
        this.charset = System.getProperty("file.encoding");
        this.outputHandler = outputHandler;
    }

    public ProcessOutputReader(Process process, String charset)
    {
        this.process = process;
        this.charset = charset;
    }

    public ProcessOutputReader(Process process, String charset, ProcessOutputLineHandler outputHandler)
    {
        this.process = process;
        this.charset = charset;
        this.outputHandler = outputHandler;
    }

    /** Returns associated process of destroyable process
     *
     *  @return Process process
     */
    public Process getProcess()
    {
        return process;
    }

    /** Sets charset used to read the stdout/stderr via stream
     *
     * @param name canonical charset name as string
     */
    public void setCharset(String name)
    {
        this.charset = name;
    }

    /** Sets output handler for processing of the process stdout/stderr
     *
     * @param outputHandler ProcessOutputLineHandler object
     */
    public void setOutputHandler(ProcessOutputLineHandler outputHandler)
    {
        this.outputHandler = outputHandler;
    }

    protected BufferedReader makeReader(InputStream in) throws UnsupportedEncodingException
    {
        // An unknown charset name fails here with UnsupportedEncodingException, which run()
        // swallows, so that stream is never drained.
        InputStreamReader ir = this.charset == null ?  new InputStreamReader(in) : new InputStreamReader(in, this.charset);
        return new BufferedReader(ir);
    }

    /** Gets called for each line of stdout of the process (overrideable)
     *
     * @param line String with a single stdout line
     */
    @Override
    public void handleStdout(String line)
    {
        // Handler exceptions are printed and swallowed so that reading continues. Stopping would
        // leave the pipe undrained.
        if (outputHandler != null) {
            try {
                outputHandler.handleStdout(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println(line);
        }
    }

    /**
     * Helper function to read stdout into a string line by line
     *
     * @param in InputStream of the process
     *
     * @throws IOException
     */
    protected void readStdout(InputStream in) throws IOException
    {
        BufferedReader r = makeReader(in);
        String line;
        // Ends only at end of stream, that is, when the process closes stdout.
        while ((line=r.readLine()) != null) {
           handleStdout(line);
        }
        in.close();
    }

    /** Gets called for each line of stderr of the process
     *
     * @param line String with a single stderr line
     */
    @Override
    public void handleStderr(String line)
    {
        if (outputHandler != null) {
            try {
                outputHandler.handleStderr(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.err.println(line);
        }
    }

    /**
     * Helper function to read stderr into a string line by line
     *
     * @param in InputStream of the process
     *
     * @throws IOException
     */
    protected void readStderr(InputStream in) throws IOException
    {
        BufferedReader r = makeReader(in);
        String line;
        while ((line=r.readLine()) != null) {
            handleStderr(line);
        }
        in.close();
    }

    /** Runs stdout reader runnable thread of the process outputs (blocking)
     *
     * Runs stderr reader async, stdout reader sync
     *
     */
    @Override
    public void run()
    {
        // Stderr is read on a second thread while stdout is read here. Reading them one after
        // another could deadlock when the unread pipe fills.
        stdErrReader = new Thread()
        {
            @Override
            public void run()
            {
                try {
                    readStderr(process.getErrorStream());
                } catch (Exception e) {

                }
            }
        };
        stdErrReader.start();
        try {
            // IOExceptions are dropped. The method still joins the stderr thread below.
            readStdout(process.getInputStream());
        } catch (IOException e) {

        }
        try {
            stdErrReader.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /** Runs stdout reader polling until the process finished
     *
     */
    public void runAndWaitFor()
    {
        // run() returns only after both streams reach end of stream, so the process usually has
        // exited or is about to. The loop retries waitFor after an interrupt.
        run();
        while (process.isAlive()) {
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                // do nothing
            }
        }
    }

    /** Runs stdout reader thread of the process outputs (async)
     *
     */
    public synchronized void start()
    {
        if (stdOutReader == null) {
            stdOutReader = new Thread(this);
            stdOutReader.start();
        }
    }

    /** Wait for completion of the reader threads
     *
     * @throws InterruptedException
     */
    public void join() throws InterruptedException
    {
        // stdErrReader is assigned inside run() on the reader thread. If join() is called right
        // after start(), it may still be null and is skipped, but joining stdOutReader still waits
        // for it through run().
        if (stdErrReader != null) {
            stdErrReader.join();
        }
        if (stdOutReader != null) {
            stdOutReader.join();
        }
    }

}
