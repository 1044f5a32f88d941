/*
 * Toolbar buttons that share one size: the toButton reports its own preferred width plus 20
 * pixels, and every other button of this class reports the toButton's preferred size.
 */
package app.messenger.ui;

import com.uvc.widgets.ToolbarButton;

import java.awt.Dimension;

final class WidePreferredSizeComponent extends ToolbarButton {
   final MessageDetailPanel composeMessage;

   WidePreferredSizeComponent(MessageDetailPanel composeMessage) {
      this.composeMessage = composeMessage;
   }

   @Override
   public Dimension getPreferredSize() {
      Dimension preferredSize = super.getPreferredSize();
      if (this == this.composeMessage.toButton) {
         preferredSize.width += 20;
         return preferredSize;
      } else {
         return this.composeMessage.toButton.getPreferredSize();
      }
   }
}
