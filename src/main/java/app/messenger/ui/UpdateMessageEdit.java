/*
 * Fetches a single message again through MessageFetcher as an undoable task and, on success,
 * mirrors the result to an IMAP account and refreshes the panel. One constructor starts from a
 * known message and may show a wait cursor and register the undo. The other starts from a
 * FetchRequest, looks up the message in run, and never reloads, shows the cursor or registers. run
 * and applyUpdate do the fetch, and runSwingUpdate shows the outcome only when applied is true.
 */
package app.messenger.ui;

import com.uvc.mail.MessageContent;
import com.uvc.ui.SwingTask;
import com.uvc.utils.LocaleUtils;
import fetch.FetchRequest;
import fetch.service.MessageFetcher;

import java.awt.Cursor;
import java.util.Date;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * Updates a message.
 *
 * @see javax.swing.undo.AbstractUndoableEdit
 */
class UpdateMessageEdit extends AbstractUndoableEdit implements SwingTask {

    private MessageData message;
    private int index;
    private Date date;
    private FetchRequest request;
    private boolean addToUndo;
    private boolean showCursor;
    private boolean applied = false;
    /**
     * Passed to applyContactUpdate; only the request-based constructor sets it to false.
     */
    private boolean reload = true;
    final MailboxController panel;

    /** Creates a new instance. */
    UpdateMessageEdit(MailboxController panel, MessageData message, int index, Date date, boolean addToUndo, boolean showCursor) {
        super();
        this.panel = panel;
        this.message = message;
        this.index = index;
        this.date = date;
        this.addToUndo = addToUndo;
        this.showCursor = showCursor;

        if (showCursor) {
            panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
    }

    /** Creates a new instance. */
    UpdateMessageEdit(MailboxController panel, FetchRequest request) {
        super();
        this.panel = panel;
        this.request = request;
        this.index = request.getIndex();
        this.date = request.getDate();
        this.reload = false;
    }

    /** Runs the undoable edit. */
    @Override
    public void run() {
        // A request-based edit looks in the panel first and then loads from storage; if neither
        // finds the message, run returns and applied stays false.
        if (message == null) {
            message = panel.findMessage(-1, request.getFolderCode(), request.getItemCode());
            if (message == null) {
                message = MessageData.loadMessage(panel, request.getItemCode(), request.getFolderCode());
            }
            if (message == null) {
                return;
            }
        }

        applyUpdate();
    }

    private boolean applyUpdate() {
        if (request == null) {
            // A message-based edit builds its request from the message, using the stored index and
            // date.
            request = message.toRecord();
            request.setIndex(index);
            request.setDate(date);
        }

        int done = MessageFetcher.fetch(panel.session, 1, request, null);
        // A non-zero fetch result counts as success and is kept on the request.
        if (done != 0) {
            request.setResult(done);
            if (message.getFolder().isIMAPFolder()) {
                MessageContent content = panel.findAccountForMessage(message, true);
                if (content != null) {
                    // The IMAP flag argument is true only when the request index is positive.
                    panel.commandDispatcher.setIMAPMessageFlags(content,
                            message.getFolder(),
                            new MessageData[]{message},
                            request.getIndex() > 0,
                            false,
                            false,
                            true);
                }
            }
        }
        return (applied = done != 0);
    }

    /** Adds the undoable edit. */
    @Override
    public void runSwingUpdate() {
        if (showCursor) {
            panel.setCursor(null);
        }

        if (!applied) {
            return;
        }

        if (addToUndo) {
            panel.appContext.getUndoManager().addEdit(this);
        }

        panel.showMessage(message, false, 0, false);
        panel.applyContactUpdate(message, request, reload);
    }

    /**
     * Reverses this edit.
     * @exception CannotUndoException if this edit cannot be undone.
     */
    @Override
    public void undo() {
        super.undo();
        // The reversal flips the index, turning any positive value into 0 and 0 or less into 1,
        // and runs a new fetch with no date and no undo entry.
        panel.appContext.getThreadPool().invokeInBackground(new UpdateMessageEdit(panel, message, (index > 0) ? 0 : 1, null, false, showCursor));
    }

    /**
     * Gets the name of the edit.
     * @return the undo menu item name
     */
    @Override
    public String getPresentationName() {
        String s = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Update");
        s += " \"" + message.toString() + "\"";
        // A name over 50 characters is cut to 50 and "..." is appended.
        if (s.length() > 50) {
            s = s.substring(0, 50) + "...";
        }
        return s;
    }
}
