// A flat button that performs an action, as in a tool bar.
package com.uvc.ui;

import com.uvc.ui.icons.IconLoader;
import com.uvc.utils.LocaleUtils;

import javax.swing.Action;
import javax.swing.JButton;

public class ToolbarAction extends JButton {

    public ToolbarAction() {
        setFocusable(false);
    }

    public ToolbarAction(Action action) {
        super(action);
        setFocusable(false);
    }

    /** Shows the icon of that key of the icon set. */
    public void setIconKey(String key) {
        setIcon(IconLoader.getIcon(key));
    }

    /** Names the button (its component name), for example after the action it stands for. */
    public void setActionName(String name) {
        setName(name);
    }

    public void setLocalizedText(String bundle, String key) {
        setText(LocaleUtils.getString(bundle, key));
    }
}
