/*
 * Dialog that lets the user pick a destination folder from a tree and then moves or copies a set
 * of messages there. The constructor builds the widgets, words the title and hint for a move or a
 * copy, fills the tree from the controller's folder list through reloadTree, shows itself and
 * publishes itself in the static instance until onClose clears it. confirm reads the tree
 * selection, uses canMoveTo to check that the folder accepts every message, and on success calls
 * the controller's transferMessages and closes. Otherwise it shows an error or returns false
 * without transferring anything.
 */
package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.data.GroupFolderData;
import com.uvc.gui.BaseDialog;
import com.uvc.ui.DialogUtils;
import com.uvc.gui.FolderTreeView;
import com.uvc.ui.TitleHeader;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.dialogs.ButtonPanel;
import app.messenger.ui.FolderCellRenderer;
import com.uvc.gui.tree.FolderTreeNode;
import com.uvc.style.ScrollPaneStyler;
import com.uvc.utils.LocaleUtils;

import resources.BundleLoader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public final class FolderPickerDialog extends BaseDialog {
   private final Frame owner;
   private final AppContext session;
   private final MailboxController folderSource;
   /**
    * Messages to transfer; canMoveTo skips null entries.
    */
   private final MessageData[] excludedMessages;
   /**
    * Folder the messages are transferred from; its data's user code also limits which folders the
    * tree lists.
    */
   private final FolderNode message;
   private boolean copyMode;
   private final ResourceBundle bundle;
   /**
    * Set to the open dialog at the end of the constructor and cleared in onClose.
    */
   static FolderPickerDialog instance;
   private JButton editFoldersButton;
   private JPanel buttonPanel;
   private JPanel contentPanel;
   private JScrollPane treeScroll;
   private JTree folderTree;

   public FolderPickerDialog(final Frame owner, boolean modal, final MailboxController folderSource, FolderNode message, MessageData[] excludedMessages, boolean copyMode, final AppContext session) {
      super(owner, modal);
      this.copyMode = false;
      // The bundle must be loaded before initComponents, which reads the button label from it.
      this.bundle = BundleLoader.load("Resources/Messenger/LocaleInfo");
      this.initComponents();
      this.owner = owner;
      this.session = session;
      this.folderSource = folderSource;
      this.message = message;
      this.copyMode = copyMode;
      this.excludedMessages = excludedMessages;
      this.editFoldersButton.addActionListener((e) -> {
         folderSource.editGroup(this);
      });
      this.setTitle(!copyMode ? this.bundle.getString("Move_Message_To_Folder") : this.bundle.getString("Copy_Message_To_Folder"));
      TitleHeader hint = new TitleHeader(false, null, !copyMode ? this.bundle.getString("Select_folder_to_move_to") : this.bundle.getString("Select_folder_to_copy_to"));
      hint.attachTo(this.treeScroll);
      ((FolderTreeView)this.folderTree).setExpandAll(true);
      this.folderTree.setRootVisible(false);
      this.folderTree.setShowsRootHandles(true);
      this.folderTree.setCellRenderer(new FolderCellRenderer());
      this.folderTree.setModel(new DefaultTreeModel(new FolderTreeNode()));
      ScrollPaneStyler.apply(this.treeScroll, true, false, true, false, null, 160);
      this.reloadTree();
      // Row height comes from the font as fontSize + fontSize*13/12 with integer division: 12
      // gives 12+13 = 25, and the fallback of 22 when there is no font gives 22+23 = 45.
      int fontSize = this.getFont() == null ? 22 : this.getFont().getSize();
      this.folderTree.setRowHeight(fontSize + fontSize * 13 / 12);
      this.getContentPane().add(new ButtonPanel(this, false), "South");
      PopupMenuUtils.showDialog(this, true, true);
      instance = this;
   }

   /**
    * Builds the tree from the data of every folder node the controller holds, limited to the user
    * code of message's data and the controller's visible accounts, then expands it.
    */
   void reloadTree() {
      ArrayList folderData = new ArrayList();
      ArrayList folders = this.folderSource.getFolderNodes();
      Iterator iterator = folders.iterator();

      while(iterator.hasNext()) {
         FolderNode folder = (FolderNode)iterator.next();
         folderData.add(folder.getData());
      }

      // The cast requires every folder's data to be a GroupFolderData.
      GroupFolderData[] datas = (GroupFolderData[])folderData.toArray(new GroupFolderData[folderData.size()]);
      FolderTreeNode root = new FolderTreeNode();
      FolderTreeBuilder.buildTree(this.message.getData().getUserCode(), datas, root, this.folderSource.getVisibleAccounts(), FolderNode.getIcon(this.getClass(), 100, false));
      DefaultTreeModel model = new DefaultTreeModel(root);
      this.folderTree.setModel(model);

      // getRowCount grows as paths expand, so the loop also reaches rows revealed by earlier
      // expansions and opens every level.
      for(int row = 0; row < this.folderTree.getRowCount(); ++row) {
         this.folderTree.expandPath(this.folderTree.getPathForRow(row));
      }

   }

   private void initComponents() {
      this.contentPanel = new JPanel();
      this.treeScroll = new JScrollPane();
      this.folderTree = new FolderTreeView();
      this.buttonPanel = new JPanel();
      this.editFoldersButton = new JButton();
      this.contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
      this.contentPanel.setLayout(new BorderLayout());
      this.treeScroll.setPreferredSize(new Dimension(500, 400));
      this.treeScroll.setViewportView(this.folderTree);
      this.contentPanel.add(this.treeScroll, "Center");
      // FlowLayout alignment 0 is FlowLayout.LEFT.
      this.buttonPanel.setLayout(new FlowLayout(0));
      this.editFoldersButton.setText(this.bundle.getString("Edit_Folder_List"));
      this.buttonPanel.add(this.editFoldersButton);
      this.contentPanel.add(this.buttonPanel, "North");
      this.getContentPane().add(this.contentPanel, "Center");
   }

   @Override
   protected void onShown() {
      super.onShown();
      // Gives the tree keyboard focus once the dialog is visible.
      this.folderTree.requestFocusInWindow();
   }

   @Override
   public void onClose() {
      super.onClose();
      // Clears the static reference that the constructor set.
      instance = null;
   }

   /**
    * Returns false for a null folder, false as soon as the folder's acceptsItem refuses any
    * non-null message, and true when all of them pass or the array is empty.
    */
   boolean canMoveTo(FolderNode folder) {
      if (folder == null) {
         return false;
      } else {
         for(int index = 0; index < this.excludedMessages.length; ++index) {
            if (this.excludedMessages[index] != null && !folder.acceptsItem(this.excludedMessages[index])) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Returns false with no transfer when nothing is selected or the selected node holds no
    * GroupFolderData. For a refused folder it shows a localized error and returns false; otherwise
    * it transfers from message to the chosen folder, copying when copyMode is set, marks the
    * dialog confirmed and closes it.
    */
   public boolean confirm() {
      TreePath selectionPath = this.folderTree.getSelectionPath();
      if (selectionPath == null) {
         return false;
      } else {
         com.uvc.ui.tree.IconTreeNode node = (com.uvc.ui.tree.IconTreeNode)selectionPath.getLastPathComponent();
         if (node != null && node.getUserObject() instanceof GroupFolderData) {
            GroupFolderData data = (GroupFolderData)node.getUserObject();
            // Maps the selected data back to the controller's FolderNode; canMoveTo refuses a null
            // result.
            FolderNode folder = this.folderSource.getFolderPanel(data);
            if (!this.canMoveTo(folder)) {
               DialogUtils.showMessage(this, LocaleUtils.localize("Resources/Messenger/LocaleInfo", "CantMoveCopyToSelectedFolder"), LocaleUtils.localize("Resources/MainPackage/LocaleInfo", "Error"), 0, true);
               return false;
            } else {
               this.folderSource.transferMessages(this.excludedMessages, this.message, folder, this.copyMode);
               this.setConfirmed(true);
               this.onClose();
               return true;
            }
         } else {
            return false;
         }
      }
   }
}
