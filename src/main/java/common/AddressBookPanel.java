// The address-book contacts linked to a message, shown as a row of names (the message header holds
// the links as ContactLinkDialog.toLinkString writes them: "code:name" entries separated by ';').
package common;

import com.uvc.data.ContactInfoData;
import com.uvc.services.AddressBookModuleInterface;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class AddressBookPanel extends JScrollPane {

    private final JPanel namesPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
    private final List<String> names = new ArrayList<>();

    /** showBorder: the list keeps the scroll pane's border; otherwise it blends into its panel. */
    public AddressBookPanel(boolean showBorder) {
        setViewportView(namesPanel);
        setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        namesPanel.setOpaque(false);
        getViewport().setOpaque(false);
        setOpaque(false);
        if (!showBorder) {
            setBorder(BorderFactory.createEmptyBorder());
        }
    }

    /** Shows the contacts (none for null). */
    public void setContacts(ContactInfoData[] contacts, AddressBookModuleInterface addressBook) {
        List<String> shown = new ArrayList<>();
        if (contacts != null) {
            for (ContactInfoData contact : contacts) {
                if (contact != null) {
                    shown.add(displayName(contact));
                }
            }
        }
        show(shown);
    }

    /** Shows the contacts that a message header links (null or "": none). */
    public void setContacts(String header, AddressBookModuleInterface addressBook) {
        List<String> shown = new ArrayList<>();
        if (header != null) {
            for (String entry : header.split(";")) {
                int colon = entry.indexOf(':');
                String name = (colon >= 0 ? entry.substring(colon + 1) : entry).trim();
                if (!name.isEmpty()) {
                    shown.add(name);
                }
            }
        }
        show(shown);
    }

    /** The names shown, in order. */
    public List<String> getNames() {
        return new ArrayList<>(names);
    }

    /** The name a contact is shown under: its full name, else first and last name, else its address. */
    public static String displayName(ContactInfoData contact) {
        String name = contact.getFieldValue("FullName");
        if (name == null || name.trim().isEmpty()) {
            String first = contact.getFieldValue("FirstName");
            String last = contact.getFieldValue("LastName");
            name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
        }
        if (name.isEmpty()) {
            String email = contact.getFieldValue("Email");
            name = email == null ? "" : email;
        }
        return name;
    }

    private void show(List<String> shown) {
        names.clear();
        names.addAll(shown);
        namesPanel.removeAll();
        for (int i = 0; i < shown.size(); i++) {
            namesPanel.add(new JLabel(i < shown.size() - 1 ? shown.get(i) + ";" : shown.get(i)));
        }
        namesPanel.revalidate();
        namesPanel.repaint();
    }
}
