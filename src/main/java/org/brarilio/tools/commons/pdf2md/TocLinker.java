/*
 * Gives each non-empty heading paragraph a slug, keyed by its normalized text and by its source
 * page, then points table-of-contents rows and page-targeted runs at those slugs. Text matching
 * runs first, so the page pass only fills runs that still have no link; the first heading per text
 * and per page wins.
 */
package org.brarilio.tools.commons.pdf2md;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.brarilio.tools.commons.MarkdownToHtml;

/** Resolves internal document links: table-of-contents entries and page links are pointed
    at heading anchors.
*/
final class TocLinker {
private TocLinker() {}

static void linkInternalReferences(DocModel model) {
    Map<String, String> slugByText = new HashMap<>();
    Map<Integer, String> slugByPage = new HashMap<>();
    Set<String> usedSlugs = new HashSet<>();
    for (Page page : model.pages) {
        for (Object block : page.flowContent) {
            if (!(block instanceof Para p) || !isHeadingStyle(p.style)
                    || MdWriter.isEffectivelyEmpty(p)) continue;
            String key = normalize(p.text());
            String slug = MarkdownToHtml.uniqueSlug(MarkdownToHtml.slugify(key), usedSlugs);
            if (!key.isEmpty()) slugByText.putIfAbsent(key, slug);
            if (p.sourcePageIndex >= 0) slugByPage.putIfAbsent(p.sourcePageIndex, slug);
        }
    }
    if (usedSlugs.isEmpty()) return;
    linkTocEntriesByText(model, slugByText);
    resolveRealLinks(model, slugByPage);
}

private static void linkTocEntriesByText(DocModel model, Map<String, String> slugByText) {
    if (slugByText.isEmpty()) return;
    for (Page page : model.pages) {
        for (Object block : page.flowContent) {
            if (!(block instanceof Table t) || !t.tocSynthesized) continue;
            // Row 0 is skipped; each later row is matched by the normalized text of its first cell
            // alone.
            for (int r = 1; r < t.rows.size(); r++) {
                List<Table.Cell> row = t.rows.get(r);
                if (row.isEmpty()) continue;
                String slug = slugByText.get(normalize(row.get(0).text()));
                if (slug == null) continue;
                // Every run with text in every cell of the matched row gets the link, not just the
                // first cell.
                for (Table.Cell cell : row)
                    for (Run run : cell.runs)
                        if (run.text != null) run.linkUri = "#" + slug;
            }
        }
    }
}

private static void resolveRealLinks(DocModel model, Map<Integer, String> slugByPage) {
    if (slugByPage.isEmpty()) return;
    for (Page page : model.pages) {
        for (Object block : page.flowContent) {
            if (block instanceof Para p) resolveRuns(p.runs, slugByPage);
            else if (block instanceof Table t)
                for (int r = t.tocSynthesized ? 1 : 0; r < t.rows.size(); r++)
                    for (Table.Cell c : t.rows.get(r)) resolveRuns(c.runs, slugByPage);
        }
    }
}

private static void resolveRuns(List<Run> runs, Map<Integer, String> slugByPage) {
    for (Run r : runs) {
        // Runs with a negative target page or an existing link are left as they are.
        if (r.linkTargetPage < 0 || r.linkUri != null) continue;
        String slug = slugByPage.get(r.linkTargetPage);
        if (slug != null) r.linkUri = "#" + slug;
    }
}

/**
 * Relies on HEADING1 through HEADING6 being declared consecutively in the enum.
 */
private static boolean isHeadingStyle(Para.Style s) {
    return s.ordinal() >= Para.Style.HEADING1.ordinal()
            && s.ordinal() <= Para.Style.HEADING6.ordinal();
}

private static String normalize(String s) {
    // For example, "  Part\n  One " becomes "Part One"; null becomes "", which never matches
    // because empty keys are not stored.
    return s == null ? "" : s.trim().replaceAll("\\s+", " ");
}
}
