/*
 * Preference page that lists chat contacts and lets the user change what each one may see.
 * initializeComponents builds the UI and starts ContactLoadTask, and the button and double-click
 * handlers act on the single selected row. Visibility changes go to the server at once. Deletions
 * and dirty entries stay in the model until doOk starts SaveTask2 in the background. isModified
 * reports pending work from that same model state.
 */
package app.chat.prefs;

import app.ContactPermissionData;
import common.UserPreferences;

import app.contacts.AccessService;
import app.contacts.ChatPermissionPanel;
import app.mail.ops.ChatContactCache;
import app.messenger.ui.HistoryDialog;

import com.uvc.AppContext;
import com.uvc.WaitObject;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.ui.HistoryTableHeader;
import com.uvc.gui.MessageBox;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.SearchPanel;
import com.uvc.ui.dialog.DialogType;
import com.uvc.ui.dialogs.BannerPanel;
import com.uvc.ui.dialog.ModalDialog;
import com.uvc.ui.icons.IconLoader;
import com.uvc.utils.LocaleUtils;

import resources.BundleLoader;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PrivacyPanel extends AbstractPreferencePanel
  implements ActionListener, MouseListener, ListSelectionListener
{
  /**
   * Created in initializeComponents and shared with the load task, save task and listeners, which
   * reach it through their owner field.
   */
  ContactTableModel model;
  /**
   * Server access; its offline flag gates saving and every action button.
   */
  final GlobalPoolInterface pool;
  private final int mode;
  final AppContext session;
  private final UserPreferences userInfo;
  final AccessService accessService;
  PermissionTable table;
  private HistoryTableHeader tableHeader;
  JComboBox accessCombo;
  final ResourceBundle strings = BundleLoader.getBundle("Resources/Messenger/LocaleInfo");

  /**
   * Indexed by ContactEntry.status. Only slots 1 to 3 are ever printed, so slots 0, 4 and 5 stay
   * empty.
   */
  final String[] permissionLabels = { "", this.strings.getString("(Requesting_Approval)"), this.strings.getString("(Denied)"), this.strings.getString("(Hiding_From)"), "", "" };
  private JButton deleteButton;
  private JButton detailsButton;
  private JButton historyButton;
  private JButton hideButton;
  JLabel emptyLabel;
  private JPanel centerPanel;
  private JPanel gridPanel;
  private JPanel buttonPanel;
  private JPanel spacerPanel;
  private JScrollPane scrollPane;
  private JButton showButton;

  /**
   * Only stores its arguments; the components are created later in initializeComponents.
   */
  public PrivacyPanel(int mode, AccessService accessService, UserPreferences userInfo, AppContext session)
  {
    this.mode = mode;

    this.userInfo = userInfo;
    this.accessService = accessService;
    this.session = session;
    this.pool = session.getGlobalPool();
  }

  /**
   * Creates the widgets and stacks them in a GridBagLayout column: the empty-list label on grid
   * row 0, the scroll pane on row 2 taking all spare space, and the button panel on row 4. Here
   * gridwidth 0 is REMAINDER, fill 1 is BOTH and fill 2 is HORIZONTAL.
   */
  private void buildLayout() {
    this.centerPanel = new SearchPanel();
    this.gridPanel = new SearchPanel();
    this.scrollPane = new JScrollPane();
    this.buttonPanel = new SearchPanel();
    this.detailsButton = new JButton();
    this.hideButton = new JButton();
    this.showButton = new JButton();
    this.spacerPanel = new SearchPanel();
    this.historyButton = new JButton();
    this.deleteButton = new JButton();
    this.emptyLabel = new JLabel();

    setLayout(new BorderLayout());

    this.centerPanel.setLayout(new BorderLayout());

    this.gridPanel.setLayout(new GridBagLayout());

    this.scrollPane.setPreferredSize(new Dimension(250, 100));
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.gridwidth = 0;
    gridBagConstraints.fill = 1;
    gridBagConstraints.weightx = 1.0D;
    gridBagConstraints.weighty = 1.0D;
    gridBagConstraints.insets = new Insets(10, 10, 0, 10);
    this.gridPanel.add(this.scrollPane, gridBagConstraints);

    // Two rows, with as many columns as needed. The six children (five buttons and a spacer) give
    // three columns, so details, hide and show form the top row and spacer, history and delete the
    // bottom row.
    this.buttonPanel.setLayout(new GridLayout(2, 0, 5, 5));

    // Buttons start disabled; valueChanged enables them once a row is selected while online.
    this.detailsButton.setEnabled(false);
    this.buttonPanel.add(this.detailsButton);

    this.hideButton.setEnabled(false);
    this.buttonPanel.add(this.hideButton);

    this.showButton.setEnabled(false);
    this.buttonPanel.add(this.showButton);
    this.buttonPanel.add(this.spacerPanel);

    this.historyButton.setEnabled(false);
    this.buttonPanel.add(this.historyButton);

    this.deleteButton.setEnabled(false);
    this.buttonPanel.add(this.deleteButton);

    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridy = 4;
    gridBagConstraints2.gridwidth = 0;
    gridBagConstraints2.fill = 2;
    gridBagConstraints2.insets = new Insets(10, 10, 10, 10);
    this.gridPanel.add(this.buttonPanel, gridBagConstraints2);

    GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
    gridBagConstraints3.gridx = 0;
    gridBagConstraints3.gridy = 0;
    gridBagConstraints3.gridwidth = 0;
    gridBagConstraints3.fill = 2;
    gridBagConstraints3.insets = new Insets(5, 10, 0, 10);
    this.gridPanel.add(this.emptyLabel, gridBagConstraints3);

    this.centerPanel.add(this.gridPanel, "Center");

    add(this.centerPanel, "Center");
  }

  /**
   * The model must exist before the load task starts, because the task's run writes into it. The
   * wait cursor set here is cleared by that task's runSwingUpdate.
   */
  protected void initializeComponents()
  {
    this.model = new ContactTableModel(this);

    this.parentDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    this.session.getThreadPool().invokeInBackground(new ContactLoadTask(this));

    buildLayout();

    this.table = new PermissionTable(this);
    // Automatic column creation is off; the header below is built from the model's ColumnSpec
    // array.
    this.table.setAutoCreateColumnsFromModel(false);
    this.table.setModel(this.model);
    // Mode 0 is SINGLE_SELECTION, so each handler works on one selected row.
    this.table.getSelectionModel().setSelectionMode(0);

    this.tableHeader = new HistoryTableHeader(this.model.columns);

    this.table.setTableHeader(this.tableHeader);

    this.scrollPane.setViewportView(this.table);

    this.tableHeader.attachTo(this.scrollPane);
    this.tableHeader.setSortColumn(-1, true);

    this.detailsButton.setText(this.strings.getString("View_Details"));
    this.hideButton.setText(this.strings.getString("Be_Invisible_To_User"));
    this.showButton.setText(this.strings.getString("Be_Visible_To_User"));
    this.historyButton.setText(this.strings.getString("Message_History"));

    this.deleteButton.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Delete"));

    // These command strings must match the ones compared in actionPerformed.
    this.detailsButton.setActionCommand("ViewDetailsAction");
    this.detailsButton.addActionListener(this);
    this.showButton.setActionCommand("BeVisibleAction");
    this.showButton.addActionListener(this);
    this.hideButton.setActionCommand("BeInvisibleAction");
    this.hideButton.addActionListener(this);
    this.historyButton.setActionCommand("HistoryAction");
    this.historyButton.addActionListener(this);
    this.deleteButton.setActionCommand("DeleteAction");
    this.deleteButton.addActionListener(this);

    this.table.addMouseListener(this);
    this.table.getSelectionModel().addListSelectionListener(this);

    applyComponentOrientation(this.parentDialog.getComponentOrientation());

    validate();
  }

  /**
   * Always returns true. Nothing is saved before initialization or while offline. Otherwise the
   * header settings are stored, any open cell edit is committed so its value reaches the entry,
   * and the save runs in the background.
   */
  public boolean doOk(boolean save)
  {
    if ((!this.bInitialized) || (this.pool.isWorkingOffline()))
    {
      return true;
    }

    this.tableHeader.saveSettings();

    if (this.table.isEditing()) {
      this.table.getCellEditor().stopCellEditing();
    }

    saveInBackground();

    return true;
  }

  /**
   * True when a contact is pending removal or any row's dirty flag is set; false before
   * initialization.
   */
  public boolean isModified()
  {
    if (!this.bInitialized) {
      return false;
    }

    if (this.model.removedEntries.size() > 0) {
      return true;
    }

    List<ContactEntry> entries = this.model.getRows();
    for (ContactEntry entry : entries)
    {
      if (entry.dirty) {
        return true;
      }
    }
    return false;
  }

  public String getTitle()
  {
    return this.strings.getString("Messenger\\Privacy");
  }

  /**
   * A fresh WaitObject is set before the task starts, and SaveTask2 signals it when its run ends.
   */
  private void saveInBackground()
  {
    this.saveWaitObj = new WaitObject();
    this.session.getThreadPool().invokeInBackground(new SaveTask2(this));
  }

  /**
   * Opens the access-rights editor for the selected contact; nothing happens without a selection.
   */
  private void editAccessRights()
  {
    int selectedRow = this.table.getSelectedRow();
    if (selectedRow < 0) {
      return;
    }

    ContactEntry entry = this.model.rowAt(selectedRow);
    ChatPermissionPanel permissionPanel = new ChatPermissionPanel(this.session, entry.userId, 0, false, this.userInfo.isSubscribedUser("GOLD1", false, null, null), false);

    ModalDialog dialog = new ModalDialog((JDialog)this.parentDialog, false, permissionPanel, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Edit_Access_Rights_for") + ' ' + entry.name, null, DialogType.OK_CANCEL);

    dialog.getContentPane().add(

      new BannerPanel(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Contact_Access_Level"), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ContactPermissionsHeader"), new ImageIcon(getClass().getResource("/Icons/Preferences32.png"))
    		), 
      "North");

    dialog.pack();
    // The packed size is widened by 120 and heightened by 25; for example 400x300 becomes 520x325.
    Dimension size = dialog.getSize();
    size.width += 120;
    size.height += 25;

    dialog.setSize(size.width, size.height);
    PopupMenuUtils.install(dialog, false, true);

    // Runs when the dialog finishes. On acceptance the three access values are copied into the
    // entry (personal to rightsMessage, home to rightsPresence, business to rightsProfile) and the
    // table is repainted.
    Runnable action = () -> {
      if (dialog.isAccepted()) {
        ContactPermissionData data = permissionPanel.getPermissions();

        entry.rightsMessage = data.personalDetailAccess;
        entry.rightsPresence = data.homeDetailAccess;
        entry.rightsProfile = data.businessDetailAccess;

        entry.dirty = false;

        this.model.fireTableDataChanged();
      }
    };
    dialog.showDialog(getRootPane(), action, false);
  }

  /**
   * Applies visibility to the selected contact directly on the server, not through the save task.
   */
  private void setContactVisibility(boolean visible)
  {
    int selectedRow = this.table.getSelectedRow();
    if (selectedRow < 0) {
      return;
    }

    ContactEntry entry = this.model.rowAt(selectedRow);
    // Requesting approval, denied and status 4 entries keep their state
    if ((entry.status == 4) || (entry.status == 1) || (entry.status == 2))
    {
      return;
    }

    // The parameters are the user id as text, a comma, and a block flag that is the inverse of
    // visible.
    RemoteProcedureInterface remoteProcedure = this.pool.getRemoteProcedure("GV_UpdateBlockUserFlag_380", 3, null);

    remoteProcedure.setParamValue(0, Integer.toString(entry.userId));
    remoteProcedure.setParamValue(1, ',');
    remoteProcedure.setParamValue(2, !visible);

    remoteProcedure.executeSql(2);
    remoteProcedure.close();

    // After the call, showing sets status 0 and hiding sets status 3, so toString then appends the
    // "(Hiding_From)" label.
    entry.status = 0;

    if (!visible)
    {
      entry.status = 3;
    }

    this.accessService.setContactOnline(null, entry.userId, visible);
    this.model.fireTableDataChanged();

    // Marks the cached contact tables stale after the server change.
    ChatContactCache.markTablesDirty(this.pool, this.pool.getUserIDCode());
  }

  /**
   * Opens the message history for the selected contact's user id in a close-only dialog.
   */
  private void showMessageHistory()
  {
    int selectedRow = this.table.getSelectedRow();
    if (selectedRow < 0) {
      return;
    }

    ContactEntry entry = this.model.rowAt(selectedRow);

    HistoryDialog historyDialog = new HistoryDialog(entry.userId, null, false, this.accessService.getMessageDispatcher(), this.session);

    ModalDialog dialog = new ModalDialog((JDialog)this.parentDialog, false, historyDialog, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "MessageHistoryDialog.Form.title"), null, DialogType.CLOSE_ONLY);

    PopupMenuUtils.install(dialog, true, true);

    dialog.showDialog(getRootPane(), false);
  }

  /**
   * Restricted users get an error box and nothing else. Otherwise the user is asked to confirm,
   * and DeleteConfirmListener removes the row only locally until doOk saves.
   */
  private void confirmDelete()
  {
    int selectedRow = this.table.getSelectedRow();
    if (selectedRow < 0) {
      return;
    }

    if (this.userInfo.restrictedAccess)
    {
      MessageBox.showMessage(this, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "AccessDeniedMessage"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, true);

      return;
    }

    ContactEntry entry = this.model.rowAt(selectedRow);

    MessageBox.showConfirm(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "This_operation_will_remove_you_from_the_selected_user's_contact_list.\nAre_you_sure_you_want_to_delete_selected_contact_?"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0, 3, 0, new DeleteConfirmListener(this, entry), true);
  }

  /**
   * Routes each button's command, set in initializeComponents, to its handler; any other command
   * is ignored.
   */
  public void actionPerformed(ActionEvent event)
  {
    String actionCommand = event.getActionCommand();
    if (actionCommand == "ViewDetailsAction")
      editAccessRights();
    else if (actionCommand == "BeVisibleAction")
      setContactVisibility(true);
    else if (actionCommand == "BeInvisibleAction")
      setContactVisibility(false);
    else if (actionCommand == "HistoryAction")
      showMessageHistory();
    else if (actionCommand == "DeleteAction")
      confirmDelete();
  }

  /**
   * Intermediate selection events are ignored. All five buttons are enabled only while online with
   * a row selected, and disabled otherwise.
   */
  public void valueChanged(ListSelectionEvent event)
  {
    if (event.getValueIsAdjusting()) return;

    int selectedRow = this.table.getSelectedRow();
    this.historyButton.setEnabled((!this.pool.isWorkingOffline()) && (selectedRow >= 0));
    this.detailsButton.setEnabled((!this.pool.isWorkingOffline()) && (selectedRow >= 0));
    this.showButton.setEnabled((!this.pool.isWorkingOffline()) && (selectedRow >= 0));
    this.hideButton.setEnabled((!this.pool.isWorkingOffline()) && (selectedRow >= 0));
    this.deleteButton.setEnabled((!this.pool.isWorkingOffline()) && (selectedRow >= 0));
  }

  /**
   * A double click edits access rights when online; other clicks do nothing.
   */
  public void mouseClicked(MouseEvent event)
  {
    if ((event.getClickCount() != 2) || (this.pool.isWorkingOffline())) return;
    editAccessRights();
  }

  /**
   * This handler and the next three exist only to satisfy MouseListener and do nothing.
   */
  public void mouseEntered(MouseEvent event)
  {
  }

  public void mouseExited(MouseEvent event)
  {
  }

  public void mousePressed(MouseEvent event)
  {
  }

  public void mouseReleased(MouseEvent event)
  {
  }

  /**
   * Only the LARGE icon type has an icon; any other type gets null.
   */
  public ImageIcon getIcon(PluggablePanelInterface.IconType type)
  {
    if (type == PluggablePanelInterface.IconType.LARGE) {
      return IconLoader.loadIcon("SpecialViewMessengerIcon");
    }
    return null;
  }
}
