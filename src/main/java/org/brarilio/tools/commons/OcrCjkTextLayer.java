package org.brarilio.tools.commons;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;

/**
 * CJK support for the embedded OCR text layer of a Tesseract PDF.
 *
 * <p>{@link #rewrite(List, String)} removes trailing word spaces between
 * words that belong together and stretches each such word with a
 * horizontal scaling so that it covers the space it replaced. When the
 * recognized text (tesseract.txt) is available, the words are aligned with
 * it to decide which spaces go; otherwise only spaces between two CJK
 * characters are removed.
 */
public final class OcrCjkTextLayer {

  /**
   * Extra Tesseract arguments for CJK recognition.
   */
  public static final List<String> TESSERACT_ARGS =
      List.of("-c", "preserve_interword_spaces=1");

  /** Assumed glyph width in thousandths of a text space unit. */
  private static final double GLYPH_WIDTH = 500;

  /** Tesseract language names of CJK scripts. */
  private static final Set<String> CJK_LANGS = Set.of(
      "jpn", "jpn_vert",
      "chi_sim", "chi_sim_vert",
      "chi_tra", "chi_tra_vert",
      "kor", "kor_vert",
      "script/japanese", "script/japanese_vert",
      "script/hans", "script/hans_vert",
      "script/hant", "script/hant_vert",
      "script/hangul", "script/hangul_vert");

  private OcrCjkTextLayer() {
  }

  /**
   * Whether the language string selects a CJK script.
   *
   * @param langs Tesseract language string, may be <code>null</code>
   * @return whether one of the languages is CJK
   */
  public static boolean isCjkLanguage(final String langs) {
    if (langs == null) {
      return false;
    }
    for (final String l : langs.split("\\+")) {
      // Languages are split on "+" and compared trimmed and in lower case, so "eng+JPN" matches.
      if (CJK_LANGS.contains(l.trim().toLowerCase())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Fixes the OCR text layer of a Tesseract PDF: removes trailing word
   * spaces between words that belong together and stretches the affected
   * words with a horizontal scaling. The result is written back to the file.
   *
   * <p>The recognized text (tesseract.txt) is only used for single page
   * documents.
   *
   * @param tessPdf the Tesseract PDF, rewritten in place if anything changed
   * @param tessTxt the matching tesseract.txt, may be <code>null</code>
   * @return whether the file was changed
   */
  public static boolean fix(final File tessPdf, final File tessTxt)
      throws IOException {
    // A missing tesseract.txt is not an error; the CJK-pair heuristic is used instead.
    final String text = tessTxt != null && tessTxt.isFile()
                        ? Files.readString(tessTxt.toPath(), StandardCharsets.UTF_8)
                        : null;
    boolean changed = false;
    try (PDDocument doc = Loader.loadPDF(tessPdf)) {
      // The text describes the whole document, so it can only be aligned with the words of a
      // single page.
      final boolean onePage = doc.getNumberOfPages() == 1;
      for (final PDPage page : doc.getPages()) {
        final List<Object> out = rewrite(new PDFStreamParser(page).parse(),
                                         onePage ? text : null);
        if (out == null) {
          continue;
        }
        final PDStream stream = new PDStream(doc);
        try (OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE)) {
          new ContentStreamWriter(os).writeTokens(out);
        }
        page.setContents(stream);
        changed = true;
      }
      if (changed) {
        // The document is saved next to the input and then moved over it, because the input file
        // cannot be overwritten while it is still open.
        final File tmp = new File(tessPdf.getPath() + ".cjk.pdf");
        doc.save(tmp);
        // Closing before the replace releases the source file; the try-with-resources close that
        // follows does nothing more.
        doc.close();
        FileHelper.replaceFile(tmp, tessPdf);
      }
    }
    return changed;
  }

  /** One OCR word: a shown text string and its text state. */
  static final class Word {
    int opIndex;      // operator token index of the Tj/TJ
    String text;      // word text without the trailing space
    boolean space;    // the word ends with a space
    double fontSize;
    double hScale;    // original horizontal scaling [%]
    /**
     * NaN means that no purely horizontal Td followed the word, so its advance is unknown.
     */
    double advance = Double.NaN; // horizontal move to the next word
    boolean drop;     // the trailing space may be removed
  }

  /**
   * Rewrites one page content stream: removes trailing word spaces where
   * they may be dropped and adds the horizontal scaling around these words.
   *
   * @return the new token list, or <code>null</code> if nothing changed or
   * the content stream is not supported
   */
  static List<Object> rewrite(final List<Object> tokens, final String text) {
    final List<Word> words = new ArrayList<>();
    final List<COSBase> operands = new ArrayList<>();
    double fontSize = 0;
    double hScale = 100;
    boolean inText = false;
    Word prev = null;
    int tds = 0;
    double dx = Double.NaN;
    for (int i = 0; i < tokens.size(); i++) {
      final Object t = tokens.get(i);
      if (t instanceof COSBase) {
        operands.add((COSBase) t);
        continue;
      }
      switch (((Operator) t).getName()) {
        case "BT":
          inText = true;
          prev = null;
          break;
        case "ET":
          inText = false;
          prev = null;
          break;
        case "Tm":
          prev = null;
          break;
        case "Td":
          // a purely horizontal move gives the advance of the previous word
          if (operands.size() != 2) {
            return null;
          }
          tds++;
          // Only a move with dy == 0 counts as an advance; any vertical move leaves dx as NaN.
          dx = num(operands.get(1)) == 0 ? num(operands.get(0)) : Double.NaN;
          break;
        case "Tf":
          if (operands.size() != 2) {
            return null;
          }
          fontSize = num(operands.get(1));
          break;
        case "Tz":
          if (operands.size() != 1) {
            return null;
          }
          hScale = num(operands.get(0));
          break;
        case "Tj", "TJ":
          // Only single strings, or TJ arrays holding one string, are supported; kerned TJ arrays
          // give up the whole page.
          final COSString str = operands.size() == 1 ? single(operands.get(0)) : null;
          if (!inText || str == null) {
            return null;
          }
          // a single Td between the previous word and this one is the
          // previous word's advance
          if (prev != null && tds == 1 && dx > 0) {
            prev.advance = dx;
          }
          // The string bytes are decoded as UTF-16BE, which assumes the layer's two-byte encoding.
          final String s = new String(str.getBytes(), StandardCharsets.UTF_16BE);
          final Word w = new Word();
          w.opIndex = i;
          w.space = s.endsWith(" ");
          w.text = w.space ? s.substring(0, s.length() - 1) : s;
          w.fontSize = fontSize;
          w.hScale = hScale;
          words.add(w);
          prev = w;
          tds = 0;
          dx = Double.NaN;
          break;
        case "T*", "'", "\"", "TL", "Tc", "Tw", "Ts":
          // leading or spacing changes make the word positions unpredictable
          return null;
        default:
          break;
      }
      operands.clear();
    }
    if (!markDrops(words, text)) {
      return null;
    }
    return apply(tokens, words);
  }

  /**
   * Marks the trailing word spaces which can be removed.
   *
   * @param text the recognized text (tesseract.txt) used for the
   * alignment; <code>null</code> falls back to the CJK-pair heuristic
   * @return whether at least one space will be removed
   */
  static boolean markDrops(final List<Word> words, final String text) {
    // with a matching text, a space is dropped only where the text has none
    final boolean[] adjacent = text == null ? null : align(words, text);
    boolean any = false;
    for (int i = 0; i + 1 < words.size(); i++) {
      final Word w = words.get(i);
      // A space after an empty word is never dropped.
      if (!w.space || w.text.isEmpty()) {
        continue;
      }
      final String next = words.get(i + 1).text;
      final boolean cjkPair = !next.isEmpty()
          && isCjk(w.text.codePointBefore(w.text.length()))
          && isCjk(next.codePointAt(0));
      // Alignment is used per word only where the advance is known; otherwise the CJK-pair rule
      // applies even when a text is present.
      if (adjacent != null && !Double.isNaN(w.advance)) {
        w.drop = adjacent[i];
      } else {
        // no usable alignment: drop only spaces between two CJK characters
        w.drop = cjkPair;
      }
      any |= w.drop;
    }
    return any;
  }

  /**
   * Aligns the words with the text in order and tells for each word whether
   * the text continues without whitespace right after it.
   *
   * @return per-word adjacency, or <code>null</code> if the text does not
   * match the words
   */
  static boolean[] align(final List<Word> words, final String text) {
    final boolean[] adjacent = new boolean[words.size()];
    int p = 0;
    for (int i = 0; i < words.size(); i++) {
      final String w = words.get(i).text;
      while (p < text.length() && Character.isWhitespace(text.charAt(p))) {
        p++;
      }
      // Any mismatch discards the whole alignment instead of guessing past it.
      if (!text.startsWith(w, p)) {
        return null;
      }
      p += w.length();
      // The last word, or a word followed by whitespace, is not adjacent to the following text.
      adjacent[i] = p < text.length() && !Character.isWhitespace(text.charAt(p));
    }
    return adjacent;
  }

  /**
   * Rewrites the Tj/TJ operands of the words whose trailing space is
   * dropped: the string loses the space and the word is shown with its own
   * horizontal scaling, after which the original scaling is restored.
   */
  static List<Object> apply(final List<Object> tokens, final List<Word> words) {
    final Map<Integer, Word> byOp = new HashMap<>();
    for (final Word w : words) {
      if (w.drop) {
        byOp.put(w.opIndex, w);
      }
    }
    // Each rewritten word adds four tokens: Tz before it and Tz with its operand after it.
    final List<Object> out = new ArrayList<>(tokens.size() + byOp.size() * 4);
    for (int i = 0; i < tokens.size(); i++) {
      final Word w = byOp.get(i);
      if (w == null) {
        out.add(tokens.get(i));
        continue;
      }
      // replace the string operand (Tj string or TJ array)
      out.remove(out.size() - 1);
      final Object operand = tokens.get(i - 1);
      // the word without the space is stretched to the width it had with
      // the space, or to the measured advance if that is larger
      final COSString str = new COSString(w.text.getBytes(StandardCharsets.UTF_16BE));
      final int units = w.text.length();
      // Example: 2 characters at 10 pt and 100 % give (2 + 1) * 0.5 * 10 = 15 as the width
      // including the space.
      double width = (units + 1) * GLYPH_WIDTH / 1000 * w.fontSize * w.hScale / 100;
      if (!Double.isNaN(w.advance) && w.advance > width) {
        width = w.advance;
      }
      final double tz = w.fontSize > 0
                        ? width / (units * GLYPH_WIDTH / 1000 * w.fontSize) * 100
                        : w.hScale;
      out.add(new COSFloat((float) tz));
      out.add(Operator.getOperator("Tz"));
      if (operand instanceof COSArray) {
        final COSArray arr = new COSArray();
        arr.add(str);
        out.add(arr);
      } else {
        out.add(str);
      }
      out.add(tokens.get(i)); // Tj or TJ
      // The original scaling is restored right after the word so that the following words are not
      // affected.
      out.add(new COSFloat((float) w.hScale));
      out.add(Operator.getOperator("Tz"));
    }
    return out;
  }

  static boolean isCjk(final int cp) {
    final Character.UnicodeScript script = Character.UnicodeScript.of(cp);
    if (script == Character.UnicodeScript.HAN
        || script == Character.UnicodeScript.HIRAGANA
        || script == Character.UnicodeScript.KATAKANA
        || script == Character.UnicodeScript.BOPOMOFO) {
      return true;
    }
    final Character.UnicodeBlock block = Character.UnicodeBlock.of(cp);
    return block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
        || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
        || block == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS
        || block == Character.UnicodeBlock.VERTICAL_FORMS;
  }

  private static COSString single(final COSBase operand) {
    if (operand instanceof COSString) {
      return (COSString) operand;
    }
    if (operand instanceof COSArray && ((COSArray) operand).size() == 1
        && ((COSArray) operand).getObject(0) instanceof COSString) {
      return (COSString) ((COSArray) operand).getObject(0);
    }
    return null;
  }

  private static double num(final COSBase b) {
    // Non-numeric operands count as 0, which for Td makes the move look vertical or zero-width.
    return b instanceof COSNumber ? ((COSNumber) b).floatValue() : 0;
  }
}
