package org.brarilio.tools.commons.pdf2pptx;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.brarilio.tools.commons.misc.BoundedResourceCache;
import org.brarilio.tools.commons.misc.PageRenderLimits;
import org.brarilio.tools.commons.text.LegacyTurkishEncoding;

/**
 * Converts a PDF to an editable PowerPoint presentation (.pptx).
 *
 * <p>One slide is created per PDF page, sized to the page. Page content is extracted with
 * {@link PageTextExtractor}, which reports text runs with position and font, images with their
 * placement and pixels, and vector paths, so each slide gets selectable text boxes, editable vector
 * shapes (see {@link ShapeMapper}) and moveable pictures.
 *
 * <p>Pages whose content cannot be modelled as editable shapes are instead drawn by Apache PDFBox's
 * renderer into a single page raster (option {@code rasterFallback}).
 *
 * <h3>Options</h3>
 * <ul>
 *   <li>{@link #setType3Mode}: whether Type 3 font pages are rasterised whole or vectorised.</li>
 *   <li>{@link #setShapeMode} {@link ShapeMode#NATIVE}/{@link ShapeMode#RASTER}: {@code NATIVE} maps all
 *       paths as editable shapes and only falls back to rasterisation for a page that exceeds a size
 *       cap; {@code RASTER} keeps the native text but draws the paths as a raster background.</li>
 *   <li>{@link #setIncludeInvisibleText}: whether invisible (OCR) text is included.</li>
 * </ul>
 */
public class Pdf2Pptx {

    private static final Logger LOG = Logger.getLogger(Pdf2Pptx.class.getName());

    /** Size caps for the {@link ShapeMode#NATIVE} vector mapping (see {@link #wantRaster}). */
    static final int MAX_PATHS = 2000;
    static final long MAX_SEGMENTS_TOTAL = 60_000L;
    static final int MAX_SEGMENTS_SINGLE = 4_000;

    /** How to handle Type 3 fonts (glyphs drawn by PDF procedures). */
    public enum Type3Mode {
        /** Render the whole page as one raster — compact and exact, but no selectable text there. */
        RASTER,
        /** Treat the glyphs like any other font (larger file, may be imperfect). */
        VECTOR
    }

    /**
     * How vector graphics are represented. Text is native in every mode; only vector art switches.
     */
    public enum ShapeMode {
        /** Map every vector path individually to an editable shape (capped per page by size). */
        NATIVE,
        /** Render all vector paths as one raster background image; text stays editable on top. */
        RASTER
    }

    private int firstPage = 0;      // 1-based, 0 = from first
    private int lastPage = 0;       // 1-based, 0 = to last
    private boolean extractImages = true;
    private boolean includeInvisibleText = true;
    private float backgroundDpi = 150f;
    private float jpegQuality = 0.85f;
    private Type3Mode type3Mode = Type3Mode.RASTER;
    private boolean rasterFallback = true;
    private ShapeMode shapeMode = ShapeMode.NATIVE;
    private boolean embedFonts = true; // embed subsetted fonts so the text looks right with no font installed
    /** Wrap multi-line paragraphs into ONE flowing text box (off by default so each PDF line stays its
     *  own box and keeps its exact position). */
    private boolean mergeParagraphs = false;
    /** Password for encrypted PDFs (null/empty = none). */
    private String password = null;
    /** Largest horizontal gap, in font sizes, between two pieces that are still joined into one run. */
    private static final double PIECE_GAP_EM = 0.15;

    /** First page to convert (1-based, 0 = from first). @param firstPage 1-based page, 0 = first */
    public void setFirstPage(int firstPage) {
        this.firstPage = firstPage;
    }

    /** Last page to convert (1-based, 0 = to last). @param lastPage 1-based page, 0 = last */
    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    /** Whether to embed extracted PDF images as pictures. @param extractImages true to extract */
    public void setExtractImages(boolean extractImages) {
        this.extractImages = extractImages;
    }

    /**
     * Whether invisible (OCR) text is included. @param includeInvisibleText true to include invisible text
     */
    public void setIncludeInvisibleText(boolean includeInvisibleText) {
        this.includeInvisibleText = includeInvisibleText;
    }

    /** Resolution for rasterised pages and backgrounds. @param backgroundDpi DPI (default 150; non-positive = 150) */
    public void setBackgroundDpi(float backgroundDpi) {
        this.backgroundDpi = backgroundDpi <= 0 ? 150f : backgroundDpi;
    }

    /** JPEG quality for rasterised backgrounds (0..1). @param jpegQuality 0..1 (default 0.85) */
    public void setJpegQuality(float jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    /** Handling of Type 3 font pages. @param type3Mode mode (default RASTER) */
    public void setType3Mode(Type3Mode type3Mode) {
        this.type3Mode = type3Mode == null ? Type3Mode.RASTER : type3Mode;
    }

    /**
     * Whether pages that cannot be modelled as editable shapes are drawn by Apache PDFBox as a raster
     * instead. @param rasterFallback true to enable
     */
    public void setRasterFallback(boolean rasterFallback) {
        this.rasterFallback = rasterFallback;
    }

    /** Vector-graphics mode. Default {@link ShapeMode#NATIVE}. @param shapeMode mode */
    public void setShapeMode(ShapeMode shapeMode) {
        this.shapeMode = shapeMode == null ? ShapeMode.NATIVE : shapeMode;
    }

    /**
     * Embed subsetted fonts so the text looks correct WITHOUT the source font installed. Default true.
     */
    public void setEmbedFonts(boolean embedFonts) {
        this.embedFonts = embedFonts;
    }

    /**
     * Wrap multi-line paragraphs into one flowing, editable text box instead of one box per PDF
     * line. Off by default; per-line placement is exact. @param mergeParagraphs true to merge
     */
    public void setMergeParagraphs(boolean mergeParagraphs) {
        this.mergeParagraphs = mergeParagraphs;
    }

    /**
     * Password for opening encrypted PDFs. @param password the password (null/empty = none)
     */
    public void setPassword(String password) {
        this.password = password;
    }

    // ------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------

    protected void onProgress(String message) {
        /* Default: no reporting; subclasses may override. */
    }

    /**
     * Converts a PDF file into a .pptx file at the given path, opening the PDF with the password set
     * with {@link #setPassword(String)}. @param input the PDF; @param output the output .pptx file; @throws IOException on I/O or PDF errors
     */
    public void convert(File input, File output) throws IOException {
        try (PDDocument doc = load(input)) {
            convert(doc, output);
        }
    }

    /**
     * Converts an already-loaded PDF into a .pptx file at the given path (the caller owns and closes
     * {@code doc}). Fonts with legacy Turkish encodings are first detected via
     * {@link LegacyTurkishEncoding}. @param doc the loaded PDF; @param output the output .pptx file; @throws IOException on I/O errors
     */
    public void convert(PDDocument doc, File output) throws IOException {
        LegacyTurkishEncoding.analyze(doc);
        Pdf2PptxOptions opts = snapshot();

        int total = doc.getNumberOfPages();
        // Convert the 1-based options into a half-open 0-based range [from, to). For example
        // firstPage 3 and lastPage 5 on a 10-page PDF give from 2 and to 5, so three slides. A
        // lastPage past the end is clamped to the page count.
        int from = firstPage > 0 ? firstPage - 1 : 0;
        int to = lastPage > 0 ? Math.min(lastPage, total) : total;
        Renderers rc = new Renderers(doc);
        PageTextExtractor.FontReg fontReg = new PageTextExtractor.FontReg();

        // Create the output's folders first so that the FileOutputStream below does not fail on a
        // missing parent directory.
        File parent = output.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // The deck is sized for at least one slide, because an empty range still gets the blank
        // slide added below. When from is at or past to, the loop body never runs.
        int nSlides = Math.max(1, to - from);
        double[] deckSz = PptxWriter.deckSize(doc, from, to);
        try (ZipOutputStream zip = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(output)))) {
            // The zip stream is closed by try-with-resources after deck.finish, so every slide
            // must be added before finish runs.
            PptxWriter.Deck deck = new PptxWriter.Deck(zip, nSlides, deckSz[0], deckSz[1]);
            int count = 0;
            for (int i = from; i < to; i++) {
                // The progress counter is 1-based inside the chosen range. For example, page index
                // 4 with from 2 is reported as "page 3".
                onProgress(String.format("Converting page %d of %d...", i - from + 1, to - from));
                deck.addSlide(convertOnePage(doc, i, opts, rc, fontReg));
                count++;
            }
            if (count == 0) {
                // No page was converted: emit one blank slide (US-Letter, portrait) so the
                // presentation still has a slide.
                PptxWriter.Slide blank = new PptxWriter.Slide();
                blank.pageWpt = 612;
                blank.pageHpt = 792;
                deck.addSlide(blank);
            }
            if (opts.embedFonts) {
                onProgress("Embedding fonts...");
            }
            // Font subsetting runs after every page has been converted, because fontReg collects
            // its glyph codes across all pages.
            Map<Integer, EmbeddedFont> fonts =
                    opts.embedFonts ? buildFontSubsets(fontReg) : Map.of();
            onProgress("Writing presentation...");
            deck.finish(fonts);
        }
    }

    /** Subset every used PDF font to the sfnt + glyph-code list the runs reference. */
    private Map<Integer, EmbeddedFont> buildFontSubsets(PageTextExtractor.FontReg reg) {
        Map<Integer, EmbeddedFont> fonts = new HashMap<>();
        // Two DIFFERENT PDF fonts can map to the same family + weight + style slot. Keep the first,
        // disambiguate the rest by appending a counter to the family so each slot maps to its OWN font.
        Set<String> usedSlots = new HashSet<>();
        // Fonts are visited in the registry's iteration order. Which of two fonts that collide on
        // a slot keeps the bare family name depends on that order.
        for (PageTextExtractor.UsedFont uf : reg.byFont.values()) {
            PDFont font = uf.load();
            if (font == null) {
                continue;
            }
            try {
                // Prefer the embedded-font server's family name, then the classifier's, then Arial.
                String family = EmbeddedFontServer.embeddedFamilyName(font);
                if (family == null || family.isBlank()) {
                    family = FontClassifier.familyName(font);
                }
                if (family == null || family.isBlank()) {
                    family = "Arial";
                }
                boolean bold = FontClassifier.isBold(font);
                boolean italic = FontClassifier.isItalic(font);
                // Dropping the bold flag here stops the weight from being applied twice, for
                // example to a family already named "… Bold".
                if (hasBoldWeightWord(family)) {
                    bold = false;
                }
                String slot = bold && italic ? "boldItalic" : bold ? "bold" : italic ? "italic" : "regular";
                String fam = family;
                int n = 2;
                // For example, when "Arial|bold" is taken, the next colliding font becomes "Arial
                // 2", then "Arial 3". The slot is recorded only once a subset has actually been
                // built.
                while (usedSlots.contains(fam + "|" + slot)) {
                    fam = family + " " + n++;
                }
                String internalName = fam;

                FontSubsetter.Result res = EmbeddedFontServer.serve(font, uf.codes, internalName);
                if (res == null) {
                    // Used only when the embedded-font server returns null. The cast throws for a
                    // font that is not a PDVectorFont; the catch below logs that and skips the
                    // font.
                    res = FontSubsetter.build(font, (PDVectorFont) font, uf.codes, internalName);
                }
                if (res != null) {
                    usedSlots.add(fam + "|" + slot);
                    fonts.put(uf.id, new EmbeddedFont(uf.id, fam, family, bold, italic,
                            res.sfnt(), res.codeToEmit()));
                }
            } catch (Exception e) {
                // A font that fails to subset is left out of the map. Its runs are then written
                // without an embedded font, and the conversion carries on.
                LOG.log(Level.FINE, "font subset failed for font " + uf.id, e);
            }
        }
        return fonts;
    }

    /** A family name can itself contain a weight word ("Archer Black"); then the family already
     *  encodes the weight, so the bold flag is dropped. */
    private static boolean hasBoldWeightWord(String family) {
        String k = family.toLowerCase(Locale.ROOT);
        // These are plain substring checks, so "semibold" and "extrabold" already match through
        // "bold". Any family name containing one of these words counts.
        return k.contains("black") || k.contains("bold") || k.contains("heavy")
                || k.contains("semibold") || k.contains("demibold")
                || k.contains("extrabold") || k.contains("ultrabold");
    }

    // ------------------------------------------------------------------
    // Per-page conversion
    // ------------------------------------------------------------------

    private PptxWriter.Slide convertOnePage(PDDocument doc, int i, Pdf2PptxOptions opts, Renderers rc,
            PageTextExtractor.FontReg fontReg) {
        try {
            PageTextExtractor.PageExtract ex =
                    PageTextExtractor.extract(doc.getPage(i), opts, fontReg);
            PptxWriter.Slide sl = new PptxWriter.Slide();
            sl.pageWpt = ex.widthPt;
            sl.pageHpt = ex.heightPt;

            // These checks come before wantRaster, so a page with complex scripts, text drawn as
            // graphics, clipping text or Type 3 fonts in RASTER mode is rendered whole, text
            // included.
            if (opts.rasterFallback && (ex.hasComplexScript || ex.hasTextAsGraphics
                    || ex.hasClipText
                    || (ex.hasType3 && opts.type3Mode == Type3Mode.RASTER))) {
                // Content we can model neither as editable text nor as vector shapes: render the
                // full page as a bitmap and put the page's text behind it as a selectable layer.
                PptxWriter.Slide rasterSlide = fallbackRasterSlide(doc, i, rc, opts);
                addInvisibleTextLayer(rasterSlide, ex);
                return rasterSlide;
            }

            // renderSuppressed returns null when the background would be blank or rendering fails.
            // In that case control falls through to the editable path below instead of returning
            // here.
            if (opts.rasterFallback && wantRaster(ex, opts)) {
                // Keep the text as real, editable runs; draw everything else as a single
                // full-page raster behind it.
                Raster r = renderSuppressed(rc, i, opts);
                if (r != null) {
                    sl.raster = true;
                    sl.rasterBytes = r.data;
                    sl.rasterExt = r.ext;
                    addRuns(sl, ex, opts);
                    return sl;
                }
            }

            // Editable path: shapes (bottom) + pictures, then text on top.
            if (opts.shapeMode == ShapeMode.NATIVE) {
                // In RASTER shape mode, vector paths are only ever drawn through the raster
                // background. If that background is unavailable, the paths are dropped here.
                for (VectorPath vp : ex.vectorPaths) {
                    ShapeMapper.Shape s = ShapeMapper.map(vp);
                    if (s != null) {
                        sl.shapes.add(s);
                    }
                }
            }
            for (PosImage im : ex.images) {
                // Images with no bytes are skipped so that the slide never references an empty
                // media part.
                if (im.data != null && im.data.length > 0) {
                    sl.images.add(im);
                }
            }
            addRuns(sl, ex, opts);
            return sl;
        } catch (Exception e) {
            // Per-page fail-soft: never abort the whole deck over one bad page. Fall back to a full raster.
            LOG.log(Level.FINE, "conversion failed on page " + i + " — falling back to a full-page raster", e);
            // fallbackRasterSlide never throws and never returns null, so every page in the range
            // always produces exactly one slide.
            return fallbackRasterSlide(doc, i, rc, opts);
        }
    }

    /**
     * Whether this page should render its vector paths as a raster instead of native shapes: the
     * extractor asks for it, RASTER shape mode with paths present, or size caps exceeded.
     */
    private boolean wantRaster(PageTextExtractor.PageExtract ex, Pdf2PptxOptions opts) {
        // The checks are cheapest first. Segments are counted only when none of the flags has
        // already decided the result.
        if (ex.needsRaster(opts.type3Mode)) {
            return true;
        }
        if (opts.shapeMode == ShapeMode.RASTER && !ex.vectorPaths.isEmpty()) {
            return true;
        }
        if (ex.tooManyVectors) {
            return true;
        }
        int paths = ex.vectorPaths.size();
        long segTotal = 0;
        int maxSingle = 0;
        for (VectorPath vp : ex.vectorPaths) {
            int c = vp.segsPt != null ? vp.segsPt.size() : 0;
            segTotal += c;
            maxSingle = Math.max(maxSingle, c);
        }
        // Any single cap triggers the raster. For example, 1,500 paths with 61,000 segments in
        // total exceed MAX_SEGMENTS_TOTAL, and so does one path with 4,001 segments.
        return paths > MAX_PATHS || segTotal > MAX_SEGMENTS_TOTAL || maxSingle > MAX_SEGMENTS_SINGLE;
    }

    /** Moves a page's editable text runs onto the slide: drop empties, optionally merge paragraphs. */
    private static void addRuns(PptxWriter.Slide sl, PageTextExtractor.PageExtract ex, Pdf2PptxOptions opts) {
        List<PosRun> runs = new ArrayList<>();
        for (PosRun r : ex.runs) {
            if (r.text != null && !r.text.isEmpty()) {
                runs.add(r);
            }
        }
        // Line pieces are joined before paragraphs are merged, because mergeParagraphs only
        // accepts runs whose pieces field is null.
        runs = mergeLinePieces(runs); // re-join adjacent pieces of the same line
        if (opts.mergeParagraphs) {
            runs = mergeParagraphs(runs);
        }
        sl.runs.addAll(runs);
    }

    /**
     * Re-joins horizontally adjacent pieces of one line into a single text box. Only genuine
     * neighbours — same baseline and size, contiguous in the content stream, next piece starting right
     * where the previous one ends — so real table-cell and multi-column gaps stay separate.
     */
    static List<PosRun> mergeLinePieces(List<PosRun> runs) {
        List<PosRun> out = new ArrayList<>(runs.size());
        List<PosRun> line = new ArrayList<>();
        for (PosRun r : runs) {
            // Runs must arrive in content-stream order. A line ends as soon as the next run fails
            // to continue it, so the list is split into consecutive groups.
            if (!line.isEmpty() && !continuesLine(line.get(line.size() - 1), r)) {
                out.add(joinPieces(line));
                line.clear();
            }
            line.add(r);
        }
        if (!line.isEmpty()) {
            out.add(joinPieces(line));
        }
        return out;
    }

    private static boolean continuesLine(PosRun a, PosRun b) {
        if (a.paraLines != null || b.paraLines != null) {
            return false; // never re-merge already paragraph-merged boxes
        }
        // For joined runs this compares against seqLast, so a chain such as 5, 6, 7 stays joinable
        // one piece at a time.
        if (b.seq != a.seqLast + 1) {
            return false; // not adjacent in the content stream → separate words/columns
        }
        if (!a.isUpright() || !b.isUpright() || a.invisible != b.invisible) {
            return false;
        }
        // The font size is floored at 1pt so that tiny or zero sizes still leave a usable
        // tolerance. For example, at 12pt the size and baseline may differ by at most 0.6pt.
        double fs = Math.max(a.fontSizePt, 1);
        if (Math.abs(a.fontSizePt - b.fontSizePt) > 0.05 * fs || Math.abs(a.y - b.y) > 0.05 * fs) {
            return false; // a size/baseline step is a sup/subscript → a separate node
        }
        // Horizontally contiguous: the gap between the end of a (x + width) and the start of b is
        // well under the font size.
        double gap = b.x - (a.x + a.width);
        if (Math.abs(gap) > PIECE_GAP_EM * fs) {
            return false;
        }
        // Require a real letter in BOTH pieces (else two adjacent symbols like ( and ) would merge)
        // and no right-to-left text in either.
        return hasLetter(a.text) && hasLetter(b.text) && !BidiText.hasRtl(a.text) && !BidiText.hasRtl(b.text);
    }

    /** True if {@code s} contains at least one letter (so adjacent symbols aren't joined). */
    private static boolean hasLetter(String s) {
        // The loop steps by code point so that letters outside the BMP, stored as surrogate pairs,
        // are tested correctly.
        for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
            if (Character.isLetter(s.codePointAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Joins a line's adjacent pieces into one run whose bbox spans them and whose text is their concat. */
    private static PosRun joinPieces(List<PosRun> line) {
        // A single piece is returned unchanged, with no pieces list, so it still counts as a plain
        // run when paragraphs are merged.
        if (line.size() == 1) {
            return line.get(0);
        }
        PosRun first = line.get(0);
        PosRun last = line.get(line.size() - 1);
        PosRun m = new PosRun();
        StringBuilder text = new StringBuilder();
        double ascent = 0;
        for (PosRun p : line) {
            text.append(p.text);
            // Largest ascent across the line, taking the fallback PER PIECE so pieces without an
            // ascentPt still contribute a height.
            ascent = Math.max(ascent, p.ascentPt > 0 ? p.ascentPt : 0.80 * p.fontSizePt);
        }
        m.text = text.toString();
        m.x = first.x;
        m.y = first.y;
        // The width is measured from first's left edge to last's right edge. The max keeps at
        // least first's own width when pieces overlap.
        m.width = Math.max(first.width, last.x + last.width - first.x);
        m.fontSizePt = first.fontSizePt;
        m.ascentPt = ascent;
        m.fontFamily = first.fontFamily;
        m.fontGeneric = first.fontGeneric;
        m.bold = first.bold;
        m.italic = first.italic;
        m.colorRgb = first.colorRgb;
        m.invisible = first.invisible;
        m.seq = first.seq;
        m.seqLast = last.seqLast;
        // Per-piece geometry: lets the writer lay each piece at its OWN drawn x.
        m.pieces = new ArrayList<>(line);
        return m;
    }

    // --- Paragraph merging ------------------------------------------------------------
    // Collapses runs of vertically stacked single-piece lines that share style and left edge into ONE
    // text box — i.e. prose, not a table column (table cells have a sibling on the same line).

    private static List<PosRun> mergeParagraphs(List<PosRun> runs) {
        // This check runs in O(n²): every run is compared with every other to find out whether it
        // shares a line.
        int n = runs.size();
        if (n < 2) {
            return runs;
        }
        // A line qualifies if it is an upright, single-piece run with no other run on its line.
        boolean[] alone = new boolean[n];
        for (int i = 0; i < n; i++) {
            PosRun a = runs.get(i);
            boolean solo = a.isUpright() && a.pieces == null;
            for (int j = 0; solo && j < n; j++) {
                // Any other run within 0.4 font sizes vertically counts as sharing the line. For
                // example, at 10pt that is anything within 4pt, which marks table cells.
                if (j != i && Math.abs(a.y - runs.get(j).y) < 0.4 * Math.max(a.fontSizePt, 1)) {
                    solo = false;
                }
            }
            alone[i] = solo;
        }
        // Candidates in reading order (top-to-bottom, then left-to-right).
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (alone[i]) {
                order.add(i);
            }
        }
        // y is sorted ascending as the downward direction here, so "top-to-bottom" assumes y grows
        // down the page.
        order.sort((p, q) -> {
            PosRun a = runs.get(p), b = runs.get(q);
            int c = Double.compare(a.y, b.y);
            return c != 0 ? c : Double.compare(a.x, b.x);
        });
        boolean[] used = new boolean[n];
        List<PosRun> out = new ArrayList<>();
        for (int oi = 0; oi < order.size(); oi++) {
            int i = order.get(oi);
            if (used[i]) {
                continue;
            }
            used[i] = true;
            PosRun first = runs.get(i);
            List<PosRun> lines = new ArrayList<>();
            lines.add(first);
            double fs = Math.max(first.fontSizePt, 1);
            double pitch = -1;
            PosRun prev = first;
            for (int oj = oi + 1; oj < order.size(); oj++) {
                int j = order.get(oj);
                if (used[j]) {
                    continue;
                }
                PosRun cand = runs.get(j);
                double dy = cand.y - prev.y;
                // The next line must sit 0.5 to 2 font sizes below the previous one. For example,
                // at 10pt that is 5 to 20pt lower.
                if (dy < 0.5 * fs || dy > 2.0 * fs) {
                    break; // not the next line (same line of a column, or a block gap)
                }
                if (Math.abs(cand.x - first.x) > 0.5 * fs || !sameParaStyle(first, cand)) {
                    break; // next block — prose of this style/indent only
                }
                // The first step fixes the pitch, and later steps may differ from it by at most
                // 0.3 font sizes. For example, with a 12pt pitch at 10pt type, 9 to 15pt are
                // allowed.
                if (pitch < 0) {
                    pitch = dy;
                } else if (Math.abs(dy - pitch) > 0.3 * fs) {
                    break; // irregular pitch — stop the paragraph here
                }
                lines.add(cand);
                used[j] = true;
                prev = cand;
            }
            // A lone line is kept unchanged. Runs that were never candidates are added after all
            // the paragraphs, so the output is not in the original order.
            out.add(lines.size() >= 2 ? mergeLines(lines, pitch) : first);
        }
        for (int i = 0; i < n; i++) {
            if (!alone[i]) {
                out.add(runs.get(i));
            }
        }
        return out;
    }

    private static boolean sameParaStyle(PosRun a, PosRun b) {
        // Only b is checked for uprightness, because a is always a candidate that has already
        // passed the alone test.
        return b.isUpright() && a.bold == b.bold && a.italic == b.italic
                && a.invisible == b.invisible && a.colorRgb == b.colorRgb
                && Objects.equals(a.fontFamily, b.fontFamily)
                && Math.abs(a.fontSizePt - b.fontSizePt) <= 0.1 * Math.max(a.fontSizePt, 1);
    }

    private static PosRun mergeLines(List<PosRun> lines, double pitch) {
        PosRun first = lines.get(0);
        PosRun m = new PosRun();
        m.text = first.text;      // seed preview — not rendered when paraLines is set
        m.x = first.x;
        m.y = first.y;
        m.fontSizePt = first.fontSizePt;
        m.fontFamily = first.fontFamily;
        m.fontGeneric = first.fontGeneric;
        m.bold = first.bold;
        m.italic = first.italic;
        m.colorRgb = first.colorRgb;
        m.invisible = first.invisible;
        m.fontId = first.fontId;
        m.codes = first.codes;
        m.seq = first.seq;
        double maxW = 0;
        for (PosRun l : lines) {
            maxW = Math.max(maxW, l.width);
        }
        m.width = maxW;
        m.paraLines = new ArrayList<>(lines);
        // The first measured pitch becomes the paragraph's line height. mergeLines is only called
        // with two or more lines, so the value is always at least 0.5 font sizes.
        m.lineHeightPt = pitch;
        return m;
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /**
     * Puts all of the page's non-empty text runs onto a full-page raster slide as a text layer behind
     * the bitmap, so the text stays selectable. The runs carry only their strings (fontId -1, no
     * codes); the bitmap shows the real glyphs.
     */
    private static void addInvisibleTextLayer(PptxWriter.Slide sl, PageTextExtractor.PageExtract ex) {
        sl.textBehindRaster = true;
        for (PosRun r : ex.runs) {
            if (r.text != null && !r.text.isEmpty()) {
                // These runs are changed in place, so the extract's run objects lose their font
                // data.
                r.fontId = -1; // no glyph path (the rasterizer drew the real glyphs); just the string
                r.codes = null;
                sl.runs.add(r);
            }
        }
    }

    /** Render DPI for a page: the configured target, capped by the page render limits. */
    private static float pageDpi(PDDocument doc, int i, Pdf2PptxOptions opts) {
        int dpi = PageRenderLimits.pageDpi(
                doc.getPage(i).getCropBox(), (int) Math.ceil(opts.backgroundDpi));
        // The renderer limits may only lower the DPI, never raise it above the configured value.
        // Rounding up with ceil before the call keeps a fractional target such as 150.5 inside the
        // limit.
        return Math.min(opts.backgroundDpi, dpi);
    }

    /**
     * The page as a full raster WITH text suppressed — used as the background for a mixed page.
     * Returns null if rendering fails or comes out blank, so the caller falls back to pure-editable
     * rendering.
     */
    private Raster renderSuppressed(Renderers rc, int i, Pdf2PptxOptions opts) {
        try {
            // Rendering uses RGB without alpha, so encode normally takes the JPEG path.
            BufferedImage bi = rc.suppress().renderImageWithDPI(i, pageDpi(rc.doc, i, opts), ImageType.RGB);
            if (isBlank(bi)) {
                return null; // nothing drawable besides text — don't cover the editable content
            }
            return encode(bi, opts.jpegQuality);
        } catch (Exception e) {
            LOG.log(Level.FINE, "text-suppressed raster failed on page " + i, e);
            return null;
        }
    }

    /** Renders one page as a single full raster picture (the fail-soft path). Never null. */
    private PptxWriter.Slide fallbackRasterSlide(PDDocument doc, int i, Renderers rc, Pdf2PptxOptions opts) {
        PptxWriter.Slide sl = new PptxWriter.Slide();
        try {
            PDPage page = doc.getPage(i);
            PDRectangle cb = page.getCropBox();
            // The rotation is normalised into 0..359, so that -90 becomes 270 and the width and
            // height swap.
            int rot = ((page.getRotation() % 360) + 360) % 360;
            boolean swap = rot == 90 || rot == 270;
            sl.pageWpt = swap ? cb.getHeight() : cb.getWidth();
            sl.pageHpt = swap ? cb.getWidth() : cb.getHeight();
            BufferedImage bi = rc.plain().renderImageWithDPI(i, pageDpi(doc, i, opts), ImageType.RGB);
            Raster r = encode(bi, opts.jpegQuality);
            sl.raster = true;
            sl.rasterBytes = r.data;
            sl.rasterExt = r.ext;
        } catch (Exception e) {
            LOG.log(Level.FINE, "full-page raster fallback failed on page " + i, e);
            // An empty slide beats a broken deck. If even the page width couldn't be read, use
            // US-Letter portrait.
            if (sl.pageWpt <= 0) {
                sl.pageWpt = 612;
                sl.pageHpt = 792;
            }
        }
        return sl;
    }

    private Pdf2PptxOptions snapshot() {
        return new Pdf2PptxOptions(firstPage, lastPage, extractImages, includeInvisibleText, backgroundDpi,
                jpegQuality, type3Mode, rasterFallback, shapeMode, embedFonts, mergeParagraphs);
    }

    private PDDocument load(File input) throws IOException {
        PDDocument doc = (password != null && !password.isEmpty())
                ? Loader.loadPDF(input, password) : Loader.loadPDF(input);
        // A bounded resource cache stops large documents from holding every font and image in
        // memory while pages are processed.
        doc.setResourceCache(new BoundedResourceCache(true));
        return doc;
    }

    /**
     * Encodes a rendered page as picture bytes: JPEG when opaque, PNG when it has transparency
     * (JPEG can't carry alpha) or the JPEG encode fails.
     */
    private static Raster encode(BufferedImage bi, float quality) throws IOException {
        if (!bi.getColorModel().hasAlpha()) {
            try {
                ByteArrayOutputStream jbos = new ByteArrayOutputStream();
                // The image is written at 96 DPI. This is only the resolution stored in the file's
                // metadata; the pixel size comes from the render DPI.
                ImageIOUtil.writeImage(bi, "jpg", jbos, 96, quality);
                byte[] data = jbos.toByteArray();
                if (data.length > 0) {
                    return new Raster(data, "jpg");
                }
            } catch (Exception e) {
                LOG.log(Level.FINE, "raster JPEG encode failed, falling back to PNG", e);
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", bos);
        return new Raster(bos.toByteArray(), "png");
    }

    /** True when the rendered background is (near-)uniformly white — nothing worth covering the text with. */
    private static boolean isBlank(BufferedImage bi) {
        int w = bi.getWidth(), h = bi.getHeight();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bi.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                int p = row[x];
                // Each channel must be at least 250, so almost-white pixels from anti-aliasing or
                // paper tint still count as blank. The alpha channel is ignored.
                if ((p & 0xFF) < 250 || ((p >> 8) & 0xFF) < 250 || ((p >> 16) & 0xFF) < 250) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A rendered page as picture bytes. */
    private record Raster(byte[] data, String ext) {
    }

    /** Lazily-held renderers, so the two variants are built at most once per document. */
    private static final class Renderers {
        private final PDDocument doc;
        private TextSuppressingRenderer suppress;
        private PDFRenderer plain;

        Renderers(PDDocument doc) {
            this.doc = doc;
        }

        /**
         * The renderers are created lazily, so a deck that never needs a raster never builds one.
         */
        TextSuppressingRenderer suppress() {
            if (suppress == null) {
                suppress = new TextSuppressingRenderer(doc);
            }
            return suppress;
        }

        PDFRenderer plain() {
            if (plain == null) {
                plain = PageRenderLimits.createRenderer(doc);
            }
            return plain;
        }
    }
}
