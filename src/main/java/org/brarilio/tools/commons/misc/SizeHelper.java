/*
 * Converts size strings into PDF points for page setup: single numbers, width-only specs and width
 * x height specs, each with an optional pt, mm, in or inch unit, plus the names letter, legal and
 * A0 to A6. A number with no unit is read as millimetres. pageSizeToRect clamps each side into
 * MIN_PAGE_SIDE_PT to MAX_PAGE_SIDE_PT, and its two-argument form turns a null result or a parse
 * error into the caller's default.
 */
package org.brarilio.tools.commons.misc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class SizeHelper {

    public static final float POINTS_PER_INCH = 72;
    /**
     * Equals 72 divided by 25.4.
     */
    public static final float POINTS_PER_MM = 2.8346457F;

    /** Largest allowed page side in points. */
    public static final float MAX_PAGE_SIDE_PT = 14400;

    /** Smallest allowed page side in points (3pt, ~1mm). */
    public static final float MIN_PAGE_SIDE_PT = 3;

    /**
     * E.g. 20000 gives 14400 and 0 gives 3.
     */
    public static float clampPageSide(float pt) {
        return Math.max(MIN_PAGE_SIDE_PT, Math.min(MAX_PAGE_SIDE_PT, pt));
    }

    public static Pattern sizePattern = Pattern.compile("([0-9.]+)(pt|mm|in|inch)?", Pattern.CASE_INSENSITIVE);
    public static Pattern pageSizePattern = Pattern.compile(
            "([0-9.]+)(pt|mm|in|inch)?x([0-9.]+)(pt|mm|in|inch)?", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a width followed by x and an optional auto, e.g. 210mmx, 210xauto or 8xautoin.
     */
    public static Pattern pageWidthOnlyPattern = Pattern.compile(
            "([0-9.]+)(pt|mm|in|inch)?x(?:auto)?(pt|mm|in|inch)?", Pattern.CASE_INSENSITIVE);

    public static float pageWidthOnlyToPt(String pageSize) {
        if (pageSize == null) {
            return -1;
        }
        // Spaces are removed and case lowered before matching, so 210 MM x also matches.
        Matcher matcher = pageWidthOnlyPattern.matcher(pageSize.toLowerCase().replaceAll(" ", ""));
        if (!matcher.matches()) {
            return -1;
        }
        try {
            // The unit may follow the width or the auto; -1 means no match, a non-positive width,
            // or a number such as 1.2.3 that the pattern accepts but parseFloat rejects.
            String unit = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
            float pt = numToPt(Float.parseFloat(matcher.group(1)), unit);
            return pt > 0 ? pt : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static float numToPt(float num, String unit) throws NumberFormatException {
        if (unit == null || unit.isEmpty()) {
            // No unit means millimetres, so 10 becomes about 28.35 pt.
            return num * POINTS_PER_MM;
        }
        if (unit.equalsIgnoreCase("pt")) {
            return num;
        }
        if (unit.equalsIgnoreCase("mm")) {
            return num * POINTS_PER_MM;
        }
        if (unit.equalsIgnoreCase("in") || unit.equalsIgnoreCase("inch")) {
            return num * POINTS_PER_INCH;
        }
        throw new NumberFormatException("Unsupported unit: " + unit);
    }

    public static float numToPt(String num) throws NumberFormatException {
        Matcher matcher = sizePattern.matcher(num.toLowerCase().replaceAll(" ", ""));
        if (matcher.matches()) {
            String n = matcher.group(1);
            String u = matcher.group(2);
            return numToPt(Float.parseFloat(n), u);
        }
        throw new NumberFormatException("Unsupported value: " + num);
    }

    public static PDRectangle pageSizeToRect(String pageSize) {
        if (pageSize == null || pageSize.isEmpty()) {
            return null;
        }

        // Try standard sizes
        if ("letter".equalsIgnoreCase(pageSize)) {
            return PDRectangle.LETTER;
        }
        if ("legal".equalsIgnoreCase(pageSize)) {
            return PDRectangle.LEGAL;
        }
        if ("A0".equalsIgnoreCase(pageSize)) {
            return PDRectangle.A0;
        }
        if ("A1".equalsIgnoreCase(pageSize)) {
            return PDRectangle.A1;
        }
        if ("A2".equalsIgnoreCase(pageSize)) {
            return PDRectangle.A2;
        }
        if ("A3".equalsIgnoreCase(pageSize)) {
            return PDRectangle.A3;
        }
        if ("A4".equalsIgnoreCase(pageSize)) {
            return PDRectangle.A4;
        }
        if ("A5".equalsIgnoreCase(pageSize)) {
            return PDRectangle.A5;
        }
        if ("A6".equalsIgnoreCase(pageSize)) {
            return PDRectangle.A6;
        }

        // Try width x height format
        Matcher matcher = pageSizePattern.matcher(pageSize.toLowerCase().replaceAll(" ", ""));
        if (matcher.matches()) {
            String w = matcher.group(1); // width
            String wUnit = matcher.group(2); // width unit
            String h = matcher.group(3); // height
            String hUnit = matcher.group(4); // height unit

            // A side without a unit borrows the other side's, so 8.5x11in gives 612 by 792 pt,
            // while 210x297 is read as millimetres, about 595.3 by 841.9 pt.
            float wpt = numToPt(Float.parseFloat(w), wUnit == null ? hUnit : wUnit);
            float hpt = numToPt(Float.parseFloat(h), hUnit == null ? wUnit : hUnit);
            return new PDRectangle(clampPageSide(wpt), clampPageSide(hpt));
        }

        return null;
    }

    public static PDRectangle pageSizeToRect(String pageSize, PDRectangle defaultValue) {
        try {
            PDRectangle rect = pageSizeToRect(pageSize);
            return rect == null ? defaultValue : rect;
        } catch (Exception e) {
            // Also catches the NumberFormatException parseFloat throws for inputs like 1..2x3 that
            // the pattern accepts.
            return defaultValue;
        }
    }

}
