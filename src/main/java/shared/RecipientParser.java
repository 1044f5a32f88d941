// Turns the entries typed in a recipient field (To, Cc or Bcc) into recipients: users of the program
// ("Name <UVC: address>", a bare server address, or a name the user list shows) and e-mail addresses ("Name <address>" or a
// bare address); entries that are neither are collected as invalid.
package shared;

import com.uvc.data.EmailInfoData;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserInfoData;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public final class RecipientParser {

    private static final String UVC_PREFIX = "UVC:";

    private RecipientParser() {
    }

    /**
     * The recipients of the entries of one field: fieldType 0 To, 1 Cc, 2 Bcc (users of the program get
     * that type, e-mail addresses that type + 5). Known recipients (picked in the dialog, given at the
     * start) and the users and address-book addresses of allUsers are matched first; an address found
     * there belongs to myUserCode's address book. Invalid entries are appended to invalid, one a line.
     */
    public static MessageRecipientData[] parse(String[] entries, int fieldType, StringBuilder invalid,
            List dialogRecipients, List initialRecipients, Object[] allUsers, int myUserCode) {
        List<MessageRecipientData> result = new ArrayList<>();
        if (entries == null) {
            return new MessageRecipientData[0];
        }
        for (String raw : entries) {
            String entry = raw == null ? "" : raw.trim();
            if (entry.isEmpty()) {
                continue;
            }
            MessageRecipientData recipient = parseEntry(entry, fieldType, dialogRecipients, initialRecipients,
                    allUsers, myUserCode);
            if (recipient == null) {
                invalid.append(entry).append('\n');
            } else if (!result.contains(recipient)) {
                result.add(recipient);
            }
        }
        return result.toArray(new MessageRecipientData[result.size()]);
    }

    private static MessageRecipientData parseEntry(String entry, int fieldType, List dialogRecipients,
            List initialRecipients, Object[] allUsers, int myUserCode) {
        String[] nameAndAddress = MessageRecipientData.splitNameEmail(entry);
        String address = nameAndAddress[1];
        if (address.regionMatches(true, 0, UVC_PREFIX, 0, UVC_PREFIX.length())) {
            String uvAddress = address.substring(UVC_PREFIX.length()).trim();
            UserInfoData user = findUser(allUsers, uvAddress, null);
            if (user != null) {
                return new MessageRecipientData(fieldType, user);
            }
            MessageRecipientData known = findKnown(uvAddress, true, dialogRecipients, initialRecipients);
            return known == null ? null : new MessageRecipientData(fieldType, known.getUserCode(), 0,
                    known.getEmailAddress());
        }
        // a chip of a user shows its bare server address (MessageRecipientData.toString(true))
        UserInfoData user = findUser(allUsers, entry, entry);
        if (user != null) {
            return new MessageRecipientData(fieldType, user);
        }
        // or a user given at the start (a reply to all) or picked, who need not be on the user's own list
        MessageRecipientData knownUser = findKnown(address, true, dialogRecipients, initialRecipients);
        if (knownUser != null) {
            return new MessageRecipientData(fieldType, knownUser.getUserCode(), 0, knownUser.getEmailAddress());
        }
        if (!isValidAddress(address)) {
            return null;
        }
        MessageRecipientData known = findKnown(address, false, dialogRecipients, initialRecipients);
        if (known != null) {
            return new MessageRecipientData(fieldType + 5, known.getUserCode(), known.getContactCode(), entry);
        }
        EmailInfoData contact = findContact(allUsers, address);
        if (contact != null) {
            return new MessageRecipientData(fieldType + 5, contact.getUserCode(), contact.getContactCode(), entry);
        }
        return new MessageRecipientData(fieldType + 5, 0, 0, entry);
    }

    /** The user with the address on the server (uvAddress), or the user the lists show under the name. */
    private static UserInfoData findUser(Object[] allUsers, String uvAddress, String name) {
        if (allUsers == null) {
            return null;
        }
        for (Object item : allUsers) {
            if (!(item instanceof UserInfoData)) {
                continue;
            }
            UserInfoData user = (UserInfoData) item;
            if (uvAddress != null && uvAddress.equalsIgnoreCase(user.getUVAddress())) {
                return user;
            }
            if (name != null && name.equalsIgnoreCase(String.valueOf(user))) {
                return user;
            }
        }
        return null;
    }

    private static EmailInfoData findContact(Object[] allUsers, String address) {
        if (allUsers != null) {
            for (Object item : allUsers) {
                if (item instanceof EmailInfoData && ((EmailInfoData) item).getEmail().equalsIgnoreCase(address)) {
                    return (EmailInfoData) item;
                }
            }
        }
        return null;
    }

    /** A recipient picked in the dialog or given at the start with the address (of a user when uvc). */
    private static MessageRecipientData findKnown(String address, boolean uvc, List... lists) {
        for (List list : lists) {
            if (list == null) {
                continue;
            }
            for (Object item : list) {
                if (!(item instanceof MessageRecipientData)) {
                    continue;
                }
                MessageRecipientData known = (MessageRecipientData) item;
                if (known.isUVCRecipient() == uvc
                        && MessageRecipientData.splitNameEmail(known.getEmailAddress())[1].equalsIgnoreCase(address)) {
                    return known;
                }
            }
        }
        return null;
    }

    private static boolean isValidAddress(String address) {
        if (address.isEmpty() || address.indexOf('@') <= 0) {
            return false;
        }
        try {
            new InternetAddress(address, true);
            return true;
        } catch (AddressException e) {
            return false;
        }
    }
}
