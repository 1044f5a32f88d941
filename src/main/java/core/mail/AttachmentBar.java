// The attachment bar of the mail reading pane: the attachments of the selected message, read-only;
// the reader opens one or saves a copy of it.
package core.mail;

import com.uvc.AppContext;

import core.attachments.AttachmentListModel;

import javax.swing.border.Border;

public class AttachmentBar extends AttachmentListModel {

    /** tableRef: the table the attachments hang on (100: messages); editable: files may be added. */
    public AttachmentBar(int tableRef, boolean editable, AppContext appContext) {
        super(tableRef, editable, appContext);
        // the reader opens a file with the desktop's program (double-click, Enter, Open) or saves a copy where they choose
        javax.swing.JTable table = (javax.swing.JTable) ((javax.swing.JScrollPane) getComponent(0)).getViewport().getView();
        javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
        menu.add(com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Open")).addActionListener(e -> open(table));
        menu.add(com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Save_as...")).addActionListener(e -> saveAs(table));
        table.setComponentPopupMenu(menu);
        table.getInputMap().put(javax.swing.KeyStroke.getKeyStroke("ENTER"), "OpenAttachment");
        table.getActionMap().put("OpenAttachment", new javax.swing.AbstractAction() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                open(table);
            }
        });
        table.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                if (row >= 0 && !table.isRowSelected(row)) {
                    table.setRowSelectionInterval(row, row);
                }
                if (e.getClickCount() == 2 && javax.swing.SwingUtilities.isLeftMouseButton(e)) {
                    open(table);
                }
            }
        });
    }

    /** The local file of the attachment selected in the table; null when none is selected or it has no local copy. */
    private java.io.File selectedFile(javax.swing.JTable table) {
        int row = table.getSelectedRow();
        return row < 0 ? null : getAttachments()[row].getLocalFile();
    }

    /** Opens the selected attachment's file with the desktop's program for it (as app.chat.OpenFileTask a chat's file). */
    private void open(javax.swing.JTable table) {
        java.io.File file = selectedFile(table);
        if (file != null) {
            appContext.getThreadPool().invokeInBackground(() -> {
                try {
                    appContext.getDesktopExtensions().openNativeFile(file, false);
                } catch (Throwable e) {
                    com.uvc.utils.UVCLogger.log(e, "AttachmentBar.openNativeFile: " + e, false);
                }
            });
        }
    }

    /** Copies the selected attachment's file where the reader chooses (the download folder first). */
    private void saveAs(javax.swing.JTable table) {
        java.io.File file = selectedFile(table);
        if (file != null) {
            javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(defaultDirectory);
            chooser.setSelectedFile(new java.io.File(chooser.getCurrentDirectory(), file.getName()));
            if (chooser.showSaveDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION) {
                try {
                    java.nio.file.Files.copy(file.toPath(), chooser.getSelectedFile().toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                } catch (java.io.IOException e) {
                    com.uvc.utils.UVCLogger.log(e, "AttachmentBar.saveAs: " + e, true);
                }
            }
        }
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
