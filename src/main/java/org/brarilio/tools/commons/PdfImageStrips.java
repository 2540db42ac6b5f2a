package org.brarilio.tools.commons;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.util.Matrix;

/**
 * Detection and reassembly of horizontal and vertical image strips: images that are split into several image
 * XObjects placed directly next to each other. Adjoining strips with the same pixel format and matching pixel
 * size are joined into one image with the original pixels. Their placements may deviate by up to
 * {@link #POSITION_TOLERANCE_PX} of a pixel.
 */
final class PdfImageStrips {

	private static final double SCALE_TOLERANCE = 1e-2;
	/**
	 * The tolerance is in units of one pixel of the strip, so position checks scale with the
	 * rendered pixel size.
	 */
	private static final double POSITION_TOLERANCE_PX = 0.5;
	// limits the quadratic matching of the placements of one page
	private static final int MAX_PLACEMENTS = 20_000;

	/**
	 * A strip candidate: a single image placement (leaf) or a group of adjoining strips. Matrix members use the
	 * PDF user space coordinates (bottom left origin, y up): {@code (e, f)} is the translation, {@code a} and
	 * {@code d} the horizontal and vertical scale of the placed unit square.
	 */
	static final class Node {
		/**
		 * The image XObject of a leaf, otherwise null.
		 */
		final COSStream image;
		/**
		 * The resources the XObject is referenced by, of a leaf, otherwise null.
		 */
		final PDResources resources;
		/**
		 * null for leafs, otherwise the adjacent strips in top to bottom (vertical) resp. left to right.
		 */
		final List<Node> parts;
		final boolean vertical;
		final int width;
		final int height;
		/**
		 * colour space, bits per component, decode array and masks: two strips of the same original image have
		 * the same signature.
		 */
		final String signature;
		// scale a (horizontal) and d (vertical), translation e and f
		final double a, d, e, f;

		private Node(final COSStream image, final PDResources resources, final List<Node> parts,
				final boolean vertical, final int width, final int height, final String signature, final double a,
				final double d, final double e, final double f) {
			this.image = image;
			this.resources = resources;
			this.parts = parts;
			this.vertical = vertical;
			this.width = width;
			this.height = height;
			this.signature = signature;
			this.a = a;
			this.d = d;
			this.e = e;
			this.f = f;
		}

		boolean isGroup() {
			return parts != null;
		}

		List<Node> leaves() {
			final List<Node> out = new ArrayList<>();
			addLeaves(out);
			return out;
		}

		private void addLeaves(final List<Node> out) {
			if (parts == null) {
				out.add(this);
			} else {
				for (final Node p : parts) {
					p.addLeaves(out);
				}
			}
		}

		Matrix matrix() {
			return new Matrix((float) a, 0, 0, (float) d, (float) e, (float) f);
		}

		long pixels() {
			return (long) width * height;
		}

	}

	/**
	 * Decodes a leaf image of a strip.
	 */
	interface Decoder {
		BufferedImage decode(Node leaf) throws IOException;
	}

	private PdfImageStrips() {
	}

	/**
	 * The strip groups among the placements of one page. Image XObjects are only considered if they have
	 * exactly one placement on the page. {@code maxGroupPixels} is the maximum pixel count of a strip group.
	 */
	static List<Node> find(final List<PdfImagePlacements.Placement> placements, final long maxGroupPixels) {
		// An early exit keeps the pairwise comparison in join bounded; fewer than two placements
		// can never form a strip.
		if (placements.size() < 2 || placements.size() > MAX_PLACEMENTS) {
			return List.of();
		}
		final Map<COSBase, Integer> count = new IdentityHashMap<>();
		for (final var p : placements) {
			count.merge(p.image, 1, Integer::sum);
		}
		List<Node> nodes = new ArrayList<>();
		for (final var p : placements) {
			// An image placed more than once cannot be replaced by one joined image, so it is
			// skipped.
			if (count.get(p.image) == 1) {
				final var n = leaf(p);
				if (n != null) {
					nodes.add(n);
				}
			}
		}
		if (nodes.size() < 2) {
			return List.of();
		}
		// The vertical pass runs first; the horizontal pass then joins its groups and the
		// single nodes it left over.
		nodes = join(nodes, true, maxGroupPixels);
		nodes = join(nodes, false, maxGroupPixels);
		final List<Node> groups = new ArrayList<>();
		for (final var n : nodes) {
			if (n.isGroup()) {
				groups.add(n);
			}
		}
		return groups;
	}

	/**
	 * A strip candidate from an image placement, or null if the placement is not axis aligned, an image mask or
	 * too small (at most 4 pixels in both dimensions).
	 */
	static Node leaf(final PdfImagePlacements.Placement p) {
		final COSStream s = p.image;
		final int w = s.getInt(COSName.WIDTH, COSName.W, 0);
		final int h = s.getInt(COSName.HEIGHT, COSName.H, 0);
		if (w <= 0 || h <= 0 || (w <= 4 && h <= 4) || s.getBoolean(COSName.IMAGE_MASK, COSName.IM, false)) {
			return null;
		}
		final Matrix m = p.ctm;
		final double a = m.getScaleX(), b = m.getShearY(), c = m.getShearX(), d = m.getScaleY();
		// a or d being zero would divide by zero in follows; shear above 1e-4 of the scale is not
		// axis aligned; the finite check also catches NaN.
		if (a == 0 || d == 0 || Math.abs(b) > Math.abs(a) * 1e-4 || Math.abs(c) > Math.abs(d) * 1e-4
				|| !Double.isFinite(a + d + m.getTranslateX() + m.getTranslateY())) {
			return null;
		}
		return new Node(s, p.resources, null, false, w, h, signature(s), a, d, m.getTranslateX(), m.getTranslateY());
	}

	/**
	 * The properties that two strips of one original image share, so that their decoded pixels can be composed:
	 * colour space, bits per component, decode array, soft mask and mask.
	 */
	static String signature(final COSStream s) {
		final var sb = new StringBuilder();
		sb.append(colourSpaceKey(s.getDictionaryObject(COSName.COLORSPACE, COSName.CS), 0));
		sb.append('|').append(s.getInt(COSName.BITS_PER_COMPONENT, COSName.BPC, -1));
		final var decode = s.getDictionaryObject(COSName.DECODE, COSName.D);
		sb.append('|').append(decode instanceof final COSArray da
				? da.toFloatArray().length + ":" + Arrays.toString(da.toFloatArray())
				: "-");
		sb.append('|').append(s.getDictionaryObject(COSName.SMASK) instanceof COSStream ? "smask" : "-");
		final var mask = s.getDictionaryObject(COSName.MASK);
		sb.append('|').append(
				mask instanceof COSStream ? "mask" : mask instanceof COSArray ? "colourkey" : "-");
		return sb.toString();
	}

	private static String colourSpaceKey(final COSBase cs, final int depth) {
		if (cs == null) {
			return "none";
		}
		if (cs instanceof final COSName n) {
			return n.getName();
		}
		// The depth limit stops self-referencing Indexed bases from recursing without end; deeper
		// arrays fall through to "?".
		if (cs instanceof final COSArray arr && depth < 4) {
			final COSBase kind = arr.size() > 0 ? arr.getObject(0) : null;
			final String name = kind instanceof final COSName n ? n.getName() : "?";
			if (COSName.ICCBASED.getName().equals(name) && arr.size() > 1 && arr.getObject(1) instanceof COSStream) {
				// distinct ICC profiles are told apart by component count and stream length
				final COSStream profile = (COSStream) arr.getObject(1);
				return name + "/" + profile.getInt(COSName.N, 0) + "/" + profile.getLength();
			}
			if (COSName.INDEXED.getName().equals(name) && arr.size() > 1) {
				return name + "/" + colourSpaceKey(arr.getObject(1), depth + 1);
			}
			return name + "/" + arr.size();
		}
		return "?";
	}

	/**
	 * Joins nodes into longer strips: in the vertical pass nodes directly below each other with equal pixel
	 * widths, in the horizontal pass nodes directly right of each other with equal pixel heights. Only
	 * unambiguous, reciprocal successor/predecessor links are followed, every node is used by at most one chain,
	 * and a chain whose group would exceed {@code maxGroupPixels} is left as single nodes.
	 */
	private static List<Node> join(final List<Node> nodes, final boolean vertical, final long maxGroupPixels) {
		// candidate buckets by pixel width (vertical join) resp. pixel height (horizontal join) and signature
		final Map<String, List<Integer>> buckets = new HashMap<>();
		for (int i = 0; i < nodes.size(); i++) {
			final var n = nodes.get(i);
			buckets.computeIfAbsent((vertical ? n.width : n.height) + "|" + n.signature, k -> new ArrayList<>())
					.add(i);
		}
		final int[] nextIdx = new int[nodes.size()], prevIdx = new int[nodes.size()];
		Arrays.fill(nextIdx, -1);
		Arrays.fill(prevIdx, -1);
		final int ambiguous = -2;
		for (final var bucket : buckets.values()) {
			if (bucket.size() < 2) {
				continue;
			}
			for (final int i : bucket) {
				for (final int j : bucket) {
					if (i != j && follows(nodes.get(i), nodes.get(j), vertical)) {
						// A second match turns the link into ambiguous (-2), and it then stays
						// ambiguous for good.
						nextIdx[i] = nextIdx[i] == -1 ? j : ambiguous;
						prevIdx[j] = prevIdx[j] == -1 ? i : ambiguous;
					}
				}
			}
		}
		// keep only reciprocal successor/predecessor links
		for (int i = 0; i < nextIdx.length; i++) {
			// The pair is kept only if each node names the other; for example, if i points to j
			// but j's predecessor is ambiguous, i's link is dropped.
			if (nextIdx[i] >= 0 && prevIdx[nextIdx[i]] != i) {
				nextIdx[i] = ambiguous;
			}
		}
		for (int j = 0; j < prevIdx.length; j++) {
			if (prevIdx[j] >= 0 && nextIdx[prevIdx[j]] != j) {
				prevIdx[j] = ambiguous;
			}
		}
		final List<Node> out = new ArrayList<>();
		final boolean[] used = new boolean[nodes.size()];
		final Map<Integer, Node> joined = new LinkedHashMap<>();
		for (int i = 0; i < nodes.size(); i++) {
			// Chains start only at nodes with no valid predecessor, so every chain is walked once
			// from its head.
			if (used[i] || prevIdx[i] >= 0) {
				continue;
			}
			final List<Node> chain = new ArrayList<>();
			final List<Integer> idx = new ArrayList<>();
			// The loop stops at -1, at ambiguous (-2) or at a node already used.
			for (int k = i; k >= 0 && !used[k]; k = nextIdx[k]) {
				used[k] = true;
				chain.add(nodes.get(k));
				idx.add(k);
			}
			if (chain.size() >= 2) {
				final var g = group(chain, vertical);
				if (g.pixels() <= maxGroupPixels) {
					// Keyed by the chain head index, so the LinkedHashMap keeps groups roughly in
					// original order.
					joined.put(i, g);
					continue;
				}
			}
			// a single node or a too big chain keeps its members as single nodes
			for (final int k : idx) {
				joined.put(k, nodes.get(k));
			}
		}
		// nodes not reached from a chain start (links forming a cycle) stay single
		for (int i = 0; i < nodes.size(); i++) {
			if (!used[i]) {
				joined.put(i, nodes.get(i));
			}
		}
		out.addAll(joined.values());
		return out;
	}

	/**
	 * If the second strip directly adjoins the first one (below it when vertical, right of it otherwise) with
	 * the same pixel size, so that their pixels can be composed to one image.
	 */
	static boolean follows(final Node p, final Node q, final boolean vertical) {
		if (vertical) {
			// px and py are the user-space size of one pixel, used to scale the position
			// tolerance.
			final double px = Math.abs(p.a) / p.width, py = p.d / p.height, qy = q.d / q.height;
			return q.width == p.width
					// same horizontal extent
					&& Math.abs(q.a - p.a) <= POSITION_TOLERANCE_PX * px
					&& Math.abs(q.e - p.e) <= POSITION_TOLERANCE_PX * px
					// same vertical pixel size, and the top of q meets the bottom of p
					&& Math.signum(py) == Math.signum(qy) && Math.abs(qy - py) <= SCALE_TOLERANCE * Math.abs(py)
					&& Math.abs((q.f + q.d) - p.f) <= POSITION_TOLERANCE_PX * Math.abs(py);
		}
		final double py = Math.abs(p.d) / p.height, px = p.a / p.width, qx = q.a / q.width;
		return q.height == p.height
				&& Math.abs(q.d - p.d) <= POSITION_TOLERANCE_PX * py && Math.abs(q.f - p.f) <= POSITION_TOLERANCE_PX * py
				&& Math.signum(px) == Math.signum(qx) && Math.abs(qx - px) <= SCALE_TOLERANCE * Math.abs(px)
				&& Math.abs(q.e - (p.e + p.a)) <= POSITION_TOLERANCE_PX * Math.abs(px);
	}

	private static Node group(final List<Node> chain, final boolean vertical) {
		final var first = chain.get(0);
		final var last = chain.get(chain.size() - 1);
		if (vertical) {
			int h = 0;
			for (final var n : chain) {
				h += n.height;
			}
			final double top = first.f + first.d;
			// The group height in user space runs from the top of the first strip down to the
			// bottom of the last.
			return new Node(null, null, chain, true, first.width, h, first.signature, first.a, top - last.f,
					first.e, last.f);
		}
		int w = 0;
		for (final var n : chain) {
			w += n.width;
		}
		return new Node(null, null, chain, false, w, first.height, first.signature, last.e + last.a - first.e,
				first.d, first.e, first.f);
	}

	/**
	 * Decodes a strip group into one full sized image, composed of the decoded leaf pixels of its subtree.
	 */
	static BufferedImage compose(final Node node, final Decoder decoder) throws IOException {
		if (!node.isGroup()) {
			return decoder.decode(node);
		}
		final List<BufferedImage> images = new ArrayList<>();
		for (final var part : node.parts) {
			final var img = compose(part, decoder);
			if (img == null) {
				throw new IOException("Image strip could not be decoded");
			}
			images.add(img);
		}
		final var first = images.get(0);
		boolean sameModel = true, alpha = false;
		for (final var img : images) {
			// The rasters are copied directly only if colour model, sample model class and band
			// count all match; otherwise drawing converts them.
			sameModel &= img.getColorModel().equals(first.getColorModel())
					&& img.getSampleModel().getClass() == first.getSampleModel().getClass()
					&& img.getRaster().getNumBands() == first.getRaster().getNumBands();
			alpha |= img.getColorModel().hasAlpha();
		}
		int w = 0, h = 0;
		for (final var img : images) {
			// Across the strip direction the widest part is taken; matching sizes are expected but
			// decoded images may differ.
			w = node.vertical ? Math.max(w, img.getWidth()) : w + img.getWidth();
			h = node.vertical ? h + img.getHeight() : Math.max(h, img.getHeight());
		}
		final BufferedImage out;
		if (sameModel) {
			final WritableRaster raster = first.getRaster().createCompatibleWritableRaster(w, h);
			out = new BufferedImage(first.getColorModel(), raster, first.isAlphaPremultiplied(), null);
			int pos = 0;
			for (final var img : images) {
				raster.setRect(node.vertical ? 0 : pos, node.vertical ? pos : 0, img.getRaster());
				pos += node.vertical ? img.getHeight() : img.getWidth();
			}
		} else {
			// The fallback converts to RGB, which may lose the source colour space.
			out = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			final Graphics2D g = out.createGraphics();
			int pos = 0;
			for (final var img : images) {
				g.drawImage(img, node.vertical ? 0 : pos, node.vertical ? pos : 0, null);
				pos += node.vertical ? img.getHeight() : img.getWidth();
			}
			g.dispose();
		}
		return out;
	}
}
