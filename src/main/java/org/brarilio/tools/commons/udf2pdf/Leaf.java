/*
 * Pairs a paragraph child element with its content offset and length.
 */
package org.brarilio.tools.commons.udf2pdf;

import org.w3c.dom.Element;

record Leaf(Element el, int start, int length) {
}
