/*
 * Renders contact tree rows through the shared label renderer, then sets the label border: contact
 * nodes that show an icon get a 1,1,1,2 padding, and every other row gets an even 3-pixel padding.
 */
package app.contacts;

import com.uvc.ui.tree.LabelTreeCellRenderer;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.border.Border;

class BuddyCellRenderer extends LabelTreeCellRenderer {
   private final Border emptyBorder = BorderFactory.createEmptyBorder(3, 3, 3, 3);
   private final Border iconBorder;
   final ContactTree owner;

   BuddyCellRenderer(ContactTree contactTree) {
      this.owner = contactTree;
      this.iconBorder = BorderFactory.createEmptyBorder(1, 1, 1, 2);
   }

   @Override
   public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      Component component = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      // The icon test reads the label as the superclass call left it, so the border choice must
      // come after that call.
      if (value instanceof ContactNode2 && this.getLabel().getIcon() != null) {
         this.getLabel().setBorder(this.iconBorder);
      } else {
         this.getLabel().setBorder(this.emptyBorder);
      }

      return component;
   }
}
