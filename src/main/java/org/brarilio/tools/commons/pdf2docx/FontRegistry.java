package org.brarilio.tools.commons.pdf2docx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;

/** Registry of all fonts seen in one document, in stable first-come order. Each distinct dedup key
 *  gets one id and one built {@link FontResource}. */
final class FontRegistry {
  private final boolean embedFonts;
  private final boolean embedTextFonts;
  /**
   * Keys are compared with equals, so two font dicts yielding an equal dedup key share one id and
   * one resource.
   */
  private final Map<Object, Integer> keyToId = new HashMap<>();
  private final List<FontResource> resources = new ArrayList<>();

  // Per dedup key, the font dicts of every distinct (key, /ToUnicode) variant found by prescan;
  // they are handed to the resource build as siblings.
  private final Map<Object, List<org.apache.pdfbox.cos.COSDictionary>> siblingsByKey =
      new HashMap<>();

  /** Walks pages {@code [from,to)} (page resources, nested form XObjects and annotation appearance
   *  streams) and records the sibling font dicts per dedup key. */
  void prescan(org.apache.pdfbox.pdmodel.PDDocument doc, int from, int to) {
    java.util.Set<Object> seenRes = new java.util.HashSet<>();
    java.util.Set<Object> seenTu = new java.util.HashSet<>();
    for (int i = from; i < to; i++) {
      try {
        org.apache.pdfbox.pdmodel.PDPage page = doc.getPage(i);
        prescanResources(page.getResources(), seenRes, seenTu);
        for (org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation a : page.getAnnotations()) {
          try {
            org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream ap =
                a.getNormalAppearanceStream();
            if (ap != null)
              prescanResources(ap.getResources(), seenRes, seenTu);
          } catch (Exception ignore) {
          }
        }
      } catch (Exception ignore) {
      }
    }
  }

  private void prescanResources(org.apache.pdfbox.pdmodel.PDResources res, java.util.Set<Object> seenRes,
      java.util.Set<Object> seenTu) {
    // Resource dicts are visited once by identity, which stops endless recursion on form XObjects
    // that reference themselves or each other.
    if (res == null || !seenRes.add(res.getCOSObject()))
      return;
    org.apache.pdfbox.cos.COSDictionary fonts = res.getCOSObject()
        .getCOSDictionary(org.apache.pdfbox.cos.COSName.FONT);
    if (fonts != null) {
      for (org.apache.pdfbox.cos.COSName fn : fonts.keySet()) {
        try {
          if (fonts.getDictionaryObject(fn)instanceof org.apache.pdfbox.cos.COSDictionary dict) {
            // Cheap dict-level key first; load the PDFont only when that yields none.
            Object key = WebFontBuilder.dedupKey(dict);
            if (key == null) {
              org.apache.pdfbox.pdmodel.font.PDFont f =
                  org.apache.pdfbox.pdmodel.font.PDFontFactory.createFont(dict);
              if (f == null)
                continue;
              key = WebFontBuilder.dedupKey(f);
            }
            // One sibling per (key, /ToUnicode) pair.
            org.apache.pdfbox.cos.COSBase tu =
                dict.getDictionaryObject(org.apache.pdfbox.cos.COSName.TO_UNICODE);
            // The pair list compares by content, so the same key with an equal /ToUnicode is
            // recorded once, while a different /ToUnicode adds another sibling.
            if (!seenTu.add(java.util.Arrays.asList(key, tu)))
              continue;
            siblingsByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(dict);
          }
        } catch (Exception ignore) {
        }
      }
    }
    for (org.apache.pdfbox.cos.COSName xn : res.getXObjectNames()) {
      try {
        org.apache.pdfbox.pdmodel.graphics.PDXObject xo = res.getXObject(xn);
        if (xo instanceof org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject fx)
          prescanResources(fx.getResources(), seenRes, seenTu);
      } catch (Exception ignore) {
      }
    }
  }

  FontRegistry(boolean embedFonts) {
    this(embedFonts, false);
  }

  FontRegistry(boolean embedFonts, boolean embedTextFonts) {
    this.embedFonts = embedFonts;
    this.embedTextFonts = embedTextFonts;
  }

  /** Taken "family|bold|italic" slots, so every assigned face label is unique. */
  private final java.util.Set<String> takenSlots = new java.util.HashSet<>();

  /** Returns the stable id for {@code font}, building its resource on first sight. */
  int idFor(PDFont font) {
    Object key = WebFontBuilder.dedupKey(font);
    Integer id = keyToId.get(key);
    if (id == null) {
      // Ids are list indexes: an id is the size of the list before its resource is added, so
      // resource(id) needs the add below to happen in this order.
      id = resources.size();
      keyToId.put(key, id);
      boolean bold = FontClassifier.isBold(font);
      boolean italic = FontClassifier.isItalic(font);
      String base = FontClassifier.familyName(font);
      // A symbol font gets a per-id tag so its name is unique in the document.
      String relineTag = null;
      if (WebFontBuilder.isSymbolFont(font)) {
        base = subsetTag(id) + "+" + base;
      } else if (embedFonts && (embedTextFonts || System.getenv("TEXTEMBED") != null)
          && WebFontBuilder.installedCopyRelinesText(font)) {
        // Label the embedded copy with a tag derived from the family name.
        relineTag = subsetTag(Math.floorMod(base.toLowerCase(java.util.Locale.ROOT).hashCode(),
            308915776)) + "+";
      }
      // Suffix on a (family, bold, italic) collision.
      String family = base;
      // Slots are lowercase "family|bold|italic"; the first free one wins, e.g. "Arial", then
      // "Arial 2", "Arial 3".
      for (int n = 2; !takenSlots
          .add(family.toLowerCase(java.util.Locale.ROOT) + "|" + bold + "|" + italic); n++) {
        family = base + " " + n;
      }
      String slotFamily = family;
      if (relineTag != null) {
        family = relineTag + family;
        base = relineTag + base;
      }
      List<PDFont> siblings = loadSiblings(font, siblingsByKey.get(key));
      FontResource fr =
          WebFontBuilder.buildResource(id, font, embedFonts, embedTextFonts, family, bold, italic, siblings);
      // The tagged build is done first because only the built resource can show whether it serves
      // a shaped script.
      if (relineTag != null && fr.embedded && WebFontBuilder.servesShapedScript(fr)) {
        // Shaped-script faces keep the untagged family: rebuild without the tag.
        relineTag = null;
        family = slotFamily;
        base = base.substring(base.indexOf('+') + 1);
        fr = WebFontBuilder.buildResource(id, font, embedFonts, embedTextFonts, family, bold, italic,
            siblings);
      }
      fr.baseFamily = base;
      fr.relineTag = relineTag;
      final String clean = relineTag != null ? base.substring(relineTag.length()) : base;
      // The slot got a numeric suffix: try to fold this face into the one owning the clean name.
      if (!slotFamily.equals(clean))
        mergeIntoSlotOwner(fr, slotFamily);
      resources.add(fr);
      // A staged alternate face gets its own slot and resource.
      if (fr.altCmapStaged != null && fr.altBytesStaged != null) {
        String altBase = slotFamily + " Alt";
        String altFamily = altBase;
        // The alternate face takes its own slot, so its name cannot collide with another face of
        // the same style.
        for (int n = 2; !takenSlots
            .add(altFamily.toLowerCase(java.util.Locale.ROOT) + "|" + bold + "|" + italic); n++)
          altFamily = altBase + " " + n;
        if (relineTag != null)
          altFamily = relineTag + altFamily;
        FontResource child = WebFontBuilder.buildAltFace(resources.size(), fr, altFamily);
        if (child.embedded) {
          resources.add(child);
          fr.altFace = child;
          fr.altCodes = fr.altEmitStaged.keySet();
        }
      }
      // Staged alternate data is cleared whether or not the child was kept, so it is never reused
      // by a later call.
      fr.altCmapStaged = null;
      fr.altEmitStaged = null;
      fr.altBytesStaged = null;
    }
    return id;
  }

  /** Folds {@code fr} into an existing embedded resource with the same clean family and style:
   *  the two programs are merged into the owner, the suffixed slot is released and {@code fr}
   *  takes over the owner's names. Leaves both faces whole when the merge fails. */
  private void mergeIntoSlotOwner(FontResource fr, String slotFamily) {
    if (!fr.embedded || fr.symbolFont || fr.faceData == null || fr.cmap == null
        || fr.altCmapStaged != null)
      return;
    FontResource owner = null;
    for (FontResource r : resources)
      if (r != null && r.mergedInto == null && r.bold == fr.bold && r.italic == fr.italic
          && r.assignedFamily != null && r.assignedFamily.equalsIgnoreCase(fr.baseFamily)) {
        owner = r;
        break;
      }
    if (owner == null || !owner.embedded || owner.symbolFont || owner.faceData == null
        || owner.cmap == null || owner.altFace != null)
      return;
    byte[] merged = SubsetMerger.merge(owner.faceData, fr.faceData);
    if (merged == null)
      return;
    // When the merge returns the owner's own bytes, nothing was added and the owner's cmap stays
    // valid.
    if (merged != owner.faceData) {
      try {
        org.apache.fontbox.ttf.CmapLookup lookup =
            new org.apache.fontbox.ttf.TTFParser()
                .parse(new org.apache.pdfbox.io.RandomAccessReadBuffer(merged))
                .getUnicodeCmapLookup(false);
        if (lookup == null)
          return; // an unusable merge keeps both faces whole
        owner.cmap = new FontCmap(lookup);
        owner.faceData = merged;
      } catch (Exception ce) {
        return;
      }
    }
    // The suffixed slot is freed only after a successful merge, so a later font may reuse that
    // name.
    takenSlots
        .remove(slotFamily.toLowerCase(java.util.Locale.ROOT) + "|" + fr.bold + "|" + fr.italic);
    fr.assignedFamily = owner.assignedFamily;
    fr.familyCss = owner.familyCss;
    fr.altName = owner.altName;
    fr.mergedInto = owner;
  }

  /** Resolves the sibling dicts for {@code font} to PDFonts. The dict equal to
   *  {@code font.getCOSObject()} resolves to {@code font} itself; others are loaded, skipping
   *  failures. {@code null} when no siblings were recorded. */
  private static List<PDFont> loadSiblings(PDFont font,
      List<org.apache.pdfbox.cos.COSDictionary> dicts) {
    if (dicts == null)
      return null;
    List<PDFont> out = new ArrayList<>(dicts.size());
    for (org.apache.pdfbox.cos.COSDictionary d : dicts) {
      if (d == font.getCOSObject()) {
        out.add(font);
        continue;
      }
      try {
        PDFont f = PDFontFactory.createFont(d);
        if (f != null)
          out.add(f);
      } catch (Exception ignore) {
      }
    }
    return out;
  }

  /** Turns each embedded face's observed kerning (kernObs) into a kern table patched into its
   *  program; merged faces then take their owner's kerning state. */
  void finalizeKernTables() {
    for (FontResource fr : resources) {
      if (fr == null || !fr.embedded || fr.faceData == null || fr.kernObs == null
          || fr.cmap == null || fr.mergedInto != null)
        continue;
      int upem = sfntUnitsPerEm(fr.faceData);
      if (upem <= 0)
        continue;
      // Average the observed adjustment (sum / count, in em) to font units, keyed by (gid1,gid2);
      // tiny values are dropped. The kernObs key packs codepoints (cp1<<32|cp2).
      java.util.TreeMap<Long, Integer> byKey = new java.util.TreeMap<>();
      for (java.util.Map.Entry<Long, double[]> e : fr.kernObs.entrySet()) {
        double avgEm = e.getValue()[0] / e.getValue()[1];
        int val = (int) Math.round(avgEm * upem);
        // The threshold is upem/125 with a minimum of 2; at 1000 units per em, adjustments under 8
        // units are dropped.
        if (Math.abs(val) < Math.max(2, upem / 125))
          continue;
        int cp1 = (int) (e.getKey() >>> 32), cp2 = (int) (e.getKey() & 0xFFFFFFFFL);
        int g1 = fr.cmap.glyphId(cp1), g2 = fr.cmap.glyphId(cp2);
        if (g1 <= 0 || g2 <= 0 || g1 > 0xFFFF || g2 > 0xFFFF)
          continue;
        // Values are clamped to a signed 16-bit range; the TreeMap keeps pairs sorted by (gid1,
        // gid2) and a later duplicate pair overwrites an earlier one.
        byKey.put(((long) g1 << 16) | g2, Math.max(-32768, Math.min(32767, val)));
      }
      if (byKey.isEmpty())
        continue;
      int[][] pairs = new int[byKey.size()][];
      int i = 0;
      for (java.util.Map.Entry<Long, Integer> e : byKey.entrySet())
        pairs[i++] = new int[] {(int) (e.getKey() >>> 16), (int) (e.getKey() & 0xFFFF), e.getValue()};
      byte[] patched = SfntSanitizer.patchKern(fr.faceData, pairs);
      // A new array means the patch succeeded; getting the same array back leaves hasKern as it
      // was.
      if (patched != fr.faceData) {
        fr.faceData = patched;
        fr.hasKern = true;
      }
    }
    // merge followers must report the owner's (just-updated) kerning state
    for (FontResource fr : resources)
      if (fr != null && fr.mergedInto != null)
        fr.hasKern = fr.mergedInto.hasKern;
  }

  /** unitsPerEm from the sfnt 'head' table (offset 18), 0 on any structural surprise. */
  private static int sfntUnitsPerEm(byte[] d) {
    try {
      int n = ((d[4] & 0xFF) << 8) | (d[5] & 0xFF);
      for (int i = 0; i < n; i++) {
        // Table records start after the 12-byte sfnt header and are 16 bytes each; the table
        // offset is at byte 8 of a record.
        int rec = 12 + 16 * i;
        if (d[rec] == 'h' && d[rec + 1] == 'e' && d[rec + 2] == 'a' && d[rec + 3] == 'd') {
          int off = ((d[rec + 8] & 0xFF) << 24) | ((d[rec + 9] & 0xFF) << 16)
              | ((d[rec + 10] & 0xFF) << 8) | (d[rec + 11] & 0xFF);
          return ((d[off + 18] & 0xFF) << 8) | (d[off + 19] & 0xFF);
        }
      }
    } catch (Exception ignore) {
    }
    return 0;
  }

  /** Six-letter all-caps tag (AAAAAA, AAAAAB, …) derived from {@code id} in base 26. */
  private static String subsetTag(int id) {
    char[] c = {'A', 'A', 'A', 'A', 'A', 'A'};
    // Digits fill from the right: id 0 gives "AAAAAA" and id 27 gives "AAAABB"; ids of 26^6 or
    // more lose their high digits.
    for (int i = 5, n = id; i >= 0 && n > 0; n /= 26, i--)
      c[i] = (char) ('A' + n % 26);
    return new String(c);
  }

  /** Drops the prescan sibling map once registration is done. */
  void endRegistration() {
    siblingsByKey.clear();
  }

  FontResource resource(int id) {
    return resources.get(id);
  }

  List<FontResource> getResources() {
    return resources;
  }
}
