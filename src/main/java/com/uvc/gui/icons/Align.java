// Where a picture is placed inside a larger area.
package com.uvc.gui.icons;

public enum Align {
    LEFT, CENTER, RIGHT
}
