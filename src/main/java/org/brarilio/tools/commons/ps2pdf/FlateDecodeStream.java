/*
 * Inflates Flate-compressed PostScript filter data lazily through the PDFBox Flate filter and then
 * serves the result byte by byte. On the first read() the whole base stream is decoded into
 * memory; every later read() comes from that in-memory copy, returning -1 once it is used up.
 * Predictor settings are taken from the PostScript parameter dictionary, and are passed on only
 * when a predictor is requested.
 */
package org.brarilio.tools.commons.ps2pdf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.filter.Filter;

/**
 * FlateDecodeStream provides decoding for FlateDecode compressed data
 * from the underlying stream.
 *
 * This stream supports predictor decoding via the Predictor, Colors,
 * BitsPerComponent and Columns parameters.
 */
class FlateDecodeStream extends InputStream {

    /**
     * The underlying input stream with FlateDecode compressed data.
     */
    private InputStream baseStream;

    /**
     * Flate filter parameters.
     */
    private PsDict params;

    /**
     * decoded data
     */
    private byte[] decodedData;

    /**
     * decoded data stream
     */
    private ByteArrayInputStream decodedDataStream;

    public FlateDecodeStream(InputStream baseStream, PsDict params) {
        this.baseStream = baseStream;
        this.params = params;
    }

    /**
     * Defaults match an absent parameter dictionary: predictor 1 means plain inflation, with one
     * 8-bit colour component and one column.
     */
    private void decode() throws IOException {
        int predictor = 1; // 1 = no prediction
        int colors = 1;
        int bitsPerComponent = 8;
        int columns = 1;

        if (params != null) {
            if (params.contains("Predictor")) {
                predictor = ((Number) params.get("Predictor")).intValue();
            }
            if (params.contains("Colors")) {
                colors = ((Number) params.get("Colors")).intValue();
            }
            if (params.contains("BitsPerComponent")) {
                bitsPerComponent = ((Number) params.get("BitsPerComponent")).intValue();
            }
            if (params.contains("Columns")) {
                columns = ((Number) params.get("Columns")).intValue();
            }
        }

        COSDictionary dict = new COSDictionary();
        // With predictor 1 the dictionary stays empty, so the filter sees no DecodeParms and only
        // inflates; any other predictor value forwards all four parameters, defaults included.
        if (predictor != 1) {
            COSDictionary decodeParms = new COSDictionary();
            decodeParms.setInt(COSName.PREDICTOR, predictor);
            decodeParms.setInt(COSName.COLORS, colors);
            decodeParms.setInt(COSName.BITS_PER_COMPONENT, bitsPerComponent);
            decodeParms.setInt(COSName.COLUMNS, columns);
            dict.setItem(COSName.FILTER, COSName.FLATE_DECODE);
            dict.setItem(COSName.DECODE_PARMS, decodeParms);
        }

        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        Filter filter = PdfBoxFilters.forName(COSName.FLATE_DECODE);
        // Consumes the base stream in full before any byte is returned, so memory use grows with
        // the decoded size.
        filter.decode(baseStream, decoded, dict, 0);
        decodedData = decoded.toByteArray();
        decodedDataStream = new ByteArrayInputStream(decodedData);
    }

    @Override
    public int read() throws IOException {
        // The first call triggers decoding; later calls reuse decodedDataStream, so decode() runs
        // once per instance.
        if (decodedDataStream == null) {
            decode();
        }
        return decodedDataStream.read();
    }

}
