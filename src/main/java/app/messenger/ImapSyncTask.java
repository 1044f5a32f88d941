/*
 * Runs one sync pass for a MessageSyncTask session in two steps: run does the work off the UI
 * thread, then runSwingUpdate does the UI-side follow-up. run looks up the inbox for IMAP accounts
 * that lack one and registers the session with the sync registry. In interactive mode it then
 * performs the sync itself. runSwingUpdate does nothing unless registration succeeded. Otherwise
 * it either delegates to the session's own Swing update (interactive) or posts a "connecting"
 * status and queues the session on the thread pool.
 */
package app.messenger;

import com.uvc.services.StatusBarInterface;
import com.uvc.gui.BackgroundTask;
import com.uvc.utils.LocaleUtils;

import java.util.Calendar;

class ImapSyncTask
  implements BackgroundTask
{
  final boolean interactive;
  final int syncMode;
  final MessageSyncTask session;
  /**
   * Written by run and read by runSwingUpdate, so run must come first; until then it stays false
   * and runSwingUpdate returns at once.
   */
  private boolean succeeded = false;

  ImapSyncTask(MessageSyncTask session, boolean interactive, int syncMode) { this.session = session;
    this.interactive = interactive;
    this.syncMode = syncMode;
  }

  @Override
  public void run()
  {
	  if ((session.folder == null) && (session.account.isImap())) {
      session.folder = session.findInboxFolder();
    }
	  // A false return ends this task here and also turns runSwingUpdate into a no-op.
	  this.succeeded = session.syncRegistry.tryLockEmailSync(session, 5);
    if (!this.succeeded) {
      return;
    }
    if (this.interactive) {
      startSync();
    }
  }

  private void startSync() {
	  // CancelSyncAction reads this flag to decide whether a cancel request must also be sent to
	  // the server.
	  session.sharedComputer = true;
	  session.selectInboxFolder();

	  session.lastSyncTime = System.currentTimeMillis();
	  // Clearing the account/folder entries first leaves the summary panel showing only the new
	  // "synchronizing" line for this pass.
	  SendRecvSummaryPanel.removeFolder(session.account, session.currentFolder);
	  String statusMsg = LocaleUtils.getTimeFormat().format(Calendar.getInstance().getTime()) + ": " + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Synchronizing_messages") + " - " + session.account.toString();
	  SendRecvSummaryPanel.addMessage(session.account, session.currentFolder, statusMsg, null, false, false, false);
	  // Each session gets its own status slot, offset by 10. Clicking the entry runs
	  // StatusCallback, which brings the mailbox window forward.
	  session.messenger.getStatusBar().updateStatusBar(StatusBarInterface.ActionType.BUSYSTATUS, 10 + session.statusSlot, statusMsg, StatusBarInterface.Status.BUSY, new StatusCallback(session.folderManager, session.account));

	  // The account is marked as syncing before messages are fetched, and newly added messages are
	  // applied only after synchronizeMessages returns.
	  session.account.beginSync();
	  session.fetchNewMessages(this.syncMode);
	  session.applyAddedMessages();
  }

  @Override
  public void runSwingUpdate()
  {
    if (!this.succeeded) {
      return;
    }
    if (this.interactive) {
      session.runSwingUpdate();
    } else {
      // Non-interactive path: the text is "connecting to", then the IMAP or plain incoming-server
      // label, then the account name.
      String statusMsg = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "EmailConnectingTo") + ' ';
      if (!session.account.isImap()) {
        statusMsg = statusMsg + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Incoming_mail_server:");
      } else {
        statusMsg = statusMsg + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Incoming_mail_server(IMAP):");
      }
      statusMsg = statusMsg + ' ' + session.account.toString();
      session.messenger.getStatusBar().updateStatusBar(StatusBarInterface.ActionType.BUSYSTATUS, 10 + session.statusSlot, statusMsg, StatusBarInterface.Status.BUSY, new StatusCallback(session.folderManager, session.account));

      // The session itself is the background job, so the actual sync runs after this status is
      // shown.
      session.messenger.getThreadPool().invokeInBackground(session);
    }
  }
}
