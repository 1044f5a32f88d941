// Invites someone who is not a user yet: asks the friend's name, e-mail address and a personal
// note, and opens a new message to the friend with the invitation in the messenger's compose window.
package client;

import client.session.ClientSession;

import com.uvc.AppContext;
import com.uvc.data.MessageRecipientData;
import com.uvc.gui.BaseDialog;
import com.uvc.gui.MessageBox;
import com.uvc.utils.LocaleUtils;

import app.contacts.AccessService;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class InviteFriendDialog extends BaseDialog {

    private static final String BUNDLE = "Resources/Messenger/LocaleInfo";

    private final ClientSession session;
    private final AppContext application;
    private final JTextField nameField = new JTextField(24);
    private final JTextField addressField = new JTextField(24);
    private final JTextArea noteArea = new JTextArea(5, 24);

    public InviteFriendDialog(Dialog owner, boolean modal, ClientSession session, AppContext application) {
        super(owner, modal);
        this.session = session;
        this.application = application;
        setTitle(LocaleUtils.getString(BUNDLE, "Invite_a_friend..."));
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.LINE_START;
        c.gridy = 0;
        form.add(new JLabel(LocaleUtils.getString(BUNDLE, "Name")), c);
        form.add(nameField, c);
        c.gridy = 1;
        form.add(new JLabel(LocaleUtils.getString(BUNDLE, "Email_Address")), c);
        form.add(addressField, c);
        c.gridy = 2;
        c.anchor = GridBagConstraints.FIRST_LINE_START;
        form.add(new JLabel(LocaleUtils.getString(BUNDLE, "InviteNotes:")), c);
        noteArea.setLineWrap(true);
        noteArea.setWrapStyleWord(true);
        form.add(new JScrollPane(noteArea), c);
        getContentPane().add(form, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        JButton ok = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "OK"));
        JButton cancel = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Cancel"));
        ok.addActionListener(e -> confirm());
        cancel.addActionListener(e -> closeDialog());
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
    }

    /** Opens the invitation message when the address looks like one; keeps the dialog open otherwise. */
    @Override
    public boolean confirm() {
        String address = addressField.getText().trim();
        if (address.indexOf('@') <= 0 || address.indexOf(' ') >= 0) {
            MessageBox.show(this, LocaleUtils.getString(BUNDLE, "Invalid_Email_Address"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, true);
            return false;
        }
        String name = nameField.getText().trim();
        List recipients = new ArrayList();
        recipients.add(new MessageRecipientData(5, 0, 0, name.isEmpty() ? address : '"' + name + "\" <" + address + '>'));
        String sender = application.getUserPreferenceData().myName;
        StringBuilder body = new StringBuilder();
        if (!noteArea.getText().trim().isEmpty()) {
            body.append(noteArea.getText().trim()).append("\n\n");
        }
        body.append(LocaleUtils.getString(BUNDLE, "Invite_a_friend...")).append(' ')
                .append(sender == null ? "" : sender);
        ((AccessService) application.getMessengerModule()).openMessageWindow(recipients, LocaleUtils.getString(BUNDLE, "Invite_a_friend..."), body.toString(), true);
        closeDialog();
        return true;
    }
}
