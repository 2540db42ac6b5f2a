package org.brarilio.tools.commons.einvoice;

import jakarta.mail.internet.MimeUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Attachment content taken from memory, a file or a URL. Content from a file or URL is read on
 * demand and kept in data.
 */
public class BinaryObject {

	protected String filename;

	protected String contentType;

	protected byte[] data;

	protected File file;

	protected URL url;

	/**
	 * Set before connecting, so a URL is tried at most once, even if that fetch fails or does not
	 * return 200.
	 */
	protected boolean urlFetched = false;

	/**
	 * Get the original file name if known.
	 * @return the file name or null if not known
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * Set the original file name.
	 * @param name the file or attachment name
	 */
	public void setFilename(String name) {
		this.filename = name;
	}

	/**
	 * Set the content (MIME) type for the attachment.
	 * @param type the content type
	 */
	public void setContentType(String type) {
		this.contentType = type;
	}

	/**
	 * Try to set the content type for a file by probing.
	 * @param file the file to probe
	 * @return true if the content type could be determined, false otherwise
	 */
	public boolean setContentType(File file) {
		// probeContentType may give null. This still returns true.
		try {
			this.contentType = Files.probeContentType(file.toPath());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Get the content type of the attached binary object.
	 * @return the content type
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * Try to determine the content type by probing (if possible) or fetching.
	 * @return the content type or null if it could not be determined.
	 */
	public String getOrProbeContentType() {
		// Order: explicit type first, then probing the file, then fetching the URL.
		if (contentType != null)
			return contentType;
		if (file != null) {
			try {
				contentType = Files.probeContentType(file.toPath());
				return contentType;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (url != null) {
			try {
				// Fetching downloads the whole body, which also fills data. IO errors are ignored.
				fetchUrl();
				return contentType;
			} catch (IOException e) {}
		}
		// no probing possible, therefore return current but possibly null value
		return contentType;
	}

	/**
	 * Set the binary data of the attached object.
	 * @param data the data to set
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Get the binary data of the attached object.
	 * @return the binary data or null if not set
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Get the binary data of the attached object or try
	 * to read it from the file specified. For invoice
	 * related purposes, the whole file is internally
	 * read as byte array and accessible as {@link #data}.
	 * @return byte array or null if the binary data could
	 *  not be read or no file is set.
	 */
	public byte[] getOrReadData() {
		// The file is read once and kept. Later changes to the file are not seen. Read errors give
		// null.
		if (data != null)
			return data;
		if (file != null) {
			try {
				data = Files.readAllBytes(file.toPath());
				return data;
			} catch (IOException e) {}
		}
		if (url != null) {
			try {
				fetchUrl();
			} catch (IOException e) {}
			return data; // null or previously fetched data
		}
		// no reading possible, therefore return current but possibly null value
		return data;
	}

	/**
	 * May read the file or fetch the URL.
	 */
	public boolean hasContent() {
		byte[] data = getOrReadData();
		return data != null && data.length > 0;
	}

	public String getBase64String() {
		byte[] data = getOrReadData();
		// No data gives an empty string, not null.
		if (data == null)
			return "";
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Get the file object associated with the binary object.
	 * @return the file object or null if not set
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Set the file object from which the binary data
	 * can be read to the memory.
	 * @param file the file to set
	 */
	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Get the URL object associated with this binary object.
	 * @return the URL object or null if not set
	 */
	public URL getUrl() {
		return url;
	}

	/**
	 * Set or change the URL object, so that it can be fetched
	 * later to read the binary data.
	 *
	 * @param url the URL to the binary data
	 */
	public void setUrl(URL url) {
		this.url = url;
	}

	/**
	 * Check if this binary object is valid, i.e. has some
	 * accessible content, at least is able to provide
	 * something.
	 *
	 * @return true in case of usable content, false otherwise
	 */
	public boolean isValid() {
		// Data counts only together with a content type. A file or URL counts without checking
		// that it exists or can be reached.
		if (data != null && contentType != null && !contentType.isBlank())
			return true;
		if (file != null)
			return true;
		if (url != null)
			return true;
		return false;
	}

	/**
	 * Clear the data, file, file name and content type
	 * of this binary object.
	 */
	public void clear() {
		// url and urlFetched are left as they are, so a cleared object does not fetch again.
		data = null;
		file = null;
		filename = null;
		contentType = null;
	}

	/**
	 * Only a 200 response stores anything; other codes leave all fields unchanged. A
	 * Content-Disposition header takes precedence for the name, even when it has no filename,
	 * which sets null.
	 */
	private void fetchUrl() throws IOException {
		if (url == null || urlFetched)
			return;
		urlFetched = true;
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setInstanceFollowRedirects(true);
		conn.setRequestMethod("GET");
		conn.connect();
		int responseCode = conn.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_OK) {
			String contentDisposition = conn.getHeaderField("Content-Disposition");
			if (contentDisposition != null && !contentDisposition.isBlank()) {
				Map<String, String> cdispParams = parseContentDisposition(contentDisposition);
				if (cdispParams != null) {
					String fileName = cdispParams.get("filename");
					setFilename(fileName);
				}
			}
			else {
				String path = url.getPath();
				// Last path segment: "/files/a.pdf" gives "a.pdf". A path ending in "/" gives an
				// empty name.
				String fileName = path.substring(path.lastIndexOf('/') + 1);
				setFilename(fileName);
			}
			setContentType(conn.getContentType());
			try (InputStream is = conn.getInputStream()) {
				setData(is.readAllBytes());
			}
		}
	}

	/**
	 * Create a binary object for the given file, which can
	 * be used then later for invoice generation.
	 *
	 * @param file the file to use
	 * @return a binary object for the file
	 * @throws IOException in case of IO errors
	 */
	public static BinaryObject forFile(File file) throws IOException {
		// Reads the data right away, unlike setFile. Read errors propagate, while probe errors are
		// only printed.
		BinaryObject binObj = new BinaryObject();
		binObj.setFile(file);
		binObj.setFilename(file.getName());
		binObj.setData(FileUtils.readFileToByteArray(file));
		try {
			String contentType = Files.probeContentType(file.toPath());
			binObj.setContentType(contentType);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return binObj;
	}

	/**
	 * Create a binary object for the given data URI (RFC 2397).
	 * The content will be decoded from the URI and handled as
	 * memory content.
	 * <p>
	 * Data URIs look like
	 * data:image/png;base64,iVBORw0KG
	 *
	 * @param dataUri the data URI to decode
	 * @return a binary object with content from the data URI
	 */
	public static BinaryObject forDataUri(String dataUri) {
		// Only the form "data:<type>;base64,<data>" and its variant below are accepted. Anything
		// else throws IllegalArgumentException.
		if (dataUri == null || !dataUri.startsWith("data:"))
			throw new IllegalArgumentException("data URI must start with data:");
		// Also accept the form "data:<type>,base64,<data>", where the
		// base64 marker follows the comma instead of a ";base64" part.
		String content = dataUri.substring(5);
		int commaIndex = content.indexOf(",");
		if (commaIndex == -1)
			throw new IllegalArgumentException("No data separator found in data URI");
		String meta = content.substring(0, commaIndex);
		String data = content.substring(commaIndex + 1);
		if ((meta.indexOf(';') < 0) && data.startsWith("base64,")) {
			meta += ";base64";
			data = data.substring(7);
		}
		String[] metaParts = meta.split(";");
		// Exactly two parts, so extra parameters such as a charset are rejected. An empty mime
		// type passes.
		if (metaParts.length != 2)
			throw new IllegalArgumentException("Need two meta parts in data URI, mime type and base64");
		String mimeType = metaParts[0];
		String encoding = metaParts[1];
		if (!"base64".equals(encoding))
			throw new IllegalArgumentException("Data URI needs base64 encoding");
		// The basic decoder throws IllegalArgumentException on line breaks or other characters
		// outside the alphabet.
		byte[] decodedData = Base64.getDecoder().decode(data);
		BinaryObject binObj = new BinaryObject();
		binObj.setData(decodedData);
		binObj.setContentType(mimeType);
		return binObj;
	}

	/**
	 * Create a binary object for the given URL. The given URL
	 * must either produce a content when simply fetching it or
	 * have appropriate HTTP headers set, that make the
	 * Java URL implementation able to fetch the content.
	 *
	 * <p>The content is fetched immediately and kept in the
	 * memory.
	 *
	 * @param url the URL that will provide the content
	 * @return the new binary object with the fetched content
	 * @throws IOException in case of IO errors
	 */
	public static BinaryObject forUrl(URL url) throws IOException {
		// A response other than 200 gives an object with only the URL set, not an exception.
		BinaryObject binObj = new BinaryObject();
		binObj.setUrl(url);
		binObj.fetchUrl();
		return binObj;
	}

	/**
	 * Get a binary object based on a base64 encoded string.
	 *
	 * @param base64 the string that contains the base64 encoded data
	 * @return the new binary object
	 * @throws IOException in case of IO errors
	 */
	public static BinaryObject forBase64(String base64) throws IOException {
		// Invalid input throws IllegalArgumentException from the decoder, not IOException.
		BinaryObject binObj = new BinaryObject();
		binObj.setData(Base64.getDecoder().decode(base64));
		return binObj;
	}

	/**
	 * Provide a data URI string (RFC 2397) from the encapsulated
	 * binary data.
	 * @return the data URI string
	 */
	public String toDataUri() {
		// May read the file or fetch the URL. Throws when no content type can be found.
		String contentType = getOrProbeContentType();
		if (contentType == null || contentType.isBlank())
			throw new RuntimeException("Could not determine content type");
		String base64str = getBase64String();
		StringBuilder sb = new StringBuilder();
		sb.append("data:");
		sb.append(contentType);
		sb.append(";base64,");
		sb.append(base64str);
		return sb.toString();
	}

	/**
	 * Example: attachment; filename="a.pdf" gives {type=attachment, filename=a.pdf}. Parameters
	 * are handled in order, so a later filename or filename* overwrites an earlier one.
	 */
	public static Map<String, String> parseContentDisposition(String headerValue) {
		if (headerValue == null || headerValue.isEmpty())
			return null;
		Map<String, String> result = new HashMap<>();
		String[] parts = headerValue.split(";");
		result.put("type", parts[0].trim());
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i].trim();
			if (part.contains("=")) {
				String[] keyValue = part.split("=", 2);
				String key = keyValue[0].trim();
				String value = keyValue[1].trim().replaceAll("^\"|\"$", "");
				if (key.equals("filename*")) {
					// Form charset''percent-encoded, for example UTF-8''a%20b.pdf gives "a b.pdf".
					// An unknown charset keeps the encoded text.
					String[] encodingAndValue = value.split("''", 2);
					if (encodingAndValue.length == 2) {
						String encoding = encodingAndValue[0];
						String encodedValue = encodingAndValue[1];
						try {
							result.put("filename", URLDecoder.decode(encodedValue, encoding));
						} catch (UnsupportedEncodingException e) {
							result.put("filename", encodedValue);
						}
					} else {
						result.put("filename", value);
					}
				}
				else if (key.equals("filename")) {
					try {
						// A plain filename may be a MIME encoded-word. Text that is not encoded is
						// returned unchanged.
						result.put("filename",  MimeUtility.decodeText(value));
					} catch (UnsupportedEncodingException e) {
						result.put("filename", value);
					}
				}
				else {
					result.put(key, value);
				}
			}
		}
		return (result.containsKey("filename") || result.containsKey("type")) ? result : null;
	}

	/**
	 * Create a binary object from a data URI, an http(s) URL or base64 encoded data.
	 * @throws IOException in case of IO errors
	 */
	public static BinaryObject forString(String str) throws IOException {
		// Anything that is neither a data URI nor http(s) is decoded as base64, so a file path
		// throws IllegalArgumentException.
		if (str.startsWith("data:")) {
			return forDataUri(str);
		}
		else if (str.startsWith("http://") || str.startsWith("https://")) {
			return forUrl(new URL(str));
		}
		else {
			// assume base64 encoded
			return forBase64(str);
		}
	}

	/**
	 * A file takes precedence over data in memory. The URL is never fetched here. Returns false,
	 * writing nothing, when there is neither a file nor data.
	 */
	public boolean saveTo(File file) throws IOException {
		if (this.file != null) {
			FileUtils.copyFile(this.file, file);
			return true;
		}
		else if (data != null) {
			FileUtils.writeByteArrayToFile(file, data);
			return true;
		}
		else {
			return false;
		}
	}

}
