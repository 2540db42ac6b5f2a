package org.brarilio.tools.commons.pdf2docx;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.brarilio.tools.commons.misc.PageRenderLimits;

/**
 * Finds printed stacked fractions (numerator above a horizontal rule, denominator below)
 * among a page's rules and text runs, crops the region from a page render and replaces
 * the fraction's runs with one synthetic run carrying that image. The bars' rules are
 * dropped afterwards.
 */
final class FractionDetector {

    private static final Logger LOG = Logger.getLogger(FractionDetector.class.getName());

    /** widest bar, as a fraction of the page width. */
    private static final double MAX_BAR_PAGE_FRAC = 0.65;
    /** thickest rule still taken as a bar, pt. */
    private static final double MAX_BAR_THICKNESS = 4.0;

    /** narrowest bar to ever be a fraction; tiny dashes never qualify. */
    private static final double MIN_BAR_WIDTH = 4.0;

    /** largest gap between a token and the bar that still seeds a cluster, font units. */
    private static final double SEED_GAP_FS = 0.62;

    /** horizontal tolerance when grouping same-column tokens into a cluster, font units. */
    private static final double GROW_DX_FS = 0.55;

    /** vertical tolerance when grouping same-column tokens into a cluster, font units. */
    private static final double GROW_DY_FS = 0.02;

    /**
     * Slack around the bar's ends when collecting tokens: a fraction of the bar width,
     * clamped to a minimum and maximum.
     */
    private static final double SPAN_SLACK_FRAC = 0.08;
    private static final double SPAN_SLACK_MIN = 1.5;
    private static final double SPAN_SLACK_MAX = 8.0;

    /**
     * A token counts as over or under the bar if at least this fraction of its width lies
     * within the slackened span.
     */
    private static final double SPAN_INSIDE_FRAC = 0.6;

    /**
     * The bar may be at most this much wider than its wider cluster (ratio plus absolute
     * allowance).
     */
    private static final double MAX_BAR_OVER_CLUSTER = 1.4;
    private static final double MAX_BAR_OVER_CLUSTER_ABS = 5.0;

    /**
     * The wider cluster's centre must lie within this of the bar's centre (fraction of the
     * bar width plus absolute allowance).
     */
    private static final double MAX_CENTRE_OFF_FRAC = 0.30;
    private static final double MAX_CENTRE_OFF_ABS = 2.0;

    /**
     * The gaps of numerator and denominator to the bar may differ by at most this (font
     * units plus absolute allowance).
     */
    private static final double MAX_GAP_ASYMMETRY_FS = 0.45;
    private static final double MAX_GAP_ASYMMETRY_ABS = 2.0;

    /**
     * The bar's left and right overhangs beyond both clusters may differ by at most this
     * (fraction of the bar width plus absolute allowance).
     */
    private static final double MAX_OVERHANG_ASYM_FRAC = 0.15;
    private static final double MAX_OVERHANG_ASYM_ABS = 3.0;

    /**
     * A fraction with the same position and text on this many pages is page furniture.
     */
    private static final int FURNITURE_PAGES = 3;
    /** this many other bars with the same span mark a table rule. */
    private static final int MIN_SAME_SPAN_RULES = 3;
    private static final double SAME_SPAN_X_TOL = 2.0;
    private static final double SAME_SPAN_W_FRAC = 0.15;

    /**
     * Each cluster's centre must lie within this many font sizes of the bar's centre.
     */
    private static final double MAX_SIDE_CENTRE_OFF_FS = 0.5;

    /**
     * A bar hardly wider than its clusters, with both clusters starting at the same x, is a
     * list or form rule rather than a fraction bar.
     */
    private static final double MIN_BAR_BEARING_FS = 0.04;
    private static final double LIST_LEFT_ALIGN_FS = 0.05;
    /**
     * A cluster may stick out past the bar by at most this many font sizes.
     */
    private static final double MAX_SIDE_OVERHANG_FS = 0.8;

    /**
     * Both sides reading as phrases (several tokens, one of them a word of letters only)
     * mark a caption, not a fraction.
     */
    private static final int PHRASE_MIN_TOKENS = 2;
    private static final int PHRASE_MIN_WORD_LETTERS = 2;

    /**
     * Padding around a block before the crop is taken, clamped to the page.
     */
    private static final double CROP_PAD_PT = 1.5;

    /**
     * Crop render resolution, lowered so the longest page side stays under
     * {@link #MAX_RENDER_PX}.
     */
    private static final double CROP_DPI = 200;
    private static final double MAX_RENDER_PX = 4000;

    /**
     * Furthest horizontal gap, in font sizes, of a text run whose baseline can anchor the
     * fraction's line.
     */
    private static final double LINE_NEIGHBOUR_FS = 3.0;

    /**
     * Reach of trailing punctuation that is attached to a cluster, font units.
     */
    private static final double TAIL_DX_FS = 1.5;
    private static final double TAIL_DY_FS = 0.3;

    private FractionDetector() {
    }

    /**
     * One text run's box: left and right edges (width clamped by an estimate from the
     * character count), baseline and approximate ascent and descent.
     */
    private static final class Box {
        final PosRun run;
        final double left;
        final double right;
        final double base;   // baseline y
        final double top;    // baseline less approximate ascent
        final double bot;    // baseline plus approximate descent
        final double fs;

        Box(PosRun r) {
            run = r;
            // Font size is floored at 1 so every font-unit tolerance stays positive even for
            // zero-size runs.
            fs = Math.max(1, r.fontSizePt);
            // Width is capped by an estimate from the character count.
            int n = Math.max(1, r.text.trim().length());
            // Width is the reported run width, capped at 0.75 font sizes per non-blank character
            // and never under 0.5 pt, so a run with a stretched width cannot spread into a
            // neighbouring column. Example: text "12" at 10 pt with width 40 gives 2 * 10 * 0.75 =
            // 15 pt.
            double ew = Math.max(0.5, Math.min(r.width, n * fs * 0.75));
            left = r.x;
            right = r.x + ew;
            base = r.y;
            // Ascent 0.78 and descent 0.22 of the size give a box exactly one font size tall: at
            // 10 pt and baseline 100, top is 92.2 and bottom 102.2.
            top = r.y - 0.78 * fs;
            bot = r.y + 0.22 * fs;
        }
    }

    /**
     * A candidate fraction: the bar, the tokens above and below it, and punctuation that
     * trails past the bar's right end.
     */
    private static final class Frac {
        double x0, x1;       // bar's x-extent
        double y;            // bar's vertical centre
        double[] bar;        // the rule that is the bar
        int sameSpan;        // other bars sharing this bar's span
        List<Box> above = new ArrayList<>();
        List<Box> below = new ArrayList<>();
        List<Box> tail = new ArrayList<>();

        /**
         * The side's text, left to right.
         */
        String text(List<Box> side) {
            List<Box> s = new ArrayList<>(side);
            s.sort(Comparator.<Box>comparingDouble(b -> b.left).thenComparingDouble(b -> b.base));
            StringBuilder sb = new StringBuilder();
            for (Box b : s) {
                sb.append(b.run.text);
            }
            return sb.toString().trim();
        }

        // horizontal extent of a side's boxes
        static double w(List<Box> side) {
            // An empty side leaves lo at MAX_VALUE and hi at -MAX_VALUE, so the width comes out
            // hugely negative; callers only pass sides that judge found non-empty.
            double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
            for (Box b : side) {
                lo = Math.min(lo, b.left);
                hi = Math.max(hi, b.right);
            }
            return hi - lo;
        }

        static double centre(List<Box> side) {
            double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
            for (Box b : side) {
                lo = Math.min(lo, b.left);
                hi = Math.max(hi, b.right);
            }
            return (lo + hi) / 2;
        }

        // leftmost edge of a side's boxes
        static double left(List<Box> side) {
            double lo = Double.MAX_VALUE;
            for (Box b : side) {
                lo = Math.min(lo, b.left);
            }
            return lo;
        }

        /**
         * Starts at 1 so a fraction always has a positive reference size for the font-unit
         * thresholds in excluded.
         */
        double fs() {
            double fs = 1;
            for (Box b : above) {
                fs = Math.max(fs, b.fs);
            }
            for (Box b : below) {
                fs = Math.max(fs, b.fs);
            }
            return fs;
        }
    }

    /**
     * Fractions of one page that share runs, cropped and replaced as one unit. All extents
     * are page-space, y growing down.
     */
    private static final class Block {
        final List<Frac> fracs = new ArrayList<>();
        /**
         * Identity set: runs are matched by object, so two runs with equal fields are still kept
         * apart.
         */
        final Set<PosRun> runs = Collections.newSetFromMap(new IdentityHashMap<>());
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE;
        double x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
        double maxFs;
        double midY;
    }

    /**
     * Detects fractions on every page, drops those repeating on {@link #FURNITURE_PAGES} or
     * more pages, and replaces the rest with raster crops.
     * {@code extracts.get(i)} is document page {@code doc.getPage(firstPageIndex + i)}.
     */
    static void primeFractionBars(List<PageTextExtractor.PageExtract> extracts, PDDocument doc, Pdf2DocxOptions opts,
            int firstPageIndex) {
        if (extracts == null || doc == null) {
            return;
        }
        // Pass 1 — detect over the whole document, so repeats across pages can be found.
        Map<Integer, List<Frac>> per = new LinkedHashMap<>();
        Map<String, Set<Integer>> sigPages = new LinkedHashMap<>();
        for (int i = 0; i < extracts.size(); i++) {
            PageTextExtractor.PageExtract ex = extracts.get(i);
            if (ex == null || ex.runs.isEmpty() || ex.rules.isEmpty()) {
                continue;
            }
            List<Frac> hits;
            try {
                hits = detect(ex);
            } catch (RuntimeException e) {
                LOG.log(Level.FINE, "fraction detection failed on page " + i, e);
                continue;
            }
            if (hits.isEmpty()) {
                continue;
            }
            per.put(i, hits);
            for (Frac f : hits) {
                sigPages.computeIfAbsent(sig(f), k -> new LinkedHashSet<>()).add(i);
            }
        }
        if (per.isEmpty()) {
            return;
        }
        // Drop fractions that repeat on too many pages.
        for (List<Frac> hits : per.values()) {
            // Every signature was recorded in pass 1, so the lookup never returns null. Repeats on
            // the same page count once because the set holds page indexes.
            hits.removeIf(f -> sigPages.get(sig(f)).size() >= FURNITURE_PAGES);
        }
        // Created lazily so documents with no surviving block never build a renderer.
        PDFRenderer renderer = null; // one renderer per document, only if a crop will be drawn
        for (Map.Entry<Integer, List<Frac>> e : per.entrySet()) {
            List<Frac> hits = e.getValue();
            if (hits.isEmpty()) {
                continue;
            }
            PageTextExtractor.PageExtract ex = extracts.get(e.getKey());
            List<Frac> kept;
            try {
                kept = keepFractions(ex, hits);
            } catch (RuntimeException ex2) {
                LOG.log(Level.FINE, "fraction exclusion failed on page " + e.getKey(), ex2);
                continue;
            }
            if (kept.isEmpty()) {
                continue;
            }
            List<Block> blocks = blocks(kept);
            if (blocks.isEmpty()) {
                continue;
            }
            // blank runs inside a block are replaced along with it
            absorbInnerBlanks(ex, blocks);
            if (renderer == null) {
                renderer = PageRenderLimits.createRenderer(doc);
            }
            try {
                splicePage(ex, blocks, renderer, doc.getPage(firstPageIndex + e.getKey()), firstPageIndex + e.getKey(), opts);
            } catch (Exception ex2) {
                LOG.log(Level.FINE, "fraction splice failed on page " + e.getKey(), ex2);
            }
        }
    }

    /** Position of the bar and the text above and below it, used to spot repeats across pages. */
    private static String sig(Frac f) {
        // Positions are rounded to whole points so small jitter between pages still yields the
        // same signature; y is the bar's centre.
        return String.format(Locale.ROOT, "%.0f|%.0f|%.0f|%s|%s",
                f.y, f.x0, f.x1, f.text(f.above), f.text(f.below));
    }

    /**
     * Keeps the fractions that pass {@link #excluded(Frac)} and whose bar centre lies in a
     * leaf region of the page segmentation.
     */
    private static List<Frac> keepFractions(PageTextExtractor.PageExtract ex, List<Frac> hits) {
        List<Frac> out = new ArrayList<>();
        for (Frac f : hits) {
            if (!excluded(f)) {
                out.add(f);
            }
        }
        if (out.isEmpty()) {
            return out;
        }
        // Segmentation runs only when at least one fraction survived the shape tests.
        Region root = RegionSegmenter.segment(ex);
        out.removeIf(f -> {
            // One-element array so the recursive walk can report a hit back to the lambda.
            boolean[] inLeaf = {false};
            walk(root, (f.x0 + f.x1) / 2, f.y, inLeaf);
            return !inLeaf[0];
        });
        return out;
    }

    /**
     * Shape and content tests that reject a detected fraction as a rule, table line or
     * caption.
     */
    private static boolean excluded(Frac f) {
        String above = f.text(f.above), below = f.text(f.below);
        // text with a dollar sign is never taken as a fraction
        if (above.indexOf('$') >= 0 || below.indexOf('$') >= 0) {
            return true;
        }
        // a bar repeated along the same span is a table rule
        if (f.sameSpan >= MIN_SAME_SPAN_RULES) {
            return true;
        }
        double fs = f.fs();
        double barW = f.x1 - f.x0;
        double barCx = (f.x0 + f.x1) / 2;
        // both clusters must be centred under the bar
        if (Math.abs(Frac.centre(f.above) - barCx) >= MAX_SIDE_CENTRE_OFF_FS * fs
                || Math.abs(Frac.centre(f.below) - barCx) >= MAX_SIDE_CENTRE_OFF_FS * fs) {
            return true;
        }
        // a cluster overhanging the bar too far, or a bar no wider than its left-aligned clusters
        double bearing = Math.min(barW - Frac.w(f.above), barW - Frac.w(f.below));
        if (bearing < -MAX_SIDE_OVERHANG_FS * fs) {
            return true;
        }
        // A bar at most 0.04 font sizes wider than a cluster, with both clusters starting within
        // 0.05 font sizes of each other, is read as a list or form line.
        if (bearing <= MIN_BAR_BEARING_FS * fs
                && Math.abs(Frac.left(f.above) - Frac.left(f.below)) <= LIST_LEFT_ALIGN_FS * fs) {
            return true;
        }
        // words on both sides: a caption
        if (phrase(above) && phrase(below)) {
            return true;
        }
        return false;
    }

    /**
     * True if the side has at least {@link #PHRASE_MIN_TOKENS} tokens and one of them is a
     * word of letters only, at least {@link #PHRASE_MIN_WORD_LETTERS} long.
     */
    private static boolean phrase(String side) {
        // An empty string splits into one empty token, so a blank side is never a phrase.
        String[] tokens = side.trim().split("\\s+");
        if (tokens.length < PHRASE_MIN_TOKENS) {
            return false;
        }
        for (String t : tokens) {
            int letters = 0;
            // Starts false for an empty token so it cannot count as a word.
            boolean lettersOnly = !t.isEmpty();
            for (int i = 0; i < t.length(); i++) {
                if (Character.isLetter(t.charAt(i))) {
                    letters++;
                } else {
                    lettersOnly = false;
                }
            }
            if (lettersOnly && letters >= PHRASE_MIN_WORD_LETTERS) {
                return true;
            }
        }
        return false;
    }

    private static void walk(Region r, double x, double y, boolean[] inLeaf) {
        // the point must lie inside the region, edges included
        double dx = Math.max(0, Math.max(r.x0 - x, x - r.x1));
        double dy = Math.max(0, Math.max(r.y0 - y, y - r.y1));
        if (Math.max(dx, dy) > 0) {
            return;
        }
        if (r.isLeaf()) {
            inLeaf[0] = true;
            return;
        }
        // All children are visited, so a point on a shared edge of two leaves still sets the flag.
        for (Region k : r.children) {
            walk(k, x, y, inLeaf);
        }
    }

    /**
     * Groups fractions that share runs into blocks (see Block).
     */
    private static List<Block> blocks(List<Frac> kept) {
        List<Block> out = new ArrayList<>();
        // Fractions are processed in the order given; a fraction touching two existing blocks
        // joins them into one, so the result does not depend on which block was met first.
        for (Frac f : kept) {
            List<Box> all = new ArrayList<>(f.above);
            all.addAll(f.below);
            all.addAll(f.tail);
            Block hit = null;
            for (Iterator<Block> it = out.iterator(); it.hasNext(); ) {
                Block b = it.next();
                boolean shares = false;
                for (Box x : all) {
                    if (b.runs.contains(x.run)) {
                        shares = true;
                        break;
                    }
                }
                if (shares) {
                    if (hit == null) {
                        // Only the first sharing block is kept; later sharing ones are merged into
                        // it and removed via the iterator to avoid concurrent modification.
                        hit = b; // the first sharing block takes the fraction; later ones merge into it
                    } else {
                        hit.fracs.addAll(b.fracs);
                        hit.runs.addAll(b.runs);
                        hit.x0 = Math.min(hit.x0, b.x0);
                        hit.y0 = Math.min(hit.y0, b.y0);
                        hit.x1 = Math.max(hit.x1, b.x1);
                        hit.y1 = Math.max(hit.y1, b.y1);
                        hit.maxFs = Math.max(hit.maxFs, b.maxFs);
                        it.remove();
                    }
                }
            }
            if (hit == null) {
                hit = new Block();
                out.add(hit);
            }
            hit.fracs.add(f);
            for (Box x : all) {
                hit.runs.add(x.run);
                hit.x0 = Math.min(hit.x0, x.left);
                hit.y0 = Math.min(hit.y0, x.top);
                hit.x1 = Math.max(hit.x1, x.right);
                hit.y1 = Math.max(hit.y1, x.bot);
                hit.maxFs = Math.max(hit.maxFs, x.fs);
            }
            hit.x0 = Math.min(hit.x0, f.x0);
            hit.x1 = Math.max(hit.x1, f.x1);
            // The bar adds 0.5 pt above and below its centre so it is always inside the block even
            // when both sides sit far from it.
            hit.y0 = Math.min(hit.y0, f.y - 0.5);
            hit.y1 = Math.max(hit.y1, f.y + 0.5);
        }
        for (Block b : out) {
            // Fractions within a block are ordered top to bottom, which label and outerBar then
            // rely on.
            b.fracs.sort(Comparator.comparingDouble(f -> f.y));
            b.midY = (b.y0 + b.y1) / 2;
        }
        // top to bottom, then left to right
        out.sort(Comparator.<Block>comparingDouble(b -> b.midY).thenComparingDouble(b -> b.x0));
        return out;
    }

    /**
     * Adds blank runs that lie inside a block to it, so they are replaced along with the
     * block.
     */
    private static void absorbInnerBlanks(PageTextExtractor.PageExtract ex, List<Block> blocks) {
        for (PosRun r : ex.runs) {
            // Only non-null runs that are empty or whitespace are taken.
            if (r.text == null || !r.text.isBlank()) {
                continue;
            }
            for (Block b : blocks) {
                // Half a point of horizontal slack; the blank run's width is floored at 0 so a
                // negative width cannot pull it inside.
                if (r.x >= b.x0 - 0.5 && r.x + Math.max(0, r.width) <= b.x1 + 0.5
                        && r.y >= b.y0 && r.y <= b.y1) {
                    b.runs.add(r);
                    // A blank run joins the first block that contains it, never two.
                    break;
                }
            }
        }
    }

    /**
     * Crops each block from a page render, replaces the block's runs with one synthetic run
     * carrying the image, and drops the rules of its bars.
     */
    private static void splicePage(PageTextExtractor.PageExtract ex, List<Block> blocks, PDFRenderer renderer, PDPage pdPage,
            int pageIndex, Pdf2DocxOptions opts) throws Exception {
        double pw = ex.widthPt, ph = ex.heightPt;
        // Degenerate pages are skipped before any render, which also keeps the scale below finite.
        if (pw < 1 || ph < 1) {
            return;
        }
        // The larger of the extract size and the crop box decides the DPI, so the render never
        // exceeds MAX_RENDER_PX on either measure. Example: a 1440 pt side gives 4000 * 72 / 1440
        // = 200 DPI; a 2880 pt side gives 100.
        double maxPt = Math.max(Math.max(pw, ph),
                Math.max(pdPage.getCropBox().getWidth(), pdPage.getCropBox().getHeight()));
        double dpi = Math.min(CROP_DPI, MAX_RENDER_PX * 72 / maxPt);
        // Resolution is floored at 24 DPI so very large pages still give a usable crop.
        BufferedImage full = renderer.renderImageWithDPI(pageIndex, (float) Math.max(24, dpi), ImageType.RGB);
        // Pixels per point, taken from the width only; the height is assumed to scale the same
        // way.
        double scale = full.getWidth() / pw;

        Map<PosRun, PosRun> replace = new IdentityHashMap<>();
        Set<double[]> dropRules = Collections.newSetFromMap(new IdentityHashMap<>());
        int added = 0;
        for (Block b : blocks) {
            double cx0 = Math.max(0, b.x0 - CROP_PAD_PT), cy0 = Math.max(0, b.y0 - CROP_PAD_PT);
            double cx1 = Math.min(pw, b.x1 + CROP_PAD_PT), cy1 = Math.min(ph, b.y1 + CROP_PAD_PT);
            // Padding is clamped to the page, so a block lying off the page can shrink to nothing
            // and is skipped.
            if (cx1 - cx0 < 0.5 || cy1 - cy0 < 0.5) {
                continue;
            }
            // Pixel bounds are clamped so getSubimage never goes outside the render and always
            // gets at least 1x1.
            int x = Math.max(0, Math.min((int) Math.floor(cx0 * scale), full.getWidth() - 1));
            int y = Math.max(0, Math.min((int) Math.floor(cy0 * scale), full.getHeight() - 1));
            int w = Math.max(1, Math.min((int) Math.ceil(cx1 * scale) - x, full.getWidth() - x));
            int h = Math.max(1, Math.min((int) Math.ceil(cy1 * scale) - y, full.getHeight() - y));
            BufferedImage crop = full.getSubimage(x, y, w, h);
            PosImage im = new PosImage();
            try {
                Pdf2Docx.encode(crop, im, opts.jpegQuality);
            } catch (Exception e) {
                LOG.log(Level.FINE, "fraction crop encode failed on page " + pageIndex, e);
                continue; // the block stays as text
            }
            if (!im.hasData()) {
                continue;
            }
            im.x = cx0;
            im.y = cy0;
            im.width = cx1 - cx0;
            im.height = cy1 - cy0;
            im.barCentred = barCentred(crop, b, cx0, cy0, cx1, cy1, scale, opts);

            // the earliest numerator run supplies the style
            PosRun host = null;
            for (Frac f : b.fracs) {
                for (Box box : f.above) {
                    // Keeps the numerator run with the lowest seq across all fractions of the
                    // block.
                    if (host != null && box.run.seq >= host.seq) {
                        continue;
                    }
                    host = box.run;
                }
            }
            // A block whose fractions have no numerator boxes is left as text.
            if (host == null) {
                continue;
            }
            PosRun syn = host.copyStyle();
            syn.text = label(b);
            syn.x = b.x0;
            // The synthetic run sits at the block's vertical middle, not on a text baseline; the
            // line baseline travels separately in fractionLineY, which may be NaN.
            syn.y = b.midY;
            syn.fractionLineY = lineBaseline(ex, b);
            syn.width = Math.max(1, b.x1 - b.x0);
            syn.fontSizePt = Math.max(1, b.maxFs); // largest token size in the block
            syn.raisedPt = 0;
            syn.underline = false;
            syn.gridUnderline = false;
            syn.strike = false;
            syn.linkUri = null;
            syn.linkTargetPage = -1;
            syn.fractionImage = im;

            if (System.getenv("FRACDBG") != null) {
                System.err.printf(Locale.ROOT, "FRACDBG p%d [%.1f,%.1f..%.1f,%.1f] fs=%.1f '%s'%n",
                        pageIndex, b.x0, b.y0, b.x1, b.y1, b.maxFs, syn.text.replace('\n', ' '));
            }
            if (System.getenv("FRACGEO") != null) {
                geoDump(ex, b, pageIndex, blocks.size());
            }
            // Every run of the block maps to the same synthetic run, so it is emitted once in
            // place of the first of them.
            for (PosRun r : b.runs) {
                replace.put(r, syn);
            }
            added++;
            for (Frac f : b.fracs) {
                dropRules.add(f.bar);
            }
        }
        // Runs and rules are only rewritten when at least one block was actually replaced.
        if (added == 0) {
            return;
        }

        List<PosRun> out = new ArrayList<>(ex.runs.size());
        Set<PosRun> emitted = Collections.newSetFromMap(new IdentityHashMap<>());
        for (PosRun r : ex.runs) {
            PosRun syn = replace.get(r);
            if (syn == null) {
                out.add(r);
            } else if (emitted.add(syn)) {
                out.add(syn);
            }
        }
        ex.runs.clear();
        ex.runs.addAll(out);
        // the bars are part of the crop now
        ex.rules.removeIf(dropRules::contains);
    }

    /**
     * A copy of the crop padded at the top or bottom so the block's outer bar sits at its
     * vertical centre; null if no padding is needed or encoding fails.
     */
    private static PosImage barCentred(BufferedImage crop, Block b, double cx0, double cy0,
                                       double cx1, double cy1, double scale, Pdf2DocxOptions opts) {
        double barY = outerBar(b).y;
        // Padding the nearer side up to the farther distance puts the bar at the image's centre.
        // Example: crop 10..30 with bar at 15 gives half 15 and 10 pt of padding at the bottom,
        // making 0..30 around 15.
        double half = Math.max(barY - cy0, cy1 - barY); // distance from the bar to the farther crop edge
        int padTop = Math.max(0, (int) Math.round((cy0 - (barY - half)) * scale));
        int padBot = Math.max(0, (int) Math.round(((barY + half) - cy1) * scale));
        if (padTop == 0 && padBot == 0) {
            return null;
        }
        int w = crop.getWidth(), h = crop.getHeight();
        BufferedImage padded = new BufferedImage(w, h + padTop + padBot, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = padded.createGraphics();
        // fill the padding with the crop's top-left colour
        g.setColor(new Color(crop.getRGB(0, 0)));
        g.fillRect(0, 0, w, h + padTop + padBot);
        g.drawImage(crop, 0, padTop, null);
        g.dispose();
        PosImage im = new PosImage();
        try {
            Pdf2Docx.encode(padded, im, opts.jpegQuality);
        } catch (Exception e) {
            LOG.log(Level.FINE, "padded fraction crop encode failed", e);
            return null;
        }
        if (!im.hasData()) {
            return null;
        }
        im.x = cx0;
        // Position and height grow by the padding converted back to points, so the padded image
        // still covers the original crop in place.
        im.y = cy0 - padTop / scale;
        im.width = cx1 - cx0;
        im.height = (cy1 - cy0) + (padTop + padBot) / scale;
        return im;
    }

    /**
     * Baseline of the nearest text run beside the block on the outer bar's line, or NaN if
     * there is none.
     */
    private static double lineBaseline(PageTextExtractor.PageExtract ex, Block b) {
        double y = outerBar(b).y;
        double best = Double.MAX_VALUE, base = Double.NaN;
        for (PosRun r : ex.runs) {
            if (b.runs.contains(r) || r.text == null || r.text.isBlank() || r.invisible || r.rotated) {
                continue;
            }
            double fs = Math.max(1, r.fontSizePt);
            // only runs whose box straddles the bar's height
            if (r.y <= y + 0.12 * fs || r.y - 0.72 * fs >= y - 0.12 * fs) {
                continue;
            }
            // horizontal gap to the block
            double gap = Math.max(b.x0 - (r.x + r.width), r.x - b.x1);
            // Runs overlapping the block by more than half a point, or farther than 3 font sizes
            // away, cannot anchor the line.
            if (gap < -0.5 || gap > LINE_NEIGHBOUR_FS * fs) {
                continue;
            }
            if (gap < best) {
                best = gap;
                base = r.y;
            }
        }
        return base;
    }

    /** The widest bar of the block. */
    private static Frac outerBar(Block b) {
        // Ties keep the earliest, which after sorting in blocks is the topmost bar.
        Frac outer = b.fracs.get(0);
        for (Frac f : b.fracs) {
            if (f.x1 - f.x0 > outer.x1 - outer.x0) {
                outer = f;
            }
        }
        return outer;
    }

    /**
     * Diagnostic only, printed when FRACGEO is set; it computes page statistics and writes one
     * tab-separated line per fraction to standard error without changing any state.
     */
    private static void geoDump(PageTextExtractor.PageExtract ex, Block blk, int pageIndex, int pageBlocks) {
        // Body face: the dominant size and family of the runs outside the block.
        Map<Long, Double> sizeMass = new LinkedHashMap<>();
        Map<String, Double> famMass = new LinkedHashMap<>();
        List<Box> others = new ArrayList<>();
        for (PosRun r : ex.runs) {
            if (r.text == null || r.text.isBlank() || r.invisible || r.rotated || blk.runs.contains(r)) {
                continue;
            }
            double m = r.text.trim().length();
            // Sizes are keyed in half-point steps and weighted by trimmed character count.
            sizeMass.merge(Math.round(r.fontSizePt * 2), m, Double::sum);
            famMass.merge(r.fontFamily == null ? "?" : r.fontFamily, m, Double::sum);
            others.add(new Box(r));
        }
        double bodyFs = 0;
        double best = -1;
        for (Map.Entry<Long, Double> e : sizeMass.entrySet()) {
            if (e.getValue() > best) {
                best = e.getValue();
                bodyFs = e.getKey() / 2.0;
            }
        }
        String bodyFam = "?";
        best = -1;
        for (Map.Entry<String, Double> e : famMass.entrySet()) {
            if (e.getValue() > best) {
                best = e.getValue();
                bodyFam = e.getKey();
            }
        }
        // Line pitch of the body runs: the modal baseline spacing.
        Set<Long> baseKeys = new LinkedHashSet<>();
        for (Box o : others) {
            baseKeys.add(Math.round(o.base * 2));
        }
        List<Long> bs = new ArrayList<>(baseKeys);
        Collections.sort(bs);
        Map<Long, Integer> pitchHist = new LinkedHashMap<>();
        for (int i = 1; i < bs.size(); i++) {
            double d = (bs.get(i) - bs.get(i - 1)) / 2.0;
            // Only spacings from 4 to 40 pt count toward the pitch, so same-line jitter and large
            // gaps are left out.
            if (d >= 4 && d <= 40) {
                pitchHist.merge(Math.round(d * 2), 1, Integer::sum);
            }
        }
        double pagePitch = 0;
        int bestN = 0;
        for (Map.Entry<Long, Integer> e : pitchHist.entrySet()) {
            if (e.getValue() > bestN) {
                bestN = e.getValue();
                pagePitch = e.getKey() / 2.0;
            }
        }
        // One line per fraction of the block.
        for (Frac f : blk.fracs) {
        double barW = f.x1 - f.x0, barTh = f.bar[3] - f.bar[1], fs = f.fs();
        double aw = Frac.w(f.above), bw = Frac.w(f.below);
        double aL = Frac.left(f.above), bL = Frac.left(f.below);
        double aR = aL + aw, bR = bL + bw;
        double aBase = -Double.MAX_VALUE, aFs = 0, bFs = 0;
        double bTop = Double.MAX_VALUE, bBase = Double.MAX_VALUE;
        String aFam = "?", bFam = "?";
        for (Box b : f.above) {
            if (b.base > aBase) {
                aBase = b.base;
            }
            aFs = Math.max(aFs, b.fs);
            if ("?".equals(aFam) && b.run.fontFamily != null) {
                aFam = b.run.fontFamily;
            }
        }
        for (Box b : f.below) {
            bTop = Math.min(bTop, b.top);
            bBase = Math.min(bBase, b.base);
            bFs = Math.max(bFs, b.fs);
            if ("?".equals(bFam) && b.run.fontFamily != null) {
                bFam = b.run.fontFamily;
            }
        }
        // Nearest gaps to other runs above, below and beside the block.
        double up = Double.MAX_VALUE, down = Double.MAX_VALUE, side = Double.MAX_VALUE;
        String sideTxt = "";
        for (Box o : others) {
            boolean hOv = Math.min(o.right, blk.x1) - Math.max(o.left, blk.x0) > 0;
            if (hOv && o.bot <= blk.y0 + 0.1) {
                up = Math.min(up, blk.y0 - o.bot);
            }
            if (hOv && o.top >= blk.y1 - 0.1) {
                down = Math.min(down, o.top - blk.y1);
            }
            boolean vOv = Math.min(o.bot, blk.y1) - Math.max(o.top, blk.y0) > 0;
            if (vOv && !hOv) {
                double d = Math.max(blk.x0 - o.right, o.left - blk.x1);
                if (d < side) {
                    side = d;
                    sideTxt = o.run.text.trim();
                }
            }
        }
        int aUnd = 0, bUnd = 0, aUndG = 0, bUndG = 0, aBold = 0, bBold = 0;
        for (Box b : f.above) {
            aUnd += b.run.underline ? 1 : 0;
            aUndG += b.run.gridUnderline ? 1 : 0;
            aBold += b.run.bold ? 1 : 0;
        }
        for (Box b : f.below) {
            bUnd += b.run.underline ? 1 : 0;
            bUndG += b.run.gridUnderline ? 1 : 0;
            bBold += b.run.bold ? 1 : 0;
        }
        // Nearest other runs above the numerator and below the denominator, then the
        // nearest bar-like rules above and below the bar.
        double gridUp = Double.MAX_VALUE, gridDown = Double.MAX_VALUE;
        double gridUpFs = 0, gridDownFs = 0, gridUpOff = -1, gridDownOff = -1;
        double blkCx = (blk.x0 + blk.x1) / 2;
        for (Box o : others) {
            if (Math.min(o.right, blk.x1) - Math.max(o.left, blk.x0) <= 0) {
                continue;
            }
            if (o.base < aBase - 0.2 * fs && aBase - o.base < gridUp) {
                gridUp = aBase - o.base;
                gridUpFs = o.fs;
                gridUpOff = Math.abs((o.left + o.right) / 2 - blkCx);
            }
            if (o.base > bBase + 0.2 * fs && o.base - bBase < gridDown) {
                gridDown = o.base - bBase;
                gridDownFs = o.fs;
                gridDownOff = Math.abs((o.left + o.right) / 2 - blkCx);
            }
        }
        double ladUp = Double.MAX_VALUE, ladDown = Double.MAX_VALUE, ladUpW = 0, ladDownW = 0;
        double barCx = (f.x0 + f.x1) / 2;
        for (double[] o : ex.rules) {
            // Compared by identity, so only the bar itself is skipped, not an equal copy.
            if (o == f.bar) {
                continue;
            }
            double ow = o[2] - o[0], oh = o[3] - o[1];
            double oy = (o[1] + o[3]) / 2, ocx = (o[0] + o[2]) / 2;
            if (oh > 4 || oh > ow || ow < 4 || Math.abs(ocx - barCx) > 0.5 * Math.max(ow, barW)) {
                continue;
            }
            if (oy < f.y && f.y - oy < ladUp) {
                ladUp = f.y - oy;
                ladUpW = ow;
            }
            if (oy > f.y && oy - f.y < ladDown) {
                ladDown = oy - f.y;
                ladDownW = ow;
            }
        }
        System.err.printf(Locale.ROOT, "FRACGEO\tp%d\tblocks=%d\tbarW=%.2f\tbarTh=%.2f\tfs=%.2f"
                        + "\tbodyFs=%.2f\taFs=%.2f\tbFs=%.2f\taw=%.2f\tbw=%.2f\tovAL=%.2f\tovAR=%.2f"
                        + "\tovBL=%.2f\tovBR=%.2f\tgapA=%.2f\tgapB=%.2f\tpitch=%.2f\tcOffA=%.2f\tcOffB=%.2f"
                        + "\tup=%.2f\tdown=%.2f\tside=%.2f\taUnd=%d/%d\tbUnd=%d/%d\taUndG=%d\tbUndG=%d\taBold=%d/%d\tbBold=%d/%d"
                        + "\tladUp=%.2f\tladUpW=%.2f\tladDown=%.2f\tladDownW=%.2f\tnRules=%d\tnRuns=%d\tpagePitch=%.2f"
                        + "\taRgb=%06X\tbRgb=%06X\tgridUp=%.2f\tgridUpFs=%.2f\tgridUpOff=%.2f\tgridDown=%.2f\tgridDownFs=%.2f\tgridDownOff=%.2f\tsideTxt=%s"
                        + "\taFam=%s\tbFam=%s\tbodyFam=%s\tabove=%s\tbelow=%s%n",
                pageIndex, pageBlocks, barW, barTh, fs, bodyFs, aFs, bFs, aw, bw, aL - f.x0, f.x1 - aR, bL - f.x0, f.x1 - bR,
                f.y - aBase, bTop - f.y, bBase - aBase, Frac.centre(f.above) - (f.x0 + f.x1) / 2,
                Frac.centre(f.below) - (f.x0 + f.x1) / 2,
                up == Double.MAX_VALUE ? -1 : up, down == Double.MAX_VALUE ? -1 : down,
                side == Double.MAX_VALUE ? -1 : side, aUnd, f.above.size(), bUnd, f.below.size(), aUndG, bUndG, aBold,
                f.above.size(), bBold, f.below.size(),
                ladUp == Double.MAX_VALUE ? -1 : ladUp, ladUpW, ladDown == Double.MAX_VALUE ? -1 : ladDown, ladDownW,
                ex.rules.size(), ex.runs.size(), pagePitch, f.above.get(0).run.colorRgb & 0xFFFFFF,
                f.below.get(0).run.colorRgb & 0xFFFFFF,
                gridUp == Double.MAX_VALUE ? -1 : gridUp, gridUpFs, gridUpOff,
                gridDown == Double.MAX_VALUE ? -1 : gridDown, gridDownFs, gridDownOff,
                clean(sideTxt),
                aFam, bFam, bodyFam, clean(f.text(f.above)), clean(f.text(f.below)));
        }
    }

    private static String clean(String s) {
        return s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    /** 'num/den' per fraction, followed by its trailing punctuation ('a/b.'); several
     *  fractions are joined with spaces, and each run is used only once. */
    private static String label(Block b) {
        StringBuilder sb = new StringBuilder();
        Set<PosRun> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Frac f : b.fracs) {
            String up = side(f.above, seen), down = side(f.below, seen);
            if (up.isEmpty() && down.isEmpty()) {
                continue;
            }
            // A space separates fractions only when the next one has a numerator; tails attach
            // directly.
            if (sb.length() > 0 && !up.isEmpty()) {
                sb.append(' ');
            }
            sb.append(up).append('/').append(down).append(side(f.tail, seen));
        }
        String s = sb.toString().trim();
        // A block whose runs were all used by earlier fractions still gets a non-empty label.
        return s.isEmpty() ? "/" : s;
    }

    private static String side(List<Box> boxes, Set<PosRun> seen) {
        List<Box> s = new ArrayList<>();
        for (Box b : boxes) {
            // The seen set is shared across the whole block, so a run claimed by one fraction is
            // never repeated in another.
            if (seen.add(b.run)) {
                s.add(b);
            }
        }
        s.sort(Comparator.<Box>comparingDouble(b -> b.left).thenComparingDouble(b -> b.base));
        StringBuilder sb = new StringBuilder();
        for (Box b : s) {
            sb.append(b.run.text);
        }
        return sb.toString().trim();
    }

    // ------------------------------------------------------------------ detection

    /** Finds fraction candidates among the page's horizontal rules. */
    private static List<Frac> detect(PageTextExtractor.PageExtract ex) {
        List<Box> boxes = new ArrayList<>();
        for (PosRun r : ex.runs) {
            if (r.text != null && !r.text.isBlank() && !r.invisible && !r.rotated) {
                boxes.add(new Box(r));
            }
        }
        if (boxes.isEmpty()) {
            return new ArrayList<>();
        }
        // Boxes are sorted by baseline so judge can binary-search a window of baselines around
        // each bar.
        boxes.sort(Comparator.comparingDouble(b -> b.base));
        double[] bases = new double[boxes.size()];
        for (int i = 0; i < bases.length; i++) {
            bases[i] = boxes.get(i).base;
        }

        List<double[]> bars = new ArrayList<>();
        List<double[]> verticals = new ArrayList<>();
        for (double[] r : ex.rules) {
            double w = r[2] - r[0], h = r[3] - r[1];
            // Tall, thin rules at least MAX_BAR_THICKNESS high are kept as verticals, even though
            // they can never be bars.
            if (h > w && h >= MAX_BAR_THICKNESS) {
                verticals.add(r); // vertical rules, used to spot table grids
            }
            // A bar must be flat (no taller than wide and at most 4 pt thick), at least 4 pt wide
            // and at most 65% of the page width.
            if (h > MAX_BAR_THICKNESS || h > w || w < MIN_BAR_WIDTH || w > MAX_BAR_PAGE_FRAC * ex.widthPt) {
                continue;
            }
            bars.add(r);
        }
        List<Frac> out = new ArrayList<>();
        for (double[] bar : bars) {
            // Every bar is judged on its own; two bars may claim the same runs, and blocks later
            // merges such fractions.
            Frac f = judge(bar, bars, verticals, boxes, bases);
            if (f != null) {
                out.add(f);
            }
        }
        out.sort(Comparator.<Frac>comparingDouble(f -> f.y).thenComparingDouble(f -> f.x0));
        return out;
    }

    /**
     * Collects the tokens above and below one bar and returns a fraction if all shape tests
     * pass, else null.
     */
    private static Frac judge(double[] bar, List<double[]> bars, List<double[]> verticals, List<Box> boxes, double[] bases) {
        double x0 = bar[0], x1 = bar[2], y = (bar[1] + bar[3]) / 2;
        double barW = x1 - x0;
        // bars that are part of a ruled grid
        if (isRuledGridLine(bar, bars, verticals)) {
            return null;
        }

        // tokens must lie within the bar's span plus some slack
        double slack = Math.min(SPAN_SLACK_MAX, Math.max(SPAN_SLACK_MIN, SPAN_SLACK_FRAC * barW));
        double lo = x0 - slack, hi = x1 + slack;

        List<Box> aboveAll = new ArrayList<>(), belowAll = new ArrayList<>();
        // Only boxes with baselines within 60 pt of the bar are looked at; bases must be sorted
        // like boxes.
        int from = lowerBound(bases, y - 60), to = upperBound(bases, y + 60);
        for (int i = from; i < to; i++) {
            Box b = boxes.get(i);
            // above: baseline at or just below the bar; below: top at or under the bar
            if (b.base <= y + 0.12 * b.fs) {
                aboveAll.add(b);
            } else if (b.base - 0.72 * b.fs >= y - 0.12 * b.fs) {
                belowAll.add(b);
            }
        }
        List<Box> aboveIn = inSpan(aboveAll, lo, hi);
        List<Box> belowIn = inSpan(belowAll, lo, hi);
        // Punctuation past the bar's right end is held apart as a tail (see Frac.tail).
        List<Box> tailCand = new ArrayList<>();
        // The && only adds the box to the tail candidates when it is trailing punctuation, and
        // that same test removes it from the side.
        aboveIn.removeIf(b -> trailingPunct(b, x1) && tailCand.add(b));
        belowIn.removeIf(b -> trailingPunct(b, x1) && tailCand.add(b));
        List<Box> above = grow(aboveIn, b -> y - b.base);
        List<Box> below = grow(belowIn, b -> b.top - y);
        if (above.isEmpty() || below.isEmpty()) {
            return null;
        }
        // keep tail punctuation that touches a cluster
        List<Box> tail = new ArrayList<>();
        for (Box t : tailCand) {
            if (touches(t, above) || touches(t, below)) {
                tail.add(t);
            }
        }
        // Tail boxes are removed from copies so the original lists passed in are left untouched.
        if (!tail.isEmpty()) { // the bleed test below must not see the tail
            aboveAll = new ArrayList<>(aboveAll);
            belowAll = new ArrayList<>(belowAll);
            aboveAll.removeAll(tail);
            belowAll.removeAll(tail);
        }

        // Width, centring, overhang and gap tests.
        double aw = Frac.w(above), bw = Frac.w(below);
        double wide = Math.max(aw, bw);
        // Example: clusters 10 and 8 wide allow a bar up to 1.4 * 10 + 5 = 19 pt.
        if (barW > MAX_BAR_OVER_CLUSTER * wide + MAX_BAR_OVER_CLUSTER_ABS) {
            return null;
        }
        List<Box> widerSide = (aw >= bw) ? above : below;
        if (Math.abs(Frac.centre(widerSide) - (x0 + x1) / 2) > MAX_CENTRE_OFF_FRAC * barW + MAX_CENTRE_OFF_ABS) {
            return null;
        }
        double bodyL = Double.MAX_VALUE, bodyR = -Double.MAX_VALUE;
        for (Box b : above) {
            bodyL = Math.min(bodyL, b.left);
            bodyR = Math.max(bodyR, b.right);
        }
        for (Box b : below) {
            bodyL = Math.min(bodyL, b.left);
            bodyR = Math.max(bodyR, b.right);
        }
        // Compares the left and right margins of the bar beyond the union of both clusters; a bar
        // running far past one end only fails here.
        if (Math.abs((bodyL - x0) - (x1 - bodyR)) > MAX_OVERHANG_ASYM_FRAC * barW + MAX_OVERHANG_ASYM_ABS) {
            return null;
        }
        double gA = Double.MAX_VALUE, gB = Double.MAX_VALUE, fsRef = 0;
        for (Box b : above) {
            if (y - b.base < gA) {
                gA = y - b.base;
                // fsRef is the size of the box that set the smallest numerator gap, or a larger
                // earlier one; the threshold floors it at 6 pt.
                fsRef = Math.max(fsRef, b.fs);
            }
        }
        for (Box b : below) {
            gB = Math.min(gB, b.top - y);
        }
        // Example: fsRef 10, allowed difference 0.45 * 10 + 2 = 6.5 pt between the numerator's
        // baseline gap and the denominator's top gap.
        if (Math.abs(gA - gB) > MAX_GAP_ASYMMETRY_FS * Math.max(fsRef, 6) + MAX_GAP_ASYMMETRY_ABS) {
            return null;
        }

        // Reject if a token left out of a cluster sits level with and next to it.
        if (bleeds(above, aboveAll) || bleeds(below, belowAll)) {
            return null;
        }
        Frac f = new Frac();
        f.x0 = x0;
        f.x1 = x1;
        f.y = y;
        f.bar = bar;
        f.above = above;
        f.below = below;
        f.tail = tail;
        // Counted here but only acted on later in excluded, so the count also survives into the
        // furniture signature pass.
        f.sameSpan = sameSpanRules(bar, bars);
        return f;
    }

    /** True for a non-empty token made only of '.', ',', ';' and ':'. */
    private static boolean punctOnly(String s) {
        String t = s == null ? "" : s.trim();
        if (t.isEmpty()) {
            return false;
        }
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c != '.' && c != ',' && c != ';' && c != ':') {
                return false;
            }
        }
        return true;
    }

    private static boolean trailingPunct(Box b, double barX1) {
        // The half-point allowance counts punctuation starting just before the bar's right end as
        // past it.
        return b.left >= barX1 - 0.5 && punctOnly(b.run.text);
    }

    /** True if t sits just right of one of the side's boxes, on about the same baseline. */
    private static boolean touches(Box t, List<Box> side) {
        for (Box m : side) {
            double fs = Math.max(t.fs, m.fs);
            double dx = t.left - m.right; // negative: overlap
            if (dx >= -0.5 && dx <= TAIL_DX_FS * fs && Math.abs(t.base - m.base) <= TAIL_DY_FS * fs) {
                return true;
            }
        }
        return false;
    }

    /** Number of other bars that overlap this one with about the same left edge and width. */
    private static int sameSpanRules(double[] bar, List<double[]> bars) {
        double x0 = bar[0], x1 = bar[2], y = (bar[1] + bar[3]) / 2, barW = x1 - x0;
        int same = 0;
        for (double[] o : bars) {
            double ox0 = o[0], ox1 = o[2], oy = (o[1] + o[3]) / 2, ow = ox1 - ox0;
            // Skips the bar itself (and exact duplicates), bars overlapping it by at most half the
            // shorter width, and bars whose width or left edge differ beyond the tolerances.
            if ((Math.abs(oy - y) < 0.25 && Math.abs(ox0 - x0) < 0.25 && Math.abs(ox1 - x1) < 0.25)
                    || Math.min(ox1, x1) - Math.max(ox0, x0) <= 0.5 * Math.min(ow, barW)
                    || !(Math.abs(ow - barW) <= SAME_SPAN_W_FRAC * barW && Math.abs(ox0 - x0) <= SAME_SPAN_X_TOL)) {
                continue;
            }
            same++;
        }
        return same;
    }

    private static List<Box> inSpan(List<Box> src, double lo, double hi) {
        List<Box> out = new ArrayList<>();
        for (Box b : src) {
            double ov = Math.min(b.right, hi) - Math.max(b.left, lo);
            // The ov > 0 check keeps zero-width boxes from passing when both sides of the
            // comparison are zero.
            if (ov >= SPAN_INSIDE_FRAC * (b.right - b.left) && ov > 0) {
                out.add(b);
            }
        }
        return out;
    }

    /**
     * Single-link clustering of nearby boxes; keeps the clusters that contain a box close
     * enough to the bar.
     */
    private static List<Box> grow(List<Box> in, Gap gap) {
        int n = in.size();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
        }
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                Box a = in.get(i), b = in.get(j);
                double fs = Math.max(a.fs, b.fs);
                double dx = Math.max(0, Math.max(a.left, b.left) - Math.min(a.right, b.right));
                double dy = Math.max(0, Math.max(a.top, b.top) - Math.min(a.bot, b.bot));
                // GROW_DY_FS is tiny, so boxes must practically overlap vertically; this joins
                // runs on one line, not stacked lines.
                if (dx <= GROW_DX_FS * fs && dy <= GROW_DY_FS * fs) {
                    int ri = find(parent, i), rj = find(parent, j);
                    if (ri != rj) {
                        // Union by linking roots; find compresses paths as it goes.
                        parent[ri] = rj;
                    }
                }
            }
        }
        // seed clusters: those with a box within the seed gap of the bar
        Set<Integer> seedRoots = new LinkedHashSet<>();
        for (int i = 0; i < n; i++) {
            double g = gap.of(in.get(i));
            // A box may slightly cross the bar (up to 0.12 font sizes) and still seed; any box in
            // a seeded cluster is kept, however far it is.
            if (g >= -0.12 * in.get(i).fs && g <= SEED_GAP_FS * in.get(i).fs) {
                seedRoots.add(find(parent, i));
            }
        }
        List<Box> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (seedRoots.contains(find(parent, i))) {
                out.add(in.get(i));
            }
        }
        return out;
    }

    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            // Path halving: each visited node is pointed at its grandparent.
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    /** True if a box outside the cluster is level with and close to one of its boxes. */
    private static boolean bleeds(List<Box> cluster, List<Box> half) {
        for (Box r : half) {
            // List.contains uses Box.equals, which is identity here since Box does not override
            // it.
            if (cluster.contains(r)) {
                continue;
            }
            for (Box m : cluster) {
                double vov = Math.min(r.bot, m.bot) - Math.max(r.top, m.top);
                // Boxes must overlap vertically by more than 35% of the shorter box to count as
                // level.
                if (vov <= 0.35 * Math.min(r.bot - r.top, m.bot - m.top)) {
                    continue; // not level
                }
                double dx = Math.max(0, Math.max(r.left, m.left) - Math.min(r.right, m.right));
                if (dx <= GROW_DX_FS * Math.max(r.fs, m.fs)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Signed distance between a box and the bar. */
    private interface Gap {
        double of(Box b);
    }

    /**
     * True if the bar continues another bar at the same height to well beyond its own
     * width, or if a vertical rule meets one of its ends.
     */
    private static boolean isRuledGridLine(double[] bar, List<double[]> bars, List<double[]> verticals) {
        double x0 = bar[0], x1 = bar[2], y = (bar[1] + bar[3]) / 2, barW = x1 - x0;
        for (double[] o : bars) {
            if (o == bar) {
                continue;
            }
            double oy = (o[1] + o[3]) / 2;
            if (Math.abs(oy - y) > 1.0) {
                continue;
            }
            // Two bars at the same height within 1.5 pt of touching whose joint length exceeds 1.6
            // times this bar's width form one longer rule. Example: a 20 pt bar meeting a 15 pt
            // one gives 35 > 32.
            double gap = Math.max(0, Math.max(x0, o[0]) - Math.min(x1, o[2]));
            if (gap <= 1.5 && Math.max(x1, o[2]) - Math.min(x0, o[0]) > 1.6 * barW) {
                return true;
            }
        }
        for (double[] v : verticals) {
            double vx = (v[0] + v[2]) / 2;
            // A vertical that reaches the bar's height within 1 pt and whose centre is within 2.5
            // pt of either end marks a grid corner.
            if (v[1] - 1 <= y && v[3] + 1 >= y && (Math.abs(vx - x0) <= 2.5 || Math.abs(vx - x1) <= 2.5)) {
                return true;
            }
        }
        return false;
    }

    /**
     * First index whose value is at least v; a must be sorted ascending.
     */
    private static int lowerBound(double[] a, double v) {
        int lo = 0, hi = a.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (a[mid] < v) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /**
     * First index whose value is greater than v, so the range lowerBound..upperBound includes
     * values equal to either bound.
     */
    private static int upperBound(double[] a, double v) {
        int lo = 0, hi = a.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (a[mid] <= v) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }
}
