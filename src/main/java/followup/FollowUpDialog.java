// The follow-up dialog of one item (a message being written): the follow-up flag, its due date, a
// note and whether to be reminded. isConfirmed() tells afterwards whether the user chose OK.
package followup;

import com.uvc.AppContext;
import com.uvc.gui.BaseDialog;
import com.uvc.ui.buttons.DialogButtonPanel;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;

import shared.alerts.Reminder;

public class FollowUpDialog extends BaseDialog {

    private final int userCode;
    private final int itemType;
    private final int itemCode;
    private final int folderCode;
    private final JCheckBox flagBox = new JCheckBox();
    private final JSpinner dateSpinner = new JSpinner(new SpinnerDateModel());
    private final JTextField noteField = new JTextField(30);
    private final JCheckBox reminderBox = new JCheckBox();

    /** The follow-up of the item itemCode of the kind itemType (100: a message) in folderCode; subject is its title. */
    public FollowUpDialog(Frame owner, boolean modal, int userCode, int itemType, int itemCode, int folderCode,
            String subject, AppContext appContext) {
        super(owner, modal);
        this.userCode = userCode;
        this.itemType = itemType;
        this.itemCode = itemCode;
        this.folderCode = folderCode;
        setTitle(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Follow_Up")
                + (subject == null || subject.isEmpty() ? "" : " - " + subject));
        flagBox.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Follow_Up"));
        reminderBox.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Reminder"));
        dateSpinner.setEditor(new JSpinner.DateEditor(dateSpinner));
        flagBox.addActionListener(e -> updateEnabled());

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        form.add(flagBox, c);
        c.gridwidth = 1;
        c.gridy = 1;
        form.add(new JLabel(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Due_Date:")), c);
        c.gridx = 1;
        form.add(dateSpinner, c);
        c.gridx = 0;
        c.gridy = 2;
        form.add(new JLabel(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Note:")), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        form.add(noteField, c);
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 2;
        form.add(reminderBox, c);
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(new DialogButtonPanel(this, false), BorderLayout.SOUTH);
    }

    /** Fills the dialog: flag 0 is no follow-up; a null date is today. */
    public void init(int flag, Date date, String note, Reminder reminder) {
        flagBox.setSelected(flag > 0);
        dateSpinner.setValue(date != null ? date : new Date());
        noteField.setText(note == null ? "" : note);
        reminderBox.setSelected(reminder != null && reminder.isEnabled());
        updateEnabled();
    }

    /** The follow-up as the user left it (flag 0 and no date when unmarked). */
    public FollowUpInfo getFollowUpInfo() {
        FollowUpInfo info = new FollowUpInfo();
        if (flagBox.isSelected()) {
            info.setFlag(1);
            info.setDate((Date) dateSpinner.getValue());
            info.setNote(noteField.getText());
        }
        return info;
    }

    /** Whether the user asked to be reminded when the follow-up falls due. */
    public Reminder getReminder() {
        return new Reminder(flagBox.isSelected() && reminderBox.isSelected());
    }

    private void updateEnabled() {
        boolean on = flagBox.isSelected();
        dateSpinner.setEnabled(on);
        noteField.setEnabled(on);
        reminderBox.setEnabled(on);
    }
}
