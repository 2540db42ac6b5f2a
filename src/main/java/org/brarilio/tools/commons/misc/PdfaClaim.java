package org.brarilio.tools.commons.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * Checks and adjusts the PDF/A claim in the XMP metadata of a document.
 */
public final class PdfaClaim {

	private PdfaClaim() {
	}

	/**
	 * @param doc Document
	 * @return Does the XMP declare a PDF/A identification, i.e., claim a PDF/A level?
	 */
	public static boolean claimed(final PDDocument doc) {
		final XMPMetadata xmp = readXmp(doc);
		return xmp != null && xmp.getPDFAIdentificationSchema() != null;
	}

	/**
	 * Normalizes the PDF/A claim of a document that is about to be stamped.
	 *
	 * @param doc Document
	 * @return Was the XMP metadata changed?
	 */
	public static boolean afterStamp(final PDDocument doc) {
		final XMPMetadata xmp = readXmp(doc);
		if (xmp == null) {
			return false;
		}

		final PDFAIdentificationSchema id = xmp.getPDFAIdentificationSchema();
		if (id == null) {
			return false;
		}

		final Integer part = id.getPart();
		// Any failed requirement removes the identification instead of trying to repair the
		// document.
		if (part == null || part < 2 // No part, or PDF/A-1
				|| !rgbOutputIntentsOnly(doc) // Missing or not RGB output intent
				|| hasFontNotEmbedded(doc)
				|| hasAnnotationNotPrinted(doc)) {
			// Declaring conformance would be false => remove the claim
			xmp.removeSchema(id);
			if (!writeXmp(doc, xmp)) {
				// Unable to write the changed metadata => drop it
				doc.getDocumentCatalog().setMetadata(null);
			}
			return true;
		}

		if ("A".equalsIgnoreCase(id.getConformance())) {
			// Downgrade level A to level B
			try {
				// Level A needs more than a stamped document keeps, so only level B is still
				// claimed.
				id.setConformance("B");
			} catch (final Exception e) {
				return false;
			}
			return writeXmp(doc, xmp);
		}

		return false;
	}

	/**
	 * @param doc Joined document
	 * @param part Claimed PDF/A part of the joined document
	 * @return Can the claim be kept, i.e., the output profiles unified?
	 *         {@code false} = the claim has to be abandoned.
	 */
	public static boolean joinedStaysConform(final PDDocument doc, final String part) {
		// Part is compared as text, so a "1" claim or none is always abandoned.
		if (part == null || "1".equals(part)) {
			// No claim or PDF/A-1
			return false;
		}
		if (hasFontNotEmbedded(doc)) {
			return false;
		}
		return unifyOutputProfiles(doc);
	}

	/**
	 * Searches the page resources and annotation appearance streams for fonts that are not embedded.
	 *
	 * @param doc Document
	 * @return A non-embedded font was found?
	 */
	public static boolean hasFontNotEmbedded(final PDDocument doc) {
		// Identity-based, so shared dictionaries and cyclic references are visited once and
		// recursion ends.
		final Set<COSBase> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		for (final PDPage page : doc.getPages()) {
			final PDResources res = page.getResources();
			if (res != null && fontNotEmbedded(res.getCOSObject(), seen)) {
				return true;
			}

			// Annotation appearances draw with their own resources and can reference
			// fonts not found in any page resources
			final COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
			if (annots == null) {
				continue;
			}
			for (int i = 0; i < annots.size(); i++) {
				final COSBase a = annots.getObject(i);
				if (!(a instanceof final COSDictionary ad)) {
					continue;
				}
				final COSDictionary ap = ad.getCOSDictionary(COSName.AP);
				if (ap == null) {
					continue;
				}
				for (final COSName key : List.of(COSName.N, COSName.R, COSName.D)) {
					final COSBase v = ap.getDictionaryObject(key);
					if (v instanceof final COSStream s) {
						if (streamFontNotEmbedded(s, seen)) {
							return true;
						}
					} else if (v instanceof final COSDictionary states) {
						// Appearance states may be indirect references or direct streams, so both
						// forms are resolved.
						for (final COSBase s : states.getValues()) {
							if (s instanceof final COSObject cos) {
								final COSBase b = cos.getObject();
								if (b instanceof final COSStream st
										&& streamFontNotEmbedded(st, seen)) {
									return true;
								}
							} else if (s instanceof final COSStream st
									&& streamFontNotEmbedded(st, seen)) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * @param doc Document
	 * @return Is there an annotation, other than a popup, that is not printed or is invisible,
	 *         hidden or not viewable?
	 */
	public static boolean hasAnnotationNotPrinted(final PDDocument doc) {
		for (final PDPage page : doc.getPages()) {
			final COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
			if (annots == null) {
				continue;
			}
			for (int i = 0; i < annots.size(); i++) {
				final COSBase a = annots.getObject(i);
				if (a instanceof final COSDictionary d
						&& !COSName.POPUP.equals(d.getCOSName(COSName.SUBTYPE))) {
					int f = d.getInt(COSName.F, 0);
					// Print flag missing, or Invisible, Hidden, NoView or ToggleNoView set
					if ((f & 4) == 0 || (f & 0x123) != 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean streamFontNotEmbedded(final COSStream s, final Set<COSBase> seen) {
		// A stream already seen returns false, which is right because its fonts were checked on
		// the first visit.
		return seen.add(s) && fontNotEmbedded(s.getCOSDictionary(COSName.RESOURCES), seen);
	}

	private static boolean fontNotEmbedded(final COSDictionary res, final Set<COSBase> seen) {
		if (res == null || !seen.add(res)) {
			return false;
		}

		for (final COSDictionary font : values(res, COSName.FONT)) {
			if (!seen.add(font)) {
				continue;
			}
			if (COSName.TYPE3.equals(font.getCOSName(COSName.SUBTYPE))) {
				// Type 3 glyph procedures can carry their own resources
				if (fontNotEmbedded(font.getCOSDictionary(COSName.RESOURCES), seen)) {
					return true;
				}
			} else if (!embedded(font)) {
				return true;
			}
		}

		for (final COSDictionary x : values(res, COSName.XOBJECT)) {
			if (x instanceof final COSStream s
					&& COSName.FORM.equals(x.getCOSName(COSName.SUBTYPE))
					&& streamFontNotEmbedded(s, seen)) {
				return true;
			}
		}

		for (final COSDictionary p : values(res, COSName.PATTERN)) {
			if (p instanceof final COSStream s && streamFontNotEmbedded(s, seen)) {
				return true;
			}
		}

		for (final COSDictionary gs : values(res, COSName.EXT_G_STATE)) {
			final COSDictionary sm = gs.getCOSDictionary(COSName.SMASK);
			final COSBase g = sm == null ? null : sm.getDictionaryObject(COSName.G);
			if (g instanceof final COSStream s && streamFontNotEmbedded(s, seen)) {
				return true;
			}
		}

		return false;
	}

	private static List<COSDictionary> values(final COSDictionary res, final COSName category) {
		final COSDictionary d = res.getCOSDictionary(category);
		final List<COSDictionary> list = new ArrayList<>();
		if (d != null) {
			for (final COSName key : d.keySet()) {
				final COSBase v = d.getDictionaryObject(key);
				if (v instanceof final COSDictionary dict) {
					list.add(dict);
				}
			}
		}
		return list;
	}

	private static boolean embedded(final COSDictionary font) {
		if (COSName.TYPE0.equals(font.getCOSName(COSName.SUBTYPE))) {
			final COSArray d = font.getCOSArray(COSName.DESCENDANT_FONTS);
			final COSBase cid = d == null || d.size() == 0 ? null : d.getObject(0);
			if (!(cid instanceof final COSDictionary c)) {
				return false;
			}
			// The descendant counts as embedded only with a font file in its descriptor.
			return hasProgram(c);
		}
		return hasProgram(font);
	}

	private static boolean hasProgram(final COSDictionary font) {
		final COSDictionary fd = font.getCOSDictionary(COSName.FONT_DESC);
		return fd != null
				&& (fd.getDictionaryObject(COSName.FONT_FILE) instanceof COSStream
						|| fd.getDictionaryObject(COSName.FONT_FILE2) instanceof COSStream
						|| fd.getDictionaryObject(COSName.FONT_FILE3) instanceof COSStream);
	}

	private static boolean rgbOutputIntentsOnly(final PDDocument doc) {
		final List<PDOutputIntent> intents = doc.getDocumentCatalog().getOutputIntents();
		boolean any = false;
		for (final PDOutputIntent oi : intents) {
			final COSBase p = oi.getCOSObject().getDictionaryObject(COSName.DEST_OUTPUT_PROFILE);
			if (!(p instanceof final COSDictionary profile)) {
				continue;
			}
			// N is the colour component count; 3 means RGB, a missing N gives -1 and fails.
			if (profile.getInt(COSName.N, -1) != 3) {
				// Not an RGB profile
				return false;
			}
			any = true;
		}
		// False when no intent has a profile dictionary, so a missing output intent fails.
		return any;
	}

	private static boolean unifyOutputProfiles(final PDDocument doc) {
		final List<PDOutputIntent> intents = doc.getDocumentCatalog().getOutputIntents();
		COSBase first = null;
		COSStream firstStream = null;
		byte[] firstBytes = null;
		for (final PDOutputIntent oi : intents) {
			final COSDictionary d = oi.getCOSObject();
			// The unresolved item keeps the indirect reference, so duplicates can share the same
			// object.
			final COSBase raw = d.getItem(COSName.DEST_OUTPUT_PROFILE);
			final COSBase p = d.getDictionaryObject(COSName.DEST_OUTPUT_PROFILE);
			if (!(p instanceof final COSStream s)) {
				continue;
			}
			if (first == null) {
				first = raw;
				firstStream = s;
				continue;
			}
			// Intents already sharing the first profile object need no byte comparison.
			if (s == firstStream) {
				continue;
			}
			try {
				if (firstBytes == null) {
					firstBytes = bytes(firstStream);
				}
				// Any profile differing in bytes makes unification impossible and the claim must
				// go.
				if (!Arrays.equals(firstBytes, bytes(s))) {
					return false;
				}
			} catch (final IOException e) {
				return false;
			}
			// Point the duplicate to the first profile, by reference if it was one
			d.setItem(COSName.DEST_OUTPUT_PROFILE,
					first instanceof COSObject ? first : firstStream);
		}
		return true;
	}

	private static byte[] bytes(final COSStream s) throws IOException {
		try (InputStream in = s.createInputStream()) {
			return in.readAllBytes();
		}
	}

	private static XMPMetadata readXmp(final PDDocument doc) {
		try {
			final PDMetadata md = doc.getDocumentCatalog().getMetadata();
			if (md == null) {
				return null;
			} else {
				try (InputStream in = md.exportXMPMetadata()) {
					final DomXmpParser parser = new DomXmpParser();
					// Lenient parsing accepts imperfect XMP; any failure yields null, treated as
					// no metadata.
					parser.setStrictParsing(false);
					return parser.parse(in);
				}
			}
		} catch (final Exception e) {
			return null;
		}
	}

	private static boolean writeXmp(final PDDocument doc, final XMPMetadata xmp) {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Written as a new metadata stream replacing the old one in the catalog.
			new XmpSerializer().serialize(xmp, out, true);
			final PDMetadata md = new PDMetadata(doc);
			md.importXMPMetadata(out.toByteArray());
			doc.getDocumentCatalog().setMetadata(md);
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

}
