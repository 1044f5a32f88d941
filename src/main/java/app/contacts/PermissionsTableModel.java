/*
 * Backs the permissions table with four columns: module, folder name with icon, access level and a
 * private-records checkbox. loadEntries fills the rows from a group-permission query for the owner
 * plus the module default folders, sorted. getValueAt decodes each entry's bits into labels;
 * setValueAt encodes the choice back, marks the row dirty and pushes it to the module record. Row
 * lookup, removal, reading and the final fill share this model's lock.
 */
package app.contacts;

import app.ContactPermissionData;

import common.groups.GroupPermissionQuery;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.database.ResultSetInterface;
import com.uvc.ui.ArrayComboBoxModel;
import com.uvc.ui.icons.IconLoader;
import com.uvc.gui.table.CellIcon;
import com.uvc.gui.table.ColumnSpec;
import com.uvc.gui.table.IconTextCell;
import com.uvc.module.ModuleUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;
import resources.BundleLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

class PermissionsTableModel extends AbstractTableModel {

	private final GroupPermissionsPanel panel;
	/**
	 * Array of table columns
	 */
	final ColumnSpec[] columns;

	/**
	 * ArrayList of PermissionEntry objects
	 */
	ArrayList entries;

	/**
	 * ArrayList of PermissionEntry objects which have been deleted from
	 * 'entries'
	 */
	ArrayList deletedEntries;

	/**
	 * Record types without an icon show plain text in the Name column.
	 */
	private final HashMap iconsByType;

	PermissionsTableModel(GroupPermissionsPanel groupPermissionsPanel) {
		panel = groupPermissionsPanel;
		columns = new ColumnSpec[] {
				new ColumnSpec(null, panel.localeBundle
						.getString("Module_Type"), 100, 10,
						true),
				new ColumnSpec(null,
						panel.localeBundle.getString("Name"), 100,
						10, true),
				new ColumnSpec(null, panel.localeBundle
						.getString("Access"), 20,
						0, true),
				new ColumnSpec(null, panel.localeBundle
						.getString("Allow_Private"), 20,
						0, true), };
		this.entries = new ArrayList();
		this.deletedEntries = new ArrayList();
		this.iconsByType = new HashMap();
		this.iconsByType.put(RecordType.CALENDAR,
				IconLoader.getIcon("CalendarFullAccess"));
		this.iconsByType.put(RecordType.TASK,
				IconLoader.getIcon("TaskFullAccess"));
		this.iconsByType.put(RecordType.PROJECT,
				IconLoader.getIcon("ProjectFullAccess"));
		this.iconsByType.put(RecordType.CONTACT, new ImageIcon(
				this.getClass().getResource("/Icons/AddressBook16.png")));
		this.iconsByType.put(RecordType.NOTE, new ImageIcon(this
				.getClass().getResource("/Icons/Note16.png")));
		this.iconsByType.put(RecordType.INBOX,
				IconLoader.getIcon("Messenger/SendMessage16"));
		this.iconsByType.put(RecordType.FILESTORE,
				IconLoader.getIcon("FileStore16"));
	}

	synchronized PermissionEntry getEntry(int index) {
		return (PermissionEntry) this.entries.get(index);
	}

	/**
	 * The removed entry is kept so saveChanges can delete it on the server.
	 */
	synchronized void removeEntry(int index) {
		this.deletedEntries.add(this.entries.get(index));
		this.entries.remove(index);
		fireTableRowsDeleted(index, index);
	}

	@Override
	public int getRowCount() {
		return this.entries == null ? 0 : this.entries.size();
	}

	@Override
	public int getColumnCount() {
		return this.columns.length;
	}

	@Override
	public String getColumnName(int column) {
		return this.columns[column].toString();
	}

	@Override
	public Class getColumnClass(int col) {
		// With no rows getValueAt returns "", so every column reports String; column 3 reports
		// Boolean only once a row exists.
		return getValueAt(0, col).getClass();
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		// Also loads the shared combo for the row about to be edited, with calendar or plain
		// labels and the current one selected; setValueAt depends on this. Column 3 is editable
		// whenever online.
		if (this.panel.globalPool.isWorkingOffline() || col == 0 || col == 1) {
			return false;
		} else if (col == 2) {
			if (row < 0 || row >= getRowCount()) {
				return false;
			}

			PermissionEntry entry = (PermissionEntry) this.entries.get(row);

			ArrayComboBoxModel combo = new ArrayComboBoxModel(
					(entry.getRecordType() == RecordType.CALENDAR) ? this.panel.calendarAccessLabels
							: this.panel.accessLabels, true);
			this.panel.permissionCombo.setModel(combo);
			this.panel.permissionCombo.setSelectedItem(getValueAt(row, col));
		}

		return true;
	}

	@Override
	public synchronized Object getValueAt(int row, int col) {

		int count = getRowCount();
		if (row < 0 || row >= count) {
			return "";
		}

		PermissionEntry entry = (PermissionEntry) this.entries.get(row);

		Object obj;
		switch (col) {
		case 0:
			obj = "";
			if (entry.getRecordType() == RecordType.CALENDAR) {
				obj = LocaleUtils
						.getString("Resources/Messenger/LocaleInfo",
								"Calendar_Module");
			} else if (entry.getRecordType() == RecordType.TASK) {
				obj = LocaleUtils
						.getString("Resources/Messenger/LocaleInfo", "Task_Module");
			} else if (entry.getRecordType() == RecordType.CONTACT) {
				obj = LocaleUtils.getString("Resources/Messenger/LocaleInfo",
						"Address_Book_Module");
			} else if (entry.getRecordType() == RecordType.NOTE) {
				// These types take fixed slots 3 to 6 of ModuleNameText; unmatched types show an
				// empty cell.
				obj = BundleLoader.getStringArray("ModuleNameText")[3];
			} else if (entry.getRecordType() == RecordType.PROJECT) {
				obj = BundleLoader.getStringArray("ModuleNameText")[4];
			} else if (entry.getRecordType() == RecordType.INBOX) {
				obj = BundleLoader.getStringArray("ModuleNameText")[5];
			} else if (entry.getRecordType() == RecordType.FILESTORE) {
				obj = BundleLoader.getStringArray("ModuleNameText")[6];
			}
			return obj;
		case 1:
			obj = this.iconsByType.get(entry.getRecordType());
			if (obj == null) {
				return entry.toString();
			} else {
				return new IconTextCell(entry.toString(), new CellIcon(null, (ImageIcon) obj),
						entry.toString());
			}
		case 2:
			// Low four bits: zero shows nothing. Calendar: 1 gives label 0, 2 gives label 3 if
			// 0x20 is set else label 2, other values label 1. Others: 2 gives label 1, else label
			// 0.
			if ((entry.permissionBits & 0xf) == 0) {
				return "";
			}

			if (entry.getRecordType() == RecordType.CALENDAR) {
				if ((entry.permissionBits & 0xf) == 1) {
					return this.panel.calendarAccessLabels[0];
				} else if ((entry.permissionBits & 0xf) == 2) {
					if ((entry.permissionBits & 0x20) > 0) {
						return this.panel.calendarAccessLabels[3];
					} else {
						return this.panel.calendarAccessLabels[2];
					}
				} else {
					return this.panel.calendarAccessLabels[1];
				}
			} else {
				if ((entry.permissionBits & 0xf) == 2) {
					return this.panel.accessLabels[1];
				} else {
					return this.panel.accessLabels[0];
				}
			}
		case 3:
			obj = ((entry.permissionBits & 0x80) > 0) ? Boolean.TRUE
					: Boolean.FALSE;
			return obj;
		default:
			return "";
		}
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		PermissionEntry entry = (PermissionEntry) this.entries.get(row);
		// Marked dirty for any column, even one that changes no bits.
		entry.dirty = true;

		int i;
		switch (col) {
		case 2:
			i = this.panel.permissionCombo.getSelectedIndex();

			// Mask 0xd0 clears the level and 0x20 but keeps 0x80. Example: calendar bits 0x81 with
			// index 3: 0x81 & 0xd0 = 0x80, then 0x82, then 0xA2, shown as label 3.
			entry.permissionBits &= 0xd0;

			if (entry.getRecordType() == RecordType.CALENDAR) {
				if (i == 0) {
					entry.permissionBits |= 1;
				} else if (i == 1) {
					entry.permissionBits |= 4;
				} else {
					entry.permissionBits |= 2;
				}

				if (i == 3) {
					entry.permissionBits |= 0x20;
				}
			} else {
				entry.permissionBits |= (i == 0) ? 1 : 2;
			}
			break;
		case 3:
			// Clears only the private bit before setting it from the checkbox.
			entry.permissionBits &= 0x7f;
			if (((Boolean) value).booleanValue()) {
				entry.permissionBits |= 0x80;
			}
			break;
		}

		entry.applyToModule();
	}

	/**
	 * Collects into a local list and appends it to the model only at the end, under the lock.
	 * Always returns 1.
	 */
	int loadEntries(ContactPermissionData perms) {
		int id, i, value, folderCode, permBits;
		short recordTypeValue;

		ArrayList entries = new ArrayList();
		ResultSetInterface rs;

		rs = new GroupPermissionQuery(9, 0, this.panel.ownerId,
				this.panel.application).execute();
		if (rs != null) {
			while (rs.moveNext()) {
				// Column 3 is read and discarded; rows with id 0 are skipped, and a failing row is
				// logged and skipped. Names start empty and are filled below.
				try {
					id = rs.getLong(0);
					folderCode = rs.getLong(1);
					permBits = rs.getShort(2);
					rs.getShort(3);
					recordTypeValue = rs.getShort(4);
					if (id == 0) {
						continue;
					}
					entries.add(new PermissionEntry(id, permBits, RecordType
							.fromDbValue(recordTypeValue), folderCode, "", null));
				} catch (Throwable ex) {
					UVCLogger.logError(ex, "GV_SelectAllGroupPermissions_550: " + ex,
							false);
				}
			}
			rs.close();
		}

		int tableRef;
		RecordType rt;
		int[] accessClasses = new int[] { 1, 2, 0, 100, 3, 5, 10 };

		for (i = 0; i < accessClasses.length; i++) {
			// get default folder permissions
			rt = ModuleUtils.getRecordTypeFromTableRef(accessClasses[i]);
			tableRef = accessClasses[i];
			// Table ref 10 gets no default-folder row, but names are still filled for its type.
			if (tableRef != 10) {
				value = perms.getAccess(rt);

				if ((value & 0xf) > 0) {
					GroupFolderData folderData = this.panel.userPreferences
							.getDefaultFolder(rt, this.panel.globalPool
									.getUserIDCode(), value);

					// Added with id 0 and holding perms, so its edits write back into the module
					// record.
					if (folderData.getPermissionType() > 0) {
						entries.add(new PermissionEntry(0, value, folderData
								.getRecordType(), folderData.getFolderCode(),
								folderData.toString(), perms));
					}
				}
			}

			// display folder name
			ArrayList folders = new ArrayList(java.util.Arrays.asList(this.panel.userPreferences
					.getGroupFolderData(rt, true)));
			// Only folders owned by the current user supply names; any entry with the same folder
			// code is renamed, whatever its type.
			for (GroupFolderData folderData : (ArrayList<GroupFolderData>) folders) {
				if (folderData.getUserCode() != this.panel.globalPool
						.getUserIDCode()) {
					continue;
				}

				for (PermissionEntry entry : (ArrayList<PermissionEntry>) entries) {
					if (entry.folderCode == folderData.getFolderCode()) {
						entry.displayName = folderData.toString();
					}
				}
			}
		}

		Collections.sort(entries);

		// the entries list is guarded by this model's lock
		synchronized (this) {
			this.entries.addAll(entries);
		}

		return 1;
	}
}
