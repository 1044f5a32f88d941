/*
 * Shows the user's quick actions in a two-column table, with buttons to add, edit, delete and
 * reorder them, and queues a save when the preference dialog is confirmed. initializeComponents
 * creates the table model and queues a RefreshTask that loads the rows in the background. It then
 * builds the widgets and wires every button to actionPerformed, which dispatches on the action
 * command. Edits here only change the model's actions and removedActions lists and the dirty flags
 * on their entries. doOk passes both lists to saveActions, which runs a SaveActionsTask on the
 * thread pool and returns a latch that is released when the writes finish.
 */
package app.chat.prefs;

import app.messenger.ui.MailboxController;

import com.uvc.WaitLatch;
import com.uvc.AppContext;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.ui.SearchPanel;
import com.uvc.ui.HistoryTable;
import com.uvc.ui.CellTextField;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.ToolbarAction;
import com.uvc.ui.dialog.DialogType;
import com.uvc.ui.dialog.ModalDialog;
import com.uvc.ui.icons.IconLoader;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.module.PluggablePanelInterface.IconType;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.LocaleUtils;

import filters.MessageFilter;

import resources.BundleLoader;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class QuickActionsPanel extends AbstractPreferencePanel implements ActionListener, ListSelectionListener
{
	final AppContext application;
	final GlobalPoolInterface globalPool;
	/**
	 * Stays null until initializeComponents runs; doOk and isModified return early while
	 * bInitialized is false instead of touching it.
	 */
	QuickActionsTableModel actionsModel;
	final ResourceBundle bundle=BundleLoader.getBundle("Resources/Messenger/LocaleInfo");
	JButton upButton;
	JButton downButton;
	JButton deleteButton;
	JButton newButton;
	private JTable table;
	JButton editButton;
	private MailboxController refreshListener;
	private JPanel mainPanel;
	private JPanel northPanel;
	private JPanel eastPanel;
	private JPanel arrowPanel;
	private JPanel buttonPanel;
	private JPanel centerPanel;
	private JScrollPane tableScroll;

	public QuickActionsPanel(final AppContext pApp, MailboxController pRefreshListener)
	{
		refreshListener=pRefreshListener;
		application=pApp;
		globalPool=application.getGlobalPool();
	}
	
	


	
	/**
	 * Only creates and lays out components; the table model, listeners and the delete and edit
	 * texts are attached afterwards in initializeComponents, so this must run before those steps.
	 * Delete, edit and both arrows start disabled and are enabled by valueChanged once a row is
	 * selected.
	 */
	private void buildUi()
	{
		mainPanel = new SearchPanel();
		eastPanel = new SearchPanel();
		buttonPanel = new SearchPanel();
		newButton = new ToolbarAction();
		deleteButton = new ToolbarAction();
		editButton = new ToolbarAction();
		arrowPanel = new SearchPanel();
		upButton = new ToolbarAction();
		downButton = new ToolbarAction();
		centerPanel = new SearchPanel();
		tableScroll = new JScrollPane();
		table = new QuickActionsTable(this);
		northPanel = new SearchPanel();

		setLayout(new BorderLayout());

		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainPanel.setLayout(new BorderLayout());

		eastPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		eastPanel.setLayout(new BorderLayout());

		// Four rows: new, delete, edit, and the arrow panel holding up and down side by side.
		buttonPanel.setLayout(new GridLayout(4, 1, 0, 5));

		newButton.setText(bundle.getString("New_Action"));
		buttonPanel.add(newButton);

		deleteButton.setEnabled(false);
		buttonPanel.add(deleteButton);

		editButton.setEnabled(false);
		buttonPanel.add(editButton);

		arrowPanel.setLayout(new GridLayout(1, 0));

		upButton.setIcon(new ImageIcon(getClass().getResource("/Icons/arrowup.gif")));
		upButton.setEnabled(false);
		arrowPanel.add(upButton);

		downButton.setIcon(new ImageIcon(getClass().getResource("/Icons/arrowdown.gif")));
		downButton.setEnabled(false);
		downButton.setHorizontalTextPosition(SwingConstants.LEFT);
		arrowPanel.add(downButton);

		buttonPanel.add(arrowPanel);

		eastPanel.add(buttonPanel, BorderLayout.NORTH);

		mainPanel.add(eastPanel, BorderLayout.EAST);

		centerPanel.setLayout(new BorderLayout(0, 5));

		tableScroll.setPreferredSize(new Dimension(300, 200));

		tableScroll.setViewportView(table);

		centerPanel.add(tableScroll, BorderLayout.CENTER);

		mainPanel.add(centerPanel, BorderLayout.CENTER);

		mainPanel.add(northPanel, BorderLayout.NORTH);

		add(mainPanel, BorderLayout.CENTER);
	}

	private void onEdit(ActionEvent evt)
	{
		openEditor(false);
	}

	private void onDelete(ActionEvent evt)
	{
		final int row=table.getSelectedRow();
		if (row<0) return;
		// An open name edit is discarded, not committed, before its row is removed.
		if (table.isEditing()) table.getCellEditor().cancelCellEditing();
		// The model moves the entry into removedActions so the save can delete it; an entry that
		// was never saved (id 0) is skipped there.
		actionsModel.removeAction(row);
	}

	private void onNew(ActionEvent evt)
	{
		openEditor(true);
	}

	/**
	 * Shared by new and edit. With pNew false it needs a selected row and returns silently without
	 * one, and the editor gets a MessageFilter built from the selected entry; with pNew true it
	 * gets null. The model entry is replaced or added only when the dialog is accepted with
	 * changes.
	 */
	private void openEditor(final boolean pNew)
	{
		// Commits a pending inline name edit first, so the typed name reaches the model before the
		// entry is read.
		if (table.isEditing()) table.getCellEditor().stopCellEditing();
		
		MessageFilter action=null;
		
		if (!pNew)
		{
			final int row=table.getSelectedRow();
			if (row<0) return;
			action=new MessageFilter(actionsModel.actionAt(row));
		}
		
		final QuickActionDetailPanel content=new QuickActionDetailPanel(refreshListener, action, false, application);
		
		final ModalDialog dlg=new ModalDialog((JDialog)parentDialog, false, content, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Quick_Actions"), null, DialogType.OK_CANCEL);
		
		// Passed to showDialog; stores the result only if the dialog was accepted and the content
		// reports a change, and marks it dirty so SaveActionsTask writes it.
		final Runnable action2=() ->
		{
			if (dlg.isAccepted() && content.changed)
			{
				final MessageFilter action3=content.getQuickAction();
				action3.dirty=true;
				if (pNew) actionsModel.addAction(action3);
				else
				{
					// Uses the selection at the time the callback runs, not the row read before
					// the dialog opened.
					final int row1=table.getSelectedRow();
					actionsModel.setAction(row1, action3);
				}
			}
		};
		PopupMenuUtils.show(dlg, true, true);
		dlg.showDialog(getRootPane(), action2, false);
	}
	
	



	/**
	 * Order matters: the model must exist before the RefreshTask is queued, because the task calls
	 * loadActions on it. The wait cursor set here is cleared by that task's runSwingUpdate.
	 */
	protected void initializeComponents()
	{
		actionsModel = new QuickActionsTableModel(this);
		
		parentDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		application.getThreadPool().invokeInBackground(new RefreshTask(this));
		
		buildUi();

		table.setModel(actionsModel);
		((HistoryTable)table).setColumns(actionsModel.columns);
		
		// Single-click editor for the name column, the only column isCellEditable allows.
		final CellTextField cellField=new CellTextField(table);
		final DefaultCellEditor CellEditor = new DefaultCellEditor(cellField);
		CellEditor.setClickCountToStart(1);
		table.getColumnModel().getColumn(0).setCellEditor(CellEditor);
		
		deleteButton.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Delete"));
		editButton.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Edit"));

		newButton.setActionCommand("NewAction");
		newButton.addActionListener(this);
		editButton.setActionCommand("EditAction");
		editButton.addActionListener(this);
		deleteButton.setActionCommand("DeleteAction");
		deleteButton.addActionListener(this);
		upButton.setActionCommand("UpAction");
		upButton.addActionListener(this);
		downButton.setActionCommand("DownAction");
		downButton.addActionListener(this);
		
		table.getSelectionModel().addListSelectionListener(this);

		applyComponentOrientation(parentDialog.getComponentOrientation());
		
		validate();
	}

	
	
	/**
	 * Always returns true. The save runs in the background, and its latch is kept in saveWaitObj
	 * for code that must wait for completion.
	 */
	public boolean doOk(final boolean pConfirm)
	{
		if (!bInitialized) return true;
		// Commits a pending name edit so it is part of the saved lists.
		if (table.isEditing()) table.getCellEditor().stopCellEditing();
		
		saveWaitObj=saveActions(actionsModel.actions, actionsModel.removedActions, application, refreshListener);
		return true;
	}
	
	public String getTitle()
	{
		return bundle.getString("Messenger\\Quick_Actions");
	}

	public ImageIcon getIcon(final IconType pIconType)
	{
		if (pIconType==IconType.LARGE) return IconLoader.loadIcon("SpecialViewMessengerIcon");
		else return null;
	}
	
	/**
	 * Static, so lists can be saved without a panel. The lists are handed as they are to the task
	 * on the thread pool; SaveActionsTask releases the returned latch after all database writes
	 * and before its cache refresh.
	 */
	public static WaitLatch saveActions(final ArrayList pActions, final ArrayList pRemovedActions, final AppContext pApplication, final RefreshScreenInterface pRefreshListener)
	{
		final WaitLatch doneLatch=new WaitLatch();
		pApplication.getThreadPool().invokeInBackground(new SaveActionsTask(pApplication, pActions, pRemovedActions, doneLatch, pRefreshListener));
		return doneLatch;
	}

	/**
	 * Reports a change when anything was removed, any entry is dirty, or any entry has id 0,
	 * meaning it was added but not yet saved.
	 */
	public boolean isModified()
	{
		if (!bInitialized) return false;
		if (actionsModel.removedActions.size()>0) return true;
		for (int i=0; i<actionsModel.actions.size(); i++)
		{
			final MessageFilter action=(MessageFilter)actionsModel.actions.get(i);
			if (action.dirty || action.id==0) return true;
		}
		return false;
	}

	public void actionPerformed(final ActionEvent evt)
	{
		final String command=evt.getActionCommand();
		if (command=="NewAction") onNew(evt);
		else if (command=="EditAction") onEdit(evt);
		else if (command=="DeleteAction") onDelete(evt);
		else if (command=="UpAction") onUp(evt);
		else if (command=="DownAction") onDown(evt);
	}

	private void onDown(final ActionEvent evt)
	{
		final int row=table.getSelectedRow();
		// Returns when nothing is selected or the last row is selected; with 5 rows, row 4 cannot
		// move down.
		if (row<0 || row>=actionsModel.getRowCount()-1) return;
		
		if (table.isEditing()) table.getCellEditor().cancelCellEditing();
		// swapRows fires no event itself, so the two rows are repainted here and the selection
		// follows the moved entry.
		actionsModel.swapRows(row, row+1);
		actionsModel.fireTableRowsUpdated(row, row+1);
		table.getSelectionModel().setSelectionInterval(row+1, row+1);
	}

	private void onUp(final ActionEvent evt)
	{
		int row=table.getSelectedRow();
		// Row 0 cannot move up, and -1 means nothing is selected.
		if (row<=0) return;
		
		if (table.isEditing()) table.getCellEditor().cancelCellEditing();
		actionsModel.swapRows(row, row-1);
		actionsModel.fireTableRowsUpdated(row-1, row);
		table.getSelectionModel().setSelectionInterval(row-1, row-1);
	}

	/**
	 * Up and down are enabled for any selected row, even the first or last; onUp and onDown ignore
	 * moves past either end. Intermediate adjusting events are skipped.
	 */
	public void valueChanged(final ListSelectionEvent evt)
	{
		if (evt.getValueIsAdjusting()) return;
		
		final int row=table.getSelectedRow();
		deleteButton.setEnabled(row>=0);
		editButton.setEnabled(row>=0);

		upButton.setEnabled(row>=0);
		downButton.setEnabled(row>=0);
	}

}
