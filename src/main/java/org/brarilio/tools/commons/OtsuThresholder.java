package org.brarilio.tools.commons;

import java.awt.image.BufferedImage;

public class OtsuThresholder {
    private BufferedImage bim;
    private int[] histData;
    private int maxLevelValue;
    private int threshold;
    // gray levels are in the range 0 .. 255
    private static final int GRAY_LEVELS = 256;

    public OtsuThresholder(BufferedImage bim) {
        this.bim = bim;
        this.histData = new int[GRAY_LEVELS];
    }

    /**
     * Gets the histogram data.
     *
     * @return the histogram data
     */
    public int[] getHistData() {
        return histData;
    }

    /**
     * Gets the maximum absolute number of pixels within a gray level.
     *
     * @return the maximum absolute number of pixels within a gray level
     */
    public int getMaxLevelValue() {
        return maxLevelValue;
    }

    /**
     * Gets the calculated threshold.
     *
     * @return the threshold
     */
    public int getThreshold() {
        return threshold;
    }

    /**
     * Gets the buffered image.
     *
     * @return the buffered image.
     */
    public BufferedImage getImage() {
        return bim;
    }

    /**
     * Calculate the histogram and the threshold.
     *
     * @return the threshold
     */
    public int calcThreshold() {
        // The histogram is cleared first, so repeated calls on the same object don't add up
        // counts.
        final int[] histData = this.histData;
        for (int i = 0; i < histData.length; i++) {
            histData[i] = 0;
        }
        maxLevelValue = 0;

        for (int x = 0, w = bim.getWidth(); x < w; x++) {
            for (int y = 0, h = bim.getHeight(); y < h; y++) {
                final int rgb = bim.getRGB(x, y);
                // Masking keeps the gray value in 0 to 255 so it can index the histogram.
                final int gray = ImageUtils.rgbToGray(rgb) & 0xFF;
                histData[gray]++;
                if (histData[gray] > maxLevelValue) {
                    maxLevelValue = histData[gray];
                }
            }
        }
        // Sum of all gray levels, weighted by their pixel counts
        float sum = 0;
        for (int t = 0; t < GRAY_LEVELS; t++) {
            sum += (float) t * histData[t];
        }

        // totalPixels is the image area in pixels; the per-level counts add up to it.
        final int totalPixels = bim.getWidth() * bim.getHeight();

        float sumBackground = 0;
        int weightBackground = 0;
        int weightForeground = 0;

        float varianceMax = 0;
        threshold = 0;

        for (int t = 0; t < GRAY_LEVELS; t++) {
            weightBackground += histData[t];
            // Empty leading levels are skipped so the background mean is never divided by zero.
            if (weightBackground == 0) {
                continue;
            }

            weightForeground = totalPixels - weightBackground;
            // Once every pixel is in the background, no level above can split the image, so the
            // search stops.
            if (weightForeground == 0) {
                break;
            }

            sumBackground += (float) t * histData[t];

            final float meanBackground = sumBackground / weightBackground;
            final float meanForeground = (sum - sumBackground) / weightForeground;

            // Calculate Between Class Variance
            final float meanDelta = meanBackground - meanForeground;
            // The between-class variance is the product of both class sizes and the squared
            // difference of their means; the threshold with the largest value is kept.
            final float varianceBetween = meanDelta * meanDelta * weightBackground * weightForeground;

            // Check if new maximum found
            if (varianceBetween > varianceMax) {
                varianceMax = varianceBetween;
                threshold = t;
            }
        }
        return threshold;
    }
}
