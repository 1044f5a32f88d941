/*
 * The UID list the mail sync keeps for one folder of an account (for a POP3 account: the account):
 * which server messages (IMAP UID or POP3 UIDL) were taken already and which local message each
 * became. It is loaded through EmailAccountCache (query 2 for a folder, query 1 for the whole
 * account), grows as messages are taken, and during a pass over the server's messages it notes the
 * messages seen, those whose flags changed on the server and, at the end, those gone from it.
 * As UpdateDetails it carries the last message UID that the account's sync details store.
 */
package com.uvc.mail;

import app.mail.ops.EmailAccountCache;
import app.messenger.ui.MessageData;

import com.uvc.AppContext;
import com.uvc.data.GroupFolderData;
import com.uvc.database.ResultSetInterface;
import com.uvc.records.UpdateDetails;
import com.uvc.services.GlobalPoolInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class SyncConnection extends UpdateDetails {

    public final MessageContent account;
    public final GroupFolderData folder;
    /** When the list was last loaded. */
    public Calendar lastConnectTime;
    /** The last message id of the folder on the server (IMAP UID, POP3 number). */
    public int lastUid;

    /** Indexes over the entries by server id, by message code and by numeric UID; rebuilt when null. */
    public HashMap<String, ServerMessageEntry> uidMap;
    public HashMap<Integer, ServerMessageEntry> codeMap;
    public HashMap<Long, ServerMessageEntry> entryMap;

    private final ArrayList<ServerMessageEntry> entries = new ArrayList<>();
    private final ArrayList<ServerMessageEntry> changed = new ArrayList<>();
    private boolean loaded;
    private boolean passComplete;
    private int userCode;

    public SyncConnection(MessageContent account, GroupFolderData folder) {
        this.account = account;
        this.folder = folder;
        this.userCode = account.ownerCode;
        this.lastMessageUID = account.lastMessageUid;
    }

    /** The list was loaded and can be trusted. */
    public synchronized boolean isConnected() {
        return loaded;
    }

    /** Ties the list to the signed-in session: its rows are read for the account's owner, else the session's user. */
    public synchronized void bind(GlobalPoolInterface pool) {
        userCode = account.ownerCode != 0 ? account.ownerCode : pool.getUserIDCode();
    }

    /** (Re)reads the entries of the folder (or the account) from the message tables; false when that failed. */
    public boolean load(AppContext app) {
        if (userCode == 0) {
            userCode = app.getGlobalPool().getUserIDCode();
        }
        boolean perFolder = folder != null && folder.getFolderCode() != 0;
        EmailAccountCache query = new EmailAccountCache(perFolder ? 2 : 1, account.accountCode,
                perFolder ? folder.getFolderCode() : 0, userCode, 0, app);
        ResultSetInterface rs = query.execute();
        if (rs == null) {
            synchronized (this) {
                loaded = false;
            }
            return false;
        }
        ArrayList<ServerMessageEntry> read = new ArrayList<>();
        try {
            while (rs.moveNext()) {
                read.add(new ServerMessageEntry(rs.getString(0), rs.getDate(1), rs.getLong(2),
                        perFolder ? rs.getLong(3) : 0));
            }
        } finally {
            rs.close();
        }
        synchronized (this) {
            entries.clear();
            entries.addAll(read);
            clearIndexes();
            loaded = true;
            lastConnectTime = Calendar.getInstance();
        }
        return true;
    }

    private void clearIndexes() {
        uidMap = null;
        codeMap = null;
        entryMap = null;
    }

    private void index() {
        if (uidMap != null && codeMap != null && entryMap != null) {
            return;
        }
        uidMap = new HashMap<>();
        codeMap = new HashMap<>();
        entryMap = new HashMap<>();
        for (ServerMessageEntry e : entries) {
            uidMap.put(e.uid, e);
            codeMap.put(e.code, e);
            entryMap.put(e.getUid(), e);
        }
    }

    /** The entry of the server id, or null. */
    public synchronized ServerMessageEntry findEntry(String uid) {
        if (uid == null) {
            return null;
        }
        index();
        return uidMap.get(uid);
    }

    /** The entry of the local message, or null. */
    public synchronized ServerMessageEntry findByDBCode(int code) {
        index();
        return codeMap.get(code);
    }

    /** Records a message taken from the server (replacing an earlier entry of the same id). */
    public synchronized void addEntry(String uid, Date created, int code, int flags) {
        ServerMessageEntry old = findEntry(uid);
        if (old != null) {
            entries.remove(old);
        }
        ServerMessageEntry e = new ServerMessageEntry(uid, created, code, flags);
        e.seen = true;
        entries.add(e);
        clearIndexes();
    }

    /** Forgets the server id (its message failed and is to be tried again). */
    public synchronized void removeUid(String uid) {
        ServerMessageEntry e = findEntry(uid);
        if (e != null) {
            entries.remove(e);
            clearIndexes();
        }
    }

    /** Forgets the entries of the messages (moved off the folder). */
    public synchronized void removeMessages(MessageData[] messages) {
        boolean removed = false;
        for (MessageData m : messages) {
            ServerMessageEntry e = m == null ? null : findByDBCode(m.getDBCode());
            if (e != null) {
                entries.remove(e);
                removed = true;
            }
        }
        if (removed) {
            clearIndexes();
        }
    }

    /** Starts a pass over the server's messages: none seen yet. */
    synchronized void beginPass() {
        passComplete = false;
        changed.clear();
        for (ServerMessageEntry e : entries) {
            e.seen = false;
        }
    }

    /** The pass reached the last server message. */
    synchronized void endPass() {
        passComplete = true;
    }

    /** The server still has the known message, with the flags; a flag change is noted. */
    synchronized void markSeen(ServerMessageEntry e, int serverFlags) {
        e.seen = true;
        int before = e.serverFlags >= 0 ? e.serverFlags : e.flags;
        if ((before & 0x8c) != (serverFlags & 0x8c)) {
            changed.add(new ServerMessageEntry(e.uid, e.created, e.code, serverFlags));
        }
        e.serverFlags = serverFlags;
    }

    /** The entries whose flags changed on the server in this pass (with the server's flags); the list empties. */
    public synchronized ServerMessageEntry[] takeChangedEntries() {
        ServerMessageEntry[] out = changed.toArray(new ServerMessageEntry[0]);
        changed.clear();
        return out;
    }

    /**
     * After a complete pass: the entries whose messages are gone from the server, which leave the list.
     * Empty when the pass did not reach the end.
     */
    public synchronized ServerMessageEntry[] takeDeletedEntries() {
        if (!passComplete) {
            return new ServerMessageEntry[0];
        }
        ArrayList<ServerMessageEntry> gone = new ArrayList<>();
        for (Iterator<ServerMessageEntry> i = entries.iterator(); i.hasNext(); ) {
            ServerMessageEntry e = i.next();
            if (!e.seen) {
                gone.add(e);
                i.remove();
            }
        }
        if (!gone.isEmpty()) {
            clearIndexes();
        }
        return gone.toArray(new ServerMessageEntry[0]);
    }

    /** The server's flags of the updates are now known, so the same change is not reported again. */
    public synchronized void storeFlags(ServerMessageEntry[] updates) {
        for (ServerMessageEntry u : updates) {
            ServerMessageEntry e = findEntry(u.uid);
            if (e != null) {
                e.serverFlags = u.flags;
            }
        }
    }

    /** The server ids of the local messages, read from the message tables by message code. */
    public UidEntry[] fetchUidEntries(MessageData[] messages, AppContext app) {
        ArrayList<UidEntry> out = new ArrayList<>();
        int pos = 0;
        while (pos < messages.length) {
            StringBuilder codes = new StringBuilder();
            while (pos < messages.length && codes.length() <= 7900) {
                if (codes.length() > 0) {
                    codes.append(',');
                }
                codes.append(messages[pos++].getDBCode());
            }
            EmailAccountCache query = new EmailAccountCache(userCode != 0 ? userCode : app.getGlobalPool().getUserIDCode(),
                    app, false);
            query.setParameters(3, account.accountCode, 0, codes.toString(), 0);
            ResultSetInterface rs = query.execute();
            if (rs == null) {
                return null;
            }
            try {
                while (rs.moveNext()) {
                    if (!rs.isFieldNull(5)) {
                        out.add(new UidEntry(rs.getLong(0), rs.getString(5), rs.getString(6)));
                    }
                }
            } finally {
                rs.close();
            }
        }
        return out.toArray(new UidEntry[0]);
    }
}
