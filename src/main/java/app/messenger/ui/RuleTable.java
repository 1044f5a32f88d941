/*
 * Table for editing a rule's actions, backed by RuleActionsPanel's rulesModel. getCellEditor gives
 * column 0 the action editor, and gives column 1 folderEditor for actions 0, 1, 3 and 8 or
 * clickEditor otherwise. prepareEditor refills the owner's folderCombo for that row: the user's
 * folders as an indented tree for actions 0 and 1, template messages for 3, and inbox categories
 * for 8. Other cells use the editor's own component.
 */
package app.messenger.ui;

import model.ActionFilter;
import com.uvc.data.CategoryData;
import com.uvc.data.GroupFolderData;
import com.uvc.ui.HistoryTable;
import com.uvc.ui.PopupMenuUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

class RuleTable extends HistoryTable {
	private final com.uvc.ui.LimitedDocument limitedDocument;
	final RuleActionsPanel owner;
	
	RuleTable(RuleActionsPanel uiOwner) {
		super();
		// One LimitedDocument of 200 is shared by every text-field editor this table prepares.
		this.limitedDocument = new com.uvc.ui.LimitedDocument(200, false);
		this.owner = uiOwner;
		// Single selection: one row or cell at a time.
		this.getSelectionModel().setSelectionMode(0);
		this.setCellSelectionEnabled(true);
		this.setIntercellSpacing(new Dimension(5, 5));
		this.setStriped(false);
	}

	public void configureColumns(boolean enabled) {
		// The enabled argument is not used.
		this.getColumnModel().setColumnMargin(8);
	}

	/**
	 * Left empty so the table does not set up its enclosing scroll pane, which JTable does by
	 * default.
	 */
	@Override
	protected void configureEnclosingScrollPane() {
	}

	@Override
	public int getRowHeight() {
		// Adds 8 to the base height; a base of 16 gives rows 24 high.
		return super.getRowHeight() + 8;
	}

	@Override
	public void updateUI() {
		super.updateUI();
		// Set after super.updateUI, which resets look-and-feel properties, so the grid color
		// survives a theme change.
		this.setGridColor(PopupMenuUtils.getGridLineColor());
	}

	@Override
	public TableCellEditor getCellEditor(int row, int column) {
		if(column == 0) {
			return this.owner.actionEditor;
		}

		// Value editors are chosen by the row's action only when the model is rulesModel.
		if((column == 1) && (this.getModel() == this.owner.rulesModel)) {
			ActionFilter filter = this.owner.rulesModel.getRow(row);
			if((filter.action != 0) && (filter.action != 1)) {
				if((filter.action == 3) || (filter.action == 8)) {
					return this.owner.folderEditor;
				}

				return this.owner.clickEditor;
			}

			return this.owner.folderEditor;
		}

		return super.getCellEditor(row, column);
	}

	/**
	 * Walks the tree depth first, adding each node before its children with its depth as the
	 * indent: root children A (with child A1) and B give A at 0, A1 at 1, B at 0.
	 */
	private void addFolderEntries(com.uvc.gui.tree.FolderTreeNode parent, ArrayList entries, int depth) {
		com.uvc.gui.tree.FolderTreeNode child;
		Object[] children = parent.getChildArray();
		int length = children.length;
		int index = 0;
		while(index < length) {
			child = ((com.uvc.gui.tree.FolderTreeNode)children[index]);
			Object userObject = child.getUserObject();
			entries.add(new com.uvc.ui.tree.TreeListItem(child.getLabel(), depth, (userObject instanceof GroupFolderData), null, null, null, userObject));
			if(!child.isLeaf()) {
				this.addFolderEntries(child, entries, depth + 1);
			}

			++index;
		}
	}

	@Override
	public Component prepareEditor(TableCellEditor editor, int row, int column) {
		TableModel model = this.getModel();
		if((model == this.owner.rulesModel) && (column == 1)) {
			ActionFilter filter = this.owner.rulesModel.getRow(row);
			if((filter.action == 0) || (filter.action == 1)) {
				ArrayList folders = new ArrayList();
				Iterator nodes = this.owner.owner.getFolderNodes().iterator();
				while(nodes.hasNext()) {
					Object node = nodes.next();
					// Only folders of the current user with type 0 are kept.
					if(((FolderNode)node).getData().getUserCode() != this.owner.app.getGlobalPool().getUserIDCode()) {
					}
					else if(((FolderNode)node).getData().getType() != 0) {
					}
					else {
						folders.add(((FolderNode)node).getData());
					}
				}

				GroupFolderData[] folderArray = new GroupFolderData[folders.size()];
				folderArray = (GroupFolderData[])folders.toArray(folderArray);
				com.uvc.gui.tree.FolderTreeNode root = new com.uvc.gui.tree.FolderTreeNode();
				ImageIcon icon;
				if(PopupMenuUtils.isLargeIcons()) {
					icon = new ImageIcon(this.getClass().getResource("/Icons/Imap24.png"));
				}
				else {
					icon = new ImageIcon(this.getClass().getResource("/Icons/Imap20.png"));
				}

				FolderTreeBuilder.buildTree(this.owner.app.getGlobalPool().getUserIDCode(), folderArray, root, this.owner.owner.getVisibleAccounts(), icon);
				ArrayList entries = new ArrayList();
				this.addFolderEntries(root, entries, 0);
				this.owner.folderCombo.setModel(new com.uvc.gui.ListComboBoxModel(entries));
				// Matching is by identity, so findFolder must return the same object the tree
				// entries hold.
				GroupFolderData selectedFolder = this.owner.findFolder(filter.value);
				if(selectedFolder != null) {
					Iterator entryIterator = entries.iterator();
					while(entryIterator.hasNext()) {
						Object entry = entryIterator.next();
						if(((com.uvc.ui.tree.TreeListItem)entry).getUserObject() == selectedFolder) {
							this.owner.folderCombo.setSelectedItem(entry);
							break;
						}
					}
				}

				return this.owner.folderCombo;
			}

			if(filter.action == 3) {
				// Templates are fetched once and reused from cachedMessages on later edits.
				if(this.owner.cachedMessages == null) {
					this.owner.cachedMessages = this.owner.owner.getTemplates();
				}

				this.owner.folderCombo.setModel(new com.uvc.gui.ListComboBoxModel(this.owner.cachedMessages.toArray(), true));
				MessageData message = this.owner.findMessage(filter.value);
				if(message != null) {
					this.owner.folderCombo.setSelectedItem(message);
				}

				return this.owner.folderCombo;
			}

			if(filter.action == 8) {
				CategoryData[] categories = this.owner.app.getUserPreferenceData().getCategoryData(CategoryData.ViewType.INBOX);
				this.owner.folderCombo.setModel(new com.uvc.gui.ListComboBoxModel(categories, true));
				String categoryName = filter.value;
				if((categoryName != null) && (categoryName.length() > 0)) {
					int index;
					// Selects the first category whose text matches filter.value ignoring case;
					// with no match the combo keeps its default selection.
					for(index = 0; true; ++index) {
						if(index >= categories.length) {
							break;
						}

						if(categoryName.equalsIgnoreCase(categories[index].toString())) {
							this.owner.folderCombo.setSelectedIndex(index);
							break;
						}
					}
				}

				return this.owner.folderCombo;
			}
		}

		Object value = this.getValueAt(row, column);
		Component component = editor.getTableCellEditorComponent(this, value, this.isCellSelected(row, column), row, column);
		// Tab focus returns to the table when the editor has no next component.
		if((component instanceof JComponent) && (((JComponent)component).getNextFocusableComponent() == null)) {
			((JComponent)component).setNextFocusableComponent(this);
		}

		if((component instanceof JTextField)) {
			// Bound to the shared document once, then its text is replaced, so input is capped by
			// the LimitedDocument.
			if(((JTextField)component).getDocument() != this.limitedDocument) {
				((JTextField)component).setDocument(this.limitedDocument);
			}

			((JTextField)component).setText(value.toString());
		}
		else if((component instanceof JComboBox)) {
			// For the action column the combo index is the action number itself.
			if(model == this.owner.rulesModel) {
				ActionFilter filter = this.owner.rulesModel.getRow(row);
				((JComboBox)component).setSelectedIndex(filter.action);
			}
		}
		else if((component instanceof JSlider)) {
			((JSlider)component).setValue((((Number)value)).intValue());
			component.repaint();
		}

		return component;
	}
}
