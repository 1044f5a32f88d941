/*
 * Opens the contact for a recipient. The codes are copied from the recipient when the task is
 * built. When the contact code is 0, run() looks up contacts by e-mail address and takes the first
 * match. runSwingUpdate then creates a contact from the e-mail if none was found, or offers the
 * contact to the module item handlers.
 */
package app.messenger.ui;

import com.uvc.data.ContactInfoData;
import com.uvc.data.ModuleItemData;
import com.uvc.gui.BackgroundTask;
import com.uvc.module.ModuleItemHandlerInterface;

/**
 * Looks up the recipient's contact by e-mail address and opens it.
 */
class RecipientContactTask implements BackgroundTask {

    /**
     * Both codes start from the recipient and are replaced by run() only when a lookup succeeds.
     */
    int userCode,contactCode;
    final RecipientAction action;

    RecipientContactTask(RecipientAction action){
        this.action=action;
        userCode=action.recipient.getUserCode();
        contactCode=action.recipient.getContactCode();
    }

    @Override
    public void run() {
        // A null or empty lookup result leaves both codes unchanged, so runSwingUpdate takes the
        // create branch.
        if(contactCode==0){
            ContactInfoData[] contacts=action.context.getAddressBookModule().getContactsFromEmail(action.recipient.getEmailAddress(), true);
            if(contacts!=null){
                if(contacts.length>0){
                    userCode=contacts[0].getUserCode();
                    contactCode=contacts[0].getCode();
                }
            }
        }
    }

    @Override
    public void runSwingUpdate() {
        if(contactCode==0){ // no contact found: create one from the e-mail address
            action.addToAddressBook();
            return;
        }
        // Handlers are tried in order and stop at the first one that opens the item; if none
        // accepts, nothing happens.
        ModuleItemHandlerInterface[] handlers=action.context.getModuleItemHandlers(0);
        int i=0;
        for(int max=handlers.length;i<max;i++){
           if(handlers[i].openItem(new ModuleItemData(userCode,userCode,0,contactCode,0),false,null)){
               break;
           }
        }
    }
}
