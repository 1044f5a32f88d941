/*
 * Narrows the inherited message table model to four displayed columns: follow-up flag, read and
 * reply state, a combined message cell and a status column. Editing maps displayed columns back to
 * inherited indexes, 1 to 2 and 3 to 13. Values for columns 0, 1 and 3 are computed here from
 * message flags; every other column returns the MessageRow itself for the message renderer.
 * Sorting starts on the inherited date column 6.
 */
package app.messenger.ui;

import javax.swing.JTable;

final class MessageTableModel extends MessageTableModel2 {
    final com.uvc.gui.table.ColumnSpec[] columns2;

    MessageTableModel(JTable listControl, MailboxController owner, com.uvc.AppContext appContext) {
        super(listControl, owner, appContext);
        // Inherited columns 0, 2 and 13 are reused at displayed positions 0, 1 and 3, and position
        // 2 gets a new column spec.
        columns2 = new com.uvc.gui.table.ColumnSpec[] { columns[0], columns[2],
                        new com.uvc.gui.table.ColumnSpec("Resources/LocaleInfo", "Sort_by", 100, 11, true), columns[13] };
        setSortColumn(6);
        columns2[3].order = -1;
        for (com.uvc.gui.table.ColumnSpec column : columns) column.sortable = true;
        columns[0].setSortCommand("SortFlagged");
        columns[6].setTitle("Resources/Messenger/LocaleInfo", "Date");
        // Every inherited column becomes sortable except column 10.
        columns[10].sortable = false;
    }

    public int getColumnCount() { return columns2.length; }
    public Class getColumnClass(int columnIndex) {
        // Only column 2 holds a MessageRow; every other column is a text cell.
        if (columnIndex == 2) return MessageRow.class;
        else return com.uvc.ui.table.TextCell.class;
    }

    @Override
    public boolean canEditCell(int row, int column) {
        // A cell is editable only if the row is in range, the per-row check passes and the column
        // is 0, 1 or 3.
        if (row < 0 || row >= getRowCount())	return false;
        if (!isCellEditableFor(getRows().get(row), column)) return false;
        if (column != 0 && column != 1 && column != 3) return false;
        return true;
    }

    @Override
    public boolean isCellEditableFor(Object row, int column) {
        if (!(row instanceof MessageRow)) return false;
        MessageRow row2 = (MessageRow)row;

        if (!listHost.canEditMessage(row2.message)) return false;
        if (column == 0 || column == 3) return true;
        // Column 1 is not editable for messages of type 5.
        return column == 1 && row2.message.getMessageType() != 5;
    }

    @Override
    public Object cellValueFor(Object value, int column) {
        MessageRow row = (MessageRow)value;

        switch (column) {
            case 0: {
                // Order of checks: a due follow-up warning, then follow-up flags 1 and 2, then the
                // placeholder for the cell being edited, else empty.
                if (row.message.isFollowUpDue()) return warnCell;
                if (row.message.getFollowUpFlags() == 1) return flaggedCell;
                if (row.message.getFollowUpFlags() == 2) return iconCell;
                if (editingRow == row && editingColumn == column) return editingFlagCell;
                return emptyCell;
            }
            case 1: {
                // When bits 8 and 0x20 are both set, the combined cell wins over either single
                // one. An unread message shows readCell before the editing placeholder is checked.
                if ((row.message.getMessageFlags() & 8) > 0 && (row.message.getMessageFlags() & 0x20) > 0) return repliedForwardedCell;
                if ((row.message.getMessageFlags() & 8) > 0) return repliedCell;
                if ((row.message.getMessageFlags() & 0x20) > 0) return forwardedCell;
                if (row.message.isUnread()) return readCell;
                if (editingRow == row && editingColumn == column) return editingReadCell;
                return emptyCell;
            }
            case 3: {
                // Status bit 0x10 wins over 0x40, and 0x40 wins over 0x20.
                if ((row.message.statusFlags & 0x10) > 0) return todoCell;
                if ((row.message.statusFlags & 0x40) > 0) return noteCell;
                if ((row.message.statusFlags & 0x20) > 0) return calendarCell;
                if (editingRow == row && editingColumn == column) return editingTodoCell;
                return emptyCell;
            }
            default: return row;
        }
    }

    @Override
    public void setValueFor(Object _row, Object _value, int column) {
        // Displayed columns are turned into inherited indexes; any other column is ignored.
        if (column == 0) super.setValueFor(_row, _value, 0);
        else if (column == 1) super.setValueFor(_row, _value, 2);
        else if (column == 3) super.setValueFor(_row, _value, 13);
    }

    @Override
    public Object sortKeyFor(Object _row, int column, boolean doReverse) {
        MessageRow row = (MessageRow)_row;
        // With doReverse the key comes from the current sortColumn instead of the given column,
        // and it is null when the two match. Column 6 always sorts on the message date.
        if (!doReverse) {
            if (column == 6) return row.message.getDate();
            else return super.cellValueFor(_row, column);
        } else {
            if (column == sortColumn) return null;
            else if (sortColumn == 6)
                return row.message.getDate();
            else
                return super.cellValueFor(_row, sortColumn);
        }
    }
}
