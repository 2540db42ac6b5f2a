/*
 * Builds the SVG document for one page and returns it as UTF-8 bytes. The page size in points sets
 * the viewBox, so one user unit is one point. Font faces and clip paths go into defs first,
 * because later elements refer to them by id. Two layouts follow. With a non-empty raster, the
 * raster is drawn as a full-page background and the text runs are drawn over it. Without one,
 * images, vector paths and runs are merged in content-stream order, and white fills that hide
 * nothing are left out. Link rectangles come last, and the remaining helpers format numbers,
 * colours and escaped text.
 */
package org.brarilio.tools.commons.pdf2svg;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compose the SVG document for one page: text runs in the chosen font mode,
 * either over a raster image layer or merged with images and vector paths,
 * followed by link anchors.
 */
final class SvgPageWriter {

  /**
   * Every member is static, so the class is never instantiated.
   */
  private SvgPageWriter() {
  }

  /**
   * A null or empty raster selects the merged vector layout, and fonts may be null. Each branch
   * sorts by seq with the stable List.sort, so items with equal seq keep the order they were added
   * in.
   */
  static byte[] write(PageTextExtractor.PageExtract ex, byte[] raster, String rasterExt,
      Pdf2SvgOptions opts, Map<Integer, SvgFontSubsetter.Result> fonts) {
    StringBuilder sb = new StringBuilder(4096);
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
    sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" ");
    // For example, a 612 by 792 page gives the viewBox "0 0 612 792" with width "612pt", which
    // keeps page coordinates in points.
    sb.append("viewBox=\"0 0 ").append(n(ex.widthPt)).append(' ').append(n(ex.heightPt)).append("\" ");
    sb.append("width=\"").append(n(ex.widthPt)).append("pt\" height=\"").append(n(ex.heightPt))
        .append("pt\">");

    appendFontFaces(sb, fonts);
    appendClipDefs(sb, ex);
    if (raster != null && raster.length > 0) {
      appendRasterBackground(sb, raster, rasterExt, ex.widthPt, ex.heightPt);
      // Text runs over the image, in content-stream order.
      List<PosRun> runs = new ArrayList<>(ex.runs);
      runs.sort((a, b) -> Integer.compare(a.seq, b.seq));
      for (PosRun r : runs) {
        appendRun(sb, r, opts, fonts);
      }
    } else {
      // Single z-axis: vector paths, embedded images and text runs merged and
      // emitted in content-stream order, so later content draws over earlier
      // content.
      Set<VectorPath> drop = invisibleWhiteFills(ex);
      // The drop set is worked out from every image, run and path before anything is emitted.
      List<Object> items = new ArrayList<>(ex.images.size() + ex.vectorPaths.size() + ex.runs.size());
      items.addAll(ex.images);
      items.addAll(ex.vectorPaths);
      items.addAll(ex.runs);
      // With equal seq values, the stable sort keeps images before paths and paths before runs,
      // which is the order of the addAll calls.
      items.sort((a, b) -> Integer.compare(seqOf(a), seqOf(b)));
      for (Object it : items) {
        if (it instanceof PosImage im) {
          appendImage(sb, im);
        } else if (it instanceof VectorPath vp) {
          if (!drop.contains(vp)) {
            appendPath(sb, vp);
          }
        } else {
          // Anything that is neither an image nor a path must be a PosRun, or this cast throws
          // ClassCastException.
          appendRun(sb, (PosRun) it, opts, fonts);
        }
      }
    }
    // Links are appended after all page content, so their transparent rectangles lie above
    // everything drawn before them.
    for (Link l : ex.links) {
      appendLink(sb, l);
    }

    sb.append("</svg>");
    // The bytes are encoded as UTF-8 to match the encoding declared in the XML prolog.
    return sb.toString().getBytes(StandardCharsets.UTF_8);
  }

  private static void appendLink(StringBuilder sb, Link l) {
    // A link is skipped when it has no href, a non-positive width or height, or a script-capable
    // scheme.
    if (l.href == null || l.href.isEmpty() || l.width <= 0 || l.height <= 0
        || isScriptUri(l.href)) {
      return;
    }
    sb.append("<a xlink:href=\"").append(esc(l.href)).append("\" target=\"_blank\">")
        .append("<rect x=\"").append(n(l.x)).append("\" y=\"").append(n(l.y))
        .append("\" width=\"").append(n(l.width)).append("\" height=\"").append(n(l.height))
        .append("\" fill=\"transparent\"/></a>");
  }

  /**
   * True for URIs whose scheme runs script or inline content when followed
   * (spaces and control chars are ignored, as browsers do).
   */
  private static boolean isScriptUri(String href) {
    // The loop keeps only characters above 0x20, so "Java Script:x" becomes "javascript:x" and is
    // caught.
    StringBuilder b = new StringBuilder(href.length());
    for (int i = 0; i < href.length(); i++) {
      char ch = href.charAt(i);
      if (ch > 0x20) {
        b.append(ch);
      }
    }
    // Locale.ROOT makes the lower-casing independent of the default locale.
    String s = b.toString().toLowerCase(Locale.ROOT);
    return s.startsWith("javascript:") || s.startsWith("vbscript:") || s.startsWith("data:");
  }

  private static void appendClipDefs(StringBuilder sb, PageTextExtractor.PageExtract ex) {
    if (ex.clipDefs.isEmpty()) {
      return;
    }
    sb.append("<defs>");
    // Each key becomes a clipPath id that appendPath refers to as url(#clipId). The path data is
    // written as it is.
    for (Map.Entry<String, String> e : ex.clipDefs.entrySet()) {
      sb.append("<clipPath id=\"").append(e.getKey()).append("\"><path d=\"")
          .append(e.getValue()).append("\"/></clipPath>");
    }
    sb.append("</defs>");
  }

  private static void appendFontFaces(StringBuilder sb, Map<Integer, SvgFontSubsetter.Result> fonts) {
    if (fonts == null || fonts.isEmpty()) {
      return;
    }
    sb.append("<defs><style>");
    for (Map.Entry<Integer, SvgFontSubsetter.Result> e : fonts.entrySet()) {
      // Key k becomes the family 'fk' (key 3 gives 'f3'), which is the same name appendEmbedText
      // writes. The subset sfnt bytes are inlined as a base64 data URL.
      sb.append("@font-face{font-family:'f").append(e.getKey()).append("';src:url(data:font/ttf;base64,")
          .append(Base64.getEncoder().encodeToString(e.getValue().sfnt())).append(") format(\"truetype\");}");
    }
    sb.append("</style></defs>");
  }

  private static void appendRun(StringBuilder sb, PosRun r, Pdf2SvgOptions opts,
      Map<Integer, SvgFontSubsetter.Result> fonts) {
    boolean hasText = r.text != null && !r.text.isEmpty();
    // EMBED only applies when a face exists for fontId and codes is present. Otherwise EMBED falls
    // through to substitute text, and so does OUTLINE without glyphPathD, in visible form.
    if (opts.fontMode == Pdf2Svg.FontMode.EMBED && fonts != null && r.fontId >= 0
        && r.codes != null && fonts.containsKey(r.fontId)) {
      appendEmbedText(sb, r, fonts.get(r.fontId));
      return;
    }
    if (opts.fontMode == Pdf2Svg.FontMode.OUTLINE && r.glyphPathD != null) {
      // Invisible runs paint no outline.
      if (!r.invisible) {
        sb.append("<path d=\"").append(r.glyphPathD).append("\" fill=\"")
            .append(hex(r.colorRgb)).append("\"/>");
      }
      // Also emit real text so it stays selectable/searchable.
      if (hasText) {
        // Passing true draws this text fully transparent, so the outline stays the only visible
        // ink.
        appendSubstituteText(sb, r, true);
      }
      return;
    }
    if (hasText) {
      appendSubstituteText(sb, r, false);
    }
  }

  /** Real text with an embedded subsetted TTF. */
  private static void appendEmbedText(StringBuilder sb, PosRun r, SvgFontSubsetter.Result face) {
    // Codes without a mapping, or mapped to a non-positive code point, are dropped. If none
    // remain, the run emits nothing, with no substitute fallback.
    String emit = mapEmit(r.codes, face.codeToEmit());
    if (emit.isEmpty()) {
      return;
    }
    sb.append("<text ");
    appendPosition(sb, r);
    sb.append("font-family=\"'f").append(r.fontId).append("', ").append(generic(r.fontGeneric))
        .append("\" font-size=\"").append(n(r.fontSizePt)).append("\" ");
    if (r.invisible) {
      // Invisible runs are still written as zero-opacity text, so they remain selectable.
      sb.append("fill=\"#000000\" fill-opacity=\"0\" ");
    } else {
      sb.append("fill=\"").append(hex(r.colorRgb)).append("\" ");
    }
    // Stretch multi-character runs to the run width.
    if (r.width > 0.5 && emit.length() > 1) {
      sb.append("textLength=\"").append(n(r.width)).append("\" lengthAdjust=\"spacingAndGlyphs\" ");
    }
    sb.append("xml:space=\"preserve\">").append(esc(emit)).append("</text>");
  }

  /** Map char codes to the code points the embedded face renders. */
  private static String mapEmit(List<Integer> codes, Map<Integer, Integer> codeToEmit) {
    StringBuilder b = new StringBuilder(codes.size());
    for (int code : codes) {
      Integer cp = codeToEmit.get(code);
      if (cp != null && cp > 0) {
        // appendCodePoint writes supplementary code points as surrogate pairs.
        b.appendCodePoint(cp);
      }
    }
    return b.toString();
  }

  /** Text rendered in a named font-stack font (substitute). */
  private static void appendSubstituteText(StringBuilder sb, PosRun r, boolean forceInvisible) {
    sb.append("<text ");
    appendPosition(sb, r);
    // A null fontFamily escapes to "", which gives the family "''" followed by the generic
    // fallback.
    sb.append("font-family=\"'").append(esc(r.fontFamily)).append("', ").append(generic(r.fontGeneric))
        .append("\" font-size=\"").append(n(r.fontSizePt)).append("\" ");
    if (r.bold) {
      sb.append("font-weight=\"bold\" ");
    }
    if (r.italic) {
      sb.append("font-style=\"italic\" ");
    }
    if (forceInvisible || r.invisible) {
      sb.append("fill=\"#000000\" fill-opacity=\"0\" ");
    } else {
      sb.append("fill=\"").append(hex(r.colorRgb)).append("\" ");
    }
    // The caller only passes runs whose text is non-empty, so r.text is not null here.
    if (r.width > 0.5 && r.text.length() > 1) {
      sb.append("textLength=\"").append(n(r.width)).append("\" lengthAdjust=\"spacingAndGlyphs\" ");
    }
    sb.append("xml:space=\"preserve\">").append(esc(r.text)).append("</text>");
  }

  private static void appendPosition(StringBuilder sb, PosRun r) {
    // Upright runs use plain x and y. Other runs carry the glyph matrix with (x, y) as the
    // translation and draw at the origin, so rotation and scaling pivot on the baseline start.
    // Coefficients keep 5 decimals and the translation keeps 2.
    if (r.isUpright()) {
      sb.append("x=\"").append(n(r.x)).append("\" y=\"").append(n(r.y)).append("\" ");
    } else {
      sb.append("transform=\"matrix(").append(m(r.a)).append(',').append(m(r.b)).append(',')
          .append(m(r.c)).append(',').append(m(r.d)).append(',').append(n(r.x)).append(',')
          .append(n(r.y)).append(")\" x=\"0\" y=\"0\" ");
    }
  }

  private static String generic(String g) {
    // Any other value, including null, becomes sans-serif.
    return ("serif".equals(g) || "monospace".equals(g)) ? g : "sans-serif";
  }

  /** Raster background: an SVG &lt;image&gt; data URI covering the whole page. */
  private static void appendRasterBackground(StringBuilder sb, byte[] data, String ext,
      double w, double h) {
    // Anything other than jpg or jpeg, null included, is labelled image/png.
    String mime = ("jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext))
        ? "image/jpeg" : "image/png";
    // preserveAspectRatio="none" stretches the raster to exactly the page size.
    sb.append("<image x=\"0\" y=\"0\" width=\"").append(n(w)).append("\" height=\"")
        .append(n(h)).append("\" preserveAspectRatio=\"none\" xlink:href=\"data:")
        .append(mime).append(";base64,").append(Base64.getEncoder().encodeToString(data))
        .append("\"/>");
  }

  private static void appendImage(StringBuilder sb, PosImage im) {
    // This check runs before the skewed branch, so a skewed image also needs positive width and
    // height.
    if (im.data == null || im.data.length == 0 || im.width <= 0 || im.height <= 0) {
      return;
    }
    String mime = ("jpg".equalsIgnoreCase(im.ext) || "jpeg".equalsIgnoreCase(im.ext))
        ? "image/jpeg" : "image/png";
    if (im.skewed) {
      // Skewed placement: a unit-square image carrying the full matrix as its
      // transform.
      sb.append("<image width=\"1\" height=\"1\" preserveAspectRatio=\"none\" transform=\"matrix(")
          .append(m(im.a)).append(',').append(m(im.b)).append(',')
          .append(m(im.c)).append(',').append(m(im.d)).append(',')
          .append(m(im.e)).append(',').append(m(im.f))
          .append(")\" xlink:href=\"data:").append(mime).append(";base64,")
          .append(Base64.getEncoder().encodeToString(im.data)).append("\"/>");
      return;
    }
    sb.append("<image x=\"").append(n(im.x)).append("\" y=\"").append(n(im.y))
        .append("\" width=\"").append(n(im.width)).append("\" height=\"").append(n(im.height))
        .append("\" preserveAspectRatio=\"none\" xlink:href=\"data:")
        .append(mime).append(";base64,").append(Base64.getEncoder().encodeToString(im.data))
        .append("\"/>");
  }

  private static void appendPath(StringBuilder sb, VectorPath vp) {
    // A negative fill and a negative stroke both mean "none", so a path with neither is omitted.
    if (vp.d == null || vp.d.isEmpty() || (vp.fillRgb < 0 && vp.strokeRgb < 0)) {
      return;
    }
    sb.append("<path d=\"").append(vp.d).append("\" fill=\"")
        .append(vp.fillRgb >= 0 ? hex(vp.fillRgb) : "none").append("\"");
    if (vp.clipId != null) {
      sb.append(" clip-path=\"url(#").append(vp.clipId).append(")\"");
    }
    // Opacity is written only below 1, and only when there is a fill, so the default opaque case
    // stays short.
    if (vp.fillRgb >= 0 && vp.fillAlpha < 1.0) {
      sb.append(" fill-opacity=\"").append(n(vp.fillAlpha)).append("\"");
    }
    if (vp.fillRgb >= 0 && vp.evenOdd) {
      sb.append(" fill-rule=\"evenodd\"");
    }
    if (vp.strokeRgb >= 0) {
      // A non-positive stroke width falls back to 0.5 pt, so a width of 0 is drawn 0.5 wide.
      double wdt = vp.strokeWidthPt > 0 ? vp.strokeWidthPt : 0.5;
      sb.append(" stroke=\"").append(hex(vp.strokeRgb)).append("\" stroke-width=\"")
          .append(n(wdt)).append("\"");
      if (vp.strokeAlpha < 1.0) {
        sb.append(" stroke-opacity=\"").append(n(vp.strokeAlpha)).append("\"");
      }
    }
    sb.append("/>");
  }

  /**
   * White, unstroked fills whose bounds overlap no earlier coloured content
   * (embedded images, text runs, non-white fills or stroked paths). Drawn on the blank
   * page they show nothing, so they are left out.
   */
  private static Set<VectorPath> invisibleWhiteFills(PageTextExtractor.PageExtract ex) {
    Set<VectorPath> drop = new HashSet<>();
    List<double[]> colouredBounds = new ArrayList<>();
    List<Integer> colouredSeq = new ArrayList<>();
    for (PosImage im : ex.images) {
      // Image bounds are axis-aligned boxes built from x, y, width and height, even for skewed
      // images.
      colouredBounds.add(new double[]{im.x, im.y, im.x + im.width, im.y + im.height});
      colouredSeq.add(im.seq);
    }
    for (PosRun r : ex.runs) {
      // Text counts as coloured; an upright run spans one font size either side of its baseline,
      // any other run is taken to span the whole page.
      double[] tb = r.isUpright()
          ? new double[]{r.x, r.y - r.fontSizePt, r.x + r.width, r.y + r.fontSizePt}
          : new double[]{0, 0, ex.widthPt, ex.heightPt};
      // For example, an upright run at x=10, y=100, font size 12 and width 50 gives the box [10,
      // 88, 60, 112].
      colouredBounds.add(tb);
      colouredSeq.add(r.seq);
    }
    for (VectorPath vp : ex.vectorPaths) {
      // A path counts as coloured if it has a non-white fill or any stroke. Paths whose d gives no
      // bounding box are not recorded.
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
      // Only filled, white, unstroked paths are candidates for dropping.
      if (vp.fillRgb < 0 || !isWhite(vp.fillRgb) || vp.strokeRgb >= 0) {
        continue;
      }
      double[] b = bboxOf(vp.d);
      if (b == null) {
        continue;
      }
      boolean coversSomething = false;
      for (int i = 0; i < colouredBounds.size(); i++) {
        // Only content with a strictly smaller seq counts, since only earlier content can lie
        // beneath this fill.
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
    // A colour is white when each channel is at least 250. 0xFAFAFA counts as white, and 0xF9FFFF
    // does not.
    return ((rgb >> 16) & 0xFF) >= 250 && ((rgb >> 8) & 0xFF) >= 250 && (rgb & 0xFF) >= 250;
  }

  private static boolean overlaps(double[] a, double[] b) {
    // Boxes are [minX, minY, maxX, maxY]. The comparisons are strict, so boxes that only share an
    // edge do not overlap.
    return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
  }

  /** Bounding box of the numbers in a path, read as alternating x/y values. */
  private static double[] bboxOf(String d) {
    if (d == null || d.isEmpty()) {
      return null;
    }
    // NUM matches forms like "12" or "-3.5". Every match is taken as a coordinate, alternating x
    // then y.
    Matcher mm = NUM.matcher(d);
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    boolean x = true;
    int cnt = 0;
    while (mm.find()) {
      double v = Double.parseDouble(mm.group());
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
    // For example, "M 10 20 L 30 5" gives [10, 5, 30, 20]. With fewer than 4 numbers the result is
    // null, so that path is neither counted as coloured nor dropped.
    return cnt >= 4 ? new double[]{minX, minY, maxX, maxY} : null;
  }

  private static final Pattern NUM =
      Pattern.compile("-?\\d+(?:\\.\\d+)?");

  /** Content-stream sequence number of a draw item, for z-axis ordering. */
  private static int seqOf(Object o) {
    if (o instanceof PosImage im) {
      return im.seq;
    }
    if (o instanceof VectorPath vp) {
      return vp.seq;
    }
    // Anything that is neither an image nor a path is cast to PosRun.
    return ((PosRun) o).seq;
  }

  private static String hex(int rgb) {
    // Only the low 24 bits are kept and printed as uppercase hex, so 255 gives "#0000FF".
    return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
  }

  /** Format a coordinate: integers stay clean, no trailing noise. */
  private static String n(double v) {
    // Values within 0.005 of an integer print as that integer, so 12.003 gives "12" and -0.004
    // gives "0". Others get two decimals with trailing zeros trimmed, so 12.5 gives "12.5".
    if (Math.abs(v - Math.rint(v)) < 0.005) {
      return Long.toString(Math.round(v));
    }
    return trim(String.format(Locale.ROOT, "%.2f", v));
  }

  private static String m(double v) {
    // Five decimals keep matrix coefficients such as 0.70711 accurate.
    return trim(String.format(Locale.ROOT, "%.5f", v));
  }

  private static String trim(String s) {
    // Trimming only happens after a dot, so "100" is never cut down to "1". "-0.00" becomes "-0"
    // and is then normalised to "0".
    if (s.contains(".")) {
      s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
    }
    return "-0".equals(s) ? "0" : s;
  }

  private static String esc(String s) {
    // Null gives an empty string. C0 controls other than tab, LF and CR are dropped, and the five
    // markup characters are escaped so the result is valid in both attributes and text.
    if (s == null) {
      return "";
    }
    StringBuilder b = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (ch < 0x20 && ch != '\t' && ch != '\n' && ch != '\r') {
        continue; // XML-illegal control char
      }
      switch (ch) {
        case '&':
          b.append("&amp;");
          break;
        case '<':
          b.append("&lt;");
          break;
        case '>':
          b.append("&gt;");
          break;
        case '"':
          b.append("&quot;");
          break;
        case '\'':
          b.append("&#39;");
          break;
        default:
          b.append(ch);
          break;
      }
    }
    return b.toString();
  }
}
