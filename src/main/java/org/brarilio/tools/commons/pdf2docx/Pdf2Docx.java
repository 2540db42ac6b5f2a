package org.brarilio.tools.commons.pdf2docx;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.brarilio.tools.commons.misc.BestImageFileFormatDetector;
import org.brarilio.tools.commons.misc.BoundedResourceCache;
import org.brarilio.tools.commons.misc.PageRenderLimits;
import org.brarilio.tools.commons.text.LegacyTurkishEncoding;

/** PDF -> DOCX converter. */
public class Pdf2Docx {

    private static final Logger LOG = Logger.getLogger(Pdf2Docx.class.getName());

    public enum LayoutMode { AUTO, FLOW, FIXED }
    public enum Type3Mode { RASTER, SVG, IMAGE }

    private int firstPage = 0;          // 0 = from start, 1-based inclusive
    private int lastPage = 0;           // 0 = to end
    private boolean extractImages = true;
    private boolean includeInvisibleText = true;    // OCR'd scans: hidden layer as real text
    private boolean detectHeadings = true;
    private double paragraphGapFactor = 1.4;
    private LayoutMode layoutMode = LayoutMode.AUTO;
    private double vectorCoverageThreshold = 0.18;
    private float fallbackDpi = 150f;
    private float jpegQuality = 0.85f;
    private int imageMaxDpi = 0;                    // 0 = no cap (use the export DPI as-is)
    private static final int SVG_MIN_VECTOR_SHAPES = 8;
    private static final int MAX_NATIVE_SHAPES = 400;
    private static final double NATIVE_RASTER_VECTOR_COVERAGE = 0.35;
    private static final double NATIVE_RASTER_IMAGE_FRAC = 0.4;
    private static final int MAX_RENDER_PX = 4500;
    private static final double PICTURE_PAGE_COVER = 0.6;
    private static final double PICTURE_PAGE_MIN_DPI = 96.0;

    /** Lowers the DPI so the longer crop-box edge renders at most MAX_RENDER_PX pixels. */
    static double capRenderDpi(PDPage pdPage, double dpi) {
        PDRectangle cb = pdPage.getCropBox();
        double maxPt = Math.max(cb.getWidth(), cb.getHeight());
        // Example: a 1190pt edge at 300 DPI would give about 4958px; the cap lowers it to
        // 4500*72/1190, about 272 DPI. Crop boxes of 1pt or less keep the requested DPI, which
        // avoids dividing by a near-zero edge.
        return maxPt > 1.0 ? Math.min(dpi, MAX_RENDER_PX * 72.0 / maxPt) : dpi;
    }

    private boolean importOutline = true;           // PDF bookmarks -> Word heading styles
    private boolean generateTocPage = false;        // emit a table-of-contents page
    private boolean detectHeaderFooter = true;      // repeated top/bottom bands -> running header/footer
    private Type3Mode type3Mode = Type3Mode.RASTER; // how glyphs drawn via type-3 fonts are exported
    private boolean embedFonts = true;              // ship the PDF font bytes in the docx
    private boolean embedTextFonts = true;          // run text references the embedded source family
    private boolean useSegmenter = true;            // split flow pages into independent regions;
                                                    // false = dominance stitcher
    private File tempDir = null;                    // working directory for the conversion's temp files
    static final double QUARTER_TURN_MIN_SHARE = 0.8;
    static final int QUARTER_TURN_MIN_CHARS = 150;
    static final double QUARTER_TURN_TOLERANCE_DEG = 3.0;

    /** Sets the working directory for the conversion's temporary files;
     *  null = the system default. */
    public void setTempDir(File dir) { this.tempDir = dir; }

    public void setFirstPage(int firstPage) { this.firstPage = firstPage; }
    public void setLastPage(int lastPage) { this.lastPage = lastPage; }
    public void setExtractImages(boolean extractImages) { this.extractImages = extractImages; }
    public void setIncludeInvisibleText(boolean includeInvisibleText) { this.includeInvisibleText = includeInvisibleText; }
    public void setDetectHeadings(boolean detectHeadings) { this.detectHeadings = detectHeadings; }
    public void setParagraphGapFactor(double paragraphGapFactor) { this.paragraphGapFactor = paragraphGapFactor; }
    public void setLayoutMode(LayoutMode layoutMode) { this.layoutMode = layoutMode == null ? LayoutMode.AUTO : layoutMode; }
    public void setVectorCoverageThreshold(double vectorCoverageThreshold) { this.vectorCoverageThreshold = vectorCoverageThreshold; }
    public void setFallbackDpi(float fallbackDpi) { this.fallbackDpi = fallbackDpi; }
    public void setJpegQuality(float jpegQuality) { this.jpegQuality = jpegQuality; }
    /** Caps the resolution of embedded images at the DPI given; 0/negative = off. */
    public void setImageMaxDpi(int maxDpi) { this.imageMaxDpi = Math.max(0, maxDpi); }
    public void setImportOutline(boolean importOutline) { this.importOutline = importOutline; }
    public void setGenerateTocPage(boolean generateTocPage) { this.generateTocPage = generateTocPage; }
    public void setDetectHeaderFooter(boolean detectHeaderFooter) { this.detectHeaderFooter = detectHeaderFooter; }
    public void setType3Mode(Type3Mode type3Mode) { this.type3Mode = type3Mode == null ? Type3Mode.RASTER : type3Mode; }
    /** If true (default), ship each used font's outline bytes in the docx. */
    public void setEmbedFonts(boolean embedFonts) { this.embedFonts = embedFonts; }
    /** If true (default), text runs reference the family of the matched
        embedded face by name. */
    public void setEmbedTextFonts(boolean embedTextFonts) { this.embedTextFonts = embedTextFonts; }
    /** Enables the region segmenter (default on). Off = the dominance stitcher. */
    public void setUseSegmenter(boolean useSegmenter) { this.useSegmenter = useSegmenter; }

    /** Password for an encrypted source PDF; null/empty = none. */
    private String password = null;
    public void setPassword(String password) { this.password = password; }

    protected void onProgress(String message) {}

    public void convert(File input, File output) throws IOException {
        try (PDDocument doc = password != null && !password.isEmpty()
                ? Loader.loadPDF(input, password) : Loader.loadPDF(input)) {
            // bounded resource cache unless disabled via K29NOCUT
            if (System.getenv("K29NOCUT") == null) {
                doc.setResourceCache(new BoundedResourceCache());
            }
            convert(doc, output, input.getName());
        }
    }

    public void convert(PDDocument doc, File output) throws IOException {
        convert(doc, output, output != null ? output.getName() : "document");
    }

    private void convert(PDDocument doc, File output, String fallbackTitle) throws IOException {
        // probe for legacy Turkish font encodings before anything reads text
        LegacyTurkishEncoding.analyze(doc);
        Pdf2DocxOptions.Builder b = new Pdf2DocxOptions.Builder();
        b.firstPage = firstPage; b.lastPage = lastPage;
        b.extractImages = extractImages; b.includeInvisibleText = includeInvisibleText;
        b.detectHeadings = detectHeadings;
        b.paragraphGapFactor = paragraphGapFactor; b.layoutMode = layoutMode;
        b.vectorCoverageThreshold = vectorCoverageThreshold; b.fallbackDpi = fallbackDpi;
        b.jpegQuality = jpegQuality; b.importOutline = importOutline;
        b.detectHeaderFooter = detectHeaderFooter; b.type3Mode = type3Mode;
        b.embedFonts = embedFonts; b.embedTextFonts = embedTextFonts;
        b.imageMaxDpi = imageMaxDpi;
        b.useSegmenter = useSegmenter;
        Pdf2DocxOptions opts = b.build();

        int total = doc.getNumberOfPages();
        // firstPage/lastPage are 1-based and inclusive, from and to are 0-based and half-open;
        // lastPage past the end is clamped to the page count. With firstPage=3 and lastPage=5,
        // pages 2,3,4 are read by index.
        int from = firstPage > 0 ? firstPage - 1 : 0;
        int to = lastPage > 0 ? Math.min(lastPage, total) : total;

        DocModel model = new DocModel();
        model.title = resolveTitle(doc, fallbackTitle);
        // Source metadata without the fallback title, sanitized for XML.
        model.sourceTitle = sanitizeMeta(resolveTitle(doc, null));
        model.sourceAuthor = sanitizeMeta(resolveAuthor(doc));
        model.sourceSubject = sanitizeMeta(resolveSubject(doc));
        model.sourceKeywords = sanitizeMeta(resolveKeywords(doc));
        model.sourceCreated = resolveInfoDate(doc, true);
        model.sourceModified = resolveInfoDate(doc, false);
        // document language (catalog /Lang)
        model.lang = resolveLang(doc);
        // PDF embedded files
        model.attachments.addAll(PdfAttachments.collect(doc));

        FontRegistry fontRegistry = new FontRegistry(opts.embedFonts, opts.embedTextFonts);
        DocResources res = new DocResources(fontRegistry);
        res.tempDir = tempDir;                              // default: system temp (null)
        // Spooling starts at 200 or more pages in the range; a spool that fails to open is logged
        // and images simply stay on the heap.
        if (to - from >= 200) {
            // large documents move per-page image bytes off the heap
            try { res.imageSpool = new ImageSpool(tempDir); }
            catch (Exception e) { LOG.log(Level.FINE, "image spool unavailable, images stay on heap", e); }
        }
        VectorSpool vectorSpool = null;                     // opened once the page range is known
        // The thread-local has to be set before any page extraction or encode call, since encode()
        // reads it to offload bytes; the finally block removes it so a pooled thread never sees
        // stale resources.
        DocResources.CURRENT.set(res);
        try {

            // probe the used glyphs and prepare fonts — must run before page reconstruction
            fontRegistry.prescan(doc, from, to);

            // page analysis; vector geometry is spooled to disk and restored when needed
            List<PageTextExtractor.PageExtract> extracts = new ArrayList<>();
            // Created inside the try so the finally clause closes it even when prescan or the
            // constructor itself throws.
            vectorSpool = new VectorSpool(tempDir, VectorSpool.budget());
            int pageCount = to - from;
            for (int i = from; i < to; i++) {
                onProgress(String.format("Analyzing page %d of %d...", i - from + 1, pageCount));
                PageTextExtractor.PageExtract ex = null;
                try {
                    ex = PageTextExtractor.extract(doc.getPage(i), opts, res, doc.getDocumentCatalog());
                    // A failure in either the extraction or the turn check leaves ex null, and the
                    // page is kept as a null placeholder so extract indices stay aligned with page
                    // indices.
                    ex = turnQuarterTurnedContent(doc.getPage(i), ex, opts, res,
                            doc.getDocumentCatalog());
                } catch (Exception e) {
                    LOG.log(Level.FINE, "extraction failed on page " + i, e);
                }
                if (ex != null) {
                    for (PosImage pim : ex.images) res.offload(pim);
                    for (PosImage pim : ex.hfImages) res.offload(pim);
                }
                // A null entry is added on purpose; the conversion loop turns it into a RASTER
                // fallback page rather than skipping it.
                extracts.add(ex);
                // The spool slot is keyed by list position (idx), not by source page number, and
                // restore() in the second loop uses that same idx.
                vectorSpool.offer(extracts.size() - 1, ex);
            }

            // document-level passes over all pages
            LayoutReconstructor.primeDocText(extracts);
            // recognize background images recurring across pages
            LayoutReconstructor.primeRecurringBackgroundImages(extracts);
            // detect vector fraction bars
            FractionDetector.primeFractionBars(extracts, doc, opts, from);
            FormulaImageDetector.prime(extracts, doc, opts, from);
            // kerning tables are only needed outside the pure flow mode
            if (opts.layoutMode != LayoutMode.FLOW) {
                // Must run before endRegistration(), which closes the registry to further changes.
                fontRegistry.finalizeKernTables();
            }
            fontRegistry.endRegistration();
            // detect repeated top/bottom bands as running header/footer
            if (opts.detectHeaderFooter) {
                try { model.headerFooter = HeaderFooterDetector.detect(extracts,
                        opts.layoutMode != LayoutMode.FIXED, from); }
                catch (Exception e) { LOG.log(Level.FINE, "header/footer detection failed", e); }
            }
            // Reserve footer band space in the body layout.
            LayoutReconstructor.primeFooterBandReserve(model.headerFooter);

            PDFRenderer rasterRenderer = null;
            TextSuppressingRenderer suppressRenderer = null;
            RelocatedTextSuppressingRenderer relocatedRenderer = null;
            AnnotationOnlyRenderer annotRenderer = null;
            Type3OnlyRenderer type3Renderer = null;
            for (int idx = 0; idx < extracts.size(); idx++) {
                onProgress(String.format("Converting page %d of %d...", idx + 1, extracts.size()));
                int i = from + idx;
                Page page = new Page();
                page.sourceIndex = i;
                PageTextExtractor.PageExtract ex = extracts.get(idx);
                try {
                    if (ex == null) throw new IOException("page extraction failed");
                    // Vector geometry has to be restored before reconstruction and the attach
                    // passes, all of which read ex.vectorPaths.
                    vectorSpool.restore(idx, ex);
                    LayoutReconstructor.reconstruct(ex, opts, page,
                        model.pages.isEmpty() ? null : model.pages.get(model.pages.size() - 1));
                    if (System.getenv("K33DBG") != null)
                        System.err.println("K33DBG reconstruct-out needleHits=" + needleHits(page, System.getenv("K33DBG"))
                            + " mode=" + page.mode + " paras=" + page.paras.size()
                            + " fixedRuns=" + (page.fixedRuns == null ? -1 : page.fixedRuns.size())
                            + " flowContent=" + page.flowContent.size()
                            + " embedded=" + (page.embeddedLists == null ? -1 : page.embeddedLists.size()));
                    // Shorten gaps following tables.
                    LayoutReconstructor.tightenPostTableGaps(page);
                    // Record the page's decor bands.
                    LayoutReconstructor.attachDecorBands(ex, page, model.headerFooter);
                    LayoutReconstructor.attachBackdropImageBands(ex, page);
                    // Mark solid redaction bars.
                    LayoutReconstructor.attachRedactionBars(ex, page);
                    // Color the text of paragraphs standing on a dark band.
                    LayoutReconstructor.applyDarkBands(ex, page);
                    // Register vector drawings as figures.
                    LayoutReconstructor.attachVectorClusterFigures(ex, page);
                    LayoutReconstructor.attachMatrixCodeFigures(ex, page);
                    LayoutReconstructor.attachMicroFillClusterFigures(ex, page);
                    // Restore form-field boxes.
                    LayoutReconstructor.attachFieldBoxes(ex, page);
                    // Attach annotation appearances.
                    LayoutReconstructor.attachAnnotationFigures(ex, page);
                    // Rescue small stencil icons.
                    LayoutReconstructor.rescueSmallStencilIcons(ex, page);
                    // Restore header pictograms.
                    LayoutReconstructor.rescueHeaderPictograms(ex, page);
                    // Restore shaded stub columns.
                    LayoutReconstructor.rescueStubColumnShading(ex, page);
                    // Rescue card-tile gaps.
                    LayoutReconstructor.rescueCardTileGaps(ex, page);
                    // Restore inline fill-field rows.
                    LayoutReconstructor.rescueInlineFillFieldRow(ex, page);
                    // Record the content's source extent.
                    double contentBottom = 0;
                    List<Double> textYs = new ArrayList<>();
                    for (PosRun r : ex.runs) {
                        if (r.isHeaderFooter || r.invisible || r.text == null || r.text.isBlank()) continue;
                        // In the page's y-down coordinates, a run's baseline y is its lowest
                        // point, so the maximum y gives the bottom of the content.
                        contentBottom = Math.max(contentBottom, r.y);
                        textYs.add(r.y);
                    }
                    for (PosImage im : ex.images)
                        contentBottom = Math.max(contentBottom, im.y + im.height);
                    page.contentBottomYPt = contentBottom;
                    // Source band = content extent below the top margin.
                    page.sourceBandPt = contentBottom > 0
                            ? Math.max(0, contentBottom - page.marTopPt) : 0;
                    // Vertical extents of text and images, merged to find the
                    // largest content gap.
                    List<double[]> contentExtents = new ArrayList<>();
                    for (double y : textYs) contentExtents.add(new double[] { y, y });
                    for (PosImage im : ex.images)
                        contentExtents.add(new double[] { im.y, im.y + im.height });
                    // Sweeps extents sorted by top and keeps the furthest covered bottom, so a gap
                    // is only counted where no earlier extent still spans it. Example: extents
                    // [10,50],[20,30],[60,70] give a largest gap of 10 (from 50 to 60).
                    contentExtents.sort((e1, e2) -> Double.compare(e1[0], e2[0]));
                    double maxGap = 0;
                    double coveredToY = contentExtents.isEmpty() ? 0
                            : contentExtents.get(0)[1];
                    for (int k = 1; k < contentExtents.size(); k++) {
                        double[] e = contentExtents.get(k);
                        if (e[0] > coveredToY) maxGap = Math.max(maxGap, e[0] - coveredToY);
                        coveredToY = Math.max(coveredToY, e[1]);
                    }
                    page.maxTextGapPt = maxGap;
                } catch (Exception e) {
                    LOG.log(Level.FINE, "conversion failed on page " + i, e);
                    // Any reconstruction error demotes the page to a full raster; paras and
                    // fixedRuns are cleared so no half-built text is written as well.
                    page.mode = Page.Mode.RASTER;            // hard fallback
                    page.modeReason = "reconstruct-exception";
                    page.paras.clear();
                    page.fixedRuns = null;
                }

                // merge headings that wrapped over several lines
                try { LayoutReconstructor.mergeWrappedHeadings(page); }
                catch (Exception e) { LOG.log(Level.FINE, "heading merge failed on page " + i, e); }

                // strip invented cell borders and add backdrop fills and shapes
                try {
                    java.util.List<org.brarilio.tools.commons.pdf2docx.Table> pageTables =
                            new java.util.ArrayList<>();
                    for (Object o : page.flowContent)
                        if (o instanceof org.brarilio.tools.commons.pdf2docx.Table t)
                            sammleTabellen(t, pageTables);
                    if (page.table != null) sammleTabellen(page.table, pageTables);
                    LayoutReconstructor.stripInventedBorders(ex, pageTables);
                    // Filled paragraph boxes become page backdrops.
                    if (ex.paraBoxes != null) {
                        int at = 0;
                        for (double[] pb : ex.paraBoxes) {
                            // Only unstroked or white-stroked boxes with a fill color qualify.
                            int strokeRgb = (int) pb[4];
                            // A negative strokeRgb means the box has no stroke. A stroke counts as
                            // whitish only when every channel is at least 250.
                            boolean whitishStroke = strokeRgb >= 0
                                    && ((strokeRgb >> 16) & 0xFF) >= 250
                                    && ((strokeRgb >> 8) & 0xFF) >= 250
                                    && (strokeRgb & 0xFF) >= 250;
                            // A box is skipped if it has a visible non-white stroke or no fill
                            // (pb[6] < 0).
                            if (((strokeRgb >= 0 && !whitishStroke)
                                    || (int) pb[6] < 0)) continue;
                            if (LayoutReconstructor.claimedByDecorBand(page, pb[0], pb[1], pb[2], pb[3]))
                                continue; // already a decor band on this page
                            if (page.backdropFills == null) page.backdropFills = new ArrayList<>();
                            // Stored as {x, y, width, height, rgb}. The at counter puts these
                            // boxes ahead of any fills already present, in their own source order.
                            page.backdropFills.add(at++, new double[]{
                                    pb[0], pb[1], pb[2] - pb[0], pb[3] - pb[1], pb[6]});
                        }
                    }
                    // Render decorative margin bars as page fills.
                    addThinMarginBars(ex, page, model.headerFooter);
                    // Render thin edge bars as page backdrops (flow pages).
                    addEdgeBars(ex, page, model.headerFooter, pageTables);
                    addStrandedRules(ex, page, model.headerFooter, pageTables);
                    // Render free vector shapes as floating overlays.
                    addFreeShapes(ex, page, model.headerFooter, pageTables);
                    // Snap table column edges to full-height edge backdrops.
                    if (page.backdropFills != null) for (double[] f : page.backdropFills) {
                        if (!DocxWriter.isFullHeightEdge(f[0], f[2], f[3], page)) continue;
                        // kante is the right edge of the full-height backdrop. An inner column
                        // edge just left of it, whose next edge is clearly to its right, is moved
                        // onto the backdrop edge; the outer edges are never moved.
                        double kante = f[0] + f[2];
                        for (Table tb : pageTables) {
                            if (tb.colEdges == null) continue;
                            for (int k = 1; k < tb.colEdges.length - 1; k++)
                                if (tb.colEdges[k] < kante - 1
                                        && tb.colEdges[k + 1] > kante + 1)
                                    tb.colEdges[k] = kante;
                        }
                    }
                } catch (Exception e) {
                    LOG.log(Level.FINE, "border strip failed on page " + i, e);
                }

                if (System.getenv("MODEDBG") != null)
                    System.err.printf("MODEDBG page=%d mode=%s reason=%s%n", i + 1, page.mode,
                            page.modeReason != null ? page.modeReason
                                    : page.mode == Page.Mode.FLOW ? "flow"
                                    : page.mode.toString().toLowerCase(java.util.Locale.ROOT));
                try {
                    if (page.mode == Page.Mode.RASTER) {
                        // a page holding only one full-page image embeds that image
                        // directly instead of a re-rendered raster
                        if (embedSingleImagePage(ex, page, doc.getPage(i))) {
                            // embedded as a full-page image, no rendering
                        } else {
                            if (rasterRenderer == null) rasterRenderer = PageRenderLimits.createRenderer(doc);
                            renderPageImage(rasterRenderer, doc.getPage(i), i, page, opts, ex);
                        }
                    } else if (page.mode == Page.Mode.FIXED) {
                        // Pages without visual risks (Type-3 glyphs, shading,
                        // masks/patterns, rotated text, too many shapes) keep their
                        // images and vectors as native objects; all others get a
                        // text-suppressed background raster.
                        boolean noRaster = ex != null && !ex.type3Graphics() && !ex.hasShading
                                && ex.rotatedRunCount == 0 && !ex.hasPattern
                                && !ex.hasSoftMaskPaint && !ex.hasStencilImage && !whiteKnockoutOnFill(ex)
                                && !ex.hasDroppedInlineImage && !ex.vectorOverflow
                                && ex.vectorPaths.size() <= MAX_NATIVE_SHAPES
                                && !(ex.vectorCoverage >= NATIVE_RASTER_VECTOR_COVERAGE
                                     && ex.maxImageFrac >= NATIVE_RASTER_IMAGE_FRAC)
                                && ex.pageRotation == 0 && !hasBakedAnnotation(doc.getPage(i));
                        if (noRaster) {
                            if (!ex.images.isEmpty() || !ex.hfImages.isEmpty()) {
                                page.fixedImages = new ArrayList<>(ex.images);
                                page.fixedImages.addAll(ex.hfImages);
                            }
                            if (!ex.vectorPaths.isEmpty()) page.fixedVectors = new ArrayList<>(ex.vectorPaths);
                        } else {
                            if (suppressRenderer == null) suppressRenderer = new TextSuppressingRenderer(doc);
                            // Per-page settings on a renderer shared across pages; the finally
                            // block resets them so they cannot leak into the next page's render.
                            suppressRenderer.setValueOnlyWidgets(ex == null ? null : ex.valueOnlyWidgets);
                            suppressRenderer.setTextRotation(ex == null ? 0 : ex.pageRotation);
                            try {
                                renderPageImage(suppressRenderer, doc.getPage(i), i, page, opts, ex);
                            } finally { suppressRenderer.setValueOnlyWidgets(null); suppressRenderer.setTextRotation(0); }
                        }
                        if (ex != null && !noRaster) {
                            // IMAGE mode: render only the type3 glyphs and overlay
                            // them on the background raster
                            if (opts.type3Mode == Type3Mode.IMAGE && ex.hasType3) {
                                if (type3Renderer == null) type3Renderer = new Type3OnlyRenderer(doc);
                                addType3Overlay(type3Renderer, doc.getPage(i), i, page, ex, opts);
                            }
                            // An SVG of the page's vector art accompanies the raster
                            // when the page carries enough vectors and nothing the
                            // SVG builder cannot reproduce.
                            if (System.getenv("SVGDBG") != null)
                                System.err.println("SVGDBG page=" + (i + 1) + " sigVec=" + ex.significantVectorCount
                                        + " maxImgFrac=" + ex.maxImageFrac + " masked=" + ex.hasMaskedImage
                                        + " softMask=" + ex.hasSoftMaskPaint + " unsafeClip=" + ex.svgUnsafeClip
                                        + " shading=" + ex.hasShading + " rot=" + ex.rotatedRunCount);
                            // For SVG, ex.maxImageFrac of 0.5 or more counts as image-dominated,
                            // which is a tighter test than NATIVE_RASTER_IMAGE_FRAC uses.
                            boolean skipSvg = (opts.type3Mode == Type3Mode.RASTER && ex.type3Unreadable())
                                    || ex.significantVectorCount < SVG_MIN_VECTOR_SHAPES
                                    || ex.maxImageFrac >= 0.5
                                    || svgUnsafe(ex)
                                    || hasBakedAnnotation(doc.getPage(i))
                                    || ex.hasDroppedInlineImage;
                            if (!skipSvg) {
                                byte[] svg = SvgBuilder.build(ex);
                                if (svg != null) {
                                    PosImage si = new PosImage();
                                    si.data = svg; si.ext = "svg";
                                    page.svgImage = si;
                                }
                            }
                        }
                    } else if (page.mode == Page.Mode.FLOW && !page.figures.isEmpty()) {
                        // Figures are cropped from a page render: text-suppressed
                        // when a figure carries its own text runs, annotation-only
                        // for annotation figures.
                        boolean anyFigText = false, anyAnnotFig = false;
                        for (Figure f : page.figures) {
                            anyFigText |= (f.textRuns != null && !f.textRuns.isEmpty());
                            anyAnnotFig |= f.fromAnnotation;
                        }
                        if (anyAnnotFig) {
                            if (annotRenderer == null) annotRenderer = new AnnotationOnlyRenderer(doc);
                        }
                        PosRun[] relocated = relocatedRunsInFigureCrops(page, ex);
                        PDFRenderer figRenderer;
                        if (anyFigText) {
                            if (suppressRenderer == null)
                                suppressRenderer = new TextSuppressingRenderer(doc);
                            figRenderer = suppressRenderer;
                        } else if (relocated.length > 0) {
                            // Header/footer text inside figure crops is re-placed by
                            // the writer, so it is suppressed in the render.
                            if (relocatedRenderer == null)
                                relocatedRenderer = new RelocatedTextSuppressingRenderer(doc);
                            relocatedRenderer.setSuppressedRuns(relocated);
                            relocatedRenderer.setPageGeometry(ex.pageTransform);
                            figRenderer = relocatedRenderer;
                        } else {
                            if (rasterRenderer == null) rasterRenderer = PageRenderLimits.createRenderer(doc);
                            figRenderer = rasterRenderer;
                        }
                        try {
                            // The finally block clears the relocated settings even when the render
                            // throws, since the same renderer is reused on later pages.
                            renderFigures(figRenderer, annotRenderer, doc.getPage(i), i, page, ex, opts, relocated);
                        } finally {
                            if (relocatedRenderer != null) {
                                relocatedRenderer.setSuppressedRuns(null);
                                relocatedRenderer.setPageGeometry(null);
                            }
                        }
                        // Drop enclosure figures whose crop turned out empty.
                        if (page.figures.removeIf(f -> f.emptiedEnclosure)) {
                            page.flowContent.removeIf(o -> o instanceof Figure f && f.emptiedEnclosure);
                            page.spanContent.removeIf(o -> o instanceof Figure f && f.emptiedEnclosure);
                            page.tailContent.removeIf(o -> o instanceof Figure f && f.emptiedEnclosure);
                            page.sourceSeamItems.removeIf(o -> o instanceof Figure f && f.emptiedEnclosure);
                        }
                        // Behind-text figures become watermark images.
                        page.figures.removeIf(f -> {
                            if (f.behindDoc) {
                                if (f.image != null) page.watermarkImages.add(f.image);
                                return true;
                            }
                            return false;
                        });
                    } else if (page.mode == Page.Mode.FLOW && hasCardGridIcons(page)) {
                        // Card-grid cells get their icons as small per-cell images.
                        if (rasterRenderer == null) rasterRenderer = PageRenderLimits.createRenderer(doc);
                        renderCardGridIcons(rasterRenderer, doc.getPage(i), i, page, ex, opts);
                    }
                } catch (Exception e) {
                    LOG.log(Level.FINE, "page raster failed on page " + i, e);
                }
                model.pages.add(page);
                // keep only the data the row-merge pass needs
                if (ex != null) extracts.set(idx, rowMergeView(ex));
            }
            // release the renderers
            rasterRenderer = null; suppressRenderer = null; relocatedRenderer = null;
            annotRenderer = null; type3Renderer = null;

            // merge image-row paragraphs per page
            for (int pi = 0; pi < model.pages.size() && pi < extracts.size(); pi++)
                try { LayoutReconstructor.mergeImageRowParas(extracts.get(pi), model.pages.get(pi)); }
                catch (Exception e) { LOG.log(Level.FINE, "image row merge failed on page " + pi, e); }
            extracts.clear();

            if (opts.importOutline) {
                try { OutlineImporter.apply(doc, model); }
                catch (Exception e) { LOG.log(Level.FINE, "outline import failed", e); }
            }
            // Stitch flow blocks split across page boundaries.
            try {
                FlowContinuation.stitchLeadingRowFragments(model);
                FlowContinuation.stitch(model, opts);
                // Dominance folding only without the segmenter.
                if (!opts.useSegmenter) FlowContinuation.stitchDominant(model);
            } catch (Exception e) { LOG.log(Level.FINE, "flow continuation failed", e); }
            // continue lists across pages and merge paragraphs split by page breaks
            try { LayoutReconstructor.continueListsAcrossPages(model.pages); }
            catch (Exception e) { LOG.log(Level.FINE, "cross-page list continuation failed", e); }
            try { LayoutReconstructor.mergeCrossPageParagraphs(model.pages); }
            catch (Exception e) { LOG.log(Level.FINE, "cross-page paragraph merge failed", e); }

            model.fontResources = fontRegistry.getResources();
            model.generateTocPage = generateTocPage;
            // Flag pages carrying running header/footer content; leadOld/leadNew
            // only feed the diagnostic output.
            if (model.headerFooter != null) {
                int leadOld = -1, leadNew = -1;
                for (int pi = 0; pi < model.pages.size(); pi++) {
                    Page pg = model.pages.get(pi);
                    // bandPart leaves out folio-only pages, while hasRunningHF includes them;
                    // leadOld and leadNew record the first index of each, for the diagnostic only.
                    boolean bandPart = model.headerFooter.headerPages.contains(pg.sourceIndex)
                            || model.headerFooter.footerPages.contains(pg.sourceIndex);
                    pg.hasRunningHF = bandPart
                            || model.headerFooter.folioPages.contains(pg.sourceIndex);
                    if (leadOld < 0 && bandPart) leadOld = pi;
                    if (leadNew < 0 && pg.hasRunningHF) leadNew = pi;
                    pg.bandShapeForeign = model.headerFooter.bandShapeForeignPages
                            .contains(pg.sourceIndex);
                }
                if (System.getenv("FOLIOREACH") != null) {
                    HeaderFooter fh = model.headerFooter;
                    System.err.println("FOLIOREACH pages=" + model.pages.size()
                            + " leadOld=" + leadOld + " leadNew=" + leadNew
                            + " folioPages=" + new TreeSet<>(fh.folioPages)
                            + " hdrPages=" + fh.headerPages.size()
                            + " ftrPages=" + fh.footerPages.size()
                            + " hdr=" + fh.header.size() + " ftr=" + fh.footer.size());
                }
                // Withdraw band vectors that the body content also paints.
                HeaderFooterDetector.withdrawBandVectorsPaintedByBody(model.headerFooter, model.pages);
            }
            // Drop grid underlines.
            for (Page pg : model.pages) {
                try { LayoutReconstructor.clearGridUnderlines(pg); }
                catch (Exception e) { LOG.log(Level.FINE, "grid-underline cleanup failed", e); }
            }

            if (System.getenv("FLOWDBG") != null) {
                for (int pi = 0; pi < model.pages.size(); pi++) {
                    Page pg = model.pages.get(pi);
                    StringBuilder sb = new StringBuilder("FLOWDBG page[" + pi + "] mode=" + pg.mode
                            + " paras=" + pg.paras.size()
                            + " table=" + (pg.table != null ? pg.table.rows() + "r" : "-")
                            + " flow=[");
                    for (Object fc : pg.flowContent)
                        sb.append(fc instanceof Table t ? "T" + t.rows() + "r "
                                : fc.getClass().getSimpleName() + " ");
                    System.err.println(sb + "]");
                }
            }

            onProgress("Writing document...");
            if (System.getenv("K35DBG") != null) {
                for (Page pg : model.pages) {
                    int tbls = (pg.embeddedTable != null ? 1 : 0)
                            + (pg.extraEmbeddedTables != null ? pg.extraEmbeddedTables.size() : 0);
                    for (Object o : pg.flowContent) if (o instanceof Table) tbls++;
                    System.err.println("K35DBG pre-write mode=" + pg.mode + " paras=" + pg.paras.size()
                            + " flowContent=" + pg.flowContent.size() + " tables=" + tbls);
                }
            }
            model.tempDir = tempDir;
            DocxWriter.write(model, output);
        } finally { DocResources.CURRENT.remove(); if (res.imageSpool != null) res.imageSpool.close(); if (vectorSpool != null) vectorSpool.close(); }
    }

    /** Lean view for the row-merge pass: only the paraBoxes survive. */
    private static PageTextExtractor.PageExtract rowMergeView(PageTextExtractor.PageExtract ex) {
        PageTextExtractor.PageExtract v = new PageTextExtractor.PageExtract();
        v.paraBoxes.addAll(ex.paraBoxes);
        return v;
    }

    /** True if near-white visible text sits on a fill covering at least 5% of the page. */
    private static boolean whiteKnockoutOnFill(PageTextExtractor.PageExtract ex) {
        for (double[] f : ex.fills) {
            double area = (f[2] - f[0]) * (f[3] - f[1]);
            // Only fills covering at least 5% of the page are tested. A run's test point is its
            // horizontal center, about 0.3 font sizes above the baseline.
            if (area < 0.05 * ex.widthPt * ex.heightPt) continue; // not page-scale
            for (PosRun r : ex.runs) {
                if (r.invisible || r.text == null || r.text.isBlank()) continue;
                int c = r.colorRgb;
                // Near-white means every channel is at least 232.
                boolean whitish = ((c >> 16) & 0xFF) >= 232 && ((c >> 8) & 0xFF) >= 232 && (c & 0xFF) >= 232;
                if (!whitish) continue;
                double cx = r.x + r.width / 2, cy = r.y - 0.3 * r.fontSizePt;
                if (cx >= f[0] && cx <= f[2] && cy >= f[1] && cy <= f[3]) return true;
            }
        }
        return false;
    }

    /** True if any visible annotation other than Link/Popup carries a normal
     *  appearance stream. */
    private static boolean hasBakedAnnotation(PDPage pdPage) {
        try {
            for (org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation an
                    : pdPage.getAnnotations()) {
                if (an == null) continue;
                String sub = an.getSubtype();
                if ("Link".equals(sub) || "Popup".equals(sub)) continue;
                if (an.isHidden() || an.isNoView()) continue;
                if (an.getNormalAppearanceStream() != null) return true;
            }
            return false;
        } catch (Exception e) { return false; }
    }

    /** Detects pages whose text is dominantly set on a quarter turn, re-extracts
     *  the page with its /Rotate turned accordingly, and keeps the turned read
     *  only when it preserves the text and leaves little of it turned. The
     *  page's rotation is restored when the turned read is rejected. */
    static PageTextExtractor.PageExtract turnQuarterTurnedContent(PDPage pdPage,
            PageTextExtractor.PageExtract ex, Pdf2DocxOptions opts, DocResources res,
            org.apache.pdfbox.pdmodel.PDDocumentCatalog catalog) throws IOException {
        if (ex == null || ex.runs.isEmpty()) return ex;
        int[] c = quarterTurnChars(ex);
        int all = c[0], up = c[1], down = c[2];
        int dominant = Math.max(up, down);
        // Both bars must be cleared: at least QUARTER_TURN_MIN_CHARS turned chars and at least
        // QUARTER_TURN_MIN_SHARE of all visible chars; e.g. 200 turned of 300 (67%) stays
        // untouched.
        if (dominant < QUARTER_TURN_MIN_CHARS || dominant < QUARTER_TURN_MIN_SHARE * all) return ex;
        // A -90 degree run majority gets a 90 turn, a +90 majority a 270 turn; a tie picks 90.
        int turn = up >= down ? 90 : 270;
        // Normalizes /Rotate into 0..359 so a negative or over-360 value still adds up correctly;
        // e.g. -90 becomes 270, and turning it by 90 gives 0.
        int oldRot = (pdPage.getRotation() % 360 + 360) % 360;
        // This mutates the live page; every path that rejects the turned read must put oldRot
        // back, or later rendering of this page would use the wrong orientation.
        pdPage.setRotation((oldRot + turn) % 360);
        PageTextExtractor.PageExtract turned = null;
        try { turned = PageTextExtractor.extract(pdPage, opts, res, catalog); }
        catch (Exception e) { LOG.log(Level.FINE, "quarter-turn re-extraction failed", e); }
        int[] t = turned == null ? null : quarterTurnChars(turned);
        // the turned read must keep 90% of the characters and leave at most 5%
        // more turned text than the formerly upright part
        if (t == null || t[0] < 0.9 * all
                || t[1] + t[2] + t[3] > all - dominant + 0.05 * all) {
            pdPage.setRotation(oldRot);
            return ex;
        }
        turned.quarterTurned = true;
        if (System.getenv("MODEDBG") != null)
            System.err.printf(java.util.Locale.ROOT,
                    "MODEDBG quarter-turn rot %d -> %d (turned %d of %d chars)%n",
                    oldRot, (oldRot + turn) % 360, dominant, all);
        return turned;
    }

    /** Char mix of a page read: [visible chars, turned(-90), turned(+90),
     *  turned(other)]. */
    private static int[] quarterTurnChars(PageTextExtractor.PageExtract ex) {
        int all = 0, up = 0, down = 0, other = 0;
        for (PosRun r : ex.runs) {
            // Invisible runs are left out of every count, so an OCR text layer never drives the
            // turn decision.
            if (r.text == null || r.invisible) continue;
            int len = 0;
            for (int k = 0; k < r.text.length(); k++)
                if (!Character.isWhitespace(r.text.charAt(k))) len++;
            all += len;
            if (!r.rotated) continue;
            // Tolerance lets slightly skewed runs count as a quarter turn; rotDeg -88 falls in
            // "up", rotDeg 95 falls in "other".
            if (Math.abs(r.rotDeg + 90) <= QUARTER_TURN_TOLERANCE_DEG) up += len;
            else if (Math.abs(r.rotDeg - 90) <= QUARTER_TURN_TOLERANCE_DEG) down += len;
            else other += len;
        }
        return new int[] { all, up, down, other };
    }

    private void renderPageImage(PDFRenderer renderer, PDPage pdPage, int pageIndex, Page page, Pdf2DocxOptions opts,
                                 PageTextExtractor.PageExtract ex) throws IOException {
        PDRectangle cb = pdPage.getCropBox();
        // Page size in display orientation (/Rotate 90/270 swaps width and height).
        int rot = ((pdPage.getRotation() % 360) + 360) % 360;
        boolean swap = rot == 90 || rot == 270;
        page.widthPt = swap ? cb.getHeight() : cb.getWidth();
        page.heightPt = swap ? cb.getWidth() : cb.getHeight();
        // oversized pages are scaled down
        double maxDim = Math.max(page.widthPt, page.heightPt);
        // Example: a 2000x1000pt page is scaled by 0.79 to 1580x790pt. Only the layout size
        // changes, not the render DPI.
        if (maxDim > 1580) {
            double sc = 1580 / maxDim;
            page.widthPt *= sc; page.heightPt *= sc;
        }
        // Keep the exported page full-bleed, with no margins.
        page.marBottomPt = 0; page.marTopPt = 0; page.marRightPt = 0; page.marLeftPt = 0;
        double dpi = opts.imageMaxDpi > 0 ? Math.min(opts.fallbackDpi, opts.imageMaxDpi) : opts.fallbackDpi;
        // Cap the pixel dimensions.
        dpi = capRenderDpi(pdPage, dpi);
        // A dominant page image lowers the rendering DPI to its own resolution.
        if (ex != null && ex.bigImageCover >= PICTURE_PAGE_COVER && ex.bigImageDpi > 0)
            dpi = Math.min(dpi, Math.max(PICTURE_PAGE_MIN_DPI, ex.bigImageDpi));
        // Anything below 12 DPI is floored to 12, so a very large page can never be rendered at
        // near-zero resolution.
        BufferedImage bi = renderer.renderImageWithDPI(pageIndex, (float) Math.max(12.0, dpi), ImageType.RGB);

        // Suppress blank whole-page raster fallbacks.
        if (isBlank(bi)) { page.pageImage = null; return; }

        PosImage im = new PosImage();
        // Pages without raster images are treated as vector-only for encoding.
        encode(bi, im, opts.jpegQuality, !hasRasterImages(pdPage));
        im.width = page.widthPt; im.height = page.heightPt;
        page.pageImage = im;
    }

    /** True if the page carries any image object: Image XObjects reachable
     *  from the resources, images in annotation appearances, or inline BI
     *  images in the content stream. Errors count as true. */
    static boolean hasRasterImages(PDPage page) {
        try {
            java.util.Set<COSBase> seen = java.util.Collections.newSetFromMap(
                    new java.util.IdentityHashMap<>());
            if (hasRasterImages(page.getCOSObject().getDictionaryObject(COSName.RESOURCES), seen))
                return true;
            for (org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation a
                    : page.getAnnotations())
                if (hasRasterImages(a.getCOSObject().getDictionaryObject(COSName.AP), seen))
                    return true;
            org.apache.pdfbox.pdfparser.PDFStreamParser parser =
                    new org.apache.pdfbox.pdfparser.PDFStreamParser(page);
            try {
                Object token = parser.parseNextToken();
                while (token != null) {
                    if (token instanceof org.apache.pdfbox.contentstream.operator.Operator op
                            && "BI".equals(op.getName()))
                        return true;
                    token = parser.parseNextToken();
                }
            } finally { parser.close(); }
            return false;
        } catch (Exception e) { return true; } // unknown content: assume images
    }
    private static boolean hasRasterImages(COSBase base, java.util.Set<COSBase> seen) {
        if (base instanceof COSObject o) base = o.getObject();
        // The identity set stops reference cycles and shared resources from being walked twice.
        if (base == null || !seen.add(base)) return false;
        if (base instanceof COSArray arr) {
            for (COSBase item : arr) if (hasRasterImages(item, seen)) return true;
            return false;
        }
        if (base instanceof COSDictionary d) {
            if (COSName.IMAGE.equals(d.getCOSName(COSName.SUBTYPE))) return true;
            // /Parent and /P point back up the page tree and /Font leads into font resources, so
            // they are not walked.
            for (COSName key : d.keySet())
                if (!key.equals(COSName.PARENT) && !key.equals(COSName.P)
                        && !key.equals(COSName.FONT)
                        && hasRasterImages(d.getDictionaryObject(key), seen)) return true;
            return false;
        }
        return false;
    }

    private static final PosRun[] NO_RUNS = new PosRun[0];
    private static final double ENCLOSURE_STROKE_PT = 2.5;
    private static final double EDGE_BAR_MIN_W = 2.5;
    private static final double EDGE_BAR_MAX_W = 40;
    // tall narrow accent marks qualify as edge bars regardless of page height
    private static final double EDGE_MARK_MIN_ASPECT = 4.0;
    private static final double EDGE_MARK_MIN_H = 36;
    private static final int FREE_SHAPES_MAX = 8;
    private static final int FREE_SHAPES_PAGE_PATH_MAX = 300;
    static final double STRANDED_RULE_TEXT_CLEARANCE_PT = 6;
    private static final double FREE_SHAPE_TOUCH_PT = 3;

    /** True if the run's baseline point range lies within the figure box. */
    private static boolean runMeetsFigure(PosRun r, Figure f) {
        return r.y >= f.y && r.y <= f.y + f.height
                && r.x + r.width >= f.x && r.x <= f.x + f.width;
    }

    private static boolean anyRelocatedIn(PosRun[] relocated, Figure f) {
        if (relocated == null) return false;
        for (PosRun r : relocated) if (runMeetsFigure(r, f)) return true;
        return false;
    }

    /** Visible header/footer runs (including degraded claims) that sit inside
     *  a not-yet-rendered, non-annotation figure crop. */
    private static PosRun[] relocatedRunsInFigureCrops(Page page, PageTextExtractor.PageExtract ex) {
        if (ex == null || ex.pageTransform == null || page.figures.isEmpty()) return NO_RUNS;
        List<PosRun> hit = null;
        for (PosRun r : ex.runs) {
            if ((!r.isHeaderFooter && !r.hfDegradedClaim) || r.invisible || r.text == null
                    || r.text.isBlank()) continue;
            for (Figure f : page.figures) {
                if (f.image == null && !f.fromAnnotation && runMeetsFigure(r, f)) {
                    if (hit == null) hit = new ArrayList<>();
                    hit.add(r);
                    break;
                }
            }
        }
        if (hit == null) return NO_RUNS;
        if (System.getenv("RASTERHFDBG") != null) {
            StringBuilder sb = new StringBuilder();
            for (PosRun r : hit) {
                if (sb.length() > 240) { sb.append(" …"); break; }
                sb.append(" | ").append(r.text.trim());
            }
            System.err.printf(java.util.Locale.ROOT,
                    "RASTERHFDBG page=%d relocatedRunsInCrop=%d figures=%d%s%n",
                    page.sourceIndex + 1, hit.size(), page.figures.size(), sb);
        }
        return hit.toArray(new PosRun[0]);
    }

    /** True if the crop, inset by the stroke width, holds almost nothing but
     *  its most frequent color. */
    private static boolean cropIsEmptyEnclosure(BufferedImage crop, double pxPerPt) {
        final int inkDelta = 24;
        int w = crop.getWidth(), h = crop.getHeight();
        // inset by the enclosure stroke (at least 2px, at most a quarter of the crop)
        int inset = (int) Math.ceil(Math.max(2.0, ENCLOSURE_STROKE_PT * Math.max(pxPerPt, 0.1)));
        // Example: at 2 px per point, the inset is ceil(max(2, 5)) = 5px, capped at a quarter of
        // the shorter side.
        inset = Math.min(inset, Math.min(w, h) / 4);
        int x0 = inset, y0 = inset, x1 = w - inset, y1 = h - inset;
        if (x1 - x0 < 8 || y1 - y0 < 8) return false; // crop too small to judge
        // background = most frequent color inside the inset
        java.util.HashMap<Integer, Integer> hist = new java.util.HashMap<>();
        int[] row = new int[x1 - x0];
        for (int y = y0; y < y1; y++) {
            crop.getRGB(x0, y, x1 - x0, 1, row, 0, row.length);
            for (int v : row) hist.merge(v & 0xFFFFFF, 1, Integer::sum);
        }
        int bg = 0, bgCount = -1;
        for (Map.Entry<Integer, Integer> e : hist.entrySet())
            if (e.getValue() > bgCount) { bgCount = e.getValue(); bg = e.getKey(); }
        int br = (bg >> 16) & 0xFF, bgg = (bg >> 8) & 0xFF, bb = bg & 0xFF;
        long area = (long) (x1 - x0) * (y1 - y0);
        // small allowance for stray anti-aliasing pixels
        long allowed = Math.max(4L, area / 20000L);
        long ink = 0;
        for (int y = y0; y < y1; y++) {
            crop.getRGB(x0, y, x1 - x0, 1, row, 0, row.length);
            for (int v : row) {
                // A pixel is ink when any channel differs by more than inkDelta (24) from the most
                // frequent color.
                if (Math.abs(((v >> 16) & 0xFF) - br) > inkDelta
                        || Math.abs(((v >> 8) & 0xFF) - bgg) > inkDelta
                        || Math.abs((v & 0xFF) - bb) > inkDelta) {
                    if (++ink > allowed) return false;
                }
            }
        }
        return true;
    }

    /** Renders the page once (and annotation figures separately) and crops
     *  each figure without an image from the render; figures without text or
     *  relocated runs also get an SVG form. */
    private void renderFigures(PDFRenderer renderer, AnnotationOnlyRenderer annotRenderer,
            PDPage pdPage, int pageIndex, Page page,
            PageTextExtractor.PageExtract ex, Pdf2DocxOptions opts,
            PosRun[] relocated) throws IOException {
        double pw = page.widthPt, ph = page.heightPt;
        if (pw < 1 || ph < 1) return;
        boolean anyPlain = false, anyAnnot = false;
        for (Figure f : page.figures)
            if (f.image == null) { if (f.fromAnnotation) anyAnnot = true; else anyPlain = true; }
        if (!anyPlain && !anyAnnot) return;
        double dpi = opts.imageMaxDpi > 0 ? Math.min(opts.fallbackDpi, opts.imageMaxDpi) : opts.fallbackDpi;
        dpi = capRenderDpi(pdPage, dpi);
        // plain figures share one page render; annotation figures render alone
        BufferedImage full = anyPlain ? renderer.renderImageWithDPI(pageIndex,
                (float) Math.max(24, dpi), ImageType.RGB) : null;
        for (Figure f : page.figures) {
            if (f.image != null) continue;
            BufferedImage src = full;
            if (f.fromAnnotation) {
                if (annotRenderer == null || f.annotCos == null) continue;
                annotRenderer.setTarget(f.annotCos);
                annotRenderer.setSuppressText(f.suppressAppearanceText);
                try {
                    // ARGB keeps the transparency that the annotation-only render leaves around
                    // the appearance.
                    src = annotRenderer.renderImageWithDPI(pageIndex,
                            (float) Math.max(24, dpi), ImageType.ARGB);
                } catch (Exception e) {
                    LOG.log(Level.FINE, "annotation figure render failed on page " + pageIndex, e);
                    continue;
                } finally {
                    annotRenderer.setTarget(null);
                    annotRenderer.setSuppressText(false);
                }
            }
            if (src == null) continue;
            // The scale comes from the render's actual pixel width, so the crop matches even when
            // the DPI was capped.
            double scale = src.getWidth() / pw;
            int x0 = (int) Math.floor(f.x * scale), y0 = (int) Math.floor(f.y * scale);
            int x1 = (int) Math.ceil((f.x + f.width) * scale), y1 = (int) Math.ceil((f.y + f.height) * scale);
            int x = Math.max(0, Math.min(x0, src.getWidth() - 1));
            int y = Math.max(0, Math.min(y0, src.getHeight() - 1));
            // The crop is clamped inside the raster and is at least 1x1, so getSubimage cannot
            // throw on boxes near or off the page edge.
            int w = Math.max(1, Math.min(x1 - x, src.getWidth() - x));
            int h = Math.max(1, Math.min(y1 - y, src.getHeight() - y));
            try {
                // an enclosure holding only relocated header/footer text is
                // empty once that text is suppressed: mark it for removal
                if (!f.fromAnnotation && !f.behindDoc && !f.floating
                        && anyRelocatedIn(relocated, f)
                        && (f.textRuns == null || f.textRuns.isEmpty())
                        && f.rowMates == null && f.stackMates == null
                        && !f.stackMate
                        && cropIsEmptyEnclosure(src.getSubimage(x, y, w, h), scale)) {
                    f.emptiedEnclosure = true;
                    if (System.getenv("RASTERHFDBG") != null)
                        System.err.printf(Locale.ROOT, "RASTERHFDBG page=%d emptiedEnclosure %.1fx%.1fpt at %.1f,%.1f%n",
                                pageIndex + 1, f.width, f.height, f.x, f.y);
                    continue;
                }
                PosImage fi = new PosImage();
                // annotation figures keep their transparency as PNG
                if (f.fromAnnotation) {
                    ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                    // The copy detaches the crop from the full page raster, so the PNG writer gets
                    // a standalone ARGB image.
                    ImageIO.write(deepCopyArgb(src.getSubimage(x, y, w, h)), "png", bos);
                    fi.data = bos.toByteArray(); fi.ext = "png";
                } else encode(src.getSubimage(x, y, w, h), fi, opts.jpegQuality);
                fi.width = f.width; fi.height = f.height;
                fi.x = f.x; fi.y = f.y;
                f.image = fi;
                if (ex != null && !svgUnsafe(ex) && !f.fromAnnotation
                        && (f.textRuns == null || f.textRuns.isEmpty())
                        && !anyRelocatedIn(relocated, f)) {
                    byte[] svg = SvgBuilder.buildFigure(
                            ex, f.x, f.y, f.width, f.height);
                    if (svg != null) {
                        PosImage si = new PosImage();
                        si.data = svg; si.ext = "svg";
                        f.svg = si;
                    }
                }
            } catch (Exception e) {
                LOG.log(Level.FINE, "figure crop failed on page " + pageIndex, e);
            }
        }
    }

    private static BufferedImage deepCopyArgb(BufferedImage src) {
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setComposite(java.awt.AlphaComposite.Src);
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    private static int needleHits(Page page, String needle) {
        int n = 0;
        // floatBox paragraphs are counted as well
        List<Para> all = new ArrayList<>(page.paras);
        for (Para p : page.paras) if (p.floatBox != null) all.addAll(p.floatBox.paras);
        for (Para p : all)
            for (Run r : p.runs) if (r.text != null && r.text.contains(needle)) n++;
        if (page.embeddedLists != null)
            for (EmbeddedList el : page.embeddedLists)
                for (EmbeddedList.Item it : el.items)
                    for (PosRun r : it.runs) if (r.text != null && r.text.contains(needle)) n++;
        for (Object o : page.flowContent)
            if (o instanceof Table t)
                for (List<List<PosRun>> row : t.cells)
                    for (List<PosRun> cell : row)
                        for (PosRun r : cell) if (r.text != null && r.text.contains(needle)) n++;
        if (page.tableLeftover != null)
            for (PosRun r : page.tableLeftover) if (r.text != null && r.text.contains(needle)) n++;
        if (page.fixedRuns != null)
            for (PosRun r : page.fixedRuns) if (r.text != null && r.text.contains(needle)) n++;
        for (Table t : new Table[]{page.table, page.embeddedTable})
            if (t != null) for (List<List<PosRun>> row : t.cells)
                for (List<PosRun> cell : row)
                    for (PosRun r : cell) if (r.text != null && r.text.contains(needle)) n++;
        for (Para p : page.spanParas)
            for (Run r : p.runs) if (r.text != null && r.text.contains(needle)) n++;
        for (Para p : page.tailParas)
            for (Run r : p.runs) if (r.text != null && r.text.contains(needle)) n++;
        if (page.extraEmbeddedTables != null)
            for (Table t : page.extraEmbeddedTables)
                for (List<List<PosRun>> row : t.cells)
                    for (List<PosRun> cell : row)
                        for (PosRun r : cell) if (r.text != null && r.text.contains(needle)) n++;
        return n;
    }

    /** True if the vector source carries effects the SVG builder cannot reproduce. */
    private static boolean svgUnsafe(PageTextExtractor.PageExtract ex) {
        return ex.hasMaskedImage || ex.hasShading || ex.hasPattern
                || ex.hasSoftMaskPaint || ex.svgUnsafeClip || ex.rotatedRunCount > 0
                || ex.vectorOverflow;
    }

    private static boolean hasCardGridIcons(Page page) {
        for (Object it : page.flowContent)
            if (it instanceof Table t && t.cellIconRect != null)
                for (double[][] row : t.cellIconRect)
                    for (double[] r : row) if (r != null) return true;
        return false;
    }

    /** Renders the page (at least 200 DPI) and crops each card-grid cell's icon
     *  rectangle as a small per-cell image. */
    private void renderCardGridIcons(PDFRenderer renderer, PDPage pdPage, int pageIndex, Page page,
                                     PageTextExtractor.PageExtract ex, Pdf2DocxOptions opts) throws IOException {
        double pw = page.widthPt, ph = page.heightPt;
        if (pw < 1 || ph < 1) return;
        double dpi = opts.imageMaxDpi > 0 ? Math.min(opts.fallbackDpi, opts.imageMaxDpi) : opts.fallbackDpi;
        // Icons are rendered at 200 DPI or more even when that exceeds imageMaxDpi, but the pixel
        // cap still applies afterwards.
        dpi = Math.max(dpi, 200);
        dpi = capRenderDpi(pdPage, dpi);
        BufferedImage full = renderer.renderImageWithDPI(pageIndex, (float) Math.max(24, dpi), ImageType.RGB);
        double scale = full.getWidth() / pw;
        for (Object it : page.flowContent) {
            if (!(it instanceof Table t) || t.cellIconRect == null) continue;
            int rows = t.rows(), cols = t.cols();
            t.cellIcon = new PosImage[rows][cols];
            t.cellIconSvg = new PosImage[rows][cols];
            for (int i = 0; i < rows; i++) for (int j = 0; j < cols; j++) {
                double[] r = t.cellIconRect[i][j];
                if (r == null) continue;
                try {
                    int x = Math.max(0, Math.min((int) Math.floor(r[0] * scale), full.getWidth() - 1));
                    int y = Math.max(0, Math.min((int) Math.floor(r[1] * scale), full.getHeight() - 1));
                    int w = Math.max(1, Math.min((int) Math.ceil(r[2] * scale), full.getWidth() - x));
                    int h = Math.max(1, Math.min((int) Math.ceil(r[3] * scale), full.getHeight() - y));
                    PosImage pi = new PosImage();
                    BufferedImage crop = full.getSubimage(x, y, w, h);
                    // Trim mostly-white edge columns unless that would remove 40% or more.
                    int lt = whiteEdgeTrim(crop, true), rt = whiteEdgeTrim(crop, false);
                    // Both sides are trimmed only when together they remove less than 40% of the
                    // width; otherwise the crop is kept whole.
                    if (lt + rt > 0 && lt + rt < 0.4 * w)
                        crop = crop.getSubimage(lt, 0, w - lt - rt, h);
                    encode(crop, pi, opts.jpegQuality);
                    // Width shrinks with the trimmed columns; height stays.
                    pi.width = r[2] * crop.getWidth() / (double) w;
                    pi.height = r[3];
                    t.cellIcon[i][j] = pi;
                } catch (Exception e) {
                    LOG.log(Level.FINE, "card-grid icon crop failed on page " + pageIndex, e);
                }
            }
        }
    }

    /** Within the outer 15% of the width on the given side, returns how many
     *  columns up to the last column that is more than 35% near-white to drop. */
    private static int whiteEdgeTrim(BufferedImage im, boolean left) {
        int w = im.getWidth(), h = im.getHeight();
        int max = (int) (0.15 * w), trim = 0;
        for (int k = 0; k < max; k++) {
            int x = left ? k : w - 1 - k;
            int white = 0;
            for (int yy = 0; yy < h; yy++) {
                int rgb = im.getRGB(x, yy);
                if (((rgb >> 16) & 0xFF) > 225 && ((rgb >> 8) & 0xFF) > 225 && (rgb & 0xFF) > 225) white++;
            }
            // Trim reaches the outermost column that is more than 35% near-white, even when
            // columns nearer the edge fall below that.
            if (white > 0.35 * h) trim = k + 1;
        }
        return trim;
    }

    /** Exports a text- and vector-free page whose single upright image covers
     *  most of the page as that image on a fixed page, instead of a re-render.
     *  Any rotation, baked annotation, stencil image, appearance image or
     *  insufficient coverage declines to the render fallback. */
    private static boolean embedSingleImagePage(PageTextExtractor.PageExtract ex, Page page,
            PDPage pdPage) {
        if (ex == null) return false;
        if (!ex.runs.isEmpty() || ex.significantVectorCount > 0) return false;
        if (ex.images.size() != 1 || ex.pageRotation != 0 || ex.hasStencilImage
                || hasBakedAnnotation(pdPage)) return false;
        PosImage im = ex.images.get(0);
        // the image must have bytes, be upright and not come from an appearance stream
        if (!im.hasData() || im.byteLen() == 0) return false;
        if (!im.upright || im.fromAppearance) return false;
        double pageArea = Math.max(1, ex.widthPt * ex.heightPt);
        double imgArea = Math.max(0, im.width) * Math.max(0, im.height);
        if (imgArea < 0.7 * pageArea) return false;     // covers too little -> render
        double ohW = 0.03 * ex.widthPt, ohH = 0.03 * ex.heightPt;
        // The image may overhang each page edge by up to 3% of the page size.
        if (im.x < -ohW || im.y < -ohH || im.x + im.width > ex.widthPt + ohW
                || im.y + im.height > ex.heightPt + ohH) return false;

        page.mode = Page.Mode.FIXED;
        page.widthPt = ex.widthPt;
        page.heightPt = ex.heightPt;
        PosImage bg = new PosImage();
        // Takes over the bytes, including spooled ones, from the source image rather than
        // re-encoding them.
        bg.takeBytesFrom(im);
        bg.altText = im.altText;
        bg.x = im.x; bg.y = im.y; bg.width = im.width; bg.height = im.height;
        page.fixedImages = new ArrayList<>();
        page.fixedImages.add(bg);
        return true;
    }

    /** Thin (2.5-8pt high), non-white full-bleed margin bands become page
     *  backdrop fills unless a header/footer rule, header/footer shape, decor
     *  band or an existing backdrop already covers them. */
    private static void addThinMarginBars(PageTextExtractor.PageExtract ex, Page page, HeaderFooter hf) {
        if (ex.fills == null || ex.fills.isEmpty()) return;
        for (double[] f : ex.fills) {
            double w = f[2] - f[0], h = f[3] - f[1];
            // Only bands strictly between 2.5 and 8 points high pass; the f.length check guards
            // against fills without a color entry.
            if (f.length < 5 || h <= 2.5 || h >= 8.0) continue;
            int rgb = (int) f[4];
            if (rgb < 0 || PageTextExtractor.isWhitish(rgb)) continue;
            if (!DocxWriter.isFullBleedMarginBand(f[0], f[1], w, h, ex.widthPt, ex.heightPt))
                continue;
            double cy = (f[1] + f[3]) / 2;
            if (!Double.isNaN(ex.hfClaimedTopRuleY) && Math.abs(cy - ex.hfClaimedTopRuleY) <= 3
                    || !Double.isNaN(ex.hfClaimedBotRuleY) && Math.abs(cy - ex.hfClaimedBotRuleY) <= 3)
                continue;                          // the header/footer rule path owns it
            if (paintedByHeaderFooter(hf, f)
                    || LayoutReconstructor.claimedByDecorBand(page, f[0], f[1], f[2], f[3]))
                continue;                          // header/footer or decor band owns it
            boolean dup = false;                   // already present as a backdrop
            if (page.backdropFills != null) for (double[] b : page.backdropFills)
                if (Math.abs(b[0] - Math.max(0, f[0])) <= 1 && Math.abs(b[1] - f[1]) <= 1
                        && Math.abs(b[0] + b[2] - Math.min(ex.widthPt, f[2])) <= 1
                        && Math.abs(b[3] - h) <= 1) { dup = true; break; }
            if (dup) continue;
            if (page.backdropFills == null) page.backdropFills = new ArrayList<>();
            double x0 = Math.max(0, f[0]), x1 = Math.min(ex.widthPt, f[2]);
            // The last element (1) marks this backdrop as a margin bar, as opposed to edge bars
            // (2) and paragraph boxes (none).
            page.backdropFills.add(new double[]{x0, f[1], x1 - x0, h, rgb, 1});
        }
    }

    /** Thin vertical bars at the left or right page edge (flow pages without a
     *  page table): at most two bars, plus same-colored short segments
     *  continuing them, become page backdrop fills. */
    private static void addEdgeBars(PageTextExtractor.PageExtract ex, Page page,
                                    HeaderFooter hf, List<Table> pageTables) {
        if (page.mode != Page.Mode.FLOW || page.table != null
                || ex.fills == null || ex.fills.isEmpty()) return;
        List<double[]> taken = representedRects(ex, page, pageTables);
        List<double[]> bars = new ArrayList<>();
        for (double[] f : ex.fills) {
            double w = f[2] - f[0], h = f[3] - f[1];
            // tall narrow accent marks qualify even below half the page height
            boolean accent = h >= EDGE_MARK_MIN_ASPECT * w && h >= EDGE_MARK_MIN_H;
            if (f.length < 5 || w <= EDGE_BAR_MIN_W || w >= EDGE_BAR_MAX_W
                    || h < 0.5 * ex.heightPt && !accent
                    || f[0] < 0 || f[2] > ex.widthPt || f[1] < 0 || f[3] > ex.heightPt) continue;
            // must sit within the outer 15% of the page width
            if (f[2] > 0.15 * ex.widthPt && f[0] < 0.85 * ex.widthPt) continue;
            if (edgeBarBlocked(ex, page, hf, taken, f)
                    || sameRect(bars, f)) continue;
            bars.add(f);
        }
        // More than two candidate bars are read as a pattern rather than edge bars, and nothing is
        // added.
        if (bars.isEmpty() || bars.size() > 2) return;
        // same-colored, same-column short segments close to a bar join it
        List<double[]> take = new ArrayList<>(bars);
        for (double[] bar : bars) {
            double bw = bar[2] - bar[0];
            for (double[] f : ex.fills) {
                if (f.length < 5 || sameRect(take, f) || (int) f[4] != (int) bar[4]) continue;
                if (Math.abs(f[0] - bar[0]) > 1 || Math.abs(f[2] - bar[2]) > 1) continue; // same column
                // Gap to the bar, above or below. A segment overlapping the bar gives a negative
                // gap and is rejected.
                double gap = f[1] >= bar[3] ? f[1] - bar[3] : bar[1] - f[3];
                if (gap < 0 || gap > 2 * bw) continue;
                if (f[3] - f[1] > 4 * bw) continue;
                if (edgeBarBlocked(ex, page, hf, taken, f)) continue;
                take.add(f);
            }
        }
        if (page.backdropFills == null) page.backdropFills = new ArrayList<>();
        for (double[] f : take)
            page.backdropFills.add(new double[]{f[0], f[1], f[2] - f[0], f[3] - f[1], (int) f[4], 2});
    }

    /** True if the fill is invisible, overlaps visible text, is painted by the
     *  header/footer or a decor band, or is already represented. */
    private static boolean edgeBarBlocked(PageTextExtractor.PageExtract ex, Page page,
                                          HeaderFooter hf, List<double[]> taken, double[] f) {
        int rgb = (int) f[4];
        if (rgb < 0 || PageTextExtractor.isWhitish(rgb)) return true;
        for (PosRun r : ex.runs)
            if (!r.invisible && r.text != null && !r.text.isBlank() && runOverlaps(r, f))
                return true;
        return paintedByHeaderFooter(hf, f)
                || LayoutReconstructor.claimedByDecorBand(page, f[0], f[1], f[2], f[3])
                || overlapsAny(f, taken, 0.3);
    }

    private static boolean sameRect(List<double[]> rects, double[] f) {
        for (double[] b : rects)
            if (Math.abs(b[0] - f[0]) <= 1 && Math.abs(b[1] - f[1]) <= 1
                    && Math.abs(b[2] - f[2]) <= 1 && Math.abs(b[3] - f[3]) <= 1)
                return true;
        return false;
    }

    static boolean paintedByHeaderFooter(HeaderFooter hf, double[] f) {
        if (hf == null) return false;
        for (List<double[]> shapes : List.of(hf.headerShapes, hf.headerShapesEven,
                hf.footerShapes, hf.footerShapesEven))
            for (double[] s : shapes) {
                double ox = Math.min(s[0] + s[2], f[2]) - Math.max(s[0], f[0]);
                // The top and bottom must match within 3pt and the horizontal overlap must reach
                // half of the narrower width.
                if (Math.abs(s[1] - f[1]) <= 3 && Math.abs(s[1] + s[3] - f[3]) <= 3
                        && ox >= 0.5 * Math.min(s[2], f[2] - f[0]))
                    return true;   // same vertical extent, overlapping width
            }
        return false;
    }

    /** Free-floating vector shapes on flow pages are attached to a body
     *  paragraph as floating overlays. Pages with more than
     *  FREE_SHAPES_PAGE_PATH_MAX paths or more than FREE_SHAPES_MAX candidates
     *  are skipped entirely. */
    private static void addFreeShapes(PageTextExtractor.PageExtract ex, Page page,
                                      HeaderFooter hf, List<Table> pageTables) {
        if (page.mode != Page.Mode.FLOW || page.table != null
                || ex.vectorOverflow || ex.vectorPaths.isEmpty()) return;
        if (ex.vectorPaths.size() > FREE_SHAPES_PAGE_PATH_MAX) return;
        List<double[]> taken = representedRects(ex, page, pageTables);
        int n = ex.vectorPaths.size();
        double[][] bounds = new double[n][];
        for (int i = 0; i < n; i++)
            bounds[i] = LayoutReconstructor.svgBbox(ex.vectorPaths.get(i).d);
        // 1. recognize + filter to free candidates
        List<Integer> cands = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            VectorPath vp = ex.vectorPaths.get(i);
            double[] bb = bounds[i];
            if (bb == null || vp.clipEmpty || vp.clipCropped || vp.approx || bb[2] < 0 || bb[3] < 0
                    || bb[0] > ex.widthPt || bb[1] > ex.heightPt) continue;
            if (freeShapeKind(vp, bb, ex) == 0) continue;
            if (overlapsAny(bb, taken, 0.3)) continue;          // region represented elsewhere
            if (paintedByHeaderFooter(hf, bb)) continue;        // header/footer shape
            if (hfCarries(hf, vp)) continue;                    // header/footer band path
            if (touchesClaimedRun(ex, bb)) continue;
            cands.add(i);
        }
        // More candidates than FREE_SHAPES_MAX are taken as a dense drawing, and none are emitted
        // rather than some of them.
        if (cands.size() > FREE_SHAPES_MAX) return;             // all or nothing
        // 2. drop candidates touching other painted paths (kind 3 exempt)
        Set<Integer> candSet = new HashSet<>(cands);
        // Touch tests leave out other candidates, so neighbouring free shapes don't knock each
        // other out.
        cands.removeIf(i -> freeShapeKind(ex.vectorPaths.get(i), bounds[i], ex) != 3
                && touchesOtherPaint(i, bounds, ex, candSet));
        if (cands.isEmpty()) return;
        // 3. attach to anchor paragraphs
        List<Para> pool = freeShapeAnchorPool(page);
        for (int i : cands) {
            VectorPath vp = ex.vectorPaths.get(i);
            double[] bb = bounds[i];
            int kind = freeShapeKind(vp, bb, ex);
            int lastTextSeq = Integer.MIN_VALUE;
            boolean textOver = false;
            for (PosRun r : ex.runs) {
                if (r.invisible || r.text == null || r.text.isBlank()
                        || !runOverlaps(r, bb)) continue;
                lastTextSeq = Math.max(lastTextSeq, Math.max(r.seq, r.seqLast));
                if (r.seq > vp.seq) textOver = true;
            }
            // filled shapes (kind 3) need overlapping text painted after them
            if (kind == 3 && (lastTextSeq == Integer.MIN_VALUE || vp.seq > lastTextSeq
                    || !textOver)) continue;
            Para anchor = freeShapeAnchor(pool, bb);
            if (anchor == null) continue;
            Para.FreeShape fs = new Para.FreeShape();
            fs.vp = vp;
            fs.bbox = bb;
            fs.anchorBaseYPt = anchor.sourceTopYPt;
            // Shapes painted after all of the overlapping text are drawn in front of it.
            fs.front = kind != 3 && lastTextSeq != Integer.MIN_VALUE && vp.seq > lastTextSeq;
            if (anchor.freeShapes == null) anchor.freeShapes = new ArrayList<>();
            anchor.freeShapes.add(fs);
            if (System.getenv("FREESHAPEDBG") != null)
                System.err.printf(Locale.ROOT, "FREESHAPEDBG page=%d kind=%d seq=%d bb=%.1f,%.1f-%.1f,%.1f front=%b anchorY=%.1f%n",
                        page.sourceIndex + 1, kind, vp.seq, bb[0], bb[1], bb[2], bb[3], fs.front, anchor.sourceTopYPt);
        }
    }

    /** Horizontal rules recorded on paragraphs (overhanging rules and stranded
     *  rules) are emitted as line shapes of the matching page vector path,
     *  anchored to a paragraph, when the evidence gates allow it. */
    private static void addStrandedRules(PageTextExtractor.PageExtract ex, Page page,
                                         HeaderFooter hf, List<Table> pageTables) {
        List<Para> all = new ArrayList<>();
        // The identity set makes sure a paragraph reachable from several lists is only handled
        // once.
        Set<Para> seen = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (Para p : page.paras) if (seen.add(p)) all.add(p);
        for (List<Object> items : List.of(page.flowContent, page.spanContent, page.tailContent))
            for (Object o : items)
                if (o instanceof Para p && seen.add(p)) all.add(p);
        for (List<Para> extra : List.of(page.spanParas, page.tailParas))
            for (Para p : extra) if (seen.add(p)) all.add(p);
        List<double[]> stranded = new ArrayList<>();
        List<Para> overhanging = new ArrayList<>();
        List<Double> carriedYs = new ArrayList<>();
        for (Para p : all) {
            if (p.strandedRules != null) {
                stranded.addAll(p.strandedRules);
                p.strandedRules = null;
            }
            if (p.overhangRule != null) overhanging.add(p);
            if (!Double.isNaN(p.ruleAboveSrcYPt)) carriedYs.add(p.ruleAboveSrcYPt);
            if (!Double.isNaN(p.ruleBelowSrcYPt)) carriedYs.add(p.ruleBelowSrcYPt);
        }
        // only flow pages get rules promoted
        boolean flowPage = page.mode == Page.Mode.FLOW && page.table == null && !ex.vectorOverflow;
        if ((stranded.isEmpty() && overhanging.isEmpty()) || !flowPage) {
            // On pages that aren't flow pages, every overhang record is cleared anyway so none
            // reach the writer.
            for (Para p : overhanging) p.overhangRule = null;
            return;
        }
        List<double[]> taken = representedRects(ex, page, pageTables);
        List<Para> pool = freeShapeAnchorPool(page);
        List<VectorPath> drawn = new ArrayList<>();        // each path is drawn once
        // overhang feed first: the carrying paragraph is the anchor
        for (Para p : overhanging) {
            double[] r = p.overhangRule;
            p.overhangRule = null;
            double ry = (r[1] + r[3]) / 2;
            VectorPath line = singleLinePath(ex, r, ry);
            if (line == null || drawn.contains(line) || !pool.contains(p)) {
                strandedReject(page, r, "overhang: no-single-path/drawn/not-plain");
                continue;
            }
            double[] bb = LayoutReconstructor.svgBbox(line.d);
            String why = notDrawable(ex, hf, taken, line, bb, false);
            if (why == null && blockedBetween(taken, bb, p.sourceTopYPt, ry)) why = "anchor";
            if (why != null) { strandedReject(page, r, "overhang: " + why); continue; }
            // r[4] tells which paragraph rule the shape replaces
            if (r[4] != 0) p.ruleAboveRgb = -1; else p.ruleBelowRgb = -1;
            addRuleShape(page, p, line, bb);
            drawn.add(line);
        }
        for (double[] r : stranded) {
            double ry = (r[1] + r[3]) / 2;
            // already carried as a paragraph rule
            boolean carried = false;
            // A stranded rule within 2.5pt of a rule a paragraph already carries is skipped.
            for (double cy : carriedYs) if (Math.abs(cy - ry) <= 2.5) { carried = true; break; }
            if (carried) { strandedReject(page, r, "carried"); continue; }
            VectorPath line = singleLinePath(ex, r, ry);
            if (line == null || drawn.contains(line)) {
                strandedReject(page, r, line == null ? "no-single-path" : "drawn");
                continue;
            }
            double[] bb = LayoutReconstructor.svgBbox(line.d);
            String why = notDrawable(ex, hf, taken, line, bb, true);
            if (why != null) { strandedReject(page, r, why); continue; }
            // anchor: the pool paragraph nearest to the rule by y
            Para anchor = null;
            for (Para p : pool)
                if (anchor == null || Math.abs(p.sourceTopYPt - ry)
                        < Math.abs(anchor.sourceTopYPt - ry)) anchor = p;
            if (anchor == null || blockedBetween(taken, bb, anchor.sourceTopYPt, ry)) {
                strandedReject(page, r, "anchor");
                continue;
            }
            addRuleShape(page, anchor, line, bb);
            drawn.add(line);
        }
    }

    /** Straight, visibly painted path at most 3pt high lying on {@code r}. */
    private static VectorPath singleLinePath(PageTextExtractor.PageExtract ex, double[] r, double ry) {
        for (VectorPath vp : ex.vectorPaths) {
            double[] vb = LayoutReconstructor.svgBbox(vp.d);
            if (vb == null || vp.clipEmpty || vp.clipCropped || vp.approx) continue;
            if (vb[3] - vb[1] > 3) continue;                    // thicker than a line
            if (Math.abs((vb[1] + vb[3]) / 2 - ry) > 2.5) continue;
            double overlap = Math.min(vb[2], r[2]) - Math.max(vb[0], r[0]);
            // The path and the rule must each overlap the other by at least 80% of their width.
            if (overlap < 0.8 * (r[2] - r[0]) || overlap < 0.8 * (vb[2] - vb[0])) continue;
            boolean paints = (vp.strokeRgb >= 0 && !PageTextExtractor.isWhitish(vp.strokeRgb))
                    || (vp.fillRgb >= 0 && !PageTextExtractor.isWhitish(vp.fillRgb));
            // A path containing any cubic segment ('C') is treated as not straight.
            if (!paints || vp.d.indexOf('C') >= 0) continue;    // straight painted segments only
            return vp;
        }
        return null;
    }

    /** Shared evidence gates for promoted rules — null when the path may be
     *  emitted, else a reject reason. */
    private static String notDrawable(PageTextExtractor.PageExtract ex, HeaderFooter hf,
                                       List<double[]> taken, VectorPath line, double[] bb,
                                       boolean checkText) {
        if (overlapsAny(bb, taken, 0.3)) return "represented";
        if (paintedByHeaderFooter(hf, bb) || hfCarries(hf, line)) return "hf";
        if (touchesClaimedRun(ex, bb)) return "claimed-run";
        // visible text close to the rule
        if (checkText && textNear(ex, bb, STRANDED_RULE_TEXT_CLEARANCE_PT)) return "text-near";
        // a crossing vertical rule makes it part of a grid
        if (meetsVerticalRule(ex, bb)) return "grid";
        return null;
    }

    /** True if a vertical rule (at least 4pt high, taller than wide) crosses
     *  the band at an x within its span. */
    private static boolean meetsVerticalRule(PageTextExtractor.PageExtract ex, double[] bb) {
        double y = (bb[1] + bb[3]) / 2;
        for (double[] v : ex.rules) {
            double w = v[2] - v[0], h = v[3] - v[1];
            if (h < 4 || h <= w) continue;                      // not vertical
            double x = (v[0] + v[2]) / 2;
            if (x < bb[0] - 2 || x > bb[2] + 2) continue;       // not in the rule's x span
            if (v[1] <= y + 2 && v[3] >= y - 2) return true;    // crosses the band's y
        }
        return false;
    }

    private static void addRuleShape(Page page, Para anchor, VectorPath line, double[] bb) {
        Para.FreeShape fs = new Para.FreeShape();
        fs.vp = line;
        fs.bbox = bb;
        fs.anchorBaseYPt = anchor.sourceTopYPt;
        if (anchor.freeShapes == null) anchor.freeShapes = new ArrayList<>();
        anchor.freeShapes.add(fs);
        if (System.getenv("FREESHAPEDBG") != null)
            System.err.printf(Locale.ROOT, "FREESHAPEDBG page=%d strandedRule bb=%.1f,%.1f-%.1f,%.1f anchorY=%.1f%n",
                    page.sourceIndex + 1, bb[0], bb[1], bb[2], bb[3], anchor.sourceTopYPt);
    }

    /** Diagnostic-only reject log. */
    private static void strandedReject(Page page, double[] r, String why) {
        if (System.getenv("FREESHAPEDBG") != null)
            System.err.printf(Locale.ROOT,
                    "FREESHAPEDBG page=%d strandedRule REJECT %s x=%.1f..%.1f y=%.1f%n",
                    page.sourceIndex + 1, why, r[0], r[2], (r[1] + r[3]) / 2);
    }

    /** True if a represented rectangle lies between the rule and the anchor's y
     *  within the rule's x span. */
    private static boolean blockedBetween(List<double[]> taken, double[] bb, double y0, double y1) {
        double lo = Math.min(y0, y1), hi = Math.max(y0, y1);
        for (double[] r : taken) {
            if (r == null || r.length < 4) continue;
            if (r[1] < hi - 1 && r[3] > lo + 1 && r[0] < bb[2] && r[2] > bb[0]) return true;
        }
        return false;
    }

    /** Any visible text within {@code gap} points of the rule's y extent. */
    private static boolean textNear(PageTextExtractor.PageExtract ex, double[] bb, double gap) {
        for (PosRun r : ex.runs) {
            if (r.invisible || r.text == null || r.text.isBlank()) continue;
            if (runOverlaps(r, new double[]{bb[0], bb[1] - gap, bb[2], bb[3] + gap}))
                return true;
        }
        return false;
    }

    /** 0 = not a free shape, 1 = stroked curved shape, 2 = stroked axis-aligned
     *  rectangle, 3 = light filled shape with many segments. */
    private static int freeShapeKind(VectorPath vp, double[] bb, PageTextExtractor.PageExtract ex) {
        String d = vp.d;
        if (d == null || d.isEmpty()) return 0;
        double w = bb[2] - bb[0], h = bb[3] - bb[1];
        boolean strokeVisible = vp.strokeRgb >= 0 && !PageTextExtractor.isWhitish(vp.strokeRgb);
        boolean fillVisible = vp.fillRgb >= 0 && !PageTextExtractor.isWhitish(vp.fillRgb);
        int curves = 0, lines = 0;
        for (int k = 0; k < d.length(); k++) {
            char c = d.charAt(k);
            if (c == 'C') ++curves; else if (c == 'L') ++lines;
        }
        if (strokeVisible && !fillVisible) {            // stroked only
            if (w > 0.9 * ex.widthPt || h > 0.9 * ex.heightPt) return 0;
            if (curves >= 2 && Math.max(w, h) >= 20 && Math.min(w, h) >= 6) return 1;
            if (curves == 0 && Math.min(w, h) >= 10 && Math.max(w, h) >= 18
                    && h <= 150 && isAxisRect(d, bb)) return 2;
            return 0;
        }
        if (fillVisible && vp.strokeRgb < 0 && !vp.blends
                && curves + lines >= 30 && w >= 30 && h >= 20 && w * h >= 0.01 * ex.widthPt * ex.heightPt
                && w <= 0.95 * ex.widthPt && h <= 0.95 * ex.heightPt
                && rgbLuminance(vp.fillRgb) >= 0.6            // light fills only
                && !isAxisRect(d, bb)) return 3;
        return 0;
    }

    /** A closed axis-aligned rectangle outline: no curves, a single subpath,
     *  every vertex on the bbox edges, all four corners present and every
     *  segment horizontal or vertical. */
    private static boolean isAxisRect(String d, double[] bb) {
        // More than one 'M' means several subpaths, so the path is not treated as a single
        // rectangle.
        if (d.indexOf('C') >= 0 || d.indexOf('M') != d.lastIndexOf('M')) return false;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("-?\\d+(?:\\.\\d+)?").matcher(d);
        List<double[]> pts = new ArrayList<>();
        double px = 0;
        // Numbers are read in x,y pairs, so this relies on absolute coordinate pairs in the path
        // data.
        for (boolean isX = true; m.find(); isX = !isX) {
            double v = Double.parseDouble(m.group());
            if (isX) px = v; else pts.add(new double[]{px, v});
        }
        if (pts.size() < 4) return false;
        double[] first = pts.get(0), last = pts.get(pts.size() - 1);
        // closed by Z or by matching first and last points
        boolean closed = d.indexOf('Z') >= 0
                || (Math.abs(first[0] - last[0]) <= 0.5 && Math.abs(first[1] - last[1]) <= 0.5);
        if (!closed) return false;
        pts.add(first);                                   // ring closed for the edge walk
        boolean[] corner = new boolean[4];
        for (int k = 0; k < pts.size(); k++) {
            double[] p = pts.get(k);
            boolean left = Math.abs(p[0] - bb[0]) <= 0.5, right = Math.abs(p[0] - bb[2]) <= 0.5;
            boolean top = Math.abs(p[1] - bb[1]) <= 0.5, bot = Math.abs(p[1] - bb[3]) <= 0.5;
            if (!left && !right && !top && !bot) return false;   // vertex off the bbox edges
            if ((left || right) && (top || bot))
                corner[(left ? 0 : 1) + (top ? 0 : 2)] = true;
            if (k > 0) {                                  // each segment is axis-aligned
                double[] q = pts.get(k - 1);
                if (Math.abs(p[0] - q[0]) > 0.5 && Math.abs(p[1] - q[1]) > 0.5) return false;
            }
        }
        return corner[0] && corner[1] && corner[2] && corner[3];
    }

    private static double rgbLuminance(int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Uses the Rec. 709 luma weights on the 0..255 channels without gamma correction, giving
        // 0..1.
        return (0.2126 * r + 0.7152 * g + 0.0722 * b) / 255.0;
    }

    /** Rectangles the reconstruction already represents (tables, figures,
     *  float boxes, grouped paragraph boxes, backdrop fills, decor bands,
     *  watermark and page images, claimed boxes and frames). */
    private static List<double[]> representedRects(PageTextExtractor.PageExtract ex,
                                                   Page page, List<Table> pageTables) {
        List<double[]> out = new ArrayList<>();
        Set<Table> tables = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        tables.addAll(pageTables);
        if (page.embeddedTable != null) tables.add(page.embeddedTable);
        if (page.extraEmbeddedTables != null) tables.addAll(page.extraEmbeddedTables);
        Set<Figure> figs = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        figs.addAll(page.figures);
        List<Para> paras = new ArrayList<>(page.paras);
        for (List<Object> items : List.of(page.flowContent, page.spanContent, page.tailContent))
            for (Object o : items) {
                if (o instanceof Table t) tables.add(t);
                else if (o instanceof Figure f) figs.add(f);
                else if (o instanceof Para p) paras.add(p);
            }
        paras.addAll(page.spanParas);
        paras.addAll(page.tailParas);
        for (Para p : paras) {
            if (p.floatFigure != null) figs.add(p.floatFigure);
            if (p.floatBesideFigure != null) figs.add(p.floatBesideFigure);
            if (p.floatBox != null) {
                SidebarBox b = p.floatBox;
                out.add(new double[]{b.x, b.y, b.x + b.width, b.y + b.height});
            }
            // grouped paragraph box
            if (p.boxGroupId >= 0 && p.boxWidthPt > 0)
                out.add(new double[]{p.boxX0Pt, p.boxY0Pt,
                        p.boxX0Pt + p.boxWidthPt, p.boxY1Pt});
        }
        // row and stack mates of figures count as well
        for (Figure f : new ArrayList<>(figs)) {
            if (f.rowMates != null) figs.addAll(f.rowMates);
            if (f.stackMates != null) figs.addAll(f.stackMates);
        }
        for (Figure f : figs) out.add(new double[]{f.x, f.y, f.x + f.width, f.y + f.height});
        for (Table t : tables) {
            if (t.colEdges == null || t.rowEdges == null || t.cols() <= 0 || t.rows() <= 0) continue;
            out.add(new double[]{t.colEdges[0], t.rowEdges[0], t.colEdges[t.cols()], t.rowEdges[t.rows()]});
        }
        if (page.backdropFills != null) for (double[] f : page.backdropFills)
            out.add(new double[]{f[0], f[1], f[0] + f[2], f[1] + f[3]});
        if (page.decorBandClaims != null) out.addAll(page.decorBandClaims);
        for (PosImage im : page.watermarkImages)
            out.add(new double[]{im.x, im.y, im.x + im.width, im.y + im.height});
        for (PosImage im : ex.images)
            out.add(new double[]{im.x, im.y, im.x + im.width, im.y + im.height});
        out.addAll(ex.claimedTableBoxesPt);
        out.addAll(ex.claimedOneLineFramesPt);
        return out;
    }

    private static boolean overlapsAny(double[] bb, List<double[]> rects, double frac) {
        // Degenerate boxes are widened to 1pt and rectangles padded by 1pt.
        double x0 = bb[0], y0 = bb[1];
        // Example: a hairline with bb y from 100 to 100 is widened to 100..101, so its area is
        // never zero and frac has a meaning.
        double x1 = Math.max(bb[2], bb[0] + 1), y1 = Math.max(bb[3], bb[1] + 1);
        double area = (x1 - x0) * (y1 - y0);
        for (double[] r : rects) {
            if (r == null || r.length < 4) continue;
            double ox = Math.min(x1, r[2] + 1) - Math.max(x0, r[0] - 1);
            double oy = Math.min(y1, r[3] + 1) - Math.max(y0, r[1] - 1);
            if (ox > 0 && oy > 0 && ox * oy >= frac * area) return true;
        }
        return false;
    }

    /** True if the page vector is one of the header/footer band paths
     *  (same object or same path data). */
    private static boolean hfCarries(HeaderFooter hf, VectorPath vp) {
        if (hf == null) return false;
        for (VectorPath b : hf.bandVectors)
            if (b == vp || (b.d != null && b.d.equals(vp.d))) return true;
        return false;
    }

    /** True if a header/footer or synthetic-marker run overlaps the box. */
    private static boolean touchesClaimedRun(PageTextExtractor.PageExtract ex, double[] bb) {
        for (PosRun r : ex.runs) {
            if (!r.isHeaderFooter && !r.syntheticMarker) continue;
            if (runOverlaps(r, bb)) return true;
        }
        return false;
    }

    // Run box: 0.8 font size above and 0.2 below the baseline.
    private static boolean runOverlaps(PosRun r, double[] bb) {
        double fs = Math.max(1, r.fontSizePt);
        // Example: a 10pt run with baseline y=100 covers y 92..102.
        return r.x < bb[2] && r.x + Math.max(0, r.width) > bb[0]
                && r.y - 0.8 * fs < bb[3] && r.y + 0.2 * fs > bb[1];
    }

    /** True if a visibly painted, non-candidate path lies within
     *  FREE_SHAPE_TOUCH_PT of candidate {@code i}'s bbox. */
    private static boolean touchesOtherPaint(int i, double[][] bounds,
                                             PageTextExtractor.PageExtract ex, Set<Integer> cands) {
        double[] bb = bounds[i];
        double t = FREE_SHAPE_TOUCH_PT;
        for (int j = 0; j < bounds.length; j++) {
            double[] o = bounds[j];
            if (j == i || o == null || cands.contains(j)) continue;
            VectorPath vp = ex.vectorPaths.get(j);
            boolean paints = (vp.strokeRgb >= 0 && !PageTextExtractor.isWhitish(vp.strokeRgb))
                    || (vp.fillRgb >= 0 && !PageTextExtractor.isWhitish(vp.fillRgb));
            if (vp.clipEmpty || !paints) continue;
            if (o[0] <= bb[2] + t && o[2] >= bb[0] - t
                    && o[1] <= bb[3] + t && o[3] >= bb[1] - t) return true;
        }
        return false;
    }

    /** Anchor candidates: text paragraphs of the span and flow content (or the
     *  span/body paragraph lists when those are empty) that are neither in a
     *  box group nor tail-anchored. */
    private static List<Para> freeShapeAnchorPool(Page page) {
        List<Para> pool = new ArrayList<>();
        List<Object> items = new ArrayList<>(
                !page.spanContent.isEmpty() ? page.spanContent : page.spanParas);
        items.addAll(!page.flowContent.isEmpty() ? page.flowContent : page.paras);
        for (Object o : items)
            if (o instanceof Para p && p.boxGroupId < 0
                    && Double.isNaN(p.tailAnchorYPt)
                    && hasText(p))
                pool.add(p);
        return pool;
    }

    /** True if any run carries non-blank text. */
    private static boolean hasText(Para p) {
        for (Run r : p.runs)
            if (r.text != null && !r.text.isBlank()) return true;
        return false;
    }

    /** Anchor = the topmost paragraph whose top lies inside the shape's y
     *  range, else the nearest one above, else the nearest one below. */
    private static Para freeShapeAnchor(List<Para> pool, double[] bb) {
        Para inside = null, above = null, below = null;
        for (Para p : pool) {
            double y = p.sourceTopYPt;
            if (y >= bb[1] && y <= bb[3]) {
                if (inside == null || y < inside.sourceTopYPt) inside = p;
            } else if (y < bb[1]) {
                if (above == null || y > above.sourceTopYPt) above = p;
            } else {
                if (below == null || y < below.sourceTopYPt) below = p;
            }
        }
        return inside != null ? inside : above != null ? above : below;
    }

    /** Collects a table and the tables nested in its cells. */
    private static void sammleTabellen(Table tb, List<Table> aus) {
        // The contains check stops a table nested under more than one cell from being added twice.
        if (tb == null || aus.contains(tb)) return;
        aus.add(tb);
        if (tb.cellTable == null) return;
        for (Table[] zeile : tb.cellTable)
            if (zeile != null) for (Table innen : zeile) sammleTabellen(innen, aus);
    }

    private static boolean isBlank(BufferedImage bi) {
        int w = bi.getWidth(), h = bi.getHeight();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bi.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                int p = row[x];
                // The page counts as blank only when every channel of every pixel is at least 250.
                if ((p & 0xFF) < 250 || ((p >> 8) & 0xFF) < 250 || ((p >> 16) & 0xFF) < 250) return false;
            }
        }
        return true;
    }

    /** IMAGE Type-3 mode: renders only the Type-3 glyphs and adds the result
     *  as a full-page transparent PNG on top of all other page images. */
    private void addType3Overlay(Type3OnlyRenderer renderer, PDPage pdPage, int pageIndex,
            Page page, PageTextExtractor.PageExtract ex, Pdf2DocxOptions opts) {
        try {
            BufferedImage bi = renderer.renderImageWithDPI(pageIndex,
                    (float) capRenderDpi(pdPage, opts.fallbackDpi), ImageType.ARGB);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(bi, "png", bos);
            PosImage im = new PosImage();
            im.data = bos.toByteArray();
            im.ext = "png";
            im.x = 0; im.y = 0;
            im.width = page.widthPt;
            im.height = page.heightPt;
            // Giving the overlay the largest seq makes it draw above every other image on the
            // page.
            im.seq = Integer.MAX_VALUE; // drawn last
            ex.images.add(im);
        } catch (Exception e) {
            LOG.log(Level.FINE, "type3 overlay render failed on page " + pageIndex, e);
        }
    }

    /** Encodes a raster in the best detected format and offloads it to the
     *  current image spool, if any. */
    static void encode(BufferedImage bi, PosImage im, float quality) throws IOException {
        encode(bi, im, quality, false);
    }

    static void encode(BufferedImage bi, PosImage im, float quality, boolean vectorOnly)
            throws IOException {
        // drop spooled bytes from an earlier encode
        if (im.spoolOff >= 0) im.replaceBytes(null, im.ext);
        encodeOnHeap(bi, im, quality, vectorOnly);
        DocResources res = DocResources.CURRENT.get();
        if (res != null) res.offload(im);
    }

    private static void encodeOnHeap(BufferedImage bi, PosImage im, float quality,
            boolean vectorOnly) throws IOException {
        // near-binary rasters may encode smaller as a 2-bit gray PNG;
        // if that beats the detected format, ship it instead
        byte[] lineArt = null;
        try { lineArt = bimodalLineArtPng(bi, vectorOnly); } catch (Exception e) {
            LOG.log(Level.FINE, "line-art probe failed", e);
        }
        try {
            BestImageFileFormatDetector det = new BestImageFileFormatDetector(bi, 96);
            det.setImgQuality(quality);
            im.ext = det.detect();
            im.data = det.getImageData();
            if (im.hasData() && im.byteLen() > 0) {
                // Line art wins only when it is strictly smaller than the detected encoding.
                if (lineArt != null && lineArt.length < im.data.length) {
                    im.data = lineArt; im.ext = "png";
                }
                return;
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "auto page-raster encode failed, falling back to PNG", e);
        }
        // Reached when detection throws or produces no bytes, so every raster still ends up with
        // PNG data.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", bos);
        im.data = bos.toByteArray(); im.ext = "png";
    }

    /** Line-art detector: when sampled pixels sit almost entirely at the
     *  luminance extremes with little mid-gray, tonal deviation or color,
     *  returns the image as a 2-bit gray PNG; otherwise null. */
    static byte[] bimodalLineArtPng(BufferedImage bi) throws IOException {
        return bimodalLineArtPng(bi, false);
    }

    /** {@code vectorOnly}: any colored sample at all rejects the conversion. */
    static byte[] bimodalLineArtPng(BufferedImage bi, boolean vectorOnly) throws IOException {
        int w = bi.getWidth(), h = bi.getHeight();
        long n = (long) w * h;
        // Sampling is limited to about 300000 pixels. Example: a 2000x3000 image gives step 20.
        int step = (int) Math.max(1, n / 300_000);
        int extreme = 0, mid = 0, moved = 0, chroma = 0, strongChroma = 0, cnt = 0, ink = 0, paleFlat = 0;
        // histogram of light luminance values
        int[] lightHist = new int[51]; // bins 200..250
        // per-tile color statistics on a 6x6 grid
        int[][] tileN = new int[6][6], tileChrom = new int[6][6];
        int[][] tileR = new int[6][6], tileB = new int[6][6];
        for (long i = 0; i < n; i += step) {
            int x = (int) (i % w), y = (int) (i / w);
            int rgb = bi.getRGB(x, y);
            int r = (rgb >> 16) & 0xFF, gc = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
            // Integer luma with weights summing to 256, giving 0..255.
            int l = (r * 77 + gc * 150 + b * 29) >> 8;
            int tx = Math.min(5, x * 6 / w), ty = Math.min(5, y * 6 / h);
            tileN[ty][tx]++;
            int spread = Math.max(r, Math.max(gc, b)) - Math.min(r, Math.min(gc, b));
            if (spread > 100) strongChroma++;
            if (spread > 12 && x + 1 < w) {
                // slightly tinted pixel with a similar-luminance right neighbor
                int rgbN = bi.getRGB(x + 1, y), lN = (((rgbN >> 16) & 0xFF) * 77
                        + ((rgbN >> 8) & 0xFF) * 150 + (rgbN & 0xFF) * 29) >> 8;
                if (Math.abs(l - lN) < 16) paleFlat++;
            }
            if (Math.max(r, Math.max(gc, b)) - Math.min(r, Math.min(gc, b)) > 40) {
                tileChrom[ty][tx]++;
                if (r >= gc && r >= b) tileR[ty][tx]++;
                else if (b >= r && b >= gc) tileB[ty][tx]++;
                if (x + 1 < w) { // continuous color, not halftone noise
                    int rgb2 = bi.getRGB(x + 1, y), l2 = (((rgb2 >> 16) & 0xFF) * 77
                            + ((rgb2 >> 8) & 0xFF) * 150 + (rgb2 & 0xFF) * 29) >> 8;
                    if (Math.abs(l - l2) < 32) chroma++;
                }
            }
            if (l < 32 || l > 223) extreme++;
            else if (l >= 96 && l < 160) mid++;
            if (l < 250) ink++;
            // distance from the 4-level ramp 0/85/170/255
            int q = (l + 42) / 85 * 85;
            if (Math.abs(l - Math.min(255, q)) > 21) moved++;
            if (l >= 200 && l <= 250) lightHist[l - 200]++;
            cnt++;
        }
        int lightSpike = 0, bandMass = 0;
        for (int i = 0; i < lightHist.length; i++) {
            lightSpike = Math.max(lightSpike, lightHist[i]);
            if (i <= 45) bandMass += lightHist[i]; // luminance 200..245
        }
        // a tile with at least 10% colored samples, 80% of them red- or
        // blue-dominant, counts as a localized color cluster
        double worstTile = 0;
        int anyChroma = 0; boolean colorCluster = false;
        for (int ty = 0; ty < 6; ty++) for (int tx = 0; tx < 6; tx++) {
            int nT = tileN[ty][tx], cT = tileChrom[ty][tx];
            anyChroma += cT;
            if (nT >= 100 && cT >= 25) {
                double frac = (double) cT / nT;
                double oneSided = (double) Math.max(tileR[ty][tx], tileB[ty][tx]) / cT;
                worstTile = Math.max(worstTile, frac * oneSided);
                if (frac >= 0.10 && oneSided >= 0.80) colorCluster = true;
            }
        }
        boolean flip = extreme >= 0.9 * cnt && mid <= 0.05 * cnt && moved <= 0.08 * cnt && chroma <= 0.003 * cnt
                && lightSpike <= 0.015 * cnt && bandMass <= 0.02 * cnt
                && !colorCluster && anyChroma <= 0.001 * cnt;
        if (System.getenv("LADBG") != null) {
            System.err.printf(java.util.Locale.ROOT,
                "LADBG %dx%d ex=%.3f mi=%.3f moved=%.3f chroma=%.4f strong=%.4f spike=%.4f band=%.4f ink=%d bandVsInk=%.3f tile=%.3f verdict=%s%n",
                w, h, (double) extreme / cnt, (double) mid / cnt, (double) moved / cnt,
                (double) chroma / cnt, (double) strongChroma / cnt, (double) lightSpike / cnt,
                (double) bandMass / cnt, ink, (double) bandMass / Math.max(1, ink), worstTile, flip ? "FLIP" : "keep");
            System.err.printf(java.util.Locale.ROOT, "LADBG2 any=%.4f%n", (double) anyChroma / cnt);
        }
        // These rejection checks also return null for an image with no samples, since then no
        // counts exceed anything.
        if (cnt > 0 && paleFlat > 0.008 * cnt) return null;  // pale tinted areas
        // any color evidence keeps the original encoding
        if (colorCluster || anyChroma > 0.001 * cnt) return null;
        if (vectorOnly && anyChroma > 0) return null;
        if (lightSpike > 0.015 * cnt || bandMass > 0.02 * cnt) return null;
        if (bandMass > 0.18 * Math.max(1, ink)) return null;
        // Requires at least 90% extreme samples, at most 5% mid-gray, 8% moved and 0.3% continuous
        // color.
        if (!(cnt != 0 && !(extreme < 0.9 * cnt) && !(mid > 0.05 * cnt) && !(moved > 0.08 * cnt)
                && !(chroma > 0.003 * cnt))) return null;
        byte[] grays = {0, (byte) 85, (byte) 170, (byte) 255};
        IndexColorModel icm = new IndexColorModel(2, 4, grays, grays, grays);
        BufferedImage idx = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, icm);
        java.awt.Graphics2D g = idx.createGraphics();
        g.drawImage(bi, 0, 0, null);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(idx, "png", bos);
        return bos.toByteArray();
    }

    /** /Info Title, or {@code fallback} when missing, blank or unreadable. */
    private static String resolveTitle(PDDocument doc, String fallback) {
        try {
            String t = doc.getDocumentInformation() != null
                    ? doc.getDocumentInformation().getTitle() : null;
            return t == null || t.isBlank() ? fallback : t;
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Makes a metadata value XML-safe: tab, CR and LF become a space, other
     *  control characters, lone surrogates and U+FFFE/U+FFFF are dropped.
     *  The result is trimmed; empty becomes null. */
    private static String sanitizeMeta(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\t' || c == '\n' || c == '\r') { sb.append(' '); continue; }
            if (c < 0x20 || c == 0x7F) continue;
            if (Character.isHighSurrogate(c)) {
                if (i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1)))
                    sb.append(c).append(s.charAt(++i));
                continue;
            }
            if (Character.isLowSurrogate(c) || c == '\uFFFE' || c == '\uFFFF') continue;
            sb.append(c);
        }
        String out = sb.toString().trim();
        return out.isEmpty() ? null : out;
    }

    /** /Info Author, or null when missing, blank or unreadable. */
    private static String resolveAuthor(PDDocument doc) {
        try {
            String a = doc.getDocumentInformation() != null
                    ? doc.getDocumentInformation().getAuthor() : null;
            return a == null || a.isBlank() ? null : a;
        } catch (Exception e) { return null; }
    }

    /** /Info Subject, or null when missing, blank or unreadable. */
    private static String resolveSubject(PDDocument doc) {
        try {
            String s = doc.getDocumentInformation() != null
                    ? doc.getDocumentInformation().getSubject() : null;
            return s == null || s.isBlank() ? null : s;
        } catch (Exception e) { return null; }
    }

    /** /Info Keywords, or null when missing, blank or unreadable. */
    private static String resolveKeywords(PDDocument doc) {
        try {
            String k = doc.getDocumentInformation() != null
                    ? doc.getDocumentInformation().getKeywords() : null;
            return k == null || k.isBlank() ? null : k;
        } catch (Exception e) { return null; }
    }

    /** /Info creation or modification date as a UTC ISO-8601 string;
     *  invalid dates are treated as absent. */
    private static String resolveInfoDate(PDDocument doc, boolean created) {
        try {
            org.apache.pdfbox.pdmodel.PDDocumentInformation info = doc.getDocumentInformation();
            java.util.Calendar cal = info == null ? null
                    : created ? info.getCreationDate() : info.getModificationDate();
            if (cal == null) return null;
            java.util.Calendar utc = (java.util.Calendar) cal.clone();
            utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            int year = utc.get(java.util.Calendar.YEAR);
            // Dates outside 1..9999 AD have no four-digit form and are returned as absent.
            if (year < 1 || year > 9999 || utc.get(java.util.Calendar.ERA) != java.util.GregorianCalendar.AD) return null;
            return String.format(java.util.Locale.ROOT, "%04d-%02d-%02dT%02d:%02d:%02dZ", year,
                    utc.get(java.util.Calendar.MONTH) + 1, utc.get(java.util.Calendar.DAY_OF_MONTH),
                    utc.get(java.util.Calendar.HOUR_OF_DAY), utc.get(java.util.Calendar.MINUTE),
                    utc.get(java.util.Calendar.SECOND));
        } catch (Exception ignored) { return null; }
    }

    /** Document language from the catalog /Lang entry, normalized in case
     *  (language lower, region upper, script title case). Malformed values
     *  are treated as absent. */
    private static String resolveLang(PDDocument doc) {
        try {
            org.apache.pdfbox.pdmodel.PDDocumentCatalog cat = doc.getDocumentCatalog();
            String raw = cat != null ? cat.getLanguage() : null;
            if (raw == null) return null;
            String trimmed = raw.trim();
            if (trimmed.isEmpty() || !LANG_SHAPE.matcher(trimmed).matches()) return null;
            // The pattern forbids empty subtags, so parts[0] always holds the 2-3 letter language.
            String[] parts = trimmed.split("-");
            StringBuilder out = new StringBuilder(parts[0].toLowerCase(java.util.Locale.ROOT));
            for (int i = 1; i < parts.length; i++) {
                String p = parts[i];
                boolean alpha = p.chars().allMatch(Character::isLetter);
                if (alpha && p.length() == 2)
                    out.append('-').append(p.toUpperCase(java.util.Locale.ROOT));   // region
                else if (alpha && p.length() == 4)
                    out.append('-').append(Character.toUpperCase(p.charAt(0))
                            + p.substring(1).toLowerCase(java.util.Locale.ROOT));   // script
                else
                    out.append('-').append(p.toLowerCase(java.util.Locale.ROOT));
            }
            return out.toString();
        } catch (Exception e) { return null; }
    }

    private static final java.util.regex.Pattern LANG_SHAPE =
            java.util.regex.Pattern.compile("[a-zA-Z]{2,3}(-[a-zA-Z0-9]{1,8})*");
}
