// Chooses the categories of an item: every category of the view as a check box, the ones given
// ticked. Categories travel as one text of names separated by ", ".
package shared;

import com.uvc.AppContext;
import com.uvc.data.CategoryData;
import com.uvc.gui.BaseDialog;
import com.uvc.ui.buttons.DialogButtonPanel;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CategoryDialog extends BaseDialog {

    private final List<JCheckBox> boxes = new ArrayList<>();

    /** selected: category texts (names separated by ',') whose categories start ticked. */
    public CategoryDialog(Frame owner, boolean modal, CategoryData.ViewType viewType, String[] selected,
            AppContext appContext) {
        super(owner, modal);
        setTitle(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Categories"));
        Set<String> ticked = new LinkedHashSet<>();
        if (selected != null) {
            for (String text : selected) {
                ticked.addAll(split(text));
            }
        }
        Set<String> names = new LinkedHashSet<>();
        CategoryData[] all = appContext.getUserPreferenceData().getCategoryData(viewType);
        if (all != null) {
            for (CategoryData category : all) {
                names.add(category.name);
            }
        }
        for (String name : ticked) {
            if (!containsIgnoreCase(names, name)) {
                names.add(name);
            }
        }
        JPanel list = new JPanel();
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        for (String name : names) {
            JCheckBox box = new JCheckBox(name, containsIgnoreCase(ticked, name));
            boxes.add(box);
            list.add(box);
        }
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(new DialogButtonPanel(this, false), BorderLayout.SOUTH);
    }

    /** The ticked categories as one text ("" for none). */
    public String getCategories() {
        List<String> names = new ArrayList<>();
        for (JCheckBox box : boxes) {
            if (box.isSelected()) {
                names.add(box.getText());
            }
        }
        return String.join(", ", names);
    }

    /** The categories text with the category added, or removed when it was there (any letter case). */
    public static String toggleCategory(String categories, String category) {
        List<String> names = split(categories);
        boolean removed = names.removeIf(name -> name.equalsIgnoreCase(category.trim()));
        if (!removed) {
            names.add(category.trim());
        }
        return String.join(", ", names);
    }

    private static List<String> split(String text) {
        List<String> names = new ArrayList<>();
        if (text != null) {
            for (String part : text.split(",")) {
                if (!part.trim().isEmpty()) {
                    names.add(part.trim());
                }
            }
        }
        return names;
    }

    private static boolean containsIgnoreCase(Set<String> names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
