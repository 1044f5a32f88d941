/*
 * Updates the flags of one message for FolderActionTask, then counts down that message's latch so
 * the task's wait can end. The second argument is 0 when plain text is selected and 1 otherwise.
 */
package app.messenger.ui;

import com.uvc.CompletionLatch;
import com.uvc.mail.MessageContent;

class MessageSyncRunnable implements Runnable {

  final FolderActionTask task;
  final int index;
  final CompletionLatch[] latches;

  MessageSyncRunnable(final FolderActionTask parent, final int ix, final CompletionLatch[] cl) {
    task = parent;
    index = ix;
    latches = cl;
  }

  @Override
  public void run() {
    task.owner.owner.updateMessageFlags(task.owner.messages[index], task.owner.owner.plainTextButton.isSelected() ? 0 : 1, task.owner.owner.headersButton.isSelected());
    latches[index].countDown();
  }

}
