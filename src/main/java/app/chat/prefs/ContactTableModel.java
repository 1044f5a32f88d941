/*
 * Single-column table model over ContactEntry rows for the privacy panel. loadContacts turns every
 * row of a contact query into an entry and sorts the result. markRemoved moves an entry from the
 * visible rows into removedEntries, which isModified and the save task read later to send the
 * removals.
 */
package app.chat.prefs;

import app.mail.ops.ChatContactCache;
import com.uvc.database.ResultSetInterface;
import com.uvc.gui.table.ColumnSpec;
import com.uvc.ui.table.ListTableModel;
import com.uvc.utils.UVCLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ContactTableModel extends ListTableModel
{
  final ColumnSpec[] columns;
  /**
   * Entries deleted in the table but not yet sent; only markRemoved adds to this list.
   */
  ArrayList removedEntries;
  final PrivacyPanel owner;

  ContactTableModel(PrivacyPanel panel)
  {
    super(panel.table);

    this.owner = panel;

    this.columns = new ColumnSpec[] { new ColumnSpec(null, panel.strings.getString("Contact"), 100, 10, true) };

    setRows(new ArrayList());
    setColumns(this.columns);

    this.removedEntries = new ArrayList();
  }

  ContactEntry rowAt(int index)
  {
    return (ContactEntry)getRows().get(index);
  }

  void markRemoved(ContactEntry entry)
  {
    getRows().remove(entry);
    this.removedEntries.add(entry);
    this.owner.model.fireTableDataChanged();
  }

  /**
   * Only column 0 has a value: the entry's printed name with its status label. Any other index
   * yields an empty string.
   */
  public Object getColumnValue(Object rowObject, int columnIndex)
  {
    ContactEntry entry = (ContactEntry)rowObject;
    int column = 0;
    switch (columnIndex)
    {
    case 0:
      return entry.toString();
    }

    return "";
  }

  String getTableName()
  {
    return "Permission Table";
  }

  List loadContacts()
  {
    ArrayList list = new ArrayList();

    ResultSetInterface resultSet = new ChatContactCache(6, 0, 0, 0, this.owner.session).query();
    if (resultSet != null)
    {
      while (resultSet.moveNext()) {
        try
        {
          // Columns are read strictly by position: id, user id, name, eleven shorts (three rights,
          // seven settings, status), two skipped values, company and first name. Every read must
          // stay in this order.
          int index = 0;

          int id = resultSet.getLong(index++);
          int userId = resultSet.getLong(index++);
          String name = resultSet.getStringNoNull(index++);

          short rightsMessage = resultSet.getShort(index++);
          short rightsPresence = resultSet.getShort(index++);
          short rightsProfile = resultSet.getShort(index++);
          short settingF = resultSet.getShort(index++);
          short settingG = resultSet.getShort(index++);
          short settingH = resultSet.getShort(index++);
          short settingI = resultSet.getShort(index++);
          short settingJ = resultSet.getShort(index++);
          short settingK = resultSet.getShort(index++);
          short settingL = resultSet.getShort(index++);

          short status = resultSet.getShort(index++);
          // Two columns that are read but not used
          resultSet.getLong(index++);
          resultSet.getShort(index++);
          String company = resultSet.getStringNoNull(index++);
          String first = resultSet.getStringNoNull(index++);

          if (id == 0) {
            continue;
          }

          // The display name joins the fields; for example name "jdoe", company "Sales" and first
          // "Jo" give "jdoe - Sales Jo".
          list.add(new ContactEntry(this.owner, id, name + " - " + company + ' ' + first, userId, rightsMessage, rightsPresence, rightsProfile, settingF, settingG, settingH, settingI, settingJ, settingK, settingL, status));
        }
        catch (Throwable exception)
        {
          // A failing row is logged and skipped, and the loop goes on with the next row.
          UVCLogger.logException(exception, "SelectUserChatContactAllPermissions: " + exception, false);
        }
      }
      resultSet.close();
      // Sorting uses ContactEntry.compareTo, which compares the printed names ignoring case.
      Collections.sort(list);
    }

    return list;
  }
}
