package org.brarilio.tools.commons.pdf2html;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Pool of CSS classes for text styles. Repeating style combinations (font, size, colour) are
 * deduplicated into shared class names; the collected classes are emitted as CSS text.
 */
final class StyleClassPool {

    /** declaration without class name -> assigned class name (insertion-ordered). */
    private final Map<String, String> declToClass = new LinkedHashMap<>();

    /**
     * Class name for a text style combination.
     *
     * @param font font resource (supplies {@code font-family}/{@code font-weight/style}).
     * @param fontEmPx font size in CSS pixels.
     * @param colorRgb RGB colour (ignored when {@code invisible=true}).
     * @param alpha 0..255 opacity (only {@code <255} renders as {@code color:rgba(...)}; fully
     *        opaque -&gt; {@code color:#rrggbb} for compactness).
     * @param invisible invisible text -&gt; {@code color:transparent}.
     * @return the class name (without leading dot).
     */
    String classFor(final FontResource font, final double fontEmPx, final int colorRgb, final int alpha,
            final boolean invisible) {
        final StringBuilder d = new StringBuilder();
        // The declaration string is the dedup key, so any change in formatting, such as fmt
        // rounding, decides which styles share a class.
        d.append("font-family:").append(font.familyCss);
        d.append(";font-size:").append(fmt(fontEmPx)).append("px");
        if (!"normal".equals(font.weight)) {
            d.append(";font-weight:").append(font.weight);
        }
        if (!"normal".equals(font.style)) {
            d.append(";font-style:").append(font.style);
        }
        d.append(";color:").append(invisible ? "transparent" : color(colorRgb, alpha));

        final String decl = d.toString();
        // The name is taken from the map size before insertion, so classes are numbered c0, c1,
        // ... in order of first use and identical declarations share one name.
        return declToClass.computeIfAbsent(decl, k -> "c" + declToClass.size());
    }

    /** Emits all collected classes as CSS text. */
    String emitCss() {
        final StringBuilder sb = new StringBuilder();
        for (final Map.Entry<String, String> e : declToClass.entrySet()) {
            sb.append('.').append(e.getValue()).append('{').append(e.getKey()).append("}\n");
        }
        return sb.toString();
    }

    /** Text colour CSS: opaque -> {@code #rrggbb}, translucent -> {@code rgba(r,g,b,a)}. */
    private static String color(final int rgb, final int alpha) {
        if (alpha >= 255) {
            // Only the low 24 bits are used; with a 255 alpha, 0x12AB34 becomes #12ab34.
            return String.format(Locale.ROOT, "#%06x", rgb & 0xFFFFFF);
        }
        return String.format(Locale.ROOT, "rgba(%d,%d,%d,%s)",
                (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, fmt(Math.max(0, Math.min(255, alpha)) / 255.0));
    }

    /** Formats with 2 decimal places minus trailing zeros. */
    static String fmt(final double v) {
        String s = String.format(Locale.ROOT, "%.2f", v);
        if (s.contains(".")) {
            // Trailing zeros and then a bare point are dropped; 12.50 becomes 12.5 and 3.00
            // becomes 3.
            s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return s;
    }
}
