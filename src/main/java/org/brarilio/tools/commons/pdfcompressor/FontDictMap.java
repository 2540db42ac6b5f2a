package org.brarilio.tools.commons.pdfcompressor;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.ResourceCache;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;

/**
 * Map from font keys to PDFonts that stores only the font dictionaries; the PDFont
 * for a dict is built on demand by {@link #get(Object)} / {@code font(dict)}.
 * {@code putDictIfAbsent} registers a dict without constructing its font.
 */
final class FontDictMap extends AbstractMap<COSBase, PDFont> {

    private static final Logger LOG = Logger.getLogger(FontDictMap.class.getName());

    /**
     * Insertion order is kept so dicts() iterates in registration order.
     */
    private final Map<COSBase, COSDictionary> dicts = new LinkedHashMap<>();
    private final PDDocument doc;

    FontDictMap(PDDocument doc) {
        this.doc = doc;
    }

    // only the font's dictionary is kept; the font itself is rebuilt on demand
    @Override
    public PDFont put(COSBase key, PDFont font) {
        // Only the dict is stored, and null is always returned instead of the previous value.
        if (font != null) dicts.put(key, font.getCOSObject());
        return null;
    }

    @Override
    public PDFont putIfAbsent(COSBase key, PDFont font) {
        if (font != null && !dicts.containsKey(key)) dicts.put(key, font.getCOSObject());
        return null;
    }

    // registers a dict, keyed by itself, without constructing its font
    void putDictIfAbsent(COSDictionary fontDict) {
        // The dict is its own key, so registering the same dict twice is a no-op.
        dicts.putIfAbsent(fontDict, fontDict);
    }

    @Override
    public boolean containsKey(Object key) {
        return dicts.containsKey(key);
    }

    @Override
    public int size() {
        return dicts.size();
    }

    Collection<COSDictionary> dicts() {
        return dicts.values();
    }

    // throwing keeps AbstractMap's entry-based defaults from building a PDFont for every dict
    @Override
    public Set<Map.Entry<COSBase, PDFont>> entrySet() {
        // Iteration must go through dicts() and font(); any AbstractMap method that relies on
        // entrySet fails here.
        throw new UnsupportedOperationException("FontDictMap keeps no fonts: use dicts() and font()");
    }

    @Override
    public PDFont get(Object key) {
        COSDictionary dict = dicts.get(key);
        return dict == null ? null : font(dict);
    }

    // Rebuilds the PDFont with the document's ResourceCache. A cached PDFont is used
    // only when bound to this very dict; a newly built font is cached under its
    // indirect object. Returns null when the font cannot be created.
    PDFont font(COSDictionary dict) {
        try {
            ResourceCache cache = doc.getResourceCache();
            COSObjectKey key = dict.getKey();
            COSObject indirect = cache != null && key != null
                    && doc.getDocument().getXrefTable().containsKey(key)
                    ? doc.getDocument().getObjectFromPool(key) : null;
            // A pool object that now resolves to another dict must not be used as the cache key.
            if (indirect != null && indirect.getObject() != dict) indirect = null;
            if (indirect != null) {
                PDFont cached = cache.getFont(indirect);
                // A cached font is reused only when bound to this very dict, so a font built from
                // another dict is never handed out.
                if (cached != null && cached.getCOSObject() == dict) return cached;
            }
            PDFont font = PDFontFactory.createFont(dict, cache);
            // Direct dicts or a missing cache skip caching, so every call rebuilds the font.
            if (indirect != null) cache.put(indirect, font);
            return font;
        } catch (Exception e) {
            LOG.log(Level.FINE, "Font could not be created again for subsetting", e);
            return null;
        }
    }
}
