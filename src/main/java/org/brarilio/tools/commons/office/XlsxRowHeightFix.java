package org.brarilio.tools.commons.office;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Keeps the authored row heights of worksheets that contain a drawing.
 * <p>
 * For every worksheet with a drawing, each row up to the last row a drawing anchor reaches that
 * carries an explicit {@code ht="…"} is flagged with {@code customHeight="1"}. Rows that already
 * carry a true custom height flag are left alone. The result is written as a copy of the
 * workbook.
 */
public final class XlsxRowHeightFix
{

    /** A worksheet part inside the workbook package. */
    private static final Pattern SHEET_PART = Pattern.compile("xl/worksheets/(sheet\\d+\\.xml)");

    /** The {@code r:id} a worksheet uses to reach its drawing part. */
    private static final Pattern DRAWING = Pattern.compile("<(?:\\w+:)?drawing\\b[^>]*?\\br:id=\"([^\"]+)\"");

    /** A row element, attributes included; group 3 holds the slash of a self-closing row. */
    private static final Pattern ROW =
            Pattern.compile("<((?:\\w+:)?)row\\b([^>]*?)(/?)>");

    /** The row's own number; rows without one take the next sequential number. */
    private static final Pattern ROW_NUMBER = Pattern.compile("\\br=\"(\\d+)\"");

    /** The authored height and the flag that says whether it is really used. */
    private static final Pattern HEIGHT = Pattern.compile("\\bht=\"[^\"]*\"");

    private static final Pattern CUSTOM_HEIGHT = Pattern.compile("\\bcustomHeight=\"([^\"]*)\"");

    /** The zero-based row index an anchor is fixed to. */
    private static final Pattern ANCHOR_ROW = Pattern.compile(
            "<(?:\\w+:)?row>\\s*(\\d+)\\s*</(?:\\w+:)?row>");

    /** Safety cap: never load a package part this large into memory. */
    private static final long MAX_PART_BYTES = 32L * 1024 * 1024;

    private XlsxRowHeightFix()
    {
    }

    /**
     * Flags explicitly authored heights as custom on every row a drawing reaches.
     *
     * @param xlsx    the workbook to inspect; it is not modified
     * @param tempDir the directory the corrected copy is written to
     * @return The corrected copy, or {@code null} when no worksheet needed a change
     * @throws IOException if the workbook cannot be read or rewritten
     */
    public static File fix(final File xlsx, final File tempDir) throws IOException
    {
        final Map<String, String> replacements = new HashMap<>();
        // collect the corrected sheet parts first, then copy the whole archive
        try (final ZipFile zip = new ZipFile(xlsx))
        {
            for (final Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); )
            {
                final ZipEntry entry = entries.nextElement();
                final Matcher part = SHEET_PART.matcher(entry.getName());
                // Sizes that are unknown (-1) or over the cap are skipped before read loads the
                // whole part into memory.
                if (!part.matches() || entry.getSize() < 0 || entry.getSize() > MAX_PART_BYTES)
                {
                    continue;
                }
                final String sheet = read(zip, entry);
                final Matcher drawingRef = DRAWING.matcher(sheet);
                // Only the first drawing reference of a sheet is followed.
                if (!drawingRef.find())
                {
                    continue;
                }
                // The rels part is named after the sheet file, e.g. sheet3.xml uses
                // xl/worksheets/_rels/sheet3.xml.rels.
                final int lastRow = lastAnchorRow(zip, "xl/worksheets/_rels/" + part.group(1) + ".rels",
                        drawingRef.group(1));
                if (lastRow < 0)
                {
                    continue;
                }
                final String corrected = keepHeights(sheet, lastRow);
                if (corrected != null)
                {
                    replacements.put(entry.getName(), corrected);
                }
            }
        }

        if (replacements.isEmpty())
        {
            return null;
        }

        // The copy keeps the workbook's file name; an existing file of that name in tempDir is
        // overwritten.
        final File fixed = new File(tempDir, xlsx.getName());
        // The archive is opened a second time so every entry is copied in its original order; only
        // the collected sheet parts are replaced.
        try (final ZipFile zip = new ZipFile(xlsx);
             final ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(fixed.toPath())))
        {
            for (final Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); )
            {
                final ZipEntry entry = entries.nextElement();
                // A fresh entry is used so the stored sizes and CRC of the source entry do not
                // conflict with the rewritten content.
                out.putNextEntry(new ZipEntry(entry.getName()));
                final String corrected = replacements.get(entry.getName());
                if (corrected != null)
                {
                    out.write(corrected.getBytes(StandardCharsets.UTF_8));
                }
                else if (!entry.isDirectory())
                {
                    try (final InputStream in = zip.getInputStream(entry))
                    {
                        in.transferTo(out);
                    }
                }
                out.closeEntry();
            }
        }
        return fixed;
    }

    /**
     * Re-flags the authored heights of every row up to {@code lastRow} as custom heights.
     *
     * @param sheet   the worksheet part
     * @param lastRow the number of the last row any drawing anchors
     * @return The corrected sheet, or {@code null} when no row needed a change
     */
    static String keepHeights(final String sheet, final int lastRow)
    {
        final Matcher row = ROW.matcher(sheet);
        final StringBuilder out = new StringBuilder(sheet.length() + 1024);
        int copied = 0;
        // Running number of the previous row, so a row without r="…" takes the next number; starts
        // at 0 so an unnumbered first row is row 1.
        int implicitRow = 0;
        boolean changed = false;
        while (row.find())
        {
            final String attributes = row.group(2);
            // rows without a reference number follow the previous row
            final Matcher number = ROW_NUMBER.matcher(attributes);
            final int rowNumber = number.find()
                    ? Integer.parseInt(number.group(1))
                    : implicitRow + 1;
            // Numbered rows reset the count, e.g. r="7" then two unnumbered rows give 8 and 9.
            implicitRow = rowNumber;
            // lastRow is one-based like r, so row 5 is kept when an anchor sits at zero-based row
            // 4; rows without ht are skipped because there is no height to flag.
            if (rowNumber > lastRow || !HEIGHT.matcher(attributes).find())
            {
                continue;
            }
            // add a missing flag, replace a false one, and leave any other value alone
            final Matcher customHeight = CUSTOM_HEIGHT.matcher(attributes);
            final String corrected;
            if (!customHeight.find())
            {
                corrected = attributes + " customHeight=\"1\"";
            }
            else if ("0".equals(customHeight.group(1)) || "false".equals(customHeight.group(1)))
            {
                // Only the flag's value is swapped in place; every other attribute and its order
                // stay as authored.
                corrected = attributes.substring(0, customHeight.start()) + "customHeight=\"1\""
                        + attributes.substring(customHeight.end());
            }
            else
            {
                // Any other value, such as "1" or "true", already marks the height as custom and
                // leaves the row untouched.
                continue;
            }
            // Rebuilds the start tag with its original prefix and keeps the self-closing slash, so
            // empty rows stay self-closing.
            out.append(sheet, copied, row.start()).append('<').append(row.group(1)).append("row")
                    .append(corrected).append(row.group(3)).append('>');
            copied = row.end();
            changed = true;
        }
        if (!changed)
        {
            // null rather than an unchanged copy, so fix can tell that this sheet needs no
            // replacement.
            return null;
        }
        return out.append(sheet, copied, sheet.length()).toString();
    }

    /**
     * Finds the last row (one-based) any anchor of the drawing with the relationship id
     * {@code relId} is fixed to, or {@code -1} when it cannot be determined.
     */
    private static int lastAnchorRow(final ZipFile zip, final String relsName, final String relId)
            throws IOException
    {
        final ZipEntry rels = zip.getEntry(relsName);
        if (rels == null || rels.getSize() > MAX_PART_BYTES)
        {
            return -1;
        }
        final Matcher relationship = Pattern.compile("<(?:\\w+:)?Relationship\\b[^>]*>").matcher(read(zip, rels));
        String target = null;
        while (relationship.find())
        {
            final String tag = relationship.group();
            // Matches the quoted id anywhere in the tag; when several tags match, the last Target
            // wins.
            if (tag.contains("Id=\"" + relId + "\""))
            {
                final Matcher uri = Pattern.compile("\\bTarget=\"([^\"]+)\"").matcher(tag);
                if (uri.find())
                {
                    target = uri.group(1);
                }
            }
        }
        if (target == null)
        {
            return -1;
        }
        // absolute targets start at the package root, relative ones at the worksheet folder
        final String drawingName = target.startsWith("/")
                ? target.substring(1)
                : resolve("xl/worksheets/", target);
        final ZipEntry drawing = zip.getEntry(drawingName);
        if (drawing == null || drawing.getSize() > MAX_PART_BYTES)
        {
            return -1;
        }
        final String drawingXml = read(zip, drawing);
        final Matcher anchor = ANCHOR_ROW.matcher(drawingXml);
        // Stays -1 when no anchor row is found, which fix treats as nothing to correct.
        int last = -1;
        while (anchor.find())
        {
            try
            {
                // Anchor rows are zero-based while r numbers are one-based, hence the +1; e.g. an
                // anchor at row 9 reaches row 10.
                last = Math.max(last, Integer.parseInt(anchor.group(1)) + 1);
            }
            catch (final NumberFormatException ignore)
            {
                // a row index too large for an int is skipped
            }
        }
        return last;
    }

    /**
     * Joins a directory and a relative path with {@code /} only, collapsing {@code .} and
     * {@code ..}.
     */
    private static String resolve(final String baseDir, final String relative)
    {
        final Deque<String> stack = new ArrayDeque<>();
        for (final String segment : (baseDir + relative).split("/"))
        {
            if ("..".equals(segment))
            {
                // A .. past the root is dropped without error, because pollLast returns null on an
                // empty deque.
                stack.pollLast();
            }
            else if (!segment.isEmpty() && !".".equals(segment))
            {
                stack.addLast(segment);
            }
        }
        return String.join("/", stack);
    }

    private static String read(final ZipFile zip, final ZipEntry entry) throws IOException
    {
        try (final InputStream in = zip.getInputStream(entry))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
