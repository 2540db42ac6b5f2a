package org.brarilio.tools.commons.pdf2md;

import java.util.ArrayList;
import java.util.List;

/** A collected footnote with its id and inline runs. */
final class Footnote {

    final int id;
    /**
     * Starts empty and is filled in place after construction.
     */
    final List<Run> content = new ArrayList<>();

    Footnote(int id) {
        this.id = id;
    }
}
