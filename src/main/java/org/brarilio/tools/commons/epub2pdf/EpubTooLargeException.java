package org.brarilio.tools.commons.epub2pdf;

import java.io.IOException;

/**
 * An EPUB whose uncompressed size exceeds the configured limit.
 */
public class EpubTooLargeException extends IOException {
	private static final long serialVersionUID = 1L;

	public EpubTooLargeException(long maxBytes) {
		// The limit is the total across all entries, in bytes.
		super("EPUB larger than " + maxBytes + " bytes when unpacked");
	}
}
