package org.brarilio.tools.commons.pdf2html;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.brarilio.tools.commons.misc.ClipSafePageDrawer;
import org.brarilio.tools.commons.misc.PageRenderLimits;
import org.brarilio.tools.commons.text.IndicVisualOrder;

/**
 * Capture engine that walks a page's content streams once and records what is needed to
 * rebuild the page in HTML: glyphs (with their resolved web text), images, and vector paths.
 * Results are emitted in CSS pixels, top-left origin, y-down, already including Rotate.
 *
 * Type3 charproc glyphs without a webface glyph are not treated as text, but the image and
 * vector operators invoked inside them are real content and are captured.
 */
final class PageContentAnalyzer extends PDFGraphicsStreamEngine {
    private static final Logger LOG = Logger.getLogger(PageContentAnalyzer.class.getName());

    //glyphs in draw order; IndicVisualOrder reorders Indic clusters and keeps marks with their letters
    private final List<Glyph> glyphs = new ArrayList<>();
    private final IndicVisualOrder<Glyph> indicOrder = new IndicVisualOrder<>(glyphs,
            new IndicVisualOrder.Access<Glyph>() {
                public String text(Glyph g) { return g.u; }
                public void text(Glyph g, String c) { g.u = c; }
                public double x(Glyph g) { return g.e; }
                public double y(Glyph g) { return g.f; }
                public double size(Glyph g) { return g.fsUser; }
                public void keepWithLetter(Glyph m, Glyph l) { //mark joins its letter, placed just before the letter's pen end
                    m.f = l.f;
                    double pen = l.e + l.a * l.dispX + l.c * l.dispY;
                    // The mark's own advance is subtracted so its right edge lands 0.01 em before
                    // the letter's pen end. With a 10-unit size that is 0.1 unit short of the end,
                    // keeping mark and letter adjacent in visual order.
                    m.e = pen - 0.01 * m.fsUser - (m.a * m.dispX + m.c * m.dispY);
                }
            });

    //output collections
    private final List<ImagePlacement> images = new ArrayList<>();
    private int seq = 0;

    //current path state
    private final Point2D.Double curPoint = new Point2D.Double();
    private double pMinX, pMinY, pMaxX, pMaxY;
    private boolean pathEmpty = true;
    //[seq, minX, minY, maxX, maxY] in user space of paints that were not captured
    // (uncaptured vector paints, declined images, shadings)
    private final List<double[]> bgBoxes = new ArrayList<>();
    //sub-paths of the current path: type 0=move, 1=line, 2=cubic, 3=close, params in user space
    private final List<double[]> curSegs = new ArrayList<>();
    private final List<VectorPath> vectorPaths = new ArrayList<>();
    //Type3 rendering: >0 while executing a charproc, when images/vectors are real content
    private int type3Depth = 0;
    private final ArrayDeque<Integer> mcidStack = new ArrayDeque<>();
    //true while an annotation appearance is rendered; its glyphs are marked invisible
    private boolean inAnnotation = false;
    //set once a transparency group is shown under a constant alpha below 1
    private boolean sawFadedGroup = false;
    //nesting depth of such groups; images drawn inside one are declined with a bg box
    private int fadedGroupDepth = 0;
    //graphics stack size at which a clipping text rendering mode was used, -1 when none;
    // images drawn under it are declined with a bg box
    private int textClipDepth = -1;
    private final FontRegistry fontRegistry;
    private final Pdf2HtmlOptions opts;

    private PageContentAnalyzer(PDPage page, FontRegistry fonts, Pdf2HtmlOptions opts) {
        super(page);
        this.fontRegistry = fonts;
        this.opts = opts;
    }

    /**
     * Analyze one page: run the capture engine, build the page transform, group glyphs
     * into runs, resolve images/vectors to page space, and detect tables. Mutates {@code out}.
     */
    static void analyze(PDPage page, int pageIndex, FontRegistry fonts,
                        Pdf2HtmlOptions opts, PageModel out) throws IOException {
        PageContentAnalyzer eng = new PageContentAnalyzer(page, fonts, opts);
        try {
            eng.processPage(page);
        }
        catch (Exception e) { //per-page isolation: a broken content stream must not kill the page
            LOG.log(Level.FINE, "page content analysis failed on page " + pageIndex, e);
        }
        eng.captureAnnotations(page);

        // ---- page geometry: display size in CSS px and the user-to-pixel page transform ----
        PDRectangle cb = page.getCropBox();
        double llx = cb.getLowerLeftX(), lly = cb.getLowerLeftY();
        double w = cb.getWidth(), h = cb.getHeight();
        double s = opts.pxPerPt;
        // This normalizes any multiple-of-90 Rotate into 0..359, so -90 becomes 270 and 450
        // becomes 90. Other values fall to the unrotated default branch of buildPageTransform.
        int rot = ((page.getRotation() % 360) + 360) % 360;
        boolean swap = rot == 90 || rot == 270;
        out.displayWpx = (swap ? h : w) * s;
        out.displayHpx = (swap ? w : h) * s;
        AffineTransform mp = buildPageTransform(rot, s, w, h, llx, lly);

        // ---- text: group glyphs into runs in draw order, then drop duplicate runs ----
        groupGlyphs(eng.glyphs, mp, s, out);
        dedupRuns(out.runs);
        // ---- images: drop those overlapped by a later uncaptured paint, resolve the rest ----
        eng.images.removeIf(im -> eng.coveredByLaterBackground(im));
        resolveImages(eng.images, mp, out);
        // ---- vectors: a faded group or a path overlapped by a later uncaptured paint
        //      switches the page to rasterized vectors; otherwise paths are emitted ----
        if (eng.opts.extractVectors
                && (eng.sawFadedGroup || eng.vectorPaths.stream().anyMatch(eng::coveredByLaterBackground))) {
            out.rasterizeVectors = true;
        }
        else {
            resolveVectors(eng.vectorPaths, mp, out);
            dropOccludedRuns(out, eng.vectorPaths, mp);
            if (eng.opts.detectTables)
                TableDetector.detect(out, eng.vectorPaths, mp);
        }
    }

    /** Whether a captured vector path overlaps a bg box recorded after it. */
    private boolean coveredByLaterBackground(VectorPath vp) {
        for (double[] b : bgBoxes) {
            if (b[0] <= vp.seq)
                continue;
            boolean disjoint = vp.uMaxX < b[1] || vp.uMinX > b[3]
                    || vp.uMaxY < b[2] || vp.uMinY > b[4];
            if (!disjoint)
                return true; //shares space with a later paint, not necessarily containment, an approximation
        }
        return false;
    }

    /** Map each image placement (unit square, flipped to image rows top-down) into page px. */
    private static void resolveImages(List<ImagePlacement> images, AffineTransform mp, PageModel out) {
        // The flip maps the unit square's y so that v=1 is the top image row. (0,0) goes to (0,1),
        // matching bitmap rows stored top-down.
        AffineTransform flip = new AffineTransform(1.0F, 0.0F, 0.0F, -1.0F, 0.0F, 1.0F);
        for (ImagePlacement im : images) {
            AffineTransform full = new AffineTransform(mp);
            full.concatenate(new AffineTransform(im.ca, im.cb, im.cc, im.cd, im.ce, im.cf));
            full.concatenate(flip);
            im.a = full.getScaleX();
            im.b = full.getShearY();
            im.c = full.getShearX();
            im.d = full.getScaleY();
            im.e = full.getTranslateX();
            im.f = full.getTranslateY();
            out.images.add(im);
        }
    }

    /**
     * Drop visible, unrotated text runs fully inside an opaque, unblended rectangular fill
     * painted after the run's last glyph.
     */
    private static void dropOccludedRuns(PageModel out, List<VectorPath> paths, AffineTransform mp) {
        if (out.runs == null || out.runs.isEmpty() || paths == null || paths.isEmpty())
            return;
        //earliest seq of each filled rect, keyed by its quantized user-space bbox (half-unit buckets);
        // a later repaint of the same rect does not count as a cover
        Map<Long, Integer> firstSeq = new HashMap<>();
        for (VectorPath vp : paths) {
            if (vp.fillRgb < 0)
                continue;
            double[] r = segRect(vp);
            if (r != null)
                firstSeq.merge(rectKey(r), vp.seq, Math::min);
        }
        List<double[]> covers = new ArrayList<>(); //page-px boxes + [.., seq]
        for (VectorPath vp : paths) {
            // Only fully opaque, normally blended fills can hide text. A negative fillRgb means no
            // fill colour was read.
            if (vp.fillRgb < 0 || vp.fillAlpha < 0.99 || vp.blends)
                continue;
            double[] r = segRect(vp);
            if (r == null)
                continue;
            //a clip that cuts into the rect leaves part of it unpainted
            if (vp.clipArea instanceof Shape) {
                Rectangle2D cb = ((Shape) vp.clipArea).getBounds2D();
                if (r[0] < cb.getX() - 0.5 || r[1] < cb.getY() - 0.5
                        || r[2] > cb.getMaxX() + 0.5 || r[3] > cb.getMaxY() + 0.5)
                    continue;
            }
            Integer f0 = firstSeq.get(rectKey(r));
            // A rect repainted later at the same spot is not treated as covering text drawn
            // between the two paints.
            if (f0 != null && f0 < vp.seq)
                continue; //repaint of an earlier rect
            Point2D a = mp.transform(new Point2D.Double(r[0], r[1]), null);
            Point2D b = mp.transform(new Point2D.Double(r[2], r[3]), null);
            covers.add(new double[]{Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()),
                    Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), vp.seq});
        }
        if (covers.isEmpty())
            return;
        out.runs.removeIf(r -> {
            if (r.text == null || r.text.isBlank() || r.invisible || r.widthPx <= 0
                    || Math.abs(r.b) > 0.05 || Math.abs(r.c) > 0.05) //rotated/sheared: leave alone
                return false;
            double x0 = r.e, x1 = r.e + r.widthPx;
            double top = r.f, bot = r.f + r.fontEmPx;
            // Max of first and last glyph seq: a cover must be painted after every glyph of the
            // run to hide it.
            int ink = Math.max(r.seq, r.seqLast);
            for (double[] c : covers) {
                // Covers painted before the run's last glyph lie underneath it.
                if (c[4] <= ink)
                    continue;
                // Full containment of the run box is required: left/top from the run origin, right
                // by widthPx, bottom by one em.
                if (c[0] <= x0 && c[1] <= top && c[2] >= x1 && c[3] >= bot)
                    return true;
            }
            return false;
        });
    }

    /**
     * Bounding rectangle of a straight-edged path of 4 to 7 points whose every vertex lies
     * within 0.2 of its bbox edges, or null (curves, larger polygons, slivers under 1 unit).
     */
    private static double[] segRect(VectorPath vp) {
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
        int pts = 0;
        for (double[] sg : vp.segs) {
            int type = (int) sg[0];
            if (type == 2)
                return null; //a curve is no rect
            if (type == 3)
                continue;
            // Counts move and line vertices. The eighth vertex returns null, so at most 7 are
            // accepted; a closed rect with a repeated first corner has 5.
            if (pts++ > 6)
                return null; //too many points for a rect
            x0 = Math.min(x0, sg[1]); y0 = Math.min(y0, sg[2]);
            x1 = Math.max(x1, sg[1]); y1 = Math.max(y1, sg[2]);
        }
        // Needs at least four corners and at least 1 unit on each axis. A 0.5-unit-tall rule line
        // is rejected here.
        if (pts < 4 || x1 - x0 < 1.0 || y1 - y0 < 1.0)
            return null;
        for (double[] sg : vp.segs) {
            if ((int) sg[0] == 3)
                continue;
            //each vertex must sit on a vertical and a horizontal edge of the bbox
            if (Math.min(Math.abs(sg[1] - x0), Math.abs(sg[1] - x1)) > 0.2
                    || Math.min(Math.abs(sg[2] - y0), Math.abs(sg[2] - y1)) > 0.2)
                return null;
        }
        return new double[]{x0, y0, x1, y1};
    }

    /** Key of a rect quantized to half units. */
    private static long rectKey(double[] r) {
        // Each coordinate is rounded to half units before mixing, so 10.2 and 10.1 both become 20.
        // The 731 multipliers combine the four buckets into one long.
        return ((Math.round(r[0] * 2) * 731 + Math.round(r[1] * 2)) * 731L
                + Math.round(r[2] * 2)) * 731L + Math.round(r[3] * 2);
    }

    /** Build the page transform from PDF space: y-flip, Rotate, crop offset, px scale. */
    static AffineTransform pageTransform(PDPage page, Pdf2HtmlOptions opts) {
        PDRectangle cb = page.getCropBox();
        // Same normalization as in analyze, so both paths build identical transforms.
        int rot = ((page.getRotation() % 360) + 360) % 360;
        return buildPageTransform(rot, opts.pxPerPt, cb.getWidth(), cb.getHeight(),
                cb.getLowerLeftX(), cb.getLowerLeftY());
    }

    /** Map a PDF-space rect into page px: axis-aligned bounds of its transformed corners. */
    static Rect mapRect(PDRectangle r, AffineTransform mp) {
        // The corners are listed counter-clockwise so that under a 90/270 rotation the min/max
        // still come from all four transformed points.
        double[] xs = {r.getLowerLeftX(), r.getUpperRightX(), r.getUpperRightX(), r.getLowerLeftX()};
        double[] ys = {r.getLowerLeftY(), r.getLowerLeftY(), r.getUpperRightY(), r.getUpperRightY()};
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        Point2D.Double p = new Point2D.Double();
        for (int i = 0; i < 4; i++) {
            p.setLocation(xs[i], ys[i]);
            mp.transform(p, p);
            minX = Math.min(minX, p.x); maxX = Math.max(maxX, p.x);
            minY = Math.min(minY, p.y); maxY = Math.max(maxY, p.y);
        }
        return new Rect(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * The operations apply to points right to left: crop origin removed, y flipped, scaled to px,
     * then rotated and shifted back on screen. For example, at rot 0, s=2, h=100, llx=lly=0, PDF
     * (10,0) maps to (20,200).
     */
    static AffineTransform buildPageTransform(int rot, double s, double w, double h, double llx, double lly) {
        AffineTransform t = new AffineTransform();
        switch (rot) {
            case 90:
                // After a 90 degree rotation x would go negative, so the shift by the rotated
                // width (h*s) brings it back into view.
                t.translate(h * s, 0);
                t.rotate(Math.toRadians(90));
                break;
            case 180:
                t.translate(w * s, h * s);
                t.rotate(Math.toRadians(180));
                break;
            case 270:
                t.translate(0, w * s);
                t.rotate(Math.toRadians(270));
                break;
            default:
                break;
        }
        t.scale(s, s);
        // Translate before flip: y becomes h - (y - lly), so the crop box top maps to 0.
        t.translate(0, h);   //flip PDF y-up -> display y-down, before crop-origin removal
        t.scale(1, -1);
        t.translate(-llx, -lly);
        return t;
    }

    // marked content: the innermost sequence's MCID applies, inherited when it has none (-1 outside any)
    public void beginMarkedContentSequence(COSName tag, COSDictionary properties) {
        // Starting from the enclosing MCID makes a sequence without its own MCID inherit the outer
        // one.
        int mcid = currentMcid();
        if (properties != null) {
            COSBase m = properties.getDictionaryObject(COSName.MCID);
            if (m instanceof COSInteger)
                mcid = (int) ((COSInteger) m).longValue();
        }
        mcidStack.push(mcid);
    }

    public void endMarkedContentSequence() {
        // An unbalanced EMC is ignored instead of throwing on an empty stack.
        if (!mcidStack.isEmpty()) {
            mcidStack.pop();
        }
    }

    private int currentMcid() {
        // -1 means outside any marked-content sequence.
        return mcidStack.isEmpty() ? -1 : mcidStack.peek();
    }

    /**
     * Render the appearance of each visible annotation so its glyphs and images are captured;
     * links, popups and widgets converted to form controls are skipped.
     */
    private void captureAnnotations(PDPage page) {
        List<PDAnnotation> annots;
        try {
            annots = page.getAnnotations();
        }
        catch (Exception e) {
            return;
        }
        for (PDAnnotation a : annots) {
            try {
                // Hidden and NoView annotations are not rendered on screen, so none of their
                // glyphs are captured.
                if (a == null || a.isHidden() || a.isNoView())
                    continue;
                String sub = a.getSubtype();
                if ("Link".equals(sub) || "Popup".equals(sub))
                    continue;
                if (opts.interactiveForms && a instanceof PDAnnotationWidget w && FormExtractor.isConvertibleWidget(w))
                    continue; //becomes an interactive HTML control; its appearance must not duplicate it
                // The flag is reset in finally so a failing appearance does not mark later page
                // content as annotation text.
                inAnnotation = true;
                try {
                    showAnnotation(a);
                }
                finally {
                    inAnnotation = false;
                }
            }
            catch (Exception e) {
                LOG.log(Level.FINE, "annotation text capture failed", e);
            }
        }
    }

    // ---- glyphs -> text bookkeeping ----
    @Override
    protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement) throws IOException {
        boolean isType3 = font instanceof PDType3Font;
        String t3Text = null;
        int t3FontId = -1;
        //type3 as svg webface: emit the glyph into the font's face, moving on to an overflow
        // face while the code conflicts with what the current face already holds
        if (isType3 && opts.type3Mode == Pdf2Html.Type3Mode.SVG && opts.embedFonts
                && type3Depth == 0 && !inAnnotation) {
            try {
                PDType3Font t3 = (PDType3Font) font;
                String text = GlyphTextResolver.resolve(font, code);
                Type3WebFace face;
                // The loop tries the font's face first. While emit reports a conflict for this
                // code, it moves to an overflow face. A face that is null, or a non-conflicting
                // emit that returns null, ends the loop with no webface glyph.
                for (int id = fontRegistry.idFor(font); id >= 0;
                     id = face.conflicts(t3, code, text) ? fontRegistry.type3Overflow(id, font) : -1) {
                    face = fontRegistry.resource(id).type3Face;
                    if (face == null)
                        break;
                    t3Text = face.emit(t3, code, text);
                    if (t3Text != null) {
                        t3FontId = id;
                        break;
                    }
                }
            }
            catch (Exception e) {
                t3Text = null;
            }
        }
        // The depth cap of 4 bounds charprocs that show Type3 glyphs of their own.
        if (isType3 && t3Text == null && opts.type3Mode == Pdf2Html.Type3Mode.SVG && type3Depth < 4) {
            //no webface glyph: run the charproc so its paths and images are captured
            type3Depth++;
            try {
                super.showGlyph(textRenderingMatrix, font, code, displacement);
            }
            catch (Exception e) {
                LOG.log(Level.FINE, "type3 charproc capture failed", e);
            }
            finally {
                type3Depth--;
            }
        }
        try {
            PDGraphicsState gs = getGraphicsState();
            PDTextState ts = gs.getTextState();
            RenderingMode mode = ts.getRenderingMode();
            // The outermost (smallest) stack size is kept, so a clip set at an inner level does
            // not hide one still active further out.
            if (mode.isClip() && (textClipDepth < 0 || getGraphicsStackSize() < textClipDepth))
                textClipDepth = getGraphicsStackSize(); //outermost stack level holding a text clip
            // Modes 3 and 7 paint nothing. Their text still exists for selection and search.
            boolean invisible = (mode == RenderingMode.NEITHER || mode == RenderingMode.NEITHER_CLIP);
            if (isType3 && t3Text == null)
                invisible = true; //shown through its captured charproc paths, not as text
            if (inAnnotation)
                invisible = true; //annotation text is captured but not shown
            // Invisible glyphs are only kept when the options ask for invisible text.
            if (invisible && !opts.invisibleText)
                return;
            //effective font size in user-space units: length of the text-rendering matrix's second column
            double fsUser = Math.hypot(textRenderingMatrix.getShearX(), textRenderingMatrix.getScaleY());
            if (fsUser <= 0)
                return;
            int fontId = t3Text != null ? t3FontId : fontRegistry.idFor(font);
            // The code is recorded as used before its text is resolved, so a glyph dropped for
            // empty text still counts for font subsetting.
            fontRegistry.markUsed(fontId, code);
            String u = t3Text != null ? t3Text
                    : fontRegistry.resource(fontId).emit(code, codeToGID(font, code),
                            GlyphTextResolver.resolve(font, code));
            // A glyph whose text resolves to nothing yields no Glyph at all.
            if (u == null || u.isEmpty())
                return;
            // Invisible glyphs keep black at full alpha, so they all group as one style regardless
            // of the paint colour.
            int rgb = 0, alpha = 255;
            if (!invisible) {
                try {
                    rgb = gs.getNonStrokingColor().toRGB();
                }
                catch (Exception ignored) {
                }
                try {
                    // An alpha of 0.5 becomes 128. Out-of-range constants are clamped to 0..255.
                    alpha = clampInt((int) Math.round(gs.getNonStrokeAlphaConstant() * 255), 0, 255);
                }
                catch (Exception ignored) {
                }
            }
            Glyph g = new Glyph();
            g.u = u;
            g.a = textRenderingMatrix.getScaleX();
            g.b = textRenderingMatrix.getShearY();
            g.c = textRenderingMatrix.getShearX();
            g.d = textRenderingMatrix.getScaleY();
            g.e = textRenderingMatrix.getTranslateX();
            g.f = textRenderingMatrix.getTranslateY();
            g.fsUser = fsUser;
            g.ascentEm = fontRegistry.resource(fontId).ascentEm;
            g.dispX = displacement.getX();
            g.dispY = displacement.getY();
            g.fontId = fontId;
            g.colorRgb = rgb;
            g.alpha = alpha;
            g.invisible = invisible;
            g.bold = WebFontBuilder.isBold(font);
            // seq is shared with images and vectors, so a break in glyph seq means something else
            // was drawn in between.
            g.seq = seq++;
            g.mcid = currentMcid();
            try {
                g.vertical = font.isVertical();
            }
            catch (Exception ignored) {
            }
            // Strict glyphs are later checked against the solved letter and word spacing.
            g.strict = t3Text != null; //webface glyphs: run grouping verifies their positions strictly
            // IndicVisualOrder sees each glyph before it is appended to the list it reorders.
            indicOrder.add(g, font, code, false);
            glyphs.add(g);
        }
        catch (Exception e) { //per-glyph isolation
            LOG.log(Level.FINE, "glyph capture failed", e);
        }
    }

    private static int codeToGID(PDFont font, int code) {
        try {
            // Only TrueType and Type0 fonts are given a GID. Other fonts, or a failing lookup,
            // pass -1.
            if (font instanceof PDTrueTypeFont) {
                return ((PDTrueTypeFont) font).codeToGID(code);
            }
            if (!(font instanceof PDType0Font)) {
                return -1;
            }
            return ((PDType0Font) font).codeToGID(code);
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * Remove duplicate runs (same rounded position and text): a visible run replaces an earlier
     * invisible twin; a later invisible twin, or a later visible twin of the same color, is
     * dropped; visible twins in different colors are both kept.
     */
    private static void dedupRuns(List<TextRun> runs) {
        if (runs.size() < 2)
            return;
        Map<String, TextRun> kept = new HashMap<>();
        Set<TextRun> drop = Collections.newSetFromMap(new IdentityHashMap<>());
        for (TextRun r : runs) {
            if (r.text == null || r.text.isEmpty())
                continue;
            // Rounding to whole px makes twins drawn a fraction apart share a key, for example
            // e=10.4 and 9.6 both giving 10.
            String key = Math.round(r.e) + ":" + Math.round(r.f) + ":" + r.text;
            TextRun prev = kept.get(key);
            if (prev == null) {
                kept.put(key, r);
                continue;
            }
            // An invisible layer followed by the same visible text keeps the visible one.
            if (prev.invisible && !r.invisible) {
                drop.add(prev); //later visible text replaces the invisible layer
                kept.put(key, r);
            }
            else if (r.invisible || (!prev.invisible && prev.colorRgb == r.colorRgb)) {
                drop.add(r); //later invisible twin, or same-color duplicate
            }
        }
        if (!drop.isEmpty())
            runs.removeIf(drop::contains);
    }

    /**
     * Assemble glyphs into runs in draw order. A new run starts on a vertical glyph, a style
     * change, a break in draw sequence or MCID, a position off the previous glyph's pen end,
     * a non-leader glyph after four or more leader chars, or — for strictly placed glyphs —
     * a position that does not fit the run's solved letter and word spacing.
     */
    private static void groupGlyphs(List<Glyph> glyphs, AffineTransform mp, double s, PageModel out) {
        Glyph first = null;
        StringBuilder text = null;
        double penX = 0, penY = 0; //pen reached after the current glyph advances
        // -2 ensures the first glyph can never look consecutive to a previous one.
        int prevSeq = -2;
        int leaderRun = 0; //length of the trailing run of leader chars
        //natural pen position: run start plus the summed glyph advances
        double natX = 0, natY = 0;
        int count = 0, spaces = 0;
        double spacing = 0, wordSpacing = 0; //em/space solved from the run's own positions
        boolean spacingSet = false, wordSpacingSet = false;
        boolean prevSpace = false;
        for (Glyph g : glyphs) {
            boolean curLeader = isLeaderChar(g.u);
            boolean start;
            if (first == null) {
                start = true;
            }
            else if (first.vertical || g.vertical) {
                start = true; //vertical text is never grouped
            }
            else if (!sameStyle(first, g)) {
                start = true;
            }
            else if (g.seq != prevSeq + 1 || first.mcid != g.mcid) {
                start = true; //not drawn consecutively, or in another marked-content sequence
            }
            else {
                // For a 12-unit font the tolerance is 1.81 units off the previous pen end before a
                // new run starts.
                double eps = 0.15 * first.fsUser + 0.01;
                start = Math.abs(g.e - penX) > eps || Math.abs(g.f - penY) > eps; //gap / line break
                // Four or more leader chars followed by text splits the run, so the text after a
                // dot leader is positioned on its own.
                if (!start && !curLeader && leaderRun >= 4)
                    start = true; //text after a dot leader starts its own run
                if (!start && (g.strict || first.strict)) {
                    double ux = first.a, uy = first.b;
                    double len = Math.hypot(ux, uy);
                    //offset from the natural position along the baseline, in em
                    double dev = len > 0
                            ? ((g.e - natX) * ux + (g.f - natY) * uy) / len / first.fsUser : 0;
                    // Mixing strict and non-strict glyphs always breaks the run.
                    if (!g.strict || !first.strict) {
                        start = true; //strict and non-strict glyphs never share a run
                    }
                    else if (prevSpace && !wordSpacingSet) {
                        // The first glyph after a space fixes word spacing from the drift not
                        // explained by letter spacing. For example, dev 0.6 with count 5, spacing
                        // 0.02 and 1 space gives 0.5 em.
                        wordSpacing = (dev - count * spacing) / spaces; //claim the gap as this space's share
                        wordSpacingSet = true;
                    }
                    else if (!prevSpace && !spacingSet) {
                        // The first non-space glyph fixes letter spacing as the average drift per
                        // glyph so far.
                        spacing = (dev - spaces * wordSpacing) / count;
                        spacingSet = true;
                    }
                    else if (Math.abs(dev - count * spacing - spaces * wordSpacing) > 0.03) {
                        start = true; //position does not fit the solved spacing
                    }
                    else if (prevSpace) {
                        // Values that fit are re-solved from the latest glyph, so they track the
                        // average instead of the first sample.
                        wordSpacing = (dev - count * spacing) / spaces;
                    }
                    else {
                        spacing = (dev - spaces * wordSpacing) / count;
                    }
                }
            }
            if (start) {
                // flushRun ignores the null first glyph on the first iteration.
                flushRun(first, text, mp, s, out, penX, penY, prevSeq, spacing, wordSpacing);
                first = g;
                text = new StringBuilder();
                leaderRun = 0;
                natX = g.e;
                natY = g.f;
                count = 0;
                spaces = 0;
                spacing = 0;
                wordSpacing = 0;
                spacingSet = false;
                wordSpacingSet = false;
            }
            text.append(g.u);
            leaderRun = curLeader ? leaderRun + 1 : 0;
            // The advance is the displacement mapped through the glyph matrix. dispX 0.5 at size
            // 12 moves the pen 6 units along x.
            double advX = g.a * g.dispX + g.c * g.dispY;
            double advY = g.b * g.dispX + g.d * g.dispY;
            penX = g.e + advX;
            penY = g.f + advY;
            natX += advX;
            natY += advY;
            count++;
            // Only a single ASCII space counts for word spacing; a no-break space does not.
            prevSpace = " ".equals(g.u);
            if (prevSpace)
                spaces++;
            prevSeq = g.seq;
        }
        flushRun(first, text, mp, s, out, penX, penY, prevSeq, spacing, wordSpacing);
    }

    private static boolean isLeaderChar(String u) {
        if (u == null || u.isEmpty())
            return false;
        for (int i = 0; i < u.length(); i++) {
            char c = u.charAt(i);
            // Dots, spaces, no-break space, middle dot, bullet and one-dot leader count as leader
            // chars. Any other char makes the string a non-leader.
            if (c != '.' && c != ' ' && c != 0xA0 && c != 0xB7 && c != 0x2022 && c != 0x2024)
                return false;
        }
        return true;
    }

    private static boolean sameStyle(Glyph a, Glyph g) {
        if (a.fontId != g.fontId || a.invisible != g.invisible)
            return false;
        // Sizes within 5% group together; 12 and 12.5 still match. The floor of 1 keeps tiny sizes
        // from demanding an exact match.
        if (Math.abs(a.fsUser - g.fsUser) > 0.05 * Math.max(a.fsUser, 1))
            return false;
        // Colour and alpha only matter for visible text.
        if (!a.invisible && (a.colorRgb != g.colorRgb || a.alpha != g.alpha))
            return false;
        // Matrices must agree within 2% of the size, so a rotated or skewed glyph breaks the run.
        double tol = 0.02 * a.fsUser + 0.001;
        return Math.abs(a.a - g.a) <= tol && Math.abs(a.b - g.b) <= tol
                && Math.abs(a.c - g.c) <= tol && Math.abs(a.d - g.d) <= tol;
    }

    /** Emit the glyphs collected since {@code first} as one TextRun in page px. */
    private static void flushRun(Glyph first, StringBuilder text, AffineTransform mp, double s, PageModel out,
                                 double penX, double penY, int lastGlyphSeq, double spacingEm, double wordSpacingEm) {
        if (first == null || text == null || text.length() == 0)
            return;
        // A 12-unit font at 1.333 px per unit gives an em of 16 px.
        double fontEm = s * first.fsUser;
        if (fontEm <= 0)
            return;
        AffineTransform trm = new AffineTransform(first.a, first.b, first.c, first.d, first.e, first.f);
        //CSS px of the run box -> text space: scaled by the em, y flipped, origin moved up by the ascent
        AffineTransform box = new AffineTransform(1.0 / fontEm, 0, 0, -1.0 / fontEm, 0, first.ascentEm);
        //page * Trm * box
        AffineTransform full = new AffineTransform(mp);
        full.concatenate(trm);
        full.concatenate(box);
        TextRun r = new TextRun();
        r.a = full.getScaleX();
        r.b = full.getShearY();
        r.c = full.getShearX();
        r.d = full.getScaleY();
        r.e = full.getTranslateX();
        r.f = full.getTranslateY();
        r.fontEmPx = fontEm;
        //negligible spacing is emitted as 0
        r.letterSpacingPx = Math.abs(spacingEm * fontEm) >= 0.005 ? spacingEm * fontEm : 0;
        r.wordSpacingPx = Math.abs(wordSpacingEm * fontEm) >= 0.005 ? wordSpacingEm * fontEm : 0;
        r.fontId = first.fontId;
        r.colorRgb = first.colorRgb;
        r.alpha = first.alpha;
        r.invisible = first.invisible;
        r.bold = first.bold;
        r.seq = first.seq;
        // For a run of one glyph, lastGlyphSeq may be the previous run's value, so the max keeps
        // seqLast at least seq.
        r.seqLast = Math.max(first.seq, lastGlyphSeq);
        try { //width = start -> pen after the last glyph, in page px
            Point2D p0 = mp.transform(new Point2D.Double(first.e, first.f), null);
            Point2D p1 = mp.transform(new Point2D.Double(penX, penY), null);
            // A transform failure leaves the width at its default.
            r.widthPx = p0.distance(p1);
        }
        catch (Exception ignored) { }
        r.mcid = first.mcid;
        r.text = text.toString().replace('\u00ad', '-'); //soft hyphen shown as a hyphen
        out.runs.add(r);
    }

    // ---- images ----
    static boolean isExtractable(PDImage img) {
        try {
            // Stencil masks are not extracted as images; drawImage declines them when not in a
            // Type3 charproc.
            return img != null && !img.isStencil();
        }
        catch (Exception e) {
            return false;
        }
    }

    /** Whether the current paint has a constant alpha below 1 or a non-normal blend mode. */
    private boolean drawnTranslucently() {
        try {
            // The 0.99 threshold treats an alpha of 0.995 as opaque.
            if (getGraphicsState().getNonStrokeAlphaConstant() < 0.99f)
                return true;
            BlendMode bm = getGraphicsState().getBlendMode();
            return bm != null && bm != BlendMode.NORMAL
                    && bm != BlendMode.COMPATIBLE;
        }
        catch (Exception e) {
            return false;
        }
    }

    /** Whether the image dictionary has an SMask or Mask entry (tested by key, without decoding). */
    private static boolean hasSoftMask(PDImage img) {
        if (img instanceof PDImageXObject) {
            try {
                COSDictionary d = ((PDImageXObject) img).getCOSObject();
                return d.getDictionaryObject(COSName.SMASK) != null
                        || d.getDictionaryObject(COSName.MASK) != null;
            }
            catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public void restoreGraphicsState() {
        super.restoreGraphicsState();
        // Leaving the state level where the text clip was set ends its effect on images.
        if (textClipDepth >= 0 && getGraphicsStackSize() < textClipDepth)
            textClipDepth = -1;
    }

    /** Track transparency groups shown under a constant alpha below 1. */
    @Override
    public void showTransparencyGroup(PDTransparencyGroup form)
            throws IOException {
        boolean faded = false;
        try {
            faded = getGraphicsState().getNonStrokeAlphaConstant() < 0.99f;
        }
        catch (Exception ignored) {
        }
        if (faded) {
            sawFadedGroup = true; //forces rasterizeVectors when vectors are extracted
            fadedGroupDepth++;
        }
        try {
            super.showTransparencyGroup(form);
        }
        finally {
            // Decremented in finally so an error inside the group does not leave later images
            // declined.
            if (faded)
                fadedGroupDepth--;
        }
    }

    @Override
    public void drawImage(PDImage pdImage) {
        // Images inside a Type3 charproc skip every decline check below, because they are the
        // glyph's own ink.
        boolean inType3 = type3Depth > 0;
        //under a text clip: declined
        if (!inType3 && textClipDepth >= 0) {
            recordImageBgBox();
            return;
        }
        if (!inType3 && (!opts.extractImages || !isExtractable(pdImage))) {
            recordImageBgBox();
            return;
        }
        // The mask test is limited to lossy sources; a lossless image with a mask is still
        // captured.
        if (!inType3 && pdImage instanceof PDImageXObject && isLossySource(pdImage) && hasSoftMask(pdImage)) {
            //lossy image with a mask: declined
            recordImageBgBox();
            return;
        }
        if (!inType3 && drawnTranslucently()) {
            recordImageBgBox(); //translucent paint: declined
            return;
        }
        //inside a faded transparency group: declined
        if (!inType3 && fadedGroupDepth > 0) {
            recordImageBgBox();
            return;
        }
        //a clip hiding much of the image is baked in as a crop of the bitmap when it is a single rect
        double[] crop = null;
        // With a single-rect clip the bitmap is cropped. Otherwise an XObject is declined, while
        // an inline image is kept uncropped.
        if (!inType3 && imageClippedAway()) {
            crop = cropRectToClip(); //null: the clip is not a single crop rect
            if (crop == null && pdImage instanceof PDImageXObject) {
                recordImageBgBox();
                return;
            }
        }
        // The seq is taken before decoding, so a failure leaves a gap that also breaks the
        // neighbouring text runs.
        int mySeq = seq++;
        try {
            ImagePlacement im = new ImagePlacement();
            Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
            AffineTransform place = new AffineTransform(
                    ctm.getScaleX(), ctm.getShearY(), ctm.getShearX(), ctm.getScaleY(),
                    ctm.getTranslateX(), ctm.getTranslateY());
            im.seq = mySeq;
            im.mcid = currentMcid();
            boolean captured = false;
            if (crop != null) {
                //crop the decoded bitmap to the clip window and place just that window
                // (crop = fractions of the unit square, v bottom-up; bitmap rows top-down)
                BufferedImage bi = decodeImage(pdImage);
                if (bi == null)
                    return;
                int w = bi.getWidth(), h = bi.getHeight();
                // For crop u 0.25..0.75 on a 100 px wide image, this gives columns 25..75.
                // Clamping keeps at least one column and row in bounds.
                int x0 = clampInt((int) Math.round(crop[0] * w), 0, w - 1);
                int x1 = clampInt((int) Math.round(crop[2] * w), x0 + 1, w);
                // Rows count from the top, so v1 sets the first row. For v 0.1..0.4 on 100 rows,
                // this gives rows 60..90.
                int y0 = clampInt((int) Math.round((1 - crop[3]) * h), 0, h - 1); //top row = 1-v1
                int y1 = clampInt((int) Math.round((1 - crop[1]) * h), y0 + 1, h);
                bi = bi.getSubimage(x0, y0, x1 - x0, y1 - y0);
                //the surviving window in unit-square coords (v = 1 - y/h)
                double au0 = (double) x0 / w, au1 = (double) x1 / w;
                double av0 = 1 - (double) y1 / h, av1 = 1 - (double) y0 / h;
                // The rounded window, not the raw crop, is placed, so the bitmap and its placement
                // match pixel for pixel.
                place.concatenate(new AffineTransform(au1 - au0, 0, 0, av1 - av0, au0, av0));
                setPlacement(im, place);
                encode(bi, im, isLossySource(pdImage));
            }
            else {
                setPlacement(im, place);
                if (!inType3 && pdImage instanceof PDImageXObject
                        && passThroughJpeg((PDImageXObject) pdImage, im)) {
                    captured = true;
                }
                if (!captured) {
                    BufferedImage bi = decodeImage(pdImage);
                    if (bi == null)
                        return;
                    encode(bi, im, isLossySource(pdImage));
                }
            }
            // An image whose encoding produced no bytes is silently dropped.
            if (im.data != null && im.data.length > 0) {
                if (!inType3 && pdImage instanceof PDImageXObject)
                    im.cosId = ((PDImageXObject) pdImage).getCOSObject();
                images.add(im);
            }
        }
        catch (Exception e) { //per-image isolation
            LOG.log(Level.FINE, "image capture failed", e);
        }
    }

    /** Decode the image; a stencil mask is filled with the non-stroking color (black when unreadable). */
    private BufferedImage decodeImage(PDImage pdImage) throws IOException {
        if (pdImage.isStencil()) {
            Color c;
            try {
                c = new Color(getGraphicsState().getNonStrokingColor().toRGB());
            }
            catch (Exception e) {
                c = Color.BLACK;
            }
            // The stencil is painted in the current fill colour, so a black-masked logo keeps its
            // paint colour.
            return PageRenderLimits.decodeStencil(pdImage, c, () -> 1);
        }
        return PageRenderLimits.decodeImage(pdImage, () -> 1);
    }

    /** Store the placement's six affine components. */
    private static void setPlacement(ImagePlacement im, AffineTransform at) {
        im.ca = at.getScaleX();
        im.cb = at.getShearY();
        im.cc = at.getShearX();
        im.cd = at.getScaleY();
        im.ce = at.getTranslateX();
        im.cf = at.getTranslateY();
    }

    private static int clampInt(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * The current clip as crop fractions [u0, v0, u1, v1] of the image's unit square (v bottom-up),
     * or null when the CTM is rotated, sheared or degenerate, the clip is not an Area filling its
     * own bounds, or the trimmed crop is under 2% on an axis.
     */
    private double[] cropRectToClip() {
        try {
            Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
            double a = ctm.getScaleX(), b = ctm.getShearY(), c = ctm.getShearX(), d = ctm.getScaleY();
            double e = ctm.getTranslateX(), f = ctm.getTranslateY();
            // sx and sy are the lengths of the mapped unit axes. A zero scale, or a zero a or d,
            // would divide by zero below.
            double sx = Math.hypot(a, b), sy = Math.hypot(c, d);
            if (sx < 1e-6 || sy < 1e-6 || Math.abs(a) < 1e-6 || Math.abs(d) < 1e-6)
                return null;
            // A shear up to 0.1% of the scale is tolerated as axis-aligned.
            if (Math.abs(b) > 1e-3 * sx || Math.abs(c) > 1e-3 * sy)
                return null; //rotated/sheared CTM: image unit square is not axis-aligned
            Shape clip = ClipSafePageDrawer.clipShape(getGraphicsState());
            if (clip == null)
                return null;
            if (!(clip instanceof Area))
                return null;
            Area clipArea = (Area) clip;
            Rectangle2D cb = clip.getBounds2D();
            //only a clip filling its whole bounds is a single rect
            Area diff = new Area(cb);
            diff.subtract(clipArea);
            if (!diff.isEmpty())
                return null;
            //bounds in the image's unit square
            double u0 = (cb.getMinX() - e) / a, u1 = (cb.getMaxX() - e) / a;
            double v0 = (cb.getMinY() - f) / d, v1 = (cb.getMaxY() - f) / d;
            if (u0 > u1) { double t = u0; u0 = u1; u1 = t; }
            if (v0 > v1) { double t = v0; v0 = v1; v1 = t; }
            //trim to the unit square
            u0 = Math.max(0, u0); v0 = Math.max(0, v0); u1 = Math.min(1, u1); v1 = Math.min(1, v1);
            // A window thinner than 2% of the image on either axis is not cropped.
            if (u1 - u0 < 0.02 || v1 - v0 < 0.02)  //degenerate after trim
                return null;
            return new double[]{u0, v0, u1, v1};
        }
        catch (Exception ex) {
            return null;
        }
    }

    /** Filters at which the stream is read without decoding them (DCT). */
    private static final List<String> DCT_STOP_FILTERS = Arrays.asList(
            COSName.DCT_DECODE.getName(), COSName.DCT_DECODE_ABBREVIATION.getName());

    /**
     * Copy the stored JPEG bytes as they are when a browser can show them unchanged: no Mask,
     * SMask or Decode entry and a browser-safe color space. Any failure falls back to re-encoding.
     */
    private boolean passThroughJpeg(PDImageXObject xo, ImagePlacement im) {
        try {
            // Only images whose stored form is plain JPEG qualify.
            if (!"jpg".equals(xo.getSuffix()))
                return false;
            COSBase mask = xo.getCOSObject().getDictionaryObject(COSName.MASK);
            COSBase smask = xo.getCOSObject().getDictionaryObject(COSName.SMASK);
            if (mask != null || smask != null)
                return false;
            // A Decode array changes sample values, which the raw bytes would not reflect.
            if (xo.getCOSObject().getDictionaryObject(COSName.DECODE) != null)
                return false;
            PDColorSpace cs = xo.getColorSpace();
            if (!isBrowserSafeJpegColorSpace(cs))
                return false; //other color spaces are re-encoded from the decoded image
            byte[] raw;
            // Reading stops at the DCT filter, so outer filters are undone but the JPEG itself
            // stays encoded.
            try (InputStream in = xo.createInputStream(DCT_STOP_FILTERS)) {
                raw = in.readAllBytes();
            }
            if (raw == null || raw.length == 0)
                return false;
            im.data = raw;
            im.ext = "jpg";
            return true;
        }
        catch (Exception e) {
            LOG.log(Level.FINE, "jpeg pass-through failed; will re-encode", e);
            return false;
        }
    }

    /** Device gray/RGB, or ICC-based with 1 or 3 components. */
    private static boolean isBrowserSafeJpegColorSpace(PDColorSpace cs) {
        if (cs instanceof PDDeviceRGB
                || cs instanceof PDDeviceGray) {
            return true;
        }
        if (cs instanceof PDICCBased) {
            int n = ((PDICCBased) cs).getNumberOfComponents();
            // Only 1- or 3-component ICC data is passed through; 4-component data is re-encoded.
            return n == 1 || n == 3;
        }
        return false;
    }

    private void encode(BufferedImage bi, ImagePlacement im, boolean lossySource) throws IOException {
        ImageEncoder.Encoded e =
                ImageEncoder.encodeExtracted(bi, lossySource, opts.backgroundJpegQuality);
        im.data = e.data();
        im.ext = e.ext();
    }

    /** True if the image is stored lossy: a jpg/jpx/jp2 suffix or a DCT/JPX filter. */
    private static boolean isLossySource(PDImage img) {
        try {
            String s = img.getSuffix();
            // The suffix check comes first. When it fails or throws, the Filter entry, a single
            // name or an array, decides.
            if ("jpg".equals(s) || "jpx".equals(s) || "jp2".equals(s)) {
                return true;
            }
        }
        catch (Exception ignored) {
        } // unreadable suffix: fall through to the filter check
        if (img instanceof PDImageXObject) {
            try {
                COSBase f = ((PDImageXObject) img).getCOSObject()
                        .getDictionaryObject(COSName.FILTER);
                if (f instanceof COSName) {
                    return isLossyFilter((COSName) f);
                }
                if (f instanceof COSArray) {
                    for (COSBase b : (COSArray) f) {
                        if (b instanceof COSName && isLossyFilter((COSName) b)) {
                            return true;
                        }
                    }
                }
            }
            catch (Exception ignored) {
            }
        }
        return false;
    }

    private static boolean isLossyFilter(COSName n) {
        String s = n.getName();
        return "DCTDecode".equals(s) || "DCT".equals(s) || "JPXDecode".equals(s);
    }

    // ---- vector paths ----
    @Override
    public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
        addPathPoint(p0.getX(), p0.getY());
        addPathPoint(p1.getX(), p1.getY());
        addPathPoint(p2.getX(), p2.getY());
        addPathPoint(p3.getX(), p3.getY());
        // The rect closes back to its first corner, so that becomes the current point.
        curPoint.setLocation(p0.getX(), p0.getY());
        curSegs.add(new double[]{0, p0.getX(), p0.getY()});
        curSegs.add(new double[]{1, p1.getX(), p1.getY()});
        curSegs.add(new double[]{1, p2.getX(), p2.getY()});
        curSegs.add(new double[]{1, p3.getX(), p3.getY()});
        curSegs.add(new double[]{3});
    }

    /** Intersect the clip with the current path (nothing to do for an empty path). */
    public void clip(int windingRule) {
        // W with no current path leaves the clip unchanged.
        if (curSegs.isEmpty()) {
            return;
        }
        try {
            GeneralPath gp = toGeneralPath(curSegs, windingRule);
            // A path with no segments is not intersected.
            if (!gp.getPathIterator(null).isDone())
                getGraphicsState().intersectClippingPath(gp);
        }
        catch (Exception e) {
            LOG.log(Level.FINE, "clip intersect failed", e);
        }
    }

    /** sub-paths -> GeneralPath */
    private static GeneralPath toGeneralPath(List<double[]> segs, int windingRule) {
        GeneralPath gp = new GeneralPath(windingRule == PathIterator.WIND_EVEN_ODD
                ? GeneralPath.WIND_EVEN_ODD : GeneralPath.WIND_NON_ZERO);
        for (double[] sg : segs) {
            switch ((int) sg[0]) {
                case 0: gp.moveTo(sg[1], sg[2]); break;
                case 1: gp.lineTo(sg[1], sg[2]); break;
                case 2: gp.curveTo(sg[1], sg[2], sg[3], sg[4], sg[5], sg[6]); break;
                case 3: gp.closePath(); break;
            }
        }
        return gp;
    }

    // maintain path state even when vector extraction is off (works for both vector and image paths)
    public void moveTo(float x, float y) {
        addPathPoint(x, y);
        curPoint.setLocation(x, y);
        curSegs.add(new double[]{0, x, y});
    }

    public void lineTo(float x, float y) {
        addPathPoint(x, y);
        curPoint.setLocation(x, y);
        curSegs.add(new double[]{1, x, y});
    }

    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        addPathPoint(x1, y1);
        addPathPoint(x2, y2);
        addPathPoint(x3, y3);
        curPoint.setLocation(x3, y3);
        curSegs.add(new double[]{2, x1, y1, x2, y2, x3, y3});
    }

    /**
     * A copy is returned so callers cannot move the internal current point.
     */
    public Point2D getCurrentPoint() {
        return new Point2D.Double(curPoint.x, curPoint.y);
    }

    public void closePath() {
        curSegs.add(new double[]{3});
    }

    public void endPath() {
        pathEmpty = true;
        curSegs.clear();
    }

    public void strokePath() {
        paint(false, true, PathIterator.WIND_NON_ZERO);
    }

    public void fillPath(int windingRule) {
        paint(true, false, windingRule);
    }

    public void fillAndStrokePath(int windingRule) {
        paint(true, true, windingRule);
    }

    //a shading is not captured: record an unbounded bg box
    public void shadingFill(COSName shadingName) {
        // The current seq is used without incrementing. The box counts as later than every paint
        // captured so far, but not later than the next capture, which gets this same seq. ±1e9
        // covers any page.
        bgBoxes.add(new double[]{seq, -1e9, -1e9, 1e9, 1e9});
        pathEmpty = true;
    }

    private void addPathPoint(double x, double y) {
        // The first point after a paint resets the bbox instead of growing the previous path's
        // bbox.
        if (pathEmpty) {
            pMinX = x;
            pMaxX = x;
            pMinY = y;
            pMaxY = y;
            pathEmpty = false;
        }
        else {
            pMinX = Math.min(pMinX, x);
            pMaxX = Math.max(pMaxX, x);
            pMinY = Math.min(pMinY, y);
            pMaxY = Math.max(pMaxY, y);
        }
    }

    /** A paint not captured as a vector: record its path bbox as a bg box. */
    private void recordVectorPaint() {
        if (!pathEmpty) {
            // Same seq rule as shadings. A path with no points records nothing but is still
            // consumed.
            bgBoxes.add(new double[]{seq, pMinX, pMinY, pMaxX, pMaxY});
        }
        pathEmpty = true; //paint consumes the path
    }

    /** A declined image: record its user-space bounds as a bg box. */
    private void recordImageBgBox() {
        double[] b = imageBoundsPageSpace();
        if (b != null)
            bgBoxes.add(new double[]{seq, b[0], b[1], b[2], b[3]});
    }

    /** The unit-square image's four corners mapped through the CTM: [minX, minY, maxX, maxY] in user
     * space, or null if the CTM is unreadable. Rotation/skew-safe. */
    private double[] imageBoundsPageSpace() {
        try {
            Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
            double a = ctm.getScaleX(), b = ctm.getShearY(), c = ctm.getShearX(), d = ctm.getScaleY();
            double e = ctm.getTranslateX(), f = ctm.getTranslateY();
            // ±1e18 start values are replaced by the first corner.
            double minX = 1e18, minY = 1e18, maxX = -1e18, maxY = -1e18;
            for (double[] p : new double[][]{{0, 0}, {1, 0}, {0, 1}, {1, 1}}) {
                double ux = a * p[0] + c * p[1] + e;
                double uy = b * p[0] + d * p[1] + f;
                minX = Math.min(minX, ux);
                maxX = Math.max(maxX, ux);
                minY = Math.min(minY, uy);
                maxY = Math.max(maxY, uy);
            }
            return new double[]{minX, minY, maxX, maxY};
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Whether the clip hides a notable part of the image: a clip that is not a rectangular Area
     * and does not contain the image bounds, or one leaving less than 70% of the bounds visible.
     */
    private boolean imageClippedAway() {
        try {
            Shape clip = ClipSafePageDrawer.clipShape(getGraphicsState());
            if (clip == null)
                return false; //no clip restricts the image
            double[] b = imageBoundsPageSpace();
            if (b == null)
                return false; //geometry unreadable
            double iw = b[2] - b[0], ih = b[3] - b[1];
            double imgArea = iw * ih;
            if (imgArea <= 0)
                return false;
            Rectangle2D imgRect =
                    new Rectangle2D.Double(b[0], b[1], iw, ih);
            // A non-rectangular clip counts as cutting the image unless it contains the whole
            // image box.
            if ((!(clip instanceof Area) || !((Area) clip).isRectangular())
                    && !clip.contains(imgRect))
                return true;
            //visible share of the image bounds inside the clip bounds
            Rectangle2D cb = clip.getBounds2D();
            double ix = Math.max(b[0], cb.getMinX()), iy = Math.max(b[1], cb.getMinY());
            double ax = Math.min(b[2], cb.getMaxX()), ay = Math.min(b[3], cb.getMaxY());
            double visible = Math.max(0, ax - ix) * Math.max(0, ay - iy);
            // If a clip leaves less than 70% of the image box visible, the image is cut. For
            // example, a 100x100 image with a 100x60 visible area is cut, while 100x80 is not.
            return visible < 0.7 * imgArea;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Capture the current path as a VectorPath when vectors are extracted (or inside a Type3
     * charproc) and the policy allows it; otherwise record its bbox as a bg box. The path is
     * consumed either way.
     */
    private void paint(boolean fill, boolean stroke, int windingRule) {
        boolean extract = opts.extractVectors || type3Depth > 0;
        // Inside charprocs the raster policy is bypassed, because that ink has no other
        // representation.
        if (extract && type3Depth == 0 && VectorPolicy.rasterOnly(getGraphicsState(), fill, stroke))
            extract = false;
        if (extract) {
            if (!curSegs.isEmpty()) {
                PDGraphicsState gs = getGraphicsState();
                VectorPath vp = new VectorPath();
                vp.segs = new ArrayList<>(curSegs);
                vp.evenOdd = windingRule == PathIterator.WIND_EVEN_ODD;
                try {
                    vp.clipArea = ClipSafePageDrawer.clipArea(getGraphicsState());
                }
                catch (Exception ignored) {
                }
                if (fill) {
                    try {
                        vp.fillRgb = gs.getNonStrokingColor().toRGB();
                        vp.fillAlpha = gs.getNonStrokeAlphaConstant();
                    }
                    catch (Exception ignored) {
                    }
                }
                try {
                    BlendMode bm = gs.getBlendMode();
                    vp.blends = bm != null && bm != BlendMode.NORMAL
                            && bm != BlendMode.COMPATIBLE;
                }
                catch (Exception ignored) {
                }
                if (stroke) {
                    try {
                        vp.strokeRgb = gs.getStrokingColor().toRGB();
                        //CTM scale: square root of the determinant
                        Matrix ctm = gs.getCurrentTransformationMatrix();
                        // A uniform scale of 2 gives a determinant of 4 and a scale of 2. A NaN or
                        // zero determinant falls back to 1.
                        double ctmScale = Math.sqrt(Math.abs(ctm.getScaleX() * ctm.getScaleY()
                                - ctm.getShearX() * ctm.getShearY()));
                        if (!(ctmScale > 0))
                            ctmScale = 1;
                        double w = gs.getLineWidth();
                        // A zero width is one device unit. At CTM scale 2 that is 0.5 user units,
                        // which becomes 1 unit times the px factor below.
                        if (w <= 0) w = 1.0 / Math.max(ctmScale, 1e-6); //hairline: one device unit
                        vp.strokeWidthPx = w * ctmScale * opts.pxPerPt;
                        vp.strokeAlpha = gs.getAlphaConstant();
                        float[] da = gs.getLineDashPattern() == null ? null
                                : gs.getLineDashPattern().getDashArray();
                        if (da != null && da.length > 0) {
                            boolean allZero = true;
                            double[] scaled = new double[da.length];
                            for (int k = 0; k < da.length; k++) {
                                // Dash lengths scale like the width. A dash of 3 at CTM scale 1
                                // and 1.333 px per unit becomes 4 px.
                                scaled[k] = da[k] * ctmScale * opts.pxPerPt;
                                if (da[k] != 0) {
                                    allZero = false;
                                }
                            }
                            // An all-zero dash array is drawn as a solid line.
                            if (!allZero) {
                                vp.dash = scaled; //all-zero = solid
                            }
                        }
                    }
                    catch (Exception ignored) {
                    }
                }
                // A path with neither fill nor stroke colour read gets no seq and is dropped.
                if (vp.fillRgb >= 0 || vp.strokeRgb >= 0) {
                    // The seq is taken only for kept paths, so bg boxes and text order stay
                    // consistent with what is emitted.
                    vp.seq = seq++;
                    vp.uMinX = pMinX;
                    vp.uMinY = pMinY;
                    vp.uMaxX = pMaxX;
                    vp.uMaxY = pMaxY;
                    vectorPaths.add(vp);
                }
            }
        }
        else {
            recordVectorPaint();
        }
        // The path is consumed in both branches, so the next path starts empty and its bbox
        // restarts.
        curSegs.clear();
        pathEmpty = true;
    }

    private static void resolveVectors(List<VectorPath> paths, AffineTransform mp, PageModel out) {
        IdentityHashMap<Object, String> clipIds = new IdentityHashMap<>();
        Map<String, String> clipByData = new HashMap<>(); //clips with equal path data share one id
        Point2D.Double p = new Point2D.Double();
        double[] cc = new double[6];
        for (VectorPath vp : paths) {
            PathWriter pw = new PathWriter();
            double[] bb = new double[]{Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (double[] sg : vp.segs) {
                int t = (int) sg[0];
                if (t == 0) { tp(mp, p, sg[1], sg[2]); pw.moveTo(p.x, p.y); ext(bb, p); }
                else if (t == 1) { tp(mp, p, sg[1], sg[2]); pw.lineTo(p.x, p.y); ext(bb, p); }
                else if (t == 2) {
                    // k walks the three control points (1,2), (3,4), (5,6) into cc[0..5].
                    for (int k = 1; k <= 5; k += 2) { tp(mp, p, sg[k], sg[k + 1]); cc[k - 1] = p.x; cc[k] = p.y; ext(bb, p); }
                    pw.curveTo(cc[0], cc[1], cc[2], cc[3], cc[4], cc[5]);
                }
                else if (t == 3) { pw.close(); }
            }
            vp.d = pw.toString();
            // A path with no points keeps the max/min sentinels and gets no bbox.
            if (bb[2] >= bb[0]) {
                vp.bbox = bb;
            }
            // Only Area clips become clipPaths; any other clip object leaves the path unclipped.
            if (vp.clipArea instanceof Area) {
                vp.clipId = clipIdFor((Area) vp.clipArea, mp, out, clipIds, clipByData);
            }
            out.vectors.add(vp);
        }
    }

    /**
     * Id of the clipDefs entry for a clip Area ("c<page>_<n>"), deduped by Area identity and then
     * by path data; null for a clip covering the whole page.
     */
    private static String clipIdFor(Area area, AffineTransform mp, PageModel out,
                                    IdentityHashMap<Object, String> ids, Map<String, String> byData) {
        String id = ids.get(area);
        if (id != null) {
            // An empty id marks a clip already found to cover the full page.
            return id.isEmpty() ? null : id;
        }
        if (isFullPage(area, mp, out)) {
            // An IdentityHashMap cannot tell a null value from a missing key, so "" is stored
            // instead.
            ids.put(area, ""); //dropped marker (null can't be the value)
            return null;
        }
        String data = areaToPath(area, mp);
        String existing = byData.get(data);
        if (existing != null) {
            ids.put(area, existing); //same path, different Area instance
            return existing;
        }
        // Ids are unique within the page because they carry the page index and grow with the map
        // size.
        id = "c" + out.index + "_" + out.clipDefs.size();
        out.clipDefs.put(id, data);
        byData.put(data, id);
        ids.put(area, id);
        return id;
    }

    /** A rectangular clip covering the whole page contributes nothing a clipPath would. */
    private static boolean isFullPage(Area area, AffineTransform mp, PageModel out) {
        if (!area.isRectangular())
            return false;
        Rectangle2D b = area.getBounds2D();
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        double[][] cs = {{b.getMinX(), b.getMinY()}, {b.getMaxX(), b.getMinY()}, {b.getMaxX(), b.getMaxY()}, {b.getMinX(), b.getMaxY()}};
        Point2D.Double q = new Point2D.Double();
        for (double[] c : cs) {
            tp(mp, q, c[0], c[1]);
            minX = Math.min(minX, q.x);
            maxX = Math.max(maxX, q.x);
            minY = Math.min(minY, q.y);
            maxY = Math.max(maxY, q.y);
        }
        // A 2 px slack still counts a clip drawn right at the page edges as the full page.
        double eps = 2;
        return minX <= eps && minY <= eps && maxX >= out.displayWpx - eps && maxY >= out.displayHpx - eps;
    }

    /** A clip Area's outline as SVG path data in page px. */
    private static String areaToPath(Area area, AffineTransform mp) {
        PathWriter pw = new PathWriter();
        Point2D.Double p = new Point2D.Double();
        double[] c = new double[6];
        double[] t = new double[6];
        for (PathIterator it = area.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            // Quadratics use two points, cubics three, and all other segments one. A close segment
            // transforms a stale point but does not use it.
            int npts = type == PathIterator.SEG_QUADTO ? 2 : type == PathIterator.SEG_CUBICTO ? 3 : 1;
            for (int k = 0; k < npts; k++) {
                tp(mp, p, c[k * 2], c[k * 2 + 1]);
                t[k * 2] = p.x;
                t[k * 2 + 1] = p.y;
            }
            if (type == PathIterator.SEG_MOVETO) {
                pw.moveTo(t[0], t[1]);
            }
            else if (type == PathIterator.SEG_LINETO) {
                pw.lineTo(t[0], t[1]);
            }
            else if (type == PathIterator.SEG_QUADTO) {
                pw.quadTo(t[0], t[1], t[2], t[3]);
            }
            else if (type == PathIterator.SEG_CUBICTO) {
                pw.curveTo(t[0], t[1], t[2], t[3], t[4], t[5]);
            }
            else if (type == PathIterator.SEG_CLOSE) {
                pw.close();
            }
        }
        return pw.toString();
    }

    private static void tp(AffineTransform mp, Point2D.Double p, double x, double y) {
        p.setLocation(x, y);
        mp.transform(p, p);
    }

    private static void ext(double[] bb, Point2D.Double p) {
        if (p.x < bb[0]) bb[0] = p.x;
        if (p.y < bb[1]) bb[1] = p.y;
        if (p.x > bb[2]) bb[2] = p.x;
        if (p.y > bb[3]) bb[3] = p.y;
    }

    /** SVG path data with coordinates rounded to 0.1 px; lines to the current point are dropped. */
    private static final class PathWriter {
        private final StringBuilder d = new StringBuilder();
        /**
         * Positions are kept in tenths of a px, so the comparisons in lineTo are exact.
         */
        private long cx, cy; //current point in deci-px

        void moveTo(double x, double y) {
            cx = r(x); cy = r(y);
            d.append('M').append(f(cx)).append(' ').append(f(cy));
        }

        void lineTo(double x, double y) {
            long tx = r(x), ty = r(y);
            // A move along only one axis uses the shorter H or V form. A zero-length line emits
            // nothing.
            if (ty == cy && tx != cx) d.append('H').append(f(tx));
            else if (tx == cx && ty != cy) d.append('V').append(f(ty));
            else if (tx != cx || ty != cy) d.append('L').append(f(tx)).append(' ').append(f(ty));
            cx = tx; cy = ty;
        }

        void quadTo(double x1, double y1, double x2, double y2) {
            d.append('Q').append(f(r(x1))).append(' ').append(f(r(y1)))
                    .append(' ').append(f(r(x2))).append(' ').append(f(r(y2)));
            cx = r(x2); cy = r(y2);
        }

        void curveTo(double x1, double y1, double x2, double y2, double x3, double y3) {
            d.append('C').append(f(r(x1))).append(' ').append(f(r(y1)))
                    .append(' ').append(f(r(x2))).append(' ').append(f(r(y2)))
                    .append(' ').append(f(r(x3))).append(' ').append(f(r(y3)));
            cx = r(x3); cy = r(y3);
        }

        void close() { d.append('Z'); }

        @Override
        public String toString() { return d.toString(); }

        /**
         * 12.34 px becomes 123, and 12.35 becomes 124.
         */
        private static long r(double v) { return Math.round(v * 10.0); }

        /**
         * -123 becomes "-12.3", -5 becomes "-0.5", and 120 becomes "12".
         */
        private static String f(long t) {
            if (t == 0) return "0";
            boolean neg = t < 0;
            long a = neg ? -t : t;
            long i = a / 10, fr = a % 10;
            StringBuilder s = new StringBuilder(8);
            if (neg) s.append('-');
            s.append(i);
            if (fr != 0) s.append('.').append(fr);
            return s.toString();
        }
    }

    /** Whether the image's user-space bounds overlap a bg box recorded after it. */
    private boolean coveredByLaterBackground(ImagePlacement im) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        double[][] unit = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (double[] c : unit) {
            // The corners are the unit square mapped through the user-space placement, before any
            // page transform.
            double x = im.ca * c[0] + im.cc * c[1] + im.ce;
            double y = im.cb * c[0] + im.cd * c[1] + im.cf;
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        for (double[] b : bgBoxes) {
            // A box with the same seq as the image comes from a paint recorded before the image
            // took that seq, so it does not count.
            if (b[0] <= im.seq)
                continue; //earlier bg boxes never cover it
            boolean disjoint = maxX < b[1] || minX > b[3] || maxY < b[2] || minY > b[4];
            if (!disjoint)
                return true; //shares space with a later paint, not necessarily containment, an approximation
        }
        return false;
    }

}
