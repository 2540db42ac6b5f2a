package org.brarilio.tools.commons.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * Repairs oversized XMP metadata of a PDF document.
 * <p>
 * The metadata stream is read with a bounded byte scanner that uses no XML library and no recursion.
 * A {@code Producer}/{@code CreatorTool} element whose text runs past {@link #MAX_TOOL_FIELD} has its
 * content replaced by the corresponding document information value (or is dropped when there is none).
 * When any of the size caps is exceeded, the whole packet is rebuilt from the document information,
 * keeping the PDF/A identification found by a plain byte scan.
 */
public final class XmpBloatRepair {

  /**
   * Used for FINE logs on scan failures and WARNING logs on repairs.
   */
  private static final Logger LOG = Logger.getLogger(XmpBloatRepair.class.getName());

  /** A tool name ({@code pdf:Producer}/{@code xmp:CreatorTool}) longer than this is treated as bloated. */
  public static final int MAX_TOOL_FIELD = 4 * 1024;
  /** A single text run between tags may not exceed this. */
  public static final long MAX_TEXT = 16L * 1024 * 1024;
  /** A single tag (comment/CDATA counted whole) may not exceed this. */
  public static final int MAX_TAG = 1024 * 1024;
  /** The rewritten packet may not exceed this. */
  public static final int MAX_PACKET = 32 * 1024 * 1024;

  /** Read chunk size. */
  private static final int CHUNK = 64 * 1024;
  /**
   * Bytes carried across chunk boundaries of the pdfaid scan, so that a marker split between two
   * chunks is still found.
   */
  private static final int OVERLAP = 256;

  /**
   * The gap of 1 to 50 characters allows for attribute or element syntax between the name and the
   * value.
   */
  private static final Pattern PART = Pattern.compile("pdfaid:part[^0-9]{1,50}([0-9])");
  private static final Pattern CONFORMANCE = Pattern.compile("pdfaid:conformance[^A-Za-z]{1,50}([A-Za-z])");

  private XmpBloatRepair() {
  }

  /**
   * The PDF/A identification ({@code pdfaid:part}/{@code conformance}) found in a metadata stream.
   *
   * @param part the PDF/A part, or {@code 0} if not found
   * @param conformance the conformance letter, or {@code null} if not found
   */
  public static final class PdfAId {
    public final int part;
    public final String conformance;

    PdfAId(final int part, final String conformance) {
      this.part = part;
      this.conformance = conformance;
    }
  }

  /**
   * Scan the metadata stream for the {@code pdfaid:part}/{@code pdfaid:conformance} markers — a bounded
   * byte scan, not a parse. The conformance letter is returned exactly as found.
   * {@code part=0}/{@code conformance=null} mean "not found".
   */
  public static PdfAId scanPdfAId(final PDMetadata md) {
    if (md == null) {
      return new PdfAId(0, null);
    }
    int part = 0;
    String conformance = null;
    try (InputStream in = md.createInputStream()) {
      final byte[] buf = new byte[CHUNK + OVERLAP];
      int keep = 0;
      // Reading stops as soon as both markers are found, or at end of stream. An earlier match is
      // never overwritten by a later one.
      while (part == 0 || conformance == null) {
        // readNBytes fills the whole chunk unless the stream ends, so a short read happens only at
        // the end.
        final int n = in.readNBytes(buf, keep, CHUNK);
        if (n <= 0) {
          break;
        }
        final int len = keep + n;
        // ISO-8859-1 maps each byte to exactly one char, so the regexes see the raw bytes and
        // invalid UTF-8 cannot make decoding fail.
        final String s = new String(buf, 0, len, StandardCharsets.ISO_8859_1);
        if (part == 0) {
          final Matcher m = PART.matcher(s);
          if (m.find()) {
            // Only a single digit is captured, so the part is always in 0..9. A part of 0 still
            // reads as "not found".
            part = m.group(1).charAt(0) - '0';
          }
        }
        if (conformance == null) {
          final Matcher m = CONFORMANCE.matcher(s);
          if (m.find()) {
            conformance = m.group(1);
          }
        }
        // Carry the last OVERLAP bytes to the front so that a marker split across two reads is
        // matched whole. For example, with len = 65536 the bytes 65280..65535 move to 0..255, and
        // the next read appends after them. The buffer never holds more than CHUNK + OVERLAP
        // bytes.
        keep = Math.min(OVERLAP, len);
        System.arraycopy(buf, len - keep, buf, 0, keep);
      }
    }
    catch (Exception e) {
      // Failure means "not found".
      LOG.log(Level.FINE, "XMP pdfaid scan failed", e);
    }
    return new PdfAId(part, conformance);
  }

  /**
   * Repair a bloated Producer/CreatorTool field in the document metadata —
   * or rebuild the whole stream from the document information when a size cap is exceeded.
   * <p>
   * Three outcomes:
   * <ul>
   *   <li>a tool field longer than {@link #MAX_TOOL_FIELD} → its content is replaced by the document
   *       information value;</li>
   *   <li>a size cap exceeded → the metadata is rebuilt from the document information (pdfaid
   *       preserved);</li>
   *   <li>everything else → untouched.</li>
   * </ul>
   *
   * @param doc the document
   * @return {@code true} when the metadata was altered; otherwise {@code false}
   */
  public static boolean repair(final PDDocument doc) {
    try {
      final PDMetadata md = doc.getDocumentCatalog().getMetadata();
      if (md == null) {
        return false;
      }
      final PDDocumentInformation info = doc.getDocumentInformation();
      final Rewriter rw = new Rewriter(
          infoValue(info == null ? null : info.getProducer()),
          infoValue(info == null ? null : info.getCreator()));
      try (InputStream in = md.createInputStream()) {
        rw.run(in);
      }
      // A cap overrun takes precedence over a tool-field replacement. The partial output was
      // already discarded by fail.
      if (rw.absurd) {
        // The pdfaid scan re-reads the original stream, so it must run before importXMPMetadata
        // replaces it.
        final PdfAId id = scanPdfAId(md);
        final byte[] fresh = buildFromInfo(info, id);
        // The decode parameters are cleared before the new bytes are stored, so they cannot be
        // applied to the new content.
        DecodeParms.drop(md.getCOSObject());
        md.importXMPMetadata(fresh);
        LOG.warning(() -> "Oversized XMP metadata (" + rw.why + ") rebuilt from the document information ("
            + fresh.length + " bytes)");
        return true;
      }
      if (!rw.changed) {
        return false;
      }
      final byte[] out = rw.out.toByteArray();
      DecodeParms.drop(md.getCOSObject());
      md.importXMPMetadata(out);
      LOG.warning(() -> "Oversized XMP Producer/CreatorTool replaced (" + rw.in + " -> " + out.length + " bytes)");
      return true;
    }
    catch (Exception | OutOfMemoryError e) {
      // Failure means "no repair": the document keeps its XMP.
      LOG.log(Level.WARNING, "XMP repair failed", e);
      return false;
    }
  }

  /**
   * The field value, or {@code null} when it is empty or longer than 1024 characters.
   */
  private static String infoValue(final String s) {
    // Values over 1024 characters are treated as absent. The same bound applies when rebuilding
    // the packet.
    return s == null || s.isEmpty() || s.length() > 1024 ? null : s;
  }

  /**
   * Streaming, bounded byte-level scanner/rewriter. The stream is copied as it is, except for the
   * content of a watched Producer/CreatorTool element that grows past {@link #MAX_TOOL_FIELD}, which is
   * replaced. Exceeding one of the caps marks the stream as absurd and discards the output.
   */
  private static final class Rewriter {

    final Out out = new Out();
    final byte[] producer;
    final byte[] creatorTool;

    boolean changed;
    boolean absurd;
    String why;

    long in;

    boolean inTag; // inside '<' .. '>'
    final Out tag = new Out(); // the current tag, raw

    long textLen; // text since the last tag
    String watch; // name of the pending watched element, else null
    int watchStart = -1; // out.size at the watched element's start tag
    int contentStart = -1; // out.size after the watched start tag
    boolean bloated; // text of the watched element exceeded MAX_TOOL_FIELD

    Rewriter(String producer, String creatorTool) {
      // Values are escaped and encoded once, then inserted as raw bytes into the element text.
      this.producer = producer == null ? null : escape(producer).getBytes(StandardCharsets.UTF_8);
      this.creatorTool = creatorTool == null ? null : escape(creatorTool).getBytes(StandardCharsets.UTF_8);
    }

    void run(final InputStream is) throws IOException {
      final byte[] buf = new byte[CHUNK];
      int n;
      // The caps stop reading early, so at most one chunk beyond the point of failure is read.
      while (!absurd && (n = is.read(buf)) > 0) {
        in += n;
        for (int i = 0; i < n && !absurd; i++) {
          accept(buf[i]);
        }
      }
      // An unclosed '<' at the end is copied as it is, so the output keeps every input byte that
      // was not replaced.
      if (!absurd && inTag) { // input ended inside an unclosed '<'
        out.write(tag.buf, 0, tag.size);
      }
    }

    private void accept(final byte b) {
      if (inTag) {
        tag.write(b);
        if (tag.size > MAX_TAG) {
          fail("tag over " + MAX_TAG + " bytes");
        } else if (b == '>' && tagComplete()) {
          inTag = false;
          endTag();
        }
      } else if (b == '<') {
        inTag = true;
        tag.size = 0;
        tag.write(b);
        // Text length counts only bytes since the last '<', so each text run is checked against
        // the caps on its own.
        textLen = 0;
      } else {
        textLen++;
        if (watch != null) {
          if (bloated) {
            // The content of an oversized value is dropped.
            return;
          } else if (textLen > MAX_TOOL_FIELD) {
            // Discard the content written so far; endTag puts the replacement in place.
            bloated = true;
            changed = true;
            // Rewind the output to just after the start tag. The bytes copied so far are
            // discarded, and later content is skipped until the close tag.
            out.size = contentStart;
            return;
          }
        } else if (textLen > MAX_TEXT) {
          fail("text over " + MAX_TEXT + " bytes");
          return;
        }
        out.write(b);
        if (out.size > MAX_PACKET) {
          fail("packet over " + MAX_PACKET + " bytes");
        }
      }
    }

    /** Simplified tag borders: {@code >} inside comments and CDATA is data, not a terminator. */
    private boolean tagComplete() {
      final byte[] t = tag.buf;
      final int len = tag.size;
      if (startsWith(t, len, "<!--")) {
        // At least 7 bytes are required, so "<!-->" does not close the comment. "<!---->" is the
        // shortest complete one.
        return len >= 7 && t[len - 2] == '-' && t[len - 3] == '-'; // -->
      }
      if (startsWith(t, len, "<![CDATA[")) {
        // "<![CDATA[]]>" is 12 bytes, the shortest CDATA section that can end here.
        return len >= 12 && t[len - 2] == ']' && t[len - 3] == ']'; // ]]>
      }
      return true;
    }

    private void endTag() {
      final byte[] t = tag.buf;
      final int len = tag.size;
      final boolean close = len > 1 && t[1] == '/';
      final boolean special = len > 1 && (t[1] == '?' || t[1] == '!'); // declaration, comment, CDATA, DOCTYPE
      // Self-closing tags have no content, so they are never watched.
      final boolean empty = len > 2 && t[len - 2] == '/'; // <x/>
      final String name = special ? null : tagName(t, len, close ? 2 : 1);

      if (watch != null) {
        if (close && watch.equals(name)) {
          if (bloated) {
            // The replacement is picked by name suffix. Any watched name not ending in "Producer"
            // is treated as CreatorTool.
            final byte[] repl = watch.endsWith("Producer") ? producer : creatorTool;
            if (repl == null) {
              // Rewinding to watchStart also removes the start tag already written, so no empty
              // element is left behind.
              out.size = watchStart; // no replacement value: drop the whole element
              resetWatch();
              return;
            }
            out.size = contentStart;
            out.write(repl, 0, repl.length);
          }
          resetWatch();
        } else if (special) {
          // comment etc. inside the field: the field stays watched
        } else if (bloated) {
          // Once the text has been discarded, a nested element means there is no single text node
          // to put the replacement in. The packet is rebuilt instead.
          fail("oversized structured " + watch); // no flat replacement possible
          return;
        } else {
          // A nested element that is not bloated makes the field structured. It is no longer
          // watched, and its bytes pass through unchanged.
          resetWatch(); // nested content
        }
      } else if (!close && !special && !empty && name != null && isWatched(name)) {
        watch = name;
        watchStart = out.size;
        out.write(t, 0, len); // the start tag itself; content starts right after it
        contentStart = out.size;
        bloated = false;
        return;
      }
      out.write(t, 0, len);
      if (out.size > MAX_PACKET) {
        fail("packet over " + MAX_PACKET + " bytes");
      }
    }

    private void resetWatch() {
      watch = null;
      watchStart = -1;
      contentStart = -1;
      bloated = false;
    }

    private void fail(final String reason) {
      absurd = true;
      why = reason;
      // The buffer is replaced as well as emptied, so the memory of a large partial packet can be
      // released.
      out.buf = new byte[0]; // never hand the caller a partial packet
      out.size = 0;
    }
  }

  private static boolean isWatched(final String name) {
    final int colon = name.indexOf(':');
    final String local = colon < 0 ? name : name.substring(colon + 1);
    return local.equals("Producer") || local.equals("CreatorTool");
  }

  private static String tagName(final byte[] t, final int len, final int from) {
    int i = from;
    while (i < len) {
      final byte c = t[i];
      if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '/' || c == '>') {
        break;
      }
      i++;
    }
    return i > from ? new String(t, from, i - from, StandardCharsets.ISO_8859_1) : null;
  }

  private static boolean startsWith(final byte[] t, final int len, final String prefix) {
    if (len < prefix.length()) {
      return false;
    }
    for (int i = 0; i < prefix.length(); i++) {
      if (t[i] != prefix.charAt(i)) {
        return false;
      }
    }
    return true;
  }

  /** Minimal escaping for an element text node: & < > escaped, control characters other than tab, LF and CR dropped. */
  private static String escape(final String s) {
    final StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      final char c = s.charAt(i);
      switch (c) {
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        default:
          if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
            // XML 1.0 cannot represent these characters.
          } else {
            sb.append(c);
          }
      }
    }
    return sb.toString();
  }

  /**
   * Build a fresh XMP packet from the document information and the given PDF/A identification.
   */
  static byte[] buildFromInfo(final PDDocumentInformation info, final PdfAId id) throws Exception {
    final XMPMetadata xmp = XMPMetadata.createXMPMetadata();
    if (id.part > 0) {
      final PDFAIdentificationSchema pdfaid = xmp.createAndAddPDFAIdentificationSchema();
      pdfaid.setPart(id.part);
      // A part of 4 or above also gets a revision, which is fixed at 2020.
      if (id.part >= 4) {
        pdfaid.setRev(2020);
      }
      if (id.conformance != null) {
        try {
          // The letter is upper-cased because the scan returns it as found. If the schema rejects
          // it, only the conformance is left out.
          pdfaid.setConformance(id.conformance.toUpperCase());
        }
        catch (Exception e) {
          LOG.log(Level.FINE, "Invalid PDF/A conformance " + id.conformance, e);
        }
      }
    }
    if (info != null) {
      final DublinCoreSchema dc = xmp.createAndAddDublinCoreSchema();
      dc.setFormat("application/pdf");
      if (notEmpty(info.getTitle())) {
        dc.setTitle(info.getTitle());
      }
      if (notEmpty(info.getAuthor())) {
        dc.addCreator(info.getAuthor());
      }
      if (notEmpty(info.getSubject())) {
        dc.setDescription(info.getSubject());
      }
      final AdobePDFSchema pdf = xmp.createAndAddAdobePDFSchema();
      if (notEmpty(info.getKeywords())) {
        pdf.setKeywords(info.getKeywords());
      }
      // Producer/CreatorTool are only taken when within the infoValue size bound.
      if (notEmpty(infoValue(info.getProducer()))) {
        pdf.setProducer(info.getProducer());
      }
      final XMPBasicSchema basic = xmp.createAndAddXMPBasicSchema();
      if (notEmpty(infoValue(info.getCreator()))) {
        basic.setCreatorTool(info.getCreator());
      }
      final Calendar created = info.getCreationDate();
      if (created != null) {
        basic.setCreateDate(created);
      }
      final Calendar modified = info.getModificationDate();
      if (modified != null) {
        basic.setModifyDate(modified);
      }
    }
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    new XmpSerializer().serialize(xmp, baos, true);
    return baos.toByteArray();
  }

  private static boolean notEmpty(final String s) {
    return s != null && !s.isEmpty();
  }

  /** Minimal growable byte buffer with direct access to its array and size. */
  private static final class Out {
    byte[] buf = new byte[1024];
    int size;

    void write(final byte b) {
      if (size == buf.length) {
        buf = Arrays.copyOf(buf, buf.length * 2);
      }
      buf[size++] = b;
    }

    void write(final byte[] b, final int off, final int len) {
      if (size + len > buf.length) {
        // Growing to at least size + len makes room for a single write larger than double the
        // current array.
        buf = Arrays.copyOf(buf, Math.max(buf.length * 2, size + len));
      }
      System.arraycopy(b, off, buf, size, len);
      size += len;
    }

    byte[] toByteArray() {
      return Arrays.copyOf(buf, size);
    }
  }
}
