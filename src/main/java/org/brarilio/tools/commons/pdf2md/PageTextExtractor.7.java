package org.brarilio.tools.commons.pdf2md;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.tools.commons.misc.ClipSafePageDrawer;

final class PageTextExtractor extends PDFGraphicsStreamEngine {
    /** Deckkraft der umschließenden Transparenzgruppe(n). */
    private double groupAlpha = 1.0;
    /** Rang des nächsten gemalten Pfads. */
    private int seq = 0;
    private boolean pathEmpty = true;

    private final List<double[]> curSegs = new ArrayList<>();
    /** Horizontale Linienkandidaten: {x0, x1, y, rgb} in PDF-Koordinaten. */
    private final List<double[]> hlines = new ArrayList<>();
    /** Gefüllte Box: {x0, y0, x1, y1, rgb, seq} in PDF-Koordinaten. */
    private final List<double[]> bgBoxes = new ArrayList<>();
    /** Schmale Rechtecke als Rasterlinien: {x0, y0, x1, y1}. */
    private final List<double[]> gridRules = new ArrayList<>();
    /** Farbe je Eintrag in {@link #gridRules}. */
    private final List<Integer> gridRuleRgb = new ArrayList<>();
    /** Gestrichene Zellrahmen: {x0, y0, x1, y1, rgb}. */
    private final List<double[]> gridBoxes = new ArrayList<>();
    private boolean hasCurrent = false;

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
                vp.blends = bm != null && bm != BlendMode.NORMAL && bm != BlendMode.COMPATIBLE;
            } catch (Exception ignored) { }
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
                    } else if (strokeVisible && rawRule == null) {
                        double[] cell = cellBox(sp);
                        if (cell != null) {
                            gridBoxes.add(new double[] { cell[0], cell[1], cell[2], cell[3], barRgb });
                        }
                    }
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

    private static boolean isWhitish(int rgb) {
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
}
