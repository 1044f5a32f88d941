/*
 * Implements a preferences page that lists message filters in a table, with buttons to add, edit,
 * delete and reorder them and to run the selected filter on a folder chosen in a combo box.
 * initializeComponents creates the table model first, then starts FolderLoadTask2 in the
 * background, which fills that model and the folder combo and later clears the wait cursor. Button
 * clicks go through actionPerformed by action command. Editing happens in a FilterEditorPanel
 * dialog, and the closing callback writes the result back into the model and marks it dirty. doOk
 * passes the model's filters and removed filters to loadFilterList for a background
 * FilterSaveTask, and isModified reports pending work from the same lists.
 */
package app.chat.prefs;

import app.messenger.ui.MailboxController;
import filters.MessageFilter;
import com.uvc.WaitObject;
import com.uvc.AppContext;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.GroupFolderData;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.HistoryTable;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.SearchPanel;
import com.uvc.ui.CellTextField;
import com.uvc.ui.ToolbarAction;
import com.uvc.ui.dialog.ModalDialog;
import com.uvc.ui.dialog.DialogType;
import com.uvc.ui.tree.TreeListItem;
import com.uvc.ui.tree.TreeListItemRenderer;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.LocaleUtils;
import resources.BundleLoader;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;

public class FilterPreferencePanel extends AbstractPreferencePanel
      implements ActionListener, ListSelectionListener
{
   /**
    * Holds the filters shown in the table (filters) and the ones deleted since loading
    * (removedFilters). FolderLoadTask2 loads it.
    */
   FilterTableModel model;
   final GlobalPoolInterface globalPool;
   final AppContext application;
   /**
    * Supplies the folder nodes and visible accounts, runs a filter on a folder, and serves as the
    * refresh target passed to the save task.
    */
   final MailboxController filterStore;

   final ResourceBundle strings          = BundleLoader.getBundle(
         "Resources/Messenger/LocaleInfo");

   /**
    * These package-private controls, together with newButton, moveUpButton and folderCombo, are
    * also reached by FolderLoadTask2.
    */
   JButton deleteButton;
   JButton moveDownButton;
   JButton editButton;

   private JLabel runLabel;
   JButton newButton;
   private JPanel mainPanel;
   private JPanel sidePanel;
   private JPanel actionButtonsPanel;
   private JPanel spacerPanel;
   private JPanel runPanel;
   private JPanel listPanel;
   private JButton runButton;
   JComboBox folderCombo;
   private JScrollPane tableScroll;
   private JTable filterTable;
   JButton moveUpButton;
   private JPanel moveButtonsPanel;

   public FilterPreferencePanel(AppContext ci, MailboxController ot)
   {
      super();
      filterStore = ot;
      application = ci;
      globalPool = ci.getGlobalPool();
   }

   /**
    * Initializes the GUI
    */
   private void buildComponents()
   {
      mainPanel = new SearchPanel();
      sidePanel = new SearchPanel();
      actionButtonsPanel = new SearchPanel();
      newButton = new ToolbarAction();
      deleteButton = new ToolbarAction();
      editButton = new ToolbarAction();
      moveButtonsPanel = new SearchPanel();
      moveUpButton = new ToolbarAction();
      moveDownButton = new ToolbarAction();
      runButton = new ToolbarAction();
      listPanel = new SearchPanel();
      tableScroll = new JScrollPane();
      filterTable = new FilterTable(this);
      runPanel = new SearchPanel();
      runLabel = new JLabel();
      folderCombo =  new JComboBox();
      spacerPanel = new SearchPanel();

      setLayout(new BorderLayout());

      mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      mainPanel.setLayout(new BorderLayout());

      sidePanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
      sidePanel.setLayout(new BorderLayout());

      actionButtonsPanel.setLayout(new GridLayout(4, 1, 0, 5));

      newButton.setText(strings.getString("New_Filter"));
      actionButtonsPanel.add(newButton);

      deleteButton.setEnabled(false);
      actionButtonsPanel.add(deleteButton);

      editButton.setEnabled(false);
      actionButtonsPanel.add(editButton);

      // One row with as many columns as children, so the up and down arrows sit side by side in
      // the fourth grid cell.
      moveButtonsPanel.setLayout(new GridLayout(1, 0));

      moveUpButton.setIcon(new ImageIcon(getClass().getResource(
            "/Icons/arrowup.gif")));
      moveUpButton.setEnabled(false);
      moveButtonsPanel.add(moveUpButton);

      moveDownButton.setIcon(new ImageIcon(getClass().getResource(
            "/Icons/arrowdown.gif")));
      moveDownButton.setEnabled(false);
      moveDownButton.setHorizontalTextPosition(
            javax.swing.SwingConstants.LEFT);
      moveButtonsPanel.add(moveDownButton);
      actionButtonsPanel.add(moveButtonsPanel);
      sidePanel.add(actionButtonsPanel, "North");

      runButton.setText(strings.getString("Run_Now"));
      runButton.setEnabled(false);
      sidePanel.add(runButton, "South");

      mainPanel.add(sidePanel, "East");

      listPanel.setLayout(new BorderLayout(0, 5));

      tableScroll.setPreferredSize(new Dimension(300, 200));
      tableScroll.setViewportView(filterTable);
      listPanel.add(tableScroll, "Center");

      runPanel.setLayout(new BorderLayout(5, 0));

      runLabel.setText(strings.getString("Run_selected_filter_on:"));
      runPanel.add(runLabel, "West");
      runPanel.add(folderCombo, "Center");
      listPanel.add(runPanel, "South");
      mainPanel.add(listPanel, "Center");
      mainPanel.add(spacerPanel, "North");

      add(mainPanel, "Center");
   }

   /**
    * Needs both a selected row and a combo entry whose user object is GroupFolderData. Other
    * entries from FolderLoadTask2's list carry different user objects, and selecting one does
    * nothing. The wait cursor set here is cleared only inside the completion Runnable, after the
    * info message.
    */
   private void runSelectedFilter(java.awt.event.ActionEvent evt)
   {
      int row = filterTable.getSelectedRow();
      TreeListItem fl = (TreeListItem) folderCombo.getSelectedItem();
      if ((row < 0) || (fl == null) || !(fl.getUserObject() instanceof GroupFolderData))
      {
         return;
      }
      parentDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      filterStore.runRuleForFolder(model.getFilter(row), (GroupFolderData) fl.getUserObject(), new Runnable()
      {
         public void run()
         {
            DialogUtils.showMessage(parentDialog,
                  LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                  "RunFilterFinishedSuccessfully"),
                  LocaleUtils.getString("Resources/MainPackage/LocaleInfo",
                  "Info"), 2, false);
            parentDialog.setCursor(null);
         }
      });
   }

   private void onEditAction(java.awt.event.ActionEvent evt)
   {
      openFilterDialog(false);
   }

   private void onDeleteAction(java.awt.event.ActionEvent evt)
   {
      int row = filterTable.getSelectedRow();
      if (row < 0)
      {
         return;
      }
      // Discards an in-progress name edit, so the editor does not write its value back into a row
      // that is being removed.
      if (filterTable.isEditing())
      {
         filterTable.getCellEditor().cancelCellEditing();
      }

      model.removeFilter(row);
   }

   private void onNewAction(java.awt.event.ActionEvent evt)
   {
      openFilterDialog(true);
   }

   private void openFilterDialog(boolean isNewFilter)
   {
      MessageFilter filter = null;

      // Commits a pending name edit first, so the filter taken from the model already has the
      // typed name.
      if (filterTable.isEditing())
      {
         filterTable.getCellEditor().stopCellEditing();
      }
      if (!isNewFilter)
      {
         int row = filterTable.getSelectedRow();
         if (row < 0)
         {
            return;
         }
         // The dialog works on a new MessageFilter built from the selected one. The model row is
         // replaced only in the callback below, when the dialog is accepted with changes.
         filter = new MessageFilter(model.getFilter(row));
      }
      // saveOnOk is false, so the editor does not save on its own. The filter is saved later, with
      // the rest of the list, by this panel's doOk.
      final FilterEditorPanel editorPanel = new FilterEditorPanel(filterStore, filter, 
      false, application);

      final ModalDialog dialog = new ModalDialog((JDialog) parentDialog, false, editorPanel,
            LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Rules_and_Filters"), null, DialogType.STANDARD);
      // This Runnable is handed to showDialog. For an edit it replaces whatever row is selected
      // when it runs, and setting dirty makes isModified report the change.
      Runnable r = new Runnable()
      {
         public void run()
         {
            if (dialog.isAccepted() && editorPanel.changed)
            {
               MessageFilter filter;
               filter = editorPanel.getFilter();
               filter.dirty = true;
               if (isNewFilter)
               {
                  model.addFilter(filter);
               }
               else
               {
                  int row = filterTable.getSelectedRow();
                  model.setFilter(row, filter);
               }
            }
         }
      };
      PopupMenuUtils.prepareDialog(dialog, true, true);
      dialog.showDialog(getRootPane(), r, false);
   }
   /**
    * Initializes the component
    */
   @Override
   protected void initializeComponents()
   {
      // The model has to exist before the background task starts, because FolderLoadTask2.run
      // loads filters into owner.model.
      model = new FilterTableModel(this);

      // FolderLoadTask2.runSwingUpdate clears this cursor once filters and folders are loaded.
      parentDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

       application.getThreadPool().invokeInBackground(
            new FolderLoadTask2(
            this));
      buildComponents();
      folderCombo.setRenderer(new TreeListItemRenderer());
      filterTable.setModel(model);
      ((HistoryTable) filterTable).setColumns(model.columns);
      CellTextField tf = new CellTextField(filterTable);
      DefaultCellEditor ce = new DefaultCellEditor(tf);

      // A single click in column 0 starts editing the filter name in place.
      ce.setClickCountToStart(1);
      filterTable.getColumnModel().getColumn(0).setCellEditor(ce);

      deleteButton.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo",
            "Delete"));
      editButton.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo",
            "Edit"));

      // These command strings are what actionPerformed matches to pick a handler.
      newButton.setActionCommand("NewAction");
      newButton.addActionListener(this);
      editButton.setActionCommand("EditAction");
      editButton.addActionListener(this);
      deleteButton.setActionCommand("DeleteAction");
      deleteButton.addActionListener(this);
      moveUpButton.setActionCommand("UpAction");
      moveUpButton.addActionListener(this);
      moveDownButton.setActionCommand("DownAction");
      moveDownButton.addActionListener(this);
      runButton.setActionCommand("RunAction");
      runButton.addActionListener(this);

      filterTable.getSelectionModel().addListSelectionListener(this);

      applyComponentOrientation(parentDialog.getComponentOrientation());
      validate();
   }

   public boolean doOk(boolean isEnabled)
   {
      // If the page was never initialized there is nothing to save, and the dialog may close.
      if (!bInitialized)
      {
         return true;
      }

      // Commits a pending name edit so it is included in the save.
      if (filterTable.isEditing())
      {
         filterTable.getCellEditor().stopCellEditing();
      }

      // The WaitObject is stored in the inherited saveWaitObj rather than waited on here. The save
      // runs in the background and this method returns at once.
      saveWaitObj = loadFilterList(model.filters, model.removedFilters, application, this.filterStore);

      return true;
   }

   public String getTitle()
   {
      return strings.getString("Messenger\\Rules_and_Filters");
   }

   /**
    * Despite its name, this creates a WaitObject, queues a FilterSaveTask with the kept and
    * removed filters and the refresh target on the thread pool, and returns the WaitObject
    * immediately. FilterEditorPanel.doOk uses it to save a single filter.
    */
   public static WaitObject loadFilterList(ArrayList filters, 
                                                           ArrayList removedFilters, AppContext application, 
                                                           RefreshScreenInterface rsi)
   {
      WaitObject subscWaitObject = new WaitObject();

      FilterSaveTask fst = new FilterSaveTask(application, filters, removedFilters, subscWaitObject, 
            rsi);

      application.getThreadPool().invokeInBackground(fst);

      return subscWaitObject;
   }

   /**
    * Reports a modification when any filter was removed, or when any remaining filter is dirty or
    * has id 0. For example, a filter added through New keeps id 0 and makes this return true even
    * if no other edits were made.
    */
   public boolean isModified()
   {
      if (!bInitialized)
      {
         return false;
      }
      if (model.removedFilters.size() > 0)
      {
         return true;
      }
      Iterator<MessageFilter> it = model.filters.iterator();

      MessageFilter fil;

      while (it.hasNext())
      {
         fil = it.next();
         if (fil.dirty || (fil.id == 0))
         {
            return true;
         }
      }

      return false;
   }

   @Override
   public void actionPerformed(java.awt.event.ActionEvent evt)
   {
      // Dispatches on the commands assigned in initializeComponents. Unknown commands are ignored.
      String cmd = evt.getActionCommand();

      if (cmd == "NewAction")
      {
         onNewAction(evt);
      }

      else if (cmd == "EditAction")
      {
         onEditAction(evt);
      }

      else if (cmd == "DeleteAction")
      {
         onDeleteAction(evt);
      }

      else if (cmd == "UpAction")
      {
         onMoveUp(evt);
      }

      else if (cmd == "DownAction")
      {
         onMoveDown(evt);
      }

      else if (cmd == "RunAction")
      {
         runSelectedFilter(evt);
      }
   }

   private void onMoveDown(java.awt.event.ActionEvent evt)
   {
      int row = filterTable.getSelectedRow();
      // The selected row needs a row below it. With three rows, row 2 returns here and rows 0 and
      // 1 can move down.
      if ((row < 0) || (row >= model.getRowCount() - 1))
      {
         return;
      }

      if (filterTable.isEditing())
      {
         filterTable.getCellEditor().cancelCellEditing();
      }
      // After the swap both rows are repainted, and the selection moves with the filter so
      // repeated clicks keep moving the same one.
      model.swapFilters(row, row + 1);
      model.fireTableRowsUpdated(row, row + 1);
      filterTable.getSelectionModel().setSelectionInterval(row + 1, row + 1);
   }

   private void onMoveUp(java.awt.event.ActionEvent evt)
   {
      int row = filterTable.getSelectedRow();
      // Row 0 cannot move up, and -1 means nothing is selected.
      if (row <= 0)
      {
         return;
      }
      if (filterTable.isEditing())
      {
         filterTable.getCellEditor().cancelCellEditing();
      }
      model.swapFilters(row, row - 1);
      model.fireTableRowsUpdated(row - 1, row);
      filterTable.getSelectionModel().setSelectionInterval(row - 1, row - 1);
   }

   @Override
   public void valueChanged(javax.swing.event.ListSelectionEvent evt)
   {
      // Intermediate events fired while a selection is still changing are skipped, and only the
      // settled selection updates the buttons.
      if (evt.getValueIsAdjusting())
      {
         return;
      }

      int row = filterTable.getSelectedRow();

      // All five row buttons follow whether a row is selected. The move handlers check the table
      // bounds themselves, so enabled arrows at the first or last row do nothing.
      deleteButton.setEnabled(row >= 0);
      editButton.setEnabled(row >= 0);
      moveUpButton.setEnabled(row >= 0);
      moveDownButton.setEnabled(row >= 0);
      runButton.setEnabled(row >= 0);
   }
}
