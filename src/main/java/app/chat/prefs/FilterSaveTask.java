/*
 * Writes edited message filters, with their rules and actions, to the database through three
 * remote procedures, then deletes the filters that were removed. run visits each filter that is
 * new (id 0) or dirty and writes the filter first, so that an insert's returned key can serve as
 * the parent id for its rules and actions. It then writes that filter's changed rules and actions
 * and deletes its removed ones. The changed flag, shared by run and runSwingUpdate, decides
 * whether the action cache and preferences are refreshed and whether the screen is redrawn.
 */
package app.chat.prefs;

import model.ActionFilter;
import model.FilterRule;
import filters.MessageFilter;
import common.UserPreferences;
import model.db.ActionQuery;

import com.uvc.CompletionLatch;
import com.uvc.AppContext;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.gui.BackgroundTask;
import com.uvc.services.GlobalPoolInterface;

import java.util.ArrayList;

/**
 * Holds references to the lists it is given rather than copies. run writes each new database id
 * back into the filter, rule or action object that was inserted.
 */
final class FilterSaveTask
    implements BackgroundTask
{

    /**
     * run casts every element of both lists to MessageFilter. changed starts false, so a run with
     * nothing to write leaves the cache and the screen alone.
     */
    FilterSaveTask(AppContext abstractApplication, ArrayList arraylist, ArrayList arraylist1, CompletionLatch completionlatch, RefreshScreenInterface refreshscreeninterface)
    {
        application = abstractApplication;
        filters = arraylist;
        removedFilters = arraylist1;
        finisher = completionlatch;
        screenRefresher = refreshscreeninterface;
        changed = false;
    }

    public void run()
    {
        // All three procedures are opened once and reused for every row. Each call sets every
        // parameter slot again before it executes, so no value from the previous row carries over
        // into the next.
        GlobalPoolInterface globalpoolinterface = application.getGlobalPool();
        RemoteProcedureInterface remoteprocedureinterface = globalpoolinterface.getRemoteProcedure("GV_Filters_470", 10, null);
        RemoteProcedureInterface remoteprocedureinterface1 = globalpoolinterface.getRemoteProcedure("GV_FilterRules_470", 9, null);
        RemoteProcedureInterface remoteprocedureinterface2 = globalpoolinterface.getRemoteProcedure("GV_UserMessageFilterActions_420", 7, null);
        for(MessageFilter messagefilter : (ArrayList<MessageFilter>)filters)
        {
            // only new or modified filters are written
            if(!messagefilter.dirty && messagefilter.id != 0)
                continue;
            // Any filter that gets here counts as a change, even if none of its rules or actions
            // turn out to need writing.
            changed = true;
            // first parameter: 0 = insert, 1 = update, 2 = delete
            if(messagefilter.id == 0)
            {
                remoteprocedureinterface.setParamValue(0, (short)0);
            } else
            {
                remoteprocedureinterface.setParamValue(0, (short)1);
            }
            // On an insert the id sent here is still 0.
            remoteprocedureinterface.setParamValue(1, messagefilter.id);
            remoteprocedureinterface.setParamValue(2, globalpoolinterface.getUserIDCode());
            remoteprocedureinterface.setParamValue(3, (short)messagefilter.type.getCode());
            remoteprocedureinterface.setParamValue(4, 0);
            remoteprocedureinterface.setParamValue(5, messagefilter.name);
            remoteprocedureinterface.setParamValue(6, (String)null);
            remoteprocedureinterface.setParamValue(7, (short)messagefilter.order);
            remoteprocedureinterface.setParamValue(8, (short)messagefilter.matchMode);
            // Enabled is sent inverted: an enabled filter sends 0 and a disabled one sends 1. The
            // delete loop further down also sends 1 in this slot.
            remoteprocedureinterface.setParamValue(9, messagefilter.enabled ? (short)0 : (short)1);
            // The insert has to run before the child loops. executeSqlWithPKey's result replaces
            // id 0, and the rule and action rows below send that new id in slot 3 as their parent.
            if(messagefilter.id == 0)
            {
                messagefilter.id = remoteprocedureinterface.executeSqlWithPKey();
            } else
            {
                remoteprocedureinterface.executeSql(2);
            }
            for(FilterRule filterrule : (ArrayList<FilterRule>)(ArrayList)messagefilter.rules)
            {
                // Rules are screened like filters: a stored rule that is not dirty is skipped, and
                // a new rule takes its id from the insert.
                if(!filterrule.dirty && filterrule.id != 0)
                    continue;
                if(filterrule.id == 0)
                {
                    remoteprocedureinterface1.setParamValue(0, (short)0);
                } else
                {
                    remoteprocedureinterface1.setParamValue(0, (short)1);
                }
                remoteprocedureinterface1.setParamValue(1, filterrule.id);
                remoteprocedureinterface1.setParamValue(2, globalpoolinterface.getUserIDCode());
                remoteprocedureinterface1.setParamValue(3, messagefilter.id);
                remoteprocedureinterface1.setParamValue(4, (short)filterrule.field);
                remoteprocedureinterface1.setParamValue(5, filterrule.value);
                remoteprocedureinterface1.setParamValue(6, (short)filterrule.condition);
                remoteprocedureinterface1.setParamValue(7, filterrule.secondValue);
                remoteprocedureinterface1.setParamValue(8, (short)0);
                if(filterrule.id == 0)
                {
                    filterrule.id = remoteprocedureinterface1.executeSqlWithPKey();
                    // continue skips the update call, so a rule that was just inserted is not
                    // written a second time.
                    continue;
                }
                remoteprocedureinterface1.executeSql(2);
            }
            for(FilterRule filterrule1 : (ArrayList<FilterRule>)(ArrayList)messagefilter.removedRules)
            {
                // A removed rule that was never stored (id 0) needs no delete and is passed over.
                if(filterrule1.id == 0)
                    continue;
                remoteprocedureinterface1.setParamValue(0, (short)2);
                remoteprocedureinterface1.setParamValue(1, filterrule1.id);
                remoteprocedureinterface1.setParamValue(2, globalpoolinterface.getUserIDCode());
                remoteprocedureinterface1.setParamValue(3, filterrule1.id);
                remoteprocedureinterface1.setParamValue(4, (short)0);
                remoteprocedureinterface1.setParamValue(5, (String)null);
                remoteprocedureinterface1.setParamValue(6, (short)0);
                remoteprocedureinterface1.setParamValue(7, (String)null);
                remoteprocedureinterface1.setParamValue(8, (short)0);
                remoteprocedureinterface1.executeSql(2);
            }
            for(ActionFilter actionfilter : (ArrayList<ActionFilter>)(ArrayList)messagefilter.actions)
            {
                // An action is skipped if it is unmodified and already stored, or if its action
                // code is -1. A new action with code -1 is therefore not inserted at all.
                if(!actionfilter.modified && actionfilter.id != 0 || actionfilter.action == -1)
                    continue;
                if(actionfilter.id == 0)
                {
                    remoteprocedureinterface2.setParamValue(0, (short)0);
                } else
                {
                    remoteprocedureinterface2.setParamValue(0, (short)1);
                }
                remoteprocedureinterface2.setParamValue(1, actionfilter.id);
                remoteprocedureinterface2.setParamValue(2, globalpoolinterface.getUserIDCode());
                remoteprocedureinterface2.setParamValue(3, messagefilter.id);
                remoteprocedureinterface2.setParamValue(4, (short)actionfilter.action);
                remoteprocedureinterface2.setParamValue(5, actionfilter.value);
                remoteprocedureinterface2.setParamValue(6, (short)0);
                if(actionfilter.id == 0)
                {
                    actionfilter.id = remoteprocedureinterface2.executeSqlWithPKey();
                    continue;
                }
                remoteprocedureinterface2.executeSql(2);
            }
            for(ActionFilter actionfilter1 : (ArrayList<ActionFilter>)(ArrayList)messagefilter.removedActions)
            {
                // Removed actions are deleted the same way as removed rules: only when they have a
                // database id, and with 2 in slot 0.
                if(actionfilter1.id == 0)
                    continue;
                remoteprocedureinterface2.setParamValue(0, (short)2);
                remoteprocedureinterface2.setParamValue(1, actionfilter1.id);
                remoteprocedureinterface2.setParamValue(2, globalpoolinterface.getUserIDCode());
                remoteprocedureinterface2.setParamValue(3, actionfilter1.id);
                remoteprocedureinterface2.setParamValue(4, (short)0);
                remoteprocedureinterface2.setParamValue(5, (String)null);
                remoteprocedureinterface2.setParamValue(6, (short)0);
                remoteprocedureinterface2.executeSql(2);
            }
        }
        // Any non-empty removal list marks the task as changed, even when every removed filter has
        // id 0 and nothing gets deleted.
        Object removed[] = removedFilters.toArray();
        if(removed.length > 0)
            changed = true;
        for(int i = 0; i < removed.length; i++)
        {
            MessageFilter messagefilter1 = (MessageFilter)removed[i];
            if(messagefilter1.id != 0)
            {
                // The delete still sends the filter's type, name, order and match mode, with 1 in
                // the last slot.
                remoteprocedureinterface.setParamValue(0, (short)2);
                remoteprocedureinterface.setParamValue(1, messagefilter1.id);
                remoteprocedureinterface.setParamValue(2, globalpoolinterface.getUserIDCode());
                remoteprocedureinterface.setParamValue(3, (short)messagefilter1.type.getCode());
                remoteprocedureinterface.setParamValue(4, 0);
                remoteprocedureinterface.setParamValue(5, messagefilter1.name);
                remoteprocedureinterface.setParamValue(6, (String)null);
                remoteprocedureinterface.setParamValue(7, (short)messagefilter1.order);
                remoteprocedureinterface.setParamValue(8, (short)messagefilter1.matchMode);
                remoteprocedureinterface.setParamValue(9, (short)1);
                remoteprocedureinterface.executeSql(2);
            }
        }
        // Each procedure is closed once, after all rows have been written.
        remoteprocedureinterface.close();
        remoteprocedureinterface1.close();
        remoteprocedureinterface2.close();
        // finisher is signalled before the cache refresh, so a thread waiting on it can resume
        // while refreshCache and filtersChanged are still running.
        finisher.signal();
        if(changed)
        {
            // Only a run that wrote or removed something reloads this user's action cache and
            // notifies the preferences object.
            ActionQuery.refreshCache(globalpoolinterface, globalpoolinterface.getUserIDCode());
            ((UserPreferences)application.getUserPreferenceData()).filtersChanged();
        }
    }

    /**
     * Reads the flag that run sets. If it is called before run, or with a null refresher, it does
     * nothing.
     */
    public void runSwingUpdate()
    {
        if(changed && screenRefresher != null)
            screenRefresher.refreshScreen(RefreshScreenInterface.RefreshType.UPDATEPREF2, null);
    }

    final AppContext application;
    final ArrayList filters;
    final ArrayList removedFilters;
    final CompletionLatch finisher;
    final RefreshScreenInterface screenRefresher;
    boolean changed;
}
