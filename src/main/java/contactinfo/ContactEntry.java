package contactinfo;

import com.uvc.data.ContactInfoNodeData;
import com.uvc.gui.html.HtmlUtils;
import com.uvc.utils.LocaleUtils;

/**
 * A contact detail as the contact list shows it: a label for its kind ("Home Phone:") and its
 * value as text. Entries sort by kind, then by value.
 */
public class ContactEntry extends ContactInfoNodeData implements Comparable {

    public ContactEntry(ContactInfoNodeType entryType, Object value) {
        super(entryType, value);
    }

    /** The value as text ("" for none). */
    public String getName() {
        return value == null ? "" : value.toString();
    }

    /** The label of the kind of detail, ending in a colon and a space. */
    public String getLabel() {
        switch (entryType) {
            case CONTACTNAME:
                return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Name:") + ' ';
            case EMAIL2:
                return LocaleUtils.getString("Resources/LocaleInfo", "Home_E-mail:") + ' ';
            case EMAIL3:
                return LocaleUtils.getString("Resources/LocaleInfo", "Bus_Email:") + ' ';
            case HPHONE:
                return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Home_Phone") + ": ";
            case BPHONE:
                return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Business_Phone") + ": ";
            case MPHONE:
                return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Mobile_Phone") + ": ";
            default:
                return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Email:") + ' ';
        }
    }

    /** The value as text, escaped for HTML when html, after the label when withLabel. */
    public String formatValue(boolean html, boolean withLabel) {
        String text = html ? HtmlUtils.escape(getName()) : getName();
        return withLabel ? getLabel() + text : text;
    }

    @Override
    public int compareTo(Object other) {
        ContactEntry entry = (ContactEntry) other;
        int byKind = entryType.compareTo(entry.entryType);
        return byKind != 0 ? byKind : getName().compareToIgnoreCase(entry.getName());
    }
}
