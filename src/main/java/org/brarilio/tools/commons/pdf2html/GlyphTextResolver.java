package org.brarilio.tools.commons.pdf2html;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.brarilio.tools.commons.text.ToUnicodeRepair;

/**
 * Glyph&rarr;text resolution: {@code ToUnicode} via
 * {@link ToUnicodeRepair#repair(PDFont, int, String)}, else the simple
 * font's {@code /Encoding} + Adobe glyph list name lookup. Returns
 * {@code null} when no usable unicode is found (including {@code .notdef}).
 */
final class GlyphTextResolver {

	private GlyphTextResolver() {
	}

	static String resolve(PDFont font, int code) {
		try {
			// ToUnicode is tried first; an empty repaired result falls through to /Encoding.
			String u = ToUnicodeRepair.repair(font, code, font.toUnicode(code));
			if (u != null && !u.isEmpty())
				return u;
		}
		catch (Exception e) {
		}
		try {
			// Composite fonts have no /Encoding name lookup, so without ToUnicode they give null.
			if (!(font instanceof PDSimpleFont))
				return null;
			Encoding enc = ((PDSimpleFont) font).getEncoding();
			if (enc == null)
				return null;
			String name = enc.getName(code);
			if (name == null || ".notdef".equals(name))
				return null;
			// Names unknown to the Adobe glyph list give null rather than a guessed character.
			String u = GlyphList.getAdobeGlyphList().toUnicode(name);
			if (u == null || u.isEmpty())
				return null;
			return u;
		}
		catch (Exception e) {
			return null;
		}
	}
}
