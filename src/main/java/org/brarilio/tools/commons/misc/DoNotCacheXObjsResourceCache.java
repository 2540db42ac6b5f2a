/*
 * Keeps PDFBox's default caching for other resources, but put ignores XObjects, so this cache
 * never holds them.
 */
package org.brarilio.tools.commons.misc;

import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.DefaultResourceCache;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;

public class DoNotCacheXObjsResourceCache extends DefaultResourceCache {

	@Override
	public void put(COSObject indirect, PDXObject xobject) {
		// Ignore
	}
	
}
