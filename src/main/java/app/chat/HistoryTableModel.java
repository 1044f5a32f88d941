/*
 * Table model for the chat history list, with a tag checkbox column and a date column over
 * HistoryRow objects. loadHistory, when asked to reload, fetches up to 500 rows for the panel's
 * selected user and caches them. It returns either all cached rows or only those whose id is among
 * the search hits. searchMessageIds collects those hits by running an encrypted-find query on a
 * background thread and a pattern query on the calling thread, then merges both sets after waiting
 * for the background one.
 */
package app.chat;

import com.uvc.WaitLock;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.gui.table.ColumnSpec;
import com.uvc.ui.table.TextCell;
import com.uvc.ui.table.ListTableModel;
import com.uvc.utils.UVCLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

class HistoryTableModel extends ListTableModel
{
    final ColumnSpec[] columns;
    /**
     * Rows from the last server load; loadHistory filters this list without reloading unless
     * forceServerLoad is set.
     */
    private final ArrayList historyRows;
    private final ArrayList searchResults;
    final MessageHistoryPanel panel;
    /**
     * Reset before each search and released by the background query so searchMessageIds can wait
     * for it.
     */
    private final WaitLock loadingLock;

    HistoryTableModel(MessageHistoryPanel panel)
    {
        super(panel.table);

        this.panel = panel;

        this.columns = new ColumnSpec[]
        {
            new ColumnSpec("Resources/MainPackage/LocaleInfo", "", 35, false, 0, true, null, null, "Tag", "Tag", -1),
            new ColumnSpec(null, this.panel.resources.getString("Date"), 300, 10, true)
        };

        this.loadingLock = new WaitLock();

        setRowHeightMode(1);
        this.historyRows = new ArrayList();
        this.searchResults = new ArrayList();

        setRows(new ArrayList());
        setColumns(columns);
    }

    HistoryRow getRow(int rowIndex)
    {
        return (HistoryRow) getRows().get(rowIndex);
    }

    @Override
    public Class getColumnClass(int columnIndex)
    {
        if (columnIndex == 0)
            return Boolean.class;
        return TextCell.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        // Only the tag column is editable; setValueAt stores the checkbox into the row's tagged
        // flag, which HistoryDeleter reads, and ignores other columns.
        return columnIndex == 0;
    }

    public Object getColumnValue(Object value, int columnIndex)
    {
        HistoryRow row = (HistoryRow) value;
        switch (columnIndex)
        {
            case 0:
                return row.tagged;
            case 1:
                return row.date;
        }
        return "";
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        HistoryRow row = (HistoryRow) getRows().get(rowIndex);
        switch (columnIndex)
        {
            case 0:
                row.tagged = (Boolean) aValue;
                break;
        }
    }

    String getTableName()
    {
        return "History Table";
    }

    /**
     * With forceServerLoad both caches are cleared and refilled from the server; otherwise the
     * earlier rows are reused. searchString must not be null: an empty string returns every cached
     * row, and any other value returns, in cached order, only the rows whose id appears in the
     * search hits.
     */
    List loadHistory(boolean forceServerLoad, int serverMaxID, final String searchString)
    {
        if (forceServerLoad)
        {
            historyRows.clear();
            searchResults.clear();

            RemoteProcedureInterface call = panel.pool.getRemoteProcedure("GV_SelectChatlineHistory_320", 3, null);
            call.setRecordReqCount(500);

            // The first parameter is 1 when the selected user's code is 0 and 0 otherwise;
            // searchMessageIds applies the same rule to its second parameter.
            if (panel.selectedUser.getUserCode() == 0)
                call.setParamValue(0, (short) 1);
            else
                call.setParamValue(0, (short) 0);

            call.setParamValue(1, panel.selectedUser.getUserCode());
            call.setParamValue(2, panel.selectedUser.getUVAddress());

            call.executeQuery(false);
            while (call.moveNext())
            {
                try
                {
                    int column = 0;

                    int userId = call.getLong(column++);

                    Date date = call.getDate(column++);
                    // Dates arrive in server time and are converted to local time before the row
                    // is stored.
                    date = panel.pool.convertServerTimeToLocalTime(date).getTime();

                    historyRows.add(new HistoryRow(userId, date, null, true));
                }
                catch (Throwable e)
                {
                    // A record that fails to read is logged and skipped, and the loop goes on.
                    UVCLogger.log(e, "GV_SelectChatlineHistory_320: " + e, false);
                }
            }
            call.close();
        }

        ArrayList results = new ArrayList();

        if (searchString.length() > 0)
        {
            HashSet hits = searchMessageIds(panel.pool.getUserIDCode(),
                                       panel.selectedUser.getUserCode(),
                                       panel.selectedUser.getUVAddress(),
                                       searchString);

            for (HistoryRow row : (ArrayList<HistoryRow>) historyRows)
                if (hits.contains(row.userId))
                    results.add(row);
        }
        else
            results.addAll(historyRows);

        return results;
    }

    /**
     * Runs two searches at once and returns the union of their ids. The background search passes 1
     * and the raw string. The calling thread passes 0 and wraps the string in % wildcards, so
     * "cat" becomes "%cat%". It then waits up to 45000 ms, 45 seconds, for the background search
     * and merges whatever that search has collected.
     */
    HashSet searchMessageIds(
            final int userCode,
            final int userTagCode,
            final String serverAddress,
            final String searchString)
    {
        HashSet results = new HashSet();

        loadingLock.reset(false);
        // Shared with the background thread, so both the add there and the addAll below
        // synchronize on the list.
        final ArrayList searchResults = new ArrayList();
        panel.context.getThreadPool().invokeInBackground(() ->
        {
            RemoteProcedureInterface call = panel.pool.getRemoteProcedure("GV_SearchChatlineHistory_420", 5, null);
            call.setRecordReqCount(500);

            call.setParamValue(0, (short) 1);
            if (userTagCode == 0)
                call.setParamValue(1, (short) 1);
            else
                call.setParamValue(1, (short) 0);

            call.setParamValue(2, searchString);
            call.setParamValue(3, userTagCode);
            call.setParamValue(4, serverAddress);

            call.executeFindEncrypted(false);
            while (call.moveNext())
            {
                try
                {
                    int column = 0;

                    int msgId = call.getLong(column++);

                    synchronized (searchResults)
                    {
                        searchResults.add(msgId);
                    }
                }
                catch (Throwable e)
                {
                    UVCLogger.log(e, "GV_SearchChatlineHistory_420: " + e, false);
                }
            }
            call.close();

            // Released after the query closes, which lets the waiting caller below go on.
            loadingLock.release();
        });

        RemoteProcedureInterface call = panel.pool.getRemoteProcedure("GV_SearchChatlineHistory_420", 5, null);
        call.setRecordReqCount(500);

        call.setParamValue(0, (short) 0);
        if (userTagCode == 0)
            call.setParamValue(1, (short) 1);
        else
            call.setParamValue(1, (short) 0);

        call.setParamValue(2, "%" + searchString + "%");
        call.setParamValue(3, userTagCode);
        call.setParamValue(4, serverAddress);

        call.executeQuery(false);
        while (call.moveNext())
        {
            try
            {
                int column = 0;

                Object obj = call.getLong(column++);

                results.add(obj);
            }
            catch (Throwable e)
            {
                UVCLogger.log(e, "GV_SearchChatlineHistory_420: " + e, false);
            }
        }
        call.close();

        /* wait for the background search */
        loadingLock.waitFor(45000);

        /* add the search result ids */
        synchronized (searchResults)
        {
            results.addAll(searchResults);
        }

        return results;
    }
}
