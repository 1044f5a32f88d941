// The data of a drag of files that starts inside the application (a file shown in a chat, ...):
// the files as a file list, and the component the drag started from.
package common.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.List;

public class DragPayload implements Transferable {

    /** The component the drag started from (drop targets refuse drops on their own source). */
    public Object source;

    private final List files;

    public DragPayload(List files) {
        this.files = new ArrayList(files);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { DataFlavor.javaFileListFlavor };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.javaFileListFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return new ArrayList(files);
    }
}
