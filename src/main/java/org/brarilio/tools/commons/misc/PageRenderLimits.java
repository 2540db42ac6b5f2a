package org.brarilio.tools.commons.misc;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.function.IntSupplier;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDIndexed;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.brarilio.tools.commons.logger.Logger;

public class PageRenderLimits {
    /**
     * Limit for a single rendered page image, in pixels. A page whose pixels exceed this
     * budget as declared in its box is rendered at the largest dpi that keeps it there.
     */
    public static final double MAX_PAGE_PIXELS = 100_000_000d; // 100 MPix

    /**
     * Limit for a single decoded image, in pixels. An image larger than this is subsampled
     * on decode.
     */
    public static final long MAX_IMAGE_PIXELS = 100_000_000L;

    /**
     * Byte budget for one image decode, checked against the estimate of {@link #decodeBytes}.
     */
    public static final long MAX_DECODE_BYTES = 1024L * 1024 * 1024; // 1 GiB

    private PageRenderLimits() {
    }

    /**
     * Dpi at which the page still fits into {@link #MAX_PAGE_PIXELS}; the requested dpi when it
     * already fits, never below 1.
     */
    public static int pageDpi(PDRectangle box, int dpi) {
        // Box units are 1/72 inch, so an A4 page of 595 x 842 at 300 dpi gives about 2480 x 3508,
        // roughly 8.7 MPix.
        double pixels = (box.getWidth() / 72d * dpi) * (box.getHeight() / 72d * dpi);
        if (pixels <= MAX_PAGE_PIXELS) {
            return dpi;
        }
        // Pixels grow with the square of dpi, hence the square root: 400 MPix at 600 dpi gives 600
        // * sqrt(0.25) = 300 dpi.
        return Math.max(1, (int) Math.floor(dpi * Math.sqrt(MAX_PAGE_PIXELS / pixels)));
    }

    /**
     * Halved dpi for one more attempt after an {@link OutOfMemoryError}. A request already at
     * dpi 1 is returned unchanged, making the caller re-throw.
     */
    public static int fallbackDpi(int dpi) {
        return Math.max(1, dpi / 2);
    }

    /**
     * Renders something at the given dpi.
     */
    @FunctionalInterface
    public interface PageAtDpi<T> {
        T render(int dpi) throws IOException;
    }

    /**
     * Renders at the given dpi and, after an {@link OutOfMemoryError}, once more at
     * {@link #fallbackDpi}. The logger may be {@code null}.
     */
    public static <T> T withDpiFallback(int dpi, PageAtDpi<T> page, Logger logger, String what) throws IOException {
        try {
            return page.render(dpi);
        } catch (OutOfMemoryError e) {
            int lower = fallbackDpi(dpi);
            // Only at dpi 1 does the halving give no lower value; the error is then passed on
            // instead of rendering the same dpi again.
            if (lower >= dpi) {
                throw e;
            }
            if (logger != null) {
                logger.log(what + ": out of memory at " + dpi + " dpi, rendered again with " + lower + " dpi");
            }
            // A second OutOfMemoryError here is not caught and reaches the caller.
            return page.render(lower);
        }
    }

    /**
     * A PDFRenderer keeping the annotations filter, drawing with a ClipSafePageDrawer and
     * applying the image subsampling guard. Subsampling is allowed for it.
     */
    public static PDFRenderer createRenderer(PDDocument doc) {
        PDFRenderer renderer = new PDFRenderer(doc) {
            @Override
            protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
                PageDrawer drawer = new ClipSafePageDrawer(parameters) {
                    @Override
                    protected int getSubsampling(PDImage pdImage, AffineTransform at) {
                        // The scale-based factor from PDFBox is only asked for when the image is
                        // over the pixel cap, and then serves as a lower bound.
                        return imageSubsampling(pdImage, () -> super.getSubsampling(pdImage, at));
                    }
                };
                // A custom page drawer has to take over the renderer's annotation filter itself.
                drawer.setAnnotationFilter(getAnnotationsFilter());
                return drawer;
            }
        };
        // Without this the renderer ignores the subsampling factor returned by the drawer.
        renderer.setSubsamplingAllowed(true);
        return renderer;
    }

    /**
     * Replacement for {@link PDImage#getImage()} on the render paths. An image over the pixel cap
     * or over the {@link #MAX_DECODE_BYTES} byte budget is decoded subsampled; after an
     * OutOfMemoryError the decode is retried once at {@link #retrySubsampling}.
     */
    public static BufferedImage decodeImage(PDImage pdImage, IntSupplier byScale) throws IOException {
        // The larger of the pixel-cap and byte-budget factors wins, so both limits hold.
        int subsampling = Math.max(imageSubsampling(pdImage, byScale), budgetSubsampling(pdImage, byScale));
        if (pdImage instanceof PDImageXObject xObject) {
            try {
                return subsampling > 1 ? xObject.getImage(null, subsampling) : xObject.getImage();
            } catch (OutOfMemoryError e) {
                int retry = retrySubsampling(pdImage, subsampling);
                // Once the factor has reached the image's smaller side it cannot grow, and the
                // error is passed on.
                if (retry <= subsampling) {
                    throw e;
                }
                return xObject.getImage(null, retry);
            }
        }
        // Other image kinds have no subsampled decode and are decoded in full.
        return pdImage.getImage();
    }

    /**
     * Estimated bytes a full decode of the image allocates, or -1 when the image cannot be
     * evaluated.
     */
    public static long decodeBytes(PDImage pdImage) {
        try {
            int[] size = decodedSize(pdImage);
            if (size == null) {
                return -1;
            }
            // Taken as long, so 50000 x 50000 pixels does not overflow int.
            long pixels = (long) size[0] * size[1];
            int components = 3;
            boolean converted = false;
            try {
                PDColorSpace cs = pdImage.getColorSpace();
                if (cs != null) {
                    components = cs.getNumberOfComponents();
                    // anything but gray, RGB or indexed is converted to RGB on decode
                    converted = !(cs instanceof PDDeviceGray || cs instanceof PDDeviceRGB || cs instanceof PDIndexed);
                }
            } catch (IOException | RuntimeException e) {
                // colour space unreadable: keep the default of three components
            }
            // Bits per component are clamped to 1..16, so a missing or odd value does not make the
            // estimate zero or huge.
            int bpc = Math.max(1, Math.min(16, pdImage.getBitsPerComponent()));
            // two copies of the samples, one int per pixel, and more for a converted colour space
            double perPixel = 4 + components * bpc / 8d * 2 + (converted ? 8 : 0);
            // For example 8-bit RGB with 10 000 x 10 000 pixels gives 4 + 3 * 2 = 10 bytes a
            // pixel, about 1 GB in all.
            return (long) (pixels * perPixel);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Subsampling multiplier that keeps the estimated decode within {@link #MAX_DECODE_BYTES},
     * at least the one the caller's scale asks for, at most the image's smaller side.
     */
    static int budgetSubsampling(PDImage pdImage, IntSupplier byScale) {
        long bytes = decodeBytes(pdImage);
        if (bytes <= MAX_DECODE_BYTES) {
            return 1;
        }
        // The byte estimate shrinks with the square of the factor: 4 GiB needs sqrt(4) = 2.
        int minimum = (int) Math.ceil(Math.sqrt((double) bytes / MAX_DECODE_BYTES));
        int subsampling = Math.max(byScale.getAsInt(), minimum);
        int[] size = decodedSize(pdImage);
        // A factor beyond the smaller side would leave zero rows or columns.
        return Math.max(1, Math.min(subsampling, size == null ? subsampling : Math.min(size[0], size[1])));
    }

    /**
     * Subsampling for a retry after an OutOfMemoryError: the doubled factor, at least 2, at most
     * the image's smaller side.
     */
    static int retrySubsampling(PDImage pdImage, int subsampling) {
        try {
            int[] size = decodedSize(pdImage);
            int limit = size == null ? Integer.MAX_VALUE : Math.min(size[0], size[1]);
            // A factor of 1 becomes 2, not 2 * 1 = 2 by chance; a factor of 3 becomes 6.
            return Math.min(Math.max(2, subsampling * 2), limit);
        } catch (RuntimeException e) {
            // When the size cannot be read, the unchanged factor makes the caller re-throw.
            return subsampling;
        }
    }

    /**
     * Stencil image subsampled by the image's own size, without any mask.
     */
    public static BufferedImage decodeStencil(PDImage pdImage, Paint paint, IntSupplier byScale) throws IOException {
        int subsampling = opaqueImageSubsampling(pdImage, byScale);
        if (subsampling == 1) {
            return pdImage.getStencilImage(paint);
        }
        // the subsampled mask decodes as DeviceGray with the Decode array applied: 0 = painted
        BufferedImage mask = pdImage.getImage(null, subsampling);
        int w = mask.getWidth();
        int h = mask.getHeight();
        BufferedImage stencil = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = stencil.createGraphics();
        g.setPaint(paint);
        g.fillRect(0, 0, w, h);
        g.dispose();
        WritableRaster alpha = stencil.getAlphaRaster();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            mask.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                if ((row[x] & 0xFF) >= 128) {
                    alpha.setSample(x, y, 0, 0);
                }
            }
        }
        return stencil;
    }

    /**
     * Whether the image, its applied mask included, exceeds {@link #MAX_IMAGE_PIXELS}.
     */
    public static boolean tooLargeToDecode(PDImage pdImage) {
        // A constant scale factor of 1 leaves only the size cap to decide.
        return imageSubsampling(pdImage, () -> 1) > 1;
    }

    /**
     * Like {@link #tooLargeToDecode}, but by the image's own size without any mask.
     */
    public static boolean tooLargeToDecodeOpaque(PDImage pdImage) {
        return opaqueImageSubsampling(pdImage, () -> 1) > 1;
    }

    /**
     * Subsampling multiplier for the decoded size, the applied mask included; 1 when the image
     * is within the cap or cannot be evaluated.
     */
    public static int imageSubsampling(PDImage pdImage, IntSupplier byScale) {
        try {
            int[] size = decodedSize(pdImage);
            return size == null ? 1 : subsampling(size[0], size[1], byScale);
        } catch (RuntimeException e) {
            return 1;
        }
    }

    /**
     * Pixel count of what getImage actually decodes - the applied mask included, or -1 when the
     * image cannot be evaluated.
     */
    public static long decodedPixels(PDImage pdImage) {
        try {
            int[] size = decodedSize(pdImage);
            return size == null ? -1 : (long) size[0] * size[1];
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Width x height of what getImage decodes, the applied mask included, or null when the image
     * has no extent.
     */
    private static int[] decodedSize(PDImage pdImage) {
        int width = pdImage.getWidth();
        int height = pdImage.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        COSStream mask = appliedMask(pdImage);
        if (mask != null) {
            // The decode is drawn at the larger of image and mask size, so a large mask on a small
            // image still counts.
            width = Math.max(width, mask.getInt(COSName.WIDTH));
            height = Math.max(height, mask.getInt(COSName.HEIGHT));
        }
        return new int[]{width, height};
    }

    /**
     * Subsampling multiplier by the image's own width and height, without any mask; 1 when the
     * image is within the cap or cannot be evaluated.
     */
    public static int opaqueImageSubsampling(PDImage pdImage, IntSupplier byScale) {
        try {
            int width = pdImage.getWidth();
            int height = pdImage.getHeight();
            if (width <= 0 || height <= 0) {
                return 1;
            }
            return subsampling(width, height, byScale);
        } catch (RuntimeException e) {
            return 1;
        }
    }

    private static int subsampling(int width, int height, IntSupplier byScale) {
        long pixels = (long) width * height;
        if (pixels <= MAX_IMAGE_PIXELS) {
            return 1;
        }
        // smallest subsampling that fits the budget, never larger than the image's smaller side
        int minimum = (int) Math.ceil(Math.sqrt(pixels / (double) MAX_IMAGE_PIXELS));
        int subsampling = Math.max(byScale.getAsInt(), minimum);
        return Math.max(1, Math.min(subsampling, Math.min(width, height)));
    }

    /**
     * The soft mask if present, else a /Mask stream that is an image mask, else null.
     */
    private static COSStream appliedMask(PDImage pdImage) {
        if (pdImage instanceof PDImageXObject xObject) {
            COSStream image = xObject.getCOSObject();
            COSStream softMask = image.getCOSStream(COSName.SMASK);
            if (softMask != null) {
                return softMask;
            }
            COSStream mask = image.getCOSStream(COSName.MASK);
            return mask != null && mask.getBoolean(COSName.IMAGE_MASK, false) ? mask : null;
        }
        return null;
    }
}
