/*
 * Lets the user tick folders of one module type to add to a GroupPermissionsPanel. Choosing a
 * module in the combo box fires actionPerformed, which rebuilds the checkbox list from the
 * preference data: the default folder for userCode first, then the sorted group folders owned by
 * userCode, skipping any with no permission or already held by the panel. confirm hands the ticked
 * items to the panel and closes the dialog.
 */
package app.contacts;

import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.style.ScrollPaneStyler;
import com.uvc.gui.BaseDialog;
import com.uvc.gui.HeaderDecorator;
import com.uvc.gui.ListComboBoxModel;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.dialogs.ButtonPanel;
import com.uvc.gui.list.CheckBoxList;
import com.uvc.gui.model.ListItem;
import com.uvc.ui.icons.IconLoader;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import resources.BundleLoader;

public class ShareFolderDialog extends BaseDialog implements ActionListener {
    private final ResourceBundle resources;
    /**
     * Receives the confirmed folders and is also consulted so that folders it already holds are
     * not offered again.
     */
    private final GroupPermissionsPanel filter;
    private final UserPreferenceDataInterface preferences;
    private final int userCode;
    private JComboBox moduleTypeBox;
    private JLabel moduleTypeLabel;
    /**
     * Created as a CheckBoxList, which the casts in refreshFolderList and confirm rely on.
     */
    private JList folderList;
    private JPanel topPanel;
    private JPanel centerPanel;
    private JScrollPane scrollPane;

    /**
     * Order matters here: resources must be loaded before initComponents reads it, and
     * refreshFolderList runs only after filter, preferences, userCode and the combo model are set,
     * since it reads all of them.
     */
    public ShareFolderDialog(Dialog owner, boolean modal, int userCode, UserPreferenceDataInterface preferences, GroupPermissionsPanel filter) {
        super(owner, modal);
        this.resources = BundleLoader.getBundle("Resources/LocaleInfo");
        this.initComponents();
        this.filter = filter;
        this.preferences = preferences;
        this.userCode = userCode;
        ScrollPaneStyler.apply(this.scrollPane, true, false, true, false, null, 160);
        (new HeaderDecorator(false, null, LocaleUtils.getString("Resources/LocaleInfo", "Folders"))).apply(this.scrollPane);
        // The entries come from the ModuleNameText values, and their order must match the index
        // mapping in refreshFolderList.
        ListComboBoxModel model = new ListComboBoxModel(BundleLoader.getValues("ModuleNameText"), true);
        this.moduleTypeBox.setModel(model);
        this.moduleTypeBox.setActionCommand("SelectAction");
        this.moduleTypeBox.addActionListener(this);
        // Overrides the label text set in initComponents, adding a trailing colon.
        this.moduleTypeLabel.setText(this.resources.getString("Module_Type") + ':');
        this.setTitle(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "AddFolderShareTitle"));
        this.getContentPane().add(new ButtonPanel(this, false), "South");
        this.refreshFolderList();
        PopupMenuUtils.install(this, true, true);
    }

    private void refreshFolderList() {
        // The icon map is rebuilt on each call and only the entry for the chosen type is read, so
        // every row shares one icon.
        HashMap icons = new HashMap();
        icons.put(RecordType.CALENDAR, IconLoader.getIcon("CalendarFullAccess"));
        icons.put(RecordType.TASK, IconLoader.getIcon("TaskFullAccess"));
        icons.put(RecordType.PROJECT, IconLoader.getIcon("ProjectFullAccess"));
        icons.put(RecordType.CONTACT, new ImageIcon(this.getClass().getResource("/Icons/AddressBook16.png")));
        icons.put(RecordType.NOTE, new ImageIcon(this.getClass().getResource("/Icons/Note16.png")));
        icons.put(RecordType.INBOX, IconLoader.getIcon("Messenger/SendMessage16"));
        icons.put(RecordType.FILESTORE, IconLoader.getIcon("FileStore16"));
        // Combo indexes 1 to 6 map to types; index 0 and any other value, including -1 when
        // nothing is selected, fall back to CALENDAR. For example, index 4 lists PROJECT folders.
        RecordType type = RecordType.CALENDAR;
        if (this.moduleTypeBox.getSelectedIndex() == 1) {
            type = RecordType.TASK;
        } else if (this.moduleTypeBox.getSelectedIndex() == 2) {
            type = RecordType.CONTACT;
        } else if (this.moduleTypeBox.getSelectedIndex() == 3) {
            type = RecordType.NOTE;
        } else if (this.moduleTypeBox.getSelectedIndex() == 4) {
            type = RecordType.PROJECT;
        } else if (this.moduleTypeBox.getSelectedIndex() == 5) {
            type = RecordType.INBOX;
        } else if (this.moduleTypeBox.getSelectedIndex() == 6) {
            type = RecordType.FILESTORE;
        }

        ArrayList items = new ArrayList();
        // File stores get no default folder entry. For other types the default folder heads the
        // list, ahead of the sorted folders, when its permission type is positive and the panel
        // lacks it.
        if (type != RecordType.FILESTORE) {
            GroupFolderData defaultFolder = this.preferences.getDefaultFolder(type, this.userCode, 0);
            if (defaultFolder.getPermissionType() > 0 && !this.filter.containsFolder(defaultFolder)) {
                items.add(new ListItem(defaultFolder.toString(), defaultFolder, (ImageIcon)icons.get(type)));
            }
        }

        GroupFolderData[] folders = this.preferences.getGroupFolderData(type, false);
        // Sorts the array in place by GroupFolderData's natural ordering.
        Arrays.sort(folders);
        GroupFolderData[] folderArray = folders;
        int count = folders.length;

        for(int index = 0; index < count; ++index) {
            GroupFolderData folder = folderArray[index];
            // Folders owned by another user code, with a permission type of 0 or less, or already
            // in the panel are left out; each kept folder is listed as a new GroupFolderData built
            // from it.
            if (folder.getUserCode() == this.userCode && folder.getPermissionType() > 0 && !this.filter.containsFolder(folder)) {
                GroupFolderData copy = new GroupFolderData(folder);
                items.add(new ListItem(copy.toString(), copy, (ImageIcon)icons.get(type)));
            }
        }

        ((CheckBoxList)this.folderList).setItems(items);
        SwingPluggableExtensions.refreshList(this.folderList);
    }

    private void initComponents() {
        this.topPanel = new JPanel();
        this.moduleTypeLabel = new JLabel();
        this.moduleTypeBox = new JComboBox();
        this.centerPanel = new JPanel();
        this.scrollPane = new JScrollPane();
        this.folderList = new CheckBoxList(false);
        // 0 is WindowConstants.DO_NOTHING_ON_CLOSE, so the close button alone does not dismiss the
        // dialog.
        this.setDefaultCloseOperation(0);
        // Alignment 3 is FlowLayout.LEADING, with a 5 pixel horizontal gap and a 10 pixel vertical
        // gap.
        this.topPanel.setLayout(new FlowLayout(3, 5, 10));
        this.moduleTypeLabel.setText(this.resources.getString("Module_Type"));
        this.topPanel.add(this.moduleTypeLabel);
        this.topPanel.add(this.moduleTypeBox);
        this.getContentPane().add(this.topPanel, "First");
        this.centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        this.centerPanel.setLayout(new BorderLayout());
        this.scrollPane.setPreferredSize(new Dimension(500, 300));
        this.scrollPane.setViewportView(this.folderList);
        this.centerPanel.add(this.scrollPane, "Center");
        this.getContentPane().add(this.centerPanel, "Center");
        this.pack();
    }

    /**
     * Shows the waiting state, passes the ticked items to the panel only when at least one is
     * ticked, then closes the dialog and returns true in every case.
     */
    public boolean confirm() {
        this.setWaiting(true);
        ListItem[] selected = ((CheckBoxList)this.folderList).getSelectedItems();
        if (selected.length > 0) {
            this.filter.addGroupFolders(selected);
        }

        this.closeDialog();
        return true;
    }

    /**
     * The combo box is registered with this listener, so picking another module rebuilds the list;
     * the event's command is not checked.
     */
    public void actionPerformed(ActionEvent event) {
        this.refreshFolderList();
    }
}
