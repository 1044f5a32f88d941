/*
 * A node of a folder tree that edits the user's folders (folders.FolderTree): the folder it shows
 * and whether it is locked against moving and deleting (a module's default folder, code 0).
 */
package folders;

import com.uvc.data.GroupFolderData;

import javax.swing.tree.DefaultMutableTreeNode;

public class FolderNode extends DefaultMutableTreeNode {

    public final GroupFolderData folder;
    public boolean locked;

    public FolderNode(GroupFolderData folder) {
        super(folder);
        this.folder = folder;
        this.locked = folder.getFolderCode() == 0;
    }
}
