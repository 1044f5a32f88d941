/*
 * Collects add notifications for message changes into one payload that is sent after a delay,
 * while every other notification goes out at once through the messenger module. queueUpdate either
 * opens a batch, merges into the open one, or sends directly. When it opens a batch it schedules
 * this object on the application thread pool, and run later builds the payload from the shared
 * fields and sends it. All methods are synchronized on the instance, so the pending fields and
 * pendingFlush change together. cancelPending throws away an open batch without sending it.
 */
package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.services.MessengerModuleInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

/**
 * Batches message update notifications and sends them after a delay.
 */
class MessageUpdateBatcher implements Runnable {

	/**
	 * Only OP_ADD updates are batched; any other type value is sent straight away.
	 */
	static final int OP_NONE = 0;
	static final int OP_ADD = 1;
	static final int OP_REMOVE = 2;

	/**
	 * Messages of the open batch; it fills only while pendingFlush is set and is emptied by run or
	 * cancelPending.
	 */
	private ArrayList pendingMessages = new ArrayList();
	private int userCode;
	private int fromFolderCode;
	private int toFolderCode;
	private int addedCount;
	private int removedCount;
	private int flags;
	/**
	 * Non-null exactly while a batch is waiting, so queueUpdate and run use it as the "batch open"
	 * flag.
	 */
	private ScheduledFuture pendingFlush = null;
	private AppContext moduleContext;
	private int batchType;

	MessageUpdateBatcher(AppContext moduleContext) {
		this.moduleContext = moduleContext;
	}

	synchronized void queueUpdate(
		int batchType,
		MessageData[] messages,
		int userCode,
		int fromFolderCode,
		int toFolderCode,
		int addedCount,
		int removedCount,
		int flags
	) {
		// Non-add operations and null arrays bypass batching. Any open batch is cancelled and
		// flushed through run first, so its adds are sent before this update.
		if (batchType != OP_ADD || messages == null) {
			if (pendingFlush != null) {
				pendingFlush.cancel(false);
				run();
			}
			String payload = buildPayload(batchType, messages != null ? Arrays.asList(messages) : null, userCode,
				fromFolderCode, toFolderCode, addedCount, removedCount, flags);
			moduleContext.getMessengerModule().sendMessageCmd(
				309370, 150,
				MessengerModuleInterface.MessageFlags.REALTIMESERVER, MessengerModuleInterface.MessageStatus.DEFAULT, "",
				payload, null, 0, true);
			return;
		}
		// The first add opens a batch: its keys and counts become the batch's, and this object is
		// scheduled on the thread pool with a delay of 4000 to call run.
		if (pendingFlush == null) {
			this.batchType = batchType;
			this.userCode = userCode;
			this.fromFolderCode = fromFolderCode;
			this.toFolderCode = toFolderCode;
			this.flags = flags;
			this.addedCount = addedCount;
			this.removedCount = removedCount;
			pendingMessages.addAll(Arrays.asList(messages));
			pendingFlush = moduleContext.getThreadPool().schedule(this, 4000L);
			return;
		}
		// An add whose user, folders or flags differ from the open batch cannot be merged, so it
		// is sent alone and the open batch keeps waiting. batchType needs no check because only
		// OP_ADD gets here.
		if (this.userCode != userCode || this.fromFolderCode != fromFolderCode || this.toFolderCode != toFolderCode ||
			this.flags != flags) {
			String payload = buildPayload(batchType, Arrays.asList(messages), userCode, fromFolderCode, toFolderCode, addedCount,
				removedCount, flags);
			moduleContext.getMessengerModule().sendMessageCmd(
				309370, 150,
				MessengerModuleInterface.MessageFlags.REALTIMESERVER, MessengerModuleInterface.MessageStatus.DEFAULT, "",
				payload, null, 0, true);
			return;
		}
		// A matching add is merged by summing its counts into the batch; for example, 2 added plus
		// 1 added gives 3.
		this.addedCount += addedCount;
		this.removedCount += removedCount;
		pendingMessages.addAll(Arrays.asList(messages));
	}

	/**
	 * If run is already waiting for the lock, it then finds pendingFlush null and sends nothing.
	 */
	final synchronized void cancelPending(boolean interrupt) {
		if (pendingFlush != null) pendingFlush.cancel(interrupt);
		pendingFlush = null;
		pendingMessages.clear();
	}

	private static String buildPayload(
		int typeCode,
		List messages,
		int userCode,
		int fromFolderCode,
		int toFolderCode,
		int addedCount,
		int removedCount,
		int flags
	) {
		// For example, type 1, DB codes 12 and 34, folders 3 to 4, flags 1, counts 2 and 0, and
		// user 7 give "V2\r1\r12,34\t3\t4\t1\t2\t0\r7\r".
		StringBuilder builder = new StringBuilder("V2\r");
		builder.append(typeCode).append('\r');
		if (messages != null && !messages.isEmpty()) {
			boolean first = true;
			for (Object obj : messages) {
				MessageData message = (MessageData) obj;
				if (message != null && message.getDBCode() != 0) {
					if (!first) builder.append(',');
					builder.append(message.getDBCode());
					first = false;
				}
			}
			// When every message was skipped, a single 0 is written so the field is never empty.
			if (first) builder.append(0);
		}
		else builder.append(0);
		builder.append('\t').append(fromFolderCode).append('\t').append(toFolderCode).append('\t').append(
			flags);
		builder.append('\t').append(addedCount).append('\t').append(removedCount).append('\r');
		builder.append(userCode).append('\r');
		return builder.toString();
	}

	@Override
	public synchronized void run() {
		// Nothing is sent when the batch was already flushed or cancelled.
		if (pendingFlush == null) return;
		String payload = buildPayload(batchType, pendingMessages, userCode, fromFolderCode, toFolderCode, addedCount,
			removedCount, flags);
		moduleContext.getMessengerModule().sendMessageCmd(309370,
			150, MessengerModuleInterface.MessageFlags.REALTIMESERVER,
			MessengerModuleInterface.MessageStatus.DEFAULT, "", payload, null, 0, true);
		// Clearing the state after sending lets the next add open a new batch.
		pendingMessages.clear();
		pendingFlush = null;
	}

}
