/*
 * Lists the messages of a folder in a table and previews the selected one, wiring the table, its
 * model, the header widgets and a body pane together. A selection change runs selectMessage, which
 * reads the row's item from messageModel and refreshes the header widgets. It then either renders
 * the content through contentController at once or, when requiresFullView reports the content is
 * not ready, shows a loading state and schedules an ItemLoadTask. Two pending futures are shared
 * state: refreshTask for the delayed auto mark-read and refreshTask2 for the deferred load.
 * cancelPendingTasks clears both before each new selection. Search helpers match messages and
 * filter rules, asking messageModel to reload folders whose messages are only partly loaded, while
 * queueRefresh batches message updates into one debounced FolderGroupingTask.
 */
package messenger.ui;

import client.session.ClientSession;
import com.uvc.AppContext;
import com.uvc.data.CategoryData;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.ModuleItemData;
import com.uvc.gui.ComponentUtils;
import com.uvc.gui.HistoryTableHeader;
import com.uvc.gui.PrintableEditor;
import com.uvc.gui.icons.IconLoader;
import com.uvc.mail.EmailAccount;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;
import core.ContactTable;
import core.FilterRule;
import core.MessageFilter;
import core.RecipientField;
import core.UserPreferences;
import core.mail.AttachmentBar;
import core.mail.MessageAttachment;
import core.mail.MessageViewHost;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ScheduledFuture;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.ListSelectionListener;
import app.contacts.AccessService;
import app.contacts.ContactNode;
import app.chat.prefs.CategoriesPreferencePanel;

// Main Folder Panel: lists the messages of a folder and shows the selected one in a preview pane
public final class FolderPanel extends AbstractPanelPluggableModule implements MessageViewHost, ModuleItemHandlerInterface, ActionListener, KeyListener, ListSelectionListener {
   private com.uvc.gui.tree.FolderTreeNode currentMessage;
  private MessageFilter[] columnDefs = new MessageFilter[0];
  CategoryData[] categories = new CategoryData[0];
  /**
   * Formats a short weekday, an abbreviated month and the day of month, with no year.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d");
  MessageBodyRenderer contentController;
  MessageTableModel2 messageModel;
  UserPreferences userSettings;
  ClientSession session;
  CommandDispatcher commandDispatcher;
  /**
   * Pending auto mark-read created by scheduleAutoMarkRead; cancelPendingTasks cancels it and sets
   * it to null.
   */
  private ScheduledFuture refreshTask = null;
  /**
   * Pending deferred content load, an ItemLoadTask that selectMessage schedules when the message
   * is not ready to show.
   */
  private ScheduledFuture refreshTask2 = null;
  AppContext appContext;
  SelectionHandler searchPanel;
  MailMessage selectedMessage;
  private MessageListItem selectedItem;
  AccessService clientContext;
  private MailMessage attachmentMessage;
  private FolderData junkFolder;
  final HashMap messageMap = new HashMap<>();
  private RecipientField ccHeader;
  private RecipientField bccHeader;
  MessageListTable messageTable;
  private AttachmentBar attachmentBar;
  /**
   * Reset to false on every selection; while false, updateAttachments leaves embedded images out
   * of the attachment bar and the embedded-images button may be shown.
   */
  private boolean embeddedImagesShown;
  HistoryTableHeader columnHeader;
  /**
   * Editor kit that bodyPane uses during the loading view; it also carries the attachments and the
   * embedded-image state (hasEmbeddedImages, embeddedIds) read by updateAttachments and
   * updateAttachmentVisibility.
   */
  private MessageHtmlEditorKit contactSelection = new MessageHtmlEditorKit();
  JComponent folderPane;
  AbstractButton headersButton;
  AbstractButton plainTextButton;
  /**
   * A JVM-local object-reference flavor, labelled "DragNode", so a drag inside this JVM can carry
   * an object reference rather than serialized data.
   */
  static final DataFlavor dragNodeFlavor = new DataFlavor("application/x-java-jvm-local-objectref", "DragNode");
  private DateFormat dateFormat2 = LocaleUtils.getDateTimeFormat();
  private PluggablePanelInterface[] extraPanels = null;
  /**
   * Static, so shared by every instance: the start time of the current 4-second window in
   * matchesSearch; instanceCount below counts partly loaded messages met in that window.
   */
  private static long idCounter = 0L;
  private static int instanceCount = 0;
  /**
   * Messages queued by queueRefresh, each present once with the latest queued at the end; the list
   * is also the lock guarding lastRefreshAt and autoRefreshTask.
   */
  final ArrayList listeners = new ArrayList<>();
  private ScheduledFuture autoRefreshTask = null;
  /**
   * Time when the current batch of queued messages started, used to stop endless rescheduling.
   */
  private long lastRefreshAt = 0L;
  private JButton approveButton;
  private JLabel attachmentsLabel;
  private JPanel attachmentsContainer;
  private JLabel bccLabel;
  private JScrollPane attachmentScroll;
  private JButton categoryButton;
  private JPanel categoryPanel;
  private JLabel ccLabel;
  private JScrollPane ccScroll;
  private JScrollPane attachmentsScroll;
  JPanel approvalPanel;
  private JButton declineButton;
  private JLabel sendLaterLabel;
  private JPanel priorityPanel;
  private JButton flagButton;
  private JPanel flagPanel;
  private JLabel bodyLabel;
  private JLabel dateLabel;
  private JPanel buttonPanel3;
  private JPanel detailPanel;
  private JPanel attachmentPanel;
  private JLabel receiptLabel;
  private JPanel bodyPanel3;
  private JPanel bodyPanel;
  private JButton embeddedImagesButton;
  private JTextField searchField;
  JTextPane bodyPane;
  private JPanel buttonPanel2;

  // Tests search criteria against a single message while scanning the index
  private boolean matchesSearch(FolderData folder, MailMessage message, boolean scanBody, boolean includeSubject, boolean scanNormal, boolean mainOnly, String searchTerm) {
    // Checks run in order (category links, subject, recipients, sender) and the first hit returns
    // true. Only the message text is lowercased, so a term with capitals does not match.
    if (scanBody && message.getCategoryLinks() != null && message.getCategoryLinks().toLowerCase().contains(searchTerm)) {
      return true;
    } else if (includeSubject && message.getSubject().toLowerCase().contains(searchTerm)) {
      return true;
    } else {
      // Because && binds tighter than ||, recipients are scanned when mainOnly is set or when both
      // the sender and destination user codes differ from -1.
      if (mainOnly || message.getSrcUserIDCode() != -1 && message.getDestUserIDCode() != -1) {
        // A partly loaded message has no recipients to scan, so instead it is counted and may
        // trigger a folder reload; it then falls through to the sender check.
        if (message.isPartiallyLoaded()) {
          // Starts a new counting window when more than 4000 ms have passed since the last one
          // began.
          if (System.currentTimeMillis() - idCounter > 4000L) {
            idCounter = System.currentTimeMillis();
            instanceCount = 0;
          }

          ++instanceCount;
          // Trace with mainOnly false: count 1 reloads the folder with true, counts 2 to 49 do
          // nothing, count 50 reloads with true and logs, count 100 only logs. With mainOnly true,
          // count 1 does nothing and only count 50 reloads, here with false.
          if (mainOnly || instanceCount != 1) {
            if (instanceCount % 50 == 0) {
              if (instanceCount == 50) {
                messageModel.reloadFolder(folder, !mainOnly);
              }

              if (folder.getMessageList() == null) {
                UVCLogger.log(UVCLogger.WARNING, "getRecipients is still not refreshed in checkNormalFind: getMessageList() == null!");
              } else {
                UVCLogger.log(UVCLogger.WARNING, "getRecipients is still not refreshed in checkNormalFind: " + instanceCount);
              }
            }
          } else {
            messageModel.reloadFolder(folder, true);
          }
        } else {
          MessageRecipientData[] recipients = message.getRecipients();
          if (recipients != null) {
            MessageRecipientData[] recipientArray = recipients;
            int count = recipients.length;

            for(int i = 0; i < count; ++i) {
              MessageRecipientData recipient = recipientArray[i];
              // Recipients are compared using their toString(true) form, lowercased.
              if (recipient.toString(true).toLowerCase().contains(searchTerm)) {
                return true;
              }
            }
          }
        }
      }

      // The sender is compared when scanNormal is set or both user codes are known. Its text comes
      // from the From data when that is set, otherwise from the handle; null text gives false.
      if (scanNormal || message.getSrcUserIDCode() != -1 && message.getDestUserIDCode() != -1) {
        String senderText;
        if (message.isFromUserInfoSet()) {
          senderText = MessageRecipientData.getRecipientStr(message.getFrom(), true);
        } else {
          senderText = message.getHandle();
        }

        return senderText != null && senderText.toLowerCase().contains(searchTerm);
      } else {
        return false;
      }
    }
  }

  // Applies a filter's rules to the message index of a folder
  private void applyCriteria(FolderData folder, HashSet included, HashSet excluded, MessageFilter filter, FolderData[] folders, boolean hasIncluded) {
    boolean allowOfflineSearch = false;
    // Keeps the caller's value, because hasIncluded itself changes inside the loop.
    boolean hadIncluded = hasIncluded;

    for (FilterRule rule : (ArrayList<FilterRule>) (ArrayList) filter.rules) {
      // Rules on fields 6 and 7 are not searched in the index; they only cause a
      // reloadFolder(folder, false) after the loop. Rules on fields other than 2, 6 and 7 have no
      // effect here.
      if (rule.field != 6 && rule.field != 7) {
        if (rule.field == 2) {
          // Builds a pattern using % as a wildcard: by default "%value%"; conditions 2 and 3 use
          // the value alone, 4 gives "value%" and 5 gives "%value". For example, value abc with
          // condition 4 becomes "abc%".
          String pattern = "%" + rule.getValue() + "%";
          if (rule.condition != 2 && rule.condition != 3) {
            if (rule.condition == 4) {
              pattern = rule.getValue() + "%";
            } else if (rule.condition == 5) {
              pattern = "%" + rule.getValue();
            }
          } else {
            pattern = rule.getValue();
          }

          // Looks the pattern up in the search index for the folder owner's user code across the
          // given folders, returning the set of matches.
          HashSet matches = getSearchIndex().searchMessages(folder.getOwner().getUserCode(), 0, null, folders, null, true, false, false, false, pattern);
          // Conditions other than 1 and 3 include matches. In match-all mode, once a set exists,
          // later rules intersect it: two inclusive rules A then B leave A∩B. Otherwise matches
          // are added and hasIncluded becomes true.
          if (rule.condition != 1 && rule.condition != 3) {
            if (hasIncluded && !filter.isMatchAny()) {
              included.retainAll(matches);
            } else {
              included.addAll(matches);
              hasIncluded = true;
            }
          } else if (hadIncluded && filter.isMatchAny()) {
            excluded.retainAll(matches);
          } else {
            excluded.addAll(matches);
          }
        }
      } else {
        allowOfflineSearch = true;
      }
    }

    if (filter.isMatchAny()) {
      // In match-any mode, inclusion wins: anything included by some rule is taken out of the
      // excluded set.
      excluded.removeAll(included);
    }

    if (allowOfflineSearch) {
      messageModel.reloadFolder(folder, false);
    }
  }

  void showPreferences(Window window) {
    // Shows a preference dialog holding only the categories panel, owned by the given window.
    PluggablePanelInterface[] value = new PluggablePanelInterface[]{new CategoriesPreferencePanel(this, this.commandDispatcher, this.appContext)};
    this.appContext.showPreferenceDialog(window, value, null);
  }

  // Prints the currently selected message
  private void printMessage(ActionEvent event) {
    // Prints only when a message is selected and its content no longer needs loading; the event
    // itself is not read.
    if (this.selectedMessage != null && !this.requiresFullView(this.selectedMessage)) {
      this.appContext.showPrintDialog(ComponentUtils.getFrameForComponent(this), this.getPrintingPreferencePanels(), false, null);
    }

  }

  // Opens the history window for the sender or recipient of the selected message
  private void openComposeWindow(ActionEvent event) {
    // Needs a selection and a session that is not working offline.
    if (this.selectedMessage != null && !this.session.isWorkingOffline()) {
      // The target starts as the sender. If the sender has no user code (-1), the first From
      // address is used. For a message that was not received, the target switches to the
      // destination code, using the first recipient's address when that code is -1.
      int userCode = this.selectedMessage.getSrcUserIDCode();
      String recipientDetail = null;
      if (userCode == -1 && this.selectedMessage.isFromUserInfoSet()) {
        recipientDetail = this.selectedMessage.getFrom()[0].getEmailAddress();
      }

      if (!this.selectedMessage.isReceived()) {
        userCode = this.selectedMessage.getDestUserIDCode();
        MessageRecipientData[] destinations = this.selectedMessage.getRecipients();
        if (userCode == -1 && destinations.length > 0) {
          recipientDetail = destinations[0].getEmailAddress();
        }
      }

      // The last argument is true when the folder's current user is not the session user.
      this.openMessageWindow(userCode, recipientDetail, this.getCurrentUser().getUserCode() != this.session.getUserIDCode());
    }
  }

  // Opens the history window for a user or an email address
  public void openMessageWindow(int userCode, String emailAddress, boolean otherUser) {
    // Wraps the single address in a one-element array, or passes null when there is none.
    String[] addressWrapper = emailAddress != null ? new String[]{emailAddress} : null;
    HistoryDialog historyDialog = new HistoryDialog(userCode, addressWrapper, otherUser, this, this.appContext);
    this.appContext.showWindowDetailPanel(ComponentUtils.getFrameForComponent(this), historyDialog, this.clientContext.getWindowState());
  }

  private void searchReceived(boolean value) {
    // Sets or clears flag bit 128 on all selected messages through changeFlags; searchSent below
    // does the same with bit 8192 and true as the second argument.
    this.changeFlags(this.getSelectedMessages(), false, value, 128, true, false);
  }

  private void searchSent(boolean value) {
    this.changeFlags(this.getSelectedMessages(), true, value, 8192, true, false);
  }

  // Opens the folder picker for the given messages; unless forced, messages that cannot be moved are left out
  void openMessageDialog(MailMessage[] messages, FolderData folder, Frame frame, JRootPane rootPane, boolean force) {
    // An empty array or a null folder does nothing.
    if (messages.length != 0 && folder != null) {
      // Unless forced, each message that canMoveMessage rejects is replaced with null in the
      // caller's own array.
      if (!force) {
        for(int i = 0; i < messages.length; ++i) {
          if (!this.canMoveMessage(messages[i])) {
            messages[i] = null;
          }
        }
      }

      // The dialog is skipped only for a one-element array whose message was removed; longer
      // arrays are passed on with their null slots.
      if (messages.length != 1 || messages[0] != null) {
        FolderPickerDialog folderPickerDialog = new FolderPickerDialog(frame, false, this, folder, messages, force, this.appContext);
        folderPickerDialog.showIn(rootPane, false);
      }
    }
  }

  // Updates the recipient headers of the selected message
  private void refreshDetailPanel() {
    // Requires selectedMessage to be non-null. Recipients are passed only when the message is
    // fully loaded, otherwise null. The CC and BCC rows then show only when their header fields
    // end up with recipients.
    this.contentController.showHeader(this.selectedMessage, this.selectedMessage.isPartiallyLoaded() ? null : this.selectedMessage.getRecipients(), false, true);
    boolean showCC = this.ccHeader.getRecipientCount() > 0;
    boolean hasBCC = this.bccHeader.getRecipientCount() > 0;
    this.ccLabel.setVisible(showCC);
    this.ccScroll.setVisible(showCC);
    this.bccLabel.setVisible(hasBCC);
    this.attachmentScroll.setVisible(hasBCC);
  }

  // Refreshes the headers when the sender or a recipient of the selected message changes
  public void onRecipientStatusChanged(ContactNode contact) {
    // Refreshes when the contact is the sender, or when it matches any UVC recipient by user code;
    // the break keeps it to one refresh.
    if (this.selectedMessage != null) {
      if (this.selectedMessage.getSrcUserIDCode() == contact.getUserCode()) {
        this.refreshDetailPanel();
      } else {
        MessageRecipientData[] recipients = this.selectedMessage.getRecipients();
        MessageRecipientData[] recipientArray = recipients;
        int count = recipients.length;

        for(int i = 0; i < count; ++i) {
          MessageRecipientData recipient = recipientArray[i];
          if (recipient.isUVCRecipient() && recipient.getUserCode() == contact.getUserCode()) {
            this.refreshDetailPanel();
            break;
          }
        }
      }

    }
  }

  // Loads the message's attached contacts in the background
  void loadAddresses(MailMessage message, ContactTable table, JPanel panel, boolean hasContacts) {
    // Runs ContactLookupTask through the session's background executor, so the lookup stays off
    // the caller's thread.
    this.session.invokeInBackground(new ContactLookupTask(this, message, panel, table, hasContacts));
  }

  // Selects a message row and displays its content; also triggers auto mark-read
  private void selectMessage(boolean updateHeaders, boolean force) {
    // With no selected row, the view is reset and both pending tasks are cancelled.
    int row = this.messageTable.getSelectedRow();
    if (row < 0) {
      this.selectedItem = null;
      this.resetView();
      this.cancelPendingTasks(true, true);
    } else {
      // Reselecting the same item is ignored unless forced, so repeated selection events do not
      // reload the view.
      if (!force && this.selectedItem == this.messageModel.getItem(row)) {
        return;
      }

      // Cancels the mark-read and load tasks that were pending for the previous message before
      // switching.
      this.cancelPendingTasks(true, true);
      this.selectedItem = this.messageModel.getItem(row);
      // If the model returns no item, the method stops here, after the cancel, leaving
      // selectedMessage unchanged.
      if (this.selectedItem == null) {
        return;
      }

      this.selectedMessage = this.selectedItem.message;
      this.embeddedImagesShown = false;
      this.attachmentMessage = null;
      if (this.extraPanels != null) {
        PluggablePanelInterface[] panels = this.extraPanels;
        PluggablePanelInterface[] panelArray = panels;
        int count = panels.length;

        for(int i = 0; i < count; ++i) {
          PluggablePanelInterface pluggablePanel = panelArray[i];
          // Each plug-in panel receives item data built from the owner code (twice), folder code,
          // DB code and 0, together with the message.
          pluggablePanel.setItemData(new ModuleItemData(this.selectedMessage.getOwnerCode(), this.selectedMessage.getOwnerCode(), this.selectedMessage.getFolderCode(), this.selectedMessage.getDBCode(), 0), this.selectedMessage);
        }
      }

      if (updateHeaders) {
        this.refreshDetailPanel();
        this.searchField.setText(this.selectedMessage.getSubject());
        this.searchField.setToolTipText(this.selectedMessage.getSubject());
        this.searchField.setCaretPosition(0);

        // Clears the previous body text; any exception from remove is ignored.
        try {
          this.bodyPane.getDocument().remove(0, this.bodyPane.getDocument().getLength());
        } catch (Exception ignored) {
        }

        this.buttonPanel2.setVisible(false);
        this.attachmentPanel.setVisible(this.selectedMessage.getPriority() == 2);
        // The flag row shows when any of bits 16, 32 or 64 (mask 112) is set. The icon is picked
        // with 16 first, then 64, then 32.
        this.flagPanel.setVisible((this.selectedMessage.statusFlags & 112) > 0);
        if ((this.selectedMessage.statusFlags & 16) > 0) {
          this.flagButton.setIcon(IconLoader.getIcon("Note16", true));
        } else if ((this.selectedMessage.statusFlags & 64) > 0) {
          this.flagButton.setIcon(IconLoader.getIcon("ToDo16", true));
        } else if ((this.selectedMessage.statusFlags & 32) > 0) {
          this.flagButton.setIcon(IconLoader.getIcon("Calendar16", true));
        }

        // Bit 2 shows the read-receipt row. In folder type 0, the approve and decline buttons show
        // only while neither bit 512 nor bit 1024 (mask 1536) is set, and the label reflects which
        // bit is set. Other folder types hide the buttons.
        if ((this.selectedMessage.statusFlags & 2) > 0) {
          this.bodyPanel3.setVisible(true);
          if (this.selectedMessage.getFolderType() == 0) {
            this.approveButton.setVisible((this.selectedMessage.statusFlags & 1536) == 0);
            this.declineButton.setVisible((this.selectedMessage.statusFlags & 1536) == 0);
            if ((this.selectedMessage.statusFlags & 512) > 0) {
              this.receiptLabel.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ReadReceiptApproved"));
            } else if ((this.selectedMessage.statusFlags & 1024) > 0) {
              this.receiptLabel.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ReadReceiptDeclined"));
            } else {
              this.receiptLabel.setText("<html>" + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ReadReceiptMessage") + "</html>");
            }
          } else {
            this.approveButton.setVisible(false);
            this.declineButton.setVisible(false);
            this.receiptLabel.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "RequestReadReceipt"));
          }
        } else {
          this.bodyPanel3.setVisible(false);
        }

        // The category row shows only for a non-empty category string; its icon is built from the
        // configured categories that the string names.
        this.categoryPanel.setVisible(this.selectedMessage.categoryString != null && this.selectedMessage.categoryString.length() > 0);
        this.categoryButton.setText(this.selectedMessage.categoryString);
        this.categoryButton.setIcon(CategoryData.getIcon(CategoryData.getCategoriesFromString(this.categories, this.selectedMessage.categoryString, false), 60));
      }

      // Runs whether or not updateHeaders is set. The label joins the warnings HTML with a
      // send-later paragraph and wraps both in html tags.
      this.priorityPanel.setVisible(this.selectedMessage.getWarningCount() > 0 || this.selectedMessage.sendLaterDate != null);
      if (this.priorityPanel.isVisible()) {
        String labelText = "";
        if (this.selectedMessage.getWarningCount() > 0) {
          labelText = this.selectedMessage.getWarningsHtml();
        }

        if (this.selectedMessage.sendLaterDate != null) {
          labelText = labelText + "<p>" + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "SendLaterAt") + " <b>" + LocaleUtils.getDateTimeFormat().format(this.selectedMessage.sendLaterDate) + "</b></p>";
        }

        this.sendLaterLabel.setText("<html>" + labelText + "</html>");
      }

      // Content not ready: installs contactSelection, sets the wait cursor (predefined cursor 3),
      // shows the loading state, and replaces any pending load with an ItemLoadTask that runs
      // after 150 ms. Errors from showLoading are ignored.
      if (this.requiresFullView(this.selectedMessage)) {
        this.bodyPane.setEditorKit(this.contactSelection);
        this.bodyPane.setCursor(Cursor.getPredefinedCursor(3));

        try {
          this.contentController.showLoading(true);
        } catch (Throwable ignored) {
        }

        if (this.refreshTask2 != null) {
          this.refreshTask2.cancel(false);
        }

        this.refreshTask2 = this.appContext.getThreadPool().schedule(new ItemLoadTask(this), 150L);
        this.attachmentsContainer.setVisible(false);
        this.approvalPanel.setVisible(false);
        this.updateStatusLabels();
      } else {
        // Content ready: the contact table is filled, and the background lookup is told there are
        // contacts only when the attached-contacts string is non-empty.
        this.folderPane.setVisible(false);
        ((ContactTable)this.attachmentsScroll).setContacts(this.selectedMessage.getAttachedContacts(), this.appContext.getAddressBookModule());
        this.loadAddresses(this.selectedMessage, (ContactTable)this.attachmentsScroll, this.approvalPanel, this.selectedMessage.getAttachedContacts() != null && this.selectedMessage.getAttachedContacts().length() > 0);
        // The kit is reset and given the attachments before showMessage renders, so the
        // embedded-image data exists when updateAttachments reads it.
        this.contactSelection.clear();
        this.contactSelection.attachments = this.selectedMessage.getFileAttachments();
        EmailAccount account = this.findAccount(this.selectedMessage, true);
        // View mode 0 means plain text and 1 otherwise, the same mapping that requiresFullView
        // uses.
        int viewMode = this.plainTextButton.isSelected() ? 0 : 1;
        this.contentController.showMessage(account, this.selectedMessage, viewMode, this.headersButton.isSelected(), false, false);
        ((PrintableEditor)this.bodyPane).getScroller().scrollTo(0);
        this.bodyPane.setCaretPosition(0);
        // The attachment bar is filled only for stored messages (DB code not 0) that have bit 4096
        // set.
        if (this.selectedMessage.getDBCode() != 0 && (this.selectedMessage.getMessageFlags() & 4096) > 0) {
          this.updateAttachments(account);
        }

        this.updateAttachmentVisibility();
        this.updateStatusLabels();
        // Auto mark-read is scheduled only for unread, stored messages while preview is enabled
        // and the panel is showing.
        if (this.selectedMessage.isUnread() && this.selectedMessage.getDBCode() != 0 && this.getPreviewSettings().isEnabled() && this.isShowing()) {
          this.scheduleAutoMarkRead(this.selectedMessage);
        }

        // Masking statusFlags with 1538 and getting 2 means bit 2 is set while bits 512 and 1024
        // are clear. A policy whose low two bits equal 1 sends no response. Policy 2 responds with
        // true; policies 0 and 3 respond with false.
        if (this.selectedMessage.getFolderType() == 0 && account != null && (account.readReceiptPolicy & 3) != 1 && (this.selectedMessage.statusFlags & 1538) == 2) {
          Calendar twoDaysAgo = Calendar.getInstance();
          // Calendar field 5 is DAY_OF_MONTH, so only messages dated within the last two days get
          // a response.
          twoDaysAgo.add(5, -2);
          if (twoDaysAgo.getTime().before(this.selectedMessage.getDate())) {
            this.respondToReceiptRequest(this.selectedMessage, (account.readReceiptPolicy & 3) == 2);
          }
        }

      }
    }
  }

  // Shows or hides the attachment bar and the embedded-images button
  final void updateAttachmentVisibility() {
    // Attachments show when preview is enabled and the selected message has bit 4096. They are
    // hidden if the bar is empty while the message still has an attachment array, for example when
    // every attachment was an embedded image left out by updateAttachments.
    boolean showAttachments = this.getPreviewSettings().isEnabled() && this.selectedMessage != null && (this.selectedMessage.getMessageFlags() & 4096) > 0;
    if (showAttachments && this.attachmentBar.getItemCount() == 0 && this.selectedMessage.getFileAttachments() != null) {
      showAttachments = false;
    }

    this.embeddedImagesButton.setVisible(this.contactSelection.hasEmbeddedImages && !this.embeddedImagesShown);
    // The whole container hides only when there are neither attachments to show nor embedded
    // images; otherwise the label and bar follow showAttachments.
    if (!showAttachments && !this.contactSelection.hasEmbeddedImages) {
      this.attachmentsContainer.setVisible(false);
    } else {
      this.attachmentsLabel.setVisible(showAttachments);
      this.attachmentBar.setVisible(showAttachments);
      this.attachmentsContainer.setVisible(true);
    }

  }

  // Fills the attachment bar with the selected message's attachments
  private void updateAttachments(EmailAccount account) {
    // The account label becomes the download folder, unless there is no account, the label is
    // null, or the app is sandbox restricted.
    if (account != null && !this.appContext.isSandboxRestricted()) {
      String label = this.getAccountLabel(account);
      if (label != null) {
        this.attachmentBar.setDownloadFolder(label);
      }
    }

    // Refreshes the kit only when it is the one installed on bodyPane.
    if (this.bodyPane.getEditorKit() == this.contactSelection) {
      this.contactSelection.refresh();
    }

    MessageAttachment[] fileAttachments = this.selectedMessage.getFileAttachments();
    if (fileAttachments != null) {
      // Until embedded images are shown, attachments whose content id is among the embedded ids
      // are left out. For example, three attachments with one embedded give the bar two.
      if (!this.embeddedImagesShown && this.contactSelection.hasEmbeddedImages && !this.appContext.isSandboxRestricted()) {
        ArrayList remaining = new ArrayList<>();
        MessageAttachment[] attachmentArray = fileAttachments;
        int count = fileAttachments.length;

        for(int i = 0; i < count; ++i) {
          MessageAttachment attachment = attachmentArray[i];
          if (!this.contactSelection.embeddedIds.contains(attachment.getContentId())) {
            remaining.add(attachment);
          }
        }

        fileAttachments = (MessageAttachment[])remaining.toArray(new MessageAttachment[remaining.size()]);
      }

      this.attachmentBar.setAttachments(this.selectedMessage.getDBCode(), this.selectedMessage.getOwnerCode(), fileAttachments, true);
    } else {
      this.attachmentBar.setAttachmentCount(this.selectedMessage.getDBCode(), this.selectedMessage.getOwnerCode(), 0, false);
    }

  }

  // Cancels the auto mark-read and/or the deferred message-load task
  final void cancelPendingTasks(boolean cancelMarkRead, boolean cancelLoad) {
    // cancel(false) lets a task that is already running finish. Both fields are set to null even
    // when their flag is false, so such a task is only forgotten and still runs.
    if (cancelMarkRead && this.refreshTask != null) {
      this.refreshTask.cancel(false);
    }

    this.refreshTask = null;
    if (cancelLoad && this.refreshTask2 != null) {
      this.refreshTask2.cancel(false);
    }

    this.refreshTask2 = null;
  }

  // Schedules the auto mark-read of a message after the configured delay
  private void scheduleAutoMarkRead(MailMessage message) {
    // Any earlier mark-read is replaced. A negative delay turns auto mark-read off.
    if (this.refreshTask != null) {
      this.refreshTask.cancel(false);
    }

    if (this.userSettings.autoMarkReadDelay >= 0) {
      this.refreshTask = this.appContext.getThreadPool().schedule(() -> {
         // Runs later on the pool, so it checks again that the same message is still selected,
         // still unread and owned by the session user before setting bit 128.
         if (this.selectedMessage == message && this.selectedMessage.isUnread() && this.selectedMessage.getOwnerCode() == this.session.getUserIDCode()) {
            this.changeFlags(new MailMessage[]{this.selectedMessage}, false, true, 128, false, false);
         }

      }, this.userSettings.autoMarkReadDelay * 1000);
    }

  }

  // Queues a message for a debounced background update
  public void queueRefresh(MailMessage message) {
    // The first message of an empty batch starts the timer, and a repeated message moves to the
    // end. The pending task is pushed back by 200 ms on each call until the batch is older than
    // 1500 ms. After that it is kept, so updates arriving every 100 ms still flush once about 1.5
    // s have passed.
    synchronized(this.listeners) {
      if (this.listeners.isEmpty()) {
        this.lastRefreshAt = System.currentTimeMillis();
      } else {
        this.listeners.remove(message);
      }

      this.listeners.add(message);
      if (this.autoRefreshTask != null) {
        if (System.currentTimeMillis() - this.lastRefreshAt > 1500L) {
          return;
        }

        this.autoRefreshTask.cancel(false);
      }

      this.autoRefreshTask = this.appContext.getThreadPool().schedule(new FolderGroupingTask(this), 200L);
    }
  }

  // Refreshes the status bar labels with message count and date info
  final void updateStatusLabels() {
    // The position shown is selectedRow + 1, so no selection with 12 rows reads 0/12.
    int rowCount = this.messageModel.getRowCount();
    int selectedCount = this.messageTable.getSelectedRowCount();
    int selectedRow = this.messageTable.getSelectedRow();
    this.dateLabel.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Message_:") + ' ' + Integer.toString(selectedRow + 1) + "/" + Integer.toString(rowCount));
    if (selectedRow == -1) {
      this.bodyLabel.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Received:"));
    } else if (this.selectedMessage != null && this.selectedMessage.getFolderType() != 3 && this.selectedMessage.getFolderType() != 4) {
      String label = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Received:");
      Date date = this.selectedMessage.getDate();
      if (!this.selectedMessage.isReceived()) {
        label = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Sent:");
      }

      this.bodyLabel.setVisible(true);
      this.bodyLabel.setText(label + ' ' + LocaleUtils.getFullDateFormat().format(date));
    } else {
      this.bodyLabel.setVisible(false);
    }

    // A selected message is passed on only when at least one row is selected.
    MailMessage selected = null;
    if (selectedCount > 0) {
      selected = this.selectedMessage;
    }

    this.searchPanel.selectionChanged(selectedRow, selectedCount, rowCount, selected);
  }

  // Returns true when the message content still has to be loaded before it can be shown
  public boolean requiresFullView(MailMessage message) {
    // A null message never needs loading. Otherwise loading is needed when the message is partly
    // loaded, needs rendering for the current mode and header choice, or has bit 8 set.
    if (message == null) {
      return false;
    } else {
      int viewMode = this.plainTextButton.isSelected() ? 0 : 1;
      return message.isPartiallyLoaded() || message.needsRendering(viewMode, this.headersButton.isSelected()) || (message.statusFlags & 8) > 0;
    }
  }

  // Loads the message content, fetching it from its mail account when needed
  public void updateMessageFlags(MailMessage message, int viewMode, boolean showHeaders) {
    if (message != null) {
      // A message with bit 8 is fetched from its account's server folder unless working offline.
      // The first result is copied into the message, which is then marked as content loaded.
      if ((message.statusFlags & 8) > 0 && !this.session.isWorkingOffline()) {
        EmailAccount account = this.findAccount(message, true);
        if (account != null) {
          MailMessage[] fetched = this.commandDispatcher.fetchMessages(account, message.getServerFolder(), new MailMessage[]{message});
          if (fetched.length != 0 && fetched[0] != null) {
            message.copyFrom(fetched[0]);
            message.contentLoaded = true;
          }
        } else {
          UVCLogger.log(UVCLogger.WARNING, "Email Account not found for message: " + message.getDBCode());
        }
      }

      // Pending content is loaded, then the message is rendered for the requested mode and
      // headers, each step only when still needed.
      if (message.isContentPending()) {
        message.loadContent();
      }

      if (message.needsRendering(viewMode, showHeaders)) {
        message.render(viewMode, showHeaders, false);
      }

    }
  }

  // Navigates the selection to the next message in the list
  private void goToNextMessage(ActionEvent event) {
    // From no selection (-1) this asks for row 0.
    this.selectRowFromNav(this.messageTable.getSelectedRow() + 1);
  }

  // Navigates the selection to the previous message in the list
  private void goToPreviousMessage(ActionEvent event) {
    this.selectRowFromNav(this.messageTable.getSelectedRow() - 1);
  }

  private void resetNavigation(ActionEvent event) {
    // Calls open with null arguments and false.
    this.clientContext.open(null, null, null, false);
  }

  // Handles a change between two group folders in the background
  public void onFolderChanged(GroupFolderData source, GroupFolderData target) {
    // Sets the wait cursor, then runs the folder move off this thread; nothing here restores the
    // cursor.
    this.setCursor(Cursor.getPredefinedCursor(3));
    this.appContext.getThreadPool().invokeInBackground(new FolderMoveTask(this, source, target));
  }

}
