package org.brarilio.tools.commons;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Puts the data of a PNG file into a PDF image without decoding the whole image.
 * <p>
 * The zlib data of gray, truecolor and palette PNGs is copied as it is, since the PNG row filters
 * are the PDF Flate predictor 15. A tRNS transparency is decoded row by row into a soft mask; gray
 * and truecolor PNGs with alpha are decoded row by row and split into colour and soft mask. Only
 * a few rows are held at a time. Interlaced or odd files are declined.
 */
public final class PngStreamImage {

    /**
     * These are the eight bytes every PNG file starts with; a file without them makes create
     * return null.
     */
    private static final byte[] SIGNATURE = {
            (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    /**
     * Chunk types are big-endian ints, so they compare directly with readInt. Example: "IHDR" is
     * 0x49484452.
     */
    private static final int IHDR = chunkType("IHDR");
    private static final int PLTE = chunkType("PLTE");
    private static final int TRNS = chunkType("tRNS");
    private static final int ICCP = chunkType("iCCP");
    private static final int IDAT = chunkType("IDAT");
    private static final int IEND = chunkType("IEND");

    /** larger chunks before the image data are not read into memory */
    private static final int MAX_ANCILLARY_BYTES = 16 * 1024 * 1024;

    private PngStreamImage() {
    }

    private static int chunkType(String name) {
        byte[] b = name.getBytes(StandardCharsets.US_ASCII);
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    /**
     * The size of the decoded samples of a PNG, from its first 26 bytes: the signature and the
     * IHDR chunk.
     *
     * @param head the first 26 bytes of the file
     * @return height times the bytes of a row, or 0 if the head holds no IHDR chunk
     */
    public static long decodedSize(byte[] head) {
        // The head holds the 8-byte signature, the chunk length, the type at 12, the width at 16,
        // the height at 20, the bit depth at 24 and the colour type at 25.
        if ((head == null) || (head.length < 26) || (int32(head, 12) != IHDR)) {
            return 0;
        }
        long w = int32(head, 16) & 0xFFFFFFFFL;
        long h = int32(head, 20) & 0xFFFFFFFFL;
        int bitDepth = head[24] & 0xFF;
        int channels = channels(head[25] & 0xFF);
        // Filter type bytes are not counted. Example: 100 by 50 truecolor at 8 bits gives 50 × 300
        // = 15000. An unknown colour type has 0 channels and so gives 0. Width and height are read
        // unsigned, so the product cannot go negative.
        return h * ((w * channels * bitDepth + 7) / 8);
    }

    private static int int32(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8)
                | (b[off + 3] & 0xFF);
    }

    /** samples per pixel of a PNG colour type, 0 for an unknown type */
    private static int channels(int colorType) {
        switch (colorType) {
            case 0:
            case 3:
                return 1;
            case 2:
                return 3;
            case 4:
                return 2;
            case 6:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Applies a PNG row filter.
     *
     * @param type 0 None, 1 Sub, 2 Up, 3 Average, 4 Paeth
     * @param row  the row to filter
     * @param prev the row above, all 0 for the first row
     * @param bpp  bytes per complete pixel, at least 1
     * @param out  receives the filtered bytes from index 1 on; index 0 is left for the type byte
     */
    public static void filter(int type, byte[] row, byte[] prev, int bpp, byte[] out) {
        // The byte casts make the arithmetic modulo 256. Bytes left of the first pixel count as 0.
        // out must be at least row.length + 1 long, and prev as long as row.
        final int n = row.length;
        switch (type) {
            case 1:
                for (int i = 0; i < n; i++) {
                    int a = i >= bpp ? row[i - bpp] & 0xFF : 0;
                    out[i + 1] = (byte) (row[i] - a);
                }
                break;
            case 2:
                for (int i = 0; i < n; i++) {
                    out[i + 1] = (byte) (row[i] - prev[i]);
                }
                break;
            case 3:
                for (int i = 0; i < n; i++) {
                    int a = i >= bpp ? row[i - bpp] & 0xFF : 0;
                    out[i + 1] = (byte) (row[i] - ((a + (prev[i] & 0xFF)) >> 1));
                }
                break;
            case 4:
                for (int i = 0; i < n; i++) {
                    int a = i >= bpp ? row[i - bpp] & 0xFF : 0;
                    int c = i >= bpp ? prev[i - bpp] & 0xFF : 0;
                    out[i + 1] = (byte) (row[i] - paeth(a, prev[i] & 0xFF, c));
                }
                break;
            default:
                System.arraycopy(row, 0, out, 1, n);
                break;
        }
    }

    private static int paeth(int a, int b, int c) {
        // Ties go to a, then b, then c. This is the order of the PNG format, so rows filtered in
        // any other order would decode wrongly.
        int p = a + b - c;
        int pa = Math.abs(p - a);
        int pb = Math.abs(p - b);
        int pc = Math.abs(p - c);
        if ((pa <= pb) && (pa <= pc)) {
            return a;
        }
        return pb <= pc ? b : c;
    }

    /** Reverses a PNG row filter in place. */
    private static void unfilter(int type, byte[] row, byte[] prev, int bpp) throws ZipException {
        final int n = row.length;
        switch (type) {
            case 0:
                break;
            case 1:
                // Sub starts at bpp because the first pixel has no left neighbour and stays as it
                // is.
                for (int i = bpp; i < n; i++) {
                    row[i] += row[i - bpp];
                }
                break;
            case 2:
                for (int i = 0; i < n; i++) {
                    row[i] += prev[i];
                }
                break;
            case 3:
                // Average and Paeth read left bytes that were already restored in this pass, so
                // the loop has to run left to right, in place.
                for (int i = 0; i < n; i++) {
                    int a = i >= bpp ? row[i - bpp] & 0xFF : 0;
                    row[i] += (byte) ((a + (prev[i] & 0xFF)) >> 1);
                }
                break;
            case 4:
                for (int i = 0; i < n; i++) {
                    int a = i >= bpp ? row[i - bpp] & 0xFF : 0;
                    int c = i >= bpp ? prev[i - bpp] & 0xFF : 0;
                    row[i] += (byte) paeth(a, prev[i] & 0xFF, c);
                }
                break;
            default:
                // An unknown type counts as damage: create catches the ZipException and returns
                // null.
                throw new ZipException("PNG row filter " + type);
        }
    }

    /**
     * Creates a PDF image of a PNG file, streaming its data.
     *
     * @param doc   the document of the image
     * @param file  the PNG file
     * @param level the deflate level for data that gets decoded and written again
     * @return the image, or null if the file is interlaced, damaged or not a PNG that is handled here
     * @throws IOException the file could not be read or the image not written
     */
    public static PDImageXObject create(PDDocument doc, File file, int level) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 65536))) {
            byte[] sig = new byte[SIGNATURE.length];
            in.readFully(sig);
            if (!Arrays.equals(sig, SIGNATURE)) {
                return null;
            }
            Png png = new Png();
            boolean first = true;
            while (true) {
                // The length is read unsigned, so it can be up to 2^32 - 1.
                long len = in.readInt() & 0xFFFFFFFFL;
                int type = in.readInt();
                // IHDR must come first, and only first; any other order is declined.
                if (first != (type == IHDR)) {
                    return null;
                }
                first = false;
                if (type == IDAT) {
                    // Reading stops at the first IDAT. Later chunks are never read, so palette,
                    // tRNS and iCCP count only when they come before it.
                    return png.ok() ? png.create(doc, new IdatInput(in, len), level) : null;
                }
                // IEND before any image data means there is no image.
                if (type == IEND) {
                    return null;
                }
                if ((type == IHDR) || (type == PLTE) || (type == TRNS) || (type == ICCP)) {
                    // Only the chunks used here are read into memory. After this check len fits an
                    // int.
                    if (len > MAX_ANCILLARY_BYTES) {
                        return null;
                    }
                    byte[] data = new byte[(int) len];
                    in.readFully(data);
                    if (!png.read(type, data)) {
                        return null;
                    }
                } else {
                    // Other chunks are skipped unread. CRCs are never checked.
                    in.skipNBytes(len);
                }
                in.skipNBytes(4); // CRC
            }
        } catch (EOFException | ZipException e) {
            // cut off or damaged: the callers' decoders report it
            return null;
        }
    }

    /** The chunks before the image data. */
    private static final class Png {
        int width;
        int height;
        int bitDepth;
        int colorType;
        int channels;
        byte[] palette;
        byte[] trns;
        byte[] iccProfile;

        boolean read(int type, byte[] data) {
            if (type == IHDR) {
                if (data.length != 13) {
                    return false;
                }
                // A width or height of 2^31 or more reads as negative and is declined by the check
                // below.
                width = int32(data, 0);
                height = int32(data, 4);
                bitDepth = data[8] & 0xFF;
                colorType = data[9] & 0xFF;
                channels = channels(colorType);
                // compression and filter method 0, no interlace
                return (width > 0) && (height > 0) && (data[10] == 0) && (data[11] == 0) && (data[12] == 0)
                        && depthAllowed();
            }
            if (type == PLTE) {
                // A palette has 1 to 256 entries of three bytes each.
                if ((data.length == 0) || (data.length % 3 != 0) || (data.length > 768)) {
                    return false;
                }
                palette = data;
            } else if (type == TRNS) {
                // tRNS is checked only in ok(), once every chunk before the image data has been
                // read.
                trns = data;
            } else if (type == ICCP) {
                // An unusable profile is null, and the image then falls back to the device colour
                // space.
                iccProfile = iccProfile(data);
            }
            return true;
        }

        private boolean depthAllowed() {
            // These are the bit depths PNG allows for each colour type. 16 bits stays 16 bits per
            // component in the PDF.
            switch (colorType) {
                case 0:
                    return (bitDepth == 1) || (bitDepth == 2) || (bitDepth == 4) || (bitDepth == 8) || (bitDepth == 16);
                case 3:
                    return (bitDepth == 1) || (bitDepth == 2) || (bitDepth == 4) || (bitDepth == 8);
                case 2:
                case 4:
                case 6:
                    return (bitDepth == 8) || (bitDepth == 16);
                default:
                    return false;
            }
        }

        /** whether all chunks the image needs are there and fit together */
        boolean ok() {
            // a palette longer than the bit depth can index is damaged
            if ((colorType == 3) && ((palette == null) || (palette.length / 3 > 1 << bitDepth))) {
                return false;
            }
            // The palette check above comes first, so palette is set when a palette image's tRNS
            // is compared with it. Example: bit depth 2 allows up to 4 entries and up to 4 tRNS
            // bytes. tRNS on an image with alpha is declined.
            if (trns != null) {
                switch (colorType) {
                    case 0:
                        return trns.length == 2;
                    case 2:
                        return trns.length == 6;
                    case 3:
                        return trns.length <= palette.length / 3;
                    default:
                        return false;
                }
            }
            return true;
        }

        /** bytes of a row of samples, without the filter type byte */
        int rowBytes() {
            // Computed in long. Example: 1000 wide RGB at 16 bits gives 6000 bytes; 10 wide 1-bit
            // gray gives 2.
            return (int) (((long) width * channels * bitDepth + 7) / 8);
        }

        PDImageXObject create(PDDocument doc, InputStream idat, int level) throws IOException {
            // Alpha has to be split from the colour, so those rows get decoded. All other images
            // keep their zlib data.
            if ((colorType == 4) || (colorType == 6)) {
                return createSplit(doc, idat, level);
            }
            final COSStream image = doc.getDocument().createCOSStream();
            COSStream mask = null;
            try {
                try (OutputStream raw = image.createRawOutputStream()) {
                    if (trns == null) {
                        // The zlib data becomes the stream unchanged, since FlateDecode with
                        // predictor 15 reads the PNG rows directly.
                        idat.transferTo(raw);
                    } else {
                        // the data is copied as it gets read for the mask
                        InputStream tee = new InputStream() {
                            @Override
                            public int read() throws IOException {
                                int b = idat.read();
                                if (b >= 0) {
                                    raw.write(b);
                                }
                                return b;
                            }

                            @Override
                            public int read(byte[] b, int off, int len) throws IOException {
                                int n = idat.read(b, off, len);
                                if (n > 0) {
                                    raw.write(b, off, n);
                                }
                                return n;
                            }
                        };
                        // The mask is built while raw is still open, so every byte it reads also
                        // lands in the image.
                        mask = transparencyMask(doc, tee, level);
                        // Whatever the mask decoder left unread is drained here so the image
                        // stream is complete. Closing the inflating stream in transparencyMask
                        // reaches only the tee, whose close does nothing, so this still reads.
                        tee.transferTo(OutputStream.nullOutputStream());
                    }
                }
                // Palette and gray images have one component per pixel, truecolor has three.
                setImageItems(image, colorSpace(doc), colorType == 2 ? 3 : 1, bitDepth);
                if (mask != null) {
                    image.setItem(COSName.SMASK, mask);
                }
                return new PDImageXObject(new PDStream(image), null);
            } catch (IOException | RuntimeException e) {
                image.close();
                if (mask != null) {
                    mask.close();
                }
                throw e;
            }
        }

        private void setImageItems(COSStream stream, COSBase cs, int colors, int bpc) {
            stream.setItem(COSName.TYPE, COSName.XOBJECT);
            stream.setItem(COSName.SUBTYPE, COSName.IMAGE);
            stream.setInt(COSName.WIDTH, width);
            stream.setInt(COSName.HEIGHT, height);
            stream.setInt(COSName.BITS_PER_COMPONENT, bpc);
            stream.setItem(COSName.COLORSPACE, cs);
            stream.setItem(COSName.FILTER, COSName.FLATE_DECODE);
            COSDictionary parms = new COSDictionary();
            // Predictor 15 means each row starts with its own PNG filter type byte. Colors,
            // BitsPerComponent and Columns (in pixels) must describe the samples, or the rows are
            // split wrongly.
            parms.setInt(COSName.PREDICTOR, 15);
            parms.setInt(COSName.COLORS, colors);
            parms.setInt(COSName.BITS_PER_COMPONENT, bpc);
            parms.setInt(COSName.COLUMNS, width);
            stream.setItem(COSName.DECODE_PARMS, parms);
        }

        private COSBase colorSpace(PDDocument doc) throws IOException {
            boolean gray = (colorType == 0) || (colorType == 4);
            COSBase base = gray ? COSName.DEVICEGRAY : COSName.DEVICERGB;
            if (iccProfile != null) {
                // the profile is used only where it describes the samples
                String space = new String(iccProfile, 16, 4, StandardCharsets.US_ASCII);
                if (space.equals(gray ? "GRAY" : "RGB ")) {
                    PDICCBased icc = new PDICCBased(doc);
                    try (OutputStream out = icc.getPDStream().createOutputStream(COSName.FLATE_DECODE)) {
                        out.write(iccProfile);
                    }
                    icc.getPDStream().getCOSObject().setInt(COSName.N, gray ? 1 : 3);
                    icc.getPDStream().getCOSObject().setItem(COSName.ALTERNATE, base);
                    base = icc.getCOSObject();
                }
            }
            if (colorType != 3) {
                return base;
            }
            COSArray indexed = new COSArray();
            indexed.add(COSName.INDEXED);
            indexed.add(base);
            // Hival is the highest index: 16 entries give 15, with the 48 palette bytes as the
            // lookup.
            indexed.add(COSInteger.get(palette.length / 3 - 1));
            indexed.add(new COSString(palette));
            return indexed;
        }

        /**
         * Decodes the rows to build the soft mask of a tRNS chunk.
         *
         * @return the mask, or null if no pixel is transparent
         */
        private COSStream transparencyMask(PDDocument doc, InputStream idat, int level) throws IOException {
            final int rowBytes = rowBytes();
            // The PNG filter unit is at least one byte: 1-bit gray gives 0, which is raised to 1,
            // and 16-bit RGB gives 6.
            final int bpp = Math.max(1, channels * bitDepth / 8);
            // Palette entries beyond the tRNS bytes stay opaque.
            final int[] alphaOf = colorType == 3 ? new int[1 << bitDepth] : null;
            if (alphaOf != null) {
                Arrays.fill(alphaOf, 255);
                for (int i = 0; i < trns.length; i++) {
                    alphaOf[i] = trns[i] & 0xFF;
                }
            }
            // the colour key, in samples of the bit depth
            final int[] key = new int[channels];
            if (alphaOf == null) {
                for (int k = 0; k < channels; k++) {
                    // The tRNS samples are 16 bits wide, and only the bits of the bit depth are
                    // compared. Example: at 8 bits, key bytes 00 FF 00 80 00 00 give 255, 128, 0.
                    key[k] = (((trns[2 * k] & 0xFF) << 8) | (trns[2 * k + 1] & 0xFF))
                            & (int) ((1L << bitDepth) - 1);
                }
            }
            final COSStream mask = doc.getDocument().createCOSStream();
            final Inflater inflater = new Inflater();
            final Deflater deflater = new Deflater(level);
            boolean opaque = true;
            try (DataInputStream rows = new DataInputStream(new InflaterInputStream(idat, inflater, 65536));
                    OutputStream out = new DeflaterOutputStream(mask.createRawOutputStream(), deflater, 65536)) {
                byte[] row = new byte[rowBytes];
                byte[] prev = new byte[rowBytes];
                // The mask has 8 bits per pixel whatever the image depth: 0 for a key match,
                // otherwise 255 or the palette alpha.
                final RowFilter alpha = new RowFilter(width, 1);
                for (int y = 0; y < height; y++) {
                    int type = rows.readUnsignedByte();
                    rows.readFully(row);
                    // prev holds the previous unfiltered row, all 0 for the first one, as the
                    // filters require. The swap below reuses both buffers.
                    unfilter(type, row, prev, bpp);
                    final byte[] a = alpha.row();
                    for (int x = 0; x < width; x++) {
                        int v;
                        if (alphaOf != null) {
                            v = alphaOf[sample(row, x, 0)];
                        } else {
                            v = 0;
                            for (int k = 0; k < channels; k++) {
                                if (sample(row, x, k) != key[k]) {
                                    v = 255;
                                    break;
                                }
                            }
                        }
                        a[x] = (byte) v;
                        opaque &= v == 255;
                    }
                    alpha.write(out);
                    byte[] t = prev;
                    prev = row;
                    row = t;
                }
            } catch (IOException | RuntimeException e) {
                mask.close();
                throw e;
            } finally {
                inflater.end();
                deflater.end();
            }
            // A mask that is all 255 is dropped, and no SMask is set.
            if (opaque) {
                mask.close();
                return null;
            }
            setMaskItems(mask, 8);
            return mask;
        }

        /** sample k of pixel x of an unfiltered row */
        private int sample(byte[] row, int x, int k) {
            // At 16 bits samples are big-endian. Lower depths are packed from the most significant
            // bit. Example: at 2 bits, pixel 5 sits in byte 1, shifted right by 4.
            if (bitDepth == 8) {
                return row[x * channels + k] & 0xFF;
            }
            if (bitDepth == 16) {
                int i = 2 * (x * channels + k);
                return ((row[i] & 0xFF) << 8) | (row[i + 1] & 0xFF);
            }
            // 1, 2 or 4 bits; gray and palette images have one sample per pixel
            int bit = x * bitDepth;
            return ((row[bit >> 3] & 0xFF) >> (8 - bitDepth - (bit & 7))) & ((1 << bitDepth) - 1);
        }

        private void setMaskItems(COSStream mask, int bpc) {
            setImageItems(mask, COSName.DEVICEGRAY, 1, bpc);
        }

        /** Gray or truecolor with alpha: decoded row by row into colour and soft mask. */
        private PDImageXObject createSplit(PDDocument doc, InputStream idat, int level) throws IOException {
            // Example: 8-bit RGBA of width 2 turns the row R G B A R G B A into colour R G B R G B
            // and alpha A A. At 16 bits each sample moves as two bytes.
            final int bytesPerSample = bitDepth / 8;
            final int colors = channels - 1;
            final int rowBytes = rowBytes();
            final int pixelBytes = channels * bytesPerSample;
            final int colorBytes = colors * bytesPerSample;
            final COSStream image = doc.getDocument().createCOSStream();
            final COSStream mask = doc.getDocument().createCOSStream();
            final Inflater inflater = new Inflater();
            final Deflater colorDeflater = new Deflater(level);
            final Deflater alphaDeflater = new Deflater(level);
            boolean opaque = true;
            try (DataInputStream rows = new DataInputStream(new InflaterInputStream(idat, inflater, 65536));
                    OutputStream colorOut = new DeflaterOutputStream(image.createRawOutputStream(),
                            colorDeflater, 65536);
                    OutputStream alphaOut = new DeflaterOutputStream(mask.createRawOutputStream(),
                            alphaDeflater, 65536)) {
                byte[] row = new byte[rowBytes];
                byte[] prev = new byte[rowBytes];
                // Each output is filtered again with its own pixel size and deflated with its own
                // Deflater.
                final RowFilter color = new RowFilter(width * colorBytes, colorBytes);
                final RowFilter alpha = new RowFilter(width * bytesPerSample, bytesPerSample);
                for (int y = 0; y < height; y++) {
                    int type = rows.readUnsignedByte();
                    rows.readFully(row);
                    // The PNG rows are unfiltered with the full pixel, alpha included.
                    unfilter(type, row, prev, pixelBytes);
                    final byte[] c = color.row();
                    final byte[] a = alpha.row();
                    for (int x = 0, s = 0; x < width; x++) {
                        for (int i = 0; i < colorBytes; i++) {
                            c[x * colorBytes + i] = row[s++];
                        }
                        for (int i = 0; i < bytesPerSample; i++) {
                            byte v = row[s++];
                            a[x * bytesPerSample + i] = v;
                            // At 16 bits both bytes must be 0xFF for the pixel to count as opaque.
                            opaque &= v == (byte) 0xFF;
                        }
                    }
                    color.write(colorOut);
                    alpha.write(alphaOut);
                    byte[] t = prev;
                    prev = row;
                    row = t;
                }
            } catch (IOException | RuntimeException e) {
                image.close();
                mask.close();
                throw e;
            } finally {
                inflater.end();
                colorDeflater.end();
                alphaDeflater.end();
            }
            // The image is declared with the colour components only; colorSpace treats type 4 as
            // gray and type 6 as RGB.
            setImageItems(image, colorSpace(doc), colors, bitDepth);
            if (opaque) {
                // an alpha of all 255 adds nothing
                mask.close();
            } else {
                setMaskItems(mask, bitDepth);
                image.setItem(COSName.SMASK, mask);
            }
            return new PDImageXObject(new PDStream(image), null);
        }
    }

    /** The profile of an iCCP chunk: a name, a 0 byte, the compression method 0 and zlib data. */
    private static byte[] iccProfile(byte[] data) {
        // Example: the name "abc", a 0 byte and the method 0 put the zlib data at byte 5.
        int nul = 0;
        while ((nul < data.length) && (data[nul] != 0)) {
            nul++;
        }
        // Both the NUL and the method byte must be there, and any method other than 0 is declined.
        if ((nul + 2 > data.length) || (data[nul + 1] != 0)) {
            return null;
        }
        try (InputStream in = new InflaterInputStream(
                new ByteArrayInputStream(data, nul + 2, data.length - nul - 2))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            byte[] profile = out.toByteArray();
            // A profile shorter than the 128-byte ICC header counts as damaged.
            return profile.length >= 128 ? profile : null;
        } catch (IOException e) {
            return null; // a damaged profile is left out
        }
    }

    /**
     * The data of consecutive IDAT chunks, read on from the first one, whose header is read already.
     */
    private static final class IdatInput extends InputStream {
        private final DataInputStream in;
        /**
         * What remains of the current IDAT chunk.
         */
        private long left;
        private boolean done;

        IdatInput(DataInputStream in, long left) {
            this.in = in;
            this.left = left;
        }

        private boolean more() throws IOException {
            // At the end of a chunk its CRC is skipped and the next header read. Another IDAT
            // continues the data; anything else ends it, with that header consumed. An empty IDAT
            // just loops on.
            while ((left == 0) && !done) {
                in.skipNBytes(4); // CRC
                long len = in.readInt() & 0xFFFFFFFFL;
                if (in.readInt() == IDAT) {
                    left = len;
                } else {
                    done = true;
                }
            }
            return left > 0;
        }

        @Override
        public int read() throws IOException {
            if (!more()) {
                return -1;
            }
            left--;
            int b = in.read();
            // Data that ends inside a chunk is an EOFException, not the end of the stream, so a
            // cut-off file makes create return null.
            if (b < 0) {
                throw new EOFException();
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (!more()) {
                return -1;
            }
            // A read never goes past the current chunk, so CRCs and headers are never taken as
            // data.
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n < 0) {
                throw new EOFException();
            }
            left -= n;
            return n;
        }
    }

    /**
     * PNG-filters each row with all five filter types and writes the one whose filtered bytes have
     * the smallest sum of absolute values, preceded by its type byte.
     */
    private static final class RowFilter {
        private final int bpp;
        private byte[] row;
        private byte[] prev;
        private final byte[] best;
        private final byte[] candidate;

        RowFilter(int len, int bpp) {
            this.bpp = bpp;
            this.row = new byte[len];
            this.prev = new byte[len];
            this.best = new byte[len + 1];
            this.candidate = new byte[len + 1];
        }

        /**
         * The returned buffer changes after each write, so row() must be called again for every
         * row, and the whole row filled.
         */
        byte[] row() {
            return row;
        }

        void write(OutputStream out) throws IOException {
            long bestSum = Long.MAX_VALUE;
            for (int type = 0; type <= 4; type++) {
                filter(type, row, prev, bpp, candidate);
                long sum = 0;
                for (int i = 1; i < candidate.length; i++) {
                    // Bytes count as signed, so 255 adds 1, not 255: values near 0 in either
                    // direction count as small.
                    sum += Math.abs(candidate[i]);
                }
                // On a tie the lower type is kept. The type byte is put in before the copy.
                if (sum < bestSum) {
                    bestSum = sum;
                    candidate[0] = (byte) type;
                    System.arraycopy(candidate, 0, best, 0, candidate.length);
                }
            }
            out.write(best);
            // The written row becomes prev for the next one, as Up, Average and Paeth need.
            byte[] t = prev;
            prev = row;
            row = t;
        }
    }
}
