// The editor of the user's mail categories (the preferences page "Categories"): the categories
// with their colours, New / Edit (name and colour) / Delete. save() keeps them in the user's
// preferences and writes those; the mail window shows the new categories when it refreshes.
package app.messenger;

import app.messenger.ui.EmailSyncManager;
import app.messenger.ui.MailboxController;

import com.uvc.AppContext;
import com.uvc.WaitObject;
import com.uvc.data.CategoryData;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class CategoryEditorPanel extends JPanel {

    private static final String BUNDLE = "Resources/Messenger/LocaleInfo";
    private final MailboxController mailbox;
    private final EmailSyncManager syncManager;
    private final AppContext application;
    private final DefaultListModel<CategoryData> model = new DefaultListModel<>();
    private final JList<CategoryData> list = new JList<>(model);
    private final JButton editButton;
    private final JButton deleteButton;
    private Window parentDialog;
    private boolean dirty;

    public CategoryEditorPanel(MailboxController mailbox, EmailSyncManager syncManager, AppContext application) {
        super(new BorderLayout(8, 0));
        this.mailbox = mailbox;
        this.syncManager = syncManager;
        this.application = application;
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        for (CategoryData c : application.getUserPreferenceData().getCategoryData(CategoryData.ViewType.INBOX)) {
            model.addElement(new CategoryData(c.code, c.name, c.color));
        }
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList l, Object value, int index, boolean selected, boolean focus) {
                super.getListCellRendererComponent(l, value, index, selected, focus);
                CategoryData c = (CategoryData) value;
                setText(c.name);
                setIcon(CategoryData.getIcon(new CategoryData[] {c}, 20));
                return this;
            }
        });
        add(new JScrollPane(list), BorderLayout.CENTER);
        JButton newButton = new JButton(LocaleUtils.getString(BUNDLE, "New_Category"));
        editButton = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Edit"));
        deleteButton = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Delete"));
        newButton.addActionListener(e -> edit(null));
        editButton.addActionListener(e -> edit(list.getSelectedValue()));
        deleteButton.addActionListener(e -> delete());
        editButton.setEnabled(false);
        deleteButton.setEnabled(false);
        list.addListSelectionListener(e -> {
            editButton.setEnabled(list.getSelectedIndex() >= 0);
            deleteButton.setEnabled(list.getSelectedIndex() >= 0);
        });
        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 5));
        buttons.add(newButton);
        buttons.add(editButton);
        buttons.add(deleteButton);
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        add(east, BorderLayout.EAST);
    }

    /** The window the page's dialogs belong to. */
    public void setParentDialog(Window parentDialog) {
        this.parentDialog = parentDialog;
    }

    private Component dialogParent() {
        return parentDialog != null ? parentDialog : this;
    }

    /** Asks for the name and colour of a new category (category null) or of the one given. */
    private void edit(CategoryData category) {
        String name = (String) JOptionPane.showInputDialog(dialogParent(), LocaleUtils.getString(BUNDLE, "Category_Name"),
                LocaleUtils.getString(BUNDLE, "Categories"), JOptionPane.PLAIN_MESSAGE, null, null,
                category == null ? "" : category.name);
        if (name == null || name.trim().isEmpty() || name.indexOf(',') >= 0) {
            return;
        }
        name = name.trim();
        for (int i = 0; i < model.size(); i++) {
            if (model.get(i) != category && model.get(i).name.equalsIgnoreCase(name)) {
                JOptionPane.showMessageDialog(dialogParent(), LocaleUtils.getString(BUNDLE, "Category_already_exists"));
                return;
            }
        }
        Color color = JColorChooser.showDialog(dialogParent(), LocaleUtils.getString(BUNDLE, "Category_Color"),
                category == null ? Color.blue : category.color);
        if (color == null) {
            color = category == null ? Color.gray : category.color;
        }
        if (category == null) {
            int code = 1;
            for (int i = 0; i < model.size(); i++) {
                code = Math.max(code, model.get(i).code + 1);
            }
            model.addElement(new CategoryData(code, name, color));
        } else {
            category.name = name;
            category.color = color;
            list.repaint();
        }
        dirty = true;
    }

    private void delete() {
        int index = list.getSelectedIndex();
        if (index >= 0) {
            model.remove(index);
            dirty = true;
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    /** With save, keeps the categories in the preferences and writes them; the latch is done when they are stored. */
    public WaitObject save(boolean save) {
        WaitObject done = new WaitObject();
        if (save && dirty) {
            CategoryData[] categories = new CategoryData[model.size()];
            model.copyInto(categories);
            application.getUserPreferenceData().setCategoryData(CategoryData.ViewType.INBOX, categories);
            application.savePreferences();
            dirty = false;
        }
        done.signal();
        return done;
    }
}
