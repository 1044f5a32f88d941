/*
 * Moves contact tree rows left by the UI's combined child indents minus one, then right by 8, for
 * rows at the depths selected by the UI's handlesShallow and handlesDeep flags, skipping
 * ItemCallback nodes. getNodeDimensions exposes the node being measured through currentNode;
 * otherwise getRowX looks the node up by row.
 */
package app.contacts;

import com.uvc.ui.tree.ItemCallback;

import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

class IndentedNodeDimensions extends BasicTreeUI.NodeDimensionsHandler {
   Object currentNode = null;
   final BuddyTreeUI owner;

   IndentedNodeDimensions(BuddyTreeUI treeUi) {
      treeUi.super();
      this.owner = treeUi;
   }

   @Override
   public Rectangle getNodeDimensions(Object value, int row, int depth, boolean expanded, Rectangle size) {
      // Set only for the span of the superclass call, so a getRowX made while measuring sees this
      // node; cleared after so later calls use the row lookup.
      this.currentNode = value;
      Rectangle dimensions = super.getNodeDimensions(value, row, depth, expanded, size);
      this.currentNode = null;
      return dimensions;
   }

   @Override
   protected int getRowX(int row, int depth) {
      int rowX = super.getRowX(row, depth);
      if (!this.owner.handlesShallow && !this.owner.handlesDeep) {
         return rowX;
      } else if (!this.owner.getTree().getShowsRootHandles() && !this.owner.handlesDeep) {
         return rowX;
      } else {
         Object node = this.currentNode;
         if (this.currentNode == null) {
            TreePath path = this.owner.getPathForRow(this.owner.getTree(), row);
            if (path != null) {
               node = path.getLastPathComponent();
            }
         }

         if (node != null && !(node instanceof ItemCallback)) {
            if (depth <= 1 && this.owner.handlesShallow || depth >= 2 && this.owner.handlesDeep) {
               // For example, with child indents of 7 and 13, the row moves 7 + 13 - 1 - 8 = 11
               // pixels left.
               rowX -= this.owner.getLeftChildIndent() + this.owner.getRightChildIndent() - 1;
               rowX += 8;
            }

            return rowX;
         } else {
            return rowX;
         }
      }
   }
}
