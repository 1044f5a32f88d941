/*
 * Shows an account's folders as a single-selection tree for choosing the sent-items folder (type
 * 0) or the deleted-items folder. The tree starts with one placeholder loading node. loadFolders
 * replaces the model, marks the panel loaded and preselects the account's stored path.
 * hasFolderSelection and saveSelectedFolder then check the choice and write it back to the
 * account. A disabled tree is handled separately: it passes the check and clears the stored
 * choice.
 */
package app.chat.prefs;

import app.messenger.ui.FolderNode;
import app.messenger.ui.FolderTreeBuilder;
import com.uvc.data.GroupFolderData;
import com.uvc.gui.BusyIndicator;
import com.uvc.ui.FolderTree;
import com.uvc.ui.IndicatorStyle;
import com.uvc.ui.SearchPanel;
import com.uvc.ui.layout.OverlayLayout;
import com.uvc.ui.tree.FolderTreeCellRenderer;
import com.uvc.gui.tree.FolderTreeNode;
import com.uvc.ui.icons.IconLoader;
import com.uvc.mail.MessageContent;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class FolderTreePanel extends SearchPanel {

	private final int accountType;
	// Components
	private JScrollPane scrollPane;
	private JTree folderTree;
	private final JComponent overlay;

	private boolean foldersLoaded = false;

	public FolderTreePanel(int accType) {
		// buildUI must run first because it creates folderTree and scrollPane, which the following
		// lines configure.
		buildUI();
		this.accountType = accType;
		FolderTreeNode root = new FolderTreeNode("Users");
		root.add(new FolderTreeNode(LocaleUtils.getString("Resources/LocaleInfo", "Loading_page._Please_wait...")));
		folderTree.setModel(new DefaultTreeModel(root));
		folderTree.setCellRenderer(new FolderTreeCellRenderer());
		((FolderTree) folderTree).setTreeOptions(true);
		folderTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// The overlay layout lets the 40x40 busy indicator, added at index 0, sit above the tree
		// inside the scroll pane.
		scrollPane.setLayout(new OverlayLayout());
		overlay = BusyIndicator.create(IndicatorStyle.DEFAULT, false);
		overlay.setBounds(0, 0, 40, 40);
		overlay.setVisible(false);
		scrollPane.add(overlay, "overlay", 0);
	}

	void setOverlayVisible(boolean b) {
		overlay.setVisible(b);
	}

	public void setTreeEnabled(boolean en) {
		folderTree.setEnabled(en);
	}
	
	public void loadFolders(int mode, MessageContent account2, GroupFolderData[] files, char sep) {
		setOverlayVisible(false);
		FolderTreeNode root = new FolderTreeNode("Users");
		// A null list shows an empty tree and leaves foldersLoaded as it was.
		if (files == null) {
			folderTree.setModel(new DefaultTreeModel(root));
			return;
		}
		foldersLoaded = true;
		// With no separator the tree is built by FolderTreeBuilder; otherwise each relative path
		// is split on the separator below.
		if (sep == 0)
			FolderTreeBuilder.buildTree(mode, files, root, new MessageContent[] { account2 },
					new ImageIcon(getClass().getResource("/Icons/Imap20.png")));
		else {
			// Build the folder hierarchy from the separator-delimited relative paths
			FolderTreeNode accountNode = new FolderTreeNode(account2.getAccountName(),
					new ImageIcon(getClass().getResource("/Icons/Imap20.png")), null, null);
			root.add(accountNode);
			// Keys are path prefixes ending in the separator, so folders with a common parent
			// share one node; with '/' the paths "A/B" and "A/C" give keys "A/", "A/B/" and
			// "A/C/", making one A node with children B and C.
			HashMap folderMap = new HashMap();
			for (int j = 0; j < files.length; ++j) {
				GroupFolderData childData = files[j];
				if (childData.isIMAPInboxFolder())
					childData.setIcon(FolderNode.getIcon(getClass(), 0, false));
				else
					childData.setIcon(IconLoader.load("FullAccess"));
				String[] path = StringUtils.split(childData.getRelativePath(), sep);
				String lpath = "";
				FolderTreeNode parent = accountNode;
				for (int k = 0; k < path.length; ++k) {
					lpath += path[k] + sep;
					FolderTreeNode parent2 = (FolderTreeNode) folderMap.get(lpath);
					if (parent2 == null) {
						parent2 = new FolderTreeNode(path[k], IconLoader.load("FullAccess"), null, null);
						parent.add(parent2);
						folderMap.put(lpath, parent2);
					}
					// Only the last segment gets the folder data; parent nodes created on the way
					// keep their plain name, so hasFolderSelection rejects them.
					if (k == path.length - 1)
						parent2.setUserObject(childData);
					parent = parent2;
				}
			}
		}
		folderTree.setModel(new DefaultTreeModel(root));
		((FolderTree) folderTree).refreshTree();
		// A disabled tree gets no preselection.
		if (!folderTree.isEnabled())
			return;
		// Type 0 preselects the stored sent-items path, any other type the deleted-folder path;
		// the match ignores case, and the first node found depth-first wins.
		String _default = accountType == 0 ? account2.sentItemsPath : account2.deletedFolderPath;
		if (_default == null || _default.length() == 0)
			return;
		Enumeration nodes = root.depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			FolderTreeNode node = (FolderTreeNode) nodes.nextElement();
			if (!(node.getUserObject() instanceof GroupFolderData))
				continue;
			GroupFolderData folder = (GroupFolderData) node.getUserObject();
			if (_default.equalsIgnoreCase(folder.getRelativePath())) {
				TreePath tp = new TreePath(((DefaultTreeModel) folderTree.getModel())
						.getPathToRoot(node));
				folderTree.setSelectionPath(tp);
				folderTree.scrollPathToVisible(tp);
				break;
			}
		}
	}

	boolean hasFolderSelection() {
		// A disabled tree, or one with no folders loaded, counts as valid, so only a loaded list
		// without a folder node selected fails.
		if (!folderTree.isEnabled() || !foldersLoaded)
			return true;
		TreePath tp = folderTree.getSelectionPath();
		if (tp == null)
			return false;
		FolderTreeNode node = (FolderTreeNode) tp.getLastPathComponent();
		if (!(node.getUserObject() instanceof GroupFolderData))
			return false;
		return true;
	}

	void saveSelectedFolder(MessageContent acc) {
		// A disabled tree clears the stored choice: type 0 resets the sent folder code and path,
		// type 1 the deleted path, and other types change nothing.
		if (!folderTree.isEnabled()) {
			if (accountType == 0) {
				acc.sentItemsFolderCode = 0;
				acc.sentItemsPath = null;
			} else if (accountType == 1)
				acc.deletedFolderPath = null;
			return;
		}
		// Before folders load, or with no folder node selected, the account keeps its current
		// values.
		if (!foldersLoaded)
			return;
		TreePath tp = folderTree.getSelectionPath();
		if (tp == null)
			return;
		FolderTreeNode nodeValue = (FolderTreeNode) tp.getLastPathComponent();
		if (!(nodeValue.getUserObject() instanceof GroupFolderData))
			return;
		GroupFolderData originalFolder = (GroupFolderData) nodeValue.getUserObject();
		if (accountType == 0)
			acc.sentItemsPath = originalFolder.getRelativePath();
		else
			acc.deletedFolderPath = originalFolder.getRelativePath();
	}

	private void buildUI() {
		scrollPane = new JScrollPane();
		folderTree = new FolderTree();

		setLayout(new BorderLayout());

		scrollPane.setPreferredSize(new Dimension(100, 50));

		folderTree.setRootVisible(false);
		scrollPane.setViewportView(folderTree);

		add(scrollPane, "Center");
	}

}
