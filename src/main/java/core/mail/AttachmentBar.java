// The attachment bar of the mail reading pane: the attachments of the selected message, read-only;
// the reader opens one or saves a copy of it (AttachmentListModel).
package core.mail;

import com.uvc.AppContext;

import core.attachments.AttachmentListModel;

import javax.swing.border.Border;

public class AttachmentBar extends AttachmentListModel {

    /** tableRef: the table the attachments hang on (100: messages); editable: files may be added. */
    public AttachmentBar(int tableRef, boolean editable, AppContext appContext) {
        super(tableRef, editable, appContext);
    }

    /** Empties the bar. */
    public void clear() {
        setAttachments(0, 0, null, true);
    }

    /** The number of attachments shown. */
    public int getItemCount() {
        return getAttachmentCount();
    }

    /** The code of the message whose attachments are shown. */
    public int getOwnerCode() {
        return getMessageCode();
    }

    /** editable: files may be added; canRemove: attachments may be taken off. */
    public void setOptions(boolean editable, boolean canRemove) {
        setEditable(editable, canRemove);
    }

    public void setBarBorder(Border border) {
        setListBorder(border);
    }

    /**
     * Reads the attachments of row rowCode of table tableRef (100: a message) of userCode from the
     * attachment rows (shared.query.MailIdQuery; sharedRows serves another user's rows too; mode 3 would
     * take rowCode as an attachment code) and finds the local copy of each (MailItemStore.checkAttachment,
     * machineCode naming this machine's copy). Empty when the row has none; null when they could not be read.
     */
    public static core.attachments.MessageAttachment[] loadAttachments(AppContext appContext, boolean sharedRows, String machineCode,
                                                                       int tableRef, int rowCode, int userCode, int mode) {
        shared.query.MailIdQuery query = new shared.query.MailIdQuery(userCode, appContext, sharedRows);
        query.addIds(mode, tableRef, Integer.toString(rowCode));
        com.uvc.database.ResultSetInterface rs = query.execute();
        if (rs == null) {
            return null;
        }
        java.util.List<core.attachments.MessageAttachment> list = new java.util.ArrayList<>();
        try {
            while (rs.moveNext()) {
                core.attachments.MessageAttachment attachment = messaging.store.MailItemStore.readAttachment(rs, 0);
                if (attachment != null) {
                    list.add(attachment);
                }
            }
        } finally {
            rs.close();
        }
        String storageDir = ((common.UserPreferences) appContext.getUserPreferenceData()).storageDir;
        for (core.attachments.MessageAttachment attachment : list) {
            messaging.store.MailItemStore.checkAttachment(attachment, machineCode, storageDir, appContext, false, true);
        }
        return list.toArray(new core.attachments.MessageAttachment[0]);
    }

    /**
     * Shows the attachments of a message: an empty list that is not forced (the mail view's while the message has
     * none loaded) has the bar read them from the attachment rows (loadAttachments). The view it reports to
     * (setHandler) takes them (MailboxController.handleTableChange).
     */
    @Override
    public void setAttachments(int messageCode, int userCode, core.attachments.MessageAttachment[] list, boolean forced) {
        if (!forced && messageCode != 0 && list != null && list.length == 0) {
            list = loadAttachments(appContext, false, ((common.UserPreferences) appContext.getUserPreferenceData()).getUserLocalMachineCode(),
                100, messageCode, userCode, 0);
        }
        super.setAttachments(messageCode, userCode, list, forced);
        if (handler != null) {
            handler.handleTableChange(new javax.swing.event.TableModelEvent(new javax.swing.table.DefaultTableModel()), forced);
        }
    }

    /** The view that shows the message of these attachments (the mail view), which the bar reports to. */
    private shared.view.MessageViewHost handler;

    public void setHandler(shared.view.MessageViewHost handler) {
        this.handler = handler;
    }

    public shared.view.MessageViewHost getHandler() {
        return handler;
    }

    public void setDownloadFolder(String folder) {
        setDefaultDirectory(folder);
    }
}
