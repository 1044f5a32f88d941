package app.messenger.ui;

import com.uvc.core.ApplicationInterface;
import com.uvc.gui.BackgroundTask;

/**
 * Claims (or creates) the ticket of a mail (MailboxController.claimTicket): the mail is opened as
 * a linked task through LinkOpenTask, which looks up the ticket the mail belongs to
 * (GV_SelectTicketLinks_790) and opens its linked item, or a new task whose subject carries the
 * ticket number. Afterwards the toolbar's claim button is enabled again for the selection and the
 * wait cursor goes away.
 */
class ContactLinkTask implements BackgroundTask {

    final MailboxController owner;
    final MessageData message;
    private final LinkOpenTask link;

    ContactLinkTask(MailboxController owner, MessageData message) {
        this.owner = owner;
        this.message = message;
        this.link = new LinkOpenTask(owner, message, ApplicationInterface.ModuleType.TASK, false, false,
                "NewContactLinkTaskAction");
    }

    @Override
    public void run() {
        link.run();
    }

    @Override
    public void runSwingUpdate() {
        try {
            link.runSwingUpdate();
        } finally {
            MessageData selected = owner.selectedMessage;
            owner.searchPanel.claimTicketButton.setEnabled(selected != null && (selected.statusFlags & 2) == 0);
            owner.setCursor(null);
        }
    }
}
