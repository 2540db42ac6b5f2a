package org.brarilio.tools.commons;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.CCITTFactory;
import org.apache.pdfbox.pdmodel.graphics.image.CustomFactory;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.StreamLogger;
import org.brarilio.tools.commons.misc.ImageWriteQuality;
import org.brarilio.tools.commons.misc.JpegDataCheck;
import org.brarilio.tools.commons.misc.SizeHelper;
import org.brarilio.tools.commons.misc.TiffDataCheck;

public class ImageToPdf implements Closeable
{
	public final static String ORIENTATION_AUTO = "auto";
	public final static String ORIENTATION_LANDSCAPE = "landscape";
	public final static String ORIENTATION_PORTRAIT = "portrait";

	/**
	 * main memory used by the document's stream cache, beyond that it uses a temp file
	 */
	private final static long MAX_MAIN_MEMORY_BYTES = 64 * 1024 * 1024;

	/**
	 * PNGs that decode to more bytes than this get their data streamed instead of decoded at once
	 */
	static final long STREAM_PNG_MIN_BYTES = 96 * 1024 * 1024;
	private final static int STREAM_PNG_DEFLATE_LEVEL = 6;
	long streamPngMinBytes = STREAM_PNG_MIN_BYTES;

	/**
	 * TIFFs no larger than this get decoded at once, otherwise they are read in bands
	 */
	static final long STREAM_TIFF_MIN_BYTES = 96 * 1024 * 1024;
	long streamTiffMinBytes = STREAM_TIFF_MIN_BYTES;

	/** decoded bands of streamed TIFFs stay within this many bytes, whole rows */
	static final long TIFF_BAND_BYTES = 16 * 1024 * 1024;

	static final long TIFF_MAX_STRIP_BYTES = MAX_MAIN_MEMORY_BYTES;

	/**
	 * decoded image bytes tolerated per image that can not be streamed;
	 * bigger images are refused before anything gets decoded
	 */
	long maxDecodeBytes = Runtime.getRuntime().maxMemory() / 3;

    private PDDocument document = new PDDocument(MemoryUsageSetting.setupMixed(MAX_MAIN_MEMORY_BYTES)
            .streamCache);

    private int dpi = 150;
	private PDRectangle pageSize = PDRectangle.A4;
	private float pageWidthOnly; // > 0 to set only the page width
	private String pageOrientation = ORIENTATION_PORTRAIT;
	private boolean addBookmarks;
	private boolean usePageSize = true;
	private boolean splitLongImages = true;
	private boolean fitPageHeightToImage = true; // autosize page height to image height

	private Logger logger = new StreamLogger();

	public Logger getLogger()
	{
		return logger;
	}

	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}

	public void setDpi(int dpi)
	{
		// Zero or negative values keep the current dpi, so the division by dpi in calcPageValues
		// never sees 0.
		if (dpi > 0)
		{
			this.dpi = dpi;
		}
	}

	protected void logException(Exception e)
	{
		logger.logErr(e);
	}


	private List<PDDocument> tempDocs = new ArrayList<PDDocument>();
	private List<File> tempFiles = new ArrayList<File>();

	public void setAddBookmarks(boolean addBookmarks)
	{
		this.addBookmarks = addBookmarks;
	}

	public void setPageSize(PDRectangle pageSize)
	{
		this.pageSize = pageSize;
		this.pageWidthOnly = 0;
	}

	public void setPageSize(String pageSize)
	{
		float widthOnly = SizeHelper.pageWidthOnlyToPt(pageSize);
		if (widthOnly > 0)
		{
			// Setting a width only keeps the old page size for a later full setPageSize call, but
			// width-only takes precedence while above 0.
			this.pageWidthOnly = SizeHelper.clampPageSide(widthOnly);
			// page height comes from the image height
		}
		else
		{
			setPageSize(SizeHelper.pageSizeToRect(pageSize, this.pageSize));
		}
	}

	public void setPageOrientation(String pageOrientation)
	{
		this.pageOrientation = pageOrientation;
	}

	public void setMargin(float margin)
	{
		this.margin = margin;
	}

	public void setMargin(String margin)
	{
		this.margin = SizeHelper.numToPt(margin);
	}

	public static float mmToPt(float mm)
	{
		return mm * 72.0f / 25.4f;
	}

	public void setUsePageSize(boolean usePageSize)
	{
		this.usePageSize = usePageSize;
	}

	public void setSplitLongImages(boolean splitLongImages)
	{
		this.splitLongImages = splitLongImages;
	}

	public void setFitPageHeightToImage(boolean fitPageHeightToImage)
	{
		this.fitPageHeightToImage = fitPageHeightToImage;
	}

	public static int normRotate(int rotate)
	{
		// convert to a positive degree value in the range 0-359
		return ((rotate % 360) + 360) % 360;
	}

	protected String makeName(String name, int imgIndex, int numImages)
	{
		if ((name != null) && (numImages > 1))
		{
			int pageNum = imgIndex + 1;
			int dotPos = name.lastIndexOf('.');
			if (dotPos > 0)
			{
				// A dot at position 0 is not treated as an extension, e.g. ".scan" becomes ".scan
				// - 2".
				return name.substring(0, dotPos) + " - " + pageNum + name.substring(dotPos);
			}
			else
			{
				return name + " - " + pageNum;
			}
		}
		else
		{
			return name;
		}
	}

	public PDDocument getDocument()
	{
		return document;
	}

	private List<PageValues> pageValues = new ArrayList<PageValues>();

	public PageValues[] getPageValues()
	{
		return pageValues.toArray(new PageValues[pageValues.size()]);
	}

	@Override
	public void close() throws IOException
	{
		document.close();

		for (PDDocument tempDoc : tempDocs)
		{
			tempDoc.close();
		}

		for (File tempFile : tempFiles)
		{
			tempFile.delete();
		}
	}

	public void save(File output) throws IOException
	{
		document.save(output);
	}

	public void addImage(String path) throws IOException
	{
		addImage(new File(path));
	}

	public void addImage(String path, int rotate) throws IOException
	{
		addImage(new File(path), rotate);
	}

	public void addImage(File file) throws IOException
	{
		addImage(file, 0);
	}

	public void addImage(File file, int rotate) throws IOException
	{
		addImage(file, rotate, file.getName());
	}

	public void addImage(File file, int rotate, String name) throws IOException
	{
		// The TIFF check runs before the extension test, so a damaged TIFF is read as TIFF under
		// any file name; an entirely unreadable TIFF throws here instead.
		boolean cutTiff = checkTiffData(file);
		// A cut-off JPEG is handled before any other decoding, because other paths would embed the
		// JDK fill without marking it.
		if (isCutJpeg(file))
		{
			// hatch the fill the JDK puts beyond cut-off JPEG data and mark the image as incomplete
			addCutJpeg(file, rotate, name);
			return;
		}
        String fileNameLower = file.getName().toLowerCase();
        try
        {
			if (cutTiff || fileNameLower.endsWith(".tif") || fileNameLower.endsWith(".tiff"))
			{
				// multiple images per file
				addTiffImage(file, rotate, name);
			}
            else if (fileNameLower.endsWith(".svg"))
            {
                // converted to PDF, the first page is imported
                addSvgImage(file, rotate, name);
            }
            else if (fileNameLower.endsWith(".pdf"))
            {
                // add pages from PDF file
                addPdfPages(file, rotate, name);
            }
			else if (fileNameLower.endsWith(".webp"))
			{
				// lossy WebP goes out as JPEG, lossless WebP losslessly
				BufferedImage bim = ImageIO.read(file);
				PDImageXObject imgObj = isLossyWebp(file) ? createJpegImage(bim) : createLosslessImage(bim);
				addImage(file, imgObj, rotate, name);
			}
			else if (fileNameLower.endsWith(".heic"))
			{
				// converted to JPEG first
				File jpgFile = convertHeicToJpg(file);
				tempFiles.add(jpgFile);
				PDImageXObject imgObj = PDImageXObject.createFromFile(jpgFile.getPath(), document);
				addImage(file, imgObj, rotate, name);
			}
			else if (isPngFile(file))
			{
				// PNG detected by its signature
				addImage(file, createPngImage(file), rotate, name);
			}
			else
			{
				// Let the image reader determine the format of the file and, if the format is
				// supported, create the PDImageXObject right away.
				addImage(file, createImageByContent(file), rotate, name);
			}
        }
		catch (UnsupportedFileFormatException | ImageTooLargeException ioe)
		{
			// those exceptions can simply get handled by the caller
			throw ioe;
		}
		catch (Exception ex)
		{
			try
			{
				// retry with the format detected by content
				addImage(file, createImageByContent(file), rotate, name);
			}
			catch (Exception ex2)
			{
				// at last, let the JDK decode the image; if that fails, too, then it is corrupt
				BufferedImage bim = ImageIO.read(file);
				if (bim == null)
				{
					throw new RuntimeException("Could not read image: " + ((name != null) ? name : file.getName()));
				}
				PDImageXObject imgObj = createLosslessImage(bim);
				addImage(file, imgObj, rotate, name);
			}
		}
	}

	/**
	 * Checks a TIFF file for image data cut off at the file end.
	 *
	 * @return true if the file is damaged but partly readable
	 * @throws IOException if the file is damaged and nothing of it is readable
	 */
	public static boolean checkTiffData(File file) throws IOException
	{
		TiffDataCheck.Pages pages;
		try
		{
			pages = TiffDataCheck.pages(file);
		}
		catch (IOException ignore)
		{
			return false; // can not be read at all, let another code path report it
		}

		long missing = 0; // image data beyond the file end
		boolean tableOutside = false; // the strip table itself was cut off with the end
		boolean readable = false;
		for (TiffDataCheck.Page page : pages)
		{
			missing = Math.max(missing, page.missing);
			tableOutside |= page.tableOutside;
			readable |= (page.readableRows > 0);
		}
		// Missing data, a cut-off strip table or a cut page chain count as damage; if any page
		// still has readable rows, the file is partly readable.
		if ((missing == 0) && !tableOutside && !pages.chainCut)
		{
			return false;
		}
		if (!readable)
		{
			// corrupt from the beginning, can not be recovered
			throw new IOException("Damaged TIFF, image data missing: " + file.getName()
					+ (tableOutside ? " (strip table cut off)"
					: ((missing > 0) ? (" (" + missing + " bytes)") : " (pages cut off)")));
		}
		return true;
	}

	/**
	 * JPEG files that are cut off before the image data is complete
	 */
	private static boolean isCutJpeg(File file)
	{
		try
		{
			return JpegDataCheck.isCutOff(file);
		}
		catch (IOException ignore)
		{
			return false; // can not tell if cut off, let the ordinary code create an image
		}
	}

	/** cut off images that are marked as such after adding them to the document */
	private final List<File> incompleteImages = new ArrayList<File>();

	public List<File> getIncompleteImages()
	{
		return incompleteImages;
	}

	/** JPEG quality for re-encoding cut off JPEGs */
	private final static float CUT_JPEG_QUALITY = 0.92f;

	/** JPEG quality for lossy WebP images */
	private final static float WEBP_JPEG_QUALITY = 0.9f;

	/**
	 * A cut off JPEG is decoded by the JDK, which fills the missing rows. Those rows are hatched
	 * and the image is re-encoded as JPEG.
	 */
	private void addCutJpeg(File file, int rotate, String name) throws IOException
	{
		BufferedImage bim = ImageIO.read(file);
		if (bim == null)
		{
			// not even the beginning of the image can be read
			throw new IOException("Damaged JPEG, image data cut off: " + file.getName());
		}
		if ((bim.getType() != BufferedImage.TYPE_3BYTE_BGR)
				&& (bim.getType() != BufferedImage.TYPE_INT_RGB)
				&& (bim.getType() != BufferedImage.TYPE_BYTE_GRAY))
		{
			// unify the type
			BufferedImage rgb = new BufferedImage(bim.getWidth(), bim.getHeight(),
					BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.drawImage(bim, 0, 0, null);
			g.dispose();
			bim = rgb;
		}
		// hatch the fill before encoding
		boolean hatched = markJpegFill(bim);

		PDImageXObject imgObj = JPEGFactory.createFromImage(document, bim, CUT_JPEG_QUALITY);
		addImage(file, imgObj, rotate, name);
		if (hatched)
		{
			// report the image as incomplete
			incompleteImages.add(file);
		}
	}

	/**
	 * Replaces the uniform fill at the bottom of a cut off JPEG with a hatch pattern. Up to 32 rows
	 * above the fill that end in at least 8 pixels of the fill color get those pixels hatched, too.
	 *
	 * @return true if there was a fill area to mark
	 */
	static boolean markJpegFill(BufferedImage img)
	{
		int w = img.getWidth();
		int h = img.getHeight();
		// The colour of the bottom-right pixel is taken as the fill colour; an intact image whose
		// last row is uniform is hatched as well.
		int fill = img.getRGB(w - 1, h - 1);
		int[] row = new int[w];
		// rows at the bottom that consist only of the color of the last pixel are the fill area
		int uniformFrom = h;
		for (int y = h - 1; y >= 0; y--)
		{
			img.getRGB(0, y, w, 1, row, 0, w);
			boolean uniform = true;
			for (int v : row)
			{
				if (v != fill)
				{
					uniform = false;
					break;
				}
			}
			if (!uniform)
			{
				break;
			}
			uniformFrom = y;
		}
		if (uniformFrom == h)
		{
			return false; // the last row is not the fill
		}
		// rows above the uniform area that end in the fill color are partially intact
		for (int y = uniformFrom - 1; y >= Math.max(0, uniformFrom - 32); y--)
		{
			img.getRGB(0, y, w, 1, row, 0, w);
			int x = w;
			while ((x > 0) && (row[x - 1] == fill))
			{
				x--;
			}
			if (w - x >= 8)
			{
				paintMissing(img, x, y, w, y + 1);
			}
			else
			{
				break;
			}
		}
		paintMissing(img, 0, uniformFrom, w, h);
		return true;
	}

	/** hatch pattern to mark image data that is not part of the source file */
	static void paintMissing(BufferedImage img, int x0, int y0, int x1, int y1)
	{
		// diagonal stripes, period scaled to the image size
		int period = Math.max(9, Math.max(img.getWidth(), img.getHeight()) / 60);
		for (int y = y0; y < y1; y++)
		{
			for (int x = x0; x < x1; x++)
			{
				img.setRGB(x, y, ((x + y) % period) < (period / 3) ? 0xFFA0A0A0 : 0xFFE6E6E6);
			}
		}
	}

	/**
	 * Checks whether the first image chunk of a WebP file is lossy (VP8) rather than lossless (VP8L).
	 */
	static boolean isLossyWebp(File file)
	{
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			byte[] h = new byte[12];
			raf.readFully(h);
			if (!new String(h, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
					|| !new String(h, 8, 4, StandardCharsets.ISO_8859_1).equals("WEBP"))
			{
				return false;
			}
			long pos = 12;
			long end = raf.length();
			byte[] chunk = new byte[8];
			for (int n = 0; (n < 1000) && (pos + 8 <= end); n++)
			{
				raf.seek(pos);
				raf.readFully(chunk);
				String fourCc = new String(chunk, 0, 4, StandardCharsets.ISO_8859_1);
				// RIFF chunk sizes are 32 bit little endian; the long mask keeps sizes above 2^31
				// positive.
				long size = (chunk[4] & 0xFFL) | ((chunk[5] & 0xFFL) << 8) | ((chunk[6] & 0xFFL) << 16)
						| ((chunk[7] & 0xFFL) << 24);
				if (fourCc.equals("VP8 "))
				{
					return true; // lossy image data
				}
				if (fourCc.equals("VP8L"))
				{
					return false; // lossless image data
				}
				// an animation frame carries its own chunks after a 16 bytes frame header
				pos += fourCc.equals("ANMF") ? (8 + 16) : (8 + size + (size & 1));
			}
			return false;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Creates a JPEG image; an alpha channel is added losslessly as soft mask.
	 */
	protected PDImageXObject createJpegImage(BufferedImage bim) throws IOException
	{
		BufferedImage img = toPdfImage(bim);
		if (!img.getColorModel().hasAlpha())
		{
			return JPEGFactory.createFromImage(document, img, WEBP_JPEG_QUALITY);
		}
		// split into color and alpha
		int w = img.getWidth();
		int h = img.getHeight();
		BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		BufferedImage alpha = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		int[] row = new int[w];
		int[] alphaRow = new int[w];
		for (int y = 0; y < h; y++)
		{
			img.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++)
			{
				// Samples are read as sRGB ARGB ints, so the top byte is the alpha.
				alphaRow[x] = row[x] >>> 24;
			}
			rgb.setRGB(0, y, w, 1, row, 0, w);
			alpha.getRaster().setSamples(0, y, w, 1, 0, alphaRow);
		}
		PDImageXObject imgObj = JPEGFactory.createFromImage(document, rgb, WEBP_JPEG_QUALITY);
		// The alpha channel goes in as a lossless gray soft mask, so transparency is not degraded
		// by JPEG compression.
		imgObj.getCOSObject().setItem(COSName.SMASK, GrayImageFactory.createLossless(document, alpha));
		return imgObj;
	}

	private static final byte[] PNG_SIGNATURE = {
			(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

	/**
	 * Checks the PNG signature at the start of the file.
	 */
	private static boolean isPngFile(File file) throws IOException
	{
		byte[] head = readHead(file, PNG_SIGNATURE.length);
		return Arrays.equals(head, PNG_SIGNATURE);
	}

	private static byte[] readHead(File file, int len) throws IOException
	{
		try (InputStream in = new FileInputStream(file))
		{
			return in.readNBytes(len);
		}
	}

	/**
	 * Creates the image of a PNG file; 1 bit gray or palette images are tried as JBIG2 and CCITT G4,
	 * the smallest result is kept.
	 */
	private PDImageXObject createPngImage(File file) throws IOException
	{
		byte[] head = readHead(file, 26);
		PDImageXObject img = createPngImage(file, head);
		// The IHDR chunk follows the 8 byte signature; bytes 24 and 25 hold bit depth and color
		// type. A short file or a different first chunk gives bit depth 0 and color type -1, which
		// disables every special case.
		boolean isIhdr = (head.length == 26) && (head[12] == 'I') && (head[13] == 'H')
				&& (head[14] == 'D') && (head[15] == 'R');
		int bitDepth = isIhdr ? (head[24] & 0xff) : 0;
		int colorType = isIhdr ? (head[25] & 0xff) : -1;
		// JBIG2 and G4 are only tried on 1 bit gray or palette PNGs without a mask and not above
		// the streaming threshold, because they need the whole image decoded.
		if ((bitDepth == 1) && ((colorType == 0) || (colorType == 3))
				&& (img.getBitsPerComponent() == 1)
				&& !img.getCOSObject().containsKey(COSName.SMASK)
				&& !img.getCOSObject().containsKey(COSName.MASK)
				&& (PngStreamImage.decodedSize(head) <= streamPngMinBytes))
		{
			BufferedImage bim = ImageIO.read(file);
			if (bim != null)
			{
				img = smallerBilevel(bim, img);
			}
		}
		return img;
	}

	private PDImageXObject createPngImage(File file, byte[] head) throws IOException
	{
		boolean isIhdr = (head.length == 26) && (head[12] == 'I') && (head[13] == 'H')
				&& (head[14] == 'D') && (head[15] == 'R');
		int bitDepth = isIhdr ? (head[24] & 0xff) : 0;
		int colorType = isIhdr ? (head[25] & 0xff) : -1;
		// Gray PNGs with or without alpha, and PNGs decoding to more than streamPngMinBytes, are
		// streamed first; a null result means the streamer declined and the paths below are tried.
		if (((colorType == 0) || (colorType == 4)) || (PngStreamImage.decodedSize(head) > streamPngMinBytes))
		{
			// gray images and large images are streamed, if possible
			PDImageXObject imgObj = PngStreamImage.create(document, file, STREAM_PNG_DEFLATE_LEVEL);
			if (imgObj != null)
			{
				return imgObj;
			}
		}
		// Truecolor and palette PNGs of up to 8 bits go to PDFBox directly; decodingFactory only
		// covers data that PDFBox does not embed itself.
		if ((bitDepth <= 8) && ((colorType == 2) || (colorType == 3)))
		{
			return PDImageXObject.createFromByteArray(document, Files.readAllBytes(file.toPath()),
					file.getName(), decodingFactory);
		}
		// anything else gets decoded and added losslessly
		BufferedImage bim = ImageIO.read(file);
		if (bim == null)
		{
			throw new IOException("Could not read image: " + file);
		}
		return createLosslessImage(bim);
	}

	protected PDImageXObject createLosslessImage(BufferedImage bim) throws IOException
	{
		// Images toPdfImage would convert and RasterFlateImage can write go straight to raw Flate,
		// which skips the converted copy.
		if (toPdfImageConverts(bim) && RasterFlateImage.supports(bim))
		{
			// raw samples written directly
			return RasterFlateImage.create(document, bim);
		}
		// bilevel images as CCITT G4 / JBIG2 if smallest
		PDImageXObject imgObj = CcittImageFactory.createSmallest(document, bim);
		if (imgObj != null)
		{
			return imgObj;
		}
		return GrayImageFactory.createLossless(document, toPdfImage(bim));
	}

	/**
	 * Replaces the Flate image of a bilevel image with a JBIG2 or CCITT G4 image, if one of them
	 * is smaller.
	 */
	private PDImageXObject smallerBilevel(BufferedImage bim, PDImageXObject flate) throws IOException
	{
		if (!CcittImageFactory.isBilevel(bim))
		{
			return flate;
		}
		PDImageXObject best = flate;
		// Each candidate must be smaller than the best so far, hence the length minus 1; a
		// replaced stream is closed to release its data.
		PDImageXObject jbig2 = CcittImageFactory.createJbig2(document, bim, best.getCOSObject().getLength() - 1);
		if (jbig2 != null)
		{
			best.getCOSObject().close();
			best = jbig2;
		}
		PDImageXObject g4 = CcittImageFactory.create(document, bim, best.getCOSObject().getLength() - 1);
		if (g4 != null)
		{
			best.getCOSObject().close();
			best = g4;
		}
		return best;
	}

	/**
	 * Replaces a CCITT image with a JBIG2 image of the same TIFF page, if that is smaller. Very
	 * large pages are not tried.
	 */
	private PDImageXObject smallerAsJbig2(ImageReader reader, int imgIndex, PDImageXObject ccitt)
	{
		try
		{
			// The pixel count is computed in long so very large pages are not read whole just to
			// try JBIG2.
			if ((long) reader.getWidth(imgIndex) * reader.getHeight(imgIndex) > JBIG2_FROM_CCITT_MAX_PIXELS)
			{
				return ccitt; // let CCITT G4 be enough for it
			}
			BufferedImage bim = reader.read(imgIndex);
			PDImageXObject jbig2 = CcittImageFactory.createJbig2(document, bim, ccitt.getCOSObject().getLength() - 1);
			if (jbig2 == null)
			{
				return ccitt;
			}
			ccitt.getCOSObject().close();
			return jbig2;
		}
		catch (Exception ignore)
		{
			logException(ignore);
			return ccitt;
		}
	}

	private static final long JBIG2_FROM_CCITT_MAX_PIXELS = 1L * 1000 * 1000 * 1000;

	/**
	 * Tells whether toPdfImage would convert the image: more than 8 bits per sample, or an alpha
	 * channel that is fully opaque.
	 */
	static boolean toPdfImageConverts(BufferedImage bim)
	{
		ColorModel cm = bim.getColorModel();
		if (!(cm instanceof ComponentColorModel) && !(cm instanceof DirectColorModel))
		{
			return false;
		}
		if (cm.isAlphaPremultiplied())
		{
			return false;
		}
		WritableRaster src = bim.getRaster();
		int transferType = src.getTransferType();
		if ((transferType != DataBuffer.TYPE_BYTE) && (transferType != DataBuffer.TYPE_USHORT)
				&& (transferType != DataBuffer.TYPE_INT))
		{
			return false;
		}
		int numBands = src.getNumBands();
		if (numBands != cm.getNumComponents())
		{
			return false;
		}
		for (int b = 0; b < numBands; b++)
		{
			if (cm.getComponentSize(b) > 8)
			{
				return true;
			}
		}
		// an opaque alpha channel gets dropped
		return cm.hasAlpha() && isOpaque(bim);
	}

	private final CustomFactory decodingFactory = (doc, data) ->
	{
		BufferedImage bim = ImageIO.read(new ByteArrayInputStream(data));
		if (bim == null)
		{
			throw new IOException("Could not read image");
		}
		return createLosslessImage(bim);
	};

	private PDImageXObject createImageByContent(File file) throws IOException
	{
		return PDImageXObject.createFromByteArray(document, Files.readAllBytes(file.toPath()),
				file.getName(), decodingFactory);
	}

	/**
	 * Reduces samples of more than 8 bits to 8 bits and drops a fully opaque alpha channel;
	 * other images are returned unchanged.
	 */
	public static BufferedImage toPdfImage(BufferedImage bim)
	{
		ColorModel cm = bim.getColorModel();
		if (!(cm instanceof ComponentColorModel) && !(cm instanceof DirectColorModel))
		{
			return bim;
		}
		if (cm.isAlphaPremultiplied())
		{
			return bim;
		}
		WritableRaster src = bim.getRaster();
		int transferType = src.getTransferType();
		if ((transferType != DataBuffer.TYPE_BYTE) && (transferType != DataBuffer.TYPE_USHORT)
				&& (transferType != DataBuffer.TYPE_INT))
		{
			return bim;
		}
		int numColors = cm.getNumColorComponents();
		int numBands = src.getNumBands();
		// raster bands that do not match the color model go out as they are
		if (numBands != cm.getNumComponents())
		{
			return bim;
		}

		boolean reduceDepth = false;
		for (int b = 0; b < numBands; b++)
		{
			reduceDepth |= cm.getComponentSize(b) > 8;
		}
		boolean keepAlpha = cm.hasAlpha() && !isOpaque(bim);
		boolean dropAlpha = cm.hasAlpha() && !keepAlpha;
		if (!reduceDepth && !dropAlpha)
		{
			return bim;
		}

		int w = bim.getWidth();
		int h = bim.getHeight();
		ColorSpace cs = cm.getColorSpace();
		BufferedImage dst;
		if (cs.isCS_sRGB() && (numColors == 3) && !keepAlpha)
		{
			dst = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		}
		else if (cs.isCS_sRGB() && (numColors == 3))
		{
			dst = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
		}
		else if ((cs.getType() == ColorSpace.TYPE_GRAY) && (numColors == 1) && !keepAlpha)
		{
			dst = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		}
		else
		{
			// remaining color model, bands directly in the component order
			int dstBands = numColors + (keepAlpha ? 1 : 0);
			int[] bits = new int[dstBands];
			Arrays.fill(bits, 8);
			ComponentColorModel dcm = new ComponentColorModel(cs, bits, keepAlpha, false,
					keepAlpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE,
					DataBuffer.TYPE_BYTE);
			dst = new BufferedImage(dcm, dcm.createCompatibleWritableRaster(w, h), false, null);
		}

		WritableRaster out = dst.getRaster();
		int dstBands = out.getNumBands();
		int[] max = new int[numBands];
		for (int b = 0; b < numBands; b++)
		{
			max[b] = (int) ((1L << cm.getComponentSize(b)) - 1);
		}
		int[] row = new int[w * numBands];
		int[] dstRow = new int[w * dstBands];
		for (int y = 0; y < h; y++)
		{
			src.getPixels(0, y, w, 1, row);
			int si = 0;
			int di = 0;
			for (int x = 0; x < w; x++, si += numBands)
			{
				// Only dstBands samples are copied, so a dropped alpha band, which is last in the
				// raster, is skipped.
				for (int b = 0; b < dstBands; b++)
				{
					int v = row[si + b];
					// scale the sample to 8 bits, rounded
					dstRow[di++] = (max[b] == 255) ? v : (int) ((v * 255L + max[b] / 2) / max[b]);
				}
			}
			out.setPixels(0, y, w, 1, dstRow);
		}
		return dst;
	}

	private static boolean isOpaque(BufferedImage bim)
	{
		WritableRaster alpha = bim.getAlphaRaster();
		if (alpha == null)
		{
			return true;
		}
		// Opaque means every alpha sample equals the maximum for the bit size of the last
		// component.
		int max = (int) ((1L << bim.getColorModel().getComponentSize(
				bim.getColorModel().getNumComponents() - 1)) - 1);
		int w = alpha.getWidth();
		int[] row = new int[w];
		for (int y = 0; y < alpha.getHeight(); y++)
		{
			alpha.getSamples(0, y, w, 1, 0, row);
			for (int v : row)
			{
				if (v != max)
				{
					return false;
				}
			}
		}
		return true;
	}

	public void addImage(BufferedImage bim, String format, int dpi, float imageQuality, int rotate, String name)
			throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ImageIOUtil.writeImage(bim, format, bout, dpi, ImageWriteQuality.forFormat(format, imageQuality));
		addImage(bout.toByteArray(), rotate, name);
	}

	public void addImage(byte[] imageData, int rotate, String name) throws IOException
	{
		// PDFBox detects the format from the data, anything it does not embed directly is decoded
		PDImageXObject xobj = PDImageXObject.createFromByteArray(document, imageData, name, decodingFactory);
		addImage(xobj, 0, rotate, name);
	}

	protected void addImage(File file, PDImageXObject imgObj, int rotate, String name) throws IOException
	{
		int orientation = getExifOrientation(file);
		addImage(imgObj, orientation, rotate, name);
	}

	protected void addImage(PDImageXObject imgObj, int orientation, int rotate, String name) throws IOException
	{
		// compute values first to get image width / height
		PageValues pvs = calcPageValues(imgObj, orientation, rotate);
		if (pvs.splitPages > 1)
		{
			addSplitImage(imgObj, pvs, name);
			return;
		}
		PDPage page = new PDPage(new PDRectangle(pvs.pageWidth, pvs.pageHeight));
		page.setRotation(pvs.rotate);
		document.addPage(page);
		PDPageContentStream contentStream = new PDPageContentStream(document, page);
		contentStream.transform(pvs.matrix);
		contentStream.drawImage(imgObj, pvs.imgPosX, pvs.imgPosY, pvs.scaledImgWidth, pvs.scaledImgHeight);
		contentStream.close();
		addBookmarkIfRequired(name, page);
		pageValues.add(pvs);
	}

	/**
	 * One page per slice of a long image, from top to bottom
	 */
	private void addSplitImage(PDImageXObject imgObj, PageValues pvs, String name) throws IOException
	{
		float m = Math.max(0, margin);
		for (int k = 0; k < pvs.splitPages; k++)
		{
			PDPage page = new PDPage(new PDRectangle(pvs.pageWidth, pvs.pageHeight));
			page.setRotation(pvs.rotate);
			document.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(document, page))
			{
				// The clip keeps neighbouring slices from showing inside the margins.
				cs.addRect(m, m, pvs.pageWidth - 2 * m, pvs.sliceHeight);
				cs.clip();
				// Slice k moves the image up by k slice heights, so the clip rectangle shows the
				// k-th band from the top.
				cs.transform(Matrix.getTranslateInstance(0, k * pvs.sliceHeight));
				cs.transform(pvs.matrix);
				cs.drawImage(imgObj, pvs.imgPosX, pvs.imgPosY, pvs.scaledImgWidth, pvs.scaledImgHeight);
			}
			if (k == 0)
			{
				addBookmarkIfRequired(name, page);
			}
		}
		// A split image adds several pages but only one PageValues entry, so pageValues.size()
		// does not equal the page count.
		pageValues.add(pvs);
	}

	/**
	 * Adds every image of a TIFF file as a page; damaged pages get their missing part hatched.
	 */
	private void addTiffImage(File file, int rotate, String name) throws IOException
	{
		Map<Integer, TiffDataCheck.Page> damaged = new HashMap<>();
		boolean chainCut = false;
		try
		{
			TiffDataCheck.Pages pages = TiffDataCheck.pages(file);
			chainCut = pages.chainCut;
			for (TiffDataCheck.Page p : pages)
			{
				if ((p.missing > 0) || p.tableOutside)
				{
					damaged.put(p.index, p);
				}
			}
		}
		catch (IOException ignore)
		{
			// without the check the ordinary reading decides
		}
		int pagesBefore = pageValues.size();
		boolean incomplete = chainCut;
		try (ImageInputStream imgIn = ImageIO.createImageInputStream(file))
		{
			Iterator<ImageReader> iterator = ImageIO.getImageReaders(imgIn);
			if (iterator.hasNext())
			{
				ImageReader reader = iterator.next();
				reader.setInput(imgIn);
				int numImages = reader.getNumImages(true);
				for (int imgIndex = 0; imgIndex < numImages; imgIndex++)
				{
					try
					{
						TiffDataCheck.Page cut = damaged.get(imgIndex);
						if (cut != null)
						{
							// readable rows kept, the rest hatched
							addCutTiffPage(file, reader, imgIndex, cut, rotate, makeName(name, imgIndex, numImages));
							incomplete = true;
							continue;
						}
						// 1 bit images as CCITT, if possible
						ImageTypeSpecifier imageType = reader.getRawImageType(imgIndex);
						if (imageType != null)
						{
							ColorModel cm = imageType.getColorModel();
							int pixSize = cm.getPixelSize();
							if (pixSize == 1)
							{
								try
								{
									PDImageXObject imgObj = CCITTFactory.createFromFile(document, file, imgIndex);
									// smallerAsJbig2 falls back to the CCITT image on any failure,
									// so this call never throws.
									imgObj = smallerAsJbig2(reader, imgIndex, imgObj);
									addImage(file, imgObj, rotate, makeName(name, imgIndex, numImages));
									continue;
								}
								catch (Exception ignore)
								{
									logException(ignore);
									// try the method as usual
								}
							}
						}
						PDImageXObject imgObj = createLargeTiffImage(reader, imgIndex, imageType, file, name);
						if (imgObj == null)
						{
							BufferedImage bim = reader.read(imgIndex);
							imgObj = createLosslessImage(bim);
						}
						addImage(file, imgObj, rotate, makeName(name, imgIndex, numImages));
					}
					catch (ImageTooLargeException tc)
					{
						throw tc; // a suitable message the user can understand, simply pass it on
					}
					catch (Exception ex)
					{
						logException(ex);
					}
				}
			}
		}
		// The TIFF is reported as incomplete only if at least one page was added.
		if (incomplete && (pageValues.size() > pagesBefore))
		{
			if (chainCut)
			{
				// pages lost with the cut chain: one hatched page of the last page's size
				PageValues last = pageValues.get(pageValues.size() - 1);
				// A lost page chain adds one hatched page with the pixel size of the last image
				// added.
				int w = Math.max(1, last.img.getWidth());
				int h = Math.max(1, last.img.getHeight());
				BufferedImage missing = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
				paintMissing(missing, 0, 0, w, h);
				addImage(file, createLosslessImage(missing), rotate, null);
			}
			incompleteImages.add(file);
		}
	}

	/**
	 * A TIFF page that decodes to more than streamTiffMinBytes is read in bands by the JDK TIFF
	 * reader, if that reader decodes the first rows the same as the given reader. Otherwise the page
	 * is decoded whole, unless it exceeds maxDecodeBytes.
	 *
	 * @return null, if the page is small enough or can not be handled here and gets decoded as usual
	 */
	private PDImageXObject createLargeTiffImage(ImageReader reader, int imgIndex,
			ImageTypeSpecifier imageType, File file, String name)
			throws IOException
	{
		if (imageType == null)
		{
			return null;
		}
		int w = reader.getWidth(imgIndex);
		int h = reader.getHeight(imgIndex);
		ColorModel cm = imageType.getColorModel();
		// Row bytes are rounded up to whole bytes per row, e.g. 1 bit at width 10 gives 2 bytes;
		// the long cast keeps width times pixel size from overflowing.
		long rowBytes = ((long) w * cm.getPixelSize() + 7) / 8;
		long decoded = rowBytes * h;
		if (decoded <= streamTiffMinBytes)
		{
			return null;
		}
		String fileName = (name != null) ? name : file.getName();
		ImageTooLargeException tooLarge = new ImageTooLargeException(fileName, w, h, decoded);
		SampleModel sm = imageType.getSampleModel();
		// pages that can not be written in bands are refused if too large
		if (!RasterFlateImage.supports(cm, sm.getTransferType(), sm.getNumBands()))
		{
			if (decoded > maxDecodeBytes)
			{
				throw tooLarge;
			}
			return null;
		}
		ImageReader bandReader = jdkTiffReader();
		if (bandReader == null)
		{
			// no reader known to read bands with the same sample values as the whole page
			return createWholeTiffImage(reader, imgIndex, decoded, tooLarge);
		}
		try (ImageInputStream in = ImageIO.createImageInputStream(file))
		{
			bandReader.setInput(in);
			BufferedImage first = null;
			BufferedImage check = null;
			int unit;
			try
			{
				unit = Math.max(1, Math.min(h, bandReader.getTileHeight(imgIndex)));
				// The first-rows check is skipped when a single tile or strip row group would
				// exceed the main memory budget, which leaves first null and falls back to a
				// whole-page decode.
				if (rowBytes * unit <= MAX_MAIN_MEMORY_BYTES)
				{
					ImageReadParam top = reader.getDefaultReadParam();
					top.setSourceRegion(new Rectangle(0, 0, w, Math.min(h, 8)));
					check = reader.read(imgIndex, top);
					top = bandReader.getDefaultReadParam();
					top.setSourceRegion(new Rectangle(0, 0, w, Math.min(h, 8)));
					first = bandReader.read(imgIndex, top);
				}
			}
			catch (Exception ignore)
			{
				// A failure here also leaves first null, so the check below falls back to the
				// whole page reader.
				unit = 0; // first rows not readable
			}
			// Banding is only used when the JDK reader yields exactly the same samples for the
			// first 8 rows as the reader that detected the file; otherwise band output could
			// differ from a whole-page decode.
			if ((first == null) || !RasterFlateImage.supports(check) || !sameSamples(check, first))
			{
				// the band reader does not decode the first rows like the whole page reader
				return createWholeTiffImage(reader, imgIndex, decoded, tooLarge);
			}
			// Band height is a whole multiple of the tile or strip height, sized to stay near
			// TIFF_BAND_BYTES and never over the page height; e.g. rowBytes 30000, unit 16 gives
			// 16 MiB / 480000 = 34 units, so 544 rows per band.
			int bandRows = (int) Math.min(h, Math.max(1, TIFF_BAND_BYTES / (rowBytes * unit)) * unit);
			RasterFlateImage img = RasterFlateImage.start(document, check.getColorModel(), w, h);
			int numBands = check.getRaster().getNumBands();
			ImageReadParam param = bandReader.getDefaultReadParam();
			for (int y = 0; y < h; y += bandRows)
			{
				int rows = Math.min(bandRows, h - y);
				param.setSourceRegion(new Rectangle(0, y, w, rows));
				Raster band = bandReader.read(imgIndex, param).getRaster();
				// Every band must match the first rows in width, band count and the requested row
				// count, since RasterFlateImage was started with the first rows' color model and
				// the full page size.
				if ((band.getNumBands() != numBands) || (band.getWidth() != w) || (band.getHeight() != rows))
				{
					throw new IOException("TIFF band of other size or bands than its first rows: " + fileName);
				}
				img.write(band);
			}
			return img.finish();
		}
		finally
		{
			// The band reader is disposed on every path, including the early returns to a
			// whole-page decode.
			bandReader.dispose();
		}
	}

	private PDImageXObject createWholeTiffImage(ImageReader reader, int imgIndex, long decoded,
			ImageTooLargeException tooLarge) throws IOException
	{
		if (decoded > maxDecodeBytes)
		{
			throw tooLarge;
		}
		BufferedImage bim = reader.read(imgIndex);
		return RasterFlateImage.supports(bim) ? RasterFlateImage.create(document, bim)
				: createLosslessImage(bim);
	}

	private static ImageReader jdkTiffReader()
	{
		Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("tiff");
		while (it.hasNext())
		{
			ImageReader r = it.next();
			if (r.getClass().getName().startsWith("com.sun.imageio.plugins.tiff."))
			{
				return r;
			}
		}
		return null;
	}

	private static boolean sameSamples(BufferedImage a, BufferedImage b)
	{
		Raster ra = a.getRaster();
		Raster rb = b.getRaster();
		int n = ra.getNumBands();
		if ((ra.getWidth() != rb.getWidth()) || (ra.getHeight() != rb.getHeight())
				|| (n != rb.getNumBands()))
		{
			return false;
		}
		for (int i = 0; i < n; i++)
		{
			if (ra.getSampleModel().getSampleSize(i) != rb.getSampleModel().getSampleSize(i))
			{
				return false;
			}
		}
		int w = ra.getWidth();
		int[] pa = new int[w * n];
		int[] pb = new int[w * n];
		for (int y = 0; y < ra.getHeight(); y++)
		{
			ra.getPixels(ra.getMinX(), ra.getMinY() + y, w, 1, pa);
			rb.getPixels(rb.getMinX(), rb.getMinY() + y, w, 1, pb);
			if (!Arrays.equals(pa, pb))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds a damaged TIFF page: the readable rows are kept, the rest of the page is hatched.
	 */
	private void addCutTiffPage(File file, ImageReader reader, int imgIndex,
			TiffDataCheck.Page cut, int rotate, String name) throws IOException
	{
		int w = reader.getWidth(imgIndex);
		int h = reader.getHeight(imgIndex);
		// The page is drawn into a buffer of at most 4 bytes per pixel, so that size is checked
		// against maxDecodeBytes before any decoding.
		if ((long) w * h * 4 > maxDecodeBytes)
		{
			throw new ImageTooLargeException(
					(name != null) ? name : file.getName(), w, h, (long) w * h * 4);
		}
		int rows = (int) Math.min(h, Math.max(0, cut.readableRows));
		BufferedImage part = null;
		if (rows > 0)
		{
			try
			{
				ImageReadParam param = reader.getDefaultReadParam();
				param.setSourceRegion(new Rectangle(0, 0, w, rows));
				part = reader.read(imgIndex, param);
			}
			catch (Exception ignore)
			{
				logException(ignore);
			}
		}
		// If no rows could be read, the raw image type still decides whether the hatched page is
		// gray or RGB.
		ImageTypeSpecifier raw = (part == null) ? reader.getRawImageType(imgIndex) : null;
		boolean gray = (part != null) ? (part.getColorModel().getNumColorComponents() == 1)
				: ((raw != null) && (raw.getColorModel().getNumColorComponents() == 1));
		BufferedImage page = new BufferedImage(w, h,
				gray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
		int done = 0;
		if (part != null)
		{
			Graphics2D g = page.createGraphics();
			g.drawImage(part, 0, 0, null);
			g.dispose();
			done = part.getHeight();
		}
		paintMissing(page, 0, done, w, h);
		addImage(file, createLosslessImage(page), rotate, name);
	}

	/**
	 * Creates the matrix that draws an image with the given EXIF orientation upright into the
	 * area from (0, 0) to ({@code w}, {@code h})
	 */
	public static Matrix matrixForOrientation(int orientation, float w, float h)
	{
		Matrix m = new Matrix();
		switch (orientation)
		{
			case 0: // undefined
			case 1: // top left
				return m;
			case 2: // top right
				m.translate(w, 0);
				m.scale(-1, 1);
				return m;
			case 3: // bottom right
				m.translate(w, h);
				m.scale(-1, -1);
				return m;
			case 4: // bottom left
				m.translate(0, h);
				m.scale( 1, -1);
				return m;
			case 5: // left top
				m.rotate(Math.toRadians(90));
				m.translate(0, -w);
				m.translate(h, 0);
				// The scale sets the box drawn as scaledImgWidth by scaledImgHeight to the
				// transposed proportions, so the rotated image fills the same w by h area.
				m.scale(-h/w,  w/h);
				return m;
			case 6: // right top
				m.rotate(Math.toRadians(-90));
				m.translate(-h, 0);
				m.scale(h/w,  w/h);
				return m;
			case 7: // right bottom
				m.rotate(Math.toRadians(-90));
				m.scale(-h/w,  w/h);
				return m;
			case 8: // left bottom
				m.rotate(Math.toRadians(90));
				m.translate(0, -w);
				m.scale( h/w,  w/h);
				return m;
			default:
				return m;
		}
	}

	/**
	 * Reads the EXIF orientation of JPEG files, 0 for other files or if not present
	 */
	public int getExifOrientation(File file)
	{
		try
		{
			byte[] head = readHead(file, 2);
			if ((head.length < 2) || ((head[0] & 0xFF) != 0xFF) || ((head[1] & 0xFF) != 0xD8))
			{
				return 0; // no JPEG
			}
			ImageMetadata metadata = Imaging.getMetadata(file);
			if (!(metadata instanceof JpegImageMetadata jpegMetadata))
			{
				return 0;
			}

			TiffField field = jpegMetadata.findExifValueWithExactMatch(TiffTagConstants.TIFF_TAG_ORIENTATION);
			if (field == null)
			{
				return 0;
			}

			return field.getIntValue();
		}
		// broken metadata may exhaust memory or stack of the parser
		catch (Exception | OutOfMemoryError | StackOverflowError ignore)
		{
			logger.logErr("Could not determine image orientation: " + file + " (" + ignore + ")");
			return 0;
		}
	}

	private void addBookmark(String name, PDPage page) throws IOException
	{
		// Null or empty names add no bookmark.
		if ((name == null) || name.isEmpty())
		{
			return;
		}
		PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();
		if (outline == null)
		{
			outline = new PDDocumentOutline();
			document.getDocumentCatalog().setDocumentOutline(outline);
		}

		// remove extension and replace "_" with " "
		name = FileHelper.removeExtension(name);
		name = name.replace('_', ' ');

		// Bookmarks open their page fitted to the page width.
		PDPageDestination dest = new PDPageFitWidthDestination();
		dest.setPage(page);

		PDOutlineItem bookmark = new PDOutlineItem();
		bookmark.setDestination(dest);
		bookmark.setTitle(name);

		outline.addLast(bookmark);
	}

	private void addBookmarkIfRequired(String name, PDPage page)
	{
		if (addBookmarks && (name != null) && !name.isEmpty())
		{
			try
			{
				addBookmark(name, page);
			}
			catch (Exception ioe)
			{
				logException(ioe);
			}
		}
	}

	/** page margin in points */
	private float margin;

	private static final float AUTO_SQUARE_RATIO = 1.1f;

	// remember the orientation of a nearly square image so the next one follows it
	private Boolean lastAutoLandscape;

	/** images longer than this many pages get split into several pages */
	private static final float SPLIT_MIN_PAGES = 3f;

	public static class PageValues
	{
		public PDImageXObject img;
		public Matrix matrix;
		public int rotate;
		public int orientation;

		public int imgWidth;
		public int imgHeight;

		public float scaledImgWidth;
		public float scaledImgHeight;

		public float imgPosX;
		public float imgPosY;

		public float pageWidth; // page width in points
		public float pageHeight; // page height in points

		/** more than 1 for a long image split into several pages */
		public int splitPages;

		/** visible band of the page for the image bands, filled from the top of the image */
		public float sliceHeight;
	}

	private PageValues calcPageValues(PDImageXObject imgObj, int orientation, int rotate)
	{
		PageValues pvs = new PageValues();
		pvs.img = imgObj;
		pvs.imgWidth = imgObj.getWidth();
		pvs.imgHeight = imgObj.getHeight();

		pvs.orientation = orientation;
		pvs.rotate = rotate;
		pvs.matrix = new Matrix(); // no scaling by default

		// EXIF orientations 5 to 8 rotate by 90 degrees, so the upright image has width and height
		// swapped.
		if ((pvs.orientation >= 5) && (pvs.orientation <= 8))
		{
			// swap dimensions
			int temp = pvs.imgWidth;
			pvs.imgWidth = pvs.imgHeight;
			pvs.imgHeight = temp;
		}

		if (usePageSize && pageWidthOnly > 0)
		{
			// fixed width, the page height follows the image - the image is scaled to the page width
			float m = Math.max(0, margin);
			// If the margins leave less than SPLIT_MIN_PAGES points of width, they are dropped so
			// the image width stays positive.
			if (pageWidthOnly - 2 * m < SPLIT_MIN_PAGES)
			{
				m = 0; // no space left for the image inside the margin
			}

			pvs.scaledImgWidth = pageWidthOnly - 2 * m;
			pvs.scaledImgHeight = pvs.scaledImgWidth * pvs.imgHeight / pvs.imgWidth;
			// page sides are limited to 200 inches
			float maxH = 14400f - 2 * m;
			if (pvs.scaledImgHeight > maxH)
			{
				pvs.scaledImgWidth *= maxH / pvs.scaledImgHeight;
				pvs.scaledImgHeight = maxH;
			}
			pvs.pageWidth = pvs.scaledImgWidth + 2 * m;
			// The page height never drops below SPLIT_MIN_PAGES points, even for very flat images.
			pvs.pageHeight = Math.max(SPLIT_MIN_PAGES, pvs.scaledImgHeight + 2 * m);

			if (m > 0)
			{
				pvs.matrix.translate(m, m);
			}
		}
		else if (usePageSize)
		{
			boolean isLandscapeMode = pageOrientation.equals(ORIENTATION_LANDSCAPE);
			boolean isAutoMode = pageOrientation.equals(ORIENTATION_AUTO);
			boolean wantLandscape = isLandscapeMode;
			if (isAutoMode)
			{
				int longSide = Math.max(pvs.imgWidth, pvs.imgHeight);
				int shortSide = Math.max(1, Math.min(pvs.imgWidth, pvs.imgHeight));
				// With ratio 1.1, 1000x1050 counts as nearly square and 1000x1100 does not;
				// shortSide is at least 1 to handle zero-sized images.
				boolean nearlySquare = longSide < shortSide * AUTO_SQUARE_RATIO;
				// nearly square images keep the orientation of the previous image, portrait
				// as initial position
				wantLandscape = nearlySquare ? (lastAutoLandscape != null ? lastAutoLandscape : false)
						: (pvs.imgWidth > pvs.imgHeight);
				// Only auto mode updates the remembered orientation, so a run of nearly square
				// images follows the last image that was not nearly square.
				lastAutoLandscape = wantLandscape;
			}
			// the page keeps its size, only the sides are swapped for the orientation
			pvs.pageWidth = pageSize.getWidth();
			pvs.pageHeight = pageSize.getHeight();
			boolean pageIsLandscape = pvs.pageWidth > pvs.pageHeight;
			if (wantLandscape != pageIsLandscape)
			{
				float temp = pvs.pageWidth;
				pvs.pageWidth = pvs.pageHeight;
				pvs.pageHeight = temp;
			}

			// adjust image to page width
			pvs.scaledImgWidth = pvs.pageWidth;
			pvs.scaledImgHeight = pvs.pageWidth * pvs.imgHeight / pvs.imgWidth;

			// fit page height to image
			boolean pageAsHighAsImage = (margin <= 0) && fitPageHeightToImage;
			float m = Math.max(0, margin);
			float contentW = pvs.pageWidth - 2 * m;
			float contentH = pvs.pageHeight - 2 * m;
			float splitH = contentW * pvs.imgHeight / pvs.imgWidth;
			boolean mayGrow = (margin > 0) || fitPageHeightToImage;
			if (splitLongImages && mayGrow && (contentW > 0) && (contentH > 0)
					&& (splitH > SPLIT_MIN_PAGES * contentH))
			{
				// a long image keeps the page width and is split into slices of the content height
				pvs.scaledImgWidth = contentW;
				pvs.scaledImgHeight = splitH;
				pvs.sliceHeight = contentH;
				// The 0.01 keeps a float ratio slightly above a whole number from adding an almost
				// empty page, e.g. 4.004 slices give 4 pages, not 5.
				pvs.splitPages = (int) Math.ceil(splitH / contentH - 0.01);
				// image starts at the top of the first page
				pvs.matrix.translate(m, m + contentH - splitH);
				pvs.matrix.concatenate(matrixForOrientation(pvs.orientation, pvs.scaledImgWidth, pvs.scaledImgHeight));
				pvs.rotate = normRotate(pvs.rotate);
				return pvs;
			}

			if (pageAsHighAsImage)
			{
				// page is as high as the scaled image
				pvs.pageHeight = pvs.scaledImgHeight;
				// Page width and image are scaled by the same factor, e.g. height 28800 gives f =
				// 0.5 and halves all three values.
				if (pvs.pageHeight > 14400f)
				{
					// limit the page height by shrinking page and image
					float f = 14400f / pvs.pageHeight;
					pvs.pageWidth *= f;
					pvs.scaledImgWidth *= f;
					pvs.scaledImgHeight *= f;
					pvs.pageHeight = 14400f;
				}
			}
			else
			{
				// resize image to page height, if the height was too large
				if (pvs.scaledImgHeight > pvs.pageHeight)
				{
					pvs.scaledImgWidth *= pvs.pageHeight / pvs.scaledImgHeight;
					pvs.scaledImgHeight = pvs.pageHeight;
				}

				float marginX = (pvs.pageWidth - pvs.scaledImgWidth) / 2;
				float marginY = (pvs.pageHeight - pvs.scaledImgHeight) / 2;
				pvs.matrix.translate(marginX, marginY);

				// shrink the image if the centering leaves less than the margin
				float marginMin = Math.min(marginX, marginY);
				// Centering can leave less space than the margin on the tight side; the image is
				// then shrunk about its centre by twice the shortfall in each direction.
				if (marginMin < margin)
				{
					float marginDiff = margin - marginMin;
					float scaleX = 1 - (marginDiff / pvs.scaledImgWidth) * 2;
					float scaleY = 1 - (marginDiff / pvs.scaledImgHeight) * 2;
					// Margins as large as half the image give a scale of zero or less; in that
					// case the image keeps its size and is only centred.
					if ((scaleX > 0) && (scaleY > 0))
					{
						pvs.matrix.translate(marginDiff, marginDiff);
						pvs.matrix.scale(Math.max(0, scaleX), Math.max(0, scaleY));
					}
				}
			}
		}
		else
		{
			// page size is image size at the given dpi, limited to the maximum page side
			float dpiScale = 72f / dpi;
			pvs.scaledImgWidth = pvs.imgWidth * dpiScale;
			pvs.scaledImgHeight = pvs.imgHeight * dpiScale;
			float maxSide = 14400f - 2 * Math.max(0, margin);
			// Both sides are divided by the same factor, so the aspect ratio is kept while the
			// longer side fits 14400 points minus the margins.
			float over = Math.max(pvs.scaledImgWidth, pvs.scaledImgHeight) / maxSide;
			if (over > 1)
			{
				// downsize page
				pvs.scaledImgWidth /= over;
				pvs.scaledImgHeight /= over;
			}
			pvs.pageWidth = pvs.scaledImgWidth;
			pvs.pageHeight = pvs.scaledImgHeight;
			if (margin != 0f)
			{
				pvs.pageWidth += margin + margin;
				pvs.pageHeight += margin + margin;
				pvs.matrix.translate(margin, margin);
			}
		}
		// The orientation matrix comes after the placement translation, so it mirrors or rotates
		// inside the scaled image box.
		pvs.matrix.concatenate(matrixForOrientation(pvs.orientation, pvs.scaledImgWidth, pvs.scaledImgHeight));
		pvs.rotate = normRotate(pvs.rotate);
		return pvs;
	}

	/**
	 * Converts a SVG file to a PDF file to be included in ImageToPdf. Override to provide an actual
	 * SVG renderer.
	 */
	protected File convertSvgToPdf(File file) throws Exception
	{
		throw new RuntimeException("Svg to PDF converter not implemented");
	}

	private void addSvgImage(File file, int rotate, String name) throws Exception
	{
		File pdfFile = convertSvgToPdf(file);
		// Temporary files are only deleted in close(), after the document has been saved.
		tempFiles.add(pdfFile); // must be deleted later

		PDDocument svgDoc = Loader.loadPDF(pdfFile);
		tempDocs.add(svgDoc); // doc must be closed later

		// We import the first page from the document
		PDPage pageToImport = svgDoc.getPage(0);
		PDPage importedPage = document.importPage(pageToImport);
		// The source page resources are set again so the imported page keeps using them while the
		// source document is open; source documents are only closed in close().
		importedPage.setResources(pageToImport.getResources()); // required for fonts

		if (rotate != 0)
		{
			importedPage.setRotation(normRotate(rotate + importedPage.getRotation()));
		}
		addBookmarkIfRequired(name, importedPage);
	}

	public void addPdfPages(File file, int rotate, String name) throws IOException
	{
		PDDocument pdf = Loader.loadPDF(file);
		tempDocs.add(pdf); // doc must be closed later

		// We import all pages from the document
		boolean first = true;
		for (PDPage page : pdf.getPages())
		{
			// pdf stays open in tempDocs until close(), since the imported pages refer to its
			// content.
			PDPage importedPage = document.importPage(page);
			importedPage.setResources(page.getResources()); // required for fonts

			if (rotate != 0)
			{
				importedPage.setRotation(normRotate(rotate + importedPage.getRotation()));
			}

			if (first)
			{
				addBookmarkIfRequired(name, importedPage);
				first = false;
			}
		}
	}

	/**
	 * Converts a HEIC image file to a JPG file to be included in ImageToPdf. Override to provide an
	 * actual converter.
	 */
	protected File convertHeicToJpg(File file) throws Exception
	{
		throw new RuntimeException("HEIC to JPG converter not implemented");
	}
}
