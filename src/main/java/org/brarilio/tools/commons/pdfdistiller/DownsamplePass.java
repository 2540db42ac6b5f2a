/*
 * Reduces the pixel size of page images whose effective resolution exceeds the target set for
 * their colour class. run first renders every page with SizeCollector, which records the largest
 * drawn size of each image stream over all pages. It then collects the distinct image XObjects
 * named in the pages' own resources and passes each one to downsampleImage. That method computes
 * the image's resolution from its pixel size and drawn size, picks the monochrome, gray or colour
 * target, and rescales the image. CMYK images go through CmykImageCodec and gray or RGB images
 * through Java2D. replaceImage then overwrites the original stream in place, so every reference to
 * it sees the smaller image.
 */
package org.brarilio.tools.commons.pdfdistiller;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDIndexed;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.tools.commons.CmykImageCodec;
import org.brarilio.tools.commons.GrayImageFactory;
import org.brarilio.tools.commons.misc.PageRenderLimits;

/**
 * Уменьшает разрешение изображений страниц, чьё эффективное разрешение выше
 * заданного для цветных, серых и монохромных изображений.
 */
class DownsamplePass implements Pass {
  private final int colorDpi, grayDpi, monoDpi;

  DownsamplePass(int colorDpi, int grayDpi, int monoDpi) {
    this.colorDpi = colorDpi;
    this.grayDpi = grayDpi;
    this.monoDpi = monoDpi;
  }

  @Override
  public void run(PDDocument doc) {
    // Наибольший отрисованный размер каждого изображения на страницах.
    Map<COSBase, float[]> renderedSizes = collectRenderedSizes(doc);
    // Уникальные изображения из ресурсов страниц.
    Map<COSBase, PDImageXObject> images = new HashMap<>();
    // A page whose resources fail to load is skipped, and the remaining pages are still scanned.
    for (int i = 0; i < doc.getNumberOfPages(); i++) {
      try {
        PDResources res = doc.getPage(i).getResources();
        if (res == null) {
          continue;
        }
        for (COSName name : res.getXObjectNames()) {
          PDXObject xo = res.getXObject(name);
          if (xo instanceof PDImageXObject) {
            // Keyed by the COS stream, so an image shared by several pages is processed once. The
            // key is the same one SizeCollector uses, which lets the lookup below match.
            images.putIfAbsent(((PDImageXObject) xo).getCOSObject(), (PDImageXObject) xo);
          }
        }
      } catch (IOException e) {
      }
    }
    for (Map.Entry<COSBase, PDImageXObject> e : images.entrySet()) {
      try {
        // An image that was never drawn has no entry, so renderedSize is null and downsampleImage
        // leaves it alone.
        downsampleImage(doc, e.getValue(), renderedSizes.get(e.getKey()));
      } catch (Exception | OutOfMemoryError ex) {
        // Изображение, которое не удалось обработать, остаётся без изменений.
      }
    }
  }

  private void downsampleImage(PDDocument doc, PDImageXObject img, float[] renderedSize) throws IOException {
    // Изображения с масками не трогаем.
    if (img.getCOSObject().getItem(COSName.MASK) != null
      || img.getCOSObject().getItem(COSName.SMASK) != null) {
      return;
    }
    if (img.isStencil()) {
      return;
    }
    // Без известного отрисованного размера разрешение не определить.
    if (renderedSize == null || renderedSize[0] <= 0 || renderedSize[1] <= 0) {
      return;
    }
    final int pw = img.getWidth(), ph = img.getHeight();
    if (pw <= 0 || ph <= 0) {
      return;
    }
    // Эффективное разрешение — меньшее из разрешений по ширине и по высоте.
    final double dpiX = pw * 72.0 / renderedSize[0];
    final double dpiY = ph * 72.0 / renderedSize[1];
    final double effDpi = Math.min(dpiX, dpiY);
    // Indexed images have one component but match neither test, so they are treated as colour, as
    // is any image whose colour space is null or fails to load.
    final boolean mono = isMono(img), gray = !mono && isGray(img);
    final int target = mono ? monoDpi : gray ? grayDpi : colorDpi;
    // A target of zero or less turns downsampling off for that class.
    if (target <= 0 || effDpi <= target) {
      return;
    }
    // Continuing the example with a 150 dpi target, scale is 0.5 and a 3000×2000 image becomes
    // 1500×1000.
    final double scale = target / effDpi;
    final int nw = Math.max(1, (int) Math.round(pw * scale));
    final int nh = Math.max(1, (int) Math.round(ph * scale));
    // Rounding can leave the size unchanged for images only slightly over the target. Such images
    // are skipped rather than re-encoded.
    if (nw >= pw && nh >= ph) {
      return;
    }
    if (CmykImageCodec.isCmyk(img)) {
      final CmykImageCodec.Samples samples = CmykImageCodec.read(img);
      if (samples == null) {
        return;
      }
      // The original ColorSpace entry is passed along, so the downscaled CMYK samples keep the
      // same colour space.
      replaceImage(CmykImageCodec.create(doc, CmykImageCodec.downscale(samples, nw, nh),
                                      img.getCOSObject().getItem(COSName.COLORSPACE), false, 0), img);
      return;
    }
    if (!CmykImageCodec.isGrayOrRgb(img)) {
      return;
    }
    // Подвыборка при чтении ограничивает расход памяти на больших изображениях.
    final int subsampling = PageRenderLimits.opaqueImageSubsampling(img,
      () -> Math.max(1, Math.min(pw / nw, ph / nh)));
    final BufferedImage bim = subsampling > 1 ? img.getOpaqueImage(null, subsampling) : img.getOpaqueImage();
    if (bim == null) {
      return;
    }
    final BufferedImage scaled = scale(bim, nw, nh, mono, gray);
    // The new XObject serves only as a carrier: replaceImage moves its data and dictionary into
    // img.
    PDImageXObject replacement = GrayImageFactory.createLossless(doc, scaled);
    replaceImage(replacement, img);
  }


  /**
   * Собирает для каждого изображения наибольший отрисованный размер (ширина, высота)
   * по всем страницам документа.
   */
  static Map<COSBase, float[]> collectRenderedSizes(PDDocument doc) {
    final Map<COSBase, float[]> sizes = new HashMap<>();
    for (int i = 0; i < doc.getNumberOfPages(); i++) {
      try {
        PDPage page = doc.getPage(i);
        new SizeCollector(page, sizes).processPage(page);
      } catch (Exception ignored) {
      }
    }
    return sizes;
  }

  private static final class SizeCollector extends PDFGraphicsStreamEngine {
    private final Map<COSBase, float[]> sizes;

    SizeCollector(PDPage page, Map<COSBase, float[]> sizes) {
      super(page);
      this.sizes = sizes;
    }

    @Override
    public void drawImage(PDImage pdImage) {
      if (!(pdImage instanceof PDImageXObject)) {
        return;  // Встроенные изображения пропускаются.
      }
      Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
      // An image fills the unit square of its own space, so the CTM scale factors are its drawn
      // width and height in user space.
      final float w = ctm.getScalingFactorX(), h = ctm.getScalingFactorY();
      final COSBase key = ((PDImageXObject) pdImage).getCOSObject();
      float[] cur = sizes.get(key);
      if (cur == null) {
        sizes.put(key, new float[]{w, h});
      } else {
        // The largest drawing wins, so the resolution is judged where the image is shown biggest
        // and the downsampled copy stays sharp enough there.
        cur[0] = Math.max(cur[0], w);
        cur[1] = Math.max(cur[1], h);
      }
    }

    // Операции с контурами для измерения изображений не нужны.
    @Override public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) { }
    @Override public void clip(int windingRule) { }
    @Override public void moveTo(float x, float y) { }
    @Override public void lineTo(float x, float y) { }
    @Override public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) { }
    @Override public Point2D getCurrentPoint() { return new Point2D.Float(0, 0); }
    @Override public void closePath() { }
    @Override public void endPath() { }
    @Override public void strokePath() { }
    @Override public void fillPath(int windingRule) { }
    @Override public void fillAndStrokePath(int windingRule) { }
    @Override public void shadingFill(COSName shadingName) { }
  }

  private static boolean isMono(PDImageXObject img) {
    return components(img) == 1 && img.getBitsPerComponent() == 1 && !isIndexed(img);
  }

  private static boolean isGray(PDImageXObject img) {
    return components(img) == 1 && img.getBitsPerComponent() != 1 && !isIndexed(img);
  }

  private static boolean isIndexed(PDImageXObject img) {
    try {
      return img.getColorSpace() instanceof PDIndexed;
    } catch (Exception e) {
      return false;
    }
  }

  private static int components(PDImageXObject img) {
    try {
      // A missing or unreadable colour space counts as three components, which classifies the
      // image as colour.
      return img.getColorSpace() != null ? img.getColorSpace().getNumberOfComponents() : 3;
    } catch (Exception e) {
      return 3;
    }
  }

  /** Масштабирует изображение: монохромное — ближайшим соседом, остальные — бикубически. */
  private static BufferedImage scale(BufferedImage src, int nw, int nh, boolean mono, boolean gray) {
    // Monochrome output stays 1-bit and uses nearest-neighbour sampling, so scaling adds no gray
    // levels. Gray and colour output use bicubic interpolation.
    final int type = mono
      ? BufferedImage.TYPE_BYTE_BINARY
      : gray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB;
    BufferedImage dst = new BufferedImage(nw, nh, type);
    Graphics2D g = dst.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        mono ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
             : RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.drawImage(src, 0, 0, nw, nh, null);
    g.dispose();
    return dst;
  }

  /** Копирует сырой поток и словарь {@code src} в {@code dest}. */
  private static void replaceImage(PDImageXObject src, PDImageXObject dest)
    throws IOException {
    // Raw streams are copied without decoding, so the bytes keep the encoding of src. The
    // dictionary of dest is then cleared and refilled from src, so its entries describe the new
    // bytes while every reference to dest stays valid.
    try (InputStream in = src.getCOSObject().createRawInputStream();
         OutputStream out = dest.getCOSObject().createRawOutputStream()) {
      IOUtils.copy(in, out);
    }
    dest.getCOSObject().clear();
    dest.getCOSObject().addAll(src.getCOSObject());
  }
}
