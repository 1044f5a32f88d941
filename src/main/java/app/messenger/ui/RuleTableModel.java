/*
 * Holds one ActionFilter per rule row, in two columns: the action and its value. setValueAt reads
 * the new action from the owner's actionCombo and the new value from folderCombo, so it relies on
 * RuleTable having prepared those editors. The value is stored as text whose form depends on the
 * action. Removed rows whose id is not 0 are kept in deletedRows.
 */
package app.messenger.ui;

import model.ActionFilter;
import com.uvc.data.CategoryData;
import com.uvc.data.GroupFolderData;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

class RuleTableModel extends com.uvc.ui.table.ListTableModel {
	final com.uvc.gui.table.ColumnSpec[] columns = new com.uvc.gui.table.ColumnSpec[] {
			new com.uvc.gui.table.ColumnSpec("Resources/Messenger/LocaleInfo", "Action", 100, 10, true),
			new com.uvc.gui.table.ColumnSpec("Resources/LocaleInfo", "RuleValue", 150, 10, true) };
	private ArrayList deletedRows;
	final RuleActionsPanel owner;
	
	RuleTableModel(RuleActionsPanel uiOwner) {
		super(uiOwner.rulesTable);
		this.deletedRows = new ArrayList();
		this.owner = uiOwner;
		this.setRows(new ArrayList());
		this.setColumns(this.columns);
	}

	void setDeletedRows(ArrayList rows) {
		this.deletedRows = rows;
	}

	ArrayList getDeletedRows() {
		return this.deletedRows;
	}

	void addRow() {
		ActionFilter filter = new ActionFilter();
		// If the new filter's default action is already taken, the row starts with action 1.
		if(!this.isValueAvailable(filter, filter.action)) {
			filter.action = 1;
		}

		this.getRows().add(filter);
		int size = this.getRows().size();
		// The new row is selected and scrolled into view.
		this.notifyRowsInserted(size - 1, size - 1);
		this.owner.rulesTable.setRowSelectionInterval(size - 1, size - 1);
		Rectangle cellRect = this.owner.rulesTable.getCellRect(size - 1, 0, false);
		if(cellRect != null) {
			this.owner.rulesTable.scrollRectToVisible(cellRect);
		}
	}

	void removeRow(ActionFilter filter) {
		this.getRows().remove(filter);
		if(filter.id != 0) {
			this.deletedRows.add(filter);
		}

		this.fireTableDataChanged();
	}

	ActionFilter getRow(int row) {
		return (ActionFilter)this.getRows().get(row);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		boolean editable = true;
		if(column == 0) {
			return editable;
		}
		ActionFilter filter = (ActionFilter)this.getRows().get(row);
		// Column 1 is editable for actions up to 3, which includes -1, and for action 8.
		if((filter.action <= 3) || (filter.action == 8)) {
			return editable;
		}

		return false;
	}

	// Unless flagged in actionNeedsTarget, an action may be used by only one row.
	private boolean isValueAvailable(ActionFilter filter, int action) {
		boolean available = false;
		if(this.owner.actionNeedsTarget[action]) {
			return true;
		}

		// Returns false on the first other row already using the action; the filter itself is
		// skipped.
		Iterator iterator = this.getRows().iterator();
		while(iterator.hasNext()) {
			Object row = iterator.next();
			if(((ActionFilter)row) == filter) {
			}
			else if(((ActionFilter)row).action != action) {
			}
			else {
				return available;
			}
		}

		return true;
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		ActionFilter filter = (ActionFilter)this.getRows().get(row);
		switch(column) {
			case 0: {
				// The new action comes from actionCombo, not from value.
				int selectedIndex = this.owner.actionCombo.getSelectedIndex();
				if(filter.action == selectedIndex) {
					return;
				}

				filter.modified = true;
				// A taken action leaves the row at -1, which shows as blank and blocks value
				// edits; the old value is cleared either way.
				filter.action = this.isValueAvailable(filter, selectedIndex) ? selectedIndex : -1;
				filter.value = "";
				this.owner.rulesTable.repaint();
				return;
			}
			case 1: {
				if(filter.action == -1) {
					return;
				}

				filter.modified = true;
				if((filter.action == 0) || (filter.action == 1)) {
					com.uvc.ui.tree.TreeListItem item = (com.uvc.ui.tree.TreeListItem)this.owner.folderCombo.getSelectedItem();
					if((item == null) || (!(item.getUserObject() instanceof GroupFolderData))) {
						return;
					}

					GroupFolderData folder = (GroupFolderData)item.getUserObject();
					// Stored as the type, a tab, then the folder code: a type 0 folder with code
					// 42 gives 0, a tab, 42.
					filter.value = Integer.toString(folder.getType()) + '\t' + Integer.toString(folder.getFolderCode());
					return;
				}

				if(filter.action == 3) {
					MessageData message = (MessageData)this.owner.folderCombo.getSelectedItem();
					if(message != null) {
						filter.value = Integer.toString(message.getDBCode());
					}
				}
				else if(filter.action == 8) {
					CategoryData category = (CategoryData)this.owner.folderCombo.getSelectedItem();
					if(category != null) {
						filter.value = category.toString();
					}
				}
				else {
					// Other actions keep the editor's text as is.
					filter.value = value.toString();
				}
				return;
			}
		}
	}

	public Object getColumnValue(Object row, int column) {
		ActionFilter filter = (ActionFilter)row;
		// An unset action shows blank in both columns.
		if(filter.action == -1) {
			return "";
		}

		switch(column) {
			case 0: {
				return this.owner.actionNames[filter.action];
			}
			case 1: {
				if((filter.action == 0) || (filter.action == 1)) {
					// When the folder is not found, the raw stored value is shown instead.
					GroupFolderData folder = this.owner.findFolder(filter.value);
					if(folder != null) {
						return folder.toString();
					}
				}
				else if(filter.action == 3) {
					MessageData message = this.owner.findMessage(filter.value);
					return message != null ? message.toString() : "";
				}
				else if((filter.action > 3) && (filter.action != 8)) {
					return "";
				}

				return filter.value;
			}
		}

		return "";
	}
}
