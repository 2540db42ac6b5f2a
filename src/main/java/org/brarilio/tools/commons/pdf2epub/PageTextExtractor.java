package org.brarilio.tools.commons.pdf2epub;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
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
import org.brarilio.tools.commons.misc.BestImageFileFormatDetector;
import org.brarilio.tools.commons.misc.CadShxText;
import org.brarilio.tools.commons.misc.ClipSafePageDrawer;
import org.brarilio.tools.commons.misc.GlyphGeometryGuard;
import org.brarilio.tools.commons.misc.PageRenderLimits;
import org.brarilio.tools.commons.misc.PlacedImageTurn;
import org.brarilio.tools.commons.text.IndicVisualOrder;

/**
 * Walks one PDF page's content stream with PDFBox's
 * {@link PDFGraphicsStreamEngine} and converts the positioned text, image and
 * vector events into the EPUB domain model (points, top-left display origin).
 */
final class PageTextExtractor extends PDFGraphicsStreamEngine {

    private static final Logger LOG = Logger.getLogger(PageTextExtractor.class.getName());

    private final Pdf2EpubOptions opts;
    private final FontSubsetCollector fonts;
    private final boolean decodeImages;
    private final double pageAreaUser;
    // finite bounding box; glyph/text matrices outside it are degenerate
    private final double[] glyphBounds;
    private final List<Glyph> glyphs = new ArrayList<>();
    // Indic-script reorder engine: owns reordering and mark-glyph placement
    private final IndicVisualOrder<Glyph> indicOrder = new IndicVisualOrder<>(glyphs, new IndicVisualOrder.Access<>() {
        @Override
        public String text(Glyph g) {
            return g.u;
        }

        @Override
        public void text(Glyph g, String t) {
            g.u = t;
        }

        @Override
        public double x(Glyph g) {
            return g.e;
        }

        @Override
        public double y(Glyph g) {
            return g.f;
        }

        @Override
        public double size(Glyph g) {
            return g.fsUser;
        }

        @Override
        public void keepWithLetter(Glyph mark, Glyph letter) {
            // The mark takes the letter's baseline and is placed just before the letter's pen end,
            // offset by 1% of its own size minus its own advance, so it renders over the letter.
            mark.f = letter.f;
            // Pen end = origin plus the displacement mapped through the letter's text matrix (a,c
            // row).
            double penX = letter.e + letter.a * letter.dispX + letter.c * letter.dispY;
            mark.e = penX - 0.01 * mark.fsUser - (mark.a * mark.dispX + mark.c * mark.dispY);
        }
    });
    private final List<CapturedImage> capturedImages = new ArrayList<>();
    private final Map<PDFont, FontStyle> fontStyleCache = new IdentityHashMap<>();
    private int seq = 0;
    private final ArrayDeque<Double> groupAlphaStack = new ArrayDeque<>();
    // userSpace vector-ink bbox of the in-progress path
    private double pMinX, pMinY, pMaxX, pMaxY;
    private boolean pathEmpty = true;
    private double vectorArea = 0;
    private int significantVectorCount = 0;
    private boolean hasType3 = false;
    private boolean type3Graphical = false;
    private boolean hasMaskedImage = false;
    private int droppedInkedGlyphs = 0;
    private final List<double[]> curSegs = new ArrayList<>();
    private final List<VectorPath> vectorPaths = new ArrayList<>();
    private double curX, curY, subStartX, subStartY;
    private boolean hasCurrent = false;

    private PageTextExtractor(PDPage page, Pdf2EpubOptions opts, FontSubsetCollector fonts, boolean decodeImages) {
        super(page);
        this.opts = opts;
        this.fonts = fonts;
        this.decodeImages = decodeImages;
        PDRectangle cb = page.getCropBox();
        this.pageAreaUser = Math.max((double) cb.getWidth() * cb.getHeight(), 1.0);
        this.glyphBounds = GlyphGeometryGuard.bounds(cb);
    }

    static final class PageExtract {
        double widthPt, heightPt; // display-orientation page size in points
        final List<PosRun> runs = new ArrayList<>();
        final List<PosImage> images = new ArrayList<>();
        int runCount;
        int rotatedRunCount;
        // fraction (0..1) of letter chars that are RTL (Hebrew/Arabic)
        double rtlFraction;
        // fraction (0..1) of the page area covered by drawn vector graphics
        double vectorCoverage;
        int significantVectorCount;
        // true if the page draws text with a Type3 font
        boolean hasType3;
        // true if a Type3 glyph without Unicode was drawn (a graphical glyph)
        boolean type3Graphical;
        // true if any image carries a mask (transparency)
        boolean hasMaskedImage;
        // glyphs dropped because they have ink but no Unicode
        int droppedInkedGlyphs;
        boolean complexScriptTextLossy;
        // fraction of the display page covered by image area (sum of drawn images)
        double imageCoverage;
        // largest single image's page fraction
        double maxImageFrac;
        // page fraction covered by JPEG/JPEG2000 source images
        double lossyImageCoverage;
        // vector paths in EPUB-display coords
        final List<VectorPath> vectorPaths = new ArrayList<>();
    }

    /**
     * Extracts the positioned text and images of one page.
     */
    static PageExtract extract(PDPage page,
            Pdf2EpubOptions opts,
            FontSubsetCollector fonts) throws IOException {
        return extract(page, opts, fonts, true);
    }

    /**
     * Extracts positioned text; images are decoded only when
     * {@code decodeImages} is set — without it, images are recorded with their
     * placement only, which is enough for {@link PageExtract#imageCoverage}.
     */
    static PageExtract extract(PDPage page,
            Pdf2EpubOptions opts,
            FontSubsetCollector fonts,
            boolean decodeImages) throws IOException {
        PageTextExtractor eng = new PageTextExtractor(page, opts, fonts, decodeImages);
        try {
            eng.processPage(page);
        } catch (Exception e) {
            // a malformed content stream must not fail the whole page
            LOG.log(Level.FINE, "page content extraction failed", e);
        }
        // CAD text runs after processPage because it needs the page's real glyph positions to
        // avoid duplicating existing text.
        eng.addCadShxText(page);
        PDRectangle cb = page.getCropBox();
        double llx = cb.getLowerLeftX();
        double lly = cb.getLowerLeftY();
        double w = cb.getWidth();
        double h = cb.getHeight();
        // Normalises negative or over-360 rotations to 0..359, so -90 becomes 270.
        int rot = ((page.getRotation() % 360) + 360) % 360;
        boolean swap = (rot == 90 || rot == 270);
        PageExtract out = new PageExtract();
        out.widthPt = swap ? h : w;
        out.heightPt = swap ? w : h;
        // fraction of the page covered by drawn vector graphics
        double pageAreaUser = Math.max(w * h, 1.0);
        out.vectorCoverage = Math.min(1.0, eng.vectorArea / pageAreaUser);
        out.significantVectorCount = eng.significantVectorCount;
        out.hasType3 = eng.hasType3;
        out.type3Graphical = eng.type3Graphical;
        out.hasMaskedImage = eng.hasMaskedImage;
        out.droppedInkedGlyphs = eng.droppedInkedGlyphs;
        // user-space -> EPUB top-left display points
        AffineTransform mp = buildPageTransform(rot, w, h, llx, lly);
        // the PDF text matrix may mis-state a rotated text block's orientation;
        // rotate the page map when most glyphs run in one other direction
        int domRot = dominantTextRotation(eng.glyphs, mp);
        // The rotation correction must happen before grouping and resolving so all outputs share
        // one map.
        if (domRot != 0) {
            mp = correctDominantRotation(mp, domRot, out);
        }
        eng.groupGlyphs(mp, out);
        eng.resolveImages(mp, out);
        eng.resolveVectors(mp, out);
        // drop text runs hidden under a later opaque filled rectangle
        dropOccludedRuns(out);
        // fraction of the page area covered by images, and the largest single one
        double pageAreaOut = Math.max(out.widthPt * out.heightPt, 1.0);
        double imgAreaSum = 0, imgAreaMax = 0;
        for (PosImage pi : out.images) {
            double a = Math.max(0, pi.width) * Math.max(0, pi.height);
            imgAreaSum += a;
            imgAreaMax = Math.max(imgAreaMax, a);
        }
        out.imageCoverage = Math.min(1.0, imgAreaSum / pageAreaOut);
        out.maxImageFrac = Math.min(1.0, imgAreaMax / pageAreaOut);
        // JPEG/JPEG2000 images (DCTDecode/JPXDecode)
        double lossyArea = 0;
        for (PosImage pi : out.images) {
            if (pi.lossySource) {
                lossyArea += Math.max(0, pi.width) * Math.max(0, pi.height);
            }
        }
        out.lossyImageCoverage = Math.min(1.0, lossyArea / pageAreaOut);
        // RTL signal — count Hebrew/Arabic letters among extracted runs
        long rtl = 0, letters = 0;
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
        // A page without letters reports zero RTL rather than NaN.
        out.rtlFraction = letters > 0 ? (double) rtl / letters : 0;
        return out;
    }

    // Unicode ranges of Hebrew and Arabic script
    static boolean isRtlChar(char c) {
        return (c >= '\u0590' && c <= '\u05FF') // Hebrew
                || (c >= '\u0600' && c <= '\u06FF') // Arabic
                || (c >= '\u0750' && c <= '\u077F') // Arabic Supplement
                || (c >= '\u08A0' && c <= '\u08FF') // Arabic Extended-A
                || (c >= '\uFB1D' && c <= '\uFDFF') // Hebrew/Arabic presentation forms
                || (c >= '\uFE70' && c <= '\uFEFF');
    }

    // user-space (PDF, bottom-left origin) -> EPUB top-left display coords
    private static AffineTransform buildPageTransform(int rot, double w, double h, double llx, double lly) {
        AffineTransform t = new AffineTransform();
        switch (rot) {
            case 90 -> {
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
            default -> { // 0
            }
        }
        // After the optional rotation, Y is flipped and the crop-box origin moved to zero; the
        // later operations apply first to each point.
        t.translate(0, h);
        t.scale(1, -1); // flip Y (PDF bottom-left -> top-left)
        t.translate(-llx, -lly);
        return t;
    }

    // Dominant text-block orientation (0/90/180/270) implied by the glyph text
    // matrices
    private static int dominantTextRotation(List<Glyph> glyphs, AffineTransform mp) {
        // Too few glyphs give no reliable vote.
        if (glyphs.size() < 8) {
            return 0;
        }
        int[] bucket = new int[4];
        int axisAligned = 0;
        for (Glyph g : glyphs) {
            Point2D dir = mp.deltaTransform(new Point2D.Double(g.a, g.b), null);
            if (Math.hypot(dir.getX(), dir.getY()) < 1e-6) {
                continue;
            }
            double ang = Math.toDegrees(Math.atan2(dir.getY(), dir.getX()));
            if (ang < 0) {
                ang += 360;
            }
            // Angles are bucketed to the nearest quarter turn; 350 degrees rounds to 4 and wraps
            // to bucket 0.
            int b = ((int) Math.round(ang / 90.0)) % 4;
            double dev = Math.abs(ang - b * 90.0);
            // Deviation is measured around the circle so that 355 degrees counts as 5 away from 0.
            dev = Math.min(dev, 360 - dev);
            // Glyphs more than 15 degrees off an axis are ignored for the vote.
            if (dev <= 15) {
                bucket[b]++;
                axisAligned++;
            }
        }
        if (axisAligned < 8) {
            return 0;
        }
        int best = 0;
        for (int i = 1; i < 4; i++) {
            if (bucket[i] > bucket[best]) {
                best = i;
            }
        }
        // accept only a clear majority; otherwise leave the page as-is
        return (best == 0 || bucket[best] < 0.6 * glyphs.size()) ? 0 : best * 90;
    }

    // Rotate the page map by domRot so the dominant text direction reads left to right
    private static AffineTransform correctDominantRotation(AffineTransform mp, int domRot, PageExtract out) {
        double wd = out.widthPt, ht = out.heightPt;
        AffineTransform corr;
        switch (domRot) {
            case 90 -> { // text ran bottom->top: p -> (y, wd - x)
                // Width and height swap because a quarter turn exchanges the page axes; 180 keeps
                // them.
                corr = new AffineTransform(0, -1, 1, 0, 0, wd);
                out.widthPt = ht;
                out.heightPt = wd;
            }
            case 180 -> corr = new AffineTransform(-1, 0, 0, -1, wd, ht);
            case 270 -> { // text ran top->bottom: p -> (ht - y, x)
                corr = new AffineTransform(0, 1, -1, 0, ht, 0);
                out.widthPt = ht;
                out.heightPt = wd;
            }
            default -> {
                return mp;
            }
        }
        // corr is applied after mp, so every glyph, image and path goes through the same corrected
        // map.
        corr.concatenate(mp); // corrected = corr o originalMap
        return corr;
    }

    // Adds CAD SHX text (drawn as strokes, without a font) as synthetic invisible
    // glyphs; only when invisible text is included
    void addCadShxText(PDPage page) {
        if (!opts.includeInvisibleText) {
            return;
        }
        if (!CadShxText.hasAny(page)) {
            return;
        }
        List<double[]> pageText = new ArrayList<>();
        for (Glyph g : glyphs) {
            if (!g.invisible) {
                pageText.add(new double[]{g.e, g.f});
            }
        }
        for (CadShxText.Word w : CadShxText.words(page, pageText, 0.5)) {
            if (w.outsideCropBox) {
                continue;
            }
            for (CadShxText.Piece c : w.pieces) {
                Glyph g = new Glyph();
                g.u = c.text;
                // Only a and d are set, so the text matrix is an unrotated scale by the font size.
                g.a = w.fontSize;      // trm a carries the size, b/c are 0
                g.d = w.fontSize;
                g.e = c.x;
                g.f = w.baseline;
                g.fsUser = w.fontSize;
                // Displacement is in text space, so the advance is divided by the font size.
                g.dispX = c.advance / w.fontSize;
                g.fontFamily = "Arial";             // a geometric sans stands in for SHX
                g.invisible = true;                 // synthetic text, not painted
                g.seq = seq++;
                glyphs.add(g);
            }
        }
    }

    @Override
    protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement)
            throws IOException {
        // Skip a degenerate (zero/absurd) text or displacement matrix
        if (GlyphGeometryGuard.isAbsurd(textRenderingMatrix, displacement, glyphBounds)) {
            return;
        }
        if (font instanceof PDType3Font) {
            hasType3 = true;
            // the Type3 glyph geometry is captured as vector paths only in SVG mode
            if (opts.type3Mode == Pdf2Epub.Type3Mode.SVG) {
                try {
                    // The superclass call draws the Type3 glyph procedure, whose path operators
                    // land in the vector capture below.
                    super.showGlyph(textRenderingMatrix, font, code, displacement);
                } catch (Exception e) {
                    LOG.log(Level.FINE, "type3 glyph capture failed", e);
                }
            }
            // Type3 glyphs get no font id, since their procedures are not registered as embeddable
            // programs.
            emitTextGlyph(textRenderingMatrix, font, code, displacement, true);
            return;
        }
        emitTextGlyph(textRenderingMatrix, font, code, displacement, false);
    }

    private void emitTextGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement,
            boolean type3) {
        try {
            PDGraphicsState gs = getGraphicsState();
            PDTextState ts = gs.getTextState();
            RenderingMode mode = ts.getRenderingMode();
            // NEITHER = Tr 3 (invisible, e.g. an OCR text layer)
            boolean invisible = (mode == RenderingMode.NEITHER || mode == RenderingMode.NEITHER_CLIP);
            // drop invisible text unless re-embedding it was requested
            if (invisible && !opts.includeInvisibleText) {
                return;
            }
            // visual size = Y extent of the text rendering matrix
            double fsUser = Math.hypot(textRenderingMatrix.getShearX(), textRenderingMatrix.getScaleY());
            if (fsUser <= 0) {
                return;
            }
            String u = GlyphTextResolver.resolve(font, code);
            if (u == null || u.isEmpty()) {
                if (type3) {
                    // a Type3 glyph without text is a vector drawing
                    type3Graphical = true;
                    return;
                }
                // glyph has ink but no Unicode: count it as dropped
                if (drawsInk(font, code)) {
                    droppedInkedGlyphs++;
                }
                return;
            }
            int rgb = 0;
            if (!invisible) {
                try {
                    rgb = gs.getNonStrokingColor().toRGB();
                } catch (Exception ignored) {
                    // colorspace not resolvable for an exotic color — fall back to black
                    rgb = 0;
                }
            }
            FontStyle fst = fontStyle(font);
            Glyph g = new Glyph();
            g.u = u;
            g.a = textRenderingMatrix.getScaleX();
            g.b = textRenderingMatrix.getShearY();
            g.c = textRenderingMatrix.getShearX();
            g.d = textRenderingMatrix.getScaleY();
            g.e = textRenderingMatrix.getTranslateX();
            g.f = textRenderingMatrix.getTranslateY();
            g.fsUser = fsUser;
            g.dispX = displacement.getX();
            g.dispY = displacement.getY();
            g.fontFamily = fst.family;
            g.bold = fst.bold;
            g.italic = fst.italic;
            g.colorRgb = rgb;
            g.invisible = invisible;
            g.type3 = type3;
            g.fontId = (!type3 && fonts != null) ? fonts.register(font, code) : -1;
            g.seq = seq++;
            // The reorder engine sees the glyph before it joins the list, so it may adjust earlier
            // glyphs or this one.
            indicOrder.add(g, font, code, false);
            glyphs.add(g);
        } catch (Exception e) {
            // never fail the whole page on one glyph
            LOG.log(Level.FINE, "glyph capture failed", e);
        }
    }

    private FontStyle fontStyle(PDFont font) {
        FontStyle fs = fontStyleCache.get(font);
        if (fs == null) {
            fs = new FontStyle(FontClassifier.familyName(font),
                FontClassifier.isBold(font),
                FontClassifier.isItalic(font));
            fontStyleCache.put(font, fs);
        }
        return fs;
    }

    // per font and code: whether the glyph outline draws any ink
    private static final Map<PDFont, Map<Integer, Boolean>> INK_CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    private static boolean drawsInk(PDFont font, int code) {
        if (font instanceof PDVectorFont vector) {
            // Results are cached per font and code; the weak map lets fonts of closed documents be
            // collected.
            Map<Integer, Boolean> perCode = INK_CACHE.computeIfAbsent(font, f -> new ConcurrentHashMap<>());
            Boolean cached = perCode.get(code);
            if (cached != null) {
                return cached;
            }
            boolean inked;
            try {
                GeneralPath path = vector.getPath(code);
                // An empty (.notdef) path is zero ink
                inked = path != null && !path.getPathIterator(null).isDone();
            } catch (Exception e) {
                // an un-measurable glyph counts as drawing no ink
                inked = false;
            }
            perCode.put(code, inked);
            return inked;
        }
        return false;
    }

    // Start a new run whenever the style breaks, the glyph stream stops being
    // consecutive, or the glyph is not at the pen position of the previous one
    private void groupGlyphs(AffineTransform mp, PageExtract out) {
        Glyph first = null;
        StringBuilder text = null;
        double penX = 0, penY = 0, startX = 0, startY = 0;
        int prevSeq = -2, lastSeq = -2;
        for (Glyph g : glyphs) {
            boolean start;
            if (first == null) {
                start = true;
            } else if (sameStyle(first, g) && g.seq == prevSeq + 1) {
                // Tolerance is 15% of the font size plus 0.01; for 12 pt text a glyph up to 1.81
                // units off the pen still joins.
                double eps = 0.15 * first.fsUser + 0.01;
                start = Math.abs(g.e - penX) > eps || Math.abs(g.f - penY) > eps;
            } else {
                start = true; // style changed or an intervening op broke the stream
            }
            if (start) {
                flushRun(first, text, startX, startY, penX, penY, mp, out, lastSeq);
                first = g;
                text = new StringBuilder();
                startX = g.e;
                startY = g.f;
            }
            text.append(g.u);
            // advance the text matrix by the glyph advance (in the Tm's text space)
            double advX = g.a * g.dispX + g.c * g.dispY;
            double advY = g.b * g.dispX + g.d * g.dispY;
            penX = g.e + advX;
            penY = g.f + advY;
            prevSeq = g.seq;
            lastSeq = g.seq;
        }
        // The last open run is flushed after the loop; flushRun ignores a null first.
        flushRun(first, text, startX, startY, penX, penY, mp, out, lastSeq);
    }

    // Same visual appearance (and invisible flag)
    private static boolean sameStyle(Glyph first, Glyph g) {
        if (first.invisible != g.invisible || first.type3 != g.type3
                || first.bold != g.bold
                || first.italic != g.italic) {
            return false;
        }
        if (first.fontId != g.fontId) {
            return false; // different embedded programs must not merge
        }
        // different named fonts (sans vs serif vs mono) must not merge
        if (!first.fontFamily.equals(g.fontFamily)) {
            return false;
        }
        // a genuine size change breaks the run
        if (Math.abs(first.fsUser - g.fsUser) > 0.05 * Math.max(first.fsUser, 1)) {
            return false;
        }
        // text colour must match for a merge
        if (!first.invisible && first.colorRgb != g.colorRgb) {
            return false;
        }
        // Matrix entries may differ by 2% of the size, so slightly skewed glyphs of the same line
        // still merge.
        double m = 0.02 * first.fsUser + 0.001;
        return Math.abs(first.a - g.a) <= m
                && Math.abs(first.b - g.b) <= m
                && Math.abs(first.c - g.c) <= m
                && Math.abs(first.d - g.d) <= m;
    }

    // Drops visible text runs fully covered by an opaque, axis-aligned filled
    // rectangle painted later in the content stream
    private static void dropOccludedRuns(PageExtract out) {
        if (out.runs == null || out.runs.isEmpty()) {
            return;
        }
        // opaque solid axis-aligned rect fills, in page coords, with their seq
        List<double[]> covers = new ArrayList<>();
        // the lowest content sequence number of each filled rect; a later identical
        // re-emitted rect is not treated as a cover
        java.util.Map<Long, Integer> rectFirstSeq = new java.util.HashMap<>();
        if (out.vectorPaths != null) {
            for (VectorPath vp : out.vectorPaths) {
                if (vp.fillRgb < 0 || vp.d == null) {
                    continue;
                }
                double[] r = rectPath(vp.d);
                if (r != null) {
                    // The key packs the four corners rounded to half a point; identical rectangles
                    // share a key, so only the earliest of them is kept as a cover below.
                    long key = ((Math.round(r[0] * 2) * 731L + Math.round(r[1] * 2)) * 731L * 731L)
                        + Math.round(r[2] * 2) * 731L + Math.round(r[3] * 2);
                    rectFirstSeq.merge(key, vp.seq, Math::min);
                }
            }
            for (VectorPath vp : out.vectorPaths) {
                // Only fully opaque, normally blended, unclipped, exact fills qualify as covers;
                // anything translucent or cropped could leave text visible.
                if (vp.fillRgb < 0 || vp.fillAlpha < 0.99 || vp.blends
                        || vp.clipCropped || vp.approx || vp.d == null) {
                    continue;
                }
                double[] r = rectPath(vp.d);
                if (r != null) {
                    long key = ((Math.round(r[0] * 2) * 731L + Math.round(r[1] * 2)) * 731L * 731L)
                        + Math.round(r[2] * 2) * 731L + Math.round(r[3] * 2);
                    Integer first = rectFirstSeq.get(key);
                    // A rectangle re-emitted later with the same bounds is skipped, so a repeated
                    // background box does not hide text drawn between its copies.
                    if (first != null && first < vp.seq) {
                        continue;
                    }
                    if (System.getenv("REDDBG") != null) {
                        System.err.printf("REDDBG cover [%.0f,%.0f..%.0f,%.0f] seq=%d rgb=%06x a=%.2f%n",
                            r[0], r[1], r[2], r[3], vp.seq, vp.fillRgb, vp.fillAlpha);
                    }
                    covers.add(new double[]{r[0], r[1], r[2], r[3], vp.seq});
                }
            }
        }
        if (covers.isEmpty()) {
            return;
        }
        out.runs.removeIf(run -> {
            // Blank and invisible runs are never dropped; an invisible OCR layer is meant to sit
            // under the image that hides it.
            if (run.text == null || run.text.isBlank() || run.invisible) {
                return false;
            }
            double fs = Math.max(run.fontSizePt, 1);
            // Example: a 10 pt run with baseline at y=100 spans y 92.5 to 101.5 for the
            // containment test.
            double top = run.y - 0.75 * fs;   // ~cap top above baseline
            double bot = run.y + 0.15 * fs;   // a touch below the baseline
            // a cover only hides the run when it is painted after the run's last glyph
            int runInk = Math.max(run.seq, run.seqLast);
            for (double[] c : covers) {
                // The cover must be painted after the run's last glyph and contain the run from x
                // to x+width and from the cap top to just below the baseline.
                if (c[4] > runInk               // the erasing fill is drawn AFTER — on top
                        && c[0] <= run.x && c[1] <= top      // box ⊇ run, from its top edge
                        && c[2] >= run.x + run.width && c[3] >= bot) {
                    if (System.getenv("REDDBG") != null) System.err.printf(
                            "REDDBG drop '%s' box=%.0f..%.0f y=%.0f seq=%d COVER=[%.0f,%.0f..%.0f,%.0f] cseq=%.0f%n",
                            run.text.substring(0, Math.min(24, run.text.length())),
                            run.x, run.x + run.width, run.y, run.seq,
                            c[0], c[1], c[2], c[3], c[4]);
                    // runCount is kept in step with runs, since flushRun incremented it when the
                    // run was added.
                    out.runCount--;
                    return true;
                }
            }
            return false;
        });
    }

    // Parses an SVG path string; returns {minX, minY, maxX, maxY} if it is a single
    // straight-sided axis-aligned rectangle, else null
    private static double[] rectPath(String d) {
        double[] xs = new double[8], ys = new double[8];
        int n = 0;
        Double px = null;
        for (String tok : d.split("\\s+")) {
            char c = tok.isEmpty() ? ' ' : tok.charAt(0);
            String num;
            if (c == 'C' || c == 'c') {
                return null; // a curve -> not a simple straight-sided rect
            } else if (c == 'M' || c == 'L') {
                // A new M or L while an x is still pending means an odd coordinate count, so the
                // path is rejected.
                if (px != null) {
                    return null;
                }
                num = tok.substring(1);
            } else if (c == 'Z' || c == 'z') {
                continue;
            } else {
                num = tok; // bare coordinate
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
                // More than eight vertices is not a simple rectangle; this also bounds the xs and
                // ys arrays.
                if (n >= 8) {
                    return null;
                }
                xs[n] = px;
                ys[n] = v;
                n++;
                px = null;
            }
        }
        // Fewer than four vertices cannot form a rectangle, and a dangling x means malformed data.
        if (n < 4 || px != null) {
            return null;
        }
        double minX = xs[0], maxX = xs[0], minY = ys[0], maxY = ys[0];
        for (int i = 1; i < n; i++) {
            minX = Math.min(minX, xs[i]);
            maxX = Math.max(maxX, xs[i]);
            minY = Math.min(minY, ys[i]);
            maxY = Math.max(maxY, ys[i]);
        }
        // Rectangles thinner than one point are rules or hairlines, not covers.
        if (maxX - minX < 1.0 || maxY - minY < 1.0) {
            return null;
        }
        // every vertex lies on the bbox boundary (within 0.2 pt)
        for (int i = 0; i < n; i++) {
            if (Math.min(Math.abs(xs[i] - minX), Math.abs(xs[i] - maxX)) > 0.2
                    || Math.min(Math.abs(ys[i] - minY), Math.abs(ys[i] - maxY)) > 0.2) {
                return null;
            }
        }
        return new double[]{minX, minY, maxX, maxY};
    }

    private void flushRun(Glyph first, StringBuilder text, double startX, double startY, double endX, double endY,
            AffineTransform mp, PageExtract out, int lastGlyphSeq) {
        if (first == null || text == null || text.length() == 0) {
            return;
        }
        // run start and end both map through the same user→EPUB transform
        Point2D s = mp.transform(new Point2D.Double(startX, startY), null);
        Point2D e = mp.transform(new Point2D.Double(endX, endY), null);
        double dx = e.getX() - s.getX();
        double dy = e.getY() - s.getY();
        PosRun r = new PosRun();
        r.text = text.toString();
        r.x = s.getX();
        r.y = s.getY();
        // width is the run's horizontal advance extent
        r.width = Math.abs(dx);
        r.fontSizePt = first.fsUser;
        r.fontFamily = first.fontFamily;
        r.bold = first.bold;
        r.italic = first.italic;
        r.colorRgb = first.colorRgb;
        r.invisible = first.invisible;
        r.type3 = first.type3;
        r.fontId = first.fontId;
        r.seq = first.seq;
        // seqLast covers the whole run so occlusion only counts covers painted after every glyph.
        r.seqLast = Math.max(first.seq, lastGlyphSeq);
        out.runs.add(r);
        out.runCount++;
        // a meaningful vertical progression along the run ⇒ rotated text
        if (Math.abs(dy) > 0.35 * Math.max(Math.abs(dx), first.fsUser)) {
            r.rotated = true;
            out.rotatedRunCount++;
        }
    }

    // product of the fill alpha constants of the enclosing transparency groups
    private double groupAlpha() {
        return groupAlphaStack.isEmpty() ? 1.0 : groupAlphaStack.peek();
    }

    @Override
    public void showTransparencyGroup(PDTransparencyGroup group) throws IOException {
        // Group alpha multiplies through nesting: alpha 0.5 inside a 0.5 group yields 0.25.
        groupAlphaStack.push(groupAlpha() * getGraphicsState().getNonStrokeAlphaConstant());
        try {
            super.showTransparencyGroup(group);
        } finally {
            groupAlphaStack.pop();
        }
    }

    // A real raster image XObject (not a stencil/fill-masking XObject).
    private static boolean isExtractable(PDImage img) {
        try {
            return img != null && !img.isStencil() && img instanceof PDImageXObject;
        } catch (Exception e) {
            return false;
        }
    }

    // per image stream: whether it is a blank (all-light) paper raster
    private static final Map<COSStream, Boolean> PAPER_CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    // A page-background image: a tiny swatch stretched over nearly the whole page
    // or all light, or a larger blank paper raster
    private boolean isBackgroundSwatch(PDImage img) {
        try {
            // Images over 16 pixels only count as background when they are blank paper.
            if ((long) img.getWidth() * img.getHeight() > SWATCH_MAX_PIXELS) {
                return isBlankPaper(img);
            }
            Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
            Rectangle2D box = ctm.createAffineTransform()
                    .createTransformedShape(new Rectangle2D.Double(0, 0, 1, 1)).getBounds2D();
            // The unit square under the CTM gives the placed box; 90% of the crop box area or more
            // counts as a page background.
            if (box.getWidth() * box.getHeight() >= 0.9 * pageAreaUser) {
                return true; // covers nearly the whole page
            }
            BufferedImage bi = img.getImage();
            return bi != null && allLight(bi);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isBlankPaper(PDImage img) throws IOException {
        if (img instanceof PDImageXObject xo) {
            COSStream stream = xo.getCOSObject();
            Boolean cached = PAPER_CACHE.get(stream);
            if (cached != null) {
                return cached;
            }
            boolean paper = false;
            long pixels = (long) img.getWidth() * img.getHeight();
            long bytes = stream.getLength();
            // A blank page compresses to at most one byte per 16 pixels, so this rejects busy
            // images before decoding anything.
            if (pixels <= PAPER_MAX_PIXELS && bytes > 0
                    && pixels >= (long) PAPER_MIN_PIXELS_PER_BYTE * bytes
                    // a masked stream is never paper
                    && !stream.containsKey(COSName.SMASK) && !stream.containsKey(COSName.MASK)) {
                BufferedImage bi = img.getImage();
                paper = bi != null && !bi.getColorModel().hasAlpha() && allLight(bi);
            }
            // The result is cached per stream, so an image drawn on many pages is decoded at most
            // once.
            PAPER_CACHE.put(stream, paper);
            return paper;
        }
        return false;
    }

    // images with at most this many pixels are tested as background swatches
    private static final int SWATCH_MAX_PIXELS = 16;
    // larger images are never decoded for the blank-paper test
    private static final long PAPER_MAX_PIXELS = 4_000_000;
    // a blank paper raster compresses to at most one stream byte per this many pixels
    private static final int PAPER_MIN_PIXELS_PER_BYTE = 16;

    // every pixel has R, G and B of at least 240
    private static boolean allLight(BufferedImage bi) {
        int w = bi.getWidth();
        int[] row = new int[w];
        for (int y = 0; y < bi.getHeight(); y++) {
            bi.getRGB(0, y, w, 1, row, 0, w);
            for (int argb : row) {
                int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
                if (r < 240 || g < 240 || b < 240) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void drawImage(PDImage pdImage) {
        if (!opts.extractImages || !isExtractable(pdImage) || isBackgroundSwatch(pdImage)) {
            return;
        }
        // seq is the source order shared by glyphs, images and vector paths
        int mySeq = seq++;
        try {
            CapturedImage im = new CapturedImage();
            Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
            im.ca = ctm.getScaleX();
            im.cb = ctm.getShearY();
            im.cc = ctm.getShearX();
            im.cd = ctm.getScaleY();
            im.ce = ctm.getTranslateX();
            im.cf = ctm.getTranslateY();
            im.seq = mySeq;
            im.lossySource = lossySource(pdImage);
            im.pxWidth = pdImage.getWidth();
            im.pxHeight = pdImage.getHeight();
            if (pdImage instanceof PDImageXObject xo
                    && (xo.getCOSObject().containsKey(COSName.MASK)
                            || xo.getCOSObject().containsKey(COSName.SMASK))) {
                hasMaskedImage = true;
            }
            // Without decoding, the placement alone is kept; data stays null and turnToDisplay
            // then skips it.
            if (!decodeImages) {
                capturedImages.add(im);
                return; // placement only, no pixel data
            }
            BufferedImage bi = PageRenderLimits.decodeImage(pdImage, () -> 1);
            if (bi == null) {
                return;
            }
            if (bi.getColorModel().hasAlpha()) {
                hasMaskedImage = true;
            }
            encode(bi, im);
            // An image whose encoding produced no bytes is dropped entirely.
            if (im.data != null && im.data.length > 0) {
                capturedImages.add(im);
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "image capture failed", e);
        }
    }

    // true for JPEG (DCTDecode) and JPEG2000 (JPXDecode) source images
    private static boolean lossySource(PDImage pdImage) {
        try {
            if (!(pdImage instanceof PDImageXObject xo)) {
                return false;
            }
            COSBase f = xo.getCOSObject().getItem(COSName.FILTER);
            String s = f == null ? "" : f.toString();
            return s.contains("DCTDecode") || s.contains("JPXDecode");
        } catch (Exception e) {
            return false;
        }
    }

    /** Best-format encode to a compact file; PNG is the lossless fallback. */
    private void encode(BufferedImage bi, CapturedImage im) throws IOException {
        // Images with alpha skip the detector and go straight to PNG, which keeps transparency.
        if (!bi.getColorModel().hasAlpha()) {
            try {
                BestImageFileFormatDetector det = new BestImageFileFormatDetector(bi, 96);
                det.setImgQuality(opts.jpegQuality);
                im.ext = det.detect();
                im.data = det.getImageData();
                if (im.data != null && im.data.length > 0) {
                    return;
                }
            } catch (Exception e) {
                LOG.log(Level.FINE, "auto image encode failed, falling back to PNG", e);
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", bos);
        im.data = bos.toByteArray();
        im.ext = "png";
    }

    private void resolveImages(AffineTransform mp, PageExtract out) {
        // unit square corners (PDF image space) -> take the bbox under mp
        double[][] unit = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (CapturedImage im : capturedImages) {
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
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
            // The bbox is computed independently of turning, so the displayed size never depends
            // on re-encoding.
            turnToDisplay(im, mp, pi);
            pi.x = minX;
            pi.y = minY;
            pi.width = maxX - minX;
            pi.height = maxY - minY;
            pi.seq = im.seq;
            pi.lossySource = im.lossySource;
            pi.pxWidth = im.pxWidth;
            pi.pxHeight = im.pxHeight;
            out.images.add(pi);
        }
    }

    // Re-encodes a rotated/flipped placed image in display orientation; any error
    // leaves the image as stored
    private void turnToDisplay(CapturedImage im, AffineTransform mp, PosImage pi) {
        if (im.data == null
                || !PlacedImageTurn.needsTurn(mp, im.ca, im.cb, im.cc, im.cd)) {
            return;
        }
        try {
            BufferedImage bi = ImageIO.read(new ByteArrayInputStream(im.data));
            BufferedImage turned = bi == null ? null
                : PlacedImageTurn.toDisplay(bi, mp, im.ca, im.cb, im.cc, im.cd);
            if (turned == null) {
                return;
            }
            CapturedImage enc = new CapturedImage();
            encode(turned, enc);
            if (enc.data != null && enc.data.length > 0) {
                pi.data = enc.data;
                pi.ext = enc.ext;
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "turning a placed image failed; keeping it as stored", e);
        }
    }

    // ---- PDFGraphicsStreamEngine: path construction ----

    public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
        // Segment codes: 0 move, 1 line, 2 cubic curve, 3 close; resolveVectors reads the same
        // codes.
        curSegs.add(new double[]{0, p0.getX(), p0.getY()});
        curSegs.add(new double[]{1, p1.getX(), p1.getY()});
        curSegs.add(new double[]{1, p2.getX(), p2.getY()});
        curSegs.add(new double[]{1, p3.getX(), p3.getY()});
        curSegs.add(new double[]{3});
        addPathPoint(p0.getX(), p0.getY());
        addPathPoint(p1.getX(), p1.getY());
        addPathPoint(p2.getX(), p2.getY());
        addPathPoint(p3.getX(), p3.getY());
        // After re, the current point is the rectangle's first corner.
        curX = subStartX = p0.getX();
        curY = subStartY = p0.getY();
        hasCurrent = true;
    }

    public void clip(int windingRule) {
        // a clipping-only path shapes later content but draws no paint
    }

    @Override
    public void moveTo(float x, float y) {
        curSegs.add(new double[]{0, x, y});
        addPathPoint(x, y);
        curX = subStartX = x;
        curY = subStartY = y;
        hasCurrent = true;
    }

    @Override
    public void lineTo(float x, float y) {
        curSegs.add(new double[]{1, x, y});
        addPathPoint(x, y);
        curX = x;
        curY = y;
        hasCurrent = true;
    }

    @Override
    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        curSegs.add(new double[]{2, x1, y1, x2, y2, x3, y3});
        // control hull + endpoint bound the curve
        addPathPoint(x1, y1);
        addPathPoint(x2, y2);
        addPathPoint(x3, y3);
        curX = x3;
        curY = y3;
        hasCurrent = true;
    }

    @Override
    public Point2D getCurrentPoint() {
        return hasCurrent ? new Point2D.Double(curX, curY) : null;
    }

    @Override
    public void closePath() {
        curSegs.add(new double[]{3});
        // Closing a subpath returns the current point to its start, as the following segment
        // expects.
        curX = subStartX;
        curY = subStartY;
    }

    @Override
    public void endPath() {
        // n: discard the path (used for clip paths) — record nothing
        curSegs.clear();
        pathEmpty = true;
        hasCurrent = false;
    }

    @Override
    public void strokePath() {
        paint(false, true, -1);
    }

    @Override
    public void fillPath(int windingRule) {
        paint(true, false, windingRule);
    }

    @Override
    public void fillAndStrokePath(int windingRule) {
        paint(true, true, windingRule);
    }

    @Override
    public void shadingFill(COSName shadingName) {
        // sh without an explicit path paints the current clip region
        if (!pathEmpty) {
            double w = pMaxX - pMinX, h = pMaxY - pMinY;
            if (w >= 3 && h >= 3) {
                vectorArea += w * h;
            }
        } else {
            // can't bound the shading clip cheaply — count a third of the page
            vectorArea += 0.33 * pageAreaUser;
        }
        curSegs.clear();
        pathEmpty = true;
        hasCurrent = false;
    }

    // axis-aligned bbox (over-covers only curve bulges)
    private void addPathPoint(double x, double y) {
        if (pathEmpty) {
            pMaxX = x;
            pMinX = x;
            pMaxY = y;
            pMinY = y;
            pathEmpty = false;
        } else {
            pMinX = Math.min(pMinX, x);
            pMaxX = Math.max(pMaxX, x);
            pMinY = Math.min(pMinY, y);
            pMaxY = Math.max(pMaxY, y);
        }
    }

    // Records the painted path and counts it as significant vector content unless
    // it is tiny or a background fill
    private void paint(boolean fill, boolean stroke, int windingRule) {
        // A path with segments is recorded even when it is tiny; significance below is counted
        // separately.
        if (!curSegs.isEmpty()) {
            VectorPath vp = new VectorPath();
            vp.segs = new ArrayList<>(curSegs);
            vp.evenOdd = (windingRule == PathIterator.WIND_EVEN_ODD);
            PDGraphicsState gs = getGraphicsState();
            if (fill) {
                try {
                    vp.fillRgb = gs.getNonStrokingColor().toRGB();
                    vp.fillAlpha = gs.getNonStrokeAlphaConstant() * groupAlpha();
                } catch (Exception ignored) {
                    // exotic colorspace — fill stays unset
                }
                try {
                    Rectangle2D cbb = ClipSafePageDrawer.clipBounds(gs); // user space
                    if (cbb != null) {
                        double bx0 = Double.MAX_VALUE, by0 = Double.MAX_VALUE, bx1 = -Double.MAX_VALUE,
                                by1 = -Double.MAX_VALUE;
                        for (double[] sg : vp.segs) {
                            // Coordinates start at index 1 in pairs; close segments have none and
                            // add nothing.
                            for (int k = 1; k + 1 < sg.length; k += 2) {
                                bx0 = Math.min(bx0, sg[k]);
                                by0 = Math.min(by0, sg[k + 1]);
                                bx1 = Math.max(bx1, sg[k]);
                                by1 = Math.max(by1, sg[k + 1]);
                            }
                        }
                        // A fill reaching more than half a unit past the clip bounds is drawn
                        // clipped, so its path overstates the painted area.
                        if (bx0 < cbb.getX() - 0.5 || by0 < cbb.getY() - 0.5
                                || bx1 > cbb.getMaxX() + 0.5 || by1 > cbb.getMaxY() + 0.5) {
                            vp.clipCropped = true;
                        }
                    }
                } catch (Exception ignored) {
                    // no clip info — the path is not marked as clip-cropped
                }
            }
            // a non-normal blend mode marks the path as blending
            try {
                BlendMode bm = gs.getBlendMode();
                vp.blends = bm != null && bm != BlendMode.NORMAL && bm != BlendMode.COMPATIBLE;
            } catch (Exception ignored) {
                // blend mode not readable — treated as normal
            }
            if (stroke) {
                try {
                    vp.strokeRgb = gs.getStrokingColor().toRGB();
                    vp.strokeWidthPt = gs.getLineWidth();
                } catch (Exception ignored) {
                    // exotic colorspace — stroke stays unset
                }
            }
            vp.seq = seq++;
            vectorPaths.add(vp);
        }
        // significance counting (area/coverage)
        if (!pathEmpty) {
            double w = pMaxX - pMinX;
            double h = pMaxY - pMinY;
            // Paths under 3 units in either direction are hairlines or dots and add no coverage.
            if (w >= 3.0 && h >= 3.0) {
                double area = w * h;
                // a near-page-sized fill or a near-white fill is background
                boolean background = area >= 0.9 * pageAreaUser || (fill && isLightFill());
                if (!background) {
                    vectorArea += area;
                    significantVectorCount++;
                }
            }
        }
        // State resets after every paint so the next path starts a new bbox and segment list.
        curSegs.clear();
        pathEmpty = true;
        hasCurrent = false;
    }

    // Converts the recorded paths to SVG path data in display coordinates
    private void resolveVectors(AffineTransform mp, PageExtract out) {
        for (VectorPath vp : vectorPaths) {
            StringBuilder d = new StringBuilder();
            for (double[] sg : vp.segs) {
                int type = (int) sg[0];
                if (type == 0 || type == 1) { // M / L — 1 point
                    Point2D p = mp.transform(new Point2D.Double(sg[1], sg[2]), null);
                    d.append(type == 0 ? 'M' : 'L').append(fmt(p.getX())).append(' ').append(fmt(p.getY())).append(' ');
                } else if (type == 2) { // C — 3 points
                    Point2D p1 = mp.transform(new Point2D.Double(sg[1], sg[2]), null);
                    Point2D p2 = mp.transform(new Point2D.Double(sg[3], sg[4]), null);
                    Point2D p3 = mp.transform(new Point2D.Double(sg[5], sg[6]), null);
                    d.append('C').append(fmt(p1.getX())).append(' ').append(fmt(p1.getY())).append(' ')
                            .append(fmt(p2.getX())).append(' ').append(fmt(p2.getY())).append(' ')
                            .append(fmt(p3.getX())).append(' ').append(fmt(p3.getY())).append(' ');
                } else if (type == 3) {
                    d.append("Z ");
                }
            }
            vp.d = d.toString().trim();
            // Empty path data is dropped, which keeps rectPath from seeing an empty string.
            if (!vp.d.isEmpty()) {
                out.vectorPaths.add(vp);
            }
        }
    }

    // Compact coordinate formatting — whole numbers drop the ".0", fractions keep
    // at most two digits without trailing zeros
    private static String fmt(double v) {
        // Example: 12.003 gives "12"; 3.10 gives "3.1"; 0.5 gives "0.5".
        if (Math.abs(v - Math.rint(v)) < 0.005) {
            return Long.toString(Math.round(v));
        }
        // Locale.ROOT keeps the decimal point a dot regardless of the default locale, as SVG
        // requires.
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

    // A near-white non-stroking colour (RGB >= 240)
    private boolean isLightFill() {
        try {
            int rgb = getGraphicsState().getNonStrokingColor().toRGB();
            int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
            return r >= 240 && g >= 240 && b >= 240;
        } catch (Exception e) {
            return false;
        }
    }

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

    private static final class CapturedImage {

        boolean lossySource;
        double ca, cb, cc, cd, ce, cf; // CTM at draw time
        byte[] data;
        String ext;
        int seq; // source order
        int pxWidth, pxHeight;
    }
}
