/*
 * Signals an image too large to decode, keeping its file name for callers and putting its
 * dimensions and decoded size into the message.
 */
package org.brarilio.tools.commons;

import java.io.IOException;

/**
 * Exception levée lorsqu'une image est trop grande pour être décodée.
 */
public class ImageTooLargeException extends IOException {

    private final String fileName;

    public ImageTooLargeException (String fileName,
                                   int width, int height, long decodedBytes) {

        // decodedBytes >> 20 gives whole mebibytes rounded down, e.g. 52,428,800 bytes shows as
        // "50 MB" and anything below 1 MiB as "0 MB".
        super("Image too large: " + fileName
                + " (" + width + " x " + height + " px,"
                + " " + (decodedBytes >> 20) + " MB decoded)");

        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
