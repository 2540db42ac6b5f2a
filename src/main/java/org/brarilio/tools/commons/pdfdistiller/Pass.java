/*
 * One in-place transformation step over a loaded document.
 */
package org.brarilio.tools.commons.pdfdistiller;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

@FunctionalInterface
interface Pass {
	void run(PDDocument doc) throws IOException;
}
