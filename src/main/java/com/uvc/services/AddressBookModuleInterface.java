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
}
