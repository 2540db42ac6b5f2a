/*
 * Holds one PostScript file as either a readable or a writable stream, with its access level,
 * flags and resource status. The input constructor reuses a PsFileInputStream as it is and wraps
 * any other stream in one, so reads go through its two-byte pushback buffer.
 */
package org.brarilio.tools.commons.ps2pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * A PostScript file.
 * <p>
 * This class encapsulates a {@link PsFileInputStream} for reading
 * or an output stream for writing.
 * </p>
 */
class PsFile implements PsResource {

    private static final Logger LOG = Logger.getLogger(PsFile.class.getName());

    PsFileInputStream inputStream;
    OutputStream outputStream;
    boolean isStdout = false;

    PsAccess access = PsAccess.UNLIMITED;
    boolean isExecutable = false;
    boolean isClosed = false;
    boolean isFilter = false;
    int resourceStatus = 1;
    String info;

	public PsFile(InputStream inputStream) {
		if (inputStream == null) {
			this.inputStream = null;
		} else if (inputStream instanceof PsFileInputStream) {
			this.inputStream = (PsFileInputStream) inputStream;
		} else {
			this.inputStream = new PsFileInputStream(inputStream);
		}
	}

	public PsFile(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	/**
	 * Consumes up to i bytes and logs them as text in the platform default charset.
	 */
	public void readPrint(int i) throws IOException {
		LOG.info("" + new String(inputStream.readNBytes(i)));
	}

	/* Resource trait */

	@Override
	public int getResourceStatus() {
		return resourceStatus;
	}

	@Override
	public void setResourceStatus(int status) {
		resourceStatus = status;
	}

}
