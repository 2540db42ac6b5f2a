/*
 * Wraps a PostScript binary filter and decodes it lazily with PDFBox on the first read. Until
 * then, consumeRawEncodedBytes lets a caller take the still-encoded bytes instead. Once those
 * bytes are snapshotted, init decodes that same array, so both paths share a single read of the
 * base stream. A decode failure yields an empty stream rather than an exception.
 */
package org.brarilio.tools.commons.ps2pdf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.filter.Filter;
import org.apache.pdfbox.filter.FilterFactory;

class BinaryDecodeStream extends InputStream {

  private static final Logger LOG = Logger.getLogger(BinaryDecodeStream.class.getName());

  private final InputStream baseStream;
  private final COSName cosFilter;
  private final COSDictionary cosParams;
  private final String psName;

  // lazily decoded
  private InputStream decoded = null;
  private byte[] rawEncodedSnapshot = null;

  BinaryDecodeStream(InputStream base, COSName cosFilter, COSDictionary cosParams,
          String psName) {
    this.baseStream = base;
    this.cosFilter = cosFilter;
    this.cosParams = cosParams;
    this.psName = psName;
  }

  String getPsFilterName() { return psName; }
  COSName getCosFilterName() { return cosFilter; }

  /**
   * Returns null once decoding has started, because the base stream has already been consumed.
   * Repeated calls before that return the same cached array.
   */
  byte[] consumeRawEncodedBytes() throws IOException {
    if (decoded != null) return null;
    if (rawEncodedSnapshot == null)
      rawEncodedSnapshot = baseStream.readAllBytes();
    return rawEncodedSnapshot;
  }

  /**
   * Runs at most once per stream, because the decoded field serves as the done flag on success and
   * on failure alike. CCITTFax goes through Ps2Pdf's own decoder, and every other filter goes
   * through FilterFactory.
   */
  private void init() throws IOException {
    if (decoded != null) return;
    try {
      byte[] srcBytes = rawEncodedSnapshot != null ? rawEncodedSnapshot
              : baseStream.readAllBytes();
      if (cosFilter.equals(COSName.CCITTFAX_DECODE)) {
        decoded = Ps2Pdf.decodeCCITTFaxStream(new ByteArrayInputStream(srcBytes),
                cosParams);
      } else {
        // Decode with the native pdfbox Filter
        Filter filter = FilterFactory.INSTANCE.getFilter(cosFilter);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        filter.decode(new ByteArrayInputStream(srcBytes), buf, cosParams, 0);
        decoded = new ByteArrayInputStream(buf.toByteArray());
      }
    } catch (Exception ex) {
      LOG.warning("makePdfBoxFilterStream " + psName + " decode failed ("
              + ex.getClass().getSimpleName() + ": " + ex.getMessage()
              + ") \u2014 image will render as blank/black. This usually means the "
              + "source is malformed or uses a filter parameter our decoder "
              + "doesn't support.");
      // After a failure, reads return -1 immediately, so the image data is simply empty.
      decoded = new ByteArrayInputStream(new byte[0]);
    }
  }

  @Override public int read() throws IOException {
    init(); return decoded.read();
  }
  @Override public int read(byte[] b, int off, int len) throws IOException {
    init(); return decoded.read(b, off, len);
  }
  /**
   * Reports 0 before the first read, because nothing has been decoded yet; it does not trigger
   * decoding.
   */
  @Override public int available() throws IOException {
    return decoded != null ? decoded.available() : 0;
  }
}
