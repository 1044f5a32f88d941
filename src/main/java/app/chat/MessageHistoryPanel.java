/*
 * Shows a contact's archived chat history as a table, with the chosen row's messages in a text
 * pane beside it. Slow work runs on the context thread pool: loadHistory queues a HistoryLoadTask
 * that refills the table model, a settled selection queues a HistoryDetailTask for that row, and a
 * confirmed delete queues a HistoryDeleter. Each of these paths first sets the wait cursor, and
 * HistoryLoadTask and HistoryDetailTask clear it in their Swing update. A popup menu tags rows,
 * either all of them or the selected ones. The header's sort and column settings are loaded from
 * the remote preference store and saved again when the panel closes.
 */
package app.chat;

import client.MenuHost;
import client.session.ClientSession;
import client.widgets.CustomScrollPane;

import com.uvc.data.UserInfoData;
import com.uvc.module.AbstractDetailPanel;
import com.uvc.printing.PrintHelper;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.style.ScrollPaneStyler;
import com.uvc.ui.ActionMenuItem;
import com.uvc.ui.ContextPopupMenu;
import com.uvc.ui.DialogContent;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.ComboModel;
import com.uvc.ui.HistoryTable;
import com.uvc.ui.HistoryTableHeader;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.gui.PrintableEditor;
import com.uvc.ui.SearchField;
import com.uvc.ui.SplitPanel;
import com.uvc.ui.WarningLabel;
import com.uvc.gui.LabelStyle;
import com.uvc.ui.WidthComboBox;
import com.uvc.ui.layout.WrapLayout;
import com.uvc.ui.dialogs.BannerPanel;
import com.uvc.utils.LocaleUtils;

import common.UserPreferences;

import resources.BundleLoader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The panel is its own listener for buttons, menu items, the user combo, table presses and row
 * selection. actionPerformed routes each event by its command string.
 */
public class MessageHistoryPanel
    extends AbstractDetailPanel
    implements DialogContent, ActionListener, MouseListener, ListSelectionListener {
    /**
     * Session used by HistoryDetailTask for its remote procedure call and passed to the renderer
     * when messages are drawn.
     */
    final ClientSession pool;
    /**
     * Starts as a blank entry with user code 0, so it is not null before a combo entry is chosen.
     */
    UserInfoData selectedUser;
    final com.uvc.AppContext context;
    HistoryTable table;
    /**
     * Package-private so the background tasks can reach the model to load rows and set them.
     */
    HistoryTableModel tableModel;
    private HistoryTableHeader header;
    /**
     * Full contact list from the messenger module. It fills the user combo and is passed to the
     * renderer for sender name lookup.
     */
    UserInfoData[] users;
    /**
     * Keeps window placement and menu attachment to the first initialize call.
     */
    private boolean initialized;
    final ResourceBundle resources;
    private JButton closeButton;
    private JButton deleteAllButton;
    private JComboBox userCombo;
    private JLabel fromToLabel;
    private JLabel warningLabel;
    private JPanel centerPanel;
    private JScrollPane textScroll;
    private JPanel buttonPanel;
    private JPanel topPanel;
    private JPopupMenu popupMenu;
    private JScrollPane tableScroll;
    private JPanel filterPanel;
    private JTextField filterField;
    private JSplitPane splitPane;
    private JMenuItem tagAllItem;
    private JMenuItem tagSelectedItem;
    /**
     * Package-private so HistoryDetailTask can clear it before drawing a row.
     */
    JTextPane textPane;
    private JMenuItem untagAllItem;
    private JMenuItem untagSelectedItem;
    ChatTextRenderer textRenderer;
    final UserPreferences preferences;

    /**
     * con, userCode and address choose which contact is preselected in the combo.
     */
    public MessageHistoryPanel(int con, int userCode, String address, com.uvc.AppContext appContext) {
        selectedUser = new UserInfoData(0, 0, "", "", "", "", 0, "", 0, 0);
        initialized = false;

        // Loaded first because buildComponents reads button and label texts from this bundle.
        resources = BundleLoader.load("Resources/Messenger/LocaleInfo");

        context = appContext;
        preferences = (UserPreferences) context.getUserPreferenceData();
        pool = (ClientSession) context.getGlobalPool();

        // Runs last, because setupView reads resources, preferences, pool and context.
        setupView(con, userCode, address);
    }

    private void setupView(int con, int userCode, String address) {
        tableModel = new HistoryTableModel(this);
        // Widgets must exist before the layout, editor kit and scroll styling below touch them.
        buildComponents();
        filterPanel.setLayout(new WrapLayout(3, 10, 10));

        textPane.setEditorKit(new BubbleEditorKit());

        ScrollPaneStyler.apply(tableScroll, true, false, true, false, null, 480);
        ScrollPaneStyler.apply(textScroll, true, false, true, false, null, 480);

        closeButton.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Close"));
        table = new HistoryTable();

        users = context.getMessengerModule().getUserInfoData(MessengerModuleInterface.UserInfoType.ALLLIST);
        userCombo.setModel(new ComboModel(users, true));

        // The first entry that matches wins. Example: with con 0 and userCode 42, the first entry
        // with user code 42 is chosen. With any other con only an equal address can match, and if
        // nothing matches, selectedUser stays the blank entry.
        for (int i = 0; i < userCombo.getItemCount(); ++i) {
            UserInfoData userInfo = (UserInfoData) userCombo.getItemAt(i);

            if ((con == 0 && userInfo.getUserCode() == userCode) || (address != null && address.equals(userInfo.getUVAddress()))) {
                selectedUser = userInfo;
                // No UserComboAction fires here, because the panel is added as the combo's
                // listener only further down. The single initial load is therefore the loadHistory
                // call at the end of this method.
                userCombo.setSelectedIndex(i);

                break;
            }
        }

        // Columns come from the model's column list through the custom header, not from automatic
        // creation.
        table.setAutoCreateColumnsFromModel(false);
        table.setModel(tableModel);
        // Example: a 12-point table font gives rows 20 pixels high.
        table.setRowHeight(table.getFont().getSize() + 8);
        header = new HistoryTableHeader(tableModel.columns);
        table.setTableHeader(header);
        // Saved column settings are read under a fixed key; componentClosing writes them back
        // through saveSettings.
        header.loadSettings(preferences.getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE), "MessageHistoryColumns2");

        // If no saved sort column is present, sorting falls back to column 1.
        if (header.getSortColumn() == -1) {
            header.setSortColumn(1, false);
        }

        tableScroll.setViewportView(table);
        table.getSelectionModel().addListSelectionListener(this);
        table.addMouseListener(this);

        tagAllItem.setText(resources.getString("Tag_All"));
        tagSelectedItem.setText(resources.getString("Tag_Selected"));
        untagAllItem.setText(resources.getString("Untag_All"));
        untagSelectedItem.setText(resources.getString("Untag_Selected"));

        // actionPerformed compares these commands with ==. That matches because both sides are the
        // same string literals, which Java interns.
        tagAllItem.setActionCommand("TagAllAction");
        untagAllItem.setActionCommand("UntagAllAction");
        tagSelectedItem.setActionCommand("TagSelectedAction");
        untagSelectedItem.setActionCommand("UntagSelectedAction");
        deleteAllButton.setActionCommand("DeleteAllAction");
        closeButton.setActionCommand("CloseAction");
        userCombo.setActionCommand("UserComboAction");

        tagAllItem.addActionListener(this);
        untagAllItem.addActionListener(this);
        tagSelectedItem.addActionListener(this);
        untagSelectedItem.addActionListener(this);
        deleteAllButton.addActionListener(this);
        closeButton.addActionListener(this);
        userCombo.addActionListener(this);

        // Built after the editor kit is set, so its styles apply to the pane as configured.
        textRenderer = new ChatTextRenderer(textPane, preferences);
        textRenderer.applyStyles();
        add(new BannerPanel(null, resources.getString("You_can_view_archived_messages_for_this_contact"), null), "North");

        // Each load in this panel passes true and 0; only the filter text differs between calls.
        loadHistory(true, 0, "");
    }

    private void printHistory() {
        PrintHelper.print(new PrintHelper(textPane, false));
    }

    /**
     * super.initialize runs on every call; only the steps after the flag check are limited to the
     * first call.
     */
    public void initialize(Window window, Object data) {
        super.initialize(window, data);

        if (initialized) {
            return;
        }

        initialized = true;
        parentInterface.setupWindowLocation(true, 0);

        // Menus are attached only when the context is not sandbox restricted and the host window
        // is a MenuHost.
        if (!context.isSandboxRestricted() && (parentInterface instanceof MenuHost)) {
            ((MenuHost) parentInterface).attachMenus(context.getMenuBuilder(), false, false);
        }

    }

    public String getTitle() {
        return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "MessageHistoryDialog.Form.title");
    }

    /**
     * The popup menu is not a child of this panel, so it gets the orientation explicitly, and so
     * does the table header.
     */
    public void applyComponentOrientation(ComponentOrientation orientation) {
        super.applyComponentOrientation(orientation);
        header.applyComponentOrientation(orientation);
        popupMenu.applyComponentOrientation(orientation);
    }

    /**
     * Lays out the buttons at the bottom. The centre holds the user combo and search field, a
     * warning line, and a split pane with the table on the left and the message pane on the right.
     */
    private void buildComponents() {
        popupMenu = new ContextPopupMenu();
        tagAllItem = new ActionMenuItem();
        tagSelectedItem = new ActionMenuItem();
        untagAllItem = new ActionMenuItem();
        untagSelectedItem = new ActionMenuItem();
        buttonPanel = new JPanel();
        deleteAllButton = new JButton();
        closeButton = new JButton();
        topPanel = new JPanel();
        filterPanel = new JPanel();
        fromToLabel = new JLabel();
        userCombo = new WidthComboBox(200);
        filterField = SearchField.create(this, null);
        warningLabel = new WarningLabel(LabelStyle.WARNING);
        centerPanel = new JPanel();
        splitPane = new SplitPanel(3, false);
        tableScroll = new JScrollPane();
        textScroll = new CustomScrollPane();
        textPane = new PrintableEditor();

        popupMenu.add(tagAllItem);
        popupMenu.add(tagSelectedItem);
        popupMenu.add(untagAllItem);
        popupMenu.add(untagSelectedItem);
        setLayout(new BorderLayout());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Alignment 2 is FlowLayout.RIGHT, so Delete and Close sit at the right edge.
        buttonPanel.setLayout(new FlowLayout(2));
        deleteAllButton.setText(resources.getString("Delete_All_Tagged"));
        buttonPanel.add(deleteAllButton);
        buttonPanel.add(closeButton);
        add(buttonPanel, "South");
        topPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
        topPanel.setLayout(new BorderLayout());
        fromToLabel.setText(resources.getString("From/To:"));
        filterPanel.add(fromToLabel);
        filterPanel.add(userCombo);
        filterPanel.add(filterField);
        topPanel.add(filterPanel, "North");
        warningLabel.setText(resources.getString("ChatLineHistoryDelayedWarning"));
        warningLabel.setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));
        topPanel.add(warningLabel, "South");
        centerPanel.setLayout(new BorderLayout());
        splitPane.setDividerLocation(250);
        splitPane.setContinuousLayout(true);
        // Popup clicks on the scroll pane outside the table reach the menu through
        // PopupMouseAdapter. Clicks on the table itself go through this panel's own mouse methods.
        tableScroll.addMouseListener(new PopupMouseAdapter(this));
        splitPane.setLeftComponent(tableScroll);
        // 31 is HORIZONTAL_SCROLLBAR_NEVER and 22 is VERTICAL_SCROLLBAR_ALWAYS, so the message
        // pane never scrolls sideways.
        textScroll.setHorizontalScrollBarPolicy(31);
        textScroll.setVerticalScrollBarPolicy(22);
        textScroll.setViewportBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        textScroll.setPreferredSize(new Dimension(50, 100));
        textPane.setEditable(false);
        textScroll.setViewportView(textPane);
        splitPane.setRightComponent(textScroll);
        centerPanel.add(splitPane, "Center");
        topPanel.add(centerPanel, "Center");
        add(topPanel, "Center");
    }

    /**
     * Any command not listed below is ignored.
     */
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();

        if (command == "QuickFindAction`") {
            onQuickFind(event);
        }
        else if (command == "TagAllAction") {
            setAllTagged(true);
        }
        else if (command == "UntagAllAction") {
            setAllTagged(false);
        }
        else if (command == "TagSelectedAction") {
            setTagged(true);
        }
        else if (command == "UntagSelectedAction") {
            setTagged(false);
        }
        else if (command == "DeleteAllAction") {
            onDeleteAll(event);
        }
        else if (command == "CloseAction") {
            onClose(event);
        }
        else if (command == "UserComboAction") {
            onUserChanged(event);
        }
    }

    /**
     * Cursor type 3 is WAIT_CURSOR. It stays until HistoryLoadTask's Swing update resets it.
     */
    private void loadHistory(boolean tagged, int rowIndex, String filter) {
        setCursor(Cursor.getPredefinedCursor(3));
        context.getThreadPool().invokeInBackground(new HistoryLoadTask(this, tagged, rowIndex, filter));
    }

    private void onUserChanged(ActionEvent event) {
        // getSelectedIndex is -1 when nothing is selected; in that case neither the user nor the
        // table changes.
        if (userCombo.getSelectedIndex() < 0) {
            return;
        }

        selectedUser = (UserInfoData) userCombo.getSelectedItem();
        // selectedUser is set before the load is queued. The current filter text is kept across
        // the contact switch.
        loadHistory(true, 0, filterField.getText());
    }

    private void onQuickFind(ActionEvent event) {
        loadHistory(true, 0, filterField.getText());
    }

    /**
     * Writes the shared Boolean into each selected row, then fires one data-changed event so the
     * whole table repaints.
     */
    private void setTagged(boolean tag) {
        Boolean value = tag ? Boolean.TRUE : Boolean.FALSE;
        int[] selectedRows = table.getSelectedRows();
        for (int i = 0; i < selectedRows.length; ++i) {
            tableModel.getRow(selectedRows[i]).tagged = value;
        }

        tableModel.fireTableDataChanged();
    }

    /**
     * Loops up to the table's row count and updates every row, then fires a single change event at
     * the end.
     */
    void setAllTagged(boolean tag) {
        Boolean value = tag ? Boolean.TRUE : Boolean.FALSE;

        for (int j = 0; j < table.getRowCount(); ++j) {
            tableModel.getRow(j).tagged = value;
        }

        tableModel.fireTableDataChanged();
    }

    /**
     * Both press and release forward here, because the popup trigger comes on press on some
     * platforms and on release on others.
     */
    private void showPopupMenu(MouseEvent event, Component component) {
        if (event.isPopupTrigger()) {
            Point point = event.getPoint();
            PopupMenuUtils.show(popupMenu, component, point);
        }
    }

    private void onClose(ActionEvent event) {
        closeDialog(false);
    }

    /**
     * The answer goes to onStateChanged, which starts deletion only for option 0.
     */
    private void onDeleteAll(ActionEvent event) {
        DialogUtils.showConfirm(this, resources.getString("Are_you_sure_you_want_to_delete_tagged_items_?"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 0, 3, 0, this::onStateChanged, true);
    }

    /**
     * With a host, the host closes the dialog. Standalone, componentClosing saves the header
     * settings and the window is hidden.
     */
    private void closeDialog(boolean cancelled) {
        if (parentInterface != null) {
            parentInterface.doClose(cancelled);
        }
        else if (componentClosing(cancelled)) {
            DialogUtils.getWindow(this).setVisible(false);
        }
    }

    public boolean doOk(boolean flag) {
        return true;
    }

    /**
     * Always allows closing, after the column layout is saved.
     */
    public boolean componentClosing(boolean cancelled) {
        header.saveSettings();

        return true;
    }

    public void componentShown() {
    }

    /**
     * Out-of-range targets do nothing. Example: with row 0 selected, previous targets -1 and is
     * ignored. With no selection, getSelectedRow is -1, so next selects row 0 and previous targets
     * -2.
     */
    private void scrollToRow(int row) {
        if (row < 0 || row >= table.getRowCount()) {
            return;
        }

        table.setRowSelectionInterval(row, row);

        // The first column's cell rectangle is enough to bring the whole row into view vertically.
        Rectangle rectangle = table.getCellRect(row, 0, false);

        if (rectangle != null) {
            table.scrollRectToVisible(rectangle);
        }

    }

    void selectPreviousRow() {
        scrollToRow(table.getSelectedRow() - 1);
    }

    void selectNextRow() {
        scrollToRow(table.getSelectedRow() + 1);
    }

    /**
     * Shows the wait cursor until HistoryDetailTask's Swing update resets it.
     */
    private void loadDetail(HistoryRow row) {
        setCursor(Cursor.getPredefinedCursor(3));
        context.getThreadPool().invokeInBackground(new HistoryDetailTask(this, row));
    }

    /**
     * Skips events while the selection is still adjusting, and skips an empty selection. Otherwise
     * it queues a detail fetch for the first selected row; a row whose text is already loaded
     * returns at once in the task.
     */
    public void valueChanged(ListSelectionEvent event) {
        if (event.getValueIsAdjusting()) {
            return;
        }

        int i = table.getSelectedRow();

        if (i == -1) {
            return;
        }

        HistoryRow historyRow = tableModel.getRow(i);
        loadDetail(historyRow);
    }

    /**
     * Only option 0 starts the delete; the state value is not read.
     */
    public void onStateChanged(int state, int option) {
        if (option != 0) {
            return;
        }

        setCursor(Cursor.getPredefinedCursor(3));
        context.getThreadPool().invokeInBackground(new HistoryDeleter(this));
    }

    public void mouseClicked(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    /**
     * Table clicks open the popup anchored on the table, at the click point.
     */
    public void mousePressed(MouseEvent event) {
        showPopupMenu(event, table);
    }

    public void mouseReleased(MouseEvent event) {
        showPopupMenu(event, table);
    }

    /**
     * Called by PopupMouseAdapter, so the popup is anchored on the scroll pane instead of the
     * table.
     */
    void handlePressPopup(MouseEvent event) {
        showPopupMenu(event, tableScroll);
    }

    void handleReleasePopup(MouseEvent event) {
        showPopupMenu(event, tableScroll);
    }
}
