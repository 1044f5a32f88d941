// Edits a search folder or a saved search view (a MessageFilter of type SEARCH_FOLDER): its name and
// conditions in the rule editor, and the folder it searches, picked from the user's folder tree and
// kept in the filter's shortcut as "userCode_type_folderCode". OK saves the filter.
package shared;

import app.chat.prefs.FilterEditorPanel;
import app.chat.prefs.FilterPreferencePanel;
import app.chat.prefs.MessageColumnModel;
import app.messenger.ui.MailboxController;

import com.uvc.AppContext;
import com.uvc.WaitObject;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.GroupFolderData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.gui.BackgroundTask;
import com.uvc.gui.tree.FolderTreeNode;
import com.uvc.ui.dialog.DialogType;
import com.uvc.ui.dialog.ModalDialog;
import com.uvc.utils.LocaleUtils;

import filters.MessageFilter;

import model.db.ActionQuery;

import store.FilterStore;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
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
    private final MailboxController controller;
    private final AppContext app;

    /**
     * @param columns the message columns of the mailbox (the search shows its results in them)
     * @param folders the folders the search may cover; folderTree holds them as tree nodes
     */
    public SearchFolderDialog(Frame owner, boolean modal, MessageFilter filter, MessageColumnModel columns,
            GroupFolderData[] folders, FolderTreeNode folderTree, MailboxController controller, AppContext app) {
        // the rule editor only takes the name and conditions into the filter; confirm saves it with its folder
        super(owner, modal, new FilterEditorPanel(controller, filter, false, app),
                filter.name == null || filter.name.isEmpty()
                        ? LocaleUtils.getString("Resources/LocaleInfo", "New_Search_Folder") : filter.name,
                null, DialogType.STANDARD);
        this.filter = filter;
        this.controller = controller;
        this.app = app;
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

    /**
     * OK: the rule editor's save (FilterPreferencePanel.loadFilterList) writes the filter with its conditions but
     * leaves its shortcut empty, so once it is done the filter row is written again with the chosen folder.
     */
    @Override
    public boolean confirm() {
        TreePath path = folderTree.getSelectionPath();
        if (path != null) {
            Object value = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
            if (value instanceof GroupFolderData) {
                filter.shortcut = selectorOf((GroupFolderData) value);
            }
        }
        if (!super.confirm()) {
            return false;
        }
        filter.dirty = true;
        ArrayList<MessageFilter> filters = new ArrayList<>(1);
        filters.add(filter);
        WaitObject saved = FilterPreferencePanel.loadFilterList(filters, new ArrayList(0), app, null);
        app.getThreadPool().invokeInBackground(new BackgroundTask() {
            @Override
            public void run() {
                saved.waitFor(45000);
                RemoteProcedureInterface proc = app.getGlobalPool().getRemoteProcedure("GV_Filters_470", 10, null);
                FilterStore.saveFilters(filter, app.getGlobalPool().getUserIDCode(), proc);
                proc.close();
                ActionQuery.refreshCache(app.getGlobalPool(), app.getGlobalPool().getUserIDCode());
                app.getUserPreferenceData().filtersChanged();
            }

            @Override
            public void runSwingUpdate() {
                controller.refreshScreen(RefreshScreenInterface.RefreshType.UPDATEPREF2, null);
            }
        });
        return true;
    }

    /** Shows the dialog over parent (sized to its content unless it was sized before). */
    public void open(Component parent, boolean resizable) {
        showDialog(parent, null, true);
    }
}
