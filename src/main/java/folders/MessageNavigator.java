/*
 * The dialog that adds or edits one of the user's folders: its name and the folder it lies in (one
 * of the user's folders of the module, or none). OK stores the folder with saveFolder (subclasses
 * add the server side of their folders, app.messenger.ImapFolderEditDialog) and tells the refresher
 * that the folders changed. A module's default folder (readOnly) keeps its place.
 */
package folders;

import com.uvc.AppContext;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.GroupFolderData;
import com.uvc.ui.AppDialog;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import common.groups.GroupPermissionQuery;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class MessageNavigator extends AppDialog {

    protected final GroupFolderData folder;
    protected GroupFolderData parentFolder;
    protected final AppContext application;
    private final boolean isNew;
    private final RefreshScreenInterface refresher;
    private final JTextField nameField = new JTextField(24);
    private final JComboBox<Object> parentBox = new JComboBox<>();

    /**
     * folder null: a new folder of userCode under parentFolder. folders: the folders it may be put in.
     * readOnly: a default folder, whose place does not change; enabled: the fields can be edited.
     */
    public MessageNavigator(Frame owner, boolean modal, GroupFolderData folder, boolean readOnly, int userCode,
                            GroupFolderData.RecordType recordType, GroupFolderData parentFolder, List folders,
                            boolean enabled, int folderType, RefreshScreenInterface refresher, AppContext app) {
        super(owner, modal);
        this.isNew = folder == null;
        this.folder = folder != null ? folder
                : new GroupFolderData(0, userCode, 0, "", parentFolder == null ? 0 : parentFolder.getFolderCode(),
                        recordType);
        this.parentFolder = parentFolder;
        this.application = app;
        this.refresher = refresher;
        setTitle(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", isNew ? "New_Folder" : "Edit_Folder"));

        nameField.setText(this.folder.getDescription());
        nameField.setEnabled(enabled);
        parentBox.addItem(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "None"));
        if (folders != null) {
            for (Object o : folders) {
                if (o instanceof GroupFolderData && !o.equals(this.folder)) {
                    parentBox.addItem(o);
                }
            }
        }
        if (parentFolder != null) {
            parentBox.setSelectedItem(parentFolder);
        }
        parentBox.setEnabled(enabled && !readOnly);

        JPanel fields = new JPanel(new GridLayout(2, 2, 6, 6));
        fields.setBorder(new EmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Name:")));
        fields.add(nameField);
        fields.add(new JLabel(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Folder:")));
        fields.add(parentBox);

        JButton ok = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "OK"));
        ok.setEnabled(enabled);
        ok.addActionListener(e -> accept());
        JButton cancel = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Cancel"));
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        setCloseOnEscape(true);
        pack();
    }

    private void accept() {
        String name = nameField.getText().trim();
        if (name.isEmpty()) {
            nameField.requestFocus();
            return;
        }
        Object selected = parentBox.getSelectedItem();
        parentFolder = selected instanceof GroupFolderData ? (GroupFolderData) selected : null;
        folder.setDescription(name);
        folder.setParentCode(parentFolder == null ? 0 : parentFolder.getFolderCode());
        boolean saved;
        try {
            saved = saveFolder(isNew);
        } catch (Throwable t) {
            UVCLogger.log(t, null, false);
            return;
        }
        if (!saved) {
            JOptionPane.showMessageDialog(this, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Add/Update_Failed"),
                    LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (refresher != null) {
            refresher.refreshScreen(RefreshScreenInterface.RefreshType.UPDATEPREFFOLDERS, folder);
        }
        dispose();
    }

    /** Stores the folder; false when that failed. */
    protected boolean saveFolder(boolean isNew) {
        return shared.store.FolderStore.saveFolder(application.getGlobalPool(), folder, isNew, false);
    }

    /** Shows the dialog over the component (wait: the call returns when it closes). */
    public void show(Component over, boolean wait) {
        if (wait) {
            setModal(true);
        }
        setLocationRelativeTo(over);
        setVisible(true);
    }
}
