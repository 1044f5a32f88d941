package com.uvc.module;

import com.uvc.data.GroupFolderData.RecordType;

/** Helpers about the application's modules. */
public final class ModuleUtils {

    private ModuleUtils() {
    }

    /** The module whose records a table reference (0 contacts, 1 calendar, 2 tasks, 3 projects, 5 inbox, 10 file store, 100 notes) names. */
    public static RecordType getRecordTypeFromTableRef(int tableRef) {
        return RecordType.fromDbValue((short) tableRef);
    }
}
