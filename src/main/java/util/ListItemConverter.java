// Turns users and address-book contacts into list rows (ListItem) that show their names.
package util;

import com.uvc.data.ContactInfoData;
import com.uvc.data.UserInfoData;
import com.uvc.gui.model.ListItem;

public final class ListItemConverter {

    private ListItemConverter() {
    }

    public static ListItem[] toListItems(UserInfoData[] users) {
        ListItem[] items = new ListItem[users == null ? 0 : users.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new ListItem(String.valueOf(users[i]), users[i], null);
        }
        return items;
    }

    /** A contact shows as its full name, else first and last name, else its e-mail address. */
    public static ListItem[] toListItems(ContactInfoData[] contacts) {
        ListItem[] items = new ListItem[contacts == null ? 0 : contacts.length];
        for (int i = 0; i < items.length; i++) {
            ContactInfoData c = contacts[i];
            String text = c.getFieldValue("FullName");
            if (text == null || text.isEmpty()) {
                String first = c.getFieldValue("FirstName");
                String last = c.getFieldValue("LastName");
                text = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
            }
            if (text.isEmpty() && c.getFieldValue("Email") != null) {
                text = c.getFieldValue("Email");
            }
            items[i] = new ListItem(text, c, null);
        }
        return items;
    }
}
