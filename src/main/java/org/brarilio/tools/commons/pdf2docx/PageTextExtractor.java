package org.brarilio.tools.commons.pdf2docx;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkedContentReference;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.brarilio.tools.commons.misc.StructMcidClaims;

/** Reads one PDF page into a {@link PageExtract} for the Word layout. */
final class PageTextExtractor {

    private static final Logger LOG = Logger.getLogger(PageTextExtractor.class.getName());
    static final int MAX_STRUCT_DEPTH = 1000;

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

    /**
     * Per-page structure-role index, built lazily once per document from the
     * structure-tree root. Applying it to a page yields the structure type for
     * every marked-content id claimed by the tree.
     */
    static final class StructIndex {
        private final PDDocumentCatalog catalog;
        private StructMcidClaims<String> claims;

        StructIndex(PDDocumentCatalog catalog) {
            this.catalog = catalog;
        }

        /** Applies the claims to a page and returns its {@code (mcid → role)} map. */
        Map<Integer, String> forPage(PDPage page) {
            if (claims == null) {
                claims = build(catalog);
            }
            Map<Integer, String> out = new HashMap<>();
            claims.replay(page, (mcid, type, aux) -> out.putIfAbsent(mcid, type));
            return out;
        }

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
                LOG.log(Level.WARNING, "structure tree too large, converting as untagged: " + e);
                return new StructMcidClaims<>(0);
            }
            return claims;
        }
    }

    private static boolean collectRoles(PDStructureElement el, StructMcidClaims<String> claims, Map<String, Object> roleMap, int depth) {
        if (depth > MAX_STRUCT_DEPTH) {
            return true;
        }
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
                claims.add(elPage, (Integer) kid, type, 0);
            } else if (kid instanceof COSInteger) {
                claims.add(elPage, (int) ((COSInteger) kid).longValue(), type, 0);
            } else if (kid instanceof PDMarkedContentReference) {
                PDPage mp = ((PDMarkedContentReference) kid).getPage();
                claims.add(mp != null ? mp : elPage,
                        ((PDMarkedContentReference) kid).getMCID(), type, 0);
            }
        }
        return true;
    }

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

    /** Hebrew, Arabic and their presentation-form blocks. */
    static boolean isRtlChar(char c) {
        return c >= '\u0590' && c <= '\u05ff' || c >= '\u0600' && c <= '\u06ff' || c >= '\u0750' && c <= '\u077f'
                || c >= '\u08a0' && c <= '\u08ff' || c >= '\ufb1d' && c <= '\ufdff' || c >= '\ufe70' && c <= '\ufeff';
    }

    /** Every channel at least 250; a negative (unknown) colour is not whitish. */
    static boolean isWhitish(int rgb) {
        if (rgb < 0) {
            return false;
        }
        return ((rgb >> 16) & 0xFF) >= 250 && ((rgb >> 8) & 0xFF) >= 250 && (rgb & 0xFF) >= 250;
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
}
