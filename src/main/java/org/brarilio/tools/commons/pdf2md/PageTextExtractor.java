package org.brarilio.tools.commons.pdf2md;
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

final class PageTextExtractor extends PDFGraphicsStreamEngine {

    private static final class FontStyle {
        final String family;
        final boolean bold;
        final boolean italic;
        final boolean monospace;

        FontStyle(String family, boolean bold, boolean italic, boolean monospace) {
            this.family = family;
            this.bold = bold;
            this.italic = italic;
            this.monospace = monospace;
        }
    }

    private static final class CapturedImage {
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

    private final Pdf2MdOptions opts;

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
    private int type3TextChars = 0;
    private boolean sawStencilImage = false;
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

    private PageTextExtractor(PDPage page, Pdf2MdOptions opts, PDDocumentCatalog catalog) {
        super(page);
        this.opts = opts;
        this.catalog = catalog;
        PDRectangle cb = page.getCropBox();
        // Area and sides are clamped to at least 1 so degenerate crop boxes cannot cause division
        // by zero in ratios derived from them.
        pageAreaUser = Math.max((double) cb.getWidth() * cb.getHeight(), 1.0);
        glyphBounds = GlyphGeometryGuard.bounds(cb);
        pageWidthUser = Math.max(cb.getWidth(), 1.0F);
        pageHeightUser = Math.max(cb.getHeight(), 1.0F);
    }

    static final class PageExtract {

        double widthPt;
        double heightPt;
        int pageRotation;
        final List<PosRun> runs = new ArrayList<>();
        final List<PosImage> images = new ArrayList<>();
        final List<double[]> rules = new ArrayList<>();
        final List<double[]> fills = new ArrayList<>();
        int drawnGlyphCount;
        int unemittableGlyphCount;
        boolean hasUncapturedStencil;
        boolean tooManyRuns;
    }

    private static final class RunDraft {

        String text;
        double x;
        double y;
        double width;
        double fontSizePt;
        String fontFamily;
        PDFont font;
        boolean bold;
        boolean italic;
        boolean underline;
        boolean strike;
        boolean monospace;
        boolean rtl;
        boolean invisible;
        /** Does not leak to PosRun. */
        boolean outline;
        /**
         * True for a run synthesised from an annotation rather than drawn by the
         * content stream. Lives only in the mutable intermediate and does not leak
         * to PosRun.
         */
        boolean fromAnnotation;
        int colorRgb;
        String linkUri;
        int linkTargetPage = -1;
        /**
         * Structure role of the run. {@code null} = untagged.
         */
        String structRole;
        boolean rotated;
        /**
         * Per-cluster lengths (chars of each Unicode cluster) of the run's text, in
         * text order. {@code null} means the source had no cluster breakdown. Not
         * copied by {@link #toPosRun}.
         */
        int[] clusterLens;
        /**
         * Per-glyph text x-positions of the run. {@link #toPosRun} never copies it.
         */
        double[] clusterXs;
        /**
         * Sequence number of the source glyph on the page in glyph-add order.
         * The output {@link PosRun} never sees it.
         */
        int seq;
        /**
         * Sequence number of the last source glyph merged into this run
         * (== {@link #seq} for a single-glyph run).
         */
        int seqLast;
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
            p.font = font;
            p.bold = bold;
            p.italic = italic;
            p.underline = underline;
            p.strike = strike;
            p.monospace = monospace;
            p.outline = outline;
            p.rtl = rtl;
            p.linkUri = linkUri;
            p.linkTargetPage = linkTargetPage;
            p.colorRgb = colorRgb;
            p.invisible = invisible;
            p.fromAnnotation = fromAnnotation;
            p.structRole = structRole;
            p.rotated = rotated;
            p.seq = seq;
            p.seqLast = seqLast;
            return p;
        }

        /**
         * Projects the style fields shared with {@link PosRun} into a {@link PosRun}.
         */
        PosRun toPosRun() {
            PosRun r = new PosRun();
            r.text = text;
            r.x = x;
            r.y = y;
            r.width = width;
            r.fontSizePt = fontSizePt;
            r.fontFamily = fontFamily;
            r.bold = bold;
            r.italic = italic;
            r.underline = underline;
            r.strike = strike;
            r.monospace = monospace;
            r.rtl = rtl;
            r.colorRgb = colorRgb;
            r.invisible = invisible;
            r.linkUri = linkUri;
            r.linkTargetPage = linkTargetPage;
            r.structRole = structRole;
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
        final List<RunDraft> runs = new ArrayList<>();
        final List<PosImage> images = new ArrayList<>();
        final List<double[]> rules = new ArrayList<>();
        final List<double[]> fills = new ArrayList<>();
        int drawnGlyphCount;
        int unemittableGlyphCount;
        /**
         * Number of rotated runs produced during grouping. Drives the flatten
         * decision for rotated pages.
         */
        int rotatedRunCount;
        boolean hasUncapturedStencil;

        /**
         * Field-by-field projection; the output never aliases this model's lists.
         */
        PageExtract toPageExtract() {
            PageExtract out = new PageExtract();
            out.widthPt = widthPt;
            out.heightPt = heightPt;
            out.pageRotation = pageRotation;
            out.drawnGlyphCount = drawnGlyphCount;
            out.unemittableGlyphCount = unemittableGlyphCount;
            out.hasUncapturedStencil = hasUncapturedStencil;
            out.images.addAll(images);
            out.rules.addAll(rules);
            out.fills.addAll(fills);
            for (RunDraft r : runs) {
                out.runs.add(r.toPosRun());
            }
            return out;
        }
    }

    private Map<Integer, String> mcidRole = Collections.emptyMap();
    private final ArrayDeque<Integer> mcidStack = new ArrayDeque<>();
    private int curMcid = -1;
    private String curActualText = null;
    private boolean actualTextConsumed = false;
    private int actualTextSpanStartIdx = -1;
    private final LinkedList<String> actualTextStack = new LinkedList<>();
    private final LinkedList<Boolean> actualTextConsumedStack = new LinkedList<>();
    private final LinkedList<Integer> actualTextSpanStartIdxStack = new LinkedList<>();
    static final int MAX_STRUCT_DEPTH = 1000;

    public void beginMarkedContentSequence(COSName tag, COSDictionary properties) {
        // Every begin pushes onto all four stacks, even without /MCID or /ActualText, so the pops
        // in endMarkedContentSequence stay paired.
        mcidStack.push(curMcid);
        if (properties != null && properties.containsKey(COSName.MCID)) {
            curMcid = properties.getInt(COSName.MCID);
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
        curActualText = actualTextStack.isEmpty() ? null : actualTextStack.pop();
        actualTextSpanStartIdx = actualTextSpanStartIdxStack.isEmpty() ? -1
                : actualTextSpanStartIdxStack.pop().intValue();
        actualTextConsumed = actualTextConsumedStack.isEmpty() ? false : actualTextConsumedStack.pop().booleanValue();
    }

    /**
     * Per-page structure-role index, built lazily once per document from the
     * structure-tree root. Applying it to a page yields the structure type for
     * every marked-content id claimed by the tree.
     */
    static final class StructRoles {
        private final PDDocumentCatalog catalog;
        private StructMcidClaims<String> claims;

        StructRoles(PDDocumentCatalog catalog) {
            this.catalog = catalog;
        }

        /** Applies the claims to a page and returns its {@code (mcid → role)} map. */
        Map<Integer, String> forPage(PDPage page) {
            // Claims are built once per StructRoles and reused for every page; one instance is not
            // guarded for concurrent use.
            if (claims == null) {
                claims = build(catalog);
            }
            Map<Integer, String> out = new HashMap<>();
            // putIfAbsent keeps the first role claimed for an MCID, so the tree-walk order decides
            // duplicates.
            claims.replay(page, (mcid, type, aux) -> out.putIfAbsent(mcid, type));
            return out;
        }

        /**
         * Walks the structure tree once and records the role of every
         * marked-content reference.
         */
        private static StructMcidClaims<String> build(PDDocumentCatalog catalog) {
            StructMcidClaims<String> claims = new StructMcidClaims<>();
            try {
                PDStructureTreeRoot root = catalog == null ? null : catalog.getStructureTreeRoot();
                if (root != null) {
                    Map<String, Object> roleMap = root.getRoleMap();
                    for (Object kid : root.getKids()) {
                        if (kid instanceof PDStructureElement el && !collectRoles(el, claims, roleMap, 0)) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                LOG.log(Level.FINE, "structure tree walk failed", e);
            } catch (OutOfMemoryError e) {
                // The role map is an optimisation; degrade to an empty map (untagged
                // conversion) rather than letting OOM escape.
                LOG.log(Level.WARNING, "structure tree too large, converting as untagged: " + e);
                // Returns an empty claim set with capacity 0 so every page then converts as
                // untagged.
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
    private static boolean collectRoles(PDStructureElement el, StructMcidClaims<String> claims, Map<String, Object> roleMap, int depth) {
        // Too-deep subtrees are skipped but true is returned, so siblings are still walked.
        if (depth > MAX_STRUCT_DEPTH) {
            return true;
        }
        // enter() counts elements against the shared cap; false stops the whole walk, not just
        // this subtree.
        if (!claims.enter()) {
            return false;
        }
        String type = resolveRole(el.getStructureType(), roleMap);
        PDPage elPage = el.getPage();
        for (Object kid : el.getKids()) {
            if (kid instanceof PDStructureElement) {
                if (!collectRoles((PDStructureElement) kid, claims, roleMap, depth + 1)) {
                    return false;
                }
            } else if (kid instanceof Integer) {
                // A bare integer kid is an MCID on the element's page.
                claims.add(elPage, (Integer) kid, type, 0);
            } else if (kid instanceof COSInteger) {
                claims.add(elPage, (int) ((COSInteger) kid).longValue(), type, 0);
            } else if (kid instanceof PDMarkedContentReference) {
                PDPage mp = ((PDMarkedContentReference) kid).getPage();
                // A reference without its own page falls back to the element's page.
                claims.add(mp != null ? mp : elPage,
                        ((PDMarkedContentReference) kid).getMCID(), type, 0);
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
        // At most 8 mapping steps, so a role-map cycle such as A to B to A ends after 8 steps on
        // whichever name it reached.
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

    static PageExtract extract(PDPage page, Pdf2MdOptions opts, PDDocumentCatalog catalog) throws IOException {
        return extract(page, opts, catalog, new StructRoles(catalog));
    }

    /**
     * Builds one page's extract. Engine failures during processPage are logged and swallowed, so
     * the annotation text, links and ghost/space cleanup below still run on whatever glyphs were
     * collected before the failure.
     */
    static PageExtract extract(PDPage page, Pdf2MdOptions opts, PDDocumentCatalog catalog, StructRoles roles) throws IOException {
        PageTextExtractor eng = new PageTextExtractor(page, opts, catalog);
        eng.mcidRole = roles.forPage(page);
        try {
            eng.processPage(page);
        } catch (Exception e) {
            // Isolate per-page extraction failures so one corrupt content stream cannot
            // abort an otherwise convertible document.
            LOG.log(Level.FINE, "page content extraction failed", e);
            if (System.getenv("EXDBG") != null) {
                e.printStackTrace();
            }
        }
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
        out.hasUncapturedStencil = eng.sawStencilImage;

        AffineTransform mp = buildPageTransform(rot, w, h, llx, lly);
        finishExtract(eng, mp, out);
        // When every run on a rotated page came out rotated, retry without the page
        // rotation and keep that result if it has no rotated runs.
        if (rot != 0 && !out.runs.isEmpty() && out.rotatedRunCount == out.runs.size()) {
            Draft flat = new Draft();
            flat.widthPt = w;
            flat.heightPt = h;
            flat.pageRotation = 0;
            flat.drawnGlyphCount = eng.drawnGlyphs;
            flat.unemittableGlyphCount = eng.unemittableGlyphs;
            flat.hasUncapturedStencil = eng.sawStencilImage;
            finishExtract(eng, buildPageTransform(0, w, h, llx, lly), flat);
            if (flat.rotatedRunCount == 0) {
                return flat.toPageExtract();
            }
        }

        return out.toPageExtract();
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
}
