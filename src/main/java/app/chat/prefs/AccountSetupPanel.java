/*
 * Shows the user's accounts in a table and lets them be added, edited and removed.
 * initializeComponents builds the widgets, sets a wait cursor and hands loading of the shared
 * DomainTableModel to AccountLoadTask2, while buttons and a popup of new-account kinds lead to
 * actionPerformed. Type 0 rows are profiles that cannot be edited or deleted. Other rows of type 5
 * or below go to NewImClientDialog, and higher types are email accounts stored as mail type plus
 * 10 and edited in AccountSettingsDialog. doOk insists on an enabled profile and starts
 * DeleteAccountsTask, and fillRemoteParams turns one email account into remote-procedure
 * parameters.
 */
package app.chat.prefs;

import common.UserPreferences;

import app.contacts2.ImClientBase;
import app.messenger.ui.MailboxController;

import com.uvc.AppContext;
import com.uvc.data.AccountManager;
import com.uvc.mail.MessageContent;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.ui.ActionFactory;
import com.uvc.ui.ActionMenuItem;
import com.uvc.ui.ContextPopupMenu;
import com.uvc.ui.HistoryTable;
import com.uvc.gui.MessageBox;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.SearchPanel;
import com.uvc.gui.icons.FilterIconProvider;
import com.uvc.ui.icons.IconLoader;
import resources.BundleLoader;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.SystemUtils;

import crypto.cipher.MessageCipher;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AccountSetupPanel extends AbstractPreferencePanel implements ActionListener, ListSelectionListener {
   /**
    * Shared with AccountLoadTask2, which fills it in the background; its DomainAccount rows are
    * fetched with the same index as the table rows.
    */
   DomainTableModel tableModel;
   final GlobalPoolInterface globalPool;
   final int userId;
   final String moduleName;
   final AppContext session;
   final UserPreferences preferences;
   final MailboxController context;
   private final SignaturePanel parentView;
   private final AccountManager accountManager;
   private ContextPopupMenu popupMenu;
   /**
    * Account to open once the panel is ready: -1 opens nothing, 0 opens a blank POP editor during
    * initializeComponents, and a positive value opens the email account with that id after
    * loading.
    */
   int startMode = -1;
   final ResourceBundle localeStrings = BundleLoader.getBundle("Resources/Messenger/LocaleInfo");
   /**
    * Package-visible so AccountLoadTask2 can disable it when working offline.
    */
   JButton addButton;
   private JButton deleteButton;
   private JButton editButton;
   private JPanel contentPanel;
   private JPanel buttonArea;
   private JPanel buttonRow;
   private JPanel spacerPanel;
   private JScrollPane tableScroll;
   /**
    * Its row count bounds every loop over tableModel, both in this panel and in AccountLoadTask2.
    */
   JTable accountTable;

   /**
    * Takes the global pool, user preferences and user id from the session once, so later checks
    * for offline mode and locked accounts read these fields.
    */
   public AccountSetupPanel(String moduleName, AccountManager accountMgr, SignaturePanel parentView, AppContext session, MailboxController context) {
      this.globalPool = session.getGlobalPool();
      this.preferences = (UserPreferences)session.getUserPreferenceData();
      this.userId = this.globalPool.getUserIDCode();
      this.moduleName = moduleName;
      this.session = session;
      this.context = context;
      this.accountManager = accountMgr;
      this.parentView = parentView;
   }

   /**
    * Must be set before initializeComponents for 0 to open the new-account editor, and before the
    * background load finishes for a positive id to be matched.
    */
   public void setStartMode(int startMode) {
      this.startMode = startMode;
   }

   /**
    * Places the table in the centre with a row of add, edit and delete buttons above it; edit and
    * delete start disabled until valueChanged sees a selectable row.
    */
   private void buildLayout() {
      this.contentPanel = new SearchPanel();
      this.tableScroll = new JScrollPane();
      this.accountTable = new HistoryTable();
      this.buttonArea = new SearchPanel();
      this.buttonRow = new SearchPanel();
      this.addButton = new JButton();
      this.editButton = new JButton();
      this.deleteButton = new JButton();
      this.spacerPanel = new SearchPanel();
      this.setLayout(new BorderLayout());
      this.contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      this.contentPanel.setLayout(new BorderLayout());
      this.tableScroll.setPreferredSize(new Dimension(350, 180));
      this.accountTable.addMouseListener(new AccountTableMouseAdapter(this));
      this.tableScroll.setViewportView(this.accountTable);
      this.contentPanel.add(this.tableScroll, "Center");
      this.buttonArea.setLayout(new BorderLayout());
      // One row with as many columns as there are buttons, 10 pixels apart.
      this.buttonRow.setLayout(new GridLayout(1, 0, 10, 0));
      this.buttonRow.add(this.addButton);
      this.editButton.setEnabled(false);
      this.buttonRow.add(this.editButton);
      this.deleteButton.setEnabled(false);
      this.buttonRow.add(this.deleteButton);
      this.buttonArea.add(this.buttonRow, "North");
      this.buttonArea.add(this.spacerPanel, "Center");
      this.contentPanel.add(this.buttonArea, "North");
      this.add(this.contentPanel, "Center");
   }

   /**
    * A double click edits only when the edit button is enabled, so locked accounts and profile
    * rows are ignored here just as in valueChanged.
    */
   void handleTableClick(MouseEvent event) {
      if(event.getClickCount() == 2 && this.editButton.isEnabled()) {
         this.editSelectedAccount();
      }

   }

   protected void initializeComponents() {
      this.buildLayout();
      // Predefined cursor 3 is the wait cursor; AccountLoadTask2 resets it to the default once
      // loading ends.
      this.setCursor(Cursor.getPredefinedCursor(3));
      // The model must exist before the background task starts, because the task loads into it and
      // reads it back.
      this.tableModel = new DomainTableModel(this);
      this.session.getThreadPool().invokeInBackground(new AccountLoadTask2(this));
      this.accountTable.setModel(this.tableModel);
      ((HistoryTable)this.accountTable).setColumns(this.tableModel.columns);
      this.addButton.setText(this.localeStrings.getString("Add_Account"));
      this.editButton.setText(this.localeStrings.getString("Edit_Account"));
      this.deleteButton.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Delete"));
      this.addButton.setIcon(new FilterIconProvider());
      // 10 is SwingConstants.LEADING, which puts the label on the leading side of the icon.
      this.addButton.setHorizontalTextPosition(10);
      // Each button's command string picks its branch in actionPerformed.
      this.addButton.setActionCommand("NewAction");
      this.addButton.addActionListener(this);
      this.deleteButton.setActionCommand("DeleteAction");
      this.deleteButton.addActionListener(this);
      this.editButton.setActionCommand("EditAction");
      this.editButton.addActionListener(this);
      this.accountTable.getSelectionModel().addListSelectionListener(this);
      this.popupMenu = new ContextPopupMenu();
      // Adding an IM account is also blocked when the IM client does not support this class; the
      // three email kinds are blocked only by the accounts lock.
      ActionMenuItem imItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "IMAccount", "IMAccountAction", this));
      this.popupMenu.add(imItem);
      if(this.preferences.accountsLocked || !ImClientBase.isSupported(this.getClass())) {
         imItem.setEnabled(false);
      }

      ActionMenuItem popItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "EmailAccount", "EmailAccountActionPOP", this));
      this.popupMenu.add(popItem);
      if(this.preferences.accountsLocked) {
         popItem.setEnabled(false);
      }

      ActionMenuItem imapItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "EmailAccountIMAP", "EmailAccountActionIMAP", this));
      this.popupMenu.add(imapItem);
      if(this.preferences.accountsLocked) {
         imapItem.setEnabled(false);
      }

      ActionMenuItem gmailItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "EmailAccountGmail", "EmailAccountActionGmailIMAP", this));
      this.popupMenu.add(gmailItem);
      if(this.preferences.accountsLocked) {
         gmailItem.setEnabled(false);
      }

      this.applyComponentOrientation(this.parentDialog.getComponentOrientation());
      this.validate();
      // A startMode of 0 opens the editor for a new POP account at once, without waiting for the
      // load.
      if(this.startMode == 0) {
         this.editAccountRow((DomainAccount)null, 0);
      }

   }

   /**
    * Fills parameters 1 to 54 in a fixed positional order, so inserting or moving one parameter
    * means shifting every later index.
    */
   static void fillRemoteParams(RemoteProcedureInterface remoteProcedureInterface, MessageContent messageContent) {
      // Passwords are encrypted before they are sent to the database
      String messageLine8;
      // Encryption is keyed on ownerCode. It is skipped for a null or empty password, or when
      // SystemUtils says to skip it, and the plain value, even null, is then sent.
      if(!SystemUtils.skipPasswordEncryption() && messageContent.password != null && messageContent.password.length() > 0) {
         messageLine8 = MessageCipher.encrypt(messageContent.password, messageContent.ownerCode, 0, 2);
      } else {
         messageLine8 = messageContent.password;
      }

      String messageLine11;
      if(!SystemUtils.skipPasswordEncryption() && messageContent.outgoingPassword != null && messageContent.outgoingPassword.length() > 0) {
         messageLine11 = MessageCipher.encrypt(messageContent.outgoingPassword, messageContent.ownerCode, 0, 2);
      } else {
         messageLine11 = messageContent.outgoingPassword;
      }

      remoteProcedureInterface.setParamValue(1, messageContent.accountCode);
      remoteProcedureInterface.setParamValue(2, messageContent.ownerCode);
      // The byte and short casts here keep only the low bits. For example, a removeAfterDays of
      // 40000 becomes the short -25536, so these fields need to fit their parameter width.
      remoteProcedureInterface.setParamValue(3, (byte)messageContent.accountType);
      remoteProcedureInterface.setParamValue(4, messageContent.accountName);
      remoteProcedureInterface.setParamValue(5, messageContent.organization);
      remoteProcedureInterface.setParamValue(6, messageContent.displayName);
      remoteProcedureInterface.setParamValue(7, messageContent.emailAddress);
      remoteProcedureInterface.setParamValue(8, messageContent.replyAddress);
      remoteProcedureInterface.setParamValue(9, messageContent.incomingHost);
      remoteProcedureInterface.setParamValue(10, messageContent.outgoingServer);
      remoteProcedureInterface.setParamValue(11, messageContent.userName);
      remoteProcedureInterface.setParamValue(12, messageLine8);
      remoteProcedureInterface.setParamValue(13, messageContent.rememberPassword);
      remoteProcedureInterface.setParamValue(14, messageContent.secureAuth);
      remoteProcedureInterface.setParamValue(15, (byte)messageContent.outgoingAuthMode);
      remoteProcedureInterface.setParamValue(16, messageContent.outgoingUserName);
      remoteProcedureInterface.setParamValue(17, messageLine11);
      remoteProcedureInterface.setParamValue(18, messageContent.rememberOutgoingPassword);
      remoteProcedureInterface.setParamValue(19, messageContent.useTls);
      remoteProcedureInterface.setParamValue(20, messageContent.incomingPort);
      remoteProcedureInterface.setParamValue(21, messageContent.incomingSsl);
      remoteProcedureInterface.setParamValue(22, messageContent.outgoingPort);
      remoteProcedureInterface.setParamValue(23, messageContent.outgoingSsl);
      remoteProcedureInterface.setParamValue(24, messageContent.leaveOnServer);
      remoteProcedureInterface.setParamValue(25, (short)messageContent.removeAfterDays);
      remoteProcedureInterface.setParamValue(26, (byte)messageContent.deleteFlags);
      remoteProcedureInterface.setParamValue(27, (short)messageContent.checkInterval);
      remoteProcedureInterface.setParamValue(28, (short)messageContent.timeout);
      remoteProcedureInterface.setParamValue(29, (byte)messageContent.blockRemoteImages);
      remoteProcedureInterface.setParamValue(30, messageContent.attachmentFolder);
      remoteProcedureInterface.setParamValue(31, messageContent.promptAttachmentFolder);
      remoteProcedureInterface.setParamValue(32, (short)messageContent.receiptMode);
      remoteProcedureInterface.setParamValue(33, messageContent.signatureId);
      remoteProcedureInterface.setParamValue(34, (short)messageContent.options);
      remoteProcedureInterface.setParamValue(35, messageContent.junkFilter);
      remoteProcedureInterface.setParamValue(36, (short)messageContent.outgoingFlags);
      remoteProcedureInterface.setParamValue(37, (short)messageContent.spamFilterFlags);
      remoteProcedureInterface.setParamValue(38, (short)messageContent.indexOffset);
      remoteProcedureInterface.setParamValue(39, messageContent.draftFolderCode);
      remoteProcedureInterface.setParamValue(40, messageContent.draftFolderPath);
      remoteProcedureInterface.setParamValue(41, messageContent.templateFolderCode);
      remoteProcedureInterface.setParamValue(42, messageContent.templateFolderPath);
      remoteProcedureInterface.setParamValue(43, messageContent.deletedFolderPath);
      remoteProcedureInterface.setParamValue(44, messageContent.archiveFolderCode);
      remoteProcedureInterface.setParamValue(45, messageContent.archivePath);
      remoteProcedureInterface.setParamValue(46, messageContent.sentItemsFolderCode);
      remoteProcedureInterface.setParamValue(47, messageContent.sentItemsPath);
      remoteProcedureInterface.setParamValue(48, messageContent.enabled);
      remoteProcedureInterface.setParamValue(49, messageContent.startDate, false);
      remoteProcedureInterface.setParamValue(50, messageContent.endDate, false);
      remoteProcedureInterface.setParamValue(51, messageContent.subject);
      remoteProcedureInterface.setParamValue(52, messageContent.body);
      remoteProcedureInterface.setParamValue(53, (short)messageContent.vacationFlags);
      remoteProcedureInterface.setParamValue(54, (String)null);
   }

   /**
    * Returns an empty list until the panel is initialized. Otherwise it returns the email rows
    * (type above 5) as MessageContent, using the row's edited account or building a minimal one
    * from id, user, address, mail type and options.
    */
   ArrayList collectAccounts(boolean onlyNewModified) {
      ArrayList accounts = new ArrayList();
      if(!this.bInitialized) {
         return accounts;
      } else {
         for(int row = 0; row < this.accountTable.getRowCount(); ++row) {
            DomainAccount domainAccount = this.tableModel.getRow(row);
            // With onlyNewModified set, only rows edited in the dialog (account set), not yet
            // stored (id 0) and flagged modified are taken; a row of type 12 yields mail type 2.
            if(domainAccount.accountType > 5 && (!onlyNewModified || domainAccount.account != null && domainAccount.accountId == 0 && domainAccount.modified)) {
               if(domainAccount.account != null) {
                  accounts.add(domainAccount.account);
               } else {
                  accounts.add(new MessageContent(domainAccount.accountId, this.userId, domainAccount.address, domainAccount.accountType - 10, domainAccount.options));
               }
            }
         }

         return accounts;
      }
   }

   /**
    * Reports no changes before initialization or while offline; otherwise returns true as soon as
    * any row is flagged modified.
    */
   public boolean isModified() {
      if(this.bInitialized && !this.globalPool.isWorkingOffline()) {
         for(int row = 0; row < this.accountTable.getRowCount(); ++row) {
            if(this.tableModel.getRow(row).modified) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Returns false only when no enabled profile row exists, keeping the dialog open. Offline or
    * before initialization it accepts without starting the save task.
    */
   public boolean doOk(boolean closing) {
      if(this.bInitialized && !this.globalPool.isWorkingOffline()) {
         int rowCount = this.accountTable.getRowCount();
         int profileCount = 0;
         int imCount = 0;
         int emailCount = 0;

         for(int row = 0; row < rowCount; ++row) {
            DomainAccount domainAccount = this.tableModel.getRow(row);
            // Only enabled rows are counted: type 0 as profiles, 5 or below as IM, and the rest as
            // email.
            if(domainAccount.enabled.booleanValue()) {
               if(domainAccount.accountType == 0) {
                  ++profileCount;
               } else if(domainAccount.accountType <= 5) {
                  ++imCount;
               } else {
                  ++emailCount;
               }
            }
         }

         if(profileCount == 0) {
            MessageBox.show(this, this.localeStrings.getString("At_least_one_UVC_profile_needs_to_be_enabled"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, true);
            return false;
         } else {
            this.saveWaitObj = new com.uvc.WaitObject();
            this.session.getThreadPool().invokeInBackground(new DeleteAccountsTask(this));
            return true;
         }
      } else {
         return true;
      }
   }

   public String getTitle() {
      return this.localeStrings.getString("Messenger\\Account_Setup");
   }

   /**
    * Does nothing when no row is selected or the row is a profile, so profile rows are never
    * removed from here.
    */
   private void deleteSelected(ActionEvent event) {
      int selectedRow = this.accountTable.getSelectedRow();
      if(selectedRow < 0) {
         return;
      }

      if(this.tableModel.getRow(selectedRow).accountType == 0) {
         return;
      }

      this.tableModel.removeRow(selectedRow);
   }

   private void editSelected(ActionEvent event) {
      this.editSelectedAccount();
   }

   /**
    * Opens the new-account menu just below the add button's left edge.
    */
   private void showNewMenu(ActionEvent event) {
      PopupMenuUtils.showPopup(this.popupMenu, this.addButton, new Point(0, this.addButton.getHeight()));
   }

   /**
    * Routes the selected row to the matching editor. Profiles are skipped, types 5 and below open
    * the IM dialog, and higher types open the email dialog with the type minus 10.
    */
   private void editSelectedAccount() {
      int selectedRow = this.accountTable.getSelectedRow();
      if(selectedRow < 0) {
         return;
      }

      DomainAccount domainAccount = this.tableModel.getRow(selectedRow);
      if(domainAccount.accountType == 0) {
         return;
      }

      if(domainAccount.accountType <= 5) {
         this.editRowDetails(domainAccount);
      } else {
         this.editAccountRow(domainAccount, domainAccount.accountType - 10);
      }

   }

   /**
    * A null row means a new IM account; the dialog is filled in only for an existing row.
    */
   private void editRowDetails(DomainAccount domainAccount) {
      NewImClientDialog dialog = new NewImClientDialog((JDialog)this.parentDialog, false);
      if(domainAccount != null) {
         dialog.populate(domainAccount.accountType, domainAccount.displayName, domainAccount.encryptedPassword, domainAccount.serverAddress);
      }

      // Runs when the dialog closes and changes nothing unless the user confirmed.
      Runnable onClose = () -> {
         if(dialog.isConfirmed()) {
            if(domainAccount == null) {
               // A new IM row gets id 0 and the entered user name as both address and display
               // name. It is marked enabled and modified so that isModified and doOk see it.
               DomainAccount newRow = new DomainAccount(this, 0, dialog.userName, dialog.userName, 0, 0, 0, dialog.selectedNetwork, dialog.password, dialog.serverAddress);
               newRow.modified = true;
               newRow.enabled = Boolean.TRUE;
               this.tableModel.addRow(newRow);
               int rowCount = this.accountTable.getRowCount();
               // Only the appended last row is announced: for example, with 4 rows after adding,
               // rows 3 to 3 are inserted.
               this.tableModel.fireTableRowsInserted(rowCount - 1, rowCount - 1);
            } else {
               // The refreshed index is the selection at the time the dialog closes.
               int selectedRow = this.accountTable.getSelectedRow();
               domainAccount.modified = true;
               domainAccount.displayName = dialog.userName;
               domainAccount.encryptedPassword = dialog.password;
               domainAccount.serverAddress = dialog.serverAddress;
               this.tableModel.fireTableRowsUpdated(selectedRow, selectedRow);
            }
         }

      };
      dialog.showDialog(this.getRootPane(), onClose, true);
   }

   /**
    * Opens the email settings dialog for the given mail type, passing every current email account
    * from collectAccounts. A null row creates a new account; otherwise servers are looked up from
    * the row's id and account.
    */
   void editAccountRow(DomainAccount domainAccount, int mailType) {
      AccountSettingsDialog dialog = new AccountSettingsDialog((JDialog)this.parentDialog, false, this.context, this.accountManager, mailType, this.collectAccounts(false), this.session, this.session);
      if(domainAccount != null) {
         dialog.detectServers(domainAccount.accountId, domainAccount.account);
      }

      Runnable onClose = () -> {
         if(dialog.isConfirmed()) {
            MessageContent account = dialog.getAccount();
            if(domainAccount == null) {
               // The new row stores the dialog's account type plus 10 so later code treats it as
               // email (IMAP type 1 becomes 11), and it keeps the account object for
               // collectAccounts.
               DomainAccount newRow = new DomainAccount(this, 0, account.toString(), account.displayName, 0, 0, 0, account.accountType + 10, "", "");
               newRow.modified = true;
               newRow.enabled = Boolean.TRUE;
               newRow.account = account;
               this.tableModel.addRow(newRow);
               int rowCount = this.accountTable.getRowCount();
               this.tableModel.fireTableRowsInserted(rowCount - 1, rowCount - 1);
            } else {
               int selectedRow = this.accountTable.getSelectedRow();
               // Replacing the account object is what lets collectAccounts hand back the edited
               // settings.
               domainAccount.account = account;
               domainAccount.modified = true;
               domainAccount.displayName = account.displayName;
               this.tableModel.fireTableRowsUpdated(selectedRow, selectedRow);
            }
         }

      };
      dialog.showDialog(this.getRootPane(), onClose, false);
   }

   /**
    * Skips intermediate selection events. Edit and delete become enabled only for a selected
    * non-profile row while accounts are not locked.
    */
   public void valueChanged(ListSelectionEvent event) {
      if(!event.getValueIsAdjusting()) {
         boolean editable = false;
         int selectedRow = this.accountTable.getSelectedRow();
         if(selectedRow >= 0) {
            DomainAccount domainAccount = this.tableModel.getRow(selectedRow);
            if(domainAccount.accountType != 0) {
               editable = true;
            }
         }

         this.editButton.setEnabled(!this.preferences.accountsLocked && editable);
         this.deleteButton.setEnabled(!this.preferences.accountsLocked && editable);
      }
   }

   /**
    * Compares against the same literals set on the buttons and popup actions; any other command is
    * ignored.
    */
   public void actionPerformed(ActionEvent event) {
      String actCommand = event.getActionCommand();
      if(actCommand == "NewAction") {
         this.showNewMenu(event);
      } else if(actCommand == "EditAction") {
         this.editSelected(event);
      } else if(actCommand == "DeleteAction") {
         this.deleteSelected(event);
      } else if(actCommand == "IMAccountAction") {
         this.editRowDetails((DomainAccount)null);
      } else if(actCommand.startsWith("EmailAccountAction")) {
         byte mailType = 0;
         // For example, EmailAccountActionGmailIMAP leaves the suffix GmailIMAP, giving mail type
         // 2; POP or any other suffix stays at 0.
         if(actCommand.substring("EmailAccountAction".length()).equals("IMAP")) {
            mailType = 1;
         } else if(actCommand.substring("EmailAccountAction".length()).equals("GmailIMAP")) {
            mailType = 2;
         }

         this.editAccountRow((DomainAccount)null, mailType);
      }

   }

   /**
    * Only the large icon type has an image; every other type gets null.
    */
   public ImageIcon getIcon(PluggablePanelInterface.IconType type) {
      if(type == PluggablePanelInterface.IconType.LARGE) {
         return IconLoader.loadIcon("SpecialViewMessengerIcon");
      } else {
         return null;
      }
   }
}
