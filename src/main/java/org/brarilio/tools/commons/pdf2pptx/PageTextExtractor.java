package org.brarilio.tools.commons.pdf2pptx;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.brarilio.tools.commons.misc.CadShxText;
import org.brarilio.tools.commons.misc.ClipSafePageDrawer;
import org.brarilio.tools.commons.misc.GlyphGeometryGuard;
import org.brarilio.tools.commons.misc.PageRenderLimits;
import org.brarilio.tools.commons.misc.PlacedImageTurn;
import org.brarilio.tools.commons.text.IndicVisualOrder;

/**
 * Extracts positioned glyph runs, images and vector paths from one PDF page. Every
 * shown glyph arrives with its full text-rendering matrix. Consecutive glyphs that share
 * a baseline and a style are merged into runs; each run keeps its own matrix so rotated
 * and vertical text stays contiguous, and each image is placed from its CTM mapped into
 * the same page space.
 */
final class PageTextExtractor extends PDFGraphicsStreamEngine {
    private static final Logger LOG = Logger.getLogger(PageTextExtractor.class.getName());
    private static final double IMAGE_DPI = 300.0;

    private final Pdf2PptxOptions opts;
    /** Shared across pages: each distinct font is recorded once, with its used codes. */
    private final FontReg fontReg;

    /** One used font: registry id, font dict, and the glyph codes shown with it. */
    static final class UsedFont {
        final int id;
        final COSDictionary dict;
        final Set<Integer> codes = new HashSet<>();
        UsedFont(int id, COSDictionary dict) {
            this.id = id;
            this.dict = dict;
        }
        PDFont load() {
            try {
                PDFont f = PDFontFactory.createFont(dict);
                return f instanceof PDVectorFont ? f : null;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /** Document-wide registry of the vector fonts used by extracted text. */
    static final class FontReg {
        final Map<COSDictionary, UsedFont> byFont = new LinkedHashMap<>();
        UsedFont get(PDFont font) {
            return byFont.computeIfAbsent(font.getCOSObject(),
                    d -> new UsedFont(byFont.size(), d));
        }
    }

    /** Everything extracted from one page, in top-left page coordinates. */
    static final class PageExtract {
        double widthPt;
        double heightPt;
        final List<PosRun> runs = new ArrayList<>();
        final List<PosImage> images = new ArrayList<>();
        int runCount;
        int rotatedRunCount;
        double vectorCoverage;
        int significantVectorCount;
        boolean hasType3;
        boolean hasMaskedImage;
        boolean hasShading;
        boolean hasPattern;
        boolean hasComplexScript;
        boolean hasTextAsGraphics;
        boolean hasClipText;
        boolean hasMarkupAnnot;
        double imageCoverage;
        double maxImageFrac;
        final List<VectorPath> vectorPaths = new ArrayList<>();
        boolean tooManyVectors;

        boolean needsRaster(Pdf2Pptx.Type3Mode t3) {
            return hasShading || hasPattern || hasMaskedImage || hasMarkupAnnot
                    || hasType3 && t3 == Pdf2Pptx.Type3Mode.RASTER;
        }
    }

    /** Crop-box area in user space, used for vector-coverage and background tests. */
    private final double pageAreaUser;

    // crop box in user space, the outer clip for isFullyClipped
    private final double cropLlx, cropLly, cropW, cropH;

    /** Raw glyphs in user space, in content-stream order. */
    private final List<Glyph> glyphs = new ArrayList<>();
    /** Puts Indic glyphs into visual order. */
    private final IndicVisualOrder<Glyph> indicOrder = new IndicVisualOrder<>(glyphs,
            new IndicVisualOrder.Access<Glyph>() {
                @Override
                public String text(Glyph g) { return g.u; }
                @Override
                public void text(Glyph g, String text) { g.u = text; }
                @Override
                public double x(Glyph g) { return g.e; }
                @Override
                public double y(Glyph g) { return g.f; }
                @Override
                public double size(Glyph g) { return g.fsUser; }
                @Override
                public void keepWithLetter(Glyph mark, Glyph letter) {
                    // Put the mark on the letter's baseline so that it ends just before the
                    // letter's pen end, less its own advance.
                    mark.f = letter.f;
                    double pen = letter.e + letter.a * letter.dispX + letter.c * letter.dispY;
                    // 0.01 em before the letter's pen end, then back by the mark's own advance, so
                    // the mark's pen end lands just short of the letter's.
                    mark.e = pen - 0.01 * mark.fsUser
                            - (mark.a * mark.dispX + mark.c * mark.dispY);
                }
            });
    /** Captured images in content order. */
    private final List<CapturedImage> capturedImages = new ArrayList<>();

    /** Per-font style cache, so {@link FontClassifier} runs once per font. */
    private final Map<PDFont, FontStyle> fontStyleCache = new IdentityHashMap<>();
    private int seq = 0;

    private static final class FontStyle {
        final String family;
        final String generic;
        final boolean bold;
        final boolean italic;
        /** Font descriptor ascent / 1000, clamped. */
        final double ascentFactor;
        FontStyle(String family, String generic, boolean bold, boolean italic,
                double ascentFactor) {
            this.family = family;
            this.generic = generic;
            this.bold = bold;
            this.italic = italic;
            this.ascentFactor = ascentFactor;
        }
    }

    // bounding box of the current path (paint clears the segment list)
    private double pMinX, pMinY, pMaxX, pMaxY;
    private boolean pathEmpty = true;
    // decision signals scored per page
    private double vectorArea = 0;
    private int significantVectorCount = 0;
    private boolean hasType3 = false;
    private boolean hasMaskedImage = false;
    private boolean hasShading = false;
    private boolean hasPattern = false;
    private boolean hasComplexScript = false;
    /** Visible glyphs resolvable to Unicode. */
    private int visGlyphsMapped = 0;
    /** Visible glyphs no text could be resolved for. */
    private int visGlyphsUnmapped = 0;
    /** Text drawn with a clipping render mode. */
    private boolean hasClipText = false;

    /** Segments of the path being built: {type, coords...}, type 0 move, 1 line, 2 curve, 3 close. */
    private final List<double[]> curSegs = new ArrayList<>();

    /** Vector paths captured in content order. */
    private final List<VectorPath> vectorPaths = new ArrayList<>();
    /** Segments captured so far (rasterFallback only) — bounds the capture budget. */
    private long capturedSegments;
    /** Budget hit: further non-cover paths are not captured at all. */
    private boolean vectorCapExceeded;

    // current point of the path being built, in user space
    private double curX, curY, subStartX, subStartY;
    private boolean hasCurrent = false;

    /** The page's normalized /Rotate; JPEG passthrough is only used on unrotated pages. */
    private final int pageRotation;

    private PageTextExtractor(PDPage page, Pdf2PptxOptions opts, FontReg fontReg) {
        super(page);
        this.opts = opts;
        this.fontReg = fontReg;
        // Normalised to 0..359 so negative /Rotate values such as -90 become 270.
        this.pageRotation = ((page.getRotation() % 360) + 360) % 360;
        PDRectangle cb = page.getCropBox();
        // Floored at 1 so coverage ratios stay finite on an empty crop box.
        this.pageAreaUser = Math.max((double) cb.getWidth() * cb.getHeight(), 1.0);
        this.glyphBounds = GlyphGeometryGuard.bounds(cb);
        this.cropLlx = cb.getLowerLeftX();
        this.cropLly = cb.getLowerLeftY();
        this.cropW = cb.getWidth();
        this.cropH = cb.getHeight();
    }

    // plausibility bounds for glyph geometry, derived from the crop box
    private final double[] glyphBounds;

    static PageExtract extract(PDPage page, Pdf2PptxOptions opts, FontReg reg)
            throws IOException {
        PageTextExtractor eng = new PageTextExtractor(page, opts, reg);
        try {
            eng.processPage(page);
        } catch (Exception e) {
            LOG.log(Level.FINE, "page content extraction failed", e);
        }
        // Overlay CAD callouts drawn as SHX glyph paths rather than as text.
        eng.addCadShxText(page);
        // Output page dimensions: swapped for 90/270 rotation.
        PDRectangle cb = page.getCropBox();
        final double llx = cb.getLowerLeftX();
        final double lly = cb.getLowerLeftY();
        final double w = cb.getWidth();
        final double h = cb.getHeight();
        final int rot = ((page.getRotation() % 360) + 360) % 360;
        final boolean swap = (rot == 90 || rot == 270);

        final PageExtract out = new PageExtract();
        out.widthPt = swap ? h : w;
        out.heightPt = swap ? w : h;

        // Floored at 1 so a zero-area crop box cannot divide by zero.
        final double pageAreaUser = Math.max(w * h, 1.0);
        out.vectorCoverage = Math.min(1.0, eng.vectorArea / pageAreaUser);
        out.significantVectorCount = eng.significantVectorCount;
        out.hasType3 = eng.hasType3;
        out.hasMaskedImage = eng.hasMaskedImage;
        out.hasShading = eng.hasShading;
        out.hasPattern = eng.hasPattern;
        out.tooManyVectors = eng.vectorCapExceeded;
        out.hasComplexScript = eng.hasComplexScript;
        // A readable amount of visible text resolved to no Unicode at all: the glyphs render
        // as vector shapes.
        out.hasTextAsGraphics = eng.visGlyphsUnmapped >= 100
                && eng.visGlyphsUnmapped >= eng.visGlyphsMapped;
        out.hasClipText = eng.hasClipText;
        out.hasMarkupAnnot = hasMarkupAnnotation(page);

        // User space (Y-up, cropbox-relative) -> rotated top-left page space.
        final AffineTransform mp = buildPageTransform(rot, w, h, llx, lly);
        eng.groupGlyphs(mp, out);
        eng.resolveImages(mp, rot, out);
        eng.resolveVectors(mp, out);
        // Drop runs that an opaque rectangular fill painted over later.
        dropOccludedRuns(out);

        // How much of the page the images cover, in total and by the largest one.
        final double pageAreaOut = Math.max(out.widthPt * out.heightPt, 1.0);
        double imgAreaSum = 0, imgAreaMax = 0;
        for (PosImage pi : out.images) {
            double a = Math.max(0, pi.width) * Math.max(0, pi.height);
            imgAreaSum += a;
            imgAreaMax = Math.max(imgAreaMax, a);
        }
        out.imageCoverage = Math.min(1.0, imgAreaSum / pageAreaOut);
        out.maxImageFrac = Math.min(1.0, imgAreaMax / pageAreaOut);
        return out;
    }

    // ---------------------------------------------------------------- page transform

    /**
     * Build the user-space -> top-left page transform for the given rotation: rotate
     * (identity at 0), then flip Y and drop the crop-box origin.
     */
    private static AffineTransform buildPageTransform(int rot, double w, double h,
            double llx, double lly) {
        AffineTransform t = new AffineTransform();
        switch (rot) {
            // For 90: x' = h - y, y' = x, so the rotated page spans width h and height w, matching
            // the swapped output size.
            case 90 -> { t.translate(h, 0); t.rotate(Math.toRadians(90)); }
            case 180 -> { t.translate(w, h); t.rotate(Math.toRadians(180)); }
            case 270 -> { t.translate(0, w); t.rotate(Math.toRadians(270)); }
            default -> { /* identity */ }
        }
        // Flip to Y-down after moving the origin to the top edge; the crop-box corner is removed
        // first since transforms apply right to left.
        t.translate(0, h);
        t.scale(1, -1);
        t.translate(-llx, -lly);
        return t;
    }

    /**
     * Whether the page carries at least one annotation likely to be drawn: anything that is
     * not a link, popup or widget and is neither hidden nor no-view.
     */
    private static boolean hasMarkupAnnotation(PDPage page) {
        boolean rendered = false;
        try {
            for (PDAnnotation an : page.getAnnotations()) {
                if (an == null) {
                    continue;
                }
                String st = an.getSubtype();
                // Link, popup and widget annotations and those without a subtype never set the
                // flag.
                if (st == null || st.equals("Link") || st.equals("Popup") || st.equals("Widget")) {
                    continue;
                }
                if (an.isHidden() || an.isNoView()) {
                    continue;
                }
                rendered = true;
                break;
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "annotation scan failed", e);
        }
        return rendered;
    }

    // ---------------------------------------------------------------- text

    /**
     * True when the text contains codepoints of scripts that need shaping — Arabic, Syriac,
     * Indic, Thai, Lao, Tibetan and Arabic presentation forms.
     */
    private static boolean isComplexScript(String text) {
        // Steps by code point so characters outside the BMP are tested whole, not as surrogate
        // halves.
        for (int i = 0; i < text.length();) {
            final int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if ((cp >= 0x0600 && cp <= 0x074F)   // Arabic, Syriac
                    || (cp >= 0x0750 && cp <= 0x08FF) // Arabic supplement/extended
                    || (cp >= 0x0900 && cp <= 0x0DFF) // Devanagari .. Sinhala
                    || (cp >= 0x0E00 && cp <= 0x0FFF) // Thai, Lao, Tibetan
                    || (cp >= 0xFB50 && cp <= 0xFDFF) // Arabic presentation forms-A
                    || (cp >= 0xFE70 && cp <= 0xFEFF)) { // Arabic presentation forms-B
                return true;
            }
        }
        return false;
    }

    /**
     * CAD drawings label callouts with SHX text drawn as vector strokes rather than as
     * text. Add their words as invisible glyphs, away from the page's existing visible text.
     */
    void addCadShxText(PDPage page) {
        // The words are added as invisible text, so only when invisible text is wanted.
        if (!opts.includeInvisibleText) {
            return;
        }
        if (!CadShxText.hasAny(page)) {
            return;
        }
        final List<double[]> pageText = new ArrayList<>();
        for (Glyph g : glyphs) {
            if (!g.invisible) {
                pageText.add(new double[]{g.e, g.f});
            }
        }
        // 0.5 is passed to CadShxText with the visible text origins; its meaning is set in that
        // class.
        for (CadShxText.Word w : CadShxText.words(page, pageText, 0.5)) {
            if (w.outsideCropBox) {
                continue;
            }
            for (CadShxText.Piece c : w.pieces) {
                Glyph g = new Glyph();
                g.u = c.text;
                g.a = w.fontSize;
                // Unrotated matrix with the word size on the diagonal, so the size and pen-advance
                // formulas used for shown glyphs also fit these.
                g.d = w.fontSize;
                g.e = c.x;
                g.f = w.baseline;
                g.fsUser = w.fontSize;
                // dispX is in text space and is multiplied by a, so the advance is divided by the
                // size here to come back out at c.advance.
                g.dispX = c.advance / w.fontSize;
                g.fontFamily = "Arial";
                g.invisible = true; // the drawn SHX strokes stay the visible rendering
                // Each added glyph takes a fresh seq, so an SHX piece continues a run only with
                // the piece added just before it.
                g.seq = seq++;
                glyphs.add(g);
            }
        }
    }

    @Override
    protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement)
            throws IOException {
        // Implausible glyph geometry (e.g. a corrupt font matrix): drop it.
        if (GlyphGeometryGuard.isAbsurd(textRenderingMatrix, displacement, glyphBounds)) {
            return;
        }
        // In VECTOR mode, Type3 glyphs are captured as paths by the engine.
        final boolean type3 = font instanceof PDType3Font;
        if (type3) {
            hasType3 = true;
            // Returns after handing the glyph to the engine, so in VECTOR mode it becomes paths
            // and never a text glyph.
            if (opts.type3Mode == Pdf2Pptx.Type3Mode.VECTOR) {
                try {
                    super.showGlyph(textRenderingMatrix, font, code, displacement);
                } catch (Exception e) {
                    LOG.log(Level.FINE, "type3 glyph capture failed", e);
                }
                return;
            }
            // Otherwise fall through and keep it as a regular positioned glyph.
        }
        try {
            final PDGraphicsState gs = getGraphicsState();
            final PDTextState ts = gs.getTextState();
            final RenderingMode mode = ts.getRenderingMode();
            // Text used as a clipping path.
            if (mode == RenderingMode.FILL_CLIP || mode == RenderingMode.STROKE_CLIP
                    || mode == RenderingMode.FILL_STROKE_CLIP
                    || mode == RenderingMode.NEITHER_CLIP) {
                hasClipText = true;
            }
            // Invisible glyphs are kept only when the options ask for them.
            final boolean invisible = mode == RenderingMode.NEITHER
                    || mode == RenderingMode.NEITHER_CLIP;
            if (invisible && !opts.includeInvisibleText) {
                return;
            }
            // The length of the glyph's vertical axis in user space is taken as the size, so it
            // holds for rotated and sheared text.
            final double fsUser = Math.hypot(textRenderingMatrix.getShearX(),
                    textRenderingMatrix.getScaleY());
            // Zero or negative size would give a degenerate run and divide-by-size tolerances, so
            // the glyph is dropped.
            if (fsUser <= 0) {
                return;
            }
            final String u = GlyphTextResolver.resolve(font, code);
            // Glyphs with no text are dropped but still counted, and hasTextAsGraphics uses that
            // count.
            if (u == null || u.isEmpty()) {
                // Type3 glyphs are not counted as missing Unicode.
                if (!invisible && !type3) {
                    visGlyphsUnmapped++;
                }
                return;
            }
            if (!invisible && !type3) {
                visGlyphsMapped++;
            }
            if (!hasComplexScript && isComplexScript(u)) {
                hasComplexScript = true;
            }
            // Fill colour of visible glyphs; invisible ones stay black.
            int rgb = 0;
            if (!invisible) {
                try {
                    rgb = gs.getNonStrokingColor().toRGB();
                } catch (Exception ignored) {
                    rgb = 0; // colorspace not resolvable -> black
                }
            }
            final FontStyle fst = fontStyle(font);
            final Glyph g = new Glyph();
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
            g.fontGeneric = fst.generic;
            g.ascentFactor = fst.ascentFactor;
            g.bold = fst.bold;
            g.italic = fst.italic;
            g.colorRgb = rgb;
            g.invisible = invisible;
            // Type3 glyphs and non-vector fonts keep fontId and code at their defaults, so those
            // runs carry no codes.
            if (!type3 && fontReg != null && font instanceof PDVectorFont vf) {
                final UsedFont uf = fontReg.get(font);
                uf.codes.add(code);
                g.fontId = uf.id;
                g.code = code;
            }
            g.seq = seq++;
            // Added to the Indic ordering before the list; keepWithLetter may later move a mark
            // onto its letter's origin.
            indicOrder.add(g, font, code, false);
            glyphs.add(g);
        } catch (Exception e) {
            LOG.log(Level.FINE, "glyph capture failed", e);
        }
    }

    /** Per-font style classification, memoised. */
    private FontStyle fontStyle(PDFont font) {
        FontStyle fs = fontStyleCache.get(font);
        if (fs == null) {
            fs = new FontStyle(FontClassifier.familyName(font),
                    FontClassifier.genericFamily(font),
                    FontClassifier.isBold(font),
                    FontClassifier.isItalic(font),
                    ascentFactor(font));
            fontStyleCache.put(font, fs);
        }
        return fs;
    }

    /** Font ascent as a fraction of the em, clamped to 0.88-1.0; 0.9 when unknown. */
    private static double ascentFactor(PDFont font) {
        try {
            final PDFontDescriptor d = font.getFontDescriptor();
            if (d == null) {
                return 0.9;
            }
            // Only 600..1100 is taken as plausible; 750 gives 0.88 after clamping, 950 gives 0.95,
            // and 1200 falls back to 0.9.
            final double a = d.getAscent(); // descriptor units == /1000 em
            if (a >= 600 && a <= 1100) {
                return Math.min(1.0, Math.max(0.88, a / 1000.0));
            }
        } catch (Exception ignored) {
            // fall through to the default
        }
        return 0.9;
    }

    // ---------------------------------------------------------------- grouping

    /**
     * Fold the glyph stream into runs: consecutive glyphs of the same style and font whose
     * origin continues at the previous glyph's pen position.
     */
    private void groupGlyphs(AffineTransform mp, PageExtract out) {
        Glyph first = null;
        StringBuilder text = null;
        List<Integer> codes = null;
        double penX = 0, penY = 0, startX = 0, startY = 0;
        // -2 so that prevSeq + 1 can never equal a real seq of 0 before the first glyph.
        int prevSeq = -2;
        for (Glyph g : glyphs) {
            boolean start;
            if (first == null) {
                start = true;
            } else if (!sameStyle(first, g) || first.fontId != g.fontId
                    || g.seq != prevSeq + 1) {
                // An interleaved path/image paint closes the run.
                start = true;
            } else {
                // Allowed drift between the previous pen end and the next origin: 15% of the size
                // plus 0.01; at 12pt that is 1.81 user units.
                final double eps = 0.15 * first.fsUser + 0.01;
                start = Math.abs(g.e - penX) > eps || Math.abs(g.f - penY) > eps;
            }
            if (start) {
                flushRun(first, text, codes, startX, startY, penX, penY, mp, out, prevSeq);
                first = g;
                text = new StringBuilder();
                codes = new ArrayList<>();
                startX = g.e;
                startY = g.f;
            }
            text.append(g.u);
            if (g.code >= 0) {
                codes.add(g.code);
            }
            // Advance in user space: the displacement mapped through the glyph's matrix, so
            // rotated and vertical text moves along its own direction.
            final double advX = g.a * g.dispX + g.c * g.dispY;
            final double advY = g.b * g.dispX + g.d * g.dispY;
            penX = g.e + advX;
            penY = g.f + advY;
            prevSeq = g.seq;
        }
        flushRun(first, text, codes, startX, startY, penX, penY, mp, out, prevSeq);
    }

    /**
     * Whether two glyphs may share one run: same visibility, weight, slant and family, font
     * sizes within 5%, same colour (when visible) and nearly the same matrix.
     */
    private static boolean sameStyle(Glyph a, Glyph g) {
        if (a.invisible != g.invisible || a.bold != g.bold || a.italic != g.italic) {
            return false;
        }
        if (!a.fontFamily.equals(g.fontFamily)) {
            return false;
        }
        // Sizes within 5% of the larger side, floored at 1: 10pt and 10.4pt share a run, 10pt and
        // 10.6pt do not.
        if (Math.abs(a.fsUser - g.fsUser) > 0.05 * Math.max(a.fsUser, 1.0)) {
            return false;
        }
        if (!a.invisible && a.colorRgb != g.colorRgb) {
            return false;
        }
        // Matrix entries may differ by 2% of the size plus 0.001; at 10pt each of a, b, c, d may
        // differ by 0.201.
        final double tol = 0.02 * a.fsUser + 0.001;
        return Math.abs(a.a - g.a) <= tol && Math.abs(a.b - g.b) <= tol
                && Math.abs(a.c - g.c) <= tol && Math.abs(a.d - g.d) <= tol;
    }

    /**
     * Remove visible text runs whose whole line box lies under an opaque, normally blended,
     * unclipped rectangular fill that was painted after the run's last glyph. Repeated fills
     * of the same rectangle count only on their first paint.
     */
    private static void dropOccludedRuns(PageExtract out) {
        if (out.runs == null || out.runs.isEmpty()) {
            return;
        }
        final List<double[]> covers = new ArrayList<>(); // [minX, minY, maxX, maxY, paintSeq]
        // Earliest paint seq per filled rectangle (quantised to 0.5pt).
        final Map<Long, Integer> rectFirstSeq = new HashMap<>();
        if (out.vectorPaths != null) {
            for (VectorPath vp : out.vectorPaths) {
                if (vp.fillRgb < 0 || vp.d == null) {
                    continue;
                }
                final double[] r = rectPath(vp.d);
                if (r == null) {
                    continue;
                }
                // Key packs the four edges in half-point steps into one long; 731 is the base per
                // edge, so the same rectangle painted twice, within rounding, yields the same key
                // and only its earliest seq survives the merge.
                final long key = ((Math.round(r[0] * 2) * 731L + Math.round(r[1] * 2)) * 731L * 731L)
                        + Math.round(r[2] * 2) * 731L + Math.round(r[3] * 2);
                rectFirstSeq.merge(key, vp.seq, Math::min);
            }
            for (VectorPath vp : out.vectorPaths) {
                // opaque, normally blended, unclipped, exact fills only
                if (vp.fillRgb < 0 || vp.fillAlpha < 0.99 || vp.blends
                        || vp.clipCropped || vp.approx || vp.d == null) {
                    continue;
                }
                final double[] r = rectPath(vp.d);
                if (r == null) {
                    continue;
                }
                // Same key as the first pass, so a fill is matched against the earliest paint of
                // its own rectangle.
                final long key = ((Math.round(r[0] * 2) * 731L + Math.round(r[1] * 2)) * 731L * 731L)
                        + Math.round(r[2] * 2) * 731L + Math.round(r[3] * 2);
                final Integer first = rectFirstSeq.get(key);
                // A later repaint of an earlier rectangle is not a cover; only the first paint can
                // hide text painted before it.
                if (first != null && first < vp.seq) {
                    continue; // a repeat of an earlier fill of the same rectangle
                }
                if (System.getenv("REDDBG") != null) { System.err.printf("REDDBG cover [%.0f,%.0f..%.0f,%.0f] seq=%d rgb=%06x a=%.2f%n", r[0],r[1],r[2],r[3],vp.seq,vp.fillRgb,vp.fillAlpha); }
                covers.add(new double[]{r[0], r[1], r[2], r[3], vp.seq});
            }
        }
        if (covers.isEmpty()) {
            return;
        }
        out.runs.removeIf(r -> {
            if (r.text == null || r.text.isBlank() || r.invisible) {
                return false;
            }
            // line box: ascender above the baseline, a bit below it for descenders
            final double fs = Math.max(r.fontSizePt, 1.0);
            // Line box runs 0.75 em above the baseline and 0.15 em below it in Y-down space; for a
            // 10pt run at y=100 that is 92.5 to 101.5.
            final double top = r.y - 0.75 * fs;
            final double bot = r.y + 0.15 * fs;
            // seqLast is never below seq, but max keeps this correct for runs built without a last
            // seq.
            final int runInk = Math.max(r.seq, r.seqLast);
            for (double[] c : covers) {
                // cover painted strictly after the run's last glyph and spanning its whole box
                if (c[4] > runInk
                        && c[0] <= r.x && c[1] <= top && c[2] >= r.x + r.width && c[3] >= bot) {
                    if (System.getenv("REDDBG") != null) { System.err.printf("REDDBG drop '%s' box=%.0f..%.0f y=%.0f seq=%d COVER=[%.0f,%.0f..%.0f,%.0f] cseq=%.0f%n", r.text.substring(0,Math.min(24,r.text.length())), r.x, r.x+r.width, r.y, r.seq, c[0],c[1],c[2],c[3],c[4]); }
                    // runCount tracks out.runs, so each removal keeps the two in step;
                    // rotatedRunCount is left as is.
                    out.runCount--;
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Parse a path string of {@code M/L/Z} commands back into its bounding box
     * {minX, minY, maxX, maxY}, but only when it describes an axis-aligned rectangle at
     * least 1pt in each direction: 4 to 8 points, each within 0.2pt of the box's edges, no
     * curves and no second move. Anything else returns null.
     */
    private static double[] rectPath(String path) {
        final double[] xs = new double[8];
        final double[] ys = new double[8];
        int n = 0;
        Double px = null;
        // Tokens follow formatCoord's layout: the command letter is glued to the first number and
        // a space sits between numbers.
        for (String tok : path.split("\\s+")) {
            final char c0 = tok.isEmpty() ? ' ' : tok.charAt(0);
            if (c0 == 'C' || c0 == 'c') {
                return null;
            }
            final String num;
            if (c0 == 'M' || c0 == 'L') {
                // A command letter arriving with only an x pending means the pair was split.
                if (px != null) {
                    return null; // command inside an unfinished coordinate pair
                }
                num = tok.substring(1);
            } else if (c0 == 'Z' || c0 == 'z') {
                continue;
            } else {
                num = tok;
            }
            if (num.isEmpty()) {
                continue;
            }
            final double v;
            try {
                v = Double.parseDouble(num);
            } catch (NumberFormatException e) {
                return null;
            }
            if (px == null) {
                px = v;
            } else {
                if (n >= 8) {
                    return null;
                }
                xs[n] = px;
                ys[n] = v;
                n++;
                px = null;
            }
        }
        // Fewer than four points, or a dangling x, is not a rectangle.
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
        if (maxX - minX < 1 || maxY - minY < 1) {
            return null; // degenerate
        }
        // every point must lie on a vertical and a horizontal edge of the box
        for (int i = 0; i < n; i++) {
            // Each point must be within 0.2pt of a vertical and a horizontal edge, so diagonal
            // shapes with the same bounding box are rejected.
            if (Math.min(Math.abs(xs[i] - minX), Math.abs(xs[i] - maxX)) > 0.2
                    || Math.min(Math.abs(ys[i] - minY), Math.abs(ys[i] - maxY)) > 0.2) {
                return null;
            }
        }
        return new double[]{minX, minY, maxX, maxY};
    }

    private void flushRun(Glyph first, StringBuilder text, List<Integer> codes,
            double startX, double startY, double endX, double endY,
            AffineTransform mp, PageExtract out, int lastGlyphSeq) {
        if (first == null || text == null || text.length() == 0) {
            return;
        }
        // Run extent: from the first glyph's origin to the pen position after the last glyph.
        final Point2D s = mp.transform(new Point2D.Double(startX, startY), null);
        final Point2D e = mp.transform(new Point2D.Double(endX, endY), null);
        final double dx = e.getX() - s.getX();
        final double dy = e.getY() - s.getY();
        final double width = Math.hypot(dx, dy);

        final PosRun r = new PosRun();
        r.text = text.toString();
        r.x = s.getX();
        r.y = s.getY(); // baseline, top-left page coords (Y-down)
        r.width = width;
        r.fontSizePt = first.fsUser;
        r.ascentPt = first.ascentFactor * first.fsUser;
        r.fontFamily = first.fontFamily;
        r.fontGeneric = first.fontGeneric;
        r.bold = first.bold;
        r.italic = first.italic;
        r.colorRgb = first.colorRgb;
        r.invisible = first.invisible;
        r.fontId = first.fontId;
        if (codes != null && !codes.isEmpty()) {
            r.codes = codes;
        }
        r.seq = first.seq;
        // Last glyph seq of the run; the cover test in dropOccludedRuns compares against it.
        r.seqLast = Math.max(first.seq, lastGlyphSeq);
        setRunTransform(r, first, mp);
        out.runs.add(r);
        out.runCount++;
        // Rotated when the vertical extent exceeds 35% of the larger of the horizontal extent and
        // the size; a 100pt-wide run may rise by up to 35pt.
        if (Math.abs(dy) > 0.35 * Math.max(Math.abs(dx), first.fsUser)) {
            out.rotatedRunCount++;
        }
    }

    /**
     * Map the run's text-direction vectors into unit vectors in top-left page space: (a,b)
     * along the text and (c,d) towards the text top. Left unset for degenerate matrices.
     */
    private static void setRunTransform(PosRun r, Glyph first, AffineTransform mp) {
        final Point2D ux = mp.deltaTransform(new Point2D.Double(first.a, first.b), null);
        final Point2D uy = mp.deltaTransform(new Point2D.Double(first.c, first.d), null);
        final double lux = Math.hypot(ux.getX(), ux.getY());
        final double luy = Math.hypot(uy.getX(), uy.getY());
        if (lux < 1e-6 || luy < 1e-6) {
            return;
        }
        r.a = ux.getX() / lux;
        r.b = ux.getY() / lux;
        // The glyph's up vector points up in user space; after the Y flip in mp it points down, so
        // it is negated to point toward the text top.
        r.c = -uy.getX() / luy;
        r.d = -uy.getY() / luy;
    }

    // ---------------------------------------------------------------- images

    /** Exportable: an XObject and NOT a stencil (stencil masks are paint, not pictures). */
    private static boolean isExtractable(PDImage img) {
        try {
            return img != null && !img.isStencil() && img instanceof PDImageXObject;
        } catch (Exception e) {
            return false;
        }
    }

    /** A stencil image (/ImageMask): a mask painted with the current fill colour. */
    private static boolean isStencil(PDImage img) {
        try {
            return img != null && img.isStencil();
        } catch (Exception e) {
            return false;
        }
    }

    /** Captures an image XObject with its CTM at paint time; encoding happens in resolveImages. */
    public void drawImage(PDImage pdImage) {
        if (!opts.extractImages) {
            return;
        }
        if (isStencil(pdImage)) {
            // Not exported as a picture; the page is flagged instead.
            hasMaskedImage = true;
            return;
        }
        if (!isExtractable(pdImage)) {
            return;
        }
        // The seq is taken before any early return, so a failed capture still breaks the
        // surrounding text run.
        final int mySeq = seq++;
        try {
            final Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
            final CapturedImage im = new CapturedImage();
            im.ctmScaleX = ctm.getScaleX();
            im.ctmShearY = ctm.getShearY();
            im.ctmShearX = ctm.getShearX();
            im.ctmScaleY = ctm.getScaleY();
            im.ctmTranslateX = ctm.getTranslateX();
            im.ctmTranslateY = ctm.getTranslateY();
            im.seq = mySeq;

            // Placed edge lengths of the image in user space.
            final double dispWpt = Math.hypot(im.ctmScaleX, im.ctmShearY);
            final double dispHpt = Math.hypot(im.ctmShearX, im.ctmScaleY);
            // Stored JPEG bytes are shipped unchanged when possible.
            final byte[] rawJpeg = tryJpegPassthrough(pdImage, im, dispWpt, dispHpt);
            if (rawJpeg != null) {
                im.data = rawJpeg;
                im.ext = "jpg";
                capturedImages.add(im);
                return;
            }
            BufferedImage bi = decodeJpx(pdImage, dispWpt, dispHpt);
            // JPX decoded here counts as lossy; otherwise only a stored JPEG does.
            boolean lossy = bi != null;
            if (bi == null) {
                // Default decode, subsampled to the placed size.
                bi = PageRenderLimits.decodeImage(pdImage,
                        () -> displaySubsampling(pdImage, dispWpt, dispHpt));
                if (bi == null) {
                    return;
                }
                lossy = isJpeg(pdImage);
            }

            // Images with alpha or a /Mask or /SMask are flagged.
            if (bi.getColorModel().hasAlpha()) {
                hasMaskedImage = true;
            } else if (pdImage instanceof PDImageXObject xo
                    && (xo.getCOSObject().containsKey(COSName.MASK)
                    || xo.getCOSObject().containsKey(COSName.SMASK))) {
                hasMaskedImage = true;
            }

            // Encoding is deferred to resolveImages, which needs the final page transform.
            im.lossy = lossy;
            im.bi = bi;
            capturedImages.add(im);
        } catch (Exception e) {
            LOG.log(Level.FINE, "image capture failed", e);
        }
    }

    private static String safeSuffix(PDImageXObject xo) {
        try {
            final String s = xo.getSuffix();
            return s == null ? "" : s;
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean isJpeg(PDImage pdImage) {
        return pdImage instanceof PDImageXObject xo && "jpg".equals(safeSuffix(xo));
    }

    /**
     * Returns the raw DCT-encoded bytes of a stored JPEG that can be shipped unchanged, or
     * null to decode and re-encode instead.
     */
    private byte[] tryJpegPassthrough(PDImage pdImage, CapturedImage im,
            double dispWpt, double dispHpt) {
        if (!(pdImage instanceof PDImageXObject xo)) {
            return null;
        }
        try {
            // Only on unrotated pages, with an upright, axis-aligned placement.
            if (pageRotation != 0) {
                return null;
            }
            final boolean axisAligned = Math.abs(im.ctmShearY) <= 0.001 * Math.max(1.0, Math.abs(im.ctmScaleX))
                    && Math.abs(im.ctmShearX) <= 0.001 * Math.max(1.0, Math.abs(im.ctmScaleY));
            // Negative scales mean a mirrored placement that only the decoded path flips.
            if (!axisAligned || im.ctmScaleX <= 0 || im.ctmScaleY <= 0) {
                return null;
            }
            if (!"jpg".equals(safeSuffix(xo))) {
                return null;
            }
            // Images much larger than needed at IMAGE_DPI are decoded and downscaled instead.
            int tgtW = (int) Math.ceil(Math.max(1.0, dispWpt) / 72.0 * IMAGE_DPI);
            int tgtH = (int) Math.ceil(Math.max(1.0, dispHpt) / 72.0 * IMAGE_DPI);
            if (xo.getWidth() > 0 && xo.getHeight() > 0
                    && Math.min((double) tgtW / xo.getWidth(),
                            (double) tgtH / xo.getHeight()) < 0.85) {
                return null;
            }
            // Decode arrays and masks change what is displayed.
            if (xo.getCOSObject().containsKey(COSName.DECODE)
                    || xo.getCOSObject().containsKey(COSName.MASK)
                    || xo.getCOSObject().containsKey(COSName.SMASK)) {
                return null;
            }
            // Only RGB and gray JPEGs.
            final String cs = xo.getColorSpace() != null ? xo.getColorSpace().getName() : "";
            if (!"DeviceRGB".equals(cs) && !"DeviceGray".equals(cs)) {
                return null;
            }
            // Decode the stream up to, but not including, DCTDecode.
            try (InputStream is = xo.getStream().createInputStream(List.of("DCTDecode"))) {
                final byte[] raw = is.readAllBytes();
                // JPEG data starts with the FF D8 start-of-image marker; anything else is
                // re-encoded instead.
                if (raw.length < 4 || (raw[0] & 0xFF) != 0xFF || (raw[1] & 0xFF) != 0xD8) {
                    return null; // no JPEG SOI marker
                }
                return raw;
            }
        } catch (Throwable t) {
            LOG.log(Level.FINE, "JPEG passthrough failed; decoding instead", t);
            return null;
        }
    }

    /**
     * Decodes a DeviceRGB/DeviceGray JPEG2000 image at a reduced resolution level that still
     * covers its placed size at {@link #IMAGE_DPI}, or returns null to use the default decode.
     */
    private BufferedImage decodeJpx(PDImage pdImage, double dispWpt, double dispHpt) {
        if (!(pdImage instanceof PDImageXObject xo)) {
            return null;
        }
        try {
            final COSBase filters = xo.getCOSObject().getFilters();
            if (filters == null || !filters.toString().contains("JPX")) {
                return null;
            }
            if (xo.getCOSObject().containsKey(COSName.DECODE)
                    || xo.getCOSObject().containsKey(COSName.MASK)
                    || xo.getCOSObject().containsKey(COSName.SMASK)) {
                return null;
            }
            final String cs = xo.getColorSpace() != null ? xo.getColorSpace().getName() : "";
            if (!"DeviceRGB".equals(cs) && !"DeviceGray".equals(cs)) {
                return null;
            }
            final int srcW = xo.getWidth(), srcH = xo.getHeight();
            if (srcW <= 0 || srcH <= 0) {
                return null;
            }

            final int tgtW = (int) Math.ceil(Math.max(1.0, dispWpt) / 72.0 * IMAGE_DPI);
            final int tgtH = (int) Math.ceil(Math.max(1.0, dispHpt) / 72.0 * IMAGE_DPI);
            // Number of halvings that keep the image at or above the target size.
            int reduce = (int) Math.floor(Math.log(
                    Math.min((double) srcW / tgtW, (double) srcH / tgtH)) / Math.log(2));
            // An image already smaller than its target is read at full resolution.
            if (reduce < 0) {
                reduce = 0;
            }
            final Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("jpeg2000");
            if (!it.hasNext()) {
                return null;
            }
            final ImageReader rdr = it.next();
            final byte[] raw;
            try (InputStream is = xo.getCOSObject().createRawInputStream()) {
                raw = is.readAllBytes();
            }
            try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(raw))) {
                rdr.setInput(iis, true, true);
                // Clamp to the resolution levels the reader offers.
                final int levels = rdr.getNumImages(true);
                if (levels > 0 && reduce > levels - 1) {
                    reduce = levels - 1;
                }
                return rdr.read(reduce);
            } finally {
                rdr.dispose();
            }
        } catch (Throwable t) {
            LOG.log(Level.FINE, "reduced JPX decode failed; falling back to default decode", t);
            return null;
        }
    }

    /** Encode a final bitmap: JPEG for opaque lossy sources, else PNG. */
    private void encode(BufferedImage bi, CapturedImage im, boolean lossy) throws IOException {
        // JPEG has no alpha, so images with transparency always become PNG.
        if (lossy && !bi.getColorModel().hasAlpha()) {
            try {
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // 96 is the dpi passed to ImageIOUtil; quality comes from the options.
                ImageIOUtil.writeImage(bi, "jpg", bos, 96, opts.jpegQuality);
                final byte[] data = bos.toByteArray();
                if (data.length > 0) {
                    im.data = data;
                    im.ext = "jpg";
                    return;
                }
            } catch (Exception e) {
                LOG.log(Level.FINE, "JPEG encode failed, falling back to PNG", e);
            }
        }
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", bos);
        im.data = bos.toByteArray();
        im.ext = "png";
    }

    /** Encode and map every captured image into top-left page space. */
    private void resolveImages(AffineTransform mp, int rot, PageExtract out) {
        // Image unit square corners, mapped through the CTM and the page transform.
        final double[][] unit = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (CapturedImage im : capturedImages) {
            if (im.bi == null && im.data == null) {
                continue;
            }
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (double[] cxy : unit) {
                final double ux = im.ctmScaleX * cxy[0] + im.ctmShearX * cxy[1] + im.ctmTranslateX;
                final double uy = im.ctmShearY * cxy[0] + im.ctmScaleY * cxy[1] + im.ctmTranslateY;
                final Point2D p = mp.transform(new Point2D.Double(ux, uy), null);
                minX = Math.min(minX, p.getX());
                maxX = Math.max(maxX, p.getX());
                minY = Math.min(minY, p.getY());
                maxY = Math.max(maxY, p.getY());
            }
            final byte[] data;
            final String ext;

            if (im.data != null) {
                // JPEG passthrough: ship the stored bytes.
                data = im.data;
                ext = im.ext;
            } else {
                BufferedImage bi = im.bi;
                // Same 0.1% shear tolerance as the passthrough test, so the two agree on which
                // placements are upright.
                final boolean axisAligned = Math.abs(im.ctmShearY) <= 0.001 * Math.max(1.0, Math.abs(im.ctmScaleX))
                        && Math.abs(im.ctmShearX) <= 0.001 * Math.max(1.0, Math.abs(im.ctmScaleY));
                if (axisAligned) {
                    // Mirror negative placements, then turn with the page rotation.
                    if (im.ctmScaleX < 0 || im.ctmScaleY < 0) {
                        bi = flipBitmap(bi, im.ctmScaleX < 0, im.ctmScaleY < 0);
                    }
                    if (rot != 0) {
                        bi = rotateBitmap(bi, rot);
                    }
                } else {
                    // Quarter-turn placement: bake the turn into the bitmap.
                    final BufferedImage turned = bakeQuarterTurn(bi, mp, im);
                    if (turned != null) {
                        bi = turned;
                    }
                }
                // Bound the raster to the placed display size at IMAGE_DPI.
                bi = downscaleToDisplay(bi, maxX - minX, maxY - minY);
                final CapturedImage enc = new CapturedImage();
                try {
                    encode(bi, enc, im.lossy);
                } catch (Exception e) {
                    LOG.log(Level.FINE, "deferred image encode failed", e);
                    continue;
                }
                if (enc.data == null || enc.data.length == 0) {
                    continue;
                }
                data = enc.data;
                ext = enc.ext;
            }

            final PosImage pi = new PosImage();
            pi.data = data;
            pi.ext = ext;
            pi.x = minX;
            pi.y = minY;
            pi.width = maxX - minX;
            pi.height = maxY - minY;
            pi.seq = im.seq;
            out.images.add(pi);
        }
        flagStackedFullPageImages(out);
    }

    /** Two or more images each covering at least 80% of the page flag the page as masked. */
    private static void flagStackedFullPageImages(PageExtract out) {
        final double pageArea = Math.max(out.widthPt * out.heightPt, 1.0);
        int fullPage = 0;
        for (PosImage pi : out.images) {
            // At 80%: on a 612x792 page each image needs at least 387,763 square points.
            if (pi.width * pi.height >= 0.80 * pageArea) {
                ++fullPage;
            }
        }
        if (fullPage >= 2) {
            out.hasMaskedImage = true;
        }
    }

    /**
     * Subsampling step (1-8) that keeps the decoded image at or above its placed size at
     * {@link #IMAGE_DPI}. 1 = full resolution.
     */
    private static int displaySubsampling(PDImage pdImage, double wPt, double hPt) {
        final int tw = (int) Math.ceil(wPt / 72.0 * IMAGE_DPI);
        final int th = (int) Math.ceil(hPt / 72.0 * IMAGE_DPI);
        if (tw < 1 || th < 1) {
            return 1;
        }
        // Integer division rounds down, so subsampling never drops below the target; 2400 pixels
        // for a 600 target gives 4, capped at 8.
        final int sub = Math.min(pdImage.getWidth() / tw, pdImage.getHeight() / th);
        return Math.max(1, Math.min(8, sub));
    }

    /**
     * Downscale a decoded bitmap to at most ~{@link #IMAGE_DPI} px/inch at its placed size,
     * by repeated halving and a final bilinear resample. Returns the input untouched when the
     * scale factor would be 0.85 or more.
     */
    private static BufferedImage downscaleToDisplay(BufferedImage bi, double wPt, double hPt) {
        if (bi == null || wPt <= 0 || hPt <= 0) {
            return bi;
        }
        final int tw = (int) Math.ceil(wPt / 72.0 * IMAGE_DPI);
        final int th = (int) Math.ceil(hPt / 72.0 * IMAGE_DPI);
        if (tw < 1 || th < 1) {
            return bi;
        }
        final double s = Math.min((double) tw / bi.getWidth(), (double) th / bi.getHeight());
        if (s >= 0.85) {
            return bi; // not worth a resample
        }
        int nw = Math.max(1, (int) Math.round(bi.getWidth() * s));
        int nh = Math.max(1, (int) Math.round(bi.getHeight() * s));
        BufferedImage src = bi;
        // Repeated factor-2 halving, then one exact resize.
        while (src.getWidth() >= nw * 2 && src.getHeight() >= nh * 2) {
            final int hw = Math.max(nw, src.getWidth() / 2);
            final int hh = Math.max(nh, src.getHeight() / 2);
            src = scaleBitmap(src, hw, hh);
        }
        if (src.getWidth() != nw || src.getHeight() != nh) {
            src = scaleBitmap(src, nw, nh);
        }
        return src;
    }

    /** Bilinear resample helper that preserves alpha. */
    private static BufferedImage scaleBitmap(BufferedImage src, int w, int h) {
        final int type = src.getColorModel().hasAlpha()
                ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        final BufferedImage dst = new BufferedImage(w, h, type);
        final Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return dst;
    }

    /** Mirror a bitmap horizontally, vertically, or both. */
    private static BufferedImage flipBitmap(BufferedImage src, boolean flipH, boolean flipV) {
        if (!flipH && !flipV) {
            return src;
        }
        final int w = src.getWidth();
        final int h = src.getHeight();
        final int type = src.getColorModel().hasAlpha()
                ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        final BufferedImage dst = new BufferedImage(w, h, type);
        final Graphics2D g = dst.createGraphics();
        // Corner swap in the destination mirrors the image without any transform.
        g.drawImage(src, flipH ? w : 0, flipV ? h : 0, flipH ? 0 : w, flipV ? 0 : h, 0, 0, w, h, null);
        g.dispose();
        return dst;
    }

    /**
     * Turn an image placed with a quarter-turn CTM (shears present, diagonal near zero) into
     * its displayed orientation. Returns null when the placement is not a quarter turn.
     */
    static BufferedImage bakeQuarterTurn(BufferedImage src, AffineTransform mp, CapturedImage im) {
        final double bsh = Math.abs(im.ctmShearY);
        final double bsc = Math.abs(im.ctmShearX);
        if (bsh < 1e-6 || bsc < 1e-6) {
            return null;
        }
        // A quarter turn needs near-zero diagonal terms, within 0.1% of the matching shear.
        if (Math.abs(im.ctmScaleX) > 0.001 * Math.max(1.0, bsh)
                || Math.abs(im.ctmScaleY) > 0.001 * Math.max(1.0, bsc)) {
            return null;
        }
        return PlacedImageTurn.toDisplay(
                src, mp, im.ctmScaleX, im.ctmShearY, im.ctmShearX, im.ctmScaleY);
    }

    /** Rotate a bitmap clockwise by a multiple of 90 degrees. */
    private static BufferedImage rotateBitmap(BufferedImage src, int deg) {
        final int a = ((deg % 360) + 360) % 360;
        if (a == 0) {
            return src;
        }
        final int w = src.getWidth();
        final int h = src.getHeight();
        final boolean swap = (a == 90 || a == 270);
        final int type = src.getColorModel().hasAlpha()
                ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        final BufferedImage dst = new BufferedImage(swap ? h : w, swap ? w : h, type);
        final Graphics2D g = dst.createGraphics();
        switch (a) {
            // Same quarter-turn geometry as buildPageTransform, so bitmaps turn the same way as
            // page coordinates.
            case 90 -> { g.translate(h, 0); g.rotate(Math.toRadians(90)); }
            case 180 -> { g.translate(w, h); g.rotate(Math.toRadians(180)); }
            case 270 -> { g.translate(0, w); g.rotate(Math.toRadians(270)); }
            default -> { /* 0 handled above */ }
        }
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return dst;
    }

    // ---------------------------------------------------------------- vectors

    /** A rectangle ({@code re}) is stored as the equivalent closed four-point path. */
    @Override
    public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
        curSegs.add(new double[]{0, p0.getX(), p0.getY()});
        curSegs.add(new double[]{1, p1.getX(), p1.getY()});
        curSegs.add(new double[]{1, p2.getX(), p2.getY()});
        curSegs.add(new double[]{1, p3.getX(), p3.getY()});
        // Closing the rectangle leaves the current point at p0, as the PDF re operator does.
        curSegs.add(new double[]{3});
        addPathPoint(p0.getX(), p0.getY());
        addPathPoint(p1.getX(), p1.getY());
        addPathPoint(p2.getX(), p2.getY());
        addPathPoint(p3.getX(), p3.getY());
        curX = subStartX = p0.getX();
        curY = subStartY = p0.getY();
        hasCurrent = true;
    }

    /** {@code W}/{@code W*}: intersect the graphics state's clip with the current path. */
    @Override
    public void clip(int windingRule) {
        if (curSegs.isEmpty()) {
            return; // no path -> nothing to clip
        }
        try {
            final GeneralPath gp = new GeneralPath(
                    windingRule == PathIterator.WIND_EVEN_ODD
                            ? PathIterator.WIND_EVEN_ODD : PathIterator.WIND_NON_ZERO);
            for (double[] sg : curSegs) {
                final int type = (int) sg[0];
                if (type == 0) {
                    gp.moveTo(sg[1], sg[2]);
                } else if (type == 1) {
                    gp.lineTo(sg[1], sg[2]);
                } else if (type == 2) {
                    gp.curveTo(sg[1], sg[2], sg[3], sg[4], sg[5], sg[6]);
                } else if (type == 3) {
                    gp.closePath();
                }
            }
            // Clipping is applied to the graphics state so later isFullyClipped and clip probes
            // see it; the path itself is still painted or dropped by the following operator.
            getGraphicsState().intersectClippingPath(gp);
        } catch (Exception e) {
            LOG.log(Level.FINE, "clip intersection failed", e);
        }
    }

    // ---- path construction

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
        // Cubic Bezier (seg type 2: ctrl1, ctrl2, end).
        curSegs.add(new double[]{2, x1, y1, x2, y2, x3, y3});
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
        // Close returns the current point to the subpath start, as the PDF close operator does.
        curX = subStartX;
        curY = subStartY;
    }

    @Override
    public void endPath() {
        curSegs.clear();
        pathEmpty = true;
        hasCurrent = false;
    }

    // ---- painting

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
        hasShading = true;
        // Shading inside a path counts that path's box if at least 3 by 3; a bare shading with no
        // path counts as a third of the page.
        if (!pathEmpty) {
            final double w = pMaxX - pMinX;
            final double h = pMaxY - pMinY;
            if (w >= 3 && h >= 3) {
                vectorArea += w * h;
            }
        } else {
            vectorArea += 0.33 * pageAreaUser;
        }
        curSegs.clear();
        pathEmpty = true;
        hasCurrent = false;
    }

    /** Whether the current path's bounding box lies entirely off the crop box or outside the clip. */
    private boolean isFullyClipped() {
        // 1pt margin so a path sitting flush on the clip edge still counts as inside.
        final double m = 1.0;
        final Rectangle2D shape = new Rectangle2D.Double(
                pMinX - m, pMinY - m, (pMaxX - pMinX) + 2 * m, (pMaxY - pMinY) + 2 * m);
        final Rectangle2D page = new Rectangle2D.Double(cropLlx, cropLly, cropW, cropH);
        if (!page.intersects(shape)) {
            return true;
        }
        try {
            final Shape clip = ClipSafePageDrawer.clipShape(getGraphicsState());
            // A null clip means none is set, so the path is treated as visible.
            return clip != null && !clip.intersects(shape);
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether the colour space is a pattern. */
    private static boolean isPattern(PDColorSpace cs) {
        return cs instanceof PDPattern;
    }

    /** Expand the current-path bbox with a user-space point. */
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

    private void paint(boolean fill, boolean stroke, int windingRule) {
        // Drop a path that is fully clipped away.
        if (!pathEmpty && isFullyClipped()) {
            curSegs.clear();
            pathEmpty = true;
            hasCurrent = false;
            return;
        }
        // Capture the path with its paint state.
        if (!curSegs.isEmpty()) {
            final VectorPath vp = new VectorPath();
            vp.segs = new ArrayList<>(curSegs);
            vp.evenOdd = windingRule == PathIterator.WIND_EVEN_ODD;
            final PDGraphicsState gs = getGraphicsState();
            if ((fill && isPattern(gs.getNonStrokingColorSpace()))
                    || (stroke && isPattern(gs.getStrokingColorSpace()))) {
                hasPattern = true;
            }
            if (fill) {
                try {
                    vp.fillRgb = gs.getNonStrokingColor().toRGB();                  // 0xRRGGBB
                } catch (Exception ignored) {
                    // keep the default
                }
                try {
                    vp.fillAlpha = clampAlpha(gs.getNonStrokeAlphaConstant());
                } catch (Exception ignored) {
                    // keep the default
                }
                try {
                    final Shape clipNow = ClipSafePageDrawer.clipShape(gs);
                    if (clipNow != null) {
                        final Rectangle2D cbb = clipNow.getBounds2D();
                        double bx0 = Double.MAX_VALUE, by0 = Double.MAX_VALUE;
                        double bx1 = -Double.MAX_VALUE, by1 = -Double.MAX_VALUE;
                        for (double[] sg : vp.segs) {
                            for (int k = 1; k + 1 < sg.length; k += 2) {
                                bx0 = Math.min(bx0, sg[k]);
                                by0 = Math.min(by0, sg[k + 1]);
                                bx1 = Math.max(bx1, sg[k]);
                                by1 = Math.max(by1, sg[k + 1]);
                            }
                        }
                        // The fill extends beyond the clip's bounds.
                        final double tol = 0.5;
                        if (bx0 < cbb.getX() - tol || by0 < cbb.getY() - tol
                                || bx1 > cbb.getMaxX() + tol || by1 > cbb.getMaxY() + tol) {
                            vp.clipCropped = true;
                        }
                    }
                } catch (Exception ignoredClip) {
                    // clip probe failed: leave clipCropped unset
                }
            }
            try {
                final BlendMode bm = gs.getBlendMode();
                vp.blends = bm != null && bm != BlendMode.NORMAL && bm != BlendMode.COMPATIBLE;
            } catch (Exception ignored) {
                // keep the default
            }
            if (stroke) {
                try {
                    vp.strokeRgb = gs.getStrokingColor().toRGB();
                    // Line width scaled by the CTM's mean scale, in user-space points.
                    final Matrix ctm = gs.getCurrentTransformationMatrix();
                    final double det = Math.abs(ctm.getScaleX() * ctm.getScaleY()
                            - ctm.getShearX() * ctm.getShearY());
                    // Square root of the determinant is the mean scale; a CTM scaling 2 by 0.5
                    // keeps width 1 at 1.
                    final double scale = det > 0 ? Math.sqrt(det) : 1.0;
                    vp.strokeWidthPt = gs.getLineWidth() * scale;
                } catch (Exception ignored) {
                    // keep the defaults
                }
                try {
                    vp.strokeAlpha = clampAlpha(gs.getAlphaConstant());
                } catch (Exception ignored) {
                    // keep the default
                }
            }
            vp.seq = seq++;
            // Bound the path store for raster fallback: past the budget, keep only the
            // paths that may cover text (simple straight-edged fills).
            if (opts.rasterFallback && !vectorCapExceeded) {
                capturedSegments += vp.segs.size();
                // Past 2000 paths, 60,000 segments in total or one path over 4000 segments,
                // capture stops and earlier non-cover paths are dropped as well.
                if (vectorPaths.size() >= Pdf2Pptx.MAX_PATHS || capturedSegments > Pdf2Pptx.MAX_SEGMENTS_TOTAL
                        || vp.segs.size() > Pdf2Pptx.MAX_SEGMENTS_SINGLE) {
                    vectorCapExceeded = true;
                    vectorPaths.removeIf(p -> !isCoverCandidate(p));
                }
            }
            // Once over budget, cover candidates are still kept so text occlusion keeps working.
            if (!vectorCapExceeded || isCoverCandidate(vp)) {
                vectorPaths.add(vp);
            }
        }
        if (!pathEmpty) {
            final double w = pMaxX - pMinX;
            final double h = pMaxY - pMinY;
            // Paths under 3 units on a side are ignored for coverage and count.
            if (w >= 3 && h >= 3) {
                final double area = w * h;
                // Background fills (near-white or nearly page-sized) don't count as content.
                final boolean background = fill && (isLightFill() || area >= 0.9 * pageAreaUser);
                if (!background) {
                    vectorArea += area;
                    ++significantVectorCount;
                }
            }
        }
        curSegs.clear();
        pathEmpty = true;
        hasCurrent = false;
    }

    /** A path that may cover text: a fill made of at most 8 straight-segment points. */
    private static boolean isCoverCandidate(VectorPath p) {
        if (p.fillRgb < 0) {
            return false; // not a fill
        }
        int points = 0;
        for (double[] sg : p.segs) {
            final int t = (int) sg[0];
            if (t == 2) {
                return false; // curve
            }
            // Close segments carry no point and are not counted; a re rectangle has 4 points.
            if (t != 3 && ++points > 8) {
                return false;
            }
        }
        return true;
    }

    /** Clamp an alpha value to [0,1]; out-of-range values (NaN, <0, >1) become opaque. */
    private static double clampAlpha(double a) {
        // NaN fails both comparisons and so becomes 1.
        return (a >= 0.0 && a <= 1.0) ? a : 1.0;
    }

    /**
     * Map each captured path's user-space segments into top-left page space (the same
     * {@code mp} as runs and images) and serialize it as a path string.
     */
    private void resolveVectors(AffineTransform mp, PageExtract out) {
        for (VectorPath vp : vectorPaths) {
            final List<double[]> pts = new ArrayList<>(vp.segs.size());
            final StringBuilder d = new StringBuilder();
            for (double[] sg : vp.segs) {
                final int t = (int) sg[0];
                if (t == 0 || t == 1) {
                    final Point2D p = mp.transform(new Point2D.Double(sg[1], sg[2]), null);
                    pts.add(new double[]{t, p.getX(), p.getY()});
                    d.append(t == 0 ? 'M' : 'L').append(formatCoord(p.getX())).append(' ')
                            .append(formatCoord(p.getY())).append(' ');
                } else if (t == 2) {
                    final Point2D c1 = mp.transform(new Point2D.Double(sg[1], sg[2]), null);
                    final Point2D c2 = mp.transform(new Point2D.Double(sg[3], sg[4]), null);
                    final Point2D e = mp.transform(new Point2D.Double(sg[5], sg[6]), null);
                    pts.add(new double[]{2, c1.getX(), c1.getY(), c2.getX(), c2.getY(), e.getX(), e.getY()});
                    d.append('C').append(formatCoord(c1.getX())).append(' ').append(formatCoord(c1.getY())).append(' ')
                            .append(formatCoord(c2.getX())).append(' ').append(formatCoord(c2.getY())).append(' ')
                            .append(formatCoord(e.getX())).append(' ').append(formatCoord(e.getY())).append(' ');
                } else if (t == 3) {
                    pts.add(new double[]{3});
                    d.append("Z ");
                }
            }
            vp.segsPt = pts;
            vp.d = d.toString().trim();
            // Empty paths are left out of the output.
            if (!pts.isEmpty()) {
                out.vectorPaths.add(vp);
            }
        }
    }

    /** Coordinate text: near-integral values as integers, others with up to 2 decimals. */
    private static String formatCoord(double v) {
        // Values within 0.005 of an integer print as integers; 12.004 gives 12, 12.50 gives 12.5,
        // and -0.3 gives -0.3.
        if (Math.abs(v - Math.rint(v)) < 0.005) {
            return Long.toString(Math.round(v));
        }
        // Locale.ROOT keeps the decimal point a dot, which rectPath's Double.parseDouble requires.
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

    /** True when the non-stroking colour is near-white (a background fill we can ignore). */
    private boolean isLightFill() {
        try {
            final int rgb = getGraphicsState().getNonStrokingColor().toRGB();
            final int r = (rgb >> 16) & 0xFF;
            final int g = (rgb >> 8) & 0xFF;
            final int b = rgb & 0xFF;
            return r >= 240 && g >= 240 && b >= 240;
        } catch (Exception e) {
            return false; // unknown colour space (e.g. pattern) -> don't discount
        }
    }

    /** A captured image: user-space CTM, decoded bitmap or encoded bytes, content-order seq. */
    private static final class CapturedImage {
        double ctmScaleX;
        double ctmShearY;
        double ctmShearX;
        double ctmScaleY;
        double ctmTranslateX;
        double ctmTranslateY;
        BufferedImage bi;
        /** Lossy source (JPEG or JPEG2000): encoded as JPEG when opaque. */
        boolean lossy;
        byte[] data;          // encoded bytes; set directly for JPEG passthrough
        String ext;           // file extension of data
        int seq;
    }
}
