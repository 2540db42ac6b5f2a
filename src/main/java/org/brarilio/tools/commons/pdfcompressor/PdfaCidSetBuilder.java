package org.brarilio.tools.commons.pdfcompressor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * Builds the {@code /CIDSet} bitmap of an embedded CID font.
 *
 * <p>
 * {@link #buildCidSet} reads the {@code /CIDToGIDMap} stream, if present, and
 * sets bit {@code cid} for every cid mapped to a glyph other than .notdef;
 * otherwise every cid below the font's glyph count is set.
 * Returns {@code null} when the bitmap cannot be derived.
 *
 * <p>
 * {@link #readNumGlyphs} reads numGlyphs from the font's {@code maxp} table.
 *
 * <p>
 * {@link #buildCffCidSet} builds the CIDSet from a CFF font.
 */
public final class PdfaCidSetBuilder {

  private PdfaCidSetBuilder() {
  }

  /**
   * CIDSet bitmap for {@code cidFont}. Returns null if it cannot be derived.
   */
  public static byte[] buildCidSet(COSDictionary cidFont, COSStream fontFile2) {
    try {
      COSBase c2g = cidFont.getDictionaryObject(COSName.getPDFName("CIDToGIDMap"));
      boolean[] present;
      if (c2g instanceof COSStream cs) {
        byte[] map;
        try (InputStream in = cs.createInputStream()) {
          map = in.readAllBytes();
        }
        // The map holds one big-endian 16-bit gid per cid, so a 6-byte map covers cids 0 to 2; an
        // odd trailing byte is ignored.
        present = new boolean[map.length / 2];
        for (int i = 0; i < present.length; i++) {
          int gid = ((map[2 * i] & 0xFF) << 8) | (map[2 * i + 1] & 0xFF);
          present[i] = gid != 0; // cid -> gid; gid 0 = .notdef
        }
        if (present.length > 0) {
          // Bit 0 is set even when cid 0 maps to gid 0, since .notdef always counts as present.
          present[0] = true; // cid 0 is .notdef
        }
      } else {
        // no map stream: cid == gid, all glyphs present
        int numGlyphs = readNumGlyphs(fontFile2);
        if (numGlyphs <= 0) {
          return null;
        }
        present = new boolean[numGlyphs];
        Arrays.fill(present, true);
      }
      // One bit per cid, rounded up to whole bytes: 10 cids need (10 + 7) / 8 = 2 bytes.
      byte[] cidset = new byte[(present.length + 7) / 8];
      for (int i = 0; i < present.length; i++) {
        if (present[i]) {
          // Bits are filled most significant first, so cid 0 is 0x80 of byte 0 and cid 9 is 0x40
          // of byte 1.
          cidset[i >> 3] |= (byte) (0x80 >> (i & 7));
        }
      }
      return cidset;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The glyph count (maxp.numGlyphs) of an embedded TrueType font, or -1 if it
   * cannot be read.
   */
  static int readNumGlyphs(COSStream fontFile2) throws IOException {
    byte[] ttf;
    try (InputStream in = fontFile2.createInputStream()) {
      ttf = in.readAllBytes();
    }
    if (ttf.length < 12) {
      return -1;
    }
    // The table count is the big-endian 16-bit value at offset 4; each 16-byte table record
    // follows the 12-byte header.
    int numTables = ((ttf[4] & 0xFF) << 8) | (ttf[5] & 0xFF);
    int p = 12;
    for (int t = 0; t < numTables && p + 16 <= ttf.length; t++, p += 16) {
      if (ttf[p] == 'm' && ttf[p + 1] == 'a' && ttf[p + 2] == 'x' && ttf[p + 3] == 'p') {
        // The record stores the table's offset as a big-endian 32-bit value at byte 8; numGlyphs
        // lies 4 bytes into that table.
        int off = ((ttf[p + 8] & 0xFF) << 24) | ((ttf[p + 9] & 0xFF) << 16) | ((ttf[p + 10] & 0xFF) << 8)
            | (ttf[p + 11] & 0xFF);
        // A negative offset from a set high bit also passes this check and then throws, which
        // buildCidSet turns into null.
        if (off + 6 <= ttf.length) {
          return ((ttf[off + 4] & 0xFF) << 8) | (ttf[off + 5] & 0xFF); // numGlyphs
        }
      }
    }
    return -1;
  }

  /**
   * CIDSet for a CFF font: bit N = CID N present, sized to the highest CID used.
   *
   * @return the bitmap, or null if it cannot be derived.
   */
  public static byte[] buildCffCidSet(COSStream fontFile3) {
    try {
      byte[] bytes;
      try (InputStream in = fontFile3.createInputStream()) {
        bytes = in.readAllBytes();
      }
      List<CFFFont> fonts = new CFFParser().parse(new RandomAccessReadBuffer(bytes));
      if (fonts.isEmpty()) {
        return null;
      }
      CFFFont cff = fonts.get(0);
      int ng = cff.getNumCharStrings();
      if (ng <= 0) {
        return null;
      }
      int[] cids = new int[ng];
      int maxCid = 0;
      for (int g = 0; g < ng; g++) {
        // In a CID-keyed font the charset maps gid to cid; otherwise the gid itself serves as the
        // cid.
        cids[g] = cff instanceof CFFCIDFont
            ? cff.getCharset().getCIDForGID(g)
            : g;
        // A cid outside 0..65535 makes the whole bitmap null rather than an oversized array.
        if (cids[g] < 0 || cids[g] > 65535) {
          return null;
        }
        maxCid = Math.max(maxCid, cids[g]);
      }
      // Sized by the highest cid: maxCid 17 gives (17 + 1 + 7) / 8 = 3 bytes.
      byte[] cidset = new byte[(maxCid + 1 + 7) / 8];
      // The .notdef bit is set even if no glyph reports cid 0.
      cidset[0] |= (byte) 0x80; // bit 0 = CID 0 = .notdef
      for (int cid : cids) {
        cidset[cid >> 3] |= (byte) (0x80 >> (cid & 7));
      }
      return cidset;
    } catch (Exception e) {
      return null;
    }
  }
}
