/*
 * Decodes PostScript run-length data one byte at a time, keeping the bytes of the current run
 * between calls.
 */
package org.brarilio.tools.commons.ps2pdf;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes PS "RunLengthDecode".
 * 
 */
class RunLengthDecodeStream extends InputStream {
    private InputStream input;
    private int repeatByte;
    private int repeatCount;
    private int literalLeft;

    public RunLengthDecodeStream(InputStream input) {
        this.repeatByte = -1;
        this.repeatCount = 0;
        this.literalLeft = 0;

        this.input = input;
    }

    @Override
    public int read() throws IOException {
        if (repeatCount > 0) {
            repeatCount--;
            return repeatByte;
        } else if (literalLeft > 0) {
            literalLeft--;
            return input.read();
        } else {
            int c = input.read();
            // A length byte of 128, or the end of the input, ends the decoded data.
            if (c == -1 || c == 128) {
                return -1;
            } else if (c < 128) {
                // A length byte c below 128 copies the next c + 1 bytes: one is returned now and c
                // are left.
                literalLeft = c;
                return input.read();
            } else {
                repeatByte = input.read();
                if (repeatByte == -1) {
                    return -1;
                }
                // A length byte c from 129 to 255 repeats the next byte 257 - c times. For c = 255
                // that gives two copies: one returned now and one left.
                repeatCount = 257 - c - 1;
                return repeatByte;
            }
        }
    }
}
