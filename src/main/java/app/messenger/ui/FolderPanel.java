/*
 * Acts as the mail panel that, in this part, builds and queues outgoing messages (file replies and
 * read receipts), exports messages to .eml attachments, opens folder, category, contact and
 * properties dialogs, and decides which messages pass the current view's filters. Outgoing
 * messages are assembled on the calling thread and handed to background tasks through the
 * application thread pool. Dialogs run a callback once closed, and only an accepted dialog changes
 * message state. matchesFilter reads shared view state (currentFolder, quickFilter, searchText,
 * changePending). While holding the matchedIds lock, it rebuilds matchedIds and closedFolders
 * through loadFolderContents before matchesSearchResult consults them.
 */
package app.messenger.ui;

import app.messenger.ClientContext;
import app.messenger.ImapFolderEditDialog;
import client.session.ClientSession;
import com.uvc.AppContext;
import com.uvc.core.ApplicationInterface;
import com.uvc.data.CategoryData;
import com.uvc.data.ContactInfoData;
import com.uvc.data.ContactInfoNodeData;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserInfoData;
import com.uvc.gui.AlertUtils;
import com.uvc.gui.ComponentUtils;
import com.uvc.gui.tree.FolderTreeNode;
import com.uvc.gui.view.MailboxView;
import com.uvc.mail.FilterEvaluator;
import com.uvc.mail.MessageContent;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.services.WindowInterface;
import com.uvc.utils.FileUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;
import common.AddressBookPanel;
import common.CategoryPickerDialog;
import common.ContactEntry;
import common.ContactPickerDialog;
import common.FilterRule;
import common.MessageFilter;
import common.RecipientField;
import common.SearchPane;
import common.UserPreferences;
import common.links.ContactLinks;
import common.mail.AttachmentBatch;
import common.mail.MailItemStore;
import common.mail.MessageAttachment;
import common.mail.MessageViewHost;
import details.FetchRequest;
import details.PropertiesDialog;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

// FolderPanel is split over several source parts. This part covers message sending,
// receipts, attachment export, folder dialogs, category and contact pickers, and
// the filtering and search checks that decide which messages a folder shows.
// Members used here but declared in other parts:
//   GroupFolderData[] getFolders()
//   MessageContent findAccount(MessageData message)
//   MessageContent[] getVisibleAccounts()
//   String getAccountLabel(MessageContent account)
//   WindowInterface findWindowForMessage(MessageData message)
//   FolderNode[] getInboxFolders()
//   boolean isCopyEdit(MessageData message)
//   int indexOfMessage(MessageData message)
//   void refreshContactsInBackground(MessageData[] messages, boolean, boolean, int, boolean, boolean)
//   void showMessage(MessageData message, int, boolean)
//   MessageContent findAccountForMessage(MessageData message, boolean)
//   void ensureAttachmentsLocal(MessageData message, MessageContent account)
//   MessageContent findAccountForFolder(MessageContent[] accounts, GroupFolderData folder)
//   void openSearchFolderDialog(boolean, boolean)
//   void applyCategory(MessageData[] messages, String[] categories, int)
//   void loadAddresses(MessageData message, AddressBookPanel panel, JPanel, boolean)
//   void selectMessage(boolean, boolean)
//   void autoRefresh(long time)
//   boolean matchesSearch(FolderNode folder, MessageData message, boolean, boolean, boolean, boolean, String)
//   void applyCriteria(FolderNode folder, HashSet, HashSet, MessageFilter filter, FolderNode[] folders, boolean)
public final class FolderPanel extends AbstractPanelPluggableModule implements MessageViewHost, ModuleItemHandlerInterface, ActionListener,
KeyListener, ListSelectionListener {
	private final Object folderLock = new Object();
	private GroupFolderData[] folders2;
	/**
	 * Raw list of FolderNode objects, null until loaded; while null, resolveMessage returns its
	 * argument unchanged.
	 */
	ArrayList folderNodes;
	private FolderTreeNode[] messageArray = new FolderTreeNode[0];
	private int selectedIndex;
	private final HashSet blockedAddresses = new HashSet();
	MessageTableModel2 messageModel;
	UserPreferences userSettings;
	ClientSession session;
	UserInfoData currentUser;
	EmailSyncManager commandDispatcher;
	AppContext appContext;
	MessageActionComponents searchPanel;
	UserSelectPanel screenRefresher;
	MessageData selectedMessage;
	ClientContext clientContext;
	public boolean expandAll = false;
	public boolean includeNested = false;
	FolderNode currentFolder;
	public FolderNode inboxFolder;
	public FolderNode rootFolder;
	public FolderNode draftsFolder;
	public FolderNode outboxFolder;
	public FolderNode archiveView;
	final HashMap folderMessages = new HashMap();
	private Properties settings;
	private RecipientField recipientField;
	MessageListTable messageTable;
	private FolderTree folderTree;
	CategoryList folderCacheManager;
	/**
	 * Quick filter tested in matchesFilter: 2 keeps unread messages, 3 keeps read ones, 4 keeps
	 * those with a follow-up flag, 5 keeps flagged ones, and any value of 6 or more also applies
	 * the advanced filter from attachmentStore.
	 */
	int quickFilter = 0;
	/**
	 * Source of the advanced MessageFilter whose rules drive hasActiveSearch and the advanced
	 * criteria pass in loadFolderContents.
	 */
	private SearchPane attachmentStore;
	private MailboxView mailbox;
	/**
	 * Folder the folder dialogs act on; showFolderDialog accepts null only when adding a new
	 * folder, and confirmDeleteFolder does nothing when it is null.
	 */
	FolderNode contextFolder = null;
	private boolean autoRefreshEnabled = true;
	/**
	 * Simple search text; an empty string means no simple search, and matchesFilter lower-cases it
	 * before matching.
	 */
	String searchText = "";
	/**
	 * While false, isFilterInactive reports no filtering and matchesFilter never rebuilds search
	 * results.
	 */
	private boolean changePending = false;
	UserMessageSearch messageStore;
	/**
	 * DB codes of messages accepted by the criteria passes in loadFolderContents; type 2 rules in
	 * matchesSearchResult read it, and it also serves as the lock around the whole search part of
	 * matchesFilter.
	 */
	private final HashSet matchedIds = new HashSet();
	/**
	 * DB codes excluded by the criteria passes; a code here makes a type 2 rule fail even if the
	 * code is also in matchedIds.
	 */
	private final HashSet closedFolders = new HashSet();
	/**
	 * Declared as a scroll pane but cast to AddressBookPanel when contact links change, so it must
	 * hold that panel type.
	 */
	private JScrollPane attachmentsScroll;
	JPanel approvalPanel;
	private JPanel folderPanel2;
	private JPanel detailPanel;

	/**
	 * Builds a reply to replyMessage addressed to its sender, optionally carrying one file, and
	 * queues it as a MessageSendTask. IMAP replies need the account that owns replyMessage; if
	 * none is found, nothing is sent.
	 */
	void sendFileMessage(MessageData replyMessage, String mailTo, String mailToUserKey, File file) {
		MessageContent account = null;

		if (replyMessage.isImapMessage()) {
			account = findAccount(replyMessage);

			if (account == null) {
				return;
			}
		}

		// IMAP replies are stored in the outbox folder, all other replies in archiveView.
		GroupFolderData folder = outboxFolder.getData();

		if (!replyMessage.isImapMessage()) {
			folder = archiveView.getData();
		}

		MessageRecipientData[] recipients = new MessageRecipientData[1];

		// The single recipient is the original sender: the stored From entry when set, otherwise
		// an entry built from the sender's user code.
		if (replyMessage.isFromUserInfoSet()) {
			recipients[0] = replyMessage.getFrom()[0];
		} else {
			recipients[0] = new MessageRecipientData(0,
					clientContext.getUserInfoDataFromCode(replyMessage.getSrcUserIDCode(), null));
		}

		// mailTo and mailToUserKey sit in the positions that respondToReceiptRequest fills with
		// the subject and body text; the fourth argument is 4096 with a file and 0 without.
		final MessageData newMessage = new MessageData(
				mailTo,
				null,
				0,
				(file != null) ? 4096 : 0,
				1,
				folder,
				mailToUserKey,
				null,
				recipients,
				0);

		if (file != null) {
			// The attachment records the file's name, length, checksum and absolute path, so the
			// file must exist and be readable when this runs.
			MessageAttachment mAttachment = new MessageAttachment(
					0,
					100,
					0, "", file.getName(), file.length(),
					MailItemStore.checksumOf(file),
					16,
					userSettings.defaultAccountCode,
					null, file.getAbsolutePath(),
					session.getUserIDCode(),
					MailItemStore.checksumOf(file),
					0,
					0);

			newMessage.setFileAttachments(new MessageAttachment[] { mAttachment });
			newMessage.fileSize = (int) file.length();
		}

		// account is non-null here because IMAP replies without an account returned earlier.
		if (replyMessage.isImapMessage()) {
			newMessage.contentCode = account.code;
			newMessage.setRecipientsFromBlob(account.getBlob());
		}

		newMessage.replyCode = replyMessage.messageCode;
		newMessage.extraCode = replyMessage.getDBCode();
		// bodyLength is measured from getMessageString(0) only after the reply and account fields
		// are set.
		newMessage.bodyLength = newMessage.getMessageString(0).length();

		appContext.getThreadPool().invokeInBackground(new MessageSendTask(this, newMessage, replyMessage));
	}

	/**
	 * Answers a read-receipt request. With read true, it marks the message with bit 0x200,
	 * persists the flag in the background and queues a receipt reply. With read false, it only
	 * marks bit 0x400. Nothing happens unless isCopyEdit accepts the message, and an IMAP message
	 * with no matching account is left untouched.
	 */
	void respondToReceiptRequest(MessageData message, boolean read) {
		if (!isCopyEdit(message)) {
			return;
		}

		if (read) {
			MessageContent account = null;
			// The receipt is signed with the user's display name, replaced by the account's
			// display name for IMAP messages.
			String fromName = userSettings.displayName;

			if (message.isImapMessage()) {
				account = findAccount(message);

				if (account == null) {
					return;
				}

				fromName = account.getDisplayName();
			}

			GroupFolderData folder = outboxFolder.getData();

			if (!message.isImapMessage()) {
				folder = archiveView.getData();
			}

			// The flag is set on the message before the background refresh, which receives the
			// same bit value, 512.
			message.flags = message.flags | 0x200;
			refreshContactsInBackground(new MessageData[] { message }, true, true,
				512, false, true);
			MessageRecipientData[] recipients = new MessageRecipientData[1];

			if (message.isFromUserInfoSet()) {
				recipients[0] = message.getFrom()[0];
			} else {
				recipients[0] = new MessageRecipientData(0,
						clientContext.getUserInfoDataFromCode(message.getSrcUserIDCode(), null));
			}

			// The subject is the original subject prefixed with "Read: ". The body joins two
			// localized texts, the signer, the original sent time and the current time, both times
			// formatted with the locale date-time format.
			final MessageData newMessage = new MessageData(
					"Read: "+ message.getSubject(),
					null, 0, 0, 1, folder,
					LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ReadReceiptTextResponse1") +
						"\r\n" + fromName + " - " + LocaleUtils.getDateTimeFormat().format(
						message.getSentDate()) + "\r\n\r\n" +
						LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ReadReceiptTextResponse2") +
						LocaleUtils.getDateTimeFormat().format(Calendar.getInstance().getTime()),
					null, recipients, 0);

			if (message.isImapMessage()) {
				newMessage.contentCode = account.code;
				newMessage.setRecipientsFromBlob(account.getBlob());
			}

			// The receipt itself carries flag 512, the same bit set on the original above.
			newMessage.flags = 512;
			newMessage.replyCode = message.messageCode;
			newMessage.extraCode = message.getDBCode();
			newMessage.bodyLength = newMessage.getMessageString(0).length();

			appContext.getThreadPool().invokeInBackground(new ReadReceiptTask(this, newMessage, message));
		} else {
			// Declining only records bit 0x400 (1024) on the original and sends nothing.
			message.flags = message.flags | 0x400;
			refreshContactsInBackground(new MessageData[] { message }, true, true,
				1024, false, true);
		}
	}

	/**
	 * Exports each message to an .eml file in the attachment directory, then opens one new mail
	 * through the browser handler with all of those files attached.
	 */
	void sendAsEmailAttachments(MessageData[] messages) {
		ArrayList atts = new ArrayList();

		for (MessageData message : messages) {
			String fnBase = message.getSubject();

			// A null or empty subject falls back to "attachment", so subject "Q3 plan" gives "Q3
			// plan.eml" and no subject gives "attachment.eml", before FileUtils.toFileName adjusts
			// it.
			if ((fnBase == null) || (fnBase.length() == 0)) {
				fnBase = "attachment";
			}

			String attName = FileUtils.toFileName(fnBase + ".eml");
			File attFile = FileUtils.createFile(userSettings.attachmentDir, attName, false);

			// exportToFile logs export errors instead of throwing, so the attachment entry is
			// added even when writing the file failed.
			exportToFile(attFile, message);
			atts.add(new MessageAttachment(attName, attFile.getAbsolutePath(),
					userSettings.defaultAccountCode));
		}

		appContext.getBrowserHandler().sendMail(null, new ArrayList(), "", "", atts, true, false);
	}

	/**
	 * Prepares a message for file export. After showMessage, and only when isFile is true and
	 * hasRecipientType(..., false) reports a match, sender and recipient entries are rewritten by
	 * resolveRecipientNames.
	 */
	MessageData resolveContactNames(MessageData message, boolean isFile) {
		showMessage(message, 0, true);

		if (isFile && MessageRecipientData.hasRecipientType(message.getFrom(), false)) {
			message.setFrom(resolveRecipientNames(message.getFrom()));
		}

		if (isFile && MessageRecipientData.hasRecipientType(message.getRecipients(), false)) {
			// Recipients are replaced on a new MessageData built from the original, and that
			// object is returned, so callers must use the return value.
			message = new MessageData(message);
			message.setRecipients(resolveRecipientNames(message.getRecipients()));
		}

		return message;
	}

	/**
	 * Returns an array of the same length in which each UVC recipient is swapped for an
	 * address-only entry whose type is the original type plus 5. The current user maps to the
	 * address of findAccount(null), and other users map to the name of their EMAIL contact item at
	 * index 0. Non-UVC recipients, and any whose lookup yields null, keep the original object.
	 */
	private MessageRecipientData[] resolveRecipientNames(MessageRecipientData[] rData) {
		MessageRecipientData[] retVal = new MessageRecipientData[rData.length];

		for (int i = 0; i < retVal.length; i++) {
			MessageRecipientData m = rData[i];
			retVal[i] = m;

			if (m.isUVCRecipient()) {
				if (m.getUserCode() == session.getUserIDCode()) {
					MessageContent account = findAccount(null);

					if (account != null) {
						retVal[i] = new MessageRecipientData(
								m.getRecipientType() + 5, 0, 0,
								account.getAddress());
					}
				} else {
					UserInfoData ui = clientContext.getUserInfoDataFromCode(m.getUserCode(), null);

					if (ui != null) {
						ContactEntry cItem = (ContactEntry) appContext.getAddressBookModule()
								.getContactItemDetail(ui, ContactInfoNodeData.ContactInfoNodeType.EMAIL, 0);

						if (cItem != null) {
							retVal[i] = new MessageRecipientData(
									m.getRecipientType() + 5, 0, 0,
									cItem.getName());
						}
					}
				}
			}
		}

		return retVal;
	}

	/**
	 * Makes attachments local and reports whether export may go on. An attachment is delayed when
	 * it is pending and has no local file, or when it is pending and embedded, in which case its
	 * path is cleared. With delayed attachments, the result is false if showDialog is false or the
	 * computer is marked shared. Otherwise AttachmentBatch is asked to confirm and the result is
	 * true, as it also is with no attachments.
	 */
	boolean checkAttachments(MessageData message, boolean showDialog) {
		MessageContent mAccount = findAccountForMessage(message, false);
		ensureAttachmentsLocal(message, mAccount);

		MessageAttachment[] attachments = message.getFileAttachments();
		boolean delayedAttachments = false;

		if (attachments != null) {
			for (MessageAttachment att : attachments) {
				if (att.getLocalFile() == null) {
					if (att.isPending()) {
						delayedAttachments = true;
					}
				}

				else if (att.isPending() && att.isEmbedded()) {
					att.setPath(null);
					delayedAttachments = true;
				}
			}
		}

		if (delayedAttachments) {
			if (!showDialog || userSettings.isSharedComputer()) {
				return false;
			}

			AttachmentBatch.confirm(appContext, attachments, getAccountLabel(mAccount), 300);
		}

		return true;
	}

	/**
	 * Resolves names first, warns if attachments are not available, then exports regardless; any
	 * Throwable from the exporter is logged through UVCLogger and not rethrown.
	 */
	private void exportToFile(File targetFile, MessageData MessageData) {
		MessageData = resolveContactNames(MessageData, true);

		if (!checkAttachments(MessageData, false)) {
			AlertUtils.showWarning(this,
					LocaleUtils.getString("Resources/Messenger/LocaleInfo",
						"EmailAttachnmentsNotAvailableForExport"),
					LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0);
		}

		try {
			appContext.getMessageExporter().exportMessage(targetFile, MessageData);
		} catch (Throwable t) {
			UVCLogger.log(t, null, true);
		}
	}

	/**
	 * Opens the folder edit dialog for contextFolder, or for a new folder when addNew is true.
	 * Only folders owned by the current user are offered to the dialog as its folder list.
	 */
	private void showFolderDialog(boolean addNew) {
		// Requires loaded folders, and a context folder unless a new one is being added.
		if ((folders2 == null) || (!addNew && (contextFolder == null))) {
			return;
		}

		// search folders have their own dialog
		if ((contextFolder != null) && (contextFolder.getData().getType() == 1000)) {
			openSearchFolderDialog(true, false);

			return;
		}

		ArrayList myFolders = new ArrayList();

		for (GroupFolderData folder : folders2) {
			if (folder.getUserCode() == session.getUserIDCode()) {
				myFolders.add(folder);
			}
		}

		GroupFolderData folder = (contextFolder != null) ? contextFolder.getData() : null;
		GroupFolderData parent = folder;
		MessageContent mAccount = null;
		boolean defaultFolder = false;

		// Adding under an IMAP folder needs its account; if none is visible, contextFolder is
		// cleared. Without a context folder, the account comes from the first child of the tree
		// node under the popup path, when that child is an IMAP folder.
		if (addNew) {
			folder = null;

			if ((contextFolder != null) && contextFolder.getData().isIMAPFolder()) {
				mAccount = findAccountForFolder(getVisibleAccounts(), contextFolder.getData());

				if (mAccount == null) {
					contextFolder = null;
				}
			}

			else if (folderTree.popupPath != null) {
				FolderTreeNode folderBranch = (FolderTreeNode) folderTree.popupPath.getLastPathComponent();

				if (!folderBranch.isLeaf() && (folderBranch.getFirstChild() instanceof FolderNode)) {
					FolderNode leafNode = (FolderNode) folderBranch.getFirstChild();

					if (leafNode.getData().isIMAPFolder()) {
						mAccount = findAccountForFolder(getVisibleAccounts(), leafNode.getData());
					}
				}
			}
		}

		else if ((folder != null) && (folder.getFolderCode() == 0)) {
			folder = new GroupFolderData.DefaultGroupFolderData(folder);
			folder.setPermissionType(1);
			defaultFolder = true;
		}

		else if ((folder != null) && folder.isIMAPFolder()) {
			mAccount = findAccountForFolder(getVisibleAccounts(), folder);

			if (mAccount == null) {
				return;
			}

			parent = folder.getParentFolder(Arrays.asList(getFolders()));
		}

		// New folders get the INBOX record type; edited ones keep contextFolder's record type, and
		// contextFolder is non-null on that path.
		new ImapFolderEditDialog(ComponentUtils.getFrameForComponent(this), false,
			commandDispatcher, mAccount, folder, defaultFolder, session.getUserIDCode(),
			addNew ? GroupFolderData.RecordType.INBOX : contextFolder.getData().getRecordType(),
			parent, myFolders, true, 101, this, appContext).show(appContext.getDesktopExtensions().getGlassPaneParent(this), false);
	}

	/**
	 * Shows a localized warning with %1 replaced by the folder's name. MessageCommandHandler
	 * receives the contextFolder reference held now, so a later change of contextFolder does not
	 * redirect the delete.
	 */
	private void confirmDeleteFolder() {
		if (contextFolder == null) {
			return;
		}

		ComponentUtils.showConfirm(ComponentUtils.getFrameForComponent(this),
			StringUtils.replace(LocaleUtils.getString("Resources/LocaleInfo",
					"This_action_will_cause_all_tasks_linked_to_this_folder_to_be_deleted.\n" +
					"Are_you_sure_you_want_to_continue?"), "%1", contextFolder.toString()),
			LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0,
			2, 20, new MessageCommandHandler(this, contextFolder), true);
	}

	/**
	 * Collects each message's category string and opens the picker. Once accepted, applyCategory
	 * runs only if some non-null new entry differs from the old one at the same index. Example:
	 * old {"Work", null} and new {"Work", "Home"} differ at index 1, so it runs; a null new entry
	 * never counts as a change.
	 */
	void showCategoryPicker(final MessageData[] messages, Frame parent, JRootPane rootPane) {
		if ((messages == null) || (messages.length == 0)) {
			return;
		}

		String[] categories = new String[messages.length];

		for (int i = 0; i < categories.length; i++) {
			categories[i] = messages[i].categories;
		}

		final CategoryPickerDialog cDialog = new CategoryPickerDialog(
				parent, false, CategoryData.ViewType.INBOX, categories, appContext);

		cDialog.show(rootPane, new Runnable() {
			@Override
			public void run() {
				if (!cDialog.isAccepted()) {
					return;
				}

				String[] newCategories = cDialog.getSelectedCategories();
				boolean changed = false;

				for (int i = 0; i < newCategories.length; i++) {
					if ((newCategories[i] != null) && !newCategories[i].equals(categories[i])) {
						changed = true;

						break;
					}
				}

				if (changed) {
					applyCategory(messages, newCategories, 150);
				}
			}
		}, false);
	}

	void showContactPicker(final MessageData[] messages, Frame parent, JRootPane rootPane) {
		final ContactPickerDialog cDialog = new ContactPickerDialog(
				parent, false, session, session.getUserIDCode(), appContext);

		// A single message preloads its existing links by DB code; several messages start from an
		// empty selection.
		if (messages.length == 1) {
			cDialog.init(100, messages[0].getDBCode(), null);
		} else {
			cDialog.init(100, 0, new ContactInfoData[0]);
		}

		// On accept, headers and link records are written on a session background thread, while
		// the UI is updated at once. This covers the address panel when the selected message is
		// among the messages, and the detail panel of any open window showing one of them.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (cDialog.isAccepted()) {
					final ContactInfoData[] selected = cDialog.getSelected();
					session.invokeInBackground(new Runnable() {
						@Override
						public void run() {
							String names = ContactPickerDialog.formatNames(selected, true);
							String namesHdr = ContactPickerDialog.formatHeader(selected);

							for (MessageData message : messages) {
								message.header = namesHdr;
								ContactLinks.update(session,
									100, message.getDBCode(),
									message.getFolderCode(), message.getAccountCode(), 0, namesHdr, names);
							}
						}
					});

					for (MessageData message : messages) {
						if (message == selectedMessage) {
							((AddressBookPanel) attachmentsScroll).setContacts(
									selected, appContext.getAddressBookModule());
							loadAddresses(selectedMessage, (AddressBookPanel) attachmentsScroll, approvalPanel,
								(selected != null) && (selected.length > 0));
						}

						WindowInterface window = findWindowForMessage(message);

						if (window != null) {
							((MessageDetailPanel) window.getDetailPanel()).setContacts(message, selected);
						}
					}
				}
			}
		};

		cDialog.show(appContext.getDesktopExtensions().getGlassPaneParent(this), r, false);
	}

	/**
	 * Tells whether a message belongs to the current folder. With flags true, the inbox view and
	 * any search folder (one with folderKeys) accept everything. The root folder, when it is not
	 * also the drafts folder, accepts messages that have an account and sit in an IMAP inbox.
	 * Otherwise the folder's matchesFolder decides, and with no current folder the answer is
	 * false.
	 */
	private boolean matchesCurrentFolder(MessageData MessageData, boolean flags) {
		if (currentFolder == null) {
			return false;
		}

		if (flags && ((currentFolder == inboxFolder) || (currentFolder.folderKeys != null))) {
			return true;
		}

		if ((currentFolder == rootFolder) && (rootFolder != draftsFolder) &&
				(MessageData.getAccountCode() != 0) && MessageData.getFolder().isIMAPInboxFolder()) {
			return true;
		}

		return currentFolder.matchesFolder(MessageData);
	}

	/**
	 * Maps a message to the instance held in a folder's item list, found by indexOf and so by
	 * equals, so that edits land on the object the table shows. The current folder is tried first,
	 * unless it is the inbox view, then every other matching folder node. Each list is searched
	 * under its node's lock, and if no list holds the message the argument is returned.
	 */
	final MessageData resolveMessage(MessageData message) {
		if (folderNodes == null) {
			return message;
		}

		if ((currentFolder != null) && (currentFolder != inboxFolder) &&
				matchesCurrentFolder(message, false)) {
			synchronized (currentFolder) {
				ArrayList folderMessages = currentFolder.getItems();
				int idx = (folderMessages == null) ? -1 : folderMessages.indexOf(message);

				if (idx != -1) {
					return (MessageData) folderMessages.get(idx);
				}
			}
		}

		for (FolderNode fn : (ArrayList<FolderNode>) folderNodes) {
			if ((fn != currentFolder) && fn.matchesFolder(message)) {
				synchronized (fn) {
					ArrayList folderMessages = fn.getItems();
					int idx = (folderMessages == null) ? -1 : folderMessages.indexOf(message);

					if (idx != -1) {
						return (MessageData) folderMessages.get(idx);
					}
				}
			}
		}

		return message;
	}

	/**
	 * Opens the properties dialog for one message. On accept, the edit is marked not undoable and
	 * the follow-up fields are written on the resolved instance. Its table row and selection are
	 * then refreshed, contacts are notified, and any open window showing it redraws its follow-up
	 * display.
	 */
	void showPropertiesDialog(final MessageData MessageData, Frame parent, JRootPane rootPane) {
		if (MessageData == null) {
			return;
		}

		final PropertiesDialog rp = new PropertiesDialog(parent, false,
				0, 100,
				MessageData.getDBCode(), MessageData.getFolderCode(),
				MessageData.getSubject(), appContext);

		rp.show(rootPane, new Runnable() {
			@Override
			public void run() {
				if (rp.isAccepted()) {
					appContext.getUndoManager()
							.setLastOperationNotUndoableEdit();

					FetchRequest r = rp.getResult();
					MessageData rootMessage = resolveMessage(MessageData);
					rootMessage.followUpFlag = r.getResult();
					rootMessage.setFollowUpDate(r.getResult());
					rootMessage.followUpNote = r.getResult();

					// Only messages in the current folder can have a row; a row index of -1 is
					// skipped.
					if (matchesCurrentFolder(rootMessage, false)) {
						int rowIndex = indexOfMessage(rootMessage);

						if (rowIndex != -1) {
							messageModel.refreshRows(rowIndex, rowIndex);
						}
					}

					if (rootMessage == selectedMessage) {
						selectMessage(false, true);
					}

					appContext.notifyContactUpdate(r);

					WindowInterface window = findWindowForMessage(rootMessage);

					if (window != null) {
						((MessageDetailPanel) window.getDetailPanel()).updateFollowUpDisplay(rootMessage);
					}
				}
			}
		}, false);
	}

	/**
	 * Decides whether a message or list item is shown; any other object is rejected. Checks run in
	 * order: quick filter, category, then search criteria.
	 */
	public boolean matchesFilter(ApplicationInterface.ModuleType mID, Object o) {
		MessageData MessageData = null;

		if (o instanceof MessageData) {
			MessageData = (MessageData) o;
		} else if (o instanceof MessageListItem) {
			MessageData = ((MessageListItem) o).message;
		} else {
			return false;
		}

		// check quick filter
		if ((quickFilter != 1) &&
				!((quickFilter != 0) && (quickFilter != 2) && (quickFilter != 3)) &&
				MessageData.isFlagged()) {
			return false;
		}

		if ((quickFilter == 2) && !MessageData.isUnread()) {
			return false;
		}

		if ((quickFilter == 3) && MessageData.isUnread()) {
			return false;
		}

		if ((quickFilter == 4) && (MessageData.followUpFlag == 0)) {
			return false;
		}

		if ((quickFilter == 5) && !MessageData.isFlagged()) {
			return false;
		}

		// apply category filter
		String category = folderCacheManager.getSelectedItemName();

		if (!folderPanel2.isVisible() && (category != null)) {
			boolean cFound = false;

			for (String cTest : StringUtils.split(MessageData.categories, ',')) {
				if (category.equals(cTest)) {
					cFound = true;

					break;
				}
			}

			if (!cFound) {
				return false;
			}
		}

		// The inbox view accepts anything that passed the quick and category checks, ignoring
		// searches.
		if (currentFolder == inboxFolder) {
			return true;
		}

		// In advanced mode the text box does not start a simple search; with no criteria search
		// and no search text, everything passes.
		boolean advanced = searchPanel.advancedSearchToggle.isSelected();
		boolean searching = !advanced && (searchText.length() > 0);

		if (!hasActiveSearch() && !searching && (!advanced || (searchText.length() == 0))) {
			return true;
		}

		boolean result = false;

		synchronized (matchedIds) {
			long currentTime = System.currentTimeMillis();

			// When a change is pending and some search mode is on, search results are rebuilt, if
			// any search or text exists, and autoRefresh runs before testing. In simple search
			// mode this is skipped while includeNested is set.
			if (changePending &&
					(advanced || searching || (currentFolder.folderKeys != null) ||
					(quickFilter >= 6)) && (advanced || !includeNested)) {
				if (hasActiveSearch() || (searchText.length() > 0)) {
					loadFolderContents(currentFolder, searching, advanced);
				}

				autoRefresh(currentTime);
			}

			// In simple search with includeNested, only the text is matched. Otherwise a message
			// already found by messageStore passes, and matchesSearch checks the rest, told which
			// parts messageStore has not covered.
			if (searching) {
				if (includeNested) {
					result = matchesSearch(currentFolder, MessageData, false, false, true, true,
							searchText.toLowerCase());
				} else {
					result = messageStore.containsId(MessageData.getDBCode()) ||
							matchesSearch(currentFolder, MessageData, true, !messageStore.fromServer,
									!messageStore.serverMatched, !messageStore.cached, searchText.toLowerCase());
				}

				if (result == false) {
					return false;
				}
			}

			// Criteria searches require the message to be in the search folder's results, then, in
			// advanced or quickFilter 6+ mode, in the advanced filter's results as well.
			if (hasActiveSearch()) {
				result = true;

				if (currentFolder.folderKeys != null) {
					result = matchesSearchResult(currentFolder.folderKeys, MessageData);
				}

				if (result && (advanced || (quickFilter >= 6))) {
					result = matchesSearchResult(attachmentStore.getFilter(), MessageData);
				}
			}
		}

		return result;
	}

	/**
	 * Rebuilds cached search results under a wait cursor. It clears matchedIds, closedFolders and
	 * messageStore, picks the folders to search, fills the sets through applyCriteria and
	 * optionally runs a text search. The folders are a search folder's resolved folders, all inbox
	 * folders for the root view (unless root is also drafts), or else just fRoot.
	 */
	private void loadFolderContents(FolderNode fRoot, boolean searchDeleted, boolean useAdvancedFilter) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		matchedIds.clear();
		closedFolders.clear();
		messageStore.reset();

		MessageFilter advancedFilter = (useAdvancedFilter || (quickFilter >= 6)) ? attachmentStore.getFilter() : null;
		FolderNode[] folders = null;

		if (fRoot.folderKeys != null) {
			folders = fRoot.resolveFolders(folderNodes);
		} else if ((fRoot == rootFolder) && (rootFolder != draftsFolder)) {
			folders = getInboxFolders();
		} else {
			folders = new FolderNode[] { fRoot };
		}

		if (fRoot.folderKeys != null) {
			applyCriteria(fRoot, matchedIds, closedFolders, fRoot.folderKeys, folders, false);
		}

		// The last argument tells applyCriteria whether the search-folder criteria pass already
		// ran.
		if (advancedFilter != null) {
			applyCriteria(fRoot, matchedIds, closedFolders, advancedFilter, folders,
				(fRoot.folderKeys != null));
		}

		// The text is wrapped in % on both sides, so "inv" is sent as "%inv%"; the flag before it
		// is true only for texts of three or more characters.
		if (searchDeleted) {
			messageStore.searchMessages(fRoot.getData().getUserCode(),
				0, null, folders, null,
				(searchText.length() >= 3), true, true, false, "%" + searchText + "%");
		}

		// A null cursor makes the panel use its parent's cursor again.
		setCursor(null);
	}

	/**
	 * True when advanced mode has at least one rule, when quickFilter is 6 or more, or when the
	 * current folder is a search folder with folderKeys.
	 */
	private boolean hasActiveSearch() {
		return (searchPanel.advancedSearchToggle.isSelected() && !attachmentStore.getFilter().rules.isEmpty()) ||
				(quickFilter >= 6) || ((currentFolder != null) && (currentFolder.folderKeys != null));
	}

	/**
	 * Reports whether filtering can be skipped: always when no change is pending, otherwise when
	 * neither a criteria search nor simple search text is active.
	 */
	final boolean isFilterInactive() {
		if (!changePending) {
			return true;
		}

		boolean advanced = searchPanel.advancedSearchToggle.isSelected();
		boolean searching = !advanced && (searchText.length() > 0);

		if (!hasActiveSearch() && !searching && (!advanced || (searchText.length() == 0))) {
			return true;
		}

		return false;
	}

	/**
	 * Evaluates a filter's rules against one message. A type 2 rule passes only for DB codes in
	 * matchedIds and not in closedFolders, both filled by loadFolderContents; other rules go to
	 * FilterEvaluator. The loop can end early depending on matchAll; otherwise the last rule's
	 * result is returned, and a filter with no rules yields false.
	 */
	private boolean matchesSearchResult(MessageFilter r, MessageData MessageData) {
		boolean result = false;

		for (FilterRule fr : (ArrayList<FilterRule>) (ArrayList) r.rules) {
			if (fr.type == 2) {
				result = !closedFolders.contains(MessageData.getDBCode());

				if (result) {
					result = matchedIds.contains(MessageData.getDBCode());
				}
			} else {
				result = FilterEvaluator.matches(fr, MessageData, appContext.getAddressBookModule());
			}

			if (result && r.matchAll()) {
				return true;
			}

			if (!result && !r.matchAll()) {
				return false;
			}
		}

		return result;
	}

}
