package app.messenger.ui;

import app.mail.ops.MessageResultSet;

import com.uvc.gui.BackgroundTask;

/**
 * Takes over a message that came in over the messenger connection when local caching is on
 * (MailboxController.handleIncomingMessage): the local message tables of the user are marked out
 * of date so the cache picks the message up, the rules run against the inbox on the worker thread,
 * and the user is notified afterwards.
 */
class ReceiptSendTask implements BackgroundTask {

    final MailboxController owner;
    final MessageData message;

    ReceiptSendTask(MailboxController owner, MessageData message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        MessageResultSet.markTablesDirty(owner.session, owner.session.getUserIDCode());
        // Off the event thread runRules works inline, so the rules are done before the notice.
        owner.runRules(new MessageData[] { message }, owner.rootFolder);
    }

    @Override
    public void runSwingUpdate() {
        owner.showMessageNotification(message);
    }
}
