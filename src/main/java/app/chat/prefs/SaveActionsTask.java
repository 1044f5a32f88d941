/*
 * Writes quick-action changes to the database through two remote procedures, one for filters and
 * one for their action steps, where parameter 0 selects insert (0), update (1) or delete (2). Each
 * new or dirty filter is saved first and takes its new id from the insert. Its new or modified
 * steps are then saved and its removed steps deleted. After the loop, every removed filter is
 * deleted. The done latch is released when the writes end; then, if anything changed, the cache is
 * refreshed and the preferences are notified, and runSwingUpdate asks the refresh listener to
 * redraw.
 */
package app.chat.prefs;

import model.ActionFilter;
import filters.MessageFilter;
import common.UserPreferences;
import model.db.ActionQuery;

import com.uvc.WaitLatch;
import com.uvc.AppContext;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.gui.BackgroundTask;
import com.uvc.services.GlobalPoolInterface;

import java.util.ArrayList;

final class SaveActionsTask implements BackgroundTask
{
	final ArrayList filters;
	final ArrayList removedActions;
	final AppContext application;
	final WaitLatch doneLatch;
	/**
	 * Set when any filter is written or the removed list is non-empty, even if every removed entry
	 * has id 0 and nothing is deleted.
	 */
	boolean changed;
	final RefreshScreenInterface refreshListener;
	
	SaveActionsTask(final AppContext pApplication, final ArrayList pActions, final ArrayList pRemovedActions, final WaitLatch pDoneLatch, final RefreshScreenInterface pRefreshListener)
	{
		application=pApplication;
		filters=pActions;
		removedActions=pRemovedActions;
		doneLatch=pDoneLatch;
		refreshListener=pRefreshListener;
		changed=false;
	}
	
	@Override
	public void run()
	{
		final GlobalPoolInterface globalPool=application.getGlobalPool();
		final RemoteProcedureInterface filterProc=globalPool.getRemoteProcedure("GV_Filters_470", 10, null);
		final RemoteProcedureInterface actionProc=globalPool.getRemoteProcedure("GV_UserMessageFilterActions_420", 7, null);
		for (int i=0; i<filters.size(); i++)
		{
			final MessageFilter filter=(MessageFilter)filters.get(i);
			// Saved entries (non-zero id) that are not dirty are skipped; new entries are always
			// written.
			if (!filter.dirty && filter.id != 0) continue;
			
			changed=true;
			
			// 0 = insert, 1 = update
			if (filter.id==0) filterProc.setParamValue(0, (short)0);
			else filterProc.setParamValue(0, (short)1);
			
			filterProc.setParamValue(1, filter.id);
			filterProc.setParamValue(2, globalPool.getUserIDCode());
			filterProc.setParamValue(3, (short)filter.type.getCode());
			filterProc.setParamValue(4, 0);
			filterProc.setParamValue(5, filter.name);
			filterProc.setParamValue(6, filter.shortcut);
			filterProc.setParamValue(7, (short)filter.order);
			filterProc.setParamValue(8, (short)filter.matchMode);
			// Stored inverted: an enabled filter sends 0, a disabled one 1.
			filterProc.setParamValue(9, filter.enabled ? (short)0 : (short)1);
			
			// New filters take the key returned by the insert, so the steps below reference the
			// real filter id and a later save updates instead of inserting again.
			if (filter.id==0) filter.id=filterProc.executeSqlWithPKey();
			else filterProc.executeSql(2);
			
			for (int ii=0; ii<((ArrayList)filter.actions).size(); ii++)
			{
				final ActionFilter action=(ActionFilter)((ArrayList)filter.actions).get(ii);
				if (!action.modified && action.id != 0) continue;
				// Steps with action -1 are never written.
				if (action.action==-1) continue;
				
				if (action.id==0) actionProc.setParamValue(0, (short)0);
				else actionProc.setParamValue(0, (short)1);
				
				actionProc.setParamValue(1, action.id);
				actionProc.setParamValue(2, globalPool.getUserIDCode());
				actionProc.setParamValue(3, filter.id);
				actionProc.setParamValue(4, (short)action.action);
				actionProc.setParamValue(5, action.value);
				actionProc.setParamValue(6, (short)0);
				
				if (action.id==0) action.id=actionProc.executeSqlWithPKey();
				else actionProc.executeSql(2);
			}
			
			// Removed steps are deleted only when their filter is itself new or dirty, because
			// this loop sits after the skip check at the top of the filter loop.
			for (int ii=0; ii<((ArrayList)filter.removedActions).size(); ii++)
			{
				final ActionFilter action=(ActionFilter)((ArrayList)filter.removedActions).get(ii);
				if (action.id==0) continue;

				// 2 = delete
				actionProc.setParamValue(0, (short)2);
				actionProc.setParamValue(1, action.id);
				actionProc.setParamValue(2, globalPool.getUserIDCode());
				actionProc.setParamValue(3, action.id);
				actionProc.setParamValue(4, (short)0);
				actionProc.setParamValue(5, (String)null);
				actionProc.setParamValue(6, (short)0);
				actionProc.executeSql(2);
			}
		}
		if (removedActions.size()>0) changed=true;
		for (int i=0; i<removedActions.size(); i++)
		{
			final MessageFilter filter=(MessageFilter)removedActions.get(i);
			// A filter with id 0 was never inserted, so there is no row to delete.
			if (filter.id==0) continue;
			filterProc.setParamValue(0, (short)2);
			filterProc.setParamValue(1, filter.id);
			filterProc.setParamValue(2, globalPool.getUserIDCode());
			filterProc.setParamValue(3, (short)filter.type.getCode());
			filterProc.setParamValue(4, 0);
			filterProc.setParamValue(5, filter.name);
			filterProc.setParamValue(6, (String)null);
			filterProc.setParamValue(7, (short)filter.order);
			filterProc.setParamValue(8, (short)filter.matchMode);
			filterProc.setParamValue(9, (short)1);
			filterProc.executeSql(2);
		}
		filterProc.close();
		actionProc.close();
		// Released before the cache refresh, so a caller waiting on the latch may continue while
		// the refresh is still running.
		doneLatch.release();
		if (changed)
		{
			ActionQuery.refreshCache(globalPool, globalPool.getUserIDCode());
			((UserPreferences)application.getUserPreferenceData()).filtersChanged();
		}
	}
	
	@Override
	public void runSwingUpdate()
	{
		if (changed && refreshListener!=null)
		{
			refreshListener.refreshScreen(RefreshScreenInterface.RefreshType.UPDATEPREF2, null);
		}
	}
}
