/*
 * Holds one permission row: server id, access bits, record type, folder code, display name and a
 * dirty flag. A non-null moduleRights marks a default-folder row, whose bits applyToModule copies
 * into the matching per-module field. compareTo orders rows by record type database value, then by
 * name ignoring case, as loadEntries sorts them.
 */
package app.contacts;

import app.ContactPermissionData;

import com.uvc.data.GroupFolderData.RecordType;

class PermissionEntry implements Comparable {

	ContactPermissionData moduleRights;
	/**
	 * 0 for rows not yet stored on the server; saveChanges sends those as new.
	 */
	int permissionId;

	/**
	 * Folder access bits: the low four bits hold the access level, 0x20 marks
	 * special access and 0x80 allows private records.
	 */
	int permissionBits;

	/**
	 * The RecordType of the folder.
	 */
	RecordType recordType;

	/**
	 * The name of the folder
	 */
	String displayName;

	int folderCode;

	/**
	 * Has this permission been edited by the user?
	 */
	public boolean dirty = false;

	PermissionEntry(int permissionId, int permissionBits,
			RecordType recordType, int folderCode, String displayName,
			ContactPermissionData moduleRights) {
		this.permissionId = permissionId;
		this.displayName = displayName;
		this.recordType = recordType;
		this.folderCode = folderCode;
		this.permissionBits = permissionBits;
		this.moduleRights = moduleRights;
	}

	RecordType getRecordType() {
		return this.recordType;
	}

	/**
	 * Record types without a branch, such as FILESTORE, leave moduleRights unchanged.
	 */
	final void applyToModule() {
		if (this.moduleRights == null) {
			return;
		}

		if (this.recordType == RecordType.PROJECT) {
			this.moduleRights.projectAccess = this.permissionBits;
		} else if (this.recordType == RecordType.CALENDAR) {
			this.moduleRights.calendarAccess = this.permissionBits;
		} else if (this.recordType == RecordType.TASK) {
			this.moduleRights.taskAccess = this.permissionBits;
		} else if (this.recordType == RecordType.INBOX) {
			this.moduleRights.inboxAccess = this.permissionBits;
		} else if (this.recordType == RecordType.CONTACT) {
			this.moduleRights.contactAccess = this.permissionBits;
		} else if (this.recordType == RecordType.NOTE) {
			this.moduleRights.noteAccess = this.permissionBits;
		}
	}

	@Override
	public String toString() {
		return this.displayName;
	}

	@Override
	public int compareTo(Object obj) {
		int i = this.getRecordType().dbValue()
				- ((PermissionEntry) obj).getRecordType().dbValue();
		if (i != 0) {
			return i;
		}

		return this.toString().compareToIgnoreCase(
				((PermissionEntry) obj).toString());
	}
}
