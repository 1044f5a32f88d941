/*
 * Imports a set of files into a mail folder as one task: run() does the work and runSwingUpdate()
 * then refreshes the owning ImportWizard's views. run() takes each file in turn, sniffs its first
 * line to choose between mbox (many messages split on lines starting "From ") and a single raw
 * message, and may first create a per-file subfolder. Each message is parsed by the app's
 * MessageImporter, saved, and has its attachments stored, with progress sent to the wizard after
 * each step. The fields build up the saved messages, counters and the attachment flag that
 * runSwingUpdate() reads afterwards.
 */
package app.messenger.ui;

import app.mail.ops.MessageResultSet;
import com.uvc.data.GroupFolderData;
import com.uvc.mail.ImportResult;
import com.uvc.mail.MessageImporter;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.SwapFileBackedByteArrayOutputStream;
import com.uvc.utils.UVCLogger;
import common.groups.GroupPermissionQuery;
import messaging.store.MailItemStore;
import core.attachments.MessageAttachment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.mail.util.SharedByteArrayInputStream;
import javax.mail.util.SharedFileInputStream;

class EmailImportTask implements com.uvc.ui.SwingTask {

    /**
     * Files to import, processed in array order; a file that fails to open or to get its subfolder
     * is skipped and the rest continue.
     */
    final File[] files;
    /**
     * Target folder for every message unless the subfolder option creates a new folder per mbox
     * file.
     */
    final GroupFolderData folder;
    final String sourceName;
    /**
     * MessageData objects saved successfully; its size plus failedCount is the processed count
     * passed on each progress update.
     */
    ArrayList savedMessages;
    /**
     * Sum of messageSize over saved messages.
     */
    long totalSize;
    /**
     * Sum of the character lengths of each saved message's body string, with a null body adding 0.
     */
    long totalCount;
    /**
     * Set once any attachment is stored, so runSwingUpdate() sends a final attachment progress
     * notice.
     */
    boolean attachmentsUpdated;
    /**
     * Messages that could not be parsed or saved.
     */
    int failedCount;
    final ImportWizard owner;

    EmailImportTask(ImportWizard _iw, File _files[], GroupFolderData _folder, String _sourceName) {
        owner = _iw;
        files = _files;
        folder = _folder;
        sourceName = _sourceName;
        savedMessages = new ArrayList();
        totalSize = 0L;
        totalCount = 0L;
        attachmentsUpdated = false;
        failedCount = 0;
    }

    /**
     * Walks the files with index j, leaving through the return as soon as every file is done or
     * the wizard reports a stop request or a disconnected pool. importProgress is a running byte
     * estimate: the whole file length for a skipped file, else the available bytes of each message
     * chunk.
     */
    public void run() {
        int importProgress = 0;
        MessageImporter emlImport = owner.appContext.getMessageImporter();
        File allFiles[] = files;
        int i = allFiles.length;
        int j = 0;
        do {
            if (j < i) {
                File f = allFiles[j];
                // Checked before each file, so a stop or disconnect during one file ends the task
                // only once that file's loop finishes.
                if (!owner.isStopRequested() && !owner.globalPool.isDisconnected()) {
                    // Labeled block: the breaks to importFile skip the rest of this file and go
                    // straight to j++.
                    importFile:
                    {
                        InputStream importIS = null;
                        BufferedInputStream bufferedIS = null;
                        int bufsize = 0;
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream(100);
                        // Starts true so the finally block closes bufferedIS when no stream was
                        // ever opened.
                        boolean mbox = true;
                        try {
                            FileInputStream fis = new FileInputStream(f);
                            bufferedIS = new BufferedInputStream(fis);
                            // bufsize is also reused as the starting size of each mbox message
                            // buffer.
                            bufferedIS.mark(bufsize = 1000);
                            ImportWizard.readLine(bufferedIS, buffer);
                            // A file is mbox only if its first line is non-empty and begins with
                            // "From "; that first line is already consumed, which suits mbox since
                            // it is only the separator.
                            mbox = buffer.size() > 0 && buffer.toString("UTF-8").startsWith("From ");
                            if (!mbox) {
                                // A plain message file is reopened from the start so its first
                                // line is part of the message that gets imported.
                                bufferedIS.close();
                                importIS = new FileInputStream(f);
                            } else {
                                // In mbox mode reading goes through bufferedIS; fis is kept so the
                                // importer can check it.
                                importIS = fis;
                            }
                        } catch (Throwable throwable) {
                            // The whole file counts as done for progress even though nothing was
                            // imported.
                            importProgress += f.length();
                            owner.updateProgress("Failed to open file: " + f.getName(), importProgress, savedMessages.size() + failedCount);
                            UVCLogger.logException(throwable, "Export: ", true);
                            break importFile;
                        }
                        try {
                            GroupFolderData dest = folder;
                            int folderCode;
                            // Subfolders are only made for mbox files; a single-message file
                            // always goes into the selected folder.
                            if (mbox && owner.subfolderCheckBox.isSelected()) {
                                folderCode = 0;
                                for (int i1 = 0; i1 < owner.folderComboBox.getItemCount(); i1++) {
                                    GroupFolderData fdata = (GroupFolderData) owner.folderComboBox.getItemAt(i1);
                                    if (fdata.getFolderCode() > folderCode)
                                        folderCode = fdata.getFolderCode();
                                }

                                String strName = f.getName();
                                // Folder name is the file name up to its first dot, e.g.
                                // "Work.2020.mbox" gives "Work"; a name with no dot is used whole.
                                int dot = strName.indexOf('.');
                                if (dot != -1)
                                    strName = strName.substring(0, dot);
                                int code = folder.getFolderCode();
                                // When the chosen folder has code 0 the parent code comes from its
                                // type: 0 gives 1, 2 gives 2, 3 gives 3, and any other type leaves
                                // 0.
                                if (code == 0)
                                    if (folder.getType() == 0)
                                        code = 1;
                                    else if (folder.getType() == 2)
                                        code = 2;
                                    else
                                    if (folder.getType() == 3)
                                        code = 3;
                                dest = new GroupFolderData(0, owner.globalPool.getUserIDCode(), 0, strName, code, GroupFolderData.RecordType.INBOX);
                                // If the new folder cannot be saved, the file is skipped rather
                                // than falling back to the selected folder.
                                if (!shared.store.FolderStore.saveFolder(owner.globalPool, dest, true, true)) {
                                    importProgress += f.length();
                                    owner.updateProgress("Failed to create folder: " + strName, importProgress, savedMessages.size() + failedCount);
                                    break importFile;
                                }
                            }
                            String message =  LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Import_in_progress._Please_wait...");
                            owner.updateProgress(message, importProgress, savedMessages.size() + failedCount);
                            // One pass per message; the loop ends on cancel, end of input, full
                            // storage, or a failed read that leaves no bytes.
                            readMessages:
                            do {
                                if (owner.isStopRequested()) {
                                    // On cancel, progress is reset to 0 and the loop ends; the
                                    // outer loop then returns before the next file.
                                    owner.updateProgress( LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Import_cancelled..."), 0, savedMessages.size() + failedCount);
                                    break;
                                }

                                message = null;
                                InputStream termInputStream = null;
                                if (mbox) {
                                    // Holds one message's lines; when it spills to a swap file the
                                    // message is read from that file, otherwise from the in-memory
                                    // buffer.
                                    SwapFileBackedByteArrayOutputStream termOutput = new SwapFileBackedByteArrayOutputStream(bufsize, 0x7a120);
                                    // collect lines up to the next mbox "From " separator or the end of the file
                                    do {
                                        buffer.reset();
                                        int size = ImportWizard.readLine(bufferedIS, buffer);
                                        // A line goes into the message unless it is a new "From "
                                        // separator; a line is still added when readLine returns
                                        // -1 at end of file, and the inner loop only ends on a
                                        // separator or end of file.
                                        if (buffer.size() <= 0 || !buffer.toString("UTF-8").startsWith("From ")) {
                                            termOutput.write(buffer.toByteArray());
                                            if (size != -1)
                                                continue;
                                        }

                                        // Nothing collected means the file ended right after the
                                        // last separator, so the whole file is done.
                                        if (termOutput.size() == 0)
                                            break readMessages;
                                        if (!termOutput.isInMemory())
                                            termInputStream = new SharedFileInputStream(termOutput.getSwapFile());
                                        else
                                            termInputStream = new SharedByteArrayInputStream(termOutput.getBuffer(), 0, termOutput.size());
                                        break;
                                    } while (true);
                                } else if (importIS.available() == 0) {
                                    break;
                                } else {
                                    termInputStream = importIS;
                                }

                                // The chunk's available bytes are added before import, giving the
                                // progress estimate.
                                importProgress += termInputStream.available();
                                ImportResult emlPair = owner.appContext.getMessageImporter().importMessage(termInputStream, 0x7a120, sourceName, emlImport);
                                if (emlPair == null) {

                                    // A null result with no bytes left is treated as end of input
                                    // rather than as a failed message.
                                    if ((mbox ? bufferedIS : importIS).available() == 0) {
                                        break;
                                    } else {
                                        failedCount++;
                                        owner.updateProgress(null, importProgress, savedMessages.size() + failedCount);
                                    }
                                } else {

                                    MessageData msg = (MessageData) emlPair.message;

                                    // Space for one more item is checked before each save; if it
                                    // fails, this file stops, and the next file tries again.
                                    if (!owner.userPrefs.checkAvailableSpace(1, owner.globalPool.getUserIDCode(), false, true)) {
                                        String errMsg;
                                        if (owner.globalPool.isDisconnected())
                                            errMsg = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Command_Failed(Network_Error)");
                                        else
                                            errMsg = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "AccountMaintenaceAvailableResourceWarning");
                                        owner.updateProgress(errMsg, importProgress, savedMessages.size() + failedCount);
                                        break;
                                    }

                                    boolean emlResult = false;

                                    try {

                                        msg.setFolder(dest);
                                        // uid -1 together with received date = sent date and the
                                        // unread flag makes the import appear as a new, unread
                                        // message.
                                        msg.uid = -1;
                                        if (dest.getType() != 0)
                                            msg.setSrcUserIDCode(owner.globalPool.getUserIDCode());
                                        msg.setUnread(true);
                                        msg.receivedDateMillis = msg.getSentDate().getTime();
                                        // The raw bytes are saved with the user's encryption key;
                                        // body and headers are set on the object only after the
                                        // save.
                                        emlResult = msg.saveMessage(owner.globalPool, emlPair.rawContent, false, false, owner.userPrefs.getEncryptionKey());
                                        msg.setBody(msg.getMessageString(0), true);
                                        msg.setHeaders(msg.getMessageHeaders(), true);

                                        if (emlResult) {
                                            totalSize += msg.messageSize;
                                            totalCount += msg.getMessageString(0) == null ? 0 : msg.getMessageString(0).length();
                                            owner.userPrefs.incrementItemCount(1, owner.globalPool.getUserIDCode(), false);
                                            savedMessages.add(msg);
                                            // Each attachment path is wrapped in a
                                            // MessageAttachment and stored; on success it replaces
                                            // the original entry in the message's array, and on
                                            // failure only the progress message is changed and the
                                            // message still counts as saved.
                                            for (int k = 0; k < msg.getFileAttachments().length; k++) {

                                                File af = new File(msg.getFileAttachments()[k].getFilePath());
                                                MessageAttachment att = new MessageAttachment(
                                                        0, 100, msg.getDBCode(), msg.getFileAttachments()[k].getItemCode(), af.getName(), af.length(),
                                                        MailItemStore.getMimeCode(af), 16, owner.userPrefs.computeFileToken(af.getAbsolutePath(), false),
                                                        null, af.getAbsolutePath(), owner.globalPool.getUserIDCode(), MailItemStore.getMimeCode(af), 0, 16);

                                                if (MailItemStore.storeAttachment(att, owner.appContext, owner.userPrefs.getUserLocalMachineCode(), true, false, false)) {
                                                    msg.getFileAttachments()[k] = att;
                                                    attachmentsUpdated = true;
                                                    owner.userPrefs.saveAttachment(att, true, true);
                                                    if (att.isStored())
                                                        owner.userPrefs.queueAttachment(att, true);
                                                } else
                                                    message =  LocaleUtils.getString( "Resources/Messenger/LocaleInfo", "Failed_to_store_email_in_database:") + ' ' + msg.getSubject();
                                            }
                                        }
                                    } catch (Throwable e) {
                                        UVCLogger.logException(e, "Email Save failed: ", false);
                                        message = e.toString();
                                        // Any exception turns the result false, so the block below
                                        // counts the message as failed and its subject text
                                        // replaces e.toString() as the progress message.
                                        if (emlResult)
                                            emlResult = false;
                                    }
                                    if (!emlResult) {
                                        failedCount++;
                                        message =  LocaleUtils.getString( "Resources/Messenger/LocaleInfo", "Failed_to_store_email_in_database:") + ' ' + msg.getSubject();
                                    }
                                    owner.updateProgress(message, importProgress, savedMessages.size() + failedCount);
                                }
                            } while (true);
                        } catch (Throwable e) {
                            // Any other error ends this file's loop, resets progress to 0, and
                            // moves on to the next file.
                            UVCLogger.logException(e, null, true);
                            String errMsg = e.toString();
                            owner.updateProgress(errMsg, 0, savedMessages.size() + failedCount);
                        } finally {
                            try {
                                // For mbox, closing bufferedIS also closes fis; for a plain file,
                                // bufferedIS was already closed and only the reopened stream
                                // remains.
                                if (mbox)
                                    bufferedIS.close();
                                else
                                    importIS.close();
                            } catch (Throwable ignored) {

                            }
                        }
                    }
                    j++;
                    continue;
                }
            }
            return;
        } while (true);
    }

    /**
     * Updates the views from the results of run(): the import state is cleared and tables are
     * marked dirty. A single saved message is added straight into the folder view only when no
     * subfolder was made; if more than one was saved, folders reload. Groups and folders are
     * refreshed whenever the subfolder option is on. It ends by reporting the saved count against
     * the selected folder's codes.
     */
    public void runSwingUpdate() {
        if (attachmentsUpdated)
            owner.userPrefs.notifyProgress(100, owner.globalPool.getUserIDCode(), false, true);
        owner.setImportingState(false, 0);
        MessageResultSet.markTablesDirty(owner.globalPool, owner.globalPool.getUserIDCode());
        if (owner.subfolderCheckBox.isSelected()) {
            GroupPermissionQuery.refreshGroups(owner.globalPool, owner.globalPool.getUserIDCode());
            owner.userPrefs.reloadFolders();
        }
        if (savedMessages.size() == 1 && !owner.subfolderCheckBox.isSelected())
            owner.callback.addMessageToFolder((MessageData) savedMessages.get(0), (FolderNode) null, false, true);
        else
        if (savedMessages.size() > 1)
            owner.callback.reloadFolders();
        owner.callback.performMessageActionOnMessages(1, null, folder.getUserCode(), folder.getFolderCode(), folder.getFolderCode(), savedMessages.size(), 0, 0);
    }
}
