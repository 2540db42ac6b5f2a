package org.brarilio.tools.commons.ps2pdf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.util.Matrix;

/**
 * Static helpers shared by the PostScript support types: matrix and array conversion, deep cloning
 * and CCITT fax decoding.
 */
final class Ps2Pdf {

    /** Upper bound for the bytes a CCITT image without /Rows may decode to, as PDFBox's own. */
    private static final long CCITT_MAX_BYTES = 256L * 1024 * 1024;

    private Ps2Pdf() {
    }

    /**
     * Converts a matrix to the PostScript array form [a b c d e f].
     */
    static PsArray matrixToArray(Matrix m) {
        PsArray arr = new PsArray();
        // PostScript order is a b c d e f, so shear Y (b) comes before shear X (c).
        arr.add((double) m.getScaleX());
        arr.add((double) m.getShearY());
        arr.add((double) m.getShearX());
        arr.add((double) m.getScaleY());
        arr.add((double) m.getTranslateX());
        arr.add((double) m.getTranslateY());
        return arr;
    }

    /**
     * Converts a PostScript array [a b c d e f] of numbers to a matrix.
     */
    static Matrix arrayToMatrix(PsArray arr) {
        float[] v = new float[6];
        for (int i = 0; i < 6; i++) {
            // Each of the first six entries must be a Number. Any other type throws
            // ClassCastException.
            v[i] = ((Number) arr.get(i)).floatValue();
        }
        return new Matrix(v[0], v[1], v[2], v[3], v[4], v[5]);
    }

    static float[] floatArray(float... values) {
        return values;
    }

    /**
     * Deep copy of a PS object; shared and cyclic references keep their shape in the copy.
     */
    static <T> T cloneObject(T obj) {
        return new Cloner().cloneObject(obj);
    }

    /**
     * Decodes CCITT fax data. PostScript allows /Rows 0 (or no /Rows) for "until the data ends",
     * which PDFBox rejects, so the row count is then bounded by the data: every coded row takes at
     * least one bit. Rows past the end of the data decode as blank.
     */
    static InputStream decodeCCITTFaxStream(InputStream in, COSDictionary parms) throws IOException {
        COSDictionary p = parms != null ? parms : new COSDictionary();
        // The data is read fully up front because the row bound depends on its length.
        byte[] data = in.readAllBytes();
        if (p.getInt(COSName.ROWS, 0) <= 0) {
            int columns = p.getInt(COSName.COLUMNS, 1728);
            // Bytes per row, rounded up: 1728 columns give 216 bytes.
            long rowBytes = Math.max(1, (columns + 7) / 8);
            // Each coded row takes at least one bit, so 8 rows per byte plus one. The second bound
            // caps the decoded size: with 1728 columns it is 268435456 / 216 = 1242756 rows.
            long rows = Math.min(8L * data.length + 1, CCITT_MAX_BYTES / rowBytes);
            // A new dictionary is used so that the caller's parms do not get the computed /Rows.
            p = new COSDictionary(p);
            // The max keeps at least one row when the columns are so wide that the byte bound
            // rounds down to zero rows.
            p.setInt(COSName.ROWS, (int) Math.max(1, rows));
        }
        return new ByteArrayInputStream(
                PdfBoxFilters.decode(COSName.CCITTFAX_DECODE, new ByteArrayInputStream(data), p));
    }
}
