package org.brarilio.tools.commons.pdf2md;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

final class PageTextExtractor extends PDFGraphicsStreamEngine {

    private static final Logger LOG = Logger.getLogger(PageTextExtractor.class.getName());

    /** Vector paths the current page's content stream painted. */
    private final List<VectorPath> vectorPaths = new ArrayList<>();
    /** Solid-filled backgrounds painted behind text. Each entry is {x0,y0,x1,y1,colorRgb,seq} in
     *  page coords with its painter sequence; a text run sitting on one, painted after it, is
     *  rendered on that colour. */
    private final List<double[]> bgBoxes = new ArrayList<>();
    /** Link annotations on the current page, each {rect, uri, targetPage}. */
    private final List<Object[]> links = new ArrayList<>();
    /** Document catalog, for resolving named link destinations; may be null. */
    private final PDDocumentCatalog catalog;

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
                mk.font = r.font;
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
            mk.font = line.font;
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
}
