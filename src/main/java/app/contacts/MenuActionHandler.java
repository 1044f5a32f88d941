/*
 * Handles the contact tree's menu commands: SendMessageAction is forwarded to the tree's contact
 * menu, and ActionsMenuAction builds a popup from the items the tree's access service returns for
 * the node under the tooltip. Switching the shared ToolTipManager off and on, before forwarding
 * and when the popup closes, dismisses any tooltip being shown.
 */
package app.contacts;

import com.uvc.ui.ContextPopupMenu;
import com.uvc.ui.PopupMenuUtils;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

//
//    Action handler for the buddy list context menu
//
//    Implementation of the ActionListener and PopupMenuListener
//    interfaces.
//
//    controls what happens when a menu item from the context menu is chosen.
//
class MenuActionHandler implements ActionListener, PopupMenuListener {
   final ContactTree owner;

   MenuActionHandler(ContactTree contactTree) {
      this.owner = contactTree;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      String command = event.getActionCommand();
      if (command == "SendMessageAction") {
         ToolTipManager.sharedInstance().setEnabled(false);
         ToolTipManager.sharedInstance().setEnabled(true);
         this.owner.contactMenu.actionPerformed(event);
      } else if (command == "ActionsMenuAction") {
         // Focus moves to the tree first; the node comes from tooltipNode's user object, so this
         // command needs a tooltip node to be set.
         this.owner.requestFocusInWindow();
         ContactNode node = (ContactNode)this.owner.tooltipNode.getUserObject();
         ContextPopupMenu menu = new ContextPopupMenu();
         menu.addPopupMenuListener(this);
         List items = this.owner.accessService
            .getBuddyMenuItems(node.getUserId(), node.getAccount().getFeatureFlags(), node.getUserIdText());
         // A null item list shows no menu; an empty list still shows an empty popup.
         if (items == null) {
            return;
         }

         Iterator iterator = items.iterator();

         while (iterator.hasNext()) {
            JComponent item = (JComponent)iterator.next();
            menu.add(item);
         }

         // The popup follows the tree's orientation and opens at the source's top-right corner, x
         // = source width, y = 0.
         menu.applyComponentOrientation(this.owner.getComponentOrientation());
         PopupMenuUtils.showPopup(menu, (JComponent)event.getSource(), new Point(((JComponent)event.getSource()).getWidth(), 0));
      }
   }

   @Override
   public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
   }

   @Override
   public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
      ToolTipManager.sharedInstance().setEnabled(false);
      ToolTipManager.sharedInstance().setEnabled(true);
   }

   @Override
   public void popupMenuCanceled(PopupMenuEvent event) {
   }
}
