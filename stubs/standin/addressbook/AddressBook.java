// STAND-IN for the address-book module of the host program, a module of its own that is not in this
// repository. It keeps the user's contacts in memory for the session (fields FullName, Email, Phone,
// Mobile, as the mail-merge fields name them): the mail module looks senders up in it and adds
// contacts from e-mail addresses; there is no contact editor and nothing is stored.
package standin.addressbook;

import com.uvc.data.ContactInfoData;
import com.uvc.data.ContactInfoNodeData;
import com.uvc.data.ContactInfoNodeData.ContactInfoNodeType;
import com.uvc.data.EmailInfoData;
import com.uvc.data.UserInfoData;
import com.uvc.services.AddressBookModuleInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AddressBook implements AddressBookModuleInterface {

    private final List<ContactInfoData> contacts = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextCode = new AtomicInteger(1);

    @Override
    public ContactInfoData[] getContacts(int userCode, int folderCode, boolean includeShared) {
        return contacts.stream().filter(c -> includeShared || c.getUserCode() == userCode).toArray(ContactInfoData[]::new);
    }

    @Override
    public ContactInfoData[] getContactsFromEmail(String emailAddress, boolean includeShared) {
        return contacts.stream().filter(c -> emailAddress != null && emailAddress.equalsIgnoreCase(c.getFieldValue("Email")))
                .toArray(ContactInfoData[]::new);
    }

    @Override
    public EmailInfoData[] getContactEmails(int userCode, int folderCode, boolean includeShared, int maxCount) {
        return java.util.Arrays.stream(getContacts(userCode, folderCode, includeShared))
                .filter(c -> c.getFieldValue("Email") != null)
                .limit(maxCount > 0 ? maxCount : Long.MAX_VALUE)
                .map(c -> new EmailInfoData(c.getUserCode(), c.getUserCode(), c.getCode(), folderCode, c.getFieldValue("FullName"),
                        c.getFieldValue("FullName"), c.getFieldValue("Email"), EmailInfoData.EmailInfoType.EMAIL, true, false))
                .toArray(EmailInfoData[]::new);
    }

    @Override
    public void createContactFromEmail(int userCode, EmailInfoData email, boolean openEditor) {
        Map<String, String> fields = new HashMap<>();
        String name = email.getName() != null && !email.getName().isEmpty() ? email.getName() : email.getContactName();
        fields.put("FullName", name != null && !name.isEmpty() ? name : email.getEmail());
        fields.put("Email", email.getEmail());
        contacts.add(new ContactInfoData(nextCode.getAndIncrement(), userCode, fields));
    }

    /** The contact behind a user of the program is the one of the user's name. */
    @Override
    public ContactInfoNodeData getContactItemDetail(UserInfoData user, ContactInfoNodeType type, int index) {
        for (ContactInfoData c : contacts) {
            if (String.valueOf(user.getPreferredDisplayName()).equalsIgnoreCase(c.getFieldValue("FullName"))) {
                return getContactItemDetail(c, type, index);
            }
        }
        return null;
    }

    /** The contact's field of that kind; the book keeps one of each kind, so only index 0 has one. */
    @Override
    public ContactInfoNodeData getContactItemDetail(ContactInfoData contact, ContactInfoNodeType type, int index) {
        String field;
        switch (type) {
            case CONTACTNAME: field = "FullName"; break;
            case EMAIL: field = "Email"; break;
            case HPHONE: field = "Phone"; break;
            case MPHONE: field = "Mobile"; break;
            default: return null;
        }
        String value = contact.getFieldValue(field);
        return index == 0 && value != null ? new ContactInfoNodeData(type, value) : null;
    }
}
