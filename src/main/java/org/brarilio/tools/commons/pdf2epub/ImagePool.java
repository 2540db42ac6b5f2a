package org.brarilio.tools.commons.pdf2epub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The shared store of a run's extracted images. It handles two jobs:
 *
 * <ul>
 *   <li>an image that appears more than once — a logo on every page, the same
 *     figure twice — is written once; every reference string names the one
 *     file;</li>
 *   <li>the bytes held in the heap are capped: past the budget images are
 *     parked in a scratch directory instead, so large documents do not
 *     exhaust the heap.</li>
 * </ul>
 */
final class ImagePool {

	private static final Logger LOG = Logger.getLogger(ImagePool.class.getName());

	/** Bytes to retain in the heap; beyond, further images are saved to scratch. */
	private static final long SPILL_AFTER = 32L * 1024 * 1024;

	private final Map<String, String> hrefByDigest = new HashMap<>();

	private final List<EpubBook.ImageRes> entries = new ArrayList<>();

	private int counter = 0;

	private long held = 0;

	private File spillDir;

	/** Where the scratch directory is created; null falls back to the JVM default. */
	private File spillParent;

	/** Effective-resolution cap for embedded rasters; 0 disables the cap. */
	private final float maxDpi;

	private final float jpegQuality;

	ImagePool() {
		this(0, 0.85f);
	}

	ImagePool(float maxDpi, float jpegQuality) {
		this.maxDpi = maxDpi;
		this.jpegQuality = jpegQuality;
	}

	void setSpillParent(File parent) {
		spillParent = parent;
	}

	/** Adds an image (or reuses an identical one) and returns its epub-relative href. */
	String add(PosImage im) {
		if ((im == null) || (im.data == null) || (im.data.length == 0)) {
			return null;
		}
		String digest = digest(im.data);
		// Deduplication uses the original bytes, so a repeated image is neither downsampled nor
		// stored again.
		String cached = hrefByDigest.get(digest);
		if (cached != null) {
			return cached; // same bytes already stored — reference it again
		}
		byte[] data = im.data;
		// A missing extension is taken as png, which also picks the PNG media type.
		String ext = ((im.ext == null) || im.ext.isBlank()) ? "png" : im.ext.toLowerCase();
		// Recompress embedded rasters whose native resolution far exceeds what the
		// page actually shows (a 600 dpi scan drawn at 72 dpi) — pure size win.
		if (maxDpi > 0) {
			PosImage ds = ImageDownsampler.downsample(im, maxDpi, jpegQuality);
			if (ds != null) {
				data = ds.data;
				ext = ((ds.ext == null) || ds.ext.isBlank()) ? "png" : ds.ext.toLowerCase();
			}
		}
		// The counter is not synchronized; a pool is used from one thread at a time.
		int n = counter++;
		String href = "img/img" + n + "." + ext;
		entries.add(store("img" + n, href, mediaType(ext), data));
		hrefByDigest.put(digest, href);
		return href;
	}

	/** Keeps {@code data} in the heap until the budget is spent, then parks it on disk. */
	private EpubBook.ImageRes store(String id, String href, String mediaType, byte[] data) {
		// Example: with 30 MiB held, a 3 MiB image exceeds the 32 MiB budget and goes to disk.
		if ((held + data.length) <= SPILL_AFTER) {
			held += data.length;
			return new EpubBook.ImageRes(id, href, mediaType, data);
		}
		try {
			if (spillDir == null) {
				// The scratch directory is made lazily, only once the first image spills.
				spillDir = ((spillParent != null) ? Files.createTempDirectory(spillParent.toPath(), "pdf2epub-img")
						: Files.createTempDirectory("pdf2epub-img")).toFile();
			}
			File f = new File(spillDir, id + "." + href.substring(href.lastIndexOf('.') + 1));
			Files.write(f.toPath(), data);
			return new EpubBook.ImageRes(id, href, mediaType, null, f, data.length);
		} catch (IOException e) {
			// No working scratch dir is not fatal — keep the image in the heap.
			LOG.log(Level.FINE, "could not park image outside the heap; keeping it in memory", e);
			// Kept images still count toward the budget, so later ones keep trying the disk.
			held += data.length;
			return new EpubBook.ImageRes(id, href, mediaType, data);
		}
	}

	List<EpubBook.ImageRes> entries() {
		return entries;
	}

	/** Discards the stored images and removes the scratch directory. */
	void cleanup() {
		for (EpubBook.ImageRes im : entries) {
			im.discard();
		}
		if (spillDir != null) {
			// delete succeeds only on an empty directory, so entries must be discarded before it.
			spillDir.delete();
			spillDir = null;
		}
	}

	private static String mediaType(String ext) {
		return switch (ext) {
		case "gif" -> "image/gif";
		case "jpg", "jpeg" -> "image/jpeg";
		case "svg" -> "image/svg+xml";
		default -> "image/png";
		};
	}

	private static String digest(byte[] data) {
		try {
			byte[] h = MessageDigest.getInstance("SHA-256").digest(data);
			return Base64.getEncoder().encodeToString(h);
		} catch (Exception e) {
			// The fallback key can collide for different images of the same length, which would
			// reuse the wrong href.
			return data.length + ":" + Arrays.hashCode(data); // degrade, never fail
		}
	}
}
