/*
 * Packs a WorkbookModel into an .xlsx zip. write puts each worksheet part into the zip first. For
 * a sheet that has placeable pictures, it then adds the sheet's relationship part, a drawing part,
 * that drawing's relationship part and the raw image bytes. Styles and the workbook-level parts
 * follow the loop. One Styles instance is shared across all sheets: every cell registers its
 * format there while its sheet XML is built, so styles.xml can only be complete after the last
 * sheet. Drawing numbers and image extensions gathered in the loop feed [Content_Types].xml, which
 * is written last.
 */
package org.brarilio.tools.commons.pdf2xlsx;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a {@link WorkbookModel} as an Office Open XML workbook (SpreadsheetML): the workbook, its styles, one
 * worksheet per {@link SheetModel} with typed cells, column widths, row heights and merged ranges, and a drawing
 * holding the sheet's pictures.
 */
final class XlsxWriter {

    private static final String NS_MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    private static final String NS_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final String NS_PKG_REL = "http://schemas.openxmlformats.org/package/2006/relationships";
    /**
     * Prefix for relationship Type URIs; callers append "worksheet", "styles", "drawing", "image"
     * or "officeDocument".
     */
    private static final String REL_TYPE = NS_REL + "/";
    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";

    /** English Metric Units per PDF point. */
    private static final long EMU_PER_PT = 12700L;
    /** Default font of the workbook. */
    private static final String DEFAULT_FONT = "Calibri";
    /**
     * Point size of font 0 and of any cell whose fontSizePt is not positive.
     */
    private static final double DEFAULT_FONT_PT = 11;

    /** A figure grouped with spaces ("1 234"). */
    private static final Pattern SPACE_GROUP = Pattern.compile("\\d[ \\u00A0\\u202F\\u2009]\\d");

    /**
     * Only static members; no instances are made.
     */
    private XlsxWriter() {
    }

    /**
     * Sheet i of wb.sheets becomes xl/worksheets/sheet(i+1).xml, and workbookXml and workbookRels
     * use the same i+1 numbering, so the three must stay in step. The target file is opened
     * through FileOutputStream, and try-with-resources closes the zip on success or failure.
     */
    static void write(WorkbookModel wb, File out) throws IOException {
        // Created before any sheet is written because sheetXml asks it for a format index per
        // cell, growing its tables as it goes.
        Styles styles = new Styles(wb);
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(out)))) {
            Set<String> imageExts = new LinkedHashSet<>();
            List<Integer> drawings = new ArrayList<>();
            int image = 0;
            for (int i = 0; i < wb.sheets.size(); i++) {
                SheetModel sheet = wb.sheets.get(i);
                // Only pictures with bytes and a resolvable anchor row count; if none remain, the
                // sheet gets no drawing element and no relationship parts.
                List<SheetImage> images = placedImages(sheet);
                put(zip, "xl/worksheets/sheet" + (i + 1) + ".xml", sheetXml(wb, sheet, i == 0, !images.isEmpty(), styles));
                if (images.isEmpty()) {
                    continue;
                }
                // Drawings are numbered only over sheets that have pictures: if sheets 1 and 3
                // have pictures, sheet 3's rels point at drawing2.xml.
                int d = drawings.size() + 1;
                drawings.add(d);
                put(zip, "xl/worksheets/_rels/sheet" + (i + 1) + ".xml.rels", XML_HEAD
                        + "<Relationships xmlns=\"" + NS_PKG_REL + "\">"
                        + "<Relationship Id=\"rId1\" Type=\"" + REL_TYPE + "drawing\" Target=\"../drawings/drawing"
                        + d + ".xml\"/></Relationships>");
                // The drawing's relationships list one image per picture as rId1, rId2, …, in the
                // same order drawingXml uses for r:embed, so both must iterate the same images
                // list.
                StringBuilder rels = new StringBuilder(XML_HEAD).append("<Relationships xmlns=\"").append(NS_PKG_REL)
                        .append("\">");
                List<String> media = new ArrayList<>();
                for (int k = 0; k < images.size(); k++) {
                    SheetImage si = images.get(k);
                    String ext = ext(si);
                    imageExts.add(ext);
                    // The image counter runs across all sheets so media names never collide: two
                    // pictures on sheet 1 become image1 and image2, and the next sheet starts at
                    // image3.
                    String name = "image" + (++image) + "." + ext;
                    media.add(name);
                    rels.append("<Relationship Id=\"rId").append(k + 1).append("\" Type=\"").append(REL_TYPE)
                            .append("image\" Target=\"../media/").append(name).append("\"/>");
                    putBytes(zip, "xl/media/" + name, si.data);
                }
                rels.append("</Relationships>");
                put(zip, "xl/drawings/drawing" + d + ".xml", drawingXml(sheet, images));
                put(zip, "xl/drawings/_rels/drawing" + d + ".xml.rels", rels.toString());
            }
            // Safe to serialize only now, after every sheet has registered its fonts, fills,
            // number formats and cell formats.
            put(zip, "xl/styles.xml", styles.xml());
            put(zip, "xl/workbook.xml", workbookXml(wb));
            put(zip, "xl/_rels/workbook.xml.rels", workbookRels(wb));
            put(zip, "docProps/core.xml", coreXml(wb));
            put(zip, "_rels/.rels", XML_HEAD + "<Relationships xmlns=\"" + NS_PKG_REL + "\">"
                    + "<Relationship Id=\"rId1\" Type=\"" + REL_TYPE + "officeDocument\" Target=\"xl/workbook.xml\"/>"
                    + "<Relationship Id=\"rId2\" Type=\"http://schemas.openxmlformats.org/package/2006/relationships/"
                    + "metadata/core-properties\" Target=\"docProps/core.xml\"/></Relationships>");
            // Needs the drawing numbers and image extensions collected above, so it comes after
            // the loop.
            put(zip, "[Content_Types].xml", contentTypes(wb, drawings, imageExts));
        }
    }

    // ------------------------------------------------------------------
    // Package parts
    // ------------------------------------------------------------------

    private static String contentTypes(WorkbookModel wb, List<Integer> drawings, Set<String> imageExts) {
        // The generic rels and xml types come first, then one Default per image extension, then an
        // Override for each fixed part, each sheet and each drawing.
        StringBuilder sb = new StringBuilder(XML_HEAD)
                .append("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">")
                .append("<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>")
                .append("<Default Extension=\"xml\" ContentType=\"application/xml\"/>");
        for (String ext : imageExts) {
            // ext() maps "jpeg" to "jpg", so both end up under image/jpeg; any other extension
            // passes through, e.g. "png" as image/png.
            sb.append("<Default Extension=\"").append(ext).append("\" ContentType=\"image/")
                    .append(ext.equals("jpg") ? "jpeg" : ext).append("\"/>");
        }
        sb.append("<Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>")
                .append("<Override PartName=\"/xl/styles.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml\"/>")
                .append("<Override PartName=\"/docProps/core.xml\" ContentType=\"application/vnd.openxmlformats-package.core-properties+xml\"/>");
        for (int i = 1; i <= wb.sheets.size(); i++) {
            sb.append("<Override PartName=\"/xl/worksheets/sheet").append(i)
                    .append(".xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/>");
        }
        for (int d : drawings) {
            sb.append("<Override PartName=\"/xl/drawings/drawing").append(d)
                    .append(".xml\" ContentType=\"application/vnd.openxmlformats-officedocument.drawing+xml\"/>");
        }
        return sb.append("</Types>").toString();
    }

    /**
     * sheetId and r:id are both i+1, matching the rId numbering in workbookRels; a null sheet name
     * falls back to "Sheet" plus its 1-based position.
     */
    private static String workbookXml(WorkbookModel wb) {
        StringBuilder sb = new StringBuilder(XML_HEAD).append("<workbook xmlns=\"").append(NS_MAIN)
                .append("\" xmlns:r=\"").append(NS_REL).append("\"><bookViews><workbookView/></bookViews><sheets>");
        for (int i = 0; i < wb.sheets.size(); i++) {
            String name = wb.sheets.get(i).name;
            sb.append("<sheet name=\"").append(esc(name == null ? "Sheet" + (i + 1) : name)).append("\" sheetId=\"")
                    .append(i + 1).append("\" r:id=\"rId").append(i + 1).append("\"/>");
        }
        return sb.append("</sheets></workbook>").toString();
    }

    /**
     * Worksheets take rId1..rIdn and styles takes the next id; with three sheets, styles is rId4.
     */
    private static String workbookRels(WorkbookModel wb) {
        StringBuilder sb = new StringBuilder(XML_HEAD).append("<Relationships xmlns=\"").append(NS_PKG_REL).append("\">");
        int n = wb.sheets.size();
        for (int i = 1; i <= n; i++) {
            sb.append("<Relationship Id=\"rId").append(i).append("\" Type=\"").append(REL_TYPE)
                    .append("worksheet\" Target=\"worksheets/sheet").append(i).append(".xml\"/>");
        }
        sb.append("<Relationship Id=\"rId").append(n + 1).append("\" Type=\"").append(REL_TYPE)
                .append("styles\" Target=\"styles.xml\"/>");
        return sb.append("</Relationships>").toString();
    }

    /**
     * Carries only the title, and the dc:title element is left out entirely when wb.title is null.
     */
    private static String coreXml(WorkbookModel wb) {
        return XML_HEAD + "<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/"
                + "core-properties\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + (wb.title == null ? "" : "<dc:title>" + esc(wb.title) + "</dc:title>")
                + "</cp:coreProperties>";
    }

    // ------------------------------------------------------------------
    // Worksheet
    // ------------------------------------------------------------------

    private static String sheetXml(WorkbookModel wb, SheetModel sheet, boolean first, boolean drawing, Styles styles) {
        // Elements are appended in the sequence the SpreadsheetML schema fixes: sheetViews,
        // sheetFormatPr, cols, sheetData, mergeCells, drawing.
        StringBuilder sb = new StringBuilder(XML_HEAD).append("<worksheet xmlns=\"").append(NS_MAIN)
                .append("\" xmlns:r=\"").append(NS_REL).append("\"><sheetViews><sheetView workbookViewId=\"0\"");
        if (sheet.rightToLeft) {
            sb.append(" rightToLeft=\"1\"");
        }
        // Only the first sheet is marked selected, so it is the tab shown on open.
        if (first) {
            sb.append(" tabSelected=\"1\"");
        }
        // The default row height is the same value rowHeightPt falls back to, so picture offsets
        // in rows without a set height match what the sheet shows.
        sb.append("/></sheetViews><sheetFormatPr defaultRowHeight=\"").append(num(PicturePlacer.DEFAULT_ROW_PT))
                .append("\"/>");
        if (sheet.colWidthsPt != null && sheet.colWidthsPt.length > 0) {
            sb.append("<cols>");
            // One col element per column, 1-based, with the point width converted to character
            // units by XlsxUnits.
            for (int c = 0; c < sheet.colWidthsPt.length; c++) {
                sb.append("<col min=\"").append(c + 1).append("\" max=\"").append(c + 1).append("\" width=\"")
                        .append(num(XlsxUnits.ptToCharWidth(sheet.colWidthsPt[c]))).append("\" customWidth=\"1\"/>");
            }
            sb.append("</cols>");
        }
        sb.append("<sheetData>");
        // r is the 0-based model row; the written r attribute is r+1. A row with no emitted cells
        // and no explicit height is left out.
        for (int r = 0; r < sheet.rows.size(); r++) {
            List<CellModel> row = sheet.rows.get(r);
            StringBuilder cells = new StringBuilder();
            for (int c = 0; c < row.size(); c++) {
                CellModel cell = row.get(c);
                if (cell != null) {
                    // Null cells produce nothing, and cell() may also emit nothing for an empty,
                    // unstyled cell.
                    cell(wb, sheet, cell, XlsxUnits.cellRef(r, c), styles, cells);
                }
            }
            // Only rows with an index inside rowHeightsPt get a custom height; later rows use the
            // default.
            boolean height = sheet.rowHeightsPt != null && r < sheet.rowHeightsPt.length;
            if (cells.length() == 0 && !height) {
                continue;
            }
            sb.append("<row r=\"").append(r + 1).append('"');
            if (height) {
                sb.append(" ht=\"").append(num(XlsxUnits.rowHeightPt(sheet.rowHeightsPt[r])))
                        .append("\" customHeight=\"1\"");
            }
            sb.append('>').append(cells).append("</row>");
        }
        sb.append("</sheetData>");
        // Each merge is {firstRow, firstCol, lastRow, lastCol}, 0-based, turned into a "from:to"
        // range by cellRef.
        if (sheet.merges != null && !sheet.merges.isEmpty()) {
            sb.append("<mergeCells count=\"").append(sheet.merges.size()).append("\">");
            for (int[] m : sheet.merges) {
                sb.append("<mergeCell ref=\"").append(XlsxUnits.cellRef(m[0], m[1])).append(':')
                        .append(XlsxUnits.cellRef(m[2], m[3])).append("\"/>");
            }
            sb.append("</mergeCells>");
        }
        // rId1 is the only relationship in the sheet's rels part written by write.
        if (drawing) {
            sb.append("<drawing r:id=\"rId1\"/>");
        }
        return sb.append("</worksheet>").toString();
    }

    /** One cell: typed by {@link ValueClassifier} unless it is a header or freeform text; nothing when empty and unstyled. */
    private static void cell(WorkbookModel wb, SheetModel sheet, CellModel cell, String ref, Styles styles,
            StringBuilder out) {
        // Null text is treated as an empty string.
        String text = cell.text == null ? "" : cell.text;
        // Freeform sheets and header cells skip classification and stay text.
        CellValue v = sheet.freeform || cell.header ? CellValue.text(text)
                : ValueClassifier.classify(text, wb.locale, wb.currencyDocument, wb.dateOrder);
        // With spaceGroupsAreText, a value like "1 234" that classified as a number is turned back
        // into text.
        if (!v.isText() && wb.spaceGroupsAreText && SPACE_GROUP.matcher(text).find()) {
            v = CellValue.text(text);
        }
        // The style is resolved before the emptiness check because an empty cell may still carry a
        // fill or border.
        int s = styles.index(sheet, cell, v);
        // Empty text with default style 0 writes nothing at all.
        if (v.isText() && v.text.isEmpty() && s == 0) {
            return;
        }
        out.append("<c r=\"").append(ref).append('"');
        if (s != 0) {
            out.append(" s=\"").append(s).append('"');
        }
        if (!v.isText()) {
            // Numbers go out through num, so 42.0 is written as "42".
            out.append("><v>").append(num(v.number)).append("</v></c>");
        } else if (v.text.isEmpty()) {
            out.append("/>");
        } else {
            // Text is written inline rather than through a shared-strings table;
            // xml:space="preserve" keeps leading and trailing spaces.
            out.append(" t=\"inlineStr\"><is><t xml:space=\"preserve\">").append(esc(v.text)).append("</t></is></c>");
        }
    }

    // ------------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------------

    /** The sheet's pictures whose anchor row is one of its rows. */
    private static List<SheetImage> placedImages(SheetModel sheet) {
        // Pictures with null data, or whose row PicturePlacer.indexOf cannot find among the
        // sheet's rows, are dropped.
        List<SheetImage> out = new ArrayList<>();
        if (sheet.images != null) {
            for (SheetImage si : sheet.images) {
                if (si.data != null && PicturePlacer.indexOf(sheet.rows, si.row) >= 0) {
                    out.add(si);
                }
            }
        }
        return out;
    }

    /**
     * Each picture gets a one-cell anchor: a top-left cell plus an EMU offset inside it, with a
     * fixed size that does not follow cell resizing.
     */
    private static String drawingXml(SheetModel sheet, List<SheetImage> images) {
        StringBuilder sb = new StringBuilder(XML_HEAD)
                .append("<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\"")
                .append(" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" xmlns:r=\"")
                .append(NS_REL).append("\">");
        for (int k = 0; k < images.size(); k++) {
            SheetImage si = images.get(k);
            // Always 0 or more here, because placedImages kept only pictures whose row resolves.
            int row = PicturePlacer.indexOf(sheet.rows, si.row);
            double colPt = colWidthPt(sheet, si.col);
            // Measured from the right cell edge, the offset runs from the picture's right edge to it.
            double colFrac = si.fromRight ? 1 - si.colFrac : si.colFrac;
            // Points to EMU at 12700 per point: 72 pt becomes 914400, and a size never drops below
            // 1 EMU.
            long cx = Math.max(1, Math.round(si.widthPt * EMU_PER_PT));
            long cy = Math.max(1, Math.round(si.heightPt * EMU_PER_PT));
            // A negative column is clamped to 0. The offset is colFrac × column width × 12700, so
            // a fraction of 0.5 in a 48 pt column gives 304800 EMU.
            sb.append("<xdr:oneCellAnchor><xdr:from><xdr:col>").append(Math.max(0, si.col))
                    .append("</xdr:col><xdr:colOff>").append(Math.round(colFrac * colPt * EMU_PER_PT))
                    .append("</xdr:colOff><xdr:row>").append(row).append("</xdr:row><xdr:rowOff>")
                    .append(Math.round(si.rowFrac * rowHeightPt(sheet, row) * EMU_PER_PT))
                    .append("</xdr:rowOff></xdr:from><xdr:ext cx=\"").append(cx).append("\" cy=\"").append(cy)
                    .append("\"/><xdr:pic><xdr:nvPicPr><xdr:cNvPr id=\"").append(k + 2).append("\" name=\"Picture ")
                    .append(k + 1).append("\"/><xdr:cNvPicPr><a:picLocks noChangeAspect=\"1\"/></xdr:cNvPicPr>")
                    .append("</xdr:nvPicPr><xdr:blipFill><a:blip r:embed=\"rId").append(k + 1).append('"');
            // Opacity below 1 becomes alphaModFix in thousandths of a percent, so 0.5 becomes
            // 50000 and a negative alpha becomes 0.
            if (si.alpha < 1) {
                sb.append("><a:alphaModFix amt=\"").append(Math.round(Math.max(0, si.alpha) * 100000))
                        .append("\"/></a:blip>");
            } else {
                sb.append("/>");
            }
            // The shape transform repeats the anchor size so the picture fills exactly that
            // extent.
            sb.append("<a:stretch><a:fillRect/></a:stretch></xdr:blipFill><xdr:spPr><a:xfrm><a:off x=\"0\" y=\"0\"/>")
                    .append("<a:ext cx=\"").append(cx).append("\" cy=\"").append(cy).append("\"/></a:xfrm>")
                    .append("<a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom></xdr:spPr></xdr:pic>")
                    .append("<xdr:clientData/></xdr:oneCellAnchor>");
        }
        return sb.append("</xdr:wsDr>").toString();
    }

    /** Column width in points as the sheet shows it: the written character width back to points. */
    private static double colWidthPt(SheetModel sheet, int col) {
        // Out-of-range or missing widths use the same default column width as PicturePlacer.
        if (sheet.colWidthsPt == null || col < 0 || col >= sheet.colWidthsPt.length) {
            return PicturePlacer.DEFAULT_COL_PT;
        }
        // Character width × 7 + 5 gives pixels, and × 72/96 turns those into points: a character
        // width of 10 gives 75 px, which is 56.25 pt.
        return (XlsxUnits.ptToCharWidth(sheet.colWidthsPt[col]) * 7 + 5) * 72.0 / 96.0;
    }

    /**
     * Runs each height through XlsxUnits.rowHeightPt, exactly as sheetXml writes it, so vertical
     * offsets match the written row height.
     */
    private static double rowHeightPt(SheetModel sheet, int row) {
        if (sheet.rowHeightsPt == null || row < 0 || row >= sheet.rowHeightsPt.length) {
            return PicturePlacer.DEFAULT_ROW_PT;
        }
        return XlsxUnits.rowHeightPt(sheet.rowHeightsPt[row]);
    }

    /**
     * A null extension becomes png, and extensions are lowercased with jpeg folded to jpg, so
     * "JPEG" and "jpg" share one content type.
     */
    private static String ext(SheetImage si) {
        String e = si.ext == null ? "png" : si.ext.toLowerCase(Locale.ROOT);
        return e.equals("jpeg") ? "jpg" : e;
    }

    // ------------------------------------------------------------------
    // Styles
    // ------------------------------------------------------------------

    /** The styles part, built from the distinct fonts, fills, borders, number formats and alignments in use. */
    private static final class Styles {
        /**
         * Dates are written day-first when the order is DAY_FIRST, or when it is UNKNOWN and the
         * locale is not US.
         */
        private final boolean dayFirst;
        /**
         * Each map is keyed by the exact XML fragment, and its value is its insertion index, which
         * becomes its id; LinkedHashMap keeps that order for xml().
         */
        private final Map<String, Integer> fonts = new LinkedHashMap<>();
        private final Map<String, Integer> fills = new LinkedHashMap<>();
        /**
         * Custom number format codes mapped to ids counted from 164 by custom().
         */
        private final Map<String, Integer> numFmts = new LinkedHashMap<>();
        /**
         * Cell formats; a cell's s attribute is its index here.
         */
        private final Map<String, Integer> xfs = new LinkedHashMap<>();

        Styles(WorkbookModel wb) {
            dayFirst = wb.dateOrder == ValueClassifier.DateOrder.DAY_FIRST
                    || wb.dateOrder == ValueClassifier.DateOrder.UNKNOWN && wb.locale != ValueClassifier.Locale.US;
            // Font 0, fills 0 and 1 (none and gray125) and xf 0 are seeded so the defaults the
            // format requires sit at those ids.
            fonts.put(font(DEFAULT_FONT, DEFAULT_FONT_PT, false, false, 0), 0);
            fills.put("<fill><patternFill patternType=\"none\"/></fill>", 0);
            fills.put("<fill><patternFill patternType=\"gray125\"/></fill>", 1);
            xfs.put("<xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\" xfId=\"0\"/>", 0);
        }

        /** Index of the cell format for the cell and its value. */
        int index(SheetModel sheet, CellModel cell, CellValue v) {
            // A null or blank family uses the default font.
            String name = cell.fontFamily == null || cell.fontFamily.isBlank() ? DEFAULT_FONT : cell.fontFamily;
            // Sizes are rounded to half points with a floor of 1: 10.3 becomes 10.5, and a missing
            // or zero size becomes 11.
            double size = cell.fontSizePt > 0 ? Math.max(1, Math.round(cell.fontSizePt * 2) / 2.0) : DEFAULT_FONT_PT;
            // Headers are always bold. A colorRgb of 0 writes no color element.
            int font = id(fonts, font(name, size, cell.bold || cell.header, cell.italic, cell.colorRgb));
            // A negative fillRgb means no fill; otherwise a solid fill with an opaque FF alpha
            // prefix is registered.
            int fill = cell.fillRgb < 0 ? 0 : id(fills, "<fill><patternFill patternType=\"solid\"><fgColor rgb=\"FF"
                    + XlsxUnits.rgbHex(cell.fillRgb) + "\"/><bgColor indexed=\"64\"/></patternFill></fill>");
            // Border ids 0, 1 and 2 refer to the three fixed border entries that xml() writes.
            int border = !cell.bordered || sheet.borders == SheetModel.BORDERS_NONE ? 0
                    : sheet.borders == SheetModel.BORDERS_ROWS ? 2 : 1;
            int numFmt = numFmt(v);
            StringBuilder align = new StringBuilder();
            // Only left, center and right are written; any other value leaves horizontal alignment
            // unset.
            if ("left".equals(cell.align) || "center".equals(cell.align) || "right".equals(cell.align)) {
                align.append(" horizontal=\"").append(cell.align).append('"');
            }
            if (cell.wrap) {
                align.append(" wrapText=\"1\"");
            }
            // readingOrder 2 sets right-to-left reading for every cell on such a sheet.
            if (sheet.rtlBase) {
                align.append(" readingOrder=\"2\"");
            }
            StringBuilder xf = new StringBuilder("<xf numFmtId=\"").append(numFmt).append("\" fontId=\"").append(font)
                    .append("\" fillId=\"").append(fill).append("\" borderId=\"").append(border).append("\" xfId=\"0\"");
            // apply flags are set only for parts that differ from the default id 0.
            xf.append(numFmt != 0 ? " applyNumberFormat=\"1\"" : "").append(font != 0 ? " applyFont=\"1\"" : "")
                    .append(fill != 0 ? " applyFill=\"1\"" : "").append(border != 0 ? " applyBorder=\"1\"" : "");
            if (align.length() > 0) {
                xf.append(" applyAlignment=\"1\"><alignment").append(align).append("/></xf>");
            } else {
                xf.append("/>");
            }
            // Identical xf strings share one index, so cells with equal font, fill, border, format
            // and alignment share one s value.
            return id(xfs, xf.toString());
        }

        private int numFmt(CellValue v) {
            switch (v.kind) {
                // 0.25 gives p = 25, which is whole, so built-in id 9 (0%); 0.125 gives 12.5, so
                // id 10 (0.00%).
                case PERCENT:
                    // 0% for whole percentages, 0.00% otherwise.
                    double p = v.number * 100;
                    return Math.abs(p - Math.rint(p)) < 1e-9 ? 9 : 10;
                // A whole serial is a plain date; a fraction adds hh:mm.
                case DATE:
                    String date = dayFirst ? "dd.mm.yyyy" : "mm/dd/yyyy";
                    return custom(v.number == Math.floor(v.number) ? date : date + " hh:mm");
                // 0.5 gives 43200 s, exactly 720 minutes, so id 20 (h:mm); any leftover seconds
                // choose id 21 (h:mm:ss).
                case TIME:
                    // h:mm, or h:mm:ss when the time has seconds.
                    double sec = v.number * 86400;
                    return Math.abs(sec / 60 - Math.rint(sec / 60)) < 1e-6 ? 20 : 21;
                case CURRENCY:
                    // The symbol is quoted with its own quotes stripped; a suffix symbol gives a
                    // code like #,##0.00 "EUR".
                    String sym = "\"" + (v.currency == null ? "" : v.currency.replace("\"", "")) + "\"";
                    return custom(v.currencyPrefix ? sym + "#,##0.00" : "#,##0.00 " + sym);
                default:
                    return 0;
            }
        }

        /**
         * The first new code gets 164, the next 165, and a repeated code reuses its id.
         */
        private int custom(String code) {
            Integer id = numFmts.get(code);
            if (id == null) {
                id = 164 + numFmts.size();
                numFmts.put(code, id);
            }
            return id;
        }

        /**
         * Builds the font element whose text is both the map key and the written XML, so equal
         * fonts collapse to one id.
         */
        private static String font(String name, double size, boolean bold, boolean italic, int rgb) {
            return "<font>" + (bold ? "<b/>" : "") + (italic ? "<i/>" : "") + "<sz val=\"" + num(size) + "\"/>"
                    + (rgb != 0 ? "<color rgb=\"FF" + XlsxUnits.rgbHex(rgb) + "\"/>" : "")
                    + "<name val=\"" + esc(name) + "\"/></font>";
        }

        /**
         * A new key gets the next free index, which equals its position in insertion order.
         */
        private static int id(Map<String, Integer> map, String key) {
            Integer id = map.get(key);
            if (id == null) {
                id = map.size();
                map.put(key, id);
            }
            return id;
        }

        /**
         * Sections follow the stylesheet schema order; numFmts is left out when no custom format
         * was used.
         */
        String xml() {
            StringBuilder sb = new StringBuilder(XML_HEAD).append("<styleSheet xmlns=\"").append(NS_MAIN).append("\">");
            if (!numFmts.isEmpty()) {
                sb.append("<numFmts count=\"").append(numFmts.size()).append("\">");
                for (Map.Entry<String, Integer> e : numFmts.entrySet()) {
                    sb.append("<numFmt numFmtId=\"").append(e.getValue()).append("\" formatCode=\"")
                            .append(esc(e.getKey())).append("\"/>");
                }
                sb.append("</numFmts>");
            }
            sb.append("<fonts count=\"").append(fonts.size()).append("\">");
            fonts.keySet().forEach(sb::append);
            sb.append("</fonts><fills count=\"").append(fills.size()).append("\">");
            fills.keySet().forEach(sb::append);
            // 0: none, 1: a thin box, 2: thin lines above and below only (row-ruled tables).
            sb.append("</fills><borders count=\"3\"><border><left/><right/><top/><bottom/><diagonal/></border>")
                    .append("<border><left style=\"thin\"><color auto=\"1\"/></left><right style=\"thin\"><color auto=\"1\"/>")
                    .append("</right><top style=\"thin\"><color auto=\"1\"/></top><bottom style=\"thin\"><color auto=\"1\"/>")
                    .append("</bottom><diagonal/></border>")
                    .append("<border><left/><right/><top style=\"thin\"><color auto=\"1\"/></top><bottom style=\"thin\">")
                    .append("<color auto=\"1\"/></bottom><diagonal/></border></borders>")
                    .append("<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/>")
                    .append("</cellStyleXfs><cellXfs count=\"").append(xfs.size()).append("\">");
            // Written in insertion order, so each xf sits at the index index() returned for it.
            xfs.keySet().forEach(sb::append);
            return sb.append("</cellXfs><cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/>")
                    .append("</cellStyles></styleSheet>").toString();
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static void put(ZipOutputStream zip, String name, String xml) throws IOException {
        // Encoded as UTF-8 to match the encoding declared in XML_HEAD.
        putBytes(zip, name, xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Entry names are unique by construction; ZipOutputStream rejects a duplicate name with a
     * ZipException.
     */
    private static void putBytes(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** A number as XML text: whole numbers without a fraction. */
    private static String num(double v) {
        // Whole values under 1e15 lose their fraction, so 12.0 becomes "12"; others use
        // Double.toString, so 0.5 stays "0.5".
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return Long.toString((long) v);
        }
        return Double.toString(v);
    }

    /** Escapes XML text and drops the characters XML 1.0 does not allow. */
    private static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default:
                    if (Character.isHighSurrogate(ch) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
                        sb.append(ch).append(s.charAt(++i));
                    } else if (ch == '\t' || ch == '\n' || ch == '\r'
                            || ch >= 0x20 && ch < 0xFFFE && !Character.isSurrogate(ch)) {
                        sb.append(ch);
                    }
            }
        }
        return sb.toString();
    }
}
