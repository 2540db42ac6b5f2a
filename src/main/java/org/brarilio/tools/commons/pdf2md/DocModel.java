package org.brarilio.tools.commons.pdf2md;

import java.util.ArrayList;
import java.util.List;

/**
 * Reconstructed document model, independent of any PDFBox type.
 */
final class DocModel {

    /**
     * Null until a title is found; the lists start empty and are filled in place.
     */
    String title;
    final List<Page> pages = new ArrayList<>();
    final List<OutlineEntry> outline = new ArrayList<>();
    final List<Footnote> footnotes = new ArrayList<>();

    DocModel() {
    }
}
