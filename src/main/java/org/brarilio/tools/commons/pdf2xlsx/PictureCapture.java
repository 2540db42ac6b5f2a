package org.brarilio.tools.commons.pdf2xlsx;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.tools.commons.misc.PageRenderLimits;
import org.brarilio.tools.commons.misc.PlacedImageTurn;

/**
 * Encodes a page image the way the page shows it: the size it is drawn at sets the render size at 200 dpi - never
 * upscaled, the result cached per orientation and size, so repeats share one encoding - and the quarter turn or mirror
 * the drawing CTM carries is applied to the pixels. An unscaled, unturned JPEG without masks and with plain colours is
 * copied as is; other JPEG and JPX sources are re-encoded as JPEG, the rest as PNG unless JPEG is less than half the
 * size. Once the encoded bytes pass the budget, new pictures are rendered at 100 dpi, past twice the budget at 50 dpi.
 */
final class PictureCapture {

    private static final Logger LOG = Logger.getLogger(PictureCapture.class.getName());

    // Target resolution and the encoded-bytes budget that lowers it.
    static final double DPI = 200.0;
    /**
     * 48 MiB of encoded output; past 96 MiB the resolution drops a second time.
     */
    static final long BUDGET_BYTES = 48L * 1024 * 1024;

    // Images smaller than these, in pixels or in drawn points, are skipped.
    static final int MIN_PIXEL_EDGE = 8;
    static final double MIN_EDGE_PT = 4.0;
    static final double MIN_AREA_PT2 = 64.0;

    // An image covering this share of the page in both directions counts as a page scan and is skipped.
    static final double PAGE_FILL = 0.70;

    // A scale within 15% of full size keeps the full image.
    private static final double SCALE_SLACK = 1.15;

    static final float JPEG_QUALITY = 0.85f;

    /**
     * JPEG replaces PNG only when it is under half the PNG size, e.g. 300 KB against 700 KB.
     */
    private static final double PHOTO_RATIO = 0.5;

    /** Encodings per image dictionary (by identity), keyed by orientation and size. */
    private final Map<COSBase, Map<String, byte[][]>> cache = new IdentityHashMap<>();

    /**
     * Encodings shared by content-identical images with different dictionaries, keyed by their content digest; images
     * without a content key get their own map.
     */
    private final Map<String, Map<String, byte[][]>> byContent = new HashMap<>();

    /**
     * 32 MiB; larger streams are not hashed and keep only the per-dictionary cache.
     */
    private static final long CONTENT_KEY_MAX_BYTES = 32L * 1024 * 1024;

    /**
     * Sum of all encodings made so far; cache hits add nothing, so a repeated picture counts once.
     */
    private long encodedBytes;

    /** The encoded picture and the CTM placing it. */
    static final class Captured {
        byte[] data;
        String ext;
        Matrix ctm;
    }

    /** Returns the picture as encoded to fit the budget and the page, or null when it is not worth a cell. */
    Captured capture(final PDImageXObject img, final Matrix ctm, final PDRectangle page) {
        try {
            // The CTM columns are the drawn image's axes: u is the image x axis, v its y axis, in
            // points; their lengths are the drawn width and height.
            double ux = ctm.getScaleX();
            double uy = ctm.getShearY();
            double vx = ctm.getShearX();
            double vy = ctm.getScaleY();
            double keptU = Math.hypot(ux, uy);
            double keptV = Math.hypot(vx, vy);
            int w = img.getWidth();
            int h = img.getHeight();

            if (w < MIN_PIXEL_EDGE || h < MIN_PIXEL_EDGE || keptU < MIN_EDGE_PT || keptV < MIN_EDGE_PT
                    || keptU * keptV < MIN_AREA_PT2) {
                return null;
            }

            // Axis-aligned page extent of the drawn image, e.g. u=(300,0), v=(0,400) covers 300 by
            // 400 points.
            double extentW = Math.abs(ux) + Math.abs(vx);
            double extentH = Math.abs(uy) + Math.abs(vy);
            // Both directions must pass 70%, so a full-width banner of small height is kept.
            if (page != null && extentW >= page.getWidth() * PAGE_FILL && extentH >= page.getHeight() * PAGE_FILL) {
                return null;
            }

            int quarter = quarterTurns(ux, uy, vx, vy, keptU, keptV);
            if (quarter < 0) {
                // Skewed or freely rotated placements cannot be shown as a cell picture and are
                // dropped.
                return null;
            }

            // The byte budget steers the resolution: past it and past twice it, new pictures get fewer pixels.
            double dpi = encodedBytes > BUDGET_BYTES * 2 ? 50.0 : encodedBytes > BUDGET_BYTES ? 100.0 : DPI;
            // Points to pixels: 144 pt at 200 dpi gives 400 pixels; ceil and the minimum of 1 keep
            // tiny sizes at one pixel or more.
            int targetW = Math.max(1, (int) Math.ceil(keptU / 72.0 * dpi));
            int targetH = Math.max(1, (int) Math.ceil(keptV / 72.0 * dpi));

            // Never upscale a picture; a scale close to full size keeps the full image.
            double scale = Math.min(1.0, Math.max((double) targetW / w, (double) targetH / h));
            // Any scale at or above 1/1.15, about 0.87, keeps the full image.
            if (scale * SCALE_SLACK >= 1.0) {
                scale = 1.0;
            }
            // Full-size encodings share one key per orientation whatever the target size, so
            // repeats at the same orientation reuse them.
            String bucket = quarter + ":" + (scale == 1.0 ? "full" : targetW + "x" + targetH);

            Map<String, byte[][]> forImage = cache.get(img.getCOSObject());
            if (forImage == null) {
                String content = contentKey(img.getCOSObject());
                // A dictionary seen for the first time joins the map of any content-identical
                // image, so duplicates stored under other objects reuse its encodings.
                forImage = content == null ? new HashMap<>() : byContent.computeIfAbsent(content, k -> new HashMap<>());
                cache.put(img.getCOSObject(), forImage);
            }
            byte[][] encoded = forImage.get(bucket);
            if (encoded == null) {
                encoded = encode(img, quarter, scale, w, h);
                // A failed encode is not cached, so the same image is tried again on its next use.
                if (encoded == null) {
                    return null;
                }
                forImage.put(bucket, encoded);
                // Only new encodings count towards the budget, and only after the dpi for this one
                // was chosen.
                encodedBytes += encoded[0].length;
            }

            Captured captured = new Captured();
            captured.data = encoded[0];
            captured.ext = new String(encoded[1], StandardCharsets.US_ASCII);
            captured.ctm = ctm;
            return captured;
        }
        catch (final Exception | OutOfMemoryError e) {
            LOG.log(Level.FINE, "picture capture failed", e);
            return null;
        }
    }

    /**
     * Hex digest of a stream's content and the content of every dictionary and array it references, leaving out
     * {@code /Length} and {@code /Parent}. Null means "unique", which degrades to the instance cache; streams above the
     * size cap, reference cycles and deep nesting give null.
     */
    static String contentKey(final COSStream stream) {
        try {
            // Checked before any hashing so an oversized top-level stream costs nothing.
            if (stream.getLength() > CONTENT_KEY_MAX_BYTES) {
                return null;
            }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            if (!digest(md, stream, 0, Collections.newSetFromMap(new IdentityHashMap<>()))) {
                return null;
            }
            return HexFormat.of().formatHex(md.digest());
        }
        catch (final Exception e) {
            return null;
        }
    }

    private static boolean digest(final MessageDigest md, final COSBase node, final int depth,
            final Set<COSBase> path) throws IOException {
        // Indirect references are followed so identical objects hash the same whether inlined or
        // referenced.
        COSBase base = node instanceof COSObject obj ? obj.getObject() : node;
        // The path set holds only the current chain, so an object shared by two siblings is hashed
        // twice and not mistaken for a cycle.
        if (base == null || depth > 12 || !path.add(base)) {
            // A reference cycle or absurd nesting anywhere below degrades the whole content key - never a
            // dedup collision, only the instance cache.
            boolean nullLeaf = depth <= 12 && base == null;
            if (nullLeaf) {
                md.update((byte) 'n');
            }
            return nullLeaf;
        }
        try {
            if (base instanceof COSDictionary dict) {
                // Type markers and delimiters keep different structures from producing the same
                // byte sequence.
                md.update(base instanceof COSStream ? (byte) 's' : (byte) 'd');
                List<COSName> names = new ArrayList<>(dict.keySet());
                // Keys are sorted so dictionaries with the same entries in a different order give
                // the same key.
                names.sort(null);
                for (COSName name : names) {
                    // Length varies with how a stream is stored and Parent points back up the
                    // tree; both would split otherwise equal images.
                    if (COSName.LENGTH.equals(name) || COSName.PARENT.equals(name)) {
                        continue;
                    }
                    md.update(name.getName().getBytes(StandardCharsets.UTF_8));
                    md.update((byte) '=');
                    if (!digest(md, dict.getItem(name), depth + 1, path)) {
                        return false;
                    }
                }
                if (base instanceof COSStream stream) {
                    if (stream.getLength() > CONTENT_KEY_MAX_BYTES) {
                        return false;
                    }
                    md.update((byte) '|');
                    // Raw, still-filtered bytes are hashed; the filter names are already in the
                    // dictionary.
                    try (InputStream in = stream.createRawInputStream()) {
                        byte[] buf = new byte[64 * 1024];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            md.update(buf, 0, n);
                        }
                    }
                }
                md.update((byte) ';');
            }
            else if (base instanceof COSArray array) {
                md.update((byte) '[');
                for (int i = 0; i < array.size(); i++) {
                    if (!digest(md, array.get(i), depth + 1, path)) {
                        return false;
                    }
                }
                md.update((byte) ']');
            }
            else if (base instanceof COSString str) {
                md.update((byte) '(');
                md.update(str.getBytes());
                md.update((byte) ')');
            }
            else {
                md.update(base.toString().getBytes(StandardCharsets.UTF_8));
                md.update((byte) ' ');
            }
            return true;
        }
        finally {
            // Removed on the way out so the set keeps only the current chain.
            path.remove(base);
        }
    }

    /**
     * The orientation code of the drawing's axes: 0-3 quarter turns, 4-7 the mirrored cases, or -1 when it is skewed.
     */
    static int quarterTurns(final double ux, final double uy, final double vx, final double vy, final double uLen,
            final double vLen) {
        final double tolerance = 1e-3;
        // A non-positive determinant means the axes are mirrored; zero also counts here and is
        // then checked as a mirror.
        boolean flipped = ux * vy - uy * vx <= 0;
        // Tolerance is relative to axis length, so the test holds at any drawn size.
        if (Math.abs(uy) <= tolerance * uLen && Math.abs(vx) <= tolerance * vLen) {
            // Unmirrored: u along +x is code 0, along -x code 2; mirrored horizontal cases are 4
            // and 5.
            return flipped ? (ux < 0 ? 4 : 5) : (ux > 0 ? 0 : 2);
        }
        if (Math.abs(ux) <= tolerance * uLen && Math.abs(vy) <= tolerance * vLen) {
            // Axes swapped: u along +y is one quarter turn, -y three; mirrored cases are 6 and 7.
            return flipped ? (uy > 0 ? 6 : 7) : (uy > 0 ? 1 : 3);
        }
        return -1;
    }

    // The axis sets handed to PlacedImageTurn for the mirrored codes 4..7.
    private static final double[][] MIRRORS = { {-1, 0, 0, 1}, {1, 0, 0, -1}, {0, 1, 1, 0}, {0, -1, -1, 0} };

    /** Decodes, scales, orients and encodes one picture; returns the bytes and the file extension. */
    private byte[][] encode(final PDImageXObject img, final int quarter, final double scaleFactor, final int w,
            final int h) throws IOException {
        // Any soft mask or mask forbids the verbatim copy, since a copied JPEG would drop the
        // transparency.
        boolean hasAlpha = img.getCOSObject().containsKey(COSName.SMASK) || img.getCOSObject().containsKey(COSName.MASK);
        boolean dctSource = "jpg".equals(img.getSuffix());
        // The verbatim copy is the only path that skips decoding; any scaling or turn needs
        // pixels.
        if (scaleFactor == 1.0 && quarter == 0 && dctSource && !hasAlpha && plainColours(img)) {
            byte[] raw = rawJpeg(img);
            if (raw != null) {
                return new byte[][] { raw, "jpg".getBytes(StandardCharsets.US_ASCII) };
            }
        }

        // Downscaled pictures are decoded subsampled, by at most a factor of 8.
        int decodeFactor = scaleFactor < 1.0 ? Math.max(1, Math.min(8, (int) Math.floor(1.0 / scaleFactor))) : 1;
        BufferedImage bi;
        if (PageRenderLimits.tooLargeToDecode(img)) {
            bi = PageRenderLimits.decodeImage(img, () -> decodeFactor);
        }
        else {
            bi = decodeFactor > 1 ? img.getImage(null, decodeFactor) : img.getImage();
        }
        if (bi == null) {
            return null;
        }

        if (scaleFactor < 1.0) {
            // Targets derive from the full pixel size, not the subsampled one, so the result is
            // the same whatever the decode factor.
            bi = scale(bi, Math.max(1, (int) Math.round(w * scaleFactor)), Math.max(1, (int) Math.round(h * scaleFactor)));
        }
        if (quarter >= 4) {
            double[] m = MIRRORS[quarter - 4];
            BufferedImage turned = PlacedImageTurn.toDisplay(bi, PlacedImageTurn.userUp(), m[0], m[1], m[2], m[3]);
            // If the mirror turn yields nothing, the unturned image is kept.
            if (turned != null) {
                bi = turned;
            }
        }
        else {
            bi = rotate(bi, quarter);
        }

        boolean alpha = bi.getColorModel().hasAlpha();
        byte[] data;
        boolean jpegData;
        if (alpha) {
            // Photo-like sources go straight to JPEG on white, skipping a PNG that would only be
            // compared and thrown away.
            boolean photo = dctSource || "jpx".equals(img.getSuffix());
            byte[] jpeg = jpeg(onWhite(bi));
            byte[] png = photo ? null : png(bi);
            // PNG keeps the transparency, so JPEG on white is taken only when it saves more than
            // half.
            jpegData = photo || jpeg.length < png.length * PHOTO_RATIO;
            data = jpegData ? jpeg : png;
        }
        else if (dctSource || "jpx".equals(img.getSuffix())) {
            data = jpeg(bi);
            jpegData = true;
        }
        else {
            byte[] png = png(bi);
            byte[] jpeg = jpeg(bi);
            jpegData = jpeg.length < png.length * PHOTO_RATIO;
            data = jpegData ? jpeg : png;
        }
        return new byte[][] { data, (jpegData ? "jpg" : "png").getBytes(StandardCharsets.US_ASCII) };
    }

    /**
     * Plain 8-bit colours without a Decode array - the shape the image's own JPEG stream has when it can be copied
     * verbatim. Inverted or CMYK images (Decode, 4 components) are re-encoded instead.
     */
    private static boolean plainColours(final PDImageXObject img) {
        try {
            PDColorSpace cs = img.getColorSpace();
            if (img.getBitsPerComponent() != 8 || img.getDecode() != null) {
                return false;
            }
            if (cs instanceof PDDeviceRGB || cs instanceof PDDeviceGray) {
                return true;
            }
            return cs != null && "ICCBased".equals(cs.getName())
                    && (cs.getNumberOfComponents() == 3 || cs.getNumberOfComponents() == 1);
        }
        catch (final Exception e) {
            return false;
        }
    }

    /** The image's own JPEG stream, reused verbatim, or null when it does not start with a JPEG marker. */
    private static byte[] rawJpeg(final PDImageXObject img) {
        // Reading with decoding stopped at DCTDecode gives the JPEG bytes with only the earlier
        // filters undone.
        try (InputStream in = img.getStream().createInputStream(List.of(COSName.DCT_DECODE.getName()))) {
            byte[] data = in.readAllBytes();
            // FF D8 is the JPEG start-of-image marker; anything else is not a standalone JPEG.
            if (data.length > 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) {
                return data;
            }
            return null;
        }
        catch (final Exception e) {
            return null;
        }
    }

    /** Halving passes while the half still covers the requested size, one final draw to that size. */
    private static BufferedImage scale(final BufferedImage src, final int w, final int h) {
        BufferedImage cur = src;
        // Each pass halves while the half still reaches the target, e.g. 3000 to 400 goes 1500,
        // 750, then one draw to 400; bilinear in one step from far larger would skip pixels.
        while (cur.getWidth() / 2 >= w && cur.getHeight() / 2 >= h) {
            cur = draw(cur, cur.getWidth() / 2, cur.getHeight() / 2);
        }
        return cur.getWidth() == w && cur.getHeight() == h ? cur : draw(cur, w, h);
    }

    private static BufferedImage draw(final BufferedImage src, final int w, final int h) {
        int type = src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        BufferedImage out = new BufferedImage(w, h, type);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** Rotates pixels counter-clockwise by the given number of quarter turns. */
    static BufferedImage rotate(final BufferedImage src, final int quarter) {
        if (quarter == 0) {
            return src;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        boolean swap = quarter % 2 == 1;
        int type = src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        BufferedImage out = new BufferedImage(swap ? h : w, swap ? w : h, type);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = src.getRGB(x, y);
                switch (quarter) {
                    // Quarter 1 maps (x,y) to (y, w-1-x); the output is h wide and w high.
                    case 1 -> out.setRGB(y, w - 1 - x, rgb);
                    case 2 -> out.setRGB(w - 1 - x, h - 1 - y, rgb);
                    // Reached only for quarter 3, as 0 returned early and 1 and 2 have their own
                    // cases.
                    default -> out.setRGB(h - 1 - y, x, rgb);
                }
            }
        }
        return out;
    }

    private static BufferedImage toRgb(final BufferedImage bi) {
        // These types go to the JPEG writer unchanged; all others, such as ARGB, are redrawn as
        // RGB first.
        if (bi.getType() == BufferedImage.TYPE_INT_RGB || bi.getType() == BufferedImage.TYPE_3BYTE_BGR
                || bi.getType() == BufferedImage.TYPE_BYTE_GRAY) {
            return bi;
        }
        return draw(bi, bi.getWidth(), bi.getHeight());
    }

    /** Flattens transparency onto white - JPEG has no alpha. */
    private static BufferedImage onWhite(final BufferedImage bi) {
        BufferedImage out = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        g.drawImage(bi, 0, 0, null);
        g.dispose();
        return out;
    }

    private static byte[] png(final BufferedImage bi) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", bos);
        return bos.toByteArray();
    }

    private static byte[] jpeg(final BufferedImage bi) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writeJpeg(toRgb(bi), bos);
        return bos.toByteArray();
    }

    private static void writeJpeg(final BufferedImage bi, final ByteArrayOutputStream bos) throws IOException {
        // Uses the first JPEG writer available; the writer is disposed even when writing fails.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(JPEG_QUALITY);
            writer.write(null, new IIOImage(bi, null, null), param);
        }
        finally {
            writer.dispose();
        }
    }

}
