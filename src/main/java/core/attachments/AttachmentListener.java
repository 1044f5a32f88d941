// Told when the attachments of an AttachmentListModel change (added, removed, replaced).
package core.attachments;

import javax.swing.event.TableModelEvent;

public interface AttachmentListener {

    /** The list changed; forced is true when the whole list was replaced by the program. */
    void onModelChanged(TableModelEvent event, boolean forced);
}
