package org.brarilio.tools.commons.ps2pdf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Decodes PS "SubFileDecode" (which likely does not occur in PDF and is implemented
 * by using our own filter).
 * 
 */
class SubFileDecodeStream extends InputStream {
    private InputStream input;
    private PsString eodString;
    private byte[] matchBuffer;
    private int eodCount;
    private int bytesRead;
    private int matchPos;
    private int foundCount;
    private boolean eodReached;
    private byte[] playbackBuffer;
    private int playbackPos;
    private int playbackCnt;

    public SubFileDecodeStream(InputStream input, PsDict params) {
        this.eodReached = false;
        this.playbackBuffer = null;

        this.input = input;
        this.eodString = (PsString) params.get("EODString");
        if (this.eodString != null) {
            // The EOD string bytes are matched directly; an empty string means only EODCount
            // applies.
            this.matchBuffer = eodString.value;
        } else {
            this.matchBuffer = new byte[0];
        }
        if (params.contains("EODCount")) {
            this.eodCount = (Integer) params.get("EODCount");
        }
    }

    public boolean isPassthroughAll() {
        return matchBuffer.length == 0 && eodCount == 0;
    }

    @Override
    public int read() throws IOException {
        if (eodReached) {
            return -1;
        } else if (matchBuffer.length == 0 && eodCount == 0) {
            return input.read();
        } else if (matchBuffer.length == 0) {
            // With no EOD string, EODCount is a byte limit.
            if (bytesRead >= eodCount) {
                eodReached = true;
                return -1;
            } else {
                int b = input.read();
                if (b < 0) {
                    return -1;
                }
                bytesRead++;
                return b;
            }
        } else {
            if (playbackBuffer != null) {
                int c = playbackBuffer[playbackPos++] & 0xFF;
                if (playbackPos == playbackCnt) {
                    playbackBuffer = null;
                    playbackPos = 0;
                    playbackCnt = 0;
                }
                return c;
            }
            while (true) {
                int b = input.read();
                if (b == -1) {
                    eodReached = true;
                    return -1;
                }
                // After a mismatch, matching goes on from overlapping prefixes.
                // Example: EOD string "ab" in "aab" matches on the second a.
                if ((b & 0xFF) == (matchBuffer[matchPos] & 0xFF)) {
                    matchPos++;
                    if (matchPos == matchBuffer.length) {
                        foundCount++;
                        matchPos = 0;
                        if (eodCount == 0) {
                            eodReached = true;
                            return -1;
                        } else if (foundCount == eodCount) {
                            eodReached = true;
                            return b;
                        }
                    }
                    // With EODCount above 0, matched bytes are passed on; with 0 they are held
                    // back, as the match may end the data.
                    if (eodCount > 0) {
                        return b;
                    }
                } else {
                    if (matchPos > 0) {
                        // The match goes on with the longest start of the EOD string that ends
                        // the matched bytes plus b: with "%%EOF", "%%" matched and "%" read, "%%".
                        int next = matchPos;
                        while (next > 0 && ((b & 0xFF) != (matchBuffer[next - 1] & 0xFF)
                                || !Arrays.equals(matchBuffer, 0, next - 1,
                                        matchBuffer, matchPos - next + 1, matchPos))) {
                            next--;
                        }
                        if (eodCount > 0) {
                            matchPos = next;
                            return b;
                        }
                        // On a mismatch the held back prefix and the mismatched byte are replayed
                        // in order: after "a" held and "x" read, "a" then "x" come out. Bytes that
                        // go on matching stay held back.
                        playbackBuffer = matchBuffer.clone();
                        playbackBuffer[matchPos] = (byte) b;
                        playbackPos = 0;
                        playbackCnt = matchPos + 1 - next;
                        matchPos = next;
                        int c = playbackBuffer[playbackPos++] & 0xFF;
                        if (playbackPos == playbackCnt) {
                            playbackBuffer = null;
                            playbackPos = 0;
                            playbackCnt = 0;
                        }
                        return c;
                    } else {
                        return b;
                    }
                }
            }
        }
    }
}
