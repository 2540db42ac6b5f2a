package org.brarilio.tools.commons.tools;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TTFSubsetter;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.PDContentStream;
import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDIndexed;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

/**
 * Reduces the file size of PDF documents using PDFBox.
 * <p>
 * All behaviour is configurable. This includes: target DPI for downscaling, JPEG quality,
 * whether to have grayscale conversion, metadata stripping, etc.
 */
public class PdfCompressor {

    private static final Logger LOG = Logger.getLogger(PdfCompressor.class.getName());

    // -----------------------------------------------------------------------
    // Per-compress state — populated at the start of compress() and cleared
    // in the finally block so the compressor can be reused across calls.
    // Non-final so they can be null-reset between runs.
    // -----------------------------------------------------------------------

    /** The document currently being compressed. */
    private PDDocument currentDoc;

    /** COS object → rendered [width, height] in points from PageAnalyzer. */
    private Map<COSBase, Size> currentPageImageSizes;

    /** COS container object (page or Form XObject) → its per-resource-dict analysis results. */
    private Map<COSBase, ContainerAnalysis> currentContainerAnalyses;

    /** PDFont → glyphs collected by PageAnalyzer during rendering. */
    private Map<PDFont, FontGlyphData> currentFontGlyphData;

    /** Tracks processed XObject streams by identity to prevent double-processing shared objects. */
    private Set<COSBase> currentProcessedImages;

    /** Tracks processed Form XObjects by identity to prevent infinite recursion. */
    private Set<COSBase> currentProcessedForms;

    /** Tracks streams already at the theoretical compression minimum to avoid redundant work. */
    private Set<COSStream> currentOptimalStreams;

    // -----------------------------------------------------------------------
    // Optional progress callback (no-op by default).
    // -----------------------------------------------------------------------

    /**
     * Progress callback that subclasses may override to receive human-readable status
     * messages during compression.  Per-page messages are emitted during image processing,
     * and phase messages are emitted between compression phases.  The default implementation
     * is a no-op, so non-interactive callers pay no overhead.
     *
     * @param message a short human-readable description of the current work step
     */
    protected void onProgress(String message) {
        // Default: no-op. Subclasses may override to stream progress to a UI.
    }

    // -----------------------------------------------------------------------
    // Lifecycle helpers
    // -----------------------------------------------------------------------

    private void setupState(PDDocument doc) {
        currentDoc               = doc;
        currentProcessedImages   = Collections.newSetFromMap(new IdentityHashMap<>());
        currentProcessedForms    = Collections.newSetFromMap(new IdentityHashMap<>());
        currentOptimalStreams    = Collections.newSetFromMap(new IdentityHashMap<>());
        currentPageImageSizes    = new IdentityHashMap<>();
        currentContainerAnalyses = new IdentityHashMap<>();
        currentFontGlyphData     = new HashMap<>();
        if (maximumFlateCompression) {
            // The deflate level is a JVM-wide system property, so concurrent compressions with
            // different settings affect each other; clearState removes it after the run.
            System.setProperty("org.apache.pdfbox.filter.deflatelevel", "9");
        }
    }

    private void clearState() {
        currentDoc               = null;
        currentPageImageSizes    = null;
        currentContainerAnalyses  = null;
        currentFontGlyphData     = null;
        currentProcessedImages   = null;
        currentProcessedForms    = null;
        currentOptimalStreams    = null;
        // The property is cleared even if it was set before the run, so any earlier value is lost.
        System.clearProperty("org.apache.pdfbox.filter.deflatelevel");
    }

    // -----------------------------------------------------------------------
    // Configuration
    // -----------------------------------------------------------------------

    /** Target resolution in DPI for downscaling images. Default value: 144 dpi. */
    private int targetDpi = 144;

    /**
     * JPEG compression quality for lossy re-encoding (0.0 – 1.0).
     */
    private float jpegQuality = 0.75f;

    /** Whether to convert color images to grayscale. */
    private boolean convertToGrayscale = false;

    // Metadata / structural cleanup
    /** Whether to strip document metadata (see {@link #isStripMetadata()}). */
    private boolean stripMetadata = true;

    /** Whether to strip output intents (see {@link #stripOutputIntents}). */
    private boolean stripOutputIntents = false;

    /** Whether to strip file attachments (see {@link #stripAttachments}). */
    private boolean stripAttachments = false;

    /** Whether to strip annotations (see {@link #stripAnnotations}). */
    private boolean stripAnnotations = false;

    /** Whether to strip bookmarks (see {@link #stripOutline}). */
    private boolean stripOutline = false;

    /** Whether to remove embedded page thumbnails. */
    private boolean removeThumbnails = true;

    // Structural / rasterisation optimisations
    /** Whether to recompress all Flate streams at maximum compression level (see {@link #maximumFlateCompression}). */
    private boolean maximumFlateCompression = true;

    /** Whether to deduplicate identical content streams (see {@link #deduplicateStreams}). */
    private boolean deduplicateStreams = true;

    /** Whether to strip tagged-PDF marked-content (see {@link #stripMarkedContent}). */
    private boolean stripMarkedContent = false;

    /** Whether to subset embedded fonts (see {@link #subsetEmbeddedFonts}). */
    private boolean subsetEmbeddedFonts = false;

    // Rasterisation
    private boolean rasterizeHeavyGraphics = false;
    private int     rasterizeMinStreamBytes = 100_000;
    private double  rasterizeGraphicsRatio  = 0.30;

    // -----------------------------------------------------------------------
    // Password
    // -----------------------------------------------------------------------

    /** Password used to open encrypted PDFs. {@code null} means no password. */
    private String openPassword = null;

    // -----------------------------------------------------------------------
    // Getters / setters — image quality
    // -----------------------------------------------------------------------

    /**
     * Returns the target resolution (DPI) used when downscaling oversized images.
     *
     * @return target DPI value
     */
    public int getTargetDpi() {
        return targetDpi;
    }

    /**
     * Sets the target resolution (DPI) used when downscaling oversized images.
     *
     * @param targetDpi must be &gt; 0; default is 144 (screen/preview quality)
     */
    public void setTargetDpi(int targetDpi) {
        if (targetDpi <= 0) {
            throw new IllegalArgumentException("targetDpi must be > 0, got: " + targetDpi);
        }
        this.targetDpi = targetDpi;
    }

    /**
     * Returns the JPEG quality used when re-encoding images.
     *
     * @return quality value in [0.0, 1.0]
     */
    public float getJpegQuality() {
        return jpegQuality;
    }

    /**
     * Sets the JPEG quality used when re-encoding images.
     *
     * @param jpegQuality value between 0.0 and 1.0 (inclusive); default is 0.75
     */
    public void setJpegQuality(float jpegQuality) {
        if (jpegQuality < 0.0f || jpegQuality > 1.0f) {
            throw new IllegalArgumentException("jpegQuality must be between 0.0 and 1.0, got: " + jpegQuality);
        }
        this.jpegQuality = jpegQuality;
    }

    /**
     * Returns whether color images are converted to grayscale.
     *
     * @return true if grayscale conversion is enabled
     */
    public boolean isConvertToGrayscale() {
        return convertToGrayscale;
    }

    /**
     * Enables or disables grayscale conversion of color images.
     *
     * @param convertToGrayscale true to convert to grayscale; default is false
     */
    public void setConvertToGrayscale(boolean convertToGrayscale) {
        this.convertToGrayscale = convertToGrayscale;
    }

    // -----------------------------------------------------------------------
    // Getters / setters — document structure
    // -----------------------------------------------------------------------

    /**
     * Returns whether document metadata is stripped.
     *
     * @return true if metadata stripping is enabled
     */
    public boolean isStripMetadata() {
        return stripMetadata;
    }

    /**
     * Enables or disables metadata stripping.
     *
     * @param stripMetadata true to strip metadata (default)
     */
    public void setStripMetadata(boolean stripMetadata) {
        this.stripMetadata = stripMetadata;
    }

    /**
     * Returns whether output intents are stripped.
     *
     * @return true if output intents are stripped
     */
    public boolean isStripOutputIntents() {
        return stripOutputIntents;
    }

    /**
     * Enables or disables stripping of output intents (case-by-case).
     *
     * @param stripOutputIntents true to strip output intents
     */
    public void setStripOutputIntents(boolean stripOutputIntents) {
        this.stripOutputIntents = stripOutputIntents;
    }

    /**
     * Returns whether file attachments are stripped.
     *
     * @return true if file attachments are stripped
     */
    public boolean isStripAttachments() {
        return stripAttachments;
    }

    /**
     * Enables or disables stripping of all file attachments
     * (EmbeddedFiles name tree, document-level {@code /AF} array, and
     * {@code /FileAttachment} annotations).
     *
     * @param stripAttachments true to strip attachments (default: false)
     */
    public void setStripAttachments(boolean stripAttachments) {
        this.stripAttachments = stripAttachments;
    }

    /**
     * Returns whether annotations are stripped.
     *
     * @return true if annotations are stripped
     */
    public boolean isStripAnnotations() {
        return stripAnnotations;
    }

    /**
     * Enables or disables annotation stripping.
     * <p>
     * <b>Default is {@code false}.</b> Annotations include interactive widgets
     * (form fields, buttons, checkboxes, signatures) and hyperlinks—stripping them
     * removes user interaction ability.
     *
     * @param stripAnnotations true to strip annotations
     */
    public void setStripAnnotations(boolean stripAnnotations) {
        this.stripAnnotations = stripAnnotations;
    }

    /**
     * Returns whether the bookmark outline is stripped.
     *
     * @return true if the outline is stripped
     */
    public boolean isStripOutline() {
        return stripOutline;
    }

    /**
     * Enables or disables stripping of the bookmark outline.
     * <p>
     * <b>Default is {@code false}.</b> The outline is kept by default because it is
     * often an important part of the document navigation experience (chapter bookmarks,
     * sections, etc.).
     *
     * @param stripOutline true to strip the outline
     */
    public void setStripOutline(boolean stripOutline) {
        this.stripOutline = stripOutline;
    }

    /**
     * Returns whether embedded page thumbnails are removed.
     *
     * @return true if thumbnails are removed
     */
    public boolean isRemoveThumbnails() {
        return removeThumbnails;
    }

    /**
     * Enables or disables removal of embedded page thumbnails.
     * <p>
     * <b>Default is {@code true}.</b> Page thumbnails (the small preview images
     * shown in PDF viewer sidebars) are space-consuming and rarely useful for
     * downloaded documents.
     *
     * @param removeThumbnails true to remove thumbnails
     */
    public void setRemoveThumbnails(boolean removeThumbnails) {
        this.removeThumbnails = removeThumbnails;
    }

    // -----------------------------------------------------------------------
    // Getters / setters — structural / rasterisation optimisations
    // -----------------------------------------------------------------------

    /**
     * Returns whether maximum Flate compression is enabled.
     *
     * @return true if maximum Flate compression is enabled
     */
    public boolean isMaximumFlateCompression() {
        return maximumFlateCompression;
    }

    /**
     * Enables or disables maximum Flate compression for all streams.
     * <p>
     * When enabled, streams are re-compressed at
     * {@code Deflater.BEST_COMPRESSION} whenever that makes them smaller.
     * Streams using image filters (DCT, JPX, JBIG2, CCITT) or carrying
     * {@code /DecodeParms} are never touched.
     *
     * @param maximumFlateCompression true for maximum compression (default)
     */
    public void setMaximumFlateCompression(boolean maximumFlateCompression) {
        this.maximumFlateCompression = maximumFlateCompression;
    }

    /**
     * Returns whether stream deduplication is enabled.
     *
     * @return true if stream deduplication is enabled
     */
    public boolean isDeduplicateStreams() {
        return deduplicateStreams;
    }

    /**
     * Enables or disables stream deduplication.
     * <p>
     * When enabled, streams with identical length and key dictionary entries
     * (Type, Subtype, Filter, etc.) are compared by a hash of their raw bytes;
     * if identical, references to the duplicate are redirected to the other.
     * <p>
     * <b>Default is {@code true}.</b>
     *
     * @param deduplicateStreams true to enable
     * @see #isDeduplicateStreams()
     */
    public void setDeduplicateStreams(boolean deduplicateStreams) {
        this.deduplicateStreams = deduplicateStreams;
    }

    /**
     * Returns whether tagged-PDF marked-content is stripped.
     * @return true if marked-content is stripped
     */
    public boolean isStripMarkedContent() {
        return stripMarkedContent;
    }

    /**
     * Enables or disables the removal of all tagged-PDF marked-content.
     * <p>
     * <b>Default is {@code false}.</b> When enabled, all tagging metadata is
     * removed from the document hierarchy:
     * <ul>
     *   <li><b>Document structure:</b> {@code /StructTreeRoot} (logical
     *       structure tree), {@code /MarkInfo} (tagging declaration),
     *       {@code /Lang} (document language).</li>
     *   <li><b>Per-page references:</b> {@code /StructParents}, {@code /StructParent}
     *       and {@code /Tabs} on every page dictionary.</li>
     *   <li><b>Property lists:</b> the {@code /Properties} dictionary in
     *       every {@code /Resources} container (page and Form XObjects).</li>
     *   <li><b>Content streams:</b> all {@code BDC}/{@code BMC}/{@code EMC}
     *       operators and their associated operands.</li>
     * </ul>
     *
     * @param stripMarkedContent true to strip all tagged-PDF marked-content
     */
    public void setStripMarkedContent(boolean stripMarkedContent) {
        this.stripMarkedContent = stripMarkedContent;
    }

    /**
     * Returns whether embedded fonts are subsetted to their used glyphs only.
     *
     * @return true if font subsetting is enabled
     */
    public boolean isSubsetEmbeddedFonts() {
        return subsetEmbeddedFonts;
    }

    /**
     * Enables or disables subsetting of embedded fonts.
     * <p>
     * When enabled, only the glyphs actually used in the document are retained in
     * each embedded TrueType font ({@code /FontFile2}).  A subset tag
     * ({@code XXXXXX+}) is prepended to both the {@code /BaseFont} and the
     * {@code /FontDescriptor /FontName} so that PDF/A validators and other tooling
     * recognise the font as a subset.  OpenType fonts ({@code /FontFile3}) are left
     * untouched.</p>
     * <p>Default is {@code false} (disabled).</p>
     *
     * @param subsetEmbeddedFonts if {@code true}, subset embedded fonts
     */
    public void setSubsetEmbeddedFonts(boolean subsetEmbeddedFonts) {
        this.subsetEmbeddedFonts = subsetEmbeddedFonts;
    }

    /**
     * Returns whether heavy-graphics page rasterisation is enabled.
     *
     * @return true if rasterisation is enabled
     */
    public boolean isRasterizeHeavyGraphics() {
        return rasterizeHeavyGraphics;
    }

    /**
     * Enables or disables rasterisation of pages with heavy vector graphics.
     *
     * @param rasterizeHeavyGraphics true to enable rasterisation
     */
    public void setRasterizeHeavyGraphics(boolean rasterizeHeavyGraphics) {
        this.rasterizeHeavyGraphics = rasterizeHeavyGraphics;
    }

    /**
     * Returns the minimum content-stream size (bytes) for rasterisation to be attempted.
     *
     * @return minimum stream size in bytes
     */
    public int getRasterizeMinStreamBytes() {
        return rasterizeMinStreamBytes;
    }

    /**
     * Sets the minimum content-stream size (bytes) for rasterisation to be attempted.
     *
     * @param rasterizeMinStreamBytes minimum bytes (default 100,000)
     */
    public void setRasterizeMinStreamBytes(int rasterizeMinStreamBytes) {
        this.rasterizeMinStreamBytes = rasterizeMinStreamBytes;
    }

    /**
     * Returns the minimum graphics-byte ratio required to trigger rasterisation.
     *
     * @return graphics ratio (0.0 – 1.0)
     */
    public double getRasterizeGraphicsRatio() {
        return rasterizeGraphicsRatio;
    }

    /**
     * Sets the minimum graphics-byte ratio required to trigger rasterisation.
     *
     * @param rasterizeGraphicsRatio ratio in [0.0, 1.0] (default 0.30)
     */
    public void setRasterizeGraphicsRatio(double rasterizeGraphicsRatio) {
        this.rasterizeGraphicsRatio = rasterizeGraphicsRatio;
    }

    // -----------------------------------------------------------------------
    // Getters / setters — password
    // -----------------------------------------------------------------------

    /**
     * Returns the password used to open encrypted PDFs.
     *
     * @return the open password, or {@code null} if no password is set
     */
    public String getOpenPassword() {
        return openPassword;
    }

    /**
     * Sets the password for opening encrypted PDF documents.
     * <p>
     * <b>Security notice:</b> The password is stored in plain text in JVM heap
     * memory for the lifetime of this object.  Callers should clear the password
     * reference (or discard this {@code PdfCompressor} instance) as soon as the
     * PDF has been loaded.</p>
     *
     * @param openPassword the password to open encrypted PDFs with, or null for no password
     */
    public void setOpenPassword(String openPassword) {
        this.openPassword = openPassword;
    }

    // -----------------------------------------------------------------------
    // Public API
    // -----------------------------------------------------------------------

    /**
     * Compresses the given input PDF, reading from an {@code InputStream} and writing to an {@code OutputStream}.
     * Useful when the PDF comes from an HTTP request body or is loaded from a resource bundle.
     *
     * @param input  PDF input stream to read from; must not be {@code null}
     * @param output Optimised PDF output stream to write to; must not be {@code null}
     * @throws java.io.IOException if the file cannot be read, decrypted, or saved
     */
    public void compress(InputStream input, OutputStream output) throws IOException {
        Objects.requireNonNull(input, "input must not be null");
        Objects.requireNonNull(output, "output must not be null");

        // PDFBox needs a RandomAccess source — buffer the stream to a byte array.
        final String password = openPassword == null ? "" : openPassword;
        byte[] inputBytes = input.readAllBytes();
        // The whole input is held in memory because PDFBox needs random access to it.
        try (PDDocument doc = Loader.loadPDF(new RandomAccessReadBuffer(inputBytes), password)) {
            compressDocument(doc, output);
        }
    }

    /**
     * Compresses the given input PDF and writes the optimised output to {@code output}.
     *
     * @param input  PDF file to compress; must exist and be readable
     * @param output Optimised PDF file to write
     * @throws java.io.IOException if the file cannot be read, decrypted, or saved
     */
    public void compress(File input, File output) throws IOException {
        Objects.requireNonNull(input, "input must not be null");
        Objects.requireNonNull(output, "output must not be null");
        LOG.info(() -> String.format("Compressing %s", input.getName()));
        final String password = openPassword == null ? "" : openPassword;
        try (PDDocument doc = Loader.loadPDF(input, password)) {
            compressDocument(doc, output);
        }
    }

    private void compressDocument(PDDocument doc, File output) throws IOException {
        runPipeline(doc);
        onProgress("Saving document...");
        // All encryption is removed on save, so the output is always unencrypted, even when it was
        // opened with a password.
        doc.setAllSecurityToBeRemoved(true);
        doc.save(output, CompressParameters.DEFAULT_COMPRESSION);
    }

    private void compressDocument(PDDocument doc, OutputStream output) throws IOException {
        runPipeline(doc);
        onProgress("Saving document...");
        doc.setAllSecurityToBeRemoved(true);
        doc.save(output, CompressParameters.DEFAULT_COMPRESSION);
    }

    private void runPipeline(PDDocument doc) throws IOException {
        // State is set up before the try and always cleared in finally, so a failed run leaves no
        // per-document maps behind.
        setupState(doc);
        try {
            // 1. Remove orphaned COS objects before image processing
            onProgress("Removing orphaned objects...");
            // Orphans are removed first so analysis and page processing only see pages still in
            // the tree.
            removeOrphanedObjects(doc);

            // 2. Page analysis for image/resource processing
            int pageCount = doc.getNumberOfPages();
            int pageIndex = 0;
            // All pages are analysed before any is processed, so resource pruning and DPI
            // estimates of shared objects use render data from every page.
            for (PDPage page : doc.getPages()) {
                analysePage(page);
            }
            for (PDPage page : doc.getPages()) {
                pageIndex++;
                onProgress(String.format("Processing page %d of %d...", pageIndex, pageCount));
                processPage(page);
            }

            // 3. Remove embedded thumbnails
            if (removeThumbnails) {
                removeThumbnails(doc);
            }

            // 4. Subset fonts
              if (subsetEmbeddedFonts && !currentContainerAnalyses.containsValue(ContainerAnalysis.UNKNOWN)) {
                  onProgress("Subsetting fonts...");
                  // Subsetting runs after all pages are analysed, so glyph sets cover every page
                  // that uses each font; it is skipped if any page could not be analysed.
                  subsetEmbeddedFonts();
              }

              // 5. Strip document metadata
              if (stripMetadata) {
                  onProgress("Removing metadata...");
                  stripMetadata(doc);
              }

              // 6. Strip OutputIntents
              if (stripOutputIntents) {
                  onProgress("Stripping output intents...");
                  stripOutputIntents(doc);
              }

              // 7. Strip file attachments
              if (stripAttachments) {
                  onProgress("Stripping file attachments...");
                  stripFileAttachments(doc);
              }

              // 8. Strip annotations
              if (stripAnnotations) {
                  onProgress("Stripping annotations...");
                  stripAnnotations(doc);
              }

              // 9. Strip outline (table of contents)
              if (stripOutline) {
                  onProgress("Stripping outline...");
                  stripOutline(doc);
              }

              // 10. Strip all marked-content (tagged PDF): StructTree, MarkInfo, Lang,
              //     StructParents, Tabs, /Properties dicts, and BDC/BMC/EMC operators
              if (stripMarkedContent) {
                  onProgress("Stripping tagging...");
                  stripAllTagging(doc);
              }

              // 11. Deduplicate identical content streams
              if (deduplicateStreams) {
                  onProgress("Deduplicating streams...");
                  // Deduplication runs before recompression; recompression changes raw bytes, so
                  // equal streams hashed afterwards could differ.
                  deduplicateStreams(doc);
              }

              // 12. Recompress all streams at maximum compression level
              if (maximumFlateCompression) {
                  onProgress("Recompressing streams...");
                  // Recompression runs last so that streams rewritten by earlier steps are
                  // included, unless already marked optimal.
                  recompressAllStreams(doc);
              }
        } finally {
            clearState();
        }
    }

    // -----------------------------------------------------------------------
    // Page processing — image downscaling and recompression
    // -----------------------------------------------------------------------

    private void processPage(PDPage page) throws IOException {
        if (page.getMediaBox() == null) {
            return;
        }

        RasterizationResult rasterResult = null;
        if (rasterizeHeavyGraphics) {
            rasterResult = prepareRasterization(page);
        }

        PDResources resources = page.getResources();
        if (resources == null) {
            return;
        }

        // Pages without analysis fall back to UNKNOWN, so none of their resources are removed.
        ContainerAnalysis pa = currentContainerAnalyses.getOrDefault(page.getCOSObject(), ContainerAnalysis.UNKNOWN);

        // Replace the /Resources dict with a private copy so that removals on this page
        // do not affect other pages sharing the same resource dictionary.
        resources = new PDResources(new COSDictionary(resources.getCOSObject()));
        page.setResources(resources);

        processResourceContainer(resources, pa, page.getMediaBox());

        if (rasterResult != null) {
            applyRasterization(page, rasterResult);
        }
    }

    /**
     * Processes a single resource container (page or Form XObject):
     * <ul>
     *   <li>Removes XObjects that are no longer referenced by content streams in this container.</li>
     *   <li>Recurses into Form XObjects that survive pruning.</li>
     *   <li>Downscales images whose rendered DPI exceeds {@link #targetDpi}.</li>
     *   <li>Recompresses all image streams with a better filter/quality setting when beneficial.</li>
     *   <li>Removes fonts that are not referenced by content streams in this container.</li>
     * </ul>
     *
     * @param resources     the resource dictionary for this container
     * @param ca            analysis results for this container (page or Form XObject)
     * @param fallbackBBox  bounding box used for DPI fallback when no rendered size is known
     */
    private void processResourceContainer(PDResources resources, ContainerAnalysis ca,
                                           PDRectangle fallbackBBox) throws IOException {
        COSDictionary resDict = resources.getCOSObject();

        // Remove unused XObjects. The sub-dictionary may be shared, so it is copied
        // before being mutated.
        COSDictionary xObjectDict = resDict.getCOSDictionary(COSName.XOBJECT);
        List<COSName> remainingXObjects = new ArrayList<>();
        if (xObjectDict != null) {
            // The /XObject dictionary is copied before entries are removed, so pages and forms
            // sharing it keep their entries.
            xObjectDict = new COSDictionary(xObjectDict);
            resDict.setItem(COSName.XOBJECT, xObjectDict);
            final COSDictionary xod = xObjectDict;
            List<COSName> names = new ArrayList<>();
            resources.getXObjectNames().forEach(names::add);
            // With UNKNOWN analysis (null name set), every XObject is kept and still processed.
            boolean canRemove = ca.referencedXObjectNames() != null;
            for (COSName name : names) {
                if (canRemove && !ca.referencedXObjectNames().contains(name.getName())) {
                    xod.removeItem(name);
                    LOG.fine(() -> "Removed unused XObject: " + name.getName());
                } else {
                    remainingXObjects.add(name);
                }
            }
        }

        // Recurse / optimise remaining XObjects
        for (COSName name : remainingXObjects) {
            PDXObject xObject;
            try {
                xObject = resources.getXObject(name);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Cannot load XObject " + name.getName(), e);
                continue;
            }
            if (xObject instanceof PDImageXObject image) {
                processImage(name, image, fallbackBBox);
            } else if (xObject instanceof PDFormXObject form) {
                processFormXObject(form);
            }
        }

        // Remove unused fonts
        COSDictionary fontDict = resDict.getCOSDictionary(COSName.FONT);
        if (fontDict != null && ca.referencedFontNames() != null) {
            // Fonts are removed only with a known name set, and the dictionary is copied first for
            // the same sharing reason as XObjects.
            fontDict = new COSDictionary(fontDict);
            resDict.setItem(COSName.FONT, fontDict);
            final COSDictionary fd = fontDict;
            List<COSName> fontNames = new ArrayList<>(fontDict.keySet());
            for (COSName name : fontNames) {
                if (!ca.referencedFontNames().contains(name.getName())) {
                    fd.removeItem(name);
                    LOG.fine(() -> "Removed unused font: " + name.getName());
                }
            }
        }
    }

    /**
     * Recursively processes a Form XObject by looking up its own resource container analysis
     * and delegating to {@link #processResourceContainer}.
     *
     * @param form the Form XObject to process
     */
    private void processFormXObject(PDFormXObject form) throws IOException {
        // Guard against infinite recursion for self-referencing or mutually-referencing forms
        if (!currentProcessedForms.add(form.getCOSObject())) {
            return;
        }
        PDResources resources = form.getResources();
        if (resources == null) {
            return;
        }

        ContainerAnalysis ca = currentContainerAnalyses.getOrDefault(form.getCOSObject(), ContainerAnalysis.UNKNOWN);

        resources = new PDResources(new COSDictionary(resources.getCOSObject()));
        // The form's /Resources is replaced with a private copy so pruning here does not affect
        // other forms sharing the original dictionary.
        form.getCOSObject().setItem(COSName.RESOURCES, resources.getCOSObject());

        processResourceContainer(resources, ca, form.getBBox());
    }

    /**
     * Downscales, converts and/or re-encodes a single image XObject in place when the
     * result is smaller than the existing stream.
     * A given image object is processed at most once.
     * Depending on which of the following parts of image processing
     * (downscaling, colour space conversion, JPEG recompression) is necessary the resulting image will be
     * JPEG-encoded or losslessly encoded.
     *
     * @param name   the resource name in the resource dictionary
     * @param image  the image XObject
     * @param fallbackBBox bounding box used for DPI fallback when no rendered size is known
     */
    private void processImage(COSName name, PDImageXObject image, PDRectangle fallbackBBox) throws IOException {
        // Guard against processing the same image more than once (shared across pages/forms).
        if (!currentProcessedImages.add(image.getCOSObject())) {
            // Each image is processed once per run, keyed by object identity, so shared images are
            // neither re-encoded twice nor judged again after downscaling.
            return;
        }

        int imgWidth  = image.getWidth();
        int imgHeight = image.getHeight();

        // Skip images without valid dimensions.
        if (imgWidth <= 0 || imgHeight <= 0) {
            return;
        }

        // CCITT- and JBIG2-encoded images are left untouched, and so are stencil masks, whose
        // decoded gray pixels cannot be stored back as a mask painted in the fill colour.
        if (isBitonalFormat(image) || image.isStencil()) {
            return;
        }

        // Strip embedded Metadata stream
        image.getCOSObject().removeItem(COSName.getPDFName("Metadata"));

        double currentDpi = resolveCurrentDpi(image, fallbackBBox, imgWidth, imgHeight, currentPageImageSizes);

        // The 5% tolerance avoids re-encoding images that are only marginally above target, e.g.
        // at 144 DPI only images above 151.2 DPI are downscaled.
        boolean needsDownscale = currentDpi > targetDpi * 1.05;
        boolean needsGrayscale = convertToGrayscale && !isGrayscale(image);

        // Any JPEG quality strictly between 0 and 1 triggers a re-encode attempt.
        boolean needsJpgReencode = jpegQuality > 0 && jpegQuality < 1;

        boolean needsRecompress = needsDownscale || needsGrayscale || needsJpgReencode || canImproveCompression(image);
        if (!needsRecompress) {
            return;
        }

        // Decode the image; images that cannot be decoded are skipped.
        BufferedImage bi;
        try {
            bi = image.getImage();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Cannot decode image " + name.getName() + "; skipping", e);
            return;
        }

        // Apply grayscale conversion if requested
        if (needsGrayscale) {
            bi = toGrayscale(bi);
        }

        // Downscale to targetDpi while preserving aspect ratio
        if (needsDownscale) {
            // Example: an image at 600 DPI with target 144 scales by 0.24, so 2480 x 3508 pixels
            // becomes 595 x 842.
            double scale = (double) targetDpi / currentDpi;
            // Math.max(1, ...) keeps each dimension at least 1 pixel, so very small or heavily
            // downscaled images never produce a zero-sized BufferedImage.
            int newW = Math.max(1, (int) Math.round(imgWidth  * scale));
            int newH = Math.max(1, (int) Math.round(imgHeight * scale));
            bi = scaleImage(bi, newW, newH);
            LOG.fine(() -> String.format("Downscaled image %s from %.0f DPI to %d DPI (%dx%d → %dx%d)",
                    name.getName(), currentDpi, targetDpi, imgWidth, imgHeight, newW, newH));
        }

        // Re-encode and replace the image stream in-place so that references to the
        // existing image object stay valid.
        SourceSMaskType sMaskType = resolveSourceSMaskType(image);
        // Re-encoding registers new objects in the document, but only their bytes and keys are
        // copied into the existing stream, so every existing reference to the image stays valid.
        PDImageXObject replacement = reencodeImage(currentDoc, bi, name.getName(), isJpeg(image), sMaskType,
                needsDownscale, needsGrayscale);
        if (replacement != null) {
            // Skip the replacement if the new stream (data + SMask) would not be smaller than the
            // existing stream.  In that case keep the original data intact — only the
            // Metadata entry was stripped above.
            long existingSize = image.getCOSObject().getLength() + sMaskStreamLength(image);
            long replacementSize = replacement.getCOSObject().getLength() + sMaskStreamLength(replacement);
            if (replacementSize >= existingSize) {
                LOG.fine(() -> String.format("Skipping reencode of %s: new stream (%d bytes) >= existing (%d bytes)",
                        name.getName(), replacementSize, existingSize));
                return;
            }
            replaceImageStream(image, replacement);
        }
    }

    /**
     * Describes the type of SMask (soft mask) present on the source image.
     */
    private enum SourceSMaskType { NONE, GRAYSCALE, BITONAL }

    /**
     * Resolves the SMask type attached to the given image, inspecting the /BitsPerComponent
     * of the SMask stream directly (1 bit → bitonal, otherwise grayscale).
     *
     * @param image the image to inspect
     * @return the SMask type
     */
    private static SourceSMaskType resolveSourceSMaskType(PDImageXObject image) {
        COSBase smaskBase = image.getCOSObject().getItem(COSName.getPDFName("SMask"));
        if (smaskBase == null) {
            return SourceSMaskType.NONE;
        }
        if (smaskBase instanceof COSObject cosObj) {
            smaskBase = cosObj.getObject();
        }
        if (smaskBase instanceof COSStream smaskStream) {
            int bpc = smaskStream.getInt(COSName.BITS_PER_COMPONENT, 8);
            // A missing /BitsPerComponent defaults to 8, so such masks count as grayscale.
            return bpc <= 1 ? SourceSMaskType.BITONAL : SourceSMaskType.GRAYSCALE;
        }
        return SourceSMaskType.NONE;
    }

    /**
     * Returns {@code true} if the image's primary filter is DCTDecode (JPEG).
     *
     * @param image the image to inspect
     * @return true if the image is JPEG-encoded
     */
    private static boolean isJpeg(PDImageXObject image) {
        COSBase filter = image.getCOSObject().getItem(COSName.FILTER);
        if (filter instanceof COSName n) {
            return "DCTDecode".equals(n.getName());
        }
        if (filter instanceof COSArray arr && arr.size() > 0) {
            COSBase first = arr.getObject(0);
            return first instanceof COSName fn && "DCTDecode".equals(fn.getName());
        }
        return false;
    }

    /**
     * Runs {@link PageAnalyzer} on the given page to collect rendered image sizes
     * and resource reference data, then merges the results into the per-compress
     * accumulators. The page content and resources are not modified by analysis.
     *
     * @param page the page to analyse
     */
    private void analysePage(PDPage page) {
        try {
            PageAnalyzer analyser = new PageAnalyzer(page);
            analyser.processPage(page);

            analyser.getContainerAnalyses().forEach((key, ca) -> {
                currentContainerAnalyses.merge(key, ca, ContainerAnalysis::merge);
                ca.imageSizes().forEach((k, v) -> currentPageImageSizes.merge(k, v, Size::merge));
            });

            analyser.getFontGlyphData().forEach((font, data) ->
                    currentFontGlyphData
                            .computeIfAbsent(font, k -> new FontGlyphData())
                            .merge(data));
        } catch (Exception e) {
            // Analysis failure is non-fatal: image / stream / metadata passes still run.
            // Only dead-resource removal is skipped for this page — UNKNOWN means every
            // XObject and font entry is kept as-is.
            LOG.log(Level.FINE, "Page analysis failed; image processing continues but " +
                    "unused-resource removal is skipped", e);
            currentContainerAnalyses.put(page.getCOSObject(), ContainerAnalysis.UNKNOWN);
        }
    }

    // -----------------------------------------------------------------------
    // Private helper types
    // -----------------------------------------------------------------------

    /** Rendered size of an image in PDF points (1/72 inch). */
    private record Size(double width, double height) {
        Size merge(Size other) {
            return new Size(Math.max(width, other.width), Math.max(height, other.height));
        }
    }

    /**
     * Resource-usage analysis results for one resource container (a page or a Form XObject).
     * All maps/sets are keyed by COS object identity (for images), or are sets of resource
     * names directly referenced in the content streams (for XObjects and fonts).
     * A {@code UNKNOWN} instance has {@code null} referenced-name sets and means that all
     * resources in the container must be kept (conservative fallback when analysis fails).
     */
    private record ContainerAnalysis(
            Map<COSBase, Size>           imageSizes,
            Set<String>                  referencedXObjectNames,  // null = UNKNOWN (keep all)
            Set<String>                  referencedFontNames,     // null = UNKNOWN (keep all)
            Map<PDFont, FontGlyphData>   fontGlyphData
    ) {
        /** Sentinel: keep everything in this container. */
        static final ContainerAnalysis UNKNOWN = new ContainerAnalysis(
                new IdentityHashMap<>(), null, null, new HashMap<>());

        /**
         * Merges two container analysis results into one.
         * Uses {@code max} for each image width/height pair (same logic as the image-size merge).
         * If either side has unknown XObject names, the result is UNKNOWN.
         */
        ContainerAnalysis merge(ContainerAnalysis other) {
            // Image sizes are merged before the UNKNOWN check, but the UNKNOWN result drops them;
            // the document-wide image size map is filled separately in analysePage, so DPI
            // estimation does not depend on this merged copy.
            Map<COSBase, Size> mergedImages = new IdentityHashMap<>(imageSizes);
            other.imageSizes.forEach((k, v) -> mergedImages.merge(k, v, Size::merge));
            // One UNKNOWN side makes the whole merge UNKNOWN, so a container whose analysis failed
            // on any page never has resources removed, even if another page analysed it fully.
            if (referencedXObjectNames == null || other.referencedXObjectNames == null) {
                return UNKNOWN;
            }
            Set<String> mergedXObj = new HashSet<>(referencedXObjectNames);
            mergedXObj.addAll(other.referencedXObjectNames);
            Set<String> mergedFonts = new HashSet<>(referencedFontNames);
            mergedFonts.addAll(other.referencedFontNames);
            Map<PDFont, FontGlyphData> mergedGlyphs = new HashMap<>(fontGlyphData);
            other.fontGlyphData.forEach((font, data) ->
                    mergedGlyphs.computeIfAbsent(font, k -> new FontGlyphData()).merge(data));
            return new ContainerAnalysis(mergedImages, mergedXObj, mergedFonts, mergedGlyphs);
        }
    }

    /**
     * Collects glyph codes emitted for a single {@link PDFont} during page rendering.
     *
     * <p>All glyph codes are collected unconditionally from every page and Form XObject
     * that references this font.  A font is subsetted only if its glyph set is non-empty
     * after aggregating all occurrences across the entire document.</p>
     */
    private static final class FontGlyphData {

        /**
         * The raw character codes that were rendered, accumulated across all pages
         * and Form XObjects that use this font.
         */
        final Set<Integer> codes = new TreeSet<>();

        void add(int code) { codes.add(code); }

        void merge(FontGlyphData other) {
            codes.addAll(other.codes);
        }

        /**
         * Returns {@code true} if at least one glyph code was recorded for this font.
         * Any font with a non-empty glyph set is subsettable.
         */
        boolean isSubsettable() {
            return !codes.isEmpty();
        }
    }

    /**
     * Estimates the on-page DPI of an image.
     * Primary source is the rendered size reported by {@link PageAnalyzer}.
     * If that is unavailable, falls back to using the container bounding box as a
     * geometric estimate.
     *
     * @param image        the image to measure
     * @param fallbackBBox bounding box used for geometric estimation when rendered size is {@code null}
     * @param imgWidth     raw pixel width of the image
     * @param imgHeight    raw pixel height of the image
     * @param imageRenderedSizes map of COS objects to rendered sizes
     * @return estimated on-page DPI
     */
    private double resolveCurrentDpi(PDImageXObject image, PDRectangle fallbackBBox,
                                      int imgWidth, int imgHeight,
                                      Map<COSBase, Size> imageRenderedSizes) {
        if (imageRenderedSizes != null) {
            Size size = imageRenderedSizes.get(image.getCOSObject());
            if (size != null && size.width() > 0 && size.height() > 0) {
                // Rendered sizes are in points, so dividing by 72 gives inches; a 1000-pixel image
                // drawn 360 points wide is 1000 / 5 = 200 DPI.
                double renderedWidthInch  = size.width()  / 72.0;
                double renderedHeightInch = size.height() / 72.0;

                double dpiX = imgWidth  / renderedWidthInch;
                double dpiY = imgHeight / renderedHeightInch;
                
                // Return the smaller/limiting DPI (handles non-uniform stretch)
                return Math.min(dpiX, dpiY);
            }
        }

        // Fall back to the content stream bounding box as a geometric estimate
        if (fallbackBBox != null && fallbackBBox.getWidth() > 0 && fallbackBBox.getHeight() > 0) {
            LOG.fine("Using fallback BBox DPI for image.");
            double widthInch  = fallbackBBox.getWidth()  / 72.0;
            double heightInch = fallbackBBox.getHeight() / 72.0;
            double dpiX = imgWidth  / widthInch;
            double dpiY = imgHeight / heightInch;
            return Math.min(dpiX, dpiY);
        }

        // No DPI information available — do not downscale
        return 0.0;
    }

    /**
     * Returns {@code true} if the image is single-component (1 colour component per pixel).
     * This covers all three PDF gray colour spaces: {@code DeviceGray}, {@code CalGray},
     * and a single-component {@code ICCBased} profile.
     *
     * @param image the image to inspect
     * @return {@code true} if the image has a single colour component per pixel
     */
    private boolean isGrayscale(PDImageXObject image) {
        try {
            return image.getColorSpace() != null && !(image.getColorSpace() instanceof PDIndexed) &&
                    image.getColorSpace().getNumberOfComponents() == 1;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean canImproveCompression(PDImageXObject image) {
        COSBase filter = image.getCOSObject().getItem(COSName.FILTER);

        if (filter == null) {
            // RAW
            return true;
        }

        String filterName = "";
        if (filter instanceof COSName name) {
            filterName = name.getName();
        } else if (filter instanceof COSArray arr && arr.size() > 0) {
            COSBase first = arr.getObject(0);
            if (first instanceof COSName firstName) {
                filterName = firstName.getName();
            }
        }

        // Lossy images are assumed to be already effectively compressed.
        if (filterName.equals("DCTDecode") || filterName.equals("JPXDecode")) {
            return false;
        }

        // FlateDecode with the PNG predictor (15) is assumed to be already well compressed.
        if (filterName.equals("FlateDecode")) {
            COSBase dp = image.getCOSObject().getItem(COSName.DECODE_PARMS);
            if (dp instanceof COSDictionary dpDict) {
                int predictor = dpDict.getInt(COSName.getPDFName("Predictor"), 1);
                // Predictor 15 selects optimum PNG prediction; such streams are assumed already
                // compact and only re-encoded for another reason.
                if (predictor == 15) {
                    return false;
                }
            }
        }

        return true;
    }

    private boolean isBitonalFormat(PDImageXObject image) {
        COSBase filter = image.getCOSObject().getItem(COSName.FILTER);
        if (filter instanceof COSName name) {
            String fn = name.getName();
            return fn.equals("CCITTFaxDecode") || fn.equals("JBIG2Decode");
        }
        if (filter instanceof COSArray arr && arr.size() > 0) {
            COSBase first = arr.getObject(0);
            if (first instanceof COSName firstName) {
                String fn = firstName.getName();
                return fn.equals("CCITTFaxDecode") || fn.equals("JBIG2Decode");
            }
        }
        return false;
    }

    /**
     * Converts a (possibly color) {@link BufferedImage} to an 8-bit grayscale image; a source
     * with alpha becomes a gray-valued ARGB image that keeps its alpha.
     * Returns the image unchanged if it is already grayscale.
     *
     * @param src the source image to convert
     * @return 8-bit grayscale image, or a gray-valued ARGB image for sources with alpha
     */
    private BufferedImage toGrayscale(BufferedImage src) {
        if (src.getType() == BufferedImage.TYPE_BYTE_GRAY) {
            return src;
        }
        BufferedImage gray = new BufferedImage(
                src.getWidth(), src.getHeight(),
                BufferedImage.TYPE_BYTE_GRAY);
        new ColorConvertOp(
                ColorSpace.getInstance(ColorSpace.CS_GRAY),
                null).filter(src, gray);
        if (src.getColorModel().hasAlpha()) {
            int w = src.getWidth();
            int h = src.getHeight();
            int[] argb = src.getRGB(0, 0, w, h, null, 0, w);
            int[] grayRgb = gray.getRGB(0, 0, w, h, null, 0, w);
            for (int i = 0; i < argb.length; i++) {
                argb[i] = (argb[i] & 0xFF000000) | (grayRgb[i] & 0x00FFFFFF);
            }
            BufferedImage withAlpha = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            withAlpha.setRGB(0, 0, w, h, argb, 0, w);
            return withAlpha;
        }
        return gray;
    }

    /**
     * Scales {@code src} to {@code targetW} × {@code targetH} pixels using a
     * two-pass approach:
     * while the intermediate image is still more than twice the target it is halved
     * using bilinear interpolation for bulk work, then a final pass
     * is done using bicubic interpolation for best quality.
     *
     * @param src     source image
     * @param targetW target width in pixels
     * @param targetH target height in pixels
     * @return scaled image
     */
    private static BufferedImage scaleImage(BufferedImage src, int targetW, int targetH) {
        BufferedImage current = src;
        int curW = src.getWidth();
        int curH = src.getHeight();

        // Step 1: successive 50% bilinear steps while we are more than 2× the target
        while (curW > targetW * 2 || curH > targetH * 2) {
            // Each halving step is clamped at the target, so the loop always ends and the last
            // step never goes below the requested size.
            int nextW = Math.max(targetW, curW / 2);
            int nextH = Math.max(targetH, curH / 2);
            // current.getType() can be TYPE_CUSTOM (0) for some decoded images, which the
            // BufferedImage constructor rejects, so scalableType maps it to a standard type.
            BufferedImage tmp = new BufferedImage(nextW, nextH, scalableType(current));
            Graphics2D g = tmp.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(current, 0, 0, nextW, nextH, null);
            g.dispose();
            current = tmp;
            curW = nextW;
            curH = nextH;
        }

        // Step 2: final high-quality bicubic pass to the exact target size
        if (curW == targetW && curH == targetH) {
            return current;
        }
        // src.getType() has the same restriction as above and is mapped the same way.
        BufferedImage scaled = new BufferedImage(targetW, targetH, scalableType(src));
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(current, 0, 0, targetW, targetH, null);
        g.dispose();
        return scaled;
    }

    /** Returns the image type, or a standard RGB/ARGB type if the image type is TYPE_CUSTOM. */
    private static int scalableType(BufferedImage img) {
        int type = img.getType();
        if (type != BufferedImage.TYPE_CUSTOM) {
            return type;
        }
        return img.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
    }

    /**
     * Encodes a {@link BufferedImage} as either a JPEG
     * or a lossless PDImageXObject, depending on which is considered more efficient.
     *
     * <p>Format selection order for images without alpha:</p>
     * <ol>
     *   <li><b>Monochrome image</b> ({@code BufferedImage.TYPE_BYTE_GRAY}): lossless
     *       {@code FlateDecode} to avoid the blockiness JPEG introduces at hard
     *       edges (text, lines, barcodes).</li>
     *   <li><b>Source was JPEG</b> ({@code sourceWasJpeg == true}): estimate the
     *       uncompressed size as {@code width × height × channels}; if the JPEG output exceeds
     *       40% of that, lossless encoding is tried as well and the smaller
     *       result is returned. Otherwise the JPEG is kept directly.</li>
     *   <li><b>Source was lossless</b>: if the lossless encoding exceeds 15% of the estimated
     *       uncompressed size, the image is likely photographic — JPEG is tried too and the
     *       smaller result is picked. Otherwise lossless encoding is used.</li>
     * </ol>
     * <p>Images with alpha are encoded losslessly; if the source was JPEG with a grayscale
     * SMask, a JPEG image with a lossless SMask is also tried and the smaller one wins.</p>
     *
     * @param doc        the document used to register both XObjects
     * @param bi         the image to encode
     * @param debugName  resource name used only for log messages
     * @param sourceWasJpeg {@code true} if the original PDF image used DCTDecode (JPEG)
     * @return the chosen encoded {@link PDImageXObject}, or {@code null} if encoding fails
     */
    private PDImageXObject reencodeImage(PDDocument doc,
                                          BufferedImage bi,
                                          String debugName,
                                          boolean sourceWasJpeg,
                                          SourceSMaskType sourceSMask,
                                          boolean wasDownscaled,
                                          boolean wasGrayscaled) throws IOException {

        // ── Grayscale images avoid lossy JPEG ───────────────────────────────────────
        // JPEG blocking artefacts degrade text and line art, so grayscale images are
        // always encoded losslessly.
        boolean hasAlpha = bi.getColorModel().hasAlpha();
        if (!hasAlpha) {
            // Only TYPE_BYTE_GRAY counts as gray here; a single-component image of another type
            // takes the colour path and may be JPEG-encoded.
            boolean isGrayBufferedImage = bi.getType() == BufferedImage.TYPE_BYTE_GRAY;
            if (isGrayBufferedImage) {
                try {
                    return LosslessFactory.createFromImage(doc, bi);
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Lossless encode failed for " + debugName, e);
                    return null;
                }
            }

            // ── Non-grayscale path ─────────────────────────────────────────────────────
            long rawBytes = (long) bi.getWidth() * bi.getHeight()
                    * bi.getColorModel().getNumColorComponents();

            if (sourceWasJpeg) {
                // ── Source was JPEG: photo heuristic ───────────────────────────────────
                // If the JPEG result exceeds 40% of the uncompressed size, also try
                // lossless and keep whichever is smaller.  Otherwise keep the JPEG
                // directly to avoid the extra encode cost.
                PDImageXObject jpegCandidate = null;
                try {
                    jpegCandidate = jpegQuality > 0f ? JPEGFactory.createFromImage(doc, bi, jpegQuality) : null;
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "JPEG encode failed for " + debugName, e);
                }
                long jpegSize = jpegCandidate != null
                        ? jpegCandidate.getCOSObject().getLength()
                        : Long.MAX_VALUE;

                // Example: a 1000 x 1000 RGB image has rawBytes 3,000,000. A JPEG above 1,200,000
                // bytes also triggers a lossless attempt.
                if (jpegSize > rawBytes * 0.40) {
                    PDImageXObject losslessCandidate = null;
                    try {
                        losslessCandidate = LosslessFactory.createFromImage(doc, bi);
                    } catch (Exception e) {
                        LOG.log(Level.WARNING, "Lossless encode failed for " + debugName, e);
                    }
                    long losslessSize = losslessCandidate != null
                            ? losslessCandidate.getCOSObject().getLength()
                            : Long.MAX_VALUE;
                    if (losslessSize < jpegSize) {
                        LOG.fine(() -> String.format(
                                "Chose lossless for %s (%d bytes) over JPEG (%d bytes) [photo heuristic]",
                                debugName, losslessSize, jpegSize));
                        return losslessCandidate;
                    }
                }
                // Both encoders may fail. Long.MAX_VALUE means "no candidate", so null is returned
                // and the caller keeps the original image.
                if (jpegSize == Long.MAX_VALUE) return null;
                return jpegCandidate;

            } else {
                // ── Source was lossless ────────────────────────────────────────────────────
                // Try lossless first.  If it exceeds 15% of the uncompressed size the image is
                // likely photographic in nature — also try JPEG and keep whichever is smaller.
                PDImageXObject losslessCandidate = null;
                try {
                    losslessCandidate = LosslessFactory.createFromImage(doc, bi);
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Lossless encode failed for " + debugName, e);
                }
                long losslessSize = losslessCandidate != null
                        ? losslessCandidate.getCOSObject().getLength()
                        : Long.MAX_VALUE;

                // Example: for the same 3,000,000-byte raw estimate, lossless output above 450,000
                // bytes also triggers a JPEG attempt, and the smaller result wins.
                if (losslessSize > rawBytes * 0.15) {
                    PDImageXObject jpegCandidate = null;
                    try {
                        jpegCandidate = jpegQuality > 0f ? JPEGFactory.createFromImage(doc, bi, jpegQuality) : null;
                    } catch (Exception e) {
                        LOG.log(Level.WARNING, "JPEG encode failed for " + debugName, e);
                    }
                    long jpegSize = jpegCandidate != null
                            ? jpegCandidate.getCOSObject().getLength()
                            : Long.MAX_VALUE;
                    if (jpegSize < losslessSize) {
                        LOG.fine(() -> String.format(
                                "Chose JPEG for %s (%d bytes) over lossless (%d bytes) [lossless heuristic]",
                                debugName, jpegSize, losslessSize));
                        return jpegCandidate;
                    }
                }
                if (losslessSize == Long.MAX_VALUE) return null;
                LOG.fine(() -> String.format("Chose lossless for %s (%d bytes) [lossless source]",
                            debugName, losslessSize));
                return losslessCandidate;
            }
        }

        // ── Alpha-channel image path ───────────────────────────────────────────────
        // Lossless is always tried.  Only when the source was JPEG with a grayscale SMask
        // is a JPEG image plus a lossless gray SMask tried as well; the smaller encoding wins.
        // Otherwise the lossless candidate is returned directly.


        boolean canTryJpegPlusMask = sourceWasJpeg && 
                (
                        (sourceSMask == SourceSMaskType.GRAYSCALE) && jpegQuality > 0f
                );
        PDImageXObject pngCandidate = null;
        try {
            pngCandidate = LosslessFactory.createFromImage(doc, bi);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Lossless encode failed for " + debugName, e);
        }
        if (!canTryJpegPlusMask) {
            return pngCandidate;
        }

        PDImageXObject jpegCandidate = null;
        try {
            BufferedImage rgbBi = toOpaqueWithoutAlpha(bi);
            jpegCandidate = JPEGFactory.createFromImage(doc, rgbBi, jpegQuality);
            BufferedImage alphaMask = extractAlphaMask(bi);
            PDImageXObject smaskImage = LosslessFactory.createFromImage(doc, alphaMask);
            jpegCandidate.getCOSObject().setItem(
                    COSName.getPDFName("SMask"), smaskImage.getCOSObject());
        } catch (Exception e) {
            LOG.log(Level.WARNING, "JPEG+SMask encode failed for " + debugName + ": " + e.getMessage(), e);
            // On any failure in the JPEG+SMask chain the half-built candidate is discarded, so it
            // can never win the size comparison with a missing mask.
            jpegCandidate = null;
        }

        // Pick whichever is smaller (account for SMask stream sizes)
        long pngSize  = pngCandidate  != null
                ? pngCandidate.getCOSObject().getLength() + sMaskStreamLength(pngCandidate)
                : Long.MAX_VALUE;
        long jpegSize = jpegCandidate != null
                ? jpegCandidate.getCOSObject().getLength() + sMaskStreamLength(jpegCandidate)
                : Long.MAX_VALUE;

        if (pngSize == Long.MAX_VALUE && jpegSize == Long.MAX_VALUE) {
            return null;
        }
        if (jpegSize < pngSize) {
            LOG.fine(() -> String.format("Chose JPEG+SMask for %s (%d bytes) over PNG (%d bytes)",
                    debugName, jpegSize, pngSize));
            return jpegCandidate;
        }
        LOG.fine(() -> String.format("Chose PNG for %s (%d bytes) over JPEG+SMask (%d bytes)",
                debugName, pngSize, jpegSize));
        return pngCandidate;
    }

    /**
     * Returns a copy of {@code src} without alpha, composited on white: TYPE_BYTE_GRAY for
     * single-component sources, otherwise TYPE_INT_RGB.
     */
    private static BufferedImage toOpaqueWithoutAlpha(BufferedImage src) {
        boolean gray = src.getColorModel().getNumColorComponents() == 1;
        int type = gray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB;
        BufferedImage opaque = new BufferedImage(src.getWidth(), src.getHeight(), type);
        Graphics2D g = opaque.createGraphics();
        // Filling with white first means transparent pixels become white in the JPEG base; the
        // separate SMask restores the transparency.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, src.getWidth(), src.getHeight());
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return opaque;
    }

    /** Extracts the alpha channel of {@code src} as a TYPE_BYTE_GRAY image. */
    private static BufferedImage extractAlphaMask(BufferedImage src) {
        int w = src.getWidth();
        int h = src.getHeight();
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        int[] pixels = src.getRGB(0, 0, w, h, null, 0, w);
        // w * h is int arithmetic; it matches the length of the getRGB array, so both overflow
        // together for extremely large images.
        byte[] gray = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // getRGB returns ARGB ints, so the top byte (>>> 24) is alpha; this becomes the gray
            // value of the mask, where 0 is fully transparent.
            gray[i] = (byte) ((pixels[i] >>> 24) & 0xFF);
        }
        mask.getRaster().setDataElements(0, 0, w, h, gray);
        return mask;
    }

    /**
     * Returns the length (in bytes) of the SMask stream embedded in {@code image},
     * or 0 if there is no SMask stream.
     */
    private static long sMaskStreamLength(PDImageXObject image) {
        COSBase smaskBase = image.getCOSObject().getItem(COSName.getPDFName("SMask"));
        if (smaskBase == null) {
            return 0L;
        }
        if (smaskBase instanceof COSObject cosObj) {
            smaskBase = cosObj.getObject();
        }
        if (smaskBase instanceof COSStream smaskStream) {
            long len = smaskStream.getLength();
            return len > 0 ? len : 0L;
        }
        return 0L;
    }

    /**
     * Replaces the encoded data and key image-dict entries of {@code existing}
     * with those from {@code replacement}, so that all references to the existing
     * image object now point at the re-encoded data.
     *
     * @param existing    the image XObject whose stream is updated in-place
     * @param replacement a freshly encoded XObject to copy stream bytes and keys from
     * @throws IOException if reading from {@code replacement} or writing to {@code existing} fails
     */
    private void replaceImageStream(PDImageXObject existing, PDImageXObject replacement) throws IOException {
        COSStream existingStream    = existing.getCOSObject();
        COSStream replacementStream = replacement.getCOSObject();

        // Read the encoded bytes from the replacement.
        byte[] data;
        try (InputStream is = replacementStream.createRawInputStream()) {
            data = is.readAllBytes();
        }

        // Sync the image-dictionary keys that describe the encoded data.
        for (COSName key : List.of(COSName.WIDTH, COSName.HEIGHT, COSName.COLORSPACE,
                                   COSName.BITS_PER_COMPONENT, COSName.FILTER, COSName.DECODE_PARMS,
                                   COSName.DECODE, COSName.MASK)) {
            COSBase val = replacementStream.getItem(key);
            if (val != null) {
                existingStream.setItem(key, val);
            } else {
                existingStream.removeItem(key);
            }
        }

        // Write the encoded bytes unchanged into the existing stream.
        try (OutputStream os = existingStream.createRawOutputStream()) {
            os.write(data);
        }

        // Propagate the SMask reference from the replacement so that the correct soft-mask
        // compound (or lack thereof) is applied.  If the replacement has no SMask, remove
        // any stale SMask from the original.
        COSName smaskKey = COSName.getPDFName("SMask");
        COSBase replacementSMask = replacementStream.getItem(smaskKey);
        if (replacementSMask != null) {
            existingStream.setItem(smaskKey, replacementSMask);
        } else {
            existingStream.removeItem(smaskKey);
        }

        // Strip any embedded /Metadata stream from the image dict.
        existingStream.removeItem(COSName.getPDFName("Metadata"));

        // If the replacement was FlateDecode-only, mark it optimal so the stream pass does
        // not attempt redundant recompression.
        if (isOnlyFlateFilter(existingStream.getItem(COSName.FILTER))
                && existingStream.getItem(COSName.DECODE_PARMS) == null) {
            if (currentOptimalStreams != null) {
                currentOptimalStreams.add(existingStream);
            }
        }
    }

    // -----------------------------------------------------------------------
    // Structural cleanup — orphaned objects
    // -----------------------------------------------------------------------

    /**
     * Removes orphaned {@code /Page} entries from the page tree.
     * Walks the page tree via {@link COSDictionary} kids and removes any
     * {@code /Page} dictionary that is not a registered page.
     *
     * @param doc the document to clean
     */
    private void removeOrphanedObjects(PDDocument doc) {
        try {
            // Collect the COS dictionaries of all registered (live) pages.
            Set<COSDictionary> livePages = new HashSet<>();
            for (PDPage page : doc.getPages()) {
                livePages.add(page.getCOSObject());
            }

            // Walk the page tree from the root /Pages node, removing orphaned kids.
            // /Count is kept consistent via the removal tally.
            COSDictionary pagesNode = doc.getDocumentCatalog().getCOSObject()
                    .getCOSDictionary(COSName.PAGES);
            if (pagesNode != null) {
                removeOrphanedKids(pagesNode, livePages);
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Orphan removal encountered an error", e);
        }
    }

    /**
     * Removes orphaned {@code /Page} kids from a single {@code /Pages} node and
     * recurses into any {@code /Pages} subtrees. A kid that is a {@code /Page}
     * dictionary not present in {@code livePages} is an orphan and is removed;
     * all other kids are kept. The {@code /Count} of this node is decremented by
     * the number of removals performed in its subtree.
     *
     * @param pagesNode the {@code /Pages} node to prune
     * @param livePages the set of COS dictionaries for all pages still in the document
     * @return the number of orphaned pages removed in this subtree
     */
    private int removeOrphanedKids(COSDictionary pagesNode, Set<COSDictionary> livePages) {
        COSArray kids = pagesNode.getCOSArray(COSName.KIDS);
        if (kids == null) {
            return 0;
        }

        int removed = 0;
        List<COSBase> toRemove = new ArrayList<>();

        for (int i = 0; i < kids.size(); i++) {
            COSBase kid = kids.getObject(i);
            if (!(kid instanceof COSDictionary dict)) {
                continue;
            }
            COSBase type = dict.getItem(COSName.TYPE);
            // Only direct /Page kids missing from the live page list are dropped; intermediate
            // /Pages nodes are kept and searched recursively.
            if (COSName.PAGE.equals(type)) {
                // If it looks like a page but isn't in the known tree, mark for removal.
                if (!livePages.contains(dict)) {
                    // kids.get(i) keeps the indirect reference as stored in the array, so
                    // remove(item) below matches the array entry and not the resolved dictionary.
                    toRemove.add(kids.get(i));
                    removed++;
                    LOG.fine("Removed orphaned /Page kid from /Pages node.");
                }
            } else if (COSName.PAGES.equals(type)) {
                // Recurse into subtrees; their removals also count against this node.
                removed += removeOrphanedKids(dict, livePages);
            }
        }

        // Removal is deferred until after the scan so that indexes stay valid while the array is
        // iterated.
        for (COSBase item : toRemove) {
            kids.remove(item);
        }

        if (removed > 0) {
            // Keep /Count consistent with the pruned subtree's leaf count.
            pagesNode.setInt(COSName.COUNT, pagesNode.getInt(COSName.COUNT) - removed);
        }

        return removed;
    }

    // -----------------------------------------------------------------------
    // Structural cleanup — font subsetting
    // -----------------------------------------------------------------------

    /**
     * Subsets embedded TrueType fonts of the current document to only the glyphs actually used.
     */
    private void subsetEmbeddedFonts() {
        Map<COSBase, PDFont> fontsByStream = new IdentityHashMap<>();
        Set<COSBase> visitedForms = Collections.newSetFromMap(new IdentityHashMap<>());

        // Walk all pages and Form XObjects to collect every font used anywhere.
        for (PDPage page : currentDoc.getPages()) {
            PDResources res = page.getResources();
            if (res == null) {
                continue;
            }
            collectFontsFromResources(res, fontsByStream, visitedForms);
        }

        for (Map.Entry<COSBase, PDFont> entry : fontsByStream.entrySet()) {
            PDFont font = entry.getValue();
            FontGlyphData data = currentFontGlyphData.get(font);
            if (data != null && data.isSubsettable()) {
                try {
                    subsetFont(currentDoc, font, data);
                } catch (Exception e) {
                    LOG.log(Level.FINE, "Font subsetting failed for '" + font.getName() + "': " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Collects all fonts from a single resource dictionary, recursing into Form XObjects
     * (using the visited set to avoid infinite loops).
     *
     * @param resources      the resource dictionary to scan
     * @param result         map accumulating COS object → PDFont pairs
     * @param visitedForms   set of already-visited Form XObject dicts (cycle guard)
     */
    private void collectFontsFromResources(PDResources resources,
                                            Map<COSBase, PDFont> result,
                                            Set<COSBase> visitedForms) {
        for (COSName name : resources.getFontNames()) {
            try {
                PDFont font = resources.getFont(name);
                if (font != null) {
                    result.putIfAbsent(font.getCOSObject(), font);
                }
            } catch (Exception ignored) {
            }
        }
        for (COSName name : resources.getXObjectNames()) {
            try {
                PDXObject xobj = resources.getXObject(name);
                if (xobj instanceof PDFormXObject form) {
                    if (form.getResources() != null
                            && visitedForms.add(form.getCOSObject())) {
                        collectFontsFromResources(form.getResources(), result, visitedForms);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Subsets a single embedded TrueType font if it passes all safety checks.
     *
     * @param doc   the document (used to create new COS streams)
     * @param font  the font to subset
     * @param data  the collected glyph data for this font
     */
    private void subsetFont(PDDocument doc, PDFont font, FontGlyphData data) throws IOException {
        String fontName = font.getName();

        // Skip fonts that are already subset (e.g. "XXXXXX+FontName").
        if (fontName != null && fontName.matches("[A-Z]{6}\\+.*")) {
            LOG.fine(() -> "Font '" + fontName + "' is already subset, skipping.");
            return;
        }

        if (font instanceof PDTrueTypeFont pdttf) {
            subsetSimpleTrueTypeFont(pdttf, data);
        } else if (font instanceof PDType0Font pdt0) {
            subsetType0Font(doc, pdt0, data);
        }
    }

    // ---- Simple TrueType (non-CID) font subsetting ----

    /**
     * Subsets a simple (non-CID) embedded TrueType font ({@code /FontFile2}).
     *
     * <p>Uses {@link PDTrueTypeFont#codeToGID(int)} to map character codes to GIDs, then
     * adds the corresponding Unicode code points to the subsetter via a reverse cmap
     * lookup so the TTFSubsetter can find the right glyphs in the subset font.</p>
     */
    private void subsetSimpleTrueTypeFont(PDTrueTypeFont font, FontGlyphData data) throws IOException {
        String fontName = font.getName();

        // Locate the FontFile2 embedded stream.
        COSDictionary fontDescriptor = font.getCOSObject().getCOSDictionary(COSName.FONT_DESC);
        if (fontDescriptor == null) {
            return;
        }
        COSBase val = fontDescriptor.getDictionaryObject(COSName.getPDFName("FontFile2"));
        if (!(val instanceof COSStream fontFileStream)) {
            // No embedded TrueType font (not embedded or not a TTF) — do NOT subset a CFF/OTF.
            return;
        }

        // Read the TTF bytes.
        byte[] ttfBytes;
        try (InputStream is = fontFileStream.createInputStream()) {
            ttfBytes = is.readAllBytes();
        }

        // Parse with fontbox.
        TrueTypeFont ttf;
        try {
            ttf = new TTFParser(true).parse(new RandomAccessReadBuffer(ttfBytes));
        } catch (Exception e) {
            LOG.log(Level.FINE, "Cannot parse TTF for '" + fontName + "'", e);
            return;
        }

        try {
            // ── Subsetting permission check ──
            if (!isSubsettingPermitted(ttf)) {
                LOG.fine(() -> "Skipping subset of '" + fontName + "': subsetting not permitted by OS/2 fsType");
                return;
            }

            // ── Resolve character codes → GIDs via PDFBox ──
            Set<Integer> gids = new HashSet<>();
            for (int code : data.codes) {
                int gid = font.codeToGID(code);
                // GID 0 is .notdef; skipping it keeps unmapped codes from pulling the notdef glyph
                // in as a "used" glyph.
                if (gid > 0) {
                    gids.add(gid);
                }
            }

            // ── Reverse cmap lookup: GID → lowest Unicode code point ──
            // The TTFSubsetter works with Unicode code points internally.
            Map<Integer, Integer> gidToUnicode = buildGidToUnicodeFromTtf(ttf, gids);

            // Collect the Unicode code points for the subsetter
            Set<Integer> unicodes = new TreeSet<>();
            for (int gid : gids) {
                var cp = gidToUnicode.get(gid);
                if (cp != null) {
                    unicodes.add(cp);
                }
            }

            // The empty check comes after the Unicode lookup, but the lookup has no side effects,
            // so returning here leaves the font unchanged.
            if (gids.isEmpty()) {
                return;
            }

            // ── Subset with fontbox's TTFSubsetter ──
            List<String> keepTables = Arrays.asList(
                    "head", "hhea", "loca", "maxp", "cvt ", "prep",
                    "glyf", "hmtx", "fpgm", "gasp", "cmap");

            TTFSubsetter subsetter = new TTFSubsetter(ttf, keepTables);
            // Glyphs are added both by Unicode and by GID; the explicit GIDs keep glyphs that have
            // no Unicode mapping in the cmap.
            subsetter.addAll(unicodes);
            // Keep ZWSP, ZWNJ, WJ and BOM as invisible glyphs.
            subsetter.forceInvisible(0x200B);
            subsetter.forceInvisible(0x200C);
            subsetter.forceInvisible(0x2060);
            subsetter.forceInvisible(0xFEFF);
            subsetter.addGlyphIds(gids);

            Map<Integer, Integer> gidToCid = subsetter.getGIDMap();

            String tag = getSubsetTag(gidToCid);
            subsetter.setPrefix(tag);

            ByteArrayOutputStream subsetOut = new ByteArrayOutputStream();
            try {
                subsetter.writeToStream(subsetOut);
            } catch (IllegalStateException e) {
                LOG.fine(() -> "Font '" + fontName + "': subset is empty, skipping.");
                return;
            }
            byte[] subsetBytes = subsetOut.toByteArray();
            // The subset is written only if it is strictly smaller than the original font program;
            // otherwise the font and its names stay untouched.
            if (subsetBytes.length >= ttfBytes.length) {
                return;
            }

            // ── Write subset back ──
            writeFontStream(fontFileStream, subsetBytes);

            // Update font names
            String newName = tag + fontName;
            font.getCOSObject().setName(COSName.BASE_FONT, newName);
            fontDescriptor.setName(COSName.FONT_NAME, newName);

            // Rebuild ToUnicode so PDF viewers can map codes back to Unicode
            // for text selection/search.
            rebuildToUnicodeSimple(currentDoc, font, data.codes, gidToUnicode);

            LOG.fine(() -> String.format(
                    "Subset simple font '%s': %d → %d bytes (%.0f%%)",
                    fontName, ttfBytes.length, subsetBytes.length,
                    100.0 * (ttfBytes.length - subsetBytes.length) / ttfBytes.length));

        } finally {
            ttf.close();
        }
    }

    // ---- Type0 (CIDFont) subsetting ----

    /**
     * Subsets a CIDFont ({@code /Type0}) TrueType font.
     *
     * <p>Only {@code Identity-H}/{@code Identity-V} encodings are supported, where
     * character codes are CIDs.  A new {@code /CIDToGIDMap} stream is written that
     * maps the used codes to the renumbered GIDs, and {@code /W} is rebuilt with only
     * the used CIDs.</p>
     *
     * <p>For other {@code Encoding} CMaps, the font is skipped.</p>
     */
    private void subsetType0Font(PDDocument doc, PDType0Font font, FontGlyphData data) throws IOException {
        String fontName = font.getName();

        // ── Only support Identity-H/V ──
        String encoding = font.getCOSObject().getNameAsString(COSName.ENCODING);
        if (!"Identity-H".equals(encoding) && !"Identity-V".equals(encoding)) {
            LOG.fine(() -> "Skipping subset of CIDFont '" + fontName
                    + "': unsupported encoding '" + encoding + "' (only Identity-H/V supported)");
            return;
        }

        COSArray descendants = font.getCOSObject().getCOSArray(COSName.DESCENDANT_FONTS);
        if (descendants == null || descendants.size() == 0) {
            return;
        }
        COSBase descObj = descendants.getObject(0);
        if (!(descObj instanceof COSDictionary cidFontDict)) {
            return;
        }

        // ── Locate embedded TrueType font stream ──
        COSDictionary fontDescriptor = cidFontDict.getCOSDictionary(COSName.FONT_DESC);
        if (fontDescriptor == null) {
            return;
        }
        COSStream fontFileStream = null;
        COSBase ff2 = fontDescriptor.getDictionaryObject(COSName.getPDFName("FontFile2"));
        if (ff2 instanceof COSStream s) {
            fontFileStream = s;
        }
        if (fontFileStream == null) {
            return;
        }

        // Read the TTF bytes.
        byte[] ttfBytes;
        try (InputStream is = fontFileStream.createInputStream()) {
            ttfBytes = is.readAllBytes();
        }

        TrueTypeFont ttf;
        try {
            ttf = new TTFParser(true).parse(new RandomAccessReadBuffer(ttfBytes));
        } catch (Exception e) {
            LOG.log(Level.FINE, "Cannot parse TTF for '" + fontName + "'", e);
            return;
        }

        try {
            // ── Subsetting permission check ──
            if (!isSubsettingPermitted(ttf)) {
                LOG.fine(() -> "Skipping subset of '" + fontName + "': subsetting not permitted by OS/2 fsType");
                return;
            }

            // ── Read existing CIDToGIDMap (if it is an explicit stream) ──
            COSBase existingCidToGidBase = cidFontDict.getDictionaryObject(COSName.getPDFName("CIDToGIDMap"));
            // Any non-stream CIDToGIDMap, including a missing entry or /Identity, is treated as
            // identity.
            boolean isIdentity = !(existingCidToGidBase instanceof COSStream);
            byte[] existingCidToGidBytes = null;
            if (!isIdentity) {
                try (InputStream is = ((COSStream) existingCidToGidBase).createInputStream()) {
                    existingCidToGidBytes = is.readAllBytes();
                }
            }

            // ── Resolve codes → old GIDs via PDFBox ──
            Map<Integer, Integer> codeToOldGid = new HashMap<>();
            for (int code : data.codes) {
                int gid = font.getDescendantFont().codeToGID(code);
                if (gid > 0) {
                    codeToOldGid.put(code, gid);
                }
            }
            if (codeToOldGid.isEmpty()) {
                return;
            }

            // ── Reverse cmap lookup: old GID → lowest Unicode code point ──
            Map<Integer, Integer> oldGidToUnicode = buildGidToUnicodeFromTtf(ttf, codeToOldGid.values());

            // Collect the Unicode code points for the subsetter
            Set<Integer> unicodeCodePoints = new HashSet<>();
            for (int oldGid : new HashSet<>(codeToOldGid.values())) {
                Integer cp = oldGidToUnicode.get(oldGid);
                if (cp != null) {
                    unicodeCodePoints.add(cp);
                }
            }

            // ── Subset with fontbox's TTFSubsetter ──
            List<String> keepTables = Arrays.asList(
                    "head", "hhea", "loca", "maxp", "cvt ", "prep",
                    "glyf", "hmtx", "fpgm", "gasp", "cmap");

            TTFSubsetter subsetter = new TTFSubsetter(ttf, keepTables);
            subsetter.addAll(unicodeCodePoints);
            // Keep ZWSP, ZWNJ, WJ and BOM as invisible glyphs.
            subsetter.forceInvisible(0x200B);
            subsetter.forceInvisible(0x200C);
            subsetter.forceInvisible(0x2060);
            subsetter.forceInvisible(0xFEFF);
            subsetter.addGlyphIds(new HashSet<>(codeToOldGid.values()));

            Map<Integer, Integer> gidToCid = subsetter.getGIDMap();
            // Reverse map: old GID → new GID (inverse of fontbox's newGID → oldGID)
            Map<Integer, Integer> oldGidToNewGid = new HashMap<>();
            // getGIDMap maps new GID to old GID, so inverting it gives the renumbering needed to
            // rewrite CIDToGIDMap.
            for (Map.Entry<Integer, Integer> e : gidToCid.entrySet()) {
                oldGidToNewGid.put(e.getValue(), e.getKey());
            }

            String tag = getSubsetTag(gidToCid);
            subsetter.setPrefix(tag);

            ByteArrayOutputStream subsetOut = new ByteArrayOutputStream();
            try {
                subsetter.writeToStream(subsetOut);
            } catch (IllegalStateException e) {
                LOG.fine(() -> "Font '" + fontName + "': subset is empty, skipping.");
                return;
            }
            byte[] subsetBytes = subsetOut.toByteArray();
            if (subsetBytes.length >= ttfBytes.length) {
                return;
            }

            // ── Build new CIDToGIDMap ──
            int maxCode = data.codes.stream().mapToInt(Integer::intValue).max().orElse(0);
            if (existingCidToGidBytes != null) {
                // An explicit map with N bytes covers N/2 codes; keeping at least that length
                // keeps codes that were never drawn addressable. They now map to GID 0.
                maxCode = Math.max(maxCode, existingCidToGidBytes.length / 2 - 1);
            }

            // 2 bytes per code × (maxCode+1) entries.
            int mapSize = maxCode + 1;
            // The array is zero-filled, so every code without a used mapping shows .notdef in the
            // subset font.
            byte[] newCidToGidBytes = new byte[mapSize * 2];  // fills with 0 (GID 0 = .notdef)

            // For each used code, encode the NEW GID (after TTFSubsetter renumbering).
            for (int code : data.codes) {
                if (code >= mapSize) continue;
                Integer oldGid = codeToOldGid.get(code);
                if (oldGid == null) continue;
                int newGid = oldGidToNewGid.getOrDefault(oldGid, 0);
                // CIDToGIDMap entries are 2-byte big-endian GIDs; code 65 at new GID 3 writes
                // bytes 0x00 and 0x03 at offsets 130 and 131.
                newCidToGidBytes[code * 2]     = (byte) (newGid >> 8);
                newCidToGidBytes[code * 2 + 1] = (byte) (newGid & 0xFF);
            }

            // Write a fresh CIDToGIDMap stream (replacing any existing Identity or map).
            COSStream newCidToGidStream = doc.getDocument().createCOSStream();
            try (OutputStream os = newCidToGidStream.createOutputStream(COSName.FLATE_DECODE)) {
                os.write(newCidToGidBytes);
            }
            cidFontDict.setItem(COSName.getPDFName("CIDToGIDMap"), newCidToGidStream);

            // Rebuild ToUnicode so PDF viewers can map codes back to Unicode
            // for text selection/search.
            rebuildToUnicode(doc, font, data.codes, oldGidToUnicode, codeToOldGid);

            // Rebuild /W array for used CIDs only.
            rebuildWidths(cidFontDict, data.codes);

            // Write the subset TTF.
            writeFontStream(fontFileStream, subsetBytes);

            // Update font names with the subset tag.
            font.getCOSObject().setName(COSName.BASE_FONT, tag + fontName);
            cidFontDict.setName(COSName.BASE_FONT, tag + fontName);
            fontDescriptor.setName(COSName.FONT_NAME, tag + fontName);

            LOG.fine(() -> String.format(
                    "Subset CIDFont '%s' (%s): %d → %d bytes (%.0f%%), CIDToGIDMap %d entries",
                    fontName, isIdentity ? "Identity" : "explicit CIDToGIDMap",
                    ttfBytes.length, subsetBytes.length,
                    100.0 * (ttfBytes.length - subsetBytes.length) / ttfBytes.length,
                    mapSize));

        } finally {
            ttf.close();
        }
    }

    /**
     * Generates a deterministic subset prefix tag from the GID map.
     * Format: {@code XXXXXX+} where X are uppercase letters.
     */
    private static String getSubsetTag(Map<Integer, Integer> gidToCid) {
        final String BASE25 = "BCDEFGHIJKLMNOPQRSTUVWXYZ";
        // The tag is derived from the GID map's hashCode, so the same subset always gets the same
        // tag; Math.abs on a long from an int hash cannot overflow.
        long num = gidToCid.hashCode();
        StringBuilder sb = new StringBuilder();
        do {
            // Digits come from a 25-letter alphabet without 'A', and padding uses 'A', so the tag
            // is always six capitals. Example: a hash of 0 gives "AAAAAB+".
            sb.append(BASE25.charAt((int) (Math.abs(num) % 25)));
            num /= 25;
        } while (num != 0 && sb.length() < 6);
        while (sb.length() < 6) {
            sb.insert(0, 'A');
        }
        sb.append('+');
        return sb.toString();
    }

    // ---- Shared ToUnicode / Width rebuild ----

    /**
     * Writes bfrange and bfchar entries for a set of code-to-Unicode mappings.
     * Contiguous runs within {@code value <= 0xFFFF} are emitted as {@code bfrange},
     * other BMP values as {@code bfchar}; anything &gt; {@code 0xFFFF} is
     * emitted as a UTF-16 surrogate pair in {@code bfchar}.
     *
     * <p>The code width in bytes is 2 for two-byte codes ({@code <XXXX>}) and 1 for
     * one-byte codes ({@code <XX>}) — this must match the codespace ranges declared
     * in the CMap.</p>
     *
     * @param sb  StringBuilder to append entries to
     * @param sorted  code→Unicode mappings already sorted by code
     * @param codeWidth bytes per code (2 = {@code <XXXX>}, otherwise {@code <XX>})
     */
    private static void writeCmapEntries(StringBuilder sb,
            List<int[]> sorted, int codeWidth) {
        String codeFmt = (codeWidth == 2) ? "%04X" : "%02X";

        // Identify contiguous runs where both code and Unicode increment by 1
        // AND all values are in the BMP (so bfrange's <dstStart> is a valid
        // 16-bit value).
        List<int[]> rangeEntries = new ArrayList<>();  // {srcStart, srcEnd, dstStart}
        List<int[]> charEntries  = new ArrayList<>();  // leftovers (non-contiguous, single, or outside BMP)

        int i = 0;
        while (i < sorted.size()) {
            int[] cur = sorted.get(i);
            int code  = cur[0];
            int cp    = cur[1];

            // Outside BMP → always bfchar (UTF-16 surrogate pair)
            if (cp > 0xFFFF) {
                charEntries.add(cur);
                i++;
                continue;
            }

            // Find end of contiguous run
            int runEnd = i;
            while (runEnd + 1 < sorted.size()) {
                int[] next = sorted.get(runEnd + 1);
                int prevCode = sorted.get(runEnd)[0];
                int prevCp   = sorted.get(runEnd)[1];
                // A run extends only while both code and Unicode rise by exactly one without crossing a
                // low-byte boundary, so each bfrange maps srcStart..srcEnd to dstStart onwards.
                if (next[0] == prevCode + 1 && next[1] == prevCp + 1 && next[1] <= 0xFFFF
                        && (next[0] & 0xFF) != 0 && (next[1] & 0xFF) != 0) {
                    runEnd++;
                } else {
                    break;
                }
            }

            // Single entries are written as bfchar, because a one-element range would only add
            // bytes.
            if (runEnd > i) {
                rangeEntries.add(new int[] {code, sorted.get(runEnd)[0], cp});
                i = runEnd + 1;
            } else {
                charEntries.add(cur);
                i++;
            }
        }

        // ── bfrange entries (at most 100 per section) ──
        for (int j = 0; j < rangeEntries.size(); j += 100) {
            int end = Math.min(j + 100, rangeEntries.size());
            List<int[]> chunk = rangeEntries.subList(j, end);
            sb.append(chunk.size()).append(" beginbfrange\n");
            for (int[] r : chunk) {
                sb.append(String.format("<" + codeFmt + "> <" + codeFmt + "> <%04X>\n",
                        r[0], r[1], r[2]));
            }
            sb.append("endbfrange\n");
        }

        // ── bfchar entries (at most 100 per section) ──
        for (int j = 0; j < charEntries.size(); j += 100) {
            int end = Math.min(j + 100, charEntries.size());
            List<int[]> chunk = charEntries.subList(j, end);
            sb.append(chunk.size()).append(" beginbfchar\n");
            for (int[] c : chunk) {
                int cp = c[1];
                if (cp <= 0xFFFF) {
                    sb.append(String.format("<" + codeFmt + "> <%04X>\n", c[0], cp));
                } else {
                    // Encode as UTF-16 surrogate pair so it fits two 4-char hex groups.
                    int u     = cp - 0x10000;
                    int high  = 0xD800 + (u >> 10);
                    int low   = 0xDC00 + (u & 0x3FF);
                    sb.append(String.format("<" + codeFmt + "> <%04X%04X>\n", c[0], high, low));
                }
            }
            sb.append("endbfchar\n");
        }
    }

    /**
     * Rebuilds the {@code /ToUnicode} CMap of a Type0 font so that the used character
     * codes map to their Unicode code points.  Codes are resolved via
     * {@code codeToOldGid}, so the result does not depend on the {@code CIDToGIDMap}
     * layout.
     *
     * @param doc the document
     * @param font the Type0 font
     * @param usedCodes the set of character codes used in the document
     * @param oldGidToUnicode map from old GID to Unicode code point
     * @param codeToOldGid map from code to the old GID it resolved to via codeToGID()
     */
    private void rebuildToUnicode(PDDocument doc, PDType0Font font,
            Set<Integer> usedCodes, Map<Integer, Integer> oldGidToUnicode,
            Map<Integer, Integer> codeToOldGid) {
        try {
            // ── Build ToUnicode CMap ──
            List<int[]> mappings = new ArrayList<>();
            for (int code : usedCodes) {
                Integer oldGid = codeToOldGid.get(code);
                if (oldGid == null) continue;
                Integer cp = oldGidToUnicode.get(oldGid);
                if (cp == null) continue;
                mappings.add(new int[] {code, cp});
            }
            // writeCmapEntries finds runs only between neighbours, so the mappings must be sorted
            // by code first.
            mappings.sort((a, b) -> Integer.compare(a[0], b[0]));

            if (mappings.isEmpty()) {
                return;
            }

            // Build the ToUnicode CMap stream
            StringBuilder sb = new StringBuilder();
            sb.append("/CIDInit /ProcSet findresource begin\n");
            sb.append("12 dict begin\n");
            sb.append("begincmap\n");
            sb.append("/CIDSystemInfo\n");
            sb.append("<< /Registry (Adobe)\n");
            sb.append("/Ordering (UCS)\n");
            sb.append("/Supplement 0\n");
            sb.append(">> def\n");
            sb.append("/CMapName /Adobe-Identity-UCS def\n");
            sb.append("/CMapType 2 def\n");
            sb.append("1 begincodespacerange\n");
            // The 2-byte codespace matches Identity-H/V, the only encodings subsetType0Font
            // accepts.
            sb.append("<0000> <FFFF>\n");
            sb.append("endcodespacerange\n");
            writeCmapEntries(sb, mappings, 2);
            sb.append("endcmap\n");
            sb.append("CMapName currentdict /CMap defineresource pop\n");
            sb.append("end\nend\n");

            byte[] cmapBytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
            COSStream toUnicodeStream = doc.getDocument().createCOSStream();
            try (OutputStream os = toUnicodeStream.createOutputStream(COSName.FLATE_DECODE)) {
                os.write(cmapBytes);
            }
            font.getCOSObject().setItem(COSName.TO_UNICODE, toUnicodeStream);

        } catch (Exception e) {
            LOG.log(Level.FINE, "ToUnicode rebuild failed for '" + font.getName() + "'", e);
        }
    }

    /**
     * Rebuilds the {@code /ToUnicode} CMap for a simple (non-CID) TrueType font
     * after subsetting. Maps the used character codes to their original Unicode
     * code points so that PDF viewers can map glyphs back to text for
     * text selection/search.
     */
    private void rebuildToUnicodeSimple(PDDocument doc, PDTrueTypeFont font,
            Set<Integer> usedCodes, Map<Integer, Integer> gidToUnicode) {
        try {
            // Build char-code → Unicode mapping (single-byte codes).
            List<int[]> mappings = new ArrayList<>();
            for (int code : usedCodes) {
                int gid;
                try {
                    gid = font.codeToGID(code);
                } catch (Exception e) {
                    continue;
                }
                Integer cp = gidToUnicode.get(gid);
                if (cp == null) continue;
                mappings.add(new int[] {code, cp});
            }

            if (mappings.isEmpty()) {
                return;
            }

            // Build ToUnicode CMap
            StringBuilder sb = new StringBuilder();
            sb.append("/CIDInit /ProcSet findresource begin\n");
            sb.append("12 dict begin\n");
            sb.append("begincmap\n");
            sb.append("/CIDSystemInfo\n");
            sb.append("<< /Registry (Adobe)\n");
            sb.append("/Ordering (UCS)\n");
            sb.append("/Supplement 0\n");
            sb.append(">> def\n");
            sb.append("/CMapName /Adobe-Identity-UCS def\n");
            sb.append("/CMapType 2 def\n");
            sb.append("1 begincodespacerange\n");
            // Simple fonts use single-byte codes, so the codespace is <00> to <FF> and entries are
            // written as 1-byte codes.
            sb.append("<00> <FF>\n");
            sb.append("endcodespacerange\n");
            writeCmapEntries(sb, mappings, 1);
            sb.append("endcmap\n");
            sb.append("CMapName currentdict /CMap defineresource pop\n");
            sb.append("end\nend\n");

            byte[] cmapBytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
            COSStream toUnicodeStream = doc.getDocument().createCOSStream();
            try (OutputStream os = toUnicodeStream.createOutputStream(COSName.FLATE_DECODE)) {
                os.write(cmapBytes);
            }
            font.getCOSObject().setItem(COSName.TO_UNICODE, toUnicodeStream);

        } catch (Exception e) {
            LOG.log(Level.FINE, "ToUnicode rebuild (simple font) failed for '" + font.getName() + "'", e);
        }
    }

    /**
     * Rebuilds the {@code /W} (width) array in a CIDFont dict, keeping only
     * entries for CIDs that are still used.
     */
    private void rebuildWidths(COSDictionary cidFontDict, Set<Integer> usedCodes) {
        try {
            COSBase wBase = cidFontDict.getDictionaryObject(COSName.getPDFName("W"));
            if (!(wBase instanceof COSArray wArray)) return;

            // Parse existing width entries into a map CID → width.
            Map<Integer, Integer> cidToWidth = new HashMap<>();
            int i = 0;
            while (i < wArray.size()) {
                COSBase first = wArray.getObject(i++);
                // A malformed /W array ends parsing at the first unexpected token; widths gathered
                // so far are kept.
                if (!(first instanceof COSNumber firstNum)) break;
                int startCid = (int) firstNum.longValue();
                if (i >= wArray.size()) break;
                COSBase second = wArray.getObject(i);
                if (second instanceof COSArray widthArr) {
                    i++;
                    for (int j = 0; j < widthArr.size(); j++) {
                        COSBase wVal = widthArr.getObject(j);
                        if (wVal instanceof COSNumber wNum) {
                            cidToWidth.put(startCid + j, (int) wNum.longValue());
                        }
                    }
                } else if (second instanceof COSNumber secondNum) {
                    i++;
                    if (i >= wArray.size()) break;
                    COSBase wVal = wArray.getObject(i++);
                    if (wVal instanceof COSNumber wNum) {
                        int endCid = (int) secondNum.longValue();
                        int width  = (int) wNum.longValue();
                        // Only the used CIDs are needed; the range bounds come from the file.
                        for (int cid : usedCodes) {
                            if (cid >= startCid && cid <= endCid) {
                                cidToWidth.put(cid, width);
                            }
                        }
                    }
                } else {
                    break;
                }
            }

            if (cidToWidth.isEmpty()) return;

            // Build minimal /W array for used CIDs.
            COSArray newW = new COSArray();
            // usedCodes is a TreeSet, so this list is already ascending, which the run detection
            // below depends on.
            List<Integer> sortedCodes = usedCodes.stream()
                    .filter(cidToWidth::containsKey).toList();

            int idx = 0;
            while (idx < sortedCodes.size()) {
                int startCid = sortedCodes.get(idx);
                int startWidth = cidToWidth.get(startCid);

                // Look for consecutive CIDs with the same width.
                int endIdx = idx;
                while (endIdx + 1 < sortedCodes.size()
                        && sortedCodes.get(endIdx + 1) == sortedCodes.get(endIdx) + 1
                        && cidToWidth.get(sortedCodes.get(endIdx + 1)).equals(startWidth)) {
                    endIdx++;
                }

                if (endIdx > idx) {
                    // Range entry: startCid endCid width
                    int endCid = sortedCodes.get(endIdx);
                    newW.add(COSInteger.get(startCid));
                    newW.add(COSInteger.get(endCid));
                    newW.add(COSInteger.get(startWidth));
                    idx = endIdx + 1;
                } else {
                    // Individual entry: startCid [width]
                    COSArray singleWidth = new COSArray();
                    singleWidth.add(COSInteger.get(startWidth));
                    newW.add(COSInteger.get(startCid));
                    newW.add(singleWidth);
                    idx++;
                }
            }

            if (newW.size() > 0) {
                cidFontDict.setItem(COSName.getPDFName("W"), newW);
            }

        } catch (Exception e) {
            LOG.log(Level.FINE, "Width rebuild failed", e);
        }
    }

    // ---- Font stream I/O ----

    /**
     * Writes subset font bytes back into the existing {@code FontFile2} stream.
     */
    private void writeFontStream(COSStream stream, byte[] bytes) throws IOException {
        // The old filter is removed before writing, because the new bytes are fully re-encoded as
        // FlateDecode.
        stream.removeItem(COSName.FILTER);
        try (OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE)) {
            os.write(bytes);
        }
        // /Length1 must give the decoded TrueType length so that readers can check the embedded
        // font program.
        stream.setLong(COSName.LENGTH1, bytes.length);
        if (currentOptimalStreams != null) {
            currentOptimalStreams.add(stream);
        }
    }

    // ---- TrueType / CMap helpers ----

    /**
     * Checks whether the font's embedding permissions allow subsetting.
     * Reads the OS/2 table {@code fsType} field; bit {@code 0x0100} means
     * subsetting is forbidden. If the OS/2 table is absent, subsetting
     * is assumed permitted.
     */
    private static boolean isSubsettingPermitted(TrueTypeFont ttf) {
        try {
            OS2WindowsMetricsTable os2 = ttf.getOS2Windows();
            if (os2 == null) {
                return true; // no OS/2 table → assume permitted
            }
            int fsType = os2.getFsType();
            // Bit 8 (0x0100) = No subsetting
            return (fsType & 0x0100) != 0x0100;
        } catch (Exception e) {
            LOG.log(Level.FINE, "Could not read OS/2 table for subsetting check", e);
            return true;
        }
    }

    /**
     * Builds a reverse mapping from GID to the lowest Unicode code point
     * using fontbox's Unicode cmap lookup.  Uses {@link CmapLookup#getCharCodes(int)}
     * per GID; if that yields nothing at all, all Unicode code points are scanned.
     *
     * @param ttf the parsed TrueType font
     * @param gids set of GIDs we need to map
     * @return map from GID in the old (pre-subsetted) font to Unicode code point
     */
    private static Map<Integer, Integer> buildGidToUnicodeFromTtf(TrueTypeFont ttf, Collection<Integer> gids) {
        Map<Integer, Integer> gidToUnicode = new HashMap<>();
        try {
            CmapLookup cmap6 = ttf.getUnicodeCmapLookup(false);
            if (cmap6 == null) return gidToUnicode;

            // Try getCharCodes() once per GID — fast when available.
            for (int gid : gids) {
                List<Integer> codePoints = cmap6.getCharCodes(gid);
                if (codePoints != null && !codePoints.isEmpty()) {
                    // If several code points map to the same GID, the smallest is chosen, so the
                    // result is repeatable.
                    gidToUnicode.put(gid, Collections.min(codePoints));
                }
            }

            // getCharCodes returned nothing for any GID.
            // Fall back to scanning all Unicode code points (skipping surrogates).
            if (gidToUnicode.isEmpty()) {
                LOG.fine("buildGidToUnicodeFromTtf: getCharCodes yielded nothing, falling back to full scan");
                Set<Integer> gidSet = new HashSet<>(gids);
                // The scan stops early once every requested GID has a code point, so the full
                // 0x10FFFF range is walked only in the worst case.
                for (int cp = 0; cp <= 0x10FFFF && gidToUnicode.size() < gidSet.size(); cp++) {
                    // Skipping 0xD800 to 0xDFFF avoids querying surrogate code points, which are
                    // never real characters.
                    if (cp == 0xD800) { cp = 0xE000; }
                    int gid = cmap6.getGlyphId(cp);
                    if (gid > 0 && gidSet.contains(gid)) {
                        gidToUnicode.putIfAbsent(gid, cp);  // first (lowest) CP per GID
                    }
                }
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "buildGidToUnicodeFromTtf failed: " + e.getMessage(), e);
        }
        return gidToUnicode;
    }

    // -----------------------------------------------------------------------
    // Structural cleanup — content stream + XObject recompression
    // -----------------------------------------------------------------------

    /**
     * Iterates over all streams reachable from the document catalog and pages and
     * recompresses them with FlateDecode at maximum level when that makes them smaller.
     * Streams with image filters (DCT, JPX, JBIG2, CCITT), with {@code /DecodeParms},
     * or already marked optimal are skipped.
     *
     * @param doc the document whose streams will be recompressed
     */
    private void recompressAllStreams(PDDocument doc) {
        Set<COSStream> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        collectStreamsFromCatalog(doc, visited);

        for (COSStream stream : visited) {
            // Streams marked optimal by image replacement, font subsetting, tagging or earlier
            // checks are skipped.
            if (currentOptimalStreams.contains(stream)) {
                continue; // already at maximum compression from extraction/font subsetting
            }
            COSBase existingFilter = stream.getItem(COSName.FILTER);
            if (hasNonFlateFilter(existingFilter)) {
                continue; // DCT, JPX, JBIG2, CCITT — do not touch
            }
            if (stream.getItem(COSName.DECODE_PARMS) != null) {
                // Predictors in /DecodeParms apply to the old encoding; plain deflated bytes with
                // those parameters would decode wrongly.
                continue; // decode parameters (e.g. predictors) would not survive recompression
            }
            try {
                boolean alreadyFlate = isOnlyFlateFilter(existingFilter);
                if (alreadyFlate) {
                    // Compare against the raw compressed size to decide if recompression is worthwhile.
                    byte[] currentRaw;
                    try (InputStream is = stream.createRawInputStream()) {
                        currentRaw = is.readAllBytes();
                    }
                    byte[] decoded;
                    try (InputStream is = stream.createInputStream()) {
                        decoded = is.readAllBytes();
                    }
                    if (decoded.length == 0) {
                        currentOptimalStreams.add(stream);
                        continue;
                    }
                    // Compress at maximum level
                    ByteArrayOutputStream compressed = new ByteArrayOutputStream(decoded.length);
                    Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
                    try {
                        deflater.setInput(decoded);
                        deflater.finish();
                        byte[] buf = new byte[65536];
                        while (!deflater.finished()) {
                            int n = deflater.deflate(buf);
                            compressed.write(buf, 0, n);
                        }
                    } finally {
                        deflater.end();
                    }
                    byte[] compressedBytes = compressed.toByteArray();
                    // Flate streams are compared with their current compressed size, other streams
                    // with their decoded size, so a stream is rewritten only when it actually gets
                    // smaller.
                    if (compressedBytes.length >= currentRaw.length) {
                        currentOptimalStreams.add(stream);
                        continue; // no improvement — leave stream untouched
                    }
                    try (OutputStream rawOut = stream.createRawOutputStream()) {
                        rawOut.write(compressedBytes);
                    }
                    // Length is set explicitly because the raw output stream does not update the
                    // dictionary length here.
                    stream.setLong(COSName.LENGTH, compressedBytes.length);
                    // Filter is already FlateDecode, no need to set it
                } else {
                    // Unfiltered stream or filters other than Flate (e.g. LZW, ASCIIHex, RunLength).
                    // Decode and recompress as FlateDecode at maximum level.
                    byte[] decoded;
                    try (InputStream is = stream.createInputStream()) {
                        decoded = is.readAllBytes();
                    }
                    if (decoded.length == 0) {
                        currentOptimalStreams.add(stream);
                        continue;
                    }
                    ByteArrayOutputStream compressed = new ByteArrayOutputStream(decoded.length);
                    Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
                    try {
                        deflater.setInput(decoded);
                        deflater.finish();
                        byte[] buf = new byte[65536];
                        while (!deflater.finished()) {
                            int n = deflater.deflate(buf);
                            compressed.write(buf, 0, n);
                        }
                    } finally {
                        deflater.end();
                    }
                    byte[] compressedBytes = compressed.toByteArray();
                    if (compressedBytes.length >= decoded.length) {
                        currentOptimalStreams.add(stream);
                        continue; // no improvement — leave stream untouched
                    }
                    // The filter is set before writing, so the stream dictionary already names
                    // FlateDecode when the raw bytes arrive.
                    stream.setItem(COSName.FILTER, COSName.FLATE_DECODE);
                    try (OutputStream rawOut = stream.createRawOutputStream()) {
                        rawOut.write(compressedBytes);
                    }
                    stream.setLong(COSName.LENGTH, compressedBytes.length);
                }
                currentOptimalStreams.add(stream);
            } catch (Exception e) {
                LOG.log(Level.FINE, "Stream recompression failed", e);
            }
        }
    }

    /**
     * Walks the COS object graph and collects all {@link COSStream} instances
     * reachable from the document catalog and page dictionaries.
     */
    private static void collectStreamsFromCatalog(PDDocument doc, Set<COSStream> out,
                                                   Map<COSStream, List<Object[]>> reverseRefs) {
        Set<COSBase> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        collectStreams(doc.getDocumentCatalog().getCOSObject(), null, null, seen, out, reverseRefs);
        for (PDPage page : doc.getPages()) {
            collectStreams(page.getCOSObject(), null, null, seen, out, reverseRefs);
        }
    }

    private static void collectStreamsFromCatalog(PDDocument doc, Set<COSStream> out) {
        collectStreamsFromCatalog(doc, out, null);
    }

    /**
     * Recursively walks {@link COSObject} wrappers, {@link COSDictionary},
     * and {@link COSArray} to find all {@link COSStream} nodes.  When
     * {@code reverseRefs} is non-null, {@link COSObject} references in dictionaries
     * pointing at {@link COSStream}s are recorded as {@code Object[]{parentDict, key, cosObj}}
     * triples so that deduplication can redirect references efficiently.
     */
    private static void collectStreams(COSBase node, COSDictionary parentDict, COSName parentKey,
                                       Set<COSBase> seen, Set<COSStream> out,
                                       Map<COSStream, List<Object[]>> reverseRefs) {
        // The identity set both stops cycles and ensures each shared object is visited once; a
        // stream reached through two parents is recorded only under the first.
        if (node == null || !seen.add(node)) {
            return; // already visited or null — avoids infinite recursion on circular refs
        }
        if (node instanceof COSObject ref) {
            COSBase target = ref.getObject();
            // Only indirect references held in dictionaries are recorded; array entries and direct
            // streams cannot be redirected and fall back to byte copying.
            if (reverseRefs != null && target instanceof COSStream stream
                    && parentDict != null && parentKey != null) {
                reverseRefs.computeIfAbsent(stream, k -> new ArrayList<>())
                           .add(new Object[]{parentDict, parentKey, ref});
            }
            collectStreams(target, null, null, seen, out, reverseRefs);
        } else if (node instanceof COSStream stream) {
            out.add(stream);
        }
        if (node instanceof COSDictionary dict) {
            for (Map.Entry<COSName, COSBase> entry : dict.entrySet()) {
                collectStreams(entry.getValue(), dict, entry.getKey(), seen, out, reverseRefs);
            }
        } else if (node instanceof COSArray arr) {
            for (int i = 0; i < arr.size(); i++) {
                collectStreams(arr.get(i), null, null, seen, out, reverseRefs);
            }
        }
    }

    /**
     * Returns {@code true} if the filter specification contains a filter that
     * should never be touched (DCT, JBIG2, CCITT, JPX).
     */
    private static boolean hasNonFlateFilter(COSBase filter) {
        if (filter == null) {
            return false;
        }
        if (filter instanceof COSName n) {
            String fn = n.getName();
            return fn.equals("DCTDecode") || fn.equals("JPXDecode")
                    || fn.equals("JBIG2Decode") || fn.equals("CCITTFaxDecode");
        }
        if (filter instanceof COSArray arr) {
            for (int i = 0; i < arr.size(); i++) {
                if (hasNonFlateFilter(arr.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns {@code true} if the filter specification contains only FlateDecode.
     */
    private static boolean isOnlyFlateFilter(COSBase filter) {
        if (filter instanceof COSName n) {
            return COSName.FLATE_DECODE.equals(n)
                    || "Fl".equals(n.getName());
        }
        if (filter instanceof COSArray arr && arr.size() == 1) {
            COSBase first = arr.getObject(0);
            return first instanceof COSName fn
                    && (COSName.FLATE_DECODE.equals(fn) || "Fl".equals(fn.getName()));
        }
        return false;
    }

    /**
     * Finds streams with identical length and key dictionary entries,
     * compares raw bytes via SHA-256, and redirects references to duplicates
     * to the {@link COSObject} wrapper of the canonical stream.
     */
    private void deduplicateStreams(PDDocument doc) {
        Map<String, COSStream> seen = new HashMap<>();  // hash → first occurrence
        Set<COSStream> allStreams = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<COSStream, List<Object[]>> reverseRefs = new IdentityHashMap<>();
        collectStreamsFromCatalog(doc, allStreams, reverseRefs);

        // Group streams by their /Length AND key dict fingerprint, so that only
        // candidates within the same group need to be hashed.
        Map<String, List<COSStream>> candidates = new HashMap<>();
        for (COSStream stream : allStreams) {
            long length = stream.getLong(COSName.LENGTH, -1);
            // Streams shorter than 512 bytes, or without a readable /Length (-1), are not
            // deduplicated.
            if (length < 512) {
                continue; // too small to be worth deduplicating
            }
            // Bucketing by length and fingerprint means only equally sized, structurally similar
            // streams are hashed.
            String bucket = length + "|" + streamDictFingerprint(stream);
            candidates.computeIfAbsent(bucket, k -> new ArrayList<>()).add(stream);
        }

        for (List<COSStream> group : candidates.values()) {
            if (group.size() < 2) {
                continue;
            }
            for (COSStream stream : group) {
                byte[] raw;
                try (InputStream is = stream.createRawInputStream()) {
                    raw = is.readAllBytes();
                } catch (Exception e) {
                    continue;
                }
                // The fingerprint is part of the hash key as well as the bucket, so equal bytes
                // with different /Filter or /ColorSpace are never merged.
                String hashKey = bytesToHex(sha256(raw)) + "|" + streamDictFingerprint(stream);
                COSStream canonical = seen.get(hashKey);
                if (canonical == null) {
                    seen.put(hashKey, stream);
                } else if (canonical != stream) {
                    // Fast path: reverse references known — replace each parent-dict
                    // reference with the COSObject pointing at the canonical stream.
                    List<Object[]> dupRefs = reverseRefs.get(stream);
                    List<Object[]> canonRefs = reverseRefs.get(canonical);
                    if (dupRefs != null && canonRefs != null && !canonRefs.isEmpty()) {
                        // The first recorded reference to the canonical stream is reused, so
                        // redirected entries share its object and the duplicate becomes
                        // unreachable.
                        COSObject canonWrapper = (COSObject) canonRefs.get(0)[2];
                        for (Object[] ref : dupRefs) {
                            COSDictionary dict = (COSDictionary) ref[0];
                            COSName key = (COSName) ref[1];
                            dict.setItem(key, canonWrapper);
                        }
                        LOG.fine(() -> "Dedup: redirected " + dupRefs.size()
                                + " reference(s) to canonical stream");
                    } else {
                        // Fallback: copy canonical stream's raw data + structural
                        // entries into the duplicate.
                        try {
                            byte[] canonRaw;
                            try (InputStream is = canonical.createRawInputStream()) {
                                canonRaw = is.readAllBytes();
                            }
                            try (OutputStream os = stream.createRawOutputStream()) {
                                os.write(canonRaw);
                            }
                            COSBase canonFilter = canonical.getItem(COSName.FILTER);
                            if (canonFilter != null) {
                                stream.setItem(COSName.FILTER, canonFilter);
                            } else {
                                stream.removeItem(COSName.FILTER);
                            }
                            COSBase canonDecodeParms = canonical.getItem(COSName.DECODE_PARMS);
                            if (canonDecodeParms != null) {
                                stream.setItem(COSName.DECODE_PARMS, canonDecodeParms);
                            } else {
                                stream.removeItem(COSName.DECODE_PARMS);
                            }
                            // The byte-copy fallback keeps both objects but makes their data
                            // identical, which the writer may still store twice.
                            stream.setLong(COSName.LENGTH, canonRaw.length);

                            LOG.fine(() -> "Dedup (byte copy fallback): synchronized bytes from canonical");
                        } catch (Exception e) {
                            LOG.log(Level.FINE, "Stream dedup failed", e);
                        }
                    }
                }
            }
        }
    }

    /** Returns a string containing the values of key dict entries for deduplication matching. */
    private static String streamDictFingerprint(COSStream stream) {
        StringBuilder fp = new StringBuilder();
        for (COSName key : List.of(COSName.TYPE, COSName.SUBTYPE, COSName.WIDTH, COSName.HEIGHT,
                COSName.BITS_PER_COMPONENT, COSName.COLORSPACE, COSName.FILTER,
                COSName.DECODE_PARMS, COSName.SMASK, COSName.RESOURCES, COSName.BBOX, COSName.MATRIX)) {
            COSBase val = stream.getItem(key);
            if (val != null) {
                fp.append(key.getName()).append('=').append(val).append(';');
            }
        }
        return fp.toString();
    }

    /**
     * Removes document-level metadata: the XMP metadata stream from the
     * document catalog and the DocInfo reference from the trailer.
     */
    private void stripMetadata(PDDocument doc) {
        try {
            // Remove the XMP catalog metadata stream.
            final PDDocumentCatalog catalog = doc.getDocumentCatalog();
            catalog.setMetadata(null);

            // Remove DocInfo reference from the trailer so that the document information
            // dictionary (Author, Title, Producer, etc.) is no longer reachable.
            doc.getDocument().getTrailer().removeItem(COSName.INFO);

            LOG.fine("Stripped document metadata.");
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Metadata stripping failed", e);
        }
    }

    /**
     * Strips all {@code /OutputIntents} entries from the document catalog.
     * Intended for case-by-case use — e.g. when no specific
     * colour-proofing behaviour is required.
     *
     * @param doc the document to modify
     */
    private void stripOutputIntents(PDDocument doc) {
        try {
            COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();

            COSBase outputIntentsBase = catalog.getDictionaryObject(
                    COSName.getPDFName("OutputIntents"));
            if (!(outputIntentsBase instanceof COSArray outputIntents)) {
                return;
            }
            int count = 0;
            for (int i = 0; i < outputIntents.size(); i++) {
                COSBase entry = outputIntents.getObject(i);
                if (entry instanceof COSDictionary intent) {
                    // The ICC profile is removed from each intent before the array itself is
                    // removed; the count is only for the log message.
                    intent.removeItem(COSName.getPDFName("DestOutputProfile"));
                    count++;
                }
            }
            catalog.removeItem(COSName.getPDFName("OutputIntents"));
            int removed = count;
            LOG.fine(() -> "Stripped OutputIntents (" + removed + " entries).");
        } catch (Exception e) {
            LOG.log(Level.WARNING, "OutputIntents stripping failed", e);
        }
    }

    /**
     * Strips all file attachments from the document:
     * <ul>
     *   <li>the {@code /Names → /EmbeddedFiles} name tree (document-level
     *       attachment storage);</li>
     *   <li>the document-level {@code /AF} (associated-files) array, used
     *       by PDF/A-3;</li>
     *   <li>{@code /FileAttachment} annotations on every page.</li>
     * </ul>
     * Since the EmbeddedFiles name tree, the {@code /AF} array and
     * {@code FileAttachment} annotations are no longer reachable,
     * the corresponding streams are not written to the saved file.
     *
     * @param doc the document to sanitize
     */
    private void stripFileAttachments(PDDocument doc) {
        try {
            COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();

            // /Names → /EmbeddedFiles (and possibly /Kids) holds the embedded files.
            COSBase namesBase = catalog.getDictionaryObject(COSName.NAMES);
            if (namesBase instanceof COSDictionary names) {
                names.removeItem(COSName.getPDFName("EmbeddedFiles"));
                // Drop the /Names dictionary entirely if it is now empty.
                if (names.size() == 0) {
                    catalog.removeItem(COSName.NAMES);
                }
            }

            // Document-level /AF array (PDF/A-3 associated files).
            catalog.removeItem(COSName.getPDFName("AF"));

            int annotCount = 0;
            // /FileAttachment annotations on each page.
            for (final PDPage page : doc.getPages()) {
                annotCount += stripFileAttachments(page);
            }
            final int ac = annotCount;

            LOG.fine(() -> "Stripped attachments (EmbeddedFiles name tree, " +
                    "AF, " + ac + " FileAttachment annotation(s)).");
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Attachment stripping failed", e);
        }
    }

    /**
     * Removes all {@code /FileAttachment} annotations from a single page's
     * annotation array.
     *
     * @param page the page to clean
     * @return the number of FileAttachment annotations removed
     */
    private int stripFileAttachments(PDPage page) {
        int annotCount = 0;
        try {
            COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
            if (annots == null) {
                return annotCount;
            }
            // The array is walked backwards, so removing index i does not shift the entries still
            // to be checked.
            for (int i = annots.size() - 1; i >= 0; i--) {
                COSBase entry = annots.getObject(i);
                if (entry instanceof COSDictionary annot) {
                    COSBase subtype = annot.getDictionaryObject(COSName.SUBTYPE);
                    if (COSName.getPDFName("FileAttachment").equals(subtype)) {
                        annots.remove(i);
                        annotCount++;
                    }
                }
            }
            if (annots.size() == 0) {
                page.getCOSObject().removeItem(COSName.ANNOTS);
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Page attachment stripping failed", e);
        }
        return annotCount;
    }

    /**
     * Strips all annotations from every page in the document by removing the
     * {@code /Annots} array from each page dict.
     * <p>
     * <b>Default is {@code false}.</b> Only called when {@link #stripAnnotations} is true.
     *
     * @param doc the document to strip annotations from
     */
    private void stripAnnotations(PDDocument doc) {
        try {
            int count = 0;
            for (PDPage page : doc.getPages()) {
                count += stripAnnotations(page);
            }
            int removed = count;
            LOG.fine(() -> "Stripped " + removed + " annotation(s).");
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Annotation stripping failed", e);
        }
    }

    /**
     * Removes all annotations from a single page's {@code /Annots} array.
     *
     * @param page the page to strip annotations from
     * @return the number of annotations removed
     */
    private int stripAnnotations(PDPage page) {
        int count = 0;
        try {
            COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
            if (annots != null) {
                count += annots.size();
                page.getCOSObject().removeItem(COSName.ANNOTS);
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Page annotation stripping failed", e);
        }
        return count;
    }

    /**
     * Strips the document {@code /Outlines} (bookmarks) from the catalog.
     * <p>
     * <b>Default is {@code false}.</b> Only called when {@link #stripOutline} is true.
     *
     * @param doc the document to strip the outline from
     */
    private void stripOutline(PDDocument doc) {
        try {
            doc.getDocumentCatalog().getCOSObject().removeItem(COSName.OUTLINES);
            LOG.fine("Stripped document outline.");
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Outline stripping failed", e);
        }
    }

    // -----------------------------------------------------------------------
    // Marked-content stripping (tagged PDF)
    // -----------------------------------------------------------------------

    /**
     * Removes all tagged-PDF marked-content from the document:
     * <ul>
     *   <li><b>Document structure:</b> removes the {@code /StructTreeRoot},
     *       {@code /MarkInfo}, and {@code /Lang} entries from the catalog.</li>
     *   <li><b>Page references:</b> removes {@code /StructParents}, {@code /StructParent}
     *       and {@code /Tabs} from every page dictionary.</li>
     *   <li><b>Property lists:</b> removes the {@code /Properties} entries other than
     *       optional-content groups from every resources container (page and Form XObject).</li>
     *   <li><b>Content streams:</b> strips the {@code BDC}/{@code BMC}/{@code EMC}
     *       operators and their operands from content
     *       streams on pages and Form XObjects, except optional-content ({@code /OC}) sections.</li>
     * </ul>
     * <p>
     * <b>Default is {@code false}.</b> Only called when {@link #stripMarkedContent} is true.
     *
     * @param doc the document to strip tagging from
     */
    private void stripAllTagging(PDDocument doc) {
        try {
            // ---- Document-level structure ----
            COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
            catalog.removeItem(COSName.STRUCT_TREE_ROOT);
            catalog.removeItem(COSName.getPDFName("MarkInfo"));
            catalog.removeItem(COSName.getPDFName("Lang"));

            // ---- Per-page references ----
            for (PDPage page : doc.getPages()) {
                COSDictionary pageDict = page.getCOSObject();
                pageDict.removeItem(COSName.getPDFName("StructParents"));
                pageDict.removeItem(COSName.getPDFName("StructParent"));
                pageDict.removeItem(COSName.getPDFName("Tabs"));

                // Remove /Properties from page resources
                removePropertiesFromResources(page.getResources());

                // Strip BDC/BMC/EMC from page content streams
                stripMarkedContentOperators(doc, page);
            }

            // ---- Form XObjects: remove /Properties and strip marked-content ----
            Set<COSStream> visitedForms = Collections.newSetFromMap(new IdentityHashMap<>());
            // Form XObjects are handled in a second pass after all pages, sharing one visited set
            // so that forms used by several pages are rewritten only once.
            for (PDPage page : doc.getPages()) {
                stripMarkedContentFromFormResources(doc, page.getResources(), visitedForms);
            }

            LOG.fine("Stripped all tagging and marked-content operators.");
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Tagging removal failed", e);
        }
    }

    /**
     * Removes the {@code /Properties} entries other than optional-content groups from a
     * resources container, and the dictionary itself once it is empty.
     *
     * @param resources the resources container to clean
     */
    private static void removePropertiesFromResources(PDResources resources) {
        if (resources == null) {
            return;
        }
        COSDictionary properties = resources.getCOSObject().getCOSDictionary(COSName.getPDFName("Properties"));
        if (properties != null) {
            for (COSName key : new ArrayList<>(properties.keySet())) {
                COSBase type = properties.getDictionaryObject(key) instanceof COSDictionary prop
                        ? prop.getDictionaryObject(COSName.TYPE) : null;
                if (!COSName.getPDFName("OCG").equals(type) && !COSName.getPDFName("OCMD").equals(type)) {
                    properties.removeItem(key);
                }
            }
            if (properties.size() > 0) {
                return;
            }
        }
        resources.getCOSObject().removeItem(COSName.getPDFName("Properties"));
    }

    /**
     * Strips all marked-content operators from a page's content streams.
     * Rewrites the content stream tokens, removing BMC, BDC, and EMC operators
     * and their operands.
     *
     * @param doc  the document
     * @param page the page to strip
     */
    private void stripMarkedContentOperators(PDDocument doc, PDPage page) {
        try {
            List<Object> newTokens = createTokensWithoutMarkedContent(page);
            PDStream newContents = new PDStream(doc);
            writeTokensToStream(newContents, newTokens);
            // Page content is replaced with a single stream, merging any /Contents array into one.
            page.setContents(newContents);
        } catch (Exception e) {
            LOG.log(Level.FINE, "Marked-content operator stripping failed for page", e);
        }
    }

    /**
     * Recursively strips marked-content from Form XObject resources.
     * Removes {@code /Properties} dicts and marked-content operators
     * from all Form XObjects reachable from the given resources.
     *
     * @param doc       the document
     * @param resources the resources container to scan
     * @param visited   guard set against cyclic references
     */
    private void stripMarkedContentFromFormResources(PDDocument doc, PDResources resources,
                                                       Set<COSStream> visited) {
        if (resources == null) {
            return;
        }
        removePropertiesFromResources(resources);
        for (COSName name : resources.getXObjectNames()) {
            try {
                PDXObject xobj = resources.getXObject(name);
                if (xobj instanceof PDFormXObject form) {
                    if (visited.add(form.getCOSObject())) {
                        List<Object> newTokens = createTokensWithoutMarkedContent(form);
                        // The form's own content stream is overwritten in place, so every page
                        // that uses the form sees the stripped version.
                        writeTokensToStream(form.getContentStream(), newTokens);
                        stripMarkedContentFromFormResources(doc, form.getResources(), visited);
                    }
                }
            } catch (Exception e) {
                LOG.log(Level.FINE, "Marked-content stripping failed for form " + name.getName(), e);
            }
        }
    }

    /**
     * Parses a content-stream object and returns a list of tokens from which
     * BDC/BMC/EMC operators and their operands have been removed.
     * <p>
     * When a {@code BDC} is encountered, the last two tokens in the accumulated
     * list (the tag name and the properties operand) are removed — this handles
     * both inline properties ({@code << /MCID 42 >> BDC}) and named properties
     * ({@code /Span /Properties BDC}). For {@code BMC} the single tag name
     * token is removed. A {@code BDC} tagged {@code /OC} (optional content) is kept together
     * with its operands and its matching {@code EMC}.
     *
     * @param contentStream the source content stream
     * @return token list without marked-content operators or their operands
     * @throws IOException if parsing fails
     */
    private static List<Object> createTokensWithoutMarkedContent(PDContentStream contentStream)
            throws IOException {
        PDFStreamParser parser = new PDFStreamParser(contentStream);
        List<Object> newTokens = new ArrayList<>();
        Deque<Boolean> keptMarkers = new ArrayDeque<>();
        Object token = parser.parseNextToken();
        while (token != null) {
            if (token instanceof Operator op) {
                String opName = op.getName();
                if ("EMC".equals(opName) && Boolean.TRUE.equals(keptMarkers.poll())) {
                    newTokens.add(op);
                } else if ("BMC".equals(opName) || "EMC".equals(opName)) {
                    // BMC ( TAG ): remove the preceding tag operand if present
                    if (!newTokens.isEmpty() && "BMC".equals(opName)) {
                        newTokens.remove(newTokens.size() - 1);
                        keptMarkers.push(Boolean.FALSE);
                    }
                    // EMC has no operands — nothing to remove
                    // In either case, skip the operator itself
                } else if ("BDC".equals(opName)) {
                    // BDC ( TAG PROPS ): remove the two preceding operands
                    if (newTokens.size() >= 2
                            && COSName.getPDFName("OC").equals(newTokens.get(newTokens.size() - 2))) {
                        // Optional content stays so that layer visibility still applies
                        newTokens.add(op);
                        keptMarkers.push(Boolean.TRUE);
                        token = parser.parseNextToken();
                        continue;
                    }
                    keptMarkers.push(Boolean.FALSE);
                    if (newTokens.size() >= 2) {
                        newTokens.remove(newTokens.size() - 1);  // PROPS
                        newTokens.remove(newTokens.size() - 1);  // TAG
                    } else {
                        // Malformed — remove whatever we have
                        newTokens.clear();
                    }
                } else {
                    newTokens.add(op);
                }
            } else {
                newTokens.add(token);
            }
            token = parser.parseNextToken();
        }
        return newTokens;
    }

    /**
     * Writes a modified token list back to a PDStream and registers it so that
     * it is skipped by the recompression pass.
     *
     * @param stream  the target stream to write to
     * @param tokens  the filtered token list
     * @throws IOException if writing fails
     */
    private void writeTokensToStream(PDStream stream, List<Object> tokens) throws IOException {
        // The rewritten stream is written with FlateDecode and marked optimal, so the
        // recompression pass leaves it alone.
        try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
            ContentStreamWriter writer =
                    new ContentStreamWriter(out);
            writer.writeTokens(tokens);
        }
        if (currentOptimalStreams != null) {
            currentOptimalStreams.add(stream.getCOSObject());
        }
    }

    /**
     * Removes all embedded thumbnails from the document by removing each
     * page's {@code /Thumb} entry.
     * <p>
     * <b>Default is {@code true}.</b> Embedded page thumbnails are rarely useful for
     * documents and exist mainly to speed up sidebar rendering.
     *
     * @param doc the document to strip thumbnails from
     */
    private void removeThumbnails(PDDocument doc) {
        try {
            for (PDPage page : doc.getPages()) {
                removeThumbnail(page);
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "Thumbnail removal failed", e);
        }
    }

    /**
     * Removes the embedded thumbnail (the {@code /Thumb} entry) from a single page dictionary.
     *
     * @param page the page from which to remove thumbnail
     */
    private void removeThumbnail(PDPage page) {
        try {
            page.getCOSObject().removeItem(COSName.getPDFName("Thumb"));
        } catch (Exception e) {
            LOG.log(Level.FINE, "Page thumbnail removal failed", e);
        }
    }

    // -----------------------------------------------------------------------
    // Heavy-graphics detection and rasterisation for optimisation purposes
    // -----------------------------------------------------------------------

    /** Text operators; used to classify content-stream bytes and to intercept text during rendering. */
    private static final Set<String> TEXT_OPERATORS = Set.of(
            "BT", "ET", "Tc", "Tw", "Tz", "TL", "Tf", "Tr", "Ts", "Td", "TD",
            "Tm", "T*", "Tj", "TJ", "'", "\""
    );

    /** Text-showing operators that are captured instead of rendered during rasterisation. */
    private static final Set<String> TEXT_SHOW_OPERATORS = Set.of(
            "Tj", "TJ", "'", "\""
    );

    /**
     * Result of a lightweight content-stream token analysis.
     *
     * @param totalBytes    total estimated byte size of all content-stream tokens
     * @param textBytes     bytes attributed to text operators and their operands
     * @param graphicsBytes  bytes attributed to all other operators (paths, images, etc.)
     */
    private record ContentStreamStats(long totalBytes, long textBytes, long graphicsBytes) {

        /** Ratio of graphics bytes to total bytes. */
        double graphicsRatio() {
            return totalBytes == 0 ? 0.0 : (double) graphicsBytes / totalBytes;
        }
    }

    /**
     * Parses the content stream and measures the relative weight of text vs. graphics objects.
     * Operand bytes are held back until their operator is seen so that operands and their
     * operator are attributed to the same category; operands inside BT…ET count as text.
     *
     * @param contentStream the content stream to analyse
     * @return a record with byte estimates per category
     * @throws IOException if parsing fails
     */
    private ContentStreamStats analyseContentStreamStats(PDContentStream contentStream) throws IOException {
        PDFStreamParser parser = new PDFStreamParser(contentStream);
        long textBytes = 0;
        long graphicsBytes = 0;
        long pendingOperandBytes = 0;
        boolean insideTextBlock = false;
        List<Object> tokens = new ArrayList<>();
        Object token;
        while ((token = parser.parseNextToken()) != null) {
            tokens.add(token);
        }

        for (int i = 0; i < tokens.size(); i++) {
            Object t = tokens.get(i);
            // Operands are added to pendingOperandBytes until their operator arrives, so numbers
            // before "re" count as graphics and numbers before "Tf" as text.
            if (t instanceof Operator op) {
                String name = op.getName();
                // Operator sizes are counted as name length plus one separator. "re" counts 3
                // bytes, for example.
                long opBytes = name.length() + 1; // +1 for whitespace separator
                if (TEXT_OPERATORS.contains(name)) {
                    textBytes += pendingOperandBytes + opBytes;
                    // Track BT…ET blocks.
                    if ("BT".equals(name)) insideTextBlock = true;
                    if ("ET".equals(name)) insideTextBlock = false;
                } else {
                    graphicsBytes += pendingOperandBytes + opBytes;
                }
                pendingOperandBytes = 0;
            } else {
                // Estimate the serialised size of this operand token.
                long sz = estimateTokenBytes(t);
                // Inside BT…ET, operands count as text right away even if their operator is a
                // graphics operator.
                if (insideTextBlock) {
                    textBytes += sz; // inside BT…ET: operand belongs to the text object
                } else {
                    pendingOperandBytes += sz;
                }
            }
        }

        long total = textBytes + graphicsBytes;
        return new ContentStreamStats(total, textBytes, graphicsBytes);
    }

    /**
     * Estimates the serialised byte size of a single content-stream token.
     *
     * @param token the token to size
     * @return estimated byte size
     */
    private static long estimateTokenBytes(Object token) {
        if (token instanceof COSNumber n) {
            // Numbers are sized by their float text form; 12 becomes "12.0" plus a separator, 5
            // bytes, so this is an estimate only.
            return String.valueOf(n.floatValue()).length() + 1;
        }
        if (token instanceof COSName n) {
            return n.getName().length() + 2;
        }
        if (token instanceof COSString s) {
            return s.getBytes().length + 2;
        }
        if (token instanceof COSArray a) {
            // Arrays are estimated at 6 bytes per element plus brackets; a TJ array of 10 items
            // counts 62 bytes.
            return a.size() * 6L + 2; // rough: 3-digit num + space, + brackets
        }
        return 4; // misc token
    }

    /** Captured text-showing operator with its full graphics state snapshot. */
    private record CapturedTextOp(
            Matrix ctm,
            Matrix textMatrix,
            PDFont font,
            float fontSize,
            RenderingMode renderingMode,
            float charSpacing,
            float wordSpacing,
            float horizScaling,
            float rise,
            float[] nonstrokingColor,
            String nonstrokingColorSpaceName,
            Operator operator,
            List<COSBase> operands
    ) {}

    /**
     * Renders a page using a {@link PageDrawer} that skips text drawing but
     * captures every text-showing operator along with the full graphics state.
     */
    private static final class TextCapturingRenderer extends PDFRenderer {
        private final List<CapturedTextOp> capturedOps;

        TextCapturingRenderer(PDDocument document, List<CapturedTextOp> capturedOps) {
            super(document);
            this.capturedOps = capturedOps;
        }

        @Override
        protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
            return new TextCapturingPageDrawer(parameters, capturedOps);
        }
    }

    /**
     * A {@link PageDrawer} that delegates graphics and text-state operators to the normal
     * renderer but intercepts text-showing operators ({@code Tj}, {@code TJ},
     * {@code '}, {@code "}) to capture their graphics state instead of
     * rendering glyphs.
     */
    private static final class TextCapturingPageDrawer extends PageDrawer {
        private final List<CapturedTextOp> capturedOps;

        TextCapturingPageDrawer(PageDrawerParameters parameters,
                                List<CapturedTextOp> capturedOps) throws IOException {
            super(parameters);
            this.capturedOps = capturedOps;
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
            String name = operator.getName();
            if (TEXT_OPERATORS.contains(name)) {
                // Text-state operators still run so that font, matrices and spacing are correct
                // when a show operator is captured.
                if ("BT".equals(name) || "ET".equals(name)
                        || "Tc".equals(name) || "Tw".equals(name)
                        || "Tz".equals(name) || "TL".equals(name)
                        || "Tf".equals(name) || "Tr".equals(name)
                        || "Ts".equals(name)
                        || "Td".equals(name) || "TD".equals(name)
                        || "Tm".equals(name) || "T*".equals(name)) {
                    // Let super handle text state (text matrix, line matrix, font etc.).
                    super.processOperator(operator, operands);
                } else if (TEXT_SHOW_OPERATORS.contains(name)) {
                    // Capture the text-showing operator's full graphics state
                    // instead of rendering glyphs. ' and " run as T* (after Tw, Tc) and a nested
                    // Tj, which is captured with the moved text matrix, so they are not captured.
                    if ("Tj".equals(name) || "TJ".equals(name)) {
                        captureTextOp(operator, operands);
                    }
                    // Running the operator advances the text matrix; showGlyph draws nothing.
                    super.processOperator(operator, operands);
                }
                // All text operators return here; showGlyph draws no glyphs, so the bitmap
                // holds only graphics.
                return;
            }
            super.processOperator(operator, operands);
        }

        @Override
        protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code,
                                 Vector displacement) {
            // Glyphs are replayed from the captured operators, not drawn into the bitmap.
        }

        private void captureTextOp(Operator operator, List<COSBase> operands) {
            try {
                PDGraphicsState gs = getGraphicsState();
                PDTextState ts = gs.getTextState();
                PDFont font = ts.getFont();
                if (font == null) {
                    // No font set — nothing to capture.
                    return;
                }

                float[] color;
                String csName;
                try {
                    PDColor c = gs.getNonStrokingColor();
                    float[] comps = c.getComponents();
                    // A missing or empty component array is stored as a single zero, which
                    // emitColor writes as gray black.
                    color = comps != null && comps.length > 0 ? comps : new float[]{0};
                    csName = c.getColorSpace().getName();
                    if (!"DeviceGray".equals(csName) && !"DeviceRGB".equals(csName)
                            && !"DeviceCMYK".equals(csName)) {
                        // Other colour spaces are replayed as their RGB equivalent.
                        int rgb = c.toRGB();
                        color = new float[]{((rgb >> 16) & 0xFF) / 255f,
                                ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f};
                        csName = "DeviceRGB";
                    }
                } catch (Exception e) {
                    color = new float[]{0};
                    csName = "DeviceGray";
                }

                capturedOps.add(new CapturedTextOp(
                        gs.getCurrentTransformationMatrix().clone(),
                        gs.getTextMatrix().clone(),
                        font,
                        ts.getFontSize(),
                        ts.getRenderingMode(),
                        ts.getCharacterSpacing(),
                        ts.getWordSpacing(),
                        ts.getHorizontalScaling(),
                        ts.getRise(),
                        color,
                        csName,
                        operator,
                        new ArrayList<>(operands)
                ));
            } catch (Exception ignored) {
                // Best-effort capture: a single malformed operator should not
                // cause the entire rasterisation attempt to be abandoned.
            }
        }
    }

    /**
     * Re-writes captured text-showing operations into a content-stream writer,
     * registering font resources in {@code resources}.
     *
     * <p>Text operators are grouped into blocks by CTM and fill color, where
     * consecutive ops sharing the same CTM and color go into a single
     * {@code q ... BT ... ET Q} group. A change of CTM or fill color closes the
     * block and opens a new one. Within each block, text state
     * operators (Tf, Tc, Tw, Tz, Tr, Ts) are emitted once or whenever they
     * change, and the text matrix (Tm) is repeated before every show operator
     * because showing text mutates the text matrix.</p>
     *
     * <p>The fill-color operator (g/rg/k) is written once per block, before
     * {@code BT}.</p>
     *
     * @param ops       the captured text-showing operations
     * @param w         the content-stream writer
     * @param resources the page resources to register fonts in
     * @throws IOException if writing fails
     */
    private static void writeCapturedTextOps(List<CapturedTextOp> ops,
                                              ContentStreamWriter w,
                                              PDResources resources) throws IOException {
        Map<COSBase, COSName> fontNameCache = new IdentityHashMap<>();
        int fontCounter = 0;
        COSDictionary resDict = resources.getCOSObject();
        COSDictionary fontDict = resDict.getCOSDictionary(COSName.FONT);
        if (fontDict == null) {
            fontDict = new COSDictionary();
            resDict.setItem(COSName.FONT, fontDict);
        }

        // ── Block-level state ──
        Matrix lastCtm = null;
        float[] lastColorComps = null;
        String lastColorSpace = null;
        boolean blockOpen = false;

        // ── Text-state tracking (reset on new BT) ──
        COSName lastFontName = null;
        // NaN never equals any float, so the first op in each block always writes Tf, Tc, Tw, Tz
        // and Ts.
        float lastFontSize = Float.NaN;
        float lastCharSpacing = Float.NaN;
        float lastWordSpacing = Float.NaN;
        float lastHorizScaling = Float.NaN;
        float lastRise = Float.NaN;
        int lastRenderingMode = -1;

        for (CapturedTextOp op : ops) {
            // Register font (cached mapping)
            COSBase fontCOS = op.font().getCOSObject();
            COSName fontName = fontNameCache.get(fontCOS);
            if (fontName == null) {
                // Fonts get new resource names RzF0, RzF1 and so on in capture order, one name per
                // font object, because the original names belonged to other resource dictionaries.
                fontName = COSName.getPDFName("RzF" + (fontCounter++));
                fontDict.setItem(fontName, fontCOS);
                fontNameCache.put(fontCOS, fontName);
            }

            // Determine whether a block-boundary change is required
            Matrix curCtm = op.ctm();
            float[] curColorComps = op.nonstrokingColor();
            String curColorSpace = op.nonstrokingColorSpaceName();

            // A block holds a single CTM and fill colour, set before BT; a change must end the
            // block with ET Q because cm and colour are set outside the text object.
            boolean ctmChanged = !matrixEquals(curCtm, lastCtm);
            boolean colorChanged = !curColorSpace.equals(lastColorSpace)
                    || !Arrays.equals(curColorComps, lastColorComps);

            boolean needsNewBlock = ctmChanged || colorChanged;
            if (blockOpen && needsNewBlock) {
                w.writeToken(Operator.getOperator("ET"));
                w.writeToken(Operator.getOperator("Q"));
                blockOpen = false;
                // Reset text state so it is re-emitted in the next block.
                lastFontName = null;
                lastFontSize = Float.NaN;
                lastCharSpacing = Float.NaN;
                lastWordSpacing = Float.NaN;
                lastHorizScaling = Float.NaN;
                lastRise = Float.NaN;
                lastRenderingMode = -1;
            }

            // Open new block: q, cm, fill color, BT
            if (!blockOpen) {
                w.writeToken(Operator.getOperator("q"));
                w.writeTokens(
                        new COSFloat(curCtm.getScaleX()),
                        new COSFloat(curCtm.getShearY()),
                        new COSFloat(curCtm.getShearX()),
                        new COSFloat(curCtm.getScaleY()),
                        new COSFloat(curCtm.getTranslateX()),
                        new COSFloat(curCtm.getTranslateY())
                );
                w.writeToken(Operator.getOperator("cm"));

                // Fill-color operator
                emitColor(op.nonstrokingColor(), op.nonstrokingColorSpaceName(), w);

                w.writeToken(Operator.getOperator("BT"));
                blockOpen = true;

                // Record the CTM and color for this block
                lastCtm = curCtm;
                lastColorComps = curColorComps;
                lastColorSpace = curColorSpace;
            }

            // ── Text-state operators (emit when changed) ──
            COSName fn = fontName;
            float fs = op.fontSize();
            if (!fn.equals(lastFontName) || fs != lastFontSize) {
                w.writeTokens(fontName, new COSFloat(fs));
                w.writeToken(Operator.getOperator("Tf"));
                lastFontName = fn;
                lastFontSize = fs;
            }

            float cs = op.charSpacing();
            if (cs != lastCharSpacing) {
                w.writeTokens(new COSFloat(cs));
                w.writeToken(Operator.getOperator("Tc"));
                lastCharSpacing = cs;
            }

            float ws = op.wordSpacing();
            if (ws != lastWordSpacing) {
                w.writeTokens(new COSFloat(ws));
                w.writeToken(Operator.getOperator("Tw"));
                lastWordSpacing = ws;
            }

            float hz = op.horizScaling();
            if (hz != lastHorizScaling) {
                w.writeTokens(new COSFloat(hz));
                w.writeToken(Operator.getOperator("Tz"));
                lastHorizScaling = hz;
            }

            float rise = op.rise();
            if (rise != lastRise) {
                w.writeTokens(new COSFloat(rise));
                w.writeToken(Operator.getOperator("Ts"));
                lastRise = rise;
            }

            int rm = op.renderingMode().intValue();
            if (rm != lastRenderingMode) {
                w.writeTokens(COSInteger.get(rm));
                w.writeToken(Operator.getOperator("Tr"));
                lastRenderingMode = rm;
            }

            // ── Text matrix (repeated for every show operator) ──
            Matrix tm = op.textMatrix();
            // Tm is written before every show operator because showing text moves the text matrix;
            // without it, text would be drawn from the previous end position.
            w.writeTokens(
                    new COSFloat(tm.getScaleX()),
                    new COSFloat(tm.getShearY()),
                    new COSFloat(tm.getShearX()),
                    new COSFloat(tm.getScaleY()),
                    new COSFloat(tm.getTranslateX()),
                    new COSFloat(tm.getTranslateY())
            );
            w.writeToken(Operator.getOperator("Tm"));

            // ── Text-showing operator (operands + operator) ──
            w.writeTokens(op.operands().toArray());
            w.writeToken(op.operator());
        }

        // The final open block is closed here so that q/Q and BT/ET stay balanced.
        if (blockOpen) {
            w.writeToken(Operator.getOperator("ET"));
            w.writeToken(Operator.getOperator("Q"));
        }
    }

    /** Component-wise exact equality of two matrices. */
    private static boolean matrixEquals(Matrix a, Matrix b) {
        if (a == null || b == null) return a == b;
        return a.getScaleX() == b.getScaleX()
                && a.getShearY() == b.getShearY()
                && a.getShearX() == b.getShearX()
                && a.getScaleY() == b.getScaleY()
                && a.getTranslateX() == b.getTranslateX()
                && a.getTranslateY() == b.getTranslateY();
    }

    /**
     * Writes the appropriate fill-color operator for the given color space.
     *
     * @param c      the color components
     * @param csName the color space name ("DeviceGray", "DeviceRGB", "DeviceCMYK")
     * @param w      the content-stream writer
     * @throws IOException if writing fails
     */
    private static void emitColor(float[] c, String csName, ContentStreamWriter w)
            throws IOException {
        COSFloat[] args = new COSFloat[c.length];
        for (int i = 0; i < c.length; i++) {
            args[i] = new COSFloat(c[i]);
        }
        switch (csName) {
            case "DeviceGray" -> {
                w.writeTokens((Object[]) args);
                w.writeToken(Operator.getOperator("g"));
            }
            case "DeviceRGB" -> {
                w.writeTokens((Object[]) args);
                w.writeToken(Operator.getOperator("rg"));
            }
            case "DeviceCMYK" -> {
                w.writeTokens((Object[]) args);
                w.writeToken(Operator.getOperator("k"));
            }
            // Colour spaces other than DeviceGray, RGB and CMYK fall back to black gray, because
            // their components would not fit g, rg or k.
            default -> {
                // Fallback: emit grayscale black.
                w.writeTokens(new COSFloat(0f));
                w.writeToken(Operator.getOperator("g"));
            }
        }
    }

    /**
     * Everything the rasterisation pipeline needs to produce a page:
     * the already-rendered bitmap, the captured text-showing operations and the original
     * content-stream length.
     *
     * <p>Text operations are captured during {@link #prepareRasterization} from the same rendering
     * pass, so the replacement content stream replays the page's text-showing operators
     * verbatim.</p>
     *
     * @param bitmap               the rendered graphics bitmap (graphics only, no text)
     * @param capturedOps          text-showing operations captured during rendering
     * @param originalStreamLength original content-stream byte length
     */
    private record RasterizationResult(
            BufferedImage bitmap,
            List<CapturedTextOp> capturedOps,
            long originalStreamLength
    ) {}

    /**
     * Detects whether a page qualifies for rasterisation via content-stream
     * statistics and — if it does — renders the graphics-only bitmap and
     * captures the text-showing operations.
     *
     * <p>Two conditions are tested:</p>
     * <ul>
     *   <li>minimum content-stream byte size ({@link #setRasterizeMinStreamBytes(int)})</li>
     *   <li>graphics-byte to total-byte ratio ({@link #setRasterizeGraphicsRatio(double)})</li>
     * </ul>
     * If all conditions are met the result is returned; otherwise {@code null}.
     *
     * <p>Text operations are captured during rendering so that
     * they can be re-used verbatim when building the replacement content stream.</p>
     *
     * @param page    the page to rasterise
     * @return the result holding the bitmap, captured ops and original stream length, or {@code null}
     */
    private RasterizationResult prepareRasterization(PDPage page) {
        PDDocument doc = currentDoc;

        PDRectangle bbox = page.getMediaBox();
        if (bbox == null || bbox.getWidth() <= 0 || bbox.getHeight() <= 0) {
            return null;
        }

        // Phase 1: cheap stream-length pre-filter
        long originalStreamLength = 0;
        try {
            COSBase contentsObj = page.getCOSObject().getDictionaryObject(COSName.CONTENTS);
            if (contentsObj instanceof COSStream cosStream) {
                originalStreamLength = cosStream.getLength();
                // Only a single /Contents stream is measured; for a /Contents array
                // originalStreamLength stays 0, so the size guard in applyRasterization never
                // accepts the page.
                if (originalStreamLength < rasterizeMinStreamBytes) {
                    return null; // fast reject — content stream too small
                }
            }
        } catch (Exception ignored) {
            // Non-fatal: proceed to full content-stream analysis
        }

        // Phase 2: full content-stream stats (determines whether rasterisation is worthwhile)
        if (rasterizeGraphicsRatio > 0) {
            ContentStreamStats stats;
            try {
                stats = analyseContentStreamStats(page);
            } catch (Exception e) {
                LOG.log(Level.FINE, "Content-stream stats failed, skipping rasterisation", e);
                return null;
            }

            LOG.fine(() -> String.format("Page content stream: total=%d text=%d graphics=%d (%.1f%%)",
                    stats.totalBytes(), stats.textBytes(), stats.graphicsBytes(),
                    stats.graphicsRatio() * 100));

            if (stats.graphicsRatio() < rasterizeGraphicsRatio) {
                return null; // page is text-heavy, not a good candidate
            }
        }

        // Phase 3: render and capture text ops in a single pass
        BufferedImage bitmap;
        List<CapturedTextOp> capturedOps = new ArrayList<>();
        try {
            TextCapturingRenderer renderer = new TextCapturingRenderer(doc, capturedOps);
            // Annotations stay on the page, so they are kept out of the bitmap and the text replay.
            renderer.setAnnotationsFilter(annotation -> false);
            // Rendering needs the page index; a page not found in the tree cannot be rendered and
            // is skipped.
            int pageIndex = doc.getPages().indexOf(page);
            if (pageIndex < 0) {
                LOG.warning("Could not determine page index for rasterisation — skipping.");
                return null;
            }
            // Pages are rendered at targetDpi, the same resolution used for image downscaling.
            float dpi = targetDpi;
            ImageType imageType = convertToGrayscale ? ImageType.GRAY : ImageType.RGB;
            bitmap = renderer.renderImageWithDPI(pageIndex, dpi, imageType);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Graphics-only rendering failed, skipping rasterisation", e);
            return null;
        }

        return new RasterizationResult(bitmap, capturedOps, originalStreamLength);
    }

    /**
     * Replaces the page's {@code /Contents} stream with a minimal content stream
     * that draws the rendered bitmap and re-draws all original text via the captured
     * text operators, so the text stays selectable.
     *
     * <p><b>Resources:</b> a fresh {@link PDResources} is created containing
     * only the image XObject and the fonts referenced by captured text operations.</p>
     *
     * <p>The page is only changed if the new content stream plus image is smaller
     * than the original content stream.</p>
     *
     * @param page  the page to modify
     * @param result the rendered bitmap, captured ops and original stream length
     * @throws IOException if content-stream creation fails
     */
    private void applyRasterization(PDPage page, RasterizationResult result) throws IOException {
        PDDocument doc = currentDoc;
        PDRectangle bbox = page.getCropBox();

        // ── Encode bitmap ──
        PDImageXObject imageXObj;
        try {
            // Grayscale bitmaps are encoded losslessly, matching the gray rule in reencodeImage;
            // colour bitmaps use JPEG at jpegQuality.
            imageXObj = convertToGrayscale
                    ? LosslessFactory.createFromImage(doc, result.bitmap())
                    : JPEGFactory.createFromImage(doc, result.bitmap(), jpegQuality);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Bitmap encoding failed, skipping rasterisation", e);
            return;
        }

        // ── Build new content stream ──
        // The bitmap contains ONLY graphics (text-showing operators were not rendered).
        // The original text operators are replayed verbatim.
        COSName imageName = COSName.getPDFName("Im0");
        ByteArrayOutputStream newStreamBytes = new ByteArrayOutputStream();
        ContentStreamWriter writer = new ContentStreamWriter(newStreamBytes);

        // q w 0 0 h x y cm /Im0 Do Q  ── draw bitmap over the crop box
        float w = bbox.getWidth();
        float h = bbox.getHeight();
        float x = bbox.getLowerLeftX();
        float y = bbox.getLowerLeftY();

        writer.writeToken(Operator.getOperator("q"));
        // The bitmap is rendered with /Rotate applied, so the matrix turns it back into page space.
        int rotation = page.getRotation();
        if (rotation == 90) {
            writer.writeTokens(COSInteger.ZERO, new COSFloat(h), new COSFloat(-w), COSInteger.ZERO,
                    new COSFloat(x + w), new COSFloat(y));
        } else if (rotation == 180) {
            writer.writeTokens(new COSFloat(-w), COSInteger.ZERO, COSInteger.ZERO, new COSFloat(-h),
                    new COSFloat(x + w), new COSFloat(y + h));
        } else if (rotation == 270) {
            writer.writeTokens(COSInteger.ZERO, new COSFloat(-h), new COSFloat(w), COSInteger.ZERO,
                    new COSFloat(x), new COSFloat(y + h));
        } else {
            writer.writeTokens(
                    new COSFloat(w), COSInteger.ZERO, COSInteger.ZERO, new COSFloat(h),
                    new COSFloat(x), new COSFloat(y)
            );
        }
        writer.writeToken(Operator.getOperator("cm"));
        writer.writeTokens(imageName, Operator.getOperator("Do"));
        writer.writeToken(Operator.getOperator("Q"));

        // Build a fresh resources dict with only the image XObject and any fonts
        // used by captured text operations.
        COSDictionary freshResDict = new COSDictionary();
        // Proc set
        COSArray procSet = new COSArray();
        procSet.add(COSName.getPDFName("PDF"));
        procSet.add(COSName.getPDFName("Text"));
        procSet.add(COSName.getPDFName(convertToGrayscale ? "ImageB" : "ImageC"));
        freshResDict.setItem(COSName.getPDFName("ProcSet"), procSet);

        // XObject dict — only our bitmap image
        COSDictionary xobjDict = new COSDictionary();
        xobjDict.setItem(imageName, imageXObj.getCOSObject());
        freshResDict.setItem(COSName.XOBJECT, xobjDict);

        // Font dict — one entry per unique font from the captured text-showing ops
        COSDictionary fontDict = new COSDictionary();
        freshResDict.setItem(COSName.FONT, fontDict);

        // Build fresh PDResources backed by the new COS dictionary.
        PDResources freshResources = new PDResources(freshResDict);

        // Re-draw all original text operations into the fresh stream and register fonts
        // in freshResDict (the backing store for freshResources).
        if (!result.capturedOps().isEmpty()) {
            writeCapturedTextOps(result.capturedOps(), writer, freshResources);
        }

        // ── Size guard: build and compare before committing ──
        byte[] newBytes = newStreamBytes.toByteArray();
        long imageStreamLength = imageXObj.getCOSObject().getLength();
        long newTotalBytes = newBytes.length + imageStreamLength;

        // The image plus new content must be strictly smaller than the original content stream, or
        // the page is left unchanged.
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

        // ── Commit: replace resources + contents only after size check passes ──
        page.setResources(freshResources);

        PDStream newPDStream = new PDStream(doc);
        try (OutputStream os = newPDStream.createOutputStream(COSName.FLATE_DECODE)) {
            os.write(newBytes);
        }
        page.setContents(newPDStream);
    }

    /**
     * Analyses the content stream of a {@link PDPage}.
     *
     * @param page the page
     * @return content-stream statistics
     * @throws IOException if parsing fails
     */
    private ContentStreamStats analyseContentStreamStats(PDPage page) throws IOException {
        return analyseContentStreamStats((PDContentStream) page);
    }

    // -----------------------------------------------------------------------
    // Page analysis
    // -----------------------------------------------------------------------

    /**
     * Single-pass page analysis using PDFGraphicsStreamEngine.
     *
     * <p>Collects, per resource container (page or Form XObject, tracked via the
     * {@code formStack}), the referenced XObject and font names and the rendered
     * sizes of image XObjects, plus the glyph codes shown per font.</p>
     *
     * <p>Rendered image sizes are computed in PDF points from the lengths of the
     * CTM columns at the time the image is drawn.  Inline images are ignored.</p>
     */
    private static final class PageAnalyzer extends PDFGraphicsStreamEngine {

        /** COS object → rendered [width, height] in PDF points.  Includes page-level and all Form XObject images. */
        private final Map<COSBase, Size> imageSizes = new IdentityHashMap<>();

        /** PDFont → glyph codes shown during the page scan. */
        private final Map<PDFont, FontGlyphData> fontGlyphData = new HashMap<>();

        // ---- Per-container accumulator ----

        /** COS object (page or Form XObject) → resource-usage data for that container. */
        private final Map<COSBase, ContainerAnalysis> containerAnalyses = new IdentityHashMap<>();

        /** COS object of the page being analysed; the result of the page-level analysis is stored here. */
        private final COSBase pageKey;

        /**
         * Stack of COS objects of the Form XObjects currently being processed.
         * When the stack is empty (we are directly inside the page's content stream)
         * operators are attributed to {@link #pageKey}.
         * Otherwise operators are attributed to {@code formStack.peek()}.
         */
        private final Deque<COSBase> formStack = new ArrayDeque<>();

        /** Creates an analyser for the given page (needed to initialise the superclass). */
        PageAnalyzer(PDPage page) {
            super(page);
            this.pageKey = page.getCOSObject();
            containerAnalyses.put(pageKey, new ContainerAnalysis(
                    new IdentityHashMap<>(), new HashSet<>(), new HashSet<>(), new HashMap<>()));
        }

        /**
         * Returns the {@link ContainerAnalysis} for whichever container is currently
         * being processed: the top of {@link #formStack} (if inside a Form XObject)
         * or the page-level analysis.
         */
        private ContainerAnalysis currentContainerAnalysis() {
            COSBase key = formStack.isEmpty() ? pageKey : formStack.peek();
            return containerAnalyses.computeIfAbsent(key,
                    k -> new ContainerAnalysis(
                            new IdentityHashMap<>(), new HashSet<>(), new HashSet<>(), new HashMap<>()));
        }

        /** All per-container analyses collected during the page scan (including Form XObjects). */
        Map<COSBase, ContainerAnalysis> getContainerAnalyses() {
            return containerAnalyses;
        }

        /** All glyph data collected, keyed by font. */
        Map<PDFont, FontGlyphData> getFontGlyphData() {
            return fontGlyphData;
        }

        // ---- Form XObject tracking ----

        /**
         * Pushes the form's COS object onto the stack before recursing, so
         * nested XObject references are attributed to the form's own resource dict.
         */
        @Override
        public void showForm(PDFormXObject form) throws IOException {
            COSBase key = form.getCOSObject();
            containerAnalyses.computeIfAbsent(key, k -> new ContainerAnalysis(
                    new IdentityHashMap<>(), new HashSet<>(), new HashSet<>(), new HashMap<>()));
            // The form is pushed before super.showForm, so names and sizes inside it go to the
            // form's own container; the finally block pops it even if processing throws.
            formStack.push(key);
            try {
                super.showForm(form);
            } finally {
                formStack.pop();
            }
        }

        /**
         * Transparency groups are Form XObjects — same stack logic applies.
         */
        @Override
        public void showTransparencyGroup(PDTransparencyGroup form) throws IOException {
            COSBase key = form.getCOSObject();
            containerAnalyses.computeIfAbsent(key, k -> new ContainerAnalysis(
                    new IdentityHashMap<>(), new HashSet<>(), new HashSet<>(), new HashMap<>()));
            formStack.push(key);
            try {
                super.showTransparencyGroup(form);
            } finally {
                formStack.pop();
            }
        }

        @Override
        public void drawImage(PDImage pdImage) throws IOException {
            if (!(pdImage instanceof PDImageXObject pdImageXObject)) {
                return; // inline images are not relevant to the rendered size.
            }

            // Record the XObject name used — scan the names since PDResources lacks reverse lookup
            PDResources res = getResources();
            // There is no reverse lookup from object to name, so names are scanned; the first name
            // that maps to the same stream object is recorded.
            for (COSName n : res.getXObjectNames()) {
                try {
                    PDXObject xobj = res.getXObject(n);
                    if (xobj instanceof PDImageXObject candidate
                            && candidate.getCOSObject() == pdImageXObject.getCOSObject()) {
                        currentContainerAnalysis().referencedXObjectNames().add(n.getName());
                        break;
                    }
                } catch (Exception skipped) {
                    // do not consider such a dict entry
                }
            }

            Matrix ctm = this.getGraphicsState().getCurrentTransformationMatrix();
            // The CTM's columns are the images of the unit square's edges on the page;
            // their lengths are the rendered width and height.
            double w = Math.sqrt(ctm.getScaleX()*ctm.getScaleX() + ctm.getShearY()*ctm.getShearY());
            double h = Math.sqrt(ctm.getShearX()*ctm.getShearX() + ctm.getScaleY()*ctm.getScaleY());
            if (w > 0 && h > 0) {
                // Sizes are merged with max, so an image drawn several times is judged by its
                // largest use and only downscaled to what that use needs.
                imageSizes.merge(pdImageXObject.getCOSObject(), new Size(w, h), Size::merge);
                currentContainerAnalysis().imageSizes().merge(pdImageXObject.getCOSObject(), new Size(w, h), Size::merge);
            }
        }

        @Override
        protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code,
                                  Vector displacement) throws IOException {
            super.showGlyph(textRenderingMatrix, font, code, displacement);
            // Record the raw character code for this font.
            try {
                // Codes are keyed by PDFont instance; PDFBox caches fonts per resource, so the
                // same font from different resources may give separate entries.
                fontGlyphData.computeIfAbsent(font, k -> new FontGlyphData()).add(code);
            } catch (Exception e) {
                LOG.fine(() -> "Font '" + font.getName() + "': GID extraction failed for code " + code);
            }
        }

        /**
         * Records XObject ({@code Do}) and font ({@code Tf}) references,
         * then delegates to super for normal processing.
         */
        @Override
        protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
            String op = operator.getName();
            // Do and Tf names are recorded before super runs, so forms and fonts are attributed to
            // the container issuing the operator.
            if ("Do".equals(op) && !operands.isEmpty() && operands.get(0) instanceof COSName n) {
                currentContainerAnalysis().referencedXObjectNames().add(n.getName());
            } else if ("Tf".equals(op) && !operands.isEmpty() && operands.get(0) instanceof COSName n) {
                currentContainerAnalysis().referencedFontNames().add(n.getName());
            }
            super.processOperator(operator, operands);
        }

        // Required PDFGraphicsStreamEngine abstract methods — all no-ops for rendered-size tracking.

        @Override public void appendRectangle(Point2D corner1, Point2D corner2,
                                               Point2D corner3, Point2D corner4) {}
        @Override public void clip(int windingRule) {}
        @Override public void moveTo(float x, float y) {}
        @Override public void lineTo(float x, float y) {}
        @Override public void curveTo(float x1, float y1, float x2, float y2,
                                       float x3, float y3) {}
        @Override public Point2D getCurrentPoint() { return null; }
        @Override public void closePath() {}
        @Override public void endPath() {}
        @Override public void strokePath() {}
        @Override public void fillPath(int windingRule) {}
        @Override public void fillAndStrokePath(int windingRule) {}
        @Override public void shadingFill(COSName shadingName) {}
    }

    private static byte[] sha256(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return md.digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
