/*
 * Holds the quick actions shown by QuickActionsPanel as a Swing table model, tracks entries
 * deleted in this session, and loads the list from the database. loadActions, called from
 * RefreshTask's background run, fetches the filters on the calling thread while their action steps
 * are fetched in parallel. It joins the two by filter id and swaps the new list in under the
 * object lock. The panel's mutators synchronize on the same lock, and the dirty flags set here
 * tell SaveActionsTask which entries to write.
 */
package app.chat.prefs;

import com.uvc.WaitLatch;
import com.uvc.database.ResultSetInterface;
import com.uvc.gui.table.ColumnSpec;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import model.ActionFilter;
import filters.MessageFilter;
import model.db.ActionQuery;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

class QuickActionsTableModel extends AbstractTableModel
{
	final QuickActionsPanel panel;
	final ColumnSpec[] columns;
	ArrayList actions; //<QuickAction
	/**
	 * Receives entries deleted by removeAction so the save can delete them from the database.
	 */
	ArrayList removedActions; //<QuickAction
	private final WaitLatch loadLatch;
	private boolean loading;
	
	QuickActionsTableModel(final QuickActionsPanel pPanel)
	{
		panel=pPanel;
		columns=new ColumnSpec[]
		{
			new ColumnSpec(null, panel.bundle.getString("Quick_Action_Name"), 100, 10, true),
			new ColumnSpec(null, LocaleUtils.getText("Shortcut"), 20, 0, true)
		};
		loadLatch=new WaitLatch();
		loading=false;
		actions=new ArrayList();
		removedActions=new ArrayList();
		
	}
	
	synchronized MessageFilter actionAt(final int pIndex)
	{
		return (MessageFilter)actions.get(pIndex);
	}
	
	synchronized void removeAction(final int pIndex)
	{
		removedActions.add((MessageFilter)actions.get(pIndex));
		actions.remove(pIndex);
		fireTableRowsDeleted(pIndex, pIndex);
	}
	
	synchronized void addAction(final MessageFilter pAction)
	{
		if (actions.size()>0)
		{
			// Appends after the current last entry's order, so a last order of 4 gives the new
			// entry 5; added to an empty list, the entry keeps its own order.
			pAction.order=((MessageFilter)actions.get(actions.size()-1)).order+1; //neue Action als letzte Position hinzufuegen
		}
		actions.add(pAction);
		final int pos=actions.size();
		fireTableRowsInserted(pos-1, pos-1);
	}
	
	synchronized void setAction(final int pIndex, final MessageFilter pAction)
	{
		actions.set(pIndex, pAction);
		fireTableRowsUpdated(pIndex, pIndex);
	}
	
	/**
	 * Swaps both the list positions and the order values, so each order stays with its position.
	 * Rows 2 and 3 with orders 7 and 8 end with the former row 3 at index 2, holding order 7. Both
	 * entries are marked dirty because SaveActionsTask skips saved entries that are not dirty.
	 * Fires no table event; callers do that.
	 */
	synchronized void swapRows(final int pRowIndex1, final int pRowIndex2)
	{
		final MessageFilter action1=(MessageFilter)actions.get(pRowIndex2);
		final int oldPos=action1.order;
		final MessageFilter action2=(MessageFilter)actions.get(pRowIndex1);
		action1.order=action2.order;
		action2.order=oldPos;
		
		//Trick: Wir aendern Aktionen 2 und 1, um Neuanordnung zu erzwingen
		action2.dirty=true;
		action1.dirty=true;
		
		actions.set(pRowIndex2, action2);
		actions.set(pRowIndex1, action1);
	}
	
	public int getRowCount()
	{
		return actions == null ? 0 : actions.size();
	}

	public int getColumnCount()
	{
		return columns.length;
	}

	public String getColumnName(final int pColIndex)
	{
		return columns[pColIndex].toString();
	}

	public Class getColumnClass(final int pColIndex)
	{
		return String.class;
	}

	public boolean isCellEditable(final int pRowIndex, final int pColIndex)
	{
		return pColIndex==0; //nur der Name editierbar
	}

	public synchronized Object getValueAt(final int pRowIndex, final int pColIndex)
	{
		final int count=getRowCount();
		// Out-of-range rows yield an empty string instead of throwing.
		if (pRowIndex<0 || pRowIndex>=count) return "";
		final MessageFilter action=(MessageFilter)actions.get(pRowIndex);
		switch (pColIndex)
		{
			case 0:
				return action.name;
			case 1:
				return action.shortcut;
		}
		return "";
	}
	
	public void setValueAt(final Object pValue, final int pRowIndex, final int pColIndex)
	{
		final MessageFilter action=(MessageFilter)actions.get(pRowIndex);
		switch (pColIndex)
		{
			case 0:
				// An unchanged name leaves the entry clean. Otherwise the entry is marked dirty
				// and the name is cut to 50 characters, so a 60-character name keeps its first 50.
				if (pValue.toString().equals(action.name)) return;
				action.dirty=true;
				action.name=pValue.toString();
				final int maxLength=50;
				if (action.name.length()>maxLength) action.name=action.name.substring(0, maxLength);
				break;
		}
	}
	
	/**
	 * Blocks the calling thread on both queries. It waits at most 30 seconds for the step query,
	 * then attaches whatever steps were collected. Always returns 1.
	 */
	int loadActions(final int pEntity)
	{
		final ArrayList newActions=new ArrayList();
		
		final ArrayList actionSteps=new ArrayList(); 
		// Aktionen parallel zu den Filtern laden
		panel.application.getThreadPool().invokeInBackground(() ->
		{
			final ResultSetInterface rs1=new ActionQuery(2, panel.globalPool.getUserIDCode(), pEntity, panel.application).execute();
			if (rs1!=null)
			{
				while (rs1.moveNext())
				{
					try
					{
						final int pk=rs1.getLong(0);
						final int filterid=rs1.getLong(1);
						final short actiontype=rs1.getShort(2);
						final String parameter=rs1.getStringNoNull(3);
						final short properties=rs1.getShort(4);
						// Rows with key 0 are skipped; a failing row is logged and the loop
						// continues with the next.
						if (pk==0) continue;
						
						final ActionFilter action=new ActionFilter(pk, filterid, actiontype, parameter);
						actionSteps.add(action);
					}
					catch (final Throwable e)
					{
						UVCLogger.logError(e, "GV_SelectUserMessageFilterActions_420: "+e, false);
					}
				}
				rs1.close();
			}
			loadLatch.release();
		});
		final ResultSetInterface rs=new ActionQuery(0, panel.globalPool.getUserIDCode(), pEntity, panel.application).execute();
		if (rs!=null)
		{
			int lastPos=-1;
			while (rs.moveNext())
			{
				final MessageFilter a=MessageFilter.fromResultSet(rs);
				if (a!=null)
				{
					a.removedActions=new ArrayList();
					newActions.add(a);
					// Each bump is compared against the following row, so orders 1,1,2 become
					// 1,2,3, and every bumped entry is marked dirty so the save rewrites it.
					if (a.order==lastPos)
					{
						a.order++; //doppelte Position korrigieren
						a.dirty=true; //Datenbank updaten
					}
					lastPos=a.order;
				}
			}
			rs.close();
		}
		
		loadLatch.waitFor(30*1000); //max 30 sec
		
		//Aktionen zu den Filtern hinzufuegen
		for (int i=0; i<newActions.size(); i++)
		{
			final MessageFilter a=(MessageFilter)newActions.get(i);
			for (int ii=0; ii<actionSteps.size(); ii++)
			{
				final ActionFilter as=(ActionFilter)actionSteps.get(ii);
				// A step is attached to each filter whose id equals its filterCode; steps matching
				// no filter are dropped.
				if (as.filterCode==a.id)
				{
					a.actions.add(as);
				}
			}
		}
		
		synchronized (this) // Nachfolgende Actions duerfen sich nicht ueberlappen!
		{
			actions=newActions;
		}
		
		return 1;
	}	
}
