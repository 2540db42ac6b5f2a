/*
 * Rewrites a DOCX package so that the underlined blanks ending a plain body paragraph become a
 * left tab stop and a tab run, but only when the settings part turns on ulTrailSpace. The public
 * entry point checks the settings and parses paragraph styles and run defaults into a Styles
 * value. It then hands the document part to fixDocument and repacks the package only if some
 * paragraph changed. fixDocument walks the paragraphs in order, alongside precomputed table and
 * text box spans and section widths. fixParagraph decides whether a paragraph qualifies, estimates
 * text widths in twentieths of a point from font sizes and a per-character em table, and splices
 * in the tab. All XML is handled as raw text with regular expressions and index searches.
 */
package org.brarilio.tools.commons.office;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Replaces the trailing whitespace of explicitly underlined paragraphs with a
 * tab stop when {@code <w:ulTrailSpace>} is enabled in the document settings.
 */
public final class DocxTrailingUnderlineFix {

    /**
     * Part names inside the package; only DOCUMENT is ever rewritten, the others are only read.
     */
    private static final String DOCUMENT = "word/document.xml";
    private static final String SETTINGS = "word/settings.xml";
    private static final String STYLES = "word/styles.xml";
    private static final String THEME = "word/theme/theme1.xml";
    /**
     * parts larger than this are not read
     */
    private static final long MAX_DOCUMENT_BYTES = 32 * 1024 * 1024;
    private static final Pattern UL_TRAIL_SPACE = Pattern.compile("<w:ulTrailSpace(?:\\s+w:val=\"([^\"]*)\")?\\s*/>");
    private static final Pattern BALANCE =
            Pattern.compile("<w:balanceSingleByteDoubleByteWidth(?:\\s+w:val=\"([^\"]*)\")?\\s*/>");
    /**
     * Matches a w:p element whose content holds no other w:p start or end tag, so only innermost
     * paragraphs match; the \b keeps w:pPr and w:pgSz from counting as a paragraph start.
     */
    private static final Pattern PARAGRAPH = Pattern.compile("<w:p\\b[^>]*>(?:(?!<w:p\\b|</w:p>).)*</w:p>", Pattern.DOTALL);
    private static final Pattern PPR = Pattern.compile("<w:pPr>.*?</w:pPr>|<w:pPr/>", Pattern.DOTALL);
    /**
     * The start tag needs whitespace or > right after w:r, so w:rPr and w:rFonts are not taken as
     * runs; group 1 is the run content.
     */
    private static final Pattern RUN = Pattern.compile("<w:r(?:\\s[^>]*)?>(.*?)</w:r>", Pattern.DOTALL);
    private static final Pattern RPR = Pattern.compile("<w:rPr>.*?</w:rPr>", Pattern.DOTALL);
    /**
     * Group 1 is the raw, still escaped text; the self-closing form leaves group 1 null, which
     * text and keepText treat as empty.
     */
    private static final Pattern TEXT = Pattern.compile("<w:t(?:\\s[^>]*)?>([^<]*)</w:t>|<w:t\\s*/>");
    /** markup that neither draws anything nor interrupts the trailing space of a run */
    private static final Pattern OTHER_ALLOWED =
            Pattern.compile("<w:(?:proofErr|bookmarkStart|bookmarkEnd|permStart|permEnd)\\b[^>]*/>");
    private static final Pattern RUN_ALLOWED = Pattern.compile("<w:lastRenderedPageBreak/>");
    /**
     * Only a w:u that carries w:val matches, so a bare w:u counts as not underlined.
     */
    private static final Pattern UNDERLINE = Pattern.compile("<w:u\\b[^>]*?w:val=\"([^\"]*)\"");
    /**
     * Sizes are half-points, and the code multiplies them by 10 to get twentieths of a point; for
     * example, 24 is 12 pt, so one em is 240.
     */
    private static final Pattern SIZE = Pattern.compile("<w:sz\\s+w:val=\"(\\d+)\"");
    private static final Pattern HINT_EAST_ASIA = Pattern.compile("<w:rFonts\\b[^>]*w:hint=\"eastAsia\"");
    private static final Pattern RFONTS_ASCII = Pattern.compile("<w:rFonts\\b[^>]*w:ascii=\"([^\"]*)\"");
    private static final Pattern JC = Pattern.compile("<w:jc\\s+w:val=\"([^\"]*)\"");
    private static final Pattern IND = Pattern.compile("<w:ind\\b([^>]*)/>");
    private static final Pattern PSTYLE = Pattern.compile("<w:pStyle\\s+w:val=\"([^\"]*)\"");
    private static final Pattern STYLE = Pattern.compile(
            "<w:style\\b([^>]*\\bw:type=\"paragraph\"[^>]*)>(.*?)</w:style>", Pattern.DOTALL);
    private static final Pattern PAGE_SIZE = Pattern.compile("<w:pgSz\\b[^>]*\\bw:w=\"(\\d+)\"");
    /**
     * Where a tag has both left and start, whichever comes first in the tag is taken; margins may
     * be negative.
     */
    private static final Pattern MARGIN_LEFT = Pattern.compile("<w:pgMar\\b[^>]*\\bw:(?:left|start)=\"(-?\\d+)\"");
    private static final Pattern MARGIN_RIGHT = Pattern.compile("<w:pgMar\\b[^>]*\\bw:(?:right|end)=\"(-?\\d+)\"");
    /**
     * pPr children that follow w:tabs; the tab stops are inserted in front of the
     * first of them
     */
    private static final Pattern AFTER_TABS = Pattern.compile(
            "<w:(?:suppressAutoHyphens|kinsoku|wordWrap|overflowPunct|topLinePunct|autoSpaceDE|autoSpaceDN|bidi"
                    + "|adjustRightInd|snapToGrid|spacing|ind|contextualSpacing|mirrorIndents|suppressOverlap|jc"
                    + "|textDirection|textAlignment|textboxTightWrap|outlineLvl|divId|cnfStyle|rPr|sectPr|pPrChange)\\b");
    /**
     * paragraphs with fewer trailing spaces are left as they are
     */
    private static final int MIN_SPACES = 2;

    private DocxTrailingUnderlineFix() {
    }

    /**
     * @param docx input file
     * @param tempDir directory for the copy
     * @return a copy of the document with the fixed paragraphs, or {@code null}
     * if nothing had to be changed (the caller must keep using the original)
     */
    public static File fix(File docx, File tempDir) throws IOException {
        try (ZipFile zf = new ZipFile(docx)) {
            ZipEntry settings = zf.getEntry(SETTINGS);
            ZipEntry document = zf.getEntry(DOCUMENT);
            // Both the settings and the document part must exist and be within the size limit,
            // otherwise the original is kept.
            if (settings == null || document == null
                    || document.getSize() > MAX_DOCUMENT_BYTES || settings.getSize() > MAX_DOCUMENT_BYTES) {
                return null;
            }
            String settingsXml = read(zf, settings);
            Matcher ul = UL_TRAIL_SPACE.matcher(settingsXml);
            // A flag without w:val counts as on; with a value it must pass isOn, else the document
            // is left alone.
            if (!ul.find() || (ul.group(1) != null && !isOn(ul.group(1)))) {
                return null;
            }
            Matcher bal = BALANCE.matcher(settingsXml);
            // Uses the same on/off rule; when on, widthEm counts every space as half an em.
            boolean balance = bal.find() && (bal.group(1) == null || isOn(bal.group(1)));
            // A missing or oversized styles or theme part is parsed as an empty string, giving no
            // styles, size 20 and a non-CJK default font.
            Styles styles = parseStyles(
                    zf.getEntry(STYLES) != null && zf.getEntry(STYLES).getSize() <= MAX_DOCUMENT_BYTES
                            ? read(zf, zf.getEntry(STYLES)) : "",
                    zf.getEntry(THEME) != null && zf.getEntry(THEME).getSize() <= MAX_DOCUMENT_BYTES
                            ? read(zf, zf.getEntry(THEME)) : "",
                    balance);
            String fixed = fixDocument(read(zf, document), styles);
            if (fixed == null) {
                return null;
            }
            // The copy keeps the input's file name inside tempDir; Files.newOutputStream truncates
            // a file already there.
            File out = new File(tempDir, docx.getName());
            try (ZipFile src = new ZipFile(docx);
                    ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(out.toPath()))) {
                Enumeration<? extends ZipEntry> entries = src.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    // A fresh ZipEntry carries only the name, so every entry is written with the
                    // stream's default deflate method and newly computed sizes.
                    zos.putNextEntry(new ZipEntry(e.getName()));
                    if (DOCUMENT.equals(e.getName())) {
                        // Encoded as UTF-8 to match how read decoded the part.
                        zos.write(fixed.getBytes(StandardCharsets.UTF_8));
                    } else if (!e.isDirectory()) {
                        try (InputStream in = src.getInputStream(e)) {
                            in.transferTo(zos);
                        }
                    }
                    zos.closeEntry();
                }
            }
            return out;
        }
    }

    /**
     * @return the document with every eligible paragraph fixed, or {@code null}
     * if nothing had to be changed
     */
    static String fixDocument(String doc, Styles styles) {
        // Both lists are sorted by start offset, so one forward-moving index per list suffices
        // while paragraphs are visited in document order.
        List<int[]> nested = nestedRegions(doc);
        List<int[]> sections = sections(doc);
        int section = 0;
        Matcher m = PARAGRAPH.matcher(doc);
        StringBuilder sb = new StringBuilder(doc.length() + 4096);
        int pos = 0;
        int region = 0;
        boolean any = false;
        // Unchanged paragraphs are not appended here; pos marks the end of copied text, and the
        // gap is copied with the next changed paragraph or at the end.
        while (m.find()) {
            // Regions ending at or before this paragraph are passed; as regions never overlap,
            // only the next one can contain it.
            while (region < nested.size() && nested.get(region)[1] <= m.start()) {
                region++;
            }
            if (region < nested.size() && nested.get(region)[0] <= m.start()) {
                continue; // inside a table or text box - left unchanged
            }
            // A paragraph belongs to the first sectPr starting at or after its end. For example,
            // with sectPr at 500 and 9000, a paragraph ending at 700 uses the one at 9000.
            while (section < sections.size() && sections.get(section)[0] < m.end()) {
                section++;
            }
            // Past the last sectPr, or with a width that is zero (unreadable) or negative, no line
            // width is known and the paragraph is skipped.
            if (section == sections.size() || sections.get(section)[1] <= 0) {
                continue;
            }
            String p = fixParagraph(m.group(), styles, sections.get(section)[1]);
            if (p != null) {
                sb.append(doc, pos, m.start()).append(p);
                pos = m.end();
                any = true;
            }
        }
        // A null result tells the caller to keep the original package.
        if (!any) {
            return null;
        }
        return sb.append(doc, pos, doc.length()).toString();
    }

    /**
     * @return the paragraph with the trailing spaces replaced by a tab stop, or
     * {@code null} if it is not eligible. {@code textWidth} is the usable line
     * width in twentieths of a point.
     */
    static String fixParagraph(String p, Styles styles, int textWidth) {
        // open is just past the paragraph's start tag and close is the start of </w:p>, which
        // PARAGRAPH guarantees ends the string.
        int open = p.indexOf('>') + 1;
        int close = p.length() - "</w:p>".length();
        String pPr = "";
        int bodyStart = open;
        Matcher pm = PPR.matcher(p);
        // Properties count only when they begin directly after the start tag; otherwise pPr stays
        // empty and the body starts at open.
        if (pm.find(open) && pm.start() == open) {
            pPr = pm.group();
            bodyStart = pm.end();
        }
        // Paragraphs that already have tab stops, or are framed, numbered, right-to-left or end a
        // section, are not touched.
        if (pPr.contains("<w:tabs>") || pPr.contains("<w:framePr") || pPr.contains("<w:numPr>")
                || pPr.contains("<w:bidi/>") || pPr.contains("<w:sectPr")) {
            return null;
        }
        // collect the runs; only whitespace and harmless markup may sit between them
        List<int[]> runs = new ArrayList<>();
        Matcher rm = RUN.matcher(p);
        int at = bodyStart;
        // At every position the body must start a run, an allowed self-closing element or a
        // whitespace character; any other markup makes the paragraph ineligible.
        while (at < close) {
            if (rm.find(at) && rm.start() == at) {
                String inner = rm.group(1);
                // Only the first rPr is dropped; once text elements and page-break markers are
                // removed too, any non-blank leftover rejects the paragraph.
                String rest = RPR.matcher(inner).replaceFirst("");
                rest = TEXT.matcher(rest).replaceAll("");
                rest = RUN_ALLOWED.matcher(rest).replaceAll("");
                if (!rest.isBlank()) {
                    return null;
                }
                runs.add(new int[] {rm.start(), rm.end()});
                at = rm.end();
            } else {
                Matcher om = OTHER_ALLOWED.matcher(p);
                if (om.find(at) && om.start() == at) {
                    at = om.end();
                } else if (Character.isWhitespace(p.charAt(at))) {
                    at++;
                } else {
                    return null;
                }
            }
        }
        if (runs.isEmpty()) {
            return null;
        }
        // count the trailing blanks of the last runs
        int spaces = 0;
        // first is the earliest run in the trailing stretch made wholly of spaces, or runs.size()
        // if none; splitRun and splitKeep mark a run whose text ends in spaces after other
        // characters, and how many of its characters stay.
        int first = runs.size();
        int splitRun = -1;
        int splitKeep = 0;
        // Example: underlined runs "Name", "   ", "  " give spaces 5 and first 1 with no split;
        // one run "Name   " gives spaces 3, splitRun 0 and splitKeep 4.
        for (int i = runs.size() - 1; i >= 0; i--) {
            String run = p.substring(runs.get(i)[0], runs.get(i)[1]);
            String text = text(run);
            // An empty run stops the scan once blanks were found; an empty last run rejects the
            // paragraph.
            if (text.isEmpty()) {
                if (spaces == 0) {
                    return null; // run without text at the end of the paragraph
                }
                break;
            }
            // A run that is not underlined stops the count; if it is the last run, spaces stays 0
            // and the MIN_SPACES check rejects.
            if (!underlined(run)) {
                break;
            }
            int keep = text.length();
            // Only U+0020 counts as a trailing blank; an escaped entity has become '_' and ends
            // the blanks.
            while (keep > 0 && text.charAt(keep - 1) == ' ') {
                keep--;
            }
            spaces += text.length() - keep;
            if (keep > 0) {
                // the trailing spaces start inside this run
                if (keep < text.length()) {
                    splitRun = i;
                    splitKeep = keep;
                }
                break;
            }
            first = i;
        }
        if (spaces < MIN_SPACES) {
            return null;
        }
        // Without pStyle the default paragraph style applies, which may still be null.
        String styleId = match(PSTYLE, pPr);
        if (styleId == null) {
            styleId = styles.defaultId();
        }
        // inherited direct formatting, most direct source wins per property
        String jc = match(JC, pPr);
        String ind = match(IND, pPr);
        Integer paraSize = null;
        // The basedOn chain is followed for at most 10 steps, which also ends cycles; an unknown
        // id ends it. Values from pPr win, then the nearest style. A tab stop anywhere in the
        // chain rejects the paragraph.
        for (int depth = 0; styleId != null && depth < 10; depth++) {
            ParaStyle s = styles.byId().get(styleId);
            if (s == null) {
                break;
            }
            if (s.tabs()) {
                return null;
            }
            jc = jc != null ? jc : s.jc();
            ind = ind != null ? ind : s.ind();
            paraSize = paraSize != null ? paraSize : s.size();
            styleId = s.basedOn();
        }
        // Only left, start or justified alignment, or none at all, is handled.
        if (jc != null && !jc.equals("left") && !jc.equals("start") && !jc.equals("both")) {
            return null;
        }
        int defaultSize = paraSize != null ? paraSize : styles.defaultSize();
        // x runs along the line in twentieths of a point from the left text edge; right is the
        // line end after the right indent.
        double x = 0.0;
        double right = textWidth;
        // size of the first run, used for a first line indent given in characters
        int firstSize = size(p.substring(runs.get(0)[0], runs.get(0)[1]), defaultSize);
        if (ind != null) {
            // w:left wins over w:start and w:right over w:end; values that are not integers count
            // as 0.
            x += attr(ind, "left", attr(ind, "start", 0));
            right -= attr(ind, "right", attr(ind, "end", 0));
            // firstLineChars is in hundredths of a character and, when non-zero, overrides
            // firstLine and hanging. Example: 200 with a first run of size 24 adds 200/100*24*10 =
            // 480.
            int firstLineChars = attr(ind, "firstLineChars", Integer.MIN_VALUE);
            if (firstLineChars != Integer.MIN_VALUE && firstLineChars != 0) {
                x += firstLineChars / 100.0 * firstSize * 10;
            } else {
                x += attr(ind, "firstLine", 0) - attr(ind, "hanging", 0);
            }
        }
        // lead ends as the x after the last character kept before the tab; if every run is blank
        // it stays at the indent.
        double lead = x;
        for (int r = 0; r < runs.size(); r++) {
            String run = p.substring(runs.get(r)[0], runs.get(r)[1]);
            String text = text(run);
            int size = size(run, defaultSize);
            boolean eastAsia = eastAsian(run, styles.defaultLatinCjk());
            for (int k = 0; k < text.length(); k++) {
                // Every character is measured, blanks included, and line wrapping is ignored.
                // Example: a Latin run of size 24, "Name" plus six spaces, without balancing:
                // letters 4*0.5*240 = 480, spaces 6*0.25*240 = 360, so lead 480 and x 840.
                x += widthEm(text.charAt(k), eastAsia, styles.balance()) * size * 10;
                if (r < first && !(r == splitRun && k >= splitKeep)) {
                    lead = x; // end of the text that stays in front of the tab
                }
            }
        }
        // The stop lies at the end of the blanks, but at least 20 (one point) inside the right
        // edge. The paragraph is rejected if the kept text already reaches the edge, or if the gap
        // is under one em of the space run's size. Continuing the example with right 8306: end
        // 840, and the gap of 360 exceeds 240.
        double end = Math.min(x, right - 20);
        int spaceSize = size(p.substring(runs.get(splitRun >= 0 ? splitRun : first)[0],
                runs.get(splitRun >= 0 ? splitRun : first)[1]), defaultSize);
        if (lead >= right || end - lead < spaceSize * 10) {
            return null;
        }
        // The space run is the split run if any, else the first all-blank run; copying its rPr
        // keeps the tab underlined.
        String spaceRun = p.substring(runs.get(splitRun >= 0 ? splitRun : first)[0],
                runs.get(splitRun >= 0 ? splitRun : first)[1]);
        // the tab run takes the run properties of the space run
        Matcher rpr = RPR.matcher(spaceRun);
        String tabRun = "<w:r>" + (rpr.find() ? rpr.group() : "") + "<w:tab/></w:r>";
        StringBuilder sb = new StringBuilder(p.length() + 128);
        // The position is rounded to whole twentieths of a point.
        String tabs = "<w:tabs><w:tab w:val=\"left\" w:pos=\"" + Math.round(end) + "\"/></w:tabs>";
        sb.append(p, 0, open);
        // Missing or empty properties become a pPr holding only the tabs.
        if (pPr.isEmpty()) {
            sb.append("<w:pPr>").append(tabs).append("</w:pPr>");
        } else if (pPr.equals("<w:pPr/>")) {
            sb.append("<w:pPr>").append(tabs).append("</w:pPr>");
        } else {
            Matcher after = AFTER_TABS.matcher(pPr);
            // Without any listed property, the tabs go right before </w:pPr>.
            int insert = after.find() ? after.start() : pPr.length() - "</w:pPr>".length();
            sb.append(pPr, 0, insert).append(tabs).append(pPr, insert, pPr.length());
        }
        // Everything from bodyStart to the space run is kept; from there to the end of the last
        // run, including allowed markup between blank runs, is replaced by the shortened split
        // run, if any, and the tab run.
        int cut = splitRun >= 0 ? runs.get(splitRun)[0] : runs.get(first)[0];
        sb.append(p, bodyStart, cut);
        if (splitRun >= 0) {
            sb.append(keepText(spaceRun, splitKeep));
        }
        sb.append(tabRun);
        // markup behind the last run stays in place
        int lastRunEnd = runs.get(runs.size() - 1)[1];
        sb.append(p, lastRunEnd, p.length());
        return sb.toString();
    }

    /**
     * @return {@code run} with its text cut after {@code keep} characters
     */
    private static String keepText(String run, int keep) {
        // Each text element is rewritten with only xml:space="preserve", and those after the first
        // keep characters end up empty. Example: texts "ab" and "cd  " with keep 3 give "ab" and
        // "c".
        Matcher t = TEXT.matcher(run);
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        int left = keep;
        while (t.find()) {
            String text = t.group(1) != null ? t.group(1) : "";
            // Counting each entity as one character matches text(), so keep lines up with the
            // counts in fixParagraph.
            int len = unescapedLength(text);
            String kept = left >= len ? text : cutEscaped(text, left);
            left = Math.max(0, left - len);
            sb.append(run, pos, t.start())
                    .append("<w:t xml:space=\"preserve\">").append(kept).append("</w:t>");
            pos = t.end();
        }
        return sb.append(run, pos, run.length()).toString();
    }

    /**
     * Estimated advance of one UTF-16 char in ems of the run's size. A space is a quarter em in a
     * non-East-Asian run without balancing, else half an em. Ideographic space and the listed CJK,
     * Hangul and full-width ranges take a full em, and everything else takes half an em.
     */
    static double widthEm(char c, boolean eastAsianRun, boolean balance) {
        if (c == ' ') {
            return !eastAsianRun && !balance ? 0.25 : 0.5;
        }
        if (c == '\u3000' || c >= 0x1100 && (c <= 0x11ff || c >= 0x2e80 && c <= 0xa4cf
                || c >= 0xac00 && c <= 0xd7af || c >= 0xf900 && c <= 0xfaff || c >= 0xfe30 && c <= 0xfe4f
                || c >= 0xff00 && c <= 0xff60 || c >= 0xffe0 && c <= 0xffe6)
                || Character.isSurrogate(c)) {
            // a surrogate pair counts as one full-width character
            return Character.isLowSurrogate(c) ? 0.0 : 1.0;
        }
        return 0.5;
    }

    /**
     * An eastAsia hint anywhere in the run wins; else the run's first w:ascii font decides, and
     * without one the document default applies.
     */
    private static boolean eastAsian(String run, boolean defaultLatinCjk) {
        if (HINT_EAST_ASIA.matcher(run).find()) {
            return true;
        }
        String ascii = match(RFONTS_ASCII, run);
        return ascii == null ? defaultLatinCjk : cjkFont(ascii);
    }

    /**
     * @return {@code true} if the font name looks like that of a CJK font
     */
    static boolean cjkFont(String ascii) {
        // Any non-ASCII character in the name counts as CJK; otherwise the lower-cased name is
        // checked against a fixed list of name parts.
        for (int i = 0; i < ascii.length(); i++) {
            if (ascii.charAt(i) > 0x7F) {
                return true;
            }
        }
        String lower = ascii.toLowerCase();
        return lower.startsWith("sim") || lower.startsWith("nsim") || lower.contains("song")
                || lower.contains("kai") || lower.contains("hei") || lower.contains("fang")
                || lower.contains("ming") || lower.contains("gothic") || lower.contains("mincho")
                || lower.contains("batang") || lower.contains("gulim") || lower.contains("dotum");
    }

    /**
     * Only the run's first rPr is checked; without one the run is not underlined, and w:val none
     * switches underline off.
     */
    private static boolean underlined(String run) {
        Matcher rpr = RPR.matcher(run);
        if (!rpr.find()) {
            return false;
        }
        Matcher u = UNDERLINE.matcher(rpr.group());
        return u.find() && !"none".equals(u.group(1));
    }

    /**
     * Only a w:sz in the first rPr counts; otherwise the paragraph style's size or the document
     * default passed in applies.
     */
    private static int size(String run, int defaultSize) {
        Matcher rpr = RPR.matcher(run);
        if (rpr.find()) {
            Matcher s = SIZE.matcher(rpr.group());
            if (s.find()) {
                return Integer.parseInt(s.group(1));
            }
        }
        return defaultSize;
    }

    /**
     * Text elements are joined in order, each escape sequence becoming '_', so lengths and widths
     * count it as one character.
     */
    private static String text(String run) {
        // every entity counts as a single character
        Matcher t = TEXT.matcher(run);
        StringBuilder sb = new StringBuilder();
        while (t.find()) {
            if (t.group(1) != null) {
                sb.append(t.group(1).replaceAll("&[^;]*;", "_"));
            }
        }
        return sb.toString();
    }

    /**
     * @return the length of the text with every escape sequence counted as a single
     * character
     */
    private static int unescapedLength(String text) {
        return text.replaceAll("&[^;]*;", "_").length();
    }

    /**
     * @return the first {@code n} characters of {@code text} as needed for a text
     * element: an escape sequence is never split, a malformed ampersand counts as a
     * single character
     */
    private static String cutEscaped(String text, int n) {
        int i = 0;
        for (int count = 0; i < text.length() && count < n; count++) {
            // An escape sequence is copied whole. For example, "a&amp;b" with n 2 gives "a&amp;".
            if (text.charAt(i) == '&') {
                int semi = text.indexOf(';', i);
                i = semi < 0 ? i + 1 : semi + 1;
            } else {
                i++;
            }
        }
        return text.substring(0, i);
    }

    /**
     * @return {start, width} of the text area of every section; the sectPr in the
     * last paragraph of a section is the one defining it
     */
    private static List<int[]> sections(String doc) {
        List<int[]> out = new ArrayList<>();
        int s = doc.indexOf("<w:sectPr");
        while (s >= 0) {
            int e = doc.indexOf("</w:sectPr>", s);
            // Without a closing tag, at most 4096 characters after the start are searched for page
            // size and margins.
            String sect = doc.substring(s, e < 0 ? Math.min(doc.length(), s + 4096) : e);
            String w = match(PAGE_SIZE, sect);
            String l = match(MARGIN_LEFT, sect);
            String r = match(MARGIN_RIGHT, sect);
            // Page width minus both margins, or 0 if any value is missing. Example: 11906 - 1800 -
            // 1800 = 8306.
            int width = w == null || l == null || r == null ? 0
                    : Integer.parseInt(w) - Integer.parseInt(l) - Integer.parseInt(r);
            out.add(new int[] {s, width});
            // The search resumes after the closing tag, or one character on when there is none.
            s = doc.indexOf("<w:sectPr", e < 0 ? s + 1 : e);
        }
        return out;
    }

    /**
     * @return {start, end} of every outermost table and text box
     */
    private static List<int[]> nestedRegions(String doc) {
        List<int[]> out = new ArrayList<>();
        // Tables and text box contents share one depth counter, so any nesting of the two stays
        // inside one outermost region.
        Matcher m = Pattern.compile("<(/?)w:(tbl|txbxContent)\\b[^>]*>").matcher(doc);
        int depth = 0;
        int start = 0;
        while (m.find()) {
            if (m.group(1).isEmpty()) {
                if (depth++ == 0) {
                    start = m.start();
                }
            } else if (depth > 0 && --depth == 0) {
                out.add(new int[] {start, m.end()});
            }
        }
        // an unclosed region extends to the end of the document
        if (depth > 0) {
            out.add(new int[] {start, doc.length()});
        }
        return out;
    }

    /**
     * Sizes are half-points; defaultLatinCjk tells whether the document's default ASCII font looks
     * CJK, and balance is the settings flag.
     */
    record Styles(Map<String, ParaStyle> byId, String defaultId, int defaultSize, boolean defaultLatinCjk,
            boolean balance) {
    }

    /**
     * ind holds the raw attribute text of w:ind, size comes from the style's rPr, and tabs tells
     * whether the style body has tab stops.
     */
    private record ParaStyle(String basedOn, String ind, Integer size, String jc, boolean tabs) {
    }

    /**
     * @return the paragraph styles and run defaults of the styles part
     */
    static Styles parseStyles(String xml, String theme, boolean balance) {
        // Only paragraph styles are kept; a repeated id replaces the earlier entry, and among
        // several defaults the last wins.
        Map<String, ParaStyle> byId = new HashMap<>();
        String defaultId = null;
        Matcher m = STYLE.matcher(xml);
        while (m.find()) {
            String head = m.group(1);
            String body = m.group(2);
            String id = attrValue(head, "w:styleId");
            if (id == null) {
                continue;
            }
            if ("1".equals(attrValue(head, "w:default")) || "true".equals(attrValue(head, "w:default"))) {
                defaultId = id;
            }
            Matcher based = Pattern.compile("<w:basedOn\\s+w:val=\"([^\"]*)\"").matcher(body);
            Matcher rpr = RPR.matcher(body);
            Integer size = null;
            if (rpr.find()) {
                String s = match(SIZE, rpr.group());
                size = s == null ? null : Integer.valueOf(s);
            }
            byId.put(id, new ParaStyle(based.find() ? based.group(1) : null,
                    match(IND, body), size, match(JC, body), body.contains("<w:tabs>")));
        }
        // 20 half-points (10 pt) applies when rPrDefault has no w:sz.
        int defaultSize = 20;
        Matcher rprDefault = Pattern.compile("<w:rPrDefault>.*?</w:rPrDefault>", Pattern.DOTALL).matcher(xml);
        if (rprDefault.find()) {
            String s = match(SIZE, rprDefault.group());
            if (s != null) {
                defaultSize = Integer.parseInt(s);
            }
        }
        boolean defaultLatinCjk = false;
        // find(0) resets the matcher so the same rPrDefault is found again.
        if (rprDefault.find(0)) {
            String rFonts = match(Pattern.compile("(<w:rFonts\\b[^>]*>)"), rprDefault.group());
            if (rFonts != null) {
                String ascii = attrValue(rFonts, "w:ascii");
                String asciiTheme = attrValue(rFonts, "w:asciiTheme");
                // An explicit w:ascii font wins over asciiTheme; a theme reference picks the major
                // or minor Latin typeface in the theme part, and with no match the default stays
                // non-CJK.
                if (ascii != null) {
                    defaultLatinCjk = cjkFont(ascii);
                } else if (asciiTheme != null) {
                    Matcher themeFont = Pattern.compile("<a:" + (asciiTheme.startsWith("major") ? "major" : "minor")
                            + "Font>\\s*<a:latin\\s+typeface=\"([^\"]*)\"").matcher(theme);
                    defaultLatinCjk = themeFont.find() && cjkFont(themeFont.group(1));
                }
            }
        }
        return new Styles(byId, defaultId, defaultSize, defaultLatinCjk, balance);
    }

    private static String attrValue(String tag, String name) {
        // Returns the first value of that attribute, or null; the name is quoted so it matches
        // literally.
        Matcher a = Pattern.compile("\\b" + Pattern.quote(name) + "=\"([^\"]*)\"").matcher(tag);
        return a.find() ? a.group(1) : null;
    }

    private static int attr(String attrs, String name, int dflt) {
        // The name gets the w: prefix; a missing value or one that is not an integer yields dflt.
        String v = attrValue(attrs, "w:" + name);
        if (v == null) {
            return dflt;
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String match(Pattern p, String s) {
        Matcher m = p.matcher(s);
        // Returns group 1 of the first match, or null.
        return m.find() ? m.group(1) : null;
    }

    private static boolean isOn(String v) {
        // Any other value, such as 0, false or off, counts as off.
        return v.equals("1") || v.equals("true") || v.equals("on");
    }

    private static String read(ZipFile zf, ZipEntry e) throws IOException {
        try (InputStream in = zf.getInputStream(e)) {
            // The whole entry is held in memory and decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
