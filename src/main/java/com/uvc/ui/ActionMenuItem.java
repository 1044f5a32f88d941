// Menu item for an action or a plain text; on request it shows the action's menu text.
package com.uvc.ui;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class ActionMenuItem extends JMenuItem {

    public ActionMenuItem() {
    }

    public ActionMenuItem(String text) {
        super(text);
    }

    public ActionMenuItem(Action action) {
        super(action);
    }

    /** With menuText, the item shows the action's longer menu text instead of its name. */
    public ActionMenuItem(Action action, boolean menuText) {
        super(action);
        if (menuText) {
            setText(ActionFactory.menuText(action));
        }
    }

    /** The item shows the action's name followed by suffix (e.g. "..." for an item that opens a dialog). */
    public ActionMenuItem(Action action, String suffix) {
        super(action);
        setText(getText() + suffix);
    }

    /** Sets the accelerator from its text form (KeyStroke syntax, e.g. "ctrl S"); an unknown form clears it. */
    public void setAccelerator(String keyStroke) {
        setAccelerator(keyStroke == null ? null : KeyStroke.getKeyStroke(keyStroke));
    }
}
