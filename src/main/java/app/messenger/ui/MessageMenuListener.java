/*
 * Handles the commands fired by the message list's recipient controls and by the popup menu this
 * class builds, acting on messagePanel.tooltipRecipients. "SendMessageAction" uses every
 * recipient, while each other command acts only on the first one. "ActionsMenuAction" shows either
 * the RecipientAction user menu or a popup whose items fire further commands back into this same
 * listener. The panel's userSession and messageController carry out the actions.
 */
package app.messenger.ui;

import app.contacts.AccessService;

import com.uvc.ui.ActionFactory;
import com.uvc.ui.ActionMenuItem;
import com.uvc.ui.ContextPopupMenu;
import com.uvc.ui.PopupMenuUtils;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

/**
 * Handles the actions on the recipients of the message list.
 */
class MessageMenuListener implements ActionListener {

   /**
    * Provides the recipients, session and controller that every command reads.
    */
   final MessageListTable messagePanel;

   MessageMenuListener(MessageListTable messagePanel) {
      this.messagePanel = messagePanel;
   }

   /**
    * Commands are compared with == against string literals, so they match only when the sender
    * used the same literals, as the popup items created below do.
    */
   public void actionPerformed(ActionEvent evt) {

      String action = evt.getActionCommand();
      if (action != "ActionsMenuAction") {
         // reset the tooltip manager, except for the actions menu
         ToolTipManager.sharedInstance().setEnabled(false);
         ToolTipManager.sharedInstance().setEnabled(true);
      }

      if (action == "SendMessageAction") {
         // Copies all recipients into a new list for the messenger module's message window. The
         // cast throws ClassCastException if the module is not an AccessService.
         ArrayList toAdd = new ArrayList();
         toAdd.addAll(Arrays.asList(messagePanel.tooltipRecipients));

         ((AccessService) messagePanel.userSession.getMessengerModule()).openMessageWindow(toAdd, null, "", false);
      } else
      if (action == "FindButtonAction") {
         // An email address is passed only for non-UVC recipients, and null otherwise. The last
         // argument is true when the controller is showing a user other than the logged-in one.
         messagePanel.messageController.openMessageWindow(messagePanel.tooltipRecipients[0].getUserCode(),
                                                   messagePanel.tooltipRecipients[0].isUVCRecipient() ? null : messagePanel.tooltipRecipients[0].getEmailAddress(),
                                                   messagePanel.messageController.getCurrentUser().getUserCode() != messagePanel.userSession.getGlobalPool().getUserIDCode());
      } else if (action == "ActionsMenuAction") {
         overlay.bubble.BubbleTooltip.hideActive();

         // A recipient with a nonzero user code gets the RecipientAction user menu instead, and
         // the method returns before the popup below is built.
         if (messagePanel.tooltipRecipients[0].getUserCode() != 0) {
            RecipientAction recAction = new RecipientAction(messagePanel.tooltipRecipients[0], "UserComboAction", messagePanel.userSession);
            recAction.showUserMenu(evt, true);
            return;
         }

         ContextPopupMenu popup = new ContextPopupMenu();

         // The commands "ContactAction" and "HistoryAction" come back to this listener when the
         // items are chosen.
         ActionMenuItem addToBook = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Contact_Details", "ContactAction", this), "...");
         popup.add(addToBook);

         ActionMenuItem viewHistory = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "View_Message_History...", "HistoryAction", this));
         popup.add(viewHistory);

         // A recipient already linked to a contact only gets "create filter". One without a
         // contact code also gets "add to address book".
         if (messagePanel.tooltipRecipients[0].getContactCode() != 0) {
            ActionMenuItem createFilter = new ActionMenuItem(ActionFactory.createActionWithTooltip("Resources/Messenger/LocaleInfo", "Create_Filter_from_Message...",
                                                                      "Create_Filter_from_Message...",
                                                                      "CreateFilterFromEmailAction", this));
            popup.add(createFilter);
         } else {
            ActionMenuItem addToBook2 = new ActionMenuItem(ActionFactory.createActionWithTooltip("Resources/LocaleInfo", "Add_to_Address_Book...", "Add_to_Address_Book...", "AddEmailToAddressBookAction", this));
            popup.add(addToBook2);
            ActionMenuItem createFilterNon = new ActionMenuItem(ActionFactory.createActionWithTooltip("Resources/Messenger/LocaleInfo", "Create_Filter_from_Message...",
                                                                            "Create_Filter_from_Message...",
                                                                            "CreateFilterFromEmailAction", this));
            popup.add(createFilterNon);
         }

         popup.applyComponentOrientation(messagePanel.getComponentOrientation());

         // Anchors the popup at the top-right corner of the clicked component, with x set to its
         // width and y to 0.
         PopupMenuUtils.showPopup(popup, (JComponent) evt.getSource(),
                                                      new Point(((JComponent) evt.getSource()).getWidth(), 0));

      } else if (action == "ContactAction") {
         RecipientAction contactAction = new RecipientAction(messagePanel.tooltipRecipients[0], "AddEmailToAddressBookAction", messagePanel.userSession);
         contactAction.showContactDetails();
      } else if (action == "AddEmailToAddressBookAction") {
         RecipientAction contactAction = new RecipientAction(messagePanel.tooltipRecipients[0], "AddEmailToAddressBookAction", messagePanel.userSession);
         contactAction.addToAddressBook();
      } else if (action == "CreateFilterFromEmailAction") {
         messagePanel.messageController.createFilterFromEmail(messagePanel.tooltipRecipients[0].getEmailAddress());
      } else if (action == "HistoryAction") {
         // Looks up history by the recipient's email address rather than a user code, using the
         // same current-user flag as "FindButtonAction".
         messagePanel.messageController.openMessageWindow(-1, messagePanel.tooltipRecipients[0].getEmailAddress(),
                                                   messagePanel.messageController.getCurrentUser().getUserCode() != messagePanel.userSession.getGlobalPool().getUserIDCode());
      }
   }
}
