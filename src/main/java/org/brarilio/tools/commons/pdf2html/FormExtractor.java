package org.brarilio.tools.commons.pdf2html;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.pdmodel.interactive.form.PDVariableText;
import org.brarilio.tools.commons.text.PdfBoxAppearances;

/**
 * Maps the AcroForm field tree onto per-page {@link FormWidget}s by each
 * widget's document page (via the page annotation lists), in the same
 * page-local space as draw elements.
 *
 * <p>Widget appearance (font size, colours, border, alignment, rotation,
 * tooltip) comes from the field's DA and the widget's MK/BS entries.
 *
 * <p>Pushbuttons are excluded; they stay in the flattened content layer.</p>
 */
final class FormExtractor {

	private static final Logger LOG = Logger.getLogger(FormExtractor.class.getName());

	/**
	 * Bit 17 of /Ff (1-based) marks a pushbutton among Btn fields.
	 */
	private static final int FLAG_PUSHBUTTON = 1 << 16;

	private FormExtractor() {
	}

	static void extract(PDDocument doc, DocumentModel model, Pdf2HtmlOptions opts) {
		PDAcroForm form;
		try {
			// A damaged form dictionary means no widgets at all rather than a failed conversion.
			form = PdfBoxAppearances.acroForm(doc);
		}
		catch (Exception e) {
			return;
		}
		if (form == null)
			return;

		// widget dictionary -> page index (O(1) lookup instead of per-page scans)
		Map<COSDictionary, Integer> pageOf = new HashMap<>();
		for (int i = 0; i < doc.getNumberOfPages(); i++) {
			try {
				// A page whose annotations cannot be read is skipped; its widgets then have no
				// page and are dropped below.
				for (PDAnnotation a : doc.getPage(i).getAnnotations())
					pageOf.put(a.getCOSObject(), i);
			}
			catch (Exception e) {
			}
		}
		Map<Integer, PageModel> pmByIndex = new HashMap<>();
		for (PageModel pm : model.pages)
			pmByIndex.put(pm.index, pm);
		Map<Integer, AffineTransform> mpByIndex = new HashMap<>();

		try {
			// Only terminal fields own widgets; non-terminal nodes only carry inherited
			// attributes.
			for (PDField field : form.getFieldTree()) {
				if (!(field instanceof PDTerminalField))
					continue;
				PDTerminalField terminal = (PDTerminalField) field;
				for (PDAnnotationWidget w : terminal.getWidgets()) {
					try {
						Integer pi = pageOf.get(w.getCOSObject());
						PageModel pm = pi == null ? null : pmByIndex.get(pi);
						// Widgets not listed on any page, or on a page absent from the model, are
						// skipped.
						if (pm == null)
							continue;
						// Each page transform is computed once per page, however many widgets it
						// holds.
						AffineTransform mp = mpByIndex.computeIfAbsent(pi,
								k -> PageContentAnalyzer.pageTransform(doc.getPage(k), opts));
						FormWidget fw = buildWidget(field, w, mp, form, opts);
						if (fw != null)
							pm.widgets.add(fw);
					}
					catch (Exception e) {
						// One bad widget is logged and skipped so the rest of the form still maps.
						LOG.log(Level.FINE, "form widget mapping failed", e);
					}
				}
			}
		}
		catch (Exception e) {
			LOG.log(Level.FINE, "AcroForm traversal failed", e);
		}
	}

	private static FormWidget buildWidget(PDField field, PDAnnotationWidget w,
			AffineTransform mp, PDAcroForm form, Pdf2HtmlOptions opts) {
		PDRectangle r = w.getRectangle();
		if (r == null)
			return null;
		FormWidget fw = new FormWidget();
		fw.rect = PageContentAnalyzer.mapRect(r, mp);
		fw.name = field.getFullyQualifiedName();
		fw.readOnly = field.isReadOnly();
		fw.required = field.isRequired();
		if (field instanceof PDTextField) {
			PDTextField t = (PDTextField) field;
			fw.multiline = t.isMultiline();
			fw.password = safeBool(t::isPassword);
			fw.kind = fw.multiline ? FormWidget.Kind.TEXTAREA : FormWidget.Kind.TEXT;
			fw.value = str(t::getValueAsString);
			int ml = t.getMaxLen();
			if (ml > 0)
				fw.maxLen = ml;
			// Comb needs a single-line field and maxLen of at least 2; otherwise it stays false.
			fw.comb = !fw.multiline && safeBool(t::isComb) && fw.maxLen != null && fw.maxLen > 1;
		}
		else if (field instanceof PDCheckBox) {
			PDCheckBox c = (PDCheckBox) field;
			fw.kind = FormWidget.Kind.CHECKBOX;
			fw.checked = safeBool(c::isChecked);
			fw.onValue = str(c::getOnValue);
		}
		else if (field instanceof PDRadioButton) {
			PDRadioButton rb = (PDRadioButton) field;
			fw.kind = FormWidget.Kind.RADIO;
			// Radios share one field value; a widget is checked only when its own on-state name
			// equals it.
			fw.onValue = onState(w);
			fw.checked = fw.onValue != null && fw.onValue.equals(str(rb::getValueAsString));
		}
		else if (field instanceof PDChoice) {
			PDChoice ch = (PDChoice) field;
			fw.kind = ch.isCombo() ? FormWidget.Kind.COMBO : FormWidget.Kind.LIST;
			fw.multiSelect = ch.isMultiSelect();
			// Export values are preferred; display labels fall back to them when absent.
			fw.options = nonEmpty(ch.getOptionsExportValues(), ch.getOptions());
			fw.optionLabels = nonEmpty(ch.getOptionsDisplayValues(), fw.options);
			try {
				fw.selected = ch.getValue();
			}
			catch (Exception ignore) {
			}
		}
		else if (field instanceof PDPushButton)
			return null; // drawn by the flattened layers
		else
			return null;
		applyAppearance(fw, field, w, form, opts);
		return fw;
	}

	/**
	 * Styles a widget from PDF-side data: tooltip (TU), alignment and DA font
	 * data for variable-text fields, and MK colours/border/rotation for the
	 * textual kinds (text, textarea, combo, list).
	 */
	private static void applyAppearance(FormWidget fw, PDField field, PDAnnotationWidget w,
			PDAcroForm form, Pdf2HtmlOptions opts) {
		double pxPerPt = opts.pxPerPt;

		try {
			String tu = field.getAlternateFieldName();
			if (tu != null && !tu.isBlank())
				fw.tooltip = tu;
		}
		catch (Exception ignore) {
		}

		if (field instanceof PDVariableText) {
			PDVariableText vt = (PDVariableText) field;
			try {
				fw.align = clampQ(vt.getQ());
			}
			catch (Exception ignore) {
			}

			String da = null;
			try {
				da = vt.getDefaultAppearance();
			}
			catch (Exception ignore) {
			}
			// An empty field DA falls back to the form-level DA, as inheritance allows.
			if (da == null || da.isBlank()) {
				try {
					da = form.getDefaultAppearance();
				}
				catch (Exception ignore) {
				}
			}
			PDResources dr = null;
			try {
				dr = form.getDefaultResources();
			}
			catch (Exception ignore) {
			}
			try {
				parseDefaultAppearance(da, dr, fw, pxPerPt);
			}
			catch (Exception e) {
				LOG.log(Level.FINE, "DA parse failed", e);
			}

			// No usable DA size (auto-size, DA 0): fall back to a size proportional
			// to the widget height, capped so it cannot dwarf the control.
			if (fw.fontSizePx <= 0 && fw.kind == FormWidget.Kind.TEXT && fw.rect != null) {
				double h = fw.rect.h();
				if (h > 0)
					fw.fontSizePx = Math.max(6, Math.min(h * 0.66, 24));
			}
		}

		boolean textual = fw.kind == FormWidget.Kind.TEXT || fw.kind == FormWidget.Kind.TEXTAREA
				|| fw.kind == FormWidget.Kind.COMBO || fw.kind == FormWidget.Kind.LIST;
		if (textual) {
			fw.styleBox = true;
			try {
				PDAppearanceCharacteristicsDictionary mk = w.getAppearanceCharacteristics();
				if (mk != null) {
					// A border is only emitted when it has both a colour and a
					// positive width.
					fw.bgColor = colorHex(safeColor(mk::getBackground));
					fw.borderColor = colorHex(safeColor(mk::getBorderColour));
					double bw = borderWidth(w);
					// Width is in points and scaled to CSS px, e.g. 1.5 pt at 1.333 px/pt gives
					// about 2 px.
					fw.borderWidthPx = fw.borderColor != null && bw > 0 ? bw * pxPerPt : 0;
					if (fw.borderWidthPx > 0)
						fw.borderStyle = cssBorderStyle(w);
					fw.rotation = normalizeRotation(mk.getRotation());
				}
			}
			catch (Exception e) {
				LOG.log(Level.FINE, "MK appearance read failed", e);
			}
		}
	}

	/** Clamps the /Q quadding to 0, 1 or 2 (0 for anything else). */
	private static int clampQ(int q) {
		return q == 1 || q == 2 ? q : 0;
	}

	/** Normalizes /MK /R to 0/90/180/270 (0 for anything malformed). */
	private static int normalizeRotation(int r) {
		// Double modulo keeps negatives in range, e.g. -90 becomes 270.
		int n = ((r % 360) + 360) % 360;
		return n == 90 || n == 180 || n == 270 ? n : 0;
	}

	/**
	 * Parses a field DA string ({@code "/Helv 10 Tf 0 g"}) for font size,
	 * text color and bold/italic (variant from the resolved font name, else
	 * a name heuristic). Captures the operands of the LAST Tf/g/rg/k before
	 * the tokens end.
	 */
	private static void parseDefaultAppearance(String da, PDResources dr, FormWidget fw, double pxPerPt) {
		if (da == null || da.isBlank())
			return;
		// Operands are stacked until an operator consumes them; the stack is cleared after each
		// operator so stale operands never leak into the next one.
		String[] toks = da.trim().split("\\s+");
		ArrayDeque<String> ops = new ArrayDeque<>();
		String fontName = null;
		double size = -1;
		float[] rgb = null;
		for (String t : toks) {
			switch (t) {
				case "Tf": {
					// Operands pop in reverse: size first, then name.
					String sz = ops.pollLast();
					String nm = ops.pollLast();
					if (nm != null && nm.startsWith("/"))
						fontName = nm.substring(1);
					double v = num(sz);
					if (!Double.isNaN(v))
						size = v;
					// A later Tf, g, rg or k overrides an earlier one; only the last one counts.
					ops.clear();
					break;
				}
				case "g": {
					double v = num(ops.pollLast());
					if (!Double.isNaN(v))
						rgb = new float[] { (float) v, (float) v, (float) v };
					ops.clear();
					break;
				}
				case "rg": {
					double b = num(ops.pollLast());
					double g = num(ops.pollLast());
					double r = num(ops.pollLast());
					if (!Double.isNaN(r) && !Double.isNaN(g) && !Double.isNaN(b))
						rgb = new float[] { (float) r, (float) g, (float) b };
					ops.clear();
					break;
				}
				case "k": {
					double k = num(ops.pollLast());
					double y = num(ops.pollLast());
					double m = num(ops.pollLast());
					double c = num(ops.pollLast());
					// CMYK to RGB without a colour profile, e.g. c=1 k=0 gives red channel 0.
					if (!Double.isNaN(c) && !Double.isNaN(m) && !Double.isNaN(y) && !Double.isNaN(k))
						rgb = new float[] { (float) ((1 - c) * (1 - k)), (float) ((1 - m) * (1 - k)),
								(float) ((1 - y) * (1 - k)) };
					ops.clear();
					break;
				}
				default:
					// Unknown operators drop pending operands, so "0 0 1 sc" cannot feed a later
					// operator.
					if (t.startsWith("/") || isNumber(t))
						ops.addLast(t);
					else
						ops.clear(); // operator the parser does not track
			}
		}
		// DA size 0 means auto-size; fontSizePx then stays 0 and the height fallback may apply.
		if (size > 0)
			fw.fontSizePx = size * pxPerPt;
		if (rgb != null)
			fw.textColor = hex(rgb[0], rgb[1], rgb[2]);
		if (fontName != null) {
			PDFont f = null;
			if (dr != null) {
				try {
					f = dr.getFont(COSName.getPDFName(fontName));
				}
				catch (Exception ignore) {
				}
			}
			if (f != null) {
				fw.bold = WebFontBuilder.isBold(f);
				fw.italic = WebFontBuilder.isItalic(f);
				fw.fontGeneric = genericFamily(fontNameOf(f, fontName));
			}
			else {
				String low = fontName.toLowerCase(Locale.ROOT);
				fw.bold = low.contains("bold") || low.contains("black") || low.contains("heavy")
						|| fontName.matches("(He|Ti|Co)B[oO]?");
				// "TiIt" is the Times-Italic DA alias; the oblique base-14 2-letter
				// aliases and names ending in "BI" (bold italic) count as italic too.
				fw.italic = low.contains("italic") || low.contains("oblique")
						|| fontName.matches("(He|Co)Ob") || "TiIt".equals(fontName)
						|| fontName.endsWith("BI");
				fw.fontGeneric = genericFamily(fontName);
			}
		}
	}

	/**
	 * Serif/mono/sans classification from a font name (base-14 short names
	 * included: "Ti" = Times, "Co" = Courier).
	 */
	private static String genericFamily(String name) {
		String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
		if (n.contains("times") || n.contains("serif") || n.contains("roman")
				|| n.contains("georgia") || n.contains("minion") || n.contains("garamond")
				|| "tiro".equals(n) || n.startsWith("ti"))
			return "serif";
		if (n.contains("courier") || n.contains("mono") || n.contains("consol")
				|| n.startsWith("co"))
			return "monospace";
		return "sans-serif";
	}

	/** Name of a resolved font, or the fallback when it has none. */
	private static String fontNameOf(PDFont f, String fallback) {
		try {
			String n = f.getName();
			if (n == null || n.isBlank())
				return fallback;
			return n;
		}
		catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * CSS border style from /BS /S (S solid, D dashed, B beveled, I inset,
	 * U underline). Missing BS means solid.
	 */
	private static String cssBorderStyle(PDAnnotationWidget w) {
		try {
			PDBorderStyleDictionary bs = w.getBorderStyle();
			String s = bs != null ? bs.getStyle() : null;
			if (s == null)
				return "solid";
			switch (s) {
				case "D":
					return "dashed";
				case "B":
					return "outset";
				case "I":
					return "inset";
				case "U":
					return "underline";
				default:
					return "solid";
			}
		}
		catch (Exception e) {
			return "solid";
		}
	}

	/** Border width from /BS /W, else legacy /Border; default 1. */
	private static double borderWidth(PDAnnotationWidget w) {
		try {
			PDBorderStyleDictionary bs = w.getBorderStyle();
			if (bs != null)
				return bs.getWidth();
		}
		catch (Exception ignore) {
		}
		try {
			COSBase b = w.getCOSObject().getDictionaryObject(COSName.getPDFName("Border"));
			if (b instanceof COSArray
					&& ((COSArray) b).size() >= 3
					&& ((COSArray) b).getObject(2) instanceof COSNumber)
				return ((COSNumber) ((COSArray) b).getObject(2)).floatValue();
		}
		catch (Exception ignore) {
		}
		// A widget with neither /BS nor a numeric /Border gets width 1.
		return 1;
	}

	private interface ColorGetter {

		PDColor get() throws Exception;
	}

	private static PDColor safeColor(ColorGetter g) {
		try {
			return g.get();
		}
		catch (Exception e) {
			return null;
		}
	}

	private static String colorHex(PDColor c) {
		if (c == null)
			return null;
		try {
			int argb = c.toRGB();
			// Masks off alpha; e.g. 0xFF336699 formats as "#336699".
			return String.format(Locale.ROOT, "#%06x", argb & 0xFFFFFF);
		}
		catch (Exception e) {
			return null;
		}
	}

	private static String hex(float r, float g, float b) {
		return String.format(Locale.ROOT, "#%02x%02x%02x", chan(r), chan(g), chan(b));
	}

	private static int chan(float v) {
		// Clamps out-of-range DA values, e.g. 1.2 gives 255 and -0.1 gives 0.
		int i = Math.round(v * 255);
		return i < 0 ? 0 : (i > 255 ? 255 : i);
	}

	private static boolean isNumber(String t) {
		return !Double.isNaN(num(t));
	}

	private static double num(String t) {
		if (t == null)
			return Double.NaN;
		try {
			return Double.parseDouble(t);
		}
		catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/**
	 * True if a widget maps to a data-editing control (text, button other than
	 * pushbutton, or choice).
	 */
	static boolean isConvertibleWidget(PDAnnotationWidget w) {
		String ft = fieldType(w.getCOSObject());
		if ("Btn".equals(ft) && (fieldFlags(w.getCOSObject()) & FLAG_PUSHBUTTON) != 0)
			return false; // pushbuttons are drawn by the flattened layers
		return "Tx".equals(ft) || "Btn".equals(ft) || "Ch".equals(ft);
	}

	/** Field flags /Ff inherited from an ancestor (0 if absent). */
	private static int fieldFlags(COSDictionary d) {
		// Walking up /Parent is bounded to 32 levels so a cyclic parent chain cannot loop forever.
		for (int i = 0; d != null && i < 32; i++) {
			COSBase ff = d.getDictionaryObject(COSName.FF);
			if (ff instanceof COSNumber)
				return ((COSNumber) ff).intValue();
			COSBase parent = d.getDictionaryObject(COSName.PARENT);
			d = parent instanceof COSDictionary ? (COSDictionary) parent : null;
		}
		return 0;
	}

	/** Field type /FT inherited from an ancestor in the field tree. */
	private static String fieldType(COSDictionary d) {
		for (int i = 0; d != null && i < 32; i++) {
			COSBase ft = d.getDictionaryObject(COSName.FT);
			if (ft instanceof COSName)
				return ((COSName) ft).getName();
			COSBase parent = d.getDictionaryObject(COSName.PARENT);
			d = parent instanceof COSDictionary ? (COSDictionary) parent : null;
		}
		return null;
	}

	/** The widget's non-Off appearance state (the "on" name of a checkbox/radio). */
	private static String onState(PDAnnotationWidget w) {
		try {
			PDAppearanceDictionary ap = w.getAppearance();
			if (ap == null)
				return null;
			PDAppearanceEntry n = ap.getNormalAppearance();
			// A checkbox or radio /N holds "Off" plus one on-state; the first non-Off key is
			// taken.
			if (n != null && n.isSubDictionary())
				for (COSName key : n.getSubDictionary().keySet())
					if (!"Off".equals(key.getName()))
						return key.getName();
		}
		catch (Exception ignore) {
		}
		return null;
	}

	private static <T> List<T> nonEmpty(List<T> a, List<T> b) {
		return a != null && !a.isEmpty() ? a : b;
	}

	private interface StrGetter {

		String get() throws Exception;
	}

	/** Field accessors throw on damaged dictionaries; a missing attribute is not fatal. */
	private static String str(StrGetter g) {
		try {
			String s = g.get();
			// Null and failure both become "", so callers compare without null checks.
			return s == null ? "" : s;
		}
		catch (Exception e) {
			return "";
		}
	}

	private interface BoolGetter {

		boolean get() throws Exception;
	}

	private static boolean safeBool(BoolGetter g) {
		try {
			return g.get();
		}
		catch (Exception e) {
			return false;
		}
	}
}
