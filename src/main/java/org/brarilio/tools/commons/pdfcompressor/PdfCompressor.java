package org.brarilio.tools.commons.pdfcompressor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.brarilio.tools.commons.misc.StreamCaches;
import org.brarilio.tools.commons.misc.XmpBloatRepair;
import org.brarilio.tools.commons.pdfdistiller.PdfDistiller;
import org.brarilio.tools.commons.text.PdfBoxAppearances;

/**
 * Compresses PDF files by rescaling and re-encoding images, subsetting fonts, removing unneeded objects,
 * deduplicating and optimizing streams, and optionally converting colors to grayscale, stripping metadata,
 * output intents, file attachments, annotations, the outline (bookmarks) and tagging, and flattening forms.
 */
public class PdfCompressor {

    private static final Logger LOG = Logger.getLogger(PdfCompressor.class.getName());

    /** Maximum allowed number of objects in a loaded document. */
    public static final int MAX_OBJECTS = 1_500_000;

    /**
     * Maximum object count the cross-reference declares. Checked BEFORE the document is loaded, so a forged
     * object count is rejected before the loader allocates anything for it.
     */
    static final long MAX_DECLARED_OBJECTS = 4L * MAX_OBJECTS;

    private CompressionContext ctx;
    private ImageProcessor imageProcessor;
    private PageProcessor pageProcessor;

    /** Report a procedure-phase status/progress event. No-op by default; override to display it. */
    protected void onProgress(String message) {
        // Default no-op. Override in a subclass to display progress in a UI.
    }

    /** Resets the shared mutable state for a fresh run and builds the per-page processors. */
    private void setupState(PDDocument doc) {
        // PDF/A conformance is only preserved while the output intents are kept.
        boolean preservePdfAConformance = !this.stripOutputIntents;
        this.ctx = new CompressionContext(doc, preservePdfAConformance);
        // The context reports progress through this instance, so subclasses overriding onProgress
        // also see the messages from the processors.
        this.ctx.progress = this::onProgress;
        this.imageProcessor = new ImageProcessor(ctx, this.targetDpi, this.jpegQuality,
                this.enableJp2ForNewImages, this.convertImagesToGrayscale, this.preferredJpxLib);
        this.pageProcessor = new PageProcessor(ctx, this.imageProcessor,
                this.rasterizedPageIndices, this.targetDpi, this.jpegQuality,
                this.convertImagesToGrayscale, this.stripAnnotations,
                this.rasterizeHeavyGraphics, this.rasterizeMinStreamBytes,
                this.rasterizeGraphicsRatio);
        // The set is cleared after the PageProcessor receives it. The processor fills this same
        // set instance during the run, so getRasterizedPageIndices reflects only the latest run.
        this.rasterizedPageIndices.clear();
        if (this.maximumFlateCompression) {
            // Process-wide PDFBox property selecting the highest Flate level; cleared again in clearState().
            System.setProperty("org.apache.pdfbox.filter.deflatelevel", "9");
        }
    }

    /**
     * Releases the per-run mutable state (and the process-wide deflater override) after a run so this
     * instance can be reused.
     */
    private void clearState() {
        this.ctx = null;
        this.imageProcessor = null;
        this.pageProcessor = null;
        // This clears the property even if it was set by something other than this class.
        System.clearProperty("org.apache.pdfbox.filter.deflatelevel");
    }

    private int targetDpi = 144;
    private float jpegQuality = 0.75f;
    private boolean enableJp2ForNewImages = false;
    private JpxLib preferredJpxLib = null;
    private boolean convertImagesToGrayscale = false;
    private boolean convertToGrayscale = false;
    private boolean stripMetadata = false;
    private boolean stripOutputIntents = false;
    private boolean stripAttachments = false;
    private boolean stripAnnotations = false;
    private boolean stripOutline = false;
    private boolean removeThumbnails = true;
    private boolean removePieceInfo = true;
    private boolean maximumFlateCompression = false;
    private boolean deduplicateStreams = true;
    private boolean optimizeContentStreams = true;
    private boolean stripMarkedContent = false;
    private boolean subsetEmbeddedFonts = false;
    private boolean resubsetFonts = true;
    private boolean mergeCrossPageFonts = true;
    private boolean subsetAcroFormDR = false;
    private boolean flattenForm = false;
    // Page-level rasterisation of graphics-heavy pages; opt-in.
    private boolean rasterizeHeavyGraphics = false;
    private int rasterizeMinStreamBytes = 100_000;
    private double rasterizeGraphicsRatio = 0.3;
    private final Set<Integer> rasterizedPageIndices = new LinkedHashSet<>();
    private String openPassword = null;
    private File tempDir;

    public int getTargetDpi() { return this.targetDpi; }
    public void setTargetDpi(int targetDpi) { this.targetDpi = targetDpi; }
    public float getJpegQuality() { return this.jpegQuality; }
    /**
     * The quality is clamped to the range 0 to 1. For example, 1.3 becomes 1.0 and -0.2 becomes
     * 0.0.
     */
    public void setJpegQuality(float jpegQuality) { this.jpegQuality = Math.min(1f, Math.max(0f, jpegQuality)); }
    public boolean isEnableJp2ForNewImages() { return this.enableJp2ForNewImages; }
    public void setEnableJp2ForNewImages(boolean enable) { this.enableJp2ForNewImages = enable; }
    public void setJpxLib(JpxLib lib) { this.preferredJpxLib = lib; }
    public JpxLib getJpxLib() { return this.preferredJpxLib; }
    public boolean isConvertImagesToGrayscale() { return this.convertImagesToGrayscale; }
    public void setConvertImagesToGrayscale(boolean convertImagesToGrayscale) { this.convertImagesToGrayscale = convertImagesToGrayscale; }
    public boolean isConvertToGrayscale() { return this.convertToGrayscale; }
    public void setConvertToGrayscale(boolean convertToGrayscale) { this.convertToGrayscale = convertToGrayscale; }
    public boolean isStripMetadata() { return this.stripMetadata; }
    public void setStripMetadata(boolean stripMetadata) { this.stripMetadata = stripMetadata; }
    public boolean isStripOutputIntents() { return this.stripOutputIntents; }
    public void setStripOutputIntents(boolean stripOutputIntents) { this.stripOutputIntents = stripOutputIntents; }
    public boolean isStripAttachments() { return this.stripAttachments; }
    public void setStripAttachments(boolean stripAttachments) { this.stripAttachments = stripAttachments; }
    public boolean isStripAnnotations() { return this.stripAnnotations; }
    public void setStripAnnotations(boolean stripAnnotations) { this.stripAnnotations = stripAnnotations; }
    public boolean isStripOutline() { return this.stripOutline; }
    public void setStripOutline(boolean stripOutline) { this.stripOutline = stripOutline; }
    public boolean isRemoveThumbnails() { return this.removeThumbnails; }
    public void setRemoveThumbnails(boolean removeThumbnails) { this.removeThumbnails = removeThumbnails; }
    public boolean isRemovePieceInfo() { return this.removePieceInfo; }
    /** Whether to drop the /PieceInfo application-private dictionaries; on by default. */
    public void setRemovePieceInfo(boolean removePieceInfo) { this.removePieceInfo = removePieceInfo; }
    public boolean isMaximumFlateCompression() { return this.maximumFlateCompression; }
    public void setMaximumFlateCompression(boolean maximumFlateCompression) { this.maximumFlateCompression = maximumFlateCompression; }
    public boolean isDeduplicateStreams() { return this.deduplicateStreams; }
    public void setDeduplicateStreams(boolean deduplicateStreams) { this.deduplicateStreams = deduplicateStreams; }
    public boolean isOptimizeContentStreams() { return this.optimizeContentStreams; }
    public void setOptimizeContentStreams(boolean optimizeContentStreams) { this.optimizeContentStreams = optimizeContentStreams; }
    public boolean isStripMarkedContent() { return this.stripMarkedContent; }
    public void setStripMarkedContent(boolean stripMarkedContent) {
        this.stripMarkedContent = stripMarkedContent;
    }
    public boolean isSubsetEmbeddedFonts() { return this.subsetEmbeddedFonts; }
    /** Whether to subset embedded fonts. Off by default (see also {@link #setResubsetFonts}). */
    public void setSubsetEmbeddedFonts(boolean subsetEmbeddedFonts) { this.subsetEmbeddedFonts = subsetEmbeddedFonts; }
    /**
     * Sets whether to subset embedded fonts and whether fonts already subset by the producer are re-subset.
     * By default (one-arg overload) re-subsetting is enabled.
     */
    public void setSubsetEmbeddedFonts(boolean subsetEmbeddedFonts, boolean resubsetFonts) {
        this.subsetEmbeddedFonts = subsetEmbeddedFonts; this.resubsetFonts = resubsetFonts;
    }
    public boolean isResubsetFonts() { return this.resubsetFonts; }
    public void setResubsetFonts(boolean resubsetFonts) { this.resubsetFonts = resubsetFonts; }
    public boolean isSubsetAcroFormDR() { return this.subsetAcroFormDR; }
    /**
     * Whether to subset the fonts in AcroForm /DR (off by default). Only takes effect with
     * {@link #setSubsetEmbeddedFonts}.
     */
    public void setSubsetAcroFormDR(boolean subsetAcroFormDR) { this.subsetAcroFormDR = subsetAcroFormDR; }
    public boolean isFlattenForm() { return this.flattenForm; }
    /**
     * Whether to flatten the AcroForm: the field appearances become plain (non-editable) page content and the
     * form fields are removed. Off by default.
     */
    public void setFlattenForm(boolean flattenForm) { this.flattenForm = flattenForm; }
    public boolean isRasterizeHeavyGraphics() { return this.rasterizeHeavyGraphics; }
    /** Whether to rasterize individual graphics-heavy pages. Off by default. */
    public void setRasterizeHeavyGraphics(boolean rasterizeHeavyGraphics) { this.rasterizeHeavyGraphics = rasterizeHeavyGraphics; }
    public int getRasterizeMinStreamBytes() { return this.rasterizeMinStreamBytes; }
    /** Minimum content size in bytes for a page to be considered for rasterisation. */
    public void setRasterizeMinStreamBytes(int rasterizeMinStreamBytes) { this.rasterizeMinStreamBytes = rasterizeMinStreamBytes; }
    public double getRasterizeGraphicsRatio() { return this.rasterizeGraphicsRatio; }
    /** Share of graphics content at which a page counts as graphics-heavy. */
    public void setRasterizeGraphicsRatio(double rasterizeGraphicsRatio) { this.rasterizeGraphicsRatio = rasterizeGraphicsRatio; }
    /** Indices of the pages rasterised by the last run. */
    public Set<Integer> getRasterizedPageIndices() {
        return Collections.unmodifiableSet(this.rasterizedPageIndices);
    }
    public String getOpenPassword() { return this.openPassword; }
    public void setOpenPassword(String openPassword) { this.openPassword = openPassword; }
    public File getTempDir() { return this.tempDir; }
    public void setTempDir(File tempDir) { this.tempDir = tempDir; }

    /**
     * Compresses a PDF document supplied via an {@link InputStream} and writes the result to an
     * {@link OutputStream}.
     */
    public void compress(InputStream input, OutputStream output) throws IOException {
        Objects.requireNonNull(input, "input must not be null");
        Objects.requireNonNull(output, "output must not be null");
        // A null password is turned into an empty string, so the loader always receives a non-null
        // value.
        String password = this.openPassword == null ? "" : this.openPassword;
        // Unlike the File overload there is no file to pre-scan for the declared object count;
        // the input is buffered in memory.
        byte[] inputBytes = input.readAllBytes();
        try (PDDocument doc = load(() -> Loader.loadPDF(new RandomAccessReadBuffer(inputBytes),
                password, StreamCaches.mixed(tempDir)))) {
            compressDocument(doc, output);
        }
    }

    /**
     * Compresses a PDF document and writes the output file.
     *
     * @param input  the source PDF file
     * @param output the destination file (created or truncated)
     * @throws IOException           if reading, writing, or saving the document fails
     * @throws PdfTooComplexException if the document exceeds resource limits (declared or actual object count,
     *                               or out-of-memory during processing); the source file is not modified
     *                               when this exception is thrown
     */
    public void compress(File input, File output) throws IOException {
        Objects.requireNonNull(input, "input must not be null");
        Objects.requireNonNull(output, "output must not be null");
        LOG.info(() -> String.format("Compressing %s", input.getName()));
        // Reject pathological documents BEFORE loading (see MAX_DECLARED_OBJECTS).
        long declaredObjects = XrefSizeProbe.declaredObjectCount(input);
        if (declaredObjects > MAX_DECLARED_OBJECTS) {
            throw new PdfTooComplexException(declaredObjects + " objects declared, more than "
                    + MAX_DECLARED_OBJECTS, null);
        }
        String password = this.openPassword == null ? "" : this.openPassword;
        // Canonical paths are compared, so different spellings of one file, such as relative paths
        // or links, still take the same-file route. Otherwise the output would be truncated while
        // the document was still being read from it.
        boolean sameFile = input.getCanonicalPath().equals(output.getCanonicalPath());
        if (sameFile) {
            // Same-path strategy: write to a sibling temp, then rename over the original.
            File tmp = File.createTempFile(input.getName() + "_compress_", ".pdf", input.getAbsoluteFile().getParentFile());
            try {
                // The document is closed before the rename, releasing its hold on the input file
                // before it is replaced.
                try (PDDocument doc = load(input, password)) {
                    compressDocument(doc, tmp);
                }
                if (!tmp.renameTo(output)) {
                    // Fallback: move the temp file over the original
                    Files.move(tmp.toPath(), output.toPath(),
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                }
            } catch (Exception e) {
                // On any failure the temporary file is removed and the original is left untouched.
                // Checked and unchecked failures are both reported as an IOException.
                tmp.delete();
                if (e instanceof IOException) throw (IOException) e;
                throw new IOException("Compression failed", e);
            }
        } else {
            try (PDDocument doc = load(input, password)) {
                compressDocument(doc, output);
            }
        }
    }

    private PDDocument load(File input, String password) throws IOException {
        return load(() -> Loader.loadPDF(input, password, null, null, StreamCaches.mixed(tempDir)));
    }

    /** Maps an {@code OutOfMemoryError} during loading to the same recoverable exception as during compression. */
    private static PDDocument load(DocumentLoader loader) throws IOException {
        try {
            return loader.load();
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError is caught here only for the load. The error is turned into a
            // recoverable exception so callers can handle it like other limit violations.
            throw new PdfTooComplexException("out of memory while loading", e);
        }
    }

    /** Loads a document; used by {@link #load(DocumentLoader)}. */
    @FunctionalInterface
    private interface DocumentLoader { PDDocument load() throws IOException; }

    /** Runs the compression pipeline on {@code doc} (MAX_OBJECTS guard included), then hands
     *  the processed document to {@code saveAction} for serialization to the target. */
    private void compressDocument(PDDocument doc, File output) throws IOException {
        runPipeline(doc, () -> {
            this.onProgress("Saving document...");
            // The output is always written without encryption, even if the input was
            // password-protected.
            doc.setAllSecurityToBeRemoved(true);
            // A PDF/A-1 part forbids object streams — it needs a classic cross-reference table — so those
            // documents are saved uncompressed. Other documents keep the default compression below.
            doc.save(output, this.ctx.pdfAPart == 1 ? CompressParameters.NO_COMPRESSION
                    : CompressParameters.DEFAULT_COMPRESSION);
        });
    }

    /** See {@link #compressDocument(PDDocument, File)}. */
    private void compressDocument(PDDocument doc, OutputStream output) throws IOException {
        runPipeline(doc, () -> {
            this.onProgress("Saving document...");
            doc.setAllSecurityToBeRemoved(true);
            doc.save(output, this.ctx.pdfAPart == 1 ? CompressParameters.NO_COMPRESSION
                    : CompressParameters.DEFAULT_COMPRESSION);
        });
    }

    private void runPipeline(PDDocument doc, SaveAction saveAction) throws IOException {
        // The cross-reference table size after loading serves as the actual object count. This
        // check runs before any state is created, so a rejected document leaves no state behind.
        int objects = doc.getDocument().getXrefTable().size();
        if (objects > MAX_OBJECTS) {
            throw new PdfTooComplexException(objects + " objects, more than " + MAX_OBJECTS, null);
        }
        // State is set up only after the object check passes. The finally block below always
        // clears it, even when a step or the save fails.
        setupState(doc);
        try {
            // The metadata repair runs first, ahead of every other step. Progress is reported only
            // if something was actually repaired.
            if (XmpBloatRepair.repair(doc)) {
                this.onProgress("Repairing metadata...");
            }
            // Flatten AcroForm before page processing so widget appearance streams are folded into page content
            // and processed by PageProcessor.
            if (this.flattenForm) {
                this.onProgress("Flattening form...");
                flattenForm(doc);
            }
            if (this.convertToGrayscale) {
                this.onProgress("Converting colors to grayscale...");
                PdfDistiller.convertToGray(doc);
            }
            if (this.removePieceInfo) MetadataCleaner.removePieceInfo(doc);
            // Drop unreachable objects before the expensive page pass so later steps
            // do not carry data no page can reference.
            this.onProgress("Removing orphaned objects...");
            // This first sweep runs after the form flattening and the grayscale conversion, so
            // objects they make unreachable are also dropped.
            OrphanRemover.run(doc);
            // Align font-program glyph widths to the PDF /W widths; only done when font subsetting is enabled.
            if (this.subsetEmbeddedFonts) {
                try {
                    PdfDistiller.alignFontProgramWidths(doc);
                } catch (IOException | RuntimeException e) {
                    // Best effort: a font program that cannot be parsed or repaired simply stays as it is.
                    LOG.log(Level.FINE, "Font program widths not aligned", e);
                }
            }

            int pageCount = doc.getNumberOfPages();
            int pageIndex = 0;
            // All pages are analysed before any is processed, so the processor sees the usage
            // data of every page, also for objects shared with later pages.
            for (PDPage page : doc.getPages()) {
                PageAnalyzerRunner.run(this.ctx, page, this.stripAnnotations);
            }
            for (PDPage page : doc.getPages()) {
                pageIndex++;
                this.onProgress(String.format("Processing page %d of %d...", pageIndex, pageCount));
                // pageIndex is set only around processPage and is reset to -1 afterwards, so code
                // outside the page loop sees no page.
                this.ctx.pageIndex = pageIndex - 1; // 0-based
                this.pageProcessor.processPage(page);
                this.ctx.pageIndex = -1;
            }

            if (this.removeThumbnails) MetadataCleaner.removeThumbnails(doc);
            // The first subsetter only collects the font dicts of editable form widgets; their keys are handed
            // to the merge, the actual subsetting pass and the deduplication steps below.
            if (this.subsetEmbeddedFonts) {
                this.onProgress("Subsetting fonts...");
                // The first subsetter gets null for the widget keys because at this point it is
                // only used to collect them.
                FontSubsetter fontSubsetter = new FontSubsetter(this.ctx, null, this.stripAnnotations,
                        this.flattenForm, this.resubsetFonts, this.subsetAcroFormDR);
                Set<COSObjectKey> widgetFontKeys =
                        fontSubsetter.collectEditableWidgetFontDictKeys();
                if (this.mergeCrossPageFonts) {
                    // The merge runs between key collection and subsetting. Subsetting then works
                    // on the merged fonts while leaving the editable widget fonts alone.
                    new CrossPageFontMerger(this.ctx, widgetFontKeys).run();
                }
                fontSubsetter = new FontSubsetter(this.ctx, widgetFontKeys, this.stripAnnotations,
                        this.flattenForm, this.resubsetFonts, this.subsetAcroFormDR);
                fontSubsetter.run();
                // Merge Type 1 fonts, then collapse identical font dictionaries into one object.
                new Type1FontMerger(this.ctx, widgetFontKeys).run();
                new FontDictDeduplicator(this.ctx, widgetFontKeys).run();
                // Convert remaining embedded Type 1 fonts to CFF.
                new Type1ToCffConverter(this.ctx.doc, this.ctx.optimalStreams).run();
            }

            // For PDF/A documents the metadata needed for the declared conformance is kept.
            boolean pdfAGuard = this.ctx.pdfAPart > 0;
            if (this.stripMetadata) {
                this.onProgress("Removing metadata...");
                if (pdfAGuard) MetadataCleaner.stripMetadataExceptPdfA(doc); else MetadataCleaner.stripMetadata(doc);
            }
            if (this.stripOutputIntents) {
                this.onProgress("Stripping output intents...");
                MetadataCleaner.stripOutputIntents(doc);
            }
            if (this.stripAttachments) { this.onProgress("Stripping file attachments..."); MetadataCleaner.stripFileAttachments(doc); }
            if (this.stripAnnotations) { this.onProgress("Stripping annotations..."); MetadataCleaner.stripAnnotations(doc); }
            if (this.stripOutline) { this.onProgress("Stripping outline..."); MetadataCleaner.stripOutline(doc); }
            if (this.stripMarkedContent) {
                this.onProgress("Stripping tagging...");
                MetadataCleaner.stripAllTagging(doc, this.stripAnnotations, this.ctx.optimalStreams);
            }
            if (this.deduplicateStreams) { this.onProgress("Deduplicating streams..."); new StreamDeduplicator(doc).run(); }
            // Deduplication and optimisation run after all stripping steps, so streams left unused
            // by stripping are not compared or rewritten.
            if (this.optimizeContentStreams) { this.onProgress("Optimizing content streams..."); ContentStreamOptimizerRunner.run(doc); }
            // Second sweep for objects no longer referenced after the steps above.
            OrphanRemover.run(doc);
            if (this.maximumFlateCompression) {
                this.onProgress("Recompressing streams...");
                // Recompression runs last, just before saving, so streams changed by earlier steps
                // are recompressed in their final form.
                new StreamRecompressor(doc, this.ctx.optimalStreams, this.tempDir).run();
            }
            saveAction.save();
        } catch (OutOfMemoryError e) {
            // Out-of-memory during processing or saving is reported with the object count. Other
            // errors propagate unchanged.
            throw new PdfTooComplexException("out of memory with " + objects + " objects", e);
        } finally {
            clearState();
        }
    }

    /** Flattens all fields of the AcroForm; on failure the form is left as it is and a warning is logged. */
    private void flattenForm(PDDocument doc) {
        try {
            PDAcroForm acroForm = PdfBoxAppearances.acroForm(doc);
            // A missing form or a form without fields is left as it is. In that case the XFA check
            // below is never reached.
            if (acroForm == null || acroForm.getFields().isEmpty()) return;
            // Detect dynamic XFA form (XML Forms Architecture): has /XFA key AND no fields
            boolean isDynamicXfa = acroForm.getCOSObject().getDictionaryObject(
                    COSName.getPDFName("XFA")) != null
                    && acroForm.getFields().isEmpty();
            if (isDynamicXfa) {
                LOG.warning("Dynamic XFA form detected \u2014 skipping form flattening (not supported)");
                return;
            }
            // Remember whether the form asked for regenerated appearances; they are not refreshed before flattening.
            boolean needsRefresh = acroForm.getNeedAppearances();

            List<PDField> fields = new ArrayList<>();
            // The field tree is copied into a list first because it is walked lazily and flatten
            // changes the form. The size logged afterwards is the number of fields collected here.
            for (PDField field : acroForm.getFieldTree()) fields.add(field);
            // NeedAppearances is turned off before flattening, so the existing appearance streams
            // are used as they are instead of being regenerated.
            acroForm.setNeedAppearances(false);
            acroForm.flatten(fields, false);

            LOG.fine(() -> "Flattened " + fields.size() + " form field(s)"
                    + (needsRefresh ? ", some without a refreshed appearance" : ""));
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Form flattening failed; continuing without flatten", e);
        }
    }

    // TEXT_OPERATORS: text object, text state, positioning and showing operators.
    static final Set<String> TEXT_OPERATORS = Set.of(
            "BT", "ET", "Tc", "Tw", "Tz", "TL", "Tf", "Tr", "Ts",
            "Td", "TD", "Tm", "T*", "Tj", "TJ", "'", "\"");

    /** Writes the processed document to its target, see {@link #compressDocument(PDDocument, File)}. */
    @FunctionalInterface
    private interface SaveAction { void save() throws IOException; }
}
