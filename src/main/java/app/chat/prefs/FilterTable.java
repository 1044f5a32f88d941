// The list of rules on the rules page: one rule a row, chosen one at a time; a double click on a
// rule opens it in the rule editor (the page's Edit button).
package app.chat.prefs;

import com.uvc.ui.HistoryTable;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.ListSelectionModel;

class FilterTable extends HistoryTable {

    FilterTable(FilterPreferencePanel page) {
        this(() -> page.editButton);
    }

    /** editButton gives the button a double click presses (looked up then, as the page makes it later). */
    FilterTable(java.util.function.Supplier<JButton> editButton) {
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setRowHeight(getRowHeight() + 4);
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                JButton button = editButton.get();
                if (e.getClickCount() == 2 && row >= 0 && columnAtPoint(e.getPoint()) == 0 && button != null && button.isEnabled()) {
                    if (isEditing()) {
                        getCellEditor().cancelCellEditing();
                    }
                    button.doClick();
                }
            }
        });
    }
}
