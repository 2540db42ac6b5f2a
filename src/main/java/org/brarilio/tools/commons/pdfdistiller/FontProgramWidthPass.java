/*
 * Rewrites the horizontal advances in embedded TrueType programs (FontFile2) so they agree with
 * the widths declared in the PDF font dictionaries. run walks every object reachable from the
 * trailer and hands each font dictionary to collect. collect gathers declared widths per program
 * stream, reaching GIDs through PDTrueTypeFont.codeToGID for simple fonts and through CIDToGIDMap
 * or identity for CIDFontType2. align then parses each program, changes the advances that differ,
 * rebuilds hmtx and patches hhea, and stores the result back Flate-compressed. A failure for one
 * font or program is logged at FINE and that item is skipped.
 */
package org.brarilio.tools.commons.pdfdistiller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;

/**
 * Makes the embedded TrueType program consistent with the declared PDF widths. The program's
 * {@code hmtx} advances are rewritten to match the declared widths; the declared widths are never
 * altered.
 */
final class FontProgramWidthPass implements Pass {
    private static final Logger LOG = Logger.getLogger(FontProgramWidthPass.class.getName());
    private static final COSName FONT_FILE2 = COSName.getPDFName("FontFile2");
    private static final COSName CID_TO_GID_MAP = COSName.getPDFName("CIDToGIDMap");

    /**
     * Widths gathered for one font program. The first width seen for a GID wins; a GID later seen
     * with a width more than 1 unit away is marked conflicting, and align leaves it unchanged.
     */
    private static final class Declared {
        final Map<Integer, Integer> widthByGid = new LinkedHashMap<>();
        final Set<Integer> conflicting = new HashSet<>(); // gids mapped by several codes with different widths
        String fontName;

        void put(int gid, int width) {
            // GID 0 and non-positive widths are never recorded, so unmapped codes and missing
            // widths drop out here.
            if (gid <= 0 || width <= 0) {
                return;
            }
            Integer prev = widthByGid.putIfAbsent(gid, width);
            // A 1-unit tolerance absorbs rounding: 500 then 501 is accepted, while 500 then 600
            // marks the GID as conflicting.
            if (prev != null && Math.abs(prev - width) > 1) {
                conflicting.add(gid);
            }
        }
    }

    @Override
    public void run(PDDocument doc) throws IOException {
        // Keyed by stream identity, so fonts that reference the same program object merge their
        // widths into one Declared.
        Map<COSStream, Declared> byProgram = new IdentityHashMap<>();
        CosWalk.walk(doc.getDocument().getTrailer(), o -> {
            if (o instanceof COSDictionary d && COSName.FONT.equals(d.getDictionaryObject(COSName.TYPE))) {
                try {
                    collect(d, byProgram);
                } catch (Exception e) {
                    LOG.log(Level.FINE, "declared widths not read", e);
                }
            }
        });
        for (var e : byProgram.entrySet()) {
            try {
                align(e.getKey(), e.getValue());
            } catch (Exception ex) {
                LOG.log(Level.FINE, "program widths not aligned for '" + e.getValue().fontName + "'", ex);
            }
        }
    }

    private static void collect(COSDictionary font, Map<COSStream, Declared> byProgram) throws IOException {
        var subtype = font.getDictionaryObject(COSName.SUBTYPE);
        if (COSName.TRUE_TYPE.equals(subtype)) {
            COSStream program = program(font);
            if (program == null) {
                return;
            }
            var wb = font.getDictionaryObject(COSName.WIDTHS);
            // The -1 default marks a missing FirstChar; the font is then skipped.
            int firstChar = font.getInt(COSName.FIRST_CHAR, -1);
            if (!(wb instanceof COSArray widths) || firstChar < 0) {
                return;
            }
            PDFont pd = PDFontFactory.createFont(font);
            if (!(pd instanceof PDTrueTypeFont tt)) {
                return;
            }
            Declared d = declared(byProgram, program, font);
            for (int i = 0; i < widths.size(); i++) {
                int code = firstChar + i;
                // Simple-font codes are single bytes, so the walk ends at the first code above
                // 255. For example, with firstChar 250 and 10 widths, only codes 250 to 255 are
                // used.
                if (code > 0xFF) {
                    return;
                }
                if (widths.getObject(i) instanceof COSNumber n) {
                    d.put(tt.codeToGID(code), Math.round(n.floatValue()));
                }
            }
        } else if (COSName.TYPE0.equals(subtype)) {
            COSArray kids = font.getCOSArray(COSName.DESCENDANT_FONTS);
            if (kids == null || kids.size() == 0
                    || !(kids.getObject(0) instanceof COSDictionary cid)
                    || !COSName.CID_FONT_TYPE2.equals(cid.getDictionaryObject(COSName.SUBTYPE))) {
                // only CIDFontType2 has an sfnt hmtx to align
                return;
            }
            COSStream program = program(cid);
            if (program == null || !(cid.getDictionaryObject(COSName.W) instanceof COSArray w)) {
                return;
            }
            // Null also covers a CIDToGIDMap that is a name or is absent; CIDs are then used as
            // GIDs directly.
            int[] cidToGid = null; // null -> Identity
            if (cid.getDictionaryObject(CID_TO_GID_MAP) instanceof COSStream map) {
                byte[] raw;
                try (InputStream in = map.createInputStream()) {
                    raw = in.readAllBytes();
                }
                // The map stream holds one big-endian 16-bit GID per CID, and an odd trailing byte
                // is dropped. For example, bytes 0x01 0x2C at CID 0 give GID 300.
                cidToGid = new int[raw.length / 2];
                for (int i = 0; i < cidToGid.length; i++) {
                    cidToGid[i] = ((raw[2 * i] & 0xFF) << 8) | (raw[2 * i + 1] & 0xFF);
                }
            }
            Declared d = declared(byProgram, program, cid);
            // An effectively final copy is needed for the lambda to capture it.
            int[] finalCidToGid = cidToGid;
            forEachWidth(w, (cid2, width) -> {
                // CIDs beyond the end of the map become GID 0, which put() ignores
                int gid = finalCidToGid == null ? cid2 : (cid2 < finalCidToGid.length ? finalCidToGid[cid2] : 0);
                d.put(gid, width);
            });
        }
    }

    private static Declared declared(Map<COSStream, Declared> byProgram, COSStream program, COSDictionary font) {
        // fontName comes from the first font that registers this program and is only used in log
        // messages.
        Declared d = byProgram.computeIfAbsent(program, p -> new Declared());
        if (d.fontName == null) {
            d.fontName = font.getNameAsString(COSName.BASE_FONT);
        }
        return d;
    }

    private static COSStream program(COSDictionary font) {
        COSDictionary fd = font.getCOSDictionary(COSName.FONT_DESC);
        if (fd == null) {
            return null;
        }
        var ff2 = fd.getDictionaryObject(FONT_FILE2);
        // Resolves an indirect reference that is still wrapped.
        if (ff2 instanceof COSObject o) {
            ff2 = o.getObject();
        }
        return ff2 instanceof COSStream s ? s : null;
    }

    private interface WidthVisitor {
        void visit(int cid, int width);
    }

    /**
     * Handles both /W forms: "c [w1 w2 …]" gives consecutive CIDs from c, and "cFirst cLast w"
     * gives w to the whole range. For example, [10 [500 600] 20 25 700] yields 10→500, 11→600 and
     * 20..25→700. A lone trailing number is ignored by the loop condition.
     */
    private static void forEachWidth(COSArray w, WidthVisitor visitor) {
        for (int i = 0; i + 1 < w.size(); ) {
            // A malformed /W array stops the walk; the widths collected up to here are kept
            if (!(w.getObject(i) instanceof COSNumber first)) {
                return;
            }
            var second = w.getObject(i + 1);
            if (second instanceof COSArray run) {
                for (int j = 0; j < run.size(); j++) {
                    if (run.getObject(j) instanceof COSNumber n) {
                        visitor.visit(first.intValue() + j, Math.round(n.floatValue()));
                    }
                }
                i += 2;
            } else if (second instanceof COSNumber last && i + 2 < w.size()
                    && w.getObject(i + 2) instanceof COSNumber width) {
                // clamp to the CID maximum so a huge last CID cannot run the loop far beyond it
                int to = Math.min(last.intValue(), 0xFFFF);
                for (int c = first.intValue(); c <= to; c++) {
                    visitor.visit(c, Math.round(width.floatValue()));
                }
                i += 3;
            } else {
                return;
            }
        }
    }

    private static void align(COSStream program, Declared declared) throws IOException {
        if (declared.widthByGid.isEmpty()) {
            return;
        }
        byte[] ttf;
        try (InputStream in = program.createInputStream()) {
            ttf = in.readAllBytes();
        }
        int upem;
        int numGlyphs;
        int[] advances;
        short[] lsbs;
        try (var font = new TTFParser(true).parse(new RandomAccessReadBuffer(ttf))) {
            var hmtx = font.getHorizontalMetrics();
            upem = font.getUnitsPerEm();
            numGlyphs = font.getNumberOfGlyphs();
            // Guards against tables that are missing or counts that cannot be used; a glyph count
            // above 0xFFFF could not be written to hhea's 16-bit numberOfHMetrics.
            if (hmtx == null || font.getHorizontalHeader() == null || upem <= 0 || numGlyphs <= 0 || numGlyphs > 0xFFFF) {
                return;
            }
            advances = new int[numGlyphs];
            lsbs = new short[numGlyphs];
            // Every glyph gets its own entry, so the rebuilt hmtx has numGlyphs long metrics and
            // no short tail.
            for (int g = 0; g < numGlyphs; g++) {
                advances[g] = hmtx.getAdvanceWidth(g);
                lsbs[g] = (short) hmtx.getLeftSideBearing(g);
            }
        }
        int changed = 0;
        for (var e : declared.widthByGid.entrySet()) {
            int gid = e.getKey();
            if (gid >= numGlyphs || declared.conflicting.contains(gid)) {
                continue;
            }
            int width = e.getValue();
            // Comparison happens in 1000-unit glyph space. With upem 2048, an advance of 1229
            // rounds to 600, so a declared 600 matches. A declared 650 becomes round(1331.2) =
            // 1331.
            if (Math.abs(Math.round(advances[gid] * 1000f / upem) - width) > 1) {
                // The cap keeps the advance within hmtx's unsigned 16-bit field.
                advances[gid] = Math.min(0xFFFF, Math.round(width * upem / 1000f));
                changed++;
            }
        }
        if (changed == 0) {
            return;
        }
        byte[] patched = withHorizontalMetrics(ttf, advances, lsbs);
        if (patched == null) {
            return;
        }
        // The program is written from decoded bytes, so the old filter and its parameters must go
        // before the stream is re-encoded as Flate.
        program.removeItem(COSName.FILTER);
        program.removeItem(COSName.DECODE_PARMS);
        try (OutputStream os = program.createOutputStream(COSName.FLATE_DECODE)) {
            os.write(patched);
        }
        // Length1 carries the uncompressed length of the program, which now differs from the
        // original.
        program.setLong(COSName.LENGTH1, patched.length);
        // captured for the lambda, and only built when FINE is enabled (Supplier defers the concat)
        int count = changed;
        LOG.fine(() -> "Program advances of '" + declared.fontName + "' set to the declared widths for "
                + count + " glyph(s)");
    }

    private static byte[] withHorizontalMetrics(byte[] ttf, int[] advances, short[] lsbs) {
        // Each long metric is 4 bytes: a uint16 advance followed by an int16 left side bearing.
        var hmtx = ByteBuffer.allocate(advances.length * 4);
        int max = 0;
        for (int g = 0; g < advances.length; g++) {
            // The short cast keeps the low 16 bits, which read back as the unsigned advance for
            // values up to 0xFFFF.
            hmtx.putShort((short) advances[g]);
            hmtx.putShort(lsbs[g]);
            max = Math.max(max, advances[g]);
        }
        byte[] result = FontSubsetPass.injectTtfTable(ttf, "hmtx", hmtx.array());
        // Getting the same array back means the table was not injected, so this is treated as
        // failure and the stream is left untouched.
        if (result == ttf) {
            return null;
        }
        var buf = ByteBuffer.wrap(result);
        // numTables is at offset 4 of the sfnt header. Table records start at offset 12 and are 16
        // bytes each: tag, checksum, offset, length.
        int numTables = buf.getShort(4) & 0xFFFF;
        for (int i = 0; i < numTables; i++) {
            int pos = 0x0C + i * 16;
            if (buf.getInt(pos) == 0x68686561) { // hhea
                int off = buf.getInt(pos + 8);
                // hhea must be at least 36 bytes long and lie inside the buffer before fields 10
                // and 34 are written.
                if (buf.getInt(pos + 12) < 36 || off < 0 || off + 36 > result.length) {
                    return null;
                }
                // advanceWidthMax at hhea+10, numberOfHMetrics at hhea+34
                buf.putShort(off + 10, (short) max);
                // numberOfHMetrics equals numGlyphs to match the full hmtx built above.
                buf.putShort(off + 34, (short) advances.length);
                // The head checkSumAdjustment has to be recomputed because the font bytes changed.
                return FontSubsetPass.recalcHeadCheckSumAdjustment(result);
            }
        }
        return null;
    }
}
