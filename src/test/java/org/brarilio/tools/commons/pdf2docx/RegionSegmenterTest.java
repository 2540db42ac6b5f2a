/*
 * Builds a PageExtract by hand from twelve rows of two runs each and checks that
 * RegionSegmenter.segment splits it into two leaf regions, one per column, in left-to-right order.
 */
package org.brarilio.tools.commons.pdf2docx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** RegionSegmenter on a hand-made two-column page. */
class RegionSegmenterTest {

    @Test
    void twoColumnsBecomeTwoRegions() {
        PageTextExtractor.PageExtract ex = new PageTextExtractor.PageExtract();
        ex.widthPt = 612;
        ex.heightPt = 792;
        for (int i = 0; i < 12; i++) {
            // Rows step 14 pt from y 100; left runs start at 72 and right runs at 330, the x0 each
            // leaf must report.
            ex.runs.add(HeaderFooterDetectorTest.run("left column words number " + i, 72, 100 + 14 * i, 10));
            ex.runs.add(HeaderFooterDetectorTest.run("the right column says " + i, 330, 100 + 14 * i, 10));
        }
        Region root = RegionSegmenter.segment(ex);
        List<Region> leaves = new ArrayList<>();
        // Leaves are collected from the region tree, and the assertions expect the left column
        // first.
        root.collectLeaves(leaves);
        assertEquals(2, leaves.size());
        assertEquals(72, leaves.get(0).x0, 0.01);
        assertEquals(330, leaves.get(1).x0, 0.01);
        // Each leaf holds twelve atoms, one per row of its column.
        assertEquals(12, leaves.get(0).atoms.size());
        assertEquals(12, leaves.get(1).atoms.size());
    }
}
