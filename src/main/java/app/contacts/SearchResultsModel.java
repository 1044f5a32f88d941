/*
 * Backs the search table and runs the remote contact query that fills it. Rows are `SearchResult`
 * objects shown as address, name and handle columns. `SearchTask` calls `queryContacts` and then
 * installs the returned list with `setRows`.
 */
package app.contacts;

import com.uvc.database.RemoteProcedureInterface;
import com.uvc.ui.table.ListTableModel;
import com.uvc.utils.UVCLogger;

import java.util.ArrayList;
import java.util.List;

class SearchResultsModel
        extends ListTableModel {

    /**
     * These column specs are also given to the panel's `HistoryTableHeader`.
     */
    final com.uvc.gui.table.ColumnSpec[] columns;
    final ContactSearchPanel panel;

    SearchResultsModel(ContactSearchPanel panel) {
        super(panel.resultsTable);
        this.panel = panel;
        columns = new com.uvc.gui.table.ColumnSpec[]{
                    new com.uvc.gui.table.ColumnSpec(null, panel.strings.getString("UV_Address"), 75, 10, true),  // NOI18N
                    new com.uvc.gui.table.ColumnSpec(null, panel.strings.getString("Name"), 75, 10, true),  // NOI18N
                    new com.uvc.gui.table.ColumnSpec(null, panel.strings.getString("Handle"), 50, 10, true)  // NOI18N
                };
        // Starts with an empty row list, so the table shows nothing until the first search
        // completes.
        setRows(new ArrayList());
        setColumns(columns);
    }

    SearchResult getRow(int rowIndex) {
        return (SearchResult) getRows().get(rowIndex);
    }

    /**
     * Maps column 0 to `uvAddress`, 1 to `name` and 2 to `handle`; any other index yields an empty
     * string.
     */
    public Object getColumnValue(Object obj, int columnIndex) {
        SearchResult sr = (SearchResult) obj;
        switch (columnIndex) {
            case 0:
                return sr.uvAddress;
            case 1:
                return sr.name;
            case 2:
                return sr.handle;
            default:
                return "";
        }
    }

    String getTableName() {
        return "Search Table";
    }

    /**
     * A name search with both name fields empty returns an empty list without querying. Handle and
     * email searches are always sent, even when their field is empty.
     */
    List queryContacts(short searchMode) {
        ArrayList results = new ArrayList();
        // a name search with both name fields empty is not sent
        if (searchMode == 0 &&
                panel.nameField.getText().length() == 0 &&
                panel.lastNameField.getText().length() == 0) {
            return results;
        }

        // The procedure receives five parameters: the mode followed by all four field texts,
        // whichever tab is active. At most 20 records are requested.
        RemoteProcedureInterface query = panel.backgroundRunner.getRemoteProcedure("GV_SelectPublicContacts_510", 5, null);  // NOI18N
        query.setRecordReqCount(20);
        query.setParamValue(0, searchMode);
        query.setParamValue(1, panel.nameField.getText());
        query.setParamValue(2, panel.lastNameField.getText());
        query.setParamValue(3, panel.handleField.getText());
        query.setParamValue(4, panel.emailField.getText());
        query.executeQuery(true);
        while (query.moveNext()) {
            try {
                // The result columns arrive as name, address and handle. The address (`w`) is
                // therefore passed last to match the `SearchResult` constructor order.
                String name = query.getString(0);
                String w = query.getString(1);
                String handle = query.getString(2);
                results.add(new SearchResult(panel, name, handle, w));
            } catch (Throwable t) {
                UVCLogger.logError(t, "GV_SelectPublicContacts_301: " + t, false);  // NOI18N
            }
        }
        query.close();
        return results;
    }
}
