/*
 * Wraps one contact node as drag data for the contact tree, offering only the tree's contact
 * flavor and handing back this transferable itself as the data. When a drag ends it clears the
 * tree's drop highlight and repaints the tree.
 */
package app.contacts;

import com.uvc.AppContext;
import com.uvc.gui.dnd.DragObject;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSourceDropEvent;

//
//    Implementation of the transferable for contact objects.
//
class BuddyTransferable extends DragObject {
    ContactNode node;
    DataFlavor[] flavors;
    final ContactTree owner;

    BuddyTransferable(ContactTree contactTree, AppContext application, ContactNode contactNode) {
        super(application);
        // getTransferDataFlavors returns this same array, so it lists exactly one flavor.
        this.flavors = new DataFlavor[]{ContactTree.CONTACT_FLAVOR};
        this.owner = contactTree;
        this.node = contactNode;
    }

    @Override
    public void dragDropEnd(DragSourceDropEvent event) {
        super.dragDropEnd(event);
        this.owner.clearDropHighlight();
        this.owner.repaint();
    }

    public Object getTransferData(DataFlavor flavor) {
        try {
            if (flavor.equals(ContactTree.CONTACT_FLAVOR)) {
                return this;
            }

            // Any other flavor raises UnsupportedFlavorException; the catch passes it through
            // rethrow, so the checked exception escapes although the method declares none.
            throw new UnsupportedFlavorException(flavor);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(ContactTree.CONTACT_FLAVOR);
    }

    public DataFlavor[] getTransferDataFlavors() {
        return this.flavors;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
