package org.brarilio.tools.commons.misc;

/**
 * Base class for monitoring the progress of a task.
 */
public class ProgressMonitor {

    public enum Type {
        PAGE,
        STATUS,
        MESSAGE
    }

    /**
     * Handle page, status and message progress updates. Calls the handler methods.
     * @param type the type of the update
     * @param value the new value
     */
    public void handleProgressUpdate(Type type, Object value) {
        if (type == Type.PAGE) {
            handlePageProgressUpdate((Integer) value);
        } else if (type == Type.STATUS) {
            handleStatusProgressUpdate((Integer) value);
        } else if (type == Type.MESSAGE) {
            handleMessageProgressUpdate((String) value);
        }
    }

    /**
     * @param pageIndex the page
     */
    public void handlePageProgressUpdate(int pageIndex) {
    }

    /**
     * @param status the new status value
     */
    public void handleStatusProgressUpdate(int status) {
    }

    /**
     * @param msg the status message as text
     */
    public void handleMessageProgressUpdate(String msg) {
    }

}
