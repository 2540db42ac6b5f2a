package org.brarilio.tools.commons.pdf2md;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Assembles character runs and images into a reading-order document model using only
 * geometry: lines (y-cluster), paragraphs (gap + left-edge), dominant-size headings,
 * bullet / numbered list detection, and font-size-based run styling.
 *
 * <p>Tables are included in the flow only when {@link Pdf2MdOptions#detectTables} is set.
 */
final class LayoutReconstructor {

    /** Unicode bullet glyphs we treat as list markers. */
    private static final String BULLET_CHARS = "•‣▪●○◦⁃■·*o-";

    /** A roman numeral (either case) of up to 4999. */
    private static final String ROMAN_NUMERAL =
        "(?=[MDCLXVImdclxvi])M{0,4}(?:CM|CD|D?C{0,3})(?:XC|XL|L?X{0,3})(?:IX|IV|V?I{0,3})";

    private LayoutReconstructor() {
    }

    /**
     * Reconstruct one page.
     *
     * @param runs          positioned runs of the page
     * @param images        positioned image placements
     * @param rules         candidate ruling lines
     * @param fills         candidate filled rects (table cell backgrounds)
     * @param pageWidthPt   page width in points (used by table heuristics)
     * @param pageHeightPt  page height in points (used by table heuristics)
     * @param opts          options controlling heading / list / table heuristics
     * @param footnoteIds   page-local footnote ids (may be empty)
     * @return ordered flow of {@link Para} and {@link Table} entries
     */
    static List<Object> reconstructPage(List<PosRun> runs, List<PosImage> images,
                                                 List<double[]> rules, List<double[]> fills,
                                                 double pageWidthPt, double pageHeightPt,
                                                 Pdf2MdOptions opts,
                                                 Set<Integer> footnoteIds) {
        // The body size and monospace flag are computed from all runs, including those later
        // claimed by tables.
        double bodySize = bodySize(runs);
        boolean bodyIsMonospace = isMonospaceDominant(runs);

        // Ruled tables are detected first, then unruled ones among the remaining runs; runs
        // claimed by a detected table are excluded from paragraph assembly so their text
        // isn't emitted twice.
        List<Table> tables = new ArrayList<>();
        List<PosRun> freeRuns = runs;
        if (opts.detectTables) {
            List<Table> ruled = TableDetector.detectAll(runs, rules, fills, pageWidthPt, pageHeightPt, bodyIsMonospace);
            tables.addAll(ruled);
            // Ruled tables claim runs before the unruled detector runs, so the two detectors never
            // share text.
            freeRuns = excludeClaimed(runs, ruled);
            List<Table> unruled = UnruledTableDetector.detectAll(freeRuns, fills, rules, pageWidthPt, pageHeightPt, bodyIsMonospace);
            tables.addAll(unruled);
            freeRuns = excludeClaimed(freeRuns, unruled);
        }

        ColumnSplit split = opts.detectColumns
            ? detectColumns(freeRuns, bodySize) : null;
        if (split == null) {
            return buildFlow(freeRuns, tables, images, opts, bodySize, bodyIsMonospace,
                footnoteIds);
        }
        // Multi-column page: split into single-column bands and reconstruct each
        // separately — the left column reads in full, then the right column. A side
        // table/image confined to one column joins that column; a full-width one is
        // placed by its vertical position.
        return reconstructColumns(freeRuns, tables, images, split, opts, bodySize,
            bodyIsMonospace, footnoteIds);
    }

    /**
     * Assemble one band of runs (no columns) into a flow: cluster lines, group
     * paragraphs, list handling, code-block merging and TOC table synthesis, then
     * interleave the supplied tables/images by y-position.
     */
    private static List<Object> buildFlow(List<PosRun> runs, List<Table> tables,
                                                   List<PosImage> images, Pdf2MdOptions opts,
                                                   double bodySize, boolean bodyIsMonospace,
                                                   Set<Integer> footnoteIds) {
        // Cluster lines across the band, then group paragraphs.
        List<Line> lines = clusterLines(runs);
        List<Para> paras = groupParagraphs(lines, opts, bodySize, bodyIsMonospace,
            footnoteIds);

        if (opts.detectLists) {
            // Demotion runs before level assignment, so demoted items take no part in list levels.
            demoteChapterHeadingListItems(paras);
            assignListLevels(paras);
        }
        // Code blocks are merged after list handling, so list items never merge into a code block.
        paras = mergeCodeBlocks(paras);

        // Synthesize Markdown tables from TOC entries (lines with ≥4 dots + page ref);
        // the heading directly above the run becomes the table's header.
        List<Object> flow = opts.detectTables ? buildTocTables(paras) : new ArrayList<>(paras);

        // Place explicitly-detected tables and images by y-position.
        for (Table t : tables) {
            insertByY(flow, t, t.y0);
        }
        if (opts.extractImages) {
            for (PosImage img : images) {
                Para imgPara = new Para();
                // An image paragraph is positioned by the image's top y, the same key insertByY
                // uses.
                imgPara.sourceTopYPt = img.y;
                imgPara.runs.add(Run.ofImage(img, null));
                insertByY(flow, imgPara, img.y);
            }
        }
        return flow;
    }

    /**
     * TOC entry: text, dot leader (≥4 dots), then a page number (arabic digits or
     * roman numerals), e.g. {@code Chapter 4 Preaching the Gospel . . . 34}.
     */
    private static final Pattern TOC_ENTRY = Pattern.compile(
        "(.*?)\\s*(?:\\.\\s*){4,}\\s*(\\d{1,4}|" + ROMAN_NUMERAL + ")",
        Pattern.CASE_INSENSITIVE);

    /** A dot leader: four or more dots, optionally separated by whitespace. */
    private static final Pattern DOT_LEADER = Pattern.compile("(?:\\.\\s*){4,}");

    /** Minimum consecutive TOC-like paragraphs to synthesize a table. */
    private static final int TOC_MIN_ROWS = 3;

    /**
     * Rows, tables and images narrower than this fraction of the content width may be
     * assigned to a single column; wider ones are placed by vertical position
     * (see {@link #bucketByY}).
     */
    private static final double COLUMN_NARROW_FRACTION = 0.62;

    private static List<int[]> splitTocEntries(String text) {
        List<int[]> out = new ArrayList<>();
        Matcher m = TOC_ENTRY.matcher(text);
        Matcher leader = DOT_LEADER.matcher(text);
        int n = text.length();
        int pos = 0;
        while (pos < n) {
            // A segment is accepted only when a dot leader exists from pos onward, a TOC_ENTRY
            // match follows, and nothing but whitespace precedes the match. Any other leftover
            // text rejects the whole line with an empty list.
            if (!leader.find(pos) || !m.find(pos) || !text.substring(pos, m.start()).isBlank()) {
                // After the last real entry only whitespace may remain; any other
                // unparsed text means this isn't a TOC line.
                return text.substring(pos).isBlank() ? out : List.of();
            }
            int titleStart = m.start(1);
            // Whitespace is trimmed from the start of the title, so the title slice does not begin
            // with spaces.
            while (titleStart < m.end(1) && Character.isWhitespace(text.charAt(titleStart))) {
                titleStart++;
            }
            // Each entry holds four character offsets into text: the title start and end, then the
            // page-number start and end, as used by sliceRuns.
            out.add(new int[]{titleStart, m.end(1), m.start(2), m.end(2)});
            // Entries are consumed back to back, so one line such as "A .... 3 B .... 7" yields
            // two rows.
            pos = m.end();
        }
        return out;
    }

    /**
     * True if {@code text}, with whitespace removed, ends in a run of three or more dots
     * followed by a page number — a TOC/index line, whether or not
     * {@link #splitTocEntries} could segment it.
     */
    static boolean looksLikeUnsplitTocLine(String text) {
        // All whitespace is removed first, so spaced leaders such as ". . ." and dense ones such
        // as "..." are treated the same.
        String compact = text.replaceAll("\\s+", "");
        // Matches both arabic ("...Title1") and roman ("...TitleI") page-ref fragments.
        return compact.matches(".*\\.{3,}\\d{1,4}")
            || compact.matches("(?i).*\\.{3,}(?=[MDCLXVImdclxvi])M{0,4}(?:CM|CD|D?C{0,3})(?:XC|XL|L?X{0,3})(?:IX|IV|V?I{0,3})");
    }

    /**
     * Group consecutive TOC-candidate paragraphs into a {@link Table} when at least
     * {@link #TOC_MIN_ROWS} rows are found. A heading paragraph immediately above the
     * run supplies the text of the table's header row.
     */
    private static List<Object> buildTocTables(List<Para> paras) {
        List<Object> out = new ArrayList<>();
        int i = 0;
        while (i < paras.size()) {
            int j = i;
            while (j < paras.size() && isTocCandidate(paras.get(j))) {
                j++;
            }
            // Fewer than three consecutive candidates are emitted as ordinary paragraphs.
            if (j - i >= TOC_MIN_ROWS) {
                Para prevPara = i > 0 ? paras.get(i - 1) : null;
                Para caption = prevPara != null
                    && isHeadingStyle(prevPara.style)
                    && !prevPara.text().isBlank()
                    && !looksLikeUnsplitTocLine(prevPara.text())
                    ? prevPara : null;
                out.add(buildTocTable(paras.subList(i, j), caption));
                i = j;
            } else {
                out.add(paras.get(i));
                i++;
            }
        }
        return out;
    }

    private static boolean isHeadingStyle(Para.Style s) {
        return s.ordinal() >= Para.Style.HEADING1.ordinal()
            && s.ordinal() <= Para.Style.HEADING6.ordinal();
    }

    /** A plain paragraph that parses as one or more TOC entries. Code, quote and list
     *  paragraphs and those holding images or footnote references are excluded. */
    private static boolean isTocCandidate(Para p) {
        if (p.style == Para.Style.CODE_BLOCK || p.style == Para.Style.BLOCKQUOTE
            || p.isListItem) {
            return false;
        }
        for (Run r : p.runs) {
            if (r.isImage() || r.footnoteId >= 0) {
                return false;
            }
        }
        return !splitTocEntries(p.text()).isEmpty();
    }

    private static Table buildTocTable(List<Para> group, Para caption) {
        Table t = new Table();
        t.tocSynthesized = true;
        // The table has two columns: titles are left-aligned and page numbers right-aligned.
        t.colAlign = List.of(Table.Align.LEFT, Table.Align.RIGHT);
        List<Table.Cell> header = new ArrayList<>(2);
        Table.Cell titleHeader = new Table.Cell();
        if (caption != null) {
            titleHeader.runs.addAll(sliceRuns(caption.runs, 0, caption.text().length()));
        }
        header.add(titleHeader);
        // The header row always has two cells. The second is empty, and so is the first when there
        // is no caption.
        header.add(new Table.Cell());
        t.rows.add(header);
        for (Para p : group) {
            for (int[] e : splitTocEntries(p.text())) {
                Table.Cell titleCell = new Table.Cell();
                titleCell.runs.addAll(sliceRuns(p.runs, e[0], e[1]));
                Table.Cell pageCell = new Table.Cell();
                pageCell.runs.addAll(sliceRuns(p.runs, e[2], e[3]));
                List<Table.Cell> row = new ArrayList<>(2);
                row.add(titleCell);
                row.add(pageCell);
                t.rows.add(row);
            }
        }
        t.sourceTopYPt = group.get(0).sourceTopYPt;
        t.y0 = group.get(0).sourceTopYPt;
        // y1 is the top of the last row rather than its bottom, so the table's vertical extent is
        // approximate.
        t.y1 = group.get(group.size() - 1).sourceTopYPt;
        return t;
    }

    /** Slice {@code runs} concatenated text into copies covering {@code [fromChar, toChar)}.
     *  Each resulting {@link Run} preserves the source's style flags + hyperlink target. */
    private static List<Run> sliceRuns(List<Run> runs, int fromChar, int toChar) {
        List<Run> out = new ArrayList<>();
        int pos = 0;
        for (Run r : runs) {
            int len = r.text.length();
            // Offsets are clipped to each run's own span. For example, with runs "Intro" and "
            // .... 5", the range [7, 12) takes "...." from the second run only.
            int segStart = Math.max(fromChar, pos);
            int segEnd = Math.min(toChar, pos + len);
            if (segStart < segEnd) {
                Run copy = Run.ofText(
                    r.text.substring(segStart - pos, segEnd - pos), r.bold, r.italic, r.strike);
                copy.code = r.code;
                copy.vertAlign = r.vertAlign;
                copy.linkUri = r.linkUri;
                copy.linkTargetPage = r.linkTargetPage;
                out.add(copy);
            }
            pos += len;
        }
        return out;
    }

    /** A detected two-column layout: a vertical gutter between two text columns whose
     *  content spans {@code [colStartY, colEndY]} (page y, top-origin). Content entirely
     *  above/below that band is full-width (banner / headings / title page). */
    private static final class ColumnSplit {
        double gutterX;
        double contentWidth;
        double colStartY;
        double colEndY;
    }

    /** Group non-blank runs into visual rows (runs whose y rounds to the same multiple of
     *  {@code rowH}), ordered top to bottom. */
    private static Map<Long, List<PosRun>> groupIntoRows(List<PosRun> runs, double rowH) {
        Map<Long, List<PosRun>> rows = new TreeMap<>();
        for (PosRun r : runs) {
            if (r.text == null || r.text.isBlank()) {
                continue;
            }
            // Rows are buckets of y / rowH rounded. Two runs in the same visual line can still
            // fall into neighbouring rows if they straddle a bucket edge.
            long rowId = Math.round(r.y / rowH);
            rows.computeIfAbsent(rowId, k -> new ArrayList<>()).add(r);
        }
        return rows;
    }

    /** Detect a two-column layout: a horizontal valley that is empty across most of the
     *  page's rows and straddled by rows on both sides. Returns {@code null} for
     *  single-column pages, sparse pages, or anything that fails a gate. */
    private static ColumnSplit detectColumns(List<PosRun> runs, double bodySize) {
        if (bodySize <= 0) {
            return null;
        }
        double contentLeft = Double.MAX_VALUE;
        double contentRight = -Double.MAX_VALUE;
        int realCount = 0;
        for (PosRun r : runs) {
            if (r.text == null || r.text.isBlank()) {
                continue;
            }
            realCount++;
            contentLeft = Math.min(contentLeft, r.x);
            contentRight = Math.max(contentRight, r.x + r.width);
        }
        double contentWidth = contentRight - contentLeft;
        // At least 20 non-blank runs and a 200pt content span are needed before columns are
        // considered.
        if (realCount < 20 || contentWidth < 200) {
            return null; // too little content / too narrow to hold two columns
        }

        double rowH = Math.max(2.0, bodySize * 0.5);
        Map<Long, List<PosRun>> rows = groupIntoRows(runs, rowH);
        if (rows.size() < 8) {
            return null; // not enough extent for two columns to be meaningful
        }

        // Occupancy: the number of rows touching each 2pt horizontal bin. Counting rows
        // (not characters) keeps dense prose columns from masking the gap: in a two-column
        // page the gutter is empty across essentially every row, while in normal text it
        // is occupied by lines that span it.
        double binPt = 2.0;
        // This caps the bin array at about 65536 entries, since each bin is 2pt wide.
        if (contentWidth / binPt >= 65536) {
            return null; // pathological spread; avoid allocating a huge bin grid
        }
        int bins = (int) Math.ceil(contentWidth / binPt) + 1;
        int[] rowsCovering = new int[bins];
        for (List<PosRun> row : rows.values()) {
            // Each row marks a bin at most once, so the count is of rows, not of runs.
            boolean[] touched = new boolean[bins];
            for (PosRun r : row) {
                // Bin indices are clamped to the grid, so a run at the far right edge still marks
                // the last bin.
                int b0 = Math.max(0, (int) ((r.x - contentLeft) / binPt));
                int b1 = Math.min(bins - 1, (int) ((r.x + r.width - contentLeft) / binPt));
                for (int b = b0; b <= b1; b++) {
                    touched[b] = true;
                }
            }
            for (int b = 0; b < bins; b++) {
                if (touched[b]) {
                    rowsCovering[b]++;
                }
            }
        }

        // The gutter may be crossed by up to ~5% of the rows (e.g. full-width headings);
        // the widest such valley wins.
        int allowedRows = (int) Math.round(0.05 * rows.size());
        // The gutter must be at least about 1.2 em wide. For example, with an 11pt body that is
        // round(6.6) = 7 bins, or 14pt.
        int minGutterBins = Math.max(1, (int) Math.round(1.2 * bodySize / binPt));
        int bestStart = -1;
        int bestLen = 0;
        int i = 0;
        while (i < bins) {
            if (rowsCovering[i] <= allowedRows) {
                int start = i;
                while (i < bins && rowsCovering[i] <= allowedRows) {
                    i++;
                }
                // Only a strictly longer valley replaces the best one, so among equal-length
                // valleys the leftmost wins.
                if (i - start > bestLen) {
                    bestLen = i - start;
                    bestStart = start;
                }
            } else {
                i++;
            }
        }
        if (bestStart < 0 || bestLen < minGutterBins) {
            return null; // no wide-enough valley: single column
        }
        // The gutter line is placed at the middle of the widest valley.
        double gutterX = contentLeft + (bestStart + bestLen / 2.0) * binPt;

        // The valley must sit in the interior, not at a page edge (that would be ordinary
        // indentation / a large left margin).
        double gutterFrac = (gutterX - contentLeft) / contentWidth;
        // Example: with content from 50 to 550pt, a gutter at 100pt gives a fraction of 0.10 and
        // is rejected.
        if (gutterFrac < 0.15 || gutterFrac > 0.85) {
            return null;
        }

        // Both columns must carry real prose: a substantial share of rows straddle the
        // gutter (text on the left AND on the right). A sparse page whose column 1 is
        // near-empty fails this and stays single-column.
        int rowsBothSides = 0;
        double colStartY = Double.MAX_VALUE;
        double colEndY = -Double.MAX_VALUE;
        for (List<PosRun> row : rows.values()) {
            boolean left = false;
            boolean right = false;
            // A row's y is taken from its first run, which is the first one added in input order.
            double rowY = row.get(0).y;
            for (PosRun r : row) {
                // Runs are assigned to a side by their horizontal center.
                if (r.x + r.width / 2.0 < gutterX) {
                    left = true;
                } else {
                    right = true;
                }
            }
            if (left && right) {
                rowsBothSides++;
                colStartY = Math.min(colStartY, rowY);
                // The column band spans from the first to the last row that straddles the gutter.
                // Everything outside the band, plus the yTol margin, is treated as full width.
                colEndY = Math.max(colEndY, rowY);
            }
        }
        // At least four rows, and at least 30% of all rows, must have text on both sides.
        if (rowsBothSides < Math.max(4, rows.size() * 0.30)) {
            return null;
        }

        ColumnSplit cs = new ColumnSplit();
        cs.gutterX = gutterX;
        cs.contentWidth = contentWidth;
        cs.colStartY = colStartY;
        cs.colEndY = colEndY;
        return cs;
    }

    /** Reconstruct a two-column page: content is distributed into bands above the columns,
     *  the left column, the right column, wide content within the column band, and
     *  content below; each band is reconstructed on its own and emitted in that order. */
    private static List<Object> reconstructColumns(List<PosRun> freeRuns, List<Table> tables,
                                                    List<PosImage> images, ColumnSplit split,
                                                    Pdf2MdOptions opts, double bodySize,
                                                    boolean bodyIsMonospace,
                                                    Set<Integer> footnoteIds) {
        // The band edges are widened by max(10pt, 1.5 em). For example, with a 12pt body that is
        // 18pt.
        double yTol = Math.max(10.0, 1.5 * bodySize);

        // Classify rows: a row with text on both sides of the gutter is split between the
        // two columns; a narrow row joins the column it sits in; a wide row is placed by
        // its vertical position.
        double rowH = Math.max(2.0, bodySize * 0.5);
        List<PosRun> beforeR = new ArrayList<>();
        List<PosRun> leftR = new ArrayList<>();
        List<PosRun> rightR = new ArrayList<>();
        List<PosRun> withinR = new ArrayList<>();
        List<PosRun> afterR = new ArrayList<>();

        for (List<PosRun> row : groupIntoRows(freeRuns, rowH).values()) {
            List<PosRun> leftPart = new ArrayList<>();
            List<PosRun> rightPart = new ArrayList<>();
            double rowLeft = Double.MAX_VALUE;
            double rowRight = -Double.MAX_VALUE;
            double rowY = row.get(0).y;
            for (PosRun r : row) {
                (r.x + r.width / 2.0 < split.gutterX ? leftPart : rightPart).add(r);
                rowLeft = Math.min(rowLeft, r.x);
                rowRight = Math.max(rowRight, r.x + r.width);
            }
            // A row with text on both sides is split, with each side's runs going to its own
            // column.
            if (!leftPart.isEmpty() && !rightPart.isEmpty()) {
                leftR.addAll(leftPart);
                rightR.addAll(rightPart);
            } else if (rowRight - rowLeft
                    < COLUMN_NARROW_FRACTION * split.contentWidth) {
                // A narrow one-sided row belongs to the column on its side.
                (leftPart.isEmpty() ? rightR : leftR).addAll(row);
            } else {
                bucketByY(rowY, split, yTol, beforeR, withinR, afterR).addAll(row);
            }
        }
        // Whitespace-only runs (skipped by groupIntoRows) are placed by position.
        for (PosRun r : freeRuns) {
            if (r.text != null && !r.text.isBlank()) {
                continue;
            }
            if (r.y < split.colStartY - yTol) {
                beforeR.add(r);
            } else if (r.y > split.colEndY + yTol) {
                afterR.add(r);
            } else {
                (r.x + r.width / 2.0 < split.gutterX ? leftR : rightR).add(r);
            }
        }

        // Tables: a narrow one inside the band joins its column, otherwise it's bucketed
        // by vertical position.
        List<Table> beforeT = new ArrayList<>();
        List<Table> leftT = new ArrayList<>();
        List<Table> rightT = new ArrayList<>();
        List<Table> withinT = new ArrayList<>();
        List<Table> afterT = new ArrayList<>();
        for (Table t : tables) {
            boolean narrow = t.x1 - t.x0 < COLUMN_NARROW_FRACTION * split.contentWidth;
            double cy = (t.y0 + t.y1) / 2.0;
            // A table joins a column only when it is narrow and its vertical center lies within
            // the widened band.
            if (narrow && cy >= split.colStartY - yTol && cy <= split.colEndY + yTol) {
                (centerX(t.x0, t.x1) < split.gutterX ? leftT : rightT).add(t);
            } else {
                bucketByY(cy, split, yTol, beforeT, withinT, afterT).add(t);
            }
        }
        // Images follow the same rule, sized by their placement on the page.
        List<PosImage> beforeI = new ArrayList<>();
        List<PosImage> leftI = new ArrayList<>();
        List<PosImage> rightI = new ArrayList<>();
        List<PosImage> withinI = new ArrayList<>();
        List<PosImage> afterI = new ArrayList<>();
        for (PosImage img : images) {
            boolean narrow = img.widthPt < COLUMN_NARROW_FRACTION * split.contentWidth;
            double cy = img.y + img.heightPt / 2.0;
            if (narrow && cy >= split.colStartY - yTol && cy <= split.colEndY + yTol) {
                (centerX(img.x, img.x + img.widthPt) < split.gutterX ? leftI : rightI).add(img);
            } else {
                bucketByY(cy, split, yTol, beforeI, withinI, afterI).add(img);
            }
        }

        // Full-width leading content (e.g. the banner above the columns), then the left
        // column, then the right, then wide content within the column band, then
        // full-width trailing content. The first paragraph of the right column is marked
        // with startsSideColumn.
        List<Object> flow = new ArrayList<>();
        // Each band is reconstructed on its own, so a paragraph split between bands never merges
        // across them.
        flow.addAll(buildFlow(beforeR, beforeT, beforeI, opts, bodySize, bodyIsMonospace,
            footnoteIds));
        flow.addAll(buildFlow(leftR, leftT, leftI, opts, bodySize, bodyIsMonospace,
            footnoteIds));
        List<Object> rightFlow = buildFlow(rightR, rightT, rightI, opts, bodySize,
            bodyIsMonospace, footnoteIds);
        // Only a Para can carry the marker. If the right column starts with a table, nothing is
        // marked.
        if (!rightFlow.isEmpty() && rightFlow.get(0) instanceof Para firstRight) {
            firstRight.startsSideColumn = true;
        }
        flow.addAll(rightFlow);
        flow.addAll(buildFlow(withinR, withinT, withinI, opts, bodySize, bodyIsMonospace,
            footnoteIds));
        flow.addAll(buildFlow(afterR, afterT, afterI, opts, bodySize, bodyIsMonospace,
            footnoteIds));
        return flow;
    }

    private static double centerX(double x0, double x1) {
        return (x0 + x1) / 2.0;
    }

    private static <T> List<T> bucketByY(double y, ColumnSplit split, double yTol,
                                                  List<T> before, List<T> within, List<T> after) {
        if (y < split.colStartY - yTol) {
            return before;
        }
        if (y > split.colEndY + yTol) {
            return after;
        }
        return within;
    }

    /** Drop the runs that lie inside any of the detected table bounding boxes so paragraph
     *  assembly doesn't double-emit the same cells. A 1pt tolerance covers runs sitting
     *  right on the table outline. */
    private static List<PosRun> excludeClaimed(List<PosRun> runs, List<Table> tables) {
        // Returns the same list object when no table was found.
        if (tables.isEmpty()) {
            return runs;
        }
        List<PosRun> out = new ArrayList<>();
        for (PosRun r : runs) {
            double cx = r.x + r.width / 2.0;
            double cy = r.y;
            boolean claimed = false;
            for (Table t : tables) {
                // Claiming uses the run's horizontal center and its y position, with a 1pt margin
                // around each table.
                if (cx >= t.x0 - 1.0 && cx <= t.x1 + 1.0 && cy >= t.y0 - 1.0 && cy <= t.y1 + 1.0) {
                    claimed = true;
                    break;
                }
            }
            if (!claimed) {
                out.add(r);
            }
        }
        return out;
    }

    private static void insertByY(List<Object> flow, Object item, double y) {
        int idx = flow.size();
        for (int i = 0; i < flow.size(); i++) {
            Object o = flow.get(i);
            double existingY;
            if (o instanceof Para p) {
                existingY = p.sourceTopYPt;
            } else if (o instanceof Table t) {
                existingY = t.y0;
            } else {
                // Entries that are neither paragraphs nor tables count as y = 0 and never push an
                // insertion ahead of them.
                existingY = 0;
            }
            // The item is inserted before the first entry strictly below it, so items at equal y
            // keep their insertion order and come after existing entries.
            if (existingY > y) {
                idx = i;
                break;
            }
        }
        flow.add(idx, item);
    }

    static final class Line {
        double baseline;        // dominant run's baseline (so superscripts don't claim the row)
        double left;
        double right;
        double maxSize;         // dominant run's font size
        final List<PosRun> runs = new ArrayList<>();
    }

    static List<Line> clusterLines(List<PosRun> runs) {
        List<PosRun> sorted = new ArrayList<>();
        for (PosRun r : runs) {
            if (r.text == null || r.text.isEmpty()) {
                continue;
            }
            sorted.add(r);
        }
        sorted.sort((a, b) -> {
            int c = Double.compare(a.y, b.y);
            return c != 0 ? c : Double.compare(a.x, b.x);
        });

        List<Line> lines = new ArrayList<>();
        Line cur = null;
        for (PosRun r : sorted) {
            boolean startNew = cur == null;
            if (cur != null) {
                // Same line if baselines are within ~half the larger font size.
                double tol = 0.5 * Math.max(cur.maxSize, r.fontSizePt);
                double bigSize = Math.max(cur.maxSize, r.fontSizePt);
                double smallSize = Math.min(cur.maxSize, r.fontSizePt);
                // Runs whose font sizes differ by a factor of 3 or more don't share a line.
                boolean sizeMismatch = smallSize > 0 && bigSize >= 3.0 * smallSize;
                // A much smaller run lying more than 0.3 em past the current baseline
                // starts a line of its own instead of joining this one.
                boolean raised = r.fontSizePt <= 0.6 * cur.maxSize
                    && (r.y - cur.baseline) > 0.3 * cur.maxSize;
                startNew = raised || sizeMismatch || Math.abs(r.y - cur.baseline) > tol;
            }
            if (startNew) {
                if (cur != null) {
                    finishLine(cur, lines);
                }
                cur = new Line();
            }
            cur.runs.add(r);
            // While a line is being built, the largest run seen so far sets the baseline.
            // finishLine then recomputes it from significant runs only.
            if (r.fontSizePt >= cur.maxSize) {
                cur.baseline = r.y;
                cur.maxSize = r.fontSizePt;
            }
        }
        if (cur != null) {
            finishLine(cur, lines);
        }
        return lines;
    }

    private static void finishLine(Line line, List<Line> out) {
        line.runs.sort((a, b) -> Double.compare(a.x, b.x));
        // Whitespace-only runs far from their neighbours don't take part in choosing the
        // line's dominant run.
        List<PosRun> significant = new ArrayList<>();
        for (int i = 0; i < line.runs.size(); i++) {
            PosRun r = line.runs.get(i);
            if (!r.text.isBlank()) {
                significant.add(r);
                continue;
            }
            double gapBefore = (i > 0)
                ? r.x - (line.runs.get(i - 1).x + line.runs.get(i - 1).width) : 0;
            double gapAfter = (i < line.runs.size() - 1)
                ? line.runs.get(i + 1).x - (r.x + r.width) : 0;
            double gap = Math.max(gapBefore, gapAfter);
            // Keep a blank only while its gap stays within a word-gap-like distance.
            if (gap <= Math.max(1.6 * r.fontSizePt, 9.0)) {
                significant.add(r);
            }
        }
        // If every run was dropped, all runs are used, so a dominant run always exists.
        if (significant.isEmpty()) {
            significant = line.runs;
        }
        // The line's dominant run drives its baseline and size: the run with the largest
        // font size, width breaking ties.
        PosRun dominant = significant.get(0);
        for (PosRun r : significant) {
            if (r.fontSizePt > dominant.fontSizePt
                || (r.fontSizePt == dominant.fontSizePt && r.width > dominant.width)) {
                dominant = r;
            }
        }
        line.baseline = dominant.y;
        line.maxSize = dominant.fontSizePt;
        line.left = line.runs.get(0).x;
        PosRun last = line.runs.get(line.runs.size() - 1);
        line.right = last.x + last.width;
        out.add(line);
    }

    static double bodySize(List<PosRun> runs) {
        Map<Double, Integer> weight = new HashMap<>();
        for (PosRun r : runs) {
            if (r.text == null) {
                continue;
            }
            int chars = 0;
            for (int i = 0; i < r.text.length(); i++) {
                if (!Character.isWhitespace(r.text.charAt(i))) {
                    chars++;
                }
            }
            if (chars == 0) {
                continue;
            }
            // Sizes are bucketed to the nearest 0.5pt. For example, 10.3pt becomes 10.5pt and
            // 10.2pt becomes 10.0pt.
            double bucket = Math.round(r.fontSizePt * 2.0) / 2.0;
            weight.merge(bucket, chars, Integer::sum);
        }
        // Returns 12 when there is no non-blank text. Ties go to whichever bucket the HashMap
        // yields first.
        double best = 12.0;
        double bestW = -1;
        for (Map.Entry<Double, Integer> e : weight.entrySet()) {
            if (e.getValue() > bestW) {
                bestW = e.getValue();
                best = e.getKey();
            }
        }
        return best;
    }

    private static boolean isMonospaceDominant(List<PosRun> runs) {
        int mono = 0;
        int total = 0;
        for (PosRun r : runs) {
            if (r.text == null) {
                continue;
            }
            int chars = 0;
            for (int i = 0; i < r.text.length(); i++) {
                if (!Character.isWhitespace(r.text.charAt(i))) {
                    chars++;
                }
            }
            total += chars;
            if (r.monospace) {
                mono += chars;
            }
        }
        // Monospace must cover strictly more than half of the non-blank characters (integer
        // halving). For example, 6 of 11 qualifies and 5 of 10 does not.
        return total > 0 && mono > total / 2;
    }

    static List<Para> groupParagraphs(List<Line> lines, Pdf2MdOptions opts, double bodySize,
                                               boolean bodyIsMonospace,
                                               Set<Integer> footnoteIds) {
        List<Para> paras = new ArrayList<>();
        if (lines.isEmpty()) {
            return paras;
        }

        List<Double> lefts = new ArrayList<>();
        List<Double> rights = new ArrayList<>();
        for (Line l : lines) {
            lefts.add(l.left);
            rights.add(l.right);
        }
        Collections.sort(lefts);
        Collections.sort(rights);
        // The 15th and 85th percentiles are used instead of the minimum and maximum, so a few
        // outdented or overlong lines do not shift the reference margins.
        double alignLeft = percentile(lefts, 0.15);
        double alignRight = percentile(rights, 0.85);
        double blockLeft = lefts.get(0);
        double blockRight = rights.get(rights.size() - 1);
        double colWidth = Math.max(1.0, blockRight - blockLeft);
        // A line is ragged when it stops well short of the wrap margin.
        double raggedTol = Math.max(0.20 * colWidth, 6.0 * bodySize);
        double wrapRight = alignRight;

        // Baseline cadence estimated from the block's own consecutive-line deltas; it
        // helps detect breaks that single-spacing alone would hide.
        double blockPitch = 0;
        // At least five lines are needed before the block's own line spacing is trusted.
        if (lines.size() >= 5) {
            List<Double> deltas = new ArrayList<>();
            for (int i = 1; i < lines.size(); i++) {
                double d = lines.get(i).baseline - lines.get(i - 1).baseline;
                if (d > 0) {
                    deltas.add(d);
                }
            }
            if (!deltas.isEmpty()) {
                Collections.sort(deltas);
                double median = deltas.get(deltas.size() / 2);
                // Only adopt the cadence when it is plausibly continuous single-spacing.
                if (median <= 1.85 * bodySize) {
                    blockPitch = median;
                }
            }
        }

        List<Line> group = new ArrayList<>();
        List<Double> curPitches = new ArrayList<>(); // pitches observed within the current group
        boolean groupStartedAsListItem = false;       // whether the current group's first line
            // carries a list marker (used by the list-continuation guard)
        for (Line line : lines) {
            boolean brk = false;
            if (!group.isEmpty()) {
                Line prev = group.get(group.size() - 1);
                // Until the current paragraph has an observed pitch, fall back to the block's.
                double pitchEstimate = curPitches.isEmpty() ? blockPitch : median(curPitches);
                // The expected spacing is never below 1.2× the previous line's size. A break needs
                // gap > paragraphGapFactor × expected.
                double expected = Math.max(1.2 * prev.maxSize, pitchEstimate);
                double gap = line.baseline - prev.baseline;
                boolean gapBreak = expected > 0 && gap > opts.paragraphGapFactor * expected;
                // Font-size boundary (heading vs body) breaks paragraphs even when gap is small.
                boolean sizeChange = prev.maxSize > 0 && line.maxSize > 0
                    && Math.abs(line.maxSize - prev.maxSize) > 0.25 * Math.min(prev.maxSize, line.maxSize);
                // A previous line (not the group's first) that ends well short of the wrap
                // margin ended its paragraph.
                double effRight = prev.right;
                // Raggedness is checked only from the group's second line on, so a short first
                // line such as a heading label does not by itself end the group.
                boolean prevRagged = group.size() >= 2
                    && effRight < wrapRight - raggedTol;
                // A trailing hyphen marks a word broken across lines, not a short last line.
                String prevText = lineText(prev).trim();
                // A trailing hyphen cancels the ragged break even when the line is short.
                if (!prevText.isEmpty() && prevText.charAt(prevText.length() - 1) == '-') {
                    prevRagged = false;
                }
                // A text-alignment change (centered title over a left-aligned body, …) marks
                // a paragraph boundary. JUSTIFY counts as LEFT so justified and left-read
                // lines of the same body don't break each other.
                String prevAlign = normalizeAlignClass(alignClass(prev, alignLeft, alignRight, colWidth));
                String curAlign = normalizeAlignClass(alignClass(line, alignLeft, alignRight, colWidth));
                boolean alignChange = !prevAlign.equals(curAlign);
                boolean listItem = opts.detectLists && listMarkerLen(lineTextForMarkerCheck(line)) > 0;
                // A line starting with a section number opens a new block:
                //  (a) a dotted index such as "2.2" or "1.1.1" followed by whitespace;
                //  (b) a bare one- or two-digit number followed by whitespace on a line
                //      with a dot leader, but only when the previous line also starts
                //      with such a number.
                boolean sectionNumberStart = startsWithSectionNumber(lineTextForMarkerCheck(line))
                    || (startsWithBareSectionNumber(lineTextForMarkerCheck(line))
                        && (startsWithSectionNumber(lineTextForMarkerCheck(prev))
                            || startsWithBareSectionNumber(lineTextForMarkerCheck(prev))));
                // Lines whose first tagged run maps to different heading roles must not merge.
                Para.Style prevRole = headingStyleFromStructRole(firstStructRole(prev));
                Para.Style curRole = headingStyleFromStructRole(firstStructRole(line));
                boolean structRoleChange = prevRole != curRole;
                // A change between a fully underlined line and one that isn't marks a
                // boundary (e.g. an underlined label row over its values).
                boolean underlineChange = isLineFullyUnderlined(prev)
                    != isLineFullyUnderlined(line);
                // A large x-indent change between two lines marks a paragraph boundary.
                // Threshold ~1 char (max(12, fontSize)).
                boolean indentChangeRaw = Math.abs(line.left - prev.left) >= Math.max(12.0, prev.maxSize);
                // For the second line of a group, an indent change alone (a first-line
                // indent) doesn't break when nothing else hints at a paragraph break.
                boolean firstLineIndentGuard = group.size() == 1 && !gapBreak && !sizeChange
                    && !prevRagged && !alignChange && !listItem
                    && !structRoleChange && !sectionNumberStart && !underlineChange;
                boolean indentChange = indentChangeRaw && !firstLineIndentGuard;
                // The first continuation line of a list item aligns with the item's text
                // rather than its marker; ignore indent and alignment changes there.
                boolean firstListContinuationGuard = group.size() == 1 && groupStartedAsListItem
                    && !gapBreak && !sizeChange && !prevRagged && !listItem
                    && !structRoleChange && !sectionNumberStart && !underlineChange;
                if (firstListContinuationGuard) {
                    indentChange = false;
                    alignChange = false;
                }
                // A pronounced font-size drop after a group's first line (a heading or
                // lead-in followed by smaller text) breaks the paragraph.
                boolean firstLineSizeDrop = group.size() == 1 && prev.maxSize > 0
                    && line.maxSize > 0 && prev.maxSize / line.maxSize >= 1.15;
                // A TOC/index entry line must never share a group with the next line, so
                // each entry stands alone before buildTocTables synthesizes the rows.
                boolean prevWasTocEntry = !splitTocEntries(
                    lineTextForMarkerCheck(prev)).isEmpty();
                brk = gapBreak || sizeChange || prevRagged || alignChange || listItem
                    || indentChange || structRoleChange || sectionNumberStart
                    || underlineChange || firstLineSizeDrop || prevWasTocEntry;
                // Diagnostic output to standard error is controlled by the PMDDBG environment
                // variable and does not affect the result.
                if (System.getenv("PMDDBG") != null) {
                    System.err.printf("PMDDBG brk=%b gap=%b(%.1f/%.1f) size=%b(%.1f/%.1f) rag=%b(%.1f/%.1f-%.1f) align=%b(%s/%s) list=%b indent=%b(%.1f/%.1f) text=%.40s%n",
                        brk, gapBreak, gap, opts.paragraphGapFactor * expected,
                        sizeChange, prev.maxSize, line.maxSize, prevRagged, prev.right, wrapRight, raggedTol,
                        alignChange, prevAlign, curAlign,
                        listItem, indentChange, line.left, prev.left, lineText(line));
                }
            }
            if (brk) {
                paras.add(buildParagraph(group, opts, bodySize, bodyIsMonospace, footnoteIds));
                group = new ArrayList<>();
                curPitches = new ArrayList<>();
            } else if (!group.isEmpty()) {
                // The spacing is recorded only for lines that join the group. A new group starts
                // with no samples and uses blockPitch.
                curPitches.add(line.baseline - group.get(group.size() - 1).baseline);
            }
            // Whether the group started as a list item is computed from the group's first line
            // only, after any reset.
            if (group.isEmpty()) {
                groupStartedAsListItem = opts.detectLists
                    && listMarkerLen(lineTextForMarkerCheck(line)) > 0;
            }
            group.add(line);
        }
        if (!group.isEmpty()) {
            paras.add(buildParagraph(group, opts, bodySize, bodyIsMonospace, footnoteIds));
        }
        return paras;
    }

    /** Median of a non-empty list of doubles (upper median for even sizes). */
    private static double median(List<Double> vals) {
        List<Double> s = new ArrayList<>(vals);
        Collections.sort(s);
        return s.get(s.size() / 2);
    }

    /** Value at percentile {@code p} in a sorted list. */
    private static double percentile(List<Double> sorted, double p) {
        if (sorted.isEmpty()) {
            return 0.0;
        }
        // The index is rounded from p × (n − 1). For example, p = 0.15 with 10 values selects
        // index 1.
        int idx = (int) Math.round(p * (sorted.size() - 1));
        idx = Math.max(0, Math.min(sorted.size() - 1, idx));
        return sorted.get(idx);
    }

    /** Normalise an alignment class for break detection: {@code JUSTIFY} counts as
     *  {@code LEFT}, so a justified body that mixes justify- and left-read lines isn't split.
     *  Real alignment contrasts (CENTER vs LEFT vs RIGHT) still break. */
    private static String normalizeAlignClass(String cls) {
        return "JUSTIFY".equals(cls) ? "LEFT" : cls;
    }

    /** Classify a line's alignment within the block by which margins it touches: flush with
     *  the left margin = left, flush with the right margin and short = right, short and
     *  centered = center, and flush at BOTH margins = {@code JUSTIFY}. */
    private static String alignClass(Line l, double alignLeft, double alignRight, double colWidth) {
        // Edge tolerance is the larger of 6pt and 2% of the column. For example, a 500pt column
        // gives a 10pt tolerance.
        double tol = Math.max(6.0, 0.02 * colWidth);
        boolean atLeft = Math.abs(l.left - alignLeft) <= tol;
        boolean atRight = Math.abs(l.right - alignRight) <= tol;
        if (atLeft && atRight) {
            return "JUSTIFY";
        }
        if (atLeft) {
            return "LEFT";
        }
        // A short line flush with the right margin is right aligned.
        boolean narrow = (l.right - l.left) < 0.7 * colWidth;
        if (atRight && narrow) {
            return "RIGHT";
        }
        // A wide line that touches neither margin is treated as left-aligned, not centered.
        if (!narrow) {
            // Wide but not flush at both margins: treat as plain left.
            return "LEFT";
        }
        double lineCenter = (l.left + l.right) / 2.0;
        double blockCenter = (alignLeft + alignRight) / 2.0;
        // The center test uses the percentile margins (alignLeft and alignRight), not the extreme
        // block edges.
        return Math.abs(lineCenter - blockCenter) <= tol ? "CENTER" : "LEFT";
    }

    private static String lineText(Line l) {
        StringBuilder sb = new StringBuilder();
        for (PosRun r : l.runs) {
            if (r.text != null) {
                sb.append(r.text);
            }
        }
        return sb.toString();
    }

    /**
     * Concatenate a line's run texts the way {@link #lineText} does, but insert a space at
     * geometric word gaps — where {@link #buildParagraph} inserts one for the emitted prose.
     * Marker detection ({@code listMarkerLen}, the section-number guard) runs on this string,
     * so its word boundaries match the emitted output.
     */
    static String lineTextForMarkerCheck(Line l) {
        StringBuilder sb = new StringBuilder();
        PosRun prev = null;
        for (PosRun r : l.runs) {
            if (r.text == null) {
                continue;
            }
            // This uses the same gap rule as buildParagraph, so markers are detected on the same
            // word boundaries that are emitted.
            if (prev != null && needsGapSpace(prev, r)) {
                sb.append(' ');
            }
            sb.append(r.text);
            prev = r;
        }
        return sb.toString();
    }

    /** True when {@code r} starts a new word after {@code prev}: neither side has whitespace
     *  at the join and the horizontal gap exceeds 0.15 em. */
    private static boolean needsGapSpace(PosRun prev, PosRun r) {
        if (prev.text == null || prev.text.isEmpty() || r.text == null || r.text.isEmpty()) {
            return false;
        }
        // If either side already has whitespace at the join, no second space is added.
        if (Character.isWhitespace(prev.text.charAt(prev.text.length() - 1))
            || Character.isWhitespace(r.text.charAt(0))) {
            return false;
        }
        double gap = r.x - (prev.x + prev.width);
        // The threshold is 0.15 em of the larger size. For example, with 10pt and 12pt runs a gap
        // over 1.8pt inserts a space.
        return gap > 0.15 * Math.max(prev.fontSizePt, r.fontSizePt);
    }

    private static Para buildParagraph(List<Line> group, Pdf2MdOptions opts, double bodySize,
                                                boolean bodyIsMonospace,
                                                Set<Integer> footnoteIds) {
        Para p = new Para();
        p.sourceTopYPt = group.get(0).baseline;
        p.leftXPt = group.get(0).left;

        // Right edge of the group, used to tell wrapped monospace lines from hard breaks.
        double codeGroupRight = 0;
        for (Line gl : group) {
            codeGroupRight = Math.max(codeGroupRight, gl.right);
        }
        double codeWrapTol = Math.max(6.0, 0.05 * codeGroupRight);

        for (int li = 0; li < group.size(); li++) {
            Line l = group.get(li);
            if (li > 0) {
                Line prevLine = group.get(li - 1);
                // Between two monospace lines, a line that stops short of the group's right
                // edge ends in a hard break; one running to the edge wraps and is joined
                // directly.
                if (!bodyIsMonospace && isLineMonospace(prevLine) && isLineMonospace(l)) {
                    // Tolerance example: with a right edge of 400pt, a line ending before 380pt (a
                    // 20pt tolerance, from max(6, 0.05 × 400)) gets a hard "\n"; otherwise the
                    // next line is joined directly.
                    if (prevLine.right < codeGroupRight - codeWrapTol) {
                        p.runs.add(Run.ofText("\n", false, false, false));
                    }
                } else {
                    // Join wrapped lines with a single space, unless the text so far
                    // already ends in whitespace.
                    String soFar = p.text();
                    if (!soFar.isEmpty() && !Character.isWhitespace(soFar.charAt(soFar.length() - 1))) {
                        p.runs.add(Run.ofText(" ", false, false, false));
                    }
                }
            }
            PosRun prevRun = null;
            for (PosRun r : l.runs) {
                if (prevRun != null && needsGapSpace(prevRun, r)) {
                    p.runs.add(Run.ofText(" ", false, false, false));
                }
                // A small all-digit run whose number is one of the page's footnote ids becomes a
                // footnote reference instead of text.
                Integer footnoteRefId = footnoteRefId(r, l.maxSize, footnoteIds);
                if (footnoteRefId != null) {
                    Run fnRun = new Run();
                    fnRun.footnoteId = footnoteRefId;
                    p.runs.add(fnRun);
                } else {
                    addRun(p.runs, r, bodyIsMonospace);
                }
                prevRun = r;
            }
        }

        // Only groups of at most three lines can be size-based headings. Larger blocks always stay
        // NORMAL unless a structure role is found.
        if (opts.detectHeadings && group.size() <= 3 && bodySize > 0) {
            double paraSize = 0;
            for (Line l : group) {
                paraSize = Math.max(paraSize, l.maxSize);
            }
            // Example: a 24pt line over an 11pt body gives a ratio of 2.18, so HEADING1. At 13pt
            // the ratio is 1.18, so HEADING3. At 12pt the ratio is 1.09, so NORMAL.
            double ratio = paraSize / bodySize;
            Para.Style guessed = Para.Style.NORMAL;
            if (ratio >= 1.8) {
                guessed = Para.Style.HEADING1;
            } else if (ratio >= 1.4) {
                guessed = Para.Style.HEADING2;
            } else if (ratio >= 1.15) {
                guessed = Para.Style.HEADING3;
            }
            // Text opening with a list marker is not taken as a size-based heading.
            if (guessed != Para.Style.NORMAL && listMarkerLen(p.text()) > 0) {
                guessed = Para.Style.NORMAL;
            }
            // A sentence (≥8 words, ending with a period) set larger than body is
            // emphasised prose (pull-quote, lead-in blurb), not a heading.
            if (guessed != Para.Style.NORMAL && readsAsProseSentence(p.text())) {
                guessed = Para.Style.NORMAL;
            }
            p.style = guessed;
        }

        // A heading role (H, H1..H6) tagged in the PDF overrides the size-based guess.
        String role = null;
        for (Line l : group) {
            for (PosRun r : l.runs) {
                if (r.structRole != null) {
                    role = r.structRole;
                    break;
                }
            }
            if (role != null) {
                break;
            }
        }
        // The first tagged run in the group decides. A non-heading role such as "P" maps to null
        // and leaves the size-based guess in place.
        Para.Style structStyle = headingStyleFromStructRole(role);
        if (structStyle != null) {
            p.style = structStyle;
        }

        // Code detection runs after the heading checks, so a large monospace heading keeps its
        // heading style.
        if (!bodyIsMonospace && p.style == Para.Style.NORMAL && isAllMonospace(group)) {
            p.style = Para.Style.CODE_BLOCK;
        }

        // Only NORMAL paragraphs can become list items, so headings and code blocks keep their
        // leading number.
        if (opts.detectLists && p.style == Para.Style.NORMAL) {
            String text = p.text();
            int mlen = listMarkerLen(text);
            if (mlen > 0) {
                applyListMarker(p, text, mlen);
            }
        }
        return p;
    }

    /** True if every text run across lines in {@code group} is monospace and the group
     *  contains text — i.e. the block is code-like. */
    private static boolean isAllMonospace(List<Line> group) {
        boolean anyText = false;
        for (Line l : group) {
            for (PosRun r : l.runs) {
                if (r.text == null || r.text.isBlank()) {
                    continue;
                }
                anyText = true;
                if (!r.monospace) {
                    return false;
                }
            }
        }
        return anyText;
    }

    /** True if every non-blank run on this single line is monospace and the line carries
     *  text — i.e. the line is itself code-like. */
    private static boolean isLineMonospace(Line l) {
        boolean anyText = false;
        for (PosRun r : l.runs) {
            if (r.text == null || r.text.isBlank()) {
                continue;
            }
            anyText = true;
            if (!r.monospace) {
                return false;
            }
        }
        return anyText;
    }

    /**
     * Coalesce consecutive {@link Para.Style#CODE_BLOCK} paragraphs into one, separated by a
     * {@code \n} run, so a multi-line code block stays together.
     */
    private static List<Para> mergeCodeBlocks(List<Para> paras) {
        List<Para> out = new ArrayList<>();
        for (Para p : paras) {
            if (p.style == Para.Style.CODE_BLOCK && !out.isEmpty()
                && out.get(out.size() - 1).style == Para.Style.CODE_BLOCK) {
                Para prev = out.get(out.size() - 1);
                // The code text is appended to the earlier paragraph, which is mutated in place.
                // The later paragraph is dropped.
                prev.runs.add(Run.ofText("\n", false, false, false));
                prev.runs.addAll(p.runs);
            } else {
                out.add(p);
            }
        }
        return out;
    }

    static List<Run> buildRuns(List<PosRun> runs, boolean bodyIsMonospace) {
        List<Run> out = new ArrayList<>();
        PosRun prev = null;
        for (PosRun r : runs) {
            // A horizontal gap larger than ~0.15 em between this run and the previous is a
            // word separator that the PDF didn't encode as an explicit space. Synthesise one
            // so adjacent words stay separated in the output.
            if (prev != null && needsGapSpace(prev, r)) {
                out.add(Run.ofText(" ", false, false, false));
            }
            addRun(out, r, bodyIsMonospace);
            prev = r;
        }
        return out;
    }

    private static Integer footnoteRefId(PosRun r, double lineMaxSize,
                                                  Set<Integer> footnoteIds) {
        // A run counts as a reference only when it is at most 75% of the line's dominant size. For
        // example, on a 12pt line only runs of 9pt or smaller qualify.
        if (footnoteIds == null || footnoteIds.isEmpty() || r.text == null
            || lineMaxSize <= 0 || r.fontSizePt > 0.75 * lineMaxSize) {
            return null;
        }
        String t = r.text.trim();
        // At most three digits, so the value always fits an int. The catch below is only a guard.
        if (t.isEmpty() || t.length() > 3) {
            return null;
        }
        for (int i = 0; i < t.length(); i++) {
            if (!Character.isDigit(t.charAt(i))) {
                return null;
            }
        }
        try {
            int id = Integer.parseInt(t);
            return footnoteIds.contains(id) ? id : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void addRun(List<Run> runs, PosRun r, boolean bodyIsMonospace) {
        if (r.text == null || r.text.isEmpty()) {
            return;
        }
        // Monospace text in a non-monospace body is inline code, unless it is a single
        // punctuation character.
        boolean code = r.monospace && !bodyIsMonospace
            && (hasLetterOrDigit(r.text) || r.text.trim().length() > 1);
        // Merge into the previous run only when style and link target agree.
        if (!runs.isEmpty()) {
            Run last = runs.get(runs.size() - 1);
            // Runs merge only when bold, italic, strike, code and link all match, and never into
            // an image or footnote run. A style change therefore always starts a new run.
            if (!last.isImage() && last.footnoteId < 0
                && last.bold == r.bold && last.italic == r.italic
                && last.strike == r.strike && last.code == code
                && Objects.equals(last.linkUri, r.linkUri)
                && last.linkTargetPage == r.linkTargetPage) {
                // Merging ignores underline and vertical alignment. A merged run keeps the flags
                // of the earlier run.
                last.text = last.text + r.text;
                return;
            }
        }
        Run run = code ? Run.ofCode(r.text)
            : Run.ofText(r.text, r.bold, r.italic, r.strike);
        run.linkUri = r.linkUri;
        run.linkTargetPage = r.linkTargetPage;
        runs.add(run);
    }

    /** True if {@code text} contains at least one letter or digit (not purely punctuation). */
    private static boolean hasLetterOrDigit(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Map a PDF structure role ({@code H}, {@code H1}..{@code H6}) to a heading style, or
     *  {@code null} if the role is not a heading. */
    private static Para.Style headingStyleFromStructRole(String role) {
        if (role == null) {
            return null;
        }
        // Roles are compared case-insensitively, and "H" is treated as HEADING1.
        return switch (role.toUpperCase(java.util.Locale.ROOT)) {
            case "H", "H1" -> Para.Style.HEADING1;
            case "H2" -> Para.Style.HEADING2;
            case "H3" -> Para.Style.HEADING3;
            case "H4" -> Para.Style.HEADING4;
            case "H5" -> Para.Style.HEADING5;
            case "H6" -> Para.Style.HEADING6;
            default -> null;
        };
    }

    /** The structure role of the first tagged run on the line, or {@code null} when
     *  untagged. */
    private static String firstStructRole(Line l) {
        for (PosRun r : l.runs) {
            if (r.structRole != null) {
                return r.structRole;
            }
        }
        return null;
    }

    /** True when every non-blank run on the line carries the underline decoration and the
     *  line has text. Partial underlines don't count. */
    private static boolean isLineFullyUnderlined(Line l) {
        boolean anyText = false;
        for (PosRun r : l.runs) {
            if (r.text == null || r.text.isBlank()) {
                continue;
            }
            anyText = true;
            if (!r.underline) {
                return false;
            }
        }
        return anyText;
    }

    /**
     * For each outline entry, promote a matching paragraph on the target page to the
     * entry's heading level. A paragraph matches when its normalized text contains the
     * title or is contained in it; list items are skipped. Among candidates the one
     * closest to the entry's target y wins.
     */
    static void applyOutlineHeadings(DocModel model) {
        if (model.outline.isEmpty()) {
            return;
        }
        // Collect (page, paragraph) candidates once.
        List<Para> allParas = new ArrayList<>();
        List<Integer> pageOfPara = new ArrayList<>();
        for (Page page : model.pages) {
            for (Object o : page.flowContent) {
                if (o instanceof Para p && !p.isListItem) {
                    allParas.add(p);
                    pageOfPara.add(page.sourceIndex);
                }
            }
        }
        for (OutlineEntry e : model.outline) {
            String needle = normalize(e.title);
            if (needle.isEmpty()) {
                continue;
            }
            Para best = null;
            double bestDist = Double.MAX_VALUE;
            for (int i = 0; i < allParas.size(); i++) {
                // Both sides are Integer objects, so != compares references rather than values.
                // Matching here depends on how the page numbers are boxed.
                if (pageOfPara.get(i) != e.targetPage) {
                    continue;
                }
                Para p = allParas.get(i);
                String hay = normalize(p.text());
                // Skip empty paragraphs — needle.contains(empty) trivially matches.
                if (hay.isEmpty() || !(hay.contains(needle) || needle.contains(hay))) {
                    continue;
                }
                // With no target y, every matching paragraph has distance 0. Because the
                // comparison is strict, the first match on the page wins.
                double dist = Double.isNaN(e.targetYPt) ? 0 : Math.abs(p.sourceTopYPt - e.targetYPt);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = p;
                }
            }
            if (best != null) {
                int level = Math.max(1, Math.min(6, e.level));
                // Outline levels are clamped to 1..6 and used as an enum ordinal, so this relies
                // on HEADING1..HEADING6 occupying ordinals 1 to 6 of Para.Style. For example, an
                // entry at level 9 becomes HEADING6, and one at level 0 becomes HEADING1.
                best.style = Para.Style.values()[level];
            }
        }
    }

    private static String normalize(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    /** True when {@code text} begins with a dotted section number followed by whitespace:
     *  2–6 dot-separated digit groups (at most two digits each), so {@code "2.2 Title"} and
     *  {@code "1.1.1 …"} match while a bare {@code "20 …"} or a year {@code "2015 …"} do not. */
    static boolean startsWithSectionNumber(String text) {
        if (text == null) {
            return false;
        }
        int i = 0;
        int n = text.length();
        int segments = 0;
        while (segments < 6) {
            int segStart = i;
            // Each group has at most two digits, so "2015.1 …" fails: "20" is followed by '1', not
            // a dot.
            while (i < n && Character.isDigit(text.charAt(i)) && i - segStart < 2) {
                i++;
            }
            if (i == segStart) {
                return false;      // no digit group at the cursor
            }
            segments++;
            if (i < n && text.charAt(i) == '.') {
                i++;
            } else {
                break;             // no further dot: the index ends here
            }
        }
        // Need at least two groups and whitespace right after the index.
        return segments >= 2 && i < n && Character.isWhitespace(text.charAt(i));
    }

    /** True for a leading one- or two-digit number followed by whitespace on a line that
     *  contains a dot leader (≥4 consecutive dots) — a line-split TOC/index row. */
    private static boolean startsWithBareSectionNumber(String text) {
        if (text == null) {
            return false;
        }
        int i = 0;
        int n = text.length();
        // At most two digits, which must be followed by whitespace.
        while (i < n && Character.isDigit(text.charAt(i)) && i < 2) {
            i++;
        }
        if (i == 0 || i >= n || !Character.isWhitespace(text.charAt(i))) {
            return false;
        }
        return hasDotLeaderRun(text);
    }

    /** True when the text contains a run of ≥4 consecutive '.' characters (a dot leader). */
    private static boolean hasDotLeaderRun(String text) {
        int run = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '.') {
                if (++run >= 4) {
                    return true;
                }
            } else {
                run = 0;
            }
        }
        return false;
    }

    /** A proper sentence has ≥8 whitespace-separated tokens and ends with a period. Such
     *  prose is rarely a heading regardless of its size ratio against body. */
    private static boolean readsAsProseSentence(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        char last = trimmed.charAt(trimmed.length() - 1);
        if (last != '.') {
            return false;
        }
        int words = 0;
        // Eight or more tokens ending in '.' count as a sentence. A shorter heading that ends in a
        // period is still treated as a heading.
        for (String tok : trimmed.split("\\s+")) {
            if (!tok.isBlank()) {
                words++;
            }
        }
        return words >= 8;
    }

    /**
     * Detects a list marker at the start of {@code text} and returns the number of
     * leading characters that form the marker (bullet or number+filler space).
     * Returns 0 when no marker is found.
     */
    static int listMarkerLen(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        char c0 = text.charAt(0);
        // '-' is in BULLET_CHARS but excluded here, so a leading hyphen never starts a list item.
        if (BULLET_CHARS.indexOf(c0) >= 0 && c0 != '-') {
            // Bullets: the character itself plus any filler that follows.
            int i = 1;
            while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) {
                i++;
            }
            // Require at least one filler space so URLs / arrows aren't mistaken for bullets.
            if (i > 1) {
                return i;
            }
            // A lone bullet char on a line is also a marker.
            return text.length() == 1 ? 1 : 0;
        }
        // Parenthesized markers: '(' + ordinal token + ')', then filler.
        if (c0 == '(') {
            int close = text.indexOf(')');
            // The token inside the parentheses is one or two characters long. For example, "(a)"
            // or "(12)" qualifies, but "(iii)" does not.
            if (close > 1 && close <= 3) {
                String token = text.substring(1, close);
                if (isPlausibleOrdinalToken(token)) {
                    int end = skipTrailingSpace(text, close + 1);
                    // At least one space or tab must follow the closing parenthesis. Otherwise
                    // "(a)b" would read as a marker.
                    if (end > close + 1) {
                        return end;
                    }
                }
            }
            return 0;
        }
        // Numeric/alpha/roman, followed by ')' or '.'.
        int i = 0;
        while (i < text.length()
            && Character.isLetterOrDigit(text.charAt(i))
            && i < 3) { // cap at 3 to avoid catching prose like "2024"
            i++;
        }
        if (i == 0) {
            return 0;
        }
        String token = text.substring(0, i);
        if (!isPlausibleOrdinalToken(token)) {
            return 0;
        }
        if (i >= text.length()) {
            return 0;
        }
        char sep = text.charAt(i);
        if (sep != '.' && sep != ')') {
            return 0;
        }
        int end = skipTrailingSpace(text, i + 1);
        // A separator followed by whitespace is the usual case. For example, "3. Item" gives a
        // marker length of 3 ("3. ").
        if (end > i + 1) {
            return end;
        }
        // A bare all-digit marker with no trailing space still counts when the text ends
        // right after it or an uppercase letter follows it directly.
        boolean allDigits = token.chars().allMatch(Character::isDigit);
        // A lone "7." or "7)" with nothing after it is still a marker.
        if (allDigits && i + 1 == text.length()) {
            return i + 1;
        }
        // Covers markers glued to a sentence. For example, "1.The" yields a marker length of 2
        // ("1.").
        if (allDigits && i + 1 < text.length() && Character.isUpperCase(text.charAt(i + 1))) {
            return i + 1;
        }
        return 0;
    }

    private static int skipTrailingSpace(String text, int from) {
        int end = from;
        if (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\t')) {
            end++;
            while (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\t')) {
                end++;
            }
        }
        return end;
    }

    /** Accepts an all-digit token, a single ASCII letter, or a multi-letter token that is a
     *  plausible roman numeral, so a plain word like "ab" or "bad" isn't mistaken for a
     *  list marker. */
    private static boolean isPlausibleOrdinalToken(String token) {
        boolean allDigits = true;
        boolean allLetters = true;
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            if (!Character.isDigit(c)) {
                allDigits = false;
            }
            if (!Character.isLetter(c)) {
                allLetters = false;
            }
        }
        if (allDigits) {
            return true;
        }
        if (!allLetters) {
            return false;
        }
        if (token.length() == 1) {
            // Single letters count only when ASCII.
            return token.charAt(0) < 0x80;
        }
        // Multi-letter tokens must read as a roman numeral from 1 to 50.
        return isPlausibleRomanOrdinal(token);
    }

    private static boolean isPlausibleRomanOrdinal(String s) {
        String up = s.toUpperCase(Locale.ROOT);
        // Uppercasing first means both "iv" and "IV" are accepted as markers.
        if (!up.matches("[IVXLCDM]+")) {
            return false;
        }
        // V, L and D never repeat in a roman numeral.
        if (up.contains("VV") || up.contains("LL") || up.contains("DD")) {
            return false;
        }
        int v = romanValue(up);
        // Only values from 1 to 50 count. That accepts "xii" as an ordinal, while a word such as
        // "mix" (1009) or "cd" (400) is rejected.
        return v >= 1 && v <= 50;
    }

    private static int romanValue(String s) {
        java.util.Map<Character, Integer> m = java.util.Map.of('I', 1, 'V', 5, 'X', 10,
            'L', 50, 'C', 100, 'D', 500, 'M', 1000);
        int total = 0;
        for (int i = 0; i < s.length(); i++) {
            // Only called after the string has been checked against [IVXLCDM]+, so every lookup
            // finds a key. Any other character would throw on unboxing.
            int v = m.get(s.charAt(i));
            // A smaller numeral before a larger one is subtracted. For example, "XIV" gives 10 - 1
            // + 5 = 14.
            if (i + 1 < s.length() && v < m.get(s.charAt(i + 1))) {
                total -= v;
            } else {
                total += v;
            }
        }
        return total;
    }

    /** Mark the paragraph as a list item and strip the marker tokens from its runs. */
    static void applyListMarker(Para p, String text, int mlen) {
        p.isListItem = true;
        char c0 = text.charAt(0);
        // '(' markers are ordered even though '(' is not a letter or digit. Every other
        // non-alphanumeric first character, and any bullet glyph, is a bullet.
        boolean bullet = c0 != '('
            && (!Character.isLetterOrDigit(c0) || BULLET_CHARS.indexOf(c0) >= 0);
        p.listOrdered = !bullet;
        if (!bullet) {
            // Extract the numeric part for the ordered list's start number; letters and
            // roman numerals fall back to 1.
            String token = (c0 == '(')
                ? text.substring(1, text.indexOf(')'))
                : text.substring(0, mlen).replaceAll("[.)\\s]+$", "");
            try {
                p.listStartAt = Integer.parseInt(token.trim());
            } catch (NumberFormatException e) {
                p.listStartAt = 1;
            }
        }
        // Drop the marker characters from the paragraph's first runs.
        stripLeadingChars(p, mlen);
    }

    private static void stripLeadingChars(Para p, int n) {
        int remaining = n;
        Iterator<Run> it = p.runs.iterator();
        while (it.hasNext() && remaining > 0) {
            Run r = it.next();
            // Image runs and null-text runs are skipped without consuming any of the count.
            if (r.isImage() || r.text == null) {
                continue;
            }
            if (r.text.length() <= remaining) {
                remaining -= r.text.length();
                it.remove();
            } else {
                r.text = r.text.substring(remaining);
                remaining = 0;
            }
        }
        // Drop whitespace left at the start once the marker is gone; remove the first
        // run if nothing else remains in it.
        if (!p.runs.isEmpty() && !p.runs.get(0).isImage() && p.runs.get(0).text != null) {
            // Stripping happens after the marker is removed, so the space between the marker and
            // the text does not survive as leading whitespace.
            p.runs.get(0).text = p.runs.get(0).text.replaceFirst("^\\s+", "");
            if (p.runs.get(0).text.isEmpty()) {
                p.runs.remove(0);
            }
        }
    }

    /** Undo list detection for ordered items that are chapter headings: when the next
     *  paragraph starts with the item's number, a dot and a digit (e.g. "1." followed by
     *  "1.2 …"), the item is turned back into a plain paragraph with its number restored
     *  as text. */
    private static void demoteChapterHeadingListItems(List<Para> paras) {
        for (int i = 0; i + 1 < paras.size(); i++) {
            Para p = paras.get(i);
            if (!p.isListItem || !p.listOrdered) {
                continue;
            }
            String nextText = paras.get(i + 1).text();
            if (nextText == null) {
                continue;
            }
            // The prefix is built from the parsed start number, so a lettered item (listStartAt 1)
            // is compared as "1.".
            String prefix = p.listStartAt + ".";
            if (nextText.length() <= prefix.length()
                || !nextText.startsWith(prefix)
                || !Character.isDigit(nextText.charAt(prefix.length()))) {
                continue;
            }
            p.isListItem = false;
            // The number is re-added with a trailing space because applyListMarker stripped it.
            // The listOrdered and listStartAt fields are left as they were.
            p.runs.add(0, Run.ofText(p.listStartAt + ". ", false, false, false));
        }
    }

    /** Sets listLevel by collapsing list-item indent-X values into 0..8 tiers via 6 pt buckets. */
    static void assignListLevels(List<Para> paras) {
        List<Para> items = new ArrayList<>();
        for (Para p : paras) {
            if (p.isListItem) {
                items.add(p);
            }
        }
        if (items.isEmpty()) {
            return;
        }
        List<Double> floors = new ArrayList<>();
        for (Para p : items) {
            boolean found = false;
            for (double f : floors) {
                // An indent joins the first recorded floor within 6pt. Floors are therefore taken
                // in paragraph order, not sorted first, and nearby indents can chain differently
                // depending on that order.
                if (Math.abs(f - p.leftXPt) <= 6.0) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                floors.add(p.leftXPt);
            }
        }
        Collections.sort(floors);
        for (Para p : items) {
            int level = 0;
            for (int i = 0; i < floors.size(); i++) {
                // The level is the index of the first sorted floor within 6pt. For example, with
                // floors 72, 90 and 108, an item at 92 is level 1.
                if (Math.abs(floors.get(i) - p.leftXPt) <= 6.0) {
                    level = i;
                    break;
                }
            }
            // The level is capped at 8, so any indents beyond the ninth tier share the deepest
            // level.
            p.listLevel = Math.min(level, 8);
        }
    }
}
