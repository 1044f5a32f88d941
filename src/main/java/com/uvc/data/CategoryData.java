// A category the user can put items in: its code, name and color. An item keeps its categories as
// one string of names separated by commas; the helpers turn that string back into the categories
// and draw them as a row of colored boxes.
package com.uvc.data;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class CategoryData {

    /** The module whose category list is meant. */
    public enum ViewType {
        INBOX
    }

    /** Height of the small category icons in lists. */
    public static final int SmallIconHeight = 14;

    public int code;
    public String name;
    public Color color;

    public CategoryData(int code, String name, Color color) {
        this.code = code;
        this.name = name;
        this.color = color;
    }

    /**
     * The categories named in the comma separated names, in the order named, looked up in all (by
     * name, any letter case); with keepUnknown a name not in all comes back as a new gray category.
     */
    public static CategoryData[] getCategoriesFromString(CategoryData[] all, String names, boolean keepUnknown) {
        List<CategoryData> found = new ArrayList<CategoryData>();
        if (names == null) {
            return new CategoryData[0];
        }
        for (String part : names.split(",")) {
            String name = part.trim();
            if (name.isEmpty()) {
                continue;
            }
            CategoryData match = null;
            for (int i = 0; all != null && i < all.length && match == null; i++) {
                if (all[i] != null && name.equalsIgnoreCase(all[i].name)) {
                    match = all[i];
                }
            }
            if (match == null && keepUnknown) {
                match = new CategoryData(0, name, Color.GRAY);
            }
            if (match != null) {
                found.add(match);
            }
        }
        return found.toArray(new CategoryData[found.size()]);
    }

    /** The categories as colored boxes side by side, at most maxWidth wide; null without categories. */
    public static Icon getIcon(CategoryData[] categories, int maxWidth) {
        return getIcon(categories, maxWidth, SmallIconHeight);
    }

    public static Icon getIcon(final CategoryData[] categories, int maxWidth, final int height) {
        if (categories == null || categories.length == 0) {
            return null;
        }
        final int box = height;
        final int gap = 2;
        final int count = Math.max(1, Math.min(categories.length, (maxWidth + gap) / (box + gap)));
        return new Icon() {
            public void paintIcon(Component c, Graphics g, int x, int y) {
                for (int i = 0; i < count; i++) {
                    int left = x + i * (box + gap);
                    g.setColor(categories[i].color != null ? categories[i].color : Color.GRAY);
                    g.fillRect(left, y, box, box);
                    g.setColor(Color.DARK_GRAY);
                    g.drawRect(left, y, box - 1, box - 1);
                }
            }

            public int getIconWidth() {
                return count * box + (count - 1) * gap;
            }

            public int getIconHeight() {
                return box;
            }
        };
    }

    @Override
    public String toString() {
        return name;
    }
}
