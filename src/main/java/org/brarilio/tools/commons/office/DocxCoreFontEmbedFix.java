package org.brarilio.tools.commons.office;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Removes <tt>&lt;w:embedRegular/&gt;</tt>/<tt>Bold</tt>/<tt>Italic</tt>/<tt>BoldItalic</tt> entries from
 * <tt>word/fontTable.xml</tt> whose font is one of the core fonts, together with their relationships and the
 * font parts and content type overrides no other relationship still references.
 * <p>Fonts without a name are left untouched.</p>
 * <p>A processing error propagates: the caller decides how to degrade.</p>
 */
public final class DocxCoreFontEmbedFix {

    private static final String FONT_TABLE = "word/fontTable.xml";

    private static final String FONT_TABLE_RELS = "word/_rels/fontTable.xml.rels";

    private static final String CONTENT_TYPES = "[Content_Types].xml";

    /** Core font families, normalized by {@link #family(String)}. */
    static final Set<String> CORE_FONTS = Set.of("andalemono", "arial", "arialblack", "comicsansms", "couriernew", "georgia", "impact",
            "timesnewroman", "trebuchetms", "verdana", "webdings");

    /**
     * Style words at the end of a font name: "Arial Bold", "Arial bd" and "Arial bi" are variants of the same
     * core font. Several style words can follow each other, hence the repetition.
     */
    private static final Pattern STYLE_SUFFIX = Pattern.compile("(?:[ ,-]*(?:bold|italic|oblique|regular|normal|bd|it|bi|mt|psmt|ps))+$");

    /** Lowercase, without style words, whitespace or separators: {@code "Times New Roman Bold"} to {@code "timesnewroman"}. */
    static String family(String name) {
        String s = name.toLowerCase(Locale.ROOT).trim();
        s = STYLE_SUFFIX.matcher(s).replaceAll("");
        return s.replaceAll("[\\s_-]", "");
    }

    static boolean isCoreFont(String fontName) {
        return CORE_FONTS.contains(family(fontName));
    }

    private static final Pattern FONT = Pattern.compile("<w:font\\b([^>]*)>(.*?)</w:font>", Pattern.DOTALL);

    private static final Pattern NAME = Pattern.compile("\\bw:name\\s*=\\s*\"([^\"]*)\"");

    /** Group 1: attributes. Matches both the self-closing form and an element with content. */
    private static final Pattern EMBED = Pattern.compile(
            "<w:embed(?:Regular|Bold|Italic|BoldItalic)\\b([^>]*?)(?:/>|>.*?</w:embed(?:Regular|Bold|Italic|BoldItalic)>)", Pattern.DOTALL);

    private static final Pattern REL_ID = Pattern.compile("\\b[\\w.-]+:id\\s*=\\s*\"([^\"]*)\"");

    private static final Pattern RELATIONSHIP = Pattern.compile("<Relationship\\b[^>]*?(?:/>|>.*?</Relationship>)", Pattern.DOTALL);

    private static final Pattern ATTR_ID = Pattern.compile("\\bId\\s*=\\s*\"([^\"]*)\"");

    private static final Pattern ATTR_TARGET = Pattern.compile("\\bTarget\\s*=\\s*\"([^\"]*)\"");

    private static final Pattern OVERRIDE = Pattern.compile("<Override\\b[^>]*?PartName\\s*=\\s*\"([^\"]*)\"[^>]*?/>");

    /** Upper bound for an XML part read into memory; larger parts are not processed. */
    private static final int MAX_XML_BYTES = 8 * 1024 * 1024;

    private DocxCoreFontEmbedFix() {
    }

    /**
     * Writes a repaired copy into {@code tempDir}. Returns {@code null} - without creating a copy - if
     * there is nothing to do: no font table, no embeds, no core font embedded.
     *
     * @throws IOException if the archive cannot be read or the copy cannot be written
     */
    public static File fix(File docx, File tempDir) throws IOException {
        // The filter ignores attributes, archive and target: every embed of a core font goes,
        // whatever part it points to.
        return removeEmbeddings(docx, tempDir, (fontName, attributes, zipFile, target) -> isCoreFont(fontName));
    }

    interface EmbedFilter {
        /**
         * @param fontName font name, unescaped
         * @param attributes raw attribute text of the embed entry
         * @param zip open archive
         * @param target font part path minding the rels base, or {@code null} if unresolvable
         */
        boolean remove(String fontName, String attributes, ZipFile zip, String target) throws IOException;
    }

    /** Removes the embed entries selected by {@code remove}; returns {@code null} if none was selected. */
    static File removeEmbeddings(File docx, File tempDir, EmbedFilter remove) throws IOException {
        Set<String> removedIds = new HashSet<>();
        String fontTable;
        String rels;
        String contentTypes;
        StringBuilder table;
        int last = 0;
        try (ZipFile zf = new ZipFile(docx)) {
            fontTable = text(zf, FONT_TABLE);
            // A font table without any embed needs no rewrite, so no copy is made and the archive
            // is closed before anything else is read.
            if (fontTable == null || !fontTable.contains("<w:embed")) {
                return null;
            }
            rels = text(zf, FONT_TABLE_RELS);
            contentTypes = text(zf, CONTENT_TYPES);
            // Built once from the original rels, so an embed whose id has no relationship gets a
            // null target rather than an error.
            Map<String, String> parts = targets(rels);
            table = new StringBuilder(fontTable.length());
            Matcher font = FONT.matcher(fontTable);
            while (font.find()) {
                Matcher name = NAME.matcher(font.group(1));
                // A font with no w:name keeps all of its embeds, and its text is copied unchanged
                // by the next rewrite.
                if (!name.find()) {
                    continue;
                }
                String fontName = unescape(name.group(1));
                Matcher embed = EMBED.matcher(font.group(2));
                StringBuilder body = new StringBuilder();
                int at = 0;
                boolean any = false;
                while (embed.find()) {
                    Matcher id = REL_ID.matcher(embed.group(1));
                    // Only the first namespaced id attribute counts; an embed without one is still
                    // removed, but leaves no relationship to drop.
                    String relId = id.find() ? id.group(1) : null;
                    if (!remove.remove(fontName, embed.group(1), zf, relId == null ? null : parts.get(relId))) {
                        continue;
                    }
                    // Text between removed embeds is copied as is, so kept embeds and other font
                    // children keep their order and formatting.
                    body.append(font.group(2), at, embed.start());
                    at = embed.end();
                    any = true;
                    if (relId != null) {
                        removedIds.add(relId);
                    }
                }
                if (!any) {
                    continue;
                }
                body.append(font.group(2), at, font.group(2).length());
                // Only the body of a changed font is rebuilt; the text up to its content start,
                // including its own start tag, is copied verbatim.
                table.append(fontTable, last, font.start(2)).append(body);
                last = font.end(2);
            }
        }
        // Nonzero once any font changed, because a font body never starts at offset zero; zero
        // means the filter selected nothing.
        if (last == 0) {
            return null;
        }
        table.append(fontTable, last, fontTable.length());
        // Drop the relationships of removed embeds, and the font parts no kept relationship still references.
        Set<String> removedParts = new HashSet<>();
        if (rels != null && !removedIds.isEmpty()) {
            Set<String> keptTargets = new HashSet<>();
            Set<String> droppedTargets = new HashSet<>();
            StringBuilder sb = new StringBuilder(rels.length());
            Matcher rel = RELATIONSHIP.matcher(rels);
            int pos = 0;
            while (rel.find()) {
                Matcher id = ATTR_ID.matcher(rel.group());
                Matcher target = ATTR_TARGET.matcher(rel.group());
                // Targets are normalized like those in targets(), so the same part is recognized
                // under "fonts/a.odttf" and "./fonts/a.odttf".
                String part = target.find() ? partName(unescape(target.group(1))) : null;
                if (id.find() && removedIds.contains(id.group(1))) {
                    sb.append(rels, pos, rel.start());
                    pos = rel.end();
                    if (part != null) {
                        droppedTargets.add(part);
                    }
                } else if (part != null) {
                    keptTargets.add(part);
                }
            }
            sb.append(rels, pos, rels.length());
            rels = sb.toString();
            // A part also reached from a kept relationship stays, so a font file shared by removed
            // and kept embeds is not deleted.
            droppedTargets.removeAll(keptTargets);
            removedParts.addAll(droppedTargets);
        }
        if (contentTypes != null && !removedParts.isEmpty()) {
            StringBuilder sb = new StringBuilder(contentTypes.length());
            Matcher ov = OVERRIDE.matcher(contentTypes);
            int pos = 0;
            while (ov.find()) {
                String part = unescape(ov.group(1));
                // Override part names are absolute, while removedParts holds names without the
                // leading slash; relative names never match.
                if (part.startsWith("/") && removedParts.contains(part.substring(1))) {
                    sb.append(contentTypes, pos, ov.start());
                    pos = ov.end();
                }
            }
            sb.append(contentTypes, pos, contentTypes.length());
            contentTypes = sb.toString();
        }
        // The copy has the same file name as the input, so tempDir must differ from the input's
        // directory or it would overwrite it.
        File out = new File(tempDir, docx.getName());
        try (ZipFile zf = new ZipFile(docx); ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(out.toPath()))) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // Directory entries are not copied; the rewritten archive holds file entries only.
                if (entry.isDirectory() || removedParts.contains(entryName)) {
                    continue;
                }
                // A fresh entry drops the original size, CRC and method, because the rewritten
                // parts differ in length.
                zos.putNextEntry(new ZipEntry(entryName));
                if (entryName.equals(FONT_TABLE)) {
                    zos.write(table.toString().getBytes(StandardCharsets.UTF_8));
                } else if (entryName.equals(FONT_TABLE_RELS) && rels != null) {
                    zos.write(rels.getBytes(StandardCharsets.UTF_8));
                } else if (entryName.equals(CONTENT_TYPES) && contentTypes != null) {
                    zos.write(contentTypes.getBytes(StandardCharsets.UTF_8));
                } else {
                    try (InputStream in = zf.getInputStream(entry)) {
                        in.transferTo(zos);
                    }
                }
                zos.closeEntry();
            }
        }
        return out;
    }

    /** Relationship Id to part name, resolved by {@link #partName(String)}. */
    private static Map<String, String> targets(String rels) {
        Map<String, String> map = new HashMap<>();
        if (rels == null) {
            return map;
        }
        Matcher rel = RELATIONSHIP.matcher(rels);
        while (rel.find()) {
            Matcher id = ATTR_ID.matcher(rel.group());
            Matcher target = ATTR_TARGET.matcher(rel.group());
            if (id.find() && target.find()) {
                // A later relationship with the same Id replaces an earlier one in the map.
                map.put(id.group(1), partName(unescape(target.group(1))));
            }
        }
        return map;
    }

    /** Relative to {@code word/} (the fontTable rels' base), dot segments resolved; absolute paths lose the slash. */
    private static String partName(String target) {
        if (target.startsWith("/")) {
            return target.substring(1);
        }
        String path = "word/" + target;
        Deque<String> parts = new ArrayDeque<>();
        for (String p : path.split("/")) {
            if (p.equals("..")) {
                // A ".." above the root is dropped rather than failing: "../../x" from word/
                // resolves to "x".
                parts.pollLast();
            } else if (!p.isEmpty() && !p.equals(".")) {
                parts.addLast(p);
            }
        }
        return String.join("/", parts);
    }

    /** The five XML entities; {@code &amp;} last, so {@code &amp;lt;} stays {@code &lt;}. */
    private static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private static String text(ZipFile zf, String name) throws IOException {
        ZipEntry entry = zf.getEntry(name);
        // getSize() is -1 when unknown, which passes this check; the streaming limit below still
        // applies.
        if (entry == null || entry.getSize() > MAX_XML_BYTES) {
            return null;
        }
        try (InputStream in = zf.getInputStream(entry)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int read;
            while ((read = in.read(buf)) > 0) {
                bos.write(buf, 0, read);
                // Reading stops as soon as the limit is passed, so a part that claims a small size
                // cannot fill memory.
                if (bos.size() > MAX_XML_BYTES) {
                    return null; // zip-bomb style size mismatch, refuse to process
                }
            }
            return bos.toString(StandardCharsets.UTF_8);
        }
    }

}
