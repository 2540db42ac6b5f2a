/*
 * Loads a resource located relative to this class's package on the classpath and returns it as a
 * string in the given charset.
 */
package org.brarilio.tools.commons.pdf2html.resources;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class Pdf2HtmlResources {

    public static String read(String name, String charset) throws IOException {
        return IOUtils.toString(Pdf2HtmlResources.class.getResource(name), charset);
    }
}
