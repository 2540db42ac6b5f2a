/*
 * Makes ImageIO prefer one of two JPEG 2000 codec providers for both reading and writing, then
 * logs the resulting reader and writer order. preferLib finds the provider SPIs in the default
 * IIORegistry by class-name substring. It sets a pairwise ordering only when both are registered;
 * otherwise it leaves the registry order unchanged. The logger is one shared static instance.
 */
package org.brarilio.tools.commons.misc;

import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;

import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.StreamLogger;

public class Jpeg2000ImageIo {

	public static final Logger logger = new StreamLogger();

	/**
	 * Any value other than OPENJPEG puts the "jaiimageio" provider first.
	 */
	public static final int OPENJPEG = 0;
	public static final int JAI = 1;

	public static void preferLib(int lib) {
		IIORegistry registry = IIORegistry.getDefaultInstance();

		ImageReaderSpi ojReaderSpi = null;
		ImageReaderSpi jaiReaderSpi = null;
		Iterator<ImageReaderSpi> readerProviders = registry.getServiceProviders(ImageReaderSpi.class, true);
		while (readerProviders.hasNext()) {
			// When several providers match the same substring, the last one iterated is the one
			// ordered.
			ImageReaderSpi spi = readerProviders.next();
			if (spi.getClass().getName().contains("digitalcollections")) {
				ojReaderSpi = spi;
			}
			if (spi.getClass().getName().contains("jaiimageio")) {
				jaiReaderSpi = spi;
			}
		}

		if (ojReaderSpi != null && jaiReaderSpi != null) {
			if (lib == OPENJPEG) {
				registry.setOrdering(ImageReaderSpi.class, ojReaderSpi, jaiReaderSpi);
			} else {
				registry.setOrdering(ImageReaderSpi.class, jaiReaderSpi, ojReaderSpi);
			}
		}

		int ir = 0;
		// Logged after reordering, so index 0 in the log is the reader ImageIO now returns first.
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg2000");
		while (readers.hasNext()) {
			logger.log("Jpeg2000 image reader " + (ir++) + ": " + readers.next().getClass());
		}

		// Similar code for writers.

		ImageWriterSpi ojWriterSpi = null;
		ImageWriterSpi jaiWriterSpi = null;
		Iterator<ImageWriterSpi> writerProviders = registry.getServiceProviders(ImageWriterSpi.class, true);
		while (writerProviders.hasNext()) {
			ImageWriterSpi spi = writerProviders.next();
			// Writers use the same substring matching and last-match rule as readers.
			if (spi.getClass().getName().contains("digitalcollections")) {
				ojWriterSpi = spi;
			}
			if (spi.getClass().getName().contains("jaiimageio")) {
				jaiWriterSpi = spi;
			}
		}

		if (ojWriterSpi != null && jaiWriterSpi != null) {
			if (lib == OPENJPEG) {
				registry.setOrdering(ImageWriterSpi.class, ojWriterSpi, jaiWriterSpi);
			} else {
				registry.setOrdering(ImageWriterSpi.class, jaiWriterSpi, ojWriterSpi);
			}
		}

		// Logged after reordering, so index 0 in the log is the writer ImageIO now returns first.
		int iw = 0;
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg2000");
		while (writers.hasNext()) {
			logger.log("Jpeg2000 image writer " + (iw++) + ": " + writers.next().getClass());
		}
		
	} // preferLib()

}
