// Toggle button of the client's tool bars and button rows; base of the themed toggles.
package com.uvc.widgets;

import com.uvc.ui.icons.IconLoader;
import com.uvc.utils.LocaleUtils;

import javax.swing.JToggleButton;

public class FilterCheckBox extends JToggleButton {

    /** Shows the icon of that key of the icon set. */
    public void setIconKey(String key) {
        setIcon(IconLoader.getIcon(key));
    }

    public void setLocalizedText(String bundle, String key) {
        setText(LocaleUtils.getString(bundle, key));
    }
}
