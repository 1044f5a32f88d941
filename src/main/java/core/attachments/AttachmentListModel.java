// The attachment bar of a message: the list of its attached files, their total size, adding files with
// a file chooser ("AttachAction") and telling AttachmentListeners about every change. While the list is
// not editable the reader opens a file with the desktop's program (double-click, Enter, Open) or saves
// a copy where they choose (Save as...).
package core.attachments;

import com.uvc.AppContext;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class AttachmentListModel extends JPanel implements ActionListener {

    private final int tableRef;
    protected final AppContext appContext;
    private final List<MessageAttachment> attachments = new ArrayList<>();
    private final List<AttachmentListener> listeners = new ArrayList<>();
    private final AttachmentTableModel model = new AttachmentTableModel();
    private final JScrollPane scrollPane;
    private final JTable table;
    /** The menu of a list that is not editable: Open, Save as... */
    private final javax.swing.JPopupMenu openMenu = new javax.swing.JPopupMenu();
    private int messageCode;
    private int userCode;
    private boolean editable;
    private boolean canRemove;
    protected String defaultDirectory;
    private boolean changed;
    private boolean settingAttachments;

    /** tableRef: the table the attachments hang on (100: messages); editable: files may be added. */
    public AttachmentListModel(int tableRef, boolean editable, AppContext appContext) {
        super(new BorderLayout());
        this.tableRef = tableRef;
        this.editable = editable;
        this.canRemove = editable;
        this.appContext = appContext;
        table = new JTable(model) {
            /** A right-click selects the row under the pointer first: its press shows the menu, and the table's listeners don't get it. */
            @Override
            public java.awt.Point getPopupLocation(java.awt.event.MouseEvent event) {
                int row = event == null ? -1 : rowAtPoint(event.getPoint());
                if (row >= 0 && !isRowSelected(row)) {
                    setRowSelectionInterval(row, row);
                }
                return null;
            }
        };
        table.setTableHeader(null);
        table.setShowGrid(false);
        // a few rows high, so the list leaves its window's other parts (a message body) their room
        table.setPreferredScrollableViewportSize(new java.awt.Dimension(200, 3 * table.getRowHeight()));
        scrollPane = new JScrollPane(table);
        add(scrollPane, BorderLayout.CENTER);
        model.addTableModelListener(e -> {
            if (!settingAttachments) {
                fireChanged(e, false);
            }
        });
        openMenu.add(com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Open")).addActionListener(e -> open());
        openMenu.add(com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Save_as...")).addActionListener(e -> saveAs());
        table.setComponentPopupMenu(editable ? null : openMenu);
        table.getInputMap().put(javax.swing.KeyStroke.getKeyStroke("ENTER"), "OpenAttachment");
        table.getActionMap().put("OpenAttachment", new javax.swing.AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                open();
            }
        });
        table.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                if (row >= 0 && !table.isRowSelected(row)) {
                    table.setRowSelectionInterval(row, row);
                }
                if (e.getClickCount() == 2 && javax.swing.SwingUtilities.isLeftMouseButton(e)) {
                    open();
                }
            }
        });
    }

    /** The local file of the attachment selected in a list that is not editable; null when none is selected or it has no local copy. */
    private File selectedFile() {
        int row = table.getSelectedRow();
        return editable || row < 0 ? null : attachments.get(row).getLocalFile();
    }

    /** Opens the selected attachment's file with the desktop's program for it (as app.chat.OpenFileTask a chat's file). */
    private void open() {
        File file = selectedFile();
        if (file != null) {
            appContext.getThreadPool().invokeInBackground(() -> {
                try {
                    appContext.getDesktopExtensions().openNativeFile(file, false);
                } catch (Throwable e) {
                    com.uvc.utils.UVCLogger.log(e, "AttachmentListModel.openNativeFile: " + e, false);
                }
            });
        }
    }

    /** Copies the selected attachment's file where the reader chooses (the default directory first). */
    private void saveAs() {
        File file = selectedFile();
        if (file != null) {
            JFileChooser chooser = new JFileChooser(defaultDirectory);
            chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), file.getName()));
            if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                try {
                    java.nio.file.Files.copy(file.toPath(), chooser.getSelectedFile().toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                } catch (java.io.IOException e) {
                    com.uvc.utils.UVCLogger.log(e, "AttachmentListModel.saveAs: " + e, true);
                }
            }
        }
    }

    public void addAttachmentListener(AttachmentListener listener) {
        listeners.add(listener);
    }

    private void fireChanged(TableModelEvent event, boolean forced) {
        for (AttachmentListener listener : new ArrayList<>(listeners)) {
            listener.onModelChanged(event, forced);
        }
    }

    /** True when the file exists, is readable and is not larger than getMaxAttachmentSize allows. */
    public boolean canAdd(File file) {
        return editable && file.isFile() && file.canRead() && file.length() <= getMaxAttachmentSize(file.getName());
    }

    /** The largest file that may be attached; without a compose limit there is none. */
    public int getMaxAttachmentSize(String name) {
        return Integer.MAX_VALUE;
    }

    /** The sum of the attachments' sizes. */
    public long getTotalSize() {
        long total = 0;
        for (MessageAttachment attachment : attachments) {
            total += attachment.getSize() > 0 ? attachment.getSize()
                    : attachment.getLocalPath() != null ? new File(attachment.getLocalPath()).length() : 0;
        }
        return total;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(int messageCode) {
        this.messageCode = messageCode;
    }

    public MessageAttachment[] getAttachments() {
        return attachments.toArray(new MessageAttachment[attachments.size()]);
    }

    public int getAttachmentCount() {
        return attachments.size();
    }

    /** Shows the given attachments of a message (messageCode) of a user; forced marks a program change. */
    public void setAttachments(int messageCode, int userCode, MessageAttachment[] list, boolean forced) {
        this.messageCode = messageCode;
        this.userCode = userCode;
        attachments.clear();
        changed = false;
        if (list != null) {
            for (MessageAttachment attachment : list) {
                if (attachment != null) {
                    attachments.add(attachment);
                }
            }
        }
        settingAttachments = true;
        try {
            model.fireTableDataChanged();
        } finally {
            settingAttachments = false;
        }
        fireChanged(new TableModelEvent(model), forced);
    }

    /** Ties the attachments to a message (messageCode) of a user and shows them; returns them. */
    public MessageAttachment[] assignAttachments(int messageCode, int userCode, MessageAttachment[] list,
            boolean forced) {
        if (list != null) {
            for (MessageAttachment attachment : list) {
                attachment.setMessageCode(messageCode);
            }
        }
        setAttachments(messageCode, userCode, list, forced);
        return getAttachments();
    }

    /** Removes the attachment; false when it was not in the list. */
    public boolean removeAttachment(MessageAttachment attachment) {
        int row = attachments.indexOf(attachment);
        if (row < 0) {
            return false;
        }
        attachments.remove(row);
        changed = true;
        model.fireTableRowsDeleted(row, row);
        return true;
    }

    /**
     * Adds a new attachment of the same file as the given one (e.g. of a signature) to the list, for the
     * message messageCode (0 while unsaved), and returns it.
     */
    public MessageAttachment createAttachmentItem(MessageAttachment source, int messageCode) {
        MessageAttachment attachment = source.copyFor(tableRef, messageCode);
        attachments.add(attachment);
        changed = true;
        model.fireTableRowsInserted(attachments.size() - 1, attachments.size() - 1);
        return attachment;
    }

    /** The attachments, as a list of their own. */
    public List<MessageAttachment> getAttachmentList() {
        return new ArrayList<>(attachments);
    }

    /** Adds a file of this machine when canAdd allows it; false otherwise. */
    public boolean addFile(File file) {
        if (!canAdd(file)) {
            return false;
        }
        MessageAttachment attachment = new MessageAttachment(0, tableRef, messageCode, null, file.getName(),
                file.length(), null, MessageAttachment.FLAG_UPLOAD, 0, null, file.getAbsolutePath(), userCode, null,
                0, MessageAttachment.TYPE_FILE);
        attachments.add(attachment);
        changed = true;
        model.fireTableRowsInserted(attachments.size() - 1, attachments.size() - 1);
        return true;
    }

    /** True when files were added or removed after the list was last set. */
    public boolean hasPendingChanges() {
        return changed;
    }

    public void setListBorder(Border border) {
        scrollPane.setBorder(border);
    }

    /** editable: files may be added; canRemove: attachments may be taken off. */
    public void setEditable(boolean editable, boolean canRemove) {
        this.editable = editable;
        this.canRemove = canRemove;
        table.setComponentPopupMenu(editable ? null : openMenu);
    }

    /**
     * Files dropped on the component are attached (when acceptFiles); everything else dropped or pasted
     * goes to the component's own transfer handling as before.
     */
    public void setDropTarget(javax.swing.JComponent target, boolean acceptFiles) {
        if (!acceptFiles) {
            return;
        }
        final javax.swing.TransferHandler previous = target.getTransferHandler();
        target.setTransferHandler(new javax.swing.TransferHandler() {
            @Override
            public boolean canImport(javax.swing.TransferHandler.TransferSupport support) {
                if (support.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.javaFileListFlavor)) {
                    return editable;
                }
                return previous != null && previous.canImport(support);
            }

            @Override
            public boolean importData(javax.swing.TransferHandler.TransferSupport support) {
                if (support.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.javaFileListFlavor)) {
                    try {
                        boolean added = false;
                        for (Object file : (List<?>) support.getTransferable()
                                .getTransferData(java.awt.datatransfer.DataFlavor.javaFileListFlavor)) {
                            added |= file instanceof File && addFile((File) file);
                        }
                        return added;
                    } catch (java.awt.datatransfer.UnsupportedFlavorException | java.io.IOException e) {
                        return false;
                    }
                }
                return previous != null && previous.importData(support);
            }

            @Override
            public int getSourceActions(javax.swing.JComponent c) {
                return previous == null ? NONE : previous.getSourceActions(c);
            }

            @Override
            public void exportAsDrag(javax.swing.JComponent comp, java.awt.event.InputEvent e, int action) {
                if (previous != null) {
                    previous.exportAsDrag(comp, e, action);
                }
            }

            @Override
            public void exportToClipboard(javax.swing.JComponent comp, java.awt.datatransfer.Clipboard clip, int action) {
                if (previous != null) {
                    previous.exportToClipboard(comp, clip, action);
                }
            }
        });
    }

    /** The Attachments menu of a window: attaching files (see actionPerformed). */
    public javax.swing.JMenu getMenu() {
        javax.swing.JMenu menu = new javax.swing.JMenu(com.uvc.utils.LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Attachments"));
        javax.swing.JMenuItem attach = new javax.swing.JMenuItem(com.uvc.utils.LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Attach_File..."));
        attach.setActionCommand("AttachAction");
        attach.addActionListener(this);
        attach.setEnabled(editable);
        menu.add(attach);
        return menu;
    }

    /** The folder the file chooser opens in. */
    public void setDefaultDirectory(String directory) {
        this.defaultDirectory = directory;
    }

    /** "AttachAction": lets the user pick files and adds those canAdd allows. */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (!editable) {
            return;
        }
        JFileChooser chooser = new JFileChooser(defaultDirectory);
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            for (File file : chooser.getSelectedFiles()) {
                addFile(file);
            }
        }
    }

    /** One row per attachment: its file name. */
    private final class AttachmentTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return attachments.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Object getValueAt(int row, int column) {
            return attachments.get(row).getFileName();
        }
    }
}
