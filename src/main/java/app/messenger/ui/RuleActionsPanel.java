/*
 * Edits the list of actions of one MessageFilter in a table with New and Delete buttons. The
 * constructor loads clones of the filter's actions and removed actions into the table model, so
 * edits reach the filter only when applyChanges(true) copies the model's lists back. Combo box and
 * click-to-edit cell editors are built here for the action and folder columns. findFolder() and
 * findMessage() turn a stored action value into a folder or template. Selection in the table
 * enables the Delete button.
 */
package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.data.GroupFolderData;
import com.uvc.ui.TableEditorComponent;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import resources.BundleLoader;
import model.ActionFilter;
import filters.MessageFilter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class RuleActionsPanel extends com.uvc.ui.SearchPanel implements ActionListener, ListSelectionListener {

    final RuleTable rulesTable;
    final RuleTableModel rulesModel;
    final com.uvc.gui.ComboBox actionCombo;
    final com.uvc.gui.ComboBox folderCombo;
    final DefaultCellEditor actionEditor;
    final DefaultCellEditor folderEditor;
    final DefaultCellEditor clickEditor;
    final MailboxController owner;
    final AppContext app;
    /**
     * Filter being edited; only the constructor and applyChanges() touch its action lists.
     */
    private final MessageFilter ruleSet;
    /**
     * Templates loaded on the first findMessage() call and reused after that.
     */
    List cachedMessages;
    /**
     * Initialized before the constructor body runs, so both actionNames and initComponents() can
     * use it.
     */
    private final ResourceBundle strings = BundleLoader.getBundle("Resources/Messenger/LocaleInfo");
    /**
     * Localized action labels shown in the action combo, 11 entries in fixed order.
     */
    final String[] actionNames;
    /**
     * Parallel to actionNames, one flag per action; only the entries for Copy and Reply with
     * Template are true.
     */
    final boolean[] actionNeedsTarget;

    public RuleActionsPanel(MessageFilter _ruleSet, MailboxController _owner, AppContext _app) {
        actionNames =
                (new String[]{
                        strings.getString("Move_Message_To_Folder"), strings.getString("Copy_Message_To_Folder"), strings.getString("Forward_Message"), strings.getString("Reply_with_Template"), strings.getString("Mark_as_Read"), strings.getString("Mark_as_Unread"), strings.getString("Delete_Message"),
                        strings.getString("Flag_for_Follow_up"), strings.getString("Apply_Category"), strings.getString("Mark_as_Junk"), strings.getString("Mark_as_Not_Junk")
                });
        actionNeedsTarget = (new boolean[]{false, true, false, true, false, false, false, false, false, false, false});
        initComponents();
        ruleSet = _ruleSet;
        owner = _owner;
        app = _app;
        rulesTable = new RuleTable(this);
        rulesModel = new RuleTableModel(this);
        // Made non-null before it is cloned below.
        if (ruleSet.removedActions == null)
            ruleSet.removedActions = new ArrayList();
        // The model works on copies, so deleting or adding rows leaves the filter unchanged until
        // it is committed.
        rulesModel.setRows((List) ruleSet.actions.clone());
        rulesModel.setDeletedRows((ArrayList) ruleSet.removedActions.clone());

        deleteButton.setAction(com.uvc.ui.ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Delete", "DeleteTaskAction", this));
        newButton.setAction(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "New_" + "Action", "NewTaskAction", this));
        rulesTable.setModel(rulesModel);
        actionCombo = new com.uvc.gui.ComboBox();
        // Twelve rows is enough to show all 11 actions without scrolling.
        actionCombo.setMaximumRowCount(12);
        actionCombo.setModel(new com.uvc.ui.ArrayComboBoxModel(actionNames, true));
        actionEditor = new DefaultCellEditor(actionCombo);

        folderCombo = new com.uvc.gui.ComboBox();
        folderCombo.setRenderer(new com.uvc.ui.tree.TreeListItemRenderer());

        folderEditor = new DefaultCellEditor(folderCombo);

        TableEditorComponent table = new TableEditorComponent(rulesTable);
        clickEditor = new DefaultCellEditor(table);
        // A single click starts editing in cells that use this editor.
        clickEditor.setClickCountToStart(1);

        com.uvc.style.ScrollPaneStyler.apply(tableScroll, true, true, true, true, null, 480);
        tableScroll.setViewportView(rulesTable);
        rulesTable.getSelectionModel().addListSelectionListener(this);
        // A filter with match mode 0 and no actions starts with one blank row to fill in.
        if (ruleSet.matchMode == 0 && ruleSet.actions.isEmpty()) {
            rulesModel.addRow();
        }
    }

    /**
     * Ends any edit in progress first so its value counts. It returns true as soon as a row has
     * action 0 or a non-empty value. It returns false when there are no rows or when each row has
     * a non-zero action with a null or empty value. Example: a single row (2, "") gives false;
     * adding a row (0, "") gives true.
     */
    public boolean hasValidActions() {
        if (rulesTable.isEditing())
            rulesTable.getCellEditor().stopCellEditing();
        Iterator ir = rulesModel.getRows().iterator();
        ActionFilter an;
        do {
            if (!ir.hasNext())
                break;
            if (!((an = (ActionFilter) ir.next()).action != 0 && (an.value == null || an.value.length() == 0)))
                return true;
        } while (true);
        return false;
    }


    /**
     * With commit false nothing changes; either way it returns true. Committing hands the model's
     * own lists to the filter.
     */
    public boolean applyChanges(boolean commit) {
        if (commit) {
            ruleSet.actions = (ArrayList) rulesModel.getRows();
            ruleSet.removedActions = rulesModel.getDeletedRows();
        }

        return true;
    }


    private void initComponents() {
        buttonPanel = new com.uvc.ui.SearchPanel();
        deleteButton = new com.uvc.ui.ToolbarAction();
        newButton = new com.uvc.ui.ToolbarAction();
        label = new JLabel();
        tableScroll = new com.uvc.widgets.StyledScrollPane();

        setLayout(new GridBagLayout());

        buttonPanel.setLayout(new GridLayout(1, 0, 5, 0));

        deleteButton.setIcon(new ImageIcon(getClass().getResource("/Icons/delete16.gif")));
        deleteButton.setEnabled(false);
        buttonPanel.add(deleteButton);

        buttonPanel.add(newButton);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        add(buttonPanel, gridBagConstraints);

        label.setText(strings.getString("Perform_these_actions:"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = GridBagConstraints.LAST_LINE_START;
        add(label, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        add(tableScroll, gridBagConstraints);


    }

    /**
     * Dispatches on the command strings given to the New and Delete actions in the constructor.
     */
    public void actionPerformed(ActionEvent evt) {
        String cmd = evt.getActionCommand();
        if (cmd == "NewTaskAction") {
            // The edit in progress is discarded, not saved, before a row is added.
            if (rulesTable.isEditing())
                rulesTable.getCellEditor().cancelCellEditing();
            rulesModel.addRow();
        } else if (cmd == "DeleteTaskAction") {
            deleteRule(evt);
        }
    }

    /**
     * Acts only on a selected row, and discards any edit before the row is removed from the model.
     */
    private void deleteRule(ActionEvent evt) {
        int selection = rulesTable.getSelectedRow();
        if (selection < 0)
            return;
        if (rulesTable.isEditing())
            rulesTable.getCellEditor().cancelCellEditing();
        ActionFilter rerow = rulesModel.getRow(selection);
        rulesModel.removeRow(rerow);
    }

    /**
     * Events still adjusting are skipped, so the button state follows only the final selection.
     */
    public void valueChanged(ListSelectionEvent evt) {
        if (evt.getValueIsAdjusting())
            return;
        if (evt.getSource() == rulesTable.getSelectionModel()) {
            int selection = rulesTable.getSelectedRow();
            deleteButton.setEnabled(selection >= 0);
            return;
        }
    }

    /**
     * Parses a value of two tab-separated integers, with an empty or unparsable part giving 0. The
     * first is matched against the folder type and the second against the folder code, among
     * folder nodes owned by the current user. Example: "2\t15" finds the user's folder of type 2
     * with code 15. Returns null when none matches.
     */
    GroupFolderData findFolder(String targetFolder) {
        int userCode = 0;
        int folderCode = 0;
        if (targetFolder.length() > 0) {
            String values[] = StringUtils.split(targetFolder, '\t');
            userCode = NumberUtils.parseInt(values[0], 0);
            folderCode = NumberUtils.parseInt(values[1], 0);
        }

        for (Iterator ir = ((ArrayList) owner.getFolderNodes()).iterator(); ir.hasNext();) {
            FolderNode fn = (FolderNode) ir.next();
            if (fn.getData().getUserCode() == app.getGlobalPool().getUserIDCode() && fn.getData().getType() == userCode && fn.getData().getFolderCode() == folderCode)
                return fn.getData();
        }

        return null;
    }

    /**
     * Parses the code as an int, with 0 when unparsable, and returns the first cached template
     * whose DB code is equal to it, or null.
     */
    final MessageData findMessage(String code) {
        int mcode = NumberUtils.parseInt(code, 0);
        if (cachedMessages == null)
            cachedMessages = owner.getTemplates();
        MessageData msg;
        for (Iterator mr = cachedMessages.iterator(); mr.hasNext(); ) {
            msg = (MessageData) mr.next();
            if (msg.getDBCode() == mcode)
                return msg;
        }

        return null;
    }

    private JLabel label;
    private JScrollPane tableScroll;
    private JPanel buttonPanel;
    private JButton newButton;
    private JButton deleteButton;
}
