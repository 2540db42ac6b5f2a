package org.brarilio.tools.commons.pdf2svg;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.brarilio.tools.commons.misc.BestImageFileFormatDetector;
import org.brarilio.tools.commons.misc.BoundedResourceCache;
import org.brarilio.tools.commons.text.LegacyTurkishEncoding;

/**
 * Converts PDF pages to {@code .svg} files, one per page.
 *
 * <p>A page whose conversion fails falls back to a full-page raster.</p>
 *
 * <p>Setters configure the state that per-page work reads; use one instance per
 * concurrent conversion.</p>
 */
public class Pdf2Svg {

    private static final Logger LOG = Logger.getLogger(Pdf2Svg.class.getName());

    /** Type3 font handling; see {@link #setType3Mode(Type3Mode)}. */
    public enum Type3Mode {
        /** Render Type3-bearing pages as a background raster. */
        RASTER,
        /** Keep Type3 glyphs in the SVG. */
        SVG
    }

    /** How fonts are carried; see {@link #setFontMode(FontMode)}. */
    public enum FontMode {
        /** Embed a per-page subset of the used glyphs. */
        EMBED,
        /** Emit glyph outline paths instead. */
        OUTLINE,
        /** Reference the font by family name and let the viewing machine substitute. */
        SUBSTITUTE
    }

    private int firstPage = 0;
    private int lastPage = 0;
    private boolean extractImages = true;
    private boolean includeInvisibleText = true;
    private float backgroundDpi = 150f;
    private float jpegQuality = 0.85f;
    private float imageMaxDpi = 0f;
    private Type3Mode type3Mode = Type3Mode.RASTER;
    private boolean rasterFallback = true;
    private FontMode fontMode = FontMode.EMBED;
    private String password = null;

    /** 1-based first page; 0 = from the start. */
    public void setFirstPage(int firstPage) {
        this.firstPage = firstPage;
    }

    /** 1-based last page; 0 = to the end. */
    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    /** Whether embedded images are carried into the SVG (default {@code true}). */
    public void setExtractImages(boolean extractImages) {
        this.extractImages = extractImages;
    }

    /** Whether invisible text (such as an OCR layer) is included. Default {@code true}. */
    public void setIncludeInvisibleText(boolean includeInvisibleText) {
        this.includeInvisibleText = includeInvisibleText;
    }

    /** Background raster dpi (default 150; non-positive values reset to 150). */
    public void setBackgroundDpi(float backgroundDpi) {
        this.backgroundDpi = backgroundDpi <= 0 ? 150f : backgroundDpi;
    }

    /** JPEG quality 0.0-1.0 for rasters (default 0.85). */
    public void setJpegQuality(float jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    /** Cap on the effective dpi of embedded images (0 = unlimited, the default; negative values become 0). */
    public void setImageMaxDpi(float imageMaxDpi) {
        this.imageMaxDpi = imageMaxDpi < 0 ? 0f : imageMaxDpi;
    }

    /** Type3 glyph handling (default {@link Type3Mode#RASTER}). */
    public void setType3Mode(Type3Mode type3Mode) {
        this.type3Mode = type3Mode == null ? Type3Mode.RASTER : type3Mode;
    }

    /**
     * Whether a page that needs it embeds a text-suppressed background raster
     * (default {@code true}). The raster is dropped when its pixels are blank.
     */
    public void setRasterFallback(boolean rasterFallback) {
        this.rasterFallback = rasterFallback;
    }

    /** How fonts are carried (default {@link FontMode#EMBED}). */
    public void setFontMode(FontMode fontMode) {
        this.fontMode = fontMode == null ? FontMode.EMBED : fontMode;
    }

    /** Password for encrypted input PDFs. */
    public void setPassword(String password) {
        this.password = password;
    }

    /** Progress hook (no-op by default); subclass or override to report. */
    protected void onProgress(String message) {
    }

    /** Conversion entry point: writes one output file in {@code outDir} per converted page. */
    public void convertToDirectory(File input, File outDir) throws IOException {
        try (PDDocument doc = load(input)) {
            convertToDirectory(doc, outDir, stripExt(input.getName()));
        }
    }

    /** Conversion entry point on an already loaded document, writing one SVG per page to {@code outDir}. */
    public void convertToDirectory(PDDocument doc, File outDir, String baseName) throws IOException {
        // This runs before any page is extracted, so each page sees the analysis of this document.
        LegacyTurkishEncoding.analyze(doc);
        // Settings are frozen once here, so changing a setter during the loop has no effect on
        // this run.
        Pdf2SvgOptions opts = snapshot();
        if (outDir != null) {
            outDir.mkdirs();
        }
        String base = safeBase(baseName);
        int total = doc.getNumberOfPages();
        // Page numbers are 1-based while i is 0-based; lastPage is clamped to the page count, and
        // when from is greater than or equal to to, no files are written.
        int from = firstPage > 0 ? firstPage - 1 : 0;
        int to = lastPage > 0 ? Math.min(lastPage, total) : total;
        Renderers rc = new Renderers(doc);
        for (int i = from; i < to; i++) {
            onProgress(String.format("Converting page %d of %d...", (i + 1), total));
            byte[] svg = convertOnePage(doc, i, opts, rc);
            // Output files are named base-N.svg with a 1-based N, for example "report-3.svg".
            File out = new File(outDir, base + "-" + (i + 1) + ".svg");
            // Any existing file with the same name is overwritten.
            Files.write(out.toPath(), svg);
        }
    }

    /** Converts a single 1-based page to one SVG file. */
    public void convertPageToFile(File input, File outFile, int page) throws IOException {
        try (PDDocument doc = load(input)) {
            convertPageToFile(doc, outFile, page);
        }
    }

    public void convertPageToFile(PDDocument doc, File outFile, int page) throws IOException {
        LegacyTurkishEncoding.analyze(doc);
        int total = doc.getNumberOfPages();
        // Out-of-range pages are rejected here, unlike the directory variant, which clamps them.
        if (page < 1 || page > total) {
            throw new IOException("page " + page + " out of range (1.." + total + ")");
        }
        Pdf2SvgOptions opts = snapshot();
        onProgress(String.format("Converting page %d of %d...", page, total));
        byte[] svg = convertOnePage(doc, page - 1, opts, new Renderers(doc));
        // getAbsoluteFile is used so that a bare file name still has a parent directory.
        File parent = outFile.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.write(outFile.toPath(), svg);
    }

    private byte[] convertOnePage(PDDocument doc, int i, Pdf2SvgOptions opts, Renderers rc) {
        try {
            PageTextExtractor.PageExtract ex = PageTextExtractor.extract(doc.getPage(i), opts);
            byte[] raster = null;
            String rasterExt = null;
            // The raster is attempted only when the option is on and the page itself needs one,
            // for example for Type3 glyphs in RASTER mode.
            if (opts.rasterFallback && ex.needsRaster(opts.type3Mode)) {
                Raster r = renderSuppressed(rc, doc.getPage(i), i, opts);
                if (r != null) {
                    raster = r.data;
                    rasterExt = r.ext;
                }
            }
            return SvgPageWriter.write(ex, raster, rasterExt, opts, buildFontSubsets(ex, opts));
        } catch (Exception e) {
            LOG.log(Level.FINE, "conversion failed on page " + i + " — falling back to a full-page raster", e);
            return fallbackRasterSvg(doc, i, rc, opts);
        }
    }

    private Map<Integer, SvgFontSubsetter.Result> buildFontSubsets(PageTextExtractor.PageExtract ex,
            Pdf2SvgOptions opts) {
        // A null map means the writer gets no subsets, both outside EMBED mode and when every
        // subset failed.
        if (opts.fontMode != FontMode.EMBED || ex.fonts.isEmpty()) {
            return null;
        }
        Map<Integer, SvgFontSubsetter.Result> fonts = new LinkedHashMap<>();
        for (PageTextExtractor.UsedFont uf : ex.fonts) {
            try {
                SvgFontSubsetter.Result res = SvgFontSubsetter.build(uf.font, uf.vfont, uf.codes, "f" + uf.id);
                if (res != null) {
                    fonts.put(uf.id, res);
                }
            } catch (Exception e) {
                LOG.log(Level.FINE, "font subset failed for font " + uf.id, e);
            }
        }
        return fonts.isEmpty() ? null : fonts;
    }

    private static final long RASTER_PX_BUDGET = 8_000_000L;

    /** Lowers {@code dpi} so that a CropBox-sized raster stays within {@value #RASTER_PX_BUDGET} pixels. */
    private static float rasterDpi(PDPage page, float dpi) {
        try {
            PDRectangle cb = page.getCropBox();
            double win = cb.getWidth() / 72.0;
            double hin = cb.getHeight() / 72.0;
            double px = win * dpi * hin * dpi;
            // Scaling the dpi by the square root scales the pixel count linearly. An A4 page at
            // 600 dpi is about 34.8M pixels, so the dpi drops to about 288; it never goes below 1.
            if (px > RASTER_PX_BUDGET && px > 0) {
                return (float) Math.max(1.0, dpi * Math.sqrt(RASTER_PX_BUDGET / px));
            }
        } catch (Exception ignored) {
        }
        return dpi;
    }

    private Raster renderSuppressed(Renderers rc, PDPage page, int i, Pdf2SvgOptions opts) {
        try {
            BufferedImage bi = rc.suppress().renderImageWithDPI(i, rasterDpi(page, opts.backgroundDpi), ImageType.RGB);
            // A blank raster adds nothing, so it is left out of the SVG.
            if (isBlank(bi)) {
                return null;
            }
            return encode(bi, opts.jpegQuality);
        } catch (Exception e) {
            LOG.log(Level.FINE, "text-suppressed raster failed on page " + i, e);
            return null;
        }
    }

    private byte[] fallbackRasterSvg(PDDocument doc, int i, Renderers rc, Pdf2SvgOptions opts) {
        PageTextExtractor.PageExtract ex = new PageTextExtractor.PageExtract();
        try {
            PDPage page = doc.getPage(i);
            PDRectangle cb = page.getCropBox();
            // The rotation is normalised into 0..359, so a value of -90 is treated as 270.
            int rot = ((page.getRotation() % 360) + 360) % 360;
            boolean swap = rot == 90 || rot == 270;
            // For quarter-turn rotations, width and height swap to match the rendered image.
            ex.widthPt = swap ? cb.getHeight() : cb.getWidth();
            ex.heightPt = swap ? cb.getWidth() : cb.getHeight();
            BufferedImage bi = rc.plain().renderImageWithDPI(i, rasterDpi(page, opts.backgroundDpi), ImageType.RGB);
            Raster r = encode(bi, opts.jpegQuality);
            return SvgPageWriter.write(ex, r.data, r.ext, opts, null);
        } catch (Exception e) {
            LOG.log(Level.FINE, "full-page raster fallback failed on page " + i, e);
            // If the page size was never read, US Letter in points is used so that the SVG still
            // has a size.
            if (ex.widthPt <= 0) {
                ex.widthPt = 612;
                ex.heightPt = 792;
            }
            // This last resort writes an SVG with no raster, so the method never throws.
            return SvgPageWriter.write(ex, null, null, opts, null);
        }
    }

    private Pdf2SvgOptions snapshot() {
        return new Pdf2SvgOptions(firstPage, lastPage, extractImages,
                includeInvisibleText, backgroundDpi, jpegQuality, type3Mode, rasterFallback, fontMode, imageMaxDpi);
    }

    private PDDocument load(File input) throws IOException {
        PDDocument doc = password != null && !password.isEmpty()
                ? Loader.loadPDF(input, password) : Loader.loadPDF(input);
        // Bound retained resources across pages.
        doc.setResourceCache(new BoundedResourceCache(true));
        return doc;
    }

    /**
     * Encodes a rendered raster with {@link BestImageFileFormatDetector}, falling
     * back to PNG.
     */
    private static Raster encode(BufferedImage bi, float quality) throws IOException {
        try {
            // The detector picks the format; if it yields no data, the image is encoded as PNG
            // instead.
            BestImageFileFormatDetector det = new BestImageFileFormatDetector(bi, 96);
            det.setImgQuality(quality);
            String ext = det.detect();
            byte[] data = det.getImageData();
            if (data != null && data.length > 0) {
                return new Raster(data, ext);
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "auto raster encode failed, falling back to PNG", e);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", bos);
        return new Raster(bos.toByteArray(), "png");
    }

    private static boolean isBlank(BufferedImage bi) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bi.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                int p = row[x];
                // A page counts as blank only if every channel of every pixel is at least 250, so
                // near-white noise is ignored.
                if ((p & 0xFF) < 250 || ((p >> 8) & 0xFF) < 250 || ((p >> 16) & 0xFF) < 250) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String safeBase(String base) {
        if (base == null || base.isBlank()) {
            return "page";
        }
        // Characters that are not allowed in file names are replaced with '_'.
        return base.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private record Raster(byte[] data, String ext) {
    }

    /** Lazily created renderers, shared across the pages of one document. */
    private static final class Renderers {
        private final PDDocument doc;
        private TextSuppressingRenderer suppress;
        private PDFRenderer plain;

        Renderers(PDDocument doc) {
            this.doc = doc;
        }

        TextSuppressingRenderer suppress() {
            if (suppress == null) {
                suppress = new TextSuppressingRenderer(doc);
            }
            return suppress;
        }

        PDFRenderer plain() {
            if (plain == null) {
                plain = new PDFRenderer(doc);
            }
            return plain;
        }
    }
}
