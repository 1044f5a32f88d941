// Chooses the address-book contacts linked to an item (a message): the user's contacts as check
// boxes, the linked ones ticked. toLinkString writes the links as a message header keeps them.
package shared;

import com.uvc.AppContext;
import com.uvc.data.ContactInfoData;
import com.uvc.gui.BaseDialog;
import com.uvc.ui.buttons.DialogButtonPanel;
import com.uvc.utils.LocaleUtils;

import client.session.ClientSession;
import common.AddressBookPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ContactLinkDialog extends BaseDialog {

    private final AppContext appContext;
    private final int userCode;
    private final JPanel list = new JPanel();
    private final List<JCheckBox> boxes = new ArrayList<>();
    private final List<ContactInfoData> shown = new ArrayList<>();
    private int itemType;
    private int itemCode;

    public ContactLinkDialog(Frame owner, boolean modal, ClientSession session, int userCode, AppContext appContext) {
        super(owner, modal);
        this.appContext = appContext;
        this.userCode = userCode;
        setTitle(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Contacts"));
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(320, 360));
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(new DialogButtonPanel(this, false), BorderLayout.SOUTH);
    }

    /** Lists the user's contacts for the item itemCode of the kind itemType, ticking the linked ones. */
    public void setContacts(int itemType, int itemCode, ContactInfoData[] linked) {
        this.itemType = itemType;
        this.itemCode = itemCode;
        list.removeAll();
        boxes.clear();
        shown.clear();
        List<ContactInfoData> all = new ArrayList<>();
        ContactInfoData[] contacts = appContext.getAddressBookModule() == null ? null
                : appContext.getAddressBookModule().getContacts(userCode, -1, true);
        if (contacts != null) {
            for (ContactInfoData contact : contacts) {
                all.add(contact);
            }
        }
        if (linked != null) {
            for (ContactInfoData contact : linked) {
                if (indexOf(all, contact) < 0) {
                    all.add(contact);
                }
            }
        }
        for (ContactInfoData contact : all) {
            JCheckBox box = new JCheckBox(AddressBookPanel.displayName(contact),
                    linked != null && indexOf(java.util.Arrays.asList(linked), contact) >= 0);
            boxes.add(box);
            shown.add(contact);
            list.add(box);
        }
        list.revalidate();
    }

    /** The ticked contacts. */
    public ContactInfoData[] getContacts() {
        List<ContactInfoData> selected = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).isSelected()) {
                selected.add(shown.get(i));
            }
        }
        return selected.toArray(new ContactInfoData[selected.size()]);
    }

    /** The links as a message header keeps them: "code:name" entries separated by ';' ("" for none). */
    public static String toLinkString(ContactInfoData[] contacts) {
        StringBuilder text = new StringBuilder();
        if (contacts != null) {
            for (ContactInfoData contact : contacts) {
                if (contact == null) {
                    continue;
                }
                if (text.length() > 0) {
                    text.append(';');
                }
                String name = AddressBookPanel.displayName(contact).replace(';', ' ');
                text.append(contact.getCode()).append(':').append(name);
            }
        }
        return text.toString();
    }

    private static int indexOf(List<ContactInfoData> contacts, ContactInfoData contact) {
        for (int i = 0; i < contacts.size(); i++) {
            ContactInfoData other = contacts.get(i);
            if (other != null && contact != null && other.getCode() == contact.getCode()
                    && other.getUserCode() == contact.getUserCode()) {
                return i;
            }
        }
        return -1;
    }
}
