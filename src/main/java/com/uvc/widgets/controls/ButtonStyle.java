// The looks a styled button can have: a standard button, a flat (borderless) one, a link, a plain
// icon, a close (x) button and a switch.
package com.uvc.widgets.controls;

public enum ButtonStyle {
    STANDARD, FLAT, LINK, PLAIN, CLOSE, SWITCH
}
