/*
 * Applies one field change to a group of messages as an undoable task; action 150 is the only
 * action handled, and it writes the category name. run does the store update through
 * MessageResultSet and keeps the outcome. If that succeeded, runSwingUpdate pushes the new values
 * into the in-memory messages, any open compose windows and the visible table rows, and it
 * restores the cursor the constructor set. Undo schedules a new edit that carries the recorded old
 * values with recording turned off, so the reversal does not register itself again.
 */
package app.messenger.ui;

import app.mail.ops.MessageResultSet;
import com.uvc.services.WindowInterface;
import com.uvc.ui.SwingTask;
import com.uvc.utils.LocaleUtils;

import java.awt.Cursor;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * Updates message categories.
 *
 * @see javax.swing.undo.AbstractUndoableEdit
 */
class CategoryEdit extends AbstractUndoableEdit implements SwingTask {

    private MessageData[] messages;
    private String[] values;
    /**
     * Filled by execute only when saveOldValues is true; undo passes it to the reversing edit as
     * that edit's new values.
     */
    private String[] oldValues;
    private int action;
    private boolean saveOldValues;
    private boolean showBusy;
    private boolean success = false;
    final MailboxController panel;

    /** Creates a new instance. */
    CategoryEdit(MailboxController panel, MessageData[] messages, String[] values, int action, boolean saveOldValues, boolean showBusy) {
        super();
        this.panel = panel;
        this.messages = messages;
        this.values = values;
        this.action = action;
        this.saveOldValues = saveOldValues;
        this.showBusy = showBusy;

        if (showBusy) {
            // The wait cursor set here is cleared in runSwingUpdate under the same showBusy test.
            panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
    }

    /** Runs the undoable edit. */
    @Override
    public void run() {
        execute();
    }

    boolean execute() {
        if (saveOldValues) {
            // Index i pairs messages[i] with values[i], so the two arrays are read in step.
            oldValues = new String[values.length];
            for (int i = 0; i < oldValues.length; i++) {
                switch (action) {
                    case 150:
                        oldValues[i] = messages[i].categoryName;
                        break;
                }
            }
        }

        // The stored outcome decides in runSwingUpdate whether the in-memory data is changed at
        // all.
        success = MessageResultSet.updateInPlaceName(panel.session, action, messages, values, true);
        return success;
    }

    /** Adds the undoable edit. */
    @Override
    public void runSwingUpdate() {
        // Discards any edit in progress in the message table before its rows are refreshed below.
        if (panel.messageTable.isEditing()) {
            panel.messageTable.getCellEditor().cancelCellEditing();
        }

        if (success) {
            applyChanges(messages, values, action);
        }

        if (showBusy) {
            panel.setCursor(null);
        }
    }

    private void applyChanges(MessageData[] messages, String[] values, int action) {
        if (saveOldValues) {
            // Only the first edit registers here, because the reversing edit built in undo has
            // saveOldValues set to false.
            panel.appContext.getUndoManager().addEdit(this);
        }

        // The folder codes come from the first message only, so messages must hold at least one
        // entry.
        panel.performMessageActionOnMessages(1,
                messages,
                messages[0].getFolderUserCode(),
                messages[0].getFolderCode(),
                messages[0].getFolderCode(), 0, 0, 2);

        //composing windows ...
        for (int i = 0; i < messages.length; i++) {
            // The value is written to the instance the panel resolves, which may differ from the
            // one passed in.
            MessageData compare = panel.resolveMessage(messages[i]);
            switch (action) {
                case 150:
                    compare.categoryName = values[i];
                    break;
            }

            WindowInterface compose = panel.findWindowForMessage(compare);
            if (compose != null) {
                ((MessageDetailPanel) compose.getDetailPanel()).onFieldChanged(action, values[i]);
            }

            if (panel.matchesCurrentFolder(compare, true)) { //only do this on filtered messages ...
                int row = panel.indexOfMessage(compare);
                if (row != -1) {
                    MessageRow item = (MessageRow) panel.messageModel.getRows().get(row);
                    // When the table row holds a different copy of the message, the category is
                    // copied to that copy as well.
                    if (item.message != compare) {
                        item.message.categoryName = compare.categoryName;
                    }

                    item.clearCache();
                    panel.messageModel.fireTableRowsUpdated(row, row);
                }
            }

            if (compare == panel.selectedMessage) {
                panel.selectMessage(true, true);
            }
        }
    }

    /**
     * Reverses this edit.
     * @exception CannotUndoException if this edit cannot be undone.
     */
    @Override
    public void undo() {
        super.undo();
        panel.appContext.getThreadPool().invokeInBackground(new CategoryEdit(panel, messages, oldValues, action, false, showBusy));
    }

    /**
     * Gets the name of the edit.
     * @return the undo menu item name
     */
    @Override
    public String getPresentationName() {
        String s = "";
        String msg = (messages != null && messages[0] != null) ? "\"" + messages[0].toString() + "\"" : "";

        switch (action) {
            case 150:
                s = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Categories") + " " + msg;
                break;
        }

        if (s.length() > 50) {
            // For example, a 60-character name becomes its first 50 characters plus "...", 53
            // characters in all.
            s = s.substring(0, 50) + "...";
        }
        return s;
    }
}
