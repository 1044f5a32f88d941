/*
 * Turns external changes to one account's folder into delayed background syncs of that folder.
 * Each event releases the folder and calls scheduleCheck, which merges a burst of calls into one
 * pending run on the thread pool and backs off when calls repeat within a minute. run looks the
 * account up again by its code and syncs the folder, or stops for good if the account is gone.
 */
package app.messenger.ui;

import com.uvc.data.GroupFolderData;
import com.uvc.utils.UVCLogger;

public class MessageChangeNotifier implements com.uvc.mail.MessageChangeListener, Runnable {
	final EmailSyncManager owner;
	private com.uvc.mail.MessageContent emailData;
	private final GroupFolderData folder;
	private long lastChangeTime;
	private boolean changeFlag;
	private boolean deleteFlag;
	private boolean silentFlag;
	/**
	 * These hold the start of the current one-minute window and the number of scheduleCheck calls
	 * in it. Both feed the back-off delay.
	 */
	long lastScheduleTime;
	int scheduleCount;
	public boolean stopped;
	private boolean scheduled;

	MessageChangeNotifier(EmailSyncManager sync, com.uvc.mail.MessageContent emailData, GroupFolderData folder) {
		this.owner = sync;
		stopped = false;
		scheduleCount = 0;
		this.emailData = emailData;
		this.folder = folder;
	}

	MessageChangeNotifier(EmailSyncManager sync, com.uvc.mail.MessageContent emailData, GroupFolderData folder,
			long currentFlags, boolean onServer, boolean forMe, boolean allowed) {
		this.owner = sync;
		stopped = false;
		scheduleCount = 0;
		this.emailData = emailData;
		this.folder = folder;
		lastChangeTime = currentFlags;
		changeFlag = onServer;
		deleteFlag = forMe;
		silentFlag = allowed;
	}

	public void onMessagesReceived(int count) {
		UVCLogger.log("messagesReceived: " + count);
		if (count > 0) scheduleCheck(false);				
	}
	
	private void scheduleCheck(boolean immediate) {		
		if (owner.globalPool.isDisconnected()) return;
				
		scheduleCount++;
		// While a run is pending, further calls only raise the count; the pending run covers them.
		if (scheduled) return;
		scheduled = true;

		// do not try too often, and back off if we try too often.
		int delay = immediate ? 0 : 10;
		// Within a minute of the window start the delay is 15 seconds, or 30 after more than two
		// calls, even for an immediate request. Otherwise a new window opens with a delay of 0 or
		// 10 seconds. For example, a first call 20 seconds into the window waits 15 seconds.
		if (System.currentTimeMillis() - lastScheduleTime < 60 * 1000) {
			delay = (scheduleCount > 2) ? 30 : 15;
		} else {
			lastScheduleTime = System.currentTimeMillis();
			scheduleCount = 1;
		}

		// The delay is counted in seconds and multiplied by 1000 for the pool.
		owner.appContext.getThreadPool().schedule(this, delay * 1000);
	}

	@Override
	public boolean isStopped() { return stopped; }

	public void onMessageDeleted() {
		UVCLogger.log("message Deleted externally.");

		owner.releaseFolder(folder);
		// A deletion asks for an immediate check, while a change uses the normal 10-second delay.
		scheduleCheck(true);
	}

	public void onMessageChanged(long currentFlags, boolean onServer, boolean forMe, boolean allowed) {
		UVCLogger.log("message Changed externally: " + currentFlags);

		owner.releaseFolder(folder);
		scheduleCheck(false);
	}

	public void run() {
		// The pending flag is cleared first, so events that arrive during the sync schedule
		// another run.
		if (scheduled && !stopped) {
			scheduled = false;

			com.uvc.mail.MessageContent newemaildata = owner.accountRegistry.findAccountByCode(emailData.accountCode, false);
			if (newemaildata != emailData)
				UVCLogger.log("newemaildata != old emaildata in IMAPMessageNotify: " + newemaildata);

			// If the account is no longer found, the notifier stops and every later run does
			// nothing.
			if (newemaildata != null)
				emailData = newemaildata;
			else
				stopped = true;

			if (!stopped && emailData != null) owner.startBackgroundSync(emailData, folder, false, false);
		}
	}

}
