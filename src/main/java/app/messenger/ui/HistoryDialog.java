/*
 * Panel that lists a contact's archived messages in a sortable table beside a message preview, and
 * lets the user tag rows and delete the tagged ones. Loading, opening and deleting each run as a
 * background task on the context's thread pool, and the dialog shows a wait cursor while they run.
 * The task classes read and write this dialog's package-visible fields (table model, pool,
 * controller, preferences, contact data), so those fields are state shared with them. Selecting a
 * row previews it; double-clicking opens it through the mailbox controller.
 */
package app.messenger.ui;

import com.uvc.data.UserInfoData;
import com.uvc.ui.HistoryTable;
import com.uvc.ui.HistoryTableHeader;
import com.uvc.ui.SearchField;
import com.uvc.ui.SplitPanel;
import com.uvc.module.AbstractDetailPanel;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class HistoryDialog
extends AbstractDetailPanel
implements com.uvc.ui.DialogResultListener, ActionListener, MouseListener, ListSelectionListener
{
   private boolean initialized = false;
   final GlobalPoolInterface globalPool;
   /**
    * LoadHistoryTask matches this code against userInfos to pick the contact.
    */
   int userCode;
   HistoryTableModel tableModel;
   MessageDetailPanel messagePanel;
   final MailboxController detailHost;
   final common.UserPreferences userPreferences;
   final com.uvc.AppContext context;
   HistoryTable table;
   private HistoryTableHeader tableHeader;
   /**
    * Placeholder until LoadHistoryTask finds the entry whose user code equals userCode; it stays
    * in place if none matches.
    */
   UserInfoData contact = new UserInfoData(0, 0, "", "", "", "", 0, "", 0, 0);
   /**
    * Fetched on the first load by LoadHistoryTask and reused afterwards; null means it has not
    * been fetched yet.
    */
   UserInfoData[] userInfos;
   /**
    * Null hides the include-shared checkbox in setup.
    */
   String[] sharedFolders;
   final ResourceBundle bundle = resources.BundleLoader.getBundle("Resources/Messenger/LocaleInfo");
   private static final int TAG_COLUMN = 0;
   private static final int MESSAGE_COLUMN = 1;
   private JButton closeButton;
   private JButton deleteAllButton;
   private JPanel tablePanel;
   private JPanel buttonPanel;
   private JPanel centerPanel;
   private JPanel filterPanel;
   private JPopupMenu popupMenu;
   private JScrollPane tableScrollPane;
   private JTextField searchField;
   private JCheckBox includeSharedCheckBox;
   private JSplitPane splitPane;
   private JMenuItem tagAllItem;
   private JMenuItem tagSelectedItem;
   private JMenuItem untagAllItem;
   private JMenuItem untagSelectedItem;


   /**
    * The preference data is cast to the app's own UserPreferences type, so the context must supply
    * that type or construction throws.
    */
   public HistoryDialog(int userCode, String[] sharedFolders, boolean includeShared, MailboxController detailHost, com.uvc.AppContext appContext)
   {
      this.context = appContext;
      this.detailHost = detailHost;
      this.userPreferences = (common.UserPreferences)appContext.getUserPreferenceData();
      this.globalPool = appContext.getGlobalPool();
      this.setup(userCode, sharedFolders, includeShared);
   }

   /**
    * buildComponents must run before the filter panel, split pane and buttons are touched, and the
    * model must exist before it is bound to the table and header. The first load is started only
    * after listeners are registered. The banner goes in the north region, which buildComponents
    * leaves free.
    */
   private void setup(int userCode, String[] sharedFolders, boolean includeShared)
   {
      this.userCode = userCode;
      this.sharedFolders = sharedFolders;
      this.buildComponents();
      this.filterPanel.setLayout(new com.uvc.ui.layout.WrapLayout(3, 10, 10));
      this.messagePanel = new MessageDetailPanel(this, this.userPreferences, this.detailHost, this.context);
      this.splitPane.setRightComponent(this.messagePanel);
      com.uvc.style.ScrollPaneStyler.apply(this.tableScrollPane, true, false, true, false, null, 160);
      this.messagePanel.setBorder(new com.uvc.borders.SideBorder(true, false, true, false, null));
      this.closeButton.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Close"));
      this.table = new HistoryTable();
      this.tableModel = new HistoryTableModel(this);
      if(sharedFolders == null) {
         this.includeSharedCheckBox.setVisible(false);
      } else {
         this.includeSharedCheckBox.setSelected(includeShared);
      }

      // Columns come from the model's column array through the custom header, not from the table's
      // own generation.
      this.table.setAutoCreateColumnsFromModel(false);
      this.table.setModel(this.tableModel);
      this.table.setRowHeight(this.table.getFont().getSize() + 8);
      this.tableHeader = new HistoryTableHeader(this.tableModel.columns);
      this.table.setTableHeader(this.tableHeader);
      // Column 5 is hidden before the saved column settings are applied.
      this.tableModel.columns[5].visible = false;
      this.tableHeader.loadSettings(this.userPreferences.getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE), "MessageHistoryColumns");
      // With no saved sort column, sorting falls back to column 1.
      if(this.tableHeader.getSortColumn() == -1) {
         this.tableHeader.setSortColumn(1, false);
      }

      this.tableScrollPane.setViewportView(this.table);
      this.table.getSelectionModel().addListSelectionListener(this);
      this.table.addMouseListener(this);
      this.tagAllItem.setText(this.bundle.getString("Tag_All"));
      this.tagSelectedItem.setText(this.bundle.getString("Tag_Selected"));
      this.untagAllItem.setText(this.bundle.getString("Untag_All"));
      this.untagSelectedItem.setText(this.bundle.getString("Untag_Selected"));
      this.tagAllItem.setActionCommand("TagAllAction");
      this.untagAllItem.setActionCommand("UntagAllAction");
      this.tagSelectedItem.setActionCommand("TagSelectedAction");
      this.untagSelectedItem.setActionCommand("UntagSelectedAction");
      this.deleteAllButton.setActionCommand("DeleteAllAction");
      this.closeButton.setActionCommand("CloseAction");
      this.includeSharedCheckBox.setActionCommand("ShareAction");
      this.tagAllItem.addActionListener(this);
      this.untagAllItem.addActionListener(this);
      this.tagSelectedItem.addActionListener(this);
      this.untagSelectedItem.addActionListener(this);
      this.deleteAllButton.addActionListener(this);
      this.closeButton.addActionListener(this);
      this.includeSharedCheckBox.addActionListener(this);
      // The first load always asks for archived history with an empty search.
      this.loadHistory(true, 0, includeShared, "" );
      this.add(new com.uvc.ui.dialogs.BannerPanel(null, this.bundle.getString("You_can_view_archived_messages_for_this_contact"), null), "North");
   }

   /**
    * The initialized guard makes window placement and menu attachment happen once;
    * super.initialize still runs on every call.
    */
   @Override
   public void initialize(Window window, Object data)
   {
      super.initialize(window, data);
      if(this.initialized) {
         return;
      }

      this.initialized = true;
      this.parentInterface.setupWindowLocation(true, 0);
      // Menus are attached only when the context is not sandbox-restricted and the parent is a
      // menu host.
      if(!this.context.isSandboxRestricted()) {
         if(this.parentInterface instanceof client.MenuHost) {
            ((client.MenuHost)this.parentInterface).attachMenus(this.context.getMenuBuilder(), false, false);
         }
      }

   }

   public String getTitle()
   {
      return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "MessageHistoryDialog.Form.title");
   }

   @Override
   public void componentShown()
   {
      this.messagePanel.componentShown();
   }

   @Override
   public void applyComponentOrientation(ComponentOrientation orientation)
   {
      super.applyComponentOrientation(orientation);
      this.tableHeader.applyComponentOrientation(orientation);
      this.popupMenu.applyComponentOrientation(orientation);
   }

   /**
    * Creates and lays out the widgets: right-aligned buttons in the south, and the filter row and
    * split pane in the center with the table scroll pane on the left. setup adds the preview and
    * the table later.
    */
   private void buildComponents()
   {
      this.popupMenu = new com.uvc.ui.ContextPopupMenu();
      this.tagAllItem = new com.uvc.ui.ActionMenuItem();
      this.tagSelectedItem = new com.uvc.ui.ActionMenuItem();
      this.untagAllItem = new com.uvc.ui.ActionMenuItem();
      this.untagSelectedItem = new com.uvc.ui.ActionMenuItem();
      this.buttonPanel = new JPanel();
      this.deleteAllButton = new JButton();
      this.closeButton = new JButton();
      this.centerPanel = new JPanel();
      this.filterPanel = new JPanel();
      this.searchField = SearchField.create(this, null);
      this.includeSharedCheckBox = new JCheckBox();
      this.tablePanel = new JPanel();
      this.splitPane = new SplitPanel(3, false);
      this.tableScrollPane = new JScrollPane();
      this.popupMenu.add(this.tagAllItem);
      this.popupMenu.add(this.tagSelectedItem);
      this.popupMenu.add(this.untagAllItem);
      this.popupMenu.add(this.untagSelectedItem);
      this.setLayout(new BorderLayout());
      this.buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      this.buttonPanel.setLayout(new FlowLayout(2));
      this.deleteAllButton.setText(this.bundle.getString("Delete_All_Tagged"));
      this.buttonPanel.add(this.deleteAllButton);
      this.buttonPanel.add(this.closeButton);
      this.add(this.buttonPanel, "South");
      this.centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
      this.centerPanel.setLayout(new BorderLayout());
      this.filterPanel.add(this.searchField);
      this.includeSharedCheckBox.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Include_shared_folders"));
      this.filterPanel.add(this.includeSharedCheckBox);
      this.centerPanel.add(this.filterPanel, "North");
      this.tablePanel.setLayout(new BorderLayout());
      this.splitPane.setDividerLocation(550);
      this.splitPane.setContinuousLayout(true);
      // The adapter forwards presses and releases on the scroll pane itself, so the tag popup also
      // opens over the area outside the table.
      this.tableScrollPane.addMouseListener(new HistoryMouseAdapter(this));
      this.splitPane.setLeftComponent(this.tableScrollPane);
      this.tablePanel.add(this.splitPane, "Center");
      this.centerPanel.add(this.tablePanel, "Center");
      this.add(this.centerPanel, "Center");
   }

   /**
    * Dispatches on the action commands assigned in setup; any other command is ignored.
    */
   @Override
   public void actionPerformed(ActionEvent event)
   {
      String actionCommand = event.getActionCommand();
      if(actionCommand == "QuickFindAction`") {
         this.onQuickFind(event);
      } else if(actionCommand == "ShareAction") {
         this.onShare();
      } else if(actionCommand == "TagAllAction") {
         this.setTaggedAll(true);
      } else if(actionCommand == "UntagAllAction") {
         this.setTaggedAll(false);
      } else if(actionCommand == "TagSelectedAction") {
         this.setTagged(true);
      } else if(actionCommand == "UntagSelectedAction") {
         this.setTagged(false);
      } else if(actionCommand == "DeleteAllAction") {
         this.onDeleteAll(event);
      } else if(actionCommand == "CloseAction") {
         this.onClose(event);
      }

   }

   private void onShare()
   {
      this.loadHistory(true, 0, this.includeSharedCheckBox.isSelected(), this.searchField.getText());
   }

   /**
    * Shows the wait cursor and hands the query to a LoadHistoryTask, whose Swing pass installs the
    * rows and resets the cursor. Every caller here passes mode 0.
    */
   private void loadHistory(boolean archived, int mode, boolean includeShared, String searchText)
   {
      this.setCursor(Cursor.getPredefinedCursor(3));
      this.context.getThreadPool().invokeInBackground(new LoadHistoryTask(this, archived, mode, includeShared, searchText));
   }

   /**
    * Passes false for archived, unlike onShare and the first load.
    */
   private void onQuickFind(ActionEvent event)
   {
      this.loadHistory(false, 0, this.includeSharedCheckBox.isSelected(), this.searchField.getText());
   }

   /**
    * Changes only the selected rows, then fires a full data change so every row redraws.
    */
   private void setTagged(boolean tagged)
   {
      Boolean value = tagged?Boolean.TRUE:Boolean.FALSE;
      int[] selectedRows = this.table.getSelectedRows();
      for(int i = 0; i < selectedRows.length; ++i) {
         this.tableModel.getRow(selectedRows[i]).selected = value;
      }

      this.tableModel.fireTableDataChanged();
   }

   private void setTaggedAll(boolean tagged)
   {
      Boolean value = tagged?Boolean.TRUE:Boolean.FALSE;
      for(int i = 0; i < this.table.getRowCount(); ++i) {
         this.tableModel.getRow(i).selected = value;
      }

      this.tableModel.fireTableDataChanged();
   }

   /**
    * Depending on the platform, the popup trigger can arrive on press or on release, so both mouse
    * handlers call this.
    */
   private void showPopupIfTrigger(MouseEvent event, Component component)
   {
      if(event.isPopupTrigger()) {
         Point point = event.getPoint();
         com.uvc.ui.PopupMenuUtils.show(this.popupMenu, component, point);
      }

   }

   private void onClose(ActionEvent event)
   {
      this.closeDialog(false);
   }

   /**
    * Only asks for confirmation. Deletion starts in onDialogResult, which gets the answer because
    * this dialog is passed as the result listener.
    */
   private void onDeleteAll(ActionEvent event)
   {
      com.uvc.ui.DialogUtils.showConfirm(this, this.bundle.getString("Are_you_sure_you_want_to_delete_tagged_items_?"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 0, 3, 0, this, true);
   }

   /**
    * Closes through the parent interface when one is set. Otherwise it runs componentClosing
    * itself and hides the window only if that returns true, which it always does here.
    */
   void closeDialog(boolean ok)
   {
      if(this.parentInterface != null) {
         this.parentInterface.doClose(ok);
      } else if(this.componentClosing(ok)) {
         com.uvc.ui.DialogUtils.getWindow(this).setVisible(false);
      }

   }

   public boolean doOk(boolean ok)
   {
      return true;
   }

   /**
    * Closes the preview panel and saves the column layout before allowing the close.
    */
   public boolean componentClosing(boolean ok)
   {
      if(this.messagePanel != null) {
         this.messagePanel.componentClosing(false);
      }

      this.tableHeader.saveSettings();
      return true;
   }

   /**
    * Out-of-range rows are ignored. With no selection, selectNextRow passes -1+1 = 0 and selects
    * the first row, while selectPreviousRow passes -2 and does nothing; likewise next on the last
    * row does nothing.
    */
   private void selectRow(int row)
   {
      if(row < 0 || row >= this.table.getRowCount()) {
         return;
      }

      this.table.setRowSelectionInterval(row, row);
      Rectangle cellRect = this.table.getCellRect(row, 0, false);
      if(cellRect != null) {
         this.table.scrollRectToVisible(cellRect);
      }

   }

   void selectPreviousRow()
   {
      this.selectRow(this.table.getSelectedRow() - 1);
   }

   void selectNextRow()
   {
      this.selectRow(this.table.getSelectedRow() + 1);
   }

   /**
    * Loads the message only while the preview panel is showing; otherwise a selection change
    * leaves the preview untouched.
    */
   private void openMessage(HistoryRow row)
   {
      if(this.messagePanel != null && this.messagePanel.isShowing()) {
         this.setCursor(Cursor.getPredefinedCursor(3));
         this.context.getThreadPool().invokeInBackground(new OpenMessageTask(this, row));
      }
   }

   @Override
   public void valueChanged(ListSelectionEvent event)
   {
      // Skips intermediate events during a selection drag, so each settled selection opens one
      // message.
      if(event.getValueIsAdjusting()) {
         return;
      }

      int selectedRow = this.table.getSelectedRow();
      if(selectedRow == -1) {
         return;
      }

      this.openMessage(this.tableModel.getRow(selectedRow));
   }

   public void onDialogResult(int source, int result)
   {
      // a result of 0 confirms deleting the tagged items
      if(result == 0) {
         this.setCursor(Cursor.getPredefinedCursor(3));
         // The task deletes the tagged rows and closes the dialog in its Swing pass.
         this.context.getThreadPool().invokeInBackground(new BatchUpdateTask(this));
      }

   }

   @Override
   public void mouseClicked(MouseEvent event)
   {
      // A double-click acts on the row the first click selected and opens it in the mailbox
      // controller rather than in the preview.
      if(event.getClickCount() == 2) {
         int selectedRow = this.table.getSelectedRow();
         if(selectedRow == -1) {
            return;
         }

         HistoryRow row = this.tableModel.getRow(selectedRow);
         if(!(row instanceof HistoryRow)) {
            return;
         }

         this.detailHost.openMessage(((HistoryRow)row).message);
      }

   }

   @Override
   public void mouseEntered(MouseEvent event)
   {
   }

   @Override
   public void mouseExited(MouseEvent event)
   {
   }

   @Override
   public void mousePressed(MouseEvent event)
   {
      this.showPopupIfTrigger(event, this.table);
   }

   @Override
   public void mouseReleased(MouseEvent event)
   {
      this.showPopupIfTrigger(event, this.table);
   }

   /**
    * Called by HistoryMouseAdapter for scroll pane events, so the popup is placed relative to the
    * scroll pane rather than the table.
    */
   void handlePress(MouseEvent event)
   {
      this.showPopupIfTrigger(event, this.tableScrollPane);
   }

   void handleRelease(MouseEvent event)
   {
      this.showPopupIfTrigger(event, this.tableScrollPane);
   }
     
} // end HistoryDialog class
