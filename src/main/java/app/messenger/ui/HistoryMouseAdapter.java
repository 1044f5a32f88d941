/*
 * Forwards mouse presses and releases on the history table's scroll pane to the dialog, so its tag
 * popup can open there too.
 */
package app.messenger.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class HistoryMouseAdapter
extends MouseAdapter
{
   final HistoryDialog dialog;

   HistoryMouseAdapter(HistoryDialog dialog)
   {
      this.dialog = dialog;
   }

   @Override
   public void mousePressed(MouseEvent event)
   {
      this.dialog.handlePress(event);
   }

   @Override
   public void mouseReleased(MouseEvent event)
   {
      this.dialog.handleRelease(event);
   }
     
} // end HistoryMouseAdapter class
