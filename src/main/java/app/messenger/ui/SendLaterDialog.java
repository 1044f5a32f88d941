/*
 * Asks whether a message should go out at the next sync or at a chosen date and time. Two grouped
 * radio buttons pick the mode, and their shared action listener enables the date-time picker only
 * while the send-at option is selected. On confirm, sendDate holds the chosen time, or null for
 * next sync, and an invalid time keeps the dialog open. Callers read the package-visible sendDate
 * after the dialog is confirmed.
 */
package app.messenger.ui;

import com.uvc.gui.BaseDialog;
import com.uvc.ui.DateTimePicker;
import com.uvc.ui.MessageDialogs;
import com.uvc.ui.dialogs.BannerPanel;
import com.uvc.ui.dialogs.ButtonPanel;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.WindowConstants;

public class SendLaterDialog extends BaseDialog implements ActionListener {

    /**
     * Starts as the date passed in; after confirm it is either null for next sync or the picked
     * time.
     */
    Date sendDate;

    private JRadioButton nextSyncButton;
    private JRadioButton sendAtButton;
    private DateTimePicker  dateTimePicker;
    private JPanel contentPanel;
    private ButtonGroup radioGroup;

    public SendLaterDialog(Frame owner, boolean modalFocus, Date currentDate, boolean sendAtEnabled){

        super(owner, modalFocus);

        buildLayout();

        dateTimePicker.setTimeVisible(true);
        dateTimePicker.setPopupEnabled(true);

        nextSyncButton.addActionListener(this);
        sendAtButton.addActionListener(this);

        sendDate = currentDate;
        // A preset date switches to send-at mode and loads the date into the picker; with null,
        // next sync stays selected as buildLayout left it.
        if(currentDate != null) {
            sendAtButton.setSelected(true);
            dateTimePicker.setDate(sendDate);
        }
        // Runs after the preset selection so the picker state matches whichever radio button ended
        // up selected.
        dateTimePicker.setEnabled(sendAtButton.isSelected());
        // Disabling the option doesn't unselect it, so a preset date stays selected even when
        // sendAtEnabled is false.
        sendAtButton.setEnabled(sendAtEnabled);

        getContentPane().add(new BannerPanel(null,
                LocaleUtils.getString("Resources/Messenger/LocaleInfo", "SendLaterBanner"), null), BorderLayout.NORTH);
        getContentPane().add(new ButtonPanel(this, false), BorderLayout.SOUTH);
        com.uvc.ui.PopupMenuUtils.packAndCenter(this, true, true);
    }


    public void actionPerformed(ActionEvent e) { dateTimePicker.setEnabled(sendAtButton.isSelected());}

    public boolean confirm() {
        if(sendAtButton.isSelected()) {
            // The limit is 15 * 60 * 1000 = 900000 ms. Example: at 10:00 a pick of 10:10 is 600000
            // ms ahead and is rejected, while 10:20 passes. A null calendar is rejected the same
            // way.
            Calendar sendCal = dateTimePicker.getCalendar();

            // the chosen time must lie at least 15 minutes ahead
            if(sendCal == null || ((sendCal.getTimeInMillis() - System.currentTimeMillis()) < 15 * 60 * 1000)) {
                // Returning false after the message leaves the dialog open so the user can pick
                // again.
                MessageDialogs.showMessage(this,
                        LocaleUtils.getString("Resources/Messenger/LocaleInfo", "SendLaterDateInvalid"),
                        LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, true);
                return false;
            }

            sendDate = sendCal.getTime();

        }else sendDate = null;

        setConfirmed(true);
        closeDialog();
        return true;
    }

    private void buildLayout() {

        radioGroup = new ButtonGroup();
        contentPanel = new JPanel();
        nextSyncButton = new JRadioButton();
        sendAtButton = new JRadioButton();
        dateTimePicker = new DateTimePicker();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Send_Later"));

        contentPanel.setLayout(new GridBagLayout());

        radioGroup.add(nextSyncButton);
        nextSyncButton.setSelected(true);
        nextSyncButton.setText(LocaleUtils.getString(
                "Resources/Messenger/LocaleInfo", "SendLaterNextSync")
        );

        // Row 0: the next-sync button spans every column, with 20-pixel insets all around.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(20, 20, 20, 20);
        contentPanel.add(nextSyncButton, gridBagConstraints);

        radioGroup.add(sendAtButton);
        sendAtButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "SendLaterAt"));

        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.insets = new Insets(0, 20, 20, 0);
        contentPanel.add(sendAtButton, gridBagConstraints2);

        // Row 1: the send-at button sits in column 0 and the picker to its right spans two
        // columns, so the picker lines up with its option.
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 1;
        gridBagConstraints3.gridy = 1;
        gridBagConstraints3.gridwidth = 2;
        gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints3.insets = new Insets(0, 15, 20, 20);
        contentPanel.add(dateTimePicker, gridBagConstraints3);

        getContentPane().add(contentPanel, BorderLayout.CENTER);
    }
}
