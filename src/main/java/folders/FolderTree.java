/*
 * A tree that edits the folders of one module of a user: it shows the user's folders of the record
 * type (as the session loaded them into the preferences) under their parents, and adds, saves and
 * deletes folders; subclasses add the rules of their folders (app.messenger.ImapFolderTree).
 * Folder saves go through FolderStore.saveFolder, deletes through GroupPermissionQuery.removeGroup.
 */
package folders;

import app.messenger.ui.MailboxController;

import com.uvc.AppContext;
import com.uvc.data.GroupFolderData;
import com.uvc.services.GlobalPoolInterface;

import common.groups.GroupPermissionQuery;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class FolderTree extends com.uvc.ui.FolderTree {

    protected final GlobalPoolInterface globalPool;
    protected final int userCode;
    protected final GroupFolderData.RecordType recordType;
    protected final MailboxController window;
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    private final DefaultTreeModel model = new DefaultTreeModel(root);

    public FolderTree(int userCode, GroupFolderData.RecordType recordType, MailboxController window, AppContext app) {
        this.userCode = userCode;
        this.recordType = recordType;
        this.window = window;
        this.globalPool = app.getGlobalPool();
        setModel(model);
        setRootVisible(false);
        Map<Integer, FolderNode> byCode = new HashMap<>();
        GroupFolderData[] folders = app.getUserPreferenceData().getGroupFolderData(recordType, true);
        for (GroupFolderData f : folders) {
            if (f.getUserCode() == userCode) {
                byCode.put(f.getFolderCode(), new FolderNode(f));
            }
        }
        for (FolderNode node : byCode.values()) {
            FolderNode parent = byCode.get(node.folder.getParentCode());
            (parent != null && parent != node ? parent : root).add(node);
        }
        setTreeOptions(true);
        refreshTree();
    }

    /** Shows the folder under the parent node (null: at the top). */
    protected void addFolder(FolderNode parent, GroupFolderData folder) {
        FolderNode node = new FolderNode(folder);
        DefaultMutableTreeNode at = parent != null ? parent : root;
        model.insertNodeInto(node, at, at.getChildCount());
        scrollPathToVisible(new TreePath(node.getPath()));
    }

    /** The node may take the drop action (0 move here) or be moved or deleted: not locked. */
    protected boolean isActionAllowed(FolderNode node, int dropAction) {
        return node != null && !node.locked;
    }

    /** Stores the folder (new: adds it under parentFolder's node); false when the store failed. */
    protected boolean saveFolder(GroupFolderData folder, GroupFolderData parentFolder, boolean isNew) {
        folder.setParentCode(parentFolder == null ? 0 : parentFolder.getFolderCode());
        if (!shared.store.FolderStore.saveFolder(globalPool, folder, isNew, false)) {
            return false;
        }
        FolderNode node = findNode(folder);
        FolderNode parent = parentFolder == null ? null : findNode(parentFolder);
        if (node == null) {
            addFolder(parent, folder);
        } else if (node.getParent() != (parent != null ? parent : root)) {
            model.removeNodeFromParent(node);
            DefaultMutableTreeNode at = parent != null ? parent : root;
            model.insertNodeInto(node, at, at.getChildCount());
        } else {
            model.nodeChanged(node);
        }
        return true;
    }

    /** Deletes the folder and takes its node out; false when the delete failed. */
    protected boolean deleteFolder(GroupFolderData folder) {
        if (!GroupPermissionQuery.removeGroup(globalPool, folder, false)) {
            return false;
        }
        FolderNode node = findNode(folder);
        if (node != null) {
            model.removeNodeFromParent(node);
        }
        return true;
    }

    /** The node showing the folder, or null. */
    protected FolderNode findNode(GroupFolderData folder) {
        for (Enumeration<?> e = root.breadthFirstEnumeration(); e.hasMoreElements(); ) {
            Object n = e.nextElement();
            if (n instanceof FolderNode && ((FolderNode) n).folder.equals(folder)) {
                return (FolderNode) n;
            }
        }
        return null;
    }
}
