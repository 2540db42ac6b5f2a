package org.brarilio.tools.commons.pdfcompressor;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDIndexed;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.brarilio.tools.commons.CcittImageFactory;
import org.brarilio.tools.commons.CmykImageCodec;
import org.brarilio.tools.commons.GrayImageFactory;
import org.brarilio.tools.commons.SrgbGray;

/**
 * Image recompression: analyzes embedded images, chooses the smallest encoding (JPEG /
 * JPEG 2000 / lossless / CMYK / bilevel) and optionally downscales to the target DPI.
 */
final class ImageProcessor {

    private static final Logger LOG = Logger.getLogger(ImageProcessor.class.getName());

    /**
     * While downscaling, the decode is subsampled as long as the subsampled image still has
     * more pixels than this, so the decoded image stays bounded in memory.
     */
    static final long SUBSAMPLE_ABOVE_PIXELS = 64_000_000L;
    /**
     * Hard safety limit for the no-downscale path. Above this pixel count the
     * full-resolution getImage() decode would OOM (no subsampling available).
     */
    private static final long KEEP_ABOVE_PIXELS = 250_000_000L;

    /** Hard cap for {@link #unwrapFlateJpeg}; larger JPEGs stay Flate-wrapped. */
    private static final int UNWRAP_MAX_BYTES = 64 * 1024 * 1024;

    /** Minimum DPI floor to ensure 1-bit fax images don't get blurred out when downscaled. */
    static final int BILEVEL_MIN_DPI = 150;
    /**
     * Pixel thresholds (width × height) above which the lossless candidate is skipped when a
     * JPEG candidate is available:
     *  - {@link #LOSSLESS_SKIP_PIXELS_IF_LOSSY_SOURCE}: source is JPEG/JPX.
     *  - {@link #LOSSLESS_SKIP_PIXELS_IF_OTHER_SOURCE}: source is neither JPEG/JPX nor Flate/LZW.
     *  - {@link #LOSSLESS_SKIP_PIXELS_ALWAYS}: any source.
     * Flate/LZW sources below {@link #LOSSLESS_SKIP_PIXELS_ALWAYS} always get a lossless candidate.
     */
    private static final long LOSSLESS_SKIP_PIXELS_IF_LOSSY_SOURCE = 200_000L;
    private static final long LOSSLESS_SKIP_PIXELS_IF_OTHER_SOURCE = 1_000_000L;
    private static final long LOSSLESS_SKIP_PIXELS_ALWAYS = 5_000_000L;

    private final CompressionContext ctx;
    private final int targetDpi;
    private final float jpegQuality;
    private final boolean enableJp2ForNewImages;
    private final boolean convertImagesToGrayscale;
    private final JpxLib preferredJpxLib;

    ImageProcessor(CompressionContext ctx, int targetDpi, float jpegQuality,
                   boolean enableJp2ForNewImages, boolean convertImagesToGrayscale, JpxLib preferredJpxLib) {
        this.ctx = ctx;
        this.targetDpi = targetDpi;
        this.jpegQuality = jpegQuality;
        this.enableJp2ForNewImages = enableJp2ForNewImages;
        this.convertImagesToGrayscale = convertImagesToGrayscale;
        this.preferredJpxLib = preferredJpxLib;
    }

    /**
     * Processes a single image: decides about recompression, applies downscaling,
     * and replaces the image data in the COS stream if the new variant is smaller.
     */
    void processImage(COSName name, PDImageXObject image, PDRectangle fallbackBBox)
            throws IOException {
        PDImageXObject replacement;
        try {
            replacement = recompressImage(name, image, fallbackBBox);
        } catch (OutOfMemoryError e) {
            // The dimensions come from the dictionary, so this log line needs no further decoding
            // after memory ran out.
            int w = image.getCOSObject().getInt(COSName.WIDTH);
            int h = image.getCOSObject().getInt(COSName.HEIGHT);
            LOG.warning(() -> "Out of memory recompressing image " + name.getName() + " (" + w + " x " + h + "); kept as it is");
            return;
        }
        if (replacement != null) {
            replaceImageStream(image, replacement);
        } else {
            // Even an image that is not replaced may still lose a redundant Flate layer around its
            // JPEG data.
            unwrapFlateJpeg(image.getCOSObject());
        }
    }

    /**
     * Replaces a {@code [FlateDecode DCTDecode]} filter chain with plain {@code DCTDecode}
     * when the Flate entry has no decode parameters and the inner JPEG fits in memory;
     * otherwise keeps the stream as it is.
     *
     * <p>JPEG bytes are already entropy-coded, so a surrounding Flate pass rarely buys size
     * (see {@link #FLATE_OVER_JPEG}). The decoded image stays the same because Flate is a
     * lossless wrapper around the JPEG bytes.
     *
     * <p>Gating details:
     * <ul>
     *   <li>A parameter dict for the Flate entry, or a non-array {@code /DecodeParms}, keeps
     *       the stream as it is.</li>
     *   <li>The inner data must start with the JPEG SOI marker {@code 0xFF 0xD8}.</li>
     *   <li>Stream length and unpacked JPEG must not exceed {@link #UNWRAP_MAX_BYTES}; larger
     *       images stay on the Flate-wrapped path.</li>
     * </ul>
     */
    static void unwrapFlateJpeg(COSStream stream) throws IOException {
        if (!(stream.getDictionaryObject(COSName.FILTER) instanceof COSArray filters)) return;
        if (filters.size() != 2) return;
        if (!COSName.FLATE_DECODE.equals(filters.getObject(0))) return;
        if (!COSName.DCT_DECODE.equals(filters.getObject(1))) return;

        COSBase parms = stream.getDictionaryObject(COSName.DECODE_PARMS);
        COSDictionary dctParms = null;
        if (parms instanceof COSArray p) {
            // A parameter dictionary in the Flate slot means the Flate data has a predictor or
            // similar setting, so the bytes cannot simply be dropped in as raw JPEG.
            if (p.size() > 0 && p.getObject(0) instanceof COSDictionary) return;
            // Parameters for the DCT entry are kept and become the sole /DecodeParms once Flate is
            // gone.
            dctParms = p.size() > 1 && p.getObject(1) instanceof COSDictionary d ? d : null;
        } else if (parms != null && parms != COSNull.NULL) {
            // A single /DecodeParms entry for a two-filter chain — bail out
            // rather than guess what it belongs to.
            return;
        }

        // A cheap pre-check on the declared length that avoids inflating obviously oversized
        // streams.
        if (stream.getLength() > UNWRAP_MAX_BYTES) return;

        byte[] jpeg;
        try (InputStream in = new PDStream(stream).createInputStream(List.of(COSName.DCT_DECODE.getName()))) {
            // Read up to UNWRAP_MAX_BYTES + 1 to tell "exactly at the cap" from "overflow" — the
            // declared /Length can disagree with the actual stream.
            jpeg = in.readNBytes(UNWRAP_MAX_BYTES + 1);
        } catch (IOException e) {
            // Corrupt Flate stream — skip, the original stream stays intact.
            LOG.log(Level.FINE, "Cannot unpack JPEG from Flate; kept as it is", e);
            return;
        }
        // Reading one byte past the cap is what makes this test possible. A stream that unpacks to
        // more than UNWRAP_MAX_BYTES is left untouched even when its /Length was under the cap.
        if (jpeg.length > UNWRAP_MAX_BYTES) return;
        if (jpeg.length < 4
                || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) return;

        // The dictionary is rewritten before the raw bytes. The raw output stream stores the bytes
        // as given, so /Filter must already describe them as plain DCT data.
        stream.setItem(COSName.FILTER, COSName.DCT_DECODE);
        // /DP is meaningless once Flate is gone.
        stream.removeItem(COSName.DP);
        if (dctParms != null) {
            stream.setItem(COSName.DECODE_PARMS, dctParms);
        } else {
            stream.removeItem(COSName.DECODE_PARMS);
        }

        try (OutputStream os = stream.createRawOutputStream()) {
            os.write(jpeg);
        }
    }

    /**
     * Recompresses a single image.
     *
     * @return replacement image, or {@code null} if the image should be kept as it is
     */
    private PDImageXObject recompressImage(COSName name, PDImageXObject image,
                                           PDRectangle fallbackBBox) throws IOException {
        // A shared image object reached from several pages or resources is handled only on its
        // first visit. Later visits keep whatever the first visit produced.
        if (!ctx.processedImages.add(image.getCOSObject())) {
            return null;
        }

        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();
        if (imgWidth <= 0 || imgHeight <= 0) {
            return null;
        }

        // Fax and JBIG2 images go to their own path before /Metadata is removed and before any
        // getImage() decode, and so do stencil masks, whose decoded gray pixels cannot be stored
        // back as a mask painted in the fill colour.
        if (isBitonalFormat(image) || image.isStencil()) {
            return recompressBilevel(name, image, fallbackBBox, imgWidth, imgHeight);
        }

        // We no longer need image metadata
        image.getCOSObject().removeItem(COSName.getPDFName("Metadata"));

        double currentDpi = resolveCurrentDpi(image, fallbackBBox, imgWidth, imgHeight, ctx.imageSizes);
        // Unknown DPI (Double.MAX_VALUE) never triggers a downscale.
        boolean needsDownscale = targetDpi > 0 && currentDpi != Double.MAX_VALUE && currentDpi > targetDpi * 1.05;
        boolean needsGrayscale = convertImagesToGrayscale && !isGrayscale(image);
        // Sources that are already gray are still decoded to gray when gray output is
        // requested, except Indexed ones.
        boolean keepGray = convertImagesToGrayscale && !needsGrayscale && !isIndexed(image);
        // A quality strictly between 0 and 1 forces recompression even without downscaling;
        // otherwise the image is only recompressed when it needs downscaling, gray conversion
        // or its filter can be improved.
        boolean needsJpgReencode = jpegQuality > 0f && jpegQuality < 1f;
        // An uncompressed, JPX or poorly Flate-coded source is recompressed even without
        // downscaling, gray conversion or a lossy quality.
        boolean needsRecompress = needsDownscale || needsGrayscale || needsJpgReencode || canImproveCompression(image);

        if (!needsRecompress) {
            return null;
        }

        // With gray conversion every image goes through the generic decode path; otherwise
        // CMYK gets its own codec and unsupported color spaces are kept.
        if (!convertImagesToGrayscale) {
            if (CmykImageCodec.isCmyk(image)) {
                // Passing 0 tells recompressCmyk not to downscale. It also skips the pixel and
                // subsampling checks below, because the CMYK codec reads the samples itself.
                return recompressCmyk(name, image, needsDownscale ? currentDpi : 0);
            }
            if (!CmykImageCodec.isGrayOrRgb(image)) {
                // Unsupported color space (Lab, CalRGB, DeviceN, named spaces): never
                // call getImage().
                return null;
            }
        }

        // The multiplication is done in long so that large images cannot overflow int.
        long pixels = (long) imgWidth * imgHeight;
        int subsampling = 1;
        if (needsDownscale) {
            // Subsample the decode while the subsampled image still exceeds
            // SUBSAMPLE_ABOVE_PIXELS, but never beyond the downscale factor.
            int maxSubsampling = (int) Math.floor(currentDpi / targetDpi);
            // Example: a 20000×16000 image (320M px) at 600 DPI with a 150 DPI target allows a
            // subsampling of up to 4. At 2 it is still 10000×8000 = 80M px, which is over the
            // limit; at 3 it is 6666×5333 ≈ 35.5M px, so the decode uses 3.
            while (subsampling < maxSubsampling
                    && (long) (imgWidth / subsampling) * (imgHeight / subsampling) > SUBSAMPLE_ABOVE_PIXELS) {
                subsampling++;
            }
        } else if (pixels > KEEP_ABOVE_PIXELS) {
            // No downscale requested and the image is very large — skip before getImage()
            // would OOM on a full-resolution decode.
            LOG.fine(() -> "Keeping very large image " + name.getName()
                    + " (" + pixels + " px, no downscaling needed)");
            return null;
        }

        final int sub = subsampling;
        if (sub > 1) {
            LOG.fine(() -> "Decoding image " + name.getName() + " with subsampling " + sub);
        }
        BufferedImage bi;
        try {
            // Passing a null region decodes the whole image, keeping only every sub-th pixel in
            // each direction.
            bi = sub > 1 ? image.getImage(null, sub) : image.getImage();
        } catch (Exception e) {
            // Broken image — skipping a single image should not abort the whole compression.
            LOG.log(Level.WARNING, "Cannot decode image " + name.getName() + "; skipping", e);
            return null;
        }

        if (needsGrayscale || keepGray) {
            bi = toGrayscale(bi);
        }

        if (needsDownscale) {
            double scale = (double) targetDpi / currentDpi;
            // Floor at 1 px so tiny source images never scale to zero.
            int newW = Math.max(1, (int) Math.round(imgWidth * scale));
            int newH = Math.max(1, (int) Math.round(imgHeight * scale));
            bi = scaleImage(bi, newW, newH);
            LOG.fine(() -> String.format("Downscaled image %s from %.0f DPI to %d DPI (%dx%d → %dx%d)",
                    name.getName(), currentDpi, targetDpi, imgWidth, imgHeight, newW, newH));
        }

        PDImageXObject replacement;
        SourceSMaskType sMaskType = resolveSourceSMaskType(image);
        SourceFormat srcFormat = sourceFormat(image);
        // Only consider a JP2 candidate when the source already is JP2 or JP2 is enabled
        // for new images.
        boolean skipJp2InReencode = srcFormat != SourceFormat.JPX && !enableJp2ForNewImages;
        replacement = reencodeImage(ctx.doc, bi, name.getName(), srcFormat, sMaskType, needsDownscale,
                needsGrayscale || keepGray, skipJp2InReencode);
        if (replacement != null) {
            // Sizes include any /SMask stream, so a candidate that moves data into a new mask is
            // compared fairly with the source.
            long existingSize = image.getCOSObject().getLength() + sMaskStreamLength(image);
            long replacementSize = replacement.getCOSObject().getLength() + sMaskStreamLength(replacement);
            if (replacementSize >= existingSize) {
                LOG.fine(() -> String.format("Skipping reencode of %s: new stream (%d bytes) >= existing (%d bytes)",
                        name.getName(), replacementSize, existingSize));
                return null;
            }
        }
        return replacement;
    }

    /**
     * Recompresses a CMYK image: reads its CMYK samples, optionally downscales them and
     * re-encodes them losslessly or as JPEG, and keeps the change only if the replacement
     * stream is smaller than the original. Returns {@code null} when the original should be kept.
     */
    private PDImageXObject recompressCmyk(COSName name, PDImageXObject image, double currentDpi)
            throws IOException {
        COSStream cos = image.getCOSObject();
        // A color-key /Mask array refers to the original samples, so such images are kept.
        if (cos.getDictionaryObject(COSName.MASK) instanceof COSArray) {
            return null;
        }

        CmykImageCodec.Samples samples = CmykImageCodec.read(image);
        if (samples == null) {
            return null;
        }

        // 0 is the caller's signal for no downscale. Double.MAX_VALUE means the DPI is unknown.
        if (currentDpi > 0 && currentDpi != Double.MAX_VALUE) {
            double scale = (double) targetDpi / currentDpi;
            int nw = Math.max(1, (int) Math.round(samples.width() * scale));
            int nh = Math.max(1, (int) Math.round(samples.height() * scale));
            // This only ever shrinks the image. Rounding can leave the target equal to the source,
            // and in that case the samples stay as they are.
            if (nw < samples.width() || nh < samples.height()) {
                samples = CmykImageCodec.downscale(samples, nw, nh);
            }
        }

        // Carry the source color space over unchanged.
        COSBase colorSpace = cos.getItem(COSName.COLORSPACE);

        // Lossy only when the user opted in (jpegQuality in (0,1)).
        boolean lossy = jpegQuality > 0f && jpegQuality < 1f;

        PDImageXObject best = CmykImageCodec.create(ctx.doc, samples, colorSpace, false, 0f);
        // Try a CMYK JPEG when lossy output is allowed or the source was already JPEG,
        // and keep it only when it comes out smaller than the lossless candidate.
        if (lossy || sourceFormat(image) == SourceFormat.JPEG) {
            // When the source is JPEG but the user has not opted into lossy output, a fixed
            // quality of 0.9 is used.
            PDImageXObject jpeg = CmykImageCodec.create(ctx.doc, samples, colorSpace, true, lossy ? jpegQuality : 0.9f);
            if (jpeg.getCOSObject().getLength() < best.getCOSObject().getLength()) {
                best = jpeg;
            }
        }

        long existing = cos.getLength();
        long replacement = best.getCOSObject().getLength();
        if (replacement >= existing) {
            LOG.fine(() -> String.format("Keeping CMYK image %s: new stream (%d bytes) >= existing (%d bytes)",
                    name.getName(), replacement, existing));
            return null;
        }

        // Keep the source's soft mask.
        COSBase sMask = cos.getItem(COSName.SMASK);
        // The mask is attached only after the size check, so it is never counted in the comparison
        // here.
        if (sMask != null) {
            best.getCOSObject().setItem(COSName.SMASK, sMask);
        }
        return best;
    }

    /**
     * Re-encodes a 1-bit image with the smallest bilevel encoding, and downscales it unless
     * halftone areas are detected. Returns {@code null} to keep the original stream when no
     * smaller result is produced or when decoding would exceed the pixel safety limit.
     */
    private PDImageXObject recompressBilevel(COSName name, PDImageXObject image, PDRectangle fallbackBBox,
                                             int w, int h) throws IOException {
        COSStream cos = image.getCOSObject();
        // Only stencil masks and 1-bit images are handled here.
        if (!image.isStencil() && cos.getInt(COSName.BITS_PER_COMPONENT, -1) != 1) {
            return null;
        }
        // Checked before reading, because the samples below are held in a single byte array.
        if ((long) w * h > KEEP_ABOVE_PIXELS) {
            return null;
        }
        int ink = inkSample(image);
        if (ink < 0) {
            return null;
        }

        // Decode the existing stream to row-padded 1-bit samples; inkSample() tells which
        // sample value is ink.
        int stride = (w + 7) / 8;
        byte[] samples;
        try (InputStream in = cos.createInputStream()) {
            samples = in.readNBytes(stride * h);
        } catch (IOException e) {
            LOG.log(Level.FINE, "Cannot decode 1-bit image " + name.getName() + "; kept as it is", e);
            return null;
        }
        // A short stream, such as a truncated fax, keeps the original rather than encoding garbage
        // rows.
        if (samples.length < stride * h) {
            return null;
        }

        PDImageXObject smallest = encodeBilevel(samples, w, h);

        double currentDpi = resolveCurrentDpi(image, fallbackBBox, w, h, ctx.imageSizes);
        // A fax looks wrong below ~150 dpi, so never push the target below that.
        int dpi = targetDpi > 0 ? Math.max(targetDpi, BILEVEL_MIN_DPI) : 0;
        if (smallest != null && dpi > 0 && currentDpi != Double.MAX_VALUE && currentDpi > dpi * 1.05) {
            double scale = (double) dpi / currentDpi;
            int nw = Math.max(1, (int) Math.round(w * scale));
            int nh = Math.max(1, (int) Math.round(h * scale));
            BilevelScaler.Result result = BilevelScaler.downscale(samples, w, h, ink, nw, nh);
            // Images with halftone areas keep their resolution; downscaling would destroy
            // the screened tints.
            PDImageXObject scaled = result.halftone() ? null : encodeBilevel(result.samples(), nw, nh);
            if (result.halftone()) {
                LOG.fine(() -> "1-bit image " + name.getName() + " has halftone areas, not scaled down");
            }
            // The candidate that is not used is closed so its stream buffer is released.
            if (scaled != null && scaled.getCOSObject().getLength() < smallest.getCOSObject().getLength()) {
                smallest.getCOSObject().close();
                smallest = scaled;
            } else if (scaled != null) {
                scaled.getCOSObject().close();
            }
        }
        if (smallest == null) {
            return null;
        }

        COSStream replacement = smallest.getCOSObject();
        int nw = replacement.getInt(COSName.WIDTH);
        int nh = replacement.getInt(COSName.HEIGHT);
        if (replacement.getLength() >= cos.getLength()) {
            LOG.fine(() -> String.format("Keeping 1-bit image %s: %dx%d as %s not smaller (%d >= %d bytes)",
                    name.getName(), nw, nh, replacement.getItem(COSName.FILTER),
                    replacement.getLength(), cos.getLength()));
            return null;
        }

        // The encoder output describes only the samples. The source's color space, /Decode and
        // /SMask must carry over so that ink still maps to the same color, and a key the source
        // lacks is removed.
        for (COSName key : List.of(COSName.COLORSPACE, COSName.DECODE, COSName.SMASK)) {
            COSBase value = cos.getItem(key);
            if (value != null) {
                replacement.setItem(key, value);
            } else {
                replacement.removeItem(key);
            }
        }
        // JBIG2Decode requires PDF 1.4.
        if (COSName.JBIG2_DECODE.equals(replacement.getItem(COSName.FILTER)) && ctx.doc.getVersion() < 1.4f) {
            ctx.doc.setVersion(1.4f);
        }
        LOG.fine(() -> String.format("1-bit image %s: %dx%d %.0f dpi -> %dx%d %s, %d -> %d bytes",
                name.getName(), w, h, currentDpi, nw, nh, replacement.getItem(COSName.FILTER),
                cos.getLength(), replacement.getLength()));
        return smallest;
    }

    /**
     * Encodes a packed 1-bit bitmap with the smallest bilevel encoding, or {@code null} when
     * none is produced.
     */
    private PDImageXObject encodeBilevel(byte[] samples, int w, int h) throws IOException {
        BufferedImage bilevel = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        byte[] raster = ((DataBufferByte) bilevel.getRaster().getDataBuffer()).getData();
        // The bitmap is row-padded to a byte boundary and TYPE_BYTE_BINARY rows have the same
        // padding, so the rows copy across verbatim.
        System.arraycopy(samples, 0, raster, 0, raster.length);
        return CcittImageFactory.createSmallest(ctx.doc, bilevel, true);
    }

    /**
     * Which sample value renders as ink, taking {@code /Decode} into account.
     *
     * @return 1 when sample 1 is ink, 0 when 0 is, -1 when it cannot be determined.
     */
    private static int inkSample(PDImageXObject image) {
        float d0 = 0f;
        float d1 = 1f;
        COSArray decode = image.getCOSObject().getCOSArray(COSName.DECODE);
        if (decode != null && decode.size() >= 2
                && decode.getObject(0) instanceof COSNumber a && decode.getObject(1) instanceof COSNumber b) {
            d0 = a.floatValue();
            d1 = b.floatValue();
        }
        if (image.isStencil()) {
            // Stencil masks paint samples that decode to 0.
            return d0 > d1 ? 1 : 0;
        }
        try {
            PDColorSpace cs = image.getColorSpace();
            // A 1-bit image needs a single-component color space.
            if (cs == null || cs.getNumberOfComponents() != 1) {
                return -1;
            }
            // The darker of the two decoded colors is ink.
            return luminance(cs.toRGB(new float[]{d1})) < luminance(cs.toRGB(new float[]{d0})) ? 1 : 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    private static double luminance(float[] rgb) {
        // ITU-R BT.601 luma weights. Only the relative order of the two values matters here.
        return 0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2];
    }

    private static boolean shouldSkipLossless(long pixelCount, SourceFormat sourceFormat, boolean jpegCandidateAvailable) {
        if (!jpegCandidateAvailable) return false;
        // Above 5M px the lossless encode is skipped for every source type, as long as a JPEG
        // candidate exists.
        if (pixelCount >= LOSSLESS_SKIP_PIXELS_ALWAYS) return true;
        // Flate/LZW sources below the "always" threshold always get a lossless candidate, since
        // they are often line art where lossless wins.
        if (sourceFormat == SourceFormat.PNG) return false;
        if (sourceFormat == SourceFormat.OTHER && pixelCount >= LOSSLESS_SKIP_PIXELS_IF_OTHER_SOURCE) return true;
        boolean sourceIsLossy = sourceFormat == SourceFormat.JPEG || sourceFormat == SourceFormat.JPX;
        return sourceIsLossy && pixelCount >= LOSSLESS_SKIP_PIXELS_IF_LOSSY_SOURCE;
    }

    /**
     * Classifies the source SMask by bit depth, or {@link SourceSMaskType#NONE} when no
     * {@code /SMask} stream is attached.
     */
    private static SourceSMaskType resolveSourceSMaskType(PDImageXObject image) {
        COSBase smaskBase = image.getCOSObject().getItem(COSName.getPDFName("SMask"));
        if (smaskBase == null) {
            return SourceSMaskType.NONE;
        }
        // getItem returns the indirect reference as it is; unwrap it once.
        if (smaskBase instanceof COSObject cosObj) {
            smaskBase = cosObj.getObject();
        }
        if (smaskBase instanceof COSStream smaskStream) {
            // A mask without /BitsPerComponent is treated as 8-bit.
            int bpc = smaskStream.getInt(COSName.BITS_PER_COMPONENT, 8);
            return bpc <= 1 ? SourceSMaskType.BITONAL : SourceSMaskType.GRAYSCALE;
        }
        return SourceSMaskType.NONE;
    }

    /** Last entry of {@code /Filter}, or {@code ""} when there is no filter / the filter array is empty. */
    private static String codecFilter(PDImageXObject image) {
        COSBase filter = image.getCOSObject().getItem(COSName.FILTER);
        if (filter instanceof COSName n) {
            return n.getName();
        }
        // Only the last filter names the final image codec. For example, [FlateDecode DCTDecode]
        // counts as DCTDecode.
        if (filter instanceof COSArray a && a.size() > 0
                && a.getObject(a.size() - 1) instanceof COSName last) {
            return last.getName();
        }
        return "";
    }

    /** Which encoder family the source image used — drives the threshold in:
     * {@link #shouldSkipLossless(long, SourceFormat, boolean)}. */
    private enum SourceFormat { JPEG, JPX, PNG, OTHER }

    private static SourceFormat sourceFormat(PDImageXObject image) {
        return switch (codecFilter(image)) {
            case "DCTDecode" -> SourceFormat.JPEG;
            case "JPXDecode" -> SourceFormat.JPX;
            case "FlateDecode", "LZWDecode" -> SourceFormat.PNG;
            default -> SourceFormat.OTHER;
        };
    }

    private double resolveCurrentDpi(PDImageXObject image, PDRectangle fallbackBBox,
                                     int imgWidth, int imgHeight, Map<COSBase, Size> imageRenderedSizes) {
        // Prefer actual rendered size
        if (imageRenderedSizes != null) {
            Size size = imageRenderedSizes.get(image.getCOSObject());
            if (size != null && size.width() > 0 && size.height() > 0) {
                // `width` and `height` are in point (1/72 inch)
                // So: DPI = pixels / inches
                double renderedWidthInch = size.width() / 72.0;
                double renderedHeightInch = size.height() / 72.0;

                double dpiX = imgWidth / renderedWidthInch;
                double dpiY = imgHeight / renderedHeightInch;

                // Example: 3000×2000 px rendered at 720×360 pt is 10×5 in, giving 300 and 400 DPI.
                // The lower value, 300, is used so the image is never downscaled below the target
                // on either axis.
                return Math.min(dpiX, dpiY); // Take the limiting axis
            }
        }
        // Fallback to page BBox if available
        if (fallbackBBox != null && fallbackBBox.getWidth() > 0 && fallbackBBox.getHeight() > 0) {
            LOG.fine("Using fallback BBox DPI for image.");
            double widthInch = fallbackBBox.getWidth() / 72.0;
            double heightInch = fallbackBBox.getHeight() / 72.0;

            double dpiX = imgWidth / widthInch;
            double dpiY = imgHeight / heightInch;

            return Math.min(dpiX, dpiY);
        }
        // Final fallback
        return Double.MAX_VALUE;
    }

    private static boolean isIndexed(PDImageXObject image) {
        try {
            return image.getColorSpace() instanceof PDIndexed;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isGrayscale(PDImageXObject image) {
        try {
            return image.getColorSpace() != null && !(image.getColorSpace() instanceof PDIndexed)
                    && image.getColorSpace().getNumberOfComponents() == 1;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean canImproveCompression(PDImageXObject image) {
        COSBase filter = image.getCOSObject().getItem(COSName.FILTER);
        if (filter == null) {
            // Uncompressed — always improvable
            return true;
        }

        String filterName = codecFilter(image);
        // For a Flate-wrapped JPEG this is still DCTDecode, because codecFilter looks at the last
        // filter.
        if (filterName.equals("DCTDecode")) {
            // JPEG images with lower quality could improve further
            return jpegQuality < 1.0f;
        }
        if (filterName.equals("JPXDecode")) {
            return true;
        }
        if (filterName.equals("FlateDecode")) {
            // Check if PNG predictor is already applied
            COSBase dp = image.getCOSObject().getItem(COSName.DECODE_PARMS);
            if (dp instanceof COSDictionary dpDict) {
                int predictor = dpDict.getInt(COSName.getPDFName("Predictor"), 1);
                // Predictor 15 means PNG predictors chosen per row, the strongest Flate setup, so
                // re-encoding is not expected to help. Other predictor values still count as
                // improvable.
                if (predictor == 15) {
                    // Already Flate with PNG predictor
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
            // Only the first filter is checked here, unlike codecFilter, which uses the last one.
            var first = arr.getObject(0);
            if (first instanceof COSName firstName) {
                String fn = firstName.getName();
                return fn.equals("CCITTFaxDecode") || fn.equals("JBIG2Decode");
            }
        }
        return false;
    }

    /**
     * Converts a BufferedImage to gray, preserving any alpha channel as
     * {@code TYPE_INT_ARGB} with equal color channels.
     */
    private BufferedImage toGrayscale(BufferedImage src) {
        // A gray image without alpha is returned as it is; the same instance is returned, not a
        // copy.
        if (src.getType() == BufferedImage.TYPE_BYTE_GRAY) {
            return src;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        boolean hasAlpha = src.getColorModel().hasAlpha();
        if (!hasAlpha) {
            return SrgbGray.toGrayImage(src);
        }
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] pixels = src.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < pixels.length; i++) {
            int argb = pixels[i];
            int a = argb >>> 24 & 0xFF;
            int r = argb >> 16 & 0xFF;
            int g = argb >> 8 & 0xFF;
            int b = argb & 0xFF;
            int lum = SrgbGray.gray8(r, g, b);
            // Alpha is kept unchanged and all three channels get the same gray value, which
            // toOpaqueWithoutAlpha relies on later.
            pixels[i] = a << 24 | lum << 16 | lum << 8 | lum;
        }
        result.setRGB(0, 0, w, h, pixels, 0, w);
        return result;
    }

    private static BufferedImage scaleImage(BufferedImage src, int targetW, int targetH) {
        // Step-wise halving: Graphics2D bicubic on a large single step is slow for
        // big images. Halving per step keeps it fast and still produces clean results.
        BufferedImage current = src;
        int curW = src.getWidth();
        int curH = src.getHeight();

        // Example: from 4000 to 900 px wide, 4000 → 2000 → 1000 by halving, then a final bicubic
        // step to 900. The max() calls keep each step from going below the target.
        while (curW > targetW * 2 || curH > targetH * 2) {
            int nextW = Math.max(targetW, curW / 2);
            int nextH = Math.max(targetH, curH / 2);
            BufferedImage tmp = new BufferedImage(nextW, nextH, current.getType());
            Graphics2D g = tmp.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(current, 0, 0, nextW, nextH, null);
            g.dispose();
            current = tmp;
            curW = nextW;
            curH = nextH;
        }

        // Final step at exact target size
        if (curW == targetW && curH == targetH) {
            return current;
        }
        BufferedImage scaled = new BufferedImage(targetW, targetH, src.getType());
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

    /** Wrapping JPEG data in an additional Flate pass is disabled. */
    static final boolean FLATE_OVER_JPEG = false;

    /** Returns the JPEG candidate as it is, since Flate-over-JPEG is disabled. */
    private PDImageXObject tryFlateWrapJpeg(PDDocument doc, PDImageXObject jpegImage, String debugName) {
        return jpegImage;
    }

    /**
     * Picks a JPEG 2000 writer, preferring the one matching {@link #preferredJpxLib} and
     * otherwise the first available one. Returns {@code null} when none is available.
     */
    private ImageWriter selectJp2Writer() {
        // The token is matched against the writer's class name.
        String preferredToken = preferredJpxLib == null ? null
                : preferredJpxLib == JpxLib.OPENJPEG ? "digitalcollections" : "jaiimageio";
        // Hold BOTH a preferred-token instance AND any first writer as fallback.
        ImageWriter preferred = null;
        ImageWriter fallback = null;
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("jpeg2000");
        while (it.hasNext()) {
            ImageWriter w;
            try {
                w = it.next();
            } catch (Exception | NoClassDefFoundError ignore) {
                continue;           // writer failed to load
            }
            if (w == null) continue;
            // Only the first writer of each kind is kept and every other one is disposed, so that
            // no unused writer holds on to native resources.
            if (preferredToken != null && w.getClass().getName().contains(preferredToken)) {
                if (preferred == null) {
                    preferred = w;
                } else {
                    w.dispose();    // duplicate preferred-token writer
                }
            } else if (fallback == null) {
                fallback = w;
            } else {
                w.dispose();        // extra fallback writer
            }
        }
        ImageWriter result = preferred != null ? preferred : fallback;
        // If we picked the preferred writer, dispose the unused fallback
        if (result != null) {
            // The fallback is disposed only when the preferred writer was chosen; otherwise it is
            // the result itself.
            if (fallback != null && fallback != result) fallback.dispose();
            LOG.fine(() -> "JP2 writer: " + result.getClass().getSimpleName()
                    + (preferredJpxLib != null ? " (preferred=" + preferredJpxLib + ")" : ""));
        }
        return result;
    }

    /**
     * Configures the writer's param for the requested quality when the writer supports
     * compression settings; failures are logged and the default param is used.
     */
    private static ImageWriteParam configureJp2Param(ImageWriter writer, float quality) {
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (param.canWriteCompressed()) {
            try {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(Math.min(1f, Math.max(0f, quality)));
            } catch (Exception e) {
                LOG.log(Level.FINE, "JP2 param config failed for " + writer.getClass().getSimpleName(), e);
            }
        }
        return param;
    }

    private PDImageXObject tryJpeg2000(PDDocument doc, BufferedImage bi, String debugName) {
        try {
            ImageWriter writer = selectJp2Writer();
            if (writer == null) {
                LOG.fine("No JPEG2000 writer available, skipping JP2 candidate for " + debugName);
                return null;
            }
            // Encode without alpha; any mask is carried separately.
            BufferedImage opaque = bi.getColorModel().hasAlpha()
                    ? toOpaqueWithoutAlpha(bi, /*wasGrayscaled=*/false)
                    : bi;
            // Tiny images are dropped here, and the writer is disposed before the early return,
            // just as the finally block does below.
            if (opaque.getWidth() < 4 || opaque.getHeight() < 4) {
                // Images smaller than 4×4 pixels are not encoded as JPEG 2000.
                int sw = opaque.getWidth();
                int sh = opaque.getHeight();
                writer.dispose();
                LOG.fine(() -> String.format("Skipping JP2 for %s: image too small (%dx%d)", debugName, sw, sh));
                return null;
            }
            // opaque has no alpha at this point.
            ImageWriteParam param = configureJp2Param(writer, jpegQuality);

            // Encode as JPEG2000
            ByteArrayOutputStream jp2Out = new ByteArrayOutputStream();
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(jp2Out)) {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(opaque, null, null), param);
            } finally {
                // The writer is single-use and is disposed even when the write throws.
                writer.dispose();
            }
            byte[] jp2Bytes = jp2Out.toByteArray();
            // An empty result counts as no candidate, instead of producing a zero-length image
            // stream.
            if (jp2Bytes.length == 0) {
                // Writer returned without error but produced no bytes.
                return null;
            }

            // Create JPXDecode stream
            COSStream jp2Stream = doc.getDocument().createCOSStream();
            jp2Stream.setItem(COSName.SUBTYPE, COSName.IMAGE);
            jp2Stream.setInt(COSName.WIDTH, opaque.getWidth());
            jp2Stream.setInt(COSName.HEIGHT, opaque.getHeight());
            // The image handed to the writer is always 8-bit gray or RGB, so 8 bits per component
            // and a device color space match its samples.
            jp2Stream.setInt(COSName.BITS_PER_COMPONENT, 8);
            // DeviceGray vs DeviceRGB based on the image without alpha.
            boolean isGray = opaque.getColorModel().getNumColorComponents() == 1;
            jp2Stream.setItem(COSName.COLORSPACE, isGray ? COSName.getPDFName("DeviceGray") : COSName.getPDFName("DeviceRGB"));
            jp2Stream.setItem(COSName.FILTER, COSName.getPDFName("JPXDecode"));

            try (OutputStream os = jp2Stream.createRawOutputStream()) {
                os.write(jp2Bytes);
            }
            return new PDImageXObject(new PDStream(jp2Stream), null);
        } catch (Exception e) {
            LOG.log(Level.FINE, "JPEG2000 encode failed for " + debugName, e);
            return null;
        }
    }

    /**
     * Reencodes a downscaled/grayscale BufferedImage with the smallest codec.
     * <ul>
     *   <li>Without alpha: JPEG (unless {@code jpegQuality <= 0}), lossless (unless skipped by {@link #shouldSkipLossless}) and
     *       JP2 (unless {@code skipJp2} or {@code jpegQuality <= 0}).</li>
     *   <li>With alpha and an 8-bit gray source SMask: lossless (unless skipped), JPEG+SMask
     *       and JP2+SMask (both unless {@code jpegQuality <= 0}).</li>
     *   <li>With alpha and any other source SMask: lossless only.</li>
     * </ul>
     */
    private PDImageXObject reencodeImage(PDDocument doc, BufferedImage bi, String debugName,
                                         SourceFormat sourceFormat, SourceSMaskType sourceSMask,
                                         boolean wasDownscaled,
                                         boolean wasGrayscaled,
                                         boolean skipJp2) throws IOException {
        boolean hasAlpha = bi.getColorModel().hasAlpha();

        if (!hasAlpha) {
            // --- Standard path: no alpha, choose smallest of JPEG / Lossless / JP2 ---
            PDImageXObject jpegCandidate = null;
            try {
                jpegCandidate = jpegQuality > 0f ? JPEGFactory.createFromImage(doc, bi, jpegQuality) : null;
            } catch (Exception e) {
                LOG.log(Level.WARNING, "JPEG encode failed for " + debugName, e);
            }
            PDImageXObject jpegFlateCandidate = tryFlateWrapJpeg(doc, jpegCandidate, debugName);
            // Long.MAX_VALUE marks a missing candidate so it can never win the min() below.
            long jpegFlateSize = jpegFlateCandidate != null ? jpegFlateCandidate.getCOSObject().getLength() : Long.MAX_VALUE;

            PDImageXObject losslessCandidate = null;
            long pixelCount = (long) bi.getWidth() * bi.getHeight();
            // Skip the lossless encode when it's speculative.
            // See the LOSSLESS_SKIP_PIXELS_* constants.
            boolean skipLossless = shouldSkipLossless(pixelCount, sourceFormat, jpegFlateCandidate != null);
            if (!skipLossless) {
                try {
                    losslessCandidate = GrayImageFactory.createLossless(doc, bi);
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Lossless encode failed for " + debugName, e);
                }
            }
            long losslessSize = losslessCandidate != null ? losslessCandidate.getCOSObject().getLength() : Long.MAX_VALUE;

            // JP2 candidate — only with a positive quality and when JP2 is not skipped for this image.
            PDImageXObject jp2Candidate = null;
            if (jpegQuality > 0f && !skipJp2) {
                jp2Candidate = tryJpeg2000(doc, bi, debugName);
            }
            long jp2Size = jp2Candidate != null ? jp2Candidate.getCOSObject().getLength() : Long.MAX_VALUE;
            if (jp2Size != Long.MAX_VALUE) {
                LOG.fine(() -> String.format("JP2 %s: %d bytes (quality=%.2f)", debugName, jp2Size, jpegQuality));
            }

            // A JP2 candidate more than 3× smaller than JPEG is taken as too lossy and not chosen.
            long effectiveJp2Size = jp2Size;
            // Example: JP2 at 30 000 B against JPEG at 100 000 B gives 90 000 < 100 000, so JP2 is
            // dropped. JP2 at 40 000 B would stay in the running.
            if (jp2Size != Long.MAX_VALUE && jpegFlateSize != Long.MAX_VALUE && jp2Size * 3 < jpegFlateSize) {
                LOG.fine(() -> String.format(
                        "JP2 for %s (%d B) is >3× smaller than JPEG+Flate (%d B) — ratio likely too aggressive, preferring JPEG+Flate",
                        debugName, jp2Size, jpegFlateSize));
                effectiveJp2Size = Long.MAX_VALUE;
            }
            // Pick smallest
            long best = Math.min(jpegFlateSize, Math.min(losslessSize, effectiveJp2Size));
            // Every encoder failed or was skipped, so the source is kept.
            if (best == Long.MAX_VALUE) return null;
            // On equal sizes JP2 wins over JPEG, and JPEG wins over lossless, because of the order
            // of these checks.
            if (best == effectiveJp2Size && effectiveJp2Size != Long.MAX_VALUE) {
                LOG.fine(() -> String.format("Chose JP2 for %s (%d B) over JPEG+Flate (%d B) / PNG (%d B) (%+.0f%%)",
                        debugName, jp2Size, jpegFlateSize, losslessSize,
                        100.0 * (jp2Size - jpegFlateSize) / jpegFlateSize));
                return jp2Candidate;
            } else if (best == jpegFlateSize) {
                return jpegFlateCandidate;
            } else {
                return losslessCandidate;
            }
        }

        // --- Alpha path: JPEG/JP2 with a separate SMask only for 8-bit gray source masks ---
        boolean canTryJpegPlusMask = sourceSMask == SourceSMaskType.GRAYSCALE && jpegQuality > 0f;
        PDImageXObject pngCandidate = null;
        // When JPEG+SMask participates, skip the lossless candidate on big images like the
        // no-alpha path does.
        long alphaPixelCount = (long) bi.getWidth() * bi.getHeight();
        // The lossless candidate is skipped only when JPEG+SMask also takes part, so at least one
        // candidate remains.
        boolean skipPng = canTryJpegPlusMask && shouldSkipLossless(alphaPixelCount, sourceFormat, /*jpegCandidateAvailable=*/true);
        if (!skipPng) {
            try {
                pngCandidate = GrayImageFactory.createLossless(doc, bi);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Lossless encode failed for " + debugName, e);
            }
        }

        // JPEG + SMask candidate, only when the source SMask is 8-bit grayscale.
        PDImageXObject jpegCandidate = null;
        if (canTryJpegPlusMask) {
            try {
                BufferedImage rgbBi = toOpaqueWithoutAlpha(bi, wasGrayscaled);
                jpegCandidate = JPEGFactory.createFromImage(doc, rgbBi, jpegQuality);
                BufferedImage alphaMask = extractAlphaMask(bi);
                COSStream smaskStream = alphaToRawStream(alphaMask, doc);
                // The mask is attached after the JPEG encode, so it does not affect the JPEG
                // stream's own length, but it is counted in the comparison below.
                jpegCandidate.getCOSObject().setItem(COSName.getPDFName("SMask"), smaskStream);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "JPEG+SMask encode failed for " + debugName + ": " + e.getMessage(), e);
                jpegCandidate = null;
            }
        }

        // JP2+SMask candidate: opaque RGB or gray + JPEG 2000 with soft-mask.
        // Only with a positive quality and when JP2 is not skipped for this image.
        PDImageXObject jp2Candidate = null;
        if (canTryJpegPlusMask && jpegQuality > 0f && !skipJp2) {
            try {
                BufferedImage rgbBi = toOpaqueWithoutAlpha(bi, wasGrayscaled);
                jp2Candidate = tryJpeg2000(doc, rgbBi, debugName);
                if (jp2Candidate != null) {
                    BufferedImage alphaMask = extractAlphaMask(bi);
                    COSStream smaskStream = alphaToRawStream(alphaMask, doc);
                    jp2Candidate.getCOSObject().setItem(COSName.getPDFName("SMask"), smaskStream);
                }
            } catch (Exception e) {
                LOG.log(Level.FINE, "JP2+SMask encode failed for " + debugName, e);
                jp2Candidate = null;
            }
        }

        // Pick smallest across all candidates, counting the SMask streams.
        long pngSize = pngCandidate != null ? pngCandidate.getCOSObject().getLength() + sMaskStreamLength(pngCandidate) : Long.MAX_VALUE;
        long jpegSize = jpegCandidate != null ? jpegCandidate.getCOSObject().getLength() + sMaskStreamLength(jpegCandidate) : Long.MAX_VALUE;
        long jp2Size = jp2Candidate != null ? jp2Candidate.getCOSObject().getLength() + sMaskStreamLength(jp2Candidate) : Long.MAX_VALUE;
        if (pngSize == Long.MAX_VALUE && jpegSize == Long.MAX_VALUE && jp2Size == Long.MAX_VALUE) return null;
        long best = Math.min(pngSize, Math.min(jpegSize, jp2Size));
        // Ties go to JP2+SMask first, then JPEG+SMask, then the lossless candidate.
        if (best == jp2Size) {
            LOG.fine(() -> String.format("Chose JP2+SMask for %s (%d bytes) over PNG (%d) / JPEG+SMask (%d)",
                    debugName, jp2Size, pngSize, jpegSize));
            return jp2Candidate;
        }
        if (best == jpegSize) {
            LOG.fine(() -> String.format("Chose JPEG+SMask for %s (%d bytes) over PNG (%d bytes)",
                    debugName, jpegSize, pngSize));
            return tryFlateWrapJpeg(doc, jpegCandidate, debugName);
        }
        LOG.fine(() -> String.format("Chose PNG for %s (%d bytes) over JPEG+SMask (%d) / JP2+SMask (%d)",
                debugName, pngSize, jpegSize, jp2Size));
        return pngCandidate;
    }

    /**
     * Always returns an opaque {@link BufferedImage} WITHOUT alpha: TYPE_BYTE_GRAY for gray
     * sources and TYPE_INT_RGB otherwise. Alpha is carried as a separate SMask stream in the
     * calling code.
     */
    private static BufferedImage toOpaqueWithoutAlpha(BufferedImage src, boolean wasGrayscaled) {
        // Promote gray alpha → gray opaque (TYPE_BYTE_GRAY). Other alpha → RGB opaque (TYPE_INT_RGB).
        boolean gray = src.getType() == BufferedImage.TYPE_BYTE_GRAY
                || (wasGrayscaled && src.getType() == BufferedImage.TYPE_INT_ARGB);
        int type = gray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB;
        BufferedImage opaque = new BufferedImage(src.getWidth(), src.getHeight(), type);
        if (src.getColorModel().hasAlpha()) {
            int w = src.getWidth();
            int h = src.getHeight();
            int[] pixels = src.getRGB(0, 0, w, h, null, 0, w);
            if (gray) {
                // Gray pixels have equal color channels; the low byte is the gray value.
                for (int i = 0; i < pixels.length; i++) {
                    // Since all three color channels are equal, the blue byte is the gray value
                    // and alpha is dropped.
                    pixels[i] = pixels[i] & 0xFF;
                }
                // Band 0 is the single gray band of TYPE_BYTE_GRAY.
                opaque.getRaster().setSamples(0, 0, w, h, 0, pixels);
            } else {
                // Force alpha to opaque before writing into the RGB image.
                for (int i = 0; i < pixels.length; i++) {
                    pixels[i] |= 0xFF000000;
                }
                opaque.setRGB(0, 0, w, h, pixels, 0, w);
            }
        } else {
            // Without alpha, drawing converts whatever the source type is into the target type.
            Graphics2D g = opaque.createGraphics();
            g.drawImage(src, 0, 0, null);
            g.dispose();
        }
        return opaque;
    }

    /**
     * Builds a Flate-encoded 8-bit DeviceGray {@code /SMask} of the same dimensions as
     * {@code alphaMask}. {@code alphaMask} must be a {@link BufferedImage#TYPE_BYTE_GRAY}
     * buffer; each pixel's value becomes the mask sample.
     */
    private static COSStream alphaToRawStream(BufferedImage alphaMask, PDDocument doc) throws IOException {
        int w = alphaMask.getWidth();
        int h = alphaMask.getHeight();
        byte[] rawAlpha = ((DataBufferByte) alphaMask.getRaster().getDataBuffer()).getData();

        COSStream stream = doc.getDocument().createCOSStream();
        stream.setItem(COSName.TYPE, COSName.XOBJECT);
        stream.setItem(COSName.SUBTYPE, COSName.IMAGE);
        stream.setItem(COSName.FILTER, COSName.FLATE_DECODE);
        stream.setItem(COSName.COLORSPACE, COSName.DEVICEGRAY);
        stream.setInt(COSName.WIDTH, w);
        stream.setInt(COSName.HEIGHT, h);
        stream.setInt(COSName.BITS_PER_COMPONENT, 8);
        // createOutputStream runs the bytes through the Flate encoder, unlike the raw streams used
        // elsewhere.
        try (OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE)) {
            os.write(rawAlpha);
        }
        return stream;
    }

    /**
     * Extracts the alpha channel of an ARGB image as a TYPE_BYTE_GRAY BufferedImage.
     */
    private static BufferedImage extractAlphaMask(BufferedImage src) {
        int w = src.getWidth();
        int h = src.getHeight();
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        int[] pixels = src.getRGB(0, 0, w, h, null, 0, w);
        // One byte per pixel with no row padding, which matches the TYPE_BYTE_GRAY raster layout.
        byte[] gray = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // The unsigned shift moves the alpha byte to the low end; an alpha of 255 (opaque)
            // becomes a mask value of 255.
            gray[i] = (byte) ((pixels[i] >>> 24) & 0xFF);
        }
        mask.getRaster().setDataElements(0, 0, w, h, gray);
        return mask;
    }

    /**
     * Returns the byte length of {@code /SMask} stream inside the given image's COSStream,
     * or 0 when no SMask is set (or it isn't a stream).
     */
    private static long sMaskStreamLength(PDImageXObject image) {
        COSBase smaskBase = image.getCOSObject().getItem(COSName.getPDFName("SMask"));
        if (smaskBase == null) return 0;
        if (smaskBase instanceof COSObject cosObj) {
            smaskBase = cosObj.getObject();
        }
        if (smaskBase instanceof COSStream smaskStream) {
            long len = smaskStream.getLength();
            // A negative or unknown length counts as 0.
            return len > 0 ? len : 0;
        }
        return 0;
    }

    private void replaceImageStream(PDImageXObject existing, PDImageXObject replacement)
            throws IOException {
        COSStream existingStream = existing.getCOSObject();
        COSStream replacementStream = replacement.getCOSObject();

        // Read raw encoded data directly — no decode/re-encode needed
        byte[] data;
        // The encoded bytes are copied as they are; the filter keys copied below tell readers how
        // to decode them.
        try (InputStream is = replacementStream.createRawInputStream()) {
            data = is.readAllBytes();
        }

        // The replacement may differ in size, color space and filters (e.g. an Indexed source
        // re-encoded as RGB), so copy all image dictionary keys that could conflict
        for (COSName key : List.of(COSName.WIDTH, COSName.HEIGHT, COSName.COLORSPACE,
                COSName.BITS_PER_COMPONENT, COSName.FILTER, COSName.DECODE_PARMS,
                COSName.DP, COSName.DECODE)) {
            COSBase val = replacementStream.getItem(key);
            if (val != null) {
                existingStream.setItem(key, val);
            } else {
                existingStream.removeItem(key);
            }
        }

        // Write raw data — no re-encoding
        try (OutputStream os = existingStream.createRawOutputStream()) {
            os.write(data);
        }

        // Transfer SMask from replacement (if it has one)
        COSName smaskKey = COSName.getPDFName("SMask");
        COSBase replacementSMask = replacementStream.getItem(smaskKey);
        if (replacementSMask != null) {
            existingStream.setItem(smaskKey, replacementSMask);
        } else {
            existingStream.removeItem(smaskKey);
        }

        existingStream.removeItem(COSName.getPDFName("Metadata"));
        // /SMaskInData applies only to the old JPX data and could conflict with the new encoding.
        existingStream.removeItem(COSName.getPDFName("SMaskInData"));

        // Register the stream in ctx.optimalStreams only when it ships with plain
        // FlateDecode and has no /DecodeParms.
        if (StreamRecompressor.isOnlyFlateFilter(existingStream.getItem(COSName.FILTER))
                && existingStream.getItem(COSName.DECODE_PARMS) == null
                && ctx.optimalStreams != null) {
            ctx.optimalStreams.add(existingStream);
        }
    }

    private static String flateOverJpegMessage(String debugName, long jpegSize, long flateSize) {
        return String.format("Flate-over-JPEG %s: %d → %d bytes (%.0f%% saving)",
                debugName, jpegSize, flateSize, 100.0 * (jpegSize - flateSize) / jpegSize);
    }

    /**
     * Bit-depth class of the source SMask, used by {@link #reencodeImage} to choose the
     * candidate set.
     * <ul>
     *   <li>{@link #NONE} — no {@code /SMask} stream attached.</li>
     *   <li>{@link #GRAYSCALE} — mask with more than 1 bpc; enables the {@code JPEG+SMask}
     *       and {@code JP2+SMask} candidates.</li>
     *   <li>{@link #BITONAL} — 1-bpc mask; only the lossless candidate is tried.</li>
     * </ul>
     */
    private enum SourceSMaskType { NONE, GRAYSCALE, BITONAL }

}
