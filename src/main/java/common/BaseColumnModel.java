// What the rule editor (filters.RuleListPanel) needs to know about the fields a rule can test: the
// fields (getColumns), the comparisons each kind of field offers, how a rule's value shows, and
// the editors of the three cells of a rule (field, comparison, value). A subclass names the
// fields and may edit some values itself (with the shared combo box editorCombo / cellEditor).
//
// Comparisons: text 0 contains, 1 does not contain, 2 is, 3 is not, 4 starts with, 5 ends with
// (users add 6 is the user, 7 is not the user); numbers 0 is, 1 is not, 2 greater than, 3 less
// than; dates 0 on, 1 not on, 2 after, 3 before; choices 0 is, 1 is not.
package common;

import model.FilterRule;

import com.uvc.utils.LocaleUtils;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

public abstract class BaseColumnModel {

    private static final String BUNDLE = "Resources/Messenger/LocaleInfo";
    private static final String[] TEXT = {"contains", "does_not_contain", "is", "is_not", "starts_with", "ends_with"};
    private static final String[] USER = {"contains", "does_not_contain", "is", "is_not", "starts_with", "ends_with",
        "is_the_user", "is_not_the_user"};
    private static final String[] NUMBER = {"is", "is_not", "is_greater_than", "is_less_than"};
    private static final String[] DATE = {"is_on", "is_not_on", "is_after", "is_before"};
    private static final String[] SELECTION = {"is", "is_not"};
    private static final String[] YES_NO = {"Yes", "No"};

    /** The combo box a subclass edits special values with (made by createEditorCombo), and its cell editor. */
    protected JComboBox editorCombo;
    protected DefaultCellEditor cellEditor;
    private JComboBox fieldCombo;
    private JComboBox conditionCombo;
    private JComboBox selectionCombo;
    private JTextField textField;
    private DefaultCellEditor fieldEditor;
    private DefaultCellEditor conditionEditor;
    private DefaultCellEditor selectionEditor;
    private DefaultCellEditor textEditor;

    /** The fields a rule can test. */
    public abstract ColumnInfo[] getColumns();

    /** The field with code, or the first field when no field has it. */
    public ColumnInfo getColumn(int code) {
        ColumnInfo[] columns = getColumns();
        for (ColumnInfo column : columns) {
            if (column.code == code) {
                return column;
            }
        }
        return columns.length > 0 ? columns[0] : null;
    }

    private static String[] keysOf(ColumnType type) {
        switch (type) {
            case USER:
                return USER;
            case NUMBER:
                return NUMBER;
            case DATE:
                return DATE;
            case SELECTION:
                return SELECTION;
            default:
                return TEXT;
        }
    }

    /** The comparisons the rule's field offers, as shown. */
    public String[] getConditions(FilterRule rule) {
        ColumnInfo column = getColumn(rule.field);
        String[] keys = keysOf(column == null ? ColumnType.TEXT : column.type);
        String[] names = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            names[i] = LocaleUtils.getString(BUNDLE, keys[i]).replace('_', ' ');
        }
        return names;
    }

    /** The shown text of each cell: 0 the field, 1 the comparison, 2 the value. */
    public Object getCellValue(FilterRule rule, int column) {
        if (column == 0) {
            ColumnInfo info = getColumn(rule.field);
            return info == null ? "" : info.name;
        } else if (column == 1) {
            String[] conditions = getConditions(rule);
            return rule.condition >= 0 && rule.condition < conditions.length ? conditions[rule.condition] : "";
        }
        return getValueText(rule);
    }

    /** The rule's value as shown: a choice as Yes or No, else the value itself. */
    public String getValueText(FilterRule rule) {
        ColumnInfo column = getColumn(rule.field);
        if (column != null && column.type == ColumnType.SELECTION) {
            int index = rule.getIntValue();
            return LocaleUtils.getString("Resources/MainPackage/LocaleInfo", YES_NO[index == 1 ? 1 : 0]);
        }
        return rule.value == null ? "" : rule.value;
    }

    /**
     * Whether the comparison at index can take the place of the one at position: only within
     * the comparisons of the field, and not across the user ones (6 and up).
     */
    public boolean isEditableAt(FilterRule rule, int position, int index) {
        return index >= 0 && index < getConditions(rule).length && (index >= 6) == (position >= 6);
    }

    /** Whether the cell can be edited: the field and comparison always, the value unless the field is a yes/no choice. */
    public boolean isEditableColumn(FilterRule rule, int column) {
        return true;
    }

    /**
     * Makes the rule test the field value (a ColumnInfo): a new field starts with its first
     * comparison and no value. False when the field stays as it was.
     */
    public boolean setValue(FilterRule rule, Object value) {
        if (!(value instanceof ColumnInfo) || ((ColumnInfo) value).code == rule.field) {
            return false;
        }
        ColumnInfo column = (ColumnInfo) value;
        rule.field = column.code;
        rule.condition = 0;
        rule.value = column.type == ColumnType.SELECTION ? "0" : "";
        rule.dirty = true;
        return true;
    }

    /** Makes the rule use the comparison at index when isEditableAt allows it. */
    public boolean setCondition(FilterRule rule, int index) {
        if (index == rule.condition || !isEditableAt(rule, rule.condition, index)) {
            return false;
        }
        if ((index >= 6) != (rule.condition >= 6)) {
            rule.value = "";
        }
        rule.condition = index;
        rule.dirty = true;
        return true;
    }

    /** Takes the value the value editor holds into the rule (a choice as its index). */
    public boolean applyEditorValue(FilterRule rule, Object value) {
        ColumnInfo column = getColumn(rule.field);
        if (column != null && column.type == ColumnType.SELECTION) {
            int index = selectionCombo != null ? selectionCombo.getSelectedIndex() : 0;
            rule.setIntValue(Math.max(index, 0));
        } else {
            String text = value == null ? "" : value.toString().trim();
            if (column != null && column.type == ColumnType.NUMBER && !text.matches("-?\\d*")) {
                return false;
            }
            rule.value = text;
        }
        rule.dirty = true;
        return true;
    }

    /** Makes the shared combo box and its editor (once). */
    protected void createEditorCombo() {
        if (editorCombo == null) {
            editorCombo = new JComboBox();
            cellEditor = new DefaultCellEditor(editorCombo);
            cellEditor.setClickCountToStart(1);
        }
    }

    /** The editor of the cell: combo boxes for the field, the comparison and a choice; a text field else. */
    public TableCellEditor getCellEditor(FilterRule rule, int column) {
        makeEditors();
        if (column == 0) {
            return fieldEditor;
        } else if (column == 1) {
            return conditionEditor;
        }
        ColumnInfo info = getColumn(rule.field);
        return info != null && info.type == ColumnType.SELECTION ? selectionEditor : textEditor;
    }

    /** The editor's component, set up with the rule's cell. */
    public Component getEditorComponent(FilterRule rule, int column) {
        makeEditors();
        if (column == 0) {
            fieldCombo.setModel(new javax.swing.DefaultComboBoxModel(getColumns()));
            fieldCombo.setSelectedItem(getColumn(rule.field));
            return fieldCombo;
        } else if (column == 1) {
            conditionCombo.setModel(new javax.swing.DefaultComboBoxModel(getConditions(rule)));
            conditionCombo.setSelectedIndex(Math.min(rule.condition, conditionCombo.getItemCount() - 1));
            return conditionCombo;
        }
        ColumnInfo info = getColumn(rule.field);
        if (info != null && info.type == ColumnType.SELECTION) {
            selectionCombo.setSelectedIndex(rule.getIntValue() == 1 ? 1 : 0);
            return selectionCombo;
        }
        textField.setText(rule.value == null ? "" : rule.value);
        return textField;
    }

    private void makeEditors() {
        if (fieldCombo != null) {
            return;
        }
        fieldCombo = new JComboBox();
        fieldCombo.setRenderer(new javax.swing.DefaultListCellRenderer() {
            public Component getListCellRendererComponent(javax.swing.JList list, Object value, int index, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(list, value instanceof ColumnInfo ? ((ColumnInfo) value).name : value,
                        index, selected, focus);
            }
        });
        conditionCombo = new JComboBox();
        selectionCombo = new JComboBox(new String[] {
            LocaleUtils.getString("Resources/MainPackage/LocaleInfo", YES_NO[0]),
            LocaleUtils.getString("Resources/MainPackage/LocaleInfo", YES_NO[1])});
        textField = new JTextField();
        fieldEditor = new DefaultCellEditor(fieldCombo);
        conditionEditor = new DefaultCellEditor(conditionCombo);
        selectionEditor = new DefaultCellEditor(selectionCombo);
        textEditor = new DefaultCellEditor(textField);
        fieldEditor.setClickCountToStart(1);
        conditionEditor.setClickCountToStart(1);
        selectionEditor.setClickCountToStart(1);
        textEditor.setClickCountToStart(1);
    }
}
