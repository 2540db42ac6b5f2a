package org.brarilio.tools.commons.epub2pdf;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.brarilio.tools.commons.PdfBookmarksSetter;
import org.brarilio.tools.commons.PdfMetadataUpdater;
import org.brarilio.tools.commons.PdfPageMerger;
import org.brarilio.tools.commons.logger.NullLogger;
import org.brarilio.tools.commons.pdfdistiller.PdfDistiller;

/**
 * EPUB to PDF converter.
 * <p>
 * Flow: unpack EPUB -> render each spine item to its own PDF via a pluggable
 * HTML-to-PDF backend ({@code htmlToPdf}) -> concatenate spine PDFs in reading
 * order -> overlay the table of contents as PDF outlines -> set metadata.
 * <p>
 * The HTML-to-PDF step is left to subclasses.
 */
public class Epub2Pdf {

    private static final Logger LOG = Logger.getLogger(Epub2Pdf.class.getName());

    // Defaults: A4, 18mm margins, all importers on.
    private PDRectangle pageSize = PDRectangle.A4;
    /**
     * 18 mm converted to points: 18 * 72 / 25.4 is about 51.02 pt.
     */
    private float marginPt = 18f * 72f / 25.4f;
    private boolean importToc = true;
    private boolean importMetadata = true;
    private boolean pdfa = false;
    private boolean batchRendering = false;

    private File bookDir;
    /**
     * Negative means no limit is passed on to the reader beyond what EpubReader does with -1.
     */
    private long maxUnpackedSize = -1;
    private File tempDir;

    // Spine items that produced no usable PDF on the last conversion; 1-based
    // positions into the spine. Cleared at the start of each conversion.
    private final List<Integer> missingChapters = new ArrayList<Integer>();
    // Total spine (chapter) count of the last converted book.
    private int chapterCount;

    public List<Integer> getMissingChapters() {
        // A copy, so callers can't alter the list that later conversions clear and refill.
        return new ArrayList<Integer>(missingChapters);
    }

    public int getChapterCount() {
        return chapterCount;
    }

    /** Caps the total decompressed size accepted when unpacking the EPUB. */
    public void setMaxUnpackedSize(long bytes) {
        this.maxUnpackedSize = bytes;
    }

    /** Directory for intermediate files. Uses the system default when unset. */
    public void setTempDir(File tempDir) {
        this.tempDir = tempDir;
    }

    public void setPageSize(PDRectangle pageSize) {
        if (pageSize != null) {
            this.pageSize = pageSize;
        }
    }

    public void setPageSize(String name) {
        PDRectangle r = parsePageSize(name);
        if (r != null) {
            this.pageSize = r;
        }
    }

    /** Margin in points (1/72 inch). */
    public void setMargin(float marginPt) {
        this.marginPt = Math.max(0f, marginPt);
    }

    /** Margin as a CSS length, e.g. {@code 18mm} or {@code 1in}. */
    public void setMargin(String margin) {
        Float pt = parseLengthToPt(margin);
        if (pt != null) {
            this.marginPt = Math.max(0f, pt);
        }
    }

    public void setImportToc(boolean importToc) {
        this.importToc = importToc;
    }

    public void setImportMetadata(boolean importMetadata) {
        this.importMetadata = importMetadata;
    }

    /** Produce a PDF/A-3 document instead of a plain PDF. */
    public void setPdfa(boolean pdfa) {
        this.pdfa = pdfa;
    }

    /**
     * Renders several adjacent spine items in a single backend call, falling
     * back to per-item rendering whenever a batch can't be split back out
     * reliably.
     */
    public void setBatchRendering(boolean batchRendering) {
        this.batchRendering = batchRendering;
    }

    // -------------------------------------------------------------------
    // Backend
    // -------------------------------------------------------------------

    /**
     * Converts a single (already size/margin-injected) HTML document to PDF.
     * Subclasses provide the rendering engine.
     */
    protected void htmlToPdf(File input, File output) throws Exception {
        throw new IOException("Converter not implemented");
    }

    /** The unpacked EPUB working directory for the current conversion. */
    protected File getBookDir() {
        return bookDir;
    }

    /** A temp file under the configured temp directory (or the default one). */
    protected File createTempFile(String suffix) throws IOException {
        return File.createTempFile("epub2pdf_", suffix, baseTempDir());
    }

    private File baseTempDir() {
        return (tempDir != null) ? tempDir.getAbsoluteFile() : null;
    }

    /** Progress notification; no-op by default. */
    protected void onProgress(String message) {
    }

    // -------------------------------------------------------------------
    // Conversion
    // -------------------------------------------------------------------

    /** Converts the EPUB at {@code input} to the PDF file {@code output}. */
    public void convert(File input, File output) throws IOException {
        // Options are captured once so setter calls during a conversion don't change the page size
        // or margin between spine items.
        Epub2PdfOptions opts = snapshot();
        missingChapters.clear();
        chapterCount = 0;

        File workDir = createWorkDir();
        List<File> temps = new ArrayList<File>();
        try {
            EpubModel model = EpubReader.read(input, workDir, maxUnpackedSize);
            // Set only after a successful unpack and reset to null in the finally block, so
            // getBookDir() is non-null only while rendering runs.
            this.bookDir = workDir;
            chapterCount = model.spine.size();

            SpineRender rr = renderSpine(model, opts, temps);
            List<File> itemPdfs = rr.itemPdfs;
            Map<String, Integer> startPageByPath = rr.startPageByPath;
            // Reached when every spine item failed or the spine is empty; the last backend error,
            // if any, becomes the cause.
            if (itemPdfs.isEmpty()) {
                if (rr.lastError != null) {
                    throw new IOException("EPUB produced no renderable pages: " + rr.lastError.getMessage(), rr.lastError);
                }
                throw new IOException("EPUB produced no renderable pages");
            }

            onProgress("Merging pages...");
            File merged = createTempFile(".pdf");
            temps.add(merged);
            mergePdfs(itemPdfs, merged);

            onProgress("Finalizing...");
            File current = merged;

            if (opts.importToc && !model.toc.isEmpty()) {
                // rr.cumulative is the merged page count, used to clamp bookmark targets into
                // range.
                JsonArray bookmarks = buildBookmarks(model.toc, startPageByPath, rr.cumulative);
                if (bookmarks.size() > 0) {
                    File withBookmarks = createTempFile(".pdf");
                    temps.add(withBookmarks);
                    PdfBookmarksSetter.setBookmarks(current, bookmarks, withBookmarks);
                    current = withBookmarks;
                }
            }

            boolean haveMeta = opts.importMetadata && (model.title != null || model.creator != null);
            // With PDF/A the distiller writes the final output, so metadata must be applied to an
            // intermediate file before it, not to output.
            if (opts.pdfa) {
                // Apply the metadata to the (TOC'd) PDF first, then distill
                // that to PDF/A as the final output.
                File preDistill = current;
                if (haveMeta) {
                    preDistill = createTempFile(".pdf");
                    temps.add(preDistill);
                    applyMetadata(model, current, preDistill);
                }
                distillToPdfa(model, opts, preDistill, output);
            } else if (haveMeta) {
                applyMetadata(model, current, output);
            } else {
                // Copies rather than renames because current is a temp file that the finally block
                // deletes.
                FileUtils.copyFile(current, output);
            }
        } finally {
            this.bookDir = null;
            // Temp files are registered as soon as they are created, so even failed attempts and
            // abandoned batches are cleaned up here.
            for (File t : temps) {
                FileUtils.deleteQuietly(t);
            }
            FileUtils.deleteQuietly(workDir);
        }
    }

    private static final class SpineRender {
        final List<File> itemPdfs = new ArrayList<File>();
        final Map<String, Integer> startPageByPath = new HashMap<String, Integer>();
        /**
         * Pages placed so far; an item's start page is cumulative + 1 at the time it is added.
         */
        int cumulative;
        int total;
        Exception lastError;
    }

    // Render every spine item to PDF, in order, recording each item's start
    // page and the running flat-page total: one item per backend call by
    // default, several adjacent items per call when batch rendering is on. A
    // batch that can't be split out cleanly is rendered again item by item.
    private SpineRender renderSpine(EpubModel model, Epub2PdfOptions opts, List<File> temps) {
        SpineRender r = new SpineRender();
        int total = model.spine.size();
        r.total = total;

        if (batchRendering) {
            List<List<EpubBatchBuilder.Item>> groups = EpubBatchBuilder.plan(model.spine);
            int done = 0;
            for (List<EpubBatchBuilder.Item> group : groups) {
                if (group.size() == 1) {
                    onProgress(String.format("Rendering chapter %d of %d...", done + 1, total));
                    // done + 1 keeps chapter numbers 1-based spine positions even when earlier
                    // groups were batched.
                    renderOne(group.get(0).si, done + 1, opts, temps, r);
                } else {
                    onProgress(String.format("Rendering chapters %d-%d of %d...", done + 1, done + group.size(), total));
                    // On failure the whole group is rendered again per item; renderBatch changes r
                    // only on success, so no partial pages or mappings remain.
                    if (!renderBatch(group, opts, temps, r)) {
                        for (int k = 0; k < group.size(); k++) {
                            renderOne(group.get(k).si, done + k + 1, opts, temps, r);
                        }
                    }
                }
                done += group.size();
            }
        } else {
            int idx = 0;
            for (EpubModel.SpineItem si : model.spine) {
                idx++;
                onProgress(String.format("Rendering chapter %d of %d...", idx, total));
                renderOne(si, idx, opts, temps, r);
            }
        }
        return r;
    }

    // Renders one spine item, retrying once if it produced no PDF. An item that
    // still yields nothing is left out of the merge (mapped to the next page
    // if it has no mapping yet) and recorded in missingChapters; conversion
    // proceeds from the rest.
    private void renderOne(EpubModel.SpineItem si, int chapter, Epub2PdfOptions opts, List<File> temps, SpineRender r) {
        if (renderAttempt(si, opts, temps, r)) {
            return;
        }
        // No retry once nothing has rendered yet and 2+ chapters are already
        // lost; just leave the item out.
        if (r.itemPdfs.isEmpty() && missingChapters.size() >= 2) {
            LOG.log(Level.FINE, "spine item produced no PDF, left out: {0} (chapter {1} of {2})",
                    new Object[]{si.file.getName(), chapter, r.total});
            missingChapters.add(chapter);
            // putIfAbsent keeps an existing mapping; otherwise TOC entries for the lost chapter
            // point to where the next rendered page will start.
            r.startPageByPath.putIfAbsent(canon(si.file), r.cumulative + 1);
            return;
        }
        LOG.log(Level.FINE, "spine item produced no PDF, trying once more: {0}", si.file.getName());
        onProgress(String.format("Rendering chapter %d of %d again...", chapter, r.total));
        if (renderAttempt(si, opts, temps, r)) {
            return; // fixed by the retry
        }
        LOG.log(Level.FINE, "spine item produced no PDF, left out: {0} (chapter {1} of {2})",
                new Object[]{si.file.getName(), chapter, r.total});
        missingChapters.add(chapter);
        r.startPageByPath.putIfAbsent(canon(si.file), r.cumulative + 1);
    }

    // One attempt at rendering a spine item; on success records it and returns true.
    // Returns false when no usable PDF was produced (the caller retries or skips).
    private boolean renderAttempt(EpubModel.SpineItem si, Epub2PdfOptions opts, List<File> temps, SpineRender r) {
        File injected = null;
        try {
            File itemPdf = createTempFile(".pdf");
            temps.add(itemPdf);
            injected = PageCssInjector.inject(si.file, si.fixedLayout, opts.pageSizeCss(), opts.marginCss());
            htmlToPdf(injected, itemPdf);
            // A missing or empty file counts as a failed attempt, not an exception, so lastError
            // may stay null.
            if (!itemPdf.isFile() || itemPdf.length() == 0) {
                return false; // backend produced nothing
            }
            final int n = pageCount(itemPdf);
            // pageCount returns 0 for an unreadable PDF as well as an empty one.
            if (n <= 0) {
                return false;
            }
            // Mapping and page total are updated only after the PDF is known good, so a failed
            // attempt leaves r unchanged apart from lastError.
            r.startPageByPath.put(canon(si.file), r.cumulative + 1);
            r.cumulative += n;
            r.itemPdfs.add(itemPdf);
            return true;
        } catch (Exception e) {
            r.lastError = e;
            LOG.log(Level.FINE, "failed to render spine item: " + si.file.getName(), e);
            return false;
        } finally {
            if (injected != null) {
                injected.delete();
            }
        }
    }

    // Renders a group of adjacent spine items in one backend call, separated by
    // marker sentinel pages that are later removed. Returns false — leaving the
    // caller to render the group per item — unless every member's sentinel is
    // found, in increasing page order.
    private boolean renderBatch(List<EpubBatchBuilder.Item> group, Epub2PdfOptions opts, List<File> temps, SpineRender r) {
        File html = null;
        try {
            html = EpubBatchBuilder.buildHtml(group, opts.pageSizeCss(), opts.marginCss());
            File batchPdf = createTempFile(".pdf");
            temps.add(batchPdf);
            htmlToPdf(html, batchPdf);
            if (!batchPdf.isFile() || batchPdf.length() == 0) {
                return false;
            }

            final int size = group.size();
            final int[] markerPage = new int[size];
            Arrays.fill(markerPage, -1); // 1-based sentinel page per file, in order

            File cleanPdf = createTempFile(".pdf");
            temps.add(cleanPdf);
            final int cleanPages;
            try (PDDocument doc = Loader.loadPDF(batchPdf)) {
                int pages = doc.getNumberOfPages();
                for (int p = 1; p <= pages; p++) {
                    final String t = pageText(doc, p);
                    for (int k = 0; k < size; k++) {
                        // Only the first page containing each marker counts; a marker's text
                        // repeated later is ignored.
                        if (markerPage[k] < 0 && t.contains(EpubBatchBuilder.marker(k))) {
                            markerPage[k] = p;
                        }
                    }
                }
                // Every member needs a sentinel, in increasing order.
                final Set<Integer> markerPages = new HashSet<Integer>();
                for (int k = 0; k < size; k++) {
                    // A missing marker, or one not after the previous member's, means the pages
                    // can't be attributed to members, so the batch is dropped.
                    if (markerPage[k] < 0 || (k > 0 && markerPage[k] <= markerPage[k - 1])) {
                        return false;
                    }
                    markerPages.add(markerPage[k]);
                }
                // Drop the sentinel pages (descending keeps page indices stable).
                for (int p = pages; p >= 1; p--) {
                    if (markerPages.contains(p)) {
                        // removePage is 0-based while p is 1-based.
                        doc.removePage(p - 1);
                    }
                }
                cleanPages = doc.getNumberOfPages();
                if (cleanPages <= 0) {
                    return false;
                }
                doc.save(cleanPdf); // only the clean pages reach the merge
            }

            // Member k starts after the pages before its sentinel, minus the k
            // removed sentinels that precede it.
            for (int k = 0; k < size; k++) {
                // Example: cumulative 10, markers on pages 1, 4 and 9 give starts 11, 13 and 17;
                // member 2 has pages 5-8 before its marker minus the two earlier sentinels. This
                // assumes each sentinel comes just before its member's pages.
                r.startPageByPath.put(canon(group.get(k).si.file), r.cumulative + markerPage[k] - k);
            }
            r.itemPdfs.add(cleanPdf);
            // cleanPages excludes the removed sentinels, so later items start after the real
            // content only.
            r.cumulative += cleanPages;
            return true;
        } catch (Exception e) {
            r.lastError = e;
            LOG.log(Level.FINE, "batch render failed; falling back to per-chapter", e);
            return false;
        } finally {
            if (html != null) {
                html.delete();
            }
        }
    }

    /**
     * Extracts the text of a single 1-based page.
     */
    private static String pageText(PDDocument doc, int page) throws IOException {
        PDFTextStripper s = new PDFTextStripper();
        s.setStartPage(page);
        s.setEndPage(page);
        return s.getText(doc);
    }

    private void mergePdfs(List<File> pdfs, File out) throws IOException {
        try (PdfPageMerger merger = new PdfPageMerger()) {
            merger.setLogger(new NullLogger());
            merger.initWithMethodConcatenate(PdfPageMerger.toFileInfos(pdfs));
            merger.merge(out);
        }
    }

    private void applyMetadata(EpubModel model, File in, File out) throws IOException {
        PdfMetadataUpdater mu = new PdfMetadataUpdater();
        if (model.title != null) mu.setTitle(model.title);
        if (model.creator != null) mu.setAuthor(model.creator);
        mu.update(in, out);
    }

    // Convert the finished PDF to PDF/A-3B.
    private void distillToPdfa(EpubModel model, Epub2PdfOptions opts, File in, File out) throws IOException {
        PdfDistiller distiller = new PdfDistiller();
        distiller.setStandard(PdfDistiller.Standard.PDFA);
        distiller.setPdfaPart(3);
        distiller.setPdfaConformance("B");
        distiller.setColorConversion("rgb");
        distiller.setEmbedFonts(true);
        distiller.setSubsetFonts(true);
        distiller.setAutoRotate(false);
        // Title only; the creator is not passed to the distiller, but the pre-distill PDF already
        // carries it when metadata was applied.
        if (opts.importMetadata) {
            if (model.title != null) distiller.setTitle(model.title);
            distiller.setDocumentInfo(true);
        }
        distiller.distill(in, out);
        // The distiller's success is judged by its output file, not just by the absence of
        // exceptions.
        if (!out.exists() || out.length() == 0) {
            throw new IOException("PDF/A generation error");
        }
    }

    // -------------------------------------------------------------------
    // TOC -> bookmarks
    // -------------------------------------------------------------------

    private JsonArray buildBookmarks(List<EpubModel.TocEntry> toc, Map<String, Integer> startPageByPath, int pages) {
        JsonArray arr = new JsonArray();
        for (EpubModel.TocEntry e : toc) {
            JsonObject o = toBookmark(e, startPageByPath, pages);
            if (o != null) {
                arr.add(o);
            }
        }
        return arr;
    }

    /**
     * Entries with no label are dropped together with all their children.
     */
    private JsonObject toBookmark(EpubModel.TocEntry e, Map<String, Integer> startPageByPath, int pages) {
        if (e.label == null || e.label.isEmpty()) {
            return null;
        }
        // Targets with no file or no recorded start page fall back to page 1.
        int page = 1;
        if (e.targetFile != null) {
            Integer p = startPageByPath.get(canon(e.targetFile));
            if (p != null) {
                // Clamped to 1..pages, since a lost final chapter maps to cumulative + 1, one past
                // the last page.
                page = Math.max(1, Math.min(p, pages));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("title", e.label);
        JsonArray dest = new JsonArray();
        // Destination is a 1-based page number followed by the fit mode "Fit".
        dest.add(page);
        dest.add("Fit");
        o.add("dest", dest);
        if (!e.children.isEmpty()) {
            JsonArray kids = new JsonArray();
            for (EpubModel.TocEntry c : e.children) {
                JsonObject co = toBookmark(c, startPageByPath, pages);
                if (co != null) {
                    kids.add(co);
                }
            }
            if (kids.size() > 0) {
                o.add("children", kids);
            }
        }
        return o;
    }

    // -------------------------------------------------------------------
    // helpers
    // -------------------------------------------------------------------

    private Epub2PdfOptions snapshot() {
        return new Epub2PdfOptions(pageSize.getWidth(), pageSize.getHeight(),
                marginPt, importToc, importMetadata, pdfa);
    }

    private File createWorkDir() throws IOException {
        File base = baseTempDir();
        // A temp dir outside the configured base can't be used for the unpacked book, so the base
        // is passed through when set.
        final Path dir = (base != null)
                ? Files.createTempDirectory(base.toPath(), "epub2pdf_")
                : Files.createTempDirectory("epub2pdf_");
        return dir.toFile();
    }

    private static int pageCount(File pdf) {
        try (PDDocument d = Loader.loadPDF(pdf)) {
            return d.getNumberOfPages();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Canonical paths make spine files and TOC targets match even if they were reached by
     * different relative or linked paths; falls back to the absolute path on error.
     */
    private static String canon(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }

    private static PDRectangle parsePageSize(String name) {
        if (name == null) return null;
        // Case and surrounding spaces are ignored; unknown names return null and leave the page
        // size unchanged.
        switch (name.trim().toUpperCase(Locale.ROOT)) {
            case "A0":
                return PDRectangle.A0;
            case "A1":
                return PDRectangle.A1;
            case "A2":
                return PDRectangle.A2;
            case "A3":
                return PDRectangle.A3;
            case "A4":
                return PDRectangle.A4;
            case "A5":
                return PDRectangle.A5;
            case "A6":
                return PDRectangle.A6;
            case "LETTER":
                return PDRectangle.LETTER;
            case "LEGAL":
                return PDRectangle.LEGAL;
            default:
                return null;
        }
    }

    private static Float parseLengthToPt(String s) {
        if (s == null) return null;
        // Units are checked by suffix; a bare number is taken as points. "18mm" gives 18 / 25.4 *
        // 72, about 51.02 pt; "12px" gives 9 pt.
        s = s.trim().toLowerCase(Locale.ROOT);
        try {
            if (s.endsWith("mm")) return Float.parseFloat(s.substring(0, s.length() - 2).trim()) / 25.4f * 72f;
            if (s.endsWith("cm")) return Float.parseFloat(s.substring(0, s.length() - 2).trim()) / 2.54f * 72f;
            if (s.endsWith("in")) return Float.parseFloat(s.substring(0, s.length() - 2).trim()) * 72f;
            if (s.endsWith("px")) return Float.parseFloat(s.substring(0, s.length() - 2).trim()) / 96f * 72f;
            if (s.endsWith("pt")) return Float.parseFloat(s.substring(0, s.length() - 2).trim());
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            // Unparsable input returns null so the setter keeps the current margin.
            return null;
        }
    }
}
