/*
 * Decides, code point by code point, whether a character is ignorable or a shaping control, and
 * uses the first test to find and remove ignorable characters in a string. contains scans by code
 * point, and strip calls it first, so null or a string with nothing to remove is returned as the
 * same reference without copying.
 */
package org.brarilio.tools.commons.text;

/**
 * Recognition of the invisible characters a text extraction can contain between the letters of a word without
 * marking a word gap.
 */
public final class IgnorableChars
{
    private IgnorableChars()
    {
    }

    /**
     * True only for the listed single values and inclusive ranges, so any other code point,
     * including every one before the soft hyphen, is not ignorable.
     */
    public static boolean isDefaultIgnorable(int cp)
    {
        if (cp < 0x00AD) // nothing below the soft hyphen is ignorable
        {
            return false;
        }
        return cp == 0x00AD
                || cp == 0x034F
                || cp == 0x061C
                || cp == 0x115F
                || cp == 0x1160
                || cp == 0x17B4
                || cp == 0x17B5
                || cp >= 0x180B && cp <= 0x180F
                || cp >= 0x200B && cp <= 0x200F
                || cp >= 0x202A && cp <= 0x202E
                || cp >= 0x2060 && cp <= 0x206F
                || cp == 0x3164
                || cp == 0xFFA0
                || cp >= 0xFE00 && cp <= 0xFE0F
                || cp == 0xFEFF
                || cp >= 0xFFF0 && cp <= 0xFFF8
                || cp >= 0x1BCA0 && cp <= 0x1BCA3
                || cp >= 0x1D173 && cp <= 0x1D17A
                || cp >= 0xE0000 && cp <= 0xE0FFF;
    }

    /**
     * Joiners, the combining grapheme joiner and the variation selectors, which steer shaping.
     */
    public static boolean isShapingControl(int cp)
    {
        // Every value accepted here also lies in a range of isDefaultIgnorable, so strip removes
        // these as well.
        return cp == 0x200C
                || cp == 0x200D
                || cp == 0x034F
                || cp >= 0xFE00 && cp <= 0xFE0F
                || cp >= 0x180B && cp <= 0x180D
                || cp == 0x180F
                || cp >= 0xE0100 && cp <= 0xE01EF;
    }

    public static boolean contains(String text)
    {
        if (text == null)
        {
            return false;
        }
        for (int i = 0; i < text.length(); )
        {
            int cp = text.codePointAt(i);
            if (isDefaultIgnorable(cp))
            {
                return true;
            }
            // Stepping by the char count tests a surrogate pair as one code point, which the
            // supplementary ranges need.
            i += Character.charCount(cp);
        }
        return false;
    }

    public static String strip(String text)
    {
        if (!contains(text))
        {
            return text;
        }
        var sb = new StringBuilder(text.length());
        text.codePoints().filter(cp -> !isDefaultIgnorable(cp)).forEach(sb::appendCodePoint);
        return sb.toString();
    }
}
