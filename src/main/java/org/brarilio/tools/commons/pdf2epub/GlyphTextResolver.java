package org.brarilio.tools.commons.pdf2epub;

import java.awt.geom.GeneralPath;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.IntPredicate;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;
import org.brarilio.tools.commons.text.ToUnicodeRepair;

/**
 * Resolves the Unicode text of a font code.
 *
 * <p>Where a vector font's {@code ToUnicode} CMap maps its glyphs to C0
 * control characters displaced by a constant offset, the offset is detected
 * from the glyph outlines and widths: a blank glyph whose width differs from
 * the usual blank width is taken as the displaced space, and the offset is
 * accepted only if it moves every drawn control glyph into the printable
 * range {@code 0x20..0x7E}.</p>
 *
 * <p>Per document, subsets of the same font whose readings look broken are
 * compared by outline: a shape that gets conflicting readings is given one
 * common reading.</p>
 */
final class GlyphTextResolver {

	private GlyphTextResolver() {
	}

	/**
	 * Repairs the extracted text {@code u} of {@code font}: undoes a detected
	 * displacement, or else parks stray control characters.
	 */
	private static String repair(PDFont font, String u) {
		// A font with no detected displacement gets 0 here, so its text takes the control-rescue
		// path instead.
		int shift = shiftFor(font);
		return shift == 0 ? rescueControls(u) : undisplace(u, shift);
	}

	/**
	 * Shifts each character by {@code shift} where it lands in 0x20..0x7E;
	 * printable characters that do not are moved into the private use area.
	 */
	private static String undisplace(String u, int shift) {
		StringBuilder sb = new StringBuilder(u.length());
		for (int i = 0; i < u.length(); i++) {
			char c = u.charAt(i);
			// Example: with a displaced space at 0x03 the shift is 0x1D, so 0x04 becomes 0x21 and
			// 0x1A becomes 0x37.
			int moved = c + shift;
			// Code 0 is never shifted, even where the shift would land it in range, since it is
			// not a control the detection looks at.
			if ((c != 0) && (moved >= 0x20) && (moved <= 0x7E)) {
				sb.append((char) moved);
			} else if ((c >= 0x20) && (c <= 0x7E)) {
				// printable, but not a displaced code: keep it out of the text
				sb.append((char) (PUA_BASE + c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Moves stray control characters into the private use area, so they are
	 * kept without being read as control characters.
	 */
	private static String rescueControls(String u) {
		boolean any = false;
		for (int i = 0; i < u.length(); i++) {
			if (isStrayControl(u.charAt(i))) {
				any = true;
				break;
			}
		}
		if (!any) {
			return u;
		}
		StringBuilder sb = new StringBuilder(u.length());
		for (int i = 0; i < u.length(); i++) {
			char c = u.charAt(i);
			sb.append(isStrayControl(c) ? (char) (PUA_BASE + c) : c);
		}
		return sb.toString();
	}

	/** C0 controls other than tab, line feed and carriage return. */
	private static boolean isStrayControl(char c) {
		// Code 0 is excluded, so a NUL reading is neither rescued nor counted as a displaced code.
		return (c > 0) && (c < 0x20) && (c != '\t') && (c != '\n') && (c != '\r');
	}

	/** The displacement detected for this font, or 0 when there is none. */
	static int displacementOf(PDFont font) {
		return shiftFor(font);
	}

	/** One answer per font instance, computed on first use. */
	private static final Map<PDFont, Integer> SHIFTS = Collections
			.synchronizedMap(new WeakHashMap<PDFont, Integer>());

	/** Start of the private use area stray characters are parked in. */
	private static final int PUA_BASE = 0xE000;
	private static int shiftFor(PDFont font) {
		// Concurrent first calls may each run the detection; both store the same value, so the
		// race only costs time.
		Integer cached = SHIFTS.get(font);
		if (cached != null) {
			return cached;
		}
		int shift = detectShift(font);
		// Caching 0 as well means fonts without a displacement are not scanned again.
		SHIFTS.put(font, shift);
		return shift;
	}

	private static int detectShift(PDFont font) {
		if (!(font instanceof PDVectorFont)) {
			return 0;
		}
		PDVectorFont vector = (PDVectorFont) font;

		// pass 1: which codes map to a single stray control character?
		char[] control = new char[256];
		boolean anyControl = false;
		for (int code = 0; code <= LAST_SCANNED_CODE; code++) {
			// Only codes 0..255 are scanned, so the arrays sized 256 cover every code checked.
			control[code] = soleControl(font, code);
			anyControl |= (control[code] != 0);
		}
		if (!anyControl) {
			return 0;
		}

		// pass 2: which glyphs are blank, and how wide is each?
		boolean[] blank = new boolean[256];
		float[] width = new float[256];
		for (int code = 0; code <= LAST_SCANNED_CODE; code++) {
			blank[code] = isBlank(vector, code);
			width[code] = widthOf(font, code);
		}

		// the most common blank width is taken as the ordinary slot width
		float slotWidth = modalBlankWidth(blank, width);

		// a blank control glyph with a width other than the slot width is
		// taken as the displaced space
		int spaceUnicode = -1;
		for (int code = 0; code <= LAST_SCANNED_CODE; code++) {
			// A width of -1 from an unreadable width, or 0, disqualifies the code as the space.
			if ((control[code] == 0) || !blank[code] || (width[code] <= 0) || (width[code] == slotWidth)) {
				continue;
			}
			if (spaceUnicode >= 0) {
				return 0; // more than one candidate: ambiguous
			}
			spaceUnicode = control[code];
		}
		if (spaceUnicode < 0) {
			return 0;
		}

		// every drawn control glyph must shift into the printable range
		int shift = 0x20 - spaceUnicode;
		for (int code = 0; code <= LAST_SCANNED_CODE; code++) {
			// Blank glyphs are skipped; they can sit anywhere after the shift because they draw
			// nothing.
			if ((control[code] == 0) || blank[code]) {
				continue;
			}
			if (((control[code] + shift) < 0x20) || ((control[code] + shift) > 0x7E)) {
				return 0;
			}
		}
		return shift;
	}

	/** Width of {@code code} in {@code font}, or -1 where it cannot be read. */
	private static float widthOf(PDFont font, int code) {
		try {
			// Any exception, including one from a broken width table, yields -1.
			return font.getWidth(code);
		} catch (Exception ignored) {
			return -1;
		}
	}

	/** The most common width among the blank glyphs, or -1 when there are none. */
	private static float modalBlankWidth(boolean[] blank, float[] width) {
		Map<Float, Integer> counts = new HashMap<Float, Integer>();
		for (int code = 0; code < blank.length; code++) {
			if (blank[code]) {
				counts.merge(width[code], 1, Integer::sum);
			}
		}
		float modal = -1;
		int best = 0;
		for (Map.Entry<Float, Integer> e : counts.entrySet()) {
			// Ties keep whichever width the hash map iterates first, so the chosen width among
			// equally common ones is not fixed.
			if (e.getValue() > best) {
				best = e.getValue();
				modal = e.getKey();
			}
		}
		return modal;
	}

	/**
	 * The single stray control {@code font}'s CMap assigns to {@code code} --
	 * {@code 0}, when the code maps to anything else.
	 */
	private static char soleControl(PDFont font, int code) {
		try {
			String u = font.toUnicode(code);
			if ((u == null) || (u.length() != 1) || !isStrayControl(u.charAt(0))) {
				return 0;
			}
			return u.charAt(0);
		} catch (Exception e) {
			return 0;
		}
	}

	/** Whether {@code code} draws nothing for {@code vector}. */
	private static boolean isBlank(PDVectorFont vector, int code) {
		try {
			GeneralPath path = vector.getPath(code);
			// A glyph with no path counts as not blank; only a present but empty path is blank.
			return (path != null) && path.getPathIterator(null)
				.isDone();
		} catch (Exception ignored) {
			return false;
		}
	}

	/** Highest code scanned when detecting a displacement. */
	private static final int LAST_SCANNED_CODE = 255;

	/** Highest code a font is probed for when priming. */
	private static final int PRIME_MAX_CODE = 0xFFF;

	/** Fewest single-character readings a group needs before it is judged. */
	private static final int PRIME_MIN_SAMPLE = 50;

	/** Share of implausible symbol readings from which a group counts as broken. */
	private static final double BROKEN_GROUP_MIN_SHARE = 0.05;
	/** Start of a free block of the private use area for signature fallbacks */
	private static final int SIBLING_PUA_BASE = 0xF000;
	static String resolve(PDFont font, int code) {
		// Overrides are keyed by the font dictionary, not the PDFont object, so every PDFont
		// loaded from the same dictionary sees them.
		Map<Integer, String> overrides = OVERRIDES
				.get(font.getCOSObject());
		if (overrides != null) {
			String o = overrides.get(code);
			if (o != null) {
				return o;
			}
		}
		return resolveDirect(font, code);
	}

	private static String resolveDirect(PDFont font, int code) {
		// Runs of tab..CR become one space before overrides, priming or signatures see the
		// reading.
		return whitespaceAsSpace(resolveRaw(font, code));
	}

	/**
	 * Returns a single space for a string made only of the whitespace controls
	 * tab to carriage return; any other string is returned unchanged.
	 */
	static String whitespaceAsSpace(String u) {
		if ((u == null) || u.isEmpty()) {
			return u;
		}
		for (int i = 0; i < u.length(); i++) {
			char c = u.charAt(i);
			// 0x09..0x0D covers tab, line feed, vertical tab, form feed and carriage return.
			if ((c < 0x09) || (c > 0x0D)) {
				return u;
			}
		}
		return " ";
	}

	/**
	 * The text of a PDF code from the font's ToUnicode mapping, repaired; where
	 * that yields nothing, the glyph name of a simple font's encoding is looked
	 * up in the Adobe Glyph List.
	 */
	private static String resolveRaw(PDFont font, int code) {
		try {
			String raw = font.toUnicode(code);
			String u = ToUnicodeRepair.repair(font, code, raw);
			if ((u != null) && !u.isEmpty()) {
				// A reading changed by ToUnicodeRepair is returned as is; the displacement repair
				// runs only on readings it left untouched.
				if (!u.equals(raw)) {
					return u;
				}
			}
			if ((u != null) && !u.isEmpty()) {
				return repair(font, u);
			}
		}
		catch (Exception ignore) {
		}
		try {
			// Only simple fonts have a glyph-name encoding to fall back on; others give null.
			if (!(font instanceof PDSimpleFont)) {
				return null;
			}
			PDSimpleFont simple = (PDSimpleFont) font;
			org.apache.pdfbox.pdmodel.font.encoding.Encoding enc = simple.getEncoding();
			if (enc == null) {
				return null;
			}
			String name = enc.getName(code);
			if ((name == null) || (".notdef".equals(name))) {
				return null;
			}
			String u = org.apache.pdfbox.pdmodel.font.encoding.GlyphList.getAdobeGlyphList()
				.toUnicode(name);
			if ((u == null) || u.isEmpty()) {
				return null;
			}
			return u;
		}
		catch (Exception e) {
			return null;
		}
	}

	/** Per font dictionary and code, the overriding reading; absent codes resolve directly. */
	private static final Map<org.apache.pdfbox.cos.COSDictionary, Map<Integer, String>> OVERRIDES = Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Groups the document's fonts by name without subset prefix and primes
	 * every group of two or more. Best effort: failures are ignored.
	 */
	static void primeDocument(PDDocument doc) {
		try {
			Map<String, List<org.apache.pdfbox.cos.COSDictionary>> groups = new LinkedHashMap<>();
			// Identity sets keep a dictionary shared across pages or forms from being grouped or
			// walked twice.
			Set<org.apache.pdfbox.cos.COSDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<>());
			Set<org.apache.pdfbox.cos.COSDictionary> seenResources = Collections.newSetFromMap(new IdentityHashMap<>());
			for (int i = 0; i < doc.getNumberOfPages(); i++) {
				var page = doc.getPage(i);
				collectFonts(page.getResources(), groups, seen, seenResources);
			}
			for (Map.Entry<String, List<org.apache.pdfbox.cos.COSDictionary>> g : groups.entrySet()) {
				if (g.getValue()
					.size() >= 2) {
					primeGroup(g.getValue());
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Collects the non-Type3 fonts of a page's resources and of the resources
	 * of nested form XObjects, grouped by base name.
	 */
	private static void collectFonts(PDResources pageResources, Map<String, List<org.apache.pdfbox.cos.COSDictionary>> groups, Set<org.apache.pdfbox.cos.COSDictionary> seen, Set<org.apache.pdfbox.cos.COSDictionary> seenResources) {
		if (pageResources == null) {
			return;
		}
		ArrayDeque<org.apache.pdfbox.cos.COSDictionary> stack = new ArrayDeque<>();
		stack.push(pageResources.getCOSObject());
		while (!stack.isEmpty()) {
			org.apache.pdfbox.cos.COSDictionary res = stack.pop();
			// Visited resources are skipped, so forms that include themselves cannot loop forever.
			if (!seenResources.add(res)) {
				continue;
			}
			try {
				var fonts = res.getCOSDictionary(org.apache.pdfbox.cos.COSName.FONT);
				if (fonts != null) {
					for (org.apache.pdfbox.cos.COSName name : fonts.keySet()) {
						var b = fonts.getDictionaryObject(name);
						if ((b instanceof org.apache.pdfbox.cos.COSDictionary) && seen.add((org.apache.pdfbox.cos.COSDictionary) b)) {
							var dict = (org.apache.pdfbox.cos.COSDictionary) b;
							String base = dict.getNameAsString(org.apache.pdfbox.cos.COSName.BASE_FONT);
							// Fonts without a BaseFont name cannot be grouped and are left out.
							if ((base != null) && isVectorFontType(dict)) {
								groups.computeIfAbsent(baseName(base), k -> new ArrayList<>())
									.add(dict);
							}
						}
					}
				}
			}
			catch (Exception ignore) {
			}
			try {
				var xobjects = res.getCOSDictionary(org.apache.pdfbox.cos.COSName.XOBJECT);
				if (xobjects == null) {
					continue;
				}
				List<org.apache.pdfbox.cos.COSDictionary> children = new ArrayList<>();
				for (org.apache.pdfbox.cos.COSName name : xobjects.keySet()) {
					var b = xobjects.getDictionaryObject(name);
					if ((b instanceof org.apache.pdfbox.cos.COSStream)
							&& COSName.FORM.equals(((org.apache.pdfbox.cos.COSStream) b).getCOSName(org.apache.pdfbox.cos.COSName.SUBTYPE))) {
						var formResources = ((org.apache.pdfbox.cos.COSStream) b).getCOSDictionary(org.apache.pdfbox.cos.COSName.RESOURCES);
						if (formResources != null) {
							children.add(formResources);
						}
					}
				}
				// pushed in reverse, so they are visited in dictionary order
				for (int i = children.size() - 1; i >= 0; i--) {
					stack.push(children.get(i));
				}
			}
			catch (Exception ignore) {
			}
		}
	}

	/** Whether the font is not a Type3 font. */
	private static boolean isVectorFontType(org.apache.pdfbox.cos.COSDictionary dict) {
		return !COSName.TYPE3.equals(dict.getCOSName(org.apache.pdfbox.cos.COSName.SUBTYPE));
	}

	private static org.apache.pdfbox.pdmodel.font.PDFont load(org.apache.pdfbox.cos.COSDictionary dict) {
		try {
			var font = org.apache.pdfbox.pdmodel.font.PDFontFactory.createFont(dict);
			// Only real outlines carry signatures.
			return (font instanceof org.apache.pdfbox.pdmodel.font.PDVectorFont) && (font.getName() != null) ? font : null;
		}
		catch (Exception e) {
			return null;
		}
	}

	/** Each font's name without its six-letter subset prefix. */
	private static String baseName(String name) {
		// Example: "ABCDEF+Times-Roman" becomes "Times-Roman"; a name without the prefix is only
		// trimmed.
		return name.replaceFirst("^[A-Z]{6}\\+", "")
			.trim();
	}

	private static void primeGroup(List<org.apache.pdfbox.cos.COSDictionary> fonts) {
		// a group is primed only with enough single-character readings, enough
		// of them implausible symbols
		int resolved = 0;
		int implausible = 0;
		for (org.apache.pdfbox.cos.COSDictionary dict : fonts) {
			// Fonts that fail to load or are not vector fonts add nothing to the sample.
			var font = load(dict);
			if (font == null) {
				continue;
			}
			for (int code = 0; code <= PRIME_MAX_CODE; code++) {
				String u = resolveDirect(font, code);
				if ((u == null) || u.isEmpty() || (u.length() > 1)) {
					continue;
				}
				resolved++;
				if (isImplausibleSymbol(u.charAt(0))) {
					implausible++;
				}
			}
		}
		// Example: 200 single-character readings need at least 10 implausible ones (5 %) before
		// the group is primed.
		if (!((resolved >= PRIME_MIN_SAMPLE) && !(implausible < BROKEN_GROUP_MIN_SHARE * resolved))) {
			return;
		}
		// outline signature and reading of every explicitly mapped code, and
		// all readings each signature gets across the group
		Map<org.apache.pdfbox.cos.COSDictionary, Map<Integer, Object[]>> byFontCode = new java.util.IdentityHashMap<>();
		Map<String, Set<Character>> readingsBySig = new HashMap<>();
		for (org.apache.pdfbox.cos.COSDictionary dict : fonts) {
			var font = load(dict);
			if (!(font instanceof org.apache.pdfbox.pdmodel.font.PDVectorFont)) {
				continue;
			}
			org.apache.pdfbox.pdmodel.font.PDVectorFont vector = (org.apache.pdfbox.pdmodel.font.PDVectorFont) font;
			Map<Integer, Object[]> codeInfo = new HashMap<>();
			IntPredicate explicit = ToUnicodeRepair.explicitMapping(font);
			for (int code = 0; code <= PRIME_MAX_CODE; code++) {
				if (!explicit.test(code)) {
					continue;
				}
				String u = resolveDirect(font, code);
				if ((u == null) || u.isEmpty() || (u.length() > 1)) {
					continue;
				}
				String sig = outlineSignature(vector, code);
				if (sig == null) {
					continue;
				}
				char ch = u.charAt(0);
				// Only codes with an explicit ToUnicode entry and a drawable outline are compared.
				codeInfo.put(code, new Object[] { sig, ch });
				readingsBySig.computeIfAbsent(sig, k -> new java.util.HashSet<>())
					.add(ch);
			}
			byFontCode.put(dict, codeInfo);
		}
		// a conflicting signature with exactly one ASCII letter reading takes
		// that letter; the other conflicting ones get a private use character
		Map<String, Character> recoveredBySig = new HashMap<>();
		Set<String> unresolvedSigs = new HashSet<>();
		for (Map.Entry<String, Set<Character>> e : readingsBySig.entrySet()) {
			Set<Character> readings = e.getValue();
			// A signature read one way only, or only as members of one punctuation family, keeps
			// its readings.
			if ((readings.size() < 2) || sameKindOfPunctuation(readings)) {
				continue;
			}
			Character asciiLetter = null;
			int asciiCount = 0;
			for (Character character : readings) {
				char c = character;
				if ((c < 0x80) && Character.isLetter(c)) {
					asciiLetter = c;
					asciiCount++;
				}
			}
			if (asciiCount == 1) {
				recoveredBySig.put(e.getKey(), asciiLetter);
			} else {
				unresolvedSigs.add(e.getKey());
			}
		}
		List<String> puaOrder = new ArrayList<>(unresolvedSigs);
		// Sorting the signatures makes the private use characters the same across runs for the
		// same fonts.
		Collections.sort(puaOrder);
		Map<String, Character> puaBySig = new HashMap<>();
		// at most 0x800 private use characters, assigned in signature order
		for (int i = 0; (i < puaOrder.size()) && (i < 0x800); i++) {
			puaBySig.put(puaOrder.get(i), (char) (SIBLING_PUA_BASE + i));
		}
		for (org.apache.pdfbox.cos.COSDictionary dict : fonts) {
			Map<Integer, Object[]> codeInfo = byFontCode.get(dict);
			if (codeInfo == null) {
				continue;
			}
			Map<Integer, String> out = null;
			for (Map.Entry<Integer, Object[]> e : codeInfo.entrySet()) {
				int code = e.getKey();
				String sig = (String) e.getValue()[0];
				char ch = (Character) e.getValue()[1];
				Character target = recoveredBySig.get(sig);
				if (target == null) {
					target = puaBySig.get(sig);
				}
				// Codes that already read as the target get no override entry, keeping the maps
				// small.
				if ((target == null) || (target == ch)) {
					continue;
				}
				if (out == null) {
					out = new HashMap<>();
				}
				out.put(code, String.valueOf(target));
			}
			if (out != null) {
				// Fonts with no changed code get no map, so resolve falls through to direct
				// resolution.
				OVERRIDES.put(dict, out);
			}
		}
	}

	/** Punctuation families whose members count as the same reading. */
	private static final String[] PUNCTUATION_KINDS = { "-\u00AD\u2010\u2011", "\"\u201C\u201D\u201E\u00AB\u00BB", "'\u2018\u2019\u201A`" };

	/** Whether all readings belong to one punctuation family. */
	private static boolean sameKindOfPunctuation(Set<Character> readings) {
		for (String kind : PUNCTUATION_KINDS) {
			if (readings.stream()
				.allMatch(c -> kind.indexOf(c) >= 0)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether {@code c} is a non-ASCII symbol or other-number character,
	 * unlikely as ordinary text.
	 */
	private static boolean isImplausibleSymbol(char c) {
		if (c < 0x80) {
			return false;
		}
		int t = Character.getType(c);
		return (t == Character.MATH_SYMBOL) || (t == Character.OTHER_SYMBOL) || (t == Character.CURRENCY_SYMBOL)
				|| (t == Character.MODIFIER_SYMBOL) || (t == Character.OTHER_NUMBER);
	}

	/**
	 * A size-normalized fingerprint of the glyph outline, or {@code null} where
	 * the glyph has no outline with extent.
	 */
	private static String outlineSignature(org.apache.pdfbox.pdmodel.font.PDVectorFont vector, int code) {
		java.awt.geom.GeneralPath gp;
		try {
			gp = vector.getNormalizedPath(code);
		} catch (Exception e) {
			return null;
		}
		if (gp == null) {
			return null;
		}
		java.awt.geom.Rectangle2D b = gp.getBounds2D();
		if ((b.getWidth() <= 0) || (b.getHeight() <= 0)) {
			return null;
		}
		// coordinates are quantized to 1000 units over the larger side, so the
		// same shape matches at any size
		double s = 1000.0 / Math.max(b.getWidth(), b.getHeight());
		double sx = s;
		double sy = s;
		double ox = b.getX();
		double oy = b.getY();
		long h = 1125899906842597L;
		int segCount = 0;
		double[] c = new double[6];
		var it = gp.getPathIterator(null);
		while (!it.isDone()) {
			int type = it.currentSegment(c);
			h = (h * 31) + type;
			// Move and line segments carry one point, quadratics two, cubics three, and a close
			// none.
			int n = (type == java.awt.geom.PathIterator.SEG_CUBICTO) ? 6 : (type == java.awt.geom.PathIterator.SEG_QUADTO) ? 4 : (type == java.awt.geom.PathIterator.SEG_CLOSE) ? 0 : 2;
			for (int k = 0; (k + 1) < n; k += 2) {
				long qx = Math.round((c[k] - ox) * sx);
				long qy = Math.round((c[k + 1] - oy) * sy);
				h = (h * 31) + qx;
				h = (h * 31) + qy;
			}
			segCount++;
			it.next();
		}
		// Prefixing the segment count makes outlines less likely to share a signature when their
		// hashes collide.
		return (segCount == 0) ? null : segCount + ":" + Long.toHexString(h);
	}

}
