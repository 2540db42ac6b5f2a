package org.brarilio.tools.commons.pdf2xlsx;

import java.util.List;

/**
 * One captured vector path, with a compact binary form for lists of paths.
 */
final class VectorPath {
    List<double[]> segs;
    /** Packed RGB fill colour, -1 when absent. */
    int fillRgb = -1;
    /** Packed RGB stroke colour, -1 when absent. */
    int strokeRgb = -1;

    double strokeWidthPt;
    /** Even-odd fill rule. */
    boolean evenOdd;
    /** Fill alpha at paint time. */
    double fillAlpha = 1.0;
    /** Paint uses a blend mode that reads the backdrop. */
    boolean blends;
    boolean clipCropped;
    /** Curves were flattened to lines. */
    boolean approx;
    /** Paint carries a soft mask. */
    boolean softMasked;
    /** Group alpha at paint time. */
    double groupAlpha = 1.0;

    int seq;

    /** SVG path string; null, empty, "-" or a path. */
    String d;

    /** Path points in points. */
    List<double[]> segsPt;

    /** Bounding rectangle, null for empty paths. */
    double[] rect;

    /** Defensive copy of the bounding rectangle. */
    double[] rect() { return rect == null ? null : rect.clone(); }

    // Binary form: a deflated stream holding the path count, then per path a flag word, the
    // seq delta and the fields the flags announce.
    /** header flag bits */
    private static final int F_EVEN_ODD = 1, F_BLENDS = 2, F_CLIP_CROPPED = 4, F_APPROX = 8,
            F_SOFT_MASKED = 16, F_SEGS = 32, F_SEGS_PT = 64, F_RECT = 128,
            F_FILL_ALPHA = 256, F_GROUP_ALPHA = 512, F_STROKE_WIDTH = 1024,
            F_FILL_RGB = 2048, F_STROKE_RGB = 4096;
    /** State of d (null, "", "-", other) in flag bits 13..14. */
    private static final int D_SHIFT = 13;
    // Segment kinds 0..3 carry 2, 2, 6 and 0 coordinates after the kind; any other segment is
    // written whole (SEG_OTHER), a null segment as SEG_NULL.
    private static final int SEG_COORDS[] = {2, 2, 6, 0}, SEG_OTHER = 4, SEG_NULL = 5;
    /**
     * Raw bits are compared so that -0.0 or a NaN payload differs from the default and is written
     * out rather than lost.
     */
    private static final long ONE_BITS = Double.doubleToRawLongBits(1), ZERO_BITS = Double.doubleToRawLongBits(0);

    static byte[] pack(List<VectorPath> paths) {
        var bo = new java.io.ByteArrayOutputStream();
        // Fastest compression level.
        var def = new java.util.zip.Deflater(java.util.zip.Deflater.BEST_SPEED);
        try (var w = new java.io.DataOutputStream(new java.io.BufferedOutputStream(
                new java.util.zip.DeflaterOutputStream(bo, def, 16384), 16384))) {
            writeVarInt(w, paths.size());
            // The XOR chain runs across all paths and both segs and segsPt, so unpack must read
            // segments in exactly this order with the same shared state.
            int ps = 0; long[] pp = new long[2]; // previous coordinate bits per axis for XOR coding
            for (VectorPath v : paths) {
                // Two bits hold the d state; only a real path string, state 3, is written, the
                // other three are restored from the flags.
                int d = v.d == null ? 0 : v.d.isEmpty() ? 1 : v.d.equals("-") ? 2 : 3;
                int flags = (v.evenOdd ? F_EVEN_ODD : 0) | (v.blends ? F_BLENDS : 0)
                        | (v.clipCropped ? F_CLIP_CROPPED : 0) | (v.approx ? F_APPROX : 0)
                        | (v.softMasked ? F_SOFT_MASKED : 0)
                        | (v.segs != null ? F_SEGS : 0) | (v.segsPt != null ? F_SEGS_PT : 0)
                        | (v.rect != null ? F_RECT : 0)
                        | (Double.doubleToRawLongBits(v.fillAlpha) != ONE_BITS ? F_FILL_ALPHA : 0)
                        | (Double.doubleToRawLongBits(v.groupAlpha) != ONE_BITS ? F_GROUP_ALPHA : 0)
                        | (Double.doubleToRawLongBits(v.strokeWidthPt) != ZERO_BITS ? F_STROKE_WIDTH : 0)
                        | (v.fillRgb != -1 ? F_FILL_RGB : 0) | (v.strokeRgb != -1 ? F_STROKE_RGB : 0)
                        | (d << D_SHIFT);
                writeVarInt(w, flags);
                // The seq delta may be negative; zig-zag keeps small negative steps short in the
                // varint.
                writeVarInt(w, zigZag(v.seq - ps)); ps = v.seq; // zig-zag coded seq delta
                if ((flags & F_FILL_RGB) != 0) w.writeInt(v.fillRgb);
                if ((flags & F_STROKE_RGB) != 0) w.writeInt(v.strokeRgb);
                if ((flags & F_STROKE_WIDTH) != 0) w.writeLong(Double.doubleToRawLongBits(v.strokeWidthPt));
                if ((flags & F_FILL_ALPHA) != 0) w.writeLong(Double.doubleToRawLongBits(v.fillAlpha));
                if ((flags & F_GROUP_ALPHA) != 0) w.writeLong(Double.doubleToRawLongBits(v.groupAlpha));
                // Strings go out as UTF-16 chars with a varint length, matching readChars.
                if (d == 3) { writeVarInt(w, v.d.length()); w.writeChars(v.d); }
                if (v.segs != null) writeSegments(w, v.segs, pp);
                if (v.segsPt != null) writeSegments(w, v.segsPt, pp);
                // writeDoubles with from 0 writes the length first; unpack reads it before calling
                // readDoubles.
                if (v.rect != null) writeDoubles(w, v.rect, 0);
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        } finally { def.end(); }
        // The byte array is taken only after the try block closes the stream, which flushes the
        // buffer and finishes the deflate data.
        return bo.toByteArray();
    }

    static java.util.ArrayList<VectorPath> unpack(byte[] image) {
        var inf = new java.util.zip.Inflater();
        try (var r = new java.io.DataInputStream(new java.io.BufferedInputStream(
                new java.util.zip.InflaterInputStream(new java.io.ByteArrayInputStream(image), inf, 16384), 16384))) {
            int n = readVarInt(r);
            var paths = new java.util.ArrayList<VectorPath>(n);
            int ps = 0; long[] pp = new long[2];
            for (int i = 0; i < n; i++) {
                var p = new VectorPath();
                int flags = readVarInt(r);
                p.seq = ps + unZigZag(readVarInt(r)); ps = p.seq;
                p.evenOdd = (flags & F_EVEN_ODD) != 0;
                p.blends = (flags & F_BLENDS) != 0;
                p.clipCropped = (flags & F_CLIP_CROPPED) != 0;
                p.approx = (flags & F_APPROX) != 0;
                p.softMasked = (flags & F_SOFT_MASKED) != 0;
                p.fillRgb = (flags & F_FILL_RGB) != 0 ? r.readInt() : -1;
                p.strokeRgb = (flags & F_STROKE_RGB) != 0 ? r.readInt() : -1;
                p.strokeWidthPt = Double.longBitsToDouble((flags & F_STROKE_WIDTH) != 0 ? r.readLong() : ZERO_BITS);
                p.fillAlpha = Double.longBitsToDouble((flags & F_FILL_ALPHA) != 0 ? r.readLong() : ONE_BITS);
                p.groupAlpha = Double.longBitsToDouble((flags & F_GROUP_ALPHA) != 0 ? r.readLong() : ONE_BITS);
                // The shift applies before the mask, taking bits 13 and 14.
                int d = flags >>> D_SHIFT & 3;
                p.d = d == 0 ? null : d == 1 ? "" : d == 2 ? "-" : readChars(r);
                if ((flags & F_SEGS) != 0) p.segs = readSegments(r, pp);
                if ((flags & F_SEGS_PT) != 0) p.segsPt = readSegments(r, pp);
                if ((flags & F_RECT) != 0) p.rect = readDoubles(r, readVarInt(r), 0);
                paths.add(p);
            }
            return paths;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        } finally { inf.end(); }
    }

    private static void writeSegments(java.io.DataOutputStream w, List<double[]> segs, long[] pp) throws java.io.IOException {
        writeVarInt(w, segs.size());
        for (double[] a : segs) {
            int op = segmentType(a); w.writeByte(op);
            if (op < SEG_OTHER) for (int k = 1; k < a.length; k++) {
                    // k − 1 & 1 alternates the axis, so coordinate 1, 3, 5 use the x slot and 2,
                    // 4, 6 the y slot; nearby coordinates share high bits and XOR to mostly zero,
                    // which deflates well.
                    long bits = Double.doubleToRawLongBits(a[k]); w.writeLong(bits ^ pp[k - 1 & 1]);
                    pp[k - 1 & 1] = bits; // XOR with the previous coordinate on the same axis
            } else if (op == SEG_OTHER) writeDoubles(w, a, 0);
        }
    }

    /** Segment kind: the index whose opcode and coordinate count match, SEG_NULL for a null
     *  segment, SEG_OTHER otherwise. */
    private static int segmentType(double[] a) {
        if (a == null) return SEG_NULL;
        if (a.length > 0) for (int t = 0; t < SEG_COORDS.length; t++)
                if (Double.doubleToRawLongBits(a[0]) == Double.doubleToRawLongBits(t)
                        && a.length == 1 + SEG_COORDS[t]) return t;
        return SEG_OTHER;
    }

    private static java.util.List<double[]> readSegments(java.io.DataInputStream r, long[] pp) throws java.io.IOException {
        int n = readVarInt(r);
        var segs = new java.util.ArrayList<double[]>(n);
        for (int i = 0; i < n; i++) {
            int op = r.readUnsignedByte();
            if (op < SEG_OTHER) { var a = new double[1 + SEG_COORDS[op]]; a[0] = op;
                for (int k = 1; k < a.length; k++) { long bits = r.readLong() ^ pp[k - 1 & 1]; a[k] = Double.longBitsToDouble(bits); pp[k - 1 & 1] = bits; }
                segs.add(a); } else if (op == SEG_OTHER) segs.add(readDoubles(r, readVarInt(r), 0));
                else segs.add(null);
        }
        return segs;
    }

    private static void writeDoubles(java.io.DataOutputStream w, double[] a, int from) throws java.io.IOException {
        if (from == 0) writeVarInt(w, a.length);
        for (int i = from; i < a.length; i++) w.writeLong(Double.doubleToRawLongBits(a[i]));
    }

    private static double[] readDoubles(java.io.DataInputStream r, int len, int from) throws java.io.IOException {
        var a = new double[len];
        for (int i = from; i < len; i++) a[i] = Double.longBitsToDouble(r.readLong());
        return a;
    }

    private static String readChars(java.io.DataInputStream r) throws java.io.IOException {
        var c = new char[readVarInt(r)];
        for (int i = 0; i < c.length; i++) c[i] = r.readChar();
        return new String(c);
    }

    private static void writeVarInt(java.io.DataOutputStream w, int v) throws java.io.IOException {
        // Seven bits per byte, low group first, high bit set while more follow; a negative int
        // takes five bytes.
        while ((v & ~0x7F) != 0) { w.writeByte(v & 0x7F | 0x80); v >>>= 7; }
        w.writeByte(v);
    }

    private static int readVarInt(java.io.DataInputStream r) throws java.io.IOException {
        int v = 0, s = 0, b;
        do { b = r.readUnsignedByte(); v |= (b & 0x7F) << s; s += 7; } while ((b & 0x80) != 0);
        return v;
    }

    /**
     * Zig-zag maps 0, −1, 1, −2 to 0, 1, 2, 3.
     */
    private static int zigZag(int v) { return v << 1 ^ v >> 31; }
    private static int unZigZag(int v) { return v >>> 1 ^ -(v & 1); }
}
