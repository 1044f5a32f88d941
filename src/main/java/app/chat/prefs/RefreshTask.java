/*
 * Loads the quick actions into the panel's model on the background thread when the client is
 * online. In runSwingUpdate, when offline, it shows a notice and disables every button; in either
 * case it refreshes the table from the model and clears the wait cursor set by
 * initializeComponents.
 */
package app.chat.prefs;

import com.uvc.gui.BackgroundTask;
import com.uvc.ui.DialogUtils;
import com.uvc.utils.LocaleUtils;


class RefreshTask implements BackgroundTask
{
	final QuickActionsPanel owner;

	@Override
	public void run()
	{
		if (!owner.application.getGlobalPool().isWorkingOffline())
		{
			owner.actionsModel.loadActions(common.FilterType.FLAGGED_SEARCH.getCode());
		}
	}
	
	@Override
	public void runSwingUpdate()
	{
		if (owner.application.getGlobalPool().isWorkingOffline())
		{
			DialogUtils.showMessage(owner, LocaleUtils.getString("Resources/LocaleInfo", "ModuleNotAvailableOffline"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 1, false);
			owner.newButton.setEnabled(false);
			owner.deleteButton.setEnabled(false);
			owner.editButton.setEnabled(false);
			owner.upButton.setEnabled(false);
			owner.downButton.setEnabled(false);
		}
		owner.actionsModel.fireTableDataChanged();
		owner.parentDialog.setCursor(null);
	}
	
	RefreshTask(final QuickActionsPanel pOwner)
	{
		owner=pOwner;
	}

}
