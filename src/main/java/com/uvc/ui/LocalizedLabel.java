// A label whose text comes from a locale bundle; a label style makes it bold or secondary (grey).
package com.uvc.ui;

import com.uvc.gui.LabelStyle;
import com.uvc.utils.LocaleUtils;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

public class LocalizedLabel extends JLabel {

    public LocalizedLabel() {
    }

    public LocalizedLabel(LabelStyle style) {
        if (style == LabelStyle.BOLD) {
            setFont(getFont().deriveFont(Font.BOLD));
        } else if (style == LabelStyle.SECONDARY) {
            setForeground(Color.GRAY);
        }
    }

    public void setLocalizedText(String bundle, String key) {
        setText(LocaleUtils.getString(bundle, key));
    }
}
