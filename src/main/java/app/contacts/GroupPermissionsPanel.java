/*
 * Shows the group permissions an owner grants on folders as a table with Add and Delete buttons,
 * and writes edits to the server. The constructor builds the widgets and a PermissionsTableModel
 * that reads this panel's labels, combo box and services. setModuleRights must then be called to
 * load the rows and hide the busy overlay. addGroupFolders turns SelectionItem values holding
 * GroupFolderData into new rows, and Delete moves a row to the model's deleted list.
 * containsRecordType reports pending edits and saveChanges sends them.
 */
package app.contacts;

import app.ContactPermissionData;
import common.UserPreferences;

import com.uvc.AppContext;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.DefaultGroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.gui.BusyIndicator;
import com.uvc.ui.HistoryTable;
import com.uvc.ui.IndicatorStyle;
import com.uvc.ui.StyledComboBox;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.layout.OverlayLayout;
import com.uvc.gui.table.SelectionItem;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.LocaleUtils;
import resources.BundleLoader;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Panel used to manage group permissions for folders
 * 
 */
public class GroupPermissionsPanel extends JPanel implements ActionListener {

	private final PermissionsTableModel tableModel;
	final GlobalPoolInterface globalPool;
	final int ownerId;
	final AppContext application;
	final UserPreferences userPreferences;
	/**
	 * One combo box serves as the Access editor for every row; the model's isCellEditable reloads
	 * its items for the row being edited, and setValueAt reads its selected index.
	 */
	final JComboBox permissionCombo;
	private final JComponent overlayComponent;

	final ResourceBundle localeBundle;
	/**
	 * Non-calendar rows use two labels: index 0 for access level 1 and index 1 for level 2.
	 * calendarAccessLabels gives calendar rows four choices, decoded and encoded in
	 * PermissionsTableModel.
	 */
	final String[] accessLabels;
	final String[] calendarAccessLabels;

	/**
	 * Null until setModuleRights runs; default-folder entries hold this record so that their edits
	 * write straight into its per-module fields.
	 */
	private ContactPermissionData moduleRights = null;

	/**
	 * Only ever set to true, and only by saveChanges.
	 */
	boolean hasDefaultChange = false;
	boolean hasChanges = false;

	public GroupPermissionsPanel(int ownerId, AppContext application) {
		// localeBundle must be set before PermissionsTableModel is built, because the model's
		// column headers read it.
		localeBundle = BundleLoader.getBundle("Resources/LocaleInfo");
		accessLabels = new String[] { localeBundle.getString("Read_Only"),
				localeBundle.getString("Full") };
		calendarAccessLabels = new String[] {
				localeBundle.getString("Available_Time"),
				localeBundle.getString("Read_Only"),
				localeBundle.getString("Full"),
				localeBundle.getString("Special") };

		this.ownerId = ownerId;
		this.application = application;
		this.globalPool = this.application.getGlobalPool();
		this.userPreferences = (UserPreferences) this.application
				.getUserPreferenceData();

		buildLayout();

		permissionCombo = new StyledComboBox();
		tableModel = new PermissionsTableModel(this);
		table.setModel(tableModel);
		((HistoryTable) table).setColumnInfo(tableModel.columns);

		// Column 2 is Access; the editor goes both into the column spec given to HistoryTable and
		// into the live column model.
		DefaultCellEditor editor = new DefaultCellEditor(permissionCombo);
		editor.setClickCountToStart(1);
		tableModel.columns[2].cellEditor = editor;
		table.getColumnModel().getColumn(2).setCellEditor(editor);

		addButton.setText(LocaleUtils.getString(
				"Resources/MainPackage/LocaleInfo", "Add"));
		deleteButton.setText(LocaleUtils.getString(
						"Resources/MainPackage/LocaleInfo", "Delete"));

		addButton.setActionCommand("NewAction");
		addButton.addActionListener(this);

		deleteButton.setActionCommand("DeleteAction");
		deleteButton.addActionListener(this);

		// The 40 by 40 busy indicator sits over the table through OverlayLayout and stays visible
		// until setModuleRights hides it.
		tableScrollPane.setLayout(new OverlayLayout());
		overlayComponent = BusyIndicator.create(IndicatorStyle.STANDARD, false);
		overlayComponent.setBounds(0, 0, 40, 40);
		overlayComponent.setVisible(false);
		tableScrollPane.add(overlayComponent, "overlay", 0);
		overlayComponent.setVisible(true);
	}

	void setButtonsEnabled(boolean enable) {
		addButton.setEnabled(enable);
		deleteButton.setEnabled(enable);
	}

	private void buildLayout() {
		this.mainPanel = new JPanel();
		this.tableScrollPane = new JScrollPane();
		this.table = new HistoryTable();
		this.sidePanel = new JPanel();
		this.buttonPanel = new JPanel();
		this.addButton = new JButton();
		this.deleteButton = new JButton();

		setLayout(new BorderLayout());

		mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		mainPanel.setLayout(new BorderLayout());

		tableScrollPane.setPreferredSize(new Dimension(300, 200));
		tableScrollPane.setViewportView(table);

		mainPanel.add(tableScrollPane, "Center");

		sidePanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		sidePanel.setLayout(new BorderLayout());

		buttonPanel.setLayout(new GridLayout(3, 1, 0, 5));

		buttonPanel.add(addButton);
		buttonPanel.add(deleteButton);

		sidePanel.add(buttonPanel, "North");

		mainPanel.add(sidePanel, "East");

		add(mainPanel, "Center");
	}

	private JPanel mainPanel;
	private JPanel sidePanel;
	private JPanel buttonPanel;
	private JScrollPane tableScrollPane;
	private JTable table;

	private JButton deleteButton;
	private JButton addButton;

	/**
	 * Editing is cancelled first so a pending combo value is not written into a row being removed.
	 * Zeroing the bits and calling applyToModule clears the module access of a default-folder row;
	 * for other rows applyToModule does nothing.
	 */
	private void deleteSelected(ActionEvent evt) {
		int index = table.getSelectedRow();

		if (index < 0) {
			return;
		}

		if (table.isEditing()) {
			table.getCellEditor().cancelCellEditing();
		}

		PermissionEntry entry = this.tableModel.getEntry(index);
		entry.permissionBits = 0;
		entry.applyToModule();

		this.tableModel.removeEntry(index);
	}

	private void addNew(ActionEvent evt) {
		Dialog dlgFrame = (Dialog) DialogUtils.getParentWindow(this);

		ShareFolderDialog frame = new ShareFolderDialog(dlgFrame, false,
				this.globalPool.getUserIDCode(), this.userPreferences, this);
		frame.showDialog(this.getRootPane(), false);
	}

	/**
	 * Each folder becomes a row with id 0, so saveChanges sends it as new, and bits 1, which the
	 * table shows as the first label. Only DefaultGroupFolderData rows get moduleRights, so
	 * applyToModule copies the 1 into that record type's module field.
	 */
	void addGroupFolders(SelectionItem[] folderDataTgrp) {
		for (SelectionItem elem : folderDataTgrp) {
			GroupFolderData groupData = (GroupFolderData) elem.getValue();

			PermissionEntry entry = new PermissionEntry(0, 1, groupData.getRecordType(),
					groupData.getFolderCode(), groupData.toString(),
					groupData instanceof DefaultGroupFolderData ? this.moduleRights
							: null);

			entry.dirty = true;
			entry.applyToModule();
			this.tableModel.entries.add(entry);

			int n = this.tableModel.entries.size();
			this.tableModel.fireTableRowsInserted(n - 1, n - 1);
		}
	}

	public void setModuleRights(ContactPermissionData perms) {
		this.moduleRights = perms;
		this.tableModel.loadEntries(this.moduleRights);
		// loadEntries ran in the calling thread; the refresh and overlay hiding are queued on the
		// event thread.
		SwingUtilities.invokeLater(() -> {
			tableModel.fireTableDataChanged();
			overlayComponent.setVisible(false);
		});
	}

	/**
	 * A default folder counts as present when any entry holding moduleRights has its record type;
	 * other folders match on folder code alone.
	 */
	boolean containsFolder(GroupFolderData folder) {
		for (PermissionEntry entry : (ArrayList<PermissionEntry>) tableModel.entries) {
			if (folder instanceof DefaultGroupFolderData) {
				if (entry.moduleRights != null
						&& entry.recordType == folder.getRecordType()) {
					return true;
				}
			} else {
				if (folder.getFolderCode() == entry.folderCode) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * @param rt - or null for all record types
	 * @return true if there are any unsaved changes
	 */
	boolean containsRecordType(RecordType rt) {
		// Any deleted row counts, including rows with id 0 that saveChanges never sends. Example:
		// rt CALENDAR with one deleted TASK row and one dirty CALENDAR row returns true from the
		// last loop.
		if (rt == null) {
			if (this.tableModel.deletedEntries.size() > 0) {
				return true;
			}
		} else {
			for (PermissionEntry entry : (ArrayList<PermissionEntry>) tableModel.deletedEntries) {
				if (entry.getRecordType() == rt) {
					return true;
				}
			}
		}

		for (PermissionEntry entry : (ArrayList<PermissionEntry>) tableModel.entries) {
			if (entry.dirty && (rt == null || rt == entry.getRecordType())) {
				return true;
			}

		}
		return false;
	}

	/**
	 * saves all group permissions changes to server
	 * 
	 * @return true if changes were saved,
	 */
	boolean saveChanges() {
		boolean savedChanges = false;

		// One procedure with eight parameters is reused: each row overwrites all eight and runs
		// it, and it is closed after both loops. Parameter 0 is 0 for rows without an id, 1 for
		// rows with one, and 2 for deletions.
		RemoteProcedureInterface rp = this.globalPool.getRemoteProcedure(
				"GV_GroupPermissions_550", 8, null);
		PermissionEntry entry;

		// update changed entries
		for (Iterator itr = this.tableModel.entries.iterator(); itr.hasNext();) {
			entry = (PermissionEntry) itr.next();

			// Default-folder rows are never sent; savedChanges turns true for one only while
			// hasDefaultChange is still false.
			if (entry.moduleRights != null) {
				if (entry.dirty && !this.hasDefaultChange) {
					savedChanges = true;
					this.hasDefaultChange = true;
				}
				continue;
			}

			// Rows with an id and no edits are skipped; rows with id 0 are sent whether dirty or
			// not.
			if (!entry.dirty && entry.permissionId != 0) {
				continue;
			}

			savedChanges = true;
			this.hasChanges = true;

			if (entry.permissionId == 0) {
				rp.setParamValue(0, (short) 0);
				rp.setParamValue(1, 0);
			} else {
				rp.setParamValue(0, (short) 1);
				rp.setParamValue(1, entry.permissionId);
			}
			rp.setParamValue(2, entry.folderCode);
			rp.setParamValue(3, this.ownerId);
			rp.setParamValue(4, (short) entry.permissionBits);
			rp.setParamValue(5, (short) 0);
			rp.setParamValue(6, this.globalPool.getUserIDCode());
			rp.setParamValue(7, (String) null);

			rp.executeSql(2);
		}

		// delete deleted entries
		Object[] objs = this.tableModel.deletedEntries.toArray();
		// Any deleted row makes the result true, even one that sends nothing.
		if (objs.length > 0) {
			savedChanges = true;
		}

		for (Object obj : objs) {
			entry = (PermissionEntry) obj;

			if (entry.moduleRights != null) {

				if (!this.hasDefaultChange) {
					this.hasDefaultChange = true;
				}
				continue;
			}

			// A row with no id was never stored, so there is nothing to delete.
			if (entry.permissionId == 0) {
				continue;
			}

			this.hasChanges = true;

			rp.setParamValue(0, (short) 2);
			rp.setParamValue(1, entry.permissionId);
			rp.setParamValue(2, entry.folderCode);
			rp.setParamValue(3, this.ownerId);
			rp.setParamValue(4, (short) 0);
			rp.setParamValue(5, (short) 0);
			rp.setParamValue(6, this.globalPool.getUserIDCode());
			rp.setParamValue(7, (String) null);

			rp.executeSql(2);
		}

		rp.close();

		return savedChanges;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// Commands other than the two set in the constructor are ignored.
		String action = evt.getActionCommand();
		if (action == "NewAction") {
			this.addNew(evt);
		} else if (action == "DeleteAction") {
			this.deleteSelected(evt);
		}
	}

}
