package org.brarilio.tools.commons.ps2pdf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * List which is used for arrays in the PostScript format.
 * <p>Every mutation is recorded in the active VM's save frame.</p>
 */

class PsArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;
	
	PsAccess   access = PsAccess.UNLIMITED;
    boolean    isExecutable;
    PsArray   parentArray;
    int        parentOffset;
    
    // Save-frame lifetime birth marker — see PsDict.
    final long vmBirth = PsVm.birth();
    /**
     * Whether the array was created in global VM, set at construction.
     */
    boolean    vmGlobal   = PsVm.bornGlobal();

    /**
     * Record the pre-mutation state in the active VM's save frame, if
     * any. Called from every mutating {@link ArrayList} override.
     */
    private void recordChange() {
        PsVm vm = PsVm.current();
        // With no active VM, nothing is recorded and the change cannot be undone by a restore.
        if (vm != null) vm.recordArray(this);
    }

    /**
     * Restore the array contents from a save-frame snapshot.
     *
     * @param contents the previous contents
     */
    void restoreContents(Object[] contents) {
        // Uses the ArrayList methods directly, so a restore is not itself recorded in the save
        // frame.
        super.clear();
        super.addAll(Arrays.asList(contents));
    }
    

	@Override
	public Object set(int index, Object element) {
		recordChange();
		var val = super.set(index, element);
		// A subarray writes through to its parent at parentOffset; an index past the parent's end
		// changes only this array.
		if (parentArray != null && parentOffset + index < parentArray.size()) {
			// The parent's set records the parent's own pre-change state too.
			parentArray.set(parentOffset + index, element);
		}
		return val;
	}
	
	// All ArrayList mutators route through this class, so capture the
	// pre-mutation state in the save frame before delegating.
	@Override public boolean add(Object e) {
	    recordChange();
	    return super.add(e);
	}
	@Override public void add(int index, Object element) {
	    recordChange();
	    super.add(index, element);
	}
	@Override public boolean addAll(Collection<? extends Object> c) {
	    recordChange();
	    return super.addAll(c);
	}
	@Override public boolean addAll(int index, Collection<? extends Object> c) {
	    recordChange();
	    return super.addAll(index, c);
	}
	@Override public Object remove(int index) {
	    recordChange();
	    return super.remove(index);
	}
	@Override public boolean remove(Object o) {
	    recordChange();
	    return super.remove(o);
	}
	@Override public void clear() {
	    recordChange();
	    super.clear();
	}
	@Override protected void removeRange(int fromIndex, int toIndex) {
	    recordChange();
	    super.removeRange(fromIndex, toIndex);
	}
	@Override public boolean removeIf(Predicate<? super Object> filter) {
	    recordChange();
	    return super.removeIf(filter);
	}
	@Override public void replaceAll(UnaryOperator<Object> operator) {
	    recordChange();
	    super.replaceAll(operator);
	}
	@Override public void sort(Comparator<? super Object> c) {
	    recordChange();
	    super.sort(c);
	}
}
