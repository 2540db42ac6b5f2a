/*
 * Image-processing helpers for BufferedImage. They adjust brightness and contrast, turn
 * backgrounds white, and convert images to gray or monochrome. They also analyse an image's
 * colours, pack its pixels as palette indices, write JPEG output and rotate images. The methods
 * are static and share no state. rgbToLuminance feeds rgbToGray, and that gray value drives
 * thresholding in removeBackground and toMonoImage. analyseImageColors builds the palette and bit
 * width that getImageBits then uses, and its lightest colour fills the background in rotateImage.
 */
package org.brarilio.tools.commons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class ImageUtils {

  public static int applyBrightnessAndContrast(int rgb, int brightness, int contrast) {

    // Contrast factor. Contrast 0 gives 259*255/(255*259) = 1, which leaves the pixels unchanged.
    // Contrast 128 gives 99197/33405, about 2.97, which stretches each channel away from the mid
    // value 128.
    float factor = (259f * (contrast + 255f)) / (255f * (259f - contrast));

    int r = rgb >> 16 & 0xff;
    int g = rgb >> 8 & 0xff;
    int b = rgb >> 0 & 0xff;

    // Brightness is added after scaling. For example, a channel of 200 with factor 1 and
    // brightness 10 becomes 210.
    r = Math.round(factor * (r - 128) + 128) + brightness;
    g = Math.round(factor * (g - 128) + 128) + brightness;
    b = Math.round(factor * (b - 128) + 128) + brightness;

    // Clamping keeps each channel in 0..255, so one channel can't overflow into the bits of its
    // neighbour.
    r = Math.min(255, Math.max(0, r));
    g = Math.min(255, Math.max(0, g));
    b = Math.min(255, Math.max(0, b));

    // The alpha byte is not carried over, so the result has alpha 0.
    return r << 16 | g << 8 | b << 0;

  }

  public static BufferedImage removeBackground(BufferedImage bim, int brightness, int contrast, int blackThreshold, int whiteThreshold) {

    BufferedImage dest = new BufferedImage(bim.getWidth(), bim.getHeight(),
        bim.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : bim.getType());
    for (int y = 0, h = bim.getHeight(); y < h; y++) {
      for (int x = 0, w = bim.getWidth(); x < w; x++) {
        int rgb = bim.getRGB(x, y);
        rgb = applyBrightnessAndContrast(rgb, brightness, contrast);
        int r = rgb >> 16 & 0xff;
        int g = rgb >> 8 & 0xff;
        int b = rgb >> 0 & 0xff;
        // A pixel turns black only when all three adjusted channels are below blackThreshold. The
        // continue skips the white test and the default write.
        if (r < blackThreshold) {
          if (g < blackThreshold) {
            if (b < blackThreshold) {
              dest.setRGB(x, y, 0);
              continue;
            }
          }
        }
        // Likewise, a pixel turns white only when every channel exceeds whiteThreshold.
        if (r > whiteThreshold) {
          if (g > whiteThreshold) {
            if (b > whiteThreshold) {
              dest.setRGB(x, y, 0xffffff);
              continue;
            }
          }
        }
        // Pixels in neither band keep their brightness- and contrast-adjusted colour.
        dest.setRGB(x, y, r << 16 | g << 8 | b << 0);
      }
    }

    return dest;

  }

  public static BufferedImage removeBackground(BufferedImage bim) {

    OtsuThresholder ot = new OtsuThresholder(bim);
    int th = ot.calcThreshold();

    // BufferedImage can't be constructed with TYPE_CUSTOM, so such sources get an RGB copy
    // instead.
    BufferedImage dest = new BufferedImage(bim.getWidth(), bim.getHeight(),
        bim.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : bim.getType());
    for (int y = 0, h = bim.getHeight(); y < h; y++) {
      for (int x = 0, w = bim.getWidth(); x < w; x++) {
        int rgb = bim.getRGB(x, y);
        int gray = rgbToGray(rgb) & 0xff;
        // Pixels brighter than the computed threshold become opaque white. All other pixels keep
        // their original colour.
        int v = gray > th ? 0xffffffff : rgb;
        dest.setRGB(x, y, v);
      }
    }

    return dest;

  }

  public static BufferedImage toMonoImage(BufferedImage bim, int threshold) {
    BufferedImage mono = new BufferedImage(bim.getWidth(), bim.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
    for (int x = 0, w = bim.getWidth(); x < w; x++) {
      for (int y = 0, h = bim.getHeight(); y < h; y++) {
        int rgb = bim.getRGB(x, y);
        int gray = rgbToGray(rgb) & 0xff;
        // Each pixel maps to pure white or pure black. Gray equal to the threshold counts as
        // black.
        int v = gray > threshold ? 255 : 0;
        mono.setRGB(x, y, (v << 16) + (v << 8) + v);
      }
    }
    return mono;
  }

  public static boolean isAllGray(BufferedImage bim) {
    for (int y = 0, h = bim.getHeight(); y < h; y++) {
      for (int x = 0, w = bim.getWidth(); x < w; x++) {
        int rgb = bim.getRGB(x, y);
        int r = rgb >> 16 & 0xff;
        int g = rgb >> 8 & 0xff;
        int b = rgb & 0xff;
        if (r != g || r != b) {
          return false;
        }
      }
    }
    return true;
  }

  public static int rgbToLuminance(int rgb) {
    int r = rgb >> 16 & 0xff;
    int g = rgb >> 8 & 0xff;
    int b = rgb & 0xff;

    // Calculate luminance using the ITU-R BT.601 standard
    double l = (r * 0.299) + (g * 0.587) + (b * 0.114);

    // The cast truncates the weighted sum, and the min keeps the result at or below 255.
    return Math.min((int) l, 255);
  }

  public static int rgbToGray(int rgb) {
    int l = rgbToLuminance(rgb);
    // The luminance is repeated in all three channels. Callers therefore mask with 0xff to read
    // the gray level back.
    return (l << 16) + (l << 8) + l;
  }

  public static BufferedImage toGrayImage(BufferedImage bim) {
    final int w = bim.getWidth();
    final int h = bim.getHeight();
    final BufferedImage grayImg = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
    final WritableRaster raster = grayImg.getRaster();
    final int[] rgbRow = new int[w];
    final int[] grayRow = new int[w];

    for (int y = 0; y < h; y++) {
      bim.getRGB(0, y, w, 1, rgbRow, 0, w);
      for (int x = 0; x < w; x++) {
        final int p = rgbRow[x];
        // Integer form of the same weights, with 500 added so the division rounds. White gives
        // (1000*255+500)/1000 = 255. Unlike rgbToLuminance, this rounds instead of truncating.
        grayRow[x] = (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF) + 500) / 1000;
      }
      raster.setSamples(0, y, w, 1, 0, grayRow);
    }
    return grayImg;
  }

  public static class ImageColorsAnalysisResult {
    public BufferedImage bim;
    public int[] colors;
    public boolean maxColorsStop;
    public int bits;
    public boolean allGray;
    public int lightestColor;
    public int darkestColor;
  }

  public static ImageColorsAnalysisResult analyseImageColors(BufferedImage bim, int maxColors) {

    ImageColorsAnalysisResult res = new ImageColorsAnalysisResult();

    int lightGrayLevel = 0, darkGrayLevel = 255;
    boolean allGray = true;

    HashSet<Integer> colors = new HashSet<>();
    for (int y = 0, h = bim.getHeight(); y < h; y++) {
      for (int x = 0, w = bim.getWidth(); x < w; x++) {
        int rgb = bim.getRGB(x, y) & 0xffffff;
        // Once the set holds maxColors entries, new colours are no longer recorded. The gray,
        // lightest and darkest checks still scan every pixel.
        if (colors.size() >= maxColors) {
          res.maxColorsStop = true;
        } else {
          colors.add(rgb);
        }
        if ((rgb & 0xff) != ((rgb >> 8) & 0xff) || (rgb & 0xff) != ((rgb >> 16) & 0xff)) {
          allGray = false;
        }
        int grayLevel = rgbToGray(rgb) & 0xff;
        // Comparing with >= and <= means ties go to the later pixel in row order.
        if (grayLevel >= lightGrayLevel) {
          res.lightestColor = rgb;
          lightGrayLevel = grayLevel;
        }
        if (grayLevel <= darkGrayLevel) {
          res.darkestColor = rgb;
          darkGrayLevel = grayLevel;
        }
      }
    }
    res.allGray = allGray;

    int idx = 0;
    res.colors = new int[colors.size()];
    for (Integer color : colors) {
      res.colors[idx++] = color;
    }

    // This is the index width needed for the palette. Five colours give 32 -
    // numberOfLeadingZeros(4) = 3 bits. A single colour gives 0 bits, which is raised to 1.
    int bits = 32 - Integer.numberOfLeadingZeros(res.colors.length - 1);
    res.bits = Math.max(bits, 1);

    return res;

  }

  /**
   * Every pixel colour must appear in ar.colors, as it does when analyseImageColors ran on the
   * same image without hitting maxColors.
   */
  public static byte[] getImageBits(final BufferedImage bim, final ImageColorsAnalysisResult ar) throws IOException {

    HashMap<Integer, Integer> colorMap = new HashMap<>();
    for (int i = 0; i < ar.colors.length; i++) {
      colorMap.put(ar.colors[i], i);
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try (MemoryCacheImageOutputStream mcios = new MemoryCacheImageOutputStream(baos)) {
      for (int y = 0, h = bim.getHeight(); y < h; y++) {
        for (int x = 0, w = bim.getWidth(); x < w; x++) {
          int rgb = bim.getRGB(x, y) & 0xffffff;
          int idx = colorMap.get(rgb);
          mcios.writeBits(idx, ar.bits);
        }
        // Each row is padded to a byte boundary. For example, width 3 at 3 bits is 9 bits, which
        // leaves offset 1, so 7 zero bits are written.
        int bitOffset = mcios.getBitOffset();
        if (bitOffset != 0) {
          mcios.writeBits(0, 8 - bitOffset);
        }
      }
      mcios.flush();
    }

    return baos.toByteArray();

  }

  public static void writeAsJpg(BufferedImage image, OutputStream out, float quality) throws IOException {
    // The first registered JPEG writer is used. Quality is the ImageWriteParam compression quality
    // from 0 to 1.
    ImageWriter jpgWriter = ImageIO.getImageWritersByFormatName("jpg").next();
    ImageWriteParam jpgWriteParam = jpgWriter.getDefaultWriteParam();
    jpgWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    jpgWriteParam.setCompressionQuality(quality);
    try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
      jpgWriter.setOutput(ios);
      IIOImage outputImage = new IIOImage(image, null, null);
      jpgWriter.write(null, outputImage, jpgWriteParam);
    } finally {
      jpgWriter.dispose();
    }
  }

  public static BufferedImage rotateImage(BufferedImage image, double angle) {

    double theta = Math.toRadians(angle);

    int w = image.getWidth();
    int h = image.getHeight();

    // With maxColors 0 no colours are collected. Only the lightest colour is needed here.
    ImageColorsAnalysisResult ar = analyseImageColors(image, 0);

    BufferedImage tmp = new BufferedImage(w, h,
        image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : image.getType());
    Graphics2D g2d = tmp.createGraphics();
    g2d.setColor(new Color(ar.lightestColor));
    g2d.fillRect(0, 0, w, h);
    // The rotation pivots on the image centre onto a canvas of the same size. Corners that leave
    // the canvas are cut off, and uncovered areas show the lightest colour.
    g2d.rotate(theta, w / 2, h / 2);
    g2d.drawImage(image, 0, 0, null);
    g2d.dispose();

    return tmp;

  }

}
