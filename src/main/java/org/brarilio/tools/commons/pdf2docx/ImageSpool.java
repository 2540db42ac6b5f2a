package org.brarilio.tools.commons.pdf2docx;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.WeakHashMap;

/**
 * Disk-backed byte spool: data is appended to a temp file and only offsets live on the heap.
 * Single synchronized file handle.
 */
final class ImageSpool implements AutoCloseable {

    private final File file;
    private RandomAccessFile raf;

    ImageSpool(File dir) throws IOException {
        // The name prefix and suffix must match the filter in sweepStaleSpools, or older spools
        // would never be purged.
        file = File.createTempFile("pdf24_imgspool", ".bin", dir);
        file.deleteOnExit();
        // Runs after this spool's own file exists. That file is brand new, so the age test never
        // removes it.
        sweepStaleSpools(file.getParentFile());
        raf = new RandomAccessFile(file, "rw");
    }

    /**
     * Purges orphaned spool files older than 12 h from the directory.
     * {@link SecurityException}s are ignored.
     */
    private static void sweepStaleSpools(File dir) {
        if (dir == null) {
            return;
        }
        // 12 h = 12 × 3600 × 1000 = 43,200,000 ms.
        final long grenze = System.currentTimeMillis() - 12L * 3600L * 1000L;
        final File[] alt = dir.listFiles((d, n) -> n.startsWith("pdf24_imgspool") && n.endsWith(".bin"));
        if (alt == null) {
            return;
        }
        for (File f : alt) {
            try {
                // lastModified returns 0 when the time cannot be read, so such files are left
                // alone.
                if (f.lastModified() > 0 && f.lastModified() < grenze) {
                    f.delete();
                }
            } catch (SecurityException ignored) {
                // no delete permission → leave the file
            }
        }
    }

    /**
     * Offsets of already written arrays, keyed by array identity, so the same array is
     * spooled only once. Weak keys let unreferenced entries be collected.
     */
    private final WeakHashMap<byte[], Long> written = new WeakHashMap<>();

    synchronized long append(byte[] data) throws IOException {
        // byte[] uses identity equality, so equal content in two different arrays is written
        // twice.
        Long before = written.get(data);
        if (before != null) {
            return before;
        }
        final long off = raf.length();
        // The explicit seek is needed because read() moves the shared file pointer.
        raf.seek(off);
        raf.write(data);
        written.put(data, off);
        return off;
    }

    /**
     * Pass the offset from append with the array's length. readFully throws if the range runs past
     * the end of the file.
     */
    synchronized byte[] read(long off, int len) throws IOException {
        final byte[] out = new byte[len];
        raf.seek(off);
        raf.readFully(out);
        return out;
    }

    @Override
    public synchronized void close() {
        try {
            if (raf != null) {
                raf.close();
            }
        } catch (IOException ignored) {
            // Cleanup must not shadow the original failure.
        }
        raf = null;
        file.delete();
    }
}
