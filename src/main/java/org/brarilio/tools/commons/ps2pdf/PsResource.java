package org.brarilio.tools.commons.ps2pdf;

/**
 * Common interface for resources that can be requested by {@code findresource} or {@code resourcestatus}.
 */
interface PsResource {

    /**
     * A resource was created by {@code defineresource}.
     */
    public final static int STATUS_DEFINED = 0;

    /**
     * A resource was provided by the interpreter.
     */
    public final static int STATUS_FOUND = 1;

    /**
     * A resource may be available externally.
     */
    public final static int STATUS_EXTERNAL = 2;

    /**
     * The current status of the resource
     */
    int getResourceStatus();

    /**
     * Sets the resource status
     */
    void setResourceStatus(int status);

    /**
     * The size of the resource or -1 if it is of unknown size
     */
    default int getResourceSize() {
        // A size of -1 means unknown.
        return -1;
    }

}
