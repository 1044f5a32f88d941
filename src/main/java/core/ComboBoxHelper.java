// Fills a category combo box for editing one item: an entry (CategoryItem) per category, checked
// where the item's category string names it; no entry is selected, so the user's pick is the edit.
package core;

import com.uvc.data.CategoryData;
import com.uvc.gui.cell.CategoryItem;

import java.util.HashSet;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public final class ComboBoxHelper {

    private ComboBoxHelper() {
    }

    /** names: the item's categories, separated by commas (or semicolons). */
    public static void select(JComboBox combo, CategoryData[] categories, String names) {
        Set<String> present = new HashSet<>();
        if (names != null) {
            for (String name : names.split("[,;]")) {
                if (name.trim().length() > 0) {
                    present.add(name.trim().toLowerCase());
                }
            }
        }
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        if (categories != null) {
            for (CategoryData category : categories) {
                model.addElement(new CategoryItem(category, category.name != null
                        && present.contains(category.name.trim().toLowerCase())));
            }
        }
        model.setSelectedItem(null);
        combo.setModel(model);
        combo.setSelectedIndex(-1);
    }
}
