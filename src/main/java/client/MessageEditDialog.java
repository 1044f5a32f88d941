// Chooses which attachments of the message shown to store now: one check box per attachment (all
// ticked). OK copies the ticked ones into the account's attachment folder through the session's
// AttachmentBatch, waits for them (at most the given seconds) on a worker thread, then closes; the
// caller's onClose runs once the dialog has closed either way.
package client;

import app.messenger.ui.MessageData;

import com.uvc.AppContext;
import com.uvc.gui.BaseDialog;
import com.uvc.ui.buttons.DialogButtonPanel;
import com.uvc.utils.FileUtils;
import com.uvc.utils.LocaleUtils;

import client.attachments.AttachmentTask;

import common.mail.AttachmentBatch;

import core.attachments.MessageAttachment;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class MessageEditDialog extends BaseDialog {

    private final AppContext appContext;
    private final JPanel list = new JPanel();
    private final List<JCheckBox> boxes = new ArrayList<>();
    private final JLabel folderLabel = new JLabel();
    private MessageAttachment[] attachments = new MessageAttachment[0];
    private MessageData message;
    private String downloadFolder;
    private int seconds;
    private Runnable onClose;

    public MessageEditDialog(Frame owner, AppContext appContext) {
        super(owner, false);
        this.appContext = appContext;
        setTitle(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Attachments"));
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        folderLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        getContentPane().add(folderLabel, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(new DialogButtonPanel(this, false), BorderLayout.SOUTH);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent e) {
                if (onClose != null) {
                    onClose.run();
                }
            }
        });
    }

    /** Runs once the dialog has closed. */
    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    /** The message whose attachments the dialog offers. */
    public MessageData getMessage() {
        return message;
    }

    /**
     * Shows the attachments of message over parent; the ticked ones go to downloadFolder (the
     * account's attachment folder), and OK waits up to seconds for them.
     */
    public void open(Component parent, MessageData message, MessageAttachment[] attachments, String downloadFolder,
            int seconds) {
        this.message = message;
        this.attachments = attachments == null ? new MessageAttachment[0] : attachments;
        this.downloadFolder = downloadFolder;
        this.seconds = seconds;
        folderLabel.setText(downloadFolder == null ? "" : downloadFolder);
        list.removeAll();
        boxes.clear();
        for (MessageAttachment attachment : this.attachments) {
            JCheckBox box = new JCheckBox(attachment.getFileName(), true);
            boxes.add(box);
            list.add(box);
        }
        pack();
        showDialog(parent, false);
    }

    /** OK: queues the ticked attachments and closes once they are stored (or the time is up). */
    @Override
    public boolean confirm() {
        if (downloadFolder == null) {
            return super.confirm();
        }
        AttachmentBatch batch = AttachmentBatch.getInstance(appContext);
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).isSelected()) {
                MessageAttachment attachment = attachments[i];
                batch.enqueue(new AttachmentTask(attachment, 0), false, true, FileUtils.resolveFile(downloadFolder,
                        FileUtils.toSafeFileName(attachment.getFileName()), true).getAbsolutePath());
            }
        }
        setWaiting(true);
        appContext.getThreadPool().invokeInBackground(() -> {
            long end = System.currentTimeMillis() + seconds * 1000L;
            synchronized (batch) {
                while (batch.getPendingCount() > 0 && System.currentTimeMillis() < end) {
                    try {
                        batch.wait(Math.max(1, end - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            SwingUtilities.invokeLater(() -> {
                setWaiting(false);
                MessageEditDialog.super.confirm();
            });
        });
        return true;
    }
}
