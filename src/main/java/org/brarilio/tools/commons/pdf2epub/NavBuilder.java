package org.brarilio.tools.commons.pdf2epub;

import java.util.List;
import java.util.Locale;

/**
 * Builds the EPUB 3 navigation document ({@code nav.xhtml}): the table of
 * contents from {@link EpubBook#nav} and the page list from
 * {@link EpubBook#pageList}, with headings in the navigation language.
 */
final class NavBuilder {

    private NavBuilder() {
    }

    /** Language, "Contents", "Pages", "Page" - the first entry is the fallback. */
    private static final String[][] LABELS = {
            {"en", "Contents", "Pages", "Page"},
            {"de", "Inhalt", "Seiten", "Seite"},
            {"fr", "Table des mati\u00e8res", "Pages", "Page"},
            {"es", "\u00cdndice", "P\u00e1ginas", "P\u00e1gina"},
            {"it", "Indice", "Pagine", "Pagina"},
            {"pt", "Sum\u00e1rio", "P\u00e1ginas", "P\u00e1gina"},
            {"nl", "Inhoud", "Pagina's", "Pagina"},
            {"tr", "\u0130\u00e7indekiler", "Sayfalar", "Sayfa"},
    };

    static String build(EpubBook book, String lang) {
        // Labels come from the navigation language first, then the book language, then English.
        String[] labels = labels(book.navLanguage, lang);
        StringBuilder sb = new StringBuilder(4096);
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<!DOCTYPE html>\n");
        sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"");
        // "und" (undetermined) and blank values leave out the language attributes, as in the pages.
        if (lang != null && !lang.isBlank() && !"und".equals(lang)) {
            sb.append(" xml:lang=\"").append(ReflowXhtmlWriter.attr(lang)).append("\" lang=\"")
                    .append(ReflowXhtmlWriter.attr(lang)).append('"');
        }
        sb.append(">\n<head>\n<meta charset=\"utf-8\"/>\n<title>").append(ReflowXhtmlWriter.text(labels[1]))
                .append("</title>\n</head>\n<body>\n");

        sb.append("<nav epub:type=\"toc\" id=\"toc\">\n<h1>").append(ReflowXhtmlWriter.text(labels[1]))
                .append("</h1>\n");
        // When the book has no pages either, the toc is written with a heading and no list.
        List<EpubBook.NavItem> items = book.nav;
        if (items.isEmpty() && !book.pages.isEmpty()) {
            // The toc must hold at least one entry.
            items = List.of(new EpubBook.NavItem(book.meta.title, book.pages.get(0).href, 1));
        }
        // depth counts the open ol elements. Each li stays open until the next item arrives, so a
        // deeper item nests inside it.
        int depth = 0;
        for (EpubBook.NavItem it : items) {
            // Levels start at 1; a jump deeper by more than one is clamped to one level, so no
            // list is ever opened without an entry.
            int level = Math.max(1, Math.min(it.level, depth + 1));
            // Going one level deeper opens a new list inside the li that is still open.
            if (level > depth) {
                sb.append("<ol>\n");
                depth = level;
            } else {
                // At the same or a shallower level, the previous li is closed, then every deeper
                // list together with the li that holds it.
                sb.append("</li>\n");
                while (depth > level) {
                    sb.append("</ol>\n</li>\n");
                    depth--;
                }
            }
            sb.append("<li>");
            // A blank toc title falls back to the book title.
            link(sb, it.href, it.title, book.meta.title);
        }
        // Closing mirrors the loop. Ending at depth 3 writes </li>, then two </ol></li> pairs,
        // then the outer </ol>.
        if (depth > 0) {
            sb.append("</li>\n");
            while (depth > 1) {
                sb.append("</ol>\n</li>\n");
                depth--;
            }
            sb.append("</ol>\n");
        }
        sb.append("</nav>\n");

        if (!book.pageList.isEmpty()) {
            // The page list is written only when there are page entries, and it is marked hidden
            // so it does not show as content.
            sb.append("<nav epub:type=\"page-list\" id=\"page-list\" hidden=\"\">\n<h1>")
                    .append(ReflowXhtmlWriter.text(labels[2])).append("</h1>\n<ol>\n");
            for (EpubBook.NavItem it : book.pageList) {
                sb.append("<li>");
                // A page entry without a title shows its href as the link text.
                link(sb, it.href, it.title, it.href);
                sb.append("</li>\n");
            }
            sb.append("</ol>\n</nav>\n");
        }
        sb.append("</body>\n</html>\n");
        return sb.toString();
    }

    /** A localised "Page N": the navigation language, else the book language, else English. */
    static String pageLabel(String bookLang, String navLanguage, int pageNo) {
        // For example, navLanguage null, bookLang "de-DE" and page 12 give "Seite 12".
        return labels(navLanguage, bookLang)[3] + " " + pageNo;
    }

    private static void link(StringBuilder sb, String href, String title, String fallback) {
        // A nav link must carry text; a blank outline title takes the fallback.
        String t = (title == null || title.isBlank()) ? fallback : title.strip();
        sb.append("<a href=\"").append(ReflowXhtmlWriter.attr(href)).append("\">")
                .append(ReflowXhtmlWriter.text(t)).append("</a>");
    }

    /** The label set of the first known language among the given tags, English otherwise. */
    private static String[] labels(String... langs) {
        for (String l : langs) {
            if (l == null || l.isBlank()) {
                continue;
            }
            // "de-AT" and "de_AT" both match "de".
            String primary = l.trim().toLowerCase(Locale.ROOT).split("[-_]")[0];
            for (String[] set : LABELS) {
                if (set[0].equals(primary)) {
                    return set;
                }
            }
        }
        return LABELS[0];
    }
}
