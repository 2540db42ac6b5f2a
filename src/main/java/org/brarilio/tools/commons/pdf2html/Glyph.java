package org.brarilio.tools.commons.pdf2html;

/**
 * One glyph = one element: its text, the matrix components a..f, the font size
 * in user space and the style state it was drawn with.
 */
final class Glyph {

	/**
	 * Decoded text of the glyph; may be more than one char for ligatures.
	 */
	String u;
	double a;
	double b;
	double c;
	double d;
	double e;
	double f;

	/**
	 * Matrix a..f scales by it, so the browser font-size is applied in user space.
	 */
	double fsUser; // effective size in user space; browser font-size

	double ascentEm;
	double dispX;
	double dispY;

	int fontId;
	int colorRgb;
	int alpha = 255;

	boolean invisible;
	boolean bold;
	int seq;

	/** Enclosing marked-content MCID; -1 = none. */
	int mcid = -1;
	boolean strict;

	boolean vertical;
}
