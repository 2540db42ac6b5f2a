package org.brarilio.tools.commons.misc;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Removes the DOCTYPE declaration (including an internal subset) from an SVG
 * document while copying it to a file. The input is read as bytes and only the
 * prolog in front of the root element is decoded (strictly, as UTF-8), cleaned
 * and re-encoded as UTF-8; everything from the root element onward is copied
 * through verbatim. Whitespace directly following a removed DOCTYPE is removed
 * as well, which is insignificant in XML's prolog.
 */
public class SvgDocTypeCleaner {

    /** Maximum number of bytes read ahead to find the end of the prolog. */
    static final int MAX_PROLOG_BYTES = 8 * 1024 * 1024;

    /**
     * Copies the SVG file, removing its DTD.
     *
     * {@snippet :
     * SvgDocTypeCleaner.clean("broken.svg", "clean.svg"); // hypothetical paths
     * }
     *
     * @param inputPath path of the source SVG file.
     * @param outputPath path of the cleaned output file.
     * @throws Exception if the source cannot be read or the target not written.
     */
    public static void clean(String inputPath, String outputPath) throws Exception {
        clean(new File(inputPath), new File(outputPath));
    }

    /**
     * Copies the SVG file, removing its DTD.
     *
     * @param input the source SVG file.
     * @param output the cleaned output file (overwritten if existing).
     * @throws Exception if the source cannot be read or the target not written.
     */
    public static void clean(File input, File output) throws Exception {
        try (InputStream in = Files.newInputStream(input.toPath());
             OutputStream out = Files.newOutputStream(output.toPath())) {
            // Reads at most MAX_PROLOG_BYTES; a shorter array means the whole file fit, so only a
            // full array can end inside the prolog.
            byte[] head = in.readNBytes(MAX_PROLOG_BYTES);

            int prolog = prologLength(head);
            // Only when the prolog runs to the end of a completely filled buffer can a UTF-8
            // sequence be cut at the buffer edge.
            if (prolog == head.length && head.length == MAX_PROLOG_BYTES) {
                // Prolog fills the whole buffer: leave a possibly cut multibyte
                // sequence at its end undecoded, it is copied through verbatim
                while (prolog > 0 && (head[prolog - 1] & 0x80) != 0) {
                    prolog--;
                }
            }

            // A fresh decoder reports malformed input instead of replacing it, so a prolog that is
            // not valid UTF-8 makes the call throw.
            String content = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(head, 0, prolog)).toString();

            // The bracketed form must go first; the simpler pattern would stop at the first '>'
            // inside an internal subset and leave its tail behind.
            content = content.replaceAll("<!DOCTYPE[^>]*\\[[^\\]]*\\]\\s*>\\s*", "");
            content = content.replaceAll("<!DOCTYPE[^>]*>\\s*", "");

            out.write(content.getBytes(StandardCharsets.UTF_8));
            // The bytes from the root element on, plus any undecoded prolog tail, are written
            // unchanged.
            out.write(head, prolog, head.length - prolog);
            // Copies the rest of the stream that did not fit into the read-ahead buffer.
            in.transferTo(out);
        }
    }

    /** Returns the length of the prolog, i.e. the index of the root element. */
    static int prologLength(byte[] b) {
        int i = 0;
        int n = b.length;
        // Scans byte-wise; since all markers are ASCII, bytes of multibyte UTF-8 sequences never
        // match them.
        while (i < n) {
            if (b[i] != '<') {
                i++;
            } else if (startsWith(b, i, "<?")) { // XML declaration or processing instruction
                // An unterminated declaration or comment makes after() return n, so the whole
                // buffer counts as prolog.
                i = after(b, i + 2, "?>");
            } else if (startsWith(b, i, "<!--")) { // comment (may mention DOCTYPE)
                i = after(b, i + 4, "-->");
            } else if (startsWith(b, i, "<!")) { // markup declaration, i.e. a DOCTYPE
                int j = i + 2;
                int depth = 0;
                byte quote = 0;
                // Tracks quotes and brackets so a '>' inside a literal or internal subset does not
                // end the declaration; for example <!DOCTYPE a [<!ENTITY x ">">]> ends at the last
                // '>'.
                for (; j < n; j++) {
                    byte c = b[j];
                    if (quote != 0) { // quoted literal may contain '[' and '>'
                        if (c == quote) {
                            quote = 0;
                        }
                    } else if (c == '"' || c == '\'') {
                        quote = c;
                    } else if (c == '[') { // internal subset
                        depth++;
                    } else if (c == ']') {
                        depth--;
                    } else if (c == '>' && depth <= 0) {
                        break;
                    }
                }
                // j equals n when no closing '>' was found; min keeps i from passing the buffer
                // end.
                i = Math.min(n, j + 1);
            } else {
                return i; // root element
            }
        }
        return n;
    }

    /** Compares ASCII bytes at the given position. */
    private static boolean startsWith(byte[] b, int at, String s) {
        // Returns false near the end of the buffer so no index can run past it.
        if (at + s.length() > b.length) {
            return false;
        }
        for (int k = 0; k < s.length(); k++) {
            if (b[at + k] != s.charAt(k)) {
                return false;
            }
        }
        return true;
    }

    /** Returns the index behind the next occurrence of an ASCII marker. */
    private static int after(byte[] b, int from, String end) {
        // Returns b.length when the marker is missing, which prologLength treats as "prolog fills
        // the buffer".
        for (int i = from; i + end.length() <= b.length; i++) {
            if (startsWith(b, i, end)) {
                return i + end.length();
            }
        }
        return b.length;
    }
}
