package org.brarilio.tools.commons.pdf2xlsx;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.brarilio.tools.commons.misc.CadShxText;
import org.brarilio.tools.commons.misc.ClipSafePageDrawer;
import org.brarilio.tools.commons.misc.GlyphGeometryGuard;
import org.brarilio.tools.commons.misc.PlacedImageTurn;
import org.brarilio.tools.commons.text.IndicVisualOrder;

/**
 * Per-page extraction for pdf2xlsx. A {@link PDFGraphicsStreamEngine} that
 * records every drawn glyph with its position, font, colour and clip state,
 * plus images and vector paths, and turns them into positioned runs in
 * page-corner space.
 */
final class PageTextExtractor extends PDFGraphicsStreamEngine {

    private static final Logger LOG = Logger.getLogger(PageTextExtractor.class.getName());

    /** Trailing spaces after which a uniformly spaced run is split. */
    private static final int PAD_SPLIT_SPACES = 3;

    /** Widest gap (in em) a space-padded CJK string may bridge. */
    private static final double SPREAD_GAP_MAX_EM = 3.0;

    private final Pdf2XlsxOptions opts;
    /** CropBox area in user-space square points. */
    private final double pageAreaUser;
    /** Coordinate bounds beyond which glyph geometry is treated as absurd. */
    private final double[] glyphBounds;

    /** Every glyph drawn on the page (see {@link Glyph}); regrouped into
     * {@link PosRun} chunks afterwards by {@link #groupGlyphs}. */
    private final List<Glyph> glyphs = new ArrayList<>();
    /** Visual reordering of Indic glyphs, working on {@link #glyphs}. */
    private final IndicVisualOrder<Glyph> indicOrder =
            new IndicVisualOrder<>(glyphs, new IndicVisualOrder.Access<Glyph>() {
                @Override public String text(Glyph g) { return g.u; }
                @Override public void text(Glyph g, String text) { g.u = text; }
                @Override public double x(Glyph g) { return g.e; }
                @Override public double y(Glyph g) { return g.f; }
                @Override public double size(Glyph g) { return g.fsUser; }
                @Override public void keepWithLetter(Glyph placed, Glyph letter) {
                    // Stay on the letter's baseline and end just before the
                    // letter's pen position.
                    placed.f = letter.f;
                    double pen = letter.e + letter.a * letter.dispX + letter.c * letter.dispY;
                    placed.e = pen - 0.01 * placed.fsUser
                            - (placed.a * placed.dispX + placed.c * placed.dispY);
                }
            });

    /** Images in content-stream draw order, ready for {@link #resolveImages}. */
    private final List<CapturedImage> capturedImages = new ArrayList<>();

    /** Cached font styles, one per font instance. */
    private final Map<PDFont, FontStyle> fontStyleCache = new IdentityHashMap<>();

    /** Draw-order counter shared by glyphs and vector paths. */
    private int seq = 0;

    /** Group opacity for everything until the matching pop. */
    private final ArrayDeque<Double> groupAlphaStack = new ArrayDeque<>();

    /** Bounds of the current path in user space. */
    private double pMinX, pMinY, pMaxX, pMaxY;
    private boolean pathEmpty = true;

    /** Area covered by non-background vector paints. */
    private double vectorArea = 0;
    /** Shapes big enough to count as drawings on the page. */
    private int significantVectorCount = 0;
    private boolean hasType3 = false;
    private boolean hasMaskedImage = false;

    /** Segments of the path currently under construction:
     * {@code [0,x,y]} move, {@code [1,x,y]} line, {@code [2,x1,y1,x2,y2,x3,y3]} curve,
     * {@code [3]} close. Reset by {@link #endPath}. */
    private final List<double[]> curSegs = new ArrayList<>();

    /** Filled and stroked paths captured in draw order. */
    private final List<VectorPath> vectorPaths = new ArrayList<>();

    static final int MAX_PATHS = 50000;
    static final int MAX_COVERS = 50000;
    static final long MAX_SEGMENTS_TOTAL = 600_000;
    private long capturedSegments;
    private boolean vectorCapExceeded;

    /** Current point and start of the open subpath. */
    private double curX;
    private double curY;
    private double subStartX;
    private double subStartY;
    private boolean hasCurrent = false;

    /** Ink glyphs of the open run, and how many of them are clipped away. */
    private int inkGlyphs;
    private int inkGlyphsClipped;

    /** Image placements and shading extents in user space: {x0, y0, x1, y1, seq}. */
    private final List<double[]> opaquePaintsUser = new ArrayList<>();

    private PageTextExtractor(PDPage page, Pdf2XlsxOptions o) {
        super(page);
        this.opts = o;
        PDRectangle cb = page.getCropBox();
        this.pageAreaUser = Math.max((double) cb.getWidth() * cb.getHeight(), 1.0);
        this.glyphBounds = GlyphGeometryGuard.bounds(cb);
    }

    static final class PageExtract {
        double widthPt;
        double heightPt;
        /** Runs and images in page-corner space (upper-left origin, y down). */
        final List<PosRun> runs = new ArrayList<>();
        final List<PosImage> images = new ArrayList<>();
        int runCount;
        /** Runs whose baseline is far from horizontal. */
        int rotatedRunCount;
        /** Share of letters that are RTL script. */
        double rtlFraction;
        /** Share of the page area covered by non-background vector paints. */
        double vectorCoverage;
        /** Vector shapes big enough to read as drawings. */
        int significantVectorCount;
        /** Content drawn with Type 3 fonts. */
        boolean hasType3;
        boolean hasMaskedImage;
        /** Share of the page covered by images (placed area / page area). */
        double imageCoverage;
        /** Largest single image's share of the page area. */
        double maxImageFrac;
        /** Vector paths in page-corner space. */
        List<VectorPath> vectorPaths = new ArrayList<>();
        /** Packed form of {@link #vectorPaths}, when packed. */
        private byte[] packedVectorPaths;

        /** Move the paths into the packed form (idempotent). */
        void packVectorPaths() {
            if (packedVectorPaths == null) {
                packedVectorPaths = VectorPath.pack(vectorPaths);
                vectorPaths = new ArrayList<>(0);
            }
        }
        /** Inflate packed paths (idempotent; no-op when already inflated). */
        void unpackVectorPaths() {
            if (packedVectorPaths != null) {
                vectorPaths = VectorPath.unpack(packedVectorPaths);
                packedVectorPaths = null;
            }
        }
        /** Page-corner boxes of images and shadings: {x0, y0, x1, y1, seq}. */
        final List<double[]> opaquePaintBoxes = new ArrayList<>();
    }

    static PageExtract extract(PDPage page, Pdf2XlsxOptions opts) throws IOException {
        PageTextExtractor eng = new PageTextExtractor(page, opts);
        try {
            eng.processPage(page);
        } catch (Exception e) {
            // Malformed content streams: keep what was captured so far.
            LOG.log(Level.FINE, "page content extraction failed", e);
        }
        // CAD drawings keep text that the content stream never draws as glyphs.
        eng.addCadShxText(page);

        PDRectangle cb = page.getCropBox();
        double llx = cb.getLowerLeftX();
        double lly = cb.getLowerLeftY();
        double w = cb.getWidth();
        double h = cb.getHeight();
        // Normalises any /Rotate value into 0..359, so a negative value such as -90 becomes 270
        // and 450 becomes 90.
        int rot = ((page.getRotation() % 360) + 360) % 360;

        AffineTransform mp = buildPageTransform(rot, w, h, llx, lly);
        // When most text is drawn rotated, take that rotation off the page
        // turn so the text reads upright.
        int effRot = ((rot - eng.dominantTextRotation(mp)) % 360 + 360) % 360;
        if (effRot != rot) {
            mp = buildPageTransform(effRot, w, h, llx, lly);
        }
        // At a quarter turn the output page swaps width and height, so 612×792 becomes 792×612.
        boolean swap = effRot == 90 || effRot == 270;

        PageExtract out = new PageExtract();
        out.widthPt = swap ? h : w;
        out.heightPt = swap ? w : h;
        // The floor of 1 keeps a zero-area crop box from dividing by zero; it matches pageAreaUser
        // from the constructor.
        double pageAreaUser = Math.max(w * h, 1.0);
        out.vectorCoverage = Math.min(1.0, eng.vectorArea / pageAreaUser);
        out.significantVectorCount = eng.significantVectorCount;
        out.hasType3 = eng.hasType3;
        out.hasMaskedImage = eng.hasMaskedImage;

        // Order matters here: tiny glyphs go first so they neither count in the EBCDIC vote nor
        // get folded in as marks, and marks and kashidas are folded before grouping so runs see
        // joined letters.
        eng.dropTinyGlyphs();
        eng.recoverEbcdic();

        eng.attachMarks();
        eng.foldKashidas();
        eng.groupGlyphs(mp, out);
        // Images, vectors and opaque paints are all resolved with the final transform mp, so they
        // share the runs' page-corner space.
        eng.resolveImages(mp, out);
        eng.resolveVectors(mp, out);
        eng.resolveOpaquePaints(mp, out);
        // Text hidden under an opaque cover drawn after it.
        dropOccludedRuns(out);
        // Text painted in the colour of the surface it sits on.
        markBackgroundColouredRuns(out);
        // A second invisible text layer repeating the same words.
        dropDuplicateTextLayer(out);

        double pageAreaOut = Math.max(out.widthPt * out.heightPt, 1.0);
        double imgAreaSum = 0;
        double imgAreaMax = 0;
        for (PosImage pi : out.images) {
            double a = Math.max(0, pi.width) * Math.max(0, pi.height);
            imgAreaSum += a;
            imgAreaMax = Math.max(imgAreaMax, a);
        }
        // Overlapping placements can double-count, so coverage is a clamped share.
        out.imageCoverage = Math.min(1.0, imgAreaSum / pageAreaOut);
        out.maxImageFrac = Math.min(1.0, imgAreaMax / pageAreaOut);

        long rtl = 0;
        long letters = 0;
        for (PosRun r : out.runs) {
            if (r.text == null) {
                continue;
            }
            for (int i = 0; i < r.text.length(); i++) {
                char c = r.text.charAt(i);
                if (Character.isLetter(c)) {
                    letters++;
                    if (isRtlChar(c)) {
                        rtl++;
                    }
                }
            }
        }
        // With no letters the fraction is 0 rather than NaN.
        out.rtlFraction = letters > 0 ? (double) rtl / letters : 0;
        return out;
    }

    /** Strong-RTL codepoint (Hebrew, Arabic and their presentation forms). */
    static boolean isRtlChar(char c) {
        return (c >= 0x0590 && c <= 0x05FF) || (c >= 0x0600 && c <= 0x06FF)
                || (c >= 0x0750 && c <= 0x077F) || (c >= 0x08A0 && c <= 0x08FF)
                || (c >= 0xFB1D && c <= 0xFDFF) || (c >= 0xFE70 && c <= 0xFEFF);
    }

    /** User space to page-corner space (upper-left origin, y down), with the
     * page rotation applied. */
    private static AffineTransform buildPageTransform(int rot, double w, double h,
                                                      double llx, double lly) {
        AffineTransform t = new AffineTransform();
        switch (rot) {
            case 90 -> {
                // For 90 the translate by h brings the rotated page back into positive x; the
                // scale and translate steps below are applied to points first, so the y-flip
                // happens before the turn.
                t.translate(h, 0);
                t.rotate(Math.toRadians(90));
            }
            case 180 -> {
                t.translate(w, h);
                t.rotate(Math.toRadians(180));
            }
            case 270 -> {
                t.translate(0, w);
                t.rotate(Math.toRadians(270));
            }
            default -> { /* identity */ }
        }
        // These steps move the crop box's lower-left corner to the origin, then flip y around
        // height h, so user y = lly + h ends up at 0 (the top).
        t.translate(0, h);
        t.scale(1, -1);
        t.translate(-llx, -lly);
        return t;
    }

    /** Quarter-turn rotation carried by at least 75% of the (size-weighted)
     * glyphs, or 0. Needs at least 20 glyphs. */
    int dominantTextRotation(AffineTransform mp) {
        // Below 20 glyphs a handful of rotated labels could flip the whole page, so the page
        // rotation is kept.
        if (glyphs.size() < 20) {
            return 0;
        }
        double[] w = new double[4];
        Point2D.Double d = new Point2D.Double();
        for (Glyph g : glyphs) {
            d.setLocation(g.a, g.b);
            mp.deltaTransform(d, d);
            // The angle of the glyph x axis is rounded to the nearest quarter turn; the double
            // modulo maps -1 (a -90° angle) to 3.
            int q = ((int) Math.round(Math.atan2(d.y, d.x)
                    / (Math.PI / 2)) % 4 + 4) % 4;
            // Each glyph is weighted by its size with a floor of 1, so large headings count more,
            // yet tiny glyphs still count.
            w[q] += Math.max(g.fsUser, 1);
        }
        double tot = w[0] + w[1] + w[2] + w[3];
        int best = 0;
        for (int i = 1; i < 4; i++) {
            if (w[i] > w[best]) {
                best = i;
            }
        }
        // Example: with weights {10, 80, 5, 5}, quarter 1 holds 80% ≥ 75%, so the result is 90.
        // Quarter 0 always gives 0.
        return best != 0 && tot > 0 && w[best] >= 0.75 * tot ? best * 90 : 0;
    }

    /** Glyph ink boxes per font and code, so each outline is built once. */
    private final Map<PDFont, Map<Integer, Rectangle2D>> inkCache =
            new IdentityHashMap<>();

    private static final double DOTS_MAX_INK = 300d;

    private static final double KASHIDA_MAX_HEIGHT = 150d;
    private static final double KASHIDA_MIN_Y = -50d;
    private static final double KASHIDA_MAX_Y = 250d;

    /**
     * A bar-shaped glyph: ink at least as wide as its advance, flat, and
     * near the baseline.
     */
    private boolean isKashidaBar(PDFont font, int code) {
        Rectangle2D ink = outlineBox(font, code);
        double adv;
        try {
            // A failing width lookup means the bar shape is unknown, so the glyph is treated as
            // ordinary text.
            adv = font.getWidth(code);
        } catch (Exception e) {
            return false;
        }
        // The limits are in 1000-unit em glyph space: ink at most 150 units tall and lying between
        // -50 and 250, so a flat bar sits on the baseline.
        return ink != null && !ink.isEmpty() && adv > 0
                && ink.getWidth() >= adv
                && ink.getHeight() <= KASHIDA_MAX_HEIGHT
                && ink.getMinY() >= KASHIDA_MIN_Y
                && ink.getMaxY() <= KASHIDA_MAX_Y;
    }

    /**
     * A glyph whose ink is small, at most {@link #DOTS_MAX_INK} units each way.
     */
    private boolean drawsOnlyDots(PDFont font, int code) {
        Rectangle2D ink = outlineBox(font, code);
        return ink != null && !ink.isEmpty()
                && Math.max(ink.getWidth(), ink.getHeight()) <= DOTS_MAX_INK;
    }

    /** Glyph outline bounding box (1000-unit em), cached per font/code; null
     * for non-outline fonts. Returns a shared instance — callers must only
     * read it. */
    private Rectangle2D outlineBox(PDFont font, int code) {
        // Only vector fonts expose a normalised outline; other fonts give null, so the kashida and
        // dots tests are false for them.
        if (font instanceof PDVectorFont vf) {
            return inkCache.computeIfAbsent(font, f -> new HashMap<>())
                    .computeIfAbsent(code, c -> {
                        try {
                            return vf.getNormalizedPath(c).getBounds2D();
                        } catch (Exception e) {
                            // A failing outline is cached as an empty box, so it is not rebuilt on
                            // every use, and callers reject it through isEmpty.
                            return new Rectangle2D.Double();
                        }
                    });
        }
        return null;
    }

    @Override
    protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement)
            throws IOException {
        // Glyphs with absurd matrices or displacement are dropped before anything else, so they
        // never set hasType3 or use a seq number.
        if (GlyphGeometryGuard.isAbsurd(
                textRenderingMatrix, displacement, glyphBounds)) {
            return;
        }
        if (font instanceof PDType3Font) {
            hasType3 = true;
        }
        try {
            PDGraphicsState gs = getGraphicsState();
            PDTextState ts = gs.getTextState();
            RenderingMode mode = ts.getRenderingMode();
            boolean invisible = mode == RenderingMode.NEITHER
                    || mode == RenderingMode.NEITHER_CLIP;
            // Invisible text (render modes 3 and 7) is kept only when the options ask for it, for
            // example for OCR layers.
            if (invisible && !opts.includeInvisibleText) {
                return;
            }

            // Drawn size from the rendering matrix; Type 3 fonts are
            // corrected by type3SizeFactor.
            double fsUser = Math.hypot(textRenderingMatrix.getShearX(),
                            textRenderingMatrix.getScaleY())
                    * type3SizeFactor(font);
            // Glyphs at 0.02pt or less carry no readable size and are dropped.
            if (fsUser <= 0.02) {
                return;
            }

            String u = GlyphTextResolver.resolve(font, code);
            if (u == null || u.isEmpty()) {
                return;
            }

            // Invisible glyphs keep colour 0, so they never split runs over colour; sameStyle
            // ignores colour for them anyway.
            int rgb = 0;
            if (!invisible) {
                try {
                    rgb = gs.getNonStrokingColor().toRGB();
                } catch (Exception ignored) {
                    rgb = 0;
                }
            }

            FontStyle fst = fontStyle(font);

            // Geometry is kept raw — matrix terms and displacement — and
            // transformed to the page later.
            Glyph g = new Glyph();
            g.u = u;
            g.kashida = u.isBlank() && isKashidaBar(font, code);
            // Only zero-advance glyphs can be dot marks; a glyph with advance is a letter even if
            // its ink is small.
            g.dotsOnly = displacement.getX() == 0 && displacement.getY() == 0
                    && drawsOnlyDots(font, code);
            // Remember the code when the text is just the code itself, for
            // the EBCDIC check.
            if (u.length() == 1 && u.charAt(0) == (char) code) {
                g.coercedCode = code;
            }
            g.a = textRenderingMatrix.getScaleX();
            g.b = textRenderingMatrix.getShearY();
            g.c = textRenderingMatrix.getShearX();
            g.d = textRenderingMatrix.getScaleY();
            g.e = textRenderingMatrix.getTranslateX();
            g.f = textRenderingMatrix.getTranslateY();
            // Record the current clip's right edge and whether the clip hides
            // most of the glyph's ink.
            try {
                Shape clipNow = ClipSafePageDrawer.clipShape(gs);
                if (clipNow != null) {
                    Rectangle2D cb = clipNow.getBounds2D();
                    // The ink box is approximate and built from the raw matrix, so it lines up
                    // with the clip bounds in user space.
                    Rectangle2D ib = inkBox(g, displacement.getX(), displacement.getY());
                    g.clipMaxX = cb.getMaxX();
                    g.clippedOut = clippedAway(cb, ib);
                    if (CLIP_DEBUG) {
                        System.err.printf(Locale.ROOT,
                                "CLIPDBG '%s' seq=%d ink=[%.2f,%.2f..%.2f,%.2f] clip=[%.2f,%.2f..%.2f,%.2f] out=%s%n",
                                u, seq, ib.getMinX(), ib.getMinY(), ib.getMaxX(), ib.getMaxY(),
                                cb.getMinX(), cb.getMinY(), cb.getMaxX(), cb.getMaxY(), g.clippedOut);
                    }
                }
            } catch (Exception ignored) { /* clip bbox unavailable: keep the text */ }
            g.fsUser = fsUser;
            g.dispX = displacement.getX();
            g.dispY = displacement.getY();
            g.fontFamily = fst.family;
            g.bold = fst.bold;
            g.italic = fst.italic;
            g.colorRgb = rgb;
            g.invisible = invisible;
            // seq is shared with paths and images, so later steps can tell whether a cover was
            // drawn after this glyph.
            g.seq = seq++;
            // The glyph goes to indicOrder before it is added to glyphs.
            indicOrder.add(g, font, code, false);
            glyphs.add(g);
        } catch (Exception e) {
            LOG.log(Level.FINE, "glyph capture failed", e);
        }
    }

    private static final boolean CLIP_DEBUG = System.getenv("CLIPDBG") != null;

    /** Text to trace in the background-colour check, if set. */
    private static final String BG_DEBUG = System.getenv("BGDBG");

    /** Assumed font bounding-box height per em for Type 3 fonts. */
    private static final double TYPE3_BBOX_PER_EM = 1.2;

    /**
     * Approximate ink box of a glyph: from 0.24em below the baseline to
     * 0.78em above it, and the displacement (or 0.5em) wide, mapped through
     * the rendering matrix.
     */
    private static Rectangle2D inkBox(Glyph g, double dispX, double dispY) {
        double x0 = 0;
        // A zero advance falls back to half an em, so zero-width glyphs still get an ink box to
        // test against the clip.
        double x1 = dispX != 0 ? dispX : 0.5;
        double y0 = -0.24;
        double y1 = 0.78;
        if (dispY != 0) {
            // With vertical displacement the box grows to reach the next pen position as well.
            y0 = Math.min(y0, dispY - 0.24);
            y1 = Math.max(y1, dispY + 0.78);
        }
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            double cx = (i & 1) == 0 ? x0 : x1;
            double cy = (i & 2) == 0 ? y0 : y1;
            double px = g.a * cx + g.c * cy + g.e;
            double py = g.b * cx + g.d * cy + g.f;
            minX = Math.min(minX, px);
            maxX = Math.max(maxX, px);
            minY = Math.min(minY, py);
            maxY = Math.max(maxY, py);
        }
        // Width and height have a floor of 0.01, so a degenerate matrix still gives a non-empty
        // box and no zero-area division.
        return new Rectangle2D.Double(minX, minY,
                Math.max(maxX - minX, 0.01), Math.max(maxY - minY, 0.01));
    }

    /**
     * Adds the text of CAD SHX annotations as glyphs. Words outside the
     * crop box are marked as clipped away.
     */
    void addCadShxText(PDPage page) {
        if (!CadShxText.hasAny(page)) {
            return;
        }
        // Positions of the visible text the page already draws.
        List<double[]> pageText = new ArrayList<>();
        for (Glyph g : glyphs) {
            // Only visible, unclipped text is passed on, so CAD words that duplicate drawn text
            // can be left out.
            if (!g.clippedOut && !g.invisible) {
                pageText.add(new double[] {g.e, g.f});
            }
        }
        PDRectangle crop = page.getCropBox();
        Rectangle2D cropBox = new Rectangle2D.Double(
                crop.getLowerLeftX(), crop.getLowerLeftY(),
                crop.getWidth(), crop.getHeight());
        for (CadShxText.Word w
                : CadShxText.words(page, pageText, 0.02)) {
            boolean outside = clippedAway(cropBox,
                    new Rectangle2D.Double(w.x0, w.y0, w.x1 - w.x0, w.y1 - w.y0));
            for (CadShxText.Piece c : w.pieces) {
                Glyph g = new Glyph();
                g.u = c.text;
                // Upright text: a = d = font size, origin on the baseline.
                g.a = w.fontSize;
                g.d = w.fontSize;
                g.e = c.x;
                g.f = w.baseline;
                g.fsUser = w.fontSize;
                // Displacement is in text space (em units), so the advance is divided by the size:
                // a 12pt advance at size 10 gives 1.2.
                g.dispX = c.advance / w.fontSize;
                // Every piece of a word shares the word's clipped flag, so a word is dropped or
                // kept as a whole.
                g.clippedOut = outside;
                g.fontFamily = "Arial";
                g.colorRgb = 0;
                g.seq = seq++;
                glyphs.add(g);
            }
        }
    }

    private static boolean clippedAway(Rectangle2D clip, Rectangle2D ink) {
        double w = Math.min(clip.getMaxX(), ink.getMaxX())
                - Math.max(clip.getMinX(), ink.getMinX());
        double h = Math.min(clip.getMaxY(), ink.getMaxY())
                - Math.max(clip.getMinY(), ink.getMinY());
        // No overlap on either axis means fully clipped; this also covers zero-width clips.
        if (w <= 0 || h <= 0) {
            return true;  // not even an edge visible
        }
        double area = ink.getWidth() * ink.getHeight();
        // Example: with 30% of the ink area left inside the clip, 0.30 ≥ 0.25, so the glyph is
        // kept.
        return area > 0 && (w * h) / area < CLIP_VISIBLE_MIN_FRAC;
    }

    /** Ink share that must stay inside the clip for a glyph to count as drawn. */
    private static final double CLIP_VISIBLE_MIN_FRAC = 0.25;

    /** Size factor per Type 3 font, computed lazily; see {@link #type3SizeFactor}. */
    private final Map<PDFont, Double> type3Scale = new HashMap<>();

    /** Smallest relative floor that is applied at all. */
    private static final double ABSOLUTE_FLOOR_PT = 0.02;

    /** Relative floor = this × the page's typical glyph size. */
    private static final double TINY_FRAC = 0.25;

    /** Percentile used to estimate the page's typical glyph size. */
    private static final double TYPE_PERCENTILE = 0.75;

    private static final int TINY_MIN_GLYPHS = 20;

    /** Punctuation counted as readable next to letters and digits. */
    private static final String READABLE = " .,:;/-()%+*'\"";

    /** How much more readable the EBCDIC decoding must be than the raw codes. */
    private static final double EBCDIC_MARGIN = 0.2;

    /** Least readable share the EBCDIC decoding must reach. */
    private static final double EBCDIC_MIN = 0.85;

    /** Least number of coerced glyphs before EBCDIC is considered. */
    private static final int EBCDIC_MIN_GLYPHS = 40;

    /**
     * Size factor for Type 3 fonts whose font matrix is not the usual
     * 1/1000 scale: font matrix scale × bounding-box height, per
     * {@link #TYPE3_BBOX_PER_EM}. 1.0 for every other font.
     */
    private double type3SizeFactor(PDFont font) {
        if (!(font instanceof PDType3Font)) {
            return 1.0;
        }
        Double cached = type3Scale.get(font);
        if (cached != null) {
            return cached;
        }
        double factor = 1.0;
        try {
            double s = font.getFontMatrix().getScaleY();
            // The usual 1/1000 matrix scale needs no correction; any other positive scale is
            // corrected using the bounding box.
            if (s > 0 && Math.abs(s - 0.001) > 1e-9) {
                double h = font.getBoundingBox() == null ? 0 : font.getBoundingBox().getHeight();
                if (h > 0) {
                    // Example: scale 0.01 with a box 120 units tall gives 0.01 × 120 / 1.2 = 1.0.
                    factor = s * h / TYPE3_BBOX_PER_EM;
                }
            }
        } catch (Exception ignored) {
            factor = 1.0;
        }
        // Failures are cached as well, so a broken font is not re-read for every glyph.
        type3Scale.put(font, factor);
        return factor;
    }

    /** Drops glyphs far smaller than the page's typical glyph size. */
    private void dropTinyGlyphs() {
        // On pages with few glyphs the percentile is not reliable, so nothing is dropped.
        if (glyphs.size() < TINY_MIN_GLYPHS) {
            return;
        }
        double[] sizes = new double[glyphs.size()];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = glyphs.get(i).fsUser;
        }
        Arrays.sort(sizes);
        // This is the 75th percentile by index. Example: for 21 sorted sizes it takes index 15; at
        // 10pt the floor is 2.5pt.
        double own = sizes[(int) (TYPE_PERCENTILE * (sizes.length - 1))];
        double floor = TINY_FRAC * own;
        // The negated test also returns when floor is NaN.
        if (!(floor > ABSOLUTE_FLOOR_PT)) {
            return;
        }
        glyphs.removeIf(g -> g.fsUser < floor);
    }

    private FontStyle fontStyle(PDFont font) {
        FontStyle fs = fontStyleCache.get(font);
        if (fs == null) {
            fs = new FontStyle(FontClassifier.familyName(font),
                    FontClassifier.isBold(font), FontClassifier.isItalic(font));
            fontStyleCache.put(font, fs);
        }
        return fs;
    }

    /** Re-reads glyphs whose text is just their code as EBCDIC (IBM037) when
     * that reads clearly better than the raw codes. */
    private void recoverEbcdic() {
        List<Glyph> coerced = new ArrayList<>();
        for (Glyph g : glyphs) {
            // coercedCode stays -1 unless showGlyph found the text equal to its code.
            if (g.coercedCode >= 0) {
                coerced.add(g);
            }
        }
        if (coerced.size() < EBCDIC_MIN_GLYPHS) {
            return;
        }
        byte[] raw = new byte[coerced.size()];
        for (int i = 0; i < raw.length; i++) {
            // Codes above 255 are truncated to one byte here.
            raw[i] = (byte) coerced.get(i).coercedCode;
        }
        String ebcdic;
        try {
            ebcdic = new String(raw, Charset.forName("IBM037"));
        } catch (Exception e) {
            return;  // charset not available: keep the text as it is
        }
        // IBM037 is a single-byte charset, so each byte maps to one char; a length mismatch would
        // misalign the glyphs.
        if (ebcdic.length() != raw.length) {
            return;
        }
        StringBuilder asIs = new StringBuilder(raw.length);
        for (Glyph g : coerced) {
            asIs.append((char) g.coercedCode);
        }
        double here = readableShare(asIs);
        double there = readableShare(ebcdic);
        // Both tests must pass. Example: raw 0.40 and EBCDIC 0.90 pass, while raw 0.80 and EBCDIC
        // 0.95 fail on the 0.2 margin.
        if (there < EBCDIC_MIN || (there - here) < EBCDIC_MARGIN) {
            return;
        }
        for (int i = 0; i < coerced.size(); i++) {
            char c = ebcdic.charAt(i);
            // control characters keep the original text
            if (c >= 0x20) {
                coerced.get(i).u = String.valueOf(c);
            }
        }
    }

    /** Share of letters, digits and light punctuation. */
    private static double readableShare(CharSequence s) {
        if (s.length() == 0) {
            return 0;
        }
        int good = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c) || READABLE.indexOf(c) >= 0) {
                good++;
            }
        }
        return (double) good / s.length();
    }

    /**
     * Folds zero-advance mark glyphs into the letter they sit on. Runs
     * before grouping, so word spacing and string emission see clean text.
     */
    private void attachMarks() {
        int n = glyphs.size();
        boolean[] mark = new boolean[n];
        boolean any = false;
        for (int i = 0; i < n; i++) {
            // Marks are flagged before any folding, so deciding whether a neighbour is a mark does
            // not depend on folding order.
            mark[i] = isMark(glyphs.get(i));
            any |= mark[i];
        }
        if (!any) {
            return;
        }
        boolean[] folded = new boolean[n];
        for (int i = 0; i < n; i++) {
            if (!mark[i]) {
                continue;
            }
            Glyph m = glyphs.get(i);
            // a mark drawn at the previous glyph's pen position stays as it is
            if (i > 0 && followsOn(glyphs.get(i - 1), m, 0.15 * m.fsUser + 0.01)) {
                continue;
            }
            // Otherwise attach to the nearest non-mark neighbour on either
            // side whose cell the mark sits deepest in. Blank marks need a
            // clearly inside position.
            boolean blank = m.u.isBlank();
            Glyph base = null;
            double bestDepth = Double.NEGATIVE_INFINITY;
            for (int dir = -1; dir <= 1; dir += 2) {
                int j = i + dir;
                while (j >= 0 && j < n && mark[j]) {
                    // Skipping over other marks lets stacked diacritics all reach the same base
                    // letter.
                    j += dir;  // hop over stacked marks toward the owner
                }
                if (j < 0 || j >= n) {
                    continue;
                }
                double depth = markDepth(m, glyphs.get(j));
                // A blank mark must sit at least 0.1em inside the base's advance before it is
                // folded.
                if (blank && depth < 0.10 * m.fsUser) {
                    continue;
                }
                if (depth > bestDepth) {
                    bestDepth = depth;
                    base = glyphs.get(j);
                }
            }
            if (base != null) {
                // Blank marks are folded away without adding text, so they only disappear.
                if (!blank) {
                    base.u = withMark(base.u, m);
                }
                // A mark with no valid base on either side stays a glyph of its own.
                folded[i] = true;
            }
        }
        List<Glyph> kept = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            if (!folded[i]) {
                kept.add(glyphs.get(i));
            }
        }
        // The list is rebuilt in place, so indicOrder, which shares it, sees the result.
        glyphs.clear();
        glyphs.addAll(kept);
    }

    /** Arabic letters that carry no dots. */
    private static final String DOTLESS_ARABIC = "\u0627\u062d\u062f\u0631\u0633\u0635\u0637\u0639\u0644\u0645\u0647\u0648\u0649";

    private static String withMark(String base, Glyph mark) {
        String u = mark.u;
        // a dots-only glyph whose text is a dotless letter adds nothing
        if (mark.dotsOnly && u.length() == 1
                && DOTLESS_ARABIC.indexOf(u.charAt(0)) >= 0) {
            return base;
        }
        if (u.equals("ي") && base.endsWith("ى")) {
            // dots added to a final alef maksura make it a yeh
            return base.substring(0, base.length() - 1) + u;
        }
        // NFC joins base and mark into precomposed forms where they exist.
        return Normalizer.normalize(base + u, Normalizer.Form.NFC);
    }

    /**
     * Folds kashida bars between two joined RTL letters into the preceding
     * letter's advance, so they do not show up as separate blank glyphs.
     */
    private void foldKashidas() {
        List<Glyph> kept = new ArrayList<>(glyphs.size());
        int n = glyphs.size();
        int i = 0;
        while (i < n) {
            Glyph g = glyphs.get(i);
            if (!g.kashida) {
                kept.add(g);
                i++;
                continue;
            }
            // a run of kashida bars; find the glyph after it
            int k = i;
            while (k < n && glyphs.get(k).kashida) {
                k++;
            }
            Glyph prev = kept.isEmpty() ? null : kept.get(kept.size() - 1);
            Glyph next = k < n ? glyphs.get(k) : null;
            // Bars at the start or end of the page, or between non-joining letters, stay as blank
            // glyphs.
            if (prev != null && next != null
                    && strokeJoins(prev, glyphs.subList(i, k), next)) {
                // extend the previous letter's advance over the bars
                for (int j = i; j < k; j++) {
                    // The bars' advances are added to prev, so the pen position after prev lands
                    // where the next letter starts.
                    prev.dispX += glyphs.get(j).dispX;
                    prev.dispY += glyphs.get(j).dispY;
                }
            } else {
                // no joining letters on both sides: keep the bars as they are
                kept.addAll(glyphs.subList(i, k));
            }
            i = k;
        }
        // The list is only replaced when something was folded.
        if (kept.size() != n) {
            glyphs.clear();
            glyphs.addAll(kept);
        }
    }

    /** RTL letter, kashida bars and RTL letter follow on one pen line in
     * the same style. */
    private static boolean strokeJoins(Glyph prev, List<Glyph> strokes,
                                        Glyph next) {
        if (!hasRtlLetter(prev.u) || !hasRtlLetter(next.u)
                || !sameStyle(prev, next)) {
            return false;
        }
        // The tolerance is 0.15em plus 0.01, the same as the run break test in groupGlyphs.
        double eps = 0.15 * prev.fsUser + 0.01;
        Glyph at = prev;
        for (Glyph s : strokes) {
            if (!sameStyle(prev, s) || !followsOn(at, s, eps)) {
                return false;
            }
            at = s;
        }
        return followsOn(at, next, eps);
    }

    /**
     * {@code g} starts where {@code before}'s pen ends (origin plus its
     * displacement through its matrix), within {@code eps}.
     */
    private static boolean followsOn(Glyph before, Glyph g, double eps) {
        double penX = before.e + before.a * before.dispX + before.c * before.dispY;
        double penY = before.f + before.b * before.dispX + before.d * before.dispY;
        return Math.abs(g.e - penX) <= eps && Math.abs(g.f - penY) <= eps;
    }

    /** An RTL letter anywhere in the string. */
    private static boolean hasRtlLetter(String u) {
        for (int i = 0; i < u.length(); i++) {
            if (TextUtil.isRtlChar(u.charAt(i)) && Character.isLetter(u.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** A glyph with (nearly) no advance made only of letters, whitespace
     * and combining marks. */
    private static boolean isMark(Glyph g) {
        // The advance is measured in user space, so it is compared with 1% of the size.
        if (g.u.isEmpty() || advance(g) > MARK_ADVANCE_MAX_EM * g.fsUser) {
            return false;
        }
        for (int i = 0; i < g.u.length(); i++) {
            char c = g.u.charAt(i);
            int t = Character.getType(c);
            if (!Character.isLetter(c)
                    && !Character.isWhitespace(c)
                    && t != Character.NON_SPACING_MARK
                    && t != Character.ENCLOSING_MARK
                    && t != Character.COMBINING_SPACING_MARK) {
                return false;
            }
        }
        return true;
    }

    private static double advance(Glyph g) {
        return Math.hypot(g.a * g.dispX + g.c * g.dispY, g.b * g.dispX + g.d * g.dispY);
    }

    /**
     * How deep the mark's origin lies inside the base's advance:
     * min(along, advance - along). Negative infinity when the two glyphs
     * differ in size, matrix or visibility, the base is blank, or the mark
     * is too far off the base.
     */
    private static double markDepth(Glyph m, Glyph base) {
        if (base.u.isBlank() || base.invisible != m.invisible
                || Math.abs(base.fsUser - m.fsUser) > 0.05 * Math.max(base.fsUser, 1)) {
            return Double.NEGATIVE_INFINITY;
        }
        double tol = 0.02 * base.fsUser + 0.001;
        if (Math.abs(base.a - m.a) > tol || Math.abs(base.b - m.b) > tol
                || Math.abs(base.c - m.c) > tol || Math.abs(base.d - m.d) > tol) {
            return Double.NEGATIVE_INFINITY;
        }
        double ax = Math.hypot(base.a, base.b);
        double ay = Math.hypot(base.c, base.d);
        if (ax <= 0 || ay <= 0) {
            return Double.NEGATIVE_INFINITY;
        }
        double dx = m.e - base.e;
        double dy = m.f - base.f;
        // along and across are the mark offset projected onto the base's x and y axes, in user
        // units.
        double along = (dx * base.a + dy * base.b) / ax;
        double across = (dx * base.c + dy * base.d) / ay;
        double adv = advance(base);
        double fs = base.fsUser;
        // A base with no advance, or a mark more than one em off the baseline, cannot take the
        // mark.
        if (adv <= 0.01 * fs || Math.abs(across) > MARK_RISE_MAX_EM * fs) {
            return Double.NEGATIVE_INFINITY;
        }
        // a slight overhang past either end is still accepted
        double depth = Math.min(along, adv - along);
        // Example: an advance of 10 with along 4 gives depth 4; along -1.5 at size 12 is within
        // -1.2 of an em… only down to -1.2, so -1.5 is rejected.
        return depth < -MARK_OVERHANG_EM * fs ? Double.NEGATIVE_INFINITY : depth;
    }

    /**
     * Regroups the drawn glyphs into text runs: a new run starts on a style
     * change, a pen jump, a clip change, or after a stretch of padding
     * spaces in uniformly spaced text.
     */
    private void groupGlyphs(AffineTransform mp, PageExtract out) {
        final Map<Long, List<Glyph>> spacesByBaseline = indexSpaceGlyphs();

        Glyph prev = null;
        Glyph first = null;      // first drawn glyph of the open run
        StringBuilder text = null;
        double penX = 0;         // pen position after the prev glyph
        double penY = 0;
        double startX = 0;       // start of the current run
        double startY = 0;
        double inkX = 0;         // pen position after the last non-space glyph
        double inkY = 0;
        int prevSeq = -2;
        int inkSeq = -2;   // draw order of the last non-space glyph
        int spaces = 0;    // consecutive space glyphs at the run's end
        // advance of the run's first glyph; uniform = all advances match it
        double advRef = -1;
        boolean uniform = true;

        inkGlyphs = 0;
        inkGlyphsClipped = 0;
        for (Glyph g : glyphs) {
            boolean space = isSpaceGlyph(g);
            // A run's style is compared with its first glyph, so gradual drift cannot chain into
            // one run.
            boolean styleBreak = first != null && !sameStyle(first, g);
            boolean posBreak = false;
            if (first != null && !styleBreak) {
                double eps = 0.15 * first.fsUser + 0.01;
                // A break is any jump of more than 0.15em from the expected pen position, whether
                // back, forward or off the line.
                posBreak = Math.abs(g.e - penX) > eps || Math.abs(g.f - penY) > eps;
            }
            // A run breaks when only one of the two glyphs is clipped, or when the clips' right
            // edges differ by more than half a point.
            boolean clipBreak = first != null && !styleBreak
                    && (Double.isInfinite(first.clipMaxX)
                            != Double.isInfinite(g.clipMaxX)
                        || (!Double.isInfinite(first.clipMaxX)
                            && Math.abs(g.clipMaxX - first.clipMaxX) > 0.5));
            double inkDx = g.a * g.dispX + g.c * g.dispY;
            double inkDy = g.b * g.dispX + g.d * g.dispY;
            // a jump bridged by space glyphs drawn elsewhere is not a break
            if (posBreak && !clipBreak
                    && spreadPadded(prev, g, penX, penY, prevSeq,
                            spacesByBaseline)) {
                posBreak = false;
            }
            // After three or more trailing spaces in evenly spaced text, the next ink glyph starts
            // a new run, which splits padded table cells.
            boolean spread = first != null && !styleBreak && !posBreak && !space
                    && spaces >= PAD_SPLIT_SPACES && uniform;
            boolean flush = first == null
                    || styleBreak || posBreak || clipBreak || spread;
            if (flush) {
                // A run ending in spaces is closed at the last ink glyph, so the spaces add no
                // width and its seq ends at that ink glyph.
                if (spaces > 0) {
                    // trailing spaces are not part of the run
                    trimTrailing(text);
                    flushRun(first, text, startX, startY, inkX, inkY, mp, out, inkSeq);
                } else {
                    flushRun(first, text, startX, startY, penX, penY, mp, out, prevSeq);
                }
                first = g;
                text = new StringBuilder();
                startX = g.e;
                startY = g.f;
                inkX = g.e;
                inkY = g.f;
                inkSeq = g.seq;
                spaces = 0;
                advRef = -1;
                uniform = true;
                inkGlyphs = 0;
                inkGlyphsClipped = 0;
            }
            // multi-character RTL glyphs (ligatures) are appended reversed
            text.append(rtlLigature(g.u) ? new StringBuilder(g.u).reverse() : g.u);
            double adv = Math.abs(inkDx);
            if (advRef < 0) {
                advRef = adv;
            } else if (Math.abs(adv - advRef) > 0.05 * Math.max(advRef, 0.01)) {
                uniform = false;
            }
            penX = g.e + inkDx;
            penY = g.f + inkDy;
            if (space) {
                spaces++;
            } else {
                spaces = 0;
                inkX = penX;
                inkY = penY;
                inkSeq = g.seq;
                inkGlyphs++;
                if (g.clippedOut) {
                    inkGlyphsClipped++;
                }
            }
            prevSeq = g.seq;
            prev = g;
        }
        // The final open run is flushed with the same space rule; flushRun ignores a null first on
        // an empty page.
        if (spaces > 0 && first != null) {
            trimTrailing(text);
            flushRun(first, text, startX, startY, inkX, inkY, mp, out, inkSeq);
        } else {
            flushRun(first, text, startX, startY, penX, penY, mp, out, prevSeq);
        }
    }

    /** Space glyphs of the page grouped by rounded baseline. */
    private Map<Long, List<Glyph>> indexSpaceGlyphs() {
        Map<Long, List<Glyph>> byBaseline = new HashMap<>();
        for (Glyph g : glyphs) {
            if (isSpaceGlyph(g)) {
                // Baselines are bucketed to whole units; lookups also check the neighbouring
                // buckets to catch rounding on edges.
                byBaseline.computeIfAbsent(Math.round(g.f),
                        k -> new ArrayList<>()).add(g);
            }
        }
        return byBaseline;
    }

    /**
     * Whether the gap between two CJK glyphs on one baseline is filled,
     * without holes, by same-style space glyphs drawn outside the sequence
     * between them.
     */
    private boolean spreadPadded(Glyph prev, Glyph g, double penX, double penY,
                                 int prevGlyphSeq,
                                 Map<Long, List<Glyph>> spacesByBaseline) {
        if (prev == null || isSpaceGlyph(prev) || isSpaceGlyph(g)
                || !endsWithCjk(prev.u) || !startsWithCjk(g.u)) {
            return false;
        }
        double fs = g.fsUser;
        double eps = 0.15 * fs + 0.01;
        double gap = g.e - penX;
        // Gaps of up to 3em are bridged; smaller gaps than eps are not real breaks at all.
        if (gap <= eps || gap > SPREAD_GAP_MAX_EM * fs
                || Math.abs(g.f - penY) > eps) {
            return false;
        }
        List<Glyph> pad = new ArrayList<>();
        long key = Math.round(g.f);
        for (long k = key - 1; k <= key + 1; k++) {
            for (Glyph sp : spacesByBaseline.getOrDefault(k, List.of())) {
                if (sp.e >= g.e || Math.abs(sp.f - g.f) > eps
                        || !sp.fontFamily.equals(g.fontFamily)
                        || Math.abs(sp.fsUser - fs) > 0.05 * Math.max(fs, 1)) {
                    continue;
                }
                // spaces drawn between the two glyphs do not count
                if (sp.seq > prevGlyphSeq && sp.seq < g.seq) {
                    continue;
                }
                double spanAdv = Math.abs(sp.a * sp.dispX + sp.c * sp.dispY);
                if (sp.e + spanAdv <= penX) {
                    continue;
                }
                pad.add(sp);
            }
        }
        pad.sort((a, b) -> Double.compare(a.e, b.e));
        double cursor = penX;
        for (Glyph sp : pad) {
            // Spaces are walked left to right; each must start within eps of the covered edge, or
            // the gap is not filled.
            if (sp.e > cursor + eps) {
                return false;  // a hole in the padding
            }
            cursor = Math.max(cursor,
                    sp.e + Math.abs(sp.a * sp.dispX + sp.c * sp.dispY));
            if (cursor >= g.e - eps) {
                return true;
            }
        }
        return false;
    }

    private static boolean endsWithCjk(String u) {
        return !u.isEmpty() && isCjk(u.codePointBefore(u.length()));
    }

    private static boolean startsWithCjk(String u) {
        return !u.isEmpty() && isCjk(u.codePointAt(0));
    }

    private static boolean isCjk(int cp) {
        // These ranges cover CJK radicals and punctuation, kana, Hangul compatibility jamo,
        // ideographs, Hangul syllables, compatibility ideographs, and the supplementary ideograph
        // planes.
        return (cp >= 0x2E80 && cp <= 0x2FFF)
                || (cp >= 0x3001 && cp <= 0x30FF)
                || (cp >= 0x3130 && cp <= 0x318F)
                || (cp >= 0x3400 && cp <= 0x4DBF)
                || (cp >= 0x4E00 && cp <= 0x9FFF)
                || (cp >= 0xAC00 && cp <= 0xD7AF)
                || (cp >= 0xF900 && cp <= 0xFAFF)
                || (cp >= 0x20000 && cp <= 0x3FFFF);
    }

    /** A single space or no-break space. */
    private static boolean isSpaceGlyph(Glyph g) {
        // Only U+0020 and U+00A0 count; other width spaces are treated as ink.
        return g.u.length() == 1 && (g.u.charAt(0) == ' ' || g.u.charAt(0) == 0xA0);
    }

    /** A string of two or more strong-RTL characters, as a ligature glyph
     * decodes to. */
    private static boolean rtlLigature(String u) {
        if (u.length() < 2) {
            return false;
        }
        for (int i = 0; i < u.length(); i++) {
            if (!TextUtil.isRtlChar(u.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static void trimTrailing(StringBuilder sb) {
        int n = sb.length();
        while (n > 0 && sb.charAt(n - 1) == ' ') {
            n--;
        }
        sb.setLength(n);
    }

    /** Same visibility, weight, slant, family, size, colour (for visible
     * text) and rendering matrix. */
    private static boolean sameStyle(Glyph a, Glyph g) {
        if (a.invisible != g.invisible || a.bold != g.bold || a.italic != g.italic
                || !a.fontFamily.equals(g.fontFamily)
                || Math.abs(a.fsUser - g.fsUser) > 0.05 * Math.max(a.fsUser, 1)) {
            return false;
        }
        // colour only matters for visible text
        if (!a.invisible && a.colorRgb != g.colorRgb) {
            return false;
        }
        double tol = 0.02 * a.fsUser + 0.001;
        return Math.abs(a.a - g.a) <= tol && Math.abs(a.b - g.b) <= tol
                && Math.abs(a.c - g.c) <= tol && Math.abs(a.d - g.d) <= tol;
    }

    /** Share of a layer's characters that the other layer must cover. */
    private static final double DUP_LAYER_COVER = 0.9;

    /** Least number of non-blank characters a layer needs. */
    private static final int DUP_LAYER_MIN_CHARS = 20;

    /**
     * Two invisible text layers (grouped by font family) that cover each
     * other: the runs of the one split into more pieces are dropped where
     * the other covers them.
     */
    private static void dropDuplicateTextLayer(PageExtract out) {
        Map<String, List<PosRun>> layers = new LinkedHashMap<>();
        for (PosRun r : out.runs) {
            // Only invisible, unrotated text is compared; visible text is never dropped here.
            if (r.invisible && !r.rotated && r.text != null && !r.text.isBlank()) {
                // String.valueOf turns a null family into "null", so runs without a family form a
                // layer of their own.
                layers.computeIfAbsent(String.valueOf(r.fontFamily), k -> new ArrayList<>()).add(r);
            }
        }
        if (layers.size() < 2) {
            return;
        }
        List<List<PosRun>> list = new ArrayList<>(layers.values());
        Set<PosRun> drop = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int i = 0; i < list.size(); i++) {
            for (int j = i + 1; j < list.size(); j++) {
                List<PosRun> a = list.get(i);
                List<PosRun> b = list.get(j);
                // Both layers must cover at least 90% of each other, so a partial OCR overlay
                // leaves both intact.
                if (nonBlankChars(a) >= DUP_LAYER_MIN_CHARS && nonBlankChars(b) >= DUP_LAYER_MIN_CHARS
                        && coveredShare(a, b) >= DUP_LAYER_COVER && coveredShare(b, a) >= DUP_LAYER_COVER) {
                    // the layer with more runs per character holds the words
                    List<PosRun> words = a.size() * nonBlankChars(b) >= b.size() * nonBlankChars(a) ? a : b;
                    List<PosRun> phrases = words == a ? b : a;
                    for (PosRun r : words) {
                        if (coveringRun(r, phrases) != null) {
                            drop.add(r);
                        }
                    }
                }
            }
        }
        if (!drop.isEmpty()) {
            out.runs.removeIf(drop::contains);
        }
    }

    /** Share of {@code layer}'s non-blank characters in runs covered by {@code by}. */
    private static double coveredShare(List<PosRun> layer, List<PosRun> by) {
        int total = 0;
        int covered = 0;
        for (PosRun r : layer) {
            int n = nonBlankChars(List.of(r));
            total += n;
            if (coveringRun(r, by) != null) {
                covered += n;
            }
        }
        return total == 0 ? 0 : (double) covered / total;
    }

    /** A run of {@code by} on the same line overlapping at least half of the
     * narrower run, or null. */
    private static PosRun coveringRun(PosRun r, List<PosRun> by) {
        for (PosRun s : by) {
            // Runs count as one line when their baselines are within half the larger size.
            if (Math.abs(r.y - s.y) > 0.5 * Math.max(r.fontSizePt, s.fontSizePt)) {
                continue;
            }
            double overlap = Math.min(r.right(), s.right()) - Math.max(r.x, s.x);
            if (overlap > 0 && overlap >= 0.5 * Math.min(r.width, s.width)) {
                return s;
            }
        }
        return null;
    }

    private static int nonBlankChars(List<PosRun> runs) {
        int n = 0;
        for (PosRun r : runs) {
            for (int k = 0; k < r.text.length(); k++) {
                if (!Character.isWhitespace(r.text.charAt(k))) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Drops visible text that a later, fully opaque plain rectangle fill
     * completely covers. Of several fills of the same rectangle only the
     * first one counts as a cover.
     */
    private static void dropOccludedRuns(PageExtract out) {
        if (out.runs == null || out.runs.isEmpty()) {
            return;
        }
        List<double[]> covers = new ArrayList<>();
        // first draw of each filled rectangle, keyed by its rounded corners
        Map<Long, Integer> rectFirstSeq = new HashMap<>();
        if (out.vectorPaths != null) {
            for (VectorPath vp : out.vectorPaths) {
                if (vp.fillRgb >= 0 && vp.d != null) {
                    double[] r = vp.rect();
                    if (r != null) {
                        // Corners are rounded to half a point; the key mixes the four values with
                        // factor 731 so nearby rectangles get separate keys. Collisions are not
                        // ruled out.
                        long key = ((Math.round(r[0] * 2) * 731L
                                + Math.round(r[1] * 2)) * 731 * 731)
                                + Math.round(r[2] * 2) * 731L + Math.round(r[3] * 2);
                        // Min keeps the earliest draw of each rectangle; later identical fills are
                        // repeats.
                        rectFirstSeq.merge(key, vp.seq, Math::min);
                    }
                }
            }
            for (VectorPath vp : out.vectorPaths) {
                // Only fully opaque, normally blended, unclipped and exact fills can hide text.
                if (vp.fillRgb >= 0 && vp.fillAlpha >= 0.99 && !vp.blends
                        && !vp.clipCropped && !vp.approx && vp.d != null) {
                    double[] r = vp.rect();
                    if (r != null) {
                        long key = ((Math.round(r[0] * 2) * 731L
                                + Math.round(r[1] * 2)) * 731 * 731)
                                + Math.round(r[2] * 2) * 731L + Math.round(r[3] * 2);
                        Integer first = rectFirstSeq.get(key);
                        if (first != null && first < vp.seq) {
                            continue;  // a repeat of an earlier fill
                        }
                        if (System.getenv("REDDBG") != null) {
                            System.err.printf("REDDBG cover [%.0f,%.0f..%.0f,%.0f] seq=%d rgb=%06x a=%.2f%n",
                                r[0], r[1], r[2], r[3], vp.seq, vp.fillRgb, vp.fillAlpha);
                        }
                        covers.add(new double[] {r[0], r[1], r[2], r[3], vp.seq});
                    }
                }
            }
        }
        if (covers.isEmpty()) {
            return;
        }
        out.runs.removeIf(run -> {
            if (run.text == null || run.text.isBlank() || run.invisible) {
                return false;
            }
            double fs = Math.max(run.fontSizePt, 1);
            // The run box is taken as 0.75em above the baseline and 0.15em below it.
            double top = run.y - 0.75 * fs;
            double bot = run.y + 0.15 * fs;
            // the cover must come after the run's last glyph
            int runInk = Math.max(run.seq, run.seqLast);
            for (double[] c : covers) {
                if (c[4] > runInk
                        && c[0] <= run.x && c[1] <= top
                        && c[2] >= run.x + run.width && c[3] >= bot) {
                    if (System.getenv("REDDBG") != null) {
                        System.err.printf("REDDBG drop '%s' box=%.0f..%.0f y=%.0f seq=%d COVER=[%.0f,%.0f..%.0f,%.0f] cseq=%.0f%n",
                            run.text.substring(0, Math.min(24, run.text.length())),
                            run.x, run.x + run.width, run.y, run.seq,
                            c[0], c[1], c[2], c[3], c[4]);
                    }
                    // runCount is kept in step with the runs list.
                    out.runCount--;
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Bounds {minX, minY, maxX, maxY} of a path string made only of moves,
     * lines and closes, when it describes an axis-aligned rectangle (4 to 8
     * points, each within 0.2pt of a side, at least 1pt each way); null
     * otherwise.
     */
    static double[] rectPath(String d) {
        double[] xs = new double[8];
        double[] ys = new double[8];
        int n = 0;
        String num = null;
        Double px = null;
        // Tokens look like "M12", "L3", bare numbers or "Z", as written by resolveVectors.
        for (String tok : d.split("\\s+")) {
            char c = tok.isEmpty() ? ' ' : tok.charAt(0);
            if (c == 'C' || c == 'c') {
                return null;                          // curves are not rectangles
            }
            if (c == 'M' || c == 'L') {
                // A command while an x is pending means an odd coordinate count, so the path is
                // not parsed.
                if (px != null) {
                    return null;                      // command inside a coordinate pair
                }
                num = tok.substring(1);
            } else if (c == 'Z' || c == 'z') {
                continue;
            } else {
                num = tok;
            }
            if (num.isEmpty()) {
                continue;
            }
            double v;
            try {
                v = Double.parseDouble(num);
            } catch (NumberFormatException e) {
                return null;
            }
            if (px == null) {
                px = v;
            } else {
                if (n >= 8) {
                    return null;                      // too many points
                }
                xs[n] = px;
                ys[n] = v;
                n++;
                px = null;
            }
        }
        // Fewer than four points, or an unpaired x left over, is not a rectangle.
        if (n < 4 || px != null) {
            return null;
        }
        double minX = xs[0];
        double maxX = xs[0];
        double minY = ys[0];
        double maxY = ys[0];
        for (int i = 1; i < n; i++) {
            minX = Math.min(minX, xs[i]);
            maxX = Math.max(maxX, xs[i]);
            minY = Math.min(minY, ys[i]);
            maxY = Math.max(maxY, ys[i]);
        }
        if (maxX - minX < 1 || maxY - minY < 1) {
            return null;
        }
        for (int i = 0; i < n; i++) {
            // Every point must lie within 0.2pt of a bounding edge on both axes, which rejects
            // diagonals and L shapes.
            if (Math.min(Math.abs(xs[i] - minX), Math.abs(xs[i] - maxX)) > 0.2
                    || Math.min(Math.abs(ys[i] - minY), Math.abs(ys[i] - maxY)) > 0.2) {
                return null;
            }
        }
        return new double[] {minX, minY, maxX, maxY};
    }

    private static boolean allWhitespace(CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // space, line and paragraph separators (no-break spaces included)
            // count as whitespace too
            if (!Character.isWhitespace(c)) {
                int t = Character.getType(c);
                if (t != Character.SPACE_SEPARATOR
                        && t != Character.LINE_SEPARATOR
                        && t != Character.PARAGRAPH_SEPARATOR) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Emits one finished run in page-corner space; blank runs are skipped.
     * Runs whose direction is far from horizontal are marked rotated.
     */
    private void flushRun(Glyph first, StringBuilder text,
                          double startX, double startY, double endX, double endY,
                          AffineTransform mp, PageExtract out, int lastGlyphSeq) {
        if (first == null || text == null || text.length() == 0
                || allWhitespace(text)) {
            return;
        }
        // Start and end are both transformed, so the width holds for rotated pages.
        Point2D s = mp.transform(new Point2D.Double(startX, startY), null);
        Point2D e = mp.transform(new Point2D.Double(endX, endY), null);
        double dx = e.getX() - s.getX();
        double dy = e.getY() - s.getY();
        PosRun r = new PosRun();
        r.text = text.toString();
        r.x = s.getX();
        r.y = s.getY();
        r.width = Math.abs(dx);
        r.fontSizePt = first.fsUser;
        r.fontFamily = first.fontFamily;
        r.bold = first.bold;
        r.italic = first.italic;
        r.colorRgb = first.colorRgb;
        r.invisible = first.invisible;
        r.seq = first.seq;
        r.seqLast = Math.max(first.seq, lastGlyphSeq);
        // An infinite clip edge means no clip, and is left unset.
        if (first.clipMaxX < Double.POSITIVE_INFINITY) {
            Point2D cm = mp.transform(new Point2D.Double(first.clipMaxX, startY), null);
            r.clipMaxX = cm.getX();
        }
        // clipped out only when every ink glyph is
        r.clippedOut = inkGlyphs > 0 && inkGlyphsClipped == inkGlyphs;
        out.runs.add(r);
        out.runCount++;
        // A run counts as rotated when its vertical travel exceeds 35% of the larger of its length
        // and font size. Example: dx 0 and dy 40 at size 10.
        if (Math.abs(dy) > 0.35 * Math.max(Math.abs(dx), first.fsUser)) {
            r.rotated = true;
            out.rotatedRunCount++;
            // unit direction of the glyphs' x axis in page-corner space
            Point2D dir = mp.deltaTransform(
                    new Point2D.Double(first.a, first.b), null);
            double len = Math.hypot(dir.getX(), dir.getY());
            if (len > 0) {
                r.dirX = dir.getX() / len;
                r.dirY = dir.getY() / len;
            }
            r.advance = Math.hypot(dx, dy);
        }
    }

    /** Non-stencil image XObjects only. */
    private static boolean isExtractable(PDImage img) {
        try {
            return img != null && !img.isStencil() && img instanceof PDImageXObject;
        } catch (Exception e) {
            return false;
        }
    }

    /** Records the image's placement box and, when images are extracted,
     * captures its data with position and effective opacity. */
    public void drawImage(PDImage pdImage) {
        // placement box in user space, from the CTM
        try {
            Matrix c = getGraphicsState().getCurrentTransformationMatrix();
            double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE;
            double x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                double ux = (i & 1) == 0 ? 0 : 1, uy = (i & 2) == 0 ? 0 : 1;
                double px = c.getScaleX() * ux + c.getShearX() * uy + c.getTranslateX();
                double py = c.getShearY() * ux + c.getScaleY() * uy + c.getTranslateY();
                x0 = Math.min(x0, px); x1 = Math.max(x1, px);
                y0 = Math.min(y0, py); y1 = Math.max(y1, py);
            }
            // Every image placement is recorded, even when it is not extracted, so it can count as
            // an opaque paint under text.
            opaquePaintsUser.add(new double[] {x0, y0, x1, y1, seq});
        } catch (Exception e) {
            LOG.log(Level.FINE, "image placement capture failed", e);
        }
        if (!opts.extractImages || !isExtractable(pdImage)) {
            return;
        }
        PictureCapture.Captured pc = opts.pictures.capture((PDImageXObject) pdImage,
                getGraphicsState().getCurrentTransformationMatrix(), getPage().getCropBox());
        if (pc == null) {
            return;
        }
        CapturedImage im = new CapturedImage();
        im.ca = pc.ctm.getScaleX();
        im.cb = pc.ctm.getShearY();
        im.cc = pc.ctm.getShearX();
        im.cd = pc.ctm.getScaleY();
        im.ce = pc.ctm.getTranslateX();
        im.cf = pc.ctm.getTranslateY();
        im.seq = seq;
        im.data = pc.data;
        im.ext = pc.ext;
        // opacity in force now, times the enclosing transparency groups
        try {
            // Opacity is clamped to 0..1.
            im.alpha = Math.max(0, Math.min(1, groupAlpha()
                    * getGraphicsState().getNonStrokeAlphaConstant()));
        } catch (Exception e) {
            im.alpha = groupAlpha();
        }
        capturedImages.add(im);
    }

    /** Axis-aligned page-corner bounds of each captured image; image data
     * turned upright by {@link PlacedImageTurn} when it is confident. */
    private void resolveImages(AffineTransform mp, PageExtract out) {
        double[][] unit = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (CapturedImage im : capturedImages) {
            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            for (double[] cxy : unit) {
                double ux = im.ca * cxy[0] + im.cc * cxy[1] + im.ce;
                double uy = im.cb * cxy[0] + im.cd * cxy[1] + im.cf;
                Point2D p = mp.transform(new Point2D.Double(ux, uy), null);
                minX = Math.min(minX, p.getX());
                maxX = Math.max(maxX, p.getX());
                minY = Math.min(minY, p.getY());
                maxY = Math.max(maxY, p.getY());
            }
            PosImage pi = new PosImage();
            pi.data = im.data;
            pi.ext = im.ext;
            PlacedImageTurn.Encoded turned
                    = PlacedImageTurn.turnEncoded(pi.data, pi.ext, mp, 0.85f);
            if (turned != null) {
                pi.data = turned.data();
                pi.ext = turned.ext();
            }
            pi.x = minX;
            pi.y = minY;
            pi.width = maxX - minX;
            pi.height = maxY - minY;
            pi.seq = im.seq;
            pi.alpha = im.alpha;
            out.images.add(pi);
        }
    }

    // ---- vector paths as a flat segment list (no shapes until fill/stroke) ---

    public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
        curSegs.add(new double[] {0, p0.getX(), p0.getY()});
        curSegs.add(new double[] {1, p1.getX(), p1.getY()});
        curSegs.add(new double[] {1, p2.getX(), p2.getY()});
        curSegs.add(new double[] {1, p3.getX(), p3.getY()});
        curSegs.add(new double[] {3});
        addPathPoint(p0.getX(), p0.getY());
        addPathPoint(p1.getX(), p1.getY());
        addPathPoint(p2.getX(), p2.getY());
        addPathPoint(p3.getX(), p3.getY());
        curX = subStartX = p0.getX();
        curY = subStartY = p0.getY();
        hasCurrent = true;
    }

    @Override public void clip(int windingRule) {
        // A clip with no path does not touch the graphics state.
        if (curSegs.isEmpty()) {
            return;
        }
        try {
            GeneralPath path = new GeneralPath(
                    windingRule == PathIterator.WIND_EVEN_ODD
                    ? GeneralPath.WIND_EVEN_ODD
                    : GeneralPath.WIND_NON_ZERO);
            for (double[] sg : curSegs) {
                switch ((int) sg[0]) {
                    case 0 -> path.moveTo(sg[1], sg[2]);
                    case 1 -> path.lineTo(sg[1], sg[2]);
                    case 2 -> path.curveTo(sg[1], sg[2], sg[3], sg[4], sg[5], sg[6]);
                    case 3 -> path.closePath();
                    default -> { }
                }
            }
            // Narrowing the clip here lets later glyphs and fills see it through clipShape.
            getGraphicsState().intersectClippingPath(path);
        } catch (Exception e) {
            // an unusable clip path is skipped and drawing continues
        }
    }

    public void moveTo(float x, float y) {
        curSegs.add(new double[] {0, x, y});
        addPathPoint(x, y);
        curX = subStartX = x;
        curY = subStartY = y;
        hasCurrent = true;
    }

    public void lineTo(float x, float y) {
        curSegs.add(new double[] {1, x, y});
        addPathPoint(x, y);
        curX = x;
        curY = y;
        hasCurrent = true;
    }

    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        curSegs.add(new double[] {2, x1, y1, x2, y2, x3, y3});
        addPathPoint(x1, y1);
        addPathPoint(x2, y2);
        addPathPoint(x3, y3);
        curX = x3;
        curY = y3;
        hasCurrent = true;
    }

    public Point2D getCurrentPoint() {
        return hasCurrent ? new Point2D.Double(curX, curY) : null;
    }

    public void closePath() {
        // closing returns the current point to the subpath start
        curSegs.add(new double[] {3});
        curX = subStartX;
        curY = subStartY;
    }

    public void endPath() {
        curSegs.clear();
        pathEmpty = true;
        hasCurrent = false;
    }

    public void strokePath() {
        paint(false, true, -1);
    }

    public void fillPath(int windingRule) {
        paint(true, false, windingRule);
    }

    public void fillAndStrokePath(int windingRule) {
        paint(true, true, windingRule);
    }

    @Override
    public void shadingFill(COSName shadingName) {
        // the shading paints the current clip: record it as an opaque paint
        try {
            Shape clipNow = ClipSafePageDrawer.clipShape(getGraphicsState());
            if (clipNow != null) {
                Rectangle2D b = clipNow.getBounds2D();
                opaquePaintsUser.add(new double[] {b.getMinX(), b.getMinY(),
                        b.getMaxX(), b.getMaxY(), seq});
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "shading extent capture failed", e);
        }
        // Count the current path's area; without a path assume a third of
        // the page.
        if (!pathEmpty) {
            // Shadings under 3pt in either direction are treated as hairlines and not counted.
            double w = pMaxX - pMinX, h = pMaxY - pMinY;
            if (w >= 3 && h >= 3) {
                vectorArea += w * h;
            }
        } else {
            // A shading with no path fills the whole clip, so a third of the page is used as its
            // area.
            vectorArea += 0.33 * pageAreaUser;
        }
        curSegs.clear();
        pathEmpty = true;
        hasCurrent = false;
    }

    /** Extends the current path's user-space bounds. */
    private void addPathPoint(double x, double y) {
        if (pathEmpty) {
            pMinX = pMaxX = x;
            pMinY = pMaxY = y;
            pathEmpty = false;
        } else {
            pMinX = Math.min(pMinX, x);
            pMaxX = Math.max(pMaxX, x);
            pMinY = Math.min(pMinY, y);
            pMaxY = Math.max(pMaxY, y);
        }
    }

    private double groupAlpha() {
        // peek gives the innermost group's alpha, which push already multiplied by the outer ones.
        return groupAlphaStack.isEmpty() ? 1 : groupAlphaStack.peek();
    }

    @Override
    public void showTransparencyGroup(PDTransparencyGroup group)
            throws IOException {
        // the group is composited at the caller's alpha at the time of the Do
        double outer;
        try {
            // Example: a group drawn at alpha 0.5 inside one at 0.5 gives nested content 0.25.
            outer = groupAlpha() * getGraphicsState().getNonStrokeAlphaConstant();
        } catch (Exception e) {
            outer = groupAlpha();
        }
        groupAlphaStack.push(outer);
        try {
            super.showTransparencyGroup(group);
        } finally {
            groupAlphaStack.pop();
        }
    }

    // ---- vector extraction: the path operators already tracked above --------

    /** Captures the current path with its fill, stroke, clip and blend
     * state, and counts it into the page's vector area. */
    private void paint(boolean fill, boolean stroke, int windingRule) {
        if (!curSegs.isEmpty()) {
            VectorPath vp = new VectorPath();
            // The segments are copied, because curSegs is cleared after every paint.
            vp.segs = new ArrayList<>(curSegs);
            vp.evenOdd = windingRule == PathIterator.WIND_EVEN_ODD;
            PDGraphicsState gs = getGraphicsState();
            if (fill) {
                try {
                    vp.fillRgb = gs.getNonStrokingColor().toRGB();
                    vp.fillAlpha = gs.getNonStrokeAlphaConstant();
                } catch (Exception ignored) { /* colour unavailable: leave unset */ }
                // Mark fills whose geometry reaches beyond the current clip.
                try {
                    Shape clipNow = ClipSafePageDrawer.clipShape(gs);
                    if (clipNow != null) {
                        Rectangle2D cbb = clipNow.getBounds2D();
                        double bx0 = Double.MAX_VALUE, by0 = Double.MAX_VALUE;
                        double bx1 = -Double.MAX_VALUE, by1 = -Double.MAX_VALUE;
                        for (double[] sg : vp.segs) {
                            for (int k = 1; k + 1 < sg.length; k += 2) {
                                bx0 = Math.min(bx0, sg[k]); by0 = Math.min(by0, sg[k + 1]);
                                bx1 = Math.max(bx1, sg[k]); by1 = Math.max(by1, sg[k + 1]);
                            }
                        }
                        // A margin of 0.5pt ignores rounding at the clip's edge.
                        if (bx0 < cbb.getX() - 0.5 || by0 < cbb.getY() - 0.5
                                || bx1 > cbb.getMaxX() + 0.5 || by1 > cbb.getMaxY() + 0.5) {
                            vp.clipCropped = true;
                        }
                    }
                } catch (Exception ignored) {
                    // clip bbox unavailable: leave it untagged
                }
            }
            try {
                BlendMode bm = gs.getBlendMode();
                vp.blends = bm != null && bm != BlendMode.NORMAL
                        && bm != BlendMode.COMPATIBLE;
            } catch (Exception ignored) { /* blend mode unavailable: treat as normal */ }
            try {
                vp.softMasked = gs.getSoftMask() != null;
            } catch (Exception ignored) { /* no soft mask */ }
            vp.groupAlpha = groupAlpha();
            if (stroke) {
                try {
                    vp.strokeRgb = gs.getStrokingColor().toRGB();
                    vp.strokeWidthPt = gs.getLineWidth();
                } catch (Exception ignored) { /* colour unavailable: leave unset */ }
            }
            // Paths share seq with glyphs, so cover and surface checks can order them against
            // text.
            vp.seq = seq++;
            if (!vectorCapExceeded) {
                capturedSegments += vp.segs.size();
                // Past the path or segment budget only plain fills are kept.
                if (vectorPaths.size() >= MAX_PATHS
                        || capturedSegments > MAX_SEGMENTS_TOTAL) {
                    vectorCapExceeded = true;
                    vectorPaths.removeIf(q -> !isCoverCandidate(q));
                    LOG.log(Level.FINE, "more than {0} paths or {1} segments on the page: only plain fills kept",
                        new Object[] {MAX_PATHS, MAX_SEGMENTS_TOTAL});
                }
            }
            if (!vectorCapExceeded
                    || (vectorPaths.size() < MAX_PATHS && isCoverCandidate(vp))) {
                vectorPaths.add(vp);
            }
        }
        // Area counting covers every path, including ones left out of vectorPaths by the cap.
        if (!pathEmpty) {
            double w = pMaxX - pMinX;
            double h = pMaxY - pMinY;
            // hairlines are not figures
            if (w >= 3 && h >= 3) {
                double area = w * h;
                // light or (nearly) page-sized fills are background
                boolean background = fill && (isLightFill() || area >= 0.9 * pageAreaUser);
                if (!background) {
                    vectorArea += area;
                    significantVectorCount++;
                }
            }
        }
        curSegs.clear();
        pathEmpty = true;
        hasCurrent = false;
    }

    /**
     * A filled path of straight segments with at most eight points.
     */
    private static boolean isCoverCandidate(VectorPath vp) {
        if (vp.fillRgb < 0 || vp.segs == null) {
            return false;
        }
        int points = 0;
        for (double[] sg : vp.segs) {
            int type = (int) sg[0];
            if (type == 2) {
                return false;  // curve
            }
            if (type == 3) {
                continue;  // close: no vertex of its own
            }
            // Closes are skipped, so a rectangle of move plus three lines plus close counts four
            // points.
            if (++points > 8) {
                return false;
            }
        }
        return true;
    }

    /**
     * Transforms the captured segments into page-corner space and detects
     * rectangles; the path string itself is not kept.
     */
    private void resolveVectors(AffineTransform mp, PageExtract out) {
        for (VectorPath vp : vectorPaths) {
            StringBuilder d = new StringBuilder();
            List<double[]> segsPt = new ArrayList<>(vp.segs.size());
            for (double[] sg : vp.segs) {
                int type = (int) sg[0];
                if (type == 0 || type == 1) {
                    Point2D p = mp.transform(new Point2D.Double(sg[1], sg[2]), null);
                    d.append(type == 0 ? 'M' : 'L')
                            .append(n(p.getX())).append(' ').append(n(p.getY())).append(' ');
                    segsPt.add(new double[] {type, p.getX(), p.getY()});
                } else if (type == 2) {
                    Point2D p1 = mp.transform(new Point2D.Double(sg[1], sg[2]), null);
                    Point2D p2 = mp.transform(new Point2D.Double(sg[3], sg[4]), null);
                    Point2D p3 = mp.transform(new Point2D.Double(sg[5], sg[6]), null);
                    d.append('C').append(n(p1.getX())).append(' ').append(n(p1.getY())).append(' ')
                            .append(n(p2.getX())).append(' ').append(n(p2.getY())).append(' ')
                            .append(n(p3.getX())).append(' ').append(n(p3.getY())).append(' ');
                    segsPt.add(new double[] {2, p1.getX(), p1.getY(), p2.getX(), p2.getY(), p3.getX(), p3.getY()});
                } else if (type == 3) {
                    d.append("Z ");
                    segsPt.add(new double[] {3});
                }
            }
            String ds = d.toString().trim();
            vp.rect = ds.isEmpty() ? null : rectPath(ds);
            // Only the marker "-" is kept as the path string; rect is taken from the full string
            // just before it is dropped.
            vp.d = ds.isEmpty() ? "" : "-";
            // User-space segments are freed once the page-corner copy exists.
            vp.segs = null;
            vp.segsPt = segsPt;
            if (!vp.d.isEmpty()) {
                out.vectorPaths.add(vp);
            }
        }
    }

    private void resolveOpaquePaints(AffineTransform mp, PageExtract out) {
        for (double[] q : opaquePaintsUser) {
            double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE;
            double x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                Point2D p = mp.transform(new Point2D.Double(
                        (i & 1) == 0 ? q[0] : q[2], (i & 2) == 0 ? q[1] : q[3]), null);
                x0 = Math.min(x0, p.getX()); x1 = Math.max(x1, p.getX());
                y0 = Math.min(y0, p.getY()); y1 = Math.max(y1, p.getY());
            }
            // Zero-area boxes are skipped.
            if (x1 > x0 && y1 > y0) {
                out.opaquePaintBoxes.add(new double[] {x0, y0, x1, y1, q[4]});
            }
        }
    }

    /** Page background colour. */
    private static final int PAGE_WHITE = 0xFFFFFF;

    /** Least share of a run's box a paint must overlap to count as its surface. */
    private static final double SURFACE_MIN_OVERLAP = 0.1;

    /**
     * Marks visible runs whose colour matches the surface they are painted
     * on. The surface is the last plain opaque rectangle drawn under the
     * run (white when there is none); any other paint overlapping the run
     * makes the surface unknown. Runs with an image or shading under them
     * are left alone.
     */
    private static void markBackgroundColouredRuns(PageExtract out) {
        if (out.runs.isEmpty()) {
            return;
        }
        // paints in draw order: {x0, y0, x1, y1, seq, rgb or -1, 1 = plain rectangle}
        List<double[]> paints = new ArrayList<>();
        for (VectorPath vp : out.vectorPaths) {
            double[] b = pathBox(vp);
            if (b == null) {
                continue;
            }
            boolean plainRect = vp.fillRgb >= 0 && vp.strokeRgb < 0 && vp.fillAlpha >= 0.99 && !vp.blends
                    && !vp.clipCropped && vp.d != null && vp.rect() != null;
            if (vp.strokeRgb >= 0) {
                // Strokes grow the box by half the line width, at least 0.25pt on each side.
                double half = Math.max(vp.strokeWidthPt, 0.5) / 2;
                b = new double[] {b[0] - half, b[1] - half, b[2] + half, b[3] + half};
            }
            paints.add(new double[] {b[0], b[1], b[2], b[3], vp.seq, plainRect ? vp.fillRgb : -1.0,
                    plainRect ? 1.0 : 0.0});
        }
        for (PosRun o : out.runs) {
            if (o.text != null && !o.text.isBlank() && !o.invisible) {
                double fs = Math.max(o.fontSizePt, 1);
                // Earlier visible runs go in as non-plain paints, so text under a run makes its
                // surface unknown.
                paints.add(new double[] {o.x, o.y - 0.8 * fs, o.x + o.width, o.y + 0.25 * fs, o.seq, -1.0, 0.0});
            }
        }
        // Paints are sorted by seq so the scan below follows draw order.
        paints.sort((a, c) -> Double.compare(a[4], c[4]));
        Set<Integer> surfaces = new HashSet<>();
        // White is always a possible surface because it is the page.
        surfaces.add(PAGE_WHITE);
        for (double[] p : paints) {
            if (p[6] == 1) {
                surfaces.add((int) p[5]);
            }
        }
        for (PosRun r : out.runs) {
            if (r.text == null || r.text.isBlank() || r.invisible || r.clippedOut) {
                continue;
            }
            // only runs whose colour matches some surface at all
            boolean possible = false;
            for (int s : surfaces) {
                if (nearlySameColour(r.colorRgb, s)) {
                    possible = true;
                    break;
                }
            }
            if (!possible) {
                continue;
            }
            double fs = Math.max(r.fontSizePt, 1);
            double x0 = r.x;
            double x1 = r.x + r.width;
            double y0 = r.y - 0.75 * fs;
            double y1 = r.y + 0.15 * fs;
            int runInk = Math.max(r.seq, r.seqLast);
            boolean bitmapUnder = false;
            for (double[] ib : out.opaquePaintBoxes) {
                // Any image or shading drawn no later than the run's ink and overlapping it rules
                // the run out.
                if (ib[4] <= runInk && ib[2] > x0 && ib[0] < x1 && ib[3] > y0 && ib[1] < y1) {
                    bitmapUnder = true;
                    break;
                }
            }
            if (bitmapUnder) {
                continue;
            }
            int surface = PAGE_WHITE;
            boolean known = true;
            boolean trace = BG_DEBUG != null && r.text.contains(BG_DEBUG);
            double runArea = Math.max((x1 - x0) * (y1 - y0), 1e-6);
            for (double[] p : paints) {
                // Only paints drawn before the run's first glyph count as surface.
                if (p[4] >= r.seq) {
                    break;
                }
                double ov = Math.max(0, Math.min(p[2], x1) - Math.max(p[0], x0))
                        * Math.max(0, Math.min(p[3], y1) - Math.max(p[1], y0));
                if (ov / runArea < SURFACE_MIN_OVERLAP) {
                    continue;
                }
                // A plain rectangle covering the whole run box sets the surface; any other overlap
                // of at least 10% makes it unknown until a later full cover.
                if (p[6] == 1 && p[0] <= x0 && p[1] <= y0 && p[2] >= x1 && p[3] >= y1) {
                    surface = (int) p[5];
                    known = true;
                } else {
                    known = false;
                }
                if (trace) {
                    System.err.printf(Locale.ROOT,
                            "BGDBG '%s' <- paint seq=%.0f rect=%.0f rgb=#%06X box=[%.1f,%.1f..%.1f,%.1f] ov=%.2f%n",
                            r.text, p[4], p[6], (int) p[5], p[0], p[1], p[2], p[3], ov / runArea);
                }
            }
            r.blendsIntoBackground = known && nearlySameColour(r.colorRgb, surface);
            if (trace) {
                System.err.printf(Locale.ROOT,
                        "BGDBG '%s' y=%.1f x=%.1f rgb=#%06X surface=#%06X known=%s -> %s%n", r.text,
                        r.y, r.x, r.colorRgb, surface, known, r.blendsIntoBackground);
            }
        }
    }

    /** Each RGB channel differs by at most 6. */
    private static boolean nearlySameColour(int a, int b) {
        return Math.abs(((a >> 16) & 0xFF) - ((b >> 16) & 0xFF)) <= 6
                && Math.abs(((a >> 8) & 0xFF) - ((b >> 8) & 0xFF)) <= 6
                && Math.abs((a & 0xFF) - (b & 0xFF)) <= 6;
    }

    /** Bounds {x0, y0, x1, y1} of a path's page-corner segments, or null. */
    private static double[] pathBox(VectorPath vp) {
        if (vp.segsPt == null || vp.segsPt.isEmpty()) {
            return null;
        }
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE;
        double x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
        for (double[] s : vp.segsPt) {
            for (int i = 1; i + 1 < s.length; i += 2) {
                x0 = Math.min(x0, s[i]);
                x1 = Math.max(x1, s[i]);
                y0 = Math.min(y0, s[i + 1]);
                y1 = Math.max(y1, s[i + 1]);
            }
        }
        // Segments with only close commands leave x1 below x0, and give null.
        return x1 < x0 ? null : new double[] {x0, y0, x1, y1};
    }

    /** Compact number: integers without decimals, otherwise up to two
     * decimals without trailing zeros. */
    private static String n(double v) {
        // Values within 0.005 of an integer print without decimals: 12.004 gives "12", 3.10 gives
        // "3.1".
        if (Math.abs(v - Math.rint(v)) < 0.005) {
            return Long.toString(Math.round(v));
        }
        String s = String.format(Locale.ROOT, "%.2f", v);
        int i = s.length();
        while (i > 0 && s.charAt(i - 1) == '0') {
            i--;
        }
        if (i > 0 && s.charAt(i - 1) == '.') {
            i--;
        }
        return s.substring(0, i);
    }

    /** The current fill colour is near white. */
    private boolean isLightFill() {
        try {
            int rgb = getGraphicsState().getNonStrokingColor().toRGB();
            int r = (rgb >> 16) & 0xFF;
            int g = (rgb >> 8) & 0xFF;
            int b = rgb & 0xFF;
            // Each channel must be at least 0xF0 to count as light.
            return r >= 0xF0 && g >= 0xF0 && b >= 0xF0;
        } catch (Exception e) {
            return false;
        }
    }

    private static final double MARK_ADVANCE_MAX_EM = 0.01;

    private static final double MARK_RISE_MAX_EM = 1.0;

    private static final double MARK_OVERHANG_EM = 0.1;

    /** Family and style of a font. */
    private static final class FontStyle {
        final String family;
        final boolean bold;
        final boolean italic;

        FontStyle(String family, boolean bold, boolean italic) {
            this.family = family;
            this.bold = bold;
            this.italic = italic;
        }
    }

    /** A placed image as captured at draw time. */
    private static final class CapturedImage {
        /** Transformation at draw time (image unit square to user space). */
        double ca, cb, cc, cd, ce, cf;
        byte[] data;
        String ext;
        /** Draw-order number at draw time. */
        int seq;
        /** Effective opacity: graphics-state alpha × enclosing transparency
         * groups. 1.0 = opaque. */
        double alpha = 1.0;
    }
}
