package org.brarilio.tools.commons.pdf2docx;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

final class HeaderFooterDetector {
    /**
     * Coarse print of a raster for comparing images across pages: a 64×64
     * coverage-weighted area-mean colour grid plus 4×4 block means of that grid.
     */
    static final class ImgPrint {
        /** Side of the area-mean grid. */
        static final int GRID = 64;
        /** Pixel count that oversized images are subsampled toward when decoding. */
        static final double DECODE_PIXELS = 1_000_000;
        final double aspect;
        int pxW, pxH;
        final byte[] grid = new byte[GRID * GRID * 3];
        final int[] coarse = new int[16 * 3];

        private ImgPrint(double aspect) { this.aspect = aspect; }

        /** Decodes the image bytes, subsampled toward {@link #DECODE_PIXELS}; null if they cannot be decoded. */
        static ImgPrint of(PosImage im) {
            byte[] b = im.bytes();
            if (b == null) return null;
            try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(b))) {
                if (in == null) return null;
                Iterator<ImageReader> it = ImageIO.getImageReaders(in);
                if (!it.hasNext()) return null;
                ImageReader r = it.next();
                try {
                    // Seek-forward-only and metadata-ignoring input is enough because only the
                    // first image's size and pixels are read.
                    r.setInput(in, true, true);
                    int w = r.getWidth(0), h = r.getHeight(0);
                    if (w <= 0 || h <= 0) return null;
                    ImageReadParam prm = r.getDefaultReadParam();
                    // Subsampling factor that brings the pixel count to about DECODE_PIXELS; e.g.
                    // 4000×3000 gives ceil(sqrt(12)) = 4, decoding 1000×750.
                    int s = (int) Math.ceil(Math.sqrt((double) w * h / DECODE_PIXELS));
                    if (s > 1) prm.setSourceSubsampling(s, s, 0, 0);
                    // Aspect comes from the full-size dimensions so subsampling cannot shift it
                    // through rounding.
                    return of(r.read(0, prm), (double) w / h);
                } finally { r.dispose(); }
            } catch (Exception e) { return null; }
        }

        /** @param aspect width/height of the displayed image.
         *  @return the print, or null for a null image. */
        static ImgPrint of(BufferedImage bi, double aspect) {
            if (bi == null) return null;
            final int w = bi.getWidth(), h = bi.getHeight();
            final int[] px = bi.getRGB(0, 0, w, h, null, 0, w);
            final int G = GRID, B = 4, per = (G / B) * (G / B);
            final int[] x0 = new int[w], y0 = new int[h];
            final double[] xw = new double[w], yw = new double[h];
            cellSplit(w, x0, xw);
            cellSplit(h, y0, yw);
            final double[] acc = new double[G * G * 3], wsum = new double[G * G];
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                final int v = px[y * w + x], a = v >>> 24;
                // alpha-flatten against white
                final double r = (((v >> 16) & 0xff) * a + 255.0 * (255 - a)) / 255;
                final double g = (((v >> 8) & 0xff) * a + 255.0 * (255 - a)) / 255;
                final double b = ((v & 0xff) * a + 255.0 * (255 - a)) / 255;
                for (int dy = 0; dy < 2; dy++) {
                    final int cy = y0[y] + dy;
                    final double wy = dy == 0 ? yw[y] : 1 - yw[y];
                    if (cy >= G || wy <= 0) continue;
                    for (int dx = 0; dx < 2; dx++) {
                        final int cx = x0[x] + dx;
                        final double wgt = wy * (dx == 0 ? xw[x] : 1 - xw[x]);
                        if (cx >= G || wgt <= 0) continue;
                        final int c = cy * G + cx;
                        acc[c * 3] += r * wgt;
                        acc[c * 3 + 1] += g * wgt;
                        acc[c * 3 + 2] += b * wgt;
                        wsum[c] += wgt;
                    }
                }
            }
            final ImgPrint p = new ImgPrint(aspect);
            p.pxW = w; p.pxH = h;
            final long[] csum = new long[p.coarse.length];
            for (int c = 0; c < G * G; c++) {
                // Maps grid cell c to its 4×4 block: block row is (row×4/64), block column is
                // (column×4/64), so cell (row 20, column 50) lands in block 1×4+3 = 7, channel
                // offset 21.
                final int cc = ((c / G * B / G) * B + (c % G * B / G)) * 3;
                // A cell that received no weight falls back to its nearest source pixel.
                final int argb = wsum[c] > 0 ? 0 : px[(int) ((c / G + .5) * h / G) * w
                        + (int) ((c % G + .5) * w / G)];
                for (int ch = 0; ch < 3; ch++) {
                    final int v;
                    if (wsum[c] > 0) v = (int) Math.round(acc[c * 3 + ch] / wsum[c]);
                    else { final int a = argb >>> 24; v = (((argb >> (16 - 8 * ch)) & 0xff) * a
                            + 255 * (255 - a)) / 255; }
                    p.grid[c * 3 + ch] = (byte) v;
                    csum[cc + ch] += v;
                }
            }
            // Each 4×4 block covers 16×16 = 256 grid cells, so per is 256 and coarse holds channel
            // means in 0..255.
            for (int i = 0; i < csum.length; i++) p.coarse[i] = (int) (csum[i] / per);
            return p;
        }

        /** For each of n source pixels over the grid cells: the low output cell and
         * the share of the pixel's weight that falls into it. */
        private static void cellSplit(int n, int[] cell, double[] share) {
            final double D = GRID;
            for (int i = 0; i < n; i++) {
                final double s = i * D / n, e = (i + 1) * D / n;
                // A pixel spanning at least one whole cell (image narrower than 64) gives its full
                // weight to the cell at its midpoint, clamped to 63; share 1 makes the second-cell
                // weight zero, so it is skipped.
                if (e - s >= 1) { cell[i] = Math.min(63, (int) ((s + e) / 2)); share[i] = 1; }
                else {
                    // A pixel narrower than a cell splits between cell floor(s) and the next one;
                    // e.g. n=100, pixel 3 spans 1.92..2.56, all inside cell 1 and 2? No: floor is
                    // 1, so share = (2−1.92)/0.64 = 0.125 and 0.875 goes to cell 2.
                    final int c = (int) Math.floor(s);
                    cell[i] = c;
                    // When the pixel ends within its low cell the share is 1 and nothing spills
                    // into the next cell.
                    share[i] = Math.min(e, c + 1) - s >= e - s ? 1
                            : (Math.min(e, c + 1) - s) / (e - s);
                }
            }
        }

        /** Block step (1, 2, 4 or 8) that doubles while the smaller pixel size is below 192 / step. */
        private static int step(int a, int b) {
            final int n = Math.min(a, b);
            int st = 1;
            while (st < 8 && n < 64 * 3 / st) st <<= 1;
            return st;
        }

        /** @return {mean channel difference ×100, largest block difference, blocks differing by more than 48} */
        int[] diff(ImgPrint o) {
            // Both images are judged at the step of the smaller one, so a thumbnail and a
            // full-size copy of one picture compare at the thumbnail's resolution.
            int sx = step(pxW, o.pxW), sy = step(pxH, o.pxH);
            long sum = 0; int max = 0, over = 0, cells = 0;
            for (int gy = 0; gy < GRID; gy += sy) for (int gx = 0; gx < GRID; gx += sx) {
                int worst = 0;
                for (int ch = 0; ch < 3; ch++) {
                    int a = 0, b = 0;
                    for (int y = gy; y < gy + sy; y++) for (int x = gx; x < gx + sx; x++) {
                        final int c = (y * GRID + x) * 3 + ch;
                        a += grid[c] & 0xff;
                        b += o.grid[c] & 0xff;
                    }
                    // Sums are divided by the block's cell count so d is a per-cell channel
                    // difference in 0..255 whatever the step.
                    final int d = Math.abs(a - b) / (sx * sy);
                    sum += d;
                    worst = Math.max(worst, d);
                }
                max = Math.max(max, worst);
                if (worst > 48) over++;
                cells++;
            }
            // The first value is the mean per-channel difference scaled by 100, so 1000 means an
            // average difference of 10 levels.
            return new int[] {(int) (sum * 100 / (3L * cells)), max, over};
        }

        /** Same picture: close display aspect, close coarse blocks and a close fine grid. */
        boolean samePicture(ImgPrint o) {
            // Display aspects must agree within 5 %, e.g. 2.0 against 2.08 passes but 2.0 against
            // 2.12 does not.
            if (Math.abs(aspect / o.aspect - 1) > .05) return false;
            long d = 0; for (int i = 0; i < coarse.length; i++) d += Math.abs(coarse[i] - o.coarse[i]);
            // Cheap coarse check first: on average each of the 48 block channels may differ by at
            // most 12 levels before the full grid is compared.
            if (d > 12L * coarse.length) return false;
            final int[] df = diff(o);
            // Accepts a mean difference up to 10 levels and at most two blocks with a channel
            // differing by more than 48.
            return df[0] <= 1000 && df[2] <= 2;
        }
    }

    /** Images at about the same place in the header or footer band across pages. */
    private static final class ImgGroup {
        final boolean top;
        PosImage rep;        // first occurrence
        int repPageIndex = -1; // page holding rep
        final List<PosImage> instances = new ArrayList<>();
        final List<PageTextExtractor.PageExtract> pages = new ArrayList<>();
        final List<Integer> pageIdx = new ArrayList<>();
        final Set<Integer> pageSet = new HashSet<>();
        ImgGroup(boolean top) { this.top = top; }
        boolean matches(PosImage im) { // drawn-rect closeness
            final double tol = 6.0; // pt
            // Positions and sizes in points must each agree within 6 pt; only the first occurrence
            // is compared, so the group never drifts.
            return Math.abs(im.x - rep.x) <= tol && Math.abs(im.y - rep.y) <= tol
                    && Math.abs(im.width - rep.width) <= tol
                    && Math.abs(im.height - rep.height) <= tol;
        }
        void add(int pageIndex, PageTextExtractor.PageExtract ex, PosImage im) {
            // The first image added becomes the representative and fixes its page for occlusion
            // checks.
            if (rep == null) { rep = im; repPageIndex = pageIndex; }
            instances.add(im); pages.add(ex); pageIdx.add(pageIndex); pageSet.add(pageIndex);
        }
    }

    /** True when cover's image is painted later on the same page as covered's and
     * opaquely hides at least 97 % of it. */
    private static boolean occludesHeaderFooterImage(ImgGroup cover, ImgGroup covered) {
        if (cover == covered || cover.top != covered.top || cover.rep == null || covered.rep == null) return false;
        // Only representatives on the same page are compared, and the cover must be painted later
        // (higher seq) to lie in front.
        if (cover.repPageIndex < 0 || cover.repPageIndex != covered.repPageIndex
                || cover.rep.seq <= covered.rep.seq) return false;
        PosImage front = cover.rep, back = covered.rep;
        double ix0 = Math.max(back.x, front.x), iy0 = Math.max(back.y, front.y);
        double ix1 = Math.min(back.x + back.width, front.x + front.width),
                iy1 = Math.min(back.y + back.height, front.y + front.height);
        double iw = ix1 - ix0, ih = iy1 - iy0;
        if (iw <= 0 || ih <= 0) return false;
        double backArea = back.width * back.height;
        // At least 97 % of the hidden image's area must lie under the cover; a smaller overlap
        // leaves it partly visible.
        if (backArea <= 0 || iw * ih < backArea * .97) return false; // back remains visibly partial
        return coverRegionIsOpaque(front, ix0, iy0, ix1, iy1);
    }

    private static boolean coverRegionIsOpaque(PosImage cover, double ix0, double iy0, double ix1, double iy1) {
        byte[] bytes = cover.bytes();
        if (bytes == null) return false;
        BufferedImage img;
        try { img = ImageIO.read(new ByteArrayInputStream(bytes)); } catch (Exception e) { return false; }
        if (img == null || cover.width <= 0 || cover.height <= 0) return false;
        // An image without an alpha channel is fully opaque wherever it is drawn.
        if (!img.getColorModel().hasAlpha()) return true;
        int pw = img.getWidth(), ph = img.getHeight();
        // Converts page points to the cover's pixels, assuming the raster is stretched over its
        // drawn rectangle.
        double sx = pw / cover.width, sy = ph / cover.height;
        int px0 = Math.max(0, (int) Math.floor((ix0 - cover.x) * sx)),
                py0 = Math.max(0, (int) Math.floor((iy0 - cover.y) * sy)),
                px1 = Math.min(pw, (int) Math.ceil((ix1 - cover.x) * sx)),
                py1 = Math.min(ph, (int) Math.ceil((iy1 - cover.y) * sy));
        if (px1 <= px0 || py1 <= py0) return false;
        final int MX = 40, MY = 40;
        // Samples at most about 40×40 points of the overlap so large images stay cheap to test.
        int stepX = Math.max(1, (px1 - px0) / MX), stepY = Math.max(1, (py1 - py0) / MY);
        long total = 0, opaque = 0;
        for (int y = py0; y < py1; y += stepY) for (int x = px0; x < px1; x += stepX) {
            int a = img.getRGB(x, y) >>> 24;
            total++;
            // Alpha 250 or more counts as opaque, allowing slight edge softening.
            if (a >= 250) opaque++;
        }
        return total > 0 && opaque >= total * .97;
    }

    /** Records the median shape of a wide band rule found near ref on at least three pages. */
    private static boolean claimBandRuleShape(List<PageTextExtractor.PageExtract> pages, HeaderFooter hf, double ref,
            boolean top) {
        final List<Double> x0s = new ArrayList<>(), x1s = new ArrayList<>();
        final List<Double> ys = new ArrayList<>(), hs = new ArrayList<>();
        final List<Integer> rgbs = new ArrayList<>();
        for (PageTextExtractor.PageExtract ex : pages) {
            double y = bandRuleY(ex, declaredBandFor(ex, top, top ? topBand(ex) : botBandBase(ex)), top);
            // Keeps pages whose band rule lies within 3 pt of ref, measured from the top or bottom
            // edge, and skips rules that begin a grid of rules, which are table borders rather
            // than band rules.
            if (Double.isNaN(y) || Math.abs((top ? y : ex.heightPt - y) - ref) > 3
                    || partOfRuleGrid(ex, y, top)) continue;
            for (double[] r : ex.rules) {
                // Takes the first wide rule (at least a third of the page width) whose vertical
                // extent reaches within 3 pt of the found y.
                if (y >= r[1] - 3 && y <= r[3] + 3 && r[2] - r[0] >= 0.33 * ex.widthPt) {
                    x0s.add(r[0]);
                    x1s.add(r[2]);
                    ys.add(r[1]);
                    hs.add(Math.max(0.5, r[3] - r[1]));
                    // A fifth element holds the rule colour; -1 marks rules without one and is
                    // stored as 0 in the shape.
                    rgbs.add(r.length > 4 ? (int) r[4] : -1);
                    break;
                }
            }
        }
        // Fewer than three matching pages is not treated as a repeating band rule.
        if (x0s.size() < 3) return false;
        double x0 = median(x0s), x1 = median(x1s), y0 = median(ys), h = median(hs);
        Collections.sort(rgbs);
        // Colour median, so a single odd colour on one page cannot win.
        int rgb = rgbs.get(rgbs.size() / 2);
        double[] shape = {x0, y0, x1 - x0, h, rgb < 0 ? 0.0 : rgb};
        addBandShape(top ? hf.headerShapes : hf.footerShapes, shape);
        // Separate even-page shapes exist only when even-page headers or footers were found, and
        // then receive the same shape.
        if (!hf.headerEven.isEmpty() || !hf.footerEven.isEmpty())
            addBandShape(top ? hf.headerShapesEven : hf.footerShapesEven, shape);
        return true;
    }

    /** Most frequent band rule colour at y (measured from the bottom when fromBottom); -1 if none. */
    private static int modalBandRuleRgb(List<PageTextExtractor.PageExtract> pages, double y, boolean fromBottom) {
        final Map<Integer, Integer> votes = new HashMap<>();
        for (PageTextExtractor.PageExtract ex : pages) {
            int rgb = bandRuleRgb(ex, fromBottom ? ex.heightPt - y : y);
            if (rgb >= 0) votes.merge(rgb, 1, Integer::sum);
        }
        int best = -1, bestN = 0;
        for (Map.Entry<Integer, Integer> e : votes.entrySet()) {
            // Strict comparison keeps the first colour reaching the highest count; with ties the
            // winner follows HashMap iteration order.
            if (e.getValue() > bestN) { bestN = e.getValue(); best = e.getKey(); }
        }
        return best;
    }

    private static int modalBandRuleRgb(List<PageTextExtractor.PageExtract> pages, double y) {
        return modalBandRuleRgb(pages, y, false);
    }

    /** Colour of the first thin, wide painted path centred within 3 pt of atY; -1 if none. */
    private static int bandRuleRgb(PageTextExtractor.PageExtract ex, double atY) {
        for (VectorPath vp : ex.vectorPaths) {
            if (vp.strokeRgb < 0 && vp.fillRgb < 0) continue;
            double[] bb = bboxOf(vp.d);
            if (bb == null) continue;
            double w = bb[2] - bb[0], h = bb[3] - bb[1];
            // Same thin-and-wide test as bandRuleY (at least 40 % of page width, no taller than 3
            // pt), written as negations.
            if (!(w < 0.4 * ex.widthPt) && !(h > 3) && Math.abs((bb[1] + bb[3]) / 2 - atY) <= 3)
                return vp.strokeRgb >= 0 ? vp.strokeRgb : vp.fillRgb;
        }
        return -1;
    }

    /** True when at least three wide rules lie within 220 pt beyond y (below it when below, above it otherwise). */
    private static boolean partOfRuleGrid(PageTextExtractor.PageExtract ex, double y, boolean below) {
        int n = 0;
        for (double[] r : ex.rules) {
            double ry = (r[1] + r[3]) / 2;
            boolean inRange = below ? ry > y + 1 && ry <= y + 220 : ry < y - 1 && ry >= y - 220;
            // Rules shorter than 40 % of page width do not count toward the three.
            if (inRange && !(r[2] - r[0] < 0.4 * ex.widthPt) && ++n >= 3) return true;
        }
        return false;
    }

    /** Centre y of the outermost thin, wide painted path inside the band; NaN if none. */
    private static double bandRuleY(PageTextExtractor.PageExtract ex, double band, boolean top) {
        double best = Double.NaN;
        for (VectorPath vp : ex.vectorPaths) {
            if (vp.strokeRgb < 0 && vp.fillRgb < 0) continue;
            double[] bb = bboxOf(vp.d);
            if (bb == null) continue;
            double w = bb[2] - bb[0], h = bb[3] - bb[1];
            if (w < 0.4 * ex.widthPt || h > 3) continue;
            double y = (bb[1] + bb[3]) / 2;
            // Keeps the path closest to the page edge: smallest y in the top band, largest y in
            // the bottom band, which lies within band of the bottom edge.
            if ((top && y <= band || !top && y >= ex.heightPt - band)
                    && (Double.isNaN(best) || (top ? y < best : y > best))) best = y;
        }
        return best;
    }

    /** Bounding box of a path's numbers read as alternating x/y values; null with fewer than four numbers. */
    private static double[] bboxOf(String d) {
        if (d == null || d.isEmpty()) return null;
        Matcher m = NUM.matcher(d);
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        boolean x = true;
        int n = 0;
        while (m.find()) {
            double v = Double.parseDouble(m.group());
            if (x) { minX = Math.min(minX, v); maxX = Math.max(maxX, v); }
            else { minY = Math.min(minY, v); maxY = Math.max(maxY, v); }
            x = !x;
            n++;
        }
        // Numbers alternate x, y regardless of path operators, so an odd count leaves the last x
        // unpaired in y.
        return n >= 4 ? new double[] {minX, minY, maxX, maxY} : null;
    }

    /**
     * Does not match exponents or numbers written with a leading dot such as .5.
     */
    private static final Pattern NUM = Pattern.compile("-?\\d+(?:\\.\\d+)?");

    private static boolean insideDrawnBox(PageTextExtractor.PageExtract ex, BandLine bl) {
        return drawnBoxOf(ex, bl) != null;
    }

    /** Cell rectangle {left, top, right, bottom} of drawn rules boxing the line; null if it is not boxed. */
    private static double[] drawnBoxOf(PageTextExtractor.PageExtract ex, BandLine bl) {
        if (ex.rules.isEmpty() || bl.right <= bl.left) return null;
        // Line size, at least 1, scales all distance tolerances below.
        final double s = Math.max(bl.size, 1.0);
        final double xMid = (bl.left + bl.right) / 2;
        boolean above = false, below = false, interior = false;
        double[] wallL = null, wallR = null;
        for (double[] r : ex.rules) {
            boolean horizontal = r[3] - r[1] <= 2.5 && r[2] - r[0] >= 4;
            boolean vertical = r[2] - r[0] <= 2.5 && r[3] - r[1] >= 4;
            if (horizontal && r[0] <= xMid && r[2] >= xMid) {
                double dy = bl.y - r[1];
                // A rule above lies between 0.2 and 4 sizes above the line's baseline; a rule
                // below lies between 0.1 and 3 sizes beneath it.
                above |= dy > 0.2 * s && dy <= 4 * s;
                below |= dy < -0.1 * s && dy >= -3 * s;
                continue;
            }
            if (vertical && r[1] <= bl.y && r[3] >= bl.y - s) {
                // Walls are the vertical rules nearest to the line's left and right edges, within
                // half a size; any other vertical rule crossing the line counts as interior.
                boolean atLeft = r[2] <= bl.left + 0.5 * s;
                boolean atRight = r[0] >= bl.right - 0.5 * s;
                if (atLeft && (wallL == null || r[2] > wallL[2])) wallL = r;
                if (atRight && (wallR == null || r[0] < wallR[0])) wallR = r;
                interior |= !atLeft && !atRight;
            }
        }
        // A grid cell may have its bottom rule further down than the line's reach.
        if (above && !interior && wallL != null && wallR != null && gridJunction(ex, wallL, wallR, s)) {
            double cellBottom = Math.min(wallL[3], wallR[3]);
            for (double[] r : ex.rules) {
                if (r[3] - r[1] <= 2.5 && r[2] - r[0] >= 4 && r[0] <= xMid && r[2] >= xMid
                        && r[1] > bl.y && r[1] <= cellBottom + 1) {
                    below = true;
                    // Interior is set here so the box is accepted although no vertical crossed the
                    // line.
                    interior = true;
                    break;
                }
            }
        }
        if (above && below && interior && wallL != null && wallR != null)
            return new double[] {wallL[2], Math.max(wallL[1], wallR[1]), wallR[0], Math.min(wallL[3], wallR[3])};
        return null;
    }

    /** True when a horizontal rule inside the walls' span reaches well past either wall. */
    private static boolean gridJunction(PageTextExtractor.PageExtract ex, double[] wallL, double[] wallR, double s) {
        double y0 = Math.max(wallL[1], wallR[1]), y1 = Math.min(wallL[3], wallR[3]);
        // A junction needs a horizontal rule at least inset inside both wall ends that runs at
        // least reach beyond a wall, e.g. size 10 gives inset 5 and reach 20.
        double reach = Math.max(2 * s, 12.0), inset = Math.max(0.5 * s, 3.0);
        for (double[] r : ex.rules) {
            if (!(r[3] - r[1] <= 2.5 && r[2] - r[0] >= 4)) continue;
            double y = (r[1] + r[3]) / 2;
            if (y < y0 - 1 || y > y1 + 1 || y < y0 + inset || y > y1 - inset) continue;
            boolean touchesL = r[0] <= wallL[2] + 1 && r[2] >= wallL[0] - 1;
            boolean touchesR = r[0] <= wallR[2] + 1 && r[2] >= wallR[0] - 1;
            if (touchesL && r[0] < wallL[0] - reach || touchesR && r[2] > wallR[2] + reach) return true;
        }
        return false;
    }

    private static boolean[] boxedBandLines(PageTextExtractor.PageExtract ex, List<BandLine> band) {
        final boolean[] boxed = new boolean[band.size()];
        final List<double[]> boxes = new ArrayList<>();
        for (int i = 0; i < band.size(); i++) {
            final double[] box = drawnBoxOf(ex, band.get(i));
            if (box != null) { boxed[i] = true; boxes.add(box); }
        }
        // Without any drawn box no further line can be enclosed.
        if (boxes.isEmpty()) return boxed;
        // Lines enclosed by an already found box count as boxed too.
        lines:
        for (int i = 0; i < band.size(); i++) {
            final BandLine bl = band.get(i);
            if (boxed[i] || bl.right <= bl.left) continue;
            for (double[] b : boxes) {
                if (bl.y >= b[1] && bl.y <= b[3] && bl.left >= b[0] - 1 && bl.right <= b[2] + 1) {
                    boxed[i] = true;
                    // Setting the HFDBG environment variable logs each line marked boxed by
                    // enclosure to standard error.
                    if (System.getenv("HFDBG") != null)
                        System.err.println("HFDBG boxWiden y=" + Math.round(bl.y) + " x=["
                                + Math.round(bl.left) + "," + Math.round(bl.right) + "] box=["
                                + Math.round(b[0]) + "," + Math.round(b[1]) + "," + Math.round(b[2])
                                + "," + Math.round(b[3]) + "] text=" + normKey(bl.text));
                    continue lines;
                }
            }
        }
        return boxed;
    }
}
