// A button that looks like a link: no border or background, hand cursor (see ActionButton).
package com.uvc.ui.controls;

import com.uvc.ui.ActionButton;
import com.uvc.widgets.controls.ButtonStyle;

import java.awt.Cursor;

public class LinkButton extends ActionButton {

    public LinkButton() {
        this(ButtonStyle.PLAIN, 0);
    }

    public LinkButton(ButtonStyle style, int iconSize) {
        super(style == ButtonStyle.STANDARD ? ButtonStyle.LINK : style, iconSize);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
}
