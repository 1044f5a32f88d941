// The right-click menu of a text component: cut, copy, paste and select all, each enabled as the
// selection and the component's editability allow. Subclasses add items (createPopupMenu) or update
// them before showing (showPopupMenu).
package com.uvc.gui;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

public class TextContextMenu extends MouseAdapter {

    protected final JTextComponent textComponent;
    private final boolean copyOnly;
    private JPopupMenu popupMenu;
    private JMenuItem cutItem;
    private JMenuItem copyItem;
    private JMenuItem pasteItem;
    private JMenuItem selectAllItem;

    /** Listens for the popup trigger on the component; copyOnly leaves out cut and paste. */
    public TextContextMenu(JTextComponent textComponent, boolean copyOnly) {
        this.textComponent = textComponent;
        this.copyOnly = copyOnly;
        textComponent.addMouseListener(this);
    }

    /** Builds the menu; called once, the first time it is shown. */
    protected JPopupMenu createPopupMenu() {
        JPopupMenu menu = new JPopupMenu();
        if (!copyOnly) {
            cutItem = menu.add(label("cut", "Cut"));
            cutItem.addActionListener(e -> textComponent.cut());
        }
        copyItem = menu.add(label("copy", "Copy"));
        copyItem.addActionListener(e -> textComponent.copy());
        if (!copyOnly) {
            pasteItem = menu.add(label("paste", "Paste"));
            pasteItem.addActionListener(e -> textComponent.paste());
        }
        menu.addSeparator();
        selectAllItem = menu.add(label("selectAll", "Select All"));
        selectAllItem.addActionListener(e -> {
            textComponent.requestFocusInWindow();
            textComponent.selectAll();
        });
        return menu;
    }

    /** Enables the items for the current selection and shows the menu at the point of the component. */
    protected void showPopupMenu(Point point) {
        if (popupMenu == null) {
            popupMenu = createPopupMenu();
        }
        boolean selected = textComponent.getSelectionStart() != textComponent.getSelectionEnd();
        boolean editable = textComponent.isEditable() && textComponent.isEnabled();
        if (cutItem != null) {
            cutItem.setEnabled(selected && editable);
        }
        copyItem.setEnabled(selected);
        if (pasteItem != null) {
            pasteItem.setEnabled(editable);
        }
        selectAllItem.setEnabled(textComponent.getDocument().getLength() > 0);
        popupMenu.show(textComponent, point.x, point.y);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        maybeShow(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        maybeShow(e);
    }

    private void maybeShow(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopupMenu(e.getPoint());
        }
    }

    private static String label(String key, String fallback) {
        String text = UIManager.getString("TextField." + key + "ActionName");
        return text != null ? text : fallback;
    }
}
