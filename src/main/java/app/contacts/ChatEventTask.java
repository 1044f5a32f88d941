/*
 * Routes one chat event from an IM session to a chat window, keyed by the record's page size and
 * page index, subtitle and name. Type 20 finds or creates a window, raises it, plays the chat beep
 * and hands over the record. Type 23 accepts an incoming file into the download directory only if
 * its resolved path stays inside it, then tells the window. Types 21, 22 and 24 to 27 go only to
 * an existing window, and type 24 is also passed back to the session. Other types are ignored.
 */
package app.contacts;

import java.io.File;
import java.io.IOException;

import app.chat.ChatLinePanel;
import app.contacts2.ChatContactList;
import app.contacts2.ImClientBase;
import app.model.ContactRecord;

class ChatEventTask implements Runnable {
    final ImClientBase session;
    final ContactRecord message;
    final int eventType;
    final ContactTreeController owner;

    ChatEventTask(ContactTreeController owner, ImClientBase session, ContactRecord message, int eventType) {
        this.owner = owner;
        this.session = session;
        this.message = message;
        this.eventType = eventType;
    }
    
    /**
     * Non-chat-list sessions get a contact with user id 0 plus a notice carrying the record's
     * name; chat-list sessions use the record's page size as the user id.
     */
    private ChatLinePanel getOrCreateChatWindow() {
        ChatLinePanel window;
        if (!(session instanceof ChatContactList)) {
            ContactNode contact = owner.presenceManager.findOrCreateContact(0, message.getTitle(), message.getSubtitle(), session);
            window = owner.presenceManager.createChatWindow(owner.localUser.getUserIDCode(), 0,
            		owner.localUser.getChatResult(), contact, false);
            if (message.getName() != null) {
                window.sendNotice(session, message.getName());
            }
            return window;
        }

        ContactNode contact = owner.presenceManager.findOrCreateContact(message.getPageSize(), message.getTitle(), message.getSubtitle(), session);
        return owner.presenceManager.createChatWindow(owner.localUser.getUserIDCode(), 0, 
        	owner.localUser.getChatResult(), contact, false);
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The trailing separator stops "/dl"
     * from matching "/dl2/f". An IO error counts as outside. E.g. dir /home/u/dl and name "../x"
     * resolve to /home/u/x, which is rejected.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return path.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void run() {
        ChatLinePanel chatWindow;
        if (this.eventType == 20) {
            chatWindow = this.owner.presenceManager.findChatWindowByKey(this.message.getPageSize(), this.message.getPageIndex(),
            		this.message.getSubtitle(), this.session, this.message.getName());
            if (chatWindow == null) {
                chatWindow = this.getOrCreateChatWindow();
            }

            if (chatWindow != null) {
                // The window is raised before the beep and before the record is shown.
                chatWindow.hideChat(true, false);
                chatWindow.getHost().showChatMessage(chatWindow, AlertType.CHATBEEP, "", null, null);
                chatWindow.showFileDialog(this.session, this.message);
            }
        } else if (this.eventType == 23) {
            chatWindow = this.owner.presenceManager.findChatWindowByKey(this.message.getPageSize(), this.message.getPageIndex(),
            		this.message.getSubtitle(), this.session, this.message.getName());
            if (chatWindow == null) {
                chatWindow = this.getOrCreateChatWindow();
            }

            if (chatWindow != null) {
                // The "." child gives a File whose canonical path is the download directory
                // itself.
                File downloadDir = new File(this.owner.presenceManager.userPrefs.getDownloadDirectory(), ".");
                File file = this.message.getFileName() == null ? null : new File(this.owner.presenceManager.userPrefs.getDownloadDirectory(),
                		this.message.getFileName());
                if (this.message.getFileName() != null && isInsideDirectory(downloadDir, file)) {
                    // The transfer starts before the window is told about event 23.
                    this.session.transferFile(this.message, file);
                    chatWindow.handleEvent(this.session, 23, this.message);
                }
            }
        } else if (this.eventType == 21 || this.eventType == 22 || this.eventType == 25
                || this.eventType == 24 || this.eventType == 27 || this.eventType == 26) {
            // These events never create a window; they are dropped when none exists.
            chatWindow = this.owner.presenceManager.findChatWindowByKey(this.message.getPageSize(),
            		this.message.getPageIndex(), this.message.getSubtitle(), this.session, this.message.getName());
            if (chatWindow != null) {
                chatWindow.handleEvent(this.session, this.eventType, this.message);
            }

            // Type 24 reaches the session even when no window was found.
            if (this.eventType == 24) {
                this.session.onRecordReceived(this.message);
            }

        }
    }
}
