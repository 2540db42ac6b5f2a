package org.brarilio.tools.commons.pdf2html;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.brarilio.tools.commons.misc.BoundedResourceCache;
import org.brarilio.tools.commons.text.LegacyTurkishEncoding;
import org.brarilio.tools.commons.text.PdfBoxAppearances;

/**
 * PDF to HTML converter built on Apache PDFBox.
 *
 * <p>Each page is analyzed, rendered into a background image and written, together with its
 * text, images, links and form fields, into one HTML document. Failures on a single page are
 * logged and the page is skipped.
 */
public class Pdf2Html {

    /** How glyphs of Type 3 fonts are emitted. */
    public enum Type3Mode {
        /** Paint the glyphs into the background image. */
        RASTER,
        /** Emit the glyphs as vectors; glyphs that cannot be served stay in the background. */
        SVG,
        /** Render the glyphs into a separate overlay image. */
        IMAGE
    }

    private static final Logger LOG = Logger.getLogger(Pdf2Html.class.getName());

    private double zoom = 1.0;
    private float backgroundDpi = 150;
    private String backgroundFormat = "auto";
    private float backgroundJpegQuality = 0.85f;
    private boolean embedFonts = true;
    private boolean embedSubstituteFonts = false;
    private boolean invisibleText = true;
    private boolean extractImages = true;
    private boolean extractVectors = true;
    private boolean interactiveForms = true;
    private boolean interactiveLinks = true;
    private boolean selfContained = true;
    private int firstPage = 0;
    private int lastPage = 0;
    private String password = "";
    private Type3Mode type3Mode = Type3Mode.SVG;
    private boolean showOutline = false;
    private boolean showThumbnails = false;
    private boolean detectTables = false;
    private boolean detectLists = false;
    private boolean rtl = false;

    /** Zoom factor; values <= 0 fall back to 1. */
    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    /** Background raster DPI; values <= 0 fall back to 150. */
    public void setBackgroundDpi(float dpi) {
        this.backgroundDpi = dpi;
    }

    /** Background image format, lower-cased; null or empty means "auto". */
    public void setBackgroundFormat(String fmt) {
        this.backgroundFormat = (fmt == null || fmt.isEmpty()) ? "auto" : fmt.toLowerCase();
    }

    /** JPEG quality of the background image. */
    public void setBackgroundJpegQuality(float q) {
        this.backgroundJpegQuality = q;
    }

    /** Embed the document's fonts in the output. */
    public void setEmbedFonts(boolean embedFonts) {
        this.embedFonts = embedFonts;
    }

    /** Embed substitute fonts as well. */
    public void setEmbedSubstituteFonts(boolean embedSubstituteFonts) {
        this.embedSubstituteFonts = embedSubstituteFonts;
    }

    /** Emit the invisible text layer. */
    public void setInvisibleText(boolean invisibleText) {
        this.invisibleText = invisibleText;
    }

    /** Extract images from the page content. */
    public void setExtractImages(boolean extractImages) {
        this.extractImages = extractImages;
    }

    /** Keep vector drawings as vectors instead of leaving them in the background image.
     *  Type 3 glyph rendering is controlled separately by {@link #setType3Mode(Type3Mode)}. */
    public void setExtractVectors(boolean extractVectors) {
        this.extractVectors = extractVectors;
    }

    /** Convert AcroForm widgets into native HTML form controls. */
    public void setInteractiveForms(boolean interactiveForms) {
        this.interactiveForms = interactiveForms;
    }

    /** Convert Link annotations into native anchors. */
    public void setInteractiveLinks(boolean interactiveLinks) {
        this.interactiveLinks = interactiveLinks;
    }

    /** Embed resources inline in the output document. */
    public void setSelfContained(boolean selfContained) {
        this.selfContained = selfContained;
    }

    /** First page, 1-based; 0 = from the first page. */
    public void setFirstPage(int firstPage) {
        this.firstPage = firstPage;
    }

    /** Last page, 1-based and inclusive; 0 = up to the last page. */
    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    /** Password for encrypted inputs. */
    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    /** Type 3 mode (see {@link Type3Mode}); null selects RASTER. */
    public void setType3Mode(Type3Mode mode) {
        this.type3Mode = mode == null ? Type3Mode.RASTER : mode;
    }

    /** Emit the bookmark outline. */
    public void setShowOutline(boolean showOutline) {
        this.showOutline = showOutline;
    }

    /** Emit per-page thumbnails. */
    public void setShowThumbnails(boolean showThumbnails) {
        this.showThumbnails = showThumbnails;
    }

    /** Detect tables in the text. */
    public void setDetectTables(boolean detectTables) {
        this.detectTables = detectTables;
    }

    /** Detect bulleted and numbered lists in untagged documents. */
    public void setDetectLists(boolean detectLists) {
        this.detectLists = detectLists;
    }

    /** Force right-to-left reading order for pages of untagged documents. Right-to-left pages
     *  are also detected automatically. */
    public void setRtl(boolean rtl) {
        this.rtl = rtl;
    }

    /** Progress hook for subclasses. */
    protected void onProgress(String message) {
    }

    /** Converts a PDF file to an HTML document at {@code output}. */
    public void convert(File input, File output) throws IOException {
        try (PDDocument doc = Loader.loadPDF(input, password)) {
            // Bounded resource cache keeps memory in check on documents with many shared
            // resources.
            doc.setResourceCache(new BoundedResourceCache(true));
            convert(doc, output, input.getName());
        }
    }

    /** Converts an already loaded document. */
    public void convert(PDDocument doc, File output) throws IOException {
        convert(doc, output, null);
    }

    /**
     * fallbackTitle is the input file name, or null for pre-loaded documents, in which case an
     * untitled document becomes "document".
     */
    private void convert(PDDocument doc, File output, String fallbackTitle) throws IOException {
        // Analyze legacy text encodings before any text extraction.
        LegacyTurkishEncoding.analyze(doc);
        // Options are frozen here, so setter calls made while a conversion runs do not affect it.
        // rtl is read directly from the field and is not part of the options.
        Pdf2HtmlOptions opts = new Pdf2HtmlOptions(zoom, backgroundDpi, backgroundFormat,
                backgroundJpegQuality, embedFonts, invisibleText, extractImages, extractVectors,
                interactiveForms, interactiveLinks, selfContained, firstPage, lastPage,
                type3Mode, showOutline, showThumbnails, detectTables, embedSubstituteFonts,
                detectLists);

        int total = doc.getNumberOfPages();
        // Page range is converted to a 0-based half-open [from, to); e.g. firstPage=3, lastPage=5
        // gives from=2, to=5, i.e. pages 3..5. A lastPage beyond the document is clamped to the
        // page count, and a range where from >= to converts no pages.
        int from = firstPage > 0 ? firstPage - 1 : 0;
        // lastPage stays 1-based and inclusive, so as an exclusive 0-based bound it needs no
        // adjustment.
        int to = lastPage > 0 ? Math.min(lastPage, total) : total;

        FontRegistry fonts = new FontRegistry(opts);
        DocumentModel model = new DocumentModel(fonts);
        model.title = resolveTitle(doc, fallbackTitle);
        // The language lookup may throw on a malformed catalog; the document keeps its default
        // language in that case.
        try {
            String lang = doc.getDocumentCatalog().getLanguage();
            if (lang != null && !lang.isBlank()) {
                model.lang = lang.trim();
            }
        } catch (Exception e) {
            // language is optional
        }
        if (opts.showOutline) {
            // The outline is restricted to the selected page range, so it is built before the
            // pages.
            model.outline = OutlineExtractor.extract(doc, from, to, model, opts);
        }

        for (int i = from; i < to; i++) {
            // Progress counts pages within the range; e.g. from=2, to=5 reports "1 of 3" to "3 of
            // 3".
            onProgress(String.format("Processing page %d of %d...", i - from + 1, to - from));
            PageModel pm = new PageModel(i);
            // Any failure on a page is logged and leaves pm partially filled; the page is still
            // added below, so page count and indexes stay aligned with the range.
            try {
                PDPage page = doc.getPage(i);
                // Build missing appearances of non-widget annotations so they reach the raster.
                generateMissingAppearances(doc, page);
                // Analysis must run before rasterizing: it fills pm.images (used for suppression)
                // and pm.rasterizeVectors (used to choose the vector and Type 3 handling).
                PageContentAnalyzer.analyze(page, i, fonts, opts, pm);
                // Images placed as separate elements are left out of the background.
                Set<Object> suppress = new HashSet<>();
                // Only images with a COS identity can be suppressed; the rest are still painted
                // into the background as well.
                for (ImagePlacement im : pm.images) {
                    if (im.cosId != null) {
                        suppress.add(im.cosId);
                    }
                }
                // Hide annotations that become HTML markup so the raster does not draw them;
                // only the hidden flag flips, and it is restored below.
                List<PDAnnotation> hidden = hideConvertedAnnotations(page, opts);
                try {
                    // Vectors are kept out of the background only when extraction is on and the
                    // analyzer did not fall back to rasterizing this page's vectors.
                    boolean rasterVectors = opts.extractVectors && !pm.rasterizeVectors;
                    // Type 3 glyphs that are not served as vectors are painted into the background.
                    BiPredicate<PDFont, Integer> t3 = (pm.rasterizeVectors
                            && opts.type3Mode == Type3Mode.SVG)
                            ? ((f, c) -> !fonts.type3Served(f, c)) : null;
                    BackgroundRasterizer.Background bg = BackgroundRasterizer.render(
                            doc, i, opts, suppress, rasterVectors, t3);
                    if (bg != null) {
                        pm.background = bg.data();
                        pm.backgroundExt = bg.ext();
                    }
                } finally {
                    // Only annotations this pass hid are unhidden, so ones that were already
                    // hidden stay hidden.
                    for (PDAnnotation a : hidden) {
                        a.setHidden(false);
                    }
                }
                // Runs after rendering because it depends on whether a background was produced.
                if (opts.extractVectors && pm.background == null) {
                    // Without a background image, white knockout fills would cover real content.
                    WhiteKnockoutPruner.prune(pm);
                }
                if (opts.type3Mode == Type3Mode.IMAGE) {
                    pm.type3Overlay = Type3OverlayRenderer.render(doc, i, opts);
                }
                if (opts.showThumbnails) {
                    pm.thumbnail = ThumbnailRasterizer.render(doc, i, page);
                }
                if (opts.interactiveLinks) {
                    LinkExtractor.extract(doc, page, pm, PageContentAnalyzer.pageTransform(page, opts),
                            model, opts);
                }
            } catch (Exception e) {
                // The 0-based index i is logged, not the 1-based page number.
                LOG.log(Level.FINE, "conversion failed on page " + i, e);
            }
            model.pages.add(pm);
        }

        // Forms are mapped after every page exists in the model, because fields can span pages.
        if (opts.interactiveForms) {
            onProgress("Mapping form fields...");
            FormExtractor.extract(doc, model, opts);
        }

        ReadingOrder ro = ReadingOrder.build(doc);
        // A document counts as tagged only if at least one MCID was resolved, not merely because
        // it has a structure tree.
        if (ro.isTagged()) {
            // Tagged document: runs follow the structure-tree reading order and take the
            // enclosing elements; figures take their alt text.
            for (PageModel pm : model.pages) {
                // Runs with no resolved MCID sort last (rank MAX_VALUE); seq keeps paint order
                // among equal ranks, so the sort is stable and deterministic.
                pm.runs.sort(Comparator.comparingInt((TextRun r) -> ro.rank(pm.index, r.mcid))
                        .thenComparingInt(r -> r.seq));
                for (TextRun r : pm.runs) {
                    r.sem = ro.tag(pm.index, r.mcid);
                }
                for (ImagePlacement im : pm.images) {
                    ReadingOrder.SemTag t = ro.tag(pm.index, im.mcid);
                    if (t != null && t.alt != null && !t.alt.isBlank()) {
                        im.alt = t.alt.trim();
                    }
                }
            }
        } else {
            for (PageModel pm : model.pages) {
                // The RTL override and the automatic detection apply only to untagged documents; a
                // tagged reading order always takes precedence.
                if (rtl || RtlReadingOrder.isRtlPage(pm)) {
                    RtlReadingOrder.reorder(pm.runs);
                }
                if (detectLists) {
                    ListDetector.detect(pm);
                }
            }
        }

        onProgress("Subsetting fonts...");
        // Subsetting must wait until every page has registered its glyph use, and must happen
        // before writing.
        fonts.finalizeSubsets();

        onProgress("Writing HTML document...");
        HtmlDocumentWriter.write(model, output, opts);
    }

    /** Constructs missing normal appearances of annotations other than widgets and links;
     *  annotations that fail are skipped. */
    private static void generateMissingAppearances(PDDocument doc, PDPage page) {
        try {
            for (PDAnnotation a : page.getAnnotations()) {
                // Widgets and links are skipped because they are converted to HTML controls and
                // hidden from the raster anyway.
                if (a == null || a instanceof PDAnnotationWidget || a instanceof PDAnnotationLink) {
                    continue;
                }
                try {
                    if (a.getNormalAppearanceStream() == null) {
                        PdfBoxAppearances.construct(a, doc);
                    }
                } catch (Exception skip) {
                    // single bad annotation: leave it as it is
                }
            }
        } catch (Exception e) {
            // annotations unreadable: nothing to construct
        }
    }

    /** Hides every annotation the converter replaces with HTML controls so the raster pass
     *  doesn't draw it a second time; returns what it changed for {@code finally}. */
    private List<PDAnnotation> hideConvertedAnnotations(PDPage page, Pdf2HtmlOptions opts) {
        List<PDAnnotation> changed = new ArrayList<>();
        // If reading fails partway, the annotations hidden so far are still returned, so they get
        // restored.
        try {
            for (PDAnnotation a : page.getAnnotations()) {
                // The test must match what FormExtractor and LinkExtractor actually convert;
                // otherwise an annotation vanishes entirely or appears twice.
                boolean convert = (opts.interactiveForms && a instanceof PDAnnotationWidget w
                        && FormExtractor.isConvertibleWidget(w))
                        || (opts.interactiveLinks && a instanceof PDAnnotationLink);
                // Annotations that were already hidden are not recorded, so the later restore will
                // not unhide them.
                if (convert && !a.isHidden()) {
                    a.setHidden(true);
                    changed.add(a);
                }
            }
        } catch (Exception e) {
            // annotations unreadable: nothing to hide
        }
        return changed;
    }

    private static String resolveTitle(PDDocument doc, String fallback) {
        try {
            String t = doc.getDocumentInformation() != null
                    ? doc.getDocumentInformation().getTitle() : null;
            if (t != null && !t.isBlank()) {
                return t;
            }
        } catch (Exception e) {
            // ignore
        }
        // A blank fallback also yields "document".
        return (fallback == null || fallback.isBlank()) ? "document" : fallback;
    }
}
