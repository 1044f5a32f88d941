// A connection of a mail sync to an account's server (IMAP or POP3, over JavaMail) with the folder
// being synchronized open: the messages listed for fetching, the position in them and what was
// fetched, removed or failed on the way.
package com.uvc.mail;

import com.uvc.data.GroupFolderData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.UIDFolder;

import com.sun.mail.pop3.POP3Folder;

public class MailFetchSession {

    final String protocol;
    final MessageContent account;
    final GroupFolderData folderData;
    final String password;
    Store store;
    Folder folder;
    Message[] messages = new Message[0];
    int position;
    int currentId;
    /** Nothing is removed from the server in this session. */
    boolean keepOnServer;
    /** Messages marked for removal from a POP3 server; they go when the session closes. */
    int removedCount;
    final ArrayList errors = new ArrayList();
    final ArrayList deletedUids = new ArrayList();
    final Map<Integer, Date> fetched = new HashMap<>();
    volatile boolean idling;
    FolderStatus status;

    MailFetchSession(String protocol, MessageContent account, GroupFolderData folderData, String password) {
        this.protocol = protocol;
        this.account = account;
        this.folderData = folderData;
        this.password = password;
    }

    boolean isPop3() {
        return "pop3".equals(protocol);
    }

    /** The server's id of a listed message: its POP3 UIDL or its IMAP UID. */
    String idOf(Message m) throws MessagingException {
        if (folder instanceof POP3Folder) {
            return ((POP3Folder) folder).getUID(m);
        }
        return Long.toString(((UIDFolder) folder).getUID(m));
    }

    /** Errors met fetching messages, as "id<UID END>text" lines. */
    public ArrayList getErrors() {
        return errors;
    }

    /** The ids of the messages removed from the server in this session. */
    public ArrayList getDeletedUids() {
        return deletedUids;
    }

    /** The number of messages listed by prepareFetch. */
    public int getMessageCount() {
        return messages.length;
    }

    /** How many of the listed messages were handed out so far. */
    public int getPosition() {
        return position;
    }

    /** The message handed out last: its UID on IMAP, its number on POP3. */
    public int getCurrentId() {
        return currentId;
    }

    /** The last message of the folder: its UID on IMAP, its number on POP3 (0 when unknown). */
    public int getLastUid() {
        try {
            if (folder == null || !folder.isOpen()) {
                return 0;
            }
            if (isPop3()) {
                return folder.getMessageCount();
            }
            long next = ((UIDFolder) folder).getUIDNext();
            return next > 0 ? (int) (next - 1) : 0;
        } catch (MessagingException e) {
            com.uvc.utils.UVCLogger.log(e, null, false);
            return 0;
        }
    }

    /** By how much the POP3 message numbers move down when the session closes (the messages removed). */
    public int getUidOffset() {
        return isPop3() ? removedCount : 0;
    }
}
