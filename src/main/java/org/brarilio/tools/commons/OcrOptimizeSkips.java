package org.brarilio.tools.commons;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The pages (1-based) that an optimization left alone, with the reason: for the deskew and re-encoding of the
 * page image, and separately for background removal and cleaning.
 */
public class OcrOptimizeSkips {

    public enum Reason {
        OTHER,
        TRANSPARENCY,
        MULTIPLE_IMAGES,
        SKEW_TOO_LARGE
    }

    /**
     * TreeMap keeps the pages in ascending order. Recording a page again replaces its reason.
     */
    private final Map<Integer, Reason> pages = new TreeMap<>();

    private final Map<Integer, Reason> backgroundPages = new TreeMap<>();

    /**
     * Records a skipped page; a null reason means the page was optimized and is not recorded.
     */
    public void add(int page, Reason reason) {
        if (reason != null) {
            pages.put(page, reason);
        }
    }

    /**
     * Records a page whose background was neither removed nor cleaned; a null reason is not recorded.
     */
    public void addBackground(int page, Reason reason) {
        if (reason != null) {
            backgroundPages.put(page, reason);
        }
    }

    /**
     * A read-only view, which shows pages added later too.
     */
    public Map<Integer, Reason> getPages() {
        return Collections.unmodifiableMap(pages);
    }

    public Map<Integer, Reason> getBackgroundPages() {
        return Collections.unmodifiableMap(backgroundPages);
    }
}
