package org.brarilio.tools.commons.ps2pdf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * Models the PostScript VM as a list of save levels, one per nesting depth of
 * {@code save}/{@code restore}. A local container born before the top save captures its
 * contents in that level the first time it is recorded; {@code restore(depth)} then puts back
 * the captured contents of the discarded levels newest-first.
 */
final class PsVm {

    /**
     * Per thread so that containers created during interpretation can find their VM without being
     * handed a reference.
     */
    private static final ThreadLocal<PsVm> CURRENT = new ThreadLocal<>();

    /**
     * Set by the {@code true/false setglobal} operators. While true, new containers are allocated in
     * global memory: restore leaves them untouched and they do not participate in the save/restore
     * mechanism.
     */
    boolean globalMode;

    /**
     * Advanced by every save; new containers take its current value as their birth stamp.
     */
    private long clock = INITIAL_CLOCK;

    private static final long INITIAL_CLOCK = 1L;

    private final ArrayList<Level> levels = new ArrayList<>();

    private boolean restoring;

    private static final class Level {

        /**
         * Value of {@link #clock} when this save was created
         */
        final long stamp;

        final IdentityHashMap<PsDict, HashMap<PsKey, Object>> dicts = new IdentityHashMap<>();

        final IdentityHashMap<PsArray, Object[]> arrays = new IdentityHashMap<>();

        Level(long stamp) {
            this.stamp = stamp;
        }

    }

    /**
     * The PsVm bound on this thread, or null if none is bound.
     */
    static PsVm current() {
        return CURRENT.get();
    }

    /**
     * Binds {@code vm} as the current VM of this thread and returns the previous
     * binding, to be restored with another call to this method in a finally block.
     */
    static PsVm bind(PsVm vm) {
        PsVm prev = CURRENT.get();
        if (vm == null) {
            CURRENT.remove();
        }
        else {
            CURRENT.set(vm);
        }
        return prev;
    }

    /**
     * Birth stamp for a new container: the current clock, or 0 when no VM is bound.
     */
    static long birth() {
        PsVm vm = CURRENT.get();
        if (vm == null) {
            // Stamp 0 is below every save stamp because the clock starts at 1 and only grows, so
            // such containers are always captured.
            return 0;
        }
        return vm.clock;
    }

    /**
     * Whether newly minted containers go to global memory. No current VM means setup context, hence global.
     */
    static boolean bornGlobal() {
        PsVm vm = CURRENT.get();
        return vm == null || vm.globalMode;
    }

    int save() {
        // Pre-increment: the new level's stamp is greater than every existing birth, so only older
        // containers are captured.
        levels.add(new Level(clock += 1));
        // The returned depth is the level count after the push; restore with that depth drops this
        // level and every newer one.
        return levels.size();
    }

    void restore(int depth) {
        // Turns off recording while contents are put back, so restoring does not write snapshots
        // into lower levels.
        restoring = true;
        try {
            // The max with 1 keeps depth 0 from looping on an empty list; depth 0 and 1 both clear
            // every level.
            while (levels.size() >= Math.max(depth, 1)) {
                Level level = levels.remove(levels.size() - 1);
                level.dicts.forEach((d, v) -> {
                    d.values.clear();
                    d.values.putAll(v);
                });
                // Levels are popped newest-first, so the oldest snapshot is written last and wins.
                level.arrays.forEach((a, v) -> a.restoreContents(v));
            }
        }
        finally {
            restoring = false;
        }
    }

    /**
     * The save level that must capture the object's contents, or null when the object is global,
     * no save is active or a restore is running.
     */
    private Level levelFor(long birth, boolean global) {
        if (restoring || levels.isEmpty() || global) {
            return null;
        }

        Level top = levels.get(levels.size() - 1);

        // only objects born before the top save need their contents captured
        return birth < top.stamp ? top : null;
    }

    void recordDict(PsDict dict) {
        Level level = levelFor(dict.vmBirth, dict.vmGlobal);
        // Only the first change after a save is captured; later changes in the same level keep
        // that snapshot.
        if (level != null && !level.dicts.containsKey(dict)) {
            level.dicts.put(dict, new HashMap<>(dict.values));
        }
    }

    void recordArray(PsArray array) {
        Level level = levelFor(array.vmBirth, array.vmGlobal);
        if (level != null && !level.arrays.containsKey(array)) {
            level.arrays.put(array, array.toArray());
        }
    }

}
