package org.brarilio.tools.commons.misc;

import java.io.IOException;
import java.io.Writer;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class SortedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    public SortedProperties(Properties props) {
        this.putAll(props);
    }

    private static class ComparableMapEntry extends AbstractMap.SimpleEntry<Object, Object> implements Comparable<ComparableMapEntry> {

        public ComparableMapEntry(Object key, Object value) {
            super(key, value);
        }

        @Override
        public int compareTo(ComparableMapEntry o) {
            if (getKey() instanceof String && o.getKey() instanceof String) {
                String k1 = modifyKey((String) getKey());
                String k2 = modifyKey((String) o.getKey());
                int c = k1.compareTo(k2);
                return c != 0 ? c : ((String) getKey()).compareTo((String) o.getKey());
            }
            // Fallback for non-String keys; the subtraction can overflow and equal hash codes
            // compare as equal, so TreeSet would drop one of them.
            return getKey().hashCode() - o.getKey().hashCode();
        }

        /**
         * Modify keys, so that numbers are sorted naturally.
         * This is to handle keys like page.1, page.2, page.10:
         * without padding, page.10 would be sorted before page.2.
         * Every purely numeric dot-separated part is padded with leading zeros.
         *
         * @param key the key
         * @return the modified key
         */
        public static String modifyKey(String key) {
            StringBuilder sb = new StringBuilder();
            // StringTokenizer skips empty parts, so "a..b" and "a.b" map to the same key;
            // compareTo then orders them by their original keys.
            StringTokenizer tokenizer = new StringTokenizer(key, ".");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (sb.length() > 0) {
                    sb.append('.');
                }
                if (token.matches("^[0-9]+$")) {
                    // token consists of digits only: fill with 0s
                    for (int i = 10 - token.length(); i >= 0; --i) {
                        sb.append('0');
                    }
                }
                sb.append(token);
            }
            return sb.toString();
        }

    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        // Properties.store iterates entrySet, so returning a sorted set here makes stored output
        // sorted.
        TreeSet<Map.Entry<Object, Object>> set = new TreeSet<>();
        for (Object o : keySet()) {
            set.add(new ComparableMapEntry(o, get(o)));
        }
        return set;
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        // Plain lexical order, without the numeric padding used by entrySet.
        return Collections.enumeration(new TreeSet<>(super.keySet()));
    }

    public void store(Writer writer) throws IOException {
        // A null comment writes only the timestamp line.
        super.store(writer, null);
    }

}
