/*
 * Rewrites an .xlsx into a temporary copy with the cached external-workbook value tables removed,
 * but only when all external link parts together cache too many sheets or cells. The first pass
 * reads each externalLinkN.xml part, adds its sheetData and cell tag counts to running totals, and
 * keeps a stripped version of any part that changed. The second pass reopens the same zip and
 * copies every entry in its original order, swapping in the stripped parts. Null is returned when
 * the totals are within the limits or nothing was stripped.
 */
package org.brarilio.tools.commons.office;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Strips large external-workbook cached-value tables ({@code sheetDataSet})
 * from the external link parts. The link records themselves stay intact.
 */
public final class XlsxExternalLinkCacheFix {

    private static final Pattern LINK_PART = Pattern.compile(
            "xl/externalLinks/externalLink\\d+\\.xml");
    private static final Pattern CELL = Pattern.compile("<(?:\\w+:)?cell\\b");
    private static final Pattern SHEET_DATA = Pattern.compile(
            "<(?:\\w+:)?sheetData\\b");
    /**
     * The first alternative matches a self-closing element; the second matches a full element
     * whose closing tag must repeat the same prefix through group 2, and DOTALL lets its body span
     * lines.
     */
    private static final Pattern SHEET_DATA_SET = Pattern.compile(
            "<((?:\\w+:)?)sheetDataSet\\b[^>]*?/>|"
                    + "<((?:\\w+:)?)sheetDataSet\\b[^>]*>.*?</\\2sheetDataSet>",
            Pattern.DOTALL);

    /** Cache size above which the cached values are stripped. */
    static final int MAX_CACHED_SHEETS = 2_000;
    static final int MAX_CACHED_CELLS = 20_000;
    private static final long MAX_PART_BYTES = 64L << 20;

    private XlsxExternalLinkCacheFix() {
    }

    /**
     * Rewrite {@code xlsx} into {@code tempDir} when large cached external links
     * are present. Returns {@code null} when nothing was stripped.
     */
    public static File fix(File xlsx, File tempDir) throws IOException {
        Map<String, String> changed = new HashMap<>();
        int cachedCells = 0;
        int cachedSheets = 0;
        try (ZipFile zf = new ZipFile(xlsx)) {
            for (Enumeration<? extends ZipEntry> en = zf.entries();
                    en.hasMoreElements(); ) {
                ZipEntry entry = en.nextElement();
                // An entry whose size is unknown reports -1, so it is skipped too.
                if (!LINK_PART.matcher(entry.getName()).matches()
                        || entry.getSize() < 0 || entry.getSize() > MAX_PART_BYTES) {
                    continue;
                }
                String xml;
                try (InputStream in = zf.getInputStream(entry)) {
                    xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                int sheets = count(SHEET_DATA, xml);
                if (sheets == 0) {
                    continue; // no cached sheets in this link
                }
                cachedSheets += sheets;
                // Totals include parts whose strip left the text unchanged, so those parts still
                // count toward the limits.
                cachedCells += count(CELL, xml);
                String stripped = SHEET_DATA_SET.matcher(xml).replaceAll("");
                if (!stripped.equals(xml)) {
                    changed.put(entry.getName(), stripped);
                }
            }
        }
        // The file is left alone only if both totals are within their limits; exceeding either one
        // triggers the rewrite, for example 10 sheets holding 25,000 cells.
        if ((cachedSheets <= MAX_CACHED_SHEETS && cachedCells <= MAX_CACHED_CELLS)
                || changed.isEmpty()) {
            return null;
        }

        File out = new File(tempDir, xlsx.getName());
        try (ZipFile zf = new ZipFile(xlsx);
             ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(out.toPath()))) {
            for (Enumeration<? extends ZipEntry> en = zf.entries();
                    en.hasMoreElements(); ) {
                ZipEntry entry = en.nextElement();
                // Only the entry name is carried over; the other metadata of the original entry is
                // not copied.
                zos.putNextEntry(new ZipEntry(entry.getName()));
                String replacement = changed.get(entry.getName());
                if (replacement != null) {
                    zos.write(replacement.getBytes(StandardCharsets.UTF_8));
                } else if (!entry.isDirectory()) {
                    try (InputStream in = zf.getInputStream(entry)) {
                        in.transferTo(zos);
                    }
                }
                zos.closeEntry();
            }
        }
        return out;
    }

    /**
     * Matches are counted left to right without overlap.
     */
    private static int count(Pattern pattern, String xml) {
        Matcher matcher = pattern.matcher(xml);
        int n = 0;
        while (matcher.find()) {
            n++;
        }
        return n;
    }
}
