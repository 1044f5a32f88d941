/*
 * Runs contact context-menu actions. As ActionListener it dispatches on command strings; as
 * MenuListener it rebuilds the e-mail and call submenus each time one opens. Targets come from the
 * constructor's array, or from the owner's current selection when that array is null. Actions that
 * need a warning show a confirm dialog that carries the action code and this object as listener;
 * onDialogResult performs an action once the result is 0 or CONFIRM_ALL. Sending a message takes
 * two passes: one collects recipients and warns about blocked ones, the second opens the message
 * window.
 */
package app.contacts;

import contactinfo.ContactEntry;
import model.EmailType;
import model.PhoneEntry;
import common.UserPreferences;

import app.chat.ChatLinePanel;
import app.contacts2.ChatContactList;

import com.uvc.AppContext;
import com.uvc.data.ContactInfoNodeData.ContactInfoNodeType;
import com.uvc.data.MessageRecipientData;
import com.uvc.ui.ActionMenuItem;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.DialogResultListener;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class ContactMenu implements DialogResultListener, ActionListener, MenuListener {
    final private AccessService owner;
    final private AppContext app;
    /**
     * Null means follow the owner's live selection.
     */
    private ContactNode[] selectedContacts;
    static final int NEW_CHAT_LINE = 2;
    static final int SEND_MESSAGE = 4;
    static final int CONFIRM_SEND_INVITE = 5;
    static final int SEND_FILE = 7;
    static final int START_MEDIA = 8;
    static final int CONFIRM_INVISIBLE = 9;
    /**
     * Passed as the result on paths that skip a dialog; in the SEND_MESSAGE pass it also turns on
     * the blocked-contact check.
     */
    static final int CONFIRM_ALL = 100;
    /**
     * Filled by the SEND_MESSAGE pass and read by the later CONFIRM_SEND_INVITE pass, so it
     * carries state between the two calls.
     */
    private ArrayList recipients;

    public ContactMenu(AccessService owner, AppContext app, ContactNode[] selectedContacts) {
        this.owner = owner;
        this.app = app;
        this.selectedContacts = selectedContacts;
    }

    void setSelectedContacts(ContactNode[] selectedContacts) {
        this.selectedContacts = selectedContacts;
    }

    private ContactNode getSelectedContact() {
        ContactNode item;
        if (this.selectedContacts == null) {
            item = this.owner.getSelectedContact();
        } else {
            // Only the first entry is used; an empty array would throw here.
            item = this.selectedContacts[0];
        }

        return item;
    }

    private ContactNode[] getSelectedContacts() {
        ContactNode[] items;
        if (this.selectedContacts == null) {
            items = this.owner.getSelectedContacts();
        } else {
            items = this.selectedContacts;
        }

        return items;
    }

    public void actionPerformed(ActionEvent evt) {
        String command = evt.getActionCommand();
        // == compares references, so dispatch relies on the event carrying the same literal
        // strings set on the menu items. CallToAction uses startsWith because its command embeds
        // the user id and the number.
        if (command == "SendMessageAction") {
            this.sendMessage();
        } else if (command == "NewChatLineAction") {
            // 2, 7 and 8 are NEW_CHAT_LINE, SEND_FILE and START_MEDIA.
            this.sendAction(2);
        } else if (command == "SendFileAction") {
            this.sendAction(7);
        } else if (command == "StartMediaAction") {
            this.sendAction(8);
        } else if (command == "EMailAction") {
            this.showContactDetails(evt);
        } else if (command == "EMailBusinessAction") {
            this.sendBusinessEmail(evt);
        } else if (command == "EMailHomeAction") {
            this.sendHomeEmail(evt);
        } else if (command == "EMailPersonalAction") {
            this.sendPersonalEmail(evt);
        } else if (command.startsWith("CallToAction")) {
            this.callSelectedNumber(evt);
        } else if (command == "EditAccessRightsAction") {
            this.editAccessRights();
        }
    }

    @Override
	public void menuSelected(MenuEvent evt) {
        // Submenus are filled when opened, so their entries follow the current selection.
        if (((JMenu)evt.getSource()).getActionCommand() == "EMailAction") {
            this.populateEmailMenu(evt);
        }

        if (((JMenu)evt.getSource()).getActionCommand() == "CallToAction") {
            this.populateCallMenu(evt);
        }

    }

    private void populateCallMenu(MenuEvent evt) {
        JMenu menu = (JMenu)evt.getSource();
        // Cleared first so repeated openings do not stack duplicate items.
        menu.removeAll();
        ContactNode item = this.getSelectedContact();
        if (item != null) {
            PhoneEntry phone = (PhoneEntry)item.findEntry(ContactInfoNodeType.HPHONE);
            if (phone != null) {
                ActionMenuItem menuItem = new ActionMenuItem(phone.format(false, true));
                // Home phone; e.g. user 42 and number 5551234 give "CallToAction42;0;5551234".
                menuItem.setActionCommand("CallToAction" + item.getUserId() + ";0;" + phone.getNumber());
                menuItem.addActionListener(this);
                menu.add(menuItem);
            }

            // Business and mobile phones follow the same pattern, in this fixed order.
            phone = (PhoneEntry)item.findEntry(ContactInfoNodeType.BPHONE);
            if (phone != null) {
                ActionMenuItem aMenuItem = new ActionMenuItem(phone.format(false, true));
                aMenuItem.setActionCommand("CallToAction" + item.getUserId() + ";0;" + phone.getNumber());
                aMenuItem.addActionListener(this);
                menu.add(aMenuItem);
            }

            phone = (PhoneEntry)item.findEntry(ContactInfoNodeType.MPHONE);
            if (phone != null) {
                ActionMenuItem aMenuItem = new ActionMenuItem(phone.format(false, true));
                aMenuItem.setActionCommand("CallToAction" + item.getUserId() + ";0;" + phone.getNumber());
                aMenuItem.addActionListener(this);
                menu.add(aMenuItem);
            }
        }

    }

    private void populateEmailMenu(MenuEvent evt) {
        JMenu menu = (JMenu)evt.getSource();
        menu.removeAll();
        ContactNode item = this.getSelectedContact();
        if (item != null) {
            // The personal address shows its name alone; business and home get a localized label
            // in front.
            ContactEntry entry = item.findEmailEntry(EmailType.PERSONAL);
            if (entry != null) {
                ActionMenuItem menuItem = new ActionMenuItem(entry.getName());
                menuItem.setActionCommand("EMailPersonalAction");
                menuItem.addActionListener(this);
                menu.add(menuItem);
            }

            entry = item.findEmailEntry(EmailType.BUSINESS);
            if (entry != null) {
                ActionMenuItem menuItem = new ActionMenuItem(LocaleUtils.getString("Resources/LocaleInfo", "Bus_Email:") + ' ' + entry.getName());
                menuItem.setActionCommand("EMailBusinessAction");
                menuItem.addActionListener(this);
                menu.add(menuItem);
            }

            entry = item.findEmailEntry(EmailType.HOME);
            if (entry != null) {
                ActionMenuItem menuItem = new ActionMenuItem(LocaleUtils.getString("Resources/LocaleInfo", "Home_E-mail:") + ' ' + entry.getName());
                menuItem.setActionCommand("EMailHomeAction");
                menuItem.addActionListener(this);
                menu.add(menuItem);
            }
        }

        // Always added, even with no selected contact; its command reaches showContactDetails,
        // which mails all selected contacts.
        ActionMenuItem menuItem2 = new ActionMenuItem(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Open_E-mail_window..."));
        menuItem2.setActionCommand("EMailAction");
        menuItem2.addActionListener(this);
        menu.add(menuItem2);
    }

    private void callSelectedNumber(ActionEvent evt) {
        // Command format: CallToAction<userId>;<index>;<number>
        String[] parts = StringUtils.split(evt.getActionCommand().substring("CallToAction".length()), ';');
        NumberUtils.parseInt(parts[0], 0);
        NumberUtils.parseInt(parts[1], 0);
        // Index 2 is the number; "CallToAction42;0;5551234" splits into 42, 0 and 5551234.
        this.callNumber(parts[2]);
    }

    void callNumber(String number) {
        if (number.length() == 0) {
            return;
        }

        UserPreferences prefs = (UserPreferences)this.app.getUserPreferenceData();
        // Numbers starting with '+' pass unchanged. Otherwise the country code goes in front
        // unless it is blank or already present; e.g. code "44": "2071234" becomes "+442071234",
        // while "442071234" only gains the '+'.
        if (number.charAt(0) != '+') {
            if (prefs.countryCode.trim().length() != 0 && !number.startsWith(prefs.countryCode)) {
                number = '+' + prefs.countryCode + number;
            } else {
                number = '+' + number;
            }
        }
        this.app.getBrowserHandler().callTo(number);
    }

    private void showContactDetails(ActionEvent evt) {
        // Sends mail to every selected contact through the owner.
        this.owner.sendMailToContacts(this.getSelectedContacts());
    }

    private void sendPersonalEmail(ActionEvent evt) {
        ContactNode item = this.getSelectedContact();
        if (item == null) {
            return;
        }
        // The mail info is built for the chosen address type; home and business do the same with
        // their own type.
        this.owner.openMessageWindow(recipientsOf(
        		item.buildEmailInfo (EmailType.PERSONAL,
                		item.getContactName())),
                "", "", true);
    }

    private void sendHomeEmail(ActionEvent evt) {
        ContactNode item = this.getSelectedContact();
        if (item == null) {
            return;
        }
        this.owner.openMessageWindow(recipientsOf(
        		item.buildEmailInfo (EmailType.HOME,
                		item.getContactName())),
                "", "", true);
    }

    private void sendBusinessEmail(ActionEvent evt) {
        ContactNode item = this.getSelectedContact();
        if (item == null) {
            return;
        }
        this.owner.openMessageWindow(recipientsOf(
        		item.buildEmailInfo (EmailType.BUSINESS,
                item.getContactName())),
                "", "", true);
    }

    /** The address as the one recipient of a new message; none when the contact has no such address. */
    private static java.util.List recipientsOf(com.uvc.data.EmailInfoData address) {
        java.util.List recipients = new java.util.ArrayList();
        if (address != null) {
            recipients.add(new com.uvc.data.MessageRecipientData(5, address));
        }
        return recipients;
    }

    void editAccessRights() {
        ContactNode item = this.getSelectedContact();
        // Only selectable contacts on a ChatContactList account can have their permissions edited.
        if (item != null && item.isSelectable() && item.getAccount() instanceof ChatContactList) {
            this.owner.editAccessRights((ChatContactList) item.getAccount(), item.getUserId(), item.getDisplayName(), item.computeHandleText(), false);
        }

    }

    void sendMessage() {
        ContactNode item = this.getSelectedContact();
        // Connection flags of 58 bring up a warning confirm dialog with SEND_MESSAGE as its code;
        // any other value goes straight to onDialogResult.
        if (item != null && item.getAccount() != null && item.getAccount().getConnectionFlags() == 58) {
            DialogUtils.showConfirm(DialogUtils.getFrameForComponent(this.owner),
            		LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Please_be_advised_that_your_status_is_currently_set_to_'Invisible'") + "\n" +
                    LocaleUtils.getString("Resources/Messenger/LocaleInfo",
					"Are_you_sure_you_would_like_to_continue?"),
            		LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 
            		0, 3, SEND_MESSAGE, this, true);
        } else {
            this.onDialogResult(SEND_MESSAGE, CONFIRM_ALL);
        }
    }

    void sendAction(int action) {
        ContactNode item = this.getSelectedContact();
        if (item != null && item.isSelectable()) {
            // An existing chat window is brought forward, and file sending or the invite starts in
            // it without any dialog.
            ChatLinePanel chatPanel = this.owner.findChatWindowByKey(item.getUserId(), 0, item.getDisplayName(), item.getAccount(), null);
            if (chatPanel != null) {
                chatPanel.hideChat(false, true);
                if (action == 7) {
                    chatPanel.chooseFilesToSend();
                } else if (action == 8) {
                    chatPanel.openInvite();
                }

            } else if (item.getAccount().getConnectionFlags() == 58 && !(item.getAccount() instanceof ChatContactList)) {
                // No window exists, flags are 58 and the account is not a chat list: only an
                // alert, and nothing runs.
                DialogUtils.showMessage(DialogUtils
						.getFrameForComponent(this.owner), LocaleUtils
						.getString("Resources/Messenger/LocaleInfo",
										"Please_be_advised_that_your_status_to_this_user_is_'Invisible'"), LocaleUtils
						.getString("Resources/MainPackage/LocaleInfo", "Warning"), 2, false);
            } else {
                // Action 9 never asks; other actions ask first when flags are 58 or the contact is
                // blocked.
                if (action != 9 && (item.getAccount().getConnectionFlags() == 58 || item.isBlocked())) {
                    DialogUtils.showConfirm(DialogUtils.getFrameForComponent(this.owner), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Please_be_advised_that_your_status_to_this_user_is_'Invisible'") + "\n" + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Are_you_sure_you_would_like_to_continue?"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0, 3, action, this, true);
                } else {
                    this.onDialogResult(action, CONFIRM_ALL);
                }

            }
        }
    }

    public void onDialogResult(int action, int result) {
        // Any result other than 0 or CONFIRM_ALL does nothing.
        if (result == 0 || result == CONFIRM_ALL) {
            switch(action) {
            case NEW_CHAT_LINE:
            case SEND_FILE:
            case START_MEDIA:
            case CONFIRM_INVISIBLE:
                ContactNode selected = this.getSelectedContact();
                // A new chat window opens for every one of these codes; SEND_FILE and START_MEDIA
                // then also start their action in it.
                ChatLinePanel chatPanel = this.owner.createChatWindow(this.app.getGlobalPool().getUserIDCode(), 0, null, selected, false);
                if (action == SEND_FILE) {
                    chatPanel.chooseFilesToSend();
                } else if (action == START_MEDIA) {
                    chatPanel.openInvite();
                }
                break;
            case SEND_MESSAGE:
                // A fresh list on each pass, so recipients from an earlier call never carry over.
                this.recipients = new ArrayList();
                ContactNode[] list = this.getSelectedContacts();
                boolean anyInvisible = false;
                StringBuilder builder = new StringBuilder(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Please_be_advised_that_you_are_invisible_to_the_following_contact(s):"));
                builder.append('\n');

                for (ContactNode contact : list) {
                    if (contact.getAccount() instanceof ChatContactList) {
                        // Blocked contacts are listed, comma-separated, only when the result is
                        // CONFIRM_ALL; with result 0 they are added without a warning. Only
                        // chat-list accounts become recipients.
                        if (contact.isBlocked() && result == CONFIRM_ALL) {
                            if (anyInvisible) {
                                builder.append(',');
                            }
                            builder.append(contact.computeHandleText());
                            anyInvisible = true;
                        }
                        recipients.add(new MessageRecipientData(0, contact.toUserInfo()));
                    }
                }
                if (anyInvisible) {
                    builder.append('\n');
                    builder.append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Are_you_sure_you_would_like_to_continue?"));
                    DialogUtils.showConfirm(DialogUtils.getFrameForComponent(this.owner), builder.toString(), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0, 3, CONFIRM_SEND_INVITE, this, true);
                } else {
                    // With no blocked contacts the second dialog is skipped and the window opens
                    // at once.
                    this.onDialogResult(CONFIRM_SEND_INVITE, CONFIRM_ALL);
                }
                break;
            case CONFIRM_SEND_INVITE:
                // Uses the list from the SEND_MESSAGE pass, so that pass must have run first.
                this.owner.openMessageWindow(this.recipients, null, null, false);
            }

        }
    }

    @Override
	public void menuCanceled(MenuEvent arg0) {

    }

    @Override
	public void menuDeselected(MenuEvent arg0) {

    }
}
