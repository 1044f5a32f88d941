// Carries out a confirmed command on a folder or on messages of the mail module: it is handed to a
// confirmation dialog (or called at once with the answer 100, "confirmed without asking") and, when
// the answer is yes, runs a FolderActionTask in the background: 10 deletes the messages, 20 deletes
// the folder, 25 empties the deleted-items folder. Built with mode 1 it listens to a file chooser
// and saves the messages to the chosen file.
package app.messenger.ui;

import com.uvc.gui.DialogCallback;
import com.uvc.utils.FileUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

class MessageCommandHandler implements DialogCallback, com.uvc.ui.DialogResultListener, ActionListener {

    /** The answer given when the command is run without asking. */
    static final int CONFIRMED = 100;

    final MailboxController owner;
    FolderNode folder;
    MessageData[] messages;
    final int mode;
    /** The first message's row was taken out of the list before the task ran. */
    boolean handled = false;
    /** Whether a finished delete is put on the undo list. */
    boolean enabled = true;

    MessageCommandHandler(MailboxController owner, FolderNode folder) {
        this(owner, folder, new MessageData[0]);
    }

    MessageCommandHandler(MailboxController owner, FolderNode folder, MessageData[] messages) {
        this.owner = owner;
        this.folder = folder;
        this.messages = messages;
        this.mode = 0;
    }

    MessageCommandHandler(MailboxController owner, int mode, MessageData[] messages) {
        this.owner = owner;
        this.mode = mode;
        this.messages = messages;
    }

    /** The answer of a confirmation dialog asked for the command. */
    @Override
    public void onResult(int command, int option) {
        handleResult(command, option);
    }

    @Override
    public void onDialogResult(int command, int option) {
        handleResult(command, option);
    }

    void onCommand(int command, int option) {
        handleResult(command, option);
    }

    void handleResult(int command, int option) {
        if (option != JOptionPane.YES_OPTION && option != CONFIRMED) {
            return;
        }
        if (command == 10) {
            if (messages == null || messages.length == 0) {
                return;
            }
            takeOutFirstRow();
        } else if (command != 20 && command != 25) {
            return;
        }
        owner.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
        owner.appContext.getThreadPool().invokeInBackground(new FolderActionTask(this, command));
    }

    // The first message leaves the list at once (when asked on the event thread); the task puts it
    // back if the delete fails.
    private void takeOutFirstRow() {
        if (messages[0] == null || owner.messageModel == null || !javax.swing.SwingUtilities.isEventDispatchThread()) {
            return;
        }
        int row = owner.indexOfMessage(messages[0]);
        if (row != -1) {
            owner.removeMessageRow(row);
            handled = true;
        }
    }

    /** The file chooser of mode 1: saves the messages to the chosen file (several: into the chosen folder). */
    @Override
    public void actionPerformed(ActionEvent event) {
        if (mode != 1 || messages == null || !JFileChooser.APPROVE_SELECTION.equals(event.getActionCommand())
                || !(event.getSource() instanceof JFileChooser)) {
            return;
        }
        File target = ((JFileChooser) event.getSource()).getSelectedFile();
        if (target == null) {
            return;
        }
        if (messages.length == 1 && !target.isDirectory()) {
            if (messages[0] != null) {
                owner.exportToFile(target, messages[0]);
            }
            return;
        }
        File directory = target.isDirectory() ? target : target.getParentFile();
        for (MessageData message : messages) {
            if (message == null) {
                continue;
            }
            String name = FileUtils.sanitizeFileName(message.getSubject());
            if (name == null || name.length() == 0) {
                name = "Message";
            }
            owner.exportToFile(FileUtils.createFile(directory.getPath(), name + ".eml", true), message);
        }
    }
}
