// Lists the saved search folders and views of one filter type (UserPreferences.getFilters) so the
// user can edit one (SearchFolderDialog) or delete some; deletions are saved at once.
package shared;

import app.chat.prefs.FilterPreferencePanel;
import app.chat.prefs.MessageColumnModel;
import app.messenger.ui.MailboxController;

import com.uvc.AppContext;
import com.uvc.data.GroupFolderData;
import com.uvc.gui.BaseDialog;
import com.uvc.gui.tree.FolderTreeNode;
import com.uvc.utils.LocaleUtils;

import common.FilterType;

import filters.MessageFilter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SearchViewsDialog extends BaseDialog {

    private final Frame owner;
    private final MessageColumnModel columns;
    private final FilterType type;
    private final GroupFolderData[] folders;
    private final FolderTreeNode folderTree;
    private final MailboxController controller;
    private final AppContext app;
    private final DefaultListModel<MessageFilter> model = new DefaultListModel<>();
    private final JList<MessageFilter> list = new JList<>(model);

    /** folderSelector ("userCode_type_folderCode") preselects the views of that folder. */
    public SearchViewsDialog(Frame owner, boolean modal, MessageColumnModel columns, FilterType type,
            String folderSelector, GroupFolderData[] folders, FolderTreeNode folderTree, MailboxController controller,
            AppContext app) {
        super(owner, modal);
        this.owner = owner;
        this.columns = columns;
        this.type = type;
        this.folders = folders;
        this.folderTree = folderTree;
        this.controller = controller;
        this.app = app;
        setTitle(LocaleUtils.getString("Resources/LocaleInfo", "Search_Folders"));
        list.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected,
                    boolean focus) {
                return super.getListCellRendererComponent(l, ((MessageFilter) value).name, index, selected, focus);
            }
        });
        reload();
        List<Integer> preselected = new ArrayList<>();
        for (int i = 0; i < model.size(); i++) {
            if (folderSelector != null && folderSelector.equals(model.get(i).shortcut)) {
                preselected.add(i);
            }
        }
        list.setSelectedIndices(preselected.stream().mapToInt(Integer::intValue).toArray());
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(320, 260));
        scroll.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        getContentPane().add(scroll, BorderLayout.CENTER);

        JButton edit = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Edit"));
        edit.addActionListener(e -> editSelected());
        JButton delete = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Delete"));
        delete.addActionListener(e -> deleteSelected());
        JButton close = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Close"));
        close.addActionListener(e -> closeDialog());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 10, 10));
        buttons.add(edit);
        buttons.add(delete);
        buttons.add(close);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    private void reload() {
        model.clear();
        for (MessageFilter filter : app.getUserPreferenceData().getFilters(type)) {
            model.addElement(filter);
        }
    }

    private void editSelected() {
        MessageFilter selected = list.getSelectedValue();
        if (selected == null) {
            return;
        }
        SearchFolderDialog dialog = new SearchFolderDialog(owner, false, selected, columns, folders,
                folderTree, controller, app);
        dialog.showDialog(this, () -> {
            app.getUserPreferenceData().filtersChanged();
            reload();
        }, true);
    }

    private void deleteSelected() {
        List<MessageFilter> selected = list.getSelectedValuesList();
        if (selected.isEmpty()) {
            return;
        }
        FilterPreferencePanel.loadFilterList(new ArrayList(0), new ArrayList(selected), app, controller);
        for (MessageFilter filter : selected) {
            model.removeElement(filter);
        }
    }

    /** Shows the dialog over parent. */
    public void open(Component parent, boolean resizable) {
        showDialog(parent, null, true);
    }
}
