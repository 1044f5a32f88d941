/*
 * Drives the mailbox screen: it turns menu and toolbar commands into message, folder, search and
 * view operations, and raises new-mail alerts. actionPerformed is the single entry point for
 * commands and sends each command string to a helper. Those helpers share the current selection
 * (selectedMessage, currentFolder, contextFolder) and the search state (searchText, busy).
 * markChanged and clearChangedIfStale guard a pending-change flag with a timestamp under
 * changeLock. Most operations end by calling selectFolder on currentFolder, which re-applies the
 * active filter and search text to the message list. Long work such as downloads, ticket claims
 * and syncs goes to background tasks, and the wait cursor is set before each one starts.
 */
package app.messenger.ui;

import app.contacts.AlertType;
import app.ClientContext;
import app.chat.prefs.FilterEditorPanel;
import app.chat.prefs.MessageColumnModel;
import app.prefs.QuickActionsPanel;
import client.session.ClientSession;
import client.themes.EmoticonTheme;
import com.uvc.AppContext;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserInfoData;
import com.uvc.gui.ComponentUtils;
import com.uvc.gui.DataFileChooser;
import com.uvc.gui.PopupMenuUtils;
import com.uvc.gui.dialogs.DialogButtons;
import com.uvc.gui.dialogs.PanelDialog;
import com.uvc.gui.dialogs.ProgressDialog;
import com.uvc.gui.tree.FolderTreeNode;
import com.uvc.model.MessageContent;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.PreferenceProperties;
import com.uvc.utils.StringUtils;
import editor.MenuEditorPanel;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionListener;

import shared.CategoryLinks;
import shared.FilterKind;
import shared.FilterRule;
import shared.FilterSelector;
import shared.MessageFilter;
import shared.SearchFolderDialog;
import shared.SearchViewsDialog;
import shared.UserPreferences;
import shared.ViewState;
import shared.store.FolderStore;
import shared.view.ContentFormatter;
import shared.view.MessageViewHost;

/**
 * The class listens to its own widgets: commands arrive through actionPerformed as ActionListener,
 * and key and list-selection events arrive through the other listener interfaces.
 */
public final class MailboxController extends AbstractPanelPluggableModule implements MessageViewHost,
		ModuleItemHandlerInterface, ActionListener, KeyListener, ListSelectionListener {
	/**
	 * Raw list of FolderNode. editSearchViews returns early when it is null, but
	 * openSearchFolderDialog iterates it without a null check, so it must be filled before a new
	 * search folder or a saved view is requested.
	 */
	ArrayList folderNodes;
	/**
	 * Starts empty, so a suffixed QuickActionsAction command finds no matching id and does nothing
	 * until this array is filled.
	 */
	MessageFilter[] flaggedSearches = new MessageFilter[0];
	/**
	 * Formats like "Mon, Jan 5": abbreviated weekday, abbreviated month and the day without
	 * padding.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d");
	MessageContentController contentController;
	UserPreferences userSettings;
	ClientSession session;
	UserInfoData currentUser;
	/**
	 * Starts true, and RefreshAction sets it back to true just before asking screenRefresher for a
	 * normal refresh.
	 */
	boolean needsRefresh = true;
	private EmoticonTheme accountService;
	CommandDispatcher commandDispatcher;
	AppContext appContext;
	SearchPanel searchPanel;
	ScreenRefresher screenRefresher;
	MailMessage selectedMessage;
	ClientContext clientContext;
	private boolean initialized = false;
	/**
	 * Set false by SearchAction0 and true by SearchAction1, which also re-applies the stored
	 * searchText.
	 */
	public boolean expandAll = false;
	/**
	 * Chosen by SearchAction2 (false) and SearchAction3 (true), each followed by a search from the
	 * search field.
	 */
	public boolean searchInSubfolders = false;
	FolderNode currentFolder;
	public FolderNode inboxFolder;
	public FolderNode previousFolder;
	public FolderNode rootFolder;
	public FolderNode draftsFolder;
	private FolderNode lastOpenedFolder;
	final LinkedList messageQueue = new LinkedList<>();
	final HashMap messageIndex = new HashMap<>();
	private ViewState viewState;
	MessageTable messageTable;
	private ContentFormatter contentFormatter;
	private boolean embeddedImagesShown;
	PreferenceProperties preferences;
	private FolderTree folderTree;
	FolderButtonBar folderListener;
	/**
	 * After setListStyle runs, this value is what ViewTypeAction stores under the
	 * MessageListViewStyle preference.
	 */
	int defaultFolderCode = 0;
	/**
	 * While true, setView returns at once, so view and filter changes are ignored.
	 */
	boolean markedRead = false;
	private FilterSelector attachmentStore;
	private MessageFilter defaultShortcut;
	/**
	 * Folder that the folder commands act on (DeleteAllAction, HideFromPanelAction, editing a
	 * search folder). Those branches treat null as "no folder" and skip their work, or create a
	 * new search folder instead.
	 */
	FolderNode contextFolder = null;
	AbstractButton headersButton;
	AbstractButton plainTextButton;
	AbstractButton showPlainButton;
	/**
	 * The MIME type is Java's JVM-local object-reference type, so a drag carries a reference to
	 * the object inside the same JVM rather than a transferable copy.
	 */
	static final DataFlavor DRAG_NODE_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref", "DragNode");
	/**
	 * Last search text applied, trimmed by updateSearchText. updateSearchText and runSearch
	 * compare against it to decide whether the filter has to be applied again.
	 */
	String searchText = "";
	/**
	 * Set true after a search that does not use the search field. The next search-field search
	 * then re-applies its text even when the text has not changed.
	 */
	private boolean busy = false;
	/**
	 * changePending and lastChangeTime are read and written together under changeLock, so a clear
	 * cannot slip in between a newer change's timestamp and its flag.
	 */
	private boolean changePending = false;
	private long lastChangeTime = System.currentTimeMillis();
	private final Object changeLock = new Object();
	MessageStore messageStore;
	JPanel contentPanel;
	private JPanel topPanel;
	private JPanel centerPanel;
	private JPanel bottomPanel;
	private JSplitPane contentSplit;

	/**
	 * Does nothing for an empty list. Otherwise every message, hidden ones included, goes to
	 * performMessageActionOnMessages, but only non-hidden messages are counted. An alert appears
	 * only when that count is above zero and the folder is the root, drafts or an IMAP inbox
	 * folder. Example: three messages with one hidden give count 2, so a NEWMESSAGES alert with
	 * the "You_have" text and 2 is shown. A single visible message gives a NEWEMAILMESSAGE alert
	 * with its sender and subject instead.
	 */
	public void notifyNewMessages(ArrayList messages, FolderNode folder) {
		MailMessage lastMessage = null;
		boolean enforceDutyPolicies = false;
		if (messages.size() > 0) {
			int count = 0;
			for (Iterator iterator = messages.iterator(); iterator.hasNext();) {
				MailMessage message = (MailMessage) iterator.next();
				if (message.isHidden()) {
					continue;
				}
				lastMessage = message;
				if (message.isUnread())
					enforceDutyPolicies = true;
				count++;
			}

			// A null folder maps to code 0, which is passed as both folder arguments. The message
			// action still runs, but the folder != null check below suppresses any alert.
			int folderCode = folder != null ? folder.getData().getFolderCode() : 0;
			performMessageActionOnMessages(1,
					(MailMessage[]) messages.toArray(new MailMessage[messages.size()]), session.getUserIDCode(),
					folderCode, folderCode, count, 0, 0);
			if (count > 0 && folder != null) {
				if (folder == rootFolder || folder == draftsFolder || folder.getData().isIMAPInboxFolder()) {
					if (count == 1 && lastMessage != null) {
						String sender = "";
						// The sender stays an empty string unless the message has its from-user
						// info set, so the alert may show no sender.
						if (lastMessage.isFromUserInfoSet()) {
							sender = lastMessage.getFrom()[0].toString(false);
						}
						clientContext.getStatusBar().showAlert(AlertType.NEWEMAILMESSAGE, sender, null,
								lastMessage.getSubject(), ComponentUtils.getFrameForComponent(this),
								createOpenTask(lastMessage));
					} else
						clientContext.getStatusBar().showAlert(AlertType.NEWMESSAGES, "", null,
								LocaleUtils.getString("Resources/Messenger/LocaleInfo", "You_have") + ' '
										+ Integer.toString(count),
								ComponentUtils.getFrameForComponent(this), null);
					// Event 11 is raised only when at least one visible message is unread, and
					// only on the alert path above.
					if (enforceDutyPolicies) {
						appContext.notifyEvent(11);
					}
				}
			}
		}
	}

	/**
	 * Captures the message, so clicking the alert later opens that message even if the selection
	 * has changed since.
	 */
	private Runnable createOpenTask(MailMessage message) {
		return () -> openMessage(message);
	}

	/**
	 * A null command is ignored. Most literal commands are matched with ==, so the sender must
	 * pass the identical String instance. Prefixed commands are matched with startsWith and then
	 * equals on the suffix. Exact branches are tested first, so the bare "FollowUpAction" opens
	 * the properties dialog, while "FollowUpAction0" and its siblings fall through to the due-date
	 * branch further down.
	 */
	@Override
	public void actionPerformed(ActionEvent av) {
		String command = av.getActionCommand();
		if (command == null) {
			return;
		}
		if (command == "FindToggleButtonAction")
			searchPanel.advancedSearchToggle.doClick();
		else if (command == "EditAction")
			openMessage(selectedMessage);
		else if (command == "DeleteAction")
			deleteSelectedMessages();
		else if (command == "ResendAction")
			editSelectedMessage();
		else if (command == "ReplyAction")
			showSelectedMessage(false);
		else if (command == "ReplyAllAction")
			showSelectedMessage(true);
		else if (command == "ReplyTemplateAction")
			promptForRecipients(selectedMessage);
		else if (command == "NewAction") {
			resetNavigation(av);
		} else if (command == "ForwardAction") {
			openSelectedMessage();
		} else if (command == "ForwardAsAttachmentAction") {
			sendAsEmailAttachments(getSelectedMessages());
		} else if (command == "ViewDetailsAction") {
			// With no selection, an empty message or command code 120 or 7, a dialog titled "UVC"
			// with empty text is shown in place of the message details.
			if (selectedMessage == null || selectedMessage.isEmptyMessage() || selectedMessage.getCmd() == 120
					|| selectedMessage.getCmd() == 7) {
				showInputDialog(ComponentUtils.getFrameForComponent(this), "UVC", "", false, null);
				return;
			}

			showInputDialog(ComponentUtils.getFrameForComponent(this), selectedMessage.getSubject(),
					selectedMessage.getMessageString(0), false, null);
		} else if (command == "MoveAction" || command == "CopyAction") {
			// Move and copy share one call, and the last argument is true only for CopyAction.
			transferMessages(getSelectedMessages(), currentFolder, ComponentUtils.getFrameForComponent(this),
					appContext.getDesktopExtensions().getGlassPaneParent(this), command == "CopyAction");
		} else if (command == "FollowUpAction") {
			showPropertiesDialog(selectedMessage, ComponentUtils.getFrameForComponent(this),
					appContext.getDesktopExtensions().getGlassPaneParent(this));
		} else if (command == "CategoryAction") {
			showCategoryPicker(getSelectedMessages(), ComponentUtils.getFrameForComponent(this),
					appContext.getDesktopExtensions().getGlassPaneParent(this));
		} else if (command.startsWith("CategoryTypeAction")) {
			// The text after the prefix is the category name. "CategoryTypeActionWork" adds
			// category "Work" to every selected message.
			applyCategory(getSelectedMessages(), command.substring("CategoryTypeAction".length()), true);
		} else if (command == "EditMenuAction") {
			showEditMenu();
		} else if (command == "SyncMessagesAction") {
			// Receiving runs before sending. ReceiveAllAction and SendAllAction each run only one
			// of the two steps.
			refreshAccountMessages(true);
			loadOutboxMessages(true);
		} else if (command == "ReceiveAllAction") {
			refreshAccountMessages(true);
		} else if (command == "SendAllAction") {
			loadOutboxMessages(true);
		} else if (command == "PreviousAction") {
			goToPreviousMessage(av);
		} else if (command == "NextAction") {
			goToNextMessage(av);
		} else if (command == "MarkReadAction") {
			searchReceived(true);
		} else if (command == "MarkUnreadAction") {
			searchReceived(false);
		} else if (command == "MarkJunkAction") {
			searchSent(true);
		} else if (command == "MarkNotJunkAction") {
			searchSent(false);
		} else if (command == "HistoryAction") {
			openComposeWindow(av);
		} else if (command == "PrintAction") {
			printMessage(av);
		} else if (command == "NewSearchFolderAction") {
			openSearchFolderDialog(true, true);
		} else if (command == "EditSearchFoldersViewsAction")
			editSearchViews();
		else if (command == "NewFolderAction")
			showFolderDialog(true);
		else if (command == "EditFolderAction")
			showFolderDialog(false);
		else if (command == "DeleteFolderAction")
			confirmDeleteFolder();
		else if (command == "DeleteAllAction") {
			// Only acts when the context folder is a deleted-items folder. The warning text has %1
			// replaced by the folder's name, and the answer is handled by a MessageCommandHandler
			// bound to that folder.
			if (contextFolder != null && isDeletedFolder(contextFolder)) {
				int defaultOption = 0;
				ComponentUtils.showConfirmDialog(ComponentUtils
						.getFrameForComponent(this), StringUtils.replace(
						LocaleUtils.getString("Resources/Messenger/LocaleInfo",
								"EmptyTrashWarning"), "%1", contextFolder
								.toString()), LocaleUtils.getString(
						"Resources/MainPackage/LocaleInfo", "Info"), defaultOption, 3,
						25, new MessageCommandHandler(this, contextFolder),
						true);
			}
		} else if (command == "HideFromPanelAction") {
			// Skipped for folder code 0. Bit 128 is ORed into the folder's flags and saved with a
			// wait cursor showing. The rollover button is removed from the bar only when the save
			// reports success.
			if (contextFolder != null && contextFolder.getData().getFolderCode() != 0) {
				contextFolder.getData().setBitflags(contextFolder.getData().getBitflags() | 128);
				setCursor(Cursor.getPredefinedCursor(3));
				boolean saved = FolderStore.saveFolder(session, contextFolder.getData(), false, true);
				setCursor(null);
				if (saved)
					folderListener.removeFolderButton(folderListener.rolloverButton);
			}
		} else if (command == "EditGroupAction")
			editGroup(ComponentUtils.getFrameForComponent(this));
		else if (command == "RefreshAction") {
			needsRefresh = true;
			screenRefresher.refreshScreen(RefreshScreenInterface.RefreshType.NORMAL, null);
		} else if (command == "SetupProfilesAction") {
			clientContext.showPreferences(av);
		} else if (command == "FindAction") {
			runSearch(false);
		} else if (command == "QuickFindAction`") {
			runSearch(true);
		} else if (command == "SaveAction") {
			openSearchFolderDialog(false, true);
		} else if (command == "BlockRemoteImagesAction ") {
			contentController.reset(selectedMessage);
			selectMessage(false, true);
		} else if (command == "ShowAllAction") {
			// Needs a selected message with at least one sender, because getFrom()[0] is read with
			// no check.
			scheduleRecipientSync(selectedMessage.getFrom()[0].getEmailAddress());
			contentController.reset(selectedMessage);
			selectMessage(false, true);
		} else if (command == "ShowAutoAction" || command == "ShowPlainAction" || command == "ShowAllHeadersAction") {
			// When the command comes from a menu item, the menu item's checked state is copied
			// onto the matching toolbar button. The preferences below are then read from the
			// buttons, so both controls stay in step.
			if (av.getSource() instanceof JMenuItem) {
				if (command == "ShowAutoAction")
					plainTextButton.setSelected(searchPanel.showHtmlItem.isSelected());
				else if (command == "ShowPlainAction")
					showPlainButton.setSelected(searchPanel.showPlainItem.isSelected());
				else if (command == "ShowAllHeadersAction")
					headersButton.setSelected(searchPanel.showAllHeadersItem.isSelected());
			}
			// Stored as 1 for selected and 0 otherwise. Re-selecting the message then redraws it
			// with the new settings.
			preferences.setInt(null, "MessageViewTextType", showPlainButton.isSelected() ? 1 : 0);
			preferences.setInt(null, "MessageViewTextHeaders", headersButton.isSelected() ? 1 : 0);
			selectMessage(false, true);
		} else if (command == "ShowDetailPaneAction")
			getTree().setDetailPaneVisible(!getTree().isDetailPaneVisible(), false);
		else if (command == "DetailPaneLocationAction") {
			if (searchPanel.rightPaneItem.isSelected())
				getTree().setDetailPaneLocation(1);
			else
				getTree().setDetailPaneLocation(0);
		} else if (command == "SaveAsAction") {
			saveMessages(getSelectedMessages(), this);
		} else if (command == "CreateFilterFromEmailAction") {
			if (selectedMessage == null)
				return;
			String handle = selectedMessage.getHandle();
			if (handle != null && handle.length() > 0)
				createFilterFromEmail(handle);
		} else if (command == "ApproveButtonAction" || command == "DeclineButtonAction")
			respondToReceiptRequest(selectedMessage, command == "ApproveButtonAction");
		else if (command == "LinksAction") {
			openContactLink(selectedMessage, "NewContactLinkTaskAction", true, false);
		} else if (command == "ExpandAllAction") {
			// Fixed divider position of 230 pixels. CloseAction restores the default, which needs
			// contentSplit to be a FolderPanelLayout, or the cast throws.
			contentSplit.setDividerLocation(230);
		} else if (command == "CloseAction") {
			contentSplit.setDividerLocation(((FolderPanelLayout) contentSplit).getDefaultDividerLocation());
		} else if (command == "ContactAction") {
			showContactPicker(getSelectedMessages(), ComponentUtils.getFrameForComponent(this),
					appContext.getDesktopExtensions().getGlassPaneParent(this));
		} else if (command == "ClaimTicketAction") {
			claimTicket();
		} else if (command == "ShowEmbeddedImagesAction") {
			embeddedImagesShown = true;
			updateAttachments(findAccountForMessage(selectedMessage, true));
			updateAttachmentVisibility();
		} else if (command.startsWith("QuickActionsAction")) {
			// The bare command opens the quick-actions preferences. "QuickActionsAction42" parses
			// 42 and runs the actions of the first filter in flaggedSearches whose id is 42 on the
			// selected messages. If no filter matches, nothing happens.
			if (command == "QuickActionsAction")
				showViewPreferences();
			else {
				int filterId = NumberUtils.parseInt(command.substring("QuickActionsAction".length()), 0);
				for (MessageFilter filter : flaggedSearches) {
					if (filter.id == filterId) {
						runRuleActions(filter, getSelectedMessages(), currentFolder, true, null);
						return;
					}
				}
			}
		} else if (command.startsWith("ViewTypeAction")) {
			// Only suffixes 0 and 1 are checked exactly, so any other suffix selects style 2.
			if (command.equals("ViewTypeAction0"))
				setListStyle(0, false);
			else if (command.equals("ViewTypeAction1"))
				setListStyle(1, false);
			else
				setListStyle(2, false);
			preferences.setInt(null, "MessageListViewStyle", defaultFolderCode);

		} else if (command.startsWith("SyncAccountAction")) {
			// Integer.parseInt throws NumberFormatException if the suffix is not a number. A
			// background sync starts only when the account is found and reports itself syncable.
			int accountCode = Integer.parseInt(command.substring("SyncAccountAction".length()));
			MessageContent account = findAccountByCode(accountCode, false);
			if (account != null)
				if (account.isSyncable())
					commandDispatcher.startBackgroundSync(account, null, true, false);
		} else if (command.startsWith("SearchAction")) {
			// SearchAction0 leaves the inbox view and returns to previousFolder, then selects the
			// current folder in the tree. It does this only while the inbox folder is current.
			if (command.equals("SearchAction0")) {
				expandAll = false;
				if (currentFolder == inboxFolder) {
					selectFolder(previousFolder);
					folderTree.selectNode(currentFolder);
				}
			} else if (command.equals("SearchAction1")) {
				expandAll = true;
				applySearchFilter(searchText, true);
			} else if (command.equals("SearchAction2")) {
				searchInSubfolders = false;
				runSearch(true);
			} else if (command.equals("SearchAction3")) {
				searchInSubfolders = true;
				runSearch(true);
			}
		} else if (command.startsWith("FollowUpAction")) {
			// Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH, so the due date starts
			// at midnight today with the time of day dropped. Suffix 0 adds one day, 1 adds two
			// and 2 adds seven, and any other suffix leaves today. Example: FollowUpAction2 on a
			// Friday afternoon gives midnight the next Friday.
			Calendar now = Calendar.getInstance();
			Calendar dueDate = new GregorianCalendar(now.get(1), now.get(2), now.get(5));
			if (command.equals("FollowUpAction0"))
				dueDate.add(5, 1);
			else if (command.equals("FollowUpAction1"))
				dueDate.add(5, 2);
			else if (command.equals("FollowUpAction2"))
				dueDate.add(5, 7);
			updateContactDate(selectedMessage, 1, dueDate.getTime());
		} else if (command.startsWith("GetMessageBodyPeriodAction")) {
			String period = command.substring("GetMessageBodyPeriodAction".length());
			// Runs only with local caching enabled or for a period starting with "AllIMAP". The
			// bar's range is 0 to 200 and becomes indeterminate for "AllIMAPInFolder". The
			// SearchTask is queued before show(), so the work is already scheduled when the dialog
			// appears.
			if (session.isLocalCachingEnabled() || period.startsWith("AllIMAP")) {
				ComponentUtils.getFrameForComponent(this).setCursor(Cursor.getPredefinedCursor(3));
				ProgressDialog progress = new ProgressDialog(
						ComponentUtils.getFrameForComponent(this), true,
						period.equals("AllIMAPInFolder")
								? LocaleUtils.getString("Resources/Messenger/LocaleInfo", "DownloadIMAPMessagesInFolder")
								: LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Download_Messages_for_Offline"),
						0, 200);
				progress.setMessage(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Downloading") + "...", true);
				progress.getProgressBar().setIndeterminate(period.equals("AllIMAPInFolder"));
				appContext.getThreadPool().invokeInBackground(new SearchTask(this, period, progress));
				progress.show();
			}
		} else if (command.startsWith("EditAccountAction")) {
			// Same parsing rule as SyncAccountAction: a suffix that is not a number throws.
			int accountCode = Integer.parseInt(command.substring("EditAccountAction".length()));
			showAddContactDialog(ComponentUtils.getFrameForComponent(this), accountCode);
		}
	}

	/**
	 * Returns when nothing is selected or flag bit 2 is already set. The button is disabled and
	 * the wait cursor set before the task starts, and the task gets the message as it was at the
	 * click, through a local variable.
	 */
	private void claimTicket() {
		if (selectedMessage == null || (selectedMessage.flags & 2) > 0)
			return;
		searchPanel.claimTicketButton.setEnabled(false);
		setCursor(Cursor.getPredefinedCursor(3));
		MailMessage message = selectedMessage;
		session.invokeInBackground(new ContactLinkTask(this, message));
	}

	private void showViewPreferences() {
		PluggablePanelInterface[] panels = { new QuickActionsPanel(appContext,
				this) };
		appContext.showPreferenceDialog(
				ComponentUtils.getFrameForComponent(this), panels, null);
	}

	/**
	 * With editViews true, it only opens the views dialog. Otherwise a given filter replaces the
	 * current one. A null filter restores defaultShortcut, but only when another filter is active,
	 * so an unchanged view does not mark a change. Both paths then re-select the current folder.
	 */
	void setView(MessageFilter filter, boolean editViews) {
		if (markedRead)
			return;
		messageTable.requestFocus();
		if (editViews)
			editSearchViews();
		else {
			if (filter != null) {
				attachmentStore.setFilter(new MessageFilter(filter));
				markChanged();
			} else if (attachmentStore.getFilter() != defaultShortcut) {
				attachmentStore.setFilter(defaultShortcut);
				markChanged();
			}
			selectFolder(currentFolder, true, false, false);
		}
	}

	/**
	 * Each message is updated on its own because each has its own link string. Adding "Work" to a
	 * message whose links lack it passes an updated string for that message alone.
	 */
	void applyCategory(MailMessage[] messages, String category, boolean add) {
		for (int i = 0; i < messages.length; i++) {
			String links = messages[i].getCategoryLinks();
			if (!add)
				links = CategoryLinks.removeCategory(links, category);
			else
				links = CategoryLinks.addCategory(links, category);
			addLinkToContacts(new MailMessage[] { messages[i] }, links, 150);
		}
	}

	/**
	 * The second element of the split address becomes both the rule's name and the value of its
	 * one condition. The filter has id 0 and empty action and exception lists, and it opens in the
	 * rule editor.
	 */
	void createFilterFromEmail(String address) {
		String[] strings = MessageRecipientData.splitNameEmail(address);
		MessageFilter filter = new MessageFilter(0, strings[1], FilterKind.RULE, null, 0, 0, true);
		filter.actions = new ArrayList();
		filter.exceptions = new ArrayList();
		filter.conditions.add(new FilterRule(0, 0, 1, null, 0, strings[1]));

		FilterEditorPanel panel = new FilterEditorPanel(this, filter, true, appContext);
		PanelDialog dialog = new PanelDialog(ComponentUtils.getFrameForComponent(this), false, panel,
				LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Rules_and_Filters"), null,
				DialogButtons.STANDARD);
		PopupMenuUtils.prepare(dialog, true, true);
		dialog.open(appContext.getDesktopExtensions().getGlassPaneParent(this), false);
	}

	/**
	 * The timestamp and the flag are set together, so clearChangedIfStale can tell whether another
	 * change arrived after the moment it was given.
	 */
	public void markChanged() {
		synchronized (changeLock) {
			lastChangeTime = System.currentTimeMillis();
			changePending = true;
		}
	}

	// Keeps the pending flag when a newer change came in after the given time.
	private void clearChangedIfStale(long time) {
		// Example: a change marked at time 100 and a clear for time 90 keep the flag, while a
		// clear for time 100 or later resets it.
		synchronized (changeLock) {
			if (time < lastChangeTime)
				return;
			changePending = false;
		}
	}

	/**
	 * In advanced search mode it returns without changing anything. Otherwise the trimmed field
	 * text counts as new when it differs from searchText or busy is set. Example: the field "  foo
	 * " against the stored "foo" is no change unless busy is true.
	 */
	private void updateSearchText() {
		boolean advancedSearch = searchPanel.advancedSearchToggle.isSelected();
		if (advancedSearch) {
			return;
		}
		String searchText = (!advancedSearch ? searchPanel.searchField.getText().trim() : "");
		if (!searchText.equals(this.searchText) || this.busy) {
			this.searchText = searchText;
			this.busy = false;
			markChanged();
		}
	}

	/**
	 * Re-selects the current folder only while no change is pending.
	 */
	void refreshIfChanged() {
		if (!this.changePending) {
			selectFolder(this.currentFolder, true, true, false);
		}
	}

	/**
	 * While the store is searching or recipients are being fetched, a search-field search only
	 * shows the field's busy indicator. A search without the field clears the text filter, sets
	 * busy and forces a filter update. A field search with unchanged text and busy clear returns
	 * when the text is empty, and otherwise just re-selects the folder. New text is applied and
	 * clears busy.
	 */
	private void runSearch(boolean useSearchField) {
		if (useSearchField && (messageStore.searching || getMessageModel().fetchingRecipients)) {
			searchPanel.searchField.indicateBusy();
			return;
		}
		String text = useSearchField ? searchPanel.searchField.getText() : "";
		if (!useSearchField) {
			applySearchFilter("", false);
			busy = true;
			markChanged();
			attachmentStore.update(true);
		} else if (text.equals(searchText) && !busy) {
			if (text.length() == 0)
				return;
		} else {
			applySearchFilter(text, useSearchField);
			busy = false;
			markChanged();
		}
		selectFolder(currentFolder, true, false, false);
	}

	private void showEditMenu() {
		PluggablePanelInterface[] panels = { new MenuEditorPanel(appContext, userSettings, null) };
		appContext.showPreferenceDialog(ComponentUtils.getFrameForComponent(this), panels, null);
	}

	/**
	 * Needs currentFolder to be set. The selector has the form userCode_type_folderCode, so user
	 * 5, type 2 and folder 17 give "5_2_17".
	 */
	private void editSearchViews() {
		if (folderNodes == null) {
			return;
		}
		ArrayList folders = new ArrayList();
		for (FolderNode node : (ArrayList<FolderNode>) folderNodes) {
			folders.add(node.getData());
		}
		GroupFolderData[] groupFolderData = (GroupFolderData[]) folders.toArray(new GroupFolderData[folders.size()]);
		String folderSelector = (new StringBuilder()).append(currentFolder.getData().getUserCode()).append("_")
				.append(currentFolder.getData().getType()).append("_").append(currentFolder.getData().getFolderCode())
				.toString();
		FolderTreeNode treeNode = new FolderTreeNode("Users");
		FolderTreeBuilder.buildTree(currentUser.getUserCode(), groupFolderData, treeNode, getVisibleAccounts(),
				FolderNode.getIcon(getClass(), 100, false));
		SearchViewsDialog dialog = new SearchViewsDialog(ComponentUtils.getFrameForComponent(this), false,
				new MessageColumnModel(this, true, appContext), FilterKind.SEARCH,
				folderSelector, groupFolderData, treeNode, this, appContext);
		dialog.open(appContext.getDesktopExtensions().getGlassPaneParent(this), false);
	}

	/**
	 * Offers only folders owned by the signed-in user. A new search folder is made when createNew
	 * is set or no context folder exists, and it is pointed at the current folder only if the user
	 * owns that folder. Otherwise the context folder's keys seed the filter.
	 */
	private void openSearchFolderDialog(boolean searchFolder, boolean createNew) {
		ArrayList folders = new ArrayList();
		for (FolderNode node : (ArrayList<FolderNode>) folderNodes) {
			if (node.getData().getUserCode() != session.getUserIDCode())
				continue;
			folders.add(node.getData());
		}

		GroupFolderData[] folderData = (GroupFolderData[]) folders
				.toArray(new GroupFolderData[folders.size()]);
		MessageFilter filter = null;
		if (searchFolder) {
			if (createNew || contextFolder == null) {
				filter = new MessageFilter(0,
						LocaleUtils.getString("Resources/LocaleInfo",
								"New_Search_Folder"), FilterKind.SEARCH,
						null, 0, 3, true);
				if (currentFolder != null && currentFolder.getData().getUserCode() == session.getUserIDCode())
					filter.folderKey = (currentFolder.getData().getUserCode() + "_" + currentFolder.getData().getType()
							+ "_" + currentFolder.getData().getFolderCode());
			} else
				filter = new MessageFilter(contextFolder.folderKeys);

		} else {
			// The selector is updated before its filter is read, so the saved view reflects the
			// latest search state. An id of 0 marks an unsaved view, which gets the default name.
			attachmentStore.update(true);
			filter = new MessageFilter(attachmentStore.getFilter());
			if (filter.id == 0) {
				filter.name = LocaleUtils.getString("Resources/LocaleInfo",
						"New_Search_View");
				if (currentFolder != null && currentFolder.getData().getUserCode() == session.getUserIDCode())
					filter.folderKey = (currentFolder.getData().getUserCode()
							+ "_" + currentFolder.getData().getType() + "_" + currentFolder.getData().getFolderCode());
			}
		}
		FolderTreeNode treeNode = new FolderTreeNode("Users");
		FolderTreeBuilder.buildTree(currentUser.getUserCode(),
				folderData, treeNode, getVisibleAccounts(),
				FolderNode.getIcon(getClass(), 100, false));
		SearchFolderDialog dialog = new SearchFolderDialog(ComponentUtils
				.getFrameForComponent(this), false, filter,
				new MessageColumnModel(this, true, appContext),
				folderData, treeNode, this, appContext);
		dialog.open(appContext.getDesktopExtensions()
				.getGlassPaneParent(this), false);
	}

	/**
	 * The chooser comes from getInstance. A MessageCommandHandler built with mode 1 and the
	 * messages listens for the chooser's action, so the messages are kept until a file is chosen.
	 */
	void saveMessages(MailMessage[] messages, Component component) {
		DataFileChooser chooser = DataFileChooser.getInstance(component, false);
		chooser.addActionListener(new MessageCommandHandler(this,
				1, messages));
		chooser.showUVCSaveDialog(appContext.getDesktopExtensions()
				.getGlassPaneParent(component), true);
	}
}
