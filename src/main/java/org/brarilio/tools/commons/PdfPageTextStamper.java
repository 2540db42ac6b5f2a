package org.brarilio.tools.commons;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.IntUnaryOperator;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.tools.commons.misc.PdfaClaim;
import org.brarilio.tools.commons.pdfdistiller.LiberationFonts;
import org.brarilio.tools.commons.text.FontFallback;
import org.brarilio.tools.commons.text.IgnorableChars;
import org.brarilio.tools.commons.text.StampFont;

public class PdfPageTextStamper {

    public static final int POS_BOTTOM_LEFT = 0;
    public static final int POS_MIDDLE_LEFT = 1;
    public static final int POS_TOP_LEFT = 2;
    public static final int POS_BOTTOM_CENTER = 3;
    public static final int POS_MIDDLE_CENTER = 4;
    public static final int POS_TOP_CENTER = 5;
    public static final int POS_BOTTOM_RIGHT = 6;
    public static final int POS_MIDDLE_RIGHT = 7;
    public static final int POS_TOP_RIGHT = 8;
    public static final int POS_FILL = 9;

    public static final int ZPOS_BACKGROUND = 0;
    public static final int ZPOS_FOREGROUND = 1;

    protected PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);

    protected int position = POS_MIDDLE_CENTER;
    protected int zPosition = ZPOS_FOREGROUND;
    protected double angle = Double.NaN;
    protected String text = "PLEASE CHANGE";
    protected String internalText;
    protected double fontSize = 20;
    protected double alpha = 0.5;
    protected Color color = Color.RED;
    protected double spaceX = 0;
    protected double spaceY = 0;
    protected boolean visibleX;
    protected boolean visibleY;

    protected byte[] imageData;

    /**
     * Get used font.
     *
     * @return font
     */
    public PDFont getFont() {
        return this.font;
    }

    /**
     * Set used font.
     *
     * @param font font
     */
    public void setFont(PDFont font) {
        if (font != null) {
            this.font = font;
        }
    }

    /**
     * Get position.
     *
     * @return position
     */
    public int getPos() {
        return this.position;
    }

    /**
     * Set position.
     *
     * @param pos position
     */
    public void setPos(int pos) {
        this.position = pos;
    }

    /**
     * Set position by position name.
     *
     * @param name name
     */
    public void setPos(String name) {
        position = positionByName(name);
    }

    /**
     * Set z-index position.
     *
     * @param zpos z-index position
     */
    public void setZPos(int zpos) {
        this.zPosition = zpos;
    }

    /**
     * Set z-index position by name.
     *
     * @param name z-index position name
     */
    public void setZPos(String name) {
        zPosition = zPositionByName(name);
    }

    /**
     * Get angle.
     *
     * @return angle
     */
    public double getAngle() {
        return this.angle;
    }

    /**
     * Set angle
     *
     * @param angle angle
     */
    public void setAngle(double angle) {
        this.angle = angle;
    }

    /**
     * Get text
     *
     * @return text
     */
    public String getText() {
        return this.text;
    }

    /**
     * Set text.
     *
     * @param text text
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Target width of an image stamp as a percentage of the page width, 0-100.
     */
    protected double imageWidthPercent = 40;

    /**
     * Cached image XObject, for the document this stamper works with.
     */
    private PDImageXObject image;

    /**
     * Uses image instead of text for a stamp. The parameter contains image file data.
     *
     * @param data image file data
     */
    public void setImage(byte[] data) {
        this.imageData = data;
        this.image = null;
        this.layouts.clear();
    }

    /**
     * Sets image width as a percentage of the page width for an image stamp being added. E.g. 60 means
     * that a stamp width should be 60% of a page width.
     *
     * @param percent image width percent
     */
    public void setImageWidthPercent(double percent) {
        // Zero or negative values are ignored; anything above 100 is capped at the full page
        // width.
        if (percent > 0) {
            this.imageWidthPercent = Math.min(percent, 100.0);
        }
    }

    /**
     * Get font size
     *
     * @return font size
     */
    public double getFontSize() {
        return this.fontSize;
    }

    /**
     * Set font size.
     *
     * @param fontSize font size
     */
    public void setFontSize(double fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Get opacity
     *
     * @return opacity (0-1)
     */
    public double getAlpha() {
        return this.alpha;
    }

    /**
     * Set opacity.
     *
     * @param alpha opacity (0-1)
     */
    public void setAlpha(double alpha) {
        if (alpha > 1) {
            alpha = 1;
        }
        if (alpha < 0) {
            alpha = 0;
        }
        this.alpha = alpha;
    }


    /**
     * Get color
     *
     * @return color
     */
    public Color getColor() {
        return this.color;
    }

    /**
     * Set color
     *
     * @param color color
     */
    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Set color by a hex string (#RRGGBB or #RRGGBBAA) or by "rgb(255, 128, 64)" or "rgba(255, 128, 64, 0.5)".
     * The alpha setting is also applied if presented in the color string.
     *
     * @param str hex-string of color
     */
    public void setColor(String str) {
        if (str == null) {
            return;
        }

        int r = 0;
        int g = 0;
        int b = 0;
        int a = -1;

        try {
            if (str.startsWith("#")) {
                // A hex string shorter than 7 characters throws and is ignored, leaving colour and
                // alpha unchanged. Only an alpha of 8 hex digits also updates the opacity.
                r = Integer.parseInt(str.substring(1, 3), 16);
                g = Integer.parseInt(str.substring(3, 5), 16);
                b = Integer.parseInt(str.substring(5, 7), 16);
                if (str.length() > 7) {
                    a = Integer.parseInt(str.substring(7, 9), 16);
                }
                color = new Color(r, g, b);
                if (a >= 0) {
                    alpha = (double) a / 255.0;
                }
            } else if (str.startsWith("rgba")) {
                str = str.replace("rgba", "");
                str = str.replace("(", "");
                str = str.replace(")", "");
                StringTokenizer tokenizer = new StringTokenizer(str.trim(), ",");
                r = Integer.parseInt(tokenizer.nextToken().trim());
                g = Integer.parseInt(tokenizer.nextToken().trim());
                b = Integer.parseInt(tokenizer.nextToken().trim());
                // The alpha fraction is rounded to 0-255 and then used as opacity; for example,
                // 0.5 becomes 128, which gives 0.502.
                a = (int) (Double.parseDouble(tokenizer.nextToken().trim()) * 255.0 + 0.5);
                color = new Color(r, g, b);
                alpha = (double) a / 255.0;
            } else if (str.startsWith("rgb")) {
                str = str.replace("rgb", "");
                str = str.replace("(", "");
                str = str.replace(")", "");
                StringTokenizer tokenizer = new StringTokenizer(str.trim(), ",");
                r = Integer.parseInt(tokenizer.nextToken().trim());
                g = Integer.parseInt(tokenizer.nextToken().trim());
                b = Integer.parseInt(tokenizer.nextToken().trim());
                color = new Color(r, g, b);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Check and transform text.
     *
     * @param font font
     * @param text text
     * @return transformed text
     */
    public static String transformText(PDFont font, String text) {
        StringBuilder sb = new StringBuilder();

        StringBuilder sbc = new StringBuilder();

        // Each code point is tested alone; one the font cannot measure becomes "?", and
        // default-ignorable ones are dropped.
        for (int offset = 0; offset < text.length(); ) {
            sbc.setLength(0);

            int codePoint = text.codePointAt(offset);

            if (IgnorableChars.isDefaultIgnorable(codePoint)) {
                offset += Character.charCount(codePoint);
                continue;
            }

            sbc.appendCodePoint(codePoint);

            try {
                font.getStringWidth(sbc.toString());
                sb.appendCodePoint(codePoint);
            } catch (Exception e) {
                sb.append("?");
            }

            offset += Character.charCount(codePoint);
        }
        return sb.toString();
    }

    /**
     * Text rendering mode: glyphs (embedded or standard-14 fonts) or vector outlines.
     */
    public enum TextMode {
        TEXT,
        PATHS
    }

    protected TextMode textMode = TextMode.TEXT;

    /**
     * Font fallback. When set, the text is composited across these fonts instead of being drawn
     * with the single font.
     */
    protected FontFallback fontFallback;

    /**
     * Rendered (possibly composited) width, at the current font size, in text space units.
     */
    protected double textWidth;

    /**
     * Rendered height of the cap area, in text space units. For a multi-line text this is the
     * height of the whole block (all lines, including spacing).
     */
    protected double textCapHeight;

    /**
     * A stamp layout: the (transformed) text, the drawing form pre-built for it, and its metrics.
     */
    private static class Layout {
        String text;
        PDFormXObject form;
        double width;
        double capHeight;
        /**
         * True in case to faux bold strokes are used.
         */
        boolean stroked;
    }

    /**
     * Get text mode.
     *
     * @return text mode
     */
    public TextMode getTextMode() {
        return textMode;
    }

    /**
     * Set text mode: "text" or "paths".
     *
     * @param textMode text mode
     */
    public void setTextMode(TextMode textMode) {
        if (textMode != null) {
            this.textMode = textMode;
        }
    }

    /**
     * Set text mode by name: "text" or "paths".
     *
     * @param name text mode name
     */
    public void setTextMode(String name) {
        this.textMode = "paths".equalsIgnoreCase(name) || "path".equalsIgnoreCase(name)
                || "outlines".equalsIgnoreCase(name) ? TextMode.PATHS : TextMode.TEXT;
    }

    /**
     * Set a font fallback.
     *
     * @param fontFallback font fallback
     */
    public void setFontFallback(FontFallback fontFallback) {
        this.fontFallback = fontFallback;
        this.layouts.clear();
    }

    /**
     * The document the current layouts belong to.
     */
    private PDDocument layoutDoc;

    /**
     * Cached layouts per document and key: text, font or fallback, font size and text mode.
     */
    private final Map<String, Layout> layouts = new HashMap<>();

    /**
     * The reusable opacity state, recreated when the opacity changes.
     */
    private PDExtendedGraphicsState extGState;

    /**
     * Full embedding of the replacement fonts: null selects automatically, by PDF/A conformance
     * claim of the document being processed.
     */
    private Boolean embedFonts;

    /**
     * The document the embedded fonts are cached for.
     */
    private PDDocument embedDoc;

    /**
     * Whether the replacement fonts got fully embedded for the document in question.
     */
    private boolean embedAll;

    /**
     * Control, whether the standard-14 fonts should be replaced by embedded fonts, for every
     * document processed. The replacements are the bundled Liberation fonts. With "false", the
     * standard-14 font is used as it is.
     *
     * @param embedFonts true in case to embed
     */
    public void setEmbedFonts(boolean embedFonts) {
        this.embedFonts = embedFonts;
        this.embedDoc = null;
        this.layouts.clear();
    }

    /**
     * Prepares a watermark. For performance, the text, its eventual font sub-setting and the
     * eventual vector paths are not created seperately for each page or every rotation position
     * but, when used the first time, a form XObject, drawing settings and a resource
     * configuration are created and written to a scratch "page" representing the watermark.
     * When processing a page, the appearance is then only drawn by means of a "cm" plus "Do"
     * operation and an eventual "gs" operation.
     *
     * @param doc  the document the watermark is used in
     * @param page the page to process
     * @throws IOException in case of an error processing the page
     */
    public void processPage(PDDocument doc, PDPage page) throws IOException {
        // get the layout of the stamp: the form and the metrics
        Layout layout = imageData != null ? getImageLayout(doc, page) : getLayout(doc, text);
        internalText = layout.text;
        textWidth = layout.width;
        textCapHeight = layout.capHeight;

        // opacity, by a reusable state
        if (extGState == null || extGState.getNonStrokingAlphaConstant() != (float) alpha) {
            extGState = new PDExtendedGraphicsState();
            extGState.setNonStrokingAlphaConstant((float) alpha);
            extGState.setStrokingAlphaConstant((float) alpha);
        }

        // draw that into the page content stream
        PDPageContentStream.AppendMode appendMode = this.zPosition == ZPOS_BACKGROUND ?
                PDPageContentStream.AppendMode.PREPEND : PDPageContentStream.AppendMode.APPEND;
        PDPageContentStream cs = new PDPageContentStream(doc, page, appendMode, true, true);
        cs.saveGraphicsState();

        // alpha
        cs.setGraphicsStateParameters(extGState);

        // colors
        cs.setNonStrokingColor(color);
        // The stroke colour is needed only when some run is drawn with faux bold fill-and-stroke.
        if (layout.stroked) {
            // for faux bold strokes
            cs.setStrokingColor(color);
        }

        // draw
        if (position == POS_FILL) {
            int genX;
            int genY;

            for (genX = 0; genX < 100; genX++) {
                for (genY = 0; genY < 100; genY++) {
                    Matrix tm1 = getTextMatrix(page, genX, genY);
                    if (!visibleY || !visibleX) {
                        break;
                    }
                    drawAt(cs, layout, tm1);
                    // The mirrored copy is skipped for index 0 so that the axis copies are not
                    // drawn twice.
                    if (genY != 0) {
                        Matrix tm2 = getTextMatrix(page, genX, -genY);
                        if (!visibleY || !visibleX) {
                            break;
                        }
                        drawAt(cs, layout, tm2);
                    }
                }
                if (!visibleX) {
                    break;
                }

                if (genX != 0) {
                    for (genY = 0; genY < 100; genY++) {
                        Matrix tm1 = getTextMatrix(page, -genX, genY);
                        if (!visibleY || !visibleX) {
                            break;
                        }
                        drawAt(cs, layout, tm1);
                        if (genY != 0) {
                            Matrix tm2 = getTextMatrix(page, -genX, -genY);
                            if (!visibleY || !visibleX) {
                                break;
                            }
                            drawAt(cs, layout, tm2);
                        }
                    }
                    if (!visibleX) {
                        break;
                    }
                }
            }
        } else {
            Matrix tm = getTextMatrix(page);
            drawAt(cs, layout, tm);
        }

        cs.restoreGraphicsState();
        cs.close();
    }

    /**
     * Draws a layout's form at a position of the page.
     *
     * @param cs     the open content stream of the page
     * @param layout the layout
     * @param m      the text matrix
     * @throws IOException if the form couldn't be drawn
     */
    private static void drawAt(PDPageContentStream cs, Layout layout, Matrix m) throws IOException {
        // Each copy is wrapped in its own save/restore so that the transform does not accumulate
        // across copies.
        cs.saveGraphicsState();
        cs.transform(m);
        cs.drawForm(layout.form);
        cs.restoreGraphicsState();
    }

    /**
     * Get the width of the text, FontFallback supported, at the current font size, in text space units.
     *
     * @param doc  the document
     * @param text the text (any string)
     * @return the width
     * @throws IOException if the font causes problems
     */
    public double getTextWidth(PDDocument doc, String text) throws IOException {
        return getLayout(doc, text).width;
    }

    /**
     * A rendered text, ready to be used as the content of a PDF form.
     *
     * @param form   the form (with no color)
     * @param width  the width in text space units
     * @param lines  the number of the text's lines
     * @param lineGap the distance between two lines' baselines, in text space units
     * @param stroked true if the text's stroke color (faux bold) has to be set too
     */
    public static class TextBlock {
        public final PDFormXObject form;
        public final double width;
        public final int lines;
        public final double lineGap;
        public final boolean stroked;

        TextBlock(PDFormXObject form, double width, int lines, double lineGap, boolean stroked) {
            this.form = form;
            this.width = width;
            this.lines = lines;
            this.lineGap = lineGap;
            this.stroked = stroked;
        }
    }

    /**
     * Renders a text as a form like the stamp text is, so one form, fonts or vector paths can
     * serve with different colors, opacities and rotations.
     *
     * @param doc  the document
     * @param text the text (the "\n" is a line break)
     * @return the block
     * @throws IOException if the font causes problems
     */
    public TextBlock getTextBlock(PDDocument doc, String text) throws IOException {
        Layout layout = getLayout(doc, text);
        // The limit of -1 keeps trailing empty lines in the count; in practice splitLines has
        // already trimmed blank outer lines.
        int lines = layout.text.split("\n", -1).length;
        // The gap repeats the 1.2 factor that createLayout uses for the line gap.
        return new TextBlock(layout.form, layout.width, lines,
                fontSize * LINE_SPACING, layout.stroked);
    }

    /**
     * Get the layout of a text, building it if needed. The cache is keyed by the text, the font or
     * a font fallback, the font size, the text mode, the opacity group and the line alignment. A
     * change of the document clears the cache: the forms contain font subsets, which are not valid
     * for another document.
     *
     * @param doc  the document
     * @param text the text (any string)
     * @return the layout
     * @throws IOException if the font fails or can't be used at all
     */
    private Layout getLayout(PDDocument doc, String text) throws IOException {
        // Forms and subsets belong to one document. A new document drops the cached layouts and
        // the opacity state, so nothing from the previous document gets written into it.
        if (layoutDoc != doc) {
            layouts.clear();
            layoutDoc = doc;
            extGState = null;
        }

        // The font part of the key is an identity hash, so two distinct but equal font objects get
        // separate entries, and an identity hash collision between fonts could return another
        // font's layout. Alpha enters only as "below 1 or not", since only the transparency group
        // depends on it; the colour and the exact opacity are set outside the form by processPage.
        String key = System.identityHashCode(fontFallback != null ? fontFallback : font)
                + "|" + fontSize + "|" + textMode + "|" + (alpha < 1.0)
                + "|" + lineAlignment(position) + "|" + text;
        Layout layout = layouts.get(key);
        if (layout == null) {
            layout = createLayout(doc, text);
            layouts.put(key, layout);
        }
        return layout;
    }

    /**
     * Get the layout of an image stamp, as a form like a text's layout is, sized to the stamp
     * width percentage the image is drawn at.
     *
     * @param doc  the document
     * @param page a page of the document, to get orientation and size from
     * @return the layout
     * @throws IOException if the image can't be built
     */
    private Layout getImageLayout(PDDocument doc, PDPage page) throws IOException {
        // This path resets the image as well, because the image XObject was created in the old
        // document.
        if (layoutDoc != doc) {
            layouts.clear();
            layoutDoc = doc;
            extGState = null;
            image = null;
        }

        if (image == null) {
            image = PDImageXObject.createFromByteArray(doc, imageData, "watermark");
        }

        // the page's displayed size
        int rot = getPageRotation(page);
        // Width and height are swapped for pages rotated by 90 or 270 degrees, because stamps are
        // laid out in displayed orientation.
        double pw = rot != 90 && rot != 270 ? page.getBBox().getWidth() : page.getBBox().getHeight();
        double ph = rot != 90 && rot != 270 ? page.getBBox().getHeight() : page.getBBox().getWidth();

        double w = pw * imageWidthPercent / 100.0;
        // Height follows the image's aspect ratio, with the width clamped to at least 1 to avoid
        // dividing by zero. For example, a 600-pt-wide page at 40% gives w = 240; a 400×200 image
        // then gives h = 120.
        double h = w * image.getHeight() / Math.max(1, image.getWidth());

        // one that becomes too high for the page, is shrunk to its height
        if (h > 0.9 * ph) {
            w *= (0.9 * ph) / h;
            h = 0.9 * ph;
        }

        // The key uses the rounded size, so pages of equal size share one form.
        String key = "image|" + r(w) + "|" + r(h);
        Layout layout = layouts.get(key);
        if (layout != null) {
            return layout;
        }

        PDPage scratch = new PDPage();
        scratch.setResources(new PDResources());
        try (PDPageContentStream fs = new PDPageContentStream(doc, scratch,
                PDPageContentStream.AppendMode.OVERWRITE, true)) {
            fs.drawImage(image, 0, 0, r(w), r(h));
        }

        // the scratch page's content stream would do as form content, but is referenced by the
        // TEMPORARAY scratch page: reference it by a new form instead
        COSStream content = (COSStream) scratch.getCOSObject().getDictionaryObject(COSName.CONTENTS);
        // The scratch page is never added to the document; only its content stream and resources
        // live on inside the form.
        PDFormXObject form = new PDFormXObject(new PDStream(content));
        form.setResources(scratch.getResources());
        form.setBBox(new PDRectangle(0, 0, r(w), r(h)));

        layout = new Layout();
        layout.text = "";
        layout.form = form;
        layout.width = r(w);
        layout.capHeight = r(h);
        layouts.put(key, layout);
        return layout;
    }

    /**
     * Build the layout of a text: group it into runs by a font fallback (or by the provided
     * single font), render every run as glyphs (PDFBox' font encoding for text mode) or as
     * vector paths (path mode) and draw them consecutively in a scratch "page", base of the
     * drawing form.
     *
     * @param doc  the document
     * @param text the text (any string)
     * @return the layout
     * @throws IOException if a font fails or can't be used at all
     */
    private Layout createLayout(PDDocument doc, String text) throws IOException {
        // Without a fallback, the single font is wrapped in a new fallback each time, which is
        // cheap since layouts are cached.
        FontFallback fb = fontFallback != null ? fontFallback : new FontFallback(StampFont.of(font));

        // a standard-14 primary font may be replaced by an embedded one
        StampFont primary = fb.getPrimary();
        StampFont embedded = textMode == TextMode.TEXT ? embeddedFace(doc, primary) : null;
        if (embedded == null) {
            return createLayout(doc, text, fb);
        }

        // switch the primary font for the moment
        fb.setPrimary(embedded);
        try {
            return createLayout(doc, text, fb);
        } finally {
            fb.setPrimary(primary);
        }
    }

    /**
     * The embedded representative for a standard-14 font, or null if the font is not replaced.
     * The cache is handled per document.
     *
     * @param doc the document
     * @param f   the original font
     * @return the embedded representative, or null if there is none
     * @throws IOException if embedding fails
     */
    private StampFont embeddedFace(PDDocument doc, StampFont f) throws IOException {
        if (f == null || !f.isStandard14()) {
            return null;
        }

        // Moving to a new document resets the face cache and decides again whether to embed,
        // either from the explicit setting or from the document's PDF/A claim.
        if (embedDoc != doc) {
            embedDoc = doc;
            embeddedFaces.clear();
            embedAll = embedFonts != null ? embedFonts : PdfaClaim.claimed(doc);
        }

        // embedding not wanted for this document
        if (!embedAll) {
            return null;
        }

        String name = f.getName();
        // A null value is cached too, meaning there is no Liberation replacement, so the lookup is
        // not repeated.
        if (embeddedFaces.containsKey(name)) {
            return embeddedFaces.get(name);
        }

        byte[] ttf = LiberationFonts.forFont(name);
        StampFont face = ttf != null ?
                StampFont.of(PDType0Font.load(doc, new ByteArrayInputStream(ttf), true)) : null;
        embeddedFaces.put(name, face);
        return face;
    }

    private final Map<String, StampFont> embeddedFaces = new HashMap<>();

    private Layout createLayout(PDDocument doc, String text, FontFallback fb) throws IOException {
        // text written by fonts which can't embed, paths instead
        TextMode mode = textMode == TextMode.TEXT && !fb.getPrimary().canEmbed()
                ? TextMode.PATHS : textMode;

        // in text mode, only fonts usable as a destination font are considered when building runs
        if (mode == TextMode.TEXT) {
            // In text mode the fallback only picks fonts that can actually produce a PDFont for
            // this document; an exception is treated as "not usable".
            fb.setUsable(f -> {
                try {
                    return f.canEmbed() && f.pdFont(doc) != null;
                } catch (Exception e) {
                    return false;
                }
            });
        } else {
            // Path mode accepts every font, because outlines need no PDFont.
            fb.setUsable(null);
        }

        List<String> lines = splitLines(text);

        float s = (float) (fontSize / 1000.0);
        Layout layout = new Layout();

        // run and shape every line first, as its whole width is needed for its alignment
        List<List<FontFallback.Run>> lineRuns = new ArrayList<>();
        List<List<StampFont.Glyphs>> lineGlyphs = new ArrayList<>();
        // Line widths are all measured before drawing, because the alignment of each line depends
        // on the widest line of the block.
        double[] lineWidths = new double[lines.size()];
        double blockWidth = 0;

        for (int l = 0; l < lines.size(); l++) {
            List<FontFallback.Run> runs = fb.split(lines.get(l));
            List<StampFont.Glyphs> glyphs = new ArrayList<>();
            StringBuilder all = new StringBuilder();
            double width = 0;
            for (FontFallback.Run run : runs) {
                StampFont.Glyphs g = run.font.glyphs(run.text);
                glyphs.add(g);
                width += g.width();
                all.append(run.text);
                // any run requiring faux bold makes the whole layout stroke
                layout.stroked |= run.fakeBold;
            }
            // the internal text, the prepared line ("\n" separated) matches the layout and
            // will be empty for a line where every character was removed
            lines.set(l, all.toString());
            lineRuns.add(runs);
            lineGlyphs.add(glyphs);
            lineWidths[l] = width * s;
            blockWidth = Math.max(blockWidth, lineWidths[l]);
        }

        // the line distance: the form's unscaled height grows with the text's lines
        double lineGap = fontSize * LINE_SPACING;
        layout.text = String.join("\n", lines);
        layout.width = blockWidth;
        // The cap height is that of a single line plus a line gap for each extra line. For
        // example, with 3 lines at 20 pt: cap + 2 × 24.
        layout.capHeight = fb.getPrimary().getCapHeight() * s + (lines.size() - 1) * lineGap;

        PDPage scratch = new PDPage();
        scratch.setResources(new PDResources());

        Rectangle2D bounds = null;
        float boldWidth = (float) (fontSize * FAKE_BOLD_STROKE);
        Map<String, String> shapedOps = new HashMap<>();
        int align = lineAlignment(position);
        try (PDPageContentStream fs = new PDPageContentStream(doc, scratch,
                PDPageContentStream.AppendMode.OVERWRITE, true)) {
            for (int l = 0; l < lines.size(); l++) {
                // align each line within the block width, the first line on top
                double dx = align < 0 ? 0 : (align > 0 ? blockWidth - lineWidths[l]
                        : (blockWidth - lineWidths[l]) / 2);
                // The last line sits at y 0 and earlier lines stack upward, so the first line ends
                // up on top.
                double dy = (lines.size() - 1 - l) * lineGap;
                boolean moved = dx != 0 || dy != 0;
                if (moved) {
                    fs.saveGraphicsState();
                    fs.transform(Matrix.getTranslateInstance(r(dx), r(dy)));
                }
                Rectangle2D b = mode == TextMode.PATHS ?
                        writePaths(fs, lineRuns.get(l), lineGlyphs.get(l), s, boldWidth) :
                        writeText(doc, fs, lineRuns.get(l), lineGlyphs.get(l), s, boldWidth, shapedOps);
                if (moved) {
                    fs.restoreGraphicsState();
                }
                if (b != null && !b.isEmpty()) {
                    // The bounds come back in the line's local space and get the same rounded
                    // offset that was applied to the drawing.
                    b = new Rectangle2D.Double(b.getX() + r(dx), b.getY() + r(dy),
                            b.getWidth(), b.getHeight());
                    bounds = bounds == null ? b : bounds.createUnion(b);
                }
            }
        }

        // the scratch page's content stream is reused as the form's content; the shaped spans'
        // placeholders are replaced by their operators in it first
        COSStream content = (COSStream) scratch.getCOSObject().getDictionaryObject(COSName.CONTENTS);
        // Placeholders have to be replaced before the stream is wrapped as the form content.
        if (!shapedOps.isEmpty()) {
            insertShapedOps(content, shapedOps);
        }
        PDFormXObject form = new PDFormXObject(new PDStream(content));
        form.setResources(scratch.getResources());

        // the form's bbox the drawn glyphs, including the line width of faux bold strokes
        if (bounds == null || bounds.isEmpty()) {
            // Empty text still needs a non-degenerate bbox, so a unit box is used.
            bounds = new Rectangle2D.Double(0, 0, 1, 1);
        }
        // One unit of padding, plus the bold stroke width for stroked text, keeps the stroke edges
        // from being clipped by the bbox.
        double pad = 1 + (layout.stroked ? boldWidth : 0);
        form.setBBox(new PDRectangle((float) (bounds.getX() - pad),
                (float) (bounds.getY() - pad),
                (float) (bounds.getWidth() + 2 * pad),
                (float) (bounds.getHeight() + 2 * pad)));

        // semi-transparent forms get an isolated group, overlapping glyphs would be
        // composited on top of each other otherwise
        if (alpha < 1.0) {
            COSDictionary group = new COSDictionary();
            group.setItem(COSName.TYPE, COSName.GROUP);
            group.setItem(COSName.S, COSName.TRANSPARENCY);
            group.setBoolean(COSName.I, true);
            form.getCOSObject().setItem(COSName.GROUP, group);
        }

        layout.form = form;
        return layout;
    }

    /**
     * Split a stamp text into lines: every "\n", "\r" or "\r\n" is a line break. A text without
     * any break, including the empty one, is a single line.
     *
     * @param text the text
     * @return the lines
     */
    static List<String> splitLines(String text) {
        // CRLF is replaced before lone CR so that a single break never becomes two lines.
        List<String> lines = new ArrayList<>(Arrays.asList(
                (text == null ? "" : text).replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)));
        // drop blank first and last lines, keeping at least one line
        while (lines.size() > 1 && lines.get(0).trim().isEmpty()) {
            lines.remove(0);
        }
        while (lines.size() > 1 && lines.get(lines.size() - 1).trim().isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }

    /**
     * The horizontal alignment of a stamp position's lines: -1 left, 0 center, 1 right.
     *
     * @param position the position
     * @return the alignment
     */
    private static int lineAlignment(int position) {
        if (position == POS_TOP_LEFT || position == POS_MIDDLE_LEFT || position == POS_BOTTOM_LEFT) {
            return -1;
        }
        if (position == POS_TOP_RIGHT || position == POS_MIDDLE_RIGHT || position == POS_BOTTOM_RIGHT) {
            return 1;
        }
        return 0;
    }

    /**
     * Write a line's runs as glyph outlines, advancing by the glyph advances.
     * Each run draws in its own font, scaled by {@code s} from glyph space into text space.
     *
     * @param fs      the scratch page's content stream
     * @param runs    the runs of the line (their fonts and faux styling)
     * @param glyphs  the glyphs of the runs, aligned with {@code runs}
     * @param s       the glyph space to text space scale
     * @param boldWidth the stroke width of the faux bold
     * @return the ink bounds of the line, in text space, or null if nothing was inked
     * @throws IOException if the content stream can't be written
     */
    private static Rectangle2D writePaths(PDPageContentStream fs, List<FontFallback.Run> runs,
                                          List<StampFont.Glyphs> glyphs, float s, float boldWidth) throws IOException {
        Rectangle2D bounds = null;
        double x = 0;
        for (int r = 0; r < runs.size(); r++) {
            FontFallback.Run run = runs.get(r);
            StampFont.Glyphs g = glyphs.get(r);
            boolean any = false;
            for (int i = 0; i < g.codes.length; i++) {
                GeneralPath p = run.font.path(g.codes[i]); // .notdef included
                // Empty outlines such as spaces emit nothing, but their advance still moves x.
                if (!p.getPathIterator(null).isDone()) {
                    // scale + translate (y += offset) + eventual faux italic shear
                    AffineTransform at = AffineTransform.getScaleInstance(s, s);
                    at.translate(x, g.yOffset(i));
                    if (run.fakeItalic) {
                        at.shear(FAKE_ITALIC_SLANT, 0);
                    }
                    Shape shape = at.createTransformedShape(p);
                    Rectangle2D b = shape.getBounds2D();
                    bounds = bounds == null ? b : bounds.createUnion(b);
                    writePath(fs, shape.getPathIterator(null));
                    any = true;
                }
                x += g.advances[i];
            }
            // One fill per run covers all of the run's glyph subpaths together; a run without any
            // outline emits no paint operator, since a fill with no path would be invalid.
            if (any) {
                if (run.fakeBold) {
                    fs.setLineWidth(boldWidth);
                    fs.setLineJoinStyle(1); // round
                    fs.fillAndStroke();
                } else {
                    fs.fill();
                }
            }
        }
        return bounds;
    }

    /**
     * Pass a java2d path to the content stream, quadratic segments converted to cubic ones.
     *
     * @param fs the scratch page's content stream
     * @param it the path's iterator
     * @throws IOException if the content stream can't be written
     */
    private static void writePath(PDPageContentStream fs, PathIterator it) throws IOException {
        float[] c = new float[6];
        float cx = 0, cy = 0, mx = 0, my = 0;
        while (!it.isDone()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    fs.moveTo(r(c[0]), r(c[1]));
                    cx = mx = c[0];
                    cy = my = c[1];
                    break;
                case PathIterator.SEG_LINETO:
                    fs.lineTo(r(c[0]), r(c[1]));
                    cx = c[0];
                    cy = c[1];
                    break;
                case PathIterator.SEG_QUADTO: {
                    // TrueType outlines are quadratic; PDF has only cubic curves, and the
                    // quadratic-to-cubic conversion is exact
                    float c1x = cx + 2f / 3f * (c[0] - cx);
                    float c1y = cy + 2f / 3f * (c[1] - cy);
                    float c2x = c[2] + 2f / 3f * (c[0] - c[2]);
                    float c2y = c[3] + 2f / 3f * (c[1] - c[3]);
                    fs.curveTo(r(c1x), r(c1y), r(c2x), r(c2y), r(c[2]), r(c[3]));
                    cx = c[2];
                    cy = c[3];
                    break;
                }
                case PathIterator.SEG_CUBICTO:
                    fs.curveTo(r(c[0]), r(c[1]), r(c[2]), r(c[3]), r(c[4]), r(c[5]));
                    cx = c[4];
                    cy = c[5];
                    break;
                case PathIterator.SEG_CLOSE:
                    fs.closePath();
                    // After a close, the current point returns to the subpath start, which the
                    // next quadratic conversion needs.
                    cx = mx;
                    cy = my;
                    break;
                default:
                    break;
            }
            it.next();
        }
    }

    /**
     * Write a line's runs as a single BT/ET text, with a text matrix per run at its advance.
     *
     * @param doc   the document
     * @param fs    the scratch page's content stream
     * @param runs  the runs of the line
     * @param glyphs the glyphs of the runs, aligned with {@code runs}
     * @param s     the glyph space to text space scale
     * @param boldWidth the stroke width of the faux bold
     * @param shapedOps the shaped spans, for the later fixup (output parameter)
     * @return the rough ink bounds of the line, in text space
     * @throws IOException if the fonts are unusable
     */
    private Rectangle2D writeText(PDDocument doc, PDPageContentStream fs, List<FontFallback.Run> runs,
                                  List<StampFont.Glyphs> glyphs, float s, float boldWidth,
                                  Map<String, String> shapedOps) throws IOException {
        double minY = 0;
        double maxY = 0;
        double maxSlant = 0;
        double x = 0;
        boolean stroking = false;

        // add the shaped glyphs of every run to its font first
        for (int r = 0; r < runs.size(); r++) {
            runs.get(r).font.addShapedGlyphs(doc, glyphs.get(r));
        }

        fs.beginText();
        for (int r = 0; r < runs.size(); r++) {
            FontFallback.Run run = runs.get(r);
            StampFont.Glyphs g = glyphs.get(r);
            StampFont.ShapedPdFont shaped = null;
            if (g.shaped) {
                try {
                    shaped = run.font.shapedPdFont(doc);
                } catch (IOException | RuntimeException e) {
                    // fall back to the font's plain form
                    shaped = null;
                }
            }
            PDFont pdFont = shaped != null ? shaped.font : run.font.pdFont(doc);
            fs.setFont(pdFont, (float) fontSize);
            // Rendering mode and line width are changed only on a switch, because they persist
            // across runs within BT/ET.
            if (run.fakeBold != stroking) {
                fs.setRenderingMode(run.fakeBold ? RenderingMode.FILL_STROKE : RenderingMode.FILL);
                if (run.fakeBold) {
                    fs.setLineWidth(boldWidth);
                    fs.setLineJoinStyle(1); // round
                }
                stroking = run.fakeBold;
            }
            float slant = run.fakeItalic ? FAKE_ITALIC_SLANT : 0;
            // Each run gets an absolute text matrix at its start advance, so the error from width
            // rounding does not add up across runs. The slant in the c entry shears x by y, which
            // is faux italic.
            fs.setTextMatrix(new Matrix(1, 0, slant, 1, r(x * s), 0));
            if (shaped != null) {
                // shaped glyphs are shown as a marked span whose ActualText keeps the text extractable
                showShaped(fs, shaped.font, shaped::code, run.text, g, s, shapedOps);
            } else if (g.shaped && pdFont instanceof PDType0Font) {
                Set<Integer> gids = new HashSet<>();
                for (int code : g.codes) {
                    gids.add(code);
                }
                ((PDType0Font) pdFont).addGlyphsToSubset(gids);
                showShaped(fs, (PDType0Font) pdFont, gid -> gid, run.text, g, s, shapedOps);
            } else {
                // default ignorable characters are stripped
                fs.showText(IgnorableChars.strip(run.text));
            }
            x += g.width();
            PDRectangle bb = run.font.getBBox();
            if (bb != null) {
                minY = Math.min(minY, bb.getLowerLeftY() * s);
                maxY = Math.max(maxY, bb.getUpperRightY() * s);
            } else {
                // Without a font bbox, the fallback assumes a descent of 0.3 and an ascent of 1.1
                // times the font size.
                minY = Math.min(minY, -0.3 * fontSize);
                maxY = Math.max(maxY, 1.1 * fontSize);
            }
            maxSlant = Math.max(maxSlant, slant);
        }
        fs.endText();

        // rough ink bounds: room for the bearings and the faux bold strokes is added, and faux
        // italic slant widens the extent
        double room = 0.5 * fontSize + maxSlant * maxY;
        return new Rectangle2D.Double(-room, minY,
                x * s + 2 * room, maxY - minY);
    }

    /**
     * Show a shaped run as a marked span: the glyphs are written as character codes in TJ
     * arrays, vertical offsets by text rise. The operators are not written directly but stored
     * under a unique placeholder name, written as an "MP" operator, to be inserted into the
     * content stream later.
     *
     * @param fs        the scratch page's content stream
     * @param font      the shaped font
     * @param codeOf    the run's glyph id to character code mapping
     * @param text      the run's text, the span's "ActualText"
     * @param g         the shaped glyphs, in glyph space units
     * @param s         the glyph space to text space scale
     * @param shapedOps the shaped operators so far
     * @throws IOException if the content stream can't be written
     */
    private static void showShaped(PDPageContentStream fs, PDType0Font font, IntUnaryOperator codeOf,
                                   String text, StampFont.Glyphs g, float s,
                                   Map<String, String> shapedOps) throws IOException {
        StringBuilder ops = new StringBuilder();
        float rise = 0;
        boolean inTJ = false;
        for (int i = 0; i < g.codes.length; i++) {
            float y = g.yOffset(i);
            // A change of rise has to close the open TJ array first, because Ts is not allowed
            // inside an array.
            if (y != rise) {
                if (inTJ) {
                    ops.append("] TJ\n");
                    inTJ = false;
                }
                // Text rise is in text space units, so the glyph space offset is scaled by s. For
                // example, an offset of 100 at 20 pt gives a rise of 2.
                ops.append(num(r(y * s))).append(" Ts\n");
                rise = y;
            }
            if (!inTJ) {
                ops.append('[');
                inTJ = true;
            }
            ops.append('<');
            int code = codeOf.applyAsInt(g.codes[i]);
            // The codes are written as hex bytes, so any byte value is safe inside the string
            // operand.
            for (byte b : font.encodeGlyphId(code)) {
                ops.append(Character.forDigit(b >> 4 & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            ops.append('>');
            // adjust the font's own width to the shaped advance
            float adjust = r(font.getWidth(code) - g.advances[i]);
            if (adjust != 0) {
                ops.append(' ').append(num(adjust)).append(' ');
            }
        }
        if (inTJ) {
            ops.append("] TJ\n");
        }
        // The rise is reset so that later runs of the same BT block start from the baseline.
        if (rise != 0) {
            ops.append("0 Ts\n");
        }

        // marked spans, naming a later fixup through the MP operator
        COSDictionary props = new COSDictionary();
        props.setString(COSName.ACTUAL_TEXT, text);
        fs.beginMarkedContent(COSName.getPDFName("Span"), PDPropertyList.create(props));
        // Names count up per layout build, so they are unique within one form's content stream;
        // insertShapedOps relies on each name occurring exactly once as "/name MP" followed by a
        // newline.
        String name = "PDF24Shaped" + shapedOps.size();
        shapedOps.put(name, ops.toString());
        fs.setMarkedContentPoint(COSName.getPDFName(name));
        fs.endMarkedContent();
    }

    /**
     * Replace the shaped spans' placeholders by their operator text, in the form's content
     * stream, and write the stream back compressed.
     *
     * @param stream    the form's content stream
     * @param shapedOps the placeholder names and their operator text
     * @throws IOException if the stream can't be read or written, or a placeholder is missing
     */
    private static void insertShapedOps(COSStream stream, Map<String, String> shapedOps) throws IOException {
        String content;
        try (InputStream in = stream.createInputStream()) {
            content = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        for (Map.Entry<String, String> e : shapedOps.entrySet()) {
            // Each placeholder must be found, since a missing one means the shaped glyphs would
            // silently vanish; failing here aborts the whole layout.
            String placeholder = "/" + e.getKey() + " MP\n";
            if (!content.contains(placeholder)) {
                throw new IOException("Shaped text placeholder not found: " + placeholder.trim());
            }
            // The operator text is spliced in place of the marked-content point, so it lands
            // inside the BT/ET block and the Span's BDC/EMC pair, after the run's text matrix has
            // been set.
            content = content.replace(placeholder, e.getValue());
        }
        // The content is re-encoded with ISO-8859-1 both ways, so every byte survives the string
        // round trip unchanged.
        try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
            out.write(content.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private static String num(float v) {
        return new BigDecimal(Float.toString(v)).stripTrailingZeros().toPlainString();
    }

    /**
     * The distance between two lines' baselines, in multiples of the font size. It yields
     * 12 pt of line distance for a 10 pt font size.
     */
    private static final double LINE_SPACING = 1.2;

    /**
     * The faux italic slant, a mild shear of the outlines (tan of a bit over 11 degrees).
     */
    private static final float FAKE_ITALIC_SLANT = 0.2f;

    /**
     * The faux bold stroke width, a fixed fraction of the font size.
     */
    private static final float FAKE_BOLD_STROKE = 0.03f;

    /**
     * Force float values to be rounded to two digits after the comma.
     *
     * @param v float value
     * @return rounded value
     */
    private static float r(double v) {
        // Rounds to hundredths to keep content streams short; for example, 12.3456 becomes 12.35.
        return Math.round(v * 100) / 100.0f;
    }

    /**
     * Get space X: a horizontal spacing, in mm.
     *
     * @return space
     */
    public double getSpaceX() {
        return this.spaceX;
    }

    /**
     * Set space X: a horizontal spacing, in mm.
     *
     * @param spaceX space
     */
    public void setSpaceX(double spaceX) {
        this.spaceX = spaceX;
    }

    /**
     * Get space Y: a vertical spacing, in mm.
     *
     * @return space
     */
    public double getSpaceY() {
        return this.spaceY;
    }

    /**
     * Set space Y: a vertical spacing, in mm.
     *
     * @param spaceY space
     */
    public void setSpaceY(double spaceY) {
        this.spaceY = spaceY;
    }

    /**
     * Get text matrix.
     *
     * @param page page
     * @return text matrix
     * @throws IOException if text can not be written at page
     */
    protected Matrix getTextMatrix(PDPage page) throws IOException {
        return getTextMatrix(page, 0, 0);
    }

    /**
     * Get page rotation used for stamping, normalized to 0, 90, 180 or 270.
     *
     * @param page page
     * @return rotation
     */
    protected static int getPageRotation(PDPage page) {
        // Java's remainder can be negative, so 360 is added back; the result is then floored to a
        // multiple of 90. For example, -90 becomes 270.
        int rot = page.getRotation() % 360;
        if (rot < 0) {
            rot += 360;
        }
        return (rot / 90) * 90;
    }

    /**
     * Get text matrix, for drawing in the content stream.
     *
     * @param page page
     * @param genX generation index x
     * @param genY generation index y
     * @return text matrix
     * @throws IOException if text can not be written at page
     */
    protected Matrix getTextMatrix(PDPage page, int genX, int genY) throws IOException {
        int pageRotation = getPageRotation(page);
        double bboxW = page.getBBox().getWidth();
        double bboxH = page.getBBox().getHeight();
        double pw = (pageRotation == 90 || pageRotation == 270) ? bboxH : bboxW;
        double ph = (pageRotation == 90 || pageRotation == 270) ? bboxW : bboxH;

        double baseAngle = Double.isNaN(this.angle) ? defaultAngleByPosition(this.position) : this.angle;
        double baseAngleRad = baseAngle * Math.PI / 180;

        double tw = this.textWidth;
        double th = this.textCapHeight;

        // rotated width and height, for centering the rotated text
        double twa = tw * Math.cos(baseAngleRad) - th * Math.sin(baseAngleRad);
        double tha = th * Math.cos(baseAngleRad) + tw * Math.sin(baseAngleRad);
        double twha = twa / 2;
        double thha = tha / 2;

        double pwh = pw / 2;
        double phh = ph / 2;

        double cx;
        double cy;

        double sx = mmToPt(this.spaceX);
        double sy = mmToPt(this.spaceY);

        if (this.position == POS_BOTTOM_LEFT) {
            // halfSin clamps negative sines to 0, so only the corners that stick out past the
            // anchor edge push the start point inward at that angle.
            cx = tw * halfSin(baseAngleRad, -1) + th * halfSin(baseAngleRad, 0) + sx;
            cy = th * halfSin(baseAngleRad, -1) + tw * halfSin(baseAngleRad, -2) + sy;
        } else if (this.position == POS_MIDDLE_LEFT) {
            cx = tw * halfSin(baseAngleRad, -1) + th * halfSin(baseAngleRad, 0) + sx;
            cy = phh - thha;
        } else if (this.position == POS_TOP_LEFT) {
            cx = tw * halfSin(baseAngleRad, -1) + th * halfSin(baseAngleRad, 0) + sx;
            cy = ph - th * halfSin(baseAngleRad, 1) - tw * halfSin(baseAngleRad, 0) - sy;
        } else if (this.position == POS_BOTTOM_CENTER) {
            cx = pwh - twha;
            cy = th * halfSin(baseAngleRad, -1) + tw * halfSin(baseAngleRad, -2) + sy;
        } else if (this.position == POS_MIDDLE_CENTER) {
            cx = pwh - twha;
            cy = phh - thha;
        } else if (this.position == POS_TOP_CENTER) {
            cx = pwh - twha;
            cy = ph - th * halfSin(baseAngleRad, 1) - tw * halfSin(baseAngleRad, 0) - sy;
        } else if (this.position == POS_BOTTOM_RIGHT) {
            cx = pw - tw * halfSin(baseAngleRad, 1) - th * halfSin(baseAngleRad, -2) - sx;
            cy = th * halfSin(baseAngleRad, -1) + tw * halfSin(baseAngleRad, -2) + sy;
        } else if (this.position == POS_MIDDLE_RIGHT) {
            cx = pw - tw * halfSin(baseAngleRad, 1) - th * halfSin(baseAngleRad, -2) - sx;
            cy = phh - thha;
        } else if (this.position == POS_TOP_RIGHT) {
            cx = pw - tw * halfSin(baseAngleRad, 1) - th * halfSin(baseAngleRad, -2) - sx;
            cy = ph - th * halfSin(baseAngleRad, 1) - tw * halfSin(baseAngleRad, 0) - sy;
        } else if (this.position == POS_FILL) {
            // steps between the generations
            double stepX = twa + Math.signum(twa) * sx;
            double stepY = tha + Math.signum(tha) * sy;

            // widen the steps so rotated copies keep at least their height plus spacing apart
            double sin = Math.abs(Math.sin(baseAngleRad));
            double cos = Math.abs(Math.cos(baseAngleRad));
            double across = Math.abs(th) + sy;
            // For steep angles the step is widened, so that neighbouring copies stay at least the
            // text height plus spacing apart, measured perpendicular to the baseline.
            if (sin > 1e-6 && Math.abs(stepX) * sin < across) {
                stepX = (stepX < 0 ? -1 : 1) * across / sin;
            }
            if (cos > 1e-6 && Math.abs(stepY) * cos < across) {
                stepY = (stepY < 0 ? -1 : 1) * across / cos;
            }

            cx = pwh - twha + genX * stepX;
            cy = phh - thha + genY * stepY;
        } else {
            cx = pwh - twha;
            cy = phh - thha;
        }

        // map the displayed position into the unrotated content stream
        double inx;
        double iny;
        // The displayed coordinates are mapped back into the unrotated bbox space of the content
        // stream.
        switch (pageRotation) {
            case 90:
                inx = bboxW - cy;
                iny = cx;
                break;
            case 180:
                inx = bboxW - cx;
                iny = bboxH - cy;
                break;
            case 270:
                inx = cy;
                iny = bboxH - cx;
                break;
            case 0:
            default:
                inx = cx;
                iny = cy;
                break;
        }

        // angle on the content stream
        double rawAngleRad = baseAngleRad + pageRotation * Math.PI / 180;

        // visibility of generations
        double vxl = Math.min(cx, cx + twa);
        double vxr = Math.max(cx, cx + twa);
        double vyb = Math.min(cy, cy + tha);
        double vyt = Math.max(cy, cy + tha);

        visibleY = true;
        visibleX = true;

        // The centre copy, index 0,0, always counts as visible, so that the fill loops always
        // start.
        if (genX != 0 || genY != 0) {
            if (vxr < 0 || vxl > pw) {
                visibleX = false;
            }
            if (vyt < 0 || vyb > ph) {
                visibleY = false;
            }
        }

        PDRectangle bbox = page.getBBox();
        // The translation is offset by the bbox origin, so pages whose box does not start at 0,0
        // are still placed correctly.
        Matrix m = Matrix.getTranslateInstance((float) (bbox.getLowerLeftX() + inx), (float) (bbox.getLowerLeftY() + iny));
        m.rotate(rawAngleRad);

        return m;
    }

    /**
     * Calculation helper to position the text left/center/right.
     *
     * @param rad   angle
     * @param shift shift
     * @return result
     */
    public static double halfSin(double rad, int shift) {
        double val = Math.sin(rad + shift * Math.PI / 2);
        if (val < 0) {
            val = 0.0;
        }
        return val;
    }

    /**
     * Get position index by name.
     *
     * @param name name
     * @return position
     */
    public static int positionByName(String name) {
        // Numeric names follow a row-major grid (0 = top-left … 8 = bottom-right), which differs
        // from the values of the POS constants; a null name throws.
        name = name.toLowerCase();
        if (name.equals("top-left") || name.equals("0")) {
            return POS_TOP_LEFT;
        } else if (name.equals("middle-left") || name.equals("3")) {
            return POS_MIDDLE_LEFT;
        } else if (name.equals("bottom-left") || name.equals("6")) {
            return POS_BOTTOM_LEFT;
        } else if (name.equals("top-center") || name.equals("1")) {
            return POS_TOP_CENTER;
        } else if (name.equals("middle-center") || name.equals("4")) {
            return POS_MIDDLE_CENTER;
        } else if (name.equals("bottom-center") || name.equals("7")) {
            return POS_BOTTOM_CENTER;
        } else if (name.equals("top-right") || name.equals("2")) {
            return POS_TOP_RIGHT;
        } else if (name.equals("middle-right") || name.equals("5")) {
            return POS_MIDDLE_RIGHT;
        } else if (name.equals("bottom-right") || name.equals("8")) {
            return POS_BOTTOM_RIGHT;
        } else if (name.equals("fill") || name.equals("9")) {
            return POS_FILL;
        }
        // default: middle center
        return POS_MIDDLE_CENTER;
    }

    /**
     * Get z-position index by name.
     *
     * @param name name
     * @return position
     */
    public static int zPositionByName(String name) {
        name = name.toLowerCase();
        if (name.equals("top") || name.equals("1") || name.equals("foreground")) {
            return ZPOS_FOREGROUND;
        } else if (name.equals("bottom") || name.equals("0") || name.equals("background")) {
            return ZPOS_BACKGROUND;
        }
        // default: top
        return ZPOS_FOREGROUND;
    }

    /**
     * Convert mm to pt.
     *
     * @param mm mm
     * @return pt
     */
    public static double mmToPt(double mm) {
        // This uses 72 pt per inch divided by 25.4 mm per inch.
        return mm * 2.83465;
    }

    /**
     * Convert pt to mm.
     *
     * @param pt pt
     * @return mm
     */
    public static double ptToMm(double pt) {
        return pt / 2.83465;
    }

    /**
     * Get the default angle by position.
     *
     * @param pos position
     * @return angle
     */
    public static double defaultAngleByPosition(int pos) {
        // Side positions default to vertical text, reading upward on the left and downward on the
        // right.
        if (pos == POS_MIDDLE_LEFT) {
            return 90.0;
        }
        if (pos == POS_MIDDLE_RIGHT) {
            return -90.0;
        }
        return 0.0;
    }
}
