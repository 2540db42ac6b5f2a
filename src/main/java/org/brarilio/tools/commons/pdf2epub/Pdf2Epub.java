package org.brarilio.tools.commons.pdf2epub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.brarilio.tools.commons.misc.PageRenderLimits;
import org.brarilio.tools.commons.pdf2epub.resources.Pdf2EpubResources;
import org.brarilio.tools.commons.text.HyphenJoiner;
import org.brarilio.tools.commons.text.LegacyTurkishEncoding;

/**
 * Converts a PDF document to an EPUB e-book.
 *
 * <p>Each PDF page is analysed with {@code PageTextExtractor}; pages that can be
 * reconstructed as reflowable text ({@code LayoutReconstructor}) become flow text,
 * other pages are rendered as images or as a background with a text overlay. The
 * per-page XHTML comes from {@code ReflowXhtmlWriter} / {@code FixedXhtmlWriter} and
 * all pages are packaged by {@code EpubWriter}.</p>
 *
 * <p>The document layout is auto-detected by default: when enough pages cannot reflow
 * the book becomes fixed-layout, otherwise reflowable. The {@code layout} option forces
 * one mode.</p>
 */
public class Pdf2Epub
{
    private static final Logger LOG = Logger.getLogger(Pdf2Epub.class.getName());
    private static final DateTimeFormatter MODIFIED_FMT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);


    /** Output layout mode. */
    public enum Layout
    {
        /** Choose per document (default) - reflowable when most pages reflow,
         *  fixed-layout otherwise. */
        AUTO,
        /** Force reflowable flow layout; pages that cannot reflow are embedded as
         *  images or overlay pages. */
        FLOW,
        /** Force fixed-layout book. */
        FIXED
    }


    /** How Type3 glyphs from the PDF might get rendered. */
    public enum Type3Mode
    {
        RASTER,
        SVG,
        IMAGE
    }



    // Main options
    private Layout layout = Layout.AUTO;
    private int firstPage = 0;
    private int lastPage = 0;
    private String password = null;
    private boolean embedFonts = true;
    private boolean extractImages = true;
    private boolean includeInvisibleText = true;
    private boolean detectHeadings = true;
    private double paragraphGapFactor = 1.4;
    private double vectorCoverageThreshold = 0.18;
    private double autoFixedPageFraction = AUTO_FIXED_PAGE_FRACTION;
    private float fallbackDpi = 150f;
    private float jpegQuality = 0.85f;
    private float imageMaxDpi = 0f;
    private Type3Mode type3Mode = Type3Mode.RASTER;

    // Metadata
    private String title = null;
    private String fallbackTitle = null;
    private String language = null;
    private String navLanguage = null;
    private File tempDir = null;
    private String author = null;
    private String identifier = null;

    /** Fraction of pages that cannot reflow at which AUTO chooses a fixed-layout book.
     * A single non-reflowable page in an otherwise digital document remains reflowable. */
    private static final double AUTO_FIXED_PAGE_FRACTION = 0.5;

    /** Lossy image coverage at which a page background counts as photographic. */
    private static final double PHOTOGRAPHIC_PAGE_COVERAGE = 0.5;

    public void setLayout(Layout layout) { this.layout = layout != null ? layout : Layout.AUTO; }
    public void setAutoFixedPageFraction(double autoFixedPageFraction) { this.autoFixedPageFraction = autoFixedPageFraction; }
    public void setFirstPage(int firstPage) { this.firstPage = firstPage; }
    public void setLastPage(int lastPage) { this.lastPage = lastPage; }
    public void setPassword(String password) { this.password = password; }
    public void setEmbedFonts(boolean embedFonts) { this.embedFonts = embedFonts; }
    public void setExtractImages(boolean extractImages) { this.extractImages = extractImages; }
    public void setIncludeInvisibleText(boolean includeInvisibleText) { this.includeInvisibleText = includeInvisibleText; }
    public void setDetectHeadings(boolean detectHeadings) { this.detectHeadings = detectHeadings; }
    public void setParagraphGapFactor(double paragraphGapFactor) { this.paragraphGapFactor = paragraphGapFactor; }
    public void setVectorCoverageThreshold(double vectorCoverageThreshold) { this.vectorCoverageThreshold = vectorCoverageThreshold; }
    public void setFallbackDpi(float fallbackDpi) { this.fallbackDpi = fallbackDpi; }
    public void setJpegQuality(float jpegQuality) { this.jpegQuality = jpegQuality; }
    public void setImageMaxDpi(float maxDpi) { this.imageMaxDpi = maxDpi < 0 ? 0 : maxDpi; }
    public void setType3Mode(Type3Mode type3Mode) { this.type3Mode = type3Mode != null ? type3Mode : Type3Mode.RASTER; }
    public void setTitle(String title) { this.title = title; }
    public void setFallbackTitle(String fallbackTitle) { this.fallbackTitle = fallbackTitle; }
    public void setLanguage(String language) { this.language = language; }
    public void setNavLanguage(String navLanguage) { this.navLanguage = navLanguage; }
    public void setTempDir(File tempDir) { this.tempDir = tempDir; }
    public void setAuthor(String author) { this.author = author; }
    public void setIdentifier(String identifier) { this.identifier = identifier; }


    /** Converts the PDF file to an EPUB file. */
    public void convert(File input, File output) throws IOException
    {
        // An empty password loads the same way as no password at all.
        try (PDDocument doc = (password != null && !password.isEmpty())
                ? Loader.loadPDF(input, password) : Loader.loadPDF(input))
        {
            doc.setResourceCache(new BoundedResourceCache());
            convert(doc, output, input.getName());
        }
    }

    /** Converts an open PDF document to an EPUB file. */
    public void convert(PDDocument doc, File output) throws IOException
    {
        convert(doc, output, output != null ? output.getName() : "document");
    }

    private void convert(PDDocument doc, File output, String fallbackTitle) throws IOException
    {
        LegacyTurkishEncoding.analyze(doc);
        GlyphTextResolver.primeDocument(doc);
        Pdf2EpubOptions opts = new Pdf2EpubOptions(firstPage, lastPage, layout, extractImages,
                includeInvisibleText, detectHeadings, paragraphGapFactor, vectorCoverageThreshold,
                fallbackDpi, jpegQuality, imageMaxDpi, embedFonts, type3Mode);

        int total = doc.getNumberOfPages();
        // The page options are 1-based and inclusive, while from and to are a 0-based half-open
        // range. Example: firstPage 3 and lastPage 5 give from 2 and to 5. A value of 0 means
        // unbounded.
        int from = opts.firstPage > 0 ? opts.firstPage - 1 : 0;
        int to = opts.lastPage > 0 ? Math.min(opts.lastPage, total) : total;
        // This also catches a firstPage beyond the document, because to is clamped to total while
        // from is not.
        if (to <= from)
        {
            throw new IOException("No pages to convert");
        }

        EpubMetadata meta = resolveMetadata(doc, fallbackTitle);
        // AUTO pre-scans (and extracts) every page once to decide the layout, so the
        // conversion below reuses that extraction instead of running PageTextExtractor
        // a second time over the document.
        AutoScan scan = (layout == Layout.AUTO) ? scanForLayout(doc, opts) : null;
        Layout resolved = (scan != null) ? scan.layout : layout;
        if (resolved == Layout.FIXED)
        {
            convertFixed(doc, output, opts, meta, scan);
        }
        else
        {
            // FLOW: every page is either reflowed text, an overlay page or a full-page
            // image, so the content stays readable even where a page can't reflow.
            convertFlow(doc, output, opts, meta, scan);
        }
    }

    /**
     * Per-page results of the AUTO layout pre-scan, carried into the conversion so pages
     * are not parsed twice. {@link #extracts} holds a page's {@code PageExtract} only when
     * the page did not reflow; {@link #flowed} holds a page's already-built {@code Page}
     * when it reflowed without images. On error neither is set.
     */
    private static final class AutoScan
    {
        Layout layout = Layout.FLOW;
        final List<Page> flowed = new ArrayList<>();
        final List<PageTextExtractor.PageExtract> extracts = new ArrayList<>();
        FontSubsetCollector collector;
        int nonFlow;
        int scanned;
    }

    /**
     * Extracts and reconstructs each page once to decide {@link Layout#FLOW} vs
     * {@link Layout#FIXED}. A document is FIXED when at least
     * {@link #autoFixedPageFraction} of its scanned pages cannot reflow. The results are
     * returned in an {@link AutoScan} for reuse, and the glyphs feed the shared font
     * collector.
     */
    private AutoScan scanForLayout(PDDocument doc, Pdf2EpubOptions opts)
    {
        AutoScan scan = new AutoScan();
        scan.collector = opts.embedFonts ? new FontSubsetCollector() : null;
        int total = doc.getNumberOfPages();
        int from = opts.firstPage > 0 ? opts.firstPage - 1 : 0;
        int to = opts.lastPage > 0 ? Math.min(opts.lastPage, total) : total;
        for (int i = from; i < to; i++)
        {
            onProgress(String.format("Analyzing page %d of %d...", i - from + 1, to - from));
            PageTextExtractor.PageExtract ex = null;
            Page page = null;
            boolean flowed = false;
            try
            {
                // The last argument differs from the conversion-time extract call. The same
                // collector is used so that fonts gathered here are not collected again.
                ex = PageTextExtractor.extract(doc.getPage(i), opts, scan.collector, false);
                PageTextRecovery.repairIfCorrupt(ex, doc, i);
                PageTextRecovery.repairVisualOrderMatras(ex);
                PageTextRecovery.flagUnrecoverableComplexScript(ex, doc, i);
                page = new Page();
                LayoutReconstructor.reconstruct(ex, opts, page);
                // A page with FLOW mode but no paragraphs counts as non-flowing, so a blank or
                // image-only page can tip AUTO towards FIXED.
                flowed = (page.mode == Page.Mode.FLOW) && !page.paras.isEmpty();
                scan.scanned++;
                if (!flowed)
                {
                    scan.nonFlow++;
                }
            }
            catch (Exception e)
            {
                // A failed page counts toward neither scanned nor nonFlow, so it does not affect
                // the layout decision. Both lists still get an entry for it.
                LOG.log(Level.FINE, "layout scan failed on page " + i, e);
                ex = null;
                page = null;
                flowed = false;
            }
            // A flowed page is reused only if it carries no image; pages with images
            // are extracted again during the conversion.
            scan.flowed.add(flowed && ex != null && ex.images.isEmpty() ? page : null);
            // An extract is kept only for a non-flowing page. FIXED reuses it, and FLOW reuses
            // only the flowed Page.
            scan.extracts.add(flowed ? null : ex);
        }
        // Example: 3 non-flowing out of 6 scanned gives 0.5, which meets the default threshold and
        // makes the book FIXED. When no page scanned at all, the result is FLOW.
        scan.layout = (scan.scanned > 0 && (double) scan.nonFlow / scan.scanned
                >= autoFixedPageFraction) ? Layout.FIXED : Layout.FLOW;
        onProgress(String.format("Layout: %s (%d of %d pages cannot reflow)",
                scan.layout, scan.nonFlow, scan.scanned));
        return scan;
    }

    /** The AUTO pre-scanned extraction for page {@code index}, or null to extract it.
     * Reflowed pages return null. */
    private static PageTextExtractor.PageExtract scanned(AutoScan scan, int index)
    {
        return (scan != null && index >= 0 && index < scan.extracts.size())
                ? scan.extracts.get(index) : null;
    }

    private static Page scannedPage(AutoScan scan, int index)
    {
        return (scan != null && index >= 0 && index < scan.flowed.size())
                ? scan.flowed.get(index) : null;
    }

    /** Progress callback; override to forward to the UI. */
    protected void onProgress(String message)
    {
    }

    private void convertFlow(PDDocument doc, File output, Pdf2EpubOptions opts,
            EpubMetadata meta, AutoScan scan) throws IOException
    {
        int total = doc.getNumberOfPages();
        int from = opts.firstPage > 0 ? opts.firstPage - 1 : 0;
        int to = opts.lastPage > 0 ? Math.min(opts.lastPage, total) : total;

        FontSubsetCollector collector = scan != null ? scan.collector : (opts.embedFonts ? new FontSubsetCollector() : null);
        ImagePool images = new ImagePool(opts.imageMaxDpi, opts.jpegQuality);
        // Spill pooled image bytes to temp files when a temp dir is set.
        images.setSpillParent(tempDir);
        try
        {
            convertFlowPages(doc, output, opts, meta, scan, collector, from, to, images);
        }
        finally
        {
            // Remove any spilled image temp files, on success or failure.
            images.cleanup();
        }
    }

    private void convertFlowPages(PDDocument doc, File output, Pdf2EpubOptions opts,
            EpubMetadata meta, AutoScan scan, FontSubsetCollector collector, int from, int to,
            ImagePool images) throws IOException
    {
        PDFRenderer renderer = null;
        TextSuppressingRenderer suppress = null;
        // Raster artwork is added to the image pool page by page; only the reflowed
        // Page objects and overlay extracts stay in memory, because reflowable
        // paragraphs may join across page boundaries.
        List<PagePlan> plans = new ArrayList<>();
        int lost = 0;
        for (int i = from; i < to; i++)
        {
            onProgress(String.format("Processing page %d of %d...", i - from + 1, to - from));
            PagePlan plan = new PagePlan();
            try
            {
                Page prebuilt = scannedPage(scan, i - from);
                // A prebuilt page that needs pixels goes through extraction again, because the
                // scan discarded the images it would need.
                if (prebuilt != null && !prebuilt.needsPixels)
                {
                    // Already reflowed during the AUTO scan - reuse it instead of a
                    // second full extraction + reconstruction of the same page.
                    plan.flow = prebuilt;
                    plans.add(plan);
                    continue;
                }
                PageTextExtractor.PageExtract ex = PageTextExtractor.extract(doc.getPage(i), opts, collector);
                PageTextRecovery.repairIfCorrupt(ex, doc, i);
                PageTextRecovery.repairVisualOrderMatras(ex);
                PageTextRecovery.flagUnrecoverableComplexScript(ex, doc, i);
                Page page = new Page();
                LayoutReconstructor.reconstruct(ex, opts, page);
                if (page.mode == Page.Mode.FLOW && !page.paras.isEmpty())
                {
                    plan.flow = page;
                }
                else if (!ex.complexScriptTextLossy && hasSelectableTextLayer(ex))
                {
                    // Selectable text that doesn't reflow: keep the pixels without the
                    // text and lay the real glyph runs over them.
                    if (suppress == null)
                    {
                        suppress = new TextSuppressingRenderer(doc);
                    }
                    plan.overlayEx = ex;
                    // The background may be null for a blank page, and the overlay is then written
                    // without a background image.
                    plan.overlayBg = renderSuppressed(suppress, doc, i, opts, ex);
                }
                else
                {
                    PosImage dom = dominantImage(ex);
                    if (dom != null)
                    {
                        // One photo carries the page alone: embed its original stored
                        // bytes instead of re-rasterizing the page.
                        plan.image = dom;
                    }
                    else
                    {
                        // No usable text layer: one full-page rendering reproduces the
                        // page completely (text as pixels).
                        if (renderer == null)
                        {
                            renderer = PageRenderLimits.createRenderer(doc);
                        }
                        plan.image = renderFullPage(renderer, doc, i, opts);
                    }
                }
            }
            catch (Exception e)
            {
                LOG.log(Level.FINE, "conversion failed on page " + i
                        + " \u2014 rendering it as a full-page image", e);
                try
                {
                    if (renderer == null)
                    {
                        renderer = PageRenderLimits.createRenderer(doc);
                    }
                    plan.image = renderFullPage(renderer, doc, i, opts);
                }
                catch (Exception e2)
                {
                    LOG.log(Level.FINE, "full-page render also failed on page " + i, e2);
                }
                // When the exception came after overlayEx was set, the page is kept as an overlay
                // with whatever background exists, and it is not counted as lost.
                if (plan.image == null && plan.overlayEx == null)
                {
                    lost++;
                }
            }
            // Move this page's raster artwork into the pool now, so only the
            // paragraph/run model of each page stays referenced.
            if (plan.image != null && plan.flow == null && plan.overlayEx == null)
            {
                plan.imageHref = images.add(plan.image);
            }
            plan.image = null;
            if (plan.overlayEx != null)
            {
                plan.overlayBgHref = (plan.overlayBg != null) ? images.add(plan.overlayBg) : null;
                plan.overlayBg = null; // spilled to the pool
                // The overlay path keeps only the text runs.
                plan.overlayEx.images.clear();
                plan.overlayEx.vectorPaths.clear();
            }
            plans.add(plan);
        }
        // The conversion fails only when every page was lost. Partial loss gives empty pages
        // instead.
        requireSomePage(lost, plans.size());
        // The AUTO scan data is dropped now so that it is not held during font building and
        // writing.
        if (scan != null)
        {
            // Every pre-scanned result has been consumed.
            scan.flowed.clear();
            scan.extracts.clear();
        }

        List<Page> flows = new ArrayList<>();
        for (PagePlan plan : plans)
        {
            flows.add(plan.flow);
        }
        FlowChapters.dropRunningHeadsAndFeet(flows);
        // Decide which page boundaries continue mid-paragraph before the carrier merge
        // below modifies the Page objects in place.
        boolean[] joined = new boolean[flows.size()];
        for (int i = 0; i + 1 < flows.size(); i++)
        {
            joined[i] = FlowChapters.continues(flows.get(i), flows.get(i + 1));
        }
        // Chapter structure: an outline wins when it is usable, otherwise it is
        // inferred by FlowChapters.
        List<OutlineEntry> outline = EpubOutlineExtractor.extract(doc, from, to);
        List<int[]> chapters = FlowChapters.chapters(flows, chapterStarts(outline, from, plans.size()), joined);
        for (int[] ch : chapters)
        {
            // Within a chapter, join a paragraph continuing on the next page into the
            // last non-empty page that carries it.
            Page carrier = flows.get(ch[0]);
            // The carrier skips pages with no paragraphs, so a paragraph can continue across a
            // blank page to the next page with text.
            for (int i = ch[0] + 1; i < ch[1]; i++)
            {
                // carrier can be null here because flows holds null for any page that is not
                // reflowed.
                if (carrier != null && !carrier.paras.isEmpty() && FlowChapters.continues(carrier, flows.get(i)))
                {
                    FlowChapters.join(carrier, flows.get(i));
                }
                if (!flows.get(i).paras.isEmpty())
                {
                    carrier = flows.get(i);
                }
            }
        }
        FlowChapters.restoreParagraphGaps(flows, chapters);
        // Rejoin words torn by hyphenation; runs after the cross-page merge above so
        // words split over a page break rejoin too.
        resolveHyphens(plans, meta.language);

        onProgress("Embedding fonts...");
        // Collected already while the pages were extracted above (AUTO pre-scan or
        // the reflow loop) - no second pass over the document.
        FontSubsetCollector.Built built = (collector != null) ? collector.build()
                : FontSubsetCollector.Built.empty();
        List<FontSubsetCollector.FontFace> faces = built.faces;
        Map<Integer, FontSubsetCollector.FontFace> facesById = built.byId;

        onProgress("Building pages...");
        EpubBook book = new EpubBook(meta);
        book.navLanguage = navLanguage;
        String[] docOf = new String[plans.size()];
        for (int[] ch : chapters)
        {
            // Each chapter is one document named after its first page. Later pages in it are
            // reached through in-document anchors numbered from the source page.
            String href = "page" + (ch[0] + 1) + ".xhtml";
            for (int k = ch[0]; k < ch[1]; k++)
            {
                docOf[k] = href;
                book.pageList.add(new EpubBook.NavItem(Integer.toString(from + k + 1),
                        k == ch[0] ? href : href + "#page" + (from + k + 1), 1));
            }
        }
        book.nav.addAll(buildFlowNav(outline, from, chapters, docOf, flows, meta));

        // Stream the book: each chapter document is written as soon as it is built and
        // its pages are dropped afterwards; book.pages keeps metadata only.
        boolean anyOverlay = plans.stream().anyMatch(p -> p.overlayEx != null);
        try (EpubWriter.Streaming epub = new EpubWriter.Streaming(output))
        {
            for (int[] ch : chapters)
            {
                // The chapter's first page decides the document kind. Non-flow pages make up
                // one-page chapters for this branch to be correct, which FlowChapters.chapters is
                // relied on to ensure.
                PagePlan plan = plans.get(ch[0]);
                String href = docOf[ch[0]];
                String pageTitle = meta.title;
                if (plan.flow != null)
                {
                    // The pages are copied out because the slots in flows are set to null after
                    // writing, and the lambda may run later.
                    List<Page> pages = new ArrayList<>(flows.subList(ch[0], ch[1]));
                    int[] numbers = new int[pages.size()];
                    for (int k = 0; k < numbers.length; k++)
                    {
                        numbers[k] = from + ch[0] + k + 1;
                    }
                    epub.document(href, out -> ReflowXhtmlWriter.writeFlowDocument(out, pages, numbers,
                            pageTitle, meta.language, images, facesById));
                }
                else if (plan.overlayEx != null)
                {
                    String xhtml = FixedXhtmlWriter.writeFixedPage(plan.overlayEx,
                            plan.overlayBgHref, pageTitle, meta.language, facesById);
                    epub.document(href, out -> out.write(xhtml));
                }
                else if (plan.imageHref != null)
                {
                    String xhtml = ReflowXhtmlWriter.writeImagePage(plan.imageHref, pageTitle, meta.language);
                    epub.document(href, out -> out.write(xhtml));
                }
                else
                {
                    // failed conversion: empty body, never a missing spine entry
                    String xhtml = ReflowXhtmlWriter.writeFlowPage(new Page(), pageTitle, meta.language,
                            images, facesById);
                    epub.document(href, out -> out.write(xhtml));
                }
                book.pages.add(new EpubBook.PageDoc(href, pageTitle, null));
                // The chapter is written; drop its pages and overlay extracts so they
                // can be garbage-collected.
                for (int k = ch[0]; k < ch[1]; k++)
                {
                    flows.set(k, null);
                    plans.get(k).flow = null;
                    plans.get(k).overlayEx = null;
                }
            }
            book.fonts.addAll(faces);
            book.images.addAll(images.entries());
            // The overlay rules are added only when some page is an overlay, which keeps purely
            // reflowed books free of positioned-page CSS.
            String css = anyOverlay ? baseCss() + "\n" + overlayCss() : baseCss();
            book.styleCss = EpubWriter.buildStyleCss(css, faces, anyOverlay);
            onProgress("Writing EPUB...");
            epub.finish(book, false);
        }
    }

    /**
     * Rejoins words split with a hyphen across the whole book's reflowable paragraphs
     * (so a page-break-torn word rejoins too), as {@link HyphenJoiner} decides.
     */
    private static void resolveHyphens(List<PagePlan> plans, String language)
    {
        List<List<Run>> flowParas = new ArrayList<>();
        for (PagePlan plan : plans)
        {
            if (plan.flow == null)
            {
                continue;
            }
            for (Para para : plan.flow.paras)
            {
                flowParas.add(para.runs);
            }
        }
        HyphenJoiner.resolve(flowParas, r -> r.text, (r, s) -> r.text = s, language);
    }

    private void convertFixed(PDDocument doc, File output, Pdf2EpubOptions opts,
            EpubMetadata meta, AutoScan scan) throws IOException
    {
        int total = doc.getNumberOfPages();
        int from = opts.firstPage > 0 ? opts.firstPage - 1 : 0;
        int to = opts.lastPage > 0 ? Math.min(opts.lastPage, total) : total;

        FontSubsetCollector collector = scan != null ? scan.collector : (opts.embedFonts ? new FontSubsetCollector() : null);
        // Pool exists up front so each freshly rendered background is added immediately.
        ImagePool images = new ImagePool(opts.imageMaxDpi, opts.jpegQuality);
        images.setSpillParent(tempDir);
        try
        {
            convertFixedPages(doc, output, opts, meta, scan, collector, from, to, images);
        }
        finally
        {
            images.cleanup();
        }
    }

    private void convertFixedPages(PDDocument doc, File output, Pdf2EpubOptions opts,
            EpubMetadata meta, AutoScan scan, FontSubsetCollector collector, int from, int to,
            ImagePool images) throws IOException
    {
        TextSuppressingRenderer suppress = null;
        PDFRenderer fullRenderer = null;
        List<PageTextExtractor.PageExtract> extracts = new ArrayList<>();
        List<String> bgHrefs = new ArrayList<>();
        int lost = 0;
        for (int i = from; i < to; i++)
        {
            onProgress(String.format("Processing page %d of %d...", i - from + 1, to - from));
            PageTextExtractor.PageExtract ex = scanned(scan, i - from);
            PosImage bg = null;
            try
            {
                if (ex == null)
                {
                    ex = PageTextExtractor.extract(doc.getPage(i), opts, collector);
                    PageTextRecovery.repairIfCorrupt(ex, doc, i);
                    PageTextRecovery.repairVisualOrderMatras(ex);
                    PageTextRecovery.flagUnrecoverableComplexScript(ex, doc, i);
                }
                // Complex-script text that cannot be reproduced goes into the background as
                // pixels. The runs are still passed to the fixed page writer.
                if (ex.complexScriptTextLossy)
                {
                    // The text can't be reproduced faithfully: use the page's full
                    // visual rendering.
                    if (fullRenderer == null)
                    {
                        fullRenderer = PageRenderLimits.createRenderer(doc);
                    }
                    bg = renderFullPage(fullRenderer, doc, i, opts);
                }
                else
                {
                    if (suppress == null)
                    {
                        suppress = new TextSuppressingRenderer(doc);
                    }
                    bg = renderSuppressed(suppress, doc, i, opts, ex);
                }
            }
            catch (Exception e)
            {
                LOG.log(Level.FINE, "fixed-layout extraction failed on page " + i, e);
                // A page is lost only with no background and no text. A page with text runs but no
                // background still counts as converted.
                if (bg == null && (ex == null || ex.runs.isEmpty()))
                {
                    lost++;
                }
            }
            if (ex == null)
            {
                // Extraction failed: keep the page with an empty text layer sized to
                // its crop box, so it is never dropped.
                ex = new PageTextExtractor.PageExtract();
                try
                {
                    PDPage p = doc.getPage(i);
                    PDRectangle cb = p.getCropBox();
                    // The page image is rotation-correct, so the dimensions swap for
                    // pages rotated by 90 or 270 degrees
                    int rot = ((p.getRotation() % 360) + 360) % 360;
                    boolean swap = (rot == 90 || rot == 270);
                    ex.widthPt = swap ? cb.getHeight() : cb.getWidth();
                    ex.heightPt = swap ? cb.getWidth() : cb.getHeight();
                }
                catch (Exception ignore)
                {
                    // fall back to US Letter
                    ex.widthPt = 612;
                    ex.heightPt = 792;
                }
            }
            // Images and vector paths are already baked into the background, and clearing them
            // frees the memory before the fixed pages are written.
            ex.images.clear();
            ex.vectorPaths.clear();
            extracts.add(ex);
            // bgHrefs stays index-aligned with extracts, with null for blank or failed
            // backgrounds.
            bgHrefs.add(bg != null ? images.add(bg) : null);
        }
        requireSomePage(lost, extracts.size());
        onProgress("Embedding fonts...");
        FontSubsetCollector.Built built = (collector != null) ? collector.build()
                : FontSubsetCollector.Built.empty();
        List<FontSubsetCollector.FontFace> faces = built.faces;
        Map<Integer, FontSubsetCollector.FontFace> facesById = built.byId;

        onProgress("Building pages...");
        EpubBook book = new EpubBook(meta);
        for (int i = 0; i < extracts.size(); i++)
        {
            PageTextExtractor.PageExtract ex = extracts.get(i);
            String bgHref = bgHrefs.get(i);
            // Fixed page files are numbered from 1 within the conversion, while the nav labels use
            // the source page number from + i + 1.
            String href = "page" + (i + 1) + ".xhtml";
            String xhtml = FixedXhtmlWriter.writeFixedPage(ex, bgHref, meta.title, meta.language, facesById);
            book.pages.add(new EpubBook.PageDoc(href, meta.title, xhtml));
            book.pageList.add(new EpubBook.NavItem(Integer.toString(from + i + 1), href, 1));
        }
        book.navLanguage = navLanguage;
        book.fonts.addAll(faces);
        book.images.addAll(images.entries());
        book.styleCss = EpubWriter.buildStyleCss(fixedCss(), faces, true);
        book.nav.addAll(buildNav(doc, from, to, extracts.size(), meta.language));

        onProgress("Writing EPUB...");
        EpubWriter.write(book, output, true);
    }

    /** Fails the conversion when no page at all could be converted. */
    private static void requireSomePage(int lost, int pages) throws IOException
    {
        // The pages > 0 guard keeps an empty plan from failing here, since an empty range is
        // already rejected earlier.
        if (pages > 0 && lost >= pages)
        {
            throw new IOException("No page could be converted");
        }
    }

    /** Renders the page with its text suppressed. Scans are rendered at no more than
     * their native pixel density (but at least {@link #MIN_SCAN_RASTER_DPI}). Returns
     * null for blank pages. */
    private PosImage renderSuppressed(TextSuppressingRenderer renderer, PDDocument doc,
            int pageIndex, Pdf2EpubOptions opts, PageTextExtractor.PageExtract ex) throws IOException
    {
        float dpi = opts.fallbackDpi;
        double scanDpi = scanDpi(ex);
        // Only a scan coarser than the fallback lowers the render DPI, so upsampling never
        // happens. Example: a 100 dpi scan with a fallback of 150 renders at 100, and a 50 dpi
        // scan renders at 72.
        if (scanDpi > 0 && scanDpi < dpi)
        {
            dpi = (float) Math.max(MIN_SCAN_RASTER_DPI, scanDpi);
        }
        BufferedImage bi = renderer.renderImageWithDPI(pageIndex, pageDpi(doc, pageIndex, dpi), ImageType.RGB);
        if (isBlank(bi))
        {
            return null;
        }
        PosImage im = new PosImage();
        try
        {
            // The last flag marks backgrounds that are mostly lossy (photographic) images.
            PageImageEncoder.Encoded enc = PageImageEncoder.smaller(bi, opts.jpegQuality, 96,
                    ex != null && ex.lossyImageCoverage >= PHOTOGRAPHIC_PAGE_COVERAGE);
            if (enc != null)
            {
                im.ext = enc.ext;
                im.data = enc.data;
            }
        }
        catch (Exception e)
        {
            LOG.log(Level.FINE, "suppressed-raster encode failed, falling back to PNG", e);
        }
        if (im.data == null || im.data.length == 0)
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(bi, "png", bos);
            im.data = bos.toByteArray();
            im.ext = "png";
        }
        return im;
    }

    private static final double MIN_SCAN_RASTER_DPI = 72.0;

    /**
     * The page's scan resolution, or 0 when the background does not look like a scan.
     *
     * <p>Only images covering at least a quarter of the page count; together they must
     * cover at least 90% of the page. The result is the finest resolution among them.</p>
     */
    static double scanDpi(PageTextExtractor.PageExtract ex)
    {
        if (ex == null || ex.widthPt <= 0 || ex.heightPt <= 0)
        {
            return 0;
        }
        // Positions are in 1/72 inch; 5184 = 72^2 square points per square inch.
        double pageArea = ex.widthPt * ex.heightPt;
        double covered = 0;
        double finest = 0;
        for (PosImage im : ex.images)
        {
            double area = Math.max(0, im.width) * Math.max(0, im.height);
            // The negated comparison also admits an area of NaN, and an image below a quarter of
            // the page neither adds coverage nor sets the resolution.
            if (!(area < pageArea * 0.25) && im.pxWidth > 0 && im.pxHeight > 0)
            {
                covered += area;
                // Effective DPI is the image's pixel count over its placed area in square inches.
                // Example: a 2550x3300 px image placed over 612x792 pt covers 93.5 square inches,
                // which gives sqrt(8,415,000 / 93.5) = 300 dpi.
                finest = Math.max(finest, Math.sqrt((double) im.pxWidth * im.pxHeight / (area / 5184.0)));
            }
        }
        // Overlapping images add their areas together, so the coverage sum can exceed the page
        // area, and several large images can reach the 90% threshold together.
        return covered >= pageArea * 0.9 ? finest : 0;
    }

    /** Caps a requested DPI to the renderer's pixel budget for this page. */
    static float pageDpi(PDDocument doc, int pageIndex, float dpi)
    {
        int capped = PageRenderLimits.pageDpi(doc.getPage(pageIndex).getCropBox(), (int) Math.ceil(dpi));
        // The capped value applies only when it is below the rounded-up request, otherwise the
        // exact fractional DPI is kept. Example: a request of 150.5 with a cap of 151 still
        // renders at 150.5.
        return capped < Math.ceil(dpi) ? capped : dpi;
    }

    private static boolean isBlank(BufferedImage bi)
    {
        // direct getRGB rows avoid the per-pixel calls of getRGB(x, y)
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] row = new int[w];
        for (int y = 0; y < h; y++)
        {
            bi.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++)
            {
                int p = row[x];
                // A pixel counts as ink when any RGB channel is below 250, so near-white noise up
                // to 5 below full intensity still leaves the page blank.
                if ((p & 0xFF) < 250 || ((p >> 8) & 0xFF) < 250 || ((p >> 16) & 0xFF) < 250)
                {
                    return false;
                }
            }
        }
        return true;
    }

    // navigation

    private List<EpubBook.NavItem> buildNav(PDDocument doc, int from, int to, int pageCount, String lang)
    {
        List<EpubBook.NavItem> nav = new ArrayList<>();
        List<OutlineEntry> outline = EpubOutlineExtractor.extract(doc, from, to);
        for (OutlineEntry e : outline)
        {
            int pos = e.pageIndex - from;
            // Outline entries outside the converted range are dropped. When none remain, every
            // page gets a generic page-label entry.
            if (pos >= 0 && pos < pageCount)
            {
                nav.add(new EpubBook.NavItem(e.title, "page" + (pos + 1) + ".xhtml", e.level));
            }
        }
        if (nav.isEmpty())
        {
            for (int i = 0; i < pageCount; i++)
            {
                nav.add(new EpubBook.NavItem(NavBuilder.pageLabel(lang, navLanguage, from + i + 1),
                        "page" + (i + 1) + ".xhtml", 1));
            }
        }
        return nav;
    }

    /**
     * Page offsets of every chapter start (0-based, within this conversion), or
     * {@code null} when the outline should not decide the chapters. Only the structural
     * upper level is used; deeper outline levels become nav entries only.
     */
    private static Set<Integer> chapterStarts(List<OutlineEntry> outline, int from, int pageCount)
    {
        // count per level: the first level with several entries is the structural one
        Map<Integer, Integer> perLevel = new TreeMap<>();
        for (OutlineEntry e : outline)
        {
            perLevel.merge(e.level, 1, Integer::sum);
        }
        int top = Integer.MAX_VALUE;
        // The TreeMap walks levels in ascending order. top stops at the first level with more than
        // one entry, or ends at the deepest level when every level has a single entry.
        for (Map.Entry<Integer, Integer> lv : perLevel.entrySet())
        {
            top = lv.getKey();
            if (lv.getValue() > 1)
            {
                break;
            }
        }
        Set<Integer> starts = new HashSet<>();
        for (OutlineEntry e : outline)
        {
            int pos = e.pageIndex - from;
            // A start at position 0 is left out on purpose, since the first page always opens a
            // chapter.
            if (e.level <= top && pos > 0 && pos < pageCount)
            {
                starts.add(pos);
            }
        }
        // Without an outline, or when it would start a chapter on more than half of
        // the pages (and more than three), chapters are inferred instead. Nav entries
        // keep the full outline either way.
        return (outline.isEmpty() || starts.size() > 3 && starts.size() > pageCount / 2) ? null : starts;
    }

    private List<EpubBook.NavItem> buildFlowNav(List<OutlineEntry> outline, int from,
            List<int[]> chapters, String[] docOf, List<Page> flows, EpubMetadata meta)
    {
        List<EpubBook.NavItem> nav = new ArrayList<>();
        // the whole (filtered) outline regardless of the chapter split
        for (OutlineEntry e : outline)
        {
            int pos = e.pageIndex - from;
            if (pos >= 0 && pos < docOf.length)
            {
                // An outline target that falls on a later page of a chapter document gets a page
                // fragment, and only a chapter's first page links the bare document.
                boolean first = pos == 0 || !docOf[pos].equals(docOf[pos - 1]);
                nav.add(new EpubBook.NavItem(e.title,
                        first ? docOf[pos] : docOf[pos] + "#page" + (from + pos + 1), e.level));
            }
        }
        if (!nav.isEmpty())
        {
            return nav;
        }
        // no outline: use each chapter's first heading
        for (int[] ch : chapters)
        {
            String title = firstHeading(flows.get(ch[0]));
            if (title != null)
            {
                nav.add(new EpubBook.NavItem(title, docOf[ch[0]], 1));
            }
        }
        if (!nav.isEmpty())
        {
            // When the first heading does not sit on the first document, a title entry is put at
            // the front so the book's opening pages stay reachable from nav.
            if (!nav.get(0).href.equals(docOf[0]))
            {
                nav.add(0, new EpubBook.NavItem(meta.title, docOf[0], 1));
            }
            return nav;
        }
        // no headings either: the document title for a single chapter, page labels otherwise
        for (int[] ch : chapters)
        {
            String title = (chapters.size() == 1) ? meta.title
                    : NavBuilder.pageLabel(meta.language, navLanguage, from + ch[0] + 1);
            nav.add(new EpubBook.NavItem(title, docOf[ch[0]], 1));
        }
        return nav;
    }

    private static String firstHeading(Page page)
    {
        if (page == null)
        {
            return null;
        }
        for (Para para : page.paras)
        {
            if (para.style == Para.Style.NORMAL || para.tableCells != null)
            {
                continue;
            }
            String t = para.text().replaceAll("\\s+", " ").strip();
            // Only the first non-normal, non-table paragraph is examined. When it is empty or
            // longer than 120 characters the result is null, and later headings are not tried.
            return (t.isEmpty() || t.length() > 120) ? null : t;
        }
        return null;
    }

    // images

    /**
     * The one placed image that carries the page alone, or null: no text runs, no
     * Type3 glyphs, no masked images, little vector art, and an image covering at least
     * a quarter of the page with other images covering less than 5%.
     */
    private static PosImage dominantImage(PageTextExtractor.PageExtract ex)
    {
        if (!ex.runs.isEmpty() || ex.hasType3 || ex.hasMaskedImage || ex.vectorCoverage >= 0.05 || ex.images.isEmpty())
        {
            return null;
        }
        // The floor of 1 keeps a zero-sized page from making every threshold comparison zero.
        double pageArea = Math.max(ex.widthPt * ex.heightPt, 1);
        PosImage best = null;
        double bestArea = 0;
        double otherArea = 0;
        for (PosImage im : ex.images)
        {
            double a = Math.max(0, im.width) * Math.max(0, im.height);
            // When a larger image replaces the current best, the old best's area moves to
            // otherArea, so at the end otherArea holds every image except the single largest.
            // Images with equal area go to otherArea.
            if (a > bestArea)
            {
                otherArea += bestArea;
                bestArea = a;
                best = im;
            }
            else
            {
                otherArea += a;
            }
        }
        // A best image with no stored bytes is rejected, because the page would otherwise be
        // embedded from an empty payload.
        if (best == null || best.data == null || best.data.length == 0
                || bestArea < pageArea * 0.25 || otherArea >= pageArea * 0.05)
        {
            return null;
        }
        return best;
    }

    /** Renders the whole page to one bitmap. */
    private PosImage renderFullPage(PDFRenderer renderer, PDDocument doc, int pageIndex,
            Pdf2EpubOptions opts) throws IOException
    {
        BufferedImage bi = renderer.renderImageWithDPI(pageIndex, pageDpi(doc, pageIndex, opts.fallbackDpi), ImageType.RGB);
        PosImage im = new PosImage();
        try
        {
            PageImageEncoder.Encoded enc = PageImageEncoder.smaller(bi, opts.jpegQuality, 96);
            if (enc != null)
            {
                im.ext = enc.ext;
                im.data = enc.data;
            }
        }
        catch (Exception e)
        {
            LOG.log(Level.FINE, "auto page-raster encode failed, falling back to PNG", e);
        }
        if (im.data == null || im.data.length == 0)
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(bi, "png", bos);
            im.data = bos.toByteArray();
            im.ext = "png";
        }
        return im;
    }

    // metadata

    private EpubMetadata resolveMetadata(PDDocument doc, String fallbackTitle)
    {
        EpubMetadata m = new EpubMetadata();
        // When no title applies, the final "document" guarantees the value is never null.
        m.title = firstNonBlank(title, docTitle(doc), this.fallbackTitle, fallbackTitle, "document");
        // "und" is the language tag for an undetermined language.
        m.language = firstNonBlank(language, docLanguage(doc), "und");
        m.creator = firstNonBlank(author, docAuthor(doc), null);
        // Without an identifier a random UUID URN is made, so each run of the same input gets a
        // different identifier.
        m.identifier = (identifier != null && !identifier.isBlank()) ? identifier : "urn:uuid:" + UUID.randomUUID();
        m.modified = MODIFIED_FMT.format(Instant.now());
        return m;
    }

    private static String docTitle(PDDocument doc)
    {
        try
        {
            String t = doc.getDocumentInformation() != null ? doc.getDocumentInformation().getTitle() : null;
            return isMeaningfulTitle(t) ? t : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** A PDF title only qualifies when it is not an app default ("Untitled"), a file
     * name, an application name or a URL. */
    static boolean isMeaningfulTitle(String t)
    {
        if (t == null || t.isBlank())
        {
            return false;
        }
        String s = t.trim().toLowerCase(Locale.ROOT);
        // The final \W* alternative also rejects titles made only of punctuation or whitespace.
        if (s.matches("untitled|unbenannt|sans titre|senza titolo|sin t\u00edtulo|sin titulo|" +
                "document|dokument|title|titel|untitled document|unbenanntes dokument|\\W*"))
        {
            return false;
        }
        return !s.matches(".*\\.(pdf|docx?|odt|rtf|txt|indd|xlsx?|pptx?|html?|qxp|pub|tmp)") &&
               !s.startsWith("microsoft ") &&
               !s.matches(
                       "https?://\\S+|www\\.\\S+|[\\w-]+(\\.[\\w-]+)+/\\S*|[\\w-]+(\\.[\\w-]+)*\\.(com|org|net|io|app|info|edu|gov|de|co|uk)");
    }

    private static String docAuthor(PDDocument doc)
    {
        try
        {
            return doc.getDocumentInformation() != null ? doc.getDocumentInformation().getAuthor() : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static String docLanguage(PDDocument doc)
    {
        try
        {
            String l = doc.getDocumentCatalog().getLanguage();
            return (l != null && !l.isBlank()) ? l.trim() : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * A null or blank value is skipped and the winner is trimmed. The result is null only when
     * every value is blank.
     */
    private static String firstNonBlank(String... vals)
    {
        for (String v : vals)
        {
            if (v != null && !v.isBlank())
            {
                return v.trim();
            }
        }
        return null;
    }

    // stylesheets

    private static String baseCss()
    {
        try
        {
            return Pdf2EpubResources.read("base.css", "UTF-8");
        }
        catch (Exception e)
        {
            LOG.log(Level.FINE, "base.css not found on classpath; using inline fallback", e);
            // inline fallback if the resource is missing
            return "html,body{margin:0}body{margin:0.5em 1em;line-height:1.3}"
                    + "p{margin:0 0 0.35em 0}img{max-width:100%;height:auto}"
                    + ".pageimg{max-width:100%;height:auto;display:block;margin:0 auto}\n";
        }
    }

    private static String fixedCss()
    {
        try
        {
            return Pdf2EpubResources.read("fixed.css", "UTF-8");
        }
        catch (Exception e)
        {
            LOG.log(Level.FINE, "fixed.css not found on classpath; using inline fallback", e);
            // inline fallback if the resource is missing
            return "html,body{margin:0;padding:0}.page{position:relative;overflow:hidden}"
                    + ".bg{position:absolute;left:0;top:0;width:100%;height:100%}"
                    + ".t{position:absolute;white-space:pre;line-height:1}"
                    + ".ocr{color:transparent;opacity:0}\n";
        }
    }

    /** Rules for text-suppressed background pages with a text overlay inside a
     * reflowable book. */
    private static String overlayCss()
    {
        return ".page{position:relative;overflow:hidden;margin:0 auto}"
                + ".bg{position:absolute;left:0;top:0;width:100%;height:100%}"
                + ".t{position:absolute;white-space:pre;line-height:1}"
                + ".ocr{color:transparent;opacity:0}\n";
    }

    /** Whether the page has enough selectable text to place over the rendered
     * background: at least 6 upright, non-blank runs outside headers and footers. */
    private static boolean hasSelectableTextLayer(PageTextExtractor.PageExtract ex)
    {
        int upright = 0;
        for (PosRun r : ex.runs)
        {
            // The ++ runs only after every other test passes, so rotated, header/footer or blank
            // runs never count toward the 6.
            if (!r.rotated && !r.isHeaderFooter && r.text != null && !r.text.isBlank()
                    && ++upright >= 6)
            {
                return true;
            }
        }
        return false;
    }

    /** Per-page output of the render stages, before image pooling. */
    private static final class PagePlan
    {
        Page flow;
        PosImage image;
        PageTextExtractor.PageExtract overlayEx;
        PosImage overlayBg;
        String imageHref;
        String overlayBgHref;
    }

}
