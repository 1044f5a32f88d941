// One entry of a tree shown as a flat list (a folder tree in a combo box): its label, its depth
// (for the indent), whether it can be chosen (a folder, not a heading), its icons and tooltip, and
// the object it stands for.
package com.uvc.ui.tree;

import javax.swing.Icon;

public class TreeListItem {

    private final String label;
    private final int level;
    private final boolean selectable;
    private final Icon icon;
    private final Icon selectedIcon;
    private final String toolTip;
    private final Object userObject;

    public TreeListItem(String label, int level, boolean selectable, Icon icon, Icon selectedIcon, String toolTip,
                        Object userObject) {
        this.label = label;
        this.level = level;
        this.selectable = selectable;
        this.icon = icon;
        this.selectedIcon = selectedIcon;
        this.toolTip = toolTip;
        this.userObject = userObject;
    }

    public String getLabel() {
        return label;
    }

    public int getLevel() {
        return level;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public Icon getIcon() {
        return icon;
    }

    public Icon getSelectedIcon() {
        return selectedIcon != null ? selectedIcon : icon;
    }

    public String getToolTip() {
        return toolTip;
    }

    /** The object the entry stands for (a folder, a heading's node). */
    public Object getUserObject() {
        return userObject;
    }

    @Override
    public String toString() {
        return label;
    }
}
