package org.brarilio.tools.commons.misc;

import java.io.File;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.io.RandomAccessStreamCache;

/**
 * Factory to create stream caches.
 * 
 */
public final class StreamCaches {
	
	/** Maximum size of content stream before using temporary buffer file. */
	public static final long MAX_MAIN_MEMORY_BYTES = 0x04000000;
		
	/**
     * Hidden constructor.
     */
	private StreamCaches() {
	}
	
	/**
	 * Creates an instance of {@link RandomAccessStreamCache.StreamCacheCreateFunction}
	 * that use a mixture of memory and temporary file cache as stream data 
	 * store.
	 *
	 * @param tempDir Temporary directory for cache files (optional)
	 * @return Instance
	 */
	public static RandomAccessStreamCache.StreamCacheCreateFunction mixed(
			final File tempDir) {
		
		// 0x04000000 is 64 MiB held in main memory, after which stream data spills to temporary
		// files.
		final MemoryUsageSetting setting = MemoryUsageSetting.setupMixed(MAX_MAIN_MEMORY_BYTES);
		
		if (tempDir != null) {
			// Without a directory the library's default temporary location is used.
			setting.setTempDir(tempDir);
		}
		
		return setting.streamCache;
	}
}
