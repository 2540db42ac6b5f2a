/*
 * Holds string settings in a Properties map and reads them back as strings, numbers, lists or
 * durations, each typed getter going through getStr and a StrVar conversion with the caller's
 * default. When setSubst(true) is on, getStr expands ${key} references from the same map,
 * recursively, before the value is returned or converted. A Props can be built empty, copied, or
 * loaded from a reader, stream or file, and stored back with keys in SortedProperties order. Views
 * such as getProperties, forEach and the filtered getProps read through getStr, so they see
 * substituted values while the map itself keeps the raw text.
 */
package org.brarilio.tools.commons.misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wrapper around {@link Properties} with typed getters and optional ${key} substitution.
 */
public class Props {

    /**
     * Raw values; every setter and loader writes here, and substitution happens only when values
     * are read.
     */
    protected Properties properties = new Properties();
    /**
     * Off by default, and the constructors do not copy it, so ${...} text comes back literally
     * until setSubst(true) is called.
     */
    protected boolean subst = false;

    public Props() {}

    /**
     * Copies the raw entries only; the copy starts with substitution off.
     */
    public Props(Props props) {
        properties.putAll(props.properties);
    }

    /**
     * stringPropertyNames takes only entries whose key and value are strings, and also includes
     * keys from the source's defaults, which become plain entries here.
     */
    public Props(Properties properties) {
        for (String k : properties.stringPropertyNames()) {
            this.properties.put(k, properties.getProperty(k));
        }
    }

    /**
     * Enable/disable substitution of values with ${key}.
     * @param subst
     */
    public void setSubst(boolean subst) {
        this.subst = subst;
    }

    public boolean contains(String key) {
        return properties.containsKey(key);
    }

    /**
     * Get a property string
     * @param k the key
     * @param def the default value if the key does not exist
     * @return the property value, or default value if it does not exist, or null
     */
    public String getStr(String k, String def) {
        // The default value also passes through substitution, so a default of ${x} is expanded
        // when subst is on.
        String v = properties.getProperty(k, def);
        if (v != null && subst) {
            v = subst(v);
        }
        return v;
    }

    public String getStr(String k) {
        return getStr(k, null);
    }

    public StrVar getStrVar(String k) {
        return new StrVar(getStr(k));
    }

    public boolean getBool(String k, boolean defaultValue) {
        return getStrVar(k).toBool(defaultValue);
    }

    public int getInt(String k, int defaultValue) {
        return getStrVar(k).toInt(defaultValue);
    }

    public long getLong(String k, long defaultValue) {
        return getStrVar(k).toLong(defaultValue);
    }

    public float getFloat(String k, float defaultValue) {
        return getStrVar(k).toFloat(defaultValue);
    }

    public double getDouble(String k, double defaultValue) {
        return getStrVar(k).toDouble(defaultValue);
    }

    public int[] getIntList(String k, int[] defaultValue) {
        return getStrVar(k).toIntList(defaultValue);
    }

    public int[] getIntList(String k) {
        return getIntList(k, new int[0]);
    }

    public long[] getLongList(String k, long[] defaultValue) {
        return getStrVar(k).toLongList(defaultValue);
    }

    public long[] getLongList(String k) {
        return getLongList(k, new long[0]);
    }

    public float[] getFloatList(String k, float[] defaultValue) {
        return getStrVar(k).toFloatList(defaultValue);
    }

    public float[] getFloatList(String k) {
        return getFloatList(k, new float[0]);
    }

    public double[] getDoubleList(String k, double[] defaultValue) {
        return getStrVar(k).toDoubleList(defaultValue);
    }

    public double[] getDoubleList(String k) {
        return getDoubleList(k, new double[0]);
    }

    public String[] getStrList(String k, String sep, String[] defaultValue) {
        return getStrVar(k).toStrList(sep, defaultValue);
    }

    public String[] getStrList(String k, String sep) {
        return getStrVar(k).toStrList(sep, new String[0]);
    }

    /**
     * @param k the key
     * @param defaultValue the default value to return
     * @return a duration
     */
    public long getDuration(String k, long defaultValue) {
        return getStrVar(k).toDuration(defaultValue);
    }

    public void set(String k, String v) {
        if (k == null) {
            throw new RuntimeException("Key can not be null");
        }
        // A null value removes the key instead of storing it, so after set(k, null) contains(k) is
        // false.
        if (v == null) {
            properties.remove(k);
            return;
        }
        properties.setProperty(k, v);
    }

    /**
     * Numbers are stored in Java's string form, e.g. 1.5f becomes 1.5 and 3L becomes 3.
     */
    public void set(String k, int v) {
        set(k, "" + v);
    }

    public void set(String k, long v) {
        set(k, "" + v);
    }

    public void set(String k, float v) {
        set(k, "" + v);
    }

    public void set(String k, double v) {
        set(k, "" + v);
    }

    public void addAll(Props props) {
        if (props == null) {
            return;
        }
        properties.putAll(props.properties);
    }

    /**
     * Each key of the other Props gets the prefix prepended, e.g. prefix db. and key url give
     * db.url; raw values are copied, not substituted.
     */
    public void addAll(Props props, String prefix) {
        if (props == null) {
            return;
        }
        if (prefix == null) {
            properties.putAll(props.properties);
            return;
        }
        for (String k : props.keys()) {
            properties.setProperty(prefix + k, props.properties.getProperty(k));
        }
    }

    public Props getProps(String prefix, boolean removePrefix) {
        // A null or blank prefix returns a full copy holding raw values, whereas the filtered
        // branch below stores values already substituted by getStr.
        if (prefix == null || prefix.isBlank()) {
            return new Props(this);
        }
        Props props = new Props();
        for (String k : keys()) {
            if (!k.startsWith(prefix)) {
                continue;
            }
            String v = getStr(k);
            if (removePrefix) {
                k = k.replace(prefix, "");
            }
            props.set(k, v);
        }
        return props;
    }

    public Props getProps(String prefix) {
        return getProps(prefix, false);
    }

    public Collection<String> keys() {
        // Properties.stringPropertyNames returns a set that is not backed by the map, so callers
        // such as substAll may call set while iterating.
        return properties.stringPropertyNames();
    }

    /**
     * Builds a new Properties from substituted values; changing it does not change this object.
     */
    public Properties getProperties() {
        Properties properties = new Properties();
        for (String k : keys()) {
            properties.setProperty(k, getStr(k));
        }
        return properties;
    }

    public void forEach(BiConsumer<String, String> consumer) {
        for (String k : keys()) {
            consumer.accept(k, getStr(k));
        }
    }

    /**
     * Substitute values of the form ${somekey} with {@link #getStr(String)}.
     * Values may be nested; nested keys are resolved recursively,
     * and a key already being resolved is left as is.
     * @param value the value
     */
    public String subst(String value) {
        return subst(value, new HashSet<>());
    }

    private String subst(String value, Set<String> resolving) {
        // Values without ${ are returned as they are, before any pattern is compiled.
        if (value.indexOf("${") < 0) {
            return value;
        }
        // Only keys made of letters, digits and dots are recognised, so ${a-b} stays literal.
        Pattern regex = Pattern.compile("\\$\\{([a-zA-Z0-9.]+)\\}");
        Matcher matcher = regex.matcher(value);
        // The matcher walks the original text while value is rewritten, and replace swaps every
        // copy of the placeholder at once. With a=${b} and b=x, ${a} looks up a, recurses on ${b}
        // with a marked as resolving, gets x, and yields x; with a=${a} the inner call finds a
        // already resolving and leaves ${a}.
        while (matcher.find()) {
            // Unknown keys and keys referring back to a key in resolution stay literal.
            String key = matcher.group(1);
            // The lookup reads the raw map, so defaults passed to getStr play no part here.
            String rpl = resolving.contains(key) ? null : properties.getProperty(key);
            if (rpl != null) {
                // The key is marked only while its own value is expanded, so a key used twice side
                // by side, as in ${b}${b}, is expanded both times.
                resolving.add(key);
                rpl = subst(rpl, resolving);
                resolving.remove(key);
                value = value.replace(matcher.group(0), rpl);
            }
        }
        return value;
    }

    /**
     * Substitute all values with {@link #subst(String)}.
     */
    public void substAll() {
        // Writes the expanded values back into the raw map, making the substitution permanent;
        // only references to unknown or cyclic keys stay as ${...}.
        for (String k : keys()) {
            String value = subst(getStr(k));
            set(k, value);
        }
    }

    public void store(Writer writer) throws IOException {
        // Keys are written in SortedProperties order, so page.2 comes before page.10.
        SortedProperties sortedProps = new SortedProperties(properties);
        sortedProps.store(writer, null); // null: do not generate comments
    }

    public void store(OutputStream out) throws IOException {
        SortedProperties sortedProps = new SortedProperties(properties);
        // Always UTF-8, the same charset that load(File) and load(InputStream) read with.
        OutputStreamWriter w = new OutputStreamWriter(out, "UTF-8");
        sortedProps.store(w, null);
    }

    public void store(File file) throws IOException {
        FileOutputStream fout = new FileOutputStream(file);
        try {
            store(fout);
        } finally {
            fout.close();
        }
    }

    public static Props load(File file) throws IOException {
        // A missing file gives an unchecked RuntimeException rather than an IOException.
        if (!file.exists()) {
            throw new RuntimeException("File does not exist: " + file);
        }
        try (Reader r = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            return load(r);
        }
    }

    public static Props load(Reader reader) throws IOException {
        Properties props = new Properties();
        props.load(reader);
        Properties trimmed = new Properties();
        // Properties.load keeps trailing spaces on values; trimming here drops them, so a line key
        // = value followed by spaces yields value.
        props.forEach((k, v) -> trimmed.setProperty(((String) k).trim(), ((String) v).trim()));
        return new Props(trimmed);
    }

    public static Props load(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        return load(reader);
    }

    public static Props load(InputStream in, String charset) throws IOException {
        Reader reader = new InputStreamReader(in, charset);
        return load(reader);
    }

}
