package org.brarilio.tools.commons.misc;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.DefaultResourceCache;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Resource cache that keeps at most {@link #MAX_FONTS} fonts, dropping the least recently used, and caches images only
 * when asked to.
 */
public final class BoundedResourceCache extends DefaultResourceCache {

  /** Number of fonts kept in the cache. */
  public static final int MAX_FONTS = 64;

  /**
   * Access order plus removeEldestEntry makes this an LRU map: a lookup moves a font to the end,
   * and after an insert takes the size to 65 the least recently used font is dropped.
   */
  private final Map<COSObject, PDFont> fonts = new LinkedHashMap<>(16, 0.75f, true) {
    private static final long serialVersionUID = 1L;

    @Override
    protected boolean removeEldestEntry(Map.Entry<COSObject, PDFont> eldest) {
      return size() > MAX_FONTS;
    }
  };

  private final boolean cacheImages;

  public BoundedResourceCache() {
    this(false);
  }

  public BoundedResourceCache(boolean cacheImages) {
    this.cacheImages = cacheImages;
  }

  @Override
  public PDFont getFont(COSObject indirect) {
    // Fonts bypass the default cache and live only in the bounded map.
    return fonts.get(indirect);
  }

  @Override
  public void put(COSObject indirect, PDFont font) {
    fonts.put(indirect, font);
  }

  @Override
  public void put(COSObject indirect, PDXObject xobject) {
    // Images are dropped unless caching was asked for; other XObjects such as forms always go to
    // the default cache.
    if (cacheImages || !(xobject instanceof PDImageXObject)) {
      super.put(indirect, xobject);
    }
  }
}
