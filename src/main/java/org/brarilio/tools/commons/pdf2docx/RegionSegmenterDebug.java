/*
 * Loads a PDF, runs PageTextExtractor and RegionSegmenter on each page, and prints the resulting
 * region tree to standard output as a summary line followed by an indented outline. The extraction
 * options and one FontRegistry are built once and shared by all pages, while each page gets its
 * own DocResources. When an output directory is given, each page is rendered at the requested DPI,
 * region boxes are stroked onto the image, and the image is saved. Counting, outlining and drawing
 * each walk the same tree depth-first through Region.children.
 */
package org.brarilio.tools.commons.pdf2docx;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Diagnostic: segment every page of a PDF, print the region tree with leaf
 * and grid counts, and, when an output directory is given, write each page
 * rendered by PDFRenderer with the region boxes overlaid (leaves green,
 * grids blue, data grids red) as page-N.png into that directory.
 */
final class RegionSegmenterDebug {

    private RegionSegmenterDebug() {}

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: RegionSegmenterDebug <in.pdf> [outDir] [dpi]");
            return;
        }
        File in = new File(args[0]);
        File outDir = args.length >= 2 ? new File(args[1]) : null;
        // An unparsable third argument throws NumberFormatException before the PDF is opened.
        float dpi = args.length >= 3 ? Float.parseFloat(args[2]) : 120f;
        if (outDir != null) {
            //noinspection ResultOfMethodCallIgnored
            outDir.mkdirs();
        }
        Pdf2DocxOptions.Builder ob = new Pdf2DocxOptions.Builder();
        ob.layoutMode = Pdf2Docx.LayoutMode.FLOW;
        ob.vectorCoverageThreshold = 0.12;
        ob.embedFonts = false;
        Pdf2DocxOptions opts = ob.build();

        try (PDDocument doc = Loader.loadPDF(in)) {
            FontRegistry fonts = new FontRegistry(false);
            // No renderer is created without an output directory, which skips all image work
            // below.
            PDFRenderer renderer = (outDir != null)
                ? new PDFRenderer(doc)
                : null;
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                PDPage page = doc.getPage(i);
                PageTextExtractor.PageExtract ex =
                    PageTextExtractor.extract(page, opts, new DocResources(fonts), doc.getDocumentCatalog());
                Region tree = RegionSegmenter.segment(ex);
                List<Region> leaves = new ArrayList<>();
                tree.collectLeaves(leaves);
                // Slot 0 accumulates grid regions and slot 1 accumulates data grids, both filled
                // by the recursive count walk.
                int[] g = new int[]{0, 0};
                count(tree, g);
                System.out.printf("page %d: %.0fx%.0f pt  runs=%d img=%d  leaves=%d grids=%d dataGrids=%d%n",
                    i + 1, ex.widthPt, ex.heightPt, ex.runs.size(), ex.images.size(),
                    leaves.size(), g[0], g[1]);
                outline(tree, 0);

                if (renderer != null) {
                    BufferedImage img = renderer.renderImageWithDPI(i, dpi);
                    // PDF points are 1/72 inch, so this maps points to pixels: at the default 120
                    // dpi s is about 1.67, and a box at x0=72 lands at pixel 120.
                    float s = dpi / 72f;
                    overlay(img, tree, s);
                    File f = new File(outDir, "page-" + (i + 1) + ".png");
                    ImageIO.write(img, "png", f);
                }
            }
        }
    }

    private static void count(Region r, int[] g) {
        // Data grids are counted only inside grids, so g[1] never exceeds g[0].
        if (r.grid) {
            g[0]++;
            if (r.dataGrid) g[1]++;
        }
        for (Region k : r.children) count(k, g);
    }

    private static void outline(Region r, int depth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        // Inner nodes are labelled by split axis, with 'V' shown as Vcol and any other axis as
        // Hband.
        String kind = r.isLeaf() ? "leaf" : (r.axis == 'V' ? "Vcol" : "Hband");
        sb.append(kind).append(String.format(" [%.0f,%.0f %.0fx%.0f] atoms=%d",
            r.x0, r.y0, r.x1 - r.x0, r.y1 - r.y0, r.atoms.size()));
        if (r.grid) {
            sb.append(r.dataGrid ? "  DATA-GRID " : "  grid ").append(r.gridCols).append('x').append(r.gridRows);
        }
        System.out.println(sb);
        for (Region k : r.children) outline(k, depth + 1);
    }

    private static void overlay(BufferedImage img, Region r, float s) {
        Graphics2D gfx = img.createGraphics();
        // Stroke width scales with the pixel factor but stays at least one pixel at low DPI.
        gfx.setStroke(new BasicStroke(Math.max(1, s)));
        draw(gfx, r, s);
        gfx.dispose();
    }

    private static void draw(Graphics2D gfx, Region r, float s) {
        // Grid status is checked first, so a leaf that is also a grid gets the grid colour, and
        // inner non-grid nodes draw no box.
        if (r.grid) {
            gfx.setColor(r.dataGrid ? new Color(220, 0, 0) : new Color(0, 80, 220));
            rect(gfx, r, s);
        } else if (r.isLeaf()) {
            gfx.setColor(new Color(0, 150, 0));
            rect(gfx, r, s);
        }
        for (Region k : r.children) draw(gfx, k, s);
    }

    private static void rect(Graphics2D gfx, Region r, float s) {
        // Each coordinate and extent is truncated to int separately, so edges may sit up to a
        // pixel off the exact scaled position.
        gfx.drawRect((int) (r.x0 * s), (int) (r.y0 * s),
            (int) ((r.x1 - r.x0) * s), (int) ((r.y1 - r.y0) * s));
    }
}
