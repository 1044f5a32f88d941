/*
 * Fills the owning dialog's account record from the account cache in run, then has the dialog
 * populate its fields and reset the cursor in runSwingUpdate.
 */
package app.chat.prefs;

import app.mail.ops.EmailAccountCache;
import com.uvc.mail.MessageContent;
import com.uvc.database.ResultSetInterface;
import com.uvc.ui.SwingTask;

class AccountLoadTask implements SwingTask {
	final AccountSettingsDialog owner;

	AccountLoadTask(AccountSettingsDialog owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Skips when the index is zero or a record is already loaded, so a second run does not
		// query again.
		if (owner.accountIndex == 0 || owner.account != null)
			return;
		owner.account = new MessageContent();
		ResultSetInterface rs = (new EmailAccountCache(0, owner.accountIndex, 0,
				owner.globalPool.getUserIDCode(),0,owner.application)).query();
		// A null result or an empty row set leaves the new record unfilled but still set, so later
		// runs also skip.
		if (rs != null) {
			if (rs.moveNext())
				owner.account.loadFrom(rs);
			rs.close();
		}
	}

	@Override
	public void runSwingUpdate() {
		owner.populateFields();
		owner.setCursor(null);
	}

}
