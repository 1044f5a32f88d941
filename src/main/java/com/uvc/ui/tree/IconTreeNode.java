// A tree node with its own icon (and optional color and font), and sorting of a tree of folder nodes.
package com.uvc.ui.tree;

import com.uvc.data.GroupFolderData;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

public class IconTreeNode extends DefaultMutableTreeNode {

    private ImageIcon icon;
    private Color color;
    private final Font font;

    public IconTreeNode() {
        this(null, null, null, null);
    }

    /** color and font may be null: the renderer's own are used. */
    public IconTreeNode(Object userObject, ImageIcon icon, Color color, Font font) {
        super(userObject);
        this.icon = icon;
        this.color = color;
        this.font = font;
    }

    public Icon getNodeIcon() {
        return icon;
    }

    public void setIcon(ImageIcon icon) {
        this.icon = icon;
    }

    public Color getColor() {
        return color;
    }

    /** null: the renderer's own color is used. */
    public void setColor(Color color) {
        this.color = color;
    }

    public Font getFont() {
        return font;
    }

    /**
     * Sorts the children of every node of the tree: folder nodes (user object a GroupFolderData) by the
     * folder's order, ahead of the other nodes (account nodes), which keep their order.
     */
    public static void sortTree(IconTreeNode root) {
        sortChildren(root);
    }

    private static final Comparator<Object> FOLDERS_FIRST = (a, b) -> {
        Object x = ((DefaultMutableTreeNode) a).getUserObject();
        Object y = ((DefaultMutableTreeNode) b).getUserObject();
        boolean xFolder = x instanceof GroupFolderData;
        boolean yFolder = y instanceof GroupFolderData;
        if (xFolder && yFolder) {
            return ((GroupFolderData) x).compareTo((GroupFolderData) y);
        }
        return xFolder == yFolder ? 0 : (xFolder ? -1 : 1);
    };

    private static void sortChildren(DefaultMutableTreeNode node) {
        List<Object> children = new ArrayList<>();
        for (int i = 0; i < node.getChildCount(); i++) {
            children.add(node.getChildAt(i));
        }
        children.sort(FOLDERS_FIRST);
        node.removeAllChildren();
        for (Object child : children) {
            node.add((DefaultMutableTreeNode) child);
            sortChildren((DefaultMutableTreeNode) child);
        }
    }
}
