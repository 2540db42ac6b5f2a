/*
 * Checks by example how page-range lists, page-size strings and page-format strings are parsed.
 * Ranges are parsed once into a list and then queried with contains. Sizes map a name or a
 * measured width-by-height pair to a PDF rectangle in points. Formats split a size from an
 * orientation word.
 */
package org.brarilio.tools.commons.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;

/** PageRange, SizeHelper and PageFormat. */
class PageRangeParsingTest {

    @Test
    void pageRanges() {
        // Commas and semicolons both separate items, giving three ranges here. An open end such as
        // 9- reaches every later page, so page 500 is inside.
        List<PageRange> ranges = PageRange.parse("1-3, 7; 9-");
        assertEquals(3, ranges.size());
        assertTrue(PageRange.contains(ranges, 2) && PageRange.contains(ranges, 7) && PageRange.contains(ranges, 500));
        assertFalse(PageRange.contains(ranges, 4) || PageRange.contains(ranges, 8));
        // An open start, as in -2, begins at page 1.
        assertTrue(PageRange.contains(PageRange.parse("-2"), 1));
        // Empty input gives an empty list rather than an error, while a non-numeric bound throws.
        assertEquals(List.of(), PageRange.parse(""));
        assertThrows(RuntimeException.class, () -> PageRange.parse("1-x"));
    }

    @Test
    void pageSizes() {
        assertSame(PDRectangle.A5, SizeHelper.pageSizeToRect("a5"));
        // Inch sizes convert at 72 points an inch (8.5 x 72 = 612, 11 x 72 = 792), and spaces
        // around the x are accepted.
        PDRectangle letter = SizeHelper.pageSizeToRect("8.5 x 11in");
        assertEquals(612, letter.getWidth(), 0.01);
        assertEquals(792, letter.getHeight(), 0.01);
        // With no unit, both numbers are read as millimetres and scaled by POINTS_PER_MM.
        assertEquals(297 * SizeHelper.POINTS_PER_MM, SizeHelper.pageSizeToRect("210x297").getHeight(), 0.01);
        // An oversized side is clamped to MAX_PAGE_SIDE_PT instead of being rejected.
        assertEquals(SizeHelper.MAX_PAGE_SIDE_PT, SizeHelper.pageSizeToRect("100000x10pt").getWidth());
        assertEquals(72, SizeHelper.numToPt("1in"), 0.001);
        // Only the width half is read, so an auto height still yields 100.
        assertEquals(100, SizeHelper.pageWidthOnlyToPt("100ptxauto"), 0.001);
        // An unknown name gives null from the one-argument form, whereas the two-argument form
        // returns its default.
        assertNull(SizeHelper.pageSizeToRect("huge"));
        // malformed number: the default
        assertSame(PDRectangle.A4, SizeHelper.pageSizeToRect("1.2.3x4", PDRectangle.A4));
        // -1 signals a width that cannot be read.
        assertEquals(-1, SizeHelper.pageWidthOnlyToPt("wide"));
    }

    @Test
    void pageFormats() {
        // Width and height stay as written; the landscape word only sets a flag and does not swap
        // them.
        PageFormat format = PageFormat.parseString("148x210 landscape");
        assertEquals(148, format.getWidth());
        assertEquals(210, format.getHeight());
        assertTrue(format.isLandscape());
        assertFalse(PageFormat.parseString("100x200 Portrait").isLandscape());
        // A bare named size returns the shared DEFAULT_PAGE_FORMAT instance itself.
        assertSame(PageFormat.DEFAULT_PAGE_FORMAT, PageFormat.parseString("A4"));
        assertThrows(NumberFormatException.class, () -> PageFormat.parseString("ax4 portrait"));
    }

    @Test
    void emptyItemSelectsNoPages() {
        // The empty item between the two commas adds no page, so page 2 stays out.
        List<PageRange> ranges = PageRange.parse("1,,3");
        assertTrue(PageRange.contains(ranges, 1) && PageRange.contains(ranges, 3));
        assertFalse(PageRange.contains(ranges, 2) || PageRange.contains(ranges, 4));
    }
}
