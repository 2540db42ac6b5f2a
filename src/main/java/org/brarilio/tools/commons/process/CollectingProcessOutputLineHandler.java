package org.brarilio.tools.commons.process;

import java.util.ArrayList;
import java.util.List;

import org.brarilio.tools.commons.misc.StringHelper;

/**
 * Collects every stdout and stderr line in arrival order. The two lists are plain ArrayLists with
 * no locking, while ProcessOutputReader calls handleStderr from its own thread.
 */
public class CollectingProcessOutputLineHandler implements ProcessOutputLineHandler
{

    private List<String> stdOutLines = new ArrayList<>();
    private List<String> stdErrLines = new ArrayList<>();

    /**
     * Gets called for each line of stdout of the process
     *
     * @param line String with single stdout line
     */
    @Override
    public void handleStdout(String line)
    {
        stdOutLines.add(line);
    }

    /**
     * Gets called for each line of stderr of the process
     *
     * @param line String with single stderr line
     */
    @Override
    public void handleStderr(String line)
    {
        stdErrLines.add(line);
    }

    /**
     * Returns a list with all stdout lines
     *
     * @return List[String] with all stdout lines
     */
    public List<String> getStdOutLines()
    {
        // Returns the live list, not a copy, so callers see lines added later and can change the
        // stored lines.
        return stdOutLines;
    }

    /**
     * Returns a list with all stderr lines
     *
     * @return List[String] with all stderr lines
     */
    public List<String> getStdErrLines()
    {
        return stdErrLines;
    }

    /**
     * Returns stdout as one string
     *
     * @return String with all stdout output of the process
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String getStdOut()
    {
        // The double cast through the raw List only adapts the type for StringHelper.join; no
        // elements are copied or converted.
        List<Object> lines = (List<Object>) (List) stdOutLines;
        // Lines are joined with "\n" only. For example, lines "a" and "b" give "a\nb", with no
        // trailing newline.
        return StringHelper.join("\n", lines);
    }

    /**
     * Returns stderr as one string
     *
     * @return String with all stderr output of the process
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String getStdErr()
    {
        List<Object> lines = (List<Object>) (List) stdErrLines;
        return StringHelper.join("\n", lines);
    }

}
