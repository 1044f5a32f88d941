// The drag of a folder row: while it lasts it is the application's drag object, and the folder
// it carries is where a message row it is dropped on gets moved.
package core;

import app.messenger.ui.FolderNode;

import com.uvc.AppContext;
import com.uvc.gui.dnd.DragObject;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;

public class RowDragObject extends DragObject {

    /** The flavor under which the drag hands out itself. */
    public static final DataFlavor FLAVOR = new DataFlavor(RowDragObject.class, "Folder row");

    public final FolderNode folder;

    public RowDragObject(AppContext application, FolderNode folder) {
        super(application);
        this.folder = folder;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { FLAVOR };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return FLAVOR.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return this;
    }
}
