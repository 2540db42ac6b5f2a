package org.brarilio.tools.commons.misc;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Minimal TIFF strip/tile directory reader for detecting truncated files: it
 * reads only the IFD structure and reports, per page, how many image data
 * bytes are missing behind the file end.
 */
public final class TiffDataCheck {

	public static final class Page {

		/** Zero-based index in the page chain. */
		public int index;

		/** Strip/tile byte counts (TIFF tags 279/325) summed over all entries. */
		public long declared;

		/** Bytes missing until EOF, summed per strip (broken cut files). */
		public long missing;

		/** True if a strip/tile offset table points outside the file. */
		public boolean tableOutside;

		/** Image height in rows (tag 257 "ImageLength"), 0 if unknown. */
		public long height;

		/**
		 * Estimated rows with complete backing data, -1 if unknown.
		 */
		public long readableRows = -1;
	}

	/**
	 * Pages of the chain; {@link #chainCut} tells that the IFD chain itself runs
	 * past EOF (pages behind an unterminated cut are unreachable).
	 */
	public static final class Pages extends ArrayList<Page> {

		private static final long serialVersionUID = 1L;

		public boolean chainCut;
	}

	/** Upper bound on the number of IFDs followed. */
	private static final int MAX_PAGES = 100_000;

	private TiffDataCheck() {
	}

	/**
	 * Lists all pages that have a strip/tile table.
	 *
	 * @param file TIFF file as stored on disk.
	 * @return pages and chain status.
	 */
	public static Pages pages(File file) throws IOException {
		Pages pages = new Pages();
		try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
			// Eight bytes cover the byte-order mark, the magic number 42 and the first IFD offset.
			long len = f.length();
			if (len < 8) {
				return pages;
			}
			int b0 = f.read();
			int b1 = f.read();
			boolean le;
			if (b0 == 'I' && b1 == 'I') {
				le = true;
			} else if (b0 == 'M' && b1 == 'M') {
				le = false;
			} else {
				return pages;
			}
			if (u16(f, le) != 42) {
				return pages;
			}
			long ifd = u32(f, le);
			Set<Long> seen = new HashSet<>();
			int index = 0;
			// The seen set stops IFD cycles and MAX_PAGES bounds the walk; offset 0 ends the
			// chain.
			while (ifd > 0 && ifd + 2 <= len && seen.add(ifd) && index < MAX_PAGES) {
				f.seek(ifd);
				int entries = u16(f, le);
				long[] stripOff = null;
				long[] stripCnt = null;
				long[] tileOff = null;
				long[] tileCnt = null;
				long width = 0;
				long height = 0;
				long rowsPerStrip = 0;
				long planar = 1;
				long compression = 1;
				long samples = 1;
				long bits = 1; // bits per sample
				boolean tableOutside = false;
				for (int i = 0; i < entries; i++) {
					// Each IFD holds a 2-byte entry count followed by 12-byte entries.
					long entryPos = ifd + 2 + 12L * i;
					if (entryPos + 12 > len) {
						break; // directory truncated, use what was read
					}
					f.seek(entryPos);
					int tag = u16(f, le);
					int type = u16(f, le);
					long count = u32(f, le);
					// Image dimensions and settings feed the readable-rows estimate
					if ((tag == 256 || tag == 257 || tag == 258 || tag == 259
							|| tag == 277 || tag == 278 || tag == 284)
							&& count >= 1 && (type == 3 || type == 4)) {
						// A single SHORT or LONG sits inline in the value field, read right after
						// the count.
						long[] v = count == 1 ? new long[] { type == 3 ? u16(f, le) : u32(f, le) }
								: readValues(f, le, type, count, len);
						if (v != null && v.length > 0) {
							switch (tag) {
								case 256:
									width = v[0];
									break;
								case 257:
									height = v[0];
									break;
								case 258:
									bits = v[0];
									break;
								case 259:
									compression = v[0];
									break;
								case 277:
									samples = v[0];
									break;
								case 278:
									rowsPerStrip = v[0];
									break;
								default:
									planar = v[0];
							}
						}
						// Dimension tags are never strip/tile tables, so the rest of the loop is
						// skipped.
						continue;
					}
					if (tag != 273 && tag != 279 && tag != 324 && tag != 325) {
						continue; // not strip/tile table
					}
					long[] values = readValues(f, le, type, count, len);
					if (values == null) {
						tableOutside = true; // table itself lies outside the file
						continue;
					}
					switch (tag) {
						case 273:
							stripOff = values;
							break;
						case 279:
							stripCnt = values;
							break;
						case 324:
							tileOff = values;
							break;
						default:
							tileCnt = values;
					}
				}
				// Tile tables take precedence only when both tile offsets and counts were found.
				boolean tiled = tileOff != null && tileCnt != null;
				long[] off = tiled ? tileOff : stripOff;
				long[] cnt = tiled ? tileCnt : stripCnt;
				if (tableOutside || (off != null && cnt != null)) {
					Page p = new Page();
					p.index = index;
					p.tableOutside = tableOutside;
					p.height = height;
					int completeStrips = 0; // leading strips with full backing
					if (off != null && cnt != null) {
						for (int i = 0; i < Math.min(off.length, cnt.length); i++) {
							p.declared += cnt[i];
							long end = off[i] + cnt[i];
							// Counts only the part of a strip past EOF, capped at its declared
							// size; a strip at 100 with 50 bytes in a 120-byte file misses 30.
							p.missing += Math.max(0, Math.min(cnt[i], end - len));
							// Only counts consecutive complete strips from the start; one gap
							// stops the count.
							if (completeStrips == i && end <= len) {
								completeStrips++;
							}
						}
					}
					if (!tableOutside && p.missing == 0) {
						p.readableRows = height; // intact
					} else if (!tableOutside && off == stripOff && planar == 1 && height > 0) {
						long rps = rowsPerStrip > 0 && rowsPerStrip < height ? rowsPerStrip
								: height;
						long rows = completeStrips * rps;
						// A usable prefix of a cut last strip contributes whole
						// rows only (uncompressed data)
						long rowBytes = (width * samples * bits + 7) / 8; // per row
						if (compression == 1 && rowBytes > 0 && completeStrips < off.length) {
							// Only uncompressed data lets a byte prefix map directly onto whole
							// rows.
							rows += Math.min(rps, Math.max(0, len - off[completeStrips]) / rowBytes);
						}
						p.readableRows = Math.min(height, rows);
					}
					pages.add(p);
				}
				f.seek(ifd + 2 + 12L * entries);
				if (ifd + 2 + 12L * entries + 4 > len) {
					ifd = 0;
					pages.chainCut = true; // next pointer itself lies outside the file
				} else {
					ifd = u32(f, le);
					// Marks the chain cut when the next IFD offset lies past EOF, ending the walk
					// there.
					pages.chainCut |= ifd + 2 > len; // next IFD lies outside the file
				}
				index++;
			}
			// Catches a first IFD offset that already points beyond the file.
			pages.chainCut |= pages.isEmpty() && ifd > 0 && ifd + 2 > len;
		}
		return pages;
	}

	/**
	 * Returns the largest number of missing data bytes found in a page,
	 * 0 for intact files, or -1 if a table points outside the file.
	 */
	public static long maxMissingBytes(File file) throws IOException {
		long max = 0;
		for (Page p : pages(file)) {
			if (p.tableOutside) {
				return -1;
			}
			max = Math.max(max, p.missing);
		}
		return max;
	}

	/**
	 * @return values, or null if the type is unsupported or the table itself
	 *         lies outside the file.
	 */
	private static long[] readValues(RandomAccessFile f, boolean le, int type, long count,
			long len) throws IOException {
		int size = type == 3 ? 2 : type == 4 ? 4 : 0;
		// Rejects counts that could not fit in the file, which also keeps the int casts below in
		// range.
		if (size == 0 || count > len / size + 1) {
			return null;
		}
		long bytes = count * size;
		// Values larger than 4 bytes are stored elsewhere and the value field holds their offset.
		if (bytes > 4) {
			long at = u32(f, le);
			if (at + bytes > len) {
				return null;
			}
			f.seek(at);
		}
		// Read the whole table at once, then decode the values
		byte[] buf = new byte[(int) bytes];
		f.readFully(buf);
		long[] values = new long[(int) count];
		for (int i = 0; i < count; i++) {
			int p = i * size;
			if (size == 2) {
				values[i] = le ? (buf[p] & 0xff) | (((long) buf[p + 1] & 0xff) << 8)
						: (((long) buf[p] & 0xff) << 8) | (buf[p + 1] & 0xff);
			} else {
				values[i] = le
						? (buf[p] & 0xffL) | ((buf[p + 1] & 0xffL) << 8)
								| ((buf[p + 2] & 0xffL) << 16) | ((buf[p + 3] & 0xffL) << 24)
						: ((buf[p] & 0xffL) << 24) | ((buf[p + 1] & 0xffL) << 16)
								| ((buf[p + 2] & 0xffL) << 8) | (buf[p + 3] & 0xffL);
			}
		}
		return values;
	}

	private static int u16(RandomAccessFile f, boolean le) throws IOException {
		int a = f.read();
		int b = f.read();
		// read() returns -1 at EOF; OR-ing makes any negative value detectable in one test.
		if ((a | b) < 0) {
			throw new IOException("Unexpected end of TIFF");
		}
		return le ? a | (b << 8) : (a << 8) | b;
	}

	private static long u32(RandomAccessFile f, boolean le) throws IOException {
		long a = u16(f, le);
		long b = u16(f, le);
		return le ? a | (b << 16) : (a << 16) | b;
	}
}
