package org.brarilio.tools.commons.ps2pdf;

import java.io.InputStream;
import java.io.PushbackInputStream;

/*
 * A PushbackInputStream for PostScript files with a pushback
 * buffer of two bytes, giving access to the wrapped stream.
 */

class PsFileInputStream extends PushbackInputStream {

	public PsFileInputStream(InputStream inputStream) {
		// Two bytes of pushback allow up to two bytes to be unread after a lookahead.
		super(inputStream, 2);
	}

	public InputStream getUnderlying() {
		// Bytes read here bypass the pushback buffer, so any unread bytes are skipped over.
		return in;
	}

}
