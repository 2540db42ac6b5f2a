package org.brarilio.tools.commons.pdf2pptx;

import java.util.Map;

/**
 * One embedded reusable TrueType face, as written into the .pptx.
 */
final class EmbeddedFont {

    /** Running id of the face. */
    final int id;
    /** Family name the slide text uses for this face. */
    final String family;
    /** The PDF font's (subset-stripped) name, used to match later fonts. */
    final String baseFamily;
    /**
     * Weight and style of this face; together they choose the name slot() returns.
     */
    final boolean bold;
    final boolean italic;
    /** Complete SFNT the .fntdata is built from. */
    final byte[] sfnt;
    /** Source code -> the code point that addresses its glyph in this
     * face. */
    final Map<Integer, Integer> codeToEmit;

    /**
     * Creates the record describing one embedded face.
     *
     * @param id         running id of the face
     * @param family     PowerPoint family the slide text names
     * @param baseFamily family of the PDF font, after subset-strip
     * @param bold       whether the face carries bold
     * @param italic     whether the face carries italic
     * @param sfnt       complete SFNT the face is built from
     * @param codeToEmit source code -> code point in this face
     */
    EmbeddedFont(final int id, final String family, final String baseFamily,
                 final boolean bold, final boolean italic, final byte[] sfnt,
                 final Map<Integer, Integer> codeToEmit) {
        this.id = id;
        this.family = family;
        this.baseFamily = baseFamily;
        this.bold = bold;
        this.italic = italic;
        this.sfnt = sfnt;
        this.codeToEmit = codeToEmit;
    }

    /** The slot this face fills: regular, bold, italic or boldItalic. */
    String slot() {
        if (bold && italic) {
            return "boldItalic";
        }
        if (bold) {
            return "bold";
        }
        if (italic) {
            return "italic";
        }
        return "regular";
    }
}
