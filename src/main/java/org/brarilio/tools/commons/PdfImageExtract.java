package org.brarilio.tools.commons;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.COSObjectable;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.StreamLogger;

public abstract class PdfImageExtract {

	// Decoded images with more pixels than this are downscaled while decoding,
	// to avoid out of memory errors.
	static final long MAX_DECODE_PIXELS = 100_000_000; // 100 MPixel

	private File pdfFile;
	private ArrayList<File> outFiles = new ArrayList<>();
	private int errCnt;
	private final Set<COSBase> seenObjects = Collections.newSetFromMap(new IdentityHashMap<>());
	private boolean passJpg = true;
	private boolean passJp2 = false;
	private boolean jp2ToJpg = true; // Convert JPEG2000 output files to JPG
	private boolean applyPlacementOrientation = true;
	private boolean joinStrips = true;
	private PdfImagePlacements placements;
	private final Map<COSBase, PdfImageStrips.Node> stripGroups = new IdentityHashMap<>();
	private final Map<PdfImageStrips.Node, Integer> stripGroupRotations = new IdentityHashMap<>();
	
	private Logger logger = new StreamLogger();

	private static final List<String> JPEG_DECODE_NAMES = Arrays.asList(
			COSName.DCT_DECODE.getName(),
			COSName.DCT_DECODE_ABBREVIATION.getName());
	
	private static final List<String> JPEG2000_DECODE_NAMES = Arrays.asList(
			COSName.JPX_DECODE.getName());


    public PdfImageExtract(File pdfFile) {
		this.pdfFile = pdfFile;
	}
	
	/**
	 * Allow passing through JPEG images unmodified to the output, 
	 * implemented with {@link PDStream#createInputStream(List)}.
	 * When disabled all images are re-encoded by the output format from their bitmap.
	 * Passing through is only possible when the image has no color mask and the used color space
	 * is Gray, ICCBased (One or Three components) or DeviceRGB.
	 * Also see {@link #setJp2ToJpg(boolean)}. 
	 */
	public void setPassJpg(boolean passJpg) {
		this.passJpg = passJpg;
	}
	
	/**
	 * Allow passing through JPEG2000 images unmodified to the output, disabled by default.
	 * See {@link #setPassJpg(boolean)}. 
	 */
	public void setPassJp2(boolean passJp2) {
		this.passJp2 = passJp2;
	}
	
	/**
	 * When JPEG2000 images that are not passed through unmodified should be
	 * converted to JPEG. Enabled by default.
	 */
	public void setJp2ToJpg(boolean jp2ToJpg) {
		this.jp2ToJpg = jp2ToJpg;
	}

	/**
	 * Upright the extracted images per their PDF placement orientation.
	 * The transform is recorded in the pass-through
	 * JPEG EXIF, or applied as a pixel rotation otherwise. Enabled by default;
	 * see {@link PdfImagePlacements}.
	 */
	public void setApplyPlacementOrientation(boolean applyPlacementOrientation) {
		this.applyPlacementOrientation = applyPlacementOrientation;
	}

	/**
	 * When image strips should be joined back into one image, see {@link PdfImageStrips}.
	 * Joined images are the bitmap re-encoded per the source colorspace (grayscale
	 * bitonal images as TIFF, everything else as PNG), so enabling this
	 * disables the pass-through of the joined source images. Enabled by default.
	 */
	public void setJoinStrips(boolean joinStrips) {
		this.joinStrips = joinStrips;
	}
	
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public ArrayList<File> getImgFiles() {
		return outFiles;
	}
	public int getErrCnt() {
		return errCnt;
	}

	protected abstract File makeImageFile(int fileIndex, String fileExt);

	private File nextImageFile(String fileExt) {
		return makeImageFile(outFiles.size(), fileExt);
	}

	protected void outputFileAdded(File imageFile) { }
	
	private void addOutFile(File imageFile) {
		outFiles.add(imageFile);
		outputFileAdded(imageFile);
	}
	
	private void addDelImage(File imageFile) throws IOException {
		for(File f : outFiles) {
			if(FileHelper.contentEquals(f, imageFile)) {
				imageFile.delete();
				return;
			}
		}
		addOutFile(imageFile);
	}

	private boolean containsAndAddSeenObj(COSObjectable obj) {
		// Page or annotation resources may belong to several pages or annotations.
		return !seenObjects.add(obj.getCOSObject());
	}

	private void writeImage(BufferedImage bimg, String fileExt, String formatName, int orientation) throws IOException {
		if(bimg == null)
			return;
		bimg = PdfImagePlacements.transform(bimg, orientation);
		File outFile = nextImageFile(fileExt);
		try (FileOutputStream out = new FileOutputStream(outFile)) {
			ImageIOUtil.writeImage(bimg, formatName, out);
		}
		addDelImage(outFile);
	}

	private void writeImage(PDImageXObject ximg, String fileExt, String formatName, int orientation) throws IOException {
		writeImage(decode(ximg), fileExt, formatName, orientation);
	}

	/**
	 * Decodes an image at a scale where it has at most {@link #MAX_DECODE_PIXELS} pixels,
	 * to avoid out of memory errors for huge images.
	 */
	private BufferedImage decode(PDImageXObject ximg) throws IOException {
		int subsampling = subsampling(ximg.getWidth(), ximg.getHeight());
		if(subsampling <= 1)
			return ximg.getImage();
		logger.log("Image " + ximg.getWidth() + " x " + ximg.getHeight() + " decoded with subsampling " + subsampling);
		return ximg.getImage(null, subsampling);
	}

	/** Smallest integer downscale factor so that the image has at most {@link #MAX_DECODE_PIXELS} pixels. */
	static int subsampling(long width, long height) {
		// Negative dimensions count as 0 pixels, so the loop below ends at once with factor 1. The
		// product is taken in long, so 100000 x 100000 cannot overflow.
		long pixels = Math.max(0, width) * Math.max(0, height);
		int s = 1;
		// Subsampling by s keeps about 1 in s*s pixels. Example: 30000 x 20000 = 600 MPixel; s=2
		// gives 150 MPixel, s=3 gives 66.7 MPixel, so 3 is returned.
		while(pixels / (s*(long)s) > MAX_DECODE_PIXELS)
			s++;
		return s;
	}

	private void writeImageUnmodified(PDImageXObject ximg, String fileExt, List<String> stopFilters) throws IOException {
		File outFile = nextImageFile(fileExt);
		try (FileOutputStream out = new FileOutputStream(outFile)) {
			InputStream data = ximg.createInputStream(stopFilters);
			IOUtils.copy(data, out);
			IOUtils.closeQuietly(data);
		}
		addDelImage(outFile);
	}

	/**
	 * Writes the JPEG source stream unmodified except for an injected APP1 EXIF
	 * orientation marker segment and/or an injected APP2 ICC profile segment.
	 * The image samples are copied byte identical
	 * without decoding and re-encoding to a bitmap, saving CPU time and keeping the image quality.
	 * @param components the component count of the image colorspace to validate the source header
	 * @param iccProfile the source image ICC profile to embed when the source JPEG has none,
	 *        plainly the "sRGB" profile is skipped, null to not embed one
	 * @param orientation EXIF/TIFF orientation value to embed, <= 1 for none
	 * @return false when the JPEG header could not be parsed, does not match the components
	 *         or cannot take the orientation, so it is not passed through
	 */
	private boolean writeJpegPassThrough(PDImageXObject ximg, int components, byte[] iccProfile, int orientation) throws IOException {
		JpegHeader header;
		try (InputStream data = ximg.createInputStream(JPEG_DECODE_NAMES)) {
			header = JpegHeader.read(new BufferedInputStream(data, 64*1024));
		}
		// A header that cannot be parsed, a component count differing from the colorspace, or an
		// orientation the header cannot carry all fall back to the decode and re-encode path.
		if(header == null || header.getComponents() != components || orientation > 1 && !header.canSetOrientation())
			return false;
		// The profile is only injected when the source JPEG has none of its own and the profile is
		// not an sRGB one.
		byte[] icc = iccProfile == null || header.hasIccProfile() || isSrgbProfile(iccProfile) ? null : iccProfile;
		int exifOrientation = orientation > 1 ? orientation : 0;
		// With neither an orientation nor a profile to add, the stream is copied byte identical
		// without parsing it again.
		if(exifOrientation == 0 && icc == null) {
			writeImageUnmodified(ximg, "jpg", JPEG_DECODE_NAMES);
			return true;
		}
		File outFile = nextImageFile("jpg");
		// The source stream is opened a second time because the first read consumed the header.
		// The rewritten header and the untouched remainder are then written in sequence.
		try (InputStream data = new BufferedInputStream(ximg.createInputStream(JPEG_DECODE_NAMES), 64*1024);
				OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile), 64*1024)) {
			JpegHeader again = JpegHeader.read(data);
			if(again == null)
				throw new IOException("JPEG header could not be read again");
			again.write(out, exifOrientation, icc);
			// Everything after the header is copied as it is, so the compressed samples are never
			// decoded.
			data.transferTo(out);
		}
		addDelImage(outFile);
		return true;
	}

	/**
	 * Whether the ICC profile is an sRGB profile, matched by "sRGB" in its description tag.
	 * Such profiles are not embedded into the pass-through output.
	 */
	static boolean isSrgbProfile(byte[] profile) {
		// 132 bytes is the 128 byte ICC header plus the 4 byte tag count. Shorter data has no tag
		// table.
		if(profile.length < 132)
			return false;
		int tags = u32(profile, 128);
		// Each tag table entry is 12 bytes: signature, offset and size. The loop also stops at the
		// end of the array, so a bogus tag count cannot read out of bounds.
		for(int i = 0; i < tags && 132 + i*12 + 12 <= profile.length; i++) {
			int e = 132 + i*12;
			// signature "desc"
			if(u32(profile, e) == 0x64657363) {
				int off = u32(profile, e + 4);
				int len = u32(profile, e + 8);
				// u32 yields a negative int for values at or above 2^31. Such offsets and sizes
				// end the search, as does an offset past the end.
				if(off < 0 || len < 0 || off >= profile.length)
					break;
				len = Math.min(len, profile.length - off);
				// The text encoding depends on the tag type: ASCII in v2 "textDescriptionType", UTF-16BE in v4.
				// Check for both of these strings
				String latin = new String(profile, off, len, StandardCharsets.ISO_8859_1);
				// UTF-16BE needs an even byte count, so the length is rounded down. For example 33
				// becomes 32.
				String utf16 = new String(profile, off, len & ~1, StandardCharsets.UTF_16BE);
				return latin.contains("sRGB") || utf16.contains("sRGB");
			}
		}
		return false;
	}

	private static int u32(byte[] bytes, int pos) {
		return ((bytes[pos] & 0xFF) << 24) | ((bytes[pos + 1] & 0xFF) << 16) | ((bytes[pos + 2] & 0xFF) << 8) | (bytes[pos + 3] & 0xFF);
	}

	/**
	 * JPEG pass-through validation. Returns the encoded component count of a DCTDecode
	 * image for which the encoded samples equal the image raster samples, 0 for no pass through.
	 * Excluded are JPEGs with other than 8 bits per component, non-default decode arrays,
	 * colorspaces other than gray or RGB, soft masks and color masks.
	 * @param iccOut the embedded ICC profile of an ICCBased colorspace (at most 16 MB) is stored
	 *                in iccOut[0] (null for none).
	 *                This element is modified hence the array wrapper
	 * @return the encoded component count, 0 for no pass through
	 */
	static int passThroughComponents(COSDictionary image, byte[][] iccOut) {
		// This is cleared first, so every early return of 0 leaves no profile behind.
		iccOut[0] = null;
		// A soft mask, a color key mask stream or a stencil image mask changes the output beyond
		// the JPEG samples, so pass through is refused.
		if(image.getDictionaryObject(COSName.SMASK) instanceof COSStream
				|| image.getDictionaryObject(COSName.MASK) instanceof COSStream
				|| image.getBoolean(COSName.IMAGE_MASK, false))
			return 0;
		COSBase filter = image.getDictionaryObject(COSName.FILTER, COSName.F);
		if(filter instanceof COSArray) {
			COSArray filters = (COSArray)filter;
			// Only the last filter in a chain decides. The earlier filters are undone when the
			// stream is read up to the DCT filter. An empty array counts as no filter.
			filter = filters.size() > 0 ? filters.getObject(filters.size() - 1) : null;
		}
		if(!COSName.DCT_DECODE.equals(filter) && !COSName.DCT_DECODE_ABBREVIATION.equals(filter))
			return 0;
		if(image.getInt(COSName.BITS_PER_COMPONENT, COSName.BPC, 8) != 8)
			return 0;
		COSBase cs = image.getDictionaryObject(COSName.COLORSPACE, COSName.CS);
		int n;
		byte[] icc = null;
		if(COSName.DEVICEGRAY.equals(cs)) {
			n = 1;
		} else if(COSName.DEVICERGB.equals(cs)) {
			n = 3;
		} else if(cs instanceof COSArray && ((COSArray)cs).size() >= 2 && COSName.ICCBASED.equals(((COSArray)cs).getObject(0))
				&& ((COSArray)cs).getObject(1) instanceof COSStream) {
			COSStream profile = (COSStream)((COSArray)cs).getObject(1);
			// Only 1 or 3 components match gray or RGB JPEG output. A missing N reads as 0 and is
			// rejected.
			n = profile.getInt(COSName.N, 0);
			if(n != 1 && n != 3)
				return 0;
			// The ICC profile is kept in case of an unmodified re-embedding pass through.
			try (InputStream in = profile.createInputStream()) {
				// At most 16 MB is read. A read failure only drops the profile and still allows
				// pass through.
				icc = in.readNBytes(16*1024*1024);
			} catch (IOException e) {
				icc = null;
			}
		} else {
			return 0;
		}
		COSBase decode = image.getDictionaryObject(COSName.DECODE, COSName.D);
		if(decode instanceof COSArray) {
			COSArray d = (COSArray)decode;
			// Only the identity decode [0 1] per component is accepted, e.g. [0 1 0 1 0 1] for
			// RGB. i % 2 gives the expected 0 or 1, within a float tolerance of 1e-6.
			if(d.size() != 2 * n)
				return 0;
			for(int i = 0; i < d.size(); i++) {
				COSBase v = d.getObject(i);
				if(!(v instanceof COSNumber) || Math.abs(((COSNumber)v).floatValue() - (i % 2)) > 0.000001)
					return 0;
			}
		}
		// The profile is published only once all checks have passed.
		iccOut[0] = icc;
		return n;
	}

	private void writeBitonalImage(PDImageXObject ximg, String fileExt, String formatName, int orientation) throws IOException {
		BufferedImage image = decode(ximg);
		if(image == null)
			return;
		writeImage(toBitonal(image), fileExt, formatName, orientation);
	}

	/**
	 * Converts the BufferedImage to regular bitonal without 8 bit alpha.
	 * This avoids problems writing this as TIFF.
	 */
	private static BufferedImage toBitonal(BufferedImage image) {
		int w = image.getWidth(), h = image.getHeight();
		BufferedImage bitonalImage = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
		for(int y = 0; y < h; y++) {
			for(int x = 0; x < w; x++)
				bitonalImage.setRGB(x, y, image.getRGB(x, y));
		}
		return bitonalImage;
	}

	/**
	 * Composes and writes a joined image strip group, see {@link PdfImageStrips}.
	 * @return whether the composition succeeded and the group was written,
	 *   otherwise the strips take the plain image output path
	 */
	private boolean writeStripGroup(PdfImageStrips.Node group) throws IOException {
		List<PdfImageStrips.Node> leaves = group.leaves();
		Map<PdfImageStrips.Node, PDImageXObject> images = new IdentityHashMap<>();
		boolean bitonal = true;
		for(PdfImageStrips.Node leaf : leaves) {
			PDImageXObject ximg = new PDImageXObject(new PDStream(leaf.image), leaf.resources);
			images.put(leaf, ximg);
			// The group is written as bitonal TIFF only when every strip is a gray TIFF-suffixed
			// image without masks. A single other strip turns the whole group into PNG.
			bitonal &= "tiff".equals(ximg.getSuffix()) && ximg.getMask() == null && ximg.getSoftMask() == null
					&& isColorSpace(ximg.getColorSpace().getName(), PDDeviceGray.INSTANCE);
		}
		BufferedImage joined;
		try {
			// Any failure while composing, including runtime errors from unusual images, falls
			// back to writing each strip on its own.
			joined = PdfImageStrips.compose(group, leaf -> images.get(leaf).getImage());
		} catch (IOException | RuntimeException e) {
			logger.log("Image strips not joined: " + e);
			for(PdfImageStrips.Node leaf : leaves)
				stripGroups.remove(leaf.image);
			return false;
		}
		// Mark the strips as handled only after a successful composition, otherwise they take the plain output path.
		for(PdfImageStrips.Node leaf : leaves) {
			seenObjects.add(leaf.image);
			stripGroups.remove(leaf.image);
		}
		int orientation = 0;
		if(applyPlacementOrientation) {
			Integer rotation = stripGroupRotations.get(group);
			// A negative orientation from orientationOf is clamped to 0, meaning no transform.
			orientation = Math.max(0, PdfImagePlacements.orientationOf(group.matrix(),
					rotation == null ? 0 : rotation));
		}
		logger.log("Joined " + leaves.size() + " image strips into one image "
				+ group.width + " x " + group.height);
		if(bitonal) {
			writeImage(toBitonal(joined), "tiff", "tiff", orientation);
		} else {
			writeImage(joined, "png", "png", orientation);
		}
		return true;
	}

	private void findStripGroups() {
		List<List<PdfImagePlacements.Placement>> pages = placements.getPagePlacements();
		for(int i = 0; i < pages.size(); i++) {
			// MAX_DECODE_PIXELS is passed on so that a joined image stays within the decode limit.
			for(PdfImageStrips.Node group : PdfImageStrips.find(pages.get(i), MAX_DECODE_PIXELS)) {
				List<PdfImageStrips.Node> leaves = group.leaves();
				// Skip a group that shares an image with an earlier group.
				boolean taken = false;
				for(PdfImageStrips.Node leaf : leaves)
					taken |= stripGroups.containsKey(leaf.image);
				if(taken)
					continue;
				for(PdfImageStrips.Node leaf : leaves)
					stripGroups.put(leaf.image, group);
				// The page rotation is kept per group, since a group is written when its first
				// strip is met, possibly through a resource shared with another page.
				stripGroupRotations.put(group, placements.getPageRotation(i));
			}
		}
	}
	
	private void extractImage(PDImageXObject ximg) throws IOException {
		if(ximg == null)
			return;
		// The strip group is tried before the seen check. A failed or absent join then continues
		// as an ordinary single image.
		PdfImageStrips.Node group = stripGroups.get(ximg.getCOSObject());
		if(group != null && !seenObjects.contains(ximg.getCOSObject())
				&& writeStripGroup(group))
			return;
		// Images shared by several resources are written only once.
		if(containsAndAddSeenObj(ximg))
			return;
		int orientation = 0;
		// placements is null when both orientation and strip joining are disabled.
		if(applyPlacementOrientation && placements != null)
			orientation = Math.max(0, placements.getOrientation(ximg.getCOSObject()));
		if(passJpg) {
			byte[][] icc = new byte[1][];
			int components = passThroughComponents(ximg.getCOSObject(), icc);
			// When a soft mask, or another color mask would be added as an RGBA mask,
			// the JPEG passthrough is skipped a PNG with an alpha channel will be created.
			if(components > 0 && writeJpegPassThrough(ximg, components, icc[0], orientation))
				return;
		}
		String fileExt = ximg.getSuffix();
		
		if(fileExt == null || "jb2".equals(fileExt)) {	
			// JBIG2 and unknown formats are written as PNG.
			fileExt = "png";
		} else if("jpx".equals(fileExt)) {
			// JPX (JPEG2000) is written as JP2.
			fileExt = "jp2";
		}
		
		// Images with a mask are written as PNG to keep the transparency.
        if(ximg.getMask() != null || ximg.getSoftMask() != null)
        	fileExt = "png";
		
		String formatName = fileExt;
		if("jp2".equals(formatName)) {
			// ImageIO format name for JPEG2000
			formatName = "jpeg2000";
		}
		
		String colorSpaceName = ximg.getColorSpace().getName();
		boolean isRgbOrGray = isColorSpace(colorSpaceName, PDDeviceGray.INSTANCE, PDDeviceRGB.INSTANCE);
        boolean isGray = isColorSpace(colorSpaceName, PDDeviceGray.INSTANCE);
	
		// JPEG2000 is passed through only for gray or RGB, and only without rotation, because JP2
		// carries no EXIF orientation.
		if("jp2".equals(fileExt) && passJp2 && isRgbOrGray && orientation <= 1) {
			writeImageUnmodified(ximg, fileExt, JPEG2000_DECODE_NAMES);
		} else if("tiff".equals(fileExt) && isGray) {
			writeBitonalImage(ximg, fileExt, formatName, orientation);
		} else {
			if("jp2".equals(fileExt) && jp2ToJpg) {
				fileExt = "jpg";
				formatName = fileExt;
			}
			writeImage(ximg, fileExt, formatName, orientation);
		}
	}
	
	private static boolean isColorSpace(String colorSpaceName, PDColorSpace... colorSpaces) {
		// A null name, for example from a colorspace without one, never matches.
		if(colorSpaceName == null || colorSpaces.length == 0)
			return false;
		for(PDColorSpace cs : colorSpaces) {
			if(cs.getName().equals(colorSpaceName))
				return true;
		}
        return false;
	}
	
	private void extractImages(PDFormXObject form) throws IOException {
		if(form == null)
			return;
		if(containsAndAddSeenObj(form))
			return;
		extractImages(form.getResources());
	}
	
	private void extractImages(PDXObject xobj) throws IOException {
		if(xobj == null)
			return;
		if(xobj instanceof PDImageXObject)
			extractImage((PDImageXObject)xobj);
		else if(xobj instanceof PDFormXObject)
			extractImages((PDFormXObject)xobj);
		// PDPostScriptXObject: vector, not an image.
	}

	protected void handleException(PDXObject xobj, Exception e) {
		errCnt++;
		logger.logErr(e);
	}

	private void extractImages(PDResources resources) throws IOException {
		if(resources == null)
			return;
		// Resource dictionaries shared by pages, forms or patterns are scanned only once, which
		// also ends reference cycles between forms.
		if(containsAndAddSeenObj(resources))
			return;
		for(COSName n : resources.getXObjectNames()) {
			PDXObject xobj = resources.getXObject(n);
			try {
				extractImages(xobj);
			} catch(Exception e) {
				handleException(xobj, e);
			}
		}
		for(COSName n : resources.getPatternNames()) {
			try {
				PDAbstractPattern pattern = resources.getPattern(n);
				// Patterns are also tracked as seen, so a tiling pattern that is shared is scanned
				// only once.
				if(pattern instanceof PDTilingPattern && !containsAndAddSeenObj(pattern)) {
					// Shading pattern has no resources to extract from.
					extractImages(((PDTilingPattern)pattern).getResources());
				}
			} catch(Exception e) {
				handleException(null, e);
			}
		}
	}

	private void extractAnnotationImages(PDPage page) {
		try {
			for(PDAnnotation annotation : page.getAnnotations()) {
				PDAppearanceDictionary ap = annotation.getAppearance();
				PDAppearanceEntry normal = ap == null ? null : ap.getNormalAppearance();
				if(normal == null)
					continue;
				if(normal.isStream()) {
					extractImages(normal.getAppearanceStream());
				} else if(normal.isSubDictionary()) {
					// A sub-dictionary holds one appearance stream per state, for example on and
					// off, and each is scanned.
					for(PDAppearanceStream stream : normal.getSubDictionary().values())
						extractImages(stream);
				}
			}
		} catch(Exception e) {
			handleException(null, e);
		}
	}

	public void extractImages() throws IOException {
		try (PDDocument document = Loader.loadPDF(pdfFile)) {
			// Placements are collected only when orientation or strip joining needs them.
			placements = !applyPlacementOrientation && !joinStrips ? null : PdfImagePlacements.collect(document);
			// The group maps are reset so a repeated call does not reuse objects from an earlier
			// document.
			stripGroups.clear();
			stripGroupRotations.clear();
			// Groups must be known before extraction starts, because the first strip met writes
			// the whole group.
			if(joinStrips)
				findStripGroups();
			PDPageTree list = document.getPages();
			for(PDPage page : list) {
				extractImages(page.getResources());
				extractAnnotationImages(page);
			}
		}
	}
}
