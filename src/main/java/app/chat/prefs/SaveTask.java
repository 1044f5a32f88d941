package app.chat.prefs;

import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.gui.BackgroundTask;

import app.mail.ops.MessageSecurityQuery;
import app.messenger.ui.TrustedSource;

import java.util.ArrayList;

class SaveTask implements BackgroundTask {
	final SafeSendersPanel panel;
	
	boolean changed;
	
	SaveTask(SafeSendersPanel panel) {
		this.panel = panel;
		
		changed = false; //set to execute refreshScreen if something is updated/added
	}

	@Override
	public void run() {
		//save rows to db
		for(TrustedSource ts : (ArrayList<TrustedSource>) panel.model.rows) {
			if (!ts.enabled && ts.id != 0) {
				continue;
			}
				
			if (ts.name.length() == 0) {
				continue;
			}
			
			changed = true;
			
			MessageSecurityQuery.saveTrustedSource(ts, panel.application);
		}
			
		//delete rows from db
		for(TrustedSource ts : (ArrayList<TrustedSource>) panel.model.deletedRows) {
			//only rows already stored in the db need to be deleted
			if (ts.id != 0) {
				changed = true;
				
				ts.status = 128;
				MessageSecurityQuery.saveTrustedSource(ts, panel.application);
			}
		}
		
		panel.saveWaitObj.release();
	}
	
	@Override
	public void runSwingUpdate() {
		//we don't need this on every window ok
		if (changed) {
			//refresh grid to reflect recent savings/deletions
			panel.refreshScreen.refreshScreen(RefreshType.NORMAL, null);
		}
	}
}
