package org.brarilio.tools.commons.misc;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

/**
 * Draws the QR code of an EPC payment text (see {@link EpcStringBuilder}): UTF-8, error correction level M.
 */
public class EpcQrCodeBuilder {

	/**
	 * Builds a black-on-white QR code image.
	 *
	 * @param text QR code text
	 * @param moduleSize Pixels per module (dot)
	 * @param border Width of the white quiet zone around the code, in modules
	 * @return Image
	 * @throws WriterException If the text does not fit into a QR code
	 */
	public BufferedImage buildImage(
			final String text,
			final int moduleSize,
			final int border) throws WriterException {
		final Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name());
		final ByteMatrix matrix = Encoder.encode(text, ErrorCorrectionLevel.M, hints).getMatrix();
		final int size = (matrix.getWidth() + 2 * border) * moduleSize;
		final BufferedImage bim = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < size; y++) {
			final int my = y / moduleSize - border;
			for (int x = 0; x < size; x++) {
				final int mx = x / moduleSize - border;
				final boolean dark = mx >= 0 && my >= 0 && mx < matrix.getWidth() && my < matrix.getHeight()
						&& matrix.get(mx, my) == 1;
				bim.setRGB(x, y, dark ? 0xFF000000 : 0xFFFFFFFF);
			}
		}
		return bim;
	}

	/**
	 * Encodes an image as a PNG data URL.
	 *
	 * @param bim Image
	 * @return "data:image/png;base64,..."
	 * @throws IOException If the image can't be written as PNG
	 */
	public static String toDataUrl(
			final BufferedImage bim) throws IOException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (!ImageIO.write(bim, "png", bos)) {
			throw new IOException("No PNG writer");
		}
		return "data:image/png;base64," + Base64.getEncoder().encodeToString(bos.toByteArray());
	}
}
