package org.brarilio.tools.commons.pdf2xlsx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Anchors raster images into the reconstructed sheets by PDF page.
 *
 * <p>For each picture, in page order and then by Y and X:
 * <ul>
 *   <li>a picture overlapping a table's captured geometry is anchored to the
 *       row and column of that table it starts in;</li>
 *   <li>otherwise, when the freeform text sheet has text from the same page,
 *       a block of fresh rows is inserted at the picture's reading-order
 *       position;</li>
 *   <li>otherwise it is placed beside the table whose rows lie nearest in Y;</li>
 *   <li>otherwise it goes into the freeform sheet by page order, or beside
 *       the first sheet that has rows.</li>
 * </ul>
 *
 * <p>Low-alpha pictures recurring on enough pages are dropped as watermarks,
 * and repeats of the same picture at the same place are placed once.
 */
final class PicturePlacer {

    private PicturePlacer() {
    }

    /** Row pitch in points used for rows inserted for pictures. */
    static final double DEFAULT_ROW_PT = 15d;
    /** Column width in points assumed outside known column edges. */
    static final double DEFAULT_COL_PT = 48d;
    /** Alpha below which an image counts as a candidate for a watermark. */
    static final double WATERMARK_ALPHA = 0.75d;
    /** Fraction of pages an image must recur on to count as a watermark. */
    static final double WATERMARK_PAGE_SHARE = 0.5d;

    /**
     * Record the source geometry of every cell from the column edges and the
     * per-row heights. No-op without a per-row height profile matching the
     * rows, or without column edges.
     *
     * @param sheet the reconstructed sheet, mutated in place.
     * @param geomPt source column edges in points, {@code null} when
     *     missing.
     * @param offsetCol offset of the grid's first column within
     *     {@code geomPt}.
     * @param topPt top edge in points of the first sheet row.
     */
    static void noteGeometry(SheetModel sheet, double[] geomPt, int offsetCol, double topPt) {
        // Geometry is only recorded when there is exactly one height per row, because the Y walk
        // below needs a height for every row index.
        if (sheet.rowHeightsPt == null || sheet.rowHeightsPt.length != sheet.rows.size()
                || geomPt == null) {
            return;
        }
        double y = topPt;
        for (int r = 0; r < sheet.rows.size(); r++) {
            double h = sheet.rowHeightsPt[r];
            List<CellModel> row = sheet.rows.get(r);
            for (int c = 0; c < row.size(); c++) {
                CellModel cell = row.get(c);
                // Cells past the last column edge are skipped, since a cell at column c needs both
                // edge offsetCol+c and edge offsetCol+c+1.
                if (cell == null || offsetCol + c + 1 >= geomPt.length) {
                    continue;
                }
                cell.srcX0 = geomPt[offsetCol + c];
                cell.srcX1 = geomPt[offsetCol + c + 1];
                cell.srcY0 = y;
                cell.srcY1 = y + h;
            }
            // Y advances even for rows whose cells are all null or skipped, so later rows keep
            // their true offsets from topPt.
            y += h;
        }
    }

    /**
     * Tag cells that have geometry but no page yet with the given page.
     *
     * @param sheet the reconstructed sheet.
     * @param page zero-based PDF page index.
     */
    static void notePage(SheetModel sheet, int page) {
        for (List<CellModel> row : sheet.rows) {
            for (CellModel cell : row) {
                // Cells that already have a page, or that have no geometry, are left unchanged, so
                // calling this once per page only tags cells added since the last call.
                if (cell != null && cell.srcPage < 0 && !Double.isNaN(cell.srcY0)) {
                    cell.srcPage = page;
                }
            }
        }
    }

    /**
     * Record the page and Y position of a line on all its cells.
     *
     * @param row the sheet row of the line.
     * @param page zero-based PDF page index.
     * @param y Y of the line; NaN, infinite or huge values are ignored.
     */
    static void noteLine(List<CellModel> row, int page, double y) {
        // The upper bound rejects sentinel-like Y values such as Double.MAX_VALUE before they get
        // into srcY0 and srcY1 and spoil nearest-row searches.
        if (Double.isNaN(y) || Double.isInfinite(y) || y >= Double.MAX_VALUE / 2) {
            return;
        }
        for (CellModel cell : row) {
            if (cell != null) {
                cell.srcPage = page;
                cell.srcY0 = y;
                // A line has no height, so srcY0 equals srcY1 and the row's midpoint is the line's
                // Y.
                cell.srcY1 = y;
            }
        }
    }

    // One contiguous block of new rows, inserted while laying out one page.
    private static final class Block {
        final SheetModel sheet;
        final int page;
        final double top;
        List<CellModel> first;
        int count;

        Block(SheetModel sheet, int page, double top) {
            this.sheet = sheet;
            this.page = page;
            this.top = top;
        }
    }

    /**
     * Place the harvested pictures onto the sheets.
     *
     * @param sheets the reconstructed sheets.
     * @param pageImages page index -> pictures.
     * @param pageCount total PDF pages (watermark detection share).
     */
    static void place(List<SheetModel> sheets, Map<Integer, List<PosImage>> pageImages, int pageCount) {
        if (pageImages.isEmpty() || sheets.isEmpty()) {
            return;
        }
        // Watermark keys are counted over all pages before anything is placed, so the first
        // occurrence of a watermark is dropped as well.
        Set<String> watermarks = watermarks(pageImages, pageCount);
        SheetModel text = null;
        for (SheetModel s : sheets) {
            if (s.freeform) {
                text = s;
            }
        }
        final List<Block> blocks = new ArrayList<>();
        final Set<String> seen = new HashSet<>();
        // The TreeMap walks pages in ascending order, which anchorInText relies on when it inserts
        // rows before later pages.
        for (Map.Entry<Integer, List<PosImage>> e : new TreeMap<>(pageImages).entrySet()) {
            int page = e.getKey();
            List<PosImage> imgs = new ArrayList<>(e.getValue());
            // Pictures are sorted by Y so that, within a page, a higher picture opens a row block
            // before a lower one can fall into it.
            imgs.sort(Comparator.comparingDouble((PosImage i) -> i.y).thenComparingDouble(i -> i.x));
            for (PosImage img : imgs) {
                if (img.data == null || img.width <= 0 || img.height <= 0) {
                    continue;
                }
                final String key = key(img);
                // seen.add runs only for pictures that are not watermarks, and a repeat with the
                // same data instance and rounded rect is placed once across all pages.
                if (watermarks.contains(key) || !seen.add(key)) {
                    continue;
                }
                SheetImage si = new SheetImage();
                si.data = img.data;
                si.ext = img.ext;
                si.widthPt = img.width;
                si.heightPt = img.height;
                si.alpha = img.alpha;
                SheetModel tab = bestTable(sheets, page, img);
                if (tab != null) {
                    anchorInTable(tab, page, img, si);
                    add(tab, si);
                    continue;
                }
                // Text from the same page takes precedence over the nearest table, so the picture
                // keeps its reading-order position among the lines.
                if (text != null && hasRowsOf(text, page)) {
                    anchorInText(text, page, img, si, blocks, false);
                    add(text, si);
                    continue;
                }
                tab = nearestTable(sheets, page, img);
                if (tab != null) {
                    anchorBeside(tab, page, img, si);
                    add(tab, si);
                    continue;
                }
                if (text != null) {
                    anchorInText(text, page, img, si, blocks, true);
                    add(text, si);
                    continue;
                }
                SheetModel any = firstWithRows(sheets);
                if (any != null) {
                    si.row = any.rows.get(0);
                    // Columns are counted from zero, so columns(any) + 1 leaves one empty column
                    // between the sheet content and the picture.
                    si.col = columns(any) + 1;
                    add(any, si);
                }
            }
        }
    }

    // Picture identity for de-duplication: data instance + rounded rect.
    private static String key(PosImage img) {
        // The identity hash ties the key to the byte array instance and not its contents, so equal
        // bytes decoded twice count as different pictures.
        return System.identityHashCode(img.data) + "@"
                + Math.round(img.x) + "," + Math.round(img.y) + ","
                + Math.round(img.width) + "x" + Math.round(img.height);
    }

    // A picture counts as a watermark when it is low-alpha and re-used on
    // enough distinct pages.
    static Set<String> watermarks(Map<Integer, List<PosImage>> pageImages, int pageCount) {
        Map<String, Set<Integer>> pagesOf = new HashMap<>();
        for (Map.Entry<Integer, List<PosImage>> e : pageImages.entrySet()) {
            for (PosImage img : e.getValue()) {
                if (img.data != null && img.alpha < WATERMARK_ALPHA) {
                    pagesOf.computeIfAbsent(key(img), k -> new HashSet<>()).add(e.getKey());
                }
            }
        }
        // need is at least 2, so one picture on a single page is never a watermark. For example, 7
        // pages give ceil(0.5 * 7) = 4 pages.
        int need = Math.max(2, (int) Math.ceil(WATERMARK_PAGE_SHARE * Math.max(pageCount, pageImages.size())));
        Set<String> out = new HashSet<>();
        for (Map.Entry<String, Set<Integer>> e : pagesOf.entrySet()) {
            if (e.getValue().size() >= need) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    private static void add(SheetModel sheet, SheetImage si) {
        // Pictures that found no anchor row are dropped here without further notice.
        if (si.row == null) {
            return;
        }
        if (sheet.images == null) {
            sheet.images = new ArrayList<>();
        }
        sheet.images.add(si);
    }

    // A cell belongs to a page only when geometry was captured for that page.
    private static boolean on(CellModel c, int page) {
        return c != null && c.srcPage == page && !Double.isNaN(c.srcY0);
    }

    private static boolean hasRowsOf(SheetModel sheet, int page) {
        for (List<CellModel> row : sheet.rows) {
            for (CellModel c : row) {
                if (on(c, page)) {
                    return true;
                }
            }
        }
        return false;
    }

    // The table (geometry sheet) whose bounding box overlaps the image most.
    private static SheetModel bestTable(List<SheetModel> sheets, int page, PosImage img) {
        SheetModel best = null;
        double bestArea = 0;
        for (SheetModel s : sheets) {
            if (s.freeform) {
                continue;
            }
            double x0 = Double.MAX_VALUE;
            double y0 = Double.MAX_VALUE;
            double x1 = -Double.MAX_VALUE;
            double y1 = -Double.MAX_VALUE;
            for (List<CellModel> row : s.rows) {
                for (CellModel c : row) {
                    // Line-only cells have NaN srcX0 and are left out, so only table cells form
                    // the bounding box.
                    if (on(c, page) && !Double.isNaN(c.srcX0)) {
                        x0 = Math.min(x0, c.srcX0);
                        x1 = Math.max(x1, c.srcX1);
                        y0 = Math.min(y0, c.srcY0);
                        y1 = Math.max(y1, c.srcY1);
                    }
                }
            }
            // When the page has no cells, the box stays at +MAX/-MAX and w is negative, so the
            // sheet is never chosen.
            double w = Math.min(x1, img.x + img.width) - Math.max(x0, img.x);
            double h = Math.min(y1, img.y + img.height) - Math.max(y0, img.y);
            // A strict greater-than means a tie in area keeps the earlier sheet.
            if (w > 0 && h > 0 && w * h > bestArea) {
                bestArea = w * h;
                best = s;
            }
        }
        return best;
    }

    // The table whose rows on the page lie nearest the image in Y.
    private static SheetModel nearestTable(List<SheetModel> sheets, int page, PosImage img) {
        SheetModel best = null;
        double bestDist = Double.MAX_VALUE;
        for (SheetModel s : sheets) {
            if (s.freeform) {
                continue;
            }
            for (List<CellModel> row : s.rows) {
                CellModel c = geometryCell(row, page);
                if (c == null) {
                    continue;
                }
                double d = Math.abs((c.srcY0 + c.srcY1) / 2 - img.y);
                if (d < bestDist) {
                    bestDist = d;
                    best = s;
                }
            }
        }
        return best;
    }

    private static SheetModel firstWithRows(List<SheetModel> sheets) {
        for (SheetModel s : sheets) {
            if (!s.rows.isEmpty()) {
                return s;
            }
        }
        return null;
    }

    private static CellModel geometryCell(List<CellModel> row, int page) {
        for (CellModel c : row) {
            if (on(c, page)) {
                return c;
            }
        }
        return null;
    }

    private static int columns(SheetModel sheet) {
        int n = sheet.colWidthsPt != null ? sheet.colWidthsPt.length : 0;
        for (List<CellModel> row : sheet.rows) {
            n = Math.max(n, row.size());
        }
        return n;
    }

    // Row: the first whose captured geometry covers the top edge;
    // otherwise the last one with geometry on the page.
    private static void anchorRow(SheetModel sheet, int page, double top, SheetImage si) {
        List<CellModel> last = null;
        CellModel lastCell = null;
        for (List<CellModel> row : sheet.rows) {
            CellModel c = geometryCell(row, page);
            if (c == null) {
                continue;
            }
            // The second test applies only to the first geometry row, so a picture above the table
            // anchors to the top row with rowFrac 0.
            if (top < c.srcY1 || last == null && top < c.srcY0) {
                si.row = row;
                double h = c.srcY1 - c.srcY0;
                si.rowFrac = h > 0 ? clamp((top - c.srcY0) / h) : 0d;
                return;
            }
            last = row;
            lastCell = c;
        }
        if (last != null) {
            si.row = last;
            double h = lastCell.srcY1 - lastCell.srcY0;
            si.rowFrac = h > 0 ? clamp((top - lastCell.srcY0) / h) : 0d;
        }
    }

    /**
     * Anchor by Y within a table, assigning the column by the image's own X
     * relative to the table's column edges, and the part of the picture
     * beyond the last known column as whole default column widths.
     */
    private static void anchorInTable(SheetModel sheet, int page, PosImage img, SheetImage si) {
        anchorRow(sheet, page, img.y, si);
        // Column edges: first from cells on this page, then from any page.
        int cols = columns(sheet);
        double[] x0 = new double[cols];
        double[] x1 = new double[cols];
        Arrays.fill(x0, Double.NaN);
        Arrays.fill(x1, Double.NaN);
        // Pass 0 takes only edges from this page and pass 1 fills remaining gaps from any page.
        // Edges found in pass 0 are never overwritten.
        for (int pass = 0; pass < 2; pass++) {
            for (List<CellModel> row : sheet.rows) {
                for (int j = 0; j < row.size() && j < cols; j++) {
                    CellModel c = row.get(j);
                    if (c != null && !Double.isNaN(c.srcX0) && Double.isNaN(x0[j])
                            && (pass == 1 || c.srcPage == page)) {
                        x0[j] = c.srcX0;
                        x1[j] = c.srcX1;
                    }
                }
            }
        }
        // In right-to-left sheets the picture's right edge decides the column, and the offset is
        // taken from the cell's right edge.
        double edge = sheet.rightToLeft ? img.x + img.width : img.x;
        si.fromRight = sheet.rightToLeft;
        int lastKnown = -1;
        for (int j = 0; j < cols; j++) {
            if (Double.isNaN(x0[j])) {
                continue;
            }
            boolean inside = sheet.rightToLeft
                    ? edge > x0[j] && edge <= x1[j]
                    : edge >= x0[j] && edge < x1[j];
            if (inside) {
                si.col = j;
                si.colFrac = clamp((edge - x0[j]) / Math.max(1e-6, x1[j] - x0[j]));
                return;
            }
            // A picture starting in the gap before the next known column, or left of the first
            // one, snaps to that column with offset 0.
            if (edge < x0[j]) {
                si.col = j;
                si.colFrac = 0d;
                return;
            }
            lastKnown = j;
        }
        if (lastKnown >= 0) {
            double past = edge - x1[lastKnown];
            int extra = (int) Math.floor(past / DEFAULT_COL_PT);
            // For example, with cols 5, lastKnown 4 and past 100, extra is 2, so the picture goes
            // to column 7 with colFrac (100 - 96) / 48 ≈ 0.083.
            si.col = Math.max(lastKnown + 1, cols) + extra;
            si.colFrac = clamp((past - extra * DEFAULT_COL_PT) / DEFAULT_COL_PT);
        }
    }

    private static void anchorBeside(SheetModel sheet, int page, PosImage img, SheetImage si) {
        double best = Double.MAX_VALUE;
        for (List<CellModel> row : sheet.rows) {
            CellModel c = geometryCell(row, page);
            if (c == null) {
                continue;
            }
            double d = Math.abs((c.srcY0 + c.srcY1) / 2 - img.y);
            if (d < best) {
                best = d;
                si.row = row;
            }
        }
        si.col = columns(sheet) + 1;
        si.colFrac = 0d;
    }

    /**
     * Anchor into a freeform text sheet. A picture falling into a block of
     * rows already inserted on the same page reuses it (growing the block to
     * the picture's bottom); otherwise a fresh block of rows is inserted
     * before the first row of a later page, or, unless {@code byPage}, before
     * the first row of the same page lying below the picture's Y.
     */
    private static void anchorInText(SheetModel sheet, int page, PosImage img,
                                     SheetImage si, List<Block> blocks, boolean byPage) {
        for (Block b : blocks) {
            if (b.sheet == sheet && b.page == page && img.y >= b.top
                    && img.y < b.top + b.count * DEFAULT_ROW_PT) {
                // The row offset within the block is whole DEFAULT_ROW_PT steps from the block
                // top. For example, a picture 31pt below the top goes 2 rows in.
                int at = indexOf(sheet.rows, b.first) + (int) Math.floor((img.y - b.top) / DEFAULT_ROW_PT);
                si.row = sheet.rows.get(at);
                // Growing the block inserts rows after its current end, which shifts the indexes
                // of all later rows. Blocks are therefore found again by identity through indexOf
                // and never by a stored index.
                grow(b, img.y + img.height);
                column(img, si);
                return;
            }
        }

        int at = sheet.rows.size();
        for (int r = 0; r < sheet.rows.size(); r++) {
            CellModel c = firstWithPage(sheet.rows.get(r));
            if (c != null
                    && (c.srcPage > page || !byPage && c.srcPage == page && c.srcY0 > img.y)) {
                at = r;
                break;
            }
        }
        Block b = new Block(sheet, page, img.y);
        // At least one row is inserted. For example, a picture 40pt high gets ceil(40 / 15) = 3
        // rows.
        int n = Math.max(1, (int) Math.ceil(img.height / DEFAULT_ROW_PT));
        List<List<CellModel>> fresh = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            fresh.add(new ArrayList<>());
        }
        sheet.rows.addAll(at, fresh);
        b.first = fresh.get(0);
        b.count = n;
        blocks.add(b);
        si.row = b.first;
        column(img, si);
    }

    private static void grow(Block b, double bottom) {
        // need is counted from the block top, so a picture reusing the block extends it to cover
        // its own bottom edge.
        int need = (int) Math.ceil((bottom - b.top) / DEFAULT_ROW_PT);
        if (need <= b.count) {
            return;
        }
        int at = indexOf(b.sheet.rows, b.first) + b.count;
        for (int i = b.count; i < need; i++) {
            b.sheet.rows.add(at++, new ArrayList<>());
        }
        b.count = need;
    }

    private static void column(PosImage img, SheetImage si) {
        // Negative X is treated as 0, so the column is never negative.
        int col = (int) Math.floor(Math.max(0, img.x) / DEFAULT_COL_PT);
        si.col = col;
        si.colFrac = clamp((Math.max(0, img.x) - col * DEFAULT_COL_PT) / DEFAULT_COL_PT);
    }

    private static CellModel firstWithPage(List<CellModel> row) {
        for (CellModel c : row) {
            if (c != null && c.srcPage >= 0) {
                return c;
            }
        }
        return null;
    }

    static int indexOf(List<List<CellModel>> rows, List<CellModel> row) {
        for (int i = 0; i < rows.size(); i++) {
            // Rows are compared by identity because empty inserted rows are all equal under
            // List.equals.
            if (rows.get(i) == row) {
                return i;
            }
        }
        return -1;
    }

    private static double clamp(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

}
