// Picks the recipients of a message: the known users and addresses in a list, added to the To, Cc
// or Bcc text with the buttons beside them (the field the dialog was opened for by double-click).
package shared;

import com.uvc.AppContext;
import com.uvc.data.EmailInfoData;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserInfoData;
import com.uvc.gui.BaseDialog;
import com.uvc.ui.buttons.DialogButtonPanel;
import com.uvc.utils.LocaleUtils;

import client.session.ClientSession;
import common.UserPreferences;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class RecipientPickerDialog extends BaseDialog {

    private static final String[] FIELD_KEYS = {"To", "Cc", "Bcc"};

    private final int recipientsType;
    private final int myUserCode;
    private final DefaultListModel<Object> available = new DefaultListModel<>();
    private final JList<Object> availableList = new JList<>(available);
    private final JTextArea[] fields = {new JTextArea(3, 30), new JTextArea(3, 30), new JTextArea(3, 30)};
    private final List<MessageRecipientData> selected = new ArrayList<>();

    /** recipientsType: the field (0 To, 1 Cc, 2 Bcc) a double-click in the list adds to. */
    public RecipientPickerDialog(Frame owner, boolean modal, int recipientsType, ClientSession session,
            UserPreferences settings, AppContext appContext) {
        super(owner, modal);
        this.recipientsType = recipientsType;
        this.myUserCode = session == null ? 0 : session.getUserIDCode();
        setTitle(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Select_Recipients"));
        JScrollPane listScroll = new JScrollPane(availableList);
        listScroll.setPreferredSize(new Dimension(260, 300));
        availableList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    addSelected(RecipientPickerDialog.this.recipientsType);
                }
            }
        });
        JPanel right = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.fill = GridBagConstraints.BOTH;
        for (int i = 0; i < fields.length; i++) {
            final int type = i;
            JButton add = new JButton(LocaleUtils.getString("Resources/Messenger/LocaleInfo", FIELD_KEYS[i]) + " ->");
            add.addActionListener(e -> addSelected(type));
            fields[i].setLineWrap(true);
            c.gridx = 0;
            c.gridy = i;
            c.weightx = 0;
            c.weighty = 0;
            right.add(add, c);
            c.gridx = 1;
            c.weightx = 1;
            c.weighty = 1;
            right.add(new JScrollPane(fields[i]), c);
        }
        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        content.add(listScroll, BorderLayout.WEST);
        content.add(right, BorderLayout.CENTER);
        getContentPane().add(content, BorderLayout.CENTER);
        getContentPane().add(new DialogButtonPanel(this, false), BorderLayout.SOUTH);
    }

    /**
     * Fills the dialog: the users and addresses to choose from (UserInfoData, EmailInfoData or address
     * text), the recipients already resolved, and the current text of the three fields.
     */
    public void init(Object[] users, List recipients, String toText, String ccText, String bccText) {
        available.clear();
        if (users != null) {
            // a contact's own address also comes as text (for completion): the contact's entry stands for it
            Set<String> contactAddresses = new HashSet<>();
            for (Object user : users) {
                if (user instanceof EmailInfoData && ((EmailInfoData) user).getEmail() != null) {
                    contactAddresses.add(((EmailInfoData) user).getEmail().toLowerCase());
                }
            }
            for (Object user : users) {
                if (user instanceof UserInfoData || user instanceof EmailInfoData
                        || user instanceof String && !contactAddresses.contains(((String) user).toLowerCase())) {
                    available.addElement(user);
                }
            }
        }
        selected.clear();
        if (recipients != null) {
            for (Object recipient : recipients) {
                if (recipient instanceof MessageRecipientData) {
                    selected.add((MessageRecipientData) recipient);
                }
            }
        }
        fields[0].setText(toText == null ? "" : toText);
        fields[1].setText(ccText == null ? "" : ccText);
        fields[2].setText(bccText == null ? "" : bccText);
    }

    /** The text of a field (0 To, 1 Cc, 2 Bcc): entries separated by ';'. */
    public String getRecipientText(int type) {
        return fields[type].getText().trim();
    }

    /** The recipients known so far and those picked from the list. */
    public List getSelectedRecipients() {
        return new ArrayList<>(selected);
    }

    private void addSelected(int type) {
        for (Object item : availableList.getSelectedValuesList()) {
            MessageRecipientData recipient;
            String text;
            if (item instanceof UserInfoData) {
                recipient = new MessageRecipientData(type, (UserInfoData) item);
                text = item.toString();
            } else if (item instanceof String) {
                recipient = null;
                text = (String) item;
            } else {
                EmailInfoData email = (EmailInfoData) item;
                text = email.getName() != null && email.getName().contains("<") ? email.getName() : email.getEmail();
                recipient = new MessageRecipientData(type + 5, myUserCode, email.getContactCode(), text);
            }
            String current = fields[type].getText().trim();
            if (current.length() > 0 && !current.endsWith(";")) {
                current += "; ";
            } else if (current.length() > 0) {
                current += " ";
            }
            fields[type].setText(current + text.replace(';', ' '));
            if (recipient != null && !selected.contains(recipient)) {
                selected.add(recipient);
            }
        }
    }
}
