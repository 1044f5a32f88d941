/*
 * Synchronizes one mail account's messages, and for IMAP accounts its folder list, on a background
 * thread. run() picks one of two routes. When the computer is shared or a proxy is enabled, it
 * sends an encrypted request to the realtime server and waits for replies. Otherwise it reads
 * messages straight from the mail server through a MailFetchSession. Saved or fetched messages
 * collect in addedMessages, which applyAddedMessages places into folder nodes and finishBatch
 * moves into receivedMessages. runSwingUpdate then applies everything to the folder tree and
 * releases the registry lock. errorCode, errorMessage and errorCount are shared by every step and
 * read at the end for the status bar.
 */
package app.messenger;

import app.mail.ops.EmailAccountCache;
import app.mail.ops.MessageResultSet;
import app.messenger.ui.EmailSyncManager;
import app.messenger.ui.FolderNode;
import app.messenger.ui.MailboxController;
import app.messenger.ui.MessageData;
import app.messenger.ui.MessageRow;

import com.uvc.AppContext;
import com.uvc.core.ApplicationInterface;
import com.uvc.data.GroupFolderData;
import com.uvc.database.DatabaseUtils;
import com.uvc.database.ResultSetInterface;
import com.uvc.mail.FetchResult;
import com.uvc.mail.FolderStatus;
import com.uvc.mail.SyncConnection;
import com.uvc.mail.MailFetchSession;
import com.uvc.mail.MessageContent;
import com.uvc.mail.ProtocolFactory;
import com.uvc.mail.ServerMessageEntry;
import com.uvc.records.TableRecord;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.StatusBarInterface;
import com.uvc.gui.BackgroundTask;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.TimeSpan;
import com.uvc.utils.UVCLogger;

import common.StorageQuota;
import crypto.cipher.MessageCipher;

import fetch.FetchRequest;
import fetch.service.MessageFetcher;

import common.FilterType;
import common.UserPreferences;
import messaging.store.MailItemStore;
import core.attachments.MessageAttachment;
import common.groups.GroupPermissionQuery;
import shared.query.MailIdQuery;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.SwingUtilities;

/**
 * The account, folder and modifiedTime fields used throughout are not declared here and come from
 * FolderKey; super.folder is the folder handed to the constructor, possibly replaced by
 * selectInboxFolder.
 */
final public class MessageSyncTask
extends FolderKey
implements BackgroundTask
{
	final AppContext messenger;
	final MailboxController folderManager;
	final EmailSyncManager syncRegistry;
	final GlobalPoolInterface userAccount;
	private final UserPreferences userPreferences;
	private final ProtocolFactory protocolFactory;	
	private final boolean fullSync;
	private final boolean allowRetry;	
	
	/**
	 * Index of the account in the folder manager; 10 is added to it to pick the status bar slot,
	 * so an account at index 2 reports in slot 12.
	 */
	int statusSlot = -1;
	
	/**
	 * Set at the start of run() and syncMessages; when true the task talks to the realtime server
	 * instead of opening its own mail session.
	 */
	boolean sharedComputer = false;
	
	/**
	 * Volatile because cancel() can be called through progressCallback while the retrieval loop in
	 * syncFolderMessages reads the flag on the worker thread.
	 */
	private volatile boolean cancelled = false;	
	/**
	 * True only when this task added currentFolder's code to syncRegistry.inProgressFolderCodes;
	 * it is sent to the server as 1 or 0 and passed to prepareFetch.
	 */
	private boolean folderLocked = false;
	
	private final ArrayList pendingFolders; 
	
	/**
	 * Filled by syncFolderList with folder objects or by sendListCommand with folder codes as
	 * strings; any entry makes acquireSyncSlot reload the folders and end the run.
	 */
	private final ArrayList newFolders = new ArrayList(); 
	private final ArrayList staleFolders = new ArrayList(); 
	/**
	 * Messages saved or fetched in the current batch; finishBatch moves them into receivedMessages
	 * and clears this list, so its size counts one batch only.
	 */
	private final ArrayList addedMessages = new ArrayList();	
	private final ArrayList receivedMessages = new ArrayList();
	private final CancelSyncAction progressCallback = new CancelSyncAction(this);
	/**
	 * deletedUids is only counted for runUpdateProcedure; newUids holds the session's error
	 * entries from fm.getErrors(), each adding to errorCount.
	 */
	private ArrayList deletedUids = new ArrayList();
	private ArrayList newUids = new ArrayList();
	
	/**
	 * An empty string means no error; several methods test length()>0 before reporting, and
	 * runSwingUpdate shows a warning when it is non-empty.
	 */
	private String errorMessage = ""; 
	/**
	 * 1 marks a general failure; 5 (too little item space) and 6 (too little file store space)
	 * also trigger the quota warning and add the message text to the status bar.
	 */
	private int errorCode = 0;
	/**
	 * Failed saves plus the session's error entries; together with newUids it stops retrieval at
	 * 200.
	 */
	private int errorCount = 0;
	private long bytesTransferred = 0;
	private long bytesSaved = 0;
	private boolean attachmentsStored = false;
	/**
	 * Rows for the root folder that pass the active filter, or all rows when no filter is active;
	 * finishBatch hands them to the message store's pending items.
	 */
	private final ArrayList pendingUpdates = new ArrayList(); 
	/**
	 * Folder nodes whose message count changed in applyAddedMessages; each is updated once and the
	 * list is cleared by finishBatch.
	 */
	private final ArrayList changedFolders = new ArrayList(1);
	
	
	/**
	 * Folder being synchronized; it stays null for a POP3 account and for an IMAP account whose
	 * inbox node cannot be found.
	 */
	GroupFolderData currentFolder;
	/**
	 * Folder that saved messages are placed in; when null, a placeholder inbox record with code 0
	 * is used instead.
	 */
	private GroupFolderData targetFolder;
	private SyncConnection folderSyncState;
	/**
	 * Messages removed on the server (externallyDeleted) or whose flags changed there
	 * (flagChanges), applied to the tree only in runSwingUpdate.
	 */
	private final ArrayList externallyDeleted = new ArrayList();
	private final ArrayList flagChanges = new ArrayList();
	/**
	 * Passed to message.save and cleared after the first successful save of this task.
	 */
	private boolean firstSave = true; 
	/**
	 * Time the message sync began; applyAddedMessages compares it with a node's last load time to
	 * avoid adding a message twice.
	 */
	long lastSyncTime = 0L;
    
		
	public MessageSyncTask(AppContext messenger, MailboxController folderManager, EmailSyncManager syncRegistry,
	                       ArrayList folders, MessageContent emailAccount, GroupFolderData selectedFolder, boolean recvSend, boolean fullSync)
	{
		super(emailAccount, selectedFolder);
		
		this.messenger = messenger;
		this.folderManager = folderManager;
		this.syncRegistry = syncRegistry;
		this.pendingFolders = folders;
		this.allowRetry = recvSend;
		this.fullSync = fullSync;
		this.userAccount = this.messenger.getGlobalPool();
		this.protocolFactory = this.messenger.getProtocolFactory();
		// The folder selected in the UI wins over selectedFolder; selectInboxFolder may replace
		// both for IMAP accounts.
		this.targetFolder = folderManager.getSelectedFolder()!=null ? folderManager.getSelectedFolder().getData() : selectedFolder;
		this.userPreferences = (UserPreferences)messenger.getUserPreferenceData();
		// Looked up once here, so the status slot follows the account's position at construction
		// time.
		this.statusSlot = folderManager.indexOfAccount(emailAccount);
	}	

	
	public void cancel() { this.cancelled = true; }
	public boolean isCancelled() { return this.cancelled; }
		
		
	public void syncInBackground(boolean syncNow, int retryCount)
	{
		// The sync work runs through an ImapSyncTask on the application's thread pool, not on the
		// caller's thread.
		messenger.getThreadPool().invokeInBackground(new ImapSyncTask(this, syncNow, retryCount));
	}
	
	
	// Returns true when the folder list was synchronized recently or nothing changed; waits for
	// another task that is already synchronizing the folders of this account.
	private boolean acquireSyncSlot()
	{
		// The recent-sync test runs before taking the lock and again after each wake-up, so a task
		// that waited can skip a list just refreshed by the other task.
		if (account.lastFolderSync!=null && TimeSpan.difference(10,account.lastFolderSync,Calendar.getInstance().getTime())<2)
			return true;
		
		synchronized(account.folderSyncLock)
		{
			while(account.folderSyncRunning)
			{
				// A wait that ends without a signal after 30000 returns false, and run() then
				// stops without syncing messages.
				if (!account.folderSyncLock.waitFor(30000))
					return false;
				else if (account.lastFolderSync!=null && TimeSpan.difference(10,account.lastFolderSync,Calendar.getInstance().getTime())<2)
					return true;
			}

			// Claiming the flag and resetting the signal inside the lock makes later callers block
			// until the finally block signals.
			account.folderSyncRunning = true;
			account.folderSyncLock.setSignaled(false);
		}
		
		try {
			SendRecvSummaryPanel.removeFolder(account, null); 
			SendRecvSummaryPanel.addMessage(account,null,
			                                LocaleUtils.getTimeFormat().format(Calendar.getInstance().getTime())+": "+LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Synchronizing_folders"),
			                                null, false, false, false);			

			// A shared computer asks the server for the list with command 310; otherwise the IMAP
			// folder list is read directly.
			if (sharedComputer) sendListCommand();
			else syncFolderList();
		}
		finally
		{
			SendRecvSummaryPanel.addMessage(account,null,
						                    LocaleUtils.getString("Resources/Messenger/LocaleInfo","FolderSyncCompleted")+'\n',
						                    null, false, false, true);

			// Cleared and signaled in finally so a failure while listing does not leave other
			// tasks waiting until their 30000 wait runs out.
			account.folderSyncRunning = false;

			account.folderSyncLock.signal();
		}
		
		// New folders reload groups, preferences and the folder tree, and the false result makes
		// run() stop before any message sync.
		if (newFolders.size()>0) {
			
			GroupPermissionQuery.refreshGroups(userAccount,userAccount.getUserIDCode());
			userPreferences.reloadFolders();
			
			folderManager.reloadFolders();
			return false;
		}
		
		return true;
	}
	
	
	final GroupFolderData findInboxFolder()
	{
		// Returns the first folder node of the account marked as the IMAP inbox, or null when
		// there is none.
		for(FolderNode node: folderManager.getFolderPanelsForAccount(account))
			if (node.getData().isIMAPInboxFolder())
				return node.getData();
		return null;
	}
	
	
	final void selectInboxFolder()
	{
		// POP3 accounts keep currentFolder null, which later skips the per-folder steps.
		if (!account.isImap())
			return;
		
		if (super.folder==null) {
			
			super.folder = this.findInboxFolder();
			if (super.folder==null) {
				SendRecvSummaryPanel.addMessage(account, null, "Failed to find imap folders", null, false, true, true);
				return;
			}
		}
		
		// Both fields point at the same folder, overriding the target chosen in the constructor.
		currentFolder = targetFolder = 
		      super.folder;
	}
	
	
	@Override
	public void run()
	{
		sharedComputer = userPreferences.isSharedComputer() || account.isProxyEnabled();
	
		
		if (account.isImap())
		{
			// A false result means either the folder list changed or waiting for another task
			// timed out.
			if (!acquireSyncSlot())
				return;
			
			selectInboxFolder();
			
			// The registry set is shared by all sync tasks; a folder already in it leaves
			// folderLocked false so this task does not claim it again.
			synchronized(syncRegistry.inProgressFolderCodes)
			{
				folderLocked = currentFolder!=null && !syncRegistry.inProgressFolderCodes.contains(currentFolder.getFolderCode());
				if (folderLocked)
					syncRegistry.inProgressFolderCodes.add(currentFolder.getFolderCode());
			}
			
		}
		
		// Taken before any message is fetched, so a node loaded during the sync has a later load
		// time.
		lastSyncTime = System.currentTimeMillis();
		
		SendRecvSummaryPanel.removeFolder(account, currentFolder); 
		
		String str = LocaleUtils.getTimeFormat().format(Calendar.getInstance().getTime()) + ": "+ LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Synchronizing_messages") + " - ";
		if (currentFolder!=null) str += currentFolder.toString();
		else str += account.toString();
		
		SendRecvSummaryPanel.addMessage(account,currentFolder,str,null,false,false,false);
		
		// Both routes leave their last batch in addedMessages, which the following call places
		// into the folder nodes.
		if (sharedComputer) sendSyncRequest();
		else syncFolderMessages(); 
		
		applyAddedMessages();
	}
	
	
	final void applyAddedMessages()
	{		
		final FolderNode treeFolder =
		   folderManager.getFolderPanel(targetFolder);
		// Without a tree node for the target folder nothing is placed, though the messages stay in
		// addedMessages for finishBatch.
		if (treeFolder==null)
			return;
		
		if (this.addedMessages.size()>0)
		{	
			boolean reloaded = false;
		
			// Refreshing the tree is queued on the Swing thread, not run here.
			if (treeFolder == folderManager.rootFolder)
				SwingUtilities.invokeLater(folderManager::refreshFolderTree);
			// Selecting an unloaded inbox loads its items from storage, which already includes the
			// new messages, so the loop skips that node.
			if (currentFolder!=null && currentFolder.isIMAPInboxFolder() && treeFolder.getItems()==null) {
				folderManager.selectFolder(treeFolder, false, false, false); 
				reloaded = true;
			}
			
			Iterator i = addedMessages.iterator();
			
			while(i.hasNext())
			{
				final MessageData msg = (MessageData)i.next();

				for (FolderNode node : folderManager.getFoldersForMessage(msg))
				{
					if (reloaded && node.equals(treeFolder))
						continue;
					
					synchronized(node)
					{
						// A node loaded after this sync started may already hold the message
						if (lastSyncTime < node.getLastLoadTime())
						{
							final ArrayList items = node.getItems();
							if (items!=null && items.contains(msg))
								continue;
						}
					
						// The count before addItem; if it differs afterwards the node is recorded.
						// With total 10 and root count 2 the value is 8, and after adding one it
						// becomes 9, so the node goes into changedFolders.
						final int currentCount = node.getTotalCount() - node.getRootCount();
					
						final MessageRow listItem = new MessageRow(msg,null);
						node.addItem(msg);
						
						// Only root folder rows feed pendingUpdates, and only when they match the
						// filter or no filter is active.
						if(node == folderManager.rootFolder)
							if (!folderManager.isFilterInactive())
							{
								if (folderManager.matchesFilter(ApplicationInterface.ModuleType.MESSENGER,listItem))
									this.pendingUpdates.add(listItem);
							}
							else
								this.pendingUpdates.add(listItem);
						
						if (currentCount!=node.getTotalCount()-node.getRootCount() &&
							!this.changedFolders.contains(node))
							this.changedFolders.add(node);
					}
				}
			}
			
			// Each changed folder is counted once even when several messages landed in it.
			i = this.changedFolders.iterator();
			while(i.hasNext()) {
				
				folderManager.updateFolderCount((FolderNode)i.next(), true);
			}
		}
	}
	
	
	private void fetchMessagesByUid(int[] msgUids, int accountId, boolean localCachingEnabled)
	{
		GroupFolderData folder;
		// Without a target folder the messages are read into a placeholder inbox record owned by
		// accountId.
		if (targetFolder!=null) folder = targetFolder;
		else folder = new GroupFolderData(0, accountId, 0, "",
		                                  0, GroupFolderData.RecordType.INBOX);
		
		int pos = 0;
		while(pos<msgUids.length)
		{
			// Request the codes in batches that keep the list below 7900 characters
			final StringBuilder linkCodes = new StringBuilder();
			while(pos<msgUids.length)
			{
				if (linkCodes.length()>0) linkCodes.append(',');
				linkCodes.append(msgUids[pos++]);
				// The length test runs after appending, so a batch ends with the first code that
				// pushes the list past 7900 characters.
				if (linkCodes.length()>7900) break;
			}
			if (linkCodes.length()==0) break;
			
			final ResultSetInterface rs =
			      new MessageResultSet(4, 1, accountId, linkCodes.toString(), messenger).execute();
			// pos has already moved past this batch, so a null result drops those codes and the
			// loop continues with the next batch.
			if (rs==null)
				continue; 
			
			final ArrayList msgs =
					folderManager.getMessageModel().readMessages(folder,rs,1);
	
			rs.close();
			
			// When the folder manager caches messages, the fetched batch is stored in its message
			// store as well.
			if (folderManager.isCachingMessages()) {
				
				folderManager.messageStore.cacheMessages(folder,msgs);
			}
			
			// With local caching each fetched message adds one to the user's item count.
			if (localCachingEnabled)
			{
				Iterator i = msgs.iterator();
				
				while(i.hasNext()) {
					final MessageData msg = (MessageData)i.next();
					
					userPreferences.incrementItemCount(1,this.userAccount.getUserIDCode(), false);
				}
			}
			
			this.addedMessages.addAll(msgs);
		}
	}
	
	
	/**
	 * Sends command 310 with the account's parameters and records the folder codes the server
	 * reports as added.
	 */
	private void sendListCommand()
	{
		try
		{
			final int msgId = syncRegistry.nextRequestId(false);
			
			// Fields are joined with carriage returns after a V1 prefix, then encrypted with the
			// user's code before sending; their order must stay as built here.
			final StringBuilder sb = new StringBuilder("V1\r");
			sb.append(account.accountCode).append('\r');
			sb.append(0).append('\r'); 
			sb.append(syncRegistry.getClientVersion()).append('\r').append(msgId).append('\r'); 
			sb.append(Locale.getDefault().toString()).append('\r');
			sb.append(DatabaseUtils.getDbDateString(account.startDate, true));
			
			final String params =
			 MessageCipher.encrypt(sb.toString(), this.userAccount.getUserIDCode(), 0, 4);
			messenger.getMessengerModule().sendMessageCmd(309374,
					             310, MessengerModuleInterface.MessageFlags.ENCRYPTEDREALTIMESERVER, MessengerModuleInterface.MessageStatus.DEFAULT, "", params, null, 0,true);
	
			final ServerResponse resp = this.awaitResponse(310, 0, msgId); 
			// A missing or negative reply leaves newFolders empty and lastFolderSync unchanged.
			if (resp==null || resp.status<0)
				return;
			 
			errorCode = resp.errorCode;
			errorMessage = resp.errorMessage; 	
			for (String l : resp.messages)
				SendRecvSummaryPanel.addMessage(account,null,account.formatMessage(l),null,false,true,false);
			if (errorMessage.length()>0)
				SendRecvSummaryPanel.addMessage(account, null, account.formatMessage(errorMessage),folderManager.createEditAccountItem(account.accountCode),false,true,false);
	
			final int[] ac = resp.addedCodes; 
			// Codes are stored as strings; acquireSyncSlot only checks that the list is non-empty.
			for (int i=0; i<ac.length; ++i)
				this.newFolders.add(Integer.toString(ac[i]));
			SendRecvSummaryPanel.addMessage(account,null,
			                                Integer.toString(newFolders.size())+' '+LocaleUtils.getString("Resources/Messenger/LocaleInfo","Message_Folder"),
			                                null, false, false, false);

			// Only an error-free reply marks the folder list as synchronized.
			if (errorMessage.length()==0) account.lastFolderSync = Calendar.getInstance().getTime();
		}
		catch(Throwable t) { UVCLogger.logException(t, null, true); }
	}
	
	private ServerResponse awaitResponse(int command, int defaultTimeout, int msgId)
	{
		boolean retried = false;
		// 90 is added to the caller's allowance; syncMessages with three messages passes 90,
		// giving 180.
		final int timeout = (defaultTimeout + 90);
		
		while(true) {

			final ServerResponse swt =
					syncRegistry.waitForResponse(account, currentFolder, command, msgId, true, timeout);
			// Status -1 means no reply arrived; the folder is flagged for refresh and the tables
			// are marked dirty.
			if (swt.status==-1)
			{
				final FolderNode treeFolder =
				 folderManager.getFolderPanel(targetFolder);
				if (treeFolder!=null) {
					
					MessageResultSet.markTablesDirty(userAccount,this.userAccount.getUserIDCode());
					treeFolder.refreshPending = true;
				}
	
				// For a message sync (305) that never got a progress notice, the task falls back
				// to reading the mail server directly when allowed; this branch then returns null.
				if (command==305 && !retried && !userPreferences.isSharedComputer() && allowRetry)
				{
					syncFolderMessages(); 
				}
				else {
					
					errorMessage = "Failed to receive response.";
					SendRecvSummaryPanel.addMessage(account, currentFolder, "Failed to receive response.", null, false, true, false);
				}
				
				break;
			}
			else if (swt.type == 3)
			{
				// Progress notice from the server; keep waiting for the actual response
				retried = true;
	
				modifiedTime = Calendar.getInstance();
	
				SendRecvSummaryPanel.setProgress(account,currentFolder,swt.current, swt.total, progressCallback);
				String str = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Processing:") + ' ' + Integer.toString(swt.current) + '/' + Integer.toString(swt.total) +
						' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "EmailMessages") +
						' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "From").toLowerCase() +
						' ' + account.toString();
	
				messenger.getStatusBar().updateStatusBar(StatusBarInterface.ActionType.BUSYSTATUS, 10 + statusSlot, str, StatusBarInterface.Status.NOCHANGE, null);
			} else
				return swt;
		}
		
		return null;
	}
	
	
	private Calendar getSyncCutoffDate()
	{
		// The cutoff is sent to the server in sendSyncRequest as a date field.
		final Calendar c = Calendar.getInstance();
		
		String folderPath = "";
		if (currentFolder!=null)
			folderPath = currentFolder.getRelativePath(); 
		
		// Gmail's All Mail reaches back one day, ordinary folders fourteen days, and special,
		// spam, junk and trash folders only to the current time.
		if ("[Gmail]/All Mail".equalsIgnoreCase(folderPath))
			c.add(Calendar.DATE, -1);
		else if (!folderManager.isSpecialFolder(folderManager.getFolderPanel(currentFolder)) &&
			       !"[Gmail]/Spam".equalsIgnoreCase(folderPath) &&
			       !"[Gmail]/Trash".equalsIgnoreCase(folderPath) &&
			       !"Junk E-mail".equalsIgnoreCase(folderPath) &&
			       !"Trash".equalsIgnoreCase(folderPath) &&
			       !"Deleted Items".equalsIgnoreCase(folderPath))
			c.add(Calendar.DATE, -14);
		else c.add(Calendar.DATE, 0); 
		
		return c;
	}
	
	private void sendSyncRequest()
	{
		try
		{		
			// Sends command 305 with the account, quota and folder data, then processes the
			// replies in fetchNewMessages.
			account.validate(); 
	
			final int accountId = account.accountCode;
			
			final StorageQuota spd = userPreferences.getStorageQuota(userAccount.getUserIDCode());
			// A missing quota throws into the catch below, which logs it and sends nothing.
			if (spd == null) { throw new Exception("getAvailableSpaceAccountManagementData returning NULL!"); }
			
			int msgId = syncRegistry.nextRequestId(false);
			
			final StringBuilder sb = new StringBuilder("V1\r");
			sb.append(accountId).append('\r').append(userPreferences.accountType).append('\r'); 
			// Free item space is the quota limit minus used; the next field is free server file
			// storage, computed the same way.
			sb.append(spd.getLimit(0)-spd.getUsed(0)).append('\r');
			sb.append(userPreferences.getFileStoreLimitOnServer()-userPreferences.getFileStoreSpaceUsed()).append('\r'); 
			sb.append(userPreferences.getFileSizeLimit(-1)).append('\r'); 
			sb.append(0).append('\r'); 
			sb.append(account.incomingSsl?1:0).append('\r');
			sb.append(account.incomingPort).append('\r');
			sb.append(Locale.getDefault().toString()).append('\r');
			sb.append(DatabaseUtils.getDbDateString(account.startDate, true)).append('\r');
			// 0 stands for no folder when currentFolder is null.
			sb.append(currentFolder==null ? 0 : currentFolder.getFolderCode()).append('\r');
			sb.append(syncRegistry.getClientVersion()).append('\r').append(msgId).append('\r'); 
			sb.append(DatabaseUtils.getDbDateString((currentFolder==null ? null : currentFolder.getLastModifiedDate()), true)).append('\r'); 
			sb.append(DatabaseUtils.getDbDateString(getSyncCutoffDate().getTime(), true)).append('\r'); 
			// Empty here; syncMessages puts its comma-separated message codes in this position.
			sb.append("").append('\r');
			sb.append(DatabaseUtils.getDbDateString(folderManager.getLastMessageDate(), true)).append('\r'); 
			sb.append(folderLocked?1:0).append('\r'); 
			sb.append(account.ownerCode).append('\r'); 
	
			final String params =
			MessageCipher.encrypt(sb.toString(), this.userAccount.getUserIDCode(), 0, 4);
			messenger.getMessengerModule().sendMessageCmd(309374,
					305, MessengerModuleInterface.MessageFlags.ENCRYPTEDREALTIMESERVER, MessengerModuleInterface.MessageStatus.DEFAULT, "", params, null, 0, true);
			
			this.fetchNewMessages(msgId); 
		}
		catch(Throwable t) { UVCLogger.logException(t, null, true); }
	}
	
	void fetchNewMessages(int msgId)
	{
		try
		{
			boolean msgsReceived = false;
			
			ServerResponse resp;
			// Loops over replies to one request; the server may answer in several parts, each
			// awaited with the same message id.
			while((resp=this.awaitResponse(305, 0, msgId))!=null && resp.status!=-1) 
			{
				// Each reply refreshes modifiedTime.
				modifiedTime = Calendar.getInstance(); 
			
				errorCode = resp.errorCode;
				errorMessage = resp.errorMessage; 	
				for (String l : resp.messages)
					SendRecvSummaryPanel.addMessage(account, currentFolder,account.formatMessage(l),null,false,true,false);
				if (errorMessage.length()>0)
					SendRecvSummaryPanel.addMessage(account, currentFolder, account.formatMessage(errorMessage),folderManager.createEditAccountItem(account.accountCode),false,true,false);
				final int[] addedCodes = resp.addedCodes;
				if (addedCodes.length>0)
				{
					MessageResultSet.markTablesDirty(this.userAccount,userAccount.getUserIDCode());
	
					this.fetchMessagesByUid(addedCodes, userAccount.getUserIDCode(), true);
					// addedMessages was cleared by the previous batch's finishBatch, so the sizes
					// compare within one reply.
					if (addedMessages.size()!=addedCodes.length)
						UVCLogger.log(UVCLogger.WARNING, "fetchNewMessages addedList ("+addedMessages.size()+") != response.addedCodes.length ("+addedCodes.length+") - "+resp.describe());
	
					final Calendar expiredDate = Calendar.getInstance();
					expiredDate.add(Calendar.DATE, -1);
					// New messages are run through the user's FILTER rules with an expiry date one
					// day back.
					MessageResultSet.processNewMessages(this.userAccount.getUserIDCode(), this.userPreferences.getFilters(FilterType.FILTER), this.messenger, (MessageData[])addedMessages.toArray(new MessageData[addedMessages.size()]),expiredDate.getTime(),true,true,true,0,null);
				}
	
				// Attachments are handled per reply, before the batch is handed to the UI.
				this.downloadAttachments(resp.attachmentCodes);
	
				msgsReceived = true;
	
				this.bytesTransferred += resp.size; 
	
				// "1" means the server has more messages for this request
				if (resp.moreFlags.length==0 || !(resp.moreFlags[0].equals("1")))
					break;
	
				applyAddedMessages(); 
	
				// Blocks until finishBatch has run on the Swing thread, which clears addedMessages
				// for the next reply.
				this.refreshOnEdt();
			}
			
			
			// resp is the last reply read; deletions and flag changes are only taken from it when
			// it has a non-negative status.
			if (resp!=null && resp.status>=0) 
			{
				
				if (resp.deletedCodes.length>0 || resp.changedCodes.length>0)
					MessageResultSet.markTablesDirty(this.userAccount,this.userAccount.getUserIDCode());
	
				
				if (currentFolder!=null && resp.deletedCodes.length>0)
				{
					UVCLogger.info("Removing messages deleted externally: "+resp.deletedCodes.length);
				
					// Looks up the local messages for the deleted codes; runSwingUpdate removes
					// them from the tree later.
					MessageData[] deletedMsgs = folderManager.fetchMessages(currentFolder, resp.deletedCodes, this.userAccount.getUserIDCode(), false);
	
					this.externallyDeleted.addAll(Arrays.asList(deletedMsgs));
				}
	
				if (currentFolder!=null && resp.changedCodes.length>0)
				{
					UVCLogger.info("Updating message flags changed externally: "+resp.changedCodes.length);
	
					MessageData[] changedFlags = folderManager.fetchMessages(currentFolder, resp.changedCodes, this.userAccount.getUserIDCode(), true);
	
					this.flagChanges.addAll(Arrays.asList(changedFlags));
				}
	
			}
	
			if (msgsReceived)
			{
				SendRecvSummaryPanel.addMessage(account,currentFolder,
					                            Integer.toString(this.receivedMessages.size() + this.addedMessages.size()) + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "messages_received"),
					                            null, false, false, false);
	
				if (this.receivedMessages.size()+this.addedMessages.size() > 0)
					SendRecvSummaryPanel.addMessage(account,currentFolder,
						                            LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Size:") + ' ' + StringUtils.formatSize(this.bytesTransferred,false),
						                            null, false, false, false);
	
				// On a shared computer this only runs when the account leaves mail on the server.
				if (!userPreferences.isSharedComputer() || account.leaveOnServer)
					if (currentFolder!=null && account.isEnabled() && account.validate())
					{
						final FolderStatus pfs = protocolFactory.getFolderStatus(account,currentFolder);
						// A stale, missing or expired folder status opens a direct session so idle
						// monitoring can start for the folder.
						if (protocolFactory.isStale(account,currentFolder) || pfs==null || pfs.isExpired())
						{
							final MailFetchSession fm;
							{
								MailFetchSession temp = null;
								try {
									temp = protocolFactory.openSession(account.isImap() ? "imap" : "pop3", account, currentFolder, false,folderManager.getCredentials(account));
								} catch (Throwable t) { UVCLogger.logException(t, null, false); }
								fm = temp;
							}
	
							if (fm!=null)
							{
								// beginIdle gets a new sync task for the account and FolderKey's
								// folder; the session is closed right after it returns.
								protocolFactory.beginIdle(fm, syncRegistry.createSyncTask(account, folder), 0);
								protocolFactory.closeSession(fm);
							}
						}
					}
			}
			
			// Codes 5 and 6 come from this task's quota checks or from the server's reply and show
			// the quota warning.
			if (errorCode==5 ||
				errorCode==6)
				userPreferences.showQuotaWarning(userPreferences.getStorageQuota(userAccount.getUserIDCode()), false);
		}
		catch(Throwable t) { UVCLogger.logException(t, null, true); }
	}
	
	
	private void downloadAttachments(int[] codes)
	{
		// An empty code list returns before any status line is shown.
		if (codes.length==0)
			return;
	
		// On a shared computer attachments are only marked pending here.
		if (userPreferences.isSharedComputer()) {
			userPreferences.markAttachmentsPending();
			return;
		}
	
		MailIdQuery.clearCache(userAccount,userAccount.getUserIDCode(),100);
	
		final ArrayList attachments = new ArrayList(codes.length);
		MailIdQuery query = new MailIdQuery(userAccount.getUserIDCode(),messenger,false);
	
		int pos = 0;
		// Same batching as fetchMessagesByUid: each batch stops after its list passes 7900
		// characters.
		while(pos<codes.length)
		{
			final StringBuilder attachCodes = new StringBuilder();
			while(pos<codes.length)
			{
				if (attachCodes.length()>0) attachCodes.append(',');
				attachCodes.append(codes[pos++]);
				if (attachCodes.length()>7900) break;
			}
			if (attachCodes.length()==0) break;
	
			// The same query object collects the ids of every batch before it is executed.
			query.addIds(3, 100, attachCodes.toString());
			final ResultSetInterface rs = query.execute();
			if (rs!=null)
			{
				while(rs.moveNext())
				{
					final MessageAttachment attachment =
							MailItemStore.readAttachment(rs, 0);
					if (attachment!=null)
					{
						// Each attachment read is counted toward the tracked size and bound to the
						// user and the target folder, or to folder 0.
						userPreferences.trackSize(attachment.getSize());
						attachment.bindToMessage("", this.userAccount.getUserIDCode(), this.userAccount.getUserIDCode(),(this.targetFolder!=null ? this.targetFolder.getFolderCode() : 0));
						attachments.add(attachment);
					}
					else userPreferences.markAttachmentsPending();
				}
				
				rs.close();
			}
		}
	
		SendRecvSummaryPanel.setProgress(account, currentFolder, 0, attachments.size(), progressCallback);
		SendRecvSummaryPanel.addMessage(account,currentFolder,
		                                LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Downloading") + ' ' + Integer.toString(attachments.size()) + ' ' + LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "File_Attachments"),
		                                null, false, false, false);
	
		// Downloading is delegated to the registry together with the current batch of messages.
		syncRegistry.downloadAttachments(attachments, addedMessages, account, currentFolder, true, null);
	
		SendRecvSummaryPanel.addMessage(account,currentFolder,
			                            LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "TransferCompleted"),
			                            null, false, false, false);
	}
	
	
	/**
	 * Direct sync: reads messages from the mail server in batches, applies server-side flag
	 * changes and deletions, restarts idle monitoring when needed and records the outcome.
	 */
	void syncFolderMessages()
	{
		this.folderSyncState = account.getSyncConnection(currentFolder);
		// The connection is tried and bound to the user before it is tested; when it is not
		// connected no session is opened and errorCode is set to 1.
		EmailSyncManager.tryConnect(folderSyncState, messenger, false); 
		folderSyncState.bind(userAccount); 	
		
		MailFetchSession fm = null;
		int serverUid = 0;
		if (folderSyncState.isConnected())
		{
			try {
				fm = protocolFactory.openSession(account.isImap() ? "imap" : "pop3",account,currentFolder, allowRetry, folderManager.getCredentials(account));
			} catch (Throwable t) {
				UVCLogger.logException(t, null, false);
				this.errorCode = 1;
				this.errorMessage = t.toString();
				SendRecvSummaryPanel.addMessage(account, currentFolder, account.formatMessage(errorMessage), folderManager.createEditAccountItem(account.accountCode), false, true, false);
			}
		}
		else {
	
			SendRecvSummaryPanel.addMessage(account, currentFolder, "loadMessageUIDList - " + LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Command_Failed(Network_Error)"), null, false, true, false);
			errorCode = 1;
			errorMessage = "Failed to retrieve old messageuid list.";
		}
		
		if (fm!=null)
		{
			try {
				newUids = fm.getErrors();
				deletedUids = fm.getDeletedUids();
	
				folderSyncState.uidMap = null;
				folderSyncState.codeMap = null;
				folderSyncState.entryMap = null;
		
				// The quota check runs only when a folder is known or the account is POP3.
				if (currentFolder!=null || !account.isImap())
				{
					final StorageQuota spd = 
					  userPreferences.getStorageQuota(userAccount.getUserIDCode());
	
					protocolFactory.prepareFetch(fm, 0, folderLocked);
				
					final int newMsgCount = fm.getMessageCount();
					final int freeSpace = spd.getLimit(0) - spd.getUsed(0);
	
					// With a limit of 1000 and 990 used, free space is 10; 12 waiting messages
					// give -2, so the task is cancelled and the loop below never starts.
					if (freeSpace - newMsgCount <= 0)
					{
						errorCode = 5;
						errorMessage = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "AccountMaintenaceAvailableResourceWarning");
						errorMessage = StringUtils.replaceAll(errorMessage, "\n", " ");
						errorMessage += " " + LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Available") + ' ' + Integer.toString(freeSpace);
						errorMessage += ", " + LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Required:") + ' ' + Integer.toString(newMsgCount);
						SendRecvSummaryPanel.addMessage(account,currentFolder,errorMessage,null,false,true, false);
	
						cancel();
					}
				}
	
				// Passed to nextMessage as a date one week back.
				final Calendar beginningOfWeek = Calendar.getInstance();
				beginningOfWeek.add(Calendar.DATE, -7);
				
				// Messages are committed in batches of about 100 before the retrieval continues
				MessageRetriever:
				do
				{
					boolean checkSpace = false;
	
					Message:
					while(!this.isCancelled())
					{
						// Saves that failed plus session error entries stop retrieval at 200.
						if (this.errorCount + this.newUids.size() >= 200)
						{
							SendRecvSummaryPanel.addMessage(account, currentFolder, "Stopping due to too many errors", null, false, true, false);
							break Message;
						}
	
						// With more than 100 messages the inner loop ends and the outer loop
						// commits and publishes the batch before fetching more.
						if (this.addedMessages.size()>100)
						{
							checkSpace = true;
							break Message;
						}
	
						// Space is checked for one more item before each fetch.
						if (!userPreferences.checkAvailableSpace(1,this.userAccount.getUserIDCode(), false, true))
						{
							this.errorCode = 5;
							if (userAccount.isDisconnected()) this.errorMessage = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Command_Failed(Network_Error)");
							else this.errorMessage = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "AccountMaintenaceAvailableResourceWarning");
							errorMessage = StringUtils.replaceAll(errorMessage, "\n", " ");
							SendRecvSummaryPanel.addMessage(account,currentFolder,errorMessage,null,false,true, false);
							break Message;
						}
	
						final FetchResult result = protocolFactory.nextMessage(fm, beginningOfWeek.getTime(), messenger.getProtocolFactory());
						// A null result means the session has no more messages.
						if (result == null)
							break Message; 
	
						this.modifiedTime = Calendar.getInstance();
						
						SendRecvSummaryPanel.setProgress(account, currentFolder, fm.getPosition(), fm.getMessageCount(), progressCallback);
						final String str = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Processing:") + ' ' + Integer.toString(fm.getPosition()) + '/' + Integer.toString(fm.getMessageCount()) +
						                   ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "EmailMessages") +
						                   ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "From").toLowerCase() +
						                   ' ' + account.toString();
	
						messenger.getStatusBar().updateStatusBar(StatusBarInterface.ActionType.BUSYSTATUS, 10 + statusSlot, str, StatusBarInterface.Status.NOCHANGE, null);
	
						// A saved message is marked fetched; a failed save goes on to the next
						// message unless the connection dropped, which cancels the task.
						if (saveMessage((MessageData)result.message, result.syncId, result.parse, fm.getCurrentId()))
						{
							protocolFactory.markFetched(fm, fm.getCurrentId(), Calendar.getInstance().getTime());
							continue;
						}
	
						if (!folderSyncState.isConnected())
						{
							cancel();
							break Message;
						}
					}
	
					// Only the batch-full exit loops again; errors, cancel and end of messages
					// leave the outer loop.
					if (!checkSpace) break MessageRetriever;
	
					this.commitAddedMessages();
					this.applyAddedMessages();
					// refreshOnEdt clears addedMessages, so the next batch starts counting from
					// zero.
					this.refreshOnEdt();
				}
				while(true);
				
				SendRecvSummaryPanel.addMessage(account,currentFolder,
				                                Integer.toString(this.receivedMessages.size() + this.addedMessages.size()) + ' '+ LocaleUtils.getString("Resources/Messenger/LocaleInfo", "messages_received"),
			                                    null, false, false, false);
	
				if (this.receivedMessages.size()+this.addedMessages.size() > 0)
					SendRecvSummaryPanel.addMessage(account,currentFolder,
					                                LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Size:") + ' ' + StringUtils.formatSize(this.bytesTransferred+this.bytesSaved, false),
					                                null, false, false, false);
			}
			catch(Throwable t) {
				UVCLogger.logException(t, null, true);
				errorCode = 1;
				errorMessage = t.toString();
				SendRecvSummaryPanel.addMessage(account, currentFolder, account.formatMessage(errorMessage), null, false, true, false);
			}
		
			try
			{
				// Runs even after a retrieval error, so server-side changes recorded so far are
				// still applied.
				final ServerMessageEntry[] changes =
				folderSyncState.takeChangedEntries();
				if (changes.length>0)
					this.applyFlagUpdates(changes);
	
				final ServerMessageEntry[] unmatched =
				folderSyncState.takeDeletedEntries();
				// With a folder, unmatched entries are looked up by local code, deleted from the
				// database and queued for removal from the tree.
				if (this.currentFolder!=null && unmatched.length>0)
				{
					final int[] uids = new int[unmatched.length];
					for (int i=0; i<unmatched.length; ++i)
						uids[i] = unmatched[i].code;
	
					final MessageData[] deletedMsgs = 
					  folderManager.fetchMessages(currentFolder, uids, userAccount.getUserIDCode(), false);
	
					if (deletedMsgs.length>0 && MessageResultSet.deleteMessages(messenger.getGlobalPool(), 0, deletedMsgs, true))
					{
						for(MessageData msg: deletedMsgs)
							msg.setRemoved(true);
	
						this.externallyDeleted.addAll(Arrays.asList(deletedMsgs));
						
						// Called again only after a successful delete.
						folderSyncState.takeDeletedEntries();
					}
				}
				else if (unmatched.length>0) {
					
					// Without a folder the unmatched entries are removed from the account cache
					// instead.
					final EmailAccountCache emailDb = new EmailAccountCache(userAccount.getUserIDCode(),messenger,false); 
					emailDb.removeEntries(account, unmatched, true);
					folderSyncState.takeDeletedEntries(); 
				}
			}
			catch(Throwable t) { UVCLogger.logException(t, null, true); }
	
			// The session's last uid decides the first argument of runUpdateProcedure below: 0
			// when it is 0, otherwise 1.
			serverUid = fm.getLastUid();
			folderSyncState.lastUid -= fm.getUidOffset();
	
			if (currentFolder!=null && account.validate())
			{
				final FolderStatus pfs = protocolFactory.getFolderStatus(account,currentFolder);
				if (protocolFactory.isStale(account,currentFolder) || pfs==null || pfs.isExpired())
				{
					// If the stale folder is still served by this session, it is closed and a
					// fresh one is opened for idle monitoring.
					if (protocolFactory.currentSession(account, currentFolder)==fm) {
						protocolFactory.closeSession(fm);
						protocolFactory.getFolderStatus(account, currentFolder); 
						fm = null;
						try {
							fm = protocolFactory.openSession(account.isImap() ? "imap" : "pop3", account, currentFolder, false, folderManager.getCredentials(account));
						} catch (Throwable t) { UVCLogger.logException(t, null, false); }
					}
	
					if (fm!=null) protocolFactory.beginIdle(fm, syncRegistry.createSyncTask(account, folder), 0);
				}
			}
			
			// Closed after beginIdle returns, or when no idle monitoring was needed.
			protocolFactory.closeSession(fm);
		}
	
		this.errorCount += this.newUids.size();
		
		final EmailAccountCache emailDb =
		      new EmailAccountCache(this.userAccount.getUserIDCode(),this.messenger,false);
		
		// Counts include messages already published in earlier batches through receivedMessages.
		emailDb.runUpdateProcedure(serverUid==0 ? (short)0 : (short)1, serverUid, new TableRecord(account.accountCode), folderSyncState, this.receivedMessages.size() + this.addedMessages.size(), this.deletedUids.size(), this.errorCount, this.errorMessage, true);
	
		if (this.newUids.size()>0)
		{
			String[] syncIds = new String[this.newUids.size()]; 
			String[] linkFlags = new String[this.newUids.size()];
			
			int k = 0;
			Iterator i = this.newUids.iterator();
			while(i.hasNext()) {
				linkFlags[k] = (String)i.next();
				
				// Entries may carry the message uid in front of a "<UID END>" marker
				int fs;
				// An entry "4711<UID END>Timeout" gives sync id "4711" and message "Timeout", and
				// uid 4711 is removed from the folder state; entries without the marker leave the
				// sync id null.
				if (linkFlags[k]!=null && (fs = linkFlags[k].indexOf("<UID END>"))!=-1)
				{
					syncIds[k] = linkFlags[k].substring(0,fs);
					linkFlags[k] = linkFlags[k].substring(fs+9);
					
					folderSyncState.removeUid(syncIds[k]);
				}
				
				SendRecvSummaryPanel.addMessage(account, currentFolder,account.formatMessage(linkFlags[k]), null, false, true, false);
				
				++k;
			}
			
			new EmailAccountCache(this.userAccount.getUserIDCode(),this.messenger,false).saveErrors(serverUid, 
			             account, syncIds, linkFlags, true);
		}
	
		// Commits the last batch; run() then places it into the folder nodes.
		this.commitAddedMessages();
	}
	
	
	/**
	 * Applies flag changes found on the server to the matching local messages and to the folder
	 * state.
	 */
	private void applyFlagUpdates(ServerMessageEntry[] updates)
	{
		final int[] ids = new int[updates.length];
		for (int i=0; i<updates.length; ++i)
			ids[i] = updates[i].code;
	
		final MessageData[] msgs = folderManager.fetchMessages(currentFolder, ids, userAccount.getUserIDCode(), false);
		for (int i=0; i<msgs.length; ++i)
		{
			int ui=0;
			while(ui<updates.length && updates[ui].code!=msgs[i].getDBCode()) ++ui;
			if (ui==updates.length) continue;
			
			boolean saveColor = false;
			boolean refetch = false;
			int changedFlags = 0;
	
			// 0x80 set means read, as setUnread(!saveColor) shows; a change in it updates the
			// stored flags with mask 0x180.
			if ((updates[ui].flags & 0x80) != (msgs[i].getMessageFlags() & 0x80))
			{
				changedFlags |= 0x180;
				saveColor = (updates[ui].flags & 0x80)>0;
				msgs[i].setUnread(!saveColor);
			}
			// Bits 8 and 4 are only acted on when they become set on the server, never when they
			// are cleared.
			if ((msgs[i].getMessageFlags() & 8)==0 && (updates[ui].flags & 8)>0)
			{
				changedFlags |= 8;
				saveColor = true;
			}
			if ((msgs[i].getMessageFlags() & 4)==0 && (updates[ui].flags & 4)>0)
			{
				refetch = true;
			}
	
			if (changedFlags==0 && !refetch)
				continue;
	
			if (changedFlags!=0)
			{
				MessageResultSet.updateFlags(messenger, new MessageData[] { msgs[i] }, false, saveColor, changedFlags, false);
			}
	
			if (refetch)
			{
				FetchRequest getRequest = msgs[i].toRecord();
				getRequest.setMode((updates[ui].flags & 4)>0 ? 1 : 0);
				MessageFetcher.fetch(userAccount,1,getRequest, null);
				msgs[i].fetchState = getRequest.getState();
			}
	
			// Only 0x80 is cleared before merging, so bits 8 and 4 can be added but not removed.
			// Local 0x81 with server 0x0c gives 0x01 | 0x0c = 0x0d.
			int newFlags = (msgs[i].getMessageFlags() & ~0x80);
			msgs[i].setMessageFlags(newFlags | (updates[ui].flags & 0x8c));
			
			// The folder state entry keeps the merged flags so the next comparison uses them.
			ServerMessageEntry mi = folderSyncState.findEntry(updates[ui].uid);
			if (mi!=null) mi.flags = msgs[i].getMessageFlags(); 
		}
		
		// The raw updates are stored after all messages have been processed.
		folderSyncState.storeFlags(updates);
	
		this.flagChanges.addAll(Arrays.asList(msgs));
	}
	
	
	private void commitAddedMessages()
	{
		// Does nothing for an empty batch; otherwise marks tables dirty and runs the FILTER rules
		// with an expiry date one day back.
		if (this.addedMessages.size()>0)
		{
			MessageResultSet.markTablesDirty(this.userAccount, this.userAccount.getUserIDCode());
	
			final Calendar expiredDate = Calendar.getInstance();
			expiredDate.add(Calendar.DATE, -1);
		    MessageResultSet.processNewMessages(this.userAccount.getUserIDCode(), this.userPreferences.getFilters(FilterType.FILTER), this.messenger, (MessageData[])addedMessages.toArray(new MessageData[addedMessages.size()]),expiredDate.getTime(),true,true,true,0,null);
		}
	}
	
	
	private void refreshOnEdt() throws InterruptedException, InvocationTargetException
	{
		// invokeAndWait blocks the worker until finishBatch(true) is done on the Swing thread, so
		// the batch lists are not changed by both threads at once.
		SwingUtilities.invokeAndWait(
			() -> { finishBatch(true); });
	}

	/**
	 * Fetches the given messages again, through the realtime server or through a direct IMAP
	 * session, and returns what was obtained.
	 */
	public MessageData[] syncMessages(MessageData[] omsgs)
	{
		// An account owned by another user always goes through the server and shows no status bar
		// or summary output.
		final boolean realTimeFetch = account.ownerCode!=userAccount.getUserIDCode();
		sharedComputer = realTimeFetch || userPreferences.isSharedComputer() || account.isProxyEnabled();
	
		MessageData[] msgs = new MessageData[0];
	
		// FolderKey's folder is used here, not the inbox chosen by selectInboxFolder.
		currentFolder = folder;
	
		if (!realTimeFetch)
		{
			final String str = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Synchronizing_messages") + ' ' + account.toString();
			messenger.getStatusBar().updateStatusBar(StatusBarInterface.ActionType.BUSYSTATUS, 10 + statusSlot, str, StatusBarInterface.Status.BUSY, new StatusCallback(folderManager, account));
	
			SendRecvSummaryPanel.removeFolder(account, currentFolder);
		}
	
		if (sharedComputer) {
	
			try
			{
				account.validate(); 
	
				final StorageQuota spd = 
				   this.userPreferences.getStorageQuota(userAccount.getUserIDCode());
	
				final Calendar expireDate = Calendar.getInstance();
				expireDate.add(Calendar.DATE, -7);
	
				// Builds the same fields as sendSyncRequest, but with a seven-day expiry date and
				// the message codes in the otherwise empty position.
				final int msgId = syncRegistry.nextRequestId(true);
				final StringBuilder sb = new StringBuilder("V1\r");
				sb.append(account.accountCode).append('\r').append(this.userPreferences.accountType).append('\r'); 
				sb.append(spd.getLimit(0)-spd.getUsed(0)).append('\r'); 
				sb.append(userPreferences.getFileStoreLimitOnServer()-userPreferences.getFileStoreSpaceUsed()).append('\r'); 
				sb.append(userPreferences.getFileSizeLimit(-1)).append('\r'); 
				sb.append(0).append('\r'); 
				sb.append(account.incomingSsl?1:0).append('\r');
				sb.append(account.incomingPort).append('\r');
				sb.append(Locale.getDefault().toString()).append('\r');
				sb.append(DatabaseUtils.getDbDateString(account.startDate, true)).append('\r');
				sb.append(currentFolder==null ? 0 : currentFolder.getFolderCode()).append('\r');
				
				sb.append(syncRegistry.getClientVersion()).append('\r').append(msgId).append('\r'); 
				sb.append(DatabaseUtils.getDbDateString((currentFolder==null ? null : currentFolder.getLastModifiedDate()), true)).append('\r'); 
				sb.append(DatabaseUtils.getDbDateString(expireDate.getTime(), true)).append('\r'); 
	
				for (int i=0; i<omsgs.length; ++i)
				{
					if (i>0) sb.append(',');
					sb.append(omsgs[i].getDBCode());
				}
				sb.append('\r');
	
				sb.append(DatabaseUtils.getDbDateString(this.folderManager.getLastMessageDate(), true)).append('\r'); 
				sb.append(folderLocked?1:0).append('\r'); 
	
				sb.append(account.ownerCode).append('\r'); 
	
				final String params = MessageCipher.encrypt(sb.toString(), this.userAccount.getUserIDCode(), 0, 4);
				this.messenger.getMessengerModule().sendMessageCmd(309374,
						315, MessengerModuleInterface.MessageFlags.ENCRYPTEDREALTIMESERVER, MessengerModuleInterface.MessageStatus.DEFAULT, "", params, null, 0, true);
	
				// The wait grows by 30 per message on top of awaitResponse's base allowance.
				final ServerResponse resp =
				  awaitResponse(315, omsgs.length*30, msgId);
				
				if (resp!=null && resp.status>=0) 
				{
					errorCode = resp.errorCode;
					errorMessage = resp.errorMessage; 
	
					if (realTimeFetch)
					{
						final int[] addedCodes = resp.addedCodes;
						if (addedCodes.length>0)
							this.fetchMessagesByUid(addedCodes, account.ownerCode, false);
					}
					else
					{
						for (String l : resp.messages)
							SendRecvSummaryPanel.addMessage(account,currentFolder,account.formatMessage(l),null,false,true,false);
						if (errorMessage.length()>0)
							SendRecvSummaryPanel.addMessage(account,currentFolder,account.formatMessage(errorMessage),null,false,true,false);
	
						final int[] addedCodes = resp.addedCodes;
						if (addedCodes.length>0)
						{
							MessageResultSet.markTablesDirty(this.userAccount, userAccount.getUserIDCode());
	
							this.fetchMessagesByUid(addedCodes, userAccount.getUserIDCode(), false);
	
							// A single message only gets its status applied; more messages are run
							// through the FILTER rules.
							if (this.addedMessages.size()==1)
								((MessageData)addedMessages.get(0)).applyStatus(0, false, false);
							else {
								final Calendar tmpExpiredDate = Calendar.getInstance();
								tmpExpiredDate.add(Calendar.DATE, -1);
								MessageResultSet.processNewMessages(this.userAccount.getUserIDCode(), this.userPreferences.getFilters(FilterType.FILTER), this.messenger, (MessageData[])addedMessages.toArray(new MessageData[addedMessages.size()]),tmpExpiredDate.getTime(),true,false,false,0,null);
							}
						}
						else if (resp.deletedCodes.length>0)
							MessageResultSet.markTablesDirty(this.userAccount, userAccount.getUserIDCode());
	
						if (this.currentFolder!=null && resp.deletedCodes.length>0)
						{
							final MessageData[] deletedMsgs =
								  folderManager.fetchMessages(currentFolder, resp.deletedCodes, this.userAccount.getUserIDCode(), false);
							this.externallyDeleted.addAll(Arrays.asList(deletedMsgs));
						}
						
						SendRecvSummaryPanel.addMessage(account,currentFolder,
								                        Integer.toString(this.addedMessages.size()) + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "messages_received"),
								                        null, false, false, false);
	
						if (this.addedMessages.size()>0)
							SendRecvSummaryPanel.addMessage(account,currentFolder,
								                            LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Size:") + ' ' + StringUtils.formatSize(resp.size, false),
								                            null, false, false, false);
	
						this.downloadAttachments(resp.attachmentCodes);
	
					}
					// Returns the added messages from the server route; on failure an empty array
					// is returned.
					msgs = (MessageData[])this.addedMessages.toArray(new MessageData[addedMessages.size()]);
				}
			}
			catch(Throwable t) { UVCLogger.logException(t, null, true); }
	
			if (!realTimeFetch)
				syncRegistry.reportSyncStatus(account, currentFolder, statusSlot, errorMessage, true);
			return msgs;
		}
	
		folderSyncState = account.getSyncConnection(currentFolder);
	
		MailFetchSession fetcher;
		try {
			// The direct route always opens an IMAP session; on failure it reports the error and
			// returns the empty array.
			fetcher = protocolFactory.openSession("imap", account, currentFolder, false, folderManager.getCredentials(account));
		} catch (Throwable e) {
	
			UVCLogger.logException(e, null, false);
			errorCode = 1;
			errorMessage = e.toString();
			SendRecvSummaryPanel.addMessage(account, currentFolder, account.formatMessage(errorMessage),null,false,true,false);			
			syncRegistry.reportSyncStatus(account, currentFolder, statusSlot, errorMessage, false);
			return msgs;
		}
		try
		{
			EmailSyncManager.tryConnect(folderSyncState, messenger, false); 
			// Results line up with omsgs by index; a message that is not found or not saved leaves
			// null at its index.
			msgs = new MessageData[omsgs.length];
	
			ServerMessageEntry entry;
			for (int i=0; i<omsgs.length; ++i)
			{
				// When a code is missing, the sync state is reloaded once and searched again.
				if ((entry=folderSyncState.findByDBCode(omsgs[i].getDBCode())) == null &&
				        	EmailSyncManager.tryConnect(folderSyncState, messenger, true))
					entry = folderSyncState.findByDBCode(omsgs[i].getDBCode());
	
				if (entry==null)
					continue;
	
				msgs[i] =  
				  (MessageData)protocolFactory.fetchMessage(fetcher,entry.getMessageId(), messenger.getProtocolFactory()); 
				if (msgs[i]==null)
					continue;
	
				msgs[i].setDBCode(omsgs[i].getDBCode());
	
				// serverUid -1 keeps the folder state's last uid unchanged.
				if (!this.saveMessage(msgs[i], entry.uid.toString(), false,-1))
					msgs[i] = null; 
	
			}
		} catch (Throwable e) {
			
			UVCLogger.logException(e, null, false);
			errorCode = 1;
			errorMessage = e.toString();
			SendRecvSummaryPanel.addMessage(account, currentFolder, account.formatMessage(errorMessage),null,false,true,false);			
		}
		protocolFactory.closeSession(fetcher); 
	
		if (this.addedMessages.size()>0)
		{
			MessageResultSet.markTablesDirty(this.userAccount, this.userAccount.getUserIDCode());
	
			final Calendar tmpExpiredDate = Calendar.getInstance();
			tmpExpiredDate.add(Calendar.DATE, -1);
			// The returned array, not addedMessages, is passed to processNewMessages here.
			MessageResultSet.processNewMessages(this.userAccount.getUserIDCode(), this.userPreferences.getFilters(FilterType.FILTER), this.messenger, msgs,tmpExpiredDate.getTime(),true,false,false,0,null);
		}
	
		syncRegistry.reportSyncStatus(account, currentFolder, statusSlot, errorMessage, true);
		return msgs;
	}
	
	
	/**
	 * Saves one fetched message and its attachments. It returns true when the message was saved,
	 * or when an unsaved new message turns out to be known already; size limits can cancel the
	 * whole task.
	 */
	private boolean saveMessage(MessageData message, String syncId, boolean parseMessage, int serverUid)
	{
		boolean saved = false;
		
		long maxAttachSize = this.userPreferences.getFileSizeLimit(-1);
		
		boolean localFileUsage = false;
		boolean exceedsLimits = false;
		long newFileSize = 0;
		MessageAttachment[] attachments =
		    message.getFileAttachments();
		for (int i=0; i<attachments.length; ++i)
		{
			final File attachFile = new File(attachments[i].getStoragePath());	
	
			// Each attachment is rebuilt from the file at its storage path, taking size and
			// checksum from that file and adding 0x10 to its flags.
			attachments[i] = new MessageAttachment(0, 100, 0, attachments[i].getMimeType(),
		                              attachFile.getName(), attachFile.length(), 
		                              MailItemStore.checksumOf(attachFile), attachments[i].getFlags() | 0x10,
	                                  userPreferences.computeFileToken(attachFile.getAbsolutePath(), false),
	                                  attachments[i].getContentId(),
	                                  attachFile.getAbsolutePath(),
		                              userAccount.getUserIDCode(),
		                              MailItemStore.checksumOf(attachFile),
		                              0,
		                              16);
			
			// The total includes attachments skipped below for a non-zero status.
			newFileSize += attachments[i].getSize();
			
			if (attachments[i].getStatus()!=0)
				continue;
	
			// One file over the size limit fails the message; otherwise the running total is
			// checked against the free server file storage.
			if (attachments[i].getSize()>maxAttachSize) exceedsLimits = true;
			else localFileUsage = newFileSize > userPreferences.getFileStoreLimitOnServer() - userPreferences.getFileStoreSpaceUsed();
			if (exceedsLimits || localFileUsage) break;
		}
		// The total is checked too: with a 10 MB limit, attachments of 6 MB and 5 MB pass one by
		// one but their 11 MB total fails.
		if (newFileSize>maxAttachSize) exceedsLimits = true;
	
		if (!localFileUsage && !exceedsLimits)
		{
			try
			{
				if (targetFolder!=null) {
					message.setFolder(targetFolder);
					message.setFolderCode(targetFolder.getFolderCode());
				}
				else {
					message.setFolder(new GroupFolderData(0, userAccount.getUserIDCode(), 0, "",
		                                          0, GroupFolderData.RecordType.INBOX));
				}
				
				message.referenceCode = account.accountCode;
				message.setUnread((message.getMessageFlags() & 0x80)==0);
				// Without local caching the body is downloaded only when bit 8 of the server flags
				// is clear.
				if (!userAccount.isLocalCachingEnabled())
					message.downloadBody = ((message.serverFlags & 8)==0);
	
				// Taken before save, which may assign the message its database code.
				boolean unparsed = message.getDBCode()==0;
				// its To and Cc are kept as recipient rows (below): 0x10000 has it read them back
				if (message.getRecipients().length > 0)
					message.setMessageFlags(message.getMessageFlags() | 0x10000);
	
				saved = message.save(this.userAccount, syncId, false, this.firstSave, this.userPreferences.getFilters(FilterType.FILTER)); 
	
				// Body and headers are set after save.
				message.setBody(message.getMessageString(0), true);
				message.setHeaders(message.getMessageHeaders(), true);
	
				if (saved)
				{
	
					this.firstSave = false;
					this.bytesTransferred += message.messageSize;
					this.bytesSaved += message.attachmentsSize;
	
					// The sync id is recorded in the folder state with the message's code and
					// flags.
					if (syncId!=null)
						folderSyncState.addEntry(syncId, Calendar.getInstance().getTime(),message.getDBCode(), message.getMessageFlags());
	
					// Direct retrieval passes the session's current id, which becomes the folder
					// state's last uid.
					if (serverUid!=-1) {
						folderSyncState.lastMessageUID = syncId;
						folderSyncState.lastUid = serverUid;
					}
	
					this.userPreferences.incrementItemCount(1,this.userAccount.getUserIDCode(), false);
					this.addedMessages.add(message);
					// the mail's To and Cc on the server, which a Reply All reads back (as MessageSendTask keeps a sent mail's)
					for (int type = 5; type <= 6; type++) {
						ArrayList<com.uvc.data.MessageRecipientData> list = new ArrayList<>();
						for (com.uvc.data.MessageRecipientData r : message.getRecipients())
							if (r.getRecipientType() == type) list.add(r);
						core.store.RecipientStore.addEmailRecipients(userAccount, 100, message.getDBCode(), userAccount.getUserIDCode(),
								account.accountCode, type, core.AddressFormatter.formatText(list), core.AddressFormatter.formatHtml(list, true));
					}
	
					// Attachments are stored only after the message has a database code to link
					// them to.
					for(MessageAttachment attachment: attachments)
					{
						attachment.setMessageCode(message.getDBCode());
	
						if (MailItemStore.storeAttachment(attachment, messenger, userPreferences.getUserLocalMachineCode(), true, true, false))
						{
							attachmentsStored = true;
							this.userPreferences.saveAttachment(attachment,true,true);
							if (attachment.isPendingUpload())
								this.userPreferences.queueAttachment(attachment,true);
						}
						else
							SendRecvSummaryPanel.addMessage(account,currentFolder,LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Failed_to_store_email_in_database:")+ ' ' + message.getSubject(),
							                                null, false, true, false);
					}
	
					// Parsing is requested as a separate fetch with fetchState 1.
					if (parseMessage)
					{
						message.fetchState = 1;
						final FetchRequest fr =
						 message.toRecord();
						MessageFetcher.fetch(userAccount,1,fr, null);
					} 
	
				}
				else if (unparsed)
				{
					// A new message that was not saved may already be known after reloading the sync state
					EmailSyncManager.tryConnect(folderSyncState, messenger, true); 
					// A true result here makes the caller mark the message as fetched, though it
					// was not saved by this call.
					if (folderSyncState.findEntry(syncId)!=null)
						return true;
				}
			}
			catch(Throwable t) { UVCLogger.logException(t, "Email Save failed: ", false); this.errorCode = 1; this.errorMessage = t.toString(); if (saved) { saved=false; } }
	
			if (!saved) {
				
				SendRecvSummaryPanel.addMessage(account,currentFolder,LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Failed_to_store_email_in_database:")+ ' ' + message.getSubject(),
				                                null, false, true, false);
	
				++this.errorCount;
			}
		}
		else {
	
			// A file too large drops the sync id from the folder state; too little file storage
			// cancels the whole task.
			if (exceedsLimits)
			{
				this.errorCode = 1;
				this.errorMessage = LocaleUtils.getString("Resources/LocaleInfo","FileStoreFileSizeLimitExceeded");
				if (syncId!=null)
					this.folderSyncState.removeUid(syncId);
			}
			else {
				this.errorCode = 6;
				this.errorMessage = LocaleUtils.getString("Resources/LocaleInfo", "NotEnoughFileServerStorageAvailable");
				
				this.cancel();
			}
			
			// The attachment files written for the message are deleted in both cases.
			for(MessageAttachment mf: attachments)
			{
				final File attachFile = new File(mf.getStoragePath());
				attachFile.delete();
			}
			
			SendRecvSummaryPanel.addMessage(account,currentFolder, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Failed_to_store_email_in_database:") + ' ' + message.getSubject() + " - " + this.errorMessage, null, false, true, false);
		}
		return saved;
	}
	
	
	/**
	 * Brings the local IMAP folders in line with the server's list, matching relative paths
	 * without regard to case.
	 */
	private void syncFolderList()
	{
		MailFetchSession fm = null;
		try {
			fm = protocolFactory.openSession("imap",account, null, false,null);
		} catch (Throwable t) {
			
			UVCLogger.logException(t, account.isImap()+" - "+account.accountCode+": "+t.toString(), false);
			errorCode = 1;
			errorMessage = t.toString();
			SendRecvSummaryPanel.addMessage(account, null, account.formatMessage(errorMessage), null, false, true, false);
		}
		// Opening the session without a folder failed; the error is already recorded.
		if (fm==null) return;
	
		try
		{
			final GroupFolderData[] protocolFolders =
					protocolFactory.listFolders(fm);
	
			GroupFolderData[] localFolders =
			Arrays.stream(folderManager.getFolderPanelsForAccount(account)).map(FolderNode::getData).toArray(GroupFolderData[]::new);
	
			final char delimiter = protocolFactory.getHierarchyDelimiter(fm);
	
			// Add folders that exist on the server but not locally
			for (GroupFolderData asset: protocolFolders)
			{
				boolean found = false;
				for (GroupFolderData asset2: localFolders) {
					
					if (asset.getRelativePath().equalsIgnoreCase(asset2.getRelativePath())) {
						found = true;
						break;
					}
				}
	
				if (!found) {
					
					asset.setUserCode(this.userAccount.getUserIDCode());
					asset.setURL(account.getUrl());
	
					final GroupFolderData parentFolder =
					    findParentFolder(localFolders, asset, delimiter);
					if (parentFolder!=null)
						asset.setParentCode(parentFolder.getFolderCode());
	
					// Any failed save or removal throws, ending both passes, and lastFolderSync is
					// not set.
					if (!shared.store.FolderStore.saveFolder(messenger.getGlobalPool(),asset, true, false))
						throw new Exception("addUpdateGroup failed");
	
					newFolders.add(asset);
	
					GroupFolderData tmpList[] = new GroupFolderData[localFolders.length + 1];
					System.arraycopy(localFolders, 0, tmpList, 0, localFolders.length);
					localFolders = tmpList;
					
					localFolders[localFolders.length - 1] = asset;
				}
			}
	
			// Remove local folders that no longer exist on the server
			for(GroupFolderData asset: localFolders) {
	
				boolean found = false;
				for(GroupFolderData asset2: protocolFolders) {
					if (asset2.getRelativePath().equalsIgnoreCase(asset.getRelativePath())) {
						found = true;
						break;
					}
				}
	
				if (!found) {
	
					if (!GroupPermissionQuery.removeGroup(messenger.getGlobalPool(),asset, false))
						throw new Exception("addUpdateGroup failed");
	
					staleFolders.add(asset);
				}
			}
	
			// Set only when both passes finish without error.
			account.lastFolderSync = Calendar.getInstance().getTime();
	
		}
		catch(Throwable t)
		{
			UVCLogger.logException(t, null, true);
			errorCode = 1;
			errorMessage = t.toString();
		}
		protocolFactory.closeSession(fm);
	}
	

	private GroupFolderData findParentFolder(GroupFolderData[] folders, GroupFolderData asset, char delimiter)
	{
		// For "Work/Projects/Alpha" with delimiter '/' the parent path is "Work/Projects"; a path
		// without the delimiter has no parent and stays at top level.
		final int sepLoc = asset.getRelativePath().lastIndexOf(delimiter);
		
		if (sepLoc==-1)
		{
			return null;
		}
		
		final String parentPath =
		  asset.getRelativePath().substring(0, sepLoc);
	
		for(GroupFolderData asset2: folders) 
			if (parentPath.equalsIgnoreCase(asset2.getRelativePath()))
				return asset2;
	
		return null;
	}
	
	
	/**
	 * Publishes the current batch to the UI and then resets the batch lists. refreshOnEdt calls it
	 * with true after each batch, and runSwingUpdate calls it with false.
	 */
	private void finishBatch(boolean reloadAll)
	{
		// The message store's pending list is locked while the rows are added.
		synchronized (folderManager.messageStore.getPendingItems()) {
			folderManager.messageStore.getPendingItems().addAll(this.pendingUpdates);
		}
		if (this.attachmentsStored)
			userPreferences.notifyProgress(100, this.userAccount.getUserIDCode(), false, true);
		
		final FolderNode targetNode =
			folderManager.getFolderPanel(targetFolder);
		// Without a full reload, a loaded target that is the root folder, or an inbox sync while
		// the root is the outbox, is simply reselected.
		if (!reloadAll && targetNode!=null && targetNode.isLoaded() &&
			(folderManager.rootFolder==targetNode || (folderManager.rootFolder==folderManager.outboxFolder && this.currentFolder!=null && this.currentFolder.isIMAPInboxFolder())))
			folderManager.selectFolder(folderManager.rootFolder, true, true, false);
		else
		{
			folderManager.refreshFolders(this.addedMessages, (FolderNode[])this.changedFolders.toArray(new FolderNode[this.changedFolders.size()]), pendingUpdates.size());
	
			// Messages are added to the target node only for inbox syncs or when no folder was
			// set.
			if (targetNode!=null && this.addedMessages.size()>0 &&
					(currentFolder==null || currentFolder.isIMAPInboxFolder()))
				folderManager.addMessagesToNode((MessageData[])this.addedMessages.toArray(new MessageData[addedMessages.size()]),targetNode);
		}
	
		this.pendingUpdates.clear();
		this.changedFolders.clear();
		this.attachmentsStored = false;
		
		// Moving the batch into receivedMessages keeps the totals for the summary and for
		// runSwingUpdate.
		this.receivedMessages.addAll(this.addedMessages);
	
		this.addedMessages.clear();
	}
	
	
	@Override
	public void runSwingUpdate() {
	
		try
		{
			// An empty summary line with the last flag true, the same flag acquireSyncSlot uses
			// for its completion line.
			SendRecvSummaryPanel.addMessage(account, currentFolder,"",null,false,false,true);
	
			this.finishBatch(false);
	
			final FolderNode targetNode = folderManager.getFolderPanel(targetFolder);
			// Every message received during the run is handed to the folder manager at once.
			folderManager.addMessages((MessageData[])this.receivedMessages.toArray(new MessageData[this.receivedMessages.size()]), false);
	
			if (targetNode!=null && !this.externallyDeleted.isEmpty())
			{
				boolean refreshFolder = false;
				// Counts are refreshed only when the removals changed the target's total.
				int initialSize = targetNode.getTotalCount();
	
				Iterator i = this.externallyDeleted.iterator();
				while(i.hasNext()) {
					folderManager.removeMessage((MessageData)i.next(), false, true); 
				}
	
				if (initialSize != targetNode.getTotalCount())
					refreshFolder = true;
				if (refreshFolder)
					folderManager.updateFolderCount(targetNode, true);
			}
	
			if (targetNode!=null && !this.flagChanges.isEmpty())
			{
				boolean refreshFolder = false;
				int initialSize = targetNode.getTotalCount();
	
				Iterator i = this.flagChanges.iterator();
				while(i.hasNext())
					folderManager.refreshMessage((MessageData)i.next());
	
				if (initialSize != targetNode.getTotalCount())
					refreshFolder = true;
				if (refreshFolder)
					folderManager.updateFolderCount(targetNode, true);
			}
		}
		finally
		{
			// Runs in finally so the registry lock is released even when updating the tree fails.
			syncRegistry.unlock(this);
	
			if (errorMessage!=null && errorMessage.length()>0)
			{
				String str = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Failed_to_receive_from:") + ' ' + account.toString();
				// For quota errors the message text is added to the warning.
				if (errorCode==5 || errorCode==6)
					str += ". "+errorMessage;
	
				messenger.getStatusBar().updateStatusBar(StatusBarInterface.ActionType.NOTIFYWARNINGMESSAGE, 10 + statusSlot, str, StatusBarInterface.Status.NOCHANGE,
						new StatusCallback(folderManager, account));
			}
	
			// The busy status for this slot is cleared to connected at the end of every run.
			messenger.getStatusBar().updateStatusBar(StatusBarInterface.ActionType.BUSYSTATUS, 10 + statusSlot, "", StatusBarInterface.Status.CONNECTED, null);
		}
	}

}
