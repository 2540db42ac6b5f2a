package org.brarilio.tools.commons.misc;

import java.util.Locale;

/**
 * Write quality used when encoding image files on disk.
 */
public final class ImageWriteQuality {

	/**
	 * Quality value used for PNG output.
	 */
	public static final float PNG_QUALITY = 0.34F;

	private ImageWriteQuality() {
	}

	/**
	 * Pick the write quality for an output format.
	 *
	 * @param formatOrFileName an ImageIO format name or an output file name
	 * @param quality the requested quality
	 * @return the adjusted quality for the format
	 */
	public static float forFormat(String formatOrFileName, float quality) {
		String f = formatOrFileName == null ? "" : formatOrFileName.toLowerCase(Locale.ROOT);
		// Any PNG target, whether given as a format name or a file name, ignores the requested
		// quality.
		if (f.equals("png") || f.endsWith(".png")) {
			return PNG_QUALITY;
		}
		return quality;
	}

}
