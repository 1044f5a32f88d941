// The drag of a category out of the category list: it carries the category (inside the
// application) and its name (as text for other programs).
package shared;

import com.uvc.AppContext;
import com.uvc.data.CategoryData;
import com.uvc.gui.dnd.DragObject;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;

public class CategoryDragHandler extends DragObject {

    /** The flavor of the dragged CategoryData itself. */
    public static final DataFlavor CATEGORY_FLAVOR =
            new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + CategoryData.class.getName(), "Category");

    private final CategoryData category;

    public CategoryDragHandler(AppContext application, CategoryData category) {
        super(application);
        this.category = category;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {CATEGORY_FLAVOR, DataFlavor.stringFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return CATEGORY_FLAVOR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (CATEGORY_FLAVOR.equals(flavor)) {
            return category;
        }
        if (DataFlavor.stringFlavor.equals(flavor)) {
            return category.name;
        }
        throw new UnsupportedFlavorException(flavor);
    }
}
