package org.brarilio.tools.commons.pdf2pptx;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Writes the slides of {@link Pdf2Pptx} as a PresentationML package (.pptx).
 *
 * <p>The package holds one blank slide master with one blank layout and a theme; each page
 * becomes one slide whose content is drawn bottom to top: the page raster (if any), the native
 * shapes and pictures in content-stream order, then the text boxes. Fonts embedded by the
 * converter are written as {@code ppt/fonts/fontN.fntdata} and listed in the presentation's
 * {@code embeddedFontLst}.
 *
 * <p>The media of a slide are written as soon as the slide is added; the slide XML is written
 * in {@link Deck#finish}, because the embedded font families and their code maps are only known
 * once every page has been converted.
 */
final class PptxWriter {

    private static final String NS_P = "http://schemas.openxmlformats.org/presentationml/2006/main";
    private static final String NS_A = "http://schemas.openxmlformats.org/drawingml/2006/main";
    private static final String NS_R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final String NS_PKG_REL = "http://schemas.openxmlformats.org/package/2006/relationships";
    private static final String NS_CT = "http://schemas.openxmlformats.org/package/2006/content-types";
    private static final String REL = NS_R + "/";
    private static final String CT_PML = "application/vnd.openxmlformats-officedocument.presentationml.";
    private static final String XML_DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";
    /** Namespace declarations of the slide, layout, master and presentation parts. */
    private static final String PML_NS = " xmlns:a=\"" + NS_A + "\" xmlns:r=\"" + NS_R + "\" xmlns:p=\"" + NS_P + "\"";

    /** Slide sizes PowerPoint accepts: 1 to 56 inches a side, in points. */
    private static final double MIN_SIDE_PT = 72;
    /**
     * 56 in = 4032 pt.
     */
    private static final double MAX_SIDE_PT = 56 * 72;
    /** Descent below the baseline allowed for in a text box's height, as a fraction of the size. */
    private static final double DESCENT_EM = 0.25;

    private PptxWriter() {
    }

    /**
     * The deck size {@code {wPt, hPt}} for pages {@code [from, to)}: the most frequent
     * display-oriented crop-box size (the first one seen wins a tie), US-Letter portrait for an
     * empty range, clamped to what PowerPoint accepts.
     */
    static double[] deckSize(PDDocument doc, int from, int to) {
        Map<String, double[]> sizes = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int i = from; i < to; i++) {
            PDPage page = doc.getPage(i);
            PDRectangle cb = page.getCropBox();
            // Rotation is normalised to 0..359, so -90 counts as 270.
            int rot = ((page.getRotation() % 360) + 360) % 360;
            boolean swap = rot == 90 || rot == 270;
            double w = swap ? cb.getHeight() : cb.getWidth();
            double h = swap ? cb.getWidth() : cb.getHeight();
            // Sizes within a point of each other count as the same page size.
            String key = Math.round(w) + "x" + Math.round(h);
            // The first page seen with a size key gives that key its exact dimensions. For
            // example, 612.4 x 791.6 and 612 x 792 both fall under "612x792".
            sizes.putIfAbsent(key, new double[]{w, h});
            counts.merge(key, 1, Integer::sum);
        }
        // An empty range keeps US-Letter portrait, 612 x 792 pt.
        double[] best = {612, 792};
        int bestCount = 0;
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            // A strict > plus insertion order means the first size seen wins a tie.
            if (e.getValue() > bestCount) {
                bestCount = e.getValue();
                best = sizes.get(e.getKey());
            }
        }
        // Each side is clamped on its own, so the aspect ratio may change; SlideXml then scales
        // each page to fit.
        return new double[]{clampSide(best[0]), clampSide(best[1])};
    }

    private static double clampSide(double pt) {
        return Math.max(MIN_SIDE_PT, Math.min(MAX_SIDE_PT, pt));
    }

    /** The content of one slide, in top-left page points of a page of {@code pageWpt x pageHpt}. */
    static final class Slide {
        double pageWpt, pageHpt;
        /** A full-page picture ({@link #rasterBytes}, {@link #rasterExt} "jpg"/"png") lies under the content. */
        boolean raster;
        byte[] rasterBytes;
        String rasterExt;
        /** The text runs go behind the raster picture (a selectable layer under a page bitmap). */
        boolean textBehindRaster;
        final List<ShapeMapper.Shape> shapes = new ArrayList<>();
        final List<PosImage> images = new ArrayList<>();
        final List<PosRun> runs = new ArrayList<>();
    }

    /** A .pptx being written into a zip stream: slides are added in order, then {@link #finish} once. */
    static final class Deck {
        private final ZipOutputStream zip;
        private final double wPt, hPt;
        private final List<Slide> slides;
        /** Media part name of each slide's raster picture; null when the slide has none. */
        private final List<String> rasterMedia;
        private final TreeSet<String> mediaExts = new TreeSet<>();
        private int mediaCount;

        Deck(ZipOutputStream zip, int nSlides, double wPt, double hPt) {
            this.zip = zip;
            this.wPt = wPt;
            this.hPt = hPt;
            this.slides = new ArrayList<>(nSlides);
            this.rasterMedia = new ArrayList<>(nSlides);
        }

        /** Writes the slide's media now and keeps its model for {@link #finish}. */
        void addSlide(Slide sl) throws IOException {
            String raster = null;
            if (sl.raster && sl.rasterBytes != null && sl.rasterBytes.length > 0) {
                raster = putMedia(sl.rasterBytes, sl.rasterExt);
                // The bytes are in the package now; the model keeps only the part name.
                sl.rasterBytes = null;
            }
            for (PosImage im : sl.images) {
                if (im.data != null && im.data.length > 0) {
                    im.mediaName = putMedia(im.data, im.ext);
                    // Picture bytes are dropped once written, as the raster's are.
                    im.data = null;
                }
            }
            slides.add(sl);
            // rasterMedia runs parallel to slides, so index i belongs to slide i.
            rasterMedia.add(raster);
        }

        private String putMedia(byte[] data, String ext) throws IOException {
            // A missing extension means png. The lower-case extension is also the content-type
            // key.
            String e = ext == null || ext.isBlank() ? "png" : ext.toLowerCase(Locale.ROOT);
            // Media names are numbered across the whole deck, starting at image1.
            String name = "image" + (++mediaCount) + "." + e;
            mediaExts.add(e);
            put("ppt/media/" + name, data);
            return name;
        }

        /**
         * Writes the fonts, the slides and the rest of the package. {@code fonts} maps the runs'
         * {@link PosRun#fontId} to the embedded face their text is written in.
         */
        void finish(Map<Integer, EmbeddedFont> fonts) throws IOException {
            Map<Integer, EmbeddedFont> faces = fonts == null ? Map.of() : fonts;

            // Fonts: one .fntdata part per face, grouped by family into the presentation's list.
            List<EmbeddedFont> byId = new ArrayList<>(faces.values());
            // Fonts are sorted by id so part numbers do not depend on map order; the first face
            // per family and slot wins.
            byId.sort(Comparator.comparingInt(f -> f.id));
            Map<String, Map<String, Integer>> families = new LinkedHashMap<>();
            int nFonts = 0;
            for (EmbeddedFont ef : byId) {
                Map<String, Integer> slots = families.computeIfAbsent(ef.family, k -> new LinkedHashMap<>());
                // A face without sfnt data still creates its family entry, which is removed below
                // when it stays empty.
                if (ef.sfnt == null || slots.containsKey(ef.slot())) {
                    continue;
                }
                nFonts++;
                put("ppt/fonts/font" + nFonts + ".fntdata", EmbeddedOpenType.wrap(ef.sfnt));
                slots.put(ef.slot(), nFonts);
            }
            families.values().removeIf(Map::isEmpty);

            // The int cast holds, since the largest side of 4032 pt is 51,206,400 EMU.
            int emuW = (int) OoxmlUnits.ptToEmu(wPt);
            int emuH = (int) OoxmlUnits.ptToEmu(hPt);
            for (int i = 0; i < slides.size(); i++) {
                SlideXml sx = new SlideXml(slides.get(i), rasterMedia.get(i), faces, wPt, hPt);
                put("ppt/slides/slide" + (i + 1) + ".xml", sx.write());
                put("ppt/slides/_rels/slide" + (i + 1) + ".xml.rels", sx.rels());
            }

            put("ppt/slideLayouts/slideLayout1.xml", XML_DECL
                    + "<p:sldLayout" + PML_NS + " type=\"blank\" preserve=\"1\"><p:cSld name=\"Blank\">"
                    + EMPTY_TREE + "</p:spTree></p:cSld><p:clrMapOvr><a:masterClrMapping/></p:clrMapOvr></p:sldLayout>");
            put("ppt/slideLayouts/_rels/slideLayout1.xml.rels",
                    rels(new String[][]{{"slideMaster", "../slideMasters/slideMaster1.xml"}}));
            // The master id (2147483648) and layout id (2147483649) share one id space that starts
            // at 2^31.
            put("ppt/slideMasters/slideMaster1.xml", XML_DECL
                    + "<p:sldMaster" + PML_NS + "><p:cSld><p:bg><p:bgRef idx=\"1001\"><a:schemeClr val=\"bg1\"/>"
                    + "</p:bgRef></p:bg>" + EMPTY_TREE + "</p:spTree></p:cSld>"
                    + "<p:clrMap bg1=\"lt1\" tx1=\"dk1\" bg2=\"lt2\" tx2=\"dk2\" accent1=\"accent1\""
                    + " accent2=\"accent2\" accent3=\"accent3\" accent4=\"accent4\" accent5=\"accent5\""
                    + " accent6=\"accent6\" hlink=\"hlink\" folHlink=\"folHlink\"/>"
                    + "<p:sldLayoutIdLst><p:sldLayoutId id=\"2147483649\" r:id=\"rId1\"/></p:sldLayoutIdLst>"
                    + "</p:sldMaster>");
            put("ppt/slideMasters/_rels/slideMaster1.xml.rels", rels(new String[][]{
                    {"slideLayout", "../slideLayouts/slideLayout1.xml"}, {"theme", "../theme/theme1.xml"}}));
            put("ppt/theme/theme1.xml", THEME);
            put("ppt/presProps.xml", XML_DECL + "<p:presentationPr" + PML_NS + "/>");
            put("ppt/viewProps.xml", XML_DECL + "<p:viewPr" + PML_NS + "/>");
            put("ppt/tableStyles.xml", XML_DECL + "<a:tblStyleLst xmlns:a=\"" + NS_A
                    + "\" def=\"{5C22544A-7EE6-4342-B048-85BDC9FD1C3A}\"/>");

            // presentation.xml: rId1 master, then the slides, the shared parts and the fonts.
            List<String[]> presRels = new ArrayList<>();
            presRels.add(new String[]{"slideMaster", "slideMasters/slideMaster1.xml"});
            StringBuilder p = new StringBuilder(XML_DECL);
            // embedTrueTypeFonts is set only when at least one font part was written.
            p.append("<p:presentation").append(PML_NS).append(" saveSubsetFonts=\"1\"");
            if (!families.isEmpty()) {
                p.append(" embedTrueTypeFonts=\"1\"");
            }
            p.append("><p:sldMasterIdLst><p:sldMasterId id=\"2147483648\" r:id=\"rId1\"/></p:sldMasterIdLst>");
            p.append("<p:sldIdLst>");
            for (int i = 0; i < slides.size(); i++) {
                presRels.add(new String[]{"slide", "slides/slide" + (i + 1) + ".xml"});
                // Slide ids start at 256. Each r:id is the row's position in presRels, matching
                // rels(), so rows must be added in the order they are referred to.
                p.append("<p:sldId id=\"").append(256 + i).append("\" r:id=\"rId").append(presRels.size())
                        .append("\"/>");
            }
            p.append("</p:sldIdLst>");
            p.append("<p:sldSz cx=\"").append(emuW).append("\" cy=\"").append(emuH).append("\"/>");
            // The notes page is fixed at 7.5 x 10 in.
            p.append("<p:notesSz cx=\"6858000\" cy=\"9144000\"/>");
            if (!families.isEmpty()) {
                p.append("<p:embeddedFontLst>");
                for (Map.Entry<String, Map<String, Integer>> fam : families.entrySet()) {
                    p.append("<p:embeddedFont><p:font typeface=\"").append(esc(fam.getKey())).append("\"/>");
                    // The schema order of the faces: regular, bold, italic, boldItalic.
                    for (String slot : new String[]{"regular", "bold", "italic", "boldItalic"}) {
                        Integer n = fam.getValue().get(slot);
                        if (n != null) {
                            presRels.add(new String[]{"font", "fonts/font" + n + ".fntdata"});
                            p.append("<p:").append(slot).append(" r:id=\"rId").append(presRels.size())
                                    .append("\"/>");
                        }
                    }
                    p.append("</p:embeddedFont>");
                }
                p.append("</p:embeddedFontLst>");
            }
            p.append("</p:presentation>");
            // Shared parts come after the fonts; presentation.xml does not refer to their rIds.
            presRels.add(new String[]{"presProps", "presProps.xml"});
            presRels.add(new String[]{"viewProps", "viewProps.xml"});
            presRels.add(new String[]{"theme", "theme/theme1.xml"});
            presRels.add(new String[]{"tableStyles", "tableStyles.xml"});
            put("ppt/presentation.xml", p.toString());
            put("ppt/_rels/presentation.xml.rels", rels(presRels.toArray(new String[0][])));

            // Whole seconds, so Instant.toString gives a W3CDTF time such as 2000-01-01T00:00:00Z.
            String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
            put("docProps/core.xml", XML_DECL
                    + "<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\""
                    + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dcterms=\"http://purl.org/dc/terms/\""
                    + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                    + "<dcterms:created xsi:type=\"dcterms:W3CDTF\">" + now + "</dcterms:created>"
                    + "<dcterms:modified xsi:type=\"dcterms:W3CDTF\">" + now + "</dcterms:modified>"
                    + "</cp:coreProperties>");
            put("docProps/app.xml", XML_DECL
                    + "<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/extended-properties\">"
                    + "<Slides>" + slides.size() + "</Slides></Properties>");
            put("_rels/.rels", XML_DECL + "<Relationships xmlns=\"" + NS_PKG_REL + "\">"
                    + "<Relationship Id=\"rId1\" Type=\"" + REL + "officeDocument\" Target=\"ppt/presentation.xml\"/>"
                    + "<Relationship Id=\"rId2\" Type=\"" + NS_PKG_REL + "/metadata/core-properties\""
                    + " Target=\"docProps/core.xml\"/>"
                    + "<Relationship Id=\"rId3\" Type=\"" + REL + "extended-properties\" Target=\"docProps/app.xml\"/>"
                    + "</Relationships>");
            // The fntdata default is declared only when a font part exists.
            put("[Content_Types].xml", contentTypes(nFonts > 0));
        }

        private String contentTypes(boolean withFonts) {
            StringBuilder ct = new StringBuilder(XML_DECL);
            ct.append("<Types xmlns=\"").append(NS_CT).append("\">");
            ct.append("<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>");
            ct.append("<Default Extension=\"xml\" ContentType=\"application/xml\"/>");
            for (String e : mediaExts) {
                // jpg/jpeg map to image/jpeg and tif to image/tiff; anything else becomes
                // image/<ext>, such as image/png.
                String type = e.equals("jpg") || e.equals("jpeg") ? "image/jpeg"
                        : e.equals("tif") ? "image/tiff" : "image/" + e;
                ct.append("<Default Extension=\"").append(esc(e)).append("\" ContentType=\"").append(type).append("\"/>");
            }
            if (withFonts) {
                ct.append("<Default Extension=\"fntdata\" ContentType=\"application/x-fontdata\"/>");
            }
            override(ct, "/ppt/presentation.xml", CT_PML + "presentation.main+xml");
            for (int i = 0; i < slides.size(); i++) {
                override(ct, "/ppt/slides/slide" + (i + 1) + ".xml", CT_PML + "slide+xml");
            }
            override(ct, "/ppt/slideMasters/slideMaster1.xml", CT_PML + "slideMaster+xml");
            override(ct, "/ppt/slideLayouts/slideLayout1.xml", CT_PML + "slideLayout+xml");
            override(ct, "/ppt/theme/theme1.xml", "application/vnd.openxmlformats-officedocument.theme+xml");
            override(ct, "/ppt/presProps.xml", CT_PML + "presProps+xml");
            override(ct, "/ppt/viewProps.xml", CT_PML + "viewProps+xml");
            override(ct, "/ppt/tableStyles.xml", CT_PML + "tableStyles+xml");
            override(ct, "/docProps/core.xml", "application/vnd.openxmlformats-package.core-properties+xml");
            override(ct, "/docProps/app.xml", "application/vnd.openxmlformats-officedocument.extended-properties+xml");
            return ct.append("</Types>").toString();
        }

        private static void override(StringBuilder ct, String part, String type) {
            ct.append("<Override PartName=\"").append(part).append("\" ContentType=\"").append(type).append("\"/>");
        }

        private void put(String name, String xml) throws IOException {
            put(name, xml.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Each call adds a new zip entry, and ZipOutputStream rejects a name written twice.
         */
        private void put(String name, byte[] data) throws IOException {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(data);
            zip.closeEntry();
        }
    }

    /** A relationships part; each row is {type, target} and gets the id rId(row + 1). */
    private static String rels(String[][] rows) {
        StringBuilder sb = new StringBuilder(XML_DECL);
        sb.append("<Relationships xmlns=\"").append(NS_PKG_REL).append("\">");
        for (int i = 0; i < rows.length; i++) {
            sb.append("<Relationship Id=\"rId").append(i + 1).append("\" Type=\"").append(REL).append(rows[i][0])
                    .append("\" Target=\"").append(esc(rows[i][1])).append("\"/>");
        }
        return sb.append("</Relationships>").toString();
    }

    /** The opening of a shape tree with its group properties; the caller adds the shapes and {@code </p:spTree>}. */
    private static final String EMPTY_TREE = "<p:spTree><p:nvGrpSpPr><p:cNvPr id=\"1\" name=\"\"/><p:cNvGrpSpPr/>"
            + "<p:nvPr/></p:nvGrpSpPr><p:grpSpPr><a:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"0\" cy=\"0\"/>"
            + "<a:chOff x=\"0\" y=\"0\"/><a:chExt cx=\"0\" cy=\"0\"/></a:xfrm></p:grpSpPr>";

    /** The text, face and style one run is written with. */
    private record Face(String text, String typeface, boolean bold, boolean italic, boolean embedded) {
    }

    /** Builds the XML of one slide and its relationships. */
    private static final class SlideXml {
        private final Slide sl;
        private final String rasterMedia;
        private final Map<Integer, EmbeddedFont> fonts;
        /** Page points to slide points: scale, then offset that centres the page on the slide. */
        private final double s, ox, oy;
        private final StringBuilder sb = new StringBuilder(XML_DECL);
        /** Relationship targets after rId1 (the layout). */
        private final List<String> media = new ArrayList<>();
        /**
         * Id 1 belongs to the shape tree's group.
         */
        private int nextId = 2;

        SlideXml(Slide sl, String rasterMedia, Map<Integer, EmbeddedFont> fonts, double deckW, double deckH) {
            this.sl = sl;
            this.rasterMedia = rasterMedia;
            this.fonts = fonts;
            // For example, a 612 x 792 page on a 792 x 612 deck gives s = min(1.294, 0.773) =
            // 0.773. The page is then 473 pt wide, so ox ≈ 159.5 and oy = 0. A page with no
            // positive size is not scaled.
            double scale = sl.pageWpt > 0 && sl.pageHpt > 0
                    ? Math.min(deckW / sl.pageWpt, deckH / sl.pageHpt) : 1;
            this.s = scale;
            this.ox = (deckW - sl.pageWpt * scale) / 2;
            this.oy = (deckH - sl.pageHpt * scale) / 2;
        }

        String write() {
            sb.append("<p:sld").append(PML_NS).append("><p:cSld>").append(EMPTY_TREE);
            // The shape tree draws bottom to top, so runs written first lie under the raster.
            if (sl.textBehindRaster) {
                runs();
            }
            if (rasterMedia != null) {
                picture(rasterMedia, 0, 0, sl.pageWpt, sl.pageHpt, "Page");
            }
            // Shapes and pictures together in paint order.
            List<Object> items = new ArrayList<>(sl.shapes);
            items.addAll(sl.images);
            // List.sort is stable, so with equal seq the shapes stay ahead of the images.
            items.sort(Comparator.comparingInt(o -> o instanceof PosImage im ? im.seq : ((ShapeMapper.Shape) o).seq));
            for (Object o : items) {
                if (o instanceof PosImage im) {
                    // A picture whose data was empty has no media part and is skipped.
                    if (im.mediaName != null) {
                        picture(im.mediaName, im.x, im.y, im.width, im.height, "Picture");
                    }
                } else {
                    shape((ShapeMapper.Shape) o);
                }
            }
            if (!sl.textBehindRaster) {
                runs();
            }
            sb.append("</p:spTree></p:cSld><p:clrMapOvr><a:masterClrMapping/></p:clrMapOvr></p:sld>");
            return sb.toString();
        }

        String rels() {
            // The layout is rId1 and media follow in drawing order as rId2 and up, matching the
            // rId picture() wrote.
            String[][] rows = new String[media.size() + 1][];
            rows[0] = new String[]{"slideLayout", "../slideLayouts/slideLayout1.xml"};
            for (int i = 0; i < media.size(); i++) {
                rows[i + 1] = new String[]{"image", "../media/" + media.get(i)};
            }
            return PptxWriter.rels(rows);
        }

        private long emuX(double x) {
            return OoxmlUnits.ptToEmu(ox + x * s);
        }

        private long emuY(double y) {
            return OoxmlUnits.ptToEmu(oy + y * s);
        }

        private long emuLen(double len) {
            // Negative lengths become 0.
            return OoxmlUnits.ptToEmu(Math.max(0, len) * s);
        }

        private void nv(String tag, String name, String inner) {
            int id = nextId++;
            // The name carries the id, for example "Picture 3".
            sb.append("<p:nv").append(tag).append("Pr><p:cNvPr id=\"").append(id).append("\" name=\"").append(name)
                    .append(' ').append(id).append("\"/>").append(inner).append("<p:nvPr/></p:nv").append(tag)
                    .append("Pr>");
        }

        private void xfrm(int rot, double x, double y, double w, double h) {
            sb.append("<a:xfrm");
            if (rot != 0) {
                sb.append(" rot=\"").append(rot).append('"');
            }
            sb.append("><a:off x=\"").append(emuX(x)).append("\" y=\"").append(emuY(y)).append("\"/><a:ext cx=\"")
                    .append(emuLen(w)).append("\" cy=\"").append(emuLen(h)).append("\"/></a:xfrm>");
        }

        private void picture(String mediaName, double x, double y, double w, double h, String name) {
            media.add(mediaName);
            sb.append("<p:pic>");
            nv("Pic", name, "<p:cNvPicPr><a:picLocks noChangeAspect=\"1\"/></p:cNvPicPr>");
            // media.size() + 1 is this picture's rId, since the list was just appended to and rId1
            // is the layout.
            sb.append("<p:blipFill><a:blip r:embed=\"rId").append(media.size() + 1)
                    .append("\"/><a:stretch><a:fillRect/></a:stretch></p:blipFill><p:spPr>");
            xfrm(0, x, y, w, h);
            sb.append("<a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom></p:spPr></p:pic>");
        }

        /** A native shape: preset rectangle or ellipse, or a freeform built from its segments. */
        private void shape(ShapeMapper.Shape sh) {
            sb.append("<p:sp>");
            nv("Sp", "Shape", "<p:cNvSpPr/>");
            sb.append("<p:spPr>");
            xfrm(0, sh.x0, sh.y0, sh.w, sh.h);
            if (sh.kind == ShapeMapper.Kind.RECT) {
                sb.append("<a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom>");
            } else if (sh.kind == ShapeMapper.Kind.ELLIPSE) {
                sb.append("<a:prstGeom prst=\"ellipse\"><a:avLst/></a:prstGeom>");
            } else {
                custGeom(sh);
            }
            if (sh.fillRgb >= 0) {
                solidFill(sh.fillRgb, sh.fillAlpha);
            } else {
                sb.append("<a:noFill/>");
            }
            if (sh.strokeRgb >= 0) {
                // The stroke width scales with the page, like the geometry.
                sb.append("<a:ln w=\"").append(OoxmlUnits.ptToEmu(sh.strokeWidthPt * s)).append("\">");
                solidFill(sh.strokeRgb, sh.strokeAlpha);
                sb.append("</a:ln>");
            } else {
                sb.append("<a:ln><a:noFill/></a:ln>");
            }
            sb.append("</p:spPr></p:sp>");
        }

        /** Segments {@code {type, x, y, ...}} (0 move, 1 line, 2 cubic, 3 close) as a path in shape EMU. */
        private void custGeom(ShapeMapper.Shape sh) {
            // A path space of at least 1 EMU keeps zero-width or zero-height shapes, such as
            // straight lines, valid.
            long w = Math.max(1, emuLen(sh.w));
            long h = Math.max(1, emuLen(sh.h));
            sb.append("<a:custGeom><a:avLst/><a:gdLst/><a:ahLst/><a:cxnLst/><a:rect l=\"0\" t=\"0\" r=\"r\" b=\"b\"/>")
                    .append("<a:pathLst><a:path w=\"").append(w).append("\" h=\"").append(h).append("\">");
            for (double[] seg : sh.segsPt) {
                int t = (int) seg[0];
                if (t == 0) {
                    sb.append("<a:moveTo>");
                    pt(sh, seg[1], seg[2]);
                    sb.append("</a:moveTo>");
                } else if (t == 1) {
                    sb.append("<a:lnTo>");
                    pt(sh, seg[1], seg[2]);
                    sb.append("</a:lnTo>");
                } else if (t == 2) {
                    sb.append("<a:cubicBezTo>");
                    pt(sh, seg[1], seg[2]);
                    pt(sh, seg[3], seg[4]);
                    pt(sh, seg[5], seg[6]);
                    sb.append("</a:cubicBezTo>");
                } else if (t == 3) {
                    sb.append("<a:close/>");
                }
            }
            sb.append("</a:path></a:pathLst></a:custGeom>");
        }

        private void pt(ShapeMapper.Shape sh, double x, double y) {
            // Points are offsets from the shape's top-left, in the same EMU scale as its ext, so
            // the path fills the shape box.
            sb.append("<a:pt x=\"").append(emuLen(x - sh.x0)).append("\" y=\"").append(emuLen(y - sh.y0))
                    .append("\"/>");
        }

        private void solidFill(int rgb, double alpha) {
            sb.append("<a:solidFill><a:srgbClr val=\"").append(OoxmlUnits.rgbHex(rgb)).append('"');
            if (alpha < 1) {
                // Alpha is in thousandths of a percent, so 0.5 becomes 50000.
                sb.append("><a:alpha val=\"").append(Math.round(Math.max(0, alpha) * 100000))
                        .append("\"/></a:srgbClr></a:solidFill>");
            } else {
                sb.append("/></a:solidFill>");
            }
        }

        private void runs() {
            for (PosRun r : sl.runs) {
                textBox(r);
            }
        }

        /**
         * One text box: no wrapping, no insets, its top at the first baseline less the ascent,
         * turned about its centre to the run's direction. A paragraph run writes one line a
         * paragraph; a joined run writes each piece so that it starts at its own x.
         */
        private void textBox(PosRun r) {
            List<PosRun> lines = r.paraLines != null && !r.paraLines.isEmpty() ? r.paraLines : List.of(r);
            double fs = r.fontSizePt;
            double asc = lines.get(0).ascentPt;
            double w = r.width;
            // For example, 12 pt text with a 9 pt ascent, 3 lines and a 14 pt pitch gives 9 + 28 +
            // 3 = 40 pt.
            double h = asc + (lines.size() - 1) * r.lineHeightPt + DESCENT_EM * fs;
            // Text direction (a,b) and the "down" normal (-b,a) in top-left page space.
            double ua = r.a, ub = r.b;
            // The box turns about its centre, so the centre is found by going half the width along
            // the text and (h/2 - asc) along the down normal. Unrotated, this puts the top at y -
            // asc.
            double cx = r.x + ua * w / 2 - ub * (h / 2 - asc);
            double cy = r.y + ub * w / 2 + ua * (h / 2 - asc);
            double deg = Math.toDegrees(Math.atan2(ub, ua));
            // The angle is in 60000ths of a degree within [0, 21600000), so 90° becomes 5400000.
            // The modulo folds a value rounded up to 360° back to 0.
            int rot = (int) (Math.round(((deg % 360) + 360) % 360 * 60000) % 21600000);

            sb.append("<p:sp>");
            nv("Sp", "TextBox", "<p:cNvSpPr txBox=\"1\"/>");
            sb.append("<p:spPr>");
            xfrm(rot, cx - w / 2, cy - h / 2, w, h);
            sb.append("<a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom><a:noFill/></p:spPr>");
            sb.append("<p:txBody><a:bodyPr wrap=\"none\" lIns=\"0\" tIns=\"0\" rIns=\"0\" bIns=\"0\" rtlCol=\"0\"")
                    .append(" anchor=\"t\"><a:noAutofit/></a:bodyPr><a:lstStyle/>");
            for (PosRun line : lines) {
                sb.append("<a:p>");
                boolean rtl = line.text != null && BidiText.isRtlLine(line.text);
                // Paragraph runs always get pPr, since they carry the line spacing.
                if (rtl || r.paraLines != null) {
                    sb.append("<a:pPr");
                    if (rtl) {
                        sb.append(" rtl=\"1\"");
                    }
                    sb.append('>');
                    if (r.paraLines != null) {
                        // spcPts are in 1/100 pt, clamped to 0..158400.
                        sb.append("<a:lnSpc><a:spcPts val=\"")
                                .append(Math.max(0, Math.min(158400, Math.round(r.lineHeightPt * s * 100))))
                                .append("\"/></a:lnSpc>");
                    }
                    sb.append("</a:pPr>");
                }
                if (line.pieces != null) {
                    for (int i = 0; i < line.pieces.size(); i++) {
                        PosRun p = line.pieces.get(i);
                        // The gap to the next piece goes after this piece's last character.
                        double gap = i + 1 < line.pieces.size()
                                ? line.pieces.get(i + 1).x - (p.x + p.width) : 0;
                        textRun(p, face(p), (int) Math.round(gap * s * 100));
                    }
                } else {
                    textRun(line, face(line), 0);
                }
                sb.append("</a:p>");
            }
            sb.append("</p:txBody></p:sp>");
        }

        /**
         * The text a run is written with: through its embedded face's code map when every glyph
         * code has an entry, else its own text (in logical order) in its own family.
         */
        private Face face(PosRun r) {
            String text = r.text == null ? "" : r.text;
            EmbeddedFont ef = r.fontId >= 0 ? fonts.get(r.fontId) : null;
            // Right-to-left text takes the fallback, so it can be put into logical order. One
            // unmapped code sends the whole run to the fallback.
            if (ef != null && r.codes != null && !BidiText.hasRtl(text)) {
                StringBuilder mapped = new StringBuilder();
                for (int code : r.codes) {
                    Integer cp = ef.codeToEmit.get(code);
                    if (cp == null) {
                        mapped = null;
                        break;
                    }
                    mapped.appendCodePoint(cp);
                }
                if (mapped != null) {
                    return new Face(mapped.toString(), ef.family, ef.bold, ef.italic, true);
                }
            }
            String family = r.fontFamily == null || r.fontFamily.isBlank() ? "Arial" : r.fontFamily;
            return new Face(BidiText.toLogical(text), family, r.bold, r.italic, false);
        }

        /** Writes {@code f.text}; {@code spcAfter} (1/100 pt) widens the space after its last character. */
        private void textRun(PosRun r, Face f, int spcAfter) {
            String t = f.text();
            if (t.isEmpty()) {
                return;
            }
            if (spcAfter != 0) {
                // Only the last codepoint carries the spacing, so "ab" is written as "a" and then
                // "b" with spc. A single character gives last = 0 and one run.
                int last = t.offsetByCodePoints(t.length(), -1);
                if (last > 0) {
                    textRun(r, new Face(t.substring(0, last), f.typeface(), f.bold(), f.italic(), f.embedded()), 0);
                }
                t = t.substring(last);
            }
            sb.append("<a:r><a:rPr sz=\"").append(OoxmlUnits.ptToCentiPoint(r.fontSizePt * s)).append('"');
            if (f.bold()) {
                sb.append(" b=\"1\"");
            }
            if (f.italic()) {
                sb.append(" i=\"1\"");
            }
            if (spcAfter != 0) {
                // spc is in 1/100 pt, clamped to ±400000.
                sb.append(" spc=\"").append(Math.max(-400000, Math.min(400000, spcAfter))).append('"');
            }
            sb.append('>');
            // Invisible (OCR) text stays selectable but is fully transparent.
            solidFill(r.colorRgb, r.invisible ? 0 : 1);
            String tf = esc(f.typeface());
            sb.append("<a:latin typeface=\"").append(tf).append("\"/><a:ea typeface=\"").append(tf)
                    .append("\"/><a:cs typeface=\"").append(tf).append("\"/>");
            if (f.embedded()) {
                // Private-use code points of an embedded face are looked up in the symbol font.
                sb.append("<a:sym typeface=\"").append(tf).append("\"/>");
            }
            sb.append("</a:rPr><a:t>").append(esc(t)).append("</a:t></a:r>");
        }
    }

    /** XML text/attribute escape; characters XML 1.0 cannot carry (controls, lone surrogates) are dropped. */
    private static String esc(String s) {
        // Quotes are escaped because every attribute is written in double quotes.
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            switch (cp) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '"' -> b.append("&quot;");
                default -> {
                    // Tab, LF and CR are kept. Other controls, lone surrogates, U+FFFE and U+FFFF
                    // are dropped.
                    if (cp == 0x9 || cp == 0xA || cp == 0xD || (cp >= 0x20 && cp <= 0xD7FF)
                            || (cp >= 0xE000 && cp <= 0xFFFD) || cp >= 0x10000) {
                        b.appendCodePoint(cp);
                    }
                }
            }
        }
        return b.toString();
    }

    /** A plain theme: Office-style colour scheme, Arial for headings and body, flat styles. */
    private static final String THEME = XML_DECL
            + "<a:theme xmlns:a=\"" + NS_A + "\" name=\"Blank\"><a:themeElements>"
            + "<a:clrScheme name=\"Blank\">"
            + "<a:dk1><a:srgbClr val=\"000000\"/></a:dk1><a:lt1><a:srgbClr val=\"FFFFFF\"/></a:lt1>"
            + "<a:dk2><a:srgbClr val=\"44546A\"/></a:dk2><a:lt2><a:srgbClr val=\"E7E6E6\"/></a:lt2>"
            + "<a:accent1><a:srgbClr val=\"4472C4\"/></a:accent1><a:accent2><a:srgbClr val=\"ED7D31\"/></a:accent2>"
            + "<a:accent3><a:srgbClr val=\"A5A5A5\"/></a:accent3><a:accent4><a:srgbClr val=\"FFC000\"/></a:accent4>"
            + "<a:accent5><a:srgbClr val=\"5B9BD5\"/></a:accent5><a:accent6><a:srgbClr val=\"70AD47\"/></a:accent6>"
            + "<a:hlink><a:srgbClr val=\"0563C1\"/></a:hlink><a:folHlink><a:srgbClr val=\"954F72\"/></a:folHlink>"
            + "</a:clrScheme>"
            + "<a:fontScheme name=\"Blank\">"
            + "<a:majorFont><a:latin typeface=\"Arial\"/><a:ea typeface=\"\"/><a:cs typeface=\"\"/></a:majorFont>"
            + "<a:minorFont><a:latin typeface=\"Arial\"/><a:ea typeface=\"\"/><a:cs typeface=\"\"/></a:minorFont>"
            + "</a:fontScheme>"
            + "<a:fmtScheme name=\"Blank\"><a:fillStyleLst>" + "<a:solidFill><a:schemeClr val=\"phClr\"/></a:solidFill>".repeat(3)
            + "</a:fillStyleLst><a:lnStyleLst>"
            + "<a:ln w=\"6350\"><a:solidFill><a:schemeClr val=\"phClr\"/></a:solidFill></a:ln>".repeat(3)
            + "</a:lnStyleLst><a:effectStyleLst>" + "<a:effectStyle><a:effectLst/></a:effectStyle>".repeat(3)
            + "</a:effectStyleLst><a:bgFillStyleLst>" + "<a:solidFill><a:schemeClr val=\"phClr\"/></a:solidFill>".repeat(3)
            + "</a:bgFillStyleLst></a:fmtScheme>"
            + "</a:themeElements><a:objectDefaults/><a:extraClrSchemeLst/></a:theme>";
}
