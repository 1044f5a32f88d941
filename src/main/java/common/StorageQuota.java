/*
 * The user's storage allowance as the server grants it: for each kind of item (0: messages) the
 * limit and what is used of it.
 */
package common;

public class StorageQuota {

    private final int[] limits;
    private final int[] used;

    public StorageQuota(int[] limits, int[] used) {
        this.limits = limits.clone();
        this.used = used.clone();
    }

    /** The most items of the kind the user may keep (0 for a kind the quota does not know). */
    public int getLimit(int kind) {
        return kind >= 0 && kind < limits.length ? limits[kind] : 0;
    }

    /** The items of the kind the user keeps now. */
    public int getUsed(int kind) {
        return kind >= 0 && kind < used.length ? used[kind] : 0;
    }
}
