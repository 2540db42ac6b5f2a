package org.brarilio.tools.commons.pdf2md;

/**
 * Output run with formatting.
 */
final class Run {
    String text;
    boolean bold;
    boolean italic;
    boolean strike;
    boolean code;
    /**
     * Used when the run is not an image; isImage() takes precedence over text.
     */
    String vertAlign;
    String linkUri;
    /**
     * 0-based target page for an internal-link run (see {@link PosRun#linkTargetPage}); -1
     * otherwise.
     */
    int linkTargetPage = -1;
    /**
     * Image data; for image runs used instead of text.
     */
    PosImage image;
    /**
     * Alt text for image runs.
     */
    String imageAlt;
    /**
     * Footnote id for footnote-reference runs; -1 otherwise.
     */
    int footnoteId = -1;

    /**
     * A plain formatted text run.
     */
    static Run ofText(final String text, final boolean bold, final boolean italic,
            final boolean strike) {
        final Run r = new Run();
        r.text = text;
        r.bold = bold;
        r.italic = italic;
        r.strike = strike;
        return r;
    }

    /**
     * An inline code span.
     */
    static Run ofCode(final String text) {
        final Run r = new Run();
        r.text = text;
        r.code = true;
        return r;
    }

    /**
     * An image run in reading order.
     */
    static Run ofImage(final PosImage image, final String alt) {
        final Run r = new Run();
        r.image = image;
        r.imageAlt = alt;
        return r;
    }

    /**
     * An image run is identified by a non-null image field, whatever its text is.
     */
    boolean isImage() {
        return image != null;
    }
}
