package org.brarilio.tools.commons.epub2pdf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The parsed structure of an EPUB: metadata, the spine in reading order, and the TOC tree. */
final class EpubModel {

    /** One spine document. */
    static final class SpineItem {
        String idref;
        File file;
        /**
         * Only true when fixed layout applies to this item; plan() then renders it standalone.
         */
        boolean fixedLayout;     // per item, else inherited from the package
    }

    /** One TOC entry with its target document and nested entries. */
    static final class TocEntry {
        String label;
        File targetFile;
        /**
         * Nested entries in display order; an empty list marks a leaf.
         */
        final List<TocEntry> children = new ArrayList<>();
    }

    File rootDir;            // root of the unzipped archive
    File opfFile;            // package document
    File opfBaseDir;         // directory of the OPF -> resolves manifest hrefs
    String title;
    String creator;
    String language;
    /**
     * Default that SpineItem.fixedLayout inherits unless an item overrides it.
     */
    boolean fixedLayout;     // package-wide rendition:layout default (per-item override on SpineItem)
    final List<SpineItem> spine = new ArrayList<>();
    final List<TocEntry> toc = new ArrayList<>();
}
