package org.brarilio.tools.commons.pdfdistiller;

/**
 * Настройки яркости, контраста, насыщенности и оттенка, применяемые к цветам и пикселям.
 */
final class ColorAdjustment {
  final int brightness, contrast, saturation, hue;

  /** 3×3-матрица насыщенности + оттенка, строка-мажорная:
   *  out[i] = Σ_j matrix[3i+j] · in[j]. Равна единице, когда saturation == hue == 0. */
  private final double[] matrix;
  private final boolean matrixIdentity;
  /** Показатель S-образной кривой контраста: 2^(contrast/50). */
  private final double contrastPower;
  /** Экспонента гамма-коррекции: 2^(−brightness/50); яркость выше нуля светлит,
   *  ниже — темнит. */
  private final double gamma;
  /** Таблица преобразования тона 0…255 → 0…255. */
  private final int[] toneLut = new int[256];

  ColorAdjustment(int brightness, int contrast, int saturation, int hue) {
    // Every setting is clamped first, so the matrix, the curve power and the gamma are all derived
    // from the bounded values, never from the raw arguments.
    this.brightness = clamp(brightness, -100, 100);
    this.contrast = clamp(contrast, -100, 100);
    this.saturation = clamp(saturation, -100, 100);
    this.hue = clamp(hue, -180, 180);

    // Hue rotation is applied after the saturation scaling: out = H·(S·in). At saturation -100 the
    // factor is 0, which gives pure luminance gray.
    matrix = multiply(hueMatrix(this.hue), saturationMatrix(1 + this.saturation / 100.0));
    matrixIdentity = this.hue == 0 && this.saturation == 0;

    // The contrast range -100…100 maps to a power of 0.25…4. For example, contrast 50 gives a
    // power of 2, which steepens the curve around mid-gray.
    contrastPower = Math.pow(2, this.contrast / 50.0);
    // Brightness 50 gives a gamma of 0.5, so a mid value of 0.25 becomes 0.5. Brightness -100
    // gives a gamma of 4.
    gamma = Math.pow(2, -this.brightness / 50.0);
    // The table is built after contrastPower and gamma are set, because tone() reads both of them.
    for (int i = 0; i < 256; i++) {
      toneLut[i] = (int) Math.round(tone(i / 255.0) * 255);
    }
  }

  /** Истина, если ни одна настройка не меняет цвета. */
  boolean isIdentity() {
    return matrixIdentity && isToneIdentity();
  }

  /** Истина, если контраст и яркость не заданы. */
  boolean isToneIdentity() {
    return contrast == 0 && brightness == 0;
  }

  /** Применяет настройки к компонентам {@code rgb} в [0,1]; недостающие компоненты считаются 0. */
  float[] apply(float[] rgb) {
    double r = rgb.length > 0 ? rgb[0] : 0;
    double g = rgb.length > 1 ? rgb[1] : 0;
    double b = rgb.length > 2 ? rgb[2] : 0;
    // Matrix results can leave [0,1], so each channel is clamped before the tone curve is applied.
    if (!matrixIdentity) {
      double nr = matrix[0] * r + matrix[1] * g + matrix[2] * b;
      double ng = matrix[3] * r + matrix[4] * g + matrix[5] * b;
      double nb = matrix[6] * r + matrix[7] * g + matrix[8] * b;
      r = nr;
      g = ng;
      b = nb;
    }
    return new float[]{ (float) tone(clamp01(r)), (float) tone(clamp01(g)), (float) tone(clamp01(b)) };
  }

  /** Тоновая коррекция серого значения в [0,1]. */
  float applyGray(float v) {
    return (float) tone(clamp01(v));
  }

  /** Тоновая коррекция 8-битного серого значения через таблицу. */
  int applyGray8(int v) {
    // Only the low byte is used, so any int indexes the table without going out of bounds.
    return toneLut[v & 0xff];
  }

  /** Применяет настройки на месте к массиву пикселей {@code 0xAARRGGBB}; альфа сохраняется. */
  void applyArgb(int[] px) {
    // With no colour matrix, only the table lookup per channel is needed.
    if (matrixIdentity) {
      int[] lut = toneLut;
      for (int i = 0; i < px.length; i++) {
        int p = px[i];
        px[i] = (p & 0xFF_00_00_00)
          | lut[(p >> 16) & 0xFF] << 16
          | lut[(p >> 8) & 0xFF] << 8
          | lut[p & 0xFF];
      }
      return;
    }
    // Матрица в фиксированной точке 16.16, чтобы не считать с плавающей точкой на каждый пиксель.
    int[] m = new int[9];
    for (int i = 0; i < 9; i++) {
      // For example, a coefficient of 0.5 becomes 32768. The +32768 below rounds to nearest before
      // the >>16 shift.
      m[i] = (int) Math.round(matrix[i] * 65536.0);
    }
    int[] lut = toneLut;
    for (int i = 0; i < px.length; i++) {
      int p = px[i];
      int r = (p >> 16) & 0xFF;
      int g = (p >> 8) & 0xFF;
      int b = p & 0xFF;

      // The products stay within int range: coefficients are a few units times 65536, and channels
      // are at most 255.
      int nr = clamp8((m[0] * r + m[1] * g + m[2] * b + 32768) >> 16);
      int ng = clamp8((m[3] * r + m[4] * g + m[5] * b + 32768) >> 16);
      int nb = clamp8((m[6] * r + m[7] * g + m[8] * b + 32768) >> 16);

      // Matrix outputs are clamped to 0…255 before they index the 256-entry table.
      px[i] = (p & 0xFF_00_00_00) | lut[nr] << 16 | lut[ng] << 8 | lut[nb];
    }
  }

  /** S-образная кривая контраста вокруг точки 0,5, затем гамма-коррекция яркости. */
  private double tone(double v) {
    if (contrast != 0) {
      // The S-curve keeps 0, 0.5 and 1 fixed. Powers above 1 push values away from the middle, and
      // powers below 1 pull them toward it.
      v = v < 0.5
        ? Math.pow(2 * v, contrastPower) / 2
        : 1 - Math.pow(2 * (1 - v), contrastPower) / 2;
    }
    if (brightness != 0) {
      // This runs after the contrast step, so brightness works on the contrast-adjusted value.
      v = Math.pow(v, gamma);
    }
    return clamp01(v);
  }

  /** Матрица насыщенности с весами яркости 0.213/0.715/0.072. */
  private static double[] saturationMatrix(double s) {
    double lr = 0.213, lg = 0.715, lb = 0.072;
    return new double[]{
      lr + (1 - lr) * s, lg - lg * s, lb - lb * s,
      lr - lr * s, lg + (1 - lg) * s, lb - lb * s,
      lr - lr * s, lg - lg * s, lb + (1 - lb) * s
    };
  }

  /** Матрица поворота оттенка на {@code degrees} градусов. */
  private static double[] hueMatrix(double degrees) {
    double a = Math.toRadians(degrees);
    double c = Math.cos(a), s = Math.sin(a);
    return new double[]{
      .213 + .787 * c - .213 * s, .715 - .715 * c - .715 * s, .072 - .072 * c + .928 * s,
      .213 - .213 * c + .143 * s, .715 + .285 * c + .140 * s, .072 - .072 * c - .283 * s,
      .213 - .213 * c - .787 * s, .715 - .715 * c + .715 * s, .072 + .928 * c + .072 * s
    };
  }

  private static double[] multiply(double[] a, double[] b) {
    double[] r = new double[9];
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        // Row-major product: r = a·b.
        r[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
      }
    }
    return r;
  }

  private static int clamp(int v, int lo, int hi) {
    return Math.max(lo, Math.min(hi, v));
  }

  private static int clamp8(int v) {
    return v < 0 ? 0 : v > 255 ? 255 : v;
  }

  private static double clamp01(double v) {
    return v < 0 ? 0 : v > 1 ? 1 : v;
  }

  @Override
  public String toString() {
    return "brightness " + brightness
      + ", contrast " + contrast
      + ", saturation " + saturation
      + ", hue " + hue;
  }
}
