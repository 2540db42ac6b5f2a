package org.brarilio.tools.commons.pdf2docx;

/** A formatted text run, an inline image or a tab. */
final class Run {
    String text;
    String fontFamily;    // null for image runs
    /**
     * -1 means no font id was given, as with the six-argument ofText.
     */
    int fontId = -1;      // -1 when unset
    double fontSizePt;
    /** Horizontal scale factor; 1.0 is normal width. */
    double hScale = 1.0;
    double widthPt;
    double trackingPt;    // extra per-character spacing
    boolean bold;
    boolean italic;
    boolean underline;
    boolean strike;
    boolean blankFillRule;
    int underlineDash;
    boolean vanish;       // invisible text
    boolean outline;
    String vertAlign;
    boolean rtl;          // right-to-left run
    /**
     * -1 means no background; any other value is an RGB fill.
     */
    int bgRgb = -1;       // background fill (-1 none)
    String linkUri;       // hyperlink target URI
    /**
     * -1 means there is no internal link target.
     */
    int linkTargetPage = -1; // internal link: target page index
    int colorRgb;
    // image runs
    PosImage image;
    boolean fraction;     // fraction glyph image
    boolean inlineIcon;
    double raisePt;
    // tab runs
    boolean tab;
    boolean hfSuppressed;
    /**
     * -1 means the run carries no footnote.
     */
    int footnoteId = -1;  // footnote id, -1 if none
    String fnMark;        // footnote marker text

    static Run ofText(String text, String family, double sizePt, boolean bold, boolean italic, int colorRgb) {
        Run r = new Run();
        r.text = text;
        r.fontFamily = family;
        r.fontSizePt = sizePt;
        r.bold = bold;
        r.italic = italic;
        r.colorRgb = colorRgb;
        return r;
    }

    static Run ofText(String text, String family, double sizePt, boolean bold, boolean italic, int colorRgb, int fontId) {
        Run r = ofText(text, family, sizePt, bold, italic, colorRgb);
        r.fontId = fontId;
        return r;
    }

    /**
     * Image runs have no text and no font family; isImage checks only whether image is set.
     */
    static Run ofImage(PosImage image) {
        Run r = new Run();
        r.image = image;
        return r;
    }

    static Run ofFraction(PosImage image) {
        Run r = ofImage(image);
        r.fraction = true;
        return r;
    }

    static Run ofTab() {
        Run r = new Run();
        r.tab = true;
        return r;
    }

    boolean isImage() {
        return image != null;
    }
}
