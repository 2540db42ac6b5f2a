/*
 * Builds small DocModels by hand, with two or three pages whose flow content ends or starts with a
 * Table, then runs FlowContinuation's stitch, stitchDominant or stitchLeadingRowFragments and
 * checks the joined table's rows, cells, spans, row edges and the page flags. The helpers share no
 * state, so each test builds fresh pages. The tables passed in are changed in place, which is why
 * the assertions read t1 after the call rather than a returned value.
 */
package org.brarilio.tools.commons.pdf2docx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** FlowContinuation on hand-made pages: tables and rows split by a page break. */
class FlowContinuationTest {

    /** A table with the given column edges whose first row reads {@code head} and then {@code rows} body rows. */
    private static Table table(double[] cols, String[] head, int rows, int firstRow) {
        // Row edges run from 100 in steps of 20, and there is one edge more than the rows (header
        // plus body). With rows = 3, that gives 100, 120, 140, 160, 180.
        Table t = new Table();
        t.colEdges = cols;
        t.rowEdges = new double[rows + 2];
        for (int i = 0; i < t.rowEdges.length; i++) {
            t.rowEdges[i] = 100 + 20 * i;
        }
        t.cells.add(row(head));
        for (int r = 0; r < rows; r++) {
            // Body text counts on from firstRow, so a continuation built with firstRow = 4 reads
            // "item 4", "item 5" and the order after joining can be checked by text.
            t.cells.add(row(new String[]{"item " + (firstRow + r), "" + (firstRow + r), "x"}));
        }
        // One span row per cells row (header plus body) and one entry per column between the
        // edges, all 1, so no cell spans columns.
        t.colSpan = new int[rows + 1][cols.length - 1];
        for (int[] r : t.colSpan) {
            java.util.Arrays.fill(r, 1);
        }
        return t;
    }

    private static List<List<PosRun>> row(String[] texts) {
        List<List<PosRun>> row = new ArrayList<>();
        for (String s : texts) {
            List<PosRun> cell = new ArrayList<>();
            // Every run gets the same position and size, so only the text tells cells apart.
            cell.add(HeaderFooterDetectorTest.run(s, 0, 0, 10));
            row.add(cell);
        }
        return row;
    }

    /**
     * Page one is an intro paragraph followed by endOfFirst, and page two is startOfSecond
     * followed by a paragraph, so the pieces sit where a page break would leave them: last on one
     * page and first on the next.
     */
    private static DocModel twoPages(Object endOfFirst, Object startOfSecond) {
        DocModel m = new DocModel();
        Page a = new Page();
        Para p = new Para();
        p.runs.add(Run.ofText("Intro text", "Arial", 10, false, false, 0));
        a.flowContent.add(p);
        a.flowContent.add(endOfFirst);
        Page b = new Page();
        b.flowContent.add(startOfSecond);
        Para q = new Para();
        q.runs.add(Run.ofText("After the table", "Arial", 10, false, false, 0));
        b.flowContent.add(q);
        m.pages.add(a);
        m.pages.add(b);
        return m;
    }

    private static final String[] HEAD = {"Name", "Qty", "Note"};

    @Test
    void tableContinuedOnNextPageIsJoinedWithoutItsRepeatedHeader() {
        Table t1 = table(new double[]{72, 200, 300, 400}, HEAD, 3, 1);
        Table t2 = table(new double[]{72, 200, 300, 400}, HEAD, 2, 4);
        DocModel m = twoPages(t1, t2);
        FlowContinuation.stitch(m, new Pdf2DocxOptions.Builder().build());

        // Header plus 3 body rows from t1, plus t2's 2 body rows without its repeated header,
        // gives 1 + 3 + 2 = 6.
        assertEquals(6, t1.rows());
        assertEquals(6, t1.cells.size());
        assertEquals(6, t1.colSpan.length);
        assertEquals("item 5", t1.cells.get(5).get(0).get(0).text);
        assertTrue(t1.repeatHeader && t1.headerRows == 1);
        // The appended row keeps the 20-unit height of the rows before it.
        assertEquals(t1.rowEdges[5] + 20, t1.rowEdges[6], 1e-9);
        assertFalse(m.pages.get(1).flowContent.contains(t2));
        // Only the "After the table" paragraph is left on page two.
        assertEquals(1, m.pages.get(1).flowContent.size());
        assertTrue(m.pages.get(0).dropTrailingBreak);
    }

    @Test
    void differentTablesStayApartUnlessTheyDominateTheirPages() {
        Table t1 = table(new double[]{72, 200, 300, 400}, HEAD, 3, 1);
        // Column edges and header both differ from t1, so the default stitch leaves t2 alone and
        // t1 keeps its header plus 3 rows.
        Table t2 = table(new double[]{72, 150, 330, 401}, new String[]{"Other", "B", "C"}, 2, 4);
        DocModel m = twoPages(t1, t2);
        FlowContinuation.stitch(m, new Pdf2DocxOptions.Builder().build());
        assertEquals(4, t1.rows());
        assertSame(t2, m.pages.get(1).flowContent.get(0));

        // Marking both tables as covering most of their page makes stitchDominant join them
        // anyway; t2's own first row is kept because it differs from t1's header, so 4 + 3 = 7.
        t1.coverageFrac = 0.8;
        t2.coverageFrac = 0.7;
        FlowContinuation.stitchDominant(m);
        assertEquals(7, t1.rows());
        assertFalse(m.pages.get(1).flowContent.contains(t2));
    }

    @Test
    void leadingRowFragmentContinuesTheLastRow() {
        Table t1 = table(new double[]{72, 200, 300, 400}, HEAD, 2, 1);
        Table frag = new Table();
        frag.colEdges = new double[]{72, 200, 300, 400};
        // The fragment is a single row 12 units high.
        frag.rowEdges = new double[]{40, 52};
        frag.cells.add(row(new String[]{"(continued)", "", "y"}));
        DocModel m = twoPages(t1, frag);
        m.pages.get(1).leadingRowFragment = frag;
        FlowContinuation.stitchLeadingRowFragments(m);

        // The row count does not change: the fragment's runs go into t1's last row instead of
        // forming a new one.
        assertEquals(3, t1.rows());
        List<PosRun> lastName = t1.cells.get(2).get(0);
        assertEquals(2, lastName.size());
        assertEquals("(continued)", lastName.get(1).text);
        // t1's last edge was 100 + 3 × 20 = 160, and it grows by the fragment's height of 12 to
        // 172.
        assertEquals(172, t1.rowEdges[3], 1e-9);
        assertNull(m.pages.get(1).leadingRowFragment);
        assertFalse(m.pages.get(1).flowContent.contains(frag));
    }

    @Test
    void tableOverThreePagesIsJoinedWhenTheMiddlePageHoldsOnlyItsContinuation() {
        Table t1 = table(new double[]{72, 200, 300, 400}, HEAD, 3, 1);
        Table t2 = table(new double[]{72, 200, 300, 400}, HEAD, 2, 4);
        Table t3 = table(new double[]{72, 200, 300, 400}, HEAD, 2, 6);
        DocModel m = twoPages(t1, t3);
        Page middle = new Page();
        middle.flowContent.add(t2);
        // The middle page holds nothing but t2, which lets t3 on the third page join across it.
        m.pages.add(1, middle);
        FlowContinuation.stitch(m, new Pdf2DocxOptions.Builder().build());

        // 1 header + 3 + 2 + 2 body rows = 8, with the last row reading "item 7".
        assertEquals(8, t1.rows());
        assertEquals("item 7", t1.cells.get(7).get(0).get(0).text);
        for (Page p : m.pages) {
            assertFalse(p.flowContent.contains(t2) || p.flowContent.contains(t3));
        }
        assertEquals(1, m.pages.stream().filter(p -> p.flowContent.contains(t1)).count());
        assertTrue(m.pages.get(0).dropTrailingBreak && m.pages.get(1).dropTrailingBreak);
    }
}
