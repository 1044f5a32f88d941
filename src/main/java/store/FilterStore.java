// Writes one saved filter's row (a search folder's filter, for example) with the filter procedure
// GV_Filters_470 that the caller opened and closes.
package store;

import com.uvc.database.RemoteProcedureInterface;

import filters.MessageFilter;

public class FilterStore {

    private FilterStore() {
    }

    /** Inserts the filter (id 0; it then gets its new code) or updates its row, for the user. */
    public static void saveFilters(MessageFilter filter, int userCode, RemoteProcedureInterface proc) {
        proc.setParamValue(0, filter.id == 0 ? (short) 0 : (short) 1);
        proc.setParamValue(1, filter.id);
        proc.setParamValue(2, userCode);
        proc.setParamValue(3, (short) filter.type.getCode());
        proc.setParamValue(4, 0);
        proc.setParamValue(5, filter.name);
        proc.setParamValue(6, filter.shortcut);
        proc.setParamValue(7, (short) filter.order);
        proc.setParamValue(8, (short) filter.matchMode);
        proc.setParamValue(9, filter.enabled ? (short) 0 : (short) 1);
        if (filter.id == 0) {
            filter.id = proc.executeSqlWithPKey();
        } else {
            proc.executeSql(2);
        }
    }
}
