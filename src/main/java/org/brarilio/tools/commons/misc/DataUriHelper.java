package org.brarilio.tools.commons.misc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
Helper methods (as of RFC 2397, The "data" URL scheme).
 */
public class DataUriHelper {


	public static class DataUriComponents {
		private String mediaType;
		private String charset;
		private String filename;
		private boolean isBase64;
		private byte[] data;

		public DataUriComponents(String mediaType, String charset, String filename, boolean isBase64, byte[] data) {
			this.mediaType = mediaType;
			this.charset = charset;
			this.filename = filename;
			this.isBase64 = isBase64;
			this.data = data;
		}

		public String getMediaType() {
			return mediaType;
		}

		public String getCharset() {
			return charset;
		}

		public String getFilename() {
			return filename;
		}

		public boolean isBase64() {
			return isBase64;
		}

		public byte[] getData() {
			return data;
		}
	}


	/**
	 * Build a data URI from the given data with the given mimetype.
	 * @param data - the data bytes
	 * @param mimetype - the mimetype of the data
	 * @return the data URI
	 */
	public static String bytesToDataUri(byte[] data, String mimetype) {
		// A null or blank mimetype falls back to application/octet-stream.
		String base64str = Base64.getEncoder().encodeToString(data);
		return new StringBuilder().append("data:").append(mimetype != null && !mimetype.isBlank() ? mimetype : "application/octet-stream").append(";base64,").append(base64str).toString();
	}


	/**
	 * Convert a local file into a data URI string.
	 *
	 * @param file path to a file to be encoded
	 * @return a data URI string
	 * @throws IOException if any IO error occurs
	 */
	public static String fileToDataUri(String file) throws IOException {
		return fileToDataUri(new File(file), null);
	}


	/**
	 * Convert a local file into a data URI string.
	 *
	 * @param file a file to be encoded
	 * @return a data URI string
	 * @throws IOException if any IO error occurs
	 */
	public static String fileToDataUri(File file) throws IOException {
		return fileToDataUri(file, null);
	}


	/**
	 * Convert a local file into a data URI string with a mimetype.
	 *
	 * @param file a file to be encoded
	 * @param mimetype the mime type to be assigned to the result
	 * @return a data URI string
	 * @throws IOException if any IO error occurs
	 */
	public static String fileToDataUri(File file, String mimetype) throws IOException {
		if (mimetype == null || mimetype.isBlank()) {
			// probeContentType may return null, in which case application/octet-stream is used.
			mimetype = Files.probeContentType(file.toPath());
		}
		byte[] data = Files.readAllBytes(file.toPath());
		String base64str = Base64.getEncoder().encodeToString(data);
		StringBuilder sb = new StringBuilder();
		sb.append("data:");
		sb.append(mimetype != null && !mimetype.isBlank() ? mimetype : "application/octet-stream");
		sb.append(";base64,");
		sb.append(base64str);
		return sb.toString();
	}


	// "data:text/plain;charset=UTF-8,Hello%20World!"

	/**
	 * Parse a data URI into its components.
	 * @param dataUri the data URI string to parse
	 * @return the parsed components as a DataUriComponents object
	 * @throws IllegalArgumentException if the data URI is invalid
	 */
	public static DataUriComponents parseDataUri(String dataUri) throws IllegalArgumentException {
		// Only the first comma splits metadata from data, so the data part may contain commas.
		// Unknown parameters are ignored, and if no media type is given it defaults to text/plain.
		if (dataUri == null || !dataUri.startsWith("data:")) {
			throw new IllegalArgumentException("Invalid data URI: must start with 'data:'");
		}

		// Remove the "data:" prefix
		String content = dataUri.substring(5);

		// Find the comma that separates metadata from data
		int commaIndex = content.indexOf(",");

		if (commaIndex == -1) {
			throw new IllegalArgumentException("Invalid data URI: no data separator found");
		}

		// Split metadata and data
		String meta = content.substring(0, commaIndex);
		String data = content.substring(commaIndex + 1);

		// Parse metadata
		String mediaType = "text/plain";
		String charset = null;
		String filename = null;
		boolean isBase64 = false;

		if (!meta.isEmpty()) {
			// The base64 flag must match exactly, in lower case; something like ";BASE64" is not
			// recognized.
			String[] metaParts = meta.split(";");

			// First part is mediatype
			mediaType = metaParts[0].isEmpty() ? "text/plain" : metaParts[0];

			// Parse other parameters
			for (int i = 1; i < metaParts.length; i++) {
				String part = metaParts[i];

				if (part.equals("base64")) {
					isBase64 = true;
				} else if (part.startsWith("charset=")) {
					charset = part.substring(8);
				} else if (part.startsWith("filename=")) {
					filename = part.substring(9);
				}
			}
		}

		byte[] decodedData;

		if (isBase64) {
			try {
				// The basic decoder rejects line breaks and URL-safe characters, and a failure is
				// thrown again with a plain message.
				decodedData = Base64.getDecoder().decode(data);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("Invalid base64 data in URI");
			}
		} else {
			// Non-base64 data is not percent-decoded; "%20" stays as three characters. Without a
			// charset the platform default encoding is used.
			decodedData = data.getBytes();

			// With an explicit charset, the data is taken as UTF-8 bytes
			if (charset != null) {
				decodedData = data.getBytes(StandardCharsets.UTF_8);
			}
		}

		return new DataUriComponents(mediaType, charset, filename, isBase64, decodedData);
	}


} // class
