/*
 * Stands in for the PDFBox Pattern colour space. The name and COS form are both Pattern, and the
 * component count, default decode array and initial colour are sized by the tint component count
 * given at construction. Colour conversion ignores its input, and both raster conversions throw.
 */
package org.brarilio.tools.commons.ps2pdf;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;

/**
 * Sentinel colour space standing for the {@code Pattern} colour space,
 * optionally carrying a number of tint components.
 * <p>{@code toRGB(float[])} always returns black, and rasterising is
 * not supported.</p>
 */
class PatternColorSpaceSentinel extends PDColorSpace {

    /**
     * Shared instance with zero tint components, so its decode array and initial colour values are
     * both empty.
     */
    static final PatternColorSpaceSentinel PURE = new PatternColorSpaceSentinel(0);

    final int tintComponents;

    PatternColorSpaceSentinel(int tintComponents) {
        this.tintComponents = tintComponents;
    }

    @Override
    public String getName() {
        return "Pattern";
    }

    @Override
    public int getNumberOfComponents() {
        return tintComponents;
    }

    @Override
    public float[] getDefaultDecode(int bitsPerComponent) {
        // One min/max pair per tint component, all zero; for example, 3 components give a
        // six-element array of zeros.
        return new float[tintComponents * 2];
    }

    @Override
    public PDColor getInitialColor() {
        return new PDColor(new float[tintComponents], this);
    }

    @Override
    public float[] toRGB(float[] value) {
        return new float[] { 0, 0, 0 };
    }

    @Override
    public BufferedImage toRGBImage(WritableRaster raster) throws IOException {
        throw new UnsupportedOperationException("Pattern sentinel cannot rasterise");
    }

    @Override
    public BufferedImage toRawImage(WritableRaster raster) throws IOException {
        throw new UnsupportedOperationException("Pattern sentinel cannot rasterise");
    }

    @Override
    public COSBase getCOSObject() {
        // The COS form is the bare Pattern name whatever tintComponents is, so the tint count is
        // not part of it.
        return COSName.PATTERN;
    }
}
