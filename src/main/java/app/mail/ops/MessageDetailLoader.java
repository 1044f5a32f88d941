/*
 * Fills one MessageData with its stored body, headers, follow-up and threading fields, reading
 * from the local cache or the remote server, and can write a remote result back into the cache.
 * load() picks the source; for incoming mail while online it runs this object on the background
 * pool and waits up to a second before querying remotely itself. run() does two jobs, chosen by
 * pendingUpdate: the background load, or the cache write that populate() schedules. A lock on this
 * object and the resultLoaded flag make sure that only one of the racing loads populates the
 * detail.
 */
package app.mail.ops;

import com.uvc.database.ResultSetInterface;
import com.uvc.database.SqlResultSet;
import com.uvc.CompletionSignal;
import com.uvc.utils.UVCLogger;

import app.messenger.ui.MessageData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;

class MessageDetailLoader
implements Runnable {
    private final MessageResultSet owner;
    private boolean pendingUpdate;
    private final CompletionSignal loadLatch;
    private final MessageData detail;
    private byte[] messageObject;
    private String message;
    private String messageHeaders;
    private Date createdDate;
    private Date lastModifiedDate;
    private boolean resultLoaded;

    MessageDetailLoader(MessageResultSet owner, MessageData detail) {
        this.owner = owner;
        this.pendingUpdate = false;
        this.loadLatch = new CompletionSignal();
        this.resultLoaded = false;
        this.detail = detail;
        // Cleared here so that a value left on the owner does not trigger a cache write-back for
        // this load.
        this.owner.notSpam = false;
    }

    final void load() {
        // The cache is used only when the folder type is not 1, the owner is forced local or
        // belongs to the signed-in user, and caching is enabled; every other case queries the
        // server directly.
        if (this.owner.folderType != 1 && (this.owner.forceLocal || this.owner.userCode == this.owner.application.getUserIDCode()) && this.owner.application.isLocalCachingEnabled()) {
            if (this.detail.isIncomingMessage() && !this.owner.application.isWorkingOffline()) {
                // With pendingUpdate still false, run() takes its load branch on the pool thread.
                this.owner.globalPool.getThreadPool().invokeInBackground(this);
                // Give the background load a second, then fall back to the remote query.
                if (this.loadLatch.waitFor(1000)) {
                    return;
                }
                // The background load may still finish after the timeout, so whichever thread
                // takes this lock first populates and sets resultLoaded, and the other skips.
                synchronized (this) {
                    if (!this.resultLoaded) {
                        this.populate(this.owner.getRemoteResultSet(), false);
                        this.resultLoaded = true;
                    }
                }
            } else {
                // Outgoing or offline messages read the cache synchronously; the owner's notSpam
                // value decides whether the result is also written back.
                this.populate(this.owner.getResultSet(), this.owner.notSpam);
            }
        } else {
            this.populate(this.owner.getRemoteResultSet(), false);
        }
    }

    /**
     * Reads only the first row, by column position, and closes any non-null result set even when
     * it is empty. An exception while reading is logged and swallowed, so fields assigned before
     * it stay set.
     */
    private void populate(ResultSetInterface rsi, boolean fullLoad) {
        if (rsi == null) {
            return;
        }
        if (rsi.moveNext()) {
            try {
                this.messageObject = rsi.getBlob(0);
                this.message = rsi.getStringNoNull(1);
                this.detail.followUpNote = rsi.getStringNoNull(2);
                this.detail.setFollowUpDate(rsi.getDate(3));
                this.messageHeaders = rsi.getString(4);
                if (fullLoad) {
                    // Write the loaded detail back to the local cache in the background.
                    this.createdDate = rsi.getDate(5);
                    this.lastModifiedDate = rsi.getDate(6);
                    this.owner.notSpam = false;
                    // Set before the pool call so the queued run() saves the captured values
                    // instead of loading again.
                    this.pendingUpdate = true;
                    this.owner.globalPool.getThreadPool().invokeInBackground(this);
                }
                if (this.detail.getMessageType() == 1) {
                    this.detail.scheduledDate = rsi.getUTCDate(7);
                }
                this.detail.messageIdHeader = rsi.getString(8);
                this.detail.inReplyTo = rsi.getString(9);
                this.detail.requiresAck = true;
                String bodyHeaders = this.messageHeaders;
                // In folder type 2 a missing header value is passed on as an empty string rather
                // than null.
                if (this.owner.folderType == 2 && bodyHeaders == null) {
                    bodyHeaders = "";
                }
                this.detail.setMessageContent(this.message, bodyHeaders, this.messageObject, true);
            }
            catch (Throwable e) {
                UVCLogger.logError(e, "SelectMessageDetails: " + e, false);
            }
        }
        rsi.close();
    }

    @Override
    public void run() {
        if (!this.pendingUpdate) {
            ResultSetInterface rsi = null;
            // The cache query runs before the lock is taken, so a foreground thread that gave up
            // waiting can take the lock and load remotely meanwhile.
            if (this.owner.hasCachedResult()) {
                rsi = this.owner.loadResultSet();
            }
            synchronized (this) {
                if (!this.resultLoaded) {
                    if (rsi == null) {
                        rsi = this.owner.getRemoteResultSet();
                    }
                    this.populate(rsi, this.owner.notSpam);
                    this.resultLoaded = true;
                } else {
                    if (rsi != null) {
                        rsi.close();
                    }
                    return;
                }
            }
            this.loadLatch.signal();
        } else {
            this.saveDetail(this.messageObject, this.message, this.messageHeaders, this.createdDate, this.lastModifiedDate);
        }
    }

    /**
     * Without a pooled connection the write is skipped silently. The detail row is written first,
     * then the message row copies its LastModifiedDate into localBlobLastModifiedDate; a failure
     * sets owner.failed, and the connection is released with the negation of that flag.
     */
    private void saveDetail(byte[] messageObject, String msgBody, String msgHeaders, Date createdDate, Date lastModifiedDate) {
        Connection updateConnection = this.owner.application.getLocalDatabaseManager().getPooledConnection((String)null, "MessageDb.updateMessageDetail");
        if (updateConnection == null) {
            return;
        }
        PreparedStatement updateMessageStatus = null;
        PreparedStatement detailStatement = null;
        try {
            // An empty header string is stored as NULL.
            if (msgHeaders != null && msgHeaders.length() == 0) {
                msgHeaders = null;
            }
            updateMessageStatus = updateConnection.prepareStatement("UPDATE User_Messages SET localBlobLastModifiedDate = LastModifiedDate WHERE Code = ?");
            // hasAttachments selects an UPDATE of an existing detail row keyed by message code;
            // otherwise a new row is inserted with the user code and both dates.
            if (this.owner.hasAttachments) {
                detailStatement = updateConnection.prepareStatement("UPDATE User_MessageDetails SET MessageObject = ?, Message = ?, MessageHeaders = ?, LastModifiedDate = ? WHERE UserMessageCode = ?");
                detailStatement.setBytes(1, messageObject);
                detailStatement.setString(2, msgBody);
                detailStatement.setString(3, msgHeaders);
                SqlResultSet.setTimestamp(detailStatement, 4, lastModifiedDate, false);
                detailStatement.setInt(5, this.owner.messageCode);
            } else {
                detailStatement = updateConnection.prepareStatement("INSERT INTO User_MessageDetails (UserMessageCode, MessageObject, Message, MessageHeaders, UserCode, CreatedDate, LastModifiedDate) VALUES (?,?,?,?,?,?,?)");
                detailStatement.setInt(1, this.owner.messageCode);
                detailStatement.setBytes(2, messageObject);
                detailStatement.setString(3, msgBody);
                detailStatement.setString(4, msgHeaders);
                detailStatement.setInt(5, this.owner.userCode);
                SqlResultSet.setTimestamp(detailStatement, 6, createdDate, false);
                SqlResultSet.setTimestamp(detailStatement, 7, lastModifiedDate, false);
            }
            detailStatement.executeUpdate();
            updateMessageStatus.setInt(1, this.owner.messageCode);
            updateMessageStatus.executeUpdate();
        }
        catch (Throwable e) {
            UVCLogger.logError(e, null, true);
            this.owner.failed = true;
        }
        try {
            if (updateMessageStatus != null) {
                updateMessageStatus.close();
            }
            if (detailStatement != null) {
                detailStatement.close();
            }
        }
        catch (Throwable throwable) {
        }
        this.owner.application.getLocalDatabaseManager().releaseConnection(updateConnection, !this.owner.failed);
    }
}
