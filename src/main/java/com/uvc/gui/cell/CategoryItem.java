// One entry of a category pick list: the category and whether the item being edited has it.
package com.uvc.gui.cell;

import com.uvc.data.CategoryData;

import java.awt.Color;

public class CategoryItem {

    private final CategoryData category;
    private boolean checked;

    public CategoryItem(CategoryData category, boolean checked) {
        this.category = category;
        this.checked = checked;
    }

    public CategoryData getCategory() {
        return category;
    }

    public Color getColor() {
        return category.color;
    }

    /** Whether the edited item has this category now. */
    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** The category name. */
    @Override
    public String toString() {
        return category.name;
    }
}
