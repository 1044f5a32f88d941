/*
 * Loads filters and folders for FilterPreferencePanel in two steps. run fills owner.model with
 * filters of the FILTER type and turns the user's own folders into a tree, then flattens that tree
 * into filterItems. runSwingUpdate then refreshes the table, installs filterItems as the folder
 * combo's model and clears the wait cursor. In offline mode run loads nothing, and runSwingUpdate
 * shows a notice and disables the editing buttons.
 */
package app.chat.prefs;

import app.messenger.ui.FolderNode;
import app.messenger.ui.FolderTreeBuilder;
import common.FilterType;
import com.uvc.data.GroupFolderData;
import com.uvc.gui.BackgroundTask;
import com.uvc.ui.DialogUtils;
import com.uvc.gui.ListComboBoxModel;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.gui.tree.FolderTreeNode;
import com.uvc.ui.tree.TreeListItem;
import com.uvc.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;

class FolderLoadTask2 implements BackgroundTask
{
   /**
    * Filled by run and read by runSwingUpdate, so run must finish first.
    */
   private final ArrayList filterItems;
   final FilterPreferencePanel owner;
   
   FolderLoadTask2(FilterPreferencePanel panel){
      owner = panel;
      filterItems = new ArrayList();
   }
   
   @Override
   @SuppressWarnings("unchecked")
   public void run()
   {
      // In offline mode neither filters nor folders are loaded, and the combo later receives an
      // empty list.
      if (owner.application.getGlobalPool().isWorkingOffline())
         return;
      owner.model.loadFilters(FilterType.FILTER.getCode());

      ArrayList list = new ArrayList();
      Iterator it = owner.filterStore.getFolderNodes().iterator();
      FolderNode node;
      GroupFolderData[] fld;

      // only the user's own folders of type 0 or 2 can be filter targets
      while (it.hasNext())
      {
         node = (FolderNode) it.next();
         if ((node.getData().getUserCode() !=
               owner.globalPool.getUserIDCode())
               || ((node.getData().getType() != 0) &&
               (node.getData().getType() != 2)))
         {
            continue;
         }
         list.add(node.getData());
      }

      // buildTree takes a typed array, so the kept folders are copied into one sized to the list.
      fld = new GroupFolderData[list.size()];
      list.toArray(fld);

      FolderTreeNode rootNode = new FolderTreeNode();

      // The account icon is 24 pixels on high-resolution screens and 20 otherwise.
      FolderTreeBuilder.buildTree(owner.application.getGlobalPool().getUserIDCode(), 
      fld, rootNode, 
      owner.filterStore.getVisibleAccounts(), 
      PopupMenuUtils.isHighResolution() ? new ImageIcon(getClass().getResource(
            "/Icons/Imap24.png"))
            : new ImageIcon(getClass().getResource("/Icons/Imap20.png")));

      // Starts at level 0 with the root's children, so the root itself never appears in the combo.
      addTreeNodes(rootNode, filterItems, 0);
   }

   @Override
   public void runSwingUpdate()
   {
      if (owner.application.getGlobalPool().isWorkingOffline())
      {
         DialogUtils.showMessage(owner, LocaleUtils.getString(
               "Resources/LocaleInfo",
               "ModuleNotAvailableOffline"),
               LocaleUtils.getString(
               "Resources/MainPackage/LocaleInfo",
               "Info"), 1, false);
         owner.newButton.setEnabled(false);
         owner.deleteButton.setEnabled(false);
         owner.editButton.setEnabled(false);
         owner.moveUpButton.setEnabled(false);
         owner.moveDownButton.setEnabled(false);
      }

      // Tells the table that run replaced the model's rows.
      owner.model.fireTableDataChanged();
      owner.folderCombo.setModel(new ListComboBoxModel(filterItems));
      owner.parentDialog.setCursor(null);
   }

   /**
    * Add folder nodes to a list
    */
   private void addTreeNodes(com.uvc.ui.tree.IconTreeNode currentNode,
                             ArrayList/*<TreeListItem>*/ listItems, int level)
   {
      // FolderTreeBuilder's folder and IMAP nodes are IconTreeNodes (the root alone is a FolderTreeNode)
      com.uvc.ui.tree.IconTreeNode dNode;
      // Copies the children into an array before looping over them.
      Object[] children = java.util.Collections.list(currentNode.children()).toArray();
      Object node;

      for (int index = 0; index < children.length; index++)
      {
         node = children[index];
         dNode = (com.uvc.ui.tree.IconTreeNode) node;
         // The level gives the item's depth, and the flag is true only for real folders. For
         // example, an account node becomes a level 0 item with the flag false, and a folder
         // beneath it becomes a level 1 item with the flag true, which runSelectedFilter accepts.
         listItems.add(
               new TreeListItem(dNode.toString(), level, 
               (dNode.getUserObject() instanceof GroupFolderData), 
               null, null, null, 
               dNode.getUserObject()));

         if (!dNode.isLeaf())
         {
            addTreeNodes(dNode, listItems, level + 1);
         }
      }
   }
   
}
