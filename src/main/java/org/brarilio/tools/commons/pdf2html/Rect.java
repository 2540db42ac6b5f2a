/*
 * Immutable rectangle: left and top position, width and height.
 */
package org.brarilio.tools.commons.pdf2html;

record Rect(double left, double top, double w, double h) {
}
