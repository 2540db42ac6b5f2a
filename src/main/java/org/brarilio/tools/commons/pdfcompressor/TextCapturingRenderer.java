package org.brarilio.tools.commons.pdfcompressor;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;

/**
 * PDFBox renderer that yields a {@link TextCapturingPageDrawer}.
 */
final class TextCapturingRenderer extends PDFRenderer {

    /**
     * The same list is shared with every drawer, so captured ops from successive pages accumulate
     * in it unless the caller replaces it.
     */
    private final List<CapturedTextOp> capturedOps;
    private final boolean paintText;
    private TextCapturingPageDrawer drawer;

    TextCapturingRenderer(PDDocument document, List<CapturedTextOp> capturedOps) {
        this(document, capturedOps, false);
    }

    /**
     * @param paintText {@code true} to let the drawer paint all text normally instead of capturing it
     */
    TextCapturingRenderer(PDDocument document, List<CapturedTextOp> capturedOps, boolean paintText) {
        super(document);
        this.capturedOps = capturedOps;
        this.paintText = paintText;
        // Subsampling is enabled so that the drawer's getSubsampling override takes effect for
        // large images.
        setSubsamplingAllowed(true);
    }

    @Override
    protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
        // A new drawer is created for each rendered page, and the field keeps only the most recent
        // one, so read drawer() right after rendering the page it belongs to.
        drawer = new TextCapturingPageDrawer(parameters, capturedOps, paintText);
        return drawer;
    }

    /** Returns the last created drawer so the caller can read opBoxes / suspectOps after rendering. */
    TextCapturingPageDrawer drawer() { return drawer; }

}
