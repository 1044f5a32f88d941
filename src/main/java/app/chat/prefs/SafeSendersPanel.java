/*
 * Preference page that lists safe-sender email addresses in a one-column table with New, Delete
 * and Rename buttons. initializeComponents creates the model, shows a wait cursor and starts
 * LoadTask, then builds the layout and wires the table and buttons; LoadTask later refreshes the
 * table and clears the cursor. Button clicks route through actionPerformed to handlers that change
 * the model. On OK, doOk commits any open edit and starts SaveTask in the background, which writes
 * changed and deleted rows and releases saveWaitObj when it is done.
 */
package app.chat.prefs;

import com.uvc.WaitObject;
import com.uvc.AppContext;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.module.PluggablePanelInterface.IconType;
import com.uvc.ui.CellTextField;
import com.uvc.ui.HistoryTable;
import com.uvc.ui.SearchPanel;
import com.uvc.ui.SectionHeader;
import com.uvc.ui.icons.IconLoader;
import resources.BundleLoader;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class SafeSendersPanel extends AbstractPreferencePanel implements ActionListener {
	final AppContext application;
	final RefreshScreenInterface refreshScreen;
	/**
	 * Supplies the title, the section header, the info text and the model's column header.
	 */
	final ResourceBundle bundle = BundleLoader.getBundle("Resources/Messenger/LocaleInfo");

	/**
	 * Created in initializeComponents; LoadTask and SaveTask reach the rows through this field.
	 */
	SafeSendersModel model;
	
	private JPanel listPanel, eastPanel, topPanel, buttonGrid;
	private JButton newButton, deleteButton, renameButton;
	private JScrollPane scrollPane;
	private JLabel infoLabel;
	private SectionHeader headerPanel;
	/**
	 * Package-private so the model can select, scroll and edit rows directly.
	 */
	JTable table;

	public SafeSendersPanel(AppContext application, RefreshScreenInterface refreshScreen) {
		this.application = application;
		this.refreshScreen = refreshScreen;
	}
	
	/**
	 * Puts the table in the centre, the header and info text at the top and the button column on
	 * the right.
	 */
	private void buildLayout() {
		listPanel = new SearchPanel();
		
		scrollPane = new JScrollPane();
		table = new HistoryTable();
		
		topPanel = new SearchPanel();
		headerPanel = new SectionHeader();
		infoLabel = new JLabel();
		
    	eastPanel = new SearchPanel();
    	buttonGrid = new SearchPanel();
    	newButton = new JButton();
    	deleteButton = new JButton();
    	renameButton = new JButton();
    	
		setLayout(new BorderLayout());

		//listPanel
		listPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 0));
		listPanel.setLayout(new BorderLayout());
		
		//scrollPane
		scrollPane.setPreferredSize(new Dimension(300, 200));
		scrollPane.setViewportView(table);
		
		listPanel.add(scrollPane, BorderLayout.CENTER);
		
		add(listPanel, BorderLayout.CENTER);
		
		//topPanel
		topPanel.setLayout(new GridBagLayout());
		
		//headerPanel
		headerPanel.setTitle(bundle.getString("Safe_Senders"));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(15, 10, 0, 10);
		topPanel.add(headerPanel, gridBagConstraints);
		
		//infoLabel
		infoLabel.setText(bundle.getString("SafeSendersInfo"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2; 
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(5, 20, 15, 20);
		topPanel.add(infoLabel, gridBagConstraints);
		
		add(topPanel, BorderLayout.NORTH);
		
		//eastPanel
		eastPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 10));
		eastPanel.setLayout(new BorderLayout());
		
		//buttonGrid
		buttonGrid.setLayout(new GridLayout(3, 1, 0, 5));
		buttonGrid.add(newButton);
		buttonGrid.add(deleteButton);
		buttonGrid.add(renameButton);
		
		eastPanel.add(buttonGrid, BorderLayout.NORTH);
		
		add(eastPanel, BorderLayout.EAST);
	}
	
	/**
	 * Does nothing without a selection; otherwise it opens the selected row's editor the same way
	 * a new row is opened in the model.
	 */
	private void onEdit(ActionEvent evt) {
		//get the selected
		int m = table.getSelectedRow();
		if (m < 0) {
			return;
		}
		
		//start editing column 0
		table.editCellAt(m, 0);
		
		//focus and select all text
		//the table creates and holds the editing component
		Component comp = table.getEditorComponent(); 
		comp.requestFocus();
		
		if (comp instanceof JTextField) {
			((JTextField)comp).selectAll();   
		}
	}
	
	private void onDelete(ActionEvent evt) {
		int i = table.getSelectedRow();
		if (i < 0) {
			return;
		}
		
		// Cancelling, not stopping, discards typed text instead of writing it into a row that is
		// about to be removed.
		if (table.isEditing()) {
			table.getCellEditor().cancelCellEditing();
		}
		
		model.removeRow(i);
	}
	
	private void onNew(ActionEvent evt) {
		// Stopping commits the open edit through setValueAt before the new row takes the focus.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		
		model.addRow();
	}

	@Override
	protected void initializeComponents() {
		// The model must exist before LoadTask runs, because the task reads it through this panel.
		model = new SafeSendersModel(this);
		
    	//show waiting pointer
		parentDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
    	//load data in a background thread
		application.getThreadPool().invokeInBackground(new LoadTask(this));
		
		buildLayout();
		
		// The table uses the model's ColumnSpec array for its column setup.
		table.setModel(model);
		((HistoryTable)table).setColumns(model.columns);
		
    	//makes cells editable with a single click
		CellTextField paddedField = new CellTextField(table);
		// A single click opens the editor instead of the default double click.
		DefaultCellEditor editor = new DefaultCellEditor(paddedField);
		editor.setClickCountToStart(1);
    	table.getColumnModel().getColumn(0).setCellEditor(editor);
    	
		// New comes from the messenger bundle; Delete and Rename come from the main package
		// bundle.
		newButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "New"));
    	deleteButton.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Delete"));
    	renameButton.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Rename"));
    	
		// These command strings are the ones actionPerformed checks for.
		newButton.setActionCommand("NewAction");
		newButton.addActionListener(this);
		
		renameButton.setActionCommand("EditAction");
		renameButton.addActionListener(this);
		
		deleteButton.setActionCommand("DeleteAction");
		deleteButton.addActionListener(this);
		
		// Matches the dialog's orientation, so right-to-left locales mirror the layout.
		applyComponentOrientation(parentDialog.getComponentOrientation());
		
		validate();
	}

	@Override
	public boolean isModified(int closeWindowButtonIndex) {
		// Always reports no changes, whatever was edited.
		return false;
	}

	@Override
	public boolean doOk(boolean b) {
		// If the page was never opened there is nothing to save, so OK proceeds.
		if (!bInitialized) {
			return true;
		}
		
		// Commits an open edit so the typed value reaches the model before SaveTask reads the
		// rows.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		
		// The save runs in the background; doOk returns true without waiting for it.
		save();
		
		return true;
	}

	@Override
	public String getTitle() {
		return bundle.getString("Messenger\\Safe_Senders");
	}
	
	@Override
	public ImageIcon getIcon(IconType type) {
		// Only the large icon type has an image; every other type gets null.
		if (type == IconType.LARGE) {
			return IconLoader.getIcon("SpecialViewMessengerIcon");
		}
		
		return null;
	}
	
	private void save() {
		//update waitdialog
		saveWaitObj = new WaitObject();
		
		application.getThreadPool().invokeInBackground(new SaveTask(this));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();

		// Compared by reference: getActionCommand returns the same string literal passed to
		// setActionCommand.
		if (action == "NewAction") {
			onNew(e);
		}
		else if (action == "EditAction") {
			onEdit(e);
		}
		else if (action == "DeleteAction") {
			onDelete(e);
		}
	}
}
