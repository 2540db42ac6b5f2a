/*
 * Checks the Markdown-to-HTML converter in two ways: main, which writes an HTML page next to the
 * input file, and convert, which returns the HTML as a string. The cases cover headings, emphasis,
 * tables, task lists, backslashes kept inside code, paragraphs inside a blockquote, underscores
 * inside words and link URLs, and paragraph wrapping when a paragraph starts with inline code or
 * an escape.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarkdownToHtmlTest {

    @TempDir
    File dir;

    @Test
    void mainWritesAnHtmlPage() throws Exception {
        File md = new File(dir, "doc.md");
        Files.writeString(md.toPath(), "# Title\n\nSome *text*.\n\n| a | b |\n|---|---|\n| 1 | 2 |\n\n- [x] done\n");
        // main takes the .md path, and the test then reads doc.html from the same folder, so the
        // output keeps the input's name with the extension changed.
        MarkdownToHtml.main(new String[] {md.getPath()});
        String html = Files.readString(new File(dir, "doc.html").toPath());
        assertTrue(html.contains("<html"), html);
        assertTrue(html.contains("Title</h1>"), html);
        assertTrue(html.contains("<em>text</em>"), html);
        // The regex lets the cell carry attributes, such as an alignment style, before its
        // content.
        assertTrue(html.contains("<td>2</td>") || html.matches("(?s).*<td[^>]*>2</td>.*"), html);
        assertTrue(html.contains("checkbox"), html);
    }

    @Test
    void backslashesStayInCode() {
        // In the Java literal "\\d" is the Markdown text \d, so the inline code holds \d+\. and
        // the fenced block holds C:\\dir with two backslashes.
        String html = MarkdownToHtml.convert("Match `\\d+\\.` here.\n\n```\nC:\\\\dir\n```\n");
        assertTrue(html.contains("<code>\\d+\\.</code>"), html);
        assertTrue(html.contains("C:\\\\dir"), html);
    }

    @Test
    void blockquoteWithTwoParagraphsNestsWell() {
        String html = MarkdownToHtml.convert("> one\n>\n> two\n");
        // The match covers the whole output, so nothing may surround the quote, and the bare ">"
        // line must split the two paragraphs without closing the blockquote.
        assertTrue(html.matches("(?s)<blockquote>\\s*<p>one</p>\\s*<p>two</p>\\s*</blockquote>"), html);
    }

    @Test
    void underscoresInsideWordsStay() {
        String html = MarkdownToHtml.convert("Call get_user_name, see [doc](http://x.org/my_file_name.pdf).\n");
        assertTrue(html.contains("get_user_name") && html.contains("href=\"http://x.org/my_file_name.pdf\""), html);
    }

    @Test
    void paragraphStartingWithInlineCodeOrEscapeIsWrapped() {
        String html = MarkdownToHtml.convert("`x` is a variable.\n\n\\*not emphasis\\* here\n\n```\ncode\n```\n");
        assertTrue(html.contains("<p><code>x</code> is a variable.</p>"), html);
        assertTrue(html.contains("<p>*not emphasis* here</p>"), html);
        assertTrue(html.contains("<pre><code>code\n</code></pre>") && !html.contains("<p><pre>"), html);
    }
}
