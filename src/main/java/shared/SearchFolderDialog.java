// Edits a search folder or a saved search view (a MessageFilter of type SEARCH_FOLDER): its name and
// conditions in the rule editor, and the folder it searches, picked from the user's folder tree and
// kept in the filter's shortcut as "userCode_type_folderCode". OK saves the filter.
package shared;

import app.chat.prefs.FilterEditorPanel;
import app.chat.prefs.MessageColumnModel;
import app.messenger.ui.MailboxController;

import com.uvc.AppContext;
import com.uvc.data.GroupFolderData;
import com.uvc.gui.tree.FolderTreeNode;
import com.uvc.ui.dialog.DialogType;
import com.uvc.ui.dialog.ModalDialog;
import com.uvc.utils.LocaleUtils;

import filters.MessageFilter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SearchFolderDialog extends ModalDialog {

    private final MessageFilter filter;
    private final JTree folderTree;

    /**
     * @param columns the message columns of the mailbox (the search shows its results in them)
     * @param folders the folders the search may cover; folderTree holds them as tree nodes
     */
    public SearchFolderDialog(Frame owner, boolean modal, MessageFilter filter, MessageColumnModel columns,
            GroupFolderData[] folders, FolderTreeNode folderTree, MailboxController controller, AppContext app) {
        super(owner, modal, new FilterEditorPanel(controller, filter, true, app),
                filter.name == null || filter.name.isEmpty()
                        ? LocaleUtils.getString("Resources/LocaleInfo", "New_Search_Folder") : filter.name,
                null, DialogType.STANDARD);
        this.filter = filter;
        this.folderTree = new JTree(folderTree);
        this.folderTree.setRootVisible(false);
        this.folderTree.setShowsRootHandles(true);
        this.folderTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        for (int row = 0; row < this.folderTree.getRowCount(); row++) {
            this.folderTree.expandRow(row);
        }
        selectFolder(folderTree);
        JScrollPane scroll = new JScrollPane(this.folderTree);
        scroll.setPreferredSize(new Dimension(200, 300));
        scroll.setBorder(BorderFactory.createTitledBorder(
                LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Search_in")));
        getContentPane().add(scroll, BorderLayout.WEST);
    }

    /** The selector of a folder as the filter keeps it. */
    static String selectorOf(GroupFolderData folder) {
        return folder.getUserCode() + "_" + folder.getType() + "_" + folder.getFolderCode();
    }

    private void selectFolder(FolderTreeNode root) {
        if (filter.shortcut == null) {
            return;
        }
        for (Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements();) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            if (node.getUserObject() instanceof GroupFolderData
                    && selectorOf((GroupFolderData) node.getUserObject()).equals(filter.shortcut)) {
                TreePath path = new TreePath(node.getPath());
                folderTree.setSelectionPath(path);
                folderTree.scrollPathToVisible(path);
                return;
            }
        }
    }

    /** OK: the chosen folder goes into the filter before the rule editor saves it. */
    @Override
    public boolean confirm() {
        TreePath path = folderTree.getSelectionPath();
        if (path != null) {
            Object value = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
            if (value instanceof GroupFolderData) {
                filter.shortcut = selectorOf((GroupFolderData) value);
            }
        }
        return super.confirm();
    }

    /** Shows the dialog over parent (sized to its content unless it was sized before). */
    public void open(Component parent, boolean resizable) {
        showDialog(parent, null, true);
    }
}
