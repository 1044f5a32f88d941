/*
 * Starts a background sync for each visible account whose poll interval, in minutes, has passed,
 * and queues an account registry refresh on the Swing thread. A run does nothing while the session
 * or the global pool is disconnected.
 */
package app.messenger.ui;

import com.uvc.utils.TimeSpan;

import java.util.Calendar;

class AutoSyncTask implements Runnable {
	final EmailSyncManager owner;
	Calendar lastCheck;
	int runCount;

	AutoSyncTask(EmailSyncManager owner) {
		this.owner = owner;
		lastCheck = Calendar.getInstance();
		runCount = 0;
	}

	public void run() {
		if (owner.accountRegistry.session.isDisconnected() || owner.globalPool.isDisconnected())
			return;

		boolean forceArchiveCheck = false;
		Calendar now = Calendar.getInstance();
		for (com.uvc.mail.MessageContent account : owner.accountRegistry.getVisibleAccounts()) {
			int pollLevel = account.checkInterval;
			// An interval of 1 becomes 2. When idle time is at least 15, an interval under 15 is
			// doubled with a floor of 15, so 2 becomes 15 and 10 becomes 20.
			if (pollLevel == 1) pollLevel = 2;
			if (pollLevel < 15 && owner.appContext.getDesktopExtensions().getIdleTime() >= 15) {
				pollLevel *= 2;
				if (pollLevel < 15) pollLevel = 15;
			}

			if (account.validate() && pollLevel > 0 && (account.lastSyncDate == null || TimeSpan.difference(
							Calendar.MINUTE, account.lastSyncDate, now.getTime()) >= pollLevel)) {
				owner.startBackgroundSync(account, null, false, false);
				forceArchiveCheck = true;
				account.lastSyncDate = now.getTime();
			}
		}

		// The refresh runs when any sync started in this run, or when at least five minutes have
		// passed since the last refresh.
		if (forceArchiveCheck || TimeSpan.difference(Calendar.MINUTE, lastCheck.getTime(), now.getTime()) >= 5) {
			lastCheck = now;
			javax.swing.SwingUtilities.invokeLater(owner.accountRegistry::refreshIfChanged);
		}

		// every eleventh run, remove expired responses
		runCount++;
		if (runCount > 10) {
			owner.removeExpiredResponses();
			runCount = 0;
		}
	}
}
