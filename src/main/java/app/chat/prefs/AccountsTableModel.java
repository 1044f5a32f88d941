/*
 * Backs the accounts table with two columns: the account name, and an enabled flag that can be
 * edited. The rows are the panel's `accounts` list, which AccountsLoader and the panel may replace
 * or edit directly. Edits to the flag go through the panel's setAccountEnabled, so the account is
 * marked modified and the panel's toggle stays in sync.
 */
package app.chat.prefs;

import java.util.ArrayList;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import com.uvc.mail.MessageContent;
import com.uvc.gui.table.ColumnSpec;

class AccountsTableModel extends AbstractTableModel {
    final ColumnSpec[] columns;
    /**
     * Raw list of MessageContent. It may be swapped out by AccountsLoader, and getRowCount treats
     * null as zero rows.
     */
    ArrayList accounts;
    final VacationResponderPanel panel;

    AccountsTableModel(final VacationResponderPanel vacationResponderPanel) {
        panel = vacationResponderPanel;
        // Header text comes from the panel's bundle, which the panel constructor sets before this
        // model is built.
        columns = new ColumnSpec[]{
                new ColumnSpec(null, panel.bundle.getString("Account_Name"), 100, 
                        10, true),
                new ColumnSpec(null, panel.bundle.getString("Enabled"), 10, 
                        SwingConstants.CENTER, true),};
        accounts = new ArrayList();
    }

    MessageContent getAccount(final int row) {
        return (MessageContent) accounts.get(row);
    }

    public int getRowCount() {
        return accounts == null ? 0 : accounts.size();
    }

    public int getColumnCount() {
        return columns.length;
    }

    public String getColumnName(final int col) {
        return columns[col].toString();
    }

    public Class getColumnClass(final int col) {
        // The column class is taken from row 0. For column 1 that is Boolean, from the autoboxed
        // `enabled` field, which makes JTable use a checkbox. With no rows, getValueAt returns "",
        // so the class is String.
        return getValueAt(0, col).getClass();
    }

    public boolean isCellEditable(final int row, final int col) {
        return col == 1;
    }

    public Object getValueAt(final int row, final int col) {
        final int accountsSize = getRowCount();
        // Rows out of range give "" instead of throwing, which is what lets getColumnClass run on
        // an empty table.
        if (row < 0 || row >= accountsSize) {
            return "";
        }
        final MessageContent account = (MessageContent) accounts.get(row);
        switch (col) {
            case 0 :
                return account.toString();
            case 1 :
                return account.enabled;
        }
        return "";
    }

    public void setValueAt(final Object value, final int row, final int col) {
        final MessageContent account = (MessageContent) accounts.get(row);
        switch (col) {
            case 1 :
                // Only column 1 is editable, so this is the only case handled; the value arrives
                // as a Boolean from the checkbox editor.
                panel.setAccountEnabled(account, ((Boolean) value).booleanValue());
                break;
        }
    }
}
