package org.brarilio.tools.commons.pdf2epub.resources;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class Pdf2EpubResources {

    /**
     * Reads a resource as a string from the classpath.
     */
    public static String read(String name, String charset) throws IOException {
        // The name resolves relative to this class's package unless it starts with "/".
        return IOUtils.toString(Pdf2EpubResources.class.getResource(name), charset);
    }
}
