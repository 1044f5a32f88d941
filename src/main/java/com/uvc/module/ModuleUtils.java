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

    /**
     * The item type under which the handlers of a table's items register (see AppContext.getModuleItemHandlers):
     * the table reference itself for a module's table, defaultType for an unknown one.
     */
    public static byte getItemTypeFromTableRef(int tableRef, int defaultType) {
        return (byte) (getRecordTypeFromTableRef(tableRef) != RecordType.DEFAULT ? tableRef : defaultType);
    }

    /** The table reference of the module's items (see getRecordTypeFromTableRef); -1 for a module without a table. */
    public static int getTableRefFromModuleID(com.uvc.core.ApplicationInterface.ModuleType module) {
        switch (module) {
            case INBOX: return RecordType.INBOX.dbValue();
            case CALENDAR: return RecordType.CALENDAR.dbValue();
            case TASK: return RecordType.TASK.dbValue();
            case CONTACT: return RecordType.CONTACT.dbValue();
            case NOTE: return RecordType.NOTE.dbValue();
            default: return -1;
        }
    }
}
