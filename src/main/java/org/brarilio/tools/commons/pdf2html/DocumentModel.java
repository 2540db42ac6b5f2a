package org.brarilio.tools.commons.pdf2html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Everything the writer needs for one output document: fonts, pages, outline, link targets. */
final class DocumentModel {
    final FontRegistry fonts;
    String title;
    /** Document language from the catalog, or null. */
    String lang;
    /** Synthetic outline root (only its children are emitted), or null. */
    OutlineNode outline;
    final List<PageModel> pages = new ArrayList<>();
    /** Internal link targets: page index -> (top in CSS px -> anchor id), in first-use order. */
    final Map<Integer, LinkedHashMap<Long, String>> destAnchors = new HashMap<>();

    DocumentModel(FontRegistry fonts) {
        this.fonts = fonts;
    }

    /**
     * Anchor id (without "#") for a position on a page, e.g. page 2 at 120.4px gives "p2_120".
     * The same page and rounded top reuse one anchor; the "_" keeps it apart from the page ids
     * "p&lt;N&gt;".
     */
    String anchorFor(int pageIndex, double cssY) {
        // Tops above the page clamp to 0, so -3.2px and 0.4px on page 2 share "p2_0".
        long top = Math.max(0, Math.round(cssY));
        // The first caller for a page and top fixes the id; later calls return that same string.
        return destAnchors.computeIfAbsent(pageIndex, k -> new LinkedHashMap<>())
                .computeIfAbsent(top, k -> "p" + pageIndex + "_" + k);
    }
}
