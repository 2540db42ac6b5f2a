/*
 * Maps a PDF font name to the path of a bundled TrueType resource, then loads that resource's
 * bytes from the classpath. forFont chains the two steps. resourceFor picks a family and a style
 * by substring tests on the lowercased name. load reads a resource once and serves later calls
 * from a shared concurrent map.
 */
package org.brarilio.tools.commons.pdfdistiller;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.brarilio.tools.commons.resources.CommonsToolsResources;

public final class LiberationFonts {

	private static final Logger LOG = Logger.getLogger(LiberationFonts.class.getName());
	private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<String, byte[]>();

	private LiberationFonts() {
	}

	static String resourceFor(String fullName) {
		if (fullName == null) return null;
		String name = fullName;
		// strip a subset tag such as "ABCDEF+"
		if (name.length() > 7 && name.charAt(6) == '+') name = name.substring(7);
		String n = name.toLowerCase();
		// Narrow, condensed and unicode variants return null before any family test, so they never
		// get a substitute even when their family would match.
		if (n.contains("narrow") || n.contains("condensed") || n.contains("unicode")) return null;
		String family;
		if (n.contains("arial") || n.contains("helvetica")) family = "LiberationSans";
		else if (n.contains("times")) family = "LiberationSerif";
		else if (n.contains("courier")) family = "LiberationMono";
		else return null;
		// The ",b" test catches a comma-separated style suffix that starts with b; a name holding
		// both "bold" and "oblique" ends up with the "-BoldItalic" suffix.
		boolean bold = n.contains("bold") || n.contains("black") || n.contains("heavy") || n.contains(",b");
		boolean italic = n.contains("italic") || n.contains("oblique");
		String style = bold && italic ? "-BoldItalic" : bold ? "-Bold" : italic ? "-Italic" : "-Regular";
		return "fonts/" + family + style + ".ttf";
	}

	static byte[] load(String resource) {
		if (resource == null) return null;
		// A null result is never cached, so a missing resource is looked up again on every call;
		// two threads that miss at once may both read the resource, and the later put simply
		// replaces an equal array.
		byte[] cached = CACHE.get(resource);
		if (cached != null) return cached;
		// Without a leading slash, Class.getResourceAsStream resolves the path relative to the
		// package of CommonsToolsResources.
		try (InputStream in = CommonsToolsResources.class.getResourceAsStream(resource)) {
			if (in == null) return null;
			byte[] bytes = in.readAllBytes();
			CACHE.put(resource, bytes);
			return bytes;
		} catch (Exception e) {
			LOG.log(Level.FINE, "Liberation resource unavailable: " + resource, e);
			return null;
		}
	}

	public static byte[] forFont(String fullName) {
		return load(resourceFor(fullName));
	}
}
