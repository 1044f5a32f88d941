// A progress dialog for long work in the background: a message, a progress bar and a Cancel button.
// The work polls getStatus() (STATUS_CANCELLED once the user cancelled) and closes the dialog when done.
package com.uvc.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class GroupMenuHandler extends JDialog {

    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_CANCELLED = 2;

    private final JLabel messageLabel = new JLabel(" ");
    private final JProgressBar progressBar;
    private final JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
    private volatile int status = STATUS_RUNNING;

    public GroupMenuHandler(Frame owner, boolean modal, String title, int minimum, int maximum) {
        super(owner, title, modal);
        progressBar = new JProgressBar(minimum, maximum);
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
        content.add(messageLabel, BorderLayout.NORTH);
        content.add(progressBar, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttons.add(cancelButton);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        cancelButton.addActionListener(e -> cancel());
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        pack();
        setSize(Math.max(getWidth(), 360), getHeight());
        setLocationRelativeTo(owner);
    }

    /** Shows the message; cancellable shows the Cancel button. */
    public void setStatus(String message, boolean cancellable) {
        messageLabel.setText(message);
        cancelButton.setVisible(cancellable);
    }

    public JProgressBar getProgressBar() {
        return progressBar;
    }

    /** STATUS_CANCELLED once the user cancelled, else STATUS_RUNNING; may be read from any thread. */
    public int getStatus() {
        return status;
    }

    /** As getStatus. */
    public int getState() {
        return status;
    }

    /** Sets the bar's value; may be called from any thread. */
    public void setProgress(int value) {
        SwingUtilities.invokeLater(() -> progressBar.setValue(value));
    }

    /** Closes the dialog once the work is done. */
    public void close() {
        setVisible(false);
        dispose();
    }

    private void cancel() {
        status = STATUS_CANCELLED;
        cancelButton.setEnabled(false);
    }
}
