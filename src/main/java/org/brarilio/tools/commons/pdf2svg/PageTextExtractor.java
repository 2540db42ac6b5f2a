package org.brarilio.tools.commons.pdf2svg;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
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

import javax.imageio.ImageIO;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.brarilio.tools.commons.misc.ClipSafePageDrawer;
import org.brarilio.tools.commons.text.IndicVisualOrder;

/**
 * Walks a page's content stream and records, in <em>user space</em>, everything
 * the SVG builder needs to emit real text + images: every visible (and
 * optionally invisible, "OCR") text showing with font, size, colour and
 * position; every decoded image XObject with its placement matrix; and every
 * page-content vector path mapped into the final page frame.
 */
final class PageTextExtractor extends PDFGraphicsStreamEngine {

    // Capture failures are logged at FINE only.
    private static final Logger LOG = Logger.getLogger(PageTextExtractor.class.getName());

    private final Pdf2SvgOptions opts;

    /** Area of the cropbox in user space, used to recognise full-bleed backgrounds. */
    private final double pageAreaUser;

    /** Cropbox bounds in user space, used to judge whether a clip is restrictive. */
    private final double cbMinX, cbMinY, cbMaxX, cbMaxY;

    private final List<Glyph> glyphs = new ArrayList<>();
    /** Reorders Indic glyphs to visual order. */
    private final IndicVisualOrder<Glyph> indicOrder = new IndicVisualOrder<>(glyphs,
            new IndicVisualOrder.Access<>() {
                @Override public String text(final Glyph g) { return g.u; }
                @Override public void text(final Glyph g, final String t) { g.u = t; }
                @Override public double x(final Glyph g) { return g.e; }
                @Override public double y(final Glyph g) { return g.f; }
                @Override public double size(final Glyph g) { return g.fsUser; }

                @Override public void keepWithLetter(final Glyph mark, final Glyph letter) {
                    mark.f = letter.f; // same baseline

                    // Pen position after the letter: its origin plus its advance, with the
                    // displacement run through the letter's text rendering matrix.
                    final double pen = letter.e + letter.a * letter.dispX + letter.c * letter.dispY;

                    // Puts the mark so that its own advance ends just before the letter's pen,
                    // shifted back by one percent of its size. The mark then lands over the end of
                    // the letter rather than before it.
                    mark.e = pen - 0.01 * mark.fsUser
                            - (mark.a * mark.dispX + mark.c * mark.dispY);
                }
            });

    private final List<CapturedImage> capturedImages = new ArrayList<>();
    private final Map<PDFont, FontStyle> fontStyleCache = new IdentityHashMap<>();

    /** identity of a PDFont → its embedded font slot (first seen). */
    private final Map<PDFont, UsedFont> fontReg = new IdentityHashMap<>();
    /** insertion order of the embedded fonts actually used. */
    private final List<UsedFont> fontsUsed = new ArrayList<>();
    /** document-order counter shared by glyphs, images and vector paths. */
    private int seq = 0;

    private double pMinX, pMinY, pMaxX, pMaxY;
    private boolean pathEmpty = true;
    private double vectorArea = 0d;
    private int significantVectorCount = 0;
    private boolean hasType3 = false;
    private boolean hasMaskedImage = false;
    private boolean hasShading = false; // sh + shading patterns
    private boolean hasPattern = false;    // pattern fills/strokes
    private boolean hasBareJpeg = false; // JPEG without an Adobe/JFIF colour marker
    private boolean hasSoftMask = false; // active soft mask
    private boolean hasClippedImage = false; // image drawn through a restrictive clip
    private boolean hasTextClip = false; // a text clip render mode
    private boolean hasStencilImage = false; // 1-bit stencil mask painted as a fill
    private int gradientStripImages = 0;     // thin gradient-fill raster strips (axial fades)

    private final List<double[]> curSegs = new ArrayList<>();
    private final List<VectorPath> vectorPaths = new ArrayList<>();

    private PageTextExtractor(final PDPage page, final Pdf2SvgOptions opts) {
        super(page);
        this.opts = opts;
        final PDRectangle cb = page.getCropBox();
        this.pageAreaUser = Math.max((double) cb.getWidth() * cb.getHeight(), 1d);
        this.cbMinX = cb.getLowerLeftX();
        this.cbMinY = cb.getLowerLeftY();
        this.cbMaxX = cb.getUpperRightX();
        this.cbMaxY = cb.getUpperRightY();
    }

    static final class PageExtract {
        double widthPt;              // page width in points
        double heightPt;             // page height in points
        final List<PosRun> runs = new ArrayList<>();
        final List<PosImage> images = new ArrayList<>();
        int runCount;                // text runs
        int rotatedRunCount;         // non-horizontal runs
        double vectorCoverage;       // fraction of page covered by vector art
        int significantVectorCount;  // foreground vector paths observed
        boolean hasType3;            // Type3 glyphs seen on this page
        boolean hasMaskedImage;      // a Mask/SMask/ColorKey image or an image with alpha
        boolean hasShading;          // smooth-shading fill seen
        boolean hasPattern;          // pattern fill/stroke
        boolean hasBareJpeg;         // a JPEG with no Adobe/JFIF colour marker
        boolean hasSoftMask;         // an active soft mask seen
        boolean hasClippedImage;     // an image drawn inside a restrictive clip
        boolean hasTextClip;         // text clip render mode
        boolean hasStencilImage;     // 1-bit stencil mask painted as a flat-colour fill
        int gradientStripImages;     // thin gradient-fill raster strips (axial fades)
        double imageCoverage;        // area-weighted image coverage
        double maxImageFrac;         // largest single image / page area
        final List<VectorPath> vectorPaths = new ArrayList<>();
        List<UsedFont> fonts = new ArrayList<>();
        final List<Link> links = new ArrayList<>();
        /** clip-path defs (id→path data) referenced by vector paths. */
        final LinkedHashMap<String, String> clipDefs = new LinkedHashMap<>();
        /** Image count from which a page is flattened to a raster. */
        private static final int FLATTENED_IMAGE_TILES = 100;

        /**
         * True when the page holds content the vector SVG cannot reproduce
         * faithfully, so it should be flattened to a single full-page raster.
         */
        boolean needsRaster(final Pdf2Svg.Type3Mode t3) {
            // Any of these features forces the whole page to a raster, because the vector SVG path
            // cannot draw it correctly.
            return hasShading                                         // sh + shading pattern
                    || hasMaskedImage                                 // a Mask/SMask image (clip/mask)
                    || hasPattern                                     // pattern fill/stroke
                    || hasBareJpeg                                    // JPEG without a colour-space marker
                    || hasSoftMask
                    || hasClippedImage                                // image under a restrictive clip
                    || hasStencilImage                                // 1-bit stencil-masked fill
                    || (hasTextClip && !images.isEmpty())             // text clip on a page with images
                    || gradientStripImages >= 3                       // ≥3 thin gradient-fill raster strips
                    || images.size() >= FLATTENED_IMAGE_TILES         // many independent pieces
                    || (hasType3 && t3 == Pdf2Svg.Type3Mode.RASTER);  // type-3 glyphs routed to raster
        }
    }

    /** An embedded font slot: the PDFont plus the glyph codes drawn with it. */
    static final class UsedFont {
        final int id;
        final PDFont font;
        final PDVectorFont vfont;
        /** glyph codes (PDFBox Font char codes) drawn with this font, deduped. */
        final Set<Integer> codes = new HashSet<>();

        UsedFont(final int id, final PDFont font, final PDVectorFont vfont) {
            this.id = id;
            this.font = font;
            this.vfont = vfont;
        }
    }

    static PageExtract extract(final PDPage page, final Pdf2SvgOptions opts) throws IOException {
        final PageTextExtractor eng = new PageTextExtractor(page, opts);
        try {
            eng.processPage(page);
        } catch (final Exception e) {
            // Continue with whatever was captured before the failure.
            LOG.log(Level.FINE, "page content extraction failed", e);
        }

        final PDRectangle cb = page.getCropBox();
        final double llx = cb.getLowerLeftX();
        final double lly = cb.getLowerLeftY();
        final double w = cb.getWidth();
        final double h = cb.getHeight();
        // Folds any /Rotate, including negative values, into 0..359. Example: -90 becomes 270.
        final int rot = ((page.getRotation() % 360) + 360) % 360;
        // At a quarter turn the output page swaps its width and height.
        final boolean swap = rot == 90 || rot == 270;

        final PageExtract out = new PageExtract();
        out.widthPt = swap ? h : w;
        out.heightPt = swap ? w : h;
        final double pageAreaUser = Math.max(w * h, 1d);
        // Coverage is capped at 1 because overlapping bounding boxes are summed and can add up to
        // more than the page.
        out.vectorCoverage = Math.min(1d, eng.vectorArea / pageAreaUser);
        out.significantVectorCount = eng.significantVectorCount;
        out.hasType3 = eng.hasType3;
        out.hasMaskedImage = eng.hasMaskedImage;
        out.hasShading = eng.hasShading;
        out.hasPattern = eng.hasPattern;
        out.hasBareJpeg = eng.hasBareJpeg;
        out.hasSoftMask = eng.hasSoftMask;
        out.hasClippedImage = eng.hasClippedImage;
        out.hasTextClip = eng.hasTextClip;
        out.hasStencilImage = eng.hasStencilImage;
        out.gradientStripImages = eng.gradientStripImages;
        out.fonts = eng.fontsUsed;

        final AffineTransform mp = buildPageTransform(rot, w, h, llx, lly);
        // Glyphs are grouped before occlusion, and vectors are resolved before it, because
        // dropOccludedRuns needs both the runs and the SVG path data.
        eng.groupGlyphs(mp, out);
        eng.resolveImages(mp, out);
        eng.resolveVectors(mp, out);
        // Drop text runs that an opaque rectangle painted later covers completely.
        dropOccludedRuns(out);
        extractLinks(page, mp, out);

        final double pageAreaOut = Math.max(out.widthPt * out.heightPt, 1d);
        double imgAreaSum = 0d;
        double imgAreaMax = 0d;
        for (final PosImage pi : out.images) {
            // Negative sizes are clamped to zero so that they cannot reduce the sums.
            final double area = Math.max(0d, pi.width) * Math.max(0d, pi.height);
            imgAreaSum += area;
            imgAreaMax = Math.max(imgAreaMax, area);
        }
        out.imageCoverage = Math.min(1d, imgAreaSum / pageAreaOut);
        out.maxImageFrac = Math.min(1d, imgAreaMax / pageAreaOut);
        return out;
    }

    /**
     * User-space → final-page-space (SVG, Y-down) affine: undo the page's
     * cropbox origin (LL → 0,0), flip Y, then rotate about the rotated page
     * box to honour {@code /Rotate}.
     */
    private static AffineTransform buildPageTransform(final int rot, final double w, final double h,
                                                      final double llx, final double lly) {
        final AffineTransform t = new AffineTransform();
        // Rotate about the rotated-page origin so content stays inside the box.
        switch (rot) {
            case 90:
                // Each translate moves the rotated box back into the positive quadrant. Example:
                // at 90 degrees a point (x,y) is rotated to (-y,x), and the shift by h brings it
                // back to h-y.
                t.translate(h, 0d);
                t.rotate(Math.toRadians(90d));
                break;
            case 180:
                t.translate(w, h);
                t.rotate(Math.toRadians(180d));
                break;
            case 270:
                t.translate(0d, w);
                t.rotate(Math.toRadians(270d));
                break;
            default:
                break;
        }
        // now working in un-rotated page space: flip Y and shift by the origin.
        t.translate(0d, h);
        t.scale(1d, -1d);
        t.translate(-llx, -lly);
        return t;
    }

    /**
     * Collect the page's {@code /Link} annotations that carry a {@code /A}
     * URI action, mapping their {@code /Rect} into SVG page space. Hidden
     * annotations are skipped; rects are normalised to a positive
     * width/height after the Y-flip via the four mapped corners' min/max.
     */
    private static void extractLinks(final PDPage page, final AffineTransform mp, final PageExtract out) {
        try {
            for (final PDAnnotation annot : page.getAnnotations()) {
                if (!(annot instanceof PDAnnotationLink)
                        || annot.isHidden()) {
                    continue;
                }
                final PDAnnotationLink link
                        = (PDAnnotationLink) annot;
                final String href = uriOf(link);
                final PDRectangle rect = link.getRectangle();
                if (href == null || rect == null) {
                    continue;
                }
                // A /Rect is axis-aligned in user space; transform all four
                // corners (mp can rotate/flip) and take the bounding box.
                final double[] xs = {rect.getLowerLeftX(), rect.getUpperRightX()};
                final double[] ys = {rect.getLowerLeftY(), rect.getUpperRightY()};
                double minX = Double.MAX_VALUE;
                double minY = Double.MAX_VALUE;
                double maxX = -Double.MAX_VALUE;
                double maxY = -Double.MAX_VALUE;
                for (final double ux : xs) {
                    for (final double uy : ys) {
                        final Point2D p = mp.transform(new Point2D.Double(ux, uy), null);
                        minX = Math.min(minX, p.getX());
                        maxX = Math.max(maxX, p.getX());
                        minY = Math.min(minY, p.getY());
                        maxY = Math.max(maxY, p.getY());
                    }
                }
                final Link l = new Link();
                l.href = href;
                l.x = minX;
                l.y = minY;
                l.width = maxX - minX;
                l.height = maxY - minY;
                // Links smaller than half a unit in either direction are dropped.
                if (l.width > 0.5d && l.height > 0.5d) {
                    out.links.add(l);
                }
            }
        } catch (final Exception e) {
            LOG.log(Level.FINE, "link extraction failed", e);
        }
    }

    /** The {@code URI} of a {@code /A} action, or null (other actions ignored). */
    private static String uriOf(final PDAnnotationLink link) {
        try {
            final PDAction action = link.getAction();
            if (!(action instanceof PDActionURI)) {
                return null;
            }
            final String u = ((PDActionURI) action).getURI();
            // Blank URIs count as absent, and surrounding whitespace is trimmed.
            return u == null || u.isBlank() ? null : u.trim();
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Per-glyph hook. Captures text geometry, style and, depending on the font
     * mode, the embedded-font code or the glyph outline. Type3 glyphs are drawn
     * through PDFBox's path callbacks in SVG mode instead.
     */
    @Override
    protected void showGlyph(final Matrix textRenderingMatrix, final PDFont font, final int code,
                             final Vector displacement) throws IOException {
        // Type3: glyphs are vector programs (PDFBox path callbacks). Capture
        // them as ordinary fills in SVG mode; their text is kept only as
        // invisible text when requested.
        if (font instanceof PDType3Font) {
            hasType3 = true;
            if (opts.type3Mode == Pdf2Svg.Type3Mode.SVG) {
                try {
                    // Lets PDFBox run the Type3 glyph program. Its paths come back through
                    // moveTo/lineTo/fill and are recorded as vector paths.
                    super.showGlyph(textRenderingMatrix, font, code, displacement);
                } catch (final Exception e) {
                    LOG.log(Level.FINE, "type3 glyph capture failed", e);
                }
            }
            if (opts.includeInvisibleText) {
                // Type3 text is always invisible, with colour 0, and never has a font code or
                // outline.
                captureType3Text(textRenderingMatrix, font, code, displacement);
            }
            return;
        }

        try {
            final PDGraphicsState gs = getGraphicsState();
            final PDTextState ts = gs.getTextState();
            final RenderingMode mode = ts.getRenderingMode();

            // A text-clipping render mode is in force.
            if (mode.isClip()) {
                hasTextClip = true;
            }

            // NEITHER and NEITHER_CLIP paint nothing, and are kept only as searchable OCR text
            // when the options ask for it.
            final boolean invisible = mode == RenderingMode.NEITHER || mode == RenderingMode.NEITHER_CLIP;
            if (invisible && !opts.includeInvisibleText) {
                return;
            }

            // text-space size mapped to user-space points (ignores page scale).
            final double fsUser = Math.hypot(textRenderingMatrix.getShearX(), textRenderingMatrix.getScaleY());
            if (fsUser <= 0d) {
                return;
            }

            String u = GlyphTextResolver.resolve(font, code);
            // The empty string is kept as the text, so the glyph still gives a code or outline and
            // still advances the pen for grouping.
            if (u == null || u.isEmpty()) {
                // No extractable text: keep the glyph only when it can still be
                // drawn from an embedded or Standard-14 vector font.
                boolean canDraw = opts.fontMode != Pdf2Svg.FontMode.SUBSTITUTE
                        && font instanceof PDVectorFont && isEmbeddable(font);
                if (!canDraw) {
                    return;
                }
                u = "";
            }

            // Invisible (OCR) text paints nothing, so skip the colour read.
            int rgb = 0;
            if (!invisible) {
                try {
                    rgb = gs.getNonStrokingColor().toRGB();
                } catch (final Exception ignored) {
                    // Unreadable colour → black.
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
            g.bold = fst.bold;
            g.italic = fst.italic;
            g.colorRgb = rgb;
            g.invisible = invisible;

            // EMBED registers the glyph code with its font slot; OUTLINE records
            // the glyph outline in user space.
            if (font instanceof PDVectorFont && isEmbeddable(font)) {
                if (opts.fontMode == Pdf2Svg.FontMode.EMBED) {
                    final UsedFont uf = registerFont(font, (PDVectorFont) font);
                    g.fontId = uf.id;
                    g.code = code;
                    uf.codes.add(code);
                } else if (opts.fontMode == Pdf2Svg.FontMode.OUTLINE) {
                    g.outline = glyphOutlineUser(font, (PDVectorFont) font, code, textRenderingMatrix);
                }
            }

            // One shared counter orders glyphs, images and paths together, which the occlusion and
            // run-splitting checks rely on.
            g.seq = seq++;
            // The glyph goes to the Indic reorderer before it is appended to the list.
            indicOrder.add(g, font, code, false);
            glyphs.add(g);
        } catch (final Exception e) {
            LOG.log(Level.FINE, "glyph capture failed", e);
        }
    }

    private void captureType3Text(final Matrix trm, final PDFont font, final int code,
                                  final Vector displacement) {
        try {
            final String u = GlyphTextResolver.resolve(font, code);
            if (u == null || u.isEmpty()) {
                return;
            }
            final double fsUser = Math.hypot(trm.getShearX(), trm.getScaleY());
            if (fsUser <= 0d) {
                return;
            }
            final FontStyle fst = fontStyle(font);
            final Glyph g = new Glyph();
            g.u = u;
            g.a = trm.getScaleX();
            g.b = trm.getShearY();
            g.c = trm.getShearX();
            g.d = trm.getScaleY();
            g.e = trm.getTranslateX();
            g.f = trm.getTranslateY();
            g.fsUser = fsUser;
            g.dispX = displacement.getX();
            g.dispY = displacement.getY();
            g.fontFamily = fst.family;
            g.fontGeneric = fst.generic;
            g.colorRgb = 0;
            g.invisible = true;
            g.seq = seq++;
            glyphs.add(g);
        } catch (final Exception e) {
            LOG.log(Level.FINE, "type3 text capture failed", e);
        }
    }

    /* ---- embedded-font registry (EMBED mode) ---------------------------- */

    private UsedFont registerFont(final PDFont font, final PDVectorFont vf) {
        UsedFont uf = fontReg.get(font);
        if (uf == null) {
            // The slot id is the position in fontsUsed, so ids are dense and follow first use.
            uf = new UsedFont(fontsUsed.size(), font, vf);
            fontReg.put(font, uf);
            fontsUsed.add(uf);
        }
        return uf;
    }

    /**
     * A font the converter can draw from its own program: one with an
     * embedded program, or one of the Standard-14 fonts.
     */
    private static boolean isEmbeddable(final PDFont font) {
        return isEmbedded(font) || isStandard14(font);
    }

    /**
     * The font's base name (any {@code XXXXXX+} subset tag stripped) is one of
     * the Standard-14 fonts.
     */
    private static boolean isStandard14(final PDFont font) {
        try {
            String n = font.getName();
            if (n == null || n.isEmpty()) {
                return false;
            }
            // A subset tag is six characters followed by '+', so the base name starts at index 7.
            if (n.length() > 7 && n.charAt(6) == '+') {
                n = n.substring(7);
            }
            return Standard14Fonts.containsName(n);
        } catch (final Exception e) {
            return false;
        }
    }

    /** True when the font has an embedded font program (FontFile*). */
    private static boolean isEmbedded(final PDFont font) {
        try {
            final COSDictionary dict = font.getCOSObject();
            // Type0 fonts keep the descriptor on the first descendant font, so that one is checked
            // when the top-level dict has none.
            COSDictionary fd = dict.getCOSDictionary(COSName.FONT_DESC);
            if (fd == null) {
                final COSBase desc = dict.getDictionaryObject(COSName.DESCENDANT_FONTS);
                if (desc instanceof COSArray) {
                    final COSArray arr = (COSArray) desc;
                    if (arr.size() > 0 && arr.getObject(0) instanceof COSDictionary) {
                        final COSDictionary cid = (COSDictionary) arr.getObject(0);
                        fd = cid.getCOSDictionary(COSName.FONT_DESC);
                    }
                }
            }
            if (fd == null) {
                return false;
            }
            return fd.getDictionaryObject(COSName.getPDFName("FontFile")) instanceof COSStream
                    || fd.getDictionaryObject(COSName.getPDFName("FontFile2")) instanceof COSStream
                    || fd.getDictionaryObject(COSName.getPDFName("FontFile3")) instanceof COSStream;
        } catch (final Exception e) {
            return false;
        }
    }

    /** Normalized glyph outline → user-space path (OUTLINE mode). */
    private static GeneralPath glyphOutlineUser(final PDFont font, final PDVectorFont vf, final int code,
                                                final Matrix trm) {
        try {
            final GeneralPath norm = vf.getNormalizedPath(code);
            if (norm == null) {
                return null;
            }
            final GeneralPath gp = new GeneralPath(norm);
            final AffineTransform at = trm.createAffineTransform();
            // The font matrix comes after the text rendering matrix, mapping glyph units to text
            // space and then to user space.
            at.concatenate(font.getFontMatrix().createAffineTransform());
            gp.transform(at);
            return gp;
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Cached family/bold/italic for a PDFont, keyed by {@code PDFont} identity
     * so the classifier runs once per distinct font.
     */
    private FontStyle fontStyle(final PDFont font) {
        FontStyle fs = fontStyleCache.get(font);
        if (fs == null) {
            fs = new FontStyle(FontClassifier.familyName(font),
                    FontClassifier.genericFamily(font),
                    FontClassifier.isBold(font),
                    FontClassifier.isItalic(font));
            fontStyleCache.put(font, fs);
        }
        return fs;
    }

    private static final class FontStyle {
        final String family;
        final String generic;
        final boolean bold;
        final boolean italic;

        FontStyle(final String family, final String generic, final boolean bold, final boolean italic) {
            this.family = family;
            this.generic = generic;
            this.bold = bold;
            this.italic = italic;
        }
    }

    /**
     * Merge the glyph stream into runs, splitting on style or font-slot change,
     * a break in document order, or a pen position that does not continue from
     * the previous glyph's advance. Text, codes and outlines are concatenated.
     */
    private void groupGlyphs(final AffineTransform mp, final PageExtract out) {
        Glyph first = null;
        StringBuilder text = null;
        List<Integer> codes = null;
        GeneralPath outline = null;
        double penX = 0d;
        double penY = 0d;
        double startX = 0d, startY = 0d;
        // Starts at -2 so that prevSeq+1 can never equal a real sequence number, which begins at
        // 0, before any glyph has been seen.
        int prevSeq = -2;

        for (final Glyph g : glyphs) {
            final boolean start;
            if (first == null) {
                start = true;
            } else if (!sameStyle(first, g) || first.fontId != g.fontId
                    || g.seq != prevSeq + 1) {
                // Something else was drawn between these glyphs, or the style changed.
                start = true;
            } else {
                // Continue only when the glyph starts where the previous advance
                // ended; tolerance scales with size.
                final double eps = 0.15d * first.fsUser + 0.01d;
                // A gap or overlap bigger than 15% of the size plus 0.01 starts a new run.
                // Example: at 10pt the tolerance is 1.51 units.
                start = Math.abs(g.e - penX) > eps || Math.abs(g.f - penY) > eps;
            }
            if (start) {
                // Does nothing on the first glyph, because first and text are still null.
                flushRun(first, text, codes, outline, startX, startY, penX, penY, mp, out, prevSeq);
                first = g;
                text = new StringBuilder();
                codes = new ArrayList<>();
                outline = new GeneralPath();
                // Anchor the run at the first glyph's origin.
                startX = g.e;
                startY = g.f;
            }
            text.append(g.u);
            if (g.code >= 0) {
                codes.add(Integer.valueOf(g.code));
            }
            if (g.outline != null) {
                outline.append(g.outline, false);
            }
            // Advance vector: the glyph displacement mapped through the glyph's 2x2 matrix, in
            // user space.
            final double advX = g.a * g.dispX + g.c * g.dispY;
            final double advY = g.b * g.dispX + g.d * g.dispY;
            penX = g.e + advX;
            penY = g.f + advY;
            prevSeq = g.seq;
        }
        // Emits the last run still open. With no glyphs at all this does nothing.
        flushRun(first, text, codes, outline, startX, startY, penX, penY, mp, out, prevSeq);
    }

    /** Same computed style: render mode, weight, slant, family, size, colour and orientation. */
    private static boolean sameStyle(final Glyph a, final Glyph b) {
        if (a.invisible != b.invisible || a.bold != b.bold || a.italic != b.italic) {
            return false;
        }
        if (!a.fontFamily.equals(b.fontFamily)) {
            return false;
        }
        // A real size change starts a new run, but five-percent noise should
        // not split otherwise continuous text into visually identical fragments.
        if (Math.abs(a.fsUser - b.fsUser) > 0.05d * Math.max(a.fsUser, 1d)) {
            return false;
        }
        // Colour is ignored for invisible text, because colorRgb is always 0 there and it paints
        // nothing.
        if (!a.invisible && a.colorRgb != b.colorRgb) {
            return false;
        }
        // glyph orientation: a real change in text matrix (rotation,
        // skew, horizontal scaling) must start a new run.
        final double tol = 0.02d * a.fsUser + 0.001d;
        return Math.abs(a.a - b.a) <= tol && Math.abs(a.b - b.b) <= tol
                && Math.abs(a.c - b.c) <= tol && Math.abs(a.d - b.d) <= tol;
    }

    /**
     * Remove visible runs whose box lies entirely inside an opaque, unblended,
     * unclipped filled rectangle painted after the run. Only the first path of
     * each distinct rectangle counts as a cover.
     */
    private static void dropOccludedRuns(final PageExtract out) {
        if (out.runs == null || out.runs.isEmpty()) {
            return;
        }
        final List<double[]> covers = new ArrayList<>();
        final Map<Long, Integer> rectFirstSeq = new HashMap<>();
        if (out.vectorPaths != null) {
            for (final VectorPath vp : out.vectorPaths) {
                if (vp.fillRgb >= 0 && vp.d != null) {
                    final double[] r = rectPath(vp.d);
                    if (r != null) {
                        // Bucket key: each bound is rounded to half a unit (r times 2) and the
                        // four are packed with a multiplier of 731. Rectangles within about a
                        // quarter unit of each other therefore share a key. For example, 10.2 and
                        // 10.1 both round to 20.
                        final long key = (Math.round(r[0] * 2d) * 731L + Math.round(r[1] * 2d)) * 731L * 731L
                                + Math.round(r[2] * 2d) * 731L + Math.round(r[3] * 2d);
                        // Keeps the lowest sequence number per rectangle, so only the first path
                        // painting a given rectangle can act as a cover.
                        rectFirstSeq.merge(key, vp.seq, Math::min);
                    }
                }
            }
            for (final VectorPath vp : out.vectorPaths) {
                // The fillAlpha test is written as !(x < 0.99) so that NaN still counts as opaque.
                // Blended, clip-cropped or approximate fills cannot be trusted to hide text fully.
                if (vp.fillRgb >= 0 && !(vp.fillAlpha < 0.99d) && !vp.blends && !vp.clipCropped && !vp.approx
                        && vp.d != null) {
                    final double[] r = rectPath(vp.d);
                    if (r == null) {
                        continue;
                    }
                    final long key = (Math.round(r[0] * 2d) * 731L + Math.round(r[1] * 2d)) * 731L * 731L
                            + Math.round(r[2] * 2d) * 731L + Math.round(r[3] * 2d);
                    final Integer firstSeq = rectFirstSeq.get(key);
                    // A later path that redraws the same rectangle is skipped. Only the first one
                    // counts.
                    if (firstSeq != null && firstSeq.intValue() < vp.seq) {
                        continue;
                    }
                    if (System.getenv("REDDBG") != null) {
                        System.err.printf("REDDBG cover [%.0f,%.0f..%.0f,%.0f] seq=%d rgb=%06x a=%.2f%n",
                                Double.valueOf(r[0]), Double.valueOf(r[1]), Double.valueOf(r[2]),
                                Double.valueOf(r[3]), Integer.valueOf(vp.seq), Integer.valueOf(vp.fillRgb),
                                Double.valueOf(vp.fillAlpha));
                    }
                    // The fifth slot holds the cover's sequence number, compared later against the
                    // run's last glyph.
                    covers.add(new double[]{r[0], r[1], r[2], r[3], vp.seq});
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
            final double fs = Math.max(run.fontSizePt, 1d);
            // The run box runs from 0.75 em above the baseline to 0.15 em below it, and y grows
            // downward in SVG space. Example: at 10pt with y=100 the box spans 92.5 to 101.5.
            final double top = run.y - 0.75d * fs;
            final double bot = run.y + 0.15d * fs;
            // A cover must be painted after every glyph of the run, not only after the first.
            final int runInk = Math.max(run.seq, run.seqLast);
            for (final double[] c : covers) {
                // The cover's bounds must hold the whole run box, and its sequence number must be
                // higher than the run's last glyph.
                if (c[4] > runInk && c[0] <= run.x && c[1] <= top && c[2] >= run.x + run.width && c[3] >= bot) {
                    if (System.getenv("REDDBG") != null) {
                        System.err.printf("REDDBG drop '%s' box=%.0f..%.0f y=%.0f seq=%d COVER=[%.0f,%.0f..%.0f,%.0f] cseq=%.0f%n",
                                run.text.substring(0, Math.min(24, run.text.length())), Double.valueOf(run.x),
                                Double.valueOf(run.x + run.width), Double.valueOf(run.y), Integer.valueOf(run.seq),
                                Double.valueOf(c[0]), Double.valueOf(c[1]), Double.valueOf(c[2]),
                                Double.valueOf(c[3]), Double.valueOf(c[4]));
                    }
                    // Keeps runCount equal to the number of runs left in the list.
                    out.runCount--;
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * The bounds {minX, minY, maxX, maxY} of SVG path data made only of
     * M/L/Z commands whose points all lie on an axis-aligned rectangle of at
     * least 1pt per side, else null.
     */
    private static double[] rectPath(final String d) {
        // At most eight points are accepted. A rectangle path has four or five, and more points
        // mean a different shape.
        final double[] xs = new double[8];
        final double[] ys = new double[8];
        int count = 0;
        String num;
        Double px = null;
        for (final String tok : d.split("\\s+")) {
            final char c = tok.isEmpty() ? ' ' : tok.charAt(0);
            if (c == 'C' || c == 'c') {
                return null;
            }
            // Example: "M10 20" puts 10 in a pending x. The next token gives y, which completes a
            // point.
            if (c == 'M' || c == 'L') {
                // a new command while an x is still pending is malformed
                if (px != null) {
                    return null;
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
            final double v;
            try {
                v = Double.parseDouble(num);
            } catch (final NumberFormatException e) {
                return null;
            }
            if (px == null) {
                px = v;
            } else {
                if (count >= 8) {
                    return null;
                }
                xs[count] = px;
                ys[count] = v;
                count++;
                px = null;
            }
        }
        // Needs at least four points and no unpaired x left over.
        if (count < 4 || px != null) {
            return null;
        }
        double minX = xs[0];
        double maxX = xs[0];
        double minY = ys[0];
        double maxY = ys[0];
        for (int i = 1; i < count; i++) {
            minX = Math.min(minX, xs[i]);
            maxX = Math.max(maxX, xs[i]);
            minY = Math.min(minY, ys[i]);
            maxY = Math.max(maxY, ys[i]);
        }
        // The negated comparisons make NaN bounds fail. Both sides must be at least 1 unit.
        if (!(maxX - minX < 1d) && !(maxY - minY < 1d)) {
            for (int i = 0; i < count; i++) {
                // Every point must be within 0.2 of a min or max bound on both axes. This rules
                // out diagonal and L-shaped outlines.
                if (Math.min(Math.abs(xs[i] - minX), Math.abs(xs[i] - maxX)) > 0.2d
                        || Math.min(Math.abs(ys[i] - minY), Math.abs(ys[i] - maxY)) > 0.2d) {
                    return null;
                }
            }
            return new double[]{minX, minY, maxX, maxY};
        }
        return null;
    }

    /** Emit the run collected so far (if any) into {@code out}. */
    private void flushRun(final Glyph first, final StringBuilder text, final List<Integer> codes,
                          final GeneralPath outline, final double startX, final double startY,
                          final double endX, final double endY, final AffineTransform mp,
                          final PageExtract out, final int lastGlyphSeq) {
        if (first == null || text == null) {
            return;
        }
        // An empty GeneralPath has an iterator that is done at once. This tells a real outline
        // apart from the placeholder allocated for each run.
        final boolean hasOutline = outline != null && !outline.getPathIterator(null).isDone();
        if (text.length() == 0 && (codes == null || codes.isEmpty()) && !hasOutline) {
            return;
        }
        final Point2D s = mp.transform(new Point2D.Double(startX, startY), null);
        final Point2D e = mp.transform(new Point2D.Double(endX, endY), null);
        final double dx = e.getX() - s.getX();
        final double dy = e.getY() - s.getY();
        final PosRun r = new PosRun();
        r.text = text.toString();
        r.x = s.getX();
        r.y = s.getY();
        // Width is the straight distance from start to pen end, so a rotated run reports its
        // length along the baseline.
        r.width = Math.hypot(dx, dy);
        r.fontSizePt = first.fsUser;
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
        if (outline != null) {
            final String d = pathToSvgD(outline, mp);
            if (!d.isEmpty()) {
                r.glyphPathD = d;
            }
        }
        r.seq = first.seq;
        // The last glyph's sequence is at least the first. The max keeps seqLast valid when the
        // run holds one glyph.
        r.seqLast = Math.max(first.seq, lastGlyphSeq);
        setRunTransform(r, first, mp);
        out.runs.add(r);
        out.runCount++;
        // A run counts as rotated when the vertical drift is more than 35% of the larger of its
        // horizontal extent and its size.
        if (Math.abs(dy) > 0.35d * Math.max(Math.abs(dx), first.fsUser)) {
            out.rotatedRunCount++;
        }
    }

    /** SVG path data of a user-space shape mapped through {@code mp}. */
    private static String pathToSvgD(final Shape userShape, final AffineTransform mp) {
        final StringBuilder d = new StringBuilder();
        final double[] c = new double[6];
        final PathIterator it = userShape.getPathIterator(mp);
        while (!it.isDone()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    d.append('M').append(formatCoord(c[0])).append(' ').append(formatCoord(c[1])).append(' ');
                    break;
                case PathIterator.SEG_LINETO:
                    d.append('L').append(formatCoord(c[0])).append(' ').append(formatCoord(c[1])).append(' ');
                    break;
                case PathIterator.SEG_QUADTO:
                    d.append('Q').append(formatCoord(c[0])).append(' ').append(formatCoord(c[1])).append(' ')
                            .append(formatCoord(c[2])).append(' ').append(formatCoord(c[3])).append(' ');
                    break;
                case PathIterator.SEG_CUBICTO:
                    d.append('C').append(formatCoord(c[0])).append(' ').append(formatCoord(c[1])).append(' ')
                            .append(formatCoord(c[2])).append(' ').append(formatCoord(c[3])).append(' ')
                            .append(formatCoord(c[4])).append(' ').append(formatCoord(c[5])).append(' ');
                    break;
                case PathIterator.SEG_CLOSE:
                    d.append("Z ");
                    break;
                default:
                    break;
            }
            it.next();
        }
        return d.toString().trim();
    }

    /**
     * Unit glyph-frame axes of the run's first glyph in SVG space; the second
     * axis is negated for the Y-down frame. Left unset for a degenerate matrix.
     */
    private static void setRunTransform(final PosRun r, final Glyph first, final AffineTransform mp) {
        final Point2D ux = mp.deltaTransform(new Point2D.Double(first.a, first.b), null);
        final Point2D uy = mp.deltaTransform(new Point2D.Double(first.c, first.d), null);
        final double lux = Math.hypot(ux.getX(), ux.getY());
        final double luy = Math.hypot(uy.getX(), uy.getY());
        // A near-zero axis leaves a through d at their defaults.
        if (lux < 1e-6 || luy < 1e-6) {
            return;
        }
        r.a = ux.getX() / lux;
        r.b = ux.getY() / lux;
        // The y axis is negated because the glyph frame points up while SVG's y points down.
        r.c = -uy.getX() / luy;
        r.d = -uy.getY() / luy;
    }

    private static boolean isStencil(final PDImage img) {
        try {
            return img != null && img.isStencil();
        } catch (final Exception e) {
            return false;
        }
    }

    private static boolean isExtractable(final PDImage img) {
        try {
            return img != null && !img.isStencil() && img instanceof PDImageXObject;
        } catch (final Exception e) {
            return false;
        }
    }

    @Override
    public void drawImage(final PDImage pdImage) {
        if (!opts.extractImages) {
            return;
        }
        if (isStencil(pdImage)) {
            hasStencilImage = true;
            return;
        }
        if (!isExtractable(pdImage)) {
            return;
        }
        // The sequence number is taken before encoding, so an image that fails still uses a slot
        // and splits the text runs around it.
        final int mySeq = seq++;
        try {
            final PDImageXObject xo = (PDImageXObject) pdImage;
            final CapturedImage im = new CapturedImage();
            final Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
            im.matA = ctm.getScaleX();
            im.matB = ctm.getShearY();
            im.matC = ctm.getShearX();
            im.matD = ctm.getScaleY();
            im.matE = ctm.getTranslateX();
            im.matF = ctm.getTranslateY();
            im.seq = mySeq;
            final boolean masked = xo.getCOSObject().containsKey(COSName.MASK)
                    || xo.getCOSObject().containsKey(COSName.SMASK)
                    || xo.getColorKeyMask() != null;
            if (masked) {
                hasMaskedImage = true;
            }
            if (isActiveSoftMask(getGraphicsState())) {
                hasSoftMask = true;
            }
            if (isImageClipped(getGraphicsState(), im)) {
                hasClippedImage = true;
            }
            // a 1-2 pixel thin, long image stretched over the page is a gradient strip
            final int pw = xo.getWidth();
            final int ph = xo.getHeight();
            // The longer placed side in user units, which is the length of the longer CTM axis.
            final double placedLong = Math.max(Math.hypot(im.matA, im.matB), Math.hypot(im.matC, im.matD));
            // Example: a 1x256 image stretched to at least 12 units counts as a strip. Three or
            // more strips force raster output.
            if (Math.min(pw, ph) <= 2 && Math.max(pw, ph) >= 16 && placedLong >= 12d) {
                gradientStripImages++;
            }
            // Images that produce no bytes are dropped, but the page flags set above stay.
            encodeImage(xo, im, masked);
            if (im.data != null && im.data.length > 0) {
                capturedImages.add(im);
            }
        } catch (final Exception e) {
            LOG.log(Level.FINE, "image capture failed", e);
        }
    }

    @Override
    public void showForm(final PDFormXObject form) throws IOException {
        if (isActiveSoftMask(getGraphicsState())) {
            hasSoftMask = true;
        }
        super.showForm(form);
    }

    @Override
    public void showTransparencyGroup(final PDTransparencyGroup form) throws IOException {
        if (isActiveSoftMask(getGraphicsState())) {
            hasSoftMask = true;
        }
        super.showTransparencyGroup(form);
    }

    /** Stop decoding at the DCT filter to read the raw JPEG bytes. */
    private static final List<String> DCT_STOP_FILTERS = List.of(COSName.DCT_DECODE.getName(),
            COSName.DCT_DECODE_ABBREVIATION.getName());
    private static final int MAX_IMAGE_SIDE = 4096;
    private static final long MAX_IMAGE_PIXELS = 16000000L;

    /** Encode the image as JPEG or PNG into {@code im}, passing suitable JPEGs through unchanged. */
    private void encodeImage(final PDImageXObject xo, final CapturedImage im, final boolean masked) throws IOException {
        final double scale = imageDownscale(xo, im);
        final boolean resample = scale < 1d;
        // Masked or resampled images are never passed through, because the raw DCT bytes carry
        // neither the mask nor the new size.
        if (!masked && !resample && passThroughJpeg(xo, im)) {
            return;
        }
        BufferedImage bi = xo.getImage();
        if (bi == null) {
            return;
        }
        if (resample) {
            bi = scaleImage(bi, scale);
        }
        // Alpha can only be stored in PNG, and it also marks the page as masked.
        if (bi.getColorModel().hasAlpha()) {
            hasMaskedImage = true;
            im.data = pngBytes(bi);
            im.ext = "png";
            return;
        }
        final String suffix = xo.getSuffix();
        // JPEG is used again for images that were already lossy, or that were resampled. If that
        // fails, PNG is used.
        if (resample || "jpg".equals(suffix) || "jpx".equals(suffix)) {
            try {
                im.data = jpegBytes(bi);
                im.ext = "jpg";
                return;
            } catch (final Exception e) {
                LOG.log(Level.FINE, "jpeg re-encode failed, falling back to PNG", e);
            }
        }
        im.data = pngBytes(bi);
        im.ext = "png";
    }

    /**
     * Scale factor (≤ 1) that keeps the image within the side and pixel limits
     * and, when configured, within the maximum effective DPI.
     */
    private double imageDownscale(final PDImageXObject xo, final CapturedImage im) {
        try {
            final int w = xo.getWidth();
            final int h = xo.getHeight();
            if (w <= 0 || h <= 0) {
                return 1d;
            }
            // Takes the smaller of two limits: longest side at most 4096, and total pixels at most
            // 16,000,000. Example: 8000x4000 gives min(0.512, 0.707), which is 0.512.
            final double safety = Math.min(1d, Math.min((double) MAX_IMAGE_SIDE / Math.max(w, h),
                    Math.sqrt(MAX_IMAGE_PIXELS / ((double) w * h))));
            double dpiScale = 1d;
            final float maxDpi = opts.imageMaxDpi;
            if (maxDpi > 0f) {
                final double wPt = Math.hypot(im.matA, im.matB);
                final double hPt = Math.hypot(im.matC, im.matD);
                if (wPt > 0d && hPt > 0d) {
                    // Effective DPI is pixels per inch of placed size, using the denser axis.
                    final double effDpi = Math.max(w * 72d / wPt, h * 72d / hPt);
                    // A 2% margin leaves images just above the limit untouched. Example: with a
                    // 150 limit, 152 dpi is kept and 200 dpi is scaled by 0.75.
                    if (effDpi > maxDpi * 1.02d) {
                        dpiScale = maxDpi / effDpi;
                    }
                }
            }
            return Math.min(safety, dpiScale);
        } catch (final Exception e) {
            return 1d;
        }
    }

    /** Downscale in halving steps, then to the exact target size. */
    private static BufferedImage scaleImage(final BufferedImage src, final double scale) {
        final int w = src.getWidth();
        final int h = src.getHeight();
        // Each target side is at least 1 pixel.
        final int nw = Math.max(1, (int) Math.round(w * scale));
        final int nh = Math.max(1, (int) Math.round(h * scale));
        if (nw >= w && nh >= h) {
            return src;
        }
        BufferedImage cur = src;
        int cw = w;
        int ch = h;
        // Halving at each step until within a factor of two keeps bilinear sampling from skipping
        // pixels on large reductions.
        while (cw > nw * 2 || ch > nh * 2) {
            cw = Math.max(nw, cw / 2);
            ch = Math.max(nh, ch / 2);
            cur = drawResized(cur, cw, ch);
        }
        return drawResized(cur, nw, nh);
    }

    private static BufferedImage drawResized(final BufferedImage src, final int w, final int h) {
        final int type = src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        final BufferedImage out = new BufferedImage(w, h, type);
        final Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /**
     * Copy the raw DCT stream into {@code im} when a browser can show it as is:
     * no /Decode array, an RGB/gray colour space and a JFIF/Adobe marker.
     */
    private boolean passThroughJpeg(final PDImageXObject xo, final CapturedImage im) {
        try {
            if (!"jpg".equals(xo.getSuffix())) {
                return false;
            }
            if (xo.getCOSObject().getDictionaryObject(COSName.DECODE) != null) {
                return false;
            }
            if (!isBrowserSafeJpegColorSpace(xo.getColorSpace())) {
                return false;
            }
            final byte[] raw;
            // Decoding stops before the DCT filter, so raw JPEG bytes come back while other
            // filters such as Flate are still undone.
            try (InputStream in = xo.createInputStream(DCT_STOP_FILTERS)) {
                raw = in.readAllBytes();
            }
            if (raw == null || raw.length == 0) {
                return false;
            }
            // A JPEG without a JFIF or Adobe marker is flagged and re-encoded instead.
            if (!hasJpegColorMarker(raw)) {
                hasBareJpeg = true;
                return false;
            }
            im.data = raw;
            im.ext = "jpg";
            return true;
        } catch (final Exception e) {
            LOG.log(Level.FINE, "jpeg pass-through failed; will re-encode", e);
            return false;
        }
    }

    /** True when the JPEG has an APP0 (JFIF) or APP14 (Adobe) segment before the scan data. */
    private static boolean hasJpegColorMarker(final byte[] j) {
        // Must start with the SOI marker FF D8.
        if (j.length < 4 || (j[0] & 0xff) != 0xFF || (j[1] & 0xff) != 0xD8) {
            return false;
        }
        int i = 2;
        while (i + 2 <= j.length) {
            if ((j[i] & 0xff) != 0xFF) {
                // Fill or stray bytes are skipped one at a time until the next FF.
                i++;
                continue;
            }
            final int m = j[i + 1] & 0xff;
            if (m == 0xE0 || m == 0xEE) {
                return true;
            }
            if (m == 0xDA || m == 0xD9) { // start of scan / end of image
                return false;
            }
            // TEM and RST markers have no length field.
            if (m == 0x01 || (m >= 0xD0 && m <= 0xD7)) { // markers without a length
                i += 2;
                continue;
            }
            if (i + 4 > j.length) {
                return false;
            }
            // A big-endian segment length that includes its own two bytes, so the next marker is 2
            // plus len further on.
            final int len = ((j[i + 2] & 0xff) << 8) | (j[i + 3] & 0xff);
            // A length under 2 would stop the scan from moving forward, so it ends here.
            if (len < 2) {
                return false;
            }
            i += 2 + len;
        }
        return false;
    }

    private static boolean isBrowserSafeJpegColorSpace(final PDColorSpace cs) {
        if (cs instanceof PDDeviceRGB || cs instanceof PDDeviceGray) {
            return true;
        }
        if (cs instanceof PDICCBased) {
            final int n = ((PDICCBased) cs).getNumberOfComponents();
            return n == 1 || n == 3;
        }
        return false;
    }

    private static byte[] jpegBytes(final BufferedImage bi) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (!ImageIOUtil.writeImage(bi, "jpg", bos, 96, 0.85f)) {
            throw new IOException("no JPEG writer for this image");
        }
        return bos.toByteArray();
    }

    private static byte[] pngBytes(final BufferedImage bi) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", bos);
        return bos.toByteArray();
    }

    private void resolveImages(final AffineTransform mp, final PageExtract out) {
        // unit square corners (user space) → page space
        final double[][] unit = {{0d, 0d}, {1d, 0d}, {1d, 1d}, {0d, 1d}};
        for (final CapturedImage im : capturedImages) {
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (final double[] cxy : unit) {
                final double ux = im.matA * cxy[0] + im.matC * cxy[1] + im.matE;
                final double uy = im.matB * cxy[0] + im.matD * cxy[1] + im.matF;
                final Point2D p = mp.transform(new Point2D.Double(ux, uy), null);
                minX = Math.min(minX, p.getX());
                maxX = Math.max(maxX, p.getX());
                minY = Math.min(minY, p.getY());
                maxY = Math.max(maxY, p.getY());
            }
            final PosImage pi = new PosImage();
            pi.data = im.data;
            pi.ext = im.ext;
            pi.x = minX;
            pi.y = minY;
            pi.width = maxX - minX;
            pi.height = maxY - minY;
            pi.seq = im.seq;
            // the image's image-space → SVG affine: userToSvg · imageToUser ·
            // (unit image y-down → user y-up). Keep the full 6-coefficient matrix
            // so a rotated/skewed image can be placed with an SVG transform.
            final AffineTransform full = new AffineTransform(mp);
            full.concatenate(new AffineTransform(im.matA, im.matB, im.matC, im.matD, im.matE, im.matF));
            // fold in the (1,-1, translate) y-flip so the unit square maps from TOP-LEFT
            full.concatenate(new AffineTransform(1f, 0f, 0f, -1f, 0f, 1f));
            pi.a = full.getScaleX();
            pi.b = full.getShearY();
            pi.c = full.getShearX();
            pi.d = full.getScaleY();
            pi.e = full.getTranslateX();
            pi.f = full.getTranslateY();
            // skewed only when it is NOT a pure axis-aligned rectangle: rotation /
            // shear OR a mirror (negative a or d).
            pi.skewed = Math.abs(pi.b) > 1e-6 || Math.abs(pi.c) > 1e-6 || pi.a < 0 || pi.d < 0;
            out.images.add(pi);
        }
    }

    @Override
    public void appendRectangle(final Point2D corner0, final Point2D corner1,
                                final Point2D corner2, final Point2D corner3) {
        curSegs.add(new double[]{0d, corner0.getX(), corner0.getY()});
        curSegs.add(new double[]{1d, corner1.getX(), corner1.getY()});
        curSegs.add(new double[]{1d, corner2.getX(), corner2.getY()});
        curSegs.add(new double[]{1d, corner3.getX(), corner3.getY()});
        curSegs.add(new double[]{3d});
        addPathPoint(corner0.getX(), corner0.getY());
        addPathPoint(corner1.getX(), corner1.getY());
        addPathPoint(corner2.getX(), corner2.getY());
        addPathPoint(corner3.getX(), corner3.getY());
        // The current point AND subpath start are corner0, so a following
        // `h` (closePath) closes back to it.
        curX = subStartX = corner0.getX();
        curY = subStartY = corner0.getY();
        hasCurrent = true;
    }

    /** Intersect the current path into the graphics state's clipping path. */
    @Override
    public void clip(final int windingRule) {
        if (curSegs.isEmpty()) {
            return;
        }
        try {
            // Any rule other than even-odd falls back to nonzero.
            final GeneralPath gp = new GeneralPath(windingRule == PathIterator.WIND_EVEN_ODD
                    ? PathIterator.WIND_EVEN_ODD : PathIterator.WIND_NON_ZERO);
            appendSegs(gp, curSegs);
            // The segments are left in place, because PDF paints or ends the path after W/W*, and
            // that paint still needs them.
            getGraphicsState().intersectClippingPath(gp);
        } catch (final Exception ignored) {
            // A failed clip leaves the clipping path unchanged.
        }
    }

    /** Rebuild a user-space path from recorded segments. */
    private static void appendSegs(final GeneralPath gp, final List<double[]> segs) {
        for (final double[] s : segs) {
            final int type = (int) s[0];
            if (type == 0) {
                gp.moveTo(s[1], s[2]);
            } else if (type == 1) {
                gp.lineTo(s[1], s[2]);
            } else if (type == 2) {
                gp.curveTo(s[1], s[2], s[3], s[4], s[5], s[6]);
            } else if (type == 3) {
                gp.closePath();
            }
        }
    }

    @Override
    public void moveTo(final float x, final float y) {
        curSegs.add(new double[]{0d, x, y});
        addPathPoint(x, y);
        curX = subStartX = x;
        curY = subStartY = y;
        hasCurrent = true;
    }

    @Override
    public void lineTo(final float x, final float y) {
        curSegs.add(new double[]{1d, x, y});
        addPathPoint(x, y);
        curX = x;
        curY = y;
        hasCurrent = true;
    }

    @Override
    public void curveTo(final float x1, final float y1, final float x2, final float y2,
                        final float x3, final float y3) {
        curSegs.add(new double[]{2d, x1, y1, x2, y2, x3, y3});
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

    // Current point and subpath start of the path being built.
    private double curX, curY, subStartX, subStartY;
    private boolean hasCurrent = false;

    @Override
    public void closePath() {
        curSegs.add(new double[]{3d});
        // PDF leaves the current point at the subpath start after `h`.
        curX = subStartX;
        curY = subStartY;
    }

    @Override
    public void endPath() {
        curSegs.clear();
        pathEmpty = true;
        hasCurrent = false;
    }

    @Override
    public void strokePath() {
        // -1 means no winding rule, so a stroke-only path is never marked even-odd.
        paint(false, true, -1);
    }

    @Override
    public void fillPath(final int windingRule) {
        paint(true, false, windingRule);
    }

    @Override
    public void fillAndStrokePath(final int windingRule) {
        paint(true, true, windingRule);
    }

    /**
     * A smooth-shading fill ({@code sh}). Flags the page and adds the current
     * path's bbox to the vector coverage; with no current path, a third of the
     * page is counted instead.
     */
    @Override
    public void shadingFill(final COSName shadingName) {
        hasShading = true;
        if (!pathEmpty) {
            final double w = pMaxX - pMinX;
            final double h = pMaxY - pMinY;
            if (w >= 3d && h >= 3d) {
                vectorArea += w * h;
            }
        } else {
            // Without a path, sh fills the whole clip area, so a third of the page is counted as a
            // rough share.
            vectorArea += 0.33d * pageAreaUser;
        }
        curSegs.clear();
        pathEmpty = true;
        hasCurrent = false;
    }

    private void addPathPoint(final double x, final double y) {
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

    private void paint(final boolean fill, final boolean stroke, final int windingRule) {
        // Translucency / clip are read from the paint-time graphics state.
        final PDGraphicsState gs = getGraphicsState();
        if (isActiveSoftMask(gs)) {
            hasSoftMask = true;
        }
        // A fill or stroke painted with a Pattern colour.
        final boolean patterned = fill && isPatternColor(gs.getNonStrokingColor())
                || stroke && isPatternColor(gs.getStrokingColor());
        if (patterned) {
            hasPattern = true;
        }
        // Record the path for the vector model; a patterned paint has no flat colour.
        if (!curSegs.isEmpty() && !patterned) {
            final VectorPath vp = new VectorPath();
            vp.segs = new ArrayList<>(curSegs);
            vp.evenOdd = windingRule == PathIterator.WIND_EVEN_ODD;
            if (fill) {
                try {
                    vp.fillRgb = gs.getNonStrokingColor().toRGB();
                } catch (final Exception ignored) {
                    // No flat value — keep the default.
                }
                try {
                    vp.fillAlpha = clampAlpha(gs.getNonStrokeAlphaConstant());
                } catch (final Exception ignored) {
                    // Keep the default alpha.
                }
                // Flag a fill whose bbox extends past the active clip bounds by
                // more than 0.5 units.
                try {
                    final Shape clipNow = ClipSafePageDrawer.clipShape(gs);
                    if (clipNow != null) {
                        final Rectangle2D cbb = clipNow.getBounds2D();
                        double bx0 = Double.MAX_VALUE, by0 = Double.MAX_VALUE;
                        double bx1 = -Double.MAX_VALUE, by1 = -Double.MAX_VALUE;
                        // bbox of the fill's user-space segment points
                        for (final double[] sg : vp.segs) {
                            // Only point pairs are read. A close segment has length 1 and adds
                            // nothing.
                            for (int k = 1; k + 1 < sg.length; k += 2) {
                                bx0 = Math.min(bx0, sg[k]);
                                by0 = Math.min(by0, sg[k + 1]);
                                bx1 = Math.max(bx1, sg[k]);
                                by1 = Math.max(by1, sg[k + 1]);
                            }
                        }
                        // The half-unit slack keeps fills that only touch the clip edge from being
                        // marked cropped.
                        if (bx0 < cbb.getX() - 0.5 || by0 < cbb.getY() - 0.5
                                || bx1 > cbb.getMaxX() + 0.5 || by1 > cbb.getMaxY() + 0.5) {
                            vp.clipCropped = true;
                        }
                    }
                } catch (final Exception ignored) {
                    // A clip-bbox read failure must not drop the fill.
                }
            }
            // Mark paths drawn with a non-normal blend mode.
            try {
                final BlendMode bm = gs.getBlendMode();
                vp.blends = bm != null && bm != BlendMode.NORMAL && bm != BlendMode.COMPATIBLE;
            } catch (final Exception ignored) {
            }
            if (stroke) {
                try {
                    vp.strokeRgb = gs.getStrokingColor().toRGB();
                    // stroke width: gs.lineWidth is in the CURRENT (scaled)
                    // user space; multiply by the CTM scale to get page points.
                    vp.strokeWidthPt = gs.getLineWidth() * ctmScale(gs);
                } catch (final Exception ignored) {
                }
                try {
                    vp.strokeAlpha = clampAlpha(gs.getAlphaConstant());
                } catch (final Exception ignored) {
                }
            }
            // Only record a clip that actually restricts the page.
            try {
                final Area clip = ClipSafePageDrawer.clipArea(gs);
                if (isRestrictiveClip(clip)) {
                    vp.clipArea = clip;
                }
            } catch (final Exception ignored) {
            }
            // The sequence number is taken only for paths that are recorded, so unrecorded paints
            // do not split text runs.
            vp.seq = seq++;
            vectorPaths.add(vp);
        }

        // vector coverage = bbox footprint of non-background ink. A near-white
        // or near-page-sized fill is a background, not ink.
        if (!pathEmpty) {
            final double w = pMaxX - pMinX;
            final double h = pMaxY - pMinY;
            if (w >= 3d && h >= 3d) {
                final double area = w * h;
                // Only fills can count as background. A stroke is always ink.
                final boolean background = fill && (isLightFill() || area >= 0.9d * pageAreaUser);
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

    /** Clamp a graphics-state alpha to [0,1]; 1 is the opaque fallback for invalid values. */
    private static double clampAlpha(final double alpha) {
        // NaN and values out of range become opaque.
        return alpha >= 0f && alpha <= 1f ? alpha : 1d;
    }

    /** The paint colour is a Pattern (not a single flat device colour). */
    private static boolean isPatternColor(final PDColor c) {
        try {
            return c != null && c.isPattern();
        } catch (final Exception e) {
            return false;
        }
    }

    /** A soft mask with a transparency group is in force. */
    private static boolean isActiveSoftMask(final PDGraphicsState gs) {
        try {
            // A soft mask with no group is not treated as active.
            return gs != null && gs.getSoftMask() != null && gs.getSoftMask().getGroup() != null;
        } catch (final Exception e) {
            return false;
        }
    }

    /** Average user→page scale of the CTM (for stroke-width conversion). */
    private static double ctmScale(final PDGraphicsState gs) {
        try {
            final Matrix m = gs.getCurrentTransformationMatrix();
            final double sx = Math.hypot(m.getScaleX(), m.getShearY());
            final double sy = Math.hypot(m.getShearX(), m.getScaleY());
            final double s = Math.sqrt(sx * sy);
            // Falls back to 1 when the matrix collapses or overflows.
            return s > 0d && !Double.isNaN(s) && !Double.isInfinite(s) ? s : 1d;
        } catch (final Exception e) {
            return 1d;
        }
    }

    /**
     * Map captured user-space vector paths to SVG/page space and format path data.
     */
    private void resolveVectors(final AffineTransform mp, final PageExtract out) {
        for (final VectorPath vp : vectorPaths) {
            final StringBuilder d = new StringBuilder();
            for (final double[] sg : vp.segs) {
                final int type = (int) sg[0];
                if (type == 0 || type == 1) { // m / l
                    final Point2D p = mp.transform(new Point2D.Double(sg[1], sg[2]), null);
                    d.append(type == 0 ? 'M' : 'L').append(formatCoord(p.getX()))
                            .append(' ').append(formatCoord(p.getY())).append(' ');
                } else if (type == 2) { // c
                    final Point2D p1 = mp.transform(new Point2D.Double(sg[1], sg[2]), null);
                    final Point2D p2 = mp.transform(new Point2D.Double(sg[3], sg[4]), null);
                    final Point2D p3 = mp.transform(new Point2D.Double(sg[5], sg[6]), null);
                    d.append('C').append(formatCoord(p1.getX())).append(' ')
                            .append(formatCoord(p1.getY())).append(' ')
                            .append(formatCoord(p2.getX())).append(' ')
                            .append(formatCoord(p2.getY())).append(' ')
                            .append(formatCoord(p3.getX())).append(' ')
                            .append(formatCoord(p3.getY())).append(' ');
                } else if (type == 3) { // h
                    d.append("Z ");
                }
            }
            vp.d = d.toString().trim();
            // Paths that format to nothing are not output, and they register no clip.
            if (!vp.d.isEmpty()) {
                // register the active clip as an SVG clip-path def (page space).
                resolveClip(vp, mp, out);
                out.vectorPaths.add(vp);
            }
        }
    }

    /**
     * Turn the user-space clip {@link Area} into a reusable SVG {@code <clipPath>}
     * def (page space) and tag the path with its id, de-duplicating identical
     * clips.
     */
    private static void resolveClip(final VectorPath vp, final AffineTransform mp, final PageExtract out) {
        if (vp.clipArea == null) {
            return;
        }
        try {
            final String cd = pathToSvgD(vp.clipArea, mp);
            if (cd.isEmpty()) {
                return;
            }
            String id = null;
            for (final Map.Entry<String, String> e : out.clipDefs.entrySet()) {
                // A linear search over equal path data reuses ids, so each distinct clip is
                // defined once.
                if (e.getValue().equals(cd)) {
                    id = e.getKey();
                    break;
                }
            }
            if (id == null) {
                // Ids follow insertion order, cp0, cp1 and so on, which stays unique because
                // entries are never removed.
                id = "cp" + out.clipDefs.size();
                out.clipDefs.put(id, cd);
            }
            vp.clipId = id;
        } catch (final Exception ignored) {
            // A failed clip just leaves the path un-clipped — never crash the page.
        }
    }

    /**
     * True when {@code clip} is non-empty, at least 0.5 units in each direction,
     * and its bounds cover less than 98% of the cropbox area.
     */
    private boolean isRestrictiveClip(final Area clip) {
        if (clip == null || clip.isEmpty()) {
            return false;
        }
        final Rectangle2D b = clip.getBounds2D();
        if (b.getWidth() < 0.5d || b.getHeight() < 0.5d) {
            return false;
        }
        final double pageArea = Math.max((cbMaxX - cbMinX) * (cbMaxY - cbMinY), 1d);
        // Clips covering 98% or more of the cropbox are treated as the whole page and not output.
        return b.getWidth() * b.getHeight() < 0.98d * pageArea;
    }

    /**
     * True when a restrictive clip is active whose bounds cover less than half
     * of the image's placed bounding box.
     */
    private boolean isImageClipped(final PDGraphicsState gs, final CapturedImage im) {
        try {
            final Area clip = ClipSafePageDrawer.clipArea(gs);
            if (!isRestrictiveClip(clip)) {
                return false;
            }
            // the image's AABB from its CTM corners (user space)
            final double x0 = im.matE, x1 = im.matA + im.matE, x2 = im.matA + im.matC + im.matE, x3 = im.matC + im.matE;
            final double y0 = im.matF, y1 = im.matB + im.matF, y2 = im.matB + im.matD + im.matF, y3 = im.matD + im.matF;
            final double minx = Math.min(Math.min(x0, x1), Math.min(x2, x3));
            final double maxx = Math.max(Math.max(x0, x1), Math.max(x2, x3));
            final double miny = Math.min(Math.min(y0, y1), Math.min(y2, y3));
            final double maxy = Math.max(Math.max(y0, y1), Math.max(y2, y3));
            final double imgArea = (maxx - minx) * (maxy - miny);
            final Rectangle2D cb = clip.getBounds2D();
            // An image counts as clipped only when the clip bounds are less than half of the
            // image's box. Images of zero area never count.
            return imgArea > 0d && cb.getWidth() * cb.getHeight() < 0.5d * imgArea;
        } catch (final Exception e) {
            return false;
        }
    }

    /** Format an SVG coordinate with at most two decimals, trimming trailing zeros. */
    private static String formatCoord(final double v) {
        // Values within 0.005 of a whole number are written as integers. This also avoids "-0.00".
        if (Math.abs(v - Math.rint(v)) < 0.005d) {
            return Long.toString(Math.round(v));
        }
        String s = String.format(Locale.ROOT, "%.2f", Double.valueOf(v));
        int i = s.length();
        // Example: 3.50 becomes "3.5", and 2.10 becomes "2.1".
        while (i > 0 && s.charAt(i - 1) == '0') {
            i--;
        }
        if (i > 0 && s.charAt(i - 1) == '.') {
            i--;
        }
        return s.substring(0, i);
    }

    /**
     * A fill that is essentially near-white. A near-white fill is a paper
     * wash, not ink — excluded from vector coverage. Threshold R,G,B all ≥240.
     */
    private boolean isLightFill() {
        try {
            final int rgb = getGraphicsState().getNonStrokingColor().toRGB();
            final int r = (rgb >> 16) & 0xff;
            final int g = (rgb >> 8) & 0xff;
            final int b = rgb & 0xff;
            return r >= 240 && g >= 240 && b >= 240;
        } catch (final Exception e) {
            return false; // a fill we cannot read is treated as ink
        }
    }

    /** A drawn image's encoded bytes + the six affine components of the CTM captured at {@code drawImage}. */
    private static final class CapturedImage {
        double matA;
        double matB;
        double matC;
        double matD;
        double matE;
        double matF;
        byte[] data;
        String ext;
        int seq;
    }
}
