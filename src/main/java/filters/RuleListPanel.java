// The conditions of a rule (a filter, a search view): whether all or any must hold, and a table of
// conditions (field, comparison, value) that New and Delete add to and take from. The field
// model (a BaseColumnModel) says which fields there are and edits the cells. The conditions are
// edited on a copy; applyChanges puts them into the rule (taken-out saved ones go to removedRules).
package filters;

import common.BaseColumnModel;
import common.ColumnInfo;

import model.FilterRule;

import com.uvc.AppContext;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

public class RuleListPanel extends JPanel {

    private static final String BUNDLE = "Resources/Messenger/LocaleInfo";
    private final MessageFilter filter;
    private final BaseColumnModel columnModel;
    private final AppContext application;
    private final List<FilterRule> rules = new ArrayList<>();
    private final List<FilterRule> removed = new ArrayList<>();
    private final RulesModel tableModel = new RulesModel();
    private final JTable table;
    private final JRadioButton allButton;
    private final JRadioButton anyButton;
    private final JButton deleteButton;
    private boolean changed;

    /**
     * header (may be null) stands above the conditions, side (may be null) at their right end,
     * for example the buttons of a search view.
     */
    public RuleListPanel(MessageFilter filter, BaseColumnModel columnModel, JComponent header, JComponent side,
                         AppContext application) {
        super(new BorderLayout(6, 6));
        this.filter = filter;
        this.columnModel = columnModel;
        this.application = application;
        for (Object rule : filter.rules) {
            FilterRule r = (FilterRule) rule;
            rules.add(new FilterRule(r.id, r.filterId, r.field, r.secondValue, r.condition, r.value));
        }

        allButton = new JRadioButton(LocaleUtils.getString(BUNDLE, "Match_all_of_the_following"), !filter.isMatchAny());
        anyButton = new JRadioButton(LocaleUtils.getString(BUNDLE, "Match_any_of_the_following"), filter.isMatchAny());
        ButtonGroup group = new ButtonGroup();
        group.add(allButton);
        group.add(anyButton);
        allButton.addActionListener(e -> changed = true);
        anyButton.addActionListener(e -> changed = true);
        JPanel top = new JPanel(new BorderLayout());
        if (header != null) {
            top.add(header, BorderLayout.NORTH);
        }
        JPanel match = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 0));
        match.add(allButton);
        match.add(anyButton);
        top.add(match, BorderLayout.CENTER);
        add(top, BorderLayout.NORTH);

        table = new JTable(tableModel) {
            @Override
            public TableCellEditor getCellEditor(int row, int column) {
                return RuleListPanel.this.columnModel.getCellEditor(rules.get(row), column);
            }

            @Override
            public Component prepareEditor(TableCellEditor editor, int row, int column) {
                return RuleListPanel.this.columnModel.getEditorComponent(rules.get(row), column);
            }
        };
        table.setRowHeight(table.getRowHeight() + 6);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new java.awt.Dimension(400, 120));
        add(scroll, BorderLayout.CENTER);

        JButton newButton = new JButton(LocaleUtils.getString(BUNDLE, "New_Condition"));
        deleteButton = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Delete"));
        newButton.addActionListener(e -> addRule());
        deleteButton.addActionListener(e -> deleteSelectedRule());
        deleteButton.setEnabled(false);
        table.getSelectionModel().addListSelectionListener(e -> deleteButton.setEnabled(table.getSelectedRow() >= 0));
        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 4));
        buttons.add(newButton);
        buttons.add(deleteButton);
        JPanel east = new JPanel(new BorderLayout(0, 6));
        east.add(buttons, BorderLayout.NORTH);
        if (side != null) {
            east.add(side, BorderLayout.SOUTH);
        }
        add(east, BorderLayout.EAST);
        setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        if (rules.isEmpty()) {
            addRule();
            changed = false;
        }
    }

    /** Adds a condition on the first field and starts editing its value. */
    public void addRule() {
        stopEditing();
        ColumnInfo[] columns = columnModel.getColumns();
        int field = columns.length > 0 ? columns[0].code : 0;
        rules.add(new FilterRule(0, filter.id, field, null, 0, ""));
        int row = rules.size() - 1;
        tableModel.fireTableRowsInserted(row, row);
        table.setRowSelectionInterval(row, row);
        changed = true;
    }

    /** Takes out the selected condition. */
    public void deleteSelectedRule() {
        int row = table.getSelectedRow();
        if (row < 0) {
            return;
        }
        if (table.isEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
        FilterRule rule = rules.remove(row);
        if (rule.id != 0) {
            removed.add(rule);
        }
        tableModel.fireTableRowsDeleted(row, row);
        changed = true;
    }

    private void stopEditing() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }

    /** The conditions as edited (a copy until applyChanges). */
    public List<FilterRule> getRules() {
        stopEditing();
        return new ArrayList<>(rules);
    }

    /** Whether the conditions or the match mode differ from the rule's. */
    public boolean hasChanges() {
        stopEditing();
        return changed || (anyButton.isSelected() != filter.isMatchAny());
    }

    /** With commit, puts the edited conditions and match mode into the rule. */
    public boolean applyChanges(boolean commit) {
        stopEditing();
        if (commit) {
            // a mode other than all/any (a new search folder's 3, which takes no actions) stays while all is kept
            if (anyButton.isSelected() != filter.isMatchAny()) {
                filter.matchMode = anyButton.isSelected() ? 1 : 0;
            }
            filter.rules = new ArrayList(rules);
            if (filter.removedRules == null) {
                filter.removedRules = new ArrayList();
            }
            filter.removedRules.addAll(removed);
            removed.clear();
            if (changed) {
                filter.dirty = true;
            }
            changed = false;
        }
        return true;
    }

    public JTable getTable() {
        return table;
    }

    public AppContext getApplication() {
        return application;
    }

    /** The table of conditions: field, comparison, value. */
    private final class RulesModel extends AbstractTableModel {
        private final String[] names = {
            LocaleUtils.getString(BUNDLE, "Field"), LocaleUtils.getString(BUNDLE, "Condition"), LocaleUtils.getString(BUNDLE, "Value")};

        public int getRowCount() {
            return rules.size();
        }

        public int getColumnCount() {
            return 3;
        }

        public String getColumnName(int column) {
            return names[column];
        }

        public Object getValueAt(int row, int column) {
            return columnModel.getCellValue(rules.get(row), column);
        }

        public boolean isCellEditable(int row, int column) {
            return columnModel.isEditableColumn(rules.get(row), column);
        }

        public void setValueAt(Object value, int row, int column) {
            FilterRule rule = rules.get(row);
            boolean done;
            if (column == 0) {
                done = columnModel.setValue(rule, value);
            } else if (column == 1) {
                String[] conditions = columnModel.getConditions(rule);
                int index = java.util.Arrays.asList(conditions).indexOf(value);
                done = columnModel.setCondition(rule, index);
            } else {
                done = columnModel.applyEditorValue(rule, value);
            }
            if (done) {
                changed = true;
                fireTableRowsUpdated(row, row);
            }
        }
    }
}
