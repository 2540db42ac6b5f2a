package org.brarilio.tools.commons.pdfcompressor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cheap probe for the declared /Size of a PDF's final xref/trailer.
 *
 * <p>Heuristic: any failure to locate or parse the trailer returns {@code -1} (size unknown).
 */
final class XrefSizeProbe {

    /**
     * Bytes read from the end of the file when looking for startxref.
     */
    private static final int TAIL = 4096;
    /**
     * Upper bound on the bytes read at the xref offset, which must be enough to reach the trailer
     * or the stream dictionary.
     */
    private static final int WINDOW = 65536;

    private static final Pattern STARTXREF = Pattern.compile("startxref\\s+(\\d{1,15})");
    /**
     * The lookahead prevents a match on only the first 15 digits of a longer number.
     */
    private static final Pattern SIZE = Pattern.compile("/Size\\s+(\\d{1,15})(?!\\d)");

    private XrefSizeProbe() {
    }

    /**
     * Returns the declared {@code /Size} of the last xref section, or −1 when no
     * valid {@code /Size} is found.
     */
    static long declaredObjectCount(File file) {
        // Returns the /Size of the section that the last startxref points to; any I/O or parse
        // failure, including a bad offset, gives -1.
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long length = raf.length();
            String tail = read(raf, Math.max(0, length - TAIL), (int) Math.min(length, TAIL));
            // The last startxref is the one for the most recent incremental update.
            int at = tail.lastIndexOf("startxref");
            if (at < 0) {
                return -1L;
            }
            Matcher m = STARTXREF.matcher(tail);
            if (!m.find(at)) {
                return -1L;
            }
            long offset = Long.parseLong(m.group(1));
            // An offset of 0 or one at or past the end of the file cannot start an xref section.
            if (offset <= 0 || offset >= length) {
                return -1L;
            }
            String window = read(raf, offset, (int) Math.min(length - offset, WINDOW)).stripLeading();
            String dict;
            if (window.startsWith("xref")) {
                int trailer = window.indexOf("trailer");
                if (trailer >= 0) {
                    dict = window.substring(trailer);
                } else {
                    // If the classic table is longer than the window, the trailer nearest the end
                    // of the file is used instead.
                    trailer = tail.lastIndexOf("trailer");
                    if (trailer < 0) {
                        return -1L;
                    }
                    dict = tail.substring(trailer);
                }
            } else {
                // xref stream: only look at its dictionary, not the binary data
                int stream = window.indexOf("stream");
                // Cutting at "stream" keeps a /Size-like byte run in the compressed data from
                // being matched.
                dict = stream < 0 ? window : window.substring(0, stream);
            }
            Matcher size = SIZE.matcher(dict);
            return size.find() ? Long.parseLong(size.group(1)) : -1L;
        } catch (IOException | RuntimeException e) {
            return -1L;
        }
    }

    private static String read(RandomAccessFile raf, long offset, int length) throws IOException {
        byte[] b = new byte[length];
        raf.seek(offset);
        raf.readFully(b);
        // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets.
        return new String(b, StandardCharsets.ISO_8859_1);
    }
}
