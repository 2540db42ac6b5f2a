package org.brarilio.tools.commons.pdf2docx;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkedContentReference;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.brarilio.tools.commons.misc.GlyphGeometryGuard;
import org.brarilio.tools.commons.misc.StructMcidClaims;
import org.brarilio.tools.commons.text.IndicVisualOrder;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.Iterator;
import java.util.Locale;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.brarilio.tools.commons.misc.CadShxText;
import org.brarilio.tools.commons.misc.ClipSafePageDrawer;
import java.awt.geom.Point2D;
import java.util.Objects;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.imageio.ImageIO;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.brarilio.tools.commons.misc.PlacedImageTurn;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.COSObjectable;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDIndexed;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.graphics.PDLineDashPattern;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

/**
 * Walks one PDF page's content stream and yields everything the Word layout reads from it
 * ({@link PageExtract}): text runs with their fonts, links, underline and strike, images,
 * vector paths, rules and fills, boxes and frames, structure roles, painting flags and
 * coverage figures, all in top-left page points.
 */
final class PageTextExtractor extends PDFGraphicsStreamEngine {

    private static final class FontStyle {
        final String family;
        final boolean bold;
        final boolean italic;

        FontStyle(String family, boolean bold, boolean italic) {
            this.family = family;
            this.bold = bold;
            this.italic = italic;
        }
    }

    private static final class CapturedImage {
        /** Paint order, marked-content id and pagination artifact kind of the draw. */
        int seq;
        int mcid = -1;
        byte pagination;
        /** Source pixel size, or -1 when unknown. */
        int srcWidth = -1;
        int srcHeight = -1;
        double ca;
        double cb;
        double cc;
        double cd;
        double ce;
        double cf;
        byte[] data;
        String ext;
    }

    private static final Logger LOG = Logger.getLogger(PageTextExtractor.class.getName());

    private double groupAlpha = 1;

    private final Pdf2DocxOptions opts;

    /** Crop-box area in user units, at least 1. */
    private final double pageAreaUser;
    private final double[] glyphBounds;
    private final double pageWidthUser;
    private final double pageHeightUser;

    @Override
    public void showTransparencyGroup(PDTransparencyGroup group) throws java.io.IOException {
        double outer = 1.0;
        try {
            // If the alpha cannot be read, the group is treated as opaque (1.0).
            outer = getGraphicsState().getNonStrokeAlphaConstant();
        } catch (Exception ignored) {
        }
        double prev = groupAlpha;
        // Nested transparency groups multiply their constant alphas, for example 0.5 inside 0.5
        // gives 0.25; the finally block restores the outer value even when the group throws.
        groupAlpha = prev * outer;
        try {
            super.showTransparencyGroup(group);
        } finally {
            groupAlpha = prev;
        }
    }

    private final List<Glyph> glyphs = new ArrayList<>();
    private final IndicVisualOrder<Glyph> indicOrder = new IndicVisualOrder<>(glyphs,
            new IndicVisualOrder.Access<Glyph>() {
        @Override
        public String text(Glyph g) {
            return g.u;
        }

        @Override
        public void text(Glyph g, String text) {
            g.u = text;
        }

        @Override
        public double x(Glyph g) {
            return g.e;
        }

        @Override
        public double y(Glyph g) {
            return g.f;
        }

        @Override
        public double size(Glyph g) {
            return g.fsUser;
        }

        @Override
        public void keepWithLetter(Glyph mark, Glyph letter) {
            // Place the mark on the letter's baseline, just before the letter's pen end.
            mark.f = letter.f;
            // Pen end is the letter origin plus its displacement pushed through the text matrix
            // columns; the mark is moved back by its own advance and 0.01 em so it ends just
            // before that point.
            double pen = letter.e + letter.a * letter.dispX + letter.c * letter.dispY;
            mark.e = pen - 0.01 * mark.fsUser - (mark.a * mark.dispX + mark.c * mark.dispY);
        }
    });
    private final Set<String> longGlyphTextSeen = new HashSet<>();
    private final List<CapturedImage> capturedImages = new ArrayList<>();
    private final Map<PDFont, FontStyle> fontStyleCache = new IdentityHashMap<>();
    private int seq = 0;
    private int drawnGlyphs = 0;
    private int unemittableGlyphs = 0;
    private boolean hasType3 = false;
    private int type3TextGlyphs = 0;
    private int type3GraphicGlyphs = 0;
    private boolean sawStencilImage = false;
    /** Placements (CTM a..f) of the stencil masks drawn. */
    private final List<double[]> stencilCtms = new ArrayList<>();
    /** Stencils up to this size (pt, both ways) are small. */
    private static final double SMALL_STENCIL_PT = 48.0;
    private boolean droppedInlineImage = false;
    private boolean maskedImage = false;
    private boolean softMaskPaint = false;
    private boolean hasShading = false;
    private boolean hasPattern = false;
    private boolean svgUnsafeClip = false;
    /** Last clip seen by the SVG clip check and whether it is its bounding rectangle. */
    private Shape lastClip;
    private boolean lastClipRect;
    private boolean vectorOverflow = false;
    /** Page cover (user units) and count of the significant vector paths. */
    private double vectorArea = 0;
    private int significantVectorCount = 0;
    /** Ends of rules cut by the clip, in user space. */
    private final List<double[]> clipCuts = new ArrayList<>();
    private boolean boxRulesDone = false;
    /** Bracket glyphs whose /ActualText named the mirrored bracket. */
    private int bracketSwaps = 0;
    /** Set while a widget's appearance stream is read. */
    private boolean inWidget = false;
    /** Visible shapes or pictures painted by the widget being read. */
    private int widgetInk = 0;
    private final Set<COSDictionary> valueOnlyWidgets = new HashSet<>();
    /** Shown annotations other than links, widgets and text markup that have an appearance. */
    private final List<PDAnnotation> appearanceAnnots = new ArrayList<>();
    private final Set<Glyph> widgetGlyphs = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Glyphs drawn in a no-paint rendering mode. */
    private final Set<Glyph> noPaintGlyphs = Collections.newSetFromMap(new IdentityHashMap<>());
    private double pMinX;
    private double pMinY;
    private double pMaxX;
    private double pMaxY;
    private boolean pathEmpty = true;
    private final List<VectorPath> vectorPaths = new ArrayList<>();
    private static final int VECTOR_PATH_CAP = 20000;

    /** Records a vector path, silently ignoring it once the cap is reached. */
    private void addVectorPath(VectorPath vp) {
        // Caps memory on path-heavy pages at 20000 paths; later paths are dropped, so downstream
        // passes see only the first ones in paint order.
        if (vectorPaths.size() >= VECTOR_PATH_CAP) {
            vectorOverflow = true;
            return;
        }
        vectorPaths.add(vp);
    }

    private final List<double[]> curSegs = new ArrayList<>();
    private final List<double[]> hlines = new ArrayList<>();
    private final List<double[]> bgBoxes = new ArrayList<>();
    private final List<double[]> gridRules = new ArrayList<>();
    private final List<Integer> gridRuleRgb = new ArrayList<>();
    private final List<double[]> gridBoxes = new ArrayList<>();
    private final List<Object[]> links = new ArrayList<>();
    private double curX;
    private double curY;
    private double subStartX;
    private double subStartY;
    private boolean hasCurrent = false;
    private final PDDocumentCatalog catalog;
    private final DocResources res;

    private PageTextExtractor(PDPage page, Pdf2DocxOptions opts, DocResources res, PDDocumentCatalog catalog) {
        super(page);
        this.opts = opts;
        this.res = res;
        this.catalog = catalog;
        PDRectangle cb = page.getCropBox();
        // Area and sides are clamped to at least 1 so degenerate crop boxes cannot cause division
        // by zero in ratios derived from them.
        pageAreaUser = Math.max((double) cb.getWidth() * cb.getHeight(), 1.0);
        glyphBounds = GlyphGeometryGuard.bounds(cb);
        pageWidthUser = Math.max(cb.getWidth(), 1.0F);
        pageHeightUser = Math.max(cb.getHeight(), 1.0F);
    }

    /**
     * Everything one page yields for the Word layout, in top-left page points (y grows
     * downward) of the page as displayed (after /Rotate).
     */
    static final class PageExtract {

        /** Display-orientation page size in points. */
        double widthPt;
        double heightPt;
        /** The page's /Rotate, normalised to 0, 90, 180 or 270. */
        int pageRotation;
        /** The extract was read with the page turned by a quarter (set by the converter). */
        boolean quarterTurned;
        /** PDF user space to top-left page points, the frame every geometry below is in. */
        AffineTransform pageTransform;
        final List<PosRun> runs = new ArrayList<>();
        final List<PosImage> images = new ArrayList<>();
        /** Images claimed by the running header/footer (filled by the header/footer detector). */
        final List<PosImage> hfImages = new ArrayList<>();
        /** Painted vector paths in paint order; {@link VectorPath#d} holds the outline. */
        final List<VectorPath> vectorPaths = new ArrayList<>();
        /** Thin drawn rules {x0, y0, x1, y1, rgb}. */
        final List<double[]> rules = new ArrayList<>();
        /** Non-white filled boxes {x0, y0, x1, y1, rgb}. */
        final List<double[]> fills = new ArrayList<>();
        /** Rectangular frames drawn as a ring (outer minus inner box, or a stroked box) {x0, y0, x1, y1}. */
        final List<double[]> frameRings = new ArrayList<>();
        /** Boxes around text {x0, y0, x1, y1, strokeRgb, strokeWidthPt, fillRgb}; -1 = none. */
        final List<double[]> paraBoxes = new ArrayList<>();
        /** Points {x, y} where the clip in force cut a drawn rule. */
        final List<double[]> clipCutPts = new ArrayList<>();
        /** Small stencil-mask image placements {x, y, w, h}. */
        List<double[]> smallStencilRects = new ArrayList<>();
        /** Stroked boxes without text in the top or bottom fifth of the page {x0, y0, x1, y1, rgb}. */
        final List<double[]> bandStrokeBoxes = new ArrayList<>();
        /** Table and one-line frame boxes claimed by the layout {x0, y0, x1, y1}. */
        final List<double[]> claimedTableBoxesPt = new ArrayList<>();
        final List<double[]> claimedOneLineFramesPt = new ArrayList<>();
        /** More paths were painted than the extract keeps. */
        boolean vectorOverflow;
        /** Painted paths of at least 3 pt both ways that are not background. */
        int significantVectorCount;
        /** Page fraction covered by the significant vector paths (0..1). */
        double vectorCoverage;
        /** Page fraction covered by images (sum), and by the largest one. */
        double imageCoverage;
        double maxImageFrac;
        int rotatedRunCount;
        /** Rule y claimed by the header/footer detector; NaN = none. */
        double hfClaimedTopRuleY = Double.NaN;
        double hfClaimedBotRuleY = Double.NaN;
        /** Painting features a native rebuild cannot reproduce. */
        boolean hasSoftMaskPaint;
        boolean svgUnsafeClip;
        boolean hasStencilImage;
        boolean hasDroppedInlineImage;
        boolean hasShading;
        boolean hasPattern;
        boolean hasMaskedImage;
        boolean hasType3;
        /** Resolution and page cover of the largest image; 0 = none. */
        double bigImageDpi;
        double bigImageCover;
        /** Share (0..1) of the letters that are Hebrew or Arabic. */
        double rtlFraction;
        /** Bracket mirroring for right-to-left text: positive = mirror, negative = keep, 0 = decide per paragraph. */
        int rtlBracketMode;
        /** Widgets whose appearance shows only their value, which the runs carry. */
        Set<COSDictionary> valueOnlyWidgets = new HashSet<>();
        /** Appearances of annotations other than links, widgets and text markup: {x, y, w, h} by annotation. */
        final Map<COSDictionary, double[]> annotAppearances = new LinkedHashMap<>();
        int drawnGlyphCount;
        int unemittableGlyphCount;
        /** Type 3 glyphs that resolved to text, and those that did not (drawn as graphics). */
        int type3TextGlyphs;
        int type3GraphicGlyphs;

        /** The page draws Type 3 glyphs that are pictures rather than text. */
        boolean type3Graphics() {
            return type3GraphicGlyphs > 0;
        }

        /** Most of the page's Type 3 glyphs carry no text, so its Type 3 text cannot be read. */
        boolean type3Unreadable() {
            return type3GraphicGlyphs > 0 && type3GraphicGlyphs >= type3TextGlyphs;
        }
    }

    private static final class RunDraft {

        String text;
        double x;
        double y;
        double width;
        double fontSizePt;
        String fontFamily;
        /** Registry font id, or -1. */
        int fontId = -1;
        boolean bold;
        boolean italic;
        boolean underline;
        boolean strike;
        boolean rtl;
        boolean invisible;
        /** Painted with zero alpha. */
        boolean zeroAlpha;
        boolean outline;
        /** Synthesised from an annotation rather than drawn by the content stream. */
        boolean fromAnnotation;
        /** Read from an annotation's appearance stream. */
        boolean fromAppearance;
        /** Read from a widget whose appearance painted its value. */
        boolean widgetApPainted;
        int colorRgb;
        /** Backdrop colour under the glyphs, or -1. */
        int bgRgb = -1;
        String linkUri;
        int linkTargetPage = -1;
        /**
         * Structure role of the run. {@code null} = untagged.
         */
        String structRole;
        /** {@code /Artifact /Pagination} subtype: 1 header, 2 footer, 0 none. */
        byte paginationArtifact;
        boolean rotated;
        /** Direction of a rotated run in degrees (y downward), 0 for upright runs. */
        double rotDeg;
        /**
         * Per-cluster lengths (chars of each Unicode cluster) of the run's text, in
         * text order. {@code null} means the source had no cluster breakdown.
         */
        int[] clusterLens;
        /**
         * Per-glyph text x-positions of the run.
         */
        double[] clusterXs;
        /**
         * Sequence number of the source glyph on the page in glyph-add order.
         */
        int seq;
        /**
         * Sequence number of the last source glyph merged into this run
         * (== {@link #seq} for a single-glyph run).
         */
        int seqLast;
        /** Sequence number of the run's first glyph, kept when merges move {@link #seq}. */
        int seqFirst = -1;
        /**
         * True when {@link #text} was synthesised rather than drawn by the page.
         */
        boolean syntheticMarker;

        double right() {
            return x + width;
        }

        /**
         * Copies the shared style attributes for a synthesised split piece, leaving
         * {@code text}, {@code x} and {@code width} to the caller.
         */
        RunDraft copyStyle() {
            RunDraft p = new RunDraft();
            p.y = y;
            p.fontSizePt = fontSizePt;
            p.fontFamily = fontFamily;
            p.fontId = fontId;
            p.bold = bold;
            p.italic = italic;
            p.underline = underline;
            p.strike = strike;
            p.outline = outline;
            p.rtl = rtl;
            p.linkUri = linkUri;
            p.linkTargetPage = linkTargetPage;
            p.colorRgb = colorRgb;
            p.bgRgb = bgRgb;
            p.invisible = invisible;
            p.zeroAlpha = zeroAlpha;
            p.fromAnnotation = fromAnnotation;
            p.fromAppearance = fromAppearance;
            p.widgetApPainted = widgetApPainted;
            p.structRole = structRole;
            p.paginationArtifact = paginationArtifact;
            p.rotated = rotated;
            p.rotDeg = rotDeg;
            p.seq = seq;
            p.seqLast = seqLast;
            p.seqFirst = seqFirst;
            return p;
        }

        /**
         * Projects the run into a {@link PosRun}.
         */
        PosRun toPosRun() {
            PosRun r = new PosRun();
            r.text = text;
            r.x = x;
            r.y = y;
            r.width = width;
            r.fontSizePt = fontSizePt;
            r.fontFamily = fontFamily;
            r.fontId = fontId;
            r.bold = bold;
            r.italic = italic;
            r.underline = underline;
            r.strike = strike;
            r.rtl = rtl;
            r.colorRgb = colorRgb;
            r.bgRgb = bgRgb;
            r.invisible = invisible;
            r.zeroAlpha = zeroAlpha;
            r.outline = outline;
            r.fromAnnotation = fromAnnotation;
            r.fromAppearance = fromAppearance;
            r.widgetApPainted = widgetApPainted;
            r.linkUri = linkUri;
            r.linkTargetPage = linkTargetPage;
            r.structRole = structRole;
            r.paginationArtifact = paginationArtifact;
            r.rotated = rotated;
            r.rotDeg = rotDeg;
            r.clusterLens = clusterLens;
            r.clusterXs = clusterXs;
            r.syntheticMarker = syntheticMarker;
            r.seq = seq;
            r.seqLast = seqLast;
            r.seqFirst = seqFirst;
            return r;
        }
    }

    /**
     * Mutable working bag of one page extraction, owned by a single thread.
     * {@link #toPageExtract()} copies it into a {@link PageExtract}.
     */
    private static final class Draft {

        double widthPt;
        double heightPt;
        int pageRotation;
        AffineTransform pageTransform;
        final List<RunDraft> runs = new ArrayList<>();
        final List<PosImage> images = new ArrayList<>();
        final List<double[]> rules = new ArrayList<>();
        final List<double[]> fills = new ArrayList<>();
        final List<double[]> clipCutPts = new ArrayList<>();
        final List<double[]> smallStencilRects = new ArrayList<>();
        int drawnGlyphCount;
        int unemittableGlyphCount;
        /**
         * Number of rotated runs produced during grouping. Drives the flatten
         * decision for rotated pages.
         */
        int rotatedRunCount;
        double bigImageDpi;
        double bigImageCover;

        /**
         * Field-by-field projection; the output never aliases this model's lists.
         */
        PageExtract toPageExtract() {
            PageExtract out = new PageExtract();
            out.widthPt = widthPt;
            out.heightPt = heightPt;
            out.pageRotation = pageRotation;
            out.pageTransform = pageTransform;
            out.drawnGlyphCount = drawnGlyphCount;
            out.unemittableGlyphCount = unemittableGlyphCount;
            out.rotatedRunCount = rotatedRunCount;
            out.bigImageDpi = bigImageDpi;
            out.bigImageCover = bigImageCover;
            out.images.addAll(images);
            out.rules.addAll(rules);
            out.fills.addAll(fills);
            out.clipCutPts.addAll(clipCutPts);
            out.smallStencilRects.addAll(smallStencilRects);
            for (RunDraft r : runs) {
                out.runs.add(r.toPosRun());
            }
            return out;
        }
    }

    private final Map<Integer, String> mcidRole = new HashMap<>();
    private final Map<Integer, String> mcidAlt = new HashMap<>();
    private final ArrayDeque<Integer> mcidStack = new ArrayDeque<>();
    private int curMcid = -1;
    /** {@code /Artifact /Pagination} subtype in force: 1 header, 2 footer, 0 none. */
    private byte curPagination = 0;
    private final ArrayDeque<Byte> paginationStack = new ArrayDeque<>();
    private String curActualText = null;
    private boolean actualTextConsumed = false;
    private int actualTextSpanStartIdx = -1;
    private final LinkedList<String> actualTextStack = new LinkedList<>();
    private final LinkedList<Boolean> actualTextConsumedStack = new LinkedList<>();
    private final LinkedList<Integer> actualTextSpanStartIdxStack = new LinkedList<>();
    static final int MAX_STRUCT_DEPTH = 1000;
    private static final COSName PAGINATION = COSName.getPDFName("Pagination");

    public void beginMarkedContentSequence(COSName tag, COSDictionary properties) {
        // Every begin pushes onto all stacks, even without /MCID or /ActualText, so the pops
        // in endMarkedContentSequence stay paired.
        mcidStack.push(curMcid);
        if (properties != null && properties.containsKey(COSName.MCID)) {
            curMcid = properties.getInt(COSName.MCID);
        }
        paginationStack.push(curPagination);
        if (tag != null && "Artifact".equals(tag.getName()) && properties != null
                && PAGINATION.equals(properties.getCOSName(COSName.TYPE))) {
            COSName sub = properties.getCOSName(COSName.SUBTYPE);
            String s = sub == null ? "" : sub.getName();
            curPagination = "Header".equals(s) ? (byte) 1 : "Footer".equals(s) ? (byte) 2 : (byte) 0;
        }
        actualTextStack.push(curActualText);
        actualTextConsumedStack.push(actualTextConsumed);
        actualTextSpanStartIdxStack.push(actualTextSpanStartIdx);
        try {
            // A new /ActualText replaces the inherited one for this sequence.
            String at = properties == null ? null : properties.getString(COSName.ACTUAL_TEXT);
            // Repeating the same /ActualText in a nested sequence keeps the inherited consumed
            // state and span start, so the text is not emitted twice.
            if (at != null && !at.isEmpty() && !at.equals(curActualText)) {
                curActualText = at;
                actualTextConsumed = false;
                actualTextSpanStartIdx = -1;
            }
        } catch (Exception ignored) {
        }
    }

    public void endMarkedContentSequence() {
        // An unbalanced EMC with empty stacks falls back to the untagged defaults instead of
        // throwing.
        curMcid = mcidStack.isEmpty() ? -1 : mcidStack.pop().intValue();
        curPagination = paginationStack.isEmpty() ? 0 : paginationStack.pop().byteValue();
        curActualText = actualTextStack.isEmpty() ? null : actualTextStack.pop();
        actualTextSpanStartIdx = actualTextSpanStartIdxStack.isEmpty() ? -1
                : actualTextSpanStartIdxStack.pop().intValue();
        actualTextConsumed = actualTextConsumedStack.isEmpty() ? false : actualTextConsumedStack.pop().booleanValue();
    }

    /**
     * Structure index of a document, built lazily once from the structure-tree root and cached
     * in {@link DocResources#structIndex}. Applied to a page it yields the structure type and
     * the alternate description (own or of the enclosing element) of every marked-content id
     * the tree claims.
     */
    static final class StructIndex {
        private final PDDocumentCatalog catalog;
        /** Per claim: {structure type, alternate description or null}. */
        private StructMcidClaims<String[]> claims;

        StructIndex(PDDocumentCatalog catalog) {
            this.catalog = catalog;
        }

        /** Fills the page's {@code mcid → role} and {@code mcid → alt text} maps; the first claim wins. */
        void apply(PDPage page, Map<Integer, String> roles, Map<Integer, String> alts) {
            if (claims == null) {
                claims = build(catalog);
            }
            claims.replay(page, (mcid, v, aux) -> {
                roles.putIfAbsent(mcid, v[0]);
                if (v[1] != null) {
                    alts.putIfAbsent(mcid, v[1]);
                }
            });
        }

        private static StructMcidClaims<String[]> build(PDDocumentCatalog catalog) {
            StructMcidClaims<String[]> claims = new StructMcidClaims<>();
            try {
                PDStructureTreeRoot root = catalog == null ? null : catalog.getStructureTreeRoot();
                if (root != null) {
                    Map<String, Object> roleMap = root.getRoleMap();
                    for (Object kid : root.getKids()) {
                        if (kid instanceof PDStructureElement el && !collectRoles(el, claims, roleMap, 0, null)) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                LOG.log(Level.FINE, "structure tree walk failed", e);
            } catch (OutOfMemoryError e) {
                // The index is an optimisation; degrade to an untagged conversion.
                LOG.log(Level.WARNING, "structure tree too large, converting as untagged: " + e);
                return new StructMcidClaims<>(0);
            }
            if (claims.overflowed()) {
                LOG.log(Level.WARNING,
                        "structure tree has more than 2000000 elements, converting as untagged");
            }
            return claims;
        }
    }

    /**
     * Walks the structure tree, claiming every marked-content reference its
     * kids resolve. Returns {@code false} when the shared cap is reached so
     * the caller can stop descending siblings; subtrees deeper than
     * {@link #MAX_STRUCT_DEPTH} are skipped.
     */
    private static boolean collectRoles(PDStructureElement el, StructMcidClaims<String[]> claims,
            Map<String, Object> roleMap, int depth, String inheritedAlt) {
        if (depth > MAX_STRUCT_DEPTH) {
            return true;
        }
        if (!claims.enter()) {
            return false;
        }
        String type = resolveRole(el.getStructureType(), roleMap);
        String alt = el.getAlternateDescription();
        if (alt == null || alt.isBlank()) {
            alt = inheritedAlt;
        }
        String[] value = {type, alt};
        PDPage elPage = el.getPage();
        for (Object kid : el.getKids()) {
            if (kid instanceof PDStructureElement) {
                if (!collectRoles((PDStructureElement) kid, claims, roleMap, depth + 1, alt)) {
                    return false;
                }
            } else if (kid instanceof Integer) {
                // A bare integer kid is an MCID on the element's page.
                claims.add(elPage, (Integer) kid, value, 0);
            } else if (kid instanceof COSInteger) {
                claims.add(elPage, (int) ((COSInteger) kid).longValue(), value, 0);
            } else if (kid instanceof PDMarkedContentReference) {
                PDPage mp = ((PDMarkedContentReference) kid).getPage();
                // A reference without its own page falls back to the element's page.
                claims.add(mp != null ? mp : elPage,
                        ((PDMarkedContentReference) kid).getMCID(), value, 0);
            }
        }
        return true;
    }

    /**
     * Maps a (possibly custom) structure type to a standard one via the role map.
     * Bounded depth — some documents have cyclic role maps.
     */
    private static String resolveRole(String type, Map<String, Object> roleMap) {
        String t = type;
        for (int i = 0; i < 8 && t != null && roleMap != null && !roleMap.isEmpty(); i++) {
            Object mapped = roleMap.get(t);
            String next = (mapped instanceof String) ? (String) mapped
                    : (mapped instanceof COSName) ? ((COSName) mapped).getName() : null;
            if (next == null || next.equals(t)) {
                break;
            }
            t = next;
        }
        return t;
    }

    /**
     * Builds one page's extract. Engine failures during processPage are logged and swallowed, so
     * the widget and annotation text, links and ghost/space cleanup below still run on whatever
     * glyphs were collected before the failure.
     */
    static PageExtract extract(PDPage page, Pdf2DocxOptions opts, DocResources res, PDDocumentCatalog catalog)
            throws IOException {
        if (res.structIndex == null) {
            res.structIndex = new StructIndex(catalog);
        }
        PageTextExtractor eng = new PageTextExtractor(page, opts, res, catalog);
        res.structIndex.apply(page, eng.mcidRole, eng.mcidAlt);
        try {
            eng.processPage(page);
        } catch (Exception e) {
            // Isolate per-page extraction failures so one corrupt content stream cannot
            // abort an otherwise convertible document.
            LOG.log(Level.FINE, "page content extraction failed", e);
        }
        eng.readWidgets(page);
        eng.addCadShxText(page);
        eng.readLinks(page);
        eng.dropGhostInvisibleGlyphs();
        eng.normalizeTinySpaceGlyphs();

        PDRectangle cb = page.getCropBox();
        double llx = cb.getLowerLeftX();
        double lly = cb.getLowerLeftY();
        double w = cb.getWidth();
        double h = cb.getHeight();
        // Normalises /Rotate into 0..359 so negative values match too; for example -90 becomes
        // ((-90 % 360) + 360) % 360 = 270.
        int rot = ((page.getRotation() % 360) + 360) % 360;
        // A quarter turn swaps the page axes, so a 612 x 792 crop box under /Rotate 90 reports
        // widthPt 792 and heightPt 612.
        boolean swap = rot == 90 || rot == 270;

        Draft out = new Draft();
        out.widthPt = swap ? h : w;
        out.heightPt = swap ? w : h;
        out.pageRotation = rot;
        out.drawnGlyphCount = eng.drawnGlyphs;
        out.unemittableGlyphCount = eng.unemittableGlyphs;
        out.pageTransform = buildPageTransform(rot, w, h, llx, lly);
        finishExtract(eng, out.pageTransform, out);
        Draft kept = out;
        // When every run on a rotated page came out rotated, retry without the page
        // rotation and keep that result if it has no rotated runs.
        if (rot != 0 && !out.runs.isEmpty() && out.runs.stream().allMatch(r -> r.rotated)) {
            Draft flat = new Draft();
            flat.widthPt = w;
            flat.heightPt = h;
            flat.pageRotation = 0;
            flat.drawnGlyphCount = eng.drawnGlyphs;
            flat.unemittableGlyphCount = eng.unemittableGlyphs;
            flat.pageTransform = buildPageTransform(0, w, h, llx, lly);
            finishExtract(eng, flat.pageTransform, flat);
            if (flat.rotatedRunCount == 0) {
                kept = flat;
            }
        }
        PageExtract ex = kept.toPageExtract();
        eng.fillPageFacts(ex);
        return ex;
    }

    /**
     * Build-pipeline tail shared by the rotated pass and the flat re-extraction:
     * vetting, grouping, the geometric passes, and vector resolution under the
     * supplied transform. The annotation/ghost work is done once in {@link #extract}.
     */
    private static void finishExtract(PageTextExtractor eng, AffineTransform mp, Draft out) {
        // Vetting runs first because grouping reads the glyphs it marks; it is repeated per pass,
        // so it must be idempotent.
        eng.vetCoercedGlyphs();
        // Vetting may change the unemittable tally; re-read it.
        out.unemittableGlyphCount = eng.unemittableGlyphs;
        eng.groupGlyphs(mp, out);
        // Runs before underline matching and RTL reordering so a filler space cannot split or
        // extend a run's geometry in later passes.
        dropOverlappingFillerSpaceRuns(out);
        eng.matchUnderlines(mp, out);
        reorderRtlRuns(out);
        eng.resolveRules(mp, out);
        eng.resolveImages(mp, out);
        eng.resolveVectors(mp);
        // Occlusion and the bullet and checkbox synthesis read vectorPaths, so resolveVectors must
        // precede them.
        dropOccludedRuns(out, eng.vectorPaths);
        synthesizeDrawnBullets(mp, out, eng.vectorPaths);
        synthesizeDrawnCheckboxes(mp, out, eng.vectorPaths);
        snapRaisedSigns(out);
    }

    /**
     * Drops a pure-space run whose horizontal midpoint lies inside a non-blank,
     * unrotated run on the same line (within 0.3 of its font size).
     */
    private static void dropOverlappingFillerSpaceRuns(Draft out) {
        List<RunDraft> runs = out.runs;
        // Iterates backwards so removing index i does not shift the runs still to be visited.
        for (int i = runs.size() - 1; i >= 0; i--) {
            RunDraft r = runs.get(i);
            if (r.rotated || r.text == null || r.text.isEmpty() || !r.text.isBlank()) {
                continue;
            }
            double mid = r.x + r.width / 2.0;
            // Line tolerance is 0.3 of the font size, floored at 1pt; for example a 10pt run
            // accepts neighbours within 3pt of its baseline.
            double yTol = 0.3 * Math.max(r.fontSizePt, 1);
            boolean overlapsInk = false;
            for (RunDraft other : runs) {
                if (other == r || other.rotated) {
                    continue;
                }
                if (other.text == null || other.text.isBlank()) {
                    continue;
                }
                if (Math.abs(other.y - r.y) > yTol) {
                    continue;
                }
                // Strict bounds: a space whose midpoint falls exactly on an edge of the inked run
                // is kept.
                if (mid > other.x && mid < other.x + other.width) {
                    overlapsInk = true;
                    break;
                }
            }
            if (overlapsInk) {
                runs.remove(i);
            }
        }
    }

    /**
     * Converts runs containing RTL characters from visual to logical order: an
     * RTL-dominant run is reordered as a whole and flagged rtl, an LTR-dominant one
     * only has its embedded RTL spans flipped.
     */
    private static void reorderRtlRuns(Draft out) {
        for (RunDraft r : out.runs) {
            if (r.text == null || r.text.isEmpty()) {
                continue;
            }
            int rtl = 0, ltr = 0;
            for (int i = 0; i < r.text.length(); i++) {
                char c = r.text.charAt(i);
                if (isRtlChar(c)) {
                    rtl++;
                } else if (Character.isLetterOrDigit(c)) {
                    ltr++;
                }
            }
            if (rtl == 0) {
                continue;
            }
            // A single-cluster run cannot be reordered; it is only flagged rtl when RTL characters
            // at least equal letters and digits.
            if (r.clusterLens != null && r.clusterLens.length <= 1) {
                if (rtl >= ltr) {
                    r.rtl = true;
                }
                continue;
            }
            // A tie counts as RTL-dominant, so the whole run is reversed.
            if (rtl < ltr) {
                r.text = flipEmbeddedRtlSpans(r.text, r.clusterLens);
                continue;
            }
            r.rtl = true;
            r.text = toLogicalOrder(r.text, r.clusterLens);
        }
    }

    /**
     * Flips every maximal RTL span within {@code visual}, the LTR-dominant
     * counterpart to {@link #toLogicalOrder}. Neutral characters between RTL
     * characters belong to the span. When the cluster lengths cover the text,
     * whole clusters are reversed; otherwise single chars.
     */
    private static String flipEmbeddedRtlSpans(String visual, int[] clusterLens) {
        int total = 0;
        if (clusterLens != null) {
            for (int v : clusterLens) {
                total += v;
            }
        }
        // Cluster lengths that do not sum to the text length are ignored and single chars are
        // swapped, which may split surrogate pairs or combining sequences.
        if (clusterLens == null || total != visual.length()) {
            char[] c = visual.toCharArray();
            for (int i = 0; i < c.length; ) {
                if (!isRtlChar(c[i])) {
                    i++;
                    continue;
                }
                int lastRtl = i;
                for (int j = i; j < c.length; ) {
                    if (isRtlChar(c[j])) {
                        lastRtl = j;
                        j++;
                        continue;
                    }
                    if (Character.isLetterOrDigit(c[j])) {
                        break;
                    }
                    int k = j;
                    // Neutrals are absorbed into the span only when another RTL char follows them;
                    // trailing neutrals stay in place. For example, visual "ab CD, EF x" with C..F
                    // RTL flips "CD, EF" as one span.
                    while (k < c.length && !isRtlChar(c[k]) && !Character.isLetterOrDigit(c[k])) {
                        k++;
                    }
                    if (k >= c.length || !isRtlChar(c[k])) {
                        break;
                    }
                    j = k;
                }
                int a = i, b = lastRtl;
                while (a < b) {
                    char t = c[a];
                    c[a] = c[b];
                    c[b] = t;
                    a++;
                    b--;
                }
                i = lastRtl + 1;
            }
            return new String(c);
        }
        int[] starts = new int[clusterLens.length];
        int p = 0;
        for (int k = 0; k < clusterLens.length; k++) {
            starts[k] = p;
            p += clusterLens[k];
        }
        boolean[] rtlCluster = new boolean[clusterLens.length];
        boolean[] ltrAlnumCluster = new boolean[clusterLens.length];
        for (int k = 0; k < clusterLens.length; k++) {
            // A cluster counts as RTL by its first char only; later chars in the cluster are not
            // checked.
            rtlCluster[k] = isRtlChar(visual.charAt(starts[k]));
            if (!rtlCluster[k]) {
                for (int q = starts[k]; q < starts[k] + clusterLens[k]; q++) {
                    if (Character.isLetterOrDigit(visual.charAt(q))) {
                        ltrAlnumCluster[k] = true;
                        break;
                    }
                }
            }
        }
        StringBuilder out = new StringBuilder(visual.length());
        for (int k = 0; k < clusterLens.length; ) {
            if (!rtlCluster[k]) {
                out.append(visual, starts[k], starts[k] + clusterLens[k]);
                k++;
                continue;
            }
            int lastRtl = k;
            for (int j = k; j < clusterLens.length; ) {
                if (rtlCluster[j]) {
                    lastRtl = j;
                    j++;
                    continue;
                }
                if (ltrAlnumCluster[j]) {
                    break;
                }
                int m = j;
                while (m < clusterLens.length && !rtlCluster[m] && !ltrAlnumCluster[m]) {
                    m++;
                }
                if (m >= clusterLens.length || !rtlCluster[m]) {
                    break;
                }
                j = m;
            }
            // Clusters are appended in reverse order, but the chars inside each cluster keep their
            // order so marks stay attached to their base.
            for (int q = lastRtl; q >= k; q--) {
                out.append(visual, starts[q], starts[q] + clusterLens[q]);
            }
            k = lastRtl + 1;
        }
        return out.toString();
    }

    /**
     * Reverse a visually ordered RTL string into logical order. When cluster lengths
     * cover the whole string, clusters are reversed as units; afterwards non-RTL runs
     * containing letters or digits are flipped back to left-to-right.
     */
    private static String toLogicalOrder(String visual, int[] clusterLens) {
        int total = 0;
        if (clusterLens != null) {
            for (int v : clusterLens) {
                total += v;
            }
        }
        String rev;
        // Clusters are reversed as units only when their lengths add up to exactly the string
        // length. With null or mismatched lengths, the string is reversed char by char. For
        // example, lengths {1, 2, 1} on a 4-char string give starts 0, 1, 3 and emit cluster 2,
        // then 1, then 0.
        if (clusterLens != null && total == visual.length()) {
            StringBuilder sb = new StringBuilder(visual.length());
            int[] starts = new int[clusterLens.length];
            int p = 0;
            for (int k = 0; k < clusterLens.length; k++) {
                starts[k] = p;
                p += clusterLens[k];
            }
            for (int k = clusterLens.length - 1; k >= 0; k--) {
                sb.append(visual, starts[k], starts[k] + clusterLens[k]);
            }
            rev = sb.toString();
        } else {
            rev = new StringBuilder(visual).reverse().toString();
        }
        // Reversing also reversed any embedded LTR text. A run of non-RTL chars that holds a
        // letter or digit is swapped back, so a visual "21" becomes "12" again. Runs of only
        // spaces or punctuation keep their reversed order.
        char[] c = rev.toCharArray();
        int i = 0;
        while (i < c.length) {
            if (isRtlChar(c[i])) {
                i++;
                continue;
            }
            int j = i;
            boolean hasAlnum = false;
            for (; j < c.length && !isRtlChar(c[j]); j++) {
                if (Character.isLetterOrDigit(c[j])) {
                    hasAlnum = true;
                }
            }
            if (hasAlnum) {
                int b = j - 1;
                // Swaps the run in place from both ends; a run of length 1 is left unchanged.
                for (int a = i; a < b; a++, b--) {
                    char t = c[a];
                    c[a] = c[b];
                    c[b] = t;
                }
            }
            i = j;
        }
        return new String(c);
    }

    /**
     * Reads the value text of the page's visible widgets from their appearance streams. A
     * widget whose appearance paints nothing but its text is value-only: its text becomes runs
     * and the widget is listed in {@link PageExtract#valueOnlyWidgets}, so the page picture
     * leaves that text out. Widgets that paint boxes, marks or pictures keep everything in the
     * picture and give no runs. Other annotations with an appearance, links and text markup aside,
     * are noted for {@link PageExtract#annotAppearances}.
     */
    private void readWidgets(PDPage page) {
        List<PDAnnotation> annots;
        try {
            annots = page.getAnnotations();
        } catch (Exception e) {
            return;
        }
        for (PDAnnotation a : annots) {
            // Text markup (highlight, underline, ...) would cover the body text it marks.
            if (!(a instanceof PDAnnotationWidget || a instanceof PDAnnotationLink || a instanceof PDAnnotationTextMarkup)
                    && !a.isHidden() && !a.isNoView()
                    && a.getNormalAppearanceStream() != null && a.getRectangle() != null) {
                appearanceAnnots.add(a);
            }
            if (!(a instanceof PDAnnotationWidget) || a.isHidden() || a.isNoView()) continue;
            int mark = glyphs.size();
            widgetInk = 0;
            inWidget = true;
            try {
                if (a.getNormalAppearanceStream() == null) continue;
                showAnnotation(a);
            } catch (Exception e) {
                LOG.log(Level.FINE, "widget appearance read failed", e);
            } finally {
                inWidget = false;
            }
            if (widgetInk == 0 && glyphs.size() > mark) {
                valueOnlyWidgets.add(a.getCOSObject());
            } else {
                List<Glyph> drop = glyphs.subList(mark, glyphs.size());
                drop.forEach(g -> {
                    widgetGlyphs.remove(g);
                    noPaintGlyphs.remove(g);
                });
                drop.clear();
            }
        }
    }

    /**
     * Fills the page-level facts of the extract: the vector paths in page points with the boxes,
     * frames and band strokes they draw, the painting flags, the cover figures and the text
     * direction figures.
     */
    private void fillPageFacts(PageExtract ex) {
        // The flat re-extraction may have resolved the outlines under the other transform.
        resolveVectors(ex.pageTransform);
        for (VectorPath vp : vectorPaths) {
            if (vp.d == null || vp.d.isEmpty()) continue;
            collectBoxes(ex, vp);
            // Reduced to its outline.
            vp.segs = null;
            ex.vectorPaths.add(vp);
        }
        ex.vectorOverflow = vectorOverflow;
        ex.significantVectorCount = significantVectorCount;
        ex.vectorCoverage = Math.min(1.0, vectorArea / pageAreaUser);
        double pageArea = Math.max(ex.widthPt * ex.heightPt, 1.0);
        double imgAreaSum = 0, imgAreaMax = 0;
        for (PosImage pi : ex.images) {
            double a = Math.max(0, pi.width) * Math.max(0, pi.height);
            imgAreaSum += a;
            imgAreaMax = Math.max(imgAreaMax, a);
        }
        ex.imageCoverage = Math.min(1.0, imgAreaSum / pageArea);
        ex.maxImageFrac = Math.min(1.0, imgAreaMax / pageArea);
        ex.hasSoftMaskPaint = softMaskPaint;
        ex.svgUnsafeClip = svgUnsafeClip;
        ex.hasStencilImage = sawStencilImage;
        ex.hasDroppedInlineImage = droppedInlineImage;
        ex.hasShading = hasShading;
        ex.hasPattern = hasPattern;
        ex.hasMaskedImage = maskedImage;
        ex.hasType3 = hasType3;
        ex.type3TextGlyphs = type3TextGlyphs;
        ex.type3GraphicGlyphs = type3GraphicGlyphs;
        ex.valueOnlyWidgets.addAll(valueOnlyWidgets);
        for (PDAnnotation a : appearanceAnnots) {
            Rectangle2D r = ex.pageTransform.createTransformedShape(a.getRectangle().toGeneralPath()).getBounds2D();
            ex.annotAppearances.put(a.getCOSObject(), new double[]{r.getX(), r.getY(), r.getWidth(), r.getHeight()});
        }
        // Hebrew and Arabic share of the letters.
        long rtl = 0, letters = 0;
        for (PosRun r : ex.runs) {
            if (r.text == null) continue;
            for (int i = 0; i < r.text.length(); i++) {
                char c = r.text.charAt(i);
                if (Character.isLetter(c)) {
                    letters++;
                    if (isRtlChar(c)) rtl++;
                }
            }
        }
        ex.rtlFraction = letters > 0 ? (double) rtl / letters : 0;
        // Brackets whose /ActualText names the mirrored bracket already read in logical form.
        ex.rtlBracketMode = bracketSwaps > 0 ? -1 : 0;
    }

    /**
     * Sorts a resolved path into the page's box lists: a filled ring of two nested rectangles or
     * a large stroked rectangle is a frame ring; a painted rectangle around text is a paragraph
     * box; a stroked rectangle without text in the top or bottom fifth of the page is a band
     * stroke box.
     */
    private void collectBoxes(PageExtract ex, VectorPath vp) {
        boolean fillInk = vp.fillRgb >= 0 && !isWhitish(vp.fillRgb);
        boolean strokeInk = vp.strokeRgb >= 0 && !isWhitish(vp.strokeRgb);
        if (!fillInk && !strokeInk) return;
        double[] ring = fillInk && vp.segs != null ? ringOf(vp, ex.pageTransform) : null;
        if (ring != null) {
            ex.frameRings.add(ring);
            return;
        }
        double[] r = rectPath(vp.d);
        if (r == null) r = roundedRectCover(vp.d);
        if (r == null) return;
        double w = r[2] - r[0], h = r[3] - r[1];
        if (w < 8 || h < 6 || w * h >= 0.9 * ex.widthPt * ex.heightPt) return;
        boolean text = false;
        for (PosRun run : ex.runs) {
            if (run.invisible || run.text == null || run.text.isBlank()) continue;
            double cx = run.x + run.width / 2, cy = run.y - 0.3 * run.fontSizePt;
            if (cx >= r[0] && cx <= r[2] && cy >= r[1] && cy <= r[3]) {
                text = true;
                break;
            }
        }
        if (text) {
            ex.paraBoxes.add(new double[]{r[0], r[1], r[2], r[3], vp.strokeRgb,
                    vp.strokeRgb >= 0 ? vp.strokeWidthPt : 0, fillInk ? vp.fillRgb : -1});
        } else if (strokeInk && (r[3] <= 0.2 * ex.heightPt || r[1] >= 0.8 * ex.heightPt)) {
            ex.bandStrokeBoxes.add(new double[]{r[0], r[1], r[2], r[3], vp.strokeRgb});
        }
        if (strokeInk && !fillInk && w >= 40 && h >= 30 && vp.strokeWidthPt <= 4) {
            ex.frameRings.add(new double[]{r[0], r[1], r[2], r[3]});
        }
    }

    /**
     * Page box {x0, y0, x1, y1} of a path made of two nested axis-aligned rectangles whose band
     * is at most 12 pt wide on every side, or null.
     */
    private static double[] ringOf(VectorPath vp, AffineTransform mp) {
        List<List<double[]>> subs = subpaths(vp.segs);
        if (subs.size() != 2) return null;
        double[][] boxes = new double[2][];
        for (int k = 0; k < 2; k++) {
            double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
            List<Point2D> pts = new ArrayList<>();
            for (double[] s : subs.get(k)) {
                if ((int) s[0] == 2) return null;
                if ((int) s[0] == 3) continue;
                Point2D p = mp.transform(new Point2D.Double(s[1], s[2]), null);
                pts.add(p);
                x0 = Math.min(x0, p.getX());
                y0 = Math.min(y0, p.getY());
                x1 = Math.max(x1, p.getX());
                y1 = Math.max(y1, p.getY());
            }
            if (pts.size() < 4) return null;
            for (Point2D p : pts) {
                boolean onX = Math.abs(p.getX() - x0) <= 0.5 || Math.abs(p.getX() - x1) <= 0.5;
                boolean onY = Math.abs(p.getY() - y0) <= 0.5 || Math.abs(p.getY() - y1) <= 0.5;
                if (!onX || !onY) return null;
            }
            boxes[k] = new double[]{x0, y0, x1, y1};
        }
        double[] o = boxes[0], in = boxes[1];
        if ((in[2] - in[0]) * (in[3] - in[1]) > (o[2] - o[0]) * (o[3] - o[1])) {
            o = boxes[1];
            in = boxes[0];
        }
        if (o[2] - o[0] < 20 || o[3] - o[1] < 14) return null;
        double[] band = {in[0] - o[0], in[1] - o[1], o[2] - in[2], o[3] - in[3]};
        for (double b : band) {
            if (b <= 0 || b > 12) return null;
        }
        return o;
    }

    /**
     * Number of brackets in {@code s} that find no partner: closers without an open bracket of
     * their kind plus the openers left open at the end.
     */
    static int unpairedBrackets(String s) {
        if (s == null) {
            return 0;
        }
        ArrayDeque<Character> open = new ArrayDeque<>();
        int unpaired = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(' || c == '[' || c == '{') {
                open.push(c);
            } else if (c == ')' || c == ']' || c == '}') {
                char want = c == ')' ? '(' : c == ']' ? '[' : '{';
                if (!open.isEmpty() && open.peek() == want) {
                    open.pop();
                } else {
                    unpaired++;
                }
            }
        }
        return unpaired + open.size();
    }

    /** Hebrew, Arabic and their presentation-form blocks. */
    static boolean isRtlChar(char c) {
        return c >= '\u0590' && c <= '\u05ff' || c >= '\u0600' && c <= '\u06ff' || c >= '\u0750' && c <= '\u077f'
                || c >= '\u08a0' && c <= '\u08ff' || c >= '\ufb1d' && c <= '\ufdff' || c >= '\ufe70' && c <= '\ufeff';
    }

    private static final Map<Character, Character> BRACKET_MIRROR_PAIR = Map.of(
            '(', ')', ')', '(',
            '[', ']', ']', '[',
            '{', '}', '}', '{');

    /** True when the resolved char and the ActualText are a mirrored bracket pair. */
    private static boolean isBracketMirrorSwap(String resolved, String actualText) {
        if (resolved != null && resolved.length() == 1 && actualText != null && actualText.length() == 1) {
            Character expectedMirror = BRACKET_MIRROR_PAIR.get(resolved.charAt(0));
            return expectedMirror != null && expectedMirror.charValue() == actualText.charAt(0);
        }
        return false;
    }

    /** True when both texts differ but are entirely Devanagari/Gujarati. */
    private static boolean isIndicConjunctMismatch(String resolved, String actualText) {
        if (resolved != null && !resolved.isEmpty() && actualText != null && !actualText.isEmpty()
                && !resolved.equals(actualText)) {
            return isAllDevanagariOrGujarati(resolved) && isAllDevanagariOrGujarati(actualText);
        }
        return false;
    }

    private static boolean isAllDevanagariOrGujarati(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = c >= '\u0900' && c <= '\u097f' || c >= '\u0a80' && c <= '\u0aff';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Transform for a page with the given /Rotate value, mapping a content-coordinate point
     * into the upright, y-down, crop-origin geometry.
     */
    private static AffineTransform buildPageTransform(int rot, double w, double h, double llx, double lly) {
        // Order matters: the rotation is applied to points after the y-flip and crop-origin shift.
        // For rot 0 a point (x, y) maps to (x - llx, h - (y - lly)), so the crop box's top-left
        // corner (llx, lly + h) lands at (0, 0). For rot 90 the same point lands at (y - lly, x -
        // llx), so the upright width becomes h.
        AffineTransform t = new AffineTransform();
        switch (rot) {
            case 90:
                t.translate(h, 0.0);
                t.rotate(Math.toRadians(90.0));
                break;
            case 180:
                t.translate(w, h);
                t.rotate(Math.toRadians(180.0));
                break;
            case 270:
                t.translate(0.0, w);
                t.rotate(Math.toRadians(270.0));
                break;
            default:
                break;
        }
        // Flipping y about h turns PDF's y-up space into the y-down geometry; the last translate
        // moves the crop box origin to (0, 0).
        t.translate(0.0, h);
        t.scale(1.0, -1.0);
        t.translate(-llx, -lly);
        return t;
    }

    /** Add CAD SHX text pieces of the page as synthetic glyphs. */
    void addCadShxText(PDPage page) {
        // This must run after glyph capture: the positions of visible captured glyphs are passed
        // in, so CAD words can be matched against text already on the page.
        if (!CadShxText.hasAny(page)) {
            return;
        }
        List<double[]> pageText = new ArrayList<>();
        for (Glyph g : glyphs) {
            if (!g.invisible) {
                pageText.add(new double[]{g.e, g.f});
            }
        }
        for (CadShxText.Word w : CadShxText.words(page, pageText, 0.5)) {
            if (w.outsideCropBox) {
                continue;
            }
            for (CadShxText.Piece piece : w.pieces) {
                Glyph g = new Glyph();
                g.u = piece.text;
                g.a = w.fontSize;
                g.d = w.fontSize;
                g.e = piece.x;
                g.f = w.baseline;
                g.fsUser = w.fontSize;
                // The advance is divided by the font size because dispX is per unit of font size,
                // like captured glyphs. A piece 6 units wide at size 12 gives 0.5.
                g.dispX = piece.advance / w.fontSize;
                g.fontFamily = "Arial";
                g.invisible = false;
                g.fromAnnotation = true;
                g.seq = seq++;
                glyphs.add(g);
            }
        }
    }

    @Override
    protected void showGlyph(Matrix trm, PDFont font, int code, Vector displacement)
            throws IOException {
        // Ignore glyphs at absurd coordinates (runaway text matrices).
        if (GlyphGeometryGuard.isAbsurd(trm, displacement, glyphBounds)) return;
        // Type3: a glyph only counts when it resolves to text; the others are pictures, whose
        // procedures are captured as vector paths in SVG mode.
        if (font instanceof PDType3Font) {
            hasType3 = true;
            if (!GlyphTextResolver.isType3Text(GlyphTextResolver.resolve(font, code))) {
                type3GraphicGlyphs++;
                unemittableGlyphs++;
                if (opts.type3Mode == Pdf2Docx.Type3Mode.SVG && !inWidget) {
                    try {
                        super.showGlyph(trm, font, code, displacement);
                    } catch (Exception e) {
                        LOG.log(Level.FINE, "type3 glyph capture failed", e);
                    }
                }
                return;
            }
            type3TextGlyphs++;
            // fall through: emit via the shared pipeline
        }
        try {
            PDGraphicsState gs = getGraphicsState();
            PDTextState ts = gs.getTextState();
            RenderingMode mode = ts.getRenderingMode();

            // Only the no-paint modes start as invisible. The clip test below can also mark a
            // glyph invisible, but noPaintMode keeps only the rendering-mode result.
            boolean invisible = (mode == RenderingMode.NEITHER
                    || mode == RenderingMode.NEITHER_CLIP);
            // Keep the original no-paint flag; `invisible` may be upgraded by the clip test below.
            boolean noPaintMode = invisible;

            // Text whose origin lies outside a small, effectively rectangular clip is
            // clipped away: treat it as invisible.
            if (!invisible) {
                try {
                    Shape clipNow = ClipSafePageDrawer.clipShape(gs);
                    if (clipNow != null) {
                        Rectangle2D cbb = clipNow.getBounds2D();
                        // The glyph size is the length of the matrix's vertical column. For a
                        // 10-unit font, minSpan is max(3, 4) = 4 and the ascent slack is max(1.5,
                        // 8) = 8.
                        double fsForGuard = Math.hypot(trm.getShearX(), trm.getScaleY());
                        double minSpan = Math.max(3.0, 0.4 * fsForGuard);
                        final double maxSpan = 300.0;
                        // The test applies only to clips covering under 80% of the page area, with
                        // each side between minSpan and 300 units. Large or sliver clips never
                        // hide text here.
                        if (cbb.getWidth() * cbb.getHeight() < 0.8 * pageAreaUser
                                && cbb.getHeight() >= minSpan && cbb.getWidth() >= minSpan
                                && cbb.getHeight() <= maxSpan
                                && cbb.getWidth() <= maxSpan) {
                            double ox = trm.getTranslateX(), oy = trm.getTranslateY();
                            // Ascent allowance scales with the glyph size.
                            double ascentSlack = Math.max(1.5, 0.8 * fsForGuard);
                            // The origin gets 1.5 units of tolerance on three sides and the
                            // size-scaled slack toward the top. A glyph just above its clip box is
                            // still kept.
                            if (ox + 1.5 < cbb.getX() || ox - 1.5 > cbb.getMaxX()
                                    || oy + ascentSlack < cbb.getY() || oy - 1.5 > cbb.getMaxY()) {
                                // Deficit = clip bbox minus the actual clip shape; a near-empty
                                // deficit means the clip really is its rectangle.
                                Area deficit = new Area(cbb);
                                deficit.subtract(new Area(clipNow));
                                Rectangle2D db = deficit.getBounds2D();
                                // Text is hidden only if the clip is its bounding rectangle to
                                // within 1 unit. Inside an irregular clip, the bounding box alone
                                // cannot show the glyph is cut.
                                if (db.isEmpty() || db.getWidth() <= 1.0 && db.getHeight() <= 1.0) {
                                    invisible = true;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) { /* clip test is best-effort; emit as-is */ }
            }

            // Invisible glyphs are dropped here unless includeInvisibleText is set. They then
            // change neither drawnGlyphs nor the ActualText span state.
            if (invisible && !opts.includeInvisibleText) return;
            // Text painted fully transparent is invisible as well.
            boolean zeroAlpha = false;
            if (!invisible) {
                try {
                    boolean stroked = mode == RenderingMode.STROKE || mode == RenderingMode.STROKE_CLIP;
                    zeroAlpha = (stroked ? gs.getAlphaConstant() : gs.getNonStrokeAlphaConstant()) * groupAlpha <= 0.02;
                } catch (Exception ignored) { /* alpha unknown: painted */ }
                if (zeroAlpha && !opts.includeInvisibleText) return;
            }

            double fsUser = Math.hypot(trm.getShearX(), trm.getScaleY());
            // A zero-size matrix gives no usable geometry and is skipped before any counters
            // change.
            if (fsUser <= 0) return;

            // The registry's face decides what Word shows for the code.
            int fontId = -1;
            String u;
            try {
                fontId = res.fontRegistry.idFor(font);
                u = res.fontRegistry.resource(fontId).emit(code, codeToGID(font, code),
                        GlyphTextResolver.resolve(font, code));
            } catch (Exception e) {
                LOG.log(Level.FINE, "font registration failed", e);
                u = GlyphTextResolver.resolve(font, code);
            }

            // Long multi-word glyph texts are emitted once per (font identity, code).
            final int LONG_GLYPH_DEDUP_THRESHOLD = 15;
            // Only texts of at least 15 chars that contain a space are deduplicated. A repeat of
            // the same font and code gets null text and falls to the ActualText and coercion paths
            // below.
            if (u != null && u.length() >= LONG_GLYPH_DEDUP_THRESHOLD && u.indexOf(' ') >= 0) {
                // The key uses the font's identity hash, so equal but distinct font objects count
                // as different fonts.
                String key = System.identityHashCode(font) + "#" + code;
                if (!longGlyphTextSeen.add(key)) {
                    u = null;
                }
            }

            // ActualText handling: later glyphs of a consumed span emit nothing; a glyph
            // without text takes the NFC ActualText, back-emitted onto the span's first
            // glyph when there is one; bracket-mirror swaps and Devanagari/Gujarati
            // conjunct mismatches take the ActualText.
            String emit = u;
            boolean actualTextSuppressed = false;
            if (curActualText != null) {
                // After a span's ActualText is used, its later glyphs emit an empty string and are
                // not captured.
                if (actualTextConsumed) {
                    emit = "";
                    actualTextSuppressed = true;
                } else if (emit == null || emit.isEmpty()) {
                    String nfc = Normalizer.normalize(curActualText, Normalizer.Form.NFC);
                    // If the span already captured a glyph, the NFC ActualText replaces that
                    // glyph's text and every glyph captured after it is blanked. This glyph itself
                    // then emits nothing.
                    if (actualTextSpanStartIdx >= 0 && actualTextSpanStartIdx < glyphs.size()) {
                        glyphs.get(actualTextSpanStartIdx).u = nfc;
                        for (int gi = actualTextSpanStartIdx + 1; gi < glyphs.size(); gi++) {
                            glyphs.get(gi).u = "";
                        }
                        emit = "";
                        actualTextSuppressed = true;
                    } else {
                        emit = nfc;
                    }
                    actualTextConsumed = true;
                } else {
                    // When the glyph already has text, the ActualText replaces it only for a
                    // mirrored bracket pair or a differing Devanagari/Gujarati string; otherwise
                    // the resolved text stays.
                    if (isBracketMirrorSwap(emit, curActualText)) {
                        emit = curActualText;
                        actualTextConsumed = true;
                        bracketSwaps++;
                    } else if (isIndicConjunctMismatch(emit, curActualText)) {
                        emit = curActualText;
                        actualTextConsumed = true;
                    }
                }
            }

            // drawnGlyphs counts every visible glyph that reaches this point, including suppressed
            // span glyphs and glyphs later dropped as unemittable or decorative.
            if (!invisible) drawnGlyphs++;
            // Span state advances even though emission is suppressed.
            if (actualTextSuppressed) return;

            boolean coerced = false;
            if (emit == null || emit.isEmpty()) {
                // Last resort: an embedded TrueType font whose ToUnicode is mostly
                // absent -> decode the raw byte as CP1252.
                if (font instanceof PDTrueTypeFont && font.isEmbedded()
                        && code >= 32 && code <= 255 && toUnicodeMostlyAbsent(font)) {
                    String c = cp1252(code);
                    if (c != null) { emit = c; coerced = true; }
                }
                if (!coerced) {
                    // Only visible glyphs with no text count as unemittable.
                    if (!invisible) unemittableGlyphs++;
                    return;
                }
            }

            // A single PUA code point U+E000+code from a Type0 font without ToUnicode:
            // decode the byte as CP1252 instead.
            if (!coerced && emit != null && emit.length() == 1 && code >= 32 && code <= 255
                    && emit.charAt(0) == (char) (0xE000 + code)
                    && font instanceof PDType0Font
                    && !font.getCOSObject().containsKey(COSName.TO_UNICODE)) {
                String c = cp1252(code);
                if (c != null) { emit = c; coerced = true; }
            }
            emit = symbolPuaToAscii(emit, font);

            boolean outlineMode = (mode == RenderingMode.STROKE
                    || mode == RenderingMode.STROKE_CLIP);

            // The fill/stroke alpha is folded into the color over white; the alpha
            // lookup falls back to 1.0.
            double textAlpha = 1.0;
            try {
                textAlpha = outlineMode ? gs.getAlphaConstant()
                                        : gs.getNonStrokeAlphaConstant();
            } catch (Exception e) { /* quiet — alpha fallback to 1.0 */ }

            int rgb = 0;
            if (!invisible) {
                try {
                    org.apache.pdfbox.pdmodel.graphics.color.PDColor c = outlineMode
                            ? gs.getStrokingColor()
                            : gs.getNonStrokingColor();
                    rgb = c.toRGB();
                    // Alpha at or below 0.02 leaves the color unblended.
                    if (textAlpha > 0.02) rgb = overWhite(rgb, textAlpha);
                } catch (Exception ignored) {
                    // Any color lookup failure, and every invisible glyph, gets rgb 0.
                    rgb = 0;
                }
            }

            // A whitish filled U+25A0 from a symbol font is decorative: drop it.
            if (emit != null && emit.length() == 1 && emit.charAt(0) == '\u25A0'
                    && mode == RenderingMode.FILL
                    && WebFontBuilder.isSymbolFont(font)
                    && isWhitish(rgb)) {
                return;
            }

            // Symbol-font U+25A0 (U+25A1 when stroked) and U+2190..U+27BF get the plain flag.
            boolean symbolPlain = false;
            if (emit != null && emit.length() == 1 && emit.charAt(0) == '\u25A0'
                    && WebFontBuilder.isSymbolFont(font)) {
                if (outlineMode) emit = "\u25A1";
                symbolPlain = true;
            } else if (emit != null && emit.length() == 1
                    && emit.charAt(0) >= '\u2190' && emit.charAt(0) <= '\u27BF'
                    && WebFontBuilder.isSymbolFont(font)) {
                symbolPlain = true;
            }

            // Fill+stroke modes with a line width count as fake bold; a strong horizontal
            // shear without vertical shear counts as fake italic.
            boolean fakeBold = (mode == RenderingMode.FILL_STROKE
                    || mode == RenderingMode.FILL_STROKE_CLIP)
                    && gs.getLineWidth() > 0;
            // Example with scaleX = scaleY = 10: |shearY| must be under 0.5 and |shearX| over 1.2
            // to count as fake italic.
            boolean fakeItalic = (Math.abs(trm.getShearY())
                    < 0.05 * Math.abs(trm.getScaleX()))
                    && (Math.abs(trm.getShearX())
                        > 0.12 * Math.abs(trm.getScaleY()));

            FontStyle fst = fontStyle(font);

            Glyph g = new Glyph();
            g.u = emit;
            g.fontId = fontId;
            g.a = trm.getScaleX();
            g.b = trm.getShearY();
            g.c = trm.getShearX();
            g.d = trm.getScaleY();
            g.e = trm.getTranslateX();
            g.f = trm.getTranslateY();
            g.fsUser = fsUser;
            g.dispX = displacement.getX();
            g.dispY = displacement.getY();
            // Fold character spacing (plus word spacing for code 32) into the advance.
            float fsText = ts.getFontSize();
            if (fsText > 0) {
                double extra = ts.getCharacterSpacing();
                if (code == 32) extra += ts.getWordSpacing();
                if (extra != 0) g.dispX += extra / fsText;
            }
            g.fontFamily = fst.family;
            g.bold = fst.bold || fakeBold;
            g.italic = fst.italic || fakeItalic;
            g.colorRgb = rgb;
            g.outline = outlineMode;
            g.invisible = invisible;
            if (noPaintMode) noPaintGlyphs.add(g);
            g.zeroAlpha = zeroAlpha;
            g.fromAnnotation = inWidget;
            if (inWidget) widgetGlyphs.add(g);
            g.paginationArtifact = curPagination;
            g.coerced = coerced;
            g.symbolPlain = symbolPlain;
            // seq increases only for glyphs actually captured, so it gives capture order without
            // gaps from skipped glyphs.
            g.seq = seq++;
            g.mcid = curMcid;
            // The span's first captured glyph is recorded before the add, so its index equals the
            // glyph's position in the list.
            if (curActualText != null && actualTextSpanStartIdx < 0) {
                actualTextSpanStartIdx = glyphs.size();
            }

            if (!inWidget) indicOrder.add(g, font, code, curActualText != null);
            glyphs.add(g);
        } catch (Exception e) {
            // Glyph capture is best-effort; failures are logged at FINE.
            LOG.log(Level.FINE, "glyph capture failed", e);
        }
    }

    /**
     * Cached font-family + bold/italic flags from FontClassifier.
     */
    private FontStyle fontStyle(PDFont font) {
        // The cache is keyed by object identity, so each PDFont instance is classified once per
        // page.
        FontStyle fs = fontStyleCache.get(font);
        if (fs == null) {
            fs = new FontStyle(
                    FontClassifier.familyName(font),
                    FontClassifier.isBold(font),
                    FontClassifier.isItalic(font)
            );
            fontStyleCache.put(font, fs);
        }
        return fs;
    }

    /**
     * Raise whitespace glyphs smaller than 40% of a nearby same-line glyph's size to that
     * size, scaling their matrix accordingly.
     */
    private void normalizeTinySpaceGlyphs() {
        for (int i = 0; i < glyphs.size(); i++) {
            Glyph g = glyphs.get(i);
            // Only non-empty, all-whitespace glyphs with a positive size are adjusted.
            if (g.u != null && !g.u.isEmpty() && g.u.isBlank() && !(g.fsUser <= 0.0)) {
                double ref = 0.0;
                int d = 1;
                // Each side skips at most 8 blank neighbours and checks only the first non-blank
                // one. If that neighbour's baseline differs by more than 2 + half its size, that
                // side gives no reference.
                while (d <= 8 && i - d >= 0) {
                    Glyph p = glyphs.get(i - d);
                    if (p.u == null || p.u.isBlank()) {
                        d++;
                        continue;
                    }
                    if (Math.abs(p.f - g.f) <= 2.0 + 0.5 * p.fsUser) {
                        ref = Math.max(ref, p.fsUser);
                    }
                    break;
                }
                int d1 = 1;
                while (d1 <= 8 && i + d1 < glyphs.size()) {
                    Glyph n = glyphs.get(i + d1);
                    if (n.u == null || n.u.isBlank()) {
                        d1++;
                        continue;
                    }
                    if (Math.abs(n.f - g.f) <= 2.0 + 0.5 * n.fsUser) {
                        ref = Math.max(ref, n.fsUser);
                    }
                    break;
                }
                // Example: a space of size 3 next to size-10 text is below 4 (40% of 10), so k =
                // 10/3 and the size and all four matrix entries are scaled by 3.33.
                if (!(ref <= 0.0) && !(g.fsUser >= 0.4 * ref)) {
                    double k = ref / g.fsUser;
                    g.fsUser = ref;
                    g.a *= k;
                    g.b *= k;
                    g.c *= k;
                    g.d *= k;
                }
            }
        }
    }

    /** Decode a single byte as CP1252; null for undefined bytes and control characters. */
    private static String cp1252(int code) {
        // These five bytes have no CP1252 mapping.
        if (code != 129 && code != 141 && code != 143 && code != 144 && code != 157) {
            String s = new String(new byte[]{(byte) code}, Charset.forName("Cp1252"));
            char c = s.charAt(0);
            return Character.isISOControl(c) ? null : s;
        }
        return null;
    }

    /**
     * Keep CP1252-coerced glyphs only for fonts whose coerced text reads like words;
     * the rest are removed and counted as unemittable when visible.
     */
    private void vetCoercedGlyphs() {
        Map<Integer, StringBuilder> byFont = new HashMap<>();
        for (Glyph g : glyphs) {
            if (g.coerced && g.u != null) {
                byFont.computeIfAbsent(g.fontId, k -> new StringBuilder()).append(g.u);
            }
        }
        if (byFont.isEmpty()) {
            return;
        }
        Set<Integer> keep = new HashSet<>();
        for (Map.Entry<Integer, StringBuilder> e : byFont.entrySet()) {
            String t = e.getValue().toString();
            // Each font's coerced text is judged as a whole. Under 8 chars, the font is never kept
            // and all of its coerced glyphs are removed.
            if (t.length() < 8) {
                continue;
            }
            int good = 0;
            int considered = 0;
            for (int i = 0; i < t.length(); i++) {
                char c = t.charAt(i);
                if (c != ' ') {
                    considered++;
                    if (Character.isLetterOrDigit(c) || ".,;:!?()'\"-/\u20ac%\u00b0*+&@\u00ba\u00b2".indexOf(c) >= 0) {
                        good++;
                    }
                }
            }
            // To be kept, a font must meet every gate. It needs at least 6 non-space chars, with
            // 85% of them letters, digits or listed punctuation. It needs at least 4 letters, 70%
            // of them ASCII. It needs at least 2 words of 3 or more letters, with 60% of those
            // containing a vowel.
            if (considered >= 6 && !(good < 0.85 * considered)) {
                int letters = 0;
                int asciiLetters = 0;
                for (int i = 0; i < t.length(); i++) {
                    char c = t.charAt(i);
                    if (Character.isLetter(c)) {
                        letters++;
                        if (c < '\u0080') {
                            asciiLetters++;
                        }
                    }
                }
                if (letters >= 4 && !(asciiLetters < 0.7 * letters)) {
                    int words = 0;
                    int vowelWords = 0;
                    for (String w : t.split("\\s+")) {
                        if (w.length() >= 3 && w.matches("\\p{L}+")) {
                            words++;
                            if (w.toLowerCase(Locale.ROOT)
                                    .matches(".*[aeiouy\u00e0\u00e2\u00e4\u00e9\u00e8\u00ea\u00eb\u00ef\u00ee\u00f4\u00f6\u00f9\u00fb\u00fc\u00ff\u00e6\u0153].*")) {
                                vowelWords++;
                            }
                        }
                    }
                    if (words >= 2 && vowelWords >= 0.6 * words) {
                        keep.add(e.getKey());
                    }
                }
            }
        }
        Iterator<Glyph> it = glyphs.iterator();
        while (it.hasNext()) {
            Glyph g = it.next();
            if (g.coerced && !keep.contains(g.fontId)) {
                if (!g.invisible) {
                    unemittableGlyphs++;
                }
                it.remove();
            }
        }
    }

    /**
     * Drop invisible glyphs that repeat a visible glyph (same text, position rounded to
     * half a unit) or an earlier invisible one, then run dropInvisibleOverVisible.
     */
    private void dropGhostInvisibleGlyphs() {
        if (glyphs.isEmpty()) {
            return;
        }
        Set<String> seen = new HashSet<>();
        boolean anyInvisible = false;
        for (Glyph g : glyphs) {
            if (g.invisible) {
                anyInvisible = true;
                continue;
            }
            if (g.u != null) {
                // The position is rounded to a half-unit grid: e = 100.2 gives 200 and e = 100.3
                // gives 201.
                seen.add(g.u + "|" + Math.round(g.e * 2.0) + "|" + Math.round(g.f * 2.0));
            }
        }
        // With no invisible glyphs there is nothing to drop, and dropInvisibleOverVisible is
        // skipped too.
        if (!anyInvisible) {
            return;
        }
        Set<String> seenInvisible = new HashSet<>();
        glyphs.removeIf(g -> {
            if (g.invisible && g.u != null) {
                String key = g.u + "|" + Math.round(g.e * 2.0) + "|" + Math.round(g.f * 2.0);
                // An invisible glyph is dropped if a visible glyph has the same key, or if an
                // earlier invisible glyph already took that key. Only the first invisible copy
                // survives.
                return seen.contains(key) || !seenInvisible.add(key);
            }
            return false;
        });
        dropInvisibleOverVisible();
    }
    private static final int MAX_MICRO_RUN_LEN = 12;
    private static final double RTL_CHAIN_Y_SLACK_FRAC = 0.4;
    private static final double RTL_STACKED_Y_FLOOR_FRAC = 0.15;
    private static final double RTL_ZERO_WIDTH_GAP_TOL_FRAC = 0.2;
    private static final double RTL_ZERO_WIDTH_BOTH_Y_SLACK_FRAC = 1.1;
    private static final double RTL_ZERO_WIDTH_BOTH_GAP_TOL_FRAC = 0.85;
    private static final double RTL_ZERO_WIDTH_N_Y_SLACK_FRAC = 2.0;
    private static final double RTL_ZERO_WIDTH_N_GAP_TOL_FRAC = 0.6;

    /** Remove invisible text that overlaps drawn text in place (stacked OCR layer). */
    private void dropInvisibleOverVisible() {
        final double CELL = 32;
        // padded boxes of the visible, readable glyphs, bucketed in a coarse grid
        Map<Long, List<double[]>> grid = new HashMap<>();
        for (Glyph g : glyphs) {
            if (g.invisible || !readableText(g.u)) continue;
            double fs = Math.max(g.fsUser, 1);
            double[] box = glyphBounds(g);
            box[0] -= .5 * fs; box[2] += .5 * fs; box[1] -= .25 * fs; box[3] += .25 * fs;
            // Each padded box is added to every 32-unit cell it overlaps, so a later lookup only
            // needs the one cell holding its sample point.
            for (long cx = (long) Math.floor(box[0] / CELL); cx <= (long) Math.floor(box[2] / CELL); cx++)
                for (long cy = (long) Math.floor(box[1] / CELL); cy <= (long) Math.floor(box[3] / CELL); cy++)
                    grid.computeIfAbsent(cx << 32 ^ cy & 0xffffffffL, k -> new ArrayList<>()).add(box);
        }
        // With no visible readable glyph there is nothing to test against, so all invisible text
        // stays.
        if (grid.isEmpty()) return;
        glyphs.removeIf(g -> {
            // Only glyphs drawn in a no-paint mode are dropped; invisible glyphs painted some
            // other way, and every visible glyph, are kept.
            if (!noPaintGlyphs.contains(g)) return false;
            // sample point: half the advance along, slightly above the baseline
            double tx = g.dispX / 2.0, ty = 0.3;
            double x = g.a * tx + g.c * ty + g.e, y = g.b * tx + g.d * ty + g.f;
            List<double[]> boxes = grid.get((long) Math.floor(x / CELL) << 32
                    ^ (long) Math.floor(y / CELL) & 0xffffffffL);
            if (boxes != null)
                for (double[] b : boxes)
                    if (x >= b[0] && x <= b[2] && y >= b[1] && y <= b[3]) return true;
            return false;
        });
    }

    private static double[] glyphBounds(Glyph g) {
        // Glyph space is sampled from the origin to the advance and from 0.2 below to 0.8 above
        // the baseline; mapping all four corners keeps the box correct under rotation or
        // mirroring.
        double[] xs = {0, g.dispX}, ys = {-.2, .8};
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double tx : xs) for (double ty : ys) {
            double x = g.a * tx + g.c * ty + g.e, y = g.b * tx + g.d * ty + g.f;
            minX = Math.min(minX, x); maxX = Math.max(maxX, x);
            minY = Math.min(minY, y); maxY = Math.max(maxY, y);
        }
        return new double[]{minX, minY, maxX, maxY};
    }

    /** True if the string contains a character that actually renders (not just spaces,
     *  control codes, U+FFFD or private-use characters). */
    private static boolean readableText(String u) {
        if (u == null) return false;
        for (int i = 0; i < u.length(); i++) {
            char c = u.charAt(i);
            // A single character that is not a space, U+FFFD, private use (U+E000..U+F8FF) or a
            // control code is enough; an empty string yields false.
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c) && c != '\uFFFD'
                    && (c < '\uE000' || c > '\uF8FF') && !Character.isISOControl(c)) return true;
        }
        return false;
    }

    /** Group consecutive glyphs of one style into runs, split at position gaps and hidden
     *  spaces, emit them as RunDrafts (mapped by mp) and clean up the runs. */
    private void groupGlyphs(AffineTransform mp, Draft out) {
        for (Glyph g : glyphs) {
            g.bgRgb = glyphBgRgb(g);
            Object[] lk = glyphLink(g);
            if (lk != null) { g.linkUri = (String) lk[1]; g.linkTargetPage = (Integer) lk[2]; }
        }
        // advance samples of single-character glyphs, keyed by font, size and character
        Map<String, List<Double>> advByGlyph = new HashMap<>();
        for (Glyph g : glyphs) {
            if (g.u == null || g.u.length() != 1) continue;
            advByGlyph.computeIfAbsent(advKey(g), k -> new ArrayList<>())
                    .add(Math.abs(g.a * g.dispX + g.c * g.dispY));
        }
        // typical (median) and plateau (minimum, if the two smallest agree) advance per key
        // with at least 3 samples
        Map<String, Double> typAdv = new HashMap<>();
        Map<String, Double> minAdv = new HashMap<>();
        for (Map.Entry<String, List<Double>> e : advByGlyph.entrySet()) {
            List<Double> v = e.getValue();
            // Keys with fewer than three samples get neither a typical nor a plateau advance, and
            // the checks that use them are skipped.
            if (v.size() < 3) continue;
            Collections.sort(v);
            // With an even count this takes the upper middle value: for 4 samples it is index 2.
            typAdv.put(e.getKey(), v.get(v.size() / 2));
            // The minimum counts as a plateau only when it is above 0.01 and the next sample is
            // within 10% of it. For samples 5.0, 5.4, 6.0 the plateau is 5.0; for 5.0, 5.6, 6.0
            // none is recorded, so one stray small advance cannot set it.
            if (v.get(0) > 0.01 && v.get(1) <= 1.1 * v.get(0)) minAdv.put(e.getKey(), v.get(0));
        }
        Glyph first = null;
        StringBuilder text = null; List<Integer> lens = null; List<Double> gxs = null;
        double penX = 0, penY = 0, startX = 0, startY = 0, prevAdvX = 0, prevFs = 0; int prevSeq = -2;
        Glyph prevGlyph = null;
        for (Glyph g : glyphs) {
            boolean start;
            double hiddenGapTrim = 0;
            if (first == null) start = true;
            else if (!sameStyle(first, g) || g.seq != prevSeq + 1) start = true;
            else {
                // a forward gap, a large backward jump or a baseline change starts a new run
                double eps = 0.09 * first.fsUser + 0.01, dx = g.e - penX;
                // Backward tolerance is wider than forward tolerance. At 10 pt, eps is 0.91, so a
                // forward gap over 0.91 splits, and a backward jump splits only beyond 2.51.
                start = dx > eps || dx < -(0.25 * first.fsUser + 0.01) || Math.abs(g.f - penY) > eps;
                // a previous advance wider than 1.2 em hides a space
                if (!start && prevAdvX > 1.2 * Math.max(prevFs, 1)) start = true;
                Double typ = prevGlyph == null ? null : typAdv.get(advKey(prevGlyph));
                // after an RTL character the advance heuristics below don't apply
                boolean rtlPair = prevGlyph != null && prevGlyph.u != null && !prevGlyph.u.isEmpty()
                        && isRtlChar(prevGlyph.u.charAt(0));
                // glyphs from annotation appearance streams are exempt as well
                boolean shxWord = g.fromAnnotation && prevGlyph != null && prevGlyph.fromAnnotation;
                // an advance of a plain-Latin glyph beyond its plateau advance hides a space
                if (!start && !rtlPair && !g.invisible && !shxWord && prevGlyph != null
                        && prevGlyph.u != null && !prevGlyph.u.isBlank() && !g.u.isBlank()
                        && !g.u.equals(prevGlyph.u) && Math.abs(dx) <= eps
                        && isPlainLatin(prevGlyph.u) && isPlainLatin(g.u)
                        && (Character.isLetterOrDigit(prevGlyph.u.charAt(0)) || Character.isLetter(g.u.charAt(0)))) {
                    Double plateau = minAdv.get(advKey(prevGlyph));
                    double hidden = plateau == null ? 0 : prevAdvX - plateau;
                    // The excess advance over the plateau is recorded so the finished run ends at
                    // the plateau instead of spanning the hidden space.
                    if (hidden > 0.25 * Math.max(prevFs, 1)) { start = true; hiddenGapTrim = hidden; }
                }
                // advance far above the previous glyph's typical one = hidden space
                if (!start && !rtlPair && !shxWord && typ != null && typ > 0.01 && prevAdvX > 1.6 * typ) {
                    start = true;
                }
            }
            if (start) {
                // The run just ended is flushed before the new glyph is started; penX is pulled
                // back by any hidden space found for this glyph.
                flushRun(first, text, startX, startY, penX - hiddenGapTrim, penY, mp, out, lens, gxs, prevSeq);
                first = g; text = new StringBuilder(); lens = new ArrayList<>(); gxs = new ArrayList<>();
                startX = g.e; startY = g.f;
            }
            // a blank glyph placed well behind the pen is filler: keep it out of the text
            boolean fillerSpace = first != g && g.u.isBlank() && g.e - penX < -0.15 * Math.max(g.fsUser, 1);
            if (!fillerSpace) { text.append(g.u); lens.add(g.u.length()); gxs.add(g.e); }
            double advX = g.a * g.dispX + g.c * g.dispY;
            double advY = g.b * g.dispX + g.d * g.dispY;
            // a multi-character glyph with a tiny advance gets half an em per character
            if (g.u != null && g.u.length() >= 4 && Math.abs(advX) < 0.15 * g.fsUser * g.u.length()) {
                double sign = advX < 0 ? -1 : 1;
                advX = sign * 0.5 * g.fsUser * g.u.length();
            }
            penX = g.e + advX; prevAdvX = Math.abs(advX); prevFs = g.fsUser; penY = g.f + advY; prevSeq = g.seq;
            prevGlyph = g;
        }
        flushRun(first, text, startX, startY, penX, penY, mp, out, lens, gxs, prevSeq);
        // Order matters: right-to-left pieces are joined first, letter-spaced singles next, and
        // duplicates are compared only after that.
        mergeRtlMicroRuns(out);
        mergeLetterSpaced(out);
        dedupGhostRuns(out);
        dropSignTagRuns(out);
    }

    /** Drop e-signature editor tags that are drawn as text: `{{..._es_:...}}`,
     *  `{{..._link_from_text...}}`, `{{$name}}` and `{{#key=value}}`. */
    private static void dropSignTagRuns(Draft out) {
        out.runs.removeIf(r -> {
            String t = r.text == null ? null : r.text.trim();
            // The shortest form accepted is "{{" plus two inner characters plus "}}"; braces
            // nested inside the tag disqualify it.
            if (t == null || t.length() < 6 || !t.startsWith("{{") || !t.endsWith("}}")) return false;
            String inner = t.substring(2, t.length() - 2);
            if (inner.contains("{") || inner.contains("}")) return false;
            boolean esign = inner.contains("_es_:") || inner.contains("_link_from_text")
                    || t.startsWith("{{$") && inner.substring(1).trim().matches("[A-Za-z0-9_.-]+")
                    || t.startsWith("{{#") && inner.contains("=");
            return esign;
        });
    }

    private void flushRun(Glyph first, StringBuilder text, double startX, double startY, double endX, double endY,
                          AffineTransform mp, Draft out, List<Integer> lens, List<Double> gxs, int lastGlyphSeq) {
        // Nothing is emitted for a null start glyph or empty text, which makes the flush before
        // the very first glyph harmless.
        if (first == null || text == null || text.length() == 0) return;
        Point2D s = mp.transform(new Point2D.Double(startX, startY), null);
        Point2D e = mp.transform(new Point2D.Double(endX, endY), null);
        double dx = e.getX() - s.getX(), dy = e.getY() - s.getY();
        RunDraft r = new RunDraft();
        r.text = text.toString();
        if (lens != null) { r.clusterLens = new int[lens.size()]; for (int i = 0; i < lens.size(); i++) r.clusterLens[i] = lens.get(i); }
        if (gxs != null && lens != null && gxs.size() == lens.size()) {
            r.clusterXs = new double[gxs.size()];
            // Every glyph's x is mapped together with the run's start y, so its page x does not
            // depend on that glyph's own baseline.
            for (int i = 0; i < gxs.size(); i++) r.clusterXs[i] = mp.transform(new Point2D.Double(gxs.get(i), startY), null).getX();
        }
        r.x = s.getX(); r.y = s.getY(); r.width = Math.abs(dx);
        r.fontSizePt = first.fsUser; r.fontFamily = first.fontFamily; r.fontId = first.fontId; r.bold = first.bold; r.italic = first.italic;
        r.colorRgb = first.colorRgb;
        r.bgRgb = first.bgRgb;
        // a lone private-use character on a known backdrop becomes a square in the backdrop colour
        if (first.bgRgb >= 0 && r.text != null && r.text.length() == 1
                && r.text.charAt(0) >= '\uE000' && r.text.charAt(0) <= '\uF8FF') {
            r.text = "■";
            r.colorRgb = first.bgRgb;
            r.fontFamily = null;
            r.fontId = -1;
        }
        r.outline = first.outline;
        if (first.symbolPlain) { r.fontFamily = null; r.fontId = -1; r.outline = false; } // symbol fonts render as plain text
        r.linkUri = first.linkUri; r.linkTargetPage = first.linkTargetPage;
        r.invisible = first.invisible;
        r.zeroAlpha = first.zeroAlpha;
        r.fromAnnotation = first.fromAnnotation;
        // Widget glyphs come from the widget's appearance, which already painted the value.
        r.fromAppearance = widgetGlyphs.contains(first);
        r.widgetApPainted = r.fromAppearance;
        r.paginationArtifact = first.paginationArtifact;
        r.seq = first.seq;
        r.seqFirst = first.seq;
        // seqLast is never below seq, even when lastGlyphSeq is the -2 start value.
        r.seqLast = Math.max(first.seq, lastGlyphSeq);
        // structure role of the tagged-PDF marked-content id
        if (first.mcid >= 0) {
            r.structRole = mcidRole.get(first.mcid);
        }
        out.runs.add(r);
        // A run counts as rotated when its end moves vertically by more than 0.35 of the larger of
        // its horizontal extent and its font size; its width then becomes the straight-line
        // length.
        if (Math.abs(dy) > 0.35 * Math.max(Math.abs(dx), first.fsUser)) {
            r.rotated = true; r.width = Math.hypot(dx, dy); out.rotatedRunCount++;
            r.rotDeg = Math.toDegrees(Math.atan2(dy, dx));
        }
    }

    /** Remove duplicate runs of the same text, font and size: a twin within 1.2 units is
     *  folded into the earlier run (the fill pass wins over an outline pass, an offset twin
     *  makes it bold); a differently coloured twin within 0.3 em (a shadow) drops the
     *  earlier run. */
    private static void dedupGhostRuns(Draft out) {
        List<RunDraft> runs = out.runs;
        for (int i = 0; i < runs.size(); i++) {
            RunDraft a = runs.get(i);
            if (a.text == null || a.text.isBlank()) continue;
            for (int j = i + 1; j < runs.size(); j++) {
                RunDraft b = runs.get(j);
                // Fonts must be the same object, and sizes within 0.1.
                if (b.text == null || !b.text.equals(a.text) || a.fontId != b.fontId
                        || Math.abs(a.fontSizePt - b.fontSizePt) > 0.1) continue;
                double dx = Math.abs(a.x - b.x), dy = Math.abs(a.y - b.y);
                if (dx <= 1.2 && dy <= 1.2) {
                    // fill and outline pass of the same text: keep the fill pass's look
                    if (a.outline != b.outline) {
                        RunDraft fillPass = a.outline ? b : a;
                        a.outline = false; a.colorRgb = fillPass.colorRgb; a.invisible = fillPass.invisible;
                    }
                    // a twin slightly offset = synthetic bold
                    if (dx > .05 || dy > .05) a.bold = true;
                    a.seq = Math.max(a.seq, b.seq); a.seqLast = Math.max(a.seqLast, b.seqLast);
                    // b is removed inside the loop, so j is stepped back to stay on the next
                    // candidate.
                    runs.remove(j); j--; continue;
                }
                // shadow duplicate: a differently coloured twin offset by up to 0.3 em
                double shadowTol = 0.3 * a.fontSizePt;
                // When the shadow pair matches, the earlier run a is dropped; i is stepped back
                // and the inner loop ends, because a no longer exists.
                if (a.colorRgb != b.colorRgb && dx <= shadowTol && dy <= shadowTol) { runs.remove(i); i--; break; }
            }
        }
    }

    /** Merge six or more single-glyph runs on one line that sit at a near-constant pitch
     *  (letter-spaced text) into one run. */
    private static void mergeLetterSpaced(Draft out) {
        List<RunDraft> runs = out.runs;
        for (int i = 0; i < runs.size();) {
            RunDraft a = runs.get(i);
            // Periods and middle dots are left out, so dot leaders do not merge as letter-spaced
            // text.
            if (a.rotated || a.text == null || a.text.length() != 1 || ".·".contains(a.text)) { i++; continue; }
            int j = i; List<Double> gaps = new ArrayList<>();
            while (j + 1 < runs.size()) {
                RunDraft p = runs.get(j), n = runs.get(j + 1);
                double gap = n.x - (p.x + p.width);
                if (n.rotated || n.text == null || n.text.length() != 1 || ".·".contains(n.text)
                        || Math.abs(n.y - a.y) > .2 * a.fontSizePt || !sameRunStyle(a, n)
                        || gap < -.05 * a.fontSizePt || gap > .6 * a.fontSizePt) break;
                gaps.add(gap); j++;
            }
            int count = j - i + 1;
            if (count >= 6) {
                double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
                for (double g : gaps) /* skip the space glyph's contribution: letters must pitch evenly */
                    if (!" ".equals(runs.get(i + gaps.indexOf(g)).text)) { min = Math.min(min, g); max = Math.max(max, g); }
                // The letter gaps may vary by at most 0.35 em. If every gap was skipped, min stays
                // above max and the check still passes.
                if (max - min <= .35 * a.fontSizePt) {
                    StringBuilder sb = new StringBuilder(); for (int k = i; k <= j; k++) sb.append(runs.get(k).text);
                    RunDraft last = runs.get(j);
                    a.text = sb.toString(); a.width = (last.x + last.width) - a.x;
                    a.clusterLens = new int[j - i + 1];
                    for (int k = i; k <= j; k++) a.clusterLens[k - i] = runs.get(k).text.length();
                    // the merged run covers the sequence range of every merged glyph
                    for (int k = i + 1; k <= j; k++) a.seqLast = Math.max(a.seqLast, runs.get(k).seqLast);
                    runs.subList(i + 1, j + 1).clear();
                }
            }
            i++;
        }
    }

    private static String advKey(Glyph g) {
        // The key combines font identity, size rounded to a quarter unit, and the exact text, so
        // advances are compared only between like glyphs.
        return g.fontId + "|" + Math.round(g.fsUser * 4) + "|" + g.u;
    }

    /** True if every character lies below U+0300 (before the combining diacritics). */
    private static boolean isPlainLatin(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) >= '\u0300') return false;
        }
        return true;
    }

    private static boolean sameRunStyle(RunDraft a, RunDraft b) {
        return a.invisible == b.invisible && a.bold == b.bold && a.italic == b.italic && a.fontId == b.fontId
                && Math.abs(a.fontSizePt - b.fontSizePt) <= 0.1 && a.colorRgb == b.colorRgb && a.underline == b.underline
                && a.strike == b.strike && Objects.equals(a.linkUri, b.linkUri) && a.linkTargetPage == b.linkTargetPage;
    }

    private static boolean sameStyle(Glyph a, Glyph g) {
        if (a.invisible != g.invisible || a.bold != g.bold || a.italic != g.italic || a.outline != g.outline) return false;
        // Widget text and pagination artifacts never merge with other text.
        if (a.fromAnnotation != g.fromAnnotation || a.paginationArtifact != g.paginationArtifact) return false;
        if (a.fontId != g.fontId || a.symbolPlain != g.symbolPlain) return false; // symbol glyphs never merge with regular-face ones
        if (a.bgRgb != g.bgRgb) return false; // a different backdrop is a run boundary
        if (!Objects.equals(a.linkUri, g.linkUri) || a.linkTargetPage != g.linkTargetPage) return false; // a glyph's link is a run boundary
        // fontFamily is dereferenced here, so the first glyph of a run must have a non-null
        // family.
        if (!a.fontFamily.equals(g.fontFamily)) return false;
        if (Math.abs(a.fsUser - g.fsUser) > 0.05 * Math.max(a.fsUser, 1)) return false;
        // Color is ignored for invisible glyphs, since it cannot be seen.
        if (!a.invisible && a.colorRgb != g.colorRgb) return false; // text color change = hard run boundary
        // a change of the glyph's linear map (rotation, mirroring, skew) breaks the run
        double tol = 0.02 * a.fsUser + 1e-3;
        return Math.abs(a.a - g.a) <= tol && Math.abs(a.b - g.b) <= tol && Math.abs(a.c - g.c) <= tol && Math.abs(a.d - g.d) <= tol;
    }

  /**
   * Fuses short adjacent runs that together form one right-to-left phrase: the merged text is
   * built from all their clusters, ordered by x position.
   */
  private static void mergeRtlMicroRuns(Draft out) {
    final List<RunDraft> runs = out.runs;
    for (int i = 0; i < runs.size(); ) {
      RunDraft a = runs.get(i);
      if (a.rotated || a.text == null || a.text.isEmpty() || a.text.length() > MAX_MICRO_RUN_LEN
          || a.clusterXs == null || nonRtlToken(a.text)) {
        i++;
        continue;
      }
      // Zero-width runs have no measured advance, so pairs involving them get wider vertical and
      // gap tolerances.
      int j = i;
      boolean anyRtl = hasRtlStrong(a.text);
      for (; j + 1 < runs.size(); j++) {
        RunDraft p = runs.get(j), n = runs.get(j + 1);
        double dy = Math.abs(n.y - a.y);
        boolean pZeroWidth = p.width <= 1e-6;
        boolean bothZeroWidth = pZeroWidth && n.width <= 1e-6;
        boolean nOnlyZeroWidth = !pZeroWidth && n.width <= 1e-6 && !p.text.isBlank();
        boolean pOnlyZeroWidth = pZeroWidth && n.width > 1e-6 && !n.text.isBlank();
        boolean oneSidedZeroWidth = nOnlyZeroWidth || pOnlyZeroWidth;
        double yTolFrac = bothZeroWidth ? RTL_ZERO_WIDTH_BOTH_Y_SLACK_FRAC
            : oneSidedZeroWidth ? RTL_ZERO_WIDTH_N_Y_SLACK_FRAC : RTL_CHAIN_Y_SLACK_FRAC;
        if (n.rotated || n.text == null || n.text.isEmpty() || n.text.length() > MAX_MICRO_RUN_LEN && !pZeroWidth
            || n.clusterXs == null || dy > yTolFrac * a.fontSizePt
            || !sameRunStyle(a, n) || nonRtlToken(n.text))
          break;
        // Falling: the next run lies left of the previous one by a bounded per-character pitch.
        double adj = p.text.length();
        // Divides by the previous run's length, with a minimum of 1, so an empty or
        // single-character run uses its whole offset as the pitch.
        double pitch = (p.x - n.x) / Math.max(1, adj);
        boolean fallingOk = pitch >= 0.01 * a.fontSizePt && pitch <= 1.5 * a.fontSizePt;
        double fwdGap = n.x - (p.x + p.width);
        // Ascending: the next run starts close to the previous run's right edge.
        double ascTolFrac = bothZeroWidth ? RTL_ZERO_WIDTH_BOTH_GAP_TOL_FRAC
            : oneSidedZeroWidth ? RTL_ZERO_WIDTH_N_GAP_TOL_FRAC
            : dy > RTL_STACKED_Y_FLOOR_FRAC * a.fontSizePt ? 0.40 : pZeroWidth ? RTL_ZERO_WIDTH_GAP_TOL_FRAC : 0.15;
        boolean ascendingOk = fwdGap >= -ascTolFrac * a.fontSizePt
            && fwdGap <= ascTolFrac * a.fontSizePt;
        if (!fallingOk && !ascendingOk) break;
        anyRtl |= hasRtlStrong(n.text);
      }
      // Leave out trailing non-RTL words that follow a blank run.
      int j2 = j;
      // If a non-RTL word with letters or digits follows a blank run, it is dropped from the
      // merge, and this repeats backwards while the pattern holds.
      while (j2 > i && runs.get(j2).text != null && !hasRtlStrong(runs.get(j2).text)
          && hasLetterOrDigit(runs.get(j2).text)  && runs.get(j2 - 1).text != null
          && runs.get(j2 - 1).text.isBlank())
        j2--;

      // At least two runs must be merged and at least one must contain a strong RTL character;
      // otherwise the runs are left unchanged.
      if (j2 - i + 1 >= 2 && anyRtl) {
        // Rebuild the text from the clusters of all merged runs, sorted by x.
        List<double[]> order = new ArrayList<>(); // x, runIdx, clusterIdx
        for (int k = i; k <= j2; k++) {
          RunDraft r = runs.get(k);
          for (int c = 0; c < r.clusterXs.length; c++) order.add(new double[] {r.clusterXs[c], k, c});
        }
        order.sort((u, v) -> Double.compare(u[0], v[0]));
        StringBuilder sb = new StringBuilder();
        List<Integer> lens = new ArrayList<>();
        double prevX = Double.NaN;
        int prevRunIdx = -1;
        for (double[] o : order) {
          int runIdx = (int) o[1];
          RunDraft r = runs.get(runIdx);
          int c = (int) o[2];
          int off = 0;
          // A cluster's offset into the text is the sum of the lengths of the clusters before it,
          // so clusterLens must add up to at most text.length().
          for (int q = 0; q < c; q++) off += r.clusterLens[q];
          String cl = r.text.substring(off, off + r.clusterLens[c]);
          // A space is inserted only between clusters from different runs that are more than 0.75
          // of the font size apart, and never next to an existing space. For example, at 10 pt a
          // jump of more than 7.5 pt between runs gets a space.
          if (!Double.isNaN(prevX) && runIdx != prevRunIdx
              && o[0] - prevX > 0.75 * a.fontSizePt && sb.length() > 0
              && sb.charAt(sb.length() - 1) != ' ' && !cl.startsWith(" ")) {
            sb.append(' ');
            lens.add(1);
          }
          sb.append(cl);
          lens.add(cl.length());
          prevX = o[0];
          prevRunIdx = runIdx;
        }
        RunDraft last = runs.get(j2);
        // The right edge is taken before a.x can move left; computing it afterwards would give a
        // width that is too small.
        double right = a.x + a.width;
        a.text = sb.toString();
        a.x = Math.min(a.x, last.x);
        a.width = Math.max(right, last.x + last.width) - a.x;
        // seqLast keeps the latest paint sequence of any merged run, so the occlusion test still
        // compares covers against the run's last ink.
        for (int k = i + 1; k <= j2; k++) a.seqLast = Math.max(a.seqLast, runs.get(k).seqLast);
        a.clusterLens = lens.stream().mapToInt(Integer::intValue).toArray();
        // clusterXs is cleared so the merged run is never used as the start of another merge,
        // because the check at the top of the loop skips runs whose clusterXs is null.
        a.clusterXs = null;
        runs.subList(i + 1, j2 + 1).clear();
      }
      i++;
    }
  }

  private static boolean hasRtlStrong (String s) {
    for (int i = 0; i < s.length(); i++)
      if (isRtlChar (s.charAt (i))) return true;
    return false;
  }

  private static boolean nonRtlToken (String s) {
    return !hasRtlStrong (s) && s.trim().length() > 3;
  }

  private static boolean hasLetterOrDigit (String s) {
    for (int i = 0; i < s.length(); i++)
      if (Character.isLetterOrDigit (s.charAt (i))) return true;
    return false;
  }

  /** Occlusion test: drop runs whose ink region was entirely painted over by a later opaque fill. */
  private static void dropOccludedRuns(Draft out, List<VectorPath> vectorPaths) {
    if (out.runs.isEmpty()) return;
    final List<double[]> covers = new ArrayList<>();
    // First paint sequence of each filled rectangle, keyed by its rounded bounds.
    final Map<Long, Integer> rectFirstSeq = new HashMap<>();
    for (VectorPath vp : vectorPaths)
      if (vp.fillRgb >= 0 && vp.d != null) {
        double[] r = rectPath(vp.d);
        if (r == null) r = roundedRectCover (vp.d);
        if (r == null) continue;
        // Packs the bounds, rounded to half points, into one key with base 731. Different
        // rectangles may share a key, but that only skips a cover and never adds one.
        long key = ((Math.round(r[0]*2) * 731L + Math.round(r[1]*2)) * 731L
            + Math.round(r[2]*2)) * 731L + Math.round(r[3]*2);
        rectFirstSeq.merge(key, vp.seq, Math::min);
      }
    // Covers: opaque, unblended, unclipped, exact fills that are rectangles or rounded rectangles.
    for (VectorPath vp : vectorPaths) {
      if (vp.fillRgb < 0 || vp.fillAlpha < 0.99 || vp.blends
          || vp.clipCropped || vp.approx || vp.d == null) continue;
      double[] r = rectPath(vp.d);
      if (r == null) r = roundedRectCover (vp.d);
      if (r == null) continue;
      long key = ((Math.round(r[0]*2) * 731L + Math.round(r[1]*2)) * 731L
          + Math.round(r[2]*2)) * 731L + Math.round(r[3]*2);
      Integer first = rectFirstSeq.get(key);
      // A repaint of an already filled rectangle is not used as a cover.
      if (first != null && first < vp.seq) continue;
      // Corner insets of rounded rectangles; 0 for plain rectangles.
      double insetX = r.length > 5 ? r[4] : 0, insetY = r.length > 5 ? r[5] : 0;
      covers.add(new double[] {r[0], r[1], r[2], r[3], vp.seq, insetX, insetY});
    }
    if (covers.isEmpty()) return;
    out.runs.removeIf(r -> {
      // Blank, textless and invisible runs are never removed here.
      if (r.text == null || r.text.isBlank() || r.invisible) return false;
      // The font size is raised to at least 1 pt so that zero or tiny sizes still give a band of
      // nonzero height.
      double fs = Math.max(r.fontSizePt, 1.0);
      // Approximate ink band from above the baseline down to the descenders.
      double top = r.y - 0.75 * fs, bot = r.y + 0.15 * fs;
      // Only covers painted after the run's last ink op hide it.
      int runInk = Math.max(r.seq, r.seqLast);
      for (double[] c : covers)
        if (c[4] > runInk && coveredByCornerRect (c, r.x, top, r.x + r.width, bot)) return true;
      return false;
    });
  }

  /**
   * Bounds {minX, minY, maxX, maxY} of a path made of M/L segments that forms an axis-aligned
   * rectangle, or null otherwise.
   */
  private static double[] rectPath(String d) {
    double[] xs = new double[8], ys = new double[8];
    int n = 0;
    String num = null;
    Double px = null;
    for (String tok : d.split("\\s+")) {
      char c = tok.isEmpty() ? ' ' : tok.charAt(0);
      if (c == 'C' || c == 'c') return null; // rounded corners: not a plain rect cover
      if (c == 'M' || c == 'L')
        if (px == null) num = tok.substring(1);
        else return null;
      else if (c == 'Z' || c == 'z')
        continue; // close command
      else
        num = tok;
      if (num.isEmpty()) continue;
      double v;
      try {
        v = Double.parseDouble(num);
      } catch (NumberFormatException e) {
        return null;
      }
      if (px == null) px = v;
      else {
        if (n >= 8) return null;
        xs[n] = px;
        ys[n] = v;
        n++;
        px = null;
      }
    }
    // An odd count of numbers leaves an unpaired x, which rejects the path.
    if (n < 4 || px != null) return null;
    // Drop a closing vertex that repeats the start.
    if (n > 4 && Math.abs(xs[n - 1] - xs[0]) < 0.01 && Math.abs(ys[n - 1] - ys[0]) < 0.01) n--;
    // A vertex lying on the line between its two neighbours is not a corner: remove it and re-check.
    boolean changed = true;
    // Each pass removes at most one collinear vertex and restarts the scan, because removing a
    // vertex changes its neighbours; the loop stops once four corners remain or nothing changes.
    while (changed && n > 4) {
      changed = false;
      for (int i = 0; i < n; i++) {
        int prev = (i - 1 + n) % n, next = (i + 1) % n;
        double cross = (xs[i] - xs[prev]) * (ys[next] - ys[prev]) - (ys[i] - ys[prev]) * (xs[next] - xs[prev]);
        if (Math.abs(cross) <= 0.02
            && Math.min(xs[prev], xs[next]) - 0.01 <= xs[i] && xs[i] <= Math.max(xs[prev], xs[next]) + 0.01
            && Math.min(ys[prev], ys[next]) - 0.01 <= ys[i] && ys[i] <= Math.max(ys[prev], ys[next]) + 0.01) {
          for (int k = i; k < n - 1; k++) {
            xs[k] = xs[k + 1];
            ys[k] = ys[k + 1];
          }
          n--;
          changed = true;
          break;
        }
      }
    }
    if (n < 4) return null;
    double minX = xs[0], maxX = xs[0], minY = ys[0], maxY = ys[0];
    for (int i = 1; i < n; i++) {
      minX = Math.min(minX, xs[i]);
      maxX = Math.max(maxX, xs[i]);
      minY = Math.min(minY, ys[i]);
      maxY = Math.max(maxY, ys[i]);
    }
    if (maxX - minX < 1 || maxY - minY < 1) return null; // degenerate sliver
    for (int i = 0; i < n; i++) {
      double dx = Math.min(Math.abs(xs[i] - minX), Math.abs(xs[i] - maxX));
      double dy = Math.min(Math.abs(ys[i] - minY), Math.abs(ys[i] - maxY));
      // Every vertex must lie within 0.2 of a bounding edge on both axes.
      if (dx > 0.2 || dy > 0.2) return null; // not axis-aligned
    }
    return new double[] {minX, minY, maxX, maxY};
  }

  /**
   * A rounded rectangle: one subpath of lines and curves with at most four curved corners. Returns
   * {minX, minY, maxX, maxY, insetX, insetY}, where the insets are the largest corner spans, or null.
   */
  private static double[] roundedRectCover(String d) {
    String[] toks = d.split("\\s+");
    List<double[]> anchors = new ArrayList<>(); // on-curve points
    List<double[]> cornerSpans = new ArrayList<>(); // {spanX, spanY} per run of curves
    double runStartX = 0, runStartY = 0, curX = 0, curY = 0;
    boolean haveCur = false, inRun = false;
    int subpaths = 0, i = 0;
    try {
      while (i < toks.length) {
        String tok = toks[i];
        if (tok.isEmpty()) {
          i++;
          continue;
        }
        char c = tok.charAt(0);
        double x, y;
        if (c == 'Z' || c == 'z') {
          i++;
          continue; // close command
        }
        if (c == 'C') {
          if (!haveCur) return null;
          // A C command takes six numbers; only the end point, at offsets 4 and 5, is used as an
          // anchor, and the control points are ignored.
          x = Double.parseDouble(toks[i + 4]);
          y = Double.parseDouble(toks[i + 5]);
          i += 6;
          if (!inRun) {
            runStartX = curX;
            runStartY = curY;
            inRun = true;
          }
        } else if (c == 'M' || c == 'L') {
          // Only one subpath is accepted; a second M rejects the path.
          if (c == 'M' && ++subpaths > 1) return null;
          x = Double.parseDouble(tok.substring(1));
          y = Double.parseDouble(toks[i + 1]);
          i += 2;
          if (inRun) {
            // A line after a run of curves closes one rounded corner; its span is the end point
            // minus the point where the run began.
            cornerSpans.add(new double[] {Math.abs(curX - runStartX), Math.abs(curY - runStartY)});
            inRun = false;
          }
        } else
          return null;
        anchors.add(new double[] {x, y});
        curX = x;
        curY = y;
        haveCur = true;
      }
    } catch (RuntimeException e) {
      return null;
    }
    if (inRun) cornerSpans.add(new double[] {Math.abs(curX - runStartX), Math.abs(curY - runStartY)});
    if (cornerSpans.isEmpty() || cornerSpans.size() > 4 || anchors.size() < 4) return null;
    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    for (double[] a : anchors) {
      minX = Math.min(minX, a[0]);
      maxX = Math.max(maxX, a[0]);
      minY = Math.min(minY, a[1]);
      maxY = Math.max(maxY, a[1]);
    }
    double insetX = 0, insetY = 0;
    for (double[] s : cornerSpans) {
      insetX = Math.max(insetX, s[0]);
      insetY = Math.max(insetY, s[1]);
    }
    // Corners must be rounded and fit twice into the bounds.
    if (insetX <= 0 || insetY <= 0 || 2 * insetX >= maxX - minX || 2 * insetY >= maxY - minY) return null;
    return new double[] {minX, minY, maxX, maxY, insetX, insetY};
  }

  /**
   * Whether the box lies inside the cover; for a rounded cover each box corner must also lie
   * inside the rounded corners.
   */
  private static boolean coveredByCornerRect(double[] c, double x0, double y0, double x1, double y1) {
    if (x0 < c[0] || y0 < c[1] || x1 > c[2] || y1 > c[3]) return false;
    // Cover arrays store the seq at index 4, so the insets are at 5 and 6. These are not the same
    // indices used for the arrays returned by roundedRectCover.
    double insetX = c.length > 5 ? c[5] : 0, insetY = c.length > 6 ? c[6] : 0;
    if (insetX <= 0 || insetY <= 0) return true; // plain rectangle
    return cornerInsideRoundedRect (c, x0, y0, insetX, insetY) && cornerInsideRoundedRect (c, x1, y0, insetX, insetY)
        && cornerInsideRoundedRect (c, x0, y1, insetX, insetY)
        && cornerInsideRoundedRect (c, x1, y1, insetX, insetY);
  }

  private static boolean cornerInsideRoundedRect(double[] c, double px, double py, double insetX, double insetY) {
    double dx = Math.max(0, Math.max(c[0] + insetX - px, px - (c[2] - insetX)));
    double dy = Math.max(0, Math.max(c[1] + insetY - py, py - (c[3] - insetY)));
    // Inside the inner rectangle on either axis, the point is not in a corner region and the
    // outer-bounds check already covers it.
    if (dx <= 0 || dy <= 0) return true; // outside the corner regions
    double ex = dx / insetX, ey = dy / insetY;
    // Ellipse test against the corner arc, with a tiny tolerance so points exactly on the arc
    // count as inside.
    return ex*ex + ey*ey <= 1.000000001;
  }

  private static boolean isExtractable(PDImage img) {
    try {
      // Stencil images and inline images are skipped; any exception while checking also counts as
      // not extractable.
      return img != null && !img.isStencil() && img instanceof PDImageXObject;
    } catch (Exception e) {
      return false;
    }
  }

  /** Cached encoded image payload. */
  private static final class EncCache {
    final byte[] data;
    final String ext;
    final boolean cropped;

    EncCache(byte[] data, String ext, boolean cropped) {
      this.data = data;
      this.ext = ext;
      this.cropped = cropped;
    }
  }

  private static final long BAKE_MAX_PX = 16_000_000L;
  private static final long BAKE_PREVIEW_PX = 1_000_000L;

  // Byte budget for cached encoded payloads: 1/50 of the heap, clamped to 8..64 MB;
  // the ENCBUDGET environment variable overrides it.
  private static final long ENC_BUDGET = encBudget();

  private static long encBudget() {
    String s = System.getenv("ENCBUDGET");
    if (s != null) try {
      // A numeric value is used as is, with no clamping; zero or a negative value keeps only the
      // newest entry.
      return Long.parseLong(s.trim());
    } catch (NumberFormatException e) {
      LOG.log(Level.FINE, "ENCBUDGET not a number: " + s);
    }
    // 8 MB when the heap is 400 MB or less, 64 MB when it is 3.2 GB or more, and one fiftieth of
    // the heap in between.
    return Math.max(8L << 20, Math.min(64L << 20, Runtime.getRuntime().maxMemory() / 50));
  }

  // Bytes currently registered in ENC_ORDER.
  private static long encHeld;

  private static final class EncRef {
    final Map<Long, EncCache> owner;
    final long variant;
    final int len;

    EncRef(Map<Long, EncCache> owner, long variant, int len) {
      this.owner = owner;
      this.variant = variant;
      this.len = len;
    }

    @Override
    public int hashCode() {
      // Owner maps are compared by identity, not by their contents, because two different
      // per-object maps can hold equal entries.
      return System.identityHashCode(owner) * 31 + Long.hashCode(variant);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof EncRef r && r.owner == owner && r.variant == variant;
    }
  }

  // Access-ordered, so iteration starts at the least recently used entry.
  private static final LinkedHashMap<EncRef, EncRef> ENC_ORDER = new LinkedHashMap<>(16, 0.75f, true);

  private static void encRegister(Map<Long, EncCache> owner, long variant, int len) {
    synchronized (ENC_ORDER) {
      EncRef r = new EncRef(owner, variant, len);
      EncRef prev = ENC_ORDER.put(r, r);
      // Re-registering the same owner and variant replaces the old size rather than adding to it,
      // so encHeld stays equal to the sum of len over ENC_ORDER.
      encHeld += len - (prev == null ? 0 : prev.len);
      // Evicts least recently used payloads until the total is within budget, but always keeps the
      // newest entry, even when it alone exceeds the budget.
      while (encHeld > ENC_BUDGET && ENC_ORDER.size() > 1) {
        Map.Entry<EncRef, EncRef> eldest = ENC_ORDER.entrySet().iterator().next();
        // The payload is removed from its owner map as well as from the order, so encHeld counts
        // only bytes that are still reachable through ENC_CACHE.
        eldest.getValue().owner.remove(eldest.getValue().variant);
        encHeld -= eldest.getValue().len;
        ENC_ORDER.remove(eldest.getKey());
      }
    }
  }

  private static void encTouch(Map<Long, EncCache> owner, long variant) {
    synchronized (ENC_ORDER) {
      // Only the access order is updated here: the lookup key has length 0, but equals and
      // hashCode ignore len, so it finds the registered entry.
      ENC_ORDER.get(new EncRef(owner, variant, 0));
    }
  }

  // Encoded payloads per source object, held weakly so they go away with their objects.
  private static final Map<Object, Map<Long, EncCache>> ENC_CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Records bars and background boxes, or captures an encoded copy of the image with its
     * placement. Any failure is logged and that image is skipped.
     */
    @Override
    public void drawImage(PDImage pdImage) {
        if (pdImage == null) return;
        // A widget that draws a picture is not a value-only widget.
        if (inWidget) {
            widgetInk++;
            return;
        }
        noteSoftMask();
        if (!isExtractable(pdImage)) {
            try {
                if (pdImage.isStencil()) {
                    sawStencilImage = true;
                    Matrix sm = getGraphicsState().getCurrentTransformationMatrix();
                    stencilCtms.add(new double[]{sm.getScaleX(), sm.getShearY(), sm.getShearX(), sm.getScaleY(),
                            sm.getTranslateX(), sm.getTranslateY()});
                } else if (opts.extractImages) {
                    // Inline images are not captured.
                    droppedInlineImage = true;
                }
            } catch (Exception ignored) {
            }
            return;
        }
        try {
            PDImageXObject xo = (PDImageXObject) pdImage;
            boolean masked = xo.getCOSObject().containsKey(COSName.MASK)
                          || xo.getCOSObject().containsKey(COSName.SMASK);
            CapturedImage im = new CapturedImage();
            im.seq = seq++;
            im.mcid = curMcid;
            im.pagination = curPagination;
            Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
            im.ca = ctm.getScaleX();
            im.cb = ctm.getShearY();
            im.cc = ctm.getShearX();
            im.cd = ctm.getScaleY();
            im.ce = ctm.getTranslateX();
            im.cf = ctm.getTranslateY();
            double dispWpt = Math.hypot(im.ca, im.cb); // displayed width  (pt)
            double dispHpt = Math.hypot(im.cc, im.cd); // displayed height (pt)

            // A masked tiny image is not treated as a bar; it goes through the generic path.
            int srcWidth = dictSize(pdImage, true), srcHeight = dictSize(pdImage, false);
            // Masked images of at most 4x4 pixels are excluded from bar detection below, so their
            // mask still applies.
            boolean tinyStencil = masked && srcWidth > 0 && srcWidth <= 4 && srcHeight > 0 && srcHeight <= 4;

            // A tiny (at most 4x4 px) axis-aligned image stretched into a thin bar is recorded as a
            // rule or background box, never captured as an image.
            double barW = Math.max(dispWpt, dispHpt), barH = Math.min(dispWpt, dispHpt);
            // Bar test: the image is at most 4x4 source pixels and axis-aligned. Its long side is
            // at least 5 times the larger of 1 and its short side, it is at most 24 pt thick, and
            // it is at least 20 pt long.
            if (!tinyStencil && srcWidth > 0 && srcWidth <= 4 && srcHeight > 0 && srcHeight <= 4
                    && Math.abs(im.cb) < 0.001 && Math.abs(im.cc) < 0.001
                    && barW >= 5.0 * Math.max(1.0, barH)
                    && barH <= 24.0 && barW >= 20.0) {
                // A whitish bar is dropped; any other color is kept.
                int barRgb = tinyImageRgb(pdImage);
                if (barRgb >= 0 && !isWhitish(barRgb)) {
                    double bx0 = Math.min(im.ce, im.ce + im.ca);
                    double bx1 = Math.max(im.ce, im.ce + im.ca);
                    double by0 = Math.min(im.cf, im.cf + im.cd);
                    double by1 = Math.max(im.cf, im.cf + im.cd);
                    // Thin, wide bars become hlines; all others become sequenced background boxes.
                    int barSeq = seq++;
                    // At most 3.5 pt tall and wider than tall counts as a horizontal rule,
                    // recorded at its vertical midpoint.
                    if (by1 - by0 <= 3.5 && (bx1 - bx0) > (by1 - by0)) {
                        hlines.add(new double[]{bx0, bx1, (by0 + by1) / 2.0, barRgb});
                        return;
                    }
                    bgBoxes.add(new double[]{bx0, by0, bx1, by1, (double) barRgb, (double) barSeq});
                }
                return;
            }
            if (masked) maskedImage = true;
            if (!opts.extractImages) return;
            im.srcWidth = srcWidth;
            im.srcHeight = srcHeight;

            // Fold the extra alpha into the image's fill alpha.
            double imgAlpha = groupAlpha;
            // If the alpha constant cannot be read, the group alpha alone is used.
            try { imgAlpha *= getGraphicsState().getNonStrokeAlphaConstant(); } catch (Exception ignored) {}

            boolean axisAligned = Math.abs(ctm.getShearX()) < 0.001 && Math.abs(ctm.getShearY()) < 0.001;
            boolean flipV = axisAligned && ctm.getScaleY() < 0;
            boolean flipH = axisAligned && ctm.getScaleX() < 0;
            // Sideways: opposite-sign shears are a quarter turn, rotated back here; same-sign shears
            // are a mirrored turn, turned upright by PlacedImageTurn.
            boolean axisSwapped = Math.abs(ctm.getScaleX()) < 0.001 && Math.abs(ctm.getScaleY()) < 0.001
                    && Math.abs(ctm.getShearX()) > 0.001 && Math.abs(ctm.getShearY()) > 0.001
                    && Math.signum(ctm.getShearX()) != Math.signum(ctm.getShearY());
            boolean rotCw = axisSwapped && ctm.getShearX() > 0;
            boolean mirroredTurn = Math.abs(ctm.getScaleX()) < 0.001 && Math.abs(ctm.getScaleY()) < 0.001
                    && Math.abs(ctm.getShearX()) > 0.001 && Math.abs(ctm.getShearY()) > 0.001
                    && Math.signum(ctm.getShearX()) == Math.signum(ctm.getShearY());
            double[] clipRect = clipCropRect(im);
            Shape rawClipShape = nonRectClipShape(im);

            // The source JPEG bytes are passed through only when no mask, flip, turn or fade has
            // to be applied; otherwise the image is re-encoded from the decoded raster below.
            boolean passthroughEligible = !masked && !flipV && !flipH && !axisSwapped && !mirroredTurn
                    && imgAlpha >= 0.99;
            // A raw JPEG is reused only if no clip applies at all. A clip may still allow
            // passthrough further down, once cropping proves unnecessary.
            if (passthroughEligible && clipRect == null && rawClipShape == null && passthrough(xo, im)) {
                capturedImages.add(im);
                return;
            }

            // Cache the whole transform+encode per image stream. The variant key packs the flips,
            // the turn, the alpha, the rounded display size and the clip, so the same image at two
            // sizes or crops never collides.
            long variant =  (flipV ? 1L : 0L)
                         | (flipH ? 2L : 0L)
                         | (axisSwapped ? 4L : 0L)
                         | (rotCw ? 8L : 0L)
                         | (mirroredTurn ? ((ctm.getShearX() > 0) ? 5L : 6L) : 0L)
                         | (Math.round(imgAlpha * 100) << 4)
                         | (Math.max(0, Math.min(65535, Math.round(dispWpt))) << 12)
                         | (Math.max(0, Math.min(65535, Math.round(dispHpt))) << 28);
            if (clipRect != null) {
                // Arbitrary multipliers mixed by xor fold the rounded clip rect into 18 bits. Two
                // different crops can still share a signature.
                long h = (Math.round(clipRect[0]) * 73856093L) ^ (Math.round(clipRect[1]) * 19349663L)
                       ^ (Math.round(clipRect[2]) * 83492791L) ^ (Math.round(clipRect[3]) * 2654435761L);
                // Bit 18 of this field lands at bit 62. It keeps a cropped variant distinct even
                // when the signature is zero.
                variant |= (0x40000L | (h & 0x3FFFFL)) << 44; // crop flag + 18-bit signature
            }
            if (rawClipShape != null) variant |= Long.MIN_VALUE; // non-rect clip shape baked
            Object cacheKey = xo.getCOSObject();
            java.util.Map<Long, EncCache> variants = ENC_CACHE.get(cacheKey);
            EncCache cached = (variants == null) ? null : variants.get(variant);
            if (cached != null) {
                encTouch(variants, variant);
                im.data = cached.data;
                im.ext = cached.ext;
                // A cropped cache entry must be placed on this draw's clip rect, just as the
                // original encode re-expressed its CTM. An uncropped entry keeps the CTM read
                // above.
                if (cached.cropped && clipRect != null) {
                    im.ce = clipRect[0];
                    im.cf = clipRect[1];
                    im.ca = clipRect[2] - clipRect[0];
                    im.cd = clipRect[3] - clipRect[1];
                }
                if (im.data != null && im.data.length > 0) capturedImages.add(im);
                return;
            }

            // Decode, transform, encode — once per distinct variant. A large image is decoded
            // subsampled so it stays within 16 million pixels.
            long srcPx = (srcWidth > 0 && srcHeight > 0) ? (long) srcWidth * srcHeight : -1;
            int budgetSub = 1;
            while (srcPx > 0 && srcPx / ((long) budgetSub * budgetSub) > 16000000L) budgetSub++;
            BufferedImage bi;
            if (budgetSub > 1 && pdImage instanceof PDImageXObject bxo) {
                BufferedImage sub = null;
                try { sub = bxo.getImage(null, budgetSub); }
                catch (Exception e) { LOG.log(Level.FINE, "subsampled decode failed, falling back to full", e); }
                // If the subsampled decode fails or yields null, the full-resolution decode is
                // used instead.
                bi = (sub != null) ? sub : pdImage.getImage();
            } else {
                bi = pdImage.getImage();
            }
            // A null decode captures nothing and caches nothing.
            if (bi == null) return;
            // True when the raster was cropped to the clip rect.
            boolean cropApplied = false;

            if (clipRect != null) {
                int w = bi.getWidth(), h = bi.getHeight();
                // Map the (PDF points, y-up) clip rect into the unit square of the source pixels
                // (the image CTM maps the x∈[0,1],y∈[0,1] square).
                double u0 = (clipRect[0] - im.ce) / im.ca;
                double u1 = (clipRect[2] - im.ce) / im.ca;
                double v0 = (clipRect[1] - im.cf) / im.cd;
                double v1 = (clipRect[3] - im.cf) / im.cd;
                int px0 = (int) Math.max(0, Math.min(w, Math.floor(Math.min(u0, u1) * w)));
                int px1 = (int) Math.max(0, Math.min(w, Math.ceil(Math.max(u0, u1) * w)));
                // PDF y grows upward but raster rows run top-down, so v is flipped with 1 - v. The
                // pixel bounds are clamped to [0, w] and [0, h] because the clip can extend past
                // the frame.
                int py0 = (int) Math.max(0, Math.min(h, Math.floor((1 - Math.max(v0, v1)) * h)));
                int py1 = (int) Math.max(0, Math.min(h, Math.ceil((1 - Math.min(v0, v1)) * h)));
                // The raster is cropped only when the clip removes at least one full pixel row or
                // column and the hidden strips hold visible, non-whitish pixels. Otherwise the
                // whole image is kept, so a clip over a blank margin costs no re-encode.
                if (px1 > px0 && py1 > py0 && ((px1 - px0) < w || (py1 - py0) < h)
                        && croppedAwayHasContent(bi, px0, py0, px1, py1)) {
                    // the clip hides real imagery: crop the raster and re-express the CTM
                    bi = bi.getSubimage(px0, py0, px1 - px0, py1 - py0);
                    // After cropping, the CTM is rewritten to place the sub-raster exactly on the
                    // clip rect. The shears are already known to be near zero, because
                    // clipCropRect returns null otherwise.
                    im.ce = clipRect[0];
                    im.cf = clipRect[1];
                    im.ca = clipRect[2] - clipRect[0];
                    im.cd = clipRect[3] - clipRect[1];
                    dispWpt = im.ca;
                    dispHpt = im.cd;
                    cropApplied = true;
                } else if (passthroughEligible && rawClipShape == null && passthrough(xo, im)) {
                    // nothing worth cropping: the native JPEG can be used as it is
                    capturedImages.add(im);
                    return;
                }
            }

            // Bake a clip shape's coverage into the raster's alpha; bakeShapeAlpha returns null
            // when the shape hides too little to matter.
            if (rawClipShape != null) {
                // The shape is baked in frame coordinates taken from im, which may already be the
                // cropped frame.
                BufferedImage shaped = bakeShapeAlpha(bi, rawClipShape, im.ce, im.cf,
                        im.ca, im.cd);
                if (shaped != null) bi = shaped;
            }

            // Flips and turns run after clipping, because the clip mask is computed in the
            // unflipped frame orientation.
            if (flipV || flipH) bi = flipImage(bi, flipH, flipV);
            if (axisSwapped) bi = rotate90(bi, rotCw);
            if (mirroredTurn) {
                // Turn the mirrored quarter turn upright from the 2×2 part of the CTM.
                BufferedImage turned = PlacedImageTurn.toDisplay(bi, PlacedImageTurn.userUp(),
                        ctm.getScaleX(), ctm.getShearY(), ctm.getShearX(), ctm.getScaleY());
                if (turned != null) bi = turned;
            }
            // Bake an alpha < 1 into the image's own alpha.
            if (imgAlpha < 0.99) {
                BufferedImage faded = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = faded.createGraphics();
                // The SRC composite with an extra alpha scales each source pixel's alpha by
                // imgAlpha into the ARGB copy.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, (float) imgAlpha));
                g2.drawImage(bi, 0, 0, null);
                g2.dispose();
                bi = faded;
            }

            encodeDecoded(xo, bi, im);
            // Only a non-empty encode is captured and cached. A failed encode is retried on the
            // next draw.
            if (im.data != null && im.data.length > 0) {
                capturedImages.add(im);
                java.util.Map<Long, EncCache> owner = ENC_CACHE.computeIfAbsent(
                        cacheKey, k -> Collections.synchronizedMap(new HashMap<>()));
                owner.put(variant, new EncCache(im.data, im.ext, cropApplied));
                encRegister(owner, variant, im.data.length);
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "image capture failed", e);
        }
    }

    /**
     * The displayed region (PDF points) this image paints inside the current clip's bounds,
     * returned as a crop rect {x0,y0,x1,y1}. Returns null unless the CTM is axis-aligned and
     * non-degenerate and the clip actually shrinks the image.
     */
    private double[] clipCropRect(CapturedImage im) {
        // Only positive ca and cd are accepted, so flipped or degenerate placements never crop.
        if (Math.abs(im.cb) > 0.001 || Math.abs(im.cc) > 0.001
                || im.ca <= 0 || im.cd <= 0) return null; // axis-aligned, non-degenerate only
        java.awt.Shape clip;
        try { clip = ClipSafePageDrawer.clipShape(getGraphicsState()); } catch (Exception e) { return null; }
        if (clip == null) return null;
        Rectangle2D cb = clip.getBounds2D();
        double fx0 = im.ce, fx1 = im.ce + im.ca;
        double fy0 = im.cf, fy1 = im.cf + im.cd;
        double ix0 = Math.max(fx0, cb.getX()), iy0 = Math.max(fy0, cb.getY());
        double ix1 = Math.min(fx1, cb.getMaxX()), iy1 = Math.min(fy1, cb.getMaxY());
        // A clip overlap thinner than 1 pt on either side is not used as a crop.
        if (ix1 - ix0 < 1 || iy1 - iy0 < 1) return null;
        double fullW = fx1 - fx0, fullH = fy1 - fy0, clipW = ix1 - ix0, clipH = iy1 - iy0;
        if (fullW <= 0 || fullH <= 0) return null;
        // The clip must remove more than 5% of the width or height to count as a crop.
        if (clipW >= fullW * 0.95 && clipH >= fullH * 0.95) return null; // not meaningfully cropped
        return new double[]{ix0, iy0, ix1, iy1};
    }

    /**
     * The current clip shape, when the image CTM is axis-aligned and non-degenerate and the clip's
     * non-empty bounds intersect the image frame; otherwise null. The caller bakes the shape into
     * the raster's alpha (see {@link #bakeShapeAlpha}).
     */
    private Shape nonRectClipShape(CapturedImage im) {
        if (Math.abs(im.cb) > 0.001 || Math.abs(im.cc) > 0.001
                || im.ca <= 0 || im.cd <= 0) return null;
        Shape clip;
        try { clip = ClipSafePageDrawer.clipShape(getGraphicsState()); } catch (Exception e) { return null; }
        if (clip == null) return null;
        java.awt.geom.Rectangle2D cb = clip.getBounds2D();
        java.awt.geom.Rectangle2D frame = new java.awt.geom.Rectangle2D.Double(
                im.ce, im.cf, im.ca, im.cd);
        if (cb.getWidth() <= 0 || cb.getHeight() <= 0 || !cb.intersects(frame)) return null;
        return clip;
    }

    /**
     * Multiplies the clip shape's coverage into the raster's alpha. Returns null when the shape
     * contains the whole frame, when the raster is too large, or when under 2% of the pixels lie
     * outside the shape.
     */
    private static BufferedImage bakeShapeAlpha(BufferedImage bi, Shape clip, double ce, double cf, double ca,
            double cd) {
        int w = bi.getWidth(), h = bi.getHeight();
        if (w <= 0 || h <= 0 || ca <= 0 || cd <= 0) return null;
        // The frame is shrunk by 1% of a pixel on each side, so a clip whose edges coincide with
        // the frame still passes contains().
        double epsX = 0.01 * ca / w;
        double epsY = 0.01 * cd / h;
        try {
            if (clip.contains(ce + epsX, cf + epsY, ca - 2.0 * epsX, cd - 2.0 * epsY)) return null;
        } catch (RuntimeException e) {
            // fall through to the pixel test
        }
        long px = (long) w * h;
        // Rasters above 16 million pixels are never shape-baked.
        if (px > BAKE_MAX_PX) return null;
        if (px > BAKE_PREVIEW_PX) {
            // cheap preview at about one million pixels first
            double s = Math.sqrt(1E06 / px);
            int pw = Math.max(1, (int) Math.round(w * s));
            int ph = Math.max(1, (int) Math.round(h * s));
            Raster preview = shapeMask(clip, ce, cf, ca, cd, pw, ph);
            if (shapeOutside(preview) < 0.01 * pw * ph) return null;
        }
        Raster mask = shapeMask(clip, ce, cf, ca, cd, w, h);
        // Under 2% of the pixels lying outside the shape (px/50) counts as not worth baking.
        if (shapeOutside(mask) < px / 50L) return null;
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] cover = new int[w];
        int[] argb = new int[w];
        for (int y = 0; y < h; y++) {
            mask.getPixels(0, y, w, 1, cover);
            bi.getRGB(0, y, w, 1, argb, 0, w);
            for (int x = 0; x < w; x++) {
                int c = cover[x];
                if (c < 255) {
                    int a = argb[x] >>> 24 & 0xff;
                    // The coverage (0..255) scales the existing alpha. For example, a=255 with
                    // c=128 gives 128, and c=0 clears the pixel.
                    argb[x] = a * c / 255 << 24 | argb[x] & 0xffffff;
                }
            }
            out.setRGB(0, y, w, 1, argb, 0, w);
        }
        return out;
    }

    /** Number of mask pixels that are mostly outside the shape. */
    private static long shapeOutside(Raster mask) {
        int w = mask.getWidth(), h = mask.getHeight();
        long n = 0L;
        int[] cover = new int[w];
        for (int y = 0; y < h; y++) {
            mask.getPixels(0, y, w, 1, cover);
            for (int x = 0; x < w; x++) {
                // Coverage below 128 means the pixel is mostly outside the anti-aliased edge.
                if (cover[x] < 128) n++;
            }
        }
        return n;
    }

    /** Anti-aliased gray coverage mask of the shape over the image frame, top row first. */
    private static Raster shapeMask(Shape clip, double ce, double cf, double ca, double cd, int w, int h) {
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = mask.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            AffineTransform t = new AffineTransform();
            // Scale by w/ca and flip y, then translate so the frame's top edge (cf+cd) lands on
            // row 0. The mask rows then line up with the raster rows.
            t.scale(w / ca, -h / cd);
            t.translate(-ce, -(cf + cd));
            g.setTransform(t);
            g.setColor(Color.WHITE);
            g.fill(clip);
        } finally {
            g.dispose();
        }
        return mask.getRaster();
    }

    /** Whether the strips outside the crop box hold any visible, non-whitish pixel (sampled). */
    private static boolean croppedAwayHasContent(BufferedImage bi, int px0, int py0, int px1, int py1) {
        int w = bi.getWidth(), h = bi.getHeight();
        // Strides keep the sampling to about 400 steps per axis, so a large image costs a bounded
        // number of reads.
        int strideX = Math.max(1, w / 400);
        int strideY = Math.max(1, h / 400);
        for (int y = 0; y < py0; y += strideY) {
            if (stripRowHasContent(bi, 0, w, y, strideX)) return true;
        }
        for (int y = py1; y < h; y += strideY) {
            if (stripRowHasContent(bi, 0, w, y, strideX)) return true;
        }
        // The column strips cover only rows py0..py1, because the row strips already covered the
        // rows above and below.
        for (int x = 0; x < px0; x += strideX) {
            if (stripColHasContent(bi, x, py0, py1, strideY)) return true;
        }
        for (int x = px1; x < w; x += strideX) {
            if (stripColHasContent(bi, x, py0, py1, strideY)) return true;
        }
        return false;
    }

    private static boolean stripRowHasContent(BufferedImage bi, int x0, int x1, int y, int strideX) {
        for (int x = x0; x < x1; x += strideX) {
            if (pixelIsContent(bi, x, y)) return true;
        }
        return false;
    }

    private static boolean stripColHasContent(BufferedImage bi, int x, int y0, int y1, int strideY) {
        for (int y = y0; y < y1; y += strideY) {
            if (pixelIsContent(bi, x, y)) return true;
        }
        return false;
    }

    private static boolean pixelIsContent(BufferedImage bi, int x, int y) {
        int argb = bi.getRGB(x, y);
        // A fully transparent pixel never counts as content, whatever its color.
        if ((argb >>> 24 & 0xff) == 0) return false;
        return !isWhitish(argb & 0xffffff);
    }

    /**
     * Uses the image's raw baseline JPEG bytes as they are, when the color space and decode array
     * allow it. Returns false when the image has to be re-encoded.
     */
    private boolean passthrough(PDImageXObject xo, CapturedImage im) {
        try {
            if (!"jpg".equals(xo.getSuffix())) return false;
            COSArray decode = xo.getDecode();
            if (decode != null && decode.size() > 0) return false;
            PDColorSpace cs = xo.getColorSpace();
            int n = cs.getNumberOfComponents();
            String name = cs.getName();
            // Only 1- or 3-component, non-indexed, non-Separation, non-DeviceN JPEGs are passed
            // through, and a decode array excludes them too. These are the cases where the stored
            // bytes show what PDFBox would render.
            if (n != 1 && n != 3 || COSName.INDEXED.getName().equals(name) || "Separation".equals(name)
                    || "DeviceN".equals(name)) {
                return false;
            }
            byte[] raw;
            // stop before DCTDecode to keep the encoded JPEG stream
            try (InputStream in = xo.createInputStream(List.of(COSName.DCT_DECODE.getName()))) {
                raw = in.readAllBytes();
            }
            if (raw == null || raw.length == 0) return false;
            // Progressive JPEGs are re-encoded rather than passed through.
            if (isProgressiveJpeg(raw)) return false;
            im.data = raw;
            im.ext = "jpg";
            return true;
        } catch (Exception e) {
            LOG.log(Level.FINE, "jpeg passthrough failed, will re-encode", e);
            return false;
        }
    }

    /** Walks the JPEG markers up to the first SOF (or SOS) and reports a progressive frame. */
    private static boolean isProgressiveJpeg(byte[] raw) {
        // Scanning starts at 2, past the SOI marker. Fill bytes (FF) and stuffed bytes (00) are
        // skipped one at a time.
        int i = 2;
        while (i + 3 < raw.length) {
            if ((raw[i] & 0xff) != 255) {
                i++;
                continue;
            }
            int marker = raw[i + 1] & 0xff;
            if (marker == 255 || marker == 0) {
                i++;
                continue;
            }
            if (marker == 216 || marker == 217 || (marker >= 208 && marker <= 215)) {
                // SOI, EOI and RSTn carry no length
                i += 2;
                continue;
            }
            // Reaching SOS (218) before any frame header is treated as not progressive.
            if (marker == 218) return false;
            // SOF markers lie in 192..207, excluding DHT (196), JPG (200) and DAC (204). The
            // progressive ones are 194, 198, 202 and 206.
            if (marker >= 192 && marker <= 207 && marker != 196 && marker != 200 && marker != 204) {
                return marker == 194 || marker == 198 || marker == 202 || marker == 206;
            }
            if (i + 4 > raw.length) return false;
            int len = (raw[i + 2] & 0xff) << 8 | raw[i + 3] & 0xff;
            // Other segments are skipped by their big-endian length, which counts its own two
            // bytes.
            i += 2 + len;
        }
        return false;
    }

    /**
     * Encodes the decoded raster: JPEG for an opaque image from a lossy source, otherwise PNG
     * (bilevel sources as a 1-bit image).
     */
    private void encodeDecoded(PDImageXObject xo, BufferedImage bi, CapturedImage im) throws IOException {
        // A page-sized lossy scan that has alpha is flattened over white, so it can take the JPEG
        // path below.
        if (bi.getColorModel().hasAlpha() && isLossySource(xo) && isLikelyPageScan(bi) && coversMostOfPage(im.ca, im.cd)) {
            bi = flattenOverWhite(bi);
        }
        if (!bi.getColorModel().hasAlpha() && isLossySource(xo)) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ImageIOUtil.writeImage(bi, "jpg", bos, 96, opts.jpegQuality);
                byte[] b = bos.toByteArray();
                if (b.length > 0) {
                    im.data = b;
                    im.ext = "jpg";
                    return;
                }
            } catch (Exception e) {
                LOG.log(Level.FINE, "jpg re-encode failed, falling back to PNG", e);
            }
        }
        // A bilevel source is redrawn into a 1-bit raster before PNG encoding to keep the file
        // small. Alpha prevents this, since TYPE_BYTE_BINARY has no alpha.
        if (!bi.getColorModel().hasAlpha() && isBilevelSource(xo) && bi.getType() != BufferedImage.TYPE_BYTE_BINARY) {
            BufferedImage bin = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            Graphics2D g = bin.createGraphics();
            try {
                g.drawImage(bi, 0, 0, null);
            } finally {
                g.dispose();
            }
            bi = bin;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", bos);
        im.data = bos.toByteArray();
        im.ext = "png";
    }

  // ---- true-bilevel page-scan detection ------------------------------------
  private static boolean isBilevelSource(PDImageXObject xo) {
    try {
      // Only one-bit, one-component, non-indexed, non-stencil images qualify. Any exception while
      // reading these properties gives false.
      return !xo.isStencil()
          && xo.getBitsPerComponent() == 1
          && xo.getColorSpace() != null
          && xo.getColorSpace().getNumberOfComponents() == 1
          && !(xo.getColorSpace() instanceof PDIndexed);
    } catch (Exception e) {
      return false;
    }
  }

  /** Composite a (possibly alpha-channel) image onto opaque white. */
  private static BufferedImage flattenOverWhite(BufferedImage src) {
    BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(),
        BufferedImage.TYPE_INT_RGB);
    Graphics2D g = out.createGraphics();
    try {
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, out.getWidth(), out.getHeight());
      // Transparent areas come out white rather than black once the alpha channel is dropped into
      // TYPE_INT_RGB.
      g.drawImage(src, 0, 0, null);
    } finally {
      g.dispose();
    }
    return out;
  }

  /** True when the PDF source is already lossy (DCT or JPX). */
  private static boolean isLossySource(PDImageXObject xo) {
    try {
      String s = xo.getSuffix();
      // Only the "jpg" and "jpx" suffixes count as lossy; an exception gives false.
      return "jpg".equals(s) || "jpx".equals(s);
    } catch (Exception e) {
      return false;
    }
  }

  /** Heuristic: the image is large enough to be a page scan. */
  private static boolean isLikelyPageScan(BufferedImage bi) {
    // only sufficiently large images qualify as a possible page scan. Guard both width and height
    return bi.getWidth() >= 800 && bi.getHeight() >= 800;
  }

  /** True when the displayed size spans at least half the page in both directions. */
  private boolean coversMostOfPage(double dispWpt, double dispHpt) {
    // Both displayed sides must reach half the page size in user units. Example: on a 612 x 792
    // page that means at least 306 x 396.
    return dispWpt >= 0.5 * pageWidthUser && dispHpt >= 0.5 * pageHeightUser;
  }

  // Symbol font mappings (Symbol-font code, seen in the PUA at U+F020..U+F0FF -> Unicode)
  private static final Map<Character, Character> SYMBOL_TO_UNICODE = buildSymbolMap();

  private static Map<Character, Character> buildSymbolMap() {
    Map<Character, Character> m = new HashMap<>();
    // digits and most ASCII punctuation map to themselves in Symbol
    for (char a : " !#%&()*+,-./:;<=>?[]{|}".toCharArray()) m.put(a, a);
    for (char a = '0'; a <= '9'; a++) m.put(a, a);
    // Greek letters: Symbol letter code -> Greek
    String greekLower = "\u03b1\u03b2\u03c7\u03b4\u03b5\u03c6\u03b3\u03b7\u03b9\u03d5\u03ba\u03bb\u03bc\u03bd\u03bf\u03c0\u03b8\u03c1\u03c3\u03c4\u03c5\u03d6\u03c9\u03be\u03c8\u03b6";
    String greekUpper = "\u0391\u0392\u03a7\u0394\u0395\u03a6\u0393\u0397\u0399\u03d1\u039a\u039b\u039c\u039d\u039f\u03a0\u0398\u03a1\u03a3\u03a4\u03a5\u03c2\u03a9\u039e\u03a8\u0396";
    // Letter codes map by alphabet position. Example: 'c' is index 2, which gives U+03C7.
    for (int k = 0; k < 26; k++) {
      m.put((char) ('a' + k), greekLower.charAt(k));
      m.put((char) ('A' + k), greekUpper.charAt(k));
    }
    // math + arrow + bracket symbols at their Symbol-font positions
    char[][] math = {
        {'\"','\u2200'}, {'$','\u2203'}, {'\'','\u220b'}, {'@','\u2245'}, {'\\','\u2234'}, {'^','\u22a5'}, {'_','_'},
        {'\u00a2','\u2032'}, {'\u00a3','\u2264'}, {'\u00a4','\u2044'}, {'\u00a5','\u221e'}, {'\u00a6','\u0192'},
        {'\u00b0','\u00b0'}, {'\u00b1','\u00b1'}, {'\u00b2','\u2033'}, {'\u00b3','\u2265'}, {'\u00b4','\u00d7'}, {'\u00b5','\u221d'}, {'\u00b6','\u2202'}, {'\u00b7','\u2022'}, {'\u00b8','\u00f7'}, {'\u00b9','\u2260'}, {'\u00ba','\u2261'}, {'\u00bb','\u2248'}, {'\u00bc','\u2026'},
        {'\u00c4','\u2297'}, {'\u00c5','\u2295'}, {'\u00c6','\u2205'}, {'\u00c7','\u2229'}, {'\u00c8','\u222a'}, {'\u00c9','\u2283'}, {'\u00cb','\u2282'}, {'\u00cc','\u2286'}, {'\u00cd','\u2208'}, {'\u00ce','\u2208'}, {'\u00cf','\u2209'}, {'\u00d0','\u2220'},
        {'\u00d6','\u221a'}, {'\u00d7','\u22c5'}, {'\u00d8','\u00ac'}, {'\u00d9','\u2227'}, {'\u00da','\u2228'}, {'\u00db','\u21d4'}, {'\u00dc','\u21d0'}, {'\u00dd','\u21d1'}, {'\u00de','\u21d2'}, {'\u00df','\u21d3'}, {'\u00ae','\u2192'}, {'\u00ac','\u2190'}, {'\u00ad','\u2191'}, {'\u00af','\u2193'},
        {'\u00e5','\u2211'}, {'\u00d5','\u220f'}, {'\u00f2','\u222b'},
        // tall-bracket pieces -> Unicode bracket pieces
        {'\u00e9','\u23a1'}, {'\u00eb','\u23a3'}, {'\u00f9','\u23a4'}, {'\u00fb','\u23a6'}, {'\u00ea','\u23a2'}, {'\u00fa','\u23a5'},
        // curly-brace pieces -> Unicode brace pieces
        {'\u00e8','\u23a7'}, {'\u00f8','\u23ab'}, {'\u00ec','\u23a7'}, {'\u00ed','\u23a8'}, {'\u00ee','\u23a9'},
        {'\u00f3','\u2320'}, {'\u00f5','\u2321'}
    };
    // Entries here are applied after the identity and letter loops and override them for the same
    // key.
    for (char[] e : math) m.put(e[0], e[1]);
    return m;
  }

  /**
   * Map Symbol-font code points in the PUA (U+F020..U+F0FF) to their Unicode glyphs.
   * Text in fonts whose name doesn't contain "symbol" passes through untouched.
   */
  private static String symbolPuaToAscii(String t, PDFont font) {
    if (t == null || t.isEmpty()) return t;
    String fn = font != null && font.getName() != null
        ? font.getName().toLowerCase(Locale.ROOT) : "";
    if (!fn.contains("symbol")) return t;
    StringBuilder b = null;
    for (int i = 0; i < t.length(); i++) {
      char c = t.charAt(i);
      char plain = 0;
      if (c >= 0xF020 && c <= 0xF0FF) {
        // Only codes U+F020..U+F0FF are looked up, after dropping the 0xF000 offset; a code with
        // no table entry yields 0 and the original char is kept. Example: U+F061 becomes 'a',
        // which maps to U+03B1.
        plain = SYMBOL_TO_UNICODE.getOrDefault((char) (c - 0xF000), (char) 0);
      }
      // The builder is created lazily on the first mapped char, copying the untouched prefix t[0,
      // i). When nothing maps, the same String instance is returned with no allocation.
      if (plain != 0 && b == null) { b = new StringBuilder(t.length()); b.append(t, 0, i); }
      if (b != null) b.append(plain != 0 ? plain : c);
    }
    return b == null ? t : b.toString();
  }

  /**
   * Pixel width (or height) of an image, from its dictionary or else from JPEG 2000
   * header bytes at the start of its raw stream; -1 when unknown.
   */
  private static int dictSize(PDImage img, boolean width) {
    try {
      COSDictionary d = ((COSObjectable) img).getCOSObject() instanceof COSDictionary cd ? cd : null;
      if (d != null) {
        // A missing or non-positive Width/Height entry falls through to the raw-byte scan rather
        // than being returned.
        int v = d.getInt(width ? COSName.WIDTH : COSName.HEIGHT, -1);
        if (v > 0) return v;
      }
    } catch (Exception e) { /* fall through */ }
    // Peek at the first 512 raw stream bytes for a JPEG 2000 header.
    try {
      if (img instanceof PDImageXObject xo) {
        byte[] head = new byte[512];
        int n;
        try (InputStream in = xo.getCOSObject().createRawInputStream()) {
          n = in.readNBytes(head, 0, head.length);
        }
        // JP2 ihdr box: 4 ASCII bytes "ihdr", then 4-byte BE height, 4-byte BE width
        for (int i = 0; i + 12 <= n; i++) {
          if (head[i] == 'i' && head[i + 1] == 'h' && head[i + 2] == 'd' && head[i + 3] == 'r') {
            int h = be32(head, i + 4);
            int w = be32(head, i + 8);
            // A match with a non-positive size is skipped and the scan goes on, so a stray "ihdr"
            // byte run does not end the search.
            if (w > 0 && h > 0) return width ? w : h;
          }
        }
        // JPX SIZ marker: 0xFF 0x51 then 2-byte length, 2-byte Rsiz, then BE Xsiz (width),
        // BE Ysiz (height). Offset by marker(2)+len(2)+Rsiz(2) = 6 bytes.
        for (int i = 0; i + 14 <= n; i++) {
          if ((head[i] & 0xff) == 0xFF && (head[i + 1] & 0xff) == 0x51) {
            int w = be32(head, i + 6);
            int h = be32(head, i + 10);
            if (w > 0 && h > 0) return width ? w : h;
          }
        }
      }
      return -1;
    } catch (Exception e) { return -1; }
  }

  private static int be32(byte[] b, int o) {
    return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16)
        | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
  }

  /**
   * Average R/G/B of the opaque pixels of a decoded image, packed as 0xRRGGBB; -1 when
   * the image is mostly transparent or can't be decoded.
   */
  private static int tinyImageRgb(PDImage pdImage) {
    try {
      BufferedImage bi = pdImage.getImage();
      if (bi == null) return -1;
      long r = 0, g = 0, b = 0, n = 0, opaque = 0;
      for (int y = 0; y < bi.getHeight(); y++) {
        for (int x = 0; x < bi.getWidth(); x++) {
          int argb = bi.getRGB(x, y);
          // Pixels with alpha below 24 count toward the total n but not toward the colour sums.
          // The average therefore covers opaque pixels only, while n still drives the transparency
          // test below.
          if (((argb >>> 24) & 0xff) < 24) { n++; continue; }     // ~transparent: counted, not averaged
          opaque++;
          r += (argb >> 16) & 0xff;
          g += (argb >> 8) & 0xff;
          b += argb & 0xff;
          n++;
        }
      }
      // At least half the pixels must be opaque. Example: 100 pixels with 40 opaque gives 40 < 50,
      // so the result is -1.
      if (n == 0 || opaque < 0.5 * n) return -1;      // mostly transparent: no solid block
      // The sums are divided by the opaque count, not by n; opaque > 0 is guaranteed here because
      // n > 0 and opaque >= n / 2.
      return (int) ((r / opaque) << 16 | (g / opaque) << 8 | (b / opaque));
    } catch (Exception e) { return -1; }
  }

  /** Rotate an image by 90°, clockwise or anticlockwise; width and height swap. */
  private static BufferedImage rotate90(BufferedImage bi, boolean clockwise) {
    int w = bi.getWidth(), h = bi.getHeight();
    // Output dimensions are swapped for a 90° rotation.
    BufferedImage rot = new BufferedImage(h, w, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = rot.createGraphics();
    try {
      // Translate first so the rotated image lands in the buffer's positive quadrant.
      g.translate(clockwise ? h : 0, clockwise ? 0 : w);
      g.rotate(Math.toRadians(clockwise ? 90.0 : -90.0));
      g.drawImage(bi, 0, 0, null);
    } finally {
      g.dispose();
    }
    return rot;
  }

  /** Mirror a {@link BufferedImage} into a new buffer via negative-width drawImage. */
  private static BufferedImage flipImage(BufferedImage bi, boolean flipH, boolean flipV) {
    int w = bi.getWidth(), h = bi.getHeight();
    // The output keeps alpha only when the source colour model has it; otherwise pixels are drawn
    // opaque into an RGB buffer.
    BufferedImage dst = new BufferedImage(w, h,
        bi.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    Graphics2D g = dst.createGraphics();
    // A negative width or height with the origin at the far edge mirrors along that axis. Example:
    // flipH draws from x = w leftwards to 0.
    g.drawImage(bi,
        flipH ? w : 0, flipV ? h : 0,
        flipH ? -w : w, flipV ? -h : h, null);
    g.dispose();
    return dst;
  }

  /**
   * Transform every captured image's placed unit square by {@code mp} into a bounding box
   * and add the result to {@code out}. Axis-parallel and quarter-turned placements get
   * their bytes turned by {@link PlacedImageTurn} when it returns a result.
   */
  private void resolveImages(AffineTransform mp, Draft out) {
    double[][] unit = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};   // unit-square corners (u, v)
    for (CapturedImage im : capturedImages) {
      // The bbox starts inverted, so the first transformed corner sets all four bounds; the four
      // corners of the unit square bound any affine image of it.
      double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
      for (double[] cxy : unit) {
        double ux = im.ca * cxy[0] + im.cc * cxy[1] + im.ce;
        double uy = im.cb * cxy[0] + im.cd * cxy[1] + im.cf;
        // mp maps the image's user-space corners into output coordinates; x and y are the min
        // corner of the transformed box, not the first corner.
        Point2D p = mp.transform(new Point2D.Double(ux, uy), null);
        minX = Math.min(minX, p.getX());
        maxX = Math.max(maxX, p.getX());
        minY = Math.min(minY, p.getY());
        maxY = Math.max(maxY, p.getY());
      }
      PosImage pi = new PosImage();
      pi.data = im.data;
      pi.ext = im.ext;
      // Axis-parallel (no skew terms) or a quarter turn (no scale terms, both skew terms set)
      boolean axisParallel = Math.abs(im.cb) < 0.001 && Math.abs(im.cc) < 0.001;
      // A quarter turn needs both scale terms near zero and both skew terms non-zero, for example
      // a b c d = 0 w -h 0. Any other skewed or rotated placement keeps its bytes unchanged.
      boolean quarterTurned =
          Math.abs(im.ca) < 0.001 && Math.abs(im.cd) < 0.001
              && Math.abs(im.cb) > 0.001 && Math.abs(im.cc) > 0.001;
      if (axisParallel || quarterTurned) {
        // When turnEncoded returns null, the captured bytes and extension are kept as they are.
        PlacedImageTurn.Encoded turned = PlacedImageTurn.turnEncoded(
            pi.data, pi.ext, mp, opts.jpegQuality);
        if (turned != null) {
          pi.data = turned.data();
          pi.ext = turned.ext();
        }
      }
      // Skewed placements keep their stored orientation.
      pi.upright = axisParallel || quarterTurned;
      pi.x = pi.origX = minX;
      pi.y = pi.origY = minY;
      pi.width = pi.origWidth = maxX - minX;
      pi.height = pi.origHeight = maxY - minY;
      pi.seq = im.seq;
      pi.paginationArtifact = im.pagination;
      pi.altText = im.mcid >= 0 ? mcidAlt.get(im.mcid) : null;
      out.images.add(pi);
    }
    // The largest image's page cover and resolution; the pixel size is read after the possible
    // turn, so it matches the bytes actually stored.
    PosImage big = null;
    for (PosImage pi : out.images) {
      if (big == null || pi.width * pi.height > big.width * big.height) big = pi;
    }
    if (big != null && big.width > 0 && big.height > 0) {
      out.bigImageCover = Math.min(1.0, big.width * big.height / Math.max(1.0, out.widthPt * out.heightPt));
      int[] px = decodedPixelSize(big.data, big.ext);
      out.bigImageDpi = Math.max(px[0] / (big.width / 72.0), px[1] / (big.height / 72.0));
    }
    // Small stencil masks (glyph-sized pictures) by their page box.
    for (double[] c : stencilCtms) {
      double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
      for (double[] cxy : unit) {
        Point2D p = mp.transform(new Point2D.Double(c[0] * cxy[0] + c[2] * cxy[1] + c[4],
            c[1] * cxy[0] + c[3] * cxy[1] + c[5]), null);
        minX = Math.min(minX, p.getX());
        maxX = Math.max(maxX, p.getX());
        minY = Math.min(minY, p.getY());
        maxY = Math.max(maxY, p.getY());
      }
      if (maxX - minX <= SMALL_STENCIL_PT && maxY - minY <= SMALL_STENCIL_PT) {
        out.smallStencilRects.add(new double[]{minX, minY, maxX - minX, maxY - minY});
      }
    }
  }

  /** Pixel size read by an ImageIO reader from the encoded bytes; {0, 0} when unreadable. */
  private static int[] decodedPixelSize(byte[] data, String ext) {
    if (data == null || data.length == 0) return new int[]{0, 0};
    try (ImageInputStream iis =
             ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
      Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
      if (it.hasNext()) {
        ImageReader reader = it.next();
        try {
          reader.setInput(iis, true, true);
          return new int[]{reader.getWidth(0), reader.getHeight(0)};
        } finally {
          reader.dispose();
        }
      }
    } catch (Exception ignored) { }
    return new int[]{0, 0};
  }

  @Override
  public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
    curSegs.add(new double[]{0, p0.getX(), p0.getY()});
    curSegs.add(new double[]{1, p1.getX(), p1.getY()});
    curSegs.add(new double[]{1, p2.getX(), p2.getY()});
    curSegs.add(new double[]{1, p3.getX(), p3.getY()});
    curSegs.add(new double[]{3});
    // Update the running path bbox.
    addPathPoint(p0.getX(), p0.getY());
    addPathPoint(p1.getX(), p1.getY());
    addPathPoint(p2.getX(), p2.getY());
    addPathPoint(p3.getX(), p3.getY());
    // A rectangle is a closed subpath starting at p0, so p0 becomes both the current point and the
    // subpath start.
    curX = subStartX = p0.getX();
    curY = subStartY = p0.getY();
    hasCurrent = true;
  }

  @Override
  public void clip(int windingRule) {
    // A clip with no collected segments leaves the clip unchanged.
    if (curSegs.isEmpty()) return;
    try {
      // The PDF even-odd rule is carried over; every other rule value becomes non-zero.
      GeneralPath path = new GeneralPath(
          windingRule == PathIterator.WIND_EVEN_ODD
              ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
      for (double[] sg : curSegs) {
        // Op codes follow the curSegs encoding: 0 move, 1 line, 2 curve (three control points), 3
        // close. Any other code is ignored.
        switch ((int) sg[0]) {
          case 0 -> path.moveTo(sg[1], sg[2]);
          case 1 -> path.lineTo(sg[1], sg[2]);
          case 2 -> path.curveTo(sg[1], sg[2], sg[3], sg[4], sg[5], sg[6]);
          case 3 -> path.closePath();
        }
      }
      // Intersect the graphics state's clip with the collected path.
      getGraphicsState().intersectClippingPath(path);
    } catch (Exception ignored) {
      // Never let a clip-tracking glitch take down the page render.
    }
  }

  @Override
  public void moveTo(float x, float y) {
    curSegs.add(new double[]{0, x, y});
    addPathPoint(x, y);
    curX = subStartX = x;
    curY = subStartY = y;
    hasCurrent = true;
  }

  @Override
  public void lineTo(float x, float y) {
    curSegs.add(new double[]{1, x, y});
    addPathPoint(x, y);
    curX = x;
    curY = y;
    hasCurrent = true;
  }

  @Override
  public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
    curSegs.add(new double[]{2, x1, y1, x2, y2, x3, y3});
    addPathPoint(x1, y1);
    addPathPoint(x2, y2);
    addPathPoint(x3, y3);
    curX = x3;
    curY = y3;
    hasCurrent = true;
  }

  @Override
  public Point2D getCurrentPoint() {
    // Null before any move/line/curve or after endPath, which tells the engine that no current
    // point exists.
    return hasCurrent ? new Point2D.Double(curX, curY) : null;
  }

  @Override
  public void closePath() {
    curSegs.add(new double[]{3});
    // Closing returns the current point to the subpath start set by the last moveTo or
    // appendRectangle.
    curX = subStartX;
    curY = subStartY;
  }

  @Override
  public void endPath() {
    // Ending a path resets the segments, the bbox flag and the current point together, so the next
    // path starts fresh.
    curSegs.clear();
    pathEmpty = true;
    hasCurrent = false;
  }

  @Override
  public void strokePath() {
    paint(false, true, -1);
  }

  @Override
  public void fillPath(int windingRule) {
    paint(true, false, windingRule);
  }

  @Override
  public void fillAndStrokePath(int windingRule) {
    paint(true, true, windingRule);
  }

  @Override
  public void shadingFill(COSName shadingName) {
    hasShading = true;
    noteSoftMask();
    // sh paints the current clip region; its box counts as vector cover.
    try {
      Shape clipNow = ClipSafePageDrawer.clipShape(getGraphicsState());
      Rectangle2D cbb = clipNow == null ? null : clipNow.getBounds2D();
      vectorArea += cbb == null ? 0.33 * pageAreaUser
          : Math.min(pageAreaUser, cbb.getWidth() * cbb.getHeight());
    } catch (Exception ignored) {
      vectorArea += 0.33 * pageAreaUser;
    }
    // A shading fill does not use the current path, so the path state is reset the same way as in
    // endPath.
    curSegs.clear();
    pathEmpty = true;
    hasCurrent = false;
  }

  /**
   * Mid colour of the first usable shading in the resources, searching nested form
   * XObjects up to depth 2; -1 when none is found.
   */
  private static int tileShadingRgb(PDResources res, int depth) {
    // Depth 2 limits recursion into nested forms and guards against forms whose resources refer
    // back to each other.
    if (res == null || depth > 2) return -1;
    try {
      for (COSName sn : res.getShadingNames()) {
        PDShading sh = res.getShading(sn);
        int r = sh == null ? -1 : shadingMidRgb(sh);
        if (r >= 0) return r;
      }
      for (COSName xn : res.getXObjectNames()) {
        PDXObject xo = res.getXObject(xn);
        if (xo instanceof PDFormXObject fx) {
          int r = tileShadingRgb(fx.getResources(), depth + 1);
          if (r >= 0) return r;
        }
      }
      return -1;
    } catch (Exception e) { return -1; }
  }

  /** Shading colour at t = 0.5 packed as 0xRRGGBB; -1 when it can't be evaluated. */
  private static int shadingMidRgb(PDShading sh) {
    try {
      PDColorSpace cs = sh.getColorSpace();
      if (cs == null) return -1;
      float[] comps = sh.evalFunction(0.5f);
      if (comps == null || comps.length == 0) return -1;
      float[] rgb = cs.toRGB(comps);
      // Components from toRGB are scaled to 0..255 and clamped before packing, so out-of-range
      // values cannot spill into a neighbouring byte.
      int r = Math.max(0, Math.min(255, Math.round(rgb[0] * 255f)));
      int g = Math.max(0, Math.min(255, Math.round(rgb[1] * 255f)));
      int b = Math.max(0, Math.min(255, Math.round(rgb[2] * 255f)));
      return r << 16 | g << 8 | b;
    } catch (Exception e) { return -1; }
  }

  /** Fill colour as 0xRRGGBB, using a representative shading colour for patterns; -1 if unknown. */
  private int nonStrokingRgb(PDGraphicsState gs) {
    try {
      PDColor c = gs.getNonStrokingColor();
      if (c.getColorSpace() instanceof PDPattern) {
        // A pattern colour has no direct RGB value. Shading patterns use their t = 0.5 colour,
        // tiling patterns the first shading found in their resources, and anything else gives -1.
        PDAbstractPattern pat = getResources().getPattern(c.getPatternName());
        if (pat instanceof PDShadingPattern sp && sp.getShading() != null) {
          return shadingMidRgb(sp.getShading());
        }
        if (pat instanceof PDTilingPattern tp) {
          return tileShadingRgb(tp.getResources(), 0);
        }
        return -1;
      }
      return c.toRGB();
    } catch (Exception e) { return -1; }
  }

  private static final Map<PDFont, Boolean> TOUNICODE_MOSTLY_ABSENT =
      Collections.synchronizedMap(new WeakHashMap<>());
  private static final double THIN_FRAGMENT_ENDPOINT_TOL = 1.2;

  /**
   * True when the font has no ToUnicode map, is not TrueType, or its ToUnicode resolves
   * fewer than 20% of the codes 0..255 that have a glyph. Cached per font.
   */
  private static boolean toUnicodeMostlyAbsent(PDFont font) {
    // Results are cached per font object in a weak map, so entries go away with their fonts;
    // synchronizedMap makes computeIfAbsent run under its lock.
    return TOUNICODE_MOSTLY_ABSENT.computeIfAbsent(font, f -> {
      try {
        // A font with no ToUnicode entry, or one that is not TrueType, counts as absent at once.
        // Any exception while probing caches false.
        if (!f.getCOSObject().containsKey(COSName.TO_UNICODE)) return true;
        if (!(f instanceof PDTrueTypeFont tt)) return true;
        int defined = 0;
        int resolved = 0;
        for (int code = 0; code <= 255; code++) {
          boolean has;
          try {
            has = tt.hasGlyph(code);
          } catch (Exception e) {
            has = false;
          }
          if (has) {
            defined++;
            if (f.toUnicode(code) != null) resolved++;
          }
        }
        // If no code 0..255 has a glyph, the result is true. Example: 50 glyphs with 9 resolved
        // gives 9 < 10, so the result is true.
        return defined == 0 || resolved < 0.2 * defined;
      } catch (Exception e) {
        return false;
      }
    });
  }

  /** Grow the current path's bounding box by one point. */
  private void addPathPoint(double x, double y) {
    // The first point of a path sets all four bounds; later points only widen them.
    if (pathEmpty) {
      pMaxX = x;
      pMinX = x;
      pMaxY = y;
      pMinY = y;
      pathEmpty = false;
    } else {
      pMinX = Math.min(pMinX, x);
      pMaxX = Math.max(pMaxX, x);
      pMinY = Math.min(pMinY, y);
      pMaxY = Math.max(pMaxY, y);
    }
  }

    /** A soft mask in force while something paints. */
    private void noteSoftMask() {
        try {
            if (getGraphicsState().getSoftMask() != null) softMaskPaint = true;
        } catch (Exception ignored) {
        }
    }

    /** A fill or stroke in a pattern colour space; a shading pattern counts as shading too. */
    private void notePattern(boolean fill, boolean stroke) {
        try {
            PDGraphicsState gs = getGraphicsState();
            for (PDColor c : new PDColor[]{fill ? gs.getNonStrokingColor() : null, stroke ? gs.getStrokingColor() : null}) {
                if (c == null || !(c.getColorSpace() instanceof PDPattern)) continue;
                hasPattern = true;
                if (getResources() != null && getResources().getPattern(c.getPatternName()) instanceof PDShadingPattern) {
                    hasShading = true;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A path painted under a clip that is not its bounding rectangle and that cuts into the
     * path: the page's SVG, which does not carry clips, would show too much.
     */
    private void noteUnsafeClip(PDGraphicsState gs) {
        if (svgUnsafeClip || pathEmpty) return;
        try {
            Shape clipNow = ClipSafePageDrawer.clipShape(gs);
            if (clipNow == null) return;
            // The verdict is kept while the clip stays the same object.
            if (clipNow != lastClip) {
                lastClip = clipNow;
                Area deficit = new Area(clipNow.getBounds2D());
                deficit.subtract(new Area(clipNow));
                Rectangle2D db = deficit.getBounds2D();
                lastClipRect = db.isEmpty() || db.getWidth() <= 1.0 && db.getHeight() <= 1.0;
            }
            if (lastClipRect) return;
            if (!clipNow.contains(pMinX, pMinY, Math.max(pMaxX - pMinX, 0.01), Math.max(pMaxY - pMinY, 0.01))) {
                svgUnsafeClip = true;
            }
        } catch (Exception ignored) {
        }
    }

    /** Dash pattern of the stroke in page points, and whether the line caps close its gaps. */
    private void readDash(PDGraphicsState gs, VectorPath vp) {
        try {
            PDLineDashPattern dash = gs.getLineDashPattern();
            float[] arr = dash == null ? null : dash.getDashArray();
            if (arr == null || arr.length == 0) return;
            double lw = gs.getLineWidth();
            double scale = lw > 0 ? effectiveLineWidth(gs) / lw : 1.0;
            double[] pt = new double[arr.length];
            boolean anyOn = false;
            for (int i = 0; i < arr.length; i++) {
                pt[i] = arr[i] * scale;
                anyOn |= pt[i] > 0;
            }
            if (!anyOn) return;
            vp.dashPt = pt;
            // Round and square caps reach half the line width past each dash end, so gaps no
            // wider than the line are closed. The gaps are the odd entries (a single entry is
            // both dash and gap).
            boolean closes = gs.getLineCap() != 0;
            for (int i = pt.length == 1 ? 0 : 1; i < pt.length; i += 2) {
                closes &= pt[i] <= vp.strokeWidthPt;
            }
            vp.dashCapFills = closes;
        } catch (Exception ignored) {
        }
    }

    /** Stroke colour as 0xRRGGBB, or -1 when unknown. */
    private static int strokingRgb(PDGraphicsState gs) {
        try {
            return gs.getStrokingColor().toRGB();
        } catch (Exception e) {
            return -1;
        }
    }

    private static int codeToGID(PDFont font, int code) {
        try {
            // Only TrueType and Type0 fonts are given a GID; other fonts, or a failing lookup,
            // pass -1.
            if (font instanceof PDTrueTypeFont tt) {
                return tt.codeToGID(code);
            }
            if (font instanceof PDType0Font t0) {
                return t0.codeToGID(code);
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /** Effektive Strichstärke der Linie (pt im Seitenraum). */
    private double effectiveLineWidth(PDGraphicsState gs) {
        double w = gs.getLineWidth();
        try {
            Matrix ctm = gs.getCurrentTransformationMatrix();
            // Mittlere Skalierung der CTM aus den Längen beider Achsvektoren.
            double sx = Math.hypot(ctm.getScaleX(), ctm.getShearY());
            double sy = Math.hypot(ctm.getShearX(), ctm.getScaleY());
            // The geometric mean of the two axis scales is used. Example: scale factors 2 and 0.5
            // give 1, so w stays unchanged. Each factor is floored at 1e-9, which keeps a
            // degenerate CTM from yielding 0.
            double scale = Math.sqrt(Math.max(1e-9, sx) * Math.max(1e-9, sy));
            // Scales within 1e-6 of 1 leave w unchanged, so w is returned as is. If any CTM access
            // throws, the unscaled width is returned.
            if (scale > 0 && Math.abs(scale - 1.0) > 1e-6) {
                w *= scale;
            }
        } catch (Exception ignored) {
        }
        return w;
    }

    private void paint(boolean fill, boolean stroke, int windingRule) {
        if (inWidget) {
            // A widget appearance that paints visible shapes is not a value-only widget.
            PDGraphicsState wgs = getGraphicsState();
            if (fill && !isWhitish(nonStrokingRgb(wgs)) || stroke && !isWhitish(strokingRgb(wgs))) {
                widgetInk++;
            }
            curSegs.clear();
            pathEmpty = true;
            hasCurrent = false;
            return;
        }
        noteSoftMask();
        notePattern(fill, stroke);
        if (!curSegs.isEmpty()) {
            VectorPath vp = new VectorPath();
            vp.segs = new ArrayList<>(curSegs);
            vp.evenOdd = (windingRule == PathIterator.WIND_EVEN_ODD);
            PDGraphicsState gs = getGraphicsState();
            double fillAlpha = groupAlpha;
            double strokeAlpha = groupAlpha;
            try { fillAlpha = gs.getNonStrokeAlphaConstant() * groupAlpha; } catch (Exception ignored) { }
            try { strokeAlpha = gs.getAlphaConstant() * groupAlpha; } catch (Exception ignored) { }
            // Passes with an opacity below 0.05 count as invisible. Opacity here is the product of
            // the state constant and groupAlpha.
            boolean fillVisible = fill && fillAlpha >= 0.05;
            boolean strokeVisible = stroke && strokeAlpha >= 0.05;
            try {
                BlendMode bm = gs.getBlendMode();
                vp.blends = bm != null && bm != BlendMode.NORMAL && bm != BlendMode.COMPATIBLE
                        || gs.getSoftMask() != null;
            } catch (Exception ignored) { }
            noteUnsafeClip(gs);
            if (fillVisible) {
                vp.fillAlpha = fillAlpha;
                // Ragt der Pfad über den aktuellen Clip hinaus, ist er beschnitten;
                // liegt er ganz außerhalb, bleibt nichts von ihm sichtbar.
                try {
                    Shape clipNow = ClipSafePageDrawer.clipShape(gs);
                    if (clipNow != null) {
                        Rectangle2D cbb = clipNow.getBounds2D();
                        double bx0 = Double.MAX_VALUE;
                        double by0 = Double.MAX_VALUE;
                        double bx1 = -Double.MAX_VALUE;
                        double by1 = -Double.MAX_VALUE;
                        for (double[] sg : curSegs) {
                            // The index starts at 1 because index 0 holds the segment type. It
                            // then walks the x,y pairs, so curve segments add their control points
                            // to the bounds too.
                            for (int k = 1; k + 1 < sg.length; k += 2) {
                                bx0 = Math.min(bx0, sg[k]);
                                by0 = Math.min(by0, sg[k + 1]);
                                bx1 = Math.max(bx1, sg[k]);
                                by1 = Math.max(by1, sg[k + 1]);
                            }
                        }
                        // A 0.5 pt tolerance keeps paths that only touch the clip edge from
                        // counting as cropped. The test uses the clip's bounding box only, so a
                        // non-rectangular clip is taken as its box.
                        if (bx0 < cbb.getX() - 0.5 || by0 < cbb.getY() - 0.5
                                || bx1 > cbb.getMaxX() + 0.5 || by1 > cbb.getMaxY() + 0.5) {
                            vp.clipCropped = true;
                            // This test is only reached for paths that are already cropped. A path
                            // that lies wholly past one side of the clip box, with the same
                            // tolerance, counts as empty.
                            if (bx0 >= cbb.getMaxX() + 0.5 || bx1 <= cbb.getX() - 0.5
                                    || by0 >= cbb.getMaxY() + 0.5 || by1 <= cbb.getY() - 0.5) {
                                vp.clipEmpty = true;
                            }
                        }
                    }
                } catch (Exception ignored) { }

                int rgb = nonStrokingRgb(gs);
                if (rgb >= 0) {
                    vp.fillRgb = overWhite(rgb, fillAlpha);
                }
            }
            if (strokeVisible) {
                try {
                    vp.strokeRgb = gs.getStrokingColor().toRGB();
                    vp.strokeWidthPt = effectiveLineWidth(gs);
                } catch (Exception ignored) { }
                readDash(gs, vp);
            }
            // The value of seq is read after the increment, so the first painted path gets 0.
            // bgBoxes stores the same rank, which lets a box be ordered against later paths.
            vp.seq = seq++;
            addVectorPath(vp);

            // Linienkandidaten: jeder flache horizontale Subpfad zählt einzeln.
            if (fillVisible || strokeVisible) {
                // Farbe des sichtbaren Malgangs, über Weiß gemischt.
                int ruleRgb = -1;
                try {
                    ruleRgb = overWhite((fillVisible ? gs.getNonStrokingColor() : gs.getStrokingColor()).toRGB(),
                            fillVisible ? fillAlpha : strokeAlpha);
                } catch (Exception ignored) {
                }
                for (List<double[]> sp : subpaths(curSegs)) {
                    double[] hl = horizontalRule(sp);
                    if (hl == null) {
                        continue;
                    }
                    // Line width only matters for a path that is stroked and not filled. Filled
                    // flat shapes keep lw 0 and always become line candidates.
                    double lw = strokeVisible && !fillVisible ? effectiveLineWidth(gs) : 0;
                    // A stroke of 4 pt or more is shown as a band as wide as the stroke, centred
                    // on the line. White bands and bands of unknown colour (-1) are dropped
                    // entirely, and neither becomes a line.
                    if (lw >= 4.0) {
                        // Breiter Strich: als farbige Fläche statt als Linie werten.
                        if (ruleRgb >= 0 && !isWhitish(ruleRgb)) {
                            bgBoxes.add(new double[] {hl[0], hl[2] - lw / 2.0,
                                    hl[1], hl[2] + lw / 2.0, ruleRgb, vp.seq});
                        }
                        continue;
                    }
                    hlines.add(new double[] { hl[0], hl[1], hl[2], ruleRgb });
                }
            }

            // Gefüllte, nicht helle Box (Code-/Kasten-Hintergrund).
            double[] box = fillVisible && !isLightFill() ? filledBox(curSegs) : null;
            if (box != null) {
                    int rgb = -1;
                    try {
                        rgb = overWhite(gs.getNonStrokingColor().toRGB(), fillAlpha);
                    } catch (Exception ignored) {
                    }
                    bgBoxes.add(new double[] { box[0], box[1], box[2], box[3], rgb, vp.seq });
            }

            // Schmale Rechtecke und Zellrahmen für die Raster-Heuristik.
            if (fillVisible || strokeVisible) {
                // Unlike ruleRgb, barRgb is not mixed with alpha.
                int barRgb = -1;
                try {
                    barRgb = (fillVisible ? gs.getNonStrokingColor() : gs.getStrokingColor()).toRGB();
                } catch (Exception ignored) {
                }
                for (List<double[]> sp : subpaths(curSegs)) {
                    double[] rawRule = thinRect(sp);
                    // Nur der sichtbare Ausschnitt innerhalb des Clips zählt.
                    double[] rule = rawRule != null ? clipRuleToClip(rawRule, gs) : null;
                    if (rule != null) {
                        gridRules.add(rule);
                        gridRuleRgb.add(barRgb);
                        noteClipCuts(rawRule, rule);
                    } else if (strokeVisible && rawRule == null) {
                        double[] cell = cellBox(sp);
                        if (cell != null) {
                            gridBoxes.add(new double[] { cell[0], cell[1], cell[2], cell[3], barRgb });
                        }
                    }
                }
            }
        }
        // Significance (count and page cover): paths of at least 3 units both ways that are not
        // page-sized or a light background fill.
        if (!pathEmpty) {
            double w = pMaxX - pMinX;
            double h = pMaxY - pMinY;
            if (w >= 3.0 && h >= 3.0) {
                double area = w * h;
                boolean background = area >= 0.9 * pageAreaUser || (fill && isLightFill());
                if (!background) {
                    vectorArea += area;
                    significantVectorCount++;
                }
            }
        }
        // The path buffer is reset on every call, even when curSegs was empty, so no segments
        // carry over into the next path.
        curSegs.clear();
        pathEmpty = true;
        hasCurrent = false;
    }

    /** Flacher, breiter Subpfad aus geraden Segmenten: {minX, maxX, yMitte}, sonst {@code null}. */
    private static double[] horizontalRule(List<double[]> segs) {
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        int pts = 0;
        for (double[] s : segs) {
            int t = (int) s[0];
            if (t == 2) return null; // Kurven ⇒ keine Linie.
            if (t == 0 || t == 1) {
                minX = Math.min(minX, s[1]);
                maxX = Math.max(maxX, s[1]);
                minY = Math.min(minY, s[2]);
                maxY = Math.max(maxY, s[2]);
                pts++;
            }
        }
        if (pts < 2) return null;

        double w = maxX - minX;
        double h = maxY - minY;
        // To be a line, a shape must be at least 2 wide and at most 3 high, and at least three
        // times as wide as it is high. Height is floored at 0.1, so a zero-height segment needs a
        // width of at least 2, not of 0.3.
        if (w < 2.0 || h > 3.0 || w < 3.0 * Math.max(h, 0.1)) return null;
        return new double[] { minX, maxX, (minY + maxY) / 2.0 };
    }

    /** Trennt die Segmente an jedem {@code MOVE} in Subpfade. */
    private static List<List<double[]>> subpaths(List<double[]> segs) {
        List<List<double[]>> out = new ArrayList<>();
        List<double[]> cur = null;
        for (double[] s : segs) {
            // Segments before the first MOVE start their own subpath instead of being dropped.
            if (cur == null || (int) s[0] == 0) {
                cur = new ArrayList<>();
                out.add(cur);
            }
            cur.add(s);
        }
        return out;
    }

    /** Gefüllte Box {minX, minY, maxX, maxY}, wenn die Subpfade und die Polygonfläche
     *  die Bounding-Box zu mindestens 40 % decken; sonst {@code null}. */
    private static double[] filledBox(List<double[]> segs) {
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        int pts = 0;
        double subAreaSum = 0.0;
        double sMinX = Double.MAX_VALUE;
        double sMaxX = -Double.MAX_VALUE;
        double sMinY = Double.MAX_VALUE;
        double sMaxY = -Double.MAX_VALUE;
        int sPts = 0;
        for (double[] s : segs) {
            int t = (int) s[0];
            if (t == 2) return null;
            // A new MOVE closes the previous subpath's box only once it has at least two points.
            // With fewer points the bounds carry into the next subpath.
            if (t == 0 && sPts >= 2) {
                subAreaSum += (sMaxX - sMinX) * (sMaxY - sMinY);
                sMinX = Double.MAX_VALUE;
                sMaxX = -Double.MAX_VALUE;
                sMinY = Double.MAX_VALUE;
                sMaxY = -Double.MAX_VALUE;
                sPts = 0;
            }
            if (t != 0 && t != 1) continue;
            minX = Math.min(minX, s[1]);
            maxX = Math.max(maxX, s[1]);
            minY = Math.min(minY, s[2]);
            maxY = Math.max(maxY, s[2]);
            sMinX = Math.min(sMinX, s[1]);
            sMaxX = Math.max(sMaxX, s[1]);
            sMinY = Math.min(sMinY, s[2]);
            sMaxY = Math.max(sMaxY, s[2]);
            pts++;
            sPts++;
        }
        if (sPts >= 2) {
            subAreaSum += (sMaxX - sMinX) * (sMaxY - sMinY);
        }
        if (pts < 4) return null;
        double w = maxX - minX;
        double h = maxY - minY;
        if (w < 3.0 || h < 3.0) return null;
        // Both the sum of the subpath boxes and the absolute polygon area must reach 40 % of the
        // overall box. Example: an L-shape in a 10 by 10 box needs an area of at least 40.
        if (subAreaSum < 0.4 * w * h) return null;
        // Signed areas of subpaths with opposite winding cancel, so a frame with a hole reads as
        // its ring area.
        if (Math.abs(shoelaceArea(segs)) < 0.4 * w * h) return null;
        return new double[] { minX, minY, maxX, maxY };
    }

    /** Vorzeichenbehaftete Polygonfläche (Gaußsche Trapezformel) über alle Subpfade. */
    private static double shoelaceArea(List<double[]> segs) {
        double total = 0.0;
        double sum = 0.0;
        double fx = 0.0;
        double fy = 0.0;
        double px = 0.0;
        double py = 0.0;
        boolean open = false;
        for (double[] s : segs) {
            int t = (int) s[0];
            if (t == 0) {
                if (open) {
                    // Each subpath is closed back to its start point, whether or not it ends with
                    // an explicit close.
                    sum += px * fy - fx * py;
                    total += sum / 2.0;
                }
                sum = 0.0;
                fx = px = s[1];
                fy = py = s[2];
                open = true;
                continue;
            }
            if (t == 1 && open) {
                sum += px * s[2] - s[1] * py;
                px = s[1];
                py = s[2];
            }
        }
        if (open) {
            sum += px * fy - fx * py;
            total += sum / 2.0;
        }
        return total;
    }

    /** Rechteckiger Zellrahmen aus 4 bis 6 Punkten, die alle auf den Ecken liegen. */
    private static double[] cellBox(List<double[]> segs) {
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        int pts = 0;
        for (double[] s : segs) {
            int t = (int) s[0];
            if (t == 2) return null;
            if (t == 0 || t == 1) {
                minX = Math.min(minX, s[1]);
                maxX = Math.max(maxX, s[1]);
                minY = Math.min(minY, s[2]);
                maxY = Math.max(maxY, s[2]);
                pts++;
            }
        }
        if (pts < 4 || pts > 6) return null;
        double w = maxX - minX;
        double h = maxY - minY;
        // The thresholds are complementary to those of thinRect (short side at most 2.5, long side
        // at least 4), so one subpath is never both a thin rule and a cell.
        if (Math.min(w, h) <= 2.5 || Math.max(w, h) < 4.0) return null;
        // Corner tolerance is the larger of 2 and 6 % of the short side. Example: for a 50 by 100
        // cell it is 3. Every point must lie near both an x edge and a y edge, which rules out
        // diagonals and midpoints.
        double tol = Math.max(2.0, 0.06 * Math.min(w, h));
        for (double[] s : segs) {
            int t = (int) s[0];
            if (t != 0 && t != 1) continue;
            boolean onX = Math.abs(s[1] - minX) <= tol || Math.abs(s[1] - maxX) <= tol;
            boolean onY = Math.abs(s[2] - minY) <= tol || Math.abs(s[2] - maxY) <= tol;
            if (!(onX && onY)) return null;
        }
        return new double[] { minX, minY, maxX, maxY };
    }

    /** Schmales Rechteck (höchstens 2,5 pt dick, mindestens 4 pt lang). */
    private static double[] thinRect(List<double[]> segs) {
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        int pts = 0;
        for (double[] s : segs) {
            int t = (int) s[0];
            if (t == 2) return null;
            if (t == 0 || t == 1) {
                minX = Math.min(minX, s[1]);
                maxX = Math.max(maxX, s[1]);
                minY = Math.min(minY, s[2]);
                maxY = Math.max(maxY, s[2]);
                pts++;
            }
        }
        if (pts < 2) return null;
        double w = maxX - minX;
        double h = maxY - minY;
        if (Math.min(w, h) > 2.5 || Math.max(w, h) < 4.0) return null;
        return new double[] { minX, minY, maxX, maxY };
    }

    /** Kürzt eine Rasterlinie auf den aktuellen Clip; {@code null}, wenn nichts sichtbar bleibt. */
    private static double[] clipRuleToClip(double[] rule, PDGraphicsState gs) {
        try {
            Shape clipNow = ClipSafePageDrawer.clipShape(gs);
            if (clipNow == null) return rule;
            Rectangle2D cbb = clipNow.getBounds2D();
            // Orientation is taken from the longer side. Only the mid line is tested against the
            // clip box with 0.5 tolerance, and then only the long axis is trimmed.
            boolean horiz = rule[2] - rule[0] >= rule[3] - rule[1];
            if (horiz) {
                double midY = (rule[1] + rule[3]) / 2.0;
                if (midY < cbb.getY() - 0.5 || midY > cbb.getMaxY() + 0.5) return null;
                double x0 = Math.max(rule[0], cbb.getX());
                double x1 = Math.min(rule[2], cbb.getMaxX());
                return x1 > x0 ? new double[] { x0, rule[1], x1, rule[3] } : null;
            }
            double midX = (rule[0] + rule[2]) / 2.0;
            if (midX < cbb.getX() - 0.5 || midX > cbb.getMaxX() + 0.5) return null;
            double y0 = Math.max(rule[1], cbb.getY());
            double y1 = Math.min(rule[3], cbb.getMaxY());
            return y1 > y0 ? new double[] { rule[0], y0, rule[2], y1 } : null;
        } catch (Exception ignored) {
            // If the clip cannot be read, the rule is kept unclipped rather than dropped.
            return rule;
        }
    }

    /** Records the ends where the clip shortened a rule, at the rule's mid line (user space). */
    private void noteClipCuts(double[] raw, double[] cut) {
        boolean horiz = raw[2] - raw[0] >= raw[3] - raw[1];
        double mid = horiz ? (raw[1] + raw[3]) / 2.0 : (raw[0] + raw[2]) / 2.0;
        int lo = horiz ? 0 : 1, hi = horiz ? 2 : 3;
        if (cut[lo] > raw[lo] + 0.5) {
            clipCuts.add(horiz ? new double[]{cut[lo], mid} : new double[]{mid, cut[lo]});
        }
        if (cut[hi] < raw[hi] - 0.5) {
            clipCuts.add(horiz ? new double[]{cut[hi], mid} : new double[]{mid, cut[hi]});
        }
    }

    /** Relative Luminanz 0..1; unbekannte Farbe (negativ) zählt als schwarz. */
    private static double rgbLuminance(int rgb) {
        // A negative value stands for an unknown colour here, so it is read as black. isWhitish
        // instead returns false for it.
        if (rgb < 0) {
            return 0.0;
        }
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        return (0.2126 * r + 0.7152 * g + 0.0722 * b) / 255.0;
    }

    /** Every channel at least 250; a negative (unknown) colour is not whitish. */
    static boolean isWhitish(int rgb) {
        if (rgb < 0) {
            return false;
        }
        return ((rgb >> 16) & 0xFF) >= 250 && ((rgb >> 8) & 0xFF) >= 250 && (rgb & 0xFF) >= 250;
    }

    /** Ist die aktuelle Füllfarbe sehr hell (alle Kanäle mindestens 240)? */
    private boolean isLightFill() {
        try {
            int rgb = getGraphicsState().getNonStrokingColor().toRGB();
            return ((rgb >> 16) & 0xFF) >= 240 && ((rgb >> 8) & 0xFF) >= 240
                    && (rgb & 0xFF) >= 240;
        } catch (Exception e) {
            return false;
        }
    }

    /** Zählt die senkrechten Linien, die die horizontale Linie {x0, x1, y} kreuzen. */
    private static int vCross(Draft out, double[] hr) {
        int n = 0;
        for (double[] rr : out.rules) {
            // Only rules taller than they are wide count as vertical. A crossing is counted with 2
            // pt slack on both axes.
            if (rr[3] - rr[1] <= rr[2] - rr[0]) continue;
            double vx = (rr[0] + rr[2]) / 2.0;
            if (vx >= hr[0] - 2.0 && vx <= hr[1] + 2.0 && rr[1] <= hr[2] + 2.0 && rr[3] >= hr[2] - 2.0) {
                n++;
            }
        }
        return n;
    }

    private void matchUnderlines(AffineTransform mp, Draft d) {
        if (hlines.isEmpty() || d.runs.isEmpty()) return;
        // Linien in die Koordinaten der Läufe abbilden.
        double[][] pl = new double[hlines.size()][];
        int m = 0;
        for (double[] hl : hlines) {
            Point2D a = mp.transform(new Point2D.Double(hl[0], hl[2]), null);
            Point2D b = mp.transform(new Point2D.Double(hl[1], hl[2]), null);
            // Nach der Abbildung nicht mehr waagerecht ⇒ überspringen.
            if (Math.abs(a.getY() - b.getY()) > 1.5) continue;
            pl[m++] = new double[] {
                    Math.min(a.getX(), b.getX()), Math.max(a.getX(), b.getX()),
                    (a.getY() + b.getY()) / 2.0,
                    hl[3] };
        }

        // Linien gleicher Höhe, die zusammen mindestens die halbe Seitenbreite
        // dicht abdecken, bilden eine Gruppe; ab drei Gruppen gelten sie als Raster.
        boolean[] gridLine = new boolean[m];
        boolean[] seen = new boolean[m];
        List<int[]> groups = new ArrayList<>();
        for (int k = 0; k < m; k++) {
            if (seen[k]) continue;
            List<Integer> grp = new ArrayList<>();
            double minX = pl[k][0], maxX = pl[k][1], cover = 0;
            // The inner scan starts at k, so each line joins at most one group, the first one
            // whose reference height lies within 1.0. Grouping therefore depends on the order of
            // hlines.
            for (int j = k; j < m; j++) {
                if (seen[j] || Math.abs(pl[j][2] - pl[k][2]) > 1.0) continue;
                seen[j] = true;
                grp.add(j);
                minX = Math.min(minX, pl[j][0]);
                maxX = Math.max(maxX, pl[j][1]);
                cover += pl[j][1] - pl[j][0];
            }
            // A group must span at least half the page width and be at least 80 % covered by its
            // segments. Example: a span of 300 needs cover of at least 240. Overlapping segments
            // are counted twice in cover.
            if (maxX - minX >= 0.5 * d.widthPt && cover >= 0.80 * (maxX - minX)) {
                int[] g = new int[grp.size()];
                for (int q = 0; q < g.length; q++) g[q] = grp.get(q);
                groups.add(g);
            }
        }
        // Only three or more such full-width levels mark every line in them as a grid line. One or
        // two long lines stay candidates for underline or strike.
        if (groups.size() >= 3)
            for (int[] g : groups)
                for (int k : g) gridLine[k] = true;

        // Eine Linie unter mehreren durch Lücken (> 8 pt) getrennten Läufen
        // gehört zu mehreren Zellen und ist keine Unterstreichung.
        boolean[] multiCellRule = new boolean[m];
        List<double[]> spans = new ArrayList<>();
        for (int k = 0; k < m; k++) {
            spans.clear();
            for (RunDraft r : d.runs) {
                if (r.rotated || r.invisible || r.width < 1.0 || r.text == null || r.text.isBlank()) continue;
                double fs2 = Math.max(r.fontSizePt, 1.0);
                double below2 = pl[k][2] - r.y;
                if (below2 < -0.03 * fs2 || below2 > 0.24 * fs2) continue;
                double overlap2 = Math.min(r.right(), pl[k][1]) - Math.max(r.x, pl[k][0]);
                if (overlap2 < 0.55 * r.width) continue;
                spans.add(new double[] { r.x, r.right() });
            }
            if (spans.size() < 2) continue;
            spans.sort((a, b) -> Double.compare(a[0], b[0]));
            for (int i = 1; i < spans.size(); i++) {
                // A gap of more than 8 pt between neighbouring runs above one line means the line
                // spans several cells. Such a line is then skipped as an underline, but can still
                // count as a strike.
                if (spans.get(i)[0] - spans.get(i - 1)[1] > 8.0) {
                    multiCellRule[k] = true;
                    break;
                }
            }
        }

        for (int i = 0; i < d.runs.size(); i++) {
            RunDraft r = d.runs.get(i);
            if (r.rotated || r.invisible || r.width < 1.0) continue;
            double fs = Math.max(r.fontSizePt, 1.0);
            for (int k = 0; k < m; k++) {
                double overlap = Math.min(r.right(), pl[k][1]) - Math.max(r.x, pl[k][0]);
                // below = Abstand der Linie von der Grundlinie (positiv = darunter).
                double below = pl[k][2] - r.y;
                // The window is relative to font size. At 10 pt a line from 0.3 above to 2.4 below
                // the baseline counts as an underline, and one from 1.6 to 6.0 above it as a
                // strike.
                boolean under = below >= -0.03 * fs && below <= 0.24 * fs;
                // Durchstreichung: nicht weiße Linie auf Höhe der Buchstabenmitte.
                boolean strike = !gridLine[k] && !isWhitish((int) pl[k][3]) && below <= -0.16 * fs
                                && below >= -0.60 * fs;
                if (!under && !strike) continue;
                // Helle Rasterlinien markieren keinen Text.
                if (gridLine[k] && rgbLuminance((int) pl[k][3]) >= 0.60) continue;
                if (under && multiCellRule[k]) continue;
                // Deckt die Linie nur einen Teil des Laufs, wird der Lauf an ihren Enden geteilt.
                if (overlap < 0.55 * r.width) {
                    if (overlap < 2.0 || r.text == null || r.text.length() < 2)
                        continue;
                    RunDraft[] parts = splitRunAt(r, Math.max(r.x, pl[k][0]), Math.min(r.right(), pl[k][1]));
                    if (parts != null) {
                        // The run is replaced in place by its parts. Stepping i back by one and
                        // breaking makes the outer loop revisit the first part, so each piece is
                        // tested against all lines again.
                        d.runs.remove(i);
                        for (int q = parts.length - 1; q >= 0; q--) {
                            RunDraft p = parts[q];
                            d.runs.add(i, p);
                        }
                        i--;
                        break;
                    }
                    continue;
                }
                // Läufe aus Annotationen werden hier nicht markiert.
                if (r.fromAnnotation) continue;
                if (under) r.underline = true;
                else r.strike = true;
            }
        }
    }

    /** Teilt einen Lauf an den Grenzen {@code [x0,x1]} in bis zu drei Läufe; die Zeichen
     *  werden proportional zur Breite zugeordnet. {@code null}, wenn keine Teilung entsteht. */
    private static RunDraft[] splitRunAt(RunDraft r, double x0, double x1) {
        int len = r.text.length();
        // Characters are assigned in proportion to width, so the split is exact only for evenly
        // spaced glyphs. Example: a run of width 100 at x=0 with 10 characters and a span [23,61]
        // gives c0=2, c1=6, so the parts hold 2, 4 and 4 characters.
        int c0 = (int) Math.round((x0 - r.x) / r.width * len);
        int c1 = (int) Math.round((x1 - r.x) / r.width * len);
        c0 = Math.max(0, Math.min(len, c0));
        c1 = Math.max(c0, Math.min(len, c1));
        // A span that covers the whole run gives no split. Returning null here keeps the run whole
        // and stops endless re-splitting on the revisit.
        if (c0 == 0 && c1 == len) return null; // deckt den ganzen Lauf ab
        if (c1 - c0 < 1) return null;
        List<RunDraft> parts = new ArrayList<>();
        int[][] spans = { { 0, c0 }, { c0, c1 }, { c1, len } };
        for (int[] s : spans) {
            if (s[1] <= s[0]) continue;
            RunDraft p = r.copyStyle();
            p.text = r.text.substring(s[0], s[1]);
            p.x = r.x + r.width * s[0] / len;
            p.width = r.width * (s[1] - s[0]) / len;
            parts.add(p);
        }
        // A split is only worth doing if it yields at least two pieces. A single part would just
        // repeat the original run.
        return parts.size() >= 2 ? parts.toArray(new RunDraft[0]) : null;
    }

    /** Composites {rgb,alpha} over white; a negative rgb or an opaque alpha is returned unchanged. */
    private static int overWhite(int rgb, double alpha) {
        // Negative rgb means no paint was recorded, so there is nothing to blend; alpha at or
        // above 0.999 counts as opaque to skip rounding noise.
        if (rgb < 0 || alpha >= 0.999) return rgb;
        // A negative alpha is clamped to 0, which yields pure white rather than a channel above
        // 255.
        double a = Math.max(0d, alpha);
        // Each channel moves toward 255 as alpha drops: channel 0x40 (64) at alpha 0.5 gives 255 -
        // 191*0.5 = 159.5, rounded to 160.
        int r = (int) Math.round(255 - (255 - ((rgb >> 16) & 0xFF)) * a);
        int gr = (int) Math.round(255 - (255 - ((rgb >> 8) & 0xFF)) * a);
        int b = (int) Math.round(255 - (255 - (rgb & 0xFF)) * a);
        return (r << 16) | (gr << 8) | b;
    }

    /** The colour of a background box painted before the glyph and lying around it, or -1. */
    private int glyphBgRgb(Glyph g) {
        if (bgBoxes.isEmpty() || g.invisible) return -1;
        // Font sizes below 1 are raised to 1 so the size-relative tolerances below never collapse
        // to zero.
        double fs = Math.max(g.fsUser, 1.0);
        for (double[] b : bgBoxes) {
            // Boxes painted at or after the glyph's sequence would cover it or belong to a later
            // layer, so only earlier paints count as background.
            if (b[5] >= g.seq) continue;                       // band must be under (painted before) the text
            // Near-glyph height, except a light glyph may sit on a chip up to 3.5 font sizes tall.
            boolean lightChip = isWhitish(g.colorRgb) && b[3] - b[1] <= 3.5 * fs;
            // With fs 10, a normal glyph accepts bands up to 20 tall, while a whitish glyph also
            // accepts chips up to 35 tall.
            if (b[3] - b[1] > 2.0 * fs && !lightChip) continue;
            if (b[2] - b[0] > 300d) continue;                  // a page wash is not a per-cell band
            // The glyph reference point may sit 0.1 font sizes left of the box or 0.3 below it,
            // since baselines and descenders can fall slightly outside a tight band.
            if (g.e < b[0] - 0.1 * fs || g.e > b[2] || g.f < b[1] - 0.3 * fs || g.f > b[3] + 0.1 * fs) continue;
            int bc = (int) b[4];
            // A single Private Use Area symbol glyph takes the band colour regardless of contrast.
            char c0 = (g.u != null && g.u.length() == 1) ? g.u.charAt(0) : 0;
            // U+E000..U+F8FF is the Basic Multilingual Plane Private Use Area.
            boolean symbolPua = c0 >= 0xE000 && c0 <= 0xF8FF;
            // Other glyphs need a band that differs from their own colour.
            int gSum = Math.abs(((bc >> 16) & 0xFF) - ((g.colorRgb >> 16) & 0xFF))
                    + Math.abs(((bc >> 8) & 0xFF) - ((g.colorRgb >> 8) & 0xFF))
                    + Math.abs((bc & 0xFF) - (g.colorRgb & 0xFF));
            // The summed per-channel distance must reach 40, so a glyph on a band of nearly its
            // own colour keeps no background; the first qualifying box in paint order wins.
            if (!symbolPua && gSum < 40) continue;
            return bc;
        }
        return -1;
    }

    /** Reads the page's link annotations and
     *  keeps each one's rect plus its URI (URI actions) or resolved 0-based target page (GoTo /
     *  named destinations). */
    private void readLinks(PDPage page) {
        try {
            for (PDAnnotation ann : page.getAnnotations()) {
                // Only link annotations are kept; other annotation types never produce link
                // entries.
                if (!(ann instanceof PDAnnotationLink link)) continue;
                PDRectangle rect = link.getRectangle();
                if (rect == null) continue;
                String uri = null;
                int targetPage = -1;
                PDAction act = link.getAction();
                if (act instanceof PDActionURI) {
                    uri = ((PDActionURI) act).getURI();
                } else {
                    // A GoTo action's destination takes precedence; without one, the annotation's
                    // own /Dest entry is used.
                    PDDestination dest =
                            (act instanceof PDActionGoTo)
                                    ? ((PDActionGoTo) act).getDestination()
                                    : link.getDestination();
                    targetPage = resolvePageNumber(dest);
                }
                // A link with neither a non-empty URI nor a resolved page carries nothing to
                // render and is dropped.
                if ((uri == null || uri.isEmpty()) && targetPage < 0) continue;
                links.add(new Object[]{new double[]{rect.getLowerLeftX(), rect.getLowerLeftY(),
                        rect.getUpperRightX(), rect.getUpperRightY()}, uri, targetPage});
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "link annotation read failed", e);
        }
    }

    /** Resolves a link destination to its 0-based target page, or -1 if it can't be resolved
     *  to a concrete page. */
    private int resolvePageNumber(PDDestination dest) {
        try {
            if (dest instanceof PDPageDestination pd) {
                return pd.retrievePageNumber();
            }
            // Named destinations need the catalog's name tree; with no catalog they resolve to -1.
            if (dest instanceof PDNamedDestination nd && catalog != null) {
                PDPageDestination pd = catalog.findNamedDestinationPage(nd);
                return pd == null ? -1 : pd.retrievePageNumber();
            }
        } catch (Exception ignore) { /* unresolvable destination */ }
        return -1;
    }

    /** The link entry {rect, uri, targetPage} whose rect contains the glyph reference point (e,f),
     *  or {@code null}. A small slack absorbs the glyph box around the reference point. */
    private Object[] glyphLink(Glyph g) {
        // Invisible glyphs never pick up a link.
        if (links.isEmpty() || g.invisible) return null;
        double fs = Math.max(g.fsUser, 1.0);
        for (Object[] lk : links) {
            double[] r = (double[]) lk[0];
            // Horizontal slack is 0.2 font sizes either side; vertical slack is 0.3 below and 0.1
            // above, as for background boxes. The first matching link in annotation order wins.
            if (g.e < r[0] - 0.2 * fs || g.e > r[2] + 0.2 * fs) continue;
            if (g.f < r[1] - 0.3 * fs || g.f > r[3] + 0.1 * fs) continue;
            return lk;
        }
        return null;
    }

    /** Whether another visible, non-blank, non-rotated run sits on the line of {@code line} with its
     *  right edge at or left of {@code markLeft} (the mark's left edge). */
    private static boolean runPrecedesOnLine(Draft out, RunDraft line, double cy, double fs, double markLeft) {
        for (RunDraft r : out.runs) {
            if (r == line || r.text == null || r.text.isBlank() || r.rotated || r.invisible
                    || Math.abs(r.y - line.y) > fs * 0.6) continue;
            // The 0.5 pt tolerance lets a run that just touches the mark's left edge still count
            // as preceding it.
            if (r.x + r.width <= markLeft + 0.5) return true;
        }
        return false;
    }

    /** Lowers a single sign (® ™ © ° ‰) that sits raised beside its base text onto the base
     *  baseline. Only a smaller symbol run abutting a base run on either side qualifies. */
    private static void snapRaisedSigns(Draft out) {
        for (RunDraft r : out.runs) {
            String tx = r.text == null ? null : r.text.trim();
            // Only a run that trims to exactly one of these five signs is considered.
            if (tx == null || tx.length() != 1 || "®™©°‰".indexOf(tx.charAt(0)) < 0) continue;
            RunDraft p = null;
            for (RunDraft c : out.runs) {
                if (c == r || c.invisible || c.text == null || c.text.isBlank()) continue;
                double dy = c.y - r.y;       // r raised above c, but by less than 0.9 font sizes
                // dy must exceed 0.5 pt so a sign already on the baseline is left as is; with c at
                // 10 pt, a raise of up to 9 pt qualifies.
                if (dy <= 0.5 || dy > 0.9 * Math.max(c.fontSizePt, 1.0)) continue;
                if (r.fontSizePt > 0.8 * c.fontSizePt) continue;        // must be a smaller symbol
                // The abutting gap is 15% of the base size but never under 1.5 pt, e.g. 1.8 pt for
                // 12 pt text.
                double join = Math.max(1.5, 0.15 * c.fontSizePt);       // and abut c horizontally
                boolean rightOf = Math.abs(r.x - (c.x + c.width)) <= join;
                boolean leftOf = Math.abs(c.x - (r.x + r.width)) <= join;
                if (rightOf || leftOf) { p = c; break; }
            }
            // Only the y moves; x and size stay, so the sign keeps its smaller size beside the
            // base text.
            if (p != null) r.y = p.y;     // drop it onto the base baseline
        }
    }

    /**
     * Turns small vector marks that stand in for list bullets into synthetic marker runs: a column
     * of at least two such marks, each bound to the text run just right of it, gets a U+25CF
     * (round) or U+25AA (square) marker per line, and the bound paths are removed from
     * {@code vectorPaths}.
     */
    private static void synthesizeDrawnBullets(AffineTransform mp, Draft out, List<VectorPath> vectorPaths) {
        // Each mark: {cx, cy, right, w, h, fillRgb, vp}, from a filled or stroked non-white path.
        List<Object[]> marks = new ArrayList<>();
        for (VectorPath vp : vectorPaths) {
            int paintRgb = vp.fillRgb >= 0 ? vp.fillRgb : vp.strokeRgb;   // the paint this path draws
            // Stroke colour is used only when the path has no fill; unpainted, whitish or
            // segmentless paths are never marks.
            if (paintRgb < 0 || isWhitish(paintRgb) || vp.segs == null) continue;
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (double[] sg : vp.segs) {
                // Index 0 of each segment holds its type, so coordinate pairs start at index 1.
                for (int i = 1; i + 1 < sg.length; i += 2) {
                    Point2D p = mp.transform(new Point2D.Double(sg[i], sg[i + 1]), null);
                    minX = Math.min(minX, p.getX()); maxX = Math.max(maxX, p.getX());
                    minY = Math.min(minY, p.getY()); maxY = Math.max(maxY, p.getY());
                }
            }
            double w = maxX - minX, h = maxY - minY;
            // Mark-sized paths only: 1.5..6.5 pt in both directions.
            if (w < 1.5 || w > 6.5 || h < 1.5 || h > 6.5) continue;
            marks.add(new Object[]{(minX + maxX) / 2d, (minY + maxY) / 2d, maxX, w, h, vp.fillRgb, vp});
        }
        if (marks.size() < 2) return;
        // Sorting by centre x lets columns be gathered below as consecutive runs of the list.
        marks.sort((p, q) -> Double.compare((Double) p[0], (Double) q[0]));
        // A run with two or more marks at clearly different x just left of it on its line is a
        // table cell, not a list item.
        List<RunDraft> crossColumnClaim = new ArrayList<>();
        for (RunDraft r : out.runs) {
            if (r.text == null || r.text.isBlank() || r.rotated || r.invisible) continue;
            double rfs = Math.max(r.fontSizePt, 6d);
            double firstX = Double.NaN;
            for (Object[] m : marks) {
                double mcy = (Double) m[1], mright = (Double) m[2];
                // A run binds to a mark when its baseline lies between the mark centre and one
                // font size below it, and it starts right of the mark within 2.5 font sizes.
                if (r.y < mcy || r.y > mcy + rfs || r.x <= mright || r.x - mright > 2.5 * rfs) continue;
                double mcx = (Double) m[0];
                if (Double.isNaN(firstX)) firstX = mcx;
                else if (Math.abs(mcx - firstX) > 2.5) { crossColumnClaim.add(r); break; }
            }
        }
        List<VectorPath> consumed = new ArrayList<>();
        for (int i = 0; i < marks.size(); ) {
            // Cluster marks into columns by x alignment (within 2.5pt of the column's first mark).
            int j = i;
            while (j + 1 < marks.size() && (Double) marks.get(j + 1)[0] - (Double) marks.get(i)[0] <= 2.5) j++;
            List<Object[]> col = new ArrayList<>(marks.subList(i, j + 1));
            i = j + 1;
            // A lone mark is never a bullet.
            if (col.size() < 2) continue;
            col.sort((p, q) -> Double.compare((Double) p[1], (Double) q[1]));
            // Marks closer than 6pt vertically are not a list's bullet column.
            boolean staggered = false;
            for (int k = 1; k < col.size(); k++)
                if ((Double) col.get(k)[1] - (Double) col.get(k - 1)[1] < 6d) { staggered = true; break; }
            // Any pair closer than 6 pt rejects the whole column, as marks stacked that tightly
            // are more likely a pattern than list bullets.
            if (staggered) continue;
            // Each mark binds the leftmost eligible run just right of it on its line.
            List<Object[]> matched = new ArrayList<>();
            for (Object[] m : col) {
                double cy = (Double) m[1], right = (Double) m[2];
                RunDraft best = null;
                for (RunDraft r : out.runs) {
                    if (r.text == null || r.text.isBlank() || r.rotated || r.invisible) continue;
                    double fs = Math.max(r.fontSizePt, 6d);
                    if (r.y < cy || r.y > cy + fs || r.x <= right || r.x - right > 2.5 * fs) continue;
                    if (crossColumnClaim.contains(r)) continue;    // a table cell, not a list item
                    // Skip a line that already has text left of the mark.
                    if (runPrecedesOnLine(out, r, cy, fs, (Double) m[0] - (Double) m[3] / 2d)) continue;
                    // Among eligible runs the leftmost wins, i.e. the first text after the bullet.
                    if (best == null || r.x < best.x) best = r;
                }
                if (best != null) {
                    matched.add(new Object[]{m, best});
                }
            }
            // A column needs at least two bound lines.
            if (matched.size() < 2) continue;

            for (Object[] pair : matched) {
                Object[] m = (Object[]) pair[0];
                RunDraft r = (RunDraft) pair[1];
                RunDraft mk = new RunDraft();
                VectorPath mvp = (VectorPath) m[6];
                int mpts = 0, msegs = 0;
                if (mvp != null && mvp.segs != null) {
                    msegs = mvp.segs.size();
                    // A segment of length n carries (n-1)/2 points; closePath contributes none.
                    for (double[] sg : mvp.segs) mpts += Math.max(0, (sg.length - 1) / 2);
                }
                mk.text = (mpts >= 9 && mpts <= 17 && msegs <= 8) ? "●" : "▪"; // few curve segments with 9..17 points read as round, else square
                mk.x = (Double) m[0] - (Double) m[3] / 2d;   // the mark's left edge
                // The marker takes the text run's baseline and font so it lines up with the item
                // rather than the drawn mark.
                mk.y = r.y;
                mk.width = (Double) m[3];
                mk.fontSizePt = r.fontSizePt;
                mk.fontFamily = r.fontFamily;
                mk.fontId = r.fontId;
                // This is the fill colour, which is negative when the mark was only stroked.
                mk.colorRgb = (Integer) m[5];
                mk.syntheticMarker = true;
                // Sharing the text run's sequence keeps the marker in the same paint order as its
                // line.
                mk.seq = r.seq;
                out.runs.add(mk);
                consumed.add((VectorPath) m[6]); // removed from the vector paths below
            }
        }
        // Bound paths leave the vector list so they are not also emitted as drawings; unbound
        // marks stay.
        vectorPaths.removeAll(consumed);
    }

    /**
     * Synthesizes a checkbox marker (☐ unchecked, ☒ checked) beside a line whose box the page
     * draws as vector paths. A box counts as checked when a diagonal, curved or dark-filled mark
     * lies within it; a text "X" inside a box is turned into ☒ instead.
     */
    private static void synthesizeDrawnCheckboxes(AffineTransform mp, Draft out, List<VectorPath> vectorPaths) {
        List<Object[]> boxes = new ArrayList<>();   // {x0,y0,x1,y1, vp} of a small stroked axis-aligned rectangle
        List<Object[]> marks = new ArrayList<>();   // {x0,y0,x1,y1, vp} of a diagonal, curved or dark-filled path
        for (VectorPath vp : vectorPaths) {
            if (vp.segs == null || vp.segs.isEmpty()) continue;
            boolean darkStroke = vp.strokeRgb >= 0 && !isWhitish(vp.strokeRgb);
            boolean darkFill = vp.fillRgb >= 0 && !isWhitish(vp.fillRgb);
            if (!darkStroke && !darkFill) continue;
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            // The current point starts at the origin, so a lineTo before any moveTo is measured
            // from (0,0).
            double px = 0, py = 0;                               // previous segment's endpoint
            boolean diagonal = false, curved = false, axisRect = true;
            for (double[] sg : vp.segs) {
                int type = (int) sg[0];
                if (type == 2) { curved = true; axisRect = false; }  // curveTo: not a rectangle
                if (type == 1) {                                  // lineTo: check for a diagonal segment
                    Point2D a = mp.transform(new Point2D.Double(px, py), null);
                    Point2D b = mp.transform(new Point2D.Double(sg[1], sg[2]), null);
                    double dx = Math.abs(a.getX() - b.getX()), dy = Math.abs(a.getY() - b.getY());
                    // Only a line moving more than 2 pt on both axes counts as diagonal, so
                    // slightly skewed box edges stay axis-aligned.
                    if (dx > 2 && dy > 2) { diagonal = true; axisRect = false; }
                }
                if (sg.length >= 3) { px = sg[sg.length - 2]; py = sg[sg.length - 1]; } // the segment's endpoint is its last pair
                // bbox over the coordinate pairs following the segment type
                for (int i = 1; i + 1 < sg.length; i += 2) {
                    Point2D p = mp.transform(new Point2D.Double(sg[i], sg[i + 1]), null);
                    minX = Math.min(minX, p.getX()); maxX = Math.max(maxX, p.getX());
                    minY = Math.min(minY, p.getY()); maxY = Math.max(maxY, p.getY());
                }
            }
            double w = maxX - minX, h = maxY - minY;
            // Paths under 3.5 pt or over 13 pt on either axis are neither boxes nor ticks.
            if (w < 3.5 || w > 13 || h < 3.5 || h > 13) continue;       // checkbox size band
            // A small, roughly square, axis-aligned path stroked dark with no fill and a thin line is a box.
            if (darkStroke && vp.fillRgb < 0 && axisRect && w <= 1.9 * h && h <= 1.9 * w
                    && vp.strokeWidthPt <= 2) {
                boxes.add(new Object[]{minX, minY, maxX, maxY, vp});
                // A box is never also a mark, so a box cannot tick itself.
                continue;
            }
            if (diagonal || curved || darkFill)
                marks.add(new Object[]{minX, minY, maxX, maxY, vp});
        }
        // Boxes drawn as several thin stroked fragments.
        boxes.addAll(mergeThinStrokeFragments(mp, vectorPaths));
        // Strokeless boxes drawn as a dark fill with a lighter inner square.
        Set<VectorPath> nestedFillConsumed = new HashSet<>();
        boxes.addAll(detectNestedFillCheckboxes(mp, vectorPaths, nestedFillConsumed));
        // The dark outer fill of such a box is not a tick mark.
        marks.removeIf(m -> nestedFillConsumed.contains(m[4]));
        // With no boxes there is nothing to mark; more than 60 suggests a grid or chart, and the
        // page is skipped.
        if (boxes.isEmpty() || boxes.size() > 60) return;
        for (Object[] b : boxes) {
            double bx0 = (Double) b[0], by0 = (Double) b[1], bx1 = (Double) b[2], by1 = (Double) b[3];
            double bw = bx1 - bx0, bh = by1 - by0;
            // A text "X" inside the box is the tick: turn it into the checked glyph.
            RunDraft inboxText = null;
            for (RunDraft r : out.runs) {
                if (r.text == null || r.text.isBlank() || r.rotated || r.invisible || r.syntheticMarker) continue;
                String t = r.text.trim();
                if (!t.equals("X") && !t.equals("x")) continue;
                double cx = r.x + r.width / 2, cy = r.y;  // mid-x, baseline
                // The X's mid-x and baseline must both lie in the box.
                if (cx < bx0 || cx > bx1 || cy < by0 || cy > by1) continue;
                inboxText = r; break;
            }
            // The X run is rewritten in place and no extra marker is added for this box.
            if (inboxText != null) { inboxText.text = "☒"; continue; }
            RunDraft line = null;   // the nearest run beside the box on its line
            for (RunDraft r : out.runs) {
                if (r.text == null || r.text.isBlank() || r.rotated || r.invisible || r.syntheticMarker) continue;
                double fs = Math.max(r.fontSizePt, 6d);
                // Distance is taken from the box's larger y, compared with the run baseline, with
                // 0.7 font sizes of tolerance.
                if (Math.abs(r.y - by1) > 0.7 * fs) continue;                  // on the box's reading line
                double gap = r.x >= bx1 ? r.x - bx1 : bx0 - (r.x + r.width);   // beside the box, either side
                // Gaps down to -1 pt allow slight overlap; up to four font sizes away is still
                // beside the box.
                if (gap < -1 || gap > 4 * fs) continue;
                if (line == null || Math.abs(r.x - bx1) < Math.abs(line.x - bx1)) line = r;
            }
            if (line == null) continue;
            boolean checked = false;
            for (Object[] m : marks) {               // a mark centred in the box and not much larger than it
                double cx = ((Double) m[0] + (Double) m[2]) / 2, cy = ((Double) m[1] + (Double) m[3]) / 2;
                double mw = (Double) m[2] - (Double) m[0], mh = (Double) m[3] - (Double) m[1];
                // A mark centred within 1.5 pt of the box and at most 3 pt larger in each
                // direction ticks it; one such mark is enough.
                if (cx >= bx0 - 1.5 && cx <= bx1 + 1.5 && cy >= by0 - 1.5 && cy <= by1 + 1.5 && mw <= bw + 3 && mh <= bh + 3)
                    checked = true;
            }
            RunDraft mk = new RunDraft();
            mk.text = checked ? "☒" : "☐";
            mk.x = bx0;                            // align with the box
            mk.y = line.y;
            mk.width = bw;
            mk.fontSizePt = line.fontSizePt;
            mk.fontFamily = line.fontFamily;
            mk.fontId = line.fontId;
            VectorPath bvp = (VectorPath) b[4];
            // Nested-fill boxes have no stroke, so their fill colour is used instead.
            mk.colorRgb = bvp.strokeRgb >= 0 ? bvp.strokeRgb : bvp.fillRgb;  // the box's ink colour
            mk.syntheticMarker = true;
            mk.seq = line.seq;
            out.runs.add(mk);
        }
    }

    /**
     * Detects strokeless checkbox boxes built from nested axis-aligned fills: a dark square (the
     * box body) with a single whitish square fill inset 0.15..4pt on all four sides and centred on
     * it. Returns {x0,y0,x1,y1, vp} of each dark outer and adds those outers to
     * {@code consumedOuters}.
     */
    private static List<Object[]> detectNestedFillCheckboxes(AffineTransform mp,
            List<VectorPath> paths, Set<VectorPath> consumedOuters) {
        // Candidate = a small filled, unstroked, axis-aligned, square-ish rectangle of at most 6 segments.
        List<Object[]> dark = new ArrayList<>(), light = new ArrayList<>();
        for (VectorPath vp : paths) {
            // More than 6 segments is more than a closed rectangle path needs.
            if (vp.segs == null || vp.segs.isEmpty() || vp.segs.size() > 6) continue;
            if (vp.fillRgb < 0 || vp.strokeRgb >= 0) continue;               // pure fill only
            double[] bb = axisRectBBox(mp, vp);
            if (bb == null) continue;                                        // not an axis-aligned rectangle
            double w = bb[2] - bb[0], h = bb[3] - bb[1];
            if (w < 4.5 || w > 22 || h < 4.5 || h > 22) continue;           // box-sized
            // Squares only: neither side may exceed 1.3 times the other.
            if (w > 1.3 * h || h > 1.3 * w) continue;                       // square-ish boxes only
            Object[] cand = {bb[0], bb[1], bb[2], bb[3], vp};
            (isWhitish(vp.fillRgb) ? light : dark).add(cand);
        }
        List<Object[]> result = new ArrayList<>();
        // A box needs both a dark and a light square; more than 80 of either is treated as a
        // pattern and skipped.
        if (dark.isEmpty() || light.isEmpty() || dark.size() > 80 || light.size() > 80) return result;
        Set<VectorPath> usedLight = new HashSet<>();
        for (Object[] d : dark) {
            double dx0 = (Double) d[0], dy0 = (Double) d[1], dx1 = (Double) d[2], dy1 = (Double) d[3];
            double dw = dx1 - dx0, dh = dy1 - dy0, dcx = (dx0 + dx1) / 2, dcy = (dy0 + dy1) / 2;
            Object[] match = null; int matches = 0;
            for (Object[] l : light) {
                VectorPath lvp = (VectorPath) l[4];
                // Each light square serves at most one dark outer.
                if (usedLight.contains(lvp)) continue;
                double lx0 = (Double) l[0], ly0 = (Double) l[1], lx1 = (Double) l[2], ly1 = (Double) l[3];
                // The light square must lie inside the dark one, inset on all four sides.
                double marginL = lx0 - dx0, marginR = dx1 - lx1, marginT = ly0 - dy0, marginB = dy1 - ly1;
                if (marginL < 0.15 || marginR < 0.15 || marginT < 0.15 || marginB < 0.15) continue;
                if (marginL > 4 || marginR > 4 || marginT > 4 || marginB > 4) continue;
                double lw = lx1 - lx0, lh = ly1 - ly0;
                // The inner square covers 50..94% of the outer on each axis, so a thin border and
                // a solid fill are both excluded.
                if (lw < 0.5 * dw || lw > 0.94 * dw || lh < 0.5 * dh || lh > 0.94 * dh) continue;
                double lcx = (lx0 + lx1) / 2, lcy = (ly0 + ly1) / 2;
                if (Math.abs(lcx - dcx) > 1.5 || Math.abs(lcy - dcy) > 1.5) continue;        // concentric
                matches++; match = l;
            }
            // Zero or several nested candidates leave the dark square unused.
            if (matches != 1) continue;   // no nest, or ambiguous -> decline
            result.add(new Object[]{dx0, dy0, dx1, dy1, d[4]});
            consumedOuters.add((VectorPath) d[4]);
            usedLight.add((VectorPath) match[4]);
        }
        return result;
    }

	/** Device-space bbox of a path made only of axis-parallel lines; null for curves or diagonals. */
	private static double[] axisRectBBox(AffineTransform mp, VectorPath vp) {
		double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
		double lx = 0, ly = 0;
		for (double[] sg : vp.segs) {
			int t = (int) sg[0];
			if (t == 2) return null;
			if (t == 1) {
				Point2D a = mp.transform(new Point2D.Double(lx, ly), null);
				Point2D b = mp.transform(new Point2D.Double(sg[1], sg[2]), null);
				// A line counts as axis-parallel when it moves at most 0.6 device units on at
				// least one axis, so slightly tilted edges still qualify.
				if (Math.abs(a.getX() - b.getX()) > 0.6 && Math.abs(a.getY() - b.getY()) > 0.6) return null;
			}
			// The last coordinate pair of a segment is the start point of the next line; a close
			// segment carries no coordinates and leaves it unchanged.
			if (sg.length >= 3) { lx = sg[sg.length - 2]; ly = sg[sg.length - 1]; }
			for (int i = 1; i + 1 < sg.length; i += 2) {
				Point2D p = mp.transform(new Point2D.Double(sg[i], sg[i + 1]), null);
				x0 = Math.min(x0, p.getX()); x1 = Math.max(x1, p.getX());
				y0 = Math.min(y0, p.getY()); y1 = Math.max(y1, p.getY());
			}
		}
		// A degenerate or empty path, with zero width or height, gives null just like a curve
		// does.
		return (x0 < x1 && y0 < y1) ? new double[]{x0, y0, x1, y1} : null;
	}

	/**
	 * Groups small, thin, axis-parallel stroked fragments whose points touch each other
	 * and returns the groups that together form a roughly square mark.
	 *
	 * @param mp the device transform
	 * @param paths all vector paths on the page
	 * @return merged groups as {minX, minY, maxX, maxY, representative VectorPath}
	 */
	private static List<Object[]> mergeThinStrokeFragments(AffineTransform mp, List<VectorPath> paths) {
		List<VectorPath> cand = new ArrayList<>();
		List<List<Point2D>> candPts = new ArrayList<>();
		for (VectorPath vp : paths) {
			if (vp.segs == null || vp.segs.isEmpty() || vp.fillRgb >= 0 || vp.strokeRgb < 0
					|| isWhitish(vp.strokeRgb) || vp.strokeWidthPt > 2.0) continue;
			List<Point2D> pts = new ArrayList<>();
			for (double[] sg : vp.segs) {
				int t = (int) sg[0];
				if (t == 0 || t == 1) {
					pts.add(mp.transform(new Point2D.Double(sg[1], sg[2]), null));
				} else if (t == 2) {
					// For curves only the end point is kept, so the control points do not widen
					// the bounds or count as touch points.
					pts.add(mp.transform(new Point2D.Double(sg[5], sg[6]), null));
				}
			}
			if (pts.size() < 2) continue;
			boolean axisOnly = true;
			double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
			for (int i = 0; i < pts.size(); i++) {
				if (i > 0) {
					double dx = Math.abs(pts.get(i).getX() - pts.get(i - 1).getX());
					double dy = Math.abs(pts.get(i).getY() - pts.get(i - 1).getY());
					if (dx > 0.6 && dy > 0.6) axisOnly = false;
				}
				x0 = Math.min(x0, pts.get(i).getX()); x1 = Math.max(x1, pts.get(i).getX());
				y0 = Math.min(y0, pts.get(i).getY()); y1 = Math.max(y1, pts.get(i).getY());
			}
			double w = x1 - x0, h = y1 - y0;
			// fragments that already form a complete small square on their own are not candidates
			boolean smallSquare = w >= 3.5 && w <= 13.0 && h >= 3.5 && h <= 13.0;
			if (axisOnly && !(Math.max(w, h) > 16.0) && !smallSquare) {
				// Only fragments that are all axis-parallel, no longer than 16 units on either
				// side, and not already a 3.5 to 13 unit square on their own go on to the merge.
				cand.add(vp);
				candPts.add(pts);
			}
		}
		int n = cand.size();
		List<Object[]> result = new ArrayList<>();
		// The pairwise merge below is quadratic in fragments and in their points, so a page with
		// more than 400 candidates yields no groups at all.
		if (n == 0 || n > 400) return result;
		int[] parent = new int[n];
		for (int i = 0; i < n; i++) parent[i] = i;
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				// Skipping pairs already in one set avoids the point comparison; the outcome of
				// the merge does not depend on it.
				if (thinFragUnionFind(parent, i) == thinFragUnionFind(parent, j)) continue;
				boolean touch = false;
				for (Point2D a : candPts.get(i)) {
					for (Point2D b : candPts.get(j)) {
						// Two fragments touch when any endpoint of one lies within 1.2 units of
						// any endpoint of the other on both axes.
						if (Math.abs(a.getX() - b.getX()) <= THIN_FRAGMENT_ENDPOINT_TOL
								&& Math.abs(a.getY() - b.getY()) <= THIN_FRAGMENT_ENDPOINT_TOL) {
							touch = true;
							break;
						}
					}
					if (touch) break;
				}
				if (touch) parent[thinFragUnionFind(parent, i)] = thinFragUnionFind(parent, j);
			}
		}
		boolean[] rootDone = new boolean[n];
		for (int i = 0; i < n; i++) {
			int r = thinFragUnionFind(parent, i);
			if (rootDone[r]) continue;
			rootDone[r] = true;
			double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
			// The representative ends up as the last fragment of the group in list order, because
			// repIdx is overwritten on every member.
			int repIdx = i;
			for (int k = 0; k < n; k++) {
				if (thinFragUnionFind(parent, k) != r) continue;
				repIdx = k;
				for (Point2D q : candPts.get(k)) {
					x0 = Math.min(x0, q.getX()); x1 = Math.max(x1, q.getX());
					y0 = Math.min(y0, q.getY()); y1 = Math.max(y1, q.getY());
				}
			}
			double w = x1 - x0, h = y1 - y0;
			// A group is kept only when each side is between 3.5 and 18 units and neither side is
			// more than 1.9 times the other. A 10 by 6 group passes; a 12 by 6 group fails, since
			// 12 > 11.4.
			if (!(w < 3.5) && !(w > 18.0) && !(h < 3.5) && !(h > 18.0) && !(w > 1.9 * h) && !(h > 1.9 * w)) {
				result.add(new Object[]{x0, y0, x1, y1, cand.get(repIdx)});
			}
		}
		return result;
	}

	/** Union-find root lookup with path halving. */
	private static int thinFragUnionFind(int[] parent, int i) {
		while (parent[i] != i) {
			parent[i] = parent[parent[i]];
			i = parent[i];
		}
		return i;
	}

	/** Coordinate key rounded to 0.1 units. */
	private static long kantenSchluessel(double v) {
		return Math.round(v * 10.0);
	}

	/**
	 * Adds the four edges of each grid box as rules, once each. Boxes whose edges are
	 * shared by fewer than three other boxes are only outlined when the existing rules
	 * show interior dividers inside them.
	 */
	private void synthesiseBoxRules() {
		if (gridBoxes.isEmpty()) return;
		// Rules added by this method are appended after this index, so the divider check looks
		// only at rules that existed before it and never at edges synthesised here.
		int preexistingRuleCount = gridRules.size();
		Map<Long, Integer> xZaehl = new HashMap<>();
		Map<Long, Integer> yZaehl = new HashMap<>();
		for (double[] b : gridBoxes) {
			xZaehl.merge(kantenSchluessel(b[0]), 1, Integer::sum);
			xZaehl.merge(kantenSchluessel(b[2]), 1, Integer::sum);
			yZaehl.merge(kantenSchluessel(b[1]), 1, Integer::sum);
			yZaehl.merge(kantenSchluessel(b[3]), 1, Integer::sum);
		}
		Set<String> gesehen = new HashSet<>();
		for (double[] b : gridBoxes) {
			// Each count includes the box itself, hence the minus one. nx is the largest number of
			// other boxes sharing either vertical edge coordinate, rounded to 0.1 units.
			int nx = Math.max(xZaehl.get(kantenSchluessel(b[0])), xZaehl.get(kantenSchluessel(b[2]))) - 1;
			int ny = Math.max(yZaehl.get(kantenSchluessel(b[1])), yZaehl.get(kantenSchluessel(b[3]))) - 1;
			// A box that shares edges with at least three other boxes in both directions is taken
			// as part of a grid and outlined without further checks.
			boolean lonely = Math.min(nx, ny) < 3;
			boolean framed = lonely && hasInteriorDividerWork(b, preexistingRuleCount);
			if (lonely && !framed) continue;
			int rgb = (int) b[4];
			kanteEinmal(gesehen, b[0], b[1], b[0], b[3], rgb);
			kanteEinmal(gesehen, b[2], b[1], b[2], b[3], rgb);
			kanteEinmal(gesehen, b[0], b[1], b[2], b[1], rgb);
			kanteEinmal(gesehen, b[0], b[3], b[2], b[3], rgb);
		}
	}

	/**
	 * True when the first {@code limit} rules contain at least two long dividers in one
	 * direction plus any interior divider in the other direction inside the box.
	 */
	private boolean hasInteriorDividerWork(double[] box, int limit) {
		double x0 = box[0], y0 = box[1], x1 = box[2], y1 = box[3];
		double w = x1 - x0, h = y1 - y0;
		double marginX = Math.max(3.0, 0.03 * w);
		double marginY = Math.max(3.0, 0.03 * h);
		// The end tolerance is 15% of the box size, clamped to 15 to 25 units. A 200 unit wide box
		// gives 25, and a 120 unit box gives 18.
		double tolX = Math.min(Math.max(15.0, 0.15 * w), 25.0);
		double tolY = Math.min(Math.max(15.0, 0.15 * h), 25.0);
		int hHits = 0, vHits = 0;
		boolean hInterior = false, vInterior = false;
		for (int i = 0; i < limit && i < gridRules.size(); i++) {
			double[] r = gridRules.get(i);
			double rw = r[2] - r[0], rh = r[3] - r[1];
			// A rule at least as wide as it is tall is treated as horizontal, so a zero-size rule
			// counts as horizontal.
			if (rw >= rh) {
				double cy = (r[1] + r[3]) / 2.0;
				// Its centre must lie more than the margin inside the box. The rule may run over
				// the box edges by at most 2 units.
				if (!(cy <= y0 + marginY) && !(cy >= y1 - marginY) && r[0] >= x0 - 2.0 && r[2] <= x1 + 2.0) {
					hInterior = true;
					if (rw >= 0.7 * w && r[0] <= x0 + tolX && r[2] >= x1 - tolX) hHits++;
				}
			} else {
				double cx = (r[0] + r[2]) / 2.0;
				if (!(cx <= x0 + marginX) && !(cx >= x1 - marginX) && r[1] >= y0 - 2.0 && r[3] <= y1 + 2.0) {
					vInterior = true;
					if (rh >= 0.7 * h && r[1] <= y0 + tolY && r[3] >= y1 - tolY) vHits++;
				}
			}
		}
		return (hHits >= 2 && vInterior) || (vHits >= 2 && hInterior);
	}

	/** Adds the edge as a grid rule unless an edge with the same rounded coordinates was added already. */
	private void kanteEinmal(Set<String> gesehen, double x0, double y0, double x1, double y1, int rgb) {
		// The key depends on the order of the endpoints, so the same edge given in reverse order
		// is not recognised as a duplicate.
		String k = kantenSchluessel(x0) + ":" + kantenSchluessel(y0) + ":" + kantenSchluessel(x1) + ":"
				+ kantenSchluessel(y1);
		if (!gesehen.add(k)) return;
		gridRules.add(new double[]{x0, y0, x1, y1});
		gridRuleRgb.add(rgb);
	}

	/** Transforms grid rules and non-whitish background boxes into device space. */
	private void resolveRules(AffineTransform mp, Draft out) {
		// The flat re-extraction resolves a second time; the box edges are added only once.
		if (!boxRulesDone) {
			synthesiseBoxRules();
			boxRulesDone = true;
		}
		for (double[] c : clipCuts) {
			Point2D p = mp.transform(new Point2D.Double(c[0], c[1]), null);
			out.clipCutPts.add(new double[]{p.getX(), p.getY()});
		}
		for (int ri = 0; ri < gridRules.size(); ri++) {
			double[] r = gridRules.get(ri);
			Point2D p0 = mp.transform(new Point2D.Double(r[0], r[1]), null);
			Point2D p1 = mp.transform(new Point2D.Double(r[2], r[3]), null);
			out.rules.add(new double[]{Math.min(p0.getX(), p1.getX()), Math.min(p0.getY(), p1.getY()),
					Math.max(p0.getX(), p1.getX()), Math.max(p0.getY(), p1.getY()),
					ri < gridRuleRgb.size() ? gridRuleRgb.get(ri) : -1.0});
		}
		for (double[] b : bgBoxes) {
			// A negative colour means no fill colour; such boxes are skipped, as are whitish ones.
			if (b[4] < 0.0 || isWhitish((int) b[4])) continue;
			Point2D p0 = mp.transform(new Point2D.Double(b[0], b[1]), null);
			Point2D p1 = mp.transform(new Point2D.Double(b[2], b[3]), null);
			out.fills.add(new double[]{Math.min(p0.getX(), p1.getX()), Math.min(p0.getY(), p1.getY()),
					Math.max(p0.getX(), p1.getX()), Math.max(p0.getY(), p1.getY()), b[4]});
		}
	}

	/** Builds SVG path data in device coordinates for every captured vector path. */
	private void resolveVectors(AffineTransform mp) {
		for (VectorPath vp : vectorPaths) {
			StringBuilder d = new StringBuilder();
			for (double[] sg : vp.segs) {
				int t = (int) sg[0];
				if (t == 0 || t == 1) {
					Point2D p = mp.transform(new Point2D.Double(sg[1], sg[2]), null);
					d.append(t == 0 ? 'M' : 'L').append(n(p.getX())).append(' ')
							.append(n(p.getY())).append(' ');
				} else if (t == 2) {
					Point2D p1 = mp.transform(new Point2D.Double(sg[1], sg[2]), null);
					Point2D p2 = mp.transform(new Point2D.Double(sg[3], sg[4]), null);
					Point2D p3 = mp.transform(new Point2D.Double(sg[5], sg[6]), null);
					d.append('C').append(n(p1.getX())).append(' ').append(n(p1.getY())).append(' ')
							.append(n(p2.getX())).append(' ').append(n(p2.getY())).append(' ')
							.append(n(p3.getX())).append(' ').append(n(p3.getY())).append(' ');
				} else if (t == 3) {
					d.append("Z ");
				}
			}
			// The trim drops the trailing space that every command appends.
			vp.d = d.toString().trim();
		}
	}

	/** Formats a number with at most two decimals and no trailing zeros. */
	private static String n(double v) {
		// Values within 0.005 of an integer print as an integer. So 3.004 gives "3" and 2.50 gives
		// "2.5".
		if (Math.abs(v - Math.rint(v)) < 0.005) return Long.toString(Math.round(v));
		// Locale.ROOT keeps the decimal point a dot in every default locale, as SVG path data
		// requires.
		String s = String.format(Locale.ROOT, "%.2f", v);
		int i = s.length();
		while (i > 0 && s.charAt(i - 1) == '0') i--;
		if (i > 0 && s.charAt(i - 1) == '.') i--;
		return s.substring(0, i);
	}
}
