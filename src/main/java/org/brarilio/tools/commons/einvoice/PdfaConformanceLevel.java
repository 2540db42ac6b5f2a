package org.brarilio.tools.commons.einvoice;

/**
 * PDF/A conformance level with the letter written to pdfaid:conformance.
 */
public enum PdfaConformanceLevel {
    ACCESSIBLE("A"),
    BASIC("B"),
    UNICODE("U");

    private final String letter;

    PdfaConformanceLevel(String letter) {
        this.letter = letter;
    }

    public String getLetter() {
        return letter;
    }

    /**
     * The letter is matched exactly ("B", not "b").
     *
     * @throws IllegalArgumentException for any other letter
     */
    public static PdfaConformanceLevel findByLetter(String letter) {
        for (PdfaConformanceLevel level : values()) {
            if (level.letter.equals(letter)) {
                return level;
            }
        }
        throw new IllegalArgumentException("Unknown PDF/A conformance level: " + letter);
    }
}
