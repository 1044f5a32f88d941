// The category picker of the message list: a combo box of CategoryItems whose popup may be wider
// than the (narrow) column it edits.
package com.uvc.gui;

import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class CategoryComboBox extends JComboBox {

    private int popupWidth = -1;

    public CategoryComboBox() {
        addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                widenPopup();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
    }

    /** The least width of the open list; -1 keeps the combo box's own width. */
    public void setPopupWidth(int width) {
        this.popupWidth = width;
    }

    public int getPopupWidth() {
        return popupWidth;
    }

    private void widenPopup() {
        if (popupWidth <= getWidth()) {
            return;
        }
        Object child = getUI().getAccessibleChild(this, 0);
        if (child instanceof JPopupMenu && ((JPopupMenu) child).getComponentCount() > 0
                && ((JPopupMenu) child).getComponent(0) instanceof JComponent) {
            JComponent scroller = (JComponent) ((JPopupMenu) child).getComponent(0);
            Dimension size = new Dimension(popupWidth, scroller.getPreferredSize().height);
            scroller.setPreferredSize(size);
            scroller.setMaximumSize(size);
        }
    }
}
