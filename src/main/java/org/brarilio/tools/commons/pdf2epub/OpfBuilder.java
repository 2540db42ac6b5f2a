/*
 * Turns an EpubBook into the package document text: metadata with identifier, title, language,
 * optional creator and modified time; a manifest of the nav document, stylesheet, every page, font
 * and image; and a spine that lists the pages in list order. The manifest and spine loops both
 * walk book.pages by index, so each spine idref matches a manifest page id. The fixedLayout flag
 * only adds the pre-paginated rendition metadata.
 */
package org.brarilio.tools.commons.pdf2epub;

/**
 * Builds the EPUB 3 package document ({@code OEBPS/content.opf}): metadata,
 * manifest and spine of an {@link EpubBook}.
 */
final class OpfBuilder {

    private OpfBuilder() {
    }

    static String build(EpubBook book, boolean fixedLayout) {
        EpubMetadata meta = book.meta;
        StringBuilder sb = new StringBuilder(4096);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"bookid\"");
        // The rendition prefix is reserved in EPUB 3 and needs no declaration.
        if (meta.language != null && !meta.language.isBlank()) {
            sb.append(" xml:lang=\"").append(ReflowXhtmlWriter.attr(meta.language)).append('"');
        }
        sb.append(">\n");

        sb.append("<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n");
        // The id "bookid" must equal the unique-identifier attribute written on the package
        // element above.
        sb.append("<dc:identifier id=\"bookid\">").append(ReflowXhtmlWriter.text(meta.identifier))
                .append("</dc:identifier>\n");
        sb.append("<dc:title>").append(ReflowXhtmlWriter.text(meta.title)).append("</dc:title>\n");
        sb.append("<dc:language>").append(ReflowXhtmlWriter.text(meta.language)).append("</dc:language>\n");
        if (meta.creator != null && !meta.creator.isBlank()) {
            sb.append("<dc:creator>").append(ReflowXhtmlWriter.text(meta.creator)).append("</dc:creator>\n");
        }
        sb.append("<meta property=\"dcterms:modified\">").append(ReflowXhtmlWriter.text(meta.modified))
                .append("</meta>\n");
        if (fixedLayout) {
            // With pre-paginated layout every spine page is shown as a fixed page, and spread none
            // keeps pages from being paired side by side.
            sb.append("<meta property=\"rendition:layout\">pre-paginated</meta>\n");
            sb.append("<meta property=\"rendition:spread\">none</meta>\n");
        }
        sb.append("</metadata>\n");

        sb.append("<manifest>\n");
        item(sb, "nav", "nav.xhtml", "application/xhtml+xml", "nav");
        item(sb, "css", "style.css", "text/css", null);
        // Image ids are img0, img1, ... (ImagePool), so pages and fonts use other prefixes.
        for (int i = 0; i < book.pages.size(); i++) {
            // Page ids are 1-based, so the first page gets pg1; the spine loop below rebuilds the
            // same ids from the same index.
            item(sb, "pg" + (i + 1), book.pages.get(i).href, "application/xhtml+xml", null);
        }
        for (int i = 0; i < book.fonts.size(); i++) {
            // Font ids are 0-based, and every font is declared with the font/ttf media type.
            item(sb, "font" + i, book.fonts.get(i).href(), "font/ttf", null);
        }
        for (EpubBook.ImageRes im : book.images) {
            item(sb, im.id, im.href, im.mediaType, null);
        }
        sb.append("</manifest>\n");

        sb.append("<spine>\n");
        for (int i = 0; i < book.pages.size(); i++) {
            // For example, the third page (i = 2) becomes idref pg3, the id its manifest item
            // received.
            sb.append("<itemref idref=\"pg").append(i + 1).append("\"/>\n");
        }
        sb.append("</spine>\n");
        sb.append("</package>\n");
        return sb.toString();
    }

    private static void item(StringBuilder sb, String id, String href, String mediaType, String properties) {
        sb.append("<item id=\"").append(ReflowXhtmlWriter.attr(id)).append("\" href=\"")
                .append(ReflowXhtmlWriter.attr(href)).append("\" media-type=\"")
                .append(ReflowXhtmlWriter.attr(mediaType)).append('"');
        // Of the calls in build, only the nav item passes a properties value.
        if (properties != null) {
            sb.append(" properties=\"").append(properties).append('"');
        }
        sb.append("/>\n");
    }
}
