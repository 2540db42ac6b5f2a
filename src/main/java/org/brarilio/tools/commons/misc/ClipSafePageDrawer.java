package org.brarilio.tools.commons.misc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;

/**
 * A {@link PageDrawer} that handles clips too complex for PDFBox's own clipping: a clipping path with more than
 * {@link #MAX_AREA_SEGMENTS} segments, or clipping paths whose flattened lines cross each other more than
 * {@link #MAX_AREA_CROSSINGS} times.
 *
 * Such a clip is applied either directly, as the complex path itself (cut by the convex polygons of the other
 * clipping paths, see {@link #directClip(List)}), or as a device-space mask rendered from all clipping paths
 * (see {@link #cachedMaskClip}). Where neither applies, PDFBox's own clipping is used.
 */
public class ClipSafePageDrawer extends PageDrawer
{
	// a clipping path with more segments than this counts as complex
	public static final int MAX_AREA_SEGMENTS = 2000;
	
	/**
	 * Flatness in user units for flattening the complex path before it is cut by convex polygons.
	 */
	private static final double USER_FLATNESS = 0.02;
	// cap on the mask size (one byte per pixel); beyond it no mask is built
	private static final long MAX_MASK_PIXELS = 150_000_000L;
	// most corners of a clipping path taken as a convex cutting polygon
	private static final int MAX_CONVEX_POINTS = 64;
	// clipping paths whose flattened lines cross more often than this count as complex, see crossingsOver
	static final int MAX_AREA_CROSSINGS = 10_000;
	// the mask is rendered per strip of this many device rows, in a strip-sized image
	private static final int MASK_STRIP = 16;
	// most rectangles the traced mask may have before it is traced at a coarser block size, see runsToShape
	private static final int MAX_MASK_RECTS = 40_000;
	// most line pair tests in crossingsOver before the clip counts as complex
	private static final long MAX_CROSSING_TESTS = 20_000_000L;
	// most flattened lines in crossingsOver before the clip counts as complex
	private static final int MAX_CROSSING_LINES = 100_000;
	
	// the last crossingsOver result of hasComplexPath per thread, keyed by the list reference and size
	private static final ThreadLocal<Object[]> LAST_COMPLEX = new ThreadLocal<>();
	// PageDrawer's private isContentRendered, looked up once; null when unavailable
	private static final Method IS_CONTENT_RENDERED = contentRenderedMethod();
	
	// the last mask built, with the paths, transform and device bounds it was built for
	private List<Path2D> lastMaskPaths;
	private int lastMaskSize;
	private AffineTransform lastMaskTransform;
	private Rectangle lastMaskDevice;
	// the cached mask, or null if none could be built
	private Shape lastMask;
	
	/**
	 * Creates a drawer with the given parameters.
	 *
	 * @param parameters the parameters to the PageDrawer.
	 */
	public ClipSafePageDrawer(PageDrawerParameters parameters) throws IOException
	{
		super(parameters);
	}
	
	/**
	 * Transfers the current clip into the Graphics2D object, using the safe clip where one applies and PDFBox's
	 * own clip otherwise.
	 */
	@Override
	protected void transferClip(Graphics2D graphics)
	{
		if (applySafeClip(graphics, getGraphicsState().getCurrentClippingPaths())) {
			return;
		}
		super.transferClip(graphics);
	}
	
	/**
	 * The bounds of the shape intersected with the bounds of each clipping path.
	 */
	protected Rectangle2D getClippedBounds(Shape shape)
	{
		List<Path2D> paths = getGraphicsState().getCurrentClippingPaths();
		Rectangle2D bounds = shape.getBounds2D();
		for (Path2D p : paths) {
			Rectangle2D.intersect(bounds, p.getBounds2D(), bounds);
		}
		// An empty intersection is replaced by a zero rectangle, so no negative size reaches
		// the caller.
		return bounds.isEmpty() ? new Rectangle2D.Double() : bounds;
	}
	
	/**
	 * Sets the direct clip or, for a complex clip, the mask clip on the graphics.
	 *
	 * @return false if PDFBox's own clip has to be used
	 */
	private boolean applySafeClip(Graphics2D graphics, List<Path2D> paths)
	{
		Shape direct = directClip(paths, false, 0d);
		if (direct != null) {
			// An empty cut result becomes an empty rectangle, which clips everything away instead
			// of being read as no clip.
			graphics.setClip(isEmpty(direct) ? new Rectangle() : direct);
			return true;
		}
		if (!hasComplexPath(paths)) {
			return false;
		}
		Shape mask = cachedMaskClip(graphics, paths);
		if (mask == null) {
			return false;
		}
		// the mask is in device coordinates, so it is set under the identity transform
		AffineTransform transform = graphics.getTransform();
		// The identity is set only for the clip, and the page transform is restored after.
		graphics.setTransform(new AffineTransform());
		graphics.setClip(mask);
		graphics.setTransform(transform);
		return true;
	}
	
	/**
	 * Fills a shading under a complex clip within the safe clip, over the shading's bbox or bounds. Otherwise, with
	 * a soft mask, or when the content isn't rendered, PDFBox's own shading fill is used.
	 */
	@Override
	public void shadingFill(COSName shadingName) throws IOException
	{
		PDGraphicsState gs = getGraphicsState();
		List<Path2D> paths = gs.getCurrentClippingPaths();
		Graphics2D graphics = getGraphics();
		Shape direct = directClip(paths, false, 0d);
		boolean safe = direct != null || hasComplexPath(paths);
		// The shading is looked up only when a safe clip may apply, so other cases go straight to
		// PDFBox.
		PDShading shading = safe ? getResources().getShading(shadingName) : null;
		boolean ok = shading != null &&
				gs.getSoftMask() == null && isContentRendered();
		if (ok) {
			graphics.setComposite(gs.getNonStrokingJavaComposite());
			Shape savedClip = graphics.getClip();
			try {
				if (!applySafeClip(graphics, paths)) {
					// The clip is restored before PDFBox fills, so its own clipping starts from
					// the caller's clip.
					graphics.setClip(savedClip);
					super.shadingFill(shadingName);
					return;
				}
				// the area to fill: the bbox, else the shading bounds, else the clip
				Shape fill;
				PDRectangle bbox = shading.getBBox();
				if (bbox != null) {
					fill = bbox.transform(gs.getCurrentTransformationMatrix());
				} else {
					Rectangle2D bounds = shading.getBounds(new AffineTransform(), gs.getCurrentTransformationMatrix());
					if (bounds != null) {
						// widened to whole units with a margin of one
						bounds.add(new Point2D.Double(Math.floor(bounds.getMinX() - 1), Math.floor(bounds.getMinY() - 1)));
						bounds.add(new Point2D.Double(Math.ceil(bounds.getMaxX() + 1), Math.ceil(bounds.getMaxY() + 1)));
						fill = bounds;
					} else if (direct != null) {
						fill = direct;
					} else {
						Rectangle clipBounds = graphics.getClipBounds();
						fill = clipBounds != null ? clipBounds : new Rectangle();
					}
				}
				Paint paint = shading.toPaint(gs.getCurrentTransformationMatrix());
				graphics.setPaint(paint);
				graphics.fill(fill);
			} finally {
				// The clip is restored on every path out, including the fallback and exceptions
				// from the paint.
				graphics.setClip(savedClip);
			}
		} else {
			super.shadingFill(shadingName);
		}
	}
	
	/**
	 * The exact clip of {@code paths} with one complex path, cut by the convex polygons of the other paths, see
	 * {@link #directClip(List, boolean, double)}.
	 */
	public static Shape directClip(List<Path2D> paths)
	{
		return directClip(paths, true, USER_FLATNESS);
	}
	
	/**
	 * The exact clip of {@code paths} with exactly one complex path: that path, cut by the convex polygons of the
	 * other paths, which are skipped when they are rectangles containing the complex path.
	 *
	 * @param cut whether other paths may be cut as convex polygons; if not, only containing rectangles are allowed
	 * @return the clip, or null for no or several complex paths or a path that can't be cut
	 */
	private static Shape directClip(List<Path2D> paths, boolean cut, double flatness)
	{
		if (paths == null || paths.isEmpty()) {
			return null;
		}
		Path2D complex = null;
		for (Path2D p : paths) {
			if (segmentsOver(p, MAX_AREA_SEGMENTS)) {
				if (complex != null) {
					return null;
				}
				complex = p;
			}
		}
		if (complex == null) {
			return null;
		}
		Rectangle2D bounds = complex.getBounds2D();
		List<double[]> cutters = new ArrayList<>();
		for (Path2D p : paths) {
			// A rectangle that contains the complex path removes nothing from it and is left out.
			if (p == complex || (isRectangle(p) && p.getBounds2D().contains(bounds))) {
				continue;
			}
			// Without cutting, any path that is not a containing rectangle makes the direct clip
			// unavailable.
			double[] polygon = cut ? convexPolygon(p) : null;
			if (polygon == null) {
				return null;
			}
			cutters.add(polygon);
		}
		return cutters.isEmpty() ? complex : cut(complex, cutters, flatness);
	}
	
	/**
	 * The bounds of the current clip, using the safe shape where one applies, see {@link #safeShape}.
	 */
	public static Rectangle2D clipBounds(PDGraphicsState gs)
	{
		Shape safe = safeShape(gs.getCurrentClippingPaths());
		return safe != null ? safe.getBounds2D() : gs.getCurrentClippingPath().getBounds2D();
	}
	
	/**
	 * The current clip shape, using the safe shape where one applies, see {@link #safeShape}.
	 */
	public static Shape clipShape(PDGraphicsState gs)
	{
		Shape safe = safeShape(gs.getCurrentClippingPaths());
		return safe != null ? safe : gs.getCurrentClippingPath();
	}
	
	/**
	 * The current clip area; where a safe shape applies, the area of its bounds, see {@link #safeShape}.
	 */
	public static Area clipArea(PDGraphicsState gs)
	{
		Shape safe = safeShape(gs.getCurrentClippingPaths());
		// The safe shape is reduced to its bounds, so the area stays a single rectangle.
		return safe != null ? new Area(safe.getBounds2D()) : gs.getCurrentClippingPath();
	}
	
	/**
	 * The shape standing in for a complex clip: the direct clip, or else the path with the smallest bounds among
	 * the over-long paths (or, without such, among the non-convex ones) cut by the convex paths; without any such
	 * path, the first path cut by the others.
	 *
	 * @param paths clipping paths of the graphics state
	 * @return the shape, or null if the clip is not complex
	 */
	private static Shape safeShape(List<Path2D> paths)
	{
		Shape direct = directClip(paths);
		if (direct == null && hasComplexPath(paths)) {
			boolean anyOver = hasPathOver(paths);
			Path2D smallest = null;
			double smallestArea = Double.MAX_VALUE;
			List<double[]> cutters = new ArrayList<>();
			for (Path2D p : paths) {
				// Over-long paths are candidates only when some exist; otherwise non-convex paths
				// are.
				boolean over = anyOver && segmentsOver(p, MAX_AREA_SEGMENTS);
				double[] polygon = over ? null : convexPolygon(p);
				if (!over && (anyOver || polygon != null)) {
					if (polygon != null) {
						cutters.add(polygon);
					}
					continue;
				}
				Rectangle2D b = p.getBounds2D();
				double area = b.getWidth() * b.getHeight();
				if (area < smallestArea) {
					smallest = p;
					smallestArea = area;
				}
			}
			if (smallest == null) {
				// all paths are convex: the first one is cut by the others
				smallest = paths.get(0);
				// With all paths convex, each one added a polygon, so the first polygon belongs to
				// the first path and is removed.
				cutters.remove(0);
			}
			return cutters.isEmpty() ? smallest : cut(smallest, cutters, USER_FLATNESS);
		}
		return direct;
	}
	
	/**
	 * Whether any path has more than {@link #MAX_AREA_SEGMENTS} segments.
	 */
	private static boolean hasPathOver(List<Path2D> paths)
	{
		for (Path2D p : paths) {
			if (segmentsOver(p, MAX_AREA_SEGMENTS)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Whether the clip is complex: a path with more than {@link #MAX_AREA_SEGMENTS} segments, or more than
	 * {@link #MAX_AREA_CROSSINGS} crossings; the crossing check is cached for the last list.
	 */
	static boolean hasComplexPath(List<Path2D> paths)
	{
		if (paths == null || paths.isEmpty()) {
			return false;
		}
		if (hasPathOver(paths)) {
			return true;
		}
		Object[] last = LAST_COMPLEX.get();
		// The cache holds the list weakly and compares by identity and size, so a list that grew
		// since the last call is checked again, while an unchanged one is not flattened twice.
		if (last != null && ((Reference<?>) last[0]).get() == paths && (Integer) last[1] == paths.size()) {
			return (Boolean) last[2];
		}
		boolean complex = crossingsOver(paths, MAX_AREA_CROSSINGS);
		// Only the crossing result is cached; the segment count is recounted each call.
		LAST_COMPLEX.set(new Object[] {new WeakReference<>(paths), paths.size(), complex});
		return complex;
	}
	
	/**
	 * Whether the flattened lines of the paths properly cross each other more than {@code max} times; also true
	 * when there are more than {@link #MAX_CROSSING_LINES} lines or {@link #MAX_CROSSING_TESTS} tests.
	 */
	static boolean crossingsOver(List<Path2D> paths, int max)
	{
		double[] lines = new double[4 * 256]; // flattened lines as x1,y1,x2,y2, left end first
		int n = 0;
		double[] c = new double[6];
		for (Path2D p : paths) {
			// flatness relative to the path size
			Rectangle2D b = p.getBounds2D();
			// The flatness scales with the path, so a path a thousand units wide and a path one
			// unit wide give a similar number of lines; the floor keeps a zero-size path from
			// getting a zero flatness.
			double flatness = Math.max(Math.max(b.getWidth(), b.getHeight()) / 1_000d, 1e-9);
			double mx = 0d, my = 0d, lx = 0d, ly = 0d; // the subpath start, the last point
			PathIterator it = new FlatteningPathIterator(p.getPathIterator(null), flatness, 4);
			while (!it.isDone()) {
				int type = it.currentSegment(c);
				switch (type) {
					case PathIterator.SEG_MOVETO:
						mx = lx = c[0];
						my = ly = c[1];
						break;
					case PathIterator.SEG_LINETO:
					case PathIterator.SEG_CLOSE:
						double x = c[0], y = c[1];
						if (type == PathIterator.SEG_CLOSE) { // a close returns to the subpath start
							x = mx;
							y = my;
						}
						// zero-length lines are skipped
						if (x != lx || y != ly) {
							if (n == MAX_CROSSING_LINES) {
								return true;
							}
							if (4 * n + 4 > lines.length) {
								lines = Arrays.copyOf(lines, lines.length * 2);
							}
							// Storing each line with its smaller x first lets the sweep compare
							// left ends and right ends directly.
							boolean leftFirst = lx <= x;
							lines[4 * n] = leftFirst ? lx : x;
							lines[4 * n + 1] = leftFirst ? ly : y;
							lines[4 * n + 2] = leftFirst ? x : lx;
							lines[4 * n + 3] = leftFirst ? y : ly;
							n++;
						}
						lx = x;
						ly = y;
						break;
				}
				it.next();
			}
		}
		// With at most max line pairs in total, more than max crossings is impossible, so the
		// sweep is skipped; e.g. 141 lines give 9870 pairs, under 10000.
		if (((long) n * (n - 1)) / 2 <= max) {
			return false;
		}
		Integer[] order = new Integer[n]; // line indices sorted by left end
		for (int i = 0; i < n; i++) {
			order[i] = i;
		}
		double[] l = lines;
		// The sweep needs lines ordered by left end, so that an active line whose right end lies
		// left of the current left end can never overlap any later line either.
		Arrays.sort(order, (p, q) -> Double.compare(l[4 * p], l[4 * q]));
		int[] active = new int[64]; // earlier lines whose x range may still overlap
		int activeCount = 0;
		long tests = 0;
		int crossings = 0;
		for (int oi = 0; oi < n; oi++) {
			int i = order[oi];
			double ax = l[4 * i], ay = l[4 * i + 1], bx = l[4 * i + 2], by = l[4 * i + 3];
			double minY = Math.min(ay, by), maxY = Math.max(ay, by);
			int kept = 0;
			for (int k = 0; k < activeCount; k++) {
				int j = active[k];
				// Lines are dropped from the active list lazily, while it is scanned for the next
				// line, which keeps the list compact without a separate pass.
				if (l[4 * j + 2] < ax) {
					continue; // ends left of this line
				}
				active[kept++] = j;
				if (++tests > MAX_CROSSING_TESTS) {
					return true;
				}
				double cx = l[4 * j], cy = l[4 * j + 1], dx = l[4 * j + 2], dy = l[4 * j + 3];
				if (Math.max(cy, dy) < minY || Math.min(cy, dy) > maxY) {
					continue; // y ranges don't overlap
				}
				if (properlyCross(ax, ay, bx, by, cx, cy, dx, dy)) {
					if (++crossings > max) {
						return true;
					}
				}
			}
			activeCount = kept;
			// The array is grown before the add, so there is always room for the current line
			// after the kept lines are compacted.
			if (activeCount == active.length) {
				active = Arrays.copyOf(active, active.length * 2);
			}
			active[activeCount++] = i;
		}
		return false;
	}
	
	/**
	 * If {@code true}, segments AB and CD cross in one interior point.
	 */
	private static boolean properlyCross(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy)
	{
		double d1 = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
		double d2 = (bx - ax) * (dy - ay) - (by - ay) * (dx - ax);
		// Touching or collinear endpoints give a zero product and count as no crossing, so shared
		// corners of adjacent lines never add to the count.
		if (d1 == 0 || d2 == 0 || (d1 > 0) == (d2 > 0)) {
			return false;
		}
		double d3 = (dx - cx) * (ay - cy) - (dy - cy) * (ax - cx);
		double d4 = (dx - cx) * (by - cy) - (dy - cy) * (bx - cx);
		return !(d3 == 0 || d4 == 0 || (d3 > 0) == (d4 > 0));
	}
	
	/**
	 * Whether the path has more than {@code max} segments.
	 */
	private static boolean segmentsOver(Path2D p, int max)
	{
		int n = 0;
		PathIterator it = p.getPathIterator(null);
		while (!it.isDone()) {
			if (++n > max) {
				return true;
			}
			it.next();
		}
		return false;
	}

	/**
	 * If {@code true}, the path is exactly a rectangle.
	 */
	private static boolean isRectangle(Path2D p)
	{
		// A rectangle path has at most a moveto, four linetos and a close; longer paths are not
		// tested through Area.
		return !segmentsOver(p, 6) && new Area(p).isRectangular();
	}
	
	/**
	 * If {@code true}, the shape has no segments.
	 */
	private static boolean isEmpty(Shape s)
	{
		return s.getPathIterator(null).isDone();
	}
	
	/**
	 * @return the corners of a path that is a single convex polygon of straight lines, as x1,y1,x2,y2..., ordered
	 * so that all turns have a positive cross product, or null
	 */
	private static double[] convexPolygon(Path2D p)
	{
		double[] pts = new double[2 * (MAX_CONVEX_POINTS + 1)];
		int n = 0;
		// a single moveto only; after the close only a moveto may follow, adding no corner
		boolean moved = false;
		boolean closed = false;
		double[] c = new double[6];
		PathIterator it = p.getPathIterator(null);
		while (!it.isDone()) {
			int type = it.currentSegment(c);
			if (closed) {
				if (type != PathIterator.SEG_MOVETO) {
					return null;
				}
			} else if (type == PathIterator.SEG_CLOSE) {
				closed = true;
			} else {
				switch (type) {
					case PathIterator.SEG_MOVETO -> {
						if (moved) {
							return null;
						}
						moved = true;
					}
					case PathIterator.SEG_LINETO -> {
					}
					default -> {
						return null;
					}
				}
				// Repeated points are dropped, so a lineto back onto the last corner does not
				// create a zero-length edge that would break the turn test.
				if (n == 0 || pts[2 * n - 2] != c[0] || pts[2 * n - 1] != c[1]) {
					if (n == MAX_CONVEX_POINTS) {
						return null;
					}
					pts[2 * n] = c[0];
					pts[2 * n + 1] = c[1];
					n++;
				}
			}
			it.next();
		}
		// A path that ends with a lineto to its first corner and then closes would otherwise list
		// that corner twice.
		if (n > 1 && pts[0] == pts[2 * n - 2] && pts[1] == pts[2 * n - 1]) {
			n--; // an explicit closure corner
		}
		if (n < 3) {
			return null;
		}
		int sign = 0; // sign of the turns
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			int k = (i + 2) % n;
			double cross = (pts[2 * j] - pts[2 * i]) * (pts[2 * k + 1] - pts[2 * j + 1])
					- (pts[2 * j + 1] - pts[2 * i + 1]) * (pts[2 * k] - pts[2 * j]);
			if (cross == 0) {
				continue; // collinear straight corner
			}
			int s = cross > 0 ? 1 : -1;
			if (sign != 0 && s != sign) {
				return null; // concave
			}
			sign = s;
		}
		if (sign == 0) {
			return null; // all corners collinear
		}
		double[] polygon = new double[2 * n];
		for (int i = 0; i < n; i++) {
			// Clockwise polygons are reversed, so every polygon reaches appendCut with positive
			// turns and its inside on the side where the edge test is not negative.
			int from = sign > 0 ? i : n - 1 - i;
			polygon[2 * i] = pts[2 * from];
			polygon[2 * i + 1] = pts[2 * from + 1];
		}
		return polygon;
	}

	/**
	 * Cuts each flattened subpath of {@code path} by the convex polygons, keeping the path's winding rule.
	 */
	private static Path2D cut(Path2D path, List<double[]> polygons, double flatness)
	{
		Path2D.Double out = new Path2D.Double(path.getWindingRule());
		double[] sub = new double[256];
		int n = 0;
		double[] c = new double[6];
		PathIterator it = path.getPathIterator(null, flatness);
		while (!it.isDone()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				// The first moveto flushes an empty subpath, which appendCut drops because n is
				// zero.
				appendCut(out, sub, n, polygons);
				n = 0;
			}
			if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO) {
				if (2 * n + 2 > sub.length) {
					sub = Arrays.copyOf(sub, sub.length * 2);
				}
				sub[2 * n] = c[0];
				sub[2 * n + 1] = c[1];
				n++;
			}
			// a close adds no corner, appendCut closes each subpath
			it.next();
		}
		appendCut(out, sub, n, polygons);
		return out;
	}
	
	/**
	 * Cuts a flattened subpath by the convex polygons one by one and appends the rest as a closed subpath.
	 */
	private static void appendCut(Path2D.Double out, double[] sub, int n, List<double[]> polygons)
	{
		double[] pts = sub;
		for (double[] polygon : polygons) {
			int m = polygon.length / 2;
			for (int e = 0; e < m && n > 0; e++) {
				double ax = polygon[2 * e], ay = polygon[2 * e + 1];
				double bx = polygon[2 * ((e + 1) % m)], by = polygon[2 * ((e + 1) % m) + 1];
				// Each edge can add at most one intersection point per input point, so twice the
				// point count plus room for one more pair always fits.
				double[] next = new double[Math.max(8, 4 * n + 4)];
				int k = 0;
				for (int i = 0; i < n; i++) { // Sutherland-Hodgman against the edge AB
					double px = pts[2 * i], py = pts[2 * i + 1];
					int j = (i + 1) % n;
					double qx = pts[2 * j], qy = pts[2 * j + 1];
					double dp = (bx - ax) * (py - ay) - (by - ay) * (px - ax);
					double dq = (bx - ax) * (qy - ay) - (by - ay) * (qx - ax);
					if (dp >= 0) {
						next[k++] = px;
						next[k++] = py;
					}
					// An intersection is added when the segment from P to Q crosses the edge line,
					// whichever side it starts on.
					if ((dp >= 0) != (dq >= 0)) {
						double t = dp / (dp - dq);
						next[k++] = px + t * (qx - px);
						next[k++] = py + t * (qy - py);
					}
				}
				pts = next;
				n = k / 2;
			}
		}
		// A subpath cut down to fewer than three points encloses no area and is dropped.
		if (n < 3) {
			return;
		}
		out.moveTo(pts[0], pts[1]);
		for (int i = 1; i < n; i++) {
			out.lineTo(pts[2 * i], pts[2 * i + 1]);
		}
		out.closePath();
	}
	
	/**
	 * The {@link #maskClip}, cached for the last paths, transform and device bounds.
	 */
	private Shape cachedMaskClip(Graphics2D graphics, List<Path2D> paths)
	{
		AffineTransform transform = graphics.getTransform();
		Rectangle device = graphics.getDeviceConfiguration().getBounds();
		// The list is compared by identity and size, as in hasComplexPath, so a list mutated in
		// place without a size change would reuse a stale mask.
		if (paths == lastMaskPaths && paths.size() == lastMaskSize
				&& transform.equals(lastMaskTransform) && device.equals(lastMaskDevice)) {
			return lastMask;
		}
		Shape mask = maskClip(graphics, paths);
		lastMaskPaths = paths;
		lastMaskSize = paths.size();
		lastMaskTransform = transform;
		lastMaskDevice = device;
		// A null result is cached too, so a region too large for a mask is not measured again for
		// the same state.
		lastMask = mask;
		return mask;
	}
	
	/**
	 * The intersection of the clip {@code paths} as a device-space mask: per strip of {@link #MASK_STRIP} rows, each
	 * path is set as clip of a white fill in a gray image, the strips of all paths are and-ed, and the set pixels
	 * are traced into rectangles, at coarser blocks while more than {@link #MAX_MASK_RECTS} are needed.
	 *
	 * @return an empty {@link Rectangle} if the paths don't meet the device, the traced shape in device coordinates,
	 * or null if the region has more than {@link #MAX_MASK_PIXELS} pixels
	 */
	private static Shape maskClip(Graphics2D graphics, List<Path2D> paths)
	{
		AffineTransform transform = graphics.getTransform();
		Rectangle region = graphics.getDeviceConfiguration().getBounds();
		for (Path2D p : paths) {
			// Bounds of each path are intersected first, so the mask only covers pixels every path
			// can reach.
			region = region.intersection(transform.createTransformedShape(p.getBounds2D()).getBounds());
			if (region.isEmpty()) {
				return new Rectangle();
			}
		}
		int w = region.width, h = region.height;
		// The product is taken as long, since width times height of a large device can exceed the
		// int range.
		if ((long) w * h > MAX_MASK_PIXELS) {
			return null;
		}
		byte[] mask = null; // one byte per pixel, nonzero where all paths so far cover it
		// A region shorter than a strip gets a scratch image of just its height.
		int stripRows = Math.min(h, MASK_STRIP);
		BufferedImage scratch = new BufferedImage(w, stripRows, BufferedImage.TYPE_BYTE_GRAY);
		byte[] data = ((DataBufferByte) scratch.getRaster().getDataBuffer()).getData();
		Object strokeControl = graphics.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
		for (Path2D p : paths) {
			boolean first = mask == null;
			if (first) {
				mask = new byte[w * h];
			}
			for (int y = 0; y < h; y += stripRows) {
				int rows = Math.min(stripRows, h - y);
				// The scratch image is reused for every strip and path, so it is cleared before
				// each fill.
				Arrays.fill(data, (byte) 0);
				Graphics2D g = scratch.createGraphics();
				try {
					// The caller's stroke control hint is copied so the mask rasterises the clip
					// edges as the page graphics would.
					if (strokeControl != null) {
						g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, strokeControl);
					}
					// user space to strip coordinates
					AffineTransform toStrip = AffineTransform.getTranslateInstance(-region.x, -region.y - y);
					toStrip.concatenate(transform);
					g.setTransform(toStrip);
					g.setClip(p);
					// The clip stays in device terms after the reset, so the fill of the whole
					// strip paints just the pixels inside the path.
					g.setTransform(new AffineTransform());
					g.setColor(Color.WHITE);
					g.fillRect(0, 0, w, rows);
				} finally {
					g.dispose();
				}
				int offset = y * w;
				int n = rows * w;
				if (first) {
					// The first path's strip is copied; later paths are and-ed in, leaving only
					// pixels that all paths cover.
					System.arraycopy(data, 0, mask, offset, n);
				} else {
					for (int i = 0; i < n; i++) {
						mask[offset + i] &= data[i];
					}
				}
			}
		}
		// traced at doubling block sizes until the rectangle count fits
		int block = 1;
		// The loop ends: at a block size covering the whole region the mask has one cell, and
		// runsToShape never returns null then.
		while (true) {
			byte[] head = block == 1 ? mask : pool(mask, w, h, block);
			Shape shape = runsToShape(head, (w + block - 1) / block, (h + block - 1) / block,
					block, w, h, region.x, region.y);
			if (shape != null) {
				return shape;
			}
			block *= 2;
		}
	}
	
	/**
	 * A coarser mask of {@code block x block} cells: a cell is set when any of its pixels is set.
	 */
	private static byte[] pool(byte[] mask, int w, int h, int block)
	{
		int bw = (w + block - 1) / block;
		int bh = (h + block - 1) / block;
		byte[] out = new byte[bw * bh];
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int outRow = (y / block) * bw;
			for (int x = 0; x < w; x++) {
				if (mask[row + x] != 0) {
					out[outRow + x / block] = 1;
				}
			}
		}
		return out;
	}
	
	/**
	 * Traces the set cells of a mask into rectangles: the horizontal runs of each row, merged with equal runs of
	 * the following rows.
	 *
	 * @return the rectangles as one non-zero path in device coordinates, an empty {@link Rectangle} when no cell is
	 * set, or null when more than {@link #MAX_MASK_RECTS} rectangles are needed and the mask has more than one cell
	 */
	private static Shape runsToShape(byte[] mask, int w, int h, int block, int width, int height, int x0, int y0)
	{
		// A single-cell mask is exempt from the limit, which bounds the doubling in maskClip.
		boolean limited = w > 1 || h > 1;
		Path2D.Float out = new Path2D.Float(PathIterator.WIND_NON_ZERO);
		int[] rects = {0};
		List<int[]> open = new ArrayList<>(); // open rectangles as run start, run end, first row
		// The extra pass at row h has no runs, so it closes every rectangle still open.
		for (int y = 0; y <= h; y++) {
			List<int[]> runs = new ArrayList<>();
			if (y < h) {
				int row = y * w;
				for (int x = 0; x < w; x++) {
					if (mask[row + x] != 0) {
						int s = x;
						while (x < w && mask[row + x] != 0) {
							x++;
						}
						runs.add(new int[] {s, x});
					}
				}
			}
			List<int[]> next = new ArrayList<>(runs.size());
			int oi = 0;
			for (int[] run : runs) {
				// Runs and open rectangles are both sorted by start, so one merge pass matches
				// them; an open rectangle is extended only by a run with the same start and end.
				while (oi < open.size() && open.get(oi)[0] < run[0]) {
					closeRun(out, rects, open.get(oi++), y, block, width, height, x0, y0);
				}
				if (oi < open.size() && open.get(oi)[0] == run[0] && open.get(oi)[1] == run[1]) {
					next.add(open.get(oi++));
				} else {
					next.add(new int[] {run[0], run[1], y});
				}
			}
			while (oi < open.size()) {
				closeRun(out, rects, open.get(oi++), y, block, width, height, x0, y0);
			}
			open = next;
			if (limited && rects[0] > MAX_MASK_RECTS) {
				return null;
			}
		}
		return isEmpty(out) ? new Rectangle() : out;
	}
	
	/**
	 * Appends the rectangle of an open run ending before row {@code y}, scaled by the block size into device
	 * coordinates and limited to the region size.
	 */
	private static void closeRun(Path2D.Float out, int[] rects, int[] run, int y, int block, int width, int height, int x0, int y0)
	{
		// The count is kept in a one-element array so closeRun can update it for runsToShape.
		rects[0]++;
		float left = x0 + run[0] * block;
		// The last block of a row or column may reach past the region, so the right and bottom
		// edges are clamped; e.g. width 100 at block 16 ends at 100, not 112.
		float right = x0 + Math.min(run[1] * block, width);
		float top = y0 + run[2] * block;
		float bottom = y0 + Math.min(y * block, height);
		out.moveTo(left, top);
		out.lineTo(right, top);
		out.lineTo(right, bottom);
		out.lineTo(left, bottom);
		out.closePath();
	}
	
	/**
	 * PageDrawer's {@code isContentRendered}; true when it can't be called.
	 */
	private boolean isContentRendered()
	{
		if (IS_CONTENT_RENDERED == null) {
			return true;
		}
		try {
			// A failing call counts as rendered, so the safe shading fill still runs.
			return (Boolean) IS_CONTENT_RENDERED.invoke(this);
		} catch (ReflectiveOperationException | RuntimeException e) {
			return true;
		}
	}
	
	private static Method contentRenderedMethod()
	{
		try {
			Method m = PageDrawer.class.getDeclaredMethod("isContentRendered");
			m.setAccessible(true);
			return m;
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}
}
