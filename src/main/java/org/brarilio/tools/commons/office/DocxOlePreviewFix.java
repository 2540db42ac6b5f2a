package org.brarilio.tools.commons.office;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Removes the {@code o:OLEObject} element from selected {@code w:object}
 * blocks of a .docx, keeping their preview picture. The result is written to
 * a temporary copy of the document; everything else is left untouched.
 *
 * <p>Two passes over {@code word/document.xml} stream to a {@link Writer} in
 * bounded memory. The second pass re-counts the start tags on the identical
 * stream, so the first-pass objects can be keyed to them by index.
 */
public final class DocxOlePreviewFix {

	private static final String DOCUMENT = "word/document.xml";
	private static final String DOCUMENT_RELS = "word/_rels/document.xml.rels";
	private static final String OBJECT_START = "<w:object";
	private static final String OBJECT_END = "</w:object>";
	private static final String SECT_START = "<w:sectPr";
	private static final String SECT_END = "</w:sectPr>";

	/** Longest block held in memory before the markup is treated as broken. */
	private static final int MAX_BLOCK_CHARS = 32 * 1024 * 1024;
	/** Limit for the document relationship part. */
	private static final int MAX_RELS_BYTES = 8 * 1024 * 1024;

	/**
	 * Margin in points by which an object's height must stay below the room
	 * of its section for the object to be changed.
	 */
	static final double PAGE_SAFETY_PT = 3;

	/**
	 * The reluctant match ends at the first closing tag; a self-closing element matches on its
	 * own.
	 */
	private static final Pattern OLE_OBJECT = Pattern.compile(
			"<o:OLEObject\\b[^>]*?(?:/>|>.*?</o:OLEObject>)", Pattern.DOTALL);
	private static final Pattern PROG_ID = Pattern.compile("\\bProgID\\s*=\\s*\"([^\"]*)\"");
	private static final Pattern IMAGEDATA = Pattern.compile("<v:imagedata\\b[^>]*>");
	private static final Pattern REL_ID = Pattern.compile("\\b[\\w.-]+:id\\s*=\\s*\"([^\"]*)\"");
	private static final Pattern SHAPE = Pattern.compile("<v:shape\\b[^>]*>");
	private static final Pattern STYLE = Pattern.compile("\\bstyle\\s*=\\s*\"([^\"]*)\"");
	/**
	 * The match must start after ";" or at the start of the style, so properties like "mso-height"
	 * or "line-height" are not taken as the height.
	 */
	private static final Pattern HEIGHT = Pattern.compile(
			"(?:^|;)\\s*height\\s*:\\s*([0-9]*\\.?[0-9]+)\\s*([a-z]*)\\s*(?:;|$)");
	private static final Pattern PG_SZ = Pattern.compile("<w:pgSz\\b[^>]*>");
	private static final Pattern PG_MAR = Pattern.compile("<w:pgMar\\b[^>]*>");
	private static final Pattern RELATIONSHIP = Pattern.compile("<Relationship\\b[^>]*>");
	private static final Pattern ATTR_ID = Pattern.compile("\\bId\\s*=\\s*\"([^\"]*)\"");
	private static final Pattern ATTR_TARGET = Pattern.compile("\\bTarget\\s*=\\s*\"([^\"]*)\"");
	private static final Pattern ATTR_TARGET_MODE = Pattern.compile("\\bTargetMode\\s*=\\s*\"External\"");

	private DocxOlePreviewFix() {
		// utility class
	}

	/**
	 * Writes a repaired copy of the DOCX into {@code tempDir} and returns it,
	 * or {@code null} when no embedded object matches the criteria or the part
	 * cannot be read reliably — in that case the caller converts the original.
	 */
	public static File fix(File docx, File tempDir) throws IOException {
		final Scan scan = new Scan();
		try (ZipFile zf = new ZipFile(docx)) {
			ZipEntry doc = zf.getEntry(DOCUMENT);
			if (doc == null) {
				return null;
			}
			try (Reader in = reader(zf, doc)) {
				if (!blocks(in, null, scan)) {
					return null;
				}
			}
			if (scan.objects.isEmpty()) {
				return null;
			}
			// The relationship part is read only when there are objects to check.
			scan.pictures = pictureRels(zf);
		}
		boolean[] change = scan.decide();
		boolean any = false;
		for (boolean c : change) {
			any |= c;
		}
		if (!any) {
			return null;
		}

		// The copy keeps the original file name inside tempDir, and an existing file there is
		// overwritten.
		File out = new File(tempDir, docx.getName());
		try (ZipFile zf = new ZipFile(docx);
				ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(out.toPath()))) {
			Rewrite rewrite = new Rewrite(change);
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry e = entries.nextElement();
				// Only the name is copied into the new entry, so the default compression applies
				// and the original sizes and CRCs are not reused. Directory entries get no data.
				zos.putNextEntry(new ZipEntry(e.getName()));
				if (e.getName().equals(DOCUMENT)) {
					// The writer is only flushed, not closed, because closing it would close the
					// zip stream that the remaining entries are written to.
					Writer w = new OutputStreamWriter(zos, StandardCharsets.UTF_8);
					try (Reader in = reader(zf, e)) {
						// The second pass re-counts the first pass's objects:
						// a differing length would shift every decision.
						if (!blocks(in, w, rewrite) || rewrite.index != change.length) {
							throw new IOException("document.xml changed between the two passes");
						}
					}
					w.flush();
				} else if (!e.isDirectory()) {
					try (InputStream in = zf.getInputStream(e)) {
						in.transferTo(zos);
					}
				}
				zos.closeEntry();
			}
		}
		return out;
	}

	/** IDs of the document relationships that point to an internal picture part. */
	private static Set<String> pictureRels(ZipFile zf) throws IOException {
		Set<String> ids = new HashSet<>();
		String rels = text(zf, DOCUMENT_RELS);
		if (rels == null) {
			return ids;
		}
		Matcher rel = RELATIONSHIP.matcher(rels);
		while (rel.find()) {
			String r = rel.group();
			Matcher id = ATTR_ID.matcher(r);
			Matcher target = ATTR_TARGET.matcher(r);
			// External targets are not package parts and cannot serve as a preview picture.
			if (id.find() && target.find() && !ATTR_TARGET_MODE.matcher(r).find()) {
				// Example: "media/image1.png" becomes "word/media/image1.png", and
				// "../customXml/a.xml" becomes "customXml/a.xml".
				String part = partName(unescape(target.group(1)));
				if (part != null && zf.getEntry(part) != null) {
					ids.add(unescape(id.group(1)));
				}
			}
		}
		return ids;
	}

	/** Receives copies of the two top-level block types, as whole elements. */
	private interface BlockHandler {
		String object(String block);

		String section(String block);
	}

	/** Facts about one {@code w:object}, collected by the first (read-only) pass. */
	static final class ObjectInfo {
		int section;
		boolean hasOle;
		String progId;
		String previewRelId;
		/** Shape height in points (NaN = unknown). */
		double heightPt = Double.NaN;
	}

	/** First pass: collects everything needed to decide, without writing anything. */
	static final class Scan implements BlockHandler {
		/** Page height minus top margin in points per section, NaN when unknown. */
		final List<Double> sectionRoomPt = new ArrayList<>();
		final List<ObjectInfo> objects = new ArrayList<>();
		Set<String> pictures = new HashSet<>();

		@Override
		public String object(String block) {
			ObjectInfo o = new ObjectInfo();
			o.section = sectionRoomPt.size();
			Matcher ole = OLE_OBJECT.matcher(block);
			// hasOle is set from the find result; progId is non-null whenever hasOle is true,
			// which decide() relies on.
			if (o.hasOle = ole.find()) {
				Matcher prog = PROG_ID.matcher(ole.group());
				o.progId = prog.find() ? unescape(prog.group(1)) : "";
			}
			Matcher img = IMAGEDATA.matcher(block);
			if (img.find()) {
				Matcher id = REL_ID.matcher(img.group());
				if (id.find()) {
					o.previewRelId = unescape(id.group(1));
				}
			}
			Matcher shape = SHAPE.matcher(block);
			if (shape.find()) {
				Matcher style = STYLE.matcher(shape.group());
				if (style.find()) {
					o.heightPt = heightPt(style.group(1));
				}
			}
			objects.add(o);
			return block;
		}

		@Override
		public String section(String block) {
			Matcher sz = PG_SZ.matcher(block);
			Matcher mar = PG_MAR.matcher(block);
			double room = Double.NaN;
			if (sz.find()) {
				// Without a positive page height, room stays NaN and decide() leaves every object
				// in this section unchanged.
				long h = attr(sz.group(), "w:h");
				// The absolute value is used because a negative top margin still takes room at the
				// top of the page; a missing pgMar counts as no margin.
				long top = mar.find() ? Math.abs(attr(mar.group(), "w:top")) : 0;
				if (h > 0) {
					// Example: w:h="15840" and w:top="1440" give (15840 - 1440) / 20 = 720 pt.
					room = (h - top) / 20.0; // 20 twips per point
				}
			}
			sectionRoomPt.add(room);
			return block;
		}

		/** Objects whose OLE element is removed. */
		boolean[] decide() {
			boolean[] change = new boolean[objects.size()];
			for (int i = 0; i < change.length; i++) {
				ObjectInfo o = objects.get(i);
				if (!o.hasOle
						|| o.previewRelId == null
						|| !pictures.contains(o.previewRelId)
						|| o.progId.toLowerCase(Locale.ROOT).startsWith("equation.")) {
					continue;
				}
				// Only an object whose height fits the section's room, less the
				// safety margin, is changed; unknown geometry leaves it alone.
				int s = Math.min(o.section, sectionRoomPt.size() - 1);
				double room = s >= 0 ? sectionRoomPt.get(s) : Double.NaN;
				change[i] = !Double.isNaN(room)
						&& !Double.isNaN(o.heightPt)
						&& o.heightPt <= room - PAGE_SAFETY_PT;
			}
			return change;
		}
	}

	/** Second pass: strips the OLE element from the chosen objects. */
	private static final class Rewrite implements BlockHandler {
		final boolean[] change;
		int index;

		Rewrite(boolean[] change) {
			this.change = change;
		}

		@Override
		public String object(String block) {
			// The index is always incremented, even past change.length, so fix() can compare it
			// with the first-pass count and detect a differing object count.
			return index++ < change.length && change[index - 1]
					? OLE_OBJECT.matcher(block).replaceAll("")
					: block;
		}

		@Override
		public String section(String block) {
			return block;
		}
	}

	/** CSS length in points; NaN for percentages and other context-dependent units. */
	static double heightPt(String style) {
		Matcher m = HEIGHT.matcher(style.toLowerCase(Locale.ROOT));
		if (!m.find()) {
			return Double.NaN;
		}
		double v = Double.parseDouble(m.group(1));
		return switch (m.group(2)) {
			case "pt" -> v;
			case "in" -> v * 72;
			case "cm" -> v * 72 / 2.54;
			case "mm" -> v * 72 / 25.4;
			case "pc" -> v * 12;
			// Example: 96px gives 72 pt.
			case "px" -> v * 0.75; // CSS reference pixel
			default -> Double.NaN; // em, %, vh, ...
		};
	}

	private static Reader reader(ZipFile zf, ZipEntry e) throws IOException {
		return new BufferedReader(new InputStreamReader(zf.getInputStream(e), StandardCharsets.UTF_8), 65536);
	}

	/**
	 * Walks {@code in} once in document order, passing every {@code w:object}
	 * block to {@code h.object(...)} and every {@code w:sectPr} block to
	 * {@code h.section(...)}; the surrounding text and the handler results
	 * reach {@code out} (nothing is written when {@code out} is null).
	 * <em>False</em> indicates broken markup: a block that is unterminated or
	 * grows beyond {@link #MAX_BLOCK_CHARS}. Only one block at a time is held
	 * in memory.
	 */
	private static boolean blocks(Reader in, Writer out, BlockHandler h) throws IOException {
		StringBuilder buf = new StringBuilder(128 * 1024);
		char[] chunk = new char[65536];
		boolean eof = false;
		int pos = 0; // no start tag can appear before this buffer index
		for (;;) {
			int objStart = startTag(buf, OBJECT_START, pos);
			int sectStart = startTag(buf, SECT_START, pos);
			int start = objStart < 0 ? sectStart
					: sectStart < 0 ? objStart
					: Math.min(objStart, sectStart);
			if (start < 0) {
				// Keep the tail: a tag name may be split across two reads.
				int keep = Math.max(pos, buf.length() - SECT_START.length() - 1);
				if (out != null) {
					out.append(buf, pos, keep);
				}
				buf.delete(0, keep);
				pos = 0;
				if (eof) {
					if (out != null) {
						out.append(buf);
					}
					return true;
				}
				eof = !fill(in, buf, chunk);
				continue;
			}
			boolean object = start == objStart;
			String endTag = object ? OBJECT_END : SECT_END;
			int end;
			while ((end = buf.indexOf(endTag, start)) < 0) {
				// Reading stops at end of input or once the open block exceeds MAX_BLOCK_CHARS,
				// and the caller then falls back to the original document.
				if (eof || buf.length() - start > MAX_BLOCK_CHARS) {
					return false;
				}
				eof = !fill(in, buf, chunk);
			}
			end += endTag.length();
			if (out != null) {
				out.append(buf, pos, start);
			}
			String block = buf.substring(start, end);
			String result = object ? h.object(block) : h.section(block);
			if (out != null) {
				out.append(result);
			}
			buf.delete(0, end);
			pos = 0;
		}
	}

	/** Start of the next tag with this name (not a longer element name), or -1. */
	private static int startTag(StringBuilder buf, String tag, int from) {
		for (int i = buf.indexOf(tag, from); i >= 0; i = buf.indexOf(tag, i + tag.length())) {
			int next = i + tag.length();
			if (next >= buf.length()) {
				// A name match at the very end of the buffer cannot yet be told apart from a
				// longer element name, so the caller waits for more input. It keeps the tail (no
				// tag found) or reads further.
				return -1; // incomplete tag: wait for more input
			}
			char c = buf.charAt(next);
			if (!Character.isLetterOrDigit(c) && c != '_') {
				return i;
			}
		}
		return -1;
	}

	private static boolean fill(Reader in, StringBuilder buf, char[] chunk) throws IOException {
		int n = in.read(chunk);
		if (n < 0) {
			return false;
		}
		buf.append(chunk, 0, n);
		return true;
	}

	/** Numeric attribute from a start tag; 0 when absent or not numeric. */
	private static long attr(String tag, String name) {
		// Only plain integers are accepted, including negative ones; anything else yields 0.
		Matcher m = Pattern.compile("\\b" + Pattern.quote(name) + "=\"(-?\\d+)\"").matcher(tag);
		return m.find() ? Long.parseLong(m.group(1)) : 0;
	}

	/** Package part name of a relationship target, resolved relative to {@code word/}. */
	private static String partName(String target) {
		if (target.startsWith("/")) {
			return target.substring(1);
		}
		Deque<String> parts = new ArrayDeque<>();
		for (String p : ("word/" + target).split("/")) {
			if (p.equals("..")) {
				// If ".." would climb above the package root, pollLast on the empty deque does
				// nothing.
				parts.pollLast();
			} else if (!p.isEmpty() && !p.equals(".")) {
				parts.addLast(p);
			}
		}
		return String.join("/", parts);
	}

	private static String unescape(String s) {
		// &amp; is replaced last so that "&amp;lt;" yields "&lt;" and is not decoded twice into
		// "<".
		return s.replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	/** Size-limited reading for the small auxiliary parts; null when it does not fit. */
	private static String text(ZipFile zf, String name) throws IOException {
		ZipEntry e = zf.getEntry(name);
		// getSize() is -1 when the size is unknown, which passes this check; the read loop
		// enforces the limit in that case.
		if (e == null || e.getSize() > MAX_RELS_BYTES) {
			return null;
		}
		try (InputStream in = zf.getInputStream(e)) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[65536];
			for (int n; (n = in.read(buf)) > 0; ) {
				bos.write(buf, 0, n);
				if (bos.size() > MAX_RELS_BYTES) {
					return null; // larger than the declared size allowed
				}
			}
			return bos.toString(StandardCharsets.UTF_8);
		}
	}
}
