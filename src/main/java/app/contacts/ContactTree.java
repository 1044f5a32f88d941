/*
 * Shows the contact tree of accounts, groups and contacts, and drives its avatars, bubble tooltips
 * and drag and drop. Avatars load in the background through getNodeIcon, which the constructor
 * offers to ContactNode2 by making this tree the static icon provider. getToolTipText,
 * getToolTipLocation and createToolTip share tooltipNode, tooltipText and tooltipLocation to build
 * one bubble per hovered contact, with action buttons. Contacts dragged from selectedPath, which
 * callers keep current through setSelectedPath, are checked by validateDrop during dragOver and
 * drop, then moved by the access service. Files dropped on a contact open a message window with
 * them attached.
 */
package app.contacts;

import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.MessageRecipientData;
import app.contacts.BaseTree;
import com.uvc.ui.effects.ImageEffects;
import com.uvc.utils.FileUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.LookUtils;
import com.uvc.utils.UVCLogger;

import com.uvc.AppContext;
import com.uvc.ui.ActionFactory;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.images.ImageSizer;
import com.uvc.ui.tree.LabelTreeCellRenderer;

import app.contacts2.ChatContactList;

import app.messenger.ui.Recipient;
import app.messenger.ui.InfoBubble;
import app.messenger.ui.SenderImageCache;

import overlay.bubble.BubbleTooltip;

import core.attachments.MessageAttachment;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.UIManager;
import javax.swing.plaf.TreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

class ContactTree
extends BaseTree
implements DragGestureListener,
DropTargetListener {
    /**
     * JVM-local object reference MIME type, so data of this flavor can only be passed within this
     * Java VM.
     */
    static final DataFlavor CONTACT_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref", "Contact Information");
    /**
     * 3 is copy (1) plus move (2) in DnDConstants terms; dragOver accepts a drop action only if it
     * shares a bit with this.
     */
    private int dragActions;
    private ContactNode2 dropTargetNode;
    /**
     * Colour of dropTargetNode before it was painted blue, restored by clearDropHighlight.
     */
    private Color savedNodeColor;
    private BufferedImage dragImage;
    private TreePath selectedPath;
    private SenderImageCache iconCache;
    AccessService accessService;
    private AppContext appContext;
    /**
     * Nodes whose avatar load has started. The next finished load repaints all of them and empties
     * the list, whichever load they waited on.
     */
    private final ArrayList<ContactNode2> pendingIconNodes;
    BubbleTooltip tooltipWindow;
    private InfoBubble tooltipPanel;
    private String tooltipText;
    /**
     * Node the current tooltip text was computed for, compared by identity to detect a new hover.
     */
    DefaultMutableTreeNode tooltipNode;
    /**
     * Screen position of the bubble, computed once per tooltip and cleared when the hover target
     * changes.
     */
    private Point tooltipLocation;
    private AbstractAction[] menuActions;
    private ActionListener menuListener;
    ContactMenu contactMenu;
    private SenderImageCache largeIconCache;

    public ContactTree(AccessService accessService, AppContext appContext) {
        this.dragActions = 3;
        this.iconCache = null;
        this.pendingIconNodes = new ArrayList();
        this.tooltipPanel = new InfoBubble();
        this.tooltipLocation = null;
        this.menuListener = null;
        this.largeIconCache = null;
        this.accessService = accessService;
        this.appContext = appContext;
        this.iconCache = new SenderImageCache(PopupMenuUtils.isLargeScale() ? 48 : 32, 10, this.appContext);
        // Static field: the most recently constructed tree serves icons for all ContactNode2
        // instances.
        ContactNode2.iconProvider = this;
        this.setTooltipsEnabled(true);
        DragGestureRecognizer dgr = DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, this.dragActions, this);
        if (dgr != null) {
            // -5 is ~4, so only the bit of value 4 is cleared, and copy and move stay.
            dgr.setSourceActions(dgr.getSourceActions() & -5);
        }
        // Turns off Swing's built-in drag, so only the recognizer above starts drags.
        this.setDragEnabled(false);
        // The DropTarget constructor attaches itself to this component, which is why no reference
        // is kept.
        new DropTarget(this, this);
        this.setToggleClickCount(1);
        // 4 is DISCONTIGUOUS_TREE_SELECTION, allowing any set of rows to be selected.
        this.getSelectionModel().setSelectionMode(4);
        LabelTreeCellRenderer cellRenderer = new BuddyCellRenderer(this);
        cellRenderer.getLabel().setIconTextGap(6);
        this.setCellRenderer(cellRenderer);
    }

    TreePath getSelectedPath() {
        return this.selectedPath;
    }

    DefaultTreeModel getTreeModel() {
        return (DefaultTreeModel)this.getModel();
    }

    void setSelectedPath(TreePath path) {
        this.selectedPath = path;
    }

    protected boolean isCustomUiAllowed(TreeUI ui) {
        return false;
    }

    @Override
    public void setUI(TreeUI ui) {
        // Set before super.setUI so a UI that reads the line style while installing sees it.
        // Outside the system look and feel, the given UI is always replaced by BuddyTreeUI.
        this.putClientProperty("JTree.lineStyle", "None");
        if (!LookUtils.isSystemLookAndFeel()) {
            ui = new BuddyTreeUI();
        }
        super.setUI(ui);
    }

    @Override
    public boolean isPathEditable(TreePath path) {
        DefaultMutableTreeNode lastNode = (DefaultMutableTreeNode)path.getLastPathComponent();
        if (this.appContext.getGlobalPool().isWorkingOffline() || lastNode == null || !(lastNode.getUserObject() instanceof ContactNode)) {
            return false;
        }
        ContactNode contact = (ContactNode)lastNode.getUserObject();
        // Editable cases: a list type 6 node with a non-empty name, or a selectable contact of
        // protocol type 0 or 1 in list 0 or 1.
        if (contact.getListType() == 6 && contact.getDisplayName().length() > 0) {
            return true;
        }
        if (contact.isSelectable() && contact.getProtocolType() <= 1 && (contact.getListType() == 0 || contact.getListType() == 1)) {
            return true;
        }
        return false;
    }

    Icon getNodeIcon(ContactNode2 node, boolean isVisible) {
        ContactNode contact = (ContactNode)node.getUserObject();
        if (contact.getCachedIcon() != null) {
            return contact.getCachedIcon();
        }
        // The checks run in order. A cached icon wins; then a user ID of 0 outside list type 5,
        // and every list type 6 node, get no icon.
        if (contact.getUserId() == 0 && contact.getListType() != 5) {
            return null;
        }
        if (contact.getListType() == 6) {
            return null;
        }
        // When isVisible is true, no load starts while the tree scrolls or for rows out of view;
        // the default avatar stands in until a later paint.
        if (isVisible && (this.isScrolling() || !this.isVisible(new TreePath(node.getPath())))) {
            return this.iconCache.getDefaultAvatar();
        }
        // load the avatar in the background and repaint the waiting rows once it is there
        this.pendingIconNodes.add(node);
        contact.loadIcon(this.iconCache, this.appContext.getGlobalPool().getUserIDCode(), true, () -> {
            Iterator<ContactNode2> iter = this.pendingIconNodes.iterator();
            while (iter.hasNext()) {
                ContactNode2 node1 = iter.next();
                // Collapsed or removed nodes have no bounds and are skipped.
                Rectangle r = this.getPathBounds(new TreePath(node1.getPath()));
                if (r == null) continue;
                this.repaint(r.x, r.y, r.width, r.height);
            }
            this.pendingIconNodes.clear();
        });
        return this.iconCache.getDefaultAvatar();
    }

    DefaultMutableTreeNode getNodeForPath(TreePath path) {
        if (path == null) {
            return null;
        }
        return (DefaultMutableTreeNode)path.getLastPathComponent();
    }

    SenderImageCache getIconCache(boolean large) {
        if (!large) {
            return this.iconCache;
        }
        // Created on first use. createToolTip calls this before it uses the field directly, so the
        // cache exists by then.
        if (this.largeIconCache == null) {
            this.largeIconCache = new SenderImageCache(PopupMenuUtils.isLargeScale() ? 96 : 64, 10, this.appContext);
        }
        return this.largeIconCache;
    }

    @Override
    public JToolTip createToolTip() {
        ContactNode contact = this.tooltipNode != null && this.tooltipNode.getUserObject() instanceof ContactNode ? (ContactNode)this.tooltipNode.getUserObject() : null;
        // Only selectable contacts and list type 5 nodes get a bubble; all others fall through to
        // the plain Swing tooltip.
        boolean show = contact != null && (contact.isSelectable() || contact.getListType() == 5);
        if (show) {
            this.tooltipWindow = new BubbleTooltip(this, this.tooltipPanel, true, this.appContext.isSandboxRestricted());
            this.tooltipPanel.setMaxWidth(PopupMenuUtils.isLargeScale() ? 600 : 380);
            // The two buttons and their menu are built once, on the first bubble, then reused.
            if (this.menuActions == null) {
                this.contactMenu = new ContactMenu(this.accessService, this.appContext, null);
                this.menuListener = new MenuActionHandler(this);
                this.menuActions = new AbstractAction[]{ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Send_Message", "SendMessageAction", this.menuListener), ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Other_Options", "ActionsMenuAction", this.menuListener)};
                this.menuActions[0].putValue("SmallIcon", ImageSizer.scale(new ImageIcon(this.getClass().getResource("/Icons/SendMessage24.png")), 20, 20, true));
                this.menuActions[1].putValue("SmallIcon", ImageSizer.scale(new ImageIcon(this.getClass().getResource("/Icons/Preferences32.png")), 20, 20, true));
            }
            this.contactMenu.setSelectedContacts(new ContactNode[]{contact});
            // Per-contact changes go to a copy, so the shared array keeps both buttons. List type
            // 5 shows none, and a contact with user ID 0 loses the options button, leaving a null
            // in its slot.
            AbstractAction[] popupActions = new AbstractAction[this.menuActions.length];
            System.arraycopy(this.menuActions, 0, popupActions, 0, this.menuActions.length);
            if (contact.getListType() == 5) {
                popupActions = new AbstractAction[]{};
            } else if (contact.getUserId() == 0) {
                popupActions[1] = null;
            }
            // Shown first with the large default avatar; the real picture replaces it once loaded.
            this.tooltipPanel.populate(this.tooltipWindow, popupActions, this.tooltipText, "<html><b>" + contact.getDisplayName(), this.getIconCache(true).getDefaultAvatar());
            if (contact.getUserId() != 0 || contact.getListType() == 5) {
                int userId = contact.getUserId();
                if (contact.getListType() == 5) {
                    // A list type 5 node uses the global pool's user ID code instead of its own.
                    userId = this.appContext.getGlobalPool().getUserIDCode();
                }
                Recipient recipient = Recipient.fromUserCode(userId);
                this.largeIconCache.loadNow(recipient, () -> {
                    // The load may finish after the pointer has moved on, so the picture is set
                    // only if the bubble still belongs to this contact.
                    if (this.tooltipNode != null && contact == this.tooltipNode.getUserObject()) {
                        this.tooltipPanel.setIcon(recipient.view);
                    }
                });
            }
            return this.tooltipWindow;
        }
        this.tooltipWindow = null;
        return super.createToolTip();
    }

    @Override
    public Point getToolTipLocation(MouseEvent event) {
        if (this.tooltipText == null) {
            return null;
        }
        // Computed once per tooltip from the hovered row. The bubble's top-left sits at the row's
        // right end, one pixel up, or at the visible right edge when the row plus 5 pixels would
        // pass it. Example: a visible area at x 0 with width 200 and a row at x 40 with width 170
        // give 215 > 200, so x is 200; a row width of 100 gives x 139.
        if (this.tooltipLocation == null) {
            Point p = event.getPoint();
            TreePath tp = this.getPathForLocation(p.x, p.y);
            Rectangle visibleRect = this.getVisibleRect();
            Rectangle b = this.getPathBounds(tp);
            if (b.x + b.width + 5 > visibleRect.x + visibleRect.getWidth()) {
                this.tooltipLocation = new Point((int)(visibleRect.x + visibleRect.getWidth()), b.y - 1);
            } else {
                this.tooltipLocation = new Point(b.x + b.width - 1, b.y - 1);
            }
        }
        return this.tooltipLocation;
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        if (PopupMenuUtils.isPopupVisible()) {
            return null;
        }
        Point p = event.getPoint();
        TreePath curPath = this.getPathForLocation(p.x, p.y);
        ContactNode lastContact = null;
        DefaultMutableTreeNode node = null;
        if (curPath != null) {
            node = this.getNodeForPath(curPath);
        }
        if (node != null) {
            Object data = node.getUserObject();
            if (data instanceof ContactNode) {
                ContactNode contact = (ContactNode)data;
                lastContact = contact;
            }
        }
        // Same row as last time: keep the text so the bubble stays.
        if (this.tooltipText != null && this.tooltipNode == node) {
            return this.tooltipText;
        }
        // While the bubble is up, a pointer inside its bounds at the cached location keeps it open
        // so its buttons can be reached. Leaving it clears text and location and returns null to
        // hide it.
        if (this.tooltipWindow != null && this.tooltipLocation != null && this.tooltipWindow.isShowing()) {
            Rectangle b = this.tooltipWindow.getBounds();
            b.setLocation(this.tooltipLocation);
            if (b.contains(p)) {
                return this.tooltipText;
            }
            this.tooltipLocation = null;
            this.tooltipText = null;
            return null;
        }
        // A new row: remember it and compute fresh text; the location is recomputed by the next
        // getToolTipLocation.
        this.tooltipNode = node;
        this.tooltipLocation = null;
        this.tooltipText = lastContact == null ? null : lastContact.getTooltip();
        return this.tooltipText;
    }

    @Override
    public int getRowHeight() {
        // A height of 0 makes JTree ask the renderer for each row's height, so rows can differ in
        // height.
        return 0;
    }

    @Override
    public void dragGestureRecognized(DragGestureEvent event) {
        // The dragged contact is the access service's selected contact, not the row under the
        // pointer; it must be selectable and not of list type 2 or 3.
        ContactNode node = this.accessService.getSelectedContact();
        if (node == null || !node.isSelectable()) {
            return;
        }
        int listType = node.getListType();
        if (listType == 2 || listType == 3) {
            return;
        }
        Point p = event.getDragOrigin();
        TreePath path = this.getPathForLocation(p.x, p.y);
        if (path == null) {
            return;
        }
        // The drag image is the selectedPath row rendered unselected, sized to its bounds and
        // tinted half-way with the selection colour. The grab offset keeps the image under the
        // pointer where it was grabbed: a pointer at (50, 120) on a row at (20, 110) gives (30,
        // 10).
        Rectangle bounds = this.getPathBounds(this.selectedPath);
        JLabel c = (JLabel)this.getCellRenderer().getTreeCellRendererComponent(this, this.selectedPath.getLastPathComponent(), false, this.isExpanded(this.selectedPath), this.getModel().isLeaf(this.selectedPath.getLastPathComponent()), 0, false);
        c.setSize((int)bounds.getWidth(), (int)bounds.getHeight());
        this.dragImage = ImageEffects.renderTinted(c, UIManager.getColor("Tree.selectionBackground"), 0.5f);
        BuddyTransferable transferable = new BuddyTransferable(this, this.appContext, node);
        transferable.startDrag(event, this, this.dragImage, p, new Point(p.x - bounds.x, p.y - bounds.y), this.appContext.getDesktopExtensions().getGlassPaneParent(this));
    }

    @Override
    public void dragOver(DropTargetDragEvent event) {
        // Only the tree's own contact drags, seen through the app context's drag object, and file
        // lists are considered.
        if (!(this.appContext.getDragObject() instanceof BuddyTransferable) && !event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            event.rejectDrag();
            return;
        }
        BuddyTransferable bbt = null;
        if (this.appContext.getDragObject() instanceof BuddyTransferable) {
            bbt = (BuddyTransferable)this.appContext.getDragObject();
        }
        Point loc = event.getLocation();
        TreePath dropPath = this.getClosestPathForLocation(loc.x, loc.y);
        DefaultMutableTreeNode node = null;
        ContactNode data = null;
        if (dropPath != null) {
            node = (DefaultMutableTreeNode)dropPath.getLastPathComponent();
            // A selectable contact under the pointer redirects the drop to its parent group, while
            // data keeps the contact for file drops. A non-selectable row is itself the target and
            // leaves data null, so files cannot be dropped on groups.
            if (node != null && node.getUserObject() instanceof ContactNode) {
                data = (ContactNode)node.getUserObject();
                if (data.isSelectable()) {
                    node = (DefaultMutableTreeNode)node.getParent();
                    dropPath = dropPath.getParentPath();
                } else {
                    data = null;
                }
            }
        }
        ContactNode2 hoverNode = null;
        int dropAction = event.getDropAction();
        // Three outcomes. A valid contact drag with copy or move is accepted and highlights the
        // group, with a copy cursor for action 1. Anything that is not a file list over a contact
        // is rejected. A file list over a contact is accepted without highlight.
        if (bbt != null && (dropAction & this.dragActions) > 0 && this.validateDrop(dropPath, this.selectedPath, node) == null) {
            hoverNode = (ContactNode2)node;
            event.acceptDrag(dropAction);
            if (dropAction == 1) {
                bbt.setDragCursor(DragSource.DefaultCopyDrop);
            } else {
                bbt.setDragCursor(DragSource.DefaultMoveDrop);
            }
        } else if (!event.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || data == null) {
            event.rejectDrag();
            if (bbt != null) {
                bbt.setDragCursor(DragSource.DefaultCopyNoDrop);
            }
        } else {
            event.acceptDrag(dropAction);
        }
        // The highlight is redrawn only when the hovered group changes; the old colour is saved
        // before painting blue so clearDropHighlight can restore it.
        if (this.dropTargetNode != hoverNode) {
            this.clearDropHighlight();
            if (hoverNode != null) {
                this.dropTargetNode = hoverNode;
                this.setDropPath(dropPath);
                this.getTreeModel().nodeChanged(this.dropTargetNode);
                this.savedNodeColor = this.dropTargetNode.getColor();
                this.dropTargetNode.setColor(Color.blue);
                this.getTreeModel().nodeChanged(this.dropTargetNode.getParent());
            }
        }
    }

    @Override
    public void paintComponent(Graphics g) {
        PopupMenuUtils.applyRenderingHints(g, false);
        super.paintComponent(g);
    }

    final void clearDropHighlight() {
        this.setDropPath(null);
        if (this.dropTargetNode != null) {
            this.getTreeModel().nodeChanged(this.dropTargetNode);
            // The colour is restored, and the parent refreshed, only if it differs from the saved
            // one.
            if (this.dropTargetNode.getColor() != this.savedNodeColor) {
                this.dropTargetNode.setColor(this.savedNodeColor);
                this.getTreeModel().nodeChanged(this.dropTargetNode.getParent());
            }
        }
        this.dropTargetNode = null;
    }

    @Override
    public void dragEnter(DropTargetDragEvent event) {
        // Entering a drag and changing the action re-run the same checks as moving over the tree.
        this.dragOver(event);
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent event) {
        this.dragOver(event);
    }

    @Override
    public void dragExit(DropTargetEvent event) {
        this.clearDropHighlight();
    }

    @Override
    public void drop(DropTargetDropEvent event) {
        // Cleared first, so the blue highlight is gone whatever the outcome.
        this.clearDropHighlight();
        Transferable tArg = event.getTransferable();
        if (!(this.appContext.getDragObject() instanceof BuddyTransferable) && !tArg.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            UVCLogger.log("Drop Rejected... Invalid flavor");
            PopupMenuUtils.rejectDrop(event);
            return;
        }
        DefaultMutableTreeNode node = null;
        ContactNode dragNode = this.accessService.getSelectedContact();
        Point loc = event.getLocation();
        TreePath dropPath = this.getClosestPathForLocation(loc.x, loc.y);
        ContactNode dataTarget = null;
        // Same redirection as in dragOver: a selectable contact stands for its parent group, and
        // dataTarget is non-null only for a contact row.
        if (dropPath != null) {
            node = (DefaultMutableTreeNode)dropPath.getLastPathComponent();
            if (node != null && node.getUserObject() instanceof ContactNode) {
                dataTarget = (ContactNode)node.getUserObject();
                if (dataTarget.isSelectable()) {
                    node = (DefaultMutableTreeNode)node.getParent();
                } else {
                    dataTarget = null;
                }
            }
        }
        if (tArg.isDataFlavorSupported(DataFlavor.javaFileListFlavor) && dataTarget != null) {
            this.importFiles(event, dataTarget);
            return;
        }
        if (this.validateDrop(dropPath, this.selectedPath, node) != null) {
            PopupMenuUtils.rejectDrop(event);
            return;
        }
        ContactNode2 targetNode = (ContactNode2)node;
        // The source is the selectedPath node; its old parent is kept for the reload after a
        // same-account move.
        node = this.getNodeForPath(this.selectedPath);
        ContactNode2 sourceNode = (ContactNode2)node;
        ContactNode2 oldParent = (ContactNode2)node.getParent();
        // A contact with the same user ID and name already in the target blocks the drop.
        if (this.accessService.findMatchingNodes(targetNode, dragNode.getUserId(), dragNode.getDisplayName()) != null) {
            PopupMenuUtils.rejectDrop(event);
            return;
        }
        // isDrag is true for the copy action (1) and is passed through to moveContactNode.
        boolean isDrag = event.getDropAction() == 1;
        boolean interAccount = false;
        // A target in a different account from the current group's also rejects a duplicate found
        // under the target's parent, and marks the move as inter-account.
        if (((ContactNode)targetNode.getUserObject()).getAccount() != this.accessService.currentGroup.getAccount()) {
            ContactNode2 parentNode = (ContactNode2)targetNode.getParent();
            if (this.accessService.findMatchingNodes(parentNode, dragNode.getUserId(), dragNode.getDisplayName()) != null) {
                PopupMenuUtils.rejectDrop(event);
                return;
            }
            interAccount = true;
        }
        try {
            this.accessService.moveContactNode(sourceNode, targetNode, interAccount, isDrag);
            event.acceptDrop(event.getDropAction());
        }
        catch (Throwable t) {
            UVCLogger.logException(t, t.toString(), false);
            PopupMenuUtils.rejectDrop(event);
            return;
        }
        event.getDropTargetContext().dropComplete(true);
        // An inter-account move refreshes the whole screen; otherwise only the old and new groups
        // reload, and the target is expanded to show the contact.
        if (interAccount) {
            this.accessService.refreshScreen(RefreshScreenInterface.RefreshType.NORMAL, null);
        } else {
            this.getTreeModel().reload(oldParent);
            this.getTreeModel().reload(targetNode);
            this.expandPath(new TreePath(targetNode.getPath()));
        }
    }

    private void importFiles(DropTargetDropEvent event, ContactNode contact) {
        try {
            Transferable tArg = event.getTransferable();
            event.acceptDrop(event.getDropAction());
            List fileList = (List)tArg.getTransferData(DataFlavor.javaFileListFlavor);
            ArrayList<MessageAttachment> attachList = new ArrayList<MessageAttachment>(fileList.size());
            File tempDir = new File(FileUtils.getTempDirectory());
            Iterator iter = fileList.iterator();
            while (iter.hasNext()) {
                File f = (File)iter.next();
                boolean inlineAttach = false;
                // Files directly in the temp directory are copied into the attachment directory
                // and marked type 20. If the copy fails, the temp file itself is attached, still
                // with type 20.
                if (f.getParentFile().equals(tempDir)) {
                    inlineAttach = true;
                    File target = new File(this.accessService.userPrefs.attachmentDir, f.getName());
                    if (FileUtils.copyFile(f, target)) {
                        f = target;
                    }
                }
                // A file of this machine belongs to no mail account (0), as AttachmentListModel.addFile has it.
                MessageAttachment attachment = new MessageAttachment(f.getName(), f.getAbsolutePath(), 0);
                if (inlineAttach) {
                    attachment.setType(20);
                }
                attachList.add(attachment);
            }
            // One message window opens, addressed to the contact, with every dropped file
            // attached.
            MessageRecipientData mrd = new MessageRecipientData(0, contact.toUserInfo());
            this.accessService.getMessageDispatcher().openMessageWindow(null, Arrays.asList(mrd), null, null, attachList, true);
        }
        catch (Throwable t) {
            UVCLogger.logException(t, t.toString(), false);
            PopupMenuUtils.rejectDrop(event);
            return;
        }
        event.getDropTargetContext().dropComplete(true);
    }

    /**
     * Returns null when the drop is allowed, otherwise the reason as a string. Checks run in
     * order: a path must exist, differ from the source, not lie under the source and not be the
     * source's current parent. The target must hold a ContactNode, account rules follow, and the
     * target must be list type 6.
     */
    private String validateDrop(TreePath destPath, TreePath srcPath, DefaultMutableTreeNode destTargetNode) {
        if (destPath == null) {
            return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Invalid_drop_location.");
        }
        if (destPath.equals(srcPath)) {
            return "Destination cannot be same as source";
        }
        // TreePath.isDescendant is true when destPath lies under srcPath, which would put a node
        // inside itself.
        if (srcPath.isDescendant(destPath)) {
            return "Destination node cannot be a descendant.";
        }
        if (srcPath.getParentPath().equals(destPath)) {
            return "Destination node cannot be a parent.";
        }
        if (destTargetNode == null) {
            destTargetNode = (DefaultMutableTreeNode)destPath.getLastPathComponent();
        }
        if (destTargetNode == null) {
            return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Invalid_drop_location.");
        }
        if (!(destTargetNode.getUserObject() instanceof ContactNode)) {
            return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Invalid_drop_location.");
        }
        ContactNode destContact = (ContactNode)destTargetNode.getUserObject();
        // A ChatContactList target needs the current group's account to be one as well. A
        // different ChatContactList account is then allowed at once, skipping the list type check.
        // Other targets must be in the current group's own account.
        if (destContact.getAccount() instanceof ChatContactList) {
            if (!(this.accessService.currentGroup.getAccount() instanceof ChatContactList)) {
                return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "This_node_belongs_to_a_different_profile");
            }
            if (destContact.getAccount() != this.accessService.currentGroup.getAccount()) {
                return null;
            }
        } else if (destContact.getAccount() != this.accessService.currentGroup.getAccount()) {
            return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "This_node_belongs_to_a_different_profile");
        }
        if (destContact.getListType() != 6) {
            return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "This_node_does_not_allow_children");
        }
        return null;
    }
}
