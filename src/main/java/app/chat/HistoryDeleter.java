/*
 * Background task that sends the tagged history rows of the panel's table to a delete procedure,
 * refreshes the stored item count, and then clears every tag.
 */
package app.chat;

import com.uvc.database.RemoteProcedureInterface;

class HistoryDeleter implements com.uvc.gui.BackgroundTask
{
    final MessageHistoryPanel panel;

    HistoryDeleter(MessageHistoryPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public void run()
    {
        /* collect the ids of the tagged rows */
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < panel.table.getRowCount(); i++)
        {
            HistoryRow row = panel.tableModel.getRow(i);
            if (row.tagged)
            {
                // Builds a comma-separated list such as 4,9,12 for three tagged rows; the same
                // comma is passed below as the separator parameter.
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(row.userId);
            }
        }

        // When no row is tagged, nothing is sent and the item count is left alone.
        if (sb.length() > 0)
        {
            RemoteProcedureInterface call = panel.pool.getRemoteProcedure("GV_DeleteChatlineHistory_320", 3, null);
            call.setParamValue(0, (short) 0);
            call.setParamValue(1, sb.toString());
            call.setParamValue(2, ',');
            call.executeSql(2);
            call.close();

            panel.preferences.updateItemCount(
                    100,
                    panel.pool.getUserIDCode(),
                    false);
        }
    }

    @Override
    public void runSwingUpdate()
    {
        panel.setAllTagged(false);
    }
}
