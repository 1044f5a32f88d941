// The address-book module as the other modules use it: the contacts it keeps.
package com.uvc.services;

import com.uvc.data.ContactInfoData;

public interface AddressBookModuleInterface {

    /**
     * The contacts of the user's address book in the folder folderCode (-1: every folder);
     * includeShared adds the contacts of folders shared with the user.
     */
    ContactInfoData[] getContacts(int userCode, int folderCode, boolean includeShared);

    /** The contacts that have the e-mail address (ignoring case); includeShared adds shared folders' contacts. */
    ContactInfoData[] getContactsFromEmail(String emailAddress, boolean includeShared);

    /**
     * The e-mail addresses of the contacts of userCode's address book in folderCode (as getContacts takes
     * it), one record per address; includeShared adds shared folders' contacts; maxCount 0: no limit.
     */
    com.uvc.data.EmailInfoData[] getContactEmails(int userCode, int folderCode, boolean includeShared, int maxCount);

    /** Adds a contact for the address to userCode's address book; openEditor shows it for editing. */
    void createContactFromEmail(int userCode, com.uvc.data.EmailInfoData email, boolean openEditor);

    /** The detail of the kind type (the index-th of that kind) of the contact behind a user of the program. */
    com.uvc.data.ContactInfoNodeData getContactItemDetail(com.uvc.data.UserInfoData user,
            com.uvc.data.ContactInfoNodeData.ContactInfoNodeType type, int index);

    /** The detail of the kind type (the index-th of that kind) of an address-book contact. */
    com.uvc.data.ContactInfoNodeData getContactItemDetail(ContactInfoData contact,
            com.uvc.data.ContactInfoNodeData.ContactInfoNodeType type, int index);
}
