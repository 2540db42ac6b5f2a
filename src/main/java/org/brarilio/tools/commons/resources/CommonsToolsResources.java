/*
 * Reads resources packaged beside this class, as text in a given encoding or, for the sRGB ICC
 * profile, copied byte for byte into a file.
 */
package org.brarilio.tools.commons.resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class CommonsToolsResources {
	public static String read(String resourceName, String encoding)
			throws IOException {
		// Names without a leading slash resolve against this class's package.
		return IOUtils.toString(CommonsToolsResources.class.getResource(resourceName), encoding);
	}

	/**
	 * Copy sRGB icc profile to new file
	 * @param newFile
	 * @throws IOException
	 */
	public static void copy_sRGB_icc(File newFile) throws IOException {
		InputStream input = null;
		OutputStream output = null;
		try {
			input = CommonsToolsResources.class.getResourceAsStream("sRGB.icc");
			output = new FileOutputStream(newFile);
			IOUtils.copy(input, output);
		} finally {
			// Closing quietly keeps a close error from hiding an exception thrown by the copy.
			IOUtils.closeQuietly(output);
			IOUtils.closeQuietly(input);
		}
	}
}
