package app.messenger.ui;

import com.uvc.data.ContactInfoData;
import com.uvc.data.MessageRecipientData;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JPanel;

import common.AddressBookPanel;

class ContactLookupTask implements com.uvc.gui.BackgroundTask
{
    ArrayList contacts;

    final MessageData message;
    final JPanel panel;
    final AddressBookPanel callback;
    final boolean keepVisible;
    final MailboxController browser;

    /**
     * Creates <code>ContactLookupTask</code> object.
     * @param bph the parent viewer panel.
     * @param mi the message to lookup addresses.
     * @param sp the details panel.
     * @param abrb the display that receives the contacts found.
     * @param keepVisible true if the panel should always be visible.
     */

    ContactLookupTask(MailboxController bph, MessageData mi, JPanel sp, AddressBookPanel abrb, boolean keepVisible)
    {
        this.browser = bph;
        this.message = mi;
        this.panel = sp;
        this.callback = abrb;
        this.keepVisible = keepVisible;

        this.contacts = new ArrayList(2);
    }

    /**
     * Executes background task.
     * INHERITDOC.
     */

    @Override
    public void run()
    {
        MessageRecipientData[] rcpts;

        if(this.message.isReceived()) {
            rcpts = this.message.getFrom();
        }
        else {
            rcpts = this.message.getRecipients();
        }
        for(int i = 0; i < rcpts.length; i++) {
            this.contacts.addAll(Arrays.asList(this.browser.appContext.getAddressBookModule().getContactsFromEmail(rcpts[i].getEmailAddress(), true)));
        }
    }

    /**
     * Updates Swing UI.
     * INHERITDOC.
     */

    @Override
    public void runSwingUpdate()
    {
        /** Make sure this is the current message we are loading for */

        if(this.panel == this.browser.approvalPanel && this.browser.selectedMessage != this.message) {
            return;
        }

        if(!this.contacts.isEmpty()) {
            ContactInfoData[] tmp = (ContactInfoData[]) this.contacts.toArray(new
                ContactInfoData[this.contacts.size()]);

            this.callback.setContacts(tmp, this.browser.appContext.getAddressBookModule());
        }

        this.panel.setVisible(this.keepVisible || !this.contacts.isEmpty());
    }
}

// End of ContactLookupTask.java
