package org.brarilio.tools.commons.pdf2html;

import java.util.List;

/**
 * One mapped AcroForm widget, in the page-local model. {@code value}/
 * {@code selected} carry the current field values.
 */
final class FormWidget {

	/**
	 * Extract produces only TEXT to LIST; PUSHBUTTON and PLACEHOLDER are never set here.
	 */
	enum Kind {
		TEXT, TEXTAREA, CHECKBOX, RADIO, COMBO, LIST, PUSHBUTTON, PLACEHOLDER
	}

	Kind kind;
	/** Page-local widget rect. */
	Rect rect;
	/** Fully qualified field name (the submit key). */
	String name;

	// value state
	String value;
	boolean readOnly;
	boolean required;
	boolean multiline;
	boolean comb;
	boolean checked;
	String onValue;
	/**
	 * Null when the field has no positive /MaxLen.
	 */
	Integer maxLen;
	boolean multiSelect;
	List<String> options;
	List<String> optionLabels;
	List<String> selected;
	/** Caption text for the widget, or null. */
	String label;

	// DA-derived appearance (left untouched when no DA data exists)
	boolean bold;
	boolean italic;
	/** DA font size in CSS px; 0 = unknown. */
	double fontSizePx;
	/** Generic family classification: serif / sans-serif / monospace. */
	String fontGeneric;
	/** '#rrggbb' text color from the DA operator, or null. */
	String textColor;
	/** Quadding: 0 left, 1 center, 2 right. */
	int align;
	/** True for textual kinds, whose box (colours, border, rotation) is styled from the PDF. */
	boolean styleBox;
	/** MK /BG fill as '#rrggbb', or null (no box at all - flat field). */
	String bgColor;
	/** MK /BC stroke as '#rrggbb', or null (no border). */
	String borderColor;
	/** Border stroke width in CSS px (0 = no border). */
	double borderWidthPx;
	/** CSS border-style (solid / dashed / outset / inset / underline). */
	String borderStyle;
	/** MK /R rotation degrees; 0 = none. */
	int rotation;
	/** Alternate field name (tooltip). */
	String tooltip;
	/** PDTextField.isPassword. */
	boolean password;
}
