/*
 * Fetches the stored raw history text for one selected history row in the background, then redraws
 * the panel's text pane with only that row. run works off the Swing thread and queries the server
 * only while row.rawHistory is still null. runSwingUpdate then clears the pane, renders the row
 * and clears the wait cursor that loadDetail set.
 */
package app.chat;

import com.uvc.database.RemoteProcedureInterface;
import com.uvc.utils.UVCLogger;

import java.util.Arrays;

class HistoryDetailTask implements com.uvc.gui.BackgroundTask {
    final MessageHistoryPanel owner;
    final HistoryRow row;
    String text;

    HistoryDetailTask(MessageHistoryPanel panel, HistoryRow historyRow) {
        owner = panel;
        row = historyRow;
    }

    public void run() {
        // A row that already holds its text skips the query, so selecting it again costs no second
        // round trip.
        if (row.rawHistory != null) {
            return;
        }

        // One parameter, the row's user id. The first column of the first result row becomes the
        // row's history text.
        RemoteProcedureInterface rpc = owner.pool.getRemoteProcedure("GV_SelectChatlineHistoryDetail_320", 1, null);
        rpc.setParamValue(0, row.userId);
        rpc.executeQuery(true);

        if (rpc.moveNext()) {
            try {
                row.rawHistory = rpc.getString(0);
            }
            catch (Throwable ex) {
                UVCLogger.log(ex, "GV_SelectChatlineHistoryDetail_320: " + ex, false);
            }
        }

        rpc.close();
    }

    public void runSwingUpdate() {
        owner.textPane.setText("");
        owner.textRenderer.insertMessages(null, Arrays.asList(new HistoryRow[]{
            row
        }), owner.users, false, owner.pool);
        owner.setCursor(null);
    }
}
