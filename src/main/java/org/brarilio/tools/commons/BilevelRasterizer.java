package org.brarilio.tools.commons;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Rasterizes a pixel image to a 1 bit/pixel bilevel image.
 *
 * In the default mode the page is not converted as a whole. The content is separated into image areas and non image
 * areas. Non image areas are converted using a global OTSU threshold. Image areas are reproduced using Floyd-Steinberg
 * error diffusion or a clustered dot matrix halftone. Image areas are found by counting mid tone pixels in a sliding
 * window, dilating the result and growing it into 4-connected dark pixels.
 *
 * In the uniform mode the whole page is converted with one method: Floyd-Steinberg error diffusion, a clustered dot
 * matrix halftone or a fixed threshold.
 */
public class BilevelRasterizer {
  public enum Method {
    /** Floyd-Steinberg: classic error diffusion dithering. */
    FLOYD_STEINBERG,

    /** Ordered clustered dot halftone. */
    CLUSTERED_DOT,

    /** Fixed threshold everywhere, uniform mode only. */
    THRESHOLD
  }

  /**
   * Index 0 is white and index 1 is black, so sample 1 means black in every raster produced here.
   */
  private static final IndexColorModel BILEVEL_ICM =
      new IndexColorModel(1, 2, new byte[]{(byte) 0xFF, 0x00}, new byte[]{(byte) 0xFF, 0x00},
          new byte[]{(byte) 0xFF, 0x00});

  /**
   * A pixel counts as mid tone, if its luminance (0=black, 255=white) lies strictly between these bounds.
   */
  private static final int MID_TONE_LOW = 40;
  private static final int MID_TONE_HIGH = 215;

  /** Half edge length in pixel of the analysis window (window edge = 2 * radius + 1). */
  private static final int WINDOW_RADIUS = 4;

  /**
   * Minimum count of mid tone pixels in an analysis window to call it an image area.
   */
  private static final int MIN_MID_TONES = 60;

  /** Radius of the dilation applied to detected image areas. */
  private static final int EXPAND_RADIUS = 4;

  /** Region growing threshold: 4-connected pixels darker than this are added to the image areas. */
  private static final int GROW_BELOW = 41;

  /** Threshold of the Floyd-Steinberg error diffusion in image areas. */
  private static final int DITHER_THRESHOLD = 128;

  /** Threshold of the uniform mode (plain threshold and error diffusion). */
  private static final int UNIFORM_THRESHOLD = 128;

  /**
   * Edge length of the clustered dot dither matrix (values 0..35), which is tiled over the page. Each value is scaled
   * to a luminance threshold by value * 255 / 36.
   */
  private static final int CLUSTER_SIZE = 6;

  private static final int[][] CLUSTER = {
      {34, 29, 17, 21, 30, 35},
      {28, 14, 9, 16, 20, 31},
      {13, 8, 4, 5, 15, 19},
      {12, 3, 0, 1, 10, 18},
      {27, 7, 2, 6, 23, 24},
      {33, 26, 11, 22, 25, 32}
  };

  /**
   * Converts a rendered page to a bilevel image.
   *
   * @param rendered pixel image of the page
   * @param method   how image areas are rasterized, non image areas always use a global OTSU threshold
   * @return bilevel image with one band, sample 1 is black and 0 is white
   * @throws IllegalArgumentException if the method is {@link Method#THRESHOLD}
   */
  public static BufferedImage toBilevel(BufferedImage rendered, Method method) {
    // Image areas need error diffusion or a halftone. A plain threshold would duplicate the OTSU
    // path.
    if (method == Method.THRESHOLD) {
      throw new IllegalArgumentException("THRESHOLD is a method of the uniform mode only (toBilevelUniform)");
    }
    final int w = rendered.getWidth();
    final int h = rendered.getHeight();
    // One global threshold is computed for the whole page and applied to every non-image pixel.
    final int threshold = new OtsuThresholder(rendered).calcThreshold();
    final byte[][] luminance = luminance(rendered);
    // Order matters: the window detection runs first, then dilation widens it by EXPAND_RADIUS,
    // then dark regions are grown from the widened area.
    boolean[][] imageArea = expand(imageAreas(luminance), EXPAND_RADIUS);
    growDark(imageArea, luminance, GROW_BELOW);
    boolean anyImageArea = hasImageArea(imageArea);
    short[][] diffused =
        method == Method.FLOYD_STEINBERG && anyImageArea ? diffusionBuffer(luminance) : null;
    BufferedImage bilevel = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, BILEVEL_ICM);
    WritableRaster dst = bilevel.getRaster();
    for (int y = 0; y < h; y++) {
      boolean[] areaRow = imageArea[y];
      boolean[] areaNextRow = y + 1 < h ? imageArea[y + 1] : null;
      for (int x = 0; x < w; x++) {
        if (!areaRow[x]) {
          // Luminance is stored as signed bytes, and "& 255" restores the range 0..255.
          dst.setSample(x, y, 0, (luminance[y][x] & 255) <= threshold ? 1 : 0);
        } else if (method == Method.CLUSTERED_DOT) {
          // The matrix value is scaled to a luminance threshold with integer division, for example
          // 0 gives 0 and 35 gives 35 * 255 / 36 = 247. A white pixel (255) is therefore never
          // black.
          final int clusterThreshold = CLUSTER[y % CLUSTER_SIZE][x % CLUSTER_SIZE]
              * 255 / (CLUSTER_SIZE * CLUSTER_SIZE);
          dst.setSample(x, y, 0, (luminance[y][x] & 255) <= clusterThreshold ? 1 : 0);
        } else {
          // This else branch only runs for image-area pixels, which exist only if anyImageArea is
          // true. With CLUSTERED_DOT handled above, diffused is never null here.
          final int oldValue = diffused[y][x];
          final int newValue = oldValue < DITHER_THRESHOLD ? 0 : 255;
          dst.setSample(x, y, 0, newValue == 0 ? 1 : 0);
          final int error = oldValue - newValue;
          // Error is pushed only into neighbours that are image-area pixels. Non-image pixels use
          // the OTSU threshold and never take error, so image areas do not bleed into text.
          if (x + 1 < w && areaRow[x + 1])
            diffused[y][x + 1] += error * 7 / 16;
          if (areaNextRow != null) {
            if (x > 0 && areaNextRow[x - 1])
              diffused[y + 1][x - 1] += error * 3 / 16;
            if (areaNextRow[x])
              diffused[y + 1][x] += error * 5 / 16;
            if (x + 1 < w && areaNextRow[x + 1])
              diffused[y + 1][x + 1] += error / 16;
          }
        }
      }
    }
    return bilevel;
  }

  // --- Uniform mode -------------------------------------------------------------
  //
  // Without image areas, all page parts are converted using one uniform algorithm.

  /**
   * Rendering hints for the uniform mode: antialiasing off, bicubic interpolation and quality rendering.
   */
  private static final RenderingHints UNIFORM_RENDERING_HINTS;

  static {
    UNIFORM_RENDERING_HINTS = new RenderingHints(null);
    UNIFORM_RENDERING_HINTS.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    UNIFORM_RENDERING_HINTS.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    UNIFORM_RENDERING_HINTS.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    UNIFORM_RENDERING_HINTS.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
  }

  /**
   * Returns a copy of the rendering hints for the uniform mode.
   */
  public static RenderingHints uniformRenderingHints() {
    // A copy is returned so that callers changing their hints do not alter the shared static
    // instance.
    return (RenderingHints) UNIFORM_RENDERING_HINTS.clone();
  }

  /**
   * Converts a rendered page to a bilevel image with one method for the whole page, without image areas.
   */
  public static BufferedImage toBilevelUniform(BufferedImage rendered, Method method) {
    final int w = rendered.getWidth();
    final int h = rendered.getHeight();
    BufferedImage bilevel = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, BILEVEL_ICM);
    WritableRaster dst = bilevel.getRaster();
    final int[] rowRgb = new int[w];
    final int[] blackRow = new int[w];
    // Error rows of the Floyd-Steinberg diffusion for the current and the next row, offset by one
    // with a padding cell at each end:
    int[] current = new int[w + 2];
    // These buffers are only used by the Floyd-Steinberg branch and stay zero for the other
    // methods.
    int[] next = new int[w + 2];
    for (int y = 0; y < h; y++) {
      rendered.getRGB(0, y, w, 1, rowRgb, 0, w);
      if (method == Method.CLUSTERED_DOT) {
        final int[] cluster = CLUSTER[y % CLUSTER_SIZE];
        for (int x = 0; x < w; x++) {
          final int clusterThreshold =
              cluster[x % CLUSTER_SIZE] * 255 / (CLUSTER_SIZE * CLUSTER_SIZE);
          blackRow[x] = SrgbGray.gray8(rowRgb[x]) <= clusterThreshold ? 1 : 0;
        }
      } else if (method == Method.THRESHOLD) {
        for (int x = 0; x < w; x++)
          blackRow[x] = SrgbGray.gray8(rowRgb[x]) < UNIFORM_THRESHOLD ? 1 : 0;
      } else {
        for (int x = 0; x < w; x++) {
          // current[x + 1] holds the error accumulated for pixel x, because the arrays are shifted
          // by one to make room for the left padding cell.
          final int value = SrgbGray.gray8(rowRgb[x]) + current[x + 1];
          final int newValue = value < UNIFORM_THRESHOLD ? 0 : 255;
          blackRow[x] = newValue == 0 ? 1 : 0;
          // Integer error distribution (7, 3, 5 over 16 plus the remainder to below right):
          final int error = value - newValue;
          final int right = error * 7 / 16;
          final int belowLeft = error * 3 / 16;
          final int below = error * 5 / 16;
          current[x + 2] += right;
          // For x = 0 this writes the padding cell next[0], which is never read as a pixel.
          next[x] += belowLeft;
          next[x + 1] += below;
          // The remainder goes to the below-right cell, so the four parts always sum to the full
          // error and no error is lost to truncation. For example, error -100 gives -43, -18, -31
          // and -8.
          next[x + 2] += error - right - belowLeft - below;
          // Residues of error beyond the row edges are discarded like the row below the page.
        }
        final int[] swap = current;
        current = next;
        next = swap;
        // After the swap, next is the row that was just consumed. It must be zeroed before it
        // collects error for the following row.
        Arrays.fill(next, 0);
      }
      dst.setSamples(0, y, w, 1, 0, blackRow);
    }
    return bilevel;
  }

  /**
   * Compacts the RGB image of the renderer to an 8 bit luminance plane.
   */
  private static byte[][] luminance(BufferedImage rendered) {
    final int w = rendered.getWidth();
    final int h = rendered.getHeight();
    final byte[][] luminance = new byte[h][w];
    final int[] rowRgb = new int[w];
    for (int y = 0; y < h; y++) {
      rendered.getRGB(0, y, w, 1, rowRgb, 0, w);
      final byte[] row = luminance[y];
      for (int x = 0; x < w; x++) {
        row[x] = (byte) ImageUtils.rgbToLuminance(rowRgb[x]);
      }
    }
    return luminance;
  }

  /**
   * Finds image areas, i.e. areas with many mid tone pixels.
   * Sliding window sums of counts over rows and columns run with O(1) per pixel, independent of the window size.
   *
   * @return flags of which pixels belong to image areas.
   */
  private static boolean[][] imageAreas(byte[][] luminance) {
    final int h = luminance.length;
    final int w = luminance[0].length;
    final boolean[][] imageArea = new boolean[h][w];
    final int[] columnCounts = new int[w];
    // Rows 0..WINDOW_RADIUS are preloaded, so row 0's window (rows -R..R, clipped) is complete
    // before the loop. Later rows only add the entering row and remove the leaving one.
    for (int y = 0; y <= Math.min(h - 1, WINDOW_RADIUS); y++)
      addRow(columnCounts, luminance[y], +1);
    for (int y = 0; y < h; y++) {
      if (y > 0) {
        if (y + WINDOW_RADIUS < h)
          addRow(columnCounts, luminance[y + WINDOW_RADIUS], +1);
        if (y - WINDOW_RADIUS - 1 >= 0)
          addRow(columnCounts, luminance[y - WINDOW_RADIUS - 1], -1);
      }
      // Window sum of the column counts and its sliding across the columns:
      int windowSum = 0;
      for (int x = 0; x <= Math.min(w - 1, WINDOW_RADIUS); x++)
        windowSum += columnCounts[x];
      final boolean[] areaRow = imageArea[y];
      for (int x = 0; x < w; x++) {
        // Windows near the page edge are clipped and hold fewer than 81 (9 x 9) pixels. This makes
        // the 60-pixel limit harder to reach at the borders.
        areaRow[x] = windowSum >= MIN_MID_TONES;
        // The flag for x is set first, then the window moves to x + 1: column x + R + 1 enters and
        // column x - R leaves.
        if (x + WINDOW_RADIUS + 1 < w)
          windowSum += columnCounts[x + WINDOW_RADIUS + 1];
        if (x - WINDOW_RADIUS >= 0)
          windowSum -= columnCounts[x - WINDOW_RADIUS];
      }
    }
    return imageArea;
  }

  /**
   * Dilates image areas by the given radius (square window, sliding OR).
   */
  private static boolean[][] expand(boolean[][] area, int radius) {
    final int h = area.length;
    final int w = area[0].length;
    // Horizontal sliding OR first, then vertical sliding OR:
    final boolean[][] rows = new boolean[h][w];
    for (int y = 0; y < h; y++) {
      final boolean[] in = area[y];
      int count = 0;
      for (int x = 0; x <= Math.min(w - 1, radius); x++)
        count += in[x] ? 1 : 0;
      for (int x = 0; x < w; x++) {
        // The dilation is separable: a horizontal OR of width 2 * radius + 1 followed by a
        // vertical one gives a square dilation.
        rows[y][x] = count > 0;
        if (x + radius + 1 < w && in[x + radius + 1])
          count++;
        if (x - radius >= 0 && in[x - radius])
          count--;
      }
    }
    final boolean[][] out = new boolean[h][w];
    for (int x = 0; x < w; x++) {
      int count = 0;
      for (int y = 0; y <= Math.min(h - 1, radius); y++)
        count += rows[y][x] ? 1 : 0;
      for (int y = 0; y < h; y++) {
        out[y][x] = count > 0;
        if (y + radius + 1 < h && rows[y + radius + 1][x])
          count++;
        if (y - radius >= 0 && rows[y - radius][x])
          count--;
      }
    }
    return out;
  }

  /**
   * Region growing: pixels darker than the given luminance which are 4-connected to image areas are added to them.
   */
  private static void growDark(boolean[][] area, byte[][] luminance, int below) {
    final int h = area.length;
    final int w = area[0].length;
    // Flooded black pixels are always set in the area, so they can flood too and no visited mask is needed. Each
    // pixel is pushed at most once:
    final int[] queue = new int[w * h];
    int head = 0;
    int tail = 0;
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        if (area[y][x])
          queue[tail++] = y * w + x;
      }
    }
    while (head < tail) {
      final int p = queue[head++];
      final int x = p % w;
      final int y = p / w;
      for (int n = 0; n < 4; n++) {
        final int nx = n == 0 ? x + 1 : n == 1 ? x - 1 : x;
        final int ny = n == 2 ? y + 1 : n == 3 ? y - 1 : y;
        // Already flagged pixels are skipped, which covers both seeds and grown pixels and stops
        // re-queueing.
        if (nx < 0 || ny < 0 || nx >= w || ny >= h || area[ny][nx])
          continue;
        if ((luminance[ny][nx] & 255) < below) {
          area[ny][nx] = true;
          queue[tail++] = ny * w + nx;
        }
      }
    }
  }

  /**
   * Adds a luminance row to the column counts of the mid tones within.
   */
  private static void addRow(int[] columnCounts, byte[] row, int delta) {
    for (int x = 0; x < row.length; x++) {
      final int value = row[x] & 255;
      // Both bounds are exclusive, so 40 and 215 themselves are not mid tones.
      if (value > MID_TONE_LOW && value < MID_TONE_HIGH) {
        columnCounts[x] += delta;
      }
    }
  }

  private static boolean hasImageArea(boolean[][] imageArea) {
    for (boolean[] row : imageArea)
      for (boolean flag : row)
        if (flag)
          return true;
    return false;
  }

  /**
   * Copies the luminance plane into a buffer which takes the diffused error.
   */
  private static short[][] diffusionBuffer(byte[][] luminance) {
    final int h = luminance.length;
    final int w = luminance[0].length;
    // A short value has room for luminance plus the accumulated signed error, which a byte could
    // not hold.
    final short[][] buffer = new short[h][w];
    for (int y = 0; y < h; y++) {
      final byte[] row = luminance[y];
      final short[] target = buffer[y];
      for (int x = 0; x < w; x++)
        target[x] = (short) (row[x] & 255);
    }
    return buffer;
  }
}
