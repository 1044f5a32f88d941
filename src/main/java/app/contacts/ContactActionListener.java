/*
 * Routes contact menu commands to the application object held by ContactMenus. The visibility
 * commands pass true or false to updateSelectedContacts, while the access-rights and address-book
 * commands pass the event on. Commands are compared by reference, and unknown ones do nothing.
 */
package app.contacts;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ContactActionListener implements ActionListener {
    final ContactMenus owner;

    ContactActionListener(ContactMenus adapter) {
        owner = adapter;
    }

    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();

        if (command == "BeVisibleAction") {
            owner.app.updateSelectedContacts(true);
        }
        else if (command == "BeInvisibleAction") {
            owner.app.updateSelectedContacts(false);
        }
        else if (command == "EditAccessRightsAction") {
            owner.app.editSelectedAccessRights(event);
        }
        else if (command == "SendAddressBookAction") {
            owner.app.showInviteDialog(event);
        }
    }

}
