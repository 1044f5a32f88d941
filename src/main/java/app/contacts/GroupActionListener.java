/*
 * Routes group menu commands to the application object held by ContactMenus. Create, rename and
 * remove receive the event, and both move commands share moveGroup. Commands are compared by
 * reference, and unknown ones do nothing.
 */
package app.contacts;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GroupActionListener implements ActionListener {
    final ContactMenus owner;

    GroupActionListener(ContactMenus adapter) {
        owner = adapter;
    }

    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();

        if (command == "NewGroupAction") {
            owner.app.createNewGroup(event);
        }
        else if (command == "EditGroupAction") {
            owner.app.renameGroup(event);
        }
        else if (command == "DeleteGroupAction") {
            owner.app.removeGroup(event);
        }
        else if (command == "MoveUpGroupAction" ||
            command == "MoveDownGroupAction") {
            // true moves the group up and false moves it down.
            owner.app.moveGroup(command == "MoveUpGroupAction");
        }

    }
}
