/*
 * Passes each stdout or stderr line to every registered handler in the order they were added. An
 * exception from one handler only gets its stack trace printed, so the handlers after it still
 * receive the line.
 */
package org.brarilio.tools.commons.process;

import java.util.ArrayList;

public class CompoundProcessOutputLineHandler implements ProcessOutputLineHandler 
{
    
    protected ArrayList<ProcessOutputLineHandler> handlers = new ArrayList<>();

    public CompoundProcessOutputLineHandler() {
        super();
    }

    /**
     * Null entries in the varargs are dropped here, while add stores whatever it is given.
     */
    public CompoundProcessOutputLineHandler(ProcessOutputLineHandler... handlers) {
        super();
        for (ProcessOutputLineHandler handler : handlers) {
            if (handler != null) {
                this.handlers.add(handler);
            }
        }
    }

    public void add(ProcessOutputLineHandler handler) {
        handlers.add(handler);
    }

    @Override
    public void handleStdout(String line) {
        for (ProcessOutputLineHandler handler : handlers) {
            try {
                handler.handleStdout(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleStderr(String line) {
        for (ProcessOutputLineHandler handler : handlers) {
            try {
                handler.handleStderr(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
