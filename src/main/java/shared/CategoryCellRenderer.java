// Draws a category (CategoryData) in a list: its colour square and its name; checkable lists show a
// check box in front (see CategoryRenderer, which it extends).
package shared;

import com.uvc.gui.cell.CategoryRenderer;

public class CategoryCellRenderer extends CategoryRenderer {

    public CategoryCellRenderer(boolean checkable) {
        super(checkable, false);
    }
}
