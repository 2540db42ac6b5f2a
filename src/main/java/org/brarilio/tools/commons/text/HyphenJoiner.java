package org.brarilio.tools.commons.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Joins or keeps hyphens broken at line ends, deciding doubtful cases from word, pair and tail
 * counts gathered over the surrounding text.
 */
public final class HyphenJoiner
{
    public enum LineEnd
    {
        SPACE,
        TRUNCATION,
        JOIN,
        KEEP,
        DECIDE
    }

    /**
     * A noncharacter, so it cannot collide with extracted text; it stands right after a kept line
     * end hyphen whose fate is decided later by resolve.
     */
    public static final char MARK = '\uFDD0';

    private static final String LINE_END_HYPHENS = "\u00AD-\u2010\u2011"; // soft, hyphen-minus, hyphen, non-breaking hyphen
    private static final String HYPHENS = "-\u2010\u2011"; // hyphen-minus, hyphen, non-breaking hyphen
    private static final Set<String> KEEP_BEFORE = Set.of(
            "und", "oder", "bis", "bzw", "sowie", "aber", "wie", "beziehungsweise", "respektive", "resp",
            "and", "or", "nor", "und/oder");

    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}]+");
    private static final Pattern COMPOUND = Pattern.compile("[\\p{L}\\p{M}]+(?:[-\u2010\u2011][\\p{L}\\p{M}]+)+");
    private static final Pattern MARKED = Pattern.compile("[\\p{L}\\p{M}]*[-\u2010\u2011]\uFDD0[\\p{L}\\p{M}]*");
    /**
     * A hyphen or soft hyphen followed by whitespace or controls is a line break, so
     * ofExtractedText counts none of these split halves as words.
     */
    private static final Pattern BROKEN = Pattern.compile("[\\p{L}\\p{M}]*[-\u2010\u2011\u00AD][\\s\\p{Cc}]+[\\p{L}\\p{M}]*");

    private static final Set<String> GERMAN = Set.of(
            "der", "die", "und", "das", "nicht", "ist", "ein", "eine", "sich", "mit", "auf",
            "für", "den", "dem", "auch", "werden");
    private static final Set<String> DUTCH = Set.of(
            "het", "een", "van", "niet", "zijn", "wordt", "voor", "ook", "maar", "naar", "deze", "wij");

    private final Map<String, Integer> words = new HashMap<>();
    private final Map<String, Integer> pairs = new HashMap<>();
    private final Map<String, Integer> tails = new HashMap<>();
    private final Map<String, Integer> endings = new HashMap<>();
    private final String language;
    private int total;
    private int germanic;
    private Boolean compoundLanguage;

    private HyphenJoiner(String language)
    {
        this.language = language == null ? "" : language.toLowerCase(Locale.ROOT);
    }

    public static HyphenJoiner ofExtractedText(CharSequence text, String language)
    {
        var hj = new HyphenJoiner(language);
        if (text != null)
        {
            // Broken words are blanked before counting so their halves do not enter the corpus as
            // words or pairs.
            hj.count(BROKEN.matcher(text).replaceAll(" "));
        }
        return hj;
    }

    public static LineEnd lineEnd(String last, String before, String next)
    {
        var t = stripTrailing(last);
        // No hyphen at the line end, or no next line, gives an ordinary word gap.
        if (t.isEmpty() || LINE_END_HYPHENS.indexOf(t.charAt(t.length() - 1)) < 0 || next == null)
        {
            return LineEnd.SPACE;
        }

        var n = next.stripLeading();
        if (n.isEmpty())
        {
            return LineEnd.SPACE;
        }
        // A soft hyphen only marks a possible break, so the word is always joined.
        if (t.charAt(t.length() - 1) == '\u00AD')
        {
            return LineEnd.JOIN;
        }

        var b = t.substring(0, t.length() - 1);
        // A hyphen alone on the line takes its word from the text before it.
        if (b.isEmpty() && before != null)
        {
            b = before;
        }
        if (b.isEmpty() || !Character.isLetterOrDigit(b.codePointBefore(b.length())))
        {
            return LineEnd.SPACE;
        }

        // An upper case, title case or digit start after the hyphen keeps it, as in "Nord-Amerika"
        // or "COVID-19".
        var c = n.codePointAt(0);
        if (!Character.isDigit(c) && !Character.isUpperCase(c) && !Character.isTitleCase(c))
        {
            if (!Character.isLetter(c) || !Character.isLowerCase(c))
            {
                return LineEnd.SPACE;
            }
            int end = 0;
            // The slash is taken in so that "und/oder" can be found in KEEP_BEFORE.
            while (end < n.length() && (Character.isLetter(n.charAt(end)) || n.charAt(end) == '/'))
            {
                end++;
            }
            // A conjunction after the hyphen means a truncated compound such as "Ein- und
            // Ausgang", where the hyphen stays with a space.
            return KEEP_BEFORE.contains(n.substring(0, end).toLowerCase(Locale.ROOT)) ? LineEnd.TRUNCATION : LineEnd.DECIDE;
        }
        return LineEnd.KEEP;
    }

    public static String joinedLineEnd(LineEnd e, String last)
    {
        var t = stripTrailing(last);
        return switch (e)
        {
            // Drops the soft hyphen; only reached for JOIN, where the trimmed text ends in one.
            case JOIN -> t.substring(0, t.length() - 1);
            case KEEP -> t;
            // The hyphen stays and the mark after it lets resolve decide later.
            case DECIDE -> t + MARK;
            default -> last;
        };
    }

    /**
     * Resolves the MARK decisions left in the pieces' texts and stores the resolved texts through the given setter.
     * <p>
     * {@code paras} holds paragraphs of pieces, {@code text} reads a piece's text and {@code setText} stores its new
     * value. The words of all paragraphs form the corpus; each mark is decided in the context of its whole
     * paragraph, and where the word is joined, the line end hyphen before the mark is removed with it.
     */
    public static <R> void resolve(List<? extends List<R>> paras, Function<R, String> text,
            BiConsumer<R, String> setText, String language)
    {
        var texts = new ArrayList<String>(paras.size());
        boolean any = false;
        for (var para : paras)
        {
            var sb = new StringBuilder();
            for (var r : para)
            {
                var s = text.apply(r);
                if (s != null)
                {
                    sb.append(s);
                }
            }
            texts.add(sb.toString());
            // Without any mark nothing is counted and no setter is called.
            any |= sb.indexOf(String.valueOf(MARK)) >= 0;
        }
        if (!any)
        {
            return;
        }

        // the corpus leaves out the words around the marks
        var hj = new HyphenJoiner(language);
        for (var s : texts)
        {
            // Words around marks are blanked so a pending decision cannot vote for itself.
            hj.count(MARKED.matcher(s).replaceAll(" "));
        }

        for (int p = 0; p < paras.size(); p++)
        {
            // paragraph context for every marked position, in order
            var full = texts.get(p);
            if (full.indexOf(MARK) < 0)
            {
                continue;
            }
            var join = new ArrayList<Boolean>();
            for (int i = full.indexOf(MARK); i >= 0; i = full.indexOf(MARK, i + 1))
            {
                // Decisions are taken in mark order over the whole paragraph, because a word may
                // span pieces; k below consumes them in the same order.
                join.add(hj.joins(full, i));
            }

            int k = 0;
            for (var r : paras.get(p))
            {
                // strip our markers, and with them the used line end hyphen
                var s = text.apply(r);
                if (s == null || s.indexOf(MARK) < 0)
                {
                    continue;
                }
                var sb = new StringBuilder(s.length());
                for (int i = 0; i < s.length(); i++)
                {
                    char c = s.charAt(i);
                    if (c != MARK)
                    {
                        sb.append(c);
                    }
                    else if (join.get(k++) && sb.length() > 0 && HYPHENS.indexOf(sb.charAt(sb.length() - 1)) >= 0)
                    {
                        sb.setLength(sb.length() - 1);
                    }
                }
                setText.accept(r, sb.toString());
            }
        }
    }

    private void count(String s)
    {
        var m = WORD.matcher(s);
        while (m.find())
        {
            String w = m.group().toLowerCase(Locale.ROOT);
            words.merge(w, 1, Integer::sum);
            total++;
            if (GERMAN.contains(w) || DUTCH.contains(w))
            {
                germanic++;
            }
        }
        // Only lower case parts after a hyphen count as pairs and tails, matching the lower case
        // case that lineEnd leaves to DECIDE.
        m = COMPOUND.matcher(s);
        while (m.find())
        {
            String[] parts = m.group().split("[-\u2010\u2011]");
            for (int i = 1; i < parts.length; i++)
            {
                if (Character.isLowerCase(parts[i].codePointAt(0)))
                {
                    String r = parts[i].toLowerCase(Locale.ROOT);
                    pairs.merge(parts[i - 1].toLowerCase(Locale.ROOT) + "-" + r, 1, Integer::sum);
                    tails.merge(r, 1, Integer::sum);
                }
            }
        }
    }

    private boolean compoundLanguage()
    {
        if (compoundLanguage == null)
        {
            compoundLanguage = language.matches("(de|nl|sv|da|nb|nn|no|fi|is|lb)(-.*)?")
                    || total >= 200 && germanic >= 0.04 * total;
        }
        return compoundLanguage;
    }

    /**
     * Whether the hyphen before a mark is a line break within one word and is to be joined.
     *
     * @param s text
     * @param m index of the mark that follows the hyphen
     * @return {@code true} if the hyphen is to be removed
     */
    public boolean joins(String s, int m)
    {
        // m - 1 is the hyphen; ls scans back over the letters before it, re forward from the mark.
        int ls = m - 1;
        while (ls > 0 && isLetter(s.charAt(ls - 1)))
        {
            ls--;
        }
        int re = m + 1;
        while (re < s.length() && isLetter(s.charAt(re)))
        {
            re++;
        }
        String l = s.substring(ls, m - 1).toLowerCase(Locale.ROOT);
        String r = s.substring(m + 1, re).toLowerCase(Locale.ROOT);
        if (l.isEmpty())
        {
            return false;
        }
        if (r.isEmpty())
        {
            // no letters follow the mark
            return true;
        }
        // Seeing the same pair hyphenated elsewhere keeps the hyphen, and this check comes before
        // the joined-word check.
        if (pairs.containsKey(l + "-" + r))
        {
            return false;
        }
        if (words.containsKey(l + r))
        {
            return true;
        }
        // A one letter part that is not already known joined keeps its hyphen.
        if (l.length() < 2 || r.length() < 2)
        {
            return false;
        }

        // a part of a longer hyphen chain keeps its hyphen when a part is a word of its own
        boolean leftChain = ls >= 2 && HYPHENS.indexOf(s.charAt(ls - 1)) >= 0 && isLetter(s.charAt(ls - 2));
        boolean rightChain = re + 1 < s.length() && HYPHENS.indexOf(s.charAt(re)) >= 0 && isLetter(s.charAt(re + 1));
        if ((leftChain || rightChain) && (words.containsKey(l) || words.containsKey(r)))
        {
            return false;
        }

        // a short left part repeated at the start of the right part keeps its hyphen
        if (l.length() <= 4 && r.startsWith(l) && (l.length() >= 3 || r.equals(l)))
        {
            return false;
        }

        // a right part often seen after a hyphen, compared to the words ending in it, keeps its hyphen
        int tail = tails.getOrDefault(r, 0);
        // E.g. a tail seen 3 times after hyphens against 40 words ending in it gives 3 >= 2, so
        // the hyphen stays.
        if (tail >= 2 && tail >= 0.05 * endingCount(r))
        {
            return false;
        }

        // outside compound languages, two parts that are words of their own and no affixes keep their hyphen
        if (!compoundLanguage() && l.length() >= 3 && r.length() >= 3
                && words.getOrDefault(l, 0) >= 2 && words.getOrDefault(r, 0) >= 1 && !isAffix(l, r))
        {
            return false;
        }

        return true;
    }

    /**
     * Whether the two word parts around the mark are attested elsewhere as a hyphenated pair.
     */
    public boolean pairAttested(String s, int m)
    {
        int ls = m - 1;
        while (ls > 0 && isLetter(s.charAt(ls - 1)))
        {
            ls--;
        }
        int re = m + 1;
        while (re < s.length() && isLetter(s.charAt(re)))
        {
            re++;
        }
        return ls < m - 1 && re > m + 1
                && pairs.containsKey(s.substring(ls, m - 1).toLowerCase(Locale.ROOT) + "-"
                        + s.substring(m + 1, re).toLowerCase(Locale.ROOT));
    }

    private int endingCount(String r)
    {
        // Cached per tail because each call walks the whole vocabulary.
        return endings.computeIfAbsent(r, k ->
        {
            int n = 0;
            for (var e : words.entrySet())
            {
                if (e.getKey().length() > k.length() && e.getKey().endsWith(k))
                {
                    n += e.getValue();
                }
            }
            return n;
        });
    }

    private boolean isAffix(String l, String r)
    {
        int starts = 0;
        int ends = 0;
        for (var w : words.keySet())
        {
            // Three longer words starting with l, or ending with r, make it an affix; the count
            // stops early once either reaches 3.
            if (w.length() > l.length() + 1 && w.startsWith(l))
            {
                starts++;
            }
            if (w.length() > r.length() + 1 && w.endsWith(r))
            {
                ends++;
            }
            if (starts >= 3 || ends >= 3)
            {
                return true;
            }
        }
        return false;
    }

    private static boolean isLetter(char c)
    {
        return Character.isLetter(c) || Character.getType(c) == Character.COMBINING_SPACING_MARK
                || Character.getType(c) == Character.NON_SPACING_MARK;
    }

    private static String stripTrailing(String s)
    {
        if (s == null)
        {
            return "";
        }
        int i = s.length();
        while (i > 0 && s.charAt(i - 1) == ' ')
        {
            i--;
        }
        return s.substring(0, i);
    }
}
