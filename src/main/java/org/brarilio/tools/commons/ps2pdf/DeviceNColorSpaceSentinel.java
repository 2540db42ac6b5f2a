/*
 * Stands in for a DeviceN color space whose colors cannot be computed. It reports numColorants as
 * its component count, starts at an all-zero color, converts to RGB black, and throws
 * UnsupportedOperationException from both image methods.
 */
package org.brarilio.tools.commons.ps2pdf;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;

/** Placeholder PDColorSpace for DeviceN; it cannot rasterise and
 *  maps every color to black. */
class DeviceNColorSpaceSentinel extends PDColorSpace {
  final int numColorants;
  PDColorSpace alternateSpace;
  Object tintTransformProc;
  DeviceNColorSpaceSentinel(int numColorants) { this.numColorants = numColorants; }
  @Override public String getName() { return "DeviceN"; }
  @Override public int getNumberOfComponents() { return numColorants; }
  /**
   * Returns two zeros per colorant, so 3 colorants give six zeros, which is a [0,0] decode range
   * for each colorant.
   */
  @Override public float[] getDefaultDecode(int bitsPerComponent) {
    return new float[numColorants * 2];
  }
  @Override public PDColor getInitialColor() {
    return new PDColor(new float[numColorants], this);
  }
  @Override public float[] toRGB(float[] value) { return new float[]{0, 0, 0}; }
  public BufferedImage toRGBImage(WritableRaster raster)
      throws IOException {
    throw new UnsupportedOperationException("DeviceN sentinel cannot rasterise");
  }
  public BufferedImage toRawImage(WritableRaster raster)
      throws IOException {
    throw new UnsupportedOperationException("DeviceN sentinel cannot rasterise");
  }
  /**
   * Serializes as an array that holds only the DeviceN name; alternateSpace and tintTransformProc
   * are not written.
   */
  @Override public COSBase getCOSObject() {
    COSArray arr = new COSArray();
    arr.add(COSName.getPDFName("DeviceN"));
    return arr;
  }
}
