/*
 * Moves or copies a set of messages between mail folders as one undoable edit. The constructor
 * resolves the real target, may remove the row from the table ahead of time, and may show a wait
 * cursor. run calls execute, which does the database and IMAP work and collects its results in
 * success, movedMessages and failedMessages. runSwingUpdate then reads those results to restore or
 * drop rows, and applyResults updates the folder nodes, counts and table and registers the undo.
 * execute must therefore run before runSwingUpdate, because it creates both result lists. Messages
 * that are not in an unavailable IMAP folder are handled together; the rest are handled one IMAP
 * folder at a time.
 */
package app.messenger.ui;

import com.uvc.core.ApplicationInterface;
import com.uvc.data.GroupFolderData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;
import com.uvc.mail.MessageContent;
import com.uvc.ui.SwingTask;
import com.uvc.ui.PopupMenuUtils;
import app.mail.ops.MessageResultSet;
import filters.MessageFilter;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.undo.AbstractUndoableEdit;

class MoveMessagesEdit extends AbstractUndoableEdit implements SwingTask {

	/**
	 * Replaced in runSwingUpdate by only the messages that actually moved, so undo and
	 * getPresentationName later work with that subset.
	 */
	MessageData[] messages;
	private FolderNode sourceFolder;
	FolderNode targetFolder;
	private boolean copy;
	private boolean showWaitCursor = false;
	/**
	 * Set when the constructor already took the single message's row out of the table;
	 * runSwingUpdate uses it to put the row back on failure or to finish the IMAP cleanup.
	 */
	private boolean optimisticRemove = false;
	private MessageContent sourceEmailData;
	private boolean registerUndo;
	private boolean success = false;
	private boolean fromTrash = false;
	/**
	 * Created fresh by each execute call and read by runSwingUpdate; applyResults sets both lists
	 * to null once the edit is registered for undo.
	 */
	private ArrayList failedMessages;
	private ArrayList movedMessages;
	final MailboxController controller;

	MoveMessagesEdit(
		MailboxController controller,
		MessageData[] messages,
		FolderNode sourceFolder,
		FolderNode targetFolder,
		boolean copy,
		boolean registerUndo,
		boolean showWaitCursor
	) {
		this.controller = controller;
		this.messages = messages;
		this.sourceFolder = sourceFolder;
		this.targetFolder = targetFolder;
		this.copy = copy;
		this.registerUndo = registerUndo;
		this.showWaitCursor = showWaitCursor;

		// folder type 5 is the trash folder
		if (sourceFolder.getData().getType() == 5 &&
			targetFolder.getData().getType() != 5)
			fromTrash = true;

		// when dropping on the IMAP Inbox, use the IMAP folder of the source account with the same URL
		if (sourceFolder.getData().isIMAPFolder() && targetFolder == controller.rootFolder &&
			controller.rootFolder != controller.draftsFolder)
			for (FolderNode folder : (java.util.List<FolderNode>) controller.getFolderNodes()) if (folder.getData().isIMAPFolder() &&
				folder.getData().getUserCode() == sourceFolder.getData().getUserCode() &&
				folder.getData().getURL().equalsIgnoreCase(sourceFolder.getData().getURL())) {
				// Replaces the drop target with the IMAP folder of the same user and URL, so later
				// steps work against that folder and not the root.
				this.targetFolder = folder;
				break;
			}

		// if moving (not copying) a message from the current folder on the Event Dispatch Thread, pre-emptively remove the message
		if (showWaitCursor && SwingUtilities.isEventDispatchThread() && !copy &&
			sourceFolder == controller.currentFolder && messages.length == 1) {
			// Only a single message shown in the current folder is removed early; if it has no
			// row, nothing changes and the wait cursor stays.
			int rowIndex = controller.indexOfMessage(messages[0]);
			if (rowIndex != -1) {
				controller.removeMessageRow(rowIndex);
				optimisticRemove = true;
				// The row is already gone, so no wait cursor is shown.
				showWaitCursor = false;
				if (targetFolder.getData().isIMAPFolder())
					synchronized (controller.activeSendTasks) {
						// Registered as a pending move until runSwingUpdate removes it, which
						// happens only for IMAP targets.
						controller.activeSendTasks.add(this);
					}
			}
		}
		// runSwingUpdate resets the cursor only while showWaitCursor is still true.
		if (showWaitCursor)
			controller.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
	}

	@Override
	public void undo() {
		super.undo();
		// A move is undone by a reverse edit from target back to source, run in the background.
		// Its registerUndo is false so the reverse edit is not added to the undo history itself.
		if (!copy)
			// move the message back from target to source
			controller.appContext.getThreadPool().invokeInBackground(new MoveMessagesEdit(controller, messages,
				targetFolder, sourceFolder, false, false, true));
		else {
			// A copy is undone through a command handler over the target folder's messages, with
			// enabled cleared before the command is issued.
			MessageCommandHandler handler = new MessageCommandHandler(controller, targetFolder, messages);
			handler.enabled = false;
			handler.onCommand(10, 100);
		}
	}

	@Override
	public String getPresentationName() {
		// Only the delete label uses the first message's text; the move and copy labels name the
		// target folder.
		String name = (messages == null || messages[0] == null) ? "" : '"' + messages[0].toString() + '"';
		String s = targetFolder.getData().getType() == 5 ? (LocaleUtils.getString(
			"Resources/MainPackage/LocaleInfo", "Delete") + ' ' + name) : (!copy ? (LocaleUtils.getString(
			"Resources/Messenger/LocaleInfo", "Move_to_Folder") + " \"" + targetFolder.toString() + '"') : (LocaleUtils.getString(
			"Resources/Messenger/LocaleInfo", "Copy_Message...") + " \"" + targetFolder.toString() + '"'));
		// Long labels are cut to 50 characters plus "...", so a 60-character label becomes 53
		// characters.
		if (s.length() > 50) s = s.substring(0, 50) + "...";
		return s;
	}

	@Override
	public void run() {
		execute();
	}

	private boolean moveTo(FolderNode candidate) {
		// Restores the messages into the candidate folder's code under the source folder's user.
		// It needs movedMessages, so it only works after execute has created the list.
		success = MessageResultSet.undeleteMessages(controller.session, 0, messages, sourceFolder.getData()
			.getUserCode(), candidate.getData().getFolderCode());
		// On success each message is updated in place, and the two item counts for its folder user
		// are adjusted with opposite flags.
		if (success) for (MessageData message : messages) if (message != null) {
			message.setDeliveryFlag(false);
			message.setFolder(candidate.getData());// update message instead of deleting and re-adding it
			controller.userSettings.updateItemCount(1, message.getFolderUserCode(),
				false);
			controller.userSettings.updateItemCount(2, message.getFolderUserCode(), true);
			movedMessages.add(message);
		}
		return success;
	}

	private boolean isFolderAvailable(GroupFolderData data) {
		// A folder counts as available only when it belongs to the session user and one of the
		// visible accounts matches it.
		if (data.getUserCode() != controller.session.getUserIDCode())
			return false;
		return MailboxController.findAccountForFolder(controller.getVisibleAccounts(), data) != null;
	}

	final boolean execute() {
		failedMessages = new ArrayList();
		movedMessages = new ArrayList();

		// if moving from trash, use the undeleteMessages method
		if (fromTrash) {
			// A non-IMAP target from trash returns the undelete result directly. An IMAP target is
			// first undeleted into the root folder; if that fails for the user's own folder,
			// execute stops, and otherwise it goes on to the general move below.
			if (!targetFolder.getData().isIMAPFolder())
				return moveTo(targetFolder);
			else if (!moveTo(controller.rootFolder))
				if (sourceFolder.getData().getUserCode() == controller.session.getUserIDCode()) return false;
		}

		// Working copy in which each handled message is set to null; the entries left over are
		// processed per IMAP folder in the loop below.
		MessageData[] remaining = new MessageData[messages.length];
		System.arraycopy(messages, 0, remaining, 0, messages.length);
		ArrayList batch = new ArrayList();
		boolean remote = false;
		for (int idx = 0; idx < remaining.length; idx++) {
			// Precedence is null, or (IMAP and unavailable): only nulls and messages in an
			// unavailable IMAP folder stay behind.
			if (remaining[idx] == null || remaining[idx].getFolder().isIMAPFolder() &&
				!isFolderAvailable(remaining[idx].getFolder())) continue;
			batch.add(messages[idx]);
			remaining[idx] = null;
			// remote is set when any message in the batch is not owned locally, and it is passed
			// on to the external IMAP move.
			if (!messages[idx].isOwnedLocally()) remote = true;
		}

		// move the messages that are not in an unavailable IMAP folder
		if (!batch.isEmpty()) {
			MessageData[] groupMessages = (MessageData[]) batch.toArray(new MessageData[batch.size()]);
			// An IMAP target goes through moveExternalMessages from the source folder; any other
			// target is a plain database move or copy.
			if (targetFolder.getData().isIMAPFolder()) success = moveExternalMessages(sourceFolder, groupMessages,
				remote);
			else {
				success = MessageResultSet.moveMessages(controller.session, groupMessages, targetFolder.getData(),
					copy);
				if (success) movedMessages.addAll(batch);
			}
		}

		// the remaining messages are moved in groups, one IMAP folder at a time
		while (true) {

			ArrayList group = new ArrayList(remaining.length);
			// get set of messages from the same IMAP folder
			FolderNode candidate = null;
			// The first remaining message decides the candidate folder, and only messages with the
			// same folder code join the group. The others stay in remaining for the next pass.
			for (int idx = 0; idx < remaining.length; idx++) {
				if (remaining[idx] == null) continue;
				if (candidate == null) candidate = controller.findFolderByCodes(remaining[idx].getFolderUserCode(),
					remaining[idx].getFolderCode());
				// A folder that cannot be resolved ends the scan with an empty group, which ends
				// execute below.
				if (candidate == null) break;
				if (candidate.getData().getFolderCode() != remaining[idx].getFolderCode()) continue;
				group.add(remaining[idx]);
				remaining[idx] = null;
			}
			// success is overwritten by each group, so the value returned is the result of the
			// last operation performed.
			if (group.isEmpty() || candidate == null) return success;

			MessageData[] groupMessages = (MessageData[]) group.toArray(new MessageData[group.size()]);
			// get email data for candidate
			sourceEmailData = MailboxController.findAccountForFolder(candidate.getData().getUserCode() == controller.session.getUserIDCode() ?
				controller.getVisibleAccounts() :
				controller.loadSharedAccounts(false), candidate.getData());
			if (sourceEmailData == null) {
				UVCLogger.log("moveIMAPMessage fromIMAPEmailData is null for " + candidate.toString());
				return success;
			}

			// an IMAP target is either on the same server as the source folder or on another one
			if (targetFolder.getData().isIMAPFolder()) if (!targetFolder.getData().getURL().equals(
				candidate.getData().getURL())) {
				// target is a folder on a different IMAP server
				success = moveExternalMessages(candidate, groupMessages, false);
				continue;
			}
			else {
				long[] uids = new long[groupMessages.length];
				// Same-server copy: uids is filled per message, and !copy asks the server to move
				// instead of copy.
				MessageData[] copies = controller.commandDispatcher.copyIMAPMessages(sourceEmailData, candidate.getData(), targetFolder
					.getData(), groupMessages, !copy, uids);
				// Success means at least one copy came back. In copy mode nothing more is done
				// with the copies.
				success = copies.length > 0;
				if (success && !copy) {
					updateMessageUIDs(uids, copies, sourceEmailData, false);
					// After the UIDs are stored, the copies are moved in the database. If that
					// fails, the local copies are deleted and reported as failed.
					if (MessageResultSet.moveMessages(controller.session, copies, targetFolder.getData(), copy)) {
						controller.commandDispatcher.saveMessageFlags(sourceEmailData, targetFolder.getData(), copies, uids);
						movedMessages.addAll(Arrays.asList(copies));
					}
					else {
						MessageResultSet.deleteMessages(controller.session, 0, copies, true);
						addFailed(copies);
					}
				}
				continue;
			}
			else {
				// messages with flag 8 are copied first; those that can't be copied are left out
				ArrayList eligible = new ArrayList(remaining.length);
				for (MessageData message : groupMessages) {
					// Only messages with flag 8 are fetched; the others stay in the group
					// unchanged.
					if ((message.messageFlags & 8) > 0) eligible.add(message);
				}

				if (eligible.size() > 0) {
					MessageData[] copies = controller.commandDispatcher.fetchMessages(sourceEmailData, candidate.getData(),
						(MessageData[]) eligible.toArray(new MessageData[eligible.size()]));
					// take over the data of the matching copy
					for (MessageData messsage : (ArrayList<MessageData>) eligible) {
						// A message takes over the content of the fetched copy with the same DB
						// code; a message whose requiresAck is still false after the search is
						// dropped from the group.
						for (MessageData result : copies) if (result != null && result.getDBCode() == messsage
							.getDBCode()) {
							messsage.updateContentFrom((MessageData) result);
							messsage.requiresAck = true;
							break;
						}
						if (!messsage.requiresAck) group.remove(messsage);
					}
					groupMessages = (MessageData[]) group.toArray(new MessageData[group.size()]);
				}

				// A move deletes the group from the IMAP source folder before the database move
				// below.
				if (!copy) controller.commandDispatcher.deleteIMAPMessages(sourceEmailData, candidate.getData(), groupMessages);

				success = MessageResultSet.moveMessages(controller.session, groupMessages, targetFolder.getData(),
					copy);
				if (success) movedMessages.addAll(Arrays.asList(groupMessages));

				continue;
			}
		}
	}

	private void updateMessageUIDs(long[] uids, MessageData[] messages, MessageContent content, boolean newMessages) {
		RemoteProcedureInterface remoteProcedure = controller.session.getRemoteProcedure(
			"GV_UpdateUserMessageUID_790", 6, null);
		for (int i = 0; i < messages.length; i++) if (messages[i] != null) {
			// A UID of 0 marks a message the server did not copy: its local record is deleted and
			// it is counted as failed.
			if (uids[i] == 0) {
				// the message could not be copied to the target folder
				MessageResultSet.deleteMessage(controller.session, messages[i], false);
				UVCLogger.log("moveIMAPMessage newMessageUID is null for " + messages[i].storedFolderCode);
				failedMessages.add(messages[i]);
			}
			else {
				// Parameter 0 is 1 for messages newly created on the target server (the external
				// move) and 0 for same-server copies.
				remoteProcedure.setParamValue(0, newMessages ? (short) 1 : (short) 0);
				remoteProcedure.setParamValue(1, messages[i].getDBCode());
				remoteProcedure.setParamValue(2, messages[i].getFolderUserCode());
				remoteProcedure.setParamValue(3, uids[i]);
				remoteProcedure.setParamValue(4, content.accountCode);
				remoteProcedure.setParamValue(5, messages[i].getFolderCode());
				// Batches of more than 5 messages run the procedure without waiting; smaller ones
				// wait for each call.
				if (messages.length > 5) remoteProcedure.executeSqlNoWait(2);
				else remoteProcedure.executeSql(2);
			}
		}
		// Closed once after the loop, because one procedure object serves all messages.
		remoteProcedure.close();
		if (controller.session.isLocalCachingEnabled())
			// mark User_MessageEmailDetails as dirty
			controller.session.getLocalDatabaseManager().getTableManager().setTablesDirty(
				controller.session.getUserIDCode(), new String[] { "User_MessageEmailDetails" });
	}

	private boolean moveExternalMessages(FolderNode candidate, MessageData[] messages, boolean remote) {
		// messages of an IMAP folder shown in another folder (the Inbox) come from their own folder
		if (!candidate.getData().isIMAPFolder() && messages[0].getFolder().isIMAPFolder()) candidate = controller.findFolderByCodes(messages[0].getFolderUserCode(), messages[0].getFolderCode());
		// Looks up the account of the target folder, not of the source.
		MessageContent content = MailboxController.findAccountForFolder(
			targetFolder.getData().getUserCode() == controller.session.getUserIDCode() ? controller
				.getVisibleAccounts() : controller.loadSharedAccounts(false), targetFolder.getData());
		// when the target folder belongs to another user, try the other email data as well
		if (content == null && targetFolder.getData().getUserCode() != controller.session.getUserIDCode())
			content = MailboxController.findAccountForFolder(controller.loadSharedAccounts(true), targetFolder.getData());
		if (content == null) {
			UVCLogger.log("moveIMAPMessagesExternal emaildata not found for " + targetFolder.toString());
			return false;
		}

		// prepare the messages for export
		MessageData[] exportable = new MessageData[messages.length];
		// Content must be downloaded in full when the account belongs to another user, when the
		// computer is shared, or when the account uses a proxy.
		boolean ensureDownload = content.ownerCode != controller.session.getUserIDCode();
		if (!ensureDownload) ensureDownload = controller.userSettings.isSharedComputer() || content.isProxyEnabled();
		for (int idx = 0; idx < messages.length; idx++) {
			exportable[idx] = controller.resolveContactNames(messages[idx], !ensureDownload);
			// Missing attachments abort the move with a warning only when nothing will be
			// downloaded; with ensureDownload the loop continues.
			if (!controller.checkAttachments(exportable[idx], !ensureDownload)) if (!ensureDownload) {
				// warn that the attachments are not available
				PopupMenuUtils.showMessage(controller, LocaleUtils.getString("Resources/Messenger/LocaleInfo",
					"EmailAttachnmentsNotAvailableForExport"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"),
					JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		long[] uids = new long[messages.length];
		success = controller.commandDispatcher.moveIMAPMessages(content, candidate.getData(), targetFolder.getData(),
			exportable, uids, !copy);

		if (success && !copy) {
			// After a server-side move, messages whose source user owns the candidate folder or
			// that are not owned locally are deleted locally. Each one is set to null so the steps
			// below skip it, and failedMessages passes it to the controller's remove call in
			// runSwingUpdate.
			for (int i = 0; i < messages.length; i++)
				if (messages[i].getSrcUserIDCode() == candidate.getData().getUserCode() || !messages[i]
					.isOwnedLocally()) {
					// delete these messages locally and leave them out of the move
					MessageResultSet.deleteMessages(controller.session, 0, new MessageData[] { messages[i] },
						messages.length == 1 && uids[0] != 0);
					failedMessages.add(messages[i]);
					messages[i] = null;
				}
			// The source account is looked up here only if the per-folder loop has not already set
			// it.
			if (sourceEmailData == null) sourceEmailData = MailboxController.findAccountForFolder(controller.getVisibleAccounts(), candidate.getData());
			if (sourceEmailData != null) controller.commandDispatcher.deleteIMAPMessages(sourceEmailData, candidate.getData(),
				messages);
			// newMessages is true because the moved messages have new UIDs on the target server.
			updateMessageUIDs(uids, messages, content, true);
			for (MessageData message : messages)
				if (message != null) message.referenceCode = content.accountCode;
			if (MessageResultSet.moveMessages(controller.session, messages, targetFolder.getData(), copy)) {
				controller.commandDispatcher.saveMessageFlags(content, targetFolder.getData(), messages, uids);
				movedMessages.addAll(Arrays.asList(messages));
			}
			else {
				MessageResultSet.deleteMessages(controller.session, 0, messages, true);
				addFailed(messages);
			}
		}
		return success;
	}

	/**
	 * Adds messages to the list of messages that failed to be processed correctly.
	 */
	private void addFailed(MessageData[] messages) {
		for (MessageData message : messages)
			if (message != null) failedMessages.add(message);
	}

	@Override
	public void runSwingUpdate() {
		if (showWaitCursor) controller.setCursor(null);// done waiting
		// For an early-removed IMAP move the edit leaves the pending list, and the moved messages'
		// rows are removed when the target is the folder on show.
		if (optimisticRemove && targetFolder.getData().isIMAPFolder()) {
			// remove the item from the list of pending moves
			synchronized (controller.activeSendTasks) {
				controller.activeSendTasks.remove(this);
			}
			if (targetFolder == controller.currentFolder) for (MessageData message : messages) {
				int rowIndex = controller.indexOfMessage(message);
				if (rowIndex != -1) {
					controller.messageModel.removeRow(rowIndex);
					controller.messageModel.fireTableRowsDeleted(rowIndex, rowIndex);
				}
			}
		}
		// On failure only the single early-removed row is added back, at the end of the table.
		if (!success) {
		// re-show the row if we optimistically removed it
			if (optimisticRemove && sourceFolder == controller.currentFolder && messages[0] != null) {
				controller.messageModel.getRows().add(new MessageRow(messages[0], null));
				controller.messageModel.fireTableRowsInserted(controller.messageModel.getRows().size() - 1, controller.messageModel
					.getRows().size() - 1);
			}
			return;
		}
		// re-add the messages that failed to be moved to the source folder
		if (!failedMessages.isEmpty()) controller.removeMessages(sourceFolder, (MessageData[]) failedMessages
			.toArray(new MessageData[failedMessages.size()]), true);
		// apply the moved or copied messages to the source and target folders
		if (!movedMessages.isEmpty()) {
			messages = (MessageData[]) movedMessages.toArray(new MessageData[movedMessages.size()]);
			applyResults(messages, sourceFolder, targetFolder, copy, fromTrash);
		}
		// if current folder is the destination, show the new messages
		if (controller.currentFolder == targetFolder) controller.refreshNode(targetFolder);
	}

	private void applyResults(
		MessageData[] messages,
		FolderNode source,
		FolderNode target,
		boolean copy,
		boolean fromTrash
	) {
		// Once the edit is registered, the result lists are no longer needed; runSwingUpdate has
		// already read them.
		if (registerUndo) {
			failedMessages = null;
			movedMessages = null;
			controller.appContext.getUndoManager().addEdit(this);
		}

		boolean fullRefresh = false;
		int unreadTotal = 0;
		int unreadIncrement = 0;
		ArrayList unreadFolders = new ArrayList(2);
		ArrayList changedFolders = new ArrayList(2);

		for (MessageData message : messages) if (message != null) {
			MessageData stored = controller.resolveMessage(message);

			// get a list of folders to remove the message from (source) and add the message to (target)
			FolderNode[] removeFrom = null;
			// Moves out of trash leave only the source folder; other moves leave every folder
			// holding the message plus the source; copies remove nothing, and removeFrom stays
			// null because its loop below is skipped.
			FolderNode[] addTo = new FolderNode[] { target };
			if (fromTrash) removeFrom = new FolderNode[] { source };
			else if (!copy) {
				removeFrom = controller.getFoldersForMessage(stored);
				if (!Arrays.asList(removeFrom).contains(source)) {
					ArrayList list2 = new ArrayList(Arrays.asList(removeFrom));
					list2.add(source); // include the source folder to be accounted for
					removeFrom = (FolderNode[]) list2.toArray(new FolderNode[list2.size()]);
				}
			}

			// A message added to an IMAP inbox is also added to the root folder, unless the root
			// is the drafts folder.
			if (target.getData().isIMAPInboxFolder() && controller.rootFolder != controller.draftsFolder)
				addTo = new FolderNode[] { target, controller.rootFolder };

			// The old unread state is kept so counts and removals below can use it. A message
			// stays unread only if it does not come from trash and is not of type 1.
			boolean unread = stored.isUnread();
			stored.setUnread(stored.isUnread() && !fromTrash && stored.getMessageType() != 1);

			if (!fromTrash && stored.getMessageType() == 1) {
				// remove the pending outbox entries of the message
				controller.preferences.remove("PendingSentItem" + stored.getDBCode());
				controller.preferences.remove("FailedToSendOutboxItem" + stored.getDBCode());
				// For type 1 messages the outbox becomes their folder first; the next step then
				// overwrites it with the target unless this is a copy.
				stored.setFolder(controller.outboxFolder.getData());
			}

			MessageData result = stored;
			// A copy adds a new unread message for the target and leaves the stored one in place;
			// a move retargets the stored message itself.
			if (copy && !fromTrash) {
				result = new MessageData(stored);
				result.setUnread(true);
				result.setFolder(target.getData());
			}
			else stored.setFolder(target.getData());

			if (stored.isUnread()) unreadTotal++;

			// insert stored message or its copy into destination folder
			for (FolderNode folder : addTo) synchronized (folder) {
				ArrayList folderItems = folder.getItems();
				// A message is only added to a folder that does not already list it, and each
				// changed or unread folder is recorded only once.
				if (folderItems == null || !folderItems.contains(result)) {
					folder.addItem(result);
					if (stored.isUnread() && !unreadFolders.contains(folder)) unreadFolders.add(folder);
					if (!changedFolders.contains(folder)) changedFolders.add(folder);
				}
			}

			// delete stored message from source folder
			if (fromTrash || !copy) {
				// Each moved message that was unread lowers the increment by one; moving 3
				// messages of which 2 were unread gives -2.
				if (unread) unreadIncrement--;
				// update folder properties and remove the message from the old folder(s)
				for (FolderNode folder : removeFrom) synchronized (folder) {
					if (unread && !unreadFolders.contains(folder)) unreadFolders.add(folder);
					if (!changedFolders.contains(folder)) changedFolders.add(folder);
					ArrayList folderItems = folder.getItems();
					int index = (folderItems == null) ? -1 : folderItems.indexOf(stored);
					// A folder that does not list the message in memory still has its pending
					// count, and its flagged pending count if the message is flagged, lowered by
					// one.
					if (index == -1 && unread) folder.setCounts(-1, folder.getPendingCount() - 1, -1, -1,
						stored.isFlagged() ? folder.getFlaggedPendingCount() - 1 : -1);

					if (index != -1) {
						// The folder removes the item while it still has the unread state it was
						// added with, and the new state is set again afterwards.
						if (unread != stored.isUnread()) {
							// remove with the unread state the folder knew
							stored.setUnread(unread);
							folder.removeItem((MessageData) folderItems.get(index));
							stored.setUnread(!unread);
						}
						else folder.removeItem((MessageData) folderItems.get(index));
						// if current folder, update the table
						if (folder == controller.currentFolder) {
							int rowIndex = controller.indexOfMessage(stored);
							if (rowIndex != -1) {
								controller.messageModel.removeRow(rowIndex);
								controller.messageModel.fireTableRowsDeleted(rowIndex, rowIndex);
							}
						}
					}
				}
			}

			// if current folder, update the table - add a row if it should be visible
			if (controller.matchesCurrentFolder(result, true)) {
				controller.refreshFolderTree();
				// add rows directly for small batches, otherwise reload the folder afterwards
				if (!fullRefresh && messages.length < 50 && controller.autoRefresh) {
					int rowIndex = controller.indexOfMessage(result);
					if (controller.currentFolder == controller.outboxFolder) {
						// In the outbox a row is added only if the message passes the current
						// filter.
						boolean visible = controller.matchesFilter(ApplicationInterface.ModuleType.MESSENGER, result);
						if (rowIndex == -1 && visible) {
							controller.messageModel.getRows().add(new MessageRow(result, null));
							controller.messageModel.fireTableRowsInserted(controller.messageModel.getRows().size() - 1, controller.messageModel
								.getRows().size() - 1);
						}
					}
					else if (rowIndex == -1) {
						controller.messageModel.getRows().add(new MessageRow(result, null));
						controller.messageModel.fireTableRowsInserted(controller.messageModel.getRows().size() - 1, controller.messageModel
							.getRows().size() - 1);
					}
				}
				else fullRefresh = true;
			}
		}

		for (FolderNode folder : (ArrayList<FolderNode>) changedFolders)
			controller.refreshNode(folder);

		// update unread messages
		for (FolderNode folder : (ArrayList<FolderNode>) unreadFolders)
			controller.updateFolderCount(folder, true);

		// Sends the source user, the target folder code before the source folder code, both unread
		// figures, and 0 for a copy or 1 for a move.
		controller.performMessageActionOnMessages(MessageUpdateBatcher.OP_ADD, messages, source.getData()
			.getUserCode(), target.getData().getFolderCode(), source.getData().getFolderCode(), unreadTotal,
			unreadIncrement, copy ? 0 : 1);

		// A full refresh selects the current folder again; otherwise the table is told its data
		// changed.
		if (fullRefresh) controller.selectFolder(controller.currentFolder, true, true, false);
		else controller.messageModel.fireTableDataChanged();
		// apply any filter pending for messages moved from drafts to outbox
		if (source == controller.draftsFolder && target == controller.outboxFolder) for (MessageData message : messages) {
			// Filters stored for messages moved from drafts to the outbox are taken out of the map
			// and their rule actions run against the outbox.
			MessageFilter filter = (MessageFilter) controller.folderMessages.remove(message);
			if (filter != null) controller.runRuleActions(filter, new MessageData[] { message },
				controller.outboxFolder, true, null);
		}
	}
}
