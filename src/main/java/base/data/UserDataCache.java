// The locally cached user records (the users table and their contact cards): invalidate marks
// them stale so that the next query reads them from the server again.
package base.data;

import com.uvc.services.GlobalPoolInterface;

public final class UserDataCache {

    /** The local tables that hold the user records. */
    private static final String[] TABLES = {"Users", "UserContact", "UserAddress", "UVAddress"};

    private UserDataCache() {
    }

    /** Marks the user's cached user records stale; nothing to do without local caching. */
    public static void invalidate(GlobalPoolInterface pool, int userCode) {
        if (!pool.isLocalCachingEnabled()) {
            return;
        }
        pool.getLocalDatabaseManager().getTableManager().setTablesDirty(userCode, TABLES);
    }
}
