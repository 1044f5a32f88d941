// The list of quick actions on their page: one a row, chosen one at a time; a double click opens
// the quick action in its editor (the page's Edit button).
package app.chat.prefs;

class QuickActionsTable extends FilterTable {

    QuickActionsTable(QuickActionsPanel page) {
        super(() -> page.editButton);
    }
}
