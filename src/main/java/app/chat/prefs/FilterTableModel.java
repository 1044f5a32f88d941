/*
 * Backs a two-column Swing table of filter name and enabled flag with a list of MessageFilter
 * objects, and keeps the edit state that a save needs. loadFilters reads filters on the calling
 * thread while a pool task reads rules and actions. It waits on a latch for that task, attaches
 * each rule and action to the filter whose id it names, and swaps the new list in under the
 * model's lock. setValueAt, addFilter and swapFilters mark filters dirty or set their order, and
 * removeFilter moves rows into removedFilters instead of dropping them.
 */
package app.chat.prefs;

import model.ActionFilter;
import model.FilterRule;
import filters.MessageFilter;
import model.db.ActionQuery;

import com.uvc.CompletionLatch;
import com.uvc.database.ResultSetInterface;
import com.uvc.gui.table.ColumnSpec;
import com.uvc.utils.UVCLogger;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

class FilterTableModel extends AbstractTableModel
{

    FilterTableModel(FilterPreferencePanel filterpreferencepanel)
    {
        super();
        context = filterpreferencepanel;
        columns = (new ColumnSpec[] {
            new ColumnSpec(null, context.strings.getString("Filter_Name"), 100, 10, true), new ColumnSpec(null, context.strings.getString("Enabled"), 10, 0, true)
        });
        // saver is the latch that the background loader signals once rules and actions have been
        // read; loadFilters waits on it.
        saver = new CompletionLatch();
        loading = false;
        filters = new ArrayList();
        removedFilters = new ArrayList();
    }

    synchronized MessageFilter getFilter(int i)
    {
        return (MessageFilter)filters.get(i);
    }

    synchronized void removeFilter(int i)
    {
        // The filter is kept in removedFilters rather than discarded. That list has the shape
        // FilterSaveTask deletes from, where a filter with a nonzero id gets a delete.
        removedFilters.add(filters.get(i));
        filters.remove(i);
        fireTableRowsDeleted(i, i);
    }

    synchronized void addFilter(MessageFilter messagefilter)
    {
        // A new filter is ordered one past the last row: if the last filter has order 7, the new
        // one gets 8. When the table is empty, the new filter keeps its own order.
        if(filters.size() > 0)
            messagefilter.order = ((MessageFilter)filters.get(filters.size() - 1)).order + 1;
        filters.add(messagefilter);
        // The new row's index is the size minus one, for example 3 after adding to a 3-row list.
        int i = filters.size();
        fireTableRowsInserted(i - 1, i - 1);
    }

    synchronized void setFilter(int i, MessageFilter messagefilter)
    {
        filters.set(i, messagefilter);
        fireTableRowsUpdated(i, i);
    }

    synchronized void swapFilters(int i, int j)
    {
        // Order values are swapped along with list positions, so row position and order stay in
        // step. Rows holding orders 5 and 6 still hold 5 and 6 afterwards, but the filters have
        // traded places. Both are marked dirty so a save rewrites them. No table event is fired
        // here.
        MessageFilter messagefilter = (MessageFilter)filters.get(j);
        int k = messagefilter.order;
        MessageFilter messagefilter1 = (MessageFilter)filters.get(i);
        messagefilter.order = messagefilter1.order;
        messagefilter1.order = k;
        messagefilter1.dirty = true;
        messagefilter.dirty = true;
        filters.set(j, messagefilter1);
        filters.set(i, messagefilter);
    }

    public int getRowCount()
    {
        // A null list reads as an empty table.
        return filters != null ? filters.size() : 0;
    }

    public int getColumnCount()
    {
        return columns.length;
    }

    public String getColumnName(int i)
    {
        return columns[i].toString();
    }

    public Class getColumnClass(int i)
    {
        // Uses the type of row 0's cell. With rows present, column 1 reports Boolean and column 0
        // reports the class of the first filter's name. With no rows, getValueAt returns "", so
        // both columns report String.
        return getValueAt(0, i).getClass();
    }

    public boolean isCellEditable(int i, int j)
    {
        return true;
    }

    public synchronized Object getValueAt(int i, int j)
    {
        int k = getRowCount();
        // A row index out of range returns an empty string instead of throwing, and getColumnClass
        // relies on this when the table is empty.
        if(i < 0 || i >= k)
            return "";
        MessageFilter messagefilter = (MessageFilter)filters.get(i);
        switch(j)
        {
        case 0:
            return messagefilter.name;
        case 1:
            return messagefilter.enabled ? Boolean.TRUE : Boolean.FALSE;
        default:
            return "";
        }
    }

    public void setValueAt(Object obj, int i, int j)
    {
        MessageFilter messagefilter = (MessageFilter)filters.get(i);
        switch(j)
        {
        case 0:
            // Setting the same name does nothing and does not mark the filter dirty. A new name is
            // cut to its first 50 characters, so a 60-character entry keeps only 50.
            if(obj.toString().equals(messagefilter.name))
                break;
            messagefilter.dirty = true;
            messagefilter.name = obj.toString();
            if(messagefilter.name.length() > 50)
                messagefilter.name = messagefilter.name.substring(0, 50);
            break;
        case 1:
            // Unlike the name, the enabled cell marks the filter dirty even when the value does
            // not change.
            messagefilter.dirty = true;
            messagefilter.enabled = ((Boolean)obj).booleanValue();
            break;
        default:
            break;
        }
    }

    int loadFilters(final int folder)
    {
        ArrayList arraylist = new ArrayList();
        final ArrayList rules = new ArrayList();
        final ArrayList actions = new ArrayList();
        // rules and actions are read in the background while the filters are read here
        context.application.getThreadPool().invokeInBackground(() -> {
            // The result of query code 1 is parsed into rules, and the result of code 2 into
            // actions.
            ResultSetInterface resultsetinterface = (new ActionQuery(1, context.globalPool.getUserIDCode(), folder, context.application)).execute();
            if(resultsetinterface != null)
            {
                while(resultsetinterface.moveNext()) 
                {
                    FilterRule filterrule = FilterRule.fromResultSet(resultsetinterface);
                    if(filterrule != null)
                        rules.add(filterrule);
                }
                resultsetinterface.close();
            }
            resultsetinterface = (new ActionQuery(2, context.globalPool.getUserIDCode(), folder, context.application)).execute();
            if(resultsetinterface != null)
            {
                while(resultsetinterface.moveNext()) 
                    try
                    {
                        int j = resultsetinterface.getLong(0);
                        int k = resultsetinterface.getLong(1);
                        short actionType = resultsetinterface.getShort(2);
                        String s = resultsetinterface.getStringNoNull(3);
                        resultsetinterface.getShort(4);
                        // Rows whose action id is 0 are dropped. A row that throws is logged and
                        // skipped, and the loop moves on to the next row.
                        if(j != 0)
                        {
                            ActionFilter actionfilter = new ActionFilter(j, k, actionType, s);
                            actions.add(actionfilter);
                        }
                    }
                    catch(Throwable throwable)
                    {
                        UVCLogger.log(throwable, "GV_SelectUserMessageFilterActions_420: " + throwable, false);
                    }
                resultsetinterface.close();
            }
            // Signalled only after both result sets have been read and closed.
            saver.signal();
        });
        // Filters from query code 0 are read here while the rules and actions load on the pool
        // thread.
        ResultSetInterface resultsetinterface = (new ActionQuery(0, context.globalPool.getUserIDCode(), folder, context.application)).execute();
        if(resultsetinterface != null)
        {
            int previousOrder = -1;
            while(resultsetinterface.moveNext())
            {
                MessageFilter messagefilter = MessageFilter.fromResultSet(resultsetinterface);
                if(messagefilter == null)
                    continue;
                messagefilter.removedRules = new ArrayList();
                messagefilter.removedActions = new ArrayList();
                arraylist.add(messagefilter);
                // a filter sharing its order value with the previous one is moved behind it
                if(messagefilter.order == previousOrder)
                {
                    // Only a clash with the row just before is fixed, and a bump can cascade:
                    // orders 3, 3, 4 become 3, 4, 5. Each bumped filter is marked dirty so that a
                    // save rewrites it.
                    messagefilter.order++;
                    messagefilter.dirty = true;
                }
                previousOrder = messagefilter.order;
            }

            resultsetinterface.close();
        }
        // Waits for the background reads with a limit of 30000 before matching rules and actions
        // to filters.
        saver.waitFor(30000);
        for(MessageFilter messagefilter1 : (ArrayList<MessageFilter>)arraylist)
        {
            for(FilterRule filterrule : (ArrayList<FilterRule>)rules)
            {
                // Rules match on filterId and actions on filterCode, both against the filter's id.
                // A rule or action whose id matches no loaded filter is left out.
                if(filterrule.filterId == messagefilter1.id)
                    messagefilter1.rules.add(filterrule);
            }

            for(ActionFilter actionfilter : (ArrayList<ActionFilter>)actions)
            {
                if(actionfilter.filterCode == messagefilter1.id)
                    messagefilter1.actions.add(actionfilter);
            }

        }

        // Only the assignment is locked, so the synchronized methods see either the old list or
        // the fully built new one. Returns 1 in every case.
        synchronized(this)
        {
            filters = arraylist;
        }
        return 1;
    }

    final ColumnSpec columns[];
    ArrayList filters;
    ArrayList removedFilters;
    private boolean loading;
    private final CompletionLatch saver;
    final FilterPreferencePanel context;
}
