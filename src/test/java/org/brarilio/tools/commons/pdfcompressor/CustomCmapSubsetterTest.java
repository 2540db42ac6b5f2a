package org.brarilio.tools.commons.pdfcompressor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.junit.jupiter.api.Test;

class CustomCmapSubsetterTest {

    /**
     * Table tags are four bytes, so "cvt " keeps its trailing space.
     */
    private static final List<String> TABLES = List.of("head", "hhea", "loca", "maxp", "cvt ", "prep",
            "glyf", "hmtx", "fpgm", "gasp", "cmap", "name", "post");

    private static TrueTypeFont sans() throws IOException {
        try (InputStream is = CustomCmapSubsetterTest.class.getResourceAsStream(
                "/org/brarilio/tools/commons/resources/fonts/LiberationSans-Regular.ttf")) {
            return new TTFParser().parse(new RandomAccessReadBuffer(is.readAllBytes()));
        }
    }

    /**
     * getGIDMap maps new glyph ids to old ones. The tests look glyphs up by old id, so the map is
     * inverted here.
     */
    private static Map<Integer, Integer> oldToNew(CustomCmapSubsetter subsetter) throws IOException {
        Map<Integer, Integer> map = new HashMap<>();
        subsetter.getGIDMap().forEach((newGid, oldGid) -> map.put(oldGid, newGid));
        return map;
    }

    private static TrueTypeFont write(CustomCmapSubsetter subsetter) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        subsetter.writeToStream(out);
        return new TTFParser(true).parse(new RandomAccessReadBuffer(out.toByteArray()));
    }

    @Test
    void macCmapWithLargeGlyphIdsIsAddedBesideTheOwnUnicodeCmap() throws IOException {
        TrueTypeFont ttf = sans();
        int oldC = ttf.getUnicodeCmapLookup().getGlyphId('C');
        CustomCmapSubsetter subsetter = new CustomCmapSubsetter(ttf, TABLES);
        Set<Integer> gids = new TreeSet<>();
        // Keeping old ids 1 to 299 pushes old id 290 to a new id above 255, which a one-byte Mac
        // format cannot hold.
        for (int gid = 1; gid < 300; gid++) {
            gids.add(gid);
        }
        subsetter.addGlyphIds(gids);
        subsetter.addAll(Set.of((int) 'C'));
        // new glyph ids above 255 need format 6 in the Mac cmap
        subsetter.addCustomCmap(1, 0, Map.of(0x41, 290, 0x42, 280));
        Map<Integer, Integer> oldToNew = oldToNew(subsetter);

        TrueTypeFont subset = write(subsetter);
        // Checks the premise: if renumbering left this id below 256, the test would never need
        // format 6.
        assertTrue(oldToNew.get(290) > 255);
        assertEquals((int) oldToNew.get(290), subset.getCmap().getSubtable(1, 0).getGlyphId(0x41));
        assertEquals((int) oldToNew.get(280), subset.getCmap().getSubtable(1, 0).getGlyphId(0x42));
        // The own (3,1) Unicode cmap built from addAll stays beside the added Mac one.
        assertEquals((int) oldToNew.get(oldC), subset.getCmap().getSubtable(3, 1).getGlyphId('C'));
    }

    @Test
    void windowsCmapReplacesTheOwnOneAndDropsGlyphsOutsideTheSubset() throws IOException {
        TrueTypeFont ttf = sans();
        int oldA = ttf.getUnicodeCmapLookup().getGlyphId('A');
        int oldB = ttf.getUnicodeCmapLookup().getGlyphId('B');
        CustomCmapSubsetter subsetter = new CustomCmapSubsetter(ttf, TABLES);
        // 'C' enters through addAll, but the custom (3,1) map replaces that cmap, so 'C' ends at
        // glyph 0 below.
        subsetter.addAll(Set.of((int) 'C'));
        subsetter.addGlyphIds(Set.of(oldA));
        // oldB is never added to the subset, so 0xF042 must fall back to glyph 0.
        subsetter.addCustomCmap(3, 1, Map.of(0xF041, oldA, 0xF042, oldB));
        Map<Integer, Integer> oldToNew = oldToNew(subsetter);

        TrueTypeFont subset = write(subsetter);
        assertTrue(oldToNew.get(oldA) > 0);
        assertEquals((int) oldToNew.get(oldA), subset.getCmap().getSubtable(3, 1).getGlyphId(0xF041));
        assertEquals(0, subset.getCmap().getSubtable(3, 1).getGlyphId(0xF042));
        assertEquals(0, subset.getCmap().getSubtable(3, 1).getGlyphId('C'));
    }

    @Test
    void largeCustomCmapKeepsAValidSubtableLength() throws IOException {
        TrueTypeFont ttf = sans();
        int oldA = ttf.getUnicodeCmapLookup().getGlyphId('A');
        CustomCmapSubsetter subsetter = new CustomCmapSubsetter(ttf, TABLES);
        subsetter.addGlyphIds(Set.of(oldA));
        Map<Integer, Integer> codes = new HashMap<>();
        // 9000 codes spaced two apart, all on one glyph, so no two codes are adjacent.
        for (int i = 0; i < 9000; i++) {
            codes.put(0x4E00 + 2 * i, oldA);
        }
        subsetter.addCustomCmap(3, 1, codes);

        TrueTypeFont subset = write(subsetter);
        ByteBuffer cmap = ByteBuffer.wrap(subset.getTableBytes(subset.getTableMap().get("cmap")));
        int found = 0;
        // The cmap header has numTables at offset 2, then 8-byte records: platform, encoding, and
        // a 4-byte offset from the cmap start.
        for (int i = 0; i < cmap.getShort(2); i++) {
            if (cmap.getShort(4 + 8 * i) == 3 && cmap.getShort(6 + 8 * i) == 1) {
                // The 16-bit fields below are masked with 0xFFFF because getShort sign-extends
                // values of 0x8000 and up.
                int start = cmap.getInt(8 + 8 * i);
                // the format-4 length field covers the header and the four segment arrays
                assertEquals(16 + 4 * (cmap.getShort(start + 6) & 0xFFFF), cmap.getShort(start + 2) & 0xFFFF);
                found++;
            }
        }
        // Exactly one (3,1) record: the custom map replaces the own one rather than sitting beside
        // it.
        assertEquals(1, found);
    }
}
