package org.brarilio.tools.commons.ps2pdf;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a SubFileDecodeStream. When it is not pass-through, reading also drains the rest of the
 * underlying input after the end-of-data marker, so nothing remains to be read from it.
 */
class ConsumingSubFileDecodeStream extends InputStream {


    private SubFileDecodeStream decodeStream;
    private InputStream input;

    
    /*
     *  Handle SubFileDecode filter end-of-data termination and consume the rest of the stream.
     */
    public ConsumingSubFileDecodeStream(InputStream input, PsDict params) {
        this.decodeStream = new SubFileDecodeStream(input, params);
        if (this.decodeStream.isPassthroughAll()) {
            this.input = decodeStream; // bypass the decoding, no consuming needed
        } else {
            this.input = new ConsumeAllStream(decodeStream); // decode with eod seen, consume rest of stream
        }
    }


    @Override
    public int read() throws IOException {
        return input.read();
    }

}
