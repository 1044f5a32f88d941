package app.messenger.ui;

import com.uvc.ui.HistoryTable;

import java.awt.Rectangle;

import javax.swing.BoundedRangeModel;
import javax.swing.JScrollPane;

/**
 * Remembers whether the scroll pane was at the top or at the bottom and
 * restores that position; otherwise scrolls the table to the selected row.
 */
class ScrollToSelection {

   boolean atTop = false;
   boolean atBottom = false;

   /**
    * @param pane
    * @param groupByRecipient - if false, the scroll position is not remembered
    */
   ScrollToSelection(JScrollPane pane, boolean groupByRecipient) {

      if (groupByRecipient) {
         // If the vert scroll bar is all the way down, then keep it at the bottom
         BoundedRangeModel bm = pane.getVerticalScrollBar().getModel();
         if (bm.getValue() > (bm.getMaximum() - bm.getExtent() - 20)) { // all the way down, give a little buffer
            atBottom = true;
         } else if (bm.getValue() < 5) { // top, give a little buffer
            atTop = true;
         }
      }
   }

   void scrollToRelevantRow(HistoryTable table) {

      if (atTop) {
         table.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
      } else if (atBottom) {
         table.scrollRectToVisible(table.getCellRect(table.getRowCount() - 1, 0, false));
      } else {
         if (table.getSelectedRow() != -1) {
            Rectangle rect = table.getCellRect(table.getSelectedRow(), 0, false);
            if (table.getModel() instanceof MessageTableModel2 &&
                ((MessageTableModel2) table.getModel()).hasCustomScrolling()) {
               table.scrollToCell(rect);
            } else {
               table.scrollRectToVisible(rect);
            }
         }
      }
   }
}
