/*
 * Deep-copies PostScript values and keeps an identity map from each original to its copy, so
 * shared or cyclic references resolve to one copy. cloneObject dispatches on the runtime type.
 * Values of any other type are returned as is and still recorded. The map persists across calls,
 * so a second cloneObject on the same instance reuses the copies made by the first.
 */
package org.brarilio.tools.commons.ps2pdf;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Deep-clones PS objects, which may contain self-references.
 */
class Cloner {

    private IdentityHashMap<Object, Object> objectsCloned = new IdentityHashMap<>();

    @SuppressWarnings("unchecked")
    <T> T cloneObject(T obj) {
        if (objectsCloned.containsKey(obj)) { // for cyclic references
            return (T) objectsCloned.get(obj);
        }
        Object clonedObj = obj;
        if (obj instanceof PsString) {
            clonedObj = cloneString((PsString) obj);
        } else if (obj instanceof PsProcedure) {
            clonedObj = cloneProcedure((PsProcedure) obj);
        } else if (obj instanceof PsPackedArray) {
            clonedObj = clonePackedArray((PsPackedArray) obj);
        } else if (obj instanceof PsArray) {
            clonedObj = cloneArray((PsArray) obj);
        } else if (obj instanceof PsFont) {
            clonedObj = cloneFont((PsFont) obj);
        } else if (obj instanceof PsDict) {
            clonedObj = cloneDict((PsDict) obj);
        } else if (obj instanceof PsGraphicsState) {
            clonedObj = cloneGraphicsState((PsGraphicsState) obj);
        }
        // Container copies are already registered inside their clone methods, so this put repeats
        // the same pair. For strings, graphics states and uncloned values it is the first
        // registration.
        objectsCloned.put(obj, clonedObj);
        return (T) clonedObj;
    }

    private PsString cloneString(PsString str) {
        PsString copy = new PsString(str.type, str.value.clone());
        copy.access = str.access;
        copy.isExecutable = str.isExecutable;
        return copy;
    }

    /**
     * Registering the empty copy before the loop lets an element that refers back to this array
     * resolve to the copy under construction. For example, an array A that contains itself yields
     * a copy whose element is that copy.
     */
    private PsArray cloneArray(PsArray arr) {
        PsArray copy = new PsArray();
        objectsCloned.put(arr, copy); // for cyclic references
        for (Object obj : arr) {
            copy.add(cloneObject(obj));
        }
        copy.isExecutable = arr.isExecutable;
        copy.access = arr.access;
        return copy;
    }

    private PsPackedArray clonePackedArray(PsPackedArray arr) {
        PsPackedArray copy = new PsPackedArray();
        objectsCloned.put(arr, copy); // for cyclic references
        for (Object obj : arr) {
            copy.add(cloneObject(obj));
        }
        copy.isExecutable = arr.isExecutable;
        copy.access = arr.access;
        return copy;
    }

    private PsDict cloneDict(PsDict dict) {
        PsDict copy = new PsDict();
        objectsCloned.put(dict, copy); // for cyclic references
        // Keys are shared with the original; only the values are deep-cloned.
        for (Map.Entry<PsKey, Object> entry : dict.values.entrySet()) {
            copy.values.put(entry.getKey(), cloneObject(entry.getValue()));
        }
        copy.access = dict.access;
        return copy;
    }

    private PsProcedure cloneProcedure(PsProcedure proc) {
        PsProcedure copy = new PsProcedure();
        objectsCloned.put(proc, copy); // for cyclic references
        for (Object obj : proc) {
            copy.add(cloneObject(obj));
        }
        copy.access = proc.access;
        return copy;
    }

    /**
     * Only the matrix is duplicated. The dictionary entries, the PDF font, the glyph widths, the
     * encoding map and the other resources are shared with the original, so mutating them through
     * the copy affects both.
     */
    private PsFont cloneFont(PsFont font) {
        PsFont copy = new PsFont();
        objectsCloned.put(font, copy); // for cyclic references
        // dictionary entries are copied shallowly
        copy.values.putAll(font.values);
        // copy other font related attribute
        copy.access = font.access;
        copy.pdfont = font.pdfont;
        copy.size = font.size;
        copy.matrix = (font.matrix != null) ? font.matrix.clone() : null;
        copy.resourceStatus = font.resourceStatus;
        copy.rawBytesFont = font.rawBytesFont;
        copy.fontResourceName = font.fontResourceName;
        copy.glyphWidths = font.glyphWidths;
        copy.cidFontDict = font.cidFontDict;
        copy.type3Compiled = font.type3Compiled;
        copy.uniEncodingMap = font.uniEncodingMap;
        return copy;
    }

    /**
     * Delegates to PsGraphicsState.clone, so the depth of this copy is decided there, and nested
     * values do not pass through the identity map.
     */
    private PsGraphicsState cloneGraphicsState(PsGraphicsState gs) {
        return gs.clone();
    }

}
