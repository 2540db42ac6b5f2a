package org.brarilio.tools.commons.pdf2epub;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.DefaultResourceCache;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * A {@link org.apache.pdfbox.pdmodel.ResourceCache} that keeps decoded fonts
 * in an LRU access-ordered map bounded to {@value #MAX_FONTS} entries. Image
 * XObjects are never cached; other XObjects are handed to the superclass.
 */
final class BoundedResourceCache extends DefaultResourceCache {

    /** LRU bound on decoded fonts retained at once. */
    static final int MAX_FONTS = 64;

    /**
     * The third constructor argument selects access order, so every get or put moves the entry to
     * the tail and the head is the least recently used font.
     */
    private final Map<COSObject, PDFont> fonts = new LinkedHashMap<>(16, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<COSObject, PDFont> eldest) {
            // Evicts the eldest font once the 65th distinct entry arrives, keeping at most 64.
            return size() > MAX_FONTS;
        }
    };

    @Override
    public PDFont getFont(COSObject indirect) {
        // A miss returns null, so an evicted font is decoded again by the caller.
        return fonts.get(indirect);
    }

    @Override
    public void put(COSObject indirect, PDFont font) {
        fonts.put(indirect, font);
    }

    @Override
    public void put(COSObject indirect, PDXObject xobject) {
        // Image XObjects are never cached here; form XObjects still go to the
        // superclass. Only fonts get the LRU bound.
        if (!(xobject instanceof PDImageXObject)) {
            // Image XObjects fall through and are dropped, so each image is decoded again on every
            // use.
            super.put(indirect, xobject);
        }
    }
}
