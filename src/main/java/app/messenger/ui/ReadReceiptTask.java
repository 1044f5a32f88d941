package app.messenger.ui;

import com.uvc.gui.BackgroundTask;
import com.uvc.gui.MessageBox;
import com.uvc.utils.LocaleUtils;

/**
 * Sends a message that the mailbox wrote in answer to another one: a read receipt
 * (respondToReceiptRequest, status flag 512) or a quick reply. The message is saved (and so sent
 * over the messenger) on a worker thread; afterwards it is added to its folder, an e-mail (one with
 * an account) goes out through the outbox, and the original of a reply is marked replied (flag 8).
 * A failed save is reported to the user.
 */
class ReadReceiptTask implements BackgroundTask {

    final MailboxController owner;
    final MessageData message;
    final MessageData original;
    private boolean saved;

    ReadReceiptTask(MailboxController owner, MessageData message, MessageData original) {
        this.owner = owner;
        this.message = message;
        this.original = original;
    }

    @Override
    public void run() {
        saved = message.saveMessage(owner.session, null, true, false, 0);
        // one to a user goes on over the messenger, as MessageSendTask sends a message (an e-mail goes through the Outbox)
        if (saved && message.referenceCode == 0) {
            saved = message.sendInstantMessage(owner.session, owner.userSettings, 0);
        }
    }

    @Override
    public void runSwingUpdate() {
        if (!saved) {
            MessageBox.show(owner, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Command_Failed(Network_Error)"),
                    LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, true);
            return;
        }
        owner.addMessageToFolder(message, (FolderNode) null, false, true);
        if (message.referenceCode != 0) {
            owner.loadMessage(message);
        }
        if (original != null && (message.statusFlags & 512) == 0) {
            original.setMessageFlags(original.getMessageFlags() | 8);
            owner.refreshMessage(original);
        }
    }
}
