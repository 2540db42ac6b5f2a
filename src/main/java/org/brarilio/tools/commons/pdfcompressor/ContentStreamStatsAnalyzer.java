package org.brarilio.tools.commons.pdfcompressor;

import java.io.IOException;

import org.apache.pdfbox.contentstream.PDContentStream;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Splits a page's content stream into estimated "text" vs "graphics" bytes.
 * Text operators and the operands pending before them count as text, as do
 * all operands inside a {@code BT}/{@code ET} block; other operators and
 * their operands count as graphics.
 */
final class ContentStreamStatsAnalyzer {

    /** Holds the byte-tally buckets after a single forward walk. */
    record ContentStreamStats(long totalBytes, long textBytes, long graphicsBytes) {
        /** Ratio in {@code [0, 1]}; 0 means all-text, 1 means all-graphics. */
        double graphicsRatio() {
            // An empty or operator-free stream reports 0, meaning it counts as all text.
            return totalBytes == 0 ? 0.0 : (double) graphicsBytes / totalBytes;
        }
    }

    private ContentStreamStatsAnalyzer() {}

    static ContentStreamStats analyse(PDContentStream contentStream) throws IOException {
        PDFStreamParser parser = new PDFStreamParser(contentStream);
        long textBytes = 0L;
        long graphicsBytes = 0L;
        // Operands outside a text block are held back and flushed to
        // whichever bucket the next operator decides.
        long pendingOperandBytes = 0L;
        boolean insideTextBlock = false;
        Object token;
        while ((token = parser.parseNextToken()) != null) {
            if (token instanceof Operator op) {
                String name = op.getName();
                // Only the operator name's length is counted; original whitespace and line breaks
                // are not measured.
                long opBytes = name.length() + 1L; // +1 for separator/space
                if (PdfCompressor.TEXT_OPERATORS.contains(name)) {
                    textBytes += pendingOperandBytes + opBytes;
                    // While inside BT…ET, operands go straight to text even when a following
                    // operator such as a colour or graphics-state operator is non-text; that
                    // operator itself still counts as graphics.
                    if ("BT".equals(name)) insideTextBlock = true;
                    else if ("ET".equals(name)) insideTextBlock = false;
                } else {
                    graphicsBytes += pendingOperandBytes + opBytes;
                }
                pendingOperandBytes = 0L;
            } else {
                long tokenBytes = estimateTokenBytes(token);
                if (insideTextBlock) {
                    textBytes += tokenBytes;
                } else {
                    pendingOperandBytes += tokenBytes;
                }
            }
        }
        // Operands left pending after the last operator are dropped from every bucket, so total
        // always equals text + graphics.
        long total = textBytes + graphicsBytes;
        return new ContentStreamStats(total, textBytes, graphicsBytes);
    }

    static ContentStreamStats analyse(PDPage page) throws IOException {
        // PDPage implements PDContentStream directly.
        return analyse((PDContentStream) page);
    }

    /**
     * Rough byte estimate of a parsed token (number / name / string /
     * array — operators are handled by the caller). Not exact: name
     * escapes, string escapes and number formatting all diverge slightly.
     */
    private static long estimateTokenBytes(Object token) {
        if (token instanceof COSNumber number) {
            // For example, the integer 12 becomes "12.0" plus a separator, giving 5 bytes, so
            // integer operands are overestimated.
            return String.valueOf(number.floatValue()).length() + 1L;
        }
        if (token instanceof COSName cosName) {
            return cosName.getName().length() + 2L; // '/' + 1 separator
        }
        if (token instanceof COSString string) {
            return string.getBytes().length + 2L; // '(' + ')'
        }
        if (token instanceof COSArray array) {
            // This is a flat 6 bytes per element plus the brackets, whatever the element type. For
            // example, a TJ array with 3 elements estimates to 20.
            return array.size() * 6L + 2L;
        }
        return 4L; // boolean / null / etc — small constant
    }
}
