package org.brarilio.tools.commons.ps2pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that reads and decrypts eexec-encrypted data from an underlying stream.
 * Handles both binary and ASCII hex eexec encodings and automatically detects the format.
 */
class EexecDecryptStream extends InputStream {

    /**
     * Wrapped in a PsFileInputStream so that bytes can be pushed back with unread, which format
     * detection and readZeros rely on.
     */
    private PsFileInputStream source;

    /**
     * Running cipher state, advanced after every decrypted byte; the start value 55665 is the
     * eexec key, so a stream can only be decrypted once from its beginning.
     */
    private int key = 55665;
    private int c1 = 52845;
    private int c2 = 22719;

    /**
     * Decided once, from the first non-whitespace byte, on the first read; readZeros consults it,
     * so it should be called only after at least one read.
     */
    private boolean inAsciiMode = true;
    private boolean initialized = false;

    private final boolean capture;
    private final ByteArrayOutputStream captureBuffer;

    /**
     * Creates a new eexec decryption stream.
     *
     * @param source  the underlying input stream to read encrypted data from
     * @param capture if true, captures the raw encrypted bytes for later retrieval
     */
    public EexecDecryptStream(InputStream source, boolean capture) {
        // An existing PsFileInputStream is reused rather than wrapped, so bytes pushed back here
        // stay visible to whoever shares it.
        if (source instanceof PsFileInputStream) {
            this.source = (PsFileInputStream) source;
        } else {
            this.source = new PsFileInputStream(source);
        }
        this.capture = capture;
        this.captureBuffer = capture ? new ByteArrayOutputStream() : null;
    }

    /**
     * Returns the captured raw encrypted bytes if capture mode is enabled.
     *
     * @return byte array containing raw encrypted data, or empty array if capture was not enabled
     */
    public byte[] getCaptured() {
        // A fresh empty array, not null, when capture is off, so callers need no null check.
        return captureBuffer != null ? captureBuffer.toByteArray() : new byte[0];
    }

    /**
     * Reads and decrypts the next byte from the stream. Initializes the decryption
     * on first call by detecting the encoding format and discarding the first 4 bytes.
     *
     * @return the next decrypted byte, or -1 if end of stream
     * @throws IOException if an I/O error occurs
     */
    @Override
    public int read() throws IOException {
        if (!initialized) {
            // Skip leading whitespace
            int first = source.read();
            // Whitespace before the data is skipped, so a first data byte that is a hex digit
            // selects ASCII mode.
            while (first >= 0 && Character.isWhitespace(first)) {
                first = source.read();
            }
            if (first < 0) {
                return -1;
            }
            // The byte is pushed back because it is also the first cipher byte and must pass
            // through readNextByte.
            source.unread(first);

            // Detect ASCII hex vs binary from first data byte
            inAsciiMode = isHexDigit((char) first);

            // Discard first 4 bytes (random padding discarded after decryption)
            readNextByte(true);
            // All four leading plaintext bytes are dropped, but each one still advances the key,
            // so these calls cannot be skipped or merged.
            readNextByte(true);
            readNextByte(true);
            readNextByte(true);
            initialized = true;
        }

        return readNextByte(true);
    }

    /**
     * Reads the next byte, handling ASCII hex decoding and decryption.
     *
     * @param decrypt if true, decrypts the byte using the eexec cipher
     * @return the byte value, or -1 if end of stream
     * @throws IOException if an I/O error occurs
     */
    private int readNextByte(boolean decrypt) throws IOException {
        int c = inAsciiMode ? readAsciiHex() : readBinary();
        // In ASCII mode the captured bytes are the decoded binary values, not the hex characters.
        if (c >= 0 && capture && captureBuffer != null) {
            captureBuffer.write(c);
        }
        if (decrypt && c >= 0) {
            return decrypt(c);
        }
        return c;
    }

    /**
     * Reads two hex digits and combines them into a byte value.
     *
     * @return the byte value (0-255), or -1 if end of stream
     * @throws IOException if an I/O error occurs
     */
    private int readAsciiHex() throws IOException {
        int high = readHexDigit();
        if (high < 0) {
            return -1;
        }
        int low = readHexDigit();
        if (low < 0) {
            return -1;
        }
        // For example, the digits 'a' and '3' give (10 << 4) | 3 = 0xA3.
        return (high << 4) | low;
    }

    /**
     * Reads the next non-whitespace hex digit (0-9, a-f, A-F).
     *
     * @return the hex digit value (0-15), or -1 if end of stream
     * @throws IOException if an I/O error occurs
     */
    private int readHexDigit() throws IOException {
        int ch;
        do {
            ch = source.read();
            if (ch < 0) return -1;
        } while (Character.isWhitespace(ch));
        // A non-hex, non-whitespace character yields -1, which callers treat like end of stream.
        return hexValue((char) ch);
    }

    /**
     * Reads the next byte in binary mode.
     *
     * @return the byte value, or -1 if end of stream
     * @throws IOException if an I/O error occurs
     */
    private int readBinary() throws IOException {
        int encrypted = source.read();
        if (encrypted < 0) {
            return -1;
        }
        return encrypted;
    }

    /**
     * Reads and discards up to 1024 padding bytes from the stream: ASCII
     * zeros ('0') and whitespace in ASCII hex mode, zero bytes in binary
     * mode. The first byte that is not padding is pushed back.
     */
    public void readZeros() throws IOException {
        for (int i = 0; i < 1024; i++) {
            int ch = source.read();
            if (ch < 0) return;
            // 0x30 is the character '0'; in ASCII mode whitespace between the zeros is also
            // consumed.
            if (inAsciiMode && ch != 0x30 && !Character.isWhitespace(ch)) {
                source.unread(ch);
                break;
            } else if (!inAsciiMode && ch != 0x00) {
                source.unread(ch);
                break;
            }
        }
    }

    private int decrypt(int cipher) {
        // Only the high byte of the 16-bit key masks the cipher byte.
        int plain = (cipher ^ (key >> 8)) & 0xFF;
        // The key is updated from the cipher byte, not the plain byte, and kept to 16 bits; for
        // example, cipher 0 with key 55665 gives (55665 * 52845 + 22719) & 0xFFFF.
        key = ((cipher + key) * c1 + c2) & 0xFFFF;
        return plain;
    }

    private boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    private int hexValue(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

}
