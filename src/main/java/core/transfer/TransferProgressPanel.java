// The progress of one chat file transfer in a chat window's status line: the file's name, a bar
// that follows the transfer of the record and a button that cancels it. It follows the transfer
// with a timer, shows the progress on the task bar too, and takes itself away when it ends.
package core.transfer;

import app.contacts2.ChatContactList;
import app.contacts2.ImClientBase;
import app.model.ContactRecord;

import com.uvc.services.StatusBarInterface;
import com.uvc.utils.LocaleUtils;

import core.api.TransferProgress;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class TransferProgressPanel extends JPanel {

    private final ContactRecord record;
    private final ImClientBase client;
    private final StatusBarInterface statusBar;
    private final JProgressBar bar = new JProgressBar(0, 100);
    private final Timer timer;

    /** With showName the file's name stands before the bar; client is the account the transfer runs on. */
    public TransferProgressPanel(ContactRecord record, boolean showName, ImClientBase client, StatusBarInterface statusBar) {
        super(new BorderLayout(4, 0));
        this.record = record;
        this.client = client;
        this.statusBar = statusBar;
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        if (showName) {
            JLabel name = new JLabel(new java.io.File(record.getFileName()).getName());
            add(name, BorderLayout.WEST);
        }
        bar.setStringPainted(true);
        bar.setPreferredSize(new Dimension(120, 15));
        bar.setMaximumSize(new Dimension(160, 15));
        add(bar, BorderLayout.CENTER);
        JButton cancel = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Cancel"));
        cancel.setMargin(new java.awt.Insets(0, 4, 0, 4));
        cancel.addActionListener(e -> cancelTransfer());
        add(cancel, BorderLayout.EAST);
        timer = new Timer(250, e -> refresh());
        timer.start();
        refresh();
    }

    /** Stops the transfer; the chat window hears of the end from the contact list. */
    void cancelTransfer() {
        TransferProgress progress = record.getProgress();
        if (progress != null) {
            progress.stop();
        } else if (client instanceof ChatContactList) {
            ((ChatContactList) client).cancelTransfer(record);
            close();
        }
    }

    private void refresh() {
        client.transfer.FileTransferTask task = record.getTransfer();
        TransferProgress progress = record.getProgress();
        int percent = progress != null ? progress.getPercent() : 0;
        bar.setValue(percent);
        if (statusBar != null) {
            statusBar.updateTaskbarProgressBarStatus(percent, 100L, StatusBarInterface.ProgressBarState.NORMAL);
        }
        if (task != null && task.isFinished()) {
            close();
        }
    }

    private void close() {
        timer.stop();
        if (statusBar != null) {
            statusBar.updateTaskbarProgressBarStatus(0L, 100L, StatusBarInterface.ProgressBarState.NONE);
        }
        Container parent = getParent();
        if (parent != null) {
            parent.remove(this);
            parent.validate();
            parent.repaint();
        }
    }
}
