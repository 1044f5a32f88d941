// The attachment bar of the mail reading pane: the attachments of the selected message, read-only.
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

    /** The folder the file chooser opens in. */
    public void setDownloadFolder(String folder) {
        setDefaultDirectory(folder);
    }
}
