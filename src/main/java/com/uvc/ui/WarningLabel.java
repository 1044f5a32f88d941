// A label for notes next to the controls: an information or warning icon and the style's font.
package com.uvc.ui;

import com.uvc.gui.LabelStyle;

import java.awt.Font;

import javax.swing.UIManager;

public class WarningLabel extends LocalizedLabel {

    /** A plain label, no icon (the owner sets one when there is a note to show). */
    public WarningLabel() {
    }

    public WarningLabel(LabelStyle style) {
        if (style == LabelStyle.INFO) {
            setIcon(UIManager.getIcon("OptionPane.informationIcon"));
        } else if (style == LabelStyle.WARNING) {
            setIcon(UIManager.getIcon("OptionPane.warningIcon"));
        } else if (style == LabelStyle.BOLD) {
            setFont(getFont().deriveFont(Font.BOLD));
        } else if (style == LabelStyle.SECONDARY || style == LabelStyle.CAPTION || style == LabelStyle.STATUS) {
            setFont(getFont().deriveFont(getFont().getSize2D() - 1f));
        }
    }
}
