/*
 * A Swing action tied to one message recipient, whose behaviour is chosen by the actionKind
 * string. The boolean constructor picks the kind from the recipient and sets the label, tooltip
 * and optional availability icon: a UVC user or a type of 10 or more gives the user menu, a
 * contact code gives the contact menu, and anything else gives e-mail. The string constructor
 * builds the plain sub-actions placed in those menus. While a menu it opened is showing, it
 * listens to that popup to clear the source chip's popup flag and, if asked, reset the tooltip
 * manager.
 */
package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.data.EmailInfoData;
import com.uvc.data.EmailInfoData.EmailInfoType;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserAvailabilityData;
import com.uvc.ui.ActionMenuItem;
import com.uvc.gui.BackgroundTask;
import com.uvc.ui.ContextPopupMenu;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.utils.LocaleUtils;

import messenger.protocol.ChannelRequest;
import app.contacts.AccessService;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.ToolTipManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Action for a message recipient: shows the user or contact menu, or starts an e-mail.
 * Can re-enable the ToolTipManager when the user menu popup closes.
 */
public class RecipientAction extends AbstractAction implements PopupMenuListener {

    /**
     * Selects what actionPerformed does; the values used are the string literals compared there.
     */
    private String actionKind= "";
    final MessageRecipientData recipient;
    /**
     * The chip whose popup is currently open; it is cleared when that popup hides.
     */
    private EmailChip popupOwner = null;
    final AppContext context;
    /**
     * Set on each showUserMenu call; the call from actionPerformed passes false.
     */
    private boolean resetTooltips=false;

    /**
     * @param recipient The email recipient.
     */
    public RecipientAction(MessageRecipientData recipient,String kind,AppContext context) {
        // This constructor sets no name, icon or tooltip, so callers such as showContactMenu put
        // the NAME themselves.
        this.recipient = recipient;
        this.context = context;
        this.actionKind=kind;
    }
    /**
     * @param recipient The email recipient.
     */
    public RecipientAction(MessageRecipientData recipient,boolean includeStatus,AppContext context) {
        this.recipient = recipient;
        this.context = context;
      String toolTip=null;
      Icon icon=null;
      // A UVC recipient is tested first, so the type and contact-code branches apply only to other
      // recipients.
      if(recipient.isUVCRecipient()){
          actionKind="UserComboAction";
          if(includeStatus){
              // Availability is fetched only when includeStatus is set; a null status leaves the
              // icon unset.
              UserAvailabilityData status=context.getMessengerModule().getUserAvailability(recipient.getUserCode(), 0, null);
              if(status!=null){
                icon=status.getOnlineStatusIcon();
            }
          }
      }else if(recipient.getRecipientType()>=10){
          actionKind="UserComboAction";
          toolTip=recipient.toString(true);
      }else if(recipient.getContactCode()!=0){
          actionKind="ContactComboAction";
          toolTip=recipient.toString(true);
      }else{
          actionKind="EMailAction";
          toolTip=recipient.toString(true);
      }
      // Only the UVC branch leaves the tooltip null, so it falls back to the short form of the
      // recipient.
      if(toolTip==null){
          toolTip=recipient.toString();
      }
      putValue(Action.SMALL_ICON,icon);
      putValue(Action.NAME,recipient.toString());
      putValue(Action.SHORT_DESCRIPTION,toolTip);
    }

    public MessageRecipientData getRecipient(){
        return recipient;
    }
    
    public boolean isEmailOnly() {
        return !recipient.isUVCRecipient();
    }

   @Override
   public void actionPerformed(ActionEvent ae) {
       if(actionKind=="EMailAction"){
           // For a deletable e-mail chip, the chip's own context menu opens at its right edge
           // instead of a message being started.
           if(ae.getSource() instanceof EmailChip && ((EmailChip)ae.getSource()).isDeletable()){
               ((EmailChip)ae.getSource()).showContextMenu((JComponent)ae.getSource(),new Point(((JComponent)ae.getSource()).getWidth(),0));
           }else{
               sendEmail();
           }
       }else if(actionKind=="UserComboAction"){
           showUserMenu(ae,false);
       }else if(actionKind=="ContactComboAction"){
           showContactMenu(ae);
       }else if(actionKind=="ContactAction"){
           showContactDetails();
       }else if(actionKind=="SendEmailAction"){
           sendEmail();
       }else if(actionKind=="AddEmailToAddressBookAction"){
           addToAddressBook();
       }
    }

    void sendEmail() {
        ArrayList list=new ArrayList();
        // The recipient is rebuilt as type 5, keeping its user and contact codes and the long form
        // of its text.
        list.add(new MessageRecipientData(5,recipient.getUserCode(),recipient.getContactCode(),recipient.toString(true)));
        ((AccessService)context.getMessengerModule()).openMessageWindow(list, null, "", false);
    }

    void showContactMenu(ActionEvent ae) {
        ContextPopupMenu popup = new ContextPopupMenu();
        RecipientAction ra=new RecipientAction(recipient,"SendEmailAction",context);
        ra.putValue(Action.NAME,LocaleUtils.getBundleText("Resources/Messenger/LocaleInfo", "Send_Message...") );
        popup.add(new ActionMenuItem(ra));
        ra=new RecipientAction(recipient,"ContactAction",context);
        ra.putValue(Action.NAME,LocaleUtils.getBundleText("Resources/Messenger/LocaleInfo", "Contact_Details")+"..." );
        popup.add(new ActionMenuItem(ra));
        if(ae.getSource() instanceof EmailChip){
            popupOwner = (EmailChip)ae.getSource();
            popupOwner.setPopupShowing(true);
            popup.addPopupMenuListener(this);
        }
        popup.applyComponentOrientation(LocaleUtils.getOrientation());
        PopupMenuUtils.showPopup(popup,(JComponent)ae.getSource(), new Point(((JComponent)ae.getSource()).getWidth(),0));
    }

    void showUserMenu(ActionEvent ae,boolean resetTooltips) {
        this.resetTooltips=resetTooltips;
        int code=recipient.getUserCode();
        // For types of 10 or more, the contact code is the code looked up in the buddy menu.
        if(recipient.getRecipientType()>=10){
            code=recipient.getContactCode();
        }
        // Code 0 and system users get no menu.
        if(code==0 || ChannelRequest.isSystemUser(code)){
            return;
        }
        // Clicking on oneself opens an unaddressed message window instead of a menu.
        if(code==context.getGlobalPool().getUserIDCode()){
            ((AccessService)context.getMessengerModule()).openMessageWindow(null, null, null, false);
            return;
        }
        ContextPopupMenu popup = new ContextPopupMenu();
        List<JComponent> items=context.getMessengerModule().getBuddyMenuItems(code,0,null);
        // With no buddy menu items, a message window addressed to the recipient opens instead.
        if(items==null){
            ArrayList list=new ArrayList(1);
            list.add(new MessageRecipientData(0,recipient));
            ((AccessService)context.getMessengerModule()).openMessageWindow(list, null, null, false);
            return;
        }
        for(JComponent ai:items){
           popup.add(ai);
        }
        // Unlike showContactMenu, the listener is added even when the source is not a chip, so the
        // tooltip reset still happens.
        if(ae.getSource() instanceof EmailChip){
            popupOwner = (EmailChip)ae.getSource();
            popupOwner.setPopupShowing(true);
        }
        popup.addPopupMenuListener(this);
        popup.applyComponentOrientation(LocaleUtils.getOrientation());
        // The menu is anchored at the top-right corner of the source, which must be a JComponent
        // for the casts to hold.
        PopupMenuUtils.showPopup(popup,(JComponent)ae.getSource(), new Point(((JComponent)ae.getSource()).getWidth(),0));
    }

    /**
     * Shows the contact details, looking the contact up by e-mail in the background when it has no contact code.
     */
    void showContactDetails() {
        // With a known contact code, the update runs at once on the calling thread and skips
        // run(); otherwise the thread pool gets the task, whose run() looks the contact up by
        // e-mail.
        BackgroundTask task=new RecipientContactTask(this);
        if(recipient.getContactCode()!=0){
            task.runSwingUpdate();
        }else{
            context.getThreadPool().invokeInBackground(task);
        }
    }

    void addToAddressBook(){
        // The recipient's name fills both name fields of the new e-mail entry, which is stored for
        // the current user.
        context.getAddressBookModule().createContactFromEmail(context.getGlobalPool().getUserIDCode(),new EmailInfoData(0,0,0,0,recipient.getName(),recipient.getName(),recipient.getEmailAddress(),EmailInfoType.EMAIL, true, false),true);
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent pme) {
      }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
        // The chip's popup flag is cleared and the reference dropped, so a later popup from
        // another source does not touch this chip.
        if(popupOwner!=null){
            popupOwner.setPopupShowing(false);
        }
        popupOwner=null;
        // Turning the shared ToolTipManager off and on again resets its tooltip state after the
        // menu closes.
        if(resetTooltips){
            ToolTipManager.sharedInstance().setEnabled(false);
            ToolTipManager.sharedInstance().setEnabled(true);
        }
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
    }
}
