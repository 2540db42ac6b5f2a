package org.brarilio.tools.commons.pdf2html;

final class LinkBox {
    /**
     * Rect is in page CSS pixel space after mapping through the page transform.
     */
    Rect rect; String href;   // URI or "#" anchor
}
