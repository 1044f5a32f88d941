/*
 * Runs one contact search for the panel. `run` queries and keeps the list, and `runSwingUpdate`
 * then installs it in the model, shows the count and clears the wait cursor.
 */
package app.contacts;

import com.uvc.utils.LocaleUtils;

import java.util.List;

class SearchTask
        implements com.uvc.gui.BackgroundTask {

    List results;
    final int searchType;
    final ContactSearchPanel panel;

    SearchTask(ContactSearchPanel panel, int searchType) {
        this.panel = panel;
        this.searchType = searchType;
    }

    public void run() {
        // The tab-based mode, 0 to 2, fits in a short without loss.
        results = panel.resultsModel.queryContacts((short) searchType);
    }

    public void runSwingUpdate() {
        panel.resultsModel.setRows(results);
        panel.resultsModel.fireTableDataChanged();
        // The count is taken from the table after the data change. For example, 7 rows give "7
        // Record(s) found".
        panel.statusLabel.setText(Integer.toString(panel.resultsTable.getRowCount()) + ' ' + LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Record(s)_found"));  // NOI18N
        panel.setCursor(null);
    }
}
