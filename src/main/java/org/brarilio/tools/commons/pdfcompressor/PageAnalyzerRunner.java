package org.brarilio.tools.commons.pdfcompressor;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

/**
 * Runs the read-only {@link PageAnalyzer} pass and merges its results (plus the annotation/appearance pass the
 * analyser does not do itself) into the {@link CompressionContext}.
 */
final class PageAnalyzerRunner {

    private static final Logger LOG = Logger.getLogger(PageAnalyzerRunner.class.getName());

    private PageAnalyzerRunner() {}

    /**
     * Analyses one page and merges its findings into the shared context. Any exception is absorbed
     * here, so a broken page never aborts the run; the page is then recorded as UNKNOWN instead.
     */
    static void run(CompressionContext ctx, PDPage page, boolean stripAnnotations) {
        try {
            PageAnalyzer analyzer = new PageAnalyzer(page);
            analyzer.processPage(page);

            if (!stripAnnotations) {
                // The annotation appearances are only analysed when annotations are kept. If they
                // are stripped, their streams will vanish and must not count as resource users.
                analyseAnnotationAppearances(analyzer, page, ctx.analysedAppearances);
            }

            analyzer.getContainerAnalyses().forEach((key, ca) -> {
                // Pages can share container objects such as XObjects used on several pages.
                // Merging rather than putting lets the usage from every page accumulate under one
                // key.
                ctx.containerAnalyses.merge(key, ca, ContainerAnalysis::merge);
                // Image sizes are merged across all containers and pages. One image drawn at
                // several sizes on different pages then ends up with the combined size, not just
                // the last one seen.
                ca.imageSizes().forEach((k, v) -> ctx.imageSizes.merge(k, v, Size::merge));
            });

            // Merge per-page glyph subsets into the context's per-font accumulator.
            analyzer.getFontGlyphData().forEach((font, data) ->
                    ctx.fontGlyphData.computeIfAbsent(font, k -> new FontGlyphData()).merge(data));
        } catch (Exception e) {
            // If page analysis fails, log and skip — image processing continues without unused-resource removal.
            LOG.log(Level.FINE, "Page analysis failed; image processing continues but unused-resource removal is skipped", e);
            // Record the page as UNKNOWN so its original /Resources is never pruned without real usage data.
            ctx.containerAnalyses.put(page.getCOSObject(), ContainerAnalysis.UNKNOWN);
        }
    }

    /**
     * Runs the content-stream analyser over the normal, rollover and down appearance streams of every
     * annotation on the page. Appearance streams already in {@code visited} are skipped.
     */
    private static void analyseAnnotationAppearances(PageAnalyzer analyzer, PDPage page,
                                                     Set<COSBase> visited) {
        // Analyses every appearance stream of every annotation on the page. A page whose
        // annotations cannot be read is skipped without an error; the page analysis itself still
        // counts.
        List<PDAnnotation> annotations;
        try {
            annotations = page.getAnnotations();
        } catch (IOException e) {
            LOG.log(Level.FINE, "Cannot read annotations for appearance analysis", e);
            return;
        }
        if (annotations == null || annotations.isEmpty()) return;
        for (PDAnnotation annotation : annotations) {
            PDAppearanceDictionary appearance = annotation.getAppearance();
            if (appearance == null) continue;
            analyseAppearanceEntry(analyzer, appearance.getNormalAppearance(), visited);
            analyseAppearanceEntry(analyzer, appearance.getRolloverAppearance(), visited);
            analyseAppearanceEntry(analyzer, appearance.getDownAppearance(), visited);
        }
    }

    /**
     * Accepts either a single stream or a state sub-dictionary, such as on/off states, and
     * analyses each stream in it. The visited.add guard stops a stream shared by several
     * annotations or states from being processed twice.
     */
    private static void analyseAppearanceEntry(PageAnalyzer analyzer,
                                               PDAppearanceEntry entry,
                                               Set<COSBase> visited) {
        if (entry == null) return;
        try {
            if (entry.isStream()) {
                PDAppearanceStream stream = entry.getAppearanceStream();
                if (stream != null && visited.add(stream.getCOSObject())) {
                    analyzer.processAppearanceStream(stream);
                }
            } else if (entry.isSubDictionary()) {
                for (PDAppearanceStream stream : entry.getSubDictionary().values()) {
                    if (stream != null && visited.add(stream.getCOSObject())) {
                        analyzer.processAppearanceStream(stream);
                    }
                }
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "Appearance analysis failed for one entry", e);
        }
    }
}
