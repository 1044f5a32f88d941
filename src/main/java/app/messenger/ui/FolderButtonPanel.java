/*
 * Shows one icon button per eligible folder in a vertical strip, each with an unread-count badge.
 * The folders are kept in folderButtons at the same index as their buttons among the panel's
 * components, so a button's position maps it back to its folder. Clicking a button asks the folder
 * tree to select that folder, and a popup trigger stores the folder under the mouse in the
 * controller and sets up the tree controller's context menu. Each folder button is also a drop
 * target: dragged messages are checked against the folder, highlighted through the rollover state
 * and handed to the controller to move or copy on drop. The index mapping holds only after
 * rebuildButtons, because the constructor's single button has no folder entry.
 */
package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.data.UserInfoData;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.SearchPanel;
import com.uvc.gui.dnd.DragObject;
import com.uvc.gui.icons.Align;
import com.uvc.gui.icons.BadgeIcon;
import com.uvc.ui.images.ImageSizer;
import com.uvc.gui.imaging.TintOp;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.UVCLogger;

import java.awt.Color;
import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;

public class FolderButtonPanel extends SearchPanel implements DropTargetListener, ActionListener, MouseListener {
   private final MailboxController owner;
   private final AppContext userSession;
   private final FolderTree listener;
   /**
    * Folders in the same order as their buttons, so entry i belongs to component i; the hidden
    * trailing button has no entry.
    */
   private ArrayList folderButtons;
   /**
    * The button highlighted as the current drop target, or the one last right-clicked;
    * clearRollover resets it to null.
    */
   AbstractButton rolloverButton;

   FolderButtonPanel(MailboxController owner, FolderTree listener, AppContext userSession) {
      super(true);
      this.folderButtons = new ArrayList();
      // Axis 1 is BoxLayout.Y_AXIS, stacking the buttons vertically.
      this.setLayout(new BoxLayout(this, 1));
      this.owner = owner;
      this.listener = listener;
      this.userSession = userSession;
      this.setBackground(Color.white);
      this.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
      // Placeholder button with the plain folder icon, shown until rebuildButtons removes every
      // component.
      AbstractButton button = SwingPluggableExtensions.createButton((Action)null);
      ImageIcon folderIcon = new ImageIcon(this.getClass().getResource("/Icons/Folder20.png"));
      button.setIcon(new BadgeIcon(folderIcon, 34, 34, 12, Align.CENTER, -1, 0));
      this.add(button);
      // The panel listens too, so a popup trigger on empty space opens the menu with no context
      // folder.
      this.addMouseListener(this);
   }

   /**
    * After rebuildButtons the last component is the hidden button, and because every button shares
    * one ButtonGroup, selecting it clears the visible selection.
    */
   void selectLastButton() {
      Component[] components = this.getComponents();
      if (components[components.length - 1] instanceof AbstractButton) {
         ((AbstractButton)components[components.length - 1]).setSelected(true);
      }
   }

   void selectFolder(FolderNode folder) {
      // Folders without a button, whether filtered out or not built yet, fall back to selecting
      // the hidden button so that no folder looks selected.
      int index = this.folderButtons.indexOf(folder);
      if (index != -1 && index < this.getComponentCount()) {
         ((AbstractButton)this.getComponent(index)).setSelected(true);
      } else {
         this.selectLastButton();
      }
   }

   /**
    * Caps the badge text: 100 or more shows "99+", 7 shows "7", and 0 or less sets null, which
    * clears the badge; folders without a button are ignored.
    */
   void setUnreadCount(FolderNode folder, int count) {
      int index = this.folderButtons.indexOf(folder);
      if (index != -1) {
         AbstractButton button = (AbstractButton)this.getComponent(index);
         BadgeIcon badge = (BadgeIcon)button.getIcon();
         if (count >= 100) {
            badge.setText("99+");
         } else {
            badge.setText(count > 0 ? Integer.toString(count) : null);
         }

         button.repaint();
      }
   }

   /**
    * The folder is looked up before the button is removed because findFolder depends on the
    * button's position, and both lists shrink together to stay aligned.
    */
   void removeFolderButton(AbstractButton button) {
      FolderNode folder = this.findFolder(button);
      this.remove(button);
      this.folderButtons.remove(folder);
      this.revalidate();
      this.getParent().repaint();
   }

   /**
    * Replaces every component with one fresh button per eligible folder plus a hidden trailing
    * button, and rebuilds folderButtons in the same order.
    */
   void rebuildButtons(ArrayList folders, UserInfoData user) {
      this.removeAll();
      ButtonGroup group = new ButtonGroup();
      Iterator iterator = folders.iterator();
      this.folderButtons = new ArrayList();

      while(iterator.hasNext()) {
         FolderNode folder = (FolderNode)iterator.next();
         // Skip hidden folders, folders of other users and folders flagged with 0x40
         if ((folder.getData().getBitflags() & 128) == 0 && folder.getData().getUserCode() == user.getUserCode() && (folder.getData().getBitflags() & 64) <= 0) {
            AbstractButton button = SwingPluggableExtensions.createButton((Action)null);
            ImageIcon icon;
            // Icons are chosen in priority order: the search icon when folderKeys is set, then the
            // IMAP inbox icon, then for a nonzero folder code the generic folder icon tinted with
            // the folder's color if it has one, otherwise the icon for the folder's type.
            if (folder.folderKeys != null) {
               icon = new ImageIcon(this.getClass().getResource("/Icons/SearchFolder24.png"));
            } else if (folder.getData().isIMAPInboxFolder()) {
               icon = FolderNode.getIcon(this.getClass(), 0, true);
            } else if (folder.getData().getFolderCode() != 0) {
               icon = new ImageIcon(this.getClass().getResource("/Icons/Folder24.png"));
               if (folder.getData().getColor() != null) {
                  TintOp tint = new TintOp(folder.getData().getColor(), 0.75F);
                  BufferedImage tinted = tint.filter(ImageSizer.createFilterOp(icon), (BufferedImage)null);
                  icon = new ImageIcon(tinted);
               }
            } else {
               icon = FolderNode.getIcon(this.getClass(), folder.getData().getType(), true);
            }

            BadgeIcon badge = new BadgeIcon(icon, 34, 34, 12, Align.CENTER, -1, 0);
            badge.setColors(new Color(178, 188, 204), Color.white);
            badge.setFontSize(14);
            // Caps the count the same way as setUnreadCount, except that a count of zero leaves
            // the badge text unset.
            if (folder.getUnreadCount() >= 100) {
               badge.setText("99+");
            } else if (folder.getUnreadCount() > 0) {
               badge.setText(Integer.toString(folder.getUnreadCount()));
            }

            button.setIcon(badge);
            button.setToolTipText(folder.toString());
            button.addMouseListener(this);
            button.addActionListener(this);
            // Registers this panel as the drop listener for the button; dragOver finds the button
            // again through the DropTarget's component.
            new DropTarget(button, this);
            this.add(button);
            // A single group keeps at most one folder button selected at a time.
            group.add(button);
            this.folderButtons.add(folder);
         }
      }

      // Invisible trailing button, selected when no folder button applies
      AbstractButton hiddenButton = SwingPluggableExtensions.createButton((Action)null);
      hiddenButton.setVisible(false);
      this.add(hiddenButton);
      // Keeping the hidden button in the group lets selectLastButton deselect every visible
      // button.
      group.add(hiddenButton);
      // Revalidates and repaints the parent only while the panel is on screen.
      if (this.isShowing()) {
         this.revalidate();
         this.getParent().repaint();
      }

   }

   /**
    * Runs on both press and release because which of the two counts as the popup trigger depends
    * on the platform. It finds the folder by the source button's index and stores it as the
    * controller's context folder, or null when the click is on the panel background, then enables
    * the menu items to match.
    */
   void showPopupMenu(MouseEvent event) {
      if (event.isPopupTrigger()) {
         FolderNode folder = null;
         this.owner.contextFolder = null;
         event.getPoint();
         if (event.getSource() instanceof AbstractButton) {
            // The right-clicked button is also kept in rolloverButton.
            this.rolloverButton = (AbstractButton)event.getSource();
            Component[] components = this.getComponents();

            for(int index = 0; index < components.length; ++index) {
               if (components[index] == this.rolloverButton) {
                  folder = (FolderNode)this.folderButtons.get(index);
                  break;
               }
            }
         }

         this.owner.contextFolder = folder;
         this.owner.getTreeController().emptyTrashItem.setVisible(true);
         // Empty trash is enabled only for a folder with a nonzero folder code.
         this.owner.getTreeController().emptyTrashItem.setEnabled(folder != null && folder.getData().getFolderCode() != 0);
         this.owner.getTreeController().hideFromMiniViewItem.setVisible(folder != null && !this.owner.isSpecialFolder(folder));
         // New folder, new search folder and refresh are enabled only when the current user is the
         // session's own user.
         this.owner.getTreeController().newFolderItem.setEnabled(this.owner.getCurrentUser().getUserCode() == this.userSession.getGlobalPool().getUserIDCode());
         this.owner.getTreeController().newSearchFolderItem.setEnabled(this.owner.getCurrentUser().getUserCode() == this.userSession.getGlobalPool().getUserIDCode());
         this.owner.getTreeController().editFolderItem.setEnabled(folder != null);
         // Delete is allowed for a nonzero folder code or for type 1000.
         this.owner.getTreeController().deleteFolderItem.setEnabled(folder != null && (folder.getData().getFolderCode() != 0 || folder.getData().getType() == 1000));
         this.owner.getTreeController().refreshItem.setEnabled(this.owner.getCurrentUser().getUserCode() == this.userSession.getGlobalPool().getUserIDCode());
         this.owner.getTreeController().showPopupFromMouse(event);
      }
   }

   public void mousePressed(MouseEvent event) {
      this.showPopupMenu(event);
   }

   public void mouseReleased(MouseEvent event) {
      this.showPopupMenu(event);
   }

   public void mouseClicked(MouseEvent event) {
   }

   public void mouseEntered(MouseEvent event) {
   }

   public void mouseExited(MouseEvent event) {
   }

   /**
    * Selects the matching node in the folder tree; a button with no folder does nothing.
    */
   public void actionPerformed(ActionEvent event) {
      FolderNode folder = this.findFolder((AbstractButton)event.getSource());
      if (folder != null) {
         this.listener.selectNode(folder);
      }
   }

   /**
    * Maps a button to its folder by its position among the panel's components, relying on the
    * index alignment with folderButtons; returns null when the button is not a child.
    */
   private FolderNode findFolder(AbstractButton button) {
      Component[] components = this.getComponents();

      for(int index = 0; index < components.length; ++index) {
         if (components[index] == button) {
            return (FolderNode)this.folderButtons.get(index);
         }
      }

      return null;
   }

   /**
    * Entering is handled exactly like moving over the button.
    */
   public void dragEnter(DropTargetDragEvent event) {
      this.dragOver(event);
   }

   /**
    * Accepts the drag only when every non-null message in the dragged MessageFileTransferable is
    * accepted by the folder under the pointer; folder drags pass the first check but are always
    * refused. A drop action of 1 is DnDConstants.ACTION_COPY, which picks the copy cursor; any
    * other action gets the move cursor.
    */
   public void dragOver(DropTargetDragEvent event) {
      if (!(this.userSession.getDragObject() instanceof MessageFileTransferable) && !(this.userSession.getDragObject() instanceof FolderTransferable)) {
         event.rejectDrag();
      } else {
         boolean copy = event.getDropAction() == 1;
         DragObject dragObject = (DragObject)this.userSession.getDragObject();
         AbstractButton button = (AbstractButton)((DropTarget)event.getSource()).getComponent();
         FolderNode folder = this.findFolder(button);
         if (dragObject instanceof MessageFileTransferable) {
            MessageData[] messages = ((MessageFileTransferable)dragObject).messages;

            for(int index = 0; index < messages.length; ++index) {
               if (messages[index] != null && !folder.acceptsItem(messages[index])) {
                  button = null;
                  break;
               }
            }
         } else {
            button = null;
         }

         // The highlight changes only when the target changes, which avoids a repaint on every
         // drag-over event; a refused target clears it.
         if (button != this.rolloverButton) {
            this.clearRollover();
            this.rolloverButton = button;
            if (button != null) {
               button.getModel().setRollover(true);
               button.repaint();
            }
         }

         if (button == null) {
            dragObject.setDragCursor(DragSource.DefaultCopyNoDrop);
            event.rejectDrag();
         } else {
            event.acceptDrag(event.getDropAction());
            dragObject.setDragCursor(copy ? DragSource.DefaultCopyDrop : DragSource.DefaultMoveDrop);
         }
      }

   }

   /**
    * Removes the highlight when the pointer leaves.
    */
   public void dragExit(DropTargetEvent event) {
      this.clearRollover();
   }

   public void dropActionChanged(DropTargetDragEvent event) {
   }

   public void drop(DropTargetDropEvent event) {
      // Read before clearRollover nulls the field; it holds the target that dragOver last
      // accepted.
      AbstractButton target = this.rolloverButton;

      try {
         this.clearRollover();
         // Only drags within this JVM are handled, since the messages come from the session's drag
         // object and not from the Transferable's data.
         if (!event.isLocalTransfer()) {
            PopupMenuUtils.rejectDrop(event);
            return;
         }

         Transferable transferable = event.getTransferable();
         // A null target means dragOver refused the last position. Messages are moved or copied
         // from the controller's selected folder to the target, copying when the action is 1;
         // other drag objects that carry the flavor are accepted without any transfer.
         if (target != null && transferable.isDataFlavorSupported(MailboxController.dragNodeFlavor)) {
            if (this.userSession.getDragObject() instanceof MessageFileTransferable) {
               FolderNode folder = this.findFolder(target);
               MessageFileTransferable dragged = (MessageFileTransferable)this.userSession.getDragObject();
               this.owner.transferMessages(dragged.messages, this.owner.getSelectedFolder(), folder, event.getDropAction() == 1);
            }

            event.acceptDrop(event.getDropAction());
            event.getDropTargetContext().dropComplete(true);
         } else {
            PopupMenuUtils.rejectDrop(event);
         }
      } catch (Throwable e) {
         // Any failure, including one thrown by the transfer, is logged and the drop is rejected.
         UVCLogger.logException(e, e.toString(), false);
         PopupMenuUtils.rejectDrop(event);
      }

   }

   /**
    * Turns off the highlight and forgets the button; does nothing when none is set.
    */
   private void clearRollover() {
      if (this.rolloverButton != null) {
         this.rolloverButton.getModel().setRollover(false);
         this.rolloverButton.repaint();
         this.rolloverButton = null;
      }

   }
}
