// An open connection to an account's mail store (JavaMail), with one of its folders open when the
// handle was opened on a folder. MailSession works through it; it connects again when an
// operation comes after a close.
package com.uvc.mail;

import com.uvc.data.GroupFolderData;

import java.util.HashMap;
import java.util.Map;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;

public class FolderHandle {

    final String protocol;
    final MessageContent account;
    final GroupFolderData folderData;
    final boolean retry;
    final String password;
    Store store;
    Folder folder;
    /** Messages looked up by UID while the handle is open. */
    final Map<Long, Message> messagesByUid = new HashMap<>();

    FolderHandle(String protocol, MessageContent account, GroupFolderData folderData, boolean retry, String password) {
        this.protocol = protocol;
        this.account = account;
        this.folderData = folderData;
        this.retry = retry;
        this.password = password;
    }

    /** The connected store, connecting (again) when needed. */
    Store store() throws MessagingException {
        if (store == null || !store.isConnected()) {
            store = MailSession.connectStore(protocol, account, password, retry);
        }
        return store;
    }

    /** The handle's folder, opened read-write. */
    Folder folder() throws MessagingException {
        if (folderData == null) {
            throw new MessagingException("no folder opened");
        }
        if (folder == null || !folder.isOpen() || folder.getStore() != store()) {
            folder = store().getFolder(MailSession.pathOf(folderData));
            folder.open(Folder.READ_WRITE);
            messagesByUid.clear();
        }
        return folder;
    }
}
