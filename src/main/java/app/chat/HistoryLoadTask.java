/*
 * Loads the history table rows off the Swing thread through the table model. It then hands them
 * back to the model on the Swing thread, fires a full data change and clears the wait cursor set
 * by loadHistory.
 */
package app.chat;

import java.util.List;

class HistoryLoadTask implements com.uvc.gui.BackgroundTask {
    final MessageHistoryPanel owner;
    List rows;
    final boolean tagged;
    final int rowIndex;
    final String filter;

    HistoryLoadTask(MessageHistoryPanel panel, boolean flag, int index, String name) {
        owner = panel;
        tagged = flag;
        rowIndex = index;
        filter = name;
    }

    public void run() {
        // The three constructor values go unchanged to the model's loader.
        rows = owner.tableModel.loadHistory(tagged, rowIndex, filter);
    }

    public void runSwingUpdate() {
        owner.tableModel.setRows(rows);
        owner.tableModel.fireTableDataChanged();
        owner.setCursor(null);
    }
}
