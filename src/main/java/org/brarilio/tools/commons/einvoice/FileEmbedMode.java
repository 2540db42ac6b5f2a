package org.brarilio.tools.commons.einvoice;

import java.util.Locale;

public enum FileEmbedMode {

    XML,
    PDF,
    BOTH;

    /**
     * returns a mode for the given name. this method will not throw an exception if the name is invalid.
     * in this case it will return NULL.
     *
     * @param name the name of the mode.
     *
     * @return the created mode.
     */
    public static FileEmbedMode forName(String name) {
        // Returns null for an unknown or null name.
        return forName(name, null);
    }

    /**
     * returns a mode for the given name. this method will not throw an exception if the name is invalid.
     * in this case it will return the defaultValue.
     *
     * @param name the name of the mode.
     * @param defaultValue the default value to return.
     *
     * @return the mode.
     */
    public static FileEmbedMode forName(String name, FileEmbedMode defaultValue) {
        try {
            // A null name throws a NullPointerException, which is caught here, so null also yields
            // defaultValue. Matching is case-insensitive, so "both" gives BOTH.
            return FileEmbedMode.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * returns true if the mode equals the name.
     * @param name the name to check.
     * @return true if the name has the same name as this mode.
     */
    public boolean equals(String name) {
        // This overloads equals rather than overriding Object.equals, so it is only chosen when
        // the argument's static type is String. A null or unknown name never matches.
        return forName(name) == this;
    }

    /**
     * checks if this mode is one of the given modes.
     *
     * @param modes the modes to check with.
     *
     * @return true if this mode is one of the given modes.
     */
    public boolean isOneOf(FileEmbedMode... modes) {
        // Passing no modes, or a null array element, returns false. A null array itself throws a
        // NullPointerException.
        for (FileEmbedMode mode : modes) {
            if (mode == this) {
                return true;
            }
        }

        return false;
    }
}
