/*
 * Shows a fixed-size, centred wait message with a Cancel button. Pressing Cancel only sets a flag
 * and disables the button; the dialog stays open, so callers learn of the cancellation through
 * isCancelled. setMessage replaces the default waiting text.
 */
package app.messenger.broadcast;

import com.uvc.gui.BaseDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import resources.BundleLoader;

public class WaitingDialog extends BaseDialog {

    private JButton cancelButton;
    private JLabel messageLabel;
    private JPanel buttonPanel;
    private ResourceBundle messages = BundleLoader.load("Resources/Messenger/LocaleInfo");
    /**
     * onCancel sets this flag and nothing clears it, so the dialog reports the cancellation for
     * the rest of its life.
     */
    private boolean cancelled = false;

    public WaitingDialog(Frame frame, boolean modal) {
        super(frame, modal);
        buildLayout();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setMessage(String msg) {
        messageLabel.setText(msg);
    }

    private void buildLayout() {

        messageLabel = new JLabel();
        buttonPanel = new JPanel();
        cancelButton = new JButton();

        setTitle(messages.getString("Waiting..."));
        setResizable(false);
        messageLabel.setText(messages.getString("Waiting_for_data..."));
        messageLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        getContentPane().add(messageLabel, BorderLayout.CENTER);

        cancelButton.setText(messages.getString("Cancel"));
        cancelButton.addActionListener(new CancelActionListener(this));
        buttonPanel.add(cancelButton);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres a 300 by 100 window; on a 1920 by 1080 screen its top-left corner lands at 810,
        // 490.
        setBounds(((size.width - 300) / 2), ((size.height - 100) / 2), 300, 100);
    }

    void onCancel(ActionEvent actionEvent) {
        cancelled = true;
        // Disabling the button prevents repeated presses; the dialog itself is not closed here.
        cancelButton.setEnabled(false);
    }
}
