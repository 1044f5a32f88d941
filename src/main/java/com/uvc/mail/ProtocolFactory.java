// The mail sync's access to the servers over JavaMail: opens IMAP/POP3 sessions on an account's
// folder, lists the server's folders, lists messages for fetching and records them as fetched,
// and keeps one IDLE watch per account folder that tells a MessageChangeListener of changes.
package com.uvc.mail;

import com.uvc.data.GroupFolderData;
import com.uvc.utils.UVCLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.UIDFolder;
import javax.mail.event.MessageChangedEvent;
import javax.mail.event.MessageChangedListener;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;

import com.sun.mail.imap.IMAPFolder;

public class ProtocolFactory {

    /** The session watching each account folder with IDLE. */
    private final Map<String, MailFetchSession> watches = new HashMap<>();

    private static String keyOf(MessageContent account, GroupFolderData folder) {
        return account.ownerCode + "/" + account.accountCode + "/" + MailSession.pathOf(folder);
    }

    /**
     * Logs in to the account's server ("imap" or "pop3") and opens the folder (POP3: the inbox; IMAP
     * without a folder: none, for folder listing). password overrides the stored one; retry tries
     * the login once more when it fails for another reason than the credentials.
     */
    public MailFetchSession openSession(String protocol, MessageContent account, GroupFolderData folder,
            boolean retry, String password) throws MessagingException {
        MailFetchSession fm = new MailFetchSession(protocol, account, folder, password);
        fm.store = MailSession.connectStore(protocol, account, password, retry);
        if (folder != null || fm.isPop3()) {
            try {
                fm.folder = fm.store.getFolder(fm.isPop3() ? "INBOX" : MailSession.pathOf(folder));
                fm.folder.open(Folder.READ_WRITE);
            } catch (MessagingException e) {
                fm.store.close();
                throw e;
            }
        }
        return fm;
    }

    /** The server's folders that hold messages, as IMAP folder data (path, name, IMAP bit 0x10). */
    public GroupFolderData[] listFolders(MailFetchSession fm) throws MessagingException {
        return foldersOf(fm.store, fm.account);
    }

    static GroupFolderData[] foldersOf(javax.mail.Store store, MessageContent account) throws MessagingException {
        List<GroupFolderData> list = new ArrayList<>();
        for (Folder f : store.getDefaultFolder().list("*")) {
            if ((f.getType() & Folder.HOLDS_MESSAGES) == 0) {
                continue;
            }
            GroupFolderData data = new GroupFolderData(0, account.ownerCode, 0, f.getName(), 0,
                    GroupFolderData.RecordType.INBOX);
            data.setRelativePath(f.getFullName());
            data.setBitflags(0x10);
            list.add(data);
        }
        return list.toArray(new GroupFolderData[0]);
    }

    public char getHierarchyDelimiter(MailFetchSession fm) throws MessagingException {
        return fm.store.getDefaultFolder().getSeparator();
    }

    /**
     * Lists the folder's messages from number start+1 on for fetching (ids, flags, sizes);
     * keepOnServer: nothing is removed from the server in this session.
     */
    public void prepareFetch(MailFetchSession fm, int start, boolean keepOnServer) throws MessagingException {
        fm.keepOnServer = keepOnServer;
        fm.position = 0;
        int count = fm.folder.getMessageCount();
        fm.messages = count > start ? fm.folder.getMessages(start + 1, count) : new Message[0];
        FetchProfile profile = new FetchProfile();
        profile.add(UIDFolder.FetchProfileItem.UID);
        profile.add(FetchProfile.Item.FLAGS);
        profile.add(FetchProfile.Item.SIZE);
        fm.folder.fetch(fm.messages, profile);
    }

    /**
     * Records the message (IMAP UID, POP3 number) as fetched at the time; on a POP3 account that does
     * not leave mail on the server the message is marked for removal (it goes when the session closes).
     */
    public void markFetched(MailFetchSession fm, int id, Date when) throws MessagingException {
        fm.fetched.put(id, when);
        if (!fm.isPop3() || fm.keepOnServer || fm.account.leaveOnServer) {
            return;
        }
        Message m = fm.folder.getMessage(id);
        if (!m.isSet(Flags.Flag.DELETED)) {
            m.setFlag(Flags.Flag.DELETED, true);
            fm.deletedUids.add(fm.idOf(m));
            fm.removedCount++;
        }
    }

    /**
     * The next listed message the account's UID list (MessageContent.getSyncConnection) does not
     * know yet, as a mail record with its server id; known messages are marked seen on the way (a
     * change of their read/answered flags is noted). The first call starts the pass, and null ends
     * it when no message is left. parse: the message was sent after since and its body is read now.
     * factory is the protocol factory of the session that builds the record.
     */
    public FetchResult nextMessage(MailFetchSession fm, Date since, ProtocolFactory factory)
            throws MessagingException, java.io.IOException {
        SyncConnection state = fm.account.getSyncConnection(fm.folderData);
        if (fm.position == 0) {
            state.beginPass();
        }
        while (fm.position < fm.messages.length) {
            Message m = fm.messages[fm.position++];
            String id = fm.idOf(m);
            fm.currentId = fm.isPop3() ? m.getMessageNumber() : (int) ((UIDFolder) fm.folder).getUID(m);
            ServerMessageEntry known = state.findEntry(id);
            if (known != null) {
                state.markSeen(known, (int) flagBits(m));
                continue;
            }
            try {
                Object message = MimeConverter.toMessageData(m, fm.account);
                Date sent = m.getSentDate();
                return new FetchResult(message, id, since == null || sent == null || sent.after(since));
            } catch (MessagingException | java.io.IOException | RuntimeException e) {
                UVCLogger.log(e, null, false);
                fm.errors.add(id + "<UID END>" + e);
            }
        }
        state.endPass();
        return null;
    }

    /** The message with the server id (IMAP UID, POP3 UIDL) as a mail record, or null when it is gone. */
    public Object fetchMessage(MailFetchSession fm, String id, ProtocolFactory factory)
            throws MessagingException, java.io.IOException {
        Message found = null;
        if (fm.isPop3()) {
            for (Message m : fm.folder.getMessages()) {
                if (id.equals(fm.idOf(m))) {
                    found = m;
                    break;
                }
            }
        } else {
            try {
                found = ((UIDFolder) fm.folder).getMessageByUID(Long.parseLong(id));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return found == null ? null : MimeConverter.toMessageData(found, fm.account);
    }

    /** The IDLE watch on the account's folder, or null when there is none. */
    public synchronized FolderStatus getFolderStatus(MessageContent account, GroupFolderData folder) {
        MailFetchSession fm = watches.get(keyOf(account, folder));
        return fm == null ? null : fm.status;
    }

    /** No live watch on the account's folder: none, or its connection is gone. */
    public synchronized boolean isStale(MessageContent account, GroupFolderData folder) {
        MailFetchSession fm = watches.get(keyOf(account, folder));
        return fm == null || !fm.idling || fm.folder == null || !fm.folder.isOpen();
    }

    /** The session watching the account's folder, or null. */
    public synchronized MailFetchSession currentSession(MessageContent account, GroupFolderData folder) {
        return watches.get(keyOf(account, folder));
    }

    /**
     * Hands the session to an IDLE watch of its folder (IMAP only) that tells the listener of new,
     * removed and changed messages until the listener stops, the connection drops or, with
     * seconds &gt; 0, that time has passed. The watch replaces an earlier one on the folder.
     */
    public void beginIdle(MailFetchSession fm, MessageChangeListener listener, int seconds) {
        if (fm == null || fm.isPop3() || !(fm.folder instanceof IMAPFolder) || !fm.folder.isOpen()) {
            return;
        }
        String key = keyOf(fm.account, fm.folderData);
        MailFetchSession earlier;
        synchronized (this) {
            earlier = watches.put(key, fm);
            fm.status = new FolderStatus();
            fm.idling = true;
        }
        if (earlier != null && earlier != fm) {
            earlier.idling = false;
            disconnect(earlier);
        }
        Thread t = new Thread(() -> watch(key, fm, listener, seconds), "IDLE " + key);
        t.setDaemon(true);
        t.start();
    }

    private void watch(String key, MailFetchSession fm, MessageChangeListener listener, int seconds) {
        IMAPFolder folder = (IMAPFolder) fm.folder;
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : Long.MAX_VALUE;
        folder.addMessageCountListener(new MessageCountListener() {
            @Override
            public void messagesAdded(MessageCountEvent e) {
                listener.onMessagesReceived(e.getMessages().length);
            }

            @Override
            public void messagesRemoved(MessageCountEvent e) {
                listener.onMessageDeleted();
            }
        });
        folder.addMessageChangedListener(new MessageChangedListener() {
            @Override
            public void messageChanged(MessageChangedEvent e) {
                if (e.getMessageChangeType() == MessageChangedEvent.FLAGS_CHANGED) {
                    listener.onMessageChanged(flagBits(e.getMessage()), true, true, true);
                }
            }
        });
        if (seconds > 0) {
            Thread timer = new Thread(() -> {
                try {
                    Thread.sleep(seconds * 1000L);
                    if (fm.idling && folder.isOpen()) {
                        // any folder command ends the running IDLE so that the loop sees the deadline
                        folder.getMessageCount();
                    }
                } catch (InterruptedException | MessagingException | IllegalStateException e) {
                    // the watch has ended already
                }
            }, "IDLE end " + key);
            timer.setDaemon(true);
            timer.start();
        }
        try {
            while (fm.idling && !listener.isStopped() && System.currentTimeMillis() < end && folder.isOpen()) {
                folder.idle(true);
            }
        } catch (MessagingException | IllegalStateException e) {
            if (fm.idling && !listener.isStopped()) {
                UVCLogger.log(e, null, false);
            }
        } finally {
            fm.status.ended = true;
            fm.idling = false;
            synchronized (this) {
                watches.remove(key, fm);
            }
            disconnect(fm);
        }
    }

    /** The message's flags as the mail sync keeps them: 0x80 read, 8 answered. */
    private static long flagBits(Message m) {
        try {
            return (m.isSet(Flags.Flag.SEEN) ? 0x80 : 0) | (m.isSet(Flags.Flag.ANSWERED) ? 8 : 0);
        } catch (MessagingException e) {
            return 0;
        }
    }

    /**
     * Ends the session: a session handed to an IDLE watch stays with the watch; any other is closed
     * (POP3: the messages marked for removal go).
     */
    public void closeSession(MailFetchSession fm) {
        if (fm == null) {
            return;
        }
        synchronized (this) {
            if (fm.idling && watches.get(keyOf(fm.account, fm.folderData)) == fm) {
                return;
            }
        }
        disconnect(fm);
    }

    private static void disconnect(MailFetchSession fm) {
        try {
            if (fm.folder != null && fm.folder.isOpen()) {
                fm.folder.close(fm.isPop3() && fm.removedCount > 0);
            }
        } catch (MessagingException | IllegalStateException e) {
            UVCLogger.log(e, null, false);
        }
        try {
            if (fm.store != null) {
                fm.store.close();
            }
        } catch (MessagingException e) {
            UVCLogger.log(e, null, false);
        }
    }
}
