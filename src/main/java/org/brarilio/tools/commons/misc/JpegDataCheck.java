package org.brarilio.tools.commons.misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Detects JPEG data that has been cut short before its end marker.
 */
public final class JpegDataCheck {

    private JpegDataCheck() {
    }

    /** True when the file ends without EOI marker and an image reader
     *  reports that data is missing while decoding. */
    public static boolean isCutOff( final File image ) throws IOException {

        final boolean abrupt;
        try ( final InputStream in = new FileInputStream( image ) ) {

            // The stream is closed before decoding, so the decoder opens the file afresh.
            abrupt = JpegDataCheck.endsWithoutEoi( in );
        }

        // The cheap marker walk runs first; the full decode only runs for data that already lacks
        // an EOI, so complete files never get decoded.
        return abrupt && JpegDataCheck.decoderMissesData( image );
    }

    /**
     * Asks an image reader whether the data ran out mid-decode, the
     * spelled-out condition of a cut-off JPEG. 1/8 scale keeps the
     * decode cheap.
     */
    static boolean decoderMissesData( final File image ) {

        try ( final ImageInputStream input = ImageIO.createImageInputStream( image ) ) {

            final Iterator<ImageReader> readers = ImageIO.getImageReaders( input );
            if ( ! readers.hasNext() ) {

                return false;
            }

            final ImageReader reader = readers.next();
            try {

                // A one-element array, because the listener lambda can only capture effectively
                // final locals.
                final boolean[] missing = { false };
                reader.addIIOReadWarningListener( ( source, warning ) -> {

                    if ( warning != null && warning.contains( "premature end of data segment" ) ) {

                        missing[ 0 ] = true;
                    }
                } );

                reader.setInput( input );
                final ImageReadParam param = reader.getDefaultReadParam();
                // Reads every 8th pixel in both directions, which still walks all entropy-coded
                // data and so still hits a truncated end.
                param.setSourceSubsampling( 8, 8, 0, 0 );
                reader.read( 0, param );

                return missing[ 0 ];

            } finally {

                // Releases the reader's native resources even when read throws.
                reader.dispose();
            }

        } catch ( final Exception | OutOfMemoryError ignored ) {

            return false;
        }
    }

    /**
     * Walks the segment markers and reports whether the data ends
     * without an EOI marker. An unexpected end of stream counts as
     * cut off as well. Markers without length are skipped, the
     * entropy-coded data behind a scan header is searched for the
     * next marker.
     */
    public static boolean endsWithoutEoi( final InputStream input ) throws IOException {

        final Reader in = new Reader( input );
        // Data that does not start with SOI is no JPEG and is never reported as cut off.
        if ( in.read() != 0xFF || in.read() != 0xD8 ) {

            return false;
        }

        for ( int marker = JpegDataCheck.nextMarker( in ); marker >= 0; ) {

            if ( marker == 0xD9 ) {

                return false;
            }

            // TEM and the RST markers carry no length field, so no length bytes are read for them.
            if ( marker == 0x01 || ( marker >= 0xD0 && marker <= 0xD7 ) ) {

                marker = JpegDataCheck.nextMarker( in );
                continue;
            }

            final int hi = in.read();
            final int lo = in.read();
            // Checking only lo suffices: if hi already hit the end, lo is -1 as well.
            if ( lo < 0 ) {

                return true;
            }

            // Big-endian length that counts its own two bytes, e.g. 0x00 0x10 gives 16, so 14
            // payload bytes follow.
            final int length = ( hi << 8 ) | lo;
            // A length below 2 cannot count itself and is treated as damage, i.e. as cut off.
            if ( length < 2 || ! in.skip( length - 2L ) ) {

                return true;
            }

            // After SOS the scan data has no length, so it is searched byte by byte for the next
            // real marker.
            marker = marker == 0xDA ? JpegDataCheck.markerAfterScan( in ) : JpegDataCheck.nextMarker( in );
        }

        return true;
    }

    /** Skips to the next marker byte and returns its code. */
    private static int nextMarker( final Reader in ) throws IOException {

        for ( int b; ; ) {

            b = in.read();
            if ( b < 0 ) {

                return -1;
            }
            if ( b == 0xFF ) {

                // Runs of 0xFF are fill bytes before a marker; the first non-FF byte is the code,
                // or -1 at the end.
                do {

                    b = in.read();

                } while ( b == 0xFF );

                return b;
            }
        }
    }

    /**
     * Skips the entropy-coded data of a scan up to the next marker.
     * Stuffed bytes, restart markers and fill bytes are no markers.
     */
    private static int markerAfterScan( final Reader in ) throws IOException {

        for ( int b; ; ) {

            b = in.read();
            if ( b < 0 ) {

                return -1;
            }
            if ( b != 0xFF ) {

                continue;
            }

            do {

                b = in.read();

            } while ( b == 0xFF );

            if ( b < 0 ) {

                return -1;
            }
            // FF 00 is a stuffed data byte and RST markers sit inside the scan, so both keep the
            // search going.
            if ( b != 0x00 && ! ( b >= 0xD0 && b <= 0xD7 ) ) {

                return b;
            }
        }
    }

    /**
     * Buffered byte source for scanning the data byte by byte.
     */
    private static final class Reader {

        private final InputStream in;

        private final byte[] buf = new byte[ 65536 ];

        private int pos;

        private int end;

        Reader( final InputStream in ) {

            this.in = in;
        }

        /** Next byte, 0..255, or -1 at the end of the stream. */
        int read() throws IOException {

            if ( this.pos == this.end ) {

                // Refills only once the buffer is used up; a read of 0 or -1 is taken as the end.
                this.end = this.in.read( this.buf, 0, this.buf.length );
                this.pos = 0;
                if ( this.end <= 0 ) {

                    this.end = 0;
                    return -1;
                }
            }

            return this.buf[ this.pos++ ] & 0xFF;
        }

        /** Skips the next count bytes, false on an unexpected end. */
        boolean skip( long count ) throws IOException {

            // Buffered bytes are consumed first, so the stream skip never jumps over data already
            // held in the buffer.
            final long inBuf = Math.min( count, this.end - this.pos );
            this.pos += ( int ) inBuf;
            count -= inBuf;

            while ( count > 0 ) {

                final long s = this.in.skip( count );
                if ( s <= 0 ) {

                    // skip may return 0 without being at the end; reading one byte tells an end
                    // from a stall and makes progress.
                    if ( this.in.read() < 0 ) {

                        return false;
                    }
                    count--;
                    continue;
                }
                count -= s;
            }

            return true;
        }
    }
}
