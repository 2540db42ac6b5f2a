package org.brarilio.tools.commons.pdfdistiller;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.contentstream.PDContentStream;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;

/**
 * Builds an invisible text layer that keeps a flattened page's text
 * searchable.
 *
 * <p>The page's text operations, including those in form XObjects, are
 * copied under render mode 3 ("neither fill nor stroke"), together with the
 * graphics state operators needed to place them. Text drawn through Type3
 * fonts and through fonts that are unsafe for PDF/A-1 is left out; the other
 * fonts are collected under fresh resource names.</p>
 */
final class InvisibleTextLayer {

	private static final Logger LOG = Logger.getLogger(InvisibleTextLayer.class.getName());

	/** Maximum nesting of form XObjects that is followed. */
	private static final int MAX_DEPTH = 12;

	/** The tokens of the text layer, Tf referencing fonts by the names in {@link #fonts()}. */
	private final List<Object> out = new ArrayList<>();

	private final Map<COSBase, COSName> fontNames = new IdentityHashMap<>();

	private final Map<COSName, COSBase> fonts = new LinkedHashMap<>();

	private final Map<COSBase, Boolean> unsafe = new IdentityHashMap<>();

	private int shows;

	/**
	 * Collects the text operations of a page.
	 *
	 * @param page the page content stream
	 * @param resources the page resources
	 * @param matrix the matrix the text layer is placed under
	 * @return the text layer, or null if it could not be built or shows no text
	 */
	static InvisibleTextLayer of(final PDContentStream page, final PDResources resources, final float[] matrix) {
		// The layer opens with q, the placement matrix and render mode 3, and closes with Q, so
		// nothing it sets leaks into the page content after it.
		final InvisibleTextLayer layer = new InvisibleTextLayer();
		try {
			layer.op("q");
			layer.out.add(new COSFloat(matrix[0]));
			layer.out.add(new COSFloat(matrix[1]));
			layer.out.add(new COSFloat(matrix[2]));
			layer.out.add(new COSFloat(matrix[3]));
			layer.out.add(new COSFloat(matrix[4]));
			layer.out.add(new COSFloat(matrix[5]));
			layer.op("cm");
			layer.out.add(COSInteger.get(3));
			layer.op("Tr");
			layer.walk(page, resources, 0, Collections.newSetFromMap(new IdentityHashMap<>()));
			layer.op("Q");
		} catch (final Exception ex) {
			// a failure leaves the page without a text layer
			LOG.log(Level.WARNING, "Text layer of a flattened page not built", ex);
			return null;
		}
		// A layer without a single text show is dropped, so a page without copied text gets no
		// layer.
		return layer.shows > 0 ? layer : null;
	}

	List<Object> tokens() {
		return out;
	}

	Map<COSName, COSBase> fonts() {
		return fonts;
	}

	private void op(final String name) {
		out.add(Operator.getOperator(name));
	}

	private void walk(final PDContentStream cs, final PDResources res, final int depth,
					  final Set<COSBase> forms) throws IOException {
		// Parsed tokens are operands followed by their operator; args collects the operands of the
		// next operator.
		final List<Object> tokens = new PDFStreamParser(cs).parse();
		final List<COSBase> args = new ArrayList<>();
		int qOpen = 0;
		boolean inText = false;
		// Saves fontOk with each q, so Q brings back whether the current font was carried over.
		final Deque<Boolean> fontStack = new ArrayDeque<>();
		boolean fontOk = false;

		for (final Object t : tokens) {
			if (t instanceof COSBase) {
				args.add((COSBase) t);
				continue;
			}
			// A token that is neither operand nor operator drops the collected operands.
			if (!(t instanceof final Operator op)) {
				args.clear();
				continue;
			}
			final String name = op.getName();
			switch (name) {
				case "q" -> {
					// q and Q are not allowed inside a text object
					if (!inText) {
						op("q");
						qOpen++;
						fontStack.push(Boolean.valueOf(fontOk));
					}
				}
				case "Q" -> {
					// An unmatched Q is not copied, so the output never closes more states than it
					// opened.
					if (!inText && qOpen > 0) {
						op("Q");
						qOpen--;
						fontOk = fontStack.pop().booleanValue();
					}
				}
				case "BT" -> {
					if (!inText) {
						op("BT");
						inText = true;
					}
				}
				case "ET" -> {
					if (inText) {
						op("ET");
						inText = false;
					}
				}
				case "cm" -> {
					if (!inText && numbers(args, 6)) {
						copy(args, name);
					}
				}
				// These text state operators are valid both inside and outside BT/ET, so they need
				// no inText check.
				case "Tc", "Tw", "Tz", "TL", "Ts" -> {
					if (numbers(args, 1)) {
						copy(args, name);
					}
				}
				case "Td", "TD" -> {
					if (inText && numbers(args, 2)) {
						copy(args, name);
					}
				}
				case "Tm" -> {
					if (inText && numbers(args, 6)) {
						copy(args, name);
					}
				}
				case "T*" -> {
					if (inText) {
						op(name);
					}
				}
				case "Tr" -> {
					// Any Tr of the source is replaced by mode 3, keeping the copied text
					// invisible.
					out.add(COSInteger.get(3));
					op(name);
				}
				case "Tf" -> {
					// Cleared before the check, so text after a left-out or malformed Tf is not
					// shown with the previous font.
					fontOk = false;
					if (args.size() == 2 && args.get(0) instanceof COSName && args.get(1) instanceof COSNumber) {
						final COSName fontName = font(res, (COSName) args.get(0));
						if (fontName != null) {
							out.add(fontName);
							out.add(args.get(1));
							op(name);
							fontOk = true;
						}
					}
				}
				case "Tj", "TJ" -> {
					if (inText && fontOk && args.size() == 1) {
						copy(args, name);
						shows++;
					}
				}
				case "'" -> {
					if (inText) {
						if (fontOk && args.size() == 1) {
							copy(args, name);
							shows++;
						} else {
							op("T*");
						}
					}
				}
				case "\"" -> {
					if (inText) {
						if (fontOk && args.size() == 3) {
							copy(args, name);
							shows++;
						} else if (args.size() == 3 && numbers(args.subList(0, 2), 2)) {
							// " sets word and character spacing, then moves to the next line
							out.add(args.get(0));
							op("Tw");
							out.add(args.get(1));
							op("Tc");
							op("T*");
						}
					}
				}
				case "Do" -> {
					if (!inText && depth < MAX_DEPTH && args.size() == 1
							&& args.get(0) instanceof COSName && res != null) {
						final COSBase x = resolve(xobject(res, (COSName) args.get(0)));
						if (x instanceof final COSStream stream
								&& COSName.FORM.equals(stream.getCOSName(COSName.SUBTYPE))
								&& forms.add(x)) {
							final PDFormXObject form = new PDFormXObject(stream);
							op("q");
							final COSBase m = form.getCOSObject().getDictionaryObject(COSName.MATRIX);
							if (m instanceof final COSArray ma && ma.size() == 6) {
								for (int i = 0; i < 6; i++) {
									final COSBase v = ma.getObject(i);
									// A non-numeric matrix entry is written as 0, so cm always
									// gets six numbers.
									out.add(v instanceof COSNumber ? v : COSInteger.ZERO);
								}
								op("cm");
							}
							// a form without resources uses those of its parent
							final PDResources fr = form.getResources();
							walk(form, fr != null ? fr : res, depth + 1, forms);
							op("Q");
							// Removed after the walk, so the same form can be drawn again
							// elsewhere on the page.
							forms.remove(x);
						}
					}
				}
				default -> {
				}
			}
			args.clear();
		}
		// Closes a text object and q levels the stream left open, keeping the output balanced per
		// content stream.
		if (inText) {
			op("ET");
		}
		while (qOpen-- > 0) {
			op("Q");
		}
	}

	private void copy(final List<COSBase> args, final String name) {
		out.addAll(args);
		op(name);
	}

	private static boolean numbers(final List<COSBase> args, final int n) {
		if (args.size() != n) {
			return false;
		}
		for (final COSBase a : args) {
			if (!(a instanceof COSNumber)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Registers the font under a fresh resource name and returns it, or null
	 * when the font is not carried into the text layer.
	 */
	private COSName font(final PDResources res, final COSName name) {
		if (res == null) {
			return null;
		}
		final COSBase fontsDict = res.getCOSObject().getDictionaryObject(COSName.FONT);
		if (!(fontsDict instanceof COSDictionary)) {
			return null;
		}
		final COSBase ref = ((COSDictionary) fontsDict).getItem(name);
		final COSBase font = resolve(ref);
		if (!(font instanceof COSDictionary) || COSName.TYPE3.equals(((COSDictionary) font).getCOSName(COSName.SUBTYPE))) {
			// Type3 fonts are left out
			return null;
		}
		// Type0 fonts are kept only with an Identity encoding
		final COSBase enc = ((COSDictionary) font).getDictionaryObject(COSName.ENCODING);
		if (COSName.TYPE0.equals(((COSDictionary) font).getCOSName(COSName.SUBTYPE))
				&& enc instanceof COSName
				&& !"Identity-H".equals(((COSName) enc).getName())
				&& !"Identity-V".equals(((COSName) enc).getName())) {
			return null;
		}
		// The check is cached per font object, since reading a FontFile2 means decoding a stream.
		if (unsafe.computeIfAbsent(font, f -> unsafeForPdfa1((COSDictionary) f))) {
			return null;
		}
		COSName n = fontNames.get(font);
		if (n == null) {
			// Names run TL1, TL2, … in the order fonts are first used; the map keeps one name per
			// font object.
			n = COSName.getPDFName("TL" + (fontNames.size() + 1));
			fontNames.put(font, n);
			// The original reference is stored, not the resolved dictionary, so an indirect font
			// stays indirect.
			fonts.put(n, ref);
		}
		return n;
	}

	/**
	 * True when the font cannot be carried into a PDF/A-1 result: a descendant
	 * font whose descriptor has a CIDSet, an OpenType FontFile3, or a FontFile2
	 * holding OpenType (OTTO) data. A FontFile2 that cannot be read is unsafe,
	 * too.
	 */
	private static boolean unsafeForPdfa1(final COSDictionary font) {
		COSDictionary fd = font.getCOSDictionary(COSName.FONT_DESC);
		final COSBase df = font.getDictionaryObject(COSName.DESCENDANT_FONTS);
		// For a Type0 font the descriptor of the first descendant replaces the font's own.
		if (df instanceof final COSArray fonts && fonts.size() > 0
				&& fonts.getObject(0) instanceof COSDictionary) {
			fd = ((COSDictionary) fonts.getObject(0)).getCOSDictionary(COSName.FONT_DESC);
			if (fd != null && fd.getDictionaryObject(COSName.CID_SET) != null) {
				return true;
			}
		}
		if (fd == null) {
			return false;
		}
		final COSBase ff3 = fd.getDictionaryObject(COSName.FONT_FILE3);
		if (ff3 instanceof final COSStream ff3Stream
				&& "OpenType".equals(ff3Stream.getNameAsString(COSName.SUBTYPE))) {
			return true;
		}
		final COSBase ff2 = fd.getDictionaryObject(COSName.FONT_FILE2);
		if (ff2 instanceof final COSStream stream) {
			try (final InputStream in = stream.createInputStream()) {
				final byte[] head = in.readNBytes(4);
				return head.length == 4
						&& head[0] == 'O' && head[1] == 'T' && head[2] == 'T' && head[3] == 'O';
			} catch (final IOException ex) {
				// An unreadable font file counts as unsafe, so its text is left out.
				return true;
			}
		}
		return false;
	}

	private static COSBase xobject(final PDResources res, final COSName name) {
		final COSBase xo = res.getCOSObject().getDictionaryObject(COSName.XOBJECT);
		return xo instanceof COSDictionary ? ((COSDictionary) xo).getItem(name) : null;
	}

	private static COSBase resolve(final COSBase b) {
		return b instanceof COSObject ? ((COSObject) b).getObject() : b;
	}
}
