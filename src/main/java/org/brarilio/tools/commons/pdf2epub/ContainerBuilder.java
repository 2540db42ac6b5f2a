package org.brarilio.tools.commons.pdf2epub;

/**
 * Builds {@code META-INF/container.xml}, which points reading systems at the
 * package document.
 */
final class ContainerBuilder {

    private ContainerBuilder() {
    }

    /** The container document with one rootfile at {@code opfPath} (relative to the zip root). */
    static String build(String opfPath) {
        // The media-type declares the package document format, so opfPath must name the .opf file,
        // given relative to the zip root.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
                + "<rootfiles>\n"
                + "<rootfile full-path=\"" + ReflowXhtmlWriter.attr(opfPath)
                + "\" media-type=\"application/oebps-package+xml\"/>\n"
                + "</rootfiles>\n"
                + "</container>\n";
    }
}
