/*
 * Drag source for selected messages that offers both itself, for drops inside the application, and
 * a list of .eml files. The first file-list request creates one empty temp file per message,
 * capped at 5 on Windows, and sets filesReady. prepareStubFile then writes the files through
 * FileCreationTask: at once on other systems, and on dragExit on Windows. After the drop,
 * deliverFiles rewrites any files still missing or empty. filesReady therefore marks files that
 * are created but not yet written.
 */
package app.messenger.ui;

import com.uvc.CompletionLatch;
import com.uvc.AppContext;
import com.uvc.utils.FileUtils;
import com.uvc.utils.SystemUtils;
import com.uvc.utils.UVCLogger;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JTable;

class MessageFileTransferable extends com.uvc.gui.dnd.DragObject {

  // Class variables

  MailboxController panel;
  JTable table;
  MessageData[] messages;
  /**
   * Created once, on the first file-list request, and reused by later requests.
   */
  ArrayList tempFiles = null;
  boolean filesReady = false;

  MessageFileTransferable(AppContext app, MailboxController parent, JTable table, MessageData[] selectedMessages) {
    super(app);

    panel = parent;
    this.table = table;
    messages = selectedMessages;
  }

  @Override
  public void dragDropEnd(DragSourceDropEvent event) {
    super.dragDropEnd(event);

    deliverFiles();

  }

  void deliverFiles() {
    // Nothing is delivered if no file list was requested, or if prepareStubFile has not run yet,
    // as on Windows when no dragExit occurred.
    if (tempFiles == null || filesReady)
      return;

    startFileDrag((File[]) tempFiles.toArray(new File[tempFiles.size()]));
  }

  // Writes the messages into those of the dropped files that are still empty (in the background).
  private void startFileDrag(final File[] files) {
    application.getThreadPool().invokeInBackground(new Runnable() {
      @Override
      public void run() {
        // Stops at the shorter of the two arrays and leaves files that already have content
        // untouched.
        for (int ix = 0; ix < files.length && ix < messages.length; ix++) {
          if (files[ix] != null && messages[ix] != null && (!files[ix].exists() || files[ix].length() == 0))
            panel.exportToFile(files[ix], messages[ix]);
        }
      }
    });
  }

  @Override
  public void dragExit(DragSourceEvent event) {
    prepareStubFile();
    super.dragExit(event);
  }

  void prepareStubFile() {
    // Runs at most once per file set, because filesReady is cleared here.
    if (tempFiles == null || tempFiles.isEmpty() || !filesReady)
      return;

    filesReady = false;
    UVCLogger.info("Creating file for Stub");
    CompletionLatch done = new CompletionLatch();
    application.getThreadPool().invokeInBackground(new FileCreationTask(this, done));
    // Waits up to 1000 ms for the files; if the export takes longer the drag goes on, and
    // deliverFiles fills the gaps after the drop.
    done.await(1000);
  }

  private File createTempFile(MessageData message, String location) {
    if (location == null)
      location = FileUtils.getTempDirectory();

    String subject = FileUtils.sanitizeFileName(message.getSubject());
    // Subjects that are empty after sanitizing fall back to "Message", giving Message.eml.
    if (subject == null || subject.length() == 0)
      subject = "Message";

    return FileUtils.createFile(location, subject + ".eml", true);
  }

  // Transferable methods

  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {

    if (flavor.equals(MailboxController.DRAG_NODE_FLAVOR)) {
      return this;
    }

    if (flavor.equals(DataFlavor.javaFileListFlavor)) {
      if (tempFiles == null) {
        tempFiles = new ArrayList();
        String tempdir = FileUtils.getTempDirectory();
        // limit the number of files to 5 on this platform
        int numFiles = messages.length;
        // For example, 8 messages yield 5 files on Windows and 8 elsewhere; the extra messages are
        // not exported by a file drag.
        if (numFiles > 5) {
          if (SystemUtils.isWindows()) {
            numFiles = 5;
          }
        }
        for (int ix = 0; ix < numFiles; ix++) {
          tempFiles.add(createTempFile(messages[ix], tempdir));
        }

        filesReady = true;

        // On Windows the files stay empty here and are written when dragExit calls
        // prepareStubFile.
        if (!SystemUtils.isWindows()) {
          prepareStubFile();
        }
      }

      return tempFiles;
    }

    throw new UnsupportedFlavorException(flavor);
  }

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return (flavor.equals(MailboxController.DRAG_NODE_FLAVOR) || flavor.equals(DataFlavor.javaFileListFlavor));
  }

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] {
                    DataFlavor.javaFileListFlavor, MailboxController.DRAG_NODE_FLAVOR };
  }

}
