// Tries an account's mail servers over JavaMail for the account settings: probes and verifies the
// login, and opens a short session to list the server's folders or to reach its SMTP server.
package com.uvc.mail;

import com.uvc.data.GroupFolderData;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.Transport;

public class ServerProber {

    /** Logs in to the account's server ("pop3", "imap" or "smtp") and out again; throws when that fails. */
    public void probe(String protocol, boolean retry, MessageContent account) throws MessagingException {
        if ("smtp".equals(protocol)) {
            MailSession.connectTransport(account, retry).close();
        } else {
            MailSession.connectStore(protocol, account, null, retry).close();
        }
    }

    /** As probe, and on an incoming server also opens the inbox. */
    public void verify(String protocol, boolean retry, MessageContent account) throws MessagingException {
        if ("smtp".equals(protocol)) {
            probe(protocol, retry, account);
            return;
        }
        Store store = MailSession.connectStore(protocol, account, null, retry);
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            inbox.close(false);
        } finally {
            store.close();
        }
    }

    /** Logs in to the account's incoming server (with the folder open when one is given). */
    public MailSession openSession(String protocol, MessageContent account, GroupFolderData folder, boolean retry,
            String password) throws MessagingException {
        FolderHandle h = new FolderHandle(protocol, account, folder, retry, password);
        h.store();
        if (folder != null) {
            try {
                h.folder();
            } catch (MessagingException | RuntimeException e) {
                MailSession.closeQuietly(h, false);
                throw e;
            }
        }
        return new MailSession(h, null);
    }

    public GroupFolderData[] listFolders(MailSession session) throws MessagingException {
        return ProtocolFactory.foldersOf(session.handle.store(), session.handle.account);
    }

    /** The hierarchy separator of the server's folder names. */
    public char readSeparator(MailSession session) throws MessagingException {
        return session.handle.store().getDefaultFolder().getSeparator();
    }

    public void closeSession(MailSession session) {
        if (session != null && session.handle != null) {
            MailSession.closeQuietly(session.handle, false);
        }
    }

    /** Connects to the account's outgoing server ("smtp"). */
    public MailSession connect(String protocol, MessageContent account, boolean retry) throws MessagingException {
        Transport transport = MailSession.connectTransport(account, retry);
        return new MailSession(null, transport);
    }

    public void disconnect(MailSession session) {
        if (session != null && session.transport != null) {
            try {
                session.transport.close();
            } catch (MessagingException e) {
                com.uvc.utils.UVCLogger.log(e, null, false);
            }
        }
    }
}
