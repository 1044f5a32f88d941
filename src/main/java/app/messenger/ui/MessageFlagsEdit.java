/*
 * Sets or clears message flag and status bits as an undoable task, keeping the store, IMAP
 * accounts, folder counts and the message table in step. The constructor decides runNow: when no
 * busy cursor is wanted and the constructor runs on the event dispatch thread, the in-memory
 * change is shown at once. run calls execute, which writes the flags through MessageResultSet and,
 * on success, pushes IMAP flags or sends an encrypted message command. runSwingUpdate then either
 * reverses the early change on failure or applies it late on success, registers the undo and
 * refreshes the view with the unread total that updateLocal counted. Undo asks the panel to apply
 * the opposite setting.
 */
package app.messenger.ui;

import app.mail.ops.MessageResultSet;
import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.mail.MessageContent;
import com.uvc.services.MessengerModuleInterface.MessageFlags;
import com.uvc.services.MessengerModuleInterface.MessageStatus;
import com.uvc.services.WindowInterface;
import com.uvc.ui.SwingTask;
import com.uvc.utils.LocaleUtils;
import crypto.cipher.MessageCipher;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.SwingUtilities;
import javax.swing.undo.AbstractUndoableEdit;

/**
 * Updates message flags.
 *
 * @see javax.swing.undo.AbstractUndoableEdit
 */
class MessageFlagsEdit extends AbstractUndoableEdit implements SwingTask {

    private MessageData[] messages;
    /**
     * With setFlag false, mask 128 changes the unread state and masks 128 and 8 are sent to IMAP;
     * with setFlag true, bits of statusFlags are changed. setting gives the direction.
     */
    private boolean setFlag;
    private boolean setting;
    private int flagMask;
    private boolean addUndo;
    private boolean showBusy;
    private boolean succeeded = false;
    private boolean runNow;
    /**
     * Net count of messages made unread minus those made read by updateLocal, which is passed to
     * the panel when the view is refreshed; marking three messages read gives -3.
     */
    private int unreadDelta = 0;
    final MailboxController panel;

    /** Creates a new instance. */
    MessageFlagsEdit(MailboxController panel, MessageData[] messages, boolean setFlag, boolean setting, int flagMask, boolean addUndo, boolean showBusy) {
        super();
        this.panel = panel;
        this.messages = messages;
        this.setFlag = setFlag;
        this.setting = setting;
        this.flagMask = flagMask;
        this.addUndo = addUndo;
        this.showBusy = showBusy;
        // The change is shown at once only when there is no busy cursor and the code is on the
        // event dispatch thread, which is before the store is written.
        this.runNow = !showBusy && SwingUtilities.isEventDispatchThread();


        if (showBusy) {
            panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }

        if (runNow) {
            // runSwingUpdate undoes this early local change if the store update fails.
            updateLocal(messages, setFlag, setting, flagMask, false);
        }
    }

    /** Runs the undoable edit. */
    @Override
    public void run() {
        execute();
    }

    boolean execute() {

        // The last argument is true only for five or fewer messages.
        succeeded = MessageResultSet.updateFlags(panel.appContext, messages, setFlag, setting, flagMask, messages.length <= 5);
        if (succeeded) {
            // Only the first message's folder is tested and used to find the account, and the
            // whole array is sent with it.
            if (!setFlag
                    && (flagMask == 128 || flagMask == 8)
                    && messages[0].getFolder().isIMAPFolder()) {

                MessageContent content = panel.findAccountForMessage(messages[0], true);
                if (content != null) {
                    panel.commandDispatcher.setIMAPMessageFlags(content,
                            messages[0].getFolder(), messages,
                            setting,
                            (flagMask == 128),
                            (flagMask == 8),
                            false);
                }
            }

            if (setFlag && flagMask == 8192) {

                // The payload is a version tag, the comma-separated database codes and the
                // sender's locale, separated by carriage returns; codes 12 and 34 with locale
                // en_US give V1, 12,34 and en_US on three lines.
                StringBuilder data = new StringBuilder("V1\r");

                for (int i = 0; i < messages.length; i++) {
                    if (i > 0) {
                        data.append(',');
                    }
                    data.append(messages[i].getDBCode());
                }

                data.append('\r');
                data.append(Locale.getDefault().toString()); //the originator's locale

                String msg = MessageCipher.encrypt(data.toString(),
                        panel.session.getUserIDCode(), 0, 4);

                // The second argument is 308 when setting and 309 when clearing.
                panel.appContext.getMessengerModule().sendMessageCmd(
                        309374,
                        setting ? 308 : 309,
                        MessageFlags.ENCRYPTEDREALTIMESERVER,
                        MessageStatus.DEFAULT, "", msg, null, 0, true);
            }
        }
        return succeeded;
    }

    /** Adds the undoable edit. */
    @Override
    public void runSwingUpdate() {
        if (showBusy) {
            panel.setCursor(null);
        }

        if (!succeeded) {
            // When the change was shown early, a failed store update applies the opposite setting,
            // which restores the previous state.
            if (runNow) {
                //reverse it
                updateLocal(messages, setFlag, !setting, flagMask, false);
            }
            return;
        }

        // Otherwise the change is applied only now, after the store accepted it.
        if (!runNow) {
            updateLocal(messages, setFlag, setting, flagMask, false);
        }

        if (addUndo) {
            panel.appContext.getUndoManager().addEdit(this);
        }

        // Several messages go through the bulk action path with the first message's folder codes,
        // while a single message is shown again directly; both paths receive unreadDelta.
        if (messages.length > 1) {
            panel.performMessageActionOnMessages(1,
                    messages,
                    messages[0].getFolderUserCode(),
                    messages[0].getFolderCode(),
                    messages[0].getFolderCode(), unreadDelta, 0, 2);

        } else {
            panel.showMessage(messages[0], false, unreadDelta, false);
        }
    }

    private void updateLocal(MessageData[] messages, boolean setFlag, boolean setting, int flagMask, boolean updateTable) {
        // These lists hold the folders whose unread state changed and every folder touched; the
        // contains checks keep each folder once, so each is refreshed only once at the end.
        ArrayList unreadChanged = new ArrayList(1);
        ArrayList Changed = new ArrayList(1);

        for (MessageData compare : messages) {
            if (compare != null) {
                boolean wasUnread = compare.isUnread();
                boolean wasFlagged = compare.isFlagged();

                // A true setting marks the message read and lowers unreadDelta, while false marks
                // it unread and raises it.
                if (!setFlag && flagMask == 128) {
                    compare.setUnread(!setting);
                    if (!setting) {
                        unreadDelta++;
                    } else {
                        unreadDelta--;
                    }

                } else if (setFlag && flagMask == 8192) {
                    if (setting) {
                        // Setting turns on both 0x4000 and 0x2000; clearing turns off 0x2000 but
                        // leaves 0x4000 on, so 0x6010 becomes 0x4010.
                        compare.statusFlags |= 0x6000;

                    } else {
                        compare.statusFlags = (compare.statusFlags & 0xdfff) | 0x4000;
                    }

                } else if (setFlag && (flagMask & 0x70) > 0) {

                    // This branch takes masks that have any of the bits 0x10, 0x20 or 0x40.
                    if (setting) {
                        compare.statusFlags |= flagMask;
                    } else {
                        // Subtracting from 0xFFFF gives the complement within 16 bits, so mask
                        // 0x20 is cleared by ANDing with 0xFFDF; any bits above the low 16 are
                        // cleared too.
                        compare.statusFlags &= 0xFFFF - flagMask;
                    }
                }

                if (setFlag && (flagMask == 512
                        || flagMask == 1024)) {

                    // An open window for the message redraws its display from the new statusFlags.
                    WindowInterface compose = panel.findWindowForMessage(compare);
                    if (compose != null) {
                        MessageDetailPanel comp = (MessageDetailPanel) compose.getDetailPanel();
                        comp.updateReadReceiptDisplay(compare.statusFlags);
                    }
                }

                FolderNode[] folders = panel.getFoldersForMessage(compare);
                for (FolderNode group2 : folders) {
                    // Each folder node is locked while its counts and item list are read and
                    // changed.
                    synchronized (group2) {
                        if (wasUnread != compare.isUnread() && !unreadChanged.contains(group2)) {
                            unreadChanged.add(group2);
                        }
                        if (!Changed.contains(group2)) {
                            Changed.add(group2);
                        }

                        if (wasUnread != compare.isUnread()
                                || wasFlagged != compare.isFlagged()) {
                            // restore it or mark as read
                            if (!compare.isUnread() && wasUnread) {
                                // Going from unread to read lowers the pending count by one, and
                                // lowers the flagged-pending count too when the message is
                                // flagged; a folder with 5 pending drops to 4.
                                group2.setCounts(-1, group2.getPendingCount() - 1, -1, -1,
                                        (!compare.isFlagged())
                                        ? -1
                                        : group2.getFlaggedPendingCount() - 1);
                            } else if (compare.isUnread() && !wasUnread) {
                                group2.setCounts(-1, group2.getPendingCount() + 1, -1, -1,
                                        (!compare.isFlagged())
                                        ? -1
                                        : group2.getFlaggedPendingCount() + 1);
                            }
                            // restore it or unflag it
                            if (!compare.isFlagged() && wasFlagged) {
                                // The flagged count is handled the same way, and the
                                // flagged-pending count is adjusted only when the message is
                                // unread.
                                group2.setCounts(-1, -1, -1, group2.getFlaggedCount() - 1,
                                        (!compare.isUnread())
                                        ? -1
                                        : group2.getFlaggedPendingCount() - 1);
                            } else if (compare.isFlagged() && !wasFlagged) {
                                group2.setCounts(-1, -1, -1, group2.getFlaggedCount() + 1,
                                        (!compare.isUnread())
                                        ? -1
                                        : group2.getFlaggedPendingCount() + 1);
                            }
                        }

                        ArrayList item = group2.getItems();
                        // indexOf finds an equal entry, which may be another instance; that copy
                        // gets the new unread state and status bits.
                        int index = (item == null) ? -1 : item.indexOf(compare);
                        if (index != -1) {
                            MessageData fold = (MessageData) item.get(index);
                            if (fold != compare) {
                                fold.setUnread(compare.isUnread());
                                fold.statusFlags = compare.statusFlags;
                            }
                        }
                    }
                } // for folder ..

                if (panel.matchesCurrentFolder(compare, true)) { //only do this on filtered messages ...
                    int row = panel.indexOfMessage(compare);

                    boolean updated = false;
                    if (updateTable) {
                        boolean test = true;
                        // The filter is checked only when connected and online; otherwise test
                        // stays true, so rows are kept and missing ones are added.
                        if (!panel.session.isDisconnected() && !panel.session.isWorkingOffline()) {
                            test = panel.matchesFilter(ModuleType.MESSENGER, compare);
                        }

                        // Only with updateTable does the row set change: a matching message
                        // missing from the table is appended, and a non-matching one is removed.
                        if (row == -1 && test) {
                            panel.messageModel.getRows().add(new MessageRow(compare, null));
                            panel.messageModel.fireTableRowsInserted(panel.messageModel.getRows().size() - 1, panel.messageModel.getRows().size() - 1);
                            updated = true;
                            panel.updateStatusLabels();
                        } else if (row != -1 && test == false) {
                            panel.removeMessageRow(row);
                            updated = true;
                        }
                    }
                    // Otherwise an existing row only drops its cache and is redrawn.
                    if (!updated && row != -1) {
                        MessageRow item2 = (MessageRow) panel.messageModel.getRows().get(row);
                        item2.clearCache();
                        panel.messageModel.fireTableRowsUpdated(row, row);
                    }
                }

                if (compare == panel.selectedMessage) {
                    // The second argument to selectMessage is true only when the unread state did
                    // not change.
                    if (wasUnread == compare.isUnread()) {
                        panel.selectMessage(true, true);
                    } else {
                        panel.selectMessage(true, false);
                    }
                }
            }
        }

        // update the folders
        for (Object group2 : Changed) {
            // Folder refreshes run after all messages are processed, so each folder is handled
            // once.
            panel.refreshNode((FolderNode) group2);
        }

        for (Object group2 : unreadChanged) {
            panel.updateFolderCount((FolderNode) group2, true);
        }
    }

    /**
     * Reverses this edit.
     * @exception CannotUndoException if this edit cannot be undone.
     */
    @Override
    public void undo() {
        super.undo();
        // The panel applies the opposite setting to the same messages and mask.
        panel.setMessageFlags(messages, setFlag, !setting, flagMask, false, true);
    }

    /**
     * Gets the name of the edit.
     * @return the undo menu item name
     */
    @Override
    public String getPresentationName() {
        String msg = (messages != null && messages[0] != null) ? "\"" + messages[0].toString() + "\"" : "";
        String s = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "UpdateMessageFlags") + " " + msg;

        // Longer names are cut to 50 characters plus "...".
        if (s.length() > 50) {
            s = s.substring(0, 50) + "...";
        }
        return s;
    }
}
