/*
 * Decompresses the RTF body stored in MSG files and, when that RTF wraps HTML or plain text,
 * rebuilds the wrapped content. decompress handles the stored and LZFu forms, producing bytes that
 * deEncapsulate then passes through a small RTF parser. The parser walks the bytes once. It keeps
 * per-group state on a stack and gathers non-ASCII text bytes in a buffer, decoding them only when
 * a flush is forced. If the first pass finds non-ASCII bytes that form valid UTF-8, deEncapsulate
 * runs a second pass with UTF-8 forced.
 */
package org.brarilio.tools.commons.eml2html;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * Decompression and HTML extraction for RTF found inside MSG files.
 */
final class MsgRtf {
	private MsgRtf() {}

	/* ------------------------------------------------------------- */
	/* LZFu decompression (MS-OXRTFCP)                                */
	/* ------------------------------------------------------------- */

	/** Hard ceiling on decompressed RTF size. */
	static final int MAX_RAW = 64 * 1024 * 1024;

	private static final byte[] PREBUF =
	("{\\rtf1\\ansi\\mac\\deff0\\deftab720{\\fonttbl;}{\\f0\\fnil \\froman \\fswiss \\fmodern \\fscript "
	+ "\\fdecor MS Sans SerifSymbolArialTimes New RomanCourier"
	+ "{\\colortbl\\red0\\green0\\blue0\r\n\\par \\pard\\plain\\f0\\fs20\\b\\i\\u\\tab\\tx")
	.getBytes(StandardCharsets.US_ASCII);

	/**
	 * Decompress an {@code rtf_compressed} property value (MS-OXRTFCP).
	 *
	 * @param in the raw bytes of the PropertyType.Binary value
	 * @return the skeleton RTF, or {@code null} if malformed or too large
	 */
	static byte[] decompress(byte[] in)
	{
		if (in == null || in.length < 16) return null;
		long compSize = CompoundFile.u32(in, 0);
		long rawSize  = CompoundFile.u32(in, 4);
		int  type     = CompoundFile.i32(in, 8);
		if (rawSize > MAX_RAW) return null;
		// The compressed size counts the bytes after its own 4-byte field, so the data ends at 4 +
		// compSize, clamped to the array length.
		int end = (int) Math.min(in.length, 4 + compSize);
		if (type == 0x414C454D) {                            // "MELA" — stored
			// Stored data is copied as-is from offset 16, capped at both rawSize and the bytes
			// actually present.
			int n = (int) Math.min(rawSize, Math.max(0, in.length - 16));
			byte[] out = new byte[n];
			System.arraycopy(in, 16, out, 0, n);
			return out;
		}
		if (type != 0x75465A4C) return null;                 // not "LZFu"
		// Dictionary is pre-filled with the standard RTF prefix.
		byte[] dict = new byte[4096];
		System.arraycopy(PREBUF, 0, dict, 0, PREBUF.length);
		int write = PREBUF.length;
		// The initial capacity is capped at 1 MiB, so a large declared rawSize does not allocate
		// its full size up front.
		ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(rawSize, 1<<20));
		int i = 16;

		while (i < end) {
			// Each control byte governs up to eight following items, least significant bit first;
			// a clear bit means a literal byte and a set bit means a 2-byte dictionary reference.
			int control = in[i++] & 0xFF;
			for (int bit = 0; bit < 8 && i < end; bit++) {
				if ((control & (1 << bit)) == 0) {           // literal
					byte b = in[i++];
					out.write(b);
					dict[write] = b; write = (write+1) & 4095;
				} else {                                     // {offset,length}
					if (i + 1 >= end) return out.toByteArray();
					// The upper 12 bits are a dictionary offset and the low 4 bits hold the length
					// minus 2; for example, 0x0123 gives offset 18 and length 5.
					int ref = ((in[i] & 0xFF) << 8) | (in[i+1] & 0xFF);  // big-endian
					i += 2;
					int offset = ref >> 4, len = (ref & 15) + 2;
					// A reference that points at the current write position marks the end of the
					// stream.
					if (offset == write) return out.toByteArray();   // reference to self: EOF
					for (int k = 0; k < len; k++) {
						// Bytes are copied one at a time and fed back into the dictionary, so a
						// reference that overlaps the write position repeats bytes it has just
						// produced.
						byte b = dict[(offset + k) & 4095];
						out.write(b);
						dict[write] = b; write = (write+1) & 4095;
					}
				}
				// Output that overruns the declared size by more than 64 bytes, or passes MAX_RAW,
				// is cut off and whatever was decoded so far is returned.
				if (out.size() > rawSize + 64 || out.size() > MAX_RAW) return out.toByteArray();
			}
		}
		return out.toByteArray();
	}

	/* ------------------------------------------------------------- */
	/* de-encapsulation                                               */
	/* ------------------------------------------------------------- */

	/** Recovered content; html is null when body_rtf is encapsulated text, text otherwise. */
	static final class Encapsulated {
		final String html, text;
		Encapsulated(String html, String text) { this.html = html; this.text = text; }
	}

	/**
	 * If the decompressed RTF is "encapsulated" HTML/text, reconstruct the
	 * original. Returns {@code null} for native RTF.
	 *
	 * @param rtf decompressed RTF bytes
	 */
	static Encapsulated deEncapsulate(byte[] rtf)
	{
		if (rtf == null || rtf.length < 6) return null;
		// ISO-8859-1 maps each byte to one char, so header keywords can be found without knowing
		// the real code page.
		String head = new String(rtf, 0, Math.min(rtf.length, 1024), StandardCharsets.ISO_8859_1);
		if (!head.startsWith("{\\rtf")) return null;
		boolean fromHtml = head.contains("\\fromhtml");
		boolean fromText = head.contains("\\fromtext");
		if (!fromHtml && !fromText) return null;

		// A null forced charset lets \ansicpg choose the code page, with windows-1252 as the
		// default.
		Parser p = new Parser(rtf, null);
		String s = p.run();
		// Re-decode as UTF-8 when the ANSI pass saw non-ASCII content bytes that
		// together form valid UTF-8.
		if (!p.charset.equals(StandardCharsets.UTF_8) && p.nonAscii
		    && MailText.strictUtf8(p.raw.toByteArray()) != null) {
			s = new Parser(rtf, StandardCharsets.UTF_8).run();
		}
		return fromHtml ? new Encapsulated(s, null) : new Encapsulated(null, s);
	}

	/* ============================================================= */
	/* RTF mini-parser: destination + charset + \htmltag              */
	/* ============================================================= */

	private static final class Parser
	{
		private final byte[] b;
		private final StringBuilder out = new StringBuilder();
		/**
		 * pending holds undecoded text bytes until flush converts them in the current charset; raw
		 * keeps every written byte for the UTF-8 validity check in deEncapsulate.
		 */
		private final java.io.ByteArrayOutputStream pending = new java.io.ByteArrayOutputStream();
		private final java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
		private final Charset forced;
		private int i;
		private boolean nonAscii;
		private Charset charset = Charset.forName("windows-1252");
		/**
		 * Each entry saves skip, tag, rtfOnly and uc as ints so that '}' can restore the enclosing
		 * group's state.
		 */
		private final ArrayDeque<int[]> stack = new ArrayDeque<>();
		private boolean skip, tag, rtfOnly;
		private int uc = 1, mhtmlNumber = -1, skipChars;
		private void write(int v)
		{
			pending.write(v);
			raw.write(v);
			if ((v & 0x80) != 0) nonAscii = true;
		}

		Parser(byte[] b, Charset forced)
		{
			this.b = b; this.forced = forced;
			if (forced != null) charset = forced;
		}

		String run()
		{
			int depth = 0;
			while (i < b.length) {
				byte c = b[i];
				if (c == '{') {
					i++; flush();
					// State is pushed before groupStart so that any flags groupStart sets apply
					// only inside this group.
					stack.push(new int[] { skip ? 1 : 0, tag ? 1 : 0, rtfOnly ? 1 : 0, uc });
					// Nesting deeper than 1000 groups stops parsing and returns the text gathered
					// so far.
					if (++depth > 1000) break;
					groupStart();
				} else if (c == '}') {
					i++; flush();
					// An unbalanced '}' ends parsing.
					if (stack.isEmpty()) break;
					int[] st = stack.pop();
					skip = st[0] != 0; tag = st[1] != 0; rtfOnly = st[2] != 0; uc = st[3];
					depth--;
				} else if (c == '\\') {
					controlWord();
				} else if (c == '\r' || c == '\n') {
					i++;
				} else {
					i++; text(c);
				}
			}
			flush();
			return out.toString();
		}

		/** Just past a '{'; marks skipped destinations and HTML tag groups. */
		private void groupStart()
		{
			int save = i;
			boolean star = false;
			// An optional \* prefix marks an ignorable destination, and any whitespace after it is
			// skipped.
			if (i + 1 < b.length && b[i] == '\\' && b[i+1] == '*') { star = true; i += 2;
				while (i < b.length && (b[i] == ' ' || b[i] == '\r' || b[i] == '\n')) i++;
			}
			if (i < b.length && b[i] == '\\') {
				int[] end = new int[1];
				String w = word(i + 1, end);
				Integer num = number(i + 1 + w.length(), end);
				int e = end[0];
				if (w.equals("htmltag") || w.equals("mhtmltag")) {
					i = e;
					// The htmltag word and one delimiting space are consumed here, so the group
					// content that follows is emitted as tag text.
					if (i < b.length && b[i] == ' ') i++;
					if (skip) return; // inside skipped destination, ignore
					if (w.equals("mhtmltag")) {
						mhtmlNumber = num == null ? -1 : num.intValue();
						tag = true;                                  // do not skip
					} else if (num != null && num.intValue() == mhtmlNumber) {
						skip = true;                                 // its justification tag
						mhtmlNumber = -1;
					} else {
						tag = true;
					}
					// Tag groups are shown even inside an \htmlrtf span.
					rtfOnly = false;
					return;
				}
				if (star || w.equals("fonttbl") || w.equals("colortbl")
				    || w.equals("stylesheet") || w.equals("info") || w.equals("pict")
				    || w.equals("object") || w.equals("header") || w.equals("footer")
				    || w.equals("listtable") || w.equals("listoverridetable")
				    || w.equals("rsidtbl") || w.equals("generator") || w.equals("xmlnstbl")) {
					skip = true;
				}
			}
			// The position is rewound so that run reads the control word again through
			// controlWord.
			i = save; // let the normal logic handle the (bare) group
		}

		private void controlWord()
		{
			i++; // skip backslash
			if (i >= b.length) return;
			byte c = b[i];
			if (c == '\\' || c == '{' || c == '}') { i++; text(c); return; }
			if (c == '\'') {
				// Both hex digits must be present; if not, parsing jumps to the end of the input.
				if (i + 2 < b.length) {
					int v = hex(i + 1);
					i += 3;
					if (v >= 0) {
						if (skipChars > 0) skipChars--;
						else if (visible()) write(v);
					}
				} else i = b.length;
				return;
			}
			if (c == '~') { i++; textChar('\u00a0'); return; }
			if (c == '-') { i++; return; }
			if (c == '_') { i++; textChar('\u2011'); return; }
			if (c == ':' || c == '|') { i++; return; }
			if (c == '*') { i++; return; }
			if (c == '\r' || c == '\n') { i++; textChar('\n'); return; }

			// Plain control word.
			int[] end = new int[1];
			String w = word(i, end);
			if (w.isEmpty()) { i++; return; }
			Integer num = number(i + w.length(), end);
			i = end[0];
			if (i < b.length && b[i] == ' ') i++; // space delimiter

			switch (w) {
				case "ansicpg":
					if (num != null) {
						Charset cs = MsgFile.codePage(num);
						// The code page changes only when no charset is forced, and earlier bytes
						// are flushed first so they decode in the old charset.
						if (cs != null && forced == null) { flush(); charset = cs; }
					}
					break;
				case "uc":     uc = num == null ? 1 : Math.max(0, Math.min(num.intValue(), 10)); break;
				// \bin skips its binary payload, clamped to the bytes that remain.
				case "bin":    i += num == null ? 0 : Math.max(0, Math.min(num.intValue(), b.length - i)); break;
				case "htmlrtf": flush(); rtfOnly = num == null || num.intValue() != 0; break;
				case "u":
					if (num != null) {
						int v = num.intValue() < 0 ? num.intValue() + 65536 : num.intValue();
						flush();
						if (visible()) out.append((char) v);
						skipChars = uc;
					}
					break;
				case "par": case "line": textChar('\n'); break;
				case "tab":        textChar('\t'); break;
				case "emdash":    textChar('\u2014'); break;
				case "endash":    textChar('\u2013'); break;
				case "lquote":    textChar('\u2018'); break;
				case "rquote":    textChar('\u2019'); break;
				case "ldblquote": textChar('\u201C'); break;
				case "rdblquote": textChar('\u201D'); break;
				case "bullet":    textChar('\u2022'); break;
				default: break;
			}
		}

		private boolean visible()
		{
			// Skipped destinations always hide text; \htmlrtf spans hide it unless the current
			// group is an HTML tag group.
			return !skip && (tag || !rtfOnly);
		}

		private void text(byte c)
		{
			if (skipChars > 0) { skipChars--; return; }
			if (visible()) write(c);
		}

		private void textChar(char c)
		{
			if (skipChars > 0) { skipChars--; return; }
			if (visible()) { flush(); out.append(c); }
		}

		private void flush()
		{
			if (pending.size() > 0) {
				// UTF-8 decoding drops malformed sequences; every other charset goes through the
				// String constructor.
				if (charset.equals(StandardCharsets.UTF_8)) {
					try {
						out.append(StandardCharsets.UTF_8.newDecoder()
							.onMalformedInput(CodingErrorAction.IGNORE)
							.onUnmappableCharacter(CodingErrorAction.IGNORE)
							.decode(ByteBuffer.wrap(pending.toByteArray())));
					} catch (CharacterCodingException ignored) {
						out.append(new String(pending.toByteArray(), charset));
					}
				} else out.append(new String(pending.toByteArray(), charset));
				pending.reset();
			}
		}

		/** Read [A-Za-z]+ starting at from. */
		private String word(int from, int[] end)
		{
			int k = from;
			// At most 32 letters are read as one control word.
			while (k < b.length && k - from < 32
			       && ((b[k] >= 'a' && b[k] <= 'z') || (b[k] >= 'A' && b[k] <= 'Z'))) k++;
			end[0] = k;
			return new String(b, from, k - from, StandardCharsets.US_ASCII);
		}

		/** Read an optional signed integer at from. Returns null if absent. */
		private Integer number(int from, int[] end)
		{
			int k = from;
			boolean neg = k < b.length && b[k] == '-';
			if (neg) k++;
			int start = k; long v = 0;
			// At most 10 digits are read; the long result is then clamped to the int range, so
			// -9999999999 becomes Integer.MIN_VALUE.
			while (k < b.length && b[k] >= '0' && b[k] <= '9' && k - start < 10) {
				v = v * 10 + (b[k] - '0'); k++;
			}
			// When no digits follow, end points back at from, so the caller resumes right after
			// the word.
			if (k == start) { end[0] = from; return null; }
			end[0] = k;
			return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, neg ? -v : v));
		}

		private int hex(int at)
		{
			if (at + 1 >= b.length) return -1;
			int h = Character.digit(b[at], 16), l = Character.digit(b[at+1], 16);
			// Any non-hex digit yields -1; the caller still moves past all three characters.
			return (h < 0 || l < 0) ? -1 : (h << 4) | l;
		}
	}
}
