/*
 * Fetches an account's folder list in run and loads it into the dialog's sent and deleted folder
 * trees in runSwingUpdate. A nonzero account index first asks the mailbox controller for shared
 * folders. Otherwise, or when none come back, it opens an IMAP session to list the folders and
 * read their separator.
 */
package app.chat.prefs;

import com.uvc.mail.MailSession;
import com.uvc.mail.MessageContent;
import com.uvc.data.GroupFolderData;
import com.uvc.ui.MessageDialogs;
import com.uvc.ui.SwingTask;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

class FolderLoadTask implements SwingTask {
	final AccountSettingsDialog owner;
	final MessageContent account;
	GroupFolderData[] folders;
	char separator;

	FolderLoadTask(AccountSettingsDialog owner, MessageContent account) {
		this.owner = owner;
		this.account = account;
		folders = null;
	}

	@Override
	public void run() {
		if (owner.accountIndex != 0)
			folders = owner.mailboxController.getSharedFolders(account);
		// Shared folders return here with separator left at zero, which makes the tree panel lay
		// them out with FolderTreeBuilder instead of splitting paths.
		if (folders != null && folders.length > 0)
			return;
		MailSession session2;
		try {
			session2 = owner.serverProber.openSession("imap", account, null, false, null);
		} catch (Throwable thr) {
			UVCLogger.logError(thr, account.getDisplayName() + " - " + account.emailAddress
					+ ": " + thr.toString(), false);
			String msg = owner.messengerBundle.getString("EmailFailedWarning") + ' ';
			msg += account.describeError(thr.toString());
			MessageDialogs.show(owner, msg, LocaleUtils
					.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, true);
			// On a failed connect, folders stays null, so runSwingUpdate gives both trees an empty
			// model.
			owner.detectionRunning = false;
			return;
		}
		try {
			folders = owner.serverProber.listFolders(session2);
			separator = owner.serverProber.readSeparator(session2);
		} catch (Throwable thr2) {
			UVCLogger.logError(thr2, null, true);
			owner.detectionRunning = false;
		}
		// The session is closed whether or not listing succeeded, since the listing error is
		// caught above.
		owner.serverProber.closeSession(session2);
	}

	@Override
	public void runSwingUpdate() {
		owner.sentFolders.loadFolders(owner.globalPool.getUserIDCode(), account, folders,
				separator);
		owner.deletedFolders.loadFolders(owner.globalPool.getUserIDCode(), account, folders,
				separator);
		owner.cancelled = true;
	}

}
