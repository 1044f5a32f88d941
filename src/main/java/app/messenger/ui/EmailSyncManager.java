/*
 * Coordinates mail folder and message operations for mail accounts, choosing per call between two
 * paths: a request relayed through the messenger's realtime server, or direct IMAP work through
 * the application's MailSession. Relayed requests are '\r'-separated payloads encrypted with
 * MessageCipher and tagged with an ID from nextRequestId. handleResponse puts each server reply
 * into a shared queue, and waitForResponse polls that queue until a matching reply arrives or the
 * wait runs out. Direct operations guard each account/folder pair with an in-memory lock list,
 * taken by tryLockEmailSync and given back by unlock, and report progress through the status bar
 * and SendRecvSummaryPanel. initialize must run before the folder and message methods, since it
 * loads the user preferences they read, and it starts a once-a-minute background sync timer.
 */
package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.mail.FolderHandle;
import com.uvc.mail.MailSession;
import com.uvc.mail.MessageContent;
import com.uvc.mail.ServerMessageEntry;
import com.uvc.mail.SyncConnection;
import com.uvc.mail.UidEntry;
import com.uvc.AppContext;
import com.uvc.data.GroupFolderData;
import com.uvc.database.DatabaseUtils;
import com.uvc.database.ResultSetInterface;
import com.uvc.gui.dialogs.GroupMenuHandler;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.StatusBarInterface;
import com.uvc.utils.FileUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.SystemUtils;
import com.uvc.utils.TimeSpan;
import com.uvc.utils.UVCLogger;

import common.UserPreferences;
import shared.query.MailIdQuery;
import common.mail.AttachmentBatch;
import client.attachments.AttachmentTask;
import messaging.store.MailItemStore;
import core.attachments.MessageAttachment;
import app.mail.ops.MessageResultSet;
import app.messenger.FolderKey;
import app.messenger.MessageSyncTask;
import app.messenger.OutboxSender;
import app.messenger.SendRecvSummaryPanel;
import app.messenger.ServerResponse;
import app.messenger.StatusCallback;
import crypto.cipher.MessageCipher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;

public final class EmailSyncManager
{
    /**
     * Source of the current user's ID code and of the disconnected flag that stops the polling
     * loops; taken from the AppContext in the constructor.
     */
    GlobalPoolInterface globalPool;
    /**
     * Static, so request IDs keep rising across every instance in the process; the first ID handed
     * out is 1, and the counter is only changed inside nextRequestId.
     */
    static int requestCounter = 0;
    /**
     * Folder codes that currently count as in progress; releaseFolder removes one code and reset
     * clears them all, each while holding a lock on the set itself.
     */
    public final HashSet inProgressFolderCodes;
    /**
     * Handle of the repeating auto-sync job; restartTimer cancels and replaces it, and shutdown
     * cancels it and sets it to null.
     */
    private ScheduledFuture timerTask;
    /**
     * FolderKey objects for the account/folder pairs currently held. Membership is tested with
     * FolderKey's equals, so a second key equal to a held one is refused until unlock removes it.
     */
    private final ArrayList activeLocks;
    /**
     * Lookup service for accounts, folders, messages and attachment directories used throughout.
     */
    MailboxController accountRegistry;
    /**
     * Server replies waiting to be claimed: handleResponse fills it and waitForResponse drains it.
     * Each MessageSyncTask and OutboxSender this class creates also receives it. Every access
     * synchronizes on the list.
     */
    private final ArrayList responseQueue;
    /**
     * Request IDs created with nextRequestId(true); handleResponse uses one to skip starting a
     * background sync for a reply to that request, removing the ID at the same time.
     */
    private final ArrayList pinnedRequestIds;
    /**
     * Null until initialize runs; the folder and message methods read isSharedComputer from it, so
     * they need initialize first.
     */
    private UserPreferences userPreferences;
    AppContext appContext;
    private ScheduledFuture pendingTimer;
    
    /**
     * Only wires up collections and collaborators; no timer runs and no preferences are loaded
     * until initialize is called.
     */
    EmailSyncManager(final MailboxController accountRegistry, final AppContext source) {
        this.inProgressFolderCodes = new HashSet();
        this.timerTask = null;
        this.activeLocks = new ArrayList();
        this.responseQueue = new ArrayList();
        this.pinnedRequestIds = new ArrayList();
        this.accountRegistry = accountRegistry;
        this.globalPool = (this.appContext = source).getGlobalPool();
    }
    
    void initialize() {
        // The preference data must be a UserPreferences, otherwise the cast throws.
        this.userPreferences = (UserPreferences)this.appContext.getUserPreferenceData();
        this.restartTimer();
    }
    
    /**
     * Cancels the auto-sync job with interruption and drops queued replies so no waiter can claim
     * an old one. It also clears the grouped entries in SendRecvSummaryPanel. The lock list and
     * pinned IDs are left as they are.
     */
    public void shutdown() {
        if (this.timerTask != null) {
            this.timerTask.cancel(true);
        }
        this.timerTask = null;
        synchronized (this.responseQueue) {
            this.responseQueue.clear();
        }
        SendRecvSummaryPanel.clearGroups();
    }
    
    /**
     * Restarts the minute timer from zero and forgets every in-progress folder code.
     */
    public void reset() {
        this.restartTimer();
        synchronized (this.inProgressFolderCodes) {
            this.inProgressFolderCodes.clear();
        }
    }
    
    /**
     * Wraps the raw code and text in a ServerResponse and always queues it; before that, a 306 or
     * 307 code may also start a background sync.
     */
    void handleResponse(final int n, final String s) {
        final ServerResponse serverResponse = new ServerResponse(n, s);
        // A background sync starts only when no held FolderKey equals the reply and the reply's
        // request ID was not pinned. Because of the short-circuit, releaseRequestId runs only when
        // no lock matches. When it finds a pinned ID it removes it, so that ID suppresses the sync
        // once.
        if ((n == 307 || n == 306) && !this.hasLockFor(serverResponse) && !this.releaseRequestId(serverResponse.requestId)) {
            final MessageContent messageContent = this.accountRegistry.findAccountByCode(serverResponse.accountCode, false);
            if (messageContent != null) {
                GroupFolderData folderData = null;
                // A folder code of 0 leaves folderData null, so the sync task gets no folder.
                if (serverResponse.folderCode != 0) {
                    final FolderNode folderNode = this.accountRegistry.findFolderByCodes(this.globalPool.getUserIDCode(), serverResponse.folderCode);
                    if (folderNode != null) {
                        folderData = folderNode.getData();
                    }
                }
                // The task is given the reply's request ID and runs in the background; the reply
                // itself is still queued below for any waiter.
                new MessageSyncTask(this.appContext, this.accountRegistry, this, this.responseQueue, messageContent, folderData, false, false).syncInBackground(true, serverResponse.requestId);
            }
        }
        // Queued for every code, after any sync task is started, so waitForResponse can match it
        // by type, account, folder and request ID.
        synchronized (this.responseQueue) {
            this.responseQueue.add(serverResponse);
        }
    }
    
    /**
     * Cancels any running auto-sync job and schedules a new AutoSyncTask on the application thread
     * pool. It first runs after 60 000 ms and then every 60 000 ms.
     */
    private void restartTimer() {
        if (this.timerTask != null) {
            this.timerTask.cancel(true);
        }
        this.timerTask = this.appContext.getThreadPool().scheduleTimer(new AutoSyncTask(this), 60000L, 60000L, true, true);
    }
    
    /**
     * Version number written into every request payload built here.
     */
    public int getClientVersion() {
        return 8;
    }
    
    /**
     * Sends an encrypted request naming the folder's user and folder codes, the message's DB code
     * and the request code n, then blocks for the reply. The command is 324 when b is set and 323
     * otherwise. For either command the wait uses 323, so waitForResponse accepts a type-4 reply
     * matched by request ID alone, and a null account is allowed. The wait is 45 seconds, about
     * 450 polls of 100 ms; a timeout yields a response with status -1.
     */
    public ServerResponse sendFolderRequest(final GroupFolderData groupFolderData, final int n, final MessageData messageData, final boolean b) {
        final int nextRequestId = this.nextRequestId(false);
        final StringBuilder sb = new StringBuilder();
        // Payload fields are separated by '\r' in a fixed order: version tag, request code, user
        // code, folder code, message DB code, a 0, client version, request ID.
        sb.append("V2").append('\r');
        sb.append(n).append('\r');
        sb.append(groupFolderData.getUserCode()).append('\r');
        sb.append(groupFolderData.getFolderCode()).append('\r');
        sb.append(messageData.getDBCode()).append('\r');
        sb.append(0).append('\r');
        sb.append(this.getClientVersion()).append('\r');
        sb.append(nextRequestId).append('\r');
        // Encrypted with the current user's ID code, using the same fixed extra arguments as every
        // other request in this class.
        final String encrypted = MessageCipher.encrypt(sb.toString(), this.globalPool.getUserIDCode(), 0, 4);
        this.appContext.getMessengerModule().sendMessageCmd(309374, b ? 324 : 323, MessengerModuleInterface.MessageFlags.ENCRYPTEDREALTIMESERVER, MessengerModuleInterface.MessageStatus.DEFAULT, "", encrypted, null, 0, true);
        return this.waitForResponse(null, groupFolderData, 323, nextRequestId, false, 45);
    }
    
    /**
     * Creates (b true) or renames (b false) the folder groupFolderData under the parent
     * groupFolderData2, using str as the new name, and returns whether it worked. On success the
     * folder's description and relative path are updated. For a rename, every folder of the
     * account whose path lay under the old path gets its path rewritten and is added to list.
     * Shared computers and proxy-enabled accounts go through the server; others use IMAP directly.
     */
    public boolean renameIMAPFolder(final MessageContent messageContent, final GroupFolderData groupFolderData, final GroupFolderData groupFolderData2, String str, final boolean b, final ArrayList list) {
        boolean b2 = false;
        final boolean b3 = this.userPreferences.isSharedComputer() || messageContent.isProxyEnabled();
        final String s = "";
        if (b3) {
            boolean b4 = false;
            final int nextRequestId = this.nextRequestId(false);
            final StringBuilder sb = new StringBuilder();
            sb.append("V2").append('\r');
            sb.append(messageContent.accountCode).append('\r');
            sb.append(groupFolderData.getFolderCode()).append('\r');
            // A null parent is sent as folder code 0.
            sb.append((groupFolderData2 == null) ? 0 : groupFolderData2.getFolderCode()).append('\r');
            // 1 asks for creation, 0 for rename.
            sb.append(b ? 1 : 0).append('\r');
            sb.append(str).append('\r');
            sb.append(0).append('\r');
            sb.append(this.getClientVersion()).append('\r');
            sb.append(nextRequestId).append('\r');
            sb.append(Locale.getDefault().toString()).append('\r');
            sb.append(DatabaseUtils.getDbDateString(messageContent.lastModified, true)).append('\r');
            sb.append(DatabaseUtils.getDbDateString(groupFolderData.getLastModifiedDate(), true));
            final String encrypted = MessageCipher.encrypt(sb.toString(), this.globalPool.getUserIDCode(), 0, 4);
            this.appContext.getMessengerModule().sendMessageCmd(309374, 314, MessengerModuleInterface.MessageFlags.ENCRYPTEDREALTIMESERVER, MessengerModuleInterface.MessageStatus.DEFAULT, "", encrypted, null, 0, true);
            // Waits up to 90 seconds (900 polls of 100 ms) for the type-2 reply carrying this
            // account and request ID.
            final ServerResponse waitForResponse = this.waitForResponse(messageContent, groupFolderData, 314, nextRequestId, false, 90);
            // Success needs a non-negative status and an empty error text; a timeout gives status
            // -1 and so counts as failure.
            if (waitForResponse != null && waitForResponse.status >= 0) {
                if (waitForResponse.errorMessage.length() == 0) {
                    b4 = true;
                }
            }
            if (b4) {
                // Captured before setRelativePath below, since subfolder paths have to be
                // rewritten from the old value.
                String relativePath = groupFolderData.getRelativePath();
                // The reply values hold the new description at index 0, the new relative path at 1
                // and, for a rename, the path separator at 2.
                groupFolderData.setDescription(waitForResponse.values[0]);
                groupFolderData.setRelativePath(waitForResponse.values[1]);
                if (!b) {
                    final String separator = waitForResponse.values[2];
                    // The old path gets a trailing separator so only true subfolders match. With
                    // separator '/', old path 'Work' becomes 'Work/', which matches 'Work/Sub' but
                    // not 'Workshop'.
                    if (!relativePath.endsWith(separator)) {
                        relativePath += separator;
                    }
                    this.updateSubfolderPaths(list, messageContent, relativePath, waitForResponse.values[1]);
                }
            }
            return b4;
        }
        // From here the account is handled over IMAP directly; locked records whether this call
        // owns the folder lock, so finally releases only its own.
        boolean locked = true;
        final FolderKey key = new FolderKey(messageContent, groupFolderData);
        // Waits up to 15 seconds for the lock. A rename gives up without it, while a create
        // carries on unlocked.
        if (!this.tryLockEmailSync(key, 15)) {
            locked = false;
            UVCLogger.log(UVCLogger.INFO, "lockEmailSyncInProgress Failed for addUpdateIMAPFolder");
            if (!b) {
                return false;
            }
        }
        try {
            final MailSession session = this.appContext.getMailSession();
            FolderHandle handle;
            try {
                // Opens a handle for the account with no folder selected. An open failure is
                // logged and reported as false, and finally still releases the lock.
                handle = session.openFolder("imap", messageContent, null, true, null);
            }
            catch (Throwable t) {
                UVCLogger.logException(t, null, false);
                t.toString();
                return false;
            }
            try {
                final String separator = s + session.close(handle);
                // Separator characters in the new name become '_', so the name stays a single
                // level: 'a/b' with separator '/' becomes 'a_b'.
                if (str.contains(separator)) {
                    str = StringUtils.replace(str, separator, "_");
                }
                String str2 = s;
                // Without a parent the new path is the bare name. With one it is parent path plus
                // separator plus name: parent 'Inbox', separator '.', name 'Work' gives
                // 'Inbox.Work'.
                if (groupFolderData2 != null) {
                    str2 = groupFolderData2.getRelativePath();
                    if (!str2.endsWith(separator)) {
                        str2 += separator;
                    }
                }
                final String s3 = str2 + str;
                // For a create, the folder object is given its name and path before createFolder
                // receives it.
                if (b) {
                    groupFolderData.setDescription(str);
                    groupFolderData.setRelativePath(s3);
                    b2 = session.createFolder(handle, groupFolderData);
                }
                else {
                    // The old path with a trailing separator is used to find subfolders after the
                    // rename, for the same reason as in the server branch.
                    String s4 = groupFolderData.getRelativePath();
                    if (!s4.endsWith(separator)) {
                        s4 += separator;
                    }
                    b2 = session.renameFolder(handle, groupFolderData, s3);
                    // Local fields change only when renameFolder succeeded, so a failed rename
                    // leaves the folder and its subfolders untouched.
                    if (b2) {
                        groupFolderData.setRelativePath(s3);
                        groupFolderData.setDescription(str);
                        this.updateSubfolderPaths(list, messageContent, s4, s3);
                    }
                }
            }
            catch (Throwable t) {
                UVCLogger.logException(t, null, false);
                t.toString();
            }
            session.close(handle);
        }
        finally {
            if (locked) {
                this.unlock(key);
            }
        }
        return b2;
    }
    
    /**
     * Rewrites the paths of the account's folders that begin with oldPath, compared without case,
     * and adds each changed folder to list. oldPath ends with a separator and newPath does not, so
     * the substring keeps the separator. With oldPath 'Work/' (length 5), newPath 'Jobs' and
     * folder 'Work/Sub', the result is 'Jobs' + 'Work/Sub'.substring(4) = 'Jobs/Sub'.
     */
    private void updateSubfolderPaths(final ArrayList list, final MessageContent messageContent, final String oldPath, final String newPath) {
        final GroupFolderData[] folders = java.util.Arrays.stream(this.accountRegistry.getFolderPanelsForAccount(messageContent)).map(FolderNode::getData).toArray(GroupFolderData[]::new);
        final String lowerCase = oldPath.toLowerCase();
        for (final GroupFolderData folder : folders) {
            if (folder.getRelativePath().toLowerCase().startsWith(lowerCase)) {
                folder.setRelativePath(newPath + folder.getRelativePath().substring(oldPath.length() - 1));
                list.add(folder);
            }
        }
    }
    
    /**
     * Deletes a folder on the mail server and returns whether it worked; no local folder data is
     * changed. Shared computers and proxy-enabled accounts send the request through the server;
     * others use IMAP directly under the folder lock.
     */
    public boolean deleteIMAPFolder(final MessageContent messageContent, final GroupFolderData groupFolderData) {
        boolean b = false;
        if (this.userPreferences.isSharedComputer() || messageContent.isProxyEnabled()) {
            final int nextRequestId = this.nextRequestId(false);
            final StringBuilder sb = new StringBuilder();
            // Same layout as the rename payload, except for version tag V1, the folder code in
            // both folder fields, a 0 flag and an empty name field.
            sb.append("V1").append('\r');
            sb.append(messageContent.accountCode).append('\r');
            sb.append(groupFolderData.getFolderCode()).append('\r');
            sb.append(groupFolderData.getFolderCode()).append('\r');
            sb.append(0).append('\r');
            sb.append('\r');
            sb.append(0).append('\r');
            sb.append(this.getClientVersion()).append('\r');
            sb.append(nextRequestId).append('\r');
            sb.append(Locale.getDefault().toString()).append('\r');
            sb.append(DatabaseUtils.getDbDateString(messageContent.lastModified, true)).append('\r');
            sb.append(DatabaseUtils.getDbDateString(groupFolderData.getLastModifiedDate(), true));
            final String encrypted = MessageCipher.encrypt(sb.toString(), this.globalPool.getUserIDCode(), 0, 4);
            this.appContext.getMessengerModule().sendMessageCmd(309374, 313, MessengerModuleInterface.MessageFlags.ENCRYPTEDREALTIMESERVER, MessengerModuleInterface.MessageStatus.DEFAULT, "", encrypted, null, 0, true);
            // Waits up to 90 seconds; only a non-negative status with empty error text is success.
            final ServerResponse waitForResponse = this.waitForResponse(messageContent, groupFolderData, 313, nextRequestId, false, 90);
            if (waitForResponse != null && waitForResponse.status >= 0) {
                if (waitForResponse.errorMessage.length() == 0) {
                    b = true;
                }
            }
            return b;
        }
        final FolderKey key = new FolderKey(messageContent, groupFolderData);
        // Unlike a folder create, a delete never proceeds without the lock, and finally releases
        // the lock only once it was taken.
        if (!this.tryLockEmailSync(key, 15)) {
            UVCLogger.log(UVCLogger.INFO, "lockEmailSyncInProgress Failed for deleteIMAPFolder");
            return false;
        }
        try {
            final MailSession session = this.appContext.getMailSession();
            FolderHandle handle;
            try {
                // Handle with no folder selected; an open failure returns false, and finally still
                // releases the lock.
                handle = session.openFolder("imap", messageContent, null, true, null);
            }
            catch (Throwable t) {
                UVCLogger.logException(t, null, false);
                t.toString();
                return false;
            }
            try {
                b = session.deleteFolder(handle, groupFolderData);
            }
            catch (Throwable t) {
                UVCLogger.logException(t, null, false);
                t.toString();
            }
            session.close(handle);
        }
        finally {
            this.unlock(key);
        }
        return b;
    }
    
    /**
     * Adds an error entry for the folder to SendRecvSummaryPanel; with b set, the folder's
     * existing summary entry is removed first.
     */
    private void reportSyncError(final MessageContent messageContent, final GroupFolderData groupFolderData, final String str, final boolean b) {
        if (b) {
            SendRecvSummaryPanel.removeFolder(messageContent, groupFolderData);
        }
        SendRecvSummaryPanel.addMessage(messageContent, groupFolderData, str, null, false, true, false);
    }
    
    /**
     * Shows a busy status with the localized Synchronizing_messages text and the account name.
     * Each account uses status slot 10 plus its index n, so account 2 uses slot 12, and
     * reportSyncStatus clears the same slot.
     */
    private void showSyncStatus(final MessageContent messageContent, final GroupFolderData groupFolderData, final int n) {
        final String message = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Synchronizing_messages") + ' ' + messageContent.toString();
        this.appContext.getStatusBar().updateStatusBar(StatusBarInterface.ActionType.BUSYSTATUS, 10 + n, message, StatusBarInterface.Status.BUSY, new StatusCallback(this.accountRegistry, messageContent));
    }
    
    /**
     * Ends a status started by showSyncStatus. A non-empty message is prefixed with the account
     * name, logged as an error, shown as a warning in slot 10 + n and forces a summary entry. The
     * busy status in that slot is then set back to connected with empty text.
     */
    public void reportSyncStatus(final MessageContent messageContent, final GroupFolderData groupFolderData, final int n, String message, boolean b) {
        if (message != null && message.length() > 0) {
            message = messageContent.toString() + ": " + message;
            UVCLogger.log(UVCLogger.ERROR, message);
            this.appContext.getStatusBar().updateStatusBar(StatusBarInterface.ActionType.NOTIFYWARNINGMESSAGE, 10 + n, message, StatusBarInterface.Status.NOCHANGE, new StatusCallback(this.accountRegistry, messageContent));
            b = true;
        }
        if (b) {
            SendRecvSummaryPanel.addMessage(messageContent, groupFolderData, "", null, false, false, true);
        }
        this.appContext.getStatusBar().updateStatusBar(StatusBarInterface.ActionType.BUSYSTATUS, 10 + n, "", StatusBarInterface.Status.CONNECTED, null);
    }
    
    /**
     * Reloads the connection's cached message data through load and returns its result. With b
     * false it always loads. With b true it returns false without loading if the connection
     * reports connected and its last load was under 60 000 ms ago; otherwise it stamps the current
     * time and loads. A load 30 s ago blocks a reload; one 61 s ago allows it.
     */
    public static boolean tryConnect(final SyncConnection syncConnection, final AppContext abstractApplication, final boolean b) {
        if (!b) {
            return syncConnection.load(abstractApplication);
        }
        if (syncConnection.isConnected() && syncConnection.lastConnectTime != null && Calendar.getInstance().getTimeInMillis() - syncConnection.lastConnectTime.getTimeInMillis() < 60000L) {
            return false;
        }
        syncConnection.lastConnectTime = Calendar.getInstance();
        syncConnection.isConnected();
        return syncConnection.load(abstractApplication);
    }
    
    /**
     * Maps each message to its cached server entry by DB code. A miss triggers one throttled
     * reload through tryConnect and a second lookup. Messages still missing are skipped, so the
     * result can be shorter than the input and loses index alignment with it.
     */
    private ServerMessageEntry[] resolveMessages(final SyncConnection syncConnection, final MessageData[] array) {
        final ArrayList list = new ArrayList(array.length);
        for (final MessageData messageData : array) {
            final ServerMessageEntry details = syncConnection.findByDBCode(messageData.getDBCode());
            if (details != null || !tryConnect(syncConnection, this.appContext, true)) {
                if (details == null) {
                    continue;
                }
                list.add(details);
            }
            else {
                final ServerMessageEntry reloadedDetails = syncConnection.findByDBCode(messageData.getDBCode());
                if (reloadedDetails == null) {
                    continue;
                }
                list.add(reloadedDetails);
            }
        }
        return (ServerMessageEntry[])list.toArray(new ServerMessageEntry[list.size()]);
    }
    
    /**
     * Builds an array parallel to the UIDs: slot i holds the message whose DB code equals that of
     * the cached entry for UID i. A UID of 0, an unknown UID or no matching message leaves slot i
     * null. The length therefore always equals the UID count, and a positive length does not mean
     * any message was found.
     */
    private static MessageData[] mapUidsToDetails(final SyncConnection syncConnection, final MessageData[] array, final long[] array2) {
        final MessageData[] array3 = new MessageData[array2.length];
        for (int i = 0; i < array2.length; ++i) {
            if (array2[i] != 0L) {
                final ServerMessageEntry details = syncConnection.findEntry(Long.toString(array2[i]));
                if (details == null) {
                    UVCLogger.log(UVCLogger.INFO, "Failed to getMessageUIDDetails from uid");
                }
                else {
                    for (final MessageData messageData : array) {
                        if (details.code == messageData.getDBCode()) {
                            array3[i] = messageData;
                            break;
                        }
                    }
                }
            }
        }
        return array3;
    }
    
    /**
     * Returns the server UIDs for the given messages, or null when none are found. If the
     * connection reports connected or there are more than 500 messages, it forces a cache reload
     * and reads UIDs from the cached entries; missing messages are dropped, so the array may be
     * shorter than the input. Otherwise it calls fetchUidEntries and parses each UID text.
     */
    public long[] fetchMessageUids(final SyncConnection syncConnection, final MessageData[] array) {
        if (syncConnection.isConnected() || array.length > 500) {
            // Unthrottled load, so the lookups in resolveMessages see fresh data; its result is
            // ignored.
            tryConnect(syncConnection, this.appContext, false);
            final ServerMessageEntry[] resolveMessages = this.resolveMessages(syncConnection, array);
            if (resolveMessages == null || resolveMessages.length == 0) {
                return null;
            }
            final long[] array2 = new long[resolveMessages.length];
            for (int i = 0; i < resolveMessages.length; ++i) {
                array2[i] = resolveMessages[i].getUid();
            }
            return array2;
        }
        else {
            final UidEntry[] entries = syncConnection.fetchUidEntries(array, this.appContext);
            if (entries == null || entries.length == 0) {
                return null;
            }
            final long[] array3 = new long[entries.length];
            for (int j = 0; j < entries.length; ++j) {
                // A UID that cannot be parsed becomes 0, and mapUidsToDetails later leaves such
                // slots null.
                array3[j] = NumberUtils.parseLong(entries[j].uid, 0);
            }
            return array3;
        }
    }
    
    /**
     * Copies messages from groupFolderData to groupFolderData2 and returns the messages reported
     * as handled; array2, when given, receives the new destination UIDs. With b set, the server
     * request carries flag 1, or on the direct path copyMessages gets b and the copied messages
     * are dropped from the source's sync cache. Accounts owned by another user, shared computers
     * and proxy-enabled accounts go through the server; other accounts use IMAP directly.
     */
    MessageData[] copyIMAPMessages(final MessageContent messageContent, final GroupFolderData groupFolderData, final GroupFolderData groupFolderData2, final MessageData[] array, final boolean b, final long[] array2) {
        // True when the account belongs to another user; such calls never touch the status bar, so
        // n stays -1.
        final boolean b2 = messageContent.ownerCode != this.globalPool.getUserIDCode();
        final boolean b3 = b2 || this.userPreferences.isSharedComputer() || messageContent.isProxyEnabled();
        MessageData[] result = new MessageData[0];
        String errorMessage = "";
        int n = -1;
        if (!b2) {
            n = this.accountRegistry.indexOfAccount(messageContent);
            this.showSyncStatus(messageContent, groupFolderData, n);
        }
        final MailSession session = this.appContext.getMailSession();
        if (b3) {
            try {
                // For a server-side copy with b set, the messages' UIDs are first invalidated in
                // the locally cached source folder, if one is cached. Failures here are only
                // logged and do not stop the request.
                if (session.findCachedFolder(messageContent, groupFolderData) != null && b) {
                    final long[] fetchMessageUids = this.fetchMessageUids(messageContent.getSyncConnection(groupFolderData), array);
                    if (fetchMessageUids != null) {
                        session.invalidateUids(groupFolderData, fetchMessageUids, true);
                    }
                }
                if (!groupFolderData2.isIMAPInboxFolder()) {
                    session.findCachedFolder(messageContent, groupFolderData2);
                }
            }
            catch (Throwable t) {
                UVCLogger.logException(t, null, false);
            }
            ServerResponse serverResponse;
            try {
                final int nextRequestId = this.nextRequestId(false);
                final StringBuilder sb = new StringBuilder();
                sb.append("V1").append('\r');
                sb.append(messageContent.accountCode).append('\r');
                sb.append(groupFolderData.getFolderCode()).append('\r');
                sb.append(groupFolderData2.getFolderCode()).append('\r');
                sb.append(b ? 1 : 0).append('\r');
                // DB codes go in one field as a comma-separated list: codes 11, 12 and 15 become
                // '11,12,15'.
                for (int i = 0; i < array.length; ++i) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append(array[i].getDBCode());
                }
                sb.append('\r');
                sb.append(0).append('\r');
                sb.append(this.getClientVersion()).append('\r');
                sb.append(nextRequestId).append('\r');
                sb.append(Locale.getDefault().toString()).append('\r');
                sb.append(DatabaseUtils.getDbDateString(messageContent.lastModified, true)).append('\r');
                sb.append(DatabaseUtils.getDbDateString(groupFolderData.getLastModifiedDate(), true)).append('\r');
                sb.append(DatabaseUtils.getDbDateString(groupFolderData2.getLastModifiedDate(), true)).append('\r');
                // Unlike the folder requests, the trailing fields add the folder's user code and
                // the account owner's code.
                sb.append(groupFolderData.getUserCode()).append('\r');
                sb.append(messageContent.ownerCode).append('\r');
                final String encrypted = MessageCipher.encrypt(sb.toString(), this.globalPool.getUserIDCode(), 0, 4);
                this.appContext.getMessengerModule().sendMessageCmd(309374, 312, MessengerModuleInterface.MessageFlags.ENCRYPTEDREALTIMESERVER, MessengerModuleInterface.MessageStatus.DEFAULT, "", encrypted, null, 0, true);
                // The timeout grows with the batch at two seconds per message, with a minimum of
                // 120: 30 messages wait 120 s, 100 messages 200 s.
                serverResponse = this.waitForResponse(messageContent, groupFolderData, 312, nextRequestId, false, Math.max(120, array.length * 2));
                if (serverResponse != null && serverResponse.status >= 0) {
                    errorMessage = serverResponse.errorMessage;
                    if (serverResponse.errorMessage.length() > 0) {
                        this.reportSyncError(messageContent, groupFolderData, serverResponse.errorMessage, true);
                    }
                    // A reply listing as many codes as were sent returns the input array
                    // unchanged; a shorter non-empty list selects the matching messages in reply
                    // order.
                    if (serverResponse.messageCodes.length == array.length) {
                        result = array;
                    }
                    else if (serverResponse.messageCodes.length > 0) {
                        result = new MessageData[serverResponse.messageCodes.length];
                        for (int n2 = 0; n2 < serverResponse.messageCodes.length; ++n2) {
                            // The search for reply code n2 starts at input index n2. When the
                            // reply keeps input order, its n2-th code lies at index n2 or later,
                            // so it is found; a code not found leaves its slot null.
                            for (int n3 = n2; n3 < array.length; ++n3) {
                                if (serverResponse.messageCodes[n2] == array[n3].getDBCode()) {
                                    result[n2] = array[n3];
                                    break;
                                }
                            }
                        }
                    }
                    // New UIDs are copied only when array2 can hold all of them.
                    if (result.length > 0 && array2 != null && serverResponse.uids.length <= array2.length) {
                        System.arraycopy(serverResponse.uids, 0, array2, 0, serverResponse.uids.length);
                    }
                }
            }
            finally {
                // Runs even if building or sending the request throws, so the busy status of an
                // own account is always cleared.
                if (!b2) {
                    this.reportSyncStatus(messageContent, groupFolderData, n, errorMessage, false);
                }
            }
            // An empty result with status 5 reloads the shared account list before returning.
            if (result.length == 0 && serverResponse != null && serverResponse.status == 5) {
                this.accountRegistry.loadSharedAccounts(true);
            }
            return result;
        }
        // Direct IMAP path; reaching it means b2 is false, so n holds the account index. The
        // source lock waits up to 15 s and the destination lock up to 30 s. The copy goes ahead
        // even if either lock fails, and finally releases only the locks actually taken.
        boolean sourceLocked = true;
        boolean destLocked = true;
        final FolderKey key = new FolderKey(messageContent, groupFolderData);
        final FolderKey key2 = new FolderKey(messageContent, groupFolderData2);
        if (!this.tryLockEmailSync(key, 15)) {
            sourceLocked = false;
            UVCLogger.log(UVCLogger.WARNING, "lockEmailSyncInProgress failed for copyIMAPMessages");
        }
        if (!this.tryLockEmailSync(key2, 30)) {
            destLocked = false;
            UVCLogger.log(UVCLogger.WARNING, "lockEmailSyncInProgress failed on destfolder for copyIMAPMessages");
        }
        try {
            final SyncConnection syncConnection = messageContent.getSyncConnection(groupFolderData);
            FolderHandle handle;
            try {
                // Opens the source folder. On failure the error is reported for the source and the
                // empty result is returned, while finally releases locks and clears the status.
                handle = session.openFolder("imap", messageContent, groupFolderData, false, null);
            }
            catch (Throwable t) {
                UVCLogger.logException(t, null, false);
                errorMessage = t.toString();
                this.reportSyncError(messageContent, groupFolderData, errorMessage, true);
                return result;
            }
            try {
                final long[] uids = this.fetchMessageUids(syncConnection, array);
                if (uids == null) {
                    // Thrown so the catch below reports it like any other failure.
                    throw new Exception("Failed to find message uid even after reload");
                }
                final long[] copiedUids = session.copyMessages(handle, uids, groupFolderData2, b);
                // The result is aligned with the source UIDs, not the copied ones, and may contain
                // nulls for UIDs that matched no message.
                result = mapUidsToDetails(syncConnection, array, uids);
                if (array2 != null && result.length > 0) {
                    // array2 must be at least as long as copiedUids, otherwise arraycopy throws
                    // into the catch below and the error is reported.
                    System.arraycopy(copiedUids, 0, array2, 0, copiedUids.length);
                }
            }
            catch (Throwable t) {
                UVCLogger.logException(t, null, false);
                errorMessage = t.toString();
                this.reportSyncError(messageContent, groupFolderData, errorMessage, true);
            }
            session.close(handle);
            // For b set, the handled messages leave the source folder's sync cache after the
            // handle is closed.
            if (result.length > 0 && b) {
                messageContent.getSyncConnection(groupFolderData).removeMessages(result);
            }
        }
        finally {
            if (sourceLocked) {
                this.unlock(key);
            }
            if (destLocked) {
                this.unlock(key2);
            }
            this.reportSyncStatus(messageContent, groupFolderData, n, errorMessage, false);
        }
        return result;
    }
    
    /**
     * Records new UIDs for messages. Other users' accounts, shared computers and proxy-enabled
     * accounts send a request and do not wait for a reply; others add one entry per message to the
     * folder's sync cache. array and array2 are parallel: entry k pairs message k with UID
     * array2[k].
     */
    void saveMessageFlags(final MessageContent messageContent, final GroupFolderData groupFolderData, final MessageData[] array, final long[] array2) {
        final boolean b = messageContent.ownerCode != this.globalPool.getUserIDCode() || this.userPreferences.isSharedComputer() || messageContent.isProxyEnabled();
        if (b) {
            final int nextRequestId = this.nextRequestId(false);
            final StringBuilder sb = new StringBuilder();
            sb.append("V1").append('\r');
            sb.append(messageContent.accountCode).append('\r');
            sb.append(groupFolderData.getFolderCode()).append('\r');
            sb.append(0).append('\r');
            sb.append(0).append('\r');
            for (int i = 0; i < array.length; ++i) {
                if (i > 0) {
                    sb.append(',');
                }
                // A null message is sent as DB code 0, so both lists keep the same length.
                sb.append((array[i] == null) ? 0 : array[i].getDBCode());
            }
            sb.append('\r');
            for (int j = 0; j < array2.length; ++j) {
                if (j > 0) {
                    sb.append(',');
                }
                sb.append(array2[j]);
            }
            sb.append('\r');
            sb.append(0).append('\r');
            sb.append(this.getClientVersion()).append('\r');
            sb.append(nextRequestId).append('\r');
            sb.append(Locale.getDefault().toString()).append('\r');
            sb.append(DatabaseUtils.getDbDateString(messageContent.lastModified, true)).append('\r');
            sb.append(DatabaseUtils.getDbDateString(groupFolderData.getLastModifiedDate(), true)).append('\r');
            sb.append(DatabaseUtils.getDbDateString(groupFolderData.getLastModifiedDate(), true)).append('\r');
            sb.append(groupFolderData.getUserCode()).append('\r');
            sb.append(messageContent.ownerCode).append('\r');
            final String encrypted = MessageCipher.encrypt(sb.toString(), this.globalPool.getUserIDCode(), 0, 4);
            this.appContext.getMessengerModule().sendMessageCmd(309374, 316, MessengerModuleInterface.MessageFlags.ENCRYPTEDREALTIMESERVER, MessengerModuleInterface.MessageStatus.DEFAULT, "", encrypted, null, 0, true);
        }
        else {
            for (int k = 0; k < array.length; ++k) {
                if (array[k] != null) {
                    // Null messages are skipped. Each entry is stamped with the current time and
                    // keeps the message's current flags; array2 must be at least as long as array.
                    messageContent.getSyncConnection(groupFolderData).addEntry(Long.toString(array2[k]), Calendar.getInstance().getTime(), array[k].getDBCode(), array[k].getMessageFlags());
                }
            }
        }
    }
    
    /**
     * Places messages in groupFolderData2, returns whether any were reported handled and fills
     * array2 with new UIDs when given. Status reporting uses the destination folder. On the direct
     * path the messages are appended to the destination with appendMessages, and the source folder
     * is not touched here.
     */
    boolean moveIMAPMessages(final MessageContent messageContent, final GroupFolderData groupFolderData, final GroupFolderData groupFolderData2, final MessageData[] array, final long[] array2, final boolean b) {
        // A destination whose path is '[Gmail]/Starred', compared without case, is refused with
        // false before any request or status update.
        if ("[Gmail]/Starred".equalsIgnoreCase(groupFolderData2.getRelativePath())) {
            return false;
        }
        final boolean b2 = messageContent.ownerCode != this.globalPool.getUserIDCode();
        final boolean b3 = b2 || this.userPreferences.isSharedComputer() || messageContent.isProxyEnabled();
        String errorMessage = "";
        boolean result = false;
        int n = -1;
        if (!b2) {
            n = this.accountRegistry.indexOfAccount(messageContent);
            this.showSyncStatus(messageContent, groupFolderData2, n);
        }
        if (b3) {
            try {
                final int nextRequestId = this.nextRequestId(false);
                final StringBuilder sb = new StringBuilder();
                sb.append("V1").append('\r');
                sb.append(messageContent.accountCode).append('\r');
                sb.append(groupFolderData.getFolderCode()).append('\r');
                sb.append(groupFolderData2.getFolderCode()).append('\r');
                sb.append(b ? 1 : 0).append('\r');
                for (int i = 0; i < array.length; ++i) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append(array[i].getDBCode());
                }
                sb.append('\r');
                sb.append(0).append('\r');
                sb.append(this.getClientVersion()).append('\r');
                sb.append(nextRequestId).append('\r');
                sb.append(Locale.getDefault().toString()).append('\r');
                sb.append(DatabaseUtils.getDbDateString(messageContent.lastModified, true)).append('\r');
                sb.append(DatabaseUtils.getDbDateString(groupFolderData2.getLastModifiedDate(), true)).append('\r');
                sb.append(DatabaseUtils.getDbDateString(groupFolderData2.getLastModifiedDate(), true)).append('\r');
                sb.append(groupFolderData.getUserCode()).append('\r');
                sb.append(messageContent.ownerCode).append('\r');
                final String encrypted = MessageCipher.encrypt(sb.toString(), this.globalPool.getUserIDCode(), 0, 4);
                this.appContext.getMessengerModule().sendMessageCmd(309374, 317, MessengerModuleInterface.MessageFlags.ENCRYPTEDREALTIMESERVER, MessengerModuleInterface.MessageStatus.DEFAULT, "", encrypted, null, 0, true);
                // Waits up to 120 seconds, keyed on the destination folder; success is any
                // non-empty list of handled codes.
                final ServerResponse waitForResponse = this.waitForResponse(messageContent, groupFolderData2, 317, nextRequestId, false, 120);
                if (waitForResponse != null && waitForResponse.status >= 0) {
                    errorMessage = waitForResponse.errorMessage;
                    if (waitForResponse.errorMessage.length() > 0) {
                        this.reportSyncError(messageContent, groupFolderData2, waitForResponse.errorMessage, true);
                    }
                    if (waitForResponse.messageCodes.length > 0) {
                        result = true;
                    }
                }
                // UIDs are copied only when the reply holds exactly one per slot of array2.
                if (result && array2 != null && waitForResponse.uids.length == array2.length) {
                    System.arraycopy(waitForResponse.uids, 0, array2, 0, array2.length);
                }
            }
            finally {
                // Clears the own-account busy status even when the request throws.
                if (!b2) {
                    this.reportSyncStatus(messageContent, groupFolderData2, n, errorMessage, false);
                }
            }
            return result;
        }
        try {
            final MailSession session = this.appContext.getMailSession();
            FolderHandle handle;
            try {
                // Opens the destination folder, since messages are appended there.
                handle = session.openFolder("imap", messageContent, groupFolderData2, false, null);
            }
            catch (Throwable t) {
                UVCLogger.logException(t, null, false);
                errorMessage = t.toString();
                this.reportSyncError(messageContent, groupFolderData2, errorMessage, true);
                return false;
            }
            try {
                // Success means at least one UID came back. array2 is filled with as many UIDs as
                // it holds, so the reply must be at least that long.
                final long[] uids = session.appendMessages(handle, array);
                result = uids.length != 0;
                if (array2 != null && result) {
                    System.arraycopy(uids, 0, array2, 0, array2.length);
                }
            }
            catch (Throwable t) {
                UVCLogger.logException(t, null, false);
                errorMessage = t.toString();
                this.reportSyncError(messageContent, groupFolderData2, errorMessage, true);
            }
            session.close(handle);
        }
        finally {
            this.reportSyncStatus(messageContent, groupFolderData2, n, errorMessage, false);
        }
        return result;
    }
    
    /**
     * Deletes messages from a folder and returns the messages reported deleted. For '[Gmail]/All
     * Mail' it first looks for the account's '[Gmail]/Trash' folder. Once both nodes are known,
     * the messages move there through the registry and an empty array is returned; if either node
     * is missing, a normal delete follows.
     */
    MessageData[] deleteIMAPMessages(final MessageContent messageContent, final GroupFolderData groupFolderData, final MessageData[] array) {
        if ("[Gmail]/All Mail".equalsIgnoreCase(groupFolderData.getRelativePath())) {
            final ArrayList folderNodes = this.accountRegistry.getFolderNodes();
            FolderNode trashNode = null;
            FolderNode sourceNode = null;
            final Iterator<FolderNode> iterator = folderNodes.iterator();
            while (iterator.hasNext()) {
                final FolderNode folderNode = iterator.next();
                if (groupFolderData.equals(folderNode.getData())) {
                    sourceNode = folderNode;
                }
                else if (messageContent.getUrl().equals(folderNode.getData().getURL()) && "[Gmail]/Trash".equalsIgnoreCase(folderNode.getData().getRelativePath())) {
                    trashNode = folderNode;
                }
                // Checked after every node, so the move happens as soon as the second of the two
                // nodes is seen.
                if (sourceNode != null && trashNode != null) {
                    this.accountRegistry.transferMessages(array, sourceNode, trashNode, false);
                    return new MessageData[0];
                }
            }
        }
        final boolean b = messageContent.ownerCode != this.globalPool.getUserIDCode();
        final boolean b2 = b || this.userPreferences.isSharedComputer() || messageContent.isProxyEnabled();
        MessageData[] result = new MessageData[0];
        String errorMessage = "";
        int n = -1;
        if (!b) {
            n = this.accountRegistry.indexOfAccount(messageContent);
            this.showSyncStatus(messageContent, groupFolderData, n);
        }
        final MailSession session = this.appContext.getMailSession();
        if (b2) {
            try {
                // If a locally cached copy of the folder exists, its UIDs for these messages are
                // invalidated before the server request; errors are logged only.
                if (session.findCachedFolder(messageContent, groupFolderData) != null) {
                    final long[] fetchMessageUids = this.fetchMessageUids(messageContent.getSyncConnection(groupFolderData), array);
                    if (fetchMessageUids != null) {
                        session.invalidateUids(groupFolderData, fetchMessageUids, true);
                    }
                }
            }
            catch (Throwable t) {
                UVCLogger.logException(t, null, false);
            }
            try {
                final int nextRequestId = this.nextRequestId(false);
                final StringBuilder sb = new StringBuilder();
                sb.append("V1").append('\r');
                sb.append(messageContent.accountCode).append('\r');
                sb.append(groupFolderData.getFolderCode()).append('\r');
                // A delete has no destination folder and no flag, so both fields are 0.
                sb.append(0).append('\r');
                sb.append(0).append('\r');
                for (int i = 0; i < array.length; ++i) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append(array[i].getDBCode());
                }
                sb.append('\r');
                sb.append(0).append('\r');
                sb.append(this.getClientVersion()).append('\r');
                sb.append(nextRequestId).append('\r');
                sb.append(Locale.getDefault().toString()).append('\r');
                sb.append(DatabaseUtils.getDbDateString(messageContent.lastModified, true)).append('\r');
                sb.append(DatabaseUtils.getDbDateString(groupFolderData.getLastModifiedDate(), true)).append('\r');
                sb.append(DatabaseUtils.getDbDateString(groupFolderData.getLastModifiedDate(), true)).append('\r');
                sb.append(groupFolderData.getUserCode()).append('\r');
                sb.append(messageContent.ownerCode).append('\r');
                final String encrypted = MessageCipher.encrypt(sb.toString(), this.globalPool.getUserIDCode(), 0, 4);
                this.appContext.getMessengerModule().sendMessageCmd(309374, 311, MessengerModuleInterface.MessageFlags.ENCRYPTEDREALTIMESERVER, MessengerModuleInterface.MessageStatus.DEFAULT, "", encrypted, null, 0, true);
                final ServerResponse waitForResponse = this.waitForResponse(messageContent, groupFolderData, 311, nextRequestId, false, 120);
                if (waitForResponse != null && waitForResponse.status >= 0) {
                    errorMessage = waitForResponse.errorMessage;
                    if (waitForResponse.errorMessage.length() > 0) {
                        this.reportSyncError(messageContent, groupFolderData, waitForResponse.errorMessage, true);
                    }
                    // Same result mapping as in copyIMAPMessages: all codes return the input, and
                    // fewer codes select matches in reply order, each search starting at the
                    // code's own index.
                    if (waitForResponse.messageCodes.length == array.length) {
                        result = array;
                    }
                    else if (waitForResponse.messageCodes.length > 0) {
                        result = new MessageData[waitForResponse.messageCodes.length];
                        for (int j = 0; j < waitForResponse.messageCodes.length; ++j) {
                            for (int n2 = j; n2 < array.length; ++n2) {
                                if (waitForResponse.messageCodes[j] == array[n2].getDBCode()) {
                                    result[j] = array[n2];
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            finally {
                if (!b) {
                    this.reportSyncStatus(messageContent, groupFolderData, n, errorMessage, false);
                }
            }
            return result;
        }
        // Direct path: waits only 5 s for the lock and proceeds without it on failure.
        boolean locked = true;
        final FolderKey key = new FolderKey(messageContent, groupFolderData);
        if (!this.tryLockEmailSync(key, 5)) {
            locked = false;
            UVCLogger.log(UVCLogger.WARNING, "lockEmailSyncInProgress failed for deleteIMAPMessages");
        }
        try {
            final SyncConnection syncConnection = messageContent.getSyncConnection(groupFolderData);
            FolderHandle handle;
            try {
                handle = session.openFolder("imap", messageContent, groupFolderData, false, null);
            }
            catch (Throwable t) {
                UVCLogger.logException(t, null, false);
                errorMessage = t.toString();
                this.reportSyncError(messageContent, groupFolderData, errorMessage, true);
                return result;
            }
            try {
                final long[] uids = this.fetchMessageUids(syncConnection, array);
                if (uids == null) {
                    throw new Exception("Failed to find message uid even after reload");
                }
                final ArrayList list = new ArrayList<Long>(1);
                // deleteMessages can add UIDs to list besides the ones it returns, and those are
                // put in front. Returned {7, 9} plus listed {4} gives {4, 7, 9}.
                long[] deletedUids = session.deleteMessages(handle, uids, list);
                if (!list.isEmpty()) {
                    final long[] array3 = new long[deletedUids.length + list.size()];
                    int n4 = 0;
                    final Iterator<Long> iterator2 = list.iterator();
                    while (iterator2.hasNext()) {
                        array3[n4++] = (long)iterator2.next();
                    }
                    for (int l = 0; l < deletedUids.length; ++l) {
                        array3[n4++] = deletedUids[l];
                    }
                    deletedUids = array3;
                }
                // Mapped back to messages through the sync cache, giving an array parallel to
                // deletedUids that may contain nulls.
                result = mapUidsToDetails(syncConnection, array, deletedUids);
            }
            catch (Throwable t) {
                UVCLogger.logException(t, null, false);
                errorMessage = t.toString();
                this.reportSyncError(messageContent, groupFolderData, errorMessage, true);
            }
            session.close(handle);
            // Deleted messages leave the folder's sync cache after the handle is closed.
            if (result.length > 0) {
                messageContent.getSyncConnection(groupFolderData).removeMessages(result);
            }
        }
        finally {
            if (locked) {
                this.unlock(key);
            }
            this.reportSyncStatus(messageContent, groupFolderData, n, errorMessage, false);
        }
        return result;
    }
    
    /**
     * Sets message flags from b through b4 and returns the affected messages. The server path
     * returns the whole input when the reply lists any code; the direct path returns messages
     * mapped from the UIDs setFlags reports.
     */
    MessageData[] setIMAPMessageFlags(final MessageContent messageContent, final GroupFolderData groupFolderData, final MessageData[] array, final boolean b, final boolean b2, final boolean b3, final boolean b4) {
        final boolean b5 = messageContent.ownerCode != this.globalPool.getUserIDCode();
        final boolean b6 = b5 || this.userPreferences.isSharedComputer() || messageContent.isProxyEnabled();
        MessageData[] result = new MessageData[0];
        String errorMessage = "";
        int n = -1;
        if (!b5) {
            n = this.accountRegistry.indexOfAccount(messageContent);
            this.showSyncStatus(messageContent, groupFolderData, n);
        }
        final MailSession session = this.appContext.getMailSession();
        if (b6) {
            try {
                if (session.findCachedFolder(messageContent, groupFolderData) != null) {
                    final long[] fetchMessageUids = this.fetchMessageUids(messageContent.getSyncConnection(groupFolderData), array);
                    if (fetchMessageUids != null) {
                        // Here the cached UIDs are invalidated with false as the last argument,
                        // while copy and delete pass true.
                        session.invalidateUids(groupFolderData, fetchMessageUids, false);
                    }
                }
            }
            catch (Throwable t) {
                UVCLogger.logException(t, null, false);
            }
            try {
                final int nextRequestId = this.nextRequestId(false);
                final StringBuilder sb = new StringBuilder();
                sb.append("V1").append('\r');
                sb.append(messageContent.accountCode).append('\r');
                sb.append(groupFolderData.getFolderCode()).append('\r');
                sb.append(0).append('\r');
                // The flag field is a 0 followed by the four booleans as text, for example
                // '0,true,false,false,true'.
                sb.append(0).append(',');
                sb.append(b).append(',');
                sb.append(b2).append(',');
                sb.append(b3).append(',');
                sb.append(b4).append('\r');
                for (int i = 0; i < array.length; ++i) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append(array[i].getDBCode());
                }
                sb.append('\r');
                sb.append(0).append('\r');
                sb.append(this.getClientVersion()).append('\r');
                sb.append(nextRequestId).append('\r');
                sb.append(Locale.getDefault().toString()).append('\r');
                sb.append(DatabaseUtils.getDbDateString(messageContent.lastModified, true)).append('\r');
                sb.append(DatabaseUtils.getDbDateString(groupFolderData.getLastModifiedDate(), true)).append('\r');
                sb.append(DatabaseUtils.getDbDateString(groupFolderData.getLastModifiedDate(), true)).append('\r');
                sb.append(groupFolderData.getUserCode()).append('\r');
                sb.append(messageContent.ownerCode).append('\r');
                final String encrypted = MessageCipher.encrypt(sb.toString(), this.globalPool.getUserIDCode(), 0, 4);
                this.appContext.getMessengerModule().sendMessageCmd(309374, 318, MessengerModuleInterface.MessageFlags.ENCRYPTEDREALTIMESERVER, MessengerModuleInterface.MessageStatus.DEFAULT, "", encrypted, null, 0, true);
                final ServerResponse waitForResponse = this.waitForResponse(messageContent, groupFolderData, 318, nextRequestId, false, 120);
                if (waitForResponse != null && waitForResponse.status >= 0) {
                    errorMessage = waitForResponse.errorMessage;
                    if (waitForResponse.errorMessage.length() > 0) {
                        this.reportSyncError(messageContent, groupFolderData, waitForResponse.errorMessage, true);
                    }
                    if (waitForResponse.messageCodes.length > 0) {
                        result = array;
                    }
                }
            }
            finally {
                if (!b5) {
                    this.reportSyncStatus(messageContent, groupFolderData, n, errorMessage, false);
                }
            }
            return result;
        }
        boolean locked = true;
        final FolderKey key = new FolderKey(messageContent, groupFolderData);
        if (!this.tryLockEmailSync(key, 5)) {
            locked = false;
            UVCLogger.log(UVCLogger.WARNING, "lockEmailSyncInProgress failed for setIMAPMessageFlags");
        }
        try {
            final SyncConnection syncConnection = messageContent.getSyncConnection(groupFolderData);
            FolderHandle handle;
            try {
                handle = session.openFolder("imap", messageContent, groupFolderData, false, null);
            }
            catch (Throwable t) {
                UVCLogger.logException(t, null, false);
                errorMessage = t.toString();
                this.reportSyncError(messageContent, groupFolderData, errorMessage, true);
                return result;
            }
            try {
                final long[] uids = this.fetchMessageUids(syncConnection, array);
                if (uids == null) {
                    throw new Exception("Failed to find message uid even after reload");
                }
                // setFlags receives the flags in the order b2, b3, b4, b, while the server payload
                // lists b first.
                result = mapUidsToDetails(syncConnection, array, session.setFlags(handle, uids, b2, b3, b4, b));
            }
            catch (Throwable t) {
                UVCLogger.logException(t, null, false);
                errorMessage = t.toString();
                this.reportSyncError(messageContent, groupFolderData, errorMessage, true);
            }
            session.close(handle);
            // Returned from inside try; finally still releases the lock and clears the busy
            // status.
            return result;
        }
        finally {
            if (locked) {
                this.unlock(key);
            }
            this.reportSyncStatus(messageContent, groupFolderData, n, errorMessage, false);
        }
    }
    
    /**
     * Runs a MessageSyncTask for the folder through syncMessages, which returns the result for the
     * given messages; the task shares this manager's response queue.
     */
    MessageData[] fetchMessages(final MessageContent messageContent, final GroupFolderData groupFolderData, final MessageData[] array) {
        return new MessageSyncTask(this.appContext, this.accountRegistry, this, this.responseQueue, messageContent, groupFolderData, true, false).syncMessages(array);
    }
    
    /**
     * Polls the response queue every 100 ms for up to n3 seconds (n3 * 10 polls; 45 gives 450),
     * stopping early if the pool disconnects or a sleep fails. With n equal to 323 it takes a
     * type-4 reply matched by request ID alone. Otherwise it takes a type-2 reply with this
     * account and request ID, or, when b is set, a type-3 reply with this account and folder
     * whatever its ID. A claimed reply leaves the queue; with no match, a status -1 response is
     * returned. messageContent may be null only when n is 323.
     */
    public ServerResponse waitForResponse(final MessageContent messageContent, final GroupFolderData groupFolderData, final int n, final int n2, final boolean b, final int n3) {
        int n4 = 0;
        int folderCode = 0;
        // Without a folder, folder code 0 is used for the type-3 match.
        if (groupFolderData != null) {
            folderCode = groupFolderData.getFolderCode();
        }
        while (!this.globalPool.isDisconnected()) {
            if (n4 >= n3 * 10) {
                UVCLogger.log(UVCLogger.INFO, "handleNewEmailsUsingUVCProxy timed out...");
                break;
            }
            ++n4;
            if (!SystemUtils.sleep(100L)) {
                break;
            }
            synchronized (this.responseQueue) {
                final Iterator<ServerResponse> iterator = this.responseQueue.iterator();
                while (iterator.hasNext()) {
                    final ServerResponse serverResponse = iterator.next();
                    if (n == 323) {
                        if (serverResponse.type == 4 && serverResponse.requestId == n2) {
                            iterator.remove();
                            return serverResponse;
                        }
                    }
                    else {
                        if (serverResponse.type == 2 && serverResponse.accountCode == messageContent.accountCode && serverResponse.requestId == n2) {
                            iterator.remove();
                            // Expired replies are pruned only after a type-2 match.
                            this.removeExpiredResponses();
                            return serverResponse;
                        }
                        if (b && serverResponse.type == 3 && serverResponse.accountCode == messageContent.accountCode && serverResponse.folderCode == folderCode) {
                            iterator.remove();
                            return serverResponse;
                        }
                    }
                }
            }
        }
        return new ServerResponse(-1);
    }
    
    /**
     * Drops queued replies received more than 300 000 ms (five minutes) ago, so replies nobody
     * claims do not pile up.
     */
    final void removeExpiredResponses() {
        synchronized (this.responseQueue) {
            final Iterator<ServerResponse> iterator = this.responseQueue.iterator();
            while (iterator.hasNext()) {
                if (Calendar.getInstance().getTimeInMillis() - iterator.next().receivedTime.getTime() > 300000L) {
                    iterator.remove();
                }
            }
        }
    }
    
    /**
     * Returns the next request ID, one above the previous. With b set, the ID is also pinned, so
     * handleResponse skips the background sync for the first 306 or 307 reply that carries it.
     */
    public synchronized int nextRequestId(final boolean b) {
        ++EmailSyncManager.requestCounter;
        if (b) {
            synchronized (this.pinnedRequestIds) {
                this.pinnedRequestIds.add(EmailSyncManager.requestCounter);
            }
        }
        return EmailSyncManager.requestCounter;
    }
    
    /**
     * Removes one pinned occurrence of the ID and reports whether there was one; Integer.valueOf
     * makes remove match by value instead of by list index.
     */
    private boolean releaseRequestId(final int n) {
        synchronized (this.pinnedRequestIds) {
            return this.pinnedRequestIds.remove(Integer.valueOf(n));
        }
    }
    
    /**
     * Tries up to n * 10 times, 100 ms apart, to add the key to the lock list, so n is roughly
     * seconds; a key equal to one already held blocks. Returns false when the tries run out or a
     * sleep fails.
     */
    private boolean acquireLock(final FolderKey folderKey, final int n) {
        for (int i = 0; i < n * 10; ++i) {
            synchronized (this.activeLocks) {
                if (!this.activeLocks.contains(folderKey)) {
                    this.activeLocks.add(folderKey);
                    return true;
                }
            }
            if (!SystemUtils.sleep(100L)) {
                return false;
            }
        }
        return false;
    }
    
    /**
     * Takes the lock for a key, waiting up to n seconds; on failure it checks how long the holder
     * has held it. At minutesHeld of 10 or more the lock is stale. If both holder and caller are
     * MessageSyncTask and the holder is not cancelled, the holder is cancelled and the caller
     * waits 30 more seconds. If that wait fails, or the holder is no MessageSyncTask, the caller's
     * key replaces the holder and true is returned. At 5 to 9 only a log line is written. Every
     * other case returns false.
     */
    public boolean tryLockEmailSync(final FolderKey o, final int n) {
        if (this.acquireLock(o, n)) {
            return true;
        }
        FolderKey folderKey = null;
        synchronized (this.activeLocks) {
            final int index = this.activeLocks.indexOf(o);
            if (index != -1) {
                folderKey = (FolderKey)this.activeLocks.get(index);
            }
        }
        if (folderKey != null) {
            // Measured from the holder's modifiedTime, while the log lines print its createdTime.
            final int minutesHeld = TimeSpan.difference(12, folderKey.modifiedTime.getTime(), Calendar.getInstance().getTime());
            if (minutesHeld >= 10) {
                UVCLogger.log(UVCLogger.INFO, "lockEmailSyncInProgress possible stale lock detected: " + LocaleUtils.getDateTimeFormat().format(folderKey.createdTime.getTime()) + " account: " + folderKey.toString());
                boolean b = false;
                if (folderKey instanceof MessageSyncTask && o instanceof MessageSyncTask) {
                    if (!((MessageSyncTask)folderKey).isCancelled()) {
                        ((MessageSyncTask)folderKey).cancel();
                        if (this.acquireLock(o, 30)) {
                            return true;
                        }
                        b = true;
                    }
                }
                else if (!(folderKey instanceof MessageSyncTask)) {
                    b = true;
                }
                if (b) {
                    UVCLogger.log(UVCLogger.INFO, "lockEmailSyncInProgress stale lock detected: " + LocaleUtils.getDateTimeFormat().format(folderKey.createdTime.getTime()) + " account: " + folderKey.toString() + ". Deactivating thread!");
                    // Removal and insertion happen under one lock, so no other thread can take the
                    // key in between.
                    synchronized (this.activeLocks) {
                        this.activeLocks.remove(folderKey);
                        this.activeLocks.add(o);
                    }
                    return true;
                }
            }
            else if (minutesHeld >= 5) {
                UVCLogger.log(UVCLogger.INFO, "lockEmailSyncInProgress returning false. Lock taking long time: " + LocaleUtils.getDateTimeFormat().format(folderKey.createdTime.getTime()) + " account: " + folderKey.toString());
            }
        }
        return false;
    }
    
    /**
     * Removes the first held key equal to the given one; callers release only keys they took.
     */
    public void unlock(final FolderKey folderKey) {
        synchronized (this.activeLocks) {
            this.activeLocks.remove(folderKey);
        }
    }
    
    /**
     * True when any held FolderKey's equals accepts the server response; handleResponse uses it to
     * skip starting a background sync while such a key is held.
     */
    public boolean hasLockFor(final ServerResponse serverResponse) {
        synchronized (this.activeLocks) {
            final Iterator<FolderKey> iterator = this.activeLocks.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().equals(serverResponse)) {
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * Starts a background MessageSyncTask with request ID 0; b and b2 are passed through to the
     * task.
     */
    public void startBackgroundSync(final MessageContent messageContent, final GroupFolderData groupFolderData, final boolean b, final boolean b2) {
        new MessageSyncTask(this.appContext, this.accountRegistry, this, this.responseQueue, messageContent, groupFolderData, b, b2).syncInBackground(false, 0);
    }
    
    /**
     * Returns a new MessageChangeNotifier for the account and folder, linked to this manager;
     * nothing is started here.
     */
    public MessageChangeNotifier createSyncTask(final MessageContent messageContent, final GroupFolderData groupFolderData) {
        return new MessageChangeNotifier(this, messageContent, groupFolderData);
    }
    
    /**
     * A null folder is ignored; otherwise the folder code is removed from the in-progress set as a
     * boxed value.
     */
    void releaseFolder(final GroupFolderData groupFolderData) {
        if (groupFolderData == null) {
            return;
        }
        synchronized (this.inProgressFolderCodes) {
            this.inProgressFolderCodes.remove(groupFolderData.getFolderCode());
        }
    }
    
    /**
     * Downloads attachments of the user's mail since the given date. It reads attachment rows,
     * refreshes and checks them, and keeps only attachments stored locally. It then loads their
     * messages from the registry or the database and drops attachments whose message is flagged,
     * deleted or not found. The rest go to downloadAttachments; n, when not 0, caps how many are
     * kept.
     */
    void syncMessagesSince(final Date date, final int n, final GroupMenuHandler progressMonitor) {
        final ArrayList<MessageAttachment> list = new ArrayList<MessageAttachment>();
        final MailIdQuery query = new MailIdQuery(this.globalPool.getUserIDCode(), this.appContext, false);
        query.setSinceDate(date);
        final ResultSetInterface resultSet = query.execute();
        if (resultSet != null) {
            while (resultSet.moveNext()) {
                list.add(MailItemStore.readAttachment(resultSet, 0));
            }
            // The result set is closed once all rows are read.
            resultSet.close();
        }
        if (list.size() > 0) {
            MailItemStore.refreshAttachments(this.appContext, this.userPreferences.getUserLocalMachineCode(), (MessageAttachment[])list.toArray(new MessageAttachment[list.size()]), false);
        }
        final ArrayList<MessageData> list2 = new ArrayList<MessageData>();
        final ArrayList<Integer> list3 = new ArrayList<Integer>();
        final Iterator<MessageAttachment> iterator2 = list.iterator();
        while (iterator2.hasNext()) {
            final MessageAttachment attachment = iterator2.next();
            MailItemStore.checkAttachment(attachment, this.userPreferences.getUserLocalMachineCode(), this.userPreferences.storageDir, this.appContext, false, true);
            if (attachment.isAttachment() && attachment.isStoredLocally()) {
                // The cap compares the shrinking list size, so early qualifying items are removed
                // first. With 12 items and n 10, the first two qualifying items are dropped,
                // leaving 10; removals of non-qualifying items also count toward it.
                if (n != 0 && list.size() > n) {
                    iterator2.remove();
                    continue;
                }
                // Messages already known to the registry are used directly; the rest have their
                // codes collected for database queries in batches.
                final MessageData messageData = this.accountRegistry.findMessage(-1, this.globalPool.getUserIDCode(), attachment.getMessageCode());
                if (messageData != null) {
                    list2.add(messageData);
                    continue;
                }
                list3.add(attachment.getMessageCode());
                continue;
            }
            iterator2.remove();
        }
        if (list3.size() > 0) {
            final Iterator<Integer> iterator3 = list3.iterator();
            while (iterator3.hasNext()) {
                final StringBuilder sb = new StringBuilder();
                // The do-while always adds at least one code, then keeps adding while codes remain
                // and the text is at most 7900 characters, so each query's code list stays near
                // that size.
                do {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(iterator3.next().toString());
                } while (iterator3.hasNext() && sb.length() <= 7900);
                final ResultSetInterface messageRows = new MessageResultSet(4, 1, this.globalPool.getUserIDCode(), sb.toString(), this.appContext).execute();
                if (messageRows != null) {
                    // Rows are read as messages of a folder object built with code 0 for the
                    // current user.
                    list2.addAll(this.accountRegistry.getMessageModel().readMessages(new GroupFolderData(0, this.globalPool.getUserIDCode(), 0, "", 0, GroupFolderData.RecordType.DEFAULT), messageRows, 1));
                    messageRows.close();
                }
            }
        }
        final Iterator<MessageAttachment> iterator4 = list.iterator();
        while (iterator4.hasNext()) {
            final MessageAttachment attachment = iterator4.next();
            boolean b = false;
            final Iterator<MessageData> iterator5 = list2.iterator();
            while (iterator5.hasNext()) {
                final MessageData messageData = iterator5.next();
                if (attachment.getMessageCode() != messageData.getDBCode()) {
                    continue;
                }
                b = true;
                // An attachment whose message is flagged or deleted is dropped together with that
                // message. Because the message also leaves list2, later attachments of the same
                // message find no match and are dropped too.
                if (messageData.isFlagged() || messageData.isDeleted()) {
                    iterator4.remove();
                    iterator5.remove();
                    break;
                }
            }
            // Attachments whose message was never found are dropped.
            if (!b) {
                iterator4.remove();
            }
        }
        this.downloadAttachments(list, list2, null, null, false, progressMonitor);
    }
    
    /**
     * Queues each attachment whose message is in list2 and not deleted on the shared
     * AttachmentBatch, targeting a file in the account's attachment directory, then waits for the
     * batch to drain. With messageContent null, the directory is looked up for each message's
     * account. b turns on progress reports to SendRecvSummaryPanel for messageContent and
     * groupFolderData.
     */
    public void downloadAttachments(final List list, final List list2, final MessageContent messageContent, final GroupFolderData groupFolderData, final boolean b, final GroupMenuHandler progressMonitor) {
        final long currentTimeMillis = System.currentTimeMillis();
        final AttachmentBatch batch = AttachmentBatch.getInstance(this.appContext);
        int n = 0;
        String attachmentDirectory = null;
        if (messageContent != null) {
            attachmentDirectory = this.accountRegistry.getAttachmentDirectory(messageContent);
        }
        int n2 = 0;
        // Processing stops at once if the pool disconnects.
        for (final MessageAttachment attachment : (List<MessageAttachment>)list) {
            if (this.globalPool.isDisconnected()) {
                break;
            }
            ++n;
            MessageData obj = null;
            for (final MessageData messageData : (List<MessageData>)list2) {
                if (messageData.getDBCode() == attachment.getMessageCode()) {
                    obj = messageData;
                    break;
                }
            }
            if (obj != null && !obj.isDeleted()) {
                String directory = attachmentDirectory;
                if (directory == null) {
                    directory = this.accountRegistry.getAttachmentDirectory(this.accountRegistry.findAccountForMessage(obj, false));
                }
                final AttachmentTask task = new AttachmentTask(attachment, 0);
                attachment.setState(16);
                // The target path comes from FileUtils.resolveFile on the directory and the
                // attachment's file name.
                batch.enqueue(task, true, false, FileUtils.resolveFile(directory, attachment.getFileName(), true).getAbsolutePath());
                try {
                    // Paces the queue at 250 ms per item. A failed slot wait ends the run only
                    // once more than 180 000 ms (three minutes) have passed since the method
                    // began.
                    Thread.sleep(250L);
                    if (!batch.waitForSlot(60) && System.currentTimeMillis() - currentTimeMillis > 180000L) {
                        UVCLogger.log(UVCLogger.WARNING, "downloadFileAttachments taking too long. Timing out...");
                        return;
                    }
                    if (progressMonitor != null) {
                        // State 2 from the progress monitor stops queueing, and the drain wait
                        // below then ends immediately.
                        if (progressMonitor.getState() == 2) {
                            break;
                        }
                        // Percent of items visited, skipped ones included: the 3rd of 12 gives 25.
                        progressMonitor.setProgress((int)((double)n / list.size() * 100.0));
                    }
                    if (b) {
                        // n2 counts the items before the current one, so the first item reports 0
                        // of the list size.
                        SendRecvSummaryPanel.setProgress(messageContent, groupFolderData, n2, list.size(), null);
                    }
                }
                catch (Throwable t) {
                    return;
                }
            }
            ++n2;
        }
        // Waits in 1 s steps while items are pending. Without a monitor the wait lasts up to 60 s;
        // with one it lasts until the monitor's state becomes 2 or the batch empties, with no time
        // cap.
        for (int n3 = 0; batch.getPendingCount() > 0 && ((progressMonitor != null) ? (progressMonitor.getState() != 2) : (n3 < 60)); ++n3) {
            if (!SystemUtils.sleep(1000L)) {
                return;
            }
        }
    }
    
    /**
     * Starts an OutboxSender thread for the list unless the registry's user settings are disabled
     * or the list is empty; b is passed through.
     */
    void startSyncTask(final ArrayList list, final boolean b) {
        if (!this.accountRegistry.userSettings.isEnabled()) {
            return;
        }
        if (list.isEmpty()) {
            return;
        }
        new OutboxSender(this.appContext, this.accountRegistry, this, this.responseQueue, list, b).start();
    }
}
