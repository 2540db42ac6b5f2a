/*
 * Tracks image bytes held on heap during a conversion and, once a configurable limit would be
 * exceeded, moves further images into a disk spool.
 */
package org.brarilio.tools.commons.pdf2docx;

import java.io.File;

/** Font / image resources shared during a conversion. */
final class DocResources {

    final FontRegistry fontRegistry;
    ImageSpool imageSpool;
    File tempDir;
    /**
     * Limit comes from a system property, defaulting to 64 MiB.
     */
    static final long HEAP_IMAGE_BYTES = Long.getLong("pdf24.pdf2docx.heapImageBytes", 64L * 1024 * 1024);
    static final ThreadLocal<DocResources> CURRENT = new ThreadLocal<>();
    private long heapImageBytes;
    private boolean spoolFailed;
    PageTextExtractor.StructIndex structIndex;

    DocResources(FontRegistry fontRegistry) {
        this.fontRegistry = fontRegistry;
    }

    /** Returns the disk spool once heap-held image bytes would exceed the limit, else {@code null}. */
    ImageSpool spoolFor(int len) {
        // A failed spool creation is remembered, so later calls do not retry and keep counting
        // bytes on heap.
        if (imageSpool == null && !spoolFailed && heapImageBytes + len > HEAP_IMAGE_BYTES) {
            try {
                imageSpool = new ImageSpool(tempDir);
            }
            catch (Exception e) {
                spoolFailed = true;
            }
        }
        // Bytes are counted only while no spool exists; a null return means the caller keeps them
        // on heap.
        if (imageSpool == null) {
            heapImageBytes += len;
        }
        return imageSpool;
    }

    void offload(PosImage im) {
        // Images already spooled (spoolOff >= 0) or without bytes are left unchanged.
        if (im == null || im.data == null || im.data.length == 0 || im.spoolOff >= 0) {
            return;
        }
        ImageSpool sp = spoolFor(im.data.length);
        if (sp == null) {
            return;
        }
        try {
            long off = sp.append(im.data);
            // Called with the bytes before they are released below.
            im.primeContentKey(im.data, im.ext);
            im.spool = sp;
            im.spoolOff = off;
            im.spoolLen = im.data.length;
            im.data = null;
        }
        catch (Exception e) {
            // keep the bytes on heap
        }
    }
}
