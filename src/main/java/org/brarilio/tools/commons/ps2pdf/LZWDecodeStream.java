package org.brarilio.tools.commons.ps2pdf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/**
 * LZWDecodeStream provides decoding for LZW compressed data
 * from the underlying stream.
 *
 * LZW is a lossless compression algorithm used for images and text.
 * It uses a dictionary that is built during compression and decompression.
 *
 * This implementation supports the EarlyChange parameter.
 */
class LZWDecodeStream extends InputStream {

    /**
     * The underlying input stream with LZW compressed data.
     */
    private InputStream input;

    /**
     * LZW filter parameters.
     */
    private PsDict params;

    /**
     * decoded data
     */
    private byte[] decodedData;

    /**
     * decoded data stream
     */
    private ByteArrayInputStream decodedDataInput;

    /**
     * Constructs a new LZWDecodeStream with the given input stream and parameters.
     *
     * @param input  a input stream to read filtered bytes from
     * @param params LZW filter parameters (may be null)
     */
    public LZWDecodeStream(InputStream input, PsDict params) {
        this.input = input;
        this.params = params;
    }

    private void decode() throws IOException {
        // Defaults to 1 when EarlyChange is absent, so the code width grows one code early unless
        // params set 0.
        int earlyChange = 1;
        if (params != null && params.contains("EarlyChange")) {
            earlyChange = ((Number) params.get("EarlyChange")).intValue();
        }
        COSDictionary cosParms = new COSDictionary();
        cosParms.setInt(COSName.EARLY_CHANGE, earlyChange);
        // Decodes the whole input at once; later reads only serve bytes from memory.
        decodedData = PdfBoxFilters.decode(COSName.LZW_DECODE, input, cosParms);
        decodedDataInput = new ByteArrayInputStream(decodedData);
    }

    @Override
    public int read() throws IOException {
        // The first read triggers full decoding; after that, read returns -1 once the buffer is
        // exhausted.
        if (decodedDataInput == null) {
            decode();
        }
        return decodedDataInput.read();
    }

}
