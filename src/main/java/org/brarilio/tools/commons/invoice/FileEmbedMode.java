/*
 * Names where a file is embedded, looked up by case-insensitive name.
 */
package org.brarilio.tools.commons.invoice;

public enum FileEmbedMode {

	XML,
	PDF,
	BOTH;

    public static FileEmbedMode forName(String name) {
    
        return forName(name, null);
    }

    /**
     * Any failure, such as a null or unknown name, yields defaultValue, while "pdf" gives PDF.
     */
    public static FileEmbedMode forName(String name, FileEmbedMode defaultValue) {
        try {
            return FileEmbedMode.valueOf(name.toUpperCase());
        } catch (Exception e) {
            // ignore
        }
        return defaultValue;
    }

    /**
     * Overloads Object.equals rather than overriding it.
     */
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
