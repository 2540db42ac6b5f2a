package org.brarilio.tools.commons.pdf2md;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Detects text drawn in a corporate logo font (font-family containing {@code CorpID} or
 * {@code CorporateID}, case-insensitive) so those runs can be treated separately from
 * normal text reconstruction.
 */
final class LogoTextDetector {

  private LogoTextDetector() {}

  /** @return the runs showing text in a logo font; never null */
  static Set<PosRun> detect(List<PosRun> runs) {
    Set<PosRun> excluded = new HashSet<>();
    for (PosRun r : runs) {
      // Runs without text are never excluded.
      if (r.text != null && isLogoFont(r.fontFamily)) {
        excluded.add(r);
      }
    }
    return excluded;
  }

  private static boolean isLogoFont(String fontFamily) {
    if (fontFamily == null) {
      return false;
    }
    String n = fontFamily.toLowerCase(Locale.ROOT);
    // Lowercased with the root locale so the match does not depend on the default locale.
    return n.contains("corpid") || n.contains("corporateid");
  }
}
