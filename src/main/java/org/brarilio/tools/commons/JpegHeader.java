package org.brarilio.tools.commons;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Minimal JPEG header support.
 * Parses the header (segments up to SOS), remembers the byte offsets of interest,
 * and patches or inserts the segments in raw bytes: the JPEG coefficients are
 * never decoded or re-encoded.
 */
final class JpegHeader {

  // Upper bound for the number of header bytes collected before SOS.
  static final int MAX_HEADER_BYTES = 16 * 1024 * 1024;

  // Maximum profile bytes per APP2 segment: 0xffff minus length field, signature and chunk numbers.
  private static final int ICC_CHUNK_DATA = 0xffff - 2 - 12 - 2;

  private final byte[] header;

  private int components = -1;
  private int width = -1;
  private int height = -1;
  private boolean hasIcc;

  // Byte offset of the APP1 Exif marker inside header (-1 if absent).
  private int exifOffset = -1;

  // Absolute offset inside header of the Orientation value (-1: no Exif or no Orientation tag).
  private int orientationValueOffset = -1;
  private boolean orientationBigEndian;

  // Offset inside header right after the leading APP0 segments (2 if none):
  // Exif and ICC segments are inserted there.
  private int insertOffset = 2;

  private JpegHeader(byte[] header) {
    this.header = header;
  }

  static JpegHeader read(InputStream in) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream(4096);

    int b0 = in.read();
    if (b0 == 10) {
      b0 = in.read(); // skip a line feed in front of the SOI marker
    }
    if (b0 != 0xff || in.read() != 0xd8) {
      return null; // no JPEG header (SOI)
    }
    buf.write(0xff);
    buf.write(0xd8);

    while (true) {
      int b = in.read();
      if (b != 0xff) {
        return null;
      }
      int marker;
      do {
        marker = in.read();
      } while (marker == 0xff); // markers may be preceded by fill bytes
      if (marker < 0) {
        return null;
      }

      if (marker == 0xda) { // SOS: the scan follows next
        JpegHeader h = new JpegHeader(buf.toByteArray());
        h.parse();
        return h.components > 0 ? h : null;
      }
      if (marker == 0xd8 || marker == 0xd9) {
        return null; // nested SOI or EOI before any SOS
      }

      // All other segments have a length-prefixed payload.
      buf.write(0xff);
      buf.write(marker);
      if (marker == 0x01 || (marker >= 0xd0 && marker <= 0xd7)) {
        continue; // TEM and RST carry no payload
      }
      int hi = in.read();
      int lo = in.read();
      if (hi < 0 || lo < 0) {
        return null;
      }
      int len = (hi << 8) | lo;
      if (len < 2 || buf.size() + len > MAX_HEADER_BYTES) {
        return null;
      }
      buf.write(hi);
      buf.write(lo);
      byte[] data = in.readNBytes(len - 2);
      if (data.length != len - 2) {
        return null;
      }
      buf.write(data);
    }
  }

  private void parse() {
    int pos = 2;
    boolean leadingApp0 = true;

    while (pos + 4 <= header.length) {
      int marker = header[pos + 1] & 0xff;
      if (marker == 0x01 || (marker >= 0xd0 && marker <= 0xd7)) {
        pos += 2; // no payload
        continue;
      }
      int len = u16(pos + 2);
      int data = pos + 4;
      int dataLen = len - 2;

      if (marker == 0xe0 && leadingApp0) {
        insertOffset = pos + 2 + len;
      } else {
        leadingApp0 = false;
      }

      if (marker == 0xe1 && exifOffset < 0 && startsWith(data, dataLen, "Exif\u0000\u0000")) {
        exifOffset = pos;
        findOrientation(data + 6, dataLen - 6);

      } else if (marker == 0xe2 && startsWith(data, dataLen, "ICC_PROFILE\u0000")) {
        hasIcc = true;

      } else if (isStartOfFrame(marker) && components < 0 && dataLen >= 6) {
        height = u16(data + 1);
        width = u16(data + 3);
        components = header[data + 5] & 0xff;
      }

      pos += 2 + len;
    }
  }

  private static boolean isStartOfFrame(int marker) {
    return marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc;
  }

  private void findOrientation(int tiff, int tiffLen) {
    if (tiffLen < 8) {
      return;
    }
    boolean be;
    if (header[tiff] == 'M' && header[tiff + 1] == 'M') {
      be = true;
    } else if (header[tiff] == 'I' && header[tiff + 1] == 'I') {
      be = false;
    } else {
      return;
    }
    long ifd = u32(tiff + 4, be);
    if (ifd < 8 || ifd + 2 > tiffLen) {
      return;
    }
    int count = u16(tiff + (int) ifd, be);
    for (int i = 0; i < count; i++) {
      int entry = tiff + (int) ifd + 2 + i * 12;
      if (entry + 12 > tiff + tiffLen) {
        return;
      }
      if (u16(entry, be) == 0x0112 && u16(entry + 2, be) == 3 && u32(entry + 4, be) == 1) {
        orientationValueOffset = entry + 8;
        orientationBigEndian = be;
        return;
      }
    }
  }

  private boolean startsWith(int pos, int len, String s) {
    byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
    if (len < b.length || pos + b.length > header.length) {
      return false;
    }
    for (int i = 0; i < b.length; i++) {
      if (header[pos + i] != b[i]) {
        return false;
      }
    }
    return true;
  }

  private int u16(int pos) {
    return u16(pos, true);
  }

  private int u16(int pos, boolean be) {
    int a = header[pos] & 0xff;
    int b = header[pos + 1] & 0xff;
    return be ? (a << 8) | b : (b << 8) | a;
  }

  private long u32(int pos, boolean be) {
    long hi = u16(be ? pos : pos + 2, be);
    long lo = u16(be ? pos + 2 : pos, be);
    return (hi << 16) | lo;
  }

  int getComponents() {
    return components;
  }

  int getWidth() {
    return width;
  }

  int getHeight() {
    return height;
  }

  boolean hasIccProfile() {
    return hasIcc;
  }

  boolean hasExif() {
    return exifOffset >= 0;
  }

  int getExifOrientation() {
    return orientationValueOffset < 0 ? 0 : u16(orientationValueOffset, orientationBigEndian);
  }

  /**
   * Whether an orientation can be written: either there is no Exif segment
   * (a new one gets inserted) or the existing one has an Orientation tag to patch.
   */
  boolean canSetOrientation() {
    return exifOffset < 0 || orientationValueOffset >= 0;
  }

  void write(OutputStream out, int orientation, byte[] iccProfile) throws IOException {
    byte[] h = header;

    if (orientation > 0 && orientationValueOffset >= 0 && getExifOrientation() != orientation) {
      h = header.clone();
      if (orientationBigEndian) {
        h[orientationValueOffset] = 0;
        h[orientationValueOffset + 1] = (byte) orientation;
      } else {
        h[orientationValueOffset] = (byte) orientation;
        h[orientationValueOffset + 1] = 0;
      }
    }

    out.write(h, 0, insertOffset);
    if (orientation > 0 && exifOffset < 0) {
      out.write(exifOrientationSegment(orientation));
    }
    if (iccProfile != null) {
      writeIccSegments(out, iccProfile);
    }
    out.write(h, insertOffset, h.length - insertOffset);

    out.write(0xff);
    out.write(0xda); // SOS: the entropy coded data follows
  }

  /**
   * Minimal Exif segment carrying just the Orientation tag.
   */
  static byte[] exifOrientationSegment(int orientation) {
    return new byte[]{
        (byte) 0xff, (byte) 0xe1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
        'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1,
        1, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0,
        0, 0
    };
  }

  private static void writeIccSegments(OutputStream out, byte[] profile) throws IOException {
    int count = (profile.length + ICC_CHUNK_DATA - 1) / ICC_CHUNK_DATA;
    if (count > 255) {
      throw new IOException("ICC profile too large: " + profile.length);
    }
    byte[] sig = "ICC_PROFILE\u0000".getBytes(StandardCharsets.ISO_8859_1);
    for (int i = 0; i < count; i++) {
      int off = i * ICC_CHUNK_DATA;
      int n = Math.min(ICC_CHUNK_DATA, profile.length - off);
      int len = 2 + sig.length + 2 + n;
      out.write(0xff);
      out.write(0xe2);
      out.write(len >> 8);
      out.write(len & 0xff);
      out.write(sig);
      out.write(i + 1);
      out.write(count);
      out.write(profile, off, n);
    }
  }
}
