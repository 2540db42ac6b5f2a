/*
 * Re-encodes with Flate every stream that PdfObjWalker collects from the document, provided it has
 * no filter and is longer than 20 bytes.
 */
package org.brarilio.tools.commons;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDStream;

public class PdfStreamsCompressor 
{
	
	private PDDocument doc;
	
	public PdfStreamsCompressor(PDDocument doc) {
		this.doc = doc;
	}
	
	protected void handleError(PDStream stream, IOException e) {
		
	}
	
	public void compress() 
	{
		PdfObjWalker objWalker = new PdfObjWalker(doc);
		List<PDStream> streams = objWalker.collectStreams();
		
		for (PDStream stream : streams) {
			List<COSName> filters = stream.getFilters();
			// Streams that already have a filter are left as they are.
			if ((filters != null) && (filters.size() != 0)) {
				// ignore
				continue;
			}
			if (stream.getLength() > 20) {
				// Any decode parameters are removed because the stream is about to get the Flate
				// filter.
				stream.getCOSObject().removeItem(COSName.DECODE_PARMS);
				OutputStream out = null;
				try {
					// The content is read fully into memory before the output stream replaces it.
					byte[] bytes = IOUtils.toByteArray(stream.createInputStream());
					out = stream.createOutputStream(COSName.FLATE_DECODE);
					out.write(bytes);
				} catch (IOException e) {
					// Errors go to the overridable hook, which does nothing by default, and the
					// loop goes on.
					handleError(stream, e);
				} finally {
					IOUtils.closeQuietly(out);
				}
			}
		}
	}
	
	public static void compress(PDDocument doc) 
	{
		new PdfStreamsCompressor(doc).compress();
	}
}
