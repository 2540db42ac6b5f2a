/*
 * Holds a page size in millimetres and an orientation flag, read from text such as "210x297
 * landscape". The flag is only stored; width and height are not swapped. Null input, or input
 * lacking the space or the 'x', yields the shared 210x297 portrait default.
 */
package org.brarilio.tools.commons.misc;

public class PageFormat {
	private int width;
	private int height;
	boolean landscape;
	public static final PageFormat DEFAULT_PAGE_FORMAT = new PageFormat(210, 297, false);

	public PageFormat(int width, int height, boolean landscape) {
		this.width = width;
		this.height = height;
		this.landscape = landscape;
	}

	/**
	 * @return the width in mm
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @return the height in mm
	 */
	public int getHeight() {
		return height;
	}

	public boolean isLandscape() {
		return landscape;
	}

	/**
	 * Parses a string in the format WIDTHxHEIGHT ORIENTATION.
	 */
	public static PageFormat parseString(String format) {
		// Example: "100x50 Portrait" has its space at 7 and x at 3, giving width 100 and height
		// 50, and portrait, because only "landscape" sets the flag; non-numeric sizes throw
		// NumberFormatException.
		if (format != null) {
			int space = format.indexOf(' ');
			if (space != -1) {
				String sizePart = format.substring(0, space);
				int x = sizePart.indexOf('x');
				if (x != -1) {
					int width = Integer.parseInt(sizePart.substring(0, x));
					int height = Integer.parseInt(sizePart.substring(x + 1));
					String orientationPart = format.substring(space + 1).trim();
					boolean landscape = orientationPart.equalsIgnoreCase("landscape");
					return new PageFormat(width, height, landscape);
				}
			}
		}
		return DEFAULT_PAGE_FORMAT;

	}

	@Override
	public String toString() {
		// Produces the same WIDTHxHEIGHT ORIENTATION form that parseString reads back.
		return width + "x" + height + " " + (landscape ? "landscape" : "portrait");
	}

}
