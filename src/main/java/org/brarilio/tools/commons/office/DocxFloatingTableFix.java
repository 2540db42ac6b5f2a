package org.brarilio.tools.commons.office;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Turns floating (tblpPr, vertically anchored at text) top-level docx
 * tables that leave too little room beside them for text to wrap into
 * inline tables at the same horizontal position (tblInd with jc=left).
 *
 * Streams over document.xml in two passes instead of holding the whole
 * document in memory.
 */
public final class DocxFloatingTableFix {
	private static final String DOCUMENT = "word/document.xml";
	private static final String STYLES = "word/styles.xml";

	/**
	 * Width of the larger free strip next to the floating table at or above
	 * which the table is considered to wrap text and is left unchanged.
	 */
	static final int MIN_WRAP_TWIPS = 1440;

	/**
	 * Maximum vertical offset from the anchor of tables that get fixed.
	 */
	static final int MAX_OFFSET_TWIPS = 1440;
	private static final int MAX_ELEMENT_CHARS = 65_536;

	private static final Pattern ATTR =
			Pattern.compile("([\\w.-]+:[\\w.-]+|[\\w.-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*')");
	private static final Pattern TBLPPR =
			Pattern.compile("<w:tblpPr\\b[^>]*/>");
	private static final Pattern GRID_COL =
			Pattern.compile("<w:gridCol\\b[^>]*/>");
	private static final Pattern TBL_W =
			Pattern.compile("<w:tblW\\b[^>]*/>");
	private static final Pattern TBL_IND =
			Pattern.compile("<w:tblInd\\b[^>]*/>");
	private static final Pattern JC =
			Pattern.compile("<w:jc\\b[^>]*/>");
	private static final Pattern TBL_CELL_SPACING =
			Pattern.compile("<w:tblCellSpacing\\b[^>]*/>");
	private static final Pattern AFTER_IND =
			Pattern.compile("<w:(?:tblBorders|shd|tblLayout|tblCellMar|tblLook|tblCaption|tblDescription)\\b|</w:tblPr>");

	private DocxFloatingTableFix() {
	}

	/**
	 * @return rewritten copy of {@code docx} in {@code tempDir}, or null
	 * when the document has no table positions worth fixing.
	 */
	public static File fix(File docx, File tempDir) throws IOException {
		final Map<Integer, String> changes = new HashMap<>();
		try (final ZipFile zf = new ZipFile(docx)) {
			final ZipEntry doc = zf.getEntry(DOCUMENT);
			if (doc == null
					|| contains(zf, zf.getEntry(STYLES), "<w:tblpPr")) {
				//floating positions from table styles are not handled
				return null;
			}
			try (Reader in = reader(zf, doc)) {
				// An incomplete or oversized element leaves the document unchanged.
				if (!scan(in, null, changes, null) || changes.isEmpty()) {
					return null;
				}
			}
		}
		final File out = new File(tempDir, docx.getName());
		try {
			try (ZipFile zipCopy = new ZipFile(docx);
					ZipOutputStream zos =
							new ZipOutputStream(Files.newOutputStream(out.toPath()))) {
				for (final Enumeration<? extends ZipEntry> entries = zipCopy.entries();
						entries.hasMoreElements();) {
					final ZipEntry e = entries.nextElement();
					if (e.isDirectory()) {
						continue;
					}
					// A fresh entry is used so the original size and CRC are not applied to
					// rewritten content.
					zos.putNextEntry(new ZipEntry(e.getName()));
					if (e.getName().equals(DOCUMENT)) {
						// The writer is flushed, not closed, because closing it would close the
						// zip stream.
						final Writer w = new OutputStreamWriter(zos, StandardCharsets.UTF_8);
						final int[] done = {0};
						try (Reader in = reader(zipCopy, e)) {
							// Table numbers must match the first pass. Any change left unapplied
							// makes the pass fail, so a shifted numbering is never written
							// silently.
							if (!scan(in, w, null, (n, tblPr) -> {
								final String c = changes.get(n);
								if (c == null) {
									return tblPr;
								}
								done[0]++;
								return c;
							}) || done[0] != changes.size()) {
								throw new IOException(
										"document.xml read differently in the two passes");
							}
						}
						w.flush();
					} else {
						try (InputStream in = zipCopy.getInputStream(e)) {
							in.transferTo(zos);
						}
					}
					zos.closeEntry();
				}
			}
		} catch (IOException | RuntimeException ex) {
			Files.deleteIfExists(out.toPath());
			throw ex;
		}
		return out;
	}

	/**
	 * Maps the tblPr of a table, numbered in document order, to the tblPr
	 * to write in its place.
	 */
	private interface TblPrHandler {
		String tblPr(int tableNo, String element);
	}

	private record Pending(int n, String tblPr, String grid) {
	}

	private static final String[] TOKENS =
			{"<w:tbl", "</w:tbl>", "<w:sectPr", "<w:txbxContent", "</w:txbxContent>"};
	private static final int LOOKAHEAD = 64;

	/**
	 * Walks the document in order, tracking table and text box nesting.
	 * The first pass collects rewrites into {@code changes}; the second
	 * writes the document to {@code out}, passing each table's tblPr
	 * through {@code h}.
	 *
	 * @return false when an element is incomplete or too large.
	 */
	private static boolean scan(Reader in, Writer out, Map<Integer, String> changes,
			TblPrHandler h) throws IOException {
		// Room for one element of maximum size plus one chunk of fresh input.
		final StringBuilder buf = new StringBuilder(2 * MAX_ELEMENT_CHARS);
		final char[] chunk = new char[MAX_ELEMENT_CHARS];
		int pos = 0;
		boolean eof = false;
		// Starts at -1 so the first table is number 0.
		int tableNo = -1;
		int depth = 0;
		int txbx = 0;
		boolean expectTblPr = false;
		Pending current = null;
		final List<Pending> pending = new ArrayList<>();
		scan: for (;;) {
			final int lt = buf.indexOf("<", pos);
			// A '<' closer than LOOKAHEAD to the buffer end is not judged until more input
			// arrives, so a token or name cut off by a chunk boundary is never misread. Text
			// before it is written out and dropped from the buffer.
			if (lt < 0 || lt + LOOKAHEAD > buf.length() && !eof) {
				// no tag start with enough lookahead: pass the text on and read more
				final int upTo = lt < 0 ? buf.length() : lt;
				if (out != null) {
					out.append(buf, pos, upTo);
				}
				buf.delete(0, upTo);
				pos = 0;
				if (eof) {
					break scan;
				}
				eof = !fill(in, buf, chunk);
				continue;
			}
			final int tok = tokenAt(buf, lt);
			final String name = tok < 0 ? null : elementName(buf, lt);
			if (name == null) {
				if (out != null) {
					// Writing through the '<' keeps the next search from finding the same '<'
					// again.
					out.append(buf, pos, lt + 1);
				}
				pos = lt + 1;
				continue;
			}
			if (out != null) {
				out.append(buf, pos, lt);
			}
			pos = lt;
			String element;
			if (name.equals("w:tblPr") || name.equals("w:tblGrid")
					|| name.equals("w:sectPr")) {
				int end;
				// Consumed text is dropped before each refill so the buffer stays bounded. An
				// element still open at EOF, or longer than MAX_ELEMENT_CHARS, makes the whole
				// scan fail.
				while ((end = elementEnd(buf, pos, name)) < 0) {
					if (eof || buf.length() - pos > MAX_ELEMENT_CHARS) {
						return false;
					}
					buf.delete(0, pos);
					pos = 0;
					eof = !fill(in, buf, chunk);
				}
				element = buf.substring(pos, end);
				pos = end;
				if (name.equals("w:tblPr")) {
					// Only the first tblPr after a table start belongs to that table.
					if (expectTblPr) {
						expectTblPr = false;
						// Only top-level tables outside text boxes that carry tblpPr are
						// remembered. Nested tables and text box content are left alone.
						current = depth == 1 && txbx == 0 && element.contains("<w:tblpPr")
								? new Pending(tableNo, element, null) : null;
						if (h != null) {
							element = h.tblPr(tableNo, element);
						}
					}
				} else if (name.equals("w:tblGrid")) {
					// A grid is paired only with the tblPr just before it. Any table start or grid
					// clears the pairing.
					if (current != null) {
						pending.add(new Pending(current.n(), current.tblPr(), element));
					}
					current = null;
				} else if (changes != null) {
					//sectPr encountered: section ends, including its tables
					for (final Pending p : pending) {
						final String c = inline(p.tblPr(), p.grid(), element);
						if (c != null) {
							changes.put(p.n(), c);
						}
					}
					pending.clear();
				}
			} else {
				switch (name) {
					case "w:tbl" -> {
						tableNo++;
						depth++;
						expectTblPr = true;
						current = null;
					}
					// Clamped at 0 so a stray end tag cannot make depth negative.
					case "/w:tbl" -> depth = Math.max(0, depth - 1);
					case "w:txbxContent" -> txbx++;
					case "/w:txbxContent" -> txbx = Math.max(0, txbx - 1);
					default -> {
					}
				}
				// Only the token itself is consumed. For names such as w:tblW that share the
				// "<w:tbl" prefix, the rest of the tag then passes through as plain text.
				element = TOKENS[tok];
				pos += element.length();
			}
			if (out != null) {
				out.append(element);
			}
		}
		return true;
	}

	private static int tokenAt(final StringBuilder buf, final int pos) {
		for (int i = 0; i < TOKENS.length; i++) {
			final String t = TOKENS[i];
			if (pos + t.length() <= buf.length() && startsWith(buf, pos, t)) {
				return i; //no token is a prefix of another
			}
		}
		return -1;
	}

	private static boolean startsWith(final StringBuilder buf, final int pos, final String t) {
		for (int i = 0; i < t.length(); i++) {
			if (buf.charAt(pos + i) != t.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Name of the tag at {@code pos}, with a leading '/' for end tags, or
	 * null when no delimiter follows it within the lookahead.
	 */
	private static String elementName(final StringBuilder buf, final int pos) {
		for (int i = pos + 2; i < buf.length() && i < pos + LOOKAHEAD; i++) {
			final char c = buf.charAt(i);
			if (c == '>' || c == '/' || Character.isWhitespace(c)) {
				return buf.substring(pos + 1, i);
			}
		}
		return null;
	}

	/**
	 * End offset of the element opening at {@code pos}, -1 when not all
	 * of it was read yet. Well-formedness is assumed, so the first '/>'
	 * or '</name>' ends it.
	 */
	private static int elementEnd(final StringBuilder buf, final int pos, final String name) {
		final int gt = buf.indexOf(">", pos);
		if (gt < 0) {
			return -1;
		}
		// '/>' marks an empty element, which ends at its own '>'.
		if (buf.charAt(gt - 1) == '/') {
			return gt + 1;
		}
		final String endTag = "</" + name + ">";
		final int close = buf.indexOf(endTag, gt);
		return close < 0 ? -1 : close + endTag.length();
	}

	/**
	 * @return rewritten tblPr, or null when the fix does not apply.
	 */
	static String inline(final String tblPr, final String grid, final String sectPr) {
		if (tblPr.contains("<w:tblPrChange") // tracked property changes
				|| tblPr.contains("<w:bidiVisual") // right-to-left tables
				|| sectPr.contains("<w:sectPrChange")) {
			return null;
		}
		final Matcher tblpMatcher = TBLPPR.matcher(tblPr);
		if (!tblpMatcher.find()) {
			return null;
		}
		final String tag = tblpMatcher.group();
		final int tagStart = tblpMatcher.start();
		final int tagEnd = tblpMatcher.end();
		// A second tblpPr, or one written with an end tag, makes the position ambiguous.
		if (tblpMatcher.find() || tblPr.indexOf("<w:tblpPr", tagEnd) >= 0) {
			return null;
		}
		final Map<String, String> a = attrs(tag, "<w:tblpPr");
		if (a == null) {
			return null;
		}
		// Only these attributes are understood. Any other attribute could shift the table in ways
		// the indent cannot reproduce.
		for (final String n : a.keySet()) {
			switch (n) {
				case "w:leftFromText", "w:rightFromText", "w:topFromText",
					"w:bottomFromText", "w:vertAnchor", "w:horzAnchor",
					"w:tblpX", "w:tblpY" -> {
				}
				default -> { //any other attribute is not handled
					return null;
				}
			}
		}
		//only positions vertically anchored at the text are handled
		if (!"text".equals(a.get("w:vertAnchor"))) {
			return null;
		}
		final String horz = a.getOrDefault("w:horzAnchor", "text");
		final Integer x = twips(a.getOrDefault("w:tblpX", "0"));
		final Integer y = twips(a.getOrDefault("w:tblpY", "0"));
		final Integer left = twips(a.getOrDefault("w:leftFromText", "0"));
		final Integer right = twips(a.getOrDefault("w:rightFromText", "0"));
		if (x == null || y == null || left == null || right == null
				|| y < 0 || y > MAX_OFFSET_TWIPS) {
			return null;
		}
		int w = 0;
		// Every gridCol needs a numeric width, or the table width is unknown.
		for (final Matcher m = GRID_COL.matcher(grid == null ? "" : grid); m.find();) {
			final Map<String, String> g = attrs(m.group(), "<w:gridCol");
			final Integer gw = g == null ? null : twips(g.get("w:w"));
			if (gw == null) {
				return null;
			}
			w += gw;
		}
		// A grid total of zero or less falls back to tblW. Widths in other units are not used.
		if (w <= 0) { //no grid widths: fall back to a table width in dxa
			final Matcher tblW = TBL_W.matcher(tblPr);
			final Map<String, String> t = tblW.find() ? attrs(tblW.group(), "<w:tblW") : null;
			final Integer rw = t != null && "dxa".equals(t.get("w:type"))
					? twips(t.get("w:w")) : null;
			if (rw == null || rw <= 0) {
				return null;
			}
			w = rw;
		}
		final Integer pageW = attr(sectPr, "w:pgSz", "w:w");
		final Integer marL = attr(sectPr, "w:pgMar", "w:left");
		final Integer marR = attr(sectPr, "w:pgMar", "w:right");
		final Integer gutter = attr(sectPr, "w:pgMar", "w:gutter");
		final Integer cols = attr(sectPr, "w:cols", "w:num");
		if (pageW == null || marL == null || marR == null
				|| cols != null && cols > 1
				|| sectPr.contains("<w:rtlGutter") || sectPr.contains("<w:bidi")) {
			return null;
		}
		// The gutter widens the left margin.
		final int colLeft = marL + (gutter == null ? 0 : gutter);
		final int colRight = pageW - marR;
		// Page anchoring measures x from the page edge. Margin and text anchoring measure it from
		// the column's left edge.
		final int tableLeft = switch (horz) {
			case "page" -> x;
			case "margin", "text" -> colLeft + x;
			default -> Integer.MIN_VALUE; //unknown anchor
		};
		if (tableLeft == Integer.MIN_VALUE || colRight - colLeft <= 0) {
			return null;
		}
		// For example, a 12240 page with 1440 margins gives column 1440..10800. A text-anchored
		// table at x=0 that is 9000 wide leaves 0 on the left and 360 on the right. That is below
		// MIN_WRAP_TWIPS, so it is fixed with tblInd 0.
		final int roomLeft = tableLeft - left - colLeft;
		final int roomRight = colRight - (tableLeft + w) - right;
		if (Math.max(roomLeft, roomRight) >= MIN_WRAP_TWIPS) {
			//enough room beside the table for text to wrap
			return null;
		}
		// The indent can be negative when a page-anchored table starts left of the margin.
		final String ind = "<w:tblInd w:w=\"" + (tableLeft - colLeft)
						+ "\" w:type=\"dxa\"/>";
		//tblpPr is dropped; justification, cell spacing and indent go in schema order, replacing existing ones
		String rest = tblPr.substring(0, tagStart) + tblPr.substring(tagEnd);
		rest = TBL_IND.matcher(rest).replaceAll("");
		rest = JC.matcher(rest).replaceAll("");
		final Matcher sp = TBL_CELL_SPACING.matcher(rest);
		final String spacing = sp.find() ? sp.group() : "";
		rest = sp.replaceAll("");
		final Matcher after = AFTER_IND.matcher(rest);
		final int at = after.find() ? after.start() : rest.length();
		return rest.substring(0, at) + "<w:jc w:val=\"left\"/>" + spacing + ind
				+ rest.substring(at);
	}

	private static Integer attr(final String xml, final String elem, final String attr) {
		// Only the first such element in the sectPr is read.
		final Matcher e = Pattern.compile("<" + elem + "\\b[^>]*>").matcher(xml);
		if (!e.find()) {
			return null;
		}
		final Map<String, String> a = attrs(e.group(), "<" + elem);
		return a == null ? null : twips(a.get(attr));
	}

	/**
	 * Parses a twips value rounded to the nearest integer; null when
	 * absent or not a number.
	 */
	private static Integer twips(final String v) {
		if (v == null) {
			return null;
		}
		try {
			return (int) Math.round(Double.parseDouble(v.trim()));
		} catch (final NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Attributes of a start or empty tag, tolerating whitespace around '='.
	 * Null on unquoted values or anything else that is not an attribute.
	 */
	private static Map<String, String> attrs(final String tag, final String start) {
		// Drops the closing '/>' or '>' so only the attribute body is parsed.
		final int end = tag.endsWith("/>") ? tag.length() - 2 : tag.length() - 1;
		if (!tag.startsWith(start) || end < start.length()) {
			return null;
		}
		final String body = tag.substring(start.length(), end);
		final Map<String, String> result = new HashMap<>();
		final Matcher a = ATTR.matcher(body);
		int pos = 0;
		while (a.find()) {
			// Gaps between attributes must be blank, otherwise the tag is rejected.
			if (!body.substring(pos, a.start()).isBlank()) {
				return null; //unquoted value, or a stray tag character
			}
			final String value = a.group(2);
			result.put(a.group(1), value.substring(1, value.length() - 1));
			pos = a.end();
		}
		return body.substring(pos).isBlank() ? result : null;
	}

	private static boolean fill(final Reader in, final StringBuilder buf, final char[] chunk)
			throws IOException {
		final int n = in.read(chunk);
		if (n < 0) {
			return false;
		}
		buf.append(chunk, 0, n);
		return true;
	}

	private static boolean contains(final ZipFile zf, final ZipEntry entry, final String s)
			throws IOException {
		if (entry == null) {
			return false;
		}
		try (Reader in = reader(zf, entry)) {
			final StringBuilder buf = new StringBuilder(2 * MAX_ELEMENT_CHARS);
			final char[] chunk = new char[MAX_ELEMENT_CHARS];
			while (fill(in, buf, chunk)) {
				if (buf.indexOf(s) >= 0) {
					return true;
				}
				// Keeps a tail of the search string's length so a match that spans two chunks is
				// still found.
				buf.delete(0, Math.max(0, buf.length() - s.length())); //keep a tail for matches across chunks
			}
			return false;
		}
	}

	private static Reader reader(final ZipFile zf, final ZipEntry e) throws IOException {
		return new BufferedReader(new InputStreamReader(zf.getInputStream(e), StandardCharsets.UTF_8),
				MAX_ELEMENT_CHARS);
	}
}
