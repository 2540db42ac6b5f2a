package org.brarilio.tools.commons.pdfcompressor;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.rendering.ImageType;
import org.brarilio.tools.commons.CcittImageFactory;
import org.brarilio.tools.commons.GrayImageFactory;

/**
 * Traverses a page's resource containers (page, forms, patterns, annotation
 * appearances), dropping unused resources and routing images to
 * {@link ImageProcessor}, and optionally rasterises pages whose content stream
 * is graphics‑heavy.
 */
final class PageProcessor {

    private static final Logger LOG = Logger.getLogger(PageProcessor.class.getName());

    private final CompressionContext ctx;
    private final ImageProcessor imageProcessor;
    private final Set<Integer> rasterizedPageIndicesOut;
    private final int targetDpi;
    private final float jpegQuality;
    private final boolean convertImagesToGrayscale;
    private final boolean stripAnnotations;
    private final boolean rasterizeHeavyGraphics;
    private final int rasterizeMinStreamBytes;
    private final double rasterizeGraphicsRatio;

    // Bitmap-area safety ceiling — refuse to rasterise beyond this many pixels
    // (guards the render buffer allocation against runaway memory use).
    private static final long MAX_BITMAP_PIXELS = 250_000_000L;
    // Above this pixel count, hidden text cannot be checked (the page is rendered twice),
    // so such pages are not rasterised.
    private static final long MAX_HIDDEN_TEXT_CHECK_PIXELS = 100_000_000L;
    // Per-channel colour difference at which a pixel counts as changed when deciding
    // whether a text operator shows anything (rejects anti-aliasing noise between renders).
    private static final int TEXT_PIXEL_DIFF = 8;
    // Pages whose text is drawn with outlined glyphs are rendered at no less than this
    // resolution.
    static final float OUTLINED_TEXT_DPI = 300f;

    PageProcessor(CompressionContext ctx, ImageProcessor imageProcessor,
                  Set<Integer> rasterizedPageIndicesOut,
                  int targetDpi, float jpegQuality,
                  boolean convertImagesToGrayscale, boolean stripAnnotations,
                  boolean rasterizeHeavyGraphics, int rasterizeMinStreamBytes,
                  double rasterizeGraphicsRatio) {
        this.ctx = ctx;
        this.imageProcessor = imageProcessor;
        this.rasterizedPageIndicesOut = rasterizedPageIndicesOut;
        this.targetDpi = targetDpi;
        this.jpegQuality = jpegQuality;
        this.convertImagesToGrayscale = convertImagesToGrayscale;
        this.stripAnnotations = stripAnnotations;
        this.rasterizeHeavyGraphics = rasterizeHeavyGraphics;
        this.rasterizeMinStreamBytes = rasterizeMinStreamBytes;
        this.rasterizeGraphicsRatio = rasterizeGraphicsRatio;
    }

    // ========================================================================
    // Page processing
    // ========================================================================

    void processPage(PDPage page) throws IOException {
        if (page.getMediaBox() == null) return;

        // If rasterisation is planned, prepare it BEFORE modifying resources so that
        // the renderer sees the complete original page.
        RasterizationResult rasterResult = null;
        // Rendering must happen before the resource copy below strips unused XObjects and fonts.
        if (rasterizeHeavyGraphics) {
            rasterResult = prepareRasterization(page);
        }

        PDResources resources = page.getResources();
        if (resources == null) return;

        // Work on a copy of the resource dictionary, so resources shared with other
        // pages are not modified.
        ContainerAnalysis pageAnalysis = ctx.containerAnalyses.getOrDefault(page.getCOSObject(), ContainerAnalysis.UNKNOWN);
        // The copy is shallow: sub-dictionaries are still shared until processResourceContainer
        // replaces them with their own copies.
        resources = new PDResources(new COSDictionary(resources.getCOSObject()));
        page.setResources(resources);
        processResourceContainer(resources, pageAnalysis, page.getMediaBox(), null);

        if (!stripAnnotations) {
            processAnnotationAppearances(page);
        }

        // Apply rasterisation at the very end so that image processing above has
        // already run on the original resources.
        if (rasterResult != null) {
            applyRasterization(page, rasterResult);
        }
    }

    void processResourceContainer(PDResources resources, ContainerAnalysis analysis,
                                   PDRectangle fallbackBBox,
                                   PDRectangle overrideFallbackBBox) throws IOException {
        // Work on the raw COSDictionary so removals take effect.
        COSDictionary resDict = resources.getCOSObject();

        // --- Remove unused XObjects ---
        COSDictionary xObjectDict = resDict.getCOSDictionary(COSName.XOBJECT);
        List<COSName> remainingXObjects = new ArrayList<>();
        if (xObjectDict != null) {
            // Replace the XObject dictionary with a private copy, then remove the names
            // the container's content no longer references.
            xObjectDict = new COSDictionary(xObjectDict);
            resDict.setItem(COSName.XOBJECT, xObjectDict);
            COSDictionary xod = xObjectDict;
            List<COSName> names = new ArrayList<>();
            // Names are collected first because the loop removes entries from the dictionary it
            // would otherwise be iterating.
            resources.getXObjectNames().forEach(names::add);
            // A null set means the content could not be analysed. In that case nothing is removed
            // and every XObject is processed.
            boolean canRemove = analysis.referencedXObjectNames() != null;
            for (COSName name : names) {
                if (canRemove && !analysis.referencedXObjectNames().contains(name.getName())) {
                    xod.removeItem(name);
                    LOG.fine(() -> "Removed unused XObject: " + name.getName());
                } else {
                    remainingXObjects.add(name);
                }
            }
        }

        // --- Process each remaining XObject ---
        for (COSName name : remainingXObjects) {
            PDXObject xObject;
            try {
                xObject = resources.getXObject(name);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Cannot load XObject " + name.getName(), e);
                continue;
            }

            if (xObject instanceof PDImageXObject image) {
                // Images use this container's fallback bbox. For a page that is the media box.
                imageProcessor.processImage(name, image, fallbackBBox);
            } else if (xObject instanceof PDFormXObject form) {
                // Only the override, not this container's bbox, is passed on. Nested forms then
                // use their own BBox unless they sit under an annotation.
                processFormXObject(form, overrideFallbackBBox);
            }
        }

        // --- Handle Pattern resources (tiling patterns are graphics containers too) ---
        processTilingPatterns(resources);

        // --- Remove unused fonts ---
        COSDictionary fontDict = resDict.getCOSDictionary(COSName.FONT);
        // Fonts are pruned only when the analysis lists referenced fonts. Otherwise the font
        // dictionary is left unchanged and shared.
        if (fontDict != null && analysis.referencedFontNames() != null) {
            fontDict = new COSDictionary(fontDict);
            resDict.setItem(COSName.FONT, fontDict);
            COSDictionary fd = fontDict;
            List<COSName> fontNames = new ArrayList<>(fontDict.keySet());
            for (COSName name : fontNames) {
                if (!analysis.referencedFontNames().contains(name.getName())) {
                    fd.removeItem(name);
                    LOG.fine(() -> "Removed unused font: " + name.getName());
                }
            }
        }
    }

    void processFormXObject(PDFormXObject form, PDRectangle overrideFallbackBBox) throws IOException {
        // Cycle guard: a malformed form may reference itself (directly or via an
        // annotation-appearance loop) — recursing without this would overflow the stack.
        if (!ctx.processedForms.add(form.getCOSObject())) return;
        PDResources resources = form.getResources();
        if (resources == null) return;

        ContainerAnalysis analysis = ctx.containerAnalyses.getOrDefault(form.getCOSObject(), ContainerAnalysis.UNKNOWN);

        // Fresh COSDictionary (not just PDResources wrapper) so processResourceContainer's
        // getCOSObject() operates on a decoupled object. Write the copy back into the form.
        resources = new PDResources(new COSDictionary(resources.getCOSObject()));
        form.getCOSObject().setItem(COSName.RESOURCES, resources.getCOSObject());

        // Forms reached from an annotation appearance use the annotation rectangle as
        // fallback bbox for the images they contain, passed down to nested forms too;
        // other forms use their own BBox.
        PDRectangle effectiveBBox = overrideFallbackBBox != null ? overrideFallbackBBox
                : form.getBBox();
        processResourceContainer(resources, analysis, effectiveBBox, overrideFallbackBBox);
    }

    /**
     * Processes the resources of every tiling pattern in a resource container's
     * Pattern sub-dictionary like those of a form XObject. Other patterns are
     * skipped; {@code ctx.processedForms} guards against cycles.
     */
    private void processTilingPatterns(PDResources resources) throws IOException {
        COSDictionary patternDict = resources.getCOSObject().getCOSDictionary(COSName.PATTERN);
        if (patternDict == null) return;

        for (COSName name : new ArrayList<>(patternDict.keySet())) {
            PDAbstractPattern pattern;
            try {
                pattern = resources.getPattern(name);
            } catch (Exception e) {
                LOG.log(Level.FINE, "Cannot load pattern " + name.getName(), e);
                continue;
            }
            if (!(pattern instanceof PDTilingPattern tiling)) continue;
            // Tiling patterns share the processedForms set with forms, so a pattern is processed
            // only once across the document.
            if (!ctx.processedForms.add(tiling.getCOSObject())) continue;

            PDResources patternResources = tiling.getResources();
            if (patternResources == null) continue;

            // Give the pattern a private copy of its resources, so resources shared
            // with the page or other patterns are not modified in place.
            patternResources = new PDResources(new COSDictionary(patternResources.getCOSObject()));
            tiling.getCOSObject().setItem(COSName.RESOURCES, patternResources.getCOSObject());

            ContainerAnalysis analysis = ctx.containerAnalyses.getOrDefault(tiling.getCOSObject(), ContainerAnalysis.UNKNOWN);

            // Fallback image bbox: the pattern's /BBox transformed by its /Matrix.
            PDRectangle fallbackBBox = null;
            if (tiling.getBBox() != null) {
                Rectangle2D cell = tiling.getBBox().transform(tiling.getMatrix()).getBounds2D();
                // Only the width and height of the transformed cell are kept, not its position.
                fallbackBBox = new PDRectangle((float) cell.getWidth(), (float) cell.getHeight());
            }

            processResourceContainer(patternResources, analysis, fallbackBBox, null);
        }
    }

    void processAnnotationAppearances(PDPage page) {
        List<PDAnnotation> annotations;
        try {
            annotations = page.getAnnotations();
        } catch (IOException e) {
            LOG.log(Level.FINE, "Cannot read annotations for appearance processing", e);
            return;
        }
        if (annotations == null || annotations.isEmpty()) return;
        for (PDAnnotation annotation : annotations) {
            PDAppearanceDictionary appearance = annotation.getAppearance();
            if (appearance == null) continue;
            PDRectangle annotationRect = annotation.getRectangle();
            processAppearanceEntry(appearance.getNormalAppearance(), annotationRect);
            processAppearanceEntry(appearance.getRolloverAppearance(), annotationRect);
            processAppearanceEntry(appearance.getDownAppearance(), annotationRect);
        }
    }

    void processAppearanceEntry(PDAppearanceEntry entry, PDRectangle annotationRect) {
        if (entry == null) return;
        try {
            if (entry.isStream()) {
                PDAppearanceStream stream = entry.getAppearanceStream();
                if (stream != null) processFormXObject(stream, annotationRect);
            } else if (entry.isSubDictionary()) {
                for (PDAppearanceStream stream : entry.getSubDictionary().values()) {
                    if (stream != null) processFormXObject(stream, annotationRect);
                }
            }
        } catch (Exception e) {
            // A failing appearance entry is skipped. The other entries and annotations are still
            // processed.
            LOG.log(Level.FINE, "Appearance processing failed for one entry", e);
        }
    }

    // ========================================================================
    // Optional full-page rasterisation for graphics-heavy pages
    // ========================================================================

    /**
     * Returned by {@link #prepareRasterization} when all checks pass and
     * rendering succeeded. Carries the rendered bitmap and the list of text
     * operators that must be replayed on top of it.
     */
    record RasterizationResult(
            BufferedImage bitmap,
            List<CapturedTextOp> capturedOps,
            long originalStreamLength,
            /** {@code true} when the bitmap has transparent pixels; the encoded image then gets a soft mask. */
            boolean transparent) {
    }

    /**
     * Checks eligibility for rasterisation and, if eligible, renders the page
     * with its text operators captured instead of drawn, so the bitmap contains
     * only the graphics.
     *
     * <p>The original resources, images, and compressed content streams are
     * NOT modified in-place here — the caller's resource rewriting step is
     * deferred until after this method returns so the renderer sees a
     * consistent (and complete) view of the original page.
     *
     * @return a {@link RasterizationResult} if rasterisation should proceed,
     *         or {@code null} when the page should be processed normally.
     */
    RasterizationResult prepareRasterization(PDPage page) {
        PDDocument doc = ctx.doc;

        // Guard: empty page box
        PDRectangle bbox = page.getMediaBox();
        if (bbox == null || bbox.getWidth() <= 0 || bbox.getHeight() <= 0) return null;

        // Guard: bitmap size above the hard cap — not worth the effort or memory.
        // This is based on CropBox which is the final size desired.
        PDRectangle cropBox = page.getCropBox();
        // 5184 is 72 squared: crop-box points times dpi over 72, squared, gives the pixel count.
        // For example, a 612x792 page at 150 dpi is 612*792*22500/5184, about 2.1 million pixels.
        if ((double) cropBox.getWidth() * cropBox.getHeight()
                * targetDpi * targetDpi / 5184.0 > MAX_BITMAP_PIXELS) {
            LOG.fine("Page too large for a bitmap at this DPI, skipping rasterisation");
            return null;
        }

        // Measure the original content stream size — needed both for the
        // stream-length threshold and for the final size comparison.
        long originalStreamLength = 0L;
        try {
            COSBase contentsObj = page.getCOSObject().getDictionaryObject(COSName.CONTENTS);
            if (contentsObj instanceof COSStream cosStream) {
                originalStreamLength = cosStream.getLength();
            } else if (contentsObj instanceof COSArray arr) {
                for (int i = 0; i < arr.size(); i++) {
                    COSBase item = arr.getObject(i);
                    if (item instanceof COSStream s) originalStreamLength += s.getLength();
                }
            }
            // Skip pages whose content streams are small — the overhead isn't worth it.
            if (originalStreamLength < rasterizeMinStreamBytes) return null;
        } catch (Exception e) {
            // If we can't read lengths, just continue and let the size comparison decide.
        }

        // Graphics-ratio gate: only graphics-heavy pages are rasterised — a text page
        // is kept as text.
        if (rasterizeGraphicsRatio > 0) {
            ContentStreamStatsAnalyzer.ContentStreamStats stats;
            try {
                stats = ContentStreamStatsAnalyzer.analyse(page);
            } catch (Exception e) {
                LOG.log(Level.FINE, "Content-stream stats failed, skipping rasterisation", e);
                return null;
            }
            LOG.fine(() -> String.format(
                    "Page content stream: total=%d text=%d graphics=%d (%.1f%%)",
                    stats.totalBytes(), stats.textBytes(), stats.graphicsBytes(),
                    stats.graphicsRatio() * 100));
            if (stats.graphicsRatio() < rasterizeGraphicsRatio) return null;
        }

        // Pages that draw their text as outlines are rendered at no less than
        // OUTLINED_TEXT_DPI.
        float dpi = targetDpi;
        try {
            if (OutlinedTextDetector.isOutlinedText(page)) {
                dpi = Math.max(targetDpi, OUTLINED_TEXT_DPI);
                LOG.fine("Page draws its text as outlines, rasterising at " + dpi + " dpi");
            }
        } catch (Exception e) {
            // If in doubt, don't rasterise.
            LOG.log(Level.FINE, "Outlined-text check failed, skipping rasterisation", e);
            return null;
        }
        // Re-check the size ceiling again if dpi has been changed
        if ((double) cropBox.getWidth() * cropBox.getHeight()
                * dpi * dpi / 5184.0 > MAX_BITMAP_PIXELS) {
            LOG.fine("Page too large for a bitmap at this DPI, skipping rasterisation");
            return null;
        }

        // Estimate original stream size including image XObjects for a fair
        // comparison: rasterised output = new content stream + image bytes.
        try {
            PDResources res = page.getResources();
            if (res != null) {
                for (COSName name : res.getXObjectNames()) {
                    try {
                        PDXObject xobj = res.getXObject(name);
                        if (xobj instanceof PDImageXObject img) {
                            // Count the encoded stream length.
                            originalStreamLength += img.getCOSObject().getLength();
                        }
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}

        // Render with the text operators captured into capturedOps instead of drawn:
        // the bitmap gets graphics only, the captured ops are replayed on top of it later.
        List<CapturedTextOp> capturedOps = new ArrayList<>();
        BufferedImage bitmap;
        try {
            TextCapturingRenderer renderer = new TextCapturingRenderer(doc, capturedOps);
            // The renderer takes a page index, not a page. A page not found in the document's page
            // tree cannot be rendered.
            int pageIndex = doc.getPages().indexOf(page);
            if (pageIndex < 0) {
                LOG.warning("Could not determine page index for rasterisation — skipping.");
                return null;
            }
            bitmap = renderer.renderImageWithDPI(pageIndex, dpi, ImageType.ARGB);
            // Suspect text operators that show nothing on the page are replayed invisible.
            capturedOps = hideInvisibleText(renderer.drawer(), capturedOps, bitmap, pageIndex, dpi);
            // A null here means the hidden-text check could not be done, so the page is not
            // rasterised.
            if (capturedOps == null) return null;
        } catch (Exception e) {
            // Renderer may fail on malformed content (bad colour spaces, fonts, etc.);
            // don't let that abort the rest of the document.
            LOG.log(Level.WARNING, "Graphics-only rendering failed, skipping rasterisation", e);
            return null;
        } catch (OutOfMemoryError e) {
            LOG.warning("Out of memory rendering the page, skipping rasterisation");
            return null;
        }

        // The bitmap is always rendered as ARGB: pages whose background turned out to
        // be transparent keep their transparency through a soft mask; PDF/A-1 allows
        // no transparency, so such pages are not rasterised there.
        boolean transparent = hasTransparentPixels(bitmap);
        // In a PDF/A-1 document a transparent page is never rasterised, because the soft mask it
        // would need is not allowed there.
        if (transparent && ctx.pdfAPart == 1) {
            LOG.fine("Page has no opaque background and the document is PDF/A-1, skipping rasterisation");
            return null;
        }

        return new RasterizationResult(bitmap, capturedOps, originalStreamLength, transparent);
    }

    /**
     * Decides which of the text operators that {@link TextCapturingPageDrawer}
     * marked as suspect actually show something: the page is rendered a second
     * time with the text drawn, and every suspect operator whose area does not
     * differ between the two renders is replayed with rendering mode
     * {@link RenderingMode#NEITHER}.
     *
     * @return the captured ops to replay; {@code null} when the page cannot be
     *         checked and must not be rasterised.
     */
    List<CapturedTextOp> hideInvisibleText(TextCapturingPageDrawer drawer,
            List<CapturedTextOp> ops, BufferedImage bitmap, int pageIndex, float dpi)
            throws IOException {
        if (drawer == null || ops.isEmpty()) {
            return ops;
        }

        BitSet suspect = drawer.suspectOps();
        AffineTransform toPixels = drawer.pageTransform();
        if (suspect.isEmpty() || toPixels == null) {
            return ops;
        }
        // The second render doubles memory use. Above 100 million pixels the check is refused
        // rather than risked.
        if ((long) bitmap.getWidth() * bitmap.getHeight() > MAX_HIDDEN_TEXT_CHECK_PIXELS) {
            // Too large for the second full-page render: the page is not rasterised.
            LOG.fine("Page has text that may be hidden and is too large to check it, skipping rasterisation");
            return null;
        }

        // Second render with the text drawn, at the same geometry as the first.
        BufferedImage withText = new TextCapturingRenderer(ctx.doc, new ArrayList<>(), true)
                .renderImageWithDPI(pageIndex, dpi, ImageType.ARGB);
        // Both renders use the same page and dpi, so different sizes mean the comparison cannot be
        // trusted.
        if (withText.getWidth() != bitmap.getWidth() || withText.getHeight() != bitmap.getHeight()) {
            // Sizes must match for a pixel-by-pixel comparison.
            return null;
        }
        List<Rectangle2D> boxes = drawer.opBoxes();
        List<CapturedTextOp> result = new ArrayList<>(ops);
        int hidden = 0;
        // The i < ops.size() bound keeps stray suspect bits beyond the captured list from indexing
        // out of range.
        for (int i = suspect.nextSetBit(0); i >= 0 && i < ops.size(); i = suspect.nextSetBit(i + 1)) {
            Rectangle2D box = i < boxes.size() ? boxes.get(i) : null;
            // With no box, or with a visible difference, the op is left as captured. Only a
            // confirmed no-change area makes an op invisible.
            if (box == null || textShows(bitmap, withText, toPixels.createTransformedShape(box).getBounds())) {
                continue;
            }
            CapturedTextOp op = ops.get(i);
            // The op is copied with every field kept except the rendering mode, which becomes
            // NEITHER. The text is still written, but it draws nothing.
            result.set(i, new CapturedTextOp(op.ctm(), op.textMatrix(), op.font(),
                    op.fontSize(), RenderingMode.NEITHER, op.charSpacing(), op.wordSpacing(),
                    op.horizScaling(), op.rise(), op.leading(), op.rgbColor(),
                    op.strokeRgbColor(), op.lineWidth(), op.nonStrokingAlpha(),
                    op.strokingAlpha(), op.blendMode(), op.operator(), op.operands()));
            hidden++;
        }
        // The count is copied into an effectively final local so the logging lambda can capture
        // it.
        int n = hidden;
        if (n > 0) {
            LOG.fine(() -> n + " of " + suspect.cardinality()
                    + " suspect text operators are not shown, written invisible");
        }
        return result;
    }

    /**
     * Whether the two renders of one clip area (without / with the text under
     * test) differ enough to count as shown text. Every channel counts, but
     * letter edges carry anti-aliasing noise that can shift by a few values
     * between renders, so a small per-channel threshold is used.
     */
    static boolean textShows(BufferedImage without, BufferedImage with, Rectangle area) {
        // The op box can extend past the bitmap, so it is clipped first. getRGB would throw on
        // coordinates outside the image.
        Rectangle clip = area.intersection(
                new Rectangle(0, 0, without.getWidth(), without.getHeight()));
        if (clip.isEmpty()) {
            return false;
        }
        int[] a = without.getRGB(clip.x, clip.y, clip.width, clip.height, null, 0, clip.width);
        int[] b = with.getRGB(clip.x, clip.y, clip.width, clip.height, null, 0, clip.width);
        for (int i = 0; i < a.length; i++) {
            // Identical pixels are skipped before the per-channel test, since most of the area is
            // usually unchanged.
            if (a[i] == b[i]) {
                continue;
            }
            // Checks each of the four bytes (blue, green, red, alpha) on its own. One channel
            // differing by TEXT_PIXEL_DIFF or more counts as shown text.
            for (int shift = 0; shift < 32; shift += 8) {
                if (Math.abs(((a[i] >>> shift) & 0xFF) - ((b[i] >>> shift) & 0xFF)) >= TEXT_PIXEL_DIFF) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether any pixel of the ARGB bitmap carries alpha. The renderer only
     * leaves background pixels untouched, so a transparent pixel means the page
     * had no opaque background at that point.
     */
    static boolean hasTransparentPixels(BufferedImage argb) {
        // This cast holds only for an int-packed raster, such as the TYPE_INT_ARGB image the
        // renderer returns.
        int[] pixels = ((DataBufferInt) argb.getRaster().getDataBuffer()).getData();
        for (int px : pixels) {
            // Any alpha byte below 0xFF counts, even a single partially covered pixel.
            if ((px >>> 24) != 0xFF) {
                return true;
            }
        }
        return false;
    }

    /**
     * A 24-bit RGB view over the ARGB bitmap's RGB bands — zero-copy: the raster
     * aliases the image's {@link DataBufferInt}; the colour model ignores the
     * top byte of each pixel int, so the view is valid while the ARGB image is.
     */
    static BufferedImage colorView(BufferedImage argb) {
        // The masks select only the RGB bits, so the alpha byte in the shared buffer is ignored
        // without copying pixels.
        WritableRaster raster = Raster.createPackedRaster(argb.getRaster().getDataBuffer(),
                argb.getWidth(), argb.getHeight(), argb.getWidth(),
                new int[]{0xFF0000, 0x00FF00, 0x0000FF}, null);
        return new BufferedImage(
                new DirectColorModel(24, 0xFF0000, 0x00FF00, 0x0000FF), raster, false, null);
    }

    /**
     * A standalone byte-per-pixel alpha mask of the ARGB bitmap, quantised to
     * multiples of five so that alpha values close to 0 or 255 count as fully
     * transparent or fully opaque. Fully transparent pixels are additionally set
     * to white in the ARGB bitmap.
     */
    static BufferedImage extractAlpha(BufferedImage argb) {
        int w = argb.getWidth();
        int h = argb.getHeight();
        int[] pixels = ((DataBufferInt) argb.getRaster().getDataBuffer()).getData();
        BufferedImage alpha = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        byte[] alphaData = ((DataBufferByte) alpha.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < pixels.length; i++) {
            int a = pixels[i] >>> 24;
            // Rounds alpha to the nearest multiple of five, so 0..2 becomes 0 and 253..255 becomes
            // 255. This lets near-binary masks take the 1-bit path in softMask.
            alphaData[i] = (byte) ((a + 2) / 5 * 5);
            if (a == 0) {
                // A fully transparent pixel is set to white. Its stored colour then no longer
                // depends on what the renderer left there, and the colour image encodes a flat
                // value under the mask.
                pixels[i] = 0xFFFFFF;
            }
        }
        return alpha;
    }

    /**
     * Encodes a byte-per-pixel 8-bit alpha mask as a SMask image. A mask with
     * partial alpha becomes a grayscale image; a mask of only fully opaque and
     * fully transparent pixels becomes the smallest CCITT 1-bit image, falling
     * back to grayscale. A fully opaque mask is no mask — {@code null}.
     */
    static PDImageXObject softMask(PDDocument doc, BufferedImage alpha) throws IOException {
        byte[] data = ((DataBufferByte) alpha.getRaster().getDataBuffer()).getData();
        boolean fullyOpaque = true;
        for (byte b : data) {
            // A byte that is neither 0 nor 255 means partial alpha, and the scan stops at once
            // with a grayscale mask.
            if (b != (byte) 0xFF) {
                fullyOpaque = false;
                if (b != 0) {
                    return GrayImageFactory.create(doc, alpha); // partial alpha: grayscale mask
                }
            }
        }
        if (fullyOpaque) {
            return null; // nothing transparent: no mask needed
        }
        // Only fully opaque and fully transparent pixels: a 1-bit mask suffices.
        int w = alpha.getWidth();
        int h = alpha.getHeight();
        // Rows of a TYPE_BYTE_BINARY raster are padded to whole bytes. For example, w=10 gives 2
        // bytes per row.
        int stride = (w + 7) / 8;
        BufferedImage bilevel = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        byte[] bits = ((DataBufferByte) bilevel.getRaster().getDataBuffer()).getData();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Any non-zero mask byte marks the pixel opaque. After quantisation, only 0 and
                // 255 reach this loop.
                if (data[y * w + x] != 0) {
                    // Sets the pixel's bit in a packed 1-bit row, most significant bit first. For
                    // example, x=10 sets bit 0x20 of byte 1 in its row.
                    bits[y * stride + (x >> 3)] |= (byte) (0x80 >> (x & 7));
                }
            }
        }
        PDImageXObject mask = CcittImageFactory.createSmallest(doc, bilevel, true);
        // If no CCITT encoding is produced, the mask falls back to a grayscale mask.
        return mask != null ? mask : GrayImageFactory.create(doc, alpha);
    }

    /**
     * The ARGB bitmap's colour bands, ignoring alpha, converted to a gray raster.
     */
    static BufferedImage toGray(BufferedImage argb) {
        BufferedImage gray = new BufferedImage(argb.getWidth(), argb.getHeight(),
                BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = gray.createGraphics();
        try {
            g.drawImage(colorView(argb), 0, 0, null);
        } finally {
            g.dispose();
        }
        return gray;
    }

    /**
     * Replaces the page's content stream with a new stream containing:
     * <ol>
     *   <li>{@code q}, a single {@code cm} scaling the unit image square to
     *       cover the crop box, {@code /Im0 Do}, {@code Q}</li>
     *   <li>Text operators from {@code result.capturedOps()} (if any)</li>
     * </ol>
     * The resource dictionary is replaced with one that holds only the image
     * XObject and a fresh {@code /Font} dictionary for the replayed text
     * operators. Nothing is changed if the result would not be smaller than
     * the original.
     *
     * @throws IOException if writing the new content stream fails
     */
    void applyRasterization(PDPage page, RasterizationResult result) throws IOException {
        PDDocument doc = ctx.doc;
        // The bitmap was rendered from the crop box.
        PDRectangle bbox = page.getCropBox();

        // Build the image XObject, with a /SMask when the bitmap has transparency.
        long softMaskLength = 0L;
        PDImageXObject imageXObj;
        try {
            // The alpha mask is extracted before the colour image is encoded. Extraction whitens
            // fully transparent pixels in the shared bitmap.
            BufferedImage alpha = result.transparent() ? extractAlpha(result.bitmap()) : null;
            // In grayscale mode the bitmap is encoded losslessly. Otherwise it is encoded as JPEG
            // at jpegQuality, or losslessly when jpegQuality is 0, from the RGB view without alpha.
            imageXObj = convertImagesToGrayscale
                    ? GrayImageFactory.createLossless(doc, toGray(result.bitmap()))
                    : jpegQuality > 0f ? JPEGFactory.createFromImage(doc, colorView(result.bitmap()), jpegQuality)
                    : GrayImageFactory.createLossless(doc, colorView(result.bitmap()));
            PDImageXObject softMask = (alpha != null) ? softMask(doc, alpha) : null;
            if (softMask != null) {
                imageXObj.getCOSObject().setItem(COSName.SMASK, softMask.getCOSObject());
                softMaskLength = softMask.getCOSObject().getLength();
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Bitmap encoding failed, skipping rasterisation", e);
            return;
        } catch (OutOfMemoryError e) {
            LOG.warning("Out of memory encoding the page bitmap, skipping rasterisation");
            return;
        }

        // ---- Build new content stream bytes ----
        COSName imageName = COSName.getPDFName("Im0");
        ByteArrayOutputStream newStreamBytes = new ByteArrayOutputStream();
        ContentStreamWriter writer = new ContentStreamWriter(newStreamBytes);

        // Compensate for page rotation: the bitmap shows the page as rotated by
        // /Rotate, so it is placed on the unrotated crop box with the inverse rotation.
        float w = bbox.getWidth(), h = bbox.getHeight();
        float x = bbox.getLowerLeftX(), y = bbox.getLowerLeftY();
        writer.writeToken(Operator.getOperator("q"));
        // Normalises any /Rotate value, including negative ones, into 0..359. For example, -90
        // becomes 270. Values that are not multiples of 90 fall to the unrotated default.
        int rotation = ((page.getRotation() % 360) + 360) % 360;
        switch (rotation) {
            // 90 degrees: the matrix [0 h -w 0 x+w y] maps the unit square onto the crop box, with
            // the image turned back by -90 degrees.
            case 90 -> writer.writeTokens(new Object[]{
                    COSInteger.ZERO, new COSFloat(h),
                    new COSFloat(-w), COSInteger.ZERO,
                    new COSFloat(x + w), new COSFloat(y)});
            // 180 degrees: both axes are flipped, and the origin is moved to the opposite corner
            // (x+w, y+h).
            case 180 -> writer.writeTokens(new Object[]{
                    new COSFloat(-w), COSInteger.ZERO,
                    COSInteger.ZERO, new COSFloat(-h),
                    new COSFloat(x + w), new COSFloat(y + h)});
            // 270 degrees: the matrix [0 -h w 0 x y+h] undoes a 270-degree page rotation.
            case 270 -> writer.writeTokens(new Object[]{
                    COSInteger.ZERO, new COSFloat(-h),
                    new COSFloat(w), COSInteger.ZERO,
                    new COSFloat(x), new COSFloat(y + h)});
            // No rotation: the plain scale-and-translate puts the unit image square on the crop
            // box.
            default -> writer.writeTokens(new Object[]{
                    new COSFloat(w), COSInteger.ZERO,
                    COSInteger.ZERO, new COSFloat(h),
                    new COSFloat(x), new COSFloat(y)});
        }
        writer.writeToken(Operator.getOperator("cm"));
        writer.writeTokens(new Object[]{imageName, Operator.getOperator("Do")});
        writer.writeToken(Operator.getOperator("Q"));

        // Build new resources with the image XObject (and fonts for replayed text).
        COSDictionary freshResDict = new COSDictionary();
        COSArray procSet = new COSArray();
        procSet.add(COSName.getPDFName("PDF"));
        procSet.add(COSName.getPDFName("Text"));
        procSet.add(COSName.getPDFName(convertImagesToGrayscale ? "ImageB" : "ImageC"));
        freshResDict.setItem(COSName.getPDFName("ProcSet"), procSet);
        COSDictionary xobjDict = new COSDictionary();
        xobjDict.setItem(imageName, imageXObj.getCOSObject());
        freshResDict.setItem(COSName.XOBJECT, xobjDict);
        COSDictionary fontDict = new COSDictionary();
        freshResDict.setItem(COSName.FONT, fontDict);
        PDResources freshResources = new PDResources(freshResDict);

        // Replay captured text operators into the new stream (and fresh resources).
        if (!result.capturedOps().isEmpty()) {
            // Replayed text registers its fonts in the fresh /Font dictionary. No original
            // resources carry over.
            CapturedTextOpsWriter.writeCapturedTextOps(result.capturedOps(), writer, freshResources);
        }

        // Compare old vs new total size — only commit if we actually save space.
        byte[] newBytes = newStreamBytes.toByteArray();
        long imageStreamLength = imageXObj.getCOSObject().getLength() + softMaskLength;
        long newTotalBytes = newBytes.length + imageStreamLength;
        // Committing only when strictly smaller. Equal size keeps the original page with its real
        // text and vector graphics.
        if (newTotalBytes >= result.originalStreamLength()) {
            LOG.fine(() -> String.format(
                    "Rasterisation skipped: new total (%d cs + %d img = %d) >= original cs (%d)",
                    newBytes.length, imageStreamLength, newTotalBytes,
                    result.originalStreamLength()));
            return;
        }

        LOG.info(() -> String.format(
                "Rasterised page: original cs=%d → new cs=%d + img=%d = %d bytes",
                result.originalStreamLength(), newBytes.length, imageStreamLength, newTotalBytes));

        // A soft mask requires PDF 1.4; raise the version if it is lower.
        if (softMaskLength > 0 && doc.getVersion() < 1.4f) {
            doc.setVersion(1.4f);
        }

        // Record the rasterised page for the caller.
        if (ctx.pageIndex >= 0) rasterizedPageIndicesOut.add(ctx.pageIndex);
        // Now commit: replace both the content stream and the resources.
        page.setResources(freshResources);
        PDStream newPDStream = new PDStream(doc);
        // The bytes are Flate-compressed on write, so the stored length can be smaller than the
        // size compared above.
        try (OutputStream os = newPDStream.createOutputStream(COSName.FLATE_DECODE)) {
            os.write(newBytes);
        }
        // Register the new stream for later stream optimisation.
        if (ctx.optimalStreams != null) {
            ctx.optimalStreams.add(newPDStream.getCOSObject());
        }
        page.setContents(newPDStream);
    }
}
