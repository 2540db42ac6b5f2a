/*
 * Parses a page list such as "1-3, 5; 8-" into inclusive ranges and tests whether a page falls in
 * any of them. A missing bound is stored as -1, which contains treats as page 1 for a start and as
 * no upper limit for an end.
 */
package org.brarilio.tools.commons.misc;

import java.util.ArrayList;
import java.util.List;

public class PageRange {
    public int startPage;
    public int endPage;

    public PageRange(int startPage, int endPage) {
        this.startPage = startPage;
        this.endPage = endPage;
    }

    protected PageRange(String startPage, String endPage) {
        // A null or empty bound becomes -1, the open-bound marker.
        this.startPage = startPage != null && !startPage.isEmpty() ? Integer.parseInt(startPage) : -1;
        this.endPage = endPage != null && !endPage.isEmpty() ? Integer.parseInt(endPage) : -1;
    }

    public static boolean contains(List<PageRange> ranges, int page) {
        for (PageRange range : ranges) {
            int start = range.startPage < 0 ? 1 : range.startPage;
            int end = range.endPage < 0 ? Integer.MAX_VALUE : range.endPage;
            if ((page >= start) && (page <= end)) {
                return true;
            }
        }
        return false;
    }

    public static List<PageRange> parse(String str) {
        List<PageRange> ranges = new ArrayList<PageRange>();
        StringBuilder sb = new StringBuilder();
        int length = str.length();
        String start = null;
        String end = null;
        boolean dashSeen = false;
        for (int i = 0; i < length; i++) {
            char c = str.charAt(i);
            // Spaces are skipped even inside numbers, so "1 2" reads as 12.
            if (c == ' ') {
                continue;
            }
            if ((c >= '0') && (c <= '9')) {
                sb.append(c);
                continue;
            }
            // A second dash in one item replaces the start, so "1-2-3" gives 2 to 3.
            if (c == '-') {
                dashSeen = true;
                end = null;
                start = sb.toString();
                sb.setLength(0);
            } else if ((c == ',') || (c == ';')) {
                // An empty item, as in "1,,2", adds no range.
                if (dashSeen) {
                    end = sb.toString();
                    // An empty start, as in "-5,", becomes -1 and so covers pages 1 to 5.
                    ranges.add(new PageRange(start, end));
                } else if (sb.length() > 0) {
                    start = sb.toString();
                    end = null;
                    ranges.add(new PageRange(start, start));
                }
                sb.setLength(0);
                start = null;
                end = null;
                dashSeen = false;
            } else {
                // Letters, dots and other characters abort the whole parse.
                throw new RuntimeException("Invalid character in range: " + c);
            }
        }
        // Closes the last item, which has no trailing separator.
        if (dashSeen) {
            end = sb.toString();
        } else {
            start = sb.toString();
        }
        // A lone "-" or a trailing separator leaves both bounds empty and adds nothing, while "3-"
        // adds 3 up to the last page.
        if (((start != null) && !start.isEmpty()) || ((end != null) && !end.isEmpty())) {
            ranges.add(new PageRange(start, dashSeen ? end : start));
        }

        return ranges;
    }

}
