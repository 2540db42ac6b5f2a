/*
 * Rewrites streams that are unfiltered, or filtered without the four image codecs, as FlateDecode
 * at best compression, and keeps the new bytes only when they are smaller. run picks eligible
 * streams and records each one it finishes in the shared optimalStreams set, so streams already in
 * that set are skipped. recompress deflates the decoded data into a SpillBuffer, an output stream
 * that stays in memory up to 16 MiB, then moves to a temp file. The buffer aborts the attempt with
 * NotSmallerException as soon as the output reaches the size to beat.
 */
package org.brarilio.tools.commons.pdfcompressor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.filter.DecodeOptions;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.tools.commons.misc.DecodeParms;

/**
 * Recompresses unfiltered and FlateDecode streams with FlateDecode at
 * BEST_COMPRESSION and keeps the result only when it is smaller than the
 * current size.
 */
final class StreamRecompressor {

  private static final Logger LOG = Logger.getLogger(StreamRecompressor.class.getName());

  /**
   * 16 * 1024 * 1024 = 16,777,216 bytes; past this, compressed output is written to a temp file.
   */
  private static final int MAX_HEAP_BUFFER = 16 * 1024 * 1024;

  private final PDDocument doc;
  private final Set<COSStream> optimalStreams;
  private final File tempDir;

  StreamRecompressor(final PDDocument doc, final Set<COSStream> optimalStreams, final File tempDir) {
    this.doc = doc;
    this.optimalStreams = optimalStreams;
    this.tempDir = tempDir;
  }

  void run() {
    final List<COSStream> streams = new ArrayList<>();
    StreamCollector.collectStreamsFromCatalog(doc, streams);
    for (final COSStream stream : streams) {
      if (optimalStreams.contains(stream)) {
        continue;
      }
      final COSBase existingFilter = stream.getItem(COSName.FILTER);
      // Streams using an image codec anywhere in their filter chain are left alone.
      if (hasNonFlateFilter(existingFilter)) {
        continue;
      }
      final COSBase streamType = stream.getItem(COSName.SUBTYPE);
      final boolean isImageStream = COSName.IMAGE.equals(streamType);
      COSBase parms = stream.getItem(COSName.DECODE_PARMS);
      if (parms == null) {
        parms = stream.getItem(COSName.DP);
      }
      // Data is decoded before deflating, and an already-Flate stream keeps its parameters, so a
      // predictor would then be applied to data that no longer carries one. Image streams with
      // parameters are skipped too.
      if (parms != null && (isImageStream || hasPredictor(parms))) {
        continue;
      }
      try {
        recompress(stream, isOnlyFlateFilter(existingFilter));
        // The stream is marked even when recompress kept the old bytes, so later runs sharing this
        // set skip it.
        optimalStreams.add(stream);
      } catch (final OutOfMemoryError e) {
        LOG.log(Level.WARNING, "Stream recompression ran out of memory, stream left unchanged", e);
      } catch (final Exception e) {
        LOG.log(Level.FINE, "Stream recompression failed", e);
      }
    }
  }

  private void recompress(final COSStream stream, final boolean alreadyFlate) throws IOException {
    long limit = Long.MAX_VALUE;
    // For Flate or unfiltered streams, the size to beat is the current raw byte count, found by
    // reading the raw stream once. Other filters get no early limit.
    if (alreadyFlate || stream.getFilters() == null) {
      try (final InputStream is = stream.createRawInputStream()) {
        limit = is.transferTo(OutputStream.nullOutputStream());
      }
    }
    try (final SpillBuffer compressed = new SpillBuffer(tempDir, limit)) {
      final Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
      long decodedLength;
      try {
        try (final InputStream is = stream.createInputStream(DecodeOptions.DEFAULT)) {
          // out.finish() is used instead of closing out, because closing would also close the
          // SpillBuffer before its bytes are read.
          final DeflaterOutputStream out = new DeflaterOutputStream(compressed, deflater, 65536);
          decodedLength = is.transferTo(out);
          // Empty decoded data leaves the stream untouched.
          if (decodedLength == 0) {
            return;
          }
          out.finish();
        }
      } catch (final NotSmallerException e) {
        return;
      } finally {
        deflater.end();
      }

      final long size = compressed.size();
      // A Flate stream must beat its raw size; any other stream must beat its decoded size. For
      // example, an 8000-byte result replaces a 10000-byte Flate stream.
      if (size >= (alreadyFlate ? limit : decodedLength)) {
        return;
      }
      if (alreadyFlate) {
        LOG.fine(() -> String.format("recompressAllStreams: improved FlateDecode stream: %d -> %d B",
            stream.getLength(), size));
      } else {
        stream.setItem(COSName.FILTER, COSName.FLATE_DECODE);
        // Only a stream that was not Flate gets the new filter name and goes through
        // DecodeParms.drop; Flate streams keep their entries.
        DecodeParms.drop(stream);
      }
      try (final OutputStream rawOut = stream.createRawOutputStream()) {
        compressed.writeTo(rawOut);
      }
      // /Length is set to the encoded byte count just written.
      stream.setLong(COSName.LENGTH, size);
    }
  }

  /**
   * Thrown when the deflated output reaches the size to beat, ending the
   * attempt early.
   */
  private static final class NotSmallerException extends IOException {
    private static final long serialVersionUID = 1L;

    NotSmallerException() {
      super("not smaller", null);
    }
  }

  private static final class SpillBuffer extends OutputStream {
    private final File tempDir;
    private final long limit;
    private ByteArrayOutputStream heap = new ByteArrayOutputStream();
    private File file;
    private OutputStream fileOut;
    private long size;

    SpillBuffer(final File tempDir, final long limit) {
      this.tempDir = tempDir;
      this.limit = limit;
    }

    long size() {
      return size;
    }

    @Override
    public void write(final int b) throws IOException {
      write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
      // Reaching the limit exactly also aborts, since equal output is not smaller. With limit
      // 10000, a write taking size to 10000 throws.
      if (size + len >= limit) {
        throw new NotSmallerException();
      }
      // On the first write that would exceed 16 MiB, the heap contents move to a temp file, and
      // all later writes go straight there.
      if (fileOut == null && size + len > MAX_HEAP_BUFFER) {
        file = File.createTempFile("recompress", ".bin", tempDir);
        fileOut = new BufferedOutputStream(new FileOutputStream(file), 65536);
        heap.writeTo(fileOut);
        heap = null;
      }
      if (fileOut != null) {
        fileOut.write(b, off, len);
      } else {
        heap.write(b, off, len);
      }
      size += len;
    }

    void writeTo(final OutputStream out) throws IOException {
      if (fileOut == null) {
        heap.writeTo(out);
      } else {
        // The buffered file stream is flushed first so the copied file holds every byte written.
        fileOut.flush();
        Files.copy(file.toPath(), out);
      }
    }

    @Override
    public void close() throws IOException {
      heap = null;
      if (fileOut != null) {
        fileOut.close();
        fileOut = null;
        // The temp file exists only while the buffer is open; closing deletes it.
        Files.deleteIfExists(file.toPath());
      }
    }
  }

  // -------------------------------------------------------------------------
  // Filter/predictor helpers
  // -------------------------------------------------------------------------

  private static boolean hasPredictor(COSBase parms) {
    if (parms instanceof final COSObject o) {
      parms = o.getObject();
    }
    if (parms instanceof final COSDictionary d) {
      // A missing /Predictor defaults to 1, and only values above 1 count as a predictor.
      return d.getInt(COSName.PREDICTOR, 1) > 1;
    }
    // For an array of parameters, any element with a predictor counts.
    if (parms instanceof final COSArray arr) {
      for (int i = 0; i < arr.size(); i++) {
        if (hasPredictor(arr.get(i))) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean hasNonFlateFilter(final COSBase filter) {
    if (filter == null) {
      return false;
    }
    if (filter instanceof final COSName n) {
      final String fn = n.getName();
      // These four image codecs count as non-Flate; any other filter name returns false.
      return fn.equals("DCTDecode") || fn.equals("JPXDecode")
          || fn.equals("JBIG2Decode") || fn.equals("CCITTFaxDecode");
    }
    if (filter instanceof final COSArray arr) {
      for (int i = 0; i < arr.size(); i++) {
        if (hasNonFlateFilter(arr.get(i))) {
          return true;
        }
      }
    }
    return false;
  }

  static boolean isOnlyFlateFilter(final COSBase filter) {
    if (filter instanceof final COSName n) {
      // Both the full name and the abbreviation Fl count, alone or as a one-element array; a
      // longer chain never does.
      return COSName.FLATE_DECODE.equals(n) || "Fl".equals(n.getName());
    }
    if (filter instanceof final COSArray arr && arr.size() == 1) {
      final COSBase first = arr.getObject(0);
      return first instanceof final COSName fn
          && (COSName.FLATE_DECODE.equals(fn) || "Fl".equals(fn.getName()));
    }
    return false;
  }

}
