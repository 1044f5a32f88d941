/*
 * Coordinates the mailbox message table, the detail view of the selected message and its
 * attachment bar. Category, flag, date and update edits are wrapped in edit objects and handed to
 * the application thread pool, and applyContactUpdate pushes a finished update into every folder
 * copy of the message, its table row, the detail view and any open window. handleTableChange keeps
 * the selected message's attachments in step with the attachment bar, using selectedMessage,
 * attachmentMessage and attachmentsChanged as shared state between calls. Connection changes
 * either fetch recent message dates or save modified drafts in open message windows.
 */
package app.messenger.ui;

import app.contacts.AccessService;
import app.mail.ops.MessageResultSet;
import client.UserPreferences;
import client.MessageEditDialog;
import client.message.MessageViewHost;
import client.message.MessageAttachment;
import client.message.AttachmentBar;
import com.uvc.AppContext;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.CategoryData;
import com.uvc.gui.folders.FolderTree;
import com.uvc.gui.folders.FolderFilter;
import com.uvc.gui.frames.FramePosition;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.services.WindowInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;
import sync.FetchRequest;
import net.session.ClientSession;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;

/**
 * Main mailbox panel in the client.
 * Shows a table of messages and the selected message in the detail view.
 */

public final class MailboxController extends AbstractPanelPluggableModule
                                  implements MessageViewHost, ModuleItemHandlerInterface,
                                             ActionListener, KeyListener, ListSelectionListener
{
  /**
   * Flavor used to drag nodes inside the JVM
   */
  static final DataFlavor DRAG_NODE_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref", "DragNode");

  /**
   * View showing the content of the selected message
   */
  MessageContentView contentView;
  /**
   * Preferences for this user
   */
  UserPreferences userSettings;
  /**
   * Application context: thread pool, sandbox state and fetches
   */
  AppContext appContext;
  /**
   * Access service passed to the detail view
   */
  AccessService clientContext;
  /**
   * Content including all messages that are displayed
   */
  MessageTableModel2 messageModel;
  /**
   * State of the loaded message content and its attachments
   */
  private MessageHtmlEditorKit contentController = new MessageHtmlEditorKit();
  /**
   * Frame positions for the new message windows
   */
  FramePosition newMessageFramePos = new FramePosition("NewMessageFramePos", false);

  /**
   * Message whose attachments handleTableChange last processed; comparing it with selectedMessage
   * detects a changed selection.
   */
  private MessageData attachmentMessage;

  /**
   * Forces handleTableChange to process attachments again even for the same message;
   * handleTableChange always clears it before returning.
   */
  private boolean attachmentsChanged = false;

  /**
   * Attachment source for the selected message; its owner code must equal the selected message's
   * DB code before handleTableChange acts.
   */
  private AttachmentBar attachmentBar;

  private FolderFilter folderFilter;

  private DateFormat dateFormat = LocaleUtils.getDateFormat();

  private JSplitPane listSplit;

  /**
   * Receives refresh requests for the screen
   */
  UserSelectPanel screenRefresher;
  /**
   * The selected message, or null
   */
  MessageData selectedMessage;
  /**
   * status refresh check
   */
  boolean needsRefresh = true;
  /**
   * Folder button panel
   */
  FolderButtonPanel folderListener;
  /**
   * Current connection with the server
   */
  ClientSession session;

  /**
   * Adds the category to the category links of each message that does not have it yet.
   *
   * @param cat Category to add
   * @param messages the messages to be updated
   * @return success
   */
  boolean assignCategory(CategoryData cat, MessageData[] messages)
  {
    // Existing links are compared with this name by exact equality, so for links "Work,Home" and
    // category "Home" the message is skipped.
    final String catName = cat.toString();
    // One entry per message by index; entries for messages that already carry the category stay
    // null.
    String[] links = new String[messages.length];
    for (int a = 0; a < messages.length; a ++)
    {
      // get links
      if (messages[a].getCategoryLinks() != null && messages[a].getCategoryLinks().length() > 0)
      {
        String[] curLinks = StringUtils.split(messages[a].getCategoryLinks(), ',');
        boolean alreadyThere = false;
        for (String link : curLinks)
        {
          if(link.equals(catName))
          {
            alreadyThere = true;
            break;
          }
        }
        if(alreadyThere)
        {
          // Leaves links[a] null for this message.
          continue;
        }
      }
      links[a] = messages[a].getCategoryLinks();
      if (links[a] != null && links[a].length() != 0)
      {
        // Appends after a comma, e.g. "Work" with category "Home" becomes "Work,Home".
        links[a] = links[a] + ',' + catName;
      }
      else
      {
        // A message with null or empty links gets just the category name.
        links[a] = catName;
      }
    }
    // The edit only runs in the background here, so the true result means it was queued, not that
    // it succeeded.
    updateContactLinks(messages, links, 150);
    return true;
  }

  /**
   * Offline mode:
   * When connected, fetches the messages of the last 14 days; when going offline, notifies each open message window.
   *
   * @param connected whether the application is now in connected state
   */
  @Override
  public void prepareForOfflineOnline(boolean connected)
  {
    // A connected state with a disconnected session does neither branch.
    if (connected && !session.isDisconnected())
    {
      final Calendar cal = Calendar.getInstance();
      // The start date is now minus 14 days, passed as the lower bound of the fetch.
      cal.add(Calendar.DAY_OF_MONTH, -14);
      MessageResultSet.fetchMessageDates(session.getUserIDCode(), userSettings.getAccounts(), appContext, null, cal.getTime(), false, true, true, 0, null);
    }
    else if (!connected)
    {
      // Iterating an array copy keeps the loop independent of changes to the window collection
      // while drafts are saved.
      for (Object o : newMessageFramePos.getWindows().toArray())
      {
        WindowInterface child = (WindowInterface) o;
        ((MessageDetailPanel)child.getDetailPanel()).saveDraftIfModified();
      }
    }
  }

  /**
   * Marks the view for refresh and requests a screen refresh once connected
   *
   * @param connected whether the application is now in connected state
   */
  public void onWorkingOfflineOnline(boolean connected)
  {
    // Going offline does nothing here; needsRefresh is set before the refresh request so the
    // refresh sees it.
    if (connected)
    {
      needsRefresh = true;
      screenRefresher.refreshScreen(RefreshScreenInterface.RefreshType.RECONNECTNOTIFY, null);
    }
  }

  /**
   * Returns the FolderTree or null if none
   *
   * @return the FolderTree
   */
  FolderTree getTree()
  {
    // The cast passes null through, so the result is null while listSplit is unset.
    return (FolderTree)listSplit;
  }

  /**
   * When the message table changes, we need to update the selected message view
   *
   * @param evt event
   * @param final_ flag from the caller (unused here)
   */
  public void handleTableChange(TableModelEvent evt, boolean final_)
  {
    // only handle changes of the selected message's attachments
    if (selectedMessage == null || selectedMessage.getDBCode() != attachmentBar.getOwnerCode())
    {
      // evt and final_ are never read; only the selection and attachment bar state decide the
      // outcome.
      return;
    }
    final int numAtt = attachmentBar.getAttachmentCount();
    MessageAttachment[] all = attachmentBar.getAttachments();

    // Fills the message's attachments only when it has none, so an existing array is not replaced.
    if (selectedMessage.getFileAttachments() == null)
    {
      selectedMessage.setAttachments(all);
    }
    // Runs only when the bar has attachments and either the selection changed since the last call
    // or a change was flagged.
    if (numAtt > 0 && (attachmentMessage != selectedMessage || attachmentsChanged))
    {
      if (!contentController.loaded)
      {
        // ask for the first attachment flagged 0x200 whose content is missing
        for (MessageAttachment attItem : all)
        {
          // Requests only the first attachment with the 0x200 flag bit set whose content is still
          // missing, then stops.
          if ((attItem.getFlags() & 0x200) > 0 && attItem.getContent() == null)
          {
            showAttachmentDialog(new MessageAttachment[]{attItem});
            break;
          }
        }
        // Stores the full array and inserts its images into the content view, even when no dialog
        // was shown.
        contentController.attachmentArray = all;
        contentView.insertImages(all);
      }
      else
      {
       // With content loaded, reprocess only if no array was stored yet or a change was flagged.
       if (contentController.attachmentArray == null || attachmentsChanged)
        {
          // The flag is captured and cleared before selectMessage, so the dialog below is skipped
          // when processing was caused by a flagged change.
          boolean changed = attachmentsChanged;
          attachmentsChanged = false;

          selectMessage(false, true);
          // The dialog appears only for unflagged processing, a non-empty attachment list and no
          // sandbox restriction.
          if (!changed && contentController.attachmentList.size() > 0 && !appContext.isSandboxRestricted())
          {
            // show the attachments dialog unless under sandbox restriction
            showAttachmentDialog((MessageAttachment[]) contentController.attachmentList.toArray(
              new MessageAttachment[contentController.attachmentList.size()]));
          }
        }
      }
    }
    // Recording the processed message means a second table event for the same selection with no
    // flagged change skips all processing.
    attachmentsChanged = false;
    attachmentMessage = selectedMessage;
  }

  /**
   * Show the attachments select dialog so we can choose which files to download.
   *
   * @param all attachments that perhaps shall be loaded
   */
  void showAttachmentDialog(MessageAttachment[] all)
  {
    String accName;
    // The dialog shows the label of the account found for the selected message.
    accName = getAccountLabel(findAccountForMessage(selectedMessage, false));

    MessageEditDialog dialog = new MessageEditDialog(null, appContext); // no parent frame
    // On close the view is reselected only if the dialog's message is still selected, so closing
    // late does not disturb a newer selection.
    dialog.setOnClose(() -> {
      if (selectedMessage == dialog.getMessage())
      {
        selectMessage(false, true);
      }
    } );
    dialog.open(null, selectedMessage, all, accName, 30);
  }

  /**
   * Updates the flags of the given messages that can be opened, in the background
   *
   * @param selected selection
   * @param readStatus flag passed to the background edit
   * @param delivered flag passed to the background edit
   * @param classification value passed to the background edit
   * @param favorite flag passed to the background edit
   * @param spam flag passed to the background edit
   */
  void refreshContactsInBackground(MessageData[] selected, boolean readStatus,
                                  boolean delivered, int classification, boolean favorite, boolean spam)
  {
    // Only messages canOpenMessage accepts get the flag edit.
    ArrayList<MessageData> tmp = new ArrayList<>(selected.length);
    for (MessageData m : selected)
    {
      if (canOpenMessage(m))
      {
       tmp.add(m);
      }
    }
    // No background task is queued when nothing qualifies, including an empty selection.
    if (tmp.isEmpty())
    {
      return;
    }
    // The filtered array keeps the original order of the accepted messages.
    selected = tmp.toArray(new MessageData[tmp.size()]);
    appContext.getThreadPool().invokeInBackground(
      new MessageFlagsEdit(this, selected, readStatus, delivered, classification, favorite, spam));
  }

  /**
   * Sets the same category links on all given messages
   *
   * @param contacts the messages that should have the new category assigned
   * @param cat category to assign
   * @param classVal edit type
   */
  void addLinkToContacts(MessageData[] contacts, String cat, int classVal)
  {
    // Every message gets the same value, e.g. three messages give {cat, cat, cat}; unlike
    // assignCategory nothing checks for links already present.
    String[] links = new String[contacts.length];
    for (int a= 0; a < contacts.length; a ++)
    {
      links[a] = cat;
    }
    updateContactLinks(contacts, links, classVal);
  }

  /**
   * category update on background
   *
   * @param contacts the messages that should receive the new category
   * @param cats category links to assign, one per message
   * @param classVal edit type
   */
  void updateContactLinks(MessageData[] contacts, String[] cats, int classVal)
  {
    // cats must be parallel to contacts by index; the CategoryEdit runs on the thread pool, not on
    // the calling thread.
    appContext.getThreadPool().invokeInBackground(
      new CategoryEdit(this, contacts, cats, classVal, true, true));
  }

  /**
   * date update on background thread
   *
   * @param contact message to edit with the given date
   * @param type edit reason
   * @param date the date
   */
  void updateContactDate(MessageData contact, int type, Date date)
  {
    appContext.getThreadPool().invokeInBackground(
      new UpdateMessageEdit(this, contact,  type, date, true, true));
  }

  /**
   * Handles an update request in the background
   *
   * @param request content
   */
  public void handleContactUpdate(FetchRequest request)
  {
    // The request is handed over unchanged; the edit object decides which message it applies to.
    appContext.getThreadPool().invokeInBackground(new UpdateMessageEdit(this, request));
  }

  /**
   * Applies an update request to the message and all its copies in the folders
   *
   * @param cont the message to receive the update
   * @param req the update request
   * @param follow whether to fetch the request again if a follow up date is set
   */
  void applyContactUpdate(MessageData cont, FetchRequest req, boolean follow)
  {
    // The request's user code becomes both the message's user code and its source user ID code.
    cont.userCode = req.getUserCode();
    cont.setSrcUserIDCode(req.getUserCode());

    int pos;

    // update message in all lists
    for (FolderNode any : getFoldersForMessage(cont))
    {
      // Each folder node is locked while its item list is searched and a copy is updated.
      synchronized(any)
      {
        ArrayList allLists = any.getItems();
        // A null list counts as not found; indexOf matches by equals, so a distinct but equal
        // object can be found.
        pos = allLists == null? -1: allLists.indexOf(cont);
        if (pos != -1)
        {
          MessageData con2 = (MessageData)allLists.get(pos);
          // Only a distinct copy needs the values; it receives user code, follow-up date and note,
          // but not the source user ID code.
          if (con2 != cont)
          {
            con2.userCode = cont.userCode;
            con2.setFollowUpDate(cont.getFollowUpDate());
            con2.followUpNote = cont.followUpNote;
          }
        }
      }
    }

    // refresh the table row
    if (matchesCurrentFolder(cont, true))
    {
      // pos is reused for the table index; the row is touched only when the message belongs to the
      // current folder.
      pos = indexOfMessage(cont);
      if (pos != -1)
      {
        ((MessageListItem)messageModel.getRows().get(pos)).clearCache();
        // The row cache is cleared first so the single-row update redraws fresh values.
        messageModel.updateRows(pos, pos);

      }
    }
    // Reselecting refreshes the detail view when the updated message is the one shown.
    if (cont == selectedMessage)
    {
      selectMessage(false, true);
    }
    // update an open window of this message
    WindowInterface wi = findWindowForMessage(cont);
    // An open window for this message shows the new follow-up values too.
    if (wi != null)
    {
      ((MessageDetailPanel)wi.getDetailPanel()).updateFollowUpDisplay(cont);
    }
    // The request is fetched again only when follow is set and the message still has a follow-up
    // date.
    if (follow && cont.getFollowUpDate() != null)
    {
      appContext.fetch(req);
    }
  }

  /**
   * Creates the detail view
   *
   * @return the new detail view
   */
  UserMessageSearch createDetailView()
  {
    return new UserMessageSearch(appContext, clientContext, userSettings.getAccounts(), false);
  }
}
