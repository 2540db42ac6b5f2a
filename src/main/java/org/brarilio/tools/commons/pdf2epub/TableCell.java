package org.brarilio.tools.commons.pdf2epub;

import java.util.ArrayList;
import java.util.List;

/**
 * A table cell made of one or more text runs.
 */
final class TableCell {

  final List<Run> runs = new ArrayList<>();

  /**
   * Appends a run, joining with a space if not the first.
   */
  void add(final String text, final PosRun src) {
    // Blank text adds no run, so the leading space below is only added between real pieces.
    String s = text.trim();
    if (s.isEmpty()) {
      return;
    }
    if (!runs.isEmpty()) {
      // The separating space lives in the run's own text, so text() concatenates runs without
      // adding spaces.
      s = " " + s;
    }
    Run r = Run.ofText(s, src.fontFamily, src.fontSizePt, src.bold, src.italic, src.colorRgb);
    r.fontId = src.fontId;
    runs.add(r);
  }

  /**
   * A cell holding only blank runs counts as empty; runs added by add are never blank.
   */
  boolean isEmpty() {
    for (Run r : runs) {
      if (r.text != null && !r.text.isBlank()) {
        return false;
      }
    }
    return true;
  }

  String text() {
    StringBuilder sb = new StringBuilder();
    for (Run r : runs) {
      if (r.text != null) {
        sb.append(r.text);
      }
    }
    return sb.toString().trim();
  }
}
