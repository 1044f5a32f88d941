/*
 * Writes each temporary drag file with the message at the same index, then releases the latch that
 * prepareStubFile waits on for up to 1000 ms.
 */
package app.messenger.ui;

import com.uvc.CompletionLatch;

import java.io.File;
import java.util.ArrayList;

class FileCreationTask implements Runnable {

  // Class variables

  final MessageFileTransferable owner;
  final CompletionLatch done;

  FileCreationTask(MessageFileTransferable transferrable, CompletionLatch completionLatch) {
    owner = transferrable;
    done = completionLatch;

  }

  @Override
  public void run() {
    int ix = 0;
    // tempFiles never holds more entries than messages, so messages[ix] stays in range.
    for (File tempFile : (ArrayList<File>) owner.tempFiles) {
      owner.panel.exportToFile(tempFile, owner.messages[ix]);
      ix++;
    }
    done.countDown();
  }

}
