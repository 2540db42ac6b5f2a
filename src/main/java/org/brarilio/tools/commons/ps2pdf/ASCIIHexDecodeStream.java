package org.brarilio.tools.commons.ps2pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * InputStream that decodes ASCIIHex encoded data
 */
class ASCIIHexDecodeStream extends InputStream {
    /**
     * Decodes pairs of hex digits into bytes. Whitespace and non-hex characters are skipped, and
     * '>' or end of stream ends the data.
     */
    private InputStream input;
    private boolean eof = false;
    
    public ASCIIHexDecodeStream(InputStream input) {
        this.input = input;
    }
    
    @Override
    public int read() throws IOException {
        if (eof) {
            return -1;
        }
        
        int high = readHexChar();
        if (high == -1) {
            return -1;
        }
        
        int low = readHexChar();
        // Example: the input "A>" yields 0xA0.
        if (low == -1) {
            // EOD or EOF after a single hex char: treat the missing second char as 0
            low = 0; 
        }
        
        // Example: the digits '4' and 'f' give (4 << 4) | 15 = 0x4F.
        int val = (high << 4) | low;
        
        // Peek the next character to check whether it is EOD, skipping whitespace
        peekAndConsumeEOD();
        
        return val;
    }
    
    private void peekAndConsumeEOD() throws IOException {
        if (!(input instanceof PushbackInputStream)) {
            return;
        }
        PushbackInputStream pb = (PushbackInputStream) input;
        int c;

        // Try to consume EOD or consume EOF 

        do {
            c = pb.read();
            if (c == -1) {
                // we reached end of stream
                eof = true;
                return;
            }
            if (c == '>') {
                // found EOD
                eof = true;
                return;
            }
        } while (Character.isWhitespace(c));

        // unread non-whitespace
        pb.unread(c);
    }
    
    private int readHexChar() throws IOException {
        int c;
        do {
            c = input.read();
            if (c == -1) {
                eof = true;
                return -1;
            }
            if (c == '>') {
                eof = true;
                return -1;
            }
            if (Character.isWhitespace(c)) {
                continue;
            }
            if (c >= '0' && c <= '9') return c - '0';
            if (c >= 'A' && c <= 'F') return c - 'A' + 10;
            if (c >= 'a' && c <= 'f') return c - 'a' + 10;
            // Skip invalid characters
        } while (true);
    }
}
