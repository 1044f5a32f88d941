// STAND-IN for the address-book module of the host program, a module of its own that is not in this
// repository. It keeps the user's contacts (fields FirstName, LastName, FullName, Email, Phone, Mobile, as the
// mail-merge fields name them) where the host's module keeps them, on the server (its AddressBookContacts, which
// request mails offer and copy: SendAddressBookDialog, GV_CopyAddressBookContact_301), through two procedures of
// its own (GV_AddressBookContact, GV_SelectAddressBookContacts: the host's own are not known); working offline,
// in memory for the session. The mail module looks senders up in it and adds contacts from e-mail addresses; it
// opens a contact (Contact Details) as a short read-only note; there is no contact editor.
package standin.addressbook;

import com.uvc.AppContext;
import com.uvc.data.ContactInfoData;
import com.uvc.data.ContactInfoNodeData;
import com.uvc.data.ContactInfoNodeData.ContactInfoNodeType;
import com.uvc.data.EmailInfoData;
import com.uvc.data.ModuleItemData;
import com.uvc.data.UserInfoData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.gui.MessageBox;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.SaveRunnable;
import com.uvc.services.AddressBookModuleInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.LocaleUtils;

import app.mail.ops.ChatContactCache;

import contactinfo.ContactEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

public class AddressBook implements AddressBookModuleInterface, ModuleItemHandlerInterface {

    private final AppContext context;
    /** The contacts added while working offline. */
    private final List<ContactInfoData> contacts = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextCode = new AtomicInteger(1);

    /** The book of the program's user; it opens the contacts (item type 0) the other modules ask for. */
    public AddressBook(AppContext context) {
        this.context = context;
        context.addModuleItemHandler(this, 0);
    }

    /** The user's contacts: those the server keeps while signed in, else those added in this session. */
    private List<ContactInfoData> contacts() {
        GlobalPoolInterface pool = context.getGlobalPool();
        if (pool == null || pool.isWorkingOffline()) {
            return contacts;
        }
        List<ContactInfoData> rows = new ArrayList<>();
        RemoteProcedureInterface rp = pool.getRemoteProcedure("GV_SelectAddressBookContacts", 1, null);
        rp.setParamValue(0, pool.getUserIDCode());
        if (rp.executeQuery(false) == 0) {
            while (rp.moveNext()) {
                rows.add(new ContactInfoData(rp.getLong(0), rp.getLong(1), fields(rp.getStringNoNull(2), rp.getStringNoNull(3), rp.getString(4))));
            }
        }
        rp.close();
        return rows;
    }

    private static Map<String, String> fields(String first, String last, String email) {
        Map<String, String> fields = new HashMap<>();
        fields.put("FirstName", first);
        fields.put("LastName", last);
        fields.put("FullName", (first + " " + last).trim());
        fields.put("Email", email);
        return fields;
    }

    @Override
    public ContactInfoData[] getContacts(int userCode, int folderCode, boolean includeShared) {
        return contacts().stream().filter(c -> includeShared || c.getUserCode() == userCode).toArray(ContactInfoData[]::new);
    }

    @Override
    public ContactInfoData[] getContactsFromEmail(String emailAddress, boolean includeShared) {
        // the mail module hands on a recipient's whole address text ("Name" <address>): its address part is looked up
        String address = com.uvc.data.MessageRecipientData.splitNameEmail(emailAddress)[1];
        return contacts().stream().filter(c -> emailAddress != null && address.equalsIgnoreCase(c.getFieldValue("Email")))
                .toArray(ContactInfoData[]::new);
    }

    @Override
    public EmailInfoData[] getContactEmails(int userCode, int folderCode, boolean includeShared, int maxCount) {
        return java.util.Arrays.stream(getContacts(userCode, folderCode, includeShared))
                .filter(c -> c.getFieldValue("Email") != null)
                .limit(maxCount > 0 ? maxCount : Long.MAX_VALUE)
                .map(c -> new EmailInfoData(0, c.getUserCode(), c.getCode(), folderCode, c.getFieldValue("FullName"),
                        c.getFieldValue("FullName"), c.getFieldValue("Email"), EmailInfoData.EmailInfoType.EMAIL, true, false))
                .toArray(EmailInfoData[]::new);
    }

    /** Adds the contact (the name split at its last blank into first and last name); openEditor shows it. */
    @Override
    public void createContactFromEmail(int userCode, EmailInfoData email, boolean openEditor) {
        String name = email.getName() != null && !email.getName().isEmpty() ? email.getName() : email.getContactName();
        // the address part of an address text "Name <address>" (RecipientAction hands on the whole text)
        String address = com.uvc.data.MessageRecipientData.splitNameEmail(email.getEmail())[1];
        name = name != null && !name.trim().isEmpty() ? name.trim() : address;
        int blank = name.lastIndexOf(' ');
        String first = blank < 0 ? name : name.substring(0, blank).trim();
        String last = blank < 0 ? "" : name.substring(blank + 1);
        GlobalPoolInterface pool = context.getGlobalPool();
        ContactInfoData contact;
        if (pool == null || pool.isWorkingOffline()) {
            contact = new ContactInfoData(nextCode.getAndIncrement(), userCode, fields(first, last, address));
            contacts.add(contact);
        } else {
            RemoteProcedureInterface rp = pool.getRemoteProcedure("GV_AddressBookContact", 4, null);
            rp.setParamValue(0, userCode);
            rp.setParamValue(1, first);
            rp.setParamValue(2, last);
            rp.setParamValue(3, address);
            contact = new ContactInfoData(rp.executeSqlWithPKey(), userCode, fields(first, last, address));
            rp.close();
        }
        if (openEditor) {
            show(contact);
        }
    }

    /** Opens one of the user's contacts (Contact Details): its name and fields in a note. */
    @Override
    public boolean openItem(ModuleItemData item, boolean reserved, SaveRunnable done) {
        for (ContactInfoData c : contacts()) {
            if (c.getCode() == item.itemCode) {
                show(c);
                if (done != null) {
                    done.run();
                }
                return true;
            }
        }
        return false;
    }

    private static void show(ContactInfoData c) {
        StringBuilder text = new StringBuilder(c.getFieldValue("FullName"));
        for (String field : new String[] {"Email", "Phone", "Mobile"}) {
            if (c.getFieldValue(field) != null && !c.getFieldValue(field).isEmpty()) {
                text.append('\n').append(c.getFieldValue(field));
            }
        }
        SwingUtilities.invokeLater(() -> MessageBox.show(null, text.toString(),
                LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Contact_Details"), 1, false));
    }

    /**
     * The contact behind a user of the program is the one of the user's name; without one, the user's e-mail
     * address is its personal one as the user's contacts' addresses give it (GV_SelectUserChatContactAddresses_380).
     */
    @Override
    public ContactInfoNodeData getContactItemDetail(UserInfoData user, ContactInfoNodeType type, int index) {
        for (ContactInfoData c : contacts()) {
            if (String.valueOf(user.getPreferredDisplayName()).equalsIgnoreCase(c.getFieldValue("FullName"))) {
                return getContactItemDetail(c, type, index);
            }
        }
        String email = null;
        ResultSetInterface rs = type != ContactInfoNodeType.EMAIL || index != 0 || context.getGlobalPool() == null ? null
                : new ChatContactCache(ChatContactCache.CONTACT_ADDRESSES, 0, 0, 0, context).query();
        // columns: contact's user code, contact code, record type (0 personal), ..., e-mail (14)
        while (rs != null && email == null && rs.moveNext()) {
            email = rs.getLong(0) == user.getUserCode() && rs.getShort(2) == 0 ? rs.getString(14) : null;
        }
        if (rs != null) {
            rs.close();
        }
        return email == null || email.isEmpty() ? null : new ContactEntry(type, email);
    }

    /** The contact's field of that kind (a ContactEntry, as the mail module reads it); only index 0 has one. */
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
        return index == 0 && value != null ? new ContactEntry(type, value) : null;
    }
}
