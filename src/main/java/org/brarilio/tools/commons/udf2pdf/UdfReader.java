/*
 * Turns UDF bytes into a UdfDocument model. read treats the input as raw XML when its first
 * non-blank byte is '<'; otherwise it unzips the archive under a running byte cap, falling back to
 * the central directory when the streaming reader fails, and then parseContentXml builds the
 * model. Parsing walks the template element: the content text goes into a Pool addressed by offset
 * and length, named styles and data fields are gathered into a per-call Ctx, and the children of
 * elements become header, footer and body blocks. Paragraph and character attributes are resolved
 * through lookup, which follows resolver links between styles and ends at the root style. Numeric
 * and colour attributes are parsed leniently by num and argb, which fall back to defaults instead
 * of throwing.
 */
package org.brarilio.tools.commons.udf2pdf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.brarilio.tools.commons.UnsupportedFileFormatException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads a UDF/UYAP file — either the raw XML or the zip-packed form —
 * into a {@link UdfDocument}, resolving attribute inheritance and field data.
 */
public class UdfReader {

    /** Default font family when neither the leaf nor resolver/document root names one. */
    public static final String DEFAULT_FAMILY = "Times New Roman";
    /** Default font size in points. */
    public static final double DEFAULT_SIZE = 12.0;

    /**
     * For raw XML the cap is compared with the input length. For archives it bounds the running
     * decompressed total over all entries, which readEntry counts.
     */
    private long maxUnpackedSize = 256L * 1024 * 1024;

    /**
     * @param maxUnpackedSize cap on the total unpacked size in bytes (zip/zipbomb guard)
     */
    public void setMaxUnpackedSize(long maxUnpackedSize) {
        this.maxUnpackedSize = maxUnpackedSize;
    }

    /**
     * Parse a UDF file (raw UTF-8 XML, or a ZIP that contains {@code content.xml}).
     */
    public UdfDocument read(byte[] udf) throws IOException {
        // Raw XML carries no archive metadata, so verificationCode, serial and signed are only set
        // on the zip path below.
        if (isXml(udf)) {
            if (udf.length > maxUnpackedSize) {
                throw new UdfTooLargeException(maxUnpackedSize);
            }
            return parseContentXml(udf);
        }

        // Entry names map to their bytes, and a later entry with a duplicate name replaces an
        // earlier one.
        Map<String, byte[]> entries = unzip(udf);
        byte[] content = entries.get("content.xml");
        if (content == null) {
            throw new UnsupportedFileFormatException("Not a UDF file: no content.xml");
        }
        UdfDocument doc = parseContentXml(content);

        byte[] props = entries.get("documentproperties.xml");
        if (props != null) {
            Map<String, String> p = parseProperties(props);
            doc.verificationCode = p.getOrDefault("uyapdogrulamakodu", "");
            doc.serial = p.getOrDefault("uyapsicil", "");
        }
        // signed depends only on whether an entry named sign.sgn exists; its content is not read.
        doc.signed = entries.containsKey("sign.sgn");
        return doc;
    }

    // ---- container ----------------------------------------------------------

    static boolean isXml(byte[] data) {
        // Skips an optional UTF-8 byte-order mark and then ASCII whitespace, and the data counts
        // as XML only if the next byte is '<'. An empty array, or one holding only a BOM and
        // blanks, returns false and goes down the zip path.
        int i = 0;
        if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
            i = 3; // UTF-8 BOM
        }
        while (i < data.length && (data[i] == ' ' || data[i] == '\t' || data[i] == '\r' || data[i] == '\n')) {
            i++;
        }
        return i < data.length && data[i] == '<';
    }

    private Map<String, byte[]> unzip(byte[] data) throws IOException {
        Map<String, byte[]> out = new HashMap<>();
        // This is a one-element array so that readEntry can add to a single running total shared
        // by every entry. The cap therefore applies to the archive's sum, not to each entry.
        long[] total = { 0 };
        // Set for directory entries too, so an archive holding only directories passes the check
        // below and returns an empty map.
        boolean any = false;

        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data), StandardCharsets.UTF_8)) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                any = true;
                if (e.isDirectory()) {
                    continue;
                }
                out.put(e.getName(), readEntry(zin, total));
            }
        } catch (ZipException e) {
            // The streaming reader failed; fall back to the central directory.
            // An archive that fails there too is reported as not a UDF.
            return unzipByCentralDirectory(data, e);
        }
        if (!any) {
            throw new UnsupportedFileFormatException("Not a UDF file: not a ZIP");
        }
        return out;
    }

    /**
     * Second attempt, reading the entries listed in the archive's central directory rather than
     * walking local headers in stream order. If this also fails, the message and cause come from
     * the earlier streaming error, not from this one.
     */
    private Map<String, byte[]> unzipByCentralDirectory(byte[] data, ZipException streamError) throws IOException {
        // ZipFile needs a file (it reads the central directory from the end), so
        // spill the body to a temp file; the cap is enforced in readEntry.
        Path tmp = Files.createTempFile("udf", ".zip");
        try {
            Files.write(tmp, data);
            Map<String, byte[]> out = new HashMap<>();
            long[] total = { 0 };
            try (ZipFile zf = new ZipFile(tmp.toFile(), StandardCharsets.UTF_8)) {
                Enumeration<? extends ZipEntry> entries = zf.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    if (e.isDirectory()) {
                        continue;
                    }
                    try (InputStream in = zf.getInputStream(e)) {
                        out.put(e.getName(), readEntry(in, total));
                    }
                }
            } catch (ZipException e) {
                throw new UnsupportedFileFormatException("Not a UDF file: " + streamError.getMessage(), streamError);
            }
            // Unlike the streaming path, an archive that holds only directories is rejected here.
            if (out.isEmpty()) {
                throw new UnsupportedFileFormatException("Not a UDF file: not a ZIP");
            }
            return out;
        } finally {
            // Runs on success and on every exception, so the spilled copy never outlives the call.
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * Copies a stream in 64 KiB chunks while adding each chunk's size to the shared total.
     */
    private byte[] readEntry(InputStream in, long[] total) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[65536];
        int n;
        // The total is checked before each chunk is copied, so a chunk that crosses the cap is
        // never written to the buffer. Example with a 100-byte cap: chunks of 60 and 60 bring the
        // total to 120, and the exception is thrown before the second chunk is stored.
        while ((n = in.read(b)) > 0) {
            total[0] += n;
            if (total[0] > maxUnpackedSize) {
                throw new UdfTooLargeException(maxUnpackedSize);
            }
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    // ---- XML / DOM plumbing -------------------------------------------------

    private static Document parseXml(byte[] xml) throws IOException {
        // An IOException passes through unchanged. Any other failure, including a malformed
        // document, becomes UnsupportedFileFormatException carrying the parser's message.
        try {
            // Hardened: a template is self-contained and untrusted, so no DTD
            // fetch, entity expansion or external access (XXE/billion-laughs).
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            f.setValidating(false);
            f.setExpandEntityReferences(false);
            f.setXIncludeAware(false);
            f.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            f.setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(null);
            // Never let the parser resolve an external/network entity.
            b.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            try (InputStream in = new ByteArrayInputStream(xml)) {
                return b.parse(in);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnsupportedFileFormatException("Not a UDF file: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the first direct child element with the given tag, not a deeper descendant. A null
     * parent yields null, so calls chain across optional elements, as in child(props, ...) when
     * props is absent.
     */
    private static Element child(Element el, String tag) {
        if (el == null) {
            return null;
        }
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Returns direct element children in document order, all of them when tag is null. A null
     * parent gives an empty list, so loops over optional sections simply do nothing.
     */
    private static List<Element> elements(Element el, String tag) {
        List<Element> out = new ArrayList<>();
        if (el == null) {
            return out;
        }
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) {
                out.add((Element) n);
            }
        }
        return out;
    }

    /**
     * Maps attribute names to values, giving an empty map for a null element, so callers can use
     * get and getOrDefault without null checks.
     */
    private static Map<String, String> attrs(Element el) {
        Map<String, String> m = new LinkedHashMap<>();
        if (el == null) {
            return m;
        }
        NamedNodeMap a = el.getAttributes();
        for (int i = 0; i < a.getLength(); i++) {
            m.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
        }
        return m;
    }

    /**
     * Reads the entry elements under a properties root into a map from key to trimmed text. A
     * duplicate key keeps its last value, and a different root or an IOException from parsing
     * leaves the map empty.
     */
    private static Map<String, String> parseProperties(byte[] xml) {
        Map<String, String> out = new HashMap<>();
        try {
            Element root = parseXml(xml).getDocumentElement();
            if (root == null || !root.getTagName().equals("properties")) {
                return out;
            }
            for (Element e : elements(root, "entry")) {
                out.put(e.getAttribute("key"), e.getTextContent().trim());
            }
        } catch (IOException ignored) {
            // documentproperties.xml is optional metadata
        }
        return out;
    }

    // ---- content.xml --------------------------------------------------------

    static final class Ctx {
        /**
         * Per-document parse state, created fresh in each parseContentXml call, so numbering never
         * carries over between documents. text is the content pool, styles maps style names to
         * their attributes, lists holds numbering counters per ListId, and data maps field names
         * to their values.
         */
        Pool text;
        Map<String, Map<String, String>> styles = new HashMap<>();
        String rootResolver;
        Map<String, List<Integer>> lists = new HashMap<>();
        Map<String, String> data = new HashMap<>();

        private Ctx() {
        }
    }

    /**
     * Only the template root is required; every other section is optional. Styles, data and the
     * root resolver are loaded into ctx before any element is walked, because paragraph and table
     * parsing look them up.
     */
    UdfDocument parseContentXml(byte[] xml) throws IOException {
        Element template = parseXml(xml).getDocumentElement();
        if (template == null || !template.getTagName().equals("template")) {
            throw new UnsupportedFileFormatException("Not a UDF file: no <template>");
        }

        Ctx ctx = new Ctx();
        Element content = child(template, "content");
        // A missing content element gives an empty pool, so every text slice comes back empty.
        ctx.text = new Pool(content == null ? "" : content.getTextContent());
        for (Element s : elements(child(template, "styles"), "style")) {
            Map<String, String> a = attrs(s);
            // Styles without a name are dropped, since no resolver could reach them.
            if (!a.getOrDefault("name", "").isEmpty()) {
                ctx.styles.put(a.get("name"), a);
            }
        }
        for (Element d : elements(child(template, "data"), null)) {
            // Each data child is keyed by its tag name; field leaves look their values up through
            // their fieldName attribute.
            ctx.data.put(d.getTagName(), d.getTextContent());
        }
        Element elementsEl = child(template, "elements");
        String rr = elementsEl == null ? "" : elementsEl.getAttribute("resolver");
        // An absent or empty resolver attribute on elements falls back to hvl-default, the style
        // that lookup consults last.
        ctx.rootResolver = rr.isEmpty() ? "hvl-default" : rr;

        UdfDocument doc = new UdfDocument();
        doc.formatId = template.getAttribute("format_id");
        Element props = child(template, "properties");
        // A missing properties or pageFormat element yields an empty map, so pageFormat returns
        // its defaults.
        doc.page = pageFormat(attrs(child(props, "pageFormat")));

        Map<String, String> bg = attrs(child(props, "bgImage"));
        if (!bg.getOrDefault("bgImageData", "").isEmpty()) {
            UdfDocument.Background b = new UdfDocument.Background();
            b.data = base64(bg.get("bgImageData"));
            b.top = num(bg.get("bgImageUpMargin"), 0);
            // Accept the misspelled "bgImageRigtMargin" as well as the corrected name.
            b.right = num(bg.containsKey("bgImageRigtMargin") ? bg.get("bgImageRigtMargin")
                    : bg.get("bgImageRightMargin"), 0);
            b.bottom = num(bg.get("bgImageBottomMargin"), 0);
            b.left = num(bg.get("bgImageLeftMargin"), 0);
            // The background is kept only when its data decoded as base64; malformed data leaves
            // doc.background unset.
            if (b.data != null) {
                doc.background = b;
            }
        }

        Element webId = child(template, "webID");
        // Whitespace runs inside the id collapse to one space, and the ends are trimmed; for
        // example, ' A\n B ' becomes 'A B'.
        doc.webId = webId == null ? "" : webId.getAttribute("id").replaceAll("\\s+", " ").trim();

        // Direct children of elements become header, footer or body blocks in document order. If
        // there are several headers or footers, the last one wins.
        for (Element el : elements(elementsEl, null)) {
            String tag = el.getTagName();
            if (tag.equals("header") || tag.equals("footer")) {
                UdfDocument.Band band = new UdfDocument.Band();
                blocks(el, ctx, band.blocks);
                // Fractional values are floored, and anything below 1 or unparsable becomes 1; for
                // example, '2.7' gives 2 and '0' gives 1.
                band.startPage = Math.max(1, (int) Math.floor(num(el.getAttribute("startPage"), 1)));
                band.pageNumber = pageNumber(attrs(el));
                if (tag.equals("header")) {
                    doc.header = band;
                } else {
                    doc.footer = band;
                }
            } else {
                // block ignores tags other than paragraph, table and page-break.
                block(el, ctx, doc.body);
            }
        }
        return doc;
    }

    private static UdfDocument.PageFormat pageFormat(Map<String, String> a) {
        UdfDocument.PageFormat p = new UdfDocument.PageFormat();
        double[] size;
        // An absent mediaSizeName takes the default branch, the same as '1'.
        switch (a.getOrDefault("mediaSizeName", "1")) {
            case "2":
                size = new double[] { 419.53, 595.28 };
                break;
            case "3":
                size = new double[] { 612.0, 792.0 };
                break;
            case "4":
                size = new double[] { 612.0, 1008.0 };
                break;
            case "0":
                size = new double[] { 841.89, 1190.55 };
                break;
            default:
                size = new double[] { 595.28, 841.89 }; // 1 = A4, and the fallback
        }
        // Orientation '0' swaps width and height, so the default 595.28 by 841.89 becomes 841.89
        // by 595.28. Any other value, or none, keeps the pair.
        if ("0".equals(a.get("paperOrientation"))) {
            size = new double[] { size[1], size[0] };
        }
        p.width = size[0];
        p.height = size[1];
        // Missing or unparsable margins default to 70.87, and the header and footer offsets
        // default to 20.
        p.top = num(a.get("topMargin"), 70.87);
        p.right = num(a.get("rightMargin"), 70.87);
        p.bottom = num(a.get("bottomMargin"), 70.87);
        p.left = num(a.get("leftMargin"), 70.87);
        p.headerOffset = num(a.get("headerFOffset"), 20);
        p.footerOffset = num(a.get("footerFOffset"), 20);
        return p;
    }

    private static UdfDocument.PageNumber pageNumber(Map<String, String> a) {
        String spec = a.get("pageNumber-spec");
        // Without a spec, the band shows no page number.
        if (spec == null || spec.isEmpty()) {
            return null;
        }
        UdfDocument.PageNumber pn = new UdfDocument.PageNumber();
        pn.spec = spec;
        // Alignment comes from the spec's suffix: _8 or _08 gives LEFT, _40 gives CENTER, and
        // anything else RIGHT. For example, 'x_08' is LEFT and 'x_4' is RIGHT.
        pn.align = spec.matches(".*_0?8$") ? UdfDocument.Align.LEFT
                : spec.matches(".*_40$") ? UdfDocument.Align.CENTER : UdfDocument.Align.RIGHT;
        String face = a.get("pageNumber-fontFace");
        pn.family = (face == null || face.isEmpty()) ? "Arial" : face;
        pn.size = num(a.get("pageNumber-fontSize"), 11);
        pn.bold = "true".equals(a.get("pageNumber-fontBold"));
        pn.italic = "true".equals(a.get("pageNumber-fontItalic"));
        double[] c = argb(a.get("pageNumber-color"));
        // A colour that is missing, unparsable or rejected by argb becomes black.
        pn.color = c == null ? new double[] { 0, 0, 0 } : c;
        pn.before = a.getOrDefault("pageNumber-foreStr", "");
        pn.after = a.getOrDefault("pageNumber-afterStr", "");
        pn.separator = a.getOrDefault("pageNumber-seperator", "");
        // The start number is floored and clamped to at least 1, in the same way as startPage.
        pn.start = Math.max(1, (int) Math.floor(num(a.get("pageNumber-pageStartNumStr"), 1)));
        return pn;
    }

    private void blocks(Element container, Ctx ctx, List<UdfDocument.Block> out) {
        for (Element el : elements(container, null)) {
            block(el, ctx, out);
        }
    }

    /**
     * Appends the blocks for one element to out. A paragraph or a table adds one block, a
     * page-break adds a PageBreak followed by its filtered nested blocks, and any other tag adds
     * nothing.
     */
    private void block(Element el, Ctx ctx, List<UdfDocument.Block> out) {
        switch (el.getTagName()) {
            case "paragraph": {
                out.add(paragraph(el, ctx));
                break;
            }
            case "table": {
                out.add(table(el, ctx));
                break;
            }
            case "page-break": {
                // Blocks nested in a page-break follow the break; paragraphs
                // holding only blank text are dropped.
                out.add(new UdfDocument.PageBreak());
                List<UdfDocument.Block> inner = new ArrayList<>();
                blocks(el, ctx, inner);
                for (UdfDocument.Block b : inner) {
                    // A paragraph is dropped when none of its runs is an image, a tab or non-blank
                    // text. A paragraph with no runs at all is dropped too, since anyMatch on an
                    // empty stream is false.
                    if (b instanceof UdfDocument.Paragraph && !((UdfDocument.Paragraph) b).runs.stream()
                            .anyMatch(r -> r.kind != UdfDocument.RunKind.TEXT || !r.text.trim().isEmpty())) {
                        continue;
                    }
                    out.add(b);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Style resolution: hop resolver-by-resolver through the style graph for each
     * attribute set, then fall back to the style named by ctx.rootResolver.
     */
    private static String lookup(Ctx ctx, Map<String, String> attrs, String key, List<Map<String, String>> fallbacks) {
        // Each set is tried in order, with its own seen set, so a resolver cycle such as s1 to s2
        // to s1 ends that chain without looping. Example: a leaf without size whose resolver s1
        // points to s2 with size 14 returns 14 before the paragraph fallback is tried. Empty
        // values count as absent inside the chains, but the root style's value is returned as it
        // is: possibly empty, and null when the root style or the key is missing.
        List<Map<String, String>> sets = new ArrayList<>();
        sets.add(attrs);
        sets.addAll(fallbacks);
        for (Map<String, String> set : sets) {
            Set<String> seen = new HashSet<>();
            Map<String, String> a = set;
            while (a != null) {
                String v = a.get(key);
                if (v != null && !v.isEmpty()) {
                    return v;
                }
                String r = a.get("resolver");
                if (r == null || r.isEmpty() || seen.contains(r)) {
                    break;
                }
                seen.add(r);
                a = ctx.styles.get(r);
            }
        }
        Map<String, String> root = ctx.styles.get(ctx.rootResolver);
        return root == null ? null : root.get(key);
    }

    private UdfDocument.Paragraph paragraph(Element el, Ctx ctx) {
        Map<String, String> a = attrs(el);
        List<Map<String, String>> none = List.of();
        UdfDocument.Paragraph p = new UdfDocument.Paragraph();

        // Alignment codes are 1 CENTER, 2 RIGHT and 3 JUSTIFY; anything else, including a missing
        // value, is LEFT. Values are floored first, so '2.9' gives RIGHT.
        int al = (int) Math.floor(num(lookup(ctx, a, "Alignment", none), 0));
        p.align = al == 1 ? UdfDocument.Align.CENTER
                : al == 2 ? UdfDocument.Align.RIGHT : al == 3 ? UdfDocument.Align.JUSTIFY : UdfDocument.Align.LEFT;
        p.leftIndent = num(lookup(ctx, a, "LeftIndent", none), 0);
        p.rightIndent = num(lookup(ctx, a, "RightIndent", none), 0);
        p.firstLineIndent = num(lookup(ctx, a, "FirstLineIndent", none), 0);
        p.hanging = num(lookup(ctx, a, "Hanging", none), 0);
        p.spaceAbove = num(lookup(ctx, a, "SpaceAbove", none), 0);
        p.spaceBelow = num(lookup(ctx, a, "SpaceBelow", none), 0);
        // Negative line spacing is clamped to 0.
        p.lineSpacing = Math.max(0, num(lookup(ctx, a, "LineSpacing", none), 0));
        // The paragraph's own TabSet wins even when empty; otherwise it is
        // taken from the resolver styles.
        String tabAttr = a.containsKey("TabSet") ? a.get("TabSet") : lookup(ctx, a, "TabSet", none);
        // tabsSet records that a TabSet value was found at all, even an empty one that yields no
        // stops.
        p.tabsSet = tabAttr != null;
        p.tabs.addAll(tabSet(tabAttr));
        // listOf updates the shared counters in ctx, so paragraphs must be parsed in document
        // order for the numbering to come out right.
        p.list = listOf(a, ctx);
        // This paragraph-level font is overwritten below by each text leaf's style.
        p.font = charStyle(ctx, a, none);

        List<Leaf> leaves = new ArrayList<>();
        for (Element leaf : elements(el, null)) {
            // A missing startOffset defaults to -1, so a leaf without an offset, or with a zero or
            // missing length, never produces runs.
            int start = (int) Math.floor(num(leaf.getAttribute("startOffset"), -1));
            int length = (int) Math.floor(num(leaf.getAttribute("length"), 0));
            if (start >= 0 && length > 0) {
                leaves.add(new Leaf(leaf, start, length));
            }
        }
        // Runs follow the order of offsets in the content text, not the order of the elements.
        // List.sort is stable, so leaves with equal offsets keep their element order.
        leaves.sort((x, y) -> Integer.compare(x.start(), y.start()));

        for (Leaf l : leaves) {
            Map<String, String> la = attrs(l.el());
            // A leaf's own attributes and resolver chain are tried first, then the paragraph's
            // attributes and chain, and finally the root style.
            UdfDocument.Style style = charStyle(ctx, la, List.of(a));
            if (l.el().getTagName().equals("image")) {
                // An image leaf with missing or malformed data adds no run, but it is still kept
                // out of the text path by the continue below.
                byte[] data = la.getOrDefault("imageData", "").isEmpty() ? null
                        : base64(la.get("imageData"));
                if (data != null) {
                    UdfDocument.Run r = new UdfDocument.Run();
                    r.kind = UdfDocument.RunKind.IMAGE;
                    r.data = data;
                    r.width = num(la.get("width"), 0);
                    r.height = num(la.get("height"), 0);
                    r.style = style;
                    p.runs.add(r);
                }
                continue;
            }
            String s = ctx.text.slice(l.start(), l.length());
            // For a field leaf with a matching data entry, the data value replaces the sliced
            // text. Without a match, the slice from the content pool is used.
            String value = l.el().getTagName().equals("field") ? ctx.data.get(la.getOrDefault("fieldName", ""))
                    : null;
            if (value != null) {
                // Trims the value and turns each line break, together with its surrounding
                // whitespace, into one space; for example, ' A \n  B ' becomes 'A B'.
                s = value.strip().replaceAll("\\s*\\R\\s*", " ");
            }
            StringBuilder part = new StringBuilder();
            // Iterating one position past the end with a sentinel tab flushes the last piece
            // through the same branch. Example: 'a\tb' gives TEXT 'a', TAB, TEXT 'b', while a lone
            // '\t' gives only one TAB, because empty pieces are skipped and the sentinel adds no
            // TAB.
            for (int i = 0; i <= s.length(); i++) {
                char c = i < s.length() ? s.charAt(i) : '\t';
                if (c == '\t') {
                    // Newlines, zero-width spaces and object replacement characters are removed
                    // from each piece, and a piece left empty adds no run.
                    String t = part.toString().replaceAll("[\\n\\u200B\\uFFFC]", "");
                    if (!t.isEmpty()) {
                        UdfDocument.Run r = new UdfDocument.Run();
                        r.kind = UdfDocument.RunKind.TEXT;
                        r.text = t;
                        r.style = style;
                        p.runs.add(r);
                    }
                    part.setLength(0);
                    if (i < s.length()) {
                        UdfDocument.Run r = new UdfDocument.Run();
                        r.kind = UdfDocument.RunKind.TAB;
                        r.style = style;
                        p.runs.add(r);
                    }
                } else {
                    part.append(c);
                }
            }
            // After the loop, p.font holds the style of the last text leaf in offset order; image
            // leaves never change it.
            p.font = style;
        }
        return p;
    }

    /**
     * Every attribute goes through lookup with the same fallbacks, and each boolean is true only
     * for the exact string 'true'.
     */
    private static UdfDocument.Style charStyle(Ctx ctx, Map<String, String> attrs,
            List<Map<String, String>> fallbacks) {
        UdfDocument.Style s = new UdfDocument.Style();
        String family = lookup(ctx, attrs, "family", fallbacks);
        // An empty or unresolved family becomes DEFAULT_FAMILY, and a missing or unparsable size
        // becomes DEFAULT_SIZE.
        s.family = (family == null || family.isEmpty()) ? DEFAULT_FAMILY : family;
        s.size = num(lookup(ctx, attrs, "size", fallbacks), DEFAULT_SIZE);
        s.bold = "true".equals(lookup(ctx, attrs, "bold", fallbacks));
        s.italic = "true".equals(lookup(ctx, attrs, "italic", fallbacks));
        s.underline = "true".equals(lookup(ctx, attrs, "underline", fallbacks));
        s.strike = "true".equals(lookup(ctx, attrs, "strikethrough", fallbacks));
        s.sub = "true".equals(lookup(ctx, attrs, "subscript", fallbacks));
        s.sup = "true".equals(lookup(ctx, attrs, "superscript", fallbacks));
        double[] fg = argb(lookup(ctx, attrs, "foreground", fallbacks));
        s.color = fg == null ? new double[] { 0, 0, 0 } : fg;
        double[] bg = argb(lookup(ctx, attrs, "background", fallbacks));
        // Pure white counts as no background, the same as a missing or rejected colour.
        s.background = (bg == null || (bg[0] == 1 && bg[1] == 1 && bg[2] == 1)) ? null : bg;
        return s;
    }

    /**
     * Parses comma-separated stops and returns them sorted by position. Example: '100:1:2,50'
     * gives a LEFT stop at 50 with leader 0, then a RIGHT stop at 100 with leader 2. An empty
     * token, or one whose position does not parse, adds nothing.
     */
    private static List<UdfDocument.TabStop> tabSet(String v) {
        List<UdfDocument.TabStop> out = new ArrayList<>();
        if (v == null || v.isEmpty()) {
            return out;
        }
        for (String t : v.split(",", -1)) {
            // Tokens are "position:alignment:leader"; unparsable positions are skipped.
            String[] f = t.split(":", -1);
            double pos = num(f[0], Double.NaN);
            if (Double.isNaN(pos)) {
                continue;
            }
            UdfDocument.TabStop ts = new UdfDocument.TabStop();
            ts.pos = pos;
            String al = f.length > 1 ? f[1] : "";
            // Alignment codes are 1 RIGHT, 2 CENTER and 4 DECIMAL; anything else is LEFT.
            ts.align = al.equals("1") ? UdfDocument.TabAlign.RIGHT
                    : al.equals("2") ? UdfDocument.TabAlign.CENTER
                            : al.equals("4") ? UdfDocument.TabAlign.DECIMAL : UdfDocument.TabAlign.LEFT;
            ts.leader = (int) Math.floor(num(f.length > 2 ? f[2] : null, 0));
            out.add(ts);
        }
        out.sort((x, y) -> Double.compare(x.pos, y.pos));
        return out;
    }

    /**
     * Marker characters for each BulletType; an unknown or missing type falls back to the round
     * bullet in listOf.
     */
    private static final Map<String, String> BULLETS = Map.of(
            "BULLET_TYPE_ELLIPSE", "•",
            "BULLET_TYPE_RECTANGLE", "■",
            "BULLET_TYPE_ARROW", "►",
            "BULLET_TYPE_DIAMOND", "◆",
            "BULLET_TYPE_DIAMOND_2", "◊",
            "BULLET_TYPE_TRIANGLE", "▲",
            "BULLET_TYPE_RECTANGLE_D", "□");

    /**
     * Returns null for a paragraph that is not in a list. When both flags are set, Bulleted wins
     * and leaves the counters untouched, so bullets placed between numbered items do not disturb
     * the count.
     */
    private static UdfDocument.ListMark listOf(Map<String, String> a, Ctx ctx) {
        boolean numbered = "true".equals(a.get("Numbered"));
        boolean bulleted = "true".equals(a.get("Bulleted"));
        if (!numbered && !bulleted) {
            return null;
        }
        UdfDocument.ListMark m = new UdfDocument.ListMark();
        // ListLevel is floored and kept at least 1. A missing ListId is treated as '0', so all
        // such paragraphs share one counter list.
        m.level = Math.max(1, (int) Math.floor(num(a.get("ListLevel"), 1)));
        String id = a.getOrDefault("ListId", "");
        if (id.isEmpty()) {
            id = "0";
        }
        if (bulleted) {
            m.marker = BULLETS.getOrDefault(a.getOrDefault("BulletType", ""), "•");
            return m;
        }
        // Counters are kept as (level, count) pairs in ascending level order;
        // a level without a pair has a count of 0.
        List<Integer> counters = ctx.lists.computeIfAbsent(id, k -> new ArrayList<>());
        // Pairs whose level is above the current one are removed, which closes deeper levels.
        // Example for levels 1, 1, 2, 1: the list goes [1,1], then [1,2], then [1,2,2,1]; the last
        // paragraph pops the pair (2,1) and raises the level-1 count, giving [1,3].
        while (!counters.isEmpty() && counters.get(counters.size() - 2).intValue() > m.level) {
            counters.remove(counters.size() - 1);
            counters.remove(counters.size() - 1);
        }
        // At the same level as the last pair, that count continues. Otherwise, on an empty list or
        // a deeper level, a new pair starts at 1.
        if (!counters.isEmpty() && counters.get(counters.size() - 2).intValue() == m.level) {
            counters.set(counters.size() - 1, counters.get(counters.size() - 1) + 1);
        } else {
            counters.add(m.level);
            counters.add(1);
        }

        String type = a.getOrDefault("NumberType", "");
        if (type.isEmpty()) {
            type = "NUMBER_TYPE_NUMBER_DOT";
        }
        // Sub-levels cycle number, letter, roman for NUMBER_TYPE_NUMBER*.
        if (type.contains("NUMBER_TYPE_NUMBER") && m.level > 1) {
            // With the default type, level 2 labels use small letters such as 'a.', level 3 uses
            // small roman numerals such as 'i.', and level 4 goes back to numbers. Types without
            // NUMBER_TYPE_NUMBER are used unchanged at every level.
            String[] by = { "", "NUMBER_TYPE_CHAR_SMALL", "NUMBER_TYPE_ROMAN_SMALL" };
            String r = by[(m.level - 1) % 3];
            type = type.replaceFirst("NUMBER_TYPE_NUMBER", r.isEmpty() ? "NUMBER_TYPE_NUMBER" : r);
        }
        // The label uses the count in the last pair, which after the update belongs to the current
        // level.
        m.marker = numberLabel(counters.get(counters.size() - 1), type);
        return m;
    }

    /**
     * The suffix is ')' when the type contains PARENTHESIS and '.' otherwise. The first matching
     * style among CHAR_SMALL, CHAR_BIG, ROMAN_SMALL and ROMAN_BIG wins, else plain digits are
     * used. Example: 3 with a type containing ROMAN_BIG and PARENTHESIS gives 'III)'.
     */
    static String numberLabel(int n, String type) {
        String close = type.contains("PARENTHESIS") ? ")" : ".";
        String s = String.valueOf(n);
        if (type.contains("CHAR_SMALL")) {
            s = letters(n).toLowerCase();
        } else if (type.contains("CHAR_BIG")) {
            s = letters(n);
        } else if (type.contains("ROMAN_SMALL")) {
            s = roman(n).toLowerCase();
        } else if (type.contains("ROMAN_BIG")) {
            s = roman(n);
        }
        return s + close;
    }

    /**
     * Bijective base 26: 1 is A, 26 is Z, 27 is AA and 28 is AB. Tracing 27: (27-1)%26 is 0,
     * giving A, and k becomes 1, which gives another A. Zero or negative n gives an empty string.
     */
    private static String letters(int n) {
        StringBuilder s = new StringBuilder();
        for (int k = n; k > 0; k = (k - 1) / 26) {
            s.insert(0, (char) ('A' + (k - 1) % 26));
        }
        return s.toString();
    }

    /**
     * Greedy subtraction over values that include the subtractive pairs; for example, 1994 takes
     * M, CM, XC and IV to give MCMXCIV. Zero or negative n gives an empty string.
     */
    private static String roman(int n) {
        int[] v = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
        String[] c = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < v.length; i++) {
            while (n >= v[i]) {
                s.append(c[i]);
                n -= v[i];
            }
        }
        return s.toString();
    }

    private UdfDocument.Table table(Element el, Ctx ctx) {
        Map<String, String> a = attrs(el);
        UdfDocument.Table t = new UdfDocument.Table();
        // Column weights for the table, or null when absent or malformed.
        t.columns = weights(a.get("columnSpans"));
        String border = a.getOrDefault("border", "");
        // An absent or empty border attribute defaults to borderCell.
        t.border = border.isEmpty() ? "borderCell" : border;
        for (Element r : elements(el, "row")) {
            UdfDocument.Row row = new UdfDocument.Row();
            // getAttribute returns an empty string when the attribute is absent, so height
            // defaults to 0 and the row's columns to null.
            row.height = num(r.getAttribute("height"), 0);
            row.columns = weights(r.getAttribute("columnSpans"));
            for (Element c : elements(r, "cell")) {
                Map<String, String> ca = attrs(c);
                // Accept both "colspan" and "colSpan"; invalid values count as 1.
                UdfDocument.Cell cell = new UdfDocument.Cell();
                // For example, '2.5' gives 2, while '0', '-1' or a missing value gives 1.
                cell.colspan = Math.max(1,
                        (int) Math.floor(num(ca.containsKey("colspan") ? ca.get("colspan") : ca.get("colSpan"), 1)));
                String va = ca.getOrDefault("align", "");
                // Only vcenter and bottom are recognised; anything else is TOP.
                cell.valign = va.equals("vcenter") ? UdfDocument.VAlign.MIDDLE
                        : va.equals("bottom") ? UdfDocument.VAlign.BOTTOM : UdfDocument.VAlign.TOP;
                // Without "fillColor" the fill comes from the ARGB "background" attribute.
                double[] f = argb(ca.containsKey("fillColor") ? ca.get("fillColor") : ca.get("background"));
                // Pure white counts as no fill, the same as a missing or rejected colour.
                cell.fill = (f == null || (f[0] == 1 && f[1] == 1 && f[2] == 1)) ? null : f;
                String cb = ca.getOrDefault("border", "");
                cell.border = cb.isEmpty() ? null : cb;
                // borderSpec is null when the attribute is absent; when present but unparsable, it
                // becomes 15.
                cell.borderSpec = ca.containsKey("borderSpec") ? (int) Math.floor(num(ca.get("borderSpec"), 15)) : null;
                cell.borderWidth = num(ca.get("borderWidth"), 0.5);
                double[] bc = argb(ca.get("borderColor"));
                cell.borderColor = bc == null ? new double[] { 0, 0, 0 } : bc;
                String bs = ca.getOrDefault("borderStyle", "");
                // The borderStyle- prefix is removed, so 'borderStyle-dashed' gives 'dashed'. A
                // value left empty after removal gives solid.
                cell.borderStyle = (bs.replace("borderStyle-", "").isEmpty()) ? "solid"
                        : bs.replace("borderStyle-", "");
                // Cell contents go through the same block dispatch, so nested tables and
                // page-breaks are parsed recursively.
                blocks(c, ctx, cell.blocks);
                row.cells.add(cell);
            }
            t.rows.add(row);
        }
        return t;
    }

    /**
     * Example: '1,2,1' gives {1,2,1}. A single zero, negative or unparsable entry, as in '1,,2',
     * makes the whole result null.
     */
    private static double[] weights(String v) {
        if (v == null || v.isEmpty()) {
            return null;
        }
        String[] f = v.split(",", -1);
        double[] w = new double[f.length];
        for (int i = 0; i < f.length; i++) {
            w[i] = num(f[i], 0);
            if (!(w[i] > 0)) {
                return null; // malformed span list
            }
        }
        return w;
    }

    /**
     * Content text addressed by offset and length. Once the text contains
     * surrogate pairs, offsets count code points rather than UTF-16 units.
     */
    private static final class Pool {
        private final String s;
        private final boolean surrogates;

        /**
         * Scans once for any surrogate; text without one uses the simpler UTF-16 slicing path.
         */
        Pool(String s) {
            this.s = s;
            boolean sur = false;
            for (int i = 0; i < s.length() && !sur; i++) {
                sur = Character.isSurrogate(s.charAt(i));
            }
            this.surrogates = sur;
        }

        String slice(int start, int length) {
            if (!surrogates) {
                // A start at or past the end gives an empty string, and the end is clipped; for
                // example, on 'abc', slice(1,10) is 'bc'.
                return start >= s.length() ? "" : s.substring(start, Math.min(s.length(), start + length));
            }
            // Example: for text made of 'a', one supplementary character and 'b', slice(2,1)
            // returns 'b'. The supplementary character counts as one code point even though it
            // takes two chars.
            int cps = s.codePointCount(0, s.length());
            if (start >= cps) {
                return "";
            }
            int b = s.offsetByCodePoints(0, start);
            int e = s.offsetByCodePoints(b, Math.min(length, cps - start));
            return s.substring(b, e);
        }
    }

    /**
     * Matches, only at the start of the string, leading whitespace, an optional sign, digits with
     * an optional fraction or a bare fraction, and an optional exponent.
     */
    private static final Pattern NUMBER = Pattern.compile("^\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    /**
     * Matches an optional sign and digits at the start, after any leading whitespace; argb uses it
     * for colour values.
     */
    private static final Pattern INTEGER = Pattern.compile("^\\s*[-+]?\\d+");

    /**
     * Permissive numeric parse: first numeric token ("7.5cm" -> 7.5, ",5" -> 0.5,
     * "1.5.2" -> 1.5), falling back to the default instead of raising.
     */
    static double num(String v, double d) {
        if (v == null || v.isEmpty()) {
            return d;
        }
        // Only the first comma becomes a decimal point before matching. A value that starts with
        // letters, such as 'cm5', gives the default, and so does an overflowing token such as
        // '1e999', which parses to infinity.
        Matcher m = NUMBER.matcher(v.replaceFirst(",", "."));
        if (!m.find()) {
            return d;
        }
        try {
            double n = Double.parseDouble(m.group().trim());
            return Double.isFinite(n) ? n : d;
        } catch (NumberFormatException e) {
            return d;
        }
    }

    /**
     * Colour from the leading integer of an ARGB value packed into 32 bits.
     * Plain integers 0..0xFFFFFF are taken as RGB; otherwise the value is read
     * unsigned and an alpha byte of 0 means no colour.
     */
    static double[] argb(String v) {
        if (v == null || v.isEmpty()) {
            return null;
        }
        Matcher m = INTEGER.matcher(v);
        if (!m.find()) {
            return null;
        }
        long n;
        try {
            n = Long.parseLong(m.group().trim().replace("+", ""));
        } catch (NumberFormatException e) {
            return null; // integer itself overflows: not a color
        }
        // Only the low 32 bits are used. Example: '16711680' is 0xFF0000 with alpha 0 but lies
        // within 0..0xFFFFFF, so it gives red (1,0,0). '-16777216' is 0xFF000000 with alpha 255,
        // which gives black. '4294967296' masks to 0 with alpha 0 and lies outside the RGB range,
        // so it gives null.
        long u = n & 0xFFFFFFFFL;
        long a = u >>> 24;
        double[] rgb = { ((u >> 16) & 0xFF) / 255.0, ((u >> 8) & 0xFF) / 255.0, (u & 0xFF) / 255.0 };
        if (a == 0 && n >= 0 && n <= 0xFFFFFFL) {
            return rgb;
        }
        return a == 0 ? null : rgb;
    }

    /** Standard base64 with whitespace removed; null if malformed. */
    private static byte[] base64(String s) {
        try {
            // All whitespace is removed first, so line-wrapped data still decodes. An invalid
            // character or length makes the result null.
            return Base64.getDecoder().decode(s.replaceAll("\\s+", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
