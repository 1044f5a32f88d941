// The view that shows a message and its attachments (the mail folder panel); attachment bars are
// handed their host as this type.
package shared.view;

public interface MessageViewHost {

    /** The attachments an attachment bar shows changed (core.mail.AttachmentBar.setAttachments). */
    void handleTableChange(javax.swing.event.TableModelEvent evt, boolean final_);
}
