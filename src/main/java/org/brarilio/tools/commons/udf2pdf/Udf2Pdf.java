package org.brarilio.tools.commons.udf2pdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * UDF → PDF converter. Reads the UDF document, lays it out into pages and writes a PDF. Each
 * conversion uses its own reader, layout and writer.
 *
 * <pre>
 *   byte[] pdf = new Udf2Pdf().convert(udfBytes);
 * </pre>
 */
public class Udf2Pdf {

  /**
   * 256 MiB (268435456 = 256 * 1024 * 1024) by default; handed to each new reader, which bounds
   * how far the input may unpack.
   */
  private long maxUnpackedSize = 268435456L;
  private boolean uyapLine = true;
  private String title;
  private UdfDocument document;
  private int pageCount;

  public void setMaxUnpackedSize(long bytes) { maxUnpackedSize = bytes; }
  public void setUyapLine(boolean uyapLine) { this.uyapLine = uyapLine; }
  public void setTitle(String title) { this.title = title; }

  /** The parsed document model of the last conversion. */
  public UdfDocument getDocument() { return document; }

  /** Number of pages in the last converted document. */
  public int getPageCount() { return pageCount; }

  /** Converts a UDF file to a PDF file (used by {@link #main}); null title → derived from name. */
  public void convert(File udf, File pdf) throws IOException {
    // The file name minus a trailing ".udf" of any case becomes the title, e.g. "Dava.UDF" gives
    // "Dava".
    String t = title != null ? title : udf.getName().replaceFirst("(?i)\\.udf$", "");
    // The whole input is read into memory before conversion starts.
    byte[] bytes = Files.readAllBytes(udf.toPath());
    try (OutputStream out = new FileOutputStream(pdf)) {
      convert(bytes, t, out);
    }
  }

  /** Converts UDF bytes to a PDF byte-array. */
  public byte[] convert(byte[] udf) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    convert(udf, title, out);
    return out.toByteArray();
  }

  /**
   * Document and page count are stored only after the writer returns, so a failed conversion
   * leaves the previous results in place.
   */
  private void convert(byte[] udf, String pdfTitle, OutputStream out) throws IOException {
    UdfReader reader = new UdfReader();
    reader.setMaxUnpackedSize(maxUnpackedSize);
    UdfDocument doc = reader.read(udf);
    UdfFonts fonts = new UdfFonts();
    // Reader, fonts and layout are new per call, so face caches never carry over between
    // conversions.
    List<UdfLayout.Page> pages = new UdfLayout(fonts).layout(doc, uyapLine);
    new UdfPdfWriter(fonts).write(pages, doc, pdfTitle, out);
    this.document = doc;
    this.pageCount = pages.size();
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 1) {
      System.err.println("Udf2Pdf in.udf [out.pdf]");
      System.exit(1);
    }
    File in = new File(args[0]);
    // Without a second argument the output goes next to the input, e.g. "a.udf" becomes "a.pdf"
    // and "a.txt" becomes "a.txt.pdf".
    File out = new File(args.length > 1 ? args[1] : args[0].replaceFirst("(?i)\\.udf$", "") + ".pdf");
    long t = System.currentTimeMillis();
    Udf2Pdf conv = new Udf2Pdf();
    conv.convert(in, out);
    System.out.println(in + ": " + conv.getPageCount() + " page(s), " + out.length()
        + " bytes, " + (System.currentTimeMillis() - t) + " ms -> " + out);
  }
}
