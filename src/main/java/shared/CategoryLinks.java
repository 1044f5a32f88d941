// Adds a category to, or removes one from, the category text of an item: category names separated
// by ", " (the form CategoryDialog reads and writes); letter case does not count.
package shared;

import java.util.ArrayList;
import java.util.List;

public final class CategoryLinks {

    private CategoryLinks() {
    }

    /** The text with the category added at its end; unchanged when the category is there already. */
    public static String addCategory(String categories, String category) {
        List<String> names = split(categories);
        String name = category == null ? "" : category.trim();
        if (!name.isEmpty() && indexOf(names, name) < 0) {
            names.add(name);
        }
        return String.join(", ", names);
    }

    /** The text without the category; unchanged when it is not there. */
    public static String removeCategory(String categories, String category) {
        List<String> names = split(categories);
        int index = indexOf(names, category == null ? "" : category.trim());
        if (index >= 0) {
            names.remove(index);
        }
        return String.join(", ", names);
    }

    private static int indexOf(List<String> names, String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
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
}
