package org.brarilio.tools.commons.pdf2docx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bounds vector-path memory by spilling page paths to disk once the in-memory
 * budget is exceeded. Paths that still carry segments, and paths lying in the
 * header/footer bands or forming wide thin rules, always stay in memory.
 * Spilled paths are put back in their original order by {@code restore}.
 */
final class VectorSpool implements AutoCloseable {
    private final File dir;

    /**
     * Default in-memory budget in bytes: the system property
     * pdf24.pdf2docx.vectorSpoolBytes when set to a non-negative value,
     * otherwise an eighth of the maximum heap, capped at 256 MiB.
     */
    static long budget() {
        long set = Long.getLong("pdf24.pdf2docx.vectorSpoolBytes", -1);
        if (set >= 0) {
            return set;
        }
        // 256L << 20 is 256 MiB; with a 1 GiB heap the budget is 128 MiB.
        return Math.min(256L << 20, Runtime.getRuntime().maxMemory() / 8);
    }

    private final long budget;
    private long held;
    private ImageSpool spool;
    private boolean failed;
    private final Map<Integer, long[]> where = new HashMap<>();
    // per page: positions of the spilled paths and the original path count
    private final Map<Integer, int[]> spilledAt = new HashMap<>();
    private final Map<Integer, Integer> sizes = new HashMap<>();

    VectorSpool(File dir, long budget) {
        this.dir = dir;
        this.budget = budget;
    }

    void offer(int idx, PageTextExtractor.PageExtract ex) {
        // After one spill failure no further spilling is tried and all pages stay in memory.
        if (ex == null || ex.vectorPaths.isEmpty() || failed) {
            return;
        }
        long bytes = 0;
        for (VectorPath vp : ex.vectorPaths) {
            bytes += estimate(vp);
        }
        // A page that fits keeps everything; held only grows, since restore never subtracts.
        if (held + bytes <= budget) {
            held += bytes;
            return;
        }
        // Split the page: only paths without segments outside the
        // header/footer bands are spilled, the rest stays in memory.
        List<VectorPath> keep = new ArrayList<>();
        List<VectorPath> out = new ArrayList<>();
        List<Integer> outAt = new ArrayList<>();
        for (int i = 0; i < ex.vectorPaths.size(); i++) {
            VectorPath vp = ex.vectorPaths.get(i);
            // Paths still holding segments stay because write does not store segs.
            if (vp.segs != null || readByHeaderFooter(vp, ex)) {
                keep.add(vp);
            } else {
                out.add(vp);
                outAt.add(i);
            }
        }
        if (out.isEmpty()) {
            held += bytes; // nothing spillable
            return;
        }
        try {
            if (spool == null) {
                spool = new ImageSpool(dir);
            }
            byte[] data = write(out);
            // Offset and length are recorded per page so restore can read exactly that slice back.
            long off = spool.append(data);
            where.put(idx, new long[] {off, data.length});
            // Remember exactly which paths left, so restore can rebuild the
            // original order by position.
            int[] at = new int[outAt.size()];
            for (int i = 0; i < at.length; i++) {
                at[i] = outAt.get(i).intValue();
            }
            spilledAt.put(idx, at);
            sizes.put(idx, ex.vectorPaths.size());
            // Mutated only after the write and append succeeded, so a failure leaves the page's
            // list untouched.
            ex.vectorPaths.clear();
            ex.vectorPaths.addAll(keep);
            for (VectorPath vp : keep) {
                held += estimate(vp);
            }
        } catch (IOException | RuntimeException e) {
            failed = true;
            // Counted at the whole page size, since nothing was removed.
            held += bytes; // fail open: everything stays in memory
        }
    }

    void restore(int idx, PageTextExtractor.PageExtract ex) throws IOException {
        // Pages never spilled have no entry and are left as they are.
        long[] at = where.remove(idx);
        if (at == null || ex == null) {
            return;
        }
        int[] outAt = spilledAt.remove(idx);
        int size = sizes.remove(idx);
        // The length fits in int because write produced a single byte array.
        List<VectorPath> out = read(spool.read(at[0], (int) at[1]));
        VectorPath[] all = new VectorPath[size];
        for (int i = 0; i < outAt.length; i++) {
            all[outAt[i]] = out.get(i);
        }
        // Kept paths fill the remaining positions in their kept order, rebuilding the page's
        // original sequence; for example spilled at 1 and 3 of 5 puts kept paths at 0, 2 and 4.
        int k = 0;
        for (int i = 0; i < size; i++) {
            if (all[i] == null) {
                all[i] = ex.vectorPaths.get(k++);
            }
        }
        ex.vectorPaths.clear();
        Collections.addAll(ex.vectorPaths, all);
    }

    /**
     * Whether the path lies wholly within the top or bottom 22% band of the
     * page, or is a thin rule (at most 4pt high) at least 30% of the page wide;
     * such paths stay in memory. An unparseable outline also stays.
     */
    private static boolean readByHeaderFooter(VectorPath vp, PageTextExtractor.PageExtract ex) {
        double[] bb = LayoutReconstructor.svgBbox(vp.d);
        if (bb == null) {
            // An outline whose box cannot be computed is kept rather than spilled.
            return true;
        }
        double w = bb[2] - bb[0];
        double h = bb[3] - bb[1];
        // Coordinates are compared in points against the page height, so the 22% bands at 792pt
        // are below 174pt and above 618pt.
        return bb[3] <= 0.22 * ex.heightPt || bb[1] >= 0.78 * ex.heightPt
            || h <= 4.0 && w >= 0.30 * ex.widthPt;
    }

    private static long estimate(VectorPath vp) {
        // A rough cost: 120 bytes of fixed overhead plus one per outline char and 8 per dash
        // value.
        return 120 + (vp.d == null ? 0 : vp.d.length())
            + (vp.dashPt == null ? 0 : 16 + 8L * vp.dashPt.length);
    }

    private static byte[] write(List<VectorPath> paths) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream o = new DataOutputStream(bytes)) {
            // The field order here must match read exactly; any new VectorPath field must be added
            // to both.
            o.writeInt(paths.size());
            for (VectorPath vp : paths) {
                o.writeInt(vp.fillRgb);
                o.writeInt(vp.strokeRgb);
                o.writeDouble(vp.strokeWidthPt);
                o.writeInt(vp.dashPt == null ? -1 : vp.dashPt.length);
                if (vp.dashPt != null) {
                    for (double v : vp.dashPt) {
                        o.writeDouble(v);
                    }
                }
                o.writeBoolean(vp.dashCapFills);
                o.writeBoolean(vp.evenOdd);
                o.writeDouble(vp.fillAlpha);
                o.writeBoolean(vp.blends);
                o.writeBoolean(vp.clipCropped);
                o.writeBoolean(vp.clipEmpty);
                o.writeBoolean(vp.approx);
                o.writeInt(vp.seq);
                if (vp.d == null) {
                    // The outline is stored as length-prefixed UTF-8; -1 marks null.
                    o.writeInt(-1);
                } else {
                    byte[] d = vp.d.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    o.writeInt(d.length);
                    o.write(d);
                }
            }
        }
        return bytes.toByteArray();
    }

    private static List<VectorPath> read(byte[] data) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int n = in.readInt();
            List<VectorPath> paths = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                VectorPath vp = new VectorPath();
                vp.fillRgb = in.readInt();
                vp.strokeRgb = in.readInt();
                vp.strokeWidthPt = in.readDouble();
                int dashes = in.readInt();
                // -1 restores a null dash pattern; 0 restores an empty one.
                if (dashes >= 0) {
                    vp.dashPt = new double[dashes];
                    for (int k = 0; k < dashes; k++) {
                        vp.dashPt[k] = in.readDouble();
                    }
                }
                vp.dashCapFills = in.readBoolean();
                vp.evenOdd = in.readBoolean();
                vp.fillAlpha = in.readDouble();
                vp.blends = in.readBoolean();
                vp.clipCropped = in.readBoolean();
                vp.clipEmpty = in.readBoolean();
                vp.approx = in.readBoolean();
                vp.seq = in.readInt();
                int len = in.readInt();
                // -1 restores a null outline.
                if (len >= 0) {
                    byte[] d = new byte[len];
                    in.readFully(d);
                    vp.d = new String(d, java.nio.charset.StandardCharsets.UTF_8);
                }
                paths.add(vp);
            }
            return paths;
        }
    }

    @Override
    public void close() {
        if (spool != null) {
            spool.close();
        }
    }
}
