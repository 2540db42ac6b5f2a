package org.brarilio.tools.commons.pdf2html;

import java.util.Map;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;

/** Output font for one resource, plus the (lazy) material used to build it. */
final class FontResource {

	/**
	 * Numeric id; also yields the CSS family name "f" + id, so it must be unique per output
	 * document.
	 */
	final int id;

	// set during rebuild / preparation
	boolean embedded;                  // usable embedded vector face present
	byte[] faceData;
	String faceMime;
	String faceFormat;
	String familyCss = "sans-serif";
	String weight = "normal";
	String style = "normal";
	double ascentEm = 0.8;
	FontCmap cmap;                     // glyph cmap of the emitted face
	/**
	 * Null when codes are not re-mapped; then emit() goes straight to ToUnicode or the cmap.
	 */
	Map<Integer, Integer> codeToEmit;  // PDF code -> emit codepoint (re-mapped subsets)

	// transient rebuild inputs
	PDFont rebuildFont;
	PDVectorFont rebuildVfont;
	Type3WebFace type3Face;
	PDFont type3Font;

	FontResource(int id) {
		this.id = id;
	}

	/**
	 * Example: id 7 gives "f7".
	 */
	String faceFamily() {
		return "f" + id;
	}

	/**
	 * Text to emit for one decoded glyph. A re-mapped code ({@code codeToEmit})
	 * is taken when there is no {@code ToUnicode}, when it is a private-use
	 * codepoint, or when it agrees with {@code ToUnicode}. Otherwise
	 * {@code ToUnicode} is used; without it the embedded face's cmap maps the
	 * GID back to a codepoint.
	 */
	String emit(int code, int gid, String toUnicode) {
		if (codeToEmit != null) {
			Integer cp = codeToEmit.get(code);
			// Zero or negative codepoints are never emitted; the lookup falls through to
			// ToUnicode.
			if (cp != null && cp.intValue() > 0) {
				// Keep the drawn glyph when there is no ToUnicode, when it agrees with
				// ToUnicode, or when it is a private-use char.
				boolean pua = cp.intValue() >= 0xE000 && cp.intValue() <= 0xF8FF;
				if (toUnicode == null || pua
						|| new String(Character.toChars(cp.intValue())).equals(toUnicode))
					return new String(Character.toChars(cp.intValue()));
			}
		}
		if (toUnicode != null) {
			// Strip control chars (CR/LF/TAB) from the mapping.
			String cleaned = stripControls(toUnicode);
			// A mapping made only of controls yields null, not "", so callers see no text.
			return cleaned.isEmpty() ? null : cleaned;
		}
		// No ToUnicode: map the GID back through the emitted face's cmap.
		if (cmap != null && gid > 0) {
			int cp = cmap.codepointForGid(gid);
			if (cp > 0) return new String(Character.toChars(cp));
		}
		return null;
	}

	/** Drops C0 controls (<0x20) from a ToUnicode mapping, keeping other chars. */
	private static String stripControls(String s) {
		// Allocated lazily: input without controls is returned as the same String with no copy.
		StringBuilder b = null;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20) {
				if (b == null) {
					b = new StringBuilder(s.length());
					// Copies the clean prefix before the first control once, then appends only
					// kept chars.
					b.append(s, 0, i);
				}
			}
			else if (b != null) {
				b.append(c);
			}
		}
		return b == null ? s : b.toString();
	}
}
