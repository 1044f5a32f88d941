/*
 * Table for the privacy contacts, with each row as tall as the font size plus 8 pixels. When a
 * cell opens in a combo-box editor, the panel's accessCombo is preselected with that cell's text.
 */
package app.chat.prefs;

import com.uvc.ui.HistoryTable;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.table.TableCellEditor;

class PermissionTable extends HistoryTable
{
  final PrivacyPanel owner;

  public PermissionTable(PrivacyPanel panel)
  {
    this.owner = panel;
    setRowHeight(getFont().getSize() + 8);
  }

  public Component prepareEditor(TableCellEditor editor, int rowIndex, int columnIndex)
  {
    Object value = getValueAt(rowIndex, columnIndex);
    Component component = editor.getTableCellEditorComponent(this, value, isCellSelected(rowIndex, columnIndex), rowIndex, columnIndex);

    if ((component instanceof JComboBox))
    {
      this.owner.accessCombo.setSelectedItem(value.toString());
    }

    return component;
  }
}
