// The mail store service over JavaMail: opens folder handles on an account's server for folder work
// (create, rename, delete) and message work by UID (copy, delete, flags), and keeps the handles
// open in it. A MailSession handed out by ServerProber is itself one connection (store or SMTP).
package com.uvc.mail;

import com.uvc.data.GroupFolderData;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;

import com.sun.mail.imap.AppendUID;
import com.sun.mail.imap.IMAPFolder;

public class MailSession {

    /** The handles opened by this session and not closed yet. */
    private final List<FolderHandle> openHandles = new ArrayList<>();

    /** The connection, when this session was opened by ServerProber. */
    FolderHandle handle;
    Transport transport;

    public MailSession() {
    }

    MailSession(FolderHandle handle, Transport transport) {
        this.handle = handle;
        this.transport = transport;
    }

    /** A JavaMail session for the account's incoming server, or its outgoing one for "smtp". */
    static Session sessionFor(String protocol, MessageContent account) {
        boolean smtp = "smtp".equals(protocol);
        Properties props = new Properties();
        String p = "mail." + protocol + ".";
        props.put(p + "host", smtp ? String.valueOf(account.outgoingServer) : account.incomingHost);
        int port = smtp ? account.outgoingPort : account.incomingPort;
        if (port > 0) {
            props.put(p + "port", Integer.toString(port));
        }
        if (smtp ? account.outgoingSsl : account.incomingSsl) {
            props.put(p + "ssl.enable", "true");
        }
        if (smtp && account.useTls) {
            props.put(p + "starttls.enable", "true");
        }
        if (smtp && account.outgoingAuthMode != 0) {
            props.put(p + "auth", "true");
        }
        // reading a message leaves its \Seen flag as it was: the read state is the user's (mark read/unread)
        props.put("mail.imap.peek", "true");
        if (account.timeout > 0) {
            String millis = Integer.toString(account.timeout * 1000);
            props.put(p + "connectiontimeout", millis);
            props.put(p + "timeout", millis);
        }
        return Session.getInstance(props);
    }

    /** Logs in to the account's store; password overrides the stored one; retry tries once more. */
    static Store connectStore(String protocol, MessageContent account, String password, boolean retry)
            throws MessagingException {
        Store store = sessionFor(protocol, account).getStore(protocol);
        String pass = password != null ? password : account.password;
        try {
            store.connect(account.incomingHost, account.userName, pass);
        } catch (javax.mail.AuthenticationFailedException e) {
            throw e;
        } catch (MessagingException e) {
            if (!retry) {
                throw e;
            }
            store.connect(account.incomingHost, account.userName, pass);
        }
        return store;
    }

    /** Connects to the account's SMTP server, logging in as its outgoingAuthMode says. */
    static Transport connectTransport(MessageContent account, boolean retry) throws MessagingException {
        Transport transport = sessionFor("smtp", account).getTransport("smtp");
        try {
            loginTransport(transport, account);
        } catch (javax.mail.AuthenticationFailedException e) {
            throw e;
        } catch (MessagingException e) {
            if (!retry) {
                throw e;
            }
            loginTransport(transport, account);
        }
        return transport;
    }

    private static void loginTransport(Transport transport, MessageContent account) throws MessagingException {
        if (account.outgoingAuthMode == 0) {
            transport.connect();
        } else if (account.outgoingAuthMode == 1) {
            transport.connect(account.userName, account.password);
        } else {
            transport.connect(account.outgoingUserName, account.outgoingPassword);
        }
    }

    /** The folder's path on the server; a folder without one is the INBOX. */
    static String pathOf(GroupFolderData folder) {
        String path = folder == null ? null : folder.getRelativePath();
        return path == null || path.isEmpty() ? "INBOX" : path;
    }

    static void closeQuietly(FolderHandle handle, boolean expunge) {
        try {
            if (handle.folder != null && handle.folder.isOpen()) {
                handle.folder.close(expunge);
            }
        } catch (MessagingException e) {
            com.uvc.utils.UVCLogger.log(e, null, false);
        }
        try {
            if (handle.store != null) {
                handle.store.close();
            }
        } catch (MessagingException e) {
            com.uvc.utils.UVCLogger.log(e, null, false);
        }
        handle.folder = null;
        handle.messagesByUid.clear();
    }

    /** Connects to the account's store and, with a folder, opens that folder read-write. */
    public FolderHandle openFolder(String protocol, MessageContent account, GroupFolderData folder, boolean retry,
            String password) throws MessagingException {
        FolderHandle h = new FolderHandle(protocol, account, folder, retry, password);
        h.store();
        if (folder != null) {
            try {
                h.folder();
            } catch (MessagingException e) {
                closeQuietly(h, false);
                throw e;
            }
        }
        synchronized (openHandles) {
            openHandles.add(h);
        }
        return h;
    }

    /** Closes the handle's folder and connection; returns the store's hierarchy separator. */
    public char close(FolderHandle h) {
        if (h == null) {
            return '/';
        }
        char separator = '/';
        try {
            if (h.store != null && h.store.isConnected()) {
                separator = h.store.getDefaultFolder().getSeparator();
            }
        } catch (MessagingException e) {
            com.uvc.utils.UVCLogger.log(e, null, false);
        }
        closeQuietly(h, false);
        synchronized (openHandles) {
            openHandles.remove(h);
        }
        return separator;
    }

    public boolean createFolder(FolderHandle h, GroupFolderData folder) throws MessagingException {
        Folder f = h.store().getFolder(pathOf(folder));
        return !f.exists() && f.create(Folder.HOLDS_MESSAGES);
    }

    public boolean renameFolder(FolderHandle h, GroupFolderData folder, String newPath) throws MessagingException {
        Store store = h.store();
        Folder f = store.getFolder(pathOf(folder));
        if (f.isOpen()) {
            f.close(false);
        }
        return f.renameTo(store.getFolder(newPath));
    }

    public boolean deleteFolder(FolderHandle h, GroupFolderData folder) throws MessagingException {
        Folder f = h.store().getFolder(pathOf(folder));
        return f.exists() && f.delete(true);
    }

    private static Message byUid(FolderHandle h, long uid) throws MessagingException {
        Message m = h.messagesByUid.get(uid);
        if (m == null) {
            m = ((UIDFolder) h.folder()).getMessageByUID(uid);
            if (m != null) {
                h.messagesByUid.put(uid, m);
            }
        }
        return m;
    }

    /**
     * Deletes the messages with the UIDs from the handle's folder and expunges them; returns the
     * UIDs deleted, and adds to missing those no longer on the server.
     */
    public long[] deleteMessages(FolderHandle h, long[] uids, List<Long> missing) throws MessagingException {
        long[] found = new long[uids.length];
        int n = 0;
        for (long uid : uids) {
            Message m = byUid(h, uid);
            if (m == null) {
                missing.add(uid);
            } else {
                m.setFlag(Flags.Flag.DELETED, true);
                found[n++] = uid;
                h.messagesByUid.remove(uid);
            }
        }
        if (n > 0) {
            h.folder().expunge();
        }
        return java.util.Arrays.copyOf(found, n);
    }

    /**
     * Sets (set) or clears the flags chosen (seen, answered, flagged) on the messages with the UIDs;
     * returns the UIDs of the messages found.
     */
    public long[] setFlags(FolderHandle h, long[] uids, boolean seen, boolean answered, boolean flagged, boolean set)
            throws MessagingException {
        Flags flags = new Flags();
        if (seen) {
            flags.add(Flags.Flag.SEEN);
        }
        if (answered) {
            flags.add(Flags.Flag.ANSWERED);
        }
        if (flagged) {
            flags.add(Flags.Flag.FLAGGED);
        }
        long[] done = new long[uids.length];
        int n = 0;
        for (long uid : uids) {
            Message m = byUid(h, uid);
            if (m != null) {
                m.setFlags(flags, set);
                done[n++] = uid;
            }
        }
        return java.util.Arrays.copyOf(done, n);
    }

    /**
     * Copies (or with move, moves) the messages with the UIDs to the target folder; returns their
     * UIDs there, in the same order (0 where the server does not tell them).
     */
    public long[] copyMessages(FolderHandle h, long[] uids, GroupFolderData target, boolean move)
            throws MessagingException {
        List<Message> msgs = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < uids.length; i++) {
            Message m = byUid(h, uids[i]);
            if (m != null) {
                msgs.add(m);
                positions.add(i);
            }
        }
        long[] copied = new long[uids.length];
        if (msgs.isEmpty()) {
            return copied;
        }
        Folder source = h.folder();
        Folder dest = h.store().getFolder(pathOf(target));
        Message[] array = msgs.toArray(new Message[0]);
        if (source instanceof IMAPFolder) {
            AppendUID[] result = ((IMAPFolder) source).copyUIDMessages(array, dest);
            for (int i = 0; result != null && i < result.length; i++) {
                if (result[i] != null) {
                    copied[positions.get(i)] = result[i].uid;
                }
            }
        } else {
            source.copyMessages(array, dest);
        }
        if (move) {
            for (int i = 0; i < array.length; i++) {
                array[i].setFlag(Flags.Flag.DELETED, true);
                h.messagesByUid.remove(uids[positions.get(i)]);
            }
            source.expunge();
        }
        return copied;
    }

    /**
     * Adds the mail records to the handle's folder on the server; returns the UIDs they got there
     * (0 where the server does not tell them).
     */
    public long[] appendMessages(FolderHandle h, app.messenger.ui.MessageData[] messages)
            throws MessagingException, java.io.IOException {
        Folder folder = h.folder();
        Session session = sessionFor(h.protocol, h.account);
        Message[] mime = new Message[messages.length];
        for (int i = 0; i < messages.length; i++) {
            mime[i] = MimeConverter.toMimeMessage(session, messages[i]);
        }
        long[] uids = new long[messages.length];
        if (folder instanceof IMAPFolder) {
            AppendUID[] result = ((IMAPFolder) folder).appendUIDMessages(mime);
            for (int i = 0; result != null && i < result.length; i++) {
                if (result[i] != null) {
                    uids[i] = result[i].uid;
                }
            }
        } else {
            folder.appendMessages(mime);
        }
        return uids;
    }

    /** The handle of this session open on the account's folder, or null. */
    public FolderHandle findCachedFolder(MessageContent account, GroupFolderData folder) {
        synchronized (openHandles) {
            for (FolderHandle h : openHandles) {
                if (h.account.equals(account) && h.folderData != null && h.folderData.equals(folder)) {
                    return h;
                }
            }
        }
        return null;
    }

    /**
     * Forgets the messages with the UIDs in the handles open on the folder, as they were changed
     * elsewhere (removed: they left the folder).
     */
    public void invalidateUids(GroupFolderData folder, long[] uids, boolean removed) {
        synchronized (openHandles) {
            for (FolderHandle h : openHandles) {
                if (h.folderData != null && h.folderData.equals(folder)) {
                    for (long uid : uids) {
                        h.messagesByUid.remove(uid);
                    }
                }
            }
        }
    }
}
