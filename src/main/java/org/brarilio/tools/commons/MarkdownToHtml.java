/*
 * Converts Markdown text into an HTML fragment, or into a complete styled HTML page, by running a
 * fixed sequence of regex string passes in convert. Early passes swap raw HTML blocks, code and
 * backslash escapes for placeholder tokens. Their contents go into a per-call list, so later
 * passes cannot rewrite them, and resolvePlaceholders puts them back near the end. Link, title and
 * footnote definitions are first pulled out into maps that processInline reads. Block passes
 * (headings, rules, quotes, tables, definition lists, lists) run before inline formatting and
 * paragraph wrapping, and heading ids are assigned last on the finished HTML. convertToHtmlPage
 * wraps the fragment with a head built from HtmlPageOptions, and main applies it to a file.
 */
package org.brarilio.tools.commons;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Markdown to HTML/CSS converter.
 * Supports tables, task lists, strikethrough, autolinks, footnotes,
 * definition lists, fenced code blocks, etc.
 */
public class MarkdownToHtml {

    // -----------------------------------------------------------------------
    // Regex patterns
    // -----------------------------------------------------------------------

    // Private Use Area chars used to mark placeholders
    private static final char   PH_START = '\uE000';
    /**
     * A placeholder token is PH_START, the decimal index into the store list, PH_SEP, then PH_END.
     * These Private Use Area characters keep the index digits apart from the surrounding text.
     */
    private static final char   PH_SEP   = '\uE001';
    private static final char   PH_END   = '\uE002';

    /**
     * The (?s) flag lets a comment span lines, and the reluctant .*? ends each match at the first
     * "-->", so text between two separate comments is kept.
     */
    private static final Pattern RE_HTML_COMMENT  = Pattern.compile("(?s)<!--.*?-->");
    /**
     * Matches a whole "[label]: url" line with an optional title in double quotes (group 3) or
     * single quotes (group 4). For example, [home]: /index.html "Start" gives label home, url
     * /index.html and title Start.
     */
    private static final Pattern RE_LINK_DEF      = Pattern.compile(
            "(?m)^\\[([^\\]]+)\\]:\\s*(\\S+)(?:\\s+\"([^\"]*)\"|\\s+'([^']*)')?\\s*$");
    /**
     * A footnote definition is a single line "[^key]: text", and only the rest of that line
     * becomes the note text.
     */
    private static final Pattern RE_FOOTNOTE_DEF  = Pattern.compile(
            "(?m)^\\[\\^([^\\]]+)\\]:\\s*(.+)$");
    // Raw HTML block: line must START with the tag
    private static final Pattern RE_HTML_BLOCK    = Pattern.compile(
            "(?ms)^(<(div|section|article|header|footer|nav|aside|main|" +
            "table|thead|tbody|tr|th|td|ul|ol|li|dl|dt|dd|figure|figcaption|" +
            "blockquote|pre|p|h[1-6]|form|fieldset|details|summary|" +
            "script|style)[^>]*>" +
            "[\\s\\S]*?</\\2>)[ \\t]*$");
    /**
     * Group 1 is the fence indent, group 2 the fence of three or more backticks or tildes, group 3
     * an optional language word and group 4 the body. The closing line must repeat the identical
     * fence string through \2, followed only by spaces or tabs.
     */
    private static final Pattern RE_FENCED_CODE   = Pattern.compile(
            "(?ms)^([ ]*)([`~]{3,})(\\w*)[ \\t]*\\n(.*?)^[ ]*\\2[ \\t]*$");
    /**
     * Matches a run of consecutive lines that begin with four spaces. Tabs were already expanded
     * to four spaces, so tab-indented lines also qualify.
     */
    private static final Pattern RE_INDENTED_CODE = Pattern.compile(
            "(?m)((?:^    .+$\\n?)+)");
    /**
     * The nested lookbehind rejects a backtick preceded by one backslash but accepts one preceded
     * by two. This pass runs before RE_INLINE_CODE1, so ``x`` becomes a single code span.
     * Otherwise the inner `x` would match alone and leave the outer backticks behind.
     */
    private static final Pattern RE_INLINE_CODE2  = Pattern.compile("(?<!(?<!\\\\)\\\\)``([^`]+)``");
    /**
     * A single-backtick span cannot contain a backtick or a newline, so it never crosses lines.
     */
    private static final Pattern RE_INLINE_CODE1  = Pattern.compile("(?<!(?<!\\\\)\\\\)`([^`\\n]+)`");
    /**
     * Needs a non-empty text line directly above the underline. A row of "=" after a blank line is
     * therefore not a heading.
     */
    private static final Pattern RE_SETEXT_H1     = Pattern.compile("(?m)^(.+)\\n={3,}[ \\t]*$");
    /**
     * Runs before RE_HR, so "Title" followed by "---" becomes an h2. A "---" preceded by a blank
     * line is left for the horizontal-rule pass.
     */
    private static final Pattern RE_SETEXT_H2     = Pattern.compile("(?m)^(.+)\\n-{3,}[ \\t]*$");
    // HR: line contains only -, * or _ (3+ chars, spaces allowed between)
    private static final Pattern RE_HR            = Pattern.compile("(?m)^[ ]{0,3}([-*_])(?:[ \\t]*\\1){2,}[ \\t]*$");
    // Blockquote: all > lines as a group, stripped once, then re-processed recursively
    private static final Pattern RE_BLOCKQUOTE    = Pattern.compile("(?ms)((?:^>[ \\t]?[^\\n]*\\n?)+)");
    /**
     * A table needs a header row that starts and ends with a pipe, then a separator row made only
     * of spaces, colons, dashes and pipes, then zero or more pipe-bounded body rows.
     */
    private static final Pattern RE_TABLE         = Pattern.compile(
            "(?m)^(\\|.+\\|)[ \\t]*\\n(\\|[ :\\-|]+\\|)[ \\t]*\\n((?:\\|.+\\|[ \\t]*\\n?)*)");
    /**
     * The term line must not start with a colon or whitespace, and it is followed by one or more
     * lines of the form ": definition", for example "Term", ": first", ": second".
     */
    private static final Pattern RE_DEF_LIST      = Pattern.compile(
            "(?m)^([^:\\n\\s].+)\\n((?:[ \\t]*:[ \\t].+\\n?)+)");
    // List item: captures indent spaces and marker separately
    private static final Pattern RE_UL_ITEM_PARSE = Pattern.compile("^([ ]{0,3})([-*+]) (.*)");
    /**
     * Allows up to three spaces of indent, then digits, a dot and one space. Group 2 keeps the
     * number, which is used for the start attribute.
     */
    private static final Pattern RE_OL_ITEM_PARSE = Pattern.compile("^([ ]{0,3})(\\d+)\\. (.*)");
    /**
     * The URL part excludes quotes and ")" and is reluctant, so the whitespace before the quoted
     * title splits it from the URL. This pass runs before RE_IMG, which would otherwise take the
     * title into src.
     */
    private static final Pattern RE_IMG_TITLE     = Pattern.compile("!\\[([^\\]]*)\\]\\(([^)\"]+?)\\s+\"([^\"]+)\"\\)");
    /**
     * Only images that have no quoted title are left for this pattern once the titled form has
     * been replaced.
     */
    private static final Pattern RE_IMG           = Pattern.compile("!\\[([^\\]]*)\\]\\(([^)]+)\\)");
    /**
     * Matches the reference form ![alt][label]. An empty label means the alt text is looked up as
     * the label.
     */
    private static final Pattern RE_IMG_REF       = Pattern.compile("!\\[([^\\]]*)\\]\\[([^\\]]*)\\]");
    /**
     * This is the link counterpart of RE_IMG_TITLE. It runs after the image passes, so the "!"
     * form has already become an img tag.
     */
    private static final Pattern RE_LINK_TITLE    = Pattern.compile("\\[([^\\]]+)\\]\\(([^)\"]+?)\\s+\"([^\"]+)\"\\)");
    private static final Pattern RE_LINK          = Pattern.compile("\\[([^\\]]+)\\]\\(([^)]+)\\)");
    /**
     * Matches [text][label], and [text][] looks up the text itself as the label.
     */
    private static final Pattern RE_LINK_REF      = Pattern.compile("\\[([^\\]]+)\\]\\[([^\\]]*)\\]");
    private static final Pattern RE_FOOTNOTE_REF  = Pattern.compile("\\[\\^([^\\]]+)\\]");
    /**
     * Rebuilds the token shape produced by ph(), with the index captured in group 1 for lookup in
     * the store.
     */
    private static final Pattern RE_PLACEHOLDER   = Pattern.compile(
            Pattern.quote(String.valueOf(PH_START)) + "(\\d+)"
            + Pattern.quote(String.valueOf(PH_SEP)) + Pattern.quote(String.valueOf(PH_END)));
    /**
     * Only a backslash followed by one of these characters is treated as an escape. Any other
     * backslash is left in the text as is.
     */
    private static final String  ESCAPABLE        = "\\`*_{}[]<>()#+-.!|~^=";

    // -----------------------------------------------------------------------
    // Public API
    // -----------------------------------------------------------------------

    public static String convert(String markdown) {
        // Null or empty input returns an empty string before any pass runs.
        if (markdown == null || markdown.isEmpty()) return "";
        // All state for one conversion lives in these locals. The static fields hold only compiled
        // patterns and constants, so separate calls do not share data.
        List<String>            ph        = new ArrayList<>();
        // Keys are lowercased labels, which makes reference lookups case-insensitive.
        Map<String, String>     linkRefs  = new HashMap<>();
        Map<String, String>     linkTitles = new HashMap<>();
        // Insertion order is kept because appendFootnotes lists the notes in the order they were
        // first defined.
        Map<String, String>     footnotes = new LinkedHashMap<>();

        String t = markdown;
        // Line endings are normalised first because every later pattern relies on "\n" and (?m)^.
        // Tabs become four spaces so that indent checks only have to count spaces.
        t = t.replace("\r\n", "\n").replace("\r", "\n").replace("\t", "    ");
        // Comments are stripped before definitions are extracted, so a definition inside a comment
        // is ignored.
        t = RE_HTML_COMMENT.matcher(t).replaceAll("");
        // Definition lines are removed before the block passes so they never turn into paragraphs.
        // Each one leaves an empty line behind.
        t = extractLinkDefs(t, linkRefs, linkTitles);
        t = extractFootnoteDefs(t, footnotes);
        // HTML blocks are hidden first, so code markers inside them stay untouched. Fenced code
        // goes before inline code so fence backticks cannot pair up as spans. Escapes go after
        // code so backslashes inside code stay literal.
        t = protectHtmlBlocks(t, ph);
        t = protectFencedCode(t, ph);
        t = protectInlineCode(t, ph);
        t = protectEscapes(t, ph);
        // Setext headings run before ATX headings and horizontal rules because a dash underline
        // would otherwise be read as a rule.
        t = processSetext(t);
        t = processHeadings(t);
        t = processHorizontalRules(t);
        // A blockquote only wraps its stripped text in place. The later table, list, inline and
        // paragraph passes then format the quoted content along with everything else.
        t = processBlockquotes(t);
        t = processTables(t);
        t = processDefinitionLists(t);
        t = processLists(t);
        // Indented code runs after lists, so four-space continuation lines inside list items are
        // taken by the list pass first. Only indented runs still left over become code blocks.
        t = protectIndentedCode(t, ph);
        t = processInline(t, linkRefs, linkTitles, footnotes);
        // Paragraph wrapping comes after inline formatting, and it needs the store to decide
        // whether a block that starts with a placeholder is block-level.
        t = processParagraphs(t, ph);
        // The footnote section is appended after paragraph wrapping, so it is never wrapped in a p
        // element.
        t = appendFootnotes(t, footnotes);
        // Placeholders are restored only after every regex pass, so protected HTML and code reach
        // the output exactly as stored.
        t = resolvePlaceholders(t, ph);
        // Ids are assigned last, so they also cover raw-HTML headings restored from placeholders,
        // as long as those tags have no attributes or only an id.
        t = assignHeadingIds(t);
        return t.trim();
    }

    /**
     * Renders with default options: English language tag, blue accent, A4 margins and no web
     * fonts.
     */
    public static String convertToHtmlPage(String markdown) {
        return convertToHtmlPage(markdown, new HtmlPageOptions());
    }

    public static String convertToHtmlPage(String markdown, HtmlPageOptions options) {
        // A null options object is treated the same as the defaults.
        if (options == null) options = new HtmlPageOptions();
        String body  = convert(markdown);
        // An explicit title wins. Otherwise the first heading of the raw Markdown is used, and
        // "Document" if there is none.
        String title = options.title != null ? options.title : extractFirstHeading(markdown);
        StringBuilder sb = new StringBuilder(8192);
        sb.append("<!DOCTYPE html>\n");
        // The language code is attribute-escaped, but the title on the next lines is fully
        // HTML-escaped.
        sb.append("<html lang=\"").append(escapeAttr(options.lang)).append("\">\n");
        sb.append("<head>\n  <meta charset=\"UTF-8\">\n  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n");
        sb.append("  <title>").append(escapeHtml(title)).append("</title>\n");
        appendStyles(sb, options);
        sb.append("</head>\n<body>\n<article class=\"markdown-body\">\n");
        // The converted body is inserted as produced, without further escaping.
        sb.append(body).append("\n");
        sb.append("</article>\n</body>\n</html>\n");
        return sb.toString();
    }

    // -----------------------------------------------------------------------
    // Options
    // -----------------------------------------------------------------------

    public static class HtmlPageOptions {
        /**
         * A null title makes convertToHtmlPage derive the title from the first level-one heading.
         */
        public String  title         = null;
        public String  lang          = "en";
        /**
         * Two hex digits are appended to this value to build the translucent --accent-bg and
         * --accent-dim colours. It must therefore be a six-digit hex colour for those variables to
         * stay valid CSS.
         */
        public String  accentColor   = "#2563eb";
        /**
         * This value and the size and margin fields below are copied verbatim into the CSS, so
         * each must be a valid CSS value.
         */
        public String  fontSize      = "11pt";
        public String  maxWidth      = "21cm";
        public String  marginTop     = "1.5cm";
        public String  marginBottom  = "1.5cm";
        public String  marginLeft    = "1.5cm";
        public String  marginRight   = "1.5cm";
        public String  lineHeight    = "1.5";
        /**
         * When true, stylesheet links are emitted and the font stacks start with the web fonts.
         * When false, only locally installed fonts are named.
         */
        public boolean useGoogleFonts= false;
    }

    // -----------------------------------------------------------------------
    // CSS
    // -----------------------------------------------------------------------

    private static void appendStyles(StringBuilder sb, HtmlPageOptions o) {
        // One flag picks all three font stacks. Each stack ends with generic fallbacks, so text
        // still renders if the web fonts fail to load.
        String fontBody = o.useGoogleFonts
                ? "'Source Serif 4', Georgia, serif"
                : "Georgia, 'Times New Roman', serif";
        String fontCode = o.useGoogleFonts
                ? "'JetBrains Mono', 'Courier New', monospace"
                : "'Courier New', Courier, monospace";
        String fontSans = o.useGoogleFonts
                ? "'Inter', system-ui, sans-serif"
                : "system-ui, -apple-system, sans-serif";

        // The font link tags go into the head before the style element, so the font families are
        // declared before the CSS refers to them.
        if (o.useGoogleFonts) {
            sb.append("  <link rel=\"preconnect\" href=\"https://fonts.googleapis.com\">\n");
            sb.append("  <link rel=\"preconnect\" href=\"https://fonts.gstatic.com\" crossorigin>\n");
            sb.append("  <link rel=\"stylesheet\" href=\"" +
                    "https://fonts.googleapis.com/css2?" +
                    "family=Inter:wght@400;700" +
                    "&family=Source+Serif+4:ital,opsz,wght@0,8..60,300..900;1,8..60,300..900" +
                    "&family=JetBrains+Mono:wght@400;700&display=swap\">\n");
        }

        sb.append("  <style>\n");
        sb.append("    :root {\n");
        sb.append("      --accent:      ").append(o.accentColor).append(";\n");
        // Appending two hex digits to a six-digit colour gives an eight-digit hex colour with an
        // alpha channel. This makes the header-cell and blockquote backgrounds tinted versions of
        // the accent.
        sb.append("      --accent-bg:   ").append(o.accentColor).append("1a;\n");
        sb.append("      --accent-dim:  ").append(o.accentColor).append("0d;\n");
        sb.append("      --font-body:   ").append(fontBody).append(";\n");
        sb.append("      --font-code:   ").append(fontCode).append(";\n");
        sb.append("      --font-sans:   ").append(fontSans).append(";\n");
        sb.append("      --font-size:   ").append(o.fontSize).append(";\n");
        sb.append("      --line-height: ").append(o.lineHeight).append(";\n");
        sb.append("      --max-width:   ").append(o.maxWidth).append(";\n");
        sb.append("    }\n");
        // The @page rule sets A4 paper and the option margins. It only affects printing or PDF
        // export, not on-screen layout.
        sb.append("    @page {\n");
        sb.append("      size: A4;\n");
        sb.append("      margin-top:    ").append(o.marginTop)    .append(";\n");
        sb.append("      margin-right:  ").append(o.marginRight)  .append(";\n");
        sb.append("      margin-bottom: ").append(o.marginBottom) .append(";\n");
        sb.append("      margin-left:   ").append(o.marginLeft)   .append(";\n");
        sb.append("    }\n");
        // The static rules below read the custom properties set in :root above, so options change
        // the look without editing this block.
        sb.append("""
                *, *::before, *::after { box-sizing: border-box; margin: 0; padding: 0; }

                html { font-size: var(--font-size); }

                body {
                  font-family: var(--font-body);
                  color: #1a1a1a;
                  background: #ffffff;
                  line-height: var(--line-height);
                  -webkit-print-color-adjust: exact;
                  print-color-adjust: exact;
                }

                /* Layout */
                .markdown-body { max-width: var(--max-width); margin: 0 auto; padding: 0.5cm 0; }

                /* Headings */
                h1, h2, h3, h4, h5, h6 {
                  font-family: var(--font-sans);
                  font-weight: 700; line-height: 1.25;
                  margin-top: 1.8em; margin-bottom: 0.5em;
                  page-break-after: avoid; color: #111;
                }
                h1 { font-size: 2em;    border-bottom: 2px solid var(--accent); padding-bottom: 0.25em; margin-top: 0; }
                h2 { font-size: 1.5em;  border-bottom: 1px solid #ddd; padding-bottom: 0.2em; }
                h3 { font-size: 1.2em; }
                h4 { font-size: 1.05em; }
                h5, h6 { font-size: 1em; color: #444; }

                /* Paragraphs */
                p { margin-bottom: 0.9em; orphans: 3; widows: 3; }

                /* Lists */
                ul, ol { margin: 0.2em 0 0.9em 1.6em; }
                li { margin-bottom: 0.25em; }
                li > p { margin-bottom: 0.4em; }
                li > p:last-child { margin-bottom: 0; }
                li > ul, li > ol { margin-top: 0.2em; margin-bottom: 0.2em; }
                input[type=checkbox] { margin-right: 0.4em; accent-color: var(--accent); }

                /* Tables */
                table { width: 100%; border-collapse: collapse; margin-bottom: 1.1em; font-size: 0.9em; page-break-inside: avoid; }
                th, td { border: 1px solid #d0d0d0; padding: 0.4em 0.65em; vertical-align: top; }
                th { background: var(--accent-bg); font-weight: 700; color: #111; }
                tr:nth-child(even) { background: #f9f9f9; }

                /* Code */
                code {
                  font-family: var(--font-code);
                  font-size: 0.875em;
                  background: #f3f3f3; border: 1px solid #e0e0e0;
                  border-radius: 3px; padding: 0.1em 0.35em; color: #c7254e;
                }
                pre {
                  background: #f6f8fa; border: 1px solid #e0e0e0;
                  border-left: 4px solid var(--accent);
                  border-radius: 4px; padding: 0.85em 1em;
                  overflow-x: auto; margin: 0.5em 0 1em 0; page-break-inside: avoid;
                }
                pre code { background: none; border: none; padding: 0; color: #1a1a1a; font-size: 0.85em; line-height: 1.55; }

                /* Blockquotes */
                blockquote {
                  margin: 0 0 1em 0; padding: 0.5em 1em;
                  border-left: 4px solid var(--accent);
                  background: var(--accent-dim);
                  color: #444; font-style: italic; page-break-inside: avoid;
                }
                blockquote blockquote { margin-left: 1em; }
                blockquote p { margin-bottom: 0.4em; }

                /* Inline styles */
                strong { font-weight: 700; }
                em { font-style: italic; }
                del { text-decoration: line-through; color: #888; }
                mark { background: #fff176; padding: 0 0.2em; border-radius: 2px; }
                sup, sub { font-size: 0.75em; line-height: 0; }
                a { color: var(--accent); text-decoration: underline; }
                img { max-width: 100%; height: auto; display: block; margin: 1em auto; page-break-inside: avoid; }
                hr { border: none; border-top: 2px solid #e0e0e0; margin: 1.6em 0; }

                /* Definition lists */
                dl { margin-bottom: 1em; }
                dt { font-weight: 700; margin-top: 0.6em; font-family: var(--font-code); font-size: 0.9em; }
                dd { margin-left: 1.5em; color: #333; }

                /* Footnotes */
                .footnotes { font-size: 0.85em; color: #555; margin-top: 2em; }
                .footnotes ol { margin-left: 1.2em; }
                .footnotes li { margin-bottom: 0.4em; }
                sup a { color: var(--accent); text-decoration: none; font-weight: 700; }

                /* Page breaks */
                h1, h2, h3 { page-break-before: auto; }
                pre, table, blockquote, figure { page-break-inside: avoid; }

                /* Print overrides */
                @media print {
                  a { color: #1a1a1a; text-decoration: none; }
                  .markdown-body { max-width: 100%; padding: 0; }
                  pre {
                    padding-left: 1.5em;
                    text-indent: -1em;  /* hanging indent */
                  }
                  pre, code {
                    white-space: pre-wrap;
                    word-break: break-all;
                    overflow-x: visible;
                    max-width: 100%;
                  }
                }
            """);
        sb.append("  </style>\n");
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private static String extractFirstHeading(String markdown) {
        // A null input falls back to the same default title as a document without headings.
        if (markdown == null) return "Document";
        // Comments are removed first, so a heading inside a comment is never picked as the title.
        String text = RE_HTML_COMMENT.matcher(markdown).replaceAll("").trim();
        // Only "# " level-one ATX headings are searched here. The text is returned raw, and
        // convertToHtmlPage escapes it.
        Matcher m1 = Pattern.compile("(?m)^# (.+)$").matcher(text);
        if (m1.find()) return m1.group(1).trim();
        // The setext form is tried only when there is no ATX level-one heading anywhere. For
        // "Intro" underlined with "===" followed later by "# Later", the title is "Later".
        Matcher m2 = Pattern.compile("(?m)^(.+)\\n={3,}").matcher(text);
        if (m2.find()) return m2.group(1).trim();
        return "Document";
    }

    /**
     * Fills both maps as it removes definition lines. A later definition with the same label, in
     * any letter case, replaces the earlier one.
     */
    private static String extractLinkDefs(String text, Map<String, String> refs, Map<String, String> titles) {
        Matcher m = RE_LINK_DEF.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            refs.put(m.group(1).toLowerCase(), m.group(2));
            String title = m.group(3) != null ? m.group(3) : m.group(4);
            if (title != null) titles.put(m.group(1).toLowerCase(), title);
            // Replacing with an empty string deletes the definition text but not its newline, so a
            // blank line is left behind.
            m.appendReplacement(sb, "");
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * For a repeated key the later text replaces the earlier one, but the key keeps its first
     * position in the LinkedHashMap order.
     */
    private static String extractFootnoteDefs(String text, Map<String, String> footnotes) {
        Matcher m = RE_FOOTNOTE_DEF.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            footnotes.put(m.group(1).toLowerCase(), m.group(2).trim());
            m.appendReplacement(sb, "");
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Scans one character at a time. A backslash followed by an escapable character becomes a
     * placeholder holding that character in HTML-escaped form, so no emphasis or link pattern can
     * see it.
     */
    private static String protectEscapes(String text, List<String> ph) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The index skips the escaped character, so in \\* the first backslash escapes the
            // second and the "*" stays active for emphasis. A backslash at the end of the text is
            // copied unchanged.
            if (c == '\\' && i + 1 < text.length() && ESCAPABLE.indexOf(text.charAt(i + 1)) >= 0) {
                sb.append(ph(escapeHtml(String.valueOf(text.charAt(i + 1))), ph));
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The whole block from the opening tag to the first matching close tag is stored unescaped.
     * The opening tag must start a line and the closing tag must end one.
     */
    private static String protectHtmlBlocks(String text, List<String> ph) {
        return sub(text, RE_HTML_BLOCK, m -> ph(m.group(1), ph));
    }

    /**
     * The body is HTML-escaped and the language word becomes a language-xxx class on the code
     * element. The whole pre element is then hidden behind one placeholder.
     */
    private static String protectFencedCode(String text, List<String> ph) {
        return sub(text, RE_FENCED_CODE, m -> {
            String indent = m.group(1);
            String lang   = m.group(3);
            String attr   = lang.isEmpty() ? "" : " class=\"language-" + lang + "\"";
            String raw    = m.group(4);
            // When the opening fence is indented, that exact indent is removed from each body line
            // that starts with it. The indent holds only spaces, so it is safe to use inside a
            // regex.
            if (!indent.isEmpty()) raw = raw.replaceAll("(?m)^" + indent, "");
            return ph("<pre><code" + attr + ">" + escapeHtml(raw) + "</code></pre>", ph);
        });
    }

    /**
     * Exactly four leading spaces are removed from each line and trailing whitespace is dropped
     * before escaping. Placeholders already present in these lines stay inside the stored block.
     */
    private static String protectIndentedCode(String text, List<String> ph) {
        return sub(text, RE_INDENTED_CODE, m -> {
            String code = m.group(1).replaceAll("(?m)^    ", "").stripTrailing();
            return ph("<pre><code>" + escapeHtml(code) + "</code></pre>", ph);
        });
    }

    private static String protectInlineCode(String text, List<String> ph) {
        // Both passes escape the span content and store the code element as a placeholder, so
        // later inline passes cannot touch it.
        text = sub(text, RE_INLINE_CODE2, m -> ph("<code>" + escapeHtml(m.group(1)) + "</code>", ph));
        text = sub(text, RE_INLINE_CODE1, m -> ph("<code>" + escapeHtml(m.group(1)) + "</code>", ph));
        return text;
    }

    /**
     * The heading text is copied as is, and inline formatting is applied to it in the later inline
     * pass.
     */
    private static String processSetext(String text) {
        text = RE_SETEXT_H1.matcher(text).replaceAll("<h1>$1</h1>");
        text = RE_SETEXT_H2.matcher(text).replaceAll("<h2>$1</h2>");
        return text;
    }

    /**
     * A space must follow the hashes, and optional closing hashes after whitespace are dropped.
     * For example, "### Title ###" becomes an h3 containing "Title".
     */
    private static String processHeadings(String text) {
        for (int lvl = 6; lvl >= 1; lvl--)
            text = text.replaceAll("(?m)^" + "#".repeat(lvl) + " (.+?)(?:\\s+#+)?[ \\t]*$",
                    "<h" + lvl + ">$1</h" + lvl + ">");
        return text;
    }

    // -----------------------------------------------------------------------
    // Heading IDs
    // -----------------------------------------------------------------------

    /** Matches every <hN> … </hN> element, with or without an existing id. */
    private static final Pattern RE_ANY_HEADING =
            Pattern.compile("(?s)<h([1-6])(?: id=\"[^\"]*\")?>(.*?)</h\\1>");
    /**
     * Strips any tag, which includes the code, em or link markup that inline passes put inside
     * headings.
     */
    private static final Pattern RE_HTML_TAG = Pattern.compile("<[^>]*>");

    /**
     * Set an id="…" slug on every heading element, replacing any existing id:
     *   1. Strip inline HTML tags from heading content.
     *   2. Lower-case the text.
     *   3. Keep only letters, digits, hyphens and underscores;
     *      replace each space with '-'.
     *   4. Deduplicate: first occurrence gets the plain slug, subsequent ones
     *      get "-1", "-2", … appended.
     */
    private static String assignHeadingIds(String text) {
        // The set lives for one call, so ids are unique within one document only.
        Set<String> used = new HashSet<>();
        return sub(text, RE_ANY_HEADING, m -> {
            String lvl = m.group(1);
            String raw = m.group(2);
            // strip inline HTML (e.g. <code>, <em>, <strong>)
            String plain = stripHtmlForSlug(raw);
            // Two "## Setup" headings get the ids "setup" and "setup-1".
            String slug  = uniqueSlug(slugify(plain), used);
            // Only the id is replaced. The heading's inner HTML is written back unchanged.
            return "<h" + lvl + " id=\"" + escapeAttr(slug) + "\">" + raw + "</h" + lvl + ">";
        });
    }

    /** Remove HTML tags and unescape common entities, ready for slugify(). */
    private static String stripHtmlForSlug(String raw) {
        // Unescaping turns entities back into their characters, which slugify then drops. For
        // example, "A &amp; B" becomes "A & B" and then the slug "a--b", instead of keeping "amp"
        // inside the slug.
        String s = RE_HTML_TAG.matcher(raw).replaceAll("");
        return s.replace("&amp;", "&").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'");
    }

    /**
     * Convert an arbitrary heading string to a lowercase URL-safe slug.
     *
     * @param plainText visible text without HTML tags
     * @return the raw slug before deduplication
     */
    public static String slugify(String plainText) {
        // Null gives an empty slug, which uniqueSlug then turns into "section".
        if (plainText == null) return "";
        plainText = plainText.strip();
        StringBuilder sb = new StringBuilder(plainText.length());
        for (int i = 0; i < plainText.length(); i++) {
            // Character.isLetterOrDigit is Unicode-aware, so accented and non-Latin letters are
            // kept. Each space becomes one hyphen, so "Hello,  World!" gives "hello--world".
            char c = Character.toLowerCase(plainText.charAt(i));
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_') {
                sb.append(c);
            } else if (c == ' ') {
                sb.append('-');
            }
            // all other punctuation / symbols are silently dropped
        }
        return sb.toString();
    }

    /** Return {@code base} if not yet seen, otherwise {@code base-1}, {@code base-2} … */
    public static String uniqueSlug(String base, Set<String> used) {
        // A heading with no usable characters gets the slug "section".
        String root = base.isEmpty() ? "section" : base;
        String candidate = root;
        // Set.add returns false when the value is already present, so the loop tries root-1,
        // root-2 and so on. If "setup" and "setup-1" are both taken, a third "Setup" gets
        // "setup-2".
        int n = 1;
        while (!used.add(candidate)) candidate = root + "-" + (n++);
        return candidate;
    }

    /**
     * Up to three leading spaces are allowed, followed by three or more of the same character,
     * optionally separated by spaces. "* * *", "---" and "___" all match, but "-*-" does not.
     */
    private static String processHorizontalRules(String text) {
        return RE_HR.matcher(text).replaceAll("<hr>");
    }

    /**
     * Each match is one run of consecutive lines that start with ">", and the whole run becomes
     * one blockquote.
     */
    private static String processBlockquotes(String text) {
        Matcher m = RE_BLOCKQUOTE.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // Removes one ">" and at most one following space or tab from each line, so "> > x"
            // becomes "> x".
            String inner = m.group(1).replaceAll("(?m)^>[ \\t]?", "");
            // Recursion happens whenever the stripped text still contains ">" anywhere. Only lines
            // that still start with ">" become a nested blockquote.
            if (inner.contains(">")) inner = processBlockquotes(inner); // recursive for nested
            // The surrounding blank lines make processParagraphs see the opening and closing tags
            // as separate blocks, so the quoted text inside gets its own p elements.
            // quoteReplacement keeps "$" and "\" literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(
                    "\n<blockquote>\n\n" + inner.trim() + "\n\n</blockquote>\n"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String processTables(String text) {
        // The header row sets the column count. Body rows with fewer cells get empty cells, and
        // extra cells are dropped.
        return sub(text, RE_TABLE, m -> {
            String[] hdr = splitRow(m.group(1));
            String[] alg = parseAligns(splitRow(m.group(2)));
            StringBuilder tbl = new StringBuilder("<table>\n<thead>\n<tr>\n");
            for (int i = 0; i < hdr.length; i++)
                tbl.append("  <th").append(alignAttr(i, alg)).append(">")
                   .append(hdr[i].trim()).append("</th>\n");
            tbl.append("</tr>\n</thead>\n<tbody>\n");
            // Cell text is trimmed but not escaped, so the later inline pass still formats it.
            for (String row : m.group(3).trim().split("\\n")) {
                if (row.isBlank()) continue;
                String[] cells = splitRow(row);
                tbl.append("<tr>\n");
                for (int i = 0; i < hdr.length; i++)
                    tbl.append("  <td").append(alignAttr(i, alg)).append(">")
                       .append(i < cells.length ? cells[i].trim() : "").append("</td>\n");
                tbl.append("</tr>\n");
            }
            return tbl.append("</tbody>\n</table>").toString();
        });
    }

    private static String[] splitRow(String row) {
        // Removes one leading and one trailing pipe, then splits with limit -1 so empty cells
        // survive. "| a | b |" gives " a " and " b ". Escaped pipes are already placeholders at
        // this point, so they do not split cells.
        return row.replaceAll("^\\|", "").replaceAll("\\|$", "").split("\\|", -1);
    }

    /**
     * ":---:" gives center, "---:" gives right, ":---" gives left, and anything else gives no
     * alignment.
     */
    private static String[] parseAligns(String[] cells) {
        String[] a = new String[cells.length];
        for (int i = 0; i < cells.length; i++) {
            String c = cells[i].trim();
            a[i] = c.startsWith(":") && c.endsWith(":") ? "center"
                 : c.endsWith(":")  ? "right"
                 : c.startsWith(":") ? "left" : "";
        }
        return a;
    }

    private static String alignAttr(int i, String[] a) {
        // Columns beyond the separator row's cell count get no alignment attribute.
        String v = i < a.length ? a[i] : "";
        return v.isEmpty() ? "" : " style=\"text-align:" + v + "\"";
    }

    private static String processDefinitionLists(String text) {
        // Each match produces its own dl element holding one term and all of its definitions.
        return sub(text, RE_DEF_LIST, m -> {
            StringBuilder dl = new StringBuilder("<dl>\n  <dt>")
                    .append(m.group(1).trim()).append("</dt>\n");
            // The leading colon and the whitespace after it are removed, and each non-blank line
            // becomes one dd element.
            for (String line : m.group(2).split("\\n"))
                if (!line.isBlank())
                    dl.append("  <dd>")
                      .append(line.replaceFirst("^[ \\t]*:[ \\t]", "").trim())
                      .append("</dd>\n");
            return dl.append("</dl>").toString();
        });
    }

    // -----------------------------------------------------------------------
    // Nested list processing — indentation-aware
    // -----------------------------------------------------------------------

    private static String processLists(String text) {
        // Top-level items may have up to three spaces of indent. Nested items are handled by
        // recursion on their de-indented continuation text.
        return processListsAtLevel(text, 0);
    }

    /**
     * Scan {@code text} for list items whose marker starts after
     * {@code baseIndent} leading spaces.
     *
     * <p>For each run of consecutive same-type items, the item content and
     * its continuation lines (indented by at least 2 spaces) are collected.
     * Continuation lines lose up to 2 leading spaces and are then rendered
     * recursively, so nested lists become child lists.</p>
     */
    private static String processListsAtLevel(String text, int baseIndent) {
        // Limit -1 keeps trailing empty strings. Every line that is not part of a list is appended
        // back followed by "\n".
        String[]        lines  = text.split("\n", -1);
        StringBuilder   result = new StringBuilder();
        int             i      = 0;

        while (i < lines.length) {
            String line     = lines[i];
            // Strip baseIndent leading spaces when testing whether this line is an item.
            String stripped = removeIndent(line, baseIndent);

            // Both patterns are tried because the first item decides whether the run is an
            // unordered or an ordered list.
            Matcher ulM = RE_UL_ITEM_PARSE.matcher(stripped);
            Matcher olM = RE_OL_ITEM_PARSE.matcher(stripped);
            // Any line that does not start an item is copied through unchanged.
            if (!ulM.matches() && !olM.matches()) {
                result.append(line).append("\n");
                i++;
                continue;
            }

            // The list type is fixed by the first item. A later item of the other type fails
            // isItem and, being unindented, ends this list so the outer loop starts a new one.
            boolean isOrdered = olM.matches();
            String  tag       = isOrdered ? "ol" : "ul";
            // Each entry holds the item's own text and the raw continuation lines collected under
            // it.
            List<String[]> items = new ArrayList<>(); // [content, rawSubLines]

            // Collect consecutive items of the same type at this level.
            while (i < lines.length) {
                String l       = lines[i];
                String s       = removeIndent(l, baseIndent);
                Matcher um     = RE_UL_ITEM_PARSE.matcher(s);
                Matcher om     = RE_OL_ITEM_PARSE.matcher(s);
                boolean isItem = isOrdered ? om.matches() : um.matches();

                // A non-blank, non-item line with fewer than two leading spaces ends the whole
                // list and is left for the outer loop.
                if (!isItem && !l.isBlank() && countLeadingSpaces(s) < 2 && !s.isEmpty()) {
                    // non-blank, non-indented non-item: end this list
                    break;
                }
                // Blank or indented lines that are not items and appear here, between items, are
                // skipped without being copied.
                if (!isItem) {
                    // blank or indented non-item line between items is skipped
                    i++;
                    continue;
                }

                // This is a list item at our level — collect it and its sub-content.
                String content       = isOrdered ? om.group(3) : um.group(3);
                // textStart = number of columns before the item text begins
                int    interStart    = (isOrdered
                        ? om.group(1).length() + om.group(2).length() + 2
                        : um.group(1).length() + 2);
                // interStart is 2 for "- x" and 4 for "12. x", so itemIndent is always at least 2.
                int    itemIndent    = baseIndent + interStart; // absolute col of item text

                // Gather continuation / sub-items (lines indented ≥ 2)
                StringBuilder cont = new StringBuilder();
                // The loop below collects lines for this item until a line is neither blank nor
                // indented by at least two spaces.
                i++;
                while (i < lines.length) {
                    String nl = lines[i];
                    // A blank line is handled by looking one line ahead. If that next line is
                    // indented, the item continues with a "\n" recorded. If it is another item,
                    // "\n" is recorded (which makes the list loose) and the item ends. If it is
                    // unindented text, nothing is recorded and the list will end.
                    if (nl.isBlank()) {
                        // blank line keeps this item going only if followed by
                        // indented non-item content or another blank line
                        if (i + 1 < lines.length) {
                            // Only the next line is examined, using the same marker shapes as the
                            // item patterns with up to three spaces of indent.
                            String next2       = lines[i + 1];
                            int    next2Spaces = countLeadingSpaces(next2);
                            boolean next2IsItem =
                                    next2.matches("[ ]{0,3}[-*+] .*") ||
                                    next2.matches("[ ]{0,3}\\d+\\. .*");
                            if (next2IsItem || next2Spaces >= 2 || next2.isBlank()) cont.append("\n");
                            i++;
                            // After a blank followed by indented text or another blank, collection
                            // continues. In every other case the loop ends.
                            if (!next2IsItem && (next2Spaces >= 2 || next2.isBlank())) continue;
                        } else {
                            i++;
                        }
                        break;
                    }
                    // Lines indented by at least two spaces belong to this item, whether they are
                    // nested items or continuation text.
                    int nlSpaces = countLeadingSpaces(nl);
                    // itemIndent is at least 2, so exactly two spaces are removed. "    - nested"
                    // becomes "  - nested", which the recursive call at base 0 still reads as an
                    // item because up to three spaces are allowed.
                    if (nlSpaces >= 2) {
                        // Strip up to 2 spaces so sub-content indented less than
                        // the item text still nests.
                        String dedented = removeIndent(nl, Math.min(2, itemIndent));
                        cont.append(dedented).append("\n");
                        i++;
                    } else {
                        // A line with fewer than two spaces ends the item. The outer loop then
                        // decides whether it is a peer item or the end of the list.
                        break; // dedented or peer item — end this item
                    }
                }

                // The continuation keeps its internal blank lines, which later decide whether the
                // item is split into several paragraphs.
                items.add(new String[]{content, cont.toString()});
            }

            // Is any item content separated by blank lines? → "loose" list
            boolean loose = items.stream()
                    .anyMatch(item -> item[1].contains("\n\n") || item[1].startsWith("\n"));

            // start attribute for ordered lists starting at a number other than 1
            String startAttr = "";
            // olM still holds the match from the first item's line, so the start number comes from
            // that item alone. "3. a" followed by "4. b" gives start="3".
            if (isOrdered) {
                String firstNum = olM.group(2);
                if (!"1".equals(firstNum)) startAttr = " start=\"" + firstNum + "\"";
            }
            // The list tag opens only after every item is collected, because looseness and the
            // start attribute depend on the whole run.
            result.append("<").append(tag).append(startAttr).append(">\n");

            for (String[] item : items) {
                result.append("  <li>");
                String content  = item[0];
                String contText = item[1].stripTrailing();

                // Checkbox
                String liContent = content;
                if (content.length() >= 3 && content.charAt(0) == '[' && content.charAt(2) == ']') {
                    char mark = content.charAt(1);
                    if (mark == 'x' || mark == 'X' || mark == ' ') {
                        liContent = "<input type=\"checkbox\""
                                + (mark != ' ' ? " checked" : "") + " disabled> "
                                + content.substring(3).trim();
                    }
                }

                // An item with no continuation is wrapped in p only when the list as a whole is
                // loose.
                if (contText.isEmpty()) {
                    result.append(loose ? "<p>" + liContent + "</p>" : liContent);
                } else {
                    // Recursively detect and render nested lists.
                    String normCont = contText.stripTrailing();
                    // Recurse at base-0 for the sub-content (it was already de-indented).
                    String processedCont = processListsAtLevel(normCont, 0).stripTrailing();
                    // Looks for the exact tags "<ul>" and "<ol>" that the recursive call emits at
                    // the start of a nested list.
                    boolean hasNestedList = processedCont.contains("<ul>") || processedCont.contains("<ol>");
                    boolean hasMultiPara  = normCont.contains("\n\n");

                    // In a tight single-paragraph item, the continuation text is joined to the
                    // item text with one space.
                    if (!loose && !hasNestedList && !hasMultiPara) {
                        // Tight list: put content inline
                        result.append(liContent);
                        if (!processedCont.isEmpty()) result.append(" ").append(processedCont.trim());
                    } else {
                        // Otherwise the item text gets its own p element, and each
                        // blank-line-separated chunk of the continuation is either kept as a block
                        // or wrapped in p.
                        result.append("<p>").append(liContent).append("</p>\n");
                        // Nested lists end with a blank line when rendered, so each one arrives
                        // here as a separate chunk.
                        for (String chunk : processedCont.split("\n{2,}")) {
                            String ch = chunk.trim();
                            if (!ch.isEmpty()) {
                                boolean isBlock = ch.startsWith("<ul>") || ch.startsWith("<ol>")
                                        || ch.startsWith("<pre>") || ch.startsWith("<blockquote>");
                                result.append("  ").append(isBlock ? ch : "<p>" + ch + "</p>").append("\n");
                            }
                        }
                    }
                }
                result.append("</li>\n");
            }
            // The trailing blank line makes processParagraphs treat the finished list as its own
            // block.
            result.append("</").append(tag).append(">\n\n");
        }
        return result.toString();
    }

    /** Remove up to {@code spaces} leading space characters from {@code line}. */
    private static String removeIndent(String line, int spaces) {
        // Stops at the first non-space character or after the given count, so only spaces are ever
        // removed.
        int i = 0;
        while (i < line.length() && i < spaces && line.charAt(i) == ' ') i++;
        return line.substring(i);
    }

    /** Count leading space characters. */
    private static int countLeadingSpaces(String line) {
        // Counts only spaces. Tabs were expanded to spaces at the start of convert.
        int count = 0;
        while (count < line.length() && line.charAt(count) == ' ') count++;
        return count;
    }

    /**
     * Order matters: images are replaced before links so "![a](b)" is not taken as a link, and
     * titled forms come before plain ones. Emphasis runs last, after URLs have already been placed
     * inside attributes.
     */
    private static String processInline(String text,
                                        Map<String, String> refs,
                                        Map<String, String> titles,
                                        Map<String, String> footnotes) {
        // Autolinks: <URL> and <email@domain>
        text = text.replaceAll("<(https?://[^>\\s]+)>",
                "<a href=\"$1\">$1</a>");
        // An email autolink needs a dotted domain ending in at least two letters, and it becomes a
        // mailto link.
        text = text.replaceAll("<([a-zA-Z0-9._%+\\-]+@[a-zA-Z0-9.\\-]+\\.[a-zA-Z]{2,})>",
                "<a href=\"mailto:$1\">$1</a>");

        // Images
        text = sub(text, RE_IMG_TITLE, m ->
                "<img src=\"" + m.group(2).trim() + "\" alt=\"" + m.group(1) + "\" title=\"" + m.group(3) + "\">");
        // The plain image form inserts groups through $ references, so the URL and alt text are
        // copied as matched.
        text = RE_IMG.matcher(text).replaceAll("<img src=\"$2\" alt=\"$1\">");
        text = sub(text, RE_IMG_REF, m -> {
            String alt   = m.group(1);
            // Labels are lowercased to match the keys stored by extractLinkDefs. An unknown label
            // gives an empty src.
            String label = (m.group(2).isEmpty() ? alt : m.group(2)).toLowerCase();
            String url   = refs.getOrDefault(label, "");
            String t     = titles.containsKey(label) ? " title=\"" + titles.get(label) + "\"" : "";
            return "<img src=\"" + url + "\" alt=\"" + alt + "\"" + t + ">";
        });

        // Links
        text = sub(text, RE_LINK_TITLE, m ->
                "<a href=\"" + m.group(2).trim() + "\" title=\"" + m.group(3) + "\">" + m.group(1) + "</a>");
        // Only links without a quoted title remain for this pattern.
        text = RE_LINK.matcher(text).replaceAll("<a href=\"$2\">$1</a>");
        text = sub(text, RE_LINK_REF, m -> {
            String label = (m.group(2).isEmpty() ? m.group(1) : m.group(2)).toLowerCase();
            // An undefined reference label produces an empty href rather than leaving the bracket
            // text in place.
            String url   = refs.getOrDefault(label, "");
            String t     = titles.containsKey(label) ? " title=\"" + titles.get(label) + "\"" : "";
            return "<a href=\"" + url + "\"" + t + ">" + m.group(1) + "</a>";
        });

        // Footnote references — [^key] → <sup><a href="#fn-key" id="fnref-key">N</a></sup>
        int[] cnt = {0};
        // Numbers are assigned in order of first reference, and repeated references reuse their
        // number. [^b], [^a], [^b] are numbered 1, 2, 1. The one-element array lets the lambda
        // increment a counter.
        Map<String, Integer> fnNums = new LinkedHashMap<>();
        text = sub(text, RE_FOOTNOTE_REF, m -> {
            String key = m.group(1).toLowerCase();
            fnNums.computeIfAbsent(key, k -> ++cnt[0]);
            int n = fnNums.get(key);
            // The id fnref-key is the target of the back-link that appendFootnotes writes after
            // each note.
            return "<sup><a href=\"#fn-" + key + "\" id=\"fnref-" + key + "\">" + n + "</a></sup>";
        });

        // Bold+italic.
        text = text.replaceAll("\\*{3}(.+?)\\*{3}", "<strong><em>$1</em></strong>");
        // The triple forms run before the double and single forms, so "***x***" becomes strong
        // around em instead of leaving stray asterisks.
        text = text.replaceAll("_{3}(.+?)_{3}",      "<strong><em>$1</em></strong>");
        // Bold.
        text = text.replaceAll("\\*{2}(.+?)\\*{2}", "<strong>$1</strong>");
        // Bold is handled before italic, so a single-delimiter pass never sees the double markers.
        text = text.replaceAll("_{2}(.+?)_{2}",     "<strong>$1</strong>");
        // Italic — no leading/trailing whitespace inside the delimiters.
        text = text.replaceAll("(?<!\\*)\\*(?![\\s*])(.+?)(?<![\\s*])\\*(?!\\*)", "<em>$1</em>");
        // The word-character lookarounds stop underscores inside words from forming emphasis, so
        // "my_var_name" stays literal.
        text = text.replaceAll("(?<!\\w)_(?![\\s_])(.+?)(?<![\\s_])_(?!\\w)",      "<em>$1</em>");
        // Strikethrough / highlight / sup / sub.
        text = text.replaceAll("~~(.+?)~~",          "<del>$1</del>");
        // Marks text between double equals signs as highlighted.
        text = text.replaceAll("==(.+?)==",           "<mark>$1</mark>");
        // Footnote references are already converted by this point, so their carets do not reach
        // this pattern. The content may not contain whitespace.
        text = text.replaceAll("\\^([^\\^\\s]+)\\^", "<sup>$1</sup>");
        // Single tildes only, because the strikethrough pass has already consumed the "~~" pairs.
        text = text.replaceAll("(?<!~)~(?!~)([^~\\s]+)(?<!~)~(?!~)", "<sub>$1</sub>");
        // Line breaks: trailing 2+ spaces or backslash → <br>
        text = text.replaceAll("  \\n",  "<br>\n");
        // A backslash right before a newline survives protectEscapes because newline is not an
        // escapable character, so it is still present here.
        text = text.replaceAll("\\\\\\n", "<br>\n");
        return text;
    }

    /**
     * Blocks that start with one of these prefixes are left unwrapped. A block that starts with a
     * placeholder gets the extra check in processParagraphs.
     */
    private static final List<String> BLOCK_START = List.of(
            "<h1","<h2","<h3","<h4","<h5","<h6","<ul","<ol","<dl",
            "<table","<pre","<blockquote","<hr","<div","<section",
            "<article","<header","<footer","<figure","<details","<p",
            "</blockquote",
            String.valueOf(PH_START));

    /**
     * Blocks are separated by one or more blank lines, and each non-empty block is wrapped in p
     * unless it already starts with block markup.
     */
    private static String processParagraphs(String text, List<String> ph) {
        String[]      blocks = text.split("\\n{2,}");
        StringBuilder sb     = new StringBuilder();
        for (String b : blocks) {
            String t = trimBlock(b);
            if (t.isEmpty()) continue;
            final String tStart = t;
            boolean isBlock = BLOCK_START.stream().anyMatch(tStart::startsWith);
            // A block that starts with a placeholder is unwrapped only if the stored content
            // starts with "<" and is not inline code. A fenced code block stays bare, while "`x`
            // is…" becomes a paragraph.
            if (isBlock && t.charAt(0) == PH_START) { // inline code / escape placeholders are not blocks
                // The digits between PH_START and PH_SEP are the store index.
                String c = ph.get(Integer.parseInt(t.substring(1, t.indexOf(PH_SEP))));
                isBlock = c.startsWith("<") && !c.startsWith("<code>");
            }
            // Every block is followed by one blank line, which keeps the output split into the
            // same blocks.
            sb.append(isBlock ? t : "<p>" + t + "</p>").append("\n\n");
        }
        return sb.toString();
    }

    /**
     * Trim spaces, tabs, carriage returns and newlines from both ends of a string.
     */
    private static String trimBlock(String s) {
        // Works like String.trim restricted to spaces, tabs and line breaks, so placeholder
        // characters at the edges are kept.
        int start = 0, end = s.length();
        while (start < end && isTrimmable(s.charAt(start))) start++;
        while (end > start && isTrimmable(s.charAt(end - 1))) end--;
        return s.substring(start, end);
    }

    private static boolean isTrimmable(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    private static String appendFootnotes(String text, Map<String, String> footnotes) {
        // No definitions means no section and no rule. References to undefined keys still link to
        // a missing anchor.
        if (footnotes.isEmpty()) return text;
        StringBuilder fn = new StringBuilder(
                "\n<hr>\n<section class=\"footnotes\">\n<ol>\n");
        // Notes appear in definition order with the ids fn-key that the reference links point to.
        // The stored text is inserted without inline formatting.
        for (Map.Entry<String, String> e : footnotes.entrySet())
            fn.append("  <li id=\"fn-").append(e.getKey()).append("\">")
              .append(e.getValue())
              .append(" <a href=\"#fnref-").append(e.getKey()).append("\">&#8617;</a></li>\n");
        // The section is appended after paragraph wrapping, so its lines are never wrapped in p.
        return text + fn + "</ol>\n</section>";
    }

    /**
     * The index is the list size before the add, so stored items are numbered 0, 1, 2 in storage
     * order. The third stored item yields a token containing "2".
     */
    private static String ph(String content, List<String> store) {
        int idx = store.size();
        store.add(content);
        return PH_START + String.valueOf(idx) + PH_SEP + PH_END;
    }

    private static String resolvePlaceholders(String text, List<String> store) {
        // Stored content can itself contain tokens, for example an escaped "\*" inside an indented
        // code block stored later. Each pass replaces one level of nesting, with at most ten
        // passes, and the loop stops early after a pass that replaces nothing.
        for (int pass = 0; pass < 10; pass++) {
            Matcher m  = RE_PLACEHOLDER.matcher(text);
            StringBuilder sb = new StringBuilder();
            boolean hit = false;
            while (m.find()) {
                m.appendReplacement(sb,
                        Matcher.quoteReplacement(store.get(Integer.parseInt(m.group(1)))));
                hit = true;
            }
            m.appendTail(sb);
            text = sb.toString();
            if (!hit) break;
        }
        return text;
    }

    private static String escapeHtml(String s) {
        // "&" is replaced first, so the entities added by the later replacements are not escaped
        // again.
        return s.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String escapeAttr(String s) {
        // Null becomes an empty string, and only "&" and the double quote are escaped for a
        // double-quoted attribute.
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;");
    }

    /**
     * Replaces each match with the text returned by fn, passed through quoteReplacement so it is
     * inserted literally rather than read as group references.
     */
    private static String sub(String text, Pattern p, Function<Matcher, String> fn) {
        Matcher m  = p.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(fn.apply(m)));
        m.appendTail(sb);
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        // Without an input path it prints the usage line and exits with status 1.
        if (args.length == 0) {
            System.err.println("Usage: java MarkdownToHtml input.md [output.html]");
            System.exit(1);
        }
        String md  = Files.readString(Path.of(args[0]));
        // The output path replaces a trailing ".md" with ".html", so "notes.md" becomes
        // "notes.html". Any other name gets ".html" appended, so "a.txt" becomes "a.txt.html".
        String out = args.length > 1 ? args[1] : args[0].replaceAll("\\.md$", "") + ".html";
        // Files.readString and writeString use UTF-8 by default, which matches the charset
        // declared in the page head.
        Files.writeString(Path.of(out), convertToHtmlPage(md));
        System.out.println("Written: " + out);
    }
}
