package app.messenger.ui;

import app.contacts.ContactNode;
import com.uvc.AppContext;
import com.uvc.mail.MessageContent;
import com.uvc.gui.FlatPanel;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.gui.StyledTree;
import com.uvc.ui.ScrollContainer;
import com.uvc.gui.dnd.DragImageFactory;
import com.uvc.gui.dnd.DragObject;
import com.uvc.ui.tree.IconTreeNode;
import com.uvc.utils.LookUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.PreferenceProperties;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

class FolderTree extends StyledTree implements DragGestureListener,
		DropTargetListener, MouseListener {

	private final MailboxController controller;

	private DefaultTreeModel treeModel;

	private final AppContext session;

	private IconTreeNode hoverNode = null;

	private Color savedHoverColor;

	private final int dragActions = java.awt.dnd.DnDConstants.ACTION_MOVE;

	private final ScrollContainer mailboxState;

	DropTarget dropTarget;

	javax.swing.tree.TreePath popupPath = null;

	/**
	 * Creates the folder tree
	 * 
	 * @param controller
	 *            FolderPanel
	 */
	FolderTree(MailboxController controller, ScrollContainer mailboxState, AppContext session) {
		// create the folder list panel
		this.controller = controller;
		this.mailboxState = mailboxState;
		this.session = session;

		// create the tree model
		setModel(new DefaultTreeModel(new IconTreeNode()));

		// set cell renderer
		setCellRenderer(new FolderCellRenderer());

		// set other options
		setRootVisible(false);
		setRolloverEnabled(true);
		setShowsRootHandles(true);
		getSelectionModel().setSelectionMode(
				javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION);

		// set tree style
		setTreeStyle(mailboxState);

		addMouseListener(this);

		// create drag gesture recognizer
		DragSource dragSource = DragSource.getDefaultDragSource();
		DragGestureRecognizer dragGestureRecognizer = dragSource
				.createDefaultDragGestureRecognizer(this, dragActions, this);
		if (dragGestureRecognizer != null)
			dragGestureRecognizer
					.setSourceActions(dragGestureRecognizer.getSourceActions()
							& ~4);

		// drag actions
		setDragEnabled(true);

		// accept drops on the tree itself
		new DropTarget(this, this);

		applyTreeFont();
		applyFolderStyle();
	}

	FlatPanel createDropListener() {
		return new FolderDropListener(this);
	}

	void setRootNode(IconTreeNode rootNode) {
		treeModel = new DefaultTreeModel(rootNode);
		setModel(treeModel);
	}

	void selectNode(IconTreeNode node) {
		// create path
		TreeNode[] path = treeModel.getPathToRoot(node);

		// check path
		if (path == null)
			return;

		// select
		setSelectionPath(new TreePath(path));
	}

	private void applyFolderStyle() {
		//
		if (mailboxState == null)
			return;

		// enable styled selection
		setSelectionStyled(true);

		// set color for selection
		mailboxState.setColor(false, PopupMenuUtils.getColors()[3]);

		// tree background color
		setBackground(PopupMenuUtils.getColors()[1]);
	}

	@Override
	public void updateUI() {
		// update ui
		super.updateUI();

		// apply to new ui
		applyTreeFont();
		applyFolderStyle();
	}

	private void applyTreeFont() {
		// check
		if (!LookUtils.isNativeLook())
			return;

		// get tree font
		Font treeFont = UIManager.getFont("Tree.font");
		if (treeFont == null)
			treeFont = new Font("Dialog", Font.PLAIN, 12);

		// create new font
		setFont(treeFont.deriveFont(Font.PLAIN, treeFont.getSize() * 0.95f));
	}

	@Override
	public int getRowHeight() {
		if (getFont() == null)
			return 22;

		int height = getFont().getSize();
		return height + 13 * height / 12;
	}

	void restoreExpandedNodes(PreferenceProperties properties, int userCode,
			IconTreeNode inboxRoot, IconTreeNode searchNode, IconTreeNode[] imapAccountNodes) {
		// get stored expanded nodes
		String storedNodes = properties.getProperty(null, "InboxFolderTreeExpandedNodes-"
				+ userCode);

		// check
		if (storedNodes != null) {
			// loop through stored nodes and expand
			expandStoredNodes(storedNodes, userCode);

			// check for special nodes
			if (userCode == session.getGlobalPool().getUserIDCode()) {
				// expand searches
				if (searchNode != null) {
					boolean expand = properties.getIntProperty(null,
							"InboxSearchFolderTreeExpanded-" + userCode, 1) > 0;
					if (expand)
						expandPath(new TreePath(searchNode.getPath()));
				}
			}

			// get stored collapsed imap account nodes
			String collapsedNodes = properties.getProperty(null,
					"InboxUserTreeIMAPCollapsedNodes-" + userCode);

			// split
			String[] collapsedNodeList = StringUtils.split(collapsedNodes, ',');

			// loop through nodes and expand
			for (int n = 0; n < imapAccountNodes.length; n++) {
				// get user
				MessageContent profile = MailboxController.findAccountByUrl(userCode == session.getGlobalPool().getUserIDCode() ? controller.getVisibleAccounts() : controller.loadSharedAccounts(false),
						imapAccountNodes[n].getUserObject().toString(), userCode);
				// check
				if (profile == null)
					continue;

				// check if collapsed
				boolean isCollapsed = false;
				for (int i = 0; i < collapsedNodeList.length; i++) {
					// get user code
					int collapsedUserCode = NumberUtils.parseInt(
							collapsedNodeList[i], 0);

					// check
					if (profile.accountCode == collapsedUserCode) {
						isCollapsed = true;
						break;
					}
				}

				// check if we should expand
				if (!isCollapsed)
					expandPath(new TreePath(imapAccountNodes[n].getPath()));
			}
		}
	}

	void saveExpandedNodes(PreferenceProperties properties, int userCode,
			IconTreeNode searchNode, IconTreeNode[] imapAccountNodes) {
		// get expanded folders
		StringBuilder nodes = new StringBuilder();
		nodes.append("-1");
		for (FolderNode folder : (java.util.List<FolderNode>) controller.getFolderNodes()) {
			// check user id
			if (folder.getData().getUserCode() != userCode)
				continue;

			// get expansion path
			TreeNode[] path = folder.getPath();

			// check
			if (path == null)
				continue;

			// check if expanded
			if (isExpanded(new TreePath(path))) {
				nodes.append(',').append(folder.getData().getFolderCode())
						.append('_').append(folder.getData().getType());
			}
		}

		// store expanded nodes
		properties.setProperty(null, "InboxFolderTreeExpandedNodes-" + userCode,
				nodes.toString());

		// check for special nodes
		if (userCode == session.getGlobalPool().getUserIDCode()) {
			// check searches
			if (searchNode != null) {
				// get path
				TreeNode[] path = searchNode.getPath();

				// check if node is expanded
				properties.setProperty(null, "InboxSearchFolderTreeExpanded-" + userCode,
						(path != null) && isExpanded(new TreePath(path)) ? "1" : "0");
			}
		}

		// get collapsed imap account nodes
		StringBuilder collapsedNodes = new StringBuilder();
		collapsedNodes.append("-1");
		for (int n = 0; n < imapAccountNodes.length; n++) {
			// get path
			TreeNode[] path = imapAccountNodes[n].getPath();

			// check path
			if (path == null)
				continue;

			// check if collapsed
			if (!isExpanded(new TreePath(path))) {
				MessageContent profile = MailboxController.findAccountByUrl(userCode == session.getGlobalPool().getUserIDCode() ? controller.getVisibleAccounts() : controller.loadSharedAccounts(false),
						imapAccountNodes[n].getUserObject().toString(), userCode);
				// check
				if (profile == null)
					continue;

				// add user id
				collapsedNodes.append(',').append(profile.accountCode);
			}
		}

		// save
		properties.setProperty(null, "InboxUserTreeIMAPCollapsedNodes-" + userCode,
				collapsedNodes.toString());
	}

	private void expandStoredNodes(String storedNodes, int userCode) {
		// check string
		if (storedNodes == null)
			return;

		// split string of stored nodes
		String[] split = StringUtils.split(storedNodes, ',');

		// loop through list of stored nodes
		for (int i = 1; i < split.length; i++) {
			// get folder information
			String[] folderInfo = StringUtils.split(split[i], '_');

			// check
			if (folderInfo.length < 2)
				continue;

			// get folder code and type
			int folderCode = NumberUtils.parseInt(folderInfo[0], 0);
			int folderType = NumberUtils.parseInt(folderInfo[1], 0);

			// expand correct folder node
			for (FolderNode folder : (java.util.List<FolderNode>) controller.getFolderNodes()) {
				// check user id
				if (folder.getData().getUserCode() != userCode)
					continue;

				// check codes
				if ((folder.getData().getFolderCode() != folderCode)
						|| (folder.getData().getType() != folderType))
					continue;

				// expand
				this.expandPath(new TreePath(folder.getPath()));
			}
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// call
		super.mousePressed(e);

		showPopupMenu(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// call
		super.mouseReleased(e);

		showPopupMenu(e);
	}

	void showPopupMenu(MouseEvent evt) {
		// check
		if (!evt.isPopupTrigger())
			return;

		// clear
		controller.contextFolder = null;

		Point point = evt.getPoint();
		// get path
		popupPath = getPathForLocation(point.x, point.y);
		// check
		IconTreeNode node = null;
		FolderNode sourceFolder = null;
		if (popupPath != null)
			node = (IconTreeNode) popupPath.getLastPathComponent();
		// check for folder node
		if (node instanceof FolderNode)
			sourceFolder = (FolderNode) node;
		// check if same user
		if (sourceFolder != null
				&& sourceFolder.getData().getUserCode() != session.getGlobalPool().getUserIDCode())
			sourceFolder = null;

		// store source folder for popup listeners
		controller.contextFolder = sourceFolder;

		// update enabled state
		controller.getTreeController().hideFromMiniViewItem.setVisible(false);
		controller.getTreeController().emptyTrashItem.setVisible((sourceFolder != null)
				&& controller.isDeletedFolder(sourceFolder));
		controller.getTreeController().newFolderItem.setEnabled(controller.getSelectedFolder().getUserCode() == session.getGlobalPool()
				.getUserIDCode());
		controller.getTreeController().newSearchFolderItem.setEnabled(controller.getSelectedFolder().getUserCode() == session.getGlobalPool()
				.getUserIDCode());
		controller.getTreeController().editFolderItem.setEnabled(sourceFolder != null);
		controller.getTreeController().deleteFolderItem.setEnabled((sourceFolder != null)
				&& ((sourceFolder.getData().getFolderCode() != 0) || (sourceFolder
						.getData().getType() == 1000)));
		controller.getTreeController().refreshItem.setEnabled(controller.getSelectedFolder().getUserCode() == session.getGlobalPool()
				.getUserIDCode());

		// show the popup
		controller.getTreeController().showPopupFromMouse(evt);
	}

	/**
	 * Sent when the drag action is recognized
	 * 
	 * @param dge
	 *            java.awt.dnd.DragGestureEvent
	 */
	@Override
	public void dragGestureRecognized(DragGestureEvent dge) {

		// check path
		TreePath transferPath = getSelectionPath();
		if (transferPath == null)
			return;

		// get transfer node
		IconTreeNode transferNode = (IconTreeNode) transferPath.getLastPathComponent();
		if (transferNode == null)
			return;

		// check node
		if (transferNode instanceof FolderNode) {
			// get folder
			FolderNode folder = (FolderNode) transferNode;

			// check folder code
			if (folder.getData().getFolderCode() == 0)
				return;

			// check drag point
			Point location = dge.getDragOrigin();
			TreePath path = getPathForLocation(location.x, location.y);
			if (path == null)
				return;

			// create cell image
			Rectangle bounds = getPathBounds(transferPath);
			JComponent cellRenderer = (JComponent) getCellRenderer()
					.getTreeCellRendererComponent(this,
							transferPath.getLastPathComponent(), false,
							isExpanded(transferPath),
							getModel().isLeaf(transferPath.getLastPathComponent()),
							0, false);
			cellRenderer.setSize((int) bounds.getWidth(),
					(int) bounds.getHeight());

			// get transparency highlight
			Color highlight = UIManager.getColor("Tree.selectionBackground");

			// create image
			BufferedImage image = DragImageFactory.createImage(cellRenderer, highlight, 0.5f);

			// create transferable
			FolderTransferable transfer = new FolderTransferable(this, session, folder, transferPath);

			transfer.startDrag(dge, this,
					image,
					location,
					new Point(location.x - bounds.x, location.y - bounds.y),
					session.getDesktopExtensions().getGlassPaneParent(this));
		}
	}

	/**
	 * Sent by DropTarget when the DnD object enters the drop zone
	 * 
	 * @param dtde
	 *            java.awt.dnd.DropTargetDragEvent
	 */
	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		dragOver(dtde);
	}

	/**
	 * Sent by the drop handler when the DnD object leaves the drop zone
	 * 
	 * @param dte
	 *            java.awt.dnd.DropTargetEvent
	 */
	@Override
	public void dragExit(DropTargetEvent dte) {
		clearHover();
	}

	/**
	 * Sent by DropTarget when the DnD object is dragged over the drop zone
	 * 
	 * @param dtde
	 *            java.awt.dnd.DropTargetDragEvent
	 */
	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		// check drag
		if (session.getDragObject() instanceof MessageFileTransferable
				|| session.getDragObject() instanceof FolderTransferable) {
			// UI
		} else {
			dtde.rejectDrag();
			return;
		}

		// check if copy
		boolean isCopy = (dtde.getDropAction() == java.awt.dnd.DnDConstants.ACTION_COPY);

		// get drag object
		DragObject dragObject = (DragObject) session.getDragObject();

		// get drop location
		Point location = dtde.getLocation();

		// get node
		TreePath path = getPathForLocation(location.x, location.y);
		IconTreeNode targetNode = null;

		// check tree
		if (dragObject instanceof FolderTransferable
				&& (dtde.getSource() == dropTarget || path == null)) {
			// assign drop to root
			path = new TreePath(treeModel.getRoot());
			if (canDropOn((FolderTransferable) dragObject, null, path))
				targetNode = (IconTreeNode) path.getLastPathComponent();
		} else if (path != null) {
			// get the target node
			targetNode = (IconTreeNode) path.getLastPathComponent();

			// check if drop is within folder or anything else
			if (targetNode instanceof FolderNode) {
				// get target node
				FolderNode targetFolder = (FolderNode) targetNode;

				// check drag object
				if (dragObject instanceof MessageFileTransferable) {
					// get transferable
					MessageFileTransferable transferable = (MessageFileTransferable) dragObject;

					// check folders
					for (int i = 0, n = transferable.messages.length; i < n; i++) {
						// check content
						MessageData content = transferable.messages[i];
						if (content == null)
							continue;

						// get folder
						if (!targetFolder.acceptsItem(content)) {
							targetNode = null;
							break;
						}
					}
				} else if (dragObject instanceof FolderTransferable) {
					// get transferable
					FolderTransferable transferable = (FolderTransferable) dragObject;

					// call
					if (!canDropOn(transferable, targetFolder, path))
						targetNode = null;
				} else
					targetNode = null;
			} else if ((targetNode != null)
					&& (dragObject instanceof FolderTransferable)) {
				// check drop on a non-folder node
				FolderTransferable transferable = (FolderTransferable) dragObject;

				// call
				if (!canDropOn(transferable, null, path))
					targetNode = null;
			} else
				targetNode = null;
		}

		if (targetNode != hoverNode) {
			// deselect previous target
			clearHover();

			// set hover node and paths
			hoverNode = targetNode;
			if (hoverNode != null) {
				setDropPath(path);
				savedHoverColor = hoverNode.getColor();
				// paint hover node
				((DefaultTreeModel) getModel()).nodeChanged(hoverNode);
			}
		}

		// reject?
		if (targetNode == null) {
			dragObject.setDragCursor(java.awt.dnd.DragSource.DefaultCopyNoDrop);
			dtde.rejectDrag();

			// stop here
			return;
		}

		dtde.acceptDrag(dtde.getDropAction());

		// provide cursor feedback
		dragObject.setDragCursor(isCopy ? java.awt.dnd.DragSource.DefaultCopyDrop
				: java.awt.dnd.DragSource.DefaultMoveDrop);
	}

	private boolean canDropOn(FolderTransferable folder,
			FolderNode targetFolder, TreePath targetPath) {
		// check
		if (folder.node.getData().isIMAPFolder()
				&& folder.node.getData().isIMAPInboxFolder())
			return false;

		// check for root node
		if (targetFolder == null) {
			// check
			if (targetPath == null)
				return false;

			// get node
			IconTreeNode node = (IconTreeNode) targetPath.getLastPathComponent();

			// check
			if ((node == null) || !(node.getUserObject() instanceof ContactNode)) {
				// check if first child is an IMAP account
				if (!node.isLeaf()
						&& (node.getFirstChild() instanceof FolderNode)) {
					// get folder
					FolderNode imapFolder = (FolderNode) node.getFirstChild();

					// check type
					if (imapFolder.getData().getType() == 1000)
						return false;
					else {
						// can't drop virtual folder on root node
						if (folder.node.getData().getParentCode() != 0)
							return (folder.node.getData().isIMAPFolder() == imapFolder
									.getData().isIMAPFolder());
						else
							return false;
					}
				} else
					return false;
			} else {
				// can't drop virtual folder on root node
				if (folder.node.getData().getParentCode() != 0) {
					// get profile
					ContactNode contact = (ContactNode) node.getUserObject();

					// check user id
					if ((contact.getUserId() != folder.node.getData().getUserCode())
							|| folder.node.getData().isIMAPFolder())
						return false;
				} else
					return false;
			}
		} else {
			// check folder type
			if (targetFolder.getData().getType() == 1
					|| targetFolder.getData().getType() == 4
					|| targetFolder.getData().getType() == 1000
					|| (targetFolder.getData().getUserCode() != folder.node.getData().getUserCode()))
				return false;

			// check for folders
			if (folder.path.isDescendant(targetPath)
					|| (targetFolder == folder.node))
				return false;

			// check if node is already a child of this node
			if (folder.path.getParentPath().equals(targetPath))
				return false;

			// check if parent is a IMAP user account (and this folder is not
			// also
			if (folder.node.getData().isIMAPFolder() != targetFolder.getData()
					.isIMAPFolder())
				return false;

			// check if same imap account
			if (targetFolder.getData().isIMAPFolder()) {
				// check url
				if (!folder.node.getData().getURL()
						.equals(targetFolder.getData().getURL()))
					return false;
			}
		}

		// can drop folder over node
		return true;
	}

	/**
	 * Clears the tree when the mouse moves off of a possible target
	 */
	final void clearHover() {
		// check
		if (hoverNode == null)
			return;

		// restore previous
		setDropPath(null);
		hoverNode.setColor(savedHoverColor);

		// paint hover node
		((DefaultTreeModel) getModel()).nodeChanged(hoverNode);

		// clear
		hoverNode = null;
	}

	/**
	 * Sent by DropTarget when the DnD action is changed in the drop zone
	 * 
	 * @param dtde
	 *            java.awt.dnd.DropTargetDragEvent
	 */
	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
		// nothing to do
	}

	/**
	 * Sent by DropTarget to perform the drop operation
	 * 
	 * @param dtde
	 *            java.awt.dnd.DropTargetDropEvent
	 */
	@Override
	public void drop(DropTargetDropEvent dtde) {
		IconTreeNode targetNode = hoverNode;

		try {
			// clear hover
			clearHover();

			// check if within this app
			if (!dtde.isLocalTransfer()) {
				// reject external transfers
				PopupMenuUtils.rejectDrop(dtde);

				return;
			}

			// get transferable
			Transferable transferable = dtde
					.getTransferable();

			// check node
			if ((targetNode == null)
					|| !transferable
							.isDataFlavorSupported(MailboxController.DRAG_NODE_FLAVOR)) {
				// reject drop
				PopupMenuUtils.rejectDrop(dtde);

				return;
			}

			// dispatch drop handler
			if (session.getDragObject() instanceof MessageFileTransferable) {
				// check target
				FolderNode targetFolder = (FolderNode) targetNode;

				// handle messages
				MessageFileTransferable folderTransferable = (MessageFileTransferable) session.getDragObject();
				controller.transferMessages(folderTransferable.messages, controller.getSelectedFolder(), targetFolder,
					// copy files?
						dtde.getDropAction() == java.awt.dnd.DnDConstants.ACTION_COPY);
			} else {
				// get folder transferable
				FolderTransferable folderTransferable = (FolderTransferable) session.getDragObject();

				// get path of target node
				TreePath targetPath = new TreePath(targetNode.getPath());

				// check if we can drop here
				FolderNode targetFolder = null;
				if (targetNode instanceof FolderNode)
					targetFolder = (FolderNode) targetNode;
				if (!canDropOn(folderTransferable, targetFolder, targetPath)) {
					// let the source know we could not accept this drop
					PopupMenuUtils.rejectDrop(dtde);
					return;
				}

				// call
				controller.onFolderChanged(folderTransferable.node.getData(),
						targetFolder != null ? targetFolder.getData() : null);
			}

			// accept drop
			dtde.acceptDrop(dtde.getDropAction());
			dtde.getDropTargetContext().dropComplete(true);
		} catch (Throwable e) {
			// display error
			UVCLogger.log(e, e.toString(), false);

			// let the source know we were unable to accept this drop
			PopupMenuUtils.rejectDrop(dtde);
		}
	}
}
