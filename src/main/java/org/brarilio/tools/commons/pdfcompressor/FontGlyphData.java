package org.brarilio.tools.commons.pdfcompressor;

import java.util.AbstractSet;
import java.util.BitSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Per-font glyph record: the set of codes used, backed by a compact bitset with a
 * Set&lt;Integer&gt; view ({@code codes}) supporting add, contains, iterate and size.
 */
final class FontGlyphData {
    final BitSet bits = new BitSet();
    /**
     * A live view over bits: changes through add() or merge() show up here immediately.
     */
    final Set<Integer> codes = new AbstractSet<>() {
        @Override public int size() { return bits.cardinality(); }
        @Override public boolean isEmpty() { return bits.isEmpty(); }
        // Negative or non-Integer values are never contained.
        @Override public boolean contains(Object o) { return o instanceof Integer i && i >= 0 && bits.get(i); }
        @Override public boolean add(Integer i) {
            // Null, negative or already-present codes return false, as the Set contract requires.
            if (i == null || i < 0 || bits.get(i)) return false;
            bits.set(i);
            return true;
        }
        @Override public Iterator<Integer> iterator() {
            return new Iterator<>() {
                int next = bits.nextSetBit(0);
                @Override public boolean hasNext() { return next >= 0; }
                @Override public Integer next() {
                    if (next < 0) throw new NoSuchElementException();
                    int v = next;
                    next = bits.nextSetBit(next + 1);
                    return v;
                }
            };
        }
    };

    void add(int code) {
        // Negative codes are dropped silently.
        if (code >= 0) bits.set(code);
    }

    void merge(FontGlyphData other) {
        // Union of codes; the other record is left as it was.
        bits.or(other.bits);
    }

    /** True when a subset can be built: at least one code was collected. */
    boolean isSubsettable() {
        return !bits.isEmpty();
    }
}
