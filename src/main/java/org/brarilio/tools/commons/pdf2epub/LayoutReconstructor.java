/*
 * Chooses, for each page, between flowing paragraphs, fixed positioning and a raster image, and
 * builds the flowing form from positioned text runs and images. The entry point reconstruct may
 * first turn an invisible OCR layer over a page-sized scan into visible text; promoteOcrLayer does
 * this and samples the scan's pixels to lift pictures out. reconstructPage then runs a chain of
 * checks. It hands the page to the vertical, right-to-left or table rebuilders, marks it fixed or
 * raster, or calls buildFlow. buildFlow clusters runs into lines, groups the lines into
 * paragraphs, derives margins, alignment, indents and headings, and merges the text into styled
 * runs. The extract object is shared, mutable state across these steps, and the OCR changes are
 * rolled back from a snapshot when the page does not end in flow mode.
 */
package org.brarilio.tools.commons.pdf2epub;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.brarilio.tools.commons.text.HyphenJoiner;

/**
 * Decides how a page is represented (flow, fixed or raster) and rebuilds
 * flowing paragraphs from positioned text runs. An invisible OCR layer over
 * a full-page scan may be promoted to visible text first.
 */
final class LayoutReconstructor
{
    /**
     * Thresholds for the automatic fixed-layout decision in reconstructPage. Any one of these
     * pushes the page towards fixed positioning: eight or more significant vector shapes, images
     * covering at least 45% of the page, or a single image of at least half the page.
     */
    private static final int FIXED_VECTOR_COUNT = 8;
    private static final double FIXED_IMAGE_COVERAGE = 0.45;
    private static final double FIXED_BIG_IMAGE_FRAC = 0.5;
    /**
     * A flowed estimate more than 5% taller than 90% of the page height counts as overflowing. For
     * a 792 pt page the limit is 1.05 × 712.8 = 748.44 pt.
     */
    private static final double FIXED_OVERFLOW_FACTOR = 1.05;
    private static final double USABLE_HEIGHT_FRAC = 0.9;
    /** Upper bound for the bottom margin derived from a flowed page. */
    private static final double MAX_FLOW_BOTTOM_MARGIN = 36.0;
    /**
     * Pages whose right-to-left share reaches 30% go to the right-to-left rebuilder before any
     * flow or fixed choice is made.
     */
    private static final double FIXED_RTL_FRACTION = 0.30;
    /**
     * The minimum number of distinct columns in isTabular, and also the minimum number of columns
     * a row bucket must touch to count as a table row.
     */
    private static final int FIXED_TABLE_COLUMNS = 3;
    /**
     * columnsAreSeparated accepts a column start when the median gap before it is at least a
     * quarter of the starting run's font size. It accepts the page when 40% of the checked columns
     * pass.
     */
    private static final double MIN_GUTTER_EM = 0.25;
    private static final double MIN_SEPARATED_SHARE = 0.40;
    /**
     * The narrowest gutter width, in points, that findGutters reports.
     */
    private static final double MIN_GUTTER_PT = 4.0;

    /**
     * findGutters only keeps gutters whose middle lies in the central half of the text block, with
     * 25% trimmed from each side. Its second pass lets up to 10% of the lines cross a gutter. A
     * page whose non-crossing lines are 30% or more TOC leader lines is not treated as columns.
     */
    private static final double GUTTER_SEARCH_MARGIN = 0.25;
    private static final double GUTTER_MAX_CROSSING_SHARE = 0.10;
    private static final double TOC_SHARE_NOT_COLUMNS = 0.30;
    /**
     * The shatter check needs at least eight paragraph groups, 85% of them single lines, and at
     * least half of those single lines looking cut mid-sentence.
     */
    private static final int MIN_GROUPS_FOR_SHATTER_CHECK = 8;
    private static final double SHATTERED_MIN_SHARE = 0.85;
    private static final double CUT_MIN_SHARE_OF_SINGLE = 0.5;
    /**
     * The height range, in ems of the surrounding lines' font size, for a small image treated as a
     * marker between two lines.
     */
    private static final double MIN_MARKER_HEIGHT_EM = 0.3;
    private static final double MAX_MARKER_HEIGHT_EM = 3.0;

    /**
     * Matches one coordinate pair in a path string: two optionally negative decimals separated by
     * spaces or commas. For example, "10.5,200" gives x 10.5 and y 200.
     */
    private static final Pattern PATH_POINT =
            Pattern.compile("(-?\\d+(?:\\.\\d+)?)[ ,]+(-?\\d+(?:\\.\\d+)?)");

    /**
     * A line's indent must exceed max(0.25 × body size, 2 pt) to count. For a 10 pt body that is
     * 2.5 pt.
     */
    private static final double INDENT_TOLERANCE_EM = 0.25;
    private static final double MIN_INDENT_PT = 2.0;
    /**
     * Matches a title, then at least two dots (optionally spaced), then a page number of up to
     * four digits or up to seven roman-numeral letters. For example, "Introduction ....... 7" or
     * "Preface . . . xii".
     */
    private static final Pattern TOC_LEADER =
            Pattern.compile("^(.*?\\S)[ \\t]*((?:\\.[ \\t]*){2,})(\\d{1,4}|[ivxlcdmIVXLCDM]{1,7})[ \\t]*$");
    private static final double TOC_MIN_LEADER_GAP_EM = 3.0;
    /**
     * Characters that close a sentence or clause. A line ending in one is never treated as a
     * mid-sentence break.
     */
    private static final String SENTENCE_ENDERS = ".!?:;\"'”’)»›」』";
    private static final String BULLET_GLYPHS = "•‣◦▪●·⁃∙■○";
    /**
     * promoteOcrLayer rejects the page when more than 40% of the scan's cells are ink outside the
     * text, or when more than 3% of the cells are ink that did not become a picture. Cells within
     * 6% of any scan edge are ignored when ink is sampled.
     */
    private static final double MOSTLY_PICTURE = 0.4;
    private static final double MISSED_INK = 0.03;
    private static final double SCAN_EDGE = 0.06;
    // States reported in verdict[2] of scanPictures.
    private static final double INK_UNREAD = 0.0;
    private static final double INK_MISSES_PRINT = 1.0;
    private static final double INK_READ = 2.0;
    /**
     * looksCutLine needs at least six space-separated words before a line counts as cut prose.
     */
    private static final int SHATTER_MIN_WORDS_FOR_PROSE = 6;

    private LayoutReconstructor() {}

    // ------------------------------------------------------------------
    //  Recognized text baked into a left-over scan
    // ------------------------------------------------------------------

    /**
     * Makes an invisible OCR text layer over a full-page scan visible when the
     * scan looks like printed text, and lifts pictures found on the scan out
     * as separate images. Returns the state needed to revert this, or
     * {@code null} when the page is left untouched.
     */
    static OcrUndo promoteOcrLayer(PageTextExtractor.PageExtract ex,
                                   Pdf2EpubOptions opts)
    {
        // The scan is the image with the largest placed area. On a tie, the earlier image is kept.
        PosImage scan = null;
        for (PosImage im : ex.images)
        {
            if ((scan == null) || (im.width * im.height > scan.width * scan.height))
            {
                scan = im;
            }
        }
        double pageArea = java.lang.Math.max(1.0, ex.widthPt * ex.heightPt);
        // A scan under half the page area, or no image at all, leaves the page as extracted.
        // pageArea is floored at 1 so that a zero-size page never divides by zero.
        if ((scan == null) || (scan.width * scan.height < 0.5 * pageArea))
        {
            return null;
        }
        // All counts are stripped character counts. hidden covers invisible, unrotated runs, and
        // shown covers every other non-blank run. onScan counts hidden text whose horizontal
        // centre and baseline fall inside the scan, and letters counts the hidden text's letters.
        // inked sums width × font size as a rough text area.
        int hidden = 0, shown = 0, onScan = 0, letters = 0;
        double inked = 0.0;
        for (PosRun r : ex.runs)
        {
            if ((r.text == null) || r.text.isBlank())
            {
                continue;
            }
            int len = r.text.strip().length();
            if (r.invisible && !r.rotated)
            {
                hidden += len;
                inked += java.lang.Math.max(0.0, r.width)
                        * java.lang.Math.max(0.0, r.fontSizePt);
                double cx = r.x + (r.width / 2.0);
                double cy = r.y;
                if ((cx >= scan.x) && (cx <= scan.x + scan.width)
                 && (cy >= scan.y) && (cy <= scan.y + scan.height))
                {
                    onScan += len;
                }
                letters += letterCount(r.text);
            }
            else
            {
                shown += len;
            }
        }
        // Worked example: 200 hidden characters allow at most 20 shown and need at least 180 on
        // the scan and at least 100 letters. The density must be 0.035 or more, so a 500 × 700 pt
        // scan needs 12,250 pt² of word boxes.
        double density = inked / (scan.width * scan.height);
        // Mostly hidden text, lying on the scan, made of letters and dense enough.
        if ((hidden < 40) || (shown > 0.10 * hidden)
         || (onScan < 0.90 * hidden))
        {
            return null;
        }
        // textColumns looks at every run, visible or not, so a columned OCR layer also stops
        // promotion.
        if ((letters < 0.5 * hidden) || (density < 0.035)
         || textColumns(ex.runs))
        {
            return null;
        }

        // ink receives [picture share, missed share, state]. If it stays all zeros, the state
        // reads INK_UNREAD and promotion goes ahead without a pixel check. That happens when the
        // scan has no pixel data, its data cannot be decoded, or its size is not positive.
        double[] ink = new double[3];
        List<PosImage> pictures = scanPictures(ex, scan, opts.jpegQuality, ink);
        // Diagnostic output goes to standard error when the OCRDBG environment variable is set. It
        // changes no state.
        if (System.getenv("OCRDBG") != null)
        {
            System.err.printf(Locale.ROOT,
                "OCRDBG hidden=%d shown=%d density=%.3f pictures=%d picture=%.3f missed=%.3f state=%.0f pixels=%s%n",
                hidden, shown, density, pictures.size(), ink[0], ink[1],
                    ink[2], scan.data != null);
        }
        // The page is rejected when the OCR words do not sit on dark pixels. It is also rejected
        // when pixels were read and either too much ink lies outside the text or too much ink
        // could not be lifted as a picture.
        if ((ink[2] == INK_MISSES_PRINT)
         || ((ink[2] == INK_READ)
          && ((ink[0] > MOSTLY_PICTURE) || (ink[1] > MISSED_INK))))
        {
            return null;
        }

        // The snapshot must be taken before any run or image is changed below, because undo
        // restores exactly the values captured here.
        OcrUndo undo = new OcrUndo(ex);
        // reconstruct reads this flag to mark the page as needing pixels when flow mode is kept.
        undo.noPixels = (scan.data == null);

        // Text over a lifted picture stays hidden; everything else becomes visible.
        for (PosRun r : ex.runs)
        {
            r.invisible = false;
            // The test point is the run's horizontal centre, 0.3 em above its baseline, which is
            // roughly the middle of the glyphs. The first picture that covers it decides.
            for (PosImage pic : pictures)
            {
                double cx = r.x + (r.width / 2.0);
                double cy = r.y - 0.3 * r.fontSizePt;
                if ((cx >= pic.x) && (cx <= pic.x + pic.width)
                 && (cy >= pic.y) && (cy <= pic.y + pic.height))
                {
                    r.invisible = true;
                    break;
                }
            }
        }
        // Runs that stay invisible are evened too, so their size and baseline match the rest of
        // their line.
        evenOcrLines(ex.runs);
        final PosImage page = scan;
        // Removes the scan itself, and any other image of at least 20% of the page that lies at
        // least 80% inside the scan. The lifted pictures are then added.
        ex.images.removeIf(img -> (img == page)
                || (((img.width * img.height) >= 0.20 * pageArea)
                && (overlapArea(img, page) >= 0.80 * img.width * img.height)));
        ex.images.addAll(pictures);
        // The coverage figures are recomputed from the new image list because reconstructPage's
        // fixed-layout thresholds read them. Without this, the removed scan would still count
        // towards image coverage.
        double sum = 0.0, max = 0.0;
        for (PosImage im : ex.images)
        {
            double area = java.lang.Math.max(0.0, im.width)
                    * java.lang.Math.max(0.0, im.height);
            sum += area;
            max = java.lang.Math.max(max, area);
        }
        ex.imageCoverage = java.lang.Math.min(1.0, sum / pageArea);
        ex.maxImageFrac = java.lang.Math.min(1.0, max / pageArea);
        return undo;
    }

    /**
     * Examines the scan's pixels in 4 pt cells. Connected ink outside the OCR
     * text is cropped out as JPEG pictures. {@code verdict} receives the share
     * of ink outside the text, the share of ink that did not become a picture,
     * and the ink state.
     */
    private static List<PosImage> scanPictures(PageTextExtractor.PageExtract ex,
                                               PosImage scan, float quality, double[] verdict)
    {
        List<PosImage> out = new ArrayList<>();
        BufferedImage bi;
        try
        {
            // Decoding failures, including running out of memory on a large scan, return no
            // pictures and leave verdict untouched. The state then stays INK_UNREAD.
            bi = (scan.data == null) ? null
                    : ImageIO.read(new ByteArrayInputStream(scan.data));
        }
        catch (Exception | OutOfMemoryError e)
        {
            return out;
        }
        if ((bi == null) || (scan.width <= 0.0) || (scan.height <= 0.0))
        {
            return out;
        }

        final double cell = 4.0;
        List<PosRun> words = new ArrayList<>();
        for (PosRun r : ex.runs)
        {
            if ((r.text != null) && !r.text.isBlank())
            {
                words.add(r);
            }
        }
        // body falls back to 10 pt when there are no words. It sets the minimum picture height
        // used further down.
        double body = words.isEmpty() ? 10.0 : weightedMedianSize(words);
        // The scan is divided into 4 pt cells, and pxX and pxY convert points to pixels. For
        // example, a 600 pt wide scan stored 2400 px wide gives 4 px per point and 16 px per cell.
        int cols = (int) Math.ceil(scan.width / cell);
        int rows = (int) Math.ceil(scan.height / cell);
        double pxX = bi.getWidth() / scan.width;
        double pxY = bi.getHeight() / scan.height;
        boolean[] ink = new boolean[cols * rows];
        boolean[] text = new boolean[cols * rows];
        // Mark the cells covered by the recognized words, with a small margin.
        for (PosRun r : words)
        {
            // Each word marks cells from half a cell before its start to half a cell past its end,
            // and from 0.9 em above its baseline to 0.3 em below it, each widened by half a cell.
            // Example: a run at x 100 with width 50, on a scan at x 0, marks columns floor(98/4) =
            // 24 through floor(152/4) = 38.
            int c0 = (int) Math.floor((r.x - cell / 2.0 - scan.x) / cell);
            int c1 = (int) Math.floor((r.x + r.width + cell / 2.0 - scan.x) / cell);
            int r0 = (int) Math.floor((r.y - 0.9 * r.fontSizePt - cell / 2.0 - scan.y) / cell);
            int r1 = (int) Math.floor((r.y + 0.3 * r.fontSizePt + cell / 2.0 - scan.y) / cell);
            for (int ry = Math.max(0, r0); ry <= Math.min(rows - 1, r1); ry++)
            {
                for (int cx = Math.max(0, c0); cx <= Math.min(cols - 1, c1); cx++)
                {
                    text[ry * cols + cx] = true;
                }
            }
        }

        for (int ry = 0; ry < rows; ry++)
        {
            for (int cx = 0; cx < cols; cx++)
            {
                int x0 = (int) (cx * cell * pxX);
                int x1 = Math.min(bi.getWidth(), (int) ((cx + 1) * cell * pxX));
                int y0 = (int) (ry * cell * pxY);
                int y1 = Math.min(bi.getHeight(), (int) ((ry + 1) * cell * pxY));
                int px = 0, dark = 0;
                // About six samples are taken per row and per column of each cell, and the
                // horizontal step is reused vertically. For 16 px cells the step is 2, giving 8 ×
                // 8 samples.
                int step = Math.max(1, (x1 - x0) / 6);
                for (int py = y0; py < y1; py += step)
                {
                    for (int qx = x0; qx < x1; qx += step)
                    {
                        // A sample counts as ink when its luma, using the 299/587/114 weights, is
                        // below 170 of 255, or when its channel spread exceeds 70.
                        int c = bi.getRGB(qx, py);
                        int rr = (c >> 16) & 0xFF, gg = (c >> 8) & 0xFF, bb = c & 0xFF;
                        int mx = Math.max(rr, Math.max(gg, bb));
                        int mn = Math.min(rr, Math.min(gg, bb));
                        px++;
                        // dark or strongly coloured pixels count as ink
                        if ((((rr * 299) + (gg * 587) + (bb * 114)) / 1000 < 170)
                          || (mx - mn > 70))
                        {
                            dark++;
                        }
                    }
                }
                // Cells near the scan's border are ignored.
                boolean edge = (cx * cell < SCAN_EDGE * scan.width)
                        || ((cx + 1) * cell > 0.94 * scan.width)
                        || (ry * cell < SCAN_EDGE * scan.height)
                        || ((ry + 1) * cell > 0.94 * scan.height);
                // A cell is ink when at least 6% of its samples (and at least one) are ink, and it
                // lies outside the 6% border band.
                ink[ry * cols + cx] = !edge
                        && (px > 0) && (dark >= java.lang.Math.max(1.0, 0.06 * px));
            }
        }
        int textCells = 0, textInk = 0, otherInk = 0;
        for (int i = 0; i < text.length; i++)
        {
            if (text[i])
            {
                textCells++;
                if (ink[i])
                {
                    textInk++;
                }
            }
            else if (ink[i])
            {
                otherInk++;
            }
        }
        // verdict[0] is the number of stray ink cells divided by all cells of the scan grid, not
        // by the ink cells.
        verdict[0] = (double) otherInk / Math.max(1, text.length);
        if (System.getenv("OCRDBG") != null)
        {
            System.err.printf(Locale.ROOT,
                "OCRDBG text cells %d, on ink %d (%.2f)%n",
                    textCells, textInk, (double) textInk / Math.max(1, textCells));
        }
        // If fewer than a quarter of the text cells hold ink, the recognized words do not match
        // the printed image, and no pictures are lifted.
        if (textInk < 0.25 * textCells)
        {
            verdict[2] = INK_MISSES_PRINT;
            return out;
        }

        int missed = 0;
        // Breadth-first flood fill over a queue array. seen ensures each cell is enqueued once, so
        // cols × rows slots are enough. reach 2 joins ink cells up to two cells (8 pt) apart,
        // which bridges small blank gaps inside a picture. Text cells are never entered.
        boolean[] seen = new boolean[cols * rows];
        int[] queue = new int[cols * rows];
        final int reach = 2;
        // Flood-fill connected ink outside the text into candidate pictures.
        for (int start = 0; start < ink.length; start++)
        {
            if (!ink[start] || text[start] || seen[start])
            {
                continue;
            }
            int head = 0, tail = 0, inkN = 0, minC = cols, maxC = -1, minR = rows, maxR = -1;
            queue[tail++] = start;
            seen[start] = true;
            while (head < tail)
            {
                int i = queue[head++];
                int cx = i % cols, ry = i / cols;
                inkN++;
                minC = Math.min(minC, cx);
                maxC = Math.max(maxC, cx);
                minR = Math.min(minR, ry);
                maxR = Math.max(maxR, ry);
                for (int dy = -reach; dy <= reach; dy++)
                {
                    for (int dx = -reach; dx <= reach; dx++)
                    {
                        int nx = cx + dx, ny = ry + dy;
                        if ((nx < 0) || (ny < 0) || (nx >= cols) || (ny >= rows))
                        {
                            continue;
                        }
                        int j = ny * cols + nx;
                        if (ink[j] && !text[j] && !seen[j])
                        {
                            seen[j] = true;
                            queue[tail++] = j;
                        }
                    }
                }
            }
            // textN counts the text cells inside the component's bounding box, including words
            // that the fill went around.
            int bw = maxC - minC + 1, bh = maxR - minR + 1;
            int textN = 0;
            for (int ry = minR; ry <= maxR; ry++)
            {
                for (int cx = minC; cx <= maxC; cx++)
                {
                    if (text[ry * cols + cx])
                    {
                        textN++;
                    }
                }
            }
            double wPt = bw * cell, hPt = bh * cell;
            if ((System.getenv("OCRDBG") != null) && (bw * bh >= 6))
            {
                System.err.printf(Locale.ROOT,
                    "OCRDBG pic at %.0f,%.0f %.0fx%.0f ink=%d text=%d cells=%d%n",
                    scan.x + minC * cell, scan.y + minR * cell, wPt, hPt, inkN, textN, bw * bh);
            }
            // A rejected component counts as missed ink. It is rejected when it is narrower than
            // 16 pt, shorter than max(12 pt, 2 × body), under 20% ink in its box, over 30% text
            // cells, or larger than half the scan. With a 10 pt body the minimum height is 20 pt.
            if ((wPt < 16.0)
             || (hPt < java.lang.Math.max(12.0, 2.0 * body))
             || (inkN < 0.2 * bw * bh)
             || (textN > 0.3 * bw * bh)
             || (wPt * hPt > 0.5 * scan.width * scan.height))
            {
                missed += inkN;
                continue;
            }
            // The crop extends half a cell beyond the box on every side, converted to pixels and
            // clamped to the image bounds.
            int x0 = (int) Math.max(0, (minC * cell - cell / 2.0) * pxX);
            int y0 = (int) Math.max(0, (minR * cell - cell / 2.0) * pxY);
            int x1 = (int) Math.min(bi.getWidth(), ((maxC + 1) * cell + cell / 2.0) * pxX);
            int y1 = (int) Math.min(bi.getHeight(), ((maxR + 1) * cell + cell / 2.0) * pxY);
            if ((x1 - x0 < 4) || (y1 - y0 < 4))
            {
                missed += inkN;
                continue;
            }
            PosImage pic = new PosImage();
            try
            {
                // Drawing into a new RGB image gives the JPEG encoder plain RGB pixels. A failed
                // crop or encode skips this component without counting it as missed.
                BufferedImage crop = new BufferedImage(x1 - x0, y1 - y0, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = crop.createGraphics();
                g.drawImage(bi, 0, 0, x1 - x0, y1 - y0, x0, y0, x1, y1, null);
                g.dispose();
                pic.data = jpeg(crop, quality);
                pic.ext = "jpg";
            }
            catch (Exception e)
            {
                continue;
            }
            if ((pic.data == null) || (pic.data.length == 0))
            {
                continue;
            }
            // Pixel bounds are converted back to page points relative to the scan's origin. The
            // picture shares the scan's sequence number and is marked as coming from a lossy
            // source.
            pic.x = scan.x + x0 / pxX;
            pic.y = scan.y + y0 / pxY;
            pic.width = (x1 - x0) / pxX;
            pic.height = (y1 - y0) / pxY;
            pic.seq = scan.seq;
            pic.lossySource = true;
            out.add(pic);
        }
        // verdict[1] is the rejected components' ink cells divided by all grid cells. Reaching
        // this line sets the state to INK_READ.
        verdict[1] = (double) missed / Math.max(1, text.length);
        verdict[2] = INK_READ;
        return out;
    }

    /**
     * Encodes with the first JPEG writer ImageIO offers, at an explicit quality. Values outside
     * (0, 1] fall back to 0.85. The stream is closed before the bytes are taken, so buffered
     * output is flushed, and the writer is disposed even when writing fails.
     */
    private static byte[] jpeg(BufferedImage bi, float quality) throws IOException
    {
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpg").next();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos))
        {
            w.setOutput(ios);
            ImageWriteParam p = w.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(quality > 0f && quality <= 1f ? quality : 0.85f);
            w.write(null, new IIOImage(bi, null, null), p);
        }
        finally
        {
            w.dispose();
        }
        return bos.toByteArray();
    }

    /**
     * True when enough lines carry text on both sides of a wide horizontal
     * gap, i.e. the page is set in columns.
     */
    private static boolean textColumns(List<PosRun> runs)
    {
        List<PosRun> words = new ArrayList<>();
        for (PosRun r : runs)
        {
            if ((r.text == null) || r.text.isBlank() || r.rotated)
            {
                continue;
            }
            words.add(r);
        }
        if (words.isEmpty())
        {
            return false;
        }
        // Lines are formed by walking runs from top to bottom. A new line starts when a run's y
        // differs from the line's first run by more than 0.45 × body size.
        double body = weightedMedianSize(words);
        words.sort(Comparator.comparingDouble(r -> r.y));
        List<List<PosRun>> lines = new ArrayList<>();
        double lineY = Double.NaN;
        for (PosRun r : words)
        {
            if (lines.isEmpty() || (Math.abs(r.y - lineY) > 0.45 * body))
            {
                lines.add(new ArrayList<>());
                lineY = r.y;
            }
            lines.get(lines.size() - 1).add(r);
        }
        // Only lines with at least 10 letters are counted. A line is columnar when, scanning left
        // to right, some gap exceeds 3 × body size with at least 15 letters on each side of it.
        // With a 10 pt body the gap must exceed 30 pt.
        int counted = 0, columnar = 0;
        for (List<PosRun> line : lines)
        {
            line.sort(Comparator.comparingDouble(r -> r.x));
            int total = 0;
            for (PosRun r : line)
            {
                total += letterCount(r.text);
            }
            if (total < 10)
            {
                continue;
            }
            counted++;
            int left = 0;
            for (int i = 0; i + 1 < line.size(); i++)
            {
                left += letterCount(line.get(i).text);
                double gap = line.get(i + 1).x - (line.get(i).x + line.get(i).width);
                if ((gap > 3.0 * body) && (left >= 15) && (total - left >= 15))
                {
                    columnar++;
                    break;
                }
            }
        }
        // The page needs at least three columnar lines, and they must make up at least 20% of the
        // counted lines. For example, 20 counted lines need 4.
        return (columnar >= 3) && (columnar >= 0.20 * counted);
    }

    /**
     * Counts the characters that Character.isLetter accepts, so digits, spaces and punctuation are
     * excluded.
     */
    private static int letterCount(String s)
    {
        int count = 0;
        for (int i = 0; i < s.length(); i++)
        {
            if (Character.isLetter(s.charAt(i)))
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Intersection area of two image rectangles. It is zero when they only touch or lie apart.
     */
    private static double overlapArea(PosImage a, PosImage b)
    {
        double w = Math.min(a.x + a.width, b.x + b.width) - Math.max(a.x, b.x);
        double h = Math.min(a.y + a.height, b.y + b.height) - Math.max(a.y, b.y);
        return (w > 0) && (h > 0) ? w * h : 0.0;
    }

    /**
     * Snapshot of the page state before OCR promotion, restored when the page
     * does not end up in flow mode.
     */
    static final class OcrUndo
    {
        private final List<PosImage> images;
        private final double imageCoverage, maxImageFrac;
        /**
         * Keyed by identity, so each run object is restored even if two runs compare equal. Values
         * are boxed in the order invisible, fontSizePt, y, fontFamily, fontId, and undo casts them
         * back in that same order.
         */
        private final Map<PosRun, Object[]> runs = new IdentityHashMap<>();
        /** The scan carried no pixel data. */
        boolean noPixels;

        OcrUndo(PageTextExtractor.PageExtract ex)
        {
            // Copies the image list so that later removeIf and addAll calls on ex.images do not
            // alter the snapshot. The image objects themselves are shared.
            images = new ArrayList<>(ex.images);
            imageCoverage = ex.imageCoverage;
            maxImageFrac = ex.maxImageFrac;
            for (PosRun r : ex.runs)
            {
                runs.put(r, new Object[]{r.invisible, r.fontSizePt, r.y, r.fontFamily, r.fontId});
            }
        }

        /**
         * Restores only the runs present when the snapshot was taken, replacing the image list and
         * both coverage figures wholesale.
         */
        void undo(PageTextExtractor.PageExtract ex)
        {
            ex.images.clear();
            ex.images.addAll(images);
            ex.imageCoverage = imageCoverage;
            ex.maxImageFrac = maxImageFrac;
            for (var e : runs.entrySet())
            {
                PosRun r = e.getKey();
                Object[] v = e.getValue();
                r.invisible = (Boolean) v[0];
                r.fontSizePt = (Double) v[1];
                r.y = (Double) v[2];
                r.fontFamily = (String) v[3];
                r.fontId = (Integer) v[4];
            }
        }
    }

    /**
     * Gives OCR runs a common font and, per text line, one baseline and one
     * size; sizes close to the body size snap to it.
     */
    private static void evenOcrLines(List<PosRun> runs)
    {
        List<PosRun> words = new ArrayList<>();
        for (PosRun r : runs)
        {
            // Every run, including blank and rotated ones, gets fontId -1 and the fixed family
            // name. OcrUndo restores both if the promotion is reverted.
            r.fontId = -1;
            r.fontFamily = "Times New Roman";
            if ((r.text == null) || r.text.isBlank() || r.rotated)
            {
                continue;
            }
            words.add(r);
        }
        if (words.isEmpty())
        {
            return;
        }
        // Lines use the same 0.45 × body rule as textColumns. Blank runs join lines here too, so
        // they receive the line's size and baseline.
        double body = weightedMedianSize(words);
        List<PosRun> sorted = new ArrayList<>(runs);
        sorted.removeIf(r -> r.rotated);
        sorted.sort(Comparator.comparingDouble(r -> r.y));
        List<List<PosRun>> lines = new ArrayList<>();
        double lineY = Double.NaN;
        for (PosRun r : sorted)
        {
            if (lines.isEmpty() || (Math.abs(r.y - lineY) > 0.45 * body))
            {
                lines.add(new ArrayList<>());
                lineY = r.y;
            }
            lines.get(lines.size() - 1).add(r);
        }
        for (List<PosRun> line : lines)
        {
            List<PosRun> lw = new ArrayList<>();
            List<Double> ys = new ArrayList<>();
            for (PosRun r : line)
            {
                if ((r.text == null) || r.text.isBlank())
                {
                    continue;
                }
                lw.add(r);
                ys.add(r.y);
            }
            if (lw.isEmpty())
            {
                continue;
            }
            double size = weightedMedianSize(lw);
            // Snap example with a 10 pt body: a line median of 11.5 pt becomes 10 pt, while 13 pt
            // stays 13 pt.
            if (Math.abs(size - body) <= 0.25 * body)
            {
                size = body;
            }
            ys.sort(null);
            // The baseline is the middle element of the sorted run baselines, taking the upper one
            // for an even count.
            double y = ys.get(ys.size() / 2);
            for (PosRun r : line)
            {
                r.fontSizePt = size;
                r.y = y;
            }
        }
    }

    /**
     * Font size at the median when every run is weighted by its character
     * count.
     */
    private static double weightedMedianSize(List<PosRun> runs)
    {
        // Walks the runs in ascending size until the running stripped length reaches half the
        // total. Example: 9 pt (10 chars), 10 pt (30 chars) and 14 pt (5 chars) give a total of
        // 45, and 2 × 40 ≥ 45 first holds at 10 pt. Every caller passes a non-empty list of runs
        // with text.
        List<PosRun> bySize = new ArrayList<>(runs);
        bySize.sort(Comparator.comparingDouble(r -> r.fontSizePt));
        int total = 0;
        for (PosRun r : bySize)
        {
            total += r.text.strip().length();
        }
        int seen = 0;
        for (PosRun r : bySize)
        {
            seen += r.text.strip().length();
            if (2 * seen >= total)
            {
                return r.fontSizePt;
            }
        }
        return bySize.get(bySize.size() - 1).fontSizePt;
    }

    // ------------------------------------------------------------------
    //  Page reconstruction
    // ------------------------------------------------------------------

    static void reconstruct(PageTextExtractor.PageExtract ex, Pdf2EpubOptions opts, Page page)
    {
        // The OCR promotion is kept only when the page ends up in flow mode.
        OcrUndo ocr = null;
        // A forced fixed layout skips promotion entirely. Promotion runs before reconstructPage so
        // that the mode decision sees the visible text and the recomputed image coverage.
        if (opts.reconLayout != ReconLayout.FIXED)
        {
            ocr = promoteOcrLayer(ex, opts);
        }
        reconstructPage(ex, opts, page);
        // A non-flow result restores the runs and images from the snapshot. A kept flow result on
        // a scan without pixel data flags the page as needing pixels.
        if ((ocr != null) && (page.mode != Page.Mode.FLOW))
        {
            ocr.undo(ex);
        }
        else if ((ocr != null) && ocr.noPixels)
        {
            page.needsPixels = true;
        }
    }

    /**
     * Fills {@code page} with the chosen representation for {@code ex}.
     * A failing flow build falls back to the fixed layout.
     */
    private static void reconstructPage(PageTextExtractor.PageExtract ex, Pdf2EpubOptions opts,
                                        Page page)
    {
        page.widthPt = ex.widthPt;
        page.heightPt = ex.heightPt;
        // Default 72 pt margins. buildFlow replaces them with margins derived from the text block.
        page.marRightPt = 72.0;
        page.marLeftPt = 72.0;
        page.marBottomPt = 72.0;
        page.marTopPt = 72.0;
        // These checks run in order and the first match wins. No runs, or lossy complex-script
        // text, gives a raster page, and vertical CJK goes to VerticalReflow. More than 30%
        // rotated runs gives a raster page, and a right-to-left share of 30% or more goes to
        // RtlReflow.
        if (ex.runs.isEmpty())
        {
            page.mode = Page.Mode.RASTER;
            return;
        }
        if (ex.complexScriptTextLossy)
        {
            page.mode = Page.Mode.RASTER;
            return;
        }
        if (VerticalReflow.isVerticalCjk(ex))
        {
            VerticalReflow.reconstruct(ex, opts, page);
            return;
        }
        // When runCount is 0 the threshold becomes 0.3, so a single rotated run is enough.
        if (ex.rotatedRunCount > 0.3 * java.lang.Math.max(ex.runCount, 1))
        {
            page.mode = Page.Mode.RASTER;
            return;
        }
        if (ex.rtlFraction >= FIXED_RTL_FRACTION)
        {
            RtlReflow.reconstruct(ex, opts, page);
            return;
        }
        boolean wantFixed;
        switch (opts.reconLayout)
        {
            case FLOW -> wantFixed = false;
            case FIXED -> wantFixed = true;
            default ->
            {
                // Automatic mode goes fixed on any of these: vector coverage at the configured
                // threshold, eight or more significant vectors, graphical Type 3 fonts, large
                // image coverage, one big image, detected columns, a table with at least one
                // vector shape, or an overflowing flow estimate.
                wantFixed = (ex.vectorCoverage >= opts.vectorCoverageThreshold)
                        || (ex.significantVectorCount >= FIXED_VECTOR_COUNT)
                        || ex.type3Graphical
                        || (ex.imageCoverage >= FIXED_IMAGE_COVERAGE)
                        || (ex.maxImageFrac >= FIXED_BIG_IMAGE_FRAC)
                        || isMultiColumn(ex)
                        || (isTabular(ex) && (ex.significantVectorCount >= 1))
                        || flowWouldOverflow(ex);
                // Text-dominant pages are still flowed unless they are multi-column. isMultiColumn
                // is evaluated again here.
                if (wantFixed && isTextDominant(ex) && !isMultiColumn(ex))
                {
                    wantFixed = false;
                }
            }
        }
        // The table rebuilder is tried whatever the layout choice, including a forced fixed
        // layout. When it returns false, the normal path continues.
        if (isTabular(ex) && TableReflow.reconstruct(ex, opts, page))
        {
            return;
        }

        if (wantFixed)
        {
            page.mode = Page.Mode.FIXED;
            page.fixedRuns = ex.runs;
            return;
        }
        // An empty paragraph list, or any exception from buildFlow, falls back to fixed mode with
        // the extract's runs. On an exception, paras is cleared so that a partial result is not
        // kept.
        try
        {
            buildFlow(ex, opts, page);
            page.mode = Page.Mode.FLOW;
            if (page.paras.isEmpty())
            {
                page.mode = Page.Mode.FIXED;
                page.fixedRuns = ex.runs;
            }
        }
        catch (Exception e)
        {
            page.mode = Page.Mode.FIXED;
            page.paras.clear();
            page.fixedRuns = ex.runs;
        }
    }

    // ------------------------------------------------------------------
    //  Auto-fixed positioning guards
    // ------------------------------------------------------------------

    /**
     * True when the page holds a noticeable stack of images and a flow
     * rebuild would run more than 5% past the usable page height.
     */
    private static boolean flowWouldOverflow(PageTextExtractor.PageExtract ex)
    {
        // Example on a 792 pt page: the images must stack to at least 118.8 pt, and the estimate
        // must exceed 1.05 × 712.8 = 748.44 pt.
        if (imageStackHeight(ex) < 0.15 * ex.heightPt)
        {
            return false;
        }
        return estimateFlowHeight(ex) > (FIXED_OVERFLOW_FACTOR * ex.heightPt * USABLE_HEIGHT_FRAC);
    }

    /** Summed height of the page's images, scaled down to fit the content
     *  width and the usable height. */
    private static double imageStackHeight(PageTextExtractor.PageExtract ex)
    {
        // Content width is the page width less two 72 pt margins. Each image is only shrunk, by
        // the tighter of the width and height ratios. A 600 × 300 pt image on a 612 × 792 page has
        // contentW 468 and fit min(0.78, 2.376) = 0.78, so it adds 234 pt. Zero or negative sizes
        // are skipped.
        double usableH = java.lang.Math.max(1.0, ex.heightPt * USABLE_HEIGHT_FRAC);
        double contentW = java.lang.Math.max(1.0, ex.widthPt - 144.0);
        double imgH = 0.0;
        for (PosImage pi : ex.images)
        {
            double w = pi.width, h = pi.height;
            if ((w <= 0) || (h <= 0))
            {
                continue;
            }
            double fit = java.lang.Math.min(contentW / w, usableH / h);
            if (fit < 1.0)
            {
                h *= fit;
            }
            imgH += h;
        }
        return imgH;
    }

    /**
     * Crude flowed height of a page: text lines (headers and footers
     * excluded) at 1.2 × their largest font size, plus all page images scaled
     * to fit the content width and usable height.
     */
    private static double estimateFlowHeight(PageTextExtractor.PageExtract ex)
    {
        double usableH = java.lang.Math.max(1.0, ex.heightPt * USABLE_HEIGHT_FRAC);
        double contentW = java.lang.Math.max(1.0, ex.widthPt - 144.0);
        List<PosRun> rs = new ArrayList<>();
        for (PosRun r : ex.runs)
        {
            if (!r.isHeaderFooter && (r.text != null) && !r.text.isBlank())
            {
                rs.add(r);
            }
        }
        rs.sort(Comparator.comparingDouble(r -> r.y));
        // A run starts a new line when its y lies more than 0.6 × its size below the previous
        // run's y; the comparison is run to run, not to the line's start. Each line adds 1.2 × its
        // largest size. prevY starts far above the page, so the first run always opens a line.
        double textH = 0.0, prevY = -1e9, lineFs = 0.0;
        for (PosRun r : rs)
        {
            double fs = java.lang.Math.max(r.fontSizePt, 1.0);
            if (r.y - prevY > 0.6 * fs)
            {
                if (lineFs > 0.0)
                {
                    textH += 1.2 * lineFs;
                }
                lineFs = fs;
            }
            else
            {
                lineFs = java.lang.Math.max(lineFs, fs);
            }
            prevY = r.y;
        }
        if (lineFs > 0.0)
        {
            textH += 1.2 * lineFs;
        }
        double imgH = 0.0;
        for (PosImage pi : ex.images)
        {
            double w = pi.width, h = pi.height;
            if ((w <= 0) || (h <= 0))
            {
                continue;
            }
            double fit = java.lang.Math.min(contentW / w, usableH / h);
            if (fit < 1.0)
            {
                h *= fit;
            }
            imgH += h;
        }
        return textH + imgH;
    }

    /**
     * True when runs line up in at least three separated columns that share
     * at least four rows.
     */
    private static boolean isTabular(PageTextExtractor.PageExtract ex)
    {
        List<PosRun> rs = new ArrayList<>();
        for (PosRun r : ex.runs)
        {
            if (!r.isHeaderFooter && !r.rotated && (r.text != null) && !r.text.isBlank())
            {
                rs.add(r);
            }
        }
        // Fewer than 12 candidate runs are never tabular.
        if (rs.size() < 12)
        {
            return false;
        }
        // Runs, sorted by x, join the first column centre within 6 pt of their start. A centre is
        // its first run's x and is never averaged. Each column records its distinct 5 pt row
        // buckets, y/5 rounded.
        rs.sort(Comparator.comparingDouble(r -> r.x));
        double tol = 6.0;
        List<Double> centers = new ArrayList<>();
        List<Set<Integer>> colRows = new ArrayList<>();
        for (PosRun r : rs)
        {
            int col = -1;
            for (int i = 0; i < centers.size(); i++)
            {
                if (Math.abs(centers.get(i) - r.x) <= tol)
                {
                    col = i;
                    break;
                }
            }
            if (col < 0)
            {
                centers.add(r.x);
                colRows.add(new HashSet<>());
                col = centers.size() - 1;
            }
            colRows.get(col).add((int) Math.round(r.y / 5.0));
        }
        // A column is significant when it has at least four distinct row buckets. A significant
        // start closer than 40 pt to the previously kept one is dropped, so starts at x 100, 130
        // and 150 keep 100 and 150.
        List<Double> sig = new ArrayList<>();
        for (int i = 0; i < centers.size(); i++)
        {
            if (colRows.get(i).size() >= 4)
            {
                sig.add(centers.get(i));
            }
        }
        sig.sort(null);
        List<Double> cols = new ArrayList<>();
        for (Double d : sig)
        {
            double c = d;
            if (!cols.isEmpty() && !(c - cols.get(cols.size() - 1) >= 40.0))
            {
                continue;
            }
            cols.add(c);
        }
        if (cols.size() < FIXED_TABLE_COLUMNS)
        {
            return false;
        }
        if (!columnsAreSeparated(ex, rs, cols, tol))
        {
            return false;
        }
        // Each run is assigned to the first kept column within tol of its x. A row bucket with
        // runs in three or more columns is a table row, and four such rows are needed.
        Map<Integer, Set<Integer>> rowCols = new HashMap<>();
        for (PosRun r : rs)
        {
            for (int i = 0; i < cols.size(); i++)
            {
                if (Math.abs(cols.get(i) - r.x) <= tol)
                {
                    rowCols.computeIfAbsent((int) Math.round(r.y / 5.0), k -> new HashSet<>()).add(i);
                    break;
                }
            }
        }
        int tableRows = 0;
        for (Set<Integer> present : rowCols.values())
        {
            if (present.size() >= FIXED_TABLE_COLUMNS)
            {
                tableRows++;
            }
        }
        return tableRows >= 4;
    }

    /**
     * True when enough column starts are set off from the text before them,
     * either by a vertical rule or by a median gap of at least a quarter em.
     */
    private static boolean columnsAreSeparated(PageTextExtractor.PageExtract ex, List<PosRun> rs,
                                               List<Double> cols, double tol)
    {
        // Runs are regrouped into the same 5 pt row buckets and sorted by x. The first column is
        // skipped because nothing precedes it.
        List<Double> rules = verticalRuleXs(ex);
        Map<Integer, List<PosRun>> rows = new HashMap<>();
        for (PosRun r : rs)
        {
            rows.computeIfAbsent((int) Math.round(r.y / 5.0), k -> new ArrayList<>()).add(r);
        }
        for (List<PosRun> row : rows.values())
        {
            row.sort(Comparator.comparingDouble(r -> r.x));
        }
        int justified = 0, checked = 0;
        for (int i = 1; i < cols.size(); i++)
        {
            double c = cols.get(i);
            boolean ruled = false;
            for (Double d : rules)
            {
                double rx = d;
                if (Math.abs(rx - c) <= 2.0 * tol)
                {
                    ruled = true;
                    break;
                }
            }
            // For each row, at is the first run starting within tol of the column, and before is
            // the last run starting left of it ahead of at. The gap is measured in ems of at's
            // font size; for example, a 3 pt gap at 10 pt is 0.3 em.
            List<Double> gaps = new ArrayList<>();
            for (List<PosRun> row : rows.values())
            {
                PosRun at = null;
                PosRun before = null;
                for (PosRun r : row)
                {
                    if (Math.abs(r.x - c) <= tol)
                    {
                        at = r;
                        break;
                    }
                    if (r.x < c)
                    {
                        before = r;
                    }
                }
                if ((at != null) && (before != null))
                {
                    gaps.add((at.x - (before.x + before.width)) / Math.max(1.0, at.fontSizePt));
                }
            }
            // A column is only judged when four or more rows give a gap. A rule within 2 × tol (12
            // pt) of its start, or an upper-median gap of at least 0.25 em, justifies it. When no
            // column is judged, the check passes.
            if (gaps.size() >= 4)
            {
                gaps.sort(null);
                checked++;
                if (ruled || (gaps.get(gaps.size() / 2) >= MIN_GUTTER_EM))
                {
                    justified++;
                }
            }
        }
        return (checked == 0) || (justified >= MIN_SEPARATED_SHARE * checked);
    }

    /**
     * X positions of vertical rules: thin tall paths give their centre, wide
     * tall paths (boxes) give both sides.
     */
    private static List<Double> verticalRuleXs(PageTextExtractor.PageExtract ex)
    {
        List<Double> xs = new ArrayList<>();
        if (ex.vectorPaths == null)
        {
            return xs;
        }
        for (VectorPath vp : ex.vectorPaths)
        {
            if (vp.d == null)
            {
                continue;
            }
            // Takes the bounding box of every coordinate pair found in the path's data string.
            // Paths under 8 pt tall are ignored. Paths up to 3 pt wide give their centre, paths 8
            // pt or wider give both edges, and widths in between are skipped.
            double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
            double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            Matcher m = PATH_POINT.matcher(vp.d);
            boolean any = false;
            while (m.find())
            {
                double x = Double.parseDouble(m.group(1));
                double y = Double.parseDouble(m.group(2));
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                any = true;
            }
            if (!any || (maxY - minY < 8.0))
            {
                continue;
            }
            if (maxX - minX <= 3.0)
            {
                xs.add((minX + maxX) / 2.0);
                continue;
            }
            if (maxX - minX >= 8.0)
            {
                xs.add(minX);
                xs.add(maxX);
            }
        }
        return xs;
    }

    /**
     * Two tests decide columns: any gutter from findGutters that splitsIntoColumns accepts, or
     * else a count of the lines lying wholly left or right of the page centre. With fewer than 12
     * non-header runs, or fewer than 6 lines, the answer is false.
     */
    private static boolean isMultiColumn(PageTextExtractor.PageExtract ex)
    {
        double w = ex.widthPt;
        if (w <= 0.0)
        {
            return false;
        }
        // The centre band extends 4% of the width on each side. On a 612 pt page, a line is left
        // when it ends before 281.52 pt and right when it starts after 330.48 pt.
        double center = w * 0.5;
        double margin = 0.04 * w;
        List<PosRun> runs = new ArrayList<>();
        for (PosRun r : ex.runs)
        {
            if (!r.isHeaderFooter && (r.text != null) && !r.text.isBlank())
            {
                runs.add(r);
            }
        }
        if (runs.size() < 12)
        {
            return false;
        }
        List<Line> lines = clusterLines(runs);
        int left = 0, right = 0, cross = 0;
        for (Line l : lines)
        {
            if (l.right < center - margin)
            {
                left++;
            }
            else if (l.left > center + margin)
            {
                right++;
            }
            else
            {
                cross++;
            }
        }
        int n = left + right + cross;
        if (n < 6)
        {
            return false;
        }
        for (double[] g : findGutters(lines))
        {
            if (splitsIntoColumns(lines, g))
            {
                return true;
            }
        }
        // Fallback test: at least 30% of the lines on each side, and at most 15% crossing the
        // centre band.
        return (left >= 0.3 * n) && (right >= 0.3 * n) && (cross <= 0.15 * n);
    }

    /**
     * Vertical bands in the middle half of the text block that no run (or
     * only a few) crosses, widest first.
     */
    private static List<double[]> findGutters(List<Line> lines)
    {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        for (Line l : lines)
        {
            minX = Math.min(minX, l.left);
            maxX = Math.max(maxX, l.right);
        }
        List<double[]> found = new ArrayList<>();
        // Text narrower than 16 pt gives no gutters. The second guard bounds the coverage array,
        // and also rejects NaN widths, for which the comparison is false.
        if (maxX - minX < 16.0)
        {
            return found;
        }
        if (!(maxX - minX < 65536.0))
        {
            return found;
        }
        // covering[i] counts the runs over the one-point slot lo + i. Each run's span is widened
        // outward to whole points.
        int lo = (int) Math.floor(minX);
        int span = (int) Math.ceil(maxX) - lo + 1;
        int[] covering = new int[span];
        for (Line l : lines)
        {
            for (PosRun r : l.runs)
            {
                int a = Math.max(0, (int) Math.floor(r.x) - lo);
                int b = Math.min(span - 1, (int) Math.ceil(r.x + r.width) - lo);
                for (int i = a; i <= b; i++)
                {
                    covering[i]++;
                }
            }
        }
        double blockLo = minX + GUTTER_SEARCH_MARGIN * (maxX - minX);
        double blockHi = maxX - GUTTER_SEARCH_MARGIN * (maxX - minX);
        // First look for clean gutters, then allow a few crossing runs.
        int[] limits = {0, (int) Math.floor(GUTTER_MAX_CROSSING_SHARE * lines.size())};
        // Each maximal stretch of slots at or below the limit becomes a gutter if it is at least 4
        // pt wide and its middle lies between blockLo and blockHi. The tolerant pass runs only
        // when the clean pass found nothing; with 40 lines it allows 4 crossing runs.
        for (int maxCrossing : limits)
        {
            int i = 0;
            while (i < span)
            {
                if (covering[i] > maxCrossing)
                {
                    i++;
                    continue;
                }
                int j = i;
                while ((j + 1 < span) && (covering[j + 1] <= maxCrossing))
                {
                    j++;
                }
                double x0 = lo + i;
                double x1 = lo + j + 1;
                double mid = (x0 + x1) / 2.0;
                if ((x1 - x0 >= MIN_GUTTER_PT) && (mid >= blockLo) && (mid <= blockHi))
                {
                    found.add(new double[]{x0, x1});
                }
                i = j + 1;
            }
            if ((maxCrossing == 0) && !found.isEmpty())
            {
                break;
            }
        }
        // Sorted widest first, so isMultiColumn tries the widest gutter before the narrower ones.
        found.sort((a, b) -> Double.compare(b[1] - b[0], a[1] - a[0]));
        return found;
    }

    /**
     * True when the gutter {@code g} leaves enough lines on each side, few
     * lines cross it, and the page is not mostly TOC leader lines.
     */
    private static boolean splitsIntoColumns(List<Line> lines, double[] g)
    {
        // A line with any run overlapping the gutter counts as spanning and is not otherwise
        // counted, while one line can count both left and right. TOC lines are counted only among
        // the non-spanning lines, but the shares are taken over all lines. With 20 lines: at most
        // 2 spanning, at least 6 left and 6 right, and fewer than 6 TOC lines.
        int inLeft = 0, inRight = 0, spanning = 0, tocLines = 0;
        for (Line l : lines)
        {
            boolean hasLeft = false, hasRight = false, crosses = false;
            for (PosRun r : l.runs)
            {
                if (r.x + r.width <= g[0])
                {
                    hasLeft = true;
                }
                else if (r.x >= g[1])
                {
                    hasRight = true;
                }
                else
                {
                    crosses = true;
                }
            }
            if (crosses)
            {
                spanning++;
                continue;
            }
            if (hasLeft)
            {
                inLeft++;
            }
            if (hasRight)
            {
                inRight++;
            }
            if (isTocLeaderLine(l))
            {
                tocLines++;
            }
        }
        int m = lines.size();
        if (tocLines >= TOC_SHARE_NOT_COLUMNS * m)
        {
            return false;
        }
        return (spanning <= 0.1 * m) && (inLeft >= 0.3 * m) && (inRight >= 0.3 * m);
    }

    /** Little graphics and at least eight runs of real text. */
    private static boolean isTextDominant(PageTextExtractor.PageExtract ex)
    {
        // Any one of these rules out text dominance: vector coverage of 15%, image coverage of
        // 15%, or a single image of 30%. A run counts when its trimmed text has at least two
        // characters.
        if ((ex.vectorCoverage >= 0.15) || (ex.imageCoverage >= 0.15) || (ex.maxImageFrac >= 0.3))
        {
            return false;
        }
        int textRuns = 0;
        for (PosRun r : ex.runs)
        {
            if (!r.isHeaderFooter && (r.text != null) && (r.text.trim().length() >= 2))
            {
                textRuns++;
            }
        }
        return textRuns >= 8;
    }

    /**
     * A visual text line. runs are sorted by x, baseline is its first run's y in y order, and
     * maxSize is the largest run font size. left is the first run's x, and right is the furthest
     * run end.
     */
    private static final class Line
    {
        final List<PosRun> runs = new ArrayList<>();
        double baseline;
        double maxSize;
        double left;
        double right;
    }

    /**
     * Builds flowing paragraphs and image paragraphs from the positioned runs
     * and images.
     */
    private static void buildFlow(PageTextExtractor.PageExtract ex, Pdf2EpubOptions opts, Page page)
    {
        // Header and footer runs are left out of both the flow and the margin computation.
        List<PosRun> runs = new ArrayList<>();
        for (PosRun r : ex.runs)
        {
            if (!r.isHeaderFooter)
            {
                runs.add(r);
            }
        }
        double pageArea = java.lang.Math.max(ex.widthPt * ex.heightPt, 1.0);
        List<PosImage> images = new ArrayList<>();
        // Images covering most of the page are left out of the flow.
        for (PosImage im : ex.images)
        {
            if (im.width * im.height <= 0.70 * pageArea)
            {
                images.add(im);
            }
        }

        List<Line> lines = clusterLines(runs);
        if (lines.isEmpty())
        {
            return;
        }

        // Block geometry straight from the positioned text.
        double blockLeft = Double.MAX_VALUE, blockRight = -Double.MAX_VALUE;
        // Margins come from the text block. The top margin is the topmost baseline less 0.8 × that
        // line's largest size, and the bottom margin is capped at 36 pt. clampMargin keeps each
        // within 18 pt and 45% of the page dimension. These margins must be set on page before
        // buildParagraph runs, because it reads them for alignment.
        double blockTop = Double.MAX_VALUE, blockBottom = -Double.MAX_VALUE;
        double firstSize = lines.get(0).maxSize;
        for (Line l : lines)
        {
            blockLeft = Math.min(blockLeft, l.left);
            blockRight = Math.max(blockRight, l.right);
            blockTop = Math.min(blockTop, l.baseline);
            blockBottom = Math.max(blockBottom, l.baseline);
        }
        page.marLeftPt = clampMargin(blockLeft, ex.widthPt);
        page.marRightPt = clampMargin(ex.widthPt - blockRight, ex.widthPt);
        page.marTopPt = clampMargin(blockTop - 0.8 * firstSize, ex.heightPt);
        page.marBottomPt = clampMargin(java.lang.Math.min(ex.heightPt - blockBottom,
                MAX_FLOW_BOTTOM_MARGIN), ex.heightPt);

        double bodySize = bodySize(runs);
        double colWidth = blockRight - blockLeft;
        // Example: a 468 pt column with 10 pt body text gives alignTol max(23.4, 6) = 23.4 pt and
        // raggedTol max(140.4, 60) = 140.4 pt. A line ending more than 140.4 pt short of the
        // block's right edge is therefore ragged.
        double alignTol = Math.max(0.05 * colWidth, bodySize * 0.6);
        double raggedTol = Math.max(0.30 * colWidth, 6.0 * bodySize);
        double bodyLeft = modalLeft(lines);
        List<List<Line>> paraGroups = groupIntoParagraphs(lines, opts, blockLeft,
                blockRight, bodyLeft, bodySize, raggedTol, null, images);

        // When nearly every line became its own paragraph, regroup using the
        // page's median line pitch as the expected gap.
        if (isImplausiblyShattered(paraGroups))
        {
            // The regrouping happens once, and only when there are at least four lines with a
            // positive pitch. Otherwise the first grouping stands.
            Double pitch = pageLinePitch(lines);
            if (pitch != null)
            {
                paraGroups = groupIntoParagraphs(lines, opts, blockLeft, blockRight,
                        bodyLeft, bodySize, raggedTol, pitch, images);
            }
        }

        List<Block> blocks = new ArrayList<>();
        for (List<Line> group : paraGroups)
        {
            // Paragraphs that produce no runs are dropped. Text blocks span from their first to
            // their last baseline, and image blocks from their top edge to their bottom edge, so
            // images interleave with text by vertical position.
            Para para = buildParagraph(group, opts, bodySize, blockLeft, page, alignTol);
            if (para != null)
            {
                blocks.add(new Block(group.get(0).baseline, group.get(group.size() - 1).baseline, para));
            }
        }
        for (PosImage im : images)
        {
            Para para = buildImagePara(im, page, alignTol);
            blocks.add(new Block(im.y, im.y + im.height, para));
        }

        blocks.sort(Comparator.comparingDouble(b -> b.topY));

        // Encode larger vertical gaps between blocks as space before.
        double lineHeight = 1.15 * bodySize;
        // Example with a 10 pt body: lineHeight is 11.5, so a gap more than 4.6 pt beyond one line
        // height becomes space before, capped at 46 pt. Blocks were sorted by top first, so gaps
        // are measured in reading order.
        for (int i = 1; i < blocks.size(); i++)
        {
            double extra = blocks.get(i).topY - blocks.get(i - 1).bottomY - lineHeight;
            if (extra > 0.40 * lineHeight)
            {
                blocks.get(i).para.spaceBeforePt = Math.min(extra, 4.0 * lineHeight);
            }
        }
        for (Block b : blocks)
        {
            // Each paragraph records its source top y before being added to the page in sorted
            // order.
            b.para.sourceTopYPt = b.topY;
            page.paras.add(b.para);
        }
    }

    /**
     * Runs are taken in y, then x, order. A run joins the last line when its y is within half of
     * the larger of the line's maximum size and its own size from the line's baseline; the
     * baseline stays the first run's y. Example: a 10 pt line at y 100 takes a 12 pt run at y
     * 105.5 (tolerance 6) but not one at 106.5.
     */
    private static List<Line> clusterLines(List<PosRun> runs)
    {
        List<PosRun> sorted = new ArrayList<>(runs);
        sorted.sort(Comparator.comparingDouble((PosRun r) -> r.y).thenComparingDouble(r -> r.x));
        List<Line> lines = new ArrayList<>();
        for (PosRun r : sorted)
        {
            Line last = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            double tol = (last == null) ? 0.0 : 0.5 * Math.max(last.maxSize, r.fontSizePt);
            if ((last != null) && (Math.abs(r.y - last.baseline) <= tol))
            {
                last.runs.add(r);
                last.maxSize = Math.max(last.maxSize, r.fontSizePt);
            }
            else
            {
                Line l = new Line();
                l.baseline = r.y;
                l.maxSize = r.fontSizePt;
                l.runs.add(r);
                lines.add(l);
            }
        }
        for (Line l : lines)
        {
            l.runs.sort(Comparator.comparingDouble(r -> r.x));
            l.left = l.runs.get(0).x;
            double right = -Double.MAX_VALUE;
            for (PosRun r : l.runs)
            {
                right = Math.max(right, r.right());
            }
            l.right = right;
        }
        return lines;
    }

    // ------------------------------------------------------------------
    //  Paragraphs
    // ------------------------------------------------------------------

    private static Para buildParagraph(List<Line> group, Pdf2EpubOptions opts, double bodySize,
                                       double blockLeft, Page page, double alignTol)
    {
        Para para = new Para();
        double paraSize = 0.0;
        double paraLeft = Double.MAX_VALUE;
        for (Line l : group)
        {
            paraSize = Math.max(paraSize, l.maxSize);
            paraLeft = Math.min(paraLeft, l.left);
        }
        // Heading levels need heading detection enabled and at most three lines, and the ratio
        // uses the paragraph's largest size. Example: 15 pt over a 10 pt body gives 1.5, HEADING2;
        // 11 pt gives 1.1, no heading.
        if (opts.detectHeadings && (group.size() <= 3) && (bodySize > 0.0))
        {
            double ratio = paraSize / bodySize;
            if (ratio >= 1.8)
            {
                para.style = Para.Style.HEADING1;
            }
            else if (ratio >= 1.4)
            {
                para.style = Para.Style.HEADING2;
            }
            else if (ratio >= 1.15)
            {
                para.style = Para.Style.HEADING3;
            }
        }

        double colLeft = page.marLeftPt;
        double colRight = page.widthPt - page.marRightPt;
        double pageCenter = page.widthPt / 2.0;
        para.align = alignment(group, colLeft, colRight, pageCenter, alignTol);
        // Indents apply only to left-aligned paragraphs. A paragraph left edge more than 3 pt
        // inside the block becomes a left indent. If the first line sits more than 3 pt right of
        // the continuation lines, the left indent is taken from those lines instead, and the
        // difference becomes the first-line indent.
        if (para.align == Para.Align.LEFT)
        {
            double indent = paraLeft - blockLeft;
            if (indent > 3.0)
            {
                para.indentLeftPt = indent;
            }
            if (group.size() > 1)
            {
                double contLeft = Double.MAX_VALUE;
                for (int i = 1; i < group.size(); i++)
                {
                    contLeft = Math.min(contLeft, group.get(i).left);
                }
                double firstIndent = group.get(0).left - contLeft;
                if (firstIndent > 3.0)
                {
                    para.indentLeftPt = Math.max(0.0, contLeft - blockLeft);
                    para.firstLineIndentPt = firstIndent;
                }
            }
        }
        buildRuns(group, para);
        return para.runs.isEmpty() ? null : para;
    }

    /**
     * Walks the lines in order and starts a new group when any break reason holds. Two cases
     * override this: a line that is a bare dot-leader continuation, and a previous line that is
     * ragged but otherwise runs on mid-sentence. gapBasis, when given, replaces the per-line
     * expected gap of 1.2 × the previous line's size.
     */
    private static List<List<Line>> groupIntoParagraphs(List<Line> lines, Pdf2EpubOptions opts,
                                                        double blockLeft, double blockRight,
                                                        double bodyLeft, double bodySize,
                                                        double raggedTol, Double gapBasis,
                                                        List<PosImage> images)
    {
        List<List<Line>> paraGroups = new ArrayList<>();
        List<Line> cur = null;
        Line prev = null;
        for (int li = 0; li < lines.size(); li++)
        {
            Line line = lines.get(li);
            if (prev == null)
            {
                cur = new ArrayList<>();
                cur.add(line);
            }
            else
            {
                // Example: with a 10 pt previous line the expected pitch is 12 pt, so a break
                // needs a baseline step above paragraphGapFactor × 12.
                double expected = (gapBasis != null) ? gapBasis : 1.2 * Math.max(prev.maxSize, 1.0);
                boolean gapBreak = line.baseline - prev.baseline > opts.paragraphGapFactor * expected;
                // sizeChange means more than a 25% difference from the previous line's size; for
                // example, 10 pt to 12.6 pt.
                boolean sizeChange = Math.abs(line.maxSize - prev.maxSize) > 0.25 * prev.maxSize;
                boolean prevRagged = prev.right < blockRight - raggedTol;
                Line next = (li + 1 < lines.size()) ? lines.get(li + 1) : null;
                boolean indented = startsIndented(prev, line, next, bodyLeft, bodySize);
                boolean tocLine = isTocLeaderLine(line) || isTocLeaderLine(prev);
                boolean listItem = startsWithListMarker(line);
                // The block-margin tolerance is max(2 pt, a quarter of the line's size).
                boolean atBlockMargin = line.left <= blockLeft + Math.max(2.0, 0.25 * Math.max(line.maxSize, 1.0));
                // A line left of a list item's text that is not at the block margin ends the item.
                boolean listOutdent = startsWithListMarker(prev)
                        && !listItem
                        && !atBlockMargin
                        && line.left < prev.left - Math.max(6.0, 0.5 * Math.max(prev.maxSize, 1.0));
                boolean imageBetween = liesBetween(images, prev, line, bodyLeft);
                // A ragged line that is the only break reason and continues mid-sentence runs on.
                boolean runsOn = prevRagged && !gapBreak && !sizeChange && !indented && !tocLine
                              && !listItem && !listOutdent && !imageBetween
                              && continuesMidSentence(prev, line);
                // isBareLeaderContinuation keeps a leader-only line with the TOC entry above it,
                // even when tocLine or the gap would otherwise break.
                if (!isBareLeaderContinuation(line) && !runsOn
                    && (gapBreak || sizeChange || prevRagged || indented || tocLine
                        || listItem || listOutdent || imageBetween))
                {
                    paraGroups.add(cur);
                    cur = new ArrayList<>();
                }
                cur.add(line);
            }
            prev = line;
        }
        if (cur != null)
        {
            paraGroups.add(cur);
        }
        return paraGroups;
    }

    /** True when the previous line ends without sentence punctuation or a
     *  digit and the next line starts with a lowercase letter. */
    private static boolean continuesMidSentence(Line prev, Line line)
    {
        String before = lineText(prev).stripTrailing();
        String after = lineText(line).stripLeading();
        if (before.isEmpty() || after.isEmpty())
        {
            return false;
        }
        // Example: "in the" followed by "middle" runs on, while a line ending "page 12" or "done."
        // does not.
        char last = before.charAt(before.length() - 1);
        if (SENTENCE_ENDERS.indexOf(last) >= 0 || Character.isDigit(last))
        {
            return false;
        }
        char first = after.charAt(0);
        return Character.isLetter(first) && Character.isLowerCase(first);
    }

    /**
     * Concatenates run texts without separators, skipping null texts.
     */
    private static String lineText(Line l)
    {
        StringBuilder sb = new StringBuilder();
        for (PosRun r : l.runs)
        {
            if (r.text != null)
            {
                sb.append(r.text);
            }
        }
        return sb.toString();
    }

    /** True when a small image (0.3 to 3 em high) ending left of the body
     *  text's left edge has its centre between the two lines' baselines. */
    private static boolean liesBetween(List<PosImage> images, Line above, Line below,
                                       double pageLeft)
    {
        if ((images == null) || images.isEmpty())
        {
            return false;
        }
        // Example at 10 pt: the image must be 3 to 30 pt high, and its right edge no more than 2
        // pt past pageLeft, which the caller passes as the body left edge.
        double fontSize = java.lang.Math.max(1.0, Math.max(above.maxSize, below.maxSize));
        double minH = MIN_MARKER_HEIGHT_EM * fontSize;
        double maxH = MAX_MARKER_HEIGHT_EM * fontSize;
        double gutterTol = Math.max(2.0, 0.2 * fontSize);
        for (PosImage im : images)
        {
            if ((im.height < minH) || (im.height > maxH)
                    || (im.x + im.width > pageLeft + gutterTol))
            {
                continue;
            }
            double center = im.y + im.height / 2.0;
            if ((center > above.baseline) && (center < below.baseline))
            {
                return true;
            }
        }
        return false;
    }

    /** True when almost all groups are single lines and at least half of
     *  those look like sentences cut off mid-way. */
    private static boolean isImplausiblyShattered(List<List<Line>> groups)
    {
        if (groups.size() < MIN_GROUPS_FOR_SHATTER_CHECK)
        {
            return false;
        }
        int singleLine = 0, cut = 0;
        for (List<Line> g : groups)
        {
            if (g.size() == 1)
            {
                singleLine++;
                if (looksCutLine(g.get(0)))
                {
                    cut++;
                }
            }
        }
        // Example: 10 groups need 9 single lines to reach 85%, and then at least 4.5 of those, so
        // 5, must look cut.
        if (singleLine < SHATTERED_MIN_SHARE * groups.size())
        {
            return false;
        }
        return cut >= (CUT_MIN_SHARE_OF_SINGLE * singleLine);
    }

    /** Median positive baseline distance between consecutive lines, or
     *  {@code null} for fewer than four lines. */
    private static Double pageLinePitch(List<Line> lines)
    {
        if (lines.size() < 4)
        {
            return null;
        }
        // Zero and negative steps, such as overlapping lines, are dropped. For an even count, the
        // upper middle value is returned.
        List<Double> deltas = new ArrayList<>();
        for (int i = 1; i < lines.size(); i++)
        {
            double d = lines.get(i).baseline - lines.get(i - 1).baseline;
            if (d > 0.0)
            {
                deltas.add(d);
            }
        }
        if (deltas.isEmpty())
        {
            return null;
        }
        deltas.sort(null);
        return deltas.get(deltas.size() / 2);
    }

    /**
     * A line is cut prose when it has no sentence-ending character, no ellipsis in any of three
     * spellings, and no trailing number, and when it has at least six words. Words are counted as
     * spaces plus one, so a double space counts twice.
     */
    private static boolean looksCutLine(Line line)
    {
        StringBuilder sb = new StringBuilder();
        for (PosRun r : line.runs)
        {
            if (r.text != null)
            {
                sb.append(r.text);
            }
        }
        String t = sb.toString().trim();
        if (t.isEmpty() || endsSentencePunctuation(t) || t.contains("...")
                || t.contains("…") || t.contains(". . .") || endsWithBareNumber(t))
        {
            return false;
        }
        int words = 1;
        for (int i = 0; i < t.length(); i++)
        {
            if (t.charAt(i) == ' ')
            {
                words++;
            }
        }
        return words >= SHATTER_MIN_WORDS_FOR_PROSE;
    }

    /**
     * Reads the last character, so it needs a non-empty string; its caller checks for that first.
     */
    private static boolean endsSentencePunctuation(String t)
    {
        char c = t.charAt(t.length() - 1);
        return SENTENCE_ENDERS.indexOf(c) >= 0;
    }

    /**
     * Strips trailing digits and dots. The result is true when the string ends in a digit:
     * "Chapter 12" and "see 3.1" pass, and "12a" fails.
     */
    private static boolean endsWithBareNumber(String t)
    {
        int i = t.length() - 1;
        if ((i < 0) || !Character.isDigit(t.charAt(i)))
        {
            return false;
        }
        while ((i >= 0) && (Character.isDigit(t.charAt(i)) || (t.charAt(i) == '.')))
        {
            i--;
        }
        return i < t.length() - 1;
    }

    /**
     * The most common left edge of the lines, rounded to whole points.
     */
    private static double modalLeft(List<Line> lines)
    {
        // Rounding groups left edges within half a point; for example, 71.6 and 72.4 both count as
        // 72. An empty list gives 0.
        Map<Long, Integer> counts = new HashMap<>();
        for (Line l : lines)
        {
            counts.merge(Math.round(l.left), 1, Integer::sum);
        }
        long best = 0;
        int bestCount = 0;
        for (var e : counts.entrySet())
        {
            if (e.getValue() > bestCount)
            {
                bestCount = e.getValue();
                best = e.getKey();
            }
        }
        return best;
    }

    /**
     * True for a table-of-contents line: title, dot leader and page number,
     * or a title followed by a page number after a gap of at least three em.
     */
    private static boolean isTocLeaderLine(Line line)
    {
        // Needs at least two runs. It first tries the dotted pattern on the joined, stripped text.
        // Otherwise the last run must be a page number token, the run before it must not end in a
        // digit, and the gap between them must be at least 3 em of the number's size (30 pt at 10
        // pt).
        if ((line == null) || (line.runs.size() < 2))
        {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        for (PosRun r : line.runs)
        {
            if (r.text != null)
            {
                sb.append(r.text);
            }
        }
        if (TOC_LEADER.matcher(sb.toString().strip()).matches())
        {
            return true;
        }
        PosRun last = line.runs.get(line.runs.size() - 1);
        PosRun before = line.runs.get(line.runs.size() - 2);
        if ((last.text == null) || (before.text == null)
                || !isPageNumberToken(last.text.strip()))
        {
            return false;
        }
        String titleTail = before.text.stripTrailing();
        if (titleTail.isEmpty()
                || Character.isDigit(titleTail.charAt(titleTail.length() - 1)))
        {
            return false;
        }
        double gap = last.x - before.right();
        return gap >= TOC_MIN_LEADER_GAP_EM * Math.max(last.fontSizePt, 1.0);
    }

    /** True for a line made only of leader dots and whitespace, optionally
     *  followed by a page number. */
    private static boolean isBareLeaderContinuation(Line line)
    {
        if ((line == null) || line.runs.isEmpty())
        {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        for (PosRun r : line.runs)
        {
            if (r.text != null)
            {
                sb.append(r.text);
            }
        }
        String t = sb.toString().strip();
        if (t.isEmpty())
        {
            return false;
        }
        // A trailing page number is cut off first. What remains must contain a dot and consist
        // only of dots, spaces and tabs. Example: ". . . . 12" is a continuation, while "12" alone
        // is not.
        Matcher tail = TRAILING_PAGE_NUMBER.matcher(t);
        String body = (tail.find() ? t.substring(0, tail.start()) : t).strip();
        if (body.isEmpty() || (body.indexOf('.') < 0))
        {
            return false;
        }
        for (int i = 0; i < body.length(); i++)
        {
            char c = body.charAt(i);
            if ((c != '.') && (c != ' ') && (c != '\t'))
            {
                return false;
            }
        }
        return true;
    }

    private static boolean startsIndented(Line prev, Line line, Line next,
                                          double bodyLeft, double bodySize)
    {
        // Example with a 10 pt body: tol is 2.5 pt. The line must start more than 2.5 pt right of
        // bodyLeft, while the previous line and, if present, the next line sit within 2.5 pt of
        // it. A run of several indented lines therefore does not break at each one.
        double tol = java.lang.Math.max(INDENT_TOLERANCE_EM * bodySize, MIN_INDENT_PT);
        boolean lineIndented = (line.left - bodyLeft) > tol;
        boolean prevAtBody = Math.abs(prev.left - bodyLeft) <= tol;
        return lineIndented && prevAtBody && ((next == null) || (Math.abs(next.left - bodyLeft) <= tol));
    }

    /**
     * Optional spaces or tabs, then up to four digits or up to seven roman-numeral letters, at the
     * end of the string.
     */
    private static final Pattern TRAILING_PAGE_NUMBER = Pattern.compile("[ \\t]*(\\d{1,4}|[ivxlcdmIVXLCDM]{1,7})$");

    /** True when the line starts with a list marker: a bullet glyph, a dash
     *  or asterisk followed by a space, a parenthesized single character or
     *  roman numeral like "(a)" or "(iv)", or a one- or two-digit number or a
     *  single letter followed by "." or ")" like "1." or "a)". */
    private static boolean startsWithListMarker(Line line)
    {
        if (line.runs.isEmpty() || (line.runs.get(0).text == null))
        {
            return false;
        }
        String s = line.runs.get(0).text.stripLeading();
        if (s.isEmpty())
        {
            return false;
        }
        char c0 = s.charAt(0);
        if (BULLET_GLYPHS.indexOf(c0) >= 0)
        {
            return true;
        }
        if (((c0 == '-') || (c0 == '–') || (c0 == '*')) && (s.length() >= 2) && (s.charAt(1) == ' '))
        {
            return true;
        }
        // Only the line's first run is checked. Examples: "(a)" and "(iv) text" pass, while "()"
        // and "(ab)" fail; only i, v and x count as roman letters here.
        if (c0 == '(')
        {
            int close = s.indexOf(')');
            if (close < 2)
            {
                return false;
            }
            String inner = s.substring(1, close);
            boolean plausible = (inner.length() == 1) || inner.chars().allMatch(c -> "ivxIVX".indexOf(c) >= 0);
            return plausible && ((close == s.length() - 1) || (s.charAt(close + 1) == ' '));
        }
        // Up to three letters or digits, then "." or ")", then a space or the end. "12. Item" and
        // "a) item" pass. "Mr. X" fails because two letters are not a marker, and "123." fails the
        // two-digit limit.
        int i = 0;
        while ((i < s.length()) && (i < 3) && Character.isLetterOrDigit(s.charAt(i)))
        {
            i++;
        }
        if ((i >= 1) && (i < s.length()) && ((s.charAt(i) == '.') || (s.charAt(i) == ')'))
                && ((i + 1 >= s.length()) || (s.charAt(i + 1) == ' ')))
        {
            String mk = s.substring(0, i);
            return mk.matches("\\d{1,2}") || mk.matches("[a-zA-Z]");
        }
        return false;
    }

    /**
     * Accepts up to four digits, or up to seven roman-numeral letters. "12" and "xii" pass, and
     * "12345" fails.
     */
    private static boolean isPageNumberToken(String t)
    {
        if (t.isEmpty() || (t.length() > 7))
        {
            return false;
        }
        if (t.chars().allMatch(Character::isDigit))
        {
            return t.length() <= 4;
        }
        return t.chars().allMatch(c -> "ivxlcdmIVXLCDM".indexOf(c) >= 0);
    }

    /**
     * Appends the paragraph's runs, restoring the spaces the extractor dropped.
     */
    private static void buildRuns(List<Line> group, Para para)
    {
        List<Seg> segs = new ArrayList<>();
        for (Line line : group)
        {
            List<PosRun> lr = line.runs;
            for (int ri = 0; ri < lr.size(); ri++)
            {
                PosRun pr = lr.get(ri);
                if (pr.text.isEmpty())
                {
                    continue;
                }
                boolean needSpace;
                // Spacing rules: nothing goes before the first segment. At a line start, the
                // previous line's end is first offered to hyphen joining and gets a space only if
                // it was not joined. Inside a line, a space is added when the gap exceeds 20% of
                // the smaller of the two sizes; at 10 pt that means more than 2 pt.
                if (segs.isEmpty())
                {
                    needSpace = false;
                }
                else if (ri == 0)
                {
                    needSpace = !joinHyphenation(segs, pr.text);
                }
                else
                {
                    PosRun prevr = lr.get(ri - 1);
                    double gap = pr.x - prevr.right();
                    double sz = Math.min(pr.fontSizePt, prevr.fontSizePt);
                    needSpace = gap > 0.20 * sz;
                }
                if (needSpace)
                {
                    Seg lastSeg = segs.get(segs.size() - 1);
                    // The space is appended to the previous segment. It is not added between two
                    // CJK characters, or where either side already has a space.
                    boolean cjkBoundary = endsCjk(lastSeg.text) && startsCjk(pr.text);
                    if (!cjkBoundary && !lastSeg.text.endsWith(" ") && !pr.text.startsWith(" "))
                    {
                        lastSeg.text = lastSeg.text + ' ';
                    }
                }
                Seg s = new Seg();
                s.text = pr.text;
                s.pr = pr;
                segs.add(s);
            }
        }
        if (segs.isEmpty())
        {
            return;
        }
        // Only plain spaces are trimmed from the paragraph's two ends.
        segs.get(0).text = stripLeading(segs.get(0).text);
        Seg last = segs.get(segs.size() - 1);
        last.text = stripTrailing(last.text);

        Run curRun = null;
        String curKey = null;
        // Consecutive segments with the same styleKey merge into one Run. The first segment of
        // each style sets the run's font, size, bold, italic, colour and font id.
        for (Seg s : segs)
        {
            if (s.text.isEmpty())
            {
                continue;
            }
            String key = styleKey(s.pr);
            if ((curRun == null) || !key.equals(curKey))
            {
                curRun = Run.ofText(s.text, s.pr.fontFamily, s.pr.fontSizePt, s.pr.bold,
                        s.pr.italic, s.pr.colorRgb);
                curRun.fontId = s.pr.fontId;
                para.runs.add(curRun);
                curKey = key;
            }
            else
            {
                curRun.text = curRun.text + s.text;
            }
        }
    }

    /**
     * The image is centred when its centre lies within alignTol of the page centre. Otherwise it
     * is left-aligned and indented by its distance from the left margin when that exceeds 3 pt.
     */
    private static Para buildImagePara(PosImage im, Page page, double alignTol)
    {
        Para para = new Para();
        double imgCenter = im.x + im.width / 2.0;
        double pageCenter = page.widthPt / 2.0;
        if (Math.abs(imgCenter - pageCenter) <= alignTol)
        {
            para.align = Para.Align.CENTER;
        }
        else
        {
            para.align = Para.Align.LEFT;
            double indent = im.x - page.marLeftPt;
            if (indent > 3.0)
            {
                para.indentLeftPt = indent;
            }
        }
        para.runs.add(Run.ofImage(im));
        return para;
    }

    /**
     * CENTER needs every line's centre within tol of the page centre and every line narrower than
     * the column by more than 2 × tol. Otherwise RIGHT needs every line to end within tol of the
     * right column edge and start more than tol inside the left edge. Otherwise the result is
     * LEFT, and centre is tested first.
     */
    private static Para.Align alignment(List<Line> group, double colLeft, double colRight,
                                        double pageCenter, double tol)
    {
        double colWidth = colRight - colLeft;
        boolean allCentered = true;
        boolean allRight = true;
        boolean anyNarrow = false;
        for (Line l : group)
        {
            double lineCenter = (l.left + l.right) / 2.0;
            double lineWidth = l.right - l.left;
            double leftGap = l.left - colLeft;
            double rightGap = colRight - l.right;
            boolean narrow = lineWidth <= colWidth - 2.0 * tol;
            if (narrow)
            {
                anyNarrow = true;
            }
            if ((Math.abs(lineCenter - pageCenter) > tol) || !narrow)
            {
                allCentered = false;
            }
            if ((rightGap > tol) || (leftGap <= tol))
            {
                allRight = false;
            }
        }
        if (allCentered && anyNarrow)
        {
            return Para.Align.CENTER;
        }
        if (allRight)
        {
            return Para.Align.RIGHT;
        }
        return Para.Align.LEFT;
    }

    /**
     * Page body size: the half-point font size carrying the most characters,
     * the reference for heading ratios.
     */
    private static double bodySize(List<PosRun> runs)
    {
        // Falls back to 12 pt when no run has any characters. Example: 400 characters at 10 pt and
        // 60 at 14 pt give 10 pt.
        Map<Integer, Integer> weight = new HashMap<>();
        for (PosRun r : runs)
        {
            int hp = OoxmlUnits.ptToHalfPoint(r.fontSizePt);
            int chars = r.text.trim().length();
            if (chars > 0)
            {
                weight.merge(hp, chars, Integer::sum);
            }
        }
        int bestHp = 24; // 12 pt
        int best = -1;
        for (var e : weight.entrySet())
        {
            if (e.getValue() > best)
            {
                best = e.getValue();
                bestHp = e.getKey();
            }
        }
        return bestHp / 2.0;
    }

    /**
     * Runs share a key when family, half-point size, bold, italic, the low 24 colour bits and font
     * id all match. The upper colour bits are masked off, so they never split runs.
     */
    private static String styleKey(PosRun r)
    {
        return r.fontFamily + '|' + OoxmlUnits.ptToHalfPoint(r.fontSizePt) + '|'
                + (r.bold ? 1 : 0) + (r.italic ? 1 : 0) + '|' + (r.colorRgb & 0xFFFFFF)
                + '|' + r.fontId;
    }

    /**
     * Example on a 612 pt width: 10 becomes 18, 300 becomes 275.4, and NaN becomes 18.
     */
    private static double clampMargin(double v, double dim)
    {
        double lo = 18.0;
        double hi = dim * 0.45;
        if (Double.isNaN(v) || (v < lo))
        {
            return lo;
        }
        return Math.min(v, hi);
    }

    /**
     * Removes leading ASCII spaces only, unlike String.stripLeading, which also removes other
     * whitespace.
     */
    private static String stripLeading(String s)
    {
        int i = 0;
        while ((i < s.length()) && (s.charAt(i) == ' '))
        {
            i++;
        }
        return s.substring(i);
    }

    /**
     * A paragraph together with its vertical extent on the page, used to order text and image
     * paragraphs and to measure the gaps between them.
     */
    private static final class Block
    {
        final double topY, bottomY;
        final Para para;

        Block(double topY, double bottomY, Para para)
        {
            this.topY = topY;
            this.bottomY = bottomY;
            this.para = para;
        }
    }

    /**
     * One run's text as it will be emitted, with spaces already added, plus the run that supplies
     * its style.
     */
    private static final class Seg
    {
        String text;
        PosRun pr;
    }

    /**
     * Joins the last segment with the next line when the line end is a
     * hyphenation break; returns whether it did.
     */
    static boolean joinHyphenation(List<Seg> segs, String next)
    {
        // The segment before the last one is passed as context. A SPACE or TRUNCATION verdict
        // leaves the text unchanged, so the caller adds a space; any other verdict rewrites the
        // end of the last segment.
        Seg last = segs.get(segs.size() - 1);
        String before = segs.size() > 1 ? segs.get(segs.size() - 2).text : null;
        var e = HyphenJoiner.lineEnd(last.text, before, next);
        if ((e == HyphenJoiner.LineEnd.SPACE)
         || (e == HyphenJoiner.LineEnd.TRUNCATION))
        {
            return false;
        }
        last.text = HyphenJoiner.joinedLineEnd(e, last.text);
        return true;
    }

    /**
     * Removes trailing ASCII spaces only, so tabs and other whitespace stay.
     */
    private static String stripTrailing(String s)
    {
        int i = s.length();
        while ((i > 0) && (s.charAt(i - 1) == ' '))
        {
            i--;
        }
        return s.substring(0, i);
    }

    /**
     * CJK text needs no space between adjacent runs.
     */
    private static boolean endsCjk(String s)
    {
        return !s.isEmpty() && isCjk(s.charAt(s.length() - 1));
    }

    private static boolean startsCjk(String s)
    {
        return !s.isEmpty() && isCjk(s.charAt(0));
    }

    /**
     * Tests one UTF-16 unit against the listed ranges.
     */
    private static boolean isCjk(char c)
    {
        return (c >= 0x3000) && (c <= 0x30FF)      // CJK punctuation + kana
            || (c >= 0x3400) && (c <= 0x4DBF)      // CJK extension A
            || (c >= 0x4E00) && (c <= 0x9FFF)      // CJK unified ideographs
            || (c >= 0xF900) && (c <= 0xFAFF)
            || (c >= 0xAC00) && (c <= 0xD7AF)      // hangul syllables
            || (c >= 0xFF00) && (c <= 0xFFEF);     // halfwidth / fullwidth forms
    }
}
