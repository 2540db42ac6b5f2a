package org.brarilio.tools.commons.pdf2epub;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The in-memory model of the assembled EPUB: metadata, the document pages, the
 * assets, the navigation tree and the page list. {@link EpubWriter} writes it
 * into the zip.
 */
final class EpubBook {

    final EpubMetadata meta;

    /** One reflowed page in reading order. {@code href} is relative to OEBPS/. */
    static final class PageDoc {
        /**
         * Used both as the zip entry name under OEBPS/ and in nav links.
         */
        final String href;
        final String title;
        final String xhtml;

        PageDoc(String href, String title, String xhtml) {
            this.href = href;
            this.title = title;
            this.xhtml = xhtml;
        }
    }

    /**
     * An image asset. The bytes are either held in memory or spilled to a
     * temporary file; the zip writer opens the stream only at the point of
     * output.
     */
    static final class ImageRes {
        final String id;
        final String href;
        final String mediaType;
        /**
         * Null data with no spill file yields an empty stream rather than failing.
         */
        private final byte[] data; // in-memory bytes (when not spilled)
        private final File spill;  // temp file holding the bytes (when spilled)
        /**
         * For spilled images this is the passed-in length, not derived from a file.
         */
        final long length;

        ImageRes(String id, String href, String mediaType, byte[] data) {
            // A null array records a length of zero.
            this(id, href, mediaType, data, null, data == null ? 0 : data.length);
        }

        ImageRes(String id, String href, String mediaType, byte[] data, File spill, long length) {
            this.id = id;
            this.href = href;
            this.mediaType = mediaType;
            this.data = data;
            this.spill = spill;
            this.length = length;
        }

        InputStream openStream() throws IOException {
            if (spill != null) {
                // A new stream is opened on each call; the caller must close it.
                return new BufferedInputStream(new FileInputStream(spill));
            }
            return new ByteArrayInputStream(data == null ? new byte[0] : data);
        }

        /** Deletes the spill file (best-effort), if one was used. */
        void discard() {
            if (spill != null) {
                // The return value is ignored, so a file that cannot be deleted stays on disk.
                spill.delete();
            }
        }
    }

    /** One node of the navigation tree. */
    static final class NavItem {
        final String title;
        final String href;
        /**
         * Extractor levels start at 1 for top-level bookmarks.
         */
        final int level; // nesting depth

        NavItem(String title, String href, int level) {
            this.title = title;
            this.href = href;
            this.level = level;
        }
    }

    final List<PageDoc> pages = new ArrayList<>();
    final List<FontSubsetCollector.FontFace> fonts = new ArrayList<>();
    final List<ImageRes> images = new ArrayList<>();
    final List<NavItem> nav = new ArrayList<>();
    /** Page-list entries. */
    final List<NavItem> pageList = new ArrayList<>();
    String navLanguage;
    byte[] styleCss;

    EpubBook(EpubMetadata meta) {
        this.meta = meta;
    }
}
