package org.brarilio.tools.commons.pdf2md;

import java.util.ArrayList;
import java.util.List;

/**
 * One source page inside the {@link DocModel}, holding its flow content
 * (paragraphs and tables).
 */
final class Page {
    /**
     * Zero-based source page index, or -1 if unknown.
     */
    int sourceIndex = -1;
    /**
     * Holds Para and Table objects in reading order; other types are skipped when writing.
     */
    final List<Object> flowContent = new ArrayList<>();
}
