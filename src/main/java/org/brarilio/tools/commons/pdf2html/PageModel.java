/*
 * Mutable per-page holder shared by the extraction steps: LinkExtractor appends link boxes and
 * ListDetector reads runs and sets their semantics. Collections are final and created empty; index
 * is fixed at construction.
 */
package org.brarilio.tools.commons.pdf2html;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PageModel {
    final int index;
    double displayWpx, displayHpx;
    byte[] background; String backgroundExt;   // encoded page background raster
    byte[] type3Overlay; byte[] thumbnail;
    final List<TextRun> runs = new ArrayList<>();
    final List<ImagePlacement> images = new ArrayList<>();
    final List<VectorPath> vectors = new ArrayList<>();
    boolean rasterizeVectors;
    final List<TableModel> tables = new ArrayList<>();
    /**
     * Insertion order keeps clip definitions in the order they were added.
     */
    final Map<String, String> clipDefs = new LinkedHashMap<>(); // id -> svg fragment
    final List<FormWidget> widgets = new ArrayList<>();
    final List<LinkBox> links = new ArrayList<>();
    PageModel(int index) { this.index = index; }
}
