/*
 * Removes a PDF stream's decode-parameter entries under both the full and the abbreviated key. It
 * then opens a Flate output stream, so the old parameters are not paired with the new filter.
 */
package org.brarilio.tools.commons.misc;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;

public final class DecodeParms {

	private DecodeParms() {
		
	}
	
	public static void drop(COSStream stream) {
		stream.removeItem(COSName.DECODE_PARMS);
		stream.removeItem(COSName.DP);
	}
	
	public static OutputStream createFlateOutputStream(COSStream stream) throws IOException {
		drop(stream);
		return stream.createOutputStream(COSName.FLATE_DECODE);
	}
	
}
