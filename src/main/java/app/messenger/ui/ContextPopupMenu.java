/*
 * Rebuilds the message window's right-click menu each time it is about to open, lends it to the
 * inbox modules for their own items, and takes those items back when it closes.
 * popupMenuWillBecomeVisible clears and refills the menu with fixed message actions whose enabled
 * state follows the current message, then addModuleItems appends the items of each inbox module
 * link. The menu listens to the module buttons, so actionPerformed passes their clicks on to the
 * links along with the user code and the current message. popupMenuWillBecomeInvisible asks each
 * link to release the items it handed out for this menu.
 */
package app.messenger.ui;

import com.uvc.core.ApplicationInterface;
import com.uvc.data.ModuleActionComponentData;
import com.uvc.ui.ActionFactory;
import com.uvc.ui.ActionMenuItem;
import com.uvc.ui.MenuSeparator;
import com.uvc.module.ModuleActionComponentLinkInterface;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class ContextPopupMenu extends com.uvc.ui.ContextPopupMenu implements ActionListener, PopupMenuListener {
   final MessageDetailPanel composeMessage;

   ContextPopupMenu(MessageDetailPanel composeMessage) {
      this.composeMessage = composeMessage;
      this.addPopupMenuListener(this);
   }

   @Override
   public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
      // Clearing first keeps items from piling up, since the menu is refilled on every showing;
      // the module items of the last showing go too.
      this.removeAll();
      ActionMenuItem moveItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Move_to_Folder", "Move_Message...", "MoveAction", this.composeMessage));
      ActionMenuItem copyItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Copy_Message...", "Copy_Message...", "CopyAction", this.composeMessage));
      ActionMenuItem saveItem = new ActionMenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Save", "Save", "SaveAsAction", this.composeMessage));
      // Move follows the mailbox controller's rule for the current message, while copy only needs
      // the message to be stored (a nonzero database code).
      moveItem.setEnabled(this.composeMessage.messageActions.canMoveMessage(this.composeMessage.currentMessage));
      copyItem.setEnabled(this.composeMessage.currentMessage.getDBCode() != 0);
      this.add(moveItem);
      this.add(copyItem);
      this.add(saveItem);
      this.add(new MenuSeparator());
      ActionMenuItem templateItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Reply_with_Template", "Reply_with_Template", "ReplyTemplateAction", this.composeMessage));
      templateItem.setEnabled(this.composeMessage.messageActions.canReplyToMessage(this.composeMessage.currentMessage));
      this.add(templateItem);
      this.add(new ActionMenuItem(ActionFactory.createSimpleAction("Resources/Messenger/LocaleInfo", "Forward_as_Attachment", "ForwardAsAttachmentAction", this.composeMessage)));
      ActionMenuItem resendItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Resend", "Resend", "ResendAction", this.composeMessage));
      // Resend is enabled by the forward-as-attachment check; the forward-as-attachment item added
      // above is always enabled.
      resendItem.setEnabled(this.composeMessage.messageActions.canForwardAsAttachment(this.composeMessage.currentMessage));
      this.add(resendItem);
      this.add(new MenuSeparator());
      this.add(new ActionMenuItem(ActionFactory.createSimpleAction("Resources/Messenger/LocaleInfo", "View_Source", "ViewDetailsAction", this.composeMessage), true));
      this.addModuleItems();
   }

   @Override
   public void popupMenuCanceled(PopupMenuEvent event) {
   }

   @Override
   public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
      ModuleActionComponentLinkInterface[] links = this.composeMessage.appContext.getModuleUILinks(ApplicationInterface.ModuleType.INBOX);

      // Each link releases the popup items it gave for this menu, matching the items requested in
      // addModuleItems.
      for(ModuleActionComponentLinkInterface link : links) {
         link.releaseModuleUILinkItems(ModuleActionComponentLinkInterface.ItemType.POPUPMENU, this);
      }

   }

   private void addModuleItems() {
      ModuleActionComponentLinkInterface[] links = this.composeMessage.appContext.getModuleUILinks(ApplicationInterface.ModuleType.INBOX);
      // With no inbox links nothing is added, not even the separator.
      if (links.length == 0) {
         return;
      } else {
         this.add(new MenuSeparator());

         for (ModuleActionComponentLinkInterface link : links) {
            ModuleActionComponentData[] items = link.getModuleUILinkItems(ModuleActionComponentLinkInterface.ItemType.POPUPMENU, this);
            if (items != null) {
               for (ModuleActionComponentData item : items) {
                  // Only button items get this menu as their listener, so only their clicks reach
                  // actionPerformed; other components are added without one.
                  if (item.getComponent() instanceof AbstractButton) {
                     ((AbstractButton)item.getComponent()).addActionListener(this);
                  }

                  this.add((Component)item.getComponent());
               }
            }

            // Called for every link, even one that returned no items, with the user code and a
            // one-element array holding the current message.
            link.updateModuleUILinkItems(ModuleActionComponentLinkInterface.ItemType.POPUPMENU, this, this.composeMessage.globalPool.getUserIDCode(), new MessageData[]{this.composeMessage.currentMessage});
         }

      }
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      ModuleActionComponentLinkInterface[] links = this.composeMessage.appContext.getModuleUILinks(ApplicationInterface.ModuleType.INBOX);

      for(ModuleActionComponentLinkInterface link : links) {
         // Every inbox link receives each click, not only the link that supplied the item; the
         // last argument is passed as null.
         link.moduleUILinkActionPerformed(event, this.composeMessage.globalPool.getUserIDCode(), new MessageData[]{this.composeMessage.currentMessage}, null);
      }

   }
}
