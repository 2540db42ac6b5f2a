/*
 * Holds one captured glyph: its Unicode text and its x, y position.
 */
package org.brarilio.tools.commons.pdfcompressor;

public record CapturedGlyph(String unicode, float x, float y) {}
