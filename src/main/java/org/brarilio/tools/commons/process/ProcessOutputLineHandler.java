package org.brarilio.tools.commons.process;

/**
 * Receives process output one line at a time. The calls for stdout and for stderr may come from
 * different threads.
 */
public interface ProcessOutputLineHandler
{
    
    /**
     * Gets called for each line of stdout of the process
     * 
     * @param line  String with single stdout line
     */
    void handleStdout(String line);

    /**
     * Gets called for each line of stderr of the process
     * 
     * @param line  String with single stderr line
     */
    void handleStderr(String line);

}
