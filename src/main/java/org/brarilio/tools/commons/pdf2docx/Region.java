package org.brarilio.tools.commons.pdf2docx;

import java.util.ArrayList;
import java.util.List;

/**
 * An area of the page holding a set of positioned atoms, split by a chosen axis
 * into a tree of child regions. Leaves ({@code axis == 'L'}) hold the final content.
 */
final class Region {
    double x0;
    double y0;
    double x1;
    double y1;
    final List<RegionAtom> atoms;
    char axis = 'L';
    final List<Region> children = new ArrayList<>();
    /** The region is a ruled grid. */
    boolean grid;
    /** A data grid; set together with {@link #grid}. */
    boolean dataGrid;
    /** Column and row count of the grid. */
    int gridCols;
    int gridRows;
    /** Source table model for the region, or {@code null}. */
    Table sourceTable;
    boolean offsetStacks;

    Region(final List<RegionAtom> atoms) {
        this.atoms = atoms;
        // The bounds start inverted so the first atom sets them; with no atoms they stay inverted,
        // giving x0 > x1.
        y0 = Double.MAX_VALUE;
        x0 = Double.MAX_VALUE;
        y1 = -Double.MAX_VALUE;
        x1 = -Double.MAX_VALUE;
        for (final RegionAtom a : atoms) {
            x0 = Math.min(x0, a.x0);
            y0 = Math.min(y0, a.y0);
            x1 = Math.max(x1, a.x1);
            y1 = Math.max(y1, a.y1);
        }
    }

    /**
     * Only 'L' marks a leaf; any other axis value means the children hold the content.
     */
    boolean isLeaf() {
        return axis == 'L';
    }

    /**
     * Leaves are appended depth-first in child order; the region's own atoms are not added for an
     * inner node.
     */
    void collectLeaves(final List<Region> out) {
        if (isLeaf()) {
            out.add(this);
        } else {
            for (final Region k : children) {
                k.collectLeaves(out);
            }
        }
    }
}
