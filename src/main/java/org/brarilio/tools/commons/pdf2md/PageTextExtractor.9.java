package org.brarilio.tools.commons.pdf2md;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;

final class PageTextExtractor extends PDFGraphicsStreamEngine {
	private final List<VectorPath> vectorPaths = new ArrayList<>();
	private final List<double[]> bgBoxes = new ArrayList<>();
	private final List<double[]> gridRules = new ArrayList<>();
	private final List<Integer> gridRuleRgb = new ArrayList<>();
	private final List<double[]> gridBoxes = new ArrayList<>();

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
						if (Math.abs(a.getX() - b.getX()) <= 1.2 && Math.abs(a.getY() - b.getY()) <= 1.2) {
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
		synthesiseBoxRules();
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

	private static final class FontStyle {
		final String family;
		final boolean bold, italic, monospace;
		FontStyle(String family, boolean bold, boolean italic, boolean monospace) {
			this.family = family; this.bold = bold; this.italic = italic; this.monospace = monospace;
		}
	}

	/** A captured raster image with its transform matrix. */
	private static final class CapturedImage {
		double ca, cb, cc, cd, ce, cf;
		byte[] data;
		String ext;
	}
}
