package org.brarilio.tools.commons.ps2pdf;

import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.SymbolEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.ZapfDingbatsEncoding;
import org.apache.pdfbox.util.Matrix;

/*
 * A PostScript font dictionary backed by a PDFBox font.
 */
class PsFont extends PsDict implements PsResource {

    private static final Logger LOG = Logger.getLogger(PsFont.class.getName());

    /**
     * Starts at 1, the same as in PsFile.
     */
    int      resourceStatus = 1;
    double   size;               // absolute font size
    Matrix   matrix;             // font matrix - relative coordinates
    PDFont   pdfont;
    boolean  rawBytesFont = false; // true when the font is loaded with raw byte encoding
    String   fontResourceName = null; // resource name of the font
    float[]  glyphWidths = null; // Pre-computed glyph advance widths
    COSDictionary cidFontDict = null; // Original CID font dict
    boolean  type3Compiled = false; // true when the Type 3 font has been compiled
    int[]    uniEncodingMap = null; // Unicode->GID map (null if not used)

    public PsFont() {
        
    }
    
    public PsFont(PDFont pdfont) {
        this.pdfont = pdfont;
        this.size = 1.0;
        initializeFontDict();
    }

    public PsFont(PsFont font, double size) {
        // The PDFBox font and cached glyph tables are shared with the parent, not copied.
        this.pdfont = font.pdfont;
        this.size = size;
        // Clone the font matrix so later changes don't leak between fonts.
        this.matrix = font.matrix != null ? font.matrix.clone() : null;
        this.rawBytesFont = font.rawBytesFont;
        this.fontResourceName = font.fontResourceName;
        this.glyphWidths = font.glyphWidths;
        this.cidFontDict = font.cidFontDict;
        this.type3Compiled = font.type3Compiled;
        this.uniEncodingMap = font.uniEncodingMap;
        // Copy font entries from parent
        this.values.putAll(font.values);
        // Update FontMatrix with scale
        updateFontMatrixForScale(size);
        // Keep a back-reference to the parent font.
        this.put("OrigFont", font);
        // A fresh /ScaleMatrix reflects this scaling.
        PsArray scaleMatrix = new PsArray();
        // The scale matrix is [size 0 0 size 0 0], e.g. size 12 gives [12 0 0 12 0 0].
        scaleMatrix.add(size); scaleMatrix.add(0.0); scaleMatrix.add(0.0);
        scaleMatrix.add(size); scaleMatrix.add(0.0); scaleMatrix.add(0.0);
        this.put("ScaleMatrix", scaleMatrix);
    }

    public PsFont(PsFont font, Matrix matrix) {
        this.pdfont = font.pdfont;
        this.size = font.size;
        // Concatenate the parent's matrix with the new matrix.
        this.matrix = font.matrix != null ? font.matrix.multiply(matrix) : matrix.clone();
        this.rawBytesFont = font.rawBytesFont;
        this.fontResourceName = font.fontResourceName;
        this.glyphWidths = font.glyphWidths;
        this.cidFontDict = font.cidFontDict;
        this.type3Compiled = font.type3Compiled;
        this.uniEncodingMap = font.uniEncodingMap;
        // Copy font entries from parent
        this.values.putAll(font.values);
        // Update FontMatrix in the dict using the given matrix
        updateFontMatrixWithMatrix(matrix);
        // Back-reference to the parent font.
        this.put("OrigFont", font);
        // Replace /ScaleMatrix with this matrix.
        this.put("ScaleMatrix", Ps2Pdf.matrixToArray(matrix));
    }
    
    /**
     * Own constructor - needed for copying values from PsDict.
     *
     * @param values orginal values
     */
    public PsFont(PsDict values) {
        // Entries are copied but pdfont stays null, so getPDFont falls back to Helvetica until one
        // is set.
        this.values.putAll(values.values);
        this.size = 1.0;
    }

	/**
     * Get the size of the font.
     * 
     * @return the size
     */
    public double getFontSize() {
		return size;
	}
	
	 /**
     * Get the PDFBox font instance, falling back to Helvetica if none is set.
     * 
     * @return the font
     */
	public PDFont getPDFont() {
		if (this.pdfont != null) {
			return this.pdfont;
		}
        Object fn = this.get("FontName");
		String nameStr = fn != null ? fn.toString() : "<no FontName>";
		LOG.warning("pdfont is null for font [" + nameStr + "], falling back to Helvetica");
		// The fallback is cached, so the warning is logged only once per font.
		this.pdfont = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
		return this.pdfont;
	}
	
	 /**
     * Get the matrix for scaling the font.
     * 
     * @return the matrix
     */
	public Matrix getFontMatrix() {
		if (this.matrix == null) {
			// With no matrix set, a fresh identity matrix is returned each time; otherwise the
			// stored instance is returned and can be changed by callers.
			return new Matrix();
		}
		return matrix;
	}
	
    /**
     * Initialize the PostScript font dictionary with default values.
     * This is called by the constructor that takes a PDFont instance.
     */
    private void initializeFontDict() {
        this.put("FontType", 1); // Type 1 font
        if (this.pdfont != null) {
            this.put("FontName", new PsName(PsName.Type.LITERAL, this.pdfont.getName()));
        }
        
        // Default font matrix (1/1000 scale)
        PsArray fontMatrix = new PsArray();
        // The 1/1000 scale maps 1000 glyph-space units to one text-space unit.
        fontMatrix.add(0.001);
        fontMatrix.add(0.0);
        fontMatrix.add(0.0);
        fontMatrix.add(0.001);
        fontMatrix.add(0.0);
        fontMatrix.add(0.0);
        this.put("FontMatrix", fontMatrix);
        
        // Default bounding box
        PsArray fontBBox = new PsArray();
        fontBBox.add(-200.0);
        fontBBox.add(-200.0);
        fontBBox.add(1000.0);
        fontBBox.add(900.0);
        this.put("FontBBox", fontBBox);
        
        // Symbol and ZapfDingbats get their built-in encodings,
        // all other fonts the standard encoding.
        String base = this.pdfont != null ? this.pdfont.getName() : null;
        // Compares against the PDFBox font name, so only exact base names match.
        if ("Symbol".equals(base)) {
            this.put("Encoding", FontUtils.createStandardEncodingArray(
                    SymbolEncoding.INSTANCE));
        } else if ("ZapfDingbats".equals(base)) {
            this.put("Encoding", FontUtils.createStandardEncodingArray(
                    ZapfDingbatsEncoding.INSTANCE));
        } else {
            this.put("Encoding", FontUtils.STANDARD_ENCODING);
        }
    }
    
    private void updateFontMatrixForScale(double scale) {
        // Update FontMatrix with scale factor
        PsArray fontMatrix;
        // A FontMatrix that is not a PsArray is replaced with the default.
        if (this.contains("FontMatrix") && this.get("FontMatrix") instanceof PsArray) {
            PsArray existing = (PsArray) this.get("FontMatrix");
            // The matrix is copied so the parent font's array, shared through the values map, is
            // not changed.
            fontMatrix = new PsArray();
            for (Object elem : existing) {
                fontMatrix.add(elem);
            }
        } else {
            // Default FontMatrix
            fontMatrix = new PsArray();
            fontMatrix.add(0.001);
            fontMatrix.add(0.0);
            fontMatrix.add(0.0);
            fontMatrix.add(0.001);
            fontMatrix.add(0.0);
            fontMatrix.add(0.0);
        }
        
        // Apply scale to all elements
        for (int i = 0; i < 6 && i < fontMatrix.size(); i++) {
            // Throws ClassCastException if an entry is not a Number.
            fontMatrix.set(i, ((Number)fontMatrix.get(i)).doubleValue() * scale);
        }
        this.put("FontMatrix", fontMatrix);
    }
    
    /**
     * Update the FontMatrix in the dictionary by concatenating the existing
     * FontMatrix with a transform: new = old * m.
     */
    private void updateFontMatrixWithMatrix(Matrix m) {
        Matrix resultFM = m;
        
        Object fontTypeObj = this.get("FontType");
        // A missing or non-numeric FontType is taken as not Type 3.
        boolean isType3 = fontTypeObj instanceof Number && ((Number)fontTypeObj).intValue() == 3;

        // Get existing FontMatrix and apply transformation
        Object existingFMObj = this.get("FontMatrix");
        // A missing or malformed FontMatrix is replaced by m alone rather than concatenated.
        if (existingFMObj instanceof PsArray existingArr && existingArr.size() == 6) {
            Matrix oldFM = Ps2Pdf.arrayToMatrix(existingArr);
            float oa = oldFM.getScaleX();
            float ob = oldFM.getShearY();
            float oc = oldFM.getShearX();
            float od = oldFM.getScaleY();
            float otx = oldFM.getTranslateX();
            float oty = oldFM.getTranslateY();

            float ma = m.getScaleX();
            float mb = m.getShearY();
            float mc = m.getShearX();
            float md = m.getScaleY();
            float mtx = m.getTranslateX();
            float mty = m.getTranslateY();

            // This is the product old × m in row-vector form: a and b are the first row, c and d
            // the second, and tx and ty the translation.
            resultFM = new Matrix(
                    oa * ma + ob * mc, oa * mb + ob * md,
                    oc * ma + od * mc, oc * mb + od * md,
                    otx * ma + oty * mc + mtx, otx * mb + oty * md + mty);
        }

        // Store the concatenated matrix in the FontMatrix dict
        this.put("FontMatrix", Ps2Pdf.matrixToArray(resultFM));
        
        // Take the font size from the length of the matrix's x basis
        // |(a, b)| = sqrt(a² + b²); lengths <= 0.001 leave the size unchanged.
        // Type 3 fonts use the resulting FontMatrix, all other types this.matrix.
        Matrix sizeSource = isType3 ? resultFM : this.matrix;
        // The scale is the length of (a, b), e.g. a=0.012, b=0 gives 0.012, and a=3, b=4 gives 5.
        float sx = sizeSource.getScaleX();
        float sy = sizeSource.getShearY();
        double xBasisLen = Math.sqrt((double) sx * sx + (double) sy * sy);
        // This skips a degenerate or tiny x basis, which would give a near-zero size.
        if (xBasisLen > 0.001) {
            this.size = xBasisLen;
        }
    }

    // Resource trait methods

    @Override
    public int getResourceStatus() {
        return resourceStatus;
    }

    @Override
    public void setResourceStatus(int status) {
        this.resourceStatus = status;
    }
}
