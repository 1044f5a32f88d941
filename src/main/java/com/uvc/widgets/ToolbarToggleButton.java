// A tool bar button with a drop-down menu. Split: the button runs its action and only its arrow
// part (the right edge) opens the menu; not split: the whole button opens the menu. The button
// stays pressed while its menu shows.
package com.uvc.widgets;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ToolbarToggleButton extends JToggleButton {

    /** Width of the arrow part of a split button. */
    static final int ARROW_WIDTH = 12;

    private JPopupMenu popupMenu;
    private final boolean split;

    public ToolbarToggleButton() {
        this(null, null, true);
    }

    public ToolbarToggleButton(Action action) {
        this(action, null, true);
    }

    public ToolbarToggleButton(Action action, JPopupMenu popupMenu, boolean split) {
        super(action);
        this.split = split;
        setFocusable(false);
        setPopupMenu(popupMenu);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (isEnabled() && opensMenuAt(e.getX())) {
                    showPopupMenu();
                    e.consume();
                }
            }
        });
    }

    public void setPopupMenu(JPopupMenu popupMenu) {
        this.popupMenu = popupMenu;
        if (popupMenu != null) {
            popupMenu.addPopupMenuListener(new PopupMenuListener() {
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                }

                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    setSelected(false);
                }

                public void popupMenuCanceled(PopupMenuEvent e) {
                    setSelected(false);
                }
            });
        }
    }

    /** True when a press at x opens the menu rather than runs the action. */
    boolean opensMenuAt(int x) {
        return popupMenu != null && (!split || getAction() == null || x >= getWidth() - ARROW_WIDTH);
    }

    /** Shows the menu under the button, the button pressed meanwhile. */
    public void showPopupMenu() {
        if (popupMenu != null) {
            setSelected(true);
            popupMenu.show(this, 0, getHeight());
        }
    }

    /** The button runs its action only on its own part: a press that opened the menu does nothing more. */
    @Override
    protected void fireActionPerformed(java.awt.event.ActionEvent event) {
        if (popupMenu != null && popupMenu.isVisible()) {
            return;
        }
        setSelected(false);
        super.fireActionPerformed(event);
    }

    /** Sets the tool tip to the text of key in bundle. */
    public void setLocalizedToolTip(String bundle, String key) {
        setToolTipText(com.uvc.utils.LocaleUtils.getString(bundle, key));
    }
}
