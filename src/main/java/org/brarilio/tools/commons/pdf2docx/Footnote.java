package org.brarilio.tools.commons.pdf2docx;

import java.util.ArrayList;
import java.util.List;

/**
 * One footnote: its number, its content runs and the run whose style its marker takes.
 */
final class Footnote {

    final int number;

    // Document-wide id; -1 until assigned.
    int globalId = -1;

    final List<Run> content = new ArrayList<>();

    // Run whose style the footnote marker takes.
    Run markerStyle;

    Footnote(int number) {
        this.number = number;
    }
}
