package org.brarilio.tools.commons.pdf2html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkedContentReference;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;

/**
 * Structure-tree reading order for tagged PDFs: each page's marked-content id (MCID) resolves to
 * a reading rank (for the text-run sort) and to a path of structure elements mapped to HTML
 * tags, plus language and alt text. Without a structure tree (or when traversal fails) nothing
 * is recorded and everything keeps paint order.
 */
final class ReadingOrder {

    private static final Logger LOG = Logger.getLogger(ReadingOrder.class.getName());

    /** One mapped structure element on a tag path. */
    static final class Node {
        final String tag;    // HTML tag name of the mapped structure type
        final int id;        // unique per structure element
        final boolean ordered;
        Node(String tag, int id, boolean ordered) {
            this.tag = tag;
            this.id = id;
            this.ordered = ordered;
        }
    }

    /** Resolved tag-path info for one marked-content id. */
    static final class SemTag {
        final Node[] path;   // outermost-first mapped elements (may be empty)
        final String lang;   // effective /Lang inside the tree (may be null)
        final String alt;    // /Alt or actual text of the innermost element, may be null
        SemTag(Node[] path, String lang, String alt) {
            this.path = path;
            this.lang = lang;
            this.alt = alt;
        }
    }

    /** page-keyed so MCIDs of different pages never collide. */
    private final Map<Integer, Map<Integer, Integer>> ranks = new HashMap<>();
    private final Map<Integer, Map<Integer, SemTag>> tags = new HashMap<>();
    /**
     * Keyed by page COS object so structure-tree page references map to 0-based indexes.
     */
    private final Map<Object, Integer> pageIndex = new HashMap<>();
    /**
     * Global counter across pages, so ranks also reflect document order; a value above zero marks
     * the document as tagged.
     */
    private int nextRank = 0;
    private int nextElemId = 1;

    private ReadingOrder() {
    }

    /** Immutable ancestor context threaded through the walk. */
    private static final class Ctx {
        final int page;
        final List<Node> path;
        final String lang;
        final String alt;
        Ctx(int page, List<Node> path, String lang, String alt) {
            this.page = page;
            this.path = path;
            this.lang = lang;
            this.alt = alt;
        }
    }

    private interface Getter {
        String get() throws Exception;
    }

    static ReadingOrder build(PDDocument doc) {
        ReadingOrder ro = new ReadingOrder();
        try {
            PDStructureTreeRoot root = doc.getDocumentCatalog().getStructureTreeRoot();
            if (root == null) {
                return ro;
            }
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                ro.pageIndex.put(doc.getPage(i).getCOSObject(), i);
            }
            // The root context has page -1, so bare MCIDs appear before any element with a /Pg are
            // dropped by record.
            ro.walk(root.getKids(), new Ctx(-1, List.of(), null, null), 0);
        } catch (Exception e) {
            LOG.log(Level.FINE, "structure-tree walk failed; keeping paint order", e);
        }
        return ro;
    }

    boolean isTagged() {
        // A structure tree with no resolvable MCIDs counts as untagged, so the heuristic RTL and
        // list handling applies.
        return nextRank > 0;
    }

    /** Reading rank for a page/MCID pair; unresolved content sorts after all resolved runs. */
    int rank(int page, int mcid) {
        Map<Integer, Integer> m = ranks.get(page);
        Integer r = (m == null || mcid < 0) ? null : m.get(mcid);
        return r == null ? Integer.MAX_VALUE : r;
    }

    SemTag tag(int page, int mcid) {
        Map<Integer, SemTag> m = tags.get(page);
        return (m == null || mcid < 0) ? null : m.get(mcid);
    }

    private void walk(List<Object> kids, Ctx ctx, int depth) {
        // A depth cap of 300 stops cyclic or overly deep /Kids from overflowing the stack; deeper
        // content is simply not recorded.
        if (kids == null || depth > 300) {
            return;  // depth guard against recursive /Kids
        }
        for (Object kid : kids) {
            if (kid instanceof PDStructureElement se) {
                walk(se.getKids(), childCtx(se, ctx), depth + 1);
            } else if (kid instanceof PDMarkedContentReference mcr) {
                // An MCR's own /Pg overrides the inherited page; if it is absent or unknown, the
                // element's page is used.
                record(pageIndexOf(mcr.getPage(), ctx.page), mcr.getMCID(), ctx);
            } else if (kid instanceof Integer mcid) {
                record(ctx.page, mcid, ctx);
            }
            // other kid types are ignored
        }
    }

    private Ctx childCtx(PDStructureElement se, Ctx p) {
        int page = pageIndexOf(se.getPage(), p.page);
        String type = standardType(se);
        // /Lang inherits from ancestors, but alt text does not; each element's own /Alt or
        // ActualText replaces the parent's, even with null.
        String lang = firstNonBlank(safe(se::getLanguage), p.lang);
        String alt = firstNonBlank(safe(se::getAlternateDescription), safe(se::getActualText));
        String tag;
        if ("L".equals(type)) {
            // ordered when the list attributes say so
            tag = isOrderedList(se) ? "ol" : "ul";
        } else {
            tag = htmlTag(type);
        }
        if (tag == null) {
            // Unmapped elements such as Span or Div add no node, but still pass on their page,
            // language and alt text.
            return new Ctx(page, p.path, lang, alt);  // unmapped type: keep the parent's path
        }
        List<Node> path = new ArrayList<>(p.path);
        // Ids come from nextElemId, so they are unique per element even when two elements share a
        // tag; the writer can tell siblings apart.
        path.add(new Node(tag, nextElemId++, "ol".equals(tag)));
        return new Ctx(page, path, lang, alt);
    }

    private int pageIndexOf(PDPage page, int fallback) {
        if (page == null) {
            return fallback;
        }
        Integer i = pageIndex.get(page.getCOSObject());
        return i == null ? fallback : i;
    }

    private void record(int page, int mcid, Ctx ctx) {
        if (page < 0 || mcid < 0) {
            return;
        }
        // First association wins; a later claim of the same MCID on the page is ignored.
        Map<Integer, Integer> rk = ranks.computeIfAbsent(page, k -> new HashMap<>());
        // A duplicate MCID claim keeps its first rank and tag.
        if (rk.containsKey(mcid)) {
            return;
        }
        rk.put(mcid, nextRank++);
        // The path is copied into an array so later siblings cannot change it.
        Node[] path = ctx.path.toArray(new Node[0]);
        tags.computeIfAbsent(page, k -> new HashMap<>())
                .put(mcid, new SemTag(path, ctx.lang, ctx.alt));
    }

    /** Standard type via the role map, falling back to the raw structure type. */
    private static String standardType(PDStructureElement se) {
        try {
            String s = se.getStandardStructureType();
            return s != null ? s : se.getStructureType();
        } catch (Exception e) {
            return safe(se::getStructureType);
        }
    }

    /** Maps standard structure types to HTML tags; null for unmapped types. */
    private static String htmlTag(String type) {
        if (type == null) {
            return null;
        }
        return switch (type) {
            case "H1" -> "h1";
            case "H2" -> "h2";
            case "H3" -> "h3";
            case "H4" -> "h4";
            case "H5" -> "h5";
            case "H6" -> "h6";
            // Generic H has no level, so it maps to h2.
            case "H" -> "h2";
            case "P" -> "p";
            case "LI" -> "li";
            case "BlockQuote" -> "blockquote";
            case "Caption" -> "figcaption";
            case "Figure" -> "figure";
            case "Table" -> "table";
            case "THead" -> "thead";
            case "TBody" -> "tbody";
            case "TFoot" -> "tfoot";
            case "TR" -> "tr";
            case "TH" -> "th";
            case "TD" -> "td";
            default -> null;
        };
    }

    /** Ordered when the first /A attribute with /ListNumbering names a numbered style;
     *  absent or unknown numbering -> unordered. */
    private static boolean isOrderedList(PDStructureElement se) {
        try {
            COSBase a = se.getCOSObject().getDictionaryObject(COSName.A);
            List<COSBase> items = new ArrayList<>();
            if (a instanceof COSArray arr) {
                for (int i = 0; i < arr.size(); i++) {
                    items.add(arr.getObject(i));
                }
            } else if (a != null) {
                items.add(a);
            }
            for (COSBase it : items) {
                if (it instanceof COSDictionary at) {
                    COSBase ln = at.getDictionaryObject(COSName.getPDFName("ListNumbering"));
                    if (ln instanceof COSName n) {
                        String s = n.getName();
                        // Only the first attribute dictionary that carries a ListNumbering name
                        // decides; e.g. /Disc there returns unordered even if a later one says
                        // Decimal.
                        return "Decimal".equals(s) || "UpperRoman".equals(s) || "LowerRoman".equals(s)
                                || "UpperAlpha".equals(s) || "LowerAlpha".equals(s);
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static String safe(Getter g) {
        try {
            return g.get();
        } catch (Exception e) {
            return null;
        }
    }

    private static String firstNonBlank(String a, String b) {
        return a != null && !a.isBlank() ? a : b;
    }
}
