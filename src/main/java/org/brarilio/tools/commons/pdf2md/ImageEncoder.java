/*
 * Builds a Base64 data URI for an inline image and re-encodes it only when its effective DPI or
 * byte size exceeds the option caps. The caps are checked, then the image is decoded with ImageIO
 * and scaled down to the DPI cap, never up. It is encoded as PNG when it has alpha or is a 1-bit
 * bitmap, and as JPEG otherwise. After that it shrinks in 85% steps until it fits the byte cap or
 * its shorter edge reaches 48 px. Any decode or encode failure falls back to the original bytes.
 */
package org.brarilio.tools.commons.pdf2md;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Re-encodes inline (data-URI) images down to the {@link Pdf2MdOptions#imageMaxDpi} and
 * {@link Pdf2MdOptions#imageMaxKb} budgets before Base64 embedding.
 */
final class ImageEncoder {

  private static final Logger LOG = Logger.getLogger(ImageEncoder.class.getName());
  private static final double SHRINK_STEP = 0.85;
  private static final int MIN_EDGE_PX = 48;

  private ImageEncoder() {}

  /** Encodes {@code img} as a data: URI, downscaled to the caps when it exceeds them. */
  static String toDataUri(PosImage img, Pdf2MdOptions opts) {
    byte[] data = img.data;
    // A missing extension defaults to png, and lowercasing lets "JPG" match in mimeFor.
    String ext = img.ext == null ? "png" : img.ext.toLowerCase(Locale.ROOT);
    if (data != null && needsDownscale(img, opts)) {
      try {
        // A null result means ImageIO could not read the format, so the original bytes and
        // extension are kept.
        Encoded enc = downscale(img, opts);
        if (enc != null) {
          data = enc.bytes;
          ext = enc.ext;
        }
      } catch (Exception e) {
        LOG.log(Level.FINE, "inline image downscale failed, embedding original", e);
      }
    }
    // Null data gives an empty payload, "data:image/png;base64," when ext is also missing.
    return "data:" + mimeFor(ext) + ";base64,"
        + Base64.getEncoder().encodeToString(data == null ? new byte[0] : data);
  }

  private static boolean needsDownscale(PosImage img, Pdf2MdOptions opts) {
    // DPI is the pixel count per inch of placed size: 600 px over 144 pt (2 in) gives 300 dpi,
    // which exceeds a cap of 150.
    if (opts.imageMaxDpi > 0 && img.widthPt > 0 && img.heightPt > 0 && img.pixelWidth > 0) {
      double dpiX = img.pixelWidth / (img.widthPt / 72.0);
      double dpiY = img.pixelHeight / (img.heightPt / 72.0);
      if (Math.max(dpiX, dpiY) > opts.imageMaxDpi) {
        return true;
      }
    }
    // The cap is in KiB: imageMaxKb 200 means more than 204800 bytes; the long multiply avoids int
    // overflow.
    return opts.imageMaxKb > 0 && img.data != null && img.data.length > opts.imageMaxKb * 1024L;
  }

  private static final class Encoded {
    byte[] bytes;
    String ext;
  }

  private static Encoded downscale(PosImage img, Pdf2MdOptions opts) throws IOException {
    BufferedImage src = ImageIO.read(new ByteArrayInputStream(img.data));
    if (src == null) {
      return null; // unsupported format: leave the original bytes untouched
    }
    boolean alpha = src.getColorModel().hasAlpha();
    int w = src.getWidth();
    int h = src.getHeight();
    if (opts.imageMaxDpi > 0 && img.widthPt > 0 && img.heightPt > 0) {
      // Example: 144 pt wide at 150 dpi gives capW 300. A 600x400 source with caps 300x200 scales
      // by 0.5 to 300x200. The min with 1.0 prevents upscaling.
      int capW = Math.max(1, (int) Math.round(img.widthPt / 72.0 * opts.imageMaxDpi));
      int capH = Math.max(1, (int) Math.round(img.heightPt / 72.0 * opts.imageMaxDpi));
      double scale = Math.min(1.0, Math.min((double) capW / w, (double) capH / h));
      w = Math.max(1, (int) Math.round(w * scale));
      h = Math.max(1, (int) Math.round(h * scale));
    }
    // a 1-bit bitmap (2-entry IndexColorModel) keeps its hard black/white edges instead of
    // anti-aliasing into grey, and is re-encoded as an indexed PNG.
    IndexColorModel bilevel = bilevelModel(src);
    // When no resize is needed, the source is reused; when only the byte cap applies, it is
    // re-encoded at full size first.
    BufferedImage scaled = (w == src.getWidth() && h == src.getHeight()) ? src
        : bilevel != null ? resizeBilevel(src, w, h, bilevel) : resize(src, w, h, alpha);
    // The PNG-or-JPEG choice is fixed here and reused in the loop and for the returned extension.
    byte[] bytes = encode(scaled, alpha || bilevel != null, opts.jpegQuality);
    // Each pass multiplies both edges by 0.85, for example 300x200 to 255x170 to 217x145. The loop
    // stops at the 48 px edge floor, so the result can still exceed the byte cap.
    while (opts.imageMaxKb > 0 && bytes.length > opts.imageMaxKb * 1024L
        && Math.min(scaled.getWidth(), scaled.getHeight()) > MIN_EDGE_PX) {
      w = Math.max(1, (int) Math.round(scaled.getWidth() * SHRINK_STEP));
      h = Math.max(1, (int) Math.round(scaled.getHeight() * SHRINK_STEP));
      scaled = bilevel != null ? resizeBilevel(scaled, w, h, bilevel) : resize(scaled, w, h, alpha);
      bytes = encode(scaled, alpha || bilevel != null, opts.jpegQuality);
    }
    Encoded enc = new Encoded();
    enc.bytes = bytes;
    enc.ext = (alpha || bilevel != null) ? "png" : "jpeg";
    return enc;
  }

  /** Returns the image's own two-entry IndexColorModel when it is a 1-bit bitmap, else null. */
  private static IndexColorModel bilevelModel(BufferedImage img) {
    // Only an exactly 2-entry, 1-bit palette without alpha counts; any other indexed image takes
    // the normal RGB resize.
    if (img.getColorModel() instanceof IndexColorModel icm
        && icm.getMapSize() == 2 && !icm.hasAlpha() && icm.getPixelSize() == 1) {
      return icm;
    }
    return null;
  }

  /**
   * Resamples a bi-level image through grey and re-thresholds it to the two palette indices,
   * so the downscaled bitmap stays crisp and keeps the 1-bit IndexColorModel.
   */
  private static BufferedImage resizeBilevel(BufferedImage src, int w, int h, IndexColorModel icm) {
    // Bilinear drawing into grey turns partial pixel coverage into mid-grey levels, which are then
    // thresholded below.
    BufferedImage gray = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
    Graphics2D g = gray.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.drawImage(src, 0, 0, w, h, null);
    g.dispose();

    // The threshold lies halfway between the two palette luminances: with black 0 and white 255 it
    // is 127.5, so a grey sample of 100 becomes the dark index.
    double l0 = luminance(icm.getRGB(0));
    double l1 = luminance(icm.getRGB(1));
    double threshold = (l0 + l1) / 2.0;
    // Works out the dark index rather than assuming index 0 is black, so palettes with white at
    // index 0 keep their polarity.
    int darkIndex = l0 <= l1 ? 0 : 1; // whichever palette entry is darker

    // Reusing the source palette keeps the output a 2-colour indexed image, so it encodes as a
    // 1-bit PNG.
    BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, icm);
    Raster in = gray.getRaster();
    WritableRaster dst = out.getRaster();
    int[] row = new int[w];
    for (int y = 0; y < h; y++) {
      in.getSamples(0, y, w, 1, 0, row);
      for (int x = 0; x < w; x++) {
        row[x] = row[x] < threshold ? darkIndex : 1 - darkIndex;
      }
      dst.setSamples(0, y, w, 1, 0, row);
    }
    return out;
  }

  /**
   * Weighted sum of the 0..255 channels with Rec. 601 luma weights; the alpha byte is masked off.
   */
  private static double luminance(int rgb) {
    return 0.299 * ((rgb >> 16) & 0xFF) + 0.587 * ((rgb >> 8) & 0xFF) + 0.114 * (rgb & 0xFF);
  }

  private static BufferedImage resize(BufferedImage src, int w, int h, boolean alpha) {
    // ARGB keeps transparency when the source has alpha; opaque images use RGB so JPEG encoding
    // has no alpha channel.
    BufferedImage out = new BufferedImage(w, h,
        alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    Graphics2D g = out.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.drawImage(src, 0, 0, w, h, null);
    g.dispose();
    return out;
  }

  private static byte[] encode(BufferedImage img, boolean png, float quality) throws IOException {
    if (png) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(img, "png", out);
      return out.toByteArray();
    }
    Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
    ImageWriter writer = writers.next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    // Explicit mode must be set before setCompressionQuality, which takes 0..1.
    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    param.setCompressionQuality(quality);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
      writer.setOutput(ios);
      writer.write(null, new IIOImage(img, null, null), param);
    } finally {
      // Disposes the writer even when write throws.
      writer.dispose();
    }
    return out.toByteArray();
  }

  private static String mimeFor(String ext) {
    // Unknown extensions fall back to image/png, and "jpg" and "jpeg" share one MIME type.
    switch (ext) {
      case "jpeg", "jpg" -> {
        return "image/jpeg";
      }
      case "png" -> {
        return "image/png";
      }
      case "gif" -> {
        return "image/gif";
      }
      case "svg" -> {
        return "image/svg+xml";
      }
      default -> {
        return "image/png";
      }
    }
  }
}
