package org.brarilio.tools.commons.misc;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Static helpers for converting and remapping java.util.Properties.
 */
public class PropertyHelper {

    /**
     * Convert properties to a string. This works the same as {@link Properties#store(java.io.Writer, String)}.
     * @param props the properties
     * @return the string
     */
    public static String propertiesToString(Properties props) {
        StringWriter w = new StringWriter();
        try {
            // A StringWriter never actually throws IOException, so the wrap only satisfies the
            // checked signature; the output starts with a timestamp comment line.
            props.store(w, "");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return w.toString();
    }

    /**
     * Convert a string to properties. This works the same as {@link Properties#load(java.io.Reader)}.
     * @param str the string
     * @return the properties
     */
    public static Properties stringToProperties(String str) {
        StringReader r = new StringReader(str);
        Properties props = new Properties();
        try {
            props.load(r);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return props;
    }


    /**
     * Get an integer property.
     * @param properties the properties
     * @param key the property name
     * @param defaultValue the default value to return if the property could not be found or is not an integer
     * @return the property value
     */
    public static int getPropertyInt(Properties properties, String key, int defaultValue) {
        String value = properties.getProperty(key);
        if (null == value) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Get a boolean property.
     * @param properties the properties
     * @param key the property name
     * @param defaultVal the default value to return if the property could not be found
     * @return the property value
     */
    public static boolean getPropertyBool(Properties properties, String key, boolean defaultVal) {
        String value = properties.getProperty(key);
        if (null == value) {
            return defaultVal;
        }
        // Anything other than a case-insensitive "true" yields false, not the default.
        return Boolean.parseBoolean(value);
    }

    /**
     * Null prefix or suffix leaves that side unchanged; keys colliding after renaming keep
     * whichever is visited last. Non-String keys throw ClassCastException.
     */
    public static Properties transformKeys(Properties source, String keyPrefix, String keySuffix) {
        Properties newProps = new Properties();
        for (Object o : source.keySet()) {
            String key = (String) o;
            String newKey = key;
            if (keyPrefix != null) {
                newKey = keyPrefix + newKey;
            }
            if (keySuffix != null) {
                newKey = newKey + keySuffix;
            }
            newProps.setProperty(newKey, source.getProperty(key));
        }
        return newProps;
    }

    public static Properties filterProps(Properties props, String sourcePrefix, String newPrefix) {
        Properties newProps = new Properties();
        for (Object o : props.keySet()) {
            String key = (String) o;
            if (!key.startsWith(sourcePrefix)) {
                continue;
            }
            // Only the leading sourcePrefix is replaced; a null newPrefix would become the text
            // "null".
            String newKey = newPrefix + key.substring(sourcePrefix.length());
            newProps.setProperty(newKey, props.getProperty(key));
        }
        return newProps;
    }

}
