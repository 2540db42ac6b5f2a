package org.brarilio.tools.commons.pdf2docx;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rebuilds the page's vector shapes and images as a single SVG that can be
 * embedded as a vector picture. Vector paths stay vectors, and the result is
 * transparent wherever nothing is drawn.
 *
 * The SVG's coordinate space is PDF points with a top-left origin, matching the
 * positions on {@link PageTextExtractor.PageExtract}. Images on the page are
 * embedded too, so no separate image pass is needed.
 *
 * Every element keeps its own absolute coordinates, so geometry is preserved.
 */
final class SvgBuilder {
    private SvgBuilder() {
    }

    /**
     * Returns SVG bytes for a page's vector shapes + images, or null if the page
     * has none (or has too many thick strokes). Elements are emitted in the original
     * PDF stacking order ({@code seq}).
     */
    static byte[] build(PageTextExtractor.PageExtract ex) {
        if (ex.vectorPaths.isEmpty() && ex.images.isEmpty()) {
            return null;
        }
        // A page with more than a few thick stroked paths is not rebuilt as an SVG.
        int thickStrokes = 0;
        for (VectorPath vp : ex.vectorPaths) {
            // A negative strokeRgb means the path is not stroked.
            if (vp.strokeRgb >= 0 && vp.strokeWidthPt > 6.0) {
                thickStrokes++;
            }
        }
        // Up to five strokes wider than 6pt are tolerated; the sixth gives null.
        if (thickStrokes > 5) {
            return null;
        }
        Set<VectorPath> drop = invisibleWhiteFills(ex);
        StringBuilder sb = new StringBuilder(4096);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" ");
        // The viewBox equals the page size in points, so one SVG unit is one point.
        sb.append("viewBox=\"0 0 ").append(n(ex.widthPt)).append(' ').append(n(ex.heightPt)).append("\" ");
        sb.append("width=\"").append(n(ex.widthPt)).append("pt\" height=\"").append(n(ex.heightPt)).append("pt\">");
        // Interleave vector paths and images in original PDF stacking order, skipping
        // the invisible white fills.
        List<Object> items = new ArrayList<>();
        items.addAll(ex.images);
        items.addAll(ex.vectorPaths);
        // Images are added first, so with a stable sort an image and a path with equal seq keep
        // the image underneath.
        items.sort((a, b) -> Integer.compare(seqOf(a), seqOf(b)));
        for (Object it : items) {
            if (it instanceof PosImage im) {
                appendImage(sb, im);
            } else if (drop.contains(it)) {
                continue;   // invisible white fill — don't paint an opaque white box
            } else {
                appendPath(sb, (VectorPath) it);
            }
        }
        sb.append("</svg>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Rebuilds a figure as a compact standalone SVG for the region
     * {@code (fx, fy, fw, fh)}: its vector paths plus its embedded images, drawn in
     * page user units, with the region's own white painted first so the picture is
     * opaque. Returns null when the region has no vector content to rebuild.
     */
    static byte[] buildFigure(PageTextExtractor.PageExtract ex, double fx, double fy, double fw, double fh) {
        // The region is held as {minX,minY,maxX,maxY} to match bboxOf and overlaps.
        double[] region = {fx, fy, fx + fw, fy + fh};
        // Judge by the figure's own vector content: only a painted path overlapping the
        // region counts.
        boolean any = false;
        for (VectorPath vp : ex.vectorPaths) {
            // Unpainted paths (no fill, no stroke) cannot make a figure worth rebuilding.
            if (vp.strokeRgb < 0 && vp.fillRgb < 0) {
                continue;
            }
            double[] b = bboxOf(vp.d);
            if (b != null && overlaps(b, region)) {
                any = true;
                break;
            }
        }
        if (!any) {
            return null;
        }
        // Invisible white fills are dropped rather than painted as opaque white
        // rectangles.
        Set<VectorPath> drop = invisibleWhiteFills(ex);
        StringBuilder sb = new StringBuilder(4096);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        // The viewBox starts at the region's corner, so elements keep their page coordinates and
        // anything outside the region is clipped.
        sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" viewBox=\"")
          .append(n(fx)).append(' ').append(n(fy)).append(' ').append(n(fw)).append(' ').append(n(fh))
          .append("\" width=\"").append(n(fw)).append("pt\" height=\"").append(n(fh)).append("pt\">");
        // White backdrop for the region.
        sb.append("<rect x=\"").append(n(fx)).append("\" y=\"").append(n(fy)).append("\" width=\"")
          .append(n(fw)).append("\" height=\"").append(n(fh)).append("\" fill=\"#ffffff\"/>");
        List<Object> items = new ArrayList<>();
        for (PosImage im : ex.images) {
            // Images are kept whenever they overlap the region, even partly; they are not cropped.
            if (overlaps(new double[]{im.x, im.y, im.x + im.width, im.y + im.height}, region)) {
                items.add(im);
            }
        }
        for (VectorPath vp : ex.vectorPaths) {
            if (drop.contains(vp)) {
                continue;
            }
            // Paths whose coordinates cannot be boxed are left out of the figure.
            double[] b = bboxOf(vp.d);
            if (b != null && overlaps(b, region)) {
                items.add(vp);
            }
        }
        items.sort((a, b) -> Integer.compare(seqOf(a), seqOf(b)));
        for (Object it : items) {
            if (it instanceof PosImage im) {
                appendImage(sb, im);
            } else {
                appendPath(sb, (VectorPath) it);
            }
        }
        // Redraw the visible text runs whose centre lies in the region on top, so the
        // labels stay text in the figure.
        for (PosRun r : ex.runs) {
            if (r.text == null || r.text.isBlank() || r.invisible) {
                continue;
            }
            // The horizontal centre is tested, but the vertical test uses r.y itself, so a run is
            // kept by its baseline position.
            double cx = (r.x + r.right()) / 2.0;
            if (cx < fx || cx > region[2] || r.y < fy || r.y > region[3]) {
                continue;
            }
            appendText(sb, r);
        }
        sb.append("</svg>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Emits a text run as an SVG {@code <text>}, passing the font family, weight,
     * style and colour through.
     */
    private static void appendText(StringBuilder sb, PosRun r) {
        sb.append("<text x=\"").append(n(r.x)).append("\" y=\"").append(n(r.y))
          .append("\" font-size=\"").append(n(r.fontSizePt)).append("\"");
        if (r.fontFamily != null && !r.fontFamily.isBlank()) {
            sb.append(" font-family=\"").append(escXml(r.fontFamily)).append("\"");
        }
        if (r.bold) {
            sb.append(" font-weight=\"bold\"");
        }
        if (r.italic) {
            sb.append(" font-style=\"italic\"");
        }
        // Fit the rebuilt string to the run's original PDF width.
        if (r.width > 1.0 && r.text != null && r.text.trim().length() > 1) {
            sb.append(" textLength=\"").append(n(r.width)).append("\" lengthAdjust=\"spacingAndGlyphs\"");
        }
        sb.append(" fill=\"").append(hex(r.colorRgb)).append("\">")
          .append(escXml(r.text)).append("</text>");
    }

    /**
     * Escapes the characters that would break element content or a double-quoted attribute;
     * apostrophes pass through because attributes here use double quotes.
     */
    private static String escXml(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * The white-filled, unstroked vector paths that cover nothing coloured (no image,
     * no coloured fill, no stroke) painted before them. They are dropped rather than
     * painted as rectangles.
     */
    private static Set<VectorPath> invisibleWhiteFills(PageTextExtractor.PageExtract ex) {
        Set<VectorPath> drop = new HashSet<>();
        List<double[]> colouredBounds = new ArrayList<>();
        List<Integer> colouredSeq = new ArrayList<>();
        for (PosImage im : ex.images) {
            colouredBounds.add(new double[]{im.x, im.y, im.x + im.width, im.y + im.height});
            colouredSeq.add(im.seq);
        }
        for (VectorPath vp : ex.vectorPaths) {
            // Any stroke makes a path coloured, even a white one, while a fill counts only when it
            // is not near-white.
            boolean coloured = (vp.fillRgb >= 0 && !isWhite(vp.fillRgb)) || vp.strokeRgb >= 0;
            if (coloured) {
                double[] b = bboxOf(vp.d);
                if (b != null) {
                    colouredBounds.add(b);
                    colouredSeq.add(vp.seq);
                }
            }
        }
        for (VectorPath vp : ex.vectorPaths) {
            // Only a white fill without stroke is a candidate; it is kept when it
            // overlaps something coloured that was painted before it.
            if (vp.fillRgb < 0 || !isWhite(vp.fillRgb) || vp.strokeRgb >= 0) {
                continue;
            }
            double[] b = bboxOf(vp.d);
            if (b == null) {
                continue;
            }
            boolean coversSomething = false;
            for (int i = 0; i < colouredBounds.size(); i++) {
                // Only coloured things painted earlier count; a white fill drawn under a later
                // shape covers nothing and is dropped.
                if (colouredSeq.get(i) < vp.seq && overlaps(b, colouredBounds.get(i))) {
                    coversSomething = true;
                    break;
                }
            }
            if (!coversSomething) {
                drop.add(vp);
            }
        }
        return drop;
    }

    private static boolean isWhite(int rgb) {
        // Near-white counts as white: each channel must be at least 250, so 0xFAFAFA qualifies and
        // 0xF9FFFF does not.
        return ((rgb >> 16) & 0xff) >= 250 && ((rgb >> 8) & 0xff) >= 250 && (rgb & 0xff) >= 250;
    }

    private static boolean overlaps(double[] a, double[] b) {
        // Strict comparisons, so boxes that only share an edge do not overlap; both arrays are
        // {minX,minY,maxX,maxY}.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** Bounding box {minX,minY,maxX,maxY} of a path's coordinates, or null if it has fewer than four numbers. */
    private static double[] bboxOf(String d) {
        if (d == null || d.isEmpty()) {
            return null;
        }
        Matcher m = NUM.matcher(d);
        // Start at the extremes so the first coordinate read always replaces them; a path with
        // fewer than four numbers never reaches the returned box.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        // Numbers are taken strictly in alternating x,y order, so a path command carrying a single
        // number (such as an arc flag or an H/V operand) shifts every later pair.
        boolean x = true;
        int cnt = 0;
        while (m.find()) {
            double v = Double.parseDouble(m.group());
            if (x) {
                minX = Math.min(minX, v);
                maxX = Math.max(maxX, v);
            } else {
                minY = Math.min(minY, v);
                maxY = Math.max(maxY, v);
            }
            x = !x;
            cnt++;
        }
        return cnt >= 4 ? new double[]{minX, minY, maxX, maxY} : null;
    }

    /**
     * Matches plain decimals only: no exponent, no leading dot and no plus sign, so "1e-3" reads
     * as two numbers and ".5" reads as "5".
     */
    private static final Pattern NUM = Pattern.compile("-?\\d+(?:\\.\\d+)?");

    private static int seqOf(Object o) {
        // Anything that is not a PosImage must be a VectorPath, or the cast throws.
        return o instanceof PosImage im ? im.seq : ((VectorPath) o).seq;
    }

    private static void appendPath(StringBuilder sb, VectorPath vp) {
        // A path with neither fill nor stroke would paint nothing, so no element is written.
        if (vp.d == null || vp.d.isEmpty() || (vp.fillRgb < 0 && vp.strokeRgb < 0)) {
            return;
        }
        sb.append("<path d=\"").append(vp.d).append("\" fill=\"")
          .append(vp.fillRgb >= 0 ? hex(vp.fillRgb) : "none").append("\"");
        // evenodd is written only for filled paths; SVG otherwise uses the nonzero rule.
        if (vp.fillRgb >= 0 && vp.evenOdd) {
            sb.append(" fill-rule=\"evenodd\"");
        }
        if (vp.strokeRgb >= 0) {
            // A zero or negative width falls back to 0.5pt so a stroked path never disappears.
            double w = vp.strokeWidthPt > 0 ? vp.strokeWidthPt : 0.5;
            sb.append(" stroke=\"").append(hex(vp.strokeRgb)).append("\" stroke-width=\"").append(n(w)).append("\"");
            appendDashArray(sb, vp);
        }
        sb.append("/>");
    }

    /**
     * Replays the dash pattern captured from the PDF graphics state so a dotted or
     * dashed stroke stays dotted/dashed; {@code stroke-dasharray} defaults to none.
     */
    private static void appendDashArray(StringBuilder sb, VectorPath vp) {
        if (vp.dashPt == null || vp.dashPt.length == 0) {
            return;
        }
        boolean any = false;
        for (double v : vp.dashPt) {
            // A NaN/infinite/negative value drops the dash pattern entirely, and so does
            // an all-zero pattern; the stroke then stays solid.
            if (!(v >= 0.0) || Double.isInfinite(v)) {
                return;
            }
            if (v > 0.0) {
                any = true;
            }
        }
        if (!any) {
            return;
        }
        sb.append(" stroke-dasharray=\"");
        for (int i = 0; i < vp.dashPt.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(n(vp.dashPt[i]));
        }
        sb.append('"');
    }

    private static void appendImage(StringBuilder sb, PosImage im) {
        // A zero or negative size skips the image before its bytes are fetched.
        byte[] data = (im.width <= 0 || im.height <= 0) ? null : im.bytes();
        if (data == null || data.length == 0) {
            return;
        }
        // Every extension other than jpg/jpeg is labelled PNG.
        String mime = ("jpg".equalsIgnoreCase(im.ext) || "jpeg".equalsIgnoreCase(im.ext))
                ? "image/jpeg" : "image/png";
        sb.append("<image x=\"").append(n(im.x)).append("\" y=\"").append(n(im.y))
          .append("\" width=\"").append(n(im.width)).append("\" height=\"").append(n(im.height))
          .append("\" preserveAspectRatio=\"none\" xlink:href=\"data:")
          .append(mime).append(";base64,").append(Base64.getEncoder().encodeToString(data)).append("\"/>");
    }

    /**
     * Only the low 24 bits are used, so any alpha or sign bits are dropped.
     */
    private static String hex(int rgb) {
        return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
    }

    /** Compact number formatting (no locale separators, trimmed trailing zeros). */
    private static String n(double v) {
        // Values within 0.005 of an integer print as that integer, for example 12.004 gives "12"
        // and -0.003 gives "0".
        if (Math.abs(v - Math.rint(v)) < 0.005) {
            return Long.toString(Math.round(v));
        }
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale, so the SVG
        // stays parseable.
        String s = String.format(Locale.ROOT, "%.2f", v);
        int i = s.length();
        // Trailing zeros are trimmed, then a bare dot: 3.10 gives "3.1" and 2.50 gives "2.5".
        while (i > 0 && s.charAt(i - 1) == '0') {
            i--;
        }
        if (i > 0 && s.charAt(i - 1) == '.') {
            i--;
        }
        return s.substring(0, i);
    }
}
