package org.brarilio.tools.commons.pdf2md;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.brarilio.tools.commons.misc.BoundedResourceCache;
import org.brarilio.tools.commons.misc.PageRenderLimits;
import org.brarilio.tools.commons.text.LegacyTurkishEncoding;

/**
 * PDF to Markdown converter. Reconstructs paragraphs, headings, inline formatting, tables, images
 * and links from the PDF and writes a Markdown document.
 */
public class Pdf2Md {

    private static final Logger LOG = Logger.getLogger(Pdf2Md.class.getName());

    /**
     * Cap on text runs extracted from a single page; a page above this limit is converted as an
     * image instead.
     */
    static final int MAX_RUNS_PER_PAGE = 100_000;

    private int firstPage = 0;
    private int lastPage = 0;
    private boolean extractImages = true;
    private boolean includeInvisibleText = true;
    private boolean detectHeadings = true;
    private double paragraphGapFactor = 1.4;
    private boolean importOutline = true;
    private boolean detectHeaderFooter = true;
    private boolean detectTables = true;
    private boolean detectLists = true;
    private boolean detectColumns = true;
    private boolean detectFootnotes = true;
    private boolean detectWatermarks = true;
    private boolean detectDecorativeRails = true;
    private float jpegQuality = 0.85F;
    private int imageMaxDpi = 150;
    private int imageMaxKb = 800;
    private String password = null;

    public void setFirstPage(final int firstPage) {
        this.firstPage = firstPage;
    }

    public void setLastPage(final int lastPage) {
        this.lastPage = lastPage;
    }

    public void setExtractImages(final boolean extractImages) {
        this.extractImages = extractImages;
    }

    public void setIncludeInvisibleText(final boolean includeInvisibleText) {
        this.includeInvisibleText = includeInvisibleText;
    }

    public void setDetectHeadings(final boolean detectHeadings) {
        this.detectHeadings = detectHeadings;
    }

    public void setParagraphGapFactor(final double paragraphGapFactor) {
        this.paragraphGapFactor = paragraphGapFactor;
    }

    public void setImportOutline(final boolean importOutline) {
        this.importOutline = importOutline;
    }

    public void setDetectHeaderFooter(final boolean detectHeaderFooter) {
        this.detectHeaderFooter = detectHeaderFooter;
    }

    public void setDetectTables(final boolean detectTables) {
        this.detectTables = detectTables;
    }

    public void setDetectColumns(final boolean detectColumns) {
        this.detectColumns = detectColumns;
    }

    public void setDetectFootnotes(final boolean detectFootnotes) {
        this.detectFootnotes = detectFootnotes;
    }

    public void setDetectLists(final boolean detectLists) {
        this.detectLists = detectLists;
    }

    public void setDetectWatermarks(final boolean detectWatermarks) {
        this.detectWatermarks = detectWatermarks;
    }

    public void setDetectDecorativeRails(final boolean detectDecorativeRails) {
        this.detectDecorativeRails = detectDecorativeRails;
    }

    public void setJpegQuality(final float jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    /**
     * @param imageMaxDpi negative values are treated as 0
     */
    public void setImageMaxDpi(final int imageMaxDpi) {
        this.imageMaxDpi = Math.max(0, imageMaxDpi);
    }

    /**
     * @param imageMaxKb negative values are treated as 0
     */
    public void setImageMaxKb(final int imageMaxKb) {
        this.imageMaxKb = Math.max(0, imageMaxKb);
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    /**
     * Called with a progress message during conversion; subclasses may override.
     */
    protected void onProgress(final String message) {
    }

    /**
     * Converts the PDF document.
     *
     * @param input  input PDF file
     * @param output output Markdown file
     * @throws IOException if loading the document or writing the output fails
     */
    public void convert(final File input, final File output) throws IOException {
        try (PDDocument doc = (password != null && !password.isEmpty())
                ? Loader.loadPDF(input, password) : Loader.loadPDF(input)) {
            doc.setResourceCache(new BoundedResourceCache());
            convert(doc, output);
        }
    }

    public void convert(final PDDocument doc, final File output) throws IOException {
        LegacyTurkishEncoding.analyze(doc);
        final Pdf2MdOptions.Builder b = new Pdf2MdOptions.Builder();
        b.firstPage = firstPage;
        b.lastPage = lastPage;
        b.extractImages = extractImages;
        b.includeInvisibleText = includeInvisibleText;
        b.detectHeadings = detectHeadings;
        b.paragraphGapFactor = paragraphGapFactor;
        b.importOutline = importOutline;
        b.detectHeaderFooter = detectHeaderFooter;
        b.detectTables = detectTables;
        b.detectLists = detectLists;
        b.detectColumns = detectColumns;
        b.detectFootnotes = detectFootnotes;
        b.detectWatermarks = detectWatermarks;
        b.detectDecorativeRails = detectDecorativeRails;
        b.jpegQuality = jpegQuality;
        b.imageMaxDpi = imageMaxDpi;
        b.imageMaxKb = imageMaxKb;
        final Pdf2MdOptions opts = b.build();

        final int total = doc.getNumberOfPages();
        // firstPage and lastPage are 1-based and inclusive, 0 meaning unset; e.g. firstPage 3,
        // lastPage 5 on a 10-page document gives from 2, to 5, pageCount 3. lastPage is clamped to
        // the page count, but a firstPage past the end makes pageCount negative and both loops run
        // zero times.
        final int from = firstPage > 0 ? firstPage - 1 : 0;
        final int to = lastPage > 0 ? Math.min(lastPage, total) : total;
        final int pageCount = to - from;

        // extract every page first: the header/footer and footnote passes need all of them
        final List<PageTextExtractor.PageExtract> extracts = new ArrayList<>();
        // structure roles are built once and shared by all pages
        final PageTextExtractor.StructRoles structRoles =
                new PageTextExtractor.StructRoles(doc.getDocumentCatalog());
        for (int i = from; i < to; i++) {
            onProgress(String.format("Analyzing page %d of %d...", i - from + 1, pageCount));
            PageTextExtractor.PageExtract ex = null;
            try {
                ex = PageTextExtractor.extract(doc.getPage(i), opts, doc.getDocumentCatalog(),
                        structRoles);
            } catch (final Exception e) {
                // A failed extraction leaves a null entry so that extracts stays index-aligned
                // with the page range; the conversion loop turns the null into an IOException and
                // the page ends up empty.
                LOG.log(Level.FINE, "extraction failed on page " + i, e);
            } catch (final OutOfMemoryError e) {
                LOG.warning("page " + (i + 1) + ": out of memory while reading its text, converted as an image");
                // Only an out-of-memory failure falls back to a page image, through a text-less
                // extract flagged tooManyRuns.
                ex = asImageExtract(doc.getPage(i));
            }
            if (ex != null && ex.runs.size() > MAX_RUNS_PER_PAGE) {
                LOG.warning("page " + (i + 1) + ": " + ex.runs.size() + " text runs, converted as an image");
                // The runs are cleared so that the header/footer and footnote passes see no text
                // from this page, and the tooManyRuns flag sends it to the image path.
                ex.runs.clear();
                ex.tooManyRuns = true;
            }
            extracts.add(ex);
        }

        List<Set<PosRun>> headerFooterRuns = null;
        if (opts.detectHeaderFooter) {
            try {
                // The detector gets the whole list, nulls included, and its result is indexed by
                // the same idx as extracts, so both lists must keep the same length and order.
                headerFooterRuns = HeaderFooterDetector.detect(extracts);
            } catch (final Exception e) {
                LOG.log(Level.FINE, "header/footer detection failed", e);
            }
        }

        final DocModel model = new DocModel();
        // footnotes are detected per page; their runs are excluded from the page text and the ids
        // of all detected footnotes are passed on to the reconstruction
        final List<Set<PosRun>> footnoteExcluded = new ArrayList<>();
        final Set<Integer> allFootnoteIds = new HashSet<>();
        for (int idx = 0; idx < extracts.size(); idx++) {
            Set<PosRun> excluded = Set.of();
            if (opts.detectFootnotes) {
                try {
                    final PageTextExtractor.PageExtract ex = extracts.get(idx);
                    final FootnoteDetector.PageFootnotes fn =
                            FootnoteDetector.detect(ex, LayoutReconstructor.bodySize(ex.runs));
                    excluded = fn.excludedRuns;
                    model.footnotes.addAll(fn.footnotes);
                    allFootnoteIds.addAll(fn.ids);
                } catch (final Exception e) {
                    // A failure here still adds an empty set below, keeping footnoteExcluded
                    // aligned with extracts.
                    LOG.log(Level.FINE, "footnote detection failed on page " + (from + idx), e);
                }
            }
            footnoteExcluded.add(excluded);
        }

        // created lazily and shared by all pages rendered as images
        PDFRenderer renderer = null;
        for (int idx = 0; idx < extracts.size(); idx++) {
            final int i = from + idx;
            onProgress(String.format("Converting page %d of %d...", idx + 1, pageCount));
            final Page page = new Page();
            page.sourceIndex = i;
            try {
                final PageTextExtractor.PageExtract ex = extracts.get(idx);
                if (ex == null) {
                    throw new IOException("page extraction failed");
                }
                // A fresh set is needed because the detector results are merged into it and may be
                // shared or immutable.
                final Set<PosRun> excluded = new HashSet<>();
                if (headerFooterRuns != null) {
                    excluded.addAll(headerFooterRuns.get(idx));
                }
                excluded.addAll(footnoteExcluded.get(idx));
                excluded.addAll(LogoTextDetector.detect(ex.runs));
                if (opts.detectWatermarks) {
                    excluded.addAll(WatermarkDetector.detect(ex.runs));
                }
                // Runs are filtered by membership in the set, so PosRun identity must be kept
                // between the extraction and the detectors.
                final List<PosRun> runs = excluded.isEmpty() ? ex.runs
                        : ex.runs.stream().filter(r -> !excluded.contains(r)).toList();

                if (ex.tooManyRuns) {
                    // a page with too many text runs is rendered as an image instead
                    renderer = (renderer != null) ? renderer : PageRenderLimits.createRenderer(doc);
                    addPageImage(page, renderPage(renderer, doc.getPage(i), i, opts));
                } else if (isScanPage(ex)) {
                    // a scanned page: use its full-page image as is if possible, else render the page
                    PosImage whole = extractedFullPageImage(ex);
                    if (whole == null) {
                        renderer = (renderer != null) ? renderer : PageRenderLimits.createRenderer(doc);
                        whole = renderPage(renderer, doc.getPage(i), i, opts);
                    }
                    if (whole != null) {
                        final Para p = new Para();
                        p.runs.add(Run.ofImage(whole, null));
                        page.flowContent.add(p);
                    }
                } else {
                    // leave out the full-page scan behind an invisible OCR text layer and, if
                    // enabled, decorative rail images
                    final List<PosImage> images;
                    // The carrier is checked against the runs left after exclusion, so watermark
                    // or header text does not count towards the invisible share.
                    final PosImage ocrCarrier = ocrCarrierImage(ex, runs);
                    if (ocrCarrier != null) {
                        // Images are compared by reference, matching the instance returned by
                        // dominantFullPageImage.
                        images = ex.images.stream().filter(im -> im != ocrCarrier).toList();
                    } else {
                        images = ex.images;
                    }
                    final List<PosImage> pageImages;
                    if (opts.detectDecorativeRails) {
                        final Set<PosImage> rails = DecorativeRailImageDetector.detect(images, runs,
                                ex.widthPt, ex.heightPt);
                        pageImages = rails.isEmpty() ? images
                                : images.stream().filter(im -> !rails.contains(im)).toList();
                    } else {
                        pageImages = images;
                    }
                    page.flowContent.addAll(LayoutReconstructor.reconstructPage(
                            runs, pageImages, ex.rules, ex.fills,
                            ex.widthPt, ex.heightPt, opts, allFootnoteIds));
                }
            } catch (final Exception e) {
                LOG.log(Level.FINE, "conversion failed on page " + i, e);
            } catch (final OutOfMemoryError e) {
                // drop the partial content and the page's extract, then render the page as an image
                page.flowContent.clear();
                // Clearing the extract here frees its memory before rendering; the unconditional
                // clear below then does the same for every other page once it is converted.
                extracts.set(idx, null);
                LOG.warning("page " + (i + 1) + ": out of memory, converted as an image");
                try {
                    renderer = (renderer != null) ? renderer : PageRenderLimits.createRenderer(doc);
                    addPageImage(page, renderPage(renderer, doc.getPage(i), i, opts));
                } catch (final Exception | OutOfMemoryError failure) {
                    LOG.log(Level.FINE, "page image failed on page " + i, failure);
                }
            }
            // Each extract is released as soon as its page is converted, so peak memory holds one
            // converted page plus the remaining extracts.
            extracts.set(idx, null);
            // tag each paragraph with its source page
            for (final Object block : page.flowContent) {
                if (block instanceof final Para p) {
                    // Only Para blocks are tagged; other block types keep no source page.
                    p.sourcePageIndex = i;
                }
            }
            model.pages.add(page);
        }

        // headings from the PDF outline (bookmarks)
        if (opts.importOutline) {
            try {
                // This runs after all pages are built because the outline importer works on the
                // whole model.
                OutlineImporter.apply(doc, model);
            } catch (final Exception e) {
                LOG.log(Level.FINE, "outline import failed", e);
            }
        }

        // join lists, tables and paragraphs that are split across page breaks
        try {
            // The order matters: lists are continued before tables and paragraphs are merged, and
            // the heading matching below relies on the merges being finished.
            FlowContinuation.continueListsAcrossPages(model.pages);
            FlowContinuation.mergeCrossPageTables(model.pages);
            FlowContinuation.mergeCrossPageParagraphs(model.pages);
        } catch (final Exception e) {
            LOG.log(Level.FINE, "cross-page continuation failed", e);
        }

        // match the outline titles against the body blocks once the cross-page merges are done
        if (opts.importOutline) {
            try {
                LayoutReconstructor.applyOutlineHeadings(model);
            } catch (final Exception e) {
                LOG.log(Level.FINE, "outline heading matching failed", e);
            }
        }

        // intra-document navigation: internal references such as TOC entries become links
        try {
            // Linking runs last so that it sees the final merged blocks and headings.
            TocLinker.linkInternalReferences(model);
        } catch (final Exception e) {
            LOG.log(Level.FINE, "TOC linking failed", e);
        }
        onProgress("Writing document...");
        MdWriter.write(model, output, opts);
    }

    /**
     * True if the page has images but no text runs, or if more than half of its glyphs cannot be
     * emitted.
     */
    private static boolean isScanPage(final PageTextExtractor.PageExtract ex) {
        // no text at all + images -> a lone scan page
        if (ex.runs.isEmpty()) {
            // A page with neither runs nor images is not a scan page and goes through normal
            // reconstruction, which yields nothing.
            return !ex.images.isEmpty();
        }
        final int total = ex.drawnGlyphCount + ex.unemittableGlyphCount;
        // For example, 40 drawn and 60 unemittable glyphs give total 100; 60 > 50 marks it as a
        // scan. Exactly half does not.
        return total > 0 && ex.unemittableGlyphCount > total / 2;
    }

    /**
     * The dominant full-page image, taken as is only on an unrotated page without fills, rules or
     * an uncaptured stencil; null otherwise, in which case the whole page is rendered.
     */
    private static PosImage extractedFullPageImage(final PageTextExtractor.PageExtract ex) {
        // The image is taken as is only when nothing else is drawn on top of it and no rotation
        // needs to be applied; otherwise the page render is used.
        if (ex.pageRotation != 0 || !ex.fills.isEmpty() || !ex.rules.isEmpty() || ex.hasUncapturedStencil) {
            return null;
        }
        return dominantFullPageImage(ex);
    }

    /**
     * The largest image if it covers at least 80% of the page area; null otherwise.
     */
    private static PosImage dominantFullPageImage(final PageTextExtractor.PageExtract ex) {
        final double pageArea = ex.widthPt * ex.heightPt;
        if (pageArea <= 0) {
            return null;
        }
        PosImage best = null;
        double bestArea = 0;
        for (final PosImage im : ex.images) {
            final double area = im.widthPt * im.heightPt;
            // The strict comparison keeps the first of several images of equal area, and images of
            // zero area are never chosen.
            if (area > bestArea) {
                bestArea = area;
                best = im;
            }
        }
        // For example, on a 612 x 792 pt page (484,704 pt²) the image needs at least 387,763 pt².
        return (best != null && bestArea >= 0.8 * pageArea) ? best : null;
    }

    /**
     * The full-page image carrying an invisible OCR text layer (at least 90% of the page's
     * characters invisible); null otherwise.
     */
    private static PosImage ocrCarrierImage(final PageTextExtractor.PageExtract ex, final List<PosRun> runs) {
        if (ex.images.isEmpty() || runs.isEmpty()) {
            return null;
        }
        long totalChars = 0L;
        long invisibleChars = 0L;
        for (final PosRun r : runs) {
            // Runs without text count neither towards the total nor towards the invisible share.
            if (r.text == null) {
                continue;
            }
            totalChars += r.text.length();
            if (r.invisible) {
                invisibleChars += r.text.length();
            }
        }
        // Integer division rounds the threshold down: with 15 characters, 13 invisible are enough
        // (135 / 10 = 13).
        return (totalChars != 0 && invisibleChars >= totalChars * 9 / 10)
                ? dominantFullPageImage(ex) : null;
    }

    /**
     * A text-less stand-in with the page's crop-box dimensions for a page whose extraction ran out
     * of memory, marked to be rendered as an image.
     */
    private static PageTextExtractor.PageExtract asImageExtract(final PDPage pdPage) {
        final PageTextExtractor.PageExtract ex = new PageTextExtractor.PageExtract();
        final PDRectangle cb = pdPage.getCropBox();
        // The double modulo maps negative rotations into 0..359, e.g. -90 becomes 270.
        final int rot = ((pdPage.getRotation() % 360) + 360) % 360;
        final boolean swap = rot == 90 || rot == 270;
        ex.widthPt = swap ? cb.getHeight() : cb.getWidth();
        ex.heightPt = swap ? cb.getWidth() : cb.getHeight();
        ex.pageRotation = rot;
        ex.tooManyRuns = true;
        return ex;
    }

    /**
     * Adds a whole-page render as the page's only block (no-op if the render failed).
     */
    private static void addPageImage(final Page page, final PosImage whole) {
        if (whole != null) {
            final Para p = new Para();
            p.runs.add(Run.ofImage(whole, null));
            page.flowContent.add(p);
        }
    }

    /**
     * Renders the whole page as a JPEG at the configured {@link #imageMaxDpi} (150 if unset),
     * capped so the longer side stays within 4500 px.
     */
    private static PosImage renderPage(final PDFRenderer renderer, final PDPage pdPage, final int pageIndex,
            final Pdf2MdOptions opts) throws IOException {
        final PDRectangle cb = pdPage.getCropBox();
        final int rot = ((pdPage.getRotation() % 360) + 360) % 360;
        final boolean swap = rot == 90 || rot == 270;
        final double widthPt = swap ? cb.getHeight() : cb.getWidth();
        final double heightPt = swap ? cb.getWidth() : cb.getHeight();
        // A degenerate crop box gives no image; callers then add nothing for the page.
        if (widthPt <= 0 || heightPt <= 0) {
            return null;
        }
        // cap the rendered pixels in both directions: a pathological page (huge media box) would
        // otherwise allocate a giant image
        float dpi = opts.imageMaxDpi > 0 ? opts.imageMaxDpi : 150f;
        final double maxPt = Math.max(widthPt, heightPt);
        // 324,000 is 4500 px × 72 pt per inch, so the longer side in pixels (maxPt / 72 × dpi)
        // stays at or below 4500. For example, a 2000 pt side caps dpi at 162, and Math.max(1.0,
        // …) prevents a division by a tiny size.
        dpi = (float) Math.min(dpi, 324_000.0 / Math.max(1.0, maxPt)); // longer side <= 4500 px
        final BufferedImage img = renderer.renderImageWithDPI(pageIndex, dpi, ImageType.RGB);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The encoder's default quality is used here; jpegQuality and imageMaxKb are not applied
        // to page renders.
        ImageIO.write(img, "jpeg", out);
        final PosImage pi = new PosImage();
        pi.data = out.toByteArray();
        pi.ext = "jpeg";
        pi.pixelWidth = img.getWidth();
        pi.pixelHeight = img.getHeight();
        // The size in points is the rotated crop-box size, not the pixel size divided by the dpi.
        pi.widthPt = widthPt;
        pi.heightPt = heightPt;
        return pi;
    }
}
