package org.brarilio.tools.commons.pdf2docx;

import java.security.MessageDigest;

/** A positioned image, for the positioned DOCX output. */
final class PosImage {
    /**
     * Encoded bytes in memory, or {@code null} when they live in the
     * {@link #spool}; use {@link #bytes()} to read either.
     */
    byte[] data;
    String ext;
    /** File-backed encoded bytes (spool), used when {@link #data} is {@code null}. */
    ImageSpool spool;
    long spoolOff = -1L;
    int spoolLen;
    /** Memoized {@link #mediaKey()}. */
    private String mediaKeyCache;
    /** Rect in top-left points on the page (x,y = top-left corner). */
    double x;
    double y;
    double width;
    double height;
    /** Geometry before any adjustment of {@link #x}/{@link #y}/{@link #width}/{@link #height}. */
    double origX;
    double origY;
    double origWidth;
    double origHeight;
    /** Cached barcode-centred sibling of this image, or {@code null}. */
    PosImage barCentred;
    /** The image is already drawn upright. */
    boolean upright;
    /** Content-order sequence of the draw. */
    int seq;
    /** Alt text, or {@code null}. */
    String altText;
    /**
     * {@code /Artifact /Pagination} subtype of the marked-content block that
     * drew this image, or 0 for an untagged/body placement.
     */
    byte paginationArtifact;
    /** This image may stand as the whole page. */
    boolean shadowCandidate;
    /** A tiny stencil mask image. */
    boolean tinyStencil;
    /** Materialized from annotation appearance geometry rather than the content stream. */
    boolean fromAppearance;
    /** Bbox classified as header/footer furniture. */
    boolean isHeaderFooter;
    /** The image is fully opaque. */
    boolean fullyOpaque;
    /**
     * Cover parallelogram {@code {ax, ay, ex, ey, fx, fy}}: origin corner plus
     * two edge vectors, or {@code null} for the axis-aligned rect.
     */
    double[] coverBox;
    /** The image is mostly opaque. */
    boolean mostlyOpaque;

    /**
     * Content identity for deduplication: a SHA-256 of the in-memory encoded
     * bytes, or for spooled images the spool instance plus offset, length and
     * extension. Returns {@code null} for an image without data.
     */
    String mediaKey() {
        // A primed or inherited key is returned as is, even if data or ext changed later; only
        // replaceBytes clears it.
        if (mediaKeyCache != null) {
            return mediaKeyCache;
        }
        if (data != null) {
            // The length and extension are kept in the key, so equal bytes saved under a different
            // extension get a different key.
            mediaKeyCache = "c" + digest(data) + "|" + data.length + "|" + ext;
        } else if (spool != null && spoolOff >= 0) {
            // Spool identity key: avoids re-reading the spooled bytes just to hash them.
            mediaKeyCache = "s" + System.identityHashCode(spool) + "|" + spoolOff + "|" + spoolLen + "|" + ext;
        }
        // Stays null, and is not cached, when there are neither inline bytes nor a spool offset,
        // so later calls try again.
        return mediaKeyCache;
    }

    /** Seed the memo with a content key computed from the given bytes. */
    void primeContentKey(final byte[] b, final String extension) {
        // A null buffer leaves any earlier memo in place.
        if (b != null) {
            mediaKeyCache = "c" + digest(b) + "|" + b.length + "|" + extension;
        }
    }

    private static String digest(final byte[] b) {
        try {
            final byte[] d = MessageDigest.getInstance("SHA-256").digest(b);
            final StringBuilder sb = new StringBuilder(d.length * 2);
            for (final byte x : d) {
                // Two hex digits per byte, high nibble first, giving 64 characters for the 32-byte
                // digest.
                sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
            }
            return sb.toString();
        } catch (final Exception e) {
            // SHA-256 is always present in a JVM; never collapse on failure.
            return "ref" + System.identityHashCode(b);
        }
    }

    /** Encoded byte length, from bytes in memory or the spool. */
    int byteLen() {
        // An inline buffer wins over the spool; with neither, the length is 0.
        return data != null ? data.length : (spoolOff >= 0 ? spoolLen : 0);
    }

    /**
     * Take over {@code src}'s encoded bytes (inline buffer or spool handle)
     * and memoized key without copying the bytes.
     */
    void takeBytesFrom(final PosImage src) {
        // The array reference is shared rather than copied, so a later change to the bytes shows
        // in both images.
        data = src.data;
        ext = src.ext;
        spool = src.spool;
        spoolOff = src.spoolOff;
        spoolLen = src.spoolLen;
        // The memo is copied too, so the key stays the same without hashing the bytes again.
        mediaKeyCache = src.mediaKeyCache;
    }

    /**
     * Give this image a new inline encoded buffer: drops the spool and resets
     * the key memo, so {@link #bytes()} and the media key see the new buffer.
     */
    void replaceBytes(final byte[] newData, final String newExt) {
        data = newData;
        ext = newExt;
        spool = null;
        spoolOff = -1;
        spoolLen = 0;
        mediaKeyCache = null;
    }

    boolean hasData() {
        // This checks only the offset, not the spool reference, so it can report true while
        // bytes() still returns null.
        return data != null || spoolOff >= 0;
    }

    /** Encoded bytes from memory or the spool, or {@code null}. */
    byte[] bytes() {
        if (data != null) {
            return data;
        }
        if (spool != null && spoolOff >= 0) {
            try {
                // Reads the spool on every call; nothing is cached, so callers that need the bytes
                // more than once should keep the result.
                return spool.read(spoolOff, spoolLen);
            } catch (final Exception e) {
                // A spool read failure is treated the same as having no data.
                return null;
            }
        }
        return null;
    }
}
