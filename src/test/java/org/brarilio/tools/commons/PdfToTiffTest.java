/*
 * Tests PdfToTiff and PdfToFaxTiff by reading the written TIFF directories with the TwelveMonkeys
 * TIFFReader and checking their tags. The multipage RGB case must use LZW, have one directory per
 * page and match its pixel width and resolution tag to the DPI. The per-page bilevel case must use
 * CCITT Group 4 and name its files with the supplied function. The fax case must have a 1728-pixel
 * line width and 204 × 196 dpi resolution.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.twelvemonkeys.imageio.metadata.CompoundDirectory;
import com.twelvemonkeys.imageio.metadata.Directory;
import com.twelvemonkeys.imageio.metadata.tiff.TIFF;
import com.twelvemonkeys.imageio.metadata.tiff.TIFFReader;

class PdfToTiffTest {

    @TempDir
    File dir;

    /** The IFDs of a TIFF file. */
    private static CompoundDirectory ifds(File tif) throws Exception {
        try (ImageInputStream in = ImageIO.createImageInputStream(tif)) {
            // A file with several directories is read as a CompoundDirectory, and each directory
            // is one page.
            return (CompoundDirectory) new TIFFReader().read(in);
        }
    }

    private static int tag(Directory ifd, int tag) {
        // The tag must be present; its value is read as a Number whatever its TIFF field type.
        return ((Number) ifd.getEntryById(tag).getValue()).intValue();
    }

    private static double rational(Directory ifd, int tag) {
        // Rational tags such as resolution come back as a Number, so doubleValue gives, for
        // example, 50.0.
        return ((Number) ifd.getEntryById(tag).getValue()).doubleValue();
    }

    @Test
    void rgbMultipage() throws Exception {
        File pdf = TestPdfs.textPages(new File(dir, "in.pdf"), Color.RED, null);
        File tif = new File(dir, "out.tif");
        PdfToTiff toTiff = new PdfToTiff();
        toTiff.setDpi(50);
        toTiff.convertMultipage(pdf, tif);
        CompoundDirectory ifds = ifds(tif);
        assertEquals(2, ifds.directoryCount());
        Directory first = ifds.getDirectory(0);
        assertEquals(5 /* LZW */, tag(first, TIFF.TAG_COMPRESSION));
        assertEquals(3, tag(first, TIFF.TAG_SAMPLES_PER_PIXEL));
        // At 50 dpi the A4 width 595.28 × 50 / 72 ≈ 413.4 rounds to 413 pixels.
        assertEquals(Math.round(595.28f * 50 / 72), tag(first, TIFF.TAG_IMAGE_WIDTH));
        assertEquals(50.0, rational(first, TIFF.TAG_X_RESOLUTION), 0.001);
        // the red square is in the pixels of page 1
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(tif)) {
            reader.setInput(in);
            // The alpha bits are masked off so the pixel is compared as plain RGB, pure red.
            assertEquals(0xFF0000, reader.read(0).getRGB(100, 230) & 0xFFFFFF);
        }
    }

    @Test
    void bilevelPerPageIsG4() throws Exception {
        File pdf = TestPdfs.textPages(new File(dir, "in.pdf"), null, null);
        PdfToTiff toTiff = new PdfToTiff();
        toTiff.setDpi(100);
        toTiff.setColorMode(PdfToTiff.ColorMode.BW_G4);
        // The naming function gets the zero-based page index and the page count, so page 0 of 2
        // becomes page1of2.tif.
        List<File> files = toTiff.convertPerPage(pdf, (i, n) -> new File(dir, "page" + (i + 1) + "of" + n + ".tif"));
        assertEquals(List.of(new File(dir, "page1of2.tif"), new File(dir, "page2of2.tif")), files);
        for (File f : files) {
            Directory ifd = ifds(f).getDirectory(0);
            assertEquals(4 /* CCITT T.6 */, tag(ifd, TIFF.TAG_COMPRESSION));
            assertEquals(1, tag(ifd, TIFF.TAG_BITS_PER_SAMPLE));
        }
    }

    @Test
    void faxTiffHasTheFaxResolutionAndLineWidth() throws Exception {
        File pdf = TestPdfs.textPages(new File(dir, "in.pdf"), Color.BLUE);
        File tif = new File(dir, "fax.tif");
        new PdfToFaxTiff().convert(pdf, tif);
        Directory ifd = ifds(tif).getDirectory(0);
        // The width is the fixed fax line width of 1728 pixels, independent of the page width.
        assertEquals(1728, tag(ifd, TIFF.TAG_IMAGE_WIDTH));
        // The A4 height of 297 mm is 297 / 25.4 ≈ 11.69 inches, and at 196 lines per inch that
        // rounds to 2292 rows.
        assertEquals(Math.round(297 / 25.4f * 196), tag(ifd, TIFF.TAG_IMAGE_HEIGHT));
        assertEquals(1, tag(ifd, TIFF.TAG_BITS_PER_SAMPLE));
        assertEquals(3 /* CCITT T.4 */, tag(ifd, TIFF.TAG_COMPRESSION));
        assertEquals(204.0, rational(ifd, TIFF.TAG_X_RESOLUTION), 0.001);
        assertEquals(196.0, rational(ifd, TIFF.TAG_Y_RESOLUTION), 0.001);
    }
}
