package org.brarilio.tools.commons.pdfcompressor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Optimises a decoded PDF page content stream (a sequence of PDF content
 * operators and operands such as {@code q/Q}, {@code w}, {@code J},
 * {@code j}, {@code M}, {@code d}, {@code i}, {@code ri}, {@code gs}, the colour
 * setters and the text-state operators {@code Tf}, {@code Tc}, {@code Tw},
 * {@code Tz}, {@code TL}, {@code Ts} and {@code Tr}) in two ways:
 *
 * <ol>
 * <li><b>Graphics state hoisting.</b> A state category that holds the same value
 * every time a painting operator reads it is emitted once at the top of the
 * stream.</li>
 * <li><b>Redundant operator elimination.</b> A state-setting operator that
 * re-applies exactly the same operand string as the current value is removed.</li>
 * </ol>
 *
 * <p>The optimizer returns the input unchanged if it is null, empty or if anything
 * fails while processing it.</p>
 *
 * <p>Operands of tracked operators are joined with single spaces, so two setters
 * that differ only in whitespace are treated as the same value.</p>
 */
public final class PdfContentStreamOptimizer {

  private PdfContentStreamOptimizer() {
  }

  /**
   * Optimise a content stream, hoisting invariant state to the top of the stream.
   */
  public static byte[] optimize(byte[] stream) {
    return optimize(stream, true);
  }

  /**
   * Optimise a content stream, treating every {@code gs} as one that may set
   * line or font state. Delegates to {@link #optimize(byte[], boolean, Predicate)}.
   */
  public static byte[] optimize(byte[] stream, boolean promoteInvariants) {
    return optimize(stream, promoteInvariants, gs -> true);
  }

  /**
   * Optimise a content stream. Returns the input unchanged if it is empty or
   * anything goes wrong.
   *
   * @param promoteInvariants hoist state that is invariant across the stream to
   *                          its top; when false only redundant setters are removed.
   * @param gsSetsLineOrFont called with the operand of a {@code gs} operator (the
   *                         ExtGState resource name); returns whether that
   *                         ExtGState may set line or font state. When it does, a
   *                         plain line/font setter applied after it makes the
   *                         {@code gs} no longer count as the current value, so
   *                         a later identical {@code gs} is emitted again.
   */
  public static byte[] optimize(byte[] stream, boolean promoteInvariants, Predicate<String> gsSetsLineOrFont) {
    if (stream == null || stream.length == 0) {
      return stream;
    }
    try {
      Map<Cat, String> invariant = promoteInvariants ? analyzeInvariance(stream) : new EnumMap<>(Cat.class);
      return rewrite(stream, invariant, gsSetsLineOrFont);
    } catch (Exception e) {
      return stream;
    }
  }

  // -----------------------------------------------------------------------
  // state categories
  // -----------------------------------------------------------------------

  private enum Cat {
    LINE_WIDTH, LINE_CAP, LINE_JOIN, MITER_LIMIT, DASH, FLATNESS, RENDERING_INTENT,
    GS_DICT, FILL_COLOR, STROKE_COLOR, FONT,
    CHAR_SPACING, WORD_SPACING, HORIZ_SCALING, LEADING, RENDER_MODE, RISE
  }

  /*
   * The state categories read by each kind of painting operator.
   */
  private static final Set<Cat> FILL_READS =
      EnumSet.of(Cat.FLATNESS, Cat.RENDERING_INTENT, Cat.FILL_COLOR, Cat.GS_DICT);
  private static final Set<Cat> STROKE_READS = EnumSet.of(
      Cat.LINE_WIDTH, Cat.LINE_CAP, Cat.LINE_JOIN, Cat.MITER_LIMIT, Cat.DASH,
      Cat.FLATNESS, Cat.RENDERING_INTENT, Cat.STROKE_COLOR, Cat.GS_DICT);
  private static final Set<Cat> FILL_AND_STROKE_READS =
      combine(FILL_READS, STROKE_READS);

  private static final Set<Cat> TEXT_FILL_READS = EnumSet.of(Cat.FONT,
      Cat.CHAR_SPACING, Cat.WORD_SPACING, Cat.HORIZ_SCALING, Cat.LEADING,
      Cat.RENDER_MODE, Cat.RISE, Cat.FILL_COLOR, Cat.GS_DICT);

  private static final Set<Cat> TEXT_FILL_AND_STROKE_READS =
      combine(TEXT_FILL_READS, STROKE_READS);

  // used for sh
  private static final Set<Cat> SHADING_READS =
      EnumSet.of(Cat.FLATNESS, Cat.RENDERING_INTENT, Cat.GS_DICT);
  private static final Set<Cat> ALL_READS = EnumSet.allOf(Cat.class);

  private static Set<Cat> combine(Set<Cat> a, Set<Cat> b) {
    EnumSet<Cat> s = EnumSet.copyOf(a);
    s.addAll(b);
    return s;
  }

  /*
   * The categories a painting operator reads, or null if the operator does not
   * paint. Text-showing operators depend on the current render mode in state.
   */
  private static Set<Cat> painterReads(String op, Map<Cat, String> state) {
    switch (op) {
      case "S":
      case "s":
        return STROKE_READS;
      case "f":
      case "F":
      case "f*":
        return FILL_READS;
      case "B":
      case "b":
      case "B*":
      case "b*":
        return FILL_AND_STROKE_READS;
      case "Tj":
      case "TJ":
      case "'":
      case "\"":
        return textReads(state);
      case "sh":
        return SHADING_READS;
      // Do paints an XObject whose reads are unknown here, so it reads everything
      case "Do":
        return ALL_READS;
      default:
        return null;
    }
  }

  /*
   * Categories read by a text-showing operator, chosen by the current Tr render
   * mode: modes 1 and 3 read stroke state instead of the fill colour, modes
   * 2, 5, 6 and 7 read both, anything else reads the fill colour.
   */
  private static Set<Cat> textReads(Map<Cat, String> state) {
    String tr = state.get(Cat.RENDER_MODE);
    if (tr == null) {
      return TEXT_FILL_READS;
    }
    int mode = 0;
    try {
      mode = Integer.parseInt(tr.trim().split("\\s+")[0]);
    } catch (Exception e) {
      // unparsable mode: treated as mode 0
    }
    switch (mode) {
      case 1:
      case 3:
        return combine(
            EnumSet.of(Cat.FONT, Cat.CHAR_SPACING, Cat.WORD_SPACING, Cat.HORIZ_SCALING,
                Cat.LEADING, Cat.RENDER_MODE, Cat.RISE, Cat.GS_DICT),
            STROKE_READS);
      case 2:
      case 5:
      case 6:
      case 7:
        return TEXT_FILL_AND_STROKE_READS;
      default:
        return TEXT_FILL_READS;
    }
  }

  // -----------------------------------------------------------------------
  // pass 1 -- analysis: which categories are single-valued across the stream
  // -----------------------------------------------------------------------

  /**
   * Value recorded for a category that is read while no value has been set, and
   * for colour setters whose colour space is unknown. It starts with NUL, so it
   * never equals a real setter and is never hoisted.
   */
  private static final String DEFAULT_SENTINEL = "\u0000DEFAULT";

  /**
   * Return the graphics-state categories that hold a single value every time a
   * painting operator reads them, and so can be emitted once at the top of the
   * stream.
   */
  private static Map<Cat, String> analyzeInvariance(byte[] stream) {
    Map<Cat, Set<String>> observedByCat = new EnumMap<>(Cat.class);
    Map<Cat, String> state = new EnumMap<>(Cat.class);

    // each q pushes the state at that time; Q pops, restoring it
    Deque<Map<Cat, String>> stack = new ArrayDeque<>();
    Tokenizer tk = new Tokenizer(stream);
    int[] tok;
    List<int[]> operands = new ArrayList<>();

    while ((tok = tk.next()) != null) {
      byte b = stream[tok[0]];
      if (isOperandStart(b)) {
        operands.add(tok);
        continue;
      }
      String op = ascii(stream, tok[0], tok[1]);

      if (op.equals("BI")) {
        // skip the inline image data so its bytes are not read as operators
        snapshot(observedByCat, state, FILL_READS);
        tk.skipInlineImage();
        operands.clear();
        continue;
      } else if (op.equals("q")) {
        stack.push(new EnumMap<>(state));
      } else if (op.equals("Q")) {
        if (!stack.isEmpty()) {
          state = stack.pop();
        }
      } else {
        Cat cat = categoryOf(op);
        if (cat != null) {
          String key = stateKey(cat, op, joinOperands(stream, operands, op), state.get(cat));
          if (key.startsWith(UNKNOWN_SPACE)) {
            // colour value in an unknown colour space: the category cannot be hoisted
            observedByCat.computeIfAbsent(cat, k -> new HashSet<>()).add(DEFAULT_SENTINEL);
          }
          state.put(cat, key);
          if (cat == Cat.GS_DICT) {
            // a gs makes every other tracked value unknown
            state.clear();
            state.put(Cat.GS_DICT, key);
          }
          operands.clear();
          continue;
        }

        Set<Cat> reads = painterReads(op, state);
        if (reads != null) {
          snapshot(observedByCat, state, reads);
        }
        forgetImplicitSets(op, state);
      }
      operands.clear();
    }

    Map<Cat, String> invariant = new EnumMap<>(Cat.class);
    for (Map.Entry<Cat, Set<String>> e : observedByCat.entrySet()) {
      if (e.getValue().size() != 1) {
        continue; // non-invariant
      }
      String only = e.getValue().iterator().next();
      // sentinels and colour keys carrying a colour-space prefix are never hoisted
      if (only.indexOf(0) >= 0 || only.indexOf('\n') >= 0) {
        continue;
      }
      invariant.put(e.getKey(), only);
    }
    return invariant;
  }

  /**
   * Record the current value of each of {@code categories} (or
   * {@link #DEFAULT_SENTINEL} if unset) as observed.
   */
  private static void snapshot(Map<Cat, Set<String>> observedByCat,
      Map<Cat, String> state, Set<Cat> categories) {
    for (Cat c : categories) {
      String v = state.getOrDefault(c, DEFAULT_SENTINEL);
      observedByCat.computeIfAbsent(c, k -> new HashSet<>()).add(v);
    }
  }

  // -----------------------------------------------------------------------
  // pass 2 -- rewrite: hoist invariants once, drop redundant ops
  // -----------------------------------------------------------------------

  private static byte[] rewrite(byte[] stream, Map<Cat, String> invariant, Predicate<String> gsSetsLineOrFont) {
    ByteArrayOutputStream out = new ByteArrayOutputStream(stream.length);

    // emit the invariant prologue: the gs first, then the other categories
    String gsInvariant = invariant.get(Cat.GS_DICT);
    if (gsInvariant != null) {
      write(out, gsInvariant);
      out.write('\n');
    }
    boolean gsOverridden = false;
    for (Map.Entry<Cat, String> e : invariant.entrySet()) {
      if (e.getKey() == Cat.GS_DICT) {
        continue; // already emitted above
      }
      write(out, e.getValue());
      out.write('\n');
      gsOverridden |= EXT_G_STATE_KEYS.contains(e.getKey());
    }

    // live model state (starts at the invariant prologue)
    Map<Cat, String> state = new EnumMap<>(invariant);
    // if the hoisted gs may set line/font state that the prologue also sets,
    // it no longer counts as current, so a later identical gs is kept
    boolean retractHoistedGs =
        gsInvariant != null && gsOverridden && gsSetsLineOrFont.test(gsName(gsInvariant));
    if (retractHoistedGs) {
      state.remove(Cat.GS_DICT);
    }

    Deque<Map<Cat, String>> stack = new ArrayDeque<>();
    Tokenizer tk = new Tokenizer(stream);
    int[] tok;
    List<int[]> operands = new ArrayList<>();

    while ((tok = tk.next()) != null) {
      byte b = stream[tok[0]];
      if (isOperandStart(b)) {
        operands.add(tok);
        continue;
      }
      String op = ascii(stream, tok[0], tok[1]);

      if (op.equals("BI")) {
        int biStart = tok[0];
        int eiEnd = tk.skipInlineImage(); // one past the EI that terminates the image data
        emitOperands(out, stream, operands);
        out.write(stream, biStart, eiEnd - biStart); // the "BI" .. "EI" bytes, unmodified
        out.write('\n');
        operands.clear();
        continue;
      } else if (op.equals("q")) {
        emitOperands(out, stream, operands);
        stack.push(new EnumMap<>(state));
        write(out, "q\n");
      } else if (op.equals("Q")) {
        emitOperands(out, stream, operands);
        if (!stack.isEmpty()) {
          state = stack.pop();
        }
        write(out, "Q\n");
      } else {
        Cat cat = categoryOf(op);
        if (cat != null) {
          String setter = joinOperands(stream, operands, op);
          String cur = state.get(cat);
          String key = stateKey(cat, op, setter, cur);
          if (cur != null && cur.equals(key)) {
            // redundant -- this statement exactly re-applies the value in force
          } else {
            state.put(cat, key);
            if (cat == Cat.GS_DICT) {
              // a gs makes every other tracked value unknown
              state.clear();
              state.put(Cat.GS_DICT, key);
            } else if (EXT_G_STATE_KEYS.contains(cat) && state.containsKey(Cat.GS_DICT)
                && gsSetsLineOrFont.test(gsName(state.get(Cat.GS_DICT)))) {
              // a line/font setter after a gs that may set the same state:
              // the gs no longer counts as current
              state.remove(Cat.GS_DICT);
            }
            write(out, setter);
            out.write('\n');
          }
        } else {
          // anything else: emit operator and operands unchanged
          forgetImplicitSets(op, state);
          emitOperands(out, stream, operands);
          out.write(stream, tok[0], tok[1] - tok[0]);
          out.write('\n');
        }
      }
      operands.clear();
    }
    return out.toByteArray();
  }

  private static void emitOperands(ByteArrayOutputStream out, byte[] stream, List<int[]> operands) {
    for (int i = 0; i < operands.size(); i++) {
      if (i > 0) {
        out.write(' ');
      }
      int[] r = operands.get(i);
      out.write(stream, r[0], r[1] - r[0]);
    }
    if (!operands.isEmpty()) {
      out.write(' ');
    }
  }

  private static String joinOperands(byte[] stream, List<int[]> operands, String op) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < operands.size(); i++) {
      if (i > 0) {
        sb.append(' ');
      }
      int[] r = operands.get(i);
      sb.append(ascii(stream, r[0], r[1]));
    }
    if (!operands.isEmpty()) {
      sb.append(' ');
    }
    sb.append(op);
    return sb.toString();
  }

  // -----------------------------------------------------------------------
  // helpers
  // -----------------------------------------------------------------------

  private static void write(ByteArrayOutputStream out, String s) {
    byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
    out.write(b, 0, b.length);
  }

  private static String ascii(byte[] data, int start, int end) {
    return new String(data, start, end - start, StandardCharsets.ISO_8859_1);
  }

  /*
   * Forget state that a non-setter operator changes implicitly:
   * " sets word and character spacing, TD sets the leading.
   */
  private static void forgetImplicitSets(String op, Map<Cat, String> state) {
    if (op.equals("\"")) {
      state.remove(Cat.WORD_SPACING);
      state.remove(Cat.CHAR_SPACING);
    } else if (op.equals("TD")) {
      state.remove(Cat.LEADING);
    }
  }

  /** True if the byte begins a numeric operand, string, name (/), dict or hex string (<), or array. */
  private static boolean isOperandStart(byte b) {
    return (b >= '0' && b <= '9') || b == '-' || b == '+' || b == '.'
        || b == '/' || b == '(' || b == '<' || b == '[';
  }

  /** Map an operator to the category of state it sets, or null if untracked. */
  private static Cat categoryOf(String op) {
    switch (op) {
      case "w":
        return Cat.LINE_WIDTH;
      case "J":
        return Cat.LINE_CAP;
      case "j":
        return Cat.LINE_JOIN;
      case "M":
        return Cat.MITER_LIMIT;
      case "d":
        return Cat.DASH;
      case "i":
        return Cat.FLATNESS;
      case "ri":
        return Cat.RENDERING_INTENT;
      case "gs":
        return Cat.GS_DICT;
      case "g":
      case "rg":
      case "k":
      case "sc":
      case "scn":
      case "cs":
        return Cat.FILL_COLOR;
      case "G":
      case "RG":
      case "K":
      case "SC":
      case "SCN":
      case "CS":
        return Cat.STROKE_COLOR;
      case "Tf":
        return Cat.FONT;
      case "Tc":
        return Cat.CHAR_SPACING;
      case "Tw":
        return Cat.WORD_SPACING;
      case "Tz":
        return Cat.HORIZ_SCALING;
      case "TL":
        return Cat.LEADING;
      case "Tr":
        return Cat.RENDER_MODE;
      case "Ts":
        return Cat.RISE;
      default:
        return null;
    }
  }

  /*
   * Categories that an ExtGState dictionary can also set (line and font state).
   */
  private static final Set<Cat> EXT_G_STATE_KEYS = EnumSet.of(
      Cat.LINE_WIDTH, Cat.LINE_CAP, Cat.LINE_JOIN, Cat.MITER_LIMIT, Cat.DASH, Cat.FLATNESS,
      Cat.RENDERING_INTENT, Cat.FONT);

  /*
   * State key of a setter. For sc/scn/SC/SCN the value depends on the colour
   * space in force, so the key is the current colour space, a newline, and the
   * setter; every other setter is its own key.
   */
  private static String stateKey(Cat cat, String op, String setter, String cur) {
    if (cat != Cat.FILL_COLOR && cat != Cat.STROKE_COLOR) {
      return setter;
    }
    switch (op) {
      case "sc":
      case "scn":
      case "SC":
      case "SCN":
        return colorSpaceOf(cur) + '\n' + setter;
      default:
        return setter;
    }
  }

  /**
   * The colour space part of the current colour key {@code cur}. Returns
   * {@link #UNKNOWN_SPACE} when nothing is set, and a NUL-prefixed value when the
   * space was not set by a {@code cs}/{@code CS} operator.
   */
  private static String colorSpaceOf(String cur) {
    if (cur == null) {
      return UNKNOWN_SPACE;
    }
    int nl = cur.indexOf('\n');
    String space = nl >= 0 ? cur.substring(0, nl) : cur;
    if (space.startsWith("\u0000")) {
      return space; // already marked unknown
    }
    if (!space.endsWith(" cs") && !space.endsWith(" CS")) {
      // set by g/rg/k or similar, not by cs/CS: marked so it is never hoisted
      return "\u0000" + space;
    }
    return space;
  }

  // An unknown colour space.
  private static final String UNKNOWN_SPACE = "\u0000?";

  /*
   * The operand part of a "... gs" key, i.e. the ExtGState resource name.
   */
  private static String gsName(String gsKey) {
    // keys not ending in " gs" are returned unchanged
    return gsKey.endsWith(" gs") ? gsKey.substring(0, gsKey.length() - 3) : gsKey;
  }

  // -----------------------------------------------------------------------
  // tokenizer (operand-aware, byte-level)
  // -----------------------------------------------------------------------

  /**
   * Splits a content stream into operand and operator tokens in a single forward
   * byte scan. Bytes are classified through the {@code CHAR_CLASS} table, and every
   * token advances by at least one byte, so scanning always terminates.
   */
  private static final class Tokenizer {
    final byte[] data;
    final int len;
    int pos;

    // byte-classification bits for the CHAR_CLASS table
    private static final byte WS_BIT = 1;
    private static final byte DELIM_BIT = 2;
    private static final byte[] CHAR_CLASS = buildCharClassTable();

    Tokenizer(byte[] data) {
      this.data = data;
      this.len = data.length;
    }

    /** Next token as [start,end) or null at EOF. Skips whitespace and % comments. */
    int[] next() {
      skipWsAndComments();
      if (pos >= len) {
        return null;
      }
      int start = pos;
      skipOneToken();
      return new int[] {start, pos};
    }

    void skipWsAndComments() {
      while (pos < len) {
        byte b = data[pos];
        if (isWs(b)) {
          pos++;
        } else if (b == '%') {
          // comment: skip to end of line
          while (pos < len && data[pos] != '\n' && data[pos] != '\r') {
            pos++;
          }
        } else {
          break;
        }
      }
    }

    void skipOneToken() {
      if (pos >= len) {
        return;
      }
      byte b = data[pos];
      int before = pos;
      if (b == '(') {
        skipLiteralString();
      } else if (b == '<') {
        if (pos + 1 < len && data[pos + 1] == '<') {
          skipDict();
        } else {
          skipHex();
        }
      } else if (b == '[') {
        skipArray();
      } else if (b == '/') {
        // name: /chars...
        pos++;
        while (pos < len && !isWsOrDelim(data[pos])) {
          pos++;
        }
      } else {
        // number, keyword/operator, or stray delimiter: run until ws/delim
        while (pos < len && !isWsOrDelim(data[pos])) {
          pos++;
        }
      }
      // guarantee forward progress on a stray delimiter
      if (pos == before) {
        pos++;
      }
    }

    void skipLiteralString() {
      pos++; // (
      int depth = 1;
      while (pos < len && depth > 0) {
        byte b = data[pos++];
        if (b == '\\' && pos < len) {
          pos++; // escaped byte
          continue;
        }
        if (b == '(') {
          depth++;
        } else if (b == ')') {
          depth--;
        }
      }
    }

    void skipHex() {
      pos++; // <
      while (pos < len && data[pos] != '>') {
        pos++;
      }
      if (pos < len) {
        pos++; // >
      }
    }

    void skipArray() {
      pos++; // [
      while (pos < len && data[pos] != ']') {
        byte b = data[pos];
        if (isWs(b)) {
          pos++;
        } else if (b == '%') {
          // comment inside the array
          while (pos < len && data[pos] != '\n' && data[pos] != '\r') {
            pos++;
          }
        } else {
          int before = pos;
          skipOneToken();
          if (pos == before) {
            pos++;
          }
        }
      }
      if (pos < len) {
        pos++; // ]
      }
    }

    void skipDict() {
      pos += 2; // <<
      while (pos + 1 < len && !(data[pos] == '>' && data[pos + 1] == '>')) {
        byte b = data[pos];
        if (isWs(b)) {
          pos++;
        } else if (b == '%') {
          // comment inside the dict
          while (pos < len && data[pos] != '\n' && data[pos] != '\r') {
            pos++;
          }
        } else {
          int before = pos;
          skipOneToken();
          if (pos == before) {
            pos++;
          }
        }
      }
      if (pos + 1 < len) {
        pos += 2; // >>
      }
    }

    /*
     * Skips an inline image after BI: tokens up to ID, then the image data up to
     * the first whitespace followed by "EI" and a whitespace, delimiter or the end
     * of the stream. Returns the offset just past that EI, or the stream length if
     * none is found.
     */
    int skipInlineImage() {
      for (; ; ) {
        int[] t = next();
        if (t == null) {
          return pos;
        }
        byte b = data[t[0]];
        if (!isOperandStart(b)) {
          String s = ascii(data, t[0], t[1]);
          if (s.equals("ID")) {
            int eof = len - 1;
            while (pos < eof) {
              byte x = data[pos];
              if (isWs(x) && pos + 2 < len && data[pos + 1] == 'E'
                  && data[pos + 2] == 'I') {
                if (pos + 3 >= len || isWsOrDelim(data[pos + 3])) {
                  pos += 3; // resume after this EI
                  return pos;
                }
              }
              pos++;
            }
            pos = len;
            return pos; // no terminating EI found
          }
        }
      }
    }

    static boolean isWs(byte b) {
      return (CHAR_CLASS[b & 0xFF] & WS_BIT) != 0;
    }

    static boolean isWsOrDelim(byte b) {
      return CHAR_CLASS[b & 0xFF] != 0;
    }

    // PDF whitespace (NUL TAB LF FF CR SP) and delimiters (( ) < > [ ] { } / %)
    private static byte[] buildCharClassTable() {
      byte[] t = new byte[256];
      t[0x00] |= WS_BIT;
      t[0x09] |= WS_BIT;
      t[0x0A] |= WS_BIT;
      t[0x0C] |= WS_BIT;
      t[0x0D] |= WS_BIT;
      t[0x20] |= WS_BIT;
      for (byte d : new byte[] { '(', ')', '<', '>', '[', ']', '{', '}', '/', '%' }) {
        t[d & 0xFF] |= DELIM_BIT;
      }
      return t;
    }
  }
}
