/*
 * Lists the three modes for embedding files and matches them case-insensitively against names.
 */
package org.brarilio.tools.commons.zugferd;

public enum FileEmbedMode {

	XML,
	PDF,
	BOTH;
	
	/**
	 * Returns null for an unknown name, and also for a null name, because the resulting exception
	 * is caught.
	 */
	public static FileEmbedMode forName(String name) {
		try {
			return FileEmbedMode.valueOf(name.toUpperCase());
		} catch (Exception e) {
			return null;
		}
	}
	
	public boolean equals(String name) {
		return forName(name) == this;
	}
	
	public boolean isOneOf(FileEmbedMode ... modes) {
		for (FileEmbedMode mode : modes) {
			if (mode == this)
				return true;
		}
		return false;
	}
	
}
