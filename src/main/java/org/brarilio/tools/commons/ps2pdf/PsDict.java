package org.brarilio.tools.commons.ps2pdf;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Map which is used for dictionaries in the PostScript format.
 * <p>Values are stored with a {@link PsKey} as key,
 * which uses special rules for equality.</p>
 */

class PsDict {

	/**
	 * Keys are wrapped in PsKey, so lookups must also go through put, get, contains or remove
	 * rather than this map directly.
	 */
	HashMap<PsKey, Object> values = new HashMap<>();
    PsAccess   access = PsAccess.UNLIMITED;
    int        capacity;
    
    // Save-frame lifetime birth marker — see PsVm. Snapshot at construction.
    final long vmBirth = PsVm.birth();
    /**
     * Whether the dict was created in global VM, taken from the VM at construction.
     */
    boolean    vmGlobal   = PsVm.bornGlobal();

    /**
     * Record the pre-mutation state of this dict in the active VM's
     * save frame, if any. Called from every mutating method below.
     */
    void recordChange() {
        PsVm vm = PsVm.current();
        if (vm != null) vm.recordDict(this);
    }

    // Method to simplify using the access key
    public Object put(Object key, Object val) {
    	recordChange();
    	return values.put(new PsKey(key), val);
    }
    
    public Object get(Object key) {
    	return values.get(new PsKey(key));
    }
    
    public boolean contains(Object key) {
    	// A read, so nothing is recorded in the save frame.
    	return values.containsKey(new PsKey(key));
    }
    
    public void remove(Object key) {
    	recordChange();
    	values.remove(new PsKey(key));
    }

    /**
     * Copies all entries from {@code dict} into {@code this},
     * passing every value through {@code cloner}.
     *
     * @param dict what to deep copy from
     * @param cloner used for deep copying
     */
	public void deepCopyFrom(PsDict dict, Function<Object, Object> cloner) {
		// Keys are shared and only values are cloned. No recordChange call is made, so a restore
		// does not undo this copy.
		for (Map.Entry<PsKey, Object> entry : dict.values.entrySet()) {
			values.put(entry.getKey(), cloner.apply(entry.getValue()));
		}
	}
}
