package org.brarilio.tools.commons.ps2pdf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.util.Matrix;

/**
 * The PostScript graphics state which contains things like
 * line width, colors, pattern, clipping areas, transformation,
 * stroke adjustment, flatness, current font, and so on.
 * <p>It also holds the current path.</p>
 */
class PsGraphicsState implements Cloneable {
	
	float currentX = 0, currentY = 0; // use a current point as with PDFBox
	/**
	 * Stored in user-space units, so transforming it to device space is left to the code that uses
	 * it.
	 */
	float lineWidth = 1; // in USER SPACE(!) units
	int lineCap = 0;
	int lineJoin = 0;
	float miterLimit = 10;
	float[] dashPattern = new float[0];
	float dashOffset = 0;
	
	// Whether the clipping area has been narrowed
	boolean clipNarrowed;
	PsArray dashArray;
	boolean strokeAdjust = false;
	float flatness = 1;
	String blendMode = "Normal";
	boolean overprint = false;
	float smoothness = 0;
	float strokingAlpha = 1.0f;
	float nonStrokingAlpha = 1.0f;
    // Text knockout, true by default.
	boolean textKnockout = true;
	PsFont currentFont = null;

    // Current transformation matrix
	Matrix ctm = new Matrix();
	/**
	 * Holds path segments for the current path; copies made by clone share the segment objects.
	 */
	List<PsPathSegment> currentPath = new ArrayList<>();
	List<PsPathSegment> clipPath = new ArrayList<>();
	String pdfPath = "";
	
	PsProcedure blackGeneration = new PsProcedure();
	PsProcedure underColorRemoval = new PsProcedure();
	PsProcedure transferRed = new PsProcedure();
	PsProcedure transferGreen = new PsProcedure();
	PsProcedure transferBlue = new PsProcedure();
	PsProcedure transferGray = new PsProcedure();
	// Default half tone for printers
	PsDict halftone = createDefaultHalftone();

	PDColorSpace colorSpace = PDDeviceGray.INSTANCE;
	PDColor color = new PDColor(Ps2Pdf.floatArray(0f), PDDeviceGray.INSTANCE);

	/** PostScript source form of the current colour space, or {@code null}. */
	Object colorSpacePsForm = null;

	/** Current pattern dictionary, or {@code null}. */
	PsDict currentPattern = null;

	/** Tint components for the current pattern. */
	float[] currentPatternTint = new float[0];

	/* === Charpath accumulation ========================================= */

	boolean charpathPending = false;
	PsString charpathString = null;
	float charpathX = 0, charpathY = 0;
	PsFont charpathFont = null;

	/** Charpaths seen earlier that are kept with this state. */
	List<Charpath> charpathsBefore = new ArrayList<>();

	static final class Charpath {
		final PsString string;
		final float x;
		final float y;
		final PsFont font;

		Charpath(PsString string, float x, float y, PsFont font) {
			this.string = string;
			this.x = x;
			this.y = y;
			this.font = font;
		}
	}

	/** Accumulated transformation delta for the current path. */
	Matrix pathAccumDelta = new Matrix();

	/** Whether the current path was started in this state. */
	boolean pathStartedHere = false;

	@Override
    public PsGraphicsState clone() {
        try {
            PsGraphicsState copy = (PsGraphicsState) super.clone();
            
            // Create new ArrayList instances for all list fields and clone the
            // mutable matrices and procedures; other references are shared.
            copy.currentPath = new ArrayList<>(this.currentPath);
            copy.clipPath = new ArrayList<>(this.clipPath);
            copy.charpathsBefore = new ArrayList<>(this.charpathsBefore);
            copy.ctm = this.ctm.clone();
            copy.pathAccumDelta = this.pathAccumDelta.clone();
            copy.blackGeneration = Ps2Pdf.cloneObject(this.blackGeneration);
            copy.underColorRemoval = Ps2Pdf.cloneObject(this.underColorRemoval);
            copy.transferRed = Ps2Pdf.cloneObject(this.transferRed);
            copy.transferGreen = Ps2Pdf.cloneObject(this.transferGreen);
            copy.transferBlue = Ps2Pdf.cloneObject(this.transferBlue);
            copy.transferGray = Ps2Pdf.cloneObject(this.transferGray);
            // The halftone dictionary is shared by reference.
            copy.halftone = this.halftone;

            return copy;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
	
	/**
     * Create default halftone dictionary for printers.
     */
    private static PsDict createDefaultHalftone() {
    	PsDict hd = new PsDict();
        hd.put("HalftoneType", 1);
        hd.put("Frequency", 60);
        hd.put("Angle", 45);
        hd.put("SpotFunction", new PsProcedure());
        return hd;
    }

    /**
     * Copy all field values from a clone of {@code source} into {@code this}, using
     * reflection to walk every declared non-static field.
     *
     * @param source state to copy from
     */
	public void copyFrom(PsGraphicsState source) {
		// The clone is taken first so this state shares no lists or matrices with source.
		var copy = source.clone();
		// Get all declared fields from the class excluding static fields
		for (Field f: PsGraphicsState.class.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				try {
					var value = f.get(copy);
					f.set(this, value);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

}
